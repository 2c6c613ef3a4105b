package aero.sita.Link.transport;

import aero.sita.Link.config.castor.DynamicPID;
import aero.sita.Link.config.castor.Transport;
import aero.sita.pts.commonx.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * 
 * Class to provide an interface between sulcus and Link to allow
 * JavaLink apps to connect to a RVC.
 * 
 * This Rendezvous Transport is intended to work with Movilink.
 * 
 *
 */
public class RendezvousTransport extends GenericTransport implements TransportInterface {
  DynamicPID dynamicPID; // from config (Castor gen)
  private final byte UTS_VT  = 0x0B;    // Vertical tab forf clear screen on 3270's
  private final byte UTS_SI  = 0x0F;    // Signals end of output to host, to let host send data
  private final byte UTS_ESC = 0x1B;    // Escape
  private final byte UTS_RS  = 0x1E;    // Record seperator.

  private static final int TPX_STATE=0;       // Specify state when assembling a message
  private static final int DCA_STATE=1;
  private static final int X28_STATE=2;
  private static final int PAYLOAD_STATE=3;
  private static final int TRAILER_STATE=4;

  private final int dCATrailerSize=3;     // 0x93 (147 decimal), 0x95 (149), 0x90 (144)

  private static final int HDV_SIGNON = 0; // Types of HDVHeaders
  private static final int HDV_DATA = 1;
  private static final int HDV_DISCONNECT = 2;

  private Socket         socket;
  private InputStream    inStream;               // Used to read bytes from Movilink.
  private OutputStream   outStream;              // Used to write bytes to movilink.

  private volatile String savedResponse = "";    // Storage for received data. Emulates Host communicator
  private volatile boolean justConnected = false; // Flag that is set for the first send. Will auto send signon and set this to false.

  private String         host;                   // host address see config
  private String         port;                   // host port see config
  /**
   * x28pos is where the next received X28 byte goes in x28buffer. x28HeaderSize is the STX index
   * of the last good received header, used by getPayLoadSize.
   */
  private int            x28pos=0;
  private int            x28HeaderSize=0;

  private byte[] socketBuffer = new byte[8192];  // Used for incoming data from movilink.
  private byte[] workingBuffer = new byte[8192]; // Working storage for single socket reads.

  /**
   * Holds the HDV header for the next outgoing packet; constructMessage copies hdvHeaderLength
   * bytes from it.
   */
  private byte[] hdvHeaderBuffer = new byte[256];
  private byte[] x28buffer = new byte[64];       // Used for assembly of x28 packets.
  private int hdvHeaderLength = 0;

  /**
   * Shared by every send, including the sign-on sent from the reader thread.
   */
  private byte[] outputBuffer = new byte[8192];
  private int outputBufferLen = 0;
  private byte[] dCATrailer = new byte[3];

  private RendezvousTPXHeader tPXHeader;         // Object to hold info for the TPX header
  private final int tPXSize=7;                   // Actual size of TPX header
  private RendezvousDCAHeader dCAHeader;         // Object to hold info for the DCA header.
  private final int dCASize=5;                   // Actual size of DCA header
  private RendezvousX28Header sendX28Header;     // Object to hold the x28 for outgoing messages
  private RendezvousX28Header recvX28Header;     // Object to hold the x28 for incoming messages.
  private boolean isDynamicPID=false;            // Whether using dynamic PID or not. (also if true, x28 header signifies this)

  private String PID                   = "";
  private String userName              = "";
  private String password              = "";
  private String airlineCode           = "XS ";       // must be 3 characters
  private String product               = "RW_JAVALINK";
  private String productLevel          = "1.00";

  /**
   * Flags passed between the reader thread and callers of connect() and disconnect().
   */
  private volatile boolean waitingOnConnect  = false;
  private volatile boolean connectResponse   = false;
  private volatile boolean waitingOnShutDown = false;
  private volatile boolean shutdownResponse  = false;
  
  /**
   * Class to handle X28 header work
   * Header format is:
   * X28 : 01 h L L M1 B/ GS SPR  b"SPR" L...L b"SPR" L...L b"SPR" M2 b"SPR" L...L b"SPR" LPZ F F F F F b"SPR" L..L b"SPR" CR CR STX
   */
  private class RendezvousX28Header
  {
    protected byte   SOH   = 0x01;                   // Start of heading
    protected byte   SPR   = '/';                    // Separator character to divide fields
    protected byte[] version = {'0','1'};            // Should be 01
    protected byte[] destination = new byte[6];      // Destination for the message, ie who is on the end of the movilink connection.
    protected byte[] remoteId = new byte[4];         // Routing identification information.
    protected byte   mcc;                            // 1 character message class
    protected byte[] pALC = new byte[3];             // Primary loacal specifier
    protected byte[] sALC = new byte[3];             // Secondary local specifier
    protected byte[] countryCode = new byte[3];      // Departed from (country)
    protected byte[] cityCode = new byte[4];         // Departed from (city)
    protected byte[] department = new byte[3];       // Department name from where the request came
    protected byte[] screenSize = new byte[5];       // Terminal screen size, needs translating into hex?
    protected byte[] iataNumber;                     // IATA address of the station sending the request
   
    /**
     * Must match the bytes ISerialiseHeader writes: 14 fixed bytes plus each field's current
     * length. With a 6-byte destination, 4-byte remote id, 3-byte codes, 4-byte city, 5-byte
     * screen size and no IATA number, that is 14 + 2 + 6 + 4 + 1 + 3 + 3 + 3 + 4 + 3 + 5 = 48.
     * iataNumber starts null, so setIataNumber must be called before this.
     */
    public int getLength() {
      // Add up all the lengths....
      int headerLength = 14 +                       // SOH, 11 SPR dividers, CR & STX
                         version.length +
                         destination.length +
                         remoteId.length +
                         1 +                        // MCC
                         pALC.length +
                         sALC.length +
                         countryCode.length +
                         cityCode.length +
                         department.length +
                         screenSize.length +
                         iataNumber.length;
      return headerLength;
    }
    
