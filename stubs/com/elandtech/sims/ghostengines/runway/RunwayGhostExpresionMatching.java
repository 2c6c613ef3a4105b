/*
 * Stand-in for Eland's ghost engine (com.elandtech.sims.ghostengines.runway), which no registry serves:
 * finds the response whose request expression matches an entry. An expression is a Java regular
 * expression matched against the whole entry, in which {CITY} stands for any code of the cities table.
 * In the response, {CITY1}, {CITY2}... become the names of the cities that the entry gave, in order.
 */
package com.elandtech.sims.ghostengines.runway;

import com.elandtech.sims.ghostengines.RequestResponsePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunwayGhostExpresionMatching {

    private static final String CITY = "{CITY}";

    private final RequestResponsePair[] pairs;
    private final Map cities;
    private final Pattern[] patterns;
    private final int[] cityCounts;

    public RunwayGhostExpresionMatching(RequestResponsePair[] pairs, DecodeTableManager decodeTableManager) {
        this.pairs = pairs;
        this.cities = decodeTableManager.getCitiesDecode();
        this.patterns = new Pattern[pairs.length];
        this.cityCounts = new int[pairs.length];
        String codes = cityCodes();
        for (int i = 0; i < pairs.length; i++) {
            String[] parts = pairs[i].getRequest().split(Pattern.quote(CITY), -1);
            StringBuilder expression = new StringBuilder(parts[0]);
            for (int city = 1; city < parts.length; city++) {
                expression.append("(?<city").append(city).append('>').append(codes).append(')').append(parts[city]);
            }
            patterns[i] = Pattern.compile(expression.toString());
            cityCounts[i] = parts.length - 1;
        }
    }

    /** An alternation of the city codes, the longest tried first. */
    private String cityCodes() {
        List<String> codes = new ArrayList<String>();
        for (Object code : cities.keySet()) {
            codes.add(Pattern.quote(code.toString()));
        }
        Collections.sort(codes, new Comparator<String>() {
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        return String.join("|", codes);
    }

    /** @return the response for the entry, or null when no request expression matches it */
    public String findResponse(String entry) {
        for (int i = 0; i < pairs.length; i++) {
            Matcher matcher = patterns[i].matcher(entry);
            if (matcher.matches()) {
                String response = pairs[i].getResponse();
                for (int city = 1; city <= cityCounts[i]; city++) {
                    response = response.replace("{CITY" + city + "}", cities.get(matcher.group("city" + city)).toString());
                }
                return response;
            }
        }
        return null;
    }
}
