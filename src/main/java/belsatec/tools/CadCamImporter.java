/*
 * Imports a CAD/CAM case folder into the imaging database. It writes case metadata into the
 * folder, zips the folder and stores the zip as the case image, then stores the model files, .pts
 * and .3oxz files, summary XML files and snapshot images that belong to that case.
 * importCadcamContents sets the order: pinfo.txt and caseinfo.txt are written first so they land
 * inside the zip, then importOrUpdateCase saves the case, then importSTLdir and importSNAPSHOTSdir
 * run, and both need the saved case image and its ID. importCadcamContentsFromDiskForPatient wraps
 * that path for a folder on disk: it works on a temporary copy and cleans up afterwards. Helpers
 * work out the local cache folder from a launch target command line, and CadCamCaseStatusDetector
 * reads back the caseinfo.txt lines that updateCaseInfoFile writes. Most failures are logged and
 * swallowed, so callers see trouble only as null or zero results.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxProgressMonitor;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Each instance holds one worklist entry and a progress counter. Most helpers are static and work
 * only on their arguments, apart from the cached launch target, which all instances share.
 */
public class CadCamImporter {

    /**
     * Starts with a separator so it can be appended straight onto a case folder path that has no
     * trailing separator: folder X gives X + separator + inventory.txt, which parseCaseName reads
     * for the case name.
     */
    final static String INVENTORY_TXT_PATH = File.separator + "inventory.txt";
    
    /**
     * Run modes are passed through importCadcamContents to importSTLdir and import3DModel. In the
     * code here only RUN_MODE_EXISTING changes behaviour: it lets import3DModel skip unchanged
     * models and delete the model image it replaced.
     */
    public static final int RUN_MODE_NEW = 1;
    public static final int RUN_MODE_NEW_FROM_LIST = 2;
    public static final int RUN_MODE_NEW_FROM_FILE = 3;
    public static final int RUN_MODE_EXISTING = 4;
    public static final int RUN_MODE_SETTINGS = 5;
    public static final int RUN_MODE_MILLING = 6;
    
	/**
	 * Keys for the key|value lines of pinfopath/caseinfo.txt, written by updateCaseInfoFile and
	 * read by readValueFromLines and CadCamCaseStatusDetector. Each key includes the trailing '|',
	 * so a contains() test also matches the separator.
	 */
	public static final String INFO_TIMESTAMP = "timestamp|";
	public static final String INFO_CASE_OPEN_TIME = "caseopen_time|";
	
	public static final String INFO_SCAN_ID = "scan_id|";
	public static final String INFO_CASE_IMAGE_ID = "case_image_id|";
	public static final String INFO_FIRSTNAME = "first_name|";
	public static final String INFO_LASTNAME = "last_name|";
	public static final String INFO_PATIENT_ID = "patient_id|";

	/**
	 * CadCamCaseStatusDetector requires the case folder's parent to be named RESTORATIONS.
	 * PINFOPATH is the subfolder that holds pinfo.txt and caseinfo.txt.
	 */
	public static final String RESTORATIONS = "restorations";
	public static final String PINFOPATH = "pinfopath";
    
	/**
	 * Subfolders of a case folder: models, .pts files and one summary file come from the stl
	 * folder, snapshot images from the snapshots folder, and .3oxz files plus a second summary
	 * file from the export folder.
	 */
	public static final String STL_FOLDER = "stl";
	public static final String SNAPSHOTS_FOLDER = "snapshots";
	public static final String EXP_3SHAPE_FOLDER = "export_3shape";
    
	/**
	 * The constructor leaves this null, and while it stays null updateProgressMonitor does
	 * nothing.
	 */
	protected RxProgressMonitor m_saveProgressMonitor;
	
    /**
     * Running progress value. It rises by progressIncrement on each update and is never reset in
     * this class, so a second import on the same instance keeps counting from the previous total.
     */
    protected int m_progressCounter = 0;
    protected static final int progressIncrement = 5;
	
	/**
	 * Launch target name that getCadCamLaunchTarget searches for. The match is cached in the
	 * static m_cadcamLaunchTarget, which all instances share.
	 */
	static final String L_TARGET_NAME = "PRESET_PLANCAD";
    protected static LaunchTarget m_cadcamLaunchTarget = null;

	/**
	 * Suffixes passed to FileTools.findFilesFromFolder. ply and stl are alternative model formats;
	 * pts and 3oxz files are stored as binary attributes of the case image.
	 */
	public static final String STL_SUFFIX = "stl";
	public static final String PLY_SUFFIX = "ply";
    public static final String PTS_SUFFIX = "pts";
    public static final String OXZ_SUFFIX = "3oxz";
    
	/**
	 * Looked up by importOrUpdateCase in both the stl folder and the export folder.
	 */
	public static final String SUMMARY_FILE = "summary.xml";

	/**
	 * Last folder of the base path from getWinBaseDirCADCAM. The disk import copies cases under
	 * its importing subfolder.
	 */
	public static final String CADCAM_TEMP = "CadCamTemp";

    /**
     * Worklist entry that importOrUpdateCase adds only when it creates a new case image. It may be
     * null.
     */
    protected final CWorklistEntry m_worklistEntry;

    public CadCamImporter(final CWorklistEntry worklistEntry) {
        m_worklistEntry = worklistEntry;
    }

	/**
	 * Builds a base folder path that always ends in a separator. It uses the app data folder, else
	 * the ProgramData environment variable, else a root ProgramData folder, then appends two fixed
	 * folder names and CADCAM_TEMP. Example: app data folder X with no trailing separator gives X
	 * + sep + folder + sep + folder + sep + CadCamTemp + sep.
	 */
	public static String getWinBaseDirCADCAM() {
		String folderProgramData = FileTools.getAppDataFolder();
		if (folderProgramData==null || folderProgramData.isEmpty()) folderProgramData = System.getenv("ProgramData"); 
		if (folderProgramData==null || folderProgramData.isEmpty()) folderProgramData = File.separator + "ProgramData";
		String fileSeparator = FileTools.getFileSeparator(); 
		// The separator is added only when missing, so a value that already ends in one does not
		// get a doubled separator.
		if (!folderProgramData.endsWith(fileSeparator)) folderProgramData += fileSeparator;
		String winBaseDirCADCAM = folderProgramData+ FOLDER_TALTALOR + fileSeparator + FOLDER_ROMEXIS + fileSeparator + CADCAM_TEMP + fileSeparator;
		return winBaseDirCADCAM;
	}
	
	private static final String FOLDER_TALTALOR = "Taltalor";
	private static final String FOLDER_ROMEXIS = "Romexis";
	