    /**
     * Get the city code from the X28 header.
     * @return Returns the city.
     */
    public byte[] getCityCode() {
      return cityCode;
    }
    /**
     * Sets the city code (cccc)
     * @param cityCode The city to set.
     */
    public void setCityCode(String cityCode) {
      // Trimmed and cut to 4 characters but not padded, so the field length follows the configured
      // value.
      cityCode = cityCode.trim();
      if( cityCode.length() > 4 ) {
        cityCode = cityCode.substring(0,4);
      }
      while( cityCode.startsWith( " ") ) {
        cityCode = cityCode.substring(1);
      }
      this.cityCode = cityCode.getBytes();
    }
    /**
     * Get the country code from the X28 header.
     * @return Returns the country.
     */
    public byte[] getCountryCode() {
      return countryCode;
    }
    /**
     * Sets the country code (CC)
     * @param countryCode The country to set.
     */
    public void setCountryCode(String countryCode) {
      // Trimmed and cut to 3 characters but not padded.
      countryCode = countryCode.trim();
      if( countryCode.length() > 3 ) {
        countryCode = countryCode.substring(0,3);
      }
      while( countryCode.startsWith( " ") ) {
        countryCode = countryCode.substring(1);
      }
      this.countryCode = countryCode.getBytes();
    }
    /**
     * Get the Department from the X28 header.
     * @return Returns the department.
     */
    public byte[] getDepartment() {
      return department;
    }
    /**
     * Sets the department (DPT)
     * @param department The department to set.
     */
    public void setDepartment(String department) {
      // Department is the only padded field. It is cut to 3, leading spaces are removed, and it is
      // right-padded to exactly 3, so an empty value becomes three spaces.
      if( department.length() > 3 ) {
        department = department.substring(0,3);
      }       
      while( department.startsWith( " ") ) {
        department = department.substring(1);
      }
      while( department.length() < 3 ) {
        department = department + " ";
      }      
      this.department = department.getBytes();
    }
    /**
     * Get the X28 Destination
     * @return Returns the destination.
     */
    public byte[] getDestination() {
      return destination;
    }
    /**
     * Set the X28 Destination
     * @param destination The X28 destination to set.
     */
    public void setDestination(String destination) {
      // Taken as given with no length check. The destination of a received header is passed back
      // through here before the sign-on.
      this.destination = destination.getBytes();
    }
    /**
     * Get IATA Number
     * @return Returns the iataNumber.
     */
    public byte[] getIataNumber() {
      return iataNumber;
    }
    /**
     * Set IATA Number
     * @param iataNumber The iataNumber to set.
     */
    public void setIataNumber(String iataNumber) {
      // null or empty gives a zero-length field, so the separator after it is still written.
      if( iataNumber != null && iataNumber.length() > 0 ) {
        this.iataNumber = iataNumber.getBytes();
      } else {
        this.iataNumber = new byte [0];
      }
    }
    /**
     * Get the Message Class Code.
     * @return Returns the mcc.
     */
    public byte getMcc() {
      return mcc;
    }
    /**
     * Set the Message Class Code.
     * @param mcc The mcc to set.
     */
    public void setMcc(String mcc) {
      // Only the first byte is kept; an empty string throws ArrayIndexOutOfBoundsException.
      this.mcc = mcc.getBytes()[0];
    }
    /**
     * Get the Primary Airline Location Code (PALC).
     * @return Returns the pALC.
     */
    public byte[] getPALC() {
      return pALC;
    }
    /**
     * Set the Primary Airline Location Code (PALC).
     * @param PALC The pALC to set.
     */
    public void setPALC(String PALC) {
      // Cut to 3 with leading spaces removed; not padded.
      if( PALC.length() > 3 ) {
        PALC = PALC.substring(0,3);
      }       
      while( PALC.startsWith( " ") ) {
        PALC = PALC.substring(1);
      }
      this.pALC = PALC.getBytes();
    }
    /**
     * Get the X28 Remote Id
     * @return Returns the remoteId.
     */
    public byte[] getRemoteId() {
      return remoteId;
    }
    /**
     * Set the X28 Remote Id
     * @param remoteId The remoteId to set.
     */
    public void setRemoteId(byte[] remoteId) {
      this.remoteId = remoteId;
    }

    /**
     * Get the Secondary Airline Location Code (SALC).
     * @return Returns the sALC.
     */
    public byte[] getSALC() {
      return sALC;
    }
    /**
     * Set the Secondary Airline Location Code (SALC).
     * @param SALC The sALC to set.
     */
    public void setSALC(String SALC) {
      // Cut to 3 with leading spaces removed; not padded.
      if( SALC.length() > 3 ) {
        SALC = SALC.substring(0,3);
      }       
      while( SALC.startsWith( " ") ) {
        SALC = SALC.substring(1);
      }
      this.sALC = SALC.getBytes();
    }
    /**
     * Get the screen size.
     * @return Returns the screenSize.
     */
    public byte [] getScreenSize() {
      return screenSize;
    }
    /**
     * Set the screen size.
     * @param screenSize The screenSize to set.
     */
    public void setScreenSize(String screenSize) {
      if( screenSize == null || screenSize.length() == 0 ) {
        screenSize = "24080"; // Untranslated....
      }
      this.screenSize = screenSize.getBytes();
    }
    
    /**
     * Serialise the X28 Header and return it as a byte array
     * @return the serialised header
     */
    protected byte[] ISerialiseHeader() {
      int index=0;
      byte[] x28Header = new byte[ getLength() ];
      x28Header[index++]=SOH;
      System.arraycopy( version , 0 ,  x28Header , index , version.length );
      index += version.length;
      x28Header[index++]=SPR;
      System.arraycopy( destination , 0 , x28Header, index , destination.length );
      index += destination.length;
      x28Header[index++]=SPR;
      System.arraycopy( remoteId , 0 , x28Header, index , remoteId.length );
      index += remoteId.length;
      x28Header[index++]=SPR;
      x28Header[index++]=mcc;
      x28Header[index++]=SPR;
      System.arraycopy( pALC , 0 , x28Header, index , pALC.length );
      index += pALC.length;
      x28Header[index++]=SPR;
      System.arraycopy( sALC , 0 , x28Header, index , sALC.length );
      index += sALC.length;
      x28Header[index++]=SPR;
      System.arraycopy( countryCode , 0 , x28Header, index , countryCode.length );
      index += countryCode.length;
      x28Header[index++]=SPR;
      System.arraycopy( cityCode , 0 , x28Header, index , cityCode.length );
      index += cityCode.length;
      x28Header[index++]=SPR;
      System.arraycopy( department , 0 , x28Header, index , department.length );
      index += department.length;      
      x28Header[index++]=SPR;
      System.arraycopy( screenSize , 0 , x28Header, index , screenSize.length );
      index += screenSize.length;
      x28Header[index++]=SPR;
      System.arraycopy( iataNumber , 0 , x28Header, index , iataNumber.length );
      index += iataNumber.length;
      // A separator follows the IATA number even when it is empty; CR and STX then close the
      // header.
      x28Header[index++]=SPR;
      x28Header[index++]=13; // CR
      x28Header[index++]=2;  // STX
      // We now have the header in the byte stream..
      return x28Header;         
    }
    
