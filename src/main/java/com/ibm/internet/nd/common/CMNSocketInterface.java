package com.ibm.internet.nd.common;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.IOException;
import java.net.Socket;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteOrder;
import java.util.Hashtable;

/**
 * Socket calls that Java lacks, made through the C library: raw ICMP sockets for the pings. The
 * sockets are kept in a table of int handles above 0; a result of 0 or less is a failure.
 * Addresses that callers hand in "network byte order" are turned back with CMN_Utilities.htonl,
 * the function that made them. It also runs the metric scripts.
 */
public class CMNSocketInterface implements CMN_Interface {

    interface CLibrary extends Library {
        int socket(int iDomain, int iType, int iProtocol);
        int bind(int iFd, byte[] abAddr, int iAddrLen);
        NativeLong sendto(int iFd, byte[] abBuf, NativeLong lLen, int iFlags, byte[] abTo, int iToLen);
        NativeLong recvfrom(int iFd, byte[] abBuf, NativeLong lLen, int iFlags, byte[] abFrom, int[] aiFromLen);
        int close(int iFd);
    }

    private static final int AF_INET = 2;
    private static final int SOCK_RAW = 3;
    private static final int IPPROTO_ICMP = 1;
    private static final int ICMP_ECHOREPLY = 0;
    private static final int ICMP_ECHO = 8;

    private static CLibrary _oLibC;
    private static Hashtable _htSockets = new Hashtable();
    private static int _iLastHandle;

    /**
     * Loads the C library; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (null == _oLibC)
            _oLibC = (CLibrary) Native.load("c", CLibrary.class);
    }

    /**
     * Puts a socket (a raw socket's descriptor, or a java.net.Socket) in the table and returns its
     * handle.
     */
    public static synchronized int addSocket(Object oSocket) {
        _htSockets.put(new Integer(++_iLastHandle), oSocket);
        return _iLastHandle;
    }

    private static int getFd(int iSocket) {
        Object oFd = _htSockets.get(new Integer(iSocket));
        return (oFd instanceof Integer) ? ((Integer) oFd).intValue() : -1;
    }

    // sockaddr_in of an address in CMN_IpAddr.valueOf() form
    private static byte[] sockAddr(int iAddr) {
        byte[] abAddr = new byte[16];
        abAddr[ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0 : 1] = AF_INET;
        abAddr[4] = (byte) (iAddr >>> 24);
        abAddr[5] = (byte) (iAddr >>> 16);
        abAddr[6] = (byte) (iAddr >>> 8);
        abAddr[7] = (byte) iAddr;
        return abAddr;
    }

    /**
     * Opens a raw ICMP socket, bound to iSource (CMN_IpAddr.valueOf() form) when that is not 0.
     * Returns its handle, or -1.
     */
    public int getIcmpSocket(int iSource) {
        int iFd = _oLibC.socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
        if (iFd < 0)
            return -1;
        if (0 != iSource && 0 != _oLibC.bind(iFd, sockAddr(iSource), 16)) {
            _oLibC.close(iFd);
            return -1;
        }
        return addSocket(new Integer(iFd));
    }

    /**
     * Sends an ICMP echo request with identifier iId and sequence number iSeq to iAddr (network
     * byte order). Returns 0 when it is sent.
     */
    public int sendPing(int iSocket, int iAddr, int iId, int iSeq) {
        int iFd = getFd(iSocket);
        if (iFd < 0)
            return -1;
        byte[] abPacket = new byte[64];
        abPacket[0] = ICMP_ECHO;
        abPacket[4] = (byte) (iId >> 8);
        abPacket[5] = (byte) iId;
        abPacket[6] = (byte) (iSeq >> 8);
        abPacket[7] = (byte) iSeq;
        int iSum = 0;
        for (int ii = 0; ii < abPacket.length; ii += 2)
            iSum += ((abPacket[ii] & 255) << 8) | (abPacket[ii + 1] & 255);
        iSum = (iSum >> 16) + (iSum & 0xffff);
        iSum = ~(iSum + (iSum >> 16));
        abPacket[2] = (byte) (iSum >> 8);
        abPacket[3] = (byte) iSum;
        NativeLong lSent = _oLibC.sendto(iFd, abPacket, new NativeLong(abPacket.length), 0,
                                         sockAddr(CMN_Utilities.htonl(iAddr)), 16);
        return (lSent.intValue() == abPacket.length) ? 0 : -1;
    }

    /**
     * Blocks until a packet comes on the ICMP socket. Returns 0 when it is an echo reply from
     * iSource (network byte order) with identifier iId, 1 for any other packet, and -1 when the
     * socket is closed or the receive fails.
     */
    public int receivePing(int iSocket, int iSource, int iId) {
        int iFd = getFd(iSocket);
        if (iFd < 0)
            return -1;
        byte[] abPacket = new byte[1500];
        int iLen = _oLibC.recvfrom(iFd, abPacket, new NativeLong(abPacket.length), 0, null, null).intValue();
        if (iLen < 0)
            return -1;
        // the IP header comes first, then the ICMP message
        int iHeader = (abPacket[0] & 15) * 4;
        if (iLen < iHeader + 8)
            return 1;
        int iFrom = ((abPacket[12] & 255) << 24) | ((abPacket[13] & 255) << 16)
            | ((abPacket[14] & 255) << 8) | (abPacket[15] & 255);
        int iRecvId = ((abPacket[iHeader + 4] & 255) << 8) | (abPacket[iHeader + 5] & 255);
        if (ICMP_ECHOREPLY == abPacket[iHeader] && iFrom == CMN_Utilities.htonl(iSource)
            && iRecvId == (iId & 0xffff))
            return 0;
        return 1;
    }

    /**
     * Writes the bytes on a TCP socket of the table. Returns the number of bytes sent, or -1.
     */
    public int sendBytes(int iSocket, CMNByteArrayWrapper baData) {
        Object oSocket = _htSockets.get(new Integer(iSocket));
        if (!(oSocket instanceof Socket))
            return -1;
        try {
            ((Socket) oSocket).getOutputStream().write(baData.abData);
            return baData.abData.length;
        } catch (IOException ioe) {
            return -1;
        }
    }

    /**
     * Closes a handle. Returns 0, or -1 for a handle that is not open.
     */
    public static int close(int iSocket) {
        Object oSocket = _htSockets.remove(new Integer(iSocket));
        if (oSocket instanceof Socket) {
            try {
                ((Socket) oSocket).close();
            } catch (IOException ioe) {
                return -1;
            }
            return 0;
        }
        if (!(oSocket instanceof Integer))
            return -1;
        return _oLibC.close(((Integer) oSocket).intValue());
    }

    /**
     * Runs the script file and returns the whole number it prints. Output that is not a number
     * throws NumberFormatException.
     */
    public int getMetric(String sScript) throws IOException, InterruptedException {
        Process oProcess = new ProcessBuilder(sScript).redirectError(Redirect.DISCARD).start();
        String sOutput = new String(oProcess.getInputStream().readAllBytes());
        oProcess.waitFor();
        return Integer.parseInt(sOutput.trim());
    }
}
