/*
 * Starts the SMA_Agent main class in a separate Java process with the same Java home and class
 * path, then checks what it prints and how it exits. Its standard error is merged into its output.
 * The normal run finds the agent through the RMI registry on the port it was given, stops it with
 * AgentStop, and then reads the log it wrote into the temporary directory.
 */
package com.ibm.internet.nd.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metric server program from its start command, each run in a process of its own. */
class SMA_AgentStartTest {
   @TempDir
   Path dir;

   Process start(String... args) throws Exception {
      List<String> command = new ArrayList<>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
         SMA_Agent.class.getName()));
      command.addAll(Arrays.asList(args));
      return new ProcessBuilder(command).redirectErrorStream(true).start();
   }

   String output(String... args) throws Exception {
      Process p = start(args);
      // The wait is asserted before the output is read, so a process that does not end fails the
      // test instead of blocking it.
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      return new String(p.getInputStream().readAllBytes()).trim();
   }

   String[] args(int port) {
      String d = dir + File.separator;
      // Six arguments: the port, 3, 100000, and the temporary directory three times with a
      // trailing separator.
      return new String[] {"" + port, "3", "100000", d, d, d};
   }

   @Test
   void argumentErrors() throws Exception {
      // Three arguments are too few to start.
      assertEquals("Error: arguments missing for agent.", output("1099", "3", "100"));
      String[] args = args(0);
      // Port 0 is refused as invalid, and so is a port that is not a number.
      assertEquals("Error: invalid port specified.", output(args));
      args[0] = "port";
      assertEquals("Error: invalid port specified.", output(args));
   }

   @Test
   void portInUse() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         // The port is held open by this socket for the whole run, so the agent cannot start its
         // server there.
         assertEquals("Error: unable to start metric server.", output(args(s.getLocalPort())));
      }
   }

   @Test
   void startsServesAndStops() throws Exception {
      int port;
      // The socket is closed before the start, so the agent can bind the free port it found.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      Process p = start(args(port));
      try {
         stop(p, port);
      }
      finally {
         // Kills the child even when an assertion fails, so no agent process is left running.
         p.destroyForcibly();
      }
   }

   void stop(Process p, int port) throws Exception {
      SMA_AgentInterface agent = null;
      // Retries the registry lookup for up to 30 seconds, until the agent has bound its name. The
      // assertion fails at once if the process has already died.
      for (long end = System.currentTimeMillis() + 30000; null == agent; ) {
         try {
            agent = (SMA_AgentInterface) LocateRegistry.getRegistry("127.0.0.1", port).lookup(SMA_Agent.SMA_RMI_NAME);
         }
         catch (Exception e) {
            assertTrue(p.isAlive() && System.currentTimeMillis() < end, "agent did not start: " + e);
            Thread.onSpinWait();
         }
      }
      try {
         agent.AgentStop();
      }
      catch (RemoteException re) {
         // the program ends before it answers
      }
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      // A clean stop ends with exit code 0, and the log holds both the start line and the shutdown
      // line.
      assertEquals(0, p.exitValue());
      String log = Files.readString(dir.resolve(SMA_Agent.SMA_LOG_NAME));
      assertTrue(log.contains("Agent has been started.") && log.contains("Metric Server shut down completed."), log);
   }
}
