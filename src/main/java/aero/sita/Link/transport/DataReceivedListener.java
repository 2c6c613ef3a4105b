package aero.sita.Link.transport;

import java.util.EventListener;

/**
* <p>Description: The DataReceivedListener interface specifies a valid listener of DataReceivedEvent events.</p>
*/

public interface DataReceivedListener
    extends EventListener {

  public void dataReceived(DataReceivedEvent dataReceivedEvent);
}
