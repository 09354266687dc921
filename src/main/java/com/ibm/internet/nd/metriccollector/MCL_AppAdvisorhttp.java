/*
 * Probes a target over HTTP and reports a load of 0 when the check passes or -1 when it fails.
 * getLoad builds its request and expected reply from the target set's "http" metric, sends it with
 * the inherited send, and reads the reply with the inherited receive. getKeyFor builds a key from
 * the same two strings and the target's address and port.
 */
package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.consultant.CSL_Target;
import com.ibm.internet.nd.consultant.CSL_TargetSet;

public class MCL_AppAdvisorhttp extends MCL_AppAdvisor
                        implements ADV_Interface
{
    public  static final String MCL_ADV_HTTP_NAME       = "http";

    static final String MCL_ADV_IPC_HEAD =
        "HEAD / HTTP/1.0\r\n" +
        "Accept: */*\r\n" +
        "User-Agent: IBM_Network_Dispatcher_HTTP_Advisor\r\n" +
        "\r\n";
    /**
     * Begins with CR LF, which ends the configured request line, then adds the same headers and
     * the blank line that closes the header block.
     */
    static final String MCL_ADV_IPC_HEAD_END =
        "\r\n" +
        "Accept: */*\r\n" +
        "User-Agent: IBM_Network_Dispatcher_HTTP_Advisor\r\n" +
        "\r\n";

    /*
     *******************
     *** Constructor ***
     *******************
     */
    public MCL_AppAdvisorhttp()
    {
        super(" Version: 05.01.01.00 - 06/25/2004-18:41:49-CDT", false);
        _sMCL_Name = MCL_ADV_HTTP_NAME;
    }

    public void ADV_AdvisorInitialize() {
    }

    /**
     ** This advisor uses both a request string and a response string.
     **/
    public boolean requestAndResponseStrIsApplicable() {
        return ( true );
    }

    protected int getSleepFudgeFactor() {
        return ( 17 );
    }

    /**
     * The key holds both strings, so two checks of one address and port with different request or
     * response strings get different keys.
     */
    protected String getKeyFor(CSL_TargetSet loc_oTSet, CSL_Target loc_oT) {
        return(     loc_oT.getIpAddrPort() + ":" +
            loc_oTSet.getMetric(MCL_AppAdvisorhttp.MCL_ADV_HTTP_NAME).getRequestString() + ":" +
            loc_oTSet.getMetric(MCL_AppAdvisorhttp.MCL_ADV_HTTP_NAME).getResponseString());
    }

    /**
     ** Sends the configured request (or a default HEAD request) and
     ** returns 0 if the response contains the expected string, else -1.
     **/
    public int getLoad(int senderSocketTimeout)
    {
        if ( logLevel(5) ) {
            log(
            "MCL_AppAdvisorhttp.getLoad("
                + senderSocketTimeout + ")."
                + "\n");
            }

        StringBuffer loc_receive        = new StringBuffer("");
        String       loc_send           = MCL_ADV_IPC_HEAD;
        int          loc_receiveRC      = 0;
        int          loc_index          = 0;
        int          loc_rv             = -1;
        String       loc_literal        = "";
        StringBuffer loc_newURL         = new StringBuffer(_oTargetSet.getMetric(MCL_ADV_HTTP_NAME).getRequestString());
        // An empty request string keeps the default HEAD request.
        if ( 0 < loc_newURL.length() ) {
            // replace literal backslash-r backslash-n sequences with CR LF

            loc_index = loc_newURL.toString().indexOf("\\r\\n");
            // Each pass searches again from the start; "GET /x\\r\\nHost: a" becomes "GET /x", CR
            // LF, "Host: a".
            while ( loc_index != -1 ) {
                loc_newURL.replace(loc_index, loc_index + 4, "\r\n");
                loc_index = loc_newURL.toString().indexOf("\\r\\n");
            }

            // For "GET /status HTTP/1.0" this sends that line, CR LF, the two headers and a blank
            // line.
            loc_send = loc_newURL + MCL_ADV_IPC_HEAD_END;
        }

        if ( logLevel(5) ) {
            log(
                "MCL_AppAdvisorhttp.getLoad()"
                + " sending request: " + loc_send +
                ".\n");
        }

        super.send(loc_send);
        loc_receiveRC = super.receive(loc_receive);
        // A negative receive code skips the match, so loc_rv stays -1.
        if ( 0 <= loc_receiveRC ) {
            loc_literal    = _oTargetSet.getMetric(MCL_ADV_HTTP_NAME).getResponseString();
            // With no expected string, any reply that is received counts as a pass.
            if (loc_literal.equals("") ) {
                loc_rv = 0;
            }
            else {
                // The match may fall anywhere in the received text, headers included.
                loc_index = loc_receive.toString().indexOf(loc_literal);
                if ( 0 <= loc_index ) {
                    loc_rv     = 0;
                    }
            }
        }
        if ( logLevel(5) ) {
            log(
                "MCL_AppAdvisorhttp.getLoad()"
                + " returning load of "  + loc_rv +
                ".\n");
            }

        return(loc_rv);
    } /* getLoad() */


    public String toString()
    {
        return(
            "MCL_AppAdvisorhttp, "
            + "_sMCL_Name=" + _sMCL_Name +
            "\n");
    }

} /* class MCL_AppAdvisorhttp */
