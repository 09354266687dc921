package com.ibm.internet.nd.manager;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.rmi.RMI_Update;

import java.util.Hashtable;

/**
 * The manager of the server program. ThePortTable holds the advisors' loads by
 * cluster:port:server and advisor; TheMetricTable holds the metrics of the metric servers, which
 * nothing in this program fetches.
 */
public class MGR_Manager implements CMN_Interface
{
  public static Hashtable ThePortTable   = new Hashtable();
  public static Hashtable TheMetricTable = new Hashtable();

  public RMI_Update getUpdateObject(int iAction)
  {
    return new RMI_Update(iAction, "manager");
  }
}
