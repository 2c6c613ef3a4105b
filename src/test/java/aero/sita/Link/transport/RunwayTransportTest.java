package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;
import aero.sita.Link.config.castor.types.RunwayTransportBrokerTypeType;

import com.elandtech.eland.runway.client.RunwayClientAPI;

import java.util.Properties;

import org.junit.Test;

/**
 * RunwayTransport through the RunwayClientAPI stand-in, both brokers, and attach/detach.
 */
public class RunwayTransportTest {

  private static Transport config(String serversFile, String serverName, RunwayTransportBrokerTypeType brokerType) {
    aero.sita.Link.config.castor.RunwayTransport runway = new aero.sita.Link.config.castor.RunwayTransport();
    runway.setRunwayServersFile(serversFile);
    runway.setRunwayServerName(serverName);
    runway.setHostName("BA");
    runway.setBrokerType(brokerType);
    runway.setSendHMMTransaction("HMMSEND");
    runway.setRecvHMMTransaction("HMMRECV");
    Transport config = new Transport();
    config.setRunwayTransport(runway);
    return config;
  }

  private static RunwayTransport connected(RunwayTransportBrokerTypeType brokerType) {
    RunwayTransport transport = new RunwayTransport();
    transport.initTransport(config("example/rwservers.cfg", "RWSERVER1", brokerType));
    assertTrue(transport.connect());
    return transport;
  }

  private static void assertAnswered(RunwayTransport transport, String entry) {
    assertTrue(transport.sendMessage(entry, new Properties()));
    StringBuffer answer = new StringBuffer();
    Properties params = new Properties();
    assertEquals(1, transport.blockingReceive(answer, 1000, params));
    assertEquals("BA " + entry + " OK, " + entry.length() + " CHARACTERS", answer.toString());
    assertEquals("1O", params.getProperty("C1C2"));
  }

  @Test
  public void connectionBroker() {
    RunwayTransport transport = connected(RunwayTransportBrokerTypeType.CONNECTIONBROKER);
    assertAnswered(transport, "A10JUNLONPAR");
    assertAnswered(transport, "N1Y2");
    assertTrue(transport.disconnect());
  }

  @Test
  public void messageBrokerEntriesAndAnswersKeepTheirSpecialCharacters() {
    RunwayTransport transport = connected(RunwayTransportBrokerTypeType.MESSAGEBROKER);
    assertAnswered(transport, "A10JUNLONPAR");
    assertAnswered(transport, "<A> & \"B\" 'C' \u0001\u001f X");
    assertEquals(0, transport.blockingReceive(new StringBuffer(), 10, new Properties()));
    assertTrue(transport.disconnect());
    // an answer without the response element, an error reply among them, is no native message
    assertFalse(transport.parseAsyncResponse(new StringBuffer("<RunwayError><ErrorCode>-4001</ErrorCode></RunwayError>")));
  }

  @Test
  public void connectFailsForAnUnlistedServerOrAMissingServersFile() {
    RunwayTransport transport = new RunwayTransport();
    transport.initTransport(config("example/rwservers.cfg", "RWSERVER9", RunwayTransportBrokerTypeType.MESSAGEBROKER));
    assertFalse(transport.connect());
    assertEquals("Failed to connect to server, " + RunwayClientAPI.RW_UNKNOWN_SERVER, transport.getLastExceptionMessage());
    transport.initTransport(config("missing.cfg", "RWSERVER1", RunwayTransportBrokerTypeType.CONNECTIONBROKER));
    assertFalse(transport.connect());
    assertTrue(transport.getLastExceptionMessage().startsWith("Failed to initialise API, " + RunwayClientAPI.RW_NO_SERVERS_FILE));
  }

  @Test
  public void attachesToTheSessionOfTheLaunchingProgramAndDetaches() {
    RunwayClientAPI.RWError error = new RunwayClientAPI.RWError();
    RunwayClientAPI.RWSession launched = RunwayClientAPI.RWMBConnect(
        RunwayClientAPI.RWInit("example/rwservers.cfg", error), "RWSERVER1", "BA", error);
    RunwayTransport transport = new RunwayTransport();
    transport.initTransport(config("example/rwservers.cfg", "RWSERVER1", RunwayTransportBrokerTypeType.MESSAGEBROKER));
    transport.attach(RunwayClientAPI.RWSessionToXML(launched));
    assertTrue(transport.isConnected());
    assertAnswered(transport, "N1Y2");
    transport.detach();
    assertFalse(transport.isConnected());
    transport.attach("<RWSession><SessionId>0</SessionId></RWSession>");
    assertFalse(transport.isConnected());
  }
}
