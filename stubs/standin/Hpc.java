/*
 * Stand-in for a TCD HPC, the host TCDTransport talks to over TCP, and the airline host behind it,
 * which can't be had. Every packet is a 16-byte TCD session header (81 10 LL LL flags token 42 DEST(4)
 * 'H'/42 ORIGIN(4), LL the whole length) and a payload. It registers the GTIDs it is given (function
 * 50, answered with 51; other GTIDs are refused with error code A2, "GTID not found"), answers each
 * entry (90 04 30 function, text, EOM 1D) from a registered GTID with a reply made from it
 * (90 04 30 01, an escape sequence 1B C0 00 FF 00 00 00, C1C2 "1O", the text, 1D), and takes the
 * deregistration (function 66, answered with 67).
 * Start: java -cp target/classes standin.Hpc PORT GTID[,GTID...]     (GTIDs in 8 hex digits)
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Hpc implements Runnable {

    private static final byte EOM = 0x1D;

    private final Socket socket;
    private final Set<String> gtids;
    private final Set<String> registered = new HashSet<String>();

    private Hpc(Socket socket, Set<String> gtids) {
        this.socket = socket;
        this.gtids = gtids;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]), new HashSet<String>(Arrays.asList(args[1].toUpperCase().split(","))));
        System.out.println("HPC stand-in on port " + server.getLocalPort() + " for GTIDs " + args[1]);
    }

    public static ServerSocket start(int port, final Set<String> gtids) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    new Thread(new Hpc(server.accept(), gtids)).start();
                } catch (IOException ex) {
                    // closed
                }
            }
        }).start();
        return server;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                byte[] payload = new byte[((header[2] & 0xff) << 8) + (header[3] & 0xff) - 16];
                in.readFully(payload);
                if (payload[2] == 0) { // a GTID command: 90 04 00 00 function request 00 01 GTID(4)
                    byte[] answerGTID = Arrays.copyOfRange(payload, 8, 12);
                    String gtid = hex(answerGTID);
                    if (payload[4] == 50 && gtids.contains(gtid)) {
                        registered.add(gtid);
                    } else if (payload[4] == 50) {
                        answerGTID = new byte[] {0, 0, 0, (byte) 0xA2};
                    } else {
                        registered.remove(gtid);
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    answer.write(new byte[] {(byte) 0x90, 0x04, 0x00, 0x00, (byte) (payload[4] + 1), payload[5], 0x00, 0x01});
                    answer.write(answerGTID);
                    out.write(packet((byte) 0x85, new byte[] {-1, -1, -1, -1}, answer.toByteArray()));
                } else { // an entry: 90 04 30 function text EOM, from the GTID in the header's origin
                    byte[] origin = Arrays.copyOfRange(header, 12, 16);
                    String gtid = hex(origin);
                    int end = payload[payload.length - 1] == EOM ? payload.length - 1 : payload.length;
                    String entry = new String(payload, 4, end - 4, StandardCharsets.ISO_8859_1);
                    String reply = registered.contains(gtid) ? "GTID " + gtid + "\r" + entry + " OK, " + entry.length()
                            + " CHARACTERS" : "GTID " + gtid + " NOT REGISTERED";
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    answer.write(new byte[] {(byte) 0x90, 0x04, 0x30, 0x01, 0x1B, (byte) 0xC0, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00});
                    answer.write(("1O" + reply).getBytes(StandardCharsets.ISO_8859_1));
                    answer.write(EOM);
                    out.write(packet((byte) 0x01, origin, answer.toByteArray()));
                }
            }
        } catch (IOException ex) {
            // the terminal went away
        }
    }

    private static String hex(byte[] gtid) {
        return String.format("%02X%02X%02X%02X", gtid[0], gtid[1], gtid[2], gtid[3]);
    }

    private static byte[] packet(byte flags, byte[] destination, byte[] payload) throws IOException {
        int length = 16 + payload.length;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[] {(byte) 0x81, 0x10, (byte) (length >> 8), (byte) length, flags, 0x00, 0x42});
        packet.write(destination);
        packet.write(new byte[] {0x42, 0x00, 0x00, 0x00, 0x00});
        packet.write(payload);
        return packet.toByteArray();
    }
}
