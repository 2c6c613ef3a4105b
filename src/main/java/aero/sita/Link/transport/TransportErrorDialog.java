/*
 * A modal Swing dialog that reports a transport connection failure. It shows an error title, the
 * exception text and a two-column table of the settings from the transport configuration. The
 * constructor stores its three values and calls initialize, which first builds the whole component
 * tree through lazily creating getters and then fills the label, text area and table. The rows
 * come from the first kind of transport found set on the Transport, with labels taken from
 * Language lookup keys. With a null Transport the table is left empty.
 */
package aero.sita.Link.transport;

import aero.sita.Link.Language;
import aero.sita.Link.config.castor.DynamicPID;
import aero.sita.Link.config.castor.TN3270Transport;
import aero.sita.Link.config.castor.Transport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Dialog to show transport exceptions
 */
public class TransportErrorDialog extends JDialog {

	/**
	 * Each panel and component field below starts as null and is built on the first call to its
	 * matching get method, which then returns the same instance on later calls.
	 */
	private JPanel mainPanel = null;

	private JPanel titlePanel = null;

	private JPanel exceptionPanel = null;

	private JTextArea exceptionTextArea = null;

	private JPanel configurationPanel = null;

	private JTable configurationTable = null;

	private JPanel buttonPanel = null;

	private JButton okButton = null;
	
	/**
	 * The error title, exception text and transport are kept from the constructor and only read
	 * during initialize.
	 */
	private String errorTitle = null;
	
	private String exceptionText = null;
	
	private Transport transport = null;
	
	private JPanel titleBorderPanel = null;
	
	private JLabel titleLabel = null;
	
	private JPanel exceptionBorderPanel = null;
	
	private JPanel configurationBorderPanel = null;

	/**
	 * Constructor taking the owning frame, title, exception text
	 * and transport details
	 * 
	 * @param owner the owning frame
	 * @param errorTitle the error title
	 * @param exceptionText the exception text
	 * @param transport the transport
	 * 
	 * @throws HeadlessException
	 */
	public TransportErrorDialog(Frame owner, String errorTitle, String exceptionText, Transport transport) throws HeadlessException {

		super(owner);
		this.errorTitle = errorTitle;
		this.exceptionText = exceptionText;
		this.transport = transport;
		// initialize must run after the three fields are assigned, because it reads them to fill
		// the label, text area and table.
		this.initialize();
	}

	/**
	 * Perform the initialization of the dialog
	 */
	private void initialize() {

		// Being modal, a caller's setVisible(true) blocks until the OK button hides and disposes
		// the dialog.
		this.setModal(true);
		// getJMainPanel creates titleLabel, exceptionTextArea and configurationTable through its
		// chain of getters, so this call has to come before the next two lines or they would
		// dereference null fields.
		this.setContentPane(this.getJMainPanel());
		this.setTitle(Language.lookup("TRANS_CONNECT_ERROR"));
		
		titleLabel.setText(errorTitle);
		exceptionTextArea.setText(exceptionText);
		
		// With no transport, the table keeps the default empty model JTable was created with, and
		// only the title and message are shown.
		if (transport != null) {
			
			// params is final so the anonymous table model below can capture it; each row is a
			// localized label followed by its value.
			final String[][] params = this.getTransportParams(transport);
			
			// A read-only model, since AbstractTableModel reports cells as not editable by
			// default. Column 0 holds the label and column 1 the value of each params row.
			TableModel dataModel = new AbstractTableModel() {
			    public int getColumnCount() { return 2; }
			    public int getRowCount() { return params.length;}
			    public Object getValueAt(int row, int col) { return params[row][col]; }
			};
			
			configurationTable.setModel(dataModel);
			// The border panel is sized to the table's preferred width and its preferred height
			// plus 16 pixels, leaving room for the lowered bevel border.
			Dimension preferredSize = configurationTable.getPreferredSize();
			configurationBorderPanel.setPreferredSize(new Dimension(preferredSize.width, preferredSize.height + 16));
			
			// These hold the character count of the longest label and of the longest value; null
			// entries are skipped, so they add nothing.
			int minNameColumnSize = 0;
			int minValueColumnSize = 0;
			for (int i=0; i<params.length; i++) {
				
				if (params[i][0] != null)
					minNameColumnSize = params[i][0].length() > minNameColumnSize ? params[i][0].length() : minNameColumnSize;
					
				if (params[i][1] != null)
					minValueColumnSize = params[i][1].length() > minValueColumnSize ? params[i][1].length() : minValueColumnSize;
				
			}
			
			// The table width is shared between the columns in proportion to those longest
			// lengths. For example, width 400 with a longest name of 10 and longest value of 30
			// gives a total of 40, so the columns get 400*10/40 = 100 and 400*30/40 = 300.
			int totalColumnSize = minNameColumnSize + minValueColumnSize;
			
			// This is the preferred width that was just set on the border panel from the table's
			// own preferred size.
			int tableWidth = (int)this.configurationBorderPanel.getPreferredSize().getWidth();
			
			// The arithmetic is done in double so the ratio is not truncated early. If both maxima
			// are 0, 0.0/0 gives NaN, which casts to 0.
			int nameColumnSize = (int)((double)tableWidth * minNameColumnSize/totalColumnSize);
			int valueColumnSize = (int)((double)tableWidth * minValueColumnSize/totalColumnSize);
			
			configurationTable.getColumnModel().getColumn(0).setPreferredWidth(nameColumnSize);
			configurationTable.getColumnModel().getColumn(1).setPreferredWidth(valueColumnSize);
			
		}
		
		// pack has to run before centring so that getSize returns the laid-out size rather than
		// zero.
		this.pack();
		this.centerOnScreen();
	}
	
