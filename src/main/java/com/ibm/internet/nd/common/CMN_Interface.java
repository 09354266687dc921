package com.ibm.internet.nd.common;

/**
 * Marks the classes of the nd programs. It holds no member.
 */
public interface CMN_Interface {
}
