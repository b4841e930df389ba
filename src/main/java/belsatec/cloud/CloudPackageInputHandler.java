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

/**
 * Imports cloud case packages, from the cloud or from a local zip, into the patient's image data,
 * and opens the imported content.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private IRxApplication m_App;

	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;

	private CloudServicesProxyFacade m_CloudServices;
	private IImagingServices m_ImagingServices;
	private I3DImagingServices m_ImagingServices3D;
	private ICadCamServices m_CadCamServices;
	private ISmileDesignServices m_SmileDesignServices;
	CUser m_currentUser;

	private final Frame m_MainFrame;

	private ICloudCaseView m_cloudCaseView;

	private CloudCaseManager m_cloudCaseManager;
	
	private boolean m_isLabApp = false;
	
	/**
	 * Service lookups may return null when the module is not loaded. For the lab license, the 3D
	 * and CAD/CAM modules are inited only when the 3D service is missing.
	 */
	public CloudPackageInputHandler(Frame mainFrame, IRxApplication app, IResourceProxy resourceProxy, IImagingProxy imagingProxy, CloudCaseManager cloudCaseManager) {
		m_MainFrame=mainFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
		m_ImagingProxy = imagingProxy;
		m_currentUser = m_App.getCurrentUser();
		m_CloudServices = m_App.getCloudServices();
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(
				IImagingServices.class);
		m_ImagingServices3D = (I3DImagingServices) m_App.getServiceProvider(
				I3DImagingServices.class);
		// lab feature license
		if(m_App.isFeatureLicensed(160)){
			m_isLabApp = true;	
		}
		if(m_ImagingServices3D == null && m_isLabApp){
			m_ImagingServices3D = (I3DImagingServices) m_App.ensureModuleInited("3D", false);
			// for lab app
			m_App.ensureModuleInited("CAD/CAM", false);
		}
		// Runs after the CAD/CAM init above, so a module inited there can be found here.
		m_CadCamServices = (ICadCamServices) m_App.getServiceProvider(
				ICadCamServices.class);
		m_SmileDesignServices = (ISmileDesignServices) m_App.getServiceProvider(
				ISmileDesignServices.class);
		m_cloudCaseManager = cloudCaseManager;
		
	}
	
	/**
	 * Returns the imported case. Returns null when the file is missing, the password prompt is
	 * cancelled or left blank, or no XML in the package imports.
	 */
	public CCloudCase importCloudCaseZip(File zipFile, CPatient cpatient, boolean smileDesignImport){
		if(zipFile!=null && zipFile.isFile()){
			// create cloudcase
			String caseFileName = zipFile.getName();
			CCloudCase cCase = new CCloudCase(null, true, CloudServicesProxyFacade.STATUS_LABELS_MAP);
			cCase.setFileName(caseFileName);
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
			if(CloudTools.isZipFilePwProtected(zipFile.getAbsolutePath(), null)){
				String casePw = JOptionPane.showInputDialog(null, ResBase.MSG_ENTER_CLOUD_PW,ResBase.L_TALTALOR_ONLINE,JOptionPane.PLAIN_MESSAGE);
				if(casePw == null){
					RxLogWriter.LOG.info("No pw given, abort import...");
					return null;
				}
				// A password of only spaces counts as empty and ends the import without a message.
				casePw = casePw.trim();
				if(casePw.isEmpty()){
					return null;
				}
				cCase.setTrasientCasePwd(casePw);
			}
			// copy the zip to download folder
			String dlFolder = CloudTools.getDownloadFolder();
			// Plain string concatenation, so the download folder string must already end with a
			// separator.
			File newFileLocation = new File(dlFolder + caseFileName);
			try {
				FileTools.copyFile(zipFile, newFileLocation);
			} catch (Exception e1) {
				RxLogWriter.LOG.catching(e1);
			}

			String targetCaseName = cCase.getCaseId();
			// Extraction works from the case file name, not the original path, so it relies on the
			// copy above having placed the zip in the download folder. A failed copy is only
			// logged, and extraction then runs anyway.
			boolean extractSuccessful = CloudTools.extractZipFile(cCase.getFileName(),cCase.getTrasientCasePwd(),cCase.getCaseParams(),targetCaseName);

			// A failed extraction does not stop the import. The extract folder is still scanned
			// for XML below.
			if (!extractSuccessful) {
				RxLogWriter.LOG.info("WARN Cloud package extraction failed.");
				JOptionPane.showMessageDialog(m_MainFrame,
						ResBase.MSG_EXTRACTIO_FAILED_CHECK_PW, ResBase.L_TALTALOR_ONLINE,
						JOptionPane.ERROR_MESSAGE);
				// TODO what to do here?? 2D should work when extraction fails
			}
			// now the extract folder should contain the xml
			String strExtractFolder = CloudTools.getExtractFolder(targetCaseName);
			LinkedList<File> xmlFilesInPackage = FileTools.findFilesFromFolder(new File(strExtractFolder),"xml",false);
			boolean importSuccessful = false;
			for(File xmlFile : xmlFilesInPackage){
				try{
					// The case ID is reset to the zip base name for each XML file, so every pass
					// looks in the same extract folder.
					cCase.setCaseId(targetCaseName);
					byte[] xmlBytes = null;
					try {
						xmlBytes = FileTools.readAsBytes(xmlFile);
					} catch (IOException e) {
						RxLogWriter.LOG.catching(e);
					}
					// If reading fails, xmlBytes stays null and is still passed on. The content
					// check below then decides whether the file is skipped.
					cCase.populateContentDataFromXml(xmlBytes);
					if(cCase.getContent() == null && cCase.getContent3D() == null){
						RxLogWriter.LOG.info("No Cloud contents found from '"+xmlFile.getName()+"' - continuing...");
						continue;
					}
					// get patient from xml and use it to init import process when patient not selected earlier
					if(cCase.getPatient() == null){
						fetchPatientFromCaseXml(true, cCase.getFileName(), cCase);
						// Option dialog for creating a selected patient or continue without a new patient
						selectOrCreateActivePatient(cCase, false);
					}
					// The call comes before || so it runs for every XML file even after an earlier
					// success. Swapping the operands would short-circuit and skip later files.
					importSuccessful = processAndImportCloudContent(cCase,false) || importSuccessful;
				}catch(Exception e){
					RxLogWriter.LOG.catching(e);
				}
			}
			// Returns before the cleanup below, so after a failed import the copied zip and the
			// extract folder are left in place.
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
			if(!FileTools.deleteAllFiles(unzipDir)){
				RxLogWriter.LOG.info("Failed to remove case unzip location: "+unzipDir.getAbsolutePath());
			}

			RxLogWriter.LOG.info("Cloud case import from external case zip file FINISHED");
			// Only reached after a successful import, so the inner check always holds here.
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
	 * With isCloudImport true, the case comes from the cloud: its creator is resolved and its zip
	 * is extracted here. With false, the zip was already extracted by the caller. Returns true
	 * only when some present content part imports for a case with a patient, or for a cloud case
	 * with a patient but no content.
	 */
	public boolean processAndImportCloudContent(CCloudCase caseObj, boolean isCloudImport ) {

		boolean isImportSuccessful = false;
		// For a zip import this stays false. The reload through getXMLPathName below is then
		// skipped, and only the unzip folder scan runs.
		boolean extractSuccessful = isCloudImport;
		if(isCloudImport){
			// first get the case creator from the trail info if available
			String userTrailId = caseObj.getCloudTrailId();
			CUser externalUser = processExternalUser(userTrailId, caseObj.getSenderEmail());
			if(externalUser == null){
				RxLogWriter.LOG.info("Exception: external user trail info NOT available in import.");
			}
			caseObj.setCaseCreator(externalUser);

			// then extract from org download folder to the extract folder
			extractSuccessful = CloudTools.extractZipFile(caseObj.getFileName(),caseObj.getTrasientCasePwd(),caseObj.getCaseParams(),caseObj.getCaseId());
			// data type 2 needs no extracted files
			if (!extractSuccessful && caseObj.getDataType() != 2) {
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
		CloudContent3D cCont3D = caseObj.getContent3D();

		// check content here (case content does not exists if created by different method)
		if ( (cCont2D==null && cCont3D==null)
				|| !caseObj.isContentParsingDone()) {
			// parse the content xml of the extracted case
			String strContXMLFile = CloudTools.getXMLPathName(caseObj.getFileName(), true, caseObj.getCaseId());
			File xmlFile = new File(strContXMLFile);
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
			if ( (cCont2D==null && cCont3D==null)
					|| !caseObj.isContentParsingDone()) {
								
				if(isCloudImport){
					// Still did not get case content, so contact cloud server...
					RxLogWriter.LOG.info("Case content was missing, reloading from cloud...");
					InputStream encCaseXMLStream;
					encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
					caseObj.setEncryptedContentXML(encCaseXMLStream);
				}else {
					// extract may have failed, try to fetch case.xml from unzip folder
					// get all xml files from the unzip folder and loop them until correct file is found
					RxLogWriter.LOG.info("Case content was missing, trying to find content xml from unzip folder...");
					String extractFolder = CloudTools.getExtractFolder(caseObj.getCaseId());
					File extractDir = new File(extractFolder);
					LinkedList<File> files = FileTools.findFilesFromFolder(extractDir, ".xml", true);
					Iterator<File> xmlIterator = files.iterator();
					// Stops at the first XML file that yields 2D or 3D content. The parsing-done
					// flag is not checked here; the test below catches it.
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

			if ( (cCont2D==null && cCont3D==null)
					|| !caseObj.isContentParsingDone()) {
				if(isCloudImport){
					RxLogWriter.LOG.info("Cloud case zip extraction failed... cannot continue import process.");
				}else{
					RxLogWriter.LOG.info("No content found in current XML.");
				}
				// Returns before any patient selection, so no patient dialog appears for a case
				// without content.
				return false; //could not get the case content!
			}
			// get patient from xml and use it to init import process when patient not selected earlier
			if (caseObj.getPatient() == null) {
				fetchPatientFromCaseXml(false, caseObj.getFileName(), caseObj);
				// Option dialog for creating a selected patient or continue without a new patient
				selectOrCreateActivePatient(caseObj, isCloudImport);
			}
		}
		// without content a cloud import with a patient is still reported OK, a zip import is not
		if((cCont2D==null && cCont3D==null) ) {
			if(caseObj.getPatient()==null || !isCloudImport) {
				RxLogWriter.LOG.info("No importable 2D or 3D content OR patient was found. Import process aborting...");	
				isImportSuccessful = false;
			} else {
				RxLogWriter.LOG.info("No importable 2D or 3D content found BUT patient was found. Abort import but return OK (if not zip import)...");
				isImportSuccessful = true;	
			}
		} else if (caseObj.getPatient()==null) {
			RxLogWriter.LOG.info("No patient to import. Import process aborting...");
			isImportSuccessful = false;	
		} else if (isCloudImport && !extractSuccessful) {
			RxLogWriter.LOG.info("Zip extract unsuccessful. Abort import process...");
			isImportSuccessful = false;	
		} else {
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
				// One imported part is enough. A failed 2D import does not fail a case whose 3D
				// import succeeded, and the other way round.
				if (((cCont2D != null) && import2dOk) ||
					((cCont3D != null) && import3dOk)) {
					isImportSuccessful = true;
					// Only when the case patient is the one already open is it swapped for the
					// current patient and reloaded, so the view shows the new images.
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

		// If the email is also null, getBytes throws, the catch logs it, and the lookup runs with
		// the missing trail ID. getBytes() uses the platform default charset, so the generated ID
		// depends on it.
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
		personAttrib.setAttribType(320);
		personAttrib.setStringValue(userTrailId);
		LinkedList<PersonAttrib> personAttribs = null;
		try {
			personAttribs = m_ResourceProxy.selectPersonAttrib(personAttrib);
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		if(personAttribs!=null && !personAttribs.isEmpty()){
			if(personAttribs.size() >1){
				RxLogWriter.LOG.info("Process Inserting User exception: multiple active attribs found with type 320");
			}// new value at last, select by personID
			Person selectPerson = new Person();
			// With several matches, the last attribute's person is used.
			selectPerson.setPersonID(personAttribs.getLast().getPersonID());
			try {
				// A failed lookup leaves the user null. The caller only logs that and sets it as
				// the case creator.
				externalCloudUser = m_ResourceProxy.selectCUser(selectPerson);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}else{
			// add new User and cloud trail ID PersonAttrib
			RxLogWriter.LOG.info("No user found for given cloud trail ID. Generating external User entry "+userTrailId);
			// The new person, user and attribute are marked as updated by the logged-in user.
			int currentUserPersonId = m_App.getCurrentUser().getPersonID();
			// create person attrib
			PersonAttrib personCloudTrailAttrib = new PersonAttrib();
			personCloudTrailAttrib.setAttribType(320);
			personCloudTrailAttrib.setStringValue(userTrailId);
			personCloudTrailAttrib.setUpdatedBy(currentUserPersonId);
			// create person
			Person newCloudPerson = new Person();
			// The trail ID is stored both as the external ID and as a type 320 attribute, so the
			// next import with this ID finds this user.
			newCloudPerson.setExternalID(userTrailId);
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
				// On a failed insert the result stays null, but the success line below is still
				// logged.
				externalCloudUser = m_ResourceProxy.insertUser(newCloudCUser);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			RxLogWriter.LOG.info("External Cloud user generated.");
		}
		return externalCloudUser;
	}

	/**
	 * An image ID of 0 or less, or a null string value, leaves that filter unset and widens the
	 * select. Returns null when the select fails, not an empty list.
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
	 * A patient or image ID of 0 or less is not used as a filter. Returns null when the select
	 * fails.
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


}