	/**
	 * Utility method to derive transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing transport parameters
	 */
	private String[][] getTransportParams(Transport transport) {
		
		// The order of these checks sets the priority: only the first kind of transport that is
		// set is shown. If none is set, null is returned.
		String[][] params = null;
		
		if (transport.getGhostTransport() != null) {
			
			params = this.getGhostTransportParams(transport.getGhostTransport());
			
		} else if (transport.getHTTPTransport() != null) {
			
			params = this.getHTTPTransportParams(transport.getHTTPTransport());
			
		} else if (transport.getJCSAPITransport() != null) {
			
			params = this.getJCSAPITransportParams(transport.getJCSAPITransport());

		} else if (transport.getRendezvousTransport() != null) {
			
			params = this.getRendezvousTransportParams(transport.getRendezvousTransport());

		} else if (transport.getRunwayServletTransport() != null) {
			
			params = this.getRunwayServletTransportParams(transport.getRunwayServletTransport());

		} else if (transport.getRunwaySoapTransport()!= null) {
			
			params = this.getRunwaySoapTransportParams(transport.getRunwaySoapTransport());

		} else if (transport.getRunwayTransport() != null) {
			
			params = this.getRunwayTransportParams(transport.getRunwayTransport());

		} else if (transport.getTN3270Transport() != null) {
			
			params = this.getTN3270TransportParams(transport.getTN3270Transport());

		}
		
		return params;
		
	}
	
	/**
	 * Utility method to derive ghost transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing ghost transport parameters
	 */
	private String[][] getGhostTransportParams(aero.sita.Link.config.castor.GhostTransport transport) {
		
		// Each settings method returns rows of label and value; a value may be null, and the width
		// loop in initialize skips nulls.
		String[][] params =
			new String[][]{
			{Language.lookup("TRANS_ENCODE_DECODE"), transport.getEncDecFileName()},
			{Language.lookup("TRANS_GHOST_FILE"), transport.getGhostDataFileName()},
		};
		
		return params;
		
	}
	
	/**
	 * Utility method to derive http transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing http transport parameters
	 */
	private String[][] getHTTPTransportParams(aero.sita.Link.config.castor.HTTPTransport transport) {
		
		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_ADDRESS"), transport.getHostAddress()},
			{Language.lookup("TRANS_HOST_NAME"), transport.getHostName()},
		};
		
