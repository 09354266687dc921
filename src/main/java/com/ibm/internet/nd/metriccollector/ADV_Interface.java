package com.ibm.internet.nd.metriccollector;

/**
 * The advisor part of a metric collector, which MCL_AppAdvisor runs: its start, and the load of
 * the target it is connected to.
 */
public interface ADV_Interface
{
    public void ADV_AdvisorInitialize();

    public int getLoad(int senderSocketTimeout);
}
