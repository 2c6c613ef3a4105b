/*
 * Runs a transport from the command line: the first argument names a Transport configuration file
 * read by the Castor Unmarshaller, createTransport picks the GenericTransport it describes, and
 * run initialises and connects that transport, sends each further argument and prints every answer
 * through dataReceived before disconnecting. The calls must come in the order initTransport,
 * connect, sendMessage and blockingReceive, then disconnect. A failure to build, initialise or
 * connect the transport goes through failed, which prints the message, can show a
 * TransportErrorDialog and makes run return 1. All output goes to the one PrintStream given to the
 * constructor.
 */
package aero.sita.Link.example;

import aero.sita.Link.Language;
import aero.sita.Link.config.castor.Transport;
import aero.sita.Link.transport.DataReceivedEvent;
import aero.sita.Link.transport.DataReceivedListener;
import aero.sita.Link.transport.GenericTransport;
import aero.sita.Link.transport.GhostTransport;
import aero.sita.Link.transport.HTTPTransport;
import aero.sita.Link.transport.JCSAPITransport;
import aero.sita.Link.transport.RendezvousTransport;
import aero.sita.Link.transport.RunwayServletTransport;
import aero.sita.Link.transport.RunwaySoapTransport;
import aero.sita.Link.transport.RunwayTransport;
import aero.sita.Link.transport.TCDTransport;
import aero.sita.Link.transport.TransportErrorDialog;
import aero.sita.Link.transport.TransportInterface;

import java.awt.GraphicsEnvironment;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Properties;

import org.exolab.castor.xml.Unmarshaller;

/**
 * <p>Description: The example does the part of a program that uses a transport: it loads a transport
 * configuration, connects the transport it describes, sends each entry given and prints the host's
 * answers, then disconnects.</p>
 * <p>Usage: TransportExample config.xml [entry ...]</p>
 */

public class TransportExample implements DataReceivedListener {

  /**
   * Each blockingReceive call waits with this timeout, and an entry gets up to RECEIVE_TRIES
   * calls, so at most ten waits of 1000 pass before "No answer" is printed.
   */
  private static final int RECEIVE_TIMEOUT = 1000;
  private static final int RECEIVE_TRIES = 10;

  /**
   * Every line of output goes here, received answers included; GhostTransportTest passes a
   * PrintStream over a byte buffer to capture it.
   */
  private final PrintStream out;

  public TransportExample(PrintStream out) {
    this.out = out;
  }

  public static void main(String[] args) throws Exception {
    // With no configuration file the exit code is 2, apart from the 0 and 1 that run returns.
    if (args.length == 0) {
      System.err.println("Usage: TransportExample config.xml [entry ...]");
      System.exit(2);
    }
    // The dialog is asked for only when a display is available, so a headless run never builds a
    // TransportErrorDialog.
    System.exit(new TransportExample(System.out).run(args, !GraphicsEnvironment.isHeadless()));
  }

  /**
   * Creates the transport that the configuration describes.
   */
  public static GenericTransport createTransport(Transport config) {
    // The first section that is present, in this order, decides the transport, so a configuration
    // with several sections gets the earliest one listed; with no section the result is null,
    // which run reports as a failure.
    return config.getGhostTransport() != null ? new GhostTransport()
        : config.getHTTPTransport() != null ? new HTTPTransport()
        : config.getJCSAPITransport() != null ? new JCSAPITransport()
        : config.getRendezvousTransport() != null ? new RendezvousTransport()
        : config.getRunwayServletTransport() != null ? new RunwayServletTransport()
        : config.getRunwaySoapTransport() != null ? new RunwaySoapTransport()
        : config.getRunwayTransport() != null ? new RunwayTransport()
        : config.getTCDTransport() != null ? new TCDTransport() : null;
  }

