/*
 * Keeps the server program's state in static fields and runs text commands on it. main checks the
 * mode word, calls init to build the log, executor, manager, host table and, in ssr mode only, the
 * nameserver, then hands each line of standard input to execute until input ends. execute picks a
 * handler by the first word and every handler gives back an RMI_ResponseVector whose messages
 * become the printed text. init must run before execute or anything that logs, since Log and most
 * other statics are null until then.
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.advisors.ADV_Base;
import com.ibm.internet.nd.common.CMNExecutor;
import com.ibm.internet.nd.common.CMNKernelInterface;
import com.ibm.internet.nd.common.CMNPort;
import com.ibm.internet.nd.common.CMNServer;
import com.ibm.internet.nd.common.CMNSocketInterface;
import com.ibm.internet.nd.common.CMN_AddressTable;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_Log;
import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.dns.config.CFG_SiteName;
import com.ibm.internet.nd.dns.nameserver.DNS_NameServer;
import com.ibm.internet.nd.manager.MGR_Manager;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;
import com.ibm.internet.nd.rmi.RMI_Update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The server program: its state, and the start that reads commands from standard input, one a
 * line, and prints what each gives back.
 *
 *   SRV_ConfigServer knd|wte [wpl]|ssr
 */
public class SRV_ConfigServer implements CMN_Interface
{
  /**
   * init opens this log with a size of 1000000 and level 1.
   */
  public static final String SRV_LOG_NAME = "server.log";

  public static CMN_Log            Log;
  public static InetAddress        TheLocalHost;
  public static CMNExecutor        TheExecutor;
  public static CMNSocketInterface socketapi;
  public static CMNKernelInterface api;
  public static SRV_HighAvail      HaMonitor;
  public static MGR_Manager        manager;
  public static SRV_LogWriter      logWriter;
  public static SRV_HostTable      TheHostTable;
  /**
   * Made when the class loads and never replaced by init, so advisors stay listed across a second
   * init call.
   */
  public static SRV_AdvisorTable   TheAdvisorTable = new SRV_AdvisorTable();
  /**
   * Null outside ssr mode; execute only reaches the nameserver, sitename and file commands in ssr
   * mode.
   */
  public static DNS_NameServer     TheNameServer;

  /**
   * init clears all three; advisor start needs managerRunning, and nameserverCommand sets and
   * clears nameserverRunning.
   */
  public static boolean executorRunning   = false;
  public static boolean managerRunning    = false;
  public static boolean nameserverRunning = false;
  public static boolean bWPL              = false;
  public static int     iConfigRefreshInterval = 0;

  // 0 knd, 1 wte, 2 ssr
  private static int    iMode;
  /**
   * Set only by a file save that succeeds.
   */
  private static String sConfigFileName = null;

  public static boolean modeKND()
  {
    return 0 == iMode;
  }

  public static boolean modeWTE()
  {
    return 1 == iMode;
  }

  public static boolean modeSSR()
  {
    return 2 == iMode;
  }

  /**
   * The command word that may begin a line, as in a saved script.
   */
  public static String getControlCommand()
  {
    // execute skips this word when a line begins with it, so lines of a saved script run as they
    // are.
    return "dscontrol";
  }

  public static String getConfigFileName()
  {
    return sConfigFileName;
  }

  public static void log(String sMessage)
  {
    Log.write(1, sMessage);
  }

  /**
   * No program watches the configuration here, so an update is only logged.
   */
  public static void updateGUI(RMI_Update update)
  {
    // Level 3, so updates appear only when the log level is at least 3.
    Log.write(3, "Update: " + update + "\n");
  }

