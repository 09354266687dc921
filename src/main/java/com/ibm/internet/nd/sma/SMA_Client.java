/*
 * Command-line client that looks up the agent in the registry at the given host and port, then
 * asks it for metrics, for one ping, or to stop. For a ping it also exports itself and binds
 * itself in a registry of its own. The agent's result then arrives through ClientCallbackRcvr,
 * which stores it and wakes the main thread that waits on the same object's monitor.
 */
package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_MetricData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Description: Example client of the metric server
 *
 *    SMA_Client HOST PORT metrics NAME [NAME ...]
 *    SMA_Client HOST PORT ping ADDRESS [TIMEOUT]
 *    SMA_Client HOST PORT stop
 */
public class SMA_Client extends UnicastRemoteObject
                        implements SMA_ClientCallbackInterface {

   /**
    * The last ping result delivered by the agent; it stays null until the callback runs.
    */
   private SMA_pingElement _pE;

   public SMA_Client() throws RemoteException {
   }

   /**
    * Synchronized because notifyAll needs the monitor that main waits on.
    */
   public synchronized void ClientCallbackRcvr(SMA_pingElement pE) {
      _pE = pE;
      notifyAll();
   }

   public static void main(String[] Arguments) throws Exception {
      SMA_AgentInterface oAgent = (SMA_AgentInterface) LocateRegistry
         .getRegistry(Arguments[0], Integer.parseInt(Arguments[1]))
         .lookup(SMA_Agent.SMA_RMI_NAME);

      if (Arguments[2].equals("metrics")) {
         Hashtable htRequest = new Hashtable();
         for (int i = 3; i < Arguments.length; i++) {
            // Each requested name maps to a metric object created from that name alone, and a
            // repeated name collapses into one entry.
            htRequest.put(Arguments[i], new CMN_MetricData(Arguments[i]));
         }
         Enumeration enumeration = oAgent.AgentGetMetrics(htRequest).elements();
         while (enumeration.hasMoreElements()) {
            CMN_MetricData mlE = (CMN_MetricData) enumeration.nextElement();
            System.out.println(mlE.getName() + " " + mlE.getMetricLoad());
         }
      }
      else if (Arguments[2].equals("ping")) {
         // Timeout in milliseconds, 2000 when no fourth argument is given.
         int iTimeout = (Arguments.length > 4) ? Integer.parseInt(Arguments[4]) : 2000;
         // Own registry on a free port, where the agent looks up "CCI"
         ServerSocket oFree = new ServerSocket(0);
         int iPort = oFree.getLocalPort();
         // The probe socket is closed so that the registry can bind the port it found.
         oFree.close();
         SMA_Client oClient = new SMA_Client();
         LocateRegistry.createRegistry(iPort).rebind("CCI", oClient);
         oAgent.addCallback(InetAddress.getLocalHost().getHostAddress(), iPort);
         SMA_pingElement pE = new SMA_pingElement(1, new CMN_IpAddr(Arguments[3]).valueOf(), iTimeout);
         // The monitor is taken before AgentDoPing, so a callback that comes back at once blocks
         // in ClientCallbackRcvr until wait releases the lock, and its notification is not lost.
         synchronized (oClient) {
            oAgent.AgentDoPing(pE);
            // Waits at most the ping timeout plus 5000 ms, 7000 ms with the default; if no
            // callback comes, _pE stays null and "none" is printed.
            oClient.wait(iTimeout + 5000);
         }
         System.out.println(Arguments[3] + " response time "
                            + ((null == oClient._pE) ? "none" : "" + oClient._pE.lResponseTime));
      }
      else if (Arguments[2].equals("stop")) {
         try {
            oAgent.AgentStop();
         }
         catch (RemoteException re) {
            // The agent ends its program before it answers
         }
         System.out.println("Metric server stopped.");
      }
      // Ends the program even though the exported client object and its registry would otherwise
      // keep the RMI runtime running.
      System.exit(0);
   }
}
