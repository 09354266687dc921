package com.ibm.internet.nd.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A log file of limited size. A message is written when its level is at most the log level; when
 * the next message would pass the size (in bytes), the file is started again.
 */
public class CMN_Log implements CMN_Interface {
    private String _sFileName;
    private int _iLogSize;
    private int _iLogLevel;
    private long _lBytes;
    private boolean _bInitialized;
    private FileOutputStream _oFile;
    private SimpleDateFormat _oFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss ");

    public CMN_Log(String sFileName, int iLogSize, int iLogLevel) {
        _sFileName = sFileName;
        _iLogSize = iLogSize;
        _iLogLevel = iLogLevel;
        try {
            _lBytes = new File(sFileName).length();
            _oFile = new FileOutputStream(sFileName, true);
            _bInitialized = true;
        } catch (IOException ioe) {
            _bInitialized = false;
        }
    }

    public boolean getInitialized() {
        return _bInitialized;
    }

    public int getLogLevel() {
        return _iLogLevel;
    }

    public synchronized void write(int iLevel, String sMessage) {
        if (!_bInitialized || iLevel > _iLogLevel)
            return;
        byte[] abLine = (_oFormat.format(new Date()) + sMessage).getBytes();
        try {
            if (_lBytes + abLine.length > _iLogSize) {
                // full: start the file again
                _oFile.close();
                _oFile = new FileOutputStream(_sFileName, false);
                _lBytes = 0;
            }
            _oFile.write(abLine);
            _lBytes += abLine.length;
        } catch (IOException ioe) {
            System.err.println("CMN_Log: cannot write " + _sFileName + ": " + ioe);
        }
    }
}
