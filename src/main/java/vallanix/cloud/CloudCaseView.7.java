package vallanix.cloud;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;

// This file is an excerpt of the class CloudCaseView. It holds the thumbnail creation,
// receiver e-mail checks, contact updates, size field refresh and cloud error dialogs.
// Members used here that are declared in other parts:
//   public CloudCaseView()
//   Dimension TIMELINE_DATA_PANEL_DIMS
//   public static void showGeneralCloudError(int retCode)
//   public static String[] splitReceiverEmails(String receiverEmails)
@SuppressWarnings("serial")
public class CloudCaseView extends RxPanel implements ICloudCaseView {
	
	RxTextField m_SendToField = null;
	JLabel m_IncomingAndTotalSizeField;
	JLabel m_NewCaseSizeField;
	CloudServicesProxyFacade m_CloudServices;	
	private List<CloudContact> m_contactList;
	private JCheckBox m_IncludeViewerBox;	
	private IRxApplication m_App; 
	private IImagingProxy m_ImagingProxy;
	
	
	static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
	static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
	static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
	static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
	
	JComboBox m_CadCamExportOptionsCombo;
	CloudCaseManager m_cloudCaseManager;
	CloudSenderDlg m_cloudSenderDlg;
	


	JCheckBox m_bwCompatibilityCb;
		
	
	boolean m_isInModelAnalyzerExportMode = false;
	boolean m_isTruAbutmentExport = false;

	/**
	 * Thumbnails are 28 px shorter than the timeline data panel. The value is fixed once, when the
	 * instance is created.
	 */
	final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28; 
	   
