/*
 * Holds one site name with its proximity flag and an ordered list of server addresses. Each
 * address is resolved through CMN_AddressTable when it is added and is kept unique by address.
 * nextServer() hands the servers out in turn, and DNS_Connection uses it to pick the A record of
 * each answer. MakeScript() writes the control commands that rebuild the site name.
 */
package com.ibm.internet.nd.dns.config;

import com.ibm.internet.nd.common.CMN_AddressTable;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;
import com.ibm.internet.nd.rmi.RMI_Update;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.net.UnknownHostException;
import java.util.Vector;

/**
 * A site name that the nameserver answers for, with its servers, which the answers take in turn.
 */
public class CFG_SiteName {
    private String sName;
    private boolean bProximity;
    private Vector vServers = new Vector();
    private int iNext = 0;

    public CFG_SiteName(String sName, boolean bProximity) {
        this.sName = sName;
        this.bProximity = bProximity;
    }

    public String getName() {
        return sName;
    }

    public boolean isProximityOn() {
        return bProximity;
    }

    public Vector getServerSet() {
        return vServers;
    }

    public void CleanHostTable() {
        vServers.clear();
    }

    /**
     * Adds a server by name or address.
     */
    public void addServer(String sServer, RMI_ResponseVector rv) {
        try {
            // Resolving first means a name and its dotted address give the same text, so the
            // duplicate check compares addresses, not what the caller typed.
            String sAddress = CMN_AddressTable.getHostAddress(sServer);
            for (int i = 0; i < vServers.size(); i++) {
                if (((CFG_Server) vServers.get(i)).getAddress().equals(sAddress)) {
                    rv.addError("SERVER_ALREADY_EXISTS", sServer);
                    return;
                }
            }
            vServers.add(new CFG_Server(sAddress));
            rv.addSuccess("SERVER_ADDED", sServer);
        } catch (UnknownHostException e) {
            // A name that does not resolve within the table's lookup timeout is reported and not
            // added.
            rv.addError("INVALID_SERVER_ADDRESS", sServer);
        }
    }

    /**
     * The next server in turn, or null when there is none.
     */
    public synchronized CFG_Server nextServer() {
        if (vServers.isEmpty())
            return null;
        // The modulus guards against iNext pointing past the end after the list has shrunk. With
        // three servers, successive calls return entries 0, 1, 2, then 0 again.
        CFG_Server server = (CFG_Server) vServers.get(iNext % vServers.size());
        iNext = (iNext + 1) % vServers.size();
        return server;
    }

    public RMI_Update getUpdateObject(int action) {
        return new RMI_Update(action, "sitename " + sName);
    }

    /**
     * The command lines that make this site name again.
     */
    public String MakeScript() {
        String cmd = SRV_ConfigServer.getControlCommand();
        String _temp = "\n" + cmd + " sitename add " + sName + " proximity " + (bProximity ? "yes" : "no");
        for (int i = 0; i < vServers.size(); i++) {
            // The first server starts the server add line, and later ones are joined with "+".
            // Servers a and b give "server add name:a+b". With no servers, only the sitename line
            // is written.
            _temp += ((0 == i) ? "\n" + cmd + " server add " + sName + ":" : "+")
                + ((CFG_Server) vServers.get(i)).getAddress();
        }
        return _temp + "\n";
    }
}
