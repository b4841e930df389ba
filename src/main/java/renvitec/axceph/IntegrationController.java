/*
 * Drives a cephalometric tracing session in an external executable and brings its results back
 * into the imaging database. Analysis-type files are first synced down from the server.
 * startCephModuleProcess then launches the executable with the path of the session's
 * integration.xml. Two background threads run beside the process: one keeps status.xml current
 * while the process lives, the other polls result.xml every second until a final status arrives.
 * When polling ends, changed local analysis types are offered for upload, and the documents listed
 * in integration.xml are imported by handleIntegrationFiles, one worker thread per document,
 * behind a modal progress dialog; the session folder is deleted afterwards.
 * lookForEarlierSessionFiles runs the same import for a folder left by an earlier session whose
 * status file has gone stale.
 */
package renvitec.axceph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.CommandLine;
import belsatec.ui.ImgOverviewPanel2;

import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import renvitec.tools.ImgImporter;
import renvitec.ui.MainImageFrame;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

/**
 * Implements IPatientSelection so that it can be handed to PatientSelectionDlg when leftover
 * session files must be assigned to a patient.
 */
public class IntegrationController implements IPatientSelection{

	private IImagingProxy m_ImagingProxy;
	private MainImageFrame m_ImageFrame;
	protected XRayModule m_Source;
	/**
	 * Handle of the launched process, set only by startCephModuleProcess; both background threads
	 * call exitValue on it, and the poller may call destroy, so neither thread may start before
	 * the launch succeeds.
	 */
	private Process m_axCephProcess;
	private int m_clientWsID;
	private ImgOverviewPanel2 m_overviewPanel;
	private IResourceProxy m_resourceProxy; 
	/**
	 * Folder of the current session; file names such as integration.xml and result.xml are
	 * appended by plain concatenation, so it must end with a path separator for those files to
	 * land inside it.
	 */
	private String m_IntegrationTempPath = "";
	private IRxApplication m_App;
	/**
	 * Patient and study of the live session; m_cPatient is also compared with the imported patient
	 * to decide whether the image view is refreshed and imported images are opened.
	 */
	private CPatient m_cPatient;
	private CStudy m_cStudy;
	Frame m_frame;
	/**
	 * Dialog and bar built by createProgressDialog and advanced from the import worker threads;
	 * progressState is the running percentage that all those threads add to.
	 */
	private JDialog progressDialog;
	private JProgressBar progressBar;
	private int progressState = 0;
	
	/**
	 * Relative path, resolved against the process working directory, as are the analysis-type
	 * paths below.
	 */
	private final String CEPH_MODULE_LAUNCH_PATH = ".\\CephModule\\AxCeph.exe";
	
	/**
	 * Folder of analysis-type files: files ending in the suffix below are synced, and names
	 * containing the _local marker stay on this machine.
	 */
	private final String CEPH_MODULE_ANALYSIS_TYPES_PATH = ".\\CephModule\\AnalysisTypes\\";
	private final String CEPH_MODULE_ANALYSIS_TYPE_SUFFIX = ".acxT";
	private final String CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION = "_local";
	
	
	/**
	 * Images to open once an import finishes; handleIntegrationFiles creates a new list on each
	 * call and its per-document threads fill it.
	 */
	LinkedList<ImageInfo> imagesToOpen;
	
	/**
	 * Leaves every collaborator null; methods that reach a proxy, the frame or the session path
	 * need the full constructor.
	 */
	public IntegrationController(){
		
	}

	public IntegrationController(
			Component i_Source,
			Frame parentFrame,
			IImagingProxy i_Imaging_Proxy, 
			MainImageFrame i_ImageFrame,
			int i_clientWsID,
			ImgOverviewPanel2 i_overviewPanel,
			String i_IntegrationTempPath,
			IResourceProxy i_resourceProxy,
			IRxApplication i_app,
			CPatient i_cPatient, 
			CStudy i_cStudy

			){
		// The source component must be an XRayModule, because dialogs and image-list refreshes go
		// through it; any other component makes this cast throw ClassCastException.
		m_Source = (XRayModule) i_Source;
		m_frame = parentFrame;
		m_ImagingProxy = i_Imaging_Proxy;

		m_ImageFrame = i_ImageFrame;	
		m_clientWsID = i_clientWsID;
		m_overviewPanel = i_overviewPanel;
		m_IntegrationTempPath = i_IntegrationTempPath;
		m_resourceProxy = i_resourceProxy;
		m_App = i_app;
		m_cPatient = i_cPatient;
		m_cStudy = i_cStudy;
		
	}
	

