/*
 * Maps help codes to pages of a manual and opens the manual in an external reader program. The int
 * constants are help codes, grouped in reserved blocks of ten or a hundred per GUI area.
 * initialize must run first. It loads the Manual for the current language, records the reader's
 * path and arguments, and switches the dialogs' help buttons on or off. launchHelp then runs a
 * background thread that finds or downloads the document and any extra manual files into the temp
 * folder, checks that they exist, and calls showHelp. showHelp builds the reader's command line
 * and starts it as a process. Error messages appear as dialogs on the Swing event thread.
 */
package belsatec.tools;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.Manual;

public class RxHelp {

	/**
	 * Help codes for each dialog.
	 * 
	 * Codes are grouped in reserved blocks for each GUI, so that new codes can be added in between.
	 */

	// Undefined help code.
	public static final int UNDEFINED = 0;


	// Shared dialogs
	public static final int DLG_DICOM_AE_SELECTION = 10;
	public static final int DLG_DICOM_AE_EDIT = 11;

	public static final int DLG_COLOR_CHOOSER = 20;
	public static final int DLG_QUICK_COLOR_CHOOSER = 21;

	public static final int DLG_IMPORT_DICOMDIR = 30;
	public static final int DLG_EXPORT_DICOMDIR = 31;
	public static final int DLG_EXPORT = 32;

	public static final int DLG_PRINT_SETUP = 40;



	// Patients
	public static final int PATIENTS_MODULE = 100;
	public static final int PATIENTS_DLG_PATIENT_ID_CONFLICT = 101;
	public static final int PATIENTS_DLG_PATIENT_NAME_CONFLICT = 102;
	public static final int PATIENTS_DLG_PATIENT_SELECTION = 103;

	public static final int PATIENTS_ALL_PATS_TABLE = 110;
	public static final int PATIENTS_DLG_ACCESS_REASON = 111;
	public static final int PATIENTS_DLG_VIEW_ASSIGNMENTS = 112;
	public static final int PATIENTS_DLG_ASSIGN = 113;

	public static final int PATIENTS_DICOM_WL = 120;

	public static final int PATIENTS_DICOM_Q_R = 130;
	public static final int PATIENTS_DLG_DICOM_Q_R_STUDY = 131;

	public static final int PATIENTS_FIND_BY_IMAGE = 140;



	// Files
	public static final int FILES_MODULE = 200;
	public static final int FILES_DEMOGRAPHICS_GENERAL = 210;
	public static final int FILES_DEMOGRAPHICS_ADDITIONAL = 211;



	// DR
	public static final int DR_MODULE = 300;
	public static final int DR_IMAGING_MODULE = 301;
	public static final int DR_MDH = 310;
	public static final int DR_CLINICAL_RECORD = 320;



	// 2D imging
	public static final int IMG_2D_MODULE = 400;

	public static final int IMG_2D_DLG_EDIT_TEMPLATE = 410;
	public static final int IMG_2D_DLG_IMG_PROPERTIES = 411;
	public static final int IMG_2D_DLG_TWAIN_PROPERTIES = 412;

	public static final int IMG_2D_DLG_CAPTURE = 420;
	public static final int IMG_2D_DLG_CAPTURE_INTRA = 421;
	public static final int IMG_2D_DLG_CAPTURE_PSP = 422;

	public static final int IMG_2D_PRINT_EDITOR = 430;
	public static final int IMG_2D_DLG_PRINT_EDITOR_PAGE_SETUP = 431;
	public static final int IMG_2D_PRINT_DICOM = 432;



	// 3D imging
	public static final int IMG_3D_MODULE = 500;
	public static final int IMG_3D_DLG_CBCT_CAPTURE = 510;
	public static final int IMG_3D_DLG_STITCH   = 511;

	public static final int IMG_3D_DLG_IMG_PROPERTIES = 520;
	public static final int IMG_3D_DLG_EXPORT = 521;
	public static final int IMG_3D_DLG_PROMODEL = 522;

	public static final int IMG_3D_TAB_VOLUMES = 530;
	public static final int IMG_3D_TAB_EXPLORER = 540;
	public static final int IMG_3D_TAB_PAN = 550;
	public static final int IMG_3D_TAB_CROSS_SECTION = 560;