  /**
   * @param args the configuration file, then the entries
   * @param showDialog whether a failed connection is shown in a TransportErrorDialog
   * @return 0 when connected, 1 when not
   */
  public int run(String[] args, boolean showDialog) throws Exception {
    Transport config;
    // The reader is closed even when unmarshalling throws, and that exception leaves run, since
    // run declares throws Exception.
    try (FileReader reader = new FileReader(args[0])) {
      config = (Transport) Unmarshaller.unmarshal(Transport.class, reader);
    }
    GenericTransport transport = createTransport(config);
    if (transport == null) {
      return failed("No transport in this project for the configuration in " + args[0], config, showDialog);
    }
    // An initialisation failure is printed as "Connection failed: " and its message, as
    // GhostTransportTest expects for a missing ghost data file, and nothing about the transport is
    // printed.
    if (!transport.initTransport(config)) {
      return failed(transport.getLastExceptionMessage(), config, showDialog);
    }
    out.println("Transport name: " + transport.getTransportName());
    out.println("Transport settings: " + transport.getTransportSettings());
    out.println("Comms trace: " + transport.getCommsTrace());
    out.println("Comms trace file: " + transport.getCommsTraceFile());
    if (!transport.connect()) {
      return failed(transport.getLastExceptionMessage(), config, showDialog);
    }

    // what the host sends of its own after the connection
    receive(transport, 1);
    // Entries start at index 1; with only the file name nothing is sent, but the transport still
    // connects, takes one receive and disconnects.
    for (int i = 1; i < args.length; i++) {
      Properties sendParams = new Properties();
      sendParams.setProperty("CursorXPosition", "0");
      sendParams.setProperty("CursorYPosition", "0");
      out.println("Sending: " + args[i]);
      // A failed send doesn't end the loop: the next entries are still tried, and run still
      // returns 0.
      if (!transport.sendMessage(args[i], sendParams)) {
        out.println("Send failed: " + transport.getLastExceptionMessage());
      }
      else if (!receive(transport, RECEIVE_TRIES)) {
        out.println("No answer: " + transport.getLastExceptionMessage());
      }
    }
    // The result of disconnect is ignored, and "Disconnected" is printed either way.
    transport.disconnect();
    out.println("Disconnected");
    // Only a failed creation, initialisation or connection gives 1; failed sends or missing
    // answers still give 0.
    return 0;
  }

  /**
   * Calls blockingReceive up to tries times, and the first call that returns TRANSPORT_DATA hands
   * its buffer and params to dataReceived and ends the loop, so each entry prints at most one
   * answer; any other result only uses up a try.
   */
  private boolean receive(GenericTransport transport, int tries) {
    for (int i = 0; i < tries; i++) {
      // Each try gets an empty buffer and params, so nothing from a try that failed is printed.
      StringBuffer buffer = new StringBuffer();
      Properties params = new Properties();
      if (transport.blockingReceive(buffer, RECEIVE_TIMEOUT, params) == TransportInterface.TRANSPORT_DATA) {
        dataReceived(new DataReceivedEvent(transport, buffer, params));
        return true;
      }
    }
    return false;
  }

  private int failed(String message, Transport config, boolean showDialog) throws Exception {
    out.println("Connection failed: " + message);
    if (showDialog) {
      // the dialog's texts, loaded here too for a configuration that no transport of this project takes
      Language.loadFile(Language.getLanguage(), "Transport", "./", false);
      TransportErrorDialog dialog = new TransportErrorDialog(null, "Unable to connect", message, config);
      dialog.setVisible(true);
    }
    return 1;
  }

  /**
   * Prints the params, then the text with trailing CRs removed and every other CR turned into a
   * new line indented by two spaces: "A\rB\r" becomes "A\rB" and prints as "  A" and "  B" on two
   * lines.
   */
  public void dataReceived(DataReceivedEvent event) {
    out.println("Received " + event.getParams() + ":");
    String text = event.getBuffer().toString();
    while (text.endsWith("\r")) {
      text = text.substring(0, text.length() - 1);
    }
    out.println("  " + text.replace("\r", "\n  "));
  }
}
