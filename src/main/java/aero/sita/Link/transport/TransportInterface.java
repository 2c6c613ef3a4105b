package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;

import java.util.Properties;

/**
 * The TransportInterface defines the methods that need to be implemented
 * by all transports.
 */
public interface TransportInterface {

	/**
	 * Transport data indicators
	 */
	public final static int TRANSPORT_NO_DATA = 0;
	public final static int TRANSPORT_DATA = 1;
	public final static int TRANSPORT_NON_FATAL_ERROR = 2;
	public final static int TRANSPORT_FATAL_ERROR = 3;

	/**
	 * Transport types that are supported
	 */
	public final static String HTTP = "HTTP";
	public final static String JCSAPI = "JCSAPI";
	public final static String RUNWAY = "RUNWAY";
	public final static String RUNWAYSOAP = "RUNWAYSOAP";
	public final static String RENDEZVOUS = "RENDEZVOUS";
	public final static String GHOST = "GHOST";
	public final static String TN3270 = "TN3270";

	/**
	 * Flag to indicate whether or not we are connected
	 *
	 * @return flag to indicate whether or not we are connected
	 */
	public boolean isConnected();

	/**
	 * Initialize the transport.
	 * 
	 * @param transportParams transport details
	 * @return success flag
	 */
	public boolean initTransport(Transport transportParams);
	
	/**
	 * Get the transport parameters.
	 * 
	 * @return transport object
	 */
	public Transport getTransportParams();

	/**
	 * Connects this processor.
	 * 
	 * @return Indicates if the connect was successful.
	 */
	public boolean connect();

	/**
	 * Disconnects this processor.
	 * 
	 * @return Indicates if the disconnect was successful.
	 */
	public boolean disconnect();

	/**
	 * Sends a message using this processor.
	 * 
	 * @param message
	 *          the message to be sent.
	 * @param transportProperties
	 *          the properties to configure the transport.
	 * @return Indicates if the message sent okay.
	 */
	public boolean sendMessage(String message, Properties transportProperties);

	/**
	 * Performs a blocking receive.
	 * 
	 * @param buffer
	 *          the buffer for the message to be stored in.
	 * @param maxSize
	 *          the maximum size of the buffer.
	 * @param transportProperties
	 *          the properties to configure the transport.
	 * @return the receive status
	 */
	public int blockingReceive(StringBuffer buffer, int maxSize, Properties transportProperties);

	/**
	 * Returns the last exception message
	 * 
	 * @return the last exception message
	 */
	public String getLastExceptionMessage();
	
	/**
	 * Returns the transport settings as a string
	 * 
	 * @return the transport settings as a string
	 */
	public String getTransportSettings();
	
	/**
	 * Returns the transport name
	 * 
	 * @return the transport name
	 */
	public String getTransportName();
	
}
