/*
 * Runs com.company.Test.main against a live server, given a file holding its address as host:port
 * and a log path. It then requires exactly ten TEST_PASSED markers and no TEST_FAILED in the log.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import kvserver.KeyValueServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestTest {

  @Test
  void allTenChecksPassAgainstTheServer(@TempDir Path dir) throws Exception {
    KeyValueServer server = new KeyValueServer(0);
    Thread thread = new Thread(server);
    thread.setDaemon(true);
    thread.start();
    Path serverFile = Files.writeString(dir.resolve("server.txt"), "127.0.0.1:" + server.getPort() + "\n");
    Path log = dir.resolve("log.txt");

    com.company.Test.main(new String[] {serverFile.toString(), log.toString()});

    String text = Files.readString(log);
    // A limit of -1 keeps trailing empty pieces, so pieces minus one counts markers even at the
    // end: "x TEST_PASSED y TEST_PASSED" gives 3 pieces, so 2.
    assertEquals(10, text.split("TEST_PASSED", -1).length - 1, text);
    assertFalse(text.contains("TEST_FAILED"), text);
  }
}
