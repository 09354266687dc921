/*
 * Reads os.name, os.version and os.arch into one shared instance that is made when the class
 * loads. Each test matches against those stored strings, and CMN_Utilities.htonl uses isx86() to
 * decide whether to swap bytes.
 */
package com.ibm.internet.nd.common;

/**
 * The operating system and architecture that the program runs on, read from the system
 * properties once.
 */
public class CMN_OSInfo implements CMN_Interface {
    private static CMN_OSInfo _oInstance = new CMN_OSInfo();

    private String _sOS = System.getProperty("os.name");
    private String _sOSVersion = System.getProperty("os.version");
    private String _sArchitecture = System.getProperty("os.arch");

    public static CMN_OSInfo getInstance() {
        return _oInstance;
    }

    public String getOS() {
        return _sOS;
    }

    public String getOSVersion() {
        return _sOSVersion;
    }

    public String getArchitecture() {
        return _sArchitecture;
    }

    public boolean isx86() {
        // The pattern must match the whole string, so x86, x86_64, i386 to i686 and amd64 count as
        // x86.
        return _sArchitecture.matches("x86.*|i[3-6]86|amd64");
    }

    public boolean isWindows() {
        return _sOS.startsWith("Windows");
    }

    public boolean isSolaris() {
        return _sOS.equals("SunOS") || _sOS.equals("Solaris");
    }

    public boolean isHPUX() {
        return _sOS.equals("HP-UX");
    }
}
