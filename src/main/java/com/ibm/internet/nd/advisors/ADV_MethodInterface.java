package com.ibm.internet.nd.advisors;

/**
 * What an advisor gives ADV_Base: its start, and the load of the server that thread is connected
 * to (-1 for a server that fails).
 */
public interface ADV_MethodInterface
{
  public void ADV_AdvisorInitialize();

  public int getLoad(int sscm, ADV_Thread thread);
}
