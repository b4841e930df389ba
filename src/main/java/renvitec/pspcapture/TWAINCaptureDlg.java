/*
 * Runs a TWAIN capture session for one patient by launching TwainLoader.jar in a separate JVM and
 * importing the images it reports. The constructor builds the GUI and starts the scanner thread,
 * which blocks until the external process exits. It then reads a semicolon list from
 * twainfiles.txt in the temp directory and calls imageReady once per listed file. imageReady saves
 * the image with the panel's tooth mask and orientation, places it in the selected template slot
 * and moves the selection to the next free slot. The current template image, its image control and
 * its plan image are kept together, and both the scanner thread and mouse clicks on the study
 * preview change them.
 */
package renvitec.pspcapture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import pelvanex.TwainSource;

/**
 * Allows user to capture a set of images via Twain to the specified study.
 */

public class TWAINCaptureDlg extends PspCaptureDlg implements IImageParamListener
									 {
	
	private ToothRangePanel m_ToothRangePanel;
	private OrientationPanel m_OrientationPanel;

	private RxTextField m_ImageCntField;
	private StudyCaptureFrame m_StudyFrame;
	private CTemplate m_CTemplate;
	/**
	 * Volatile because imageReady writes it on the scanner thread and changeSingleSelection writes
	 * it on the event thread.
	 */
	private volatile CTemplateImage m_CurrentTemplateImage;
	private volatile ImageControl m_SelectedImageCtrl; // correlates with m_CurrentTemplateImage
	private volatile PlanImage m_CurrentPlanImage; // correlates with m_CurrentTemplateImage
	private final int m_PrimaryToothMask;
	private volatile CImagingPlan m_CImagingPlan;
	/**
	 * Exposure order of the last slot set up by setNextExpParams; selectNextExp passes it to
	 * getNextFree when searching for the next slot.
	 */
	private volatile int m_CurrentExp;
	private volatile boolean m_IsDirty;
	/**
	 * True only while setNextExpParams pushes a slot's orientation into the panel, so
	 * orientationChanged ignores that echo and does not rotate the saved image.
	 */
	private volatile boolean m_InSetExpParams;
	
	/**
	 * imageReady appends m_SavedImage here after each file it handles, unless placing it into the
	 * study fails first.
	 */
	private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	/**
	 * Number of files handled so far. The next info file is numbered m_ImageCnt + 1, and so is the
	 * studyorder argument given to the loader.
	 */
	private volatile int m_ImageCnt;
	Frame m_MainFrame;
	/**
	 * Per-image info file names are prefix + person ID + "_" + n + ".txt"; for person 42 the first
	 * is "twainfiles_42_1.txt".
	 */
	private static String m_FilesInfoPrefix = "twainfiles_";
	
	private TwainSource m_ts;
	
	/**
	 * Fields are set before create_GUI because it reads m_CStudy. The scanner is started before
	 * the first slot is picked. With m_ImageCnt at 0 and the dialog not yet shown, initNextExp
	 * only registers the window adapter here.
	 */
	public TWAINCaptureDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient, boolean isPregnant, 
			int primaryToothMask, CWorklistEntry worklistEntry, CUser cuser, int clientWsID, CStudy cstudy,  
			CImagingPlan cimagingPlan, boolean bDicomLicensed, TwainSource ts) {
		
		super(frameOwner, title, imagingProxy, cpatient, isPregnant, worklistEntry, cuser, clientWsID, 
				cimagingPlan, bDicomLicensed, false);
		disableClose();
		m_MainFrame = frameOwner;
		m_PrimaryToothMask = primaryToothMask;
		m_ts = ts;
		
		m_CStudy = cstudy;
		// m_CTemplate stays null without a study, so the slot-count methods below need a study.
		if (m_CStudy != null)
			m_CTemplate = m_CStudy.getCTemplate(); 
		m_CImagingPlan = cimagingPlan;
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		m_CurrentExp = 0;
		m_ImageCnt = 0;
		create_GUI(frameOwner);
		
		int nPersonID = m_CPatient.getPersonID();
		// The first image always uses info file number 1.
		m_tempDirOS = System.getProperty("java.io.tmpdir");
		String InfoFile = m_FilesInfoPrefix+nPersonID+"_1.txt";
		setInfoFile(InfoFile);
		
		m_DeviceType = 5;
		
		startScanningProcess();
		
		if (selectNextExp()) {
			initNextExp();		// initialize again after selection
			setNextExpParams();
		}
	}
	
	/**
	 * @return all the images that were captured by this dialog
	 */
	public LinkedList<CDecodedImage> getCapturedImages() {
		// Returns the field itself, so later captures show up in a list obtained earlier.
		return m_CapturedImages;
	}
	
	/**
	 * @return the image list file path
	 */
	public String getImageListFilePath() {
		return m_scannedPathsInfoFile;
	}
	
	/**
	 * Get free image slots 
	 */
	protected int getNumFreeTemplates() {
		// Delegates to the study template; like the three methods below, it needs m_CTemplate,
		// which exists only when a study was given.
		return m_CTemplate.getNumFreeCTemplateImageSlots();
	}
	/**
	 * Get all image slots in study 
	 */
	protected int getNumTemplates() {
		return m_CTemplate.getNumCTemplateImages();
	}
	/**
	 * Get image slots with RFID tags in study 
	 */
	protected int getNumTemplatesWithRfidTags() {
		return m_CTemplate.getNumCTemplateImageSlotsWithRfidTags();
	}
	/**
	 * Get occupied image slots in study 
	 */
	protected int getNumTemplatesWithImages() {
		return m_CTemplate.getNumCTemplateImagesOccupied();
	}
	/**
	 * Set by the scanner thread while the loader process runs and cleared when it ends;
	 * isTwainProcessRunning relies on this.
	 */
	Thread m_scannerThread = null;
	Process m_TWAINProcess = null;
	boolean m_TWAINScanning = false;
	JDialog m_ScannerDialog;
	
	/**
	 * Left empty: the source comes from the TwainSource passed to the constructor rather than from
	 * a scanner list.
	 */
	@Override
	protected void getScannerList() {
	}
	
	public boolean isTwainProcessRunning() {
		boolean bIsRunning = false;
		if (m_TWAINProcess != null)
			bIsRunning = true;
		
		return bIsRunning;
	}
	
	/**
	 * Reads three flags, using the TwainSource's own settings (with local settings as defaults)
	 * when a source is given and only local settings otherwise. It disables Scan and OK until the
	 * process ends, then runs the launch-wait-import sequence on a new thread.
	 */
	private void startScanningProcess() {
		
		m_TWAINProcess = null;
		
		int defaultVal;
		boolean showLaunchDialog;
		boolean waitForClose;
		boolean preferMemxfer;
		
		if (m_ts != null) {
			defaultVal = CLocalSettings.getIntVal(85, 1);
			showLaunchDialog = (m_ts.getIntSetting(6, defaultVal).intValue() != 0);
			defaultVal = CLocalSettings.getIntVal(80, 0);
			defaultVal = CLocalSettings.getIntVal(83, 0);
			waitForClose = (m_ts.getIntSetting(4, defaultVal).intValue() != 0);
			defaultVal = CLocalSettings.getIntVal(84, 0);
			preferMemxfer = (m_ts.getIntSetting(5, defaultVal).intValue() != 0);
		} else {
			showLaunchDialog = (CLocalSettings.getIntVal(85, 1) != 0);
			waitForClose = (CLocalSettings.getIntVal(83, 0) != 0);
			preferMemxfer = (CLocalSettings.getIntVal(84, 0) != 0);
		}
		
		m_ButtonScan.setEnabled(false);
		m_ButtonOK.setEnabled(false);

		m_scannerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {
					
					// copy java.library.path without quotation marks
					
					String lpo = System.getProperty("java.library.path");
					StringBuffer sb = new StringBuffer(lpo.length());
					for (int i = 0; i < lpo.length(); i++) {
						if (lpo.charAt(i) != '"') {
							sb.append(lpo.charAt(i));
						}
					}
					String epsdirs = sb.toString();		// remove quotation marks
					
					String filename = "TwainLoader.jar";
					URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
					String urlstring = location.toString();
					boolean webstart = false;
					// An http code source means the jar was loaded over the network. The loader
					// and its native libraries are then fetched into the temp directory, and the
					// process runs there.
					if (urlstring.toLowerCase().startsWith("http")) {
						RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", "TwainLoader.jar");
						File local = new File(System.getProperty("java.io.tmpdir")+"TwainLoader.jar");
						File local2 = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
						filename = local.getAbsolutePath();
						// Downloads happen only when any of the three checked files is missing.
						// Each later URL is made by replacing the previous file name in urlstring,
						// so the download order must stay as written.
						if (local.exists() == false || local2.exists() == false || local3.exists() == false) {
							RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:downloading TwainLoader.jar to temp from:"+urlstring);
							FileTransfer tf = new FileTransfer();
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir")+"PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
						
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							local = new File(System.getProperty("java.io.tmpdir")+"jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
						}
						webstart = true;
					}

					String tempdir = System.getProperty("java.io.tmpdir");
					
					String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
					// Falls back to the "java" found on the path when no canonical JVM path is
					// available.
					if (jvmCmd == null) {
						jvmCmd = "java";
					}
					LinkedList<String> execs = new LinkedList<String>();
					// pass patient ID
					int nPersonID = m_CPatient.getPersonID();
					
					// A null directory makes ProcessBuilder use this process's working directory,
					// where "TwainLoader.jar" must then be found.
					File workDir = null;
					if (webstart) {
						workDir = new File(tempdir);
					}
					// pass image order
					int nStudyOrder = m_ImageCnt + 1;
					// Example: person 42 with two images already handled gives "patid=42" and
					// "studyorder=3".
					execs.addAll(Arrays.asList(jvmCmd, "-Xss10m", "-Xmx300m", "-jar", "TwainLoader.jar", "waitforclose="+waitForClose,
							"prefermemxfer="+preferMemxfer, "patid="+nPersonID, "studyorder="+nStudyOrder));
					if (m_ts != null)
						execs.add("setsource="+m_ts.getManufacturer().trim()+","+m_ts.getProductFamily().trim()+","+m_ts.getProductName().trim());
					
					m_TWAINProcess = new ProcessBuilder(execs).directory(workDir).start();
					RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:starting scanner process");
					RxLogWriter.LOG.debug(execs);

					// Blocks only this background thread until the loader exits; the rest of the
					// method runs after the scan session has closed.
					m_TWAINProcess.waitFor();
					RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:scanner process ended");
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// Cleared before the buttons are re-enabled, so OK and Cancel stop prompting
					// once the process has ended.
					m_TWAINProcess = null;
					
					m_ButtonScan.setEnabled(true);
					m_ButtonOK.setEnabled(true);
					
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}
					
					boolean newImageReady = false;
					String fileNames = null;
					String td = System.getProperty("java.io.tmpdir");
					// Fixed result file written for the whole session, separate from the per-image
					// info files. Only its first line is read, and it is deleted so a later scan
					// cannot re-import the same list.
					File f = new File(td+"twainfiles.txt");
					
					if (f.exists() == false || f.length() == 0) {
						RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:no file list from scanner process");
					} else {
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						fileNames = br.readLine();
						RxLogWriter.LOG.debug("TWAINCaptureDlg:startScanningProcess:fileNames:"+fileNames);
						newImageReady = true;
						try {
							br.close();
							fr.close();
						}
						catch (Exception e) { }
						f.delete();
					}
					
					if (newImageReady) {
						m_bExpDone = false;
						m_ExpDoneTime = 0;
						// A line without ';' carries no image names and is rejected.
						if (fileNames == null || fileNames.contains(";") == false) {
							try {
								RxLogWriter.LOG.info(
										"Could not parse file name from info file\n" + f.getCanonicalPath(), false);
							} catch (IOException e) {
								RxLogWriter.LOG.catching(e);
							}
							throw new Exception("Could not parse file name from info file.");
						}
						StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
						if (tokenizer.hasMoreTokens() == false) {
							throw new Exception("Invalid image info file.");
						}

						// First token is the folder; each remaining token is an image name.
						// Example: "C:/scans;a.jpg;b.jpg" gives two imageReady calls, with
						// m_SavedFileName "C:/scans/a.jpg" and then "C:/scans/b.jpg".
						String folder = tokenizer.nextToken();
						
						while (tokenizer.hasMoreTokens()) {
							String nameImage = tokenizer.nextToken();
							m_SavedFileName = folder + "/" + nameImage;
						
							File file = new File(m_SavedFileName);
							if (file.exists() == false) {
								try {
									RxLogWriter.LOG.info("File from scanner does not exist\n" + file.getCanonicalPath(),
											false);
								} catch (IOException e) {
									RxLogWriter.LOG.catching(e);
								}
								// Throwing stops the loop, so images already passed to imageReady
								// stay saved and later names are skipped.
								throw new Exception("File from scanner does not exist.");
							}
							imageReady();
						}
						
					}
					
				}
	    		catch (Throwable e) {
		    		// Any failure in the thread, including the parse and missing-file errors
		    		// above, ends up in this error dialog.
		    		RxLogWriter.LOG.error("TWAIN/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n"
							+ e.getMessage(),
							ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				}
				finally {
				
					// Also runs after failures, so the scanning notice never outlives the thread.
					if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
			
		});
		
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The notice is modal and has its buttons hidden, so the user cannot dismiss it; only the
		// scanner thread disposes it.
		JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);
		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());
		if (showLaunchDialog)
			m_scannerThread.start();
		else
			m_scannerThread.start();
	}
	
	
	/**
	 * Place GUI elements on the dialog
	 */
	private void create_GUI(Frame frameOwner) {
		
		Container contentPane = getContentPane();

		JPanel leftPanel = PanelFactory.createEmptyPanel(1);
		leftPanel.setLayout(new BorderLayout());
		
		m_ToothRangePanel = new ToothRangePanel(0, 0, false, false, false);
		// This dialog is passed in as the IImageParamListener, so orientation changes arrive in
		// orientationChanged.
		m_OrientationPanel = new OrientationPanel(null, 85, this);
		
		JPanel paramPanel = PanelFactory.createEmptyPanel(0);
		paramPanel.setLayout(new FlowLayout());
		paramPanel.add(m_ToothRangePanel);
		paramPanel.add(m_OrientationPanel);

		paramPanel.add(Box.createHorizontalGlue());
		JPanel cntPanel = PanelFactory.createEmptyPanel(0);
		m_ImageCntField = new RxTextField(2);
		m_ImageCntField.setEditable(false);
		m_ImageCntField.setFocusable(false);
		JLabel exposuresLabel = new JLabel("Scans: ");
		cntPanel.add(exposuresLabel);
		cntPanel.add(PanelFactory.createFillerX());
		cntPanel.add(m_ImageCntField);
		
		paramPanel.add(cntPanel);
		paramPanel.setBorder(BorderFactory.createEtchedBorder());

		leftPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		JPanel upperPanel = PanelFactory.createEmptyPanel(0);
		upperPanel.add(leftPanel);
	
		// study preview panel, used for laying out the template images
		JPanel studyPreviewPanel = PanelFactory.createEmptyPanel(1);
		m_StudyFrame = new StudyCaptureFrame();
		if (m_CStudy != null) {
			JComponent studyPanel = m_StudyFrame.getMainPanel();
			m_StudyFrame.setTemplateLayout(m_CStudy.getCTemplate());
			studyPreviewPanel.add(studyPanel);
			studyPreviewPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			studyPreviewPanel.add(Box.createVerticalGlue());
			Color backgroundColor = new Color(0xFF37373C);
			studyPreviewPanel.setBackground(backgroundColor);

			upperPanel.add(studyPreviewPanel);
			
			// use a 4:3 format 
			LayoutTools.setComponentSize(studyPanel, 512, 384);
		}
		leftPanel.add(m_PreviewPanel);
		
		JPanel topPanel = PanelFactory.createEmptyPanel(1);
		topPanel.add(upperPanel);
		topPanel.add(paramPanel);
		
		contentPane.add(topPanel, BorderLayout.CENTER);

	}
	
	/**
	 * Recurses through every nested container and hides each JButton at any depth, which removes
	 * the option pane's own OK button.
	 */
	private void hideButtons(Container container) {
		int c = container.getComponentCount();
		for (int i=0;i<c;i++) {
			Component com = container.getComponent(i);
			if (com instanceof JButton) {
				com.setVisible(false);
			}
			if (com instanceof Container ) {
				hideButtons((Container)com);
			}
		}
	}

	/**
	 * Handle orientation changes
	 * 
	 * @param orientation
	 *            the orientation angle
	 */
	@Override
	public void orientationChanged(final int orientation) {
		if (m_SavedImage == null || m_SavedImage.getImage() == null || m_InSetExpParams == true) 
			return;

		m_SavedImage.rotateAndRegen(orientation);
		m_PreviewPanel.setPreviewImage(m_SavedImage);
		m_StudyFrame.resetDisplayImages();
		m_StudyFrame.setWeights();
		
		m_IsDirty = true;
		getContentPane().repaint();
	}
	
	/**
	 * Implementation for the 'OK' button
	 */
	@Override
	protected void onOK() {
		// prompt on exit if scanner is running
		if (isTwainProcessRunning()) {
			String[] ops = { RxText.L_CLOSE, RxText.L_CANCEL };
			int i = JOptionPane.showOptionDialog(m_MainFrame, ResImg.M_CLOSE_AND_DISCARD,
					ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, ops, ops[1]);
			// Only "Close" (index 0, equal to OK_OPTION) proceeds; "Cancel" or closing the prompt
			// (-1) keeps the dialog open.
			if (i != JOptionPane.OK_OPTION) {
				return;
			}
		}

		// commit any changes entered into the images
		updateSavedImage();
		if (m_CStudy != null)
			m_StudyFrame.unselectImageControls();		
		
		// invoke parent class
		done();
		
		// When MPPS is enabled and its creation succeeded, this stops any previous sender thread
		// and starts an N_SET with a null discontinuation code.
		if (m_MppsEnabled == true) {
			if (m_MppsSenderThread.getCreateOK() == false)
				return;
			if (m_MppsSenderThread != null)
				m_MppsSenderThread.interruptThread();
			String discontinuationCode = null;														
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep,
					m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe);
			m_MppsSenderThread.startThread(m_ImagingProxy);
		}
		
	}

	/**
	 * Implementation for the 'Cancel' button
	 */
	@Override
	protected void onCancel() {
		// prompt on exit if scanner is running
		if (isTwainProcessRunning()) {
			String[] ops = { RxText.L_CLOSE, RxText.L_CANCEL };
			int i = JOptionPane.showOptionDialog(m_MainFrame, ResImg.M_CLOSE_AND_DISCARD,
					ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, ops, ops[1]);
			if (i != JOptionPane.OK_OPTION) {
				return;
			}
		}
		// Unlike onOK, pending panel edits are not committed here.
		done();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * The first call, before the dialog is visible, only adds the window adapter. Later calls run
	 * initCapture once and then initExp.
	 */
	private void initNextExp() {
		RxLogWriter.LOG.debug("TWAINCaptureDlg:initNextExp");
		if (m_ImageCnt == 0 && isVisible() == false) {
			addWindowListener(new DCaptureAdapter());
		}
		else {
			if (m_bInitialized == false) {
				initCapture();
			}
			else {
				initExp();
			}
		}
	}
	
	/**
	 * Returns false when the template has no free slot or no control shows that slot. Without a
	 * study it returns true and leaves nothing selected, so images are saved without slot
	 * placement.
	 */
	private boolean selectNextExp() {
		
		RxLogWriter.LOG.debug("TWAINCaptureDlg:selectNextExp");
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		if (m_CStudy != null) {
			m_StudyFrame.unselectImageControls();			
			// The search starts from m_CurrentExp, so slots usually fill in exposure order.
			m_CurrentTemplateImage = m_CTemplate.getNextFree(3, m_CurrentExp, m_CImagingPlan);
			
			if (m_CurrentTemplateImage == null) {
				RxLogWriter.LOG.debug("ProScannerCaptureIntraDlg:selectNextExp:no free slot found in template");
				return false;
			}
			
			RxLogWriter.LOG.debug("TwainCaptureDlg:selectNextExp:changed m_CurrentTemplateImage:"+m_CurrentTemplateImage.getTemplateImageID());
			ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
			if (ctrl == null) {
				m_CurrentTemplateImage = null;
				return false;
			}
			ctrl.setSelected(true);
			m_SelectedImageCtrl = ctrl;
			getContentPane().repaint();
			if (m_CImagingPlan != null) {
				// Takes the plan entry linked to the chosen slot; it stays null when the plan has
				// no free match.
				m_CurrentPlanImage =  m_CImagingPlan.findFreeImage(3, 0, m_CurrentTemplateImage.getTemplateImageID());
				if (m_CurrentPlanImage != null)
					RxLogWriter.LOG.debug("TwainCaptureDlg:selectNextExp:changed m_CurrentPlanImage:"+m_CurrentPlanImage.getPlanImageID());
			}
		}
		
		return true;
	}

	/**
	 * A selected template slot supplies tooth mask, orientation and exposure order. Without one, a
	 * plan image supplies only the tooth mask.
	 */
	private void setNextExpParams() {
		
		//set tooth range and orientation parameters for next exposure
		m_InSetExpParams = true;
		if (m_CurrentTemplateImage != null) {
			m_ToothMask = m_CurrentTemplateImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			int orientation = m_CurrentTemplateImage.getOrientation();
			m_OrientationPanel.setOrientation(orientation);
			m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
			getContentPane().repaint();
		}
		else {
			if (m_CurrentPlanImage != null) {
				m_ToothMask = m_CurrentPlanImage.getToothMask();
				m_ToothRangePanel.setToothMask(m_ToothMask);
				getContentPane().repaint();
			}
		}
		m_InSetExpParams = false;
	}
	
	@Override
	protected void imageReady() {

		// disable 'close' button once an image has been taken
		m_ButtonCancel.setEnabled(false);
		updateSavedImage();
		setNextExpParams();
		// Read back from the panel, which setNextExpParams just loaded from the current slot.
		m_ToothMask = m_ToothRangePanel.getToothMask();
		
		ImageInfo imageInfo = new ImageInfo();
		// In vet mode both masks come from the panel's extended masks. Otherwise the child mask is
		// the primary tooth mask given to the constructor.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
			int[] mask = m_ToothRangePanel.getToothMaskExt();
			imageInfo.setToothMask(mask[0]);
			imageInfo.setToothMaskChild(mask[1]);
		} else {
			imageInfo.setToothMask(m_ToothMask);
			imageInfo.setToothMaskChild(m_PrimaryToothMask);
		}
		imageInfo.setRotationAngle(m_OrientationPanel.getOrientation());
		boolean bSaved = saveImage(imageInfo, m_CurrentPlanImage);
		
		// after saving, delete the scanned paths info file and its flag file
		if (bSaved == true) {
			File f = new File(m_scannedPathsInfoFile);
			if (f.exists()) {
				if (f.delete() == false) {
					RxLogWriter.LOG.debug("Failed to delete file: "+m_scannedPathsInfoFile);
				}
			}
			f = new File(m_scannedPathsInfoFile+".flag");
			if (f.exists()) {
				if (f.delete() == false) {
					RxLogWriter.LOG.debug("Failed to delete file: "+ m_scannedPathsInfoFile+".flag");
				}
			}
		}
		// The counter and next info file advance even when saving failed. After the first image
		// the next file is numbered 2.
		m_ImageCnt++;
		m_ImageCntField.setText(Integer.toString(m_ImageCnt));
		int nPersonID = m_CPatient.getPersonID();
		int nextImgNum = m_ImageCnt + 1;
		String InfoFile = m_FilesInfoPrefix+nPersonID+"_"+nextImgNum+".txt";
		setInfoFile(InfoFile);

		
		
		if (m_CStudy != null && m_CurrentTemplateImage != null) {
			
			// On failure this returns before the next slot is chosen and before the image is added
			// to m_CapturedImages.
			if (addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0) == false) {
				return;
			}
			
			boolean showAnnotations = false;
			m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);
			m_StudyFrame.setWeights();
			getContentPane().repaint();
		}
		else {
			if (m_CurrentTemplateImage == null)
				RxLogWriter.LOG.debug("TwainCaptureDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
		}
		
		if (selectNextExp()) {
			initNextExp();
			m_IsDirty = false;
		} else if (getNumTemplatesWithImages() >= getNumTemplates()) {
			m_LabelStatus.setText(ResImg.L_ALL_IMAGES_SCANNED);
			m_ButtonScan.setEnabled(false);
		}
		
		m_CapturedImages.add(m_SavedImage);
	}
	
	/**
	 * Update any modifications to the saved image to the DICOM image
	 */
	private void updateSavedImage() {
		
		// Writes to the server only when the panel tooth mask or vet child mask differs, a
		// positive left offset is set, or the image info is dirty. Failures are logged, not
		// thrown, and the dirty flag is cleared either way.
		if (m_SavedImage != null && m_SavedImage.getImage() != null) {
			try {
				m_ToothMask = m_ToothRangePanel.getToothMask();
				CImage cimage = m_SavedImage.getCImage();
				ImageInfo imageInfo = cimage.getImageInfo();
				
				int childmask_new = imageInfo.getToothMaskChild();
				if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
					int[] masks = m_ToothRangePanel.getToothMaskExt();
					childmask_new = masks[1];
				}
				
				int childmask = imageInfo.getToothMaskChild();

				int mask = imageInfo.getToothMask();
				int leftOffset = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
				
				if (mask != m_ToothMask || childmask_new != childmask || leftOffset > 0 || imageInfo.isDirty() == true) {
					imageInfo.setToothMask(m_ToothMask);
					cimage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());

					m_SavedImage.getCImage().updateContents(cimage);
				}
			} catch (Throwable e) {
				String msg = "Failed to update image parameters. Patient ID: " +
						m_CPatient.getPerson().getPersonID() + " ImageID: " + m_SavedImage.getImageID() + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
			}
			m_IsDirty = false;
		}
	}

	/**
	 * Derived image frame to handle single selection of images.
	 */
	private class StudyCaptureFrame extends MultiImageFrame {

		public StudyCaptureFrame() {
			super(TWAINCaptureDlg.this.m_FrameOwner, null);
			SingleSelectionListener listener = new SingleSelectionListener();
			m_ImagePanel.addMouseListener(listener);
		}

		/**
		 * Dynamically switch to a single selection mode
		 * 
		 */
		public void changeSingleSelection(int x, int y) {
		
			// A click is ignored when it is off any control, on a void or empty slot, on a slot of
			// another image type, or on a slot with no free plan entry when a plan exists.
			ImageControl ctrl = findControlAt(x, y);
			if (ctrl != null) {
		
				ImageView view = ctrl.getImageView();
				if (view == null)
					return;
		
				CTemplateImage ctimage = view.getCTemplateImage();
				if (ctimage == null || ctimage.isVoid()) {
					return;
				}
				if (ctimage.getImageType() != 3)
					return;
				
				if (m_CImagingPlan != null) {		
					RxLogWriter.LOG.debug("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:templateImageID:"+ctimage.getTemplateImageID());
					PlanImage test = m_CImagingPlan.findFreeImage(3, 0, ctimage.getTemplateImageID());
					if (test == null) {
						RxLogWriter.LOG.debug("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
						return;
					}
					// Set before the selection changes, so the plan image matches the slot picked
					// below.
					m_CurrentPlanImage = test;
					RxLogWriter.LOG.debug("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"+
							m_CurrentPlanImage.getPlanImageID()+":"+
							m_CurrentPlanImage.getImageID());
				}
				
				unselectImageControls();
				ctrl.setSelected(true);
				m_CurrentTemplateImage = ctimage;
				m_SelectedImageCtrl = ctrl;
				// Capture is reinitialised only when the parent is not waiting on an exposure or
				// readiness. m_CurrentExp is not updated here.
				if (m_bWaitReady == false && m_bWaitExp == false)
					initNextExp();
				m_ImagePanel.repaint();
				
			}
		}
	}

	/**
	 * Mouse listener for selection of images.
	 */
	protected class SingleSelectionListener implements MouseListener {

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
			m_StudyFrame.changeSingleSelection(e.getX(), e.getY());
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}

	@Override
	protected void startNewScan() {
		// Starts the loader again; its studyorder argument continues from m_ImageCnt + 1.
		startScanningProcess();
	}
	/**
	 * Left empty: results arrive through the file list read after the process exits.
	 */
	@Override
	protected void parseScannerMsg() {
	}

}
