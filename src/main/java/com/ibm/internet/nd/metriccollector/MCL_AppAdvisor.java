package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.advisors.ADV_Thread;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.consultant.CSL_Metric;
import com.ibm.internet.nd.consultant.CSL_Target;
import com.ibm.internet.nd.consultant.CSL_TargetSet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A metric collector: each round it connects to every target of its target set, asks its advisor
 * part (ADV_Interface) for the target's load, and keeps the loads by getKeyFor. A target that
 * cannot be connected gets -1.
 *
 *   MCL_AppAdvisor NAME ADDRESS:PORT[+ADDRESS:PORT ...] TIMEOUT [REQUEST [RESPONSE]]
 *
 * loads MCL_AppAdvisor + NAME and prints each key with its load after each round.
 */
public abstract class MCL_AppAdvisor implements ADV_Interface
{
    // Time between two rounds, in milliseconds, less getSleepFudgeFactor()
    public static final int MCL_INTERVAL_MS = 5000;

    protected String        _sMCL_Name  = "";
    protected CSL_TargetSet _oTargetSet = null;

    private String     _sVersion;
    private boolean    _bArgument;
    private CMN_Log    _oLog        = null;
    private ADV_Thread _oThread     = null;
    private boolean    _bInitialized = false;

    public MCL_AppAdvisor(String sVersion, boolean bArgument)
    {
        _sVersion  = sVersion;
        _bArgument = bArgument;
    }

    /**
     * Whether the target set's request and response strings are used at all.
     */
    public boolean requestAndResponseStrIsApplicable()
    {
        return ( false );
    }

    protected int getSleepFudgeFactor()
    {
        return ( 0 );
    }

    protected String getKeyFor(CSL_TargetSet loc_oTSet, CSL_Target loc_oT)
    {
        return ( loc_oT.getIpAddrPort() );
    }

    protected int send(String sData)
    {
        return ( _oThread.send(sData) );
    }

    /**
     * Appends to sbRecv read after read, until the end of the stream or a read that times out or
     * fails; returns the length of what came, or -1 when a read timed out or failed before
     * anything came.
     */
    protected int receive(StringBuffer sbRecv)
    {
        StringBuffer sbRead = new StringBuffer("");
        int iLen = 0;
        int iRC;
        while ( 0 < (iRC = _oThread.receive(sbRead)) ) {
            sbRecv.append(sbRead);
            iLen += iRC;
        }
        return ( (0 == iLen && 0 > iRC) ? -1 : iLen );
    }

    protected void log(String sMessage)
    {
        _oLog.write(0, sMessage);
    }

    protected boolean logLevel(int iLevel)
    {
        return ( iLevel <= _oLog.getLogLevel() );
    }

    /**
     * One round over the targets of oTargetSet; gives the loads by key.
     */
    public Hashtable collect(CSL_TargetSet oTargetSet, int iTimeout)
    {
        _oTargetSet = oTargetSet;
        if ( null == _oLog ) {
            _oLog = new CMN_Log("mcl_" + _sMCL_Name + ".log", 1000000, 1);
            log("Metric collector " + _sMCL_Name + _sVersion + " started.\n");
        }
        if ( !_bInitialized ) {
            ADV_AdvisorInitialize();
            _bInitialized = true;
        }
        Hashtable htLoads = new Hashtable();
        Enumeration e = oTargetSet.getTargets().elements();
        while ( e.hasMoreElements() ) {
            CSL_Target loc_oT = (CSL_Target) e.nextElement();
            _oThread = new ADV_Thread(_sMCL_Name, loc_oT.getPort(), loc_oT.getIpAddr(), iTimeout);
            int iLoad = _oThread.open() ? getLoad(iTimeout) : -1;
            _oThread.close();
            htLoads.put(getKeyFor(oTargetSet, loc_oT), new Integer(iLoad));
        }
        return ( htLoads );
    }

    public static void main(String[] args) throws Exception
    {
        if ( args.length < 3 ) {
            System.out.println("Usage: MCL_AppAdvisor NAME ADDRESS:PORT[+ADDRESS:PORT ...] TIMEOUT [REQUEST [RESPONSE]]");
            System.exit(1);
        }
        MCL_AppAdvisor oCollector = (MCL_AppAdvisor) Class.forName(
            "com.ibm.internet.nd.metriccollector.MCL_AppAdvisor" + args[0]).getDeclaredConstructor().newInstance();
        boolean bStrings = oCollector.requestAndResponseStrIsApplicable();
        CSL_TargetSet oTargetSet = new CSL_TargetSet();
        oTargetSet.addMetric(new CSL_Metric(args[0], (bStrings && args.length > 3) ? args[3] : "",
                                            (bStrings && args.length > 4) ? args[4] : ""));
        for ( String sTarget : args[1].split("\\+") ) {
            int iColon = sTarget.lastIndexOf(':');
            oTargetSet.addTarget(new CSL_Target(sTarget.substring(0, iColon),
                                                Integer.parseInt(sTarget.substring(iColon + 1))));
        }
        int iTimeout = Integer.parseInt(args[2]);
        while ( true ) {
            Hashtable htLoads = oCollector.collect(oTargetSet, iTimeout);
            Enumeration e = oTargetSet.getTargets().elements();
            while ( e.hasMoreElements() ) {
                String sKey = oCollector.getKeyFor(oTargetSet, (CSL_Target) e.nextElement());
                System.out.println(sKey + " " + htLoads.get(sKey));
            }
            System.out.println();
            Thread.sleep(MCL_INTERVAL_MS - oCollector.getSleepFudgeFactor());
        }
    }
}
