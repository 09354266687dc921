package com.ibm.internet.nd.server;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.rmi.RMI_HighAvail;

/**
 * The high availability monitor of the server program. No high availability is configured in this
 * program, so it only keeps its state.
 */
public class SRV_HighAvail implements CMN_Interface, SRV_HaInterface
{
  private String sState = "not configured";

  public void goInOp()
  {
    sState = "in operation";
    SRV_ConfigServer.log("High availability monitor in operation.\n");
  }

  public RMI_HighAvail getUpdateObject(int iAction)
  {
    return new RMI_HighAvail(iAction);
  }

  public String toStringDebug()
  {
    return "High availability monitor: " + sState + "\n";
  }

  /**
   * Clears the high availability state.
   */
  public static void DeleteHA()
  {
    SRV_ConfigServer.HaMonitor = new SRV_HighAvail();
  }
}
