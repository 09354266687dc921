package com.ibm.internet.nd.rmi;

import java.io.Serializable;

/**
 * A change of the configuration for the programs that watch it: what changed and the action (0
 * added, 1 removed, 2 changed).
 */
public class RMI_Update implements Serializable
{
  public int    iAction;
  public String sObject;

  public RMI_Update(int iAction, String sObject)
  {
    this.iAction = iAction;
    this.sObject = sObject;
  }

  public String toString()
  {
    return sObject + " action " + iAction;
  }
}
