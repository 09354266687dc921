/*
 * Tests the executor command set by passing text command lines to SRV_ConfigServer.execute and
 * checking the joined replies for substrings. Each test first calls SRV_ConfigServer.init with a
 * mode and a flag. It then usually issues "executor start", because before that, commands such as
 * stop, status or an unknown one answer "The executor is not running.". The tests also read static
 * fields (managerRunning, iConfigRefreshInterval, TheExecutor) and MGR_Manager.ThePortTable
 * directly, so they share global state and rely on init at their start. The last test checks
 * parseXlogFilter and CMN_Utilities.ParseArguments on their own.
 */
package com.ibm.internet.nd.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.manager.MGR_Manager;

import org.junit.jupiter.api.Test;

/** The executor commands as the server program's start joins them. */
class SRV_ExecutorTest {

   /**
    * Runs the lines in order and joins the replies with nothing between them, so each reply's own
    * trailing newline is what separates them, as in the exact "The executor is not running.\n".
    */
   static String run(String... lines) {
      StringBuilder out = new StringBuilder();
      for (String line : lines) {
         out.append(SRV_ConfigServer.execute(line));
      }
      return out.toString();
   }

   /**
    * Returns only the reply to the start, so a caller can check the start message itself, as the
    * mode 1 check below does with "Executor started.".
    */
   static String started(int mode, boolean wpl) throws Exception {
      SRV_ConfigServer.init(mode, wpl);
      return run("executor start");
   }

   /**
    * Only checks that each text is contained somewhere, not the order; a failure message shows the
    * whole output.
    */
   static void assertHas(String out, String... texts) {
      for (String text : texts) {
         assertTrue(out.contains(text), "missing <" + text + "> in:\n" + out);
      }
   }

   @Test
   void startAndStopInKndAndWte() throws Exception {
      SRV_ConfigServer.init(0, false);
      // Stopping before any start gives exactly the not-running reply and nothing more.
      assertEquals("The executor is not running.\n", run("executor stop"));
      // In mode 0 the first start reports the kernel load and the second reports it is already
      // running.
      assertHas(run("executor start", "executor start", "manager start"),
                "the kernel was loaded", "already running", "Manager started.");
      // Stopping the executor also stops the manager started above, which both the message and the
      // managerRunning flag show.
      String out = run("executor stop", "executor status");
      assertHas(out, "Manager stopped.", "Executor stopped.", "not running");
      assertFalse(SRV_ConfigServer.managerRunning);

      // Mode 1 reports "Executor started." on the first start, unlike mode 0.
      assertHas(started(1, false) + run("executor start", "executor stop"),
                "Executor started.", "already running", "Executor stopped.");
   }

   @Test
   void setEveryKeywordAndItsErrors() throws Exception {
      started(0, false);
      // A single set command takes many keyword/value pairs; the status below shows porttype "u"
      // as "udp", so this value may be given in short form.
      String out = run("executor set nfa 127.0.0.1 tracelevel 2 maxclusters 9 maxports 7 fincount 10 fintimeout 20"
                       + " maxservers 30 staletimeout 40 stickytime 50 weightbound 60 porttype u"
                       + " wideportnumber 70 sharedbandwidth 80 clientgateway 127.0.0.9 hatimeout 90",
                       "executor status");
      assertHas(out, "Executor values set.", "maxclusters 9", "stickytime 50", "porttype udp",
                "clientgateway 127.0.0.9", "hatimeout 90");
      // "ma" is a prefix of several keywords (maxclusters, maxports, maxservers), so it is refused
      // and a usage text follows.
      assertHas(run("executor set ma 1"), "keyword ma is ambiguous", "Usage:");
      // The unknown keyword refuses the whole line, so the valid maxports 3 is not kept: the
      // status further down still shows maxports 7.
      assertHas(run("executor set bogus 1 maxports 3"), "invalid executor set keyword bogus");
      // Both bad values appear in one reply, so checking goes on past the first error.
      assertHas(run("executor set tracelevel 9 porttype sctp"), "invalid value 9 for tracelevel",
                "invalid value sctp for porttype");
      // A keyword with no value gives the missing-arguments error together with the usage line.
      assertHas(run("executor set maxports"), "arguments are missing", "executor set KEYWORD");
      // In mode 0 both replicate and refreshinterval are refused with a message naming the
      // keyword.
      assertHas(run("executor set replicate 1", "executor set refreshinterval 5"),
                "keyword replicate", "keyword refreshinterval");
      // a refused command keeps none of its values, not even for the next accepted one
      assertHas(run("executor set fincount 11", "executor status"), "maxports 7", "fincount 11");

      // Mode 1 without the flag refuses fincount as well as refreshinterval.
      started(1, false);
      assertHas(run("executor set fincount 1", "executor set refreshinterval 5"), "keyword fincount",
                "keyword refreshinterval");
      // Mode 1 with the flag set accepts refreshinterval and stores it in the static
      // iConfigRefreshInterval.
      started(1, true);
      assertHas(run("executor set refreshinterval 45"), "Executor values set.");
      assertEquals(45, SRV_ConfigServer.iConfigRefreshInterval);
      assertHas(run("executor set refreshinterval soon"), "refreshinterval is not a whole number");
   }

