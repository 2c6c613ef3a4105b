/*
 * Performs the Runway connect, send, receive and disconnect calls through RunwayClientAPI and
 * returns each result as a string, with failures wrapped in RunwayError XML. Its method and
 * parameter names match the Action values and form fields that RunwayServletTransport posts.
 * RWMBConnect initialises Runway from a servers file, opens a session and returns that session as
 * XML. The other calls take that XML back and rebuild the session handle with RWSessionFromXML, so
 * the class keeps no state between calls.
 */
package aero.sita.Link.transport;

public class RunwaySoapService {

	public String RWMBConnect(String RWServersCfgFile, String RWServer, String RWHostName) {
		// The error object is filled in by the API calls and read afterwards for the code reported
		// in the error XML.
		com.elandtech.eland.runway.client.RunwayClientAPI.RWError errorCode = new com.elandtech.eland.runway.client.RunwayClientAPI.RWError();

		// Each null parameter is rejected before any Runway call, with its name in the error text;
		// these errors carry no error code.
		if (RWServer == null) {
			return buildErrorText("RWServer parameter is null");
		}
		if (RWHostName == null) {
			return buildErrorText("RWHostName parameter is null");
		}
		if (RWServersCfgFile == null) {
			return buildErrorText("RWServersCfgFile parameter is null");
		}
		
		// first load Runway objects and Init administration using servers file
		com.elandtech.eland.runway.client.RunwayClientAPI.RWBinding bindingHandle = null;
		try {
			// RWInit loads the servers file with debug logging. A null binding is reported with
			// the API error code, and an exception, such as an unreadable file, is reported with
			// its message.
			bindingHandle = com.elandtech.eland.runway.client.RunwayClientAPI.RWInit(RWServersCfgFile, errorCode, com.elandtech.eland.runway.client.RunwayClientAPI.LOG4J_DEBUG);
			if (bindingHandle == null) {
				return buildErrorText("RWMBConnect.RWInit error using RWServersCfgFile=" + RWServersCfgFile, errorCode.getErrorCode());
			}
		}
		catch (Exception e) {
			return buildErrorText("Could not open configuration file: " + RWServersCfgFile + ", msg: "+e.getMessage());
		}
				
		// now create Runway connection session using connection info
		com.elandtech.eland.runway.client.RunwayClientAPI.RWSession sessionHandle = null;
		try {			
			// A null session handle is reported with the error code; an exception is reported with
			// the configuration file name and its message but no code.
			sessionHandle = com.elandtech.eland.runway.client.RunwayClientAPI.RWMBConnect(bindingHandle, RWServer, RWHostName, errorCode);
			if (sessionHandle == null) {
				return buildErrorText("RWService.RWMBConnect(" + RWServersCfgFile + "," + RWServer + "," + RWHostName +
					") errorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
			}
		}
		catch (Exception e) {
			return buildErrorText("Could not connect to Runway: " + RWServersCfgFile + ", msg: "+e.getMessage());	
		}	
			
		// return to client so can send message using RWMBSend
		return com.elandtech.eland.runway.client.RunwayClientAPI.RWSessionToXML(sessionHandle);
	}
	

	public String RWMBDisconnect(String RWSession) {
		com.elandtech.eland.runway.client.RunwayClientAPI.RWError errorCode = new com.elandtech.eland.runway.client.RunwayClientAPI.RWError();
		
		try {		
			// Create Runway session from RWSession xml string	
			com.elandtech.eland.runway.client.RunwayClientAPI.RWSession sessionHandle = com.elandtech.eland.runway.client.RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);
			
			// Disconnect from Runway server
			com.elandtech.eland.runway.client.RunwayClientAPI.RWMBDisconnect(sessionHandle, errorCode);
		}
		catch (Exception x) {
			x.printStackTrace();
			return buildErrorText("RWMBDisconnect ErrorCode = " + errorCode.getErrorCode(), errorCode.getErrorCode());
		}

		// A failure reported only through the error object, without an exception, also becomes
		// RunwayError XML; success is an empty string.
		if (errorCode.getErrorCode() != 0) {
			return buildErrorText("RWMBDisconnect ErrorCode = " + errorCode.getErrorCode(), errorCode.getErrorCode());
		}		
		return "";
	}
	

