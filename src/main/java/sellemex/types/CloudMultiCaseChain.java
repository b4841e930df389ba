package sellemex.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageAttrib;

import solmetra.types.CPatient;

/**
 * Holds the multicases of one chain, ordered by index from first to latest. Order is insertion
 * order only; nothing here sorts by time, so callers must add in the right order.
 */
public class CloudMultiCaseChain 
{
	ArrayList<CCloudMultiCase> m_cloudMultiCasesFromFirstToLatest;
	
	/**
	 * Marks whether this chain is currently shown in a list of visible cases.
	 */
	boolean isVisibleOnList = false;
	 
	public CloudMultiCaseChain() 
	{
		init();
	}
	
	public CloudMultiCaseChain(CCloudMultiCase firstMultiCaseObj)
	{
		init();
		if (firstMultiCaseObj != null)
		{
			addMultiCaseArrangedList(firstMultiCaseObj); 
		}
	}
	
	// Constructor
	public CloudMultiCaseChain(ArrayList<CCloudMultiCase> cloudMultiCasesFromFirstToLatest) 
	{
		init();
		// The given list is kept, not copied, so later changes the caller makes to it also change
		// this chain.
		m_cloudMultiCasesFromFirstToLatest = cloudMultiCasesFromFirstToLatest;
	}
	 
	private void init() 
	{
		m_cloudMultiCasesFromFirstToLatest = new ArrayList<CCloudMultiCase>();
	}
	
	public void addCasesToArrangedList(ArrayList<CCloudMultiCase> cloudMultiCases)
	{
		m_cloudMultiCasesFromFirstToLatest.addAll(cloudMultiCases);
	}
	
	/**
	 * Attention: This does NOT automatically arrange this list (by time).
	 * @param cloudMultiCase
	 */
	public void addMultiCaseArrangedList(CCloudMultiCase cloudMultiCase)
	{
		if (cloudMultiCase == null)
			return;
		m_cloudMultiCasesFromFirstToLatest.add(cloudMultiCase); 
	}
	 
	/**
	 * @return The patient of the first multicase that has one, or null
	 */
	public CPatient getCPatient()
	{
		if (m_cloudMultiCasesFromFirstToLatest != null && !m_cloudMultiCasesFromFirstToLatest.isEmpty())
		{
			for(CCloudMultiCase aCase : m_cloudMultiCasesFromFirstToLatest)
			{
				if(aCase.getCPatient() != null)
				{
					return aCase.getCPatient();
				}
			}
		} 
		return null;
	}
	
	/**
	 * Highest index assumed to be the latest case.
	 * @return
	 */
	public CCloudMultiCase getLatestMulticase() 
	{
		if (m_cloudMultiCasesFromFirstToLatest != null && !m_cloudMultiCasesFromFirstToLatest.isEmpty())
		{
			// The latest multicase is taken by position, so it is correct only while insertion
			// order matches time order.
			return m_cloudMultiCasesFromFirstToLatest.get(m_cloudMultiCasesFromFirstToLatest.size()-1);
		}
		return null;
	}
	
	/**
	 * @param reversed Start with the youngest cloud case when true.
	 * @return A copy of the multicase list
	 */
	public synchronized ArrayList<CCloudMultiCase> getOrderedMultiCaseList(boolean reversed)
	{
		if (reversed)
		{
			ArrayList<CCloudMultiCase> reversedList = new ArrayList<CCloudMultiCase>();
			for(CCloudMultiCase multiCase : m_cloudMultiCasesFromFirstToLatest)
			{
				// Inserting each element at index 0 builds a reversed copy, latest first. Both
				// branches return new lists, so callers may change them freely.
				reversedList.add(0,multiCase);
			}
			return reversedList;
		}
		else
		{
			return new ArrayList<CCloudMultiCase>(m_cloudMultiCasesFromFirstToLatest);  
		}
	}
	
	public ArrayList<CCloudCase> getAllSubCases()
	{
		ArrayList<CCloudCase> allSubCases = new ArrayList<CCloudCase>();
		for(CCloudMultiCase multiCase : m_cloudMultiCasesFromFirstToLatest)
		{
			allSubCases.addAll( multiCase.getSubCases() );
		}
		return allSubCases;
	}
	
