package com.ibm.internet.nd.advisors;

public class ADV_ftp
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_FTP_NAME              = "Ftp";
  static final int ADV_FTP_DEF_ADV_ON_PORT      = 21;
  static final int ADV_FTP_DEF_INTERVAL         = 7; //default get load every 7 seconds

  static final String ADV_IPC_SYST              = "SYST\n";

  public ADV_ftp()
  {
    super(ADV_FTP_NAME, VERSION, ADV_FTP_DEF_ADV_ON_PORT, ADV_FTP_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * Sends SYST and returns 0 if any reply comes back, even an error reply. Returns -1 if the send
   * or receive fails; a result of 0 counts as success.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to 0 if connect was successful, -1 for all errors.
    int iLoad    = -1;
    // send Syst request
    int iRC = thread.send(ADV_IPC_SYST);
    if (iRC >= 0)
    {
      StringBuffer sbRecv = new StringBuffer("");
      iRC = thread.receive(sbRecv);
      if (iRC >= 0)
      {
        // since this is just a connect advisor, we will set the load to 0
        // even though this advisor code could be more intelligent and check
        // what is returned from the server.
        iLoad = 0;
      }
    }

    return iLoad;
  }
}
