/*
 * Holds one cloud case on top of the shared case data in CCloudCaseBase, together with the images,
 * attachments, 3D image, surface models, CAD/CAM, smile design and ortho objects loaded for it.
 * Its modality and status label are derived from that content and from the internal status, so
 * deriveModalityType must run again after images are attached, and every status change passes
 * through setInternalStatus to refresh the label. Transfer and import progress arrive through the
 * ICloudProgressCounter callbacks, become a percentage and are passed on to a parent multi-case
 * when one is set. Image lookup and removal walk the same image holders, and teardown releases the
 * data those holders keep.
 */
package sellemex.types;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Case object that also serves as the progress counter for its own cloud transfer, so a transfer
 * can report byte counts straight into it.
 */
public class CCloudCase extends CCloudCaseBase implements ICloudProgressCounter
{
	/**
	 * Maps internal status codes to display labels; deriveStatusText looks fileStatusStr up here,
	 * and a status with no entry gives a null label.
	 */
	HashMap<Integer, String> m_statusLabels = new HashMap<Integer, String>();
	String fileStatusStr;
	/**
	 * Percentage last passed to updateProcessToListeners; it is sent again when a transfer
	 * finishes or is cancelled.
	 */
	int progress = 0;
	boolean isListeningTransfer = false;
	CPatient cpatient;
	private LinkedList<CDecodedImage> imageList;
	private LinkedList<CDecodedImage> attachmentList;
	private CImage image3D;
	private LinkedList<CImage> surfaceModels;
	private CImage smileDesignCase;
    private CImage orthoCase;
	/**
	 * CAD/CAM case whose case image counts as this case's CAD/CAM image; setting it to null
	 * removes that image from the case.
	 */
	private CadCamCaseObj transientCadCamCase;
	private boolean isSmileDesignCase = false;
	/**
	 * Stays null until resetUnimportedContent runs or addUnimportedContent is first called.
	 */
	ArrayList<UnimportedCloudContent> unimportedContentList = null;
	ModalityType modalityType;
	/**
	 * Set by the constructor: true only when no base case object was given.
	 */
	boolean isNewCase;
	String konakartId; // konakart object id
	ArrayList<CSurfaceOverlay> fittedSTLs;
	ArrayList<CImage> fittedProfaces;
	/**
	 * Starts as true and changes only through setIs2dCase.
	 */
	private boolean is2dCase = true;
	private boolean isSurfaceScanCase;
	CUser caseCreator;
	boolean isUpdateToExistingCaseInChain; //case upload is update to existing case data
	int importAttempts = 0;
	/**
	 * Multi-case that receives this case's progress, keyed by caseId; null when the case has no
	 * parent.
	 */
	private CCloudMultiCase parentMultiCase;

	public CCloudCase()
	{
		super();

    }

	/**
	 * Reads the receiving flag from the base case, so baseCaseObj must not be null on this path.
	 */
	public CCloudCase(CCloudCaseBase baseCaseObj, HashMap<Integer, String> statusLabels)
	{
		this(baseCaseObj, baseCaseObj.isReceivingCase, statusLabels);
	}

	/**
	 * Copies the base case values when one is given and marks the case as not new; a null base
	 * gives a new case. The sent and receiving flags are always set as opposites.
	 */
	public CCloudCase(CCloudCaseBase baseCaseObj, boolean isReceivingCase, HashMap<Integer, String> statusLabels)
	{
		super();
		if(baseCaseObj != null)
		{
			super.setValues(baseCaseObj);
			this.isNewCase = false;
		}
		else
		{
			this.isNewCase = true;
		}
		this.m_statusLabels = statusLabels;
		this.isReceivingCase = isReceivingCase;
		this.isSentCase = !this.isReceivingCase;
		// Wraps the base patient only when one exists; otherwise getCPatient builds the wrapper
		// later on demand.
		if(this.patient != null)
			cpatient = new CPatient(this.patient, null);

		// Modality reflects only the content present at this point, so callers that attach images
		// later must call deriveModalityType again.
		deriveModalityType();
		deriveStatusText();
	}

    public int getImportAttempts() {
        return importAttempts;
    }
    public void setImportAttempts(int attempts) {
        importAttempts = attempts;
    }

