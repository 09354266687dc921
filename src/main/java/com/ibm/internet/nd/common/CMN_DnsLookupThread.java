package com.ibm.internet.nd.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves one name in a thread of its own, so that a caller can give up the lookup after a
 * timeout.
 */
public class CMN_DnsLookupThread extends Thread implements CMN_Interface {
    private static int _iCntObjInst = 0;
    private static int _iCntObjDone = 0;

    private String _sName;
    private volatile String _sAddress = null;

    public CMN_DnsLookupThread(String sName) {
        _sName = sName;
        setDaemon(true);
        synchronized (CMN_DnsLookupThread.class) {
            _iCntObjInst++;
        }
    }

    public void run() {
        try {
            _sAddress = InetAddress.getByName(_sName).getHostAddress();
        } catch (UnknownHostException uhe) {
            _sAddress = null;
        }
        synchronized (CMN_DnsLookupThread.class) {
            _iCntObjDone++;
        }
    }

    /**
     * The dotted address, or null while it is not resolved.
     */
    public String getAddress() {
        return _sAddress;
    }

    public static synchronized int getDebugCntObjInst() {
        return _iCntObjInst;
    }

    public static synchronized int getDebugCntObjDone() {
        return _iCntObjDone;
    }
}
