/*
 * Runs an RMI agent that keeps a shared, static cache of requested metrics and answers ping
 * requests. main checks the six arguments and builds the agent. The constructor opens the log,
 * starts the ping agent and the metric runner thread, opens the socket interface and creates the
 * authentication object. Remote clients call AgentGetMetrics, which answers from the cache and
 * adds unknown metrics to it with value -1. The static runScript drops cache entries that have
 * gone unrequested for too long and refreshes the rest by running scripts through the socket
 * interface. The simonSez flag gates the remote calls, and AgentStop clears it before shutting
 * down.
 */
package com.ibm.internet.nd.sma;

import com.ibm.internet.nd.common.CMNSocketInterface;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.common.CMN_MetricData;
import com.ibm.internet.nd.common.CMN_OSInfo;
import com.ibm.internet.nd.common.CMN_Utilities;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * <p>Description: RMI metric server agent
 * 
 */
public class SMA_Agent extends UnicastRemoteObject 
                       implements        SMA_AgentInterface, 
   		                                SMA_VersionInterface {

   /**
    * RMI service name
    */
	public final static String SMA_RMI_NAME    = "SMA_RMI";
	
   /**
    * Log name
    */
   public final static String SMA_LOG_NAME   = "agent.log";
      
      
   static ArrayList  lRequestmetrics = new ArrayList();
   /**
    * Cache keyed by metric name and shared by AgentGetMetrics and runScript; each entry's metric
    * time holds when it was last requested, which runScript uses to expire it.
    */
   static Hashtable  htMetrics    = new Hashtable();
   /**
    * Prefix joined directly to a metric name with no separator added, so it should end with the
    * separator for script paths to resolve inside it.
    */
   static String     _sScriptDirectory;
   static int        _iCommandCount;
   /**
    * Cleared only by AgentStop; after that, addCallback, AgentDoPing and AgentGetMetrics do
    * nothing.
    */
   static boolean    simonSez    = true;

   /**
    * Static so the static runScript can fetch metric values through it.
    */
   static CMNSocketInterface socketInterface;
   
   // Private member variables
   private boolean            _bInitialized;
   private int                _iRmiPort;
   private String             _sRmiAddress;
   private String             _sKeysDirectory;
   /**
    * Static because runScript and the ping classes write through SMA_Agent._oLog.
    */
   static CMN_Log             _oLog;
   private Signature          _oSignature;
   private SMA_Authenticate   _oAuthenticate;
   private SMA_RunMetrics     _oMetricRunner;
   private SMA_PingAgent      _oPingAgent;
         
// Public methods
   // Get methods
   public int getRmiPort() {
   	return _iRmiPort;
   }
   public boolean getInitialized() {
   	return _bInitialized;
   }
   public CMN_Log getCmnLog() {
   	return _oLog;
   }
   public String getKeysDirectory() {
   	return _sKeysDirectory;
   }
   /**
    * Points the ping agent at the client's registry so that ping results can be sent back through
    * its "CCI" callback object.
    */
   public void addCallback (String serverName, int serverRMIPort)
           throws RemoteException {
      if (simonSez) {
         _oPingAgent.setCallback(serverName,serverRMIPort);
      }
   }
   
   /**
    * The ping agent records the request and starts a timer thread, so this call returns before the
    * ping completes.
    */
   public void AgentDoPing (SMA_pingElement pingElement)
           throws RemoteException {
      if (simonSez) {
         _oPingAgent.doPing(pingElement);
      }
   }

   /**
   *  Method:  AgentGetMetrics
   *
   *  Purpose:  processes metric request
   *            a given a list of metrics 
   *            obtains them from the Metric
   *            Agent.  This is accomplished as follows
   *            1) If a metric is in the cache, its cached
   *               value is passed through to the client and
   *               the cache expiration is reset.
   *            2) If an entry is not present, then a new
   *               Metric cache entry is made and the metric
   *               is passed through to the client with its
   *               value indicated as not set.
   */
   public Hashtable AgentGetMetrics(Hashtable htRequestedMetrics)
                 throws RemoteException {
      // Fills in the requested entries in place and returns the same table, so the client gets
      // back its own keys with values filled in.
      CMN_MetricData   mlE;
      Date             dDate;
      if (simonSez) {
         dDate = new Date();
         // Go through each requested metric
         // check the cache for a valid metric else
         // move the metric.
         Enumeration enumeration = htRequestedMetrics.elements();
         while (enumeration.hasMoreElements()) {
            mlE = (CMN_MetricData) enumeration.nextElement();
            // A cache hit resets the entry's time, so metrics that clients keep asking for are
            // never expired by runScript.
            if (htMetrics.containsKey(mlE.sMetricName)){
               // Find Metric in Cache
               CMN_MetricData mlT = (CMN_MetricData)htMetrics.get(mlE.sMetricName);
               // Pass Value through to client
               mlE.iMetricValue = mlT.iMetricValue;
               // Reset cache expiration.
               mlT.setMetricTime(dDate.getTime());
               // Checking the level first avoids building the message string when it would not be
               // written.
               if (5 <= _oLog.getLogLevel())
                  _oLog.write (5, 
                               "AgentGetMetrics mlE.sMetricName =" + mlE.getName()
                               + " mlE.iMetricValue=" + mlE.getMetricLoad() + "\n");
            }
            else { // not in cache
               // Place in cache
               mlE.setMetricTime(dDate.getTime());
               // The cached object is the request entry itself, so setting -1 on the next line
               // also marks the cached value as unset until runScript fills it; for example, a
               // first request for "cpu" returns -1, and later requests return the script's
               // result.
               htMetrics.put(mlE.sMetricName, mlE);
               mlE.iMetricValue = -1; // indicate metric not set
               if (5 <= _oLog.getLogLevel())
                  _oLog.write (5, 
                               "AgentGetMetrics key not found mlE.sMetricName =" + mlE.getName()
                               + " mlE.iMetricValue=" + mlE.iMetricValue + "\n");
            }
         }
      }
      return htRequestedMetrics;            
   }
   /**
    * The flag is cleared first so that new remote calls become no-ops; terminator then polls every
    * two seconds until no ping requests are outstanding before the JVM exits.
    */
   public void AgentStop() throws RemoteException {
      simonSez = false;
      _oPingAgent.terminator();
      _oLog.write (0,"Metric Server shut down completed.\n");
      System.exit(0);
   }

   
// Constructor(s)   
   public SMA_Agent(int       iPort,
                    int       iLogLevel, 
                    int       iLogSize, 
                    String    sLogDirectory,
                    String    sKeysDirectory,
                    String    sScriptDirectory) throws RemoteException {
      
      
      // Failures are reported through _bInitialized, not by throwing, and main checks that flag
      // after construction.
      try {  
      	// First, start the Log Manager.  Must be first!
         _bInitialized = true;
         _oLog = new CMN_Log (sLogDirectory + SMA_LOG_NAME,
                              iLogSize, iLogLevel);
         // If the log did not open, return before anything else, since every later step and both
         // catch blocks write to the log.
         if (false == _oLog.getInitialized()) {
            _bInitialized = false;
            return;
         }

         // Write Startup string to log 
         _oLog.write (0,"Agent has been started.\n");

         _iCommandCount    = 0;
         _iRmiPort         = iPort;
         // Must follow log creation, because findRmiAddress logs when the address comes from a
         // system property.
         _sRmiAddress      = findRmiAddress();
         _sKeysDirectory   = sKeysDirectory;
         _sScriptDirectory = sScriptDirectory;

         _oLog.write (0,
                      "\n  Agent" + VERSION + "\n"
                      + "  Operating System..."
                      + CMN_OSInfo.getInstance().getOS() + "\n"
                      + "  OS Version........."
                      + CMN_OSInfo.getInstance().getOSVersion() + "\n"
                      + "  Local Host........."
                      + InetAddress.getLocalHost() + "\n"
                      + "  Java Version......."
                      + System.getProperty("java.version") + "\n"
                      + "  Log Level.........." + iLogLevel + "\n"
                      + "  Log Size..........." + iLogSize + "\n"
                      + "  RMI Port..........." + _iRmiPort + "\n"
                      + "  RMI Address........" + _sRmiAddress + "\n"
                      + "  Key Directory......" + _sKeysDirectory + "\n"
                      + "  Script Directory..." + _sScriptDirectory + "\n");
                      
          // Construct ping agent object
         _oPingAgent = new SMA_PingAgent();
         // Construct and Start Metric Runner Thread
         _oMetricRunner = new SMA_RunMetrics();
         // Started before the socket interface below is initialized.
         _oMetricRunner.start();

         socketInterface = new CMNSocketInterface();
         CMNSocketInterface.initialize();

         // Construct authentication object last: it binds the agent for its clients
         _oAuthenticate = new SMA_Authenticate(this);

         return;
      }
      catch (Exception e) {
         _oLog.write (0,"Unable to create agent: " + e.toString() + "\n");
         _bInitialized = false;
         return;
      }
      catch (Error e) {
         _oLog.write (0,"Unable to start registry on specified port: " 
                            + e.toString() + "\n");
         _bInitialized = false;
         return;
      }
   }
   
   /**
    * Works in three passes over the cache: it removes entries whose last request is more than
    * maxAge ms old, runs the script for each remaining entry, then logs the results. For example,
    * with maxAge 60000, an entry last requested 90 seconds ago is removed and not run.
    */
   public static void runScript(long maxAge) {
      Date   dDate;
      CMN_MetricData mlT;

      _oLog.write(2,"Entered SMA_Agent.runScript ....\n");
      // An empty cache means no client has asked for anything, so no script is run.
      if(htMetrics.isEmpty() == true)
      {
         _oLog.write(3,"SMA_Agent.runScript htMetrics list is empty ....\n");
         return;
      }
      else
      {
         _oLog.write(3,"SMA_Agent.runScript checking htMetrics....\n");
      }

      dDate = new Date();
      Enumeration enumeration = htMetrics.elements();
      while (enumeration.hasMoreElements()) {
         mlT = (CMN_MetricData) enumeration.nextElement();
         _oLog.write(3,"SMA_Agent.runScript htMetrics entry is "+mlT.sMetricName+"\n");

         /* Cache entry has expired */
         if ((dDate.getTime() - mlT.getMetricTime())> maxAge)
         {
            _oLog.write(3,"SMA_Agent.runScript removing expired metric entry: " + mlT.sMetricName+"\n");
            htMetrics.remove(mlT.sMetricName);
         }
      }
      
      //Go through the Hashtable and call scripts for those entries that are present.
      enumeration = htMetrics.elements();
      while (enumeration.hasMoreElements()) {
         mlT = (CMN_MetricData) enumeration.nextElement();
         _oLog.write(3,"SMA_Agent.runScript running script: " + mlT.sMetricName + "\n");

         // A name that resolves outside the script directory is not run, and its value is set to
         // the unset marker -1.
         if (!isInScriptDirectory(mlT.sMetricName))
         {
            _oLog.write(0,"SMA_Agent metric script is outside the script directory: "
                        + mlT.sMetricName + "\n");
            mlT.iMetricValue=-1;
            continue;
         }

         try
         {
            // The script path is the directory prefix plus the metric name, and the socket
            // interface returns the metric value for it.
            mlT.iMetricValue = socketInterface.getMetric (_sScriptDirectory + mlT.sMetricName);
            _oLog.write(3,"MetricValue returned is " + mlT.iMetricValue+"\n");
         }
         catch (NumberFormatException nfe) 
         {
            _oLog.write(0,"SMA_Agent Integer.parseInt exception:" + "\n" +
                        "..." + nfe.toString() + "\n");     
            // Any failure leaves -1, the same marker AgentGetMetrics uses for a metric that has no
            // value yet.
            mlT.iMetricValue=-1;
         }
         catch (Exception rt) 
         {
            _oLog.write(0,"SMA_Agent Runtime exception:" + "\n" +
                        "..." + rt.toString() + "\n");     
            mlT.iMetricValue=-1;
         } 

      }

      System.gc();
      enumeration = htMetrics.elements();
      while (enumeration.hasMoreElements()) {
         mlT = (CMN_MetricData) enumeration.nextElement();
         _oLog.write (3,"CMN_MetricData entry: " +
                      mlT.sMetricName + " " + mlT.iMetricValue + "\n");
      }
  }    
   
   // Methods within this class
   private static boolean isInScriptDirectory(String sMetricName) {
      // With no name there is no script path to check, so the check fails.
      if (null == sMetricName) {
         return false;
      }
      try {
         // Appending "x" and taking the parent yields the directory itself when the prefix ends in
         // a separator, for example "/opt/scripts/" gives "/opt/scripts"; without the separator,
         // "/opt/scripts" gives "/opt".
         File base = new File(_sScriptDirectory + "x").getAbsoluteFile().getParentFile();
         String sBase = base.getCanonicalPath();
         // The trailing separator stops a sibling such as "/opt/scripts2" from passing the prefix
         // test for "/opt/scripts".
         if (!sBase.endsWith(File.separator)) {
            sBase = sBase + File.separator;
         }
         // Canonical form resolves ".." and symbolic links, so a name such as "../bin/x" resolves
         // outside the base and is rejected.
         String sTarget = new File(_sScriptDirectory + sMetricName).getCanonicalPath();
         return sTarget.startsWith(sBase);
      }
      catch (IOException ioe) {
         return false;
      }
   }

   /**
    * Uses the java.rmi.server.hostname property when it is set, otherwise the local host name, and
    * returns null if the host cannot be resolved.
    */
   private String findRmiAddress() {
      String sTemp = null;
      sTemp = System.getProperty("java.rmi.server.hostname");
      if (null == sTemp) {
         try {
            sTemp = InetAddress.getLocalHost().getHostName();
         }
         catch (UnknownHostException uhe) {
            sTemp =  null;
         }
      }
      else {
         _oLog.write (0,"RmiAddress " + sTemp + " found as property.\n");
      }
      return sTemp;
   }

   // Main method
   public static void main(String[] Arguments) {
      
      int        iPort              = 0;
      int        iLogLevel          = 0;
      int        iLogSize           = 0;
      SMA_Agent   oServer; 
      
      oServer = null;
      // Get configuration information
      if (Arguments.length < 6) {
          // Exit program 
          System.out.println ("Error: arguments missing for agent.");
          System.exit(0);
      }
      else {
          // The arguments are, in order: port, log level, log size, log directory, keys directory
          // and script directory. A value of -6 from StringToInt is treated as a parse failure.
          iPort = CMN_Utilities.StringToInt (Arguments[0]);
          // The port must lie between 1 and 65535. Log level and log size are checked only against
          // -6.
          if (-6 == iPort
              || 1 > iPort 
              || 65535 < iPort) {
              System.out.println ("Error: invalid port specified.");
              System.exit(0);
          }
          iLogLevel = CMN_Utilities.StringToInt(Arguments[1]);
          if (-6 == iLogLevel) {
              System.out.println ("Error: invalid log level specified.");
              System.exit(0);
          }
          iLogSize = CMN_Utilities.StringToInt (Arguments[2]);
          if (-6 == iLogSize) {
              System.out.println ("Error: invalid log size specified.");
              System.exit(0);
          }
         
          // Instantiate server on the specified port
            try {

            oServer = new SMA_Agent(iPort, iLogLevel, iLogSize, 
                                    Arguments[3], Arguments[4],Arguments[5]);
         }
         catch (RemoteException re) {
              System.out.println ("Error: unable to create metric server on port " + iPort);
              System.exit(0);
         }
         // Reached only when the constructor did not throw, since the RemoteException path exits,
         // so oServer is not null here.
         if (false == oServer.getInitialized()) {
            System.out.println ("Error: unable to start metric server.");
              System.exit(0);
         }
         
      }
   return;
   }
}
