package com.ibm.internet.nd.common;

/**
 * The bytes of a binary request that an advisor sends through CMNSocketInterface.sendBytes.
 */
public class CMNByteArrayWrapper implements CMN_Interface {
    byte[] abData;

    public CMNByteArrayWrapper(byte[] abData) {
        this.abData = abData;
    }
}
