package com.ibm.internet.nd.server;

/**
 * Marks the classes that take part in high availability. It holds no member.
 */
public interface SRV_HaInterface
{
}