    /**
     * Method to attempt to assign controlled facilities information from the received X28 header.
     * @return True if successful, if not false.
     */
    public boolean IAssignX28Header() {
      // The received header is shorter than the one sent. It holds SOH, version, destination,
      // remote id and MCC, then SPR, CR and STX, with no location fields.
      int index = 0;
      if (x28buffer[index++] != SOH ) { // Confirm the first byte is the SOH.
        return false;                 // Bale if not.
      }
      version[0] = x28buffer[index++]; // Copy the version info
      version[1] = x28buffer[index++];
      if (x28buffer[index++] != SPR ) {
        return false;                    // Bale if we didn't get a /
      }
      System.arraycopy( x28buffer, index, destination, 0, 6 ); // Assign the destination.
      index=index + 6;
      if ( x28buffer[index++] != SPR ) {
        return false;
      }
      // The remote id is 4 or 5 bytes, and the byte after the first 4 decides which. index is 11
      // here, the same fixed offset the 5-byte copy uses.
      System.arraycopy( x28buffer, index, remoteId, 0, 4 ); // Try 4 characters as a remote ID. 
      if ( x28buffer[index+4] != SPR ) {               // if it is not a SPR, then we need 5 chars..
        remoteId = new byte[5];                       // Create a new buffer for 5 bytes, but don't lose that one from last time.
        System.arraycopy( x28buffer, 11, remoteId, 0, 5 );                
        index = index + 5;
      } else {
        index = index + 4;
      }
      if (x28buffer[index++] != SPR ) {
        return false;
      }
      mcc = x28buffer[index++];
      if (x28buffer[index++] != SPR ) {
        return false;
      }
      if (x28buffer[index++] != 13 ) { // CR
        return false;
      }
      if (x28buffer[index++] != 2) {   // STX
        return false;
      }
      return true;
    }  
  }
  
  /**
   * Class to hold details of the TPX Header information.
   * This class can manipulate the TPX header information, if you 
   * pass in the right values.
   * Format is: 03 00 L L 02 F0 80
   * 
   */
  private class RendezvousTPXHeader {

    protected byte  iVersion;          // Protocol version - same as ILEC revision
    protected byte  iReserved;         // Reserved, must be 000 (0x00)
    protected byte[] iLength = new byte[2]; // Length of containing contents
    protected byte  iLengthIndicator;  // Length indictor, will always be 0x02. (no other length indicators support, if so, fail to respond)
    protected byte  iAction;           // Required response, if set, ensure movilink sends something back.
    protected byte  iEOT;              // end of TPX
    protected int   iActualLength=0;   // Actual packet length assmebled from the byte[] iLength
    
    RendezvousTPXHeader() {
    }

    /**
     * Method to take a TPX header currently in Socket Buffer, and attempt to assign these
     * stack variables to what is in the incoming socket buffer.
     * @return True if assignment successful (and header confimred), false if not.
     */
    protected boolean IAssignTPXHeader() {
      // Reads from socketBuffer[0], so this must run right after the 7 header bytes were read.
      iVersion = socketBuffer[0];
      iReserved = socketBuffer[1];
      iLength[0] = socketBuffer[2];
      iLength[1] = socketBuffer[3];
      iLengthIndicator = socketBuffer[4];
      iAction = socketBuffer[5];
      iEOT = socketBuffer[6];
      iActualLength = calcLength( iLength );
      Log.debug( "Calc len = " + iActualLength );
      return IConfirmTPXHeader();
    }

    /**
     * Method to check to see if the TPX header is actually sane, or if 
     * we are trying to interpret rubbish data in the socket buffer.
     * @return True if everything is ok with the header, false otherwise.
     */
    private boolean IConfirmTPXHeader() {
      // Only the fixed pattern 03 00 L L 02 F0 80 is accepted; the two length bytes are not
      // checked here.
      if ( iVersion != 0x03 ) {
        Log.warn("Version is incorrect :" + iVersion );
        return false;
      }
      if ( iReserved != 0x00 ) {
        Log.warn("Reserved is incorrect :" + iReserved);
        return false;
      }
      if ( iLengthIndicator != 0x02 ) {
        Log.warn("Length Indicator is incorrect :" + iLengthIndicator );
        return false;
      }
      if ( iAction != (byte)0xF0 ) {
        Log.warn("Action is incorrect :" + iAction );
        return false;
      }
      if ( iEOT != (byte)0x80 ) {
        Log.warn("End of TPX header is incorrect :" + iEOT );
        return false;
      }
      return true;     
    }

    /**
     * Routine to construct a TPX header.
     * @param length Sets the length of the whole TPX packet.
     */
    protected void ICreateTPXHeader( int length ) {
      iVersion = 0x03;
      iReserved = 0x00;
      // High byte first, as calcLength reads it.
      iLength[0] = (byte) ((length >> 8 ) & 0xFF);
      iLength[1] = (byte) (length & 0xFF);     
      iLengthIndicator = 0x02;
      iAction = (byte) 0xF0;
      iEOT = (byte) 0x80;
    }

    /**
     * Get the size the TPX header, used for structure construction
     * @return the constant that defines the tPX size.
     */
    protected int ISize()  {
      return tPXSize; // should be 7
    }

    /**
     * Passed a buffer, this rtn will write out the TPX header. 
     * (use when constructing)
     * @param outbyte
     */
    protected void ISerialiseHeader( byte[] outbyte) {
      outbyte[0] = iVersion;
      outbyte[1] = iReserved;
      outbyte[2] = iLength[0];
      outbyte[3] = iLength[1];
      outbyte[4] = iLengthIndicator;
      outbyte[5] = iAction;
      outbyte[6] = iEOT;
    }
  }

  /**
   * Class to hold details of the DCA Header information.
   * This class can manipulate the DCA header information, if you 
   * pass in the right values.
   */
  private class RendezvousDCAHeader {

    protected byte  iASSSPEX;          // Asynch Session Specifier
    protected byte  iAUSOUT;           // Asynch Session Specifier
    protected byte  iAUSTEXTL;         // Auxillary Text Langauge Specifier.
    protected byte[] iLength    = new byte[2];         // Length of containing (following) contents
    protected int    iActualLength = 0;
    