	private ImageIcon getImageThumbnail(ImageIcon imIcon, CImage cimage) {
		
		CDecodedImage cdimage = new CDecodedImage(cimage);
		return getImageThumbnail(imIcon, cdimage);
		
	}
	
	
	/**
	 * Runs up to three steps: create a thumbnail image when the CImage has neither array image
	 * data nor a transfer image, decode when no original image exists yet (image type 9 is never
	 * decoded here), then scale. A decode failure is only logged, and the method returns null when
	 * no display image is available.
	 */
	private ImageIcon getImageThumbnail(ImageIcon imIcon, CDecodedImage cdimage) {


		BufferedImage thumbnailImage = null;
		   		
		   		if((cdimage.getCImage().getArrImage()==null || cdimage.getCImage().getArrImage().length<1) 
		   		&& cdimage.getCImage().getTransferImage()==null)
		   		   	m_cloudCaseManager.generateThumbnailCImage(cdimage.getCImage());
		   		   	
		   		if(cdimage.getOrigImage() == null && cdimage.getImageType()!=9)
		   		
		   		try {
		                cdimage.decode(false);
		            }
		            catch(Exception e1) {
		                RxLogWriter.LOG.info("Error decoding thumbnail image: "+e1.getMessage());
		                RxLogWriter.LOG.error(e1);
		            }
		                
		    	
		    	double scale;
		   		BufferedImage dispImage = cdimage.getDisplayImage(true);
		    	if(dispImage!=null) {
		    		 		
		    		// ICON_HEIGHT is a double, so this does not truncate. A 200 px high display
		    		// image with ICON_HEIGHT 100 gives a scale of 0.5.
		    		scale = ICON_HEIGHT / dispImage.getHeight();
		    		thumbnailImage = ImageTools.scaleImage(dispImage, scale, 2);		    			
		    	}	    	

		   		
		   		ImageIcon thumbnailIcon = null;
		   		if(thumbnailImage!=null)
		   			thumbnailIcon = new ImageIcon(thumbnailImage);	

		   		return thumbnailIcon;
		   		
		
	}
	
	
	/**
	 * Returns an empty array when warnIfMissing is set and the field is empty or holds any
	 * ill-formed address. Without warnIfMissing, the split list is returned even if some entries
	 * are ill-formed. On an exception, whatever was assigned so far is returned.
	 */
	@Override
	public String[] getReceiverEmails(boolean warnIfMissing) {
		String[] receiverEmailsTrimmed = new String[0];
		
		// TruAbutment export always sends to the single address from setting 910, with the given
		// default when it is not set. The send-to field, validation and warnings are skipped.
		if(m_isTruAbutmentExport) {
			String truAbutmentReceiverEmail = RxSettings.getGS(910, "lab@milling-partner.example");
			receiverEmailsTrimmed = new String[1];
			receiverEmailsTrimmed[0] = truAbutmentReceiverEmail;
			return receiverEmailsTrimmed;
		}
			
		try {
			
			String receiverEmails = m_SendToField.getText();
			receiverEmailsTrimmed = splitReceiverEmails(receiverEmails);			
			List<String> unEligibleEmails = validateEmails(receiverEmailsTrimmed);			
			
			if(warnIfMissing) {
				
				if(receiverEmails.isEmpty()) {
					
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.info("Set the cloud receiver ID (email address)\n");
					receiverEmailsTrimmed = new String[0];
					
				}					
				

				if (unEligibleEmails!=null && !unEligibleEmails.isEmpty()) {
					String unEligibleEmailsMsg = "<html>" + ResBase.MSG_ENSURE_EMAILS_CORRECT_FORMAT + ":<br/>"; 
					for(String uneligibleEmail : unEligibleEmails) {
						unEligibleEmailsMsg += uneligibleEmail + "<br/>";
					}					
					unEligibleEmailsMsg += "</html>";
					
					JOptionPane.showMessageDialog(m_App.getMainFrame(), unEligibleEmailsMsg, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.info(unEligibleEmailsMsg);
					receiverEmailsTrimmed = new String[0];
				}
					
			}
					
		}
		catch(Exception E1) {

			RxLogWriter.LOG.info("Error while fetching case receivers info: "+E1.getMessage());
			RxLogWriter.LOG.catching(E1);
		}
	
		return receiverEmailsTrimmed;
	}	
	
	private List<String> validateEmails(String[] receiverEmailsTrimmed) {
		ArrayList<String> uneligibleEmails = new ArrayList<String>();			
		for(String email : receiverEmailsTrimmed) {
			if(email!=null && ! email.isEmpty()) {
				String[] emailParts = email.split("@");
				if (! email.contains("@") || emailParts.length < 2 || emailParts.length > 2 || emailParts[1].contains(".") == false) {						
					uneligibleEmails.add(email);
				}
			}
		}
		return uneligibleEmails;
	}
	
	

	@Override
	public void close(final CloudMultiCaseChain multiCaseChain) {
		
		// Contacts are saved on a background thread, so closing does not wait for the cloud
		// service calls.
		Thread contactUpdThread = new Thread(new Runnable(){
			@Override
			public void run() {
				String sendAddresses = m_SendToField.getText();
				String[] emails = splitReceiverEmails(sendAddresses);
				
				for(String sendAddress: emails) {
					
					boolean addressAlreadyInContacts = false;
					
					if (m_contactList != null) {
						for(CloudContact contact : m_contactList) {
							// Addresses match contacts without regard to case.
							if (sendAddress != null && contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(sendAddress))
								addressAlreadyInContacts = true;
							
							if (contact.isDirty()) {
								RxLogWriter.LOG.debug("Updating contact " + sendAddress);
								m_CloudServices.setOrUpdateContact(contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity(), contact.getStatus());
							}
						}
					}
					
					
					// An address is added as a new contact only if it is longer than two
					// characters and not already in the contact list.
					if (sendAddress != null && sendAddress.length() > 2 && addressAlreadyInContacts == false) {
						RxLogWriter.LOG.debug("Adding new contact " + sendAddress);
						m_CloudServices.setOrUpdateContact(null, sendAddress, null, null, 1);	
					}
				}
			}
		});
		contactUpdThread.start();

		
		// Export data for model analyzer mode is torn down before the case view is reopened.
		if(m_isInModelAnalyzerExportMode) {
			m_cloudCaseManager.tearDownCurrentExportData();
		}
		
		
		if(m_cloudSenderDlg != null)		
			m_cloudSenderDlg.dispose();
		
		if(m_cloudCaseManager != null) 
			m_cloudCaseManager.openCaseView(multiCaseChain, false);

	}
	

	
	@Override
	public void showOrderNotValid() {
		RxLogWriter.LOG.info("Order of this cloud account is not active, disabling cloud send...\n");		
		JOptionPane.showMessageDialog(this.m_App.getMainFrame(), 
				"<html>"+ResBase.MSG_ORDER_NOT_VALID_LINE1+"<br />"+ 
				ResBase.MSG_ORDER_NOT_VALID_LINE2 +"<br />"+ 
				ResBase.MSG_ORDER_NOT_VALID_LINE3 +"</html>",
				ResBase.L_TALTALOR_ONLINE,
				JOptionPane.WARNING_MESSAGE
				);
		// Revalidates the panel after the modal dialog is closed.
		this.validate();
	}

	
	
	public void showAccountSpaceFull() {
	
		RxLogWriter.LOG.info("Account space full, disabling cloud send temporarily...\n");
		JOptionPane.showMessageDialog(this.m_App.getMainFrame(), 
										"<html>"+ 
										ResBase.MSG_ORDER_ORDER_FULL_LINE1+"<br />"+
										ResBase.MSG_ORDER_ORDER_FULL_LINE2+"<br />"+
										ResBase.MSG_ORDER_ORDER_FULL_LINE3+
										"</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE
								);
		this.validate();
	}
	
	
	
	/**
	 * Sizes are calculated off the event thread, and labels are updated only through invokeLater.
	 * The lock is held only while the thread is started, not during the calculation.
	 */
	private synchronized void updateSizeFields() {
		 
		Thread updateSizeFieldThread = new Thread(new Runnable(){
			@Override
			public void run() {

				String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();
				CloudMultiCaseChain cloudMultiCaseChain = null;
				
				if(m_cloudCaseManager!=null) {
					  cloudMultiCaseChain = m_cloudCaseManager.getCurrentCaseChain();
				}
				else
					RxLogWriter.LOG.info("Cloud case mngr was not initialized yet");
				
				if(cloudMultiCaseChain == null) {

						// With no case chain, the labels are cleared. If they do not exist yet,
						// this retries up to 10 times, 200 ms apart.
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								int updatedIter = 0;
								final int iter_max = 10;
								do {							
								
									if(m_NewCaseSizeField != null && m_IncomingAndTotalSizeField != null) {
										m_NewCaseSizeField.setText("");
										m_IncomingAndTotalSizeField.setText("");
										
										m_NewCaseSizeField.validate();
										m_IncomingAndTotalSizeField.validate();
										updatedIter = iter_max;
									}
									else {
										updatedIter++;
										
										try {Thread.sleep(200);}
										catch (InterruptedException e){RxLogWriter.LOG.catching(e);}
									}
								
								} while(updatedIter < iter_max);
							}
						});
						return;
					}
								


					
					CCloudCase latestExistingCase = cloudMultiCaseChain.getLatestExistingSubCase();
					
					
					// Update cases must be defined before content sizes are calculated, and the
					// size getters below read the result of that calculation.
					m_cloudCaseManager.defineUpdateCasesUnderActiveMultiCase();
					cloudMultiCaseChain.calculateAllContentSizes(m_ImagingProxy);
    			
					long unloadedSizeBytes = cloudMultiCaseChain.getUnloadedSize();					

					long newPackageNonIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageNonIncrementalEstimation();
					long newPackageIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageIncrementalEstimation();
					long newCadCamNativeCasePackageSizeBytes = cloudMultiCaseChain.getNewCadCamNativeCasePackageEstimation();
					long newCadCamLabFilesPackageSizeBytes = cloudMultiCaseChain.getNewCadCamLabFilesPackageEstimation();
					long newCadCam3ShapePackageSizeBytes = cloudMultiCaseChain.getNewCadCam3ShapePackageEstimation();
					long newCadCamOnlySTLsPackageSizeBytes = cloudMultiCaseChain.getNewCadCamOnlySTLsPackageEstimation();

			    	
			    	boolean isReplyMode = (m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false);
					
			    	
					// The full non-incremental package is used unless in reply mode with the
					// compatibility box unchecked. Only then is the incremental estimate used.
					long newCaseSize = (
										(m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected()) || (isReplyMode == false) 
										? 
										newPackageNonIncrementalSizeBytes
										: 
										newPackageIncrementalSizeBytes
										 )
										 ;
					
					
					// The STL size is added on its own. Native, lab-file and 3Shape sizes are
					// mutually exclusive through the else-if chain.
					if(cadCamOptionSel!=null) {
					
						if(cadCamOptionSel.equals(EXPORT_TYPE_STLS)) {
							newCaseSize += newCadCamOnlySTLsPackageSizeBytes;
						}					
						
						if(cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE)) {
							newCaseSize += newCadCamNativeCasePackageSizeBytes;
						}
						else if(cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES) ){
							newCaseSize += newCadCamLabFilesPackageSizeBytes;
						}					
						else if(cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES) ){
							newCaseSize += newCadCam3ShapePackageSizeBytes;
						}					
					}
					
					// extra size added when the viewer is included in the package
					newCaseSize += ((m_IncludeViewerBox!=null&&m_IncludeViewerBox.isSelected()) ? 266034176 : 0 );
					
					String newCaseSizeStrFinal = createSizeStrWithSuitedUnits(newCaseSize);
					
					String localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes);
				 	

					// The "available" suffix needs unloaded bytes, an existing latest case, and
					// status 25, 26, 27 or 33. Status 33 always shows 0. Statuses 32 and 37 keep
					// the plain size.
					if(unloadedSizeBytes > 0 && latestExistingCase!=null && latestExistingCase.getInternalStatus()!=32 && (latestExistingCase.getInternalStatus()!=37)) {
						
						if((latestExistingCase.getInternalStatus()==25 || latestExistingCase.getInternalStatus()==27 || latestExistingCase.getInternalStatus()==26)){
							localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes) +" "+ ResBase.L_AVAILABLE;
						}						
						
						
						if((latestExistingCase.getInternalStatus()==33)){
							localSizeStr = createSizeStrWithSuitedUnits(0) +" "+ ResBase.L_AVAILABLE;							
						}						
						
						
					}
					
					// The lambda-free inner class needs an effectively final copy, because
					// localSizeStr is reassigned above.
					final String localSizeStrFinal = localSizeStr;
					
					
					cloudMultiCaseChain.getLatestSubCase();
					
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							if(m_NewCaseSizeField != null) {
								m_NewCaseSizeField.setText(newCaseSizeStrFinal);
								m_NewCaseSizeField.validate();
							}							
							if(m_IncomingAndTotalSizeField != null) {
								m_IncomingAndTotalSizeField.setText(localSizeStrFinal);
								m_IncomingAndTotalSizeField.validate();
							}
						}
					});		    		
    		}
		});
		updateSizeFieldThread.start();
	}
	
	
	/**
	 * Uses integer division, so values are truncated, not rounded. For example, 1024 shows as
	 * bytes, 1025 as "1 KB", 1048576 as "1024 KB", and 1572864 as "1 MB". Negative values show as
	 * bytes.
	 */
	private String createSizeStrWithSuitedUnits(long sizeBytes) {
		String sizeStr = ""; 
		if(sizeBytes <= 1024) {
			sizeStr = Long.toString(sizeBytes) + " " + ResBase.L_BYTES;
		}
		else if(sizeBytes <= 1024*1024) {
			sizeStr = Long.toString(sizeBytes/1024) + " " + ResBase.L_KB;
		}
		else {
			sizeStr = Long.toString((sizeBytes/1024)/1024) + " " + ResBase.L_MB;
		}
		return sizeStr;
	}	


	
	@Override
	public void setInitialFocus()
	{
		if(m_SendToField != null)
			this.m_SendToField.requestFocusInWindow();
	}

	
	/**
	 * Uses a fresh instance so callers without a view can show the same dialogs. The dialogs have
	 * no parent frame.
	 */
	public static void showCloudErrorSt(int nRes) {
		
		CloudCaseView instance = new CloudCaseView();
		instance.showCloudError(nRes);

	} 
	
	
	@Override
	public void showCloudError(int nRes) {
		
		String HTML_BEGIN = "<html>";
		String HTML_END =  "</html>";
		String HTML_BR = "<br />"; 
		
		if(nRes == 500) {
	    	JOptionPane.showMessageDialog(
										  null, 
										 new StringBuilder().append(HTML_BEGIN)
				 .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
				 .append(ResBase.E_SERVER_UNABLE_TO_PROCESS).append(" (").append(Integer.toString(nRes)).append("). ")
				 .append(ResBase.L_TRY_AGAIN_LATER).append(HTML_BR)
				 .toString(), 
				 ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	    	RxLogWriter.LOG.info("Cloud: Upload failed. Internal server error "+nRes);
	    	
	    }
	    else if(nRes == 503) {
	    	JOptionPane.showMessageDialog(
						    			  null, 
										  new StringBuilder().append(HTML_BEGIN)
										  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
										  .append(ResBase.E_CLOUD_SERVER_NOT_REACHED).append(" (").append(RxText.E_ERROR).append(" ").append(Integer.toString(nRes)).append(").").append(HTML_BR)
										  .append(ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS).append(HTML_END)
										  .toString(), 
										 ResBase.L_TALTALOR_ONLINE,
										 JOptionPane.ERROR_MESSAGE);
	    	RxLogWriter.LOG.info("Cloud: Upload failed. Service unavailable "+nRes);
	    	
	    }
		else if(nRes == -11) {
			JOptionPane.showMessageDialog(
					  null, 
					  new StringBuilder().append(HTML_BEGIN)
					  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
					  .append("Error during Cloud package creation. Please try again.").append(HTML_END)
					  .toString(), 
					 ResBase.L_TALTALOR_ONLINE,
					 JOptionPane.ERROR_MESSAGE);

			
			RxLogWriter.LOG.info("Error during Cloud package creation. "+nRes);
		}
		else if(nRes == -12) {
			JOptionPane.showMessageDialog(
					  null, 
					  new StringBuilder().append(HTML_BEGIN)
					  .append(ResBase.ERR_UPLOAD_FAILED).append(".").append(HTML_BR)
					  .append("Error occurred during Cloud upload. Please try again.").append(HTML_END)
					  .toString(), 
					 ResBase.L_TALTALOR_ONLINE,
					 JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info("Undetermined error occurred during Cloud export. "+nRes);
		}
		else {
			showGeneralCloudError(nRes);
		}		
		
	}

}
