/*
 * STAND-IN for the interface of the kernel executor, a device that is not rebuilt here. It keeps
 * the state that the calls give it (loaded or not, the executor values, the interface addresses,
 * the x-log level and filter, the high availability FSM info) and answers from that state; it
 * forwards no packet, so its counters stay 0. Its debug answers show the values they were given.
 */
package com.ibm.internet.nd.common;

import com.ibm.internet.nd.server.SRVHaInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Hashtable;

public class CMNKernelInterface implements CMN_Interface {
    private boolean _bLoaded = false;
    private boolean _bInitialized = false;
    private int _iInterfaces = 0;
    private CMNExecutor _oValues = new CMNExecutor(true);
    private Hashtable _htAddresses = new Hashtable();
    private int _iXlogLevel = 0;
    private int _iXlogFilter = 0;
    private int _iHaTakeover = 0;
    private CMNIcmpInfo _oIcmpInfo = new CMNIcmpInfo();

    /** Called by CMNExecutorStart when the kernel executor is loaded. */
    void load() {
        _bLoaded = true;
    }

    public int initialize() {
        _bInitialized = true;
        return 0;
    }

    public int uninitialize() {
        _bInitialized = false;
        return 0;
    }

    public int setInterfaces(int iInterfaces) {
        _iInterfaces = iInterfaces;
        return 0;
    }

    public int getExecutorStatus(CMNExecutor oExecutor) {
        if (!_bLoaded)
            return -1;
        oExecutor.copyValues(_oValues);
        return 0;
    }

    public int setExecutorStatus(CMNExecutor oExecutor) {
        if (!_bLoaded)
            return -1;
        _oValues.copyValues(oExecutor);
        return 0;
    }

    public String getCounters() {
        if (!_bLoaded)
            return null;
        return "Kernel counters (stand-in): packets received 0, forwarded 0, discarded 0; "
            + _htAddresses.size() + " interface addresses configured, interfaces " + _iInterfaces
            + ", initialized " + _bInitialized + "\n";
    }

    public String stopExecutor() {
        if (!_bLoaded)
            return "ENOTLOADED";
        _bLoaded = false;
        _oValues = new CMNExecutor(true);
        _htAddresses.clear();
        return "EOK";
    }

    public int startUserExecutor() {
        if (_bLoaded)
            return -1;
        _bLoaded = true;
        return 0;
    }

    public int stopUserExecutor() {
        return ("EOK".equals(stopExecutor())) ? 0 : -1;
    }

    public int configureAddress(CMNIfAddress ifAddress) {
        if (_htAddresses.containsKey(ifAddress.sAddress))
            return -1;
        _htAddresses.put(ifAddress.sAddress, ifAddress.sInterfaceName + " " + ifAddress.sNetMask);
        return 0;
    }

    public int unconfigureAddress(CMNIfAddress ifAddress) {
        return (null == _htAddresses.remove(ifAddress.sAddress)) ? -1 : 0;
    }

    public String xloglevel(int iLevel) {
        _iXlogLevel = iLevel;
        return "xlog level " + _iXlogLevel + ", filter " + _iXlogFilter + "\n";
    }

    public String xlogfilter(int iFilter) {
        _iXlogFilter = iFilter;
        return "xlog level " + _iXlogLevel + ", filter " + _iXlogFilter + "\n";
    }

    public String xloghead(int iFirstLine, int iLength) {
        return "xlog head from line " + iFirstLine + ", " + iLength + " lines (level " + _iXlogLevel
            + ", filter " + _iXlogFilter + "): the stand-in logs no packet\n";
    }

    public String xlogtail(int iLength) {
        return "xlog tail " + iLength + " lines (level " + _iXlogLevel + ", filter " + _iXlogFilter
            + "): the stand-in logs no packet\n";
    }

    public String xlogclear() {
        return "xlog cleared\n";
    }

    public String getAffinityInfo(int iCluster, int iPort, int iDeep) {
        return "affinity of cluster " + CMN_IpAddr.printAddress(iCluster) + " port " + iPort
            + " verbose " + iDeep + ": no records\n";
    }

    public String getConnectionInfo(int iClientAddr, int iClientPort, int iClusterAddr,
                                    int iClusterPort, int iServerAddr, int iMapPort, int iVerbose,
                                    int iSpare1, int iSpare2) {
        return "connections of client " + CMN_IpAddr.printAddress(iClientAddr) + ":" + iClientPort
            + " cluster " + CMN_IpAddr.printAddress(iClusterAddr) + ":" + iClusterPort + " server "
            + CMN_IpAddr.printAddress(iServerAddr) + "@" + iMapPort + " verbose " + iVerbose + " ("
            + iSpare1 + "," + iSpare2 + "): no records\n";
    }

    public String xmisc(int iCmd, int iArg1, int iArg2, int iArg3) {
        if (33 == iCmd && 2 == iArg1)
            _iHaTakeover = iArg2;
        if (37 == iCmd)
            _oValues.setBuffering();
        return "xmisc " + iCmd + " " + iArg1 + " " + iArg2 + " " + iArg3 + "\n";
    }

    public int getHAInfo(SRVHaInfo haInfo) {
        if (!_bLoaded)
            return -1;
        haInfo.sState = "idle";
        haInfo.iHaTimeout = _oValues.aiValue[CMNExecutor.HATIMEOUT];
        haInfo.iTakeoverTimeout = _iHaTakeover;
        return 0;
    }

    private static InetAddress toInetAddress(int iAddr) throws Exception {
        return InetAddress.getByName(CMN_IpAddr.printAddress(CMN_Utilities.htonl(iAddr)));
    }

    /**
     * The address (network byte order) of this machine's interface that the routes take to
     * iTarget (network byte order), or 0.
     */
    public int getNicAddr(int iTarget) {
        try (DatagramSocket oSocket = new DatagramSocket()) {
            oSocket.connect(toInetAddress(iTarget), 9);
            return CMN_Utilities.htonl(new CMN_IpAddr(oSocket.getLocalAddress().getHostAddress()).valueOf());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Not 0 when iAddr (network byte order) is an address of this machine.
     */
    public int IsIPaddr(int iAddr) {
        try {
            return (null == NetworkInterface.getByInetAddress(toInetAddress(iAddr))) ? 0 : 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public int setIcmpInfo(CMNIcmpInfo oInfo) {
        _oIcmpInfo = new CMNIcmpInfo();
        _oIcmpInfo.iIcmpRespAddr = oInfo.iIcmpRespAddr;
        return 0;
    }

    /**
     * The stand-in sees no packet, so no reply is ever recorded.
     */
    public int getIcmpInfo(CMNIcmpInfo oInfo) {
        oInfo.iIcmpRespAddr = _oIcmpInfo.iIcmpRespAddr;
        oInfo.iGotIcmpResp = _oIcmpInfo.iGotIcmpResp;
        return 0;
    }
}
