package valroro.pmdicom;

import java.awt.Window;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.res.DicomRes;
import valroro.types.IDicomResponseLogger;

/**
 * Custom implementation of IDicomResponseLogger for querying and retrieving.
 */
public class DicomQRLogger extends UnicastRemoteObject implements Serializable, IDicomResponseLogger
{
	private static final long serialVersionUID = 2350650524205860213L;
	/** Text area to print log lines to. null, if not used. */
	private JTextArea m_LogArea;
	/** Optionpane to print current state. null, if not used. */
	private JOptionPane m_OptionPane;
	/** Logger to write remote state to. */
	private IDicomResponseLogger m_Logger;
	/** Last message of acknowledge, that need to be delivered after actual saving. */
	private String m_LastStatusMessage;
	/** Last status for saving to the database. */
	private boolean m_LastStatus;
	
	/** Constructor for log area and option pane without a logger to report back to. */
	public DicomQRLogger ( JTextArea comp, String sFirst, JOptionPane comp2 ) throws RemoteException { this ( comp, sFirst, comp2, null ); }
	/**
	 * comp, comp2 and receiver may each be null, and the matching feature is then skipped. A
	 * non-empty sFirst becomes the first line, and the area grows one row for it.
	 */
	public DicomQRLogger ( JTextArea comp, String sFirst, JOptionPane comp2, IDicomResponseLogger receiver ) throws RemoteException
	{
		m_LogArea = comp;
		m_OptionPane = comp2;
		m_Logger = receiver;
		if ( sFirst != null && sFirst.length() > 0 && m_LogArea != null ) { int iRows = m_LogArea.getRows(); m_LogArea.setRows(iRows+1); m_LogArea.append(sFirst+"\n"); }
	}
	
	/**
	 * Inserts a new timestamped line of text at the top of the logger.
	 * @param sText
	 * @throws RemoteException
	 */
	public synchronized void setLogText ( String sText ) throws RemoteException
	{
		// Without a text area the line is dropped. Nothing is forwarded to m_Logger from here.
		if ( m_LogArea == null ) return;
		RxDateTime dt = RxTimeTools.getRxDateTime();
		String sDate = RxTimeTools.formatDate(dt.m_Date);
		String sTime = RxTimeTools.formatTime(dt.m_Time);
		sText = sDate + " " + sTime + " - " + sText;
		// The newest line goes on top at offset 0. The row count grows by one per line so the
		// area's preferred height follows the log.
		int iRows = m_LogArea.getRows(); m_LogArea.setRows(iRows+1); m_LogArea.insert(sText+"\n", 0);
	}
	/**
	 * Reports the status of the sent/received data and shows a message box with the facts, if an Option pane was given.
	 * @param iStatus DICOM status code, or 1 when saving has finished.
	 */
	public synchronized void reportStatus ( int iStatus )
	{
		// Everything, including remembering the last status, happens only when an option pane was
		// given. Without one the call has no effect.
		if ( m_OptionPane != null )
		{
			String sStatus = ""; boolean bAccept = false;
			// The exact refusal codes are tested before the 0xCxxx range test, so 0xC001 maps to
			// unable-to-process while 0xA701 keeps its own text. Codes matching no branch leave an
			// empty message and count as not accepted.
			if      ( iStatus == 0xA701                         ) sStatus += DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_1;
			else if ( iStatus == 0xA702                         ) sStatus += DicomRes.T_QR_REFUSED_OUT_OF_RESOURCES_2;
			else if ( iStatus == 0xA801                         ) sStatus += DicomRes.T_QR_REFUSED_MOVE_DEST_UNKNOWN;
			else if ( iStatus == 0xA900                         ) sStatus += DicomRes.T_QR_FAILED_SOP_CLASS_MISMATCH;
			else if ( ( iStatus & 0xF000 ) == 0xC000            ) sStatus += DicomRes.T_QR_FAILED_UNABLE_TO_PROCESS;
			else if ( iStatus == 0xFE00                         ) sStatus += DicomRes.T_QR_CANCEL;
			else if ( iStatus == 0xB000                         ) { sStatus += DicomRes.T_QR_WARNING; bAccept = true; }
			else if ( iStatus == 0x0000                         ) { sStatus += DicomRes.T_QR_SUCCESS; bAccept = true; }
			// Status 1 marks the end of saving; any other status is remembered until then
			if ( iStatus != 1 ) { m_LastStatusMessage = sStatus; try { if (m_Logger != null) m_Logger.setLogText(DicomRes.T_QR_SAVING_TO_DATABASE); m_LastStatus = bAccept; } catch (RemoteException ex) {} }
			else if ( iStatus == 1 )
			{
				// Shows the status remembered from the last call whose status was not 1.
				// m_LastStatus is assigned after the remote setLogText, so a RemoteException there
				// leaves the earlier accept flag in place.
				bAccept = m_LastStatus; sStatus = m_LastStatusMessage;
				m_OptionPane.setMessage(new Object[] {DicomRes.T_QR_FINISHED_WITH_STATUS+" " +sStatus});
				m_OptionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				String[] sOpts = new String[] { RxText.L_OPEN, RxText.L_OK };
				// The Open and OK buttons are set only on acceptance. Otherwise the pane keeps the
				// options it already had.
				try { if (bAccept) { if (m_Logger != null) m_Logger.setLogText(DicomRes.T_QR_SAVING_SUCCESSFUL); m_OptionPane.setOptions(sOpts); } else if (m_Logger != null) m_Logger.setLogText(DicomRes.T_QR_SAVING_FAILED); }
				catch(RemoteException ex) {}
				Window parent = null;
				if ( m_LogArea != null ) parent = SwingUtilities.getWindowAncestor(m_LogArea);
				JDialog dialog = m_OptionPane.createDialog(parent,DicomRes.T_QR);
				// createDialog returns a modal dialog, so this blocks until it is closed while the
				// synchronized lock is still held. Calls to setLogText from other threads wait
				// meanwhile.
				dialog.setVisible(true);
				Object selectedValue = m_OptionPane.getValue();
				RxLogWriter.LOG.debug("VAL:"+selectedValue);
				// report back to previous logger
				if (m_Logger != null)
				{
					// Reference comparison works because JOptionPane returns the chosen option
					// object itself. Open reports 1; OK, closing the dialog or a failed save
					// reports 0.
					int iStat = 0; if (selectedValue != null && selectedValue == sOpts[0]) iStat = 1;
					try { m_Logger.reportStatus(iStat); } catch ( RemoteException ex ) {}
				}
			}
		}
	}
}
