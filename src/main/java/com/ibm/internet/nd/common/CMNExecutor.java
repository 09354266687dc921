/*
 * Keeps the executor's settings in objects that are compared with the configured clusters and
 * handed to the kernel through SRV_ConfigServer.api. The whole-number settings live in aiValue,
 * indexed by the constants that match the positions in asKeyword, aiLowest, aiHighest and
 * aiDefault. Each setter checks its input and reports any problem in the RMI_ResponseVector it is
 * given. Errors from setStatus() build up in _rvErrors until clearSetFlags() drops them. Clusters
 * hold ports, and ports hold servers, each keyed by resolved address or port number, and the
 * limits in aiValue bound how many can be added.
 */
package com.ibm.internet.nd.common;

import com.ibm.internet.nd.rmi.RMI_ResponseVector;
import com.ibm.internet.nd.rmi.RMI_Update;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The executor's values and its clusters. The set methods check and keep a value; setStatus()
 * sends the values to the kernel executor.
 */
public class CMNExecutor implements CMN_Interface {
    // The whole-number values: keyword, lowest, highest and default value
    static final String[] asKeyword = {"tracelevel", "maxclusters", "maxports", "fincount",
        "fintimeout", "maxservers", "staletimeout", "stickytime", "weightbound", "wideportnumber",
        "sharedbandwidth", "hatimeout"};
    /**
     * These three arrays run parallel to asKeyword, one entry per keyword; for example, maxports
     * (index 2) accepts 1 to 1000 and starts at 8.
     */
    static final int[] aiLowest = {0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
    static final int[] aiHighest = {5, 1000, 1000, 100000, 3600, 1000, 86400, 86400, 100, 65535,
        10000000, 3600};
    static final int[] aiDefault = {0, 100, 8, 4000, 60, 32, 300, 0, 20, 0, 0, 2};
    /**
     * These indexes must follow the order of asKeyword and the three tables above, because setInt,
     * setStatus and getStatus use one index across all of them.
     */
    static final int TRACELEVEL = 0, MAXCLUSTERS = 1, MAXPORTS = 2, FINCOUNT = 3, FINTIMEOUT = 4,
        MAXSERVERS = 5, STALETIMEOUT = 6, STICKYTIME = 7, WEIGHTBOUND = 8, WIDEPORTNUMBER = 9,
        SHAREDBANDWIDTH = 10, HATIMEOUT = 11;

    /**
     * The array is cloned so that writes made by setInt never reach the static aiDefault, which
     * every instance shares and RestoreExeDefaults copies again.
     */
    int[] aiValue = (int[]) aiDefault.clone();
    String sNfa = "0.0.0.0";
    String sClientGateway = "0.0.0.0";
    String sPortType = "both";
    boolean bBuffering = false;

    private Hashtable _htClusters = new Hashtable();
    private RMI_ResponseVector _rvErrors = new RMI_ResponseVector();

    /**
     * The values start at their defaults; bLoaded is given no meaning here.
     */
    public CMNExecutor(boolean bLoaded) {
    }

    /**
     * Takes the values of another executor object: the kernel keeps its values this way.
     */
    void copyValues(CMNExecutor oFrom) {
        // The array is cloned again so that the two executors do not share one aiValue array and a
        // later set on one leaves the other unchanged.
        aiValue = (int[]) oFrom.aiValue.clone();
        sNfa = oFrom.sNfa;
        sClientGateway = oFrom.sClientGateway;
        sPortType = oFrom.sPortType;
        bBuffering = oFrom.bBuffering;
    }

    private int setInt(int iWhich, String sValue, RMI_ResponseVector rv) {
        // The bounds are inclusive; for example, fintimeout "3601" is above 3600, so the error
        // carries "0-3600", -1 is returned and the old value stays.
        int iValue = CMN_Utilities.StringToInt(sValue);
        if (iValue < aiLowest[iWhich] || iValue > aiHighest[iWhich]) {
            rv.addError("INVALID_EXECUTOR_VALUE", asKeyword[iWhich], sValue,
                        aiLowest[iWhich] + "-" + aiHighest[iWhich]);
            return -1;
        }
        aiValue[iWhich] = iValue;
        return 0;
    }

    private String getAddress(String sKeyword, String sValue, RMI_ResponseVector rv) {
        try {
            // A name is resolved to its address; a name that cannot be resolved adds an error
            // naming the keyword, and null tells the caller to stop.
            return CMN_AddressTable.getHostAddress(sValue);
        } catch (UnknownHostException uhe) {
            rv.addError("INVALID_EXECUTOR_VALUE", sKeyword, sValue, "address");
            return null;
        }
    }

    public int setNfa(String sValue, RMI_ResponseVector rv) {
        String sAddress = getAddress("nfa", sValue, rv);
        if (null == sAddress)
            return -1;
        sNfa = sAddress;
        return 0;
    }

    public int setClientGateway(String sValue, RMI_ResponseVector rv) {
        String sAddress = getAddress("clientgateway", sValue, rv);
        if (null == sAddress)
            return -1;
        sClientGateway = sAddress;
        return 0;
    }

    public int setPortType(String sValue, RMI_ResponseVector rv) {
        // The result serves as an index into the same word list, so "udp" gives 1 and stores
        // "udp", while -1 means the word is not one of the three.
        int iType = CMN_Utilities.ParseArguments(sValue, "tcp udp both");
        if (-1 == iType) {
            rv.addError("INVALID_EXECUTOR_VALUE", "porttype", sValue, "tcp, udp, both");
            return -1;
        }
        sPortType = "tcp udp both".split(" ")[iType];
        return 0;
    }

    public int setTraceLevel(String sValue, RMI_ResponseVector rv) {
        return setInt(TRACELEVEL, sValue, rv);
    }

    public int setMaxNumberOfClusters(String sValue, RMI_ResponseVector rv) {
        return setInt(MAXCLUSTERS, sValue, rv);
    }

    public int setClusterMaxPorts(String sValue, RMI_ResponseVector rv) {
        return setInt(MAXPORTS, sValue, rv);
    }

    public int setFINCount(String sValue, RMI_ResponseVector rv) {
        return setInt(FINCOUNT, sValue, rv);
    }

    public int setFINTimeout(String sValue, RMI_ResponseVector rv) {
        return setInt(FINTIMEOUT, sValue, rv);
    }

    public int setPortMaxServers(String sValue, RMI_ResponseVector rv) {
        return setInt(MAXSERVERS, sValue, rv);
    }

    public int setPortStaleTimeout(String sValue, RMI_ResponseVector rv) {
        return setInt(STALETIMEOUT, sValue, rv);
    }

    public int setPortStickyTime(String sValue, RMI_ResponseVector rv) {
        return setInt(STICKYTIME, sValue, rv);
    }

    public int setPortWeightBound(String sValue, RMI_ResponseVector rv) {
        return setInt(WEIGHTBOUND, sValue, rv);
    }

    public int setWidePortNumber(String sValue, RMI_ResponseVector rv) {
        return setInt(WIDEPORTNUMBER, sValue, rv);
    }

    public int setSharedBandwidth(String sValue, RMI_ResponseVector rv) {
        return setInt(SHAREDBANDWIDTH, sValue, rv);
    }

    public int setHaTimeout(String sValue, RMI_ResponseVector rv) {
        return setInt(HATIMEOUT, sValue, rv);
    }

    public String getNfa() {
        return sNfa;
    }

    public void setBuffering() {
        bBuffering = true;
    }

    /**
     * Forgets the errors of the last setStatus().
     */
    public void clearSetFlags() {
        _rvErrors = new RMI_ResponseVector();
    }

    /**
     * Sends the values to the kernel. Returns 0, or -1 when a value is below what is configured
     * (the errors are kept for printErrors()) or the kernel refuses them.
     */
    public int setStatus() {
        // iPorts becomes the largest port count of any single cluster and iServers the largest
        // server count of any single port, because maxports and maxservers limit each cluster and
        // each port separately.
        int iPorts = 0, iServers = 0;
        for (Enumeration e = _htClusters.elements(); e.hasMoreElements();) {
            CMNCluster cluster = (CMNCluster) e.nextElement();
            iPorts = Math.max(iPorts, cluster.htPorts.size());
            for (Enumeration ep = cluster.htPorts.elements(); ep.hasMoreElements();)
                iServers = Math.max(iServers, ((CMNPort) ep.nextElement()).htServers.size());
        }
        int[] aiInUse = {_htClusters.size(), iPorts, iServers};
        // aiLimit holds the aiValue indexes that line up with aiInUse; for example, clusters with
        // 3 and 5 ports under maxports 4 report maxports 4 against 5.
        int[] aiLimit = {MAXCLUSTERS, MAXPORTS, MAXSERVERS};
        for (int ii = 0; ii < aiLimit.length; ii++) {
            if (aiValue[aiLimit[ii]] < aiInUse[ii])
                _rvErrors.addError("EXECUTOR_LIMIT_BELOW_CONFIG", asKeyword[aiLimit[ii]],
                                   "" + aiValue[aiLimit[ii]], "" + aiInUse[ii]);
        }
        // The kernel is called only when no error is recorded, and that includes errors left from
        // earlier calls that clearSetFlags() has not dropped.
        if (!_rvErrors.containsError() && 0 != SRV_ConfigServer.api.setExecutorStatus(this))
            _rvErrors.addError("EXECUTOR_STATUS_FAILURE");
        if (!_rvErrors.containsError())
            return 0;
        // the values refused go back to those the kernel holds
        SRV_ConfigServer.api.getExecutorStatus(this);
        return -1;
    }

    public RMI_ResponseVector printErrors() {
        return _rvErrors;
    }

    /**
     * Lists the values as the kernel holds them. Returns -99 when the kernel cannot tell.
     */
    public int getStatus(RMI_ResponseVector rv) {
        // A fresh object is filled from the kernel, so the listing shows what the kernel holds and
        // not values set here but never sent.
        CMNExecutor oKernel = new CMNExecutor(true);
        if (0 != SRV_ConfigServer.api.getExecutorStatus(oKernel))
            return -99;
        rv.addInfo("EXECUTOR_STATUS_HEADER");
        rv.addInfo("EXECUTOR_STATUS_VALUE", "nfa", oKernel.sNfa);
        for (int ii = 0; ii < asKeyword.length; ii++)
            rv.addInfo("EXECUTOR_STATUS_VALUE", asKeyword[ii], "" + oKernel.aiValue[ii]);
        rv.addInfo("EXECUTOR_STATUS_VALUE", "porttype", oKernel.sPortType);
        rv.addInfo("EXECUTOR_STATUS_VALUE", "clientgateway", oKernel.sClientGateway);
        rv.addInfo("EXECUTOR_STATUS_VALUE", "buffering", "" + oKernel.bBuffering);
        return 0;
    }

    /**
     * Lists the clusters with their ports and servers, then the kernel's counters. Returns -99
     * when the kernel cannot tell.
     */
    public int getReport(RMI_ResponseVector rv) {
        // The counters are fetched first, so rv gets nothing when the kernel cannot answer.
        String sCounters = SRV_ConfigServer.api.getCounters();
        if (null == sCounters)
            return -99;
        rv.addInfo("EXECUTOR_REPORT_HEADER", "" + _htClusters.size());
        for (Enumeration e = _htClusters.elements(); e.hasMoreElements();) {
            CMNCluster cluster = (CMNCluster) e.nextElement();
            rv.addInfo("EXECUTOR_REPORT_CLUSTER", cluster.getAddress(), "" + cluster.htPorts.size());
            for (Enumeration ep = cluster.htPorts.elements(); ep.hasMoreElements();) {
                CMNPort port = (CMNPort) ep.nextElement();
                rv.addInfo("EXECUTOR_REPORT_PORT", "" + port.getPort(), "" + port.htServers.size());
                // The server keys are the resolved addresses that addServer stored.
                for (Enumeration es = port.htServers.keys(); es.hasMoreElements();)
                    rv.addInfo("EXECUTOR_REPORT_SERVER", (String) es.nextElement());
            }
        }
        rv.addDebug(sCounters);
        return 0;
    }

    public RMI_Update getUpdateObject(int iAction) {
        return new RMI_Update(iAction, "executor");
    }

    public RMI_ResponseVector ConfigureAddress(CMNIfAddress ifAddress) {
        RMI_ResponseVector rv = new RMI_ResponseVector();
        if (0 != SRV_ConfigServer.api.configureAddress(ifAddress))
            rv.addError("ADDRESS_ALREADY_CONFIGURED", ifAddress.sAddress);
        else
            rv.addSuccess("ADDRESS_CONFIGURED", ifAddress.sAddress);
        return rv;
    }

    public RMI_ResponseVector UnconfigureAddress(CMNIfAddress ifAddress) {
        RMI_ResponseVector rv = new RMI_ResponseVector();
        if (0 != SRV_ConfigServer.api.unconfigureAddress(ifAddress))
            rv.addError("ADDRESS_NOT_CONFIGURED", ifAddress.sAddress);
        else
            rv.addSuccess("ADDRESS_UNCONFIGURED", ifAddress.sAddress);
        return rv;
    }

    /**
     * The cluster of an address or name, or null.
     */
    public CMNCluster SelectCluster(String sCluster) {
        try {
            // The lookup uses the resolved address, so a host name and its address find the same
            // cluster; a name that cannot be resolved gives null, the same as an unknown cluster.
            return (CMNCluster) _htClusters.get(CMN_AddressTable.getHostAddress(sCluster));
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Adds a cluster, within maxclusters.
     */
    public RMI_ResponseVector addCluster(String sCluster) {
        RMI_ResponseVector rv = new RMI_ResponseVector();
        String sAddress = getAddress("cluster", sCluster, rv);
        if (null == sAddress)
            return rv;
        // The duplicate check comes before the limit check, so an existing cluster is reported as
        // existing even when maxclusters has been reached.
        if (_htClusters.containsKey(sAddress))
            rv.addError("CLUSTER_ALREADY_EXISTS", sCluster);
        else if (_htClusters.size() >= aiValue[MAXCLUSTERS])
            rv.addError("EXECUTOR_LIMIT_REACHED", "maxclusters", "" + aiValue[MAXCLUSTERS]);
        else {
            _htClusters.put(sAddress, new CMNCluster(sAddress));
            rv.addSuccess("CLUSTER_ADDED", sCluster);
        }
        return rv;
    }

    /**
     * Adds a port to a cluster, within maxports.
     */
    public RMI_ResponseVector addPort(String sCluster, String sPort) {
        RMI_ResponseVector rv = new RMI_ResponseVector();
        CMNCluster cluster = SelectCluster(sCluster);
        int iPort = CMN_Utilities.StringToInt(sPort);
        // The checks run in order: unknown cluster, then a port outside 1 to 65535, then a
        // duplicate, then the maxports limit, and only the first failure is reported.
        if (null == cluster)
            rv.addError("UNKNOWN_CLUSTER", sCluster);
        else if (iPort < 1 || iPort > 65535)
            rv.addError("INVALID_PORT", sPort);
        else if (null != cluster.SelectPort(iPort))
            rv.addError("PORT_ALREADY_EXISTS", sCluster + ":" + sPort);
        else if (cluster.htPorts.size() >= aiValue[MAXPORTS])
            rv.addError("EXECUTOR_LIMIT_REACHED", "maxports", "" + aiValue[MAXPORTS]);
        else {
            cluster.htPorts.put(new Integer(iPort), new CMNPort(iPort));
            rv.addSuccess("PORT_ADDED", sCluster + ":" + sPort);
        }
        return rv;
    }

    /**
     * The port of cluster:port, or null with an error in rv.
     */
    public CMNPort SelectPort(String sCluster, String sPort, RMI_ResponseVector rv) {
        CMNCluster cluster = SelectCluster(sCluster);
        // A missing cluster and a missing port give the same UNKNOWN_PORT error.
        CMNPort port = (null == cluster) ? null : cluster.SelectPort(CMN_Utilities.StringToInt(sPort));
        if (null == port)
            rv.addError("UNKNOWN_PORT", sCluster + ":" + sPort);
        return port;
    }

    /**
     * Adds a server to a port, within maxservers. Returns its address, or null.
     */
    public String addServer(CMNPort port, String sServer, RMI_ResponseVector rv) {
        String sAddress = getAddress("server", sServer, rv);
        if (null == sAddress)
            return null;
        // Servers are compared by resolved address, so two names for one host count as a
        // duplicate.
        if (null != port.SelectServer(sAddress))
            rv.addError("SERVER_ALREADY_EXISTS", sServer);
        else if (port.htServers.size() >= aiValue[MAXSERVERS])
            rv.addError("EXECUTOR_LIMIT_REACHED", "maxservers", "" + aiValue[MAXSERVERS]);
        else {
            // The resolved address is the key and the return value, so callers can find this
            // server again with SelectServer.
            port.htServers.put(sAddress, new CMNServer());
            rv.addSuccess("SERVER_ADDED", sServer);
            return sAddress;
        }
        return null;
    }

    public void DeleteAllClusters() {
        // Only the cluster table is emptied; the settings in aiValue and the address fields stay
        // as they are.
        _htClusters.clear();
    }

    /**
     * Puts every value back to its default, keeping the nfa, and sends them to the kernel.
     */
    public void RestoreExeDefaults() {
        // sNfa is left as it is. clearSetFlags() runs before setStatus() so that older errors do
        // not stop the defaults from reaching the kernel, and any new errors remain for
        // printErrors().
        aiValue = (int[]) aiDefault.clone();
        sClientGateway = "0.0.0.0";
        sPortType = "both";
        bBuffering = false;
        clearSetFlags();
        setStatus();
    }
}
