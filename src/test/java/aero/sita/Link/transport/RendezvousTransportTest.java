/*
 * Tests RendezvousTransport against a Movilink server on a free local port, started once for the
 * class. The configuration holds user AGENT1, PID 4711 and airline BA, plus an optional DynamicPID
 * section. A shared helper signs on, sends two entries, checks that the answers arrive in send
 * order, disconnects and reads the sign-off. Initialisation fails for a dynamic PID that has no
 * city.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.DynamicPID;
import aero.sita.Link.config.castor.Transport;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Movilink;

/**
 * RendezvousTransport against the Movilink stand-in, with a static and a dynamic PID.
 */
public class RendezvousTransportTest {

  private static ServerSocket movilink;

  @BeforeClass
  public static void startMovilink() throws Exception {
    movilink = Movilink.start(0);
  }

  @AfterClass
  public static void stopMovilink() throws Exception {
    movilink.close();
  }

  /**
   * Passing null leaves out the dynamic PID, so the static PID 4711 is used.
   */
  private static Transport config(DynamicPID dynamicPID) {
    aero.sita.Link.config.castor.RendezvousTransport rendezvous = new aero.sita.Link.config.castor.RendezvousTransport();
    rendezvous.setHostAddress("localhost");
    rendezvous.setHostPort(String.valueOf(movilink.getLocalPort()));
    rendezvous.setUsername("AGENT1");
    rendezvous.setPassword("SECRET");
    rendezvous.setPID("4711");
    rendezvous.setAirlineCode("BA");
    rendezvous.setDynamicPID(dynamicPID);
    Transport config = new Transport();
    config.setRendezvousTransport(rendezvous);
    return config;
  }

  /**
   * The city is the only part the tests vary; null makes initTransport fail.
   */
  private static DynamicPID dynamicPID(String city) {
    DynamicPID dynamicPID = new DynamicPID();
    dynamicPID.setAirlineCode("BA");
    dynamicPID.setCity(city);
    dynamicPID.setCountry("GB");
    dynamicPID.setDepartment("TKT");
    dynamicPID.setDestination("HOSTBA");
    dynamicPID.setMCC("A");
    return dynamicPID;
  }

  private static String receive(RendezvousTransport transport) {
    StringBuffer answer = new StringBuffer();
    assertEquals(1, transport.blockingReceive(answer, 1000, new Properties()));
    return answer.toString();
  }

  /**
   * Both entries are sent before either answer is read, so the answers must come back in the order
   * the entries were sent.
   */
  private static void signOnSendTwoEntriesAndShutDown(Transport config, String signOnAnswer) {
    RendezvousTransport transport = new RendezvousTransport();
    assertTrue(transport.initTransport(config));
    assertTrue(transport.connect());
    assertEquals(signOnAnswer, receive(transport));
    assertTrue(transport.sendMessage("A10JUNLONPAR", new Properties()));
    assertTrue(transport.sendMessage("N1Y2", new Properties()));
    // The PID is the fourth word of the sign-on answer: "SIGNED ON PID 4711 ..." gives "4711".
    String pid = signOnAnswer.split(" ")[3];
    // 12 is the length of "A10JUNLONPAR".
    assertEquals("PID " + pid + " A10JUNLONPAR OK, 12 CHARACTERS", receive(transport));
    assertEquals("PID " + pid + " N1Y2 OK, 4 CHARACTERS", receive(transport));
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
    // The sign-off answer is still read after disconnect, when isConnected is already false.
    assertEquals("SIGNED OFF PID " + pid, receive(transport));
  }

  @Test
  public void staticPID() {
    signOnSendTwoEntriesAndShutDown(config(null), "SIGNED ON PID 4711 USER AGENT1 AIRLINE BA PRODUCT RW_JAVALINK 1.00");
  }

  @Test
  public void dynamicPID() {
    // With a dynamic PID the sign-on answer names PID 0000 and airline XS, not the configured 4711
    // and BA.
    signOnSendTwoEntriesAndShutDown(config(dynamicPID("LON")),
        "SIGNED ON PID 0000 USER AGENT1 AIRLINE XS PRODUCT RW_JAVALINK 1.00");
  }

  @Test
  public void initFailsForADynamicPIDWithoutCity() {
    RendezvousTransport transport = new RendezvousTransport();
    // The failure comes from initTransport, before any connect, and its message ends with a line
    // feed.
    assertFalse(transport.initTransport(config(dynamicPID(null))));
    assertEquals("City value missing from config, unable to connect\n", transport.getLastExceptionMessage());
  }
}
