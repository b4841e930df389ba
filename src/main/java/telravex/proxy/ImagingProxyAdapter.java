/*
 * Serves the IImagingProxy calls in-process. Image lookup, image insert and update, thumbnail
 * replacement, per-image binary attributes, implant, sleeve and abutment libraries, implants and
 * overlays are forwarded to the ViewerData passed to the constructor, with the image ID taken from
 * the CImage wherever ViewerData expects an int. getBinaryFile instead reads straight from the
 * file system through FileTools. Every other call either throws UnsupportedOperationException or
 * returns a fixed result, such as null, an empty list, 0, false, 100, an empty string or its own
 * argument, without touching ViewerData. When RxViewer.isDebug() is on, many methods first log
 * their name, and the throwing ones also log the caller's stack through debug(). The ViewerData
 * reference is the only state, and the adapter itself imposes no order on its calls.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.QRQueryIdentifierDataSet;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CLogEntry;
import sellemex.types.CSleeveLib;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CTemplate;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.TransferImage;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.Annotation;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageOperation;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;

import zendania.iserver.IServerNotificationNotify;

import solmetra.types.CPatient;
import solmetra.typesg.WorklistEntry;

/**
 * Has no state besides the ViewerData reference, so two adapters built on the same ViewerData read
 * and change the same data, and the adapter adds no locking of its own around those calls.
 */
public class ImagingProxyAdapter implements IImagingProxy {
	/**
	 * Receives every forwarded call; it is set once in the constructor and never reassigned here.
	 * If it is null, each forwarding method fails with a NullPointerException, while the throwing
	 * and fixed-result methods behave as usual.
	 */
	private ViewerData m_ViewerData = null;
	
	/**
	 * No null check is done here, so a null viewerData only shows up at the first forwarding call.
	 */
	public ImagingProxyAdapter(ViewerData viewerData) {
		m_ViewerData = viewerData;
	}
	
