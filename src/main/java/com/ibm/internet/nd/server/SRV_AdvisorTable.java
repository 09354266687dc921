/*
 * A Hashtable of the running ADV_Base advisors by their CLUSTER:PORT key.
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.advisors.ADV_Base;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The running advisors by the key CLUSTER:PORT.
 */
public class SRV_AdvisorTable extends Hashtable
{
  public Enumeration getKeys()
  {
    return keys();
  }

  public ADV_Base getATE(String sKey)
  {
    return (ADV_Base) get(sKey);
  }
}
