// Stands in for the outside server host's imaging proxy: images and their files are the viewer's
// in-memory adapter over ViewerData; study templates, studies, their images, imaging plans and DICOM AEs are
// kept in the server stand-in's Store (the other study records through StoreProxy); a change of a patient's
// images is told to the clients watching that patient.
package serverstub;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import sellemex.tools.ImageTools;

import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.types.CTemplate;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;

import solmetra.types.CPatient;

import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;

import valroro.service.DcmImage;

import zendania.iserver.ServerNotificationEvent;
import zendania.iserver.ServerNotificationManager;

/**
 * Templates are stored as CTemplate (the template and its image slots) under the template's ID.
 */
public class ImagingProxyStub extends ImagingProxyAdapter {

	/** Status of a deleted image (deleteImage) and of an inactivated one (set by the client). */
	static final int STATUS_DELETED = 3;
	static final int STATUS_INACTIVE = 5;

	private final ViewerData m_ViewerData;
	private final Store m_Store;
	private final ServerNotificationManager m_Notifications;
	/** The files as imported, by image ID, shared by the server's sessions. */
	private final HashMap<Integer, byte[]> m_OrigImageData;
	/** The voxels of the volumes inserted with them, by image ID, shared by the sessions over the same images. */
	private final HashMap<Integer, RawImage> m_Volumes;
	private static final java.util.WeakHashMap<ViewerData, HashMap<Integer, RawImage>> s_Volumes = new java.util.WeakHashMap<>();

	public ImagingProxyStub(ViewerData viewerData, Store store, ServerNotificationManager notifications) {
		this(viewerData, store, notifications, new HashMap<>());
	}

	public ImagingProxyStub(ViewerData viewerData, Store store, ServerNotificationManager notifications, HashMap<Integer, byte[]> origImageData) {
		super(viewerData);
		m_ViewerData = viewerData;
		m_Store = store;
		m_Notifications = notifications;
		m_OrigImageData = origImageData;
		synchronized (s_Volumes) {
			m_Volumes = s_Volumes.computeIfAbsent(viewerData, k -> new HashMap<>());
		}
	}

	/** Tells the clients that watch the patient that the patient's images changed. */
	private void imagesChanged(int patientID) throws Exception {
		ServerNotificationEvent event = new ServerNotificationEvent("server");
		event.setNotificationType(ServerNotificationEvent.TYPE_PATIENT_IMAGES_UPDATE);
		event.setPatientId(patientID);
		m_Notifications.notifyOnEvent(event);
	}

	@Override
	public CImage insertImage(CPatient patient, CStudy study, CImage image, TransferImage transferImage, byte[] imageData, int delaySeconds,
			boolean startFromScanner, boolean startFromCamera, String origFilename) throws Exception {
		// A file that is not a picture (a CAD/CAM case zip, a 3D model, order XML or PDF) is kept
		// undecoded: its bytes only as the original data.
		boolean file = isFileFormat(image.getImageInfo().getImageFormat());
		// A DICOM file given for an image of another format (a DICOM import keeps the exported
		// image's own format) is read as DICOM; the image keeps its format.
		String format = image.getImageInfo().getImageFormat();
		boolean dicomFile = imageData != null && imageData.length > 132 && imageData[128] == 'D' && imageData[129] == 'I'
				&& imageData[130] == 'C' && imageData[131] == 'M' && !"dcm".equals(format) && !file;
		if (dicomFile)
			image.getImageInfo().setImageFormat("dcm");
		// the viewer's store drops a volume's voxels: they are kept here
		RawImage volume = image.getImageInfo().getImageType() == CImage.TYPE_CBCT ? image.getRawImage() : null;
		// it keeps only a whole volume (subtype 1) as a record without decoding it: a surgery's
		// jaw segment (subtype 150) is kept as one, and so is an operation step's segment (150,
		// its root 152), whatever data it carries (copied from a volume imported as a DICOM file,
		// it carries the file's bytes)
		int subType = image.getImageInfo().getImageSubType();
		if (image.getImageInfo().getImageType() == CImage.TYPE_CBCT && subType != CImage.IST_2D_SNAPHSOT && (volume != null || subType == CImage.IST_TISSUE_SEGMENT
				|| subType == CImage.IST_SURGERY_OP_STEP || imageData == null && image.getTransferImage() == null))
			image.getImageInfo().setImageSubType(CImage.IST_3D_IMAGE);
		CImage inserted = super.insertImage(patient, study, image, transferImage, file ? null : imageData, delaySeconds, startFromScanner, startFromCamera, origFilename);
		inserted.getImageInfo().setImageSubType(subType);
		if (dicomFile)
			inserted.getImageInfo().setImageFormat(format);
		if (patient != null) {
			if (imageData != null && !dicomFile)
				synchronized (m_OrigImageData) {
					m_OrigImageData.put(inserted.getImageID(), imageData);
				}
			if (volume != null)
				synchronized (m_Volumes) {
					m_Volumes.put(inserted.getImageID(), volume);
				}
			imagesChanged(patient.getPersonID());
		}
		return inserted;
	}

