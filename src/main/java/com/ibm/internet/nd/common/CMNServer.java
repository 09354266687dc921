package com.ibm.internet.nd.common;

/**
 * A server of a port (which keeps it by address), with the request and response that the http advisor uses for it.
 */
public class CMNServer implements CMN_Interface {
    private String _sAdvisorRequest = "HEAD / HTTP/1.0";
    private String _sAdvisorResponse = "";

    public String getAdvisorRequest() {
        return _sAdvisorRequest;
    }

    public void setAdvisorRequest(String sRequest) {
        _sAdvisorRequest = sRequest;
    }

    public String getAdvisorResponse() {
        return _sAdvisorResponse;
    }

    public void setAdvisorResponse(String sResponse) {
        _sAdvisorResponse = sResponse;
    }
}
