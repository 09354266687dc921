/*
 * Runs MCL_AppAdvisorhttp.collect over a target set with one http metric, against local servers
 * whose threads put each request they receive into a shared queue. The result maps a key of
 * address, port, request string and response string to a load. The load is 0 when the answer holds
 * the expected string; it is -1 when the answer lacks it, when no answer comes within the 1000 ms
 * timeout, or when nothing listens on the port. keyRule checks the key format directly, for both
 * the http collector and a plain MCL_AppAdvisor.
 */
package com.ibm.internet.nd.metriccollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.internet.nd.consultant.CSL_Metric;
import com.ibm.internet.nd.consultant.CSL_Target;
import com.ibm.internet.nd.consultant.CSL_TargetSet;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The http metric collector against small HTTP servers on 127.0.0.1. */
class MCL_AppAdvisorTest {
   /**
    * Gets the request of every server in this test instance; the tests poll it to check the bytes
    * the collector sent.
    */
   BlockingQueue<String> requests = new LinkedBlockingQueue<>();

   /** A server that answers every request with the parts of reply, written apart, or holds it unanswered when there are none. */
   int server(String... reply) throws Exception {
      ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      Thread t = new Thread(() -> {
         while (true) {
            try (Socket s = listener.accept()) {
               byte[] b = new byte[4096];
               // A single read is taken to be the whole request.
               requests.add(new String(b, 0, s.getInputStream().read(b)));
               for (int i = 0; i < reply.length; i++) {
                  // A 200 ms pause between the parts makes the collector see them in separate
                  // reads.
                  if (0 < i) Thread.sleep(200);
                  s.getOutputStream().write(reply[i].getBytes());
               }
               // With no reply parts, the server blocks in a read until the collector gives up, so
               // the load comes from the timeout.
               if (0 == reply.length) s.getInputStream().read(b);
            }
            catch (Exception e) {
               return;
            }
         }
      });
      // Daemon, so the endless accept loop does not keep the JVM running after the tests.
      t.setDaemon(true);
      t.start();
      return listener.getLocalPort();
   }

   static Hashtable collect(String request, String response, int... ports) {
      CSL_TargetSet set = new CSL_TargetSet();
      set.addMetric(new CSL_Metric("http", request, response));
      for (int port : ports) {
         set.addTarget(new CSL_Target("127.0.0.1", port));
      }
      // The 1000 ms timeout decides when a silent server counts as failed.
      return new MCL_AppAdvisorhttp().collect(set, 1000);
   }

   @Test
   void defaultHeadRequest() throws Exception {
      int port = server("HTTP/1.0 404 Not Found\r\n\r\n");
      assertEquals(0, collect("", "", port).get("127.0.0.1:" + port + "::"));
      // An empty request string makes the collector send the default HEAD / request with an Accept
      // header.
      assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("HEAD / HTTP/1.0\r\nAccept: */*\r\n"));
   }

   @Test
   void requestAndResponseStrings() throws Exception {
      // The backslash-r backslash-n is literal text here; the collector sends it as a real CRLF
      // and appends the Accept header, as the last assertion shows.
      String request = "GET /status HTTP/1.0\\r\\nHost: web";
      // the headers and the body come in two reads: the string is looked for in the whole answer
      int healthy = server("HTTP/1.0 200 OK\r\n\r\n", "status: healthy");
      int broken = server("HTTP/1.0 500 Error\r\n\r\nstatus: broken");
      int silent = server();
      Hashtable loads = collect(request, "healthy", healthy, broken, silent);
      // The key holds the request as configured, with its escapes still in it.
      String strings = ":" + request + ":healthy";
      assertEquals(0, loads.get("127.0.0.1:" + healthy + strings));
      // The 500 answer lacks "healthy" and the silent server times out, so both give -1.
      assertEquals(-1, loads.get("127.0.0.1:" + broken + strings));
      assertEquals(-1, loads.get("127.0.0.1:" + silent + strings));
      assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("GET /status HTTP/1.0\r\nHost: web\r\nAccept: */*\r\n"));
   }

   @Test
   void twoTargetsGiveTwoKeys() throws Exception {
      int up = server("HTTP/1.0 200 OK\r\n\r\n");
      int down;
      // A port that was bound and then released has no listener, so the connection is refused.
      try (ServerSocket s = new ServerSocket(0)) {
         down = s.getLocalPort();
      }
      Hashtable loads = collect("", "200 OK", up, down);
      // Each target gets its own key, whether it answered or not.
      assertEquals(2, loads.size());
      assertEquals(0, loads.get("127.0.0.1:" + up + "::200 OK"));
      assertEquals(-1, loads.get("127.0.0.1:" + down + "::200 OK"));
   }

   @Test
   void keyRule() {
      CSL_TargetSet set = new CSL_TargetSet();
      set.addMetric(new CSL_Metric("http", "GET /", "OK"));
      CSL_Target target = new CSL_Target("127.0.0.5", 8080);
      // The http collector keys by address, port, request and response, joined by colons.
      assertEquals("127.0.0.5:8080:GET /:OK", new MCL_AppAdvisorhttp().getKeyFor(set, target));
      // This anonymous subclass, built with "" and false, keys by address and port only.
      MCL_AppAdvisor plain = new MCL_AppAdvisor("", false) {
         public void ADV_AdvisorInitialize() {
         }

         public int getLoad(int senderSocketTimeout) {
            return 0;
         }
      };
      assertEquals("127.0.0.5:8080", plain.getKeyFor(set, target));
   }
}
