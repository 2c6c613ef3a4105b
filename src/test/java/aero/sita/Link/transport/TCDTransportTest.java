package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BootHost;
import standin.Hpc;

/**
 * The TCD job: TCDTransport against the HPC stand-in, configured statically and by the boot host stand-in.
 */
public class TCDTransportTest {

  private static ServerSocket hpc;
  private static ServerSocket bootHost;

  @BeforeClass
  public static void startServers() throws Exception {
    hpc = Hpc.start(0, new HashSet<String>(Arrays.asList("00C4E31D", "00C4E31E")));
    bootHost = BootHost.start(0, "localhost:" + hpc.getLocalPort(), new String[] {"TCDTESTCLIENT=00C4E31D,00C4E31E", "TCDREFUSEDCLIENT=00ABCDEF"});
  }

  @AfterClass
  public static void stopServers() throws Exception {
    hpc.close();
    bootHost.close();
    new File("tcdconfig/TCDTESTCLIENT.properties").delete();
  }

  private static TCDTransport transport(String hostPort, String gtid, String clientID) {
    aero.sita.Link.config.castor.TCDTransport tcd = new aero.sita.Link.config.castor.TCDTransport();
    tcd.setHostAddress("localhost");
    tcd.setHostPort(hostPort);
    tcd.setGTID(gtid);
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
      assertEquals("GTID " + gtid + "\r" + entry + " OK, " + entry.length() + " CHARACTERS", answer.toString());
      assertEquals("1O", params.getProperty("C1C2"));
    }
    assertTrue(transport.disconnect());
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
    assertFalse(new File("tcdconfig/TCDREFUSEDCLIENT.properties").exists());
  }
}
