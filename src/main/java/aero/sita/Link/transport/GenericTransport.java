/*
 * Base class for the transports: it holds the configuration, the connection flag and the last
 * error text, and gives subclasses logging helpers that prefix each message with the subclass's
 * getTransportName(). The constructor loads the "Transport" language resources. initTransport
 * stores the configuration and logs getTransportSettings(), so it must run before any method that
 * reads transportParams. getCommsTrace and getCommsTraceFile find the one populated
 * sub-configuration through getTransportType and read that sub-configuration's trace settings.
 */
package aero.sita.Link.transport;

import aero.sita.Link.Language;
import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

/**
 * <p>Description: The GenericTransport abstract class implements the common functionality for all the
 * classes that use it.</p>
 * @see TransportInterface
 */

public abstract class GenericTransport
    implements TransportInterface {

  /**
   * Null until a setLastExceptionMessage overload runs. Each call replaces the earlier text, so
   * only the latest failure is kept.
   */
  private String lastExceptionMessage;
  /**
   * Starts false and changes only through setConnected.
   */
  private boolean isConnected;
  /**
   * Package-private so subclasses in this package can read it directly. It stays null until
   * initTransport runs, and getCommsTrace, getCommsTraceFile and getTransportType dereference it
   * without a check.
   */
  Transport transportParams;

  public GenericTransport() {
    // A failure to load the language file is only logged, so construction never fails for that
    // reason.
    try {
      Language.loadFile(Language.getLanguage(), "Transport", "./", false);
    }
    catch (Exception ex) {
      // signal error
      Log.error("GenericTransport, Exception thrown when calling load language ",
                ex);
    }
  }

  protected void setLastExceptionMessage(String msg, Exception e) {
    // For example, msg "Connect failed" with an exception message of "timeout" stores "Connect
    // failed:timeout".
    lastExceptionMessage = msg + ":" + e.getMessage();
  }

  protected void setLastExceptionMessage(Exception e) {
    lastExceptionMessage = e.getMessage();
  }

  protected void setLastExceptionMessage(String msg) {
    lastExceptionMessage = msg;
  }

  public String getLastExceptionMessage() {
    return lastExceptionMessage;
  }

  public boolean isConnected() {
    return isConnected;
  }

  public void setConnected(boolean flag) {
    isConnected = flag;
  }

  public Transport getTransportParams() {
    return transportParams;
  }

  /**
   * Always returns true. transportParams is assigned before getTransportSettings() is called,
   * because subclass versions of that method read the field.
   */
  public boolean initTransport(Transport tp) {
    transportParams = tp;
    Log.info("Initialising " + getTransportName() + " transport.");
    Log.info("Transport settings: " + getTransportSettings());
    return true;
  }

  protected void logConnect(String info) {
    Log.info(getTransportName() + " connect: " + info);
  }

  protected void logConnectError(String info) {
    Log.error(getTransportName() + " connect error: " + info);
  }

  protected void logConnectError(String info, Exception ex) {
    Log.error(getTransportName() + " connect error: " + info, ex);
  }

  protected void logDisconnect(String info) {
    Log.info(getTransportName() + " transport disconnect: '" + info + "'");
  }

  protected void logDisconnectError(String info) {
    Log.error(getTransportName() + " transport disconnect: '" + info + "'");
  }

  protected void logDisconnectError(String info, Exception ex) {
    Log.error(getTransportName() + " transport disconnect: '" + info + "'", ex);
  }

  /**
   * Successful sends and receives are logged at debug level and failures at error level.
   */
  protected void logSend(String info) {
    Log.debug(getTransportName() + " transport send: '" + info + "'");
  }

  protected void logSendError(String info, Exception ex) {
    Log.error(getTransportName() + " transport send: " + info + "' failed", ex);
  }

  protected void logSendError(String info) {
    Log.error(getTransportName() + " transport send: " + info + "' failed");
  }

  protected void logRecv(String info) {
    Log.debug(getTransportName() + " transport receive: " + info);
  }

  protected void logRecvError(String info, Exception ex) {
    Log.error(getTransportName() + " transport recv: " + info + "' failed", ex);
  }

  protected void logRecvError(String info) {
    Log.error(getTransportName() + " transport recv: " + info + "' failed");
  }

  public boolean getCommsTrace() {
    // An unmatched type, including "GhostTransport" or the empty string, leaves the result false.
    Transport tp = getTransportParams();
    String transportType = getTransportType();
    boolean result = false;
    if (transportType.equals("HTTPTransport")) {
      result = tp.getHTTPTransport().getCommsTrace();
    }
    else if (transportType.equals("JCSAPITransport")) {
      result = tp.getJCSAPITransport().getCommsTrace();
    }
    else if (transportType.equals("RendezvousTransport")) {
      result = tp.getRendezvousTransport().getCommsTrace();
    }
    else if (transportType.equals("RunwayServletTransport")) {
      result = tp.getRunwayServletTransport().getCommsTrace();
    }
    else if (transportType.equals("RunwaySoapTransport")) {
      result = tp.getRunwaySoapTransport().getCommsTrace();
    }
    else if (transportType.equals("RunwayTransport")) {
      result = tp.getRunwayTransport().getCommsTrace();
    }
    else if (transportType.equals("TCDTransport")) {
      result = tp.getTCDTransport().getCommsTrace();
    }
    else if (transportType.equals("MATIPTransport")) {
      result = tp.getMATIPTransport().getCommsTrace();
    }
    return result;
  }

  public String getCommsTraceFile() {
    // The result starts as the empty string, so an unmatched type falls through to the default
    // name below.
    String result = "";
    Transport tp = getTransportParams();
    String transportType = getTransportType();
    if (transportType.equals("HTTPTransport")) {
      result = tp.getHTTPTransport().getCommsTraceFile();
    }
    else if (transportType.equals("JCSAPITransport")) {
      result = tp.getJCSAPITransport().getCommsTraceFile();
    }
    else if (transportType.equals("RendezvousTransport")) {
      result = tp.getRendezvousTransport().getCommsTraceFile();
    }
    else if (transportType.equals("RunwayServletTransport")) {
      result = tp.getRunwayServletTransport().getCommsTraceFile();
    }
    else if (transportType.equals("RunwaySoapTransport")) {
      result = tp.getRunwaySoapTransport().getCommsTraceFile();
    }
    else if (transportType.equals("RunwayTransport")) {
      result = tp.getRunwayTransport().getCommsTraceFile();
    }
    else if (transportType.equals("TCDTransport")) {
      result = tp.getTCDTransport().getCommsTraceFile();
    }
    else if (transportType.equals("MATIPTransport")) {
      result = tp.getMATIPTransport().getCommsTraceFile();
    }
    // An empty configured name becomes the type plus ".log". For example, an HTTP configuration
    // with no trace file gives "HTTPTransport.log".
    if (result.equals("")) {
      result = getTransportType() + ".log";
    }
    return result;
  }

  /**
   * The first non-null sub-configuration in this fixed order wins, with the ghost entry checked
   * first. When none is set, the empty string is returned.
   */
  private String getTransportType() {
    String result = "";
    Transport tp = getTransportParams();
    if (tp.getGhostTransport() != null) {
      result = "GhostTransport";
    }
    else if (tp.getHTTPTransport() != null) {
      result = "HTTPTransport";
    }
    else if (tp.getJCSAPITransport() != null) {
      result = "JCSAPITransport";
    }
    else if (tp.getRendezvousTransport() != null) {
      result = "RendezvousTransport";
    }
    else if (tp.getRunwayServletTransport() != null) {
      result = "RunwayServletTransport";
    }
    else if (tp.getRunwaySoapTransport() != null) {
      result = "RunwaySoapTransport";
    }
    else if (tp.getRunwayTransport() != null) {
      result = "RunwayTransport";
    }
    else if (tp.getTCDTransport() != null) {
      result = "TCDTransport";
    }
    else if (tp.getMATIPTransport() != null) {
      result = "MATIPTransport";
    }
    return result;
  }
}
