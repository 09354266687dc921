package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMNCluster;
import com.ibm.internet.nd.common.CMNPort;
import com.ibm.internet.nd.common.CMNServer;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor that either sends a fixed HEAD request or, outside SSR mode, a request and expected
 * response configured per server.
 */
public class ADV_http
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_HTTP_NAME        = "Http";
  static final int ADV_HTTP_DEF_ADV_ON_PORT= 80;
  static final int ADV_HTTP_DEF_INTERVAL   = 7; //default get load every 7 seconds

  static final String ADV_IPC_HEAD         = "HEAD / HTTP/1.0\r\nAccept: */*\r\nUser-Agent: IBM_Network_Dispatcher_HTTP_Advisor\r\n\r\n";
  // The following string is used in case the user specifies a custom request for
  // a specific cluster,port parameters
  static final String ADV_IPC_HEAD_END     = "\r\nAccept: */*\r\nUser-Agent: IBM_Network_Dispatcher_HTTP_Advisor\r\n\r\n";

  public ADV_http()
  {
    super(ADV_HTTP_NAME, VERSION, ADV_HTTP_DEF_ADV_ON_PORT, ADV_HTTP_DEF_INTERVAL,"", false );

    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
  }

  /**
   * In SSR mode, any reply gives 0. Otherwise the configured response decides the result: 0 when
   * found, -99 when the page ends without it, -1 when a lookup or receive fails.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    // init load to -1 for all errors.
    int iLoad    = -1;

    //if sscp then use default advisor request
    if(SRV_ConfigServer.modeSSR())
    {
        // send httpHead request
        int iRC = thread.send(ADV_IPC_HEAD);
        if (iRC >= 0)
        {
            StringBuffer sbRecv = new StringBuffer("");
            iRC = thread.receive(sbRecv);
            if (iRC >= 0)
            {
                // in sscp we always assume success if we are provided any response at all.
                // a response may assume 0 as return value (ie content-length: 0)
                iLoad = 0;
            }
        }
    }
    else //if sscm then check for custom advisor request
    {
        // Each lookup is null-checked; any null leaves iLoad at -1 and nothing is sent.
        CMNCluster cluster = SRV_ConfigServer.TheExecutor.SelectCluster(thread.getCurrentCluster());

        if (null != cluster)
        {
            CMNPort port = cluster.SelectPort(thread.getCurrentPort());
            if (null != port)
            {
                CMNServer server = port.SelectServer(thread.getCurrentServer());
                if (null != server)
                {
                    // replace literal \r\n sequences in the user specified request with real values
                    StringBuffer userRequest=new StringBuffer(server.getAdvisorRequest());
                    // The configured text holds a literal \r\n as four characters; each one
                    // becomes a real carriage return and line feed. The replacement holds no
                    // backslash, so the loop always ends.
                    int i=userRequest.toString().indexOf("\\r\\n");
                    while (i!=-1)
                    {
                      userRequest = userRequest.replace(i,i+4,"\r\n");
                      i=userRequest.toString().indexOf("\\r\\n");
                    }
                    // send request
                    thread.send(userRequest+ADV_IPC_HEAD_END);
                    StringBuffer sbRecv = new StringBuffer("");

                    // get response from the server
                    int iRC=thread.receive(sbRecv);
                    // check each packet until load is returned or until
                    // </HTML> or </BODY> string is received, or until nothing is received.
                    if (iRC >= 0)
                    {
                        // check for response string
                        String expectedResponse=server.getAdvisorResponse();

                        // if connection is successful but "Response" is empty, iLoad will now be 0
                        if (expectedResponse.equals("")) iLoad = 0;
                        else
                        {
                            // debug
                            LOGMSG(3, "HTTP", "AdvisorResponse string : " + expectedResponse);
                            LOGMSG(3, "HTTP", "ReceivedData string : " + sbRecv.toString());

                            // only check for response string if it was specified in the config file.
                            // if found -> iLoad = 0
                            if (sbRecv.toString().indexOf(expectedResponse)>= 0)
                               iLoad = 0;
                            else
                            {// response not found in first packet. Have we hit </BODY> or </HTML> ?
                             // if </BODY> or </HTML> are found first then iLoad = -99 ... MARK DOWN !
                             if((sbRecv.toString().toLowerCase().indexOf("</body>") >= 0) ||
                                 (sbRecv.toString().toLowerCase().indexOf("</html>") >= 0) ||
                                 (sbRecv.toString().length() <= 0))
                              {
                                // -99 instead of -1 separates a server that answered with the
                                // wrong content from one that failed to answer. An empty buffer
                                // counts as the page ending.
                                iLoad = -99;
                              }
                              else
                              {// get another buffer and try again
                                // Keeps reading into sbRecv until the text is found, an end tag or
                                // empty buffer is seen, or a receive fails. A failed receive exits
                                // with iLoad still -1.
                                while ( (iRC = thread.receive(sbRecv)) >=0)
                                {
                                    LOGMSG(3, "HTTP", "ReceivedData string : " + sbRecv.toString());

                                    // The expected text is matched case-sensitively, while the end
                                    // tags are matched in any case.
                                    if (sbRecv.toString().indexOf(expectedResponse)>= 0)
                                    {
                                        iLoad = 0;
                                        break;
                                    }
                                    else
                                    {// response not found in this packet.  Have we hit </BODY> or </HTML> ?
                                     // if </BODY> or </HTML> are found first then iLoad = -99 ... MARK DOWN !
                                        if((sbRecv.toString().toLowerCase().indexOf("</body>") >= 0) ||
                                         (sbRecv.toString().toLowerCase().indexOf("</html>") >= 0) ||
                                          (sbRecv.toString().length() <= 0))
                                        {
                                           iLoad = -99;
                                           break;
                                        }
                                        // if response not found and we havent hit </BODY> or </HTML>,
                                        // loop to rcv the next packet
                                    }
                                }// while
                              }
                            }
                        }
                    }
                }
            }
        }
    }

    return iLoad;
  }
}
