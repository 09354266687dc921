package com.ibm.internet.nd.proxy;

/**
 * Marks the proxies. It holds no member.
 */
public interface PXY_ConstInterface {
}
