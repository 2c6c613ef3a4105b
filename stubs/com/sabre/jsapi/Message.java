/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi), which no registry serves:
 * an entry, or a host answer with its C1 and C2.
 */
package com.sabre.jsapi;

public class Message {

    private String text;
    private char c1;
    private char c2;

    public Message(String text) {
        this.text = text;
    }

    Message(char c1, char c2, String text) {
        this(text);
        this.c1 = c1;
        this.c2 = c2;
    }

    public int length() {
        return text.length();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public char getC1() {
        return c1;
    }

    public char getC2() {
        return c2;
    }
}
