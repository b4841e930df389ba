package belsatec.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;

import solmetra.typesg.Device;

/**
 * Collects the local config and calibration folders, plus any custom folders named in the ini
 * file, and uploads them as one zip. This happens only when their checksum differs from the one
 * the server stores for this workstation.
 */
public class MRomexisTools {

	/**
	 * This methods takes DIDAPI configurations (config files, calibration
	 * files, custom folders) and replicates them to Romexis server (if
	 * replication is necessary)
	 */
	public static void replicateDIDAPIConfigsToServer(final IBaseProxy baseProxy, final Device dev) {		
		// Runs on its own thread, so the caller returns at once. Any failure ends only in a debug
		// log line.
		Thread replicator = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int workstationId = dev.getDeviceID();
					File configFolder = null;
					File calibFolder = null;
					File userConfigFolder = null;
					File userCalibFolder = null;

					if (RxTools.isMacOS()) {
						configFolder = new File(File.separator + "Library" + File.separator + "Preferences"
								+ File.separator + "DIDAPI" + File.separator + "Config");
						calibFolder = new File(File.separator + "Library" + File.separator + "Preferences"
								+ File.separator + "DIDAPI" + File.separator + "CalibrationFiles");

					} else if (RxTools.isWindowsOS()) {
						configFolder = new File(File.separator + "ProgramData" + File.separator + "Taltalor"
								+ File.separator + "didapi" + File.separator + "Config");
						calibFolder = new File(File.separator + "ProgramData" + File.separator + "Taltalor"
								+ File.separator + "didapi" + File.separator + "CalibrationFiles");

					}

					File didapiIniFile = new File(configFolder.getCanonicalPath() + File.separator + "didapi.ini");
					
					// Filled in place by the lookup: slot 0 is a custom config folder and slot 1 a
					// custom calibration folder. Either stays null when the ini file names none.
					String[] customFolders = new String[2];
					customFolders[0] = null;
					customFolders[1] = null;			
					FileTools.lookForCustomFoldersInDidapiIniFile(didapiIniFile, customFolders);
					
					if (customFolders[0] != null) {
						userConfigFolder = new File(customFolders[0]);
					}
					
					if (customFolders[1] != null) {
						userCalibFolder = new File(customFolders[1]);
					}
					
					
					// now we have all folders in folder variables and we know
					// their physical paths. Let's calculate a 'checksum string'
					// based on folder contents which we can use to make an
					// educated guess whether files have changed since last
					// we replicated configurations to server
					String newChecksum;
					// Joins one hash per folder, and an absent folder adds "". A folder whose
					// hashing fails adds a random value, so the result never matches the server
					// and replication happens again.
					newChecksum = calculateFilesChecksumForFolder(configFolder)
							+ calculateFilesChecksumForFolder(calibFolder)
							+ calculateFilesChecksumForFolder(userConfigFolder)
							+ calculateFilesChecksumForFolder(userCalibFolder);
					
					// query from server what checksum is stored against this
					// workstation
					String serverChecksum;
					serverChecksum = baseProxy.getDIDAPIConfigFilesChecksum(workstationId);

					// A server with no stored checksum (null) always gets a replication.
					if (serverChecksum == null || !serverChecksum.equals(newChecksum)) {
						// replication is necessary

						// let's make a file 'package' to send to server
						// we'll need 2 folders to make the package: the
						// 'composite folder' will contain all pieces (zip files
						// each folder), the 'final zip' is made of the
						// composite folder.

						final String WORK_FOLDER_NAME = "DIDAPIReplication";
						
						// The work folder is relative to the working directory. It is cleared
						// first so zips left by an earlier run are not packed into this one.
						File workFolder = new File(WORK_FOLDER_NAME);						
						if (workFolder.exists()) {
							deleteFolder(workFolder);
						}

						
						// let's delete and create the work folder 
						ensureFolderExists(WORK_FOLDER_NAME);						
						ensureFolderExists(WORK_FOLDER_NAME + File.separator + "work");
						ensureFolderExists(WORK_FOLDER_NAME + File.separator + "final");

						final String COMPOSITE_FOLDER_PATH = WORK_FOLDER_NAME + File.separator + "work";

						File compositeFolder = new File(COMPOSITE_FOLDER_PATH);

						boolean filesFound = false;
						if (configFolder.isDirectory() && configFolder.list().length > 0) {

							// write an uncrypted zip into the composite folder
							CloudTools.createUncryptedZip2(COMPOSITE_FOLDER_PATH + File.separator + "Config.zip",
									configFolder);
							filesFound = true;
						}

						if (calibFolder.isDirectory() && calibFolder.list().length > 0) {

							// write an uncrypted zip into the composite folder
							CloudTools.createUncryptedZip2(
									COMPOSITE_FOLDER_PATH + File.separator + "CalibrationFiles.zip", calibFolder);
							filesFound = true;
						}

						if (userConfigFolder != null && userConfigFolder.isDirectory()
								&& userConfigFolder.list().length > 0) {

							// The zip is named after a hash of the folder's canonical path. Two
							// custom folders with the same last name therefore get different zips,
							// and the name stays the same between runs.
							String fileName = "config_" + StrTools.getMD5HashForString(userConfigFolder.getCanonicalPath()) + ".zip";

							// write an uncrypted zip into the composite folder
							CloudTools.createUncryptedZip2(
									COMPOSITE_FOLDER_PATH + File.separator + fileName, userConfigFolder);
							filesFound = true;
						}

						if (userCalibFolder != null && userCalibFolder.isDirectory()
								&& userCalibFolder.list().length > 0) {

							String fileName = "calib_" + StrTools.getMD5HashForString(userCalibFolder.getCanonicalPath()) + ".zip";

							// write an uncrypted zip into the composite folder
							CloudTools.createUncryptedZip2(
									COMPOSITE_FOLDER_PATH + File.separator + fileName, userCalibFolder);
							filesFound = true;
						}

						// When no folder had files, nothing is sent and the server checksum stays
						// as it was, so the comparison repeats next time.
						if (filesFound) {
							// now we have a composite folder with DIDAPI config
							// files.
							// let's write all as one uncrypted zip into a final
							// zip
							// the composite folder is needed only in replication
							// context		
							
							CloudTools.createUncryptedZip2(WORK_FOLDER_NAME + File.separator + "final"
									+ File.separator + "workstation_" + workstationId + "_DIDAPIConfigs.zip",
									compositeFolder);

							// send the final zip file to SysData
							String fileName = "workstation_" + workstationId + "_DIDAPIConfigs.zip";
							Path path = Paths.get(WORK_FOLDER_NAME + File.separator + "final" + File.separator + fileName);
							byte[] data = Files.readAllBytes(path);
							baseProxy.saveSysFile(fileName, data);

							// extract on server side the final zip
							baseProxy.extractDIDAPIConfigFiles(workstationId, newChecksum);

						}
					}
				} catch (Exception ex) {
					RxLogWriter.LOG.debug("Exception while replicating DIDAPI configs to server: "
							+ ex.getLocalizedMessage());
				}

			}

		});

		// do the replication in a background thread
		replicator.setPriority(Thread.MIN_PRIORITY); // this means very low
														// priority thread
		replicator.start();
	}

	private static void ensureFolderExists(String relativePath) {
		File f = new File(relativePath);
		f.mkdir();
	}

	private static void deleteFolder(File folder) {

		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();

	}

	/**
	 * method creates an 'educated' checksum for said folder, according to names
	 * and modification dates of files and also file sizes
	 * 
	 * @param folder
	 *            folder to create checksum for
	 * @return empty string if folder is null, the checksum else
	 */
	private static String calculateFilesChecksumForFolder(File folder) {

		if (folder == null) {
			return "";
		}

		
		String ret = ""+Math.random(); //make up a 'guaranteed random' return value in case anything fails
		try {
			// we take into account file names, modification
			// dates and sizes -- enough to differentiate folders at least!
			StringBuilder sb = new StringBuilder();
			sb.append("didapichecksum:");

			// A missing or unreadable folder throws inside the walk and is swallowed there. Such a
			// folder hashes as the prefix alone rather than as the random value.
			getRecursiveFileInformation(folder, sb);

			ret = StrTools.getMD5HashForString(sb.toString());
		} catch (Exception ex) {
			// ignored, the random value is returned
		}
		return ret;
	}

	/**
	 * @param folder
	 *            folder to walk recursively into
	 * @param sb
	 *            where do we write the information
	 */
	private static void getRecursiveFileInformation(File folder, StringBuilder sb) {
		/*
		 * recursive method to walk thru subfolders of folders
		 */
		try {

			File[] files = folder.listFiles();

			for (File f : files) {
				if (f.isDirectory()) {
					getRecursiveFileInformation(f, sb);
				} else if (f.isFile()) {
					// write filenames, modification times and sizes into the
					// string builder
					sb.append(f.getCanonicalPath());
					sb.append(f.lastModified());
					sb.append(f.length());
				}
			}
		} catch (Exception ex) {
			// error writing, whatever
		}
	}

}
