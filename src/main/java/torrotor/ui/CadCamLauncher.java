/*
 * Launches an external CAD/CAM application for the current patient as a child process, waits for
 * it to exit, then saves what it wrote into a local case cache back to the imaging server. The
 * public onRun and onOpen entry points set the running mode, build the command line in
 * prepareProcessParams and pass the ProcessBuilder to runProcess. runProcess shows a wait dialog
 * and starts a SwingWorker, which waits for the process and then calls importContents.
 * importContents finds the new or reopened case folder, copies and zips it, and imports STL models
 * and the case zip on background threads. Before each launch, CleanAndRescue scans the cache so
 * unsaved case folders can be offered for import and stale ones deleted. The module reads
 * progressPhase to learn which stage a launcher is in.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.StageStyle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.CadCamImporter;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.TxtEncrypter;
import ralradex.tools.zip4jWrapper;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Extends CadCamImporter and calls its helpers, such as importCadcamContents, importSTLdir and
 * updateCaseInfoFile. One instance serves one launch and keeps that case's state in the fields
 * below.
 */
public class CadCamLauncher extends CadCamImporter 
{
    Frame m_parentFrame;

	JDialog m_waitOpening;
	JDialog waitImport;
	JDialog optionalWaitImport;
	ImgCadCamModule m_CadCamModule;
	/**
	 * Case folder name under restorations. It is set from the server case when reopening;
	 * otherwise getCurrentPatientPathAndScanId finds it after the process exits.
	 */
	String m_ScanId;
	CPatient m_cpatient;
	CImage m_caseCimage;
	/**
	 * Per-patient cache folder from generatePatientIdPath, ending in the person id and a
	 * separator. Case folders sit at this path plus patient name, restorations and scan id.
	 */
	String m_patientIdPath;
	/**
	 * Folder name for the patient under m_patientIdPath. It starts as generateBasePatientName but
	 * may be replaced by the newest matching folder found after the process exits.
	 */
	String m_patientName;
	/**
	 * Cleared when no license code applies or no launch target is configured. runProcess starts
	 * the process only while this is true.
	 */
	boolean ableTolaunch = true;
	/**
	 * One of the CASE_* values, chosen by the entry point. It selects the license code, the
	 * startup mode, whether import runs after exit and how importContents detects changes.
	 */
	int m_runningMode = 0;	
	/**
	 * Server STL images of a reopened case, keyed by lower-case original file name.
	 * setOriginalStlImages rebuilds it, and it is passed to the import helpers.
	 */
	HashMap<String,ExistingStlFile> m_origStlFiles;
	boolean m_designLicensed=false;
	boolean m_scanLicensed=false;

	/**
	 * Prep and opposing model paths given to onRunCadCam. importOrigPrepAndOpposing imports them
	 * after exit when the command line asked for originals.
	 */
	private String m_modelPrepSTL;
	private String m_modelOpposingSTL;
	
	private String m_crownStlPath;
	private String m_crownPtsPath;
	private String m_copingStlPath;
	private String m_copingPtsPath;
    private String m_millModelStlPath;    // For direct mill.
	
	/**
	 * Set when the configured command line contains -originals=true. It enables
	 * importOrigPrepAndOpposing and turns off the delayed STL re-check.
	 */
	boolean m_importOrigPrepAndOpposing=false;
	/**
	 * Wall-clock milliseconds at which a reopened case was unpacked locally. Any case file
	 * modified after it marks the case as changed.
	 */
	long m_timeOfCaseOpening = 0;
	/**
	 * Set from -removescans=true. It lets CleanAndRescue mark the current patient's other case
	 * folders for deletion.
	 */
	boolean m_removeOtherScans=false;
	
	/**
	 * Set through setIsReopened. A reopened launcher skips the case zip upload and the STL
	 * re-check.
	 */
	boolean m_isReOpened=false;
	
	/**
	 * Shared by m_runningMode and progressPhase. The is*Phase getters compare progressPhase
	 * against these values.
	 */
	static final int CASE_INITIATE = 0;
	static final int CASE_OPEN = 1;
	static final int CASE_WAITING_MOVE=2;
	static final int CASE_SAVING = 3;
	static final int CASE_MOVING=4;
	static final int CASE_IMPORTING_STLS=5;
	static final int CASE_IMPORTING_CASE_FILE=6;
	
	/**
	 * Stage of this launcher, read by the module through the is*Phase getters. The worker and the
	 * import threads write it as the save moves along.
	 */
	int progressPhase=CASE_INITIATE;
	
	private static int PID_USAGE=2;
	
	/**
	 * Disabled when both the CAD/CAM scan and CAD import plans have expired.  STL objects are then
	 * not imported.
	 */
	boolean isStlTransactionEnabled = true;
	
	private IRxApplication m_App;
	
	/**
	 * Static, so the notice about other patients' unsaved folders is shown at most once per run of
	 * the program, across all launchers. rescueUnsavedCaseFolders clears it after showing the
	 * notice.
	 */
	private static boolean m_showDialogTellingAboutOtherPatientsUnsavedCases = true;
	
	/**
	 * Snapshot taken just before launch, mapping each patient folder in the cache to its case
	 * subfolders. It is used after exit to tell which folder the process created.
	 */
	private HashMap<File,LinkedList<File>> m_initialFolderData;
	
	
	/**
	 * Stores the collaborators and license flags. If feature 57 is not licensed it returns early
	 * and leaves STL transfer enabled. Otherwise STL transfer is disabled only when features 31
	 * and 32 have both expired.
	 */
	@SuppressWarnings("deprecation")
	public CadCamLauncher(Frame parentFrame, ImgCadCamModule imgCadCamModule, IRxApplication app, CPatient cpatient, boolean designLicensed, boolean scanLicensed) 
	{
		super(imgCadCamModule.getWorklistEntry());
			
		m_parentFrame=parentFrame;
		m_CadCamModule=imgCadCamModule;
		m_App = app;
		m_cpatient=cpatient;
		m_designLicensed = designLicensed;
		m_scanLicensed = scanLicensed;
		
		if(!m_App.isFeatureLicensed(57)) {
		    return;
		}
		
        /*
         * If both plans ended -> disable the whole STL dir synch mechanics.
         */		
        boolean planScanExpired = m_App.hasFeatureExpired(31);
        boolean planCadExpired = m_App.hasFeatureExpired(32);
        if(planScanExpired && planCadExpired) {
            isStlTransactionEnabled=false;
        }
	}
	
	/**
	 * Sets the design and scan license flags.
	 * 
	 * @param designLicensed
	 * @param scanLicensed
	 */
	@Deprecated
	public void setLicenses(boolean designLicensed, boolean scanLicensed) {
        m_designLicensed = designLicensed;
        m_scanLicensed = scanLicensed;
	}
	
	/**
	 * Starts a new case with no prep or opposing models.
	 */
	public void onRunCadCam() {
		onRunCadCam(null, null);
	}
	/**
	 * @param prepSTL
	 * @param opposingSTL
	 */
	public void onRunCadCam(String prepSTL, String opposingSTL) {
		m_runningMode = CASE_OPEN;
		m_modelPrepSTL=prepSTL;
		m_modelOpposingSTL = opposingSTL;
		ProcessBuilder pb = prepareProcessParams(prepSTL, opposingSTL);
		runProcess(pb);
	}
	/**
	 * Coping launch. Each of the four paths that names an existing file adds its own argument and
	 * switches the startup mode to mill_coping.
	 */
	public void onRunCadCam(String crownSTL, String crownPTS, String copingSTL, String copingPTS) {
		m_runningMode = CASE_OPEN;
		m_crownStlPath=crownSTL;
		m_crownPtsPath=crownPTS;
		m_copingStlPath=copingSTL;
		m_copingPtsPath=copingPTS;
		ProcessBuilder pb = prepareProcessParams(null, null, false, crownSTL, crownPTS, copingSTL, copingPTS, null);
		runProcess(pb);
	}
	/**
	 * Direct mill launch. CASE_IMPORTING_CASE_FILE makes the worker skip importContents after
	 * exit, and it still selects a license code when neither design nor scan is licensed.
	 */
	public void onRunCadCam(String millModelSTL) {
		m_runningMode = CASE_IMPORTING_CASE_FILE;
		m_millModelStlPath=millModelSTL;
		ProcessBuilder pb = prepareProcessParams(null, null, false, null, null, null, null, millModelSTL);
		runProcess(pb);
	}
	/**
	 * Passes the import flag, so the startup mode becomes import_3m instead of new.
	 */
	public void onRunCadCamImport3M() {
		m_runningMode = CASE_OPEN;
		ProcessBuilder pb = prepareProcessParams(null, null, true);
		runProcess(pb);
	}
	/**
	 * Opens the application's settings. CASE_IMPORTING_STLS maps to the settings startup mode and,
	 * as with direct mill, no import runs afterwards.
	 */
	public void onRunSettings() {
		m_runningMode = CASE_IMPORTING_STLS;
		ProcessBuilder pb = prepareProcessParams(null, null);
		runProcess(pb);
	}
	
	/**
	 * Open existing restoration as edit case.
	 * 
	 * @param caseCImage
	 */
	public void onOpenRestoration(CImage caseCImage, ArrayList<CImage> stlCimages ) {
		
		// CASE_MOVING makes prepareProcessParams pass the open startup mode and the case
		// timestamp. It also makes importContents compare file times rather than counting files.
		m_runningMode = CASE_MOVING;
		m_caseCimage = caseCImage;
		// Builds m_origStlFiles first, so the checksum loop below and the later imports can look
		// up the server STL images.
		setOriginalStlImages(stlCimages);
		
		RxLogWriter.LOG.info("Opening existing restoration...");
		
		// Read from the scan id attribute, or else taken from the case zip name without its
		// extension.
		m_ScanId = parseScanIdFromCadCamCase(caseCImage);
		RxLogWriter.LOG.info("Existing scan_id: " + m_ScanId);
		// If another launcher already holds this scan id, the user is told and this launcher ends
		// without starting a process.
		boolean isAlreadyInProcess = m_CadCamModule.isLauncherInProcess(m_ScanId, true);
		if(isAlreadyInProcess) {
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_CADCAM_IMPORT_UNFINISHED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
			m_CadCamModule.endLauncherProcess(this);
			m_CadCamModule.releaseLicenses();
			return;
		}
		// Moves to the open phase before the download starts.
		progressPhase=CASE_OPEN;
		
		// Built before the case is fetched. Building also runs the cache cleanup, which skips this
		// scan id.
		ProcessBuilder pb = prepareProcessParams(null, null);
		try {
			// Unpacks the case into the local cache unless the local copy is at least as new. It
			// returns the case folder and the opening time, or null on failure.
			AbstractMap.SimpleEntry<String, Long> ret = fetchCadCamCaseDataFromServerToLocalCache(caseCImage, m_cpatient, m_App.getImagingProxy(), getCadCamLaunchTarget(m_App.getBaseProxy()));
			if(ret == null || ret.getKey() == null) {
				JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_FAILED_TO_OPEN_CASE, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
				m_CadCamModule.endLauncherProcess(this);
				m_CadCamModule.releaseLicenses();
				RxLogWriter.LOG.info("Failed to open scan " + m_ScanId);
				return;
			}
			
			// In CASE_MOVING this only checks that the patient and case folders exist; the result
			// is not used here.
			getCurrentPatientPathAndScanId();
			
			String scanPath = ret.getKey() ;
			m_timeOfCaseOpening = ret.getValue();
			/**
			 * Detect STL names and hash values
			 */
			// Add concrete STL files to the original STL list
			File stlFolder = new File(scanPath + FileTools.getFileSeparator() + "stl");
			if(stlFolder.isDirectory()) {
				// Both .stl and .ply files are matched, by lower-case name, against the server STL
				// list.
				List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, "stl");
				stlFiles.addAll(FileTools.findFilesFromFolder(stlFolder, "ply"));
				for(File stlFile : stlFiles) {
					// A matching entry is given the file's local path and its MD5 checksum.
					ExistingStlFile extStlFile = m_origStlFiles.get(stlFile.getName().toLowerCase());
					RxLogWriter.LOG.info("ExistingStlFile entry found, updating file path and checksum");
					if(extStlFile == null) {
						extStlFile = new ExistingStlFile();
					}
					extStlFile.setStlFilePath(stlFile.getAbsolutePath());
					String md5 = getMd5ForFile(stlFile);
					extStlFile.setOrigStlMd5(md5);
				}// end entry: for(File stlFile : stlFiles) {
			}// end entry: if(stlFolder.isDirectory()) {
			/**
			 * RUN PlanCad
			 */
			runProcess(pb);			// goes to imports once worker has finished
			
		} catch(Exception e) {
			// Any failure ends the launcher and releases licenses without starting the process.
			RxLogWriter.LOG.info("FAILED to open existing CAD/CAM case or run the process: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
			m_CadCamModule.endLauncherProcess(this);
			m_CadCamModule.releaseLicenses();
			return;
		} finally {
			// Hides the opening wait dialog, if one is showing, on every exit path.
			if(m_waitOpening!=null && m_waitOpening.isVisible()) {
				m_waitOpening.setVisible(false);
			}
		}
	}
	
	
	
