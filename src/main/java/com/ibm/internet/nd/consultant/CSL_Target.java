package com.ibm.internet.nd.consultant;

/**
 * A target of a metric collector: an address and a port.
 */
public class CSL_Target
{
    private String sIpAddr;
    private int    iPort;

    public CSL_Target(String sIpAddr, int iPort)
    {
        this.sIpAddr = sIpAddr;
        this.iPort   = iPort;
    }

    public String getIpAddr()
    {
        return sIpAddr;
    }

    public int getPort()
    {
        return iPort;
    }

    public String getIpAddrPort()
    {
        return sIpAddr + ":" + iPort;
    }
}
