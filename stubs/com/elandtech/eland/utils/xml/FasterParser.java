/*
 * Stand-in for Eland's XML utilities (com.elandtech.eland.utils.xml), which no registry serves:
 * finds the elements of a small XML text such as <RunwayError><ErrorText>...</ErrorText></RunwayError>.
 */
package com.elandtech.eland.utils.xml;

public class FasterParser {

    /** @return whether the xml holds an element of that name */
    public static boolean elementExist(String xml, String element) {
        return xml != null && (xml.indexOf("<" + element + ">") >= 0 || xml.indexOf("<" + element + "/>") >= 0
                || xml.indexOf("<" + element + " ") >= 0);
    }

    /** @return the text inside the first element of that name, or null when there is none */
    public static String getFirstElement(String xml, String element) {
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + element + ">");
        int end = xml.indexOf("</" + element + ">", start);
        if (start < 0 || end < 0) {
            return null;
        }
        return xml.substring(start + element.length() + 2, end);
    }
}
