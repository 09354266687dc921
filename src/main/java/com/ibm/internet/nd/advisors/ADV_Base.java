package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMNCluster;
import com.ibm.internet.nd.common.CMNPort;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_IpAddr;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.common.CMN_Ping;
import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.dns.config.CFG_Server;
import com.ibm.internet.nd.dns.config.CFG_SiteName;
import com.ibm.internet.nd.manager.MGR_Manager;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The thread that runs an advisor on a cluster and port: every interval it connects to each server
 * of that port, asks the advisor for the server's load, and gives the loads to the manager
 * (MGR_Manager.ThePortTable, by cluster:port:server and advisor). A server that cannot be
 * connected gets -1. The ping advisor connects by ICMP through CMN_Ping instead of TCP.
 */
public class ADV_Base extends Thread implements CMN_Interface
{
  static final int ADV_PING_RETRIES = 2;

  private String  sVersion;
  private int     iDefaultPort;
  private int     iInterval;
  private String  sArgument;
  private boolean bArgument;
  private boolean bCIBC = false;
  private ADV_MethodInterface oAdvisor;
  private CMN_Log oLog;
  private CMN_Ping oPing;

  private String  sCluster;
  private int     iPort;
  // the timeout of a connection and of each receive, in milliseconds
  int             iTimeout;
  private boolean bStop = false;
  private Hashtable htLoads = new Hashtable();

  /**
   * The name, version, default port, interval (seconds) and the last two arguments of an advisor.
   */
  public ADV_Base(String sName, String sVersion, int iPort, int iInterval, String sArgument,
                  boolean bArgument)
  {
    super(sName);
    this.sVersion     = sVersion;
    this.iDefaultPort = iPort;
    this.iInterval    = iInterval;
    this.sArgument    = sArgument;
    this.bArgument    = bArgument;
    this.iTimeout     = iInterval * 1000;
  }

  public void setAdvisor(ADV_MethodInterface oAdvisor)
  {
    this.oAdvisor = oAdvisor;
  }

  public void setCIBC(boolean bCIBC)
  {
    this.bCIBC = bCIBC;
  }

  public void LOGMSG(int iLevel, String sHeader, String sMessage)
  {
    if (null != oLog && iLevel <= oLog.getLogLevel())
      oLog.write(iLevel, sHeader + sMessage);
  }

  /**
   * Starts advising the servers of sCluster:iPort (in ssr mode, of the site name sCluster). The
   * advisor writes its log to NAME_PORT.log.
   */
  public void startAdvisor(String sCluster, int iPort)
  {
    this.sCluster = sCluster;
    this.iPort    = iPort;
    oLog = new CMN_Log(getName().toLowerCase() + "_" + iPort + ".log", 1000000, 1);
    LOGMSG(0, "ADV: ", getName() + sVersion + " started on " + sCluster + ":" + iPort + "\n");
    start();
  }

  /**
   * Ends the advisor; its loads leave the manager.
   */
  public synchronized void stopAdvisor()
  {
    bStop = true;
    notifyAll();
  }

  /**
   * The addresses of the servers to advise.
   */
  Vector getServers()
  {
    Vector vServers = new Vector();
    if (SRV_ConfigServer.modeSSR())
    {
      CFG_SiteName site = SRV_ConfigServer.TheNameServer.selectSite(sCluster);
      for (int i = 0; null != site && i < site.getServerSet().size(); i++)
        vServers.add(((CFG_Server) site.getServerSet().get(i)).getAddress());
      return vServers;
    }
    CMNCluster cluster = SRV_ConfigServer.TheExecutor.SelectCluster(sCluster);
    CMNPort port = (null == cluster) ? null : cluster.SelectPort(iPort);
    if (null != port)
      vServers.addAll(port.htServers.keySet());
    return vServers;
  }

  /**
   * The load of one server: -1 when it cannot be connected.
   */
  int advise(String sServer)
  {
    int iSscm = SRV_ConfigServer.modeSSR() ? 1 : 0;
    ADV_Thread thread = new ADV_Thread(sCluster, iPort, sServer, iTimeout);
    int iLoad = -1;
    if (this instanceof ADV_ping)
    {
      int iTarget = CMN_Utilities.htonl(new CMN_IpAddr(sServer).valueOf());
      if (CMN_Ping.TARGET_REACH == oPing.talkToTarget(iTarget, ADV_PING_RETRIES))
        iLoad = oAdvisor.getLoad(iSscm, thread);
    }
    else if (thread.open())
      iLoad = oAdvisor.getLoad(iSscm, thread);
    thread.close();
    LOGMSG(2, "ADV: ", sServer + ":" + iPort + " load " + iLoad + "\n");
    return iLoad;
  }

  /**
   * One round: the load of every server, kept and given to the manager.
   */
  void adviseAll()
  {
    Enumeration e = getServers().elements();
    while (e.hasMoreElements() && !bStop)
    {
      String sServer = (String) e.nextElement();
      Integer iLoad = new Integer(advise(sServer));
      synchronized (this)
      {
        if (bStop)
          break;
        htLoads.put(sServer, iLoad);
        getManagerLoads(sServer).put(getName(), iLoad);
      }
    }
  }

  private Hashtable getManagerLoads(String sServer)
  {
    String sKey = sCluster + ":" + iPort + ":" + sServer;
    synchronized (MGR_Manager.ThePortTable)
    {
      Hashtable htAdvisors = (Hashtable) MGR_Manager.ThePortTable.get(sKey);
      if (null == htAdvisors)
      {
        htAdvisors = new Hashtable();
        MGR_Manager.ThePortTable.put(sKey, htAdvisors);
      }
      return htAdvisors;
    }
  }

  /**
   * Each server with its last load.
   */
  public synchronized Hashtable getLoads()
  {
    return (Hashtable) htLoads.clone();
  }

  public void run()
  {
    oAdvisor.ADV_AdvisorInitialize();
    if (this instanceof ADV_ping)
    {
      oPing = new CMN_Ping(oLog);
      oPing.initialize();
    }
    while (!bStop)
    {
      adviseAll();
      synchronized (this)
      {
        try
        {
          if (!bStop)
            wait(iInterval * 1000L);
        }
        catch (InterruptedException e) {} // Intentionally empty
      }
    }
    if (null != oPing)
      oPing.finish();
    synchronized (this)
    {
      for (Enumeration e = htLoads.keys(); e.hasMoreElements();)
      {
        String sServer = (String) e.nextElement();
        getManagerLoads(sServer).remove(getName());
        if (getManagerLoads(sServer).isEmpty())
          MGR_Manager.ThePortTable.remove(sCluster + ":" + iPort + ":" + sServer);
      }
    }
    LOGMSG(0, "ADV: ", getName() + " stopped on " + sCluster + ":" + iPort + "\n");
  }
}
