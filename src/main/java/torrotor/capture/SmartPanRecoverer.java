package torrotor.capture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import norrevia.NorreVia;

import belsatec.res.img.ResImg;

import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiTools;

import torrotor.res.ResImg3D;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;

/**
 * 
 * Smartpan panoramic image recoverer. In case were some of
 * the generated images would not successfully save to database, this class
 * fetches the image files from the recopc computer, reprocesses the images and
 * reinserts them to database.
 * 
 */
public class SmartPanRecoverer {

	NorreVia m_NORREVIA;

	IImagingServices m_didapiServices;
	IImagingProxy m_ImagingProxy;	
		
	JComponent m_parent;

	String m_host;
	int m_port;
	
	private String m_basePath;
	
	private boolean m_recoveryInProgress = false;
	private int m_wsId;
	
	//Recovery specific
	private LinkedList<ImageParam> m_params = null;
	private int m_curLayer = 0;
	private String m_SmartPanUID = null;
	
	private ProgressMonitor m_progMon;
	
	private final static int MIN_PROGRESS = 0;
	private final static int MAX_PROGRESS = 100;
	private final static int STARTED = MIN_PROGRESS + 1;
	//Indef progress estimated 10%
	private final static int INIT_DONE = STARTED + 9;
	//Max estimated proc progress before transfer completed
	private final static int IMAGES_MAX_PROGRESS = MAX_PROGRESS - 10;

	/** current process progress in % */
	private int m_curProgress = 0;
	
	public SmartPanRecoverer(NorreVia norreVia, IImagingServices didapi,
			IImagingProxy imagingProxy, JComponent parent, String host,
			int port, int workStationId) {
		super();
		
		this.m_NORREVIA = norreVia;
		
		this.m_didapiServices = didapi;
		this.m_ImagingProxy = imagingProxy;
		
		this.m_host = host;
		this.m_port = port;
		this.m_parent = parent;
		this.m_wsId = workStationId;
	}

	/**
	 * @param frameSetId			Frame set containing the images
	 * @param operatorId			User id
	 * @param patient				Patient to save the imgs to
	 * @param isPregnant
	 */
	public void startRecovery(final String frameSetId, final int operatorId, final CPatient patient, final boolean isPregnant){
		if(m_recoveryInProgress){
			JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECOVERY_ALREADY_IN_PROGRESS, null, JOptionPane.WARNING_MESSAGE); 
			return;			
		}
		
		// Port 0 passes this check. Only a negative port or an empty host counts as unconfigured.
		if(m_host == null || m_host.length() == 0 || m_port < 0){
			JOptionPane.showMessageDialog(m_parent, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE); 
			return;
		}
		
		//Confirm Didapi available (so we can reprocess the images)
		boolean didapiOk = false;
		if (m_didapiServices != null) {
			didapiOk = m_didapiServices.isDidapiAvailable();
		}
		
		if (!didapiOk) {
			JOptionPane.showMessageDialog(m_parent, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE); 
			return;
		}
		
		m_progMon = new ProgressMonitor(m_parent, "", ResImg3D.MSG_SMARTPAN_RECOVERY_IN_PROGRESS, 0,
				100);
		// Both delays are zero so the monitor appears at once instead of after Swing's default
		// wait.
		m_progMon.setMillisToDecideToPopup(0);
		m_progMon.setMillisToPopup(0);
		m_progMon.setProgress(STARTED);

		RxLogWriter.LOG.info("SmartPanRecoverer: starting smartpan recovery for frameset: " + frameSetId);
		// The layer, UID and parameter cache belong to one run and must be cleared, or the next
		// run would continue the old numbering and reuse the old UID.
		this.m_params = null;
		this.m_curLayer = 0;
		this.m_SmartPanUID = null;
		
