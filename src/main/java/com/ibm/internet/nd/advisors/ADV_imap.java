package com.ibm.internet.nd.advisors;

public class ADV_imap
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_IMAP_NAME              = "Imap";
  static final int ADV_IMAP_DEF_ADV_ON_PORT      = 143;
  static final int ADV_IMAP_DEF_INTERVAL         = 7; //default get load every 7 seconds

  static final long ADV_IMAP_SOCK_OPEN_TIMEOUT_MS = 1000;  // time out.  1000 = 1 second

  static final String ADV_IMAP_QUIT              = "1 logout\r\n";

  static final String PXY_ADV_LOAD_PREFIX = "load=[";
  static final String PXY_ADV_LOAD_SUFFIX = "]";

  public ADV_imap()
  {
    super(ADV_IMAP_NAME, VERSION, ADV_IMAP_DEF_ADV_ON_PORT, ADV_IMAP_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * Reads the greeting, takes an optional load=[n] value from it, then logs out. Only a failed
   * greeting receive gives -1; a missing or malformed value leaves 0.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to 0 if connect was successful, -1 for all errors.
    int iLoad    = -1;
    int iRC      = 0;


    // try to get the load statement from the server greeting
    StringBuffer sbRecv = new StringBuffer("");
    iRC = thread.receive(sbRecv);
    if (iRC >= 0)
    {
      iLoad = 0;

      String rcvdMessage = sbRecv.toString();

      int loadPrefix=rcvdMessage.indexOf(PXY_ADV_LOAD_PREFIX);

      if (loadPrefix!=-1)
      {
        // The search for the closing bracket starts after the prefix. For example, "* OK
        // load=[250] ready" yields "250", so the load is 250.
        int loadStart=loadPrefix+PXY_ADV_LOAD_PREFIX.length();
        int loadSuffix=rcvdMessage.indexOf(PXY_ADV_LOAD_SUFFIX,loadStart);

        if (loadSuffix!=-1)
        {
          int loadEnd=loadSuffix;
          String loadString=rcvdMessage.substring( loadStart,loadEnd);

          try
          {
            iLoad=Integer.parseInt(loadString);

            // Clamped to 10..10000, so even load=[0] reports 10. The value 0 is returned only when
            // nothing was parsed.
            if (iLoad < 10)
            {
              iLoad=10;
            }
            else if (iLoad > 10000)
            {
              iLoad=10000;
            }
            LOGMSG(5, "IMAP", "Extracted load from server, returning iLoad=" + iLoad + "\n");
          }
          catch (NumberFormatException e)
          {
            LOGMSG(5, "IMAP", "Invalidly formatted load value, returning iLoad=" + iLoad + "\n");
          }
        }
      }
    }

    // and now, let's send "logout"
    thread.send(ADV_IMAP_QUIT);

    // do not try to get the response if nothing was received from the server
    if (-1 != iLoad)
    {
      // get the response to "logout"
      iRC = thread.receive(sbRecv);
    }

    // When the greeting failed, iRC still holds that result, and only exactly -1 skips this read.
    if (-1 != iRC)
    {
      // and now, get "bye" response
      thread.receive(sbRecv);
    }

    return iLoad;
  }
}
