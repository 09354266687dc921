package com.ibm.internet.nd.common;

import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Receives the echo replies for CMN_Ping. Each initialize() sends an echo request and sets the
 * thread receiving until the echo reply from the target with that identifier, or until
 * setDoCycle(false) and the next packet (the self-ping "goose") end the wait.
 */
public class CMN_PingReceiveThread extends Thread implements CMN_Interface {
    private int _iSocket;
    private int _iTarget;
    private int _iId;
    private boolean _bInitialized = false;
    private boolean _bWork = false;
    private volatile boolean _bDoCycle = false;
    private volatile boolean _bStillWorking = false;
    private volatile boolean _bStop = false;
    private volatile int _iReceived = CMN_Ping.TARGET_UNREACH;

    public CMN_PingReceiveThread() {
        setDaemon(true);
    }

    /**
     * Sends the echo request to iTarget (network byte order) on iSocket and sets the thread
     * receiving. It fails (getInitialized() false) while an earlier receive still blocks.
     */
    public synchronized void initialize(int iSocket, int iTarget, int iSource, int iId, int iSeq) {
        _bInitialized = false;
        if (_bStillWorking || _bStop)
            return;
        _iSocket = iSocket;
        _iTarget = iTarget;
        _iId = iId;
        _iReceived = CMN_Ping.TARGET_UNREACH;
        if (0 != SRV_ConfigServer.socketapi.sendPing(iSocket, iTarget, iId, iSeq))
            return;
        _bDoCycle = true;
        _bStillWorking = true;
        _bWork = true;
        _bInitialized = true;
        notifyAll();
    }

    public synchronized boolean getInitialized() {
        return _bInitialized;
    }

    public int getReceived() {
        return _iReceived;
    }

    public boolean getStillWorking() {
        return _bStillWorking;
    }

    public void setDoCycle(boolean bDoCycle) {
        _bDoCycle = bDoCycle;
    }

    public synchronized void stopThread() {
        _bStop = true;
        _bDoCycle = false;
        notifyAll();
    }

    public void run() {
        while (!_bStop) {
            synchronized (this) {
                while (!_bWork && !_bStop) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                _bWork = false;
            }
            int iRc = 1;
            while (1 == iRc && _bDoCycle)
                iRc = SRV_ConfigServer.socketapi.receivePing(_iSocket, _iTarget, _iId);
            if (0 == iRc)
                _iReceived = CMN_Ping.TARGET_REACH;
            _bStillWorking = false;
        }
        synchronized (this) {
            _bInitialized = false;
        }
    }
}
