package aero.sita.Link.transport;

import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import com.elandtech.sims.ghostengines.RequestResponsePair;
import com.elandtech.sims.ghostengines.runway.DecodeTableManager;
import com.elandtech.sims.ghostengines.runway.RunwayGhostExpresionMatching;
import com.elandtech.sims.ghostengines.runway.RunwayGhostReader;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

/**
 * <p>Description: The GhostTransport class implements the TransportInterface to provide functionality
 * to serve responses to tests from a ghost response file identified to it by the configuration.</p>
 * @see TransportInterface
*/

public class GhostTransport extends GenericTransport implements TransportInterface{
	/**
	 * Holds at most one pending reply; sendMessage fills it and blockingReceive consumes it and
	 * resets it to null.
	 */
	private StringBuffer hostResponse=null;
	RunwayGhostExpresionMatching runwayGhostExpresionMatching=null;
	public GhostTransport() {
	}
  /**
   * initialise the transport layer
   * @param transportParams aero.sita.Link.config.castor.Transport
   * @return boolean
   */
  public boolean initTransport(Transport transportParams) {
    // The ghost data file is looked up on the classpath first, then as a file path. The cities
    // table is found the same way and is also required. Only when both load is the matcher created
    // and true returned.
    super.initTransport(transportParams);
		// get the file name from the configuration
		String dataFile=transportParams.getGhostTransport().getGhostDataFileName();
		if (dataFile!=null && dataFile.length()>0) {
			RunwayGhostReader rgr=null;
			try {
				// first try to get the stream from the classpath
				rgr=new RunwayGhostReader(dataFile);
			} catch (Exception e) {
				Log.error("Unable to load " + dataFile + " from classpath: " + e.getMessage(),e);
			}				
			// The reader is still null only if the classpath attempt threw, so the file system is
			// the second try.
			if (rgr == null){
				// Not got it yet, try to get it from the hard drive
				// by constructing a file object from the passed in string
				File dataFileInstance=new File(dataFile);
				if (dataFileInstance!= null && dataFileInstance.exists()==true) {
					try {
						// the classpath failed, but we can find the file
						// so we use the path given in the config
						rgr=new RunwayGhostReader(dataFileInstance);
					} catch (Exception e) {
						Log.error("Unable to load " + dataFile,e);
						setLastExceptionMessage("GhostTransport init failed, " + e.getMessage());
						return false;
					}				
				} else {
					Log.error("GhostTransport init failed, " + dataFile + " produced null handle.");								
					setLastExceptionMessage("GhostTransport init failed, " + dataFile + " produced null handle.");
					return false;
				}
			}
			// so we now have a RunwayGhostReader
			RequestResponsePair[] rr= rgr.getRequestResponsePairs();
			DecodeTableManager decodeTableManager= new DecodeTableManager();
			// get the cities file name from the configuration
			String citiesFile=transportParams.getGhostTransport().getEncDecFileName();
			// Without a cities file name init returns false and leaves the matcher null.
			if (citiesFile!=null && citiesFile.length()>0) {
				HashMap cities=null;
				try {
					// first try is to attempt to get the file from the classpath
					cities=decodeTableManager.loadDecodeTable(citiesFile);
				} catch (Exception e) {
					Log.warn("Unable to load " + citiesFile + " from classpath.",e);
				}
				if (cities == null){
					// Not got it yet, try to get it from the hard drive
					// by constructing a file object from the passed in string
					File citiesFileInstance=new File(citiesFile);
					if (citiesFileInstance!= null && citiesFileInstance.exists()==true) {
						try {
							// the classpath failed, but we can find the file
							// so we use the path given in the config
							cities=decodeTableManager.loadDecodeTable(citiesFileInstance);
						} catch (Exception e) {
							Log.error("Unable to load " + citiesFile,e);
							setLastExceptionMessage("GhostTransport init failed, " + e.getMessage());
							return false;
						}				
					} else {
						Log.error("GhostTransport init failed, " + citiesFile + " produced null handle.");
						setLastExceptionMessage("GhostTransport init failed, " + citiesFile + " produced null handle.");
						return false;
					}
				}
				// The matcher is only created here, so any failed init leaves it null.
				decodeTableManager.setCitiesDecode(cities);
				runwayGhostExpresionMatching=new RunwayGhostExpresionMatching(rr,decodeTableManager);
				return true;
			} else {
				Log.error("Empty or invalid data file specified");
				return false;
			}
		} else {
			// no ghost file defined in the configuration
			Log.error("Empty or invalid data file specified.");
			return false;
		}
  }
  /**
   * connect to host.
   * @return boolean
   */
  public boolean connect() {
    setConnected(true);
    logConnect("connected to ghost host file: '" + getTransportParams().getGhostTransport().getGhostDataFileName());
    return true;
  }
  /**
   * send a message to the host
   * @param sdata String to send
   * @return boolean Message sent status
   */
  public boolean sendMessage(String sdata,Properties sendParams) {
		boolean rc=false;
		// The previous reply is dropped before matching, so an old reply is never returned for
		// this send.
		hostResponse=null;
    logSend(sdata);
		try{
			// If init did not succeed the matcher is null; the resulting exception is caught below
			// and the send returns false.
			String response=runwayGhostExpresionMatching.findResponse(sdata);
			if(response!=null){
				hostResponse=new StringBuffer(response);
			} else {
				hostResponse=new StringBuffer("1Ounrecognised ghost host input\r");
			}
			// Replies containing "FORMAT" end with two carriage returns; all others end with one.
			if (hostResponse.indexOf("FORMAT")>=0){
				hostResponse.append("\r\r");
			} else {
				hostResponse.append("\r");
			}
			rc=true;
		}catch (Exception e) {
			logSendError(sdata,e);
			setLastExceptionMessage("GhostTransport SendMesage:'" + sdata + "' failed",e);
		}
    return rc;
  }
  /**
   * blockingReceive
   * @param hostResponseBuffer StringBuffer
   * @param timeout int
   * @param responseParams Properties
   * @return int
   */
  public int blockingReceive(StringBuffer hostResponseBuffer, int timeout, Properties responseParams) {
		// The caller's buffer is cleared first, so it holds only this reply afterwards.
		hostResponseBuffer.setLength(0);
		String savedResponse;
		// The timeout argument is not used; with nothing pending this sleeps one second and
		// reports no data.
		if (hostResponse==null){
			// nothing to return yet, wait a second
			try{
				Thread.sleep(1000);
			}catch (Exception e){
			}
			return TRANSPORT_NO_DATA;
		}
		// The first two characters go to the "C1C2" property and the last two are removed, e.g.
		// "XYdata12" gives C1C2 "XY" and body "data". A reply shorter than two characters is
		// passed on whole with no C1C2.
		if (hostResponse.length()>=2){
			String savedC1C2 = hostResponse.substring(0,2);
			responseParams.setProperty("C1C2", savedC1C2);
			savedResponse = hostResponse.substring(2,hostResponse.length()-2);
		} else {
			savedResponse = hostResponse.toString();
		}
		hostResponseBuffer.append(savedResponse);
		hostResponseBuffer.append('\r');
		// Each reply is delivered once only; the next call sees null until another send.
		hostResponse=null;
		logRecv("received: " + hostResponseBuffer.toString());
    return TRANSPORT_DATA;
  }
  /**
    * disconnect from host
    * @return boolean
    */
  public boolean disconnect() {
    setConnected(false);
    logDisconnect("disconnected from ghost host file: '" + getTransportParams().getGhostTransport().getGhostDataFileName());
    return true;
  }
  /**
    * get a string describing this transport.
    * @return String
    */
  public String getTransportName() {
    return "GHOST";
  }
  /**
    * get a string that describes the configuration of the GhostTransport.
    * @return String
    */
  public String getTransportSettings() {
    aero.sita.Link.config.castor.GhostTransport ghostTransport=transportParams.getGhostTransport();
    StringBuffer output = new StringBuffer();
    output.
        append("Ghost Data Filename: ").append(ghostTransport.getGhostDataFileName())
        .
        append(", Encode/Decode Filename: ").
        append(ghostTransport.getEncDecFileName())
        .
        append(", Transportclass: ").append(ghostTransport.getTransportClass());
    return output.toString();
  }
}