		return params;
		
	}
	
	/**
	 * Utility method to derive jcsapi transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing jcsapi transport parameters
	 */
	private String[][] getJCSAPITransportParams(aero.sita.Link.config.castor.JCSAPITransport transport) {
		
		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_ADDRESS"), transport.getHostAddress()},
			{Language.lookup("TRANS_HOST_NAME"), transport.getHostName()},
			{Language.lookup("TRANS_LNIATA"), transport.getLNIATA()},
			{Language.lookup("TRANS_SIGN_IN"), transport.getSignIn()},
			{Language.lookup("TRANS_PASSWORD"), transport.getPassword()},
			{Language.lookup("TRANS_TERMINAL_POOL"), transport.getTerminalPool()},
		};
		
		return params;
		
	}
	
	/**
	 * Utility method to derive rendezvous transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing rendezvous transport parameters
	 */
	private String[][] getRendezvousTransportParams(aero.sita.Link.config.castor.RendezvousTransport transport) {

		// Without a DynamicPID the flag shows the localized "no" and every dynamic PID field shows
		// an empty string, so the table always has the same twelve rows.
		DynamicPID dynamicPid = transport.getDynamicPID();

		String dynPid = (dynamicPid == null) ? Language.lookup("TRANS_NO") : Language.lookup("TRANS_YES");

		String airlineCode = (dynamicPid == null) ? "" : dynamicPid.getAirlineCode();
		String city = (dynamicPid == null) ? "" : dynamicPid.getCity();
		String country = (dynamicPid == null) ? "" : dynamicPid.getCountry();
		String department = (dynamicPid == null) ? "" : dynamicPid.getDepartment();
		String destination = (dynamicPid == null) ? "" : dynamicPid.getDestination();
		String iataNumber = (dynamicPid == null) ? "" : dynamicPid.getIataNumber();
		String mcc = (dynamicPid == null) ? "" : dynamicPid.getMCC();

		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_ADDRESS"), transport.getHostAddress()},
			{Language.lookup("TRANS_HOST_PORT"), transport.getHostPort()},
			{Language.lookup("TRANS_USER_NAME"), transport.getUsername()},
			{Language.lookup("TRANS_PID"), transport.getPID()},
			{Language.lookup("TRANS_DYNAMIC_PID"), dynPid},
			{Language.lookup("TRANS_AIRLINE_CODE"), airlineCode},
			{Language.lookup("TRANS_CITY"), city},
			{Language.lookup("TRANS_COUNTRY"), country},
			{Language.lookup("TRANS_DEPARTMENT"), department},
			{Language.lookup("TRANS_DESTINATION"), destination},
			{Language.lookup("TRANS_IATA_NUMBER"), iataNumber},
			{Language.lookup("TRANS_MCC"), mcc},
		};
		
		return params;
		
	}
	/**
	 * Utility method to derive runway servlet transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing runway servlet transport parameters
	 */
	private String[][] getRunwayServletTransportParams(aero.sita.Link.config.castor.RunwayServletTransport transport) {

		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_NAME"), transport.getHostName()},
			{Language.lookup("TRANS_RW_SERVER_NAME"), transport.getRunwayServerName()},
			{Language.lookup("TRANS_RW_SERVERS_FILE"), transport.getRunwayServersFile()},
			{Language.lookup("TRANS_RW_SESSION_XML"), transport.getRwsessionXML()},
			{Language.lookup("TRANS_URI"), transport.getURI()},
			{Language.lookup("TRANS_WORK_AREA"), transport.getWorkArea()},
		};
		
		return params;
		
	}
	
	/**
	 * Utility method to derive runway soap transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing runway soap transport parameters
	 */
	private String[][] getRunwaySoapTransportParams(aero.sita.Link.config.castor.RunwaySoapTransport transport) {

		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_NAME"), transport.getHostName()},
			{Language.lookup("TRANS_RW_SERVER_NAME"), transport.getRunwayServerName()},
			{Language.lookup("TRANS_RW_SERVERS_FILE"), transport.getRunwayServersFile()},
			{Language.lookup("TRANS_URI"), transport.getURI()},
		};
		
		return params;
		
	}

	/**
	 * Utility method to derive runway transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing runway transport parameters
	 */
	private String[][] getRunwayTransportParams(aero.sita.Link.config.castor.RunwayTransport transport) {

		// The broker type is shown through its toString form, unlike the other values, which are
		// used directly.
		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_NAME"), transport.getHostName()},
			{Language.lookup("TRANS_RW_SERVER_NAME"), transport.getRunwayServerName()},
			{Language.lookup("TRANS_RW_SERVERS_FILE"), transport.getRunwayServersFile()},
			{Language.lookup("TRANS_HMM_RECEIVE"), transport.getRecvHMMTransaction()},
			{Language.lookup("TRANS_HMM_SEND"), transport.getSendHMMTransaction()},
			{Language.lookup("TRANS_BROKER_TYPE"), transport.getBrokerType().toString()},
		};
		
		return params;
		
	}
	
	/**
	 * Utility method to derive tn3270 transport parameters
	 * 
	 * @param transport
	 * 
	 * @return String array containing tn3270 transport parameters
	 */
	private String[][] getTN3270TransportParams(TN3270Transport transport) {
		
		String[][] params = new String[][]{
			{Language.lookup("TRANS_HOST_ADDRESS"), transport.getHostAddress()},
			{Language.lookup("TRANS_HOST_PORT"), transport.getHostPort()},
			{Language.lookup("TRANS_LU_NAME"), transport.getLUName()},
		};
		
		return params;
		
	}
	
	/**
	 * A vertical BoxLayout stacks the title, exception, configuration and button panels from top
	 * to bottom in the order they are added.
	 */
	private JPanel getJMainPanel() {
		
		if (mainPanel == null) {
			
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.add(this.getJTitlePanel(), null);
			mainPanel.add(this.getJExceptionPanel(), null);
			mainPanel.add(this.getJConfigurationPanel(), null);
			mainPanel.add(this.getJButtonPanel(), null);
			
		}
		
		return mainPanel;
		
	}
	
	private JPanel getJTitlePanel() {
		
		if (titlePanel == null) {
			
			titlePanel = new JPanel(new BorderLayout());
			// Each section gets a titled border whose text comes from Language, while the inner
			// border panel supplies the bevel.
			titlePanel.setBorder(BorderFactory.createTitledBorder(Language.lookup("TRANS_ERROR_DESC")));
			titlePanel.add(this.getJTitleBorderPanel(), null);
			
		}
		
		return titlePanel;
		
	}
	
	private JPanel getJExceptionPanel() {
		
		if (exceptionPanel == null) {
			
			exceptionPanel = new JPanel(new BorderLayout());
			exceptionPanel.setBorder(BorderFactory.createTitledBorder(Language.lookup("TRANS_ERROR_MESS")));
			exceptionPanel.add(this.getJExceptionBorderPanel(), null);
			
		}
		
		return exceptionPanel;
		
	}
	
	private JTextArea getJExceptionTextArea() {
		
		if (exceptionTextArea == null) {
			
			exceptionTextArea = new JTextArea();
			// Sixty columns sets the text area's preferred width. With line wrap on, a long
			// exception message grows the dialog in height rather than width, and word wrap breaks
			// lines only between words.
			exceptionTextArea.setColumns(60);
			exceptionTextArea.setLineWrap(true);
			exceptionTextArea.setWrapStyleWord(true);
			
		}
		
		return exceptionTextArea;
		
	}
	
	private JPanel getJConfigurationPanel() {
		
		if (configurationPanel == null) {
			
			configurationPanel = new JPanel(new BorderLayout());
			configurationPanel.setBorder(BorderFactory.createTitledBorder(Language.lookup("TRANS_CONFIGURATION")));
			configurationPanel.add(this.getJConfigurationBorderPanel(), null);
			
		}
		
		return configurationPanel;
		
	}
	
	private JPanel getJButtonPanel() {
		
		if (buttonPanel == null) {
			
			buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(this.getJOKButton(), null);
			
			
		}
		
		return buttonPanel;
		
	}
	
	private JButton getJOKButton() {
		
		if (okButton == null) {
			
			okButton = new JButton(Language.lookup("TRANS_OK"));
			// Pressing OK hides and then disposes the dialog, which releases its window resources
			// and lets a caller blocked on the modal dialog continue.
			okButton.setActionCommand("close");
			okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TransportErrorDialog.this.setVisible(false);
						TransportErrorDialog.this.dispose();
					}
				}
			);
			
		}
		
		return okButton;
		
	}
	
	private JTable getJConfigurationTable() {
		
		if (configurationTable == null) {
			
			configurationTable = new JTable();
			
		}
		
		return configurationTable;
		
	}
	
	private void centerOnScreen() {
		
		// The dialog is centred by halving the spare screen space on each axis. A 1920x1080 screen
		// and a 600x400 dialog give (660, 340); a dialog larger than the screen gets negative
		// coordinates.
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		
		this.setLocation((screenWidth - this.getSize().width)/2, (screenHeight - this.getSize().height)/2);
		
	}
	
	private JPanel getJTitleBorderPanel() {
		
		if (titleBorderPanel == null) {
			
			// titleLabel has no getter of its own and is created only here, so it exists only once
			// this method has run through getJTitleBorderPanel.
			titleLabel = new JLabel();
			
			titleBorderPanel = new JPanel();
			// A white background with a lowered bevel makes the title area look like an inset
			// field.
			titleBorderPanel.setBackground(Color.WHITE);
			titleBorderPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			titleBorderPanel.setLayout(new BorderLayout());
			titleBorderPanel.add(titleLabel, null);
			
		}
		
		return titleBorderPanel;
		
	}
	
	private JPanel getJExceptionBorderPanel() {
		
		if (exceptionBorderPanel == null) {
			
			exceptionBorderPanel = new JPanel();
			exceptionBorderPanel.setLayout(new BorderLayout());
			exceptionBorderPanel.add(this.getJExceptionTextArea(), null);
			// The text area fills the centre of this BorderLayout panel, so it takes the panel's
			// full size inside the bevel.
			exceptionBorderPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			
		}
		
		return exceptionBorderPanel;
		
	}
	
	private JPanel getJConfigurationBorderPanel() {
		
		if (configurationBorderPanel == null) {
			
			configurationBorderPanel = new JPanel();
			configurationBorderPanel.setLayout(new BorderLayout());
			configurationBorderPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			// The table is added directly rather than in a scroll pane, so no column header is
			// shown and its size is governed by the preferred size set in initialize.
			configurationBorderPanel.add(this.getJConfigurationTable(), null);
			
		}
		
		return configurationBorderPanel;
		
	}
}
