/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves: gives the Session
 * of a terminal, named by its LNIATA or taken from a terminal pool.
 */
package com.sabre.jsapi;

import java.util.Properties;

public class SABREManager {

    private static int nextPoolTerminal = 0x100001;

    /**
     * @param hostAndAddress "host:address" of the Sabre host
     * @param params LNIATA, else Pool, the terminal pool to take a terminal from
     */
    public static synchronized Session getSession(String hostAndAddress, Properties params) throws SABREException {
        String lniata = params.getProperty("LNIATA");
        if (lniata == null || lniata.length() == 0) {
            String pool = params.getProperty("Pool");
            if (pool == null || pool.length() == 0) {
                throw new SABREException("No LNIATA and no terminal pool given");
            }
            lniata = String.format("%06X", nextPoolTerminal++);
        }
        return new Session(hostAndAddress.substring(0, hostAndAddress.indexOf(':')), lniata);
    }
}
