/*
 * Stand-in for the CLI servlet that HTTPTransport posts to, and the hosts behind it, which can't be had.
 * Each POST body is writeUTF("!" + host + "!" + entry); the answer is one writeUTF string: C1C2, the
 * host's text, CR and an end character. A host it doesn't serve gets "!!ERROR!!" and a reason.
 * Start: java -cp target/classes standin.CliServlet PORT HOST[,HOST...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CliServlet {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new HashSet<String>(Arrays.asList(args[1].split(","))));
        System.out.println("CLI servlet stand-in on port " + server.getAddress().getPort() + " serving " + args[1]);
    }

    public static HttpServer start(int port, final Set<String> hosts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, hosts));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Set<String> hosts) throws IOException {
        String request = new DataInputStream(exchange.getRequestBody()).readUTF();
        String[] parts = request.split("!", 3); // "", the host, the entry
        String reply;
        if (parts.length < 3 || !hosts.contains(parts[1])) {
            reply = "!!ERROR!!HOST " + (parts.length < 3 ? "" : parts[1]) + " NOT SERVED BY THIS CLI";
        } else {
            reply = "1O" + parts[1] + " " + parts[2] + " OK, " + parts[2].length() + " CHARACTERS\r>";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeUTF(reply);
        exchange.getResponseHeaders().set("Content-type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }
}