		//We don't block the caller thread
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					m_recoveryInProgress = true;
					boolean success = recover(frameSetId, operatorId, patient, isPregnant);
					m_recoveryInProgress = false;
					// The image list is refreshed only when the loop finished without abort or
					// exception.
					if(success){
						m_didapiServices.refreshImageListAndChangeModule();
					}					
				}
				catch(Exception e){
					RxLogWriter.LOG.error("SmartPanRecoverer: exception in recovery thread!: ", e);
				}
			}
		});
		t.start();		
	}

    /**
     * <p>Description: Returns true if the user has cancelled the Imaging program (or in
     * other words the progress monitor).
     *
     * </p>
     * @return true if the user has cancelled the Imaging program (or in
     * other words the progress monitor).
     */
    private boolean isCanceled() {
    	boolean canceled = false;
    	
        if (m_progMon != null) {
        	canceled = m_progMon.isCanceled();
        }
        
        return canceled;
    }
	
	/**
	 * Called from the worker thread, so the monitor is closed and the dialog shown on the event
	 * thread. The monitor is closed first so it does not stay over the error dialog.
	 */
	private void showErrMessage(final String msg){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				if (m_progMon != null) {
					m_progMon.close();				
				}				
				
				String title = ResImg3D.T_RECOVERY_FAILED;
				JOptionPane.showMessageDialog(m_parent, msg, title, JOptionPane.ERROR_MESSAGE);				
				
			}
		});				
	}
	
	/**
	 * @param progress		Progress 0... 100
	 */
	private void updateProgMon(final int progress){
		// The field is set at once on the calling thread, so the next per-image increment builds
		// on it even before the event thread applies the value.
		this.m_curProgress = progress;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (m_progMon != null) {
					m_progMon.setProgress(progress);				
				}		
			}
		});		
	}	
	
	
	/**
	 * @param id				frameset id
	 * @param operatorId
	 * @param patient			Patient the images to recover belong to
	 * @param isPregnant		Is patient pregnant
	 * @return					True if recovered images were saved to database, false otherwise
	 */
	public boolean recover(String id, int operatorId, CPatient patient, boolean isPregnant) {
		boolean success = false;
		try {
			String [] files = m_NORREVIA.getFileListForFrameSet(m_host, m_port, id);
				 
			if(files == null || files.length == 0){
				showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
				return false;				
			}
			
			// Cancellation is checked between each remote or Didapi step, so a cancel takes effect
			// after the current step finishes.
			if (isCanceled()) {
				showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
	    		return false;
	    	}
			
			this.m_basePath = initTargetFolder(id);
			File metadata = getMetadata(m_basePath, id);
			
			if(metadata == null){
				showErrMessage(ResImg3D.MSG_COULDNT_GET_IMG_PARAMS);
				return false;
			}			

			if (isCanceled()) {
				showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
	    		return false;
	    	}
			
			ArrayList<String> imgFiles = m_NORREVIA.parseSmartPanImagesFromFileList(files);

			if(imgFiles.size() == 0){
				showErrMessage(ResImg3D.MSG_NO_IMAGES_FOR_FRAMESET);
				return false;				
			}
			
			updateProgMon(INIT_DONE);
			
			m_curLayer = sortImagesByLayer(imgFiles); 
			
			short deviceType = 1; 			
			int[] imgFormat = DidapiCaptureDlg.getImageFormat(deviceType);
			// Format code 1 selects JPEG output, anything else TIFF. The second entry is passed on
			// as the reprocessing format.
			String suffix = imgFormat[0] == 1 ? "jpg" : "tif";
			
			int index = 0;
			// Integer division spreads 90 points over the images. With 4 images each adds 22,
			// ending at 10 + 88 = 98. With more than 90 images each adds 0 and the bar stays at 10
			// until it closes.
			int progressPerImage = IMAGES_MAX_PROGRESS / imgFiles.size();
			
			for (String img : imgFiles) {
				if (isCanceled()) {
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
		    		return false;
		    	}				
				
				String rawTargetPath = m_basePath + img;
				
				// The name comes from the remote file list, so it must resolve below the temp
				// folder before the fetch writes to it. Any name that escapes it, for example
				// through "..", aborts the whole recovery.
				if (!isInFolder(m_basePath, rawTargetPath)) {
					RxLogWriter.LOG.error("SmartPanRecoverer: invalid image file name in file list: " + img);
					showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);
					return false;
				}
				
				boolean suc = m_NORREVIA.fetchSmartPanFile(m_host, m_port, img, id, rawTargetPath);
				
				if(!suc){		//Return immediately on connection failure
					showErrMessage(ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC);	
					return false;
				}			
				
				if (isCanceled()) {
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
		    		return false;
		    	}				
				
				//Duplicate metadata file for each image
				File metadataCopy = new File(rawTargetPath + ".txt");
				FileTools.copyFile(metadata, metadataCopy);
				
				// The running index gives each output a distinct name, e.g. processed0.jpg,
				// processed1.jpg.
				String processedImgPath = m_basePath + "processed" + (index++) + "." + suffix;
				
				int result = m_didapiServices.applyImageReprocessing(rawTargetPath, processedImgPath, (short)imgFormat[1]);
				
				// Only 1 is treated as success. Any other code stops the whole run and is shown to
				// the user.
				if(result != 1){
					showErrMessage(ResImg3D.MSG_FAILED_TO_REPROCESS_IMG + "\n\n" + ResImg.L_DIDAPI_CODE + ":" + result);	
					return false;					
				}	
				
				if (isCanceled()) {
					showErrMessage(ResImg3D.MSG_RECOVERY_CANCELLED);
		    		return false;
		    	}						    			
				
		    	CImage image = createCImage(processedImgPath, suffix, patient, operatorId);
		    	
				// An unreadable image is skipped and still counts toward progress. A failed insert
				// stops the whole run.
				if(image != null){
					addParameters(image, operatorId, isPregnant);
					addProcessing(image);
					saveCImage(image, patient);
				}			
				
				updateProgMon(m_curProgress + progressPerImage);
			}
			
			success = true;
		}		
		catch (Exception ex) {
			RxLogWriter.LOG.error("Img3DModule: failed to refetch Smartpan images", ex);
		}
		finally {
			if (m_progMon != null) {
				m_progMon.close();
			}				    
			if (m_basePath != null) {
				FileTools.deleteAllFiles(new File(m_basePath));
			}
		}

		return success;
	}

	/**
	 * Checks that the given file path resolves to a location below the given folder.
	 *
	 * @param folderPath	Folder the file must be located in
	 * @param filePath		File path to check
	 * @return				True if the file is inside the folder
	 */
	private static boolean isInFolder(String folderPath, String filePath) {
		try {
			File folder = new File(folderPath).getCanonicalFile();
			// The walk starts from the parent, so a name that resolves to the temp folder itself
			// is rejected. An IOException while resolving also counts as outside.
			File parent = new File(filePath).getCanonicalFile().getParentFile();
			while (parent != null) {
				if (parent.equals(folder)) {
					return true;
				}
				parent = parent.getParentFile();
			}
		}
		catch (IOException e) {
			RxLogWriter.LOG.error("SmartPanRecoverer: isInFolder: ", e);
		}
		return false;
	}

	/**
	 * Sorts the images by name.
	 *
	 * @param imgFiles
	 * @return					Layer number for the first image
	 */
	private int sortImagesByLayer(ArrayList<String> imgFiles) {
		int curLayer = 1;
		// Plain String order decides the layer numbers, so "img10" sorts before "img2".
		Collections.sort(imgFiles, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}

		});
		
		// Always 1, so the first image in sorted order gets layer 1.
		return curLayer;
	}
	
	/**
	 * Saves an image to database
	 *
	 * @param img
	 * @param patient
	 * @return			Inserted image; a failed insert throws after the user is informed
	 */
	private CImage saveCImage(CImage img, CPatient patient) {		
		try {
			CStudy study = null;
			boolean returnData = false;
			
			img = ImageTools.insertImage(this.m_ImagingProxy, patient, study, img, img.getArrImage(), m_wsId, returnData);			
		}
		catch (Exception e) {
			RxLogWriter.LOG.error("SmartPanRecoverer: saveCImage: ", e);
			showErrMessage(ResImg3D.T_RECOVERY_FAILED);
			throw new RuntimeException(e);
		}
		
		return img;
	}	
	
	/**
	 * Reads a processed image into CImage object
	 * 
     * @param processedImgPath  String to where the reprocessed image was saved
     * @param suffix			Image file suffix
	 * @param patient			Patient to save to
	 * @param operatorId		Doctor to save to
	 * @return					CImage
	 */
	private CImage createCImage(String processedImgPath, String suffix, CPatient patient, int operatorId) {
		CImage img = null;
		
		try{
	    	ImageInfo info = new ImageInfo();
			info.setImageFormat(suffix);
			info.setPatientID(patient.getPersonID());
			info.setOperatorID(operatorId);
			info.setUpdatedBy(operatorId);
			info.setImageSource(1);
			info.setImageType(CImage.TYPE_PAN);
			info.setPixelSize(127);
				
			short bitDepth = (short)RxSettings.getGN(RxSettings.KEY_GN_PAN_BITS_PER_PIXEL,16);					
			info.setBitDepth(bitDepth);
			
			byte[] data = FileTools.readAsBytes(processedImgPath);
			
			img = new CImage(info, data);			
		}
		catch (Exception e) {
			RxLogWriter.LOG.error("SmartPanRecoverer: createCImage: ", e);
		}		
		
		return img;
	}
		
	/**
	 * Adds all param (imports) to given image
	 *
	 * @param img
	 */
	private void addParameters(CImage img, int operatorId, boolean isPregnant){
		//Add pregnancy status before adding parameters
		if(isPregnant){
			img.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);
		}	
		
		img.replaceAttribute(CImage.AT_OPERATOR_ID, operatorId);
		
		//Add SmartPan additional attributes (layer and uid)
		img.replaceAttribute(CImage.AT_SMARTPAN_LAYER, m_curLayer);
		// Each saved image advances the layer, so layers follow the sorted file order.
		m_curLayer++;
		
		// All images of one run share a single UID. startRecovery clears it so the next run gets a
		// new one.
		if(m_SmartPanUID == null){
			m_SmartPanUID = DicomTools.generateUID(1);			
		}
		
		img.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, m_SmartPanUID);
		
		//Only fetch the image params once for first processed image
		if(m_params == null){			
			LinkedList<ImageParam> allParams = m_didapiServices.getParamsFromDidapi();
			img.setImageParams(allParams);
			
			//Keep for later use with other imgs, without param 107
			m_params = new LinkedList<ImageParam>();
			
			for(ImageParam par : allParams){
				if(par.getParamNumber() != 107){
					m_params.add(par);					
				}
			}
		}
		else{
			img.setImageParams(m_params);
		}
	}	
	
	
	/**
	 * Adds the processing record steps to the image
	 * @param img
	 */
	private void addProcessing(CImage img){
		ImageInfo imageInfo = img.getImageInfo();
		
		boolean isBitewing = DidapiTools.isBitewingProgram(img);
			
		if(isBitewing){
			//Add new import and processing fields	
			imageInfo.setImageSubType(CImage.IST_PAN_BITEWING);
			
			ImageTools.addPreprocessOp(img, 155,
					156, 157, 158, 159);
		}
		else{
			ImageTools.addPreprocessOp(img, 116,
					117, 118, 119, 120);			
		}		
	}
	
	/**
	 * Creates clean folder from temp dir for the file copy we do. In
	 * case the folder existed already, we clear (delete) existing files first
	 *
	 * @param id		File set id
	 * @return			Empty (but existing) folder path
	 */
	private String initTargetFolder(String id){
		// The folder is named after the frame set id and ends with a separator, so file names are
		// appended directly. Emptying it first keeps files from an earlier run of the same id out
		// of this one.
		String tempPath = FileTools.getTempDir() + id + File.separator; 
				
		File folder = new File(tempPath);
		FileTools.deleteAllFiles(folder);
		folder.mkdirs();
		
		return tempPath;		
	}
		
	
	/**
	 * Makes a copy of the external metadata file and converts the metadata into
     * format suitable for Didapi (and encrypts it). Didapi provides us only the
	 * ways to parse metainformation straight from image through processing so
	 * this file is needed to reuse some of that functionality (convert to CImage)
	 *
	 * @param targetPath	Folder to store the metadata files in
	 * @param id	File set id
	 * @return		Copy of the metadata file containing all img params
	 */
	private File getMetadata(String targetPath, String id){
		String recoMetadataPath = targetPath + "metadata";
		File retMetadata = null;
		
		try{
			boolean success = m_NORREVIA.fetchSmartPanFile(m_host, m_port, "metadata", id, recoMetadataPath);
					
			if(success){
				//Convert Smartpan metadata to file readable by didapi
				String didapiDataPath = targetPath +  "didapiMetadata";
				success = RecoveryTools.convertMetadataFileToDidapiFormat(recoMetadataPath, didapiDataPath);
	
				if(success){
					// Only the ".txt" copy is encrypted, and that copy is what gets duplicated per
					// image. Any failed step returns null, which makes recover stop.
					String cryptedPath = didapiDataPath + ".txt";
					File cryptedMetadata = new File(cryptedPath);
					
					FileTools.copyFile(new File(didapiDataPath), cryptedMetadata);
					
					RecoveryTools.encryptMetadataFile(cryptedPath);
					
					retMetadata = cryptedMetadata;
				}
				else{
					RxLogWriter.LOG.info("SmartPanRecoverer: could not convert metadata to didapi format");
				}
			}
		}
		catch(Exception ex){
			RxLogWriter.LOG.error("SmartPanRecoverer: getMetadata for id: " + id, ex);
		}
		
		return retMetadata;		
	}
}
