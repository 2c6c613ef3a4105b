/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi) and the Sabre host behind it, which no
 * registry serves. Not written yet: every call fails.
 */
package com.sabre.jsapi;

public class Session {

    public void addSABREListener(SABREListener listener) {
        throw new UnsupportedOperationException("Sabre session stand-in not written yet");
    }

    public void lock() throws SABREException {
        throw new SABREException("Sabre session stand-in not written yet");
    }

    public void send(Message message) throws SABREException {
        throw new SABREException("Sabre session stand-in not written yet");
    }

    public boolean isMessageAvail() throws SABREException {
        throw new SABREException("Sabre session stand-in not written yet");
    }

    public Message receive(int timeout) throws SABREException {
        throw new SABREException("Sabre session stand-in not written yet");
    }
}
