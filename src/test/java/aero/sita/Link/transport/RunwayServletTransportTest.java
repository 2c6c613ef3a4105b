package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RunwayServletTransport to RunwayServletService hosted in Jetty by its web.xml.
 */
public class RunwayServletTransportTest {

  private static Server jetty;

  @BeforeClass
  public static void startJetty() throws Exception {
    jetty = Webapp.start();
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    jetty.stop();
  }

  private static RunwayServletTransport transport(String serversFile) {
    return transport(serversFile, Webapp.url(jetty, "/RunwayServlet"));
  }

  private static RunwayServletTransport transport(String serversFile, String uri) {
    aero.sita.Link.config.castor.RunwayServletTransport servlet = new aero.sita.Link.config.castor.RunwayServletTransport();
    servlet.setURI(uri);
    servlet.setRunwayServersFile(serversFile);
    servlet.setRunwayServerName("RWSERVER1");
    servlet.setHostName("BA");
    Transport config = new Transport();
    config.setRunwayServletTransport(servlet);
    RunwayServletTransport transport = new RunwayServletTransport();
    transport.initTransport(config);
    return transport;
  }

  private static Properties sendParams() {
    Properties sendParams = new Properties();
    sendParams.setProperty("CursorXPosition", "0");
    sendParams.setProperty("CursorYPosition", "0");
    return sendParams;
  }

  private static void assertAnswered(RunwayServletTransport transport, String entry) {
    assertTrue(transport.sendMessage(entry, sendParams()));
    StringBuffer answer = new StringBuffer();
    assertEquals(1, transport.blockingReceive(answer, 1000, new Properties()));
    assertEquals("BA " + entry + " OK, " + entry.length() + " CHARACTERS", answer.toString());
  }

  @Test
  public void sendsEntriesWithSpecialCharactersAndReceivesTheAnswers() {
    RunwayServletTransport transport = transport("example/rwservers.cfg");
    assertTrue(transport.connect());
    assertAnswered(transport, "A10JUNLONPAR");
    assertAnswered(transport, "\"A\" \"B\" <C> <D> & & 'E' 'F' + \u0001 X");
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
  }

  @Test
  public void attachesToTheSessionThatALaunchingPageConnected() {
    HashMap<String, String> connect = new HashMap<String, String>();
    connect.put("Action", "RWMBConnect");
    connect.put("RWServersCfgFile", "example/rwservers.cfg");
    connect.put("RWServer", "RWSERVER1");
    connect.put("RWHostName", "BA");
    String sessionXML = new RunwayServletTransport().servletPost(connect, Webapp.url(jetty, "/RunwayServlet"));
    RunwayServletTransport transport = transport("example/rwservers.cfg");
    transport.attach(sessionXML);
    assertTrue(transport.isConnected());
    assertAnswered(transport, "N1Y2");
    transport.detach();
    assertFalse(transport.isConnected());
  }

  @Test
  public void connectFailsWithTheRunwayErrorForAMissingServersFile() {
    RunwayServletTransport transport = transport("example/missing.cfg");
    assertFalse(transport.connect());
    assertTrue(transport.getLastExceptionMessage(), transport.getLastExceptionMessage().startsWith(
        "WebTransport Connect failed:<RunwayError><ErrorText>RWMBConnect.RWInit error"));
  }

  @Test
  public void aPostThatCannotReachTheServletIsAFailureAndTheTransportNoLongerConnected() throws Exception {
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    RunwayServletTransport transport = transport("example/rwservers.cfg", "http://localhost:" + closedPort + "/RunwayServlet");
    transport.attach("<RWSession/>");
    assertFalse(transport.sendMessage("N1Y2", sendParams()));
    assertFalse(transport.isConnected());
    transport.attach("<RWSession/>");
    assertEquals(0, transport.blockingReceive(new StringBuffer(), 1000, new Properties()));
    assertFalse(transport.isConnected());
    assertTrue(transport.getLastExceptionMessage(), transport.getLastExceptionMessage().startsWith("WebTransport post failed"));
    assertFalse(transport.disconnect());
  }
}
