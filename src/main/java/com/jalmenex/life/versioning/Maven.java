package com.jalmenex.life.versioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the version of an artifact from the pom.properties that Maven packs into its jar.
 */
public final class Maven {

  private Maven() {}

  /**
   * Returns the version of the given artifact on the class path.
   *
   * @param groupId the artifact's group.
   * @param artifactId the artifact's name.
   * @return the version, or <code>null</code> if the class path holds no pom.properties for it.
   */
  @Nullable
  public static String getVersion(@Nonnull String groupId, @Nonnull String artifactId) {
    String resource = "/META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
    try (InputStream in = Maven.class.getResourceAsStream(resource)) {
      if (in == null) {
        return null;
      }
      Properties properties = new Properties();
      properties.load(in);
      return properties.getProperty("version");
    } catch (IOException exn) {
      return null;
    }
  }

}
