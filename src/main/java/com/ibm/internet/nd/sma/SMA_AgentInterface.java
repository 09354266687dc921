/*
 * Remote methods that a metric server agent exports over RMI: register a client for callbacks,
 * start a ping, return requested metrics, and stop the agent.
 */
package com.ibm.internet.nd.sma;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * <p>Description: Remote interface of the metric server agent
 *
 */
public interface SMA_AgentInterface extends Remote {
   /**
    * The host and registry port of the client that will receive ping results.
    */
   public void addCallback(String serverName, int serverRMIPort) throws RemoteException;
   public void AgentDoPing(SMA_pingElement pingElement) throws RemoteException;
   public Hashtable AgentGetMetrics(Hashtable htRequestedMetrics) throws RemoteException;
   public void AgentStop() throws RemoteException;
}