	/**
	 * Setups data structures containing original STL file data for existing case.
	 * 
	 * @param stlCimages
	 */
	public void setOriginalStlImages(ArrayList<CImage> stlCimages) 
	{
		// Always replaces the map, so a null list leaves an empty map rather than stale entries.
		m_origStlFiles = new HashMap<String, ExistingStlFile>();
		if(stlCimages == null) {
			return;
		}
		
		/**
		 * Parsing data from CImage structures.
		 */
		for(CImage cimage : stlCimages) {
			if(cimage != null) { 
				try {
					// Each image is refetched from the server so its attributes are current. On
					// failure the passed-in object is kept.
					cimage = m_App.getImagingProxy().getCImage(cimage.getImageInfo(), false, false);
				} catch(Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			/**
			 * Get original STL file name
			 */
			String stlName=cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
			// Try to fetch file name form STL name string
			if(stlName != null && (stlName.contains("/") || stlName.contains("\\"))) {
				// A stored name that contains a path separator is cut to its last part, e.g.
				// 'scans/Prep.stl' becomes 'Prep.stl'.
				try {
					File stlFile = new File(stlName);
					stlName = stlFile.getName() != null ? stlFile.getName() : stlName;
				} catch(Exception e) {
					RxLogWriter.LOG.info("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
				}
			}
			// Keys are lower case, so 'Prep.STL' and 'prep.stl' share one key and the later image
			// replaces the earlier one.
			if(stlName != null && !stlName.isEmpty()) {
				String expectedStlName = stlName.toLowerCase();
				ExistingStlFile extStlFile = new ExistingStlFile(cimage, stlName);
				m_origStlFiles.put(expectedStlName, extStlFile);
			}
		}// end entry: for(CImage cimage : stlCimages) {			
	}// end entry: void setOriginalStlImages(ArrayList<CImage> stlCimages)
	
	
	/**
	 * Two-argument form: normal startup without the import flag.
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL) {
		return prepareProcessParams(prepSTL, opposingSTL, false);
	}
	
	/**
	 * 
	 * @param prepSTL
	 * @param opposingSTL
	 * @param import3mTtLaunch		launch in 3M import startup mode
	 * @return
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL, boolean import3mTtLaunch) {
		// Three-argument form: no coping files and no mill model.
		return prepareProcessParams(prepSTL, opposingSTL, import3mTtLaunch, null, null, null, null, null);
	}

	/**
	 * Builds the full command line for the configured launch target. It returns null when no
	 * license code applies or no cache path can be derived. It also returns null when no target is
	 * configured, after ending the launcher and warning the user. On success it runs the cache
	 * rescue and cleanup, which may show dialogs and import other cases before the process starts.
	 */
	private ProcessBuilder prepareProcessParams(String prepSTL, String opposingSTL, boolean import3mTtLaunch,
			String crownSTL, String crownPTS, String copingSTL, String copingPTS, String millModelSTL) {
		ProcessBuilder pb = null;
		LinkedList<String> args = new LinkedList<String>();
		LaunchTarget launchTarget = getCadCamLaunchTarget(m_App.getBaseProxy());
		if(launchTarget!=null) {
			String fileName=null;
			LinkedList<String> altFiles=null;
			// Key passed, as UTF-8 bytes, to TxtEncrypter.encryptUsingAES to encrypt the dated
			// license text.
			String PASS_PHRASE = "<AES_PASS_PHRASE>";
			
			/**
			 * Set license pass phrase here
			 */
			Calendar today=Calendar.getInstance();
			// Day, month and year from the local clock. Calendar months start at 0, hence the +1.
			String currentDayOfMonth= today.get(Calendar.DAY_OF_MONTH)+"";
			String currentMonth= (today.get(Calendar.MONTH)+1)+"";
			String currentYear= today.get(Calendar.YEAR)+"";
			String licenseString="";
			
			// The license code depends on both flags. With neither flag set, only the settings and
			// direct mill modes get a code, so a new or reopened case returns null below.
			if(m_designLicensed) {
				licenseString="ROMEDSGN";
				if(m_scanLicensed) {
					licenseString="ROMESCDE";
				}
			} 
			else {
				if(m_scanLicensed) {
					licenseString="ROMESCAN";
				} 
				else if(m_runningMode == CASE_IMPORTING_STLS || m_runningMode == CASE_IMPORTING_CASE_FILE) {
				    licenseString="ROMESCDE";
				}
			}

			// An empty code means no license applies. ableTolaunch is then false, and runProcess
			// will only end the launcher.
			if(licenseString.isEmpty() || licenseString.length()<2) {
				RxLogWriter.LOG.info("CAD/CAM module was not licensed (or all licenses in use)");
				ableTolaunch = false;
				return null;
			}
			
			// Day and month are zero-padded to two digits, so day 5 gives '05' and month 3 gives
			// '03'. The plaintext is always day, month, four-digit year, then the license code.
			String currDateDateString="";
			currDateDateString+= (currentDayOfMonth.length()<2 ? "0"+currentDayOfMonth : currentDayOfMonth);
			currDateDateString+= (currentMonth.length()<2 ? "0"+currentMonth : currentMonth);
			currDateDateString+= currentYear;
			currDateDateString+=licenseString;
			
			String encryptedPw="";
			try {
				// If encryption fails, the error is logged and the license argument is passed with
				// an empty value.
				encryptedPw = TxtEncrypter.encryptUsingAES(PASS_PHRASE.getBytes("UTF-8"), currDateDateString.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e2) {
				RxLogWriter.LOG.error(e2);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			
			// getPath gives the executable, possibly quoted. getCommandLine gives the extra
			// arguments that are parsed below.
			String cmdLine = launchTarget.getCommandLine();
			String path = launchTarget.getPath();

			// One leading and one trailing quote are stripped so that File sees a plain path.
			if(path.startsWith("\"")) {
				path = path.substring(1,path.length());
			}
			if(path.endsWith("\"")) {
				path = path.substring(0,path.length()-1);
			}
			/**
			 * The first entry must be the path name of the file to be executed.
			 */
			File exef = new File(path);
			File directory = exef.getParentFile();
			// ProcessBuilder takes the executable as the first list element. Its parent folder
			// becomes the working directory further down.
			args.add(exef.getAbsolutePath());
			
			RxLogWriter.LOG.info( "Launching!!: " + cmdLine );
			/**
			 * also the parameters must be added as separate String
			 */
			Scanner sc = new Scanner(cmdLine);
			// Each token is either a double-quoted run with no inner quotes or a run of non-space
			// characters, and the quotes are kept. For example, -a "b c" d yields the three tokens
			// -a, "b c" and d.
			Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
			boolean waspath=false;
			boolean useRect=true;
			String token;
			while( (token=sc.findInLine(pattern))!=null) {
			    // Flags handled by the launcher are consumed rather than forwarded. A configured
			    // patient name is dropped because one is always added below. -rect=full turns off
			    // the computed window rectangle, and the two true-valued flags set the originals
			    // and remove-scans fields.
			    if(token.toLowerCase().contains("-patientname")) {
			        RxLogWriter.LOG.debug("Setting \"-patientname\" in command line params NOT supported");
			    }
			    else if(token.toLowerCase().contains("-rect=full")) {
                    RxLogWriter.LOG.debug("Setting \"-rect=full\" detected -> disabling -rect settings from process commands");
                    useRect=false;
			    }
			    else if(token.toLowerCase().contains("-originals=true")) {
			        RxLogWriter.LOG.debug("-originals: Importing original prep and opposing in case of '3D Model Import' case");
			        m_importOrigPrepAndOpposing = true;
			    }
                else if(token.toLowerCase().contains("-removescans=true")) {
                    RxLogWriter.LOG.debug("-m_removeOtherScans: Remove scans");
                    m_removeOtherScans=true;
                }
			    else if(!token.toUpperCase().equals("%O")) {		// "%O" tokens are skipped
			        args.add(token);
			    }
			}
			
			// Null means no cache folder could be derived from the target. The user is then asked
			// to set the data path, and no process is built.
			m_patientIdPath=generatePatientIdPath(m_cpatient, launchTarget);
			if(m_patientIdPath==null) {
				JOptionPane.showMessageDialog(m_parentFrame, "Edit PRESET_PLANCAD settings in Local Settings - External Applications", "Set -datapath Parameter In Scan Command", JOptionPane.ERROR_MESSAGE );
				return null;
			}
			
			m_patientName=generateBasePatientName(m_cpatient);
			// The same base name is expected as the patient folder that the process creates inside
			// the cache.
			args.add("\"-patientname='"+m_patientName+"'\"");
			
			// The per-patient cache folder must exist before launch; mkdirs also creates missing
			// parent folders.
			File newCasePath = new File(m_patientIdPath);
			if(!newCasePath.exists()) {
				newCasePath.mkdirs();
			}
			/**
			 * taltalor
			 * "-license='ENCRYPTED_STRING_HERE'"
			 * "-startupmode='new'"
			 * "-mode='taltalor'" 
			 */							
			args.add("\"-datapath='"+m_patientIdPath+"'\"");
			RxLogWriter.LOG.info("Using case folder: " + m_patientIdPath);

			args.add("\"-license='"+encryptedPw+"'\"");
			// Startup mode precedence: the running mode gives open, settings or new. The import
			// flag overrides it, any existing coping file overrides that with mill_coping, and an
			// existing mill model overrides everything with mill_direct.
			String startupMode="";
			switch (m_runningMode) {
			case CASE_MOVING:			startupMode="open";				break;
			case CASE_IMPORTING_STLS:	startupMode="settings";			break;
			default:					startupMode="new";				break;
			}
			if(import3mTtLaunch) {
			    startupMode="import_3m"; 
			}
			if( crownSTL!=null && !crownSTL.isEmpty() && new File(crownSTL).isFile() ) {
			    startupMode="mill_coping";
			    args.add("\"-crownSTL='"+crownSTL+"'\"");
			}
			if( crownPTS!=null && !crownPTS.isEmpty() && new File(crownPTS).isFile() ) {
                startupMode="mill_coping";
                args.add("\"-crownMarginPTS='"+crownPTS+"'\"");
			}
			if( copingSTL!=null && !copingSTL.isEmpty() && new File(copingSTL).isFile() ) {
			    startupMode="mill_coping";
			    args.add("\"-copingSTL='"+copingSTL+"'\"");
			}
			if( copingPTS!=null && !copingPTS.isEmpty() && new File(copingPTS).isFile() ) {
			    startupMode="mill_coping";
			    args.add("\"-copingMarginPTS='"+copingPTS+"'\"");
			}
			if( millModelSTL!=null && !millModelSTL.isEmpty() && new File(millModelSTL).isFile() ) {
			    startupMode="mill_direct";
			    args.add("\"-millModelSTL='"+millModelSTL+"'\"");
			}
			args.add("\"-startupmode='"+startupMode+"'\"");
			
			args.add("\"-mode='planmeca'\"");
			// Passed only when a scan id is already known, as when reopening a saved case.
			if(m_ScanId!=null && !m_ScanId.isEmpty()) {
				args.add("\"-casetimestamp='"+ m_ScanId + "'\"");
			}
			// Both model paths must be given and both files must exist; otherwise neither is
			// passed.
			if(prepSTL!=null && !prepSTL.isEmpty() &&
			        opposingSTL!=null && !opposingSTL.isEmpty() && 
			        new File(opposingSTL).isFile() && new File(prepSTL).isFile()) {
			    args.add("\"-prepSTL='"+prepSTL+"'\"");
			    args.add("\"-opposingSTL='"+opposingSTL+"'\"");
			}
			
			// The parent frame is maximised, and the child window rectangle starts 71 pixels below
			// the top of the screen.
			int yDiff = 71;					// Location Y @ screen coords when window is MAXIMIZED
			m_parentFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			
			// Width is at least 1920 and height at least 1000 pixels. On a 1600 by 900 screen,
			// finalY is 71 and the height of 900-71=829 is raised to 1000, giving
			// -rect='0,71,1920,1000'.
			if(useRect) {
			    // Get absolute window coordinates
	            Dimension scrd = UITools.getScreenSize(m_parentFrame);
	            // xstart,ystart,width,height in pixels.
	            int windowX=0;
	            int windowY=0;
	            int finalY=windowY+yDiff;
	            int width = (int) scrd.getWidth();
	            int height = (int) scrd.getHeight();
	            int finalHeight = height-yDiff;
	            finalHeight=(finalHeight<1000) ? 1000 : finalHeight;
	            width=(width<1920) ? 1920 : width;
	            String rectString="\"-rect='"+windowX+","+finalY+","+width+","+finalHeight+"'\"";
	            RxLogWriter.LOG.info("Using rect setting: '"+rectString+"'");
	            args.add(rectString);
			}

			// A setting value of 1 selects ada numbering; any other value selects fdi.
			int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
			String toothNumberSystem = defaultToothNumbering==1 ? "ada" : "fdi";
			args.add("\"-toothnumbersystem='"+toothNumberSystem+"'\"");
			
			// A command port is passed only when the module reports one above zero.
			if(m_CadCamModule.getPlanScanCmdPort()>0) {
				args.add("\"-cmdport='"+m_CadCamModule.getPlanScanCmdPort()+"'\"");
			}
            
		    /**
		     * Add scan data export channels information to the process argument list.
		     */
		    boolean exportPremiumData = CLocalSettings.getIntVal(421)==1;
		    boolean export3ShapeData = CLocalSettings.getIntVal(422)==1;
		    if(exportPremiumData && export3ShapeData) {
		        args.add("\"-export='<plancad_premium|3shape>'\"");
		    } else if(exportPremiumData) {
		        args.add("\"-export='<plancad_premium>'\"");
		    } else if(export3ShapeData) {
		        args.add("\"-export='<3shape>'\"");
		    }
		    
			RxLogWriter.LOG.info("new process builder:"+directory);
			// ableTolaunch is reset to true here, so a launcher refused on an earlier call can
			// launch once a builder has been made.
			pb = new ProcessBuilder(args);
			ableTolaunch=true;
			
			File logs = new File("log");
			// Merges the error stream into the output stream, so the worker's single reader drains
			// both and the child cannot block on a full pipe.
			pb.redirectErrorStream(true);
			pb.directory(directory);
			
			/**
			 * Check unsaved cad/cam cases and remove old case folders from the local cache.
			 */ 
			String localCacheFolderPath = getLocalCacheFolderPath(launchTarget);
			// The cleanup skips the scan id being opened, and it never deletes the current person
			// id's folders by age.
			CleanAndRescue cleanAndRescue = new CleanAndRescue(localCacheFolderPath, m_ScanId, Integer.toString(m_App.getCurrentPatient().getPersonID()));
			cleanAndRescue.fillCleanAndRescueLists();
			ArrayList<UnsavedCaseObj> rescuableCaseFolders = cleanAndRescue.getRescuableCases();
			// Rescue runs before deletion, and both run before the process starts. Rescue may
			// prompt the user and import on this thread, while deletion runs on its own thread.
			rescueUnsavedCaseFolders(rescuableCaseFolders);

			ArrayList<File> deletableCaseFolders = cleanAndRescue.getDeletableCases();
			removeUnusedCasefoldersFromLocal(deletableCaseFolders);
			
		}
		else {
			// CAD/CAM module launcher was not configured
			ableTolaunch=false;
			m_CadCamModule.endLauncherProcess(this);
			JOptionPane.showMessageDialog(m_parentFrame,ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
		}

		return pb;
	}

	/**
	 * Fetch existing case folder contents before starting the CAD/CAM process.  These will be used
	 * for comparison in order to detect if a new case folder appears with our local cache and
	 * determine if the case save process should begin.
	 * 
	 * @param baseCasePath
	 * @param patientName
	 * @see  CadCamLauncher#getCurrentPatientPathAndScanId()
	 */
	private void listInitialFolderContents(String baseCasePath, String patientName) 
	{
		// Always replaces the snapshot. If the base folder is missing the snapshot stays empty,
		// and every folder found later counts as new.
		m_initialFolderData = new HashMap<File, LinkedList<File>>();
		File baseCaseDir = new File(baseCasePath);
		if(baseCaseDir == null || !baseCaseDir.isDirectory()) {
			return;
		}
		else {
			File[] patiendDirs = baseCaseDir.listFiles();
			// Each patient folder maps to the direct subfolders of its restorations folder, or to
			// an empty list when there is none. Plain files are skipped.
			for(File patientDir : patiendDirs)
			{
				if(!patientDir.isDirectory()) {
					continue;
				}else {
					File patientRestorations = new File(patientDir.getAbsolutePath() + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator());
					LinkedList<File> caseTimestampDirs = new LinkedList<File>();
					if(patientRestorations != null && patientRestorations.isDirectory()) {
						File[] subDirs = patientRestorations.listFiles();
						for(File subDir : subDirs) {
							if(subDir.isDirectory()) {
								caseTimestampDirs.add(subDir);
							}
						}
					}
					m_initialFolderData.put(patientDir, caseTimestampDirs);
				}
			}
		}
	}
	
	/**
	 * Look for possible unsaved case folders for current patient. Rescue the invalid folders from local folder system.
	 */
	private void rescueUnsavedCaseFolders(ArrayList<UnsavedCaseObj> rescuableCaseFolders) {
		// Sorts the folders into five lists: new and existing cases of the current patient, new
		// and existing cases of other patients, and existing cases whose id matches several
		// patients including the current one.
		if(rescuableCaseFolders!=null && rescuableCaseFolders.size()>0) {
			
			ArrayList<UnsavedCaseObj> newCasesOfCurrentPatient = new ArrayList<UnsavedCaseObj>();
			ArrayList<UnsavedCaseObj> newCasesOfOtherPatients = new ArrayList<UnsavedCaseObj>();
			ArrayList<UnsavedCaseObj> existingCasesOfCurrentPatient = new ArrayList<UnsavedCaseObj>();
			ArrayList<UnsavedCaseObj> existingCasesOfOtherPatients = new ArrayList<UnsavedCaseObj>();
			ArrayList<UnsavedCaseObj> casesThatMayBelongToMultiplePatients = new ArrayList<UnsavedCaseObj>();				// Has more than one dispId associated with the case
			RxLogWriter.LOG.info("Possibly unsaved case folders found: " + rescuableCaseFolders.size());
			
			/**
			 * Case zip folder
			 */
			String zipFolderStr = getWinBaseDirCADCAM() + "importing";
			File zipFolder = new File(zipFolderStr);
			if(!zipFolder.isDirectory()) {
				zipFolder.mkdirs();
			}	
			
			CPatient currentPatient = m_App.getCurrentPatient();
			// The current patient's person id as text, compared with the person id folder name of
			// each new case.
			String dispId_current = Integer.toString(currentPatient.getPersonID());

			for(UnsavedCaseObj scanFolderObj : rescuableCaseFolders) 
			{
				// A new case belongs to the current patient when its person id folder, two levels
				// above restorations, equals the current person id ignoring case.
				if(scanFolderObj.isNewCase) {
				    if (scanFolderObj.parsePatientId() != null && scanFolderObj.parsePatientId().equalsIgnoreCase(dispId_current)) {
				    	newCasesOfCurrentPatient.add(scanFolderObj);
				    }
				    else {
				    	newCasesOfOtherPatients.add(scanFolderObj);
				    }
				}// end entry: if(scanFolderObj.isNewCase) 
				else {
					// An existing case is first searched on the server by its stored names and
					// person id. A non-numeric id throws here and leaves the result empty, so the
					// fallbacks run.
					Person dbPerson = new Person();
					ArrayList<CPatient> patSearchResult = new ArrayList<CPatient>();
					try
					{
						dbPerson.setFirstName(scanFolderObj.getPatientFirstName());
						dbPerson.setLastName(scanFolderObj.getPatientLastName());
						dbPerson.setPersonID(Integer.parseInt(scanFolderObj.getPatientPersonId()));
						patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
					} 
					catch (RemoteException e) {
						RxLogWriter.LOG.catching(e);
					}
					catch (Exception e) {
						RxLogWriter.LOG.info("(rescueUnsavedCaseFolders) Failed to parse patient id from scan folder path data '" + scanFolderObj.getPatientPersonId() + "': " + e.getMessage());
					}

					/**
					 * If patient by person_id could not be found -> try by external id
					 * then by other id
					 */
					// Get patient list of given search parameters.
					try {
						// Fallback order: the stored id is tried as external id, then as other id,
						// each only while the result is still empty.
						if(patSearchResult.isEmpty()) {
							dbPerson.setPersonID(0);
							dbPerson.setExternalID(scanFolderObj.getPatientPersonId());
							patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
							if(!patSearchResult.isEmpty()) {
								RxLogWriter.LOG.info("(rescueUnsavedCaseFolders) Patient search results found with ext id '" + scanFolderObj.getPatientPersonId() + "'");
							}
						}
						/**
						 * If still empty try other ID.
						 */
						if(patSearchResult.isEmpty()) {
							dbPerson.setExternalID("");
							dbPerson.setOtherID(scanFolderObj.getPatientPersonId());
							patSearchResult = m_App.getResourceProxy().selectCPatient(dbPerson, false, null);
							if(!patSearchResult.isEmpty())
							{
								RxLogWriter.LOG.info("(rescueUnsavedCaseFolders) Patient search results found with other id '" + scanFolderObj.getPatientPersonId() + "'");
							}
						}
					} catch (RemoteException e) {
						RxLogWriter.LOG.catching(e);
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
					// Exactly one hit is compared with the current patient. With zero or several
					// hits, the case goes to the multiple-patient list only if the current patient
					// is among them; otherwise, including zero hits, it counts as another
					// patient's.
					if(patSearchResult.size() == 1) {
						CPatient patToImport = patSearchResult.get(0);
						if(isSamePatient(currentPatient, patToImport)) {
					    	existingCasesOfCurrentPatient.add(scanFolderObj);
					    }
					    else { 
					    	existingCasesOfOtherPatients.add(scanFolderObj);
					    }
					}// end entry: if(patSearchResult.size() == 1) {
					else {
						boolean currentPatientInList = false;
						for(CPatient pat : patSearchResult) {
							if(isSamePatient(currentPatient, pat)) {
								currentPatientInList = true;
								break;
							}
						}
						if(currentPatientInList) {
							casesThatMayBelongToMultiplePatients.add(scanFolderObj);
						}
						else {
							existingCasesOfOtherPatients.add(scanFolderObj);
						}
					}
				}// endentry:  else {of if(scanFolderObj.isNewCase) {								
			}// end entry: for(UnsavedCaseObj scanFolderObj : rescuableCaseFolders) {
			StringBuilder sb = new StringBuilder(512);
			boolean promptMessage = false;
			// The prompt covers only the current patient's cases. Its wording depends on which of
			// the new and existing lists are non-empty, and when both are empty no prompt is
			// shown.
			if(!newCasesOfCurrentPatient.isEmpty() && existingCasesOfCurrentPatient.isEmpty()) {
				promptMessage = true;
				sb.append("<html>The following unsaved case folder(s) for current patient were found: <br>");
				buildMessage(sb, newCasesOfCurrentPatient);
				sb.append("<br><br>");
				sb.append("Select Yes to save the case(s) for the current patient.<br>"); 
				sb.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.");
				sb.append("</html>");
			} 
			else if(newCasesOfCurrentPatient.isEmpty() && !existingCasesOfCurrentPatient.isEmpty()) {
				promptMessage = true;
				sb.append("<html>The following modified but unsaved case folder(s) for current patient were found: <br>");
				buildMessage(sb, existingCasesOfCurrentPatient);
				sb.append("<br><br>");
				sb.append("Select Yes to save the case(s) for the current patient.<br>"); 
				sb.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.");
				sb.append("</html>");		
			}
			else if(!newCasesOfCurrentPatient.isEmpty() && !existingCasesOfCurrentPatient.isEmpty()) {
				promptMessage = true;
				sb.append("<html>The following new unsaved and modified case folder(s) for current patient were found: <br>");
				sb.append("<br> New unsaved case folder(s)");
				buildMessage(sb, newCasesOfCurrentPatient);
				sb.append("<br> Modified case folder(s)");
				buildMessage(sb, existingCasesOfCurrentPatient);
				sb.append("<br><br>");
				sb.append("Select Yes to save the case(s) for the current patient.<br>"); 
				sb.append("To skip the saving now select No. You can import the case folder manually via File > Import > Import CAD/CAM Case.");
				sb.append("</html>");		
			}
			
			ArrayList<CImage> importedCaseImages = new ArrayList<CImage>();
			LinkedList<CImage> imported3dModels =  new LinkedList<CImage>();
			// Imports run only after a Yes answer. Each case is imported on this thread, with its
			// own zip file and its own server timestamp.
			if(promptMessage && askForImport(sb.toString())) {
			
				/**
				 * Importing new CAD/CAM cases
				 */
				newCasesOfCurrentPatient.forEach(unsavedCase -> {
					CImage caseCImage = null;
					LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
					long serverTimestamp = getServerTime(m_App);
					/*
					 * Zip folder
					 */
					String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + unsavedCase.scanIdPath.getName() + ".zip";
				
					// New cases are imported in CASE_OPEN mode with no original STL map, so no
					// model is matched to an earlier server image.
					caseCImage = importCadcamContents(	m_App, 
							caseCImage, 
									currentPatient, 
									importedSTLs, 
									unsavedCase.fpathpar(), 
									unsavedCase.parseBaseDirAbsolutePath(), 
									unsavedCase.parsePatientNameFromScanPath(), 
									unsavedCase.getScanID(), 
									zipFileStr, 
									CASE_OPEN, 
									null, 
									serverTimestamp, 
									true,
									isStlTransactionEnabled );
					// A case that could not be saved keeps its folder for a later import.
					if (caseCImage != null) {
						importedCaseImages.add(caseCImage);
						imported3dModels.addAll(importedSTLs);
						// caseinfo is written with the new image id, the server time and an
						// opening time of 0. Duplicate patient folders are then merged under the
						// base patient name.
						updateCaseInfoFile(unsavedCase.fpathpar(), unsavedCase.scanIdPath.getName(), caseCImage.getImageID(), serverTimestamp, 0, currentPatient);
						removeExtraPatientDirs(unsavedCase.parseBaseDirAbsolutePath(), unsavedCase.parsePatientNameFromScanPath(), generateBasePatientName(m_cpatient), CASE_OPEN, unsavedCase.getScanID(), true);
					}
					
					/*
					 * Clean zip
					 */
					File zipFileToDelete = new File(zipFileStr);
					if(zipFileToDelete.isFile()) {
						if(!zipFileToDelete.delete()) {
							RxLogWriter.LOG.info("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
						}
					}
				});//endentry: newCasesOfCurrentPatient.forEach(unsavedCase -> {
				
				/**
				 * Updating existing cad/cam cases
				 */
				existingCasesOfCurrentPatient.forEach(unsavedCase -> {
					// Existing cases are updated in place. The case image is fetched by the image
					// id stored in the caseinfo file, and if that fetch fails the import receives
					// null.
					ImageInfo getImageInfo = new ImageInfo();
					getImageInfo.setImageID(unsavedCase.getOrigImageId());
					CImage caseCImage = null;
					try {
						caseCImage = m_App.getImagingProxy().getCImage(getImageInfo, false, false);
					} catch (RemoteException e1) {
						RxLogWriter.LOG.error(e1);
					} catch (Exception e1) {
						RxLogWriter.LOG.error(e1);
					}
					CImage importCImage = caseCImage;
					LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
					long serverTimestamp = getServerTime(m_App);
					// Collects the server STL images attached to this case so the import can match
					// each file to its earlier image.
					HashMap<String,ExistingStlFile> origStlFiles = getOrigStlsOfCase(importCImage, unsavedCase.fpathpar());
					
					/*
					 * Zip folder
					 */
					String zipFileStr = zipFolderStr + FileTools.getFileSeparator() + unsavedCase.scanIdPath.getName() + ".zip";
				
					// CASE_MOVING with the original STL map makes this an update of the existing
					// image. Unlike new cases, no patient folder merge follows.
					caseCImage = importCadcamContents(	m_App, 
														importCImage, 
														currentPatient, 
														importedSTLs, 
														unsavedCase.fpathpar(), 
														unsavedCase.parseBaseDirAbsolutePath(), 
														unsavedCase.parsePatientNameFromScanPath(), 
														unsavedCase.scanIdPath.getName(), 
														zipFileStr, 
														CASE_MOVING, 
														origStlFiles, 
														serverTimestamp, 
														true,
														isStlTransactionEnabled );
					if (caseCImage != null) {
						importedCaseImages.add(caseCImage);
						imported3dModels.addAll(importedSTLs);
						updateCaseInfoFile(unsavedCase.fpathpar(), unsavedCase.scanIdPath.getName(), caseCImage.getImageID(), serverTimestamp, 0, currentPatient);
					}
					
					/*
					 * Clean
					 */
					File zipFileToDelete = new File(zipFileStr);
					if(zipFileToDelete.isFile()) {
						if(!zipFileToDelete.delete()) {
							RxLogWriter.LOG.info("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
						}
					}
				});// end entry: existingCasesOfCurrentPatient.forEach(unsavedCase -> {
			}// end entry: if(promptMessage && askForImport(sb.toString())) {
			else {
				RxLogWriter.LOG.info("User skipped import of unsaved cad/cam cases");
			}
			// Refreshes the case list and reports success once at least one case was saved.
			if(!importedCaseImages.isEmpty()) {
    			m_CadCamModule.addToCaseList(null, imported3dModels);				// Refresh  case list regardless if the entries are just 3D models or 3D Defect recovery cases.
				JOptionPane.showMessageDialog(m_parentFrame, "CAD/CAM case folder(s) saved successfully", "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
			}
			// Lists other patients' folders, up to five per group, each with patient name and id.
			// The notice is shown only once per run of the program.
			if(m_showDialogTellingAboutOtherPatientsUnsavedCases) {
				promptMessage = false;
				sb = new StringBuilder(512);
				if(!newCasesOfOtherPatients.isEmpty() || !existingCasesOfOtherPatients.isEmpty() || !casesThatMayBelongToMultiplePatients.isEmpty()) {
					promptMessage = true;
					sb.append("<html>The following unsaved case folders were found for patient(s) other than currently open one. <br>");
					sb.append("In order to save the case folders to Romexis, open PlanCad for specified patient or import case folder manually (File > Import > Import CAD/CAM Case). <br>");
					if(!newCasesOfOtherPatients.isEmpty()) {
						buildMessage(sb, newCasesOfOtherPatients, true);
					}
					if(!existingCasesOfOtherPatients.isEmpty()) {
						sb.append("<br><br>");
						buildMessage(sb, existingCasesOfOtherPatients, true);
					}
					if(!casesThatMayBelongToMultiplePatients.isEmpty()) {
						sb.append("<br><br>");
						buildMessage(sb, casesThatMayBelongToMultiplePatients, true);
					}
					sb.append("</html>");
				}
				if(promptMessage) {
					m_showDialogTellingAboutOtherPatientsUnsavedCases = false;
					JOptionPane.showMessageDialog(m_parentFrame, sb.toString(), "CAD/CAM", JOptionPane.INFORMATION_MESSAGE);
				}
			}//end entry: if( m_showDialogTellingAboutOtherPatientsUnsavedCases == true ) {
		}// end entry: if(rescuableCaseFolders!=null && rescuableCaseFolders.size()>0) {
	}// end entry: private void rescueUnsavedCaseFolders() {

	/**
	 * Short form that lists only the folder paths.
	 */
	private void buildMessage(StringBuilder sb, List<UnsavedCaseObj> cases) {
		buildMessage(sb, cases, false);
	}
	/**
	 * Appends at most five cases to sb as HTML. With eight cases, the first five are listed and
	 * 'and 3 more case(s)' is added. With addPatientInfo, each entry also shows the patient folder
	 * name and the person id folder name, left blank when that path level is missing.
	 */
	private void buildMessage(StringBuilder sb, List<UnsavedCaseObj> cases, boolean addPatientInfo)
	{
		int numberOfCasesToShowInList = 5;
		int numberOfNotShownCases = 0;
		if (cases.size() > numberOfCasesToShowInList) {
			ArrayList<UnsavedCaseObj> tmpCases = new ArrayList<>();
			for (int i = 0; i < numberOfCasesToShowInList; i++) {
				tmpCases.add(cases.get(i));
			}
			numberOfNotShownCases = cases.size() - tmpCases.size();
			cases = tmpCases;
		}
		
		if (addPatientInfo == false) {
			cases.forEach(unsavedCase -> {
				sb.append("<br>");
				sb.append(unsavedCase.scanIdPath.getAbsolutePath());
			});
		} else {
			cases.forEach(unsavedCase -> {
				sb.append("<br><br>");
				sb.append("Patient name: ");
				if (unsavedCase.parsePatientNameFromScanPath() != null) {
					sb.append(unsavedCase.parsePatientNameFromScanPath());
				}
				sb.append("<br>");
				sb.append("Patient ID: ");
				if (unsavedCase.parsePatientId() != null) {
					sb.append(unsavedCase.parsePatientId());
				}
				sb.append("<br>");
				sb.append(unsavedCase.scanIdPath.getAbsolutePath());
			});
    	}
		if (numberOfNotShownCases > 0) {
			sb.append("<br><br>");
			sb.append("and ");
			sb.append(numberOfNotShownCases);
			sb.append(" more case(s)");
		}
	}

	/**
	 * Fetches original STL files from currently opened case. Method can only be used when performing STL file updates,
	 * not cases where first STL is saved from a 3D case.
	 * 
	 * @param importCImage		Currently open case image object from CImage list. Always has a valid image id.
	 * @param fpathpar			Case folder.
	 * @return					Original STL files by lower case file name.
	 */
	private HashMap<String, ExistingStlFile> getOrigStlsOfCase(CImage importCImage, String fpathpar) {
		// Returns an empty map when the case folder has no stl subfolder or any server call fails.
		HashMap<String,ExistingStlFile> origStls = new HashMap<String,ExistingStlFile>();
		try
		{
			File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + "stl");
			if(stlFolder.isDirectory()) {
				FileTools.findFilesFromFolder(stlFolder, "stl");
				
				// Fetches image infos matching a template of surface-scan type and sub type 0. It
				// loads each image and keeps those whose attachment parent id equals the case
				// image id.
				ImageInfo stlImageInfo = new ImageInfo();
				stlImageInfo.setImageType(CImage.TYPE_SURFACE_SCAN);
				stlImageInfo.setImageSubType(0);
				LinkedList<ImageInfo> stlImageInfos = m_App.getImagingProxy().getImageInfos(stlImageInfo);
				
				CImage stlIm = null;
				for(ImageInfo stlImInfo : stlImageInfos) 
				{
					stlIm = m_App.getImagingProxy().getCImage(stlImInfo, false, false);
					if(stlIm != null) {
						ImageAttrib parentAttrib = stlIm.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
						if(parentAttrib != null) 
						{
							int parentImageId = parentAttrib.getIntValue();
							if(parentImageId == importCImage.getImageID()) 
							{
								String stlName=stlIm.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
								// Reduces each path to its file name and keys it in lower case,
								// the same way as setOriginalStlImages.
								if(stlName != null && (stlName .contains("/") || stlName.contains("\\"))) {
									try {
										File stlFile = new File(stlName);
										stlName = stlFile.getName() != null ? stlFile.getName() : stlName;
									} catch(Exception e) {
										RxLogWriter.LOG.info("FAILED to parse original stl name for '" + stlName + "' : " + e.getMessage());
									}
								}
								if(stlName != null && !stlName.isEmpty()) {
									String expectedStlName = stlName.toLowerCase();
									ExistingStlFile extStlFile = new ExistingStlFile(stlIm, stlName);
									// The checksum field holds the marker 'update' instead of a
									// real MD5.
									extStlFile.setOrigStlMd5("update");
									origStls.put(expectedStlName, extStlFile);
								}
							}// end entry: if(parentImageId == importCImage.getImageID()) {
						}// end entry: if(parentAttrib != null) 
					}//end entry: if(stlIm != null) {
				}// end entry: for(ImageInfo stlImInfo : stlImageInfos) 		
			}
		}catch(Exception e) {
			RxLogWriter.LOG.info("Failed to determine original STLs of case: " + e.getMessage());
		}
		return origStls;	
	}

	/**
	 * Ask for rescuing the unsaved case.
	 * 
	 * @param message
	 * @return
	 * 
	 */
	private boolean askForImport(String message) {
		// Closing the dialog counts as No.
		int opt = JOptionPane.showConfirmDialog(m_parentFrame, message, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);
		if(opt == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	private boolean isSamePatient(CPatient pat1, CPatient pat2) 
	{
		// Two patients match only when their person ids are equal and both last names and both
		// first names are non-null and equal, case-sensitively. A null name on either side gives
		// false.
		String dispId_pat1 = Integer.toString(pat1.getPersonID());
		String dispId_pat2 = Integer.toString(pat2.getPersonID());

		if(dispId_pat1 == null || dispId_pat2 == null || !dispId_pat1.equalsIgnoreCase(dispId_pat2) || pat1.getLastName() == null || pat2.getLastName() == null) {
			return false;
		}
		else {
			boolean isSame = pat1.getLastName().equals(pat2.getLastName());
			if(isSame) {
				if(pat1.getFirstName() != null && pat2.getFirstName() != null) {
					return pat1.getFirstName().equals(pat2.getFirstName());
				}
			}
		}
		return false;
	}

	public static String validateAllowedChars(String nameStr) {
		// Removes path and punctuation characters, collapses runs of whitespace to one space and
		// trims. For example, 'A.B, (C)' becomes 'AB C', and an empty result becomes 'noname'. The
		// argument must not be null.
		nameStr=nameStr.replaceAll("[/\\*\\[\\]\\\\'´'‘<>|?\":(),.;]", "");
		nameStr=nameStr.replaceAll("\\s+"," ");
		nameStr=nameStr.trim();
		if(nameStr.isEmpty()) {
			nameStr="noname";
		}
		return nameStr;
	}
	
	/**
	 * STL images imported during the save. The originals thread fills it first, then the STL
	 * directory thread, and the joins keep those steps in sequence before the case list refresh
	 * reads it.
	 */
	LinkedList<CImage> m_importedSTLs = new LinkedList<CImage>();
	
	/**
	 * Imports application contents from temporary folder to database and removes 
	 * the temporary folder as last.  In open mode the case files are compared against
	 * the time of case opening.
	 */
	private void importContents() {
		// For CASE_MOVING this only confirms the case folder exists. In other modes it may also
		// set m_patientName and m_ScanId to the folder the process created.
		boolean importDirsFound = getCurrentPatientPathAndScanId();
	
		File caseIdPath = null; 
		String fpathpar=null;
		if(importDirsFound) {
			// Case folder path: cache folder, patient name, restorations, scan id.
			fpathpar=m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" +FileTools.getFileSeparator() + m_ScanId;
			RxLogWriter.LOG.info("Process finished, looking files from "+ fpathpar);
			caseIdPath = new File(fpathpar);
		}
		else {
			RxLogWriter.LOG.info("Import not possible, pat_name:" + m_patientName + " id:"+m_ScanId);
			// Only a reopened case reports the missing folder here. For other modes the
			// nothing-saved message further down covers it.
			if(m_runningMode == CASE_MOVING) {
				JOptionPane.showMessageDialog(m_parentFrame, "Patient data folder OR scan timestamp folder was missing, nothing to import.", ResImg.L_LAUNCH_APP, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		boolean caseContentChanged = false;
		/**
		 * File system post-action of PlanCad
		 */
		if(caseIdPath!=null && caseIdPath.exists() && caseIdPath.isDirectory()) {
			// With fewer than 3 entries the case is not saved, and the folder is deleted when it
			// has a pinfopath subfolder or fewer than 2 entries. In non-reopen modes, 3 or more
			// entries count as changed. A reopened case counts as changed only if some file
			// outside pinfopath is newer than m_timeOfCaseOpening.
			int filecount=caseIdPath.listFiles().length;	// min 3 files type
			/**
			 * If case is modified situation is seen from files count increase 
			 * (not from last modified time). PlanCad creates
			 * pinfo and pinfopath. Also other files are written before process
			 * exit situation required that the file count is minimum of
			 * 3 files.
			 */
			if(filecount<3) {
				/**
				 * If CAD/CAM process was left open for longer time (while moving between modules)
				 * it is possible that PlanCam has had time to write the pinfo.txt, but have not
				 * yet cleaned the upimages folder.
				 */
				String pinfoPathTrgt = fpathpar + FileTools.getFileSeparator() + "pinfopath";
				File pinfoPathFilDir = new File(pinfoPathTrgt);
				if(pinfoPathFilDir.isDirectory() || caseIdPath.listFiles().length<2 ) {
					/**
					 * Delete case folder contents
					 */
					RxLogWriter.LOG.info("Case path '" + caseIdPath + "' did not contain importable files. Deleting folder from temp.");
					if(!FileTools.deleteAllFiles(caseIdPath)) {
						RxLogWriter.LOG.info("FAILED to delete case folder contents at "+caseIdPath.getAbsolutePath());
					}
					/**
					 * Delete case folder
					 */
					if(caseIdPath.exists() && !caseIdPath.delete()) {
						RxLogWriter.LOG.info("FAILED to delete case folder at " + caseIdPath.getAbsolutePath());
					}
				}
			}
			else if(m_runningMode!=CASE_MOVING) {
				caseContentChanged=true;
			}
			else {
				/*
				 * Compare latest file
				 */
				try {
					LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(caseIdPath, true);
					if(filesOfCase!=null && filesOfCase.size()>0) {
						for(File fileInCase : filesOfCase) {
							// pinfopath holds the caseinfo file read at opening, so its files are
							// left out of the comparison.
							if(!fileInCase.isFile() || fileInCase.getAbsolutePath().toLowerCase().contains("pinfopath")) {
								continue;
							}
							if( fileInCase.lastModified() > m_timeOfCaseOpening) {
								RxLogWriter.LOG.debug("File changed during cad/cam session: " +fileInCase.getAbsolutePath() );
								caseContentChanged = true;
								break;
							}
						}
					}// end entry: if(filesOfCase!=null && filesOfCase.size()>0) {
				} catch(Exception e) {
					// If the file listing fails, the case is saved anyway.
					caseContentChanged = true;
					RxLogWriter.LOG.info("FAILED to get count of Case content files in id path");
				}
			}
		}//  end entry:  if(caseIdPath!=null && caseIdPath.exists() && caseIdPath.isDirectory()) {
		RxLogWriter.LOG.info("Case content in id path found for saving: " + caseContentChanged);
		
		// Each save copies into its own stemp/<millis>/<scan id> folder, and the whole
		// stemp/<millis> folder is deleted at the end.
		String timestamp= ""+new Date().getTime(); 
		String tempScanBaseFolder=getWinBaseDirCADCAM() + "stemp" + FileTools.getFileSeparator() + timestamp + FileTools.getFileSeparator();
		File tempScanFolder = new File(tempScanBaseFolder+m_ScanId+FileTools.getFileSeparator());
		
		if(caseContentChanged) {	
			RxLogWriter.LOG.info("New or updated cad/cam content found, updating case files to db.");
					
			try {
				// From here progressPhase moves through saving, waiting-move, moving, importing
				// STLs and importing the case file.
				progressPhase=CASE_SAVING;
				if(waitImport!=null) {
					waitImport.setVisible(false);
				}
				// The save monitor pops up at once; show is called on a separate thread.
				m_saveProgressMonitor = new RxProgressMonitor(m_parentFrame, m_parentFrame, ResApp.T_CADCAM, ResImg3D.MSG_SAVING_CONTENTS + "..." , 0, 100, true, false);
				m_saveProgressMonitor.setMillisToPopup(0);
				m_saveProgressMonitor.setMillisToDecideToPopup(0);
				m_saveProgressMonitor.setProgress(m_progressCounter);

				/**
				 * ProgressMonitor has no SetVisible so thread has to be used to show the progress monitor here.
				 */
				Thread showThread = new Thread() 
				{
					public void run() 
					{
						m_saveProgressMonitor.show();
					}
				};
				showThread.start();		
				
				if(m_saveProgressMonitor!=null && m_saveProgressMonitor.isCanceled())
				{
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							if(m_saveProgressMonitor!=null) 
							{
								m_saveProgressMonitor.close();
							}
						}
					}); 
				}
	
				/*
				 * Zip folder
				 */
				String zipFolderStr = getWinBaseDirCADCAM();
				File zipFolder = new File(zipFolderStr);
				if(!zipFolder.isDirectory()) {
					zipFolder.mkdirs();
				}	
				// The case zip is named after the scan id and placed in the CAD/CAM base folder.
				String zipFileStr = zipFolderStr + m_ScanId + ".zip";
				long serverTimestamp = getServerTime(m_App);
				// With false, the case bytes are not imported here; importCaseFileInThread uploads
				// the zip later, and it runs only when this flag is false.
				boolean importFileBytesInMainThread=false;		// This boolean would determine importing in only one or both phases.  
																// True in one phase and false in both phases.
				m_caseCimage = importCadcamContents(
						m_App, 
						m_caseCimage, 
						m_cpatient, 
						m_importedSTLs, 
						fpathpar, 
						m_patientIdPath, 
						m_patientName, 
						m_ScanId, 
						zipFileStr, 
						m_runningMode, 
						m_origStlFiles, 
						serverTimestamp, 
						importFileBytesInMainThread,
						isStlTransactionEnabled);
				

				try 
				{
					// Refreshes the 2D image list once the case image exists; a failure here is
					// only logged.
					IImagingServices imagingServices = m_App.getServiceProvider(IImagingServices.class);
					imagingServices.refreshImageList(true);
				} catch (Exception e) 
				{
					RxLogWriter.LOG.info("Exception on refreshing (2d) image list after attachment import: " + e.getMessage());
				}
				
				progressPhase = CASE_WAITING_MOVE;
				updateProgressMonitor();
				
				String optionalMessage = "<html>Saving CAD/CAM contents on background. "
						+ "Please do not put your computer to sleep mode until the process has finished. <br />"
						+ "You can continue working on this module by closing this dialog.</html>";
				Thread optionalImportDlgThread = new Thread()
											
				{
					public void run()
					{
						ToolTipManager.sharedInstance().setEnabled(false);
						JOptionPane notd = new JOptionPane(optionalMessage , JOptionPane.INFORMATION_MESSAGE);
						optionalWaitImport = notd.createDialog(m_parentFrame, ResApp.T_CADCAM);
						optionalWaitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
						optionalWaitImport.setModal(true);
						optionalWaitImport.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
					}
				};
				/*
				 * Wait for other launchers importing the same case
				 */
				boolean anotherLauncherImporting = false;
				// Polls once a second while another launcher of this scan id is importing. The
				// first check does not sleep, so waiting stops after 60 checks, about 59 seconds,
				// even if the other launcher is still busy.
				int i = 0;
				do 
				{
					RxLogWriter.LOG.debug("Checking other importers: " + i);
					if(anotherLauncherImporting) 
					{
						try 
						{
							Thread.sleep(1000);
						}catch(InterruptedException e) 
						{
							RxLogWriter.LOG.catching(e);
						}
					}
					anotherLauncherImporting = m_CadCamModule.isAnotherLauncherForSameCaseInImportPhase(m_ScanId);
					i++;
				} 
				while(anotherLauncherImporting && i < 60); // 60 sec
				
				/**
				 * Copy case contents to the temporary scan folder for saving
				 */
				progressPhase=CASE_MOVING;
				updateProgressMonitor();
				
				long starttime =new Date().getTime();
				
				boolean caseFolderCopied = false;
				try {
					RxLogWriter.LOG.debug("Start moving SCAN dir for saving...");
					// Copies the case folder so that zipping and STL import work on a fixed copy.
					// If the copy fails, the case zip upload is skipped.
					FileTools.copyDirectory(new File(fpathpar), tempScanFolder);
					caseFolderCopied = true;
				} catch (IOException e1) {
					RxLogWriter.LOG.error(e1);
				}
				
				long endtime =new Date().getTime();
				RxLogWriter.LOG.debug("Moved case content in " + (endtime-starttime)+"ms");
				
				progressPhase=CASE_IMPORTING_STLS;
				updateProgressMonitor();
				
				// The originals thread is joined before the STL directory import starts, because
				// both threads append to m_importedSTLs.
				Thread threadImportOrigPrepAndOpposing = importOrigPrepAndOpposing(m_cpatient);
				try {
					threadImportOrigPrepAndOpposing.join();		// m_importedSTLs is not synchronized
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				Thread caseFileImportThread = null; 
				// The upload needs a case image, deferred mode and a copied folder. A launcher
				// marked as reopened only refreshes the case list.
				if(m_caseCimage!=null && !importFileBytesInMainThread && caseFolderCopied) {
				    if(!m_isReOpened) {
    				    caseFileImportThread = importCaseFileInThread(m_caseCimage, fpathpar, zipFileStr , serverTimestamp , tempScanFolder, m_cpatient);
				    }
				    else {
    				    if(threadImportOrigPrepAndOpposing!=null) {				// wait for orig file import
    				        try {
                                threadImportOrigPrepAndOpposing.join();
                            } catch (InterruptedException e) {
                                RxLogWriter.LOG.catching(e);
                            }
				        }
				        m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);	// refresh case list regardless if the entries are just 3D models or 3D Defect recovery cases.
				        RxLogWriter.LOG.info("Case was reopened while content was being zipped -> aborting zip update to server.");
				    }
				}
				
				updateProgressMonitor();
				
				// Blocks until the upload thread finishes, so the finally block ends the launcher
				// only after the upload.
				if(!importFileBytesInMainThread && caseFileImportThread!=null) {
					try {
						caseFileImportThread.join();
						RxLogWriter.LOG.debug("Case content zip import DONE");
					} catch (InterruptedException e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				
				if(m_saveProgressMonitor!=null) {
					m_saveProgressMonitor.setProgress(99);
				}
				
				try {
					// Deletes the snapshots from the case folder once the save is done;
					// importCaseFileInThread imported them earlier.
					File snapshotsFolder = new File(fpathpar + FileTools.getFileSeparator() + "snapshots");
					if(snapshotsFolder.exists() && snapshotsFolder.isDirectory()) {
						if(FileTools.deleteAllFiles(snapshotsFolder)) {
							RxLogWriter.LOG.debug("Deleted snapshot files after import: " + snapshotsFolder.getName());
						}else {
							RxLogWriter.LOG.debug("Failed to delete snapshot files after import: " + snapshotsFolder.getAbsolutePath());
						}
					}
				}catch(Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				
				if(m_saveProgressMonitor!=null) {
					m_saveProgressMonitor.setProgress(100);
				}
			}
			finally {
				// The monitor is closed on the event thread, and the launcher is ended, even when
				// saving throws.
				if(m_saveProgressMonitor!=null) {
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run() 
						{
							if(m_saveProgressMonitor!=null) 
							{
								m_saveProgressMonitor.close();
							}
						}
					}); 
					m_saveProgressMonitor=null;
				}
				m_CadCamModule.endLauncherProcess(this);
			}
		}// end entry: if(caseContentChanged) {
		else {
			// When nothing changed, the launcher ends at once. A reopened case gets its caseinfo
			// rewritten with server time -1 and opening time 0, duplicate patient folders are
			// cleaned, and the user is told nothing was saved.
			RxLogWriter.LOG.info("CAD/CAM:no session files to import");
			m_CadCamModule.endLauncherProcess(this);
			if(m_runningMode==CASE_MOVING) {
			    if(m_caseCimage!=null) {
			        updateCaseInfoFile(fpathpar, m_ScanId, m_caseCimage.getImageID(), -1, 0, m_cpatient);			// Update caseinfo.txt for the reopened case.
			    }
			}
			removeExtraPatientDirs(m_patientIdPath, m_patientName, generateBasePatientName(m_cpatient), m_runningMode, m_ScanId, false);
			JOptionPane.showMessageDialog(m_parentFrame, ResImg3D.MSG_NOTHING_SAVED, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
		}
		
		
		/**
		 * Delete the whole temp folder
		 */
		FileTools.deleteAllFiles(new File(tempScanBaseFolder));
		
		/**
		 * Delete temp exported stl's
		 */
		m_CadCamModule.deleteTempExportedSTLs();
	}
	
	/**
	 * Shows the background-save notice dialog on a new thread and returns; no launcher is created.
	 */
	public static void main(String[] argh) {
		Thread optionalImportDlgThread = new Thread()                        
		{
			public void run() 
			{
				ToolTipManager.sharedInstance().setEnabled(false);
				JOptionPane notd = new JOptionPane("<html>Romexis is now saving data on background. "
						+ "Please do not close put your computer to sleep mode until this is finished. <br />"
						+ "You can continue working on this module by closing this dialog.</html>" , JOptionPane.INFORMATION_MESSAGE);
				JDialog optionalWaitImport = notd.createDialog(null, ResApp.T_CADCAM);
				optionalWaitImport.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				optionalWaitImport.setModal(true);
				optionalWaitImport.setVisible(true);
				ToolTipManager.sharedInstance().setEnabled(true);
			}
		};
		optionalImportDlgThread.start();	
	}
	
	/**
	 * Imports the original prep and opposing models in a background thread when requested
	 * by the launch parameters.
	 *  
	 * @param patient
	 */

	protected Thread importOrigPrepAndOpposing(CPatient patient) 
	{
		// Starts and returns the thread. It imports only in CASE_OPEN with -originals=true, both
		// paths set and STL transfer enabled, and it skips a path that is not a file.
		Thread threadImportOrigPrepAndOpposing = new Thread() {
            public void run() {
                if (m_importOrigPrepAndOpposing == true && m_runningMode == CASE_OPEN 
                		&& m_modelPrepSTL != null  && m_modelOpposingSTL != null) {
                    File prepModel = new File(m_modelPrepSTL);
                    File opposingModel = new File(m_modelOpposingSTL);
                    if (prepModel.isFile() && isStlTransactionEnabled) {
                        // Each model is imported with its label and type code, attached to the
                        // case image and scan id; a null result is not added.
                        CImage importedSTL = CadCamImporter.import3DModel(m_App,patient,m_caseCimage,null, null, prepModel, "Prep", 6, m_ScanId, m_runningMode);
                        if (importedSTL != null) {
                            m_importedSTLs.add(importedSTL);
                        }
                    }
                    if (opposingModel.isFile() && isStlTransactionEnabled) {
                        CImage importedSTL = CadCamImporter.import3DModel(m_App,patient,m_caseCimage,null, null, opposingModel, "Opposing", 4, m_ScanId, m_runningMode);
                        if (importedSTL != null) {
                            m_importedSTLs.add(importedSTL);
                        }
                    }
                }
            }
        };
        
        threadImportOrigPrepAndOpposing.start();
        return threadImportOrigPrepAndOpposing;
	}// end entry: protected Thread importOrigPrepAndOpposing(CPatient patient) 
	
	/**
	 * Number of models returned by the first STL directory import. Zero allows the delayed
	 * re-check in the upload thread.
	 */
	int m_amountModelsFound=0;
	/**
	 * JavaFX wait dialog, created in runProcess and closed in Worker.done.
	 */
	Dialog<Boolean> m_dialog;
	
	/**
	 * Runs the STL directory import and the zipping on two threads while the snapshots are
	 * imported on the calling thread, and joins both. It then starts and returns a thread that
	 * uploads the zip into the case image and may re-check the STL folder; the caller joins that
	 * thread.
	 */
	protected Thread importCaseFileInThread(CImage caseCimage, String fpathpar, String zipFileStr,
			long serverTimestamp, File tempScanFolder, CPatient cpatient) {
		
		Thread stlImportThread = new Thread() 
		{
			public void run() 
			{
			    // Imports from the copied temp folder, not the live case folder, using the
			    // original STL map for matching.
			    if(isStlTransactionEnabled) {
    				m_amountModelsFound = importSTLdir(m_App, cpatient, m_caseCimage, m_App.getCurrentUser(), m_importedSTLs, tempScanFolder.getAbsolutePath(), m_ScanId, m_runningMode ,m_origStlFiles);
			    }
			}
		};
		stlImportThread.start();
		// Snapshots are read from the live case folder on the calling thread.
		importSNAPSHOTSdir(m_App.getImagingProxy(), cpatient, caseCimage, fpathpar, m_App.getCurrentUser(), getClientWsId());
		
		updateProgressMonitor();
	
		Thread zipperThread = new Thread() {
			public void run() {
				zipDirectoryInFile(tempScanFolder.getAbsolutePath(), zipFileStr);
			}
		};
		zipperThread.start();
		
		try 
		{
			stlImportThread.join();
			// Refreshes the case list as soon as the STL thread ends, before zipping has finished.
			m_CadCamModule.addToCaseList(m_caseCimage, m_importedSTLs);		// Refresh  case list regardless if the entries are just 3D models or 3D Defect recovery cases.
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
		
		progressPhase=CASE_IMPORTING_CASE_FILE;
		
		try {
			zipperThread.join();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.catching(e);
		}
        
		updateProgressMonitor();
		
        // The upload works on a new CImage built from the case image, which the thread changes for
        // size and binary data.
        CImage imporCImage = new CImage(caseCimage);
        final CadCamLauncher thisLauncher = this;
        Thread caseFileImportThread = new Thread(new Runnable() 
        {
            @Override
            public void run() { 
            	
            	RxLogWriter.LOG.info("Case file import (thread)...");
        		long importStartTime = new Date().getTime();
        		
            	
                // Load case zip bytes.
                byte[] caseFileBytes = null;
                try {
                    // An unreadable or empty zip ends the thread with nothing uploaded and the zip
                    // left on disk.
                    caseFileBytes = FileTools.readAsBytes(zipFileStr);
                    RxLogWriter.LOG.info("CAD/CAM case zip bytes: " + caseFileBytes.length);
                }catch(Exception e) {
                    RxLogWriter.LOG.info("CAD/CAM case zip import FAILED: " + e.getMessage());
                    RxLogWriter.LOG.catching(e);
                }
                if(caseFileBytes == null || caseFileBytes.length < 1) {
                    return;
                }
                
                updateProgressMonitor();
                
                try {
                    // In this point the CImage could be deleted on server.
                    boolean isSanityCheckOk = doSanityCheck(m_App.getImagingProxy(), imporCImage);

                    if (isSanityCheckOk) {
                        ImageInfo importImageInfo = imporCImage.getImageInfo();
                        importImageInfo.setImageSize(caseFileBytes != null ? caseFileBytes.length : 0);
                        String strFileName = imporCImage.getStringAttrib(CImage.AT_IMAGE_PATH);
                        boolean isLocalSavePath=false;
                        // Writes straight to the image's storage path when its folder exists, is
                        // writable and RMI mode is not forced. Otherwise the bytes go to the
                        // server through updateExistingImage.
                        boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI);
                        if(!isAlwaysRmiMode && strFileName !=null && strFileName.length()>0) {
                            try {
                                File p = new File(strFileName);
                                File dir = p.getParentFile();
                                if(dir.exists() && dir.canWrite()) {
                                    isLocalSavePath=true;
                                }
                            }
                            catch(Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }

                        CImage importedCimage = null;
                        if(isLocalSavePath) {
                            FileTools.writeByteArr(strFileName, caseFileBytes, false);
                            importedCimage = imporCImage;
                        }
                        else {
                            // The in-memory binary is set aside during the server call and
                            // restored afterwards.
                            byte[] arrIm = imporCImage.getArrImage();						// Save binary data to be restored.  It is removed before sending.
                            imporCImage.setArrImage(null);									// delete image binary because not needed and can be huge sized
                            importedCimage = m_App.getImagingProxy().updateExistingImage(imporCImage, caseFileBytes, null);
                            imporCImage.setArrImage(arrIm);
                        }

                        updateProgressMonitor();
                        if (importedCimage != null) {
                        	// Clears the binary so updateImage sends the image without it, then
                        	// records the image id and server time in caseinfo.
                        	importedCimage.setArrImage(null);								// Image binary is not sent with the image update.
                        	m_App.getImagingProxy().updateImage(importedCimage);
                        	updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);
                        	/**
                             * Re-check STL dir.
                             */
                        	try {
	                            // The re-check runs unless the skip setting is 1 or more. It also
	                            // needs the first import to have found no models, the launcher not
	                            // to be reopened and STL transfer to be on.
	                            int skipExtraStlCheck = RxSettings.getGN(RxSettings.KEY_GN_SKIP_CADCAM_STL_RECHECK, 0);
	                        	if(skipExtraStlCheck<1) {
	                        		if(m_amountModelsFound<1 && !m_isReOpened && isStlTransactionEnabled) {
        	            				long importFinishingTime = new Date().getTime();
        	            				long importDuration = (importFinishingTime - importStartTime);
        	            				long stl_check_delay = 4000;								// Delay before re-checking the STL folder.
        	            				// In CASE_OPEN, a thread that reaches this point 1500 ms
        	            				// after it began sleeps 2500 ms, so the re-check starts
        	            				// 4000 ms in. Other modes and longer runs do not wait.
        	            				if(m_runningMode==CASE_OPEN && importDuration < stl_check_delay) {
        	            					long remainingSleep = stl_check_delay - importDuration;
        	            					RxLogWriter.LOG.debug("Sleep for "+ remainingSleep);
        	            					Thread.sleep(remainingSleep);
        	            				}
        	
						        	    // Only .stl files in the copied temp folder are counted.
						        	    File stlFolder = new File(tempScanFolder.getAbsolutePath() + FileTools.getFileSeparator() + "stl");
						        	    List<File> stlFiles = new LinkedList<File>();
						        	    if(stlFolder.isDirectory()) {
						        	        stlFiles = FileTools.findFilesFromFolder(stlFolder, "stl");
						        	    }
						        	    if(stlFiles.size()>0) {																// Common phrase for all cases -> import the stl files again if there are some.
						        	    	RxLogWriter.LOG.info("Re-check STL dir...");
						        	        progressPhase=CASE_IMPORTING_STLS;
						        	        
						        	        CPatient currentPatient = m_App.getCurrentPatient();
						                    // The re-check is skipped if another patient is now
						                    // open, or when originals were imported.
						                    if (currentPatient != null  && currentPatient.getPersonID()==cpatient.getPersonID()) {		// Only while the same patient is still open
						                        if (m_importOrigPrepAndOpposing==false) {
						                            LinkedList<CImage> importedSTLs = new LinkedList<CImage>();
						                            // If new models were imported, the temp folder is
						                            // zipped again and uploaded the same way as before,
						                            // local file or server.
						                            importSTLdir(m_App, cpatient, imporCImage, m_App.getCurrentUser(), importedSTLs, tempScanFolder.getAbsolutePath(), m_ScanId, m_runningMode, m_origStlFiles);
						                            if(importedSTLs.size()>0) {
						                            	RxLogWriter.LOG.info("New STLs have appeared in STL folder during delay time. Restart STL import...");
						                            	
						                            	RxLogWriter.LOG.info("RE-pack the case zip...");
				                                        zipDirectoryInFile(tempScanFolder.getAbsolutePath(), zipFileStr);
				                                        // Load case zip bytes.
				                                        caseFileBytes = null;
				                                        try {
				                                            caseFileBytes = FileTools.readAsBytes(zipFileStr);
				                                            RxLogWriter.LOG.info("CAD/CAM case zip bytes: " + caseFileBytes.length);
				                                        }catch(Exception e) {
				                                            RxLogWriter.LOG.info("CAD/CAM case zip import FAILED: " + e.getMessage());
				                                            RxLogWriter.LOG.catching(e);
				                                        }
				                                        
				                                        boolean isSanityCheckOk2 = caseFileBytes != null && caseFileBytes.length > 0 && doSanityCheck(m_App.getImagingProxy(), imporCImage);
				                                        if(isSanityCheckOk2) {
				                                        	 importImageInfo = imporCImage.getImageInfo();
						                                     importImageInfo.setImageSize(caseFileBytes != null ? caseFileBytes.length : 0);
						                                     /**
						                                      * Depending on update type either local file or byte arr on server.
						                                      */
						                                     RxLogWriter.LOG.info("RE-importing the case file zip to server");
						                                     if(isLocalSavePath) {
						                                         strFileName = imporCImage.getStringAttrib(CImage.AT_IMAGE_PATH);
						                                         FileTools.writeByteArr(strFileName, caseFileBytes, false);
						                                         importedCimage = imporCImage;
						                                     }
						                                     else {
						                                         importedCimage = m_App.getImagingProxy().updateExistingImage(imporCImage, caseFileBytes, null);
						                                     }
						                                     
						                                     if (importedCimage != null) {
						                                         importedCimage.setArrImage(null);
						                                         m_App.getImagingProxy().updateImage(importedCimage);
						                                         updateCaseInfoFile(fpathpar, m_ScanId, imporCImage.getImageID(), serverTimestamp, 0, m_cpatient);
	                                                             RxLogWriter.LOG.info("RE-importing done.");
						                                     }
				                                        }
				                                        else {
				                                        	RxLogWriter.LOG.info("UNEXPECTED: Import thread2: Sanity check result "+ imporCImage.getImageID() + " not expected... Import as new image");
				                                        }
						                            	m_CadCamModule.addToCaseList(imporCImage, importedSTLs);		// Refresh  case list regardless if the entries are just 3D models or 3D Defect recovery cases.
						                            }
						                        }
						                        else {
						                        	RxLogWriter.LOG.info("Restarting STL import cancelled due to IMPORT STL launch type...");
						                        }
	                                        }
	                                        else {
	                                        	RxLogWriter.LOG.info("Restarting STL import cancelled due to changed patient (" + cpatient.getPersonID() + " -> " + (currentPatient==null ? "-" : String.valueOf(currentPatient.getPersonID())) + ")");
	                                        }
						        	    }
						        	    else {
				                             RxLogWriter.LOG.info("No STLs found from: "+ stlFolder.getAbsolutePath());
				                        }
	                            	}// end entry: if(m_amountModelsFound<1 && !m_isReOpened) ...
	                        	}// end entry: if(skipExtraStlCheck<1) {
                        	} catch(Exception ex) {
	                             RxLogWriter.LOG.info("Error occurred during STL folder re-check... " + ex.getMessage());
	                        }finally {
	                        	// Resets the phase to case-file import, even after a re-check
	                        	// failure.
	                        	progressPhase=CASE_IMPORTING_CASE_FILE;
	                        }
			        	    RxLogWriter.LOG.info("Case file import thread finished!");
		                    // In CASE_OPEN, duplicate patient folders are merged by moving this
		                    // scan under the base patient name folder.
		                    removeExtraPatientDirs(m_patientIdPath, m_patientName, generateBasePatientName(m_cpatient), m_runningMode, m_ScanId, true);
                        	
                            updateProgressMonitor();
                        }// end entry: if (importedCimage != null) {

                        /*
                         * Clean zip
                         */
                        File zipFileToDelete = zipFileStr != null ? new File(zipFileStr) : null;
                        if(zipFileToDelete!=null && zipFileToDelete.isFile()) {
                            if(!zipFileToDelete.delete()) {
                                RxLogWriter.LOG.info("FAILED to delete CAD/CAM temp case zip: " + zipFileToDelete.getAbsolutePath());
                            }
                        }
                    }
                    else {
                        RxLogWriter.LOG.info("UNEXPECTED: Import thread: Sanity check result "+ imporCImage.getImageID() + " not expected... Import as new image");
                    }
                }
                catch(Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        });
        
        caseFileImportThread.start();
        return caseFileImportThread;
	}
	
	/**
	 * User names and scanner patients are not necessarily written in the same format.  This means
	 * that CadCam launcher may write duplicate patient directories to local storage folder even if
	 * they refer to the same (scanner) patient.  This function removes the redundant patient folders.
	 * @param baseCasePath
	 * @param currentPatientName
	 * @param basePatientName
	 * @param runningMode				only CASE_OPEN is handled
	 */
	private static void removeExtraPatientDirs(String baseCasePath, String currentPatientName, String basePatientName, int runningMode, String scanId, boolean moveScanDir) {
		// Acts only in CASE_OPEN, when the patient folder's parent holds more than one entry.
		// Sibling folders whose names contain the current name, or are contained in it, are
		// candidates. With two or more, the most recently modified one is handled only if its name
		// contains the current name and ends with ')'.
		try {
	        String currentPatientPath = baseCasePath +  FileTools.getFileSeparator() + currentPatientName;
	        File patDir = new File(currentPatientPath);
	        String basePatientPath = baseCasePath +  FileTools.getFileSeparator() + basePatientName;
	        /**
	         * This is a operation only available for imported or newly created cases.
	         */
	        if(runningMode==CASE_OPEN && patDir.isDirectory() && patDir.getParentFile().isDirectory()) {
	            File[] patDirs = patDir.getParentFile().listFiles();
	            if(patDirs.length>1) {
	                ArrayList<File> patDirsDefined = new ArrayList<File>();
	                /**
	                 * 1. Only clean up if the patient folders seem to match
	                 * 2. Since the folder last modified time is updated always log -> take always the newest as to avoid overriding it mistakenly with a wrongly ancestor name.
	                 */
	                for(File dir : patDirs) {
	                    if(dir.isDirectory()) {
	                        if(currentPatientName.contains(dir.getName()) || dir.getName().contains(currentPatientName)) {
	                            patDirsDefined.add(dir);
	                        }
	                    }
	                }
	                if(patDirsDefined.size()>1) {
	                    File newestDir = patDirsDefined.get(0);
	                    for(File dir : patDirsDefined) {
	                        if(dir.lastModified() > newestDir.lastModified()) {
	                            newestDir = dir;
	                        }
	                    }

	                    String patDirName = newestDir.getName().trim();
	                    if(patDirName.contains(currentPatientName) && patDirName.endsWith(")")) {						// Worst cast delete empty or erroneous folders.
	                        boolean patDirEmpty = false;
	                        
	                        /**
	                         * scan folder
	                         */
	                        String scansPath = newestDir.getAbsolutePath() +  FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator();
	                        File scansDir = new File(scansPath);
	                        if(scansDir.isDirectory()) {
	                            File[] scanDirs = scansDir.listFiles();
	                            // In that folder only the restorations subfolder named after the
	                            // scan id is handled. With moveScanDir it is first copied under
	                            // the base patient folder, when no folder of that id exists there,
	                            // and then deleted. The patient folder itself is deleted if that
	                            // scan was its only case or restorations was empty.
	                            if(scanDirs.length>0) {								// Remove only scan dirs
	                                for(File scanDir : scanDirs) {
	                                    if(scanDir.getName().equalsIgnoreCase(scanId)) {
	                                        if(scanDirs.length==1) {
	                                            patDirEmpty=true;
	                                        }
	                                        /**
	                                         * Here it is checked that there is no scan folder under the target patient folder before moving it.
	                                         * If there is already a folder it has been written by the correct process -> leave the former as it is.
	                                         */
	                                        if(moveScanDir) {
	                                            try {
	                                                String scanUnderMainPatient = basePatientPath +  FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + scanId;
	                                                File targetScanDir =  new File(scanUnderMainPatient);
	                                                // An existing target is left as it is, and the
	                                                // source scan folder is still deleted below.
	                                                if(!targetScanDir.exists()) {
	                                                    FileTools.copyDirectory(scanDir, targetScanDir);
	                                                    RxLogWriter.LOG.info("Scan dir '"+scanId+"' moved to: "+targetScanDir);
	                                                }
	                                                else {
	                                                    RxLogWriter.LOG.info("Scan dir '"+scanId+"' was NOT moved because the target existed: "+targetScanDir);
	                                                }
	                                            } catch(Exception e) {
	                                                RxLogWriter.LOG.catching(e);
	                                            }
	                                        }
	                                        emptyAndDeleteDir(scanDir);
	                                    }
	                                }// end entry: for(File scanDir : scanDirs) {
	                            }
	                            else {
	                                patDirEmpty = true;
	                            }
	                        }
	                        if(patDirEmpty) {
	                            emptyAndDeleteDir(newestDir);
	                        }// end entry: if(patDirEmpty) {
	                    }// end entry: if(patDirName.contains(currentPatientName) && patDirName.endsWith(")"))  {
		            }// end entry: if(patDirsDefined.size()>1) {
		        }// end entry: if(patDirs.length>1) {
	        }
	    }catch(Exception e) {
            // Any failure is only logged, and the caller carries on.
            RxLogWriter.LOG.info("removeExtraPatientDirs exp: " + e.getMessage());
        }
	}
	
	private static void emptyAndDeleteDir(File newestDir) {
        // Deletes the contents first, because File.delete removes only empty folders; failures are
        // logged at debug level.
        if(newestDir!=null && newestDir.isDirectory()) {
            if(!FileTools.deleteAllFiles(newestDir)) {
                RxLogWriter.LOG.debug("Failed to empty dir: " + newestDir.getAbsolutePath());
            }
            if(!newestDir.delete()) {
                RxLogWriter.LOG.debug("Failed to delete dir: " + newestDir.getAbsolutePath());
            }
        }
	}
	
	private boolean getCurrentPatientPathAndScanId() 
	{
        // Returns true once a case folder is identified and may set m_patientName and m_ScanId.
        // For reopened cases it only checks that the scan folder under the patient folder exists.
        String originalPatientPath = m_patientIdPath +  FileTools.getFileSeparator() + m_patientName;
        File originalPatientDir = new File(originalPatientPath);
        
		if(m_runningMode == CASE_MOVING) 
		{
			String originalScanPath = originalPatientPath + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator() + m_ScanId;
			File originalScanDir = new File(originalScanPath);
			if(originalPatientDir != null && originalPatientDir.isDirectory()) {
				if(originalScanDir != null && originalScanDir.isDirectory()) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
		}
		else if(originalPatientDir.isDirectory()) 
		{
		    /**
		     * Although NEW Cad Cam case is opened in PlanCAD, the user might have 
		     * multiple scans from the previous times.  We have to detect a new case folder
		     * most likely to exist with in patient/reastorations folder. 
		     */
			LinkedList<File> origScanDirsOfPatient = null;
			// Otherwise, the first subfolder of restorations that is missing from the launch
			// snapshot, compared by canonical path, becomes the scan id.
			if( !(m_initialFolderData == null || m_initialFolderData.isEmpty())) {
				origScanDirsOfPatient = m_initialFolderData.get(originalPatientDir);
			}
			
			String restorationsPath = originalPatientPath + FileTools.getFileSeparator() + "restorations";
			File restorationsDir = new File(restorationsPath);
			if(restorationsDir.isDirectory()) {
				File[] scanDirs = restorationsDir.listFiles();
				for(File scanDir : scanDirs) 
				{
					if(scanDir.isDirectory()) 
					{
						boolean isExistingScanDir = false;
						if(origScanDirsOfPatient != null) {
							for(File origScanDir: origScanDirsOfPatient) {
								try {
									if(scanDir.getCanonicalPath().equals(origScanDir.getCanonicalPath())) {
										isExistingScanDir = true;
									}
								} catch(IOException e) {
									RxLogWriter.LOG.catching(e);
								}
							}
						}
						if(!isExistingScanDir) {
							m_ScanId = scanDir.getName();
							RxLogWriter.LOG.debug("New case dir found: " + m_patientName + " : " + m_ScanId);
							return true;
						}
					}
				}// end entry: for(File scanDir : scanDirs)
			}// end entry: if(restorationsDir.isDirectory()) {
		}// end entry: if(originalPatientDir.isDirectory()) 
		
		// Look for possible new patient directory.
		File casePath = new File(m_patientIdPath);
		// If no such folder is found, the newest folder in the person id folder whose name starts
		// with the base patient name (ignoring case) is taken. If that folder was already in the
		// launch snapshot, false is returned.
		if(casePath.isDirectory()) {
			File[] patientDirs = casePath.listFiles();
			if(patientDirs.length!=1) {
				RxLogWriter.LOG.debug("Detected "+patientDirs.length + " files/dirs in CAD/CAM case temp path: " + m_patientIdPath);		// Debug text only
			}
			// Take latest modified dir
			File latestUserDir=null;
			for(File patientDir : patientDirs) 
			{
				if(patientDir.isDirectory() && patientDir.getName().toLowerCase().startsWith(generateBasePatientName(m_cpatient).toLowerCase())) {
					if(latestUserDir==null) {
						latestUserDir=patientDir;
					}
					else if ( patientDir.lastModified() > latestUserDir.lastModified()) {
						latestUserDir=patientDir;
					}
				}
			}
			if(latestUserDir!=null && latestUserDir.isDirectory()) {
				if(m_initialFolderData.containsKey(latestUserDir)) {
					RxLogWriter.LOG.info("New patient CAD/CAM dir NOT found");
					return false;
				}
				m_patientName = latestUserDir.getName();
				RxLogWriter.LOG.debug("Possible (new) patient CAD/CAM dir found: " + m_patientName );
			}
			
		}// end entry: if(casePath.isDirectory())
		
		// Then the first subfolder of that patient's restorations, in listing order, becomes the
		// scan id, even if it existed before launch.
		File patientRestorations = new File(m_patientIdPath + FileTools.getFileSeparator() + m_patientName + FileTools.getFileSeparator() + "restorations" + FileTools.getFileSeparator());
		if(patientRestorations.isDirectory()) {
			File[] scanDirs = patientRestorations.listFiles();
			if(scanDirs.length!=1) {
				RxLogWriter.LOG.info("Detected "+scanDirs.length + " entrys in CAD/CAM pat restorations path: " + patientRestorations);
			}
			for(File scanDir : scanDirs) {
				if(scanDir.isDirectory()) {
					m_ScanId=scanDir.getName();
					RxLogWriter.LOG.info("CAD/CAM scan '"+m_ScanId+"' dir found: " + scanDir.getAbsolutePath());
					return true;
				}
			}
		}
		return false;
	}// end entry: private boolean getCurrentPatientPathAndScanId() 
	
	private void removeUnusedCasefoldersFromLocal(ArrayList<File> deletables) {
		
		// Deletes each listed folder on a background thread, contents first; the launch does not
		// wait for it.
		Thread cleanerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(File pathToDelete : deletables) {
					RxLogWriter.LOG.info("Found a case folder older than one month. Deleting " + pathToDelete.getAbsolutePath());
					if(!FileTools.deleteAllFiles(pathToDelete)) {
						RxLogWriter.LOG.info("FAILED to delete cad/cam case folder contents at "+pathToDelete.getAbsolutePath());
					}
					if(pathToDelete.exists() && !pathToDelete.delete()) {
						RxLogWriter.LOG.info("FAILED to delete cad/cam case folder at " + pathToDelete.getAbsolutePath());
					}
				}
				RxLogWriter.LOG.info("Case path cleaner thread finished");
			}
		});
		cleanerThread.start();
	}

	/**
	 * Walks the cache down through person id, patient name, restorations and scan id. Each case
	 * folder not held by a running launcher is sorted into the rescuable list, the deletable list
	 * or neither; run does the same walk.
	 */
	class CleanAndRescue {
		String patientsPath = "";
		String skipScanId = "";
		ArrayList<File> deletableTempCases;
		ArrayList<UnsavedCaseObj> rescuableTempCases;
		String dispId_current = "";

		public CleanAndRescue(String patientsPath, String skipScanId, String dispId_current) {
			this.patientsPath = patientsPath;
			this.skipScanId = skipScanId;
			this.dispId_current = dispId_current;
			deletableTempCases = new ArrayList<File>();
			rescuableTempCases = new ArrayList<UnsavedCaseObj>();
		}
		public ArrayList<File> getDeletableCases() {
			return deletableTempCases;
		}
		public ArrayList<UnsavedCaseObj> getRescuableCases() {
			return rescuableTempCases;
		}
		
		public void run() {
					fillCleanAndRescueLists();
		}
		
		public void fillCleanAndRescueLists() {
			// The age limit is one calendar month before now.
			Calendar monthAgo = Calendar.getInstance();
			long millisNow = monthAgo.getTimeInMillis();
			monthAgo.add(Calendar.MONTH,-1);
			long millisOneMonthAgo = monthAgo.getTimeInMillis();
			RxLogWriter.LOG.debug("millisNow:" + millisNow + ";millisOneMonthAgo:" + millisOneMonthAgo);
			
			// Only directories are followed at each level; plain files are ignored.
			File[] patientIdPaths = new File(patientsPath).listFiles();
			for(File patientIdPath : patientIdPaths) {
				if(patientIdPath.isDirectory()) {
					File[] patientDuplicates = patientIdPath.listFiles();
					for(File patient : patientDuplicates ) {
						if(patient.isDirectory()) {
							File[] patientContents = patient.listFiles();
							for(File restorations :  patientContents) {
								if(restorations.isDirectory() && restorations.getName().equalsIgnoreCase("restorations")) {
									File[] scanIdPaths = restorations.listFiles();
									for(File scanIdPath :  scanIdPaths) {
										if(scanIdPath.isDirectory()) {
											// Folders held by a running launcher are skipped.
											if(!m_CadCamModule.isLauncherInProcess(scanIdPath.getName(), false)) {
												CadCamCaseStatusDetector cccsd = new CadCamCaseStatusDetector(scanIdPath);
												// With no readable caseinfo, the folder counts as a
												// new unsaved case if it has more than 2 entries.
												if(cccsd.getCaseInfoFile() == null) {
													// Found new case or failed to read old file.
													if(scanIdPath.listFiles().length > 2) {
														UnsavedCaseObj newCase = new UnsavedCaseObj(scanIdPath, true);
														rescuableTempCases.add(newCase);
													}
												}
												else if(cccsd.getCaseInfoFile().skipCrashAndExpiryTest) {
													RxLogWriter.LOG.debug("Skipping CleanAndRescue for scan path " + scanIdPath);
												}
												else  {
													// Compare case status to decide if it is saved or not.
													if(cccsd.getCaseInfoFile().caseOpenTimestamp>0 || (cccsd.getCaseInfoFile().caseTimestamp==0 && cccsd.getCaseInfoFile().caseOpenTimestamp==0) ) {
														LinkedList<File> filesOfCase = FileTools.findFilesFromFolder(scanIdPath, true);
														if(filesOfCase!=null && filesOfCase.size()>0) {
															for(File fileInCase : filesOfCase) {
																if(!fileInCase.isFile() || fileInCase.getAbsolutePath().toLowerCase().contains("pinfopath")) {
																	continue;
																}
																if( fileInCase.lastModified() > cccsd.getCaseInfoFile().caseOpenTimestamp) {
																	RxLogWriter.LOG.debug("File changed after opening cad/cam case: " +fileInCase.getAbsolutePath() );
																	UnsavedCaseObj unsavedCase = null;
																	if(cccsd.getCaseInfoFile().caseTimestamp == 0 && cccsd.getCaseInfoFile().caseOpenTimestamp == 0) {
																		unsavedCase = new UnsavedCaseObj(scanIdPath, true);
																	}
																	else {
																		unsavedCase = new UnsavedCaseObj(scanIdPath, cccsd.getCaseInfoFile().firstName, cccsd.getCaseInfoFile().lastName, cccsd.getCaseInfoFile().patientId, cccsd.getCaseInfoFile().caseImageId);
																	}
																	if(unsavedCase != null) {
																		rescuableTempCases.add(unsavedCase);
																	}
																	break;
																}
															}// end entry: for(File fileInCase : filesOfCase) {
														}//end entry: if(filesOfCase!=null && filesOfCase.size()>0) {
													}
													else if(0 < cccsd.getCaseInfoFile().caseTimestamp && cccsd.getCaseInfoFile().caseTimestamp < millisOneMonthAgo) {
														
														// this scanIdPath case folder is older than a month
														if( ! patientIdPath.getName().equalsIgnoreCase(dispId_current) 
																&& ! scanIdPath.getName().equalsIgnoreCase(skipScanId) ) {
															deletableTempCases.add(scanIdPath);
														}
													}
							                        else if( m_removeOtherScans) {
							                            // remove all scan temps of the current patient except the edited one.
							                            try {
							                                if(patientIdPath.getName().equalsIgnoreCase(dispId_current) 
							                                        && ! scanIdPath.getName().equalsIgnoreCase(skipScanId) ) {
							                                    deletableTempCases.add(scanIdPath);
							                                }
							                            } catch(Exception e) {
							                                RxLogWriter.LOG.debug("Error processing removable scans of current patient: " + e.getMessage());
							                            }
							                        }	// end entry: removing other scans
												}// entry: else if(cccsd.getCaseInfoFile().skipCrashAndExpiryTest) {
											}// end entry: if !isLauncherInProcess(scanIdPath.getName(), false)
										}//end entry: if(scanIdPath.isDirectory()) {
									}//end entry: for(File scanIdPath :  scanIdPaths) {
								}//end entry: if(restorations.isDirectory() && restorations.getName().equalsIgnoreCase("restorations")) {
							}// end entry: for(File restorations :  patientContents) {
						}//  end entry: if(patient.isDirectory()) {
					}// end entry: for(File patient : patientDuplicates ) {
				}// end entry: if(patientIdPath.isDirectory()) {
			}// end entry: for(File patientIdPath : patientIdPaths) {
			long millisAfter = new Date().getTime();
			RxLogWriter.LOG.debug("time passed (sec): " + (millisAfter-millisNow)/1000. );
			RxLogWriter.LOG.debug("CleanAndRescue thread finished");
		}
	}// end entry: class CleanAndRescue
	
	/**
	 * Marks the launcher as reopened, so importContents skips the zip upload and the STL re-check.
	 */
	public void setIsReopened() {
		m_isReOpened=true;
	}
	
	public String getScanId() {
		return m_ScanId;
	}

	/**
	 * Each phase check compares progressPhase with one CASE_* value.
	 */
	public boolean isInInitPhase() {
		return progressPhase==CASE_INITIATE;
	}

	public boolean isInOpenPhase() {
		return progressPhase==CASE_OPEN;
	}

	public boolean isInSavingPhase() {
		return progressPhase==CASE_SAVING;
	}

	public boolean isWaitingMovePhase() {
		return progressPhase==CASE_WAITING_MOVE;
	}

	public boolean isInMovingPhase() {
		return progressPhase==CASE_MOVING;
	}

	public boolean isInStlImportPhase() {
		return progressPhase==CASE_IMPORTING_STLS;
	}

	public boolean isInZipImportPhase() {
		return progressPhase==CASE_IMPORTING_CASE_FILE;
	}

	/**
	 * A case folder found by CleanAndRescue. It is either new, holding only its path, or existing,
	 * holding the patient data and image id read from caseinfo. Patient identity is otherwise read
	 * from the path levels.
	 */
	class UnsavedCaseObj {
		final File scanIdPath;
		String patientFirstName;
		String patientLastName;
		String patientPersonId;
		int origImageId;
		boolean isNewCase;
		/**
		 * The names and id must not be null; they are trimmed on entry.
		 */
		public UnsavedCaseObj(File scanIdPath, String patientFirstName, String patientLastName, String patientPersonId, int origImageId) {
			this.scanIdPath = scanIdPath;			// must not be null
			this.patientFirstName = patientFirstName.trim();
			this.patientLastName = patientLastName.trim();
			this.patientPersonId = patientPersonId.trim();
			this.origImageId = origImageId;
			this.isNewCase = false;
		}
		public UnsavedCaseObj(File scanIdPath, boolean isNewCase) {
			this.scanIdPath = scanIdPath;			// must not be null
			this.isNewCase = isNewCase;
		}
		
		public File getScanIdPath() {
			return scanIdPath;
		}
		public String getPatientFirstName() {
			return patientFirstName;
		}
		public void setPatientFirstName(String patientFirstName) {
			this.patientFirstName = patientFirstName.trim();
		}
		public String getPatientLastName() {
			return patientLastName;
		}
		public void setPatientLastName(String patientLastName) {
			this.patientLastName = patientLastName.trim();
		}
		public String getPatientPersonId() {
			return patientPersonId;
		}
		public void setPatientPersonId(String patientPersonId) {
			this.patientPersonId = patientPersonId.trim();
		}
		public int getOrigImageId() {
			return origImageId;
		}
		public void setOrigImageId(int origImageId) {
			this.origImageId = origImageId;
		}
		/**
		 * Empty string when the folder no longer exists.
		 */
		public String getScanID() {
			return scanIdPath!=null && scanIdPath.isDirectory() ? scanIdPath.getName() : "";
		}
		public String fpathpar() {
			return scanIdPath.getAbsolutePath();
		}
		private File restorations() {
			return scanIdPath.getParentFile();
		}
		/**
		 * Person id folder: the parent of the patient name folder that sits above restorations.
		 */
		private Optional<File> getPatientIdDirectory() {
			if(restorations() != null && restorations().getParentFile() != null) {
				return Optional.of(restorations().getParentFile().getParentFile());
			}
			else {
				return Optional.empty();
			}
		}
		/**
		 * For .../12/AB CD/restorations/case1, this gives 'AB CD'. parsePatientId gives '12', and
		 * parseBaseDirAbsolutePath gives the absolute path of the .../12 folder.
		 */
		public String parsePatientNameFromScanPath() {
			if(restorations() != null && restorations().getParentFile() != null) {
				return restorations().getParentFile().getName();
			}
			else {
				return null;
			}
		}
		public String parsePatientId() {
			if(getPatientIdDirectory().isPresent()) {
				return getPatientIdDirectory().get().getName();
			}
			else {
				return null;
			}
		}
		public String parseBaseDirAbsolutePath() {
			if(getPatientIdDirectory().isPresent()) {
				return getPatientIdDirectory().get().getAbsolutePath();
			}
			else {
				return null;
			}
		}
	} // end entry: class UnsavedCaseObj
	
	public static String generateBasePatientName(CPatient patient)
	{
		// A null patient gives an empty name.
		if(patient==null) {
			return "";
		}
		String name="";
		// Upper-case last name, a space, then upper-case first name, so 'Ab' and 'Cd' give 'AB
		// CD'. With neither name present, the result is name_not_found.
		if(patient.getLastName()!=null) {
			name=patient.getLastName().toUpperCase().trim()+" ";
		}
		if(patient.getFirstName()!=null) {
			name+=patient.getFirstName().toUpperCase().trim();
		}
		if(name.trim().length()<1) {
			name="name_not_found";
		}
        // A few accented letters are mapped to ASCII, other non-ASCII characters are dropped, and
        // validateAllowedChars then removes path and punctuation characters.
        name = name.replace("ä", "a").replace("ö", "o").replace("å", "a").replace("ü", "u").replace("Ä", "A").replace("Ö", "O").replace("Å", "A").replace("Ü", "U");
        name = name.replaceAll("[^\\x00-\\x7F]", "");
		name=new String(name.getBytes()).trim();
		name = validateAllowedChars(name);
		return name;
	}
	
	/**
	 * Local cache folder of the patient's CAD/CAM cases.
	 * 
	 * @param launchTarget
	 * @param patient
	 * @return
	 */
	public static String generatePatientIdPath(CPatient patient, LaunchTarget launchTarget) 
	{
		// Throws on a null patient. Otherwise it appends the person id and a separator to the
		// cache folder, or returns null when that folder is null.
		if(patient==null) {
			throw new NullPointerException();
		}
		String path = getLocalCacheFolderPath(launchTarget);
		if(path!=null) {
			path += Integer.toString(patient.getPersonID())+ FileTools.getFileSeparator();
		}
		return path;
	}
    
    /**
     * Adds the base patient name and restorations, each followed by a separator, to the patient id
     * path.
     */
    public static String generatePatientRestorationsFolderPath(CPatient patient, LaunchTarget launchTarget)
    {
        String path = generatePatientIdPath(patient, launchTarget);
        if(path!=null) {
            path += generateBasePatientName(patient) + FileTools.getFileSeparator();
            path += "restorations";  
            path += FileTools.getFileSeparator();
        }
        return path;
    }
	
	/**
	 * No existing case folder was found and a new one will be created.
	 * 
	 * @param patient
	 * @return
	 */	
	public static String generateNewCadCamDataFolderPath(CPatient patient, LaunchTarget launchTarget, Long timestamp) {
		
		// New case folder: the restorations path plus the formatted timestamp in square brackets.
		if(patient==null) {
			throw new NullPointerException();
		}
		
		String path = generatePatientIdPath(patient, launchTarget);
		if(path!=null) {
			path += generateBasePatientName(patient) + FileTools.getFileSeparator();
			path += "restorations";  
			path += FileTools.getFileSeparator();
			path += "["+generateCadCamCaseTimeStampInString(timestamp)+"]";
			RxLogWriter.LOG.debug("Generated cadcam folder name: " + path);
		}
		return path;
	}

	public static String generateCadCamCaseTimeStampInString(long timestamp) {
		// Month and day are unpadded, the hour is in 24-hour form followed by an am/pm marker, and
		// the default locale and time zone are used.
		SimpleDateFormat format = new SimpleDateFormat("M-d-yyyy H.mm.ss a");
		return format.format( new Date(timestamp) );
	}

	/**
	 * Attempts to fetch correct workstation id.
	 * 
	 * @return
	 */
	private int getClientWsId() 
	{
		  // 0 when no workstation is known.
		  return m_App.getClientWorkstation()!=null ? m_App.getClientWorkstation().getDeviceID() : 0;
	}
	private static String parseScanIdFromCadCamCase(CImage caseCImage) {
		// Prefers the scan id attribute; without it, the zip name without its extension is used.
		ImageAttrib scanIdAttrib = caseCImage.getAttrib( CImage.AT_CADCAM_SCAN_ID );		// Try to read the scan id from server attrib.
		if(scanIdAttrib!=null && scanIdAttrib.getStringValue()!=null) {
			return scanIdAttrib.getStringValue();
		}
    
		return parseZipFileNameFromCadCamCase(caseCImage);		// Fall back to the zip file name.
	}
    
    private static String parseZipFileNameFromCadCamCase(CImage caseCImage) {
        // Reads the original attachment name, normalises both separators, keeps only the file name
        // and drops the last extension, so 'a/b/case1.zip' gives 'case1'. A name without a dot
        // gives '-', and a missing attribute gives null.
        String zipFileName = caseCImage.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME) == null ? null : caseCImage.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME).getStringValue();
        if(zipFileName==null) {
            return null;
        }
        if(zipFileName.contains("/")||zipFileName.contains("\\")) {
            try {
                File zipFile = new File(zipFileName.replace("/", FileTools.getFileSeparator()).replace("\\", FileTools.getFileSeparator()));
                zipFileName = zipFile.getName();
            } catch(Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        // Take only zip file name (no extension)
        int dot = zipFileName.lastIndexOf('.');
        zipFileName = dot >= 0 ? zipFileName.substring(0, dot) : "-";
        return zipFileName;
    }
	
	/**
	 * Prepares a local copy of a saved case and returns its folder with the opening time, or null.
	 * The timestamp attribute is parsed outside any try block, so a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static AbstractMap.SimpleEntry<String, Long> fetchCadCamCaseDataFromServerToLocalCache(CImage caseCImage, CPatient patient, IImagingProxy imagingProxy, LaunchTarget launchTarget) {
	    long timeOfCaseOpening = 0;
	    long serverTimestamp = 0;
		ImageAttrib fileTimestampAttrib = caseCImage.getAttrib( CImage.AT_CADCAM_CASE_TIMESTAMP );
		if(fileTimestampAttrib!=null) {
			serverTimestamp = Long.parseLong(fileTimestampAttrib.getStringValue());
		}
		String zipFileName = parseZipFileNameFromCadCamCase(caseCImage);
		String scanId = parseScanIdFromCadCamCase(caseCImage);
		if(zipFileName!=null && scanId!=null) {
			RxLogWriter.LOG.info("Existing scan_id: " + scanId);
			String zipFullPath = null;
			String patRestorationsPath = generatePatientRestorationsFolderPath(patient, launchTarget);
			String scanPath = patRestorationsPath + scanId;
			// The scan id must resolve to a folder strictly below the patient's restorations
			// folder; otherwise null is returned before anything is read or deleted.
			if(!isInsideFolder(patRestorationsPath, scanPath)) {
				RxLogWriter.LOG.info("Scan id '" + scanId + "' does not resolve to a folder under " + patRestorationsPath);
				return null;
			}
			/**
			 * If the local case is older than the server case delete the
			 * existing restoration files
			 */
			try {
                boolean fetchFromServer=true;
				File scanDir = new File(scanPath);
				if(scanDir.isDirectory()) {
					// The local copy is kept only when caseinfo has a 'timestamp|' line whose last
					// field is at least the server timestamp. Local 500 against server 400 keeps
					// it; against 600 the folder is deleted and fetched again. Without a caseinfo
					// file, the case is fetched again over the existing folder without deleting
					// it.
					String caseinfoPath = scanPath + FileTools.getFileSeparator() + "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt";
					File caseinfo = new File(caseinfoPath);
					if(caseinfo!=null && caseinfo.isFile()) {
						LinkedList<String> caseInfoLines = new LinkedList<String>();
						try {
							caseInfoLines = FileTools.readTextFile(caseinfo, false);
						}
						catch(Exception e1) {
							RxLogWriter.LOG.debug("Failed to read caseinfo txt file: " + e1.getMessage());
						}
						if(caseInfoLines!=null && caseInfoLines.size()>0 ) {
							long localTimestamp =0;
                            for(String line : caseInfoLines) {
                                if(!line.contains("timestamp|")) {
                                    continue;
                                }
                                String parts[] = line.split("\\|");
                                try {
                                    if(parts.length>0) {
                                        localTimestamp=Long.parseLong(parts[parts.length-1]);
                                    }
                                }
                                catch(Exception e) {
                                    RxLogWriter.LOG.debug("failed to parse timestamp: " + e.getMessage());
                                }
                                break;
                            }
                            
                            // A server timestamp of 0, or a local value left at 0 by a missing or
                            // unparsable line, also forces a fetch when the server value is
                            // positive.
                            fetchFromServer = serverTimestamp==0 || localTimestamp<serverTimestamp;
                            if(fetchFromServer) {
                                /**
                                 * Delete case folder contents
                                 */
                                if(!FileTools.deleteAllFiles(scanDir)) {
                                    RxLogWriter.LOG.debug("FAILED to delete Cad Cam case folder contents at "+scanDir.getAbsolutePath());
                                }
                                /**
                                 * Delete case folder
                                 */
                                if(scanDir.exists() && !scanDir.delete()) {
                                    RxLogWriter.LOG.debug("FAILED to delete Cad Cam case folder at " + scanDir.getAbsolutePath());
                                }
                            }
						}
					}
				}
				if(fetchFromServer) {
    				RxLogWriter.LOG.info("Get and unzip the case zip from server");
    				boolean dataOpenSuccessful=false;
    				/**
    				 * Load PlanCad data
    				 */
    				byte[] data = null;
    				
                    {
    					// Reads the stored file directly when RMI mode is not forced and the file
    					// is readable. Otherwise, or when that gives no bytes, it asks the server.
    					String filePath=caseCImage.getStringAttrib(CImage.AT_IMAGE_PATH);
    					File localFile=new File(filePath);
                        boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI);
                        if(!isAlwaysRmiMode && localFile.isFile() && localFile.canRead()) {
                            try {
                                data = FileTools.readAsBytes(localFile);
                                RxLogWriter.LOG.info("CAD/CAM case content was loaded from local path "+filePath);
                            }
                            catch(Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    }
                    
                    if(data==null || data.length<1) {		// Get binary file data from server.
    					try {
                            data = imagingProxy.getOrigImageData(caseCImage);
                            RxLogWriter.LOG.info("CAD/CAM case content was loaded from server");
    					}
    					catch(Exception ex) {
                            RxLogWriter.LOG.catching(ex);
    					}
    				}
                    
                    // The zip is written to the temp folder and extracted into the restorations
                    // folder, not into the scan folder.
                    zipFullPath = FileTools.getTempDir() + zipFileName;
    				if(data!=null && data.length>0) {
    					if(writeZipFileBytesToFolderAndExtract(data, zipFullPath, patRestorationsPath)) {
    						dataOpenSuccessful=true;
    					}
    				}
    				else {
    					RxLogWriter.LOG.info("PlanCAD data was empty!" );
    				}
    				
                    
    				if(dataOpenSuccessful==false) {
    					RxLogWriter.LOG.info("Failed to open scan " + scanId);
    					return null;
    				}
				}// end entry: if(fetchFromServer) 
				else {
					RxLogWriter.LOG.info("Using the case files in local path, no need for fetching zip from server");
				}
                /**
                 * Copy patient info to the patient folder
                 */
                String pinfoPathSrc = scanPath + FileTools.getFileSeparator() + "pinfopath"+ FileTools.getFileSeparator()
                        + "pinfo.txt";
                // pinfo.txt from the case is copied up to the patient name folder; a copy failure
                // is only logged.
                File pinfoTxtSrc = new File(pinfoPathSrc);
                String pinfoPathTrgt = generatePatientIdPath(patient, launchTarget)
                							+ generateBasePatientName(patient) + FileTools.getFileSeparator()
                            + "pinfo.txt";
                File pinfoTxtTrgt = new File(pinfoPathTrgt);
                if (pinfoTxtSrc != null && pinfoTxtSrc.isFile()) {
                    try {
                        FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
                    }
                    catch (Exception e) {
                    	RxLogWriter.LOG.catching(e);
                    }
                }
                /**
                 * Record the time of case opening for comparing the local and server case files.
                 */
                timeOfCaseOpening = new Date().getTime();
                updateCaseInfoFile(scanPath, scanId, caseCImage.getImageID(), -1, timeOfCaseOpening, patient);
			}catch(Exception e) {
			    RxLogWriter.LOG.info("FAILED to open existing CAD/CAM case or run the process: " + e.getMessage());
	            RxLogWriter.LOG.catching(e);
	            return null;
			}finally {
			    // Removes the temporary zip on every exit path once it has been named.
			    if(zipFullPath!=null) {
	                File zipFile = new File(zipFullPath);
	                if(zipFile.isFile()) {
	                    if(!zipFile.delete()) {
	                        // Remove case zip from temp.
	                        RxLogWriter.LOG.debug("Failed to delete temporary zip file " + zipFullPath);
	                    }
	                }
			    }
			}
			return new AbstractMap.SimpleEntry<String,Long>(scanPath, timeOfCaseOpening);
		} // end entry: if(zipFileName!=null && scanId!=null) {
		return null;
	}
	
	/**
	 * Both paths are made canonical, so '..' parts and links are resolved. The target must start
	 * with the base but not equal it, so '/c/r/../x' against base '/c/r' is outside. An I/O error
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, String path) {
		try {
			Path base = new File(baseFolder == null ? "" : baseFolder).getCanonicalFile().toPath();
			Path target = new File(path).getCanonicalFile().toPath();
			return !target.equals(base) && target.startsWith(base);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}
	}
	
	/**
	 * Writes the bytes to the given zip path, creates the extraction folder if needed and extracts
	 * all entries. Any exception is logged and gives false.
	 */
	public static boolean writeZipFileBytesToFolderAndExtract(byte[] fileBytes, String zipFileNamePath, String extractFolder) {
		/**
		 * Write the zip file
		 */
		try {
			FileTools.writeByteArr(zipFileNamePath, fileBytes, false);
			File unzipPathFile =new File(extractFolder);
			if(!unzipPathFile.exists()) {
				unzipPathFile.mkdirs();
			}
			/**
			 * extract PlanCad zip
			 */
			zip4jWrapper zipW = new zip4jWrapper(zipFileNamePath,false);
			zipW.extractAllFiles(extractFolder);
			return true;
		} catch (IOException e1) {
			RxLogWriter.LOG.error(e1);
			return false;
		}
		catch (Exception e2) {
			RxLogWriter.LOG.error(e2);
			return false;
		}
	}
	
	/**
	 * Shows the progress dialog and starts the {@link Worker} running the CAD/CAM process.
	 * 
	 * @param pb
	 */
	private void runProcess(ProcessBuilder pb) 
	{
		// Without a builder, or when launch was refused, it only ends the launcher.
		if(pb != null && ableTolaunch) {
			RxLogWriter.LOG.info("CadCamLauncher.runProcess()");
			// The folder snapshot must be taken before the process starts, so that folders it
			// creates can be told apart.
			listInitialFolderContents(m_patientIdPath, m_patientName);
			ToolTipManager.sharedInstance().setEnabled(false);
			// The wait dialog is modal unless the property turns it off. It is built on the JavaFX
			// thread, while the worker starts at once.
			boolean modal = true;
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON)) {
				modal = false;
			}
			boolean isModal = modal;
			Platform.runLater(() -> {
				m_dialog = new Dialog<Boolean>();
				m_dialog.initStyle(StageStyle.UNDECORATED);
				if(!isModal) {
					m_dialog.initModality(Modality.NONE);
				}
				m_dialog.setContentText(ResImg3D.MSG_CADCAM_IN_PROGRESS + ". " + ResImg3D.L_PLEASE_WAIT + "...");
				double centerXPosition = m_parentFrame.getX() + m_parentFrame.getWidth() / 2.0;
				double centerYPosition = m_parentFrame.getY() + m_parentFrame.getHeight() / 2.0;
				// Center the dialog over the parent frame once its size is known.
				m_dialog.setOnShown(event -> {
					m_dialog.setX(centerXPosition - m_dialog.getWidth() / 2.0);
					m_dialog.setY(centerYPosition - m_dialog.getHeight() / 2.0);
				});
				m_dialog.show();
			});
			// Returns at once; the worker waits for the process and imports on its background
			// thread.
			Worker worker = new Worker(pb);
			worker.execute();
			return;
		}
		RxLogWriter.LOG.info("Not able to launch CAD/CAM process this time...");
		m_CadCamModule.endLauncherProcess(this);
	}
	
	/**
	 * Result of the worker, turned into a user message in done.
	 */
	private enum ReturnCode 
	{
		OK,
		/** Design Center not installed */
		DESIGN_CENTER_NOT_INSTALLED,
		/** Design Center not launchable from the launch for which we were given a command*/
		DESIGN_CENTER_NOT_CONFIGURED,
		UNEXPECTED_TERMINATION;
	}
	
	/**
	 * Runs and waits for the process off the event thread. publish updates the wait dialog text,
	 * and done ends the launcher and releases licenses.
	 */
	private class Worker extends SwingWorker<ReturnCode, String> {
		private final ProcessBuilder m_processBuilder;
		private Process process;
		
		public Worker(ProcessBuilder processBuilder) {
			m_processBuilder = processBuilder;
		}
		
		@Override
		protected ReturnCode doInBackground() throws Exception {
			progressPhase=CASE_OPEN;
			boolean launchSuccessful=false;
			boolean appConfiguredForLaunch=true;
			long launchTime = new Date().getTime();
			
			try {
				// A start failure leaves launchSuccessful false and marks the target as not
				// configured.
				process = m_processBuilder.start();
				launchSuccessful=true;
				// Reads and discards the merged output on its own thread so the child never stalls
				// on a full pipe.
				Thread inputReadThread = new Thread() {
					public void run() {
						try {
							BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
							String line;
							while ((line = input.readLine()) != null) {
							}
							input.close();
						}
						catch(Exception ex) {
							RxLogWriter.LOG.error(ex);
						}
					}
				};
				inputReadThread.start();
			} 
			catch (Exception ex) 
			{
				RxLogWriter.LOG.error(ex);
				appConfiguredForLaunch=false;
			}// end catch
			RxLogWriter.LOG.debug("WAITING:" + process);
			int ret = 0;
			try {
				ret = process.waitFor();
				long finishTime = new Date().getTime();
				long timeDiff = finishTime - launchTime;
				// Exit code 3 within 1.5 seconds of start is taken to mean the application did not
				// start, and it is reported as not installed.
				if(ret==3 && timeDiff<1500) {
					// If PlanCam exits quickely with the returncode 3 -> launcher was not activated.
					launchSuccessful=false;
				}
			} 
			catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}
			catch(Exception e2) {
				RxLogWriter.LOG.error(e2);
			}
			
			RxLogWriter.LOG.info("RETURN CODE:" + ret);

			if(!launchSuccessful) {
				if(!appConfiguredForLaunch) {
				    return ReturnCode.DESIGN_CENTER_NOT_CONFIGURED;
				}
				return ReturnCode.DESIGN_CENTER_NOT_INSTALLED;
			}
			// Settings and direct mill launches skip the import. Other modes save the case on this
			// background thread before the worker returns.
			if(m_runningMode != CASE_IMPORTING_STLS && m_runningMode != CASE_IMPORTING_CASE_FILE) {               // Do not try import if settings or direct mill was launched.
				RxLogWriter.LOG.info("CadCamLauncher.Worker.doInBackground : Start importing cadcam data");
				publish("Saving CAD/CAM data...");
				importContents();
			}
			// A non-zero exit code is reported as unexpected termination, after the import has
			// already run.
			if(ret != 0) {
			    return ReturnCode.UNEXPECTED_TERMINATION;
			}
			
			return ReturnCode.OK;
		}// end entry: protected ReturnCode doInBackground()

		
		@Override
		protected void process(List<String> chunks) {
			Platform.runLater(() -> {
				if(m_dialog != null) {
					m_dialog.setContentText(chunks.get(chunks.size() - 1));	
				}
			});
		}
		
		@Override
		protected void done() {
			ReturnCode retval = ReturnCode.OK;
			try
			{
				try {
					// An exception from doInBackground is logged, and retval stays OK.
					retval = get();
				} catch (InterruptedException | ExecutionException e) {
					RxLogWriter.LOG.error("Error while getting return value from cadcam launcher background process", e);
				}
				RxLogWriter.LOG.info("CadCamLauncher.Worker.done : " + retval);
				if (retval == ReturnCode.DESIGN_CENTER_NOT_INSTALLED) {
					JOptionPane.showMessageDialog(m_parentFrame,ResImg3D.MSG_CHECK_PLANCAD_INSTALLATION, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				} else if (retval == ReturnCode.DESIGN_CENTER_NOT_CONFIGURED) {
					JOptionPane.showMessageDialog(m_parentFrame,ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				} else if (retval == ReturnCode.UNEXPECTED_TERMINATION || retval == ReturnCode.OK) {
					// Do nothing in this phase.
				} else {
					throw new IllegalStateException("Implementation missing for return code " + retval);
				}
			} finally {
				// Whatever the result, tool tips are re-enabled, the launcher is ended and
				// licenses are released. The dialog is closed on the JavaFX thread.
				ToolTipManager.sharedInstance().setEnabled(true);
				m_CadCamModule.endLauncherProcess(CadCamLauncher.this);
				m_CadCamModule.releaseLicenses();
				if(m_dialog != null) {
					Platform.runLater(() -> {
						m_dialog.setResult(true);
						m_dialog.close();
						m_dialog = null;
					});
				}
			}
		}
	}
}
