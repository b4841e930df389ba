package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Vector;

import javafx.application.Platform;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.FxTools;
import belsatec.tools.IPermissionService;
import belsatec.tools.STLSplitter;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.PairedUnitNotConnectedException;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import renvitec.tools.ImgExporter;
import renvitec.ui.MainImageFrame;

import vallanix.cloud.CloudCaseView;
import vallanix.cloud.CloudSenderDlg;
import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.res.RxText;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;

import sellemex.cam.IRMIEventListener;
import sellemex.cloud.CloudAccountInfo;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Imaging module panel that handles the intraoral and Solanna cameras, DDX and cloud export, and
 * full-screen switching on macOS.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,
													IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener
{

	protected IImagingProxy m_ImagingProxy;
	private IResourceProxy m_ResourceProxy;
	
	protected IRxApplication m_App;
	
	protected Frame m_MainFrame;
	
	private LocalUnit m_listenedUnit = null;

	protected CPatient m_CPatient;
	protected CUser m_CUser;

	private SolannaStarter m_solannaStarter = null;
	protected CloudSenderDlg m_cloudSenderDlg = null;
	protected MainImageFrame m_ImageFrame;
	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices m_DDXServices;
	private IPermissionService m_PermissionService;

	IRMIEventListener m_RMIEventListener = null;
	Process m_IntraCamProcess;

	/**
	 * volatile because these flags are written and read by different threads.
	 */
	public volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;


	public IRMIEventListener getIntraIRMIEventListener() {
		return m_RMIEventListener;
	}

	
	/**
	 * Sends the shutdown event to the camera process.
	 * @return false if the event could not be delivered
	 */
	public boolean sendCamRMIShutdown() {
		boolean bRet=true;
		try {
			// Any exception, including a NullPointerException when no listener is set, is reported
			// as false.
			m_RMIEventListener.eventReceived(1);
		}
		catch (Exception ex) { bRet = false; }
		return bRet;
	}

	public void sendRMICommand(int event) throws Exception {
		m_RMIEventListener.eventReceived(event);
	}


	public void clearCamStatusFlag() {
		m_IntraCamActive = false;
		m_IntraCamLaunching = false;
	}


	public InputStream getIntraCamProcErrorStream() {
		InputStream errStream = m_IntraCamProcess.getErrorStream();
		return errStream;
	}


	@Override
	public void onCaptureCam() {
		// The flag is set before the capture thread starts, so repeated calls only log until
		// clearCamStatusFlag resets it.
		if (!m_IntraCamActive) {
			m_IntraCamActive = true;
			
			Thread capThread = new Thread(new Runnable() {
				public void run() {
					onCaptureCamThread();
				}
			});

			capThread.start();

		}
		else
		{
			RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam process already running or trying to start");
		}

	}


	public void onSolannaVision() {
		try {
			// A missing starter is reported through the generic Solanna error message.
			if (m_solannaStarter == null) {
				throw new SolannaStarterException("Solanna starter is not initialized, cannot start stream--maybe port conflict earlier");
			}
		
			// Notify the starter that the Solanna camera was activated
			m_solannaStarter.handleUnitEvent(m_listenedUnit,
					new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED));
		} catch (PairedUnitNotConnectedException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_NO_UNIT,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		} catch (CameraNotFoundException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_NO_CAMERA,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		} catch (IOException | SolannaStarterException e) {
			RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
			JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_INIT_SOLANNA_FAILED_GENERIC,
															RxText.E_ERROR, JOptionPane.OK_OPTION);
		}

	}


	DDXExportViewController controller;
	public void onDDXExport() {
		if (m_DDXServices == null) {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, 
					ResImg.L_TB_H_DDX_EXPORT, JOptionPane.OK_OPTION);
			return;
		}
		
		String title = ResResource.L_DDX_DIALOG;
		String appKey=null;
		String appPrvKey=null;
		CUser currentUser = m_App.getCurrentUser();
		// With no current user the key checks are skipped and the export view still opens.
		if (currentUser != null) {
			appKey = currentUser.getCPerson().getDDXPublicKey();
			appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

			boolean bSetKeys=false;
			// Keys are passed to the service only if both are non-null and longer than 20
			// characters; otherwise keys already held by the service decide.
			if ((appPrvKey!= null) && (appKey!=null) && (appPrvKey.length() > 20) && (appKey.length() > 20)) { bSetKeys=true; }
			if (bSetKeys) { 
				m_DDXServices.setUserKeys(appKey, appPrvKey);
				title = title += " ("+currentUser.getFirstName() + " " + currentUser.getLastName() + ")";
			}
			if (!m_DDXServices.bAreKeysSet()) {
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, 
						ResImg.L_TB_H_DDX_EXPORT, JOptionPane.OK_OPTION);
				return;				
			}
		}


		m_ImageFrame.getImageCount();
		LinkedList<CDecodedImage> imgList = m_ImageFrame.getImageList();
		boolean bEmpty = imgList.isEmpty();
		int imageCntInFrame = m_ImageFrame.getImageCount();
		ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
		LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[imageCntInFrame];
		
		if ((imgList.size() != 0) || (bEmpty != true)) {
			for (int i = 0; i < imageCntInFrame; i++) {	
				CDecodedImage dImg = imgList.get(i);
				CImage img = dImg.getCImage();
				
				imageInfos[i]= img.getImageInfo();
				imageAttribs[i] = img.getAttributes();
			}
		}

		DDXViewFactory viewFactory =  new DDXViewFactory(m_DDXServices, m_App);
		if(controller != null){
			// The previous export view's stage is closed on the FX thread before a new view
			// replaces controller.
			Platform.runLater(() -> viewFactory.closeStage(controller.getStage()));

		}

			controller = viewFactory.showDDXExportView();


		// Write the files on a background thread as this may take a while
		Thread imageWriterThread = new Thread( new Runnable() {
			public void run() {
				try {
					fetchFilesForDDXExport();
				}
				catch (Exception ex) {
					RxLogWriter.LOG.debug(ex);
				}
			}
		});

		imageWriterThread.start();

	}

	
	/**
	 * Writes the viewed images to the DDX export folder and passes the
	 * resulting files to the export view.
	 */
	public void fetchFilesForDDXExport() {
		LinkedList<CDecodedImage> imagesToExport = null;
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		
		imagesToExport = m_ImageFrame.getViewedImages(openImages);
		int n = 1;

		int numImages = imagesToExport.size();
		String[] fileNames = new String[numImages];
		ImageInfo[] imageInfos = new ImageInfo[numImages];
		LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];
		String imgFolder =  DDXTools.getDDXExportFolder();
		String fileName=null;
		int iNum=-1;
		
		for (CDecodedImage cdimage : imagesToExport) {
			String format = "jpg";

			// A copy, so setting the exported file size does not change the open image's info.
			ImageInfo imgInfo = new ImageInfo(cdimage.getImageInfo());
			
			CPatient cpatient = m_CPatient;
			CPerson operator = ExportTools.getOperatorForImage(m_ResourceProxy, imgInfo);

			CImage cimage = cdimage.getCImage();
			LinkedList<CImplant> implants = cimage.getImplants();
			
			ImageView paintView = new ImageView(cdimage);				
			paintView.setShowAnnotationsMode(true);
			paintView.setShowMeasurementsMode(true);
			STLSplitter stlSplitter = m_ImageFrame.getSTLSplitter();

			if ((implants != null) && (implants.size() > 0)) {
				Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();

				double pixelSize = cimage.getCalibScale();
				if (implants != null) {
					for (CImplant imp : implants) {
						// Deleted implants are not drawn.
						if (!imp.isDeleted()) {
							ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
							
							// attach the voxel data of the implant's STL source
							String stlSource = imp.getImplant().getSourceFile();
							// Implants without an STL source are drawn without voxel data.
							if (stlSource != null)
								implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));

							implantShapes.add(implant);
						}
					}
				}

				paintView.updateImplants(implantShapes);
			}

			int exportType = 0;
			
			fileName = DDXTools.createImageFileName(imgInfo, cimage.getAttributes());		
			Component source = this;
			
			// n++ passes the 1-based position of this image among numImages; it advances for every
			// image, written or not.
			String path = ImgExporter.exportImage(source, imgFolder, fileName, cdimage, numImages, n++, 
					exportType, false, format, m_ImagingProxy, 
					false, false, false,
					cpatient, operator, paintView, true);
			
			if (path != null) {
				// iNum advances only for images that were written, so the arrays stay packed from
				// index 0 and trailing slots remain null when some exports fail.
				iNum++;
				File file = new File(path);
				// The copied info records the size of the written file, not of the source image;
				// the length is cast to int.
				imgInfo.setImageSize((int) file.length());
				
				fileNames[iNum] = path;
				imageInfos[iNum] = imgInfo;
				imageAttribs[iNum] = cimage.getAttributes();
			}
		}


		// controller is the export view most recently opened by onDDXExport; this runs on the
		// writer thread.
		controller.setFileNames(imageInfos, fileNames);


	}

	
	public void onSmileDesignZipExport(LinkedList<CDecodedImage> imageList, String targetFileName, boolean sendAsProcessed) {
		
		// A stub sender dialog with no account info; it is never shown and is used only for its
		// case manager to build the package.
		CloudSenderDlg cloudSenderDlgStub = new CloudSenderDlg(m_CUser, m_App, 
				m_MainFrame, /* accInfo */null, false);

		cloudSenderDlgStub.initCloudCaseManager();
		
		cloudSenderDlgStub.getCloudCaseManager().createSmileDesignNonCloudPackage(imageList, targetFileName,
				sendAsProcessed);
		
	}
	
	
	public void onCloudExport() {
		onCloudExport(m_ImageFrame.getImageList(), false);
	}

	
	boolean m_CloudDlgIniting=false;
	JOptionPane m_notd = null;
	JDialog m_optionalWaitCloudInit;


	public synchronized void onCloudExport(LinkedList<CDecodedImage> imageList, boolean isSmileDesignExport) {
		
		if ( ! m_PermissionService.authorizedForExport())
			return;
		
		// Starts a new attempt only if none is initializing and no sender dialog is currently
		// visible.
		if ((m_CloudDlgIniting == false) && ((m_cloudSenderDlg == null) || (m_cloudSenderDlg.isVisible() == false))) {
			if (m_CloudServices == null) {
				m_CloudServices = m_App.getCloudServices();

				if (m_CloudServices == null) {
					RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
					return;
				}
			}
			
			// Set before the worker starts so further calls are refused until the dialog is shown
			// or the attempt ends; the method is synchronized, so the check and the set cannot
			// interleave.
			m_CloudDlgIniting = true;

			Thread authAndDialogThread = new Thread(new Runnable() {
				public void run() {
					boolean dialogOpenWaiting = false;
					
					try {
						Thread optionalImportDlgThread = new Thread() {
							public void run() {
								// Tooltips stay off while the modal wait dialog is visible and are
								// turned back on once it is hidden.
								ToolTipManager.sharedInstance().setEnabled(false);

								m_notd = new JOptionPane(ResApp.L_INITIALIZING, JOptionPane.INFORMATION_MESSAGE, 
									JOptionPane.OK_CANCEL_OPTION, /* icon */null,  new String[] { ResImg.L_CANCEL });

								m_optionalWaitCloudInit = m_notd.createDialog(XRayModule.this, ResImg.L_CLOUD_EXPORT);

								// The dialog cannot be closed from its title bar, and because it
								// is modal, setVisible(true) blocks this helper thread until the
								// dialog is hidden by the worker or the user presses Cancel.
								m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
								m_optionalWaitCloudInit.setModal(true);
								m_optionalWaitCloudInit.setVisible(true);

								ToolTipManager.sharedInstance().setEnabled(true);
							}
						};
						
						// show a cancellable wait dialog while connecting to the cloud
						optionalImportDlgThread.start(); 

						CUser currentUser = m_App.getCurrentUser();
						boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);

						if (loginAndKeysOk &&
							 m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName()) ) {

							CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
							CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
							// Cloud actions count as enabled only when a response exists and its
							// "Actions_Enabled" header is true.
							boolean cloudActionsEnabled = (response != null)
									&& HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");

							if (accInfo == null) {
								RxLogWriter.LOG.info("onCloudExport(): Account info null.");
								
								// With no account info, an error is shown only for a received
								// response whose status is not 200; a missing response is only
								// logged.
								if ((response == null) || (response.getHttpStatusCode() != 200)) {
									if (response != null) {
										CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
									}
									else RxLogWriter.LOG.info("XRayModule.onCloudExport: Cloud response not available");
								}
							}
							else if ( ! cloudActionsEnabled) {
								CloudCaseView.showCloudActionsNotEnabled();
							}
							// require additional authentication before creating a case
							else if ( ! CloudCaseManager.checkExtraAuthentication(m_App, m_CUser) ) {
								RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
								// don't display cloud case creation.
							}
							else {
								m_cloudSenderDlg = null;
								m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_MainFrame, accInfo, false);
								m_cloudSenderDlg.initCloudCaseManager();
								CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();

								// package copies of the images, not the open images themselves
								LinkedList<CDecodedImage> transientCDImagelist = new LinkedList<>();
								
								for (CDecodedImage cdimage: imageList) {
									CDecodedImage cloneImage = cdimage.cloneImage();
									try {
										byte[] arrImage = cdimage.getCImage().getArrImage();
										cloneImage.getCImage().setImageArr(arrImage);

										BufferedImage processedImage = cdimage.getProcessedImage();
										cloneImage.setProcessedImage(processedImage);
										
										LinkedList<CAnnotation> cannosClone = cdimage.getCImage().cloneCAnnotations(true);
										cloneImage.getCImage().setCAnnotations(cannosClone);																		
									}
									catch (Exception e) { RxLogWriter.LOG.info("Cloud exception while cloning 2D image: "+e.getMessage()); }

									transientCDImagelist.add(cloneImage);
								}


								cloudCaseManager.init2DCloudPackage(transientCDImagelist, isSmileDesignExport);

								if (accInfo.getOrderStatus() == 0)
									RxLogWriter.LOG.info("Cloud order status inactive");

								dialogOpenWaiting = true;

								// open the cloud dialog on the EDT
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										try {
											if (m_optionalWaitCloudInit != null)
												m_optionalWaitCloudInit.setVisible(false);

											boolean continueToDlg = true;

											if (m_notd != null) {
												Object returnVal = m_notd.getValue();
												// a set value means the user pressed Cancel in the wait dialog
												if ((returnVal != null) && (returnVal != JOptionPane.UNINITIALIZED_VALUE)) {
													continueToDlg = false;
												}
											}

											if (m_cloudSenderDlg != null) {
												// A dialog that is no longer displayable, or a
												// cancelled wait, drops the sender dialog instead of
												// showing it.
												if ((continueToDlg) && (m_cloudSenderDlg.isDisplayable())) {
													m_cloudSenderDlg.setVisible(true);
												}
												else {
													RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
													m_cloudSenderDlg = null;
												}
											}
										}
										catch (Exception e) {
											RxLogWriter.LOG.catching(e);
										}
										finally {
											// The EDT task owns clearing the re-entry flag once it
											// has been posted, so the flag stays set until the
											// dialog has been shown or dropped.
											m_CloudDlgIniting = false;
										}
									}
								});
								
								// This runs on the worker thread right after the EDT task is
								// queued, so it may take effect before or after the dialog becomes
								// visible.
								m_cloudSenderDlg.updateContactList(); // may come in to
																			// effect after
																			// having been
																			// set visible

							}
						}
					} catch (Exception e) {
						RxLogWriter.LOG.error("Failed to launch Cloud dialog: " + e.getMessage());
						m_CloudDlgIniting = false;
					} finally {
						// always close the wait dialog
						if (m_optionalWaitCloudInit != null)
							m_optionalWaitCloudInit.setVisible(false);

						// unless the EDT task clears the flag, clear it here
						if ( ! dialogOpenWaiting)
							m_CloudDlgIniting = false;

					}
				}
			});

			authAndDialogThread.start();

		}
		else
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
	}


	@Override
	public String exportStlOrProfaceToCloudPackage(String path, CImage image, String filenameBase,
												   boolean isViewerPackage) {
		// Always returns null; this module writes no STL or face data into cloud packages.
		return null;
	}


	@Override
	public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase,
														boolean anonymize) {
		// Always returns null; this module adds no 3D exports to cloud packages.
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), 
												true, /* passwordRequired */pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT,
												RxText.T_ERR_APPROVAL, true, false);

		CUser cuser = approveDlg.getApproval(this);
		return cuser;
	}


	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient,
								   String infoFileWithoutSuffix, boolean anonymizeNameOnly,
								   String caseDescription, CUser user) {

		// A null user gives a null operator in the info file.
		CPerson operator = (user == null) ? null : user.getCPerson();
		// The info file path is the given base name plus ".txt".
		String infofilePath = infoFileWithoutSuffix+".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file "+infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator,
								infofilePath, false, anonymizeNameOnly, caseDescription);
	}


	@Override
	public void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage,
								 File targetImgFolder, String fileName, boolean useProcImage, boolean anonymizeNameOnly) {

		ImgExporter.exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), app.getCurrentUser(), 
				app, cdImage, targetImgFolder.getPath(), fileName, useProcImage, false, anonymizeNameOnly);			

	}


	//----------------- macOS full-screen handling -----------------

	boolean m_WasInFullScreenMode = false;
	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;

	protected void enterWindowedModeIfOnMac( ) {
		if ( ! UITools.isMac())
			return;

		RxLogWriter.LOG.info("XRayModule: enter windowed mode for OS X");

		m_WasInFullScreenMode = false;

		// Full screen is left only if it is active, and that is remembered so it can be restored
		// later; runAndWait returns after the FX thread has applied the change.
		if (m_App.isSetFullScreenMode()) {
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(false));
			m_WasInFullScreenMode = true;
		}
	}


	protected void enterFullScreenModeIfOnMac( ) {
		if ( ! UITools.isMac())
			return;

		// Restores full screen only if enterWindowedModeIfOnMac left it; on other platforms both
		// methods do nothing.
		if (m_WasInFullScreenMode) {
			RxLogWriter.LOG.info("XRayModule: enter full screen mode for OS X");
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(true));
		}
	}


}