   @Test
   void clustersPortsServersWithStatusReportAndLimits() throws Exception {
      started(0, false);
      String out = run("cluster add 127.0.0.1", "cluster add 127.0.0.1", "port add 127.0.0.1:80",
                       "port add 127.0.0.7:80", "server add 127.0.0.1:80:127.0.0.2",
                       "server add 127.0.0.1:80:127.0.0.3",
                       "server set 127.0.0.1:80:127.0.0.2 advisorrequest GET /a HTTP/1.0\\r\\nHost: b",
                       "executor report");
      assertHas(out, "Cluster 127.0.0.1 added.", "cluster 127.0.0.1 already exists",
                "unknown cluster 127.0.0.7", "Server 127.0.0.3 added.", "Server 127.0.0.2 set.",
                "Cluster 127.0.0.1: 1 ports", "Port 80: 2 servers", "Server 127.0.0.2", "packets received 0");
      // The request is stored unchanged, with each escape still two characters, and is reached
      // through SelectCluster, SelectPort and SelectServer.
      assertEquals("GET /a HTTP/1.0\\r\\nHost: b", SRV_ConfigServer.TheExecutor.SelectCluster("127.0.0.1")
                   .SelectPort(80).SelectServer("127.0.0.2").getAdvisorRequest());
      // Two servers are on port 80, so maxservers 1 is refused, and status still shows 32, the
      // value left after this test's start.
      assertHas(run("executor set maxservers 1", "executor status"), "maxservers 1 is below the 2 configured",
                "maxservers 32");
   }

   @Test
   void xlogAffinityAndConnectionsReachTheKernel() throws Exception {
      started(0, false);
      // The filter is 0 until xlogfilter sets it. XTCP+XHA+!XCT gives 32784, which is 32768 for
      // XTCP plus 16 for XHA; !XCT clears nothing that was set.
      assertHas(run("executor xloglevel 3", "executor xlogfilter XTCP+XHA+!XCT", "executor xloghead 5 10",
                    "executor xlogtail 7", "executor xlogclear"),
                "level 3, filter 0", "filter 32784", "from line 5, 10 lines", "tail 7 lines", "xlog cleared");
      // "verbose" becomes 1, and a host in the reserved .invalid domain never resolves, giving the
      // cluster address error.
      assertHas(run("executor xaffinity 127.0.0.1 80 verbose", "executor xaffinity nosuch.invalid 80"),
                "cluster 127.0.0.1 port 80 verbose 1", "invalid cluster address (1)");
      assertHas(run("executor xconnections 127.0.0.5:1234 127.0.0.1:80:127.0.0.2@81 v",
                    "executor xconnections :1234 127.0.0.1::127.0.0.2", "executor xconnections help"),
                "client 127.0.0.5:1234 cluster 127.0.0.1:80 server 127.0.0.2@81 verbose 1",
                "client 0.0.0.0:1234 cluster 127.0.0.1:0 server 127.0.0.2@0 verbose 0", "e xc syntax");
   }

