/*
 * Connects to a Runway host through the native RunwayClientAPI in one of two modes, chosen in
 * initTransport from the configured broker type. Message-broker mode uses the RWMB calls with HMM
 * transactions and escaped, enveloped messages; the other mode uses the RWCB calls with the raw
 * text. The expected order is initTransport, then connect or attach, then sendMessage and
 * blockingReceive, then disconnect or detach. The RWInit binding, the session handle and one
 * shared error holder are kept as fields. convertEscapeCharacters and parseAsyncResponse are the
 * encode and decode pair that the SOAP subclass also uses.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.Link.config.castor.types.RunwayTransportBrokerTypeType;
import aero.sita.pts.commonx.util.Log;

import com.elandtech.eland.runway.client.RunwayClientAPI;

import java.util.Enumeration;
import java.util.Properties;

public class RunwayTransport extends GenericTransport implements TransportInterface {

    /**
     * One error holder passed to every API call. Its contents describe only the most recent call
     * that wrote to it, which is why each method reads it right after its own call.
     */
    private RunwayClientAPI.RWError errorCode = new RunwayClientAPI.RWError();
    private RunwayClientAPI.RWBinding binding;
    /**
     * Null until connect or a successful attach, and set back to null by a failed attach or by
     * detach.
     */
    private RunwayClientAPI.RWSession session;

    /**
     * Serialised session text, set by attach here and by connect in the SOAP subclass; used in
     * logs and SOAP calls.
     */
    String sessionXML;
    String serverName;
    String hostName;
    String rwserversFile;
    /**
     * Chosen once in initTransport. It selects the RWMB or RWCB call in every method and decides
     * whether outgoing text is escaped and wrapped.
     */
    boolean useMessageBroker = false;
    /**
     * Both transactions stay empty unless configured, and are passed to the API only in broker
     * mode.
     */
    String sendHMMTransaction = "";
    String recvHMMTransaction = "";


    /**
     * Without a Runway section, only the generic settings are applied and these fields keep their
     * defaults, so the transport stays in non-broker mode. True is returned either way.
     */
    public boolean initTransport(Transport params) {
        super.initTransport(params);

        if (params.getRunwayTransport() != null){
	        rwserversFile = params.getRunwayTransport().getRunwayServersFile();
	        serverName = params.getRunwayTransport().getRunwayServerName();
	        hostName = params.getRunwayTransport().getHostName();
	        
	        // Only the message-broker type turns broker mode on; every other type value selects
	        // RWCB.
	        int brokerType = params.getRunwayTransport().getBrokerType().getType(); 
	        if(brokerType == RunwayTransportBrokerTypeType.MESSAGEBROKER_TYPE){
	        	useMessageBroker = true;
	        }else{
	        	useMessageBroker = false;
	        }
	
	        sendHMMTransaction = params.getRunwayTransport().getSendHMMTransaction();
	        recvHMMTransaction = params.getRunwayTransport().getRecvHMMTransaction();
        }

        return true;
    }

    public boolean connect() {
        logConnect("connecting to server='" + serverName + "', hostname='" + hostName + "'");

        // RWInit loads the servers file and returns the binding that the connect call needs. A
        // null binding means errorCode holds the reason, and no session is attempted.
        binding = RunwayClientAPI.RWInit(rwserversFile, errorCode);
        if (binding == null) {
            Log.error("Failed to initialise API, " + errorCode.getErrorCode() + ", Msg:"
                            + errorCode.getErrorMessage(errorCode.getErrorCode()));
            setLastExceptionMessage("Failed to initialise API, " + errorCode.getErrorCode() + ", Msg:"
                            + errorCode.getErrorMessage(errorCode.getErrorCode()));
            return false;
        } 

        // Both connect calls take the binding, server name and host name, and leave a null session
        // on failure.
        if (useMessageBroker)
            session = RunwayClientAPI.RWMBConnect(binding, serverName, hostName, errorCode);
        else
            session = RunwayClientAPI.RWCBConnect(binding, serverName, hostName, errorCode);

        if (session == null) {
            logConnectError("Failed to connect to server, " + errorCode.getErrorCode());
            setLastExceptionMessage("Failed to connect to server, " + errorCode.getErrorCode());
            setConnected(false);
            return false;
        } 
        
        setConnected(true);

        return true;
    }


    /**
     * Returns true only when the send call returns 0. lRC starts at -1, so an exception also gives
     * false. In both modes, properties go as a RunwayData fragment, or as an empty buffer when
     * there are none.
     */
    public boolean sendMessage(String msg, Properties sendParams) {
        int lRC = -1;

        StringBuffer xmlParams = null;
        if(sendParams != null){
	        Enumeration sendEnum = sendParams.propertyNames();
	        if (sendEnum.hasMoreElements()) {
	            StringBuffer xmlOutput = new StringBuffer("<RunwayData>");
	            while (sendEnum.hasMoreElements()) {
	                String sendItem = sendEnum.nextElement().toString();
	                String sendValue = sendParams.getProperty(sendItem);
	                String xmlLine = "<" + sendItem + ">" + convertEscapeCharacters(sendValue) + "</" + sendItem + ">";
	                xmlOutput.append(xmlLine);
	            }
	            xmlOutput.append("</RunwayData>");
	            xmlParams = xmlOutput;
	        }
        }
        StringBuffer parametersOut = new StringBuffer();
        
		if(xmlParams == null){
			xmlParams = new StringBuffer();
		}        

        // Send the message

        if (useMessageBroker) {
            // Only broker mode escapes the text, because only there is it placed inside an XML
            // envelope; RWCB sends it unchanged.
            msg = convertEscapeCharacters(msg);
        }

        try {
            if (useMessageBroker) {
                msg = "<?xml version=\"1.1\" encoding=\"UTF-8\"?><Runway><NONPORTABLEENTRY>" + msg
                                + "</NONPORTABLEENTRY></Runway>";
                logSend("Sending '" + msg + "'" + " on RWMB session '" + sessionXML + "' using transaction '"
                                + sendHMMTransaction);
                lRC = RunwayClientAPI.RWMBSend(session, sendHMMTransaction, msg, null, null, errorCode, xmlParams,
                                parametersOut);
                if (lRC != 0) {
                    logSend("Error sending '" + msg + "' on RWMB session '" + sessionXML + "'. Error code = "
                                    + errorCode.getErrorCode() + ", Err msg = "
                                    + errorCode.getErrorMessage(errorCode.getErrorCode()));
                }
            } else {
                // RWCB takes the message as a StringBuffer, so a new one is built from the text.
                lRC = RunwayClientAPI.RWCBSend(session, new StringBuffer(msg), errorCode, xmlParams, parametersOut);
                if (lRC == 0) {
                    logSend("Sent '" + msg + "' on RWCB session '" + RunwayClientAPI.RWSessionToXML(session) + "'");
                } else {
                    logSend("Error sending '" + msg + "' on RWCB session '"
                                    + RunwayClientAPI.RWSessionToXML(session) + "'. Error code = "
                                    + errorCode.getErrorCode() + ", Err msg = "
                                    + errorCode.getErrorMessage(errorCode.getErrorCode()));
                }
            }
        } catch (Exception e) {
            logSendError("Runway SendMesage failed", e);
            setLastExceptionMessage("Runway SendMesage failed", e);
        }

        if (lRC == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Clears the caller's buffer, then receives into it with the given timeout, requesting the
     * emulator display; C1C2 and stamp are filled by the API. Returns TRANSPORT_DATA for code 0,
     * TRANSPORT_NO_DATA for -4091 and TRANSPORT_FATAL_ERROR for anything else.
     */
    public int blockingReceive(StringBuffer hostResponseBuffer, int timeout, Properties params) {
        StringBuffer C1C2 = new StringBuffer();
        StringBuffer stamp = new StringBuffer();
        hostResponseBuffer.setLength(0);
        C1C2.setLength(0);
        stamp.setLength(0);


        StringBuffer dummy = new StringBuffer();
        String xmlLine = "<RunwayData><EmulatorDisplay>TRUE</EmulatorDisplay></RunwayData>";
        StringBuffer xmlOutput = new StringBuffer(xmlLine);
        StringBuffer xmlInput = new StringBuffer();

        int lRC;
        if (useMessageBroker)
            lRC = RunwayClientAPI.RWMBRecv(session, recvHMMTransaction, timeout, "", hostResponseBuffer, C1C2, stamp, dummy,
                            errorCode, xmlOutput, xmlInput);
        else
            lRC = RunwayClientAPI.RWCBRecv(session, timeout, hostResponseBuffer, C1C2, stamp, errorCode, xmlOutput, xmlInput);

        // Check for an error
        if (lRC == 0) { // Set the C1C2 field in the properties (if any)
            logRecv("Received '" + hostResponseBuffer.toString() + "'");

            // Only broker replies carry the NONPORTABLERESPONSE envelope; RWCB replies are left as
            // received. If unwrapping fails, the raw reply stays in the buffer and data is still
            // reported.
            if (useMessageBroker) {

                // Parse Async response and extract the actual response
                if (hostResponseBuffer.length() > 1) {
                    if (parseAsyncResponse(hostResponseBuffer)) {
                        logRecv("Native response: '" + hostResponseBuffer.toString() + "'");
                    } else {
                        logRecvError("Unable to extract native message from host response");
                    }
                }

            }
            
            // C1C2 is copied into params only when it is longer than one character, so params must
            // be non-null whenever the host returns one.
            if (C1C2.length() > 1) {
                params.setProperty("C1C2", C1C2.toString());
                logRecv("C1C2 set to '" + C1C2.toString() + "'");
            }
            return TRANSPORT_DATA;
        } else if (lRC == -4091) {
            // This error means no data received so far
            return TRANSPORT_NO_DATA;
        } else {
            logRecvError("Receive error: " + lRC + ", ErrorText: " + errorCode.getErrorMessage(lRC));
            return TRANSPORT_FATAL_ERROR;
        }
    }

    /**
     * Makes text fit for XML element content. Every character below space becomes a numeric
     * reference padded to three digits, so tab (9) gives &#009; and carriage return (13) gives
     * &#013;. The five XML special characters become named entities, and all other characters are
     * copied unchanged. The fixed three-digit form is what parseAsyncResponse reads back.
     */
    protected String convertEscapeCharacters(String inputMsg){
    	String outputMsg = "";
        
        for (int i = 0; i < inputMsg.length(); i++) {
            //First check if lower than decimal 32
	    	if(inputMsg.charAt(i)<' '){
				int escVal = inputMsg.charAt(i);
	            if(escVal<10){
	            	outputMsg += "&#00";
	            } else if(escVal<100){
	            	outputMsg += "&#0";
	            } else {
	            	outputMsg += "&#";
	            }
	            outputMsg += escVal + ";";
	    	} else {
	    		String escapeSeq = "";
	    		boolean isEscapeSeq = false;
	            switch (inputMsg.charAt(i)) {
	                case '<': escapeSeq = "&lt;"; isEscapeSeq = true; break;
	                case '>': escapeSeq = "&gt;"; isEscapeSeq = true; break;
	                case '&': escapeSeq = "&amp;"; isEscapeSeq = true; break;
	                case '\"': escapeSeq = "&quot;"; isEscapeSeq = true; break;
	                case '\'': escapeSeq = "&apos;"; isEscapeSeq = true; break;
	            }
	            
	            if(isEscapeSeq){
	            	outputMsg += escapeSeq;
	            } else {
		            outputMsg += inputMsg.charAt(i);
	            }
	        }
	    }
    	return outputMsg;
    }

    /**
     * Replaces the buffer with the decoded text between the first <NONPORTABLERESPONSE> and the
     * first </NONPORTABLERESPONSE>. Returns false, leaving the buffer untouched, when the opening
     * tag is missing or the closing tag is missing or comes first.
     */
    protected boolean parseAsyncResponse(StringBuffer msg) {
       
        // Take the content of the NONPORTABLERESPONSE element
        int startIndex = msg.indexOf("<NONPORTABLERESPONSE>");
        int endIndex = msg.indexOf("</NONPORTABLERESPONSE>");
        if (startIndex == -1 || endIndex < startIndex) {
            return false;
        }
        // 21 is the length of the opening tag, so the substring starts right after it.
        String innerMsg = msg.substring(startIndex + 21, endIndex);
        
        // Replace all characters in the search string where <text>&#000;</text> to their actual character.
        int escape = innerMsg.indexOf("&#");
        byte[] b = new byte[1];
        while (escape != -1) {
            // Exactly three characters after &# are read as a decimal code, matching the padded
            // form from convertEscapeCharacters. For example, &#013; gives byte 13, decoded as
            // carriage return, and every &#013; is replaced at once before the next reference is
            // searched.
            String convert = innerMsg.substring(escape + 2, escape + 5);
            String letter = "";
            try {
                // A non-numeric code makes parseInt throw, and the method returns false before the
                // buffer is changed.
                b[0] = (byte) Integer.parseInt(convert);
                letter = new String(b, "US-ASCII");
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            innerMsg = innerMsg.replaceAll("&#" + convert + ";", letter);
            escape = innerMsg.indexOf("&#");
        }
        
        // Decode the named entities
		innerMsg = innerMsg.replaceAll("&quot;", "\"");
		innerMsg = innerMsg.replaceAll("&apos;", "'");
		innerMsg = innerMsg.replaceAll("&nbsp;", " ");
    	innerMsg = innerMsg.replaceAll("&lt;", "<");
        innerMsg = innerMsg.replaceAll("&gt;", ">");
        // &amp; is decoded last so that an escaped entity such as &amp;lt; becomes the text &lt;
        // instead of being decoded twice into <.
        innerMsg = innerMsg.replaceAll("&amp;", "&");

        // Set into orginal message buffer
        msg.setLength(0);
        msg.append(innerMsg);
        return true;
    }



    /**
     * Calls the API only while connected; otherwise lRC stays 0 and true is returned. The
     * transport is marked disconnected whatever the API returns.
     */
    public boolean disconnect() {
        int lRC = 0;
        if (isConnected()) {
            if (useMessageBroker)
                lRC = RunwayClientAPI.RWMBDisconnect(session, errorCode);
            else
                lRC = RunwayClientAPI.RWCBDisconnect(session, errorCode);
        }
        logDisconnect("disconnecting session: " + sessionXML);
        setConnected(false);
        if (lRC == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the session handle from its XML form, so a session opened elsewhere can be used
     * without connect. Success needs both a non-null handle and error code 0. Any failure clears
     * both session fields and marks the transport disconnected.
     */
    public void attach(String sessionXML) { // attach to a running API
        Log.info("Attaching session: " + sessionXML);
        this.sessionXML = sessionXML;
        session = RunwayClientAPI.RWSessionFromXML(sessionXML, errorCode);
        if (session != null && errorCode.getErrorCode() == 0) {
            Log.info("Successfully attached");
            setConnected(true);
        } else {
            Log.error("RunwayTransport.attach() failed. Invalid session specified.");
            this.sessionXML = null;
            session = null;
            setConnected(false);
        }
    }

    /**
     * Drops the session handles and the connected flag without any API call, unlike disconnect.
     */
    public void detach() { // detach
        Log.info("Detaching runway session from RunwayTransport");
        sessionXML = null;
        session = null;
        setConnected(false);
    }


    public String getTransportName() {
        return "RUNWAY";
    }

    /**
     * Broker transactions are listed only in broker mode. Values come from the Runway section of
     * transportParams, which must be present for this to run.
     */
    public String getTransportSettings() {
        aero.sita.Link.config.castor.RunwayTransport runwayTransport = transportParams.getRunwayTransport();        
        StringBuffer output = new StringBuffer();
		output.append("Runway rwservers.cfg file: ");
		output.append(runwayTransport.getRunwayServersFile());
		output.append(", Runway Servername: ");
		output.append(runwayTransport.getRunwayServerName());
		output.append(", Runway hostname: ");
		output.append(runwayTransport.getHostName());
		if(useMessageBroker){
			output.append(", Using message broker: ");
			output.append(", Receive transaction: ");
			output.append(runwayTransport.getRecvHMMTransaction());
			output.append(", Send transaction: ");
			output.append(runwayTransport.getSendHMMTransaction());
		}
		output.append(", Transportclass: ");
		output.append(runwayTransport.getTransportClass());
        
		return output.toString();
    }
}
