package aero.sita.Link.JetMode;

/**
 * <p>Description: The JetmodeData class holds the Jetmode form of a host answer; a DataReceivedEvent
 * carries one when it is required.</p>
 */

public class JetmodeData {
}
