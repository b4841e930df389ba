/*
 * Runs a capture dialog that starts an external scanner application as a child process, reads its
 * tagged status lines, and files each returned image into the next free slot of the study
 * template. The constructor builds the panels and names the first info file. It then starts a
 * background thread that launches the process and waits for it, and selects the first free slot.
 * parseScannerMsg updates labels from the process output and keeps a map from RFID tags to slot
 * exposure orders; imageReady saves the image, moves to the next slot and names the next info
 * file. Commands reach the scanner through user32 SendMessage on Windows, using a window handle
 * read from its output, and by writing flag files on macOS.
 */
package renvitec.pspcapture;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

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

/**
 * Acts as the IImageParamListener of its own orientation panel, which create_GUI builds with this
 * dialog as listener, so rotations reach orientationChanged.
 */
public class ProScannerCaptureDlg extends PspCaptureDlg implements IImageParamListener {
	private static final long serialVersionUID = 1270000130323283635L;

	/**
	 * All four commands use this one message number; only the wParam chosen in
	 * sendMessageToProScannerAppWin tells them apart.
	 */
	private final static int proScannerMessageNumber = 1316; // custom Windows
																// message sent
																// to the
																// ProScannerApp
																// window
	// PROSCANNER custom messages
	public enum ProScannerMessage {
		/**
		 * On Windows each command becomes a distinct wParam value; on macOS CLOSE and CANCEL both
		 * write the same CloseApp flag file, and the other two write their own flag files.
		 */
		CLOSE, CANCEL, BROWSE_SDCARD_IMAGES, OPEN_SCANNER_LIST
	}

	/**
	 * Holds an empty handle from the constructor until a "PROCESS:" line supplies the scanner
	 * window's real handle, which every SendMessage call then targets.
	 */
	private WinDef.HWND m_ProScannerHwnd = null;

	private ToothRangePanel m_ToothRangePanel;
	private OrientationPanel m_OrientationPanel;
	private RxTextField m_ImageCntField;
	private StudyCaptureFrame m_StudyFrame;
	/**
	 * Set only when the dialog is given a study; the template count getters and the RFID handling
	 * dereference it.
	 */
	private CTemplate m_CTemplate;

	/**
	 * Several of these fields are also read off the UI thread: m_ImageCnt by the launch thread and
	 * m_CurrentTemplateImage by the one-shot RFID timer thread.
	 */
	private volatile CImagingPlan m_CImagingPlan;
	private volatile CTemplateImage m_CurrentTemplateImage;
	private volatile int m_CurrentExp;
	private volatile ImageControl m_SelectedImageCtrl;
	private volatile PlanImage m_CurrentPlanImage;
	private volatile boolean m_IsDirty;
	/**
	 * True only while setNextExpParams pushes template values into the panels, so that the
	 * orientation callback it triggers does not rotate the saved image.
	 */
	private volatile boolean m_InSetExpParams;
	/**
	 * Fixed at construction and stored as the child tooth mask of each saved image unless the vet
	 * property is set.
	 */
	private final int m_PrimaryToothMask;
	/**
	 * Once true, setLabelStatusText ignores every update that is not forced, so the "application
	 * closed" text stays visible.
	 */
	private boolean m_IslabelStatusTextLocked;
	/**
	 * imageReady appends each saved image; getCapturedImages hands out this same list, so callers
	 * see later additions.
	 */
	private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	/**
	 * Counts images saved in this session; it sets the start number passed to the scanner and the
	 * number in each info file name.
	 */
	private volatile int m_ImageCnt;

	/**
	 * Maps an RFID tag string to a slot exposure order; parseScannerMsg keeps at most one tag per
	 * slot by asking before it replaces a slot's tag.
	 */
	private HashMap<String, Integer> m_RFIDMap;
	/**
	 * Set when the scanner reports "CLOSED:"; onOK and onCancel then send nothing more to it.
	 */
	private boolean m_bNativeClosed = false;
	Frame m_MainFrame;
	
	/**
	 * Info file names are this prefix, the person ID, "_", the image number and ".txt"; for person
	 * 42 before any image that gives "_pm_proscanner_files_42_1.txt".
	 */
	private static String m_FilesInfoPrefix = "_pm_proscanner_files_";

	// user32 binding used to send messages to the ProScannerApp window
	public static interface CWinUser32Library extends Library {
		/**
		 * Loaded once, when the interface is first used; JNA's default options pick the wide or
		 * ANSI user32 entry point.
		 */
		ProScannerCaptureDlg.CWinUser32Library INSTANCE = Native.loadLibrary("user32",
				ProScannerCaptureDlg.CWinUser32Library.class, W32APIOptions.DEFAULT_OPTIONS);
		/**
		 * SendMessage is synchronous in Win32: the call returns only after the target window has
		 * processed the message.
		 */
		WinDef.LRESULT SendMessage(WinDef.HWND hWnd, int msg, WinDef.WPARAM wParam, WinDef.LPARAM lParam);
	}

	/**
	 * Returns the live field, not a copy.
	 */
	public LinkedList<CDecodedImage> getCapturedImages() {
		return m_CapturedImages;
	}

	/**
	 * These four counters delegate to the template, so they need the dialog to have been built
	 * with a study.
	 */
	@Override
	protected int getNumFreeTemplates() {
		return m_CTemplate.getNumFreeCTemplateImageSlots();
	}

	@Override
	protected int getNumTemplates() {
		return m_CTemplate.getNumCTemplateImages();
	}

	@Override
	protected int getNumTemplatesWithRfidTags() {
		return m_CTemplate.getNumCTemplateImageSlotsWithRfidTags();
	}

	@Override
	protected int getNumTemplatesWithImages() {
		return m_CTemplate.getNumCTemplateImagesOccupied();
	}