	public static final int IMG_3D_TAB_IMPLANT = 570;
	public static final int IMG_3D_DLG_IMPLANT_LIB = 571;
	public static final int IMG_3D_DLG_IMPLANT_LIST = 572;
	public static final int IMG_3D_DLG_IMPLANT_PROPERTIES = 573;

	public static final int IMG_3D_TAB_TMJ = 580;
	public static final int IMG_3D_TAB_SURFACE_SCAN = 590;



	// Clinic
	public static final int CLINIC_MODULE = 600;
	public static final int CLINIC_OVERVIEW     = 610;
	public static final int CLINIC_DLG_FIND     = 611;
	public static final int CLINIC_DLG_GROUPS   = 612;

	public static final int CLINIC_MONITORING = 620;

	public static final int CLINIC_LOG = 630;

	public static final int CLINIC_SUMMARY = 640;
	public static final int CLINIC_DLG_EVENT_LOG = 641;

	public static final int CLINIC_INFO = 650;



	// Reports
	public static final int REPORT_MODULE = 700;
	public static final int REPORT_GENERATION = 710;
	public static final int REPORT_DLG_EDIT_REPORTS = 711;
	public static final int REPORT_DLG_EXPORT_TABLE = 712;

	public static final int REPORT_IMAGE_VIEW = 720;

	public static final int REPORT_ERGO_VIEW = 730;



	// Log in
	public static final int LOGIN_MODULE = 800;



	// Admin
	public static final int ADMIN_MODULE = 900;

	// Resources / Users, groups
	public static final int ADMIN_RESOURCE_GROUPS = 910;
	public static final int ADMIN_DLG_EDIT_GROUP = 911;

	public static final int ADMIN_RESOURCE_USERS = 912;
	public static final int ADMIN_DLG_EDIT_USER = 913;

	// Alerts
	public static final int ADMIN_DEVICE_ALERTS = 920;
	public static final int ADMIN_DLG_CONFIG_DEVICE_ALERTS = 921;


	public static final int ADMIN_USER_ALERTS = 922;

	// Materials
	public static final int ADMIN_DR_MATERIALS = 930;
	public static final int ADMIN_DR_DLG_EDIT_MATERIALS = 931;

	// Imgaging
	public static final int ADMIN_IMG_TEMPLATES = 940;
	public static final int ADMIN_IMG_DICOM = 941;


	// Local settings
	public static final int ADMIN_LOCAL_SETTINGS = 950;

	public static final int ADMIN_DLG_LAUNCH_TARGET = 951;


	//Dialogs outside of the usual MDI-windows

	public static final int DLG_CHANGE_PASSWORD = 990;



	// Sched
	public static final int SCHED_MODULE = 1000;




	// Smile
	public static final int SMILE_MODULE = 1100;




	// Model Analyser
	public static final int MODEL_ANALYSER_MODULE = 1200;




	// CAD/CAM
	public static final int CAD_CAM_MODULE = 1300;




	/**
	 * Read once when the class loads. Download targets and the fallback reader path are built by
	 * plain string concatenation with this prefix.
	 */
	private static final String DOC_DOWNLOAD_PATH = FileTools.getTempDir();

	/**
	 * Set by initialize and used for the manual lookup and every server download.
	 */
	private static IBaseProxy m_baseProxy = null;

	/**
	 * Owner of the message dialogs; changeCursor also dereferences it.
	 */
	private static Frame m_parent = null;

	private static String m_appPath;
	private static String m_appArgs;
	private static String m_docPath;
	private static Manual m_manual = null;

	/**
	 * Lets only one launch thread run at a time. launchHelp sets it under the class lock, and the
	 * thread's finally block clears it.
	 */
	private static boolean m_launching = false;
	private static boolean m_helpEnabled = false;

	/**
	 * The last reader started here. It is destroyed before the next one starts, so this class
	 * keeps at most one reader open.
	 */
	private static Process m_process = null;

	private RxHelp() {

	} // constructor



