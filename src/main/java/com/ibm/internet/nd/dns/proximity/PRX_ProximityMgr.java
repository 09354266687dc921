package com.ibm.internet.nd.dns.proximity;

import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * The network proximity manager of the site names with proximity on. Nothing in this program asks
 * it for a measure, so it is only started and shut down.
 */
public class PRX_ProximityMgr {

    public PRX_ProximityMgr() {
        SRV_ConfigServer.log("PRX_ProximityMgr running.\n");
    }

    public void shutdown() {
        SRV_ConfigServer.log("PRX_ProximityMgr shut down.\n");
    }
}
