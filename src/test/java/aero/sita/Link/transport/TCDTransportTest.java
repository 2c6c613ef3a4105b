/*
 * Checks TCDTransport against an HPC server and a boot host, both run in this process. The boot
 * host is given the HPC's real port, so a transport configured dynamically reaches the same HPC as
 * one configured statically. A static transport gets a port and a GTID, while a dynamic one gets
 * no port, only the boot host's address and a client ID. Beyond the round trip of entries, the
 * tests cover a refused GTID, registering again on each connect, a host that closes before it
 * answers, and answers that arrive one byte at a time.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BootHost;
import standin.Hpc;

/**
 * TCDTransport against the HPC stand-in, configured statically and by the boot host stand-in.
 */
public class TCDTransportTest {

  /**
   * Both servers are shared by all tests and bound to free ports.
   */
  private static ServerSocket hpc;
  private static ServerSocket bootHost;

  @BeforeClass
  public static void startServers() throws Exception {
    hpc = Hpc.start(0, new HashSet<String>(Arrays.asList("00C4E31D", "00C4E31E")));
    // TCDREFUSEDCLIENT is handed GTID 00ABCDEF, which the HPC's set lacks, so its configuration
    // leads to a refusal.
    bootHost = BootHost.start(0, "localhost:" + hpc.getLocalPort(), new String[] {"TCDTESTCLIENT=00C4E31D,00C4E31E", "TCDREFUSEDCLIENT=00ABCDEF"});
  }

  @AfterClass
  public static void stopServers() throws Exception {
    hpc.close();
    bootHost.close();
    // The HPC port changes from run to run, so the stored copy of the dynamic configuration is
    // deleted so that a later run does not reuse a port that has gone stale.
    new File("tcdconfig/TCDTESTCLIENT.properties").delete();
  }

  private static TCDTransport transport(String hostPort, String gtid, String clientID) {
    aero.sita.Link.config.castor.TCDTransport tcd = new aero.sita.Link.config.castor.TCDTransport();
    tcd.setHostAddress("localhost");
    tcd.setHostPort(hostPort);
    tcd.setGTID(gtid);
    // A null clientID gives a static configuration; callers that pass a client ID pass a null
    // port, and the port then comes from the boot host.
    if (clientID != null) {
      tcd.setDynamicServerAddress("localhost:" + bootHost.getLocalPort());
      tcd.setClientID(clientID);
    }
    Transport config = new Transport();
    config.setTCDTransport(tcd);
    TCDTransport transport = new TCDTransport();
    transport.initTransport(config);
    return transport;
  }

  private static void assertConnectsAndAnswersAs(TCDTransport transport, String gtid) {
    assertTrue(transport.connect());
    for (String entry : new String[] {"A10JUNLONPAR", "N1Y2"}) {
      assertTrue(transport.sendMessage(entry, new Properties()));
      StringBuffer answer = new StringBuffer();
      Properties params = new Properties();
      assertEquals(1, transport.blockingReceive(answer, 1000, params));
      // The reply starts with the GTID line, then a carriage return, e.g. "GTID 00C4E31D\rN1Y2 OK,
      // 4 CHARACTERS".
      assertEquals("GTID " + gtid + "\r" + entry + " OK, " + entry.length() + " CHARACTERS", answer.toString());
      assertEquals("1O", params.getProperty("C1C2"));
    }
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
  }

  @Test
  public void staticConfiguration() {
    assertConnectsAndAnswersAs(transport(String.valueOf(hpc.getLocalPort()), "00C4E31D", null), "00C4E31D");
  }

  @Test
  public void dynamicConfigurationFromTheBootHost() {
    assertConnectsAndAnswersAs(transport(null, "00C4E31E", "TCDTESTCLIENT"), "00C4E31E");
  }

  @Test
  public void connectFailsWhenTheHpcRefusesTheGTIDAndForgetsTheDynamicConfig() {
    assertFalse(transport(String.valueOf(hpc.getLocalPort()), "00ABCDEF", null).connect());
    assertFalse(transport(null, "00ABCDEF", "TCDREFUSEDCLIENT").connect());
    // A connect that the HPC refuses must also remove the configuration that was stored from the
    // boot host.
    assertFalse(new File("tcdconfig/TCDREFUSEDCLIENT.properties").exists());
  }

  /**
   * The timeout fails the test instead of letting it hang if the transport keeps waiting on the
   * HPC.
   */
  @Test(timeout = 10000)
  public void reconnectRegistersTheGTIDAgain() throws Exception {
    // The HPC is given this set itself, and the test expects clearing it later to make the same
    // server refuse.
    Set<String> gtids = new HashSet<String>(Arrays.asList("00C4E31D"));
    ServerSocket refusingLater = Hpc.start(0, gtids);
    try {
      TCDTransport transport = transport(String.valueOf(refusingLater.getLocalPort()), "00C4E31D", null);
      assertTrue(transport.connect());
      assertTrue(transport.disconnect());
      assertTrue(transport.connect());
      assertTrue(transport.disconnect());
      gtids.clear();
      // Fails only if this connect registers the GTID again instead of reusing the earlier
      // registration.
      assertFalse(transport.connect());
    } finally {
      refusingLater.close();
    }
  }

  @Test(timeout = 10000)
  public void connectFailsWhenTheHpcClosesWithoutAnsweringTheRegistration() throws Exception {
    // This server takes one connection, reads what the terminal sends and closes it without
    // answering; connect must return false rather than wait.
    try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket terminal = closing.accept()) {
          // readNBytes returns after 28 bytes or at end of stream, whichever comes first.
          terminal.getInputStream().readNBytes(28);
        } catch (IOException ex) {
          // the test is over
        }
      }).start();
      assertFalse(transport(String.valueOf(closing.getLocalPort()), "00C4E31D", null).connect());
    }
  }

  @Test(timeout = 10000)
  public void registersOverALinkThatSplitsTheHpcsAnswersIntoSingleBytes() throws Exception {
    try (ServerSocket link = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        // Relays between the transport and the real HPC.
        try (Socket terminal = link.accept(); Socket host = new Socket(InetAddress.getLoopbackAddress(), hpc.getLocalPort())) {
          // Bytes to the HPC pass with no gap, while each byte from the HPC follows 100 ms after
          // the last, so the registration answer arrives in pieces and the transport must read on
          // until it is whole.
          new Thread(() -> pass(terminal, host, 0)).start();
          pass(host, terminal, 100);
        } catch (IOException ex) {
          // the test is over
        }
      }).start();
      TCDTransport transport = transport(String.valueOf(link.getLocalPort()), "00C4E31D", null);
      assertTrue(transport.connect());
      // The result of disconnect is not checked here; only the registration matters.
      transport.disconnect();
    }
  }

  /** Passes the bytes on one at a time, gap milliseconds apart. */
  private static void pass(Socket from, Socket to, int gap) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      // read gives -1 at end of stream, and an exception from a closed socket also ends the loop.
      for (int b = in.read(); b != -1; b = in.read()) {
        out.write(b);
        out.flush();
        Thread.sleep(gap);
      }
    } catch (Exception ex) {
      // one side closed
    }
  }
}
