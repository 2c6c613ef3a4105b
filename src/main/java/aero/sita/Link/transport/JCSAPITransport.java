/*
 * Adapts a Sabre JCSAPI session to the generic transport interface. initTransport copies the host
 * name and address from configuration, and connect opens and locks a session that has this object
 * registered as its listener. sendMessage and blockingReceive then exchange text through that
 * session. The listener callbacks only count ready messages in messagesWaiting, which
 * blockingReceive consumes one per call; the connected flag is set both by connect/disconnect and
 * by the callbacks. Outbound text is translated character by character before sending and received
 * text is translated back.
 */
package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import com.sabre.jsapi.Message;
import com.sabre.jsapi.SABREEvent;
import com.sabre.jsapi.SABREException;
import com.sabre.jsapi.SABREListener;
import com.sabre.jsapi.SABREManager;
import com.sabre.jsapi.Session;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements the Sabre JCSAPI transport
 * 
 */
public class JCSAPITransport extends GenericTransport implements
		TransportInterface, SABREListener {

	private Session session = null;
	/**
	 * messageReady increments this and blockingReceive decrements it before each receive attempt;
	 * it is atomic so that concurrent callback increments and receive decrements lose no counts.
	 */
	private final AtomicInteger messagesWaiting = new AtomicInteger();

	/**
	 * host and server are combined as host + ":" + server into the address passed to
	 * SABREManager.getSession, so initTransport must run before connect.
	 */
	String host;
	String server;

    /**
     * Initialise the transport using the parameters passed in.
     *
     * @param params Transport parameters.
     *
     * @return true if the transport is initialised, else false
     */
    public boolean initTransport (Transport params) {

        super.initTransport(params);

        aero.sita.Link.config.castor.JCSAPITransport jcsapiTransport = params.getJCSAPITransport();

        this.host = jcsapiTransport.getHostName();
        this.server = jcsapiTransport.getHostAddress();

        // Always returns true; a bad host or address only shows up when connect calls getSession.
        return true;
    }

    /**
     * Connect to the JCS API host
     *
     * @return true if connected, else false
     */
    public boolean connect() {

        // The flag is reset first, so any exception below leaves the transport disconnected and
        // connect returns false.
        this.setConnected(false);

        try {

            Properties sabreParams = new Properties();
            sabreParams.setProperty ("Application", "SABREEmulator");
            sabreParams.setProperty ("Option", "TRUE");

            // A configured LNIATA requests that specific terminal, while a null or empty one falls
            // back to the terminal pool; only one of the two properties is ever set.
            String lniata = transportParams.getJCSAPITransport().getLNIATA();
            if (lniata == null || lniata.length() == 0) {
                sabreParams.setProperty("Pool", transportParams.getJCSAPITransport().getTerminalPool());
            }
            else {
                sabreParams.setProperty("LNIATA", lniata);
            }

            session = SABREManager.getSession (host + ":" + server, sabreParams);
            // Registering this object is what feeds messageReady into messagesWaiting; without it,
            // blockingReceive would never attempt a receive.
            session.addSABREListener(this);
            session.lock();

            this.setConnected(true);
        }
        catch (Exception ex) {
            logConnectError("Connect to server " + this.host + " address " + this.server + " failed ", ex);
            setLastExceptionMessage ("Connect to server " + this.host + " address " + this.server + " failed ", ex);
        }
        return isConnected();
    }

    /**
     * This method is responsible for normalising the text of a message
     * received from Sabre.
     *
     * @param msg The emulator message received from Sabre.
     */

   private void normaliseMessageText (Message msg) {

       String m = "";

       for (int i=0; i<msg.length(); i++) {

           char c = msg.getText().charAt(i);

           // Each character is looked up by its original value only, so mappings do not chain.
           // Line feeds and 0x92 become carriage returns, 0x80/0x81 become 0xa4/0xa5 (the reverse
           // of normaliseInboundData), and 0x8a to 0x8f are remapped into 0x80 to 0x85. Every
           // other character passes through unchanged.
           switch (c) {

           case '\n' :
               c = '\r';
               break;

           case (char)0x80:
               c = (char)0xa4;
               break;

           case (char)0x81:
               c = (char)0xa5;
               break;

           case (char)0x8a:
               c = (char)0x84;
               break;

           case (char)0x8b:
               c = (char)0x85;
               break;

           case (char)0x8c:
               c = (char)0x80;
               break;

           case (char)0x8d:
               c = (char)0x81;
               break;

           case (char)0x8e:
               c = (char)0x82;
               break;

           case (char)0x8f:
               c = (char)0x83;
               break;

           case (char)0x92:
               c = '\r';
               break;

           }

           m = m + c;
       }

       msg.setText(m);
   }

   private String normaliseInboundData (String input) {

       StringBuffer output = new StringBuffer();

       for (int i=0; i<input.length(); i++) {

           char c = input.charAt(i);

           // Carriage returns also become line feeds, and 0xa4/0xa5 become 0x80/0x81; for example,
           // "WP\r" is sent as "WP\n".
           switch (c) {

           case '\r' :
               c = '\n';
               break;

           // 0xA7 is treated as a line feed
           case (char)0xa7 :
               c = '\n';
               break;

           case (char)0xa4:
               c = (char)0x80;
               break;

           case (char)0xa5:
               c = (char)0x81;
               break;

           }

           output.append(c);
       }

       return output.toString();

   }

	/**
	 * Requires an earlier successful connect, because session is only assigned there. Returns
	 * false only when session.send throws SABREException, and that exception is kept via
	 * setLastExceptionMessage. sendParams is not read.
	 */
	public boolean sendMessage (String input, Properties sendParams) {

		boolean rc = false;

		try {

			Message msg = new Message(normaliseInboundData(input));

			session.send(msg);

			rc = true;

		} catch (SABREException ex) {
			setLastExceptionMessage(ex);
		}

		return rc;
	}

	/**
	 * Returns TRANSPORT_DATA with the reply in hostResponseBuffer, or TRANSPORT_NO_DATA when
	 * nothing was signalled or the session had no message available. A SABREException gives
	 * TRANSPORT_FATAL_ERROR. timeout applies only to session.receive; with no pending
	 * notification, the call sleeps a fixed 500 ms instead.
	 */
	public int blockingReceive (StringBuffer hostResponseBuffer, int timeout,
			Properties params) {

		int rc = TRANSPORT_NO_DATA;
        hostResponseBuffer.setLength(0); // Clear buffer.

		if (messagesWaiting.get() > 0) {

			// One pending notification is consumed per call, even when the session then reports no
			// message available.
			messagesWaiting.decrementAndGet();

			try {
				if (session.isMessageAvail()) {
					Message msg = session.receive(timeout);

					if (msg != null) {

						// C1 and C2 are concatenated and handed back to the caller in params under
						// "C1C2".
						StringBuffer C1C2 = new StringBuffer ();
						C1C2.append(msg.getC1());
						C1C2.append(msg.getC2());
						params.setProperty("C1C2", C1C2.toString());

                        // Message received, now to normalise input
                        normaliseMessageText(msg);

						// The last char of the msg is its end-of-message marker.
						String EOM = msg.getText().substring(msg.getText().length() - 1);
						// EOM is taken after normalisation, so a trailing line feed is reported as
						// a carriage return.
						params.setProperty("EOM", EOM);

						// For example, normalised text "ABC\r" yields EOM "\r" and leaves "ABC" in
						// the buffer once the last character is cut below.
						hostResponseBuffer.append(msg.getText().replace('\n', '\r'));

						// Strip the trailing end-of-message char from the message.
						hostResponseBuffer.setLength(hostResponseBuffer.length() - 1);

						rc = TRANSPORT_DATA;
					}

				}

			} catch (SABREException ex) {
				setLastExceptionMessage(ex);
				rc = TRANSPORT_FATAL_ERROR;
			}
		} else {

			// No messages waiting, pause briefly.
			try { Thread.sleep(500); } catch (Exception ex) {}
		}

		return rc;

	}

	public void errorOccurred(SABREEvent event) {
		Log.error ("Error:" + event.getError());
	}

	public void messageReady(SABREEvent event) {
		// A ready message also marks the transport connected again, undoing an earlier
		// sessionDisconnected.
		setConnected(true);
		messagesWaiting.incrementAndGet();
	}

	public void sessionDisconnected(SABREEvent event) {
		setConnected(false);
	}

	public void internalBroadcast(SABREEvent event) {
	}

	/**
	 * The listener is removed before unlocking, so no further events change messagesWaiting.
	 * Returns false only if unlock throws, but the transport is marked disconnected either way.
	 */
	public boolean disconnect() {
		boolean rc = true;
		if (session != null) {
			session.removeSABREListener(this);
			try {
				session.unlock();
			} catch (SABREException ex) {
				setLastExceptionMessage(ex);
				rc = false;
			}
		}
		setConnected(false);
		return rc;
	}

	public String getTransportName() {
		return "JCSAPI";
	}

	/**
	 * Values come straight from configuration rather than from the host and server fields, and
	 * include SignIn, which connect does not use.
	 */
	public String getTransportSettings() {

		aero.sita.Link.config.castor.JCSAPITransport jcsapiTransport = transportParams.getJCSAPITransport();

		StringBuffer output = new StringBuffer ();
		output.append("Sabre Hostname: ");
		output.append(jcsapiTransport.getHostName());
		output.append(", Host Address: ");
		output.append(jcsapiTransport.getHostAddress());
		output.append(", LNIATA: ");
		output.append(jcsapiTransport.getLNIATA());
		output.append(", TerminalPool: ");
		output.append(jcsapiTransport.getTerminalPool());
		output.append(", SignIn: ");
		output.append(jcsapiTransport.getSignIn());

		return output.toString();

	}

}
