package com.ibm.internet.nd.advisors;

import com.ibm.internet.nd.common.CMNSocketInterface;
import com.ibm.internet.nd.common.CMN_Interface;
import com.ibm.internet.nd.common.CMN_OpenSocketThread;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * An advisor's connection to one server of a cluster and port. The connection is opened through a
 * CMN_OpenSocketThread, so that an open is given up after the timeout, and kept in the socket
 * table, where getAdvisorSocket() names it for CMNSocketInterface.sendBytes.
 */
public class ADV_Thread implements CMN_Interface
{
  private static int iObjectCount = 0;

  private String sCluster;
  private int    iPort;
  private String sServer;
  private int    iTimeout;
  private Socket oSocket = null;
  private int    iAdvisorSocket = 0;
  private boolean bClosed = false;

  /**
   * iTimeout (milliseconds) bounds the open and each receive.
   */
  public ADV_Thread(String sCluster, int iPort, String sServer, int iTimeout)
  {
    this.sCluster = sCluster;
    this.iPort    = iPort;
    this.sServer  = sServer;
    this.iTimeout = iTimeout;
    synchronized (ADV_Thread.class)
    {
      iObjectCount++;
    }
  }

  /**
   * Opens the connection to the server. Returns false when it cannot be opened in time.
   */
  public boolean open()
  {
    oSocket = new CMN_OpenSocketThread(sServer, iPort).getSocket(iTimeout);
    if (null == oSocket)
      return false;
    iAdvisorSocket = CMNSocketInterface.addSocket(oSocket);
    try
    {
      oSocket.setSoTimeout(iTimeout);
    }
    catch (IOException e)
    {
      close();
      return false;
    }
    return true;
  }

  /**
   * Closes the connection; the thread is no longer counted.
   */
  public void close()
  {
    synchronized (ADV_Thread.class)
    {
      if (!bClosed)
        iObjectCount--;
      bClosed = true;
    }
    if (0 != iAdvisorSocket)
      CMNSocketInterface.close(iAdvisorSocket);
    iAdvisorSocket = 0;
    oSocket = null;
  }

  /**
   * Returns the number of bytes sent, or -1.
   */
  public int send(String sData)
  {
    if (null == oSocket)
      return -1;
    try
    {
      byte[] ab = sData.getBytes(StandardCharsets.ISO_8859_1);
      oSocket.getOutputStream().write(ab);
      oSocket.getOutputStream().flush();
      return ab.length;
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  /**
   * Puts into sb what one read brings, replacing what sb held, and returns its length: 0 with sb
   * empty at the end of the stream, -1 on timeout or error.
   */
  public int receive(StringBuffer sb)
  {
    if (null == oSocket)
      return -1;
    byte[] ab = new byte[8192];
    try
    {
      int iLen = oSocket.getInputStream().read(ab);
      sb.setLength(0);
      if (iLen <= 0)
        return 0;
      sb.append(new String(ab, 0, iLen, StandardCharsets.ISO_8859_1));
      return iLen;
    }
    catch (IOException e)
    {
      return -1;
    }
  }

  public int getAdvisorSocket()
  {
    return iAdvisorSocket;
  }

  public String getCurrentCluster()
  {
    return sCluster;
  }

  public int getCurrentPort()
  {
    return iPort;
  }

  public String getCurrentServer()
  {
    return sServer;
  }

  public static synchronized int getObjectCount()
  {
    return iObjectCount;
  }
}
