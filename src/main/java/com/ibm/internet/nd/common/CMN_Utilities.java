package com.ibm.internet.nd.common;

import com.ibm.internet.nd.manager.MGR_Manager;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.util.StringTokenizer;

/**
 * Helpers shared by the nd programs.
 */
public class CMN_Utilities implements CMN_Interface {

    /**
     * Returns -6 for text that is not a whole number.
     */
    public static int StringToInt(String sValue) {
        try {
            return Integer.parseInt(sValue);
        } catch (NumberFormatException nfe) {
            return -6;
        }
    }

    /**
     * Turns an address into the "network byte order" that the ping calls take, and back. The bytes
     * are swapped exactly when CMN_OSInfo says x86, as SMA_PingTimer expects.
     */
    public static int htonl(int iValue) {
        if (CMN_OSInfo.getInstance().isx86())
            return Integer.reverseBytes(iValue);
        return iValue;
    }

    /**
     * Returns the position of sWord in the space-separated list sWords. A unique beginning of a word
     * counts as that word, and a whole word wins over longer ones. -2 when the beginning fits
     * several words, -1 when it fits none.
     */
    public static int ParseArguments(String sWord, String sWords) {
        String sArg = sWord.toLowerCase();
        StringTokenizer st = new StringTokenizer(sWords, " ");
        int iFound = -1;
        for (int ii = 0; st.hasMoreTokens(); ii++) {
            String sToken = st.nextToken();
            if (sToken.equals(sArg))
                return ii;
            if (sToken.startsWith(sArg))
                iFound = (-1 == iFound) ? ii : -2;
        }
        return iFound;
    }

    /**
     * Sleeps iMillis milliseconds; an interrupt ends the sleep early.
     */
    public static void pSleep(int iMillis) {
        try {
            Thread.sleep(iMillis);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Runs the script with its argument and returns its exit code, or -1 when it cannot be run.
     */
    public static int callScript(String sScript, String sArg) {
        try {
            return new ProcessBuilder(sScript, sArg).inheritIO().start().waitFor();
        } catch (Exception e) {
            SRV_ConfigServer.log("Error: cannot run " + sScript + " " + sArg + ": " + e + "\n");
            return -1;
        }
    }

    /**
     * Stops the manager: the loads it holds go with it.
     */
    public static void killManager() {
        SRV_ConfigServer.managerRunning = false;
        MGR_Manager.ThePortTable.clear();
        SRV_ConfigServer.log("Manager stopped.\n");
    }

    /**
     * This program runs no subagent, so there is none to stop.
     */
    public static void killSubAgent() {
    }
}
