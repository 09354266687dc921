package com.ibm.internet.nd.advisors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_Ping;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each advisor through ADV_Base and ADV_Thread against a small server on 127.0.0.1. */
class ADV_BaseTest {
   static final String ISO = "ISO-8859-1";

   /** Serves each connection: the greeting, one read (kept in got), the reply, then a close or a hold. */
   static class Server {
      int port;
      BlockingQueue<String> got = new LinkedBlockingQueue<>();

      Server(String greeting, String reply, boolean close) throws Exception {
         ServerSocket listener = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
         port = listener.getLocalPort();
         Thread t = new Thread(() -> {
            while (true) {
               try (Socket s = listener.accept()) {
                  InputStream in = s.getInputStream();
                  if (null != greeting) s.getOutputStream().write(greeting.getBytes(ISO));
                  byte[] b = new byte[4096];
                  int n = in.read(b);
                  got.add(new String(b, 0, Math.max(n, 0), ISO));
                  if (null != reply) s.getOutputStream().write(reply.getBytes(ISO));
                  while (!close && in.read(b) >= 0) { } // hold until the advisor closes
               }
               catch (Exception e) {
                  return;
               }
            }
         });
         t.setDaemon(true);
         t.start();
      }
   }

   @BeforeEach
   void server() throws Exception {
      SRV_ConfigServer.init(0, false);
      SRV_ConfigServer.execute("cluster add 127.0.0.1");
   }

   /** Starts the advisor on 127.0.0.1:port with server 127.0.0.1 and gives the first load it finds. */
   static int load(ADV_Base advisor, int port, String... settings) throws Exception {
      return loadFrom(advisor, port, "127.0.0.1", settings);
   }