    public RendezvousDCAHeader() {
    }

    /**
     * Routine to construct a DCA header.
     * @param len Sets the length of the the following data.
     */
    protected void ICreateDCAHeader( int len )  {
      // The same three values are the only ones IConfirmDCAHeader accepts on receive.
      iASSSPEX = (byte) 0x8E;
      iAUSOUT  = (byte) 0x81;
      iAUSTEXTL= (byte) 0x72;
      iLength[0] = (byte) ((len >> 8 ) & 0xFF);
      iLength[1] = (byte) (len & 0xFF);
    }

    /**
     * Passed a buffer, this rtn will write out the DCA header. 
     * Buffer should be of size dcaHeaderSize.
     * @param outbyte
     */
    protected void ISerialiseHeader( byte[] outbyte ) {
      outbyte[0] = iASSSPEX;
      outbyte[1] = iAUSOUT;
      outbyte[2] = iAUSTEXTL;
      outbyte[3] = iLength[0];
      outbyte[4] = iLength[1];
    }

    /**
     * Method to attempt to assign controlled facilities information from the received header.
     * @return True if successful, if not false.
     */
    protected boolean IAssignDCAHeader() {
      iASSSPEX = socketBuffer[0];
      iAUSOUT  = socketBuffer[1];
      iAUSTEXTL= socketBuffer[2];
      iLength[0] = socketBuffer[3];
      iLength[1] = socketBuffer[4];
      // Decoded the same way as calcLength. This DCA length is kept, but the payload size is
      // worked out from the TPX length.
      int len1 = iLength[0] & 0xFF;
      int len2 = iLength[1] & 0xFF;
      iActualLength = (len1 << 8) + len2;
      return IConfirmDCAHeader();
    }

    /**
     * Method to check to see if the DCA header is actually sane, or if 
     * we are trying to interpret rubbish data in the socket buffer.
     * @return True if everything is ok with the header, false otherwise.
     */
    private boolean IConfirmDCAHeader() {
      if ( iASSSPEX != (byte)0x8E ) {
        Log.warn("ASSSPEX is incorrect :" + iASSSPEX );
        return false;
      }
      if ( iAUSOUT != (byte)0x81 ) {
        Log.warn("AUSOUT is incorrect :" + iAUSOUT );
        return false;
      }
      if ( iAUSTEXTL != (byte)0x72 ) {
        Log.warn("AUSTEXTL is incorrect :" + iAUSTEXTL );
        return false;
      }
      return true;     
    }
  }

  /**
   * Constructor for Rendezvous Transport, setting up objects for the 2 headers.
   */
  public RendezvousTransport() 
  {
    tPXHeader = new RendezvousTPXHeader();
    dCAHeader = new RendezvousDCAHeader();
    dCATrailer[0] = (byte)0x93; // Ensure the hard coded values are filled in at constructor time.
    dCATrailer[1] = (byte)0x95;
    dCATrailer[2] = (byte)0x90;
  }
  
  /**
   * Method to initialise the Transport Layer with Configuration info.
   * @param params The Transport tag.
   * @return Whether the initialisation was successful.
   */
  public boolean initTransport( Transport params)
  {
    super.initTransport(params);
    host = params.getRendezvousTransport().getHostAddress();
    port = params.getRendezvousTransport().getHostPort();    
    dynamicPID = params.getRendezvousTransport().getDynamicPID();
    // Do we have a dynamic PID. If we do, then we need to override the AirlineCode
    if ( dynamicPID != null ) {
      isDynamicPID = true;
      // We have a dynamic PID setup. Set up what we need, and fill in the details.
      String missingConfig = "";
      sendX28Header = new RendezvousX28Header();
      recvX28Header = new RendezvousX28Header();
      // Grab out the bits from Castor that we need for the X28 header.
      missingConfig = checkConfigItem( dynamicPID.getDestination(), "Destination", missingConfig );
      missingConfig = checkConfigItem( dynamicPID.getMCC(), "MCC", missingConfig );
      missingConfig = checkConfigItem( dynamicPID.getAirlineCode(), "AirlineCode", missingConfig );
      missingConfig = checkConfigItem( dynamicPID.getCountry(), "Country", missingConfig );
      missingConfig = checkConfigItem( dynamicPID.getCity(), "City", missingConfig );
      missingConfig = checkConfigItem( dynamicPID.getDepartment(), "Department", missingConfig );
      if ( missingConfig.length() != 0 ) {
        setLastExceptionMessage( missingConfig );
        return false;
      }
      sendX28Header.setDestination( dynamicPID.getDestination() );              // Set the DESTINATION from config
      sendX28Header.setRemoteId( "0001".getBytes() );                           // Set up the Remote Id
      sendX28Header.setMcc( dynamicPID.getMCC() );                              // Set the MCC
      sendX28Header.setPALC( dynamicPID.getAirlineCode() );                     // Setup the local specifiers.   
      sendX28Header.setSALC( dynamicPID.getAirlineCode() );                     
      sendX28Header.setCountryCode( dynamicPID.getCountry() );                  // Setup the country code
      sendX28Header.setCityCode( dynamicPID.getCity() );                        // Set the city code
      sendX28Header.setDepartment( dynamicPID.getDepartment() );                // Set the department
      sendX28Header.setScreenSize( dynamicPID.getScreenSize() );                // Set the screen size
      sendX28Header.setIataNumber( dynamicPID.getIataNumber() );                // Set the IATA number.

      PID = "0000";                                                             // Set up a fake PID, so that the PID gets inserted in the HDV.
      Log.debug( "Rendezvous: Using dynamic PID" );
      Log.hexDump( "Rendezvous X28 Header:", sendX28Header.ISerialiseHeader() , sendX28Header.ISerialiseHeader().length );      
    } else {
      // Not a dynamic config, so just continue using static config.
      PID = params.getRendezvousTransport().getPID();
      Log.debug( "Rendevous static PID: " + PID );
      if (transportParams.getRendezvousTransport().getAirlineCode() != null) {
        airlineCode = transportParams.getRendezvousTransport().getAirlineCode();
        // Pads or cuts to exactly 3 characters, so AB becomes "AB " and ABCD becomes ABC.
        airlineCode = getTidyAirlineCode(airlineCode);
        Log.debug("Airline code set to: {" + airlineCode + "}");
      } else {
        Log.warn("No airline code specified, defaulting to: {" + airlineCode + "}");
      }
    }
    userName = transportParams.getRendezvousTransport().getUsername();         // Common code....
    password = transportParams.getRendezvousTransport().getPassword();
    return true;     
  }

