package vallanix.cloud;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CUser;

/**
 * Dialog for sending data to the cloud. Shows a selection between a new case and an existing case
 * of the current patient, followed by the case view.
 */
@SuppressWarnings("serial")
public class CloudSenderDlg extends RxDialog {
	
	/**
	 * Maximum length for text fields of the dialog.
	 */
	static final int FIELD_TEXT_MAX_LENGTH = 256;
	
	Frame m_Frame;
	JPanel m_ActiveCasePanel;
	CloudServicesProxyFacade m_CloudServices;
	
	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	private ICloudSteward m_CloudSteward2d;
	private ICloudSteward m_CloudSteward3d;
	private CUser m_CUser;
	boolean m_limitedReceivers = false;
	CloudAccountInfo m_AccInfo;
	CloudCaseView m_cloudCaseView;
	CloudCaseManager m_cloudCaseManager;
	/**
	 * Receiver addresses typed for a new case. They are kept here while existing-case mode is
	 * active and restored when the user switches back.
	 */
	String m_receiversEmails = "";
	boolean m_isTruAbutmentExport = false;
	
	JRadioButton m_newCaseRb;
	JRadioButton m_existingCaseRb;
	JComboBox<CloudMultiCaseChain> m_comboExistingCase;
	
	/**
	 * Constructs a new CloudSenderDlg
	 * @param cUser current user
	 * @param app  RxApplication object which is used to retrieve additional client objects
	 * @param frameOwner owner frame of this dialog
	 * @param accInfo CloudAccountInfo containing information of the user's access state 
	 * @param isTruAbutmentExport whether the dialog is used for a TruAbutment export
	 */
	@SuppressWarnings("deprecation")
	public CloudSenderDlg(CUser cUser, IRxApplication app, Frame frameOwner, CloudAccountInfo accInfo, boolean isTruAbutmentExport) {
		super(frameOwner, isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT, true, true, false);
		
		m_CUser = cUser;
		m_App = app;
		m_ImagingProxy = app.getImagingProxy();
		m_CloudSteward2d = (ICloudSteward)app.getServiceProvider(IImagingServices.class);
		m_CloudSteward3d = (ICloudSteward)app.getServiceProvider(I3DImagingServices.class);
		m_CloudServices = app.getCloudServices();
		m_AccInfo = accInfo;
		m_Frame = frameOwner;
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		m_limitedReceivers = m_App.isFeatureLicensed(51); //Feature Cloud - Limited Receivers
		m_receiversEmails = "";
		m_isTruAbutmentExport = isTruAbutmentExport;
		createGUI();
	}
	
	/**
	 * Must run after construction and before the case radio buttons or combo fire. Those handlers
	 * dereference m_cloudCaseManager, which stays null until this runs.
	 */
	public void initCloudCaseManager() {
		m_cloudCaseManager = new CloudCaseManager(m_Frame, m_App, m_ImagingProxy, m_CloudSteward2d, m_CloudSteward3d, null);
		// Loads the current patient's active case chain, then links view and manager in both
		// directions.
		m_cloudCaseManager.loadCase(m_CloudServices.getActiveCloudCaseChain(m_App.getCurrentPatient()));
		m_cloudCaseView.setCloudCaseManager(m_cloudCaseManager);
		m_cloudCaseManager.setCaseView(m_cloudCaseView);
	}
	
	/**
	 * Creates the base panel for the case view
	 */
	private void createBasePanel() {
		m_ActiveCasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ActiveCasePanel.setOpaque(false);
		m_ActiveCasePanel.setBorder(PanelFactory.createFillerBorder(5));
		// m_cloudCaseManager is still null here when called from the constructor. The view gets
		// its manager later in initCloudCaseManager.
		m_cloudCaseView = new CloudCaseView(this, m_cloudCaseManager, m_App, m_Frame, m_AccInfo, m_isTruAbutmentExport);
		
		// TruAbutment export shows an info panel instead of the case selection. Smile Design
		// standalone shows neither, so the radio buttons and combo stay null in both modes.
		if(m_isTruAbutmentExport){
			JPanel truAbutmentInfoPanel = createTruAbutmentInfoPanel();
			m_ActiveCasePanel.add(truAbutmentInfoPanel);
		} else if(!UITools.isSmileDesignStandalone()){
		    JPanel caseSelectionPanel = createCaseSelectionPanel();
		    m_ActiveCasePanel.add(caseSelectionPanel);
		}
		m_ActiveCasePanel.add(m_cloudCaseView);
	}
	
