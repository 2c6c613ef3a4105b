/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves:
 * gives the Session of a host. Not written yet: every call fails.
 */
package com.sabre.jsapi;

import java.util.Properties;

public class SABREManager {

    public static Session getSession(String hostAndAddress, Properties params) throws SABREException {
        throw new SABREException("Sabre stand-in not written yet");
    }
}
