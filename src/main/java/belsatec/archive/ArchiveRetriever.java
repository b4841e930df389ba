package belsatec.archive;

import java.io.File;
import java.util.LinkedList;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;

/************************************************************************
* 	Performs retrieval of archived images from archive folder.			*
* 	The archive folder is selected in UI by the user.					*
*************************************************************************/
public class ArchiveRetriever 
{
	private IImagingProxy		m_imagingProxy;
	private IRxApplication		m_App;

	/** Constructor. */
	public ArchiveRetriever(IImagingProxy imagingProxy, IRxApplication app)
	{
		m_imagingProxy 	= imagingProxy;
		m_App			= app;
	}

	/** Shows folder selection dialog. */
	public File showFileChooser(JComponent parent, String basePath, int archiveID)
	{
		File selectedDir = null;
		try 
		{
			// The Romexis look and feel is restored only after the dialog returns, so the chooser
			// itself is shown in the system look and feel.
			UITools.setSystemLookAndFeel();

			// prepare base folder for the initial chooser show
			if (basePath == null) basePath = ".";
			else if (RxTools.isMacOS()) basePath = basePath + "/..";
			// On macOS the chooser opens one folder above the given base path. A path that is
			// missing or is not a folder falls back to the working directory.
			File baseDir = new File(basePath);
			if (!baseDir.exists() || !baseDir.isDirectory()) baseDir = new File(".");

			JFileChooser folderChooser = new JFileChooser(baseDir);
			folderChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			folderChooser.setMultiSelectionEnabled(false);
			String strArchiveId = ArchiveTools.getArchiveName(archiveID);
			folderChooser.setDialogTitle(ResBase.T_SELECT_ARCHIVE_FOLDER+" "+strArchiveId);
			int returnVal = folderChooser.showOpenDialog(parent);
			UITools.setRomexisLookAndFeel();
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				selectedDir = folderChooser.getSelectedFile();
			}
		}
		catch (Exception ex) 
		{
			RxLogWriter.LOG.error("ArchiveRetriever: showFileChooser: ", ex);
			RxLogWriter.LOG.catching(ex);
		}
		// Null when the user cancels or when anything above throws.
		return selectedDir;
	}

	/** Retrieves image from the archive folder. Returns created CImage. 
	 * 	@param cpatient - patient data object
	 * 	@param cimage - CImage object containing the parameters of the archived image
	 * 	@param archiveBaseDir - base data dir of the selected archive chosen by the user
	 * 	@return CImage - image data object representing a row in patient images data list. */
	public CImage retrieveImage(CPatient cpatient, CImage cimage, File archiveBaseDir, boolean returnData) 
		throws Exception
	{
		// A null, missing or non-folder archive base is rejected before any path is built.
		boolean folderOk = (archiveBaseDir != null) && archiveBaseDir.exists() && archiveBaseDir.isDirectory();
		if (!folderOk)
		{
			String errMsg = ResBase.E_INVALID_ARCHIVE_PATH;
			throw new Exception(errMsg);
		}
		
		// find original path of the image in the archive
		LinkedList<ImageAttrib> attribs = cimage.getAttributes();
		String filePath = ArchiveTools.getImagePath(attribs);
		if (filePath == null)
		{
			String errMsg = ResBase.E_CANT_FIND_PATH_ATT;
			throw new Exception(errMsg);
		}
		
		// The stored path is rebuilt under the chosen folder from its last three folders and file
		// name. A missing file is an error, not a fallback.
		String basePath = archiveBaseDir.getCanonicalPath();
		String filename = ArchiveTools.createFilenameForRetrieval(basePath, filePath);
		File imageFile = new File(filename);
		if (!imageFile.exists())
		{
			String errMsg = ResBase.E_CANT_FIND_IMAGE_FILE;
			throw new Exception(errMsg);
		}
		
		byte[] arr = null;
		RawImage raw = null;

		ImageInfo imageInfo = cimage.getImageInfo();
		String strFormat = imageInfo.getImageFormat();
		// DCM images
		if (strFormat.equals("dcm"))
		{
			// DICOM files are decoded here and sent as a raw image. The file bytes are sent only
			// if decoding gives no raw image.
			DcmImage dcmImage = new DcmImage();
			dcmImage.loadFile(imageFile);
			CDecodedImage cdImage = dcmImage.getCDImage();
			raw = cdImage.getRawImage();
			cimage.setRawImage(raw);
			
			// if the raw image is null, try loading as regular image file
			if (raw == null) arr = FileTools.readAsBytes(imageFile);
		}
		// other image formats
		else
		{
			arr = FileTools.readAsBytes(imageFile);
			// Other formats are sent only as bytes, so any raw image left on the CImage is
			// cleared.
			cimage.setRawImage(null);
		}
		
		// Create copy of patient object
		CPatient cPatientCopy = new CPatient(cpatient.clone());
		cimage = m_imagingProxy.retrieveImageFromArchive(cPatientCopy, cimage, arr, returnData);
		
		return cimage;
	}
	
	
	/* Starts loading the patient's images, optionally waits for the loading to finish, then updates the image list */
	public boolean loadPatientWithImages(CPatient cpatient, boolean waitForLoadToFinish)
	{
		IPatientModule pats = m_App.getServiceProvider(IPatientModule.class);
		IPatientPanelFx ppfx = (IPatientPanelFx) pats.getPatientPanelFx();
		Label load_label = new Label("Loading Preview...");
		VBox vb = new VBox(new Node[]{load_label});
		// Loading runs on the thread the patient panel returns. Joining it below makes this call
		// block.
		Thread image_loader = ppfx.startImageLoading(vb, cpatient);
		
		boolean canChangeModule = true;
		
		if (waitForLoadToFinish) {
			try {
				image_loader.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}
			
			// wait until the patient panel can be closed, at most 20 times
			canChangeModule = ppfx.canClose();
			// After the loader ends, the panel is polled up to 20 times at 500 ms intervals, so
			// this waits about ten seconds at most.
			int waitIter=0;
			while ( (canChangeModule == false) && (waitIter<20) ) {
				RxLogWriter.LOG.info("Wait while images list loading... "+waitIter);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				canChangeModule = ppfx.canClose();
				waitIter++;
			}
			
			if(canChangeModule == false) {
				RxLogWriter.LOG.info("Load images triggered from CM did not finish in time...");
			}
		}
		
		// The image list is refreshed whether or not the wait succeeded. A failure here is only
		// logged.
		try {
			IFiles files = m_App.getServiceProvider(IFiles.class);
			files.updateImageList();
		} catch (Exception ex) {
			RxLogWriter.LOG.catching(ex);
		}
		
		// True when not waiting, or when the panel reported it can close.
		return canChangeModule;
	} // end of loadPatientWithImages()
	
}