	/**
	 * Determine modality type
	 */
	public void deriveModalityType()
	{
		// NOTE: always selected as one type: 3D has precedence.
		modalityType = ModalityType.FILE_2D;

		// The first 2D image alone sets the 2D result. Type 9 gives CADCAM_FILE for subtype 130
		// and BINARY_FILE for any other subtype, type 4 gives SMILEDESIGN_FILE only for a smile
		// photo, and every other case stays FILE_2D.
		if(imageList != null && !imageList.isEmpty())
		{
			ImageInfo imInfo = imageList.getFirst().getImageInfo();
			if(imInfo != null)
			{
			    if(imInfo.getImageType() == 9)
			    {
	                if(imInfo.getImageSubType() == 130)
	                {
	                     modalityType = ModalityType.CADCAM_FILE;
	                }
	                else
	                {
	                    modalityType = ModalityType.BINARY_FILE;
	                }
			    }
			    else if(imInfo.getImageType() == 4)
	            {
			        imageList.getFirst().getCImage().getAttributes();
			        if(imageList.getFirst().getCImage().isSmileDesignSmilePhotoImage())
                    {
			            modalityType = ModalityType.SMILEDESIGN_FILE;
                    }
                    else
                    {
                        modalityType = ModalityType.FILE_2D;
                    }
	           }
	           else if(imInfo.getImageType() == 5)
	           {
                   if(imInfo.getImageSubType() == 2)
                   {
                       modalityType = ModalityType.FILE_2D;
                   }
	           }
	           else
	           {
	               modalityType = ModalityType.FILE_2D;
	           }
			}
		}
		// The checks below override the 2D result in this order: a 3D image, then a CAD/CAM case
		// image, then separate surface models, then an ortho case. For example, a first image of
		// type 9 subtype 130 with an image3D of type 12 ends as ORTHO_CASE.
		ImageInfo imInfo3d = image3D != null ? image3D.getImageInfo() : null;
		if(imInfo3d != null)
		{
		    if(imInfo3d.getImageType() == 12)
		    {
		        modalityType = ModalityType.ORTHO_CASE;
		    }
            
            else if(imInfo3d.getImageType() == 5)
            {
                // A 3D image of type 5 with subtype 2 is the only 3D case that keeps the 2D
                // result; any type other than 12 or 5 gives FILE_3D.
                if(imInfo3d.getImageSubType() != 2)
                {
                    modalityType = ModalityType.FILE_3D;
                }
            }
            else
            {
                modalityType = ModalityType.FILE_3D;
            }
		}
		else if(getCadcamCaseCImage() != null)
		{
            if(getCadcamCaseCImage().getImageType() == 12)
            {
                modalityType = ModalityType.ORTHO_CASE;
            }
            else
            {
                modalityType = ModalityType.CADCAM_FILE;
            }
		}
		//If only additional surface models are contained, the file type is separate surface model
        else if(surfaceModels != null && !surfaceModels.isEmpty())
        {
            modalityType = ModalityType.SEPARATE_SM_FILE;
        }
        else if(this.orthoCase != null)
        {
            modalityType = ModalityType.ORTHO_CASE;
        }
	}
	
	public ModalityType getModalityType()
	{
		return modalityType;
	}

    public void setModalityType(ModalityType modalityType) {
        this.modalityType = modalityType;
    }
    
    
	public boolean isNewCase()
	{
		return this.isNewCase;
	}
	
	public void setNewCase(boolean isNewCase)
	{
		this.isNewCase = isNewCase;
	}
	
	/**
	 * Overridden so that every status change also refreshes fileStatusStr from the label map.
	 */
	@Override
	public void setInternalStatus(int internalStatus) {
		super.setInternalStatus(internalStatus);
		deriveStatusText();
	}
	
	public String getFileStatusStr() {
		return fileStatusStr;
	}

	public void setFileStatusStr(String fileStatusStr) {
		this.fileStatusStr = fileStatusStr;
	}
	
	public boolean isListeningTransfer() {
		return isListeningTransfer;
	}

	@Override
	public void setListeningTransfer(boolean isListeningTransfer)
	{
		this.isListeningTransfer = isListeningTransfer;
	}
	
	public CPatient getCPatient()
	{
		// Wraps the raw patient on first use and caches the wrapper; the result stays null while
		// no patient is set.
		if(cpatient == null && patient != null)
			cpatient = new CPatient(patient, null);
		return cpatient;
	}

	public void setCPatient(CPatient cpatient)
	{
		// Keeps the raw patient and its wrapper in step; the argument must be non-null because its
		// person is read first.
		this.patient = cpatient.getPerson();
		this.cpatient = cpatient;
	}

