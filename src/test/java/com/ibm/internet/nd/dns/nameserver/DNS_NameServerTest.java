package com.ibm.internet.nd.dns.nameserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/** The nameserver's commands at the server program's prompt in ssr mode, and its answers. */
class DNS_NameServerTest {
   @TempDir
   Path dir;

   /**
    * Concatenates the output of every command, so one assertHas can check messages from a whole
    * sequence.
    */
   static String run(String... lines) {
      StringBuilder out = new StringBuilder();
      for (String line : lines) {
         out.append(SRV_ConfigServer.execute(line));
      }
      return out.toString();
   }

   /**
    * Each text only has to appear somewhere in out; a failure prints the whole output, so the
    * message that is missing can be seen in context.
    */
   static void assertHas(String out, String... texts) {
      for (String text : texts) {
         assertTrue(out.contains(text), "missing <" + text + "> in:\n" + out);
      }
   }

   /** The answer to NAME A from 127.0.0.1:53: the address, or the rcode's name. */
   static String ask(String name, boolean tcp) throws Exception {
      SimpleResolver resolver = new SimpleResolver("127.0.0.1");
      resolver.setTCP(tcp);
      resolver.setTimeout(Duration.ofSeconds(5));
      Message reply = resolver.send(Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), Type.A, DClass.IN)));
      // With no answer record the rcode's name is returned, such as "NXDOMAIN", so both kinds of
      // result are compared as a single string.
      if (reply.getSection(Section.ANSWER).isEmpty()) return Rcode.string(reply.getRcode());
      return reply.getSection(Section.ANSWER).get(0).rdataToString();
   }

   @Test
   void startAnswerSaveAndStartAgain() throws Exception {
      SRV_ConfigServer.init(2, false);
      // a start that fails at the UDP bind leaves no TCP listener on the port
      try (DatagramSocket udp = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
         assertHas(run("nameserver start bindaddress 127.0.0.1"), "did not start");
      }
      assertHas(run("nameserver stop", "sitename add www.site.test", "sitename add near.test proximity yes",
                    "server add www.site.test:127.0.0.2+127.0.0.3", "nameserver start bindaddress 127.0.0.1",
                    "nameserver start"),
                "nameserver is not running", "Nameserver started.", "already running");
      DNS_NameServer ns = SRV_ConfigServer.TheNameServer;
      // A running nameserver leaves the manager running and has a proximity manager.
      assertTrue(SRV_ConfigServer.managerRunning);
      assertNotNull(ns.getProximityMgr());

      // Successive answers for the site alternate between its two servers, 0.2, 0.3, 0.2, across
      // UDP and TCP, and the name matches regardless of case and of a trailing dot.
      assertEquals("127.0.0.2", ask("www.site.test", false));
      assertEquals("127.0.0.3", ask("WWW.Site.Test.", true));
      assertEquals("127.0.0.2", ask("www.site.test", true));
      assertEquals("NXDOMAIN", ask("other.test", false));
      assertEquals("NXDOMAIN", ask("other.test", true));
      assertHas(run("nameserver status"), "host " + SRV_ConfigServer.TheLocalHost.getHostName(),
                "bind address 127.0.0.1", "running YES", "requests 5, answered 3, failed 2");

      Path file = dir.resolve("ns.txt");
      // Saving also makes this path the current configuration file name.
      assertHas(run("file save " + file), "Configuration saved");
      assertEquals(file.toString(), SRV_ConfigServer.getConfigFileName());
      assertHas(run("nameserver stop", "nameserver status"), "Nameserver stopped.", "running NO");
      // Stopping drops the proximity manager.
      assertNull(ns.getProximityMgr());

      // After the reset, replaying the saved lines must rebuild the nameserver and both sites,
      // including the proximity setting of near.test.
      SRV_ConfigServer.init(2, false);
      String out = run(Files.readAllLines(file).toArray(new String[0]));
      assertHas(out, "Nameserver started.", "Site name www.site.test added.", "Site name near.test added.");
      assertEquals("127.0.0.2", ask("www.site.test", false));
      assertTrue(SRV_ConfigServer.TheNameServer.selectSite("near.test").isProximityOn());
      run("nameserver stop");
   }

   @Test
   void siteNamesAndServers() throws Exception {
      SRV_ConfigServer.init(2, false);
      assertHas(run("sitename add a.test", "sitename add a.test", "sitename remove b.test",
                    "server add b.test:127.0.0.2", "server add a.test:127.0.0.2+localhost+127.0.0.2",
                    "sitename remove a.test", "sitename remove a.test"),
                "Site name a.test added.", "site name already exists", "unknown site name",
                "Server localhost added.", "server 127.0.0.2 already exists", "Site name a.test removed.");
   }

   @Test
   void siteRulesAsWritten() throws Exception {
      SRV_ConfigServer.init(2, false);
      run("sitename add east", "sitename add west", "server add east:127.0.0.2", "server add west:127.0.0.3");
      DNS_NameServer ns = SRV_ConfigServer.TheNameServer;
      assertTrue(ns.isServerConfigured("127.0.0.3", "east+west"));
      assertTrue(ns.isServerConfigured("127.0.0.9", ":"));
      assertFalse(ns.isServerConfigured("127.0.0.3", "east"));
      assertFalse(ns.isServerConfigured("127.0.0.3", "north+west"));
      assertNull(ns.selectSite("north"));
      assertEquals("east", ns.selectSite("east").getName());
      // Removing every site leaves SiteNameTable empty.
      ns.DeleteAllSiteNames();
      assertTrue(ns.SiteNameTable.isEmpty());
   }

   @Test
   void advisorProbesTheServersOfASite() throws Exception {
      // The one-shot web server reads only four bytes, enough to tell the HTTP method, and answers
      // with a bare 200 status.
      ServerSocket web = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
      StringBuilder request = new StringBuilder();
      Thread t = new Thread(() -> {
         try (Socket s = web.accept()) {
            InputStream in = s.getInputStream();
            request.append(new String(in.readNBytes(4)));
            s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
         }
         catch (Exception e) {
            request.append(e);
         }
      });
      t.start();
      SRV_ConfigServer.init(2, false);
      // The advisor key is the site name and the web server's port.
      String key = "www.site.test:" + web.getLocalPort();
      run("sitename add www.site.test", "server add www.site.test:127.0.0.1", "manager start");
      assertHas(run("advisor start http " + key), "Advisor http started");
      String report = "";
      for (long end = System.currentTimeMillis() + 15000; !report.contains("127.0.0.1 0") && System.currentTimeMillis() < end; ) {
         report = run("advisor report http " + key);
      }
      assertHas(report, "  127.0.0.1 0");
      t.join(5000);
      // The four bytes read show that the http advisor sent a HEAD request.
      assertEquals("HEAD", request.toString());
      // removing a site stops its own advisors alone, not those of a site whose name it begins
      run("sitename add www.site.test2", "server add www.site.test2:127.0.0.1", "advisor start http www.site.test2:" + web.getLocalPort(),
          "sitename remove www.site.test");
      assertHas(run("advisor report http www.site.test2:" + web.getLocalPort()), "Advisor Http on www.site.test2");
      run("sitename remove www.site.test2");
      // Once the last site with an advisor is removed, no advisor is left in the table.
      assertTrue(SRV_ConfigServer.TheAdvisorTable.isEmpty());
      web.close();
   }
}
