/*
 * Parses dotted IPv4 text into one packed int and prints such an int back in dotted form. The int
 * constructor and valueOf() pass the packed value through unchanged.
 */
package com.ibm.internet.nd.common;

/**
 * An IPv4 address held as the int (a<<24)|(b<<16)|(c<<8)|d of a.b.c.d. Text that is no dotted
 * address gives 0.
 */
public class CMN_IpAddr implements CMN_Interface {
    private int _iAddr;

    public CMN_IpAddr(String sAddr) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts whose last one is
        // empty and is then rejected.
        String[] asParts = (null == sAddr) ? new String[0] : sAddr.split("\\.", -1);
        if (4 != asParts.length)
            return;
        int iAddr = 0;
        for (int ii = 0; ii < 4; ii++) {
            int iPart = CMN_Utilities.StringToInt(asParts[ii]);
            // StringToInt gives -6 for text that is not a number, so this test also rejects
            // letters and empty parts. Any rejected part returns before _iAddr is set, which
            // leaves it 0.
            if (iPart < 0 || iPart > 255)
                return;
            iAddr = (iAddr << 8) | iPart;
        }
        _iAddr = iAddr;
    }

    public CMN_IpAddr(int iAddr) {
        _iAddr = iAddr;
    }

    public int valueOf() {
        return _iAddr;
    }

    public String toString() {
        return printAddress(_iAddr);
    }

    public static String printAddress(int iAddr) {
        return ((iAddr >>> 24) & 255) + "." + ((iAddr >>> 16) & 255) + "."
            + ((iAddr >>> 8) & 255) + "." + (iAddr & 255);
    }
}
