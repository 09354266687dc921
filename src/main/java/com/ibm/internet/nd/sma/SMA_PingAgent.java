package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMNSocketInterface;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

/**
   Class: SMA_PingAgent

   Description: Thread to invoke pings and report responses back to client

**/
public class SMA_PingAgent extends Thread implements CMN_Interface 
{
  public static CMNSocketInterface socketapi;
  //define interface object as a class member
  SMA_ClientCallbackInterface oCCI;
  CMN_Log oLog = SMA_Agent._oLog;

  // Vector to indicate when requests are completed
  Vector vRequests;
   /**
      Method: Constructor

      Description: Initializes SMA_PingAgent object

   **/
  public SMA_PingAgent()
  {
    socketapi = new CMNSocketInterface();
    CMNSocketInterface.initialize();
    vRequests = new Vector();
  }


   /**
      Method: doPing

      Description: Pings the target address indicated using the
                   parameters passed in the ping parameter element
                   passed into the method.

      Parameters and Results: SMA_pingElement pE - structure containing
                              ping parameters

   **/
  public synchronized void doPing (SMA_pingElement pE)
  {
    // Add request to vector
     vRequests.add(new Integer(pE.connectionRef));
     // Instantiate PingTimer to monitor ping and timeout
     SMA_PingTimer sPT = new SMA_PingTimer(pE, this);
     sPT.start();
     oLog.write(3, "Started the PingTimer thread.\n");
  }
   /**
      Method: setCallback

      Description: Sets interface object for client callback.

      Parameters and Results: String hostName - client registry host
                              int port - client registry port

   **/
  public void setCallback (String hostName, int port)
  {
    oLog.write(3,"Entered setCallback: Host is: "+hostName+" and port is "+ port+"\n");
    try
    {
     // Create a registry instance
     Registry clientReg = LocateRegistry.getRegistry(hostName,port);
     // Get resource reference from registry
     oCCI = (SMA_ClientCallbackInterface) clientReg.lookup("CCI");
     if (null == oCCI)
       oLog.write(0, "Error: Unable to retrieve Client Interface\n");
    }
   catch (NotBoundException nbe)        { oLog.write(0, nbe.toString()+"\n"); }
   catch (RemoteException re)         { oLog.write(0, re.toString()+"\n"); }

  }

   /**
      Method: reportTime

      Description: Reports ping results back to client.

      Parameters and Results: SMA_pingElement pE - ping status and result

   **/
  public void reportTime (SMA_pingElement pE)
  {
    try 
    { 
      oLog.write(3,"Response time of "+pE.lResponseTime+" from "+pE.targetAddr+"\n");
      if (null == oCCI)
        oLog.write(3, "Error: Client Interface is not valid (null) \n");
      else
        oCCI.ClientCallbackRcvr(pE);
    }
    catch(RemoteException re) { 
      oLog.write(0, "Remote Exception returning ping response:"+re.toString()+"\n"); 
   }
    // Remove request from vector
    vRequests.remove(new Integer(pE.connectionRef));
  }

    public void terminator()
    {
        oLog.write(3, "Entering PingAgent.terminator routine.\n");
        try
        {
            while (vRequests.isEmpty() != true)
            {
               sleep(2000);
            }
        }
        catch (InterruptedException ie)
        {
        }
        catch (Exception e)
        {
            oLog.write(0,"PingAgent.terminator exception: "+ e.toString()+"\n");
        }
    }
}
