package com.ibm.internet.nd.common;

import java.io.Serializable;

/**
 * One metric of the metric server: the name of its script, its value (-1 while not set) and the
 * time it was last asked for.
 */
public class CMN_MetricData implements CMN_Interface, Serializable {
    public String sMetricName;
    public int iMetricValue = -1;
    private long lMetricTime;

    public CMN_MetricData(String sMetricName) {
        this.sMetricName = sMetricName;
    }

    public String getName() {
        return sMetricName;
    }

    public int getMetricLoad() {
        return iMetricValue;
    }

    public long getMetricTime() {
        return lMetricTime;
    }

    public void setMetricTime(long lMetricTime) {
        this.lMetricTime = lMetricTime;
    }
}
