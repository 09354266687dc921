/*
 * Checks that CMN_Log writes only messages at or below its level, that a file which would grow
 * past its byte limit starts again, and that a path it cannot open leaves the log uninitialized.
 */
package com.ibm.internet.nd.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CMN_LogTest {
   @TempDir
   Path dir;

   @Test
   void writesByLevelAndStartsAgainWhenFull() throws Exception {
      Path file = dir.resolve("agent.log");
      // The limit is 120 bytes and the level is 2. The level-3 line is dropped. First and second
      // together take about 70 bytes, so the third would pass 120 and the file restarts without
      // "first".
      CMN_Log log = new CMN_Log(file.toString(), 120, 2);
      assertTrue(log.getInitialized());
      log.write(3, "too detailed\n");
      log.write(2, "first message of forty bytes or so\n");
      assertFalse(Files.readString(file).contains("too detailed"));
      log.write(0, "second message of forty bytes or so\n");
      log.write(1, "third message that no longer fits\n");
      String text = Files.readString(file);
      assertTrue(text.length() <= 120 && text.contains("third") && !text.contains("first"), text);
   }

   @Test
   void notInitializedWhenTheFileCannotBeOpened() {
      // The missing directory makes the open fail.
      assertFalse(new CMN_Log(dir.resolve("missing/agent.log").toString(), 1000, 5).getInitialized());
   }
}