	/**
	 * 
	 * @return May be null
	 */
	public CCloudCase getOldestSubCase()
	{
		if (m_cloudMultiCasesFromFirstToLatest == null || m_cloudMultiCasesFromFirstToLatest.isEmpty())
			return null;
		
		CCloudMultiCase firstMultiCase = m_cloudMultiCasesFromFirstToLatest.get(0);		
		if (firstMultiCase != null)
		{	
			return firstMultiCase.getFirstSubCase();
		}
		return null;
	}
	
	/**
	 * 
	 * @return May be null
	 */
	public CCloudCase getLatestSubCase()
	{
		if (m_cloudMultiCasesFromFirstToLatest == null || m_cloudMultiCasesFromFirstToLatest.isEmpty())
			return null;
		
		CCloudMultiCase firstMultiCase = m_cloudMultiCasesFromFirstToLatest.get(m_cloudMultiCasesFromFirstToLatest.size()-1);		
		if (firstMultiCase != null)
		{	
			return firstMultiCase.getLatestSubCase();
		}
		return null;  
	}
	
	public int getAmountSubMultiCases()
	{
		return m_cloudMultiCasesFromFirstToLatest != null ? m_cloudMultiCasesFromFirstToLatest.size() : 0;
	}
	
	/**
	 * 
	 * @return May be null
	 */
	public CCloudCase getLatestExistingSubCase()
	{
		ArrayList<CCloudMultiCase> reversedCaseList = getOrderedMultiCaseList(true);
		if(reversedCaseList == null || reversedCaseList.isEmpty()){
			return null;
		}
		// Walks from the latest multicase and uses the first one not being built. Its latest sub
		// case can still be null.
		for(CCloudMultiCase latestMultiCase : reversedCaseList)
		{
			// Skip multicases that are still being built
			if (!latestMultiCase.isBeingBuilt())
			{
				return latestMultiCase.getLatestSubCase();
			}
		} 
		return null;
	}
	
	/**
	 * Removes all multicases that are still being built.
	 * @param tearDown Also tear down the image data of the removed multicases when true.
	 */
	public void removeUnfinishedCase(boolean tearDown)
	{
		// Removes through the iterator so the list can shrink while it is walked. The flag is
		// cleared before any tear-down.
		for(Iterator<CCloudMultiCase> iterator = m_cloudMultiCasesFromFirstToLatest.iterator(); iterator.hasNext();){
			CCloudMultiCase subMultiCase = iterator.next();
			if (subMultiCase.isBeingBuilt())
			{
				subMultiCase.setBeingBuilt(false);
				if (tearDown)
					subMultiCase.tearDownImageData();
				iterator.remove();
			}
		}
	}
	
