package belsatec.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

/**
 * Base dialog for showing a notification message with an OK button.
 */
public abstract class NotificationDlg extends RxDialog{

		
	public NotificationDlg(Frame frameOwner, String title, boolean modal, boolean largetitle) {
		super(frameOwner, title, modal, largetitle);
	}

		
	public NotificationDlg(Frame frameOwner, String title) {
		this(frameOwner, title, true, true);
	}
	
	
	/**
	 * Returns TRUE, if the notification has to be shown
	 * @return
	 */
	public abstract boolean checkNotification();

	
	/**
	 * Returns the message to be shown in the notification dialog as a string.
	 * It is used for the default message panel when {@code getMessagePanel()} returns NULL.
	 * @return
	 */
	public abstract String getMessage();
	
	
	/**
	 * Returns the message panel, or NULL, if a standard message panel is used instead.
	 * In this case, the standard panel shows the text of {@code getMessage()}.
	 * @return
	 */
	public abstract JPanel getMessagePanel();
	
		
	@Override
	protected void onOK() {
		// OK reports 0 through m_ReturnValue before the dialog is disposed.
		m_ReturnValue = 0;
		dispose();
	}

	
	/**
	 * Builds the notification dialog and pops it up.
	 * If the dialog is modal, the method returns after the notification dialog
	 * has been closed again
	 */
	public void showNotification() {
		// Any exception from building or showing the dialog is only logged, so the caller gets no
		// sign that the notification was not shown.
		try {
			createGUI();
			setVisible(true);
		} catch (Exception e) {
			RxLogWriter.LOG.error("NotificationDlg: createGUI(): ", e);
		}
	}
	
	
	private void createGUI() {
		Container contentPane = getContentPane();

		// getMessage() is only called when getMessagePanel() returns null.
		JPanel messagePanel = getMessagePanel();
		if (messagePanel == null)
			messagePanel = createDefaultMessagePanel();				
		contentPane.add(messagePanel);
		
		addOkPanel(contentPane);
		pack();
		validate();

		// The dialog is built and packed while hidden; showNotification() makes it visible only
		// after the whole layout is sized.
		setVisible(false);
	}

	
	private JPanel createDefaultMessagePanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				
		String message = getMessage();
		JTextPane messagePane = new JTextPane();
		messagePane.setText(message);
		messagePane.setEditable(false);
		// Uses the dialog background so the read-only text pane reads as plain text.
		messagePane.setBackground(getBackground());
		JScrollPane scroll = new JScrollPane(messagePane);
		scroll.setBorder(BorderFactory.createEmptyBorder()); 
		panel.add(scroll);
		
		// The default message panel is kept at least 300 x 20 pixels.
		Dimension d = new Dimension(300, 20);
		panel.setMinimumSize(d);
		
		return panel;
	}

}
