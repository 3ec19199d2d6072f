package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Jackson {@link ObjectMapper} used to write and read the JSON data exchanged with the
 * server.
 */
public class JsonMapping extends ObjectMapper {
  private static final long serialVersionUID = 1L;

  /**
   * Writes a value as its declared type, so that a value declared as an interface, a supertype
   * or a generic collection is written by that type and not by its runtime class.
   *
   * @param generator the generator to write to.
   * @param value the value to write.
   * @param type the declared type of the value.
   * @throws IOException if writing fails.
   */
  public void writeObject(@Nonnull JsonGenerator generator, @Nullable Object value,
      @Nonnull Type type) throws IOException {
    writerFor(getTypeFactory().constructType(type)).writeValue(generator, value);
  }

}
