/*
 * Checks how a transport sets its comms trace from its own section of a Transport configuration:
 * initTransport is called and only getCommsTrace and getCommsTraceFile are asserted, while the
 * result of initTransport is ignored.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aero.sita.Link.config.castor.Transport;

import org.junit.Test;

/**
 * The comms trace rules of GenericTransport: the configured file, else TYPE.log; each transport reads its own config.
 */
public class CommsTraceTest {

  @Test
  public void usesTheConfiguredTraceFile() {
    aero.sita.Link.config.castor.HTTPTransport http = new aero.sita.Link.config.castor.HTTPTransport();
    http.setCommsTrace(true);
    http.setCommsTraceFile("trace/http.log");
    Transport config = new Transport();
    config.setHTTPTransport(http);
    HTTPTransport transport = new HTTPTransport();
    // The configured path is returned exactly as it was set.
    transport.initTransport(config);
    assertTrue(transport.getCommsTrace());
    assertEquals("trace/http.log", transport.getCommsTraceFile());
  }

  @Test
  public void namesTheTraceFileAfterTheTransportWhenUnset() {
    Transport config = new Transport();
    config.setHTTPTransport(new aero.sita.Link.config.castor.HTTPTransport());
    HTTPTransport transport = new HTTPTransport();
    transport.initTransport(config);
    // A section with nothing set gives trace off and a file named after the transport class.
    assertFalse(transport.getCommsTrace());
    assertEquals("HTTPTransport.log", transport.getCommsTraceFile());
  }

  /**
   * JCSAPITransport reads the JCSAPI section, so trace on with no file set still gives
   * "JCSAPITransport.log".
   */
  @Test
  public void readsTheJCSAPIConfig() {
    aero.sita.Link.config.castor.JCSAPITransport jcsapi = new aero.sita.Link.config.castor.JCSAPITransport();
    jcsapi.setCommsTrace(true);
    Transport config = new Transport();
    config.setJCSAPITransport(jcsapi);
    JCSAPITransport transport = new JCSAPITransport();
    transport.initTransport(config);
    assertTrue(transport.getCommsTrace());
    assertEquals("JCSAPITransport.log", transport.getCommsTraceFile());
  }
}