  /**
   * Appends a message to outputMessage if the config item is missing.
   * @param configItem
   * @param outputValue
   * @param outputMessage
   * @return the possibly extended message
   */
  private String checkConfigItem( String configItem, String outputValue, String outputMessage ) {
    if ( configItem == null || configItem.length() == 0) {
      outputMessage = outputMessage + outputValue + " value missing from config, unable to connect\n";
    } 
    return outputMessage;
  }

  /**
   * Get the length of the Entire TPX Packet.<br>
   * (Note, not the length of the fields after it)
   * @return Returns the Packet Size.
   */
  private int getTotalPacketLength() {
    return tPXHeader.iActualLength;
  }

  /**
   * Routine to calculate how large the payload portion of the packet is.
   * @return the payload size
   */
  private int getPayLoadSize() {
    if ( isDynamicPID ) {
      // With a dynamic PID the TPX length also covers the X28 header, the ETX and the trailer.
      // x28HeaderSize is the index of the STX, one less than the header length, so the 5 is the
      // STX byte, the ETX and the 3 trailer bytes. For a total of 120 with the STX at index 40:
      // 120 - (7 + 5 + 40 + 5) = 63 payload bytes.
      return ( getTotalPacketLength() - ( tPXSize + dCASize + x28HeaderSize + 5 ) );      
    } else {
      // With a static PID the payload is everything after the 7-byte TPX and 5-byte DCA headers,
      // less the 3-byte trailer, so a total of 100 gives 85 payload bytes.
      return ( getTotalPacketLength() - ( tPXSize + dCASize + dCATrailerSize ) );
    }
  }

  /**
   * Checks that the payload size fits the receive buffers.
   * @return true if the payload size is within range
   */
  private boolean isPayloadSizeValid() {
    int size = getPayLoadSize();
    // Rejects zero or negative sizes, which come from a TPX length shorter than the headers. Also
    // rejects sizes over the 8192-byte buffers, because the whole payload is requested in one read
    // into both.
    return size > 0 && size <= socketBuffer.length && size <= workingBuffer.length;
  }

  /**
   * Method to construct a message into the right format, to send down the pipe to Movilink.
   * @param Input
   * @return true
   */
  private boolean constructMessage( String Input  )  {
    // Input is the complete message that we wish to send, it will then be appended to the header, building up the HDV header appropiately as well.
    int MessPos = 0;
    byte[] byteMessage = Input.getBytes(); // force to pick up default platform charset

    // Create the length.    
    int FinalLength = tPXSize + dCASize + hdvHeaderLength + byteMessage.length + dCATrailerSize;
    // The extra 1 is the ETX written after the message when an X28 header is present.
    if ( isDynamicPID ) {
      FinalLength = FinalLength + sendX28Header.getLength() + 1;
    }

    // The TPX length covers the whole packet, its own 7 bytes included. A static sign-on with a
    // 40-byte HDV header and an empty message gives 7 + 5 + 40 + 0 + 3 = 55. Only the low 16 bits
    // are written, so lengths above 65535 wrap.
    tPXHeader.ICreateTPXHeader( FinalLength  );

    // Calculate the length of the DCA packet    
    int DCALength = hdvHeaderLength + byteMessage.length;
    // The DCA length counts only what follows the DCA header, up to but not including the trailer:
    // X28 header, HDV header, message and ETX. For the 55-byte packet above it is 40.
    if ( isDynamicPID ) {
      DCALength =DCALength + sendX28Header.getLength() + 1;
    }

    dCAHeader.ICreateDCAHeader( DCALength );    

    // One 7-byte scratch array serves both headers; the DCA header uses only its first 5 bytes.
    byte[] headers = new byte[tPXSize];
    tPXHeader.ISerialiseHeader( headers );
    System.arraycopy( headers, 0 , outputBuffer, MessPos ,tPXSize );
    MessPos = MessPos + tPXSize;
    dCAHeader.ISerialiseHeader( headers );
    System.arraycopy( headers, 0 , outputBuffer, MessPos ,dCASize );
    MessPos = MessPos + dCASize;
    if ( isDynamicPID ) {
      // getLength() must equal the serialised size, or this copy and the lengths above disagree.
      System.arraycopy( sendX28Header.ISerialiseHeader(), 0, outputBuffer, MessPos, sendX28Header.getLength() );
      MessPos = MessPos + sendX28Header.getLength();
    }
    System.arraycopy( hdvHeaderBuffer, 0, outputBuffer, MessPos, hdvHeaderLength );
    MessPos =MessPos + hdvHeaderLength;
    if ( byteMessage.length > 0 ) {
      System.arraycopy(byteMessage , 0, outputBuffer, MessPos, byteMessage.length );
      MessPos = MessPos + byteMessage.length;
    }
    if ( isDynamicPID ) {
      outputBuffer[MessPos++]=0x03; // Put in ETX byte
    }
    System.arraycopy( dCATrailer, 0, outputBuffer, MessPos, dCATrailerSize );
    // The length sent comes from FinalLength, not from MessPos. The two agree only while the
    // layout here and the length sums above are changed together.
    outputBufferLen = FinalLength;
    return true;
  }

  /**
   * Thread for Processing data from Socket, writing data into /
   * globals.
   * @see java.lang.Runnable#run()
   */
  private class ProcessingThread extends Thread implements Runnable {
    /**
     * Runs until a read fails or the stream ends; nothing else stops it.
     */
    public void run() {
      processSocket();
    }
  }

