package vallanix.cloud;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.ICloudCaseView;

/**
 * Panel for a cloud case, used both to compose a new case and to view an existing one;
 * m_isCaseViewMode, m_cloudSenderDlg and m_isLabApp choose which rows and buttons caseInfoPanel()
 * builds.
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView{

	JLabel m_creationDate;
	JLabel m_updatedDate;
	
	Frame m_Frame;
	RxTextField m_SendToField = null;
	JButton m_selectContactBtn = null;
	
	JLabel m_IncomingAndTotalSizeField;
	JLabel m_NewCaseSizeField;
	JLabel m_accountInfoField;
	JTextArea m_NotesTextArea;
	CloudServicesProxyFacade m_CloudServices;
	private JPopupMenu m_EmailList;
	private ActionListener m_MenuListener;	
	private IRxApplication m_App;
	boolean m_limitedReceivers = false;
	
	CloudAccountInfo m_AccInfo;
	
	CloudCaseManager m_cloudCaseManager;
	CloudSenderDlg m_cloudSenderDlg;
	boolean m_isCaseViewMode = false;
	CloudContactsPanel m_cloudContacts;
	
	JButton m_openPatientBtn;
	JButton m_exportCaseBtn;
	JButton m_replyCaseBtn;
	TitledGridBagPanel m_caseInfoPanel;
	
	JLabel m_caseViewStatusLabel;
	JButton m_RetryButton;
	JButton m_DownloadImportButton;
	
	JTextField m_fromField;
	private JPanel m_toPanel;
	
	JLabel m_titleLabelActions;
	JLabel m_titleLabelAccount;
	JLabel m_titleLabelStatus;
	JLabel m_titleLabelSizeEstimate;
	JLabel m_titleLabelSize;
	
	
	boolean m_altGrPressed = false; 
	EventHandler<KeyEvent> m_eventToCatchAltGr;
	EventHandler<KeyEvent> m_eventToReleaseAltGr;
	
	
	
	boolean m_isLabApp = false;
	
	
	/**
	 * Builds the case info panel and stores it in m_caseInfoPanel. Text fields are created before
	 * the listeners and layout code that read their sizes, so the order of the steps below
	 * matters.
	 */
	private JPanel caseInfoPanel()
	{
		int maxBtnHeight = 32;
		// With no case manager the panel is treated as not replying.
		boolean isReplyMode = m_cloudCaseManager != null ? 
								m_cloudCaseManager.isReplyMode() : false;
		
		m_caseInfoPanel = new TitledGridBagPanel(null, ResBase.L_CASE_INFO, null, 28);
		JPanel basePanel = m_caseInfoPanel.getSelectionPanelGridbag();
		m_caseInfoPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 18));
		m_caseInfoPanel.setTitleColor(LAFConstants.DARK54);
		
		Dimension CASEINFO_AREA_MIN_DIMS = new Dimension(300, 260);
		Dimension CASEINFO_AREA_MIN_DIMS_VIEW_ONLY = new Dimension(300, 340);
		Dimension CASEINFO_AREA_MIN_DIMS_SENDER_DLG = new Dimension(300, 340);
		
		
		// A width of 9999 lets the panel stretch sideways while minimum and maximum heights are
		// equal, so its height stays fixed: 260 in case view mode, 340 otherwise.
		Dimension CASEINFO_AREA_MAX_DIMS = new Dimension(9999, 260);
		Dimension CASEINFO_AREA_MAX_DIMS_VIEW_ONLY = new Dimension(9999, 340);
		Dimension CASEINFO_AREA_MAX_DIMS_SENDER_DLG = new Dimension(9999, 340);
		
	
		if (m_isCaseViewMode)
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS);
		}
		else if (m_cloudSenderDlg != null)
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_SENDER_DLG);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_SENDER_DLG);
		}
		else
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_VIEW_ONLY);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_VIEW_ONLY);
		}
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel vertPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel.setOpaque(false);
		
		// Labels are indented 75 px in small-X mode and 100 px otherwise, so every label and field
		// row lines up.
		int leftSideOffset = UITools.isInSmallXMode() ? 75 : 100;
		Dimension NOTES_AREA_SIZE = new Dimension(UITools.isInSmallXMode() ? 400 : 600, 40);
		
		JPanel notesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JScrollPane scrPanel = new JScrollPane();
		
	

		m_NotesTextArea = new JTextArea(2, 30);
		// Notes can be typed only when composing; in case view mode they are read-only.
		m_NotesTextArea.setEditable(!m_isCaseViewMode);
		m_NotesTextArea.setLineWrap(true);
		m_NotesTextArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
		scrPanel.setBorder(BorderFactory.createEmptyBorder());
		scrPanel.getViewport().add(m_NotesTextArea);
		
		
		scrPanel.setPreferredSize(NOTES_AREA_SIZE);
		scrPanel.setMinimumSize(NOTES_AREA_SIZE);
		scrPanel.setMaximumSize(NOTES_AREA_SIZE);
		scrPanel.setSize(NOTES_AREA_SIZE);
		
		notesPanel.add(scrPanel);
		
		
		m_NotesTextArea.setOpaque(false);
		scrPanel.setOpaque(false);
		notesPanel.setOpaque(false);
		scrPanel.getViewport().setOpaque(false);
		
		m_fromField = new RxTextField(45, 0);
		m_fromField.setEditable(false);
		JPanel fromPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_FROM_SENDER + ":", m_fromField, true);
		m_SendToField = new RxTextField(45, 0);
		m_SendToField.setMaxLength(256);
		// With limited receivers the address can only be set through the contact controls.
		m_SendToField.setEditable(!m_limitedReceivers);
		
		
		m_toPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_TO_RECEIVERS + ":", m_SendToField, true);
		if (!m_isCaseViewMode)
		{
			// This reads the preferred size of m_SendToField, so the field must already exist. The
			// notes box gets the same width and a fixed 52 px height.
			Dimension sendToFieldSize = m_SendToField.getPreferredSize();
			Dimension notesInnerPanelSize = new Dimension(sendToFieldSize.width, 52);
			notesPanel.setMinimumSize(notesInnerPanelSize);
			notesPanel.setMaximumSize(notesInnerPanelSize);
			notesPanel.setPreferredSize(notesInnerPanelSize);
			notesPanel.setSize(notesInnerPanelSize);
		}
		
		JPanel notesPanelOuter = createLabelAndFieldCombo(leftSideOffset, ResBase.L_COMMENT + ":", notesPanel, true);
		
		// The JavaFX key filters are active only while the receiver field has focus, so key
		// strokes in other fields are not changed.
		m_SendToField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent event) {
				
				// Removal works only with the same handler instances that were added. This is why
				// the handlers are created once and kept in fields.
				m_App.removeKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.removeKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
				
			}
			
			@Override
			public void focusGained(FocusEvent event) {
				
				if (m_eventToCatchAltGr == null)
					m_eventToCatchAltGr = keyEvent -> 
					{
						
						 // AltGr is consumed here and remembered in m_altGrPressed, so the AltGr+2
						 // combination can be handled below.
						 if (keyEvent.getCode() == KeyCode.ALT_GRAPH)
						 {
							 m_altGrPressed = true;
							 keyEvent.consume();
							 return;
						 }
						 
						 // AltGr+2 always appends "@" to the end of the text, whatever the caret
						 // position, and then moves the caret after it.
						 if (keyEvent.getCode() == KeyCode.DIGIT2 && m_altGrPressed)
						 {
							 String textWithCatSign = m_SendToField.getText() + "@";
							 m_SendToField.setText(textWithCatSign);
							 m_SendToField.setCaretPosition(textWithCatSign.length());
							 keyEvent.consume();
							 return;
						 }				
					};
				if (m_eventToReleaseAltGr == null)
					m_eventToReleaseAltGr = keyEvent -> 
												    {
												    	
												        if (keyEvent.getCode() == KeyCode.ALT_GRAPH)
												        {
												            m_altGrPressed = false;
												        }
												    };
				m_App.addKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.addKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
				
			}
		});
		
		// Inserts, removals and attribute changes all rerun checkReverseCharges(), so every edit
		// of the receiver text is checked again.
		m_SendToField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				valueChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				valueChanged();
				
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				valueChanged();
				
			}
			
			public void valueChanged()
			{
				checkReverseCharges();
			}
		});
		
		
		m_EmailList = new JPopupMenu();
		m_MenuListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JMenuItem menuItem = (JMenuItem)e.getSource();
				String selectedEmail = menuItem.getText();
				String sendToTxt = m_SendToField.getText();
				
				if( sendToTxt != null && !sendToTxt.isEmpty()) {
					sendToTxt = sendToTxt.trim() + "; " + selectedEmail;
				} else {
					sendToTxt = selectedEmail;
				}
				setSendToFieldText(sendToTxt);
				
			}
		};
		m_selectContactBtn = new JButton(new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				// An empty contact list opens no popup. Otherwise the popup opens directly below
				// the button, at a y offset equal to the button height.
				if (m_EmailList.getComponentCount() > 0)
				{
					JButton button = (JButton)e.getSource();
					m_EmailList.show(button, 0, button.getHeight());
				}
			}
		});
		
		
		m_selectContactBtn.setText(ResBase.L_SELECT_CONTACT);
		
		
		// The contacts window is owned by the sender dialog when there is one, and by the frame
		// otherwise.
		if( m_cloudSenderDlg != null) {
			m_cloudContacts = new CloudContactsPanel( m_cloudSenderDlg, null, m_CloudServices, this, m_limitedReceivers );
		} else {
			m_cloudContacts = new CloudContactsPanel( m_Frame, null, m_CloudServices, this, m_limitedReceivers );
		}
		JButton openContactsControlBtn = new JButton(new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				m_cloudContacts.setVisible(true);
			}
		});
		openContactsControlBtn.setText(" ... ");
		
		// This runs only after m_selectContactBtn and openContactsControlBtn have been created.
		setReceiverSelectionEnabled(isReplyMode);
		if (!m_isCaseViewMode)
		{
			m_selectContactBtn.setAlignmentX(0.0f);
			m_selectContactBtn.setAlignmentY(0.0f);
			openContactsControlBtn.setAlignmentX(0.0f);
			openContactsControlBtn.setAlignmentY(0.0f);
			m_toPanel.add(PanelFactory.createFillerX(8));
			m_toPanel.add(m_selectContactBtn);
			m_toPanel.add(PanelFactory.createFillerX(8));
			m_toPanel.add(openContactsControlBtn);
		}
		
		// The blank text gives the label a width before a date is set.
		m_creationDate = new JLabel("                               ");
		m_creationDate.setForeground(LAFConstants.DARK54);
		JPanel creationDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_CREATED +":", m_creationDate, false);
		
		m_updatedDate = new JLabel("                               ");
		m_updatedDate.setForeground(LAFConstants.DARK54);
		JPanel downloadedDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_LAST_UPDATE + ":", m_updatedDate, false);
		
		JPanel datesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		datesPanel.setOpaque(false);
		datesPanel.add(creationDatePanel);
		datesPanel.add(downloadedDatePanel);
		
		
		
		
		
		vertPanel.add(PanelFactory.createFillerY(15));
		// The sender row is shown only when viewing a case; the receiver row is always shown.
		if (m_isCaseViewMode)
		{
			vertPanel.add(fromPanel);
		}
		
		vertPanel.add(m_toPanel);
		
		if (!UITools.isSmileDesignStandalone() && m_isCaseViewMode)
		{
			vertPanel.add(datesPanel);
		}
		
		vertPanel.add(PanelFactory.createFillerY(10));
		
		if (!m_isCaseViewMode)
		{
			vertPanel.add(notesPanelOuter);
		}
		
		// The export options are always built, but they are added only for non-lab apps outside
		// case view mode.
		JPanel exportTypeOptionsPanel = createExportOptionButtons();
		
		if (!m_isLabApp)
		{
			int exportOptionsOffset = UITools.isInSmallXMode() ? 30 : leftSideOffset;
			
			JPanel exportTypeOptionsPanelOuter = createLabelAndFieldCombo(exportOptionsOffset, " ", exportTypeOptionsPanel, false);
			if (!m_isCaseViewMode)
				vertPanel.add(exportTypeOptionsPanelOuter);
			if (m_isCaseViewMode)
				exportTypeOptionsPanelOuter.setEnabled(false);
			else
				exportTypeOptionsPanelOuter.setEnabled(true);
		}
		
		JPanel vertPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel2.setOpaque(false);
		
		vertPanel2.add(PanelFactory.createFillerY(15));
		
		
		
		
		
		JPanel titledRowsGridbag = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		titledRowsGridbag.setLayout(new GridBagLayout());
		titledRowsGridbag.setOpaque(false);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.insets = new Insets(1,1,1,1);
		
		m_openPatientBtn = new JButton(ResBase.L_OPEN_PATIENT);
		
		// Button width is the preferred width plus 10 px, and height is capped at maxBtnHeight
		// (32), so BoxLayout cannot stretch the button.
		m_openPatientBtn.setMaximumSize(new Dimension((int)m_openPatientBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_openPatientBtn.setEnabled(false);
		
		m_exportCaseBtn = new JButton(ResBase.L_EXPORT);
		m_exportCaseBtn.setIcon(ResImg.loadIcon("i_cloud_la_export.png"));
		m_exportCaseBtn.setMaximumSize(new Dimension((int)m_exportCaseBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_exportCaseBtn.setEnabled(false);
		m_exportCaseBtn.putClientProperty("CYREREX_BLUE_BUTTON", Boolean.TRUE);
		
		
		m_replyCaseBtn = new JButton(ResBase.L_REPLY_TO_CASE);
		m_replyCaseBtn.setIcon(ResImg.loadIcon("i_cloud_la_reply.png"));
		m_replyCaseBtn.setMaximumSize(new Dimension((int)m_replyCaseBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_replyCaseBtn.setEnabled(false);
		
		
		m_caseViewStatusLabel = new JLabel();
		m_caseViewStatusLabel.setForeground(LAFConstants.DARK54);
		
		m_RetryButton = new JButton(ResBase.L_RETRY_UPLOAD);
		m_RetryButton.setMaximumSize(new Dimension((int)m_RetryButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
		
		m_DownloadImportButton = new JButton(ResBase.L_DOWNLOAD + " / " + ResImg.L_IMPORT);
		m_DownloadImportButton.setMaximumSize(new Dimension((int)m_DownloadImportButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
	
		m_RetryButton.setVisible(false);
		m_DownloadImportButton.setVisible(false);
		
		JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonsPanel.setOpaque(false);
		buttonsPanel.add(m_RetryButton);
		buttonsPanel.add(PanelFactory.createFillerX(5));
		// Lab apps get export and reply actions; other apps get download/import and open patient
		// actions.
		if (m_isLabApp)
		{
			buttonsPanel.add(m_exportCaseBtn);
			buttonsPanel.add(PanelFactory.createFillerX(16));
			buttonsPanel.add(m_replyCaseBtn);
		}
		else
		{
			buttonsPanel.add(m_DownloadImportButton);
			buttonsPanel.add(PanelFactory.createFillerX(5));
			buttonsPanel.add(m_openPatientBtn);
		}
		
		
		
		m_accountInfoField = new JLabel();
		m_accountInfoField.setOpaque(false);
		m_accountInfoField.setText("");
		updateAccInfo(m_AccInfo);
	
		
		m_titleLabelActions = generateTitleLabel(ResBase.L_ACTIONS + ":");
		m_titleLabelAccount = generateTitleLabel(ResBase.L_QUOTA + ":");
		m_titleLabelStatus = generateTitleLabel(ResBase.L_STATUS + ":");
		m_titleLabelSizeEstimate = generateTitleLabel(ResBase.L_PACKAGE_SIZE_ESTIMATE + ":");
		m_titleLabelSize = generateTitleLabel(ResBase.L_PACKAGE_SIZE + ":");
		
		
		
		
		m_NewCaseSizeField = new JLabel();
		m_NewCaseSizeField.setOpaque(false);
		m_NewCaseSizeField.setText("");
		
		
		
		m_IncomingAndTotalSizeField = new JLabel();
		m_IncomingAndTotalSizeField.setOpaque(false);
		m_IncomingAndTotalSizeField.setText("");
		m_IncomingAndTotalSizeField.setForeground(LAFConstants.DARK54);
		
		
		JPanel sendButtonsPanel = createSendButtonsPanel();
		
	
		// In case view mode the rows are actions, status and size at gridy 0 to 2.
		if (m_isCaseViewMode)
		{
			c2.gridx = 0;
			c2.gridy = 0;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelActions), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(buttonsPanel, c2);
			c2.gridx = 0;
			c2.gridy ++;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelStatus), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_caseViewStatusLabel, c2);
			c2.gridx = 0;
			c2.gridy ++;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelSize), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_IncomingAndTotalSizeField, c2);
		}
		else
		{
			vertPanel2.add(sendButtonsPanel);
			
			if (!m_isLabApp)
			{	
			
				if (UITools.isSmileDesignStandalone())
				{
					vertPanel2.add(PanelFactory.createFillerY(25));
				}
				else
				{
					int separatorY = UITools.isInSmallXMode() ? 65 : 75;
					vertPanel2.add(PanelFactory.createFillerY(separatorY));
				}
				
				// gridy is incremented before the first row is added, so these rows start at 1.
				// GridBagLayout leaves the empty row 0 with no height.
				c2.gridx = 0;
				c2.gridy ++;
				titledRowsGridbag.add(createTitlePanel(m_titleLabelAccount), c2);
				
				c2.gridx = 1;
				titledRowsGridbag.add(m_accountInfoField, c2);
				c2.gridx = 0;
				c2.gridy ++;
				titledRowsGridbag.add(createTitlePanel(m_titleLabelSizeEstimate), c2);
				
				c2.gridx = 1;
				titledRowsGridbag.add(m_NewCaseSizeField, c2);
			}
		}
		
		JPanel titledRowsOuter = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		titledRowsOuter.setOpaque(false);
		
		// The glue pushes the title rows to the right edge.
		titledRowsOuter.add(Box.createHorizontalGlue());
		titledRowsOuter.add(titledRowsGridbag);
				
		vertPanel2.add(titledRowsOuter);		
		
		JPanel addImagesButtonPanel = createAddImagesButtonPanel();
		if (!m_isCaseViewMode && !UITools.isSmileDesignStandalone())
		{
			vertPanel2.add(PanelFactory.createFillerY(20));
			vertPanel2.add(addImagesButtonPanel);
			vertPanel2.add(PanelFactory.createFillerY(20));
		}
		else				
		{
			vertPanel2.add(PanelFactory.createFillerY(10));
		}
		
		// weightx stays 1 for both cells. vertPanel spans two columns anchored top-left, and
		// vertPanel2 sits in column 2 anchored top-right.
		c.weightx = 1;
	    c.gridwidth = 2;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.gridx = 0;
	    c.gridy = 0;
		basePanel.add( vertPanel, c);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridx = 2;
	    c.gridy = 0;
	    basePanel.add( vertPanel2, c);
		
		return m_caseInfoPanel;
	}
	

}
