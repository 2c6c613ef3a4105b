/*
 * Tests JCSAPITransport against host "SABRE" at localhost, configured with an LNIATA, a terminal
 * pool, both or neither. The tests cover connect, sendMessage and blockingReceive, disconnect
 * followed by reconnecting the same object, and a connect that fails. The answer names the LNIATA
 * in use, which shows whether the configured one or one taken from the pool was used.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import java.util.Properties;

import org.junit.Test;

/**
 * JCSAPITransport through the Sabre stand-in.
 */
public class JCSAPITransportTest {

  /**
   * Null and empty values are set exactly as given; the tests use both.
   */
  private static JCSAPITransport transport(String lniata, String pool) {
    aero.sita.Link.config.castor.JCSAPITransport jcsapi = new aero.sita.Link.config.castor.JCSAPITransport();
    jcsapi.setHostName("SABRE");
    jcsapi.setHostAddress("localhost");
    jcsapi.setLNIATA(lniata);
    jcsapi.setTerminalPool(pool);
    Transport config = new Transport();
    config.setJCSAPITransport(jcsapi);
    JCSAPITransport transport = new JCSAPITransport();
    transport.initTransport(config);
    return transport;
  }

  /**
   * Asserts the send and exactly one received answer; params are filled in the caller's object so
   * C1C2 and EOM can be checked.
   */
  private static String sendAndReceive(JCSAPITransport transport, String entry, Properties params) {
    assertTrue(transport.sendMessage(entry, new Properties()));
    StringBuffer answer = new StringBuffer();
    assertEquals(1, transport.blockingReceive(answer, 1000, params));
    return answer.toString();
  }

  @Test
  public void sendsEntriesAndReceivesTheAnswersWithC1C2AndEOM() {
    JCSAPITransport transport = transport("1A2B3C", null);
    assertTrue(transport.connect());
    Properties params = new Properties();
    // a CR in the entry goes to Sabre as a line feed, and the answer's line feeds come back as CRs
    assertEquals("SABRE LNIATA 1A2B3C\rA10JUN\rLONPAR\r13 CHARACTERS RECEIVED",
        sendAndReceive(transport, "A10JUN\rLONPAR", params));
    // "A10JUN\rLONPAR" counts 6 + 1 + 6 = 13 characters, with the CR counted as one.
    assertEquals("1O", params.getProperty("C1C2"));
    assertEquals("\u00a4", params.getProperty("EOM"));
    // The same params object is reused, and the send succeeds without a new connect.
    assertEquals("SABRE LNIATA 1A2B3C\rN1Y2\r4 CHARACTERS RECEIVED", sendAndReceive(transport, "N1Y2", params));
  }

  @Test
  public void disconnectGivesTheTerminalBackAndReconnectTakesItAgain() {
    JCSAPITransport transport = transport("1A2B3C", null);
    assertTrue(transport.connect());
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
    // After disconnect the session is no longer locked, so a send fails with that message until
    // connect is called again.
    assertFalse(transport.sendMessage("N1Y2", new Properties()));
    assertEquals("Session 1A2B3C is not locked", transport.getLastExceptionMessage());
    assertTrue(transport.connect());
    assertEquals("SABRE LNIATA 1A2B3C\rN1Y2\r4 CHARACTERS RECEIVED", sendAndReceive(transport, "N1Y2", new Properties()));
  }

  @Test
  public void connectsThroughTheTerminalPoolWithoutAnLNIATA() {
    // With an empty LNIATA and the pool "AGENTS", the answer names an LNIATA of "1" followed by
    // five hex digits, one taken from the pool.
    JCSAPITransport transport = transport("", "AGENTS");
    assertTrue(transport.connect());
    assertTrue(sendAndReceive(transport, "N1Y2", new Properties()).matches("SABRE LNIATA 1[0-9A-F]{5}\rN1Y2\r.*"));
  }

  @Test
  public void connectFailsWithNeitherLNIATANorPool() {
    // With neither an LNIATA nor a pool, connect fails, and the message starts with the server
    // name and address.
    JCSAPITransport transport = transport(null, null);
    assertFalse(transport.connect());
    assertTrue(transport.getLastExceptionMessage().startsWith("Connect to server SABRE address localhost failed"));
  }
}
