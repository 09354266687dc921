/*
 * Queries a caching proxy server for its thread and activity state over HTTP and turns the reply
 * into a load value. The constructor registers the advisor with ADV_Base under the name
 * cachingproxy on default port 80. getLoad then does one send and one receive on the supplied
 * ADV_Thread per call. Any failed step, missing status line or out-of-range field yields -1;
 * otherwise the result is a value from 10 to 1000.
 */
package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMN_Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

public class ADV_cachingproxy
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  /**
   * Name, default port and default interval handed to ADV_Base in the constructor.
   */
  static final String ADV_WTE_NAME = "cachingproxy";
  static final int ADV_WTE_DEF_ADV_ON_PORT = 80;
  static final int ADV_WTE_DEF_INTERVAL = 7;

  public ADV_cachingproxy()
  {
    super(ADV_WTE_NAME, VERSION, ADV_WTE_DEF_ADV_ON_PORT, ADV_WTE_DEF_INTERVAL,"", false);

    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize()
  {
    this.setCIBC(false);
  }

  /**
   * Returns -1 unless the server answers with a line carrying the WTE-ND-1 marker followed by four
   * numeric fields: cache-reload flag, garbage-collection flag, current threads and max threads.
   */
  public int getLoad(int sscm, ADV_Thread thread)
  {
    int iRc;
    int iLoad = -1;
    int iWTEReloadingCache, iWTEReadyTNUM, iWTECurrentThreads, iWTEMaxThreads, iWTEGarbageCollection;

    iWTEReloadingCache = 1;
    iWTEReadyTNUM = 1;
    iWTEGarbageCollection = 0;
    iWTECurrentThreads = 0;
    iWTEMaxThreads = 0;

    // HTTP/1.1 needs the Host header, so it is filled from the server the thread is currently
    // advising; the blank line ends the headers.
    String sWTEMessage = new StringBuffer().
      append("GET /ndadvisor HTTP/1.1\r\n").
      append("Host:").append(thread.getCurrentServer()).append("\r\n").
      append("Accept: */*\r\n").
      append("User-Agent: IBM_Network_Dispatcher_WTE_Advisor\r\n\r\n").
    toString();
    this.LOGMSG(5, "WTE: ", "Sent request from getLoad function.\n");

    iRc = thread.send(sWTEMessage);
    this.LOGMSG(5, "WTE: ", new StringBuffer().
      append("Result of send, iRc=").
      append(iRc).
      append("\n").toString());

    // A negative send result skips the receive and leaves iLoad at -1.
    if (0 <= iRc)
    {
      StringBuffer sbfResponse = new StringBuffer("");
      iRc = thread.receive(sbfResponse);
      this.LOGMSG(5, "WTE: ", new StringBuffer().
        append("Result of receive, iRc=").
        append(iRc).
        append("\n").toString());

      if (0 <= iRc)
      {
        BufferedReader br = new BufferedReader(new StringReader(sbfResponse.toString()));
        String sWteData = "";
        try
        {
          sWteData = br.readLine();
          // Skips lines until one contains the marker; if none does, readLine ends at null and the
          // check below leaves iLoad at -1.
          while ((null != sWteData) && (-1 == sWteData.indexOf("WTE-ND-1")))
          {
            sWteData = br.readLine();
          }
          this.LOGMSG(5, "wte: ", new StringBuffer().
            append("sWteData is: <").
            append(sWteData).
            append(">\n").toString());
        }
        catch (IOException ex)
        {
        }

        this.LOGMSG(5, "WTE: ", "Prepare to analyze results\n");

        if ((null != sWteData) && (-1 != sWteData.indexOf("WTE-ND-1")))
        {
          this.LOGMSG(5, "WTE: ", "Data available for parsing\n");

          // Slash and space both split, so a line such as WTE-ND-1/1/0/25/100 gives five tokens.
          StringTokenizer st = new StringTokenizer(sWteData, "/ ");
          this.LOGMSG(5, "WTE: ", new StringBuffer().
            append("Tokens from WTE: ").
            append(st.countTokens()).
            append("\n").toString());

          // With fewer than five tokens there are not enough fields to read and iLoad stays -1.
          if (5 <= st.countTokens())
          {
            String sToken1 = st.nextToken();
            this.LOGMSG(5, "WTE: ", new StringBuffer().
              append("Token1=").
              append(sToken1).toString());

            // The marker may sit anywhere in the line, so the first token can still differ from
            // it; that case is logged and gives -1.
            if (sToken1.equals("WTE-ND-1"))
            {
              this.LOGMSG(5, "WTE: ", "Got back expected string from DWTE.\n");

              iWTEReloadingCache = CMN_Utilities.StringToInt(st.nextToken());
              this.LOGMSG(5, "WTE: ", new StringBuffer().
                append("iWTEReloadingCache=").
                append(iWTEReloadingCache).
                append("\n").toString());

              iWTEGarbageCollection = CMN_Utilities.StringToInt(st.nextToken());
              this.LOGMSG(5, "WTE: ", new StringBuffer().
                append("iWTEGarbageCollection=").
                append(iWTEGarbageCollection).
                append("\n").toString());

              iWTECurrentThreads = CMN_Utilities.StringToInt(st.nextToken());
              this.LOGMSG(5, "WTE: ", new StringBuffer().
                append("iWTECurrentThreads=").
                append(iWTECurrentThreads).
                append("\n").toString());

              iWTEMaxThreads = CMN_Utilities.StringToInt(st.nextToken());
              this.LOGMSG(5, "WTE: ", new StringBuffer().
                append("iWTEMaxThreads=").
                append(iWTEMaxThreads).
                append("\n").toString());

              // Both flags must be 0 or 1. Any other flag value, more current than max threads, a
              // negative current count or a max of 0 or less gives -1.
              if ((1 != iWTEReloadingCache) && (0 != iWTEReloadingCache))
              {
                iLoad = -1;
              }
              else if ((1 != iWTEGarbageCollection) && (0 != iWTEGarbageCollection))
              {
                iLoad = -1;
              }
              else if (iWTECurrentThreads > iWTEMaxThreads)
              {
                iLoad = -1;
              }
              else if ((iWTECurrentThreads < 0) || (iWTEMaxThreads <= 0))
              {
                iLoad = -1;
              }
              else
              {
                // The adjusted count only decides whether the server counts as saturated; each
                // active flag adds a fifth of max threads (integer division, so nothing when max
                // is under 5).
                int iAdj = iWTECurrentThreads;
                if (1 == iWTEReloadingCache)
                {
                  this.LOGMSG(5, "WTE: ", "Reloading cache.\n");
                  iAdj += iWTEMaxThreads/5;
                }
                if (1 == iWTEGarbageCollection)
                {
                  this.LOGMSG(5, "WTE: ", "Doing garbage collection.\n");
                  iAdj += iWTEMaxThreads/5;
                }

                // Example: max 100, current 90, both flags set gives 90+20+20=130, which is over
                // 100, so load is the ceiling 1000.
                if (iAdj > iWTEMaxThreads)
                {
                  this.LOGMSG(5, "WTE: ", "Setting iLoad to 1000\n");
                  iLoad = 1000;
                }
                else
                {
                  // Uses the raw current count: max 100, current 50, reload flag set gives iAdj
                  // 70, not over 100, so load is 50*1000/100 = 500.
                  iLoad = (iWTECurrentThreads*1000)/iWTEMaxThreads;
                  // An idle server (current 0) gets 10 rather than 0, the floor for a valid reply.
                  if (iLoad < 10)
                    iLoad = 10;
                  this.LOGMSG(5, "WTE: ", new StringBuffer().
                    append("iLoad calculated: ").
                    append(iLoad).
                    append("\n").toString());
                }
              }
            }
            else
            {
              this.LOGMSG(5, "WTE: ", "Did not get back expected string from DWTE so am setting load to -1.\n");
              iLoad = -1;
            }
          }
        }
      }
    }

    return iLoad;
  }
}
