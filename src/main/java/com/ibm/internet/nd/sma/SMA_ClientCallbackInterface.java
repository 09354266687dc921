package com.ibm.internet.nd.sma;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <p>Description: Remote interface that a client of the metric server
 * binds as "CCI" in its own registry to receive ping results
 *
 */
public interface SMA_ClientCallbackInterface extends Remote {
   public void ClientCallbackRcvr(SMA_pingElement pE) throws RemoteException;
}
