package com.ibm.internet.nd.common;

import com.ibm.internet.nd.rmi.RMI_ResponseVector;

/**
 * An interface address to configure, with the interface name and netmask when they are given.
 */
public class CMNIfAddress implements CMN_Interface {
    String sAddress;
    String sInterfaceName = "";
    String sNetMask = "";
    byte bConfigInfoProvided = 0;

    public void setAddress(String sAddress) {
        this.sAddress = sAddress;
    }

    /**
     * A name of letters, digits, '.', ':', '_' or '-'. Returns 0, or -1 with an error in rv.
     */
    public int setInterfaceName(String sName, RMI_ResponseVector rv) {
        if (!sName.matches("[A-Za-z0-9.:_-]+")) {
            rv.addError("INVALID_INTERFACE_NAME", sName);
            return -1;
        }
        sInterfaceName = sName;
        return 0;
    }

    /**
     * A dotted mask whose one bits all come before its zero bits. Returns 0, or -1 with an error in
     * rv.
     */
    public int setNetMask(String sMask, RMI_ResponseVector rv) {
        int iMask = new CMN_IpAddr(sMask).valueOf();
        if (0 == iMask || 0 != ((~iMask) & (~iMask + 1))) {
            rv.addError("INVALID_NETMASK", sMask);
            return -1;
        }
        sNetMask = sMask;
        return 0;
    }

    public void setConfigInfoProvided(byte bProvided) {
        bConfigInfoProvided = bProvided;
    }
}
