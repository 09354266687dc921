package com.ibm.internet.nd.common;

import com.ibm.internet.nd.rmi.RMI_Update;

import java.util.Hashtable;

/**
 * A cluster address and its ports by number.
 */
public class CMNCluster implements CMN_Interface {
    private String _sAddress;
    public Hashtable htPorts = new Hashtable();

    public CMNCluster(String sAddress) {
        _sAddress = sAddress;
    }

    public String getAddress() {
        return _sAddress;
    }

    /**
     * The port of that number, or null.
     */
    public CMNPort SelectPort(int iPort) {
        return (CMNPort) htPorts.get(new Integer(iPort));
    }

    public RMI_Update getUpdateObject(int iAction) {
        return new RMI_Update(iAction, "cluster " + _sAddress);
    }
}
