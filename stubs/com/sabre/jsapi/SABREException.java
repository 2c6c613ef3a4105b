/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves:
 * a failure of the Sabre session.
 */
package com.sabre.jsapi;

public class SABREException extends Exception {

    public SABREException(String message) {
        super(message);
    }
}
