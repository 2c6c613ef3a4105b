/*
 * Checks a SOAP transport against a web service that Jetty runs in this process. One Jetty server
 * is started before all tests and stopped after them, and each test builds its transport from a
 * castor config that names the service URL, the example servers file, a server name and host name
 * "BA". The tests cover three cases: entries and their answers making a round trip, the error text
 * of a server missing from the servers file, and an HTTPS connection being refused when the
 * server's certificate is self-signed.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import com.elandtech.eland.runway.client.RunwayClientAPI;

import java.io.File;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RunwaySoapTransport to RunwaySoapService, deployed in Axis in the webapp in Jetty.
 */
public class RunwaySoapTransportTest {

  /**
   * Shared by every test; the helpers read its port, so it must be started before any transport is
   * built.
   */
  private static Server jetty;

  @BeforeClass
  public static void startJetty() throws Exception {
    jetty = Webapp.start();
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    jetty.stop();
  }

  private static RunwaySoapTransport transport(String serverName) {
    // Webapp.start binds port 0, so the URL takes the port actually chosen from the server's first
    // connector.
    return transport(serverName, Webapp.url(jetty, "/services/RunwaySoapService"));
  }

  private static RunwaySoapTransport transport(String serverName, String uri) {
    aero.sita.Link.config.castor.RunwaySoapTransport soap = new aero.sita.Link.config.castor.RunwaySoapTransport();
    soap.setURI(uri);
    soap.setRunwayServersFile("example/rwservers.cfg");
    soap.setRunwayServerName(serverName);
    soap.setHostName("BA");
    Transport config = new Transport();
    config.setRunwaySoapTransport(soap);
    RunwaySoapTransport transport = new RunwaySoapTransport();
    // initTransport hands over the config and must run before connect.
    transport.initTransport(config);
    return transport;
  }

  @Test
  public void sendsEntriesAndReceivesTheAnswers() {
    RunwaySoapTransport transport = transport("RWSERVER1");
    assertTrue(transport.connect());
    // The second entry carries <, ", & and ', which must survive the XML of the SOAP call both
    // ways; its answer is compared character for character.
    for (String entry : new String[] {"A10JUNLONPAR", "N1Y2 <\"&'>"}) {
      assertTrue(transport.sendMessage(entry, new Properties()));
      StringBuffer answer = new StringBuffer();
      // A result of 1 means one answer arrived within 1000 ms; the answer for "A10JUNLONPAR" is
      // "BA A10JUNLONPAR OK, 12 CHARACTERS".
      assertEquals(1, transport.blockingReceive(answer, 1000, new Properties()));
      assertEquals("BA " + entry + " OK, " + entry.length() + " CHARACTERS", answer.toString());
    }
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
  }

  @Test
  public void connectFailsWithTheServicesErrorForAnUnlistedServer() {
    RunwaySoapTransport transport = transport("RWSERVER9");
    assertFalse(transport.connect());
    // The expected text names the call made with the servers file, server and host, then gives the
    // error code twice.
    assertEquals("\nRunwaySoap RWMBConnect returns error text='RWService.RWMBConnect(example/rwservers.cfg,RWSERVER9,BA)"
        + " errorCode:" + RunwayClientAPI.RW_UNKNOWN_SERVER + "', code" + RunwayClientAPI.RW_UNKNOWN_SERVER,
        transport.getLastExceptionMessage());
  }

  @Test
  public void connectOverHttpsRefusesAHostWhoseCertificateTheJvmDoesNotTrust() throws Exception {
    File keyStore = new File("target/selfsigned.p12");
    // keytool -genkeypair fails when the alias already exists in the keystore, so a keystore left
    // by an earlier run is removed first.
    keyStore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keyStore.getPath(), "-storepass", "changeit").start();
    assertEquals(0, keytool.waitFor());
    Server https = Webapp.startHttps(keyStore.getPath());
    try {
      RunwaySoapTransport transport = transport("RWSERVER1",
          "https://localhost:" + ((ServerConnector) https.getConnectors()[0]).getLocalPort() + "/services/RunwaySoapService");
      assertFalse(transport.connect());
      // JSSE reports "PKIX path building failed" when the certificate chain cannot be validated
      // against the JVM's trust store; the full message is shown if the check fails.
      assertTrue(transport.getLastExceptionMessage(), transport.getLastExceptionMessage().contains("PKIX path building failed"));
    } finally {
      // Stopped in finally so the HTTPS server does not outlive a failed assertion.
      https.stop();
    }
  }
}
