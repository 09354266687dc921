/*
 * Answers one DNS query, taken either from a received UDP datagram or from a TCP stream, using
 * dnsjava to parse and build messages. handleState() extracts the query bytes and sends the reply.
 * answer() builds that reply and updates the nameserver's counters, calling findSite() to match
 * the question name against the nameserver's site name table. A matched A or ANY question takes
 * the address from the site's nextServer(). A datagram ends after its one reply, while TCP returns
 * true so the caller asks for the next length-prefixed query.
 */
package com.ibm.internet.nd.dns.nameserver;

import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.dns.config.CFG_Server;
import com.ibm.internet.nd.dns.config.CFG_SiteName;
import com.ibm.internet.nd.proxy.PXY_Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * One DNS query, over UDP (a datagram) or TCP (messages behind their two-byte length), and its
 * answer: a site name gets an A record of its next server; any other name gets NXDOMAIN.
 */
public class DNS_Connection implements PXY_Connection, CMN_Interface {
    private Socket oSocket = null;
    private DatagramPacket oPacket = null;
    private DNS_UDPSocket oUDPSocket = null;
    private DNS_NameServer oNameServer;
    private CMN_Log oLog;

    public DNS_Connection(Socket s, DNS_NameServer oNameServer, CMN_Log oLog) {
        this.oSocket = s;
        this.oNameServer = oNameServer;
        this.oLog = oLog;
    }

    public DNS_Connection(DatagramPacket d, DNS_NameServer oNameServer, DNS_UDPSocket oUDPSocket,
                          CMN_Log oLog) {
        this.oPacket = d;
        this.oNameServer = oNameServer;
        this.oUDPSocket = oUDPSocket;
        this.oLog = oLog;
    }

    /**
     * Answers one query. Returns true while a TCP connection may bring another.
     */
    public boolean handleState() {
        try {
            if (null != oPacket) {
                // Only the received bytes are copied, because the packet's buffer can be longer
                // than the datagram; DNS_UDPSocket uses 4096 bytes.
                byte[] abReply = answer(Arrays.copyOfRange(oPacket.getData(), oPacket.getOffset(),
                                                           oPacket.getOffset() + oPacket.getLength()));
                // A datagram that does not parse gets no reply. A reply goes back to the socket
                // address the datagram came from.
                if (null != abReply)
                    oUDPSocket.oReceiveSocket.send(new DatagramPacket(abReply, abReply.length,
                                                                      oPacket.getSocketAddress()));
                return false;
            }
            DataInputStream in = new DataInputStream(oSocket.getInputStream());
            // Over TCP each DNS message follows a two-byte unsigned length. readFully waits for
            // all those bytes, or throws if the stream ends first.
            byte[] abQuery = new byte[in.readUnsignedShort()];
            in.readFully(abQuery);
            byte[] abReply = answer(abQuery);
            // Bytes that hold no query close the TCP connection rather than getting a reply.
            if (null == abReply) {
                oSocket.close();
                return false;
            }
            DataOutputStream out = new DataOutputStream(oSocket.getOutputStream());
            out.writeShort(abReply.length);
            out.write(abReply);
            out.flush();
            return true;
        } catch (IOException e) {
            // the client closed the connection, or it failed
            try {
                if (null != oSocket)
                    oSocket.close();
            } catch (IOException e2) {
            }
            // A client that closes the stream causes an EOFException from the reads, which is an
            // IOException, so it ends here and the connection is closed.
            return false;
        }
    }

    private CFG_SiteName findSite(String sName) {
        Enumeration e = oNameServer.SiteNameTable.elements();
        while (e.hasMoreElements()) {
            CFG_SiteName site = (CFG_SiteName) e.nextElement();
            String sSite = site.getName();
            // A configured name may end with the root dot, while toString(true) gives the question
            // name without it. So "example.com." matches a query for "example.com", with case
            // ignored.
            if (sSite.endsWith("."))
                sSite = sSite.substring(0, sSite.length() - 1);
            if (sSite.equalsIgnoreCase(sName))
                return site;
        }
        return null;
    }

    /**
     * The answer to a query, or null for bytes that hold no query.
     */
    byte[] answer(byte[] abQuery) throws IOException {
        // Every query is counted in the total, even one that then fails to parse.
        oNameServer.incTotal();
        oNameServer.updateByteMovedFromClient(abQuery.length);
        Message query;
        try {
            query = new Message(abQuery);
        } catch (IOException e) {
            oNameServer.incFailed();
            return null;
        }
        Record question = query.getQuestion();
        // The reply keeps the query's ID so the client can pair the two. It sets QR and AA, and
        // echoes RD when the client asked for recursion.
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD))
            reply.getHeader().setFlag(Flags.RD);
        CFG_SiteName site = null;
        if (null != question) {
            reply.addRecord(question, Section.QUESTION);
            site = findSite(question.getName().toString(true));
        }
        // Only A and ANY questions get an address. Another type for a known site gets an empty
        // answer without an error code, yet is still counted as failed.
        boolean bAddress = null != site
            && (Type.A == question.getType() || Type.ANY == question.getType());
        CFG_Server server = bAddress ? site.nextServer() : null;
        if (null != server) {
            // A TTL of 0 asks resolvers not to cache the address, so each lookup reaches the site
            // again and gets the next server in turn.
            reply.addRecord(new ARecord(question.getName(), DClass.IN, 0,
                                        InetAddress.getByName(server.getAddress())), Section.ANSWER);
            oNameServer.incAnswered();
        } else {
            // NXDOMAIN is set only when no site matched. A known site without servers keeps
            // NOERROR with no answer.
            if (null == site)
                reply.getHeader().setRcode(Rcode.NXDOMAIN);
            oNameServer.incFailed();
        }
        // Testing the level first skips building the message when the log would drop it anyway.
        if (oLog.getLogLevel() >= 4)
            oLog.write(4, "DNS: " + question + " answered " + Rcode.string(reply.getRcode())
                       + ((null == server) ? "" : " " + server.getAddress()) + "\n");
        byte[] abReply = reply.toWire();
        oNameServer.updateByteMovedToClient(abReply.length);
        return abReply;
    }
}
