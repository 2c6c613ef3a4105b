/*
 * Carries terminal messages to and from a Runway host by posting form fields over HTTP to a
 * servlet URI taken from the transport configuration. initTransport must run first to fill in the
 * host, server, URI, work area and servers file. connect then posts an RWMBConnect action and
 * keeps the returned session XML, which sendMessage, blockingReceive and disconnect pass back on
 * later posts. All posts go through servletPost or servletPostSend, which share one stored cookie
 * and turn network failures into RunwayError text, so callers spot those failures with
 * isErrorResponse. Received replies are cut down to their NONPORTABLERESPONSE section and
 * unescaped in place.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * RunwayServletTransport provides a transport interface for connecting,
 * sending and receiving messages through a Runway servlet over HTTP POST.
 * Received messages are taken from the NONPORTABLERESPONSE section of the
 * Runway response.
 */

public class RunwayServletTransport extends GenericTransport implements TransportInterface {

	private String savedResponse = null; 
    private String savedC1C2 = "";
	
	/**
	 * Connection settings copied from the RunwayServletTransport section of the config in
	 * initTransport; they stay empty strings when that section is absent, and are then posted as
	 * empty values.
	 */
	private String serverFile = "";
	private String hostName = "";
	private String serverName = ""; 
	private String uri =  "";
	private String workArea =  "";
	
	
	/**
	 * Session XML from a successful connect or from attach; null means no session, and sendMessage
	 * and blockingReceive then return without posting. postFailed keeps it across a network
	 * failure while marking the transport disconnected.
	 */
	private String sessionXML = null;
	/**
	 * The last Set-Cookie header up to its first semicolon, resent as the Cookie header on every
	 * later post so that all actions carry the same cookie.
	 */
	private String cookie = null;
	/**
	 * Set by sendMessage when the last send failed with a Runway error that mentions Restricted
	 * Entry, and reset to false at the start of every send.
	 */
	private boolean restrictedEntry = false;
	
	private static final String SERVLET_URL = "";
	
	private static final String ERROR_PREFIX = "!!ERROR!!";
	
	/**
	 * This method is invoked when the Transport instance is started. The
	 * runwayTransport may have properties specified in the router config info
	 */
	public boolean initTransport(Transport properties) {
		
		// Base class setup runs first; the Runway settings are then read only if the config has a
		// RunwayServletTransport section, and the method reports success either way.
		super.initTransport(properties);
				
		if(properties.getRunwayServletTransport()!=null){
			this.hostName = properties.getRunwayServletTransport().getHostName();
			this.serverName = properties.getRunwayServletTransport().getRunwayServerName();
			this.uri = properties.getRunwayServletTransport().getURI();
			this.workArea = properties.getRunwayServletTransport().getWorkArea();
			this.serverFile = properties.getRunwayServletTransport().getRunwayServersFile();
		}
		
		return true;
	}

	/**
	 * Connect to the host
	 */
	public boolean connect() {
			
		
		// These keys become the form field names of the POST body; the servers file, server and
		// host name come from initTransport, so calling connect before it sends empty values.
		HashMap hm = new HashMap();
		hm.put("Action", "RWMBConnect");
		hm.put("RWServersCfgFile", this.serverFile);
		hm.put("RWServer", this.serverName);
		hm.put( "RWHostName", this.hostName);
		String response = servletPost(hm, this.uri);
			
		boolean setConnected = true;
		// if we receive some text we are probably OK. Save the session XML info
		if (response.length() > 2) {
			// A reply of two characters or fewer counts as no response. Longer text is an error
			// only if it contains a RunwayError element, and that includes the text postFailed
			// returns after a network failure.
			if (isErrorResponse(response)) {
				Log.error("WebTransport Connect failed:" + response);
				setLastExceptionMessage("WebTransport Connect failed:" + response);
				setConnected = false;
			} else {
				// this should be the connection session XML
				this.sessionXML = response;
			}
		} else {
			// no response
			Log.error("WebTransport Connect failed: invalid response");
			setLastExceptionMessage("WebTransport Connect failed: invalid response");
			setConnected = false;
		}

		if(setConnected) Log.info("WebTransport connected to URL:" + this.serverName);
		
		// The connected flag is set from this outcome, so a failed connect marks the transport
		// disconnected even if it was connected before; the saved session XML is left unchanged on
		// failure.
		setConnected(setConnected);
		return isConnected();
	}

