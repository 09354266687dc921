/*
 * Carries out the executor subcommands of the server's command interface and reports every outcome
 * as errors, info, success or debug text in a returned RMI_ResponseVector rather than by throwing.
 * handle reads the tokenized arguments that follow the executor keyword, maps the first one to a
 * subcommand, and works on shared static state in SRV_ConfigServer: the executorRunning flag,
 * TheExecutor, the api bridge, and the modeKND and modeWTE tests that decide which subcommands are
 * accepted. The stop paths call cleanUpConfig before unloading, which tears down host table,
 * logging, advisors, manager, clusters and HA state in a fixed order. The private token helpers
 * split the address strings of the xconnections query, and parseXlogFilter turns a number or a
 * plus-joined list of filter names into a bit mask.
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.advisors.ADV_Thread;
import com.ibm.internet.nd.common.CMNCluster;
import com.ibm.internet.nd.common.CMNExecutor;
import com.ibm.internet.nd.common.CMNExecutorStart;
import com.ibm.internet.nd.common.CMNIfAddress;
import com.ibm.internet.nd.common.CMN_AddressTable;
import com.ibm.internet.nd.common.CMN_DnsLookupThread;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_OSInfo;
import com.ibm.internet.nd.common.CMN_OpenSocketThread;
import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.manager.MGR_Manager;
import com.ibm.internet.nd.rmi.RMI_HighAvail;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;
import com.ibm.internet.nd.rmi.RMI_Update;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Controls flow for commands related to the executor of ndserver.
 */

