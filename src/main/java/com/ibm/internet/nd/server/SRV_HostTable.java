package com.ibm.internet.nd.server;

import java.util.Hashtable;

/**
 * The hosts of the servers added, with their addresses.
 */
public class SRV_HostTable
{
  private Hashtable htHosts = new Hashtable();

  public void add(String sHost, String sAddress)
  {
    htHosts.put(sHost, sAddress);
  }

  public void clean()
  {
    htHosts.clear();
  }

  public String toStringDebug()
  {
    return htHosts.toString();
  }
}
