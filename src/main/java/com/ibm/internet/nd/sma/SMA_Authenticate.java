package com.ibm.internet.nd.sma;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * <p>Description: Starts the RMI registry on the agent's port and binds
 * the agent there under SMA_Agent.SMA_RMI_NAME
 *
 */
public class SMA_Authenticate {
   private Registry _oRegistry;

   public SMA_Authenticate(SMA_Agent oAgent) throws RemoteException {
      try {
         _oRegistry = LocateRegistry.createRegistry(oAgent.getRmiPort());
      }
      catch (RemoteException re) {
         // The agent reports an Error as a registry that could not start
         throw new Error(re.toString());
      }
      _oRegistry.rebind(SMA_Agent.SMA_RMI_NAME, oAgent);
      oAgent.getCmnLog().write(1, "Agent bound as " + SMA_Agent.SMA_RMI_NAME
                               + " in the registry on port " + oAgent.getRmiPort() + ".\n");
   }
}