	/**
	 * Creates and returns a selection panel for either a new case or an existing case of the current patient
	 * @return the case selection panel
	 */
	private JPanel createCaseSelectionPanel() {
		JPanel caseSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		caseSelectionPanel.setOpaque(false);
		ArrayList<CloudMultiCaseChain> casesOfPatient = m_CloudServices.getAllCaseChainsPerPatient(m_App.getCurrentPatient());
		
		ButtonGroup group = new ButtonGroup();
		m_newCaseRb = new JRadioButton(ResBase.L_CREATE_NEW_CASE);
		m_newCaseRb.setOpaque(false);
		m_newCaseRb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				caseSelectionRbChanged();
				}
			
		});
		m_existingCaseRb = new JRadioButton(ResBase.L_CONTINUE_EXISTING_CASE);
		m_existingCaseRb.setOpaque(false);
		m_existingCaseRb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				caseSelectionRbChanged();
				}
			
		});
		
		group.add(m_newCaseRb);
		group.add(m_existingCaseRb);
		m_newCaseRb.setSelected(true);
		// The existing-case option stays disabled when the patient has no case chains, whether the
		// list is null or empty.
		m_existingCaseRb.setEnabled(casesOfPatient != null && !casesOfPatient.isEmpty());
		
		m_comboExistingCase = createCaseSelectionComboBox(casesOfPatient);
		m_comboExistingCase.setOpaque(false);
		// Starts disabled to match the preselected new-case option. It is enabled only in
		// existing-case mode.
		m_comboExistingCase.setEnabled(false);
		m_comboExistingCase.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedCaseInView();
			}
		});
		
		caseSelectionPanel.add(m_newCaseRb);
		caseSelectionPanel.add(m_existingCaseRb);
		caseSelectionPanel.add(m_comboExistingCase);
		
		JPanel caseSelectionPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		caseSelectionPanelY.setOpaque(false);
		caseSelectionPanelY.add(caseSelectionPanel);
		
		boolean m_IsBlack= false;
		JPanel line = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		line.setOpaque(false);
		// A 1-pixel top matte border draws a horizontal separator under the selection row. With
		// m_IsBlack false, GREY2 is used.
		line.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY2));
		line.add(Box.createVerticalStrut(0));
		caseSelectionPanelY.add(line);
		
		return caseSelectionPanelY;
	}
	
	/**
	 * Creates and returns an information panel for sending the model to truabutment.com
	 * @return the information panel
	 */
	private JPanel createTruAbutmentInfoPanel() {
		JPanel caseSelectionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		caseSelectionPanel.setOpaque(false);
		
		JLabel infoLabel = new JLabel("<html>" + ResBase.MSG_TRU_ABUTMENT_INFO_TEXT_BEFORE_LINK + " <a href=\"www.truabutment.com\">www.truabutment.com</a></html>");
		caseSelectionPanel.add(infoLabel);
		
		JPanel caseSelectionPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		caseSelectionPanelY.setOpaque(false);
		caseSelectionPanelY.add(caseSelectionPanel);
		
		boolean m_IsBlack= false;
		JPanel line = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		line.setOpaque(false);
		line.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY2));
		line.add(Box.createVerticalStrut(0));
		caseSelectionPanelY.add(Box.createVerticalStrut(5));
		caseSelectionPanelY.add(line);
		
		return caseSelectionPanelY;
	}
	
	protected void setSelectedCaseInView() {
		CloudMultiCaseChain selectedCaseChain = (CloudMultiCaseChain)m_comboExistingCase.getSelectedItem();
		m_cloudCaseManager.loadCaseChainIfNotOpen(selectedCaseChain, true, false, true);
	}

	protected void caseSelectionRbChanged() {
		if(m_newCaseRb.isSelected()) {
			m_comboExistingCase.setEnabled(false);
			m_cloudCaseManager.setReplyMode(false);
			// Drops the chain picked in existing-case mode and reloads, so the view again shows a
			// new case.
			m_cloudCaseManager.resetExistingCloudCaseChain(false);
			m_cloudCaseManager.reloadCurrentCase();
			m_cloudCaseView.setSendToFieldText(m_receiversEmails);
		} else if(m_existingCaseRb.isSelected()) {
			// Saves the typed addresses before clearing the field, because reply mode starts with
			// an empty receiver field.
			m_receiversEmails = m_cloudCaseView.getSendToFieldText();
			m_cloudCaseView.setSendToFieldText("");
			m_comboExistingCase.setEnabled(true);
			m_cloudCaseManager.setReplyMode(true);
			// Loads whichever chain the combo currently shows, without waiting for a combo event.
			setSelectedCaseInView();
		}
	}

	/**
	 * Returns a {@link JComboBox} for selection of existing case chains.
	 * <p>The first case chain is preselected if there is any
	 * @param caseChains List of {@link CloudMultiCaseChain} to choose from
	 */
	public static final JComboBox<CloudMultiCaseChain> createCaseSelectionComboBox(final ArrayList<CloudMultiCaseChain> caseChains) {
		
		// A null list yields an empty combo instead of failing.
		final JComboBox<CloudMultiCaseChain> cbox = new JComboBox<>(caseChains != null ? caseChains.toArray(new CloudMultiCaseChain[caseChains.size()]) : new CloudMultiCaseChain[0]);
		// Capping the maximum at the preferred size keeps BoxLayout from stretching the combo
		// across the row.
		cbox.setMaximumSize(cbox.getPreferredSize());
		cbox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		// No listener is attached yet, so these calls fire no selection event. With an empty list
		// the index stays -1.
		cbox.setSelectedIndex(-1);
		if(caseChains!=null && caseChains.size()>0)
			cbox.setSelectedIndex(0);
		cbox.setEditable(false);
		return cbox;
	}
	
	/**
	 * Creates the graphical user interface for this dialog
	 */
	public void createGUI() {
		createBasePanel();
		m_ActiveCasePanel.setEnabled(true);
		getContentPane().add(m_ActiveCasePanel);
		Dimension usableSize = UITools.getUsableScreenSize(m_Frame);
		// The minimum height is capped at 1000. For example, a usable height of 900 gives 900, and
		// 1200 gives 1000.
		int dialogHeightMin = (usableSize.height < 1000) ? usableSize.height : 1000;
		// Smaller minimum width in small mode
		int dialogWidthMin = UITools.isInSmallXMode() ? 500 : 1200;
		if(m_isTruAbutmentExport) {
			// TruAbutment mode overrides the height to 600 regardless of screen size.
			dialogHeightMin = 600;
		}
		setMinimumSize(new Dimension(dialogWidthMin, dialogHeightMin));
		pack();
	}

	@Override
	protected void onOK() {
		
	}

	@Override
	protected void onCancel() {
		// Cancelling goes through the view, which asks before discarding unsent changes.
		m_cloudCaseView.confirmAndDiscardChanges();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	public void updateContactList() {
		m_cloudCaseView.updateContactList();
	}
	
	@Override
	public void setVisible(boolean flag) {
		m_cloudCaseView.setInitialFocus();
		// Pack runs before setLocationRelativeTo so the dialog is centred using its final size.
		pack();
		validate();
		setLocationRelativeTo(m_Frame);
		super.setVisible(flag);
	}
	
	/**
	 * Returns the {@link CloudCaseManager} of this {@link CloudSenderDlg}.
	 */
	public CloudCaseManager getCloudCaseManager() {
		return m_cloudCaseManager;
	}
	
	/**
	 * Calls {@link CloudCaseView#setModelAnalyzerExportMode()} to prepare the view for exporting to ModelAnalyzer View.
	 */
	public void preselectModelAnalyzerExportOptions() {
		if(m_cloudCaseView != null) {
			m_cloudCaseView.setModelAnalyzerExportMode();
		}
	}
	
}
