/*
 * Stand-in for a TCD boot host, which gives a TCD client its configuration, and can't be had. It reads
 * one line, "CLIENTID VERSION", and answers with that client's configuration in properties form
 * (PrimaryIPAddress, PortNumber, GTIDs as GTID/LDV in hex, the LDVs numbered from 01), nothing for a
 * client it isn't given; then it closes the connection.
 * Start: java -cp target/classes standin.BootHost PORT HPCHOST:HPCPORT CLIENTID=GTID[,GTID...] ...
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BootHost {

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Boot host stand-in on port " + server.getLocalPort() + ", HPC " + args[1]);
    }

    /** @param clients CLIENTID=GTID[,GTID...] */
    public static ServerSocket start(int port, final String hpc, final String[] clients) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.US_ASCII)).readLine();
                    String clientID = request == null ? "" : request.split(" ")[0];
                    OutputStream out = socket.getOutputStream();
                    for (String client : clients) {
                        if (client.startsWith(clientID + "=")) {
                            String[] gtids = client.substring(clientID.length() + 1).split(",");
                            StringBuilder config = new StringBuilder("PrimaryIPAddress=" + hpc.substring(0, hpc.lastIndexOf(':'))
                                    + "\nPortNumber=" + hpc.substring(hpc.lastIndexOf(':') + 1) + "\nGTIDs=");
                            for (int i = 0; i < gtids.length; i++) {
                                config.append(i == 0 ? "" : ",").append(gtids[i]).append(String.format("/%02X", i + 1));
                            }
                            out.write(config.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (IOException ex) {
                    // closed, or the client went away
                }
            }
        }).start();
        return server;
    }
}