	/**
	 * Constructor
	 * 
	 * @param frameOwner
	 * @param title
	 * @param imagingProxy
	 * @param cpatient
	 * @param isPregnant
	 * @param primaryToothMask
	 * @param worklistEntry
	 * @param cuser
	 * @param clientWsID
	 * @param cstudy
	 * @param cimagingPlan
	 * @param bDicomLicensed
	 */
	public ProScannerCaptureDlg(Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient, boolean isPregnant,
			int primaryToothMask, CWorklistEntry worklistEntry, CUser cuser, int clientWsID, CStudy cstudy, CImagingPlan cimagingPlan,
			boolean bDicomLicensed) {
		// The base dialog is built first; the fields below are then set in the order that
		// create_GUI and selectNextExp need.
		super(frameOwner, title, imagingProxy, cpatient, isPregnant, worklistEntry, cuser, clientWsID, cimagingPlan, bDicomLicensed, true);
		disableClose();
		m_MainFrame = frameOwner;
		m_PrimaryToothMask = primaryToothMask;
		m_CStudy = cstudy;
		// With no study the template stays null, so create_GUI skips the study preview and
		// selectNextExp selects nothing.
		if (m_CStudy != null)
			m_CTemplate = m_CStudy.getCTemplate();
		// Replaced once the scanner reports its window handle in a "PROCESS:" line.
		m_ProScannerHwnd = new WinDef.HWND();
		m_CImagingPlan = cimagingPlan;
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		m_CurrentExp = 0;
		m_ImageCnt = 0;
		m_bNativeClosed = false;
		m_RFIDMap = new HashMap<String, Integer>();

		m_IslabelStatusTextLocked = false;

		// Must run before selectNextExp, which needs the m_StudyFrame created here.
		create_GUI(frameOwner);

		int nPersonID = m_CPatient.getPersonID();
		if (!UITools.isMac()) {
			// The scanner's temporary folder differs by platform: a subfolder of the application
			// data folder on Windows, a fixed preferences folder on macOS.
			m_tempDirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		} else {
			m_tempDirOS = "/Library/Preferences/Taltalor/ProScanner/";
			// onOK and onCancel write this same file to ask the macOS scanner to close, so it is
			// deleted before launch to remove any flag left from an earlier session; a failed
			// delete is ignored.
			String flagFile = "/Library/Preferences/Taltalor/ProScanner/CloseApp.flag";
			File filep = new File(flagFile);
			try {
				if (filep.delete()) {
					// the close flag has been deleted
				} else {
					// do nothing
				}
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("Could not delete flag file: " + flagFile);
			}
		}
		// The first info file is numbered 1, matching the start number m_ImageCnt + 1 with the
		// count still at zero.
		String InfoFile = m_FilesInfoPrefix + nPersonID + "_" + 1 + ".txt";
		setInfoFile(InfoFile);
		m_DeviceType = 4;
		// The scanner is launched before the first slot is chosen; the launch runs on its own
		// thread, so this call returns at once.
		startScanningProcess();
		// selectNextExp returns true without a study, and false when the template has no free slot
		// or the slot has no control; in that case no exposure is set up.
		if (selectNextExp()) {
			initNextExp();
			setNextExpParams();
		}
	}

	/**
	 * Non-null from launch until the scanner process ends normally; imageReady and
	 * changeSingleSelection treat non-null as "the scanner application is open".
	 */
	Thread m_proscannerThread = null;
	/**
	 * parseScannerMsg reads the standard output of this process.
	 */
	Process m_PROScannerProcess = null;

	/**
	 * Launches the scanner process on a new thread and waits for it there, so the dialog stays
	 * responsive; a second call is ignored while the thread field is set.
	 */
	private void startScanningProcess() {
		if (m_proscannerThread != null) // already started
			return;
		// Scan and scanner list are re-enabled only after the process has started, and OK only in
		// the thread's finally block, the one place in this class that re-enables it.
		m_ButtonScannerList.setEnabled(false);
		m_ButtonScan.setEnabled(false);
		m_ButtonOK.setEnabled(false);

		m_proscannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int nPersonID = m_CPatient.getPersonID();
					LinkedList<String> args = new LinkedList<String>();
					// The JPEG quality is passed only when the format setting is 1.
					int nQuality = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_JPEG_QUALITY, 0);
					int nFormat = RxSettings.getGN(RxSettings.KEY_GN_PROSCAN_FORMAT, 0);
					boolean isDicomOutput = false;
					if (nFormat == 4)
						isDicomOutput = true;

