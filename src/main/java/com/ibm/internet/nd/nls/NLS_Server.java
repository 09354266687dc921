package com.ibm.internet.nd.nls;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The message texts of the server program by key, read from NLS_Server.properties.
 */
public class NLS_Server
{
  private static Properties oTexts = new Properties();

  static
  {
    try (InputStream is = NLS_Server.class.getResourceAsStream("NLS_Server.properties"))
    {
      oTexts.load(is);
    }
    catch (IOException e)
    {
      System.err.println("NLS_Server: message texts not found: " + e);
    }
  }

  /**
   * The text of key; an unknown key gives the key itself.
   */
  public static String get(String sKey)
  {
    return oTexts.getProperty(sKey, sKey);
  }
}
