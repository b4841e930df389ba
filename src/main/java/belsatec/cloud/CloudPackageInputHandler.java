package belsatec.cloud;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ListIterator;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.TransferImage;
import solmetra.iclient.IPatientModule;
import java.util.HashMap;
import java.util.Hashtable;
import javax.swing.SwingUtilities;
import valroro.service.DcmImage;
import sellemex.cloud.CImplantPOJO;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageParam;
import java.awt.Cursor;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import belsatec.imodule.IPatientPanelFx;
import belsatec.res.app.ResApp;
import belsatec.tools.ImportTools;
import solmetra.iclient.IFiles;
import java.awt.Color;
import java.util.Date;
import java.util.Optional;
import javax.vecmath.Matrix4d;
import belsatec.tools.CadCamImporter;
import valroro.pmdicom.DicomImportMediator;
import sellemex.tools.CImageContent;
import sellemex.tools.IDicomImportMediator;
import sellemex.typesg.Overlay;
import java.awt.Desktop;
import belsatec.imodule.IRxModule;
import sellemex.types.ImgContext;
import static ralradex.tools.RxLogWriter.LOG;
import ralradex.types.RxProperties;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.types.CImageGroup;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;
import java.net.HttpURLConnection;
import javax.net.ssl.HttpsURLConnection;
import belsatec.ui.FxModelViewer;
import cyrerex.FxProgressMonitor;
import ralradex.res.RxText;

