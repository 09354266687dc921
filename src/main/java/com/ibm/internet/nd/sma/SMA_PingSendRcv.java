package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;

import java.util.Date;

/**
   Class: SMA_PingSendRcv

   Description: Sends one echo request and receives until the echo reply
                from the destination. A packet that comes after the
                timeout, such as the "goose" that SMA_PingTimer sends to
                the source, ends the wait.

**/
public class SMA_PingSendRcv extends Thread implements CMN_Interface
{
  private int iSocket, iDestination, iSource, iId;
  private SMA_PingAgent oElmo;
  private SMA_pingElement pE;
  private CMN_Log oLog = SMA_Agent._oLog;

   /**
      Method: Constructor

      Parameters: the ICMP socket, the destination and source addresses
                  in network byte order, the ping identifier, the ping
                  agent and the request to answer

   **/
  public SMA_PingSendRcv(int iSocket, int iDestination, int iSource, int iId,
                         SMA_PingAgent oElmo, SMA_pingElement pE)
  {
    this.iSocket      = iSocket;
    this.iDestination = iDestination;
    this.iSource      = iSource;
    this.iId          = iId;
    this.oElmo        = oElmo;
    this.pE           = pE;
  }

  public void run ()
  {
    long lStart = new Date().getTime();
    if (0 != oElmo.socketapi.sendPing(iSocket, iDestination, iId, 1))
    {
      oLog.write(0, "Ping to " + pE.targetAddr + " from " + iSource + " could not be sent.\n");
      pE.lResponseTime = -1L;
      return;
    }
    int iRc = 1;
    while (1 == iRc && new Date().getTime() - lStart <= pE.iTimeout)
    {
      iRc = oElmo.socketapi.receivePing(iSocket, iDestination, iId);
    }
    if (0 == iRc)
    {
      pE.lResponseTime = new Date().getTime() - lStart;
      oLog.write(4, "Echo reply from " + pE.targetAddr + " after "
                    + pE.lResponseTime + " ms.\n");
    }
    else
    {
      oLog.write(4, "No echo reply from " + pE.targetAddr + ".\n");
    }
  }
}
