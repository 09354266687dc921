/*
 * Binds a UDP socket to the given address and port when it is constructed. Its daemon thread
 * receives each datagram into a fresh buffer, has the nameserver make a connection from it, and
 * calls the nameserver's handleState until that returns false. Queries are handled one at a time
 * on this thread. cleanupAndStop() ends the loop by closing the socket.
 */
package com.ibm.internet.nd.dns.nameserver;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The nameserver's UDP socket. Its thread receives the queries and runs each as a connection of
 * the nameserver, which answers on this socket.
 */
public class DNS_UDPSocket extends Thread implements CMN_Interface {
    /**
     * The bound socket, or null when the bind failed.
     */
    public DatagramSocket oReceiveSocket = null;
    private DNS_NameServer oNameServer;
    private CMN_Log oLog;
    private volatile boolean bStop = false;

    public DNS_UDPSocket(int iPort, DNS_NameServer oNameServer, InetAddress iaBind, CMN_Log oLog) {
        super("DNS_UDPSocket");
        this.oNameServer = oNameServer;
        this.oLog = oLog;
        setDaemon(true);
        try {
            oReceiveSocket = new DatagramSocket(new InetSocketAddress(iaBind, iPort));
        } catch (IOException e) {
            oLog.write(0, "DNS_UDPSocket cannot bind port " + iPort + ": " + e + "\n");
        }
    }

    public void run() {
        while (!bStop) {
            // The buffer is new each time because the connection keeps a reference to the packet.
            // A datagram longer than 4096 bytes is cut to that length.
            DatagramPacket oPacket = new DatagramPacket(new byte[4096], 4096);
            try {
                oReceiveSocket.receive(oPacket);
            } catch (IOException e) {
                if (!bStop)
                    oLog.write(1, "DNS_UDPSocket receive failed: " + e + "\n");
                continue;
            }
            DNS_Connection oConn = (DNS_Connection) oNameServer.makePXYConnection(oPacket, oLog);
            while (oNameServer.handleState(oConn)) {
            }
        }
    }

    public void cleanupAndStop() {
        // bStop is set before the close, so the receive failure the close causes is taken as the
        // stop and is not logged.
        bStop = true;
        oReceiveSocket.close();
    }
}