	public void deriveStatusText()
	{
		// HashMap.get returns null for an unknown status, so the label becomes null instead of
		// failing.
		setFileStatusStr(m_statusLabels.get(this.internalStatus));
	}

	public CImage getCadcamCaseCImage() {
		// The CAD/CAM image comes from the transient CAD/CAM case and is null while none is
		// attached.
		if(transientCadCamCase != null)
			return transientCadCamCase.getCaseImgObj();
		return null;
	}

	/**
	 * Returns the live list, so callers that change it change the case itself.
	 */
	public LinkedList<CDecodedImage> getImageList() {
		return imageList;
	}

	public void setImageList(LinkedList<CDecodedImage> newImageList) {
		// Replaces the list with a fresh copy, so later changes to the caller's list do not reach
		// this case; the image objects themselves are shared.
		this.imageList = new LinkedList<CDecodedImage>();
		for(CDecodedImage cdimage : newImageList)
		{
			imageList.add(cdimage);
		}
	}
	
	public void addToImageList(CDecodedImage cdecodedImage) {
		// Creates the list on first use, so images can be added before any setter has run.
		if(imageList == null)
			imageList = new LinkedList<CDecodedImage>();
		imageList.add(cdecodedImage);
	}

	public LinkedList<CDecodedImage> getAttachmentList() {
		return attachmentList;
	}

	public void setAttachmentList(LinkedList<CDecodedImage> newAttachmentList) 
	{
		// Follows the same copy rule as setImageList, but a null argument leaves an empty list
		// instead of null.
		this.attachmentList = new LinkedList<CDecodedImage>();
		if(newAttachmentList != null)
		{
			for(CDecodedImage cdimage : newAttachmentList)
			{
				this.attachmentList.add(cdimage);
			}
		}
	}
	
	public void resetAttachmentList() 
	{
		// Sets the list to null, unlike setAttachmentList(null), which leaves an empty list;
		// addBinaryOrAttachmentToList creates it again.
		this.attachmentList = null;
	}
	
	/**
	 * Binary files and attachments share this one list, which is created on first use.
	 */
	public void addBinaryOrAttachmentToList(CDecodedImage binaryFile)
	{
		if(attachmentList == null)
			attachmentList = new LinkedList<CDecodedImage>();
		attachmentList.add(binaryFile);
	}
	
	public CImage getImage3D() {
		return image3D;
	}

	public void setImage3D(CImage image3d) {
		this.image3D = image3d;
	}

	public LinkedList<CImage> getSurfaceModels() {
		return surfaceModels;
	}

	/**
	 * Stores the caller's list itself, unlike setImageList, so changes made outside show through
	 * here.
	 */
	public void setSurfaceModels(LinkedList<CImage> surfaceModels) {
		this.surfaceModels = surfaceModels;
	}
	
	public void addSurfaceModel(CImage surfaceModel)
	{
		if(surfaceModels == null)
			surfaceModels = new LinkedList<CImage>();
		surfaceModels.add(surfaceModel);
	}

	public CImage getSmileDesignCase() {
		return smileDesignCase;
	}

	public void setSmileDesignCase(CImage smileDesignCase) 
	{
		this.smileDesignCase = smileDesignCase;
	}
	
    public CImage getOrthoCase() {
        return orthoCase;
    }

    public void setOrthoCase(CImage orthoCase) 
    {
        this.orthoCase = orthoCase;
    }

	public boolean isSmileDesignCase() 
	{
		// Also true when the base case's containSmileDesign flag is set, so clearing only the
		// local flag may not make this false.
		return isSmileDesignCase || this.containSmileDesign;
	}

	public void setSmileDesignCase(boolean isSmileDesignCase) 
	{
		this.isSmileDesignCase = isSmileDesignCase;
	}

	public String getKonakartId() {
		return konakartId;
	}

	public void setKonakartId(String konakartId) {
		this.konakartId = konakartId;
	}

	public ArrayList<CSurfaceOverlay> getFittedSTLs() {
		return fittedSTLs;
	}

	public void setFittedSTLs(ArrayList<CSurfaceOverlay> fittedSTLs) {
		this.fittedSTLs = fittedSTLs;
	}
	
	public void addFittedSTL(CSurfaceOverlay fittedSTL) 
	{
		if (fittedSTLs == null)
			fittedSTLs = new ArrayList<CSurfaceOverlay>();
		fittedSTLs.add(fittedSTL);
	}

	public ArrayList<CImage> getFittedProfaces() {
		return fittedProfaces;
	}