	/**
	 * Loads the manual configuration for the current language and enables
	 * or disables the help buttons of the dialogs accordingly.
	 * 
	 * @param baseProxy
	 * @param parent
	 * @return True if the feature is enabled.
	 */
	public static boolean initialize(IBaseProxy baseProxy, Frame parent)  {

		// Stored before the try, so later downloads use this proxy even when the getManual call
		// fails.
		m_baseProxy = baseProxy;

		m_parent = parent;

		try {

			// If this throws, m_manual keeps its earlier value (null on the first call), and the
			// flag below is derived from that value.
			m_manual = m_baseProxy.getManual(RxRes.getLanguage());

			if (m_manual != null) {

				// Reader path and arguments change only when a manual was returned.
				m_appPath = m_manual.getAppPath();
				m_appArgs = m_manual.getAppArgs();

			}

		} catch (Exception ex) {

			RxLogWriter.LOG.info("RxHelp: initialize: " + ex);

		}

		// Enabled means only that a manual configuration exists. Whether the reader and document
		// files exist is checked at launch time.
		m_helpEnabled = false;

		if (m_manual != null)
			m_helpEnabled = true;

		RxDialog.setHelpEnabled(m_helpEnabled);

		return m_helpEnabled;

	} // initialize



	public static boolean isEnabled() {

		return m_helpEnabled;

	} // isEnabled



	/**
	 * False before initialize or when the manual has no document id for guiId. No file is checked.
	 */
	public static boolean isHelpCodeConfigured(int guiId) {

		boolean configured = false;

		if (m_manual != null) {

			String code = m_manual.getDocId(guiId);

			if (code != null)
				configured = true;

		}

		return configured;

	} // isHelpCodeConfigured



	/**
	 * A null path counts as not found, so an unset m_appPath or m_docPath fails the checks in
	 * launchHelp.
	 */
	private static boolean isFileFound(String path) {

		boolean found = false;

		if (path != null)    {

			File file = new File(path);

			found = file.exists();

		}

		return found;

	} // isFileFound



	/**
	 * @return True, if all files downloaded successfully
	 */
	private static boolean downloadMissingFiles() {

		// Stays false unless the whole body completes. Any exception is logged, and launchHelp
		// then shows the download-failure message.
		boolean success = false;

		try {

			boolean docMissing = true;

			String serverPath = m_manual.getServerBasePath();
			String docFileName = m_manual.getDocFilename();
			String docPath = serverPath + docFileName;

			// Check if found from client's folder structure
			File doc = RxTools.findClientFile(docPath);

			// Check if found from the download folder
			if (doc == null) {

				docPath = DOC_DOWNLOAD_PATH + docFileName;
				doc = RxTools.findClientFile(docPath);

			}

			if (doc != null) {

				m_docPath = doc.getAbsolutePath();
				docMissing = false;

			}

			// download if missing
			if (docMissing)    {

				String targetDoc = DOC_DOWNLOAD_PATH + docFileName;

				// m_docPath becomes whatever path downloadFile returns; launchHelp checks that it
				// exists.
				m_docPath = ExportTools.downloadFile(m_baseProxy, serverPath, docFileName, targetDoc);

				RxLogWriter.LOG.info("Manual document downloaded succesfully from server: " + m_docPath);

			}

			// Check if external files are needed

			LinkedList<String> externalFiles = null;

			try    {

				// A failure here is not fatal: external files are skipped and the method can still
				// succeed.
				externalFiles = m_baseProxy.getManualFileNames();

			}
			catch (Exception ex1) { RxLogWriter.LOG.info("RxHelp: No external files found in server");  }

			if (externalFiles != null)    {

				LinkedList<String> filesToDownload = new LinkedList<String>();

				// Only names missing from the download folder are fetched; files already there are
				// never refreshed.
				for(String extFile : externalFiles)    {

					if (!isFileFound(DOC_DOWNLOAD_PATH + extFile))   {

						RxLogWriter.LOG.debug("Downloading external file: " + extFile);
						filesToDownload.add(extFile);

					}

				}

				if (filesToDownload.size() > 0)    {

					// All missing files come from one fixed server folder in a single call.
					ExportTools.downloadFilesFromServerFolder(m_baseProxy, "tools/manuals/", filesToDownload, DOC_DOWNLOAD_PATH);

					RxLogWriter.LOG.info("External manual-files downloaded succesfully from server");

				}

			}

			// Use the reader-app from the download folder if not found at the configured path
			if (!isFileFound(m_appPath))  {

				String downloadPath = DOC_DOWNLOAD_PATH + m_appPath;

				if (isFileFound(downloadPath))
					m_appPath = downloadPath;

			}

			success = true;

		}
		catch (Exception ex) {

			RxLogWriter.LOG.error("RxHelp : downloadMissingFiles: ", ex);

		}

		return success;

	} // downloadMissingFiles



