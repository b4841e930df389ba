/*
 * Declares the client-side contract for imaging data. It covers querying and updating image
 * records, attributes and parameters, and moving raw and binary image files as byte arrays or RMI
 * input streams. It also manages studies, templates, imaging plans, DICOM entities, implant and
 * overlay data, query/retrieve searches and the run state of a broker. Every method except
 * getOverlays declares the broad checked Exception, so callers must catch it. Only two methods
 * have a body: a four-argument getCImage that drops its attribute list and delegates to the
 * three-argument form, and notifyListeners. Many record kinds appear both as a C-prefixed type
 * from sellemex.types and as a plain type from sellemex.typesg, with separate query and update
 * methods for each form.
 */
package sellemex.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.stream.SerializableRmiInputStream;
import ralradex.types.CCertificate;
import ralradex.types.QRQueryIdentifierDataSet;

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

import zendania.iserver.IRomexisProxy;
import zendania.iserver.IServerNotificationNotify;

import solmetra.types.CPatient;
import solmetra.typesg.WorklistEntry;

/**
 * The imaging proxy interface used on the client side of Romexis.
 *
 */
public interface IImagingProxy extends IRomexisProxy  {

	/**
	 * The argument is itself an ImageInfo, so one type serves both as the search input and as the
	 * element type of the returned list.
	 */
	LinkedList<ImageInfo> getImageInfos(ImageInfo imageInfo) throws RemoteException, Exception;

	LinkedList<ImageInfo> getDeletedImages(boolean onlyHidden) throws RemoteException, Exception;
	
