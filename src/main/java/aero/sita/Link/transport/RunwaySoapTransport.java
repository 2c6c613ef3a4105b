/*
 * Runs the Runway message-broker operations RWMBConnect, RWMBSend, RWMBRecv and RWMBDisconnect as
 * SOAP RPC calls through Apache Axis, where the parent transport uses the native client library.
 * initTransport must run first, because it fills the endpoint URI and the connection values that
 * every call reads. connect keeps the session XML returned by the service in the inherited
 * sessionXML field. Send, receive and disconnect pass that string back as the RWSession argument.
 * The parent's escaping and response unwrapping are reused, so messages are wrapped and unwrapped
 * the same way as in the parent's message-broker mode.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.beans.Agent;
import aero.sita.pts.commonx.util.Log;

import com.elandtech.eland.utils.xml.FasterParser;

import java.util.Enumeration;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.AxisProperties;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class RunwaySoapTransport  extends RunwayTransport implements TransportInterface {
	
	/**
	 * Endpoint address for every SOAP call, read from the SOAP section in initTransport. Each call
	 * builds a new URL from it, so a malformed value shows up as an exception caught inside that
	 * call.
	 */
	String URI;
	
	/**
	 * The parent's initTransport reads its own Runway section only when one is configured, so
	 * fields such as sendHMMTransaction keep their defaults unless that section exists. The four
	 * values below are always taken from the SOAP section and replace any values the parent set.
	 */
	public boolean initTransport(Transport params) {
		
		super.initTransport(params);
		
		rwserversFile = params.getRunwaySoapTransport().getRunwayServersFile();
		serverName = params.getRunwaySoapTransport().getRunwayServerName();
		hostName = params.getRunwaySoapTransport().getHostName();
		URI = params.getRunwaySoapTransport().getURI();
		
		return true;
	}

	/**
	 * Asks the service to open a broker session. The reply is either the session XML, which is
	 * kept in sessionXML for later calls, or a document containing a RunwayError element. Both an
	 * exception and a RunwayError reply return false with a last-exception message set; only a
	 * reply without RunwayError marks the transport connected.
	 */
	public boolean connect() {
		Service service = new Service();
		Call call = null;
		try {
			// The web service host's certificate is checked against the JVM's trust store (javax.net.ssl.trustStore)
			AxisProperties.setProperty("axis.socketSecureFactory", "org.apache.axis.components.net.JSSESocketFactory");
			call = (Call) service.createCall();
			call.setTargetEndpointAddress( new java.net.URL(URI));
			call.setUseSOAPAction(true);
			call.setOperationName( new QName("aero.sita.sfe.RunwayWebService", "RWMBConnect"));
			// specify the name, JAVA/XML type and parameter mode (in, out or inout)
			call.addParameter( "RWServersCfgFile", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.addParameter( "RWServer", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.addParameter( "RWHostName", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.setReturnType( org.apache.axis.encoding.XMLType.XSD_STRING);
			// The argument order must match the three addParameter calls: servers file, server
			// name, host name.
			Object [] params = new Object[] { rwserversFile, serverName, hostName };
			sessionXML = (String)call.invoke( params );
		
		} catch (Exception e) {
			logConnectError("RunwaySoap RWMBConnect, Exception thrown", e);
			setLastExceptionMessage("RunwaySoap transport init failed, " + e.getMessage());
			return false;
		}
		
		// Check for an error message
		if (FasterParser.elementExist(sessionXML, "RunwayError")) {
			// On an error reply, the code and text come from the first ErrorCode and ErrorText
			// elements. sessionXML is cleared so that later calls do not pass the error document
			// as a session.
			String errorCode = FasterParser.getFirstElement(sessionXML, "ErrorCode");
			String errorText = FasterParser.getFirstElement(sessionXML, "ErrorText");
			logConnectError("RunwaySoap RWMBConnect returns error text='" + errorText + "', code" + errorCode);
			setLastExceptionMessage("\nRunwaySoap RWMBConnect returns error text='" + errorText + "', code" + errorCode);
			sessionXML = null;
			return false;
		}
		
		// And return
		setConnected(true);
		return true;
	}

	/**
	 * Builds the same request as the parent's broker-mode send: properties become a RunwayData
	 * fragment, and the message is escaped and wrapped in Runway/NONPORTABLEENTRY. Both are sent
	 * with the agent's unique id and the session XML. Returns false on an exception or when the
	 * reply contains RunwayError; any other reply counts as success.
	 */
	public boolean sendMessage(String msg, Properties sendParams) {
		Service service = new Service();
		Call call = null;

		logSend("Sending '" + msg + "'");
		//add params
		String errorResponse;
		try {
			
			StringBuffer xmlParams = null;
			if(sendParams != null){
				Enumeration sendEnum = sendParams.propertyNames();
				if (sendEnum.hasMoreElements()) {
					// Each property becomes one element named by its key, holding the escaped
					// value; for example, key Seat with value 1<2 gives <Seat>1&lt;2</Seat>.
					// Element order follows the Properties enumeration, and keys are not escaped.
					StringBuffer xmlOutput = new StringBuffer("<RunwayData>");
					while (sendEnum.hasMoreElements()) {
						String sendItem = sendEnum.nextElement().toString();
						String sendValue = sendParams.getProperty(sendItem);
						String xmlLine = "<" + sendItem + ">" + convertEscapeCharacters(sendValue) + "</"
								+ sendItem + ">";
						xmlOutput.append(xmlLine);
					}
					xmlOutput.append("</RunwayData>");
					xmlParams =  xmlOutput;
					
				}
			}
			// A null or empty property set still sends an empty string for xmlParams, never null.
			if(xmlParams == null){
				xmlParams = new StringBuffer();
			}
			
			// Escaping comes before wrapping so that only the caller's text is escaped, not the
			// envelope tags.
			msg = convertEscapeCharacters(msg);
			msg = "<?xml version=\"1.1\" encoding=\"UTF-8\"?><Runway><NONPORTABLEENTRY>"
					+ msg + "</NONPORTABLEENTRY></Runway>";
			logSend("Sending '" + msg + "'" + " on RWMB session '" + sessionXML + "' using transaction '" + sendHMMTransaction);
			call = (Call) service.createCall();
			call.setTargetEndpointAddress( new java.net.URL( URI ) );
			call.setUseSOAPAction(true);
			call.setOperationName( new QName("aero.sita.sfe.runwaywebservice", "RWMBSend") );
			call.addParameter( "uniqueAgentId", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "RWSession", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "request", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "xmlParams", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.setReturnType( org.apache.axis.encoding.XMLType.XSD_STRING );
			// Argument order matches the four addParameter calls above.
			Object [] params = new Object[] {Agent.getUniqueId(), sessionXML, msg, xmlParams.toString() };
			errorResponse = (String)call.invoke( params );
		} catch (Exception e) {
			logSendError("RunwaySoap RWMBSend, Exception thrown", e);
			setLastExceptionMessage("RunwaySoap transport init failed, " + e.getMessage());
			return false;
		}

		// Check for an error message
		if (FasterParser.elementExist(errorResponse, "RunwayError")) {
			String errorCode = FasterParser.getFirstElement(errorResponse, "ErrorCode");
			String errorText = FasterParser.getFirstElement(errorResponse, "ErrorText");
			logSendError("RunwaySoap RWMBSend returns error text='" + errorText + "', code" + errorCode);
			return false;
		}
		
		// And return
		return true;
	}
	
	
	/**
	 * Clears the caller's buffer, then polls the service with the session XML and the timeout as a
	 * decimal string, asking for the emulator display. An exception returns TRANSPORT_NO_DATA, the
	 * same result as an empty poll, after logging and recording the message.
	 */
	public int blockingReceive(StringBuffer hostResponseBuffer, int timeout, Properties params) {
		Service service = new Service();
		Call call = null;
		String response = null;
		hostResponseBuffer.setLength(0);
		
		try {
			// Same RunwayData fragment the parent passes to RWMBRecv.
			String xmlLine = "<RunwayData><EmulatorDisplay>TRUE</EmulatorDisplay></RunwayData>";
			StringBuffer xmlOutput = new StringBuffer(xmlLine);
			call = (Call) service.createCall();
			call.setTargetEndpointAddress( new java.net.URL( URI ) );
			call.setUseSOAPAction(true);
			call.setOperationName( new QName("aero.sita.sfe.runwaywebservice", "RWMBRecv") );
			// specify the name, JAVA/XML type and parameter mode (in, out or inout)
			call.addParameter( "uniqueAgentId", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "RWSession", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.addParameter( "response", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "timeoutString", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.addParameter( "xmlParams", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN );
			call.setReturnType( org.apache.axis.encoding.XMLType.XSD_STRING );
			Object [] parameters = new Object [5];
			parameters[0] = Agent.getUniqueId();
			parameters[1] = sessionXML;
			// The response argument is sent empty; the service's answer comes back as the return
			// value.
			parameters[2] = "";
			parameters[3] = Integer.toString(timeout);
			parameters[4] = xmlOutput.toString();
			response = (String) call.invoke( parameters );
		} catch (Exception e) {
			logRecvError("RunwaySoap RWMBRecv, Exception thrown", e);
			setLastExceptionMessage("RunwaySoap transport init failed, " + e.getMessage());
			return TRANSPORT_NO_DATA;
		}

		// Check for an error message
		if (FasterParser.elementExist(response, "RunwayError")) {
			String errorCode = FasterParser.getFirstElement(response, "ErrorCode");
			// A RunwayError reply with no ErrorCode element, or with code -4091 (the parent's
			// no-data-yet code), counts as no data. Any other code is logged and treated as fatal.
			if (errorCode == null)
				return TRANSPORT_NO_DATA;
			int err = Integer.parseInt(errorCode);
			if (err == -4091)
				return TRANSPORT_NO_DATA;
			logRecvError("RunwaySoap RWMBRecv returns error code" + err);
			return TRANSPORT_FATAL_ERROR;
		}
		
		// And return
		hostResponseBuffer.append(response);
		
		// A reply of zero or one character is returned as it is. Longer replies are unwrapped from
		// NONPORTABLERESPONSE in place; if unwrapping fails, the raw reply stays in the buffer and
		// TRANSPORT_DATA is still returned.
		if (hostResponseBuffer.length() > 1) {
			if (parseAsyncResponse(hostResponseBuffer)) {
				logRecv("Native response: '" + hostResponseBuffer.toString() + "'");
			}
			else {
				logRecvError("Unable to extract native message from host response");
			}

		}
		return TRANSPORT_DATA;
	}

	/**
	 * Asks the service to close the session, and the returned string replaces sessionXML. A
	 * failure only logs and records a message. The transport is marked disconnected and true is
	 * returned in every case.
	 */
	public boolean disconnect() {

		Service service = new Service();
		Call call = null;
		
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress( new java.net.URL( URI ) );
			call.setUseSOAPAction(true);
			call.setOperationName( new QName("aero.sita.sfe.runwaywebservice", "RWMBDisconnect") );
			// specify the name, JAVA/XML type and parameter mode (in,
			// out or inout)
			call.addParameter( "RWSession", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.setReturnType( org.apache.axis.encoding.XMLType.XSD_STRING);
			// Create the Object array input paramater
			Object [] params = new Object[] { sessionXML };
			
			sessionXML = (String)call.invoke( params );
			
		} catch (Exception e) { 
			Log.error("RunwaySoap RWMBDisconnect, Exception thrown", e);
			setLastExceptionMessage("RunwaySoap transport init failed, " + e.getMessage());
		}
		setConnected(false);

		return true;
	}

	public String getTransportName() {
		return "RUNWAYSOAP";
	}

	/**
	 * Reports the values from the SOAP section of transportParams, not the fields copied in
	 * initTransport.
	 */
	public String getTransportSettings() {
		aero.sita.Link.config.castor.RunwaySoapTransport runwaySoapTransport = transportParams.getRunwaySoapTransport();
		
		StringBuffer output = new StringBuffer();
		output.append("RunwaySoapTransport URI:: ");
		output.append(runwaySoapTransport.getURI());
		output.append("Runway rwservers.cfg file: ");
		output.append(runwaySoapTransport.getRunwayServersFile());
		output.append(", Runway Servername: ");
		output.append(runwaySoapTransport.getRunwayServerName());
		output.append(", Runway hostname: ");
		output.append(runwaySoapTransport.getHostName());
		output.append(", Transportclass: ");
		output.append(runwaySoapTransport.getTransportClass());
        
		return output.toString();
	}

}
