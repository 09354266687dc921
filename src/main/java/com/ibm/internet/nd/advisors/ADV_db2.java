package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor that sends a fixed binary hello and treats any reply as up.
 */
public class ADV_db2
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_DB2_NAME              = "DB2";
  static final int ADV_DB2_DEF_ADV_ON_PORT      = 50000;
  static final int ADV_DB2_DEF_INTERVAL         = 7; //default get load every 7 seconds

  // client hello request sent to the DB2 server
  public static final byte [] abClientHello = {
    0x00, 0x72, (byte)0xd0, 0x01, 0x00, 0x01, 0x00, 0x6c, 0x10, 0x41, 0x00, 0x1e, 0x11, 0x5e, (byte)0xc1, (byte)0xd9,
    0x7d, (byte)0xe2, 0x40, (byte)0xc5, (byte)0xe7, (byte)0xc5, (byte)0xc3, (byte)0xe4, (byte)0xe3, (byte)0xc9, (byte)0xd6, (byte)0xd5, 0x40, (byte)0xe3, (byte)0xc8, (byte)0xd9,
    (byte)0xc5, (byte)0xc1, (byte)0xc4, 0x40, (byte)0xd5, (byte)0xc1, (byte)0xd4, (byte)0xc5, 0x00, 0x1d, 0x11, 0x6d, (byte)0xc1, (byte)0xd9, 0x7d, (byte)0xe2,
    0x40, (byte)0xe2, (byte)0xe8, (byte)0xe2, (byte)0xe3, (byte)0xc5, (byte)0xd4, 0x40, (byte)0xc9, (byte)0xc4, 0x40, (byte)0xc9, (byte)0xd5, 0x40, (byte)0xd5, (byte)0xc5,
    (byte)0xe3, (byte)0xe6, (byte)0xd6, (byte)0xd9, (byte)0xd2, 0x00, 0x18, 0x14, 0x04, 0x14, 0x03, 0x00, 0x05, 0x24, 0x07, 0x00,
    0x03, 0x24, 0x0f, 0x00, 0x03, 0x14, 0x40, 0x00, 0x05, 0x14, 0x74, 0x00, 0x05, 0x00, 0x15, 0x11,
    0x47, (byte)0xe2, (byte)0xc5, (byte)0xd9, (byte)0xe5, (byte)0xc5, (byte)0xd9, 0x40, (byte)0xc3, (byte)0xd3, (byte)0xc1, (byte)0xe2, (byte)0xe2, 0x40, (byte)0xd5, (byte)0xc1, (byte)0xd4, (byte)0xc5
  };

  public ADV_db2()
  {
    super(ADV_DB2_NAME, VERSION, ADV_DB2_DEF_ADV_ON_PORT, ADV_DB2_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to 0 if connect was successful, -1 for all errors.
    int iLoad    = -1;

    // get socket to server to be advised from thread object
    int iSocket = thread.getAdvisorSocket();

    // send DB2ClientHello request
    CMNByteArrayWrapper request = new CMNByteArrayWrapper(abClientHello);
    // The request is binary, so it goes through socketapi on the advisor socket; thread.send is
    // used only with Strings in these advisors. The array is sent exactly as it stands.
    int iRC = SRV_ConfigServer.socketapi.sendBytes(iSocket,request);
    // Unlike the ftp and http advisors, a result of zero counts as failure here.
    if (iRC > 0)
    {
      StringBuffer sbRecv = new StringBuffer("");
      iRC = thread.receive(sbRecv);
      // The reply content is not checked; a positive receive result alone gives load 0.
      if (iRC > 0)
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
