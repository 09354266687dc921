package com.ibm.internet.nd.sma;

import java.io.Serializable;

/**
 * <p>Description: One ping request and its result. The addresses are in
 * CMN_IpAddr.valueOf() form, the timeout and the response time in
 * milliseconds; the response time stays -256 while no answer came.
 *
 */
public class SMA_pingElement implements Serializable {
   public int           connectionRef;
   public int           targetAddr;
   public int           serverAddr;
   public int           iTimeout;
   public volatile long lResponseTime = -256L;

   public SMA_pingElement(int connectionRef, int targetAddr, int iTimeout) {
      this.connectionRef = connectionRef;
      this.targetAddr    = targetAddr;
      this.iTimeout      = iTimeout;
   }
}
