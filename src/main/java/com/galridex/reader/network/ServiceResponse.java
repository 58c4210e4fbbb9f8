package com.galridex.reader.network;

/**
 * What ApiClient hands back from one request: the body as text and the HTTP status code. Callers
 * start with ("", Utility.NULL_STATUS_CODE) and keep that when the request throws.
 */
public class ServiceResponse {

    private String response;
    private int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
