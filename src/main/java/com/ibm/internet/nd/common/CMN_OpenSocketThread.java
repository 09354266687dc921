package com.ibm.internet.nd.common;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens one TCP connection in a thread of its own, so that the open can be given up after a
 * timeout. A connection that comes after it was given up is closed.
 */
public class CMN_OpenSocketThread extends Thread implements CMN_Interface {
    private static int _iObjectConstCount = 0;
    private static int _iObjectExistCount = 0;

    private String _sAddress;
    private int _iPort;
    private Socket _oSocket = null;
    private boolean _bGivenUp = false;

    public CMN_OpenSocketThread(String sAddress, int iPort) {
        _sAddress = sAddress;
        _iPort = iPort;
        setDaemon(true);
        synchronized (CMN_OpenSocketThread.class) {
            _iObjectConstCount++;
            _iObjectExistCount++;
        }
    }

    public void run() {
        try {
            Socket oSocket = new Socket(_sAddress, _iPort);
            synchronized (this) {
                if (_bGivenUp)
                    oSocket.close();
                else
                    _oSocket = oSocket;
            }
        } catch (IOException ioe) {
            _oSocket = null;
        }
        synchronized (CMN_OpenSocketThread.class) {
            _iObjectExistCount--;
        }
    }

    /**
     * Starts the open and waits for it at most iTimeout milliseconds. Returns the connected socket,
     * or null when the open failed or took longer.
     */
    public Socket getSocket(int iTimeout) {
        start();
        try {
            join(iTimeout);
        } catch (InterruptedException ie) {
        }
        synchronized (this) {
            _bGivenUp = (null == _oSocket);
            return _oSocket;
        }
    }

    public static synchronized int getObjectConstCount() {
        return _iObjectConstCount;
    }

    public static synchronized int getObjectExistCount() {
        return _iObjectExistCount;
    }
}
