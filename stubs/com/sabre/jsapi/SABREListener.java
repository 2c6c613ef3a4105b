/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves:
 * the listener that a Session calls.
 */
package com.sabre.jsapi;

import java.util.EventListener;

public interface SABREListener extends EventListener {

    void errorOccurred(SABREEvent event);

    void messageReady(SABREEvent event);

    void sessionDisconnected(SABREEvent event);

    void internalBroadcast(SABREEvent event);
}
