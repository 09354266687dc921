package com.ibm.internet.nd.server;

import com.ibm.internet.nd.common.CMN_Utilities;
import com.ibm.internet.nd.rmi.RMI_ResponseVector;

import java.util.StringTokenizer;

/**
 * The usage texts of the commands.
 */
public class SRV_Help
{
  static final String EXECUTOR_COMMANDS = "start stop set status report xloglevel xlogfilter xloghead xlogtail xlogclear xaffinity xconnections xmisc configure unconfigure";

  /**
   * With bAll, the usage of every executor command; else the usage of the command named by the
   * first word of st (a unique beginning will do), or of all when it names none.
   */
  public static RMI_ResponseVector executor_help(StringTokenizer st, boolean bAll)
  {
    RMI_ResponseVector rv = new RMI_ResponseVector();
    int iCommand = -1;
    if (!bAll && st.hasMoreTokens())
      iCommand = CMN_Utilities.ParseArguments(st.nextToken(), EXECUTOR_COMMANDS);
    if (iCommand < 0)
      rv.addInfo("HELP_EXECUTOR");

    StringTokenizer stCommands = new StringTokenizer(EXECUTOR_COMMANDS, " ");
    for (int i = 0; stCommands.hasMoreTokens(); i++)
    {
      String sCommand = stCommands.nextToken();
      if (iCommand < 0 || iCommand == i)
        rv.addInfo("HELP_EXECUTOR_" + sCommand.toUpperCase());
    }
    return rv;
  }
}
