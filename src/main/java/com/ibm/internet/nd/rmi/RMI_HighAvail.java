package com.ibm.internet.nd.rmi;

/**
 * A change of the high availability state.
 */
public class RMI_HighAvail extends RMI_Update
{
  public RMI_HighAvail(int iAction)
  {
    super(iAction, "high availability");
  }
}
