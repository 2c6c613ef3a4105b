/*
 * Checks how TCDConfigHandler gets a client's configuration from a boot host, keeps it in
 * tcdconfig/<client>.properties and reuses it. The first test shows a copy fetched for version 2
 * still serving a new handler after the boot host is closed, but not serving version 3, and no
 * longer serving once invalidated. The second test checks that network values are read as unsigned
 * numbers.
 */
package aero.sita.Link.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import standin.BootHost;

/**
 * TCDConfigHandler's rules: the boot host's config, kept locally per client and version, and its removal.
 */
public class TCDConfigHandlerTest {

  @After
  public void removeLocalCopy() {
    // Removes the local copy so that a file left by an earlier run cannot make the first
    // tryDynamicConfig succeed without the boot host.
    new File("tcdconfig/HANDLERTESTCLIENT.properties").delete();
  }

  @Test
  public void keepsTheBootHostsConfigLocallyForItsVersionUntilInvalidated() throws Exception {
    ServerSocket bootHost = BootHost.start(0, "10.0.0.1:8083", new String[] {"HANDLERTESTCLIENT=00C4E31D,00C4E31E"});
    String address = "localhost:" + bootHost.getLocalPort();
    TCDConfigHandler handler = new TCDConfigHandler();
    assertTrue(handler.tryDynamicConfig(address, "HANDLERTESTCLIENT", 2));
    // A client the boot host does not list gets no configuration.
    assertFalse(new TCDConfigHandler().tryDynamicConfig(address, "OTHERCLIENT", 2));
    // With the boot host closed, the successes that follow can only come from the local copy.
    bootHost.close();

    handler = new TCDConfigHandler();
    assertTrue(handler.tryDynamicConfig(address, "HANDLERTESTCLIENT", 2));
    assertEquals("10.0.0.1", handler.getPrimaryIPAddress());
    assertEquals("8083", handler.getPortNumber());
    assertEquals(2, handler.getNumberOfGTIDs());
    // containsGTID gives the GTID's index, here 1 for the second one, and -1 when it is absent.
    assertEquals(1, handler.containsGTID(new byte[] {0x00, (byte) 0xC4, (byte) 0xE3, 0x1E}));
    assertEquals(-1, handler.containsGTID(new byte[] {0x00, (byte) 0xC4, (byte) 0xE3, 0x1F}));
    assertArrayEquals(new byte[] {0x00, (byte) 0xC4, (byte) 0xE3, 0x1D}, handler.getGTID(0));
    assertEquals("00C4E31E", handler.getDisplayGTID(handler.getGTID(1)));
    assertEquals(2, handler.getGTIDLDV(1));

    // The stored copy is for version 2, and with the boot host gone version 3 cannot be fetched.
    assertFalse(new TCDConfigHandler().tryDynamicConfig(address, "HANDLERTESTCLIENT", 3));
    handler.invalidateLocalConfig("HANDLERTESTCLIENT");
    assertFalse(new TCDConfigHandler().tryDynamicConfig(address, "HANDLERTESTCLIENT", 2));
  }

  @Test
  public void readsNetworkValuesUnsigned() {
    TCDConfigHandler handler = new TCDConfigHandler();
    // Two bytes are read big-endian from offset 1: 0x01 * 256 + 0xF4 = 500, and the leading 0x33
    // is skipped.
    assertEquals(0x01F4, handler.getNetworkIntValue(new byte[] {0x33, 0x01, (byte) 0xF4}, 1));
    // 0xFF 0xFF gives 65535, not -1, so both bytes are read unsigned.
    assertEquals(0xFFFF, handler.getNetworkIntValue(new byte[] {(byte) 0xFF, (byte) 0xFF}, 0));
    assertEquals(0xA2, handler.getUnsignedIntFromByte((byte) 0xA2));
  }
}
