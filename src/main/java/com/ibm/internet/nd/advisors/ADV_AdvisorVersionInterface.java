package com.ibm.internet.nd.advisors;

/**Provides ADV_AdvisorVersionInterface to track advisor version.
 */
public interface ADV_AdvisorVersionInterface {
  /**
   * Shared by every advisor here; each passes it to its base constructor as the version.
   */
  public static final String VERSION = " Version: 05.01.01.00 - 06/25/2004-18:41:51-CDT";
}
