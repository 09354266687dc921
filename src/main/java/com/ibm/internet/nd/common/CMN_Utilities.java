package com.ibm.internet.nd.common;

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
}
