package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMN_Interface;

/**
   Class: SMA_RunMetrics

   Description: Thread that runs the metric scripts at a fixed interval
                while the agent runs.

**/
public class SMA_RunMetrics extends Thread implements CMN_Interface
{
  // Time between two runs of the scripts, in milliseconds
  static final int  iInterval = 5000;
  // A metric that no client asked for within this time is dropped
  static final long lMaxAge   = 60000L;

  public SMA_RunMetrics()
  {
    super("SMA_RunMetrics");
  }

  public void run ()
  {
    while (SMA_Agent.simonSez)
    {
      SMA_Agent.runScript(lMaxAge);
      try
      {
        sleep(iInterval);
      }
      catch (InterruptedException ie) {} // Intentionally empty
    }
  }
}