  /**
   * Processes data received from the socket.
   */
  private void processSocket()  {
    int state=TPX_STATE;         // Setup variables, to store current state.
    int reqlen=tPXSize;          // Set to TPX header size, as we want / expect to read the TPX header first.
    boolean readSocket=true;     // If false, bale out, and stop processing.
    String PayloadString="";     // String to hold payload.

    while( readSocket ) {
      int len = 0;
      int len2 = 0;
      // Only one response is held at a time. While savedResponse is non-empty the socket is not
      // read and this thread polls every 500 ms until blockingReceive clears it, so further data
      // waits in the socket.
      if ( savedResponse.length() == 0 ) {
        try  {
          len = 0;               // Work out how much data we need, attempt to collect as much as we need.
          int lenLeft=reqlen;
          // read may return fewer bytes than asked. Keep reading into workingBuffer and appending
          // at offset len in socketBuffer until reqlen bytes have arrived, pausing 50 ms between
          // partial reads. Each state therefore finds its bytes starting at socketBuffer[0].
          while( lenLeft > 0 )  {                                                               // Keep reading until we have all the data..
            len2= inStream.read( workingBuffer, 0, lenLeft);                                    // read it into a Temp buffer.
            lenLeft = lenLeft - len2;                                                           // Calculate whats left to pick up
            // End of stream stops the thread for good and marks the connection down.
            if( len2 == -1 ) {                                                                  // If read errored, bale out quick!
              len=-1;
              break;
            }
            System.arraycopy( workingBuffer, 0 , socketBuffer, len, len2 );                     // copy the socket buffer to the processing buffer
            len = len + len2;                                                                   // Calculate the length of data we have read so far
            if ( lenLeft == 0 ) {                                                               // If no data left to read
              break;                                                                            // break out of we have it!
              
            } 
            try  {
              Thread.sleep( 50 );
            } catch ( InterruptedException ex ) {
              Log.error( "Unable to sleep between socket reads ", ex );
            }            
          }
        } catch( IOException e ) { // Handle failure.
          // Any I/O failure ends the reader thread, including the one a blocked read gets when
          // disconnect() closes the socket.
          readSocket=false;
          e.printStackTrace();
          Log.error("Exception reading from rendezvous socket", e);
          this.setConnected(false);
        }

        if( len == -1 ) {
          readSocket=false;
          Log.error( "Error reading from rendezvous socket.Len = -1" );
          this.setConnected(false);
        } else if ( len > 0 ) {
          Log.hexDump( "Read " + len + " bytes from socket", socketBuffer, len );
          if ( len != reqlen ) { // Should be the amount of data we requested.
            Log.error("Error reading data from socket");
            Log.error("State: " + state + " req:" + reqlen + " received:" + len);
            state=TPX_STATE;
          } else {
            switch(state) {
              case TPX_STATE: {
                  // Decode TPX
                  if( !tPXHeader.IAssignTPXHeader() ) {  // Decode TPX header.
                    // A bad TPX header discards those 7 bytes and treats the next 7 as a header.
                    // No start byte is searched for.
                    state = TPX_STATE;
                    reqlen = tPXSize;
                  } else {
                    Log.debug("Incoming packet len is " + getTotalPacketLength() );
                    state = DCA_STATE;
                    reqlen = dCASize;
                  }
                  break;
                }// end tpx state
                case DCA_STATE: {
                  if ( ! dCAHeader.IAssignDCAHeader() ) {
                    state=TPX_STATE;
                    reqlen=tPXSize;
                  } else {
                    if ( isDynamicPID ) {
                      state = X28_STATE;
                      // The X28 header carries no length of its own, so it is read one byte at a
                      // time until an STX (0x02) arrives.
                      reqlen = 1;
                    } else if ( ! isPayloadSizeValid() ) {
                      Log.error("Invalid payload size: " + getPayLoadSize() );
                      state=TPX_STATE;
                      reqlen=tPXSize;
                    } else {
                      state = PAYLOAD_STATE;
                      reqlen=getPayLoadSize();
                    }
                  }
                  break;
                }// end dca state
                case X28_STATE: { // Decode X28 - if exists
                  // Attempt to assign all the information here...
                  x28buffer[x28pos] = socketBuffer[0]; // This is the X28 Header.
                  if ( x28buffer[x28pos] == 2 ) {
                    // We have an STX at the end of it, so address info must be good...
                    x28HeaderSize = x28pos;
                    if ( ! recvX28Header.IAssignX28Header() ) {
                      Log.hexDump("Error assigning X28Header.", x28buffer, x28buffer.length );
                      state=TPX_STATE;
                      reqlen=tPXSize;
                      // A fresh buffer each time, so IAssignX28Header never sees bytes left from
                      // an earlier header.
                      x28buffer = new byte[64];
                      x28pos = 0;
                    } else if ( ! isPayloadSizeValid() ) {
                      Log.error("Invalid payload size: " + getPayLoadSize() );
                      state=TPX_STATE;
                      reqlen=tPXSize;
                      x28buffer = new byte[64];
                      x28pos = 0;
                    } else {
                      state = PAYLOAD_STATE;
                      reqlen=getPayLoadSize();
                      x28buffer = new byte[64];
                      x28pos = 0;
                    }
                  } else if ( x28pos + 1 >= x28buffer.length ) {
                    // At most 64 bytes, STX included, are accepted. A header still open at the
                    // 64th byte is dropped and parsing restarts at a TPX header.
                    Log.hexDump("X28Header too long.", x28buffer, x28buffer.length );
                    state=TPX_STATE;
                    reqlen=tPXSize;
                    x28buffer = new byte[64];
                    x28pos = 0;
                  } else {
                    x28pos++;
                  }
                  break;
                }// end x28 state
                case PAYLOAD_STATE: { // Get actual payload Data
                  // Decoded with the platform default charset, the same one constructMessage uses
                  // for getBytes().
                  PayloadString = new String( socketBuffer, 0, getPayLoadSize() );
                  Log.hexDump( "Received payload of " + PayloadString.length() + " bytes." , socketBuffer, getPayLoadSize() );
                  state=TRAILER_STATE;
                  reqlen=isDynamicPID ? dCATrailerSize + 1 : dCATrailerSize; // with a dynamic PID, the ETX comes first
                  break;
                }// end payload state
                // A complete packet ends here. The sign-on is not sent when the socket opens: the
                // first complete packet read after connect() triggers it, and that packet's
                // payload is dropped, not saved. The next complete packet is taken as the sign-on
                // response. While a disconnect is pending, any complete packet counts as the
                // shutdown response.
                case TRAILER_STATE: {// Process trailer.
                  // Check for any trailer stuff....
                  if( justConnected ) {
                    Log.debug("Generating Sign on");
                    justConnected=false;
                    // With a dynamic PID the sign-on goes back to the destination named in the
                    // received X28 header. The configured destination is put back once the sign-on
                    // response arrives.
                    if ( isDynamicPID ) {
                      // Set destination in x28 header here.
                      sendX28Header.setDestination( new String( recvX28Header.getDestination() ) );
                    } // if
                    generateSignOn();
                    waitingOnConnect=true;
                    sendData();
                  } else {
                    if( waitingOnConnect ) {
                      waitingOnConnect=false;
                      if ( isDynamicPID ) {
                        sendX28Header.setDestination( dynamicPID.getDestination() );                        
                      } // if
                      connectResponse=true;
                    }
                    // Record it...
                    savedResponse = PayloadString;
                  }
                  if( waitingOnShutDown ) {
                    waitingOnShutDown=false;
                    shutdownResponse = true;
                  }
                  state = TPX_STATE;
                  reqlen=tPXSize;
                  // Replaced after each packet so the next packet cannot pick up this one's bytes.
                  socketBuffer = new byte[8192];
                  break;
                }
                default:
                  break;
              }// end switch
            }// end else state
          }// end len > 0
        } else {
          try  {
          Thread.sleep( 500 ); // Wait 0.5 second for data to come in...
          } catch ( Exception e ) { }    
        }
      } // end while loop
    }// end process socket
    