	public void setFittedProfaces(ArrayList<CImage> fittedProfaces) {
		this.fittedProfaces = fittedProfaces;
	}
	
	public void addFittedProface(CImage fittedPRO)
	{
		if (fittedProfaces == null)
			fittedProfaces = new ArrayList<CImage>();
		fittedProfaces.add(fittedPRO);
	}

	public boolean is2dCase() {
		return is2dCase;
	}

	public void setIs2dCase(boolean is2dCase) {
		this.is2dCase = is2dCase;
	}
	
	public boolean isSurfaceScanCase() {
		return isSurfaceScanCase;
	}

	public void setSurfaceScanCase(boolean isSurfaceScanCase) {
		this.isSurfaceScanCase = isSurfaceScanCase;
	}
	
	public boolean isCadcamCase() {
		if(transientCadCamCase != null)
		{
			// Each of these three CAD/CAM checks returns false while no CAD/CAM case is attached.
			return transientCadCamCase.getType() == CadCamCaseObj.Type.PlanCADEasy;
		}
		return false;
	}
	
	public boolean isModelAnalyzerCase() {
		if(transientCadCamCase != null)
		{
			return transientCadCamCase.getType() == CadCamCaseObj.Type.ModelAnalyzer;
		}
		return false;
	}

	public boolean isCadcamCaseSelected() {
		if(transientCadCamCase != null)
		{
			// True when the CAD/CAM order was not preselected.
			return !transientCadCamCase.isOrderPreselected();
		}
		return false;
	}
	
	public CCloudMultiCase getParentMultiCase() {
		return parentMultiCase;
	}

	public void setParentMultiCase(CCloudMultiCase parentMultiCase) {
		this.parentMultiCase = parentMultiCase;
	}
	
	@Override
	public void downloaded(long count) {
		updateTransferProgress(count);
	}

	@Override
	public void transferred(long count) {
		updateTransferProgress(count);
	}
	
	private void updateTransferProgress(long transferred)
    {
        // Turns a byte count into a percent of the package size. 100L keeps the multiplication in
        // long so large packages do not overflow; for example, 50,000 of 200,000 bytes gives 25.
        // With no package size, the count is stored and only a debug line is logged, with no
        // progress sent.
        long packageSize = getPackageSizeBytes();
        transferredBytes = transferred;
        if(packageSize > 0)
        {
            progress = (int)((100L * transferredBytes) / packageSize);
            updateProcessToListeners(progress);
        }
        else
        {
            RxLogWriter.LOG.debug("Exception, file size not set... " + this.fileName);
        }
    }


	@Override
	public void cloudTransferDone()
	{
		// Only a case in status 22 moves on to 23, and setInternalStatus also refreshes its label;
		// the last progress is sent in every case.
		if (this.internalStatus == 22)
		{
			this.setInternalStatus(23);
		}
		updateProcessToListeners(progress);
	}

	@Override
	public void setCloudProcessLimits(int min, int max) {
	}

	/**
	 * Ignored; updateTransferProgress reads the size from getPackageSizeBytes instead.
	 */
	@Override
	public void setFileSize(long filesize) {
		
	}
	
	//Handle progress from file import, not from cloud transfer
	@Override
	public void setNonCloudProgress(int iProgress)
	{
		RxLogWriter.LOG.debug("setNonCloudProgress:" + iProgress);
		// Import progress takes the same path as transfer progress and replaces the stored
		// percentage.
		updateProcessToListeners(iProgress);
	}
	
	private void updateProcessToListeners(int iProgress) 
	{
		// Stores the percentage even when there is no parent, so cloudTransferDone and cloudCancel
		// can send it again later.
		this.progress = iProgress;
		if(this.parentMultiCase != null)
		{
			parentMultiCase.updateSubProcessStatus(this.caseId, iProgress);
		}
	}

	@Override
	public void addCloudPropertyChangeListener(PropertyChangeListener listener) {
		
	}

	@Override
	public boolean hasCancelRequest() {
		//Not implemented
		return false;
	}

	@Override
	public void cloudExecute() {
		//Not implemented
		
	}

	@Override
	public void cloudCancel(boolean cancelRequest) {
		// Status 22 becomes 24 and 26 becomes 27; the second check sees the status already updated
		// by the first, so at most one change happens per call.
		if(this.internalStatus == 22)
		{
			this.setInternalStatus(24);
		}
		if(this.internalStatus == 26)
        {
            this.setInternalStatus(27);
        }
		updateProcessToListeners(progress);
	}

	
	public void resetUnimportedContent()
	{
		// Starts an empty list instead of null, so getUnimportedContent then returns an empty
		// list.
		unimportedContentList = new ArrayList<UnimportedCloudContent>();
	}
	
