package com.ibm.internet.nd.consultant;

/**
 * A metric of a target set by name, with the request a collector sends and the response it looks
 * for ("" when none is given).
 */
public class CSL_Metric
{
    private String sName;
    private String sRequestString;
    private String sResponseString;

    public CSL_Metric(String sName, String sRequestString, String sResponseString)
    {
        this.sName           = sName;
        this.sRequestString  = sRequestString;
        this.sResponseString = sResponseString;
    }

    public String getName()
    {
        return sName;
    }

    public String getRequestString()
    {
        return sRequestString;
    }

    public String getResponseString()
    {
        return sResponseString;
    }
}