/**
 * Implements ICloudPackageInputHandler; between calls it keeps no case state except the 2D
 * reference bookkeeping, the two open-throttle flags and the view set through setParentView.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	/**
	 * Application facade used for the current user and patient, service lookup, module activation
	 * and opening images.
	 */
	private IRxApplication m_App;

	/**
	 * Person, user and person attribute store: lookups by name, external id and attribute, patient
	 * inserts and attribute updates.
	 */
	private IResourceProxy m_ResourceProxy;
	/**
	 * Image store: image infos, attributes, overlays, pixel and file data, MD5 checks, and image
	 * inserts and updates.
	 */
	private IImagingProxy m_ImagingProxy;

	/**
	 * Cloud server access: content XML streams, server-side downloads and MD5 sums, internal
	 * status updates and case chains.
	 */
	private CloudServicesProxyFacade m_CloudServices;
	private IImagingServices m_ImagingServices;
	/**
	 * May be null when the 3D module is not loaded; the constructor inits the module for the lab
	 * app, and the 3D import paths expect it to be set.
	 */
	private I3DImagingServices m_ImagingServices3D;
	private ICadCamServices m_CadCamServices;
	private ISmileDesignServices m_SmileDesignServices;
	/**
	 * Captured once at construction and used as the updater whenever a case carries no creator;
	 * processExternalUser instead asks m_App for the user at call time.
	 */
	CUser m_currentUser;

	/**
	 * Parent for dialogs and target for the wait cursor; the cursor calls check it for null, and
	 * JOptionPane accepts a null parent.
	 */
	private final Frame m_MainFrame;

	/**
	 * Set through setParentView; findPatient calls selectExistingPatient on it when the user must
	 * choose between candidates outside the lab app, so it has to be set before such an import.
	 */
	private ICloudCaseView m_cloudCaseView;

	/**
	 * Optional; when set, a successful downloadAndImportCase reopens the case view for the case
	 * chain.
	 */
	private CloudCaseManager m_cloudCaseManager;
	
	/**
	 * Set only in the constructor. In the lab app the open methods return early, findPatient takes
	 * the first candidate without asking, and downloadFileOnServer shows no error for an HTTP 204
	 * reply.
	 */
	private boolean m_isLabApp = false;
	
	/**
	 * Reads every service once; the lab flag is computed before the 3D fallback check because that
	 * check depends on it.
	 */
	public CloudPackageInputHandler(Frame mainFrame, IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, CloudCaseManager cloudCaseManager) {
		m_MainFrame=mainFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_currentUser = m_App.getCurrentUser();
		m_CloudServices = m_App.getCloudServices();
		m_ImagingServices = m_App.getServiceProvider(
				IImagingServices.class);
		m_ImagingServices3D = m_App.getServiceProvider(
				I3DImagingServices.class);
		// lab feature license
		if(m_App.isFeatureLicensed(160)){
			m_isLabApp = true;	
		}
		// When no 3D service is registered, the lab app inits the 3D module and uses the returned
		// module as the 3D service; the CAD/CAM module is inited as well before its service is
		// looked up below.
		if(m_ImagingServices3D == null && m_isLabApp){
			m_ImagingServices3D = (I3DImagingServices) m_App.ensureModuleInited("3D", false);
			// for lab app
			m_App.ensureModuleInited("CAD/CAM", false);
		}
		m_CadCamServices = m_App.getServiceProvider(
				ICadCamServices.class);
		m_SmileDesignServices = m_App.getServiceProvider(
				ISmileDesignServices.class);
		m_cloudCaseManager = cloudCaseManager;
		
	}
	
	/**
	 * Imports a package zip picked from disk. It prompts for a password when the zip is protected,
	 * copies the zip to the download folder, extracts it under the case id and tries every XML
	 * file found in the extract folder. It then deletes the temporary files and opens the imported
	 * content. Returns null when the file is missing, the password prompt is cancelled or left
	 * blank, or no XML yields a successful import.
	 */
	public CCloudCase importCloudCaseZip(File zipFile, CPatient cpatient, boolean smileDesignImport){
		if(zipFile!=null && zipFile.isFile()){
			// create cloudcase
			String caseFileName = zipFile.getName();
			// A fresh case object; its id and file name come from the zip name, not from server
			// data.
			CCloudCase cCase = new CCloudCase(null, true, CloudServicesProxyFacade.STATUS_LABELS_MAP);
			cCase.setFileName(caseFileName);
			// The base name becomes the case id, which also names the extract folder used by
			// extractZipFile and getExtractFolder below.
			String caseId = FileTools.getFilenameBase(caseFileName);
			RxLogWriter.LOG.info("importing case with id: " + caseId);
			cCase.setCaseId(caseId);

			// if patient is selected it is set to the cloudcase
			// if patient is not selected, need to get patient before continuing the import
			if(cpatient != null){
				cCase.setCPatient(cpatient);
			}
			// check pw
			cCase.setEncMethod(3);
			// Cancel returns null and stops the import, and an answer that is blank after trimming
			// stops it too. The trimmed password is kept only on the case object and is passed to
			// extractZipFile.
			if(CloudTools.isZipFilePwProtected(zipFile.getAbsolutePath(), null)){
				String casePw = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_CLOUD_PW,ResBase.L_TALTALOR_ONLINE,JOptionPane.PLAIN_MESSAGE);
				if(casePw == null){
					RxLogWriter.LOG.info("No pw given, abort import...");
					return null;
				}
				casePw = casePw.trim();
				if(casePw.isEmpty()){
					return null;
				}
				cCase.setTrasientCasePwd(casePw);
			}
			// copy the zip to download folder
			String dlFolder = CloudTools.getDownloadFolder();
			// The copy goes to the download folder under the same name; extractZipFile below
			// receives only that file name, not the picked path.
			File newFileLocation = new File(dlFolder + caseFileName);
			try {
				// A failed copy is only logged; extraction and the XML search still run.
				FileTools.copyFile(zipFile, newFileLocation);
			} catch (Exception e1) {
				RxLogWriter.LOG.catching(e1);
			}

			String targetCaseName = cCase.getCaseId();
			boolean extractSuccessful = CloudTools.extractZipFile(cCase.getFileName(),cCase.getTrasientCasePwd(),cCase.getCaseParams(),targetCaseName);

			// A failed extraction shows the password hint but does not stop the method; the XML
			// search below decides whether anything can still be imported.
			if (!extractSuccessful) {
				RxLogWriter.LOG.info("WARN Cloud package extraction failed.");
				JOptionPane.showMessageDialog(m_MainFrame,
						ResBase.MSG_EXTRACTIO_FAILED_CHECK_PW, ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE);
				// TODO what to do here?? 2D should work when extraction fails
			}
			// now the extract folder should contain the xml
			String strExtractFolder = CloudTools.getExtractFolder(targetCaseName);
			// Every .xml file found in the extract folder is a candidate content file.
			LinkedList<File> xmlFilesInPackage = FileTools.findFilesFromFolder(new File(strExtractFolder),"xml",false);
			boolean importSuccessful = false;
			// The same case object is filled from each XML in turn; a failing file is logged and
			// the next one is tried.
			for(File xmlFile : xmlFilesInPackage){
				try{
					// The id is set again before each parse, so every XML is processed under the
					// folder-derived id.
					cCase.setCaseId(targetCaseName);
					byte[] xmlBytes = null;
					try {
						// A read failure leaves xmlBytes null; the content check below then skips
						// the file when nothing was populated.
						xmlBytes = FileTools.readAsBytes(xmlFile);
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}
					cCase.populateContentDataFromXml(xmlBytes);
					if(cCase.getContent() == null && cCase.getContent3D() == null){
						RxLogWriter.LOG.info("No Cloud contents found from '"+xmlFile.getName()+"' - continuing...");
						continue;
					}
					// get patient from xml and use it to init import process when patient not selected earlier
					if(cCase.getPatient() == null){
						// Patient lookup and creation run only while no patient is set, so once
						// one XML resolves the patient, later files reuse it.
						fetchPatientFromCaseXml(true, cCase.getFileName(), cCase);
						// Option dialog for creating a selected patient or continue without a new patient
						selectOrCreateActivePatient(cCase, false);
					}
					// The import call sits on the left of || so it runs for every XML, even after
					// an earlier success; one success is enough for the whole zip.
					importSuccessful = processAndImportCloudContent(cCase,false) || importSuccessful;
				}catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
			}
			// Returning here leaves the copied zip and the extract folder in place, because the
			// cleanup below is skipped.
			if(!importSuccessful){
				RxLogWriter.LOG.info("Cloud case import failed...");
				JOptionPane.showMessageDialog(null, "<HTML>"+ResBase.MSG_CASE_IMPORT_FROM_FILE_FAILED+"<BR />"
						+ResBase.MSG_CHECK_THAT_FULL_DATA_IN_FILE+"</HTML>");
				return null;  // TODO what to do?
			}
			// clear downloaded case zip
			if(!newFileLocation.delete()){
				RxLogWriter.LOG.info("Failed to delete imported zip: "+newFileLocation.getAbsolutePath());
			}
			// clear unzipped images
			File unzipDir = new File(strExtractFolder);
			// Both cleanups only log failures and do not change the result.
			if(!FileTools.deleteAllFiles(unzipDir)){
				RxLogWriter.LOG.info("Failed to remove case unzip location: "+unzipDir.getAbsolutePath());
			}

			RxLogWriter.LOG.info("Cloud case import from external case zip file FINISHED");
			// Smile design imports always take the 2D open path; other imports prefer 3D data over
			// 2D, and each open asks the user first.
			if(smileDesignImport){
				if(importSuccessful){
					openCloudCase2dContent(cCase, true);
				}
			}else{
				if (cCase.has3dData()) {
					openCloudCase3dContent(cCase, true);
				} else if (cCase.has2dData()) {// TODO handle smiledesign import here also 
					openCloudCase2dContent(cCase, true);
				}
			}
			// The returned case holds the resolved patient and the id lists filled during the
			// import.
			return cCase;// TODO should we return the cloudcase object or only success?
		}else{
			RxLogWriter.LOG.info("ERROR: No file was found to import: "+(zipFile!=null?zipFile.getPath():"null"));
			return null;
		}
	}
	
	public boolean importUnzippedCloudCase(List<File> unzippedFiles, CPatient cpatient){
		boolean success = false;
		
		return success;
	}
	
	/**
	 * Imports one parsed or parseable case. For cloud imports it first resolves the sender as a
	 * local external user and extracts the downloaded zip. It then makes sure 2D or 3D content is
	 * parsed: it tries the extracted case XML, then the server (cloud import) or every XML in the
	 * extract folder (file import). It resolves the patient when none is set and imports 2D
	 * content before 3D content. Returns true when a present content part imported, or for a cloud
	 * import that has a patient but no content.
	 */
	public boolean processAndImportCloudContent(CCloudCase caseObj, boolean isCloudImport ) {

		boolean isImportSuccessful = false;
		// For a file import this stays false, so the reload from the extracted case XML below is
		// skipped and the final extract-failure branch only ever stops cloud imports.
		boolean extractSuccessful = isCloudImport;
		if(isCloudImport){
			// first get the case creator from the trail info if available
			String userTrailId = caseObj.getCloudTrailId();
			// A null result leaves the case without a creator; later steps then use m_currentUser
			// as the updater.
			CUser externalUser = processExternalUser(userTrailId, caseObj.getSenderEmail());
			if(externalUser == null){
				RxLogWriter.LOG.info("Exception: external user trail info NOT available in import.");
			}
			caseObj.setCaseCreator(externalUser);

			// then extract from org download folder to the extract folder
			extractSuccessful = CloudTools.extractZipFile(caseObj.getFileName(),caseObj.getTrasientCasePwd(),caseObj.getCaseParams(),caseObj.getCaseId());
			// data type 2 needs no extracted files
			if (!extractSuccessful && caseObj.getDataType() != 2) {
				// The dialog is shown but the method goes on; the extract-failure branch at the
				// end decides whether a cloud import stops.
				RxLogWriter.LOG.info("WARN Cloud package extraction failed.");
				
				JOptionPane.showMessageDialog(m_MainFrame,
						ResBase.MSG_EXTRACTIO_FAILED, ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE);
				// TODO what to do here?? 2D should work when extraction fails
			}
		}

		// var for set case xml contents (2D or 3D) to import
		// TODO instead of fetching cCont2D and cCont3D from caseObj these should be imported vars 
		CloudContent cCont2D = caseObj.getContent();
		// Local copies of the parsed content; they are read again from the case after each
		// repopulation attempt below.
		CloudContent3D cCont3D = caseObj.getContent3D();

		// check content here (case content does not exists if created by different method)
		if ( (cCont2D==null && cCont3D==null)
				|| !caseObj.isContentParsingDone()) {
			// parse the content xml of the extracted case
			String strContXMLFile = CloudTools.getXMLPathName(caseObj.getFileName(), true, caseObj.getCaseId());
			// Path of the case XML expected inside the extract folder for this case id.
			File xmlFile = new File(strContXMLFile);
			// The file is read only when extraction succeeded and the file exists.
			if(extractSuccessful && xmlFile!=null && xmlFile.isFile()){
				RxLogWriter.LOG.info("Case content was missing, reloading from case zip...");
				byte[] xmlBytes = null;
				try {
					xmlBytes = FileTools.readAsBytes(xmlFile);
				} catch (IOException e) {
					RxLogWriter.LOG.catching(e);
				}
				caseObj.populateContentDataFromXml(xmlBytes);
				cCont2D = caseObj.getContent();
				cCont3D = caseObj.getContent3D();
			} 
			// Second attempt when the extracted XML gave no content or parsing is still not done.
			if ( (cCont2D==null && cCont3D==null)
					|| !caseObj.isContentParsingDone()) {
								
				if(isCloudImport){
					// Still did not get case content, so contact cloud server...
					RxLogWriter.LOG.info("Case content was missing, reloading from cloud...");
					InputStream encCaseXMLStream;
					// The encrypted content XML from the server is handed to the case for parsing.
					encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
					caseObj.setEncryptedContentXML(encCaseXMLStream);
				}else {
					// extract may have failed, try to fetch case.xml from unzip folder
					// get all xml files from the unzip folder and loop them until correct file is found
					RxLogWriter.LOG.info("Case content was missing, trying to find content xml from unzip folder...");
					String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
					File extractDir = new File(extractFolder);
					// Candidate XML files of the extract folder; no file name is assumed, so each
					// is parsed until one yields content.
					LinkedList<File> files = FileTools.findFilesFromFolder(extractDir, ".xml", true);
					Iterator<File> xmlIterator = files.iterator();
					// Stops at the first file that gives 2D or 3D content, or when every file has
					// been tried.
					while(xmlIterator.hasNext() && caseObj.getContent()==null && caseObj.getContent3D()==null){
						File unknownXmlFile = xmlIterator.next();
						RxLogWriter.LOG.info("trying to read case content from "+unknownXmlFile.getAbsolutePath());
						byte[] xmlBytes = null;
						try {
							xmlBytes = FileTools.readAsBytes(unknownXmlFile);
						} catch (IOException e) {
							RxLogWriter.LOG.catching(e);
						}
						caseObj.populateContentDataFromXml(xmlBytes);
						cCont2D = caseObj.getContent();
						cCont3D = caseObj.getContent3D();
					}
				}
			}

			// Without content at this point the import fails before any patient work is done.
			if ( (cCont2D==null && cCont3D==null)
					|| !caseObj.isContentParsingDone()) {
				if(isCloudImport){
					RxLogWriter.LOG.info("Cloud case zip extraction failed... cannot continue import process.");
				}else{
					RxLogWriter.LOG.info("No content found in current XML.");
				}
				return false; //could not get the case content!
			}
			// get patient from xml and use it to init import process when patient not selected earlier
			if (caseObj.getPatient() == null) {
				// Patient resolution happens only inside this repopulation branch; a case that
				// arrives already parsed without a patient ends in the no-patient branch below.
				fetchPatientFromCaseXml(false, caseObj.getFileName(), caseObj);
				// Option dialog for creating a selected patient or continue without a new patient
				selectOrCreateActivePatient(caseObj, isCloudImport);
			}
		}
		// without content a cloud import with a patient is still reported OK, a zip import is not
		if((cCont2D==null && cCont3D==null) ) {
			// Example: a cloud case with a patient but no 2D or 3D content returns true; the same
			// case imported from a zip file returns false.
			if(caseObj.getPatient()==null || !isCloudImport) {
				RxLogWriter.LOG.info("No importable 2D or 3D content OR patient was found. Import process aborting...");	
				isImportSuccessful = false;
			} else {
				RxLogWriter.LOG.info("No importable 2D or 3D content found BUT patient was found. Abort import but return OK (if not zip import)...");
				isImportSuccessful = true;	
			}
		} else if (caseObj.getPatient()==null) {
			// Content exists but no patient was found or created, so nothing is imported.
			RxLogWriter.LOG.info("No patient to import. Import process aborting...");
			isImportSuccessful = false;	
		} else if (isCloudImport && !extractSuccessful) {
			// Reached for cloud imports whose extraction failed, including data type 2 cases for
			// which the earlier dialog was skipped.
			RxLogWriter.LOG.info("Zip extract unsuccessful. Abort import process...");
			isImportSuccessful = false;	
		} else {
			// Both parts are attempted independently; a failed 2D import does not prevent the 3D
			// import.
			try {
				// ok to import something
				boolean import2dOk=false, import3dOk=false;
				RxLogWriter.LOG.info("Cloud: Processing import for case of type " + caseObj.getFileType());
				// import 2d content
				if (cCont2D != null) {
					import2dOk = process2DContentImport(caseObj);
				} else {
					RxLogWriter.LOG.info("Cloud: 2D content of the 3D case xml file was empty.");
				}
				// import 3d content
				if (cCont3D != null) {
					import3dOk = process3DContentImport(caseObj);
				} else {
					RxLogWriter.LOG.info("Cloud: 3D content of the 3D case xml file was empty.");
				}
				// Success needs at least one part that was present and imported; for example, 2D
				// present but failed with 3D absent gives false.
				if (((cCont2D != null) && import2dOk) ||
					((cCont3D != null) && import3dOk)) {
					isImportSuccessful = true;
					// When this patient is open, the case switches to the application's CPatient
					// instance and that patient is reloaded without waiting, so the new images
					// appear.
					if(isSamePatientOpen(caseObj.getCPatient())){
						// update patient with new imported image data
						CPatient currentPatient = m_App.getCurrentPatient();
						caseObj.setCPatient(currentPatient);
						// reload the open patient with the newly imported images
						loadPatientWithImages(currentPatient, false);
					}
				}
				RxLogWriter.LOG.info("Cloud import for case ("+caseObj.getCaseId()+") done (" + isImportSuccessful + "), 2Dcont:" + (cCont2D!=null) + " 2Dimp:"+ import2dOk + " 3Dcont:" + (cCont3D!=null) + " 3Dimp:" + import3dOk + " ");
				
			} catch(Exception ex) {
				// An exception keeps the result reached so far; if it is thrown after success was
				// set, for example while reloading the open patient, true is still returned.
				RxLogWriter.LOG.catching(ex);
				RxLogWriter.LOG.info("Cloud: process import error: " + ex.getMessage());
			}
		}
		return isImportSuccessful;
	}

	/*
	 * Finds the external cloud user by the trail ID, or inserts a new external user if none exists.
	 * If the trail ID is missing, an MD5 checksum of the user email is used as the trail ID.
	 */
	private CUser processExternalUser(String userTrailId, String userEmail) {

		// Without a trail id, the MD5 of the email bytes becomes the id; a null email throws
		// inside the try and is only logged, leaving the id unset.
		if(userTrailId == null || userTrailId.isEmpty()){
			RxLogWriter.LOG.info("processExternalUser exception: trail ID not found... Trying to generate new one.");
			try {
				userTrailId = FileTools.getMD5Checksum(userEmail.getBytes());
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		CUser externalCloudUser = null;
		// attrib type 320 holds the cloud user trail ID
		PersonAttrib personAttrib = new PersonAttrib();
		// Looks up any person already carrying this trail id.
		personAttrib.setAttribType(320);
		personAttrib.setStringValue(userTrailId);
		LinkedList<PersonAttrib> personAttribs = null;
		try {
			personAttribs = m_ResourceProxy.selectPersonAttrib(personAttrib);
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		if(personAttribs!=null && !personAttribs.isEmpty()){
			// Several matches are only logged; the last one in the result decides which person is
			// used.
			if(personAttribs.size() >1){
				RxLogWriter.LOG.info("Process Inserting User exception: multiple active attribs found with type 320");
			}// new value at last, select by personID
			Person selectPerson = new Person();
			// Only the person id of that attribute is used to load the CUser; a failed load
			// returns null.
			selectPerson.setPersonID(personAttribs.getLast().getPersonID());
			try {
				externalCloudUser = m_ResourceProxy.selectCUser(selectPerson);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}else{
			// add new User and cloud trail ID PersonAttrib
			RxLogWriter.LOG.info("No user found for given cloud trail ID. Generating external User entry "+userTrailId);
			// A new external person is created, recorded as updated by the currently logged-in
			// user.
			int currentUserPersonId = m_App.getCurrentUser().getPersonID();
			// create person attrib
			PersonAttrib personCloudTrailAttrib = new PersonAttrib();
			personCloudTrailAttrib.setAttribType(320);
			personCloudTrailAttrib.setStringValue(userTrailId);
			personCloudTrailAttrib.setUpdatedBy(currentUserPersonId);
			// create person
			Person newCloudPerson = new Person();
			// The trail id is stored twice: as the person's external id and as the type 320
			// attribute added below.
			newCloudPerson.setExternalID(userTrailId);
			// The email serves as both first name and user name.
			newCloudPerson.setFirstName(userEmail);
			// marking last name as cloud user
			newCloudPerson.setLastName(ResBase.L_EXTERNAL_CLOUD_USER);
			newCloudPerson.setUpdatedBy(currentUserPersonId);
			// create CPerson
			CPerson newCloudCPerson = new CPerson(newCloudPerson, null, null);
			newCloudCPerson.addAttrib(personCloudTrailAttrib);
			// create user
			User newCloudUser = new User();
			newCloudUser.setUsername(userEmail);
			newCloudUser.setUpdatedBy(currentUserPersonId);
			//create CUser
			CUser newCloudCUser = new CUser(newCloudCPerson, newCloudUser, null, null);
			// insert CUser
			try {
				// An insert failure is only logged and leaves the result null.
				externalCloudUser = m_ResourceProxy.insertUser(newCloudCUser);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			RxLogWriter.LOG.info("External Cloud user generated.");
		}
		return externalCloudUser;
	}

	/**
	 * Selects active (status 1) image attributes of one type. An image id of 0 or less and a null
	 * string value leave those criteria out, so for example (3, 0, uid) finds every active image
	 * with that UID. Returns null when the query throws.
	 */
	private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strVal) {
		LinkedList<ImageAttrib> imageAttribList = null;
		try {
			// check if ImageAttrib exists (status 1 = active)
			ImageAttrib attrib = new ImageAttrib();
			attrib.setStatus(1);
			attrib.setAttribType(attribType);
			if(imageId > 0){
				attrib.setImageID(imageId);
			}
			if(strVal != null){
				attrib.setStringValue(strVal);
			}

			imageAttribList = m_ImagingProxy.selectImageAttrib(attrib);
		}  catch (Exception e) {
			RxLogWriter.LOG.info("Cloud imageAttrib select failed: "+e.getMessage());
		}
		return imageAttribList;
	}

	/**
	 * Selects active image infos; ids of 0 or less leave that criterion out. Returns null when the
	 * query throws.
	 */
	private LinkedList<ImageInfo> getImageInfos(int patientId, int imageId) {
		LinkedList<ImageInfo> infosOfPatient = null;
		try {
			// select active ImageInfos
			ImageInfo info = new ImageInfo();
			info.setStatus(1);
			if(patientId > 0){
				info.setPatientID(patientId);
			}
			if(imageId > 0){
				info.setImageID(imageId);
			}
			infosOfPatient = m_ImagingProxy.selectImageInfo(info);
		}  catch (Exception e) {
			RxLogWriter.LOG.info("Cloud imageInfo select failed: "+e.getMessage());
		}
		return infosOfPatient;
	}


	/**
	 * Resolves the local Person for a case patient. A single patient-UUID match returns at once,
	 * and several UUID matches form the candidate list. Without any, candidates come from a first
	 * and last name search merged with an external-id search. A candidate with the same birth date
	 * and a matching external id is returned; otherwise the user chooses (the lab app takes the
	 * first candidate), or, when dontAsk is set or no advice is needed, the case id attributes on
	 * images decide. Returns null when the candidate list is empty.
	 */
	private Person findPatient(String firstName, String lastName,
			int dateOfBirth, String externalId, boolean dontAsk,
			String zipFilename, String cloudCaseId, String patientUUID)
			throws Exception {
		LinkedList<Person> list = null;
		// Persons whose cloud patient UUID attribute equals the case's UUID; null when the case
		// has no UUID.
		LinkedList<Person> patientsWithUID = getPatientByPatientUUID(patientUUID);
		if (patientsWithUID != null && !patientsWithUID.isEmpty()) {
			if (patientsWithUID.size() == 1) {
				return patientsWithUID.getFirst();
			}
			list = patientsWithUID;
		}

		if (list == null || list.isEmpty()) {
			// Search persons by first and last name
			Person dbPatient = new Person();
			// Null names are searched as empty strings, and surrounding spaces are trimmed.
			dbPatient.setFirstName(firstName != null ? firstName.trim() : "");
			dbPatient.setLastName(lastName != null ? lastName.trim() : "");
			list = m_ResourceProxy.selectPerson(dbPatient);

			if (externalId != null && !externalId.isEmpty()) {
				// With general setting 905 below 1 (default 1), a "pmc" prefix is cut off up to
				// the first underscore; for example, "pmc42_1001" becomes "1001".
				int cloudIdUsage = RxSettings.getGN(905, 1);
				String extId = externalId;
				if (cloudIdUsage < 1 && extId != null && !extId.isEmpty()
						&& extId.startsWith("pmc")) {
					int i = extId.indexOf("_");
					if (i > 0) {
						extId = extId.substring(i + 1, extId.length());
						if (extId != null)
							extId = extId.trim();
					}
				}

				if (extId != null && !extId.isEmpty()) {
					Person dbPatient2 = new Person();
					dbPatient2.setExternalID(extId);
					LinkedList<Person> list2 = m_ResourceProxy
							.selectPerson(dbPatient2);
					if (list2 != null && !list2.isEmpty()) {
						// External-id hits already in the name list (same person id) are dropped
						// and the rest appended; if the name search gave null, the external-id
						// hits become the list.
						if (list != null && !list2.isEmpty()) {
							// patienten nur aufnehmen, die nicht ohnehin
							// schon in der liste sind
							Iterator<Person> personIter = list2.iterator();
							while (personIter.hasNext()) {
								Person personByExtId = personIter.next();
								for (Person personByName : list) {
									if (personByName.getPersonID() == personByExtId
											.getPersonID()) {
										personIter.remove();
										break;
									}
								}
							}
							if (!list2.isEmpty())
								list.addAll(list2);
						} else
							list = list2;
					}
				}
			}
		}
		if (list.size() == 0) {
			return null;
		}
		boolean userAdviceNeeded = false;
		// Without an incoming birth date or external id no automatic match is possible, so the
		// user must choose.
		if (dateOfBirth == 0 || externalId == null) {
			userAdviceNeeded = true;
		} else {
			String extId = null;
			int bd = 0;
			// Both ids are fetched once; the sender's id is looked up by the package file name.
			String konakartIdOfThisUser = m_CloudServices.getKonakartId();
			String konakartIdOfSender = m_CloudServices.getSendersKonakartId(zipFilename);
			
			for (Person person : list) {
				extId = person.getExternalID();
				bd = person.getDateOfBirth();
				// A candidate missing either field cannot be checked automatically and forces the
				// user prompt.
				if (extId == null || bd == 0) {
					userAdviceNeeded = true;
					continue;
				}
				// Example: incoming external id "pmc7_1001", candidate external id "1001", equal
				// birth dates, and this user's id "7". The second form, "pmc7_1001", matches and
				// the candidate is returned.
				if (bd == dateOfBirth) {
					if (externalId.equalsIgnoreCase(extId)) {
						return person;
					}
					if (konakartIdOfThisUser != null) {
						if (externalId.equalsIgnoreCase("pmc"
					    			+ konakartIdOfThisUser + "_" + extId)) {
						return person;
					    }
					    
					}
						    
					if (konakartIdOfSender != null) {
						if (externalId.equalsIgnoreCase("pmc"
						    			+ konakartIdOfSender + "_" + extId)) {
							return person;
						}
					}
							    
					// Same birth date but no id form matched, so the user must decide; a candidate
					// with a different birth date is simply skipped.
					userAdviceNeeded = true;
				} 
			}
		}

		// When every candidate had both fields and a different birth date, no advice is flagged
		// and the image-based search below runs instead.
		if (userAdviceNeeded && !dontAsk) {
			if(m_isLabApp){
				if(!list.isEmpty()){
					return list.getFirst();
				}
				return null;
			}
			// Shows the candidate list; cancelling returns null, which leaves the case without a
			// patient.
			CPatient cpatient = m_cloudCaseView.selectExistingPatient(list);
			if (cpatient != null) {
				return cpatient.getPerson();
			} else {
				return null;
			}
		} else {
			// Used when dontAsk is set or no advice was needed: the patient is the candidate
			// owning an image tagged with this cloud case id.
			if (cloudCaseId != null) {
				return findPatientByImageCloudCaseId(cloudCaseId, list, true);
			} else {
				RxLogWriter.LOG.info("Cloud error: Patient not found on re-open");
				return null;
			}
		}
	}

	/**
	 * Finds the first person in personList that owns an image whose cloud case id attribute (type
	 * 105) starts with cloudCaseId. When findHarder is set and nothing is found, every person is
	 * searched once more with findHarder off, so the recursion stops after one extra pass.
	 */
	private Person findPatientByImageCloudCaseId(String cloudCaseId,
			LinkedList<Person> personList, boolean findHarder) {
		Person person = null;
		try {
			if (cloudCaseId != null && !cloudCaseId.isEmpty()) {
				// A '%' is appended to the case id before the attribute query.
				String caseIdShort = cloudCaseId + "%";

				ImageAttrib searchAttrib = new ImageAttrib();
				// Status 0 is the same value the six-argument getImageAttribsOfType uses to read
				// attributes of every status.
				searchAttrib.setStatus(0);
				searchAttrib.setAttribType(105);
				searchAttrib.setStringValue(caseIdShort);
				LinkedList<ImageAttrib> cloudIdAttribs = m_ImagingProxy
						.selectImageAttrib(searchAttrib);
				ImageAttrib cloudIdAttrib;
				// For each person the tagged images are tried in turn. The do-while ends either
				// with an image info owned by this person, which selects the person, or with an
				// exhausted iterator, which moves on to the next person.
				patients: for (Person patient : personList) {
					Iterator iterator = cloudIdAttribs.iterator();
					LinkedList<ImageInfo> imageInfosOfPatient;
					do {
						if (!iterator.hasNext())
							continue patients;
						cloudIdAttrib = (ImageAttrib) iterator.next();
						ImageInfo imInfo = new ImageInfo();
						imInfo.setPatientID(patient.getPersonID());
						imInfo.setImageID(cloudIdAttrib.getImageID());
						imageInfosOfPatient = m_ImagingProxy.getImageInfos(imInfo);
					} while (imageInfosOfPatient == null
							|| imageInfosOfPatient.size() <= 0);
					person = patient;
					break;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Exception while trying to find patient: "
					+ e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
		if (person == null && findHarder) {
			// An empty Person query lists every person in the store.
			Person findPerson = new Person();
			LinkedList<Person> findPersonList = null;

			try {
				findPersonList = m_ResourceProxy.selectPerson(findPerson);
			} catch (Exception e) {
				RxLogWriter.LOG
						.info("Exception 2 while trying to find patient deeper: "
								+ e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
			if (findPersonList != null) {
				// Recursion with findHarder false.
				person = findPatientByImageCloudCaseId(cloudCaseId, findPersonList,
						false);
			}
		}
		if (person == null) {
			RxLogWriter.LOG
					.info("Cloud: findPatientByImageCloudCaseId did not find patient");
		} else {
			RxLogWriter.LOG
					.info("Cloud: findPatientByImageCloudCaseId found patient: "
							+ person.getPersonID());
		}
		return person;
	}

	/**
	 * Makes sure the case patient exists locally and returns its CPatient. With no resolved
	 * patient, the XML patient is inserted as a new patient after the user supplies an unused
	 * external id. With a resolved one, the active record is used, or a deleted record is found
	 * and reactivated, and the patient flag attribute is ensured. Both paths end by syncing the
	 * cloud patient UUID attribute. Returns null when the package holds no patient or the id
	 * prompt is cancelled.
	 */
	private CPatient processPatient(CCloudCase caseObj) throws Exception {
		Person patient = caseObj.getPatient();
		boolean newPatient = false;
		if (patient == null) {
			newPatient = true;
			CloudContent cCont2D = caseObj.getContent();
			CloudContent3D cCont3D = caseObj.getContent3D();
			// The 2D content's patient is preferred; the 3D content's patient is used only when
			// the first is missing.
			if (cCont2D != null) {
				patient = cCont2D.getPatient();
			}
			if (patient == null && cCont3D != null) {
				patient = cCont3D.getPatient();
			}
		}
		if (patient == null) {
			return null;
		}
		// We need to find out if this patient already exists in the practice

		CPatient cpatient = null;
		if (newPatient) {
			// Same "pmc" prefix rule as in findPatient, but here the shortened id is also written
			// back into the patient's external id.
			int cloudIdUsage = RxSettings.getGN(905, 1);
			String extId = patient.getExternalID();
			if (cloudIdUsage < 1 && extId != null && !extId.isEmpty()
					&& extId.startsWith("pmc")) {
				int i = extId.indexOf("_");
				if (i > 0) {
					extId = extId.substring(i + 1, extId.length());
					patient.setExternalID(extId);
				}
			}
			boolean uniqueId = false;
			Person extIdPerson = new Person();
			boolean extOk = false;
			// Only chooses between the patient-id wording and the external-id wording of the
			// prompts.
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
			// Loops until the id is unused. Example: "1001" is already taken, so a prompt titled
			// with the duplicate id appears; the user enters "1001b", which is queried again. A
			// blank answer becomes null and shows the missing-id prompt, and Cancel returns null
			// with nothing inserted.
			while (!extOk) {
				if (extId != null) {
					extIdPerson.setExternalID(extId);

					LinkedList<Person> list = m_ResourceProxy
							.selectPerson(extIdPerson);
					if (list.size() == 0) {
						extOk = true;
						patient.setExternalID(extId);
					}
				}
				if (!extOk)
				{
					// Ask the user for a unique ID
					String title = null;
					if (extId == null) {
						title = pidUsage == 0 ? ResBase.MSG_PATIENT_ID_MISSING
								: ResBase.MSG_EXTERNAL_ID_MISSING;
					} else {
						title = pidUsage == 0 ? ResBase.MSG_PATIENT_WITH_IDENTICAL_ID
								+ ": " + extId
								: ResBase.MSG_IDENTICAL_EXTERNAL_ID + ": "
										+ extId;
					}
					extId = JOptionPane.showInputDialog(null,
							ResBase.MSG_ENTER_UNIQUE_ID + ":", title,
							JOptionPane.PLAIN_MESSAGE);
					if (extId == null) {
						return null;
					}
					if (extId.trim().isEmpty()) {
						extId = null;
					}
				}
			}
			// The inserted patient replaces the local Person, so its database id is used from here
			// on.
			cpatient = new CPatient(patient, null);
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			patient = cpatient.getPerson();
			IPatientModule patientModule = m_App
					.getServiceProvider(IPatientModule.class);
			// Setting changed Patient in patientModule and inform all other
			// modules about new patient
			patientModule.updatePatient(cpatient);
			// Links the new patient to the case on the cloud side.
			m_CloudServices.updateCasePatient(caseObj, patient);
		} else {
			RxLogWriter.LOG.info("Cloud: Patient already exists");

			ArrayList<CPatient> cpatients = m_ResourceProxy.selectCPatient(
					patient, false, null);
			// An active record is used directly; deleted patients are searched only when none
			// exists.
			if (cpatients != null && !cpatients.isEmpty()) {
				// patient exists and is not deleted
				cpatient = cpatients.get(0);
			} else if (cpatients == null || cpatients.isEmpty()) {
				// Patient not found among active patients, maybe deleted
				cpatients = m_ResourceProxy.getDeletedPatients(true);
				if (cpatients != null && !cpatients.isEmpty()) {
					String firstName = patient.getFirstName();
					String lastname = patient.getLastName();
					String extId = patient.getExternalID();
					int bd = patient.getDateOfBirth();

					// A person id match wins at once. Otherwise a record with equal first name,
					// last name and external id (ignoring case) and an equal birth date is taken,
					// with later matches replacing earlier ones.
					for (CPatient cpat : cpatients) {
						if (patient.getPersonID() > 0 && patient.getPersonID() == cpat.getPersonID()) {
							cpatient = cpat;
							break;
						} else {
							if (firstName != null && !firstName.isEmpty()
									&& lastname != null && !lastname.isEmpty()
									&& extId != null && !extId.isEmpty()
									&& bd > 0 && cpat.getPerson() != null) {
								String firstNameDeletedPat = cpat.getPerson()
										.getFirstName();
								String lastnameDeletedPat = cpat.getPerson()
										.getLastName();
								String extIdDeletedPat = cpat.getPerson()
										.getExternalID();
								int bdDeletedPat = cpat.getPerson().getDateOfBirth();
								if (firstName.equalsIgnoreCase(firstNameDeletedPat)
										&& lastname.equalsIgnoreCase(lastnameDeletedPat)
										&& extId.equalsIgnoreCase(extIdDeletedPat)
										&& bd == bdDeletedPat) {
									cpatient = cpat;
								}
							}
						}
					}
				}

				// Reactivate patient
				CUser cuser = caseObj.getCaseCreator();
				// Reactivation is attempted with the case patient's person id even if no deleted
				// record matched; the case creator, or 0, is recorded as updater.
				reactivatePatient(m_ResourceProxy, patient.getPersonID(),
						cuser != null ? cuser.getPersonID() : 0);

				if (cpatient != null) {
					IPatientModule patientModule = m_App
							.getServiceProvider(IPatientModule.class);
					// Setting changed Patient in patientModule and inform all
					// other modules about new patient
					patientModule.updatePatient(cpatient);
				}

			}

			// Get the PATIENT attrib type flag just to be sure that this is a
			// patient
			PersonAttrib isPatientAttrib = new PersonAttrib();
			// Looks for the patient flag attribute (type 1) of this person; when none exists, one
			// with int value 1 and status 1 is inserted.
			isPatientAttrib.setPersonID(patient.getPersonID());
			isPatientAttrib.setAttribType(1);
			LinkedList<PersonAttrib> attribs = m_ResourceProxy
					.selectPersonAttrib(isPatientAttrib);
			if (attribs.size() == 0) {
				isPatientAttrib.setIntValue(1);
				isPatientAttrib.setStatus(1);
				isPatientAttrib = m_ResourceProxy
						.insertPersonAttrib(isPatientAttrib);
			}

			// The module is told about the patient again so other modules see the flag.
			if (cpatient != null) {
				// Put the patient flag into cpatient and inform the modules
				cpatient.replaceAttrib(isPatientAttrib);
				IPatientModule patientModule = m_App
						.getServiceProvider(IPatientModule.class);
				patientModule.updatePatient(cpatient);
			}
			if (caseObj.getPatient() == null) {
				m_CloudServices.updateCasePatient(caseObj, patient);
			}
		}

		// add cloud patient UUID attribute to cpatient
		insertOrUpdateCloudPatientUUID(caseObj, cpatient);
		// May be null in the existing-patient path when neither an active nor a deleted record was
		// found.
		return cpatient;
	}

	/**
	 * Reactivates the deleted patient
	 * 
	 * @param resourceProxy
	 *            the resource proxy
	 * @param patientPersonID
	 *            the patient personID
	 * @param userPersonID
	 *            updater Person ID
	 * @return true if successful
	 */
	public static boolean reactivatePatient(IResourceProxy resourceProxy,
			int patientPersonID, int userPersonID) {

		try {
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			// Status 5 is searched first and status 3 only when that finds nothing; the first
			// attribute of the first non-empty result is reactivated.
			pa.setStatus(5);
			LinkedList<PersonAttrib> attribs = null;
			attribs = resourceProxy.selectPersonAttrib(pa);

			if ((attribs == null) || (attribs.size() == 0)) {
				pa.setStatus(3);
				attribs = resourceProxy.selectPersonAttrib(pa);
			}

			if ((attribs == null) || (attribs.size() == 0)) // Still not found
															// anything
			{
				return false;
			}

			PersonAttrib attrib = attribs.getFirst();
			if (attrib == null) {
				return false;
			}

			// The replacement is a copy of the found attribute with type 1, status 1 and int value
			// 1; the updater id is set on the old attribute before both go to updatePersonAttrib.
			PersonAttrib newattrib = new PersonAttrib(attrib);
			newattrib.setAttribType(1);
			newattrib.setStatus(1);
			newattrib.setIntValue(1);
			attrib.setUpdatedBy(userPersonID);
			resourceProxy.updatePersonAttrib(attrib, newattrib);

			return true;
		} catch (Exception e) {
			// Any exception makes the method return false without logging.
			return false;
		}

	}

	/**
	 * Keeps the patient's cloud patient UUID attribute in step with the case's UUID. An equal
	 * value (ignoring case) is reused as is, and a different non-empty value is updated in place
	 * under the same attribute id. A missing or empty value leads to a new type 127 attribute
	 * being inserted. The resulting attribute replaces the one held by cpatient. Nothing happens
	 * without a patient or a case UUID.
	 */
	public void insertOrUpdateCloudPatientUUID(CCloudCase caseObj,
			CPatient cpatient) throws RemoteException, Exception {
		if (cpatient != null && caseObj != null
				&& caseObj.getPatientUUID() != null) {
			// update the old cloud patient UUID attribute or insert a new one

			PersonAttrib oldCluodUUIDPersonAttrib = null;
			String newCloudPatientUUID = caseObj.getPatientUUID();

			// Read through CPerson.AT_CLOUD_PATIENT_UUID from the in-memory patient, not from the
			// store.
			oldCluodUUIDPersonAttrib = cpatient
					.getAttrib(CPerson.AT_CLOUD_PATIENT_UUID);

			PersonAttrib newCloudUUIDPersonAttrib = new PersonAttrib();
			newCloudUUIDPersonAttrib.setPersonID(cpatient.getPersonID());
			newCloudUUIDPersonAttrib
					.setAttribType(127);
			newCloudUUIDPersonAttrib.setStringValue(newCloudPatientUUID);
			newCloudUUIDPersonAttrib
					.setStatus(1);

			boolean oldAttribUpdated = false;
			if (oldCluodUUIDPersonAttrib != null) {
				String oldPatientCluodUUID = oldCluodUUIDPersonAttrib
						.getStringValue();
				if (oldPatientCluodUUID != null
						&& !oldPatientCluodUUID.isEmpty()) {
					if (oldPatientCluodUUID
							.equalsIgnoreCase(newCloudPatientUUID)) {
						// Equal values: the stored attribute is kept and no store call is made.
						newCloudUUIDPersonAttrib = oldCluodUUIDPersonAttrib;
						oldAttribUpdated = true;
					} else {
						// Different values: the new attribute takes the old one's id so the update
						// replaces that record.
						newCloudUUIDPersonAttrib
								.setAttribID(oldCluodUUIDPersonAttrib
										.getAttribID());
						newCloudUUIDPersonAttrib = m_ResourceProxy
								.updatePersonAttrib(
										oldCluodUUIDPersonAttrib,
										newCloudUUIDPersonAttrib);
						oldAttribUpdated = true;
					}
				}

			}
			if (!oldAttribUpdated) {
				newCloudUUIDPersonAttrib = m_ResourceProxy
						.insertPersonAttrib(newCloudUUIDPersonAttrib);
			}

			if (cpatient != null) {
				cpatient.replaceAttrib(newCloudUUIDPersonAttrib);
			}
		}
	}

	/**
	 * First non-empty UID (attribute type 3) in list order, or null.
	 */
	private String findImageInstanceUID(LinkedList<ImageAttrib> imageAttribs) {
		ArrayList<String> uids = findImageInstanceUIDs(imageAttribs);
		if (uids != null && !uids.isEmpty()) {
			return uids.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Collects every non-empty type 3 value in list order; returns an empty list, never null, when
	 * there are none. The list passed in must not be null.
	 */
	private ArrayList<String> findImageInstanceUIDs(
			LinkedList<ImageAttrib> imageAttribs) {
		ImageAttrib imageAttrib;
		String uid;
		ListIterator attribIterator = imageAttribs.listIterator();
		ArrayList<String> uids = new ArrayList<String>();
		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null
					&& imageAttrib.getAttribType() == 3) {
				uid = imageAttrib.getStringValue();
				if (uid != null && !uid.isEmpty()) {
					uids.add(uid);
				}
			}
		}
		return uids;
	}

	/**
	 * Removes, in place, every attribute of the given type.
	 */
	private void removeAttribute(LinkedList<ImageAttrib> imageAttribs,
			int attribType) {
		ImageAttrib imageAttrib;
		ListIterator attribIterator = imageAttribs.listIterator();
		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null
					&& imageAttrib.getAttribType() == attribType) {
				attribIterator.remove();
			}
		}
	}

	/**
	 * Returns copies of the non-null attributes. Type 623 values are cut to the part after the
	 * last '/' and then after the last backslash; for example, "C:\docs/scan\report.pdf" becomes
	 * "report.pdf". The incoming list is left unchanged.
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(
			LinkedList<ImageAttrib> imageAttribs) {
		ImageAttrib imageAttrib;
		LinkedList<ImageAttrib> attribsCopy = new LinkedList<ImageAttrib>();
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib attribCopy = null;

		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null) {

				attribCopy = new ImageAttrib(imageAttrib);

				// keep only the file name of the attachment path
				if (attribCopy.getAttribType() == 623) {
					String origName = attribCopy.getStringValue();
					// String.split drops trailing empty pieces, so a value ending with a
					// separator, such as "dir/", keeps "dir".
					if (origName.contains("/")) {
						origName = origName.split("/")[origName.split("/").length - 1];
					}
					if (origName.contains("\\")) {
						// The Java literal "\\\\" is the regex \\, which matches one backslash.
						origName = origName.split("\\\\")[origName.split("\\\\").length - 1];
					}
					attribCopy.setStringValue(origName);
					attribsCopy.add(attribCopy);
				} else {
					attribsCopy.add(attribCopy);
				}
			}
		}
		return attribsCopy;
	}

	/**
	 * Reads the extracted file and wraps it with the XML image info. Type 9 data is kept
	 * undecoded; other data is decoded on the client and, when that fails, by the server through
	 * readAsTransferImage. Decoding errors are only logged, so an undecoded image can still be
	 * returned. Null means the file was missing or unreadable.
	 */
	private CDecodedImage load2DImageFromFile(String imagePath,
			ImageInfo imageInfoXML) {
		RxLogWriter.LOG.info("Loading incoming image/file data from file");
		byte[] arrImage = null;
		File file = new File(imagePath);

		try {
			if (file.exists()) {
				arrImage = FileTools.readAsBytes(file);
			}
		} catch (Throwable ex) {
			RxLogWriter.LOG.info("Exception while reading bytes from file: "
					+ ex.getMessage());
			RxLogWriter.LOG.catching(ex);
		}

		if (arrImage != null) {
			CDecodedImage cdimage = new CDecodedImage(imageInfoXML, arrImage);

			// Type 9 entries are binary files, which are not decoded.
			if (imageInfoXML.getImageType() != 9) {
				try {
					if (cdimage.decode(false)) {
						RxLogWriter.LOG.info("Decoded by client()");
					} else {
						RxLogWriter.LOG.info("Decoding by server");
						try {
							TransferImage timage = m_ImagingProxy
									.readAsTransferImage(arrImage,
											imageInfoXML.getImageFormat());
							BufferedImage bimage = timage.getAsBufferedImage();
							cdimage.setImage(bimage);
							RxLogWriter.LOG.info("Decoded by server");
						} catch (Throwable ex) {
							RxLogWriter.LOG
									.info("Exception while decoding image data on server: "
											+ ex.getMessage());
							RxLogWriter.LOG.catching(ex);
						}
					}
				} catch (Throwable ex) {
					RxLogWriter.LOG
							.info("Exception 2 while decoding image data: "
									+ ex.getMessage());
					RxLogWriter.LOG.catching(ex);
				}
			}
			return cdimage;
		} else {
			return null;
		}
	}
    /**
	 * Loads an image or file data from local DB.
	 * Returns null if the image is not found.
	 */
	private CDecodedImage load2DImageFromDB(CPatient cpatient, int existingImageId, boolean isBinaryFile) {
		RxLogWriter.LOG.info("Loading image/file data from local DB...");

		// Only a positive id is looked up. The info query also carries the case patient's id, so
		// an image owned by another patient is not returned.
		if (existingImageId > 0) {
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try {
				//Get existing imageInfo from db
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if ((imInfos != null) && (imInfos.size() > 0)) {
					// Pixel data is skipped for binary files, which may be large.
					boolean getPixels = !isBinaryFile;		//Do not get pixel data for binary files (PDF, ...)
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), getPixels, false);
				}
			} catch (Exception e1) {
				RxLogWriter.LOG.info("Loading image data from local DB failed: " + e1.getMessage());
				RxLogWriter.LOG.error(e1);
			}

			if (existingCimage != null) {
				// A decode failure is logged and the undecoded image is still returned.
				CDecodedImage cdimage = new CDecodedImage(existingCimage);
				try {
					// Decode image data
					cdimage.decode();
				}
				catch (Exception e) {
					RxLogWriter.LOG.info("Exception while decoding existing image data: " + e.getMessage());
					RxLogWriter.LOG.catching(e);
				}
				return cdimage;
			}
			
			return null;
		}
		
		return null;
	}

	/**
     * Loads a 3D image from the local DB.
	 * Returns null if the image is not found.
	 */
	private CDecodedImage load3DImageFromDB(int existingImageId, CPatient cpatient) throws Exception
	{
		// Same lookup as load2DImageFromDB, except that pixel data is always fetched.
		CDecodedImage cdimage = null;
		new DcmImage();
		
		if (existingImageId > 0) {
			//Get existing imageInfo from db
			ImageInfo imInfo = new ImageInfo();
			imInfo.setImageID(existingImageId);
			imInfo.setPatientID(cpatient.getPersonID());
			LinkedList<ImageInfo> imInfos = null;
			CImage existingCimage = null;
			try {
				imInfos = m_ImagingProxy.getImageInfos(imInfo);
				if ((imInfos != null) && (imInfos.size() > 0)) {
					existingCimage = m_ImagingProxy.getCImage(imInfos.getFirst(), true, false);
				}
			} catch (Exception e1) {
				RxLogWriter.LOG.info("Exception while loading 3D data from DB: " + e1.getMessage());
				RxLogWriter.LOG.error(e1);
			}

			if (existingCimage != null) {
				cdimage = new CDecodedImage(existingCimage);
				try {
					// Decode image data
					cdimage.decode();
				}
				catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				return cdimage;
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * Checks if the same image UID can be found for the case's patient in the local DB.
	 * If found, the existing imageId and image format are set to imageInfo.
	 * If images with the same UID exist but none matches, the UID attribute is removed
	 * from the incoming attributes.
	 * Returns the image id of imageInfo.
	 */
	private int findExistingImageForUID(CCloudCase caseObj, String imageUID, ImageInfo imageInfo, String imagePath, LinkedList<ImageAttrib> imageAttribsXML)
	{
		// Only images of the case patient count. An image with the same UID owned by another
		// patient is ignored, so the caller imports a new copy for this patient.
		RxLogWriter.LOG.info("Comparing image UID and md5 to existing images in DB... file:" + imagePath);
		boolean matchingImageFound = false;
		boolean imagesFoundWithSameUID = false;
		
		if (imageUID != null && !imageUID.isEmpty()) {	
			//Find images with same UID (attrib type 3)
			LinkedList<ImageAttrib> imageUidAttribs = getImageAttribsOfType(3, 0, imageUID);
			// Candidates are every active image with this UID, whatever patient owns it.
			Iterator<ImageAttrib> attribIterator =  imageUidAttribs.iterator();
			while (attribIterator.hasNext()) {
				ImageAttrib imgAttrib = attribIterator.next();
				int imageId = imgAttrib.getImageID();
				if (imageId > 0) {
					//Found image with the same UID
					LinkedList<ImageInfo> existingImageInfosForThisPatient = getImageInfos(caseObj.getPatientId(), imageId);
					// getImageInfos drops the patient filter when the case patient id is 0 or
					// less, so in that case any owner matches.
					if (existingImageInfosForThisPatient != null && existingImageInfosForThisPatient.size() > 0) {
						imagesFoundWithSameUID = true;
						//We found a matching image with same UID belonging to the same patient
						boolean matchingFile = false;
						for (ImageInfo dbInfo : existingImageInfosForThisPatient) {
						
							try {
								//Any found image with the same UID is taken as the same file
								matchingFile = true;
								if (matchingFile) {
									//Return already existing imageId, do not add new image to db
									imageInfo.setImageID(imageId);
									// The existing id and the stored format are written into the
									// incoming info, so the caller loads the image from the
									// database instead of inserting the file.
									imageInfo.setImageFormat(dbInfo.getImageFormat());
									matchingImageFound = true;
									break;
								}
								
							} catch (Exception e) {
								RxLogWriter.LOG.info("Exception while looking for existing image data: " + e.getMessage());
								RxLogWriter.LOG.catching(e);
							}
						}
						
						if (!matchingFile) {
							RxLogWriter.LOG.info("Exception: Incoming file existed BUT matching local file was not found...");	
						}
						
						// The first owned image ends the search.
						if (matchingImageFound) {
							break;
						}
					}
				}
			}
		}

		if (imagesFoundWithSameUID && !matchingImageFound) { 
			//We found image(s), which have the same UID, but
			//matching data was not found in db, so the
			//UID attribute of the incoming file is removed
			removeAttribute(imageAttribsXML, 3);
		}
		
		// The callers reset the info's id to 0 first, so 0 means no existing image was found.
		return imageInfo.getImageID();
	}

	/**
	 * Points every incoming attribute at the target image. For each, it reuses the attribute id of
	 * the first active stored attribute of the same type, so the later image update overwrites
	 * those records instead of adding duplicates. With an id of 0 no stored attributes are read,
	 * the ids stay as they came, and the image id becomes 0 until the insert.
	 */
	private void updateAttribIdOfIncomingImageAttribs(int existingImageId, LinkedList<ImageAttrib> newAttribs) 
	throws Exception {
		if (newAttribs != null) {
			LinkedList<ImageAttrib> existingAttribs = new LinkedList<ImageAttrib>();
			if (existingImageId > 0) {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(existingImageId);
				attrib.setStatus(1);
				existingAttribs = m_ImagingProxy.selectImageAttrib(attrib);
			}
			
			for (ImageAttrib newAttrib : newAttribs) {
				//Set image id of the image to all incoming attribs
				newAttrib.setImageID(existingImageId);
				
				for (ImageAttrib oldAttrib : existingAttribs) {
					//To prevent adding duplicate attribs, we changed attribID of
					//previous attrib records to the new one (newAttrib)
					//if the loop goes empty, new attribs will be added to db
					if ((oldAttrib.getStatus() == 1) 
							&& (oldAttrib.getAttribType() == newAttrib.getAttribType())) {
							// Two incoming attributes of the same type both receive this same
							// attribute id.
							newAttrib.setAttribID(oldAttrib.getAttribID());
							break;
					}
				}
			}
			
		}
	}

	/**
	 * Points every incoming parameter at the target image; a null list is ignored.
	 */
	private void updateImageIdOfIncomingImageParams(int imageId,
			LinkedList<ImageParam> imageParams) {
		
		if (imageParams != null) {
			//Set image id of the image to all incoming params
			for (ImageParam param : imageParams) {
				param.setImageID(imageId);
			}
		}
	}

	/**
	 * Asks whether to open the imported case, naming the patient and, when known, the sender; only
	 * Yes returns true.
	 */
	private boolean askToOpenCase(String patientName, String sender) {
		String dlgText = ResBase.L_CASE + ": " + patientName + "\n\r";
		if (sender!=null  && !sender.isEmpty()) {
			dlgText+= ResBase.L_SENDER + ": " + sender + "\n\r";
		}
		dlgText += ResBase.MSG_OPEN_CASE_FOR_VIEWING + "?";
		
		
		int opt = JOptionPane.showConfirmDialog(m_MainFrame, 
				dlgText,
				ResBase.MSG_IMPORT_COMPLETED, JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * Imports the 2D part image by image, pairing each pojo list by index with an image info. The
	 * file named <UID>.<format> in the extract folder is matched against an existing database
	 * image with that UID, which is reused; otherwise the file is inserted as new. Annotations,
	 * image operations, implants and attributes are then merged, the image is updated, and its
	 * info is filed into one of the case lists. Synchronized with process3DContentImport so two
	 * imports on this handler neither interleave nor share the per-run fields. Returns true when
	 * at least one image imported or the package holds no images.
	 */
	private synchronized boolean process2DContentImport(CCloudCase caseObj) {

		//Import status of the file. If successfully imported, marks true
		boolean importSuccessful = false;
		
		//Reset image reference list for this image import round...
		imageIdReferences = new ArrayList<ImageAttrib>();
		// Fresh per-run state: references collected now are rewritten at the end of this run only.
		oldToNewImageId = new HashMap<Integer, Integer>();
		
		int origImageId = 0;
		
		CUser caseCreator = caseObj.getCaseCreator();
		// The package sender, when resolved, is recorded as updater; otherwise the user logged in
		// at construction is.
		caseCreator = (caseCreator!=null) ? caseCreator : m_currentUser;
		
		try {
			CloudContent cCont = caseObj.getContent();
			
			int patientId = caseObj.getPatientId();
			
			LinkedList<CImagePOJOLists> pojoLists = cCont.getImagePOJOLists();
			LinkedList<ImageInfo> imageInfoListXML = cCont.getImageInfos();
			
			//Not all cloud packages contain images
			if ((pojoLists.isEmpty()) || (imageInfoListXML == null) || (imageInfoListXML.isEmpty())) {
				// A package without images still counts as a successful 2D import.
				importSuccessful = true;
			}
			else {
				
				int nSize = pojoLists.size();
				// Lists are matched by index; if the info list is shorter, that index throws and
				// is skipped like any failing image.
				for (int i=0; i<nSize; i++) {
					try { //If one image fails to import, try the others

						CImagePOJOLists pojoList = pojoLists.get(i);
						ImageInfo imageInfoXML = imageInfoListXML.get(i);
						//Mark as a new image (this removes possible existing id, which does not
						//exist on DB)
						imageInfoXML.setImageID(0);
						
						//Serialized object data
						LinkedList<ImageAttrib> imageAttribsXML = pojoList.getImageAttribs();
						LinkedList<ImageParam> imageParamsXML = pojoList.getImageParams();
						Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = pojoList.getAnnotations();
						LinkedList<CImageOpPOJO> oppojos = pojoList.getImageOpPOJOs();
						LinkedList<CImplantPOJO> implantPOJOs = pojoList.getImplantPOJOs();
						// The image id in the sender's database, mapped later to the local id.
						origImageId = pojoList.getImageID();
						
						//Find sop instance uid(s)
						ArrayList<String> uids = findImageInstanceUIDs(imageAttribsXML);
						
						if (uids == null) {
							RxLogWriter.LOG.info("Process 2D import: found no uid");
						}
						
						// More than one UID is only logged; each is tried until one imports.
						if ((uids != null) && (uids.size() > 1)) {
							RxLogWriter.LOG.info("Process 2D import: found unexpected amount of uids: " + ((uids != null) ? uids.size() : "null"));
							
							for (String uid : uids) {
								RxLogWriter.LOG.info("DEBUG: Process 2D import: uid " + uid);
							}
						}
						
						//Import files with matching UIDs
						for (String uid : uids) {
							
							if (uid!=null && !uid.isEmpty()) {
								// Example: UID "abc" with format "jpg" gives <extract
								// folder>abc.jpg.
								String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
								String imagePath = extractFolder + uid + "." + imageInfoXML.getImageFormat();
								File newFile = new File(imagePath);
								// Compares canonical paths, so a UID containing "../" that leads
								// out of the extract folder is skipped.
								if (!isInsideFolder(extractFolder, newFile)) {
									RxLogWriter.LOG.info("Cloud: File is not located in the extract folder. No new 2D data imported: " + imagePath);
									continue;
								}
								// This is only logged, because a database image with the same UID
								// may still be used; otherwise load2DImageFromFile returns null
								// and nothing is imported for this UID.
								if (!newFile.exists()) {
									RxLogWriter.LOG.info("Cloud: File not found. No new 2D data imported.");
								}
								
								//Determine flags for setting CAD/CAM and SMILE DESIGN details
								boolean isCadCamCasefile = false;
								boolean isSmileDesignCasefile = false;
								if (imageInfoXML.getImageType() == 9) {
									//Binary file: remove the original attachment path
									imageAttribsXML = removeAttachmentPath(imageAttribsXML);
									
									// Binary files of subtype 130 are filed as CAD/CAM case files.
									if (imageInfoXML.getImageSubType() == 130) {
										
										isCadCamCasefile = true;
									}
								}
								
								//Check if the same file already exists for this patient in local db
								boolean imageExists = false;
								int existingImageId = 0;
								// May write the existing id and format into imageInfoXML and may
								// remove the UID attribute from imageAttribsXML.
								existingImageId = findExistingImageForUID(caseObj, uid, imageInfoXML, imagePath, imageAttribsXML);
								
								////Load the existing image from db or load from the file
								//imageAttribsXML - for fixing if image UID is taken but no matching data is found
								CDecodedImage cdimage = null;
								if (existingImageId > 0) {
									// An existing image is loaded from the database; pixel data is
									// skipped for binary files.
									cdimage = load2DImageFromDB(
											caseObj.getCPatient(), 
											existingImageId,
											//Do not load pixel data of binary files
											(imageInfoXML.getImageType() == 9));
									
									imageExists = true;
								}
								else {	
									//Image or file does not exist in db, so read it from the file
									cdimage = load2DImageFromFile(imagePath, imageInfoXML);
								}
								
								//Update updated binary file data to DB, if md5 does not match
								if (imageExists && (imageInfoXML.getImageType() == 9) && (newFile.length()>10)) {
									
									// Starts true, so any error while comparing leads to rewriting
									// the stored file. Only existing type 9 images whose incoming
									// file is longer than 10 bytes get here.
									boolean dataChanged = true;
									//Check does the incoming binary file data differ from data on DB  
									try {
										String dataMd5OnDb = m_ImagingProxy.getFileMD5OnServer(
												cdimage.getCImage().getAttrib(CImage.AT_IMAGE_PATH).getStringValue());
										String dataMd5Importing = FileTools.getMD5Checksum(newFile);
										// Equal MD5 sums (ignoring case) of the stored file and
										// the incoming file mean no upload is needed.
										if ((dataMd5OnDb != null) 
												&& (!dataMd5OnDb.isEmpty()) 
												&& dataMd5Importing != null 
												&& dataMd5OnDb.equalsIgnoreCase(dataMd5Importing)) {
											dataChanged = false;
										}
									} 
									catch (Exception ee) {
										RxLogWriter.LOG.info("Cloud import: Error determining changed BINARY file data: " + ee.getMessage());
										RxLogWriter.LOG.catching(ee);
									}
									
									if (dataChanged) {
										//Binary file (like PDF) - load file as byte array directly if needed
										byte[] newFileBytes = FileTools.readAsBytes(newFile);
										
										// Replaces the stored file data of the existing binary
										// image with the incoming bytes.
										m_ImagingProxy.updateExistingImage(cdimage.getCImage(), newFileBytes, null);
									}
								}
								
								////Update incoming cannotations/operations/attributes to contain the existing image id
								if (cdimage != null) {
									// For an existing image the incoming attributes take over the
									// ids of stored attributes of the same type; for a new image
									// the id stays 0 until the insert.
									updateAttribIdOfIncomingImageAttribs(existingImageId, imageAttribsXML);
									updateImageIdOfIncomingImageParams(existingImageId, imageParamsXML);
									
									//Make sure the cloud case id attribute exists
									ensureCloudIdAttribExists(imageAttribsXML, existingImageId, caseObj);
									
									
									//CImage import to db
									
									CImage cimageXML = cdimage.getCImage();
									cimageXML.setImageParams(imageParamsXML); //Fix possible orphan params
									cimageXML.setAttributes(imageAttribsXML); //Fix "taken" sop instance uids
									cimageXML.setImageInfo(imageInfoXML);
									
									// The incoming info, now attached to the image, is adjusted in
									// place.
									ImageInfo info = cimageXML.getImageInfo();
									info.setPatientID(patientId);  //Update the patient id to match to such patient whose case file this is
									//Log who updated this
									if (caseCreator != null) {
										info.setUpdatedBy(caseCreator.getPersonID());
									}
									 
									// Stays the existing id for reused images and becomes the new
									// id after an insert.
									int imageId = existingImageId;
									if (!imageExists) {
										//Do not return binary files to client (may be huge files like PDF, ZIP, ...)
										boolean returnImageData = (imageInfoXML.getImageType() != 9);
										
										// History id 0 before inserting; binary data is not
										// returned by the insert.
										info.setHistoryID(0);
										CImage cimage = ImageTools.insertImage(
												m_ImagingProxy, 
												caseObj.getCPatient(), 
												null, //Use same imageinfo as in cimage
												cimageXML, 
												cimageXML.getArrImage(), 
												0, 
												returnImageData);
										// The inserted image replaces the loaded one so
										// annotations and operations attach to the stored record.
										cdimage = new CDecodedImage(cimage);
										imageId = cimage.getImageID();
									} 
											
									//Must decode the image before adding cannotations
									if (cdimage.getImageType() != 9) {
										// Binary images are never decoded.
										cdimage.decode();
									}
									
									//Import annotations
									LinkedList<CAnnotation> newCannos = 
										TransferTools.importCAnnotationsCloud(m_ImagingProxy, imageId, imageExists, annoHash, caseCreator);
									// Only annotations not already on the image are kept, so
									// importing the same case twice does not double them.
									LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(cdimage.getCImage(), newCannos);
									cdimage.getCImage().setCAnnotations(cannos);
									
									//Import image operations
									LinkedList<CImageOp> newCimageOps = TransferTools.importImageOperations(
											m_ImagingProxy, imageId, imageExists, oppojos, cdimage, caseCreator);
									// Same subtraction for image operations; deleted ones are then
									// skipped.
									LinkedList<CImageOp> imageOps = TransferTools.subtractExistingImageOperations(cdimage.getCImage(), newCimageOps);
									if (imageOps != null) {
										for (CImageOp cimop : imageOps) {
											//Skip deleted operations (status 3)
											if (!(cimop.getStatus() == 3)) {
												cdimage.addImageOp(cimop, false);
											}
										}
									}
									
									//Import implants
									LinkedList<CImplant> newCImplants = 
										TransferTools.importImplants2d(
												implantPOJOs, 
												caseCreator);
									// Implants are subtracted the same way, and deleted implants
									// (status 3) are not added.
									LinkedList<CImplant> cimplants = 
										TransferTools.subtractExistingImplants2d(cdimage.getCImage(), newCImplants);

									if (cimplants != null) {
										for (CImplant cimplant : cimplants) {
											if (cimplant!=null && cimplant.getImplant()!=null 
													&& cimplant.getImplant().getStatus() != 3) {
												cdimage.getCImage().addImplant(cimplant);
											}
										}
									}
									
									
									//CImage update to db
									CImage updatedImg = m_ImagingProxy.updateImage(cdimage.getCImage());
									
									//Collect image id references to be fixed after the import
									checkImageIdReferencesInAttribs(updatedImg.getAttributes());
									// Example: sender image 57 stored locally as 1203 maps 57 to
									// 1203, so a reference with int value 57 is later rewritten to
									// 1203.
									oldToNewImageId.put(origImageId, updatedImg.getImageID());
									
									//Smile design smile photos are stored as smile design files
									if (updatedImg.isSmileDesignSmilePhotoImage()) {
										// A smile photo overrides the binary, ortho and 2D filing
										// below, but not CAD/CAM.
										isSmileDesignCasefile = true;
									}
									
									// Filing order is CAD/CAM, smile design, binary (type 9),
									// ortho (type 12), then plain 2D; the first that applies wins.
									if (isCadCamCasefile) {
										//Add it to cadcam files section
										caseObj.addCADCAMFile(updatedImg.getImageInfo());
									}
									else if (isSmileDesignCasefile) {
										//This is a special smile design case, add it to special storage
										caseObj.addSmileDesignFile(updatedImg.getImageInfo());
									}
									else if ((updatedImg.getImageType() == 9)) {
										
										caseObj.addBinaryFile(updatedImg.getImageInfo());
									}
									else if (updatedImg.getImageType() == 12) {
										caseObj.addOrthoFile(updatedImg.getImageInfo());
									}
									else {
										//This image will be ready to be shown in patient case (2D Image files)
										caseObj.add2dImage(updatedImg.getImageInfo());
									}
									
									
									//At least one image was successfully imported, so mark successful import
									importSuccessful = true;
									// importSuccessful stays true for the remaining images of the
									// run.
									RxLogWriter.LOG.info("Imported image (" + imageId + ") successfully: " + importSuccessful);
								}
								else {
									RxLogWriter.LOG.info("Cloud: New or existing Image was not found: " + imagePath);
								}
							}
							else {
								RxLogWriter.LOG.info("Cloud: Image UID not determined. 2D image data cannot be imported.");
							}
							
							//Stop after a successful import
							if (importSuccessful) {
								// After a success, the remaining UIDs of the same pojo list are
								// not imported.
								break;
							}
							
							
						}

					}
					catch (Exception er) {
						// A failing image is logged and the loop continues with the next index.
						RxLogWriter.LOG.info("Error during image import: " + er.getMessage());
						RxLogWriter.LOG.catching(er);
					}
				} // for
				
			  }
			  
			// Fix image id references in attributes
			fixImageIdReferences();
			
			
			//Refresh the image list if the same patient is open
			if (isSamePatientOpen(patientId)) {
				// The image list is refreshed on the Swing thread when the case patient is already
				// open.
				final Runnable worker = new Runnable(){
						public void run(){		
							m_ImagingServices.refreshImageListInCurrentThread(false, false);
						}
					};
					
				SwingUtilities.invokeLater(worker);
			} 
			
		}
		catch(Exception ex1) {
			// Errors here end the run, and the result reached so far is returned.
			RxLogWriter.LOG.info("Cloud 2D import error: " + ex1.getMessage());
			RxLogWriter.LOG.catching(ex1);
		}
		  
		return importSuccessful;
	}

	/**
	 * True when the canonical path of the file lies under the canonical folder. The separator
	 * appended to the prefix stops sibling names from matching: "/x/case1" does not contain
	 * "/x/case10/a". Links and ".." segments are resolved by getCanonicalPath, and an IOException
	 * gives false.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Attributes of the current 2D run whose int value holds a sender image id; null until the
	 * first 2D import, then reset at the start of each run.
	 */
	ArrayList<ImageAttrib> imageIdReferences = null;

	/**
	 * Maps sender image id to local image id for the current 2D run.
	 */
	HashMap<Integer, Integer> oldToNewImageId = null;

	private void checkImageIdReferencesInAttribs(LinkedList<ImageAttrib> imageAttribs) {
		for (ImageAttrib imAttrib : imageAttribs) {
			//Attrib types whose int value holds an image id
			if (imAttrib.getAttribType() == 1113 ||
					imAttrib.getAttribType() == 1114 ||
					imAttrib.getAttribType() == 803 ||
					imAttrib.getAttribType() == 1102 ||
					imAttrib.getAttribType() == 1105 || 
					imAttrib.getAttribType() == 625 ) { 
				// Collected without checking the value; the map lookup in fixImageIdReferences
				// decides whether a value is rewritten.
				imageIdReferences.add(imAttrib);
			}
		}
	}

	/**
	 * Rewrites each collected reference whose value is a positive sender id known to this run: a
	 * copy carrying the local id replaces the stored attribute. References to images outside this
	 * run stay as they were, and a failing update is logged and skipped.
	 */
	private void fixImageIdReferences() {

		for (ImageAttrib imAttrib : imageIdReferences) {
			try {
				int origImageId = imAttrib.getIntValue();
				
				if (origImageId>0 && oldToNewImageId != null && oldToNewImageId.containsKey(origImageId)) {
					//Fix references to the new image id
					int newImageId = oldToNewImageId.get(origImageId);
					if (newImageId > 0) {
						// Only the stored attribute changes; the collected in-memory attribute
						// keeps the sender id.
						ImageAttrib newImAttrib = new ImageAttrib(imAttrib);
						newImAttrib.setIntValue(newImageId);
						
						//Update to db
						m_ImagingProxy.updateImageAttrib(imAttrib, newImAttrib);
					}
					
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.info("Failed to fix imageId reference in imageAttrib int_value field for attrib: " + imAttrib.getAttribID());
				RxLogWriter.LOG.catching(e);
			}
		}

	}
	/**
	 * Returns the cloud case id attribute (type 105) for an image, set to this case. An incoming
	 * one from the list is reused: blank fields get the case id and create timestamp, and a value
	 * that differs from the case id (trimmed, ignoring case) is replaced. Without one, a new
	 * attribute is built and appended to the list when a list is given. The updater is the case
	 * creator or m_currentUser. Nothing is stored here; the image update or updateImageAttrib
	 * persists it. Returns null when the case or its id is missing.
	 */
	private ImageAttrib ensureCloudIdAttribExists(
			LinkedList<ImageAttrib> imageAttribsXML, int imageId,
			CCloudCase caseObj) {

		ImageAttrib cloudAttrib = null;
		
		String currentCaseId = caseObj != null ? caseObj.getCaseId() : null;
		CUser caseCreator = caseObj != null ? caseObj.getCaseCreator() : null;
		caseCreator = caseCreator != null ? caseCreator : m_currentUser;
		
		if(caseObj == null || currentCaseId == null){
			RxLogWriter.LOG.info("Exception: Cloud case id cannot be determined...");
			return null;
		}
		
		if(imageAttribsXML != null){
			for(ImageAttrib imAttrib : imageAttribsXML){
				// attrib type 105 holds the cloud case id
				if (imAttrib.getAttribType() == 105) {
					cloudAttrib = imAttrib;
					if(cloudAttrib.getStringValue() == null || cloudAttrib.getStringValue().isEmpty())
						cloudAttrib.setStringValue(currentCaseId);
					// A zero timestamp gets the case's create timestamp.
					if(cloudAttrib.getDoubleValue() == 0)
						cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
					break;
				}
			}
		}

		if (cloudAttrib == null) {
			RxLogWriter.LOG.info("Cloud id attrib was not found in xml, generating a new one...");
			
			cloudAttrib = new ImageAttrib();
			cloudAttrib.setAttribType(105);
			// Only a new attribute gets the image id; a reused one keeps the id it already had.
			cloudAttrib.setImageID(imageId);
			cloudAttrib.setStringValue(currentCaseId);
			cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
			// Without a list, only the returned attribute carries the value, and the caller has to
			// store it.
			if(imageAttribsXML != null)
				imageAttribsXML.add(cloudAttrib);
		} else {
			String incomingCloudAttribId = cloudAttrib.getStringValue();
			if(incomingCloudAttribId == null || incomingCloudAttribId.isEmpty()){
				cloudAttrib.setStringValue(currentCaseId);
				cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
				RxLogWriter.LOG.info("Cloud id attrib str value was missing...");
			}
			else if (incomingCloudAttribId.trim().equalsIgnoreCase(currentCaseId) == false) {
				// Example: " case-A " compared with "case-A" matches after trimming and is kept;
				// "case-B" is replaced.
				cloudAttrib.setStringValue(currentCaseId);
				cloudAttrib.setDoubleValue(caseObj.getCreateTimestamp());
				RxLogWriter.LOG.info("Cloud id attrib str value was not current case ID. Replacing...");
			}
		}
		
		if(caseCreator != null) cloudAttrib.setUpdatedBy(caseCreator.getPersonID());

		return cloudAttrib;
	}

	/**
	 * Set while open2dImages runs and cleared by a background thread OPEN_IMAGE_DELAY ms later, so
	 * further open2dImages calls within that time are ignored.
	 */
	boolean updatingImageView = false;

	/**
	 * Milliseconds.
	 */
	static final long OPEN_IMAGE_DELAY = 5000;

	/**
	 * Opens one image of the case patient.
	 */
	public void open2dImages(CCloudCase caseObj, int imageId) {
		open2dImages(caseObj.getCPatient(), imageId);
	}

	/**
	 * Wraps one id into a list; a non-positive id leads to no image being selected.
	 */
	@Override
	public void open2dImages(CPatient casePatient, int imageId) {

		ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
		imagesIDsToOpen.add(imageId);
		open2dImages(casePatient, imagesIDsToOpen);
	}

	@Override
	public void open2dImages(CPatient casePatient,
			ArrayList<Integer> imagesIDsToOpen) {

		// These early returns happen before the guard is taken, so they do not start the delay
		// thread.
		if (m_isLabApp) {
			return;
		}

		if (updatingImageView) {
			RxLogWriter.LOG.info("2D image open delay after previous opening: " + OPEN_IMAGE_DELAY);
			return;
		}

		if (casePatient == null) {
			RxLogWriter.LOG.info("ERROR cannot open requested patient, p data was null");
			return;
		}

		updatingImageView = true;

		try {
			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

			boolean refresh = false;

			// Only a patient that is not open yet is loaded, and the call waits for its image
			// list.
			if (isSamePatientOpen(casePatient)) {
				refresh = true;
			} else {
				boolean canChangeModule = loadPatientWithImages(casePatient,
						true);

				// A busy panel keeps the current patient; returning here still runs finally, so
				// the cursor is reset and the delay starts.
				if (!canChangeModule) {
					JOptionPane.showMessageDialog(m_MainFrame,
							ResApp.MSG_MODULE_BUSY,
							ResApp.T_CANT_CHANGE_MODULE,
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			LinkedList<ImageInfo> imagesToOpen = new LinkedList<ImageInfo>();

			for (Integer imageId : imagesIDsToOpen) {
				// Non-positive ids are skipped; the stubs carry only the id.
				if (imageId > 0) {
					ImageInfo imInfo = new ImageInfo();
					imInfo.setImageID(imageId);
					imagesToOpen.add(imInfo);
				}
			}
			m_ImagingServices.setSelectedWithImages(imagesToOpen);

			// A freshly loaded patient already has a new image list, so only an already open
			// patient needs the refresh, which keeps its old list entries.
			if (refresh) {
				boolean flushOldImageList = false;
				m_ImagingServices.refreshImageList(flushOldImageList);
			}
		} catch (Exception ee) {
			RxLogWriter.LOG.info("Exception while trying to open image (method 2): "
					+ ee.getMessage());
			RxLogWriter.LOG.catching(ee);
		} finally {
			// re-enable opening only after the delay has passed
			Thread enableOpenThread = new Thread() {

				public void run() {
					try {
						Thread.sleep(OPEN_IMAGE_DELAY);
					} catch (InterruptedException e) {
						RxLogWriter.LOG.catching(e);
					}
					updatingImageView = false;
				}
			};

			// The delay thread starts after every attempt that took the guard, whether or not it
			// succeeded.
			enableOpenThread.start();

			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public void openPatient(CPatient cpatient) {

		// Acts only when no patient or a different patient is open. On the JavaFX thread it starts
		// loading the patient's images into a placeholder pane and selects the patient; unlike
		// loadPatientWithImages, it neither waits nor calls setActivePatient.
		CPatient currPatient = m_App.getCurrentPatient();

		if (currPatient == null
				|| currPatient.getPersonID() != cpatient.getPersonID()) {
			
			Platform.runLater(() -> {
				IPatientModule pats = m_App.getServiceProvider(IPatientModule.class);
				IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();

				Label load_label = new Label("Loading Preview...");
				VBox vb = new VBox(load_label);

				ppfx.startImageLoading(vb, cpatient);

				ppfx.selectPatient(cpatient, null, true, null);

			});
		}
	}

	/**
	 * Imports the 3D part: the main volume or ortho record via importOrLoad3DData, then ProFace or
	 * OBJ models tied to it, binary attachments, separate surface models and CAD/CAM case models.
	 * The main image is updated and filed as ortho (type 12) or 3D, and separate models are filed
	 * as STL images. Inner steps catch their own errors, so the result is true unless an exception
	 * escapes to this level and does not reflect whether each step imported anything.
	 */
	private synchronized boolean process3DContentImport(CCloudCase caseObj) {
		boolean importSuccessful = false;
		try {
			
			CloudContent3D cCont = caseObj.getContent3D();

			LinkedList<ImageAttrib> imageAttribsXML = cCont.getImageAttribs();
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash = cCont.getAnnotations();
			Hashtable<String, Integer> relatedSurfaceModels = cCont.getRelatedSurfaceModels();
			Hashtable<String, Integer> binaryAttachments = cCont.getBinaryAttachments();
			Hashtable<String, Integer> separateSMs = cCont.getSeparateSMs();
			Hashtable<String, double[]> separateSTLsOrigOrients = cCont.getSeparateSMsOrigOrients();
			Hashtable<String, String> separateSMsAttachments = cCont.getSeparateSMsAttachments();
			Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations = cCont.getSeparateSMsAnnotations();
			Hashtable<String, String> listOfCadcamCases = cCont.getCadcamCaseFiles();

			
			ImageInfo imageInfoXML = cCont.getImageInfo();

			// Without a main image info, the volume, its related models and its attachments are
			// all skipped.
			if (imageInfoXML != null) {
				
				// The sender's id of the main image selects the related models below and names the
				// attachment subfolder.
				int origImageId = imageInfoXML.getImageID();
				imageInfoXML.setImageID(0);

				// Null when the volume could not be found or loaded; the related models are still
				// processed.
				CImage cimage = importOrLoad3DData(caseObj, imageInfoXML, imageAttribsXML, cCont, annoHash);

				if(relatedSurfaceModels != null && relatedSurfaceModels.size() > 0){
					try{
						String casePath = CloudTools.getExtractFolder(caseObj.getCaseId());
						for(String fileName : relatedSurfaceModels.keySet()){
							int currentImageId = relatedSurfaceModels.get(fileName);
							// Only models mapped to this main image are imported here.
							if(currentImageId == origImageId){
								String suffix = "";
								// The suffix is the text after the last dot; for example,
								// "face.scan.obj" gives "obj", and a name without a dot gives an
								// empty suffix that matches no branch.
								String[] nameParts = fileName.split("\\.");
								if(nameParts.length > 1) suffix = nameParts[nameParts.length-1];
								if(suffix != null){
									File proFile = new File(casePath + fileName);
									if(isInsideFolder(casePath, proFile) && proFile.exists() && proFile.isFile()){
										
										CImage importedProface = null;
										
										if (suffix.equalsIgnoreCase("pro"))
											importedProface = m_ImagingServices3D.importProFaceImage(proFile, caseObj.getCPatient());
										else if (suffix.equalsIgnoreCase("obj")) {
											// OBJ models are imported as files and then marked as
											// mapped to the CBCT volume.
											importedProface = m_ImagingServices3D.onImportOBJFile(proFile, null, null, false, caseObj.getCPatient());
											if(importedProface != null)
												ImportTools.markProfaceModelMappedToCBCT(importedProface, m_ImagingProxy);
										}
										
										// Each imported model gets the case id attribute, an
										// enabled overlay on the volume when there is one, and its
										// annotations.
										if( importedProface != null ) {
											importProfaceOverlayAndSetAnnotations(caseObj, separateSMsAnnotations, 	cimage, importedProface, fileName);
										}
									}
									else{
										// An STL that is not handled here is expected to arrive
										// through the separate-model import.
										if(cimage != null && suffix.equalsIgnoreCase("stl"))
											RxLogWriter.LOG.info("Cloud import STL - all should be done already: " + fileName);
									}
								}
							}
						}
					} catch(Exception e){
						RxLogWriter.LOG.info("Related surface model import failed: " + e.getMessage());
						RxLogWriter.LOG.catching(e);
					}
				}
				
				// Attachments live in a subfolder named after the sender's image id, for example
				// <extract folder>57.
				String binAttachmentsDir = CloudTools.getExtractFolder(caseObj.getCaseId()) + origImageId;
				
				for(String binAttachmentFileName : binaryAttachments.keySet()){
					int binAttachmentType = binaryAttachments.get(binAttachmentFileName);
					// Each attachment is saved against the main image; the same image object comes
					// back, with the attachment attribute replaced when the save worked.
					cimage = importBinaryAttachment(binAttachmentsDir, binAttachmentFileName, cimage, binAttachmentType, caseObj.getCaseCreator());
				}
				
				if(cimage != null){
					// Persists the attributes added above.
					m_ImagingProxy.updateImage(cimage);
					
					if(cimage.getImageInfo().getImageType() == 12)
						caseObj.addOrthoFile(cimage.getImageInfo());
					else
						caseObj.add3dImageId(cimage.getImageInfo());
				}
				
			}
			
			ArrayList<CImage> stlCImages = new ArrayList<CImage>();
			
			// Separate models are imported even when there is no main image.
			if(separateSMs != null && separateSMs.size() > 0){

				// The 3D services must know the patient before the separate models are imported.
				m_ImagingServices3D.setPatient(caseObj.getCPatient());

				stlCImages = importSurfaceModels(caseObj, separateSMs,
						separateSTLsOrigOrients,
						separateSMsAttachments,
						separateSMsAnnotations);
				
			}
			if(listOfCadcamCases != null && listOfCadcamCases.size() > 0) {
				try {
					// A CAD/CAM failure is logged and does not change the result.
					importCadCamSTLsAndOrders(listOfCadcamCases, caseObj);					
				} catch (Exception ec) {
					RxLogWriter.LOG.info("Cloud ERROR: process CAD/CAM models error: " + ec.getMessage());
					RxLogWriter.LOG.catching(ec);
				}
			}
			for(CImage stlImage : stlCImages) {
				caseObj.addSTLImage(stlImage.getImageInfo());
			}
			importSuccessful = true;
		} catch (Exception ex) {
			RxLogWriter.LOG.info("Cloud ERROR: process 3d dl error: " + ex.getMessage());
			RxLogWriter.LOG.catching(ex);
		}
		return importSuccessful;
	}

	/**
	 * Tags an imported ProFace or OBJ model with the case id attribute, enables its overlay on the
	 * volume, and imports the annotations stored for its file name.
	 */
	private void importProfaceOverlayAndSetAnnotations(CCloudCase caseObj, Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations,
			CImage cimage, CImage importedProface, String fileName) {
		ImageAttrib cloudAttrib = ensureCloudIdAttribExists(null, importedProface.getImageID(), caseObj);
		try {
			// Stored with no previous attribute; the attribute is set on the model even when
			// storing failed.
			if(cloudAttrib != null)
				cloudAttrib = m_ImagingProxy.updateImageAttrib(null, cloudAttrib);
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		importedProface.replaceAttribute(cloudAttrib);
		
		// The overlay is set up only when the main volume exists.
		if(cimage != null){
			CUser caseCreator = caseObj.getCaseCreator();
			caseCreator = caseCreator != null ? caseCreator : m_currentUser;
			setProfaceOverlayEnabled(cimage, importedProface, caseCreator);
		}
		if(separateSMsAnnotations != null){
			try{
				// Annotations are looked up by the related model's file name.
				Hashtable<Annotation, LinkedList<AnnotationVertex>> smAnnos = separateSMsAnnotations.get(fileName);
				if(smAnnos != null && smAnnos.isEmpty() == false){
							
					boolean existingImage = false;
							
					// existingImage false regenerates the annotations, and existing ones are
					// subtracted next so they are not doubled.
					LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud(m_ImagingProxy, importedProface.getImageID(), existingImage, smAnnos, caseObj.getCaseCreator());
					LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations(importedProface, newCannos);
								
					importedProface.setCAnnotations(cannos);

					// Stores the model with its new annotations.
					m_ImagingProxy.updateImage(importedProface);
				}

			} catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	@Override
	public void openOrthoCase(CPatient cpatient, ArrayList<Integer> orthoCases) {
		
		// Ortho cases are opened through the model analyzer path.
		openModelAnalyzerModule(cpatient, orthoCases);
	}

	@Override
	public void open3dCaseImage(CCloudCase caseObj) {

		// When the case holds no CImage objects, the first ids of the 3D and STL id lists are used
		// instead.
		CImage cimage3d = caseObj.getImage3D();
		LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
		CPatient cpatient = caseObj.getCPatient();

		if (cimage3d == null && (surfaceModels == null || surfaceModels.isEmpty())) {
			// fallback for missing cimage objects
			int img3dId = caseObj.getImageIDs3d() != null && !caseObj.getImageIDs3d().isEmpty() ? caseObj.getImageIDs3d().get(0) : 0;
			int surfModelId = caseObj.getImageIDsSTL() != null && !caseObj.getImageIDsSTL().isEmpty() ? caseObj.getImageIDsSTL().get(0) : 0;

			open3dCaseImageById(img3dId, surfModelId, cpatient);
		}
		else
			open3dCaseImage(cimage3d, surfaceModels, cpatient);
	}

	@Override
	public void open3dCaseImage(CImage cimage3dOrModel, LinkedList<CImage> surfaceModels,
			CPatient cpatient) {

		if (m_isLabApp) {
			return;
		}

		try {
			// The volume is preferred; the first surface model is opened only when there is no
			// volume.
			if (((surfaceModels != null && surfaceModels.size() > 0) || cimage3dOrModel != null) && cpatient != null) {
				if (cimage3dOrModel != null){
					int imageId = cimage3dOrModel.getImageID();
					open3dCaseImageById(imageId, 0, cpatient);
				}
				else if (surfaceModels != null && surfaceModels.size() > 0){
					int imageId = !surfaceModels.isEmpty() ? surfaceModels.getFirst().getImageID() : 0;
					if(imageId > 0)
						open3dCaseImageById(0, imageId, cpatient);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Cloud 3D import, patient open error: "
					+ e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Opens the volume when img3dId is positive, otherwise the surface model. A patient that is
	 * not open yet is loaded first, and the call waits for its image list; a busy panel shows a
	 * message and nothing opens. The stub info carries only the id and type (plus subtype for
	 * volumes) and is passed to openImage. The cursor is always reset in finally.
	 */
	public void open3dCaseImageById(int img3dId, int surfModelId, CPatient cpatient) {
		if (m_isLabApp) {
			return;
		}

		try {

			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if ((img3dId > 0 || surfModelId > 0) && cpatient != null) {

				if (!isSamePatientOpen(cpatient)) {

					boolean canChangeModule = loadPatientWithImages(cpatient,
							true);

					if (!canChangeModule) {
						JOptionPane.showMessageDialog(m_MainFrame,
								ResApp.MSG_MODULE_BUSY,
								ResApp.T_CANT_CHANGE_MODULE,
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}

				if (img3dId > 0) {
					ImageInfo image = new ImageInfo();
					image.setImageID(img3dId);
					image.setImageType(CImage.TYPE_CBCT);
					image.setImageSubType(CImage.IST_3D_IMAGE);
					m_App.openImage(image);
				}
				else if(surfModelId > 0){
					ImageInfo image = new ImageInfo();
					image.setImageID(surfModelId);
					image.setImageType(CImage.TYPE_SURFACE_SCAN);
					m_App.openImage(image);
				}
			} else {
				RxLogWriter.LOG.info("Unable to open image 3d: " + img3dId + ", model:" + surfModelId);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("3D Cloud file open exception, image: " + img3dId + ", model:" + surfModelId);
			RxLogWriter.LOG.catching(e);
		} finally {
			if (m_MainFrame != null)
				m_MainFrame.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * A null patient never counts as open.
	 */
	private boolean isSamePatientOpen(CPatient cpatient) {
		if (cpatient == null)
			return false;

		int patientId = cpatient.getPersonID();
		return isSamePatientOpen(patientId);
	}

	/**
	 * Compares person ids with the application's current patient.
	 */
	private boolean isSamePatientOpen(int patientId) {
		CPatient currPatient = m_App.getCurrentPatient();
		if (currPatient != null && currPatient.getPersonID() == patientId) {
			RxLogWriter.LOG.info("The same patient was already open " + patientId);
			return true;
		}
		return false;
	}

	/**
	 * Starts loading the patient's image list in the JavaFX panel and makes the patient active.
	 * When waitForLoadToFinish is set, it joins the loader and then polls canClose every 500 ms,
	 * at most 20 times (about 10 s). The result is that last canClose value, or true when not
	 * waiting. The patient is made active even when the panel could not close, and the file list
	 * is always refreshed.
	 */
	protected boolean loadPatientWithImages(CPatient cpatient,
			boolean waitForLoadToFinish) {
		IPatientModule pats = m_App
				.getServiceProvider(IPatientModule.class);

		IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();

		Label load_label = new Label("Loading Preview...");
		VBox vb = new VBox(load_label);

		Thread image_loader = ppfx.startImageLoading(vb, cpatient);

		boolean canChangeModule = true;

		if (waitForLoadToFinish) {
			try {
				image_loader.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}

			canChangeModule = ppfx.canClose();

			// poll until the panel can close, at most 20 times
			int waitIter = 0;
			while (canChangeModule == false && waitIter < 20) {
				RxLogWriter.LOG.info("Wait while images list loading... " + waitIter);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}

				canChangeModule = ppfx.canClose();

				waitIter++;
			}

			if (canChangeModule == false) {
				RxLogWriter.LOG.info("Load images triggered from CM did not finish in time...");
			}
		}

		if (!isSamePatientOpen(cpatient)) {
			m_App.setActivePatient(cpatient);
		}

		try {
			IFiles files = m_App.getServiceProvider(IFiles.class);
			files.updateImageList();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		return canChangeModule;
	}
    // Makes the ProFace overlay of the volume visible, creating the overlay if the volume has no overlays.
    private void setProfaceOverlayEnabled( CImage volyme, CImage profaceCimage, CUser caseCreator )
    {
        try
        {
            LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays( volyme.getImageID() );

            // When overlays exist, only type 1 overlays pointing at this ProFace image are
            // changed; if none points at it, no overlay is created.
            if ( overlays != null && overlays.size() > 0 )
            {
                for ( Overlay overlay : overlays )
                {
                    if ( overlay.getType() == 1 && profaceCimage.getImageID() == overlay.getPfImageID() )
                    {
                        Overlay enabledOverlay = new Overlay( overlay );
                        // setEnabled(2) replaces the whole value: for example, 1 becomes 2, while
                        // 3 already has bit 2 and stays unchanged.
                        if ( ( enabledOverlay.getEnabled() & 2 ) != 2 )
                        {
                            enabledOverlay.setEnabled( 2 );

                            if ( caseCreator != null )
                                enabledOverlay.setUpdatedBy( caseCreator.getPersonID() );
                            else
                                enabledOverlay.setUpdatedBy( 0 );

                            enabledOverlay.setUpdatedTime( 0 );
                            enabledOverlay.setUpdatedDate( 0 );

                            // The update receives both the stored overlay and the changed copy.
                            m_ImagingProxy.updateOverlay( overlay, enabledOverlay );
                        }
                    }
                }
            }
            else
            {
                // Position and rotation come from the ProFace image's offset attributes and are
                // 0.0 when missing.
                double x = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_X, 0.0 );
                double y = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_Y, 0.0 );
                double z = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_Z, 0.0 );

                double rot_x = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_X, 0.0 );
                double rot_y = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_Y, 0.0 );
                double rot_z = profaceCimage.getDoubleAttrib( CImage.AT_PF_OFFSET_ROT_Z, 0.0 );

                Overlay enabledOverlay = new Overlay();
                enabledOverlay.setImageID( volyme.getImageID() );
                enabledOverlay.setType( 1 );
                enabledOverlay.setEnabled( 2 );
                enabledOverlay.setName( profaceCimage.getImageDateTime() );
                enabledOverlay.setGeometryPath( "" );
                enabledOverlay.setTexturePath( "" );
                // 1 - 0.5 gives 0.5.
                enabledOverlay.setTransparency( 1 - 0.5 );
                enabledOverlay.setPfImageID( profaceCimage.getImageID() );

                enabledOverlay.setX( x );
                enabledOverlay.setY( y );
                enabledOverlay.setZ( z );

                enabledOverlay.setRotX( rot_x );
                enabledOverlay.setRotY( rot_y );
                enabledOverlay.setRotZ( rot_z );

                Color color = new Color( 0, 128, 255 );
                // Packs the colour as 0xRRGGBB: (0 << 16) | (128 << 8) | 255 = 33023, which is
                // 0x0080FF.
                int rgb = ( ( color.getRed() & 0xFF ) << 16 ) | ( ( color.getGreen() & 0xFF ) << 8 ) | ( color.getBlue() & 0xFF );
                enabledOverlay.setColor( rgb );

                m_ImagingProxy.insertOverlay( enabledOverlay );
            }
        }
        catch ( Exception e )
        {
            // Errors are only logged, and the import carries on without the overlay.
            RxLogWriter.LOG.info( "Error setting proface visible: " + e.getMessage() );
        }
    }

    /**
     * Returns the CImage of the case's main 3D item. The file <extract folder><UID>.<format> is
     * used, or else the only file with that extension (dcm when none is given) in the folder. An
     * existing database image with the same UID is reused when it loads; otherwise the file is
     * loaded through DicomImportMediator, and an ortho-only record (type 12) becomes a CImage
     * without data. New images are inserted without returning pixel data, then the rest of the 3D
     * content is imported through TransferTools. Returns null when the UID is missing, the path
     * leaves the extract folder, or nothing could be loaded.
     */
    public CImage importOrLoad3DData( CCloudCase caseObj, ImageInfo imageInfoXML, LinkedList<ImageAttrib> imageAttribsXML, CloudContent3D cCont, Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash )
            throws Exception, RemoteException
    {
        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        String uid = findImageInstanceUID( imageAttribsXML );

        if ( uid != null && !uid.isEmpty() )
        {
            String imagePath = CloudTools.getExtractFolder( caseObj.getCaseId() ) + uid + "." + imageInfoXML.getImageFormat();
            File newFile = new File( imagePath );

            // A UID that resolves outside the extract folder stops the 3D import.
            if ( !isInsideFolder( CloudTools.getExtractFolder( caseObj.getCaseId() ), newFile ) )
            {
                RxLogWriter.LOG.info( "Cloud: 3D file is not located in the extract folder. No 3D volume imported: " + imagePath );
                return null;
            }

            if ( newFile == null || !newFile.exists() )
            {
                File imFolder = newFile.getParentFile();

                // The fallback searches the folder that should have held the expected file.
                if ( imFolder.isDirectory() )
                {
                    String extension = ( imageInfoXML.getImageFormat() == null || imageInfoXML.getImageFormat().isEmpty() ? "dcm" : imageInfoXML.getImageFormat() );
                    LinkedList<String> dcmFiles = FileTools.findFileNamesFromFolder( imFolder, extension, true ); // .dcm

                    // The fallback applies only with exactly one match; for example, two .dcm
                    // files leave the expected name in use.
                    if ( dcmFiles != null && dcmFiles.size() == 1 )
                    {
                        String origName = newFile != null ? newFile.getName() : "N/A";
                        imagePath = dcmFiles.getFirst();
                        newFile = new File( imagePath );
                        RxLogWriter.LOG.info( "Cloud: Expected name ambiguous '" + origName + "', but found one dcm in package contents. Continuing importing " + newFile.getName() );
                    }
                }

                if ( newFile == null || !newFile.exists() )
                    RxLogWriter.LOG.info( "Cloud: No 3D file detected." );
            }

            boolean isExistingImage = false;

            // Check if the image is found also from database. If no volume file is attached, exit.
            int existingImageId = findExistingImageForUID( caseObj, uid, imageInfoXML, imagePath, imageAttribsXML );

            CDecodedImage cdimage = null;

            if ( existingImageId > 0 )
            {
                // If the existing image does not load, the file is used instead and, since
                // isExistingImage stays false, inserted as a new image.
                cdimage = load3DImageFromDB( existingImageId, caseObj.getCPatient() );

                if ( cdimage != null )
                    isExistingImage = true;
                else if ( imageInfoXML.getImageType() != 12 ) // proface overlay only does not import any cdimage
                {
                    IDicomImportMediator dicomImporter = new DicomImportMediator();
                    cdimage = dicomImporter.load3DImageFromFile( imagePath );
                }
            }
            else
            {
                if ( imageInfoXML.getImageType() != 12 ) // proface overlay only does not import any cdimage
                {
                    IDicomImportMediator dicomImporter = new DicomImportMediator();
                    cdimage = dicomImporter.load3DImageFromFile( imagePath );
                }
            }

            CImage contentCImage = null;

            // No cdimage and no imported file in case of proface overlay clinks only
            if ( imageInfoXML.getImageType() == 12 )
            {
                // Type 12 is built from the info alone.
                contentCImage = new CImage( imageInfoXML, null );
            }
            else if ( cdimage != null )
            {
                contentCImage = cdimage.getCImage();
            }
            else
            {
                RxLogWriter.LOG.info( "Cloud: 3D file was not found from DB or file: " + imagePath + "." );
                return null;
            }

            // Fix/add cloud ID attribute if needed
            ensureCloudIdAttribExists( imageAttribsXML, existingImageId, caseObj );

            // Import
            contentCImage.setImageInfo( imageInfoXML );
            // The image is assigned to the case patient, whatever patient the package names.
            contentCImage.getImageInfo().setPatientID( caseObj.getPatientId() );

            // Update/insert image to database only if not really an existing image
            if ( !isExistingImage )
            {
                // Set the history id to default and insert the image.
                boolean returnImageData = false;
                // History id 0 and the case creator as updater before inserting.
                contentCImage.getImageInfo().setHistoryID( 0 );
                if ( caseCreator != null )
                    contentCImage.getImageInfo().setUpdatedBy( caseCreator.getPersonID() );
                contentCImage = ImageTools.insertImage( m_ImagingProxy, caseObj.getCPatient(), null, contentCImage, contentCImage.getArrImage(), 0, returnImageData );
            }

            // Import the rest of the data related with the 3D image and return imported image data.
            String inputFolder = CloudTools.getExtractFolder( caseObj.getCaseId() );
            int sleepCount = 0;
            // Waits in 2 s steps until the 3D services have a user; the loop has no limit.
            while ( m_ImagingServices3D.getCUser() == null )
            {
                Thread.sleep( 2000 );
                sleepCount++;
                RxLogWriter.LOG.info( "Finish user init before continuing import... " + sleepCount );
            }
            HashMap<CImageContent, Integer> opStepContentToImportedImageMap = new HashMap<CImageContent, Integer>();
            HashMap<Integer, Integer> surfIdFixMap = new HashMap<Integer, Integer>();
            IDicomImportMediator dicomImporter = new DicomImportMediator();
            // Imports the remaining content of the 3D item into the stored image and returns the
            // result.
            contentCImage = TransferTools.importCImageContentsRecursively( dicomImporter, m_ImagingProxy, contentCImage, false, null, cCont, inputFolder, caseObj.getCPatient(), opStepContentToImportedImageMap, isExistingImage, caseCreator, surfIdFixMap, false );

            return contentCImage;
        }
        else
        {
            RxLogWriter.LOG.info( "Cloud: Image UID not determined. No 3D volume imported." );
            return null;
        }
    }

    /**
     * Imports the separately listed surface models. Files prefixed ALT_ and files outside the
     * extract folder are skipped. Subtypes 100 and 110 go through the ProFace importer; everything
     * else goes through import3dModel, optionally from a .ply or .obj attachment. Each imported
     * model gets its annotations, its stored orientation, the case id attribute and an image
     * update. Failures are logged per file, and that file is skipped.
     */
    private ArrayList<CImage> importSurfaceModels( CCloudCase caseObj, Hashtable<String, Integer> surfaceModelFileNamesAndTypes, Hashtable<String, double[]> separateSTLsOrigOrients, Hashtable<String, String> separateSTLsAttachments, Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations )
    {
        ArrayList<CImage> cimages = new ArrayList<>();
        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        String path = CloudTools.getExtractFolder( caseObj.getCaseId() );
        for ( String fileName : surfaceModelFileNamesAndTypes.keySet() )
        {
            if ( fileName.startsWith( "ALT_" ) )
            {
                continue; // files with ALT_ prefix are not imported as separate models
            }
            try
            {
                // Model file names are relative to the extract folder.
                File file = new File( path + fileName );

                if ( !isInsideFolder( path, file ) )
                {
                    RxLogWriter.LOG.info( "Cloud: Skipping model file outside of package folder: " + fileName );
                    continue;
                }

                CImage cim = null;

                // Handle ProFace data
                Integer imageSubType = surfaceModelFileNamesAndTypes.get( fileName );
                // The file's subtype is the table value for this file name.
                if ( imageSubType == 100 || imageSubType == 110 )
                {
                    cim = m_ImagingServices3D.importProFaceImage( file, caseObj.getCPatient() );
                    // listUnimportedData later matches models by this recorded file name.
                    cim.replaceAttribute( CImage.AT_IMPORTED_FILE_ORIG_NAME, file.getName() );
                }
                else
                {
                    String attachmentName = separateSTLsAttachments.get( fileName );

                    // A .ply or .obj attachment inside the extract folder replaces the listed file
                    // as the model source.
                    if ( attachmentName != null && !attachmentName.isEmpty() && ( attachmentName.endsWith( ".ply" ) || attachmentName.endsWith( ".obj" ) ) )
                    {
                        File attachmentFile = new File( path + attachmentName );
                        if ( isInsideFolder( path, attachmentFile ) )
                        {
                            RxLogWriter.LOG.info( "Loading model file from 'attachments' instead of STLs: " + attachmentName );
                            file = attachmentFile;
                        }
                        else
                        {
                            RxLogWriter.LOG.info( "Cloud: Ignoring attachment outside of package folder: " + attachmentName );
                        }
                    }

                    // Subtype 600 imports with surface type 8 and source 7; any other subtype
                    // imports with 4 and 3.
                    int surfaceType = imageSubType == 600 ? 8 : 4;
                    Optional<Integer> source = imageSubType == 600 ? Optional.of( 7 ) : Optional.of( 3 );
                    cim = ImportTools.import3dModel( m_App, caseObj.getCPatient(), file, surfaceType, null, null, source );
                }

                if ( cim != null )
                {
                    try
                    {
                        Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations = separateSMsAnnotations.get( fileName );

                        // During cloud import, always force regenerating cannos and clean up existing cannos manually after that.
                        boolean existingImage = false;

                        // existingImage false regenerates annotations, and existing ones are
                        // subtracted afterwards.
                        LinkedList<CAnnotation> newCannos = TransferTools.importCAnnotationsCloud( m_ImagingProxy, cim.getImageID(), existingImage, annotations, caseCreator );
                        LinkedList<CAnnotation> cannos = TransferTools.subtractExistingCAnnotations( cim, newCannos );
                        cim.setCAnnotations( cannos );
                    }
                    catch ( Exception e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }

                    String attachmentName = separateSTLsAttachments.get( fileName );

                    double[] origOrient = separateSTLsOrigOrients.get( fileName );

                    if ( origOrient != null && origOrient.length > 0 )
                    {
                        // Matrix4d reads the array as 16 row-major values.
                        Matrix4d matrix = new Matrix4d( origOrient );
                        cim.setOrientationMatrix( matrix );
                    }

                    // Fix/add cloud ID attribute if needed
                    ImageAttrib cloudAttrib = ensureCloudIdAttribExists( null, cim.getImageID(), caseObj );

                    try
                    {
                        // Stored with no previous attribute.
                        if ( cloudAttrib != null )
                            cloudAttrib = m_ImagingProxy.updateImageAttrib( null, cloudAttrib );
                    }
                    catch ( RemoteException e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }
                    catch ( Exception e )
                    {
                        RxLogWriter.LOG.catching( e );
                    }

                    // Add the cloud attribute if it exists/was created and update image.
                    cim.replaceAttribute( cloudAttrib );

                    try
                    {
                        cim = m_ImagingProxy.updateImage( cim );
                    }
                    catch ( Exception e1 )
                    {
                        RxLogWriter.LOG.catching( e1 );
                    }

                    // Added even when the update failed, in which case the model from before the
                    // update is listed.
                    cimages.add( cim );
                }
            }
            catch ( Exception ee )
            {
                RxLogWriter.LOG.info( "Error importing sep surface model: " + ee.getMessage() );
                RxLogWriter.LOG.catching( ee );
            }
        }

        return cimages;
    }

    // Crop file suffix (for example ".stl") without breaking possible dots in the name part,
    // for example "model.pf.stl"
    private static String getFilenameWithoutSuffix( String filenameWithSuffix )
    {
        String nameWithoutSuffix = filenameWithSuffix;

        int dotIndex = filenameWithSuffix.lastIndexOf( "." );
        // A name whose only dot is the first character, such as ".stl", or one without any dot
        // comes back unchanged.
        if ( dotIndex > 0 )
            nameWithoutSuffix = filenameWithSuffix.substring( 0, dotIndex );

        return nameWithoutSuffix;
    }

    /**
     * Stores one attachment file for the target image and replaces the matching attribute on it.
     * The file is path + separator + name and must lie inside path. A read failure leaves the byte
     * array null, which is still passed to the save call. The save is recorded under the current
     * user; the case creator is then set as updater only on the returned attribute object.
     */
    private CImage importBinaryAttachment( String path, String attachmentName, CImage targetImage, int attribType, CUser caseCreator )
    {
        File attachmentFile = new File( path + FileTools.getFileSeparator() + attachmentName );

        if ( !isInsideFolder( path, attachmentFile ) )
        {
            RxLogWriter.LOG.info( "CloudManagementTabPanel: cloud attachment outside of package folder: " + attachmentName );
            // Returns the image unchanged, so the caller keeps using it.
            return targetImage;
        }

        if ( attachmentFile != null && attachmentFile.exists() && attachmentFile.isFile() )
        {
            byte[] attributeFileArr = null;
            try
            {
                attributeFileArr = FileTools.readAsBytes( attachmentFile );
            }
            catch ( IOException e )
            {
                RxLogWriter.LOG.info( "CloudManagementTabPanel: failed to read cloud attachment binary file: " + e.getMessage() );
            }
            try
            {
                ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile( m_App.getCurrentUser().getPersonID(), targetImage, attribType, attributeFileArr );
                if ( attrib != null )
                {
                    if ( caseCreator != null )
                        attrib.setUpdatedBy( caseCreator.getPersonID() );

                    targetImage.replaceAttribute( attrib );
                }
            }
            catch ( Exception e )
            {
                RxLogWriter.LOG.info( "CloudManagementTabPanel: failed to save cloud attachment binary file: " + e.getMessage() );
            }
        }
        return targetImage;
    }

    /**
     * Imports the 3D models of Cad/Cam cases sent through the cloud.
     * 
     * @param listOfCadcamCases Hashtable with the UUIDs of the Cad/Cam case images as keys and the case archive file names as values.
     * @param caseObj the cloud case being imported
     */
    private void importCadCamSTLsAndOrders( Hashtable<String, String> listOfCadcamCases, CCloudCase caseObj )
    {
        CPatient cpatient = caseObj.getCPatient();
        String path = CloudTools.getExtractFolder( caseObj.getCaseId() );

        CUser caseCreator = caseObj.getCaseCreator();
        caseCreator = caseCreator != null ? caseCreator : m_currentUser;

        // Each key is the UUID of a CAD/CAM case image that must already exist for this patient;
        // when it is not found, the entry is skipped.
        for ( String imageUUID : listOfCadcamCases.keySet() )
        {
            // Find the already imported image of this cadcam case
            CImage existingCadcamCaseImage = findExistingImageByUUID( imageUUID, cpatient );

            if ( existingCadcamCaseImage != null )
            {
                // Name of the archive inside the extract folder for this case.
                String caseZipFilename = listOfCadcamCases.get( imageUUID );

                // Fetch the existing original models of the case
                HashMap<String, CImage> originalModels = fetchExistingModelsRelatedToCadCamCase( existingCadcamCaseImage );

                m_ImagingServices3D.setPatient( cpatient );

                // Unzip the case archive into a subfolder named after the image UUID
                String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;

                // Unzips into <extract folder>/cadcam_imports/<UUID>; if that folder already
                // exists, the current time in milliseconds is appended directly to its name.
                String caseUnzipPath = path + FileTools.getFileSeparator() + "cadcam_imports" + FileTools.getFileSeparator() + imageUUID;
                File caseUnzipDir = new File( caseUnzipPath );

                // If importing exact same case a second time, add a date time suffix to qualify a new import.
                if ( caseUnzipDir.exists() )
                {
                    caseUnzipPath = caseUnzipPath + ( new Date() ).getTime();
                    caseUnzipDir = new File( caseUnzipPath );
                }

                // Both the archive and the unzip folder must resolve inside their base folders;
                // otherwise the case is skipped.
                if ( !isInsideFolder( path, new File( caseZipPathAndFilename ) ) || !isInsideFolder( path + FileTools.getFileSeparator() + "cadcam_imports", caseUnzipDir ) )
                {
                    RxLogWriter.LOG.info( "Cloud: cad/cam case location outside of package folder for UUID " + imageUUID );
                    continue;
                }

                caseUnzipDir.mkdirs();
                try
                {
                    // An unzip failure is logged, and the model search below runs on whatever
                    // exists.
                    FileTools.unZipFile( caseZipPathAndFilename, caseUnzipDir.getAbsolutePath() + FileTools.getFileSeparator() );
                }
                catch ( Exception e )
                {
                    RxLogWriter.LOG.info( "Cloud: cad/cam case unzip failed: " + e.getMessage() );
                }
                // lookForCadcamModels enters folders while the caller's depth is at most 6, so
                // files up to seven folder levels below the unzip folder are found.
                int maxDepth = 6;
                ArrayList<File> stlFiles = lookForCadcamModels( caseUnzipDir, 0, maxDepth, ".stl" );
                ArrayList<File> plyFiles = lookForCadcamModels( caseUnzipDir, 0, maxDepth, ".ply" );

                // PLY files take precedence; STL files are used only when no PLY file exists.
                ArrayList<File> modelFiles = ( plyFiles != null && !plyFiles.isEmpty() ? plyFiles : stlFiles );
                String scanId = existingCadcamCaseImage.getStringAttrib( CImage.AT_CADCAM_CASENAME );

                // Import the models found in "stl" folders
                if ( modelFiles.size() > 0 )
                {
                    for ( File stlImage : modelFiles )
                    {
                        File parentDir = stlImage.getParentFile();
                        if ( parentDir != null )
                        {
                            String parentDirName = parentDir.getName();
                            // Only files directly inside a folder named "stl" (trimmed, ignoring
                            // case) are imported, PLY files included; for example,
                            // ".../Scan/stl/upper.ply" is used and ".../Scan/upper.stl" is
                            // skipped.
                            if ( !parentDirName.trim().equalsIgnoreCase( "stl" ) )
                                continue;
                        }
                        int runningMode = 4;

                        int stlType = CadCamImporter.getFiletypeByName( stlImage.getName() );
                        // Lower-case name without suffix: for example, "UpperJaw.stl" gives
                        // "upperjaw", the key into the stored models' comments.
                        String filenameWithoutSuffix = getFilenameWithoutSuffix( stlImage.getName() ).toLowerCase();

                        CImage origStlCImage = originalModels.get( filenameWithoutSuffix );
                        String origStlMd5 = null;

                        LinkedList<ImageAttrib> oldCloudIdAttribs = new LinkedList<ImageAttrib>();

                        if ( origStlCImage != null )
                        {
                            try
                            {
                                // The stored model's MD5 is passed to the importer alongside the
                                // new file.
                                origStlMd5 = m_ImagingProxy.getFileMD5OnServer( origStlCImage.getStringAttrib( CImage.AT_IMAGE_PATH ) );

                                // Fetch also updated and inactivated cloud id attributes.
                                oldCloudIdAttribs.addAll( getImageAttribsOfType( 105, origStlCImage.getImageID(), null, 0, true, true ) ); // pre-fetch possibly existing cloud atribs
                            }
                            catch ( Exception e )
                            {
                                RxLogWriter.LOG.info( "Cluod, CAD/CAM import: Original STL file MD5 check from server failed: " + e.getMessage() );
                                RxLogWriter.LOG.catching( e );
                            }
                        }

                        // Imports the model as part of the CAD/CAM case, together with the stored
                        // model and its MD5 when one exists.
                        CImage importedSTL = CadCamImporter.import3DModel( m_App, cpatient, existingCadcamCaseImage, origStlCImage, origStlMd5, stlImage, stlImage.getName(), stlType, scanId, runningMode );

                        if ( importedSTL != null )
                        {
                            ImageAttrib existingCloudAttrib = null;

                            if ( oldCloudIdAttribs != null )
                            {
                                // Every cloud id attribute of the stored model moves to the new
                                // image; the last one still active (status 1) becomes the record
                                // to update.
                                for ( ImageAttrib oldCloudAttrib : oldCloudIdAttribs )
                                {
                                    try
                                    {
                                        if ( oldCloudAttrib != null )
                                        {
                                            oldCloudAttrib.setImageID( importedSTL.getImageID() );
                                            oldCloudAttrib = m_ImagingProxy.updateImageAttrib( null, oldCloudAttrib );

                                            if ( oldCloudAttrib.getStatus() == 1 )
                                            {
                                                existingCloudAttrib = oldCloudAttrib;
                                            }
                                        }
                                    }
                                    catch ( Exception e )
                                    {
                                        RxLogWriter.LOG.catching( e );
                                    }
                                }
                            }

                            // Fix/add cloud ID attribute and update image. If previous attrib exists, update the old one instead of adding a new one.
                            ImageAttrib cloudAttrib = ensureCloudIdAttribExists( null, importedSTL.getImageID(), caseObj );

                            try
                            {
                                // Updating against the moved active attribute replaces it instead
                                // of adding a second one.
                                if ( cloudAttrib != null )
                                    cloudAttrib = m_ImagingProxy.updateImageAttrib( existingCloudAttrib, cloudAttrib );
                            }
                            catch ( Exception e )
                            {
                                RxLogWriter.LOG.catching( e );
                            }

                            importedSTL.replaceAttribute( cloudAttrib );

                            try
                            {
                                if ( caseCreator != null )
                                    importedSTL.getImageInfo().setUpdatedBy( caseCreator.getPersonID() );

                                // The case creator, or m_currentUser, is recorded as updater.
                                importedSTL = m_ImagingProxy.updateImage( importedSTL );
                            }
                            catch ( Exception e1 )
                            {
                                RxLogWriter.LOG.catching( e1 );
                            }
                        }
                        else
                        {
                            RxLogWriter.LOG.info( "Cloud: Exception: Importing STL file failed." );
                        }
                    }
                }
                else
                {
                    RxLogWriter.LOG.info( "No STL files found for CAD/CAM case " + scanId );
                }

                // Delete temporary imported files and folders
                if ( !FileTools.deleteAllFiles( caseUnzipDir ) )
                    RxLogWriter.LOG.info( "Failed to delete Cloud cad/cam import dir " + caseUnzipDir.getAbsolutePath() );
            }
            else
            {
                RxLogWriter.LOG.info( "Cloud import for cad/cam STls failed, no matching image found for UUID " + imageUUID );
            }
        }

        //
        // Delete temporary cad case archives when not needed anymore
        //

        for ( String imageUUID : listOfCadcamCases.keySet() )
        {
            // Second pass: the archives are deleted for every entry, including those skipped
            // above.
            String caseZipFilename = listOfCadcamCases.get( imageUUID );
            String caseZipPathAndFilename = path + FileTools.getFileSeparator() + caseZipFilename;
            File caseZipDir = new File( caseZipPathAndFilename );
            // Archives that resolve outside the extract folder are left alone.
            if ( !isInsideFolder( path, caseZipDir ) )
            {
                RxLogWriter.LOG.info( "Cloud: cad/cam case file outside of package folder not deleted: " + caseZipFilename );
                continue;
            }
            if ( !FileTools.deleteAllFiles( caseZipDir ) )
                RxLogWriter.LOG.info( "Failed to delete Cloud cad/cam case file " + caseZipDir.getAbsolutePath() );
        }
    }
	// return map of <childCaseName, CImage>
	private HashMap<String, CImage> fetchExistingModelsRelatedToCadCamCase(
			CImage existingCadcamCaseImage) {
		// Maps the lower-case image comment of each model tied to the CAD/CAM case to that model.
		// Models are found through type 625 attributes whose int value is the case image id, in
		// status 1, 2 or 5, and their surface-scan infos are loaded without pixel data. Models
		// with an empty comment are left out, and a later model with the same comment replaces an
		// earlier one.
		HashMap<String, CImage> originalModels =new HashMap<String, CImage> ();
			LinkedList<ImageAttrib> parentCadCamCaseAttribs =getImageAttribsOfType(
					625, 0, "", 
					existingCadcamCaseImage.getImageID(), true, true);
			
			LinkedList<ImageInfo> stlImageInfos =new LinkedList<ImageInfo>();
			if( parentCadCamCaseAttribs!=null && !parentCadCamCaseAttribs.isEmpty() ){
				for( ImageAttrib imAttr :parentCadCamCaseAttribs ){
					ImageInfo imageInfo =new ImageInfo();
					imageInfo.setImageType( CImage.TYPE_SURFACE_SCAN );
					imageInfo.setImageSubType( 0 );
					imageInfo.setImageID( imAttr.getImageID() );
					try {
						stlImageInfos.addAll( m_App.getImagingProxy().getImageInfos( imageInfo ) );
					} catch (Exception e1) {
						RxLogWriter.LOG.info( "Error while fetching CAD/CAM case related Models from DB: "+e1.getMessage() );
						RxLogWriter.LOG.catching(e1);
					}
				}
			}
			for( ImageInfo imInfo :stlImageInfos ){
				CImage stlIm=null;
				try {
					stlIm = m_App.getImagingProxy().getCImage( imInfo, false, false );
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				if( stlIm!=null ){
					String childCaseName=stlIm.getStringAttrib( CImage.AT_IMAGE_COMMENTS );
					if( childCaseName!=null && !childCaseName.isEmpty() ){
						childCaseName =childCaseName.toLowerCase();
						originalModels.put(childCaseName, stlIm);
					}
				}
			}
		return originalModels;
	}

	/**
	 * Collects files ending in the suffix (ignoring case) depth-first; folders are entered while
	 * depth is at most maxDepth.
	 */
	private ArrayList<File> lookForCadcamModels(File cadcamDir, int depth, int maxDepth, String suffix ){
		ArrayList<File> cadcamSTLs = new ArrayList<File>();
		File[] filesInDir =cadcamDir.listFiles();
		for( File fileOrDir :filesInDir ){
			if( fileOrDir.isDirectory() && depth<=maxDepth ){
				ArrayList<File> cadcamSTLsInDir =lookForCadcamModels(fileOrDir, depth+1, maxDepth, suffix );
				cadcamSTLs.addAll( cadcamSTLsInDir );
			} else if( fileOrDir.isFile() && fileOrDir.getName().toLowerCase().endsWith(suffix) ){
				cadcamSTLs.add( fileOrDir );
			} 
		}
		return cadcamSTLs; 
	}

	/**
	 * Loads every image of the patient without pixel data and keeps the last one whose instance
	 * UID equals imageUUID after trimming and ignoring case. Returns null when none matches or a
	 * lookup throws.
	 */
	private CImage findExistingImageByUUID(String imageUUID, CPatient cpatient) {
		CImage existingCadcamCaseImage=null;
		ImageInfo imInfoStub =new ImageInfo();
		imInfoStub.setPatientID( cpatient.getPersonID() );
		try {
			LinkedList<ImageInfo> imInfos =m_ImagingProxy.getImageInfos( imInfoStub );
			for( ImageInfo imInfo :imInfos ){
				CImage cimageCandidate = m_ImagingProxy.getCImage(imInfo, false, false);
				String sUUID =cimageCandidate.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
				if( sUUID!=null && imageUUID!=null && sUUID.trim().equalsIgnoreCase(imageUUID.trim())  ){
					existingCadcamCaseImage=cimageCandidate;
					
				}
			}
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return existingCadcamCaseImage;
	}

	/**
	 * 3D packages with 3D data open the 3D view; everything else goes through the 2D path.
	 */
	public boolean openImportedCloudCase(CCloudCase caseObj, boolean askToOpen) {
		if( CloudTools.isCloudPackage3D( caseObj.getFileType() ) && caseObj.has3dData() ) {
			return openCloudCase3dContent(caseObj,askToOpen);
		}
		return openCloudCase2dContent(caseObj, askToOpen);	
	}

	/**
	 * Opens the 2D side of a case; a missing patient or missing 2D data first triggers
	 * resetCloudCaseContents. CAD/CAM files then open the CAD/CAM module; otherwise smile design
	 * files open Smile Design, 2D images open in the image view, or each binary file opens in the
	 * system viewer, in that order of preference. Returns true once the patient is known and the
	 * user agreed, even when nothing was opened.
	 */
	private boolean openCloudCase2dContent(CCloudCase caseObj, boolean askToOpen) {
		if (m_isLabApp) return false;
		
			if( caseObj.getPatient()==null || !caseObj.has2dData() )
				caseObj =resetCloudCaseContents(caseObj);
			
			if( caseObj.getPatient()==null ){
				RxLogWriter.LOG.info("Cloud open 2D error, failed to retrieve patient");
				return false;
			}
			
			CPatient casePatient = caseObj.getCPatient();
			
			// With askToOpen set, a No from the user returns false.
			if( askToOpen && !askToOpenCase(casePatient.getFirstName()+" "+casePatient.getLastName(), caseObj.getSenderEmail() ) ){
				return false;
			}
			
			ArrayList<Integer> cadcamCases = caseObj.getImageIDsCADCAMcase();
			ArrayList<Integer> smiledesignCases = caseObj.getImageIDsSmileDesignCase();
			ArrayList<Integer> image2dCases = caseObj.getImageIDs2d();
			ArrayList<Integer> imBinaryIDs = caseObj.getImageIDsBinary();		
			
			if (cadcamCases.size() >0){
				openCadCamCase(casePatient);
			}
			else if(smiledesignCases.size()>0){
				openSmileDesignCase(casePatient,caseObj.getImageIDsSmileDesignCase());
			}
			else if(image2dCases.size()>0){
				open2dImages(caseObj.getCPatient(), caseObj.getImageIDs2d());
			}
			else if ( imBinaryIDs.size()>0 ){
				for ( Integer id : imBinaryIDs ){
					try{
						ImageInfo info = new ImageInfo();
						info.setImageID( id );
						// Each binary id is looked up again and opened only when it still exists.
						LinkedList<ImageInfo> imageInDb =m_ImagingProxy.selectImageInfo( info );
						if( imageInDb!=null && imageInDb.size()>0 ){
							CImage cim= m_ImagingProxy.getCImage( imageInDb.get(0),false, false );
							if( cim!=null )
								openAttachment( cim );
						}
					}
					catch (Exception e){
						RxLogWriter.LOG.catching(e);
					}	
				}
			}
		return true;
	}

	@Override
	public void openAttachment(CImage cimage) {
		if( cimage!=null ){
			 byte[] data=null;
	         try {
				data = m_ImagingProxy.getOrigImageData( cimage );
			} catch (Exception e1) {
				RxLogWriter.LOG.catching(e1);
			}
			if( data!=null ){
	            String type =cimage.getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
	            String sep =FileTools.getFileSeparator();
	            int ind =type.lastIndexOf(sep);
	            if( ind>1 ) type=type.substring(ind+1,type.length());
	            // keep shell metacharacters out of the fallback command line
	            type = type.replaceAll("[\"&|<>^%]", "_");
	            // The temp name is rx_temp_<millis>_<name> in java.io.tmpdir.
	            String filename =System.getProperty("java.io.tmpdir")+"rx_temp_"+System.currentTimeMillis()+"_"+type;
	            try {
	                FileTools.writeByteArr(filename, data, false);
	                RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:calling desktop:"+filename );
	                // Opened only when the write produced the file.
	                if( new File( filename ).exists() )
	                     Desktop.getDesktop().open(new File( filename ));
	                RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:return from desktop" );
	            }
	            catch (Exception ex) {
	            	RxLogWriter.LOG.catching(ex);
	                try {
	                    String cmd="cmd /c start \"view\" \""+filename+"\"";
	                    RxLogWriter.LOG.info( "Failed to run: "+cmd );
	                    Runtime.getRuntime().exec( cmd );
	                }
	                catch (Exception exx) {
	                	RxLogWriter.LOG.catching(exx);
	                }
	            }
			}
			else{
				RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:no transferimage data from server" );
			}
		}
	}

	@Override
	public void openSmileDesignCase(CPatient casePatient, ArrayList<Integer> imagesIDsToOpen ){
		if( m_isLabApp ) return;
		
		// Without a Smile Design service the images open as plain 2D images. Otherwise the patient
		// is loaded if needed, and on the Swing thread the first positive id is looked up in the
		// current image context and opened with "SmileDesign" as the second parameter.
		if( m_SmileDesignServices!=null ){	
			if( !isSamePatientOpen( casePatient ) ){
				boolean canChangeModule =loadPatientWithImages( casePatient, true );
				if( !canChangeModule ){
					JOptionPane.showMessageDialog(m_MainFrame, 
							ResApp.MSG_MODULE_BUSY, 
							ResApp.T_CANT_CHANGE_MODULE,
							JOptionPane.WARNING_MESSAGE
							);
					return;
				}
			}
			boolean bFinalRefresh=false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run(){
					ImgContext ctx = m_ImagingServices.getImageContext();
					int imageIdToOpen =0;
					for( int imageId :imagesIDsToOpen ){
						if( imageId>0 ){
							imageIdToOpen =imageId;
							break;
						}
					}
					if( imageIdToOpen>0 ){
						CDecodedImage cd = ctx.findImage( imageIdToOpen );
						Object[] params = new Object[2]; 
						params[0]= cd;
						params[1]= "SmileDesign";
						m_App.openImage(params);
					}
				}
			});
		}
		else{
			open2dImages(casePatient, imagesIDsToOpen);
		}
	}

	@Override
	public void openCadCamCase(CPatient casePatient){
		if (m_isLabApp) return;
		
		// A busy panel shows a message and stops; otherwise the CAD/CAM module is selected on the
		// Swing thread.
		if( !isSamePatientOpen( casePatient ) ){
			boolean canChangeModule =loadPatientWithImages( casePatient, true );
			if( !canChangeModule ){
				JOptionPane.showMessageDialog(m_MainFrame, 
						ResApp.MSG_MODULE_BUSY, 
						ResApp.T_CANT_CHANGE_MODULE,
						JOptionPane.WARNING_MESSAGE
						);
				return;
			}
		}
		
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				// The CAD/CAM service object is also the module that gets selected.
				m_App.selectModule( (IRxModule)m_CadCamServices, true );
				m_CadCamServices.setSelected();
			}
		});			
	}

	public void openModelAnalyzerModule(CPatient casePatient, ArrayList<Integer> orthoCases ){
		if (m_isLabApp) return;
		
		// Loads the patient if needed, then on the Swing thread opens the first ortho id; an empty
		// or null list is only logged.
		if( !isSamePatientOpen( casePatient ) ){
			boolean canChangeModule =loadPatientWithImages( casePatient, true );
			if( !canChangeModule ){
				JOptionPane.showMessageDialog(m_MainFrame, 
						ResApp.MSG_MODULE_BUSY, 
						ResApp.T_CANT_CHANGE_MODULE,
						JOptionPane.WARNING_MESSAGE
						);
				return;
			}
		}
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				try{
					if(( orthoCases !=null ) && !orthoCases.isEmpty()) {
						ImageInfo imInfo = new ImageInfo();
						imInfo.setImageID(orthoCases.get( 0 ));
						
						// The first ortho id is loaded with pixel data.
						CImage cimage = m_ImagingProxy.getCImage(imInfo, true,false);
						CDecodedImage cdi =new CDecodedImage( cimage );

						// open first ortho case model
						m_App.openImage( cdi );
					}
					else{
						RxLogWriter.LOG.info( "Could not determine Model Analyzer case ID to open" );
					}
				}catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		});		
	}

	/**
	 * Rebuilds the case's 2D id lists from its content XML and the database. The patient is
	 * resolved, and the content is fetched again when missing. Each XML image, paired by index
	 * with its pojo list, gets the id of a database image of this patient with the same UID. Every
	 * XML image info is then filed with the same rules as the 2D import; infos without a database
	 * match are filed with the id they already carry. Errors are logged and the case is returned
	 * as it is.
	 */
	private CCloudCase resetCloudCaseContents( CCloudCase caseObj ){	
		try{
			RxLogWriter.LOG.info("Re-fetching case content data to open images..." );
				CPatient casePatient = getCPatient(caseObj);
			
	
			if( caseObj.getContent()==null ){
				
					InputStream encCaseXMLStream =m_CloudServices.getContentXMLAsStream( caseObj.getFileName() );
					caseObj.setEncryptedContentXML( encCaseXMLStream );

			}

			CloudContent cCont =caseObj.getContent();
			
			if( casePatient!=null && cCont!=null ){
				LinkedList<ImageInfo> imInfosXml = cCont.getImageInfos();
				LinkedList<CImagePOJOLists> pojoLists=cCont.getImagePOJOLists();
				
				// get the image infos for case patient from DB
				ImageInfo info = new ImageInfo();
				int patientId = casePatient.getPersonID();
				info.setPatientID(patientId);
				// All image infos of the patient, used to accept only UID matches that this
				// patient owns.
				LinkedList<ImageInfo> patientsImageInfosDb = m_ImagingProxy.selectImageInfo(info);
				
				// find the matching UID's from XML file contents
				for( int i=0;i<pojoLists.size();i++ ){
					CImagePOJOLists cimagePOJO =pojoLists.get(i);
					LinkedList<ImageAttrib> iattr= cimagePOJO.getImageAttribs();
					// get UID from attrib list
					String fileXmlUID =findImageInstanceUID( iattr );
					ImageAttrib attrib =new ImageAttrib();
					attrib.setAttribType( 3 );
					attrib.setStringValue(fileXmlUID);
					
					// then find this UID from existing set of images in DB and get the image ID
					LinkedList<ImageAttrib> imageUIDsDb =m_ImagingProxy.selectImageAttrib(attrib);
					
					// if match, set the found image ID 
					if (fileXmlUID != null)
						l1:for(ImageAttrib imgAttrib : imageUIDsDb) {
							// The first UID match owned by the patient sets the id and ends the
							// search for this image.
							int imageIdDb = imgAttrib.getImageID();
							// then get the image info via image id and set it on xml imageInfo, so that image can be found later from db		
							for( ImageInfo inf :patientsImageInfosDb ){
								if( inf.getImageID()==imageIdDb ){
									imInfosXml.get(i).setImageID(imageIdDb);
									break l1;
								}
							}
						}
					else{
						RxLogWriter.LOG.info("DEBUG: No UID found in case content for c case im: "+cimagePOJO.getImageID() );
					}
				}
				
				int i=0;
				for( ImageInfo imInfo :imInfosXml ){
					boolean isCadCamCasefile=false;
					boolean isSmileDesignCasefile=false;
					// Type 9 with subtype 130 is a CAD/CAM case file, as in the import.
					if( imInfo.getImageType()==9 && imInfo.getImageSubType()==130 )
						isCadCamCasefile=true;
					// If the pojo lists are shorter, the exception only skips the smile design
					// check, and the info is still filed.
					try{
						CImagePOJOLists cimagePOJO = pojoLists.get(i);
						LinkedList<ImageAttrib> attributes = cimagePOJO.getImageAttribs();
						if( attributes!=null ){
							CImage tempCimage = new CImage(imInfo,null);
							tempCimage.setAttributes(attributes);						
							// check if images are "SmileDesign"

							if(tempCimage.isSmileDesignSmilePhotoImage())
								isSmileDesignCasefile=true;
						}
					}
					catch(Exception e){
						RxLogWriter.LOG.info( "Failed to parse is case Smile design." );
					}
					if( isCadCamCasefile ) caseObj.addCADCAMFile(imInfo);
					else if( isSmileDesignCasefile ) caseObj.addSmileDesignFile(imInfo);
					else if( imInfo.getImageType()==9 ) caseObj.addBinaryFile( imInfo );
					else if( imInfo.getImageType()==12 ) caseObj.addOrthoFile( imInfo );
					else caseObj.add2dImage( imInfo );
					i++;
				}
			}
			else{
				RxLogWriter.LOG.info("Cloud: (re-)populating 2d/file content failed, patient or content could not be mapped" );
			}
		}
		catch (Exception ex) {
			RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.info("Cloud: open 2d/file error: "+ex.getMessage() );
		}
		return caseObj;
	}

	/**
	 * Returns the case's CPatient, creating one from a Person when needed. The Person is read by
	 * the case's patient id, then by the cloud patient UUID, and stored on the case. When the case
	 * already holds a CPatient, the Person is still read by id and stored, and the existing
	 * CPatient is returned.
	 */
	private CPatient getCPatient(CCloudCase caseObj) {
		CPatient cpatient=null;
		Person patient = null;
		if( caseObj.getCPatient()!=null ){
			cpatient =caseObj.getCPatient();
		}
		else if(caseObj.getPatient()!=null ){
			patient = caseObj.getPatient();
		}
		if( patient==null ){
			patient = getPatientById( caseObj.getPatientId() );
			caseObj.setPatient( patient );
		}
        if( patient==null && caseObj.getPatientUUID()!=null ){
				// fall back to lookup by cloud UUID
				LinkedList<Person> patientWithUID = getPatientByPatientUUID( caseObj.getPatientUUID() );
				if(patientWithUID!=null && !patientWithUID.isEmpty()) {
					patient = patientWithUID.getFirst();
					if( patient!=null ){
						caseObj.setPatient( patient );
					}
				}
		}
        if( cpatient==null && patient!=null ){
			cpatient=new CPatient( patient, null );
			caseObj.setCPatient( cpatient );
		}
		return cpatient;
	}

	/**
	 * Reads a person by id, using the first result when several come back; ids of 0 or less give
	 * null.
	 */
	private Person getPatientById(int patientId) {
		Person patient = null;
		if( patientId>0 ) {
			Person dbPatient =new Person();
			dbPatient.setPersonID( patientId );
			LinkedList<Person> list =null;
			try {
				list = m_ResourceProxy.selectPerson( dbPatient );
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			if(list!=null && list.size()>0) {
				if( list.size()>1 ) {
					RxLogWriter.LOG.info("WARN: multiple patients found with id: "+patientId );
				}
				patient =list.getFirst();
			}
		}
		else
			RxLogWriter.LOG.info("WARN: Patient not found with id: "+patientId );
		return patient;
	}

	/**
	 * Lists the persons whose cloud patient UUID attribute (type 127) equals patientUUID, querying
	 * with the attribute as built and again with status 2. Returns null for a missing UUID and an
	 * empty list when nothing matches.
	 */
	private LinkedList<Person> getPatientByPatientUUID(String patientUUID) {
		if( patientUUID!=null && !patientUUID.isEmpty() ) {
			LinkedList<Person> patientsWithUID=new LinkedList<Person>();
			PersonAttrib attrib = new PersonAttrib();
			attrib.setAttribType(127 );
			attrib.setStringValue(patientUUID);
			LinkedList<PersonAttrib> attribs =null;
			try {
				attribs =getPersonAttribsOfType(attrib,true,false );
				if(attribs!=null && attribs.size()>1)
					RxLogWriter.LOG.info("WARN: multiple potential patients found with cloud UUID: "+patientUUID );
			} catch (Exception e1) {
				RxLogWriter.LOG.error(e1);
			}
			if( attribs!=null && !attribs.isEmpty() ) {
				for( PersonAttrib personAttrib :attribs ) {
					int patientId=0;
					if( attribs!=null && !attribs.isEmpty() )
						patientId = personAttrib.getPersonID();
					if( patientId>0 ) {
						Person dbPatient =new Person();
						dbPatient.setPersonID(patientId );
						LinkedList<Person> list =null;
						try {
							list = m_ResourceProxy.selectPerson( dbPatient );
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						if(list!=null && list.size()>0) {
							if( list.size()>1 ) {
								RxLogWriter.LOG.info("WARN: multiple patients found with id: "+patientId );
							}
							Person patient =list.getFirst();
							patientsWithUID.add(patient);
						}
					}
					else{
						RxLogWriter.LOG.info("WARN: Patient not found with id: "+patientId );
					}
				}
			}
			return patientsWithUID;
		}
		return null;
	}

	/**
	 * Concatenates the results for the query's own status, then for status 2 and status 5 as the
	 * flags ask; the passed attribute's status is changed in the process. A failure returns the
	 * entries collected so far.
	 */
	private LinkedList<PersonAttrib> getPersonAttribsOfType( PersonAttrib attrib, boolean findAlsoUpdated, boolean findAlsoInactivated ){
		LinkedList<PersonAttrib> attribList =new LinkedList<PersonAttrib>();
		try {
			attribList.addAll( selectPersonAttrib(attrib) );
			if( findAlsoUpdated ){
				attrib.setStatus(2);
				attribList.addAll( selectPersonAttrib(attrib) );
			}
			if( findAlsoInactivated ){
				attrib.setStatus(5);
				attribList.addAll( selectPersonAttrib(attrib) );
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info( "Cloud personAttrib fetch failed: "+e.getMessage() );
		} 
		return attribList;
	}
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib qpersonAttr)
			throws RemoteException, Exception {
		// Passes the query straight to the resource proxy.
		return m_ResourceProxy.selectPersonAttrib(qpersonAttr);
	}

	/**
	 * Opens the 3D side of a case, repopulating it first when the patient or 3D data is missing.
	 * Ortho cases open the model analyzer; otherwise CAD/CAM cases open the CAD/CAM module;
	 * otherwise the 3D image or surface model opens. Returns true once the patient is known and
	 * the user agreed.
	 */
	private boolean openCloudCase3dContent(CCloudCase caseObj, boolean askToOpen) {

		if (m_isLabApp)
			return false;

		if (caseObj.getPatient() == null || !caseObj.has3dData()) {
			caseObj = resetCloudCase3dContents(caseObj);
		}

		if (caseObj.getPatient() == null) {
			LOG.info("Cloud open 3D error, failed to retrieve patient");
			return false;
		}

		CPatient casePatient = caseObj.getCPatient();

		ArrayList<Integer> cadcamCases;
		ArrayList<Integer> orthoCases;

		if (askToOpen) {
			if (!askToOpenCase(casePatient.getFirstName() + " "
					+ casePatient.getLastName(), caseObj.getSenderEmail()))
				return false;
		}

		cadcamCases = caseObj.getImageIDsCADCAMcase();
		orthoCases = caseObj.getImageIDsOrthoCase();
		if (orthoCases.size() > 0)
			openOrthoCase(casePatient, orthoCases);
		else if (cadcamCases.size() > 0)
			openCadCamCase(casePatient);
		else
			open3dCaseImage(caseObj);
		return true;
	}

	/**
	 * Rebuilds the 3D, ortho and STL id lists from the database. An image carrying the content's
	 * UID counts when it belongs to the case patient and has a cloud case id attribute with this
	 * case id; type 12 goes to the ortho list and other types to the 3D list. The STL list holds
	 * the patient's surface-scan images whose cloud case id equals the case id or the file name
	 * without suffix. These lists replace the ones on the case.
	 */
	private CCloudCase resetCloudCase3dContents(CCloudCase caseObj) {

		try {

			CPatient cpatient = getCPatient(caseObj);

			if (caseObj.getContent3D() == null) {
				InputStream encCaseXMLStream = m_CloudServices
						.getContentXMLAsStream(caseObj.getFileName());
				caseObj.setEncryptedContentXML(encCaseXMLStream);
			}

			CloudContent3D cCont = caseObj.getContent3D();

			if (cpatient == null || cCont == null) {
				LOG.info("Cloud: (re-)populating 3d content failed, patient or content could not be mapped");
				return caseObj;
			}

			String cluodCaseId = caseObj.getCaseId();
			ArrayList<Integer> case3dImageIDs = new ArrayList<Integer>();
			ArrayList<Integer> orthoCaseIDs = new ArrayList<Integer>();

			LinkedList<ImageAttrib> iattr = cCont.getImageAttribs();

			String fileUID = findImageInstanceUID(iattr);
			// Without a UID no 3D or ortho ids are found, but the STL search still runs.
			if (fileUID != null && !fileUID.isEmpty()) {
				ImageAttrib imUIDattrib = new ImageAttrib();
				imUIDattrib.setAttribType(3);
				imUIDattrib.setStringValue(fileUID);
				LinkedList<ImageAttrib> idAttribList = m_ImagingProxy
						.selectImageAttrib(imUIDattrib);

				for (ImageAttrib imgAttrib : idAttribList) {

					int imageId = imgAttrib.getImageID();

					// An image already filed is not checked twice.
					if (case3dImageIDs.contains(imageId)
							|| orthoCaseIDs.contains(imageId))
						continue;

					ImageInfo info = new ImageInfo();
					info.setPatientID(cpatient.getPersonID());
					info.setImageID(imageId);
					LinkedList<ImageInfo> patientsImageInfosWithUUID = m_ImagingProxy
							.selectImageInfo(info);
					LinkedList<ImageAttrib> caseIdAttribList = getImageAttribsOfType(
							105,
							imageId, cluodCaseId, 0, true, true);
					if (patientsImageInfosWithUUID == null
							|| patientsImageInfosWithUUID.size() <= 0
							|| caseIdAttribList == null
							|| caseIdAttribList.size() <= 0) {
						continue;
					}
					ImageInfo imInfo = patientsImageInfosWithUUID.getFirst();
					if (imInfo.getImageType() == 12) {
						orthoCaseIDs.add(imageId);
					} else {
						case3dImageIDs.add(imageId);
					}
				}

			} else {
				LOG.info("No UID for 3D content detected.");
			}

			ArrayList<Integer> stlImageIDs = new ArrayList<Integer>();

			// For example, "case77.zip" gives "case77"; both it and the case id are searched when
			// they differ.
			String caseName = getFilenameWithoutSuffix(caseObj.getFileName());

			// An image id of -1 leaves the image id out of the query.
			LinkedList<ImageAttrib> cloudIDattribs = getImageAttribsOfType(
					105,
					-1, cluodCaseId, 0, true, true);

			if (!cluodCaseId.equalsIgnoreCase(caseName))
				cloudIDattribs.addAll(getImageAttribsOfType(
						105,
						-1, caseName, 0, true, true));

			// Each tagged image is queried as a surface scan of this patient, so other image types
			// drop out.
			for (ImageAttrib imgAttrib : cloudIDattribs) {

				int imageId = imgAttrib.getImageID();

				ImageInfo info = new ImageInfo();
				info.setPatientID(cpatient.getPersonID());
				info.setImageID(imageId);
				info.setImageType(CImage.TYPE_SURFACE_SCAN);
				LinkedList<ImageInfo> patientsImageInfosWithCloudID = m_ImagingProxy
						.selectImageInfo(info);

				// Each id is added once.
				for (ImageInfo stlImInfo : patientsImageInfosWithCloudID) {
					if (!stlImageIDs.contains(stlImInfo.getImageID()))
						stlImageIDs.add(stlImInfo.getImageID());
				}
			}

			caseObj.setImageIDs3d(case3dImageIDs);
			caseObj.setImageIDsOrthoCase(orthoCaseIDs);
			caseObj.setImageIDsSTL(stlImageIDs);

		} catch (Exception ex) {
			LOG.catching(ex);
			LOG.info("Cloud: open 3d error " + ex.getMessage());
		}

		return caseObj;
	}

	/**
	 * Prepares a case for display. The content XML is fetched only when nothing is parsed or
	 * linked and the data type is not 1. Internal status 28 becomes 31 when the case has neither
	 * data nor content, and 29 otherwise. The images tagged with this case id are then loaded and
	 * the case lists filled from the id lists. The unimported list is cleared when image data
	 * exists outside a development environment, and recomputed otherwise.
	 */
	public void populateCaseContentsForViewing(CCloudCase caseObj) {

		if (caseObj.getContent() == null && caseObj.getContent3D() == null
				&& !caseObj.hasDataOrReferences()
				&& caseObj.getDataType() != 1) {
			InputStream encCaseXMLStream = m_CloudServices
					.getContentXMLAsStream(caseObj.getFileName());
			caseObj.setEncryptedContentXML(encCaseXMLStream);
		}

		if (caseObj.getInternalStatus() == 28) {
			if (!caseObj.has2dData() && !caseObj.has3dData()
					&& !caseObj.has2dContent() && !caseObj.has3dContent()) {
				caseObj.setInternalStatus(31);
			} else {
				caseObj.setInternalStatus(29);
			}
		}

		ArrayList<CImage> importedImagesPerCloudId = new ArrayList<CImage>();

		if (caseObj.getCaseId() != null && !caseObj.getCaseId().isEmpty()) {
			importedImagesPerCloudId = getCImagesFromDbByCloudId(caseObj
					.getCaseId());
		}

		populateCaseDataFromIds(caseObj, importedImagesPerCloudId);

		boolean devEnv = RxProperties
				.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);

		// In a development environment the unimported list is always recomputed.
		if (caseObj.hasImageData() && !devEnv)
			caseObj.resetUnimportedContent();
		else
			listUnimportedData(caseObj, importedImagesPerCloudId);
	}

	/**
	 * Fills the case's image, attachment, 3D, ortho, CAD/CAM, smile design and surface model
	 * entries from its id lists. Each id is loaded through its latest active image info; ids of 0
	 * are skipped, and entries already listed are not added again. The id lists are rebuilt first
	 * when the case has no data or references and its data type and internal status are outside
	 * the listed values.
	 */
	private void populateCaseDataFromIds(CCloudCase caseObj,
			ArrayList<CImage> importedImagesPerCloudId) {

		if (!caseObj.hasDataOrReferences()
				&& caseObj.getDataType() != 2
				&& caseObj.getDataType() != 1
				&& caseObj.getInternalStatus() != 29
				&& caseObj.getInternalStatus() != 28
				&& caseObj.getInternalStatus() != 25
				&& caseObj.getInternalStatus() != 26
				&& caseObj.getInternalStatus() != 27) {
			LOG.info("Linked content of Cloud case ("
					+ caseObj.getCaseId() + ") was missing. Repopulating now...");
			// Both the 2D and the 3D lists are rebuilt from the database.
			resetCloudCaseContents(caseObj);
			resetCloudCase3dContents(caseObj);
		}

		ArrayList<Integer> image2dIDs = caseObj.getImageIDs2d();
		ArrayList<Integer> image3dIDs = caseObj.getImageIDs3d();
		ArrayList<Integer> binaryIDs = caseObj.getImageIDsBinary();
		ArrayList<Integer> orthoIDs = caseObj.getImageIDsOrthoCase();
		ArrayList<Integer> cadCamIDs = caseObj.getImageIDsCADCAMcase();
		ArrayList<Integer> smileDesignIDs = caseObj.getImageIDsSmileDesignCase();
		ArrayList<Integer> stlIDs = caseObj.getImageIDsSTL();

		caseObj.setIs2dCase(false);
		// For cases with a status other than 0 or 21, a list whose size differs from its id list
		// is cleared and refilled; for example, three 2D ids with two listed images empties the
		// list.
		if (caseObj.getInternalStatus() != 0
				&& caseObj.getInternalStatus() != 21) {
			if (caseObj.getImageList() != null
					&& image2dIDs.size() != caseObj.getImageList().size())
				caseObj.setImageList(new LinkedList<CDecodedImage>());
			if (caseObj.getAttachmentList() != null
					&& binaryIDs.size() != caseObj.getAttachmentList().size())
				caseObj.setAttachmentList(new LinkedList<CDecodedImage>());
			if (caseObj.getSurfaceModels() != null
					&& stlIDs.size() != caseObj.getSurfaceModels().size())

				caseObj.setSurfaceModels(new LinkedList<CImage>());
		}

		// Any 2D id marks the case as a 2D case.
		if (image2dIDs != null && !image2dIDs.isEmpty()) {
			caseObj.setIs2dCase(true);

			try {
				for (Integer id : image2dIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						// The last returned info is used when the query yields several.
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating 2D images but list was empty");

					if (cimage != null) {
						LinkedList<CDecodedImage> imagesOnList = caseObj
								.getImageList();
						boolean isAlreadyOnList = false;
						if (imagesOnList != null) {
							for (CDecodedImage cdimageOnList : imagesOnList) {
								if (cdimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}
						if (!isAlreadyOnList) {
							CDecodedImage cdImage = new CDecodedImage(cimage);
							caseObj.addToImageList(cdImage);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (image3dIDs != null && !image3dIDs.isEmpty()) {
			try {

				for (Integer id : image3dIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating 3D images but list was empty");

					// Only one 3D image is kept, so with several ids the last one loaded wins; the
					// same holds for ortho and smile design cases.
					if (cimage != null)
						caseObj.setImage3D(cimage);

				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (orthoIDs != null && !orthoIDs.isEmpty()) {
			try {

				for (Integer id : orthoIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating Ortho cases but list was empty");

					if (cimage != null) {
						caseObj.setOrthoCase(cimage);

						// in the lab app, add the surface models owned by the ortho case
						if (m_isLabApp) {
							// In the lab app, surface models (type 8) among the ortho case's owned
							// image groups are added unless already listed.
							try {
								LinkedList<CImage> smImages = new LinkedList<>();
								LinkedList<CImage> modelsInCase = caseObj.getSurfaceModels();
								for (CImageGroup cig : cimage.getImageGroupsOwned()) {
									for (int s : cig.getSubImageIds()) {
										ImageInfo subImageInfo = new ImageInfo();
										subImageInfo.setImageID(s);
										CImage sub = m_App.getImagingProxy().getCImage(subImageInfo, false,true);
										if (sub.getImageType() == 8) {
											smImages.add(sub);
										} 
									}
								}
								
								if (smImages != null && !smImages.isEmpty()) {
									for (CImage cadcamModel : smImages) {
										boolean addTolist = true;
										if (modelsInCase != null) {
											for (CImage cimInCase : modelsInCase) {
												if (cimInCase.getImageID() == cadcamModel.getImageID())
													addTolist = false;
											}
										}
										if (addTolist)
											caseObj.addSurfaceModel(cadcamModel);
									}
								} 
							} catch (Exception e) {
								LOG.catching(e);
							}
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (binaryIDs != null && !binaryIDs.isEmpty()) {
			try {

				for (Integer id : binaryIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy
								.getCImage(imInfo, false, false);
					} else
						LOG.info("Unexpected: Populating binary files but list was empty");

					if (cimage != null) {
						LinkedList<CDecodedImage> binarysOnList = caseObj
								.getAttachmentList();
						boolean isAlreadyOnList = false;
						if (binarysOnList != null) {
							for (CDecodedImage cdimageOnList : binarysOnList) {
								if (cdimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}

						if (!isAlreadyOnList) {
							CDecodedImage cdImage = new CDecodedImage(cimage);
							caseObj.addBinaryOrAttachmentToList(cdImage);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (cadCamIDs != null && !cadCamIDs.isEmpty()) {
			try {

				for (Integer id : cadCamIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, false);
					} else
						LOG.info("Unexpected: Populating CAD/CAM cases but list was empty");

					if (cimage != null) {
						CadCamCaseObj ccCaseObj = new CadCamCaseObj(cimage);
						// Keeps a CAD/CAM case object on the case for the view.
						caseObj.setTransientCadCamCase(ccCaseObj);
						try {
							LinkedList<CImage> smImages = new LinkedList<>();
							LinkedList<CImage> modelsInCase = caseObj
									.getSurfaceModels();

							// surface models of this patient derived from the CAD/CAM case
							if (importedImagesPerCloudId != null) {
								for (CImage existingCImage : importedImagesPerCloudId) {
									if (existingCImage == null) {
										continue;
									}

									ImageInfo imageInfo = existingCImage
											.getImageInfo();
									ImageAttrib parentRefAttr = existingCImage
											.getAttrib(CImage.AT_ATTACHMENT_PARENT_IMAGE_ID);
									// A model belongs to this CAD/CAM case when its parent image
									// attribute points to the case image, it is a type 8 image,
									// and it is owned by the case patient.
									if (parentRefAttr != null
											&& parentRefAttr.getIntValue() == cimage
													.getImageID()
											&& existingCImage.getImageType() == 8
											&& imageInfo != null
											&& imageInfo.getPatientID() == caseObj
													.getPatientId()) {
										// Added as a copy of the loaded image.
										smImages.add(new CImage(existingCImage));
									}
								}
							}

							if (smImages != null && !smImages.isEmpty()) {
								for (CImage cadcamModel : smImages) {
									boolean addTolist = true;
									if (modelsInCase != null) {
										for (CImage cimInCase : modelsInCase) {
											if (cimInCase.getImageID() == cadcamModel
													.getImageID())
												addTolist = false;
										}
									}
									if (addTolist)
										caseObj.addSurfaceModel(cadcamModel);
								}
							}
						} catch (Exception e) {
							LOG.catching(e);
						}
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		if (smileDesignIDs != null && !smileDesignIDs.isEmpty()) {
			try {

				for (Integer id : smileDesignIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating SD images but list was empty");

					if (cimage != null) {
						caseObj.setSmileDesignCase(cimage);
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}

		// separate Stl models not listed under cadcase
		if (stlIDs != null && !stlIDs.isEmpty()) {
			try {
				for (Integer id : stlIDs) {
					if (id == 0)
						continue;

					ImageInfo imInfoStub = new ImageInfo();
					imInfoStub.setStatus(1);
					imInfoStub.setImageID(id);

					LinkedList<ImageInfo> imInfos = m_ImagingProxy
							.getImageInfos(imInfoStub);
					CImage cimage = null;
					if (imInfos != null && !imInfos.isEmpty()) {
						ImageInfo imInfo = imInfos.getLast();
						cimage = m_ImagingProxy.getCImage(imInfo, false, true);
					} else
						LOG.info("Unexpected: Populating separate surfacemodels but list was empty");

					if (cimage != null) {
						LinkedList<CImage> surfaceModelsOnList = caseObj
								.getSurfaceModels();
						boolean isAlreadyOnList = false;
						if (surfaceModelsOnList != null) {
							for (CImage cimageOnList : surfaceModelsOnList) {
								if (cimageOnList.getImageID() == cimage
										.getImageID())
									isAlreadyOnList = true;
							}
						}
						if (!isAlreadyOnList)
							caseObj.addSurfaceModel(cimage);
					}
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}
	}
    /**
     * Recomputes the list of package items not yet found in the database. A 2D item counts as
     * imported when a database image tagged with this case has the same instance UID, or the UUID
     * from getOriginalImageUUID. In processed-image and smile design cases, any item with a UID
     * counts as imported once a tagged image with a UID is compared. 3D items are matched by UID,
     * CAD/CAM archives by UUID, and separate models by file name or UUID. Each unmatched item
     * becomes an UnimportedCloudContent of the matching modality.
     */
    private void listUnimportedData(CCloudCase cCase, ArrayList<CImage> importedImagesPerCloudId) {
        if (cCase == null || cCase.getCaseId() == null) {
            return;
        }
        cCase.resetUnimportedContent();

        CloudContent cloudContent = cCase.getContent();
        CloudContent3D cloudContent3D = cCase.getContent3D();        
        if (cloudContent != null) {
            LinkedList<ImageInfo> imInfoList = cloudContent.getImageInfos();
            LinkedList<CImagePOJOLists> pojoLists = cloudContent.getImagePOJOLists();
            if (imInfoList != null && !imInfoList.isEmpty() && pojoLists != null && !pojoLists.isEmpty()) {
                for (int i=0; i<imInfoList.size(); i++) {
                    ImageInfo imInfo = imInfoList.get(i);
                    CImagePOJOLists cImagePOJOLists = pojoLists.get(i);
                    if (cImagePOJOLists != null) {
                        String originalImageUID = cImagePOJOLists.getOriginalImageUUID();
                        String imageUID = getIncomingImageUID(cImagePOJOLists.getImageAttribs());
                        boolean matchingImageFound = false;

                        for (CImage cimage : importedImagesPerCloudId) {
                            String dbImageUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                            // Comparison is impossible when the item has no UID at all or the
                            // database image has none, so that image is skipped.
                            if ((imageUID == null && originalImageUID == null) || dbImageUID == null) {
                                RxLogWriter.LOG.info("UNEXPECTED: Image UID was missing for incoming image, incoming UID: " + (imageUID == null ? false:true) + ", incoming orig UID: " + (originalImageUID == null ? false:true) + ", db UID: " +(dbImageUID == null ? false:true) );
                                continue;
                            }
                            else if (imageUID != null && imageUID.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                                break;
                            }
                            else if (originalImageUID != null && originalImageUID.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                                break;
                            }
                            else if (cCase.isProcessedImages() || cCase.isSmileDesignCase()) {
                                // Processed images and Smile Design cases are assumed to be already imported
                                matchingImageFound = true;
                                break;
                            }
                        }
                        // Type 9 is CAD/CAM (subtype 130) or binary; type 4 is smile design (with
                        // attribute 1112) or 2D; type 5 counts only with subtype 2; every other
                        // type is 2D.
                        if (!matchingImageFound) {
                            UnimportedCloudContent unimportedContent = null;
                            if (imInfo.getImageType() == 9) {
                                if (imInfo.getImageSubType() == 130) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                                }
                                else {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.BINARY_FILE);
                                }
                            }
                            else if (imInfo.getImageType() == 4) {
                                if (isSmileDesignSmilePhotoImage(cImagePOJOLists.getImageAttribs())) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SMILEDESIGN_FILE);
                                }
                                else {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                                }
                            }
                            else if (imInfo.getImageType() == 5) {
                                if (imInfo.getImageSubType() == 2) {
                                    unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                                }
                            }
                            else {
                                unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_2D);
                            }

                            if (unimportedContent != null) {
                                unimportedContent.setPatient(cloudContent.getPatient());
                                unimportedContent.setOrigImageInfo(imInfo);
                                unimportedContent.setcAnnotations(cImagePOJOLists.getAnnotations());
                                unimportedContent.setImageAttribs(cImagePOJOLists.getImageAttribs());
                                unimportedContent.setCimagePOJOs(cImagePOJOLists.getImageOpPOJOs());
                                unimportedContent.setImageParams(cImagePOJOLists.getImageParams());
                                cCase.addUnimportedContent(unimportedContent);
                            }
                        }
                    } else {
                        RxLogWriter.LOG.info("Unexpected: incoming 2D data obj list was empty -> cannot continue import");
                    }
                }
            }
        }
        if (cloudContent3D != null) {
            ImageInfo imInfo3d = cloudContent3D.getImageInfo();
            Hashtable<String, String> cadcamFiles = cloudContent3D.getCadcamCaseFiles();
            Hashtable<String, Integer> separateSMs = cloudContent3D.getSeparateSMs();
            // Without a main 3D item, CAD/CAM archives are checked first, then separate surface
            // models.
            if (imInfo3d == null || cloudContent3D.getImageAttribs() == null || cloudContent3D.getImageAttribs().isEmpty()) {
                
                if (cadcamFiles != null && !cadcamFiles.isEmpty()) {
                    boolean matchingImageFound = false;
                    //Search alternative for image attribute; uuid to look for
                    for (String cadcamUuid : cadcamFiles.keySet()) {
                        matchingImageFound = false;
                        //check if similar cadcam image attribute already imported and mark as found
                        for (CImage cimage : importedImagesPerCloudId) {
                            String dbImageUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);                                
                            if (cadcamUuid.equalsIgnoreCase(dbImageUID)) {
                                matchingImageFound = true;
                            }
                        }
                        // An unmatched UUID that already has a CAD/CAM entry with that UID gets
                        // the UUID and archive name set on that entry; otherwise a new entry is
                        // added.
                        if (!matchingImageFound) {
                            //Did not find already imported cadcam image 
                            boolean alreadyInList = false;
                            //check if similar cadcam file already added to be imported
                            for (UnimportedCloudContent unimported : cCase.getUnimportedContent()) {
                                if (unimported.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {    
                                    ImageAttrib uidAttrib = unimported.getAttrib(3);
                                    if (uidAttrib != null && uidAttrib.getStringValue().equalsIgnoreCase(cadcamUuid)) {
                                        unimported.setCadcamImageUUID(cadcamUuid);     
                                        unimported.setCadcamCaseFilename(cadcamFiles.get(cadcamUuid));
                                        alreadyInList = true;
                                    }
                                }
                            }
                            if (!alreadyInList) {
                                //cadcamFiles not found in imported images nor in import list -> add to import list
                                UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.CADCAM_FILE);
                                unimportedContent.setCadcamImageUUID(cadcamUuid);     
                                unimportedContent.setCadcamCaseFilename(cadcamFiles.get(cadcamUuid));     
                                if (unimportedContent != null) {
                                    cCase.addUnimportedContent(unimportedContent);
                                }
                            }
                            
                        }
                        
                    }
                }
                else if (separateSMs != null && !separateSMs.isEmpty()) {
                    // Runs only when the case's surface models are absent or their count differs
                    // from the package's; for example, 2 listed and 2 in the package means no
                    // check.
                    boolean matchingImageFound = false;
                    
                    //check if similar surface model image already imported and mark as found
                    if (cCase.getSurfaceModels() == null || cCase.getSurfaceModels().size() != separateSMs.size()) {
                        // Imported count differs -> search for unimported SM data
                        for (String filename : separateSMs.keySet()) {
                            matchingImageFound = false;
                            if ( filename != null && !filename.isEmpty()) {                        
                                for (CImage cimage : importedImagesPerCloudId) {
                                    // First try is to compare original filenames before import
                                    String dbOrigName = cimage.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME); 
                                    String dbUuid = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                                    // Name containment works in either direction, ignoring case;
                                    // for example, "upper.stl" matches a stored name "upper.stl",
                                    // and "scan_ab12.stl" matches a stored UUID "ab12".
                                    if ( dbOrigName != null && !dbOrigName.isEmpty()
                                            && (dbOrigName.toLowerCase().contains(filename.toLowerCase()) || filename.toLowerCase().contains(dbOrigName.toLowerCase())) ) {
                                        matchingImageFound = true;
                                        break;
                                    }
                                    // otherwise check whether the filename contains the image UUID
                                    else if (dbUuid != null && !dbUuid.isEmpty() && filename.toLowerCase().contains(dbUuid.toLowerCase())) {
                                        matchingImageFound = true;
                                        break;
                                    }
                                }
                                if (!matchingImageFound) {
                                    UnimportedCloudContent unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.SEPARATE_SM_FILE);
                                    unimportedContent.setSmOrigName(filename);
                                    unimportedContent.setSmFileType(separateSMs.get(filename));
                                    if (unimportedContent != null) {
                                        cCase.addUnimportedContent(unimportedContent);
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    RxLogWriter.LOG.info("Unexpected: Incoming 3D content found but data section was empty -> nothing to import");
                }
            } 
            else {
                String imageUID = getIncomingImageUID(cloudContent3D.getImageAttribs());
                boolean matchingImageFound = false;
                
                    // Every tagged image is compared, and a single UID match marks the 3D item
                    // imported.
                    for (CImage cimage : importedImagesPerCloudId) {
                        String dbImageUID = cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                        if (dbImageUID != null && imageUID != null && imageUID.equalsIgnoreCase(dbImageUID)) {
                            matchingImageFound = true;
                        }
                        else if (dbImageUID == null || imageUID == null) {
                            RxLogWriter.LOG.info("Unexpected? imageUID:" + (imageUID == null? false:true) + " dbImageUID:" + (dbImageUID == null? false:true));
                        }
                    }
                
                if (!matchingImageFound) {
                    UnimportedCloudContent unimportedContent = null;
                    // Type 12 is an ortho case, type 5 counts as a 3D file unless its subtype is
                    // 2, and any other type is a 3D file.
                    if (imInfo3d.getImageType() == 12) {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.ORTHO_CASE);
                    }
                    else if (imInfo3d.getImageType() == 5) {
                        if (imInfo3d.getImageSubType() != 2) {
                            unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);
                        }
                    }
                    else {
                        unimportedContent = new UnimportedCloudContent(CCloudCaseBase.ModalityType.FILE_3D);
                    }

                    if (unimportedContent != null) {
                        unimportedContent.setRelatedSurfaceModels(cloudContent3D.getRelatedSurfaceModels());
                        unimportedContent.setcViews(cloudContent3D.getCViews());
                        unimportedContent.setcAnnotations(cloudContent3D.getCAnnotations());
                        unimportedContent.setImageAttribs(cloudContent3D.getImageAttribs());
                        unimportedContent.setImplants(cloudContent3D.getImplants());
                        unimportedContent.setImplantAttribs(cloudContent3D.getImplantAttribs());
                    }
                    if (unimportedContent != null) {
                        cCase.addUnimportedContent(unimportedContent);
                    }
                }
            }
        }
        return;
    }

    /**
     * True when any attribute has type 1112; null gives false.
     */
    public boolean isSmileDesignSmilePhotoImage(List<ImageAttrib> attribs) {
        if (attribs == null) { return false; }

        //Check if attrib type Smile Photo exits in given attributes
        for (ImageAttrib att : attribs) {
            if (att.getAttribType() == 1112) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same as findImageInstanceUID, but accepts a null list.
     */
    private String getIncomingImageUID(List<ImageAttrib> attribs) {
        if (attribs == null) { return null; }

        //get image UID 
        for (ImageAttrib att : attribs) {
            if (att.getAttribType() == 3) {
                String imageUID = att.getStringValue();
                if (imageUID != null && !imageUID.isEmpty()) {
                    return imageUID;
                }
            }  
        }
        return null;
    }

    /**
     * Loads every image tagged with this cloud case id, in any status, without pixel data; each
     * image id is loaded once. Errors leave the list with whatever was loaded.
     */
    private ArrayList<CImage> getCImagesFromDbByCloudId(String cloudId) {
        ArrayList<CImage> insertedCloudImages = new ArrayList<CImage>();
        try {
            LinkedList<ImageAttrib> cloudAttribs = null;
            boolean findAlsoUpdated = true;
            boolean findAlsoInactivated = true;
            cloudAttribs = getImageAttribsOfType(105, -1, cloudId, 0, findAlsoUpdated, findAlsoInactivated);

            for (ImageAttrib imageAttrib : cloudAttribs) {
                int imageId = imageAttrib.getImageID();
                // check if those imageIDs already in list
                boolean alreadyInList = false;
                for (CImage cimage : insertedCloudImages) {
                    if (cimage.getImageID() == imageId) {
                        alreadyInList = true;
                        break;
                    }
                }
                if (!alreadyInList) {

                    ImageInfo imInfo = new ImageInfo();
                    imInfo.setImageID(imageId);
                    // Several infos for one image id each add an entry.
                    LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(imInfo);
                    for (ImageInfo imageInfo : imageInfos) {
                        CImage cimage = m_ImagingProxy.getCImage(imageInfo, false, false);
                        insertedCloudImages.add(cimage);
                    }
                }
            }
        }
        catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

        return insertedCloudImages;
    }

    /**
     * Selects image attributes of one type; a positive image id, a positive int value and a
     * non-null string narrow the query. With both flags off, only active (status 1) attributes are
     * read. With either flag on, all statuses are read in one query and returned ordered as status
     * 1, then 2, then 5, with other statuses dropped, so the two flags do not act separately.
     * Example: statuses [2, 1, 5, 3] come back as [1, 2, 5]. Returns null when the query throws.
     */
    private LinkedList<ImageAttrib> getImageAttribsOfType(int attribType, int imageId, String strValue, int intValue, boolean findAlsoUpdated, boolean findAlsoInactivated) {
        LinkedList<ImageAttrib> imageAttribList = null;
        try {
            ImageAttrib attrib = new ImageAttrib();
            //  select by status active into temp array
            attrib.setStatus(1);
            attrib.setAttribType(attribType);
            if (strValue != null) {
                attrib.setStringValue(strValue);
            }
            if (intValue > 0) {
                attrib.setIntValue(intValue);
            }
            if (imageId > 0) {
                attrib.setImageID(imageId);
            }
            if (!findAlsoUpdated && !findAlsoInactivated) {
                imageAttribList = m_ImagingProxy.selectImageAttrib(attrib);
            }
            // get updated and inactive also
            else {
                attrib.setStatus(0);
                LinkedList<ImageAttrib> imageAttribListInit = m_ImagingProxy.selectImageAttrib(attrib);
                imageAttribList = new LinkedList<ImageAttrib>();
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 1) {
                        imageAttribList.add(att);
                    }
                }
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 2) {
                        imageAttribList.add(att);
                    }
                }
                for (ImageAttrib att : imageAttribListInit) {
                    if (att.getStatus() == 5) {
                        imageAttribList.add(att);
                    }
                } 
            }

        }
        catch (Exception e) {
            RxLogWriter.LOG.info("Cloud imageAttrib select failed: " + e.getMessage());
        }
        return imageAttribList;
    }

    /**
     * Opens an already imported case without asking; a failure is only logged.
     */
    public boolean directOpenCase(CCloudCase caseObj) {
        RxLogWriter.LOG.info("Opening case (" + caseObj.getCaseId() +  ") that has istatus " + caseObj.getInternalStatus());
        boolean openSuccessful = openImportedCloudCase(caseObj, false);
        if (!openSuccessful) {
            RxLogWriter.LOG.info("Exception in 'direct case open': case istatus: " + caseObj.getInternalStatus());
        }
        return openSuccessful;
    }

    /**
     * Handles a download, import or open request for a whole case chain. Sub cases with internal
     * status 29, 25, 27 or 28 run through downloadImportOpen, passing the patient from each case
     * to the next. On an open request, sub cases with status 31 are opened; all others are
     * skipped. Without a chain, or with an empty one, the main case alone is handled and opened
     * afterwards.
     */
    @Override
    public void onDownloadImportOpen(boolean onDownload, CCloudCase mainCaseObj) {
        CPatient selectedPatient = mainCaseObj.getCPatient();
        
        CloudMultiCaseChain caseChain = m_CloudServices != null ? m_CloudServices.getCloudCaseChain(mainCaseObj) : null;
        if (caseChain != null) {
            List<CCloudMultiCase> multiCaseObjsInChain = caseChain.getOrderedMultiCaseList(false);
            if (multiCaseObjsInChain != null && !multiCaseObjsInChain.isEmpty()) {
                int casesImported = 0;
                for (CCloudMultiCase multiCase : multiCaseObjsInChain) {
                    List<CCloudCase> caseObjsInMultiCase = multiCase.getOrderedCaseList(false);
                    for (CCloudCase caseObj : caseObjsInMultiCase) {
                        if (caseObj.getInternalStatus() == 29 
                                || caseObj.getInternalStatus() == 25  
                                || caseObj.getInternalStatus() == 27
                                || caseObj.getInternalStatus() == 28) {
                            boolean openAfterImport = false;
                            
                            try {
                                // Only the chain's latest sub case opens after import, and only
                                // when its multi case holds one sub case and no case was imported
                                // before it in this loop.
                                boolean isLastCaseInChain = caseObj.getCaseId() == caseChain.getLatestSubCase().getCaseId();
                                openAfterImport = isLastCaseInChain && multiCase.getSubCasesAmount() == 1 && casesImported == 0;
                            }
                            catch (Exception ee) {
                                RxLogWriter.LOG.catching(ee);
                            }
                            
                            if (selectedPatient != null) {
                                caseObj.setCPatient(selectedPatient);
                            }
                            selectedPatient = downloadImportOpen(onDownload, caseObj, openAfterImport);
                            // A null patient stops the rest of the chain.
                            if (selectedPatient == null) {
                                RxLogWriter.LOG.info("Cloud DL/import/open aborting, no patient information available...");
                                return;
                            }
                            casesImported ++;
                        }
                        else if (!onDownload && caseObj.getInternalStatus() == 31) {
                            // open case
                            if (!openImportedCloudCase(caseObj, false)) {
                                RxLogWriter.LOG.info("Exception in case open: case istatus: " + caseObj.getInternalStatus());
                            }
                        }
                        else {
                            RxLogWriter.LOG.info("skipping import/open: case (" + caseObj.getCaseId() +  ") istatus: " + caseObj.getInternalStatus());
                        }
                    }
                }
            }
            else {
                RxLogWriter.LOG.info("Exception, no multiCase Objs in Chain. Opening main case...");
                selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
            }
        }
        else {
            RxLogWriter.LOG.info("Cloud services: ("+ (m_CloudServices != null) + "), multiCase Chain (" + (caseChain != null) + "). Opening main case...");
            selectedPatient = downloadImportOpen(onDownload, mainCaseObj, true);
        }
    }
    /**
     * Downloads, imports or opens a cloud case depending on its state.
     * 
     * @return the patient of the case, or null if the case object is missing
     */
    public CPatient downloadImportOpen(boolean onDownload, CCloudCase caseObj, boolean openAfterImport) {
        // Without a case there is nothing to process.
        if(caseObj == null) {
            RxLogWriter.LOG.info("Aborting DL/import/open, case obj is missing...");
            return null;
        }
        
        // Internal status 29 means import; a request that is neither a download nor an import is
        // an open.
        boolean onImport = caseObj.getInternalStatus() == 29;
        boolean onOpen = !onDownload && !onImport;
        RxLogWriter.LOG.info("Cloud case for DL(" + onDownload + ")/import(" + onImport + ")/open(" + onOpen + "): " + caseObj.getFileName() + " status:" + caseObj.getFileStatusStr());

        // The content XML is fetched when nothing is parsed yet.
        if (caseObj.getContent() == null && caseObj.getContent3D() == null) {
            InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
            caseObj.setEncryptedContentXML(encCaseXMLStream);
        }

        boolean patientOkToContinue = false;
        boolean tryAgainAfterDl = false;
        if (caseObj.isContentParsingDone()) {
            // A patient not yet resolved is looked up from the XML without asking on open; for an
            // import or download it is then confirmed or created by processPatient.
            if(caseObj.getPatient() == null) {
                // Fetch the patient only if it was not retrieved already during open
                fetchPatientFromCaseXml(onOpen, caseObj.getFileName(), caseObj);

                if(onImport || onDownload) {
                    patientOkToContinue = selectOrCreateActivePatient(caseObj, true);
                }
            } else {
                CPatient currentPatient = m_App.getCurrentPatient();
                CPatient patient = caseObj.getCPatient();
                // A resolved patient that matches the open one by external id and full name
                // triggers a prompt.
                boolean isCurrentlyOpen = currentPatient != null && patient != null &&
                        isSamePatient(currentPatient, patient);
                if(isCurrentlyOpen) {
                    // 0 is Cancel, 1 closes the open patient and 2 continues; closing the dialog
                    // returns -1, which also continues.
                    int selection = askUserIfPatientAlreadyOpen();
                    if(selection == 0) {
                        patient = null; // cancel
                    } else if(selection == 1) {
                        boolean patientCloseOk = m_App.closePatientAndUpdatePanel();
                        if(!patientCloseOk) {
                            patient = null;
                        }
                    }
                }
                
                patientOkToContinue = patient != null;
            }
        } else {
            // A parse failure still lets the download or import run, which then works on the full
            // package.
            RxLogWriter.LOG.info("Exception in content parsing from encrypted xml... Trying again after downloading the full package.");
            tryAgainAfterDl = true;
        }

        if (patientOkToContinue || tryAgainAfterDl) {
            if (onDownload) {
                downloadAndImportCase(caseObj, onImport, openAfterImport);
            } else if (onImport) {
                // Import is refused only when there is no patient and parsing had succeeded.
                if(caseObj.getPatient() == null && !tryAgainAfterDl) {
                    RxLogWriter.LOG.info("Import aborted due to lacking patient info/selection.. " + caseObj.getFileName());
                } else {
                    RxLogWriter.LOG.info("importing previously downloaded files.. " + caseObj.getFileName());
                    downloadAndImportCase(caseObj, onImport, openAfterImport);
                }
            } else {
                // Open path: a missing patient or a failed open leads to a message. File status 5
                // or 6 means the case is gone; any other status offers to download it again.
                if (caseObj.getPatient() == null || !openImportedCloudCase(caseObj, false)) {
                    if (caseObj.getFileStatus() == 5 || caseObj.getFileStatus() == 6) {
                        RxLogWriter.LOG.info("Cloud: Cloud patient no longer available in current database.");
                        JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_CASE_NO_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    } else {
                        RxLogWriter.LOG.info("Re-open file, status: " + caseObj.getFileStatus());
                        StringBuilder strMsg = new StringBuilder();
                        strMsg.append("<html>");
                        strMsg.append(ResBase.MSG_CLOUD_CASE_NOT_FOUND);
                        strMsg.append("<br />");
                        strMsg.append(ResBase.MSG_LOAD_CLOUD_CASE_AGAIN).append("?");
                        strMsg.append("</html>");
                        int opt = JOptionPane.showConfirmDialog(m_MainFrame, strMsg.toString(), ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                        if (opt == JOptionPane.YES_OPTION) {
                            if(caseObj.getPatient() == null) {
                                // Fetch the patient only if it was not retrieved already during open
                                fetchPatientFromCaseXml(onDownload, caseObj.getFileName(), caseObj);
                                try {
                                    // The patient is confirmed or created before the new download.
                                    processPatient(caseObj);
                                } catch (Exception e) {
                                    RxLogWriter.LOG.info("Failed to process patient: " + e.getMessage());
                                    RxLogWriter.LOG.catching(e);
                                }
                            }

                            RxLogWriter.LOG.info("Cloud: Already downloaded patient/case not found from current database. Downloading again.");

                            downloadAndImportCase(caseObj, onImport, openAfterImport);
                        }
                    }
                }
            }
        }

        // The caller uses a null result to stop processing a chain.
        return caseObj.getCPatient();
    }

    /**
     * Runs processPatient and returns true only when a CPatient comes back. A null result shows a
     * cancelled message; an exception shows a retry message, but only for cloud imports.
     */
    private boolean selectOrCreateActivePatient(CCloudCase caseObj, boolean isCloudImport) {
        CPatient patient = null;
        try {
            patient = processPatient(caseObj);
            if(patient == null) {
                // User canceled patient selection
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_CANCELLED, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            RxLogWriter.LOG.info("Failed to process patient: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.info("Cloud package import failed due to missing patient info. Package missing content? is cloud import: " + isCloudImport);
            if(isCloudImport) {
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_FAILED_PLEASE_RETRY, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }

        return patient != null;
    }

    public static void main(String[] argh) {
        askUserIfPatientAlreadyOpen();
    }

    /**
     * Shows the patient-open warning with Cancel, Close patient and Continue and returns the
     * chosen index, or -1 when the dialog is closed.
     */
    private static int askUserIfPatientAlreadyOpen() {
        String strMsg = "<html>" + ResBase.MSG_TARGET_PATIENT_OPEN +
        "<br /><br />" + ResBase.MSG_PREVENT_LOSING_IMCOMING_CHANGES +
                "<br />" + ResBase.MSG_CAN_FORCE_CLOSE_AND_IMPORT + " " + ResApp.L_CLOSE_PATIENT + " <br />" +
                ResBase.MSG_OTHERWISE_CONTINUE_IMPORT + " " + RxText.L_CONTINUE +
                "<br /><br /></html>";

        String[] ops = new String[] { RxText.L_CANCEL, ResApp.L_CLOSE_PATIENT, RxText.L_CONTINUE };
        int selection = JOptionPane.showOptionDialog(null, strMsg, ResBase.L_TALTALOR_ONLINE,
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null,
                ops, ops[0]);

        return selection;
    }

    /**
     * Two patients match only when their external ids and their last and first names are all
     * present and equal, compared case-sensitively.
     */
    private boolean isSamePatient(CPatient pat1, CPatient pat2) {
        boolean extIdEquals = false;
        boolean nameEquals = false;
        if(pat1.getExternalID() != null && pat2.getExternalID() != null) {
            extIdEquals = pat1.getExternalID().equals(pat2.getExternalID());
        }

        if (pat1.getLastName() != null && pat2.getLastName() != null) {
            boolean isSame = pat1.getLastName().equals(pat2.getLastName());
            if (isSame && pat1.getFirstName() != null && pat2.getFirstName() != null) {
                nameEquals = pat1.getFirstName().equals(pat2.getFirstName());
            }
        }

        return extIdEquals && nameEquals;
    }

    /**
     * Looks up the case patient from the package's XML patient. 3D packages take the patient from
     * the 3D content, falling back to the 2D content (which is then copied into the 3D content),
     * and use the 3D attributes; 2D packages collect the attributes of every image. The first
     * cloud case id among those attributes is passed to findPatient together with onOpen as
     * dontAsk. findPatient's result, possibly null, becomes the case patient.
     */
    private void fetchPatientFromCaseXml(boolean onOpen, String zipFilename, CCloudCase caseObj) {
        Person xmlPatient = null;
        LinkedList<ImageAttrib> imAttribs = new LinkedList<ImageAttrib>();
        if(CloudTools.isCloudPackage3D(caseObj.getFileType())) {
            if(caseObj.getContent3D() != null) {
                try {
                    xmlPatient = caseObj.getContent3D().getPatient();
                } catch (Exception e) {
                    RxLogWriter.LOG.info("Failed to parse patient from 3d content, looking from 2d content... " + e.getMessage());
                }
                if(xmlPatient == null) {
                    xmlPatient = caseObj.getContent().getPatient();
                    if(xmlPatient != null && caseObj.getContent3D() != null) {
                        caseObj.getContent3D().setPatient(xmlPatient);
                    }
                }

                imAttribs = caseObj.getContent3D().getImageAttribs();
            }
        } else { // 2D case
            if(caseObj.getContent() != null) {
                xmlPatient = caseObj.getContent().getPatient();

                LinkedList<CImagePOJOLists> imPOJOLists = caseObj.getContent().getImagePOJOLists();
                imAttribs = new LinkedList<ImageAttrib>();
                for(CImagePOJOLists pojoList : imPOJOLists) {
                    LinkedList<ImageAttrib> pojoImAttribs = pojoList.getImageAttribs();
                    if(pojoImAttribs != null && !pojoImAttribs.isEmpty()) {
                        imAttribs.addAll(pojoImAttribs);
                    }
                }
            }
        }

        String bwCompatibleCloudCaseId = lookForCloudCaseId(imAttribs);
        
        Person dbPatient = null;
        try {
            if (xmlPatient != null) {
                dbPatient = findPatient(xmlPatient.getFirstName(), xmlPatient.getLastName(), xmlPatient.getDateOfBirth(), xmlPatient.getExternalID(), onOpen, zipFilename, bwCompatibleCloudCaseId, caseObj.getPatientUUID());
                caseObj.setPatient(dbPatient);
            } else {
                RxLogWriter.LOG.info("Cloud: Patient in cloud content was null");
            }
        } catch (Exception e) {
            RxLogWriter.LOG.info("Cloud: Failed to check if patient already exists: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * First type 105 string value in list order.
     */
    private String lookForCloudCaseId(LinkedList<ImageAttrib> imAttribs) {
        String cloudCaseId = "";
        for(ImageAttrib imAttrib : imAttribs) {
            if(imAttrib.getAttribType() == 105) {
                cloudCaseId = imAttrib.getStringValue();
                break;
            }
        }
        return cloudCaseId;
    }

    /**
     * Makes sure the package is on the server, streams it to the client and imports it, reporting
     * status 30 before the import and 31 after it. A package already in the server's download
     * folder is reused when its MD5 matches the case checksum. On success a background thread
     * deletes the extract folder, the local zip and the server's transfer file; the case images
     * are then cached, the case view reopens, and the case may be opened. Any failure, including a
     * failed download or an exception, ends in status 29 from the finally block.
     */
    protected void downloadAndImportCase(CCloudCase caseObj, boolean onImport, boolean openAfterImport) {
        boolean importSuccessful = false;
        boolean errorShown = false;
        String zipFilename = caseObj.getFileName();
        try {
            // If the file already exists in the server download folder and its
            // MD5 matches, the download was completed earlier
            boolean downloadOK = m_CloudServices.isFileInServerDownloadDir(caseObj.getFileName());
            if (downloadOK) {
                String md5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
                downloadOK = md5OnServer != null && md5OnServer.equalsIgnoreCase(caseObj.getChecksum());
            }

            if (!downloadOK) {
                downloadOK = downloadFileOnServer(caseObj);
            }

            if (downloadOK) {
                updateInternalStatusAtServer(caseObj, 30);
                m_CloudServices.streamFileFromServerToClient(zipFilename);

                importSuccessful = processAndImportCloudContent(caseObj, true);

                // Sent even when the import failed; the finally block then sends 29 after it.
                updateInternalStatusAtServer(caseObj, 31);

            } else {
                RxLogWriter.LOG.info("Cloud: download failed (caseId: " + caseObj.getCaseId() + "), case file status: " + caseObj.getFileStatus() + " and istatus: " + caseObj.getInternalStatus());
                errorShown = true;
                JOptionPane.showMessageDialog(null, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                // Followed by status 29 in the finally block; errorShown keeps the second error
                // dialog from appearing.
                updateInternalStatusAtServer(caseObj, 27);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.info("Failure in handling the dl process at Client");
            return;
        } finally {
            if (importSuccessful) {
                // Cleanup runs on its own thread, and the caller does not wait for it.
                Thread removingImportTempDataThread = new Thread() {
                    @Override
                    public void run() {
                        // Delete extracted temp files
                        if (caseObj != null) {
                            String caseExtractPath = CloudTools.getExtractFolder(caseObj.getCaseId());
                            File extractDir = new File(caseExtractPath);
                            if (extractDir.exists() && extractDir.isDirectory()) {
                                if (!FileTools.deleteAllFiles(extractDir)) {
                                    RxLogWriter.LOG.info("Failed to delete extracted temp files in " + caseExtractPath);
                                }

                                if (extractDir.exists()) {
                                    extractDir.delete();
                                }
                            }
                        }

                        // Delete received package too..
                        File fReceived = new File(CloudTools.getDownloadFolder() + zipFilename);
                        if (fReceived.exists()) {
                            RxLogWriter.LOG.info("Cloud dl: Deleting file:" + fReceived.getAbsolutePath());
                            if (!fReceived.delete()) {
                                RxLogWriter.LOG.info("Failed to delete file on client " + zipFilename);
                            }
                        } else {
                            RxLogWriter.LOG.info("Cloud dl: Could not find file \"" + zipFilename + "\" for deleting!");
                        }

                        if (!m_CloudServices.deleteTransferFileFromServer(zipFilename, 2)) {
                            RxLogWriter.LOG.info("Failed to delete file on server (maybe removed already) " + zipFilename);
                        }

                    }
                };
                removingImportTempDataThread.start();

                if (caseObj != null) {
                    RxLogWriter.LOG.info("Imported successfully case " + caseObj.getCaseId());

                    m_CloudServices.addCaseImagesToCache(caseObj);
                    if(m_cloudCaseManager != null) {
                        CloudMultiCaseChain caseChain = m_CloudServices.getCloudCaseChain(caseObj);
                        m_cloudCaseManager.openCaseView(caseChain, true);
                    }

                    // Opens the case only when asked and when it has data or references, asking
                    // the user first.
                    if(openAfterImport && caseObj.hasDataOrReferences()) {
                        openImportedCloudCase(caseObj, true);
                    }

                    caseObj.cleanCaches();
                }
            } else {
                RxLogWriter.LOG.info("Failed to import case file: " + (caseObj == null ? " case obj null!" : caseObj.getCaseId() ));

                // Example: case id "ab12cd34ef" gives error code "EC52iab12cd"; ids of six
                // characters or fewer add nothing.
                String errorCode = caseObj == null ? "EC51n" : "EC52i";
                if(caseObj != null && caseObj.getCaseId() != null && caseObj.getCaseId().length() > 6) {
                    errorCode += caseObj.getCaseId().substring(0, 6);
                }

                if(!errorShown) {
                    JOptionPane.showMessageDialog(null, ResBase.E_CLOUD_IMPORT_FAILED + ". " + ResBase.E_COULD_NOT_RETRIEVE_CONTENT + " (" + RxText.E_ERROR + " " + errorCode + ").", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                }
                updateInternalStatusAtServer(caseObj, 29);
            }

            if(caseObj != null) {
                // Image data is released in every outcome.
                caseObj.tearDownImageData();
            }
        }

    }

    /**
     * Has the server fetch the package and checks the result. Success needs the server MD5 to
     * equal the case checksum or, for a case without a checksum, any server MD5 together with an
     * HTTP 200 or 206 reply. Other replies show an error (except a 204 reply in the lab app); a
     * 200 or 206 reply with a differing MD5 sets status 27 and fails.
     */
    private boolean downloadFileOnServer(CCloudCase caseObj) {
        boolean downloadOK = false;
        RxLogWriter.LOG.info("Cloud: Downloading file on server " + caseObj.getFileName());

        // Status 26 is sent before the server download starts.
        updateInternalStatusAtServer(caseObj, 26);
        int nRes = m_CloudServices.importFileWS(caseObj);

        String fileMd5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
        if (fileMd5OnServer != null && !fileMd5OnServer.isEmpty() && fileMd5OnServer.equalsIgnoreCase(caseObj.getChecksum())) {
            downloadOK = true;
        } else {
            if (caseObj.getChecksum() == null && fileMd5OnServer != null && (nRes == HttpsURLConnection.HTTP_OK || nRes == HttpsURLConnection.HTTP_PARTIAL)) {
                downloadOK = true;
            } else if(nRes != HttpsURLConnection.HTTP_OK && nRes != HttpsURLConnection.HTTP_PARTIAL) {
                // The lab application shows no error for an empty response
                if(!m_isLabApp || nRes != HttpURLConnection.HTTP_NO_CONTENT) {
                    showCloudErrorOnImport(nRes, caseObj.getFileName());
                }
                downloadOK = false;
            } else {
                updateInternalStatusAtServer(caseObj, 27);
            }
        }

        return downloadOK;
    }

    /**
     * Shows an error message telling the user why the download failed.
     * 
     * @param nRes
     * @param fileNameStr
     */
    private void showCloudErrorOnImport(int nRes, String fileNameStr) {
        // Replies 500, 503, 417 and 204 get specific messages; any other code gets the generic
        // download error.
        RxLogWriter.LOG.info("Cloud: Import failed for file " + fileNameStr + ". Error code " + nRes);

        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String HTML_BR = "<br />";

        if (nRes == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(nRes) + "). "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_BR, ResBase.L_TALTALOR_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
        } else if (nRes == HttpURLConnection.HTTP_UNAVAILABLE) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        } else if (nRes == 417) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.E_UNDER_HEAVY_TRAFFIC + " "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_END, ResBase.L_TALTALOR_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
        } else if (nRes == HttpURLConnection.HTTP_NO_CONTENT) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_NO_CONTENT_RECEIVED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CHECK_NETWORK_AND_PROXY + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);

        } else {
            RxLogWriter.LOG.info("Cloud: Export failed. Error " + nRes);
            JOptionPane.showMessageDialog(m_MainFrame, ResBase.ERR_DOWNLOAD_FAILED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Updates the internal status of the case at the server.
     * 
     * @param caseObj
     * @param internalStatus
     */
    public void updateInternalStatusAtServer(CCloudCase caseObj, int internalStatus) {
        // Sends the status code through the cloud services facade.
        m_CloudServices.updateInternalStatus(caseObj, internalStatus);
    }

    @Override
    public void setParentView(ICloudCaseView cloudCaseView) {
        // findPatient needs this view when the user chooses among candidate patients.
        m_cloudCaseView = cloudCaseView;
    }

    /**
     * Set when displayModels starts and cleared when the viewer window is hidden; calls made in
     * between are ignored.
     */
    private volatile boolean m_PreviewOpening = false;

    /**
     * Opens the models in a JavaFX viewer: a progress monitor is shown on the FX thread, the
     * viewer is built on a background thread, and it is shown on the FX thread again.
     */
    @Override
    public void displayModels(LinkedList<CImage> models, boolean modelCase) {
        if(m_PreviewOpening) {
            return;
        }
        
        m_PreviewOpening = true;
        
        Platform.runLater(() -> {
            FxProgressMonitor progressMonitor = new FxProgressMonitor(m_App.getPrimaryStage(), ResApp.MSG_WAIT, "Opening Models...", 0, 1);
            progressMonitor.setMillisToDecideToPopup(0);
            progressMonitor.setMillisToPopup(0);
            progressMonitor.setProgress(0);
            
            Thread loader = new Thread(() -> {
                FxModelViewer view = new FxModelViewer(m_App.getPrimaryStage(), m_App.getImagingProxy(), models, progressMonitor, modelCase);
                Platform.runLater(() -> {
                    view.show();
                    // Hiding the viewer re-enables displayModels.
                    view.getPrimaryStage().setOnHidden(event -> m_PreviewOpening = false);
                });
            });
            loader.start();
        });
    }
}