	public void addUnimportedContent(UnimportedCloudContent unimportedContent) 
	{
		if (unimportedContentList == null)
			unimportedContentList = new ArrayList<UnimportedCloudContent>();
		unimportedContentList.add(unimportedContent);
	}
	
	public ArrayList<UnimportedCloudContent> getUnimportedContent()
	{
		return unimportedContentList;
	}
	
	/**
	 * Searches the images, attachments, 3D image, CAD/CAM image, surface models and smile design
	 * image, in that order, and stops at the first matching ID.
	 */
	public boolean isImageIDinCase(int imageID)
	{
		if(imageList != null)
        {
            for(CDecodedImage cdimage : imageList)
            {
                if(cdimage.getImageID() == imageID)
                    return true;
            }
        }
		
		if(attachmentList != null)
		{
			for(CDecodedImage cdimage : attachmentList)
			{
				if (cdimage.getImageID() == imageID)
					return true;
			}
		}
		if (image3D != null)
		{
            if(image3D.getImageID() == imageID)
                return true;
		}
		if(getCadcamCaseCImage() != null)
        {
            if(getCadcamCaseCImage().getImageID() == imageID)
                return true;
        }
		if (surfaceModels != null)
		{
			for(CImage cdimage : surfaceModels)
			{
				if (cdimage.getImageID() == imageID)
					return true;
			}
		}
		if (smileDesignCase != null)
		{
			if(smileDesignCase.getImageID() == imageID)
                return true;
		}
		return false;
	}
	
	public boolean removeImageFromCase(int imageID)
	{
		{
			// Removes every match from every holder, not just the first one, and reports whether
			// anything was removed. Iterators are used so that entries can be dropped while the
			// lists are being walked.
			boolean imageRemoved = false;
			if(imageList != null)
			{
				Iterator<CDecodedImage> cdimageIter = imageList.iterator();
	            while (cdimageIter.hasNext()) {
	            	CDecodedImage cdimage = cdimageIter.next();
	                if(cdimage.getImageID() == imageID)
	                {
	                    cdimageIter.remove();
	                    imageRemoved = true;
	                }
	                
	            }
			}
			
			if (attachmentList != null)
			{
				Iterator<CDecodedImage> cdimageIter = attachmentList.iterator();
				while (cdimageIter.hasNext()) {
					CDecodedImage cdimage = cdimageIter.next();
					if(cdimage.getImageID() == imageID)
					{
					    cdimageIter.remove();
					    imageRemoved = true;
					}
				}
			}
			if(image3D != null)
			{
			    if(image3D.getImageID() == imageID)
			    {
			        // Removing the 3D image also drops the fitted STLs and profaces.
			        image3D = null;
			        fittedSTLs = null;
			        fittedProfaces = null;
			        imageRemoved = true;
			    }
			}
			if(getCadcamCaseCImage() != null)
            {
			    if(getCadcamCaseCImage().getImageID() == imageID)
			    {
			        // Drops the whole CAD/CAM case object, not only its image.
			        transientCadCamCase = null;
                    imageRemoved = true;
			    }
            }
            if(surfaceModels != null)
            {
                Iterator<CImage> cimageIter = surfaceModels.iterator();
                while (cimageIter.hasNext()) 
                {
                    CImage cimage = cimageIter.next();
                    if(cimage.getImageID() == imageID)
                    {
                        cimageIter.remove();
                        imageRemoved = true;
                    }
                }
            }
            if(smileDesignCase != null)
            {
                if(smileDesignCase.getImageID() == imageID)
                {
                    smileDesignCase = null;
                    imageRemoved = true;
                }
            }
			return imageRemoved;
		}
	}

	
	/**
	 * NOTE: prechecks call methods of base class!
	 */
	public boolean hasDataOrReferences()
	{
	    // Short-circuits: the base class 2D and 3D flags are checked before any image object of
	    // this class.
	    boolean hasImageObjects = super.has2dData();
        hasImageObjects = hasImageObjects || super.has3dData();
        hasImageObjects = hasImageObjects || hasImageData();
        return hasImageObjects;
	}
	
