package aero.sita.Link.transport;

import aero.sita.pts.commonx.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Defines the TCDSessionHeader structure as used
 * by the HPC in their session header. This header
 * determines the origin and destination details of
 * all messages we send to an HPC.
 */
public class TCDSessionHeader {

    /** Value describing class of information in message **/
    private byte          gFI = -127, // Default value is for GTID
                          headerLength = 16;

    /** Total message length **/
    private int           messageLength = 0;

    /** Value describing certain features of message **/
    private byte          flags = 1;

    /** Value allocated by Origin to Destination on calls to INITSess **/
    private byte          token = 0;

    /** Address format of destination **/
    private byte          destinationFormat = 66;

     /** Destination address **/
    private byte[]        destination = new byte[4];

     /** Address format of origin **/
    private byte          originFormat = 66;

     /** Origin address **/
    private byte[]        origin = new byte[4];

    private byte[]        workLength = new byte[2];


    /** Number of bytes of the header we keep having deserialised
     *  an incoming packet **/
    public int getSize() {
        // serialiseHeader sizes its buffer from this value and always writes 16 bytes, so it must
        // stay 16.
        return headerLength;
    }


    /** Number of remaining bytes of the payload we need to get
     *  having deserialised an incoming packet**/
    public int getPayloadSize() {
        // messageLength counts the header too. For example, a length field of 40 leaves 24 payload
        // bytes to read.
        return (messageLength - headerLength);
    }

	/**
	 * Fills in the header for a GTID registration, using the
	 * local IP address as origin.
	 *
	 * @return indicates success
	 */
    public boolean registerGTIDHeader() {

    	// Reset the fixed fields so the outgoing header does not depend on any header read earlier
    	// into this object.
    	gFI = -127;
    	headerLength = 16;

		// Expedited (128), New Data (4) and bit 0 set
        flags = (byte)-123;

		// initially 0 at point of INITSess
        token = 0;

        destinationFormat = 66;
        // blank the destination as it will get initalised by the HPC
        destination[0]=(byte)255;
        destination[1]=(byte)255;
        destination[2]=(byte)255;
        destination[3]=(byte)255;

		originFormat = 'H'; // use adr extensions

		InetAddress tmpAddress = null;
		byte[] tmpByteAddress = null;

		// find out and save local ip address
		try {
			// If this fails, the fields above are already overwritten and only origin keeps its
			// previous value.
			tmpAddress = InetAddress.getLocalHost();
		} catch ( UnknownHostException uhe ) {
			Log.error("Unable to get local IP address", uhe );
			return false;
        }

        if ( tmpAddress == null ) {
	        Log.error("Failed to get local address of machine");
    	    return false;
        }

		// An IPv4 address gives 4 bytes and an IPv6 address gives 16; only the first four are
		// copied.
		tmpByteAddress = tmpAddress.getAddress();

        // copy the first four bytes of the address as origin
        System.arraycopy(tmpByteAddress, 0, origin, 0, 4);

		return true;

	}

	/** Get the length of the entire packet (ie size in bytes)
	 *
	 *  @return total packet length
	 **/
	public int getTotalPacketLength() {
		return messageLength;
	}

    /** Assign the fixed portion of the header sent to and received
     *  from the HPC TCP/IP port. Note this is just the first four
     *  bytes, fixing the header/payload size and giving the message type.
     *
     *  @param socketBuffer incoming data to read from
     *
     *  @return indicates success
     **/

	public boolean assignPartialHeader(byte[] socketBuffer) {

		// Offsets 0 to 3 are gFI, header length, then the two length bytes, high byte first.
		byte z = 0;

        gFI = socketBuffer[z++];
        headerLength = socketBuffer[z++];

        // gFI and headerLength are already stored when this check rejects the buffer.
        if (headerLength != 16) {
            Log.error("Incorrect header, length of incoming header is " + headerLength + " expected 16");
            return false;
        } 

        workLength[0] = socketBuffer[z++];
        workLength[1] = socketBuffer[z++];

        // Two bytes 0x01, 0x2C give 300.
        messageLength = calcLength(workLength);

        Log.debug("Message Length is :" + messageLength);

		return true;

	}

    /** Set the dynamic portion of the header (which we have already
     *  determined to be the correct length) with values send /received
     *  from the HPC TCP/IP port
     *
     *  @param socketBuffer incoming data to read from
     *
     *  @return indicates success
     **/

	public boolean assignFullHeader(byte[] socketBuffer) {

		// The buffer starts just after the 4 fixed bytes and must hold the other 12: flags, token,
		// destination format, 4 destination bytes, origin format and 4 origin bytes.
		byte z = 0;

		flags = socketBuffer[z++];
		token = socketBuffer[z++];
        destinationFormat = socketBuffer[z++];

		System.arraycopy(socketBuffer, z, destination, 0, 4);
        z+=4;
		originFormat = socketBuffer[z++];

			System.arraycopy(socketBuffer, z, origin, 0, 4);

		return true;

	}


	public int getMessageLength() {
		return messageLength;
	}


    public void setMessageLength(int inValue) {

        messageLength = inValue;

    }


    /**
     * Layout is gFI, header length, 16-bit length, flags, token, destination format, 4 destination
     * bytes, origin format and 4 origin bytes, which is 16 bytes in all.
     */
    public byte[]  serialiseHeader() {

        int z = 0;

        byte[] tCDHeader = new byte[getSize()];

        tCDHeader[z++] = gFI;
        tCDHeader[z++] = headerLength;

        // messageLength is actually word, but as always care with signed bytes...
        tCDHeader[z++] = (byte)(messageLength >> 8); // copy the high byte first
        // Only the low 16 bits are sent. For example, 300 becomes 0x01, 0x2C.
        tCDHeader[z++] = (byte)messageLength;

        tCDHeader[z++] = flags;
        tCDHeader[z++] = token;
        tCDHeader[z++] = destinationFormat;

        System.arraycopy(destination, 0, tCDHeader, z, 4);
		z+=4;
        tCDHeader[z++] = originFormat;

		System.arraycopy(origin, 0, tCDHeader, z, 4);

        return tCDHeader;

    }

    public void setFlags(byte inValue) {
        flags = inValue;
    }

    public byte getFlags() {
        return flags;
    }

    public void setToken(byte inValue) {
        token = inValue;
    }

    public byte getToken() {
        return token;
    }

    /**
     * Only the first four bytes of the argument are used, so it needs at least four.
     */
    public void setDestination(byte[]  inValue) {
        System.arraycopy(inValue, 0, destination, 0, 4);
    }


    /**
     * Returns the header's own array, so changes to it alter what serialiseHeader sends.
     */
    public byte[] getDestination() {
        return destination;
    }


    private void setOrigin(byte[]  inValue) {
        System.arraycopy(inValue, 0, origin, 0, 4);
    }

    public byte[] getOrigin() {
        return origin;
    }


    public void setGTID( byte[] workArray) {
        setOrigin( workArray );
    }

    // combines two bytes, high byte first, into an unsigned 16-bit length
    private int calcLength( byte[] header ) {

        // UNSIGN ACCORDINGLY
        int pos1 = header[0];
        int pos2 = header[1];

        if ( pos1 < 0 ) {
            pos1 += 256;
        }

        if ( pos2 < 0 ) {
            pos2 += 256;
        }

	    // Each byte is in 0 to 255, so the result is in 0 to 65535. For example, {-1, -1} gives
	    // 65535.
	    return (pos1 << 8) +
			(pos2);
    }
}
