package renvitec.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeListTableBrowser;
import com.pixelmed.dicom.DicomDirectoryRecord;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ImportTools;
import belsatec.ui.ImageList;
import belsatec.uikit.RxDialog;

import vallanix.patient.IPatientSelection;
import cyrerex.datatips.DataTipManager;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMAttributeListTableModel;
import valroro.service.DcmImage;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

/**
 * Dialog that shows DICOMDIR records with their attributes and previews and imports the selected
 * images for the current patient.
 */
public class DicomDirDlg extends RxDialog implements IPatientSelection {

    protected boolean m_IsInViewerMode = false;

	protected HashSet defaultExcludeList;					// Tags for all other items
    protected HashSet patientExcludeList;					// Tags for PATIENT items
    protected HashSet studyExcludeList;						// Tags for STUDY items
   	protected HashSet seriesExcludeList;					// Tags for SERIES items
    protected HashSet imageExcludeList;						// Tags for IMAGE items
   	protected HashSet srExcludeList;						// Tags for structured reporting items;

	protected CPatient m_CPatient;
	protected IRxApplication m_App;

	protected JCheckBox m_StackSFCTImages;
	/**
	 * Counts processed files for the progress runnable.
	 */
	protected int m_FilesWritten;
	protected boolean m_ContainsSF_CT = false;
    protected boolean m_SF_CTs_Done = false;
    private boolean m_finished = false;
    /**
     * Maps image ID to the source file path of each imported image of type 5, subtype 1.
     */
    protected Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<Integer, String>();

	protected Runnable m_PM_Runnable;

	protected ImageList m_ImgList = new ImageList(Color.WHITE);
	/**
	 * Keyed by the same string that getImageInstanceUID returns for a leaf record.
	 */
	protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();
	/**
	 * Only the most recent error is kept; each failure overwrites it.
	 */
	protected String m_Error = null;
	
	// sopinstanceuid, seriesinstanceuid
	private class UIDWrapper
	{
		/**
		 * Both stay null when the file lacks the attribute.
		 */
		public String m_SeriesInstanceUID = null;
		public String m_SOPInstanceUID = null;
	}

    /**
     * Wrapper for CDecodedImage, patient and filename.
     */
    private class CDImageWrapper
    {
        private CDecodedImage m_CDecodedImage = null;
        private CPatient m_CPatient = null;
        private String m_Filename = null;

        public CDImageWrapper(CDecodedImage cdimage, CPatient cpatient, String filename)
        {
            m_CDecodedImage = cdimage;
            m_CPatient = cpatient;
            m_Filename = filename;
        }

        public CDecodedImage getCDecodedImage()
        {
            return m_CDecodedImage;
        }

        public CPatient getCPatient()
        {
            return m_CPatient;
        }

        public String getFilename()
        {
            return m_Filename;
        }

        /**
         * Drops all references so the decoded pixels can be collected even while the list still
         * holds the wrapper.
         */
        public void cleanUp()
        {
            m_CDecodedImage = null;
            m_CPatient = null;
            m_Filename = null;
        }
    }


