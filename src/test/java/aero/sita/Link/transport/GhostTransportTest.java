/*
 * Exercises GhostTransport both through TransportExample.run, with the dialog off and the output
 * captured, and directly through initTransport, connect and disconnect. The configuration is
 * example/ghost.xml, or a temporary file whose ghost data file doesn't exist.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;
import aero.sita.Link.example.TransportExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Test;

/**
 * GhostTransport, run as the example runs it: answers from the ghost data file, C1C2 in the params.
 */
public class GhostTransportTest {

  /**
   * Asserts run's return code and returns everything it printed; the PrintStream flushes on each
   * line, so the byte buffer holds all of it.
   */
  private String run(int expectedRc, String... args) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    int rc = new TransportExample(new PrintStream(output, true)).run(args, false);
    assertEquals(expectedRc, rc);
    return output.toString();
  }

  @Test
  public void answersKnownEntriesFromTheGhostFileAndFlagsUnknownOnes() throws Exception {
    // "XYZ" is unknown to the ghost data, yet it gets an answer text rather than a failure, and
    // run still returns 0.
    String output = run(0, "example/ghost.xml", "A10JUNLONPAR", "N1Y2", "XYZ");
    assertTrue(output, output.contains("Comms trace file: GhostTransport.log"));
    assertTrue(output, output.contains("Received {C1C2=1O}:\n  AVAILABILITY LONDON - PARIS\n  1 BA 304"));
    assertTrue(output, output.contains("Received {C1C2=1O}:\n  SEGMENT SOLD - NEED NAME\n"));
    assertTrue(output, output.contains("Received {C1C2=1O}:\n  unrecognised ghost host input\n"));
    // The output ends with the disconnect line, so every entry was handled before it.
    assertTrue(output, output.endsWith("Disconnected\n"));
  }

  @Test
  public void isNotConnectedAfterDisconnect() throws Exception {
    GhostTransport transport = new GhostTransport();
    try (FileReader reader = new FileReader("example/ghost.xml")) {
      assertTrue(transport.initTransport((Transport) Unmarshaller.unmarshal(Transport.class, reader)));
    }
    assertTrue(transport.connect());
    assertTrue(transport.disconnect());
    assertFalse(transport.isConnected());
  }

  @Test
  public void initFailsForAMissingGhostFile() throws Exception {
    // The temporary configuration names a ghost data file that doesn't exist, so initTransport
    // fails.
    File config = File.createTempFile("ghost", ".xml");
    config.deleteOnExit();
    FileWriter writer = new FileWriter(config);
    writer.write("<Transport><GhostTransport GhostDataFileName=\"example/missing.dat\""
        + " EncDecFileName=\"example/cities.properties\"/></Transport>");
    writer.close();
    String output = run(1, config.getPath(), "A10JUNLONPAR");
    // Initialisation fails, so the single failure line is the whole output and no transport
    // details are printed.
    assertEquals("Connection failed: GhostTransport init failed, example/missing.dat produced null handle.\n", output);
  }
}
