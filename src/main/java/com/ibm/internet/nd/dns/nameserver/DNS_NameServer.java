/*
 * Runs a DNS name server on top of the proxy base class: it keeps site-name configurations keyed
 * by name, opens a TCP listener through the base class and a UDP listener on port 53, and hands
 * each connection to a DNS_Connection. startNameServer has to succeed before stopNameServer is
 * called, because stopping uses the UDP listener without checking it for null. Request counts and
 * byte counts collected here are reported by nsStatus, getUpdateObject and toString. Site inserts
 * and deletes push update objects to the GUI through SRV_ConfigServer, and a proximity manager is
 * shared by counting its start and stop requests.
 */
package com.ibm.internet.nd.dns.nameserver;

import com.ibm.internet.nd.common.CMN_AddressTable;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.dns.DNS_Interface;
import com.ibm.internet.nd.dns.config.CFG_Server;
import com.ibm.internet.nd.dns.config.CFG_SiteName;
import com.ibm.internet.nd.dns.proximity.PRX_ProximityMgr;
import com.ibm.internet.nd.nls.NLS_Server;
import com.ibm.internet.nd.proxy.PXY_Connection;
import com.ibm.internet.nd.proxy.PXY_ConstInterface;
import com.ibm.internet.nd.proxy.PXY_Proxy;
import com.ibm.internet.nd.rmi.RMI_NameServer;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;
import com.ibm.internet.nd.rmi.RMI_Update;
import com.ibm.internet.nd.server.SRV_ConfigServer;
import com.ibm.internet.nd.server.SRV_Manager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DNS_NameServer extends PXY_Proxy implements CMN_Interface,
                                                         DNS_Interface,
                                                         PXY_ConstInterface {
    /**
     * Keys are the site names from getName and values are the CFG_SiteName entries; InsertSite,
     * DeleteSite and selectSite all go by that name key.
     */
    public Hashtable  SiteNameTable           = new Hashtable();
    public String     Version                 =
        " Version: 05.01.01.00 - 06/25/2004-18:41:49-CDT";
    public String     ConfigFileName          = null;
    protected DNS_UDPSocket oUDPListener      = null;
    private String sNsHost                    = null;
    private CMN_Log oLog                      = null;

    /**
     * Null means the server listens on all addresses: nsStatus and getUpdateObject then report
     * "ALL", and MakeScript leaves out the bindaddress clause.
     */
    private InetAddress iaBindAddress = null;

    // nameserver connections/status
    private int  iTotalRequest = 0;
    /**
     * These three counters are bumped by incTotal, incAnswered and incFailed, and only ever grow;
     * nsStatus reports them as strings and getUpdateObject copies them.
     */
    private int  iTotalAnswered = 0;
    private int  iTotalFailed = 0;

    /**
     * Counts proximity start requests minus stop requests made through PRXMgrHandler; the manager
     * is shut down when this drops back to 0, and stopNameServer resets it to 0.
     */
    private short _sNamesUsingProximity = 0;
    private PRX_ProximityMgr _ProximityMgr = null;

    private DNS_GarbageCollector _gc = null;

    /**
     * Reads the log and the local host name from SRV_ConfigServer statics, so those must be set
     * before a name server is built.
     */
    public DNS_NameServer () {
        oLog = SRV_ConfigServer.Log;
        sNsHost = SRV_ConfigServer.TheLocalHost.getHostName();
    }

    public String getNsHost() {
        return sNsHost;
    }

    public void incTotal() {
        iTotalRequest++;
    }

    public void incAnswered() {
        iTotalAnswered++;
    }

    public void incFailed() {
        iTotalFailed++;
    }

    public PRX_ProximityMgr getProximityMgr() {
        return _ProximityMgr;
    }

    /**
     * Set to true only after both listeners have started in startNameServer, and cleared by
     * stopNameServer.
     */
    private boolean bIsRunning = false;   // NS running/stopped

    public boolean isRunning() {
        return bIsRunning;
    }

    /**
     * A name already in the table is rejected with SITENAME_ALREADY_EXISTS and the table is left
     * unchanged; on success the GUI gets the site's update with action 0, then a name-server
     * update with action 2 that carries the new table.
     */
    public RMI_ResponseVector InsertSite(CFG_SiteName _temp) {

        RMI_ResponseVector errmsg = new RMI_ResponseVector();
        if(!SiteNameTable.containsKey(_temp.getName())) {
            SiteNameTable.put(_temp.getName(),_temp);
            if(oLog.getLogLevel() >= 4) {
                oLog.write(4,"CFGSN: Inserted "+
                            _temp.getName() +" into Table\n");
            }
            errmsg.addSuccess("SITENAME_ADDED",_temp.getName());
            SRV_ConfigServer.updateGUI(_temp.getUpdateObject(0));
            SRV_ConfigServer.updateGUI(getUpdateObject(2));
        }
        else {
            errmsg.addError("SITENAME_ALREADY_EXISTS");
        }
        return errmsg;
    }

    /**
     * Returns true at the first site whose proximity is on; an empty table gives false.
     */
    public boolean isNetworkProximityUsed() {
        Enumeration e = SiteNameTable.elements();
        while(e.hasMoreElements()) {
            if(((CFG_SiteName)e.nextElement()).isProximityOn())
                return true;
        }
        return false;
    }

    public RMI_ResponseVector nsStatus() {
        RMI_ResponseVector msg =  new RMI_ResponseVector();
        String rc;
        if (SRV_ConfigServer.nameserverRunning) {
            rc = NLS_Server.get("YES_UPPER");
        } else {
            rc = NLS_Server.get("NO_UPPER");
        }

        String sba = "ALL";
        if (iaBindAddress != null) {
            sba = iaBindAddress.getHostAddress();
        }

        // Arguments go in this order: host, bind address, version, running text, then the three
        // counters. The running text comes from SRV_ConfigServer.nameserverRunning, not from
        // bIsRunning.
        msg.addInfo("NAMESERVER_STATUS",
                         sNsHost,
                         sba,
                         Version,
                         rc,
                         String.valueOf(iTotalRequest),
                         String.valueOf(iTotalAnswered),
                         String.valueOf(iTotalFailed));

        return msg;
    }

    /**
     * Looks up by name, so the stored entry's host table is cleaned, not the argument's. The
     * advisors of the site, whose keys are the site name, a colon and a port, are stopped.
     */
    public RMI_ResponseVector DeleteSite(CFG_SiteName site) {

        RMI_ResponseVector errmsg = new RMI_ResponseVector();
        if (SiteNameTable.containsKey(site.getName())) {

            ((CFG_SiteName)SiteNameTable.get(site.getName())).CleanHostTable();
            SiteNameTable.remove(site.getName());

            // The key enumeration may be null, so the loop is guarded before hasMoreElements is
            // called.
            Enumeration e =  SRV_ConfigServer.TheAdvisorTable.getKeys();
            while (e != null && e.hasMoreElements()) {
                String sn = e.nextElement().toString();
                // Matching the colon keeps sites with a shared prefix apart: for site "ab", the
                // key "ab:80" matches, but for site "a" it does not, because "ab:80" does not
                // start with "a:".
                if (sn.startsWith(site.getName() + ":")) {
                    SRV_ConfigServer.stopAdvisor(SRV_ConfigServer.TheAdvisorTable.getATE(sn).getName(),sn);
                }
            }

            // This update is built from the argument, not from the stored entry that was just
            // removed.
            SRV_ConfigServer.updateGUI(site.getUpdateObject(1));
            SRV_ConfigServer.updateGUI(getUpdateObject(2));
            errmsg.addSuccess("SITENAME_REMOVED",site.getName());
        }
        else {
            errmsg.addError("UNKNOWN_SITENAME");
        }
        return errmsg;
    }

    /**
     * Each entry goes through DeleteSite, so every site also has its advisors stopped and sends
     * its own GUI updates.
     */
    public void DeleteAllSiteNames() {
        if ( null == SiteNameTable ) return;
        if (SiteNameTable.isEmpty()) return;

        Enumeration _enum = SiteNameTable.elements();
        while(_enum.hasMoreElements()) {
            DeleteSite((CFG_SiteName) _enum.nextElement());
        }
    }

    /**
     * Returns null for an unknown name; isServerConfigured treats that as not configured.
     */
    public CFG_SiteName selectSite(String _name) {

        if(SiteNameTable.containsKey(_name)) {
            if(oLog.getLogLevel() >= 4) {
                oLog.write(4,"CFGSN: selected "+_name +" from Table\n");
            }
            return (CFG_SiteName)SiteNameTable.get(_name);
        }
        else {
            if(oLog.getLogLevel() >= 4) {
                oLog.write(4,"CFGSN: selected nothing from Table\n");
            }
            return null;
        }
    }


    /**
     * The action code is passed on to each site's getUpdateObject. The new Hashtable holds those
     * update objects, keyed by name, rather than the CFG_SiteName entries themselves.
     */
    public RMI_Update getUpdateObject(int action)  {
        RMI_NameServer _temp = new RMI_NameServer(action);
        _temp.TotalRequest = iTotalRequest;
        _temp.TotalAnswered = iTotalAnswered;
        _temp.TotalFailed = iTotalFailed;
        _temp.ConfigFileName = SRV_ConfigServer.getConfigFileName();
        _temp.sNsHost = sNsHost;
        _temp.bRunning = SRV_ConfigServer.nameserverRunning;
        if (iaBindAddress != null) {
            _temp.sBindAddress = iaBindAddress.getHostAddress();
        }
        else {
            _temp.sBindAddress = "ALL";
        }

        _temp.SiteNameTable = new Hashtable();
        Enumeration _enum = SiteNameTable.elements();
        while(_enum.hasMoreElements()) {
            CFG_SiteName _temp2 = (CFG_SiteName)_enum.nextElement();
            _temp.SiteNameTable.put(_temp2.getName(),_temp2.getUpdateObject(action));
        }

        return _temp;
    }

    /**
     * Site names are separated by "+". For "s1+s2" with the server listed only under s2, s1 is
     * found but has no match, then s2 matches and the result is true. An unknown name returns
     * false at once, even if a later site would match; an empty string yields no tokens and gives
     * false.
     */
    public boolean isServerConfigured(String name, String sitenames) {

       // no site names given (null or ":"), so any server counts as configured
       if (null == sitenames || sitenames.equals(":")) return true;

       StringTokenizer st = new StringTokenizer(sitenames,"+");
       CFG_SiteName sn = null;
       Enumeration e2 = null;

       while(st.hasMoreElements()) {
           sn = selectSite(st.nextToken());
           if (null == sn) return false;
           e2 = sn.getServerSet().elements();
           while(e2.hasMoreElements()) {
              if  (((CFG_Server)e2.nextElement()).getAddress().equals(name)) return true;
           }
       }

       return false;
    }

    /**
     * The start command is written only while the name server is running, with bindaddress added
     * if one is set; each site's own script text is appended after it, in table order.
     */
    public String MakeScript() {
       String _temp = "";
       String cmd   =  SRV_ConfigServer.getControlCommand();
       if (SRV_ConfigServer.nameserverRunning) {
           _temp += "\n\n" + cmd + " " + "nameserver" + " " +
                    "start";
           if (iaBindAddress != null) {
               _temp += " bindaddress "
                    + iaBindAddress.getHostAddress();
           }
       }
        Enumeration _enum = SiteNameTable.elements();
        while(_enum.hasMoreElements()) {
            _temp+=((CFG_SiteName) _enum.nextElement()).MakeScript();
        }
        return _temp;
    }

    /**
     * A bind address that will not resolve returns false before anything has started. Each later
     * failure clears iaBindAddress, so status then reports "ALL" again.
     */
    public boolean startNameServer(String ba) {
       // bStopNow comes from the base class; clearing it lets handleState accept connections again
       // after an earlier stop.
       bStopNow = false;

       String s = "";
       boolean status;
       if (null != ba) {
           try {
               iaBindAddress = InetAddress.getByName(CMN_AddressTable.getHostAddress(ba));
           } catch (UnknownHostException ex) {
               return false;
           }

       }
       // The TCP side is started first on the standard DNS port 53, using the resolved bind
       // address or null for all addresses.
       status = super.startQueueandSuper(53, iaBindAddress, SRV_ConfigServer.Log);
       if (!status) {
           oLog.write(0,
                          "DNS_NameSErver.startNameServer startQueueandSuper failed\n");
           iaBindAddress = null;
           return false;
       }

       // Start listner on host and this port for incoming connection
       status = super.listen4Connection();
       if (!status) {
           oLog.write(0,
                          "DNS_NameSErver.startNameServer listen4Connection failed\n");
           iaBindAddress = null;
           return false;
       }

       // The UDP listener uses the same port and bind address as the TCP side.
       oUDPListener = new DNS_UDPSocket(53, this, iaBindAddress, SRV_ConfigServer.Log);
       // A null receive socket means the UDP bind did not succeed: the TCP listener is stopped.
       if (null == oUDPListener || null == oUDPListener.oReceiveSocket) {
           super.stopProxy();
           oUDPListener = null;
           oLog.write(0,
                          "DNS_NameSErver.startNameServer new DNS_UDPSocket failed\n");
           iaBindAddress = null;
           return false;
       }
       oUDPListener.start();

       // A new garbage collector is made on each start, because stopNameServer sets _gc back to
       // null.
       if (null == _gc) {
           _gc = new DNS_GarbageCollector(this);
       }

       bIsRunning = true;

       // If any site uses proximity, the manager component is started with a "start" token when it
       // is not already running, and one proximity use is then counted.
       if (isNetworkProximityUsed()) {

           RMI_ResponseVector rv = new RMI_ResponseVector();

           if (!SRV_ConfigServer.managerRunning) {
               StringTokenizer st =
                   new StringTokenizer("start");
               RMI_ResponseVector tmprv = SRV_Manager.handle(st);
               rv.addVector(tmprv);
           }

           PRXMgrHandler(0, rv);
       }

       return true;
    }

    /**
     * Shuts down in this order: proximity manager, garbage collector, TCP proxy, UDP listener. It
     * then blocks the caller for 5 seconds.
     */
    public void stopNameServer() {

       if (_ProximityMgr != null) {
           _ProximityMgr.shutdown();
           _ProximityMgr = null;
           _sNamesUsingProximity = 0;
       }

       if (_gc != null) {
           _gc.shutdown();
           _gc = null;
       }

       super.stopProxy();
       oUDPListener.cleanupAndStop();
       oUDPListener = null;
       iaBindAddress = null;
       bIsRunning = false;
       try {
           Thread.sleep(5000);
       }
       catch (Exception e) {}
       return;
    }

    // goes here for every connection
    public boolean handleState(PXY_Connection oConn) {
       // Once bStopNow is set, every connection returns false without being handled.
       if ( true == bStopNow ) return false;

       return ((DNS_Connection) oConn).handleState();
    }

    /**
     * TCP connections are built from the accepted socket.
     */
    public PXY_Connection makePXYConnection(Socket s, CMN_Log oLog) {
       return new DNS_Connection(s, this, oLog);
    }

    /**
     * UDP connections get the UDP listener as well as the packet.
     */
    public PXY_Connection makePXYConnection(DatagramPacket d, CMN_Log oLog) {
       return new DNS_Connection(d, this, oUDPListener, oLog);
    }

    public String getProtocol()
    {
      return "DNS";
    }

    /**
     * 0 means start and any other value means stop. With two starts the count is 2 and there is
     * one manager; the first stop leaves 1 and keeps it, the second stop reaches 0 and shuts it
     * down.
     */
    public void PRXMgrHandler(int start0_stop1, RMI_ResponseVector rv) {
        if (start0_stop1 == 0) {
            if (_ProximityMgr == null) {
                _ProximityMgr = new PRX_ProximityMgr();
                SRV_ConfigServer.log("Proximity Manager started successfully.\n");
            }
            _sNamesUsingProximity++;
        }
        else { // stop command
            _sNamesUsingProximity--;
            if (_sNamesUsingProximity == 0 && _ProximityMgr != null) {
                _ProximityMgr.shutdown();
                _ProximityMgr = null;
                SRV_ConfigServer.log("Proximity Manager stopped successfully.\n");
            }
        }
    }

    //  Throughput counters used to report bytes/sec; they are not
    //  thread synchronized.
    private static long lBytesFromClient = 0, lBytesToClient = 0,
    lBytesFromServer = 0, lBytesToServer = 0;
    /**
     * These counters are static, so every DNS_NameServer instance adds to the same totals.
     */
    public void updateByteMovedFromClient(int n) { lBytesFromClient += n; }
    public void updateByteMovedToClient(int n) { lBytesToClient += n; }
    public void updateByteMovedFromServer(int n) { lBytesFromServer += n; }
    public void updateByteMovedToServer(int n) { lBytesToServer += n; }

    private long lOldBFC=0, lOldBTC=0, lOldBFS=0, lOldBTS=0, lTimeLast=0;
    /**
     * Rates are bytes since the previous call divided by whole elapsed seconds, e.g. 5000 bytes
     * over 2.7 s gives lSec 2 and 2500 b/s; calls less than a second apart count as 1 s. Each call
     * moves the baseline, so calling it changes the next report. On the first call lTimeLast is 0,
     * so lSec spans the whole epoch and the rates come out near zero.
     */
    public String toString() {

        // Elapsed time is whole seconds by integer division, floored at 1 so the rate never
        // divides by zero.
        long lTimeNow = System.currentTimeMillis(), lSec = Math.max(1, (lTimeNow - lTimeLast)/1000);
        lTimeLast = lTimeNow;

        long lNewBFC = lBytesFromClient - lOldBFC;
        long lNewBTC = lBytesToClient - lOldBTC;
        long lNewBFS = lBytesFromServer - lOldBFS;
        long lNewBTS = lBytesToServer - lOldBTS;

        lOldBFC = lBytesFromClient;
        lOldBTC = lBytesToClient;

        lOldBFS = lBytesFromServer;
        lOldBTS = lBytesToServer;

        // Prints the running totals next to the rates since the last call, followed by the base
        // class's own toString text.
        return (new StringBuffer("DNS")
                .append("\n Cumulative, bytes/sec since last report\n")
                .append(" lBytesFromClient =").append(lBytesFromClient)
                .append(", b/s=").append((double) lNewBFC / lSec)
                .append("\n lBytesToClient   =").append(lBytesToClient)
                .append(", b/s=").append((double) lNewBTC / lSec)
                .append("\n lBytesFromServer =").append(lBytesFromServer)
                .append(", b/s=").append((double) lNewBFS / lSec)
                .append("\n lBytesToServer   =").append(lBytesToServer)
                .append(", b/s=").append((double) lNewBTS / lSec)
                .append("\n")
                .append(super.toString()))
                .toString();
    }
}