    /**
     * Imports all selected images in tree
	 * @param path Selected path in the tree
	 * @return Int The number of images imported
	 */
	private int importSelectedImages(TreePath path)
	{
        int nCount = 0;

        UIDWrapper uidWrapper = new UIDWrapper();

        /** Keys: seriesInstanceUID */
        HashMap<String, LinkedList<CDImageWrapper>> ctimages = new HashMap<String, LinkedList<CDImageWrapper>>();
        LinkedList<String> excludedCTImages = new LinkedList<String>();

        LinkedList<String> filenames = recurseSelectedFilenames(path, null);
        boolean stackSingleFrames = m_StackSFCTImages.isSelected();

        if(filenames != null && !filenames.isEmpty())
        {
            for(String filename : filenames)
            {
                // The wrapper is reused for every file and isSingleFrameCTImages only fills a UID
                // when its attribute exists, so both are cleared first to keep the previous file's
                // UIDs from leaking in.
                uidWrapper.m_SeriesInstanceUID = null;
                uidWrapper.m_SOPInstanceUID = null;

                DcmImage loaded = new DcmImage(true);

                /*
                Determine if this is a single-frame CT image with its UIDs present
                 */
                if(isSingleFrameCTImages(filename, uidWrapper, loaded)
                        && (uidWrapper.m_SeriesInstanceUID != null) && (uidWrapper.m_SOPInstanceUID != null)) {

                    // Seriesinstanceuid is present, so we can add this to the hashmap
                    if (excludedCTImages.contains(uidWrapper.m_SeriesInstanceUID)) {
                        // yes, we should skip
                        continue;
                    }
                    File file = new File(filename);
                    // This second load reads the full image, not just the header, because the
                    // decoded pixels are needed for stacking. A failed load is only logged; the
                    // null CDecodedImage is handled below.
                    DcmImage dcmImage = new DcmImage();
                    DcmImage.setProgressMonitor(null);
                    try {
                        dcmImage.loadFile(file);
                    } catch (Exception e) {
                        RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - problem loading DcmImage for file " + filename, true);
                        RxLogWriter.LOG.catching(e);
                    }
                    CDecodedImage cdimage = dcmImage.getCDImage();

                    CPatient cpatient = dcmImage.getPatient();
                    if (!setDICOMPatient(cpatient)) {
                        // we should skip this whole series
                        excludedCTImages.add(uidWrapper.m_SeriesInstanceUID);
                        // next image, pls.
                        continue;
                    } else {
                        if (cdimage != null) {
                            m_ContainsSF_CT = true;

                            // Single frame
                            LinkedList<CDImageWrapper> wimages = null;

                            CDImageWrapper wimage = new CDImageWrapper(cdimage, dcmImage.getPatient(), filename);

                            if (!ctimages.containsKey(uidWrapper.m_SeriesInstanceUID)) {
                                // Seriesinstanceuid is not yet stored in the CT hashmap, so create new list
                                wimages = new LinkedList<CDImageWrapper>();
                                wimages.add(wimage);

                                ctimages.put(uidWrapper.m_SeriesInstanceUID, wimages);
                            } else {
                                // Seriesinstanceuid already present, so add cdimage to existing list
                                wimages = ctimages.get(uidWrapper.m_SeriesInstanceUID);
                                if (wimages != null) {
                                    // A SOP instance already in the list is not added again,
                                    // compared case-insensitively against attribute 3 of each
                                    // stored image, so a file referenced twice yields one frame.
                                    boolean imageAdded = false;
                                    for (CDImageWrapper wimg : wimages) {
                                        CDecodedImage cdi = wimg.getCDecodedImage();

                                        ImageAttrib aSOPInstanceUID = cdi.getCImage().getAttrib(3);
                                        if (aSOPInstanceUID != null) {
                                            if (aSOPInstanceUID.getStringValue() != null &&
                                                    aSOPInstanceUID.getStringValue().equalsIgnoreCase(uidWrapper.m_SOPInstanceUID)) {
                                                imageAdded = true;
                                            }
                                        }
                                    }
                                    if (!imageAdded) {
                                        wimages.add(wimage);
                                    }
                                }
                            }
                        } else {
                            RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - Couldn't get CDecodedImage from DcmImage object", true);
                        }
                    }

                } else if(importImagePerFileDicom(filename, loaded)) {
                    ++nCount;
                }

                // Files skipped by the continue statements above never reach this point, so they
                // neither count nor trigger a progress update.
                ++m_FilesWritten;
                // The progress runnable is posted to the event dispatch thread once for each
                // processed file.
                SwingUtilities.invokeLater(m_PM_Runnable);
            }
        }

        /*
        Process list of single-frame CT images.
        If there is only one, we don't combine that.
        However if there are > 1 images and stacking is selected, we put them into one multi-frame image.
         */
        Set<String> ctSeriesUIDs = ctimages.keySet();
        // Series come out in HashMap order, not the order they were selected in the tree.
        Iterator it = ctSeriesUIDs.iterator();
        String seriesUID;
        while(it.hasNext()) {

            seriesUID = (String)it.next();

            if (seriesUID != null) {

                LinkedList<CDImageWrapper> singleFrameImage = ctimages.get(seriesUID);

                if (singleFrameImage != null) {

                    // A series with a single file is imported on its own, whether or not stacking
                    // is selected; the null argument makes the file load again.
                    if (singleFrameImage.size() == 1) {
                        // Only one filename in the list, so just save the dicom image with per-file dicom function
                        String filename = singleFrameImage.getFirst().getFilename();
                        if (filename != null) {
                            if (importImagePerFileDicom(filename, null)) {
                                ++nCount;
                            }
                        }
                    } else {
                        // More than one, so stack the images and store the result to database

                        LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

                        // Pick out just the decoded images from CDImageWrapper so we can create multi-frame image
                        for (CDImageWrapper wimage : singleFrameImage) {
                            cdimages.add(wimage.getCDecodedImage());
                        }

                        if (stackSingleFrames) {

                            RxLogWriter.LOG.debug("Creating a multiframe CT image");

                            CPatient cpatient = singleFrameImage.getFirst().getCPatient();

                            CImage cimage = null;
                            try
                            {

                                // Frames are passed in the order their files were visited; no
                                // sorting happens here.
                                cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, cpatient);

                                if (m_IsInViewerMode) {
                                    ImageAttrib stackedInViewerAttrib = new ImageAttrib();
                                    stackedInViewerAttrib.setAttribType(500);
                                    stackedInViewerAttrib.setIntValue(1);

                                    cimage.replaceAttribute(stackedInViewerAttrib);
                                }

                            } catch (Throwable e) {
                                m_Error = e.getMessage();
                                RxLogWriter.LOG.info("DicomDirDlg:importSelectedImages() - MultiFrame DICOM creation failed - " + e.getMessage(), true);
                            }

                            if (cimage != null) {
                                CDecodedImage cdimage = new CDecodedImage(cimage);
                                RawImage rawImage = cdimage.getCImage().getRawImage();
                                if (rawImage != null) {

                                    // Middle frame chosen as the preview: (frames + 1) / 2 gives 3
                                    // for 5 frames, 2 for 4 frames and 1 for a single frame.
                                    int nFrame = (rawImage.getNumFrames() + 1) / 2;
                                    BufferedImage bimage = rawImage.getFrameAsBufferedImage(nFrame, 16);
                                    cdimage.setImage(bimage);

                                }
                                if (this.storeCDImageToDB(cdimage)) {
                                    // Every source slice counts as imported, so a stack of 40
                                    // files adds 40 to the result even though one item is stored.
                                    nCount += singleFrameImage.size();
                                }

                            }

                        } else {

                            // We're saving all the single-frame CT images as separate items.
                            for (CDImageWrapper wimage : singleFrameImage) {
                                if (importImagePerFileDicom(wimage.getFilename(), null)) {
                                    ++nCount;
                                }
                            }

                        }

                        // The decoded images of this series are released before the next series is
                        // built, so only one series' pixels are held at a time.
                        for (CDecodedImage cdimage : cdimages) {
                            cdimage.setImage(null);
                        }
                        cdimages.clear();

                    }

                    for (CDImageWrapper wimage : singleFrameImage) {
                        wimage.cleanUp();
                    }

                    singleFrameImage.clear();

                }
            }

        }

