package com.ibm.internet.nd.sma;

/**
 * <p>Description: Java interface for Metric Agent classes
 *
 */
public interface SMA_VersionInterface {
   public static final String VERSION          = " Version: 05.01.01.00 - 06/25/2004-18:41:52-CDT";
}
