/*
 * Sends text messages over a TCP socket and reads framed replies on a background thread. Each
 * outgoing message gets a session header and a four-byte presentation block. connect takes the
 * host, port, GTID and load distribution value either from a dynamic configuration lookup or from
 * the static settings stored by initTransport. It then opens the socket, starts the reader thread
 * and registers the GTID with a command frame; disconnect deregisters, stops the reader and closes
 * the socket. The reader thread and its callers hand data over through two single-slot string
 * fields: the reader fills one, and registerGTID or blockingReceive empties it. Tokens in incoming
 * headers change the load distribution value stamped on later outgoing headers.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Connected state, the last-exception message, connect and send logging and the TRANSPORT_DATA /
 * TRANSPORT_NO_DATA return codes come from GenericTransport or TransportInterface rather than from
 * this class.
 */
public class TCDTransport extends GenericTransport implements
		TransportInterface {
	// variables for supporting offline tests
	private final static boolean offLineTesting = false;

	/**
	 * Frame copied chunk by chunk into workingBuffer by getCannedData while cannedType is 1.
	 */
	private final static byte[] CannedRegisterReponse = {
			(byte) 0x81,
			(byte) 0x10,
			(byte) 0x00,
			(byte) 0x1c,
			(byte) 0x85,
			(byte) 0x00,
			(byte) 0x42,
			(byte) 0xff,
			(byte) 0xff,
			(byte) 0xff,
			(byte) 0xff,
			(byte) 0x48,
			(byte) 0xac,
			(byte) 0x14,
			(byte) 0x6d,
			(byte) 0x89,
			(byte) 0x90,
			(byte) 0x04,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x33,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x01,
			(byte) 0x00,
			(byte) 0xc4,
			(byte) 0xe3,
			(byte) 0x1d };

	// Canned host responses used in place of socket data
	private final static byte[] CannedNormalResponse1 = {
			(byte) 0x81,
			(byte) 0x10,
			(byte) 0x00,
			(byte) 0x29,
			(byte) 0x01,
			(byte) 0x00,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0xc4,
			(byte) 0xe3,
			(byte) 0x1d,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x90,
			(byte) 0x04,
			(byte) 0x30,
			(byte) 0x01,
			(byte) 0x1b,
			(byte) 0xc0,
			(byte) 0x00,
			(byte) 0xff,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x12,
			(byte) 0x0c,
			(byte) 0x5d,
			(byte) 0x50,
			(byte) 0x41,
			(byte) 0x53,
			(byte) 0x53,
			(byte) 0x57,
			(byte) 0x4f,
			(byte) 0x52,
			(byte) 0x44,
			(byte) 0x3f,
			(byte) 0x20,
			(byte) 0x1d };

	private final static byte[] CannedNormalResponse2 = {
			(byte) 0x81,
			(byte) 0x10,
			(byte) 0x02,
			(byte) 0x6a,
			(byte) 0x01,
			(byte) 0x00,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0xc4,
			(byte) 0xe3,
			(byte) 0x1d,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x90,
			(byte) 0x04,
			(byte) 0x30,
			(byte) 0x01,
			(byte) 0x1b,
			(byte) 0xc0,
			(byte) 0x00,
			(byte) 0xff,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x11,
			(byte) 0x31,
			(byte) 0x54,
			(byte) 0x48,
			(byte) 0x55,
			(byte) 0x20,
			(byte) 0x32,
			(byte) 0x32,
			(byte) 0x4a,
			(byte) 0x55,
			(byte) 0x4e,
			(byte) 0x30,
			(byte) 0x36,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x4e,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x2f,
			(byte) 0x4c,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x44,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x20,
			(byte) 0x41,
			(byte) 0x52,
			(byte) 0x45,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x32,
			(byte) 0x32,
			(byte) 0x2f,
			(byte) 0x30,
			(byte) 0x30,
			(byte) 0x30,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x32,
			(byte) 0x32,
			(byte) 0x2f,
			(byte) 0x32,
			(byte) 0x33,
			(byte) 0x35,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x47,
			(byte) 0x2a,
			(byte) 0x47,
			(byte) 0x41,
			(byte) 0x4c,
			(byte) 0x31,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x43,
			(byte) 0x59,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x36,
			(byte) 0x32,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x37,
			(byte) 0x34,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x40,
			(byte) 0x41,
			(byte) 0x46,
			(byte) 0x35,
			(byte) 0x31,
			(byte) 0x31,
			(byte) 0x36,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x5a,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x46,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x53,
			(byte) 0x4c,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x31,
			(byte) 0x34,
			(byte) 0x32,
			(byte) 0x43,
			(byte) 0x2a,
			(byte) 0x45,
			(byte) 0x32,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x48,
			(byte) 0x52,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x36,
			(byte) 0x34,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x30,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x45,
			(byte) 0x49,
			(byte) 0x20,
			(byte) 0x31,
			(byte) 0x35,
			(byte) 0x32,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x56,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4e,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x58,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4f,
			(byte) 0x41,
			(byte) 0x23,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x31,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x45,
			(byte) 0x33,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x48,
			(byte) 0x52,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x36,
			(byte) 0x34,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x30,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x40,
			(byte) 0x42,
			(byte) 0x41,
			(byte) 0x35,
			(byte) 0x39,
			(byte) 0x35,
			(byte) 0x32,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x56,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4e,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4f,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x31,
			(byte) 0x43,
			(byte) 0x2a,
			(byte) 0x45,
			(byte) 0x34,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x48,
			(byte) 0x52,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x36,
			(byte) 0x34,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x31,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x44,
			(byte) 0x20,
			(byte) 0x31,
			(byte) 0x32,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x53,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x51,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x56,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x57,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x31,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x45,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x48,
			(byte) 0x52,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x37,
			(byte) 0x32,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x35,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x45,
			(byte) 0x49,
			(byte) 0x20,
			(byte) 0x31,
			(byte) 0x35,
			(byte) 0x34,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x56,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4e,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x58,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x41,
			(byte) 0x20,
			(byte) 0x4f,
			(byte) 0x41,
			(byte) 0x23,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x31,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x45,
			(byte) 0x36,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x48,
			(byte) 0x52,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x37,
			(byte) 0x32,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x35,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x40,
			(byte) 0x42,
			(byte) 0x41,
			(byte) 0x35,
			(byte) 0x39,
			(byte) 0x35,
			(byte) 0x34,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x56,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4e,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4f,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x31,
			(byte) 0x43,
			(byte) 0x2a,
			(byte) 0x45,
			(byte) 0x37,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x43,
			(byte) 0x59,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x37,
			(byte) 0x34,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x39,
			(byte) 0x30,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x40,
			(byte) 0x41,
			(byte) 0x46,
			(byte) 0x35,
			(byte) 0x31,
			(byte) 0x32,
			(byte) 0x34,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x5a,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x46,
			(byte) 0x43,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x53,
			(byte) 0x4c,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x31,
			(byte) 0x34,
			(byte) 0x32,
			(byte) 0x43,
			(byte) 0x2a,
			(byte) 0x45,
			(byte) 0x38,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x47,
			(byte) 0x57,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x33,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x30,
			(byte) 0x39,
			(byte) 0x35,
			(byte) 0x30,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x41,
			(byte) 0x38,
			(byte) 0x30,
			(byte) 0x38,
			(byte) 0x31,
			(byte) 0x20,
			(byte) 0x4a,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x44,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x49,
			(byte) 0x38,
			(byte) 0x20,
			(byte) 0x59,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x42,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x48,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4b,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x4d,
			(byte) 0x39,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x39,
			(byte) 0x23,
			(byte) 0x37,
			(byte) 0x33,
			(byte) 0x33,
			(byte) 0x43,
			(byte) 0x2a,
			(byte) 0x45,
			(byte) 0x5d,
			(byte) 0x41,
			(byte) 0x2a,
			(byte) 0x3b,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x5d,
			(byte) 0x1d,
	};

	/**
	 * Frame copied chunk by chunk into workingBuffer by getCannedData while cannedType is 2.
	 */
	private final static byte[] CannedNormalResponse = {
			(byte) 0x81,
			(byte) 0x10,
			(byte) 0x00,
			(byte) 0xce,
			(byte) 0x01,
			(byte) 0x00,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0xc4,
			(byte) 0xe3,
			(byte) 0x1d,
			(byte) 0x42,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x90,
			(byte) 0x04,
			(byte) 0x30,
			(byte) 0x01,
			(byte) 0x1b,
			(byte) 0xc0,
			(byte) 0x00,
			(byte) 0xff,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x11,
			(byte) 0x31,
			(byte) 0x53,
			(byte) 0x49,
			(byte) 0x47,
			(byte) 0x4e,
			(byte) 0x2d,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x4f,
			(byte) 0x4d,
			(byte) 0x50,
			(byte) 0x4c,
			(byte) 0x45,
			(byte) 0x54,
			(byte) 0x45,
			(byte) 0x2f,
			(byte) 0x41,
			(byte) 0x42,
			(byte) 0x43,
			(byte) 0x44,
			(byte) 0x45,
			(byte) 0x2f,
			(byte) 0x41,
			(byte) 0x47,
			(byte) 0x2f,
			(byte) 0x32,
			(byte) 0x32,
			(byte) 0x41,
			(byte) 0x55,
			(byte) 0x47,
			(byte) 0x2f,
			(byte) 0x20,
			(byte) 0x55,
			(byte) 0x42,
			(byte) 0x38,
			(byte) 0x50,
			(byte) 0x4e,
			(byte) 0x2f,
			(byte) 0x30,
			(byte) 0x31,
			(byte) 0x30,
			(byte) 0x33,
			(byte) 0x32,
			(byte) 0x20,
			(byte) 0x2d,
			(byte) 0x20,
			(byte) 0x47,
			(byte) 0x41,
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x4c,
			(byte) 0x45,
			(byte) 0x4f,
			(byte) 0x0d,
			(byte) 0x28,
			(byte) 0x43,
			(byte) 0x29,
			(byte) 0x31,
			(byte) 0x39,
			(byte) 0x38,
			(byte) 0x39,
			(byte) 0x2d,
			(byte) 0x32,
			(byte) 0x30,
			(byte) 0x30,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x47,
			(byte) 0x41,
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x4c,
			(byte) 0x45,
			(byte) 0x4f,
			(byte) 0x20,
			(byte) 0x49,
			(byte) 0x4e,
			(byte) 0x54,
			(byte) 0x45,
			(byte) 0x52,
			(byte) 0x4e,
			(byte) 0x41,
			(byte) 0x54,
			(byte) 0x49,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x41,
			(byte) 0x4c,
			(byte) 0x2e,
			(byte) 0x20,
			(byte) 0x41,
			(byte) 0x4c,
			(byte) 0x4c,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x49,
			(byte) 0x47,
			(byte) 0x48,
			(byte) 0x54,
			(byte) 0x53,
			(byte) 0x20,
			(byte) 0x52,
			(byte) 0x45,
			(byte) 0x53,
			(byte) 0x45,
			(byte) 0x52,
			(byte) 0x56,
			(byte) 0x45,
			(byte) 0x44,
			(byte) 0x0d,
			(byte) 0x4c,
			(byte) 0x41,
			(byte) 0x53,
			(byte) 0x54,
			(byte) 0x20,
			(byte) 0x53,
			(byte) 0x49,
			(byte) 0x47,
			(byte) 0x4e,
			(byte) 0x2d,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x20,
			(byte) 0x41,
			(byte) 0x54,
			(byte) 0x20,
			(byte) 0x31,
			(byte) 0x32,
			(byte) 0x30,
			(byte) 0x31,
			(byte) 0x20,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x20,
			(byte) 0x31,
			(byte) 0x39,
			(byte) 0x41,
			(byte) 0x55,
			(byte) 0x47,
			(byte) 0x30,
			(byte) 0x35,
			(byte) 0x20,
			(byte) 0x46,
			(byte) 0x52,
			(byte) 0x4f,
			(byte) 0x4d,
			(byte) 0x20,
			(byte) 0x43,
			(byte) 0x34,
			(byte) 0x45,
			(byte) 0x33,
			(byte) 0x31,
			(byte) 0x44,
			(byte) 0x20,
			(byte) 0x4c,
			(byte) 0x4f,
			(byte) 0x4e,
			(byte) 0x4f,
			(byte) 0x55,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x20,
			(byte) 0x0d,
			(byte) 0x5d,
			(byte) 0x1d,
	};

	/**
	 * Selects which canned frame getCannedData replays: 0 means wait, 1 and 2 pick a frame.
	 * cannedPos is the next byte to copy, and both are reset to 0 once a frame is used up.
	 */
	private int cannedType = 0;
	private int cannedPos = 0;
	/**
	 * Loop condition of processSocket. It is set true when the loop starts and cleared by
	 * disconnect or by a read failure, so the reader thread ends after its current pass.
	 */
	private volatile boolean readSocket = false;
	/**
	 * Set as the last act of processSocket and reset by connect before a new reader starts.
	 * disconnect and registerGTID poll it to learn that the reader has stopped.
	 */
	private volatile boolean socketLoopFinished = false;

	/**
	 * Terminator appended to outgoing messages that lack it. blockingReceive drops the last
	 * character of each saved reply, where this byte is expected.
	 */
	private final static char EOM = 0x1d;
	private Socket socket;
	private InputStream inStream;
	private OutputStream outStream;
	/**
	 * Single-slot mailbox for a normal reply. While it is non-empty the reader thread stops
	 * reading the socket, so a second reply waits in the socket until blockingReceive clears this
	 * field.
	 */
	private volatile String savedResponse = "";
	/**
	 * Receives the payload that arrives while registeringGTID is set; registerGTID waits for it
	 * and parseRegisterGTIDResponse decodes it.
	 */
	private volatile String registerResponse = "";
	private String displayGTID = "";
	/**
	 * Four GTID bytes built by createByteGTID or taken from the dynamic config; they go into every
	 * outgoing header and every GTID command frame.
	 */
	private byte[] byteGTID = new byte[4];
	/**
	 * Overwritten by initTransport before connect passes it to tryDynamicConfig.
	 */
	private int configVersion = 2;

	/**
	 * Routes the next complete payload into registerResponse instead of savedResponse; the reader
	 * clears it once that payload is stored.
	 */
	private volatile boolean registeringGTID = false;
	/**
	 * Set only after a successful registration, and checked by deRegisterGTID so that a deregister
	 * command is sent only for a GTID that was registered.
	 */
	private boolean gtidRegistered = false;
	private byte functionField = (byte) 0x00;
	private String host;
	private String port;
	private String bootHost;
	private String clientID;

	/**
	 * Each outgoing frame is assembled here from offset 0 by sendMessage or constructGTIDCommand,
	 * and sendData writes the first outputBufferLen bytes. A frame larger than 8192 bytes makes
	 * System.arraycopy throw.
	 */
	private byte outputBuffer[] = new byte[8192];
	/**
	 * Holds the chunk currently being gathered (partial header, rest of header or payload)
	 * starting at offset 0. workingBuffer receives each raw read before it is appended here.
	 */
	private byte socketBuffer[] = new byte[8192];
	private byte workingBuffer[] = new byte[8192];
	private int outputBufferLen = 0;
	/**
	 * Placed in each GTID command and incremented afterwards; as a byte it wraps from 127 to -128.
	 */
	private byte requestID = 0x00;
	/**
	 * Token stamped into outgoing headers. The original copy keeps the value chosen at connect so
	 * that an incoming 0xFF token can restore it.
	 */
	private byte loadDistributionValue = 0;
	private byte originalLoadDistributionValue = 0;
	private boolean dynamicConfig = false;

	/**
	 * Reader states, each paired with the byte count reqlen that processSocket waits for: 4 header
	 * bytes, then the rest of the header, then the payload.
	 */
	private static final int GET_PARTIAL_HEADER = 0;
	private static final int GET_FULL_HEADER = 1;
	private static final int GET_PAYLOAD = 2;

	private TCDSessionHeader tCDSessionHeader = null;
	private TCDSessionHeader incomingTCDSessionHeader = null;

	private TCDConfigHandler tcdConfigHandler = null;

	/*******************************************************************************
	 * Default Constructor
	 * 
	 */

	public TCDTransport() {
		super();
		// The outgoing header is reused and refilled by every sendMessage; the incoming header is
		// refilled by the reader thread for each packet.
		tCDSessionHeader = new TCDSessionHeader();
		incomingTCDSessionHeader = new TCDSessionHeader();
	}

	// -------------------------------------------------------------------------------
	private class ProcessingThread extends Thread implements Runnable {
		public void run() {
			// Runs the whole socket read loop; the thread ends when processSocket returns.
			processSocket();
		}
	}

	// -------------------------------------------------------------------------------
	/**
	 * Initialise Transport specific settings
	 * 
	 * 
	 * @return this method always returns true
	 */
	public boolean initTransport(
			final Transport transportParams) {
		
		// call the parent method to handle base variables
		super.initTransport(transportParams);

		host = transportParams.getTCDTransport()
				.getHostAddress();
		port = transportParams.getTCDTransport()
				.getHostPort();
		displayGTID = transportParams.getTCDTransport().getGTID();
		// Must follow the displayGTID assignment because it converts that string into byteGTID.
		createByteGTID();

		// A non-empty boot host together with a non-empty client ID later makes connect use
		// dynamic configuration instead of the host and port above.
		bootHost = transportParams
				.getTCDTransport().getDynamicServerAddress();
		clientID = transportParams.getTCDTransport().getClientID();
		// Parsed as decimal; a missing or non-numeric value throws NumberFormatException out of
		// initTransport.
		configVersion = Integer.parseInt(transportParams
				.getTCDTransport().getDynamicConfigVersion(), 10);

		return true;
	}

	// -------------------------------------------------------------------------------
	// This method runs in its own thread and reads the socket
	// When a complete response is received, it is saved in savedResponse and can
	// be read by the main thread
	// -------------------------------------------------------------------------------
	private void processSocket() {
		int state = GET_PARTIAL_HEADER;
		int reqlen = 4;
		// Set here rather than by connect, so the loop runs at least one pass even if disconnect
		// cleared the flag just before the thread started.
		readSocket = true;
		int lenIn;
		String PayloadString = "";

		do {
			int len = 0;
			// Back-pressure: the socket is read only while no reply is waiting to be taken by
			// blockingReceive; otherwise the else branch sleeps 500 ms and checks again.
			if (savedResponse.length() == 0) {
				try {
					int lenLeft = reqlen;
					len = 0;
					// A single read may return fewer bytes than asked for, so reads repeat until
					// reqlen bytes have been gathered, end of stream is seen or an IOException
					// occurs.
					while (lenLeft > 0) {
						lenIn = inStream.read(workingBuffer, 0, lenLeft);

						lenLeft -= lenIn;
						if (lenIn == -1) {
							len = lenIn;
							break;
						}
						// Each piece is appended at offset len, so socketBuffer ends up holding
						// the requested chunk from index 0; for example, reads of 3 and then 1
						// byte for reqlen 4 fill indexes 0-2 and then 3.
						System.arraycopy(workingBuffer, 0, socketBuffer,
								len, lenIn);
						len += lenIn;
						if (lenLeft == 0) {
							break;
						}
						try {
							// Pauses 50 ms between partial reads so that more bytes can arrive
							// before the next read.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							Log.error(
									"Unable to sleep between socket reads ",
									e);
						}
					}
				} catch (IOException e) {
					// A read failure stops the loop after this pass and marks the transport
					// disconnected; closing the socket in disconnect is one way a blocked read
					// ends here.
					readSocket = false;
					e.printStackTrace();
					Log.error("Exception reading from TCD socket", e);
					setConnected(false);
				}
				// -1 means the peer closed the stream; the loop stops and the transport is marked
				// disconnected.
				if (len == -1) {
					readSocket = false;
					Log.error("Error reading from TCD socket.Len = -1");
					setConnected(false);
				} else if (len > 0) {
					// A short count can occur only when an IOException interrupted a partly filled
					// read. readSocket is already false then, so continue jumps to the loop test
					// and the loop ends.
					if (len != reqlen) {// so an erroneous length does not
										// blow us apart.
						Log.error("Error reading data from socket");
						Log.error("State: " + state + " req:" + reqlen
								+ " received:" + len);
						state = GET_PARTIAL_HEADER;
						continue;

					}
					switch (state) {
					case GET_PARTIAL_HEADER:
						// packet consists of a partial header
						// convert that to a TCDSessionHeader
						if (!incomingTCDSessionHeader
								.assignPartialHeader(socketBuffer)) {
							state = GET_PARTIAL_HEADER;
							reqlen = 4;
							break;
						}

						Log.debug("Incoming packet len is "
								+ incomingTCDSessionHeader
										.getTotalPacketLength());
						state = GET_FULL_HEADER;
						// The first four header bytes are already held by the incoming header, so
						// only the remaining header bytes are requested next.
						reqlen = incomingTCDSessionHeader.getSize() - 4;
						break;

					case GET_FULL_HEADER:
						// packet consists of a full TCD header
						// get the rest of the header
						if (!incomingTCDSessionHeader
								.assignFullHeader(socketBuffer)) {
							state = GET_PARTIAL_HEADER;
							reqlen = 4;
							break;
						}
						// The token is honoured only when no flag bit above the low seven is set.
						// A token of 0xFF restores the value chosen at connect, 0 leaves the
						// current value unchanged, and any other token, such as 0x05, becomes the
						// value used by the next sendMessage.
						if ((incomingTCDSessionHeader.getFlags() & 0xFFFFFF80) == 0) {
							if (incomingTCDSessionHeader.getToken() == (byte) 0xFF) {
								loadDistributionValue = originalLoadDistributionValue;
							} else if (incomingTCDSessionHeader.getToken() != 0) {
								loadDistributionValue = incomingTCDSessionHeader
										.getToken();
							}
						}
						state = GET_PAYLOAD;
						reqlen = incomingTCDSessionHeader.getPayloadSize();
						// A header with no payload completes the packet, so the reader goes
						// straight back to waiting for the next header.
						if (reqlen == 0) { // a header without payload: the packet is complete
							state = GET_PARTIAL_HEADER;
							reqlen = 4;
						}
						break;

					case GET_PAYLOAD:
						// ISO-8859-1 maps each byte to exactly one char, so
						// parseRegisterGTIDResponse can recover the raw bytes from
						// registerResponse.
						PayloadString = new String(socketBuffer, 0,
								incomingTCDSessionHeader.getPayloadSize(), java.nio.charset.StandardCharsets.ISO_8859_1);

						Log.hexDump("Received payload of "
								+ PayloadString.length() + " bytes.",
								socketBuffer, incomingTCDSessionHeader
										.getPayloadSize());

						state = GET_PARTIAL_HEADER;
						reqlen = 4;
						// A registration reply is stored raw. Other payloads go through
						// getPayload, which strips the presentation and escape bytes; a null
						// result from getPayload is turned into an empty string so that the reader
						// keeps reading.
						if (registeringGTID == true) {
							registerResponse = PayloadString;
							registeringGTID = false;
						} else {
							savedResponse = getPayload(incomingTCDSessionHeader
									.getPayloadSize());
							if (savedResponse == null) {
								savedResponse = "";
							}
						}
						// A fresh zero-filled buffer stops bytes from this payload, including the
						// nulls that getPayload rewrote in place, from showing up in later,
						// shorter chunks.
						socketBuffer = new byte[8192];
						break;

					default:
					}
				}
			} else {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		} while (readSocket);
		// Signals disconnect and registerGTID that no further reads will happen.
		socketLoopFinished = true;
	}

	// -------------------------------------------------------------------------------
	boolean sendData() {
		// Writes the frame already assembled in outputBuffer; sendMessage or constructGTIDCommand
		// must run first to set outputBuffer and outputBufferLen.
		logSend("Sending Data, length is " + outputBufferLen);
		Log.hexDump("TCD data", outputBuffer, outputBufferLen);
		try {
			outStream.write(outputBuffer, 0, outputBufferLen);
		} catch (Exception e) {
			// A write failure is recorded as the last exception message and reported as false; the
			// connected state is left unchanged.
			setLastExceptionMessage("ISendData failed", e);
			return false;
		}
		return true;
	}

	// -------------------------------------------------------------------------------
	public boolean connect() {

		tcdConfigHandler = new TCDConfigHandler();
		// Dynamic configuration is used only when both the boot host and the client ID are
		// non-empty; otherwise the host, port and GTID from initTransport are used unchanged.
		if (bootHost != null && bootHost.length() != 0 && clientID != null
				&& clientID.length() != 0) {
			Log.debug("Attempting to use Dyanmic configuration, boot host - "
					+ bootHost + " , Client ID - " + clientID);
			if (!tcdConfigHandler.tryDynamicConfig(bootHost, clientID,
					configVersion)) {
				Log.error("Dynamic Config Failed - unable to proceed");
				return false;
			}
			if (tcdConfigHandler.getNumberOfGTIDs() == 0) {
				Log.error("No GTIDs found for clientID :" + clientID
						+ " unable to continue");
				return false;
			}
			int gtidIndex = 0;
			// A GTID set in the static settings is kept if the config handler lists it. Otherwise
			// the first GTID from the config replaces it, and gtidIndex 0 selects the matching
			// load distribution value below.
			if (definedGTID()) {
				gtidIndex = tcdConfigHandler.containsGTID(byteGTID);
				if (gtidIndex == -1) {
					gtidIndex = 0;
					byteGTID = tcdConfigHandler.getGTID(gtidIndex);
					Log.warn("Defined GTID "
							+ displayGTID
							+ " not found in client ID - using first defined GTID :"
							+ tcdConfigHandler.getDisplayGTID(byteGTID));
				} else {
					Log.debug("Defined GTID " + displayGTID
							+ " found in client ID - using that GTID");
				}
			}
			host = tcdConfigHandler.getPrimaryIPAddress();
			port = tcdConfigHandler.getPortNumber();
			loadDistributionValue = tcdConfigHandler.getGTIDLDV(gtidIndex);
			// Saved so that an incoming 0xFF token can restore this starting value.
			originalLoadDistributionValue = loadDistributionValue;
			Log.debug("got Dynamic config details - Address = " + host + ":"
					+ port);
		} else {
			Log.debug("Attempting to use Static configuration, host - " + host
					+ ":" + port + " , GTID - "
					+ tcdConfigHandler.getDisplayGTID(byteGTID));
			// The static path starts with a load distribution value of 0.
			loadDistributionValue = 0x00;
			originalLoadDistributionValue = loadDistributionValue;
		}

		// Decimal parse; a non-numeric port throws NumberFormatException out of connect.
		int nPort = Integer.parseInt(port, 10);
		logConnect("Attempting to connect to " + host + ":" + nPort);

		try {
			socket = new Socket(host, nPort);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
		} catch (Exception x) {
			logConnectError("Connect to socket " + host + ":" + nPort
					+ " failed", x);
			setLastExceptionMessage("Connect to socket " + host + ":" + nPort
					+ " failed", x);
			return false;
		}

		if (socket == null) {
			logConnect("Could not connect to " + host + ":" + nPort);
			setLastExceptionMessage("Could not connect to " + host + ":"
					+ nPort);
			setConnected(false);
		} else {
			logConnect("Connected to " + host + ":" + nPort);

			// Both flags are reset before the reader thread starts, so a stale reply or a finished
			// flag from an earlier connection cannot be mistaken for new data.
			socketLoopFinished = false;
			savedResponse = "";
			// The reader must already be running before registerGTID, because the registration
			// reply reaches registerResponse only through processSocket.
			ProcessingThread readerThread = new ProcessingThread();
			readerThread.start();
			setConnected(true);
		}
		if (isConnected()) {
			if (!registerGTID()) {
				Log.error("Failed to register GTID");
				// On registration failure the cached config for this client ID is invalidated and
				// the socket is closed. gtidRegistered is still false on a first connect, so
				// disconnect sends no deregister command.
				tcdConfigHandler.invalidateLocalConfig(clientID);
				disconnect();
				setConnected(false);
			} else {
				gtidRegistered = true;
			}
		}

		return isConnected();
	}

	// -------------------------------------------------------------------------------
	public boolean disconnect() {

		// The deregister frame is sent while the socket is still open; no reply is awaited.
		deRegisterGTID();
		readSocket = false;
		int breakCounter = 0;
		// Waits at most 10 × 200 ms = 2 s for the reader to finish. A reader blocked in read is
		// unblocked by the socket close that follows.
		while (!socketLoopFinished) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.error("Sleep while wating for socket to close failed", e);
			}
			if (++breakCounter == 10) {
				Log.warn("timed out waiting for Socket loop to finished, closing socket anyway");
				break;
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
		setConnected(false);
		return true;
	}

	// -------------------------------------------------------------------------------
	// register the GTID - called after a successful connect
	private boolean registerGTID() {
		// registerResponse is cleared and registeringGTID set before the command is sent, so that
		// the reader routes the reply to registerResponse.
		registerResponse = "";
		registeringGTID = true;
		// 50 is the register function code; deRegisterGTID sends 66.
		constructGTIDCommand(50);
		if (!sendData()) {
			Log.error("Failed to send register GTID command");
			return false;
		}
		int waitCounter = 0;
		// Polls every 200 ms for at most 75 rounds (15 s), and stops early if the reader loop has
		// ended; a timeout leaves registerResponse empty, which the parser reports as failure.
		while ((registerResponse == null || registerResponse == "")
				&& !socketLoopFinished && ++waitCounter <= 75) {
			// wait up to 15 seconds for response, while the socket is read
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!parseRegisterGTIDResponse()) {
			return false;
		}
		return true;
	}

	// -------------------------------------------------------------------------------
	private boolean parseRegisterGTIDResponse() {
		byte response[];
		int numGTIDs;
		// The reply starts with a four-byte presentation block, so the control fields start at
		// index 4.
		int readPos = 4;
		int i;
		if (registerResponse == null || registerResponse == "") {
			Log.error("No register GTID response");
			return false;
		}
		response = registerResponse.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		// The function code at index 4 must be 51, one more than the register code 50 that was
		// sent.
		if (response[readPos++] != 51) {
			Log.error("Invalid response - register GTID failed");
			return false;
		}
		readPos++; // skip subCommand
		// Two-byte count at indexes 6-7; the GTID field starts at index 8.
		numGTIDs = tcdConfigHandler.getNetworkIntValue(response, readPos);
		readPos += 2; // point at GTID
		if (numGTIDs == 0) {
			Log.error("No GTID registered - register GTID failed");
			return false;
		}
		boolean isError = true;
		// Registration counts as failed only when all three bytes at indexes 8-10 are zero; the
		// error code then comes from index 11. For example, bytes 00 00 00 02 log the
		// config-refresh message.
		for (i = 0; i < 3; i++) {
			if (response[readPos++] != 0) {
				isError = false;
			}
		}
		if (isError) {
			displayRegisterError(tcdConfigHandler
					.getUnsignedIntFromByte(response[readPos++]));
			return false;
		} else {
			return true;
		}
	}

	// ------------------------------------------------------------------------------------
	private void displayRegisterError(int errorValue) {
		// Codes that have no case here log nothing; the caller still returns false.
		switch (errorValue) {
		case 0x01:
			Log.error("GTID and IP does not match?");
			break;
		case 0x02:
			Log.error("TCD Config refresh required");
			break;
		case 0x10:
			Log.error("Message discarded due to congestion");
			break;
		case 0x11:
			Log.error("Invalid/unsupported GFI");
			break;
		case 0x20:
			Log.error("Invalid/Unsupported flag information");
			break;
		case 0x21:
			Log.error("TCD header length < 9");
			break;
		case 0x22:
			Log.error("Unknown address type");
			break;
		case 0x23:
			Log.error("Invalid address length");
			break;
		case 0x24:
			Log.error("Unknown address");
			break;
		case 0x25:
			Log.error("Message presented to multiplexer is too long");
			break;
		case 0x30:
			Log.error("Host unavailable. Connection is down.");
			break;
		case 0x31:
			Log.error("Invalid request/format");
			break;
		case 0x40:
			Log.error("IPC100 cannot deliver msg to IPC200");
			break;
		case 0x41:
			Log.error("No MPIF/GW available (IPC200)");
			break;
		case 0x42:
			Log.error("Blocked MPIF/GW (IPC200)");
			break;
		case 0x43:
			Log.error("Duplicate GTID (IPC300)");
			break;
		case 0x44:
			Log.error("GTID table full (IPC300)");
			break;
		case 0x45:
			Log.error("Config server unavailable to IPC");
			break;
		case 0xA2:
			Log.error("GTID not found in TPF database.");
			break;
		}
	}

	// -------------------------------------------------------------------------------
	private boolean deRegisterGTID() {
		// Nothing is sent unless a registration succeeded; the send uses the same frame layout as
		// registration with function code 66.
		if (gtidRegistered) {
			constructGTIDCommand(66);
			if (!sendData()) {
				Log.error("Failed to send register GTID command");
				return false;
			}
		}
		return true;
	}

	// -------------------------------------------------------------------------------
	public boolean sendMessage(String outBound, Properties sendParams) {
		if (outBound == null || outBound.length() == 0) {
			return false;
		}

		// The message body starts after the header and the four presentation bytes.
		int outPos = tCDSessionHeader.getSize();

		// if no terminal char, add one
		if (outBound.charAt(outBound.length() - 1) != EOM) {
			outBound = outBound + EOM;
		}
		// Encoded with the platform default charset, whereas incoming payloads are decoded by
		// getPayload with the same default after their headers are parsed as raw bytes.
		byte[] byteMessage = outBound.getBytes();
		// Total frame length = header size + 4 presentation bytes + message bytes; for example,
		// "HELLO" becomes 6 bytes with EOM, giving header size + 10.
		int messageLength = outPos + 4 + byteMessage.length;
		tCDSessionHeader.setMessageLength(messageLength);
		tCDSessionHeader.setGTID(byteGTID);
		// Stamps the latest load distribution value, which the reader thread may have changed from
		// incoming tokens.
		tCDSessionHeader.setToken(loadDistributionValue);
		byte[] header = tCDSessionHeader.serialiseHeader();
		System.arraycopy(header, 0, outputBuffer, 0, outPos);
		// Presentation block: 0x90, length 4, 48 and the function field byte. getPayload checks
		// for this same leading 0x90 and length byte on incoming data.
		byte[] pres = new byte[4];
		pres[0] = (byte) 0x90;
		pres[1] = 4;
		pres[2] = 48;
		pres[3] = functionField;
		System.arraycopy(pres, 0, outputBuffer, outPos, pres.length);
		outPos += 4;
		System.arraycopy(byteMessage, 0, outputBuffer, outPos,
				byteMessage.length);

		outputBufferLen = messageLength;
		return sendData();
	}

	// -------------------------------------------------------------------------------
	// hostResponse will always be set to a zero length string on entering
	public int blockingReceive(StringBuffer hostResponseBuffer, int timeout,
			Properties params) {

		char in;
		// Returns TRANSPORT_NO_DATA unless a reply was waiting by the end of the wait, and also
		// when the wait is interrupted.
		int rc = TRANSPORT_NO_DATA;
		hostResponseBuffer.setLength(0);
		// break the receive time up into 10 sections
		// check for data at the end of each section
		try {
			// The timeout is split into ten sleeps of timeout/10 ms. Once a reply appears, the
			// remaining passes skip sleeping, so a reply arriving early returns without waiting
			// out the full timeout.
			for (int i = 0; i < 10; i++) {
				if (savedResponse.length() == 0) {
					// sleep a 1/10th of total timeout
					Thread.sleep(timeout / 10);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return TRANSPORT_NO_DATA;
		}
		// if we have a saved response, read it off a char at a time and remove
		// the terminator
		if (savedResponse.length() > 0) {
			// The first two characters are passed back to the caller as the C1C2 property and are
			// not part of the text returned; a saved reply shorter than 2 characters makes
			// substring throw.
			String savedC1C2 = savedResponse.substring(0, 2);
			params.setProperty("C1C2", savedC1C2);

			int lPos = 0;
			// position into the saved input string for the char we're
			// interested in
			int readPos = 2;
			String finalResponse = "";
			// Copies from index 2 for length - 3 characters, dropping the two C1C2 characters and
			// the final terminator. For example, a 73-char reply yields the 70 chars at indexes
			// 2-71.
			for (int i = 0; i < savedResponse.length() - 3; i++) {
				in = savedResponse.charAt(readPos++);
				finalResponse += in;
				lPos++;
				if (in == 0x0D || in == 0x0A) {
					lPos = 0;
				}
				// After 64 characters without a CR or LF a "\r" is inserted, so no output line
				// runs longer than 64 characters.
				if (lPos == 64) {
					lPos = 0;
					finalResponse += "\r";
				}
			}
			hostResponseBuffer.append(finalResponse);
			Log.debug("TCD received data: >" + hostResponseBuffer.toString()
					+ "<");
			// Emptying the slot lets the reader thread resume reading the socket.
			savedResponse = "";
			rc = TRANSPORT_DATA;
		}
		return rc;
	}

	// -------------------------------------------------------------------------------
	public String getTransportName() {
		return "TCD";
	}

	// -------------------------------------------------------------------------------
	/**
	 * This method returns the transport settings as a string
	 * 
	 * @return the transport settings as a printable string
	 */
	public String getTransportSettings() {
		// Only the fixed label is returned; no individual settings are appended.
		StringBuffer output = new StringBuffer();
		output.append("TCD Settings: ");
		return output.toString();
	}

	// -------------------------------------------------------------------------------
	private long hexToLong(String hexInput) {
		// Parses base 16, so "1F" gives 31; a non-hex string throws NumberFormatException.
		return Long.parseLong(hexInput, 16);
	}

	// -------------------------------------------------------------------------------
	private String getPayload(int payloadSize) {
		int readPos = 0;
		int i = 0;
		// The payload must start with 0x90; any other first byte is logged and null is returned,
		// which processSocket stores as an empty reply.
		if (socketBuffer[readPos++] != (byte) 0x90) {
			Log.error("Unhandled data type from host - type:"
					+ socketBuffer[readPos - 1]);
			return null;
		}
		// The second byte gives the presentation length, so readPos jumps past the presentation
		// block; for a length of 4 it lands on index 4.
		readPos = socketBuffer[readPos];
		// Each 0x1b starts an escape sequence whose length depends on the byte that follows. For
		// example, 0x1b at index 4 followed by 0xc0 at 5 moves readPos to 11, and the loop repeats
		// while another 0x1b starts there.
		while (socketBuffer[readPos] == (byte) 0x1b) {
			readPos++;
			switch (socketBuffer[readPos]) {
			case (byte) 0xc0:
				readPos += 6;
				break;
			case (byte) 0xc1:
				readPos += 5;
				break;
			case (byte) 0xc2:
				readPos += 3;
				break;
			case (byte) 0xc3:
				readPos += 6;
				break;
			case (byte) 0xca:
			case (byte) 0xce:
				readPos += 6;
				break;
			case (byte) 0xf0: //fallthrough
			case (byte) 0xf1:
			case (byte) 0xf2:
			case (byte) 0xf3:
			case (byte) 0xf4:
			case (byte) 0xf5:
				readPos += 1;
				break;
			default:
				// For an unlisted code, up to 8 bytes are skipped, stopping early at the next
				// 0x1b.
				for (i = 0; i < 8; i++) {
					if (socketBuffer[readPos + i] == (byte) 0x1b) {
						break;
					}
				}
				readPos += i;
				break;
			}
		}
		// Null bytes in the text are turned into carriage returns in place, so the resulting
		// string has no embedded nulls.
		for (i = readPos; i < payloadSize; i++) {
			if (socketBuffer[i] == 0) {
				socketBuffer[i] = 0x0D;
			}
		}
		// The text runs from the end of the escape sequences to payloadSize, the payload length
		// from the header.
		return new String(socketBuffer, readPos, payloadSize
				- readPos);
	}

	// -------------------------------------------------------------------------------
	// Used to read canned data instead of data from the API during offline tests
	private int getCannedData(int reqLen) {
		int gotLen = 0;
		// Blocks in 500 ms steps until cannedType selects a frame.
		while (cannedType == 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (cannedType == 1) {
			int i;
			// Copies at most reqLen bytes from cannedPos and returns the count, so a frame is
			// handed out in the chunk sizes asked for; when the frame is used up, cannedType and
			// cannedPos return to 0.
			for (i = 0; i < reqLen
					&& cannedPos < CannedRegisterReponse.length; i++) {
				workingBuffer[i] = CannedRegisterReponse[cannedPos++];
			}
			gotLen = i;
			if (cannedPos >= CannedRegisterReponse.length) {
				cannedType = 0;
				cannedPos = 0;
			}
		}
		if (cannedType == 2) {
			int i;
			for (i = 0; i < reqLen
					&& cannedPos < CannedNormalResponse.length; i++) {
				workingBuffer[i] = CannedNormalResponse[cannedPos++];
			}
			gotLen = i;
			if (cannedPos >= CannedNormalResponse.length) {
				cannedType = 0;
				cannedPos = 0;
			}
		}
		return gotLen;
	}

	// -------------------------------------------------------------------------------
	private void constructGTIDCommand(int command) {
		byte commandByte = (byte) command;
		TCDSessionHeader gTIDHeader = new TCDSessionHeader();
		// A fresh header object is used so that the shared outgoing header keeps the GTID and
		// token that sendMessage set.
		gTIDHeader.registerGTIDHeader();
		// there is no payload in a register GTID command
		gTIDHeader.setMessageLength(28);
		int outPos = gTIDHeader.getSize();
		byte[] header = gTIDHeader.serialiseHeader();
		System.arraycopy(header, 0, outputBuffer, 0, outPos);
		// Presentation block 0x90, 4, 0, 0; parseRegisterGTIDResponse likewise starts reading its
		// control fields at offset 4 of the reply.
		outputBuffer[outPos++] = (byte) 0x90;
		outputBuffer[outPos++] = 4;
		outputBuffer[outPos++] = 0;
		outputBuffer[outPos++] = 0;
		int ctrlPos = outPos;
		// Control fields follow: function code, request ID, a reserved 0, a control length of 1
		// and then the four GTID bytes.
		outputBuffer[outPos++] = commandByte; // functionCode
		outputBuffer[outPos++] = requestID; // request id
		requestID++;
		outputBuffer[outPos++] = 0; // reserved
		outputBuffer[outPos++] = 1; // controlInformationLength
		outputBuffer[outPos++] = byteGTID[0];
		outputBuffer[outPos++] = byteGTID[1];
		outputBuffer[outPos++] = byteGTID[2];
		outputBuffer[outPos++] = byteGTID[3];
		// The length sent is the bytes actually written, while the header declares 28.
		outputBufferLen = outPos;
	}

	// -------------------------------------------------------------------------------
	void createByteGTID() {
		int i;
		for (i = 0; i < 4; i++) {
			// byteGTID is zeroed first, so an empty or null displayGTID leaves all four bytes 0.
			byteGTID[i] = 0;
		}
		if (displayGTID == null || displayGTID == "") {
			return;
		}
		String workGTID = "";

		// Left-pads with zeros to 8 hex digits and converts each pair to a byte: "1A2B" becomes
		// "00001A2B" and then {0x00, 0x00, 0x1A, 0x2B}. A string longer than 8 characters gets no
		// padding and only its first 8 digits are used, and a non-hex pair throws
		// NumberFormatException.
		for (i = 0; i < 8 - displayGTID.length(); i++) {
			workGTID += "0";
		}
		workGTID += displayGTID;
		int outPos = 0;
		for (i = 0; i < 8; i += 2) {
			String oneByte = workGTID.substring(i, i + 2);
			int val = Integer.parseInt(oneByte, 16);
			byteGTID[outPos++] = (byte) val;
		}
	}

	// -------------------------------------------------------------------------------
	boolean definedGTID() {
		// Returns true if any of the four bytes is non-zero, so a GTID is treated as defined
		// whenever any byte is set.
		for (int i = 0; i < 4; i++) {
			if (byteGTID[i] != 0) {
				return true;
			}
		}
		return false;
	}
}