	/**
	 * Downloads the missing manual files in a background thread and starts the
	 * configured manual reader application with the document of the help code.
	 *
	 * If any configuration or file is missing, a message dialog is opened and
	 * an error message is displayed.
	 *
	 * @param helpCode
	 */
	public static synchronized void launchHelp(int helpCode) {

		// First chech the easy things
		if (m_manual == null) {

			showMessage("Error in manual configuration");
			return;

		}

		// A request made while an earlier launch is still running is dropped, not queued.
		if (m_launching) {

			// Already launching
			RxLogWriter.LOG.debug("Help already launching...");
			return;

		}

		// Set while holding the class lock, so two callers can't both pass the check above.
		m_launching = true;

		// Downloads and the process start run off the caller's thread, so the caller returns at
		// once.
		Thread t  = new Thread(

				new Runnable() {

					public void run() {

						try    {

							boolean success = downloadMissingFiles();

							if (!success) {

								showMessage("Failed to download necessery files from server");
								return;

							}

							// These checks come after the download because downloadMissingFiles
							// can replace both m_appPath and m_docPath.
							if (!isFileFound(m_appPath)) {

								showMessage("Manual Reader not configured");
								return;

							}

							if (!isFileFound(m_docPath)) {

								showMessage("Failed to find document: " + m_docPath);
								return;

							}

							RxHelp.showHelp(helpCode);

						}
						catch (Exception ex) {
							RxLogWriter.LOG.error("RxHelp: launchHelp(): helpcode:" + helpCode, ex);
						}
						finally {

							// Runs on the early returns and on exceptions too, so a failed launch
							// never blocks later ones.
							m_launching = false;

						}
					}

				});

		t.start();

	} // launchHelp



	private static void showMessage(final String msg) {

		// The dialog is shown later on the event dispatch thread, so the download thread never
		// touches Swing directly and doesn't wait for the user.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {

				JOptionPane.showMessageDialog(m_parent, msg, "Romexis Manual", JOptionPane.INFORMATION_MESSAGE);

			}

		});

	} // showMessage



	/**
	 * cursor is one of the Cursor predefined type constants; it is applied to m_parent on the
	 * event thread, so m_parent must be non-null.
	 */
	private static void changeCursor(final int cursor) {

		SwingUtilities.invokeLater( new Runnable() {

			public void run() {

				m_parent.setCursor(Cursor.getPredefinedCursor(cursor));

			}

		});

	} // changeCursor



	private static synchronized void showHelp(int helpCode) {

		try {

			// A help code with no document id shows a message instead of starting a reader.
			String docId = m_manual.getDocId(helpCode);

			if (docId == null)
				showMessage("Help code not configured");
			else {

				if (m_process != null)
					m_process.destroy();

				int argCount = 0;

				String [] appArgs = new String[0];

				if (m_appArgs != null)    {

					// Arguments are split on single spaces, so an argument containing a space
					// becomes two.
					appArgs = m_appArgs.split(" ");
					argCount = appArgs.length;

				}

				// Reader path, its arguments (the last one followed by the document id) and the document path
				String[] startCmd = new String[argCount + 2];

				int index = 0;

				startCmd[index ++] = m_appPath;

				for (int i = 0; i < argCount; i++)    {

					String arg = appArgs[i];

					if (i == argCount - 1)
						arg = arg + docId;

					startCmd[index ++] = arg;

				}

				startCmd[index ++] = m_docPath;

				ProcessBuilder launcher = new ProcessBuilder();

				launcher.command(startCmd);

				// Start failures are caught below and only logged; the user sees no message.
				m_process = launcher.start();

			}

		}
		catch (Exception ex) {
			RxLogWriter.LOG.error("RxHelp: showHelp(): ", ex);
		}

	}// showHelp

} // class
