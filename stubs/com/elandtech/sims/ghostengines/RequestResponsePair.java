/*
 * Stand-in for Eland's ghost engine (com.elandtech.sims.ghostengines), which no registry serves:
 * one request expression of a ghost data file and the host response that answers it.
 */
package com.elandtech.sims.ghostengines;

public class RequestResponsePair {

    private final String request;
    private final String response;

    public RequestResponsePair(String request, String response) {
        this.request = request;
        this.response = response;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }
}
