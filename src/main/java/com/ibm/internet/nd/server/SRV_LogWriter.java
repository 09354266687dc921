package com.ibm.internet.nd.server;

/**
 * The binary logging of the server program. Nothing in this program starts it, so it is off.
 */
public class SRV_LogWriter
{
  private boolean bIsLoggingActivated = false;

  public boolean getIsLoggingActivated()
  {
    return bIsLoggingActivated;
  }

  public void disableLogging()
  {
    bIsLoggingActivated = false;
  }
}
