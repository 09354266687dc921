package com.ibm.internet.nd.consultant;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The targets that a metric collector collects for, and its metrics by name.
 */
public class CSL_TargetSet
{
    private Vector    vTargets  = new Vector();
    private Hashtable htMetrics = new Hashtable();

    public void addTarget(CSL_Target oTarget)
    {
        vTargets.add(oTarget);
    }

    public Vector getTargets()
    {
        return vTargets;
    }

    public void addMetric(CSL_Metric oMetric)
    {
        htMetrics.put(oMetric.getName(), oMetric);
    }

    /**
     * The metric of that name, or null.
     */
    public CSL_Metric getMetric(String sName)
    {
        return (CSL_Metric) htMetrics.get(sName);
    }
}
