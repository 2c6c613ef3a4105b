/*
 * Stand-in for Sabre's JCSAPI client (com.sabre.jsapi) and the Sabre host behind it, which no
 * registry serves: one terminal session. The host answers each entry with a text made from it, lines
 * ended by '\n', C1 '1' and C2 'O', and the end-of-message character 0x80 as its last character.
 */
package com.sabre.jsapi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Session {

    static final char EOM = (char) 0x80;

    private final String host;
    private final String lniata;
    private final List<SABREListener> listeners = new ArrayList<SABREListener>();
    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<Message>();
    private boolean locked = false;

    Session(String host, String lniata) {
        this.host = host;
        this.lniata = lniata;
    }

    public void addSABREListener(SABREListener listener) {
        listeners.add(listener);
    }

    public void removeSABREListener(SABREListener listener) {
        listeners.remove(listener);
    }

    /** Takes the terminal for this program's own use: entries can be sent once it is locked. */
    public void lock() throws SABREException {
        locked = true;
    }

    /** Gives the terminal back: no more entries until it is locked again. */
    public void unlock() throws SABREException {
        locked = false;
    }

    public void send(Message message) throws SABREException {
        if (!locked) {
            throw new SABREException("Session " + lniata + " is not locked");
        }
        String entry = message.getText();
        answers.add(new Message('1', 'O', host + " LNIATA " + lniata + "\n" + entry + "\n"
                + entry.length() + " CHARACTERS RECEIVED" + EOM));
        for (SABREListener listener : listeners) {
            listener.messageReady(new SABREEvent(this, null));
        }
    }

    public boolean isMessageAvail() throws SABREException {
        return !answers.isEmpty();
    }

    /** @return the next answer, or null when none comes within the timeout (milliseconds) */
    public Message receive(int timeout) throws SABREException {
        try {
            return answers.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            throw new SABREException("Receive interrupted");
        }
    }
}
