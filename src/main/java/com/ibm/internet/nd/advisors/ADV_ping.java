/*
 * Registers a "Ping" advisor with ADV_Base, default port 12345 and interval 7, whose getLoad
 * returns 0 on every call without touching the thread or its sscm argument.
 */
package com.ibm.internet.nd.advisors;

public class ADV_ping
  extends ADV_Base
  implements ADV_MethodInterface, ADV_AdvisorVersionInterface
{
  static final String ADV_PING_NAME = "Ping";
  static final int ADV_PING_DEF_ADV_ON_PORT = 12345;
  static final int ADV_PING_DEF_INTERVAL = 7;

  public ADV_ping()
  {
    super(ADV_PING_NAME, VERSION, ADV_PING_DEF_ADV_ON_PORT, ADV_PING_DEF_INTERVAL,"", false);
    //inform base class of advisor object
    this.setAdvisor(this);
  }

  public void ADV_AdvisorInitialize() {}

  public int getLoad(int sscm, ADV_Thread thread)
  {
    int iLoad = 0;
    return iLoad;
  }
}