	/**
	 * Check for a certain filename inside this multicase chain. So that downloads of several cloud orders that
	 * belong to the same multicase but that are uploaded seperately will be successfully mapped to the same
	 * multicase request. 
	 * @param filename
	 * @return
	 */
	public boolean hasFileName(String filename)
	{
		if (filename == null || filename.isEmpty())
		{
			return false;
		}
		for (CCloudMultiCase multiCase : m_cloudMultiCasesFromFirstToLatest)
		{
			for (CCloudCase caseObj : multiCase.getSubCases())
			{
				// Names are compared ignoring case, and sub cases without a file name never match.
				if (caseObj.getFileName() != null && caseObj.getFileName().equalsIgnoreCase(filename))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// Denotes the size of the content in bytes
	long m_unloadedSizeBytes = 0;
	
	// Denotes the size of content in bytes
	long m_newPackageSizeNonIncrementialBytes = 0;
	long m_newPackageSizeIncrementialBytes = 0;
	long m_newCadCamNativeCasePackageSize = 0;	
	long m_newCadCamLabFilesPackageSize = 0;
	long m_newCadCam3ShapePackageSize = 0;
	long m_newCadCamOnlySTLsPackageSize = 0;
		
	// To estimate the size of the resulting zip-file, use a factor of:
	long ZIPPING_ESTIMATION_FACTOR = 2;
	
	// Unloaded size 
	public long getUnloadedSize()
	{
		return m_unloadedSizeBytes;
	}
	 
	public long getNewPackageNonIncrementalEstimation() 
	{
		// The raw byte total is halved to estimate the zip size, with integer division. For
		// example, 10,000,001 bytes gives an estimate of 5,000,000.
		return m_newPackageSizeNonIncrementialBytes / ZIPPING_ESTIMATION_FACTOR;
	}
	
	public long getNewPackageIncrementalEstimation()
	{
		return m_newPackageSizeIncrementialBytes / ZIPPING_ESTIMATION_FACTOR;
	}
	
	public long getNewCadCamNativeCasePackageEstimation(){
		return m_newCadCamNativeCasePackageSize / ZIPPING_ESTIMATION_FACTOR;	
	}
	
	public long getNewCadCamLabFilesPackageEstimation(){
		return m_newCadCamLabFilesPackageSize / ZIPPING_ESTIMATION_FACTOR;
	}
	
	public long getNewCadCam3ShapePackageEstimation(){
		return m_newCadCam3ShapePackageSize / ZIPPING_ESTIMATION_FACTOR;
	}
	
	public long getNewCadCamOnlySTLsPackageEstimation(){
		return m_newCadCamOnlySTLsPackageSize / ZIPPING_ESTIMATION_FACTOR;
	}
	
	public synchronized void calculateAllContentSizes(IImagingProxy impxy)
	{
		// All totals restart at zero so that repeated calls do not pile up.
		m_unloadedSizeBytes = 0;
		m_newPackageSizeNonIncrementialBytes = 0;
		m_newPackageSizeIncrementialBytes = 0;
		m_newCadCamNativeCasePackageSize = 0;
		m_newCadCamLabFilesPackageSize = 0;
		m_newCadCam3ShapePackageSize = 0;
		m_newCadCamOnlySTLsPackageSize = 0;
		
		ArrayList<Integer> handledIDsList = new ArrayList<Integer>();
		int iTry = 0;
		boolean calculationSuccessful = false;   
		
		// Up to 5 attempts, with a 200 ms pause after each failed one. Each attempt works on a
		// fresh copy of the list taken under this object's lock.
		do	
		{
			iTry++;
			try
			{
				ArrayList<CCloudMultiCase> multiCaseObjs = getOrderedMultiCaseList(false);
				if (multiCaseObjs == null)
				{
					return;
				}
				for(CCloudMultiCase multiCaseObj : multiCaseObjs)
				{
					CCloudCase latestSubCase = multiCaseObj.getLatestSubCase();
							
					// Multicases still being built feed the new-package totals. Finished ones feed
					// only the unloaded size, and only when they have a latest sub case.
					if (multiCaseObj.isBeingBuilt())
					{
						calculateSizeOfContentBeingBuild(multiCaseObj,impxy);
					}
					else if(latestSubCase != null)
					{
						// Not being built: sum up the package sizes of all sub cases.
						for(CCloudCase caseObj : multiCaseObj.getSubCases())
						{
							m_unloadedSizeBytes += caseObj.getPackageSizeBytes();
						}
					} 
				} 
				calculationSuccessful = true;
			}catch(Exception ex)
			{
				// Log and retry after a short pause
				calculationSuccessful = false;
				RxLogWriter.LOG.info("Exception ("+iTry+") during case size calculation: " + ex.getMessage());
				RxLogWriter.LOG.catching(ex);
				
				// Freeze thread for a little while
				try
				{
					Thread.sleep(200);
				}catch(InterruptedException e){
					RxLogWriter.LOG.error(e);
				}
			}
		}while(!calculationSuccessful && iTry < 5);
	}
	

	/**
	 * Sums up the size of all content of the sub cases of a multicase that is being built.
	 * @param multiCaseObj
	 */
	public void calculateSizeOfContentBeingBuild(CCloudMultiCase multiCaseObj, IImagingProxy impxy)
	{ 
		// Adds onto the chain's totals without resetting them. Called outside
		// calculateAllContentSizes, it keeps adding to the previous results.
		long contentSizeBytes = 0;  
		for(CCloudCase caseObj : multiCaseObj.getSubCases())
		{
			LinkedList<CDecodedImage> imgList = caseObj.getImageList();
			CImage cimage3d = caseObj.getImage3D();
			CadCamCaseObj cadCamCaseObj = caseObj.getTransientCadCamCase(); 			
			LinkedList<CImage> surfaceModels = caseObj.getSurfaceModels();
			
			if (cadCamCaseObj != null)
			{
				try
				{
					CImage cimageCC = cadCamCaseObj.getCaseImgObj();
					
					long dataSize = 0 ;
					// The same case image is measured twice with different second arguments, once
					// into the native total and once into the 3Shape total.
					dataSize = cimageCC != null ? impxy.getImageSizeOnDisk(cimageCC,1) : 0;
					m_newCadCamNativeCasePackageSize += dataSize;
					
					// Plus the limited lab files
					dataSize = cimageCC != null ? impxy.getImageSizeOnDisk(cimageCC,1122) : 0;
					m_newCadCam3ShapePackageSize += dataSize;
					
					// 1. the optional original scans, estimated from the range attribute
					ImageAttrib rangeAttrib = cimageCC != null ? cimageCC.getAttrib(CImage.AT_CADCAM_PTS_RANGE_INDEX) : null;
					if (rangeAttrib != null)
					{
						// Estimate
						m_newCadCamLabFilesPackageSize += (rangeAttrib.getIntValue() * 10000L);
					}
					
					// 2. the summary file reference
					ImageAttrib summaryRefAttrib = cimageCC != null ? cimageCC.getAttrib(CImage.AT_CADCAM_SUMMARY_FILE) : null;
					if (summaryRefAttrib != null)
					{
						// Estimate
						m_newCadCamLabFilesPackageSize += 100;
					}
					
					// Add up all surface models of the cadcam case.
					LinkedList<CImage> cadCamSMs = cadCamCaseObj.getSurfaceModels();
					if (cadCamSMs != null)
					{
						for(CImage cim : cadCamSMs)
						{
							dataSize = impxy.getImageSizeOnDisk(cim,1);
							m_newCadCamOnlySTLsPackageSize += dataSize;
							
							dataSize = impxy.getImageSizeOnDisk(cim,1122);
							m_newCadCamLabFilesPackageSize += dataSize;
						}
					}
				}catch(Exception ex)
				{
					// A failure here is only logged. Amounts already added stay, and the rest of
					// this sub case is still counted.
					RxLogWriter.LOG.catching(ex);
				}
			}
			
			ArrayList<CSurfaceOverlay> fittedSTLs = caseObj.getFittedSTLs();
			ArrayList<CImage> fittedProfaces = caseObj.getFittedProfaces();
			
			// Passing null for the case image and the ID list means the cadcam case file is not
			// counted here and no duplicate filtering happens.
			contentSizeBytes += calculateSubCaseContentSizes(impxy,
					imgList,
					cimage3d,
					null,
					surfaceModels,
					fittedSTLs,
					fittedProfaces,
					null,
					true);
			
			// Plus the xml files content (just estimate them generously)
			m_newPackageSizeNonIncrementialBytes += 100;
			m_newPackageSizeIncrementialBytes += 100;
		}
		
		// The non-incremental total gets every sized item. The incremental total gets only what
		// calculateSubCaseContentSizes adds: surface models, fitted STLs and profaces, not 2D or
		// 3D images.
		m_newPackageSizeNonIncrementialBytes += contentSizeBytes;
	}
	
	/**
	 * Sums up the on-disk sizes of the given sub case content.
	 * @return The unpacked size in bytes. 
	 */
	private long calculateSubCaseContentSizes(IImagingProxy impxy,
			LinkedList<CDecodedImage> imgList,
			CImage cimage3d,
			CImage cimageCC,
			LinkedList<CImage> surfaceModels,
			ArrayList<CSurfaceOverlay> fittedSTLs,
			ArrayList<CImage> fittedProfaces,
			ArrayList<Integer> handledIDsList,
			boolean addIncremental)
	{  
		long sizeBytesSum = 0;
		// One exception stops the remaining items, and the partial sum is returned.
		try
		{				
			// Dental Image objects
			if(imgList != null)
			{
				for(CDecodedImage cdimage: imgList)
				{
					long imageSize = getSizeOnDisc(impxy,cdimage.getCImage(), null, handledIDsList);
					sizeBytesSum += imageSize; 
				}
			}
			
			// 3D image: use the stored image size if known, otherwise the size on disc
			if(cimage3d != null)
			{
				// A null ID list means every image is counted. Otherwise an image ID is counted
				// only once across calls that share the list.
				if (handledIDsList == null || !handledIDsList.contains(cimage3d.getImageID()))
				{
					// image size
					long imageSize = cimage3d.getImageInfo().getImageSize();
					// A stored size below 1 counts as unknown. The measured size is written back
					// so later calls can skip the disk lookup.
					if (imageSize < 1)
					{
						imageSize = getSizeOnDisc(impxy,cimage3d,null,handledIDsList);
						cimage3d.getImageInfo().setImageSize((int)imageSize);
					}
					sizeBytesSum += imageSize;
					if (handledIDsList != null)
					{
						handledIDsList.add(cimage3d.getImageID());
					}
				}
			}
			
			// Cadcam Case files
			if(cimageCC != null)
			{
				long imageSize = getSizeOnDisc(impxy,cimageCC,null,handledIDsList);
				sizeBytesSum += imageSize;
				
				if(addIncremental)
				{
					m_newPackageSizeIncrementialBytes += imageSize;
				}
			}
			
			// Surface models
			if(surfaceModels != null)
			{
				for(CImage cimage : surfaceModels)
				{
					long imageSize = 0;
					
					// Image type 8: use the original file of the first active surface overlay, counted twice
					if (cimage.getImageType() == 8)
					{
						LinkedList<CSurfaceOverlay> coverlays = cimage.getActiveCSurfaceOverlays();
						CSurfaceOverlay coverlay = ((coverlays != null) && !coverlays.isEmpty()) ? coverlays.get(0) : null;
						if (coverlay != null)
						{
							String origFilePath = coverlay.getSurfaceOverlay().getOriginalFile();
							imageSize = getSizeOnDisc(impxy,null, origFilePath, handledIDsList);
						}
							
						imageSize += imageSize;
					} 
					else 
					{ 
						imageSize = getSizeOnDisc(impxy,cimage, null, handledIDsList);
					}
					sizeBytesSum += imageSize;
					
					if(addIncremental)
					{
						m_newPackageSizeIncrementialBytes += imageSize;
					}
				}
			}
			
			// Fitted Implants can be added up easily by picking its absolute file size.
			if(fittedSTLs != null)
			{
				for(CSurfaceOverlay fittedSTL : fittedSTLs)
				{
					String implantBinFilePath = fittedSTL.getSurfaceOverlay().getOriginalFile();
					long imageSize = getSizeOnDisc(impxy,null, implantBinFilePath, handledIDsList);
					sizeBytesSum += imageSize;
					if(addIncremental)
					{
						m_newPackageSizeIncrementialBytes += imageSize;
					}
				}
			}
			
			if(fittedProfaces != null)
			{
				for(CImage cimage: fittedProfaces)
				{
					long imageSize = getSizeOnDisc(impxy,cimage,null,handledIDsList);
					sizeBytesSum += imageSize;
					if(addIncremental)
					{
						m_newPackageSizeIncrementialBytes += imageSize;
					}
				}
			}
		}catch(Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
		}
		return sizeBytesSum;	
	}
	
	private long getSizeOnDisc(IImagingProxy impxy,CImage cImage, String filePath, ArrayList<Integer> handledIDsList)
	{
		long imageSize = 0;
		try
		{
			if (cImage != null)
			{
				// An already handled ID gives 0 bytes. The ID is appended again, so the list may
				// hold duplicates.
				if (handledIDsList == null || !handledIDsList.contains(cImage.getImageID()))
				{
					imageSize = impxy.getImageSizeOnDisk(cImage,1);
				}
				 
				if (handledIDsList != null)
				{
					handledIDsList.add(cImage.getImageID());
				}
			}
			else if (filePath != null)
			{
				// Path lookups ignore the handled ID list. When both image and path are null, or
				// on any exception, the size is 0.
				imageSize = impxy.getImageSizeOnDisk(filePath);
			} 
		}catch(Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
		}
		return imageSize;
	}
	
	public boolean isVisibleOnList() 
	{
		return isVisibleOnList;
	}
	
	public void setVisibleOnList(boolean isVisibleOnList) 
	{
		this.isVisibleOnList = isVisibleOnList;
	}
	
	@Override
	public String toString() 
	{
		if (m_cloudMultiCasesFromFirstToLatest != null && !m_cloudMultiCasesFromFirstToLatest.isEmpty())
		{
			CCloudMultiCase latestMultiCase = m_cloudMultiCasesFromFirstToLatest.get(m_cloudMultiCasesFromFirstToLatest.size()-1);
			
			// If the latest multicase is null or being built, the second latest is shown. If there
			// is only one multicase, "No name" is returned.
			if (latestMultiCase != null && !latestMultiCase.isBeingBuilt){
				return latestMultiCase.toString();
			}else
			{
				if (m_cloudMultiCasesFromFirstToLatest.size() > 1)
				{
					CCloudMultiCase secondLatestMultiCase = m_cloudMultiCasesFromFirstToLatest.get(m_cloudMultiCasesFromFirstToLatest.size()-2);
					return secondLatestMultiCase.toString();
				}
			}
		}
		return "No name";
	}
}
