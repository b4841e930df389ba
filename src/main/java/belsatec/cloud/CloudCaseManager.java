package belsatec.cloud;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.ExportTools;

import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.HttpClientTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CBoneSegment;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * This class handles generating and sending a cloud case includes all needed images + case XML (ImageAttrib) info.
 * This class instantiates CloudPackageInputHandler which parses the case XML's
 */
public class CloudCaseManager
{

	// The case we are currently adding images to
	CCloudMultiCase m_activeCloudMultiCase;
	// The case(chain) opened/active; on new import this is added to new case
	CloudMultiCaseChain m_multiCaseChain;
	// View of current case. Used to show thumbnail version 
	ICloudCaseView m_caseView;
	
	// Hard coded folder for storing cloud images in package
	static final String F_IMAGES = "images";

	// Patient of current case(s)
	CPatient m_curPatient;

	private IRxApplication m_App;
	// Service interface to the cloud package server
	CloudServicesProxyFacade m_CloudServices;
	private IImagingProxy m_ImagingProxy;
	// Steward for 2D images
	private ICloudSteward m_CloudSteward2d;
	// Steward for 3D images
	private ICloudSteward m_CloudSteward3d;
	
	// Handler used for parsing and fetching images on/from Cloud package received
	CloudPackageInputHandler m_cloudInputHandler;
	// Reference to Cloud Case management tabbed view
	// Stored here for starting re-select and viewing the last exported case after sending has completed
	ICloudManagementTabPanel m_cloudManagementPanel;
	
	/**
	 * Constructor for the Cloud-case manager gets references for 2D-3D image
	 * fetch, resource data and case management view
	 * 
	 * @param mainFrame
	 * @param app
	 * @param imagingProxy
	 * @param cloudSteward2d
	 * @param cloudSteward3d
	 * @param cloudManagementPanel
	 */
	public CloudCaseManager(Frame mainFrame,
			IRxApplication app, IImagingProxy imagingProxy,
		ICloudSteward cloudSteward2d, ICloudSteward cloudSteward3d, ICloudManagementTabPanel cloudManagementPanel)
	{
		// m_caseView stays null until setCaseView is called. Methods that read send options or
		// show messages require it.
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_CloudSteward2d = cloudSteward2d;
		m_CloudSteward3d = cloudSteward3d;
		m_CloudServices = app.getCloudServices();
		
		// Initialize current patient
		setPatient(m_App.getCurrentPatient());
		
		// Initialize input handler to parse (import) cloud packages
		m_cloudInputHandler = new CloudPackageInputHandler(mainFrame, 
				m_App, m_App.getResourceProxy(),
				m_App.getImagingProxy(), this);
		
		m_cloudManagementPanel = cloudManagementPanel;		// Cloud case tab (view for all received cases)
	}
	
	// Sets the patient for current case(s)
	public void setPatient(CPatient patient)
	{
		m_curPatient = patient;
	}
	
	// Gets current patient
	public CPatient getPatient()
	{
		return m_curPatient;
	}
	
	// Sets the case view for this manager; used for changing the view of the cloud case and adding attributes/thumbnails to the case
	public void setCaseView(ICloudCaseView parentCaseView)
	{
		m_caseView = parentCaseView;
		
		// The view must be non-null. The input handler is set before the first populate, and that
		// populate refreshes only when a chain exists.
		m_caseView.setInputHandler(m_cloudInputHandler);
		
		populateCloudCaseInView(false);
	}
	
	/**
	 * Sets a single case data to the view this will also set this case as the 
	 * active case; Case receiver (if available) is just displayed in the view
	 * @param cloudCase
	 */
	public void loadNewCase(CCloudCase cloudCase)
	{
		ArrayList<CCloudCase> cloudCases = new ArrayList<CCloudCase>();
		if(cloudCase != null)
		{
			cloudCases.add(cloudCase);
		}
		loadNewCase(cloudCases);
	}
	
	/**
	 * Adds case data to the active multi-case
	 * (or creates and sets as active a new multi-case, if none or for another patient)
	 * @param cloudCases			Case data to be added
	 */
	public void loadNewCase(ArrayList<CCloudCase> cloudCases)
	{
		// Precondition while a multi case is active: cloudCases is non-empty, because its first
		// entry's patient is compared. Patients are compared by reference, so a different CPatient
		// object for the same person also starts a new multi case.
		if(m_activeCloudMultiCase == null)
		{
			tearDownCurrentExportData();
			initNewCloudMultiCase(true);
		}
		else if(m_activeCloudMultiCase.getCPatient() != cloudCases.get(0).getCPatient())
		{
			RxLogWriter.LOG.debug("Found a Cloud case inited for ANOTHER PATIENT -> tear down previous case");
			tearDownCurrentExportData();
			initNewCloudMultiCase(true);
		}
		
		// Add to case list of current import/export
		m_activeCloudMultiCase.addCasesToArrangedList(cloudCases);
		
		loadCase(m_activeCloudMultiCase);
	}
	
	/**
	 * Sets the active case(s)
	 * @param cloudMultiCase
	 */
	public void loadCase(CCloudMultiCase cloudMultiCase)
	{
		// A null argument starts a new multi case being built. Without a chain, a single-part
		// chain is built around the active case and loaded, which also registers it with the cloud
		// services. The view is then populated once more below.
		if(cloudMultiCase == null)
		{
			initNewCloudMultiCase(true);
		}
		else
		{
			// Set this as the active
			m_activeCloudMultiCase = cloudMultiCase;
		}
		
		// Add the active case(s) to the internal case chain represented 
		// (that was possibly created for a import package before and not yet added)
		if(m_multiCaseChain == null)
		{
			// Create a new single part chain
			loadCase(new CloudMultiCaseChain(m_activeCloudMultiCase));
		}
		else
		{
			// Add the active case (import) to the chain
			m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
		}
		
		populateCloudCaseInView(true);
	}
	
	/**
	 * Sets the given case chain as the current chain (null -> new empty chain);
	 * if no active multi case, the latest multi case being built is set as active
	 * @param multiCaseChain
	 */
	public void loadCase(CloudMultiCaseChain multiCaseChain)
	{
		// Set as the active, whatever is it (null -> resets to empty case view)
		if(multiCaseChain == null)
		{
			// Null yields a new empty chain, so m_multiCaseChain is never null after this method.
			m_multiCaseChain = new CloudMultiCaseChain();
		}
		else
		{
			m_multiCaseChain = multiCaseChain;
			// An active case that is already set is kept. Otherwise the chain's latest multi case
			// becomes active only while it is being built.
			if(m_activeCloudMultiCase == null)
			{
				CCloudMultiCase latestCase = m_multiCaseChain.getLatestMulticase();
				if(latestCase != null && latestCase.isBeingBuilt())
				{
					m_activeCloudMultiCase = latestCase;
				}
			}
		}
		
		m_CloudServices.setActiveCloudCaseChain(m_multiCaseChain);
		
		// Populate to cloud case view
		populateCloudCaseInView(true);
	}
	
	/**
	 * Adds a case (possibly empty initial case) with image references to active multi case
	 * @param cloudCase
	 */
	public void addToActiveCloudMultiCase(CCloudCase cloudCase)
	{
		// Add this (latest) to the arranged list
		m_activeCloudMultiCase.addCaseToArrangedList(cloudCase);
		
		populateCloudCaseInView(true);
	}
	
	/**
	 * Used for tearing down old data, 'building on top of old case' or initing a Cloud case from import pkg;
	 * Sets the case chain as a new container for cases of this chain, and adds to this chain
	 * the active multi case, if any
	 * @param existingCaseChain
	 * @param initingExportCase	true: create to be added new export case in chain; false: Show only import package in view
	 * @param populateCaseToView
	 */
	public void loadExistingCaseChain(CloudMultiCaseChain existingCaseChain, 
			boolean initingExportCase, boolean populateCaseToView)
	{
		// Replace the (chain) reference with the new one
		m_multiCaseChain = existingCaseChain;
		
		// If new data is already added pick the new case data and add as new multi-case in chain
		if(m_activeCloudMultiCase != null)
		{
			// Before the active multi case is added, an unfinished multi case of the incoming
			// chain is removed without a full teardown. The chain then ends with the case being
			// built here.
			CCloudMultiCase latestMultiCase = m_multiCaseChain.getLatestMulticase();
			if(latestMultiCase != null && latestMultiCase.isBeingBuilt())
			{
				// Remove the unfinished case, not for this chain
				m_multiCaseChain.removeUnfinishedCase(false);
			}
			// Add new (possibly) data to chain
			m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
		}
		
		// Init new case export if has defined
		if(initingExportCase && m_activeCloudMultiCase == null)
		{
			// With no active case, the chain's own unfinished multi case is reused; only otherwise
			// is a new one created and appended.
			CCloudMultiCase latestMultiCase = m_multiCaseChain.getLatestMulticase();
			if(latestMultiCase != null && latestMultiCase.isBeingBuilt())
			{
				m_activeCloudMultiCase = latestMultiCase;
			}
			else
			{
				initNewCloudMultiCase(true);
				// Add at least new empty as active one
				m_multiCaseChain.addMultiCaseArrangedList(m_activeCloudMultiCase);
			}
		}
		
		// In export mode the active case is always marked as being built, including one carried
		// over from before.
		if(initingExportCase && m_activeCloudMultiCase != null)
		{
			m_activeCloudMultiCase.setBeingBuilt(true);
		}
		
		// Change case view accordingly
		if(m_caseView != null && populateCaseToView)
		{
			m_caseView.populateCaseToView(existingCaseChain, false);
		}
	}
	
	private void initNewCloudMultiCase(boolean setBeingBuilt)
	{
		m_activeCloudMultiCase = new CCloudMultiCase();
		m_activeCloudMultiCase.setBeingBuilt(setBeingBuilt);
	}
	
	/**
	 * Checks if the given chain is already set as the 'current' manager chain
	 * @param cloudCaseChain
	 * @return
	 */
	public boolean isSameAsCurrentCaseChain(CloudMultiCaseChain cloudCaseChain)
	{
		return m_multiCaseChain != null && cloudCaseChain != null &&
			m_multiCaseChain.equals(cloudCaseChain);
	}
	
	/**
	 * Resets the current case chain
	 * @param tearDownExistingCase		true: FULL (clear all content) reset of this (multi)case
	 */
	public void resetExistingCloudCaseChain(boolean tearDownExistingCase)
	{
		// Clear any case - image data
		if(m_multiCaseChain != null)
		{
			// With true, the unfinished case's content is fully cleared; either way the manager is
			// left without a chain.
			m_multiCaseChain.removeUnfinishedCase(tearDownExistingCase);
			m_multiCaseChain = null;
		}
	}
	
	/**
	 * Sets an incoming case chain as current and populates it to the view
	 * @param multiCaseChain
	 */
	public void loadIncomingCase(CloudMultiCaseChain multiCaseChain)
	{
		m_multiCaseChain = multiCaseChain;
		
		if(m_caseView != null)
		{
			m_caseView.createGUI(false);
			
			// Populate case
			CCloudMultiCase latestMultiCase = multiCaseChain.getLatestMulticase();
			// View mode is used when the chain has no multi case or its latest one is finished. A
			// chain still being built opens for editing.
			boolean setToViewMode = (latestMultiCase != null ? !latestMultiCase.isBeingBuilt() : true);
			m_caseView.populateCaseToView(multiCaseChain, setToViewMode);
		}
	}
	
	/**
	 * Refreshes the current case chain or the active case
	 */
	public void reloadCurrentCase()
	{
		// The chain takes precedence over the active case; loading only the active case wraps it
		// in a new chain.
		if(m_multiCaseChain != null)
		{
			loadCase(m_multiCaseChain);
		}
		else if(m_activeCloudMultiCase != null)
		{
			loadCase(m_activeCloudMultiCase);
		}
		else
		{
			RxLogWriter.LOG.debug("CloudCaseManager: no case to update");
		}
	}
	
	/**
	 * Generic method for initing the case info populate, set to viewing the case and populate data to view
	 */
	public void viewEmptyCaseInfo()
	{
		if(m_caseView != null)
		{
			// Force case viewer into view mode
			m_caseView.changeViewMode(true);
			
			// Add current case data to view (attributes, thumbnails, etc.)
			populateCloudCaseInView(true);
		}
		else
		{
			// No view was set initialized
			RxLogWriter.LOG.info("Cloud: Populate empty case view requested but no view initialized.");
		}
	}
	
	public void generateCaseDatafiles()
	{
	}
	
	public void generateCaseZipPackage()
	{
	}
	
