package aero.sita.Link.transport;

/**
 * <p>Description: The TCDConfigHandler class gets a TCD client's configuration (its HPC address and
 * port, and its GTIDs) from a boot host, and keeps it locally. Not written yet.</p>
 */
public class TCDConfigHandler {

	private static final String NOT_WRITTEN = "TCDConfigHandler not written yet";

	public boolean tryDynamicConfig(String bootHost, String clientID, int configVersion) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public int getNumberOfGTIDs() {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public int containsGTID(byte[] gtid) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public byte[] getGTID(int index) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public String getDisplayGTID(byte[] gtid) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public String getPrimaryIPAddress() {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public String getPortNumber() {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public byte getGTIDLDV(int index) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public void invalidateLocalConfig(String clientID) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public int getNetworkIntValue(byte[] data, int offset) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}

	public int getUnsignedIntFromByte(byte value) {
		throw new UnsupportedOperationException(NOT_WRITTEN);
	}
}
