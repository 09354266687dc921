/*
 * Creates one SMA_Agent inside the test process before all tests and reaches it, as a client
 * would, through the RMI registry on a free port. The static agent field is shared by both tests.
 * Metric requests name scripts in a scripts directory, which the agent runs with runScript and
 * whose printed numbers it returns as loads. Ping requests are answered through a callback object
 * that the test exports on a registry of its own.
 */
package com.ibm.internet.nd.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_MetricData;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metric server's metric and ping jobs, through its registry as a client reaches it. */
class SMA_AgentTest {
   @TempDir
   static Path dir;
   static SMA_AgentInterface agent;

   static int freePort() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   /**
    * Writes a /bin/sh script that echoes the given text and marks it executable.
    */
   static void script(Path file, String output) throws Exception {
      Files.writeString(file, "#!/bin/sh\necho " + output + "\n");
      file.toFile().setExecutable(true);
   }

   @BeforeAll
   static void start() throws Exception {
      Path scripts = Files.createDirectory(dir.resolve("scripts"));
      // "load" prints a number and "words" prints no number. "outside" lies in the parent of the
      // scripts directory, so a name that reaches it through "../" must not give its 7.
      script(scripts.resolve("load"), "42");
      script(scripts.resolve("words"), "no number");
      script(dir.resolve("outside"), "7");
      int port = freePort();
      // The last directory argument is the scripts directory, and the two before it are the
      // temporary directory.
      SMA_Agent oAgent = new SMA_Agent(port, 5, 1000000, dir + File.separator, dir + File.separator,
                                       scripts + File.separator);
      assertTrue(oAgent.getInitialized());
      assertTrue(new File(dir.toFile(), SMA_Agent.SMA_LOG_NAME).exists());
      agent = (SMA_AgentInterface) LocateRegistry.getRegistry("127.0.0.1", port).lookup(SMA_Agent.SMA_RMI_NAME);
   }

   /**
    * Sends one CMN_MetricData per name and maps each answer's name to its metric load, using raw
    * Hashtables as the remote method takes them.
    */
   static Hashtable ask(String... names) throws Exception {
      Hashtable request = new Hashtable();
      for (String name : names) {
         request.put(name, new CMN_MetricData(name));
      }
      Hashtable answer = new Hashtable();
      for (Object o : agent.AgentGetMetrics(request).values()) {
         answer.put(((CMN_MetricData) o).getName(), ((CMN_MetricData) o).getMetricLoad());
      }
      return answer;
   }

   @Test
   void metricsComeFromScriptsOnceRunAndExpire() throws Exception {
      // No script has run yet, so the load is -1.
      assertEquals(-1, ask("load", "words", "../outside").get("load"));
      // Runs the scripts once, with an age limit of 60000 ms on the entries.
      SMA_Agent.runScript(60000);
      Hashtable answer = ask("load", "words", "../outside");
      assertEquals(42, answer.get("load"));
      // Output that is not a number, and a name outside the scripts directory, both give -1.
      assertEquals(-1, answer.get("words"));
      assertEquals(-1, answer.get("../outside"));
      // entries older than maxAge are dropped: the next request starts again from -1
      SMA_Agent.runScript(-1);
      assertEquals(-1, ask("load").get("load"));
   }

   static class Callback implements SMA_ClientCallbackInterface {
      /**
       * The queue holds at most 4 answers, and add throws once it is full.
       */
      BlockingQueue<SMA_pingElement> answers = new ArrayBlockingQueue<>(4);

      public void ClientCallbackRcvr(SMA_pingElement pE) {
         answers.add(pE);
      }
   }

   @Test
   void pingAnswersThroughTheCallback() throws Exception {
      Callback callback = new Callback();
      int port = freePort();
      // Exports the callback, binds it as CCI on a new registry, and gives the agent that
      // registry's host and port.
      LocateRegistry.createRegistry(port).rebind("CCI", UnicastRemoteObject.exportObject(callback, 0));
      agent.addCallback("127.0.0.1", port);

      // The answer keeps connectionRef 7 and carries a response time from 0 up to, but not
      // including, 3000.
      agent.AgentDoPing(new SMA_pingElement(7, new CMN_IpAddr("127.0.0.2").valueOf(), 3000));
      SMA_pingElement pE = callback.answers.poll(10, TimeUnit.SECONDS);
      assertNotNull(pE);
      assertEquals(7, pE.connectionRef);
      assertTrue(pE.lResponseTime >= 0 && pE.lResponseTime < 3000, "response time " + pE.lResponseTime);

      // the agent's own address answers 1 without a packet
      int self = new CMN_IpAddr(InetAddress.getLocalHost().getHostAddress()).valueOf();
      agent.AgentDoPing(new SMA_pingElement(8, self, 3000));
      assertEquals(1, callback.answers.poll(10, TimeUnit.SECONDS).lResponseTime);
   }
}
