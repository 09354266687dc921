package com.ibm.internet.nd.advisors;

public class ADV_nntp
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_NNTP_NAME              = "Nntp";
  static final int ADV_NNTP_DEF_ADV_ON_PORT      = 119;
  static final int ADV_NNTP_DEF_INTERVAL         = 7; //default get load every 7 seconds

  static final String ADV_NNTP_QUIT              = "quit\r\n";


  public ADV_nntp()
  {
    super(ADV_NNTP_NAME, VERSION, ADV_NNTP_DEF_ADV_ON_PORT, ADV_NNTP_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * Reads the greeting, sends quit even if the greeting failed, and reads up to two more replies.
   * Only a failed greeting receive gives -1; otherwise the result is 0.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to 0 if connect was successful, -1 for all errors.
    int iLoad    = -1;
    int iRC      = 0;

    // get the server greeting
    StringBuffer sbRecv = new StringBuffer("");
    iRC = thread.receive(sbRecv);
    if (iRC >= 0)
    {
      iLoad = 0;
    }

    // and now, let's send "quit"
    thread.send(ADV_NNTP_QUIT);

    if (-1 != iLoad)
    {
      // get the response to "quit"
      iRC = thread.receive(sbRecv);
    }

    if (-1 != iRC)
    {
      // and now, get "bye" response
      thread.receive(sbRecv);
    }

    return iLoad;
  }
}
