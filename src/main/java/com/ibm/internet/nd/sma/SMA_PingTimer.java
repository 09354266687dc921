package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.common.CMN_OSInfo;
import com.ibm.internet.nd.common.CMN_Utilities;

import java.net.InetAddress;
import java.util.Date;

/**
   Class: SMA_PingTimer

   Description: Pings target address and waits for the response
                or the timeout.

**/
public class SMA_PingTimer extends Thread implements CMN_Interface {
  private SMA_PingSendRcv thPing;
  private CMN_IpAddr   iaTargetAddress;
  
  private SMA_PingAgent oElmo;
  private SMA_pingElement pE;
  public  int iSocket, iSocketGoose;
  private int iDestination, iSource;

  private String dottedName;
  private CMN_Log oLog = SMA_Agent._oLog;
  
// Constructor(s)
  public SMA_PingTimer(SMA_pingElement pE, SMA_PingAgent oElmo) {
    this.pE     = pE;
    this.oElmo  = oElmo;
  }


// Public methods
   /**
      Method: run

      Description: Pings the target address and reports the result
                   to the ping agent. Negative response times
                   indicate an error.

   **/
  public void run () {
     oLog.write(2, 
                 "Ping request for " + pE.targetAddr + " started ...\n");
     //Get the ip address of the local host.
     try {
        dottedName = InetAddress.getLocalHost().getHostAddress();
     } catch (Exception ie) {
        pE.lResponseTime = -1L;
        oElmo.reportTime(pE);
        return;
     }
     
     oLog.write(5, "Host dotted address .... "
                 + dottedName + "\n");

     // Get the integer value of the destination and source addresses.
     // Swap address bytes if necessary.
    CMN_IpAddr cSourceAddress = new CMN_IpAddr (dottedName);
    pE.serverAddr = cSourceAddress.valueOf();
    oLog.write(5, "Source integer address ........ "
                 + pE.serverAddr + "\n");
    if (pE.serverAddr == pE.targetAddr ) {
       pE.lResponseTime = 1;
       oLog.write(5, "Tried to get me to ping myself eh?"
                    + " Not funny! Your response time is "
                    + pE.lResponseTime + ".\n");
       oElmo.reportTime(pE);
       return;
    }
    oLog.write(5, "Systems Architecture is ....... "
                 + CMN_OSInfo.getInstance().getArchitecture() + "\n");
    if (CMN_OSInfo.getInstance().isx86()) {
       oLog.write(5, "We are swapping the bytes of the address.\n");
       iDestination = CMN_Utilities.htonl(pE.targetAddr);
       
       iSource = CMN_Utilities.htonl(cSourceAddress.valueOf());
    } else {
       oLog.write(5, "We are not swapping the bytes of the address.\n");
       iDestination = pE.targetAddr;
       iSource = cSourceAddress.valueOf();
    }
    oLog.write(5, "Destination integer address ... " 
                 + iDestination + "\n");
    oLog.write(5, "Source integer address ........ " 
                 + iSource + "\n");



    // Open an ICMP socket for use thoughout this session
    iSocket = oElmo.socketapi.getIcmpSocket(cSourceAddress.valueOf());
    oLog.write(5, "Socket value is ............... "
                 + iSocket + "\n");
    if (iSocket > 0) {
    
       //Open a second socket for use as a "goose"	
       iSocketGoose = oElmo.socketapi.getIcmpSocket(cSourceAddress.valueOf());
       if (iSocketGoose <= 0) {
          oLog.write(0,"Goose socket failed to open.\n");
          oElmo.socketapi.close(iSocket);
          pE.lResponseTime = -1L;
          oElmo.reportTime(pE);
          return;
       }

       // Instantiate Ping Function
       thPing = new SMA_PingSendRcv(iSocket,
       								            iDestination, 
                                     iSource,
                                     57005,
                                     oElmo,
                                     pE);
       // Start thread waiting for ping response.
       thPing.start();
       Date dStart     = new Date(); // Currecnt time
       // Timeout indicator: Start Date + requested time out value
       Date dEnd       = new Date(dStart.getTime()+pE.iTimeout);

       oLog.write( 4, "Start time ....... " 
                      + dStart.getTime() + "\n");
       oLog.write( 4, "Timeout time ..... " 
                      + dEnd.getTime() + "\n");

   	   int iSleepDuration = 5; // 5 millisec
       
       //Sleep until either the Ping returns or we timeout
   	   while (dStart.before(dEnd) &&
              pE.lResponseTime == -256L) {
         try {
             sleep (iSleepDuration);
         } catch (InterruptedException ie) {} // Intentionally empty
   	     dStart = new Date();  // Re-read current time
   	   }
       oLog.write( 4, "Time ended ....... " 
                      + dStart.getTime() + "\n");

  	   if (!dStart.before(dEnd)
            && pE.lResponseTime == -256L) { 

            // Timeout period expired before ping returned
  		      oLog.write( 4, "Timeout occured and no response from " 
            + pE.targetAddr + "\n");
            //send "goose" to kill thread that is blocked on ping reply
            oElmo.socketapi.sendPing(iSocketGoose,iSource,
            							    57005,
            							    0);   
  	      }
		
       // Close ICMP sockets
       oElmo.socketapi.close(iSocket);
       oElmo.socketapi.close(iSocketGoose);
  	   oLog.write(2, "Leaving SMA_Ping ......\n");
       
       // Report the result of the ping.
       oElmo.reportTime(pE);
       return;
    } else {
       // We failed to open the ICMP stack for this session.
       oLog.write(0, "Send/Receive socket failed to open.\n");
       pE.lResponseTime = -1L;
       oElmo.reportTime(pE);
       return;
    }
  }
}
