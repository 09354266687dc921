package com.ibm.internet.nd.common;

import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The names resolved so far and their addresses. A name is resolved once, through a
 * CMN_DnsLookupThread that is given up after the timeout.
 */
public class CMN_AddressTable implements CMN_Interface {
    private static final int DNS_TIMEOUT_MS = 10000;
    private static Hashtable _htAddresses = new Hashtable();

    /**
     * The dotted address of a name or address.
     */
    public static String getHostAddress(String sName) throws UnknownHostException {
        String sAddress = (String) _htAddresses.get(sName);
        if (null == sAddress) {
            CMN_DnsLookupThread thLookup = new CMN_DnsLookupThread(sName);
            thLookup.start();
            try {
                thLookup.join(DNS_TIMEOUT_MS);
            } catch (InterruptedException ie) {
            }
            sAddress = thLookup.getAddress();
            if (null == sAddress)
                throw new UnknownHostException(sName);
            _htAddresses.put(sName, sAddress);
        }
        return sAddress;
    }

    /**
     * The address of a name in CMN_IpAddr.valueOf() form.
     */
    public static int getIntAddress(String sName) throws UnknownHostException {
        return new CMN_IpAddr(getHostAddress(sName)).valueOf();
    }

    public static String toStringDebug() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = _htAddresses.keys(); e.hasMoreElements();) {
            String sName = (String) e.nextElement();
            sb.append(sName).append(" = ").append(_htAddresses.get(sName)).append("\n");
        }
        return sb.toString();
    }
}
