package com.ibm.internet.nd.common;

import java.util.Hashtable;

/**
 * A port of a cluster and its servers by address.
 */
public class CMNPort implements CMN_Interface {
    private int _iPort;
    public Hashtable htServers = new Hashtable();

    public CMNPort(int iPort) {
        _iPort = iPort;
    }

    public int getPort() {
        return _iPort;
    }

    /**
     * The server of that address, or null.
     */
    public CMNServer SelectServer(String sAddress) {
        return (CMNServer) htServers.get(sAddress);
    }
}