	/**
	 * Downloads analysis-type files when the sync setting is non-zero. The server supplies the
	 * file list, and each file is fetched only when no local copy exists or the local MD5 differs
	 * from the server's. If the list cannot be fetched, the empty array means nothing is
	 * downloaded. If the server hash cannot be read, its empty value differs from any computed
	 * local hash, so the file is fetched again.
	 */
	public void getAnalysisTypesFromServer(){
		if (RxSettings.getGN(RxSettings.KEY_GN_SYNC_ANALYSIS_TYPES, 0) == 0){
			return;
		}
		
		File[] analysisTypeFiles = new File[]{};
		
		try{
			analysisTypeFiles = m_App.getBaseProxy().getAnalysisTypes();
		}catch(RemoteException e){
			RxLogWriter.LOG.catching(e);
		}catch(Exception e){
			RxLogWriter.LOG.catching(e);
		}
		
		File analysisTypesFolder = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
		// The folder is created before the loop so the per-file writes below go into an existing
		// directory.
		if (!analysisTypesFolder.exists()){
			analysisTypesFolder.mkdirs();
		}
		
		for (File file : analysisTypeFiles){
			
			String filepath = CEPH_MODULE_ANALYSIS_TYPES_PATH + file.getName();
			File localFile = new File(filepath);
			
			String localHash = "";
			try{
				if (localFile.exists()){
					localHash = FileTools.getMD5Checksum(localFile);
				}
			}catch(IOException e){
				RxLogWriter.LOG.catching(e);		
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);		
			}
			
			String serverHash = "";
			try{
				serverHash = m_App.getBaseProxy().getAnalysisTypeFileMD5(file.getName());
			}catch(RemoteException e){
				RxLogWriter.LOG.catching(e);
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
			
			
			// A local file whose hash could not be computed keeps the empty hash and is downloaded
			// again unless the server hash is empty as well.
			if (localFile.exists() && localHash.equals(serverHash)){
				RxLogWriter.LOG.debug("Local file was up to date, no need to load from server: " + file.getName());
			}else{
			
				byte[] analysisTypeFile = null;
				
				try{
					RxLogWriter.LOG.debug("Transfer analysisTypeFile: " + file.getName());
					analysisTypeFile = m_App.getBaseProxy().getAnalysisTypeFile(file.getName());
				}catch(RemoteException e){
					RxLogWriter.LOG.error(e);
				}catch(Exception e){
					RxLogWriter.LOG.error(e);
				}
				
				// A failed transfer leaves the array null, so any existing local copy is kept
				// unchanged.
				if (analysisTypeFile != null){
					try{
						RxLogWriter.LOG.debug("Saving analysisTypeFile: " + file.getName());
						FileTools.writeByteArr(filepath, analysisTypeFile, false);
					}catch(IOException e){
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}

	}
	
	/**
	 * Offers local edits of analysis types back to the server after a session. Every .acxT file
	 * without the _local marker is hashed and compared with the server hash, and mismatches are
	 * collected. For each changed file, a user holding permission 1 is asked whether to upload it.
	 * Files that are not uploaded are moved to a _local name.
	 */
	private void syncChangedLocalAnalysisTypeFilesToServer(){
		if (RxSettings.getGN(RxSettings.KEY_GN_SYNC_ANALYSIS_TYPES, 0) == 0){
			return;
		}
		RxLogWriter.LOG.debug("Listing local .acxT files...");
		File analysisTypesFolder = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH);
		
		if (!analysisTypesFolder.exists()){
			analysisTypesFolder.mkdirs();
		}
		
		FilenameFilter byFileSuffix = new FilenameFilter() {
	        @Override
	        public boolean accept(File dir, String name) {
	            return name.endsWith(CEPH_MODULE_ANALYSIS_TYPE_SUFFIX);
	        }
	    };

	    File[] fileArray = analysisTypesFolder.listFiles(byFileSuffix);
	    
	    LinkedList<String> changedFilesList = new LinkedList<String>();
	    LinkedList<String> unChangedFilesList = new LinkedList<String>();
	    
	    for (File file : fileArray){	    	
	    	
	    	RxLogWriter.LOG.debug("Local file: " + file.getName());
	   	    	
	    	// Files already carrying the _local marker are skipped, so a copy that was moved aside
	    	// is not offered for upload again.
	    	if (!file.getName().contains(CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION)){
		    		byte[] analysisTypeFile_local = new byte[]{};
		    		
		    		String localHash = "";
		    		
		    		try{
		    			analysisTypeFile_local = FileTools.readAsBytes(file);
		    			localHash = FileTools.getMD5Checksum(analysisTypeFile_local);
		    		}catch(IOException e){
		    			RxLogWriter.LOG.catching(e);
		    		}catch(Exception e){
						RxLogWriter.LOG.catching(e);
					}
		    		
		    		String serverHash = "";
		    		
		    		try{
		    			serverHash = m_App.getBaseProxy().getAnalysisTypeFileMD5(file.getName());
		    		}catch(RemoteException e){
		    			RxLogWriter.LOG.catching(e);
		    		}catch(Exception e){
		    			RxLogWriter.LOG.catching(e);
		    		}
		    	    			
		    		// If the local read failed, the empty local hash differs from a real server
		    		// hash and the file counts as changed.
		    		if (localHash.equals(serverHash)){
		    			unChangedFilesList.add(file.getAbsolutePath());
		    		}else{
		    			RxLogWriter.LOG.info("Checksums do not match, the file " + file.getName() + " has changed", true);
						changedFilesList.add(file.getAbsolutePath());
		    		}
	    	}
	    }
	    
	    if (!changedFilesList.isEmpty()){
	    	// action is set only by the dialog; a user without permission 1 never sees it, so the
	    	// value stays NO_OPTION and every changed file takes the local-copy branch.
	    	int action = JOptionPane.NO_OPTION;
	    	for (String fileName : changedFilesList){
	    	
	    		File localFile = new File (fileName);
	    		
	    		if (m_App.getCurrentUser().hasPermission(1)){
	    			action = JOptionPane.showConfirmDialog(
		    				m_Source,
		    				ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART + " \"" + localFile.getName() + "\" " + ResImg.MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER,
		    				ResImg.L_CEPH_NEW_ANALYSIS_TYPES,
		    				JOptionPane.YES_NO_OPTION,
		    				JOptionPane.QUESTION_MESSAGE
		    		);
	    		}
	    			
	    		if (action == JOptionPane.YES_OPTION){
	    			byte[] bytes = null;
	    			try{
	    				bytes = FileTools.readAsBytes(localFile);
	    			}catch(IOException e){
	    				RxLogWriter.LOG.catching(e);
	    			}
	    			
	    			if (bytes != null){
	    				try{
	    				m_App.getBaseProxy().saveAnalysisTypeFile(localFile.getName(), bytes);
	    				}catch(RemoteException e){
	    					RxLogWriter.LOG.catching(e);
	    				}catch(Exception e){
	    					RxLogWriter.LOG.catching(e);
	    				}
	    			}

	    		}else{
	    			// keep the changed file only locally under a "_local" name
	    			String origFileName = localFile.getName();
	    			// Only the text before the first dot is kept, so Custom.v2.acxT becomes
	    			// Custom_local.acxT.
	    			String[] nameWithoutSuffix = origFileName.split("\\.");
	    			
	    			File localFileCopy = new File(CEPH_MODULE_ANALYSIS_TYPES_PATH + nameWithoutSuffix[0] + CEPH_MODULE_ANALYSIS_TYPE_LOCAL_EXTENSION + CEPH_MODULE_ANALYSIS_TYPE_SUFFIX);
	    			
	    			try{
	    				// If copyFile throws, the delete is skipped and the edit stays under its
	    				// original name.
	    				FileTools.copyFile(localFile, localFileCopy);
		    			FileTools.deleteAllFiles(localFile);
	    			}catch(Exception e){
	    				RxLogWriter.LOG.catching(e);
					}
	    		}
	    	}
	    }
	    
	}
	
	/**
	 * Launches the module with the current patient and the session's integration.xml path on its
	 * command line, then starts the status heartbeat and hands over to waitForCephModule. A launch
	 * failure is logged, shown as a warning and returns before any thread is started, so no
	 * background thread runs without a process.
	 */
	public void startCephModuleProcess(JDialog startingDialog){
		
		String xmlPath = m_IntegrationTempPath + "integration.xml";
		
		String additionalCommand = xmlPath;
		
		
		if (additionalCommand == null)
			return;

		// A path containing a space is wrapped in quotes unless it already starts with one, e.g.
		// C:\Temp Dir\integration.xml becomes "C:\Temp Dir\integration.xml".
		if (additionalCommand.indexOf(' ') > 0 && additionalCommand.charAt(0) != '"')
			additionalCommand = "\"" + additionalCommand + "\"";

		// CommandLine.formatCommandLine builds the argument string from the %O pattern, the
		// patient and the quoted path.
		String cmdLine = CommandLine.formatCommandLine("%O", m_cPatient, additionalCommand);
		
		
		try {
			// The formatted command line follows the executable path; a path with a space is
			// already quoted above.
			String execCmd = CEPH_MODULE_LAUNCH_PATH + " " + cmdLine; 
			RxLogWriter.LOG.info("Launching: "  + execCmd);
			
			m_axCephProcess = Runtime.getRuntime().exec(execCmd);

		} catch(Throwable e) {
			
			String msg = "Failed to launch " + CEPH_MODULE_LAUNCH_PATH  + "\n" +
					"Command Line: " + cmdLine + "\n" +
					e;   
			RxLogWriter.LOG.info(msg, false); 
			JOptionPane.showMessageDialog(m_Source,
					msg,
					ResImg.L_CEPH_MODULE_STARTING,
					JOptionPane.WARNING_MESSAGE);
				return;
			
		}
	
		// The heartbeat starts only after exec has succeeded, because it reads m_axCephProcess
		// from its first pass.
		Thread statusThread = new StatusUpdateThread();
		statusThread.start();
		
		// The caller's starting dialog is closed once the process is up; setting the parameter to
		// null affects only this method's copy.
		startingDialog.dispose();
		startingDialog = null;
		
		waitForCephModule();
	}
	
	/**
	 * Shows a non-modal information dialog whose button reads Cancel, and starts a poller thread
	 * that watches both that dialog and the result file. Because the dialog is not modal,
	 * setVisible returns at once and this method does not wait for the module. When the user
	 * chooses to keep waiting, the poller calls this method again to raise a fresh dialog.
	 */
	private void waitForCephModule(){
		
		JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_LAUNCHED, JOptionPane.INFORMATION_MESSAGE);
		 		 
		JDialog cephDialog = cephOption.createDialog(m_Source, ResImg.L_CEPH_MODULE_RUNNING);
		cephDialog.setModal(false);
		// JOptionPane builds its own Ok button; renaming it to Cancel lets the user dismiss the
		// dialog, which the poller treats as a request to stop.
		changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");
		
		// The poller is started before the dialog is shown; it first checks visibility only after
		// its first one-second sleep.
		HoldForCephModuleAndReadXml pollerThread = new HoldForCephModuleAndReadXml(cephDialog);
		pollerThread.start();
		
		
		cephDialog.setVisible(true);
		
		
		
		// Always-on-top is turned off on the event thread, after the events already queued there
		// have run.
		SwingUtilities.invokeLater(() -> cephDialog.setAlwaysOnTop(false));	
	}
	
	/**
	 * Walks the component tree depth first and renames every JButton whose text matches oldText,
	 * ignoring case. A JButton is itself a Container, so the recursion also descends into buttons,
	 * and nested panels at any depth are covered.
	 */
	public static void changeButtonText(Container container, String oldText, String newText) {
		
	    Component[] components = container.getComponents();  
	    for (Component com : components) {
	       		        
	    	if (com instanceof JButton && ((JButton)com).getText().equalsIgnoreCase(oldText) ) {
	           ((JButton) com).setText(newText);
	        }   	
	        if (com instanceof Container) {
	        	changeButtonText((Container) com, oldText, newText);
	        }
	    }
	}
	
	/**
	 * Checks a folder left by an earlier session and either imports its documents or deletes it. A
	 * status.xml updated less than ten seconds ago means the session may still be running, and the
	 * folder is left alone. Otherwise the user is asked, with the patient name and external ID
	 * read from integration.xml. The patient is then matched against all patients, with a
	 * selection dialog as fallback, and the import runs as after a live session.
	 */
	public void lookForEarlierSessionFiles(String oldIntegrationPath){
		
		File oldIntegrationFile = new File(oldIntegrationPath + "integration.xml");
		RxLogWriter.LOG.debug("integration xml path: " + oldIntegrationFile);
		
		if (oldIntegrationFile.exists()){
			RxLogWriter.LOG.debug("Old INTEGRATION_XML WAS found");
			
			RxStatusXML statusXml = AxCephXMLHandler.readStatusXml(oldIntegrationPath + "status.xml");
			
			if (statusXml != null){
				long nowTime = (new Date()).getTime();
				// getStatusValue is read as a millisecond time: a value written 4000 ms ago gives
				// pastTime 4000, which is below the 10000 limit, so the method returns and keeps
				// the folder.
				long pastTime = nowTime - statusXml.getStatusValue();
			
				//if the status has been updated less than 10 seconds ago, this session may be live (and unfinished)
				if (pastTime < 10000){
					RxLogWriter.LOG.info("Session that was found may still be in progress.", true);
					
					return;
				}else{
					RxLogWriter.LOG.info("Session files that were found are likely not in use anymore. Files may be imported to Romexis.", true);
				}
			}
			

			
			
			// Without a readable integration.xml no question is shown, action stays NO_OPTION, and
			// the else branch below deletes the folder.
			int action = JOptionPane.NO_OPTION;
			AxCephRomexisXML integrationXml = null;
			integrationXml = AxCephXMLHandler.readAxCephRomexisXml(oldIntegrationFile.getAbsolutePath());
						
			//show the patient the old session was intended for in the dialog asking if the old files should be read in
  			String oldPatientExternalId = "unknown";
  			String oldPatientName = "unknown";
			if (integrationXml != null){
				if (integrationXml.getPatient() != null){
	  				// Missing values fall back to the text unknown, which then takes part in the
	  				// exact patient match below.
	  				oldPatientExternalId = integrationXml.getPatient().getPIDOutside() != null ? integrationXml.getPatient().getPIDOutside().trim() : "unknown";  
	  				oldPatientName = (integrationXml.getPatient().getNameOfPatient()) != null ? integrationXml.getPatient().getNameOfPatient().trim() : "unknown"; 	
  				}
				
				String messageHtml = 
						"<html>" +
						ResImg.MSG_CEPH_RESCUE_FILES +
						"<br /> " + ResImg.L_NAME + ": '" + oldPatientName + "', ID: '" + oldPatientExternalId + "'" +
						"</html>"; 
				
				action = JOptionPane.showConfirmDialog(
						m_Source,
						messageHtml,
						ResImg.L_CEPH_TRACING_FILES_FOUND,
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

			}
			

			if (action == JOptionPane.YES_OPTION){
			
				RxLogWriter.LOG.debug("Beginning to read old integration xml from integration path: " + oldIntegrationFile.getAbsolutePath());
	    		
	    		if (integrationXml == null){
	    			JOptionPane.showMessageDialog(m_Source,
		    				ResImg.E_CEPH_FILES_NOT_RESCUED,
		    				ResImg.L_CEPH_MODULE_STARTING,
		    				JOptionPane.WARNING_MESSAGE);
	    			return;
	    		}
	    		
	    		// If the patient list cannot be fetched, the empty list gives zero matches and the
	    		// user is sent to the selection dialog.
	    		ArrayList<CPatient> allCPatients = new ArrayList<CPatient>();
	    		
				try{
					allCPatients = m_resourceProxy.getCPatients();
				}catch(RemoteException e){
					RxLogWriter.LOG.catching(e);
				}catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
	    		
	    		CPatient oldCPatient = null;
	    		
	    		int matchingPatientsFound = 0;
	    		// An empty ID or name skips matching entirely; -1 never equals 1, so the selection
	    		// dialog follows.
	    		if (oldPatientExternalId == null || oldPatientExternalId.isEmpty() || 
	    			oldPatientName == null || oldPatientName.isEmpty()){
	    			
	    			matchingPatientsFound = -1;
	    		}else{
	    			for(CPatient cpatient : allCPatients ){
		    			
		    			// Names are compared as last name, space, first name, trimmed and ignoring
		    			// case, against the single name string from the XML; the trimmed external
		    			// ID must match as well.
		    			String testPatientNameString =  (cpatient.getLastName() + " " + cpatient.getFirstName()).trim();
		    			
		    			if ((cpatient.getExternalID().trim().equalsIgnoreCase(oldPatientExternalId) ) && 
		    				(testPatientNameString.equalsIgnoreCase(oldPatientName))
		    			){
		    				oldCPatient = cpatient;
		    				matchingPatientsFound ++;
		    			}
		    		}
	    		
	    		}
	    		
	    		// Only a unique match is used directly. Zero or several matches ask the user, and
	    		// when there were several matches and the dialog is cancelled, the last match
	    		// stays chosen.
	    		if (matchingPatientsFound != 1){
	    			String selectPatientHtmlMsg = 
	    					"<html>" +
	    					"From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:" +
	    					"<br /> " + ResImg.L_NAME + ": '" + oldPatientName + "', ID: '" + oldPatientExternalId + "'" +
	    					"</html>";

	    			JOptionPane.showMessageDialog(m_Source, selectPatientHtmlMsg,
		    				ResImg.L_CEPH_TRACING_FILES_FOUND,
		    				JOptionPane.WARNING_MESSAGE);  
	    			

	    			PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_frame, m_resourceProxy, this);
	    			patientSelectionDlg.setSelectionMode(0);
	    			patientSelectionDlg.setVisible(true);

	    			if (patientSelectionDlg.getReturnValue() == 0){
	    				CPatient cpatient = patientSelectionDlg.getSelectedPatient();

	    				if (cpatient != null){
	    					oldCPatient = cpatient;				
	    				}
						
	    			}else{
	    				RxLogWriter.LOG.debug("No patient selected for Ceph Module import");
	    			}
	    		}

	    		// With no patient, nothing is imported and the folder stays on disk.
	    		if (oldCPatient == null){
	    			RxLogWriter.LOG.info("Patient in xml was not found. No files are brought to Romexis." );
	    		}else{
	    			
	    			// Copied into an effectively final local so the anonymous Runnable can capture
	    			// it.
	    			CPatient oldCPatientFinal = oldCPatient;
		    		Romexis romexisXml = integrationXml.getRomexis();
		    		LinkedList<AxDocument> oldRomexisXmlDocuments = romexisXml.getDocuments();
		    		
		    		if (oldRomexisXmlDocuments.size() < 1){
		    			String resultMessage = "No changed files were returned to Romexis.";
		    			RxLogWriter.LOG.info(resultMessage, true);
						// An empty document list still deletes the folder, since nothing in it
						// remains to be imported.
						destroyIntegrationTempPath(oldIntegrationPath);
			    		return;
					}
					
		    		RxLogWriter.LOG.info("Importing Ceph Module content to patient");
		
		    		Thread fileHandlingThread = new Thread(new Runnable() {
		    			@Override
		    			public void run() {
		    				// No study is passed for a recovered session.
		    				handleIntegrationFiles(oldCPatientFinal, null, oldRomexisXmlDocuments, oldIntegrationPath);
		    			}
		    		});
		    		
		    		// Same order as after a live session: block on the modal dialog, which starts
		    		// the worker once it has opened, then join.
		    		createProgressDialog();
		    		progressDialog.addWindowListener(new WindowAdapter() {
		    			@Override
		    			public void windowOpened(WindowEvent e) {
		    				fileHandlingThread.start();
		    			}
		    		});
		    		progressDialog.setVisible(true);
		    		try{
		    			fileHandlingThread.join();
		    		} catch (InterruptedException e){
		    			RxLogWriter.LOG.catching(e);
		    		}
	    		}
			
			}else{
	    		destroyIntegrationTempPath(oldIntegrationPath);
	    		return;
	    	}
			
		}else{
			RxLogWriter.LOG.debug("Old INTEGRATION_XML was NOT found");
    		destroyIntegrationTempPath(oldIntegrationPath);
    		return;
		}
		
	}
	
	/**
	 * Standalone entry point that shows the patient-selection notice filled with sample values.
	 */
	public static void main(String [] asdf){
		String selectPatientHtmlMsg = 
				"<html>" +
				"From next dialog, please select the patient for whom you want to import the found case files. They seem to belong to:" +
				"<br /> " + ResImg.L_NAME + ": '" + "Potilaan Nimi" + "', ID: '" + "PatientExternalId" + "'" +
				"</html>";

		JOptionPane.showMessageDialog(null, selectPatientHtmlMsg,
				ResImg.L_CEPH_TRACING_FILES_FOUND,
				JOptionPane.WARNING_MESSAGE);  
	}
	
	/**
	 * Removes the session folder and the files in it through FileTools.deleteAllFiles.
	 */
	private void destroyIntegrationTempPath(String integrationPath){
		FileTools.deleteAllFiles(new File(integrationPath));
	}
	
	/**
	 * Resolves a file named in the XML against the session folder and throws IOException unless
	 * its canonical path lies inside that folder. Canonical forms remove .. segments and resolve
	 * links, so a name such as ../other/x.emf lands outside and is rejected; the callers' catch
	 * blocks log the exception and skip that file. An empty folder string is compared against the
	 * working directory.
	 */
	private static File resolveIntegrationFile(String integrationPath, String fileName) throws IOException{
		File baseDir = new File(integrationPath.isEmpty() ? "." : integrationPath).getCanonicalFile();
		File target = new File(integrationPath + fileName).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())){
			throw new IOException("File is outside the integration folder: " + fileName);
		}
		return target;
	}
	
	/**
	 * Poller that runs until result.xml holds a final status and then finishes the session on its
	 * own thread: it releases the licensed feature, syncs analysis types, reports errors and
	 * imports the documents.
	 */
	private class HoldForCephModuleAndReadXml extends Thread{
		/**
		 * The dialog whose closing the poller treats as a request to stop; cleared when polling
		 * passes to a new dialog.
		 */
		JDialog n_CephDialog;
		
		public HoldForCephModuleAndReadXml(JDialog i_CephDialog){
			n_CephDialog = i_CephDialog;
		}
		
		@Override
		public void run(){
			RxLogWriter.LOG.debug("Poller thread started...");
			startPolling();	
		}
		
		/**
		 * Each pass sleeps one second, reads result.xml and checks whether the process has exited;
		 * the loop continues only while the status is 1. A missing or unreadable result file gives
		 * 404, which ends the loop like any other status except 1. A process that has exited while
		 * the status is still 1 turns the status into 402.
		 */
		private void startPolling(){
			
			// 1 = pending, 402 = process ended, 403 = ended by user, 404 = no result file
			int resultStatus = 1;
			AxCephResultXML resultXml = null;
			do{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				
				resultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
			                                                 
				if (resultXml != null){
					resultStatus = resultXml.getResultStatus();
				}else{
					resultStatus = 404;
				}
				
				
				boolean axCephRunning = true;
				Integer axCephExitValue = null;
				try {
					// exitValue throws IllegalThreadStateException while the process runs, so the
					// value stays null as long as the process is alive.
					axCephExitValue = m_axCephProcess.exitValue();
				} catch (IllegalThreadStateException e) {

				}catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
				
				if (axCephExitValue != null){
					RxLogWriter.LOG.debug("AxCeph exit value was: " + (axCephExitValue == null ? "null" : ("" + axCephExitValue)));

					axCephRunning = false;
				}
				
				// The file is read again after the exit check, so a result written just before the
				// process exited is still picked up.
				resultXml = AxCephXMLHandler.readResultXml(m_IntegrationTempPath + "result.xml");
            	
					
				if (resultXml != null){
					resultStatus = resultXml.getResultStatus();
				}else{
					resultStatus = 404;
				}


				
				//the dialog is not modal, so the user may have closed it
				if (n_CephDialog == null || !n_CephDialog.isVisible()){
							
					// Closing this question without yes or no keeps polling with the hidden
					// dialog, so the question is asked again after the next one-second pass.
					int action = JOptionPane.showConfirmDialog(
			            m_Source,
			            "<html>" + ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT1 + "<br />" + ResImg.MSG_CEPH_MODULE_CONFIRM_ABORT2 + "</html>",
			            ResImg.L_CEPH_MODULE_RUNNING,
			            JOptionPane.YES_NO_OPTION,
			            JOptionPane.QUESTION_MESSAGE);
		            
					// Yes kills the process and sets 403, which ends the loop and leads to the
					// ended-by-user message.
					if (action == JOptionPane.YES_OPTION){	
						RxLogWriter.LOG.debug(":: Stop polling.");
						m_axCephProcess.destroy();
						resultStatus = 403;
		
					}else if (action == JOptionPane.NO_OPTION){
						RxLogWriter.LOG.debug(":: Continue polling.");

						// No hands polling to a new dialog and a new poller: this thread clears
						// its reference and returns without any end-of-session step, and the new
						// poller performs those steps instead.
						n_CephDialog = null;

						waitForCephModule();
						return;
					}
		            
				}

                

				// Example: the process has exited but result.xml still holds status 1, so the
				// status becomes 402 and the loop ends with the process-ended message.
				if (resultStatus == 1 && !axCephRunning){
					resultStatus = 402;
				}
				
			}while (resultStatus == 1);
			
			// Runs as soon as the loop ends, before any early return below, so it happens for
			// every final status.
			m_App.releaseLicensedFeature(129);
			
			// Runs on this poller thread before the result is reported, so any upload questions
			// appear ahead of an error message.
			syncChangedLocalAnalysisTypeFilesToServer();
			
			// If the module ended on its own, the waiting dialog is still up; it is closed here.
			if (n_CephDialog != null && n_CephDialog.isShowing()){
				n_CephDialog.dispose();
				n_CephDialog = null;
			}
			
			String resultMessage = "";
			
			if (resultXml != null){
				resultMessage = resultXml.getResultMessage();
				RxLogWriter.LOG.debug("Error status code: " + resultXml.getResultStatus());
			}

			
			// Any status other than 0 shows a warning: 402 and 403 use fixed texts, other codes
			// use the module's own message. Only 100 and 101 stop here; all other codes, including
			// 402, 403 and 404, still go on to read integration.xml.
			if (resultStatus != 0){

				String errorMessage = resultMessage;
				
				if (resultStatus == 402){
					errorMessage = ResImg.E_CEPH_PROCESS_ENDED;
				}
				
				if (resultStatus == 403){
					errorMessage = ResImg.E_CEPH_PROCESS_ENDED_BY_USER;
				}
				
				RxLogWriter.LOG.info("Ceph Module Error: " + errorMessage, true);

				JOptionPane.showMessageDialog(m_Source,
	    				errorMessage,
	    				ResImg.L_CEPH_MODULE_ERROR,
	    				JOptionPane.WARNING_MESSAGE);
				
				if (resultStatus == 100 || resultStatus == 101){
					return;
				}
			}
			
			RxLogWriter.LOG.debug("Beginning to read integration xml from Ceph Module...");
			AxCephRomexisXML integrationXml = null;
			
			
		    integrationXml = AxCephXMLHandler.readAxCephRomexisXml(m_IntegrationTempPath + "integration.xml");
				
			boolean resetImageFrame = false;
			boolean hideToolbar = true;
    		// Without integration.xml the image list is still refreshed, then the user is warned;
    		// this path does not delete the folder.
    		if (integrationXml == null){
    			m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
    			JOptionPane.showMessageDialog(m_Source,
	    				ResImg.E_CEPH_FILES_NOT_RESCUED,
	    				ResImg.L_CEPH_MODULE_STARTING,
	    				JOptionPane.WARNING_MESSAGE);
    			return;
    		}
    		
    		Romexis romexisXml = integrationXml.getRomexis();
    		// The new list belongs to this call and is effectively final, so the Runnable below
    		// can capture it.
    		LinkedList<AxDocument> romexisXmlDocuments = new LinkedList<AxDocument>(romexisXml.getDocuments());
    		
    		
    		if (romexisXmlDocuments.size() < 1){
    			m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
    			resultMessage = "No changed files were returned to Romexis.";
    			RxLogWriter.LOG.info(resultMessage, true);
				destroyIntegrationTempPath(m_IntegrationTempPath);
	    		return;
			}
			
    		Thread fileHandlingThread = new Thread(new Runnable() {
    			@Override
    			public void run() {
    				handleIntegrationFiles(m_cPatient, m_cStudy, romexisXmlDocuments, m_IntegrationTempPath);
    			}
    		});
    		
    		// The dialog is modal, so setVisible blocks this thread until handleIntegrationFiles
    		// hides it at the end. The worker is therefore started only once the dialog has
    		// opened, and the join returns only after the folder cleanup.
    		createProgressDialog();
    		progressDialog.addWindowListener(new WindowAdapter() {
    			@Override
    			public void windowOpened(WindowEvent e) {
    				fileHandlingThread.start();
    			}
    		});
    		progressDialog.setVisible(true);
    		try{
    			fileHandlingThread.join();
    		} catch (InterruptedException e){
    			RxLogWriter.LOG.catching(e);
    		}
		}
	}
	
	/**
	 * Heartbeat that runs beside the module process. Once a second, while the process is alive, it
	 * writes a new status object to status.xml when the stored value is more than 3000 ms behind
	 * the current time, and also when the file cannot be read. lookForEarlierSessionFiles reads
	 * this value to tell a live session from an abandoned one.
	 */
	private class StatusUpdateThread extends Thread{

		public StatusUpdateThread(){
			
		}
		
		@Override
		public void run(){

			Integer axCephExitValue = null;
			boolean error = false;

			do {	
				try{
					Thread.sleep(1000);
				} catch (InterruptedException e){
					RxLogWriter.LOG.catching(e);
				}
				
				//check if AxCeph is still running
				axCephExitValue = null;
				try {
					axCephExitValue = m_axCephProcess.exitValue();
				} catch (IllegalThreadStateException e) {

				}catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
				
				if (axCephExitValue == null){
					String statusXmlPath = m_IntegrationTempPath + "status.xml";
					
					RxStatusXML statusXml = AxCephXMLHandler.readStatusXml(m_IntegrationTempPath + "status.xml");
					
					if (statusXml != null){
						long nowTime = (new Date()).getTime();
						long pastTime = nowTime - statusXml.getStatusValue();
						//rewrite the status file when it is older than 3 seconds
						if (pastTime > 3000){
							
							statusXml = new RxStatusXML();	
							AxCephXMLHandler.writeXml(statusXmlPath, statusXml);
						}
					}else{
						statusXml = new RxStatusXML();								
						
						boolean success = AxCephXMLHandler.writeXml(statusXmlPath, statusXml);
						
						error = !success;
					}
				}
			}while(axCephExitValue == null || error);
		}
	}
	
	/**
	 * Standalone copy of the progress dialog layout, shown non-modal and closable, with its size
	 * applied after it becomes visible.
	 */
	public static void main_(String [] arg){
    	JDialog progressDialog = new JDialog();

		progressDialog.setTitle("Imaging Client");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());		

		JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(260, 20));
		progressBar.setMinimumSize(new Dimension(260, 20));
		progressBar.setMaximumSize(new Dimension(260, 20));
		
		JPanel horizontalPanel = new JPanel();
		horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.Y_AXIS));
		horizontalPanel.add(Box.createVerticalStrut(20));
		horizontalPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		horizontalPanel.add(Box.createVerticalStrut(2));
		horizontalPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));
		
		JPanel horizontalPanel2 = new JPanel();
		horizontalPanel2.setLayout(new BoxLayout(horizontalPanel2, BoxLayout.Y_AXIS));
		horizontalPanel2.add(Box.createVerticalStrut(9));
		horizontalPanel2.add(progressBar);
		
		progressDialog.add("Center", horizontalPanel2);
		
		JPanel horizontalPanel3 = new JPanel();
		horizontalPanel3.setLayout(new BoxLayout(horizontalPanel3, BoxLayout.Y_AXIS));
		
		JPanel verticalPanel = new JPanel();
		verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.X_AXIS));
		verticalPanel.add(Box.createVerticalStrut(20));
		verticalPanel.add(horizontalPanel);
		
		progressDialog.add("North", verticalPanel);
		
		progressDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		progressDialog.setVisible(true);
		
		progressDialog.setSize(new Dimension(400, 170));
    	
	}
	
	/**
	 * Builds, without showing it, the modal dialog and 0 to 100 bar that handleIntegrationFiles
	 * advances and finally hides.
	 */
	private void createProgressDialog(){
    	progressDialog = new JDialog();

		progressDialog.setTitle("Imaging Client");
		progressDialog.setIconImage(ResBase.loadIcon("romexis_icon_s.png").getImage());		

		progressBar = new JProgressBar(0, 100);
		progressBar.setPreferredSize(new Dimension(260, 20));
		progressBar.setMinimumSize(new Dimension(260, 20));
		progressBar.setMaximumSize(new Dimension(260, 20));
		
		JPanel horizontalPanel = new JPanel();

		horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.Y_AXIS));
		horizontalPanel.add(Box.createVerticalStrut(20));
		horizontalPanel.add(new JLabel(ResImg.L_CEPH_MODULE));
		horizontalPanel.add(Box.createVerticalStrut(2));
		horizontalPanel.add(new JLabel(ResImg.MSG_PROCESSING_CEPH_FILES));

		
		JPanel horizontalPanel2 = new JPanel();

		horizontalPanel2.setLayout(new BoxLayout(horizontalPanel2, BoxLayout.Y_AXIS));
		horizontalPanel2.add(Box.createVerticalStrut(9));
		horizontalPanel2.add(progressBar);
		
		progressDialog.add("Center", horizontalPanel2);
		
		
		JPanel horizontalPanel3 = new JPanel();
		horizontalPanel3.setLayout(new BoxLayout(horizontalPanel3, BoxLayout.Y_AXIS));

		
		JPanel verticalPanel = new JPanel();

		verticalPanel.setLayout(new BoxLayout(verticalPanel, BoxLayout.X_AXIS));
		verticalPanel.add(Box.createVerticalStrut(20));
		verticalPanel.add(horizontalPanel);
		
		
		progressDialog.add("North", verticalPanel);
		

		// Closing is disabled, so the modal dialog ends only when handleIntegrationFiles hides it
		// after the import.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		progressDialog.setSize(new Dimension(400, 170));
		progressDialog.setPreferredSize(new Dimension(400, 170));
		progressDialog.setLocationRelativeTo(m_Source);
		
		progressDialog.setModal(true);
	}
	
	

	
	/**
	 * Imports every document into the patient's images on one thread per document, then refreshes
	 * the view, hides the progress dialog and deletes the session folder. Each thread first
	 * imports or updates its image, then waits for all earlier threads before it writes
	 * attributes, so image transfers overlap while attribute work follows the sorted order.
	 * Documents whose type is none of the four known ones are dropped by the sort.
	 */
	private void handleIntegrationFiles(CPatient cpatient, CStudy cStudy, LinkedList<AxDocument> romexisXmlDocuments, String integrationPath){
   		//orders the document list so that they are handled in the following order: images, analysis, superimposition, vto
   		LinkedList<AxDocument> imageDocs = new LinkedList<AxDocument>();
		LinkedList<AxDocument> analysisDocs = new LinkedList<AxDocument>();
   		LinkedList<AxDocument> superimpositionDocs = new LinkedList<AxDocument>();
   		LinkedList<AxDocument> vtoDocs = new LinkedList<AxDocument>();
   		
   		for (AxDocument document : romexisXmlDocuments){
   			if (document.getDocType().equalsIgnoreCase("image")){
   				imageDocs.add(document);
   			}else if (document.getDocType().equalsIgnoreCase("analysis")){
				analysisDocs.add(document);
   			}else if (document.getDocType().equalsIgnoreCase("superimposition")){
				superimpositionDocs.add(document);
   			}else if (document.getDocType().equalsIgnoreCase("vto")){
   				vtoDocs.add(document);
   			}
   		}
   		
   		// The parameter is replaced by the sorted list; document types are compared ignoring case.
   		romexisXmlDocuments = new LinkedList<AxDocument>();
   		romexisXmlDocuments.addAll(imageDocs);
		romexisXmlDocuments.addAll(analysisDocs);
   		romexisXmlDocuments.addAll(superimpositionDocs);
   		romexisXmlDocuments.addAll(vtoDocs);
   		
   		
   		// Maps the ax ids of analyses created in this session to the image ids returned by the
   		// import, for the superimposition threads that run later.
   		HashMap<String, Integer> axCephIdMap = new HashMap<String, Integer>();
   		
   		int fullProgress = romexisXmlDocuments.size();
   		// Example: 4 documents give 100 / 5 = 20; each thread adds 20 / 3 = 6 three times, each
   		// join adds 6 more, and the bar is set to 99 at the end.
   		int progressStep = 100 / (fullProgress + 1);
		
		int CPUcount;
		
		CPUcount = Runtime.getRuntime().availableProcessors();
		
		RxLogWriter.LOG.debug("Available processors: " + CPUcount);
		
		Thread[] threads = new Thread[romexisXmlDocuments.size()];
		
		// Example: 8 processors give a limit of 6 live threads; with 1 or 2 processors the limit
		// is 0, so each document waits until all earlier threads have finished.
		int CPUlimit = CPUcount > 1 ? CPUcount - 2 : CPUcount - 1; //Leave one Processor free
		
		imagesToOpen = new LinkedList<ImageInfo>();
		for (int t=0; t < romexisXmlDocuments.size(); t++){
			
			int t_number = t;

			int threadCount = 0;
			// Before starting thread t the loop sleeps 20 * t ms and counts live threads again,
			// repeating while more than CPUlimit are alive; for t = 5 each check waits 100 ms.
			do{
				try {
					Thread.sleep(20 * t);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				
				threadCount = 0;
			
				for (int it=0; it < threads.length; it ++){
					if (threads[it] != null && threads[it].isAlive()){
						
						threadCount ++;
					}
				}
			}while(threadCount > CPUlimit);
			
			AxDocument document = romexisXmlDocuments.get(t);
			
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {

					int numberOfThisThread = t_number;
					
					RxLogWriter.LOG.debug("Thread started: " + t_number);
					RxLogWriter.LOG.debug("::Document type: " + document.getDocType());
					CImage previewCImage = null;
					CImage thumbnailCImage;
					CDecodedImage previewCdImage = null;
					ImageInfo imInfo = new ImageInfo();
					String documentId_str = document.getId();
					int documentId = -1;
					// Empty ids and ids beginning with ax mark documents that are new to the
					// server; a numeric id names an existing image, and an id that cannot be
					// parsed is logged and stays -1, so it is treated as new.
					if (!documentId_str.isEmpty() && !documentId_str.startsWith("ax")){
						try{
						    documentId = Integer.parseInt(documentId_str);
						}catch(NumberFormatException nfe){
							RxLogWriter.LOG.catching(nfe);
						}
					}else{
						documentId = -1;
					}
					
					LinkedList<AxFile> romexisXmlFiles = document.getFiles();

					if (romexisXmlFiles != null){
	        			
						AxFile previewImage = null;
						// Only the first preview file is used; whether one exists decides whether
						// image content is imported or only attributes change.
						LinkedList<AxFile> previewImages = document.getFilesByFileType("preview");

						if (previewImages != null && previewImages.size() > 0){
							previewImage = previewImages.get(0);
						}
						
						
						// Zero also counts as new, because only ids above zero name existing
						// images.
						boolean isNewDocument = (documentId > 0) ? false : true;
						
						RxLogWriter.LOG.debug(isNewDocument ? "Document is new." : "Document existed.");
						
						thumbnailCImage = null;
						
						// progressState is shared by all worker threads; each document adds a
						// third of its step here, one after its file loop and one at its join.
						progressState += progressStep/3;
						progressBar.setValue(progressState);
						
						// Without a preview, only the stored image is loaded by id, so that its
						// attributes can be changed below.
						if (previewImage == null){
							RxLogWriter.LOG.debug("No image file element was introduced in current document element. Attributes of an existing image will be updated...");

							imInfo.setImageID(documentId);
							try{
								previewCImage = m_ImagingProxy.getCImage(imInfo, true, false);
							}catch(RemoteException e){
								RxLogWriter.LOG.catching(e);
							}catch(Exception e){
								RxLogWriter.LOG.catching(e);
							}
						} else if (isNewDocument){
							
							RxLogWriter.LOG.debug("INFO: Importing new image and it's attributes." );
							
							try{
								CImage originalCImage = null;
								ImageInfo origImageInfo = null;
								// For an analysis, the reference id of the first image file names
								// the original image; that image is loaded so that its pixel size,
								// date, time, parameter 106, source and operator can be copied
								// onto the new tracing.
								if (document.getDocType().equalsIgnoreCase("analysis")){
									LinkedList<AxFile> originalImageFiles = document.getFilesByFileType("image");
									if (originalImageFiles != null && originalImageFiles.size() > 0){
										origImageInfo = new ImageInfo();
										origImageInfo.setImageID(Integer.parseInt(originalImageFiles.get(0).getRefID()));
										originalCImage = m_ImagingProxy.getCImage(origImageInfo, true, false);
										origImageInfo = originalCImage.getImageInfo();
									}
								}

								
								ImgImporter imgImporter = new ImgImporter();
								LinkedList<CImage> previewCImageList;

								String filepath = integrationPath + previewImage.getFileName();
								// The returned list holds the preview as element 0 and, when
								// present, a thumbnail as element 1; without a preview the thread
								// returns and the document gets no image.
								previewCImageList = imgImporter.read2dEMFImageAndThumbnail(resolveIntegrationFile(integrationPath, previewImage.getFileName()), true); 
								
								if (previewCImageList != null && !previewCImageList.isEmpty()){
									previewCImage = previewCImageList.get(0);							
								}
								
								if (previewCImage == null) return;
								
								if (previewCImageList != null && (previewCImageList.size() > 1) && previewCImageList.get(1) != null){
									thumbnailCImage = previewCImageList.get(1);
								}else{
									// Without a separate thumbnail, a copy built from the preview
									// serves as one.
									thumbnailCImage = new CImage(previewCImage);
								}
								
								previewCdImage = new CDecodedImage(previewCImage);
								try{
									previewCdImage.decode(false, false);
								}catch(Exception e){
									RxLogWriter.LOG.catching(e);
								}
								
								byte[] tempArrayImage = new byte[]{};
								
								if (previewCImage.getArrImage() != null){
									tempArrayImage = previewCImage.getArrImage();
								}
								
								
								ImageInfo previewImageInfo = previewCImage.getImageInfo();

								previewImageInfo.setPatientID(cpatient.getPersonID());
								// The tracing's own pixel size is cast to int here and replaced by
								// the original image's value below when an original was loaded.
								previewImageInfo.setPixelSize((int)previewCImage.getPixelSize_mm());
								previewImageInfo.setBitDepth(previewCdImage.getBitsPerPixel());
								previewImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
								previewImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
								previewImageInfo.setUpdatedDate(0);
								previewImageInfo.setUpdatedTime(0);
								previewImageInfo.setImageType(CImage.TYPE_CEPH);
								previewImageInfo.setImageSize(tempArrayImage.length);
								
								if (origImageInfo != null){
									previewImageInfo.setPixelSize(origImageInfo.getPixelSize());
									previewImageInfo.setImageDate(origImageInfo.getImageDate());
									previewImageInfo.setImageTime(origImageInfo.getImageTime());
								}
								
								
								if (originalCImage != null){
									// Only parameter 106 of the original is carried over: it is
									// re-keyed to the tracing's id and becomes the tracing's sole
									// parameter.
									ImageParam magnificationParam = originalCImage.getImageParam(106);
									if (magnificationParam != null){
										magnificationParam.setImageID(previewCImage.getImageID());
										
										LinkedList<ImageParam> params = new LinkedList<ImageParam>();
										params.add(magnificationParam);
										
										previewCImage.setImageParams(params);
									}
									
									previewImageInfo.setImageSource(originalCImage.getImageInfo().getImageSource());
									previewImageInfo.setOperatorID(originalCImage.getImageInfo().getOperatorID());
									
									previewCImage.replaceAttribute(CImage.AT_OPERATOR_ID, originalCImage.getImageInfo().getOperatorID());
								}
								
								previewCImage.setImageInfo(previewImageInfo);
								

								if (document.getDocType().equalsIgnoreCase("analysis")){
									if (originalCImage != null){
										// reference from the analysis to the original image
										int attribType = 803;
										ImageAttrib referenceAttrib = new ImageAttrib();
										referenceAttrib.setImageID(previewCImage.getImageID());
										referenceAttrib.setAttribType(attribType);
										referenceAttrib.setIntValue(originalCImage.getImageID());
										previewCImage.replaceAttribute(referenceAttrib);
									}
								}
								
								// The image returned by insertImage replaces the local one, so the
								// thumbnail, the id map and all attributes below use the id it
								// carries.
								previewCImage = ImageTools.insertImage(
										m_ImagingProxy,
										cpatient,
										cStudy,
										previewCImage,
										tempArrayImage,
										m_clientWsID,
										true,
										false
								);

				                
				        		thumbnailCImage.setImageInfo(previewCImage.getImageInfo());
				        		
								
				        		
				                // The thumbnail bytes are decoded with ImageIO, wrapped in a
				                // TransferImage and sent through replaceThumbnail; the
				                // thumbnail-path attribute from the result is then copied onto the
				                // tracing.
				                ByteArrayInputStream imStream = new ByteArrayInputStream(thumbnailCImage.getArrImage());
								BufferedImage thumbnailBimage = ImageIO.read(imStream);
								TransferImage thumbnailTransferImage = new TransferImage(thumbnailBimage);
								
								thumbnailCImage.setImageArr(thumbnailCImage.getArrImage());
								thumbnailCImage.setTransferImage(thumbnailTransferImage);
								thumbnailCImage = m_ImagingProxy.replaceThumbnail(thumbnailCImage);

								previewCImage.replaceAttribute(new ImageAttrib(thumbnailCImage.getAttrib(CImage.AT_THUMBNAIL_PATH)));
								

								
								if (document.getDocType().equalsIgnoreCase("analysis")){
									if (originalCImage != null){
										// Recorded only for analyses with a loaded original, keyed
										// by the document's ax id, so that superimpositions
										// handled later can replace that id with the new image id.
										axCephIdMap.put(document.getId(), previewCImage.getImageID());
									}
								}
								
								
								RxLogWriter.LOG.debug("imported image id: " + previewCImage.getImageID());
																
							} catch(RemoteException e){
								RxLogWriter.LOG.catching(e);
				    		}catch(Exception e){
				    			RxLogWriter.LOG.catching(e);
							}	
						} else {
							RxLogWriter.LOG.debug("INFO: Updating existing image and it's attributes." );

							// Existing image: the stored image is loaded by id, its pixels and
							// thumbnail are replaced with the new preview, and its info is
							// rewritten with the tracing subtype and the current user as updater.
							imInfo.setImageID(documentId);
							try{
								previewCImage = m_ImagingProxy.getCImage(imInfo, true, false);
							}catch(RemoteException e){
								RxLogWriter.LOG.catching(e);
							}catch(Exception e){
								RxLogWriter.LOG.catching(e);
							}

			        		if (previewCImage == null) return;
			        		
			        		try{
			        			
				    			ImgImporter imgImporter = new ImgImporter();
				    			LinkedList<CImage> previewCImageList;

				    			String filepath = integrationPath + previewImage.getFileName(); 
				    			
				    			RxLogWriter.LOG.debug("Importing image from: " + filepath);
				    			
				    			CImage newPreviewCImage = null;
				    			previewCImageList = imgImporter.read2dEMFImageAndThumbnail(resolveIntegrationFile(integrationPath, previewImage.getFileName()), true); 
				    			
				    			if (previewCImageList != null && !previewCImageList.isEmpty()){
					    			newPreviewCImage = previewCImageList.get(0);
					    			
					    			if (previewCImageList.size() > 1 && previewCImageList.get(1) != null){
										thumbnailCImage = previewCImageList.get(1);
									}else{
										// Without a separate thumbnail, the preview bytes are sent
										// as the thumbnail as well.
										thumbnailCImage = previewCImageList.get(0);
									}
									
									
					    			ImageInfo updImageInfo = previewCImage.getImageInfo();
					    			// A copy of the info taken before the edits is kept, because
					    			// updateImageInfo receives both the old and the new info.
					    			ImageInfo oldImageInfo = new ImageInfo(updImageInfo);

					    			updImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
					    			updImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
					    			updImageInfo.setUpdatedDate(0);
					    			updImageInfo.setUpdatedTime(0);

					    			previewCImage = m_ImagingProxy.updateExistingImage(previewCImage, newPreviewCImage.getArrImage(), thumbnailCImage.getArrImage());
									
					    			updImageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, updImageInfo);
					    			previewCImage.setImageInfo(updImageInfo);
					    			
					    			RxLogWriter.LOG.debug("imported image id: " + previewCImage.getImageID());
				                }
							}catch(RemoteException e){
								RxLogWriter.LOG.catching(e);
				    		}catch(Exception e){
				    			RxLogWriter.LOG.catching(e);
							}

						}
			        	
			        	
                		// A document whose image could not be created or loaded gets no
                		// attributes, no entry in the view and no superimposition references.
                		if (previewCImage == null) return;
			        	
			        	
			        	//## previous image imports or updates must finish before module attribs are handled
			        	
						RxLogWriter.LOG.debug("Waiting for previous threads to finish... Current thread nr: " + numberOfThisThread);
						// Joining every earlier thread orders the attribute phase by document
						// index; since images sort first and analyses come before
						// superimpositions, each analysis has stored its ax id in axCephIdMap
						// before any superimposition reads it.
						for(int it=0; it < numberOfThisThread; it ++){
							try{
								threads[it].join();
							}catch(InterruptedException ex){
								RxLogWriter.LOG.error(ex);
							}
						}
						
						try{
							// A further pause of 50 ms per index, e.g. 150 ms for the document at
							// index 3.
							Thread.sleep(numberOfThisThread * 50);
						}catch(InterruptedException e){
							RxLogWriter.LOG.error(e);
						}
						
						progressState += progressStep/3;
						progressBar.setValue(progressState);
						
						// Each file sets attribType to the attribute slot its content goes into,
						// or to -1 when nothing is stored generically; the common block below then
						// saves the file and links it to the image.
						for (AxFile file : romexisXmlFiles){
							try{
								int attribType = -1;
								
								if (file.getFileType().equalsIgnoreCase("image") && (document.getDocType().equalsIgnoreCase("image"))){
									updateStageAttribs(previewCImage, file);
									previewCImage = null;//to be able to escape handling remaining attribs in this iteration 
									attribType = -1;									
								}else if (file.getFileType().equalsIgnoreCase("analysis") && (document.getDocType().equalsIgnoreCase("analysis"))){
									attribType = 800;
									
									// The analysis file name goes into a type 802 attribute, which
									// is written only when it differs, ignoring case, from the
									// current AT_AXCEPH_ANALYSIS_FILENAME value; the file content
									// itself is stored in slot 800 below.
									String analysisFilename = file.getFileName();
									
									ImageAttrib filenameAttrib = new ImageAttrib();
									filenameAttrib.setImageID(previewCImage.getImageID());
									filenameAttrib.setAttribType(802);
									filenameAttrib.setStringValue(analysisFilename);

									ImageAttrib oldAttrib = previewCImage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
									
									if (oldAttrib == null || !filenameAttrib.getStringValue().equalsIgnoreCase(oldAttrib.getStringValue())){
										
										filenameAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, filenameAttrib);
										
										previewCImage.replaceAttribute(filenameAttrib);
									}
									updateStageAttribs(previewCImage, file);
								}else if (file.getFileType().equalsIgnoreCase("exportreport")){
									
									if (file.getFileTypeSuffix().equals("emf")){
										ImageAttrib emf_count_attrib = previewCImage.getAttrib(CImage.AT_AXCEPH_REPORT_EMF_COUNT);
										int emf_report_count = 0;
										
										if (emf_count_attrib != null){
											emf_report_count = emf_count_attrib.getIntValue();
										}
										
										// EMF reports take slots from 951 upward: with a stored
										// count of 2 the slot is 953 and the count becomes 3.
										// Slots 951 to 998 are accepted, so at most 48 EMF reports
										// fit on one image; the count is kept in a type 950
										// attribute.
										attribType = 951 + emf_report_count;
										

										if (attribType < 999){
											emf_report_count ++;
											
			    							ImageAttrib new_emf_count_attrib = new ImageAttrib();
			    							new_emf_count_attrib.setImageID(previewCImage.getImageID());
			    							new_emf_count_attrib.setAttribType(950);
			    							new_emf_count_attrib.setIntValue(emf_report_count);
			    							
			    							if (emf_count_attrib != null){
			    								new_emf_count_attrib.setAttribID(emf_count_attrib.getAttribID());
			    							}

			    							
			    							if (emf_count_attrib == null || new_emf_count_attrib.getIntValue() != emf_count_attrib.getIntValue()){
					    						
				    		    				new_emf_count_attrib = m_ImagingProxy.updateImageAttrib(emf_count_attrib, new_emf_count_attrib);
				    		    				
				    		    				previewCImage.replaceAttribute(new_emf_count_attrib);
				    		    				
				    		    				RxLogWriter.LOG.info("AT_AXCEPH_REPORT_EMF_COUNT Updated: " + emf_report_count, true);
												
			    							}
			    							
										}else{
											JOptionPane.showMessageDialog(m_Source,
								    				"No more EMF report files can be saved for current patient.",
								    				ResImg.L_CEPH_MODULE_ERROR,
								    				JOptionPane.WARNING_MESSAGE); 
											// When no slot is left, -1 keeps the common block from
											// storing the file.
											attribType = -1;
										}
										
										
										// Each EMF report also gets a new type 805 attribute
										// holding its slot number and file name.
										String reportFilename = file.getFileName();
										
										ImageAttrib filenameAttrib = new ImageAttrib();
										filenameAttrib.setImageID(previewCImage.getImageID());
										filenameAttrib.setAttribType(805);
										filenameAttrib.setIntValue(attribType);
										filenameAttrib.setStringValue(reportFilename);
										
										filenameAttrib = m_ImagingProxy.updateImageAttrib(null, filenameAttrib);


									}else if (file.getFileTypeSuffix().equals("pdf")){
										ImageAttrib pdf_count_attrib = previewCImage.getAttrib(CImage.AT_AXCEPH_REPORT_PDF_COUNT);
										int pdf_report_count = 0;
										
										if (pdf_count_attrib != null){
											pdf_report_count = pdf_count_attrib.getIntValue();
										}
									
										// PDF reports use slots 901 to 948 in the same way,
										// counted by a type 900 attribute: a count of 0 gives slot
										// 901, and at most 48 PDF reports fit.
										attribType = 901 + pdf_report_count;
										
										if (attribType < 949){
											pdf_report_count ++;
											
			    							ImageAttrib new_pdf_count_attrib = new ImageAttrib();
			    							new_pdf_count_attrib.setImageID(previewCImage.getImageID());
			    							new_pdf_count_attrib.setAttribType(900);
			    							new_pdf_count_attrib.setIntValue(pdf_report_count);
			    							
			    							if (pdf_count_attrib != null){
			    								new_pdf_count_attrib.setAttribID(pdf_count_attrib.getAttribID());			    								
			    							}

			    							
			    							if (pdf_count_attrib == null || new_pdf_count_attrib.getIntValue() != pdf_count_attrib.getIntValue()){
					    						
				    		    				new_pdf_count_attrib = m_ImagingProxy.updateImageAttrib(pdf_count_attrib, new_pdf_count_attrib);
				    		    				
				    		    				previewCImage.replaceAttribute(new_pdf_count_attrib);
				    		    				
				    		    				RxLogWriter.LOG.info("AT_AXCEPH_REPORT_PDF_COUNT Updated: " + pdf_report_count, true);
												
			    							}	
										}else{
											JOptionPane.showMessageDialog(m_Source,
								    				"No more PDF report files can be saved for current patient.",
								    				ResImg.L_CEPH_MODULE_ERROR,
								    				JOptionPane.WARNING_MESSAGE);  
											attribType = -1;
										}
									}else if (file.getFileTypeSuffix().equals("png")){
										// PNG reports are stored at once as a photo attachment
										// linked by parent image id; attribType stays -1, so the
										// common block skips them.
										byte[] exportReportFileArr = FileTools.readAsBytes(resolveIntegrationFile(integrationPath, file.getFileName()));
										
										if (exportReportFileArr != null){
											
											ImageInfo attImageInfo = new ImageInfo();
										
											attImageInfo.setPatientID(cpatient.getPersonID());
											attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
											attImageInfo.setUpdatedDate(0);
											attImageInfo.setUpdatedTime(0);
											attImageInfo.setImageType(CImage.TYPE_PHOTO);
											attImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
											attImageInfo.setImageSize(exportReportFileArr.length);
											
											String suffix = "png";
											
											attImageInfo.setImageFormat(suffix);
											
											attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
											
											CImage attCimage; 
											attCimage = new CImage(attImageInfo, exportReportFileArr);
											attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix);
											attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName());
											attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
					
											attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
											attCimage = ImageTools.insertImage(
													m_ImagingProxy,
													cpatient,
													cStudy,
													attCimage,
													exportReportFileArr,
													m_clientWsID,
													false
											);
											
											RxLogWriter.LOG.info("png exportreport imported");
										}else{
											RxLogWriter.LOG.info("FAILED to import png exportreport");
										}
									}
								}else if (file.getFileType().equalsIgnoreCase("superimposition")){
									
									attribType = 801;
									
									updateStageAttribs(previewCImage, file);
								}else if (file.getFileType().equalsIgnoreCase("vto")){
									
									attribType = 806;
									updateStageAttribs(previewCImage, file);
								}else if (file.getFileType().equalsIgnoreCase("vtoprediction")){
									// VTO prediction files get slot 807, which the common block
									// stores as a separate photo image and not as an
									// image-specific binary file.
									attribType = 807;
								}else if (file.getFileType().equalsIgnoreCase("analysis") && (document.getDocType().equalsIgnoreCase("superimposition"))){
									// Analysis files inside superimposition or VTO documents only
									// name other analyses; the superimposition references are
									// written after this loop.
									attribType = -1;
								}else if (file.getFileType().equalsIgnoreCase("analysis") && (document.getDocType().equalsIgnoreCase("vto"))){
									attribType = -1;
								}else if (
										!file.getFileType().equalsIgnoreCase("image") &&
										!file.getFileType().equalsIgnoreCase("preview")
										){
									RxLogWriter.LOG.info("Unexpected element type detected in xml: " + file.getFileType(), true);
								}
								
								
								// Skipped when no slot was chosen, or when an image file earlier
								// in this loop has cleared previewCImage.
								if (attribType != -1 && previewCImage != null){
									
									ImageAttrib attachmentAttrib = null;
									
									byte[] attributeFileArr = FileTools.readAsBytes(resolveIntegrationFile(integrationPath, file.getFileName()));
									
									RxLogWriter.LOG.debug("attributeFileArr '" + file.getFileName() + "' of type '" + file.getFileType() + "' was of length: " + attributeFileArr.length);

									
									// pdf and emf report attachments are stored as separate report images
									if (901 <= attribType && attribType <= 999){
										
										// Slots below 949 are PDF and higher slots are EMF; the
										// report is inserted as a binary image whose parent is the
										// tracing, and the slot attribute stores the new image's
										// id.
										String reportFormat = attribType < 949 ? "pdf" : "emf";
										
										ImageInfo attImageInfo = new ImageInfo();
										
										attImageInfo.setPatientID(cpatient.getPersonID());
										attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
										attImageInfo.setUpdatedDate(0);
										attImageInfo.setUpdatedTime(0);
										attImageInfo.setImageType(CImage.TYPE_BINARY);
										attImageInfo.setImageSize(attributeFileArr.length);
										
										attImageInfo.setImageFormat(reportFormat);
										
										attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
										
										CImage attCimage; 
										attCimage = new CImage(attImageInfo, attributeFileArr);
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, reportFormat);
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName());
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
										attCimage.replaceAttribute(CImage.AT_AXCEPH_REPORT_FILENAME, file.getFileName());
										attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
										attCimage = ImageTools.insertImage(
												m_ImagingProxy, 
												cpatient,
												cStudy,
												attCimage,
												attributeFileArr,
												m_clientWsID,
												false,
												false
												);
										
										attachmentAttrib = new ImageAttrib();									
										attachmentAttrib.setAttribType(attribType);
										attachmentAttrib.setImageID(previewCImage.getImageID());
										attachmentAttrib.setIntValue(attCimage.getImageID());
									}else if (attribType == 807){
										ImageInfo attImageInfo = new ImageInfo();
										
										attImageInfo.setPatientID(cpatient.getPersonID());
										attImageInfo.setUpdatedBy(m_App.getCurrentUser().getPersonID());
										attImageInfo.setUpdatedDate(0);
										attImageInfo.setUpdatedTime(0);
										attImageInfo.setImageType(CImage.TYPE_PHOTO);
										attImageInfo.setImageSubType(CImage.IST_CEPH_TRACING);
										attImageInfo.setImageSize(attributeFileArr.length);
										
										
										// Only the last dot-separated part of the name is kept as
										// the original type, e.g. pred.view.jpg gives jpg; the
										// stored image format is set to png in every case.
										String[] parts = new String(file.getFileName()).split("\\.");
										
										String suffix = "png";
										
										if (parts != null && parts.length > 0){
											suffix = parts[parts.length - 1];
										}
										RxLogWriter.LOG.debug("Suffix for vto preview: " + suffix);
										
										attImageInfo.setImageFormat("png");
										
										attImageInfo.setOperatorID(m_App.getCurrentUser().getPersonID());
										
										CImage attCimage; 
										attCimage = new CImage(attImageInfo, attributeFileArr);
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, suffix);
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, integrationPath + file.getFileName());
										attCimage.replaceAttribute(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, previewCImage.getImageID());
				
										attCimage.replaceAttribute(CImage.AT_OPERATOR_ID, m_App.getCurrentUser().getPersonID());
										attCimage = ImageTools.insertImage(
												m_ImagingProxy,
												cpatient,
												cStudy,
												attCimage,
												attributeFileArr,
												m_clientWsID,
												false,
												false
										);
										
										attachmentAttrib = new ImageAttrib();									
										attachmentAttrib.setAttribType(attribType);
										attachmentAttrib.setImageID(previewCImage.getImageID());
										attachmentAttrib.setIntValue(attCimage.getImageID());
									}else{
										// Any other slot stores the bytes through
										// saveImageSpecificBinaryFile, which returns the attribute
										// to link.
										attachmentAttrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_ImageFrame.getUser().getPersonID(), previewCImage, attribType, attributeFileArr);
									}
									
									// An attribute already in the slot is updated only when the
									// new string value is null or differs from it; an empty slot
									// is created with a null old attribute.
									ImageAttrib oldAttrib = (previewCImage != null) ? previewCImage.getAttrib(attribType) : null;
									
									
									if (attachmentAttrib != null){
										if (oldAttrib == null){
				    						
											attachmentAttrib = m_ImagingProxy.updateImageAttrib(null, attachmentAttrib);
				    		    				
				    		    			previewCImage.replaceAttribute(attachmentAttrib);
											RxLogWriter.LOG.info("New binaryAttribute created", true);
											
			    						}else{
				    						if (previewCImage != null
				    								&& (attachmentAttrib.getStringValue() == null || !attachmentAttrib.getStringValue().equals(oldAttrib.getStringValue()))){
				    		    				
				    		    				attachmentAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, attachmentAttrib);
				    		    				
				    		    				previewCImage.replaceAttribute(attachmentAttrib);

				    		    				RxLogWriter.LOG.info("Old binaryAttribute updated", true);
				    							}
				    		    			}
	
									}
									
								}
								
							}catch(IOException ioe){
								RxLogWriter.LOG.catching(ioe);			
							}catch(Exception e){
								RxLogWriter.LOG.catching(e);
							}
						}
						progressState += progressStep/3;
						progressBar.setValue(progressState);
						
								
						// Only images of the session's own patient are decoded and queued for
						// opening; a recovered session for another patient is stored but not
						// shown.
						if ((previewCImage != null) && (cpatient.getPersonID() == m_cPatient.getPersonID())){
							previewCdImage = new CDecodedImage(previewCImage);
							try{
								previewCdImage.decode(false, false);
							}catch(Exception e){
								RxLogWriter.LOG.catching(e);
							}
							imagesToOpen.add(previewCdImage.getImageInfo());
							RxLogWriter.LOG.debug("New image in frame; width: " + previewCdImage.getWidth() + ", height: " + previewCdImage.getWidth());
							RxLogWriter.LOG.debug("New image ID " + previewCdImage.getImageID());
						}else{
							RxLogWriter.LOG.info("Imported patient id (" + cpatient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image not added to frame.");
						}
					
					}
					// The analyses used by a superimposition are stored in attribute 804 as a
					// string of ids, each followed by |. The attribute reuses the id of any stored
					// attribute of that type, and it is written only when the string is non-empty
					// and differs, ignoring case, from the stored value.
					if (document.getDocType().equalsIgnoreCase("superimposition") && previewCImage != null){
						try {

							LinkedList<AxFile> analysisRefFiles = document.getFilesByFileType("analysis");														
							
							int referenceAttribType = 804;
	
							String newIdStr = "";
							
				    		ImageAttrib referenceAttrib = new ImageAttrib();
				    		referenceAttrib.setImageID(previewCImage.getImageID());
				    		referenceAttrib.setAttribType(referenceAttribType);
				    		
							ImageAttrib oldAttrib = (previewCImage != null) ? previewCImage.getAttrib(referenceAttribType) : null;
							
							if (oldAttrib != null){
								referenceAttrib.setAttribID(oldAttrib.getAttribID());
							}
							
							
							// "ax" reference ids point to analyses imported in this session
				        	String idString = "";
							// Ids starting with ax are replaced through axCephIdMap: with ax1
							// mapped to 5321 and a stored reference 412, the string becomes
							// 5321|412|.
							for (AxFile file : analysisRefFiles){
								if (file.getRefID().startsWith("ax")){
									newIdStr = ""+ axCephIdMap.get(file.getRefID());
								}else{
									newIdStr = file.getRefID();
								}
								idString += (newIdStr + "|");
							}
							

							String oldIdString = "";
		    				if (oldAttrib != null){
		    					oldIdString = oldAttrib.getStringValue();
		    				}
							
		            		if (!idString.equals("") && !idString.equalsIgnoreCase(oldIdString)){
					    		
		            			referenceAttrib.setStringValue(idString);
		            			referenceAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, referenceAttrib);
		    		    				
		            			previewCImage.replaceAttribute(referenceAttrib);
		            		}
					} catch (RemoteException e){
						RxLogWriter.LOG.catching(e);
					} catch (Exception e){
						RxLogWriter.LOG.catching(e);
					}

						
					}
				}
			});
			
			RxLogWriter.LOG.debug("Thread starting: " + t);
			
			threads[t].start();
		}
		
		
		// Each join adds one more third of a step; once every thread has ended, the bar is set to
		// 99.
		for (int t=0; t < threads.length; t ++){
			try{
				threads[t].join();
				progressState += progressStep/3;
				progressBar.setValue(progressState);
			}catch(InterruptedException ex){
				RxLogWriter.LOG.error(ex);
			}
		}
		
		boolean resetImageFrame = false;
		boolean hideToolbar = true;
		progressBar.setValue(99);
		// The view is refreshed only for the session's own patient; closeAll and
		// setSelectedWithImages then open the imported images.
		if (cpatient.getPersonID() == m_cPatient.getPersonID()){
			RxLogWriter.LOG.info("Refreshing images after other integration processes...");
			
			try{
				m_Source.refreshImageListInCurrentThread(resetImageFrame, hideToolbar);
				
				if (imagesToOpen != null && !imagesToOpen.isEmpty()){
					m_ImageFrame.closeAll();
					m_Source.setSelectedWithImages(imagesToOpen);
				}
			}catch(Exception e){
				RxLogWriter.LOG.debug("ERROR occurred while refreshing image views after CephModule import");
				RxLogWriter.LOG.catching(e);
			}	
		}else{
			RxLogWriter.LOG.info("Imported patient id (" + cpatient.getPersonID() + ") was not same as current patient id (" + m_cPatient.getPersonID() + "). Image list will not be refreshed.");
		}

		
		RxLogWriter.LOG.debug("Integration process ending...");
		
		// Hiding the dialog is what ends the caller's wait; the field is cleared, so the next
		// import builds a new dialog.
		progressDialog.setVisible(false);
		progressDialog = null;
		
		destroyIntegrationTempPath(integrationPath);
        
	}
	
	
	/**
	 * Copies a file's stage id and stage date onto the image as string attributes 1110 and 1111.
	 * Each is created when the image has none, rewritten under the old attribute id when the text
	 * differs, and left alone when the text is equal or the value is null or empty. A null image
	 * or file does nothing.
	 */
	private void updateStageAttribs(CImage previewCImage, AxFile file){
		
		if (previewCImage == null || file == null){
			return;
		}
		
		if (file.getStageID() != null && !file.getStageID().isEmpty()){
			try {					
				ImageAttrib stageAttrib = new ImageAttrib();						
				stageAttrib.setImageID(previewCImage.getImageID());
				stageAttrib.setAttribType(1110);
				stageAttrib.setStringValue(file.getStageID());
	
				ImageAttrib oldAttrib = (previewCImage != null) ? previewCImage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) : null;
	
				if (stageAttrib != null){
					
					if (oldAttrib == null){
						
						stageAttrib = m_ImagingProxy.updateImageAttrib(null, stageAttrib);
	    		    				
		    			previewCImage.replaceAttribute(stageAttrib);
						RxLogWriter.LOG.info("New stageAttrib (stageID) created", true);
						
					}else{
						if (previewCImage != null
								&& !stageAttrib.getStringValue().equals(oldAttrib.getStringValue())){
							
							stageAttrib.setAttribID(oldAttrib.getAttribID());		    				
							stageAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, stageAttrib);
		    		    				
		    				previewCImage.replaceAttribute(stageAttrib);

		    				RxLogWriter.LOG.info("Old stageAttrib (stageID) updated", true);
						}
					}
					
				}
						
			} catch (RemoteException e){
				RxLogWriter.LOG.catching(e);
		    }catch(Exception e){
		    	RxLogWriter.LOG.catching(e);
			}
		}

		if (file.getStagedate() != null && !file.getStagedate().isEmpty()){
			try {
				ImageAttrib stageAttrib = new ImageAttrib();						
				stageAttrib.setImageID(previewCImage.getImageID());
				stageAttrib.setAttribType(1111);
	
				stageAttrib.setStringValue(file.getStagedate());


				ImageAttrib oldAttrib = (previewCImage != null) ? previewCImage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) : null;
	
	
				if (stageAttrib != null){
					if (oldAttrib == null){
						
						stageAttrib = m_ImagingProxy.updateImageAttrib(null, stageAttrib);
	    		    				
		    			previewCImage.replaceAttribute(stageAttrib);
	
						RxLogWriter.LOG.info("New stageAttrib (stagedate) created", true);
						
					}else{
						if (previewCImage != null 
								&& !stageAttrib.getStringValue().equals(oldAttrib.getStringValue())){
							
							stageAttrib.setAttribID(oldAttrib.getAttribID());		    				
							stageAttrib = m_ImagingProxy.updateImageAttrib(oldAttrib, stageAttrib);
		    		    				
		    				previewCImage.replaceAttribute(stageAttrib);
		
		    				RxLogWriter.LOG.info("Old stageAttrib (stagedate) updated", true);	
						}
					}
					
					
				}
						
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
		    }catch(Exception e){
		    	RxLogWriter.LOG.catching(e);
			}
		}
	}

	/**
	 * lookForEarlierSessionFiles reads the selected patient from the dialog after it closes, so
	 * this callback is left empty.
	 */
	@Override
	public void processPatientSelection(LinkedList<CPatient> patients) {
	}

}
