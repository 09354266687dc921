package com.ibm.internet.nd.rmi;

import com.ibm.internet.nd.nls.NLS_Server;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * The messages that a command gives back: each an error, an info, a success or a debug message.
 * Error, info and success messages hold a key of NLS_Server and its arguments; a debug message
 * holds its text.
 */
public class RMI_ResponseVector implements Serializable
{
  public static final int ERROR   = 0;
  public static final int INFO    = 1;
  public static final int SUCCESS = 2;
  public static final int DEBUG   = 3;

  private Vector vMessages = new Vector();

  private void add(int iType, String sKey, String[] asArgs)
  {
    vMessages.add(new Object[] {new Integer(iType), sKey, asArgs});
  }

  public void addError(String sKey, String... asArgs)
  {
    add(ERROR, sKey, asArgs);
  }

  public void addInfo(String sKey, String... asArgs)
  {
    add(INFO, sKey, asArgs);
  }

  public void addSuccess(String sKey, String... asArgs)
  {
    add(SUCCESS, sKey, asArgs);
  }

  public void addDebug(String sText)
  {
    add(DEBUG, sText, new String[0]);
  }

  public void addVector(RMI_ResponseVector rv)
  {
    vMessages.addAll(rv.vMessages);
  }

  public boolean containsError()
  {
    for (int i = 0; i < vMessages.size(); i++)
    {
      if (ERROR == ((Integer) ((Object[]) vMessages.get(i))[0]).intValue())
        return true;
    }
    return false;
  }

  /**
   * The messages, one a line, with the text of each key and its arguments filled in.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < vMessages.size(); i++)
    {
      Object[] aoMessage = (Object[]) vMessages.get(i);
      String sText = (String) aoMessage[1];
      if (DEBUG != ((Integer) aoMessage[0]).intValue())
        sText = MessageFormat.format(NLS_Server.get(sText), (Object[]) aoMessage[2]);
      sb.append(sText);
      if (!sText.endsWith("\n"))
        sb.append("\n");
    }
    return sb.toString();
  }
}
