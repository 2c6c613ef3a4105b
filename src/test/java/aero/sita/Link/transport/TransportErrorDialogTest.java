/*
 * Builds a TransportErrorDialog for a transport config without showing it, finds its table and
 * reads each row as a label and a value for comparison. The "Transport" language file is loaded
 * once before the tests, since the labels and the title are expected to come from it. One test
 * covers a rendezvous config and the other a Runway config with its broker type.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import aero.sita.Link.Language;
import aero.sita.Link.config.castor.Transport;
import aero.sita.Link.config.castor.types.RunwayTransportBrokerTypeType;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialog of a failed connection: one row per configuration item, labelled from the Transport language file.
 * It needs a display (the README runs the tests under xvfb-run).
 */
public class TransportErrorDialogTest {

  @BeforeClass
  public static void loadLanguage() throws Exception {
    // Loads the "Transport" file for the current language from the working directory.
    Language.loadFile(Language.getLanguage(), "Transport", "./", false);
  }

  /**
   * Searches depth-first through nested containers and returns the first JTable found, or null
   * when there is none.
   */
  private static JTable table(Container container) {
    for (Component component : container.getComponents()) {
      JTable table = component instanceof JTable ? (JTable) component
          : component instanceof Container ? table((Container) component) : null;
      if (table != null) {
        return table;
      }
    }
    return null;
  }

  private static String[][] rows(Transport config) {
    // No owner is given; the dialog is only built and read, never made visible.
    TransportErrorDialog dialog = new TransportErrorDialog(null, "Unable to connect", "refused", config);
    assertEquals("Transport connection error", dialog.getTitle());
    JTable table = table(dialog.getContentPane());
    // Only the first two columns are read, so a third column would not be compared.
    String[][] rows = new String[table.getRowCount()][2];
    for (int row = 0; row < rows.length; row++) {
      rows[row][0] = (String) table.getValueAt(row, 0);
      rows[row][1] = (String) table.getValueAt(row, 1);
    }
    // Releases the dialog's window resources, since each test builds a new dialog.
    dialog.dispose();
    return rows;
  }

  @Test
  public void showsTheRendezvousConfigWithoutADynamicPID() {
    aero.sita.Link.config.castor.RendezvousTransport rendezvous = new aero.sita.Link.config.castor.RendezvousTransport();
    rendezvous.setHostAddress("movilink");
    rendezvous.setHostPort("8082");
    rendezvous.setUsername("AGENT1");
    rendezvous.setPID("4711");
    Transport config = new Transport();
    config.setRendezvousTransport(rendezvous);
    // No dynamic PID is set, so it shows "No", and fields left unset show as empty strings.
    assertArrayEquals(new String[][] {{"Host address", "movilink"}, {"Host port", "8082"}, {"User name", "AGENT1"},
        {"PID", "4711"}, {"Dynamic PID", "No"}, {"Airline code", ""}, {"City", ""}, {"Country", ""},
        {"Department", ""}, {"Destination", ""}, {"IATA number", ""}, {"MCC", ""}}, rows(config));
  }

  @Test
  public void showsTheRunwayConfigWithItsBrokerType() {
    aero.sita.Link.config.castor.RunwayTransport runway = new aero.sita.Link.config.castor.RunwayTransport();
    runway.setHostName("BA");
    runway.setRunwayServerName("RWSERVER1");
    runway.setRunwayServersFile("rwservers.cfg");
    runway.setRecvHMMTransaction("HMMRECV");
    runway.setSendHMMTransaction("HMMSEND");
    // The enum constant MESSAGEBROKER is expected to show as "MessageBroker".
    runway.setBrokerType(RunwayTransportBrokerTypeType.MESSAGEBROKER);
    Transport config = new Transport();
    config.setRunwayTransport(runway);
    assertArrayEquals(new String[][] {{"Host name", "BA"}, {"Runway server name", "RWSERVER1"},
        {"Runway servers file", "rwservers.cfg"}, {"HMM receive transaction", "HMMRECV"},
        {"HMM send transaction", "HMMSEND"}, {"Broker type", "MessageBroker"}}, rows(config));
  }
}