	/**
	 * A volume asked for with its pixels comes with its voxels (the 3D module opens it so), kept at
	 * insertImage or read from its DICOM file as imported; a 2D view saved from a volume (subtype 2)
	 * is a plain image.
	 */
	@Override
	public CImage getCImage(ImageInfo imageInfo, boolean getPixels, boolean getThumbnail) throws Exception {
		CImage image = super.getCImage(imageInfo, getPixels, getThumbnail);
		if (!getPixels || image == null || image.isThumbnail() || image.getImageType() != CImage.TYPE_CBCT || image.getImageSubType() == 2
				|| image.isRawImage())
			return image;
		RawImage volume;
		synchronized (m_Volumes) {
			volume = m_Volumes.get(image.getImageID());
		}
		byte[] data;
		synchronized (m_OrigImageData) {
			data = m_OrigImageData.get(image.getImageID());
		}
		if (volume == null && data != null) {
			DcmImage dicom = new DcmImage();
			dicom.loadImage(data);
			volume = dicom.getCDImage().getCImage().getRawImage();
		}
		if (volume == null)
			return image;
		CImage copy = new CImage(image);
		// with its 3D views (saved views, measurements) and the other records the copy leaves out
		copy.updateContents(image);
		copy.setRawImage(volume);
		return copy;
	}

	/** The stored image of the info (the record itself, not a copy), or null. */
	private CImage stored(int imageID) throws Exception {
		for (ImageInfo info : m_ViewerData.getImageInfos())
			if (info.getImageID() == imageID)
				return super.getCImage(info, true, false);
		return null;
	}

	/** The image is kept with the deleted status: the active queries leave it out. */
	@Override
	public void deleteImage(CImage image) throws Exception {
		ImageInfo info = new ImageInfo(image.getImageInfo());
		info.setStatus(STATUS_DELETED);
		updateImageInfo(image.getImageInfo(), info);
		imagesChanged(image.getImageInfo().getPatientID());
	}

	/** The patient's active images (neither deleted nor inactivated), of the query's type and subtype (0: any). */
	@Override
	public LinkedList<ImageInfo> getImageInfos(ImageInfo query) {
		LinkedList<ImageInfo> list = new LinkedList<>();
		for (ImageInfo info : m_ViewerData.getImageInfos())
			if (info.getPatientID() == query.getPatientID() && info.getStatus() != STATUS_DELETED && info.getStatus() != STATUS_INACTIVE
					&& (query.getImageType() == 0 || (info.getImageType() == query.getImageType()
							&& (query.getImageSubType() == 0 || info.getImageSubType() == query.getImageSubType()))))
				list.add(info);
		list.sort(java.util.Comparator.comparingInt(ImageInfo::getImageID));
		return list;
	}

	@Override
	public LinkedList<ImageInfo> getDeletedImages(boolean inactivated) {
		LinkedList<ImageInfo> list = new LinkedList<>();
		for (ImageInfo info : m_ViewerData.getImageInfos())
			if (info.getStatus() == (inactivated ? STATUS_INACTIVE : STATUS_DELETED))
				list.add(info);
		return list;
	}