    /**
     * Runs the full import of the case folder fpathpar and returns the saved case image, or null
     * when zipping or saving the case fails. A null caseCimage means a new case; otherwise that
     * image is updated. With importFileBytes false the folder is not zipped, the case gets no new
     * bytes, and models, .pts, .3oxz files and snapshots are skipped, so only metadata and summary
     * files are refreshed. Models also need isStlTransactionEnabled.
     */
    public CImage importCadcamContents(final IRxApplication app, CImage caseCimage, final CPatient cpatient, final LinkedList<CImage> importedSTLs, 
    		String fpathpar, String baseCasePath, String patientName, String scanId, String zipFileStr, int runningMode, final HashMap<String, ExistingStlFile> origStlFiles, long serverTimestamp, boolean importFileBytes, boolean isStlTransactionEnabled) {
        
		updateProgressMonitor();
		
		// The inventory file is read only later, by parseCaseName. A missing file just leaves the
		// scan ID as the case name.
		String inventory_filename = fpathpar + INVENTORY_TXT_PATH;
		File inventory_file = new File (inventory_filename);
		
		File pinfoTxtSrc = null;
        // pinfo.txt is copied in only when both baseCasePath and patientName are given. The disk
        // import passes null for both and so skips this step.
        if (baseCasePath!=null && patientName!=null) {
    		String pinfoPathSrc = baseCasePath + FileTools.getFileSeparator() + patientName + FileTools.getFileSeparator() + "pinfo.txt";
    		pinfoTxtSrc = new File(pinfoPathSrc);
        }
		
        String pinfoPathTrgt = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "pinfo.txt";
		File pinfoTxtTrgt = new File(pinfoPathTrgt);
		final File pinfoSavePath = new File (pinfoTxtTrgt.getParent());
		// Creates pinfopath so that both the copied pinfo.txt and the caseinfo.txt from
		// updateCaseInfoFile have a folder to go into.
		if (!pinfoSavePath.isDirectory()) pinfoSavePath.mkdirs();
		
		// A failed copy is only logged, and the import goes on without pinfo.txt.
		if (pinfoTxtSrc!=null && pinfoTxtSrc.isFile()) {
			try {
				FileTools.copyFile(pinfoTxtSrc, pinfoTxtTrgt);
			} catch (final Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		
		// 0 stands for no case image yet. It is written as case_image_id before the case is saved,
		// so for a new case the zipped caseinfo.txt carries 0.
		int caseImageId = caseCimage!=null ? caseCimage.getImageID() : 0;
		// Runs before zipping so the refreshed caseinfo.txt ends up inside the stored zip. The
		// value -1 tells updateCaseInfoFile to keep the existing case open time, or to use 1 when
		// none is known.
		updateCaseInfoFile(fpathpar, scanId, caseImageId, serverTimestamp, -1, cpatient);
		
		// Falls back to scanId when the inventory has no usable tracking_name line.
		String caseName = parseCaseName(inventory_file, scanId);
		
		// When bytes are imported, the zip must exist first because importOrUpdateCase reads the
		// case bytes from zipFileStr. A failed zip stops the import before anything is written to
		// the database.
		if (importFileBytes && !zipDirectoryInFile(fpathpar, zipFileStr)) {
			RxLogWriter.LOG.info("CAD/CAM case zip creation FAILED: " + zipFileStr);
			return null;
		}

		// Saves with CASETYPE_PLANCAD5 and importSummaryFiles set to true, so the summary XML
		// attachments are refreshed on every run. The returned image carries the database ID that
		// the model, .pts and snapshot records below link to as their parent.
		caseCimage = importOrUpdateCase(app, m_worklistEntry, caseCimage, cpatient, zipFileStr, fpathpar, caseName, serverTimestamp, scanId, importFileBytes, true, CASETYPE_PLANCAD5);
		
		updateProgressMonitor();

		if (importFileBytes && isStlTransactionEnabled) {
	    	importSTLdir(app, cpatient, caseCimage, app.getCurrentUser(), importedSTLs, fpathpar, scanId, runningMode, origStlFiles);
		}
		
		updateProgressMonitor();
		
		// Snapshot files are deleted from the folder as they are processed, so this step empties
		// the snapshots folder of regular files.
		if (importFileBytes) importSNAPSHOTSdir(app.getImagingProxy(), cpatient, caseCimage, fpathpar, app.getCurrentUser(), getClientWorkstationDeviceId(app));
		
		updateProgressMonitor();
		
        return caseCimage;
    }

    /**
     * Imports a case folder from disk as a new case for cpatient and returns it, or null on
     * failure. The folder is copied under the importing/<scanId> path, pinfo.txt and caseinfo.txt
     * are removed from the copy, and importCadcamContents runs on the copy with no existing case
     * and RUN_MODE_NEW_FROM_FILE. Afterwards the zip and the copy are deleted, and the source
     * folder itself may be deleted when it lies inside the local cache folder.
     */
    public CImage importCadcamContentsFromDiskForPatient(final IRxApplication app, final CPatient cpatient, final LinkedList<CImage> importedSTLs, 
    		final String fpathpar, final String scanId, final boolean isStlTransactionEnabled) {
        	
    	CImage newCadCamCase = null;
    	String targetFolder = null;
      
    	File target = null;
    	File source = null;
    	// Example: scanId S gives <base>importing/S/ with a trailing separator, so the file paths
    	// below can be built by appending names directly.
    	targetFolder = getWinBaseDirCADCAM() + "importing" + FileTools.getFileSeparator() + scanId + FileTools.getFileSeparator();
	    source = new File(fpathpar);
	    target = new File(targetFolder);
    		
		try {
			FileTools.copyDirectory(source, target);
		} catch (IOException e) {
			RxLogWriter.LOG.error("importCadcamContentsFromDiskForPatient: failed copying case folder", e);
			RxLogWriter.LOG.catching(e);
			return null;
		}
	
	    // Remove pinfopath/caseinfo.txt file from local import path, if found.
		File caseInfoFile = new File(targetFolder + "pinfopath" + FileTools.getFileSeparator() + "caseinfo.txt");
		// Removing the copied caseinfo.txt makes updateCaseInfoFile take its no-file branch. The
		// new case then gets the fresh server timestamp and a case open time of 1, not values
		// carried over from the source. A copy that cannot be removed stops the import.
		if (caseInfoFile.exists()) {
			RxLogWriter.LOG.info("importCadcamContentsFromDiskForPatient: deleting caseinfo.txt before import");
			boolean caseInfoRemoved = caseInfoFile.delete();
			if (!caseInfoRemoved) {
				RxLogWriter.LOG.info("importCadcamContentsFromDiskForPatient: caseinfo.txt could not be deleted before import, import cannot be done");
				return null;
			}
		}
		
	    // Remove pinfopath/pinfo.txt file from local import path, if found.
		File pinfoFile = new File(targetFolder + "pinfopath" + FileTools.getFileSeparator() + "pinfo.txt");
		// With null baseCasePath and patientName no new pinfo.txt is copied in, so once this copy
		// is removed the zip holds no pinfo.txt.
		if (pinfoFile.exists()) {
			RxLogWriter.LOG.info("importCadcamContentsFromDiskForPatient: deleting pinfo.txt before import");
			boolean pinfoRemoved = pinfoFile.delete();
			if (!pinfoRemoved) {
				RxLogWriter.LOG.info("importCadcamContentsFromDiskForPatient: pinfo.txt could not be deleted before import, import cannot be done");
				return null;
			}
		}
	
		// The zip is placed beside the copied folder rather than inside it, so zipping the folder
		// does not pick up the zip itself.
		String zipFileStr = getWinBaseDirCADCAM() + "importing" + FileTools.getFileSeparator() + scanId + ".zip";
		// 0 when the server time cannot be read. That 0 is then written both as the caseinfo
		// timestamp and as the case timestamp attribute.
		long serverTimestamp = getServerTime(app);
	    newCadCamCase = importCadcamContents(app, null, cpatient, importedSTLs, targetFolder, null, null, scanId, zipFileStr, RUN_MODE_NEW_FROM_FILE, null, serverTimestamp, true, isStlTransactionEnabled);

		// remove zip from local FS
		File zipFile = new File(zipFileStr);
    	// Cleanup runs whether or not the import succeeded.
    	zipFile.delete();

		// remove temp folder
        FileTools.deleteFolderAndContents(target);
		
		// Deleting the source is considered only when a local cache path is known and fpathpar
		// starts with it, which is a plain string prefix test. An empty -pdpath value gives a null
		// path and turns this off.
		String localCacheFolderPath = getLocalCacheFolderPathForCadCam(app.getBaseProxy());
		if (localCacheFolderPath!=null && fpathpar.startsWith(localCacheFolderPath)) {
			CadCamCaseStatusDetector cadCamCaseStatus = new CadCamCaseStatusDetector(fpathpar);
		
			// Keeps the source only when caseinfo.txt was read and shows an open time of 0 with a
			// nonzero case timestamp, or a negative open time. Example: timestamp|5000 with no
			// caseopen_time line reads as open 0 and timestamp 5000, so the source stays. A folder
			// not directly under a restorations folder yields no case info and is deleted.
			if (cadCamCaseStatus.m_caseFile==null || 
    				cadCamCaseStatus.m_caseFile.caseOpenTimestamp > 0 || 
    				(cadCamCaseStatus.m_caseFile.caseOpenTimestamp==0 && cadCamCaseStatus.m_caseFile.caseTimestamp==0)) {
    			
				// Delete the source when there is no case info, the case has been opened, or the case was never opened
				RxLogWriter.LOG.info("importCadcamContentsFromDiskForPatient: deleting import data source at " + fpathpar);
				
				// delete imported files from CadCam local folder
				FileTools.deleteFolderAndContents(source);
			}			
		}

        return newCadCamCase;
    }
    
	/**
	 * Zips the whole fpathpar folder into zipFileStr without encryption and returns the success
	 * flag from CloudTools. The elapsed time in milliseconds is only logged.
	 */
	public static boolean zipDirectoryInFile(String fpathpar, String zipFileStr) {
		
    	boolean success = false;
		File zippablePath = new File(fpathpar);
		
		Long startTime = (new Date()).getTime();
		
		success = CloudTools.createUncryptedZip(zipFileStr, zippablePath);
		
		Long endTime = (new Date()).getTime();
		RxLogWriter.LOG.debug("Zipped content in " + (endTime - startTime) + "ms");
		
		return success;
	}
    
    /**
     * Stores the model files, .pts files and .3oxz files of a case folder against caseCimage. It
     * returns how many model files were handled without an exception; a model skipped as unchanged
     * still counts. New model images are appended to importedSTLs, and origModelFiles, keyed by
     * lower-case file name, is updated in place for existing models that were re-imported.
     */
    public int importSTLdir(final IRxApplication app, final CPatient cpatient, final CImage caseCimage, final CUser user, final LinkedList<CImage> importedSTLs, final String fpathpar, final String scanId, final int runningMode, final HashMap<String, ExistingStlFile> origModelFiles) {
    	
    	int amountModelsFound = 0;
    	
        final File stlFolder = new File(fpathpar + FileTools.getFileSeparator() + STL_FOLDER);
        final File exp3ShapeFolder = new File(fpathpar + FileTools.getFileSeparator() + EXP_3SHAPE_FOLDER);
        RxLogWriter.LOG.info("Looking for STLs in " + stlFolder);

        // Nothing is read unless the stl folder exists, so .3oxz files in the export folder are
        // ignored when there is no stl folder.
        if (stlFolder.isDirectory()) {
        	final List<File> stlFiles = FileTools.findFilesFromFolder(stlFolder, STL_SUFFIX);
            final List<File> plyFiles = FileTools.findFilesFromFolder(stlFolder, PLY_SUFFIX);
            final List<File> ptsFiles = FileTools.findFilesFromFolder(stlFolder, PTS_SUFFIX);
            final List<File> oxzFiles = FileTools.findFilesFromFolder(exp3ShapeFolder, OXZ_SUFFIX);
            
            // Now, we prefer to use .ply files instead of .stl files if available.
            // Replace the original file list with newly found ones - if .ply files exist.
            
            List<File> modelFiles = plyFiles;
            // If any .ply file exists, all .stl files are ignored, including ones that have no
            // .ply counterpart.
            if (modelFiles==null || modelFiles.isEmpty()) modelFiles = stlFiles;
            
            if (modelFiles!=null && !modelFiles.isEmpty()) {
                for (final File modelFile : modelFiles) {
                    RxLogWriter.LOG.info("Found CAD/CAM 3D Model File: " + modelFile.getAbsolutePath());
                    try {
                        final String stlFileName = modelFile.getName();
                        boolean newStl = false;
                        
                        CImage imported3DModelCimage = null;
                        ExistingStlFile extModelFile = null;

                        // The lookup uses the lower-cased name, so Prep.STL and prep.stl map to
                        // the same existing entry.
                        if (origModelFiles!=null && !origModelFiles.isEmpty()) extModelFile = origModelFiles.get(stlFileName.toLowerCase());
                        
                        final int stlType = CadCamImporter.getFiletypeByName(stlFileName);
                        
                        // For an existing entry, import3DModel gets the original image and MD5 so
                        // it can skip an unchanged file or replace the old image. The entry's
                        // image and MD5 are updated only for a non-null result; a skipped model
                        // leaves the entry as it was.
                        if (extModelFile!=null) {
                        	
                    		// Existing model file, it is re-imported only if the md5 has changed.
                    		
                    		RxLogWriter.LOG.info("Existing 3D Model entry found, import and replace original");
                        	
                    		imported3DModelCimage = import3DModel(app, cpatient, caseCimage, extModelFile.getOrigStlCimage(), extModelFile.getOrigStlMd5(), modelFile, stlFileName, stlType, scanId, runningMode);
                    		
                            if (imported3DModelCimage != null) {
                				extModelFile.setOrigStlCimage(imported3DModelCimage);
                				extModelFile.setOrigStlMd5(getMd5ForFile(modelFile));
                				
                                if (origModelFiles!=null) origModelFiles.put(stlFileName.toLowerCase(), extModelFile);
                                RxLogWriter.LOG.info("Updated CAD/CAM 3D Model entry in orig files list (updated or not).");
                            }
                        }
                        else {
		                	
		                    RxLogWriter.LOG.info("ExistingStlFile entry NOT found, import new Model");

		                    // With no original entry the model is always imported fresh and marked
		                    // new, so the result is reported in importedSTLs.
		                    imported3DModelCimage = import3DModel(app, cpatient, caseCimage, null, null, modelFile, stlFileName, stlType, scanId, runningMode);
		                    newStl = true;
                        }
                        
                        RxLogWriter.LOG.info("Successfully handled CAD/CAM Model: " + stlFileName);

                        // Add newly imported models to the list importedSTLs
                        if (imported3DModelCimage!=null && newStl) {
                            importedSTLs.add(imported3DModelCimage);
                            RxLogWriter.LOG.info("Added new CAD/CAM Model to list...");
                        }
                        
                        amountModelsFound++;
                    }
                    catch (final Exception e) {
                        RxLogWriter.LOG.info("FAILED to import CAD/CAM 3D Model '" + modelFile.getAbsolutePath() + "' : " + e.getMessage());
                        RxLogWriter.LOG.catching(e);
                    }
                    // Progress advances once per model file, whether or not it succeeded.
                    updateProgressMonitor();
                }
            }
            else {
                RxLogWriter.LOG.info("No .stl or .ply files found from dir " + stlFolder);
            }

            // Save and update .pts files for cad/cam case
            if (ptsFiles!=null && !ptsFiles.isEmpty()) {
                for (final File ptsFile : ptsFiles) {
                    RxLogWriter.LOG.info("Found CAD/CAM .PTS file: " + ptsFile.getAbsolutePath());
                    try {
                    	final String ptsFileName = ptsFile.getName();
                       
                        // Calculate saving position:
                        //   1) Get current range, increase it, and update the attributes.
                        //   2) Save / update the binary attribute for current range.
                    	// Update range as the last step...
                    	// Attribute 1200 holds the range, 1201..1250 the files and 1251..1300 the file names.
                       
                        int ptsRangeIndex = 0;
                       
                        // A range value of N means slots 0..N-1 are in use, with file i at 1201+i
                        // and its name at 1251+i. A missing range attribute counts as 0.
                        final ImageAttrib ptsRangeAttrib = caseCimage.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
                       
                        if (ptsRangeAttrib!=null) ptsRangeIndex = ptsRangeAttrib.getIntValue();
                      
                        // Start from the first available and check if name & file exist already.
                        // If not, we want to save to that index for a new file.
                        boolean newPtsFile = true;
	                    // Scans every used name slot, and a case-insensitive name match switches
	                    // to update mode at that slot. Example: range 2 with names a.pts and b.pts
	                    // and the file B.PTS gives i=1, so the file is written to 1202 and the
	                    // range stays 2. A new c.pts goes to 1203 with its name at 1253, and the
	                    // range becomes 3.
	                    for (int i = 0; i < ptsRangeIndex; i++) {
	                     
	                    	final int attribRangeIndex = 1251 + i;
	                    	
	                    	final String ptsNameAtIndex = caseCimage.getStringAttrib(attribRangeIndex);
	                    	
	                    	if (ptsNameAtIndex!=null && ptsNameAtIndex.equalsIgnoreCase(ptsFileName)) {
	                    		newPtsFile = false;
	                    		ptsRangeIndex = i;
	                    	}
	                    }
	                   
	                    final int actualRangeIndex = 1201 + ptsRangeIndex; // Index for saving current file
	                    final int actualNameIndex = 1251 + ptsRangeIndex; // Index for saving current file name
	                   
	                   
	                    // Slots 1201..1250 hold at most 50 files, indexes 0..49. Index 50 would
	                    // reach 1251, where the names start.
	                    if (actualRangeIndex <= 1250) {
	                        boolean needsUpdateOrSave = true;
	                        if (!newPtsFile) {
								// An existing slot is rewritten only when its stored bytes differ
								// from the file by MD5. isFileUptodate returns false on any read
								// error, which also causes a rewrite.
								needsUpdateOrSave = !isFileUptodate(app.getImagingProxy(), caseCimage, ptsFile, actualRangeIndex);
	                        }
						            	
	                        if (needsUpdateOrSave) {
					            
	                        	RxLogWriter.LOG.info("Saving new or updated pts file to db " + ptsFile);
	                        	
	                        	try {
			                            saveOrUpdateBinaryAttributeForCimage(app.getImagingProxy(), user, caseCimage, ptsFile, actualRangeIndex);
	
			                            // If it is a new file, save the name as well
			                            if (newPtsFile) {
											ImageAttrib newNameAttrib = new ImageAttrib();
											newNameAttrib.setImageID(caseCimage.getImageID());
											newNameAttrib.setAttribType(actualNameIndex);
											newNameAttrib.setStringValue(ptsFileName);
			                            		newNameAttrib = app.getImagingProxy().updateImageAttrib(null, newNameAttrib);
			                            		caseCimage.replaceAttribute(newNameAttrib);
			                            }
	                        	} catch (Exception e) {
	                        		RxLogWriter.LOG.info("Failed to save .pts for cad/cam case file: " + e.getMessage());
	                        	}
	                        }
	                    } else {
	                        RxLogWriter.LOG.info("ERROR: Failed to save CAD/CAM case specific .PTS file. Attrib range full.");
	                    }
            	            

	                    // Update index range if new, and save to db...
	                    if (newPtsFile) {
	                        ptsRangeIndex++;
	                        
	                        ImageAttrib newRangeAttrib = new ImageAttrib();
	                        if (ptsRangeAttrib!=null) newRangeAttrib.setAttribID(ptsRangeAttrib.getAttribID());
	                        newRangeAttrib.setImageID(caseCimage.getImageID());
	                        newRangeAttrib.setAttribType(1200);
	                        newRangeAttrib.setIntValue(ptsRangeIndex);
	                        
							newRangeAttrib = app.getImagingProxy().updateImageAttrib(ptsRangeAttrib, newRangeAttrib);
							caseCimage.replaceAttribute(newRangeAttrib);
	                    }

                    } catch (Exception e) {
                    	RxLogWriter.LOG.catching(e);
                    }
                }
            }

            // Save and update .3oxz file to Cad/Cam Case
            if (oxzFiles!=null && !oxzFiles.isEmpty()) {
            	
            	for (final File oxzFile : oxzFiles) {
            		
    				RxLogWriter.LOG.info("Found CAD/CAM .3OXZ file: " + oxzFile.getAbsolutePath());
    				
     	            try {
     	                int ptsRangeIndex = 0;

	                    // The stored bytes are compared only when the case already has a .3oxz
	                    // attribute. Each .3oxz file is written to the same attribute type 1122,
	                    // so when several are found, the content left stored matches the last file
	                    // processed.
	                    final ImageAttrib existingOxzAttrib = caseCimage.getAttrib(CImage.AT_CADCAM_3OXZ_BINARY);
	                    
	                    boolean needsUpdateOrSave = true;
	                    
	                    if (existingOxzAttrib!=null) {
							needsUpdateOrSave = !isFileUptodate(app.getImagingProxy(), caseCimage, oxzFile, 1122);
	                    }
				            	
	                    if (needsUpdateOrSave) {
	
	                    	RxLogWriter.LOG.info("Saving new or updated 3oxz file to db " + oxzFile);
	                    	
	                    	try {
		                            saveOrUpdateBinaryAttributeForCimage(app.getImagingProxy(), user, caseCimage, oxzFile, 1122);
	
	                    	} catch (Exception e) {
	                    		RxLogWriter.LOG.info("Failed to save .3oxz for cad/cam case file: " + e.getMessage());
	                    	}
	                    }
	                }
                     catch (Exception e) {
                    	RxLogWriter.LOG.catching(e);
                    }
            	}
            }
        }
        else {
            RxLogWriter.LOG.info("STL directory not readable " + stlFolder);
        }
        
        return amountModelsFound;
    }

    /**
     * Stores each regular file found directly in the snapshots folder as a separate photo image
     * for cpatient. Each one is linked to caseCimage as its parent and carries the case's worklist
     * info, and the file is then deleted from disk. Subfolders are skipped, and a missing folder
     * is only logged.
     */
    public static void importSNAPSHOTSdir(final IImagingProxy imagingProxy, final CPatient cpatient, final CImage caseCimage, final String fpathpar, final CUser user, final int clientWorkstationID) {
        
        final File snapshotsFolder = new File(fpathpar + FileTools.getFileSeparator() + SNAPSHOTS_FOLDER);
        RxLogWriter.LOG.info("Looking for snapshots in " + snapshotsFolder);

        if (snapshotsFolder.isDirectory()) {
            final File[] snapshotFiles = snapshotsFolder.listFiles();
            if (snapshotFiles!=null && snapshotFiles.length > 0) {
                for (final File snapshotFile : snapshotFiles) {
                    RxLogWriter.LOG.info("Found CAD/CAM Snapshot: " + snapshotFile.getAbsolutePath());
                    if (snapshotFile!=null && snapshotFile.isFile()) {
	                    try {
	                        snapshotFile.getName();
	                    	
                            // The whole file is read into memory, and its length becomes the image
                            // size.
                            final byte[] attributeFileArr = FileTools.readAsBytes(snapshotFile);
                           	
	                        final ImageInfo attImageInfo = new ImageInfo();
	                        attImageInfo.setPatientID(cpatient.getPersonID());
	                        attImageInfo.setUpdatedBy(user.getPersonID());
	                        attImageInfo.setUpdatedDate(0);
	                        attImageInfo.setUpdatedTime(0);
	                        attImageInfo.setImageType(CImage.TYPE_PHOTO);
	                        attImageInfo.setImageSize(attributeFileArr.length);
                        	String suffix = "png"; // default file suffix
							try {
								FileTools.getExtension(snapshotFile);
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							}	
							RxLogWriter.LOG.debug("Suffix for CAD/CAM snapshot: " + suffix);
	                        attImageInfo.setImageFormat("png");
	                        attImageInfo.setOperatorID(user.getPersonID());
	                        
	                        CImage attCimage = new CImage(attImageInfo, attributeFileArr);
	                        
	                        attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix);
	                        // The original-name attribute holds the full absolute path here,
	                        // whereas the case zip and the summary attachments store only the file
	                        // name.
	                        attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, snapshotFile.getAbsolutePath()); // set origfilename
	        				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, caseCimage.getImageID()); // link with parent image
	    					attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, user.getPersonID()); // Operator id

	        			    PMDcmTools.copyWorklistInfo(caseCimage, attCimage);
							PMDcmTools.addWorkstationInfo(attCimage);
							
							attCimage = ImageTools.insertImage(imagingProxy, cpatient, null, attCimage, attributeFileArr, clientWorkstationID, false);
                            
	                    }
	                    catch (final Exception e) {
	                        RxLogWriter.LOG.info("FAILED to import CAD/CAM Snapshot '" + snapshotFile.getAbsolutePath() + "' : " + e.getMessage());
	                        RxLogWriter.LOG.catching(e);
	                    }
	
						// Runs after the try block, so a snapshot that failed to import is also
						// removed and is not tried again on the next run.
						if (snapshotFile.delete()){ 
							RxLogWriter.LOG.debug("Deleted snapshot file after import: " + snapshotFile.getName());
						}
						else {
							RxLogWriter.LOG.debug("Failed to delete snapshot file after import: " + snapshotFile.getAbsolutePath());
						}
                    }
                }
            }
            else {
                RxLogWriter.LOG.info("No snapshot files found from dir " + snapshotsFolder);
            }
        }
        else {
            RxLogWriter.LOG.info("Snapshots directory not readable " + snapshotsFolder);
        }
    }

	/**
	 * Each call adds 5 when a monitor is set. Example: importCadcamContents with both flags set
	 * and three model files calls this 4 + 3 = 7 times, which takes a fresh counter to 35.
	 */
	protected void updateProgressMonitor() {
		if (m_saveProgressMonitor!=null) {
			m_progressCounter += progressIncrement;
			m_saveProgressMonitor.setProgress(m_progressCounter);
		}
	}

	/**
	 * Compares the bytes stored under attribType on the case with the file on disk by MD5,
	 * ignoring the case of the hex digits. It returns false when nothing is stored or anything
	 * fails, so callers treat any doubt as a change and save again.
	 */
	private static boolean isFileUptodate(final IImagingProxy imagingProxy, final CImage caseCimage, final File newFile, final int attribType) {
		boolean isFileUptodate = false;

		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = imagingProxy.getImageSpecificBinaryFile(caseCimage, attribType);
			if (attribFileByteArr!=null && FileTools.getMD5Checksum(attribFileByteArr).equalsIgnoreCase(FileTools.getMD5Checksum(newFile))) {
				isFileUptodate = true;
			}
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return isFileUptodate;
	}

	/**
	 * Reads file, stores its bytes as a binary file of type attributeType for parentCimage, then
	 * creates or updates the matching attribute and puts it into parentCimage's attribute list.
	 * Returns that attribute, or null when saving fails or the file is empty or unreadable; in the
	 * last two cases no server call is made.
	 */
	public static ImageAttrib saveOrUpdateBinaryAttributeForCimage(final IImagingProxy imagingProxy, final CUser user, final CImage parentCimage, final File file, final int attributeType) {
		
		ImageAttrib attachmentAttrib = null;

		byte[] attributeFileArr = null;
		try {
			attributeFileArr = FileTools.readAsBytes(file);
		} catch (IOException e1) {
			RxLogWriter.LOG.error(e1);
		}
    	if (attributeFileArr!=null && attributeFileArr.length>0) {
        	
        	try {
        		// The save call gets a new CImage built from the parent's info, params and
        		// attributes, not parentCimage itself.
        		CImage parentCimageCopy = new CImage(parentCimage.getImageInfo(), parentCimage.getImageParams(), parentCimage.getAttributes());
    	    	
            	// Store the binary file of an attribute as bytes in db
    	    	attachmentAttrib = imagingProxy.saveImageSpecificBinaryFile(user.getPersonID(), parentCimageCopy, attributeType, attributeFileArr);

    	    	// The attribute already on the parent decides the path: none means create,
    	    	// otherwise update.
    	    	final ImageAttrib oldAttrib = parentCimage!=null ? parentCimage.getAttrib(attributeType) : null;
                
    	    	if (parentCimage!=null && attachmentAttrib!=null) {

            		attachmentAttrib = imagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);

    	            // Keeps the in-memory case current, so later getAttrib calls in the same run
    	            // see the saved attribute, as the .pts range lookup does.
    	            parentCimage.replaceAttribute(attachmentAttrib);
	
    	            if (oldAttrib==null) {
	                    RxLogWriter.LOG.info("New binaryAttribute created", true);
	                }
	                else {
	                    RxLogWriter.LOG.info("Old binaryAttribute updated", true);
	                }
    	    	}
	        	
        	} catch (final RemoteException e) {
    			RxLogWriter.LOG.catching(e);
			} catch (final Exception e) {
    			RxLogWriter.LOG.catching(e);
			}
        }
    
        return attachmentAttrib;
	}

	/**
	 * Rewrites fpathpar/pinfopath/caseinfo.txt as key|value lines in this order: timestamp, case
	 * open time when positive, scan ID, case image ID, and then, when a patient is given, first
	 * and last name (each when not null) and patient ID. A serverTimestamp below 1 or a
	 * caseOpenTimestamp below 0 means keep the value from the existing file. The old file is
	 * deleted first, and if that fails nothing is written.
	 */
	public static void updateCaseInfoFile(final String fpathpar, final String scanId, final int caseImageId, long serverTimestamp, long caseOpenTimestamp, final CPatient cpatient) {

		File caseinfoTxt = null;

		final String caseinfoTxtPath = fpathpar + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "caseinfo.txt";
		final File caseInfoTxt = new File(caseinfoTxtPath);
		final File pinfoSavePath = new File (caseInfoTxt.getParent());
		
		if (!pinfoSavePath.isDirectory()) pinfoSavePath.mkdirs();
		
		boolean canWriteCaseInfo = false;

		if (caseInfoTxt!=null && caseInfoTxt.isFile()) {
			
			// Example: serverTimestamp 0 with an old line timestamp|5000 keeps 5000. A missing or
			// unparsable value leaves the passed value, and that value is written.
			if (serverTimestamp<1) {
				// Pick the old timestamp, it is saved when case was created
				final LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				final String timestampStr = readValueFromLines(lines, INFO_TIMESTAMP);

				if (timestampStr!=null && !timestampStr.isEmpty()) {
					try {
						serverTimestamp = Long.parseLong(timestampStr);
					} catch (Exception e) {
						RxLogWriter.LOG.debug("parse error: " + e.getMessage());
					}
				}
			}
			
			// -1 means unknown: the default is 1, replaced by the old caseopen_time value when one
			// exists. Example: with no caseopen_time line, caseopen_time|1 is written. A stored 0
			// is kept, and then the line is left out because only positive values are written.
			if (caseOpenTimestamp < 0) { // ensure that caseOpenTimestamp exists...
				// Default to 1 when the old file has no case opening time
				caseOpenTimestamp = 1; 
				final LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				final String caseopenStr = readValueFromLines(lines, INFO_CASE_OPEN_TIME);
				if (caseopenStr!=null && !caseopenStr.isEmpty()) {
					try {
						caseOpenTimestamp = Long.parseLong(caseopenStr);
					} catch (Exception e) {
						RxLogWriter.LOG.debug("parse error: " + e.getMessage());
					}
				}
			}

			try {
				// The file is deleted before rewriting. A failed delete leaves the old file
				// untouched and skips the write.
				boolean caseInfoRemoved = caseInfoTxt.delete();
				if (caseInfoRemoved) {
					// do the update below
					canWriteCaseInfo = true;
				}
				else {
					RxLogWriter.LOG.info("FAILED to delete case info file, cannot replace old info");
				}
			} catch (final Exception e) {
				RxLogWriter.LOG.info("FAILED to delete case info file, cannot replace old info: " + e.getMessage());
			}
		}
		else {
			// With no old file the write starts fresh, and an unknown open time becomes 1.
			canWriteCaseInfo = true;

			//caseOpenTimestamp -1 means that we do not know the last case open time. Set 1 ms, that is == have opened once but do not know when.
			if (caseOpenTimestamp < 0) caseOpenTimestamp = 1; 
		}
		
		if (canWriteCaseInfo) {

			// Write the file fresh
			BufferedWriter writer = null;
			try {
				// FileWriter without append replaces any content, so the file always holds exactly
				// the lines written below.
				writer = new BufferedWriter(new FileWriter(caseInfoTxt));
				String buffer = INFO_TIMESTAMP + serverTimestamp;
				writer.write(buffer);
				writer.newLine();
			
	    		// A value of 0 leaves the caseopen_time line out, and CadCamCaseStatusDetector
	    		// then reads the open time as its default of 0.
	    		if (caseOpenTimestamp > 0) {
					buffer = INFO_CASE_OPEN_TIME + caseOpenTimestamp;
					writer.write(buffer);
					writer.newLine();
				}

	    		buffer = INFO_SCAN_ID + scanId;
				writer.write(buffer);
				writer.newLine();
				
	    		buffer = INFO_CASE_IMAGE_ID + caseImageId;
				writer.write(buffer);
				writer.newLine();

			    if (cpatient!=null) {
			    	
				    if (cpatient.getFirstName()!=null) {
			    		buffer = INFO_FIRSTNAME + cpatient.getFirstName();
						writer.write(buffer);
						writer.newLine();
				    }
		
				    if (cpatient.getLastName()!=null) {
			    		buffer = INFO_LASTNAME + cpatient.getLastName();
						writer.write(buffer);
						writer.newLine();
				    }
		
		    		final String dispId = Integer.toString(cpatient.getPersonID());
				    if (dispId!=null) {
			    		buffer = INFO_PATIENT_ID + dispId;
						writer.write(buffer);
						writer.newLine();
				    }
			    }
		    } catch (final IOException e) {
				RxLogWriter.LOG.info("FAILED to write in caseInfoTxt: " + e.getMessage());
		    } finally {
		    	// Flushed and closed in finally, so lines already written reach the disk even when
		    	// a later write throws.
		    	if (writer!=null) {
		    		try {
						writer.flush();
			    		writer.close();
			    	} catch (final IOException e) {
			    		RxLogWriter.LOG.info("FAILED to finalize caseInfoTxt: " + e.getMessage());
			    	}
		    	}
		    }
		}
	}
	
	/**
	 * Maps a model file name to a type number using its lower-cased stem, the text before the last
	 * dot. Example: Prep.stl gives prep and 6; bite_trimmed.ply gives 1, the same as bite;
	 * upper.v2.stl gives upper.v2 and 0. A null or empty name uses Modelfile, which also gives 0.
	 */
	public static int getFiletypeByName(String fileName) {
		String plainName = "Modelfile";
		if (fileName!=null && !fileName.isEmpty()) {
			// Get the plain filename for db save
			int dot = fileName.lastIndexOf('.');
			plainName = (dot >= 0) ? fileName.substring(0, dot) : fileName;
		}
		
		plainName = plainName.toLowerCase();
		
		if (plainName.equals("prep")) {
			return 6;
		} else if (plainName.equals("opposing")) {
			return 4;
        } else if (plainName.equals("preop") || plainName.equals("pre-op")) {
    		return 5;
    	} else if (plainName.equals("buccal")) {
    		return 3;
    	} else if (plainName.equals("bite")) {
    		return 1;
    	} else if (plainName.equals("bite_trimmed")) {
    		return 1;
    	} else if (plainName.equals("upper")) {
    		return 7;
    	} else if (plainName.equals("lower")) {
    		return 8;
    	} else {
    		return 0;
		}
	}
	
	/**
	 * Returns the file's lines, or an empty list when reading throws.
	 */
	public static LinkedList<String> readLinesFromFile(final File file) {

		LinkedList<String> lines = new LinkedList<String>();

		try {
			lines = FileTools.readTextFile(file, false);
	    } catch (final Exception e1) {
			RxLogWriter.LOG.info("Failed to read caseinfo txt file: " + e1.getMessage());
	    }

		return lines;
	}
	
	/**
	 * Returns the text after the last '|' on the last line that contains key anywhere. It returns
	 * an empty string when no line matches or when lines or key are empty. Example: key scan_id|
	 * and the line scan_id|A1 give A1, and a later matching line overrides an earlier one.
	 */
	public static String readValueFromLines(final LinkedList<String> lines, final String key) {

	    String value = "";

		if (lines!=null && lines.size()>0 && key!=null && key.length()>0) {
			for (final String line : lines) {
				if (line.contains(key)) {
					final String[] parts = line.split("\\|");
					
					try {
						if (parts.length>0)
							value = parts[parts.length - 1];
					} catch (Exception e)
					{
						RxLogWriter.LOG.debug("failed to parse file: " + e.getMessage());
					}
				}
	    	}
		}

		return value;
	}
	
	/**
	 * Imports one model file as a new model image for the case and returns it. It returns null
	 * when the file is missing or no longer than 10 bytes, when the import is skipped as
	 * unchanged, or on any exception. In RUN_MODE_EXISTING with an original image, a matching MD5
	 * skips the import, and a successful new import is followed by deleting the original.
	 */
	public static CImage import3DModel(final IRxApplication app, final CPatient cpatient, final CImage caseImage, final CImage orig3DModelCImage, final String orig3DModelMd5, final File modelFile, final String modelFileName, final int stlType, final String scanId, final int runningMode)
	{
		CImage importedModel = null;
		
		try {
			if (modelFile.exists() && modelFile.length()>10) {

				// The comment stored on the model is the file stem. It goes through
				// replaceAdaNumbersWithFdi unless the tooth numbering setting is 1, and then gets
				// a capital first letter, so prep.stl becomes Prep.
				String modelFileComment = "Modelfile";

				// Get the plain filename for db save
				if (modelFileName!=null && !modelFileName.isEmpty()) {
					int dot = modelFileName.lastIndexOf('.');
					modelFileComment = (dot >= 0) ? modelFileName.substring(0, dot) : modelFileName;
				}				
			
	            // Change tooth numbering of filename to match global setting
				int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);

				modelFileComment = (defaultToothNumbering == 1) ? modelFileComment : replaceAdaNumbersWithFdi(modelFileComment);
				
				// Capitalize the first letter of the comment
				modelFileComment = firstLetterToCapital(modelFileComment);
	
				// Skips only in RUN_MODE_EXISTING with an original image given and a file MD5
				// equal to the stored one, ignoring case. An original without a stored MD5 never
				// matches, so it is re-imported.
				if ((runningMode==RUN_MODE_EXISTING) && (orig3DModelCImage!=null) && (orig3DModelCImage==null || getMd5ForFile(modelFile).equalsIgnoreCase(orig3DModelMd5))) {
					RxLogWriter.LOG.info("No update done for STL file...");
				}
				else {
					RxLogWriter.LOG.info("Importing, Model file comment: "+ modelFileComment);
					// The attributes tie the model to the case, scan ID, stl type and workstation,
					// and the params list is null.
					importedModel = ImportTools.import3dModel(app, cpatient, modelFile, 4, create3dModelParams(), create3dModelAttributes(caseImage, modelFileComment, scanId, stlType, app.getCurrentUser()), Optional.of(10));
	
		            // The new image is inserted before the original is deleted, so a failed import
		            // leaves the original in place.
		            if (importedModel!=null && runningMode==RUN_MODE_EXISTING && orig3DModelCImage!=null) {
	    				
	            		deleteOriginal3DModelFromDB(app.getImagingProxy(), orig3DModelCImage);
	            	}
				}
			}
			else {
				RxLogWriter.LOG.info("FAILED to import requested stl '" + modelFileName + "' : file was NOT found.");
			}
    	} catch (final Exception e) {
    		RxLogWriter.LOG.info("FAILED to import requested stl '" + modelFileName + "' : " + e.getMessage());
    		RxLogWriter.LOG.catching(e);
    	}
		
		return importedModel;
	}
	
	/**
	 * Collects the attributes for a new model image by setting them on a throwaway CImage and
	 * returning its attribute list. The parent ID is set only when the case already has an ID
	 * above 0. A null user gives 0 for the autostorage attribute.
	 */
	private static LinkedList<ImageAttrib> create3dModelAttributes(final CImage cadCamCaseCImage, final String name, final String scanId, final int stlType, final CUser user) {

    	final CImage tempCImage = new CImage(new ImageInfo(), null);
    	
        if (name!=null) tempCImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, name);
       
		// Cad/cam specific info
		if (scanId!=null) tempCImage.replaceAttribute(CImage.AT_PLANSCAN_SCAN_ID, scanId);
        if (cadCamCaseCImage.getImageID()>0) tempCImage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, cadCamCaseCImage.getImageID());
        tempCImage.replaceAttribute(CImage.AT_CADCAM_STL_TYPE, stlType); // model file type
        
		// Add autostorage, worklist and workstation info
		PMDcmTools.addAutostorageAttrib(tempCImage, (user!=null ? user.getPersonID() : 0));
		
		PMDcmTools.copyWorklistInfo(cadCamCaseCImage, tempCImage);
			
		PMDcmTools.addWorkstationInfo(tempCImage);
		
        return tempCImage.getAttributes();
    }

	/**
	 * Returns null, so model imports get no image params.
	 */
	private static LinkedList<ImageParam> create3dModelParams() {
        return null;
    }

	/**
	 * Upper-cases the first character only when the string has at least two characters. A null or
	 * one-character value comes back unchanged.
	 */
	private static String firstLetterToCapital(String modelFileComment) {
		if (modelFileComment!=null && modelFileComment.length()>1) {
		    modelFileComment = modelFileComment.substring(0, 1).toUpperCase() + modelFileComment.substring(1);
		}
		return modelFileComment;
	}

	/**
	 * Reads the case name from the first inventory line that contains tracking_name. It takes the
	 * text after the first ']', trims it, and strips one leading '-'. Example: [tracking_name] -
	 * Crown 14 gives Crown 14, and tooth numbers are then converted unless the setting is 1. A
	 * missing file or an empty result falls back to scanId.
	 */
	private static String parseCaseName(File inventory_file, String scanId) {
		
		String caseName = scanId;
		BufferedReader input = null;
	
		if (!inventory_file.isFile()) {
			return caseName; // return with caseid if no inventory file
		}
		
		try {
			final FileInputStream inStream = new FileInputStream(inventory_file);
			input = new BufferedReader(new InputStreamReader(inStream));
			
            String line;
    		while ((line = input.readLine()) != null) {
            	if (line.contains("tracking_name")) {
                	// get the substring
                	final String caseNameBase;
                	String tmpCaseName = "";
        			// indexOf > 0 requires ']' not to be the first character; otherwise the name
        			// stays empty and the scanId fallback below applies.
        			if (line.indexOf("]")>0) {
        				tmpCaseName = line.substring(line.indexOf("]")+1, line.length());
        				tmpCaseName = tmpCaseName.trim();
        			}
        			caseNameBase = tmpCaseName; 
					// Strip the leading "-" from the case name
					if (caseNameBase.length() > 1 && caseNameBase.startsWith("-")) {
						caseName = caseNameBase.substring(1, caseNameBase.length()).trim(); 
					} else {
						caseName = caseNameBase;
					}
					
					int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
					caseName = (defaultToothNumbering == 1) ? caseName : replaceAdaNumbersWithFdi(caseName);
					// Only the first tracking_name line is used.
					break;
                }
            }
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
        } finally {
            try {
                if (input!=null) {
                    input.close();
                }
            } catch (final IOException e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        
        if (caseName==null || caseName.isEmpty()) caseName = scanId;
        RxLogWriter.LOG.debug("caseName: " + caseName);

		return caseName;
	}
	
	/**
	 * Under this name it is not a JVM entry point. It runs replaceAdaNumbersWithFdi on a fixed
	 * sample and logs the result.
	 */
	public static void main__(String[] test) {
    	String result = replaceAdaNumbersWithFdi("koke1lu32, ja fd 12 case");
    	RxLogWriter.LOG.debug("result: " + result);
	}

	/**
	 * Replaces every run of digits in the text with the TOOTH_ADA2FDI entry at that number's index
	 * and keeps the text around them. Digit runs are found left to right, then the string is cut
	 * from the end. Each number's last occurrence starts a tail part that is rewritten, and the
	 * rest is kept for the next number. Example: koke1lu32, ja fd 12 case splits into koke, 1lu,
	 * "32, ja fd " and 12 case. Any exception, such as a number outside the table, returns the
	 * original text.
	 */
	private static String replaceAdaNumbersWithFdi(String original) {
		
		String result = new String(original);
		
		try {
			Scanner sc = new Scanner(original);

			Pattern pattern = Pattern.compile("\\d+");
			
			String token = null;

			ArrayList<String> tokens = new ArrayList<String>();

			while ((token = sc.findInLine(pattern)) != null) {
				tokens.add(token);
			}
			
			String remainingResult = original;
			
		    int prevIndex = tokens.size() - 1;

			String[] nameParts = new String[tokens.size()];
			
		    for(int i=tokens.size()-1 ; i>=0 ; i--){
		    	
		    	String numStr = tokens.get(i);
		    	
		    	// Later numbers have already been cut off, so the last occurrence in the remainder
		    	// is this number's own digit run, and part holds only that run and the non-digit
		    	// text after it.
		    	String part = remainingResult.substring(remainingResult.lastIndexOf(numStr) , remainingResult.length());
		    	remainingResult.lastIndexOf(numStr);
		    	remainingResult = remainingResult.substring(0, remainingResult.lastIndexOf(numStr));
		    	
		    	// The parsed digit run is the table index, so token 12 is replaced by
		    	// TOOTH_ADA2FDI[12].
		    	String newPart = part.replace(numStr, ICadCamServices.TOOTH_ADA2FDI[Integer.parseInt(numStr)]);

		    	nameParts[i] = newPart;
		    }

		    // Reassembles the untouched prefix followed by the rewritten parts in their original
		    // order. With no digits, the prefix is the whole original text.
		    result = remainingResult;
		    for (String str : nameParts) {
		    	result += str;
			}
			
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return result;
	}
	
	/**
	 * Deletes the replaced model image. A failure is only logged, which leaves both the old and
	 * the new image stored.
	 */
	private static void deleteOriginal3DModelFromDB(final IImagingProxy imagingProxy, final CImage cimage) {
		
		try {
			imagingProxy.deleteImage(cimage);
	    } catch (final Exception e) {
			RxLogWriter.LOG.catching(e);
	    }
	}
    
    // Case types
    public static int CASETYPE_PLANCAD5 = 1;
    /**
     * Case type values stored by importOrUpdateCase in AT_CADCAM_CASETYPE; importCadcamContents
     * passes CASETYPE_PLANCAD5.
     */
    public static int CASETYPE_PLANCAD6 = 2;
    
    /**
     * Stores the zip at zipFilename as the case image for cpatient and returns the saved image, or
     * null when the zip cannot be read or the database step fails. A null caseCimage creates a new
     * case. Otherwise the existing case is updated if doSanityCheck passes, or inserted as a new
     * one if it fails. Case name, type, scan ID and timestamp are set as attributes, and after a
     * successful save both summary XML files are imported when importSummaryFiles is set.
     */
    protected static CImage importOrUpdateCase(final IRxApplication app, final CWorklistEntry worklistEntry, CImage caseCimage, 
    			final CPatient cpatient, final String zipFilename, final String fpathpar, final String caseName, final long serverTimestamp, final String scanId, boolean importFileBytes, boolean importSummaryFiles, int caseType) {

    	// Without importFileBytes the bytes stay an empty array, so an existing case gets only its
    	// metadata updated and a new case is inserted with no bytes.
    	byte[] caseFileBytes = new byte[0];
    	try {
			if (importFileBytes) {
				caseFileBytes = FileTools.readAsBytes(zipFilename);	
 				RxLogWriter.LOG.info("CAD/CAM case zip bytes: " + caseFileBytes.length);
			}
    	} catch (final Exception e) { 
    		RxLogWriter.LOG.info("CAD/CAM case zip import FAILED: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
			return null;
    	}
        
		ImageInfo caseImageInfo = new ImageInfo();
		ImageInfo oldImageInfo = null;
        try {
	        if (caseCimage!=null) {
	        	// oldImageInfo selects the update path below and stays null for a new case.
	        	oldImageInfo = new ImageInfo(caseCimage.getImageInfo());
	        	caseImageInfo = new ImageInfo(caseCimage.getImageInfo());
	        }
	        else {
	        	caseImageInfo = new ImageInfo();
	        }
        }
        catch (final Exception e) { 
    		RxLogWriter.LOG.catching(e);
    	}
        
        caseImageInfo.setPatientID(cpatient.getPersonID());
        caseImageInfo.setUpdatedBy(app.getCurrentUser().getPersonID());
        caseImageInfo.setUpdatedDate(0);
        caseImageInfo.setUpdatedTime(0);
        caseImageInfo.setImageType(CImage.TYPE_BINARY);
        caseImageInfo.setImageSubType(CImage.IST_CADCAM_CASE);
        
        // The format is the text after the last dot of the zip path, so case.zip gives zip; a path
        // with no dot gives '-'.
        int dot = zipFilename.lastIndexOf('.');
        String extension = (dot >= 0) ? zipFilename.substring(dot + 1) : "-";
        caseImageInfo.setImageFormat(extension);
        
        caseImageInfo.setImageSize(caseFileBytes!=null ? caseFileBytes.length : 0);
        caseImageInfo.setOperatorID(getCurrentUserPersionId(app));
        
        if (caseCimage==null) {
	        caseCimage = new CImage(caseImageInfo, caseFileBytes);
        }
        else {
 	        caseCimage.setImageInfo(caseImageInfo);
	        caseCimage.setImageArr(caseFileBytes);
        }
        
        final File zipFile = new File(zipFilename);

        // Replace the attributes
		caseCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);
		caseCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, zipFile.getName());
		caseCimage.replaceAttribute(CImage.AT_OPERATOR_ID, getCurrentUserPersionId(app));

        caseCimage.replaceAttribute(CImage.AT_CADCAM_CASENAME, caseName);
        caseCimage.replaceAttribute(CImage.AT_CADCAM_CASETYPE, caseType);
        // scan id
        caseCimage.replaceAttribute(CImage.AT_CADCAM_SCAN_ID, scanId);
        // timestamp of the zip attachment file
        caseCimage.replaceAttribute(CImage.AT_CADCAM_CASE_TIMESTAMP, Long.toString(serverTimestamp));

		String filePath = null;
        
        try {
			// The image path comes from the server for this image info. A failure leaves it null,
			// which forces saving through the proxy.
			filePath = app.getImagingProxy().getImagePath(caseCimage.getImageInfo());
		} catch (Exception e1) {
            RxLogWriter.LOG.catching(e1);
		}
		
        boolean isLocalSavePath = false;
        byte[] dummyBytes = new byte[0];
        caseCimage.setArrImage(dummyBytes); // image bytes are set back after saving
        
        // Local mode applies when RMI is not forced by the property and the image path exists and
        // is writable. The record is then saved with empty bytes and the zip bytes are written
        // straight to the file path in AT_IMAGE_PATH; otherwise the bytes go through the imaging
        // proxy.
        boolean isAlwaysRmiMode = RxProperties.getBoolProperty(RxProperties.KEY_B_CADCAM_USE_RMI);

        if (!isAlwaysRmiMode && filePath!=null) { // save locally when the image path is writable, unless RMI is forced

        	final File p = new File(filePath);
           	if (p.exists() && p.canWrite()) {
           		isLocalSavePath  = true; 
           	}
        }
        
        boolean caseInDb = false;

		try {
        	if (oldImageInfo==null) {

    			RxLogWriter.LOG.info("Image case is new, importing...");
    			
        	    if (worklistEntry!=null) {
            		// NOTE: Only with new case & worklist importer
                    PMDcmTools.addWorklistInfo(caseCimage, worklistEntry);
        	    }
                
                PMDcmTools.addWorkstationInfo(caseCimage);
                
                if (isLocalSavePath) {

                    // The inserted image carries its file path in AT_IMAGE_PATH, and the zip is
                    // then written to that path.
                    CImage dbImportImage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, dummyBytes, getClientWorkstationDeviceId(app), false);

                    // derive filepath
                	String strFileName = dbImportImage.getStringAttrib(CImage.AT_IMAGE_PATH);
                	FileTools.writeByteArr(strFileName, caseFileBytes, false);
                	caseCimage = dbImportImage;
                }
                else {
                    caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, caseFileBytes, getClientWorkstationDeviceId(app), false);
                }
                
                caseInDb = true;

    			RxLogWriter.LOG.info("Imported image id: " + caseCimage.getImageID());
                
                // When the IImagingServices provider exists, it is handed a CImage built from the
                // saved info only, with no bytes or attributes.
                IImagingServices imagingServices = app.getServiceProvider(IImagingServices.class);
                if (imagingServices!=null) {
                	ImageInfo tmpImageInfo = new ImageInfo(caseCimage.getImageInfo());
                	CImage tmpCImage = new CImage(tmpImageInfo, null, null);
                	imagingServices.addImage(new CDecodedImage(tmpCImage));
                }
        	}
        	else {
        		// An existing case is overwritten only when the stored record still matches
        		// patient, type, subtype, format and scan ID or file name; otherwise a new image
        		// is inserted.
        		boolean isSanityCheckOk = doSanityCheck(app.getImagingProxy(), caseCimage);

        		if (isSanityCheckOk) {
        			RxLogWriter.LOG.info("Image case is existing, updating...");

                    // Empty bytes skip the content write, so only info and attributes are saved.
                    if (caseFileBytes!=null && caseFileBytes.length>0) {
                    	
                        if (isLocalSavePath) { 
           		        	String strFileName = caseCimage.getStringAttrib(CImage.AT_IMAGE_PATH);
                    		FileTools.writeByteArr(strFileName, caseFileBytes, false);
                        } else {
                        	caseCimage = app.getImagingProxy().updateExistingImage(caseCimage, caseFileBytes, null);
                        }
                    }
                    // Runs for both save modes to store the refreshed info and attributes.
                    caseCimage = app.getImagingProxy().updateImage(caseCimage);
                    caseInDb = true;
                    
        			RxLogWriter.LOG.info("Updated image id: " + caseCimage.getImageID());
                }
        		else { // Sanity check NOT OK, import imagefile as a new image
        			RxLogWriter.LOG.info("UNEXPECTED: Sanity check result " + caseCimage.getImageID() + " not expected... Import as new image");

        			caseCimage.getImageInfo().setImageID(0); // to ensure that id is new for saving new import data (imageid existed previously).
        			
                    if (isLocalSavePath) {

                        CImage dbImportImage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, dummyBytes, getClientWorkstationDeviceId(app), false);

                        // derive filepath
                    	String strFileName = dbImportImage.getStringAttrib(CImage.AT_IMAGE_PATH);
                    	FileTools.writeByteArr(strFileName, caseFileBytes, false);
                    	caseCimage = dbImportImage;
                    }
                    else {
                        caseCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, caseCimage, caseFileBytes, getClientWorkstationDeviceId(app), false);
                    }
                    
                    caseInDb = true;

        			RxLogWriter.LOG.info("Imported image id: " + caseCimage.getImageID());
        		}
        	}
        	
            // Puts the zip bytes back on the returned image. This is skipped when a save call
            // throws.
            caseCimage.setArrImage(caseFileBytes);
	            
        	} catch (final RemoteException e) {
    			RxLogWriter.LOG.catching(e);
			} catch (final Exception e) {
    			RxLogWriter.LOG.catching(e);
			}
		
		// Summary attachments need the case's database ID, so they are imported only after a
		// successful save.
		if (caseInDb && caseCimage!=null) {

			// Always reimport summary files as attachments
			// and update the attributes if necessary
			
			if (importSummaryFiles) {
				String summaryFilename = fpathpar + FileTools.getFileSeparator() + STL_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
				// Attribute types 1102 and 1105 on the case hold the image IDs of the two summary
				// attachments.
				importSummaryFileAsAttachment(app, caseCimage, cpatient, summaryFilename, 1102, "Restoration Plans");
				
				String summaryFilename3shape = fpathpar + FileTools.getFileSeparator() + EXP_3SHAPE_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
				importSummaryFileAsAttachment(app, caseCimage, cpatient, summaryFilename3shape, 1105, "Restoration Plans 3Shape");
			}
        
			return caseCimage;
		}
		
		RxLogWriter.LOG.info("CAD/CAM Case import to db not successful... Skipping the attributes.");

        return null;
    }

	/**
	 * Returns true when the stored records for caseCimage's image ID match it in patient, image
	 * type, subtype and format (the last ignoring case). If any stored record has subtype 130, the
	 * stored attributes must also include a type 1103 attribute whose value equals the case's scan
	 * ID. If there is no type 1103 attribute, a type 623 attribute must match the original-name
	 * attribute instead, and finding neither fails the check. Any exception returns false.
	 */
	public static boolean doSanityCheck(final IImagingProxy imagingProxy, final CImage caseCimage) {
		
		boolean sanityCheckOk = true;
				
        try {
        	boolean isCaseImage = false;
        	
			// Compare the stored image against the given one
			final ImageInfo checkImage = new ImageInfo();
			// The query uses only the image ID; the other fields of the query info keep their
			// defaults.
			checkImage.setImageID(caseCimage.getImageID());
			final LinkedList<ImageInfo> checkImages = imagingProxy.getImageInfos(checkImage);
			
			for (final ImageInfo imInfo : checkImages) {
				
				// Test patient id
				if (imInfo.getPatientID() != caseCimage.getImageInfo().getPatientID()) {
					sanityCheckOk = false;
					RxLogWriter.LOG.info("Unexpected san check result p: " + imInfo.getPatientID() + " / " + caseCimage.getImageInfo().getPatientID());
				}
				
				// Test root image type
				if (imInfo.getImageType() != caseCimage.getImageInfo().getImageType()) {
					sanityCheckOk = false;
					RxLogWriter.LOG.info("Unexpected san check result it: " + imInfo.getImageType() + " / " + caseCimage.getImageInfo().getImageType());
				}
				
				// Test image case image type
				if (imInfo.getImageSubType() != caseCimage.getImageInfo().getImageSubType()) {
					sanityCheckOk = false;
					RxLogWriter.LOG.info("Unexpected san check result ist: " + imInfo.getImageSubType() + " / " + caseCimage.getImageInfo().getImageSubType());
				}
				
				// Test image suffix
				if (!imInfo.getImageFormat().equalsIgnoreCase(caseCimage.getImageInfo().getImageFormat())) {
					sanityCheckOk = false;
					RxLogWriter.LOG.info("Unexpected san check result if: " + imInfo.getImageFormat() + " / " + caseCimage.getImageInfo().getImageFormat());
				}
				
				if (imInfo.getImageSubType()==130) {
					isCaseImage = true;
				}
			}
			
			if (isCaseImage) {

				// We have now main case image, lets check also scan id or filename
				boolean scanIdOrFilenameAttribFound = false;
	            
				final ImageAttrib checkAttrib = new ImageAttrib();
				checkAttrib.setImageID(caseCimage.getImageID());
				
				final LinkedList<ImageAttrib> checkAttribs = imagingProxy.selectImageAttrib(checkAttrib);
				           
	            // Every type 1103 attribute is checked, and one mismatch fails the check even if
	            // another one matches.
	            for (final ImageAttrib imAttrib : checkAttribs) {
	            	
	            	if (imAttrib!=null && imAttrib.getAttribType()==1103) {
	            		
	            		final ImageAttrib caseAttrib = caseCimage.getAttrib(CImage.AT_CADCAM_SCAN_ID);
	    				scanIdOrFilenameAttribFound = true;
		
	            		if (caseAttrib!=null) {
	            			final String checkScanId = imAttrib.getStringValue();
	            			final String caseScanId = caseAttrib.getStringValue();
	            			if (checkScanId==null || caseScanId==null
	            					|| checkScanId.isEmpty() || checkScanId.equalsIgnoreCase(caseScanId)==false) {
	            				RxLogWriter.LOG.info("Unexpected san check result at_si: " + checkScanId + " / " + caseScanId);
	            				sanityCheckOk = false;
	            			}
	            		}
	            		else {
		            		RxLogWriter.LOG.info("Unexpected san check result at_si: NA");
		            		sanityCheckOk = false;
	            		}
	            	}
	            }
            	
	            // The type 623 comparison runs only when no type 1103 attribute was found.
	            if (!scanIdOrFilenameAttribFound) {
		            for (final ImageAttrib imAttrib : checkAttribs) {
		            	
	            		if (imAttrib!=null && imAttrib.getAttribType()==623) {
				    				
				    		final ImageAttrib caseAttrib = caseCimage.getAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
							scanIdOrFilenameAttribFound = true;
		
			        		if (caseAttrib!=null) {
			        			final String checkAttachmentName = imAttrib.getStringValue();
			        			final String caseAttachmentName = caseAttrib.getStringValue();
			        			if (checkAttachmentName==null || caseAttachmentName==null 
			        					|| checkAttachmentName.isEmpty() || checkAttachmentName.equalsIgnoreCase(caseAttachmentName)==false) {
			        				RxLogWriter.LOG.info("Unexpected san check result at_on: " + checkAttachmentName + " / " + caseAttachmentName);
									sanityCheckOk = false;
			        			}
			        		}
			        		else {
				        		RxLogWriter.LOG.info("Unexpected san check result at_on: NA");
			            		sanityCheckOk = false;
			        		}
	            		}
		            }
	            }
	            
		    	if (!scanIdOrFilenameAttribFound) sanityCheckOk = false;
				
			}

    	} catch (final Exception e) {
			RxLogWriter.LOG.catching(e);
    		sanityCheckOk = false;
    	}
			
        return sanityCheckOk;
	}
    
	/**
	 * Stores summaryFilename as a binary attachment image linked to the case and records the
	 * attachment's image ID in attribute attribType on the case. A missing or empty file is
	 * skipped. When the case already has that attribute, the attachment it points to is fetched
	 * and updated after doSanityCheck, or re-inserted as a new image if the check fails; otherwise
	 * a new attachment is inserted.
	 */
	private static void importSummaryFileAsAttachment(final IRxApplication app, final CImage caseCimage, final CPatient cpatient, String summaryFilename, final int attribType, final String fileComment) {
		
		final File summaryFile = new File(summaryFilename);
		byte[] xmlFileBytes = null;
        try {
        	if (summaryFile.isFile()) xmlFileBytes = FileTools.readAsBytes(summaryFile);	
        } 
    	catch (final Exception e) { 
    		RxLogWriter.LOG.catching(e);
    	}

        if (xmlFileBytes!=null && xmlFileBytes.length>0) {
	        
	        try {
	        	final ImageAttrib oldAttrib = caseCimage!=null ? caseCimage.getAttrib(attribType) : null;
	        	CImage attCimage = null;

	        	boolean oldAttCimageFound = false;
                final ImageInfo attImageInfo = new ImageInfo();
                attImageInfo.setPatientID(cpatient.getPersonID());
                attImageInfo.setImageType(CImage.TYPE_BINARY);
                // The attribute's int value is the attachment's image ID, used here to fetch it.
                // If the fetch gives null, a new attachment is built from attImageInfo instead.
                if (oldAttrib!=null) {
                	attImageInfo.setImageID(oldAttrib.getIntValue());
                	attCimage = app.getImagingProxy().getCImage(attImageInfo, false, false);
                	if (attCimage!=null) oldAttCimageFound = true;
                }
                
                // Use date and time from the file instead of current system time
				long filedate = summaryFile.lastModified();
				Calendar ca = Calendar.getInstance();
			    ca.setTimeInMillis(filedate);
				int dateint = RxTimeTools.getDateInt(ca);
				int timeint = RxTimeTools.getTimeInt(ca);
				attImageInfo.setImageDate(dateint);
				attImageInfo.setImageTime(timeint);
                
                attImageInfo.setUpdatedDate(0);
                attImageInfo.setUpdatedTime(0);
                attImageInfo.setImageSize(xmlFileBytes!=null ? xmlFileBytes.length : 0);
                
                int dot = summaryFilename.lastIndexOf('.');
                String extension = (dot >= 0) ? summaryFilename.substring(dot + 1) : "-";
                attImageInfo.setImageFormat(extension);
                
                attImageInfo.setOperatorID(getCurrentUserPersionId(app));
                
                // When the old attachment was fetched, attImageInfo served only for the lookup:
                // the fetched image keeps its own info, and only its attributes and bytes are
                // refreshed.
                if (attCimage==null) {
                	attCimage = new CImage(attImageInfo, xmlFileBytes);
                }
                
                attCimage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, fileComment);
                attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);
                attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, summaryFile.getName());
				attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, caseCimage.getImageID()); // link with parent image
				attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, getCurrentUserPersionId(app)); // Operator id

				if (!oldAttCimageFound) {
					attCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, attCimage, xmlFileBytes, getClientWorkstationDeviceId(app), false);
				}
				else {
	        		boolean isSanityCheckOk = doSanityCheck(app.getImagingProxy(), attCimage);
	        		if (isSanityCheckOk) {
						attCimage = app.getImagingProxy().updateExistingImage(attCimage, xmlFileBytes, null);
		                attCimage = app.getImagingProxy().updateImage(attCimage);
	        		}
	        		else {
						RxLogWriter.LOG.info("UNEXPECTED: Attachment: Sanity check result " + attCimage.getImageID() + " not expected... Import as new image");
						attCimage.getImageInfo().setImageID(0); // to ensure that id is new for saving new import data (imageid existed previously).
						attCimage = ImageTools.insertImage(app.getImagingProxy(), cpatient, null, attCimage, xmlFileBytes, getClientWorkstationDeviceId(app), false);
	        		}
				}
                
        	    // The case-side attribute is rewritten on every run, because a re-insert gives the
        	    // attachment a new image ID.
        	    ImageAttrib attachmentAttrib = new ImageAttrib();
        	    attachmentAttrib.setAttribType(attribType);
        	    attachmentAttrib.setImageID(caseCimage.getImageID());
        	    attachmentAttrib.setIntValue(attCimage.getImageID());
                
                if (attachmentAttrib!=null) {
                    if (oldAttrib==null && caseCimage!=null) { // New attachment attribute			        
                		attachmentAttrib = app.getImagingProxy().updateImageAttrib(null, attachmentAttrib);
                        caseCimage.replaceAttribute(attachmentAttrib);
                        RxLogWriter.LOG.info("New attachmentAttribute created", true);
                    }
                    else if (caseCimage!=null) { // Old attachment attribute
                    	// Reusing the old attribute ID makes updateImageAttrib change the existing
                    	// attribute instead of adding another one.
                    	if (oldAttrib!=null) attachmentAttrib.setAttribID(oldAttrib.getAttribID());
                		attachmentAttrib = app.getImagingProxy().updateImageAttrib(oldAttrib, attachmentAttrib);
                        caseCimage.replaceAttribute(attachmentAttrib);
                        RxLogWriter.LOG.info("Old attachmentAttribute updated", true);
                    }
                }
	    	} catch (final RemoteException e) {
	    		RxLogWriter.LOG.catching(e);
    		} catch (final Exception e) {
    	    	RxLogWriter.LOG.catching(e);
    		}
        }
    }

	/**
	 * Returns the file's MD5 text, or an empty string when the file is missing or hashing fails.
	 * An empty string matches no stored non-empty MD5, so the file is treated as changed.
	 */
	protected static String getMd5ForFile(final File file) {
		String fileMD5 = "";
		try {
			if (file!=null && file.isFile()) {
				fileMD5 = FileTools.getMD5Checksum(file);
			}
		}
		catch (final Exception e) {
    		RxLogWriter.LOG.catching(e);
		}
		
		return fileMD5;
	}

	/**
	 * Returns the server clock in milliseconds, or 0 when the call fails.
	 */
	public static long getServerTime(IRxApplication app) {
		long serverTimestamp = 0l;
		try {
			serverTimestamp = app.getBaseProxy().getServerTime().m_Millis;
		} catch (RemoteException re) {
			RxLogWriter.LOG.info("Failed to get server time: " + re.getMessage());
		}
		catch (Exception e) {
			RxLogWriter.LOG.info("Failed to get server time: " + e.getMessage());
		}
		return serverTimestamp;
	}

	/**
	 * -1 when the application has no client workstation.
	 */
	private static int getClientWorkstationDeviceId(final IRxApplication app) {
		if (app.getClientWorkstation() == null) return -1;
		return app.getClientWorkstation().getDeviceID();
	}

	/**
	 * -1 when the application has no current user.
	 */
	private static int getCurrentUserPersionId(final IRxApplication app) {
		CUser user = app.getCurrentUser();
		if (user == null) return -1;
		return user.getPersonID();
	}

	/**
	 * Looks up and caches the launch target named PRESET_PLANCAD. Only a found target is cached:
	 * when nothing is cached and no target matches, or baseProxy is null, the call returns null
	 * and the lookup runs again next time.
	 */
	public static LaunchTarget getCadCamLaunchTarget(final IBaseProxy baseProxy) {
		if (m_cadcamLaunchTarget == null && baseProxy != null) {
	        final LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(baseProxy, 0);
			for (final LaunchTarget t : targets){
				if (L_TARGET_NAME.equals(t.getName())) {
					m_cadcamLaunchTarget = t;
					break;
				}
			}
		}
       	return m_cadcamLaunchTarget;
    }
	
	public static String getLocalCacheFolderPathForCadCam(final IBaseProxy baseProxy) {
        final LaunchTarget launchTarget = getCadCamLaunchTarget(baseProxy);
		return getLocalCacheFolderPath(launchTarget);
	}

	/**
	 * Gets the local cache folder from the launch target's command line and returns it ending in a
	 * separator. Tokens are quoted strings or runs of non-space characters. For a token containing
	 * -pdpath in any letter case, the text after the first '=' is taken, and the last such token
	 * wins. Example: tool -pdpath="D:\cases" gives D:\cases plus a separator. No target, no
	 * command line or no such option gives getDefaultLocalCacheFolderPath(); a value that is empty
	 * once quotes are removed gives null.
	 */
	public static String getLocalCacheFolderPath(final LaunchTarget launchTarget) {
		
		String cmdLine = null;
		if (launchTarget!=null) cmdLine = launchTarget.getCommandLine();
		
		String configuredLocalCacheFolderPath = null;
		
		if (cmdLine!=null) {
	        Scanner sc = new Scanner(cmdLine);
	        
	        Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	        
	        String token = null;
	        while ((token = sc.findInLine(pattern)) != null) {
	        	if (token.toLowerCase().contains("-pdpath")) {
	        		final String[] tokenParts = token.split("=");
	        		if (tokenParts!=null && tokenParts.length>1) {
	        			configuredLocalCacheFolderPath = tokenParts[1];
	        		}
	        	}
	        }
	        
            if (configuredLocalCacheFolderPath!=null) {
			    	// Quotes are stripped at each end separately, so a value with a quote at only
			    	// one end loses just that one.
			    	if (configuredLocalCacheFolderPath.startsWith("\"")) {
			    		configuredLocalCacheFolderPath = configuredLocalCacheFolderPath.substring(1, configuredLocalCacheFolderPath.length());
			    	}
			    	if (configuredLocalCacheFolderPath.endsWith("\"")) {
			    		configuredLocalCacheFolderPath = configuredLocalCacheFolderPath.substring(0, configuredLocalCacheFolderPath.length()-1);
			    	}
            
		    		if (configuredLocalCacheFolderPath.length()==0) return null;
            }
		}

		StringBuilder sb = new StringBuilder(256);

        if (configuredLocalCacheFolderPath==null) {
	
        	sb.append(getDefaultLocalCacheFolderPath());
        }
        else {
        	sb.append(configuredLocalCacheFolderPath);
            
            if (!configuredLocalCacheFolderPath.endsWith(FileTools.getFileSeparator())) {
            	sb.append(FileTools.getFileSeparator());
            }
        }
        
        return sb.toString();
	}

	/**
	 * The base path from getWinBaseDirCADCAM plus patients and a separator; used whenever no
	 * -pdpath value is configured.
	 */
	public static String getDefaultLocalCacheFolderPath() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(getWinBaseDirCADCAM());
		sb.append("patients");
		sb.append(FileTools.getFileSeparator());
		return sb.toString();
	}


	/**
	 * Reads a case folder's pinfopath/caseinfo.txt into a CaseInfoFile when constructed. The
	 * result stays null unless the path is a directory whose parent path ends with restorations
	 * and the file exists. As an inner class, it needs an enclosing CadCamImporter instance.
	 */
	public class CadCamCaseStatusDetector {
		
	    /**
	     * Values parsed from caseinfo.txt. A key that is missing or fails to parse keeps its
	     * default of 0, empty text or false.
	     */
	    public class CaseInfoFile {
	    	public Long caseTimestamp = 0l;
	    	public Long caseOpenTimestamp = 0l;
	    	public Integer caseImageId = 0;
	    	public String firstName = "";
	    	public String lastName = "";
	    	public String patientId = "";
	    	/**
	    	 * Read from a skipcleanandrescue| line, a key that updateCaseInfoFile does not write.
	    	 */
	    	public Boolean skipCrashAndExpiryTest = false;
	    }
	    
		private final File m_file;
		/**
		 * Null until process finds caseinfo.txt. importCadcamContentsFromDiskForPatient reads this
		 * field directly.
		 */
		private CaseInfoFile m_caseFile = null;

		public CaseInfoFile getCaseInfoFile() {
			return m_caseFile;
		}
		
		public CadCamCaseStatusDetector(String casePath) {
			// A null path throws IllegalArgumentException before any file access.
			if (casePath==null) throw new IllegalArgumentException(); // Must be for valid non-null paths.
			
			m_file = new File(casePath);
			
			process();
		}
		
		public CadCamCaseStatusDetector(File caseFolder) {
			
			m_file = caseFolder;
			
			process();
		}

		private void process() {
			
			RxLogWriter.LOG.debug(Boolean.valueOf(m_file.isDirectory()));
			RxLogWriter.LOG.debug(m_file.getParentFile());

			// The case folder is expected to be located directly under a restorations folder
        	if (m_file.isDirectory() && m_file.getParent().endsWith(RESTORATIONS)) {

            	final String caseinfoTxtPath = m_file.getAbsolutePath() + FileTools.getFileSeparator() + PINFOPATH + FileTools.getFileSeparator() + "caseinfo.txt";
            	
        		final File caseinfo = new File(caseinfoTxtPath);
        		
        		if (caseinfo!=null && caseinfo.isFile()) {
        			// Created as soon as the file exists, even if reading it then fails, so
        			// callers get defaults rather than null.
        			m_caseFile = new CaseInfoFile();

	        		LinkedList<String> caseInfoLines = null;
        	    	try {
	        			caseInfoLines = FileTools.readTextFile(caseinfo, false);
	        	    } catch (final Exception e1) {
	        			RxLogWriter.LOG.debug("Failed to read caseinfo txt file: " + e1.getMessage());
	        	    }

	        		if (caseInfoLines!=null && caseInfoLines.size()>0) {
		        			
		        		// Each line is tested against every key. A parse error is logged and skips
		        		// only the remaining key tests on that line.
		        		for (final String line : caseInfoLines) {
		            		try {
		        				// As in readValueFromLines, the value is the text after the last
		        				// '|', and a later matching line overrides an earlier one.
		        				// Example: caseopen_time|1 sets caseOpenTimestamp to 1.
		        				if (line.contains(INFO_TIMESTAMP)) {
    								final String[] parts = line.split("\\|");
    								if (parts.length>0)
    									m_caseFile.caseTimestamp = Long.parseLong(parts[parts.length - 1]);
								}
	
				    			if (line.contains(INFO_CASE_OPEN_TIME)) {
	        						final String[] parts = line.split("\\|");
	        						if (parts.length>0)
	        							m_caseFile.caseOpenTimestamp = Long.parseLong(parts[parts.length - 1]);
				    			}
					
								if (line.contains(INFO_CASE_IMAGE_ID)) {
									final String[] parts = line.split("\\|");
									if (parts.length>0)
										m_caseFile.caseImageId = Integer.parseInt(parts[parts.length - 1]);
								}
		
								if (line.contains("skipcleanandrescue|")) {
									final String[] parts = line.split("\\|");
									if (parts.length>0)
										m_caseFile.skipCrashAndExpiryTest = Boolean.parseBoolean(parts[parts.length - 1]);
								}
								
								if (line.contains(INFO_FIRSTNAME)) {
									final String[] parts = line.split("\\|");
									if (parts.length>0)
										m_caseFile.firstName = parts[parts.length - 1]; // Do not parse but read as string
								}
	
								if (line.contains(INFO_LASTNAME)) {
									final String[] parts = line.split("\\|");
									if (parts.length>0)
										m_caseFile.lastName = parts[parts.length - 1]; // Do not parse but read as string
								}
								
								if (line.contains(INFO_PATIENT_ID)) {
									final String[] parts = line.split("\\|");
									if (parts.length>0)
										m_caseFile.patientId = parts[parts.length - 1]; // Do not parse but read as string
								}
		            		} catch (final Exception e) {
		            			RxLogWriter.LOG.debug("failed to parse param: " + e.getMessage());
		            		}
		        		}
	        		}
        		}
        	}
    	}
	}
}
