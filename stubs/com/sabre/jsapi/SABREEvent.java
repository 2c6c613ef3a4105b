/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves:
 * what a Session tells its SABREListeners.
 */
package com.sabre.jsapi;

import java.util.EventObject;

public class SABREEvent extends EventObject {

    private final String error;

    public SABREEvent(Session source, String error) {
        super(source);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