        m_SF_CTs_Done = true;

        m_finished = true;

        excludedCTImages.clear();
        ctimages.clear();

        filenames.clear();

		return nCount;
	}

	/**
     * Checks if file is a singleframe CT or MR DICOM file
     * @param filename - Path to the file in filesystem
     * @param imageUIDs - Empty wrapper to store SeriesInstanceUID and SOPInstanceUID from the dicom file,
     *                    can be null.
     * @param dcmImage - The file is loaded into this, so that it can later be reused if needed.
     * @return True or false, depending if it is a single frame CT image
     */
    private boolean isSingleFrameCTImages(String filename, UIDWrapper imageUIDs, DcmImage dcmImage)
	{
        // The progress monitor is static, so this clears it for every DcmImage.
        DcmImage.m_ProgressMonitor = null;

        File file = new File(filename);

        if (!file.exists())
        {
            return false;
        }

        try
        {
            dcmImage.loadFile(file);
        }
        catch(Exception ex)
        {
            return false;
        }

        AttributeList al = dcmImage.getAttributeList();

        // A file without SliceThickness is never treated as a CT or MR slice and goes to per-file
        // import. The number of frames is not read here.
        String slt = Attribute.getSingleStringValueOrNull(al, TagFromName.SliceThickness);
        if ( slt == null ) {
            return false;
        }

        UniqueIdentifierAttribute aSOPClassUID = (UniqueIdentifierAttribute) al.get( TagFromName.SOPClassUID );

        if ( aSOPClassUID != null )
        {
            String sopClassUID = aSOPClassUID.getSingleStringValueOrNull();
            if ( ( sopClassUID != null ) && (
                    (sopClassUID.equalsIgnoreCase( "1.2.840.10008.5.1.4.1.1.2" )) || // ct image
                            (sopClassUID.equalsIgnoreCase( "1.2.840.10008.5.1.4.1.1.4" )) // mr image
            ) ) {
                // Image matches CT image or MR image sop class uid

                if (imageUIDs != null) {

                    UniqueIdentifierAttribute aSeriesInstanceUID = (UniqueIdentifierAttribute) al.get( TagFromName.SeriesInstanceUID );
                    if ( aSeriesInstanceUID != null ) {
                        String seriesInstanceUID = aSeriesInstanceUID.getSingleStringValueOrNull();
                        imageUIDs.m_SeriesInstanceUID = seriesInstanceUID;
                    }

                    UniqueIdentifierAttribute aSOPInstanceUID = (UniqueIdentifierAttribute) al.get( TagFromName.SOPInstanceUID );
                    if ( aSOPInstanceUID != null ) {
                        String sopInstanceUID = aSOPInstanceUID.getSingleStringValueOrNull();
                        imageUIDs.m_SOPInstanceUID = sopInstanceUID;
                    }
                }

                return true;
            }
        }

        return false;
	}

	/**
     * Builds a file path from an optional parent path and path components
     * @param parent Parent path, can be null
     * @param components Path components appended in order
     * @return The resulting path
     */
	private static String buildPathFromParentAndStringArray(String parent, String[] components)
	{
		// With parent "D" and components {"IMAGES","IM1"} the result is "D/IMAGES/IM1" with a '/'
		// separator. With a null parent the first component starts the path, so at least one
		// component is required.
		File path = parent == null ? null : new File(parent);
		for(int i = 0; i < components.length; i++)
		{
			path = path == null ? new File(components[i]) : new File(path, components[i]);
		}
		return path.getPath();
	}

	/**
     * Gets the path of the file referenced by a directory record
     * @param record DICOM directory record
     * @param parentFilePath Path of the directory holding the referenced files
     * @return Path of the referenced file, or null if there is none
     */
	private static String getReferencedFileName(DicomDirectoryRecord record, String parentFilePath)
	{
		String name = null;
		AttributeList list = record.getAttributeList();
		if(list != null)
		{
			try
			{
				Attribute a = list.get(TagFromName.ReferencedFileID);
				if(a != null)
				{
					String[] filePath = a.getStringValues();
					// References that are absolute or climb out of the DICOMDIR folder yield null,
					// as if the record referenced no file.
					if(areRelativeComponents(filePath))
					{
						name = buildPathFromParentAndStringArray(parentFilePath, filePath);
					}
				}
			}
			catch(DicomException e)
			{
				// name stays null
			}
		}
		return name;
	}

	/**
     * Checks that the path components stay below the folder they are appended to
     * @param components Path components
     * @return True if no component is absolute or refers to a parent folder
     */
	private static boolean areRelativeComponents(String[] components)
	{
		// An empty or null array is rejected, which guarantees buildPathFromParentAndStringArray
		// at least one component.
		if(components == null || components.length == 0)
		{
			return false;
		}
		for(String component : components)
		{
			if(component == null)
			{
				return false;
			}
			try
			{
				Path p = Paths.get(component);
				// getRoot also rejects rooted paths that are not absolute, such as "\foo" or
				// "C:foo" on Windows.
				if(p.isAbsolute() || p.getRoot() != null)
				{
					return false;
				}
				// Every name element is checked, so "A/../B" is rejected even though it would
				// resolve inside the folder; "." is allowed.
				for(Path part : p)
				{
					if("..".equals(part.toString()))
					{
						return false;
					}
				}
			}
			catch(InvalidPathException e)
			{
				// A component the platform cannot parse as a path rejects the whole reference.
				return false;
			}
		}
		return true;
	}

	/**
     * Helper function for adding the tree selection listener
     * @param attributeBrowserScrollPane - Pane where the attributes of the selected record are displayed
     * @return Returns the tree selection listener
	 */
	protected TreeSelectionListener buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(JScrollPane attributeBrowserScrollPane)
	{
		return new TreeSelectionListener()
		{
			@Override
            public void valueChanged(TreeSelectionEvent tse)
	    	{
                // A cleared selection has no lead path, so the attribute pane and preview
                // highlight stay as they were.
                TreePath tp = tse.getNewLeadSelectionPath();

                if(tp != null)
				{
                    // Highlight the selected image in the preview window
					Object lastPathComponent = tp.getLastPathComponent();
                    if (lastPathComponent instanceof DicomDirectoryRecord)
					{
                        DicomDirectoryRecord dirRecord = (DicomDirectoryRecord) lastPathComponent;

						HashSet includeList = null;
                        HashSet excludeList = chooseExcludeList(dirRecord);

						AttributeListTableBrowser table = new AttributeListTableBrowser(new PMAttributeListTableModel(dirRecord.getAttributeList(),includeList,excludeList));
						DataTipManager.get().register(table);
						attributeBrowserScrollPane.setViewportView(table);

						if(dirRecord.isLeaf())
						{
							// Only leaf records have a preview, and it is looked up in
							// m_PrevImgMap by the value from getImageInstanceUID.
							String sopInstance = getImageInstanceUID(dirRecord);

							if(sopInstance != null)
							{
								CDecodedImage cdimage = m_PrevImgMap.get(sopInstance);

								if(cdimage != null)
								{
                                    // Clear the selection, then set the image as selected to highlight it
									m_ImgList.clearSelection();
									cdimage.setSelected(true);
									m_ImgList.repaint();
								}
							}
						}

					}
				}
            }
        };
    }

	/**
     * Choose a list of attribute tags to exclude from the list of attributes, when displaying
     * the attribute values
     * @param dirRecord DICOM directory record from selected item in images tree
     * @return List of excluded attributes
     */
	protected HashSet chooseExcludeList(DicomDirectoryRecord dirRecord)
    {
    	HashSet excludeList = null;
		AttributeList list = dirRecord.getAttributeList();
		String directoryRecordType = Attribute.getSingleStringValueOrNull(list,TagFromName.DirectoryRecordType);
		
		// Record types are matched exactly and case-sensitively. A missing type gets the default
		// list, while any other type gets null. The shared set itself is returned, not a copy.
		if(directoryRecordType == null)
			excludeList = defaultExcludeList;
		else if(directoryRecordType.equals("PATIENT"))
			excludeList = patientExcludeList;
		else if(directoryRecordType.equals("STUDY"))
			excludeList = studyExcludeList;
		else if(directoryRecordType.equals("SERIES"))
			excludeList = seriesExcludeList;
		else if(directoryRecordType.equals("IMAGE"))
			excludeList = imageExcludeList;
		else if(directoryRecordType.equals("SR DOCUMENT"))
			excludeList = srExcludeList;
		
		return excludeList;
	}
	
	/**
     * Creates lists of attribute tags to be excluded from the attribute list display
     * Exclude the following attributes from every directory record (including Patient,
     * Study and Series)
     */
    protected void createExcludeLists()
    {

		defaultExcludeList = new HashSet();
		defaultExcludeList.add(TagFromName.OffsetOfTheNextDirectoryRecord);
		defaultExcludeList.add(TagFromName.RecordInUseFlag);
		defaultExcludeList.add(TagFromName.OffsetOfReferencedLowerLevelDirectoryEntity);
		defaultExcludeList.add(TagFromName.DirectoryRecordType);

        // Each record level starts from a copy of the default list
		patientExcludeList = new HashSet(defaultExcludeList);

		studyExcludeList = new HashSet(defaultExcludeList);

		seriesExcludeList = new HashSet(defaultExcludeList);

		imageExcludeList = new HashSet(defaultExcludeList);

		srExcludeList = new HashSet(defaultExcludeList);
    }

	/**
     * Imports an image file from disk and stores it to the database
     * @param filename Path to the dicom image file on the HDD
     * @param dicomImage Optional param, if this has already been created elsewhere
     * @return True or false, depending if the import was successful or not
     */
    private boolean importImagePerFileDicom(String filename, DcmImage dicomImage)
	{
		try
		{
			File file = new File(filename);

            // Without a preloaded image, only the header is read at first.
            if (dicomImage == null) {
                boolean readOnlyHeader = true;
                dicomImage = new DcmImage(readOnlyHeader);
                DcmImage.setProgressMonitor(null);

                dicomImage.loadFile(file);
            }

            // The patient check runs on the header alone. A rejected patient stores nothing but
            // still returns true, so callers count the file.
            boolean patientOK = setDICOMPatient(dicomImage.getPatient());
			if(patientOK)
			{
                Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

                boolean skip = false;
                // Skip in viewer if the image is CBCT
                boolean isCBCT = false;
                // The CBCT check also reads only the header; in the viewer such images skip the
                // full load and preview setup below but still reach storeCDImageToDB.
                if (dicomImage.getCDImage() != null) {
                    isCBCT = dicomImage.getCDImage().getImageType() == 5 &&
                            dicomImage.getCDImage().getImageInfo().getImageSubType() == 1;
                }

                if (isViewer && isCBCT) {

                    skip = true;

                } else {

                    // The full reload replaces both the header-only image and any preloaded image
                    // from the caller, so a preloaded image serves only the checks above.
                    dicomImage = new DcmImage();
                    DcmImage.setProgressMonitor(null);
                    dicomImage.loadFile(file);

                }

                CDecodedImage cdimage = dicomImage.getCDImage();

                if (!skip) {

                    // Branch order matters: raw frames give a preview first, then the viewer gets
                    // a transfer image, then raw file bytes are attached, and type 8 goes through
                    // the 3D model import.
                    RawImage rawImage = cdimage.getCImage().getRawImage();
                    if (rawImage != null) {
                        int nFrame = (rawImage.getNumFrames() + 1) / 2;
                        BufferedImage bimage = rawImage.getFrameAsBufferedImage( nFrame, 16);
                        cdimage.setImage(bimage);
                    }  else if (isViewer) {
                        // In viewer, set the original buffered image as the transfer image
                        BufferedImage bimage = dicomImage.getImage();
                        TransferImage transferImage = new TransferImage(bimage);
                        cdimage.getCImage().setTransferImage(transferImage);
                    } else if (cdimage.getCImage().getArrImage() == null && cdimage.getCImage().getImageType() != 8) {
                        byte[] arrImage = FileTools.readAsBytes(file);
                        cdimage.getCImage().setImageArr(arrImage);
                    } else if (cdimage.getCImage().getImageType() == 8) {

                        CImage imported = ImportTools.import3dModel(m_App, m_CPatient,
                                cdimage.getCImage(), 4, null, null);
                        cdimage.getCImage().updateContents(imported);

                    }
                }

                // Type 8 images are not passed to storeCDImageToDB here.
                if (cdimage.getCImage().getImageType() != 8) {
                    storeCDImageToDB(cdimage);
                }

                // We store file paths of imported 3D images to the Hashtable.
                ImageInfo imageInfo = cdimage.getImageInfo();
                // The path is recorded after the store and is keyed by image ID, so a repeated ID
                // replaces the earlier path.
                if (imageInfo.getImageType() == 5 && imageInfo.getImageSubType() == 1) {
                    int imageID = imageInfo.getImageID();
                    m_Imported3DFilePaths.put(imageID, filename);
                }
            }
	    	return(true);
		}
        catch(FileNotFoundException fnfe) {
            RxLogWriter.LOG.info("DicomDirDlg:importImagePerFileDicom: File Not Found: " + filename + " - " + fnfe.getMessage(), true);
            m_Error = ResImg.E_DICOMDIR_FILE_NOT_FOUND + " " + filename;

            return false;
        }
        catch(Exception e)
		{
            RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info("DicomDirDlg:importImagePerFileDicom - Tried to save file: " + filename + " - " + e.getMessage(), true);

            m_Error = ResImg.E_IMPORT_DICOMDIR;
			return false;
		}
	}
	
};
