/*
 * Stand-in for Eland's ghost engine (com.elandtech.sims.ghostengines.runway), which no registry serves:
 * loads a decode table, a properties file of CODE=NAME lines (LON=LONDON), and holds the cities table.
 */
package com.elandtech.sims.ghostengines.runway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class DecodeTableManager {

    private HashMap citiesDecode = new HashMap();

    public DecodeTableManager() {
    }

    /** Loads the decode table of that name from the classpath. */
    public HashMap loadDecodeTable(String resourceName) throws IOException {
        InputStream in = DecodeTableManager.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            throw new FileNotFoundException(resourceName + " is not on the classpath");
        }
        return load(in);
    }

    public HashMap loadDecodeTable(File file) throws IOException {
        return load(new FileInputStream(file));
    }

    private HashMap load(InputStream in) throws IOException {
        Properties table = new Properties();
        try {
            table.load(in);
        } finally {
            in.close();
        }
        return new HashMap(table);
    }

    public void setCitiesDecode(HashMap cities) {
        citiesDecode = cities;
    }

    public HashMap getCitiesDecode() {
        return citiesDecode;
    }
}