   static int loadFrom(ADV_Base advisor, int port, String server, String... settings) throws Exception {
      SRV_ConfigServer.execute("port add 127.0.0.1:" + port);
      SRV_ConfigServer.execute("server add 127.0.0.1:" + port + ":" + server);
      for (String setting : settings) {
         SRV_ConfigServer.execute("server set 127.0.0.1:" + port + ":" + server + " " + setting);
      }
      advisor.iTimeout = 1000;
      advisor.startAdvisor("127.0.0.1", port);
      try {
         for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.onSpinWait()) {
            Object load = advisor.getLoads().get(server);
            if (null != load) return (Integer) load;
         }
         throw new AssertionError("no load from " + advisor.getName());
      }
      finally {
         advisor.stopAdvisor();
      }
   }

   @Test
   void httpRequestAndResponse() throws Exception {
      Server page = new Server(null, "HTTP/1.0 200 OK\r\n\r\n<html>hello world</html>", true);
      assertEquals(0, load(new ADV_http(), page.port, "advisorrequest GET /a HTTP/1.0\\r\\nHost: b",
                           "advisorresponse hello world"));
      assertTrue(page.got.poll(5, TimeUnit.SECONDS).startsWith("GET /a HTTP/1.0\r\nHost: b\r\nAccept: */*\r\n"));
      Server other = new Server(null, "HTTP/1.0 200 OK\r\n\r\n<html>goodbye</html>", true);
      assertEquals(-99, load(new ADV_http(), other.port, "advisorresponse hello"));
      assertTrue(other.got.poll(5, TimeUnit.SECONDS).startsWith("HEAD / HTTP/1.0\r\nAccept: */*\r\n"));
      Server closed = new Server(null, "HTTP/1.0 200 OK\r\n\r\nno end tag", true);
      assertEquals(-99, load(new ADV_http(), closed.port, "advisorresponse hello"));
      Server silent = new Server(null, null, false);
      assertEquals(-1, load(new ADV_http(), silent.port, "advisorresponse hello"));
   }

   @Test
   void cachingproxyStatusLine() throws Exception {
      Server wte = new Server(null, "HTTP/1.1 200 OK\r\n\r\nWTE-ND-1 0 0 12 50\r\n", true);
      assertEquals(240, load(new ADV_cachingproxy(), wte.port));
      assertTrue(wte.got.poll(5, TimeUnit.SECONDS).startsWith("GET /ndadvisor HTTP/1.1\r\nHost:127.0.0.1\r\n"));
      Server refused = new Server(null, "HTTP/1.1 200 OK\r\n\r\nWTE-ND-1 2 0 12 50\r\n", true);
      assertEquals(-1, load(new ADV_cachingproxy(), refused.port));
      Server idle = new Server(null, "HTTP/1.1 200 OK\r\n\r\nWTE-ND-1 0 0 0 0\r\n", true);
      assertEquals(-1, load(new ADV_cachingproxy(), idle.port));
   }

   @Test
   void ldapAndDb2SendTheirBytes() throws Exception {
      Server ldap = new Server(null, "\u0030\u000c\u0002\u0001\u0001\u0061\u0007\n\u0001\u0000\u0004\u0000\u0040\u0000", false);
      assertEquals(0, load(new ADV_ldap(), ldap.port));
      assertTrue(ldap.got.poll(5, TimeUnit.SECONDS).startsWith("\u0030\u0029\u0002\u0001\u0001\u0060"));
      assertEquals(-1, load(new ADV_ldap(), new Server(null, null, false).port));

      Server db2 = new Server(null, "\u0000\u0010\u00d0\u0002", true);
      assertEquals(0, load(new ADV_db2(), db2.port));
      assertEquals(new String(ADV_db2.abClientHello, ISO), db2.got.poll(5, TimeUnit.SECONDS));
      assertEquals(-1, load(new ADV_db2(), new Server(null, null, true).port));
   }

   @Test
   void ftpImapPop3Nntp() throws Exception {
      Server ftp = new Server(null, "215 UNIX\r\n", true);
      assertEquals(0, load(new ADV_ftp(), ftp.port));
      assertEquals("SYST\n", ftp.got.poll(5, TimeUnit.SECONDS));
      Server imap = new Server("* OK load=[250] ready\r\n", "* BYE\r\n", true);
      assertEquals(250, load(new ADV_imap(), imap.port));
      assertEquals("1 logout\r\n", imap.got.poll(5, TimeUnit.SECONDS));
      assertEquals(10, load(new ADV_pop3(), new Server("+OK load=[5] ready\r\n", "+OK\r\n", true).port));
      assertEquals(10000, load(new ADV_imap(), new Server("* OK load=[20000]\r\n", "* BYE\r\n", true).port));
      Server nntp = new Server("200 ready\r\n", "205 bye\r\n", true);
      assertEquals(0, load(new ADV_nntp(), nntp.port));
      assertEquals("quit\r\n", nntp.got.poll(5, TimeUnit.SECONDS));
   }

   @Test
   void connectAndPing() throws Exception {
      assertEquals(0, load(new ADV_connect(), new Server(null, null, true).port));
      int closed;
      try (ServerSocket s = new ServerSocket(0)) {
         closed = s.getLocalPort();
      }
      assertEquals(-1, load(new ADV_connect(), closed));
      assertEquals(0, loadFrom(new ADV_ping(), 7, "127.0.0.2"));
   }

   @Test
   void pingReachCodes() throws Exception {
      CMN_Ping ping = new CMN_Ping(new CMN_Log(SRV_ConfigServer.SRV_LOG_NAME, 1000000, 1));
      ping.initialize();
      assertEquals(CMN_Ping.TARGET_REACH, ping.doPing(new CMN_IpAddr("127.0.0.1"), new CMN_IpAddr("127.0.0.2"), 2));
      // a source that is no address of this machine cannot be bound: no packet goes out
      assertEquals(CMN_Ping.TARGET_UNKN, ping.doPing(new CMN_IpAddr("192.0.2.77"), new CMN_IpAddr("127.0.0.2"), 2));
      assertEquals(CMN_Ping.TARGET_UNKN, ping.talkToTarget(new CMN_IpAddr("127.0.0.2").valueOf(), 0));
      assertEquals("INVALID_REACH_CODE", CMN_Ping.reachCodeToString(7));
      ping.finish();
   }

   @Test
   void receiveRules() throws Exception {
      Server two = new Server("first", "second", true);
      ADV_Thread thread = new ADV_Thread("127.0.0.1", two.port, "127.0.0.1", 1000);
      assertTrue(thread.open());
      StringBuffer sb = new StringBuffer("old");
      assertEquals(5, thread.receive(sb));
      assertEquals("first", sb.toString());
      assertEquals(4, thread.send("next"));
      assertEquals(6, thread.receive(sb));
      assertEquals("second", sb.toString());
      assertEquals(0, thread.receive(sb));
      assertEquals("", sb.toString());
      thread.close();
      ADV_Thread silent = new ADV_Thread("127.0.0.1", new Server(null, null, false).port, "127.0.0.1", 300);
      assertTrue(silent.open());
      assertEquals(-1, silent.receive(sb));
      silent.close();
      assertEquals(0, ADV_Thread.getObjectCount());
   }

   @Test
   void advisorCommandsReportStopAndEnd() throws Exception {
      Server page = new Server(null, "HTTP/1.0 200 OK\r\n\r\n<html>hi</html>", true);
      String out = SRV_ConfigServer.execute("advisor start http 127.0.0.1:" + page.port);
      assertTrue(out.contains("manager is not running"), out);
      SRV_ConfigServer.execute("executor start");
      SRV_ConfigServer.execute("manager start");
      SRV_ConfigServer.execute("port add 127.0.0.1:" + page.port);
      SRV_ConfigServer.execute("server add 127.0.0.1:" + page.port + ":127.0.0.1");
      String key = "127.0.0.1:" + page.port;
      out = SRV_ConfigServer.execute("advisor start http " + key) + SRV_ConfigServer.execute("advisor start ftp " + key)
            + SRV_ConfigServer.execute("advisor start nosuch 127.0.0.1:1");
      assertTrue(out.contains("Advisor http started") && out.contains("advisor Http already runs")
                 && out.contains("invalid advisor nosuch"), out);
      String xmisc = "";
      for (long end = System.currentTimeMillis() + 10000; !xmisc.contains("={Http=0}") && System.currentTimeMillis() < end; ) {
         xmisc = SRV_ConfigServer.execute("executor xmisc 2");
      }
      assertTrue(xmisc.contains(key + ":127.0.0.1={Http=0}"), xmisc);
      assertTrue(SRV_ConfigServer.execute("advisor report http " + key).contains("  127.0.0.1 0"));
      assertTrue(SRV_ConfigServer.execute("advisor stop http " + key).contains("Advisor http stopped"));
      assertTrue(SRV_ConfigServer.execute("advisor report http " + key).contains("no advisor http"));

      SRV_ConfigServer.execute("advisor start connect " + key);
      assertTrue(SRV_ConfigServer.execute("manager stop").contains("Advisor Connect stopped"));
      SRV_ConfigServer.execute("manager start");
      SRV_ConfigServer.execute("advisor start connect " + key);
      out = SRV_ConfigServer.execute("executor stop");
      assertTrue(out.contains("Advisor Connect stopped") && out.contains("Executor stopped."), out);
      assertEquals(0, SRV_ConfigServer.TheAdvisorTable.size());
   }
}