  /**
   * Stops the advisor of key when it has that name.
   */
  public static RMI_ResponseVector stopAdvisor(String sName, String sKey)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    ADV_Base advisor = TheAdvisorTable.getATE(sKey);
    // The key alone finds the advisor; the name must also match, ignoring case, so a stop with
    // another name leaves it running and reports it as not running.
    if (null == advisor || !advisor.getName().equalsIgnoreCase(sName))
    {
      rv.addError("ADVISOR_NOT_RUNNING", sName, sKey);
      return rv;
    }
    // Stopped before it leaves the table.
    advisor.stopAdvisor();
    TheAdvisorTable.remove(sKey);
    log("Advisor " + sName + " stopped on " + sKey + ".\n");
    rv.addSuccess("ADVISOR_STOPPED", sName, sKey);
    return rv;
  }

  public static RMI_ResponseVector stopAdvisors()
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    Enumeration e = TheAdvisorTable.getKeys();
    while (e.hasMoreElements())
    {
      String sKey = (String) e.nextElement();
      // Each advisor is stopped under its own name, so the name check in stopAdvisor passes, and
      // all messages are merged into one vector.
      rv.addVector(stopAdvisor(TheAdvisorTable.getATE(sKey).getName(), sKey));
    }
    return rv;
  }

  /**
   * The source address for a wide area server; no wide area server exists in this program.
   */
  public static int getNicAddrWand(int iTarget)
  {
    return 0;
  }

  /**
   * advisor start|stop|report NAME CLUSTER:PORT. start loads the class ADV_ + NAME and needs the
   * manager running.
   */
  private static RMI_ResponseVector advisorCommand(StringTokenizer st)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    // 0 start, 1 stop, 2 report; any other answer fails the start check below and gives
    // INVALID_COMMAND.
    int iCommand = CMN_Utilities.ParseArguments(st.nextToken(), "start stop report");
    // The name is lowercased because it becomes part of the class name: advisor start HTTP c1:80
    // loads ADV_http.
    String sName = st.nextToken().toLowerCase(), sKey = st.nextToken();
    // Looked up before the subcommand is chosen, since report and start both need it.
    ADV_Base advisor = TheAdvisorTable.getATE(sKey);
    if (1 == iCommand)
      return stopAdvisor(sName, sKey);
    if (2 == iCommand)
    {
      if (null == advisor || !advisor.getName().equalsIgnoreCase(sName))
        rv.addError("ADVISOR_NOT_RUNNING", sName, sKey);
      else
      {
        rv.addInfo("ADVISOR_REPORT", advisor.getName(), sKey);
        // Each server's load becomes its own info line.
        Hashtable htLoads = advisor.getLoads();
        for (Enumeration e = htLoads.keys(); e.hasMoreElements();)
        {
          String sServer = (String) e.nextElement();
          rv.addInfo("ADVISOR_REPORT_SERVER", sServer, htLoads.get(sServer).toString());
        }
      }
      return rv;
    }
    // The port is the text after the last colon; no colon (-1) or a colon first (0) gives -6,
    // which fails the range check. For c1:80 the port is 80 and the cluster c1.
    int iColon = sKey.lastIndexOf(':');
    int iPort = (iColon < 1) ? -6 : CMN_Utilities.StringToInt(sKey.substring(iColon + 1));
    // The checks run in this order and only the first failure is reported.
    if (0 != iCommand)
      rv.addError("INVALID_COMMAND", "advisor");
    else if (!managerRunning)
      rv.addError("MANAGER_NOT_RUNNING");
    else if (null != advisor)
      rv.addError("ADVISOR_ALREADY_RUNNING", advisor.getName(), sKey);
    else if (iPort < 1 || iPort > 65535)
      rv.addError("INVALID_PORT", sKey);
    else
    {
      try
      {
        // Any failure to find, build or cast the class reports INVALID_ADVISOR and leaves the
        // table as it was.
        advisor = (ADV_Base) Class.forName("com.ibm.internet.nd.advisors.ADV_" + sName)
          .getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
        rv.addError("INVALID_ADVISOR", sName);
        return rv;
      }
      // Put in the table before it starts, under the full key; startAdvisor gets the part before
      // the last colon as the cluster.
      TheAdvisorTable.put(sKey, advisor);
      advisor.startAdvisor(sKey.substring(0, iColon), iPort);
      log("Advisor " + sName + " started on " + sKey + ".\n");
      rv.addSuccess("ADVISOR_STARTED", sName, sKey);
    }
    return rv;
  }

  /**
   * Sets up the state of the server program for a mode (0 knd, 1 wte, 2 ssr).
   */
  public static void init(int iNewMode, boolean bNewWPL) throws UnknownHostException
  {
    // iMode is not checked here; main passes only 0, 1 or 2.
    iMode        = iNewMode;
    bWPL         = bNewWPL;
    executorRunning = managerRunning = nameserverRunning = false;
    Log          = new CMN_Log(SRV_LOG_NAME, 1000000, 1);
    TheLocalHost = InetAddress.getLocalHost();
    TheExecutor  = new CMNExecutor(false);
    socketapi    = new CMNSocketInterface();
    CMNSocketInterface.initialize();
    api          = new CMNKernelInterface();
    HaMonitor    = new SRV_HighAvail();
    manager      = new MGR_Manager();
    logWriter    = new SRV_LogWriter();
    TheHostTable = new SRV_HostTable();
    // Only ssr mode has a nameserver; the ssr-only commands rely on this being non-null.
    TheNameServer = modeSSR() ? new DNS_NameServer() : null;
    log("Server started in mode " + iMode + ".\n");
  }

  /**
   * Runs one command line and gives back its messages, one a line.
   */
  public static String execute(String sLine)
  {
    // Runs of spaces and tabs give no empty tokens.
    StringTokenizer st = new StringTokenizer(sLine, " \t");
    RMI_ResponseVector rv = new RMI_ResponseVector();
    // A blank line prints nothing, not even a message.
    if (!st.hasMoreTokens())
      return "";
    String sWord = st.nextToken();
    try
    {
      // A line holding only the control word throws here and gives MISSING_ARGUMENTS.
      if (sWord.equals(getControlCommand()))
        sWord = st.nextToken();
      // nameserver, sitename and file are the nameserver's commands, in ssr mode
      int iCommand = CMN_Utilities.ParseArguments(sWord, "executor manager cluster port server advisor nameserver sitename file");
      // Positions 6 to 8 are the nameserver's words; outside ssr mode they become -1 and so
      // INVALID_COMMAND, which keeps the null TheNameServer from being used.
      if (iCommand > 5 && !modeSSR())
        iCommand = -1;
      switch (iCommand)
      {
        case 0:
          rv = SRV_Executor.handle(st);
          break;
        case 1:
          rv = SRV_Manager.handle(st);
          break;
        case 2: // cluster add CLUSTER
          if (0 != CMN_Utilities.ParseArguments(st.nextToken(), "add"))
            rv.addError("INVALID_COMMAND", sLine);
          else
            rv = TheExecutor.addCluster(st.nextToken());
          break;
        case 3: // port add CLUSTER:PORT
          if (0 != CMN_Utilities.ParseArguments(st.nextToken(), "add"))
            rv.addError("INVALID_COMMAND", sLine);
          else
          {
            // The cluster is the text before the colon and the port after it; a missing port
            // throws and gives MISSING_ARGUMENTS.
            StringTokenizer stPort = new StringTokenizer(st.nextToken(), ":");
            rv = TheExecutor.addPort(stPort.nextToken(), stPort.nextToken());
          }
          break;
        case 4:
          // In ssr mode server adds servers to a site name; otherwise it works on a cluster port.
          rv = modeSSR() ? siteServerCommand(st) : serverCommand(st, sLine);
          break;
        case 5:
          rv = advisorCommand(st);
          break;
        case 6:
          rv = nameserverCommand(st);
          break;
        case 7:
          rv = sitenameCommand(st);
          break;
        case 8: // file save FILE
          if (0 != CMN_Utilities.ParseArguments(st.nextToken(), "save"))
            rv.addError("INVALID_COMMAND", sLine);
          else
            rv = saveFile(st.nextToken());
          break;
        case -2:
          rv.addError("AMBIGUOUS_COMMAND", sWord);
          break;
        default:
          rv.addError("INVALID_COMMAND", sWord);
      }
    }
    catch (NoSuchElementException e)
    {
      rv.addError("MISSING_ARGUMENTS");
    }
    // Each message becomes one line, its key turned into text through NLS_Server.
    return rv.toString();
  }

  /**
   * server add CLUSTER:PORT:SERVER; server set CLUSTER:PORT:SERVER advisorrequest|advisorresponse
   * TEXT, TEXT being the rest of the line.
   */
  private static RMI_ResponseVector serverCommand(StringTokenizer st, String sLine)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    int iCommand = CMN_Utilities.ParseArguments(st.nextToken(), "add set");
    StringTokenizer stServer = new StringTokenizer(st.nextToken(), ":");
    // The spec must have three colon-separated parts; fewer throw and give MISSING_ARGUMENTS.
    String sCluster = stServer.nextToken(), sPort = stServer.nextToken(), sServer = stServer.nextToken();
    // SelectPort gets rv to add its messages to; a null port ends the command with only those,
    // plus INVALID_COMMAND when the subcommand was bad.
    CMNPort port = TheExecutor.SelectPort(sCluster, sPort, rv);
    if (iCommand < 0 || null == port)
    {
      if (iCommand < 0)
        rv.addError("INVALID_COMMAND", sLine);
      return rv;
    }
    if (0 == iCommand)
    {
      // addServer gives an address or null, and only a non-null address goes into the host table
      // under the name as typed.
      String sAddress = TheExecutor.addServer(port, sServer, rv);
      if (null != sAddress)
        TheHostTable.add(sServer, sAddress);
      return rv;
    }
    CMNServer server = null;
    try
    {
      // A name that cannot be resolved leaves server null and is reported as unknown.
      server = port.SelectServer(CMN_AddressTable.getHostAddress(sServer));
    }
    catch (UnknownHostException e) {} // Intentionally empty: reported as unknown below
    int iField = CMN_Utilities.ParseArguments(st.nextToken(), "advisorrequest advisorresponse");
    // An empty delimiter set makes the rest of the line one token, inner spaces kept, and trim
    // drops the space before it: advisorrequest GET / HTTP/1.0 gives GET / HTTP/1.0. With nothing
    // left it throws and gives MISSING_ARGUMENTS.
    String sText = st.nextToken("").trim();
    // An unknown server is reported before a bad field word.
    if (null == server)
      rv.addError("UNKNOWN_SERVER", sServer);
    else if (iField < 0)
      rv.addError("INVALID_COMMAND", sLine);
    else
    {
      if (0 == iField)
        server.setAdvisorRequest(sText);
      else
        server.setAdvisorResponse(sText);
      rv.addSuccess("SERVER_SET", sServer);
    }
    return rv;
  }

  /**
   * nameserver start [bindaddress ADDRESS]; nameserver stop; nameserver status.
   */
  private static RMI_ResponseVector nameserverCommand(StringTokenizer st)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    switch (CMN_Utilities.ParseArguments(st.nextToken(), "start stop status"))
    {
      case 0:
        // Stays null when no bindaddress is given and is passed on as it is.
        String sBindAddress = null;
        if (st.hasMoreTokens())
        {
          // Any word other than bindaddress after start rejects the command.
          if (0 != CMN_Utilities.ParseArguments(st.nextToken(), "bindaddress"))
          {
            rv.addError("INVALID_COMMAND", "nameserver");
            break;
          }
          sBindAddress = st.nextToken();
        }
        // The bind address is read before this check, so start with bindaddress and no address
        // fails even while running; running already is only info and starts nothing.
        if (nameserverRunning)
          rv.addInfo("NAMESERVER_ALREADY_RUNNING");
        else if (TheNameServer.startNameServer(sBindAddress))
        {
          nameserverRunning = true;
          log("Nameserver started.\n");
          rv.addSuccess("NAMESERVER_STARTED");
        }
        else
          rv.addError("NAMESERVER_START_FAILURE");
        break;
      case 1:
        if (!nameserverRunning)
          rv.addError("NAMESERVER_NOT_RUNNING");
        else
        {
          TheNameServer.stopNameServer();
          nameserverRunning = false;
          log("Nameserver stopped.\n");
          rv.addSuccess("NAMESERVER_STOPPED");
        }
        break;
      case 2:
        // Status replaces rv with the nameserver's own messages.
        rv = TheNameServer.nsStatus();
        break;
      default:
        rv.addError("INVALID_COMMAND", "nameserver");
    }
    return rv;
  }

  /**
   * sitename add NAME [proximity yes|no]; sitename remove NAME.
   */
  private static RMI_ResponseVector sitenameCommand(StringTokenizer st)
  {
    int iCommand = CMN_Utilities.ParseArguments(st.nextToken(), "add remove");
    String sName = st.nextToken();
    boolean bProximity = false;
    // Proximity is read only for add: it is true only when the word after proximity is yes. A word
    // after NAME other than proximity is consumed and ignored, and proximity with nothing after it
    // throws and gives MISSING_ARGUMENTS.
    if (0 == iCommand && st.hasMoreTokens() && 0 == CMN_Utilities.ParseArguments(st.nextToken(), "proximity"))
      bProximity = 0 == CMN_Utilities.ParseArguments(st.nextToken(), "yes no");
    if (0 == iCommand)
      return TheNameServer.InsertSite(new CFG_SiteName(sName, bProximity));
    if (1 == iCommand)
      return TheNameServer.DeleteSite(new CFG_SiteName(sName, false));
    RMI_ResponseVector rv = new RMI_ResponseVector();
    rv.addError("INVALID_COMMAND", "sitename");
    return rv;
  }

  /**
   * server add NAME:SERVER[+SERVER ...], in ssr mode.
   */
  private static RMI_ResponseVector siteServerCommand(StringTokenizer st)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    int iCommand = CMN_Utilities.ParseArguments(st.nextToken(), "add");
    StringTokenizer stServer = new StringTokenizer(st.nextToken(), ":");
    // The site is looked up before the subcommand is checked, so a missing site part throws even
    // for a bad subcommand.
    CFG_SiteName site = TheNameServer.selectSite(stServer.nextToken());
    if (0 != iCommand)
      rv.addError("INVALID_COMMAND", "server");
    else if (null == site)
      rv.addError("UNKNOWN_SITENAME");
    else
    {
      // Servers are joined by plus signs: site1:a+b adds a, then b, each adding its messages to
      // rv.
      StringTokenizer stServers = new StringTokenizer(stServer.nextToken(), "+");
      while (stServers.hasMoreTokens())
        site.addServer(stServers.nextToken(), rv);
    }
    return rv;
  }

  /**
   * Writes the commands that make the nameserver's configuration again.
   */
  private static RMI_ResponseVector saveFile(String sFile)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    try
    {
      // The file is replaced by the script's text; the name is kept only when the write succeeds.
      Files.writeString(Paths.get(sFile), TheNameServer.MakeScript());
      sConfigFileName = sFile;
      rv.addSuccess("FILE_SAVED", sFile);
    }
    catch (IOException e)
    {
      rv.addError("FILE_NOT_SAVED", sFile, e.toString());
    }
    return rv;
  }

  public static void main(String[] args) throws IOException
  {
    // No argument gives -1, so the usage is printed and the program exits with 1.
    int iNewMode = (args.length > 0) ? CMN_Utilities.ParseArguments(args[0], "knd wte ssr") : -1;
    if (iNewMode < 0)
    {
      System.out.println("Usage: SRV_ConfigServer knd|wte [wpl]|ssr");
      System.exit(1);
    }
    // wpl counts only in wte mode and only as the exact second word; otherwise it is false.
    init(iNewMode, 1 == iNewMode && args.length > 1 && args[1].equals("wpl"));

    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String sLine;
    while (null != (sLine = br.readLine()))
    {
      // Flushed after each command so its output shows at once when standard output is a pipe.
      System.out.print(execute(sLine));
      System.out.flush();
    }
    // Reached at end of input; System.exit also ends any threads the server started.
    System.exit(0);
  }
}
