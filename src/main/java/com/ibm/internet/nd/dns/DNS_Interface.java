package com.ibm.internet.nd.dns;

/**
 * Marks the classes of the DNS nameserver. It holds no member.
 */
public interface DNS_Interface {
}
