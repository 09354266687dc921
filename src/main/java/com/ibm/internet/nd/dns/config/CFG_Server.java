package com.ibm.internet.nd.dns.config;

/**
 * A server of a site name.
 */
public class CFG_Server {
    private String sAddress;

    public CFG_Server(String sAddress) {
        this.sAddress = sAddress;
    }

    public String getAddress() {
        return sAddress;
    }
}
