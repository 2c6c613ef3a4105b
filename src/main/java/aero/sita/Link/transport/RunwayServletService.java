/*
 * Exposes Runway client calls over HTTP: every GET, PUT and POST goes to doPost, which dispatches
 * on the Action parameter to connect, disconnect, send or receive. Connect returns the session
 * serialised as XML, and later requests pass that XML back in RWSession so that each call rebuilds
 * its handle with RWSessionFromXML. A send stores its reply in the HTTP session attribute
 * lastResponse, and the RWMBRecv action polls that attribute rather than calling the Runway
 * receive, clearing it once read. Failures are returned as RunwayError XML with a message and,
 * where known, a numeric code.
 */
package aero.sita.Link.transport;

import com.elandtech.eland.runway.client.RunwayClientAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is the Servlet for Runway emulation implementation
 * 
 */
public class RunwayServletService extends HttpServlet {

    ArrayList entries = new ArrayList();
    private long lastUpdated = 0; 


    public void init(ServletConfig cfg) throws ServletException {

        super.init(cfg);

    }

	/**
	 * PUT and GET are handled exactly like POST, so parameters may arrive in the query string or
	 * the form body.
	 */
	public void doPut (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doGet (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

    public void doPost (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

		{
			// Action is matched case-insensitively against four names; a missing or unknown action
			// writes nothing to the response.
			String action = request.getParameter("Action");
            // The session is created if absent because the send and receive actions share
            // lastResponse through it, so a client must keep the same HTTP session between a send
            // and its receive.
            HttpSession session = request.getSession(true);

            String params = null;
            for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
                String param = (String)e.nextElement();
                params = param + "=" + request.getParameter(param);
            }

			if ("RWMBConnect".equalsIgnoreCase(action)) {
				String RWServersCfgFile = request.getParameter("RWServersCfgFile");
				String RWServer = request.getParameter("RWServer");
				String RWHostName = request.getParameter("RWHostName");

				String connectString = RWMBConnect(RWServersCfgFile, RWServer, RWHostName);
				response.getOutputStream().print(connectString);
				response.getOutputStream().flush();
            }

			if ("RWMBDisconnect".equalsIgnoreCase(action)) {
				String RWSession = request.getParameter("RWSession");

				String disconnectString = RWMBDisconnect(RWSession);
				response.getOutputStream().print(disconnectString);
				response.getOutputStream().flush();
			}

            if ("RWMBSend".equalsIgnoreCase(action)) {
	            String RWSession = request.getParameter("RWSession");
	            String RWRequest = request.getParameter("RWRequest");
                String CursorYPosition = request.getParameter("CursorYPosition");
                String CursorXPosition = request.getParameter("CursorXPosition");
	            String sendString = RWMBSend(RWSession, RWRequest, CursorYPosition, CursorXPosition);
                // The write is done under the session lock, so it cannot interleave with the
                // receive loop's read-and-clear of the same attribute.
                synchronized (session) {
                    session.setAttribute("lastResponse", sendString);
                }
				response.getOutputStream().print(sendString);
				response.getOutputStream().flush();
            }

            if ("RWMBRecv".equalsIgnoreCase(action)) {
	            String RWSession = request.getParameter("RWSession");
	            String timeout = request.getParameter("Timeout");
                String recvString = "";
                // A missing or zero Timeout means 10000 ms, and a non-numeric value makes parseInt
                // throw NumberFormatException out of doPost.
                long waitTime = (timeout == null) ? 0 : Integer.parseInt(timeout);
                if (waitTime == 0) {
                    waitTime = 10000;
                }

                long startTime = System.currentTimeMillis();
                // Polls every 500 ms. Once the wait has passed, the -4091 error text becomes
                // recvString and the loop ends after one more sleep; for example, Timeout=2000
                // gives up after roughly 2 to 2.5 seconds.
                while (recvString.length() == 0) {
                    String lastResponse = (String) session.getAttribute("lastResponse");
                    // The value is re-read inside the lock; if another request cleared it in
                    // between, recvString stays empty and polling continues.
                    if (!"".equals(lastResponse) && lastResponse != null) {
                       // display has been viewed, clear it.
                       synchronized (session) {
                           recvString = (String) session.getAttribute("lastResponse");
                           session.setAttribute("lastResponse", "");
                        }
                    }
                    else {
                        try {
                            if (startTime + waitTime < System.currentTimeMillis()) {
                                recvString = buildErrorText("RWMBSend ErrorCode: -4091", -4091);
                            }
                            Thread.sleep(500);
                        }
                        catch (Exception ex) {
                            // An interrupt or any other exception ends polling with the interrupt
                            // flag set, and recvString, which may still be empty, is written.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

			    response.getOutputStream().print(recvString);
                response.getOutputStream().flush();
            }
        }
    }

    /**
     * Parameters are checked in the order RWServer, RWHostName, RWServersCfgFile, and the error
     * for the first null one is returned. RWInit then loads the binding from the configuration
     * file and RWMBConnect opens the session; on success, the session XML is what clients send
     * back as RWSession.
     */
    public String RWMBConnect (String RWServersCfgFile, String RWServer, String RWHostName) {

        RunwayClientAPI.RWError errorCode = new RunwayClientAPI.RWError();
        RunwayClientAPI.RWBinding bindingHandle = null;
        RunwayClientAPI.RWSession sessionHandle = null;
        if (RWServer == null) {
            return buildErrorText("RWServer parameter is null");
        }
        if (RWHostName == null) {
            return buildErrorText("RWHostName parameter is null");
        }
        if (RWServersCfgFile == null) {
            return buildErrorText("RWServersCfgFile parameter is null");
        }
        try {
            // An exception here is reported as a configuration-file problem, while a null binding
            // is reported with the Runway error code.
            bindingHandle = RunwayClientAPI.RWInit(RWServersCfgFile, errorCode, RunwayClientAPI.LOG4J_DEBUG);
            if (bindingHandle == null) {
                return buildErrorText("RWMBConnect.RWInit error using RWServersCfgFile=" + RWServersCfgFile, errorCode.getErrorCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return buildErrorText("Could not open configuration file: " + RWServersCfgFile + ", msg: " + e.getMessage());
        }
        sessionHandle = RunwayClientAPI.RWMBConnect(bindingHandle, RWServer, RWHostName, errorCode);
        if (sessionHandle == null) {
            return buildErrorText("RWService.RWMBConnect(" + RWServersCfgFile + "," + RWServer + "," + RWHostName + ") errorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
        }

        return (RunwayClientAPI.RWSessionToXML(sessionHandle));
    }

	/**
	 * Returns an empty string on success, or error XML when decoding or disconnecting throws.
	 */
	public String RWMBDisconnect (String RWSession) {

		RunwayClientAPI.RWError errorCode = new RunwayClientAPI.RWError();
        try {
            RunwayClientAPI.RWSession sessionHandle = RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);
            RunwayClientAPI.RWMBDisconnect(sessionHandle, errorCode);
        } catch (Exception x) {
            x.printStackTrace();
            return buildErrorText("RWMBDisconnect ErrorCode = " + errorCode.getErrorCode(), errorCode.getErrorCode());

        }

		// A non-zero code left in errorCode is also returned as an error, even though nothing
		// threw.
		if (errorCode.getErrorCode() != 0) {
            return buildErrorText("RWMBDisconnect ErrorCode = " + errorCode.getErrorCode(), errorCode.getErrorCode());
		}

		return "";
	}

    public String echo(String echo)  throws Exception {
        return echo;
    }

	/**
	 * The cursor positions are copied unchecked into the outParams XML, so a null one appears as
	 * the text "null". On success the raw Runway reply is returned; a non-zero RWMBExecute result
	 * gives error XML carrying errorCode's code.
	 */
	public String RWMBSend (String RWSession, String request, String CursorYPosition, String CursorXPosition) {
		RunwayClientAPI.RWError errorCode = new RunwayClientAPI.RWError();
        StringBuffer rwResponse = new StringBuffer();
		int returnCode = 0;
        StringBuffer outParams = new StringBuffer();

        outParams.append("<RunwayData><EmulatorDisplay>TRUE</EmulatorDisplay><CursorXPosition>");
        outParams.append(CursorXPosition);
        outParams.append("</CursorXPosition><CursorYPosition>");
        outParams.append(CursorYPosition);
        outParams.append("</CursorYPosition></RunwayData>");

        try {

            request = decodeRequest(request);

            StringBuffer sendXML = new StringBuffer();
            // The decoded request is placed verbatim inside nonportableentry, so the & entities
            // that decodeRequest produces are read as XML entities.
            sendXML.append ("<?xml version=\"1.1\" encoding=\"UTF-8\"?><Runway><nonportableentry>");
            sendXML.append(request);
            sendXML.append("</nonportableentry></Runway>");

            RunwayClientAPI.RWSession sessionHandle = RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);
            // The reply is collected into rwResponse, and the return code, not errorCode, decides
            // success below.
            returnCode = RunwayClientAPI.RWMBExecute(sessionHandle, "_EXCEPTION", sendXML, rwResponse, errorCode, outParams , new StringBuffer());

            System.out.println("response " + rwResponse.toString());
            System.out.println("outParams " + outParams.toString());

		} catch (Exception e) {
			e.printStackTrace();
            return buildErrorText("RWMBSend ErrorCode = " + errorCode.getErrorCode() + ":msg = " + e.getMessage(), errorCode.getErrorCode());
		}

		if (returnCode != 0) {
            return buildErrorText("RWMBSend ErrorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
		}

		return rwResponse.toString();
	}

    /*
       This method turns the '#'-escaped markers in the request back into
       '&' entity form and "&#2b;" into '+'.
    */
    private String decodeRequest(String request) {
        // Each pass replaces at most one occurrence of each pattern and repeats until a pass
        // changes nothing; every replacement removes one '#', so the loop ends. For example,
        // "a##2b;b" becomes "a&#2b;b" and then "a+b" in the same pass, and "#lt;x#gt;" becomes
        // "&lt;x&gt;".
        boolean replacing = true;
        int index = 0;

        while (replacing) {
            replacing = false;

            index = request.indexOf("##");
            if (index > -1) {
                // Only the first '#' is replaced, so "##" becomes "&#", the start of a numeric
                // entity.
                request = request.substring(0, index) + "&" + request.substring(index+1);
                replacing = true;
            }

            index = request.indexOf("&#2b;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "+" + request.substring(index + "&#2b;".length());
            }

            index = request.indexOf("#quot;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "&" + request.substring(index+1);
            }

            index = request.indexOf("#lt;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "&" + request.substring(index+1);
            }

            index = request.indexOf("#gt;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "&" + request.substring(index+1);
            }

            index = request.indexOf("#amp;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "&" + request.substring(index+1);
            }

            index = request.indexOf("#apos;");
            if (index > -1) {
                replacing = true;
                request = request.substring(0, index) + "&" + request.substring(index+1);
            }
        }

        return request;
    }




    /**
     * Unlike the RWMBRecv action in doPost, this calls the Runway receive directly. A timeout of 0
     * becomes 10000, and a null or non-numeric timeoutString makes parseInt throw.
     */
    public String RWMBRecv (String RWSession, String timeoutString) {
        StringBuffer response = new StringBuffer();

        int timeout = Integer.parseInt(timeoutString);

		int returnCode = 0;

		if (timeout == 0) {
			timeout = 10000;
		}

        RunwayClientAPI.RWError errorCode = new RunwayClientAPI.RWError();

        try {
            RunwayClientAPI.RWSession sessionHandle = RunwayClientAPI.RWSessionFromXML(RWSession, errorCode);

            returnCode = RunwayClientAPI.RWMBRecv(sessionHandle, "_EXCEPTION", timeout, "", response, new StringBuffer(), new StringBuffer(), new StringBuffer(), errorCode, new StringBuffer("<RunwayData><EmulatorDisplay>TRUE</EmulatorDisplay></RunwayData>"), new StringBuffer());
        } catch (Exception e) {
			e.printStackTrace();
            return buildErrorText("RWMBRecv ErrorCode = " + errorCode.getErrorCode() + ":msg = " + e.getMessage(), errorCode.getErrorCode());
		}
        if (returnCode != 0) {
            return buildErrorText("RWMBRecv ErrorCode:" + errorCode.getErrorCode(), errorCode.getErrorCode());
		}

		return response.toString();
	}

    /**
     * Both overloads wrap the text in RunwayError, and the second also adds ErrorCode; for
     * example, ("x", -4091) gives
     * <RunwayError><ErrorText>x</ErrorText><ErrorCode>-4091</ErrorCode></RunwayError>.
     */
    protected String buildErrorText (String errorText) {
        return "<RunwayError><ErrorText>" + errorText + "</ErrorText></RunwayError>";
    }

    protected String buildErrorText (String errorText, int errorCode) {
        return "<RunwayError><ErrorText>" + errorText + "</ErrorText><ErrorCode>" + errorCode + "</ErrorCode></RunwayError>";
    }

}
