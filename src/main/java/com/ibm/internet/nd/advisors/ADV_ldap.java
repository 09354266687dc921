package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor that sends an LDAP bind, takes any reply as success, then abandons and unbinds.
 */
public class ADV_ldap
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_LDAP_NAME              = "LDAP";
  static final int ADV_LDAP_DEF_ADV_ON_PORT      = 389;
  // default get load every 30 seconds
  static final int ADV_LDAP_DEF_INTERVAL         = 30;

  // The following data represents a BindRequest:
  //   bSeq     = 0x30 0x29   len=0x29(41)
  //   bMsgID   = 0x2 0x1, 1  msgID = 1
  //   bBindReq = 0x60 0x7    len = 0x7(7)
  //   bVerNum  = 0x2 0x1, 3  version = 3
  //   bName    = 0x4 0x0     empty name
  //   bPass    = 0x80 0x0    empty simple password
  //   bCtrls   = 0xA0 0x1B   len=0x1B(27)
  //   bCtrl    = 0x30 0x19   len=0x19(25)
  //   bOIDStr  = 0x4 0x17    len = 0x17(23)
  //   OID string = 2.16.840.1.113730.3.4.2
  //

   private static final byte [] bBindRequest = { 0x30, 0x29, 0x2, 0x1, 0x1, 0x60,
                0x7, 0x2, 0x1, 0x3, 0x4, 0x0,
                (byte) 0x80, 0x0,
	        (byte) 0xa0, 0x1b,
		0x30, 0x19,
		0x4, 0x17, '2', '.', '1', '6', '.', '8',
		'4', '0', '.', '1', '.', '1', '1', '3',
		'7', '3', '0', '.', '3', '.', '4', '.',
		'2' };

   // The following data represents a BindResponse which indicates success
   //   0x30, 0xC, 0x2,0x1,0x1,0x61,0x7,0x0a,0x1,0x0,0x4,0x0,0x40,0x0
   //   bSeq: tag = 0x30, len = 0xC(12)
   //   bMsgID: tag = 0x2, len = 0x1, value = 1(0x1)
   //   bBindResponse: tag = 0x61, len = 0x7
   //   bLdapresultsucess: tag = 0x0a, len = 0x01, value = 0x0
   //   bMatchedDN : tag = 0x4, len = 0
   //   bLDAPBindMsg: tag = 0x40, len = 0

   private static final byte [] bBindResponse = { 0x30, 0xC, 0x2,0x1,0x1,0x61,0x7,
                                                  0x0a,0x1,0x0,0x4,0x0,
                                                  0x40,0x0 };

   // The following data represents an AbandonRequest
   // this is used to tell the server that we are no longer interested in waiting
   // for the results of the BindRequest
   //   0x30, 0x23, 0x2,0x1,0x3,0x50,0x1,0x2,0xA0,0x1B,
   //     0x30,0x19,0x4,0x17,2.16.840.1.113730.3.4.2
   //   bSeq: tag = 0x30, len = 0x23(35)
   //   bMsgID: tag = 0x2, value = 0x3
   //   bAbandon: tag = 0x50, value = 0x2
   //   bRequest: tag = 0xA0, len = 0x1B(27)
   //   bOID tag = 0x30, len = 0x19(25)
   //   bOIDValueTag : tag = 0x4, len = 0x17(23)
   //   bOIDString: len = 23, OID string = 2.16.840.1.113730.3.4.2
   //
   private static final byte [] bAbandonReq = { 0x30,0x23, 0x2,0x1,0x3,0x50,
                                                0x1,0x2,(byte)0xA0,0x1B,
                                                0x30,0x19,0x4,0x17,
                                                '2','.','1','6','.','8','4','0',
                                                '.','1','.','1','1','3','7','3','0',
                                                '.','3','.','4','.','2' };

   // The following data represents an UnbindRequest
   // this is used to signal the end of the communication session
   //   0x30, 0x22, 0x2,0x1,0x4,0x42,0x0,0xA0,0x1B,0x30,0x19,0x04,0x17,
   //     2.16.840.1.113730.3.4.2
   //   bUnBindHdr : tag = 0x30, len = 0x22
   //   bMsgID : tag = 0x2, len = 0x1, msgID = 0x4
   //   bUnBindReq : tag = 0x42, len = 0x0
   //   bReserved1 : tag = 0xA0, len = 0x1B
   //   bReserved2 = 0x30, len = 0x19
   //   bReserved3 = 0x4, len = 0x17
   //   bReserved4 = OID string 2.16.840.1.113730.3.4.2
   //
   private static final byte [] bUnbindRequest =
                                      { 0x30,0x22, 0x2,0x1,0x4,0x42,
                                        0x0,(byte)0xA0,0x1B,0x30,0x19,
                                        0x4,0x17,
                                        '2','.','1','6','.','8','4','0',
                                        '.','1','.','1','1','3','7','3','0',
                                        '.','3','.','4','.','2' };

  public ADV_ldap()
  {
    super(ADV_LDAP_NAME, VERSION, ADV_LDAP_DEF_ADV_ON_PORT, ADV_LDAP_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * Returns 0 once the bind is sent and any reply is received, and -1 otherwise. The reply is not
   * compared with the success bytes, so a bind error reply also passes.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to 0 if connect was successful, -1 for all errors.
    int iLoad    = -1;
    // requests are always sent
    int                 iSendRequests     = 1;
    String              sBindResponse     = "";
    CMNByteArrayWrapper baLdapRequest     = null;
    CMNByteArrayWrapper baLdapAbandonReq  = null;
    CMNByteArrayWrapper baLdapUnBindReq   = null;

    if (iSendRequests != 0)
    {
      // Set up the request packet for the typical LDAP verify operation
      baLdapRequest = new CMNByteArrayWrapper(bBindRequest);

      // If a request array is edited, its BER length bytes must be recomputed. For example, the
      // bind array is 43 bytes, so its outer length is 0x29 = 41, the bytes after the two-byte
      // header. LDAP message IDs within one session must stay distinct.
      baLdapAbandonReq = new CMNByteArrayWrapper(bAbandonReq);

      // Also set up the UnBind request sent to end the session
      baLdapUnBindReq = new CMNByteArrayWrapper(bUnbindRequest);

      sBindResponse = new String(bBindResponse);

      // The requests are binary, so they go through socketapi on the advisor socket; thread.send
      // is used only with Strings in these advisors.
      int iSocket = thread.getAdvisorSocket();

      // send Bind request
      if (SRV_ConfigServer.socketapi.sendBytes(iSocket, baLdapRequest) >= 0)
      {
        // Zero from sendBytes counts as sent here, unlike the db2 advisor.
        LOGMSG(5, "ADV_ldap: ", "Send Successful\n");

        //receive Bind response
        StringBuffer sbRecv = new StringBuffer("");
        if (thread.receive(sbRecv) >= 0)
        {
          LOGMSG(5, "ADV_ldap: ", "Valid Response\n ");

          // anything received for now is a pass
          iLoad = 0;

          // send Abandon and UnBind requests, results are not checked
          SRV_ConfigServer.socketapi.sendBytes(iSocket, baLdapAbandonReq);
          // The results of both follow-up sends are ignored and no reply is read, so iLoad stays 0
          // even if they fail.
          SRV_ConfigServer.socketapi.sendBytes(iSocket, baLdapUnBindReq);
        }
      }
    }

    return iLoad;
  }
}
