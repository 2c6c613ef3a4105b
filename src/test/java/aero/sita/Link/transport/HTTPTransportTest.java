/*
 * Tests HTTPTransport against a CLI servlet that CliServlet.start serves over HTTP and that serves
 * only host "BA". The server is started once for the class and stopped at the end, and each test
 * builds an HTTPTransport whose address points at the server's /cli path.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CliServlet;

/**
 * HTTPTransport against the CLI servlet stand-in.
 */
public class HTTPTransportTest {

  private static HttpServer cli;

  @BeforeClass
  public static void startCli() throws Exception {
    // Port 0 lets the system pick a free port; transport() reads the actual port back from the
    // server's address.
    cli = CliServlet.start(0, Collections.singleton("BA"));
  }

  @AfterClass
  public static void stopCli() {
    cli.stop(0);
  }

  /**
   * The result of initTransport is ignored; a bad configuration shows up when connect is called.
   */
  private static HTTPTransport transport(String hostName) {
    aero.sita.Link.config.castor.HTTPTransport http = new aero.sita.Link.config.castor.HTTPTransport();
    http.setHostName(hostName);
    http.setHostAddress("http://localhost:" + cli.getAddress().getPort() + "/cli");
    Transport config = new Transport();
    config.setHTTPTransport(http);
    HTTPTransport transport = new HTTPTransport();
    transport.initTransport(config);
    return transport;
  }

  @Test
  public void sendsEntriesAndReceivesTheAnswersWithC1C2() {
    HTTPTransport transport = transport("BA");
    assertTrue(transport.connect());
    for (String entry : new String[] {"A10JUNLONPAR", "N1Y2"}) {
      assertTrue(transport.sendMessage(entry, new Properties()));
      StringBuffer answer = new StringBuffer();
      Properties params = new Properties();
      // A result of 1 comes with the answer in the buffer and C1C2 in the params.
      assertEquals(1, transport.blockingReceive(answer, 1000, params));
      // The answer ends with a CR: for "N1Y2" it is "BA N1Y2 OK, 4 CHARACTERS\r".
      assertEquals("BA " + entry + " OK, " + entry.length() + " CHARACTERS\r", answer.toString());
      assertEquals("1O", params.getProperty("C1C2"));
    }
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
  }

  @Test
  public void connectFailsWithTheServletsErrorForAnUnservedHost() {
    // "LH" is not among the hosts served, so connect fails and the servlet's error follows the
    // "WebTransport Connect failed:" prefix.
    HTTPTransport transport = transport("LH");
    assertFalse(transport.connect());
    assertEquals("WebTransport Connect failed:!!ERROR!!HOST LH NOT SERVED BY THIS CLI",
        transport.getLastExceptionMessage());
  }
}
