package vallanix.cloud;
import java.awt.Dimension;
import java.awt.Frame;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.patient.PatientSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class CloudCaseView extends RxPanel implements ICloudCaseView {
    private IRxApplication m_App;
    private JRadioButton m_SendAsEmailLink;
    private JRadioButton m_SendToMobile;
    private JRadioButton m_SendToAnotherRomexis;
    
    //SD project
    static final String EXPORT_SD_PROJECT_TO_SD = ResBase.L_SEND_SD_PROJECT;
    static final String EXPORT_SD_IMAGE_AS_IS = ResBase.L_SEND_IMAGE_AS_SHOWN;
    JComboBox m_SDExportOptionsCombo;
    
    //CAD/CAM export types
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
    JComboBox m_CadCamExportOptionsCombo;
    
    boolean m_isCaseViewMode = false;
    JCheckBox m_bwCompatibilityCb;
    
    //2D image export formats
    static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN + " (PNG)";
    static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN + " (DICOM)";
    static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
    JComboBox m_ExportFormatCombo;
    
    public static void showCloudActionsNotEnabled() {
	JOptionPane.showMessageDialog(null, 
		"<html>" + ResBase.MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE + "<br />" + ResBase.L_TRY_AGAIN_LATER + "</html>", 
		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Maps an HTTP status code to a user message and logs it. Codes not listed here get a generic
     * login-failed message that includes the code.
     */
    public static void showGeneralCloudError(int retCode) {
	final String HTML_BEGIN = "<html>";
	final String HTML_END = "</html>";
	final String HTML_BR = "<br />";
	
	// 307 = temporary redirect, server under maintenance
	if (retCode == 307){
	    JOptionPane.showMessageDialog(
		    null, 
		    ResBase.L_SERVER_UNDER_MAINTENANCE + ". " + 
		    ResBase.L_CHECK_TALTALOR_ONLINE + ".",
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	    
	}
	else if (retCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
	    JOptionPane.showMessageDialog(
		    null, 
		    RxText.E_LOGIN_FAILED + ". " + 
		    ResBase.L_WRONG_CREDENTIALS,
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_FORBIDDEN){
	    // HTML lets the denial reason and the server/port hint show on separate lines.
	    JOptionPane.showMessageDialog(
		    null, 
		    new StringBuilder().append(HTML_BEGIN).
		    		append(RxText.E_LOGIN_FAILED).append(". ").
		    		append(ResBase.L_SERVER_DENIED).append(" (").append(retCode).append(").").
		    		append(HTML_BR).
		    		append(ResBase.L_CHECK_SERVER_AND_PORT).append(".").
		    		append(HTML_END).toString(),
		    		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
	    JOptionPane.showMessageDialog(
		    null, 
		    ResBase.E_SERVER_UNABLE_TO_PROCESS + " " +
		    "(" + Integer.toString(retCode) + "). " + 
		    ResBase.L_TRY_AGAIN_LATER,
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Internal server error " + retCode);
	}
	else if (retCode == HttpURLConnection.HTTP_UNAVAILABLE){
	    // The status code is shown next to the unreachable-server message, with a cabling hint on
	    // the next line.
	    JOptionPane.showMessageDialog(
		    null, 
		    new StringBuilder().append(HTML_BEGIN).
		    		append(ResBase.E_CLOUD_SERVER_NOT_REACHED).append(" ").
		    		append("(").append(RxText.E_ERROR).append(" ").append(Integer.toString(retCode)).append(")").append(".").
		    		append(HTML_BR).append(ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS).
		    		append(HTML_END).toString(),
		    		ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Service unavailable " + retCode);
	}
	else {
	    JOptionPane.showMessageDialog(
		    null, 
		    RxText.E_LOGIN_FAILED + " " +
		    "(" + RxText.E_ERROR + " " + Integer.toString(retCode) + ")",
		    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
	    RxLogWriter.LOG.info("Cloud: Login failed. Error code " + retCode);
	}
    }
    
    @Override
    public void populateSendingProgPanel(CCloudMultiCase cloudMultiCase) {
	// The info dialog and the preference lookup run on a separate thread, so this method returns
	// without waiting for the user to close the dialog.
	Thread infoThread = new Thread(new Runnable() {
	    
	    @Override
	    public void run() {
		String HIDE_CASE_SENT_INFO = "Romexis.Cloud.HideCaseSentInfo";
		// The node name comes from the anonymous Runnable's class name plus the user's person ID,
		// or "0" when no user is set, so each user keeps their own "don't show" choice.
		String prefNamePerUser = this.getClass().getName() + (m_CUser != null ? "" + m_CUser.getPersonID() : "0");
		Preferences prefs = Preferences.userRoot().node(prefNamePerUser);

		//check if message is to be shown or not
		String hideBooleanStr = prefs.get(HIDE_CASE_SENT_INFO, Boolean.toString(true));
		Boolean hideBooleanSelection = Boolean.parseBoolean(hideBooleanStr);
		JCheckBox dontShowThisCB = new JCheckBox(" " + ResBase.MSG_DONT_SHOW_DLG_NEXT_TIME);
		dontShowThisCB.setOpaque(false);
		if(hideBooleanSelection == false){
		    try{
			// Short pause before the dialog is shown. An interrupt only cuts the wait short and is
			// logged.
			Thread.sleep(200);
		    }
		    catch(InterruptedException e){
			RxLogWriter.LOG.catching(e);
		    }


		    String caseUploadedLabel = "<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_MONITOR_PROCESS + "</html>";

		    JPanel infoPanel = PanelFactory.createEmptyPanel(1);
		    infoPanel.setFont(JOptionPane.getRootFrame().getFont());

		    JLabel textlabel = new JLabel(caseUploadedLabel);
		    if (UITools.isSmileDesignStandalone()) {
			textlabel = new JLabel("<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_YOU_MAY_CLOSE_DIALOG);
		    }

		    infoPanel.add(PanelFactory.createFillerY(5));
		    infoPanel.add(textlabel);
		    infoPanel.add(PanelFactory.createFillerY(7));
		    infoPanel.add(dontShowThisCB);

		    try{
			JOptionPane.showMessageDialog(null, infoPanel, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
		    } catch (Exception err){
			RxLogWriter.LOG.info("Failed to show 'Case sent' dialog... " + err.getMessage());
		    }

		    boolean isSelected = dontShowThisCB.isSelected();
		    // Leaving the box unticked stores "false", so the dialog shows again next time.
		    // Ticking it stores "true" and suppresses the dialog from then on.
		    prefs.put(HIDE_CASE_SENT_INFO, Boolean.toString(isSelected));

		}
	    }
	});
	
	infoThread.start();
    }



    @Override
    public void showQuotaExceeded() {
	JOptionPane.showMessageDialog(m_Frame, ResBase.L_CLOUD_QUOTA_EXCEEDED, ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }


    @Override
    public void showReceiverInactive(String receiverEmail) {
	JOptionPane.showMessageDialog(m_Frame, 
	"<html>" + receiverEmail + "<br />" + ResBase.MSG_RECEIVER_INACTIVE + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }
    
    
    @Override
    public void showReceiverQuotaExceeded(String receiverEmail) {
	JOptionPane.showMessageDialog(m_Frame, 
		"<html>" + 
		receiverEmail + "<br />" +
		ResBase.MSG_RECEIVER_QUOTA_EXCEEDED + "<br />" +  
		ResBase.MSG_CAN_STILL_SEND + 
		"</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
    }

    
    @Override
    public void showNoApprovalToExport() {
	JOptionPane.showMessageDialog(m_Frame, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
    }
    
    
    @Override
    public void showCloudAccountMissing(String receiverEmail) {
	// The resource string's own html tags are stripped so it can sit inside the single html block
	// built below, after the receiver address.
	String msgBase = ResBase.ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING.replace("<html>", ""); 
	msgBase = msgBase.replace("</html>", "");
	
	JOptionPane.showMessageDialog(m_Frame, "<html>" + receiverEmail + "<br />" + msgBase + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }
    
    
    @Override
    public void showCaseExportFailed(int nRet) {
	JOptionPane.showMessageDialog(m_Frame, ResBase.ERR_UPLOAD_FAILED + " (" + RxText.E_ERROR + " " + Integer.toString(nRet) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
    }
    
    boolean m_newCaseContains3D = false;
    boolean m_newCaseContainsSD = false;
    boolean m_newCaseContainsCADCAM = false;
    boolean m_newCaseContainsModelAnalyzer = false;
    
    @Override
    public void updateCaseRelatedGUIComponents(CloudMultiCaseChain cloudMultiCaseChain) {
	boolean contains3d = false; 
	boolean containsSD = false;
	boolean containsCADCAM = false;
	boolean containsMA = false;
	
	// All four flags stay false unless the chain's latest multicase exists and is still being
	// built.
	if(cloudMultiCaseChain != null){
	    CCloudMultiCase latestMultiCase = cloudMultiCaseChain.getLatestMulticase();

	    if(latestMultiCase != null && latestMultiCase.isBeingBuilt()){
		ArrayList<CCloudCase> cloudCases = latestMultiCase.getSubCases();
		if(cloudCases != null && !cloudCases.isEmpty()){
		    for(CCloudCase cloudCase : cloudCases){
                        // Any one subcase is enough to set a flag. For 3D, it counts if the
                        // subcase has 3D data or content, a non-empty surface model list, or a 3D
                        // image.
                        contains3d = contains3d         || cloudCase.has3dData() 
                                                        || cloudCase.has3dContent() 
                                                        || 	
                                                        (
                                                        cloudCase.getSurfaceModels() != null && 
                                                        !cloudCase.getSurfaceModels().isEmpty()
                                                        ) ||
                                                        (
                                                        cloudCase.getImage3D() != null
                                                        );
                        containsSD = containsSD         || cloudCase.isSmileDesignCase();
                        containsCADCAM = containsCADCAM || cloudCase.isCadcamCase();
                        containsMA = containsMA         || cloudCase.isModelAnalyzerCase();
		    }
		}
	    }
	}
	
	// The flags are stored before the refresh calls below run.
	m_newCaseContains3D = contains3d;
	m_newCaseContainsSD = containsSD;
	m_newCaseContainsCADCAM = containsCADCAM;
	m_newCaseContainsModelAnalyzer = containsMA;
	
	updateSizeFields();
	setSpecialSendOptionsEnabled();
	populateCaseToView(cloudMultiCaseChain, m_isCaseViewMode);
	
	// A null chain falls back to the welcome screen once the rest of the view has been refreshed.
	if(cloudMultiCaseChain == null){
	    showWelcomeScreen();
	}
    }
    
    @Override
    public String getNotesAreaText(){
	if(m_NotesTextArea != null){
	    return m_NotesTextArea.getText();
	}
	return "";
    }
    
    @Override
    public boolean isSendAsEmailLink() {
	// In Smile Design standalone mode the e-mail link is always reported as selected, whatever the
	// radio button says.
	boolean isSDStandalone = UITools.isSmileDesignStandalone();
	return isSDStandalone || (m_SendAsEmailLink != null && m_SendAsEmailLink.isSelected());
    }
    
    @Override
    public boolean isSendToMRomexis() {
	return m_SendToMobile != null && m_SendToMobile.isSelected();
    }

    @Override
    public boolean isSDsendMainImageElink() {
        String sdOptionSel = (String) m_SDExportOptionsCombo.getSelectedItem();
        
	boolean isSDStandalone = UITools.isSmileDesignStandalone();
        // Sending the image as shown needs both the image-as-is option and either the e-mail link
        // or standalone mode.
        return (m_SendAsEmailLink.isSelected() || isSDStandalone) && sdOptionSel.equals(EXPORT_SD_IMAGE_AS_IS);
    }

    @Override
    public boolean isSDsendProjectElink() {
        String sdOptionSel = (String) m_SDExportOptionsCombo.getSelectedItem();
        return sdOptionSel.equals(EXPORT_SD_PROJECT_TO_SD);
    }

    @Override
    public boolean isIncludeViewerBox() {
	return (m_IncludeViewerBox != null && m_IncludeViewerBox.isSelected());
    }
    
    public boolean isElinkOriginalFormat(){
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	// Original format only counts when the e-mail link is chosen. The combo value alone is not
	// enough.
	return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_IN_ORIGINAL_FORMAT);
    }

    @Override
    public boolean isSendAsDicom(){
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	// DICOM output is likewise tied to the e-mail link being selected.
	return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_AS_PROCESSED_DCM);
    }

    @Override
    public boolean isSendAsProcessedPng(){
	String image2dFormatOptionSel = (String) m_ExportFormatCombo.getSelectedItem();
	boolean sendElinkAsPng = image2dFormatOptionSel.equals(SEND_AS_PROCESSED_PNG);
	boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
	boolean sendToMobileSelected = m_SendToMobile.isSelected(); //for mobile "as processed" is the only option
	// Sending to mobile always means processed PNG. For the e-mail link it depends on the format
	// combo.
	return sendToMobileSelected || (sendAsElinkSelected && sendElinkAsPng);
    }
    
    @Override
    public boolean isSendCadcamCase() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	// Sending to another Romexis always sends the CAD/CAM case, whatever the combo shows.
	// Otherwise only the native-case option does.
	return m_SendToAnotherRomexis.isSelected() || cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE);
    }
    
    
    @Override
    public boolean isSendOnlyCadcamLabFiles() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	// Lab-file-only export applies only to the e-mail link.
	return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES);
    }
    
    
    @Override
    public boolean isSendOnlyCadcam3ShapeFiles() {
	String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
	return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES);
    }
    
    
    ICloudPackageInputHandler m_cloudInputHandler;
    
    @Override
    public void setInputHandler(ICloudPackageInputHandler cloudInputHandler) {
	m_cloudInputHandler = cloudInputHandler;
	// The handler gets a back reference to this view. Passing a null handler throws a
	// NullPointerException here.
	m_cloudInputHandler.setParentView(this);
    }


    Frame m_Frame;
    JTextArea m_NotesTextArea;
    private JCheckBox m_IncludeViewerBox;
    private CUser m_CUser;
    
    @Override
    public boolean isBwCompatibilitySelected() {
	return m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected();
    }


    @Override
    public CPatient selectExistingPatient(
	    LinkedList<Person> possibleReceiverss) {
	PatientSelectionDlg patientSelectionDlg = 
		new PatientSelectionDlg(m_Frame, m_App.getResourceProxy(), true);
	
	patientSelectionDlg.setTableData(possibleReceiverss);
	patientSelectionDlg.setVisible(true);
	
	// Any result other than OK, including closing the dialog, returns null, meaning no patient was
	// chosen.
	if(patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION){
	    return patientSelectionDlg.getSelectedPatient();
	}
	
	return null;
    }
    

    
    /**
     * Setting minimum, maximum, preferred and current size to the same value pins the component,
     * so layout managers can neither stretch nor shrink it.
     */
    void setComponentSizes(JComponent component, Dimension dims){
	component.setMinimumSize(dims);
	component.setMaximumSize(dims);
	component.setPreferredSize(dims);
	component.setSize(dims);
    }
    
    /**
     * Returns null for null input. Empty or blank input yields an empty array. If splitting
     * throws, the addresses collected so far are still returned.
     */
    public static String[] splitReceiverEmails(String receiverEmails){
	if(receiverEmails == null){
	    return null;
	}
	
	ArrayList<String> recEmailsTrimmed = new ArrayList<String>();
	try{
	    String regexDelimiters = "\\s+|,\\s*|\\;\\s*";
	    // Pipes are turned into semicolons first, so "|" works as a delimiter too. The regex then
	    // splits on runs of whitespace, or on a comma or semicolon plus any spaces after it.
	    String[] recEmails = receiverEmails.trim().replace("|", ";").split(regexDelimiters);

	    for(int i=0; i< recEmails.length; i++){
		String email = recEmails[i].trim();
		RxLogWriter.LOG.debug("Receiver " + i + ": " + email);
		if(email == null || email.length() <= 4){
		    RxLogWriter.LOG.info("Split receiver generated inproper email: " + (email != null ? email : "null"));
		} 
		else{
		    recEmailsTrimmed.add(email);
		}
	    }
	}
	catch(Exception e){
	    RxLogWriter.LOG.info("Split receiver ended in error: " + e.getMessage());
	}

	String[] listOut = new String[recEmailsTrimmed.size()];
	listOut = recEmailsTrimmed.toArray(listOut);
	
	return listOut;
    }
    
    
    public static void main(String  argh[]){
	// The last address appears twice on purpose. Both copies are kept, because the split does not
	// remove duplicates.
	String receiverEmails = "test@email.xom, test2@email.xom; test3@email.xom test4@email.xom|test4@email.xom";
	String[] recEmails = splitReceiverEmails(receiverEmails);
	for(String email : recEmails){
	    RxLogWriter.LOG.debug(email);
	}
    }

    int PREVIEW_IMAGES_PER_TIMELINE_ROW = 6;
    class CloudTimelineEntry extends JPanel{
	ArrayList<CCloudCase> subCases;
	int elementHeight = 0;
	int ownerIndication = 1;

	/**
	 * The ownerIndication argument replaces the default of 1 before init() runs.
	 */
	public CloudTimelineEntry(ArrayList<CCloudCase> cases, int ownerIndication){
	    subCases = cases;
	    this.ownerIndication = ownerIndication;
	    init();
	}

	
    }
}
