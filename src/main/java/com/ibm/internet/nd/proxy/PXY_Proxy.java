/*
 * Accepts TCP connections on one port and hands each to a cached thread pool, where the subclass's
 * handleState is called again and again on that connection until it answers false.
 * startQueueandSuper must run before listen4Connection, because the listener thread keeps the
 * server socket and pool it finds at its start. stopProxy sets the stop flag, closes the socket
 * and shuts the pool down. Counts of accepted and finished connections feed toString.
 */
package com.ibm.internet.nd.proxy;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP proxy: a listening socket whose connections go to a work queue, where each one runs
 * handleState() until that answers false.
 */
public abstract class PXY_Proxy implements CMN_Interface {
    /**
     * The listener loop checks this before each accept; a thread already blocked in accept only
     * leaves it when stopProxy also closes the socket.
     */
    protected boolean bStopNow = false;

    private ServerSocket oServerSocket = null;
    private ExecutorService oQueue = null;
    private CMN_Log oLog = null;
    /**
     * The listener thread raises this for each connection it wraps, pool threads raise iFinished
     * when handleState answers false, and toString reads both.
     */
    private int iAccepted = 0;
    private int iFinished = 0;

    public abstract boolean handleState(PXY_Connection oConn);

    public abstract PXY_Connection makePXYConnection(Socket s, CMN_Log oLog);

    public abstract PXY_Connection makePXYConnection(DatagramPacket d, CMN_Log oLog);

    public abstract String getProtocol();

    public abstract void updateByteMovedFromClient(int n);

    public abstract void updateByteMovedToClient(int n);

    public abstract void updateByteMovedFromServer(int n);

    public abstract void updateByteMovedToServer(int n);

    /**
     * Makes the work queue and the listening socket on port (all addresses when ia is null).
     * Returns false when the port cannot be bound.
     */
    public boolean startQueueandSuper(int iPort, InetAddress ia, CMN_Log oLog) {
        this.oLog = oLog;
        try {
            // A backlog of 50 waiting connections; a null ia binds every local address.
            oServerSocket = new ServerSocket(iPort, 50, ia);
        } catch (IOException e) {
            oLog.write(0, getProtocol() + " proxy cannot listen on port " + iPort + ": " + e + "\n");
            return false;
        }
        // A cached pool starts a new thread when none is idle, so each live connection has a
        // thread of its own.
        oQueue = Executors.newCachedThreadPool();
        return true;
    }

    /**
     * Starts the thread that accepts the connections.
     */
    public boolean listen4Connection() {
        // Copied into finals for the anonymous classes; a later startQueueandSuper call does not
        // change the socket this listener uses.
        final ServerSocket oListener = oServerSocket;
        final ExecutorService oWork = oQueue;
        Thread thAccept = new Thread(getProtocol() + " listener") {
            public void run() {
                while (!bStopNow && !oListener.isClosed()) {
                    try {
                        final PXY_Connection oConn = makePXYConnection(oListener.accept(), oLog);
                        iAccepted++;
                        oWork.execute(new Runnable() {
                            public void run() {
                                // Each call moves the connection one step on; the empty body means
                                // the thread does nothing else until handleState answers false.
                                while (handleState(oConn)) {
                                }
                                iFinished++;
                            }
                        });
                    } catch (Exception e) {
                        // A closed socket means stopProxy ended the accept, which is not logged;
                        // any other failure is logged at level 1 and the loop accepts again.
                        if (!oListener.isClosed())
                            oLog.write(1, getProtocol() + " proxy accept failed: " + e + "\n");
                    }
                }
            }
        };
        thAccept.setDaemon(true);
        thAccept.start();
        return true;
    }

    public void stopProxy() {
        bStopNow = true;
        try {
            if (null != oServerSocket)
                oServerSocket.close();
        } catch (IOException e) {
        }
        // shutdownNow interrupts running connection threads and drops any that have not started.
        if (null != oQueue)
            oQueue.shutdownNow();
    }

    public String toString() {
        return "PXY_Proxy " + getProtocol() + ": connections accepted " + iAccepted + ", finished "
            + iFinished + "\n";
    }
}