	/**
	 * isErrorResponse
	 * 
	 * @param input
	 *            String
	 * @return boolean
	 */
	private boolean isErrorResponse(String input) {
		// Only the presence of an opening RunwayError tag anywhere in the text is checked; an
		// empty string is not an error.
		if (input.indexOf("<RunwayError>") > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Send a message to the host
	 */
	public boolean sendMessage(String msg, Properties p) {

		// Cleared up front so the flag reflects only this send.
		restrictedEntry = false;
		HashMap hm = new HashMap();
		hm.put("Action", "RWMBSend");
		hm.put("RWSession", this.sessionXML);
		// The message is escaped before it goes into the form body, because the body is built by
		// joining raw key=value pairs with '&' and no URL encoding.
		hm.put("RWRequest", convertEscapeCharacters(msg));
		hm.put("WorkArea", this.workArea);
	
		// The check comes after the map is built, so nothing is posted without a session; the
		// caller sees false, the same as for a host error.
		if(sessionXML == null){
			return false;
		}
		
	
		// servletPostSend is used here so the cursor position from the properties is posted along
		// with the message.
		String response = servletPostSend(hm, this.uri, p);
		if (isErrorResponse(response)) {

			logRecvError("Web Transport runway error: " + response);
			// Both checks look at the same reply: the Restricted Entry text sets the flag read by
			// isRestrictedEntry, and the -4088 text marks the transport disconnected while keeping
			// the session XML.
			if (response.indexOf("<RunwayError>")>-1 && response.indexOf("Restricted Entry") > -1) {
				restrictedEntry = true;
			}
			if (response.indexOf("<RunwayError>")>-1 && response.indexOf("-4088") > -1) {
				setConnected(false);
			}
			
			return false;
		}
		logSend("Sent:'" + msg + "'");
		return true;
	}
	
	
	/**
	 * Builds the escaped copy one character at a time. Each control character below a space
	 * becomes '##', its code padded to three digits, and ';', so a tab (9) gives '##009;' and a
	 * carriage return (13) gives '##013;'. Quote, ampersand, apostrophe, less-than and
	 * greater-than become '#', their entity name and ';', and '+' becomes '##2b;'. Every other
	 * character is copied unchanged, and an empty message yields an empty string.
	 */
	private String convertEscapeCharacters(String inputMsg){
		

		String outputMsg = "";
		for(int i=0;i<inputMsg.length();i++){
			
			if(inputMsg.charAt(i) < ' '){
				int escVal = inputMsg.charAt(i);
				if(escVal<10){
					outputMsg = outputMsg + "##00"; 
				}else if(escVal<100){
					outputMsg = outputMsg + "##0"; 
				}else{					
					outputMsg = outputMsg + "##";
				}
				outputMsg = outputMsg + escVal + ";";
				
			}else{

				// special char sequences
				String escapeSeq = "";
				boolean isEscapeSeq = false;
			
				switch (inputMsg.charAt(i)){
					case '"': escapeSeq = "#quot;"; isEscapeSeq = true; break;
					case '&': escapeSeq = "#amp;"; isEscapeSeq = true; break;
					case '\'': escapeSeq = "#apos;"; isEscapeSeq = true; break;
					case '+': escapeSeq = "##2b;"; isEscapeSeq = true; break;
					case '<': escapeSeq = "#lt;"; isEscapeSeq = true; break;
					case '>': escapeSeq = "#gt;"; isEscapeSeq = true; break;
				}	
	
				if(isEscapeSeq){
					outputMsg = outputMsg + escapeSeq;
				}else{
					outputMsg = outputMsg + inputMsg.charAt(i);
				}
			
			}
			
		}
		return outputMsg;
	}
	

	/**
	 * Blocking receive
	 */
	public int blockingReceive(StringBuffer hostResponseBuffer, int timeout,Properties params) {
		// The timeout is sent as a decimal string; the session comes from connect or attach, and
		// the work area from initTransport.
		HashMap hm = new HashMap();
		
		hm.put("Action", "RWMBRecv");
		hm.put("RWSession", this.sessionXML);
		hm.put("Timeout", String.valueOf(timeout));
		hm.put("WorkArea", this.workArea);
	
		if(sessionXML == null){
			return TRANSPORT_NO_DATA;
		}
	
		// The caller's buffer is cleared and filled with the raw reply, which parseAsyncResponse
		// then replaces with the extracted text; on any error return it still holds the raw reply
		// or error text.
		hostResponseBuffer.setLength(0);
		
		String response = servletPost(hm, this.uri);

		hostResponseBuffer.append(response);
			
		// An empty reply, which a post that failed with a non-I/O exception can also produce, is
		// reported as no data with a last exception message. A Runway error is also no data, while
		// a reply without a usable NONPORTABLERESPONSE section is a non-fatal error.
		if (response.length() > 0) {
			if (isErrorResponse(response)) {
		
				logRecvError("Web Transport runway error: " + response);
				return TRANSPORT_NO_DATA;
			}

			if (!parseAsyncResponse(hostResponseBuffer)) {
				logRecvError("Unable to extract native message from host response: " + response);
				return TRANSPORT_NON_FATAL_ERROR;
			}
			
			System.out.println("recieved " + hostResponseBuffer.toString());
			logRecv("Received: '" + hostResponseBuffer.toString() + "'");
			return TRANSPORT_DATA;
		}
		logRecvError("Web Transport no response:");
    		setLastExceptionMessage("Web Transport no response:");
		return TRANSPORT_NO_DATA;

	}


	/**
	 * Parse the runway NON-PORTABLE RESPONSE section for the text we want to
	 * send back to the airline
	 * 
	 * @param msg
	 *            StringBuffer
	 * @return boolean
	 */
	private boolean parseAsyncResponse(StringBuffer msg) {
		// Both tags are searched in the whole buffer; a missing start tag, or an end tag that is
		// absent or comes before the start, fails the parse.
		int startIndex = msg.indexOf("<NONPORTABLERESPONSE>");
		int endIndex = msg.indexOf("</NONPORTABLERESPONSE>");
		if (startIndex == -1 || endIndex < startIndex) {
			return false;
		}
		// 21 is the length of the opening tag, so only the text between the tags is kept;
		// '<NONPORTABLERESPONSE>OK</NONPORTABLERESPONSE>' yields 'OK'.
		String innerMsg = msg.substring(startIndex+21, endIndex);
		
		// now we substitute any substitution expressions with the character
		// equivalent e.g. &#010; -> newline
		int escape = innerMsg.indexOf("&#");
		// Each numeric reference is read as exactly three digits after '&#'; '&#010;' gives 10 and
		// is replaced by a newline. All copies of that reference are replaced at once before the
		// next search, and a value that does not parse fails the whole parse.
		byte[] b = new byte[1];
		while(escape != -1) {
			String convert = innerMsg.substring(escape+2, escape+5);
			String letter = "";
			try {
				b[0] = (byte)Integer.parseInt(convert);
				letter = new String(b, "US-ASCII");
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			innerMsg = innerMsg.replace("&#" + convert + ";", letter);
			escape = innerMsg.indexOf("&#");
		}
		//substitute for the escaped characters
		innerMsg = innerMsg.replaceAll("&quot;", "\"");
		innerMsg = innerMsg.replaceAll("&nbsp;", " ");
		innerMsg = innerMsg.replaceAll("&lt;", "<");
		innerMsg = innerMsg.replaceAll("&gt;", ">");
		innerMsg = innerMsg.replaceAll("&apos;", "'");
		// &amp; is replaced last, so '&amp;lt;' ends as the literal text '&lt;' and not as '<'.
		innerMsg = innerMsg.replaceAll("&amp;", "&");
		
		// The buffer is overwritten only after every step has succeeded.
		msg.setLength(0);
		msg.append(innerMsg);
		
		return true;
	}
	
	private String getHostNamePrefix() {
		
		return "!" + this.hostName + "!";
	}

	/**
	 * disconnect from host
	 * 
	 * @return boolean
	 */
	public boolean disconnect() {

		HashMap hm = new HashMap();
		hm.put("Action", "RWMBDisconnect");
		hm.put("RWSession", this.sessionXML);
	
		// The transport is marked disconnected whatever the servlet answers, and the session XML
		// is kept; the return value is false only when the reply contains a RunwayError element.
		String response = servletPost(hm, this.uri);
		setConnected(false);
		
		logDisconnect("Disconnected");
		return !isErrorResponse(response);

	}
	
	/**
	 * Attach to an already instantiated Runway session. The transport is
	 * marked connected when a session is given, disconnected otherwise.
	 *
	 * @param sessionXML
	 *            runway session XML
	 */
	public void attach(String sessionXML) {
		Log.info("Attaching session: " + sessionXML);
		// The given session replaces any current one without disconnecting it; a null session
		// leaves the transport disconnected.
		this.sessionXML = sessionXML;

		if (this.sessionXML != null) {
			Log.info("Successfully attached");
			setConnected(true);
		} else {
			Log.error("ServletTransport.attach() failed. Invalid session specified.");
			this.sessionXML = null;
		
			setConnected(false);
		}
	}


	/**
	 * Works like servletPost, but appends the CursorYPosition and CursorXPosition values from the
	 * properties after the map fields; a missing property is appended as the text null.
	 */
	public String servletPostSend(HashMap fields, String uri, Properties p) {
	    StringBuffer contentString= new StringBuffer();
	    Iterator i = fields.keySet().iterator();
	    
	    String key = null;
	    String response = null;
	    StringBuffer responseBuffer = new StringBuffer();

	    
	    // Fields are written in the map's iteration order, which HashMap does not fix, each
	    // followed by '&', so the body ends with a trailing '&'. Values are appended as they are,
	    // without URL encoding.
	    while (i.hasNext()) {
	        key = (String)i.next();
	        contentString.append(key);
	        contentString.append("=");
	        contentString.append(fields.get(key));
	        contentString.append("&");
	    }
	    contentString.append("CursorYPosition=");
	    contentString.append(p.get("CursorYPosition"));
	    contentString.append("&");
	    contentString.append("CursorXPosition=");
	    contentString.append(p.get("CursorXPosition"));
	    contentString.append("&");

	    	
	    try {
	       
	    		String request = contentString.toString();
	        URL netUrl = new URL(uri);
	        HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Length", Integer.toString(request.getBytes().length));

	        if (cookie != null) {
	        connection.setRequestProperty("Cookie", cookie);
	        }
	        connection.setUseCaches(false);
	        connection.setDoInput(true);
	        connection.setDoOutput(true);

	        //Send URL
	        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
	        out.write(request.getBytes());
	        out.flush();
	        out.close();

	        //Fetch the response
	        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        response = reader.readLine();
	        while (null != response) {
	            responseBuffer.append(response);
	            response = reader.readLine();
	        }
	        reader.close();
	        // Only the name=value part before the first ';' of Set-Cookie is kept, dropping
	        // attributes such as the path.
	        if (connection.getHeaderField("Set-Cookie") != null) { cookie = connection.getHeaderField("Set-Cookie").split(";")[0]; }
	        
	        
	        
	    }catch (IOException ioe) {
	    		// A network failure returns RunwayError text from postFailed. Any other exception
	    		// is printed, and whatever was read so far, possibly nothing, is returned.
	    		return postFailed(ioe);
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }

	    return responseBuffer.toString();
	}

		
	/**
	 * Posts the map as a form body to the URI and returns all reply lines joined without their
	 * line breaks. The stored cookie is sent when present and replaced by any Set-Cookie in the
	 * reply.
	 */
	public String servletPost(HashMap fields, String uri) {
        StringBuffer contentString= new StringBuffer();
        Iterator i = fields.keySet().iterator();
        
        String key = null;
        String response = null;
        StringBuffer responseBuffer = new StringBuffer();

        
        while (i.hasNext()) {
            key = (String)i.next();
            contentString.append(key);
            contentString.append("=");
            contentString.append(fields.get(key));
            contentString.append("&");
        }
    	
        try {
           
            String request = contentString.toString();
            URL netUrl = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
            connection.setRequestMethod("POST");
            // Content-Length is the byte count in the platform default charset, the same encoding
            // used to write the body below.
            connection.setRequestProperty("Content-Length", Integer.toString(request.getBytes().length));

            if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
            }
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send URL
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(request.getBytes());
            out.flush();
            out.close();

            //Fetch the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            response = reader.readLine();
            while (null != response) {
                responseBuffer.append(response);
                response = reader.readLine();
            }
            reader.close();
            if (connection.getHeaderField("Set-Cookie") != null) { cookie = connection.getHeaderField("Set-Cookie").split(";")[0]; }
        }
        catch (IOException ioe) {
        		return postFailed(ioe);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return responseBuffer.toString();
	}

	/**
	 * A post that could not reach the servlet: we have a connection down here,
	 * so keep the session, but not as connected, and answer with a Runway error.
	 */
	private String postFailed(IOException ioe) {
		// detach clears the session and marks the transport disconnected. Restoring the saved
		// value afterwards leaves only the connected flag changed, so later sends and receives
		// still post the same session.
		String currentSession = this.sessionXML;
		detach();
		this.sessionXML = currentSession;
		setLastExceptionMessage("WebTransport post failed", ioe);
		// The exception text is wrapped in RunwayError tags so isErrorResponse treats it like an
		// error from the servlet.
		return "<RunwayError><ErrorText>" + ioe + "</ErrorText></RunwayError>";
	}

	
	
	/**
	 * Drop the attached Runway session and mark the transport disconnected.
	 */
	public void detach() {
		Log.info("Detaching runway session from ServletTransport");
		sessionXML = null;


		setConnected(false);
	}

	/**
	 * Return human readable transport settings.
	 * 
	 * @return String
	 */
	public String getTransportSettings() {

		// No settings text is provided; callers always get null.
		return null;
	}

	/**
	 * getTransportName
	 * 
	 * @return String
	 */
	public String getTransportName() {
		// Fixed name reported for this transport type.
		return "SERVLET";

	}

	/**
	 * @return the cookie
	 */
	public String getCookie() {
		return cookie;
	}

	/**
	 * @param cookie the cookie to set
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * True after a send rejected with Restricted Entry, until the next send or an explicit reset.
	 */
	public boolean isRestrictedEntry() {
		return restrictedEntry;
	}

	public void setRestrictedEntry(boolean restrictedEntry) {
		this.restrictedEntry = restrictedEntry;
	}
	
	
	

}