	/**
	 * Batch counterpart to getCImage that turns many ImageInfo records into CImage objects in one
	 * call, and it has no pixel or thumbnail flags.
	 */
	LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> imageInfos) throws RemoteException, Exception;

	/**
	 * The names mark the first id as the lower end of the range and the second as the upper end;
	 * getImagParamsForIdRange takes the pair the same way.
	 */
	LinkedList<ImageAttrib> getImagAttribsForIdRange(int firstImageId, int lastImageId) throws RemoteException, Exception;
	
	LinkedList<ImageParam> getImagParamsForIdRange(int firstImageId, int lastImageId) throws RemoteException, Exception;
	        
	int getActiveImageInfoCount() throws RemoteException, Exception;

	/**
	 * Three filters apply at once: the ImageInfo query, plus flags named for leaving out archived
	 * images and for counting thumbnails only.
	 */
	int getImageCount(ImageInfo imageInfo, boolean noArchive, boolean onlyThumbnails) throws RemoteException, Exception;

	int getCImageProgress(int imageId) throws RemoteException, Exception;
	
	/**
	 * The flags choose whether pixel data and the thumbnail are loaded. The four-argument default
	 * overload funnels into this method, so an implementer only has to supply this one.
	 */
	CImage getCImage(ImageInfo imageInfo, boolean getPixels, boolean getThumbnail) throws RemoteException, Exception;
	        
	/**
	 * Ignores imageAttribs and calls the three-argument overload with the same flags, so
	 * getCImage(info, true, false, attribs) behaves exactly like getCImage(info, true, false)
	 * unless an implementation overrides this method.
	 */
	default CImage getCImage(ImageInfo imageInfo, boolean getPixels, boolean getThumbnail, LinkedList<ImageAttrib> imageAttribs) throws RemoteException, Exception { return getCImage(imageInfo, getPixels, getThumbnail); };
	        
	/**
	 * Pairs with getAsByteArray: this method turns a byte buffer plus a path into a TransferImage,
	 * and the other turns a TransferImage plus a path back into bytes.
	 */
	TransferImage readAsTransferImage(byte[] buffer, String imagePath) throws RemoteException, Exception;

	byte[] getAsByteArray(TransferImage transferImage, String imagePath) throws RemoteException, Exception;
	
	/**
	 * Crop bounds are given as four edges (left, top, right, bottom), not as an origin plus a
	 * width and height.
	 */
	byte[] cropImage(byte[] buffer, String imagePath, int left, int top, int right, int bottom) throws RemoteException, Exception;

	/**
	 * keyId ties the stored file to an attribute key. getImageSpecificBinaryFile and
	 * deleteImageSpecificBinaryFile take the same kind of key to read or remove it.
	 */
	ImageAttrib saveImageSpecificBinaryFile(int imageId, CImage image, int keyId, byte[] fileData) throws RemoteException, Exception;

	byte[] getImageSpecificBinaryFile(CImage image, int keyId) throws RemoteException, Exception;

	/**
	 * Declares only Exception, which still covers RemoteException because RemoteException is a
	 * subclass. The same holds for copyBinaryFile, getImageGroups, upsertImageGroup and
	 * updateExistingImage.
	 */
	String saveBinaryFile(CImage image, String folder, byte[] buffer, String md5hashed) throws Exception;

	String copyBinaryFile(CImage image, String oldMd5, String oldFolder, String newFolder) throws Exception;
	        
	byte[] getBinaryFile(String physicalFilename) throws RemoteException, Exception;

	/**
	 * Streaming counterpart to getOrigImageData: the data travels as a SerializableRmiInputStream
	 * instead of one array, and streamBinaryFileFromClientToServer carries data the other way.
	 */
	SerializableRmiInputStream streamOrigImageData(CImage image) throws RemoteException, Exception;
	
	SerializableRmiInputStream streamBinaryFileFromServerToClient(String filenameWithPath) throws RemoteException, Exception;

	CImage streamBinaryFileFromClientToServer(CPatient patient, CImage image, SerializableRmiInputStream brokerInputStream) throws RemoteException, Exception;

	void deleteImageSpecificBinaryFile(CImage image, int attribKey) throws RemoteException, Exception;

	CSurfaceOverlay loadBinaryData(CSurfaceOverlay overlay) throws RemoteException, Exception;

	byte[] getOrigImageData(CImage image) throws RemoteException, Exception;

	TransferImage getOrigImage(CImage image) throws RemoteException, Exception;

	CImage insertImageDelayed(CPatient patient, CStudy folder, CImage image, TransferImage transferImage, byte[] imageDataBuffer) throws RemoteException, Exception;

	/**
	 * Image data can arrive both as a TransferImage and as a raw buffer. delaySeconds is a whole
	 * number of seconds, and the two flags name the source as a scanner or a camera.
	 */
	CImage insertImage(CPatient patient, CStudy folder, CImage image, TransferImage transferImage, byte[] imageDataBuffer, int delaySeconds, boolean startFromScanner, boolean startFromCamera, String origFilename) throws RemoteException, Exception;
	        
	CImage updateImage(CImage newImage) throws RemoteException, Exception;

	/**
	 * This overload takes an explicit image id alongside the new image, unlike
	 * updateImage(CImage).
	 */
	CImage updateImage(int imageId, CImage newImage) throws RemoteException, Exception;

	/**
	 * Combines a list of Record entries with the new image id and the old image's info, and
	 * returns an ImageAttrib rather than an image.
	 */
	ImageAttrib updateJawTrackingRecord(ArrayList<Record> records, int newImageId, ImageInfo oldImageInfo) throws RemoteException, Exception;

	ImageParam updateImageParam(ImageParam newImageParam) throws RemoteException, Exception;

	/**
	 * Follows the two-argument shape used by most update methods here: the first argument is named
	 * as the current record and the second as its replacement.
	 */
	ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws RemoteException, Exception;

	void deleteImage(CImage image) throws RemoteException, Exception;

	void deleteImageDataInDB(CImage image) throws RemoteException, Exception;
	
	/**
	 * Notifies the listeners about a patient. Does nothing by default.
	 * 
	 * @param patientID
	 * @param clientWorkstationID
	 */
	default void notifyListeners(int patientID, int clientWorkstationID) throws RemoteException, Exception {}
	
	LinkedList<CImageGroup> getImageGroups(int patientId) throws Exception;
	
	CImageGroup upsertImageGroup(CImageGroup group) throws Exception;

	CImage replaceThumbnail(CImage image) throws RemoteException, Exception;

	CImage retrieveImageFromArchive(CPatient patient, CImage image, byte[] raw, boolean force) throws RemoteException, Exception;

	boolean isImageArchived(int imageId) throws RemoteException, Exception;

	String getImagePath(ImageInfo image) throws RemoteException, Exception;

	String getThumbnailPath(ImageInfo image, String extensionX) throws RemoteException, Exception;

	LinkedList<ImageInfo> selectImageInfo(ImageInfo imageInfo) throws RemoteException, Exception;
	        
	LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib imageAttrib) throws RemoteException, Exception;

	ImageAttrib updateImageAttrib(ImageAttrib imageAttrib, ImageAttrib newImageAttrib) throws RemoteException, Exception;
	        
	/**
	 * Adds the updateIfNull flag. The two-argument overload has no such flag, so its handling of
	 * null fields rests with the implementation.
	 */
	ImageAttrib updateImageAttrib(ImageAttrib imageAttrib, ImageAttrib newImageAttrib, boolean updateIfNull) throws RemoteException, Exception;

	LinkedList<Annotation> selectAnnotation(Annotation annotation) throws RemoteException, Exception;
	        
	LinkedList<ImageOperation> selectImageOperation(ImageOperation imageOperation) throws RemoteException, Exception;

	CView3d insertCView3d(CView3d newView3d) throws RemoteException, Exception;

	CImage getPreviewCImage(CImage image, int percent) throws RemoteException, Exception;

	/**
	 * The new thumbnail and the raw image come as separate byte arrays.
	 */
	CImage updateExistingImage(CImage image, byte[] thumbnail, byte[] rawImage) throws Exception;

	/**
	 * Size can be asked for by image and attribute key, or by physical filename in the overload
	 * below. Both return a long, so sizes beyond the int range still fit.
	 */
	long getImageSizeOnDisk(CImage image, int imageAttribKey) throws RemoteException, Exception;

	long getImageSizeOnDisk(String physFilename) throws RemoteException, Exception;
	
	/**
	 * Templates come in a C-prefixed form and a plain form. Both forms have select and update
	 * methods, but insert exists only for CTemplate and delete only for Template.
	 */
	ArrayList<CTemplate> selectCTemplates() throws RemoteException, Exception;

	CTemplate selectCTemplate(int id) throws RemoteException, Exception;

	Template selectTemplate(int id) throws RemoteException, Exception;
	        
	CTemplate insertCTemplate(CTemplate newtemplate) throws RemoteException, Exception;

	CTemplate updateCTemplate(CTemplate ctemplate, CTemplate newctemplate) throws RemoteException, Exception;

	Template updateTemplate(Template oldtemplate, Template newtemplate) throws RemoteException, Exception;

	Template deleteTemplate(Template template) throws RemoteException, Exception;

	/**
	 * Study writes and the StudyImage link methods use the plain Study type, while selectCStudies
	 * returns CStudy objects from a plain Study query.
	 */
	Study updateStudy(Study oldVersion, Study newVersion) throws RemoteException, Exception;

	LinkedList<StudyImage> selectStudyImages(StudyImage query) throws RemoteException, Exception;
	        
	ArrayList<CStudy> selectCStudies(Study query) throws RemoteException, Exception;

	Study insertStudy(Study newStudy) throws RemoteException, Exception;

	StudyImage insertStudyImage(StudyImage newStudyImage) throws RemoteException, Exception;

	StudyImage updateStudyImage(StudyImage studyImageQuery, StudyImage newStudyImage) throws RemoteException, Exception;

	Study deleteStudy(Study oldStudy) throws RemoteException, Exception;

	ImageInfo detachImageFromStudies(ImageInfo imageInfo) throws RemoteException, Exception;

	/**
	 * CImagingPlan has insert and update methods, while plain ImagingPlan has update and
	 * selectImagingPlan. In selectCImagingPlans, onlyComplete narrows the results.
	 */
	CImagingPlan insertCImagingPlan(CImagingPlan iplan) throws RemoteException, Exception;
	        
	CImagingPlan updateCImagingPlan(CImagingPlan imagingPlan, CImagingPlan newImagingPlan) throws RemoteException, Exception;

	ImagingPlan updateImagingPlan(ImagingPlan imagingPlan, ImagingPlan newImagingPlan) throws RemoteException, Exception;

	PlanImage updatePlanImage(PlanImage query, PlanImage planImage) throws RemoteException, Exception;

	LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan ms, boolean onlyComplete) throws RemoteException, Exception;
	        
	LinkedList<PlanImage> selectPlanImages(PlanImage query) throws RemoteException, Exception;
	        
	ArrayList<CDicomAe> selectDicomAes() throws RemoteException, Exception;

	/**
	 * A lookup by a plain DicomAe returns the CDicomAe form; insert and update work on CDicomAe
	 * only.
	 */
	CDicomAe selectDicomAe(DicomAe dicomAE) throws RemoteException, Exception;

	CDicomAe insertDicomAe(CDicomAe newCDicomAE) throws RemoteException, Exception;

	CDicomAe updateDicomAe(CDicomAe dicomAE, CDicomAe newCDicomAE) throws RemoteException, Exception;

	ArrayList<CPatient> findPatientsByImageProperties(int imageWidth, int imageHeight, int brightnessMin, String filename) throws RemoteException, Exception;

	/**
	 * The two overloads share three int parameters and differ only in the fourth. A String fourth
	 * argument picks this overload, so findImagesByImageProperties(0, 255, 10, 512) resolves to
	 * the window-width form below.
	 */
	LinkedList<ImageInfo> findImagesByImageProperties(int minBrightness, int maxBrightness, int contrastMin, String imagerName) throws RemoteException, Exception;

	LinkedList<ImageInfo> findImagesByImageProperties(int minWindowWidth, int maxWindowWidth, int minBitsAllocated, int minHeight) throws RemoteException, Exception;

	ImplantLib insertLibraryImplant(ImplantLib library) throws RemoteException, Exception;

	/**
	 * Takes the whole CImplantLib list at once and returns nothing, whereas updateLibraryImplant
	 * handles a single entry and returns it.
	 */
	void updateLibraryImplants(LinkedList<CImplantLib> newImplantCLibs) throws RemoteException, Exception;

	/**
	 * The first argument is named as the entry to remove and the second as the one to store.
	 */
	AbutmentLib updateLibraryAbutment(AbutmentLib deleteThis, AbutmentLib abutmentLib) throws RemoteException, Exception;

	LinkedList<CSleeveLib> getLibrarySleeves() throws RemoteException, Exception;

	LinkedList<CImplantLib> getLibraryImplants() throws RemoteException, Exception;

	Implant updateImplant(Implant oldImplant, Implant newImplant) throws RemoteException, Exception;

	/**
	 * Takes a query and a second Implant, the same two-argument shape as deleteOverlay.
	 */
	void deleteImplant(Implant query, Implant deleted) throws RemoteException, Exception;

	LinkedList<Implant> getImplants(int patientId) throws RemoteException, Exception;

	SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay surfaceOverlay) throws RemoteException, Exception;
	        
	LinkedList<CSurfaceOverlay> selectCSurfaceOverlay(SurfaceOverlay query, boolean loadBinary) throws RemoteException, Exception;
	        
	CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay query, boolean select) throws RemoteException, Exception;

	LinkedList<AbutmentLib> getLibraryAbutments() throws RemoteException, Exception;

	Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception;

	Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException, Exception;

	void deleteOverlay(Overlay query, Overlay deleteMe) throws RemoteException, Exception;

	/**
	 * Declares RemoteException and SQLException instead of Exception, so callers of this method
	 * need not catch the broad type.
	 */
	LinkedList<Overlay> getOverlays(int patientId) throws RemoteException, SQLException;

	String getFileMD5OnServer(String physicalFilename) throws RemoteException, Exception;

	void setServerNotificationMgr(IServerNotificationNotify callback) throws RemoteException, Exception;

	LinkedList<CImplant> listImplants(int patientId) throws RemoteException, Exception;

	String replaceDicomImageData(CPatient patient, CStudy study, CImage image) throws RemoteException, Exception;

	CView3d getCView3D(View3d query) throws RemoteException, Exception;
	
	/**
	 * Each plain-type select method takes an instance of its type as the filter and returns a
	 * LinkedList of that same type.
	 */
	LinkedList<ImagingPlan> selectImagingPlan(ImagingPlan query) throws RemoteException, Exception;
	        
	LinkedList<Implant> selectImplant(Implant query) throws RemoteException, Exception;
	        
	LinkedList<Overlay> selectOverlay(Overlay query) throws RemoteException, Exception;
	        
	LinkedList<Study> selectStudy(Study query) throws RemoteException, Exception;

	LinkedList<SurfaceOverlay> selectSurfaceOverlay(SurfaceOverlay query) throws RemoteException, Exception;
	        
	LinkedList<Template> selectTemplate(Template query) throws RemoteException, Exception;

	LinkedList<AbutmentLib> selectLibraryAbutment(AbutmentLib query) throws RemoteException, Exception;
	        
	CImplantLib updateLibraryImplant(CImplantLib query) throws RemoteException, Exception;
	
	CLogEntry insertCDicomLog(CLogEntry newLog) throws RemoteException, Exception;

	/**
	 * The study, series and instance searches share one identifier type and the fullyInitialized
	 * flag, and all three return lists of CImage.
	 */
	LinkedList<CImage> qrStudySearch(QRQueryIdentifierDataSet identifier, boolean fullyInitialized) throws RemoteException, Exception;

	LinkedList<CImage> qrSeriesSearch(QRQueryIdentifierDataSet identifier, boolean fullyInitialized) throws RemoteException, Exception;
	        
	LinkedList<CImage> qrInstanceSearch(QRQueryIdentifierDataSet identifier, boolean fullyInitialized) throws RemoteException, Exception;

	LinkedList<CCertificate> getCertificates() throws RemoteException, Exception;
	
	void deleteWorklistEntry(WorklistEntry worklistEntry) throws RemoteException, Exception;

	SurfaceOverlay updateSurfaceOverlay(SurfaceOverlay surfaceOverlay, SurfaceOverlay object1) throws RemoteException, Exception;

	/**
	 * Takes a batch of SOP Instance UIDs and returns the matching attributes rather than images.
	 */
	LinkedList<ImageAttrib> findImagesBySOPInstanceUID(LinkedList<String> sopInstanceUids) throws RemoteException, Exception;
	
	void refreshNotFoundSyncFiles(int patientId) throws RemoteException, Exception;
	
	/**
	 * Insert returns the activity object, while updateCDicomActivity returns an int.
	 */
	CDicomActivity insertCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;
	
	int updateCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;
	
	/**
	 * The status, stop, start and restart calls each return an int, and restart is a call of its
	 * own rather than a stop followed by a start.
	 */
	int getRxBrokerStatus() throws RemoteException, Exception;

	int stopRxBroker() throws RemoteException, Exception;

	int startRxBroker() throws RemoteException, Exception;
	
	int restartRxBroker() throws RemoteException, Exception;
	
}
