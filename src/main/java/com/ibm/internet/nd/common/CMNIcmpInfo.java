package com.ibm.internet.nd.common;

/**
 * A request to the kernel executor to watch for an ICMP reply from iIcmpRespAddr, and whether one
 * came (iGotIcmpResp not 0).
 */
public class CMNIcmpInfo implements CMN_Interface {
    public int iIcmpRespAddr = 0;
    public int iGotIcmpResp = 0;
}
