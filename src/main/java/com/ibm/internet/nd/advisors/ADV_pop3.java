package com.ibm.internet.nd.advisors;

public class ADV_pop3
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_POP3_NAME              = "Pop3";
  static final int ADV_POP3_DEF_ADV_ON_PORT      = 110;
  static final int ADV_POP3_DEF_INTERVAL         = 7; //default get load every 7 seconds

  static final String ADV_POP3_QUIT              = "quit\r\n";

  static final String PXY_ADV_LOAD_PREFIX = "load=[";
  static final String PXY_ADV_LOAD_SUFFIX = "]";

  public ADV_pop3()
  {
    super(ADV_POP3_NAME, VERSION, ADV_POP3_DEF_ADV_ON_PORT, ADV_POP3_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * Same flow as the imap advisor, with quit instead of logout. An optional load=[n] in the
   * greeting is used, clamped to 10..10000; without it, the result is 0.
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
        int loadStart=loadPrefix+PXY_ADV_LOAD_PREFIX.length();
        int loadSuffix=rcvdMessage.indexOf(PXY_ADV_LOAD_SUFFIX,loadStart);

        if (loadSuffix!=-1)
        {
          int loadEnd=loadSuffix;
          // For example, "+OK load=[25000]" gives 10000, while "load=[abc]" fails to parse and
          // leaves 0.
          String loadString=rcvdMessage.substring( loadStart,loadEnd);

          try
          {
            iLoad=Integer.parseInt(loadString);

            if (iLoad < 10)
            {
              iLoad=10;
            }
            else if (iLoad > 10000)
            {
              iLoad=10000;
            }

            LOGMSG(5, "POP3", "Extracted load from server, returning iLoad=" + iLoad + "\n");
          }
          catch (NumberFormatException e)
          {
            LOGMSG(5, "POP3", "Invalidly formatted load value, returning iLoad=" + iLoad + "\n");
          }
        }
      }
    }

    // and now, let's send "quit"
    thread.send(ADV_POP3_QUIT);

    if (-1 != iLoad)
    {
      // get the response to "quit"
      iRC = thread.receive(sbRecv);
    }

    // Only a result of exactly -1 skips the final read.
    if (-1 != iRC)
    {
      // and now, get "bye" response
      thread.receive(sbRecv);
    }

    return iLoad;
  }
}
