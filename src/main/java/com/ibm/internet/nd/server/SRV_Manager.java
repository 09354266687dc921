/*
 * Turns the first token of a manager command into a start or a stop and gathers the outcome as
 * messages in a response vector. The running flag and the manager object it checks and sets are
 * static fields of SRV_ConfigServer, shared with the rest of the server program.
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.manager.MGR_Manager;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;

import java.util.StringTokenizer;

/**
 * Controls flow for the manager commands: start and stop.
 */
public class SRV_Manager
{
  public static RMI_ResponseVector handle(StringTokenizer st)
  {
    RMI_ResponseVector rc = new RMI_ResponseVector();
    String tmpStr = (st.hasMoreTokens()) ? st.nextToken() : "";

    // ParseArguments gives the position of tmpStr among the words of "start stop", so 0 starts the
    // manager, 1 stops it, and any other result is answered as an invalid command that quotes the
    // token.
    switch (CMN_Utilities.ParseArguments(tmpStr, "start stop"))
    {
      case 0: // start
        // A second start keeps the existing manager and answers with an info message, not an
        // error.
        if (SRV_ConfigServer.managerRunning)
        {
          rc.addInfo("MANAGER_ALREADY_RUNNING");
          break;
        }
        SRV_ConfigServer.manager = new MGR_Manager();
        SRV_ConfigServer.managerRunning = true;
        SRV_ConfigServer.log("Manager started.\n");
        rc.addSuccess("MANAGER_STARTED");
        break;

      case 1: // stop
        if (!SRV_ConfigServer.managerRunning)
        {
          rc.addError("MANAGER_NOT_RUNNING");
          break;
        }
        // Stop all advisors, then the manager, as cleanUpConfig does
        rc.addVector(SRV_ConfigServer.stopAdvisors());
        // The advisors' own messages are already in rc at this point, so the caller sees each
        // advisor's stop before the manager's.
        CMN_Utilities.killManager();
        rc.addSuccess("MANAGER_HAS_BEEN_STOPPED");
        break;

      default:
        rc.addError("INVALID_MANAGER_COMMAND", tmpStr);
    }
    return rc;
  }
}