	/** Images matching the query by example (its set IDs and texts), whatever their status. */
	@Override
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo query) {
		LinkedList<ImageInfo> list = new LinkedList<>();
		for (ImageInfo info : m_ViewerData.getImageInfos())
			if (Store.matches(query, info))
				list.add(info);
		return list;
	}

	@Override
	public int getImageCount(ImageInfo query, boolean includeArchived, boolean countStackAsOne) {
		return getImageInfos(query).size();
	}

	@Override
	public int getActiveImageInfoCount() {
		int n = 0;
		for (ImageInfo info : m_ViewerData.getImageInfos())
			if (info.getStatus() != STATUS_DELETED && info.getStatus() != STATUS_INACTIVE)
				n++;
		return n;
	}

	/**
	 * Replaces the image's info (its ID kept) in the list and in the stored image; a new patient ID
	 * moves the image to that patient, a status inactivates or deletes it.
	 */
	@Override
	public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws Exception {
		CImage image = stored(oldImageInfo.getImageID());
		if (image == null)
			throw new Exception("No image " + oldImageInfo.getImageID());
		ImageInfo info = m_ViewerData.updateImageInfo(image.getImageInfo(), newImageInfo);
		image.setImageInfo(info);
		if (oldImageInfo.getPatientID() != info.getPatientID())
			imagesChanged(info.getPatientID());
		return info;
	}

	/**
	 * Stores the image's info, attributes, annotations and operations; a client that sends it
	 * without its pixels keeps the stored ones, and a bare image record (no attributes,
	 * annotations or operations, as a move sends) changes only the info. A client's bone segment
	 * (a volume the surgery saves, sent with a one-voxel placeholder for its voxels) is kept as a
	 * plain image record: read again it comes with the volume's own voxels, and the client makes it
	 * a segment again.
	 */
	@Override
	public CImage updateImage(CImage image) throws Exception {
		if (image.getClass() != CImage.class) {
			CImage record = new CImage(image);
			record.updateContents(image);
			image = record;
		}
		CImage old = stored(image.getImageID());
		if (old == null)
			return super.updateImage(image);
		if (image.getAttributes().isEmpty() && image.getCAnnotations().isEmpty() && (image.getImageOps() == null || image.getImageOps().isEmpty())) {
			updateImageInfo(old.getImageInfo(), image.getImageInfo());
			return old;
		}
		if (image.getArrImage() == null && image.getTransferImage() == null) {
			image.setTransferImage(old.getTransferImage());
			image.setImageArr(old.getArrImage());
		}
		m_ViewerData.updateImageInfo(old.getImageInfo(), image.getImageInfo());
		return super.updateImage(image);
	}

	/**
	 * The stored image's attribute of that type is replaced (added when there is no old one);
	 * the deleted status takes it out.
	 */
	@Override
	public ImageAttrib updateImageAttrib(ImageAttrib oldImageAttrib, ImageAttrib newImageAttrib) throws Exception {
		int imageId = (oldImageAttrib != null ? oldImageAttrib : newImageAttrib).getImageID();
		CImage image = stored(imageId);
		if (image == null)
			throw new Exception("No image " + imageId);
		if (newImageAttrib.getStatus() == STATUS_DELETED)
			image.deleteAttribute(newImageAttrib.getAttribType());
		else
			image.replaceAttribute(newImageAttrib);
		return newImageAttrib;
	}

	/** The attributes of the query's image (all images when it names none) that match it. */
	@Override
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib query) throws Exception {
		LinkedList<ImageAttrib> list = new LinkedList<>();
		for (ImageInfo info : m_ViewerData.getImageInfos()) {
			if (query.getImageID() != 0 && info.getImageID() != query.getImageID())
				continue;
			CImage image = stored(info.getImageID());
			if (image != null)
				for (ImageAttrib a : image.getAttributes())
					if ((query.getAttribType() == 0 || a.getAttribType() == query.getAttribType())
							&& (query.getIntValue() == 0 || a.getIntValue() == query.getIntValue()) && Store.matches(query, a)) {
						ImageAttrib found = new ImageAttrib(a); // a database row names its image
						found.setImageID(info.getImageID());
						list.add(found);
					}
		}
		return list;
	}

	@Override
	public CImage updateImage(int userId, CImage image) throws Exception {
		return updateImage(image);
	}

	@Override
	public LinkedList<CImage> getCImagesForImageInfos(LinkedList<ImageInfo> imageInfos) throws Exception {
		LinkedList<CImage> list = new LinkedList<>();
		for (ImageInfo info : imageInfos) {
			CImage image = super.getCImage(info, false, true);
			if (image != null)
				list.add(image);
		}
		return list;
	}

	/** A 2D image's preview is the image itself. */
	@Override
	public CImage getPreviewCImage(CImage image, int frame) throws Exception {
		return super.getCImage(image.getImageInfo(), true, false);
	}

	/** The file as imported; an image stored without one is encoded in its format. */
	@Override
	public byte[] getOrigImageData(CImage image) throws Exception {
		synchronized (m_OrigImageData) {
			byte[] data = m_OrigImageData.get(image.getImageID());
			if (data != null)
				return data;
		}
		CImage old = stored(image.getImageID());
		if (old == null)
			throw new Exception("No image " + image.getImageID());
		if (old.getArrImage() != null)
			return old.getArrImage();
		if (old.getTransferImage() == null)
			throw new Exception("Image " + image.getImageID() + " has no pixel data");
		String format = old.getImageInfo().getImageFormat();
		return ImageTools.getImageAsByteArr(old.getTransferImage().getAsBufferedImage(), format == null || format.equals("dcm") ? "png" : format);
	}

	/** The size of the image's file as the store keeps it (the cloud export estimates its package with it). */
	@Override
	public long getImageSizeOnDisk(CImage image, int imagepathtype) throws Exception {
		return stored(image.getImageID()) == null ? 0 : getOrigImageData(image).length;
	}

	@Override
	public TransferImage getOrigImage(CImage image) throws Exception {
		CImage old = stored(image.getImageID());
		return old == null ? null : old.getTransferImage();
	}

	@Override
	public TransferImage readAsTransferImage(byte[] imageBytes, String format) throws Exception {
		BufferedImage image = ImageTools.loadFromByteArr(imageBytes, format);
		if (image == null)
			throw new Exception("Cannot read the " + format + " image");
		return new TransferImage(image);
	}

	@Override
	public byte[] getAsByteArray(TransferImage image, String format) {
		return ImageTools.getImageAsByteArr(image.getAsBufferedImage(), format);
	}

	@Override
	public byte[] cropImage(byte[] imageBytes, String format, int x1, int y1, int x2, int y2) throws Exception {
		BufferedImage image = ImageTools.loadFromByteArr(imageBytes, format);
		if (image == null)
			throw new Exception("Cannot read the " + format + " image");
		return ImageTools.getImageAsByteArr(image.getSubimage(x1, y1, x2 - x1, y2 - y1), format);
	}

	@Override
	public ArrayList<CTemplate> selectCTemplates() {
		return new ArrayList<>(m_Store.all(CTemplate.class));
	}

	@Override
	public CTemplate selectCTemplate(int templateID) {
		for (CTemplate t : m_Store.all(CTemplate.class))
			if (t.getTemplate().getTemplateID() == templateID)
				return t;
		return null;
	}

	@Override
	public Template selectTemplate(int templateID) {
		CTemplate t = selectCTemplate(templateID);
		return t == null ? null : t.getTemplate();
	}

	@Override
	public LinkedList<Template> selectTemplate(Template query) {
		LinkedList<Template> list = new LinkedList<>();
		for (CTemplate t : m_Store.all(CTemplate.class))
			if (Store.matches(query, t.getTemplate()))
				list.add(t.getTemplate());
		return list;
	}

	@Override
	public CTemplate insertCTemplate(CTemplate template) {
		template.getTemplate().setTemplateID(m_Store.nextID());
		numberSlots(template);
		return m_Store.insert(template);
	}

	/** The template's image slots get its ID and, when new, their own (as the database numbers them). */
	private void numberSlots(CTemplate template) {
		if (template.getCTemplateImages() != null)
			for (sellemex.types.CTemplateImage slot : template.getCTemplateImages()) {
				slot.getTemplateImage().setTemplateID(template.getTemplate().getTemplateID());
				if (slot.getTemplateImageID() == 0)
					slot.getTemplateImage().setTemplateImageID(m_Store.nextID());
			}
	}

	@Override
	public CTemplate updateCTemplate(CTemplate oldTemplate, CTemplate newTemplate) {
		CTemplate stored = selectCTemplate(oldTemplate.getTemplate().getTemplateID());
		if (stored == null)
			return insertCTemplate(newTemplate);
		newTemplate.getTemplate().setTemplateID(stored.getTemplate().getTemplateID());
		numberSlots(newTemplate);
		return m_Store.update(stored, newTemplate);
	}

	@Override
	public Template updateTemplate(Template oldTemplate, Template newTemplate) {
		CTemplate stored = selectCTemplate(oldTemplate.getTemplateID());
		newTemplate.setTemplateID(oldTemplate.getTemplateID());
		if (stored == null)
			return insertCTemplate(new CTemplate(newTemplate)).getTemplate();
		m_Store.update(stored, new CTemplate(newTemplate, stored.getCTemplateImages()));
		return newTemplate;
	}

	@Override
	public Template deleteTemplate(Template template) {
		CTemplate stored = selectCTemplate(template.getTemplateID());
		if (stored != null)
			m_Store.delete(stored);
		return template;
	}

	/** Takes the image out of the studies it fills (their study image records). */
	@Override
	public ImageInfo detachImageFromStudies(ImageInfo imageInfo) {
		for (StudyImage si : m_Store.all(StudyImage.class))
			if (si.getImageID() == imageInfo.getImageID())
				m_Store.delete(si);
		return imageInfo;
	}

	/**
	 * A study image record is stored under a new ID, as the database numbers it: an image moved to
	 * another slot comes again with the ID of its old record, which stays (detached).
	 */
	@Override
	public StudyImage insertStudyImage(StudyImage studyImage) {
		studyImage.setStudyImageID(0);
		return m_Store.insert(studyImage);
	}

	/**
	 * The matching studies, each with its own copy of its template whose slots hold the study's
	 * images (its study image records but the detached ones, status 3), the latest on top.
	 */
	@Override
	public ArrayList<CStudy> selectCStudies(Study query) {
		ArrayList<CStudy> list = new ArrayList<>();
		for (Study s : m_Store.select(query)) {
			CTemplate template = selectCTemplate(s.getTemplateID());
			if (template != null) {
				template = template.cloneTemplate();
				for (StudyImage si : m_Store.all(StudyImage.class))
					for (sellemex.types.CTemplateImage slot : template.getCTemplateImages())
						if (si.getStudyID() == s.getStudyID() && si.getTemplateImageID() == slot.getTemplateImageID() && si.getStatus() != STATUS_DELETED)
							slot.addCStudyImage(new sellemex.types.CStudyImage(si));
			}
			list.add(new CStudy(s, template));
		}
		return list;
	}

	/** Imaging plans are stored as CImagingPlan (the plan and its images); a new one and its images get their IDs. */
	@Override
	public CImagingPlan insertCImagingPlan(CImagingPlan plan) {
		plan.getPlan().setPlanID(m_Store.nextID());
		numberPlanImages(plan);
		return m_Store.insert(plan);
	}

	private void numberPlanImages(CImagingPlan plan) {
		for (PlanImage image : plan.getPlanImages()) {
			image.setPlanID(plan.getPlan().getPlanID());
			if (image.getPlanImageID() == 0)
				image.setPlanImageID(m_Store.nextID());
		}
	}

	private CImagingPlan storedPlan(int planID) {
		for (CImagingPlan p : m_Store.all(CImagingPlan.class))
			if (p.getPlan().getPlanID() == planID)
				return p;
		return null;
	}

	@Override
	public CImagingPlan updateCImagingPlan(CImagingPlan oldPlan, CImagingPlan newPlan) {
		CImagingPlan stored = storedPlan(oldPlan.getPlan().getPlanID());
		if (stored == null)
			return insertCImagingPlan(newPlan);
		newPlan.getPlan().setPlanID(stored.getPlan().getPlanID());
		numberPlanImages(newPlan);
		return m_Store.update(stored, newPlan);
	}

	/** The stored plan's record (its images kept). */
	@Override
	public ImagingPlan updateImagingPlan(ImagingPlan oldPlan, ImagingPlan newPlan) throws Exception {
		CImagingPlan stored = storedPlan(oldPlan.getPlanID());
		if (stored == null)
			throw new Exception("No imaging plan " + oldPlan.getPlanID());
		stored.setPlan(newPlan);
		m_Store.update(stored, stored);
		return newPlan;
	}

	/** The image of the stored plan with the old image's ID. */
	@Override
	public PlanImage updatePlanImage(PlanImage oldImage, PlanImage newImage) throws Exception {
		CImagingPlan stored = storedPlan(oldImage.getPlanID());
		if (stored == null)
			throw new Exception("No imaging plan " + oldImage.getPlanID());
		stored.getPlanImages().replaceAll(i -> i.getPlanImageID() == oldImage.getPlanImageID() ? newImage : i);
		m_Store.update(stored, stored);
		return newImage;
	}

	/**
	 * The plans whose record matches the query by example; accepted only: those with an expiry
	 * date, which the approval of the plan's note or its first use sets.
	 */
	@Override
	public LinkedList<CImagingPlan> selectCImagingPlans(ImagingPlan query, boolean acceptedOnly) {
		LinkedList<CImagingPlan> list = new LinkedList<>();
		for (CImagingPlan p : m_Store.all(CImagingPlan.class))
			if (Store.matches(query, p.getPlan()) && (!acceptedOnly || p.getPlan().getExpiryDate() != 0))
				list.add(p);
		return list;
	}

	/** The stored AE with the query's ID. */
	@Override
	public CDicomAe selectDicomAe(DicomAe query) {
		for (CDicomAe stored : m_Store.all(CDicomAe.class))
			if (stored.getAeID() == query.getAeID())
				return stored;
		return null;
	}

	/** The AE gets the next free ID (as the database numbers them). */
	@Override
	public CDicomAe insertDicomAe(CDicomAe ae) {
		numberAe(ae, m_Store.nextID());
		return m_Store.insert(ae);
	}

	/** The stored AE with the old one's ID is replaced by the new one, which keeps that ID. */
	@Override
	public CDicomAe updateDicomAe(CDicomAe oldAe, CDicomAe newAe) {
		CDicomAe stored = selectDicomAe(oldAe.getAe());
		if (stored == null)
			return insertDicomAe(newAe);
		numberAe(newAe, stored.getAeID());
		return m_Store.update(stored, newAe);
	}

	/** The AE and its attributes take the ID. */
	private static void numberAe(CDicomAe ae, int aeID) {
		ae.getAe().setAeID(aeID);
		for (DicomAeAttrib a : ae.getAttributes())
			a.setAeID(aeID);
	}

	private static boolean isFileFormat(String format) {
		return format != null && format.toLowerCase().matches("zip|stl|ply|obj|pts|xml|pdf|3oxz|txt|bin");
	}

	/**
	 * An image group is kept as the database keeps it, with the image of its master element (its
	 * first): read again, that image owns it (the surgery sends an operation step's group only
	 * here). A new group and its new elements get their IDs.
	 */
	@Override
	public CImageGroup upsertImageGroup(CImageGroup group) throws Exception {
		if (group.getGroupId() == 0)
			group.getGroup().setGroupID(m_Store.nextID());
		for (ImageGroupElem element : group.getGroupElements()) {
			element.setGroupID(group.getGroupId());
			if (element.getElementID() == 0)
				element.setElementID(m_Store.nextID());
		}
		CImage owner = stored(group.getMasterImageId());
		if (owner != null) {
			owner.getImageGroupsOwned().removeIf(g -> g.getGroupId() == group.getGroupId());
			owner.addOwnedImageGroup(group);
		}
		return group;
	}

	/** DICOM activities and their log entries are the DICOM proxy stand-in's records. */
	@Override
	public sellemex.types.CDicomActivity insertCDicomActivity(sellemex.types.CDicomActivity activity) {
		return new DicomProxyStub(m_Store).insertCDicomActivity(activity);
	}

	@Override
	public int updateCDicomActivity(sellemex.types.CDicomActivity activity) {
		return new DicomProxyStub(m_Store).updateCDicomActivity(activity);
	}

	@Override
	public sellemex.types.CLogEntry insertCDicomLog(sellemex.types.CLogEntry logEntry) {
		return new DicomProxyStub(m_Store).insertCDicomLog(logEntry);
	}

	/** The meshes of surface overlays (vertices and indices), by the path each was given, shared by the sessions. */
	private static final HashMap<String, byte[]> s_MeshFiles = new HashMap<>();

	/**
	 * An overlay sent with its mesh (a segmented jaw) keeps the mesh as two files, whose paths the
	 * overlay's record names and getBinaryFile reads (the viewer store keeps the record only, and the
	 * jaw motion view builds the jaws from these files).
	 */
	@Override
	public sellemex.types.CSurfaceOverlay upsertCSurfaceOverlay(sellemex.types.CSurfaceOverlay overlay, boolean saveBinaryData) throws Exception {
		overlay = super.upsertCSurfaceOverlay(overlay, saveBinaryData);
		if (saveBinaryData && overlay.getVerticesF() != null && overlay.getAllIndices() != null) {
			synchronized (s_MeshFiles) {
				String path = "mesh/" + overlay.getSurfaceOverlay().getSurfaceOverlayID() + "_" + s_MeshFiles.size();
				s_MeshFiles.put(path + ".v", sellemex.tools.RxMeshTools.convertFloatToByteArray(overlay.getVerticesF()));
				s_MeshFiles.put(path + ".i", sellemex.tools.RxMeshTools.convertIntToByteArray(overlay.getAllIndices()));
				overlay.getSurfaceOverlay().setVerticesFile(path + ".v");
				overlay.getSurfaceOverlay().setIndicesFile(path + ".i");
			}
		}
		return overlay;
	}

	@Override
	public byte[] getBinaryFile(String path) throws Exception {
		byte[] mesh;
		synchronized (s_MeshFiles) {
			mesh = path == null ? null : s_MeshFiles.get(path);
		}
		return mesh != null ? mesh : super.getBinaryFile(path);
	}
}
