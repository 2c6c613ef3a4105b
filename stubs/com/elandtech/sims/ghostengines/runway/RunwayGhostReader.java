/*
 * Stand-in for Eland's ghost engine (com.elandtech.sims.ghostengines.runway), which no registry serves:
 * reads a ghost data file of request/response pairs. The file's lines:
 *   # a comment
 *   REQUEST:expression      begins a pair; the expression is matched by RunwayGhostExpresionMatching
 *   any other line          a line of that request's host response (C1C2 first), ended by CR
 */
package com.elandtech.sims.ghostengines.runway;

import com.elandtech.sims.ghostengines.RequestResponsePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RunwayGhostReader {

    private static final String REQUEST = "REQUEST:";

    private final List<RequestResponsePair> pairs = new ArrayList<RequestResponsePair>();

    /** Reads the ghost data file of that name from the classpath. */
    public RunwayGhostReader(String resourceName) throws IOException {
        InputStream in = RunwayGhostReader.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            throw new FileNotFoundException(resourceName + " is not on the classpath");
        }
        read(in);
    }

    public RunwayGhostReader(File file) throws IOException {
        read(new FileInputStream(file));
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String request = null;
            StringBuilder response = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith(REQUEST)) {
                    add(request, response);
                    request = line.substring(REQUEST.length()).trim();
                    response.setLength(0);
                } else if (request != null && (line.length() > 0 || response.length() > 0)) {
                    response.append(line).append('\r');
                }
            }
            add(request, response);
        } finally {
            reader.close();
        }
    }

    private void add(String request, StringBuilder response) {
        if (request != null) {
            // blank lines between the pairs are not part of the response
            while (response.toString().endsWith("\r\r")) {
                response.setLength(response.length() - 1);
            }
            pairs.add(new RequestResponsePair(request, response.toString()));
        }
    }

    public RequestResponsePair[] getRequestResponsePairs() {
        return pairs.toArray(new RequestResponsePair[pairs.size()]);
    }
}