  /**
   * Constructs a Sign on message.
   * @return Returns if construction was succesful.
   */
  boolean generateSignOn()  {
    // The header must be built first: constructMessage reads hdvHeaderBuffer and hdvHeaderLength.
    generateHeader( HDV_SIGNON );
    constructMessage( "" );
    return true;
  }

  /**
   * Rtn to generate the HDV header.
   * @return Returns the HDV header string.
   */
  String generateHeader( int HeaderType ) {
    // Generate the HDV header, and save it away.
    
    String outputWork;
    switch( HeaderType ) {
      case HDV_SIGNON:
        outputWork = "}C{";
        break;
      case HDV_DISCONNECT:
        outputWork = "}D{";
        break;
      default:
        // Default, is normal send
        outputWork = "}S{";
        break;
    }

    if ( HeaderType == HDV_SIGNON ) {
      // If we are signing on, then append a few more options to the header string.
      // T = Destination, only necessary on a signon.
      // F&G = User number & password
      // H = airline code
      // I = network recovery field
      outputWork = outputWork + PID;
      // Sign-on layout: }C{, PID, zero byte, then }{user/password}{airline}{}{product}{level}.
      // Every field is in braces, and one is left empty.
      outputWork = outputWork + "~}{" + userName + "/" + password + "}{" + airlineCode + "}{}{" + product + "}{" + productLevel + "}";    
    }
    // We have built the header array, now we copy it to the appropiate place to the static buffer.    
    for ( int i=0; i < outputWork.length(); i++ ) {
      // Every '~' becomes a zero byte. The one after the PID ends the PID field, and a '~' in the
      // user name or password would become zero too. Characters are cast to byte, so only the low
      // 8 bits of each are kept.
      if( outputWork.charAt(i) != '~' ) { // Check for tilde character, as here we only want a 0.
        hdvHeaderBuffer[i]=(byte)outputWork.charAt(i);
      } else {
        hdvHeaderBuffer[i]=0;
      }
    }
    // The header string must fit the 256-byte hdvHeaderBuffer; a longer one throws
    // ArrayIndexOutOfBoundsException in the loop above.
    hdvHeaderLength = outputWork.length();
    return outputWork;
  }

  /**
   * Routine to send data to the host.
   * @return true if the data was written
   */
  boolean sendData() {
    logSend("Sending Data, " + "length is " + outputBufferLen);
    Log.hexDump( "Rendezvous data", outputBuffer, outputBufferLen );
    try {      
      outStream.write( outputBuffer, 0 , outputBufferLen );
      return true;
    } catch( Exception ex ) {                                        
      setLastExceptionMessage( "ISendData failed", ex ); 
      return false;
    }    
  }

  /**
   * Calculates the length of a packet using the High/Low byte order.
   * @param header
   * @return the length
   */
  private static int calcLength( byte[] header ) {
    // Big-endian unsigned 16-bit. Bytes 0x01, 0x2C give 256 + 44 = 300. Negative Java bytes are
    // lifted by 256, so the range is 0 to 65535.
    int len1 = header[0];
    int len2 = header[1];
    if (len1 < 0 ) {
      len1 = 256+len1;
    }
    if (len2 < 0 ) {
      len2 = 256+len2;
    }
    return (len1 << 8 ) + len2;
  }

  /**
   * Connects to movilink.
   * @return If connection was succesful.
   */
  public boolean connect() {
    // A non-numeric port throws NumberFormatException here, outside the try.
    int nPort = Integer.parseInt(port);  
    logConnect("Attempting to connect to " + host + ":" + nPort);  
    try {
      socket = new Socket(host, nPort);                                         // Create our new socket.
      inStream = socket.getInputStream();                                       // Open up our connections to the socket.
      outStream = socket.getOutputStream();
    } catch (Exception x) {
      logConnectError("Connect to socket " + host + ":" + nPort + " failed", x);
      setLastExceptionMessage("Connect to socket " + host + ":" + nPort + " failed", x);
      return false;
    }
    if (socket != null) {
      // Set before the reader thread starts, so the first complete packet it reads triggers the
      // sign-on.
      justConnected=true;
      logConnect("Connected to " + host + ":" + nPort);
      ProcessingThread processingThread = new ProcessingThread();               // Fire up the processing thread that will handle pumping data back into Link.
      processingThread.start();
      setConnected(true);
      int i;
      // Waits up to 30 × 500 ms = 15 s for the reader thread to see the sign-on response. The
      // connection is marked up whether or not the response arrives; only a warning is logged.
      for ( i=0; i < 30 ; i=i+1 ) {
        if (connectResponse ) {
          Log.debug("Got the connection Response");
          connectResponse=false;
          break;
        } else {
          try {
            Thread.sleep( 500 ); // Wait 0.5 second for data to come in...
          } catch ( Exception e ) { }
        }
      }
      if ( i == 30 ) {
        Log.warn("No Connection Response");
      }
      setConnected(true);
    } else {
      logConnect("Could not connect to " + host + ":" + nPort);
      setLastExceptionMessage("Could not connect to " + host + ":" + nPort);
      setConnected(false);
    } // end socket != null
    return isConnected();
  }

  /**
   * Send shutdown message, and close the socket.
   * @return true
   */
  public boolean disconnect() {
    if ( socket != null ) {
      justConnected = false;                                                      // Have to set this as we may already be connected,
      waitingOnShutDown=true;                                                     // so just reset these flags
      shutdownResponse=false;                                                     // before we send our data.
      generateHeader( HDV_DISCONNECT );                                           // Generate the shutdown header.
      constructMessage( "" );                                                     // Construct the empty message.
      logDisconnect("Sending Shutdown");
      sendData();                                                                 // Send the shutdown message.
      // We have sent it, now wait for the response.
      for( int i=0; i < 60 ; i=i+1 ) {                                            // Check for 60s, to see if we get a response
        if( shutdownResponse ) {                                                  // If so, then close socket.
          Log.debug("Received response to shutdown, closing socket");
          break;
        } else {
          try {
            Thread.sleep( 1000 ); // Wait 1 second for data to come in...
          } catch ( Exception e ) {
            Log.error("Exception, breaking out of wait loop");
            break;
          }
        }
      }
      if ( shutdownResponse == false ) {
        Log.error("No shutdown response, closing socket");
      }
      try {
        // Closed whether or not a response came. The reader thread's blocked read then fails, and
        // the thread ends.
        socket.close();
      } catch ( Exception e ) {
        e.printStackTrace();
      }      
      socket=null;
    }
    setConnected(false);
    return true;
  }
  
