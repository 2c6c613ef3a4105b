package aero.sita.Link.transport;

import aero.sita.pts.commonx.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Gets a TCD client's configuration: the primary IP address and port of its HPC, and its GTIDs,
 * each with a load distribution value (LDV). The configuration comes from the local copy kept for
 * that client and configuration version, else from the boot host, and is then kept locally.
 *
 * The boot host (DynamicServerAddress, host:port) is asked with the line "CLIENTID VERSION" and
 * answers with the client's configuration in properties form, nothing for a client it doesn't know:
 *   PrimaryIPAddress=127.0.0.1
 *   PortNumber=8083
 *   GTIDs=00C4E31D/01,00C4E31E/02      (GTID and LDV, in hex)
 * The local copy is that text with ConfigVersion added, in tcdconfig/CLIENTID.properties under the
 * working folder.
 */
public class TCDConfigHandler {

	private static final File LOCAL_CONFIG_FOLDER = new File("tcdconfig");

	private String primaryIPAddress;
	private String portNumber;
	private byte[][] gtids = new byte[0][];
	private byte[] gtidLDVs = new byte[0];

	/**
	 * @return whether the client's configuration was found, locally or at the boot host
	 */
	public boolean tryDynamicConfig(String bootHost, String clientID, int configVersion) {
		File localCopy = localConfig(clientID);
		Properties config = new Properties();
		if (localCopy.isFile()) {
			try (Reader reader = new FileReader(localCopy)) {
				config.load(reader);
			} catch (IOException e) {
				Log.warn("Unable to read the local TCD config " + localCopy, e);
			}
			if (String.valueOf(configVersion).equals(config.getProperty("ConfigVersion")) && assign(config)) {
				Log.info("TCD config of client " + clientID + " from the local copy " + localCopy);
				return true;
			}
		}
		config = new Properties();
		try (Socket socket = new Socket(bootHost.substring(0, bootHost.lastIndexOf(':')),
				Integer.parseInt(bootHost.substring(bootHost.lastIndexOf(':') + 1)))) {
			OutputStream out = socket.getOutputStream();
			out.write((clientID + " " + configVersion + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			config.load(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		} catch (Exception e) {
			Log.error("Unable to get the TCD config of client " + clientID + " from boot host " + bootHost, e);
			return false;
		}
		if (!assign(config)) {
			Log.error("Boot host " + bootHost + " has no TCD config for client " + clientID);
			return false;
		}
		Log.info("TCD config of client " + clientID + " from boot host " + bootHost);
		config.setProperty("ConfigVersion", String.valueOf(configVersion));
		LOCAL_CONFIG_FOLDER.mkdirs();
		try (Writer writer = new FileWriter(localCopy)) {
			config.store(writer, "TCD config of client " + clientID + " from boot host " + bootHost);
		} catch (IOException e) {
			Log.warn("Unable to keep the TCD config locally in " + localCopy, e);
		}
		return true;
	}

	private static File localConfig(String clientID) {
		return new File(LOCAL_CONFIG_FOLDER, clientID + ".properties");
	}

	private boolean assign(Properties config) {
		String gtidList = config.getProperty("GTIDs", "");
		primaryIPAddress = config.getProperty("PrimaryIPAddress");
		portNumber = config.getProperty("PortNumber");
		String[] entries = gtidList.length() == 0 ? new String[0] : gtidList.split(",");
		gtids = new byte[entries.length][];
		gtidLDVs = new byte[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] gtidAndLDV = entries[i].trim().split("/");
			gtids[i] = new byte[4];
			for (int j = 0; j < 4; j++) {
				gtids[i][j] = (byte) Integer.parseInt(gtidAndLDV[0].substring(2 * j, 2 * j + 2), 16);
			}
			gtidLDVs[i] = (byte) Integer.parseInt(gtidAndLDV[1], 16);
		}
		return primaryIPAddress != null && portNumber != null;
	}

	/**
	 * Removes the local copy of the client's configuration.
	 */
	public void invalidateLocalConfig(String clientID) {
		if (clientID != null && localConfig(clientID).delete()) {
			Log.info("Local TCD config of client " + clientID + " removed");
		}
	}

	public int getNumberOfGTIDs() {
		return gtids.length;
	}

	/**
	 * @return the index of the GTID in the configuration, or -1
	 */
	public int containsGTID(byte[] gtid) {
		for (int i = 0; i < gtids.length; i++) {
			if (Arrays.equals(gtids[i], gtid)) {
				return i;
			}
		}
		return -1;
	}

	public byte[] getGTID(int index) {
		return gtids[index];
	}

	public byte getGTIDLDV(int index) {
		return gtidLDVs[index];
	}

	/**
	 * @return the GTID as the configuration writes it, 8 hex digits
	 */
	public String getDisplayGTID(byte[] gtid) {
		return String.format("%02X%02X%02X%02X", gtid[0], gtid[1], gtid[2], gtid[3]);
	}

	public String getPrimaryIPAddress() {
		return primaryIPAddress;
	}

	public String getPortNumber() {
		return portNumber;
	}

	/**
	 * @return the two bytes at offset, high byte first, as an unsigned value
	 */
	public int getNetworkIntValue(byte[] data, int offset) {
		return (getUnsignedIntFromByte(data[offset]) << 8) + getUnsignedIntFromByte(data[offset + 1]);
	}

	/**
	 * @return the byte as an unsigned value, 0 to 255
	 */
	public int getUnsignedIntFromByte(byte value) {
		return value & 0xff;
	}
}
