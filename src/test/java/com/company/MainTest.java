/*
 * Starts a KeyValueServer on a free loopback port in a background thread and drives Main.main
 * against it as a command-line client. It then checks the printed result lines for a missing key
 * and for a stored one.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import kvserver.KeyValueServer;
import org.junit.jupiter.api.Test;

class MainTest {

  @Test
  void putThenGetPrintsStoredValueAndVersion() throws IOException {
    // Port 0 makes the socket bind to any free port; the constructor binds, so getPort is valid
    // before the thread starts.
    KeyValueServer server = new KeyValueServer(0);
    Thread thread = new Thread(server);
    // As a daemon, the server loop blocked in receive does not keep the JVM alive after the tests.
    thread.setDaemon(true);
    thread.start();
    String port = String.valueOf(server.getPort());

    String missing = run("127.0.0.1", port, "GET", "color");
    assertTrue(missing.contains("Code: 1"), missing);
    assertFalse(missing.contains("Value:"), missing);

    assertTrue(run("127.0.0.1", port, "PUT", "color", "blue", "3").contains("Code: 0"));
    String out = run("127.0.0.1", port, "GET", "color");
    // The exact substring fixes the order and newlines of the three lines, and shows that the
    // fourth PUT argument, 3, comes back as the version.
    assertTrue(out.contains("Code: 0\nValue: blue\nVersion: 3\n"), out);
  }

  /**
   * Main.main prints to System.out, so the stream is swapped for a buffer; finally restores it
   * even if main throws.
   */
  private static String run(String... args) throws IOException {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Main.main(args);
    } finally {
      System.setOut(stdout);
    }
    return out.toString();
  }
}