	// Logs a stack trace of the current call
	private void debug() {
		// Throwing and catching at once yields an exception whose stack trace records the chain of
		// calls that led into debug(), which LOG.catching then writes out. The first frame is
		// debug() itself, and the second is the unsupported method that was reached.
		try {
			throw new Exception("debug");
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}
	
	@Override
	public boolean isAlive() throws RemoteException {
		// Answers true unconditionally; nothing is probed, so the result says nothing about the
		// state of ViewerData.
		return true;
	}

	@Override
	public String getImagePath(ImageInfo imageInfo) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImagePath");
			debug();
		}
		// Throws for every input, whether or not debug mode is on. The log line and stack trace
		// above only record who reached this call, and the same shape repeats in each method below
		// that throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage getPreviewCImage(CImage cimage, int frame)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getPreviewCImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImageInfos");
		}
		// The query object is passed through unchanged, so the matching rules and the list
		// returned come entirely from ViewerData. Only the name is logged here, not a stack trace.
		return m_ViewerData.getImageInfos(imageInfo);
	}

	@Override
	public LinkedList<ImageInfo> getDeletedImages(boolean inactivated)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getDeletedImages");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CImage> getCImagesForImageInfos(
			LinkedList<ImageInfo> imageInfos) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getCImagesForImageInfos");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int getImageCount(ImageInfo imageInfo,
			boolean includeArchived, boolean countStackAsOne)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImageCount");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int getActiveImageInfoCount() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getActiveImageCount");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCImageProgress(int imageID) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getCImageProgress");
			debug();
		}
		// Reports 100 for every imageID without checking that the image exists, so a caller
		// polling for progress sees any image as complete on the first call.
		return 100;
	}

	@Override
	public CImage getCImage(ImageInfo imageInfo,
			boolean getPixels, boolean getThumbnail)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getCImage");
		}
		// Passes the adapter itself as the first argument, so ViewerData receives the proxy it was
		// reached through. The pixel and thumbnail flags are forwarded exactly as given.
		return m_ViewerData.getCImage(this, imageInfo, getPixels, getThumbnail);
	}

	@Override
	public TransferImage readAsTransferImage(byte[] imageBytes,
			String format) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: readAsTransferImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getAsByteArray(TransferImage image,
			String format) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getAsByteArray");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] cropImage(byte[] imageBytes, String format,
			int x1, int y1, int x2, int y2)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: cropImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageAttrib saveImageSpecificBinaryFile(int userID,
			CImage cimage, int attribType, byte[] fileBytes)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: saveImageSpecificBinaryFile");
			debug();
		}
		// userID is dropped, and only the image ID, attribute type and bytes reach ViewerData. A
		// null cimage fails here with a NullPointerException before ViewerData is reached, and in
		// debug mode this served call still logs a stack trace.
		return m_ViewerData.saveImageSpecificBinaryFile(cimage.getImageID(), attribType, fileBytes);
	}

	@Override
	public byte[] getBinaryFile(String filePath) throws RemoteException,
			Exception {
		// Takes filePath as given, with no debug logging and no catch, so any exception FileTools
		// raises for that path reaches the caller unchanged.
		return FileTools.readAsBytes(filePath);
	}
	
	@Override
	public String saveBinaryFile(CImage cimage, String fileId,
			byte[] fileBytes, String postfix) throws Exception {
		// Discards the bytes and the file details and returns an empty string for every input,
		// never null.
		return "";
	}
	
	@Override
	public byte[] getImageSpecificBinaryFile(CImage cimage, int attribType)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImageSpecificBinaryFile");
			debug();
		}
		// Looks up by the image's ID and the attribute type, so attributes saved through
		// saveImageSpecificBinaryFile with the same pair are what ViewerData can return here.
		return m_ViewerData.getImageSpecificBinaryFile(cimage.getImageID(), attribType);
	}

	@Override
	public void deleteImageSpecificBinaryFile(CImage cimage, int attribType)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteImageSpecificBinaryFile");
			debug();
		}
		// Uses the same (image ID, attribute type) key as the save and get calls above. A null
		// cimage throws before ViewerData is reached.
		m_ViewerData.deleteImageSpecificBinaryFile(cimage.getImageID(), attribType);
	}

	@Override
	public byte[] getOrigImageData(CImage cimage) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getOrigImageData");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public TransferImage getOrigImage(CImage cimage)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getOrigImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage insertImage(CPatient patient, CStudy study,
			CImage cimage, TransferImage transferImage,
			byte[] imageBytes, int clientWsID, boolean returnData,
			boolean notifyListeners, String filePath) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertImage()");
		}
		// transferImage, notifyListeners and filePath are not forwarded. ViewerData sees only the
		// patient, study, image, raw bytes, clientWsID and returnData, so an image given only as a
		// TransferImage arrives without its pixel bytes.
		return m_ViewerData.insertImage(patient, study, cimage, imageBytes, clientWsID,
				returnData);
	}

	@Override
	public CImage insertImageDelayed(CPatient patient,
			CStudy study, CImage cimage,
			TransferImage transferImage, byte[] imageBytes)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertImageDelayed");
		}
		// Stores nothing and returns null for every call, so a caller must not dereference the
		// result.
		return null;
	}

	@Override
	public ImageParam updateImageParam(ImageParam imageParam)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImageParam");
		}
		// Leaves the parameters unchanged and returns null rather than the updated object.
		return null;
	}

	@Override
	public CImage updateImage(CImage cimage) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImage");
		}
		// Hands the image to ViewerData and returns whatever ViewerData gives back.
		return m_ViewerData.updateImage(cimage);
	}

	@Override
	public CImage updateImage(int userId, CImage cimage)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImage");
		}
		// The userId is ignored, so this overload behaves exactly like updateImage(CImage).
		return m_ViewerData.updateImage(cimage);
	}

	@Override
	public ImageAttrib updateJawTrackingRecord(ArrayList<Record> records,
			int userID, ImageInfo imageInfo) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateJawTrackingRecord");
		}
		// The records are ignored, and the result is null for every input.
		return null;
	}

	@Override
	public ImageInfo updateImageInfo(ImageInfo oldImageInfo,
			ImageInfo newImageInfo) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImageInfo");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteImage(CImage cimage) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteImage ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CImageGroup> getImageGroups(int imageID) throws Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImageGroups ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImageGroup upsertImageGroup(CImageGroup imageGroup)
			throws Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImageGroup ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImage replaceThumbnail(CImage cimage) throws Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: replaceThumbnail");
		}
		// Returns the same instance it was given once ViewerData has handled it, so any change
		// ViewerData makes to cimage is visible through the caller's own reference.
		m_ViewerData.replaceThumbnail(cimage);
		return cimage;
	}

	@Override
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo imageInfo)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectImageInfo ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib imageAttrib)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectImageAttrib");
		}
		// Ignores the query and returns a new empty list rather than null, so callers can iterate
		// the result without a null check.
		return new LinkedList<ImageAttrib>();
	}

	@Override
	public LinkedList<Annotation> selectAnnotation(Annotation annotation)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectAnnotation ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageOperation> selectImageOperation(
			ImageOperation imageOperation) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectImageOperation ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageAttrib updateImageAttrib(ImageAttrib oldImageAttrib,
			ImageAttrib newImageAttrib) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImageAttrib ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isImageArchived(int imageID) throws RemoteException,
			Exception {
		// Reports false for every imageID without consulting ViewerData, which fits with
		// retrieveImageFromArchive below, a method that throws whenever it is called.
		return false;
	}

	@Override
	public CImage retrieveImageFromArchive(CPatient patient,
			CImage cimage, byte[] imageBytes, boolean returnData)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: retrieveImageFromArchive");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CView3d insertCView3d(CView3d view3d) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertCView3d");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CTemplate> selectCTemplates() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectCTemplates");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate selectCTemplate(int templateID) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Template selectTemplate(int templateID) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate insertCTemplate(CTemplate template)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CTemplate updateCTemplate(CTemplate oldTemplate,
			CTemplate newTemplate) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateCTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Study updateStudy(Study oldStudy, Study newStudy)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Template updateTemplate(Template oldTemplate, Template newTemplate)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateTemplate");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Template deleteTemplate(Template template)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<StudyImage> selectStudyImages(StudyImage studyImage)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectCStudies");
		}
		// Returns a new empty list for any query, so no study links are ever found through this
		// adapter.
		return new LinkedList<>();
	}

	@Override
	public ArrayList<CStudy> selectCStudies(Study study)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectCStudies");
		}
		// Like selectStudyImages, this ignores the study filter and never returns null.
		return new ArrayList<CStudy>();
	}

	@Override
	public Study insertStudy(Study study) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public StudyImage insertStudyImage(StudyImage studyImage)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertStudyImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public StudyImage updateStudyImage(StudyImage oldStudyImage,
			StudyImage newStudyImage) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updatedStudyImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Study deleteStudy(Study study) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteStudy");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImageInfo detachImageFromStudies(ImageInfo imageInfo)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: detachImageFromStudies");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImagingPlan insertCImagingPlan(CImagingPlan plan)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertCImagingPlan");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CImagingPlan updateCImagingPlan(CImagingPlan oldPlan,
			CImagingPlan newPlan) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateCImagingPlan ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImagingPlan updateImagingPlan(ImagingPlan oldPlan,
			ImagingPlan newPlan) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImagingPlan");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public PlanImage updatePlanImage(PlanImage oldPlanImage,
			PlanImage newPlanImage) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updatePlanImage");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan plan,
			boolean acceptedOnly) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectCImagingPlans");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PlanImage> selectPlanImages(PlanImage planImage)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectPlanImages");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CDicomAe> selectDicomAes() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectDicomAes");
			debug();
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CDicomAe selectDicomAe(DicomAe dicomAe) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: selectDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CDicomAe insertDicomAe(CDicomAe dicomAe)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CDicomAe updateDicomAe(CDicomAe oldDicomAe,
			CDicomAe newDicomAe) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateDicomAe");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> findPatientsByImageProperties(int imageType,
			int dateFrom, int dateTo, String comments)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: findPatientsByImageProperties ");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageType, int dateFrom, int dateTo,
			String comments) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: findImagesByImageProperties");
			debug();
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<ImageInfo> findImagesByImageProperties(int imageType, int dateFrom, int dateTo,
			int operatorID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: findImagesByImageProperties");
			debug();
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public ImplantLib insertLibraryImplant(ImplantLib implantLib) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertLibraryImplant");
		}
		// Forwards the library entry and returns ViewerData's result, which may differ from the
		// argument, for example by carrying an assigned ID.
		return m_ViewerData.insertLibraryImplant(implantLib);
	}

	@Override
	public void updateLibraryImplants(LinkedList<CImplantLib> updatedLibraryImplants) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateLibraryImplant");
		}
		// Passes the whole list in one call, so any per-entry handling, including empty or
		// duplicate entries, is decided by ViewerData.
		m_ViewerData.updateLibraryImplants(updatedLibraryImplants);
	}
	
	@Override
	public AbutmentLib updateLibraryAbutment(AbutmentLib oldAbutment, AbutmentLib newAbutment)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("----------------ImagingProxyAdapter: updateLibraryAbutment");
		}
		// Forwards both the old and the new version, leaving it to ViewerData to decide how the
		// old one identifies the entry to replace.
		return m_ViewerData.updateLibraryAbutment(oldAbutment, newAbutment);
	}
	
	@Override
	public LinkedList<CImplantLib> getLibraryImplants() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getLibraryImplants");
		}
		// Returns ViewerData's list itself; no copy is made here.
		return m_ViewerData.getLibraryImplants();
	}

	@Override
	public LinkedList<CSleeveLib> getLibrarySleeves() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getLibrarySleeves");
		}
		// Returns ViewerData's list directly, the same way as the implant library above.
		return m_ViewerData.getLibrarySleeves();
	}

	@Override
	public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay overlay) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertStlOverlay");
		}
		// Routes the surface-overlay insert to ViewerData's STL overlay insert, the same call that
		// upsertCSurfaceOverlay uses for new overlays.
		return m_ViewerData.insertStlOverlay(overlay);
	}

	@Override
	public Implant updateImplant(Implant oldImplant, Implant newImplant) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateImplant");
		}
		// Forwards the old and new implant as a pair and returns ViewerData's result.
		return m_ViewerData.updateImplant(oldImplant, newImplant);
	}

	@Override
	public void deleteImplant(Implant oldImplant, Implant implant) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteImplant");
		}
		// Both arguments go to ViewerData unchanged; this adapter does not check which one
		// identifies the implant to remove.
		m_ViewerData.deleteImplant(oldImplant, implant);
	}

	@Override
	public LinkedList<Implant> getImplants(int imageID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImplants");
		}
		// Reads implants by image ID from ViewerData, whereas listImplants below returns null for
		// any ID.
		return m_ViewerData.getImplants(imageID);
	}

	@Override
	public LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getImplants");
		}
		// Serves abutments from ViewerData's library. selectLibraryAbutment below, which takes a
		// search object, returns null instead.
		return m_ViewerData.getLibraryAbutments();
	}

	@Override
	public Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: insertOverlay");
		}
		// Returns ViewerData's result rather than the argument, so callers should keep the
		// returned overlay.
		return m_ViewerData.insertOverlay(overlay);
	}

	@Override
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: updateOverlay");
		}
		// Uses the same old and new pairing as updateImplant, with the result taken from
		// ViewerData.
		return m_ViewerData.updateOverlay(oldOverlay, newOverlay);
	}

	@Override
	public void deleteOverlay(Overlay oldOverlay, Overlay overlay) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: deleteOverlay");
		}
		// Both arguments reach ViewerData unchanged.
		m_ViewerData.deleteOverlay(oldOverlay, overlay);
	}

	@Override
	public LinkedList<Overlay> getOverlays(int imageID) {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("----------------ImagingProxyAdapter: getOverlays");
		}
		// Declares no checked exceptions, unlike its neighbours, and returns ViewerData's list for
		// the image.
		return m_ViewerData.getOverlays(imageID);
	}

	@Override
	public CImage updateExistingImage(CImage cimage, byte[] imageData,
			byte[] thumbnailData) throws Exception {
		// Writes nothing and returns null, whatever image and thumbnail bytes are given.
		return null;
	}

	@Override
	public long getImageSizeOnDisk(CImage image, int imagepathtype)
			throws RemoteException, Exception {
		// Reports a size of 0 for every image and path type, without checking the disk.
		return 0;
	}

	@Override
	public long getImageSizeOnDisk(String binPath) throws RemoteException,
			Exception {
		// Returns 0 for any binPath, including one that names an existing file.
		return 0;
	}

	@Override
	public String getFileMD5OnServer(String filePath)
			throws RemoteException, Exception {
		// No checksum is computed; the result is null for every path.
		return null;
	}

	@Override
	public String getThumbnailPath(ImageInfo imageInfo, String format)
			throws RemoteException, Exception {
		// Returns null for any image and format, so no thumbnail path is available through this
		// adapter.
		return null;
	}

	/**
	 * Drops the reference without storing it, so nothing registered here ever receives
	 * notifications from this adapter.
	 */
	@Override
	public void setServerNotificationMgr(IServerNotificationNotify ref) {
	}

	@Override
	public LinkedList<CImplant> listImplants(int nImageID)
			throws RemoteException, Exception {
		// Returns null for any nImageID; getImplants above is the call that reaches ViewerData.
		return null;
	}

	@Override
	public String replaceDicomImageData(CPatient cpatient, CStudy cstudy,
			CImage existingImage) throws RemoteException, Exception {
		// Leaves the image data unchanged and returns null.
		return null;
	}

	@Override
	public String copyBinaryFile(CImage cimage, String fileId,
			String origPath, String postfix) throws Exception {
		// Copies nothing and returns null, unlike saveBinaryFile, which returns an empty string.
		return null;
	}

	@Override
	public LinkedList<Implant> selectImplant(Implant implant)
			throws RemoteException, Exception {
		// Returns null for any search object, not an empty list.
		return null;
	}

	@Override
	public CImplantLib updateLibraryImplant(CImplantLib implant)
			throws RemoteException, Exception {
		// Returns null; updateLibraryImplants is the call that forwards library changes to
		// ViewerData.
		return null;
	}

	@Override
	public CView3d getCView3D(View3d view3d) throws RemoteException, Exception {
		// Returns null for any view.
		return null;
	}

	@Override
	public LinkedList<Study> selectStudy(Study study)
			throws RemoteException, Exception {
		// Returns null, while selectCStudies above returns an empty list for a search of the same
		// kind.
		return null;
	}

	@Override
	public LinkedList<Template> selectTemplate(Template template)
			throws RemoteException, Exception {
		// This overload returns null, while the int overload selectTemplate throws.
		return null;
	}
	
	@Override
	public LinkedList<SurfaceOverlay> selectSurfaceOverlay(
			SurfaceOverlay surfaceOverlay) throws RemoteException,
			Exception {
		// Returns null for any search; overlays from ViewerData are only available through
		// getOverlays.
		return null;
	}

	@Override
	public LinkedList<ImagingPlan> selectImagingPlan(ImagingPlan ip)
			throws RemoteException, Exception {
		// Returns null for any plan.
		return null;
	}

	@Override
	public ImageAttrib updateImageAttrib(ImageAttrib oldImageAttrib,
			ImageAttrib newImageAttrib, boolean considerUpdatetime)
			throws RemoteException, Exception {
		// The three-argument overload returns null, while the two-argument one throws.
		return null;
	}

	@Override
	public LinkedList<ImageAttrib> getImagAttribsForIdRange(int lowimageid,
			int highimageid) throws RemoteException, Exception {
		// Returns null for any ID range, including an empty one where lowimageid is greater than
		// highimageid.
		return null;
	}

	@Override
	public LinkedList<ImageParam> getImagParamsForIdRange(int lowimageid,
			int highimageid) throws RemoteException, Exception {
		// Returns null for any range, the same as the attribute version above.
		return null;
	}

	@Override
	public SerializableRmiInputStream streamBinaryFileFromServerToClient(
			String clientfile) throws RemoteException, Exception {
		// Opens no stream and returns null.
		return null;
	}

	/**
	 * The method body is empty, so nothing is deleted and no exception is raised.
	 */
	@Override
	public void deleteImageDataInDB(CImage cimage) throws RemoteException,
			Exception {
	}

	@Override
	public LinkedList<Overlay> selectOverlay(Overlay overlay)
			throws RemoteException, Exception {
		// Returns null for any overlay search.
		return null;
	}

	@Override
	public SurfaceOverlay updateSurfaceOverlay(
			SurfaceOverlay oldOverlay,
			SurfaceOverlay newOverlay) throws RemoteException,
			Exception {
		// Changes nothing and returns null. Changes to existing overlays reach ViewerData only
		// through updateOverlay.
		return null;
	}

	@Override
	public LinkedList<AbutmentLib> selectLibraryAbutment(
			AbutmentLib abutment) throws RemoteException, Exception {
		// Returns null; getLibraryAbutments is the call that reads from ViewerData.
		return null;
	}

	@Override
	public void refreshNotFoundSyncFiles(int nImageId) throws RemoteException,
			Exception {
		// Returns at once for every nImageId.
		return;
	}
	
	@Override
	public CSurfaceOverlay loadBinaryData(CSurfaceOverlay surfaceOverlay)
			throws RemoteException, Exception {
		// Gives back the same object, without loading any binary data into it.
		return surfaceOverlay;
	}

	@Override
	public LinkedList<CSurfaceOverlay> selectCSurfaceOverlay(
			SurfaceOverlay search, boolean loadBinary) throws RemoteException,
			Exception {
		// Returns null whatever loadBinary is set to.
		return null;
	}

	/**
	 * saveBinaryData is not consulted, and a null updatedSO or a null inner overlay fails with a
	 * NullPointerException at the ID check.
	 */
	@Override
	public CSurfaceOverlay upsertCSurfaceOverlay(
			CSurfaceOverlay updatedSO,
			boolean saveBinaryData)
			throws RemoteException, Exception {
		// Only overlays without an ID yet are stored
		if (updatedSO.getSurfaceOverlay().getSurfaceOverlayID() == 0) {
			// For example, an overlay with ID 0 goes to insertStlOverlay, while one with ID 42 is
			// skipped, so edits to existing overlays are not saved here. insertStlOverlay's return
			// value is discarded, so the caller only sees an assigned ID if ViewerData sets it on
			// this same overlay object.
			SurfaceOverlay overlay = updatedSO.getSurfaceOverlay();
			m_ViewerData.insertStlOverlay(overlay);
		}
		// Always returns the argument it was given, whether or not anything was stored.
		return updatedSO;
	}

	@Override
	public CDicomActivity insertCDicomActivity(CDicomActivity activity)
			throws RemoteException, Exception {
		// Records nothing and returns null.
		return null;
	}

	@Override
	public int updateCDicomActivity(CDicomActivity activity)
			throws RemoteException, Exception {
		// Returns 0 for every activity, and nothing is updated.
		return 0;
	}

	@Override
	public CLogEntry insertCDicomLog(CLogEntry logEntry)
			throws RemoteException, Exception {
		// Writes no log entry and returns null.
		return null;
	}

	@Override
	public CImage streamBinaryFileFromClientToServer(CPatient cp,
			CImage ci, SerializableRmiInputStream ris)
			throws RemoteException, Exception {
		// Does not read from the stream and returns null, so the stream is left as it was.
		return null;
	}

	@Override
	public LinkedList<CImage> qrStudySearch(
			QRQueryIdentifierDataSet identifier, boolean with_pixeldata)
			throws RemoteException, Exception {
		// No study query is run, and the result is null for any identifier.
		return null;
	}
	
	@Override
	public LinkedList<CImage> qrInstanceSearch(
			QRQueryIdentifierDataSet identifier, boolean with_pixeldata)
			throws RemoteException, Exception {
		// Returns null for any identifier, the same as qrStudySearch above.
		return null;
	}

	@Override
	public LinkedList<CCertificate> getCertificates() throws RemoteException, Exception {
		// Returns null rather than an empty list.
		return null;
	}

	/**
	 * The method body is empty, so the entry is not deleted.
	 */
	@Override
	public void deleteWorklistEntry(WorklistEntry e) throws RemoteException, Exception {
	}

	@Override
	public LinkedList<ImageAttrib> findImagesBySOPInstanceUID(LinkedList<String> sopInstanceUids) throws RemoteException, Exception {
		// Returns null for any list of UIDs, including an empty one.
		return null;
	}

	@Override
	public SerializableRmiInputStream streamOrigImageData(CImage imageMetadata)
			throws RemoteException, Exception {
		// Opens no stream and returns null.
		return null;
	}

	@Override
	public int getRxBrokerStatus() throws RemoteException, Exception {
		// Reports 0 without querying any broker.
		return 0;
	}

	@Override
	public int stopRxBroker() throws RemoteException, Exception {
		// Returns 0; nothing is stopped.
		return 0;
	}

	@Override
	public int startRxBroker() throws RemoteException, Exception {
		// Returns 0; nothing is started.
		return 0;
	}

	@Override
	public int restartRxBroker() throws RemoteException, Exception {
		// Returns 0, the same as the stop and start calls above.
		return 0;
	}

	@Override
	public LinkedList<CImage> qrSeriesSearch(
			QRQueryIdentifierDataSet identifier, boolean with_pixeldata)
			throws RemoteException, Exception {
		// Returns null, like the other two query/retrieve searches.
		return null;
	}

}
