/*
 * Stand-in for Eland's Runway client API (com.elandtech.eland.runway.client), and for Runway and the
 * airline host behind it, which no registry serves. Not written yet: every call fails.
 */
package com.elandtech.eland.runway.client;

public class RunwayClientAPI {

    public static final int LOG4J_DEBUG = 1;

    private static final String NOT_WRITTEN = "Runway client stand-in not written yet";

    public static class RWError {
        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage(int code) {
            return NOT_WRITTEN;
        }
    }

    public static class RWBinding {
    }

    public static class RWSession {
    }

    public static RWBinding RWInit(String serversFile, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static RWBinding RWInit(String serversFile, RWError error, int logLevel) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static RWSession RWCBConnect(RWBinding binding, String serverName, String hostName, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static RWSession RWMBConnect(RWBinding binding, String serverName, String hostName, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWCBSend(RWSession session, StringBuffer entry, RWError error, StringBuffer xmlParams,
            StringBuffer parametersOut) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWMBSend(RWSession session, String transaction, String request, String correlation,
            String replyTo, RWError error, StringBuffer xmlParams, StringBuffer parametersOut) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWCBRecv(RWSession session, int timeout, StringBuffer response, StringBuffer c1c2,
            StringBuffer stamp, RWError error, StringBuffer xmlParams, StringBuffer parametersIn) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWMBRecv(RWSession session, String transaction, int timeout, String correlation,
            StringBuffer response, StringBuffer c1c2, StringBuffer stamp, StringBuffer replyTo, RWError error,
            StringBuffer xmlParams, StringBuffer parametersIn) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWMBExecute(RWSession session, String transaction, StringBuffer request,
            StringBuffer response, RWError error, StringBuffer xmlParams, StringBuffer parametersIn) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWCBDisconnect(RWSession session, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static int RWMBDisconnect(RWSession session, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static String RWSessionToXML(RWSession session) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }

    public static RWSession RWSessionFromXML(String xml, RWError error) {
        throw new UnsupportedOperationException(NOT_WRITTEN);
    }
}
