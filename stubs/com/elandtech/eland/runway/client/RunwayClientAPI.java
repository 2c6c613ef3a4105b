/*
 * Stand-in for Eland's Runway client API (com.elandtech.eland.runway.client), and for Runway and the
 * airline host behind it, which no registry serves.
 * RWInit reads an rwservers file: "NAME = address" lines, # for comments; a session can be made for
 * each server it lists. Sessions live for the process, found again from their XML. The host answers
 * each entry with a reply made from it, C1C2 "1O". A connection broker session takes and gives the
 * native text; a message broker session takes <Runway><NONPORTABLEENTRY>entry</NONPORTABLEENTRY></Runway>
 * and gives <Runway><NONPORTABLERESPONSE>reply</NONPORTABLERESPONSE></Runway>, XML-escaped with
 * control characters as &#NNN;. Each call returns 0, or an error code that it also sets in the RWError.
 */
package com.elandtech.eland.runway.client;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunwayClientAPI {

    public static final int LOG4J_DEBUG = 1;

    public static final int RW_NO_SERVERS_FILE = -4001;
    public static final int RW_UNKNOWN_SERVER = -4002;
    public static final int RW_NOT_CONNECTED = -4088;
    public static final int RW_WRONG_BROKER = -4089;
    public static final int RW_NO_ENTRY = -4090;
    public static final int RW_NO_DATA = -4091;

    private static final Map<String, RWSession> sessions = new ConcurrentHashMap<String, RWSession>();
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|lt|gt|quot|apos|amp);");
    private static final Pattern SESSION_ID = Pattern.compile("<SessionId>([0-9a-f]+)</SessionId>");

    public static class RWError {
        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage(int code) {
            switch (code) {
            case 0: return "OK";
            case RW_NO_SERVERS_FILE: return "Runway servers file can't be read";
            case RW_UNKNOWN_SERVER: return "Runway server not in the servers file";
            case RW_NOT_CONNECTED: return "Runway session not connected";
            case RW_WRONG_BROKER: return "Runway session of the other broker type";
            case RW_NO_ENTRY: return "No NONPORTABLEENTRY in the request";
            case RW_NO_DATA: return "No data received";
            default: return "Unknown Runway error " + code;
            }
        }

        private int set(int code) {
            errorCode = code;
            return code;
        }
    }

    public static class RWBinding {
        private final Properties servers;

        private RWBinding(Properties servers) {
            this.servers = servers;
        }
    }

    public static class RWSession {
        private final String id = UUID.randomUUID().toString().replace("-", "");
        private final String host;
        private final boolean messageBroker;
        private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

        private RWSession(String host, boolean messageBroker) {
            this.host = host;
            this.messageBroker = messageBroker;
        }
    }

    public static RWBinding RWInit(String serversFile, RWError error) {
        Properties servers = new Properties();
        try (Reader reader = new FileReader(serversFile)) {
            servers.load(reader);
        } catch (IOException ex) {
            error.set(RW_NO_SERVERS_FILE);
            return null;
        }
        error.set(0);
        return new RWBinding(servers);
    }

    public static RWBinding RWInit(String serversFile, RWError error, int logLevel) {
        return RWInit(serversFile, error);
    }

    public static RWSession RWCBConnect(RWBinding binding, String serverName, String hostName, RWError error) {
        return connect(binding, serverName, hostName, false, error);
    }

    public static RWSession RWMBConnect(RWBinding binding, String serverName, String hostName, RWError error) {
        return connect(binding, serverName, hostName, true, error);
    }

    private static RWSession connect(RWBinding binding, String serverName, String hostName, boolean messageBroker,
            RWError error) {
        if (serverName == null || !binding.servers.containsKey(serverName)) {
            error.set(RW_UNKNOWN_SERVER);
            return null;
        }
        RWSession session = new RWSession(hostName, messageBroker);
        sessions.put(session.id, session);
        error.set(0);
        return session;
    }

    public static int RWCBSend(RWSession session, StringBuffer entry, RWError error, StringBuffer xmlParams,
            StringBuffer parametersOut) {
        int rc = check(session, false, error);
        if (rc == 0) {
            session.replies.add(reply(session, entry.toString()));
        }
        return rc;
    }

    public static int RWMBSend(RWSession session, String transaction, String request, String correlation,
            String replyTo, RWError error, StringBuffer xmlParams, StringBuffer parametersOut) {
        int rc = check(session, true, error);
        String entry = rc == 0 ? entry(request) : null;
        if (rc == 0 && entry == null) {
            rc = error.set(RW_NO_ENTRY);
        }
        if (rc == 0) {
            session.replies.add(reply(session, entry));
        }
        return rc;
    }

    public static int RWCBRecv(RWSession session, int timeout, StringBuffer response, StringBuffer c1c2,
            StringBuffer stamp, RWError error, StringBuffer xmlParams, StringBuffer parametersIn) {
        return receive(session, false, timeout, response, c1c2, error);
    }

    public static int RWMBRecv(RWSession session, String transaction, int timeout, String correlation,
            StringBuffer response, StringBuffer c1c2, StringBuffer stamp, StringBuffer replyTo, RWError error,
            StringBuffer xmlParams, StringBuffer parametersIn) {
        return receive(session, true, timeout, response, c1c2, error);
    }

    /** Sends the request and gives its reply at once. */
    public static int RWMBExecute(RWSession session, String transaction, StringBuffer request,
            StringBuffer response, RWError error, StringBuffer xmlParams, StringBuffer parametersIn) {
        int rc = RWMBSend(session, transaction, request.toString(), null, null, error, xmlParams, null);
        return rc != 0 ? rc : receive(session, true, 0, response, new StringBuffer(), error);
    }

    public static int RWCBDisconnect(RWSession session, RWError error) {
        return disconnect(session, false, error);
    }

    public static int RWMBDisconnect(RWSession session, RWError error) {
        return disconnect(session, true, error);
    }

    private static int disconnect(RWSession session, boolean messageBroker, RWError error) {
        int rc = check(session, messageBroker, error);
        if (rc == 0) {
            sessions.remove(session.id);
        }
        return rc;
    }

    public static String RWSessionToXML(RWSession session) {
        return "<RWSession><SessionId>" + session.id + "</SessionId><Broker>" + (session.messageBroker ? "MB" : "CB")
                + "</Broker></RWSession>";
    }

    /** @return the live session that the XML names, or null (RW_NOT_CONNECTED) */
    public static RWSession RWSessionFromXML(String xml, RWError error) {
        Matcher id = SESSION_ID.matcher(xml == null ? "" : xml);
        RWSession session = id.find() ? sessions.get(id.group(1)) : null;
        error.set(session == null ? RW_NOT_CONNECTED : 0);
        return session;
    }

    private static int check(RWSession session, boolean messageBroker, RWError error) {
        if (session == null || !sessions.containsKey(session.id)) {
            return error.set(RW_NOT_CONNECTED);
        }
        return error.set(session.messageBroker == messageBroker ? 0 : RW_WRONG_BROKER);
    }

    private static String reply(RWSession session, String entry) {
        return session.host + " " + entry + " OK, " + entry.length() + " CHARACTERS";
    }

    private static int receive(RWSession session, boolean messageBroker, int timeout, StringBuffer response,
            StringBuffer c1c2, RWError error) {
        int rc = check(session, messageBroker, error);
        if (rc != 0) {
            return rc;
        }
        String reply;
        try {
            reply = session.replies.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            reply = null;
        }
        if (reply == null) {
            return error.set(RW_NO_DATA);
        }
        response.setLength(0);
        response.append(messageBroker ? "<Runway><NONPORTABLERESPONSE>" + escape(reply)
                + "</NONPORTABLERESPONSE></Runway>" : reply);
        c1c2.setLength(0);
        c1c2.append("1O");
        return 0;
    }

    /** @return the entry inside NONPORTABLEENTRY (either case), its entities decoded, or null */
    private static String entry(String request) {
        String upper = request.toUpperCase();
        int start = upper.indexOf("<NONPORTABLEENTRY>");
        int end = upper.indexOf("</NONPORTABLEENTRY>");
        if (start < 0 || end < start) {
            return null;
        }
        Matcher entity = ENTITY.matcher(request.substring(start + "<NONPORTABLEENTRY>".length(), end));
        StringBuffer entry = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String character = name.startsWith("#") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("quot") ? "\""
                    : name.equals("apos") ? "'" : "&";
            entity.appendReplacement(entry, Matcher.quoteReplacement(character));
        }
        entity.appendTail(entry);
        return entry.toString();
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < ' ') {
                escaped.append(String.format("&#%03d;", (int) c));
            } else {
                switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
                }
            }
        }
        return escaped.toString();
    }
}
