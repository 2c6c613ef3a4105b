/*
 * Sends host commands over HTTP. Each call opens a new URLConnection, writes one length-prefixed
 * UTF string of the form "!hostName!command", and reads one reply in the same format. connect
 * sends a fixed command and checks the reply for the error marker. sendMessage parks the reply in
 * savedC1C2 and savedResponse and calls notify(). blockingReceive, which synchronizes on the same
 * instance, waits up to the timeout for that reply, hands it to the caller and clears it. The two
 * fields are the only channel between sender and receiver, so one reply is buffered at a time and
 * a new send overwrites an unread one.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * <p>Description: The HTTPTransport class implements the TransportInterface to provide
 * functionality to communicate with an HTTP server.</p>
 * @see TransportInterface
 */

public class HTTPTransport
    extends GenericTransport
    implements TransportInterface {

  /**
   * Empty means no reply is pending. blockingReceive tests the length of this field to decide
   * whether to wait.
   */
  private String savedResponse = "";
  private String savedC1C2 = "";

  /**
   * hostName only goes into the "!hostName!" prefix. serverName is the URL that is opened, read
   * from the configuration's host address.
   */
  private String hostName = "";
  private String serverName = "";

  private static final String SERVLET_URL = "";

  /**
   * A reply that starts with this marker is treated as an error by isErrorResponse.
   */
  private static final String ERROR_PREFIX = "!!ERROR!!";

  public HTTPTransport() {
    super();
  }

  /**
   * initialise the transport layer
   * @param transportParams Transport
   * @return boolean
   */
  public boolean initTransport(Transport transportParams) {

    // Called first so transportParams is set and the settings are logged before the HTTP fields
    // are read.
    super.initTransport(transportParams);
    aero.sita.Link.config.castor.HTTPTransport httpTransport =
        transportParams.getHTTPTransport();
    hostName = httpTransport.getHostName();
    serverName = httpTransport.getHostAddress();
    return true;
  }

  /**
   * connect to host.
   * @return boolean
   */
  public boolean connect() {

    URLConnection con;
    try {
      String urlString = serverName + SERVLET_URL;
      URL url = new URL(urlString);
      con = url.openConnection();
    }
    catch (Exception e) {
      Log.error("WebTransport url.openConnection failed:", e);
      setLastExceptionMessage("WebTransport url.openConnection failed:", e);
      return false;
    }
    try {
      con.setUseCaches(false);
      // setDoOutput(true) must be set before getOutputStream() is called below.
      con.setDoOutput(true);
      con.setDoInput(true);
    }
    catch (Exception e) {
      Log.error("WebTransport initialization failed:", e);
      setLastExceptionMessage("WebTransport initialization failed:", e);
      return false;
    }

    // write to the connection
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    // The command is encoded into memory first, so its exact byte count can be sent as
    // Content-length. writeUTF adds a two-byte length before the text, so a 10-character ASCII
    // command becomes 12 bytes.
    DataOutputStream out = new DataOutputStream(byteOut);

    try {
      // A fixed command serves as a probe. Only the form of its reply is checked, never its
      // content.
      String commandString = getHostNamePrefix() + "V*BA5963/24JUL";
      out.writeUTF(commandString);
      out.flush();
    }
    catch (Exception e) {
      Log.error("WebTransport setHostName failed:", e);
      setLastExceptionMessage("WebTransport setHostName failed:", e);
      return false;
    }
    byte[] buf = byteOut.toByteArray();

    con.setRequestProperty("Content-type", "application/octet-stream");
    con.setRequestProperty("Content-length", Integer.toString(buf.length));

    String response;
    try {
      // Opening the input stream after writing completes the exchange. readUTF expects the
      // two-byte length prefix and throws EOFException if the body is shorter, which lands in the
      // catch below.
      DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
      dataOut.write(buf);
      dataOut.flush();
      dataOut.close();

      DataInputStream in = new DataInputStream(con.getInputStream());
      response = in.readUTF();
      in.close();
    }
    catch (Exception e) {
      Log.error("WebTransport Connect failed:", e);
      setLastExceptionMessage("WebTransport Connect failed:", e);
      return false;
    }
    boolean setConnected = true;
    // Replies of two characters or fewer count as invalid. Longer replies fail only when they
    // carry the error marker.
    if (response.length() > 2) {
      StringBuffer tidyResponse = new StringBuffer();
      if (isErrorResponse(response, tidyResponse)) {
        Log.error("WebTransport Connect failed:" + response);
        setLastExceptionMessage("WebTransport Connect failed:" + response);
        setConnected = false;
      }
    }
    else {
      Log.error("WebTransport Connect failed: invalid response");
      setLastExceptionMessage("WebTransport Connect failed: invalid response");
      setConnected = false;
    }
    if (setConnected) {
      Log.info("WebTransport connected to URL:" + serverName + SERVLET_URL);
    }
    // The flag is written in both outcomes, so a failed reconnect clears an earlier connected
    // state.
    setConnected(setConnected);
    return (isConnected());
  }

  /*
     O is 4F
     1 is 31

   */

  private boolean isErrorResponse(String input, StringBuffer output) {
    // output always receives a copy of input. When input starts with the marker, output becomes
    // '1','O' followed by the whole input and the method returns true. For example, "!!ERROR!!X"
    // becomes "1O!!ERROR!!X".
    output.setLength(0);
    output.append(input);
    // The length test keeps substring from throwing on inputs shorter than the marker.
    if (input.length() >= ERROR_PREFIX.length()) {
      if ( (input.substring(0, ERROR_PREFIX.length())).equals(ERROR_PREFIX)) {
        StringBuffer workBuffer = new StringBuffer("");
        workBuffer.append( (char) 0x31); // '1'
        workBuffer.append( (char) 0x4f); // 'O'
        workBuffer.append(input);
        output.setLength(0);
        output.append(workBuffer.toString());
        return true;
      }
    }
    return false;
  }

  /**
   * send a message to the host
   * @param sdata String to send
   * @return boolean - Message sent status
   */
  public synchronized boolean sendMessage(String sdata, Properties sendParams) {

    URLConnection con;
    try {
      // Unlike connect, the URL is serverName alone, without SERVLET_URL appended.
      URL url = new URL(serverName);
      con = url.openConnection();
    }
    catch (Exception e) {
      logSendError("Web-Transport url.openConnection failed:", e);
      setLastExceptionMessage("Web-Transport url.openConnection failed:", e);
      return false;
    }
    try {
      con.setUseCaches(false);
      con.setDoOutput(true);
      con.setDoInput(true);
    }
    catch (Exception e) {
      logSendError("Web-Transport initialization failed:", e);
      setLastExceptionMessage("Web-Transport initialization failed:", e);
      return false;
    }

    // write to the connection
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteOut);
    try {
      // For example, hostName "H" and sdata "ABC" give "!H!ABC".
      String commandString = getHostNamePrefix() + sdata;
      out.writeUTF(commandString);
      out.flush();
    }
    catch (Exception ex) {
      logSendError("Web-Transport setHostName failed:", ex);
      setLastExceptionMessage("Web-Transport setHostName failed:", ex);
      return false;
    }
    byte[] buf = byteOut.toByteArray();

    con.setRequestProperty("Content-type", "application/octet-stream");
    con.setRequestProperty("Content-length", Integer.toString(buf.length));

    String response;
    try {
      DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
      dataOut.write(buf);
      dataOut.flush();
      dataOut.close();

      DataInputStream in = new DataInputStream(con.getInputStream());
      response = in.readUTF();
      in.close();
    }
    catch (Exception e) {
      logSendError("Web Transport setHostName failed:", e);
      setLastExceptionMessage("Web Transport setHostName failed:", e);
      return false;
    }
    // The first two characters become C1C2, and the body drops those two plus the last two. For
    // example, "AB1234YZ" gives C1C2 "AB" and body "1234". Replies of three characters or fewer
    // are discarded without notify(), so a waiting receiver runs until its timeout. notify() is
    // allowed here because the method holds this object's monitor.
    if (response.length() > 3) {
      savedC1C2 = response.substring(0, 2);
      savedResponse = response.substring(2, response.length() - 2);
      notify();
    }
    // Returns true even when the reply was discarded.
    logSend("Sent:'" + sdata + "'");
    return true;
  }

  /**
   * Get the received message.
   * If the message has not arrived after timeout miliseconds return with error
   *
   * The Web Transport wraps the data we send to the CLI in a servlet specific protocol
   * A successful resonse is encapsulated within this protocol. So when a message is recieved,
   * the Web Trasnport processes the response from the CLI
   *
   * @param hostResponseBuffer StringBuffer
   * @param timeout int
   * @param responseParams Properties
   * @return int
   */
  public synchronized int blockingReceive(StringBuffer hostResponseBuffer,
                                          int timeout, Properties responseParams) {
    try {
      // wait releases the monitor so sendMessage can run and notify. It waits only when nothing is
      // pending, and with a timeout of 0 Object.wait blocks until notified.
      if (savedResponse.length() == 0) {
        wait(timeout);
      }
    }
    catch (InterruptedException ex) {
      logRecvError("Web Transport InterruptedException:", ex);
      setLastExceptionMessage("Web Transport InterruptedException:", ex);
      return TRANSPORT_NO_DATA;
    }
    // The length is checked again because wait may end through the timeout with nothing saved. The
    // reply is appended to whatever the caller's buffer already holds.
    if (savedResponse.length() > 0) {
      StringBuffer tidyResponse = new StringBuffer();
      if (isErrorResponse(savedResponse, tidyResponse)) {
        hostResponseBuffer.append(tidyResponse);
      }
      else {
        hostResponseBuffer.append(savedResponse);
      }
      hostResponseBuffer.append('\r');
      savedResponse = "";
      logRecv("Received: '" + hostResponseBuffer + "'");
      // C1C2 is reported only when two characters were saved. Both fields are cleared so the next
      // call waits for a new reply.
      if (savedC1C2.length() > 1) {
        responseParams.setProperty("C1C2", savedC1C2);
      }
      savedC1C2 = "";
      return TRANSPORT_DATA;
    }
    else {
      savedResponse = "";
      logRecvError("Web Transport no response:");
      setLastExceptionMessage("Web Transport no response:");
      return TRANSPORT_NO_DATA;
    }
  }

  private String getHostNamePrefix() {
    return "!" + hostName + "!";
  }

  /**
    * disconnect from host
    * @return boolean
    */
  public boolean disconnect() {
    // Only the flag changes, because each request opens its own connection and none is held
    // between calls.
    setConnected(false);
    logDisconnect("Disconnected");
    return true;
  }

  /**
    * get a string describing this transport.
    *
    * @return java.lang.String
    */
  public String getTransportName() {
    return "HTTP";
  }

  /**
    * get a string that describes the configuration of the HTTPTransport.
    *
    * @return java.lang.String
    */
  public String getTransportSettings() {
    aero.sita.Link.config.castor.HTTPTransport httpTransport =
        transportParams.getHTTPTransport();
    StringBuffer output = new StringBuffer();
    output.
        append("HTTP Hostname: ").append(httpTransport.getHostName()).
        append(", HTTP Address: ").append(httpTransport.getHostAddress()).
        append(", Transportclass: ").append(httpTransport.getTransportClass());
    return output.toString();
  }
}
