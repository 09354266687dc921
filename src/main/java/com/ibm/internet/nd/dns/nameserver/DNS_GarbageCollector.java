/*
 * A daemon thread, started by its own constructor, wakes every 60 seconds and calls System.gc()
 * while the nameserver reports that it is running. shutdown() sets the flag and notifies, which
 * ends the loop.
 */
package com.ibm.internet.nd.dns.nameserver;

import com.ibm.internet.nd.common.CMN_Interface;

/**
 * Runs the JVM's garbage collection at an interval while the nameserver runs, until shutdown().
 */
public class DNS_GarbageCollector extends Thread implements CMN_Interface {
    static final long GC_INTERVAL_MS = 60000L;

    private DNS_NameServer oNameServer;
    private boolean bShutdown = false;

    public DNS_GarbageCollector(DNS_NameServer oNameServer) {
        super("DNS_GarbageCollector");
        this.oNameServer = oNameServer;
        setDaemon(true);
        start();
    }

    public synchronized void shutdown() {
        bShutdown = true;
        notifyAll();
    }

    public synchronized void run() {
        while (!bShutdown) {
            try {
                // wait() releases the monitor, so shutdown() can take it and wake the thread at
                // once instead of after the full interval.
                wait(GC_INTERVAL_MS);
            } catch (InterruptedException e) {
            }
            if (!bShutdown && oNameServer.isRunning())
                System.gc();
        }
    }
}