  /**
   * Main routine to send messages to movilink.
   * @param input
   * @param sendParams
   * @return true if the message was sent
   */
  public boolean sendMessage(String input, Properties sendParams) {    
    String finalInput = addUTSHeader(input, sendParams);
    // Add the UTS Header
    generateHeader( HDV_DATA );
    // HDV_DATA falls to the default }S{ header. generateHeader must run first, because
    // constructMessage copies whatever header it left in hdvHeaderBuffer.
    constructMessage( finalInput );                                              // Construct the message to send, down the pipe to movilink.
    return sendData();                                                           // Send it off
  }

  /**
   * Waits up to the timeout for a response from the host and copies it into the buffer.
   * @param hostResponseBuffer Buffer that will be filled with the host data.
   * @param timeout Time to wait in milliseconds.
   * @param params
   * @return 1 if a response was received, otherwise 0.
   */
  public int blockingReceive( StringBuffer hostResponseBuffer, int timeout, Properties params) {
    int rc=TRANSPORT_NO_DATA;
    hostResponseBuffer.setLength( 0 );
    try {
      // Polls in ten slices of timeout/10; 5000 ms gives ten 500 ms waits. Sleeps are skipped once
      // data is present, and a timeout under 10 gives zero-length sleeps.
      for ( int i = 0; i < 10 ; i++ ) {
        if ( savedResponse.length() == 0 ) {
          Thread.sleep( timeout / 10 );
        }
      }
    } catch ( InterruptedException e ) {
      e.printStackTrace();
      return rc;
    }
    if ( savedResponse.length() > 0 ) {
      hostResponseBuffer.append( savedResponse );
      Log.debug( "Rendezvous receive data: '" + hostResponseBuffer.toString() + "'" );
      // Clearing it lets the reader thread go back to reading the socket.
      savedResponse="";
      rc=TRANSPORT_DATA;
    }
    return rc;
  }
  
  /**
   * Prefixes the message with the UTS cursor position header.
   * @param inMsg
   * @param sendParams
   * @return the message with the UTS header
   */
  String addUTSHeader(String inMsg, Properties sendParams) {
    // Don't add the extra UTS header IF the host request is using MPX  ( shows structured fields )
    if ( inMsg.length() > 1 && inMsg.substring(0,2).equals("{}" ) ) {
      return inMsg;
    }   
    byte[] bOutput = new byte[6];
    bOutput[0]=UTS_ESC;
    bOutput[1]=UTS_VT;    
    int startXPos=0;
    int startYPos=0;
    if ( sendParams != null ) {      
      startXPos = Integer.parseInt( sendParams.getProperty( "CursorXPosition", "0" ) );
      startYPos = Integer.parseInt( sendParams.getProperty( "CursorYPosition", "0" ) );
    }
    // Row and column are sent offset by 32, so row 5, column 10 become bytes 37 and 42. A
    // non-numeric property throws NumberFormatException.
    bOutput[2] = (byte)(startYPos + 32);
    bOutput[3] = (byte)(startXPos + 32);
    bOutput[4]=UTS_SI;
    bOutput[5]=UTS_RS;    
    String utsDetails = new String( bOutput );
    return utsDetails + inMsg;                                                 // return the entire message appended to the utsDetails
  }
  
  /**
   * Returns the Descriptive name for this transport type e.g. TCPIP
   * 
   * @return the transport type (TCPIP, Rendezvous)
   */
  public String getTransportName()
  {
    return "RENDEZVOUS";
  }
  
  /**
   * Returns the settings that the transport layer is currently 
   * using. 
   * @return the transport settings string in the format name: value, 
   * name: value
   */
  public String getTransportSettings()
  {
    aero.sita.Link.config.castor.RendezvousTransport rendezvousTransport = transportParams.getRendezvousTransport();
    StringBuffer output = new StringBuffer();
    output.append("Rendezvous host address: ");
    output.append(rendezvousTransport.getHostAddress());
    output.append(", Rendezvous host port: ");
    output.append(rendezvousTransport.getHostPort());
    output.append(", username: ");
    output.append(rendezvousTransport.getUsername());
    if( dynamicPID != null ) {
      output.append(", Dynamic PID: ");
      output.append(", Airline code: ");
      output.append(dynamicPID.getAirlineCode());
      output.append(", City: ");
      output.append(dynamicPID.getCity());
      output.append(", Country: ");
      output.append(dynamicPID.getCountry());
      output.append(", Department: ");
      output.append(dynamicPID.getDepartment());
      output.append(", Destination: ");
      output.append(dynamicPID.getDestination());
      output.append(", IATA Number: ");
      output.append(dynamicPID.getIataNumber());
      output.append(", MCC: ");
      output.append(dynamicPID.getMCC());
      output.append(", Screen size: ");            
      output.append(dynamicPID.getScreenSize());
    } else {
      output.append(", static PID: ");
      output.append(rendezvousTransport.getPID());
      output.append(", Airline code: ");
      output.append(rendezvousTransport.getAirlineCode());
    }
    output.append(", Transportclass: ");
    output.append(rendezvousTransport.getTransportClass());
    return output.toString();
  }  
  
    
  /**
   * Accepts an airline code string and pads it to 3 characters
   * Accepts null and empty strings
   * @param codeIn
   * @return 3 char long string (or three spaces for null or empty)
   */
  private String getTidyAirlineCode(String codeIn) {
    // The one caller passes a non-null code, but null still gives three spaces.
    String output = null;
    if( codeIn == null ) {
      output = "   ";
    } else if(codeIn.length() >= 3) {
        output = codeIn.substring(0, 3);
    } else {
        output = codeIn;
        int padding = 3-output.length();
        for (int i = 0; i < padding ; i++ ) {
            output = output + " ";
        }
    }
    return output;
  }  
} // end class
