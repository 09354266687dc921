/*
 * STAND-IN: loads the kernel executor, a device that is not rebuilt here. It marks the stand-in
 * kernel interface (CMNKernelInterface) loaded.
 */
package com.ibm.internet.nd.common;

import com.ibm.internet.nd.server.SRV_ConfigServer;

public class CMNExecutorStart implements CMN_Interface {

    /**
     * Returns "EOK" once the kernel executor is loaded.
     */
    public static String startExecutor() {
        SRV_ConfigServer.api.load();
        return "EOK";
    }
}
