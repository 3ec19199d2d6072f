/*
 * Starts a local StandInBackEnd and registers a calculator service and a file on it. It then
 * drives them through a RestClient: typed proxy calls, a call that fails on the server side, a
 * whole and a ranged download, and a version lookup. The server is closed when the try block ends.
 */
package com.jalmenex.life.restclient;

import com.jalmenex.life.stub.StandInBackEnd;

import java.nio.charset.StandardCharsets;

/**
 * Calls a small service on the stand-in back end through a RestClient proxy, downloads a file
 * whole and in part, and prints the library's version.
 */
public class Example {

  public interface Calculator {
    int add(int a, int b);

    double divide(double a, double b);
  }

  public static class CalculatorService implements Calculator {
    @Override
    public int add(int a, int b) {
      return a + b;
    }

    @Override
    public double divide(double a, double b) {
      // For doubles, dividing by zero would return Infinity, so the explicit throw makes divide(1,
      // 0) fail on the server, and the proxy call then ends in the catch below.
      if (b == 0) {
        throw new ArithmeticException("division by zero");
      }
      return a / b;
    }
  }

  public static void main(String[] args) throws Exception {
    try (StandInBackEnd backEnd = new StandInBackEnd()) {
      backEnd.register("math", "Calculator", new CalculatorService());
      backEnd.addFile("hello.txt", "Hello from the back end".getBytes(StandardCharsets.UTF_8));

      RestClient client = new RestClient();
      client.setServer(backEnd.getBaseUrl());
      // The app id must be set before any call; RestClientTest shows that a call without it throws
      // IllegalStateException.
      client.setAppId("example", "1.0", "Java");
      Calculator calculator = client.createProxy("math", Calculator.class);

      System.out.println("add(2, 3) = " + calculator.add(2, 3));
      System.out.println("divide(7, 2) = " + calculator.divide(7, 2));
      try {
        calculator.divide(1, 0);
      } catch (RuntimeException exn) {
        System.out.println("divide(1, 0) threw " + exn.getClass().getName() + ": "
            + exn.getMessage());
      }

      String file = backEnd.getBaseUrl() + "/files/hello.txt";
      System.out.println("file: " + new String(client.get(file), StandardCharsets.UTF_8));
      // The end index is exclusive. With "Hello from the back end", indexes 11 to 14 are "the ",
      // so four bytes come back.
      byte[] part = client.get(file, 11, 15);
      System.out.println("bytes 11-14: " + new String(part, StandardCharsets.UTF_8));
      System.out.println("version: " + client.getVersion());
      // Disposed while the server is still running; the try block closes the server afterwards.
      client.dispose();
    }
  }
}
