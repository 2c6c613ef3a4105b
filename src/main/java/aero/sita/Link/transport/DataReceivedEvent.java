package aero.sita.Link.transport;

import aero.sita.Link.JetMode.JetmodeData;

import java.awt.AWTEvent;
import java.util.Properties;

/**
* <p>Description: The DataReceivedEvent class represents an event containing data received from the host.
* The event has been optimized that is to say, a number of required objects (jetmodeData in particular) do
* not exist until they are required.</p>
*/

public class DataReceivedEvent extends AWTEvent {
    /**
     * returnCode starts at 0 and jetmodeData stays null until a caller sets them; buffer and
     * params hold whatever references the constructor or setters were given.
     */
    private int returnCode;
    private Properties params;
    private StringBuffer buffer;
    private JetmodeData jetmodeData;

    /**
     * The source and the buffer and properties passed in are stored as references, and may be
     * null.
     */
    public DataReceivedEvent(Object source, StringBuffer buf, Properties props) {
        super(source, 2000);
        returnCode = 0;
        jetmodeData = null;
        buffer = buf;
        params = props;
    }

    public void setBuffer(StringBuffer buf) {
        buffer = buf;
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void setParams(Properties props) {
        params = props;
    }

    public Properties getParams() {
        return params;
    }

    public void setReturnCode(int rc) {
        returnCode = rc;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setJetmodeData(JetmodeData jdata) {
        jetmodeData = jdata;
    }

    public JetmodeData getJetmodeData() {
        return jetmodeData;
    }
}
