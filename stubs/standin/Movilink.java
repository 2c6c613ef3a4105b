/*
 * Stand-in for Movilink, the RVC that RendezvousTransport talks to over TCP, and the host behind it,
 * which can't be had. A packet is a TPX header (03 00 LL LL 02 F0 80, LL the whole length), a DCA
 * header (8E 81 72 LL LL, LL the length of what follows up to the trailer), with a dynamic PID an X28
 * header (SOH 01/DESTIN/RMID/M/ CR STX), the HDV header and data, with a dynamic PID an ETX, and the
 * DCA trailer 93 95 90. Movilink greets a new connection (with an X28 header, so that a dynamic-PID
 * terminal learns its destination), answers the sign-on }C{, each entry }S{ with a reply made from the
 * entry, and the shutdown }D{; its answers carry an X28 header when the terminal's packets do.
 * Start: java -cp target/classes standin.Movilink PORT
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Movilink implements Runnable {

    private static final byte SOH = 0x01, STX = 0x02, ETX = 0x03, ESC = 0x1B;
    private static final byte[] X28_HEADER = "\u000101/MOVLNK/0001/A/\r\u0002".getBytes(StandardCharsets.US_ASCII);

    private final Socket socket;
    private String pid = "";

    private Movilink(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]));
        System.out.println("Movilink stand-in on port " + server.getLocalPort());
    }

    public static ServerSocket start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    new Thread(new Movilink(server.accept())).start();
                } catch (IOException ex) {
                    // closed
                }
            }
        });
        acceptor.start();
        return server;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(packet("MOVILINK READY", true));
            boolean signedOff = false;
            while (!signedOff) {
                byte[] tpx = new byte[7];
                in.readFully(tpx);
                byte[] rest = new byte[((tpx[2] & 0xff) << 8) + (tpx[3] & 0xff) - 7];
                in.readFully(rest);
                int start = 5, end = rest.length - 3; // after the DCA header, before the trailer
                boolean x28 = rest[start] == SOH;
                if (x28) {
                    while (rest[start++] != STX) {
                    }
                    end--; // the ETX
                }
                String hdv = new String(rest, start, end - start, StandardCharsets.ISO_8859_1);
                String answer;
                if (hdv.startsWith("}C{")) {
                    // }C{PID NUL }{user/password}{airline}{}{product}{level}
                    pid = hdv.substring(3, hdv.indexOf('\0'));
                    String[] fields = hdv.substring(hdv.indexOf('\0') + 3, hdv.length() - 1).split("\\}\\{", -1);
                    answer = "SIGNED ON PID " + pid + " USER " + fields[0].split("/")[0] + " AIRLINE "
                            + fields[1].trim() + " PRODUCT " + fields[3] + " " + fields[4];
                } else if (hdv.startsWith("}D{")) {
                    answer = "SIGNED OFF PID " + pid;
                    signedOff = true;
                } else {
                    String entry = hdv.substring(3);
                    if (entry.length() >= 6 && entry.charAt(0) == ESC) {
                        entry = entry.substring(6); // the UTS cursor header: ESC VT row column SI RS
                    }
                    answer = "PID " + pid + " " + entry + " OK, " + entry.length() + " CHARACTERS";
                }
                out.write(packet(answer, x28));
            }
            socket.close();
        } catch (IOException ex) {
            // the terminal went away
        }
    }

    private static byte[] packet(String text, boolean x28) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (x28) {
            body.write(X28_HEADER);
        }
        body.write(text.getBytes(StandardCharsets.ISO_8859_1));
        if (x28) {
            body.write(ETX);
        }
        int length = 7 + 5 + body.size() + 3;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[] {0x03, 0x00, (byte) (length >> 8), (byte) length, 0x02, (byte) 0xF0, (byte) 0x80});
        packet.write(new byte[] {(byte) 0x8E, (byte) 0x81, 0x72, (byte) (body.size() >> 8), (byte) body.size()});
        body.writeTo(packet);
        packet.write(new byte[] {(byte) 0x93, (byte) 0x95, (byte) 0x90});
        return packet.toByteArray();
    }
}
