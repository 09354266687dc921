package com.ibm.internet.nd.server;

/**
 * The state of one high availability FSM: -1 in haFsmAddress asks for the primary, 0 for the
 * backup.
 */
public class SRVHaInfo
{
  public int    haFsmAddress;
  public String sState = "";
  public int    iHaTimeout;
  public int    iTakeoverTimeout;

  public String ToString()
  {
    return "  FSM address ....... " + haFsmAddress + "\n"
         + "  State ............. " + sState + "\n"
         + "  HA timeout ........ " + iHaTimeout + "\n"
         + "  Takeover timeout .. " + iTakeoverTimeout + "\n";
  }
}