public class SRV_Executor extends Thread implements CMN_Interface, SRV_HaInterface
{
  /**
   * Runs one executor command; st must be positioned just after the executor keyword. Missing
   * tokens anywhere below make nextToken throw NoSuchElementException, and the outer catch turns
   * that into MISSING_ARGUMENTS plus usage instead of letting it escape.
   */
  public static RMI_ResponseVector handle(StringTokenizer st)
  {
    RMI_ResponseVector rc = new RMI_ResponseVector();
    RMI_ResponseVector tmpRrc;
    // Holds the subcommand word so the error and usage paths, including the final catch, can name
    // it; some branches later overwrite it with a token or a return string they read.
    String tmpStr = "";

    try
    {
      // With no subcommand at all, full executor help is returned instead of running any default
      // action.
      if (!st.hasMoreTokens())
      {
        rc.addError("MISSING_ARGUMENTS");
        rc.addVector(SRV_Help.executor_help(st, true));
        return rc;
      }

      // Get the executor command to be performed
      tmpStr = st.nextToken();
      // The result is the position of the matched word in this list, so case 0 is start and case
      // 14 is unconfigure; reordering the list would remap every case below. Any result other than
      // a position or -2 reaches the default branch.
      int command = CMN_Utilities.ParseArguments(tmpStr, "start stop set status report xloglevel xlogfilter xloghead xlogtail xlogclear xaffinity xconnections xmisc configure unconfigure");

      // -2: ambiguous abbreviation
      if (command == -2)
      {
        rc.addError("AMBIGUOUS_EXECUTOR_COMMAND", tmpStr);
        rc.addVector(SRV_Help.executor_help(st, true));
        return rc;
      }
      // In kernel and WTE modes only start may run while the executor is down; every other result,
      // including an unknown word, returns EXECUTOR_NOT_RUNNING before the api is touched. In
      // other modes this check is skipped and each case decides for itself.
      if ( (!SRV_ConfigServer.executorRunning) && (command != 0 ) && (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE()) )
      {
        rc.addInfo("EXECUTOR_NOT_RUNNING");
        return rc;
      }

      // Process the executor command
      switch(command)
      {
        // Kernel and WTE modes each have their own start path; in any other mode start is refused
        // as an invalid command.
        case 0: // start
          if (SRV_ConfigServer.modeKND())
          {
            // A second start is reported as information, not an error, and the kernel is not
            // loaded again.
            if (SRV_ConfigServer.executorRunning)
            {
              rc.addInfo("EXECUTOR_ALREADY_RUNNING");
              break;
            }

            // Load the executor (ignore re-start)
            tmpStr = CMNExecutorStart.startExecutor();

            // startExecutor signals success only by the exact string "EOK"; any other string is
            // logged as given and executorRunning stays false.
            if (!tmpStr.equals("EOK"))
            {
              SRV_ConfigServer.log("Error: kernel was not loaded" + " (" + tmpStr + ").\n");
              rc.addError("KERNEL_LOAD_FAILURE");
              break;
            }

            // Kernel is now loaded, so re-initialize the API
            // in case it was ever previously shutdown.
            SRV_ConfigServer.api.initialize();
            // Initialize then get the current executor status
            SRV_ConfigServer.api.setInterfaces(1);
            // getExecutorStatus fills TheExecutor from the freshly loaded kernel, so the following
            // setNfa and setStatus start from the kernel's values rather than from the object's
            // defaults.
            SRV_ConfigServer.api.getExecutorStatus(SRV_ConfigServer.TheExecutor);
            // Set NFA address
            InetAddress LocalAddress = SRV_ConfigServer.TheLocalHost;
            // The NFA defaults to the local host's address; the response vector passed here is
            // never read, so any error from this setNfa does not reach the caller.
            SRV_ConfigServer.TheExecutor.setNfa(LocalAddress.getHostAddress(), new RMI_ResponseVector());
            // Update the executor status
            SRV_ConfigServer.TheExecutor.setStatus();
            // The flag turns true only after setStatus, so the guard above keeps refusing other
            // subcommands until the kernel is set up.
            SRV_ConfigServer.executorRunning = true;

            // Update executor monitor
            SRV_ConfigServer.log("Loaded kernel successfully.\n");
            // After a kernel load both the executor view and the HA monitor view get update type
            // 0.
            SRV_ConfigServer.updateGUI(SRV_ConfigServer.TheExecutor.getUpdateObject(0));
            SRV_ConfigServer.updateGUI(SRV_ConfigServer.HaMonitor.getUpdateObject(0));
			
			// On Solaris and HP-UX the goAliases script is run with "start"; the kernel stop path
			// runs it with "stop".
			if ((CMN_OSInfo.getInstance().isSolaris()) || (CMN_OSInfo.getInstance().isHPUX()))
				CMN_Utilities.callScript("goAliases", "start");			

            rc.addSuccess("KERNEL_LOAD_SUCCESS");
          }
          else if (SRV_ConfigServer.modeWTE())
          {
            // WTE mode loads no kernel; startUserExecutor returning -1 is the only failure signal
            // and leaves executorRunning false.
            if (SRV_ConfigServer.executorRunning)
            {
              rc.addInfo("EXECUTOR_ALREADY_RUNNING");
              break;
            }

            // Start the executor
            if (SRV_ConfigServer.api.startUserExecutor() == -1)
            {
              rc.addError("USR_EXECUTOR_START_FAILURE");
              break;
            }
            // Get the current executor status
            SRV_ConfigServer.api.getExecutorStatus(SRV_ConfigServer.TheExecutor);
            // Set NFA address
            InetAddress LocalAddress = SRV_ConfigServer.TheLocalHost;
            SRV_ConfigServer.TheExecutor.setNfa(LocalAddress.getHostAddress(), new RMI_ResponseVector());
            // Update the executor status
            SRV_ConfigServer.TheExecutor.setStatus();
            // Unlike the kernel path, only the executor view is updated here; no HA monitor update
            // and no alias script follow.
            SRV_ConfigServer.executorRunning = true;

            // Update executor monitor
            SRV_ConfigServer.log("Executor started successfully.\n");
            SRV_ConfigServer.updateGUI(SRV_ConfigServer.TheExecutor.getUpdateObject(0));
            rc.addSuccess("USR_EXECUTOR_START_SUCCESS");
          }

          else
          {
            rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
            rc.addVector(SRV_Help.executor_help(st, true));
          }
          break;

        case 1: // stop
          if (SRV_ConfigServer.modeKND())
          {
            // In kernel mode on Windows stop is refused before any cleanup, so nothing is torn
            // down.
            if (CMN_OSInfo.getInstance().isWindows())
            {
              // Stopping the executor is not supported on Windows.
              rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
              rc.addVector(SRV_Help.executor_help(st, true));
              break;
            }
            else
            {
              // cleanUpConfig runs while executorRunning is still true, which its own
              // executorRunning test needs in order to delete clusters, restore defaults and
              // remove HA state; clearing the flag first would skip that teardown.
              rc.addVector(cleanUpConfig());
            }

            // Clearing the flag before the unload makes the guard at the top refuse other
            // subcommands that arrive during the pause and the stop.
            SRV_ConfigServer.executorRunning = false;
            // The update object is taken from the current executor now, because after a successful
            // stop TheExecutor is replaced by a fresh CMNExecutor and the GUIs are sent this
            // earlier object.
            RMI_Update exeUpdate = SRV_ConfigServer.TheExecutor.getUpdateObject(1);

            CMN_Utilities.pSleep(3456);

            // Unload the executor
            SRV_ConfigServer.log("Stopping executor.\n");

            tmpStr = SRV_ConfigServer.api.stopExecutor();

            // On failure the running flag is set back to true, but the cleanup above is not
            // undone, so clusters, manager and advisors stay removed.
            if (!tmpStr.equals("EOK"))
            {
              SRV_ConfigServer.executorRunning = true;
              SRV_ConfigServer.log("Error: kernel was not stopped.\n");
              rc.addError("KERNEL_NOT_STOPPED");
              break;
            }

            // Inform the api that we've uninitialized
            SRV_ConfigServer.api.uninitialize();
            SRV_ConfigServer.log("Executor stopped at user request.\n");
            rc.addSuccess("EXECUTOR_STOPPED");

            // Reset/reinit the executor object
            SRV_ConfigServer.TheExecutor = new CMNExecutor(false);

            // Update executor monitor
            SRV_ConfigServer.updateGUI(exeUpdate);
            SRV_ConfigServer.log("All GUIs updated successfully.\n");

            // Update the HA Monitor
            SRV_ConfigServer.updateGUI(new RMI_HighAvail(1));

	    if ((CMN_OSInfo.getInstance().isSolaris()) || (CMN_OSInfo.getInstance().isHPUX()))
	    	CMN_Utilities.callScript("goAliases", "stop");
          }
          else if (SRV_ConfigServer.modeWTE())
          {
            // WTE stop has no platform check and no api uninitialize; otherwise it keeps the
            // kernel order: cleanup, clear the flag, capture the update, pause, stop.
            rc.addVector(cleanUpConfig());
            SRV_ConfigServer.executorRunning = false;
            RMI_Update exeUpdate = SRV_ConfigServer.TheExecutor.getUpdateObject(1);
            CMN_Utilities.pSleep(3456);

            // Unload the executor
            SRV_ConfigServer.log("Stopping executor.\n");

            // -1 is the failure signal; unlike the kernel path, executorRunning is left false
            // after a failed stop.
            if (SRV_ConfigServer.api.stopUserExecutor() == -1)
            {
              SRV_ConfigServer.log("Executor stop failed.\n");
              rc.addError("USR_EXECUTOR_NOT_STOPPED");
              break;
            }

            SRV_ConfigServer.log("Executor stopped at user request for WTE CBR.\n");
            rc.addSuccess("EXECUTOR_STOPPED");

            // Reset/reinit the executor object
            SRV_ConfigServer.TheExecutor = new CMNExecutor(false);
            // Update executor monitor
            SRV_ConfigServer.updateGUI(exeUpdate);
            SRV_ConfigServer.log("All GUIs updated successfully.\n");
          }
          else
          {
            rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
            rc.addVector(SRV_Help.executor_help(st, true));
          }

          break;

        case 2: // set
          // set needs at least one keyword/value pair; the usage help is built from the subcommand
          // word alone.
          if (!st.hasMoreTokens())
          {
            rc.addError("MISSING_ARGUMENTS");
            rc.addInfo("USAGE");
            rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
            break;
          }

          // me refers to the shared TheExecutor, so each setter below changes the shared object
          // directly before setStatus passes anything down.
          CMNExecutor me = SRV_ConfigServer.TheExecutor;
          // Holds the last setter's return value: 0 means the pair was accepted, anything else
          // means it was rejected and its errors are in tmpRrc.
          int recognized = 0;
          int setCommand;
          String setKeyword = "";
          String setValue = "";
          tmpRrc = new RMI_ResponseVector();
          // Turns 1 at the first rejected pair and never goes back, so later pairs are still
          // applied and reported but setStatus is skipped for the whole command.
          int updated = 0;

          while (st.hasMoreTokens())
          {
            me.clearSetFlags();
            setKeyword = st.nextToken();
            // Keywords and values are read strictly in pairs; an odd count makes this nextToken
            // throw, and the outer catch reports missing arguments after the earlier pairs have
            // already been applied to me.
            setValue = st.nextToken();
            // Case numbers are positions in this list; any position without its own case below,
            // such as 11, goes to default and is refused.
            setCommand = CMN_Utilities.ParseArguments(setKeyword, "nfa tracelevel maxclusters maxports fincount fintimeout maxservers staletimeout stickytime weightbound porttype replicate wideportnumber sharedbandwidth clientgateway refreshinterval hatimeout");

            switch(setCommand)
            {
              case -2: // ambiguous abbreviation
                recognized = -1;
                tmpRrc.addError("AMBIGUOUS_EXECUTOR_SET_COMMAND", setKeyword);
                break;
              case 0: // nfa
                recognized = me.setNfa(setValue, tmpRrc);
                break;
              case 1: // tracelevel
                recognized = me.setTraceLevel(setValue, tmpRrc);
                break;
              case 2: // maxclusters
                recognized = me.setMaxNumberOfClusters(setValue, tmpRrc);
                break;
              case 3: // maxports
                recognized = me.setClusterMaxPorts(setValue, tmpRrc);
                break;
              case 4: // fincount
                // In modes other than kernel mode, kernel-only keywords get the same
                // INVALID_EXECUTOR_SET_COMMAND error as an unknown keyword.
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setFINCount(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 5: // fintimeout
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setFINTimeout(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 6: // maxservers
                recognized = me.setPortMaxServers(setValue, tmpRrc);
                break;
              case 7: // staletimeout
                recognized = me.setPortStaleTimeout(setValue, tmpRrc);
                break;
              case 8: // stickytime
                recognized = me.setPortStickyTime(setValue, tmpRrc);
                break;
              case 9: // weightbound
                recognized = me.setPortWeightBound(setValue, tmpRrc);
                break;
              case 10: // porttype
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setPortType(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 12: // wideportnumber
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setWidePortNumber(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 13: // sharedbandwidth
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setSharedBandwidth(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 14: // clientgateway
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setClientGateway(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 15: // refreshinterval
                // refreshinterval is the only keyword not handled by the executor object: in WTE
                // mode with bWPL set it writes iConfigRefreshInterval directly, with no range
                // check, so "0" or "-5" is stored as given.
                if (SRV_ConfigServer.modeWTE() && SRV_ConfigServer.bWPL)
                {
                  try
                  {
                    int iInterval = Integer.parseInt(setValue);
                    SRV_ConfigServer.iConfigRefreshInterval = iInterval;
                    recognized = 0;
                  }
                  catch (NumberFormatException e)
                  {
                    // A non-numeric value is reported by its keyword, not by the value itself.
                    tmpRrc.addError("INVALID_EXECUTOR_REFRESHINTERVAL", setKeyword);
                    recognized = -1;
                  }
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              case 16: // hatimeout
                if (SRV_ConfigServer.modeKND())
                {
                  recognized = me.setHaTimeout(setValue, tmpRrc);
                }
                else
                {
                  recognized = -1;
                  tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
                }
                break;
              // Reached for -1 from an unknown keyword and for any list position that has no case.
              default:
                recognized = -1;
                tmpRrc.addError("INVALID_EXECUTOR_SET_COMMAND", setKeyword);
            }

            // tmpRrc is only moved into rc and replaced after a rejected pair, so messages an
            // accepted setter wrote build up and reach the caller only if a later pair is
            // rejected; otherwise they are dropped.
            if (recognized != 0)
            {
              updated = 1;
              rc.addVector(tmpRrc);
              rc.addDebug("\n");
              tmpRrc = new RMI_ResponseVector();
            }
          }

          // A single rejected pair skips setStatus for the whole command; the values go back to
          // those the kernel holds and usage help is added.
          if (updated != 0)
          {
            SRV_ConfigServer.api.getExecutorStatus(me);
            rc.addInfo("USAGE");
            rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
            break;
          }

          // Update executor status, failing if necessary
          switch (me.setStatus())
          {
            // A setStatus result of 0 is success, after which the GUIs get update type 2 from the
            // shared executor.
            case 0:
              SRV_ConfigServer.updateGUI(SRV_ConfigServer.TheExecutor.getUpdateObject(2));
              rc.addSuccess("EXECUTOR_FIELDS_SET");
              break;
            // Any nonzero result returns the errors the executor object recorded, and the GUIs are
            // not updated.
            default:
              // Print out the errors
              rc.addVector(me.printErrors());
              break;
          }
          break;

        case 3: // status
          RMI_ResponseVector execStatus = new RMI_ResponseVector();

          // getStatus fills execStatus; only -99 counts as failure, and then whatever was filled
          // is discarded in favour of one error.
          switch (SRV_ConfigServer.TheExecutor.getStatus(execStatus))
          {
            case -99:
              rc.addError("EXECUTOR_STATUS_FAILURE");
              break;
            default:
              rc.addVector(execStatus);
          }
          break;

        case 4: // report
          // report exists only in kernel mode; other modes get an invalid-command error with help.
          if (SRV_ConfigServer.modeKND())
          {
            RMI_ResponseVector execReport = new RMI_ResponseVector();

            switch (SRV_ConfigServer.TheExecutor.getReport(execReport))
            {
              case -99:
                rc.addError("EXECUTOR_REPORT_FAILURE");
                break;
              default:
                rc.addVector(execReport);
            }
          }
          else
          {
            rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
            rc.addVector(SRV_Help.executor_help(st, true));
          }
          break;

        case 5: // xloglevel
          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            // The level token is required; without it nextToken throws and the reply is
            // MISSING_ARGUMENTS. In modes other than kernel and WTE these x-log commands add
            // nothing to the reply.
            int newlevel = CMN_Utilities.StringToInt(st.nextToken());
            rc.addDebug(SRV_ConfigServer.api.xloglevel(newlevel));
          }
          break;
        case 6: // xlogfilter
          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            // The filter may be a number or a list of names; see parseXlogFilter.
            int newfilter = parseXlogFilter(st.nextToken());
            rc.addDebug(SRV_ConfigServer.api.xlogfilter(newfilter));
          }
          break;
        case 7: // xloghead
          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            // Both arguments are optional and default to 0, which is passed to the api unchanged.
            int firstline = (st.hasMoreTokens()) ?
              CMN_Utilities.StringToInt(st.nextToken()) :
              0;
            int length = (st.hasMoreTokens()) ?
              CMN_Utilities.StringToInt(st.nextToken()) :
              0;
            rc.addDebug(SRV_ConfigServer.api.xloghead(firstline, length));
          }
          break;
        case 8: // xlogtail
          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            // The optional length defaults to 0 and is passed on unchanged.
            int length = (st.hasMoreTokens()) ?
              CMN_Utilities.StringToInt(st.nextToken()) :
              0;
            rc.addDebug(SRV_ConfigServer.api.xlogtail(length));
          }
          break;
        case 9: // xlogclear
          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            rc.addDebug(SRV_ConfigServer.api.xlogclear());
          }
          break;

        case 10: // xaffinity
          // An address whose integer value is 0 is refused.
          String strCluster = st.nextToken();

          try
          {
            // The cluster token may be a host name or an address; it is turned into an address
            // string, and failure to resolve ends the command with error text (1) and no api call.
            strCluster = CMN_AddressTable.getHostAddress(strCluster);
          }
          catch ( UnknownHostException U )
          {
            rc.addDebug("Error: invalid cluster address (1).\n");
            break;
          }

          CMN_IpAddr xClu = new CMN_IpAddr(strCluster);
          // valueOf gives the address as the int that getAffinityInfo takes.
          int iCluster = xClu.valueOf();
          if (0 == iCluster)
          {
            rc.addDebug("Error: invalid cluster address (2).\n");
            break;
          }

          String strPort = st.nextToken();
          // The port is not range checked; whatever StringToInt returns is passed on.
          int iPort = CMN_Utilities.StringToInt(strPort);

          int iDeep = 0;
          if ( st.hasMoreTokens() )
          {
            String strDeep = st.nextToken();
            // Any third token starting with "v" selects verbose detail (iDeep 1); any other word
            // keeps 0.
            if ( strDeep.equals("verbose") || strDeep.startsWith("v") )
              iDeep = 1;
          }

          rc.addDebug(SRV_ConfigServer.api.getAffinityInfo( iCluster, iPort, iDeep ));
          break;

        case 11: // xconnections
          // xconnections runs only in kernel mode; elsewhere it adds nothing. Every field left at
          // 0 below is passed as 0, and the help text calls the empty colon form a wildcard.
          if (SRV_ConfigServer.modeKND())
          {
            String xcHelp = "XC COMMAND SHOULD BE USED FOR DEBUGGING\n"+
                            "PURPOSES ONLY.  THESE ARE UNSUPPORTED COMMANDS.\n"+
                            "THESE COMMANDS HAVE NOT BEEN EXTENSIVELY TESTED.\n"+
                            "\n";
            int iClientAddr = 0;
            int iClientPort = 0;
            int iClusterAddr = 0;
            int iClusterPort = 0;
            int iServerAddr = 0;
            int iMapPort = 0;
            int iVerbose = 0;
            int iHelp = 0;

            // First token: clientAddr:port, verbose or help
            if ( st.hasMoreTokens() )
            {
              String strToken = st.nextToken();
              // The first token is tested for a leading "v" or "h" before it is read as an
              // address, so a host name starting with those letters is taken as a keyword here.
              if ( strToken.toLowerCase().startsWith("v") )
                iVerbose = 1;
              else if ( strToken.toLowerCase().startsWith("h") )
                iHelp = 1;
              else
              {
                // Example: "A:80" gives the looked-up A as iClientAddr and 80 as iClientPort;
                // ":80" leaves the address 0 and keeps the port.
                iClientAddr = getClusterFromToken(strToken);
                iClientPort = getPortFromToken(strToken);
              }
            }

            // Second token: clusterAddr:port:serverAddr@mapport or verbose
            if ( st.hasMoreTokens() )
            {
              String strToken = st.nextToken();
              if ( strToken.toLowerCase().startsWith("v") )
                iVerbose = 1;
              else
              {
                // Example: "A:80:S@8080" gives cluster A, port 80 from between the first and
                // second colon, server S from between the second colon and '@', and map port 8080;
                // "A:80:S" gives the same except that the map port falls back to 80.
                iClusterAddr = getClusterFromToken(strToken);
                iClusterPort = getPortFromToken(strToken);
                iServerAddr = getServerFromToken(strToken);
                iMapPort = getMapPortFromToken(strToken);
                // No mapport given: use the cluster port
                if ( -1 == iMapPort )
                  iMapPort = iClusterPort;
              }
            }

            // An optional third token can only switch verbose on; any other word there is read and
            // ignored.
            if ( st.hasMoreTokens() && st.nextToken().toLowerCase().startsWith("v") )
              iVerbose = 1;

            if ( 0 == iHelp )
            {
              // The two trailing zeros are fixed arguments that this command never varies.
              rc.addDebug(SRV_ConfigServer.api.getConnectionInfo(iClientAddr, iClientPort, iClusterAddr, iClusterPort,
                                                                 iServerAddr, iMapPort, iVerbose, 0, 0));
            }
            else
            {
              rc.addDebug( xcHelp +
                "dscontrol e xc syntax examples:\n" +
                "                                                                                      \n" +
                "  dscontrol e xc                                                                      \n" +
                "  dscontrol e xc clientAddr:port                                                      \n" +
                "  dscontrol e xc clientAddr:port clusterAddr:port:serverAddr@mapport                  \n" +
                "                                                                                      \n" +
                "  dscontrol e xc verbose                                                              \n" +
                "  dscontrol e xc clientAddr:port verbose                                              \n" +
                "  dscontrol e xc clientAddr:port clusterAddr:port:serverAddr@mapport verbose          \n" +
                "                                                                                      \n" +
                "  Notes:                                                                              \n" +
                "  The colon wildcard parm is supported.                                               \n" +
                "  The plus sign concatenator is not supported.                                        \n" +
                "                                                                                      \n" +
                "\n" );
            }
          }
          break;

        case 12: // xmisc

          if (SRV_ConfigServer.modeKND() || SRV_ConfigServer.modeWTE())
          {
            // 99 stays in place when no argument follows xmisc and matches the help's unnumbered
            // "show misc info" entry.
            int iCmd = 99;
            String xcHelp = "XMISC COMMAND SHOULD BE USED FOR DEBUGGING\n"+
                            "PURPOSES ONLY.  THESE ARE UNSUPPORTED COMMANDS.\n"+
                            "THESE COMMANDS HAVE NOT BEEN EXTENSIVELY TESTED.\n"+
                            "\n";

            if ( st.hasMoreTokens() ) {
              String strCmd = st.nextToken();
              if ( strCmd.toLowerCase().startsWith("h") ) {
                rc.addDebug( xcHelp +
                  "dscontrol xmisc syntax:\n" +
                  "      - show misc info                                         \n" +
                  "    0 - zero misc statistics                                   \n" +
                  "    1 - show misc plus NIC info                                \n" +
                  "    2 - show only the manager's ThePortTable.                  \n" +
                  "    3 - show only the manager's TheMetricTable.                \n" +
                  "    4 - show only the ndserver's TheHostTable.                 \n" +
                  "    5 - show only the number of several threads.               \n" +
                  "    6 - show only the CMN_AddressTable.                        \n" +
                  "    7 - show only Hamon information.                           \n" +
                  "    8 - show misc plus the static InterfaceList.               \n" +
                  "    9 - show HA FSM status.                                    \n" +
                  "   10 - show the return address table                          \n" +
                  "   32 - set MTU for use when we can't get it from the adapter  \n" +
                  "   33 - set HA takeover timeout time (xm 33 2 iSeconds).       \n" +
                  "   34 - set BPS gc interval time (xm 34 iSeconds).             \n" +
                  "   35 - zero all official c:p:s stats (future).                \n" +
                  "   42 - really hidden.                                         \n" +
                  "   43 - show bytes transferred detail in ndserver window.      \n" +
                  "   44 - set sending of RST on bad pkts (xm 44 1 or xm 44 0).   \n" +
                  "   45 - log CR state transitions into xlog.                    \n" +
                  "\n" );

                // 99999 matches none of the numbered branches below, so asking for help runs no
                // action.
                iCmd = 99999;
              }
              else
                iCmd = CMN_Utilities.StringToInt(strCmd);
            }

            // 99, 0 and 1 go to the api's xmisc only in kernel mode; in WTE mode they produce no
            // output.
            if ( (SRV_ConfigServer.modeKND()) && ( (99 == iCmd) || (0 == iCmd) || (1 == iCmd) ) )
              rc.addDebug(SRV_ConfigServer.api.xmisc( iCmd, 0, 0, 0));

            // Branches 2 to 6 print in-process tables and counters directly and work in both
            // kernel and WTE modes.
            if ( 2 == iCmd )
            {
               rc.addDebug( xcHelp + "MGR_Manager.ThePortTable:\n" + MGR_Manager.ThePortTable + "\n");
            }

            if ( 3 == iCmd )
            {
               rc.addDebug( xcHelp + "MGR_Manager.TheMetricTable:\n" + MGR_Manager.TheMetricTable + "\n");
            }

            if ( 4 == iCmd )
            {
              rc.addDebug( xcHelp + "SRV_ConfigServer.TheHostTable:\n" + SRV_ConfigServer.TheHostTable.toStringDebug() + "\n" );
            }

            if ( 5 == iCmd )
            {
              rc.addDebug( xcHelp +
                           "ADV_Thread object count ................. " + ADV_Thread.getObjectCount() + "\n" +
                           "CMN_OpenSocketThread construction count . " + CMN_OpenSocketThread.getObjectConstCount() + "\n" +
                           "CMN_OpenSocketThread existence count .... " + CMN_OpenSocketThread.getObjectExistCount() + "\n" +
                           "CMN_DnsLookupThreads instantiated ....... " + CMN_DnsLookupThread.getDebugCntObjInst() + "\n" +
                           "CMN_DnsLookupThreads done ............... " + CMN_DnsLookupThread.getDebugCntObjDone() + "\n" );
            }

            if ( 6 == iCmd )
            {
              rc.addDebug( xcHelp + "CMN_AddressTable:\n" + CMN_AddressTable.toStringDebug() + "\n" );
            }

            // Branches 7 to 10, 32 to 34 and 43 to 45 run only in kernel mode.
            if ( SRV_ConfigServer.modeKND() )
            {
              if ( 7 == iCmd )
              {
                rc.addDebug( SRV_ConfigServer.HaMonitor.toStringDebug() );
              }

              if ( 8 == iCmd )
              {
                rc.addDebug( SRV_ConfigServer.api.xmisc( iCmd, 0, 0, 0) );
              }

              if ( 9 == iCmd )
              {
                SRVHaInfo haInfo = new SRVHaInfo();
                // -1 selects the primary FSM, 0 the backup FSM
                haInfo.haFsmAddress = -1;
                // A return of 0 is success; the same haInfo object is reused for the backup query,
                // which is made only when the primary query succeeded.
                int iRc = SRV_ConfigServer.api.getHAInfo( haInfo );

                if ( 0 == iRc )
                {
                  rc.addDebug( "Primary FSM...\n" + haInfo.ToString() );
                  haInfo.haFsmAddress = 0;
                  iRc = SRV_ConfigServer.api.getHAInfo( haInfo );
                  if ( 0 == iRc )
                  {
                    rc.addDebug( "Backup FSM...\n" + haInfo.ToString() );
                  }
                  else
                  {
                    rc.addDebug( "Error fetching Backup FSM. iRc=" + iRc + "\n" );
                  }
                }
                else
                {
                  rc.addDebug( "Error fetching Primary FSM. iRc=" + iRc + "\n" );
                }

              }

              if ( 10 == iCmd )
              {
                rc.addDebug( SRV_ConfigServer.api.xmisc( iCmd, 0, 0, 0) );
              }
  
              if (32 == iCmd)
              {
                if ( st.hasMoreTokens() )
                {
                  tmpStr = st.nextToken();
                  int newMtu = CMN_Utilities.StringToInt(tmpStr);
                  // Only -6 from StringToInt is refused; any other value, including 0 or a
                  // negative number, goes to the kernel unchanged.
                  if ( (-6 != newMtu) )
                  {
                    // This is how we set MTU for use when we cannot determine
                    // the MTU of the interface.

                    // Pass the request down to the kernel
                    rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, newMtu, 0, 0));
                  }
                }
              }

              if (33 == iCmd)
              {
                if ( st.hasMoreTokens() )
                {
                  tmpStr = st.nextToken();
                  int numMembers = CMN_Utilities.StringToInt(tmpStr);
                  // Only member counts from 1 to 7 pass, and of those only 2 acts; the others read
                  // nothing more and send nothing.
                  if ( (-6 != numMembers) && (1 <= numMembers) && (7 >= numMembers) )
                  {

                    if ( 2 == numMembers )
                    {
                      // This is the "HA takeover timeout time", set in seconds.
                      // This code allows it to be set by extended command.
                      if( st.hasMoreTokens() )
                      {
                        tmpStr = st.nextToken();
                        int newSeconds = CMN_Utilities.StringToInt(tmpStr);
                        // The seconds must be positive; for example "xm 33 2 5" sends (33, 2, 5,
                        // 0), while "xm 33 2 0" sends nothing.
                        if ( (-6 != newSeconds) &&
                             ( 0 < newSeconds )
                           )
                        {
                          // Pass the request down to the kernel
                          rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd,numMembers,
                                                              newSeconds,0));
                        }
                      }
                    }


                  }
                }
              }



              if (34 == iCmd)
              {
                if ( st.hasMoreTokens() )
                {
                  tmpStr = st.nextToken();
                  int newTime = CMN_Utilities.StringToInt(tmpStr);
                  // Intervals below 10 are dropped without a message: "xm 34 5" sends nothing, "xm
                  // 34 30" sends (34, 30, 0, 0).
                  if ( (-6 != newTime) &&
                       ( 10 <= newTime )
                     )
                  {
                    //This is the BPS GC IntervalTime
                    //This code allows it to be set from the command line
                    //dscontrol e xm 34 X  where X is the internal in seconds.

                    // Pass the request down to the kernel
                    rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, newTime, 0, 0));
                  }
                }
              }

              if (43 == iCmd)
              {
                rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, 0, 0, 0));
              }

              if (44 == iCmd)
              {
                if ( st.hasMoreTokens() )
                {
                  tmpStr = st.nextToken();
                  int bit = CMN_Utilities.StringToInt(tmpStr);
                  // Only 0 or 1 is forwarded; "xm 44 2" produces no output.
                  if ( (-6 != bit) && ((0 == bit) || (1 == bit)) )
                  {
                    // This turns on sending of RST on bad pkts
                    // by setting this flag to the value 1.
                    rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, bit, 0, 0));
                  }
                }
              }

              if (45 == iCmd)
              {
                rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, 0, 0, 0));
              }

            }

            // 35, 36 and 37 run in both kernel and WTE modes.
            if (35 == iCmd)
            {
              rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, 0, 0, 0));
            }

            if (37 == iCmd)
            {
              // For 37, setBuffering is called on the shared executor first, then the command is
              // passed to the api.
              SRV_ConfigServer.TheExecutor.setBuffering();
              rc.addDebug(SRV_ConfigServer.api.xmisc(iCmd, 0, 0, 0));
            }

            if (36 == iCmd)
            {
              if ( st.hasMoreTokens() )
              {
                int iSeconds;
                tmpStr = st.nextToken();
                iSeconds = CMN_Utilities.StringToInt(tmpStr);
                // 36 forwards any parsed value other than -6, with no range check.
                if ( -6 != iSeconds )
                {
                  rc.addDebug( SRV_ConfigServer.api.xmisc( iCmd, iSeconds, 0, 0) );
                }
              }
            }


           }

          break;
          // Configure interface addresses:
          // dscontrol e configure <interface_list> [<interface_name> <netmask>]
        case 13: // configure

          // configure runs only in kernel mode; other modes get an invalid-command error with
          // help.
          if (SRV_ConfigServer.modeKND())
          {
            CMNIfAddress ifAddress = null;
            boolean bAllInfoProvided = false;
            if (!st.hasMoreTokens())
            {
              rc.addError("MISSING_ARGUMENTS");
              rc.addInfo("USAGE");
              rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
              break;
            }

            // The first token is a plus-separated list of interface addresses or host names, such
            // as "A+B".
            String strInterfaceList = st.nextToken();
            ifAddress = new CMNIfAddress();

            // Process interface_list
            //
            // Process optional parms
            //
            String strInterfaceName = "";
            String strNetMask = "";
            RMI_ResponseVector tmpRVect;
            boolean bErrorsOnOptionalParms = false;
            // The interface name and netmask are optional but must come as a pair; a name without
            // a netmask stops the command with MISSING_ARGUMENTS.
            if ( st.hasMoreTokens() )
            {
              bAllInfoProvided = true;
              strInterfaceName = st.nextToken();
              if ( !st.hasMoreTokens() )
              {
                rc.addError("MISSING_ARGUMENTS");
                rc.addInfo("USAGE");
                rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
                break;
              }
              strNetMask = st.nextToken();

              tmpRVect = new RMI_ResponseVector();
              // Each setter's errors go into rc and the provided flag is dropped, so a bad name
              // and a bad netmask are both reported in one reply.
              if ( 0 != ifAddress.setInterfaceName( strInterfaceName, tmpRVect ) )
              {
                bErrorsOnOptionalParms = true;
                rc.addVector( tmpRVect );
                tmpRVect = new RMI_ResponseVector();
                bAllInfoProvided = false;
              }
              if ( 0 != ifAddress.setNetMask( strNetMask, tmpRVect ) )
              {
                bErrorsOnOptionalParms = true;
                rc.addVector( tmpRVect );
                tmpRVect = new RMI_ResponseVector();
                bAllInfoProvided = false;
              }
              // Config info is marked as provided only when both values were accepted; without the
              // optional pair this flag is never set here.
              if ( bAllInfoProvided )
              {
                ifAddress.setConfigInfoProvided( (byte) 1 ); //true
              }
              else
              {
                ifAddress.setConfigInfoProvided( (byte) 0 ); //false
              }
            }
            // A bad optional value stops the command before any address in the list is configured.
            if ( bErrorsOnOptionalParms )
            {
              rc.addInfo("USAGE");
              rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
              break;
            }

            // The one ifAddress object is reused for every list entry and only its address
            // changes, so the optional name and netmask apply to each entry.
            StringTokenizer stInterfaces = new StringTokenizer(strInterfaceList, "+");
            while (stInterfaces.hasMoreTokens())
            {
              String tmpStr2 = stInterfaces.nextToken();
              String strStartInterface;
              try
              {
                // Host names are resolved to an address string; an entry that fails to resolve is
                // reported and skipped while the rest of the list is still processed.
                strStartInterface = InetAddress.getByName(tmpStr2).getHostAddress();
              } catch ( UnknownHostException U )
              {
                rc.addError("INVALID_INTERFACE_ADDRESS", tmpStr2);
                continue;
              }
              // An entry ending in '.' is refused even when it resolved above.
              if ( tmpStr2.endsWith( "." ) )
              {
                rc.addError("INVALID_INTERFACE_ADDRESS", tmpStr2);
                continue;
              }

              ifAddress.setAddress( strStartInterface );
              tmpRVect = new RMI_ResponseVector();

              //
              // Add the interface to the system.
              //
              tmpRVect.addVector(SRV_ConfigServer.TheExecutor.ConfigureAddress(ifAddress));

              // The GUI is updated only when configuring produced no error and the address selects
              // a cluster; SelectCluster can return null.
              if (!tmpRVect.containsError())
              {
                // If we didn't encounter any errors, send an update to SC GUI.
                CMNCluster cluster = SRV_ConfigServer.TheExecutor.SelectCluster(strStartInterface);
                if (null!=cluster) SRV_ConfigServer.updateGUI(cluster.getUpdateObject(2));
              }
              rc.addVector(tmpRVect);
            }
          }
          else
          {
            rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
            rc.addVector(SRV_Help.executor_help(st, true));
          }
          break;

        // Unconfigure interface addresses:
        // dscontrol e unconfigure <interface_list>
        case 14: // unconfigure

            if (SRV_ConfigServer.modeKND())
            {
              CMNIfAddress ifAddress = null;
              if (!st.hasMoreTokens())
              {
                rc.addError("MISSING_ARGUMENTS");
                rc.addInfo("USAGE");
                rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
                break;
              }

              String strInterfaceList = st.nextToken();
              ifAddress = new CMNIfAddress();

              // Process interface_list
              RMI_ResponseVector tmpRVect;

              StringTokenizer stInterfaces = new StringTokenizer(strInterfaceList, "+");
              while (stInterfaces.hasMoreTokens())
              {
                String tmpStr2 = stInterfaces.nextToken();
                if ((!SRV_ConfigServer.modeKND()) && ((tmpStr2.equals("0.0.0.0"))))
                {
                  rc.addError( "INVALID_INTERFACE_ADDRESS", tmpStr2);
                  continue;
                }
                String strStartInterface;
                try
                {
                  strStartInterface = InetAddress.getByName(tmpStr2).getHostAddress();
                } catch ( UnknownHostException U )
                  {
                    rc.addError("INVALID_INTERFACE_ADDRESS", tmpStr2);
                    continue;
                  }
                if ( tmpStr2.endsWith( "." ) )
                {
                  rc.addError("INVALID_INTERFACE_ADDRESS", tmpStr2);
                  continue;
                }

                ifAddress.setAddress( strStartInterface );
                tmpRVect = new RMI_ResponseVector();

                // Each entry follows the same flow as in configure, with UnconfigureAddress
                // instead of ConfigureAddress and the same conditions for the GUI update.
                tmpRVect.addVector(SRV_ConfigServer.TheExecutor.UnconfigureAddress(ifAddress));
                if (!tmpRVect.containsError())
                {
                  // If we didn't encounter any errors, send an update to SC GUI.
                  CMNCluster cluster = SRV_ConfigServer.TheExecutor.SelectCluster(strStartInterface);
                  if (null!=cluster) SRV_ConfigServer.updateGUI(cluster.getUpdateObject(2));
                }
                rc.addVector(tmpRVect);
              }
            }
            else
            {
              rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
              rc.addVector(SRV_Help.executor_help(st, true));
            }
          break;

        // Reached when the subcommand word matched none of the listed words.
        default:
          rc.addError("INVALID_EXECUTOR_COMMAND", tmpStr);
          rc.addVector(SRV_Help.executor_help(st, true));
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // This exception is reported as missing arguments without usage help, unlike the
      // NoSuchElementException path below.
      rc.addError("MISSING_ARGUMENTS");
    }
    // Too few arguments
    catch (NoSuchElementException e)
    {
      rc.addError("MISSING_ARGUMENTS");
      rc.addInfo("USAGE");
      // Help is built from tmpStr, which is normally the subcommand word, though some xmisc
      // branches may have replaced it with a later token.
      rc.addVector(SRV_Help.executor_help(new StringTokenizer(tmpStr, " "), false));
    }

    return rc;
  }

  /**
   * Cleans up config and resources for kernel methods of ND server.
   * Removes all clusters.
   * Stops the manager, advisors and subagent
   * Resets the executor
   */
  public static RMI_ResponseVector cleanUpConfig()
  {
    // Each step below runs only if its own condition holds, so when logging, the manager and the
    // executor are already stopped, outside kernel mode only the host table is cleaned.
    RMI_ResponseVector rc = new RMI_ResponseVector();

    // The host table is cleaned first, whatever the mode or running state.
    SRV_ConfigServer.TheHostTable.clean();
    if (SRV_ConfigServer.logWriter.getIsLoggingActivated())
    {
      SRV_ConfigServer.logWriter.disableLogging();
      // Logging is switched off only if it is active, and only then does the manager view get
      // update type 2.
      SRV_ConfigServer.updateGUI(SRV_ConfigServer.manager.getUpdateObject(2));
    }
    // Advisors are stopped before the manager, and their responses go into the returned vector
    // ahead of the manager's success message.
    if (SRV_ConfigServer.managerRunning)
    {
      // Stop all advisors
      rc.addVector(SRV_ConfigServer.stopAdvisors());

      // Stop the manager
      CMN_Utilities.killManager();
      rc.addSuccess("MANAGER_HAS_BEEN_STOPPED");
    }

    if ( SRV_ConfigServer.modeKND() )
    {
      // In kernel mode the HA monitor is moved by goInOp even when the executor is not running.
      SRV_ConfigServer.HaMonitor.goInOp();
    }

    // Removing clusters and restoring defaults need the executor up; the stop paths in handle call
    // this method before they clear executorRunning for that reason.
    if (SRV_ConfigServer.executorRunning)
    {
      // Delete all the clusters in the executor
      SRV_ConfigServer.TheExecutor.DeleteAllClusters();
      SRV_ConfigServer.log("All clusters have been removed.\n");

      // Restore the executor defaults
      SRV_ConfigServer.TheExecutor.RestoreExeDefaults();
      SRV_ConfigServer.log("Executor defaults restored.\n");

      if (SRV_ConfigServer.modeKND())
      {
        // Only in kernel mode, and only after the clusters are gone, are the HA definitions
        // deleted and the subagent stopped.
        SRV_HighAvail.DeleteHA();

         // Stop subagent
        CMN_Utilities.killSubAgent();
        SRV_ConfigServer.log("cleanUpConfig:SubAgent has been stopped.\n");
  
      }
    }
    return(rc);
  }

  /**
   * Returns the address before the first ':' as an int. It returns 0 when the token starts with
   * ':', contains no ':' at all, or the lookup throws. Example: "A:80" gives getIntAddress("A"),
   * while a bare "A" gives 0, so an address without a colon sets no filter.
   */
  private static int getClusterFromToken(String tmpToken)
  {
    String tmpStr;
    int iCluster;
    if (tmpToken.startsWith(":"))
    {
      iCluster = 0;
    }
    else if ( -1 != tmpToken.indexOf(":") )
    {
      // found cluster
      StringTokenizer st2 = new StringTokenizer( tmpToken, ":" );
      tmpStr = st2.nextToken();
      try
      {
        iCluster = ( CMN_AddressTable.getIntAddress( tmpStr ) );
      }
      catch ( Exception e )
      {
        iCluster = 0;
      }
    }
    else
    {
      iCluster = 0;
    }
    return(iCluster);
  }

  /**
   * Returns the field between the first and second ':'. It returns 0 when the token contains "::"
   * anywhere, has no ':', or the field gives -6 from StringToInt. Example: "A:80:S@8080" leaves
   * "80:S@8080" after the first colon, which is cut at the next colon to "80", giving 80.
   */
  private static int getPortFromToken(String tmpToken)
  {
    String tmpStr;
    int iPort;
    if (-1!=tmpToken.indexOf("::")) {
      iPort = 0;
    }
    else {
      int iColon1 = tmpToken.indexOf(":");
      if ( -1 == iColon1 ) {
        iPort = 0;
      }
      else {
        tmpStr = tmpToken.substring( iColon1+1, tmpToken.length() );
        // port maybe is trailing --OR-- I have another colon.
        if ( -1 != tmpStr.indexOf(":") ) {
          int iColon2 = tmpStr.indexOf(":");
          tmpStr = tmpStr.substring( 0, iColon2 );
        }
        iPort = CMN_Utilities.StringToInt(tmpStr);
        if (-6==iPort) {
          iPort = 0;
        }
      }
      }
    return(iPort);
    }

  /**
   * Returns the number after '@', or -1 when there is no '@' or it is the first character; handle
   * treats -1 as using the cluster port. Example: "A:80:S@8080" gives 8080.
   */
  private static int getMapPortFromToken(String tmpToken)
  {
    int iAtSign = tmpToken.indexOf( '@' );
    int iPort = -1;
    if (0<iAtSign) {
      iPort = CMN_Utilities.StringToInt( tmpToken.substring(iAtSign+1) );
      }
    return(iPort);
    }

  /**
   * Returns the address between the second ':' and an optional '@' as an int. It returns 0 for
   * exactly "::", for no ':', when the text after the first ':' ends in ':' (as in "A:80:"), when
   * there is no second ':', or when the lookup throws. Example: "A:80:S@8080" leaves "80:S@8080",
   * the colon at index 2 and '@' at index 4 bound the field "S".
   */
  private static int getServerFromToken(String tmpToken)
  {
    String tmpStr;
    int iServer;
    if (tmpToken.equals("::")) {
      iServer = 0;
    }
    else {
      int iFirstColon = tmpToken.indexOf(":");
      if ( -1 == iFirstColon ) {
        iServer = 0;
      }
      else {
        tmpStr = tmpToken.substring( iFirstColon+1, tmpToken.length() );
        if (tmpStr.endsWith(":")) {
          // not found
          iServer = 0;
      }
      else {
          int iSecondColon = tmpStr.indexOf(":");
          if ( -1 == iSecondColon ) {
            iServer = 0;
      }
      else {
            // The server address ends at '@' when a mapport follows it.
            int iAtSign = tmpStr.indexOf( '@', iSecondColon );
            tmpStr = tmpStr.substring( iSecondColon+1, (-1 == iAtSign) ? tmpStr.length() : iAtSign );
        try
        {
              iServer = ( CMN_AddressTable.getIntAddress( tmpStr ) );
            }
        catch ( Exception e )
        {
          iServer = 0;
            }
          }
        }
      }
    }
    return(iServer);
  }

    /**
     * A plain integer is used as the mask as it stands. Otherwise the text is split on '+', and
     * each name adds its bit, or removes it when prefixed with '!', applied left to right.
     * Example: "XTCP+XCT" gives 32768 | 8 = 32776; "XALL+!XHA" gives -1 & ~16 = -17.
     */
    static int parseXlogFilter(String myfilter)
    {
  int bitmask = 0;
  try {
    // OR into 0 equals plain assignment, so a negative number such as "-1" sets every bit.
    bitmask |= Integer.parseInt(myfilter);
  } catch ( NumberFormatException e ) {


    // This parses and sets up the filtering bit mask
    bitmask = 0;
    boolean bAdd;
    int iBit;
    StringTokenizer st = new StringTokenizer(myfilter, "+");
    while (st.hasMoreTokens()) {
        String  disable = st.nextToken();
        // A leading '!' marks removal, and the rest is matched case-insensitively, so "!xct"
        // clears bit 8.
        if (disable.startsWith("!")) {
      bAdd = false;
      disable = disable.substring(1);
        }
        else {
          bAdd = true;
        }
      String strArg = disable.toUpperCase();

      //begin-- subcomponent bits
      //network interface level filters
      if (strArg.equals("XPKT")) {
        iBit = 64;
        }
    else if (strArg.equals("XRUL")) {
        iBit = 256;
        }
    else if (strArg.equals("XSRV")) {
        iBit = 1024;
        }

    //protocol level filters
    else if (strArg.equals("XTCP")) {
        iBit = 32768;
        }
    else if (strArg.equals("XUDP")) {
        iBit = 65536;
        }


    //connection table level filters
    else if (strArg.equals("XCT")) {
        iBit = 8;
        }
    else if (strArg.equals("XCLU")) {
        iBit = 4;
        }
    else if (strArg.equals("XPOR")) {
        iBit = 128;
        }
    else if (strArg.equals("XGC")) {
        iBit = 4096;
        }
    else if (strArg.equals("XBPS")) {
        iBit = 16384;
        }
    else if (strArg.equals("XPN")) {
        iBit = 8192;
        }
    else if (strArg.equals("XCK")) {
        iBit = 2;
        }
    else if (strArg.equals("XAT")) {
        iBit = 1;
        }
    else if (strArg.equals("XMP")) {
        iBit = 32;
        }

    //higher level example filters
    else if (strArg.equals("XEPT")) {
        iBit = 512;
        }
    else if (strArg.equals("XHA")) {
        iBit = 16;
        }
    else if (strArg.equals("XUI")) {
        iBit = 2048;
        }
    //all filters
    else if (strArg.equals("XALL")) {
        // XALL stands for every bit: "XALL" sets all of them and "!XALL" clears all bits set so
        // far.
        iBit = -1;
        }
    // default case: unknown name adds all bits, removes none
    else {

        // Example: "XTCP+FOO" ends as -1, while "XTCP+!FOO" stays 32768.
        if (bAdd) {
          iBit = -1;
      }
    else {
          iBit = 0;
      }

      }

    // Order matters: "XCT+!XCT" gives 0, but "!XCT+XCT" gives 8.
    if (bAdd) {
        bitmask |= iBit;
      }
    else {
        bitmask &= ~iBit;
      }
      }

}

    return(bitmask);
    }


} // end class...