   @Test
   void xmiscShowsTheTables() throws Exception {
      started(0, false);
      // The entry is put into the shared port table before the commands so that an xmisc table
      // dump shows it; it is cleared right after so that other tests do not see it.
      MGR_Manager.ThePortTable.put("127.0.0.1:80:127.0.0.2", "load");
      // xmisc with no argument echoes command 99. "33 2 9" sets the takeover timeout that status
      // shows as 9, and 37 turns buffering on in the status.
      String out = run("cluster add 127.0.0.1", "port add 127.0.0.1:80", "server add 127.0.0.1:80:localhost",
                       "executor xmisc", "executor xmisc help", "executor xmisc 2", "executor xmisc 3",
                       "executor xmisc 4", "executor xmisc 5", "executor xmisc 6", "executor xmisc 7",
                       "executor xmisc 33 2 9", "executor xmisc 9", "executor xmisc 44 7",
                       "executor xmisc 37", "executor status");
      MGR_Manager.ThePortTable.clear();
      assertHas(out, "xmisc 99 0 0 0", "dscontrol xmisc syntax", "{127.0.0.1:80:127.0.0.2=load}",
                "TheMetricTable:\n{}", "{localhost=127.0.0.1}", "CMN_DnsLookupThreads done",
                "localhost = 127.0.0.1", "monitor: not configured", "Backup FSM", "Takeover timeout .. 9",
                "buffering true");
      // Command 44 is never echoed as "xmisc 44", so the executor handles it without passing it
      // on.
      assertFalse(out.contains("xmisc 44"));
   }

   @Test
   void configureAndUnconfigure() throws Exception {
      started(0, false);
      assertHas(run("executor configure 127.0.0.3+127.0.0.4", "executor configure 127.0.0.3 eth0 255.255.255.0",
                    "executor configure 127.0.0.5 eth0", "executor configure 127.0.0.5 eth0 255.0.255.0",
                    "executor unconfigure 127.0.0.3+127.0.0.9+nosuch.invalid"),
                "Address 127.0.0.4 configured.", "127.0.0.3 is already configured", "arguments are missing",
                "invalid netmask 255.0.255.0", "Address 127.0.0.3 unconfigured.", "127.0.0.9 is not configured",
                "invalid interface address nosuch.invalid");
   }

   @Test
   void handleErrors() throws Exception {
      SRV_ConfigServer.init(0, false);
      // "executor" alone is missing its command and prints a usage text that ends with "executor
      // unconfigure".
      assertHas(run("executor"), "arguments are missing", "executor unconfigure");
      // "s" is a prefix of more than one command (start, stop, set, status), so it is ambiguous.
      assertHas(run("executor s"), "command s is ambiguous");
      // Before a start, an unknown command gives only the not-running reply, so the state is
      // checked before the command name.
      assertEquals("The executor is not running.\n", run("executor bogus"));
      started(0, false);
      // After a start the same word is an invalid command, and "e xc" is accepted in place of
      // executor xconnections, answering with verbose 0.
      assertHas(run("executor bogus", "e xc"), "invalid executor command bogus", "verbose 0");
      SRV_ConfigServer.init(1, false);
      // A leading "dscontrol" word is accepted, and mode 1 without a start is not running.
      assertEquals("The executor is not running.\n", run("dscontrol executor status"));
   }

   @Test
   void rulesOfTheHelpers() {
      // Names joined by "+" add bits and are matched without regard to case, so xha is the same as
      // XHA (16).
      assertEquals(32784, SRV_Executor.parseXlogFilter("XTCP+xha"));
      // XALL sets every bit (-1), and !XTCP then clears 32768.
      assertEquals(-1 & ~32768, SRV_Executor.parseXlogFilter("XALL+!XTCP"));
      // The order matters: XALL after !XCT sets every bit again, giving -1.
      assertEquals(-1, SRV_Executor.parseXlogFilter("!XCT+XALL"));
      assertEquals(4096, SRV_Executor.parseXlogFilter("4096"));
      // An unknown name yields -1, the same value as XALL.
      assertEquals(-1, SRV_Executor.parseXlogFilter("NOSUCH"));
      String words = "start stop set status";
      // ParseArguments returns the 0-based index of the word in the space-separated list that the
      // argument names exactly or as a unique prefix.
      assertEquals(2, CMN_Utilities.ParseArguments("set", words));
      // "stat" is a prefix only of status, at index 3.
      assertEquals(3, CMN_Utilities.ParseArguments("stat", words));
      // "st" is a prefix of start, stop and status, which gives -2; no match at all gives -1.
      assertEquals(-2, CMN_Utilities.ParseArguments("st", words));
      assertEquals(-1, CMN_Utilities.ParseArguments("go", words));
   }
}
