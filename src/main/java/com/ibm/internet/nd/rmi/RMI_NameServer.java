package com.ibm.internet.nd.rmi;

import java.util.Hashtable;

/**
 * A change of the nameserver, with its state and its site names.
 */
public class RMI_NameServer extends RMI_Update
{
  public int       TotalRequest;
  public int       TotalAnswered;
  public int       TotalFailed;
  public String    ConfigFileName;
  public String    sNsHost;
  public boolean   bRunning;
  public String    sBindAddress;
  public Hashtable SiteNameTable;

  public RMI_NameServer(int iAction)
  {
    super(iAction, "nameserver");
  }
}
