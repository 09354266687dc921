package com.ibm.internet.nd.proxy;

/**
 * One connection of a proxy, which the proxy's handleState runs. It holds no member.
 */
public interface PXY_Connection {
}