	/**
	 * Unlike isImageIDinCase, non-empty fitted STL and proface lists also count as image data
	 * here; an empty list counts the same as null.
	 */
	public boolean hasImageData()
	{
	    boolean hasImageData = false;
        hasImageData = hasImageData || (imageList != null && !imageList.isEmpty());
        hasImageData = hasImageData || (attachmentList != null && !attachmentList.isEmpty());
        hasImageData = hasImageData || (image3D != null);
        hasImageData = hasImageData || getCadcamCaseCImage() != null;
        hasImageData = hasImageData || (surfaceModels != null && !surfaceModels.isEmpty());
        hasImageData = hasImageData || (smileDesignCase != null);
        hasImageData = hasImageData || (fittedSTLs != null && !fittedSTLs.isEmpty());
        hasImageData = hasImageData || (fittedProfaces != null && !fittedProfaces.isEmpty());
        
        return hasImageData;
	}


	public void tearDownImageData()
	{
		RxLogWriter.LOG.debug("CCloudCase: tear down image data");
		// A single try covers all the holders, so an exception from any image is logged and the
		// rest of the teardown is skipped.
		try
		{
			if(imageList != null)
			{
				for(CDecodedImage cdimage : imageList)
				{
					resetCImageData(cdimage.getCImage());
				}
			}
			if(attachmentList != null)
			{
				for(CDecodedImage cdimage : attachmentList)
				{
					resetCImageData(cdimage.getCImage());
				}
			}
			resetCImageData(image3D);
			resetCImageData(getCadcamCaseCImage());
			if(surfaceModels != null)
			{
				for(CImage cimage : this.surfaceModels)
				{
					resetCImageData(cimage);
				}
			}
			resetCImageData(smileDesignCase);
			// Also releases the surface models held by the CAD/CAM case itself.
			if(this.transientCadCamCase != null)
			{
				resetCImageData( this.transientCadCamCase.getCaseImgObj() );
				if(this.transientCadCamCase.getSurfaceModels() != null && !this.transientCadCamCase.getSurfaceModels().isEmpty())
				{
					for(CImage cimage : this.transientCadCamCase.getSurfaceModels())
					{
						resetCImageData(cimage);
					}
				}
			}
		}
		catch(Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Ignores null images. It clears pixel data, image data and shapes, detaches the binary data
	 * of each surface overlay, and makes bone segments drop their child list as well.
	 */
	private void resetCImageData(CImage cimage) {
		if(cimage != null)
        {
            cimage.resetImageArr();
            cimage.resetImageData();
            cimage.resetShapes();
            LinkedList<CSurfaceOverlay> surfaceOverlays = cimage.getCSurfaceOverlays();
            if(surfaceOverlays != null && !surfaceOverlays.isEmpty())
            {
                for(CSurfaceOverlay csurf : surfaceOverlays)
                {
                    csurf.detachBinaryData();
                }
            }
            if(cimage instanceof CBoneSegment)
            {
                ((CBoneSegment)cimage).resetChildrenList();
            }
        }
	}
	
	public CUser getCaseCreator() 
	{
		return caseCreator;
	}

	public void setCaseCreator(CUser caseCreator) 
	{
		this.caseCreator = caseCreator;
	}


	public boolean isUpdateToExistingCaseInChain() {
		return isUpdateToExistingCaseInChain;
	}

	public void setUpdateToExistingCaseInChain(boolean isUpdateToExistingCaseInChain) {
		this.isUpdateToExistingCaseInChain = isUpdateToExistingCaseInChain;
	}

	public CadCamCaseObj getTransientCadCamCase() {
		return transientCadCamCase;
	}

	public void setTransientCadCamCase(CadCamCaseObj transientCadCamCase)
	{
		this.transientCadCamCase = transientCadCamCase;
	}

	@Override
	public String toString()
	{
		// Cuts the description to 75 characters plus "..."; for example, a 100-character text
		// shows its first 75 characters and then "...". A null description shows as empty after
		// the create date.
		String descText = decDescription != null ? decDescription : "";
		int limitLength = 75;
		if(descText != null && descText.length() > limitLength)
		{
			descText = descText.substring(0, limitLength) + "...";
		}
		return createDate + ": " + descText;
	}
	
	public boolean isIncomingNewCase()
	{
		// True for internal status 25 through 29, inclusive.
		return (internalStatus == 25 ||
				internalStatus == 26 ||
				internalStatus == 27 ||
				internalStatus == 28 ||
				internalStatus == 29 );
	}


	
	
}