					// Resumes numbering after images already saved; with two saved images the
					// scanner would get start number 3.
					int nStart = m_ImageCnt + 1;
					File workFolderFile = null;
					String workFolderName = "";
					if (!UITools.isMac()) {
						// A configured work folder wins; otherwise the installation folder from
						// the process launcher, and failing that the JVM working directory.
						workFolderName = CLocalSettings.getStringVal(3112, true); 
						if (workFolderName == null || workFolderName.isEmpty()) {
							workFolderName = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
							if (workFolderName == null || workFolderName.isEmpty()) {
								workFolderName = System.getProperty("user.dir"); //Installation fail safe. 
							}
						}
						workFolderFile = new File(workFolderName);

						// The executable path comes first; for person 42, format 1 and quality 80
						// the rest are "ProScannerApp.exe", "-p:42", "-q:80" and "-s:1".
						args.add(workFolderName + "\\ProScannerApp.exe");
						args.add("ProScannerApp.exe");
						
						args.add("-p:" + Integer.toString(nPersonID));
						if( nFormat == 1 ) {
							args.add("-q:" + Integer.toString(nQuality));
						}
						
						args.add("-s:" + Integer.toString(nStart));
					} else {
						//Application folder is fixed on Mac.
						workFolderName = "/Applications/Taltalor/ProScanner";
						// On macOS the person ID is passed bare, followed by the "-Jpeg " and
						// "-Study " options, each with its value as a separate argument.
						workFolderFile = new File(workFolderName);

						args.add(workFolderName + "/ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
						args.add(Integer.toString(nPersonID));
						if (nFormat == 1) {
							args.add("-Jpeg ");
							args.add(Integer.toString(nQuality));
						}
						args.add("-Study ");
						args.add(Integer.toString(nStart));
					}
					// The process runs with the work folder as its current directory.
					m_PROScannerProcess = new ProcessBuilder(args).directory(workFolderFile).start();
					RxLogWriter.LOG.debug("ProScannerCapt:onProScannerAcquire:starting scanner process");
					// Reached only if start() succeeded; a launch failure goes to the catch block
					// and the buttons stay disabled.
					m_ButtonScan.setEnabled(true);
					enableScannerListButton();
					// Blocks this thread for the whole scanner session; the wait cursor set before
					// launch is cleared once it returns.
					m_PROScannerProcess.waitFor();
					RxLogWriter.LOG.debug("ProScannerCapt:onProScannerAcquire:scanner process ended");
					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// available() counts only bytes readable without blocking, so this copies
					// whatever output is still buffered to standard out, in one read per stream.
					int blen = m_PROScannerProcess.getInputStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getInputStream().read(buf);
						System.out.write(buf);
					}
					blen = m_PROScannerProcess.getErrorStream().available();
					if (blen > 0) {
						byte[] buf = new byte[blen];
						m_PROScannerProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}
					// Cleared only on a normal exit.
					m_proscannerThread = null;

				} catch (Throwable e) {
					// Catches every Throwable, including launch and interruption errors, and shows
					// the error text in a message dialog.
					RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_PROSCANNER_ERROR,
							JOptionPane.ERROR_MESSAGE);
				} finally {
					// The scanner application is gone: reset the buttons and
					// lock the status label
					m_ButtonScan.setEnabled(false);
					// Runs on success and on failure alike, so the dialog can always be closed
					// with OK once the scanner is gone.
					m_ButtonScannerList.setEnabled(false);
					m_ButtonOK.setEnabled(true);
					m_LabelStatus.setText(ResImg.L_PROSCANNER_APPLICATION_CLOSED);
					m_IslabelStatusTextLocked = true;
				}
			}
		});
		// Set before the thread starts; the thread restores the default cursor after the process
		// ends.
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean showLaunchDialog = false;
		m_proscannerThread.start();
	}

	/**
	 * Method for creating the user interface components
	 * 
	 * @param frameOwner
	 */
	private void create_GUI(Frame frameOwner) {
		// Builds the preview column, the study preview (only when there is a study) and a row with
		// the tooth range, orientation and scan count.
		JPanel leftPanel = PanelFactory.createEmptyPanel(1);
		leftPanel.setLayout(new BorderLayout());

		m_ToothRangePanel = new ToothRangePanel(0, 0, false, false, false);
		m_OrientationPanel = new OrientationPanel(null, 85, this);
		JPanel paramPanel = PanelFactory.createEmptyPanel(0);
		paramPanel.setLayout(new FlowLayout());
		paramPanel.add(m_ToothRangePanel);
		paramPanel.add(m_OrientationPanel);
		paramPanel.add(Box.createHorizontalGlue());

		JPanel cntPanel = PanelFactory.createEmptyPanel(0);
		// Read-only count that imageReady updates after each saved image.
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
			// The study slot grid is shown at a fixed 512 by 384 size.
			LayoutTools.setComponentSize(studyPanel, 512, 384);
		}

		// The inherited preview panel fills the left column, whose BorderLayout places it in the
		// center.
		leftPanel.add(m_PreviewPanel);

		JPanel topPanel = PanelFactory.createEmptyPanel(1);
		topPanel.add(upperPanel);
		topPanel.add(paramPanel);

		// "Center" is the BorderLayout center constraint of the content pane.
		this.add(topPanel, "Center");
	}

	/**
	 * Rotates the saved image to the new orientation and refreshes the
	 * preview and the study frame.
	 * 
	 * @param orientation
	 *            new orientation of the image
	 */
	@Override
	public void orientationChanged(int orientation) {
		// Acts only on a user change of an image already saved; while setNextExpParams sets the
		// orientation the flag blocks it, so template values do not rotate the image.
		if (m_SavedImage != null && m_SavedImage.getImage() != null && !m_InSetExpParams) {
			m_SavedImage.rotateAndRegen(orientation);
			m_PreviewPanel.setPreviewImage(m_SavedImage);
			m_StudyFrame.resetDisplayImages();
			m_StudyFrame.setWeights();
			// Only marks the state; updateSavedImage clears this flag again after it runs.
			m_IsDirty = true;
			getContentPane().repaint();
		}
	}

	/**
	 * Reads the lines the scanner has already written and handles each by the tag it contains,
	 * tested in the order below; a tag is found anywhere in the line, but the substring offsets
	 * assume it opens the line.
	 */
	@Override
	protected void parseScannerMsg() {
		BufferedReader reader = null;
		String line;
		try {
			// With no process started the null access throws and the method returns silently.
			reader = new BufferedReader(new InputStreamReader(m_PROScannerProcess.getInputStream()));
			line = null;
		} catch (Exception ex) {
			return;
		}
		do {
			line = null;
			try {
				// ready() is true only when a read will not block, so the loop stops once it has
				// caught up with the output instead of waiting for more.
				if (reader.ready())
					line = reader.readLine();
			} catch (IOException e1) {
				RxLogWriter.LOG.error(e1);
			}
			// No ready data ends this pass; the method is called again for later output.
			if (line == null)
				break;

			// SCANNER msgs
			if (line.matches(".*SCANNER:.*")) {
				if (line.matches(".*Connected.*")) {
					setLabelStatusText(ResImg.L_READY_FOR_SCANNING);
				} else if (line.matches(".*Transferring.*") || line.matches(".*Scanning.*")) {
					// Disable the scan button during image transfer
					m_ButtonScan.setEnabled(false);
					m_ButtonScannerList.setEnabled(false); // also keep the
															// scanner list
															// closed during
															// the transfer
				}
				// Eight characters is the length of "SCANNER:", so "SCANNER:Connected" shows as
				// "Connected".
				m_proscStatus.setText(line.substring(8));
			}
			// MODE msgs
			else if (line.matches(".*MODE:.*")) {
				// N to N mode is labelled "LAN Mode" and waits for an RFID; any other mode
				// "MODE:X" is labelled "X Mode".
				if (line.matches(".*N to N.*")) {
					setLabelStatusText(ResImg.L_WAITING_FOR_RFID);
					setNtoNMode(true);
					m_proscMode.setText("LAN Mode");
				} else {
					setNtoNMode(false);
					m_proscMode.setText(line.substring(5) + " Mode");
				}
			}
			// RESO msgs
			else if (line.matches(".*RESO:.*")) {
				m_proscReso.setText(line.substring(5));
			}
			// SIZE msgs
			else if (line.matches(".*SIZE:.*")) {
				m_proscSize.setText(line.substring(5));
			}
			// READER msgs
			else if (line.matches(".*READER:.*")) {
				m_proscProID.setText(line.substring(7));
			}
			// SN msgs
			else if (line.matches(".*SN:.*")) {

				// The whole SN line is shown; the ready text is set only when the value is not a
				// dash.
				m_proscSN.setText(line);
				if (!line.matches(".*SN: -.*")) {
					setLabelStatusText(ResImg.L_READY_FOR_SCANNING);
				}
			}
			// MSG msgs
			else if (line.matches(".*MSG:.*")) {
				setLabelStatusText(line.substring(4));
			}
			// RFID tag read by the scanner: register it to the current slot
			// or select the slot it is already registered to
			else if (line.matches(".*RFIDPROID: .*")) {
				// A new tag is bound to the current slot, which then moves on to the next free
				// slot; a known tag reselects the slot it was bound to.
				final String rfid = line.substring(10).trim();
				Integer value = m_RFIDMap.get(rfid);
				if (value == null) {
					// With no current slot the tag is dropped; continue jumps to the loop test and
					// skips the debug log.
					if (m_CurrentTemplateImage == null)
						continue;

					int nSlot = m_CurrentTemplateImage.getExposureOrder();

					// check if slot is occupied
					Collection<Integer> valColl = m_RFIDMap.values();
					boolean bExists = false;
					for (Integer val : valColl) {
						if (val == nSlot) {
							bExists = true;
							value = val;
							break;
						}
					}

					boolean bAdd = true;
					if (bExists) {
						// Any answer other than No, including closing the dialog, replaces the
						// slot's old tag.
						if (JOptionPane.showConfirmDialog(null, "Slot is already reserved for different RFID\n"
								+ "Do you want to register for this RFID?", "WARNING", JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {
							// remove previous rfid
							String key = "";
							// Finds the key of the tag that holds this slot so it can be removed
							// before the new tag is stored.
							for (Object o : m_RFIDMap.keySet()) {
								key = (String) o;
								if (m_RFIDMap.get(key).equals(value)) {
									break;
								}
							}
							m_RFIDMap.remove(key);
							RxLogWriter.LOG.debug("Old RFID registration removed for slot: " + nSlot);
						} else {
							bAdd = false;
						}
					}
					if (bAdd) {
						RxLogWriter.LOG.debug("New RFID registration for slot: " + nSlot);
						Integer templateSlot = new Integer(nSlot);
						m_RFIDMap.put(rfid, templateSlot);
						m_CurrentTemplateImage.setRFID(rfid);
						// A newly registered tag gets its read flag cleared; a known tag read
						// again sets it below.
						m_CurrentTemplateImage.setRFIDRead(false); 
						// The tag is also written onto the template list entry with the same
						// exposure order, so the template's own list carries it.
						LinkedList<CTemplateImage> templs = m_CTemplate.getCTemplateImages();
						for (CTemplateImage timag : templs) {
							if (timag.getExposureOrder() == nSlot) {
								timag.setRFID(rfid);
								timag.setRFIDRead(false); 
								break;
							}
						}
						ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
						if (ctrl != null) {
							ctrl.setSelected(true);
							m_SelectedImageCtrl = ctrl;
							getContentPane().repaint();
						}
						int prevExp = m_CurrentTemplateImage.getExposureOrder();
						// Registration moves the selection to the next free slot after the one
						// just tagged.
						m_CurrentTemplateImage = m_CTemplate.getNextFree(3, prevExp, m_CImagingPlan);
						ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
						if (ctrl != null) {
							m_StudyFrame.unselectImageControls();
							ctrl.setSelected(true);
							m_SelectedImageCtrl = ctrl;
							getContentPane().repaint();
						}
						int numTemplates = getNumTemplates();
						int numTemplatesWithRfidTags = getNumTemplatesWithRfidTags();
						// When every slot has a tag the ready text is forced past the lock and
						// free-slot checks of setLabelStatusText.
						if (numTemplates <= numTemplatesWithRfidTags) {
							RxLogWriter.LOG.debug("All templates tagged with RFIDs. Update UI label text.");
							setLabelStatusText(ResImg.L_READY_FOR_SCANNING, true);
						}
					}
				} else {
					LinkedList<CTemplateImage> templs = m_CTemplate.getCTemplateImages();
					CTemplateImage tfound = null;
					for (CTemplateImage timag : templs) {
						// The Integer slot number is unboxed for the comparison with the int
						// exposure order.
						if (timag.getExposureOrder() == value) {
							tfound = timag;
							break;
						}
					}
					if (tfound != null) {
						m_StudyFrame.unselectImageControls();
						m_CurrentTemplateImage = tfound;
						m_CurrentTemplateImage.setRFID(rfid);
						m_CurrentTemplateImage.setRFIDRead(true);
						ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
						if (ctrl != null) {
							ctrl.setSelected(true);
							m_SelectedImageCtrl = ctrl;
							getContentPane().repaint();
						}
						boolean showAnnotations = false;
						// If no control was found this updates whichever control was selected
						// before.
						m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);

						final String sRfid = rfid;
						// Each known tag gets its own timer; 1200 ms later drawTemplateWithRFID
						// runs on that timer's thread and clears the read flag set just above.
						Timer oneShot = new Timer("Timer - OneShot");
						oneShot.schedule(new TimerTask() {
							@Override
							public void run() { // this method always runs on same thread for same Timer
								drawTemplateWithRFID(sRfid);
							}
						}, 1200);

					} else {
						RxLogWriter.LOG.debug("(ERROR on parseScannerMsg) Could not find template");
					}
				}
			}
			// RFID tag of an image transferred from the scanner, in N to N
			// mode only
			else if (line.matches(".*RFIDIMAGE: .*") && m_bIsNtoNMode) {
				String rfid = line.substring(10).trim();
				Integer value = m_RFIDMap.get(rfid);
				if (value != null) {
					LinkedList<CTemplateImage> templs = m_CTemplate.getCTemplateImages();
					CTemplateImage tfound = null;
					for (CTemplateImage timag : templs) {
						if (timag.getExposureOrder() == value && !timag.isVoid()) {
							tfound = timag;
							timag.setRFID("");
							break;
						}
					}
					if (tfound != null) {
						m_StudyFrame.unselectImageControls();
						m_CurrentTemplateImage = tfound;
						ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
						if (ctrl != null) {
							ctrl.setSelected(true);
							m_SelectedImageCtrl = ctrl;
							getContentPane().repaint();
						}
						boolean showAnnotations = false;
						m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);
					}
				} else { // should not happen in normal conditions
					RxLogWriter.LOG.debug("Could not parse a template slot for RFID from scanner!");
				}
			}
			// Get the window handler of the ProScannerApp process which is
			// running (Not used in MAC OS X version)
			else if (line.matches(".*PROCESS: .*")) {
				if (!UITools.isMac()) {
					String proScannerHwndStr = line.substring(8).trim();
					// Long.decode takes decimal, "0x" hex or leading-zero octal; "PROCESS: 0x1A2B"
					// becomes the handle 0x1A2B after the eight-character tag is cut and the rest
					// trimmed.
					m_ProScannerHwnd = new WinDef.HWND(new Pointer(Long.decode(proScannerHwndStr)));
				}
			}
			// Get the reply that ProScannerApp was closed
			else if (line.matches(".*CLOSED: .*")) {
				// After this no command is sent to the scanner, and OK and Cancel skip their close
				// step.
				m_bNativeClosed = true;
				// No more messages can be sent to the ProScannerApp process,
				// so disable the scan and scannerlist buttons
				m_ButtonScan.setEnabled(false);
				m_ButtonScannerList.setEnabled(false);
				m_LabelStatus.setText(ResImg.L_PROSCANNER_APPLICATION_CLOSED);
				m_IslabelStatusTextLocked = true;
			}
			// Every line handled, recognised or not, goes to the debug log.
			RxLogWriter.LOG.debug(line + "\n");
		} while (line != null);
	}

	private void setLabelStatusText(String statusText) {
		setLabelStatusText(statusText, false);
	}
	
	/**
	 * A non-forced update applies only while the label is not locked and the template still has a
	 * free slot, or there is no template; with every slot filled the text stays unless force is
	 * true.
	 */
	private void setLabelStatusText(String statusText, boolean force) {
		if (force || (!m_IslabelStatusTextLocked && (m_CTemplate == null || m_CTemplate.getNumFreeCTemplateImageSlots() > 0))) {
			m_LabelStatus.setText(statusText);
		}
	}

	/**
	 * Runs on the one-shot timer thread: it reapplies the tag to the current slot with the read
	 * flag cleared and reselects its control.
	 */
	protected void drawTemplateWithRFID(String rfid) {
		m_CurrentTemplateImage.setRFID(rfid);
		m_CurrentTemplateImage.setRFIDRead(false);
		ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
		ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
		if (ctrl != null) {
			ctrl.setSelected(true);
			m_SelectedImageCtrl = ctrl;
			getContentPane().repaint();
		}
		boolean showAnnotations = false;
		m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);
	}

	/**
	 * Override Action performed on button - OK
	 * 
	 */
	@Override
	protected void onOK() {
		// Clears RFID registrations, asks the scanner to close unless it already has, stores tooth
		// mask edits to the last image, closes the dialog and, when MPPS is enabled, starts an
		// N-SET sender.
		removeRFIDs();
		if (!m_bNativeClosed) {
			if (!UITools.isMac()) {
				// Reads pending output first, which may deliver the window handle that the close
				// message needs.
				if (m_ProScannerHwnd == null)
					parseScannerMsg();
				// Send message to ProScannerApp to say to it to close
				if (m_ProScannerHwnd != null) {
					try {
						sendMessageToProScannerAppWin(ProScannerMessage.CLOSE);
					} catch (Exception ex) {
						RxLogWriter.LOG.debug("onOK: (PROBLEM) Unable to send the close message to the ProScannerApp process.");
					}
				}
			} else { // For MAC OS X version
				// macOS gets no message; the close request is the flag file in the shared
				// preferences folder.
				writeFlagFile("/Library/Preferences/Taltalor/ProScanner/CloseApp.flag");
			}
		}
		// Runs before done() so that tooth mask changes to the last image reach the imaging proxy.
		updateSavedImage();

		if (m_CStudy != null)
			m_StudyFrame.unselectImageControls();
		done();

		if (m_MppsEnabled) {
			if (m_MppsSenderThread.getCreateOK()) {
				if (m_MppsSenderThread != null)
					m_MppsSenderThread.interruptThread();
				String discontinuationCode = null;
				// The new sender replaces the previous one, which is interrupted first, and it
				// sends N_SET with a null discontinuation code.
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, discontinuationCode, m_PerformedProcedureStep, m_CPatient,
						m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe);
				m_MppsSenderThread.startThread(m_ImagingProxy);
			}
		}
	}

	/**
	 * Override Action performed on button - Cancel
	 * 
	 */
	@Override
	protected void onCancel() {
		// Follows onOK, but sends CANCEL and skips both the saved image update and the MPPS step.
		removeRFIDs();
		if (!m_bNativeClosed) {
			if (!UITools.isMac()) {
				if (m_ProScannerHwnd == null)
					parseScannerMsg();
				// Send message to ProScannerApp for cancel
				if (m_ProScannerHwnd != null) {
					try {
						sendMessageToProScannerAppWin(ProScannerMessage.CANCEL);
					} catch (Exception ex) {
						RxLogWriter.LOG.debug("onCancel: (PROBLEM) Unable to send the cancel message to the ProScannerApp process.");
					}
				}
			} else { // For MAC OS X version
				writeFlagFile("/Library/Preferences/Taltalor/ProScanner/CloseApp.flag");
			}
		}
		if (m_CStudy != null)
			m_StudyFrame.unselectImageControls();
		done();
	}

	/**
	 * Acts only in N to N mode, where it clears every template tag and the whole tag-to-slot map;
	 * it then needs a template.
	 */
	protected void removeRFIDs() {
		if (m_bIsNtoNMode) {
			LinkedList<CTemplateImage> templs = m_CTemplate.getCTemplateImages();
			for (CTemplateImage timag : templs) {
				timag.setRFID("");
			}
			if (m_RFIDMap != null)
				m_RFIDMap.clear();
		}
	}

	@Override
	protected int getHelpCode() {
		return 0; // no help in this dialog
	}

	/**
	 * Initialize the exposure
	 */
	private void initNextExp() {
		// While nothing has been saved and the dialog is still hidden this only adds the capture
		// window listener; otherwise it starts capture once, then an exposure on each later call.
		RxLogWriter.LOG.debug("ProScannerCaptureDlg:initNextExp");
		if (m_ImageCnt == 0 && !isVisible()) {
			addWindowListener(new DCaptureAdapter());
		} else {
			if (!m_bInitialized) {
				initCapture();
				return;
			} else {
				// this frame has already been initialized
				initExp();
			}
		}
	}

	/**
	 * Clears the current selection, then, when there is a study, selects the next free slot after
	 * m_CurrentExp; a failed search leaves nothing selected.
	 */
	private boolean selectNextExp() {
		RxLogWriter.LOG.debug("ProScannerDlg:selectNextExp");
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		if (m_CStudy != null) {

			m_StudyFrame.unselectImageControls();
			m_CurrentTemplateImage = m_CTemplate.getNextFree(3, m_CurrentExp, m_CImagingPlan);
			if (m_CurrentTemplateImage == null) {
				RxLogWriter.LOG.debug("ProScannerDlg:selectNextExp:no free slot found in template");
				return false;
			}
			RxLogWriter.LOG.debug("ProScannerDlg:selectNextExp:changed m_CurrentTemplateImage:" + m_CurrentTemplateImage.getTemplateImageID());
			ImageControl ctrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
			if (ctrl == null) {
				m_CurrentTemplateImage = null;
				return false;
			}
			ctrl.setSelected(true);
			m_SelectedImageCtrl = ctrl;
			getContentPane().repaint();
			if (m_CImagingPlan != null) {
				// Uses the same image type 3 that changeSingleSelection accepts, plus the chosen
				// slot's template ID, to find the matching plan entry.
				m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0,
						m_CurrentTemplateImage.getTemplateImageID());
				RxLogWriter.LOG.debug("ProScannerDlg:selectNextExp:changed m_CurrentPlanImage:" + m_CurrentPlanImage.getPlanImageID());
			}
		}
		return true;
	}

	/**
	 * Set the parameters for the next exposure
	 */
	private void setNextExpParams() {
		// Template values win over plan values; the flag keeps orientationChanged from treating
		// the programmatic update as a user rotation.
		m_InSetExpParams = true;
		if (m_CurrentTemplateImage != null) {
			m_ToothMask = m_CurrentTemplateImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			int orientation = m_CurrentTemplateImage.getOrientation();
			m_OrientationPanel.setOrientation(orientation);
			// Remembering the exposure order makes the next getNextFree search start after this
			// slot.
			m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
			getContentPane().repaint();
		} else if (m_CurrentPlanImage != null) {
			m_ToothMask = m_CurrentPlanImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			getContentPane().repaint();
		}
		m_InSetExpParams = false;
	}
	
	/**
	 * Saves the scanned image into the current slot and moves on to the next
	 * free slot.
	 */
	@Override
	protected void imageReady() {
		// First stores edits to the previous image, then loads the current slot's values into the
		// panels, so the masks and orientation saved come from that slot.
		m_ButtonCancel.setEnabled(true);

		updateSavedImage();
		setNextExpParams();
		m_ToothMask = m_ToothRangePanel.getToothMask();

		ImageInfo imageInfo = new ImageInfo();
		// For vet images the extended mask array gives the parent mask at index 0 and the child at
		// index 1; otherwise the fixed primary mask becomes the child.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)){
			int[] mask = m_ToothRangePanel.getToothMaskExt();
			imageInfo.setToothMask(mask[0]);
			imageInfo.setToothMaskChild(mask[1]); //dont touch parent mask
		}
		else {
			imageInfo.setToothMask(m_ToothMask);
			imageInfo.setToothMaskChild(m_PrimaryToothMask);
		}
		imageInfo.setRotationAngle(m_OrientationPanel.getOrientation());

		
		// Remove the scanner's temporary info files once the image is saved
		boolean bSaved = saveImage(imageInfo, m_CurrentPlanImage);
		// The info file and its ".flag" companion are deleted only after a successful save; a
		// failed delete is just logged.
		if(bSaved) {
			File f = new File(m_scannedPathsInfoFile);
			if( f.exists() ) {
				if(f.delete()) { }
				else { RxLogWriter.LOG.debug("Failed to delete file: " + m_scannedPathsInfoFile); }
			}
			f = new File(m_scannedPathsInfoFile + ".flag");
			if( f.exists() ) {
				if(f.delete()) { }
				else { RxLogWriter.LOG.debug("Failed to delete file: " + m_scannedPathsInfoFile + ".flag"); }
			}
		}

		// After the first image the count is 1, so the next info file for person 42 is
		// "_pm_proscanner_files_42_2.txt".
		m_ImageCnt++;
		m_ImageCntField.setText(Integer.toString(m_ImageCnt));
		int nPersonID = m_CPatient.getPersonID();
		int nextImgNum = m_ImageCnt + 1;
		String InfoFile = m_FilesInfoPrefix + nPersonID + "_" + nextImgNum + ".txt";
		setInfoFile(InfoFile);

		if (m_CStudy != null && m_CurrentTemplateImage != null) {
			// If adding to the study fails the method returns here, so no next slot is chosen and
			// the image is not added to m_CapturedImages.
			if (addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0) == false)
				return;
			boolean showAnnotations = false;
			m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, showAnnotations);
			m_StudyFrame.setWeights();
			getContentPane().repaint();
		}

		if (m_CurrentTemplateImage == null) {
			RxLogWriter.LOG.debug("ProScannerCaptureIntraDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
		}
		// Scan is re-enabled only while the scanner thread exists; in N to N mode also only when
		// the new slot is not void and has no tag yet.
		if (selectNextExp()) { // initiate next exposure
			initNextExp();
			m_IsDirty = false;
			if (m_bIsNtoNMode) {
				if (m_CurrentTemplateImage != null && !m_CurrentTemplateImage.isVoid()) {
					String currentTemplateRfidTag = m_CurrentTemplateImage.getRFID();
					if ((currentTemplateRfidTag == null || currentTemplateRfidTag.isEmpty()) && m_proscannerThread != null) {
						// Enable only if ProScannerApp is open
						m_ButtonScan.setEnabled(true);
						enableScannerListButton();
					}
				}
			} else if ((m_proscannerThread != null)) { // Enable only if ProScannerApp is open
				m_ButtonScan.setEnabled(true);
				enableScannerListButton();
			}
		}
		// Added even when no free slot remains.
		m_CapturedImages.add(m_SavedImage);
	}

	/**
	 * Stores the tooth mask of the saved image through the imaging proxy
	 * when it has changed.
	 */
	private void updateSavedImage() {
		// Writes through the proxy only when the tooth mask or vet child mask changed, the image
		// has a positive left offset, or its info is dirty; the returned server copy is merged
		// into the local image.
		if (m_SavedImage != null && m_SavedImage.getImage() != null) {
			try {
				m_ToothMask = m_ToothRangePanel.getToothMask();
				CImage cimage = m_SavedImage.getCImage();
				ImageInfo imageInfo = cimage.getImageInfo();
				int childmask_new  = imageInfo.getToothMaskChild(); //dont touch childmask 
				if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)){
					int[] masks = m_ToothRangePanel.getToothMaskExt();
					childmask_new = masks[1]; //get  new child 
				}


				int childmask = imageInfo.getToothMaskChild();
				int mask = imageInfo.getToothMask(); 
				int leftOffset  = cimage.getIntAttrib(CImage.AT_LEFT_OFFSET);
				if (mask != m_ToothMask || childmask_new != childmask || leftOffset > 0 || imageInfo.isDirty()) {
					imageInfo.setToothMask(m_ToothMask);
					cimage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
					m_SavedImage.getCImage().updateContents(cimage);
				}
			} catch (Throwable e) {
				String msg = "Failed to update image parameters. Patient ID: " + m_CPatient.getPerson().getPersonID() + " ImageID: "
						+ m_SavedImage.getImageID() + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
			}
			m_IsDirty = false;
		}
	}


	/**
	 * Study frame in which the user selects a single slot.
	 */
	private class StudyCaptureFrame extends MultiImageFrame {
		/**
		 * Adds a click listener to the image panel so that clicking a slot calls
		 * changeSingleSelection.
		 */
		public StudyCaptureFrame() {
			super(ProScannerCaptureDlg.this.m_FrameOwner, null);
			SingleSelectionListener listener = new SingleSelectionListener();
			m_ImagePanel.addMouseListener(listener);
		}

		/**
		 * Changes the selected slot in the study frame and optionally removes
		 * the RFID registration of that slot.
		 * 
		 * @param x
		 *            X coordinate of the click
		 * @param y
		 *            Y coordinate of the click
		 */
		public void changeSingleSelection(int x, int y) {
			// Ignores clicks on empty spots, void slots, non-intra slots and slots missing from
			// the imaging plan; otherwise it selects the slot, offers to drop its RFID tag and
			// prepares an exposure.
			ImageControl ctrl = findControlAt(x, y);
			if (ctrl != null) {
				ImageView view = ctrl.getImageView();
				if (view == null) {
					return;
				}
				CTemplateImage ctimage = view.getCTemplateImage();
				if (ctimage == null || ctimage.isVoid()) {
					return;
				}
				if (ctimage.getImageType() != 3) { // Only Intra images. No Panoramic view or CBCT
					return;
				}

				if (m_CImagingPlan != null) {
					RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:templateImageID:"
							+ ctimage.getTemplateImageID());
					PlanImage test = m_CImagingPlan.findFreeImage(3, 0, ctimage.getTemplateImageID());
					if (test == null) {
						RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
						return;
					}
					m_CurrentPlanImage = test;
					RxLogWriter.LOG.debug("DidapiCaptureIntraDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"
							+ m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());
				}
				unselectImageControls();
				ctrl.setSelected(true);
				m_CurrentTemplateImage = ctimage;
				String rfid = m_CurrentTemplateImage.getRFID();
				if (rfid != null && !rfid.isEmpty()) {
					// The map value of this tag is used to find the key to remove.
					Integer value = m_RFIDMap.get(rfid);
					if (JOptionPane.showConfirmDialog(null,
							"Slot is already registered" + "\n" + "Do you want to remove RFID registration?", "WARNING",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// remove old rfid
						String key = "";
						for (Object o : m_RFIDMap.keySet()) {
							key = (String) o;
							if (m_RFIDMap.get(key).equals(value)) {
								break;
							}
						}
						m_RFIDMap.remove(key);
						
						int nSlot = m_CurrentTemplateImage.getExposureOrder();
						RxLogWriter.LOG.debug("RFID registration removed for slot: " + nSlot );
						LinkedList<CTemplateImage> templs = m_CTemplate.getCTemplateImages();
						for (CTemplateImage timag : templs) {
							if (timag.getExposureOrder() == nSlot) {
								timag.setRFID("");
								break;
							}
						}
						
						m_CurrentTemplateImage.setRFID("");
						m_ButtonScan.setEnabled(true);
					} else {
						// Keeping the tag leaves scanning disabled for this slot.
						m_ButtonScan.setEnabled(false);
					}
				} else {
					if (m_proscannerThread != null) { // Enable only if ProScannerApp is open
						m_ButtonScan.setEnabled(true);
					}
				}
				m_SelectedImageCtrl = ctrl;
				// Both wait flags belong to the base dialog.
				if (m_bWaitReady || m_bWaitExp)
					; // an exposure is already pending
				else
					initNextExp();
				m_ImagePanel.repaint(); 
			}
		}

	}

	/**
	 * Only a full click changes the selection; press, release, enter and exit are ignored.
	 */
	protected class SingleSelectionListener implements MouseListener {
		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			m_StudyFrame.changeSingleSelection(e.getX(), e.getY());
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}
	}

	@Override
	protected void startNewScan() {
		// The Windows command needs the handle from a "PROCESS:" line; macOS uses a flag file.
		if (!UITools.isMac()) {
			sendMessageToProScannerAppWin(ProScannerMessage.BROWSE_SDCARD_IMAGES);
		} else {
			writeFlagFile("/Library/Preferences/Taltalor/ProScanner/BrowseImages.flag");
		}
	}

	@Override
	protected void getScannerList() {
		if (!UITools.isMac()) {
			sendMessageToProScannerAppWin(ProScannerMessage.OPEN_SCANNER_LIST);
		} else { // For MAC OS X version
			writeFlagFile("/Library/Preferences/Taltalor/ProScanner/OpenScannerList.flag");
		}
	}

	/**
	 * Maps each command to its wParam value and leaves lParam at zero; the default branch keeps
	 * wParam at its initial zero.
	 */
	private void sendMessageToProScannerAppWin(ProScannerMessage message) { // For Windows version
		WinDef.WPARAM wParam = new WinDef.WPARAM();
		WinDef.LPARAM lParam = new WinDef.LPARAM(0);
		switch (message) {
			case CLOSE: // Send to ProScannerApp so to close it
				wParam.setValue(110); 
				break;
			case CANCEL: // Send to ProScannerApp so to cancel everything
				wParam.setValue(111); 
				break;
			case BROWSE_SDCARD_IMAGES: // Send to ProScannerApp so to start scanning the images
				wParam.setValue(112);
				break;
			case OPEN_SCANNER_LIST: // Send to ProScannerApp so to open the scanner list
				wParam.setValue(113);
				break;
			default:
				break;
		}
		// Send the custom Windows message to the ProScannerApp window; wParam selects the action
		CWinUser32Library.INSTANCE.SendMessage(m_ProScannerHwnd, proScannerMessageNumber, wParam, lParam); 
	}
	
	/**
	 * The scanner list stays disabled in N to N mode.
	 */
	private void enableScannerListButton() {
		if (!m_bIsNtoNMode) {
			m_ButtonScannerList.setEnabled(true);
		}
	}
	
	/**
	 * Creates or overwrites the named file with a short marker text in the default charset; an I/O
	 * error is only logged.
	 */
	private void writeFlagFile(String flagFileName) {
		File filep = new File(flagFileName);
		try {
			FileOutputStream is = new FileOutputStream(filep);
			OutputStreamWriter osw = new OutputStreamWriter(is);
			Writer w = new BufferedWriter(osw);
			w.write("flag!");
			w.close();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
	}
}