	/**
	 * Sends the request to the Runway session as an "_EXCEPTION" message,
	 * together with the xmlParams.
	 * Returns an empty string on success, otherwise RunwayError XML.
	 */
	public String RWMBSend(String uniqueAgentId, String RWSession, String request, String xmlParams) {

		com.elandtech.eland.runway.client.RunwayClientAPI.RWError errorCode = new com.elandtech.eland.runway.client.RunwayClientAPI.RWError();
		// The XML parameters are passed in a StringBuffer, and its contents after the call are not
		// returned to the caller.
		StringBuffer xmlParamsOutput = new StringBuffer(xmlParams);
		int returnCode = 0;

		try {
			// Create Runway session from RWSession xml string	
			com.elandtech.eland.runway.client.RunwayClientAPI.RWSession sessionHandle = com.elandtech.eland.runway.client.RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);
	
			
			returnCode = com.elandtech.eland.runway.client.RunwayClientAPI.RWMBSend(
				sessionHandle,
				"_EXCEPTION",
				request,
				null,
				null,
				errorCode,
				xmlParamsOutput,
				null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return this.buildErrorText("RWMBSend ErrorCode = " + errorCode.getErrorCode() + ":" + "msg = "+e.getMessage(), errorCode.getErrorCode());	
		}
		
		// Success is judged by the call's return code, while the reported code is read from the
		// error object.
		if (returnCode != 0) {
			return this.buildErrorText("RWMBSend ErrorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
		}

		return "";

	}

	/**
	 * Receives an "_EXCEPTION" message from the Runway session, waiting up to
	 * the given timeout (10000 when zero is given).
	 * Returns the host response on success, otherwise RunwayError XML.
	 */
	 public String RWMBRecv(
			 String uniqueAgentId,
			 String RWSession,
			 String response,
			 String timeoutString,
			 String xmlParams) {
		// A timeout string that is not an integer throws NumberFormatException here, outside the
		// try block, instead of producing error XML; zero is replaced by 10000.
		int timeout = Integer.parseInt(timeoutString);
		int returnCode = 0;
		if (timeout == 0) timeout = 10000;

		com.elandtech.eland.runway.client.RunwayClientAPI.RWError errorCode = new com.elandtech.eland.runway.client.RunwayClientAPI.RWError();
		StringBuffer hostResponseBuffer = new StringBuffer();
		StringBuffer xmlParamsOutput = new StringBuffer(xmlParams);
		
		try {
			// Create Runway session from RWSession xml string	
			com.elandtech.eland.runway.client.RunwayClientAPI.RWSession sessionHandle = com.elandtech.eland.runway.client.RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);

			// Only hostResponseBuffer is read after the call; the other output buffers are fresh
			// and discarded, and an empty string is passed as the fourth argument.
			returnCode = com.elandtech.eland.runway.client.RunwayClientAPI.RWMBRecv(
			  sessionHandle,
			  "_EXCEPTION",
			  timeout,
			  "",
			  hostResponseBuffer,
			  new StringBuffer(),
			  new StringBuffer(),
			  new StringBuffer(),
			  errorCode,
			  xmlParamsOutput,
			  new StringBuffer());
			}
			catch (Exception e) {
			  e.printStackTrace();
			  return this.buildErrorText("RWMBRecv ErrorCode = " + errorCode.getErrorCode()+":"+"msg = "+e.getMessage(), errorCode.getErrorCode());	
			}
			
			// A zero return code yields the host text as it is, which may be empty.
			if (returnCode == 0) {
			  return hostResponseBuffer.toString();
			}
			
			return this.buildErrorText("RWMBRecv ErrorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
	 }
	
	protected String buildErrorText(String errorText) {
		return 
		  "<RunwayError><ErrorText>" + 
		  errorText +
		  "</ErrorText></RunwayError>";
	}
	
	/**
	 * Same RunwayError wrapper with an ErrorCode element after the text; the text is inserted
	 * exactly as given.
	 */
	protected String buildErrorText(String errorText, int errorCode) {
		return 
		  "<RunwayError><ErrorText>" + 
		  errorText +
		  "</ErrorText><ErrorCode>" +
		  errorCode +
		  "</ErrorCode></RunwayError>";
	}
}