	public void checkCaseDataIntegrity()
	{
	}
	
	
	/**
	 * Updates and populates the case view / panel (when new data is added)
	 */
	public void populateCloudCaseInView(boolean forceRefresh)
	{
		// Tell case panel to refresh and repaint its content 
		if(m_caseView != null && (m_multiCaseChain != null || forceRefresh))
		{
			// With forceRefresh, the view is updated even without a chain and then receives null.
			m_caseView.updateCaseRelatedGUIComponents(m_multiCaseChain);
		}
	}

	
	/**
	 * Generates a Smile Design package zip and copies it to the target path
	 * @param imgList
	 * @param targetPath
	 * @param sendAsProcessed
	 * @return		Path of the generated zip
	 */
	public String createSmileDesignNonCloudPackage(LinkedList<CDecodedImage> imgList, String targetPath, boolean sendAsProcessed)
	{
		// Create the package name
		File targetFile = new File(targetPath);
		String targetName = targetFile.getName();
		// The case id is the file name without its last four characters, which assumes an
		// extension like ".zip". Example: "SD1234.zip" gives "SD1234". A name shorter than four
		// characters makes substring throw.
		String caseId = targetName.substring(0, targetName.length()-4);
		// Case id is deduced from target file name
		String zipFilename = CloudTools.makeZipFileName(caseId);
		boolean sendAsEmailLink = false;
		boolean anonymizeNameOnly = false;
		// Setting 909 equal to 1 turns on name-only anonymization; unset reads 0.
		int anonymizeBool = RxSettings.getGN(909, 0);
		anonymizeNameOnly = (anonymizeBool==1);
		
		// Create new assembly folder
		String caseAssemblyPath = CloudTools.getZipAssemblyFolder(caseId);
		File folders = new File(caseAssemblyPath + F_IMAGES);
		// Create the image folder within parent folder
		folders.mkdirs();
		
		// Pack
		CCloudCase caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
		caseObj.setCaseId(caseId);
		caseObj.setImageList(imgList);
		caseObj.setCPatient(m_curPatient);
		
		CloudPackageOutputHandler cloudPackageHandler = 
			new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, folders.getPath(), 0, true, false);
		cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, false, "Smile Design export", sendAsProcessed, false, false, anonymizeNameOnly);
		
		// Save XML with case attributes
		if(!sendAsProcessed)
		{
			// Processed exports carry no case XML.
			cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFilename);
		}
		
		// Pack files and folder to a zip
		String zipFilePath = generateCloudCaseZip(caseObj, false, sendAsEmailLink, null, zipFilename, caseAssemblyPath, false);
		
		// Copy package to target
		File sourceFile = new File(zipFilePath);
		// Copying and temp removal share one try, so a failed copy is logged and the temporary zip
		// is kept.
		try {
			// Create target folder if one does not exist
			File parentDir = targetFile.getParentFile();
			if(!parentDir.exists())
			{
				parentDir.mkdirs();
			}
			
			FileTools.copyFile(sourceFile, targetFile);
			
			// Delete temporary zip
			FileTools.deleteAllFiles(sourceFile);
			sourceFile.delete();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return zipFilePath;
	}

	
	public void populateCaseContentsForViewing(CCloudCase caseObj) 
	{
		m_cloudInputHandler.populateCaseContentsForViewing(caseObj);
	}
	
	/**
	 * Checks if any of the given case IDs (associated with an image) exists in the
	 * finished multi cases of the current case chain.
	 * @param caseIDsifImage
	 * @return
	 */
	private boolean isAnyCaseIdInCurrentCaseChain(ArrayList<String> caseIDsifImage)
	{
		// If there is no current caseChain, then the case does not exist in the Chain
		if(m_multiCaseChain == null || caseIDsifImage == null || caseIDsifImage.isEmpty()){
			return false;
		}
		
		// Loop multi cases of the chain and check the case IDs of each
		for(CCloudMultiCase multiCase : m_multiCaseChain.getOrderedMultiCaseList(false))
		{
			// Only finished multi cases count; the one being built holds the images being exported
			// now. Ids are compared ignoring case, which matches the lower-cased ids from
			// getAllPreviousCloudIDsForImage.
			if(!multiCase.isBeingBuilt()){
				List<String> caselistids = multiCase.getAllSubCaseIds();
				if(caselistids == null || caselistids.isEmpty()){
					continue;
				}
				// Check if any case IDs in the caselistids exist in caseIDsifImage
				for(String existingCaseIdInChain : caselistids){
					for(String caseIdInDb : caseIDsifImage){
						if(existingCaseIdInChain != null && existingCaseIdInChain.equalsIgnoreCase(caseIdInDb)){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * Registers one or many 2D images (and attachments) into the active multicase,
	 * or creates a new one if none is active.
	 * 
	 * @param origImgList
	 * @param isSmileDesignExport
	 * @return
	 */
	public CCloudCase init2DCloudPackage(LinkedList<CDecodedImage> origImgList, boolean isSmileDesignExport)
	{		
		// Create empty
		CCloudCase caseObj = initNewCCloudCase();
		caseObj.setIs2dCase(true);
		caseObj.setSmileDesignCase(isSmileDesignExport);
		caseObj.deriveModalityType();
		
		LinkedList<CDecodedImage> imgList = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> attachmentList = new LinkedList<CDecodedImage>();
		// If order form or other attachment, do NOT add as image
		if(origImgList != null && !origImgList.isEmpty())
		{
			// Images of type 9 (binary) go to the attachment list and everything else to the image
			// list. A null or empty input gives two empty lists, and a case is still created or
			// returned.
			for(CDecodedImage cdimage : origImgList)
			{
				if(cdimage.getImageType() == 9)	// temp constant for BINARY ; CImage.TYPE_BINARY
				{
					attachmentList.add(cdimage);
				}
				else
				{
					imgList.add(cdimage);
				}
			}
		}
		
		// If a (multi)case is being built, add new image(s) to that
		if(m_activeCloudMultiCase != null)
		{
			// If several new 2D sub cases that do not update existing chain data qualify, the last
			// one in getSubCases order receives the images.
			CCloudCase priorCase = null;
			for(CCloudCase subCase : m_activeCloudMultiCase.getSubCases())
			{
				if(subCase.isNewCase())
				{
					// Only 2D cases allowed in same case
					if(caseObj.getModalityType() == CCloudCaseBase.ModalityType.FILE_2D && 
						subCase.getModalityType() == CCloudCaseBase.ModalityType.FILE_2D &&
						!subCase.isUpdateToExistingCaseInChain())
					{
						priorCase = subCase;
					}
				}
			}
			RxLogWriter.LOG.info("Creating (new) entry in active case, prior null: "+(priorCase==null));
			// No suitable sub case exists, so the new case is added to the active multi case and
			// then checked against the chain, which may mark it as an update.
			if(priorCase == null)	// Not yet created for this active multicase
			{
				// NO PREVIOUS FILES -> Create the first image export for this multicase
				caseObj.setImageList(imgList);
				caseObj.setAttachmentList(attachmentList);
				
				// Set and add to active case
				addToActiveCloudMultiCase(caseObj);
				// Mark according to info from DB if this image has had previous exports
				defineUpdateCases(caseObj);
			}
			else	// Prior case of this type exists -> add images to prior case
			{
				// When merging, the prior case is returned instead of the new object, so callers
				// get the sub case that actually holds the images.
				if(imgList != null && !imgList.isEmpty())
				{
					LinkedList<CDecodedImage> imagesOnList = priorCase.getImageList();
					if(imagesOnList != null && !imagesOnList.isEmpty())
					{
						for(CDecodedImage cdimage : imgList)
						{
							// Loop and add images, if not before set to this (multi)case
							boolean isAlreadyOnList = false;
							// Each new image rescans the whole list. Entries without a CImage are
							// removed during the scan, and duplicates are detected by image ID
							// only.
							Iterator<CDecodedImage> cdimIter = imagesOnList.iterator();
							while(cdimIter.hasNext())
							{
								CDecodedImage cdimageOnList = cdimIter.next();
								if(cdimageOnList.getCImage() != null)
								{
									if(cdimageOnList.getImageID() == cdimage.getImageID())
									{
										isAlreadyOnList = true;
									}
								}
								else
								{
									// Entry without CImage info is removed
									cdimIter.remove();
								}
							}
							if(!isAlreadyOnList)
							{
								priorCase.addToImageList(cdimage);
							}
							else
							{
								RxLogWriter.LOG.debug("Image was already in 'new case', not re-adding: "+cdimage.getImageID());
							}
						}
					}
					else	// First image of case -> just set this list
					{
						// An empty or null prior list is replaced by the incoming list, with no
						// duplicate check within that list.
						priorCase.setImageList(imgList);
					}
				}
				
				if(attachmentList != null && !attachmentList.isEmpty())
				{
					LinkedList<CDecodedImage> imagesOnList = priorCase.getAttachmentList();
					if(imagesOnList != null && !imagesOnList.isEmpty())
					{
						for(CDecodedImage cdimage : attachmentList)
						{
							// Loop and add attachments, if not before set to this (multi)case
							boolean isAlreadyOnList = false;
							Iterator<CDecodedImage> cdimIter = imagesOnList.iterator();
							while(cdimIter.hasNext())
							{
								CDecodedImage cdimageOnList = cdimIter.next();
								if(cdimageOnList.getCImage() != null)
								{
									if(cdimageOnList.getImageID() == cdimage.getImageID())
									{
										isAlreadyOnList = true;
									}
								}
								else
								{
									// Entry without CImage info is removed
									cdimIter.remove();
								}
							}
							if(!isAlreadyOnList)
							{
								priorCase.addBinaryOrAttachmentToList(cdimage);
							}
							else
							{
								RxLogWriter.LOG.debug("Attachment was already in 'new case', not re-adding: "+cdimage.getImageID());
							}
						}
					}
					else	// First attachment of case -> just set this list
					{
						priorCase.setAttachmentList(attachmentList);
					}
					populateCloudCaseInView(true);
				}
				
				// Return the prior case
				caseObj = priorCase;
			}
		}
		else	// No previous (multi)case being created -> just add as the first entity and show panel
		{
			caseObj.setImageList(imgList);
			caseObj.setAttachmentList(attachmentList);
			
			// Set as new active case
			loadNewCase(caseObj);
			// Mark according to info from DB if this image has had previous exports
			defineUpdateCases(caseObj);
		}
		
		return caseObj;
	}
	
	/**
	 * Registers exporting of new and existing 3D files to cloud (create cases from CAD/CAM and/or export via 3D export)
	 * @param cimage3D
	 * @param surfaceModels
	 * @param fittedSTLs
	 * @param fittedProfaces
	 * @param isSurfaceScanTab
	 * @param cadCamCaseObj
	 */
	public void init3DCloudPackage(CImage cimage3D, LinkedList<CImage> surfaceModels, 
			ArrayList<CSurfaceOverlay> fittedSTLs, ArrayList<CImage> fittedProfaces, boolean isSurfaceScanTab, CadCamCaseObj cadCamCaseObj)
	{
		CCloudCase caseObj = initNewCCloudCase();
		// Note: fitted models set separately to image list
		caseObj.setFittedSTLs(fittedSTLs);	
		caseObj.setFittedProfaces(fittedProfaces);
		
		caseObj.setIs2dCase(false);	// Both CAD/CAM and plain 3D are defined with 3D data
		caseObj.setSurfaceScanCase(isSurfaceScanTab);
		
		// 3D main image and separate models
		boolean onlySeparateModelsAvailable = cimage3D == null && surfaceModels != null && !surfaceModels.isEmpty(); 
		// Lab path: a surface scan tab, a CAD/CAM case, or only separate models (no main 3D image
		// and at least one model). Otherwise only the main 3D image is set; with none of these,
		// the case has no 3D content.
		if(isSurfaceScanTab || cadCamCaseObj != null || onlySeparateModelsAvailable)
		{
			// A lab case -> Get images from cadcamcase
			if(cadCamCaseObj != null && (cadCamCaseObj.getType() == CadCamCaseObj.Type.PlanCADEasy
					|| cadCamCaseObj.getType() == CadCamCaseObj.Type.ModelAnalyzer) && cadCamCaseObj.getCaseImgObj() != null)
			{
				// This object is kept till the send/export process starts
				caseObj.setTransientCadCamCase(cadCamCaseObj);
				// Set case object (modality type can be derived from this)
				if (cadCamCaseObj.getType() == CadCamCaseObj.Type.ModelAnalyzer) {
					caseObj.setOrthoCase(cadCamCaseObj.getCaseImgObj());
				}
			}
			
			// Add only surface models that are not yet in the active multi case
			LinkedList<CImage> surfModelsInMultiCase = new LinkedList<CImage>();
			// Models already in any sub case of the active multi case are skipped. This uses
			// List.contains, so CImage.equals decides, not the image ID comparison used elsewhere.
			if(m_activeCloudMultiCase != null)
			{
				for(CCloudCase subCase : m_activeCloudMultiCase.getSubCases())
				{
					if(subCase.getSurfaceModels() != null && !subCase.getSurfaceModels().isEmpty())
					{
						surfModelsInMultiCase.addAll(subCase.getSurfaceModels());
					}
				}
			}
			if(surfaceModels != null)
			{
				for(CImage surfaceModel : surfaceModels)
				{
					if(!surfModelsInMultiCase.contains(surfaceModel))
					{
						caseObj.addSurfaceModel(surfaceModel);
					}
				}
			}
		}
		else if(cimage3D != null)
		{
			caseObj.setImage3D(cimage3D);
		}
		
		// Set modality type property
		caseObj.deriveModalityType();
		
		// Add this case to the active MultiCase
		if(m_activeCloudMultiCase != null)
		{
			// Check if prior case of same modality exists for this
			ArrayList<CCloudCase> priorCases = new ArrayList<CCloudCase>();
			// Only new sub cases of the same modality are candidates. The first one that matches
			// takes the new content, and the loop stops.
			for(CCloudCase subCase : m_activeCloudMultiCase.getSubCases())
			{
				if(subCase.isNewCase() && subCase.getModalityType().equals(caseObj.getModalityType()))
				{
					priorCases.add(subCase);
				}
			}
			
			if(priorCases != null && !priorCases.isEmpty())
			{
				boolean matchingCaseFound = false;
				
				// Matching rule per modality: FILE_3D matches by main 3D image ID and CADCAM_FILE
				// by the CAD/CAM case image ID, while SEPARATE_SM_FILE always matches the first
				// candidate. Items are merged by ID, and a null list on the prior case stays
				// unfilled.
				for(CCloudCase priorCase : priorCases)
				{
					if(caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.FILE_3D) &&
							priorCase.getImage3D() != null &&
							priorCase.getImage3D().getImageID() == caseObj.getImage3D().getImageID())
					{
						// same main 3D image -> add fitteds
						matchingCaseFound = true;
						
						// An exception while merging fitted items is only logged. The case still
						// counts as matched, so it is not added as a separate sub case.
						try
						{
							// Add all fitted stls
							ArrayList<CSurfaceOverlay> fittedSMOnList = priorCase.getFittedSTLs();
							if(fittedSMOnList != null)
							{
								for(CSurfaceOverlay smEntry : caseObj.getFittedSTLs())
								{
									boolean isAlreadyOnList = false;
									for(CSurfaceOverlay smOnList : fittedSMOnList)
									{
										// ID of existing surface overlay -> DB element
										if(smOnList.getSurfaceOverlay() != null && smEntry.getSurfaceOverlay() != null &&
												smOnList.getSurfaceOverlay().getSurfaceOverlayID() == smEntry.getSurfaceOverlay().getSurfaceOverlayID())
										{
											isAlreadyOnList = true;
										}
									}
									if(!isAlreadyOnList)
									{
										priorCase.addFittedSTL(smEntry);
									}
								}
							}
							
							// Add all fitted profaces
							ArrayList<CImage> profacesOnList = priorCase.getFittedProfaces();
							if(profacesOnList != null)
							{
								for(CImage smEntry : caseObj.getFittedProfaces())
								{
									boolean isAlreadyOnList = false;
									for(CImage smOnList : profacesOnList)
									{
										if(smOnList.getImageID() == smEntry.getImageID())
										{
											isAlreadyOnList = true;
										}
									}
									if(!isAlreadyOnList)
									{
										priorCase.addFittedProface(smEntry);
									}
								}
							}
						}
						catch(Exception ee)
						{
							RxLogWriter.LOG.info("Exception while updating fitted SM/profaces on exporting 3D data: "+ee.getMessage());
						}
					}
					else if(caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.CADCAM_FILE))
					{
						CadCamCaseObj transientCadCamNew = caseObj.getTransientCadCamCase();
						CadCamCaseObj transientCadCamPrior = priorCase.getTransientCadCamCase();
						if(transientCadCamPrior != null && transientCadCamNew.getCaseImgObj() != null 
							&& transientCadCamPrior.getCaseImgObj() != null
							&& transientCadCamNew.getCaseImgObj().getImageID() == transientCadCamPrior.getCaseImgObj().getImageID())
						{
							matchingCaseFound = true;	// Same Cad/Cam -> update (possibly) surface models and orderForm PDFs to existing case object
							try
							{
								LinkedList<CImage> smsOnList = transientCadCamPrior.getSurfaceModels();
								if(smsOnList != null)
								{
									for(CImage smEntry : transientCadCamNew.getSurfaceModels())
									{
										boolean isAlreadyOnList = false;
										for(CImage smOnList : smsOnList)
										{
											if(smOnList.getImageID() == smEntry.getImageID())
											{
												isAlreadyOnList = true;
											}
										}
										if(!isAlreadyOnList)
										{
											transientCadCamPrior.addSurfaceModel(smEntry);
										}
									}
								}
								// Add order forms not yet on list
								ArrayList<CImage> ordersOnList = transientCadCamPrior.getOrderFormPDFs();
								if(ordersOnList != null)
								{
									for(CImage orderEntry : transientCadCamNew.getOrderFormPDFs())
									{
										boolean isAlreadyOnList = false;
										for(CImage orderOnList : ordersOnList)
										{
											if(orderOnList.getImageID() == orderEntry.getImageID())
											{
												isAlreadyOnList = true;
											}
										}
										if(!isAlreadyOnList)
										{
											transientCadCamPrior.addOrderFormPDFs(orderEntry);
										}
									}
								}
							}
							catch(Exception ee)
							{
								RxLogWriter.LOG.info("Exception while updating surfaceModels/orderForms on exporting CAD/CAM data: "+ee.getMessage());
							}
						}
					}
					else if(caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.SEPARATE_SM_FILE))
					{
						// Add additional 3D file to existing case, if not prior added
						LinkedList<CImage> surfacemodelsOnList = priorCase.getSurfaceModels();
						if(surfacemodelsOnList != null)
						{
							for(CImage smEntry : caseObj.getSurfaceModels())
							{
								boolean isAlreadyOnList = false;
								for(CImage smOnList : surfacemodelsOnList)
								{
									if(smOnList.getImageID() == smEntry.getImageID())
									{
										isAlreadyOnList = true;
									}
								}
								if(!isAlreadyOnList)
								{
									priorCase.addSurfaceModel(smEntry);
								}
							}
						}
						matchingCaseFound = true;
					}
					
					if(matchingCaseFound)
					{
						populateCloudCaseInView(true);
						break;
					}
				}
				
				// Not a prior case with the same content -> add the new case as a separate sub case
				if(!matchingCaseFound)
				{
					addToActiveCloudMultiCase(caseObj);
				}
			}
			else	// Not prior cases -> add
			{
				addToActiveCloudMultiCase(caseObj);
			}
		}
		else	// No active case -> simply add
		{
			loadNewCase(caseObj);
		}
		
		
		// CAD/CAM or ortho case: add the case related Order Forms to export
		if(caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.CADCAM_FILE)
				|| caseObj.getModalityType().equals(CCloudCaseBase.ModalityType.ORTHO_CASE))
		{
			// Runs for every CAD/CAM or ortho case, including one merged into a prior case. Each
			// order form goes through init2DCloudPackage on its own, which skips IDs already in
			// the 2D sub case it merges into.
			CadCamCaseObj tranisentCadCam = caseObj.getTransientCadCamCase();
			ArrayList<CImage> ordersOnList =  tranisentCadCam.getOrderFormPDFs();
			if(ordersOnList != null)
			{
				for(CImage orderEntry : tranisentCadCam.getOrderFormPDFs())
				{
					// Add images
					LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
					CDecodedImage cdimage = new CDecodedImage(orderEntry);
					images.add(cdimage);
					
					RxLogWriter.LOG.debug("Adding CAD/CAM case related Order Form to Cloud export "+cdimage.getImageID());
					
					// Add the PDF as image to the multicase
					init2DCloudPackage(images, false);
				}
			}
		}
	}
	
	
	/**
	 * This method define basic properties and initiates a CCloudCase object
	 * @return
	 */
	public CCloudCase initNewCCloudCase()
	{
		CCloudCase caseObj = new CCloudCase(null, false, CloudServicesProxyFacade.STATUS_LABELS_MAP);
		String patName = 
			m_curPatient.getLastName()+" "+
				m_curPatient.getFirstName();
		caseObj.setCPatient(m_curPatient);
		// Plain name for view
		caseObj.setDecPatientName(patName);
		caseObj.setKonakartId(m_CloudServices.getKonakartId());
		caseObj.setCreateDate(RxTimeTools.getDateInt());
		caseObj.setCreateTime(RxTimeTools.getTimeInt());
		caseObj.setCreateTimestamp((new Date()).getTime());

		// Patient cloud UUID is a patient attribute, create if not yet existing in resource db
		String patientCloudUUID = m_curPatient.getAttribString(CPerson.AT_CLOUD_PATIENT_UUID);
		// The patient cloud UUID (attribute 127) is created once per patient and reused by later
		// cases. Requires a current patient; the view name is "last first".
		if(patientCloudUUID == null || patientCloudUUID.isEmpty())
		{
			patientCloudUUID = m_CloudServices.getNewPatientUUID();
			// Store as attrib for patient
			try {
				PersonAttrib attrib = new PersonAttrib();
				attrib.setPersonID(m_curPatient.getPersonID());
				attrib.setAttribType(127);
				attrib.setStringValue(patientCloudUUID);
				attrib.setStatus(1);
				
				// Add to DB
				attrib = m_App.getResourceProxy().insertPersonAttrib(attrib);
				// Synch attrib locally
				m_curPatient.addAttrib(attrib);
			} catch (Exception e) {
				// If storing fails, the case still gets the new UUID, but the patient does not
				// keep it, so the next case requests another one.
				RxLogWriter.LOG.catching(e);
			}
		}
		caseObj.setPatientUUID(patientCloudUUID);
		
		return caseObj;
	}
	

	
	/**
	 * Ensures the CImage has image data: if it has no image byte array nor
	 * transfer image (and is not binary), a thumbnail is fetched from db
	 * @param cimage
	 * @return		The given image, or null on error
	 */
	public CImage generateThumbnailCImage(CImage cimage)
	{
		try 
		{
			// Only images that are not type 9 and have neither image bytes nor a transfer image
			// are filled; all others are returned unchanged. The given object is modified in
			// place.
			if(cimage.getImageType() != 9 && 
				(cimage.getArrImage() == null || cimage.getArrImage().length < 1) && 
				cimage.getTransferImage() == null)
			{
				// If did NOT already have a transfer image or image byte array
				// -> fetch a thumbnail for image
				CImage thumbnailCImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, true);
				// Only non-empty parts of the thumbnail replace the image's fields; the thumbnail
				// flag is always copied.
				byte[] arrImage = thumbnailCImage.getArrImage();
				TransferImage transferImage = thumbnailCImage.getTransferImage();
				
				if(arrImage != null && arrImage.length > 0)
				{
					cimage.setImageArr(arrImage);
				}
				if(transferImage != null)
				{
					cimage.setTransferImage(transferImage);
				}
				cimage.setIsThumbnail(thumbnailCImage.isThumbnail());
			}
			
			return cimage;
		} 
		catch (RemoteException e) 
		{
			RxLogWriter.LOG.catching(e);
		}catch (Exception e) 
		{
			RxLogWriter.LOG.catching(e);
		}
		// Any exception, remote or not, gives null.
		return null;
	}
	
	/**
	 * Generates and returns a CloudCase Id (string) - to be unique
	 * @return
	 */
	private String generateCloudCaseId()
	{
		String caseId = m_CloudServices.getNewCloudCaseId();
		
		return caseId;
	}
	
	/**
	 * This functions compiles and sends the case to Cloud
	 * @param caseObj
	 * @param isReverseCharged
	 * @param receiverAndPubKeyMap
	 * @param receiverEmail1
	 * @param isBwCompatibilitySelected
	 * @param zipFilename
	 * @param caseAssemblyPath
	 * @param comment
	 */
	public void compileCaseAndSend(CCloudCase caseObj,	boolean isReverseCharged, 
			HashMap<String, String> receiverAndPubKeyMap, String receiverEmail1, 
			boolean isBwCompatibilitySelected, String zipFilename, String caseAssemblyPath,
			String comment)
	{
		/******************************************************************
		 * LAB FILES					
		 *****************************************************************/
		boolean m_hasPtsFile = false;
		boolean m_hasSummaryXmlFile = false;
		boolean m_has3ShapeSummaryXmlFile = false;
		try
		{
			// Without a CAD/CAM case all three lab file flags stay false, which also turns off the
			// include flags derived from them.
			CadCamCaseObj cadcamCase = caseObj.getTransientCadCamCase();
			if(cadcamCase != null)
			{
				CImage cadcamCaseImg = cadcamCase.getCaseImgObj();
				if(cadcamCaseImg != null)
				{
					// CHECK PTS FILES
					ImageAttrib rangeAttrib = cadcamCaseImg.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX);
					if(rangeAttrib != null)
					{
						// Any range of 0 or more counts as a PTS file, while the summary
						// references below need a value above 0.
						int ptsRange = rangeAttrib.getIntValue();
						// If exists pts range, it is referenced as file
						if(ptsRange >= 0)
						{
							m_hasPtsFile = true;
						}
					}
					
					// CHECK TXT-XML FILES
					ImageAttrib summaryRefAttrib = cadcamCaseImg.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE);
					if(summaryRefAttrib != null && summaryRefAttrib.getIntValue() > 0)
					{
						m_hasSummaryXmlFile = true;
					}
					
					// CHECK 3SHAPE SUMMARY XMLS
					ImageAttrib summary3ShapeRefAttrib = cadcamCaseImg.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE_3SHAPE);
					if(summary3ShapeRefAttrib != null && summary3ShapeRefAttrib.getIntValue() > 0)
					{
						m_has3ShapeSummaryXmlFile = true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
			RxLogWriter.LOG.catching(e);
		}
		
		// Requires setCaseView to have been called. DICOM needs an email link and a 2D case, and
		// PNG needs only a 2D case. Either of these, or a Smile Design main image sent by email
		// link, makes the send processed.
		boolean sendAsEmailLink = m_caseView.isSendAsEmailLink();
		boolean sendSDMainImageElinkSelected = caseObj.isSmileDesignCase() && m_caseView.isSDsendMainImageElink() && sendAsEmailLink;
		boolean includeViewerInPackage = sendAsEmailLink && (m_caseView.isIncludeViewerBox());
		boolean sendInDicomFormat = sendAsEmailLink && (caseObj.is2dCase() && m_caseView.isSendAsDicom());
		boolean sendInPngFormat = (caseObj.is2dCase() && m_caseView.isSendAsProcessedPng());
		boolean sendAsProcessed = sendInPngFormat || sendSDMainImageElinkSelected || sendInDicomFormat;
		
		boolean isBwCompatibleSelected = m_caseView.isBwCompatibilitySelected();
		boolean isSendCadcamCaseSelected = caseObj.isCadcamCase() && m_caseView.isSendCadcamCase();
		boolean isSendCadcamLabFilesSelected = caseObj.isCadcamCase() && m_caseView.isSendOnlyCadcamLabFiles();
		boolean isSendCadcam3ShapeFilesSelected = caseObj.isCadcamCase() && m_caseView.isSendOnlyCadcam3ShapeFiles();
		
		boolean includePtsFile = m_hasPtsFile && isSendCadcamLabFilesSelected;
		boolean includeSummaryFile = m_hasSummaryXmlFile && isSendCadcamLabFilesSelected;
		boolean include3ShapeSummaryFile = m_has3ShapeSummaryXmlFile && isSendCadcam3ShapeFilesSelected;
		
		boolean isSendToMobile = m_caseView.isSendToMRomexis();
		
		boolean anonymizeNameOnly = false;
		int anonymizeBool = RxSettings.getGN(909, 0);
		anonymizeNameOnly = (anonymizeBool==1);

		// Smile design case sent as email link without main image: not processed
		if(sendAsEmailLink && caseObj.isSmileDesignCase() && !sendSDMainImageElinkSelected)
		{
			// A Smile Design case sent by email link without its main image is never processed,
			// overriding the PNG and DICOM choices above.
			sendInDicomFormat = false;
			sendInPngFormat = false;
			sendAsProcessed = false;
		}
		
		// Get key of receiver
		String pubKeyReceiver = receiverAndPubKeyMap.get(receiverEmail1);
		
		// Get my private key
		String privateKey = m_App.getCurrentUser().getCPerson().getPrivateKey();
		
		//create image folder (and create case path)
		File imagesFolder = new File(caseAssemblyPath + F_IMAGES);
		if (imagesFolder.mkdirs())
		{
			RxLogWriter.LOG.info("Cloud case assembly folder was existing (attempt to create dir unsuccessful): "+imagesFolder.getAbsolutePath());
		}
				
		// Case attributes
		caseObj.setFileName(zipFilename);
		caseObj.setSenderEmail(m_App.getCurrentUser().getCPerson().getCloudUserName());
		caseObj.setFileStatus(-1);
		caseObj.setInternalStatus(21);
		caseObj.setShowOnList(true);
		caseObj.setBwCompatible(isBwCompatibilitySelected);
		
		//prepare parameters
		CloudCaseParams encParams = m_CloudServices.getCloudCaseParams(receiverEmail1);

		//create file type number
		int fileType = CloudTools.createFileType(caseObj.is2dCase(), (sendAsEmailLink && includeViewerInPackage), (sendAsEmailLink && !includeViewerInPackage));

		//create case password
		String casePwd = CloudTools.createUniqueCasePassword(privateKey, zipFilename, encParams.getEncryptionMethod());

		//create case, using receiver email
		RxLogWriter.LOG.info("Cloud: Creating case "+zipFilename+" for receiver "+receiverEmail1);
		
		// For email link sends, the case password is not stored in the cloud database. Otherwise
		// it is encrypted with the first receiver's public key from receiverAndPubKeyMap.
		String casePwdToCloudDb = "";
		if(!sendAsEmailLink)
		{
			// Save to CloudDb encrypted
			casePwdToCloudDb = CloudTools.encryptPassword(casePwd, pubKeyReceiver);
		}
		
		String commentC = "";
		// A comment of two characters or fewer is sent as an empty string. When called from
		// sendCaseParts, only an empty note reaches this case.
		if(comment.length() > 2)
		{
			commentC = CloudTools.encryptString(comment, casePwd, encParams);
		}
		// For case / data view 
		String patientName = caseObj.getDecPatientName();
		// Anonymize
		if(anonymizeNameOnly)
		{
			// With anonymization, the external ID replaces every name field of a copied Person and
			// is also the name encrypted for the cloud. Second and third names are overwritten
			// only when present.
			patientName = m_curPatient.getExternalID();
			Person patientAnonymized = new Person(caseObj.getPatient());
			patientAnonymized.setFirstName(patientName);
			patientAnonymized.setMaidenName(patientName);
			patientAnonymized.setLastName(patientName);
			if(patientAnonymized.getSecondName() != null && !patientAnonymized.getSecondName().isEmpty())
			{
				patientAnonymized.setSecondName(patientName);
			}
			if(patientAnonymized.getThirdName() != null && !patientAnonymized.getThirdName().isEmpty())
			{
				patientAnonymized.setThirdName(patientName);
			}
			// Synch anonymized patient info
			caseObj.setPatient(patientAnonymized);
			
		}
		String nameC = CloudTools.encryptString(patientName, casePwd, encParams);
		
		
		int nRet = 0;
		//create case using encrypted password
		CloudResponseCarrier response = m_CloudServices.createCase(zipFilename, 
				receiverEmail1, fileType, caseObj.getCaseId(), encParams, casePwdToCloudDb, nameC, commentC, isReverseCharged,
				caseObj.isSmileDesignCase(), sendAsProcessed, caseObj.getPriorCaseId(), caseObj.isMasterCase(),
				caseObj.getPatientUUID(), caseObj.isCadcamCase(), isBwCompatibleSelected, anonymizeNameOnly);

		if(response!=null){
			nRet = response.getHttpStatusCode();
		}
		
		// Only HTTP 200 continues to the file operations. A null response leaves nRet at 0 and,
		// like any other status, shows the failure with nothing packaged for this part.
		if (nRet == 200)
		{
			RxLogWriter.LOG.debug("Case created");

			// Add the other receivers
			if (receiverAndPubKeyMap.size() > 1)
			{
				RxLogWriter.LOG.debug("Additional receivers "+ (receiverAndPubKeyMap.size()-1));
				
				String pubKeyAdditionalReceiver;
				String additionalReceiverEmail;

				for (Iterator<String> keyIter = receiverAndPubKeyMap.keySet().iterator(); keyIter.hasNext();)
				{
					additionalReceiverEmail = keyIter.next();

					// Every other receiver gets its own copy of the case password, encrypted with
					// its own public key. The first receiver, already added by createCase, is
					// skipped by a case-insensitive email match; null emails are ignored.
					if (additionalReceiverEmail != null && receiverEmail1 != null)
					{
						// Skip first receiver - added at create stage
						if (!additionalReceiverEmail.equalsIgnoreCase(receiverEmail1))
						{
							casePwdToCloudDb = "";
							if(!sendAsEmailLink)
							{
								pubKeyAdditionalReceiver = receiverAndPubKeyMap.get(additionalReceiverEmail);
								casePwdToCloudDb = CloudTools.encryptPassword(casePwd, pubKeyAdditionalReceiver);
							}
							m_CloudServices.addReceiverData(zipFilename, additionalReceiverEmail, encParams, casePwdToCloudDb);
						}
					}
				}
			}

			String caseTimestampStr = HttpClientTools.getHeader(response.getHttpHeaders(), "Case_Timestamp");
			// If missing or not parseable, timestamp stays 0
			Long caseTimestamp = 0L;
			// The server's Case_Timestamp header replaces the local create time. If the header is
			// missing or not a number, the value stays 0, and the create date and time below
			// become the epoch in the local time zone.
			if(caseTimestampStr != null && !caseTimestampStr.isEmpty())
			{
				try {
					caseTimestamp = Long.parseLong(caseTimestampStr);
				} catch (Exception e) {
					RxLogWriter.LOG.info("Failed to parse timestamp for new case: "+e.getMessage());
				}
			}
			
			caseObj.setReceiverEmail(receiverEmail1);
			caseObj.setFileType(fileType);
			caseObj.setCaseParams(encParams);
			caseObj.setTrasientCasePwd(casePwd);
			caseObj.setCreateTimestamp(caseTimestamp);
			caseObj.setCaseDescription(commentC);
			caseObj.setDecDescription(comment);
			caseObj.setPatientName(nameC);
			// Create date and time from the server timestamp
		    Calendar createTimeCalendar = Calendar.getInstance();
			createTimeCalendar.setTimeInMillis(caseTimestamp);
			int cDate = RxTimeTools.getDateInt(createTimeCalendar);
			int cTime = RxTimeTools.getTimeInt(createTimeCalendar);
			
			caseObj.setCreateDate(cDate);
			caseObj.setCreateTime(cTime);
			caseObj.setTimezoneId(createTimeCalendar.getTimeZone().getID());
			caseObj.setUpdTimestamp(caseTimestamp);
			
			caseObj.resetValues(null, privateKey);
			
			// A failure to decrypt or list the case is only logged; packaging and upload still go
			// ahead.
			try {
				caseObj.decryptAndParseViewValues(privateKey);

				m_CloudServices.addToCloudCasesList(caseObj);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}

			
			// -> File operations >
			
			// Assign case type
			caseObj.setDataType(1);
			
			String XMLFilePath = "";
			if (caseObj.is2dCase())
			{//write 2D files to case
				
				// imagespath, timestamp
				CloudPackageOutputHandler cloudPackageHandler = 
					new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);
				
				cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, includeViewerInPackage, comment, sendAsProcessed, 
						sendSDMainImageElinkSelected, sendInDicomFormat, anonymizeNameOnly);
				// A Smile Design main image sent as an email link gets no case XML, so XMLFilePath
				// stays empty for the encryption and copy steps below.
				if(!sendSDMainImageElinkSelected)
				{
					XMLFilePath = cloudPackageHandler.writeCloudCaseXmlToCaseFolder(true, zipFilename);
				}
			}
			else	// a 3D file - single or multiple image(s)
			{
				// imagespath, timestamp
				CloudPackageOutputHandler cloudPackageHandler = 
					new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);
				cloudPackageHandler.compileCloudContent3D(caseObj, sendAsEmailLink, 
						!caseObj.isModelAnalyzerCase() && (caseObj.isSurfaceScanCase() || caseObj.isCadcamCase()), 
						comment, isSendCadcamCaseSelected, isSendCadcamLabFilesSelected, 
						isSendCadcam3ShapeFilesSelected, caseObj.isUpdateToExistingCaseInChain(), anonymizeNameOnly);
				
				cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, 
						includeViewerInPackage, comment, false, 
						isSendCadcamCaseSelected, includeSummaryFile, 
						include3ShapeSummaryFile, includePtsFile, false, sendInDicomFormat, false, anonymizeNameOnly);
				
				XMLFilePath = cloudPackageHandler.writeCloudCaseXmlToCaseFolder(false, zipFilename);
			}

			//encrypt written xml file
			String XMLFilePathCrypted = XMLFilePath + ".crypt";

			boolean cryptedOk = CloudTools.encryptFile(XMLFilePath, XMLFilePathCrypted, casePwd, encParams);

			// If encryption fails, the XML is not uploaded, but the package is still built and
			// uploaded.
			if (cryptedOk)
			{
				//upload
				nRet = m_CloudServices.setXMLFile(zipFilename, XMLFilePathCrypted);
				if (nRet == 200)
				{
					RxLogWriter.LOG.debug("XML added ok");					
				}
			}
			
			// If sending as link -> copy xml file to image folder
			if (sendAsEmailLink)
			{
				// In email link mode the plain XML is copied into the images folder so that it
				// travels inside the package.
				File xmlFile = new File(XMLFilePath);
				File targetXmlFile = new File(imagesFolder.getPath()+ FileTools.getFileSeparator() + xmlFile.getName());
				
				if(xmlFile!=null && xmlFile.exists() && xmlFile.isFile())
				{
					try {
						FileTools.copyFile(xmlFile, targetXmlFile);
					} catch (Exception e) {
						RxLogWriter.LOG.info("Exception, Failed to move generated XML in target path: "+e.getMessage());
					}
				}
				else
				{
					RxLogWriter.LOG.debug("Case content xml DID NOT exist. Not added in package");
				}
			}
			
			// <- File operations
			
			// Finally, if not sent as email link or this is the last case part: zip, encrypt and upload
			if(!sendAsEmailLink || caseObj.isLastCasePart())
			{
				// In email link mode all parts share the first part's assembly folder, so only the
				// last part zips and uploads. Otherwise each part is uploaded on its own.
				processCloudUpload(caseObj, zipFilename, sendAsEmailLink && includeViewerInPackage, 
					sendAsEmailLink && !includeViewerInPackage, caseAssemblyPath);
			}
		}
		else
		{
			RxLogWriter.LOG.info("Cloud: Case creation failed. Error "+nRet);
			RxLogWriter.LOG.debug("Case creation FAILED: "+Integer.toString(nRet));
			m_caseView.showCaseExportFailed(nRet);
		}
	}
	
	
	public void writeCloudCase(CCloudCase caseObj, File imagesFolder)
	{
		// Writes a case locally with fixed options: no email link or viewer, processed 2D output,
		// timestamp 0, no anonymization, and all CAD/CAM lab files included.
		boolean sendAsEmailLink = false;
		boolean includeViewerInPackage = false;
		boolean sendAsProcessed = true;
		String comment = "";
		long caseTimestamp = 0;
		boolean isBwCompatibilitySelected = false;
		boolean isSendToMobile = false;
		boolean sendSDMainImageElinkSelected = false;
		boolean sendInDicomFormat = false;
		boolean anonymizeNameOnly = false;
		
		boolean isSendCadcamCaseSelected = caseObj.isCadcamCase();
		boolean isSendCadcamLabFilesSelected = true;
		boolean includeSummaryFile = true;
		boolean include3ShapeSummaryFile = true;
		boolean includePtsFile = true;
		boolean isSendCadcam3ShapeFilesSelected = caseObj.getCadcamCaseCImage() != null;
		
		
		CImage cimage3d = caseObj.getImage3D();
		LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
		boolean onlySeparateModelsAvailable = cimage3d == null && surfaceModels != null && !surfaceModels.isEmpty();
		
		CloudPackageOutputHandler cloudPackageHandler = null;
		if (caseObj.is2dCase())
		{//write 2D files to case
			
			// imagespath, timestamp
			cloudPackageHandler = new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);
			cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, includeViewerInPackage, comment, sendAsProcessed, 
					sendSDMainImageElinkSelected, sendInDicomFormat, anonymizeNameOnly);
			
			if(onlySeparateModelsAvailable)
			{
				cloudPackageHandler.compileCloudContent3D(caseObj, sendAsEmailLink, 
						!caseObj.isModelAnalyzerCase() && (caseObj.isSurfaceScanCase() || caseObj.isCadcamCase()), 
						comment, isSendCadcamCaseSelected, isSendCadcamLabFilesSelected, 
						isSendCadcam3ShapeFilesSelected, caseObj.isUpdateToExistingCaseInChain(), anonymizeNameOnly);
			}
		}
		else	// a 3D file - single or multiple image(s)
		{
			// get 3D service
			if(m_CloudSteward3d == null)
			{
				// The 3D module is loaded on demand. If that fails, no handler exists and the
				// ortho export below is skipped as well.
				m_CloudSteward3d = (ICloudSteward)m_App.ensureModuleInited("3D", false);
			}
			
			if(m_CloudSteward3d != null)
			{
				// imagespath, timestamp
				cloudPackageHandler = new CloudPackageOutputHandler(caseObj, m_App, m_CloudSteward2d, m_CloudSteward3d, imagesFolder.getPath(), caseTimestamp, isBwCompatibilitySelected, isSendToMobile);

				// CAD/CAM case not selected for the 3D content
				isSendCadcamCaseSelected = false;
				cloudPackageHandler.compileCloudContent3D(caseObj, sendAsEmailLink, 
						!caseObj.isModelAnalyzerCase() && (caseObj.isSurfaceScanCase() || caseObj.isCadcamCase()), 
						comment, isSendCadcamCaseSelected, isSendCadcamLabFilesSelected, 
						isSendCadcam3ShapeFilesSelected, caseObj.isUpdateToExistingCaseInChain(), anonymizeNameOnly);
				
				// CAD/CAM case content is left out of the 3D compile and included again for the 2D
				// and file compile.
				isSendCadcamCaseSelected = caseObj.isCadcamCase();
				cloudPackageHandler.compileCloudContent2DAndFiles(sendAsEmailLink, 
					includeViewerInPackage, comment, false, 
					isSendCadcamCaseSelected, includeSummaryFile, 
					include3ShapeSummaryFile, includePtsFile, false, sendInDicomFormat, false, anonymizeNameOnly);
			}
		}
		
		// export orthocases
		ArrayList<Integer> orthoCases = caseObj.getImageIDsOrthoCase();
		// Requires getImageIDsOrthoCase to return non-null. The collected ortho surface models
		// replace the case's model list before the extra 3D compile.
		if(!orthoCases.isEmpty() &&  cloudPackageHandler != null)
		{
			// Collect surface models anew to avoid duplicates
			surfaceModels = new LinkedList<>();
			for (Integer ortho : orthoCases) {
				// Fetch ortho case
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setImageID(ortho);
				try {
					// Fetch CImage incl imagegroups
					CImage oci = m_App.getImagingProxy().getCImage(imageInfo, true, false);
					// Iterate imagegroups
					for (CImageGroup cig : oci.getImageGroupsOwned()) {
						//Iterate imagegroupids
						int[] subs = cig.getSubImageIds();
						for (int s : subs) {
							// Fetch subimages
							ImageInfo subImageInfo = new ImageInfo();
							subImageInfo.setImageID(s);
							// Each sub image of the owned image groups is fetched separately, and
							// only type 8 is kept.
							CImage sub = m_App.getImagingProxy().getCImage(subImageInfo, false, false);
							// Add surface models
							if (sub.getImageType() == 8) {
								surfaceModels.add(sub);
							}
							
						}
					}
				} catch (Exception e) {
					// A failure ends only that ortho case; the remaining ones are still read.
					RxLogWriter.LOG.error(e);
				}
			}
			if (!surfaceModels.isEmpty()) {
				caseObj.setSurfaceModels(surfaceModels);
				onlySeparateModelsAvailable = true;
				cloudPackageHandler.compileCloudContent3D(caseObj, sendAsEmailLink, 
						!caseObj.isModelAnalyzerCase() && (caseObj.isSurfaceScanCase() || caseObj.isCadcamCase()), 
						comment, isSendCadcamCaseSelected, isSendCadcamLabFilesSelected, 
						isSendCadcam3ShapeFilesSelected, caseObj.isUpdateToExistingCaseInChain(), anonymizeNameOnly);
			}
			
		}
	}


	/**
	 * This method checks conflicted settings from user.
	 * It returns true if export can continue and false if not
	 */
	public boolean checkAndWarnForConflictedOptions()
	{
		// First ok
		boolean continueSending = true;
		
		// If the 'include viewer'-option for compressed package by email is selected
		boolean isViewerIncluded = m_caseView.isIncludeViewerBox();
		if(isViewerIncluded)
		{
			int i = 0;
		}
		
		return continueSending;
	}
	
	/**
	 * Asks for cloud login, if extra authentication is required by settings
	 * @param app
	 * @param user
	 * @return		true if login ok or not required
	 */
	public static boolean checkExtraAuthentication(IRxApplication app, CUser user)
	{
		boolean loginOk = true;
		
		// Setting 906 above 0 requires a cloud login matching the active credentials. When unset
		// it reads 0 and the method returns true at once.
		int reqLogin = RxSettings.getGN(906, 0);
	
		if (reqLogin > 0)
		{
			//verify cloud login
			loginOk = false;
			
			int retVal = 1;// do not compare at first
			//cloud login dialog
			CloudLoginDlg cloudLoginDlg = new  CloudLoginDlg(app, user, ResBase.L_CLOUD_LOGIN, true, true);
			
			// Repeats until the comparison gives 0 (match, returns true) or 2 (ends without login,
			// returns false). Result 1 shows a mismatch message and asks again; any other result
			// asks again without a message.
			do
			{
				cloudLoginDlg.compareLoginToActiveCredentials();
				
				retVal = cloudLoginDlg.getComparisonResult();
			
				
				if (retVal == 0) {
					loginOk = true;
				}//comparison failed, try again
				else if (retVal == 1)
				{
					JOptionPane.showMessageDialog (
							app.getMainFrame(), 
						ResBase.L_CLOUD_CREDS_DONT_MATCH, 
						ResBase.L_CLOUD_LOGIN,
						JOptionPane.ERROR_MESSAGE);
				}
			}
			while (!loginOk && retVal != 2);
		}
		
			return loginOk;
	} 

	
	/**
	 * Checks each receiver has a valid order and space left, then sends the case parts
	 * (reverse charged)
	 */
	public void onSendReverseCharged()
	{
		String[] receiverEmails = m_caseView.getReceiverEmails(true);
		
		// Warn if receiver has no valid paying cloud account
		if(receiverEmails != null && receiverEmails.length > 0)
		{
			// Receivers are checked in order, and the first failing one stops the whole send, so
			// no part goes to anyone. Used space equal to the maximum still passes; only order
			// status 1 is accepted.
			for(String receiverEmail : receiverEmails)
			{
				CloudAccountInfo senderAccInfo = null;
				CloudAccountInfo receiverAccInfo = null;
				try
				{
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					// Account info of receiver
					receiverAccInfo = m_CloudServices.getCloudAccountInformation(receiverEmail);
				}
				finally
				{
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				// Receiver must have a valid order and space left
				if(receiverAccInfo == null || receiverAccInfo.getUsedSpaceBytes() > receiverAccInfo.getMaxSpaceBytes() ||
						receiverAccInfo.getOrderStatus() != 1)
				{
					
					// A null account shows no message, only the log line.
					if(receiverAccInfo!= null && receiverAccInfo.getOrderStatus() == 0)
					{
						m_caseView.showReceiverInactive(receiverEmail);
					}
					else
					if(receiverAccInfo != null && receiverAccInfo.getUsedSpaceBytes() > receiverAccInfo.getMaxSpaceBytes())
					{
						m_caseView.showReceiverQuotaExceeded(receiverEmail);
					}
					RxLogWriter.LOG.info("Receiver order status NOT ok: "+receiverEmail);
					return;
				}
				else
				{
					RxLogWriter.LOG.info("Receiver order status ok, allow sending cloud case: "+receiverEmail);
				}
			}
			
			sendCaseParts(receiverEmails, true);
		}
	}
	
	/**
	 * Checks export permission and the sender's order, then sends the case parts
	 * @param isReverseCharged			true: check receivers' orders instead (see onSendReverseCharged)
	 */
	public void onSendNormal(boolean isReverseCharged)
	{
		// Permission and option checks run before either charging mode, so calling
		// onSendReverseCharged directly skips them.
		if (!checkUserPermissionToExportImages())
		{
			return;
		}
		
		if (!checkAndWarnForConflictedOptions())
		{
			return;
		}

		if(isReverseCharged)
		{
			onSendReverseCharged();
		}
		else
		{
			// Receiver(s)
			String[] receiverEmails = m_caseView.getReceiverEmails(true);
			
			if(receiverEmails != null && receiverEmails.length > 0)
			{
				// SENDER acc info
				CloudAccountInfo senderAccInfo = null;
				try
				{
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A null email requests the sender's own account. The same rules as for
					// receivers apply below.
					senderAccInfo = m_CloudServices.getCloudAccountInformation(null);
				}
				finally
				{
					m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				if(senderAccInfo == null || senderAccInfo.getUsedSpaceBytes() > senderAccInfo.getMaxSpaceBytes() ||
						senderAccInfo.getOrderStatus() != 1)
				{
					if(senderAccInfo!= null && senderAccInfo.getOrderStatus() == 0)
					{
						// Order not valid for sending
						m_caseView.showOrderNotValid();
					}
					else
					if(senderAccInfo != null && senderAccInfo.getUsedSpaceBytes() > senderAccInfo.getMaxSpaceBytes())
					{
						m_caseView.showQuotaExceeded();
					}
					return;
				}
				else    // ORDER IS VALID -> LET'S SEND
				{
					RxLogWriter.LOG.info("Sender order status ok, allow sending cloud case.");
				}
				
				sendCaseParts(receiverEmails, false);
			}
			else
			{
				RxLogWriter.LOG.info("Receiver emails not determined, cannot continue export...");
			}
		}
	}
	
	/**
	 * Compiles and sends the active multi case parts to the defined receivers in a separate thread
	 * @param receiverEmails
	 * @param isReverseCharged
	 */
	private void sendCaseParts(String[] receiverEmails, boolean isReverseCharged)
	{
		if(receiverEmails == null || receiverEmails.length == 0)
		{
			// No receiver emails
			return;
		}
		
		// Remove possible redundancy from surface model lists
		removeRedundantSurfaceModels();
		
		// Clear empty subcases
		removeRedundantEmptySubCases();
		
		// Requires an active multi case. Redundant surface models are removed before empty sub
		// cases, so a sub case left without data by the first step is dropped by the second before
		// the list is taken.
		final ArrayList<CCloudCase> caseObjs = m_activeCloudMultiCase.getOrderedCaseList(false);
		final CCloudCase firstCase = (!caseObjs.isEmpty() ? caseObjs.get(0) : null);

		boolean sendAsEmailLink = m_caseView.isSendAsEmailLink();
		
		final String receiverEmail1 = (receiverEmails != null && receiverEmails.length > 0 ? receiverEmails[0] : null);
			
		final HashMap<String, String> receiverAndPubKeyMap = new HashMap<String, String>();
			
		boolean receiverAccountIssue = false;
		boolean isBwCompatibilitySelected = m_caseView.isBwCompatibilitySelected();
		// All receivers
		try
		{
			m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Keys are fetched for all receivers before deciding, so every receiver missing a key
			// is reported at once. A missing key blocks only non-link sends, where the case
			// password is encrypted per receiver.
			for(String receiverEmail : receiverEmails)
			{
				String pubKeyReceiver = m_CloudServices.getUsersPublicKey(receiverEmail);
				receiverAndPubKeyMap.put(receiverEmail, pubKeyReceiver);
				
				// If has no public key, attach warning
				if(!sendAsEmailLink && (pubKeyReceiver == null || pubKeyReceiver.isEmpty()))
				{
					RxLogWriter.LOG.info("Public key of receiver is missing. Receiver has not created it?");
					m_caseView.showCloudAccountMissing(receiverEmail);
					receiverAccountIssue = true;
				}
			}
			
			// Returning here still runs the finally block, which restores the cursor. After this
			// check, defineUpdateCases(caseObjs, true) may append a new sub case to caseObjs, so
			// the thread can send more parts than the ordered list first held.
			if(receiverAccountIssue)
			{
				RxLogWriter.LOG.info("Receiver has issue with Cloud Account or Order -> Cannot proceed send process");
				return;	// No proceed
			}
			
			// Mark cases updating existing data and move new images to separate case
			defineUpdateCases(caseObjs, true);
		}
		finally
		{
			m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Send all cases, each separately
		
		Thread cloudCaseSendingThread = 
			new Thread(
				new Runnable()
				{
					// The method returns as soon as this thread starts. Sending, closing the view
					// and teardown all happen on the thread.
					@Override
					public void run()
					{
						try
						{
							m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							
							// Disable input fields
							m_caseView.disableButtonsAndFields();
							
							if(caseObjs != null && !caseObjs.isEmpty())
							{
								// Runs on the sending thread. The last part is flagged so that
								// compileCaseAndSend uploads it in email link mode, where earlier
								// parts only fill the shared assembly folder.
								String zipFilename = null;
								String caseAssemblyPath = null;
								
								// Set to the last
								caseObjs.get(caseObjs.size()-1).setLastCasePart(true);
								
								// Set prior case id accordingly
								String priorCaseId = "";
								// If the prior existing case chain is opened, get the last case (defines the case id to be updated)
								String previousExistingCaseId = null;
								if(m_multiCaseChain != null)
								{
									CCloudCase previousExistingCase = m_multiCaseChain.getLatestExistingSubCase();
									if(previousExistingCase != null)
									{
										previousExistingCaseId = previousExistingCase.getCaseId();
									}
								}
								String comment = m_caseView.getNotesAreaText();
								// Pads a one- or two-character note, because compileCaseAndSend
								// encrypts the comment only when it is longer than two characters.
								// Example: "ok" becomes "ok  " (length 4); an empty note stays
								// empty.
								if(comment.length() > 0 && comment.length()<3)
								{
									comment += "  ";
								}

								// Iterate and send in series
								int i = 0;
								for(CCloudCase caseObj : caseObjs)
								{
									RxLogWriter.LOG.debug("Sending case part "+(i+1)+" out of "+m_activeCloudMultiCase.getSubCases().size()+" is 2D: "+caseObj.is2dCase());
									
									// Generate case id
									caseObj.setCaseId(generateCloudCaseId());
									// The first part is the master and links to the newest
									// existing sub case of the opened chain, if there is one.
									// Example: with existing latest X and parts A, B, C, the prior
									// ids are A→X, B→A, C→B.
									if(i == 0)
									{
										// Mark as the master case
										caseObj.setMasterCase(true);
										
										if(previousExistingCaseId != null)
										{
											caseObj.setPriorCaseId(previousExistingCaseId);
										}
									}
									else
									{
										caseObj.setPriorCaseId(priorCaseId);
									}
									priorCaseId = caseObj.getCaseId();
									
									zipFilename = CloudTools.makeZipFileName(caseObj.getCaseId());
									caseAssemblyPath = CloudTools.getZipAssemblyFolder(caseObj.getCaseId());
									
									// Email link: all parts go into the package of the first case
									if(sendAsEmailLink)
									{
										// firstCase is caseObjs.get(0), whose id was generated in
										// the first iteration. Every later part can therefore
										// reuse that id for its zip name and folder.
										zipFilename = CloudTools.makeZipFileName(firstCase.getCaseId());
										caseAssemblyPath = CloudTools.getZipAssemblyFolder(firstCase.getCaseId());
									}
						
									// Parts are created and sent one after another on this thread.
									// A part that fails without throwing does not stop the
									// following ones.
									compileCaseAndSend(caseObj, isReverseCharged, 
										receiverAndPubKeyMap, receiverEmail1, isBwCompatibilitySelected, 
										zipFilename, caseAssemblyPath, comment);
									
									i++;
								}
							}
						}
						catch(Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
						finally
						{
							// This cleanup runs even when a part threw. The view is therefore
							// always closed and the export data torn down after a send attempt.
							m_caseView.setCursorOverView(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							
							m_caseView.populateSendingProgPanel(m_activeCloudMultiCase);
							
							// Read before tearDownCurrentExportData below, which sets
							// m_multiCaseChain to null. Falls back to "NA" when there is no chain
							// or no oldest sub case.
							String newCaseId = (m_multiCaseChain != null && m_multiCaseChain.getOldestSubCase() != null ? m_multiCaseChain.getOldestSubCase().getCaseId() : "NA");

							// Close the case view
							if(m_caseView != null)
							{
								m_caseView.close(null);
							}
							
							// Tear down all data of this case
							if(m_activeCloudMultiCase != null)
							{
								RxLogWriter.LOG.debug("Tearing down case content data...");
								m_activeCloudMultiCase.tearDownImageData();
							}
							// Teardown comes after populateSendingProgPanel has been given the
							// active multi case, because teardown sets m_activeCloudMultiCase to
							// null.
							tearDownCurrentExportData();

							
							// Update cloud case objects to ensure the last case is retrieved
							m_CloudServices.parseCloudCases();
							
							if(m_cloudManagementPanel != null)
							{
								// Wait for the sent case chain to become available and open it
								int attempt = 0;
								// Polls at most 10 times, sleeping 500 ms before each try, so for
								// about 5 seconds. It stops once the chain of newCaseId can be
								// fetched and its latest multi case is no longer being built. If
								// time runs out, nothing is opened.
								CloudMultiCaseChain currentCase = null;
								do
								{
									try
									{
										Thread.sleep(500);
									} catch (InterruptedException e)
									{
										RxLogWriter.LOG.catching(e);
									}
									
									if(currentCase == null)
									{	
										currentCase = m_CloudServices.getCloudCaseChain(newCaseId);
									}
									else
									{
										// Check if is ready to open
										CCloudMultiCase latestMultiCase = currentCase.getLatestMulticase();
										// A chain whose latest multi case is still being built is
										// dropped. The next attempt fetches it again rather than
										// opening a half-built chain.
										if(latestMultiCase != null && latestMultiCase.isBeingBuilt())
										{
											currentCase = null;
										}
									}
									if(currentCase != null)
									{
										m_cloudManagementPanel.addCaseViewThreadToQueue(currentCase, -1);
										m_cloudManagementPanel.setCaseRowSelected(currentCase);
									}
								}
								while(++attempt < 10 && currentCase == null);
							}
						}
					}
				});
			
		// START / RUN THREAD
		cloudCaseSendingThread.start();
	}
	
	/**
	 * Marks the given case as update to the current case chain, if its images were exported before
	 */
	private void defineUpdateCases(CCloudCase caseObj)
	{
		ArrayList<CCloudCase> caseObjs = new ArrayList<>();
		caseObjs.add(caseObj);
		
		defineUpdateCases(caseObjs, false);
	}
	
	private void defineUpdateCases(ArrayList<CCloudCase> caseObjs, boolean moveNewImagesToSeparateCloudCase)
	{
		// Collects the new images taken out of all update cases so that they end up together in
		// one separate case.
		LinkedList<CDecodedImage> newImgListFull = new LinkedList<CDecodedImage>();
		for(CCloudCase caseObj : caseObjs)
		{
			LinkedList<CDecodedImage> newImgListSub = new LinkedList<CDecodedImage>();
			
			boolean isUpdateToExistingCase = false;
			
			// CHECK 3D IMAGE
			CImage cimage3D = caseObj.getImage3D();
			if(cimage3D != null)
			{
				ArrayList<String> allPreviousCloudCaseIDs = getAllPreviousCloudIDsForImage(cimage3D);
				
				// Check if any of the previous cases exists in current case chain
				boolean isUpdateToExistingDataInCaseChain = isAnyCaseIdInCurrentCaseChain(allPreviousCloudCaseIDs);
				if(isUpdateToExistingDataInCaseChain)
				{
					isUpdateToExistingCase = true;
				}
			}
			
			// This check is done for each image of the case
			LinkedList<CDecodedImage> imgList = caseObj.getImageList();
			if(imgList != null && !imgList.isEmpty())
			{
				for(CDecodedImage cdim : imgList)
				{
					ArrayList<String> allPreviousCloudCaseIDs = getAllPreviousCloudIDsForImage(cdim.getCImage());
					
					// Check if any of the previous cases exists in current case chain
					boolean isUpdateToExistingDataInCaseChain = isAnyCaseIdInCurrentCaseChain(allPreviousCloudCaseIDs);
					if(isUpdateToExistingDataInCaseChain)
					{
						// An image exists in the current case chain -> case is an update
						isUpdateToExistingCase = true;
					}
					else
					{
						// New image
						newImgListSub.add(cdim);
					}
				}
			}
			
			// Applies only when moving is requested and the case is an update that also holds new
			// images. Those images are removed from this case's list, so the update case carries
			// only previously exported images.
			if(moveNewImagesToSeparateCloudCase && isUpdateToExistingCase && !newImgListSub.isEmpty())
			{
				// Collect new images to be moved to a new case
				newImgListFull.addAll(newImgListSub);
				
				// REMOVE FROM CURRENT
				Iterator<CDecodedImage> imIter = imgList.iterator();
				while(imIter.hasNext())
				{
					 CDecodedImage cdim = imIter.next();
					 if(newImgListSub.contains(cdim))
					 {
						 imIter.remove();
					 }
				}
			}
			// The flag is set on every case, so a case with no previously exported images is reset
			// to false.
			caseObj.setUpdateToExistingCaseInChain(isUpdateToExistingCase);
		}
		
		// If has new images that were moved out of update cases -> add them to a separate case
		if(moveNewImagesToSeparateCloudCase && newImgListFull != null && !newImgListFull.isEmpty())
		{
			// The new images go through init2DCloudPackage, which places them in a 2D sub case of
			// the active multi case not marked as an update. The returned case is appended, unless
			// already listed, so that the caller's list includes it once.
			RxLogWriter.LOG.info("Moving "+newImgListFull.size()+" NEW 2D images to a new case Obj...");
			
			CCloudCase newSubCase = init2DCloudPackage(newImgListFull, false);
			if(!caseObjs.contains(newSubCase))
			{
				caseObjs.add(newSubCase);
			}
			
		}
	}
	
	/**
	 * Removes redundant surface models (profaces enabled on 3D images of the multi case
	 * and models of CAD/CAM cases) from the sub case surface model lists
	 */
	public void removeRedundantSurfaceModels()
	{
		// Only enabled overlays of the proface type count. There is one overlay query per sub case
		// with a main 3D image.
		final int OVERLAY_TYPE_PROFACE = 1;
		if (m_activeCloudMultiCase != null) {
			try {
				ArrayList<CCloudCase> subCases = m_activeCloudMultiCase.getOrderedCaseList(false);
				ArrayList<Integer> profaceIDs = new ArrayList<>();
				ArrayList<Integer> modelIDs = new ArrayList<>();
				
				// Get profaceIDs
				for (CCloudCase cCase : subCases) {
					if (cCase != null && cCase.getImage3D() != null) { 
						int image3dId = cCase.getImage3D().getImageID();
						
						LinkedList<Overlay> overlays =  m_ImagingProxy.getOverlays(image3dId);
						if(overlays != null)
						{
							for(Overlay o : overlays) {
								if (o.getType() == OVERLAY_TYPE_PROFACE && o.getEnabled() == 1) {
									profaceIDs.add(o.getPfImageID());
									
								}
							}
						} 
					}
				}
				
				// Get cadcam models
				for (CCloudCase cCase : subCases) {
					// IDs of models held by transient CAD/CAM cases are collected so the plain
					// surface model lists below can drop them and no model is packaged twice.
					CadCamCaseObj cadcamCaseObj = cCase.getTransientCadCamCase();

					if (cadcamCaseObj != null) { 
						LinkedList<CImage> cadcamModels = cadcamCaseObj.getSurfaceModels();
						if(cadcamModels != null && !cadcamModels.isEmpty()) {
							for(CImage cadcamModel : cadcamModels) {
								modelIDs.add(cadcamModel.getImageID());
							}
						}
					}
				}

				// Remove Surface model if Proface or CADCAM Model
				for(CCloudCase cCase : subCases){
					if (cCase.getSurfaceModels() != null && !cCase.getSurfaceModels().isEmpty()) {
						Iterator<CImage> surfModelIterator = cCase.getSurfaceModels().iterator();
						while (surfModelIterator.hasNext()) {
							CImage surfModelCim = surfModelIterator.next();
							
							// A model is removed if its ID is a proface or a CAD/CAM model of any
							// sub case, not only its own.
							int surfModelImageId = surfModelCim.getImageID();
							
							// Remove surface model if Proface
							if (profaceIDs.contains(surfModelImageId)) {
								RxLogWriter.LOG.debug("Removing redundant Proface from Multi Case, pro image id:" + surfModelCim.getImageID());
								surfModelIterator.remove();
								continue;
							}
							
							// Remove surface model if CADCAM model
							if (modelIDs.contains(surfModelImageId)) {
								RxLogWriter.LOG.debug("Removing redundant Dental Model from Multi Case, pro image id:" + surfModelCim.getImageID());
								surfModelIterator.remove();
								continue;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception stops the rest of the removal; changes made so far remain.
				RxLogWriter.LOG.info("Error (removeRedundantSurfaceModels): " + e.getMessage());
			}
		}
		else {
			RxLogWriter.LOG.info("removeRedundantSurfaceModels: no active multicase");
		}
	}
	
	/**
	 * Removes sub cases with no data if other sub cases have data; if none has data, keeps the first
	 */
	public void removeRedundantEmptySubCases()
	{
		if(m_activeCloudMultiCase != null)
		{
			ArrayList<CCloudCase> subCases = m_activeCloudMultiCase.getOrderedCaseList(false);
	
			// If there are cases having images, remove those without (any) images
			ArrayList<CCloudCase> subCasesFinal = new ArrayList<CCloudCase>();
			// Example: [empty A, B with data, empty C] becomes [B], and [empty A, empty C] becomes
			// [A]. An empty list stays empty, and a null list leaves the multi case unchanged.
			if(subCases != null)
			{
				boolean multiCaseHasImages = false;
				for(CCloudCase subCase : subCases)
				{
					multiCaseHasImages = multiCaseHasImages || subCase.hasDataOrReferences();
				}
				
				// Check if is one or more images, remove those without
				if(multiCaseHasImages)
				{
					for(CCloudCase subCase : subCases)
					{
						boolean hasImages = subCase.hasDataOrReferences();
						if(hasImages)
						{
							subCasesFinal.add(subCase);
						}
					}
				}
				else if(subCases.size() > 0)	// NO IMAGES IN ANY OF CASE -> keep the first
				{
					subCasesFinal.add(subCases.get(0));
				}
				
				// Set the treated list to active multicase					
				m_activeCloudMultiCase.resetCasesToMapAndLUT(subCasesFinal);
			}
		}
		else
		{
			RxLogWriter.LOG.info("removeRedundantEmptySubCases: no active multicase");
		}
	}
	
	
	/**
	 * Verifies sending user has (can get) rights to export images
	 * 
	 * @return		true: Permission to export granted; otherwise false
	 */
	public boolean checkUserPermissionToExportImages()
	{
		// Permission 73 is checked on the current user first. Without it, an approval user is
		// requested from the 2D steward, or from the 3D one when there is no 2D steward.
		CUser currentUser = m_App.getCurrentUser();
		
		if (currentUser == null) {
			//if current user is null, that means user can not have sufficient rights
			//so simply do not allow to send
			return false;
		}

		CUser approvalUser = null;

		// check for permission
		if (!currentUser.hasPermission(73))
		{
			boolean pwdRequired = true;
			// Setting 7 equal to 1 skips the password for approval. Any other value, including
			// unset (-1), requires it.
			if (RxSettings.getGN(RxSettings.KEY_GN_SEC_AUID_REQUIRED, -1) == 1)
			{
				//no explicitly required -> do not ask for password
				pwdRequired = false;
			}

			CUser cuser = null;
			
			// Try to get user approval for exporting
			if (m_CloudSteward2d != null)
			{
				cuser = m_CloudSteward2d.getCUserApprovalForExport(pwdRequired);
			}
			else if (m_CloudSteward3d != null)
			{
				cuser = m_CloudSteward3d.getCUserApprovalForExport(pwdRequired);
			} 
			
			// If cannot get exporting right, show an error
			if (cuser == null || !cuser.hasPermission(73)) {
				// No steward, no returned user, or a user without permission 73 all end here.
				// Requires a case view.
				m_caseView.showNoApprovalToExport();
				return false;
			}
			
			// Approved user 
			// Do NOT change the CURRENT SESSION user 
			approvalUser = cuser;
		} else {

			approvalUser = currentUser;
		}
			
		return true;
	}
	
	/**
	 * Zips the assembled case package, uploads it in a separate thread and removes
	 * the temporary assembly folder
	 * @param caseObj
	 * @param zipFilename
	 * @param includeViewer
	 * @param sendAsEmailLink
	 * @param caseAssemblyPath
	 */
	synchronized void processCloudUpload(final CCloudCase caseObj, 
			final String zipFilename, final boolean includeViewer, 
			final boolean sendAsEmailLink, String caseAssemblyPath)
	{
		// Synchronized, so another call on this manager waits until zipping and temp-folder
		// removal of the current one are done. Zipping runs on the calling thread; only the upload
		// gets its own thread.
		File assemblyDir = new File(caseAssemblyPath);
		File viewerAssemblyDir = null;
		try
		{
			CImage image3d = caseObj.getImage3D();
			// Content counts as grouped for a CBoneSegment main image, a main image with attribute
			// 1802, or an ortho case. Grouped content selects the zip layout that renames the
			// images folder (isSurgeryCase in generateCloudCaseZip).
			ImageAttrib surgeryTypeAttrib = image3d != null ? image3d.getAttrib(CImage.AT_SEGMENT_TYPE) : null;
			
			boolean isGroupedCaseContent = (image3d instanceof CBoneSegment) || surgeryTypeAttrib != null;
			
			if(caseObj.getModalityType() == CCloudCaseBase.ModalityType.ORTHO_CASE)
			{
				isGroupedCaseContent = true;
			}
			
			// Compile and zip the (already populated) package
			String zipFilePath = generateCloudCaseZip(caseObj, includeViewer, 
					sendAsEmailLink, viewerAssemblyDir, zipFilename, caseAssemblyPath, isGroupedCaseContent);
				
			RxLogWriter.LOG.info("Cloud: Exporting file: "+zipFilePath);
			
			File sendFile = new File(zipFilePath);
			// Set the case package size
			caseObj.setPackageSizeBytes(sendFile.length());
			
			// Indicate case progress
			caseObj.setNonCloudProgress(5);
			caseObj.setInternalStatus(22);

			// Send file / upload to Cloud in own thread
			Thread sendThread = new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					try {
						int nRes = m_CloudServices.exportFileWS(caseObj, zipFilePath, 
								includeViewer || sendAsEmailLink);
						
						// HTTP 200 sets progress 100 and internal status 23. Any other code shows
						// the error in the view, if there is one, and sets status 35. An exception
						// is only logged, leaving status 22.
						if(nRes == 200)
						{
							// Indicate case progress
							caseObj.setNonCloudProgress(100);
							// Indicate completed action to cloud / and locally
							m_CloudServices.updateInternalStatus(caseObj, 23);
						}
						else
						{
							// Notify communication error
							if(m_caseView != null)
							{
								m_caseView.showCloudError(nRes);
							}
							
							// Set errored state
							m_CloudServices.updateInternalStatus(caseObj, 35);
						}
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			});
			
			// START SEND THREAD
			sendThread.start();
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		finally
		{
			
			// Runs right after the upload thread starts. The zip lives in the upload folder, not
			// in the assembly folder, so removing the assembly folder leaves the uploaded file
			// alone.
			RxLogWriter.LOG.info("Cloud package creation finished (uploading now). Removing temp files... "+caseAssemblyPath);
			
			//remove folders
			RxLogWriter.LOG.info("Cloud: Deleting folder: ");

			if (!FileTools.deleteAllFiles(assemblyDir))
			{
				RxLogWriter.LOG.info("Cloud: N Deleting FAILED");
			}		
			if (assemblyDir.exists())
			{	
				assemblyDir.delete();	
			}
			
			if ((viewerAssemblyDir != null))
			{//viewerAssemblyDir has been inited
				if (viewerAssemblyDir.exists())
				{
					if (!FileTools.deleteAllFiles(viewerAssemblyDir))
					{
						RxLogWriter.LOG.info("Cloud: W Deleting FAILED");
					}
							
					if (viewerAssemblyDir.exists())
					{	
						viewerAssemblyDir.delete();	
					}
				}
			}
		}
	}
	
	/**
	 * Generate the zip file that will be uploaded to Cloud 
	 * (assumes the assembly folder already contains files to upload)
	 * @param caseObj
	 * @param includeViewer
	 * @param sendAsEmailLink
	 * @param viewerAssemblyDir
	 * @param zipFilename
	 * @param assemblyFolder
	 * @param isSurgeryCase
	 * @return		Path to the zip
	 */
	private String generateCloudCaseZip(CCloudCase caseObj, boolean includeViewer,
			boolean sendAsEmailLink, File viewerAssemblyDir, String zipFilename,
			String assemblyFolder, boolean isSurgeryCase)
	{
		// The zip is always written into CloudTools.getUploadFolder(), outside the assembly
		// folder, which is what lets processCloudUpload delete the assembly afterwards.
		String zipFilePath = CloudTools.getUploadFolder() + zipFilename;
		
		File zipFile = new File(zipFilePath);
		
		caseObj.setNonCloudProgress(2);
		
		// Viewer layout: the encrypted case zip is placed under data/images of a viewer folder,
		// and that whole folder is then zipped again, without encryption, to zipFilePath.
		if(includeViewer)
		{
			boolean sendAsViewerImageBool = true;	// "STAND ALONE CASES"
			
			// new assembly folder for the viewer
			String viewerAssemblyFolder = CloudTools.getViewerZipAssemblyFolder(caseObj.getCaseId());
		
			viewerAssemblyDir = new File(viewerAssemblyFolder);
			
			if(!viewerAssemblyDir.exists() || !viewerAssemblyDir.isDirectory())
			{
				viewerAssemblyDir.mkdirs();
			}
			
			// Export the viewer only if Romexis_Viewer.exe does NOT exist
			File prv = new File(viewerAssemblyFolder+FileTools.getFileSeparator()+"Romexis_Viewer.exe");
			if(!prv.exists())
			{
				RxLogWriter.LOG.info("Cloud: Exporting viewer");
				ExportTools.exportWithViewer(null, viewerAssemblyFolder, m_App, null, 0, 1, 5, true, "en", false);
			}
			
			// Copy PACKAGE content into Viewer data folder
			String imagesPathBase = 
				viewerAssemblyFolder+FileTools.getFileSeparator()+"data"+
				FileTools.getFileSeparator()+"images";
			
			File targetImagesDir = new File(imagesPathBase);
			File targetImagesFolderZip = new File(imagesPathBase+FileTools.getFileSeparator()+zipFile.getName());		// NOTE: "getName" -> test.zip <> "getAbsolutePath" -> d:\data\test.zip
			
			if(!targetImagesDir.exists())
			{
				targetImagesDir.mkdirs();
			}
			// Zip up content with viewer
			CloudTools.createZipFile(caseObj.getCaseId(), targetImagesFolderZip.getAbsolutePath(), false, 
					sendAsViewerImageBool, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), assemblyFolder);
			caseObj.setNonCloudProgress(3);
			RxLogWriter.LOG.info("Cloud: Creating w zip file "+zipFilePath);
			
			// Create the uncrypted package of viewer and data
			CloudTools.createUncryptedZip(zipFilePath, viewerAssemblyDir);
		}
		else if(isSurgeryCase)
		{
			// Zip up from this level
			File assemplyDir = new File(assemblyFolder);
			
			// These concatenations expect assemblyFolder to end with a file separator, as
			// caseAssemblyPath + F_IMAGES does elsewhere.
			String origTargetFolder = assemblyFolder+F_IMAGES;
			String newTargetFolder = assemblyFolder+assemplyDir.getName();
			
			// copying XML files to images folder
			LinkedList<File> xmlFiles = FileTools.findFilesFromFolder(assemplyDir, "xml");
			// XML files found under the assembly folder are copied into images first so they end
			// up in the renamed folder that gets zipped. A failed copy is only logged.
			for(File xmlFile : xmlFiles){
				File newFileTarget = new File (origTargetFolder + FileTools.getFileSeparator() + xmlFile.getName());
				try {
					FileTools.copyFile(xmlFile,newFileTarget);
				} catch (Exception e) {
					RxLogWriter.LOG.info("ERROR renaming file: " + e.getMessage());
				}
				RxLogWriter.LOG.debug("DEBUG: File moved to "+newFileTarget.getAbsolutePath());
			}
			
			// rename images folder to name of assembly folder
			File origTargetDir = new File(origTargetFolder);
			// Example: for an assembly folder ".../ABC/", the images folder becomes ".../ABC/ABC",
			// so the archive content sits in a folder named like the assembly folder.
			origTargetDir.renameTo(new File(newTargetFolder));
			
			RxLogWriter.LOG.info("Cloud: Creating s zip file '"+zipFilePath);
			
			CloudTools.createZipFile(caseObj.getCaseId(), zipFilePath, true, 
					sendAsEmailLink, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), newTargetFolder);
		}
		// Normal case
		else
		{
			caseObj.setNonCloudProgress(4);
			RxLogWriter.LOG.info("Cloud: Creating n zip file '"+zipFilePath);
			CloudTools.createZipFile(caseObj.getCaseId(), zipFilePath, false, 
					sendAsEmailLink, caseObj.getTrasientCasePwd(), caseObj.getCaseParams(), assemblyFolder);
		}
		
		return zipFilePath;
	}
	
	/**
	 * Checks if a given image (defined by id) belongs to the current exported case
	 * @param imageID
	 */
	public boolean isImageInCase(int imageID)
	{
		if(m_activeCloudMultiCase != null && m_activeCloudMultiCase.getSubCases() != null)
		{
			for(CCloudCase caseObj : m_activeCloudMultiCase.getSubCases())
			{
				if(caseObj.isImageIDinCase(imageID))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes the defined image (if is in case list) from the current case 
	 * (and current sub cases). That means the image will
	 * NOT be exported to Cloud
	 * @param imageID
	 * @return		true: Image was found from case and was removed
	 */
	public boolean removeImageFromCase(int imageID)
	{
		boolean removed = false;
		if(m_activeCloudMultiCase != null && m_activeCloudMultiCase.getSubCases() != null)
		{
			// The loop continues through all sub cases, so an image listed in several is removed
			// from each.
			for(CCloudCase caseObj : m_activeCloudMultiCase.getSubCases())
			{
				if(caseObj.removeImageFromCase(imageID))
				{
					removed = true;
				}
			}
		}
		return removed;
	}

	/**
	 * @return A reference to input handler for the manager
	 */
	public CloudPackageInputHandler getInputHandler()
	{
		return m_cloudInputHandler;
	}
	
	/**
	 * @return		The active multi case
	 */
	public CCloudMultiCase getActiveMultiCase()
	{
		return m_activeCloudMultiCase;
	}
	
	/**
	 * Loads the selected case chain unless it is already the current one:
	 * - if same: populate it to view (if requested)
	 * - if new: populate case contents, reset the current chain and load the selected one
	 * @param selectedCaseChain
	 * @param initingExportCase
	 * @param tearDownExistingCase		true: FULL reset of the current chain
	 * @param populateCaseToView
	 */
	public void loadCaseChainIfNotOpen(CloudMultiCaseChain selectedCaseChain, boolean initingExportCase, 
			boolean tearDownExistingCase, boolean populateCaseToView)
	{
		if(selectedCaseChain == null)
		{
			RxLogWriter.LOG.debug("no existing case selected (or available)");
		}
		else
		{
			RxLogWriter.LOG.debug("selected case: "+
				(selectedCaseChain.getLatestSubCase() != null ? selectedCaseChain.getLatestSubCase().getDecDescription() : "null/empty"));
			
			// Chains are compared with equals. A chain that is already open is only repopulated,
			// never reset.
			if(isSameAsCurrentCaseChain(selectedCaseChain))
			{
				RxLogWriter.LOG.debug("Same case chain was already selected");
				
				if(populateCaseToView)
				{
					m_caseView.populateCaseToView(selectedCaseChain, false);
				}
				
				// Return without resetting
				return;
			}
			
			// Populate contents of all sub cases for viewing
			for(CCloudCase caseObj : selectedCaseChain.getAllSubCases())
			{
				// Contents are prepared before the current chain is reset, and the reset happens
				// before the new chain becomes current.
				populateCaseContentsForViewing(caseObj);
			}
			
			// Reset the current chain
			resetExistingCloudCaseChain(tearDownExistingCase);
			
			// Load the selected case chain
			loadExistingCaseChain(selectedCaseChain, initingExportCase, populateCaseToView);
		}
	}
	
	
	/**
	 * Un-initiates the case(s) in current contain/build state
	 */
	public void tearDownCurrentExportData()
	{
		// Order: the chain is fully reset first, then the active multi case leaves the building
		// state, and finally the cloud services are told that no chain is active.
		resetExistingCloudCaseChain(true);
		
		if(m_activeCloudMultiCase != null)
		{
			m_activeCloudMultiCase.setBeingBuilt(false);
			m_activeCloudMultiCase = null;
		}
		
		m_CloudServices.setActiveCloudCaseChain(null);
	}
	
	
	/**
	 * @return		true if an active multicase is in building state (that we may change)
	 */
	public boolean isGeneratingExport()
	{
		return m_activeCloudMultiCase != null && m_activeCloudMultiCase.isBeingBuilt();
	}
	
	public CloudMultiCaseChain getCurrentCaseChain()
	{
		return m_multiCaseChain;
	}
	
	// Indicates state for reply to case
	boolean isReplyMode = false;
	
	public void setReplyMode(boolean val)
	{
		// Requires a case view. The receiver field is editable only in reply mode.
		isReplyMode = val;
		// Change receiver field editable
		m_caseView.setReceiverSelectionEnabled(val);
	}
	
	public boolean isReplyMode()
	{
		return isReplyMode;
	}
	
	/**
	 * Opens the given case chain in the cloud management panel
	 */
	public void openCaseView(CloudMultiCaseChain cloudCaseChain, boolean onlyIfStillSelected)
	{
		if(m_cloudManagementPanel != null)
		{
			m_cloudManagementPanel.openCaseView(cloudCaseChain, onlyIfStillSelected);
		}
	}
	
	public void replyToCase()
	{
		if(m_cloudManagementPanel != null)
		{
			m_cloudManagementPanel.replyToSelectedCase();
		}
	}
	
	
	private ArrayList<String> getAllPreviousCloudIDsForImage(CImage cimage)
	{
		ArrayList<String> cloudIds = new ArrayList<String>();
		
		try 
		{
			if(cimage != null)
			{
				LinkedList<ImageAttrib> attributes = 
					getImageAttribsOfTypeAndImageId(
						105, cimage.getImageID(), true, true);
				
				// Collect distinct cloud case IDs (lower case)
				for(ImageAttrib imAttrib : attributes)
				{
					String cloudId = imAttrib.getStringValue();
					// Ids are lower-cased and kept only once. Example: "AbC" and "abc" on two
					// attributes yield the single entry "abc".
					if(cloudId != null && !cloudId.isEmpty() && !cloudIds.contains(cloudId.toLowerCase()))
					{
						cloudIds.add(cloudId.toLowerCase());
					}
				}
			}
		} 
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		return cloudIds;
	}
	
	
	private LinkedList<ImageAttrib> getImageAttribsOfTypeAndImageId(int attribType, int imageId, boolean findAlsoUpdated, boolean findAlsoInactivated)
	{
		LinkedList<ImageAttrib> imageAttribList = new LinkedList<ImageAttrib>();
		
		try 
		{
			if(imageId < 1)
			{
				RxLogWriter.LOG.debug("WARNING fetching attribs for image with ID: "+imageId);
			}
			// Active attributes
			ImageAttrib attrib = new ImageAttrib();
			// One attribute object serves as the query for every select, and only its status
			// changes. Results for statuses 1, 2 and 5 are appended in that order.
			attrib.setStatus(1);
		
			attrib.setAttribType(attribType);
			attrib.setImageID(imageId);
			imageAttribList.addAll(selectImageAttrib(attrib));
			
			if(findAlsoUpdated)
			{
				// Also updated attributes
				attrib.setStatus(2);
				imageAttribList.addAll(selectImageAttrib(attrib));
			}
			if(findAlsoInactivated)
			{
				// Also inactivated attributes
				attrib.setStatus(5);
				imageAttribList.addAll(selectImageAttrib(attrib));
			}
		} 
		catch (Exception e) 
		{
			RxLogWriter.LOG.info("Cloud imageAttrib select failed: "+e.getMessage());
		}
		
		return imageAttribList;
	}
	
	/**
	 * Selects image attributes; returns an empty list on error
	 * @param attrib
	 * @return
	 */
	private LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib attrib)
	{
		LinkedList<ImageAttrib> list = null;
		try {
			list = m_ImagingProxy.selectImageAttrib(attrib);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// Never returns null: a failed or null select yields an empty list, so callers can loop
		// without checks.
		if(list != null)
		{
			return list;
		}
		else
		{
			return new LinkedList<ImageAttrib>();
		}
	}
	

	/**
	 * Fetches the receivers of the given case from cloud and sets them to the case
	 */
	public void fetchCaseReceiversFromCloud(CCloudCase latestCase)
	{
		// latestCase must be non-null, because its id is read first.
		List<CloudContact> receivers = m_CloudServices.getCaseReceiversList(latestCase.getCaseId());
		if(receivers != null)
		{
			HashMap<String, String> caseReceivers = new HashMap<String, String>();
			String contactId;
			for(CloudContact contact : receivers)
			{
				contactId = "" + contact.getId();
				// Keyed by alternate email, with the contact id as text; a repeated email keeps
				// the last contact.
				caseReceivers.put(contact.getAltEmail(), contactId);
			}
			latestCase.setCaseReceivers(caseReceivers);
		}
		else
		{
			RxLogWriter.LOG.debug("No receivers found for case "+(latestCase != null ? latestCase.getCaseId() : " null"));
		}
	}
	

	public void defineUpdateCasesUnderActiveMultiCase()
	{
		if(m_activeCloudMultiCase != null)
		{
			// Only marks update cases; unlike the send path, no images are moved.
			ArrayList<CCloudCase> caseObjs = m_activeCloudMultiCase.getOrderedCaseList(false);
			
			// Marks the cases that update existing data in the current case chain
			defineUpdateCases(caseObjs, false);
		}
	}
}
