/*
 * Manages up to two loaded voxel volumes: slot 0 holds the main image and slot 1 a second image.
 * It serves them to the viewer modules, and most geometry, pixel and lookup-table queries are
 * forwarded to the VoxelCube in slot 0. It also keeps the main image's persisted state in memory
 * (attributes, 3D views, annotations, implants, surface overlays, overlays and superimpose groups)
 * and writes it through the imaging proxy when updateImage or the overlay methods run. Placing an
 * image in slot 1 joins it to the main image's superimpose group and links its views. Rendering
 * parameters, orientation sets and local settings are cached here as well, and changes are
 * announced to registered ImageChangeListeners as numbered events.
 */
package torrotor.module;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.SettingsDelegator;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCube;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.MeshObject;
import sellemex.tools.PseudoColors;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.ISegmentTreeElem;
import sellemex.types.Record;
import sellemex.types.SurfaceModel;
import sellemex.types.VolumePosition;
import sellemex.typesg.Abutment;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;

import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * The proxies, frame and DBConnection() used below are not declared in this class, so they come
 * from DatabaseController; the constructor hands the frame and both proxies to it.
 */
public class ImageController extends DatabaseController {
	// ---------------- reserved overlay types ----------------

	public static final int OVERLAY_TYPE_PROFACE = 1;
	/**
	 * Reserved overlay type codes, compared against Overlay.getType() in getActiveOverlays,
	 * getOverlay, setSoftTissueOverlay and getProfaceToCbctTransform.
	 */
	public static final int OVERLAY_TYPE_SOFT_TISSUE = 0;
	public static final int OVERLAY_TYPE_SOFT_TISSUE_OUTLINE = 3;
	public static final int OVERLAY_TYPE_UPPER_JAW = 5;
	public static final int OVERLAY_TYPE_LOWER_JAW = 6;
	public static final int OVERLAY_TYPE_SURFACE_MODEL = 7;
	// ---------------- variables ----------------

	protected CUser m_CUser;
	/**
	 * Both slots get an empty VoxelCube in the constructor, so callers check dataAvailable()
	 * through imageAvailable rather than null. Slot 1 is the image that setCImage joins to the
	 * main image's superimpose group.
	 */
	private VoxelCube[] m_VoxelCubes = new VoxelCube[2];
	/**
	 * Only slot 0 is ever filled by setSoftTissueOverlay; slot 1 is written back and cleared only
	 * when that method is called with -1.
	 */
	private Overlay[] m_SoftTissueOverlays = new Overlay[2];
	protected EventListenerList m_EventListeners = new EventListenerList();
	/**
	 * Brightness and contrast are the centre and width of the window that updateRendLookupTable
	 * maps into m_RendLookupTable; the defaults of 2048 put the centre in the middle of the
	 * 4096-entry table.
	 */
	protected int m_RendBrightness = 2048;
	protected int m_RendContrast = 2048;
	protected int m_RendMode = 2;
	protected double m_RendGamma = 1.0;
	protected double m_RendRotation = 0;
	protected double m_RendTilt = 0;
	protected double m_RendRoll = 0;
	protected double m_RendCut = -0.4;
	protected double m_RendScale = 1.0;
	/**
	 * Created lazily by updateRendLookupTable, either on first access or when brightness, contrast
	 * or gamma is set, and then refilled in place.
	 */
	protected short[] m_RendLookupTable;
	public final static int SLIDER_SCALE = 16;
	protected Vector3d m_RendTranslation = new Vector3d();
	protected int m_Sharpen;
	protected int m_Transparency = 123;
	protected int m_MinThreshold = 1;
	private boolean m_RenderingEnabled;
	private Img3DModule m_Module;

	/**
	 * Each orientation set is built on first request by its getter and then cached;
	 * updateSliceOffsets and the reset methods read these arrays directly and need the getter to
	 * have run first.
	 */
	private CrossCubeOrientation[] m_ExplorerOrientations;
	private CrossCubeOrientation[] m_SurgeryOrientations;
	private CubeOrientation[] m_PanoramicOrientations;
	private CrossCubeOrientation[] m_CompareOrientations;
	private SettingsDelegator m_SettingsDelegator;

	// Rendering parameters of every cube
	protected int m_RendThreshold[] = { 1250, 1250 };
	/**
	 * Indexed by cube id 0 or 1, like m_RendThreshold above. The remaining rendering fields are
	 * shared by both cubes.
	 */
	protected int m_RendTransparency[] = { 2, 2 };

	// Rendering parameters that can be saved
	private int m_SavedRendThreshold = 1250;
	/**
	 * Snapshot written by saveCurrentRendValues and copied back by restoreSavedRendValuesForPanel;
	 * the initial values equal the fallback defaults used in setDefaultRendValues.
	 */
	private int m_SavedRendTransparency = 2;
	private int m_SavedRendBrightness = 2048;
	private int m_SavedRendContrast = 2048;
	private double m_SavedRendGamma = 1.0;
	private int m_SavedRendMode = 2;
	private Color m_SavedPseudoColors[];
	private Point2D m_SavedPseudoPoints[];

	/**
	 * Group of type 1 that ties the main image to the images shown in slot 1; it is found or
	 * created in setCImage and cleared when slot 0 is emptied or the slot 1 image is removed from
	 * the group.
	 */
	private CImageGroup m_CurrentSuperimposeGroup = null;

	// ---------------- Constructor ----------------

	public ImageController(Frame frame, IImagingProxy iProxy, IBaseProxy bProxy, CUser user, boolean renderingEnabled,
			SettingsDelegator settingsDelegator, Img3DModule module) {
		// The superclass receives the frame and both proxies first; both voxel slots are then
		// filled so that the cube accessors never meet a null slot.
		super(frame, iProxy, bProxy);
		m_VoxelCubes[0] = new VoxelCube();
		m_VoxelCubes[1] = new VoxelCube();
		m_CUser = user;
		m_RenderingEnabled = renderingEnabled;
		m_Module = module;
		m_SettingsDelegator = settingsDelegator;
	}

	// ---------------- Methods delegating to VoxelCube ----------------

	public int getUserId() {
		// Returns 0 when no user or person is attached; this id is stamped as "updated by" on
		// attributes, views, annotations, implants and overlays throughout the class.
		CUser cuser = m_Module.getCUser();
		if (cuser != null) {
			CPerson cp = cuser.getCPerson();
			if (cp != null) {
				return cp.getPersonID();
			}
		}
		return 0;
	}

	public IBaseProxy getBaseProxy() {
		return m_BaseProxy;
	}

	/**
	 * True only when slot 0 exists and its cube reports loaded data; most methods that act on the
	 * main image check this first.
	 */
	public boolean imageAvailable() {
		if (m_VoxelCubes[0] != null && m_VoxelCubes[0].dataAvailable())
			return true;
		else
			return false;
	}

	public boolean imageAvailable(int cubeId) {
		if (m_VoxelCubes[cubeId] != null && m_VoxelCubes[cubeId].dataAvailable())
			return true;
		else
			return false;
	}

	/**
	 * Goes through slot 0 without an availability check, so it returns whatever CImage that cube
	 * holds, possibly null.
	 */
	public CImage getCImage() {
		return m_VoxelCubes[0].getCImage();
	}

	public CImage getCImage(int cubeId) {
		return m_VoxelCubes[cubeId].getCImage();
	}

	public CImage getDownSampledCImage(int factor) {
		return m_VoxelCubes[0].getDownSampledInstance(factor);
	}

	public CImage getScaledCImage(int factor, int interpolationType, CubeOrientation orient) {
		return m_VoxelCubes[0].getScaledInstance(factor, interpolationType, orient);
	}

	public CImage getRotatedCImage(CubeOrientation orient) {
		return m_VoxelCubes[0].getRotatedInstance(orient);
	}

	/**
	 * Ids at or beyond the slot count are ignored. For slot 0 the current superimpose group is
	 * looked up from the new image or cleared; for slot 1 the image is joined to that group,
	 * creating the group on the main image if needed, and its views are linked.
	 */
	public void setCImage(CImage cimage, int cubeId) {
		if (m_VoxelCubes.length > cubeId) {
			m_VoxelCubes[cubeId].setCImage(cimage);
			// A main image without groups leaves m_CurrentSuperimposeGroup as it was; only a null
			// image clears it.
			if (cubeId == 0) {
				if (cimage != null && cimage.hasGroups()) {
					findCurrentSuperimposeGroup(cimage);
				}
				if (cimage == null) {
					m_CurrentSuperimposeGroup = null; // clear current superimpositioning data
				}
			} else {
				// Clearing slot 1 with null changes no group membership, so a removed image stays
				// in the group until removeImageFromCurrentSuperimposeGroup runs.
				if (cimage != null) {
					if (m_CurrentSuperimposeGroup == null) {
						// insertNewImageGroupForImage stores the group through the proxy and may
						// return null on failure; in that case the following check skips the
						// membership step.
						m_CurrentSuperimposeGroup = insertNewImageGroupForImage(1,
								null, getCImage(0));
					}
					if (m_CurrentSuperimposeGroup != null
							&& !m_CurrentSuperimposeGroup.hasElement(cimage.getImageID())) {
						m_CurrentSuperimposeGroup.addNewGroupElement(cimage.getImageID());
					}
					linkSubImageViews();
				}
			}
			// Sizes only change for the second image here, so the compare slice offsets are
			// recalculated just for slot 1.
			if (cubeId > 0) {
				updateSliceOffsets();
			}
		}
	}

	/**
	 * Aligns slices across both cubes by shifting the smaller volume. Example: X sizes 512 and 400
	 * give maxSize 512, so cube 0 gets offset 0 and cube 1 gets 512 - 400 = 112. Reads
	 * m_CompareOrientations, so getCompareOrientations must have run before.
	 */
	private void updateSliceOffsets() {
		int maxSize = 0;
		for (VoxelCube c : m_VoxelCubes) {
			maxSize = Math.max(maxSize, c.getSizeX());
		}
		int i = 0;
		for (VoxelCube c : m_VoxelCubes) {
			int size = m_VoxelCubes[i].getSizeX();
			if (size < maxSize) {
				int offset = maxSize - size;
				m_CompareOrientations[i].setSliceOffset(offset);
			} else {
				m_CompareOrientations[i].setSliceOffset(0);
			}
			i++;
		}
	}

	/**
	 * The cube rescales its own data, after which its X size may differ from the other cube, so
	 * the slice offsets are recomputed.
	 */
	public void scaleData(double scale, int cubeId) {
		if (m_VoxelCubes.length > cubeId) {
			m_VoxelCubes[cubeId].scaleData(scale);
			updateSliceOffsets();
		}
	}

	/**
	 * Used to link the subimage 3D views (for superimpose) to the matching views
	 * of the main image.
	 */
	private void linkSubImageViews() {
		// Only sub-image views of view type 12 are linked, each to the first master view that
		// recognises it; master views without a match keep no sub-image view.
		if (imageAvailable(0) && imageAvailable(1)) {
			LinkedList<CView3d> masterViews = getCImage(0).getActive3DViews();
			LinkedList<CView3d> subViews = getCImage(1).getActive3DViews();

			for (CView3d subView : subViews) {
				if (subView.getViewType() == 12) {
					for (CView3d masterView : masterViews) {
						if (masterView.isSubImageViewOfThisView(subView.getView3d())) {
							masterView.setSubImageView(1, subView);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the first group of type 1 owned by the image; if reading the groups throws, the error
	 * is only logged and the previous group stays in place.
	 */
	public void findCurrentSuperimposeGroup(CImage cimage) {
		try {
			m_CurrentSuperimposeGroup = cimage.getFirstImageGroupByType(1);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("ImageController:setCImage:error getting image groups");
			RxLogWriter.LOG.error(ex);
		}

	}

	/**
	 * Negative types fall back to 1, and a null name becomes a time stamp. The group is first
	 * stored through the proxy, so the returned object carries the database id. The image then
	 * owns it and is added as its first element. Any failure is logged and yields null.
	 */
	public CImageGroup insertNewImageGroupForImage(int type, String name, CImage cimage) {
		try {
			if (type < 0) {
				type = 1;
			}
			CImageGroup cgroup = new CImageGroup(type, name == null ? RxTimeTools.getTimeStamp() : name);
			CImageGroup newImageGroup = m_ImagingProxy.upsertImageGroup(cgroup);
			RxLogWriter.LOG.error("Created new image group . ID: " + newImageGroup.getGroupId());
			cimage.addOwnedImageGroup(newImageGroup);
			newImageGroup.addNewGroupElement(cimage.getImageID());
			return newImageGroup;
		} catch (Exception ex) {
			RxLogWriter.LOG.error("ImageController:setCImage:error creating new image groups");
			RxLogWriter.LOG.error(ex);
			return null;
		}
	}

	/**
	 * Unlike insertNewImageGroupForImage, nothing is sent to the database: the group exists only
	 * in memory on the owner image, and the owner is placed at group position 0.
	 */
	public CImageGroup createNewImageGroupForImage(CImage ownerCImage, int groupType, String name) {
		CImageGroup groupOfCurrentSegment = new CImageGroup(groupType,
				name == null ? RxTimeTools.getTimeStamp() : name);
		RxLogWriter.LOG.error("Created new image group . owner segment: " + ownerCImage.getImageID());
		ownerCImage.addOwnedImageGroup(groupOfCurrentSegment);
		ImageGroupElem element = groupOfCurrentSegment.addNewGroupElement(ownerCImage.getImageID());
		element.setGroupPosition(0);
		return groupOfCurrentSegment;
	}

	public boolean masterImageHasSuperimposeGroup() {
		return m_CurrentSuperimposeGroup != null;
	}

	/**
	 * Used to retrieve a superimpose image group that has the linked image id and
	 * first image.
	 *
	 * @param imageId linked image id
	 * @return image group (if found)
	 */
	public CImageGroup findExistingSuperimposeImageGroup(int imageId) {
		// Reads slot 0 without a null check. It returns the first actively owned group that lists
		// both the main image id and the given id; a zero id on either side, or no groups, gives
		// null.
		CImage currentImg = getCImage(0);
		int currentId = currentImg.getImageID();

		LinkedList<CImageGroup> imageGroups = currentImg.getActiveImageGroupsOwned();
		if (imageId == 0 || currentId == 0 || imageGroups == null || imageGroups.isEmpty()) {
			return null;
		}
		for (CImageGroup cgroup : imageGroups) {
			if (cgroup != null && cgroup.hasElement(currentId) && cgroup.hasElement(imageId)) {
				return cgroup;
			}
		}
		return null;
	}

	/**
	 * Null means there is no current superimpose group, as opposed to a group that lists no
	 * sub-images.
	 */
	public int[] getSuperimpositionSubImageIds() {
		if (m_CurrentSuperimposeGroup == null) {
			return null;
		}
		int[] subImageIds = m_CurrentSuperimposeGroup.getSubImageIds();
		return subImageIds;
	}

	public int getCurrentSuperimposeGroupId() {
		if (m_CurrentSuperimposeGroup != null) {
			return m_CurrentSuperimposeGroup.getGroupId();
		}
		return 0;
	}

	/**
	 * Views tied to the group are removed first, while the group id is still known. The group is
	 * then marked deleted and detached from the main image. The field is cleared only if detaching
	 * does not throw, so after a failure the deleted group remains current.
	 */
	public void removeImageFromCurrentSuperimposeGroup(int imageId) {
		if (m_CurrentSuperimposeGroup != null && m_CurrentSuperimposeGroup.hasElement(imageId)) {
			int groupId = m_CurrentSuperimposeGroup.getGroupId();
			removeGroupRelatedVoxelCubeViews(groupId);
			m_CurrentSuperimposeGroup.setDeleted();
			CImage master = getCImage(0);
			try {
				if (master != null) {
					master.removeOwnedImageGroup(m_CurrentSuperimposeGroup);
				}
				m_CurrentSuperimposeGroup = null;
			} catch (Exception ex) {
				RxLogWriter.LOG.debug("ImageController:setCImage:error getting image groups");
				RxLogWriter.LOG.error(ex);
			}
		}
	}

	/**
	 * Queries every 3D CBCT image of the module's patient and drops those whose ids are loaded in
	 * slot 0 or 1; an empty slot reports -1 from getImageID. Proxy errors are logged and give
	 * whatever was collected so far, possibly an empty vector.
	 */
	public Vector<ImageInfo> getClosedImagesOfThisPatient() {
		Vector<ImageInfo> notFitted = new Vector<>();
		try {
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(m_Module.m_CPatient.getPersonID());
			imageInfo.setImageType(CImage.TYPE_CBCT);
			imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
			LinkedList<ImageInfo> imageInfos = m_Module.m_ImagingProxy.getImageInfos(imageInfo);
			int masterId = getImageID(0);
			int slaveId = getImageID(1);
			for (ImageInfo info : imageInfos) {
				int id = info.getImageID();
				if (id != masterId && id != slaveId) {
					notFitted.add(info);
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return notFitted;
	}

	/**
	 * Returns null both for an id beyond the slot count and for a slot whose cube has no data, so
	 * callers cannot tell the two apart.
	 */
	public VoxelCube getVoxelCube(int cubeId) {
		if (m_VoxelCubes.length > cubeId && m_VoxelCubes[cubeId].dataAvailable()) {
			return m_VoxelCubes[cubeId];
		}
		return null;
	}

	/**
	 * With a linked orientation, two orientations on the same cube point at each other, so changes
	 * in one can be mirrored in the other; only the first is returned.
	 */
	public CubeOrientation getNewCubeOrientation(int cubeId, boolean createLinkedOrientation) {
		if (cubeId > m_VoxelCubes.length) {
			RxLogWriter.LOG.debug("cube with cubeId " + cubeId + " is missing!");
			return null;
		} else {
			CubeOrientation orientation = new CubeOrientation(m_VoxelCubes[cubeId], 0);
			if (createLinkedOrientation) {
				CubeOrientation subOrientation = new CubeOrientation(m_VoxelCubes[cubeId], 0);
				orientation.setLinkedCubeOrientation(subOrientation);
				subOrientation.setLinkedCubeOrientation(orientation);
			}
			return orientation;
		}
	}

	/**
	 * The cube id is passed on to the orientation as well, unlike getNewCubeOrientation, which
	 * always passes 0.
	 */
	public CrossCubeOrientation getNewCrossCubeOrientation(int cubeId) {
		if (cubeId > m_VoxelCubes.length) {
			RxLogWriter.LOG.debug("cube with cubeId " + cubeId + " is missing!");
			return null;
		} else {
			CrossCubeOrientation orientation = new CrossCubeOrientation(m_VoxelCubes[cubeId], cubeId);
			return orientation;
		}
	}

	/**
	 * The first call creates one cross orientation per slot and caches them; later calls return
	 * the same array, so all callers share the same orientation objects.
	 */
	public CrossCubeOrientation[] getExplorerOrientations() {
		if (m_ExplorerOrientations == null) {
			m_ExplorerOrientations = new CrossCubeOrientation[2];
			m_ExplorerOrientations[0] = getNewCrossCubeOrientation(0);
			m_ExplorerOrientations[1] = getNewCrossCubeOrientation(1);
		}
		return m_ExplorerOrientations;
	}

	/**
	 * Only slot 0 gets a panoramic orientation, built with a linked partner orientation.
	 * getPanoramicCurves hands this element to every curve it creates.
	 */
	public CubeOrientation[] getPanoramicOrientations() {
		if (m_PanoramicOrientations == null) {
			m_PanoramicOrientations = new CubeOrientation[1];
			m_PanoramicOrientations[0] = getNewCubeOrientation(0, true);
		}
		return m_PanoramicOrientations;
	}

	public CrossCubeOrientation[] getCompareOrientations() {
		if (m_CompareOrientations == null) {
			m_CompareOrientations = new CrossCubeOrientation[2];
			m_CompareOrientations[0] = getNewCrossCubeOrientation(0);
			m_CompareOrientations[1] = getNewCrossCubeOrientation(1);
		}
		return m_CompareOrientations;
	}

	public CrossCubeOrientation[] getSurgeryOrientations() {
		if (m_SurgeryOrientations == null) {
			m_SurgeryOrientations = new CrossCubeOrientation[2];
			m_SurgeryOrientations[0] = getNewCrossCubeOrientation(0);
			m_SurgeryOrientations[1] = getNewCrossCubeOrientation(1);
		}
		return m_SurgeryOrientations;
	}

	/**
	 * Iterates the cached array directly, so getExplorerOrientations must have created it first;
	 * the same precondition holds for the three reset methods below.
	 */
	public void resetExplorerOrientations() {
		for (CubeOrientation co : m_ExplorerOrientations) {
			co.resetView(true);
		}
	}

	public void resetPanoramicOrientations() {
		for (CubeOrientation co : m_PanoramicOrientations) {
			co.resetView(true);
		}
	}

	public void resetCompareOrientations() {
		for (CubeOrientation co : m_CompareOrientations) {
			co.resetView(true);
		}
	}

	public void resetSurgeryOrientations() {
		for (CubeOrientation co : m_SurgeryOrientations) {
			co.resetView(true);
		}

	}

	public double getPixelSizeMM() {
		return m_VoxelCubes[0].getPixelSizeMM();
	}

	public int getSizeX() {
		return m_VoxelCubes[0].getSizeX();
	}

	public int getSizeY() {
		return m_VoxelCubes[0].getSizeY();
	}

	public int getSizeZ() {
		return m_VoxelCubes[0].getSizeZ();
	}

	public int getImageID() {
		return m_VoxelCubes[0].getCImage().getImageID();
	}

	public int getSizeX(int cubeId) {
		return m_VoxelCubes[cubeId].getSizeX();
	}

	public int getSizeY(int cubeId) {
		return m_VoxelCubes[cubeId].getSizeY();
	}

	public int getSizeZ(int cubeId) {
		return m_VoxelCubes[cubeId].getSizeZ();
	}

	/**
	 * -1 marks an empty slot; getClosedImagesOfThisPatient relies on this value when excluding
	 * loaded images.
	 */
	public int getImageID(int cubeId) {
		CImage cimage = m_VoxelCubes[cubeId].getCImage();
		if (cimage == null)
			return -1;
		else
			return cimage.getImageID();
	}

	public int getLevelValue() {
		return m_VoxelCubes[0].getLevelValue();
	}

	public int getWindowValue() {
		return m_VoxelCubes[0].getWindowValue();
	}

	public double getGammaValue() {
		return m_VoxelCubes[0].getGammaValue();
	}

	public int[] getRGBLookupTable() {
		return m_VoxelCubes[0].getRGBLookupTable();
	}

	public short[] getLookupTable() {
		return m_VoxelCubes[0].getLookupTable();
	}

	public VolumePosition getVolumePos() {
		return m_VoxelCubes[0].getVolumePos();
	}

	public int[] getTeethThresholdCoeff() {
		return m_VoxelCubes[0].getTeethThresholdCoeff();
	}

	public int[] getTeethRange(int teethHeightMM) {
		return m_VoxelCubes[0].getTeethRange(teethHeightMM);
	}

	public int[] getTeethRange() {
		return m_VoxelCubes[0].getTeethRange();
	}

	public int getTeethLevel() {
		return m_VoxelCubes[0].getTeethLevel();
	}

	public short[] getMIProjection(int[] threshold, int Zstart, int Zend) {
		return m_VoxelCubes[0].getMIProjection(threshold, Zstart, Zend);
	}

	public Img3DModule getModule() {
		return m_Module;
	}

	public Frame getFrame() {
		return m_Frame;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	/**
	 * Removes an imported STL model that is stored as a block of 20 image attributes. The block is
	 * chosen by the implant's library id: 0 to 4 map to 1400, 1420, 1440, 1460 and 1480, and any
	 * other id falls back to 1400. Example: id 2 covers attribute types 1440 to 1459.
	 */
	public void deleteSTLImport(ImplantModel currentImplant) {
		CImage ci = m_VoxelCubes[0].getCImage();
		LinkedList<ImageAttrib> attrs = ci.getAttributes();
		int id = currentImplant.getImplant().getImplant().getImplantLibID();
		int attrbase = 1400;
		if (id == 1)
			attrbase = 1420;
		if (id == 2)
			attrbase = 1440;
		if (id == 3)
			attrbase = 1460;
		if (id == 4)
			attrbase = 1480;
		RxLogWriter.LOG.debug("PlanController:deleteCurrentImplant:removing STL import attrs:" + id + ":" + attrbase);
		// Attributes are only marked with status 3 here, not removed, so that updateImage carries
		// the deletion to the database.
		for (ImageAttrib att : attrs) {
			if (att.getAttribType() >= attrbase && att.getAttribType() < attrbase + 20) {
				// mark the attributes of this import deleted
				att.setUpdatedBy(getUserId());
				att.setStatus(3);
			}
		}
		ci.setAttributes(attrs);
		// The binary file is keyed by the block base. The image is then sent to the proxy, and the
		// returned contents replace the local copy so attribute ids and states match the database.
		try {
			// delete file attachment (if exists in db)
			m_ImagingProxy.deleteImageSpecificBinaryFile(ci, attrbase);
			// return attachment and attached attribute to db for refresh
			CImage saved = m_ImagingProxy.updateImage(ci);
			ci.updateContents(saved);
			LinkedList<ImageAttrib> cattrs = ci.getAttributes();
			LinkedList<ImageAttrib> remove = new LinkedList<ImageAttrib>();
			// After saving, the status 3 entries that came back are stripped from the in-memory
			// list so later lookups no longer see the deleted import.
			for (ImageAttrib attr : cattrs) {
				if (attr.getStatus() == 3) {
					remove.add(attr);
				}
			}
			cattrs.removeAll(remove);
			ci.setAttributes(cattrs);
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("ImageController:deleteSTLImport:error deleting attachment");
			RxLogWriter.LOG.error(ex);
		}
	}

	/**
	 * Replaces each '[', ']', ';' and '|' with a space, e.g. "a;b|c" becomes "a b c". These are
	 * the separators used in the attribute encodings below, so sanitised ids and view names cannot
	 * split a record.
	 */
	private String replaceControlChars(String src) {
		int i = src.length();
		String des = "";
		for (int j = 0; j < i; j++) {
			if (src.charAt(j) == '[' || src.charAt(j) == ']' || src.charAt(j) == ';' || src.charAt(j) == '|') {
				des = des + ' ';
			} else {
				des = des + src.charAt(j);
			}
		}
		return des;
	}

	/**
	 * Writes one attribute of the main image, creating it with the image id and type if missing. A
	 * null int or double is stored as 0 or 0.0. A string longer than 449 characters is shortened.
	 * The attribute is then swapped into the image and true is returned; false means slot 0 has no
	 * image.
	 */
	public boolean setAttribute(int attr, Integer intval, Double doubleval, String strval) {
		CImage currentImage = m_VoxelCubes[0].getCImage();
		if (currentImage == null)
			return false;
		ImageAttrib attrib = currentImage.getAttrib(attr);
		if (attrib == null) {
			attrib = new ImageAttrib();
			attrib.setImageID(currentImage.getImageID());
			attrib.setAttribType(attr);
		}
		if (intval != null) {
			attrib.setIntValue(intval);
		} else {
			attrib.setIntValue(0);
		}
		if (doubleval != null) {
			attrib.setDoubleValue(doubleval);
		} else {
			attrib.setDoubleValue(0.0);
		}
		// Two shortening rules apply: attribute types 300 to 399 (panoramic curves) are cut at a
		// whole control point, and all other types are cut to their first 449 characters.
		if (strval != null && strval.length() > 449) {
			// attribute was too long chop the last added curve out
			if (attr >= 300 && attr < 400) {
				// The pattern treats runs of ';' as one separator, so empty fields disappear from
				// rowParts.
				Pattern p = Pattern.compile("[;]+");
				String[] rowParts = p.split(strval);
				String chopped = "";
				// Fields 0 to 6 form the curve header, and every two fields after that are one x;y
				// point. Each even index from 8 on completes a point, so strval is updated to the
				// longest prefix of whole points that fits in 450 characters. Example: if adding
				// the point ending at field 12 takes the length past 450, strval keeps the prefix
				// ending at field 10, with its trailing ';'.
				for (int i = 0; i < rowParts.length; i++) {
					if (i < 7) {
						chopped = chopped + rowParts[i] + ";";
					} else { // need to chop control points away in a pair of rows, chop everything after the last ctrl
								// point added (i+1)
						chopped = chopped + rowParts[i] + ";";
						if (i % 2 == 0) {
							if (chopped.length() <= 450) {
								strval = chopped;
							}
						}
					}
				}
			} else {
				strval = strval.substring(0, 449);
			}
		}
		attrib.setStringValue(strval);
		attrib.setUpdatedBy(getUserId());
		// replaceAttribute puts the attribute into the image, either as a new entry or in place of
		// the old one.
		currentImage.replaceAttribute(attrib);
		return true;
	}

	/**
	 * Attributes with status 3 are treated as absent, so a deleted value reads the same as one
	 * that was never set.
	 */
	protected ImageAttrib getAttrib(int attr) {
		CImage currentImage = m_VoxelCubes[0].getCImage();
		if (currentImage == null)
			return null;
		ImageAttrib attrib = currentImage.getAttrib(attr);
		if (attrib == null || attrib.getStatus() == 3)
			return null;
		else
			return attrib;
	}

	/**
	 * Event 6 carries no cube id; listeners must re-read the lookup table themselves.
	 */
	public void lookupTableChanged() {
		fireImageChangeEvent(6);
	}

	// ---------------- Views ----------------

	public LinkedList<CView3d> getViews(boolean active) {
		return getViews(0, active);
	}

	/**
	 * Returns null when the cube has no data. Otherwise it replaces the image's view list with a
	 * fresh list holding the same views. With active set, only views whose status is not 3 are
	 * returned; the full list still includes views marked for deletion, which updateImage needs to
	 * send to the database.
	 */
	public LinkedList<CView3d> getViews(int cubeId, boolean active) {
		if (!imageAvailable(cubeId))
			return null;
		LinkedList<CView3d> views = new LinkedList<>();
		// get views of the image
		LinkedList<CView3d> dbviews = getCImage(cubeId).get3DViews();
		LinkedList<CView3d> returnviews = new LinkedList<>();
		returnviews.addAll(views);
		if (dbviews != null) {
			views.addAll(dbviews);
			for (CView3d dbview : dbviews) {
				if (dbview.getStatus() != 3) {
					returnviews.add(dbview);
				}
			}
		}
		getCImage(cubeId).set3DViews(views);
		if (active)
			return returnviews;
		else
			return views;
	}

	// ---------------- Database Actions ----------------

	/**
	 * Used to handle database updating for the new 3d views...
	 */
	public void updateCurrentImage() {
		// Saves the main image only when its info status is 1 and its type is not 8. The main
		// image is written first; then the sub-image views hanging off its views are stored on
		// slot 1 and that image is saved if dirty; finally every PROFACE surface model overlay is
		// written through updateOverlay. Any failure is logged and shown in an error dialog.
		try {
			CImage currentImage = getCImage(0);
			if (currentImage != null && currentImage.getImageInfo().getStatus() == 1
					&& currentImage.getImageType() != 8) {
				// first make sure the image is updated to the database
				CImage updatedImg = updateImage(m_Module, currentImage);

				// updateImage returns null when nothing was dirty; the local image then stands in
				// so its views can still be scanned for sub-image views.
				if (updatedImg != null) {
					currentImage.updateContents(updatedImg);
				} else {
					updatedImg = currentImage;
				}

				// then take care of the subimage views
				CImage currentSubImage = getCImage(1);
				if (currentSubImage != null) {
					LinkedList<CView3d> views = updatedImg.get3DViews();

					LinkedList<CView3d> subImageViews = new LinkedList<>();
					if (views != null) {
						for (CView3d view : views) {
							if (view.hasSubImageViews(1)) {
								CView3d subImgView = view.getSubImageView(1);
								subImageViews.add(subImgView);
							}
						}
					}
					if (!subImageViews.isEmpty()) {
						storeViews(1, subImageViews, false);
					}
					// Re-read because storeViews just replaced the slot 1 image's view list, which
					// makes it dirty and due for saving.
					currentSubImage = getCImage(1);
					if (currentSubImage.isDirty()) {
						CImage updatedSubImg = updateImage(m_Module, currentSubImage);
						currentSubImage.updateContents(updatedSubImg);
					}
				} else {
					RxLogWriter.LOG.error("currentSubImage == null");
				}
				// Each overlay is sent as an update of itself: the copy becomes the new state and
				// the original is passed as the old one.
				if (m_Module.getSurfaceController() != null) {
					ArrayList<SurfaceModel> surfaceModels = m_Module.getSurfaceController().getSurfaceModels();
					if (surfaceModels != null) {
						for (SurfaceModel surfaceModel : surfaceModels) {
							if (surfaceModel.getType().equals(SurfaceModel.SurfaceType.PROFACE) &&
									surfaceModel.getOverlay() != null) {
								Overlay newOverlay = new Overlay(surfaceModel.getOverlay());
								newOverlay = updateOverlay(surfaceModel.getOverlay(), newOverlay);
							}
						}
					}
				}
			}
		} catch (Throwable e) {

			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_UPDATE_IMAGE + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(m_Module, msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Does nothing and returns null unless the image is dirty. Otherwise it saves a stripped copy:
	 * the pixel data is dropped, the calculated attributes are marked deleted, a missing view
	 * gamma is set to 1.0, and overlays that are not dirty are left out of the request. The result
	 * is merged back into cimage, and the copy is returned even if saving failed.
	 */
	public CImage updateImage(Component component, CImage cimage) {
		if (cimage.isDirty()) {
			// The copy gets its contents from cimage and then loses its image data, so the request
			// does not carry voxel data and cimage keeps its own.
			CImage savedImage = new CImage(cimage.getImageInfo(), null);
			savedImage.updateContents(cimage);
			savedImage.resetImageData();
			try {
				// delete all values that are calculated rather than saved
				LinkedList<ImageAttrib> attrs = savedImage.getAttributes();
				for (ImageAttrib attr : attrs) {
					if (attr.getAttribType() == 211
							|| attr.getAttribType() == 212
							|| (attr.getAttribType() >= 400
									&& attr.getAttribType() <= 599)) {
						attr.setStatus(3);
					}
				}
				savedImage.setAttributes(attrs);
				LinkedList<CView3d> views = savedImage.get3DViews();
				if (views != null) {
					for (CView3d view : views) {
						if (view.getViewGamma() < 0.01) {
							RxLogWriter.LOG.debug("Img3DModule:updateImage:view gamma not set");
							view.setViewGamma(1.0);
						}
					}
				}
				savedImage.set3DViews(views);
				// Overlays that are not dirty are removed from the copy's list and kept aside, so
				// only changed surface models are sent.
				LinkedList<CSurfaceOverlay> cleanSurfaceoverlays = new LinkedList<>();
				LinkedList<CSurfaceOverlay> surfaceoverlays = savedImage.getCSurfaceOverlays();
				if (surfaceoverlays != null && !surfaceoverlays.isEmpty()) {
					Iterator<CSurfaceOverlay> iter = surfaceoverlays.iterator();
					while (iter.hasNext()) {
						CSurfaceOverlay surf = iter.next();
						if (!surf.isDirty()) { // not dirty -> not sent for update
							cleanSurfaceoverlays.add(surf);
							iter.remove();
						}
					}
				}
				// Without a database connection the prepared copy itself becomes the result and is
				// still merged into cimage below.
				if (DBConnection()) {
					savedImage = m_ImagingProxy.updateImage(getUserId(), savedImage);
				}
				// return previously ignored "clean" models back to dirty images model
				if (!cleanSurfaceoverlays.isEmpty()) {
					// get clean returned models
					surfaceoverlays = savedImage.getCSurfaceOverlays();
					// add them to dirty again
					surfaceoverlays.addAll(cleanSurfaceoverlays);
				}
				// Merging happens only on success; on an exception cimage keeps its dirty state,
				// and the dialog names the component given by the caller.
				cimage.updateContents(savedImage);
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = ResImg.E_UPDATE_IMAGE + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(component, msg, ResImg.E_UPDATE_IMAGE, JOptionPane.ERROR_MESSAGE);
			}
			return savedImage;
		}
		return null;
	}

	public void selectJawTrackingModule() {
		m_Module.selectJawTrackingModule();
	}

	public void selectSurgeryModule() {
		m_Module.selectSurgeryModule();
	}

	/**
	 * Stores the list as the cube's whole view list after raising any gamma of 0.01 or less to
	 * 1.0. The list is ignored when the slot holds no image, but event 1 is still fired when
	 * requested.
	 */
	public void storeViews(int cubeId, LinkedList<CView3d> views, boolean fireChangeEvent) {
		if (m_VoxelCubes[cubeId].getCImage() != null) {
			for (CView3d view : views) {
				if (view.getViewGamma() <= 0.01) {
					view.setViewGamma(1.0);
				}
			}
			m_VoxelCubes[cubeId].getCImage().set3DViews(views);
		}
		if (fireChangeEvent) {
			fireImageChangeEvent(1);
		}
	}

	/**
	 * For view types 2, 3, 5, 6, 11 and 14, an existing view with the same type and group is
	 * replaced. Stored copies (non-zero view id) are marked status 3 and kept so the deletion
	 * reaches the database, unsaved ones are dropped, and their stored sub-views are also marked.
	 * For these types no change event is fired.
	 */
	public void addVoxelCubeView(int cubeId, CView3d newView, int id) {
		if (!imageAvailable(cubeId))
			return;
		LinkedList<CView3d> views = getViews(cubeId, false);
		boolean fire = true;
		LinkedList<CView3d> newviews = new LinkedList<>();
		if (id == 2 || id == 3 || id == 5
				|| id == 6 || id == 11
				|| id == 14) {
			fire = false;
			for (CView3d view : views) {
				if (view.getViewType() == id && view.getGroupID() == newView.getGroupID()) {
					// this one is to be replaced
					if (view.getViewID() != 0) {
						view.setStatus(3);
						newviews.add(view);
					}
					LinkedList<CView3d> subviews = view.getSubViews();
					if (subviews != null) {
						for (CView3d sub : subviews) {
							if (sub.getViewID() != 0) {
								sub.setStatus(3);
							}
						}
					}
				} else {
					newviews.add(view);
				}
			}
			views = newviews;
		}
		// The name is sanitised before storing because view names are split on ':' elsewhere, and
		// view names share the separators used in attribute encodings.
		String name = newView.getViewName();
		newView.setViewName(replaceControlChars(name));
		newView.getView3d().setUpdatedBy(getUserId());
		views.add(newView);
		storeViews(cubeId, views, fire);
	}

	/**
	 * Every view whose name matches is marked status 3, not only the first; for type 4 views the
	 * attached annotation is deleted too. Event 1 fires even when nothing matched.
	 */
	public void removeVoxelCubeView(int cubeId, String name) {
		if (!imageAvailable())
			return;
		CImage cimage = getCImage();
		LinkedList<CView3d> views = getViews(false);
		for (CView3d view : views) {
			if (view != null && view.getViewName() != null && view.getViewName().equals(name)) {
				if (view.getViewType() == 4) {
					cimage.deleteViewAnnotation(view);
				}
				view.setStatus(3);
			}
		}
		storeViews(0, views, true);
	}

	/**
	 * Same as removeVoxelCubeView, but it matches any of the given names against the main image.
	 */
	public void removeVoxelCubeViews(Vector<String> viewNames) {
		if (!imageAvailable(0))
			return;
		CImage cimage = getCImage(0);
		LinkedList<CView3d> views = getViews(false);
		for (CView3d view : views) {
			if (view != null && view.getViewName() != null && viewNames.contains(view.getViewName())) {
				if (view.getViewType() == 4) {
					cimage.deleteViewAnnotation(view);
				}
				view.setStatus(3);
			}
		}
		storeViews(0, views, true);
	}

	/**
	 * Panorama-linked views carry the panorama id inside ':'-separated names: at index 2 for types
	 * 1, 3 and 5, and at index 3 for type 4. Example: a type 1 view named "x:y:P1" matches
	 * panoramaId "P1". Views are only marked status 3, and event 1 fires only if one matched.
	 */
	public void removePanoramaRelatedVoxelCubeViews(String panoramaId) {
		if (imageAvailable()) {
			CImage cimage = getCImage();
			LinkedList<CView3d> views = getViews(false);
			boolean updates = false;
			for (CView3d view : views) {
				int type = view.getViewType();
				String name = view.getViewName();
				// Names without ':' can never hold a panorama id, so they are skipped before
				// splitting.
				if (name != null && name.contains(":")) {
					if (type == 1) {
						String[] sp = name.split(":");
						if (sp.length > 2 && sp[2].equals(panoramaId)) {
							view.setStatus(3);
							RxLogWriter.LOG.debug("deleted " + name);
							updates = true;
						}
					} else if (type == 4) {
						String[] sp = name.split(":");
						if (sp.length > 3 && sp[3].equals(panoramaId)) {
							if (view.getViewType() == 4) {
								cimage.deleteViewAnnotation(view);
							}
							view.setStatus(3);
							RxLogWriter.LOG.debug("deleted " + name);
							updates = true;
						}
					} else if (type == 3) {
						String[] sp = name.split(":");
						if (sp.length > 2 && sp[2].equals(panoramaId)) {
							view.setStatus(3);
							RxLogWriter.LOG.debug("deleted " + name);
							updates = true;
						}
					} else if (type == 5) {
						String[] sp = name.split(":");
						if (sp.length > 2 && sp[2].equals(panoramaId)) {
							view.setStatus(3);
							RxLogWriter.LOG.debug("deleted " + name);
							updates = true;
						}
					}
				}
			}
			if (updates) {
				storeViews(0, views, true);
			}
		}
	}

	/**
	 * Views of the given group are dropped from the list unless they are already stored, in which
	 * case they are marked deleted and kept so the deletion can be saved. A group id of 0 or less
	 * never matches because grpId must be positive. Event 1 fires in every case.
	 */
	public void removeGroupRelatedVoxelCubeViews(int groupId) {
		if (imageAvailable()) {
			CImage cimage = getCImage();
			LinkedList<CView3d> views = getViews(false);
			LinkedList<CView3d> newviews = new LinkedList<>();
			for (CView3d view : views) {
				int type = view.getViewType();
				String name = view.getViewName();
				int grpId = view.getGroupID();
				if (grpId > 0 && grpId == groupId) {
					if (type == 4) {
						// For type 4 views the linked annotation is deleted along with the view.
						if (view.storedToDB()) {
							view.setDeleted();
							cimage.deleteViewAnnotation(view);
							RxLogWriter.LOG.debug("deleted " + name);
							newviews.add(view);
						}
					} else if (view.storedToDB()) {
						view.setDeleted();
						RxLogWriter.LOG.debug("deleted " + name);
						newviews.add(view);
					}
				} else {
					newviews.add(view);
				}
			}
			storeViews(0, newviews, true);
		}
	}

	// ---------------- Annotations ----------------

	public void updateAnnotation(CAnnotation newCannotation, int annoNumber) {
		// Forwards to the main image without checks, so slot 0 must hold an image.
		m_VoxelCubes[0].getCImage().updateAnnotation(newCannotation, annoNumber);
	}

	/**
	 * The annotation is removed by its number; a null annotation or missing image is ignored.
	 */
	public void deleteAnnotation(CAnnotation annotation) {
		if (imageAvailable() && annotation != null) {
			m_VoxelCubes[0].getCImage().deleteAnnotation(annotation.getAnnotationNumber());
		}
	}

	// ---------------- Attribute Methods ----------------

	public void setThicknessInVoxels(int thickness) {
		// Event 7 fires after the attribute is written, so listeners reading getThickness see the
		// new value.
		setAttribute(206, thickness, null, null);
		fireImageChangeEvent(7);
	}

	/**
	 * A missing or negative value reads as 2 and zero reads as 1, so the thickness returned is
	 * always at least 1.
	 */
	public int getThickness() {
		ImageAttrib attrib = getAttrib(206);
		if (attrib == null)
			return 2;
		int val = attrib.getIntValue();
		if (val < 0)
			return 2;
		else if (val == 0)
			return 1;
		else
			return val;
	}

	/**
	 * Stored as an attribute without firing any event.
	 */
	public void setCurrentPanoramic(int val) {
		setAttribute(203, val, null, null);
	}

	// ---------------- Rendering ----------------

	public int getVoxelCubeWindow() {
		return m_VoxelCubes[0].getWindowValue();
	}

	public int getVoxelCubeLevel() {
		return m_VoxelCubes[0].getLevelValue();
	}

	public double getVoxelCubeGamma() {
		return m_VoxelCubes[0].getGammaValue();
	}

	public int[] getVoxelCubeTeethRange() {
		return m_VoxelCubes[0].getTeethRange();
	}

	/**
	 * Window and level come from the local settings with global fallbacks, sharpen from the local
	 * settings. The lookup table is rebuilt after the gamma reset so the new gamma takes effect,
	 * and event 6 is fired.
	 */
	public void setDefaultLevels() {
		int window = getDefaultWindow();
		int level = getDefaultLevel();
		m_Sharpen = getDefaultSharpen();

		m_VoxelCubes[0].setDefaultGamma();
		m_VoxelCubes[0].updateLookupTable(window, level);
		lookupTableChanged();
	}

	/**
	 * Unlike setDefaultLevels, these overloads fire no event; callers use lookupTableChanged to
	 * notify listeners.
	 */
	public void updateLookupTable(int windowWidth, int windowCenter) {
		m_VoxelCubes[0].updateLookupTable(windowWidth, windowCenter);
	}

	public void updateLookupTable(int min, int max, double gamma) {
		m_VoxelCubes[0].updateLookupTable(min, max, gamma);
	}

	public void setTransparency(int val) {
		m_Transparency = val;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	public void setMinThreshold(int val) {
		m_MinThreshold = val;
	}

	public int getMinThreshold() {
		return m_MinThreshold;
	}

	public void setSharpen(int val) {
		m_Sharpen = val;
	}

	public int getSharpen() {
		return m_Sharpen;
	}

	public void setGammaValue(double gamma) {
		m_VoxelCubes[0].setGammaValue(gamma);
	}

	// ---------------- Rendering ----------------

	public void setRendThreshold(int cubeId, int val) {
		// Indexed by cube id without a range check; only 0 and 1 exist.
		m_RendThreshold[cubeId] = val;
	}

	public int getRendThreshold(int cubeId) {
		return m_RendThreshold[cubeId];
	}

	public void setRendTransparency(int cubeId, int transparency) {
		m_RendTransparency[cubeId] = transparency;
	}

	public int getRendTransparency(int cubeId) {
		return m_RendTransparency[cubeId];
	}

	public void setRendMode(int mode) {
		m_RendMode = mode;
	}

	public int getRendMode() {
		return m_RendMode;
	}

	public void setRendBrightness(int val) {
		// Each brightness, contrast or gamma setter rebuilds the render lookup table at once, so
		// getRendLookupTable always reflects the latest values.
		m_RendBrightness = val;
		updateRendLookupTable();
	}

	public int getRendBrightness() {
		return m_RendBrightness;
	}

	public void setRendContrast(int val) {
		m_RendContrast = val;
		updateRendLookupTable();
	}

	public int getRendContrast() {
		return m_RendContrast;
	}

	public double getRendGamma() {
		return m_RendGamma;
	}

	public void setRendGamma(double val) {
		m_RendGamma = val;
		updateRendLookupTable();
	}

	/**
	 * Builds the table on first use, which covers callers that read it before any setter ran.
	 */
	public short[] getRendLookupTable() {
		if (m_RendLookupTable == null) {
			updateRendLookupTable();
		}
		return m_RendLookupTable;
	}

	/**
	 * The table has 4096 entries and is filled by VoxelCube.calcLut16 with maximum output 4095
	 * over the window [brightness - contrast/2, brightness + contrast/2]. Example: brightness 2048
	 * and contrast 2048 give the window 1024 to 3072, with m_RendGamma shaping the curve in
	 * between.
	 */
	protected void updateRendLookupTable() {
		int max = 4096;
		double scale = 0.06227106227106227;
		if (m_RendLookupTable == null) {
			m_RendLookupTable = new short[4096];
		}
		int minval = m_RendBrightness - m_RendContrast / 2;
		int maxval = m_RendBrightness + m_RendContrast / 2;
		VoxelCube.calcLut16(m_RendLookupTable, 4095, true, minval, maxval, m_RendGamma);
	}

	public void setRendRotation(double rotation) {
		m_RendRotation = rotation;
	}

	public double getRendRotation() {
		return m_RendRotation;
	}

	public void setRendTilt(double tilt) {
		m_RendTilt = tilt;
	}

	public double getRendTilt() {
		return m_RendTilt;
	}

	public void setRendRoll(double roll) {
		m_RendRoll = roll;
	}

	public double getRendRoll() {
		return m_RendRoll;
	}

	public void setRendCut(double translation) {
		m_RendCut = translation;
	}

	public double getRendCut() {
		return m_RendCut;
	}

	public void setRendScale(double rotation) {
		m_RendScale = rotation;
	}

	public double getRendScale() {
		return m_RendScale;
	}

	public void setRendTranslation(Vector3d vec) {
		m_RendTranslation = vec;
	}

	public Vector3d getRendTranslation() {
		return m_RendTranslation;
	}

	/**
	 * Captures the per-cube threshold and transparency of the given cube, the shared brightness,
	 * contrast, gamma and mode, and, when an image is loaded, the image's pseudo colors and
	 * points.
	 */
	public void saveCurrentRendValues(int cubeId) {
		m_SavedRendThreshold = m_RendThreshold[cubeId];
		m_SavedRendTransparency = m_RendTransparency[cubeId];
		m_SavedRendBrightness = m_RendBrightness;
		m_SavedRendContrast = m_RendContrast;
		m_SavedRendGamma = m_RendGamma;
		m_SavedRendMode = m_RendMode;
		if (imageAvailable()) {
			m_SavedPseudoColors = getCImage().getPseudoColors();
			m_SavedPseudoPoints = getCImage().getPseudoPoints();
		}
	}

	/**
	 * Copies the snapshot back into the given cube slot. If pseudo colors were saved they are put
	 * back on the image and, for a non-null panel, expanded into a 256-entry color table. The
	 * render lookup table is rebuilt last so it uses the restored values.
	 */
	public void restoreSavedRendValuesForPanel(int cubeId, RendererPanelRT panel) {
		m_RendThreshold[cubeId] = m_SavedRendThreshold;
		m_RendTransparency[cubeId] = m_SavedRendTransparency;
		m_RendBrightness = m_SavedRendBrightness;
		m_RendContrast = m_SavedRendContrast;
		m_RendGamma = m_SavedRendGamma;
		m_RendMode = m_SavedRendMode;
		if (m_SavedPseudoColors != null && m_SavedPseudoPoints != null) {
			if (imageAvailable()) {
				getCImage().setPseudoColors(m_SavedPseudoColors);
				getCImage().setPseudoPoints(m_SavedPseudoPoints);
			}
			if (panel != null && m_SavedPseudoColors != null) {
				int[] lut = new int[256];
				Lut.calculatePseudoLUT(lut, m_SavedPseudoPoints, m_SavedPseudoColors);
				panel.setColorLookupTable(lut);
			}
		}
		updateRendLookupTable();
	}

	/**
	 * Takes the values from the default preset, or the built-in constants if there is none, and
	 * then resets the view geometry; the geometry reset applies in both cases.
	 */
	public void setDefaultRendValues(int cubeId) {
		RendPreset preset = RendOptions.getDefaultPreset();
		if (preset == null) {
			m_RendThreshold[cubeId] = 1250;
			m_RendTransparency[cubeId] = 2;
			m_RendBrightness = 2048;
			m_RendContrast = 2048;
			m_RendGamma = 1.0;
			m_RendMode = 2;
			updateRendLookupTable();
		} else {
			m_RendThreshold[cubeId] = preset.getThreshold();
			m_RendTransparency[cubeId] = preset.getTransparency();
			m_RendBrightness = preset.getBrightness();
			m_RendContrast = preset.getContrast();
			m_RendGamma = preset.getGamma();
			m_RendMode = preset.getMode();
			updateRendLookupTable();
		}
		// Rotation -PI/2 and cut -0.8 are the reset values; the field initialisers use 0 and -0.4.
		m_RendRotation = -Math.PI / 2;
		m_RendTilt = 0;
		m_RendRoll = 0;
		m_RendCut = -0.8;
		m_RendScale = 1.0;
		m_RendTranslation = new Vector3d();
	}

	// ---------------- Range Methods ----------------

	public boolean setDataRange(int minZ, int maxZ) {
		// Always returns true because the results of both setAttribute calls are ignored.
		setAttribute(200, minZ, null, null);
		setAttribute(201, maxZ, null, null);
		return true;
	}

	/**
	 * Null when there is no image or when either bound is missing or negative; otherwise it
	 * returns {min, max}.
	 */
	public int[] getDataRange() {
		CImage currentImage = m_VoxelCubes[0].getCImage();
		if (currentImage == null)
			return null;
		ImageAttrib attribmin = currentImage.getAttrib(CImage.AT_3D_RANGE_MINZ);
		if (attribmin == null || attribmin.getIntValue() < 0)
			return null;
		ImageAttrib attribmax = currentImage.getAttrib(CImage.AT_3D_RANGE_MAXZ);
		if (attribmax == null || attribmax.getIntValue() < 0)
			return null;
		return new int[] { attribmin.getIntValue(), attribmax.getIntValue() };
	}

	// ---------------- Data Actions ----------------

	public int getHU3x3(Point3d pnt, Object dir) {
		return m_VoxelCubes[0].getHU3x3(pnt, dir);
	}

	/**
	 * Cube 1 is used only when asked for and loaded; any other id, or an empty slot 1, falls back
	 * to the main cube.
	 */
	public int getHU3x3(int cubeId, Point3d pnt, Object dir) {
		if (cubeId == 1 && m_VoxelCubes[1].dataAvailable()) {
			return m_VoxelCubes[1].getHU3x3(pnt, dir);
		}
		return m_VoxelCubes[0].getHU3x3(pnt, dir);
	}

	public double[] getRectangularHU(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
		return m_VoxelCubes[0].getRectangularHU(corner, wDir, hDir, width, height);
	}

	public double getRectangularHUStd(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height,
			double mean) {
		return m_VoxelCubes[0].getRectangularHUStd(corner, wDir, hDir, width, height, mean);
	}

	public double[] getEllipticalHU(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
		return m_VoxelCubes[0].getEllipticalHU(corner, wDir, hDir, width, height);
	}

	public double getEllipticalHUStd(RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height,
			double mean) {
		return m_VoxelCubes[0].getEllipticalHUStd(corner, wDir, hDir, width, height, mean);
	}

	public int getHUSumOfDisk(RxVector3 center, RxVector3 dir, double start, double stop) {
		return m_VoxelCubes[0].getHUSumOfDisk(center, dir, start, stop);
	}

	public int getHUStdSumOfDisk(RxVector3 center, RxVector3 dir, double start, double stop, double mean) {
		return m_VoxelCubes[0].getHUStdSumOfDisk(center, dir, start, stop, mean);
	}

	public void getSlicePixels(int cubeId, Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d,
			int slice, RxVector3 offset, int[] pixels, boolean interp, boolean add) {

		// Same fallback as getHU3x3: an empty slot 1 or any other id renders from slot 0.
		if (cubeId == 1 && m_VoxelCubes[1].dataAvailable()) {
			m_VoxelCubes[1].getSlicePixels(dir, orient, w, wdir, h, hdir, d, slice, offset, pixels, interp, add);
		} else {
			m_VoxelCubes[0].getSlicePixels(dir, orient, w, wdir, h, hdir, d, slice, offset, pixels, interp, add);
		}
	}

	public void getSlicePixels(short[] pixels, int w, int h, RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp) {
		m_VoxelCubes[0].getSlicePixels(pixels, w, h, uc, uw, uh, interp);
	}

	public void getSlicePixels(int[] pixels, int w, int h, RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp,
			boolean add) {
		m_VoxelCubes[0].getSlicePixels(pixels, w, h, uc, uw, uh, interp, add);
	}

	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts, int minZ, int maxZ,
			int thickness, boolean interp, short[] pixels) {
		// Passes render mode 0 and parameter 0 to the cube.
		return m_VoxelCubes[0].getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness, interp, 0, 0, pixels);
	}

	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts, int minZ, int maxZ,
			int thickness, boolean interp, int renderMode, int renderModeParam1, short[] pixels) {
		return m_VoxelCubes[0].getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness, interp, renderMode,
				renderModeParam1,
				pixels);
	}

	// ---------------- Panoramic Methods ----------------

	public boolean setPanoramicCurves(LinkedList<PanoramicCurve> curves) {
		// Each curve becomes one ';'-separated string in attribute 300 + n: id with a trailing
		// '.', thickness, spline count, spline distance, Catmull division, section distance,
		// section width, then x;y per control point. At most 99 curves are written, and the
		// attribute after the last one is cleared so that reading stops there. The return value is
		// that final write's result.
		String coded = "";
		int count = 0;
		for (PanoramicCurve curve : curves) {
			coded = "";
			// The trailing '.' marks a record as using millimetre values; getPanoramicCurves uses
			// it to tell these apart from older records in pixel units.
			String id = curve.getId() + ".";
			id = replaceControlChars(id);
			double thickness = curve.getThickness();
			int splinecnt = curve.getSplineCount();
			double splinedistance = curve.getSplineDistance();
			int catmulldivision = curve.getCatmullDivision();
			double sectionwidth = curve.getSectionWidth();
			double sectiondistance = curve.getSectionDistance();
			LinkedList<Point> points = curve.getMiddleCtrlPoints();
			coded = coded + id + ';';
			coded = coded + thickness + ';';
			coded = coded + splinecnt + ';';
			coded = coded + splinedistance + ';';
			coded = coded + catmulldivision + ';';
			coded = coded + sectiondistance + ';';
			coded = coded + sectionwidth + ';';
			for (Point p : points) {
				coded = coded + p.x + ';' + p.y + ';';
			}
			// Drops the final ';' left by the point loop.
			coded = coded.substring(0, coded.length() - 1);
			setAttribute(300 + count, null, null, coded);
			// The counter moves past the attribute just written, so after 99 curves the terminator
			// goes to 399.
			if (++count >= 99) {
				RxLogWriter.LOG.debug("Img3DModule:setPanoramicCurves:Too many curves!");
				break;
			}
		}
		return setAttribute(300 + count, null, null, null);
	}

	/**
	 * Reads attributes 300, 301 and so on until one is missing or blank, joins them with '|' and
	 * rebuilds one PanoramicCurve per record. Records with 7 or fewer fields are logged and
	 * skipped. Returns an empty list when there is no image or attribute 300 is blank.
	 */
	public LinkedList<PanoramicCurve> getPanoramicCurves() {
		LinkedList<PanoramicCurve> curves = new LinkedList<>();
		CImage currentImage = m_VoxelCubes[0].getCImage();
		if (currentImage == null)
			return curves;
		ImageAttrib attrib = currentImage.getAttrib(300);
		if (attrib == null || attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1) {
			return curves;
		}
		// The '|' added after each attribute makes the join unambiguous; the last one is cut off
		// below before splitting.
		String coded = attrib.getStringValue() + "|";
		int count = 1;
		do {
			if ((attrib = currentImage.getAttrib(300 + count)) == null
					|| (attrib.getStringValue() == null || attrib.getStringValue().trim().length() < 1)) {
				break;
			} else {
				coded = coded + attrib.getStringValue() + "|";
				count++;
			}
		} while (attrib != null && count < 100);
		coded = coded.substring(0, coded.length() - 1);
		// split different curves
		String[] codedcurves = coded.split("\\|");
		// Starts by assuming pixel units. A record whose id ends with '.' switches to millimetres,
		// and its thickness and section values are then used as stored instead of being multiplied
		// by the pixel size.
		boolean deprecated = true; // old pan import versions used pixel coordinates instead of real mm measures
		double pixelSize = currentImage.getPixelSize_mm();
		for (String codedcurve : codedcurves) {
			String[] parts = codedcurve.split(";");
			if (parts.length > 7) {
				String id = parts[0];
				if (id.endsWith(".")) { // new curves have "." in the end, to mark naming
					deprecated = false;
					id = id.substring(0, id.indexOf("."));
				}
				boolean bStandard = false;
				// An id containing "Standard" makes the curve a standard curve.
				if (id.contains("Standard")) {
					bStandard = true;
				}
				PanoramicCurve newcurve = new PanoramicCurve(id, bStandard, pixelSize, m_PanoramicOrientations[0]);
				double tmp1 = Double.parseDouble(parts[1]);
				if (deprecated)
					tmp1 *= pixelSize;
				newcurve.setThickness(tmp1);
				int splinecnt = Integer.parseInt(parts[2]);// currently not in use
				double splinedistance = Double.parseDouble(parts[3]);
				newcurve.setSplineDistance(splinedistance);
				newcurve.setCatmullDivision(Integer.parseInt(parts[4]));
				tmp1 = Double.parseDouble(parts[5]);
				double tmp2 = Double.parseDouble(parts[6]);
				if (deprecated) { // multiply by pixel size to have mm measurements, not pixel
					tmp1 *= pixelSize;
					tmp2 *= pixelSize;
				}
				// this is a precaution to prevent loading curves with zero section width (width<=0)
				if (tmp2 <= 0) {
					double defaultSecWidth = getSizeZ() * getPixelSizeMM();
					tmp2 = defaultSecWidth;
				}
				newcurve.setSectionParameters(tmp1, tmp2);
				LinkedList<Point> points = new LinkedList<>();
				// Points start at field 7 and come in x;y pairs.
				for (int i = 7; i < parts.length; i = i + 2) {
					Point p = new Point(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1]));
					points.add(p);
				}
				int last = points.size() - 1;
				// If the first control point has a larger x than the last, the list is reversed so
				// curves always run left to right; the ordering is restored from a copy because
				// points is overwritten while iterating.
				if (points.get(0).getX() > points.get(last).getX()) {
					RxLogWriter.LOG.debug("ImageController - Flipping panoramic curve on import");
					// reverse the control point order in x dimension
					Object[] ctrlArray = points.toArray();
					for (int i = 0; i < ctrlArray.length; i++) {
						points.set(i, (Point) ctrlArray[last - i]);
					}
				}
				newcurve.createPanoramicCurve(points);
				curves.add(newcurve);
			} else {
				RxLogWriter.LOG.debug("Img3DModule:getPanoramicCurves:illegal curve attribute:" + codedcurve);
			}
		}
		return curves;
	}

	/**
	 * Builds spline models from annotations of types 13 and 80 that do not have status 3 and have
	 * vertices, keyed by each annotation's view id. Vertices and size are stored in thousandths,
	 * so they are divided by 1000; type 80 sets the model's last constructor flag. Errors are
	 * logged and the models built so far are returned.
	 */
	public HashMap<Integer, SplineModel> getNerves() {
		HashMap<Integer, SplineModel> nerves = new HashMap<>();
		if (m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null
				|| m_VoxelCubes[0].getCImage().getCAnnotations() == null) {
			return nerves;
		}
		try {
			for (CAnnotation anno : m_VoxelCubes[0].getCImage().getCAnnotations()) {
				if (((anno.getAnnotation().getAnnotationType() == 13)
						|| (anno.getAnnotation().getAnnotationType() == 80))
						&& anno.getStatus() != 3) {
					int id = anno.getAnnotation().getViewID();
					if (anno.getVertices() != null) {
						SplineModel sm = new SplineModel(id, anno.getAnnotation().getAnnotationSize() / 1000f,
								anno.getColor(), m_VoxelCubes[0].getCImage().getPixelSize_mm(), true,
								anno.getAnnotation().getAnnotationType() == 80);
						// Data dimensions are set before the points are added and
						// calculateCoordinates runs, so the rotation-aware coordinates are
						// computed for the current volume.
						sm.setDataDimensions(m_VoxelCubes[0].getSizeX(), m_VoxelCubes[0].getSizeY(),
								m_VoxelCubes[0].getSizeZ());
						for (AnnotationVertex vert : anno.getVertices()) {
							sm.add(new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0,
									vert.getZ() / 1000.0));
						}
						sm.setName(anno.getText());
						sm.calculateCoordinates(); // calculate coordinates with rotations
						nerves.put(id, sm);
					}
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return nerves;
	}

	/**
	 * Replaces all nerve annotations of the main image. Existing type 13 and 80 annotations with
	 * an id are marked status 3 and kept so the deletion is stored, while unsaved ones are
	 * dropped. Each model then becomes a new annotation.
	 */
	public void setNerves(HashMap<Integer, SplineModel> nerves) {
		if (m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null) {
			return;
		}
		int imageid = m_VoxelCubes[0].getCImage().getImageID();
		LinkedList<CAnnotation> newannos = new LinkedList<>();
		if (m_VoxelCubes[0].getCImage().getCAnnotations() != null) {
			for (CAnnotation anno : m_VoxelCubes[0].getCImage().getCAnnotations()) {
				if ((anno.getAnnotation().getAnnotationType() == 13)
						|| (anno.getAnnotation().getAnnotationType() == 80)) {
					if (anno.getAnnotation().getAnnotationID() != 0) {
						anno.getAnnotation().setStatus(3);
						newannos.add(anno);
					}
				} else {
					newannos.add(anno);
				}
			}
		}
		m_VoxelCubes[0].getCImage().setCAnnotations(newannos);
		for (SplineModel sm : nerves.values()) {
			CAnnotation nerve = new CAnnotation(imageid,
					sm.isEndoNerve() ? 80 : 13);
			LinkedList<Point3d> points = sm.getCtrlPoints();
			for (Point3d point : points) {
				// Inverse of the scaling in getNerves: millimetres times 1000, truncated by the
				// int cast, so 12.3456 is stored as 12345.
				nerve.addVertex((int) (point.x * 1000.0), (int) (point.y * 1000.0), (int) (point.z * 1000.0));
			}
			nerve.setColor(sm.getColor());
			nerve.setText(sm.getName());
			nerve.getAnnotation().setViewID(sm.getId());
			// Diameter uses the same thousandths encoding, e.g. 2.5 mm is stored as 2500, which
			// getNerves divides back by 1000.
			nerve.getAnnotation().setAnnotationSize((int) (sm.getDiameter_mm() * 1000f));
			m_VoxelCubes[0].getCImage().addAnnotation(nerve);
		}
	}

	// ---------------- Database Actions ----------------

	public void addAnnotation(CAnnotation cannotation) {
		// The user id is stamped before the annotation is added, so the saved record shows who
		// made it.
		cannotation.getAnnotation().setUpdatedBy(getUserId());
		m_VoxelCubes[0].getCImage().addAnnotation(cannotation);
	}

	public LinkedList<CAnnotation> getCAnnotations() {
		return m_VoxelCubes[0].getCImage().getActiveCAnnotations();
	}

	/**
	 * With a database connection the overlay is bound to the main image's id and stamped with the
	 * user. It is added to the image in every case, and getCImage() is not null-checked at this
	 * point.
	 */
	public CSurfaceOverlay addSurfaceOverlay(CSurfaceOverlay csurfaceOverlay) {
		if (DBConnection()) {
			try {
				if (m_VoxelCubes[0].getCImage() != null) {

					int imageid = m_VoxelCubes[0].getCImage().getImageID();
					csurfaceOverlay.setImageID(imageid);
					csurfaceOverlay.getSurfaceOverlay().setUpdatedBy(getUserId());
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		m_VoxelCubes[0].getCImage().addSurfaceOverlay(csurfaceOverlay);
		return csurfaceOverlay;
	}

	public void deleteSurfaceOverlay(int id) {
		m_VoxelCubes[0].getCImage().deleteSurfaceOverlay(id);
	}

	public LinkedList<CSurfaceOverlay> getCSurfaceOverlays() {
		CImage cimage = m_VoxelCubes[0].getCImage();
		if (cimage != null) {
			// get only active overlays
			return cimage.getActiveCSurfaceOverlays();
		} else {
			return new LinkedList<>();
		}
	}

	public ArrayList<Record> getJawTrackingRecords() {
		CImage cimage = m_VoxelCubes[0].getCImage();
		if (cimage != null) {
			return cimage.getJawTrackingRecords();
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Sends the jaw tracking records as a whole only when the image has info and a non-empty
	 * record list. The attribute returned by the proxy replaces the existing one; when null comes
	 * back, the image keeps its old attribute. Errors are only logged.
	 */
	public void updateJawTrackingRecords() {
		try {
			CImage currentImage = m_VoxelCubes[0].getCImage();
			if (currentImage != null && currentImage.getImageInfo() != null
					&& !(currentImage.getJawTrackingRecords() == null || currentImage.getJawTrackingRecords().isEmpty())) {
				ImageAttrib newAttrib = m_ImagingProxy.updateJawTrackingRecord(currentImage.getJawTrackingRecords(),
						getUserId(), currentImage.getImageInfo());
				// add the new/updated attribute to current stack. May return null
				if (newAttrib != null) {
					// first remove the old one to be on the safe side
					ImageAttrib oldAttrib = currentImage.getAttrib(CImage.AT_JAWTRACKING_RECORDS);
					if (oldAttrib != null) {
						currentImage.removeAttribute(oldAttrib);
					}
					currentImage.replaceAttribute(newAttrib);
				}
			}
		} catch (Exception ex) {
			RxLogWriter.LOG.debug("ImageController:updateJawTrackingRecords:error updating records");
			RxLogWriter.LOG.error(ex);
		}
	}

	/**
	 * Stamps the user on the implant record before adding it to the main image.
	 */
	public void addImplant(ImplantModel implantModel) {
		CImplant implant = implantModel.getImplant();
		implant.getImplant().setUpdatedBy(getUserId());
		m_VoxelCubes[0].getCImage().addImplant(implant);
	}

	public void addSurfaceOverlay(SurfaceOverlayModel implantModel) {
		CSurfaceOverlay overlay = implantModel.getSurfaceOverlay();
		overlay.getSurfaceOverlay().setUpdatedBy(getUserId());
		m_VoxelCubes[0].getCImage().addSurfaceOverlay(overlay);
	}

	public void updateImplant(ImplantModel implantModel) {
		CImplant implant = implantModel.getImplant();
		m_VoxelCubes[0].getCImage().updateImplant(implant);
	}

	public void updateSurfaceOverlay(SurfaceOverlayModel implantModel) {
		CSurfaceOverlay overlay = implantModel.getSurfaceOverlay();
		m_VoxelCubes[0].getCImage().updateSurfaceOverlay(overlay);
	}

	public void deleteImplant(int id) {
		m_VoxelCubes[0].getCImage().deleteImplant(id);
	}

	/**
	 * Wraps each Implant record of the main image in a new Implant; no models or library matching
	 * are involved.
	 */
	public LinkedList<Implant> getCurrentImplants() {
		LinkedList<Implant> implants = new LinkedList<>();
		CImage cimage = m_VoxelCubes[0].getCImage();
		if (cimage != null) {
			LinkedList<CImplant> cimplants = cimage.getImplants();
			for (CImplant cimp : cimplants) {
				implants.add(new Implant(cimp.getImplant()));
			}
		}
		return implants;
	}

	/**
	 * Builds one ImplantModel per implant with status 1, excluding IO scans and segmented teeth,
	 * keyed by implant id in sorted order. When the main image is a bone segment, implants come
	 * from the whole segment tree and each model uses its owning segment's pixel size and size.
	 * Library implant, abutment and sleeve data are matched in, then crowns are grouped with their
	 * models. Without a database connection the map stays empty.
	 */
	public LinkedHashMap<Integer, ImplantModel> getImplants() {
		LinkedHashMap<Integer, ImplantModel> implantModels = new LinkedHashMap<Integer, ImplantModel>();
		if (DBConnection()) {
			try {
				CImage cimage = m_VoxelCubes[0].getCImage();
				if (cimage == null) {
					return implantModels;
				}
				// Sorting first fixes the iteration order, which the LinkedHashMap keeps in the
				// returned map.
				cimage.sortImplants();

				LinkedList<CImplant> implants = new LinkedList<>();
				HashMap<CImplant, CBoneSegment> implantsToParentSegment = new HashMap<>();
				CBoneSegment rootSegment = cimage instanceof CBoneSegment ? (CBoneSegment) cimage : null;
				if (rootSegment != null) {
					// fetch implants of the whole segment tree recursively
					implantsToParentSegment = fetchImplantsRecursively(rootSegment);
					implants.addAll(implantsToParentSegment.keySet());
				} else {
					// fetch implants of only the main image
					implants.addAll(cimage.getImplants());
				}
				// get implants from library
				ConcurrentHashMap<String, Vector<CImplantLib>> libraryImplants = getLibraryImplants();
				// get abutments from library
				ConcurrentHashMap<String, Vector<CAbutmentLib>> libraryAbutments = getLibraryAbutments();
				// get sleeves from the library
				LinkedList<CSleeveLib> librarySleeves = getLibrarySleeves();
				RxLogWriter.LOG.debug("ImageController:getImplants cimage implants " + implants.size());
				if (implants != null) {
					for (CImplant cimplant : implants) {
						Implant implant = cimplant.getImplant();
						// skip IO scans and segmented teeth
						if (!cimplant.isIOScan() && !cimplant.isSegmentedTooth()
								&& implant.getStatus() == 1) {
							Integer id = new Integer(implant.getImplantID());
							// The dirty flag is read before model creation and library matching,
							// which may change the implant, so an implant that was clean on entry
							// is made clean again afterwards.
							boolean isDirty = cimplant.isDirty();
							CImplantLib cimplantLib = findLibraryImplant(libraryImplants, cimplant);
							ImplantModel impModel;
							if (rootSegment != null) {
								CBoneSegment parentSegment = implantsToParentSegment.get(cimplant);
								impModel = new ImplantModel(cimplant, cimplantLib, parentSegment.getPixelSize_mm());
								impModel.setDataDimensions(parentSegment.getSizeX(),
										parentSegment.getSizeY(), parentSegment.getSizeZ());
								// The owning segment gets the model as a listener object.
								parentSegment.addListenerObject(impModel);
							} else {
								impModel = new ImplantModel(cimplant, cimplantLib,
										m_VoxelCubes[0].getCImage().getPixelSize_mm());
								impModel.setDataDimensions(m_VoxelCubes[0].getSizeX(),
										m_VoxelCubes[0].getSizeY(), m_VoxelCubes[0].getSizeZ());
							}
							// add abutment model and match to library
							if (impModel.hasAbutment()) {
								// A library abutment is applied only when the stored abutment has
								// type 0 and the matched library entry has a positive type.
								Abutment abutment = impModel.getAbutmentModel().getAbutment();
								CAbutmentLib cabutmentLib = findLibraryAbutment(libraryAbutments, abutment);
								if (abutment.getAbutmentType() == 0 && cabutmentLib != null
										&& cabutmentLib.getAbutmentType() > 0) {
									// abutment type not set and there is a typed match in library, use the
									// library match
									impModel.matchAbutment(cabutmentLib);
								}
							}

							// Sleeves are matched against the library by external id; an id of 0
							// or less, or no match, leaves the sleeve as stored.
							CSleeve sleeve = cimplant.getSleeve();
							if (sleeve != null) {
								int externalId = sleeve.getExternalID();
								if (externalId > 0) { // have a sleeve in db, let's look it up in the library
									for (CSleeveLib slib : librarySleeves) {
										if (slib.getExternalId() == externalId) {
											impModel.updateCSleeveLib(slib);
											break;
										}
									}
								}
							}
							// restore the clean state of the implant
							if (!isDirty) {
								cimplant.setClean();
							}
							implantModels.put(id, impModel);
						}
					}
					// after models are populated, let's link the crowns to their preps
					for (ImplantModel implantModel : implantModels.values()) {
						// Runs after all models exist, so a crown can be found no matter which
						// came first; a crown with no model here stays ungrouped.
						CImplant cimplant = implantModel.getImplant();
						int crownId = 0;
						if (cimplant.hasCrown()) {
							crownId = cimplant.getCrown().getImplantId();
							// try to find the model
							for (ImplantModel crownModel : implantModels.values()) {
								if (crownModel.getId() == crownId) {
									implantModel.groupCrown(crownModel);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				return implantModels;
			}
		}
		RxLogWriter.LOG.debug("ImageController:getImplants implantModels " + implantModels.size());
		return implantModels;
	}

	/**
	 * Maps every status 1 implant to the segment that directly holds it, walking child bone
	 * segments depth first; child tree entries are ISegmentTreeElem and anything that is not a
	 * CBoneSegment is skipped.
	 */
	private HashMap<CImplant, CBoneSegment> fetchImplantsRecursively(CBoneSegment segment) {
		HashMap<CImplant, CBoneSegment> implants = new HashMap<>();
		if (segment.getImplants() != null) {
			for (CImplant cimplant : segment.getImplants()) {
				if (cimplant.getImplant().getStatus() == 1) {
					implants.put(cimplant, segment);
				}
			}
		}
		ArrayList<ISegmentTreeElem> childSegments = segment.getChildren();
		for (ISegmentTreeElem elem : childSegments) {
			if (elem instanceof CBoneSegment) {
				HashMap<CImplant, CBoneSegment> subImplants = fetchImplantsRecursively((CBoneSegment) elem);
				for (CImplant implant : subImplants.keySet()) {
					implants.put(implant, subImplants.get(implant));
				}
			}
		}
		return implants;
	}

	/**
	 * Collects status 1 surface overlays of the segment tree mapped to their owning segment. Only
	 * overlays of the segment passed in with root true are flagged as belonging to the root; all
	 * deeper segments pass false.
	 */
	public HashMap<CSurfaceOverlay, CBoneSegment> fetchCSurfaceOverlaysRecursively(CBoneSegment segment, boolean root) {
		HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays = new HashMap<>();
		if (segment.getActiveCSurfaceOverlays() != null) {
			for (CSurfaceOverlay surfOverlay : segment.getActiveCSurfaceOverlays()) {
				if (surfOverlay.getSurfaceOverlay().getStatus() == 1) {
					// the model is either under a segment or the root (main image)
					surfOverlay.setBelongsToRoot(root);
					surfaceOverlays.put(surfOverlay, segment);
				}
			}
		}
		ArrayList<ISegmentTreeElem> childSegments = segment.getChildren();
		for (ISegmentTreeElem elem : childSegments) {
			if (elem instanceof CBoneSegment) {
				// sub segments are never directly under the root
				HashMap<CSurfaceOverlay, CBoneSegment> subModels = fetchCSurfaceOverlaysRecursively((CBoneSegment) elem,
						false);
				for (CSurfaceOverlay cso : subModels.keySet()) {
					surfaceOverlays.put(cso, subModels.get(cso));
				}
			}
		}
		return surfaceOverlays;
	}

	/**
	 * Library implants are grouped under "manufacturer|product line", and within a group the match
	 * is by external id. Returns null when either lookup fails.
	 */
	private CImplantLib findLibraryImplant(ConcurrentHashMap<String, Vector<CImplantLib>> libraryImplants,
			CImplant cimplant) {
		Implant implant = cimplant.getImplant();
		CImplantLib cimplantLib = null;
		String key = implant.getManufacturer() + "|"
				+ implant.getProductLine();
		if (libraryImplants.containsKey(key)) {
			Vector<CImplantLib> cimps = libraryImplants.get(key);
			for (CImplantLib cimp : cimps) {
				if (cimp.getExternalId() == implant.getImplantLibID()) {
					return cimp;
				}
			}
		}
		return cimplantLib;
	}

	/**
	 * Same "manufacturer|product line" key and external id lookup as findLibraryImplant, for
	 * abutments.
	 */
	private CAbutmentLib findLibraryAbutment(ConcurrentHashMap<String, Vector<CAbutmentLib>> libraryAbutments,
			Abutment abutment) {

		String key = abutment.getManufacturer() + "|"
				+ abutment.getProductLine();
		if (libraryAbutments.containsKey(key)) {
			Vector<CAbutmentLib> cabuts = libraryAbutments.get(key);
			for (CAbutmentLib cabut : cabuts) {
				if (cabut.getExternalId() == abutment.getAbutmentLibID()) {
					return cabut;
				}
			}
		}
		return null;
	}

	/**
	 * Builds models for status 1 overlays that are dental models, segmented teeth, surgical
	 * guides, imported crowns or post-op models, keyed by overlay id. Shapes are built through
	 * setSurfaceOverlayShape; an overlay whose shape fails is logged by source file and left out.
	 * Without a database connection the map is empty.
	 */
	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlays() {
		HashMap<Integer, SurfaceOverlayModel> surfOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
		if (DBConnection()) {
			try {
				CImage cimage = m_VoxelCubes[0].getCImage();
				if (cimage != null) {
					// fetch surface overlays of the whole segment tree recursively
					CBoneSegment rootSegment = cimage instanceof CBoneSegment ? (CBoneSegment) cimage : null;
					LinkedList<CSurfaceOverlay> csurfs = new LinkedList<>();
					HashMap<CSurfaceOverlay, CBoneSegment> csurfsToParentSegment = new HashMap<>();
					if (rootSegment != null) {
						csurfsToParentSegment = fetchCSurfaceOverlaysRecursively(rootSegment, true);
						csurfs.addAll(csurfsToParentSegment.keySet());
					} else {
						csurfs.addAll(cimage.getCSurfaceOverlays());
					}
					RxLogWriter.LOG.debug("ImageController:getSurfaceOverlays cimage csurfs: " + csurfs.size());

					if (csurfs != null) {
						for (CSurfaceOverlay csurf : csurfs) {
							if (csurf.getSurfaceOverlay().getStatus() == 1
									&& (csurf.isDentalModel() || csurf.isSegmentedTooth() || csurf.isSurgiGuide()
											|| csurf.isImportedCrown() || csurf.isSurgicalPostOpModel())) {
								int id = new Integer(csurf.getSurfaceOverlay().getSurfaceOverlayID());
								SurfaceOverlayModel surfModel;
								if (rootSegment != null) {
									CBoneSegment parentSegment = csurfsToParentSegment.get(csurf);
									surfModel = new SurfaceOverlayModel(csurf, parentSegment.getPixelSize_mm());
									// use the root sizes, they differ from the segment's own sizes
									surfModel.setDataDimensions(parentSegment.getRootSizeX(),
											parentSegment.getRootSizeY(), parentSegment.getRootSizeZ());
									// An overlay owned by a segment other than the main image is
									// marked as not belonging to the root, even if
									// fetchCSurfaceOverlaysRecursively flagged it otherwise.
									CImage parentCImage = parentSegment;
									if (!parentCImage.equals(cimage)) {
										surfModel.getSurfaceOverlay().setBelongsToRoot(false);
									}
									parentSegment.addListenerObject(surfModel);
								} else {
									surfModel = new SurfaceOverlayModel(csurf,
											m_VoxelCubes[0].getCImage().getPixelSize_mm());
									surfModel.setDataDimensions(m_VoxelCubes[0].getSizeX(), m_VoxelCubes[0].getSizeY(),
											m_VoxelCubes[0].getSizeZ());
								}
								// add cloned surface to models or fail
								if (setSurfaceOverlayShape(surfModel)) {
									// Keyed by overlay id, so the map holds one model per id.
									surfOverlayModels.put(id, surfModel);
								} else {
									String source = surfModel.getSourceFile();
									RxLogWriter.LOG.info("ImageController:getSurfaceOverlays Failed to load geometry "
											+ source, true);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return surfOverlayModels;
	}

	/**
	 * Looks for up to five STL imports kept in image attributes, each announced by a status 1
	 * offset attribute. Slot n becomes a surface overlay model through
	 * convertSTLImportToImplantModel, which also deletes the slot's attributes. A slot without a
	 * source file is only logged, and a missing color (-1) falls back to the import dialog
	 * default.
	 */
	public Vector<SurfaceOverlayModel> convertCImageAttributeStoredSTLModels(CubeOrientation orientation) {
		Vector<SurfaceOverlayModel> convertedModels = new Vector<>();
		CImage cimage = m_VoxelCubes[0].getCImage();
		if (cimage == null) {
			return convertedModels;
		}
		String defaultName = "STL Import";
		// possible old STL model inside attributes, convert to surface overlay
		// load up to 5 models
		ImageAttrib att = cimage.getAttrib(CImage.AT_STIF1_OFFSET_X);
		if (att != null && att.getStatus() == 1) {
			// load IOS scan from elsewhere
			RxLogWriter.LOG.debug("PlanController:resetData:load IOS 1");
			String iname = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_1,
					defaultName);

			String source = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_1);
			if (source == null) {
				RxLogWriter.LOG.debug(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			} else {
				int color = m_VoxelCubes[0].getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_1);
				if (color == -1) {
					color = STLImportDialog.DEFAULT_COLOR;
				}
				// An offset attribute id of 0 is passed as comesFromXML, which makes the
				// conversion ignore the stored transform and copy the file.
				SurfaceOverlayModel im = convertSTLImportToImplantModel(0, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}
		}
		att = cimage.getAttrib(CImage.AT_STIF2_OFFSET_X);
		if (att != null && att.getStatus() == 1) {
			// load IOS scan from elsewhere
			RxLogWriter.LOG.debug("PlanController:resetData:load IOS 2");
			String iname = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_2,
					defaultName);

			String source = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_2);
			if (source == null) {
				RxLogWriter.LOG.debug(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			} else {
				int color = m_VoxelCubes[0].getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_2);
				if (color == -1) {
					color = STLImportDialog.DEFAULT_COLOR;
				}
				SurfaceOverlayModel im = convertSTLImportToImplantModel(1, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}
		}
		att = cimage.getAttrib(CImage.AT_STIF3_OFFSET_X);
		if (att != null && att.getStatus() == 1) {
			// load IOS scan from elsewhere
			RxLogWriter.LOG.debug("PlanController:resetData:load IOS 3");
			String iname = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_3,
					defaultName);

			String source = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_3);
			if (source == null) {
				RxLogWriter.LOG.debug(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			} else {
				int color = m_VoxelCubes[0].getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_3);
				if (color == -1) {
					color = STLImportDialog.DEFAULT_COLOR;
				}
				SurfaceOverlayModel im = convertSTLImportToImplantModel(2, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}
		}
		att = cimage.getAttrib(CImage.AT_STIF4_OFFSET_X);
		if (att != null && att.getStatus() == 1) {
			// load IOS scan from elsewhere
			RxLogWriter.LOG.debug("PlanController:resetData:load IOS 4");
			String iname = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_4,
					defaultName);

			String source = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_4);
			if (source == null) {
				RxLogWriter.LOG.debug(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			} else {
				int color = m_VoxelCubes[0].getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_4);
				if (color == -1) {
					color = STLImportDialog.DEFAULT_COLOR;
				}
				SurfaceOverlayModel im = convertSTLImportToImplantModel(3, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}
		}
		att = cimage.getAttrib(CImage.AT_STIF5_OFFSET_X);
		if (att != null && att.getStatus() == 1) {
			// load IOS scan from elsewhere
			RxLogWriter.LOG.debug("PlanController:resetData:load IOS 5");
			String iname = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_NAME_5,
					defaultName);

			String source = m_VoxelCubes[0].getCImage().getStringAttrib(CImage.AT_STL_IMPORT_FILE_5);
			if (source == null) {
				RxLogWriter.LOG.debug(
						"ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			} else {
				int color = m_VoxelCubes[0].getCImage().getIntAttrib(CImage.AT_STL_IMPORT_COLOR_5);
				if (color == -1) {
					color = STLImportDialog.DEFAULT_COLOR;
				}
				SurfaceOverlayModel im = convertSTLImportToImplantModel(4, source, iname, color, orientation,
						att.getAttribID() == 0);
				convertedModels.add(im);
			}
		}
		// The list may hold fewer than five models, or none when no slots are set.
		return convertedModels;
	}

	/**
	 * The slot's attribute block starts at 1400 + 20 * matchIndex (1400 to 1480). Offsets 1 to 3
	 * hold the translation, offsets 4 to 12 a 3x3 rotation in row order, and offsets 13 to 15
	 * three ';'-separated triples for the automatic translation, rotation and rotation centre.
	 * These are combined into one fitting matrix on a new overlay of type 4, and offsets 0 to 17
	 * are then deleted.
	 */
	private SurfaceOverlayModel convertSTLImportToImplantModel(int matchIndex, String fileSource, String fileName,
			int color, CubeOrientation orientation, boolean comesFromXML) {
		int attrtype = 1400;
		if (matchIndex == 1) {
			attrtype = 1420;
		}
		if (matchIndex == 2) {
			attrtype = 1440;
		}
		if (matchIndex == 3) {
			attrtype = 1460;
		}
		if (matchIndex == 4) {
			attrtype = 1480;
		}

		// attrtype2 is computed like attrtype but is not read below.
		int attrtype2 = 1400;
		if (matchIndex == 1) {
			attrtype2 = 1420;
		}
		if (matchIndex == 2) {
			attrtype2 = 1440;
		}
		if (matchIndex == 3) {
			attrtype2 = 1460;
		}
		if (matchIndex == 4) {
			attrtype2 = 1480;
		}

		double trans_x = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 1);
		double trans_y = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 2);
		double trans_z = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 3);
		Matrix3d rot = new Matrix3d();
		// -1 at offset 4 means the rotation was never stored, so identity and zero translation are
		// used; comesFromXML forces the same defaults.
		if (m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 4) == -1
				|| comesFromXML) {
			// identity, all attrs not set (for rot matrix), set default values for
			// transformations
			rot.setIdentity();
			trans_x = 0.0;
			trans_y = 0.0;
			trans_z = 0.0;
		} else {
			rot.m00 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 4);
			rot.m01 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 5);
			rot.m02 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 6);
			rot.m10 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 7);
			rot.m11 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 8);
			rot.m12 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 9);
			rot.m20 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 10);
			rot.m21 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 11);
			rot.m22 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrtype + 12);
		}
		Vector3d transRtoL = new Vector3d(trans_x, trans_y, trans_z);

		// Each triple is parsed as "a;b;c" into three doubles; a missing attribute leaves its
		// array at zeros.
		String v1 = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 13);
		double[] autoTrans = new double[3];
		if (v1 != null) {
			String[] v1a = v1.split(";");
			autoTrans[0] = Double.parseDouble(v1a[0]);
			autoTrans[1] = Double.parseDouble(v1a[1]);
			autoTrans[2] = Double.parseDouble(v1a[2]);
		}

		String v2 = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 14);
		double[] autoRot = new double[3];
		if (v2 != null) {
			String[] v2a = v2.split(";");
			autoRot[0] = Double.parseDouble(v2a[0]);
			autoRot[1] = Double.parseDouble(v2a[1]);
			autoRot[2] = Double.parseDouble(v2a[2]);
		}

		String v3 = m_VoxelCubes[0].getCImage().getStringAttrib(attrtype + 15);
		double[] autoRotCenter = new double[3];
		if (v3 != null) {
			String[] v3a = v3.split(";");
			autoRotCenter[0] = Double.parseDouble(v3a[0]);
			autoRotCenter[1] = Double.parseDouble(v3a[1]);
			autoRotCenter[2] = Double.parseDouble(v3a[2]);
		}
		// The overlay is type 4 and visible, and the fitting matrix built from all the parameters
		// is stored on it.
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOriginalFile(fileSource);
		surf.setOverlayType(4);
		surf.setCommentText("STL Import");
		surf.setModel("Surface scan");
		surf.setColor(color);
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setVisible(true);

		Matrix4d fittingMatrix = RxVersionConverter.convertIOImportParametersToMatrix(rot, transRtoL, autoTrans,
				autoRot, autoRotCenter);
		csurf.setMatrix(fittingMatrix, 1);

		SurfaceOverlayModel impModel = new SurfaceOverlayModel(csurf, m_VoxelCubes[0].getCImage().getPixelSize_mm());
		impModel.setDataDimensions(m_VoxelCubes[0].getSizeX(), m_VoxelCubes[0].getSizeY(),
				m_VoxelCubes[0].getSizeZ());
		// finally delete all extra attributes to free size
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype);
		// These deletions run before the file is copied, so even if the copy fails the slot is not
		// converted again on a later load.
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 1);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 2);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 3);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 4);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 5);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 6);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 7);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 8);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 9);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 10);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 11);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 12);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 13);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 14);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 15);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 16);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 17);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrtype + 1);
		// For XML-sourced imports the STL bytes are read from the source path, stored as a new
		// binary file named by an id from System.nanoTime(), and that stored path becomes the
		// overlay's original file. The geometry is then loaded from the bytes, and the overlay is
		// saved through saveSurfaceOverlayBytes.
		if (comesFromXML) { // now copy the file to local storage, modify it with loaded transfos and then
							// save it back
			try {
				byte[] stlBytes = FileTools.readAsBytes(fileSource);
				int newId = (int) System.nanoTime();
				String path = saveOriginalFileBytes(stlBytes, String.valueOf(newId), ".stl");
				impModel.getSurfaceOverlay().getSurfaceOverlay().setOriginalFile(path);
				CSurfaceOverlay cso = impModel.getSurfaceOverlay();
				RxVersionConverter.loadCSurfaceOverlayFromOrigFile(cso, fileSource, stlBytes);
				cso = saveSurfaceOverlayBytes(cso);
				impModel.setSurfaceOverlay(cso);
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
		}
		return impModel;
	}

	/**
	 * Uses the main cube's pixel size and slice count.
	 */
	public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf) {
		return setSurfaceOverlayShape(surf, getPixelSizeMM(), getSizeZ());
	}

	/**
	 * Vertices are moved into fitting position with the highest slice index (zSize - 1) and the
	 * model's movement matrix, then the shape is built and attached. The result is always true, so
	 * the failure branch in getSurfaceOverlays is only reached by an exception.
	 */
	public boolean setSurfaceOverlayShape(SurfaceOverlayModel surf, double pixelSize, int zSize) {
		MeshObject meshobj = new MeshObject(pixelSize, zSize - 1,
				surf.getMovementMatrix());
		surf.convertVerticesToFittingPosition(zSize - 1, pixelSize,
				meshobj, true, true);
		Shape3D shape = surf.createShape3D();
		surf.setInitValues(shape, meshobj);
		surf.set3DShape(shape);
		return true;
	}

	/**
	 * Returns null when the proxy call throws; the error is logged.
	 */
	public byte[] getBinaryFileBytes(String path) {
		byte[] stlBytes = null;
		try {
			stlBytes = m_ImagingProxy.getBinaryFile(path);
			return stlBytes;
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return null;
	}

	/**
	 * An overlay without an image id (0 or less) is bound to the main image first; with no main
	 * image it is returned unsaved. The upsert passes true so the original file is stored too. On
	 * failure the input object comes back unchanged.
	 */
	public CSurfaceOverlay saveSurfaceOverlayBytes(CSurfaceOverlay cso) {
		try {
			if (cso.getImageID() <= 0) { // set the image id to point to the active image
				if (m_VoxelCubes.length <= 0 || m_VoxelCubes[0] == null ||
						m_VoxelCubes[0].getCImage() == null) {
					RxLogWriter.LOG.info("ImageController.saveSurfaceOverlayBytes(): Could not save overlay - image entry missing");
					return cso;
				}
				cso.setImageID(m_VoxelCubes[0].getCImage().getImageID());
			}
			// set to update the original file
			cso = m_ImagingProxy.upsertCSurfaceOverlay(cso, true);
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return cso;
	}

	/**
	 * Stores the bytes against the main image.
	 */
	public String saveOriginalFileBytes(byte[] bytes, String fileId, String postfix) {
		return saveOriginalFileBytes(bytes, fileId, m_VoxelCubes[0].getCImage(), postfix);
	}

	/**
	 * Returns the stored file path, or null if the proxy call throws.
	 */
	public String saveOriginalFileBytes(byte[] bytes, String fileId, CImage cimage, String postfix) {
		String filepath = null;
		try {
			// save the binary file through the imaging proxy
			filepath = m_ImagingProxy.saveBinaryFile(cimage, fileId, bytes, postfix);
			return filepath;
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return null;
	}

	/**
	 * Copies a stored file to a new id for the given image; returns the new path or null on
	 * failure.
	 */
	public String copyBinaryFile(String origPath, String fileId, CImage cimage, String postfix) {
		String filepath = null;
		try {
			filepath = m_ImagingProxy.copyBinaryFile(cimage, fileId, origPath, postfix);

			return filepath;
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return null;
	}

	/**
	 * Only image info, params and attributes are sent, through a temporary image built from them,
	 * so no voxel or view data goes with the file. The attribute returned replaces the local one;
	 * proxy exceptions reach the caller.
	 */
	public void saveBinaryFileToImageAttrib(int attribType, byte[] fileBytes) throws Exception {
		CImage currentImage = getCImage();
		CImage tmpImage = new CImage(currentImage.getImageInfo(), currentImage.getImageParams(),
				currentImage.getAttributes());
		ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(getUserId(), tmpImage,
				attribType, fileBytes);
		// replace attribute in the image in memory
		if (attrib != null) {
			getCImage().replaceAttribute(attrib);
		}
	}

	/**
	 * Returns null without a database connection, without an image, or when the image lacks the
	 * attribute, so the proxy is not asked for a file the image does not reference.
	 */
	public byte[] getImageAttribBinaryFile(int attribType) throws Exception {
		CImage currentImage = getCImage();
		if (DBConnection() && currentImage != null) {
			// we must check here that the image has the attribute
			if (currentImage.getAttrib(attribType) == null) {
				return null;
			}
			CImage tmpImage = new CImage(currentImage.getImageInfo(), currentImage.getImageParams(),
					currentImage.getAttributes());
			return m_ImagingProxy.getImageSpecificBinaryFile(tmpImage, attribType);
		}
		return null;
	}

	/**
	 * Inserts the view into the database before its sub-views, because each sub-view needs the new
	 * view id as its parent id. The saved copies are then added to the main image. Returns null
	 * without a database connection or image, or on failure.
	 */
	public CView3d addRadiologyView(CView3d cview3d) {
		CView3d newcview3d = null;
		View3d view = cview3d.getView3d();
		if (DBConnection()) {
			try {
				CImage cimage = m_VoxelCubes[0].getCImage();
				if (cimage != null) {
					int imageid = cimage.getImageID();
					view.setImageID(imageid);
					newcview3d = m_ImagingProxy.insertCView3d(cview3d);
					int viewId = newcview3d.getViewID();
					if (cview3d.hasSubViews()) {
						LinkedList<CView3d> subviews = cview3d.getSubViews();
						CView3d newsubcview3d = null;
						for (CView3d subView : subviews) {
							subView.getView3d().setParentID(viewId);
							subView.getView3d().setImageID(imageid);
							newsubcview3d = m_ImagingProxy.insertCView3d(subView);
							newcview3d.addSubView(newsubcview3d);
						}
					}
					cimage.add3DView(newcview3d);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.error("ImageController: addRadiologyView: failed to save view to DB.", e);
				RxLogWriter.writeAllStackTraces();
				RxLogWriter.LOG.catching(e);
			}
		}
		return newcview3d;
	}

	// ---------------- ProFace ----------------

	public Overlay addOverlay(Overlay overlay) throws RemoteException {
		// Binds the overlay to the main image and the user before inserting. Failures are not
		// reported, and the input overlay is returned in that case.
		if (DBConnection()) {
			try {
				if (m_VoxelCubes[0].getCImage() != null) {

					int imageid = m_VoxelCubes[0].getCImage().getImageID();
					overlay.setUpdatedBy(getUserId());
					overlay.setImageID(imageid);
				}
				overlay = m_ImagingProxy.insertOverlay(overlay);
				RxLogWriter.LOG.debug("ImageController: New Overlay added to database.  Overlay id = "
						+ overlay.getOverlayID() + " PfImage Id = " + overlay.getPfImageID());
			} catch (Exception e) {
			}
		}
		return overlay;
	}

	/**
	 * Update times are zeroed before the call. Returns the proxy's result, or null without a
	 * connection or after any exception, which is not logged.
	 */
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
		Overlay overlay = null;
		if (DBConnection()) {
			try {
				newOverlay.setUpdatedBy(getUserId());
				newOverlay.setUpdatedTime(0);
				newOverlay.setUpdatedDate(0);
				overlay = m_ImagingProxy.updateOverlay(oldOverlay, newOverlay);
				RxLogWriter.LOG.debug("ImageController: Overlay updated.  Overlay id = " + overlay.getOverlayID()
						+ " PfImage Id = " + overlay.getPfImageID());
			}

			catch (Exception e) {
			}
		}
		return overlay;
	}

	/**
	 * Deletion is an update with a copy set to status 3, so the stored record stays and the change
	 * goes through the same proxy path as updateOverlay.
	 */
	public void deleteOverlay(Overlay overlay) {
		Overlay newOverlay = new Overlay(overlay);
		if (DBConnection()) {
			try {
				newOverlay.setUpdatedBy(getUserId());
				newOverlay.setUpdatedTime(0);
				newOverlay.setUpdatedDate(0);
				newOverlay.setStatus(3);
				m_ImagingProxy.updateOverlay(overlay, newOverlay);
				RxLogWriter.LOG.debug("ImageController: Overlay deleted.  Overlay id = " + overlay.getOverlayID()
						+ " PfImage Id = " + overlay.getPfImageID());
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	/**
	 * Returns null without a connection, proxy or main image, or on a proxy error; callers such as
	 * getActiveOverlays pass that null on.
	 */
	public LinkedList<Overlay> getOverlays() {
		if (DBConnection()) {
			try {
				if (m_ImagingProxy == null || m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null) {
					return null;
				} else {
					LinkedList<Overlay> overlays = m_ImagingProxy
							.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
					return overlays;
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				return null;
			}
		} else
			return null;
	}

	/**
	 * True when at least one active PROFACE overlay exists; a null or empty list both give false.
	 */
	public boolean hasProfaces() {
		LinkedList<Overlay> profaces = getActiveOverlays();
		if (profaces != null && profaces.size() > 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Matches active surface overlays whose type is 1 or 2.
	 */
	public boolean hasSegmentedJaws() {
		LinkedList<CSurfaceOverlay> allOverlays = getCSurfaceOverlays();
		if (allOverlays != null) {
			for (CSurfaceOverlay overlay : allOverlays) {
				if (overlay.getType() == 2
						|| overlay.getType() == 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps overlays of type OVERLAY_TYPE_PROFACE with status 1. Null from getOverlays is returned
	 * as null, not an empty list.
	 */
	public LinkedList<Overlay> getActiveOverlays() {
		LinkedList<Overlay> allOverlays = getOverlays();
		LinkedList<Overlay> overlays = new LinkedList<>();
		if (allOverlays != null) {
			for (Overlay overlay : allOverlays) {
				if (overlay.getType() == OVERLAY_TYPE_PROFACE && overlay.getStatus() == 1) {
					overlays.add(overlay);
				}
			}
		} else {
			return null;
		}
		return overlays;
	}

	/**
	 * A PROFACE request with pfImageId -1 takes the first PROFACE overlay; otherwise PROFACE and
	 * SURFACE_MODEL requests match on pfImageId, and in both cases the first match in list order
	 * wins. Any other type never matches, so null comes back.
	 */
	public Overlay getOverlay(int type, int pfImageId) {
		if (DBConnection()) {
			try {
				if (m_ImagingProxy == null || m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null) {
					return null;
				}
				Overlay overlay = null;
				LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
				if (overlays != null) {
					for (Overlay o : overlays) {
						if (type == OVERLAY_TYPE_PROFACE && pfImageId == -1 && o.getType() == OVERLAY_TYPE_PROFACE) {
							overlay = o;
							break;
						}
						if ((type == OVERLAY_TYPE_PROFACE || type == OVERLAY_TYPE_SURFACE_MODEL)
								&& o.getPfImageID() == pfImageId) {
							overlay = o;
							break;
						}
					}
				} else {
					return null;
				}
				return overlay;
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
				return null;
			}
		}

		else
			return null;
	}

	/**
	 * Id -1 writes both stored soft tissue overlays back through updateOverlay and clears them.
	 * Any other non-negative id loads the first soft tissue or outline overlay of the main image,
	 * creating a default one if none exists, and always stores it in slot 0.
	 */
	public void setSoftTissueOverlay(int cubeId) {
		if (cubeId == -1) {
			if (m_SoftTissueOverlays[0] != null) {
				Overlay newOverlay = new Overlay(m_SoftTissueOverlays[0]);
				updateOverlay(m_SoftTissueOverlays[0], newOverlay);
			}
			if (m_SoftTissueOverlays[1] != null) {
				Overlay newOverlay = new Overlay(m_SoftTissueOverlays[1]);
				updateOverlay(m_SoftTissueOverlays[1], newOverlay);
			}
			m_SoftTissueOverlays[0] = null;
			m_SoftTissueOverlays[1] = null;
		} else if (cubeId > -1) {
			if (m_VoxelCubes[0] == null) {
				return;
			}
			Overlay overlay = null;
			if (DBConnection()) {
				try {
					if (m_ImagingProxy != null && m_VoxelCubes[0] != null && m_VoxelCubes[0].getCImage() != null) {
						LinkedList<Overlay> overlays = m_ImagingProxy
								.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
						if (overlays != null) {

							// The first overlay of either soft tissue type wins, so an outline
							// overlay can stand in for a plain one.
							for (Overlay o : overlays) {
								if (o.getType() == OVERLAY_TYPE_SOFT_TISSUE
										|| o.getType() == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE) {
									overlay = o;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			// The default overlay is disabled, half transparent and has threshold 400; it is
			// inserted through addOverlay, which returns it unsaved if the insert fails.
			if (overlay == null) {
				overlay = new Overlay();
				overlay.setType(OVERLAY_TYPE_SOFT_TISSUE);
				overlay.setEnabled(0);
				overlay.setName(ResImg3D.L_SOFT_TISSUE);
				overlay.setGeometryPath("");
				overlay.setTexturePath("");
				overlay.setTransparency(0.5);
				overlay.setThreshold(400);
				Color color = new Color(128, 255, 255);
				// Packs the color as 0xRRGGBB: (128, 255, 255) gives 0x80FFFF, which is 8454143.
				int rgb = ((color.getRed() & 0xFF) << 16) |
						((color.getGreen() & 0xFF) << 8) |
						(color.getBlue() & 0xFF);
				overlay.setColor(rgb);
				try {
					overlay = addOverlay(overlay);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			m_SoftTissueOverlays[0] = overlay;
		}
	}

	/**
	 * Only index 0 is filled by setSoftTissueOverlay, so index 1 reads null unless a -1 call has
	 * not yet cleared an older value.
	 */
	public Overlay getSoftTissueOverlay(int cubeId) {
		return m_SoftTissueOverlays[cubeId];
	}

	// ---------------- Preview Image ----------------

	public ImageIcon createPreviewImage(CImage cimage) {
		// Builds a small rounded icon from the image's preview: three bilinear halvings shrink it
		// to an eighth, it is stretched onto 30x30, the rounded border area is cleared and the
		// edges are cropped. Returns null when there is no image or preview, or when drawing
		// throws.
		ImageIcon imageIcon = null;
		BufferedImage preview = null;
		if (cimage != null) {
			preview = ImageTools.createPreviewImage(cimage);
		}
		if (preview != null) {
			try {
				// image is downscaled for rendering

				BufferedImage bimageSS = preview;

				// Each step halves both sides with bilinear filtering; e.g. an 800x640 preview
				// becomes 400x320, then 200x160, then 100x80.
				BufferedImage bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2,
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D g22 = bimageSSS.createGraphics();
				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
				g22.dispose();
				bimageSS = bimageSSS;

				bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2,
						BufferedImage.TYPE_INT_ARGB);
				g22 = bimageSSS.createGraphics();
				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
				g22.dispose();
				bimageSS = bimageSSS;

				bimageSSS = new BufferedImage(bimageSS.getWidth() / 2, bimageSS.getHeight() / 2,
						BufferedImage.TYPE_INT_ARGB);
				g22 = bimageSSS.createGraphics();
				g22.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g22.drawImage(bimageSS, 0, 0, bimageSS.getWidth() / 2, bimageSS.getHeight() / 2, null);
				g22.dispose();
				bimageSS = bimageSSS;

				int iconwidth = 30;
				int iconheight = 30;

				int rw = bimageSS.getWidth();
				int rh = bimageSS.getHeight();
				int rwo = 0;
				int rho = 0;
				// rw / iconwidth is integer division before widening, so a 100 pixel side gives
				// scale 3.0, not 3.33.
				double scalex = rw / iconwidth;
				double scaley = rh / iconheight;
				double scale = scalex;
				// The shorter side's deficit is turned into a margin. Example: 100x80 gives rho =
				// 20 with scale 3, so imageheight is 30 - 6 = 24 while imagewidth stays 30.
				if (rw < rh) {
					rwo = rh - rw;
					scale = scaley;
				}
				if (rh < rw) {
					rho = rw - rh;
					scale = scalex;
				}
				BufferedImage bu = new BufferedImage(iconwidth, iconheight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) bu.getGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int imagecornerx = (int) ((rwo / 2) / scale);
				int imagecornery = (int) ((rho / 2) / scale);
				int imagewidth = iconwidth - (int) (rwo / scale);
				int imageheight = iconheight - (int) (rho / scale);

				// The image is drawn over the full 30x30 whatever its aspect ratio; the margins
				// only shape the rounded border below.
				g.drawImage(bimageSS, 0, 0, iconwidth, iconheight, null);
				g.setStroke(new BasicStroke(8));
				g.setColor(new Color(0, 0, 0, 0));
				// With DST_IN and a fully transparent color, pixels under the 8 pixel stroke get
				// zero alpha, which cuts the rounded outline out of the icon.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
				g.drawRoundRect(1, 1, imagewidth - 1, imageheight - 1, 15, 15);
				g.dispose();

				// Crops the cleared border, leaving a 23x24 icon from the 30x30 canvas.
				bu = bu.getSubimage(4, 3, bu.getWidth() - 7, bu.getHeight() - 6);

				imageIcon = new ImageIcon(bu);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		return imageIcon;
	}

	/**
	 * Forwards to the main cube, which builds the stack from the given orientation.
	 */
	public short[][] getRotatedAxialStack(CubeOrientation orient) {
		return m_VoxelCubes[0].getRotatedAxialStack(orient);
	}

	public short[][] getData() {
		return m_VoxelCubes[0].getData();
	}

	public short[][] getData(int CubeId) {
		return m_VoxelCubes[CubeId].getData();
	}

	public double[] getCubicalHU(Point3d corner, Vector3d wDir, Vector3d hDir, Vector3d dDir, double width,
			double height, double depth, boolean spherical) {
		return m_VoxelCubes[0].getCubicalHU(corner, wDir, hDir, dDir, width, height, depth, spherical);
	}

	// ---------------- compare window tools ----------------

	private Color[] m_ComparePseudoColors = PseudoColors.getDefaultPseudoColors(1);
	/**
	 * Colors and points for the compare window start from the PseudoColors defaults and are kept
	 * apart from the pseudo colors stored on each image.
	 */
	private Point2D[] m_ComparePseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();

	public Color[] getComparePseudoColors() {
		return m_ComparePseudoColors;
	}

	public Point2D[] getComparePseudoPoints() {
		return m_ComparePseudoPoints;
	}

	public void setComparePseudoColors(Color[] colors) {
		m_ComparePseudoColors = colors;
	}

	public void setComparePseudoPoints(Point2D[] points) {
		m_ComparePseudoPoints = points;
	}

	// ---------------- image events ----------------

	public void openImage() {
		// A soft tissue overlay is prepared before event 2 fires, so listeners can read it at
		// once.
		if (imageAvailable()) {
			setSoftTissueOverlay(0);
		}
		fireImageChangeEvent(2);
	}

	public void fireOpenSurfaceImageEvent() {
		fireImageChangeEvent(19);
	}

	/**
	 * Only cube 0 prepares a soft tissue overlay; event 2 carries the cube id.
	 */
	public void openImage(int cubeId) {
		if (cubeId == 0 && imageAvailable(0)) {
			setSoftTissueOverlay(cubeId);
		}
		fireImageChangeEvent(2, cubeId);
	}

	public void pseudoColorsChanged(int cubeId) {
		fireImageChangeEvent(18, cubeId);
	}

	public void viewsChanged(int cubeId) {
		fireImageChangeEvent(1, cubeId);
	}

	/**
	 * Clearing cube 0 first writes back and drops the soft tissue overlays; the event goes out
	 * afterwards.
	 */
	public void clearImage(int cubeId) {
		if (cubeId == 0) {
			setSoftTissueOverlay(-1);
		}
		fireImageChangeEvent(3, cubeId);
	}

	public void clearSurfaceImages() {
		fireImageChangeEvent(20);
	}

	public void storeCurrentView() {
		fireImageChangeEvent(4);
	}

	public void resetCursor() {
		fireImageChangeEvent(5);
	}

	public void setInitDone() {
		fireImageChangeEvent(8);
	}

	/**
	 * Licensing is answered by the module.
	 */
	public boolean isModuleOrFeatureLicensed(int featureCode) {
		return m_Module.isModuleOrFeatureLicensed(featureCode);
	}

	/**
	 * These settings methods are plain pass-throughs to the settings delegator, keyed by the
	 * caller's integer key.
	 */
	public void setLocalSettingValue(int key, int value) {
		m_SettingsDelegator.setLocalSettingValue(key, value);
	}

	public int getLocalSettingsValue(int key, int defaultVal) {
		return m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
	}

	public int getLocalSettingsValue(int key) {
		return m_SettingsDelegator.getIntVal(key);
	}

	public void setLocalSettingValue(int key, double value) {
		m_SettingsDelegator.setLocalSettingValue(key, value);
	}

	public double getLocalSettingsValue(int key, double defaultVal) {
		return m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
	}

	public void setLocalSettingValue(int key, String value) {
		m_SettingsDelegator.setLocalSettingValue(key, value);
	}

	public String getLocalSettingsValue(int key, String defaultVal) {
		return m_SettingsDelegator.getLocalSettingsValue(key, defaultVal);
	}

	/**
	 * The four planning values below use keys 507 to 510 with defaults 3.0, 2.0, 25.0 and 2.0.
	 */
	public double getSafetyDistanceImplantToImplant() {
		double value = m_SettingsDelegator.getLocalSettingsValue(507,
				3.0);
		return value;
	}

	public double getSafetyDistanceImplantToNerve() {
		double value = m_SettingsDelegator.getLocalSettingsValue(508,
				2.0);
		return value;
	}

	public double getImplantExtensionLength() {
		double value = m_SettingsDelegator.getLocalSettingsValue(509,
				25.0);
		return value;
	}

	public double getImplantExtensionDiameter() {
		double value = m_SettingsDelegator
				.getLocalSettingsValue(510, 2.0);
		return value;
	}

	/**
	 * Colors are stored as packed RGB integers; red and blue are the fallbacks for nerves and
	 * implants.
	 */
	public Color getDefaultNerveColor() {
		return new Color(
				m_SettingsDelegator.getLocalSettingsValue(511, Color.RED.getRGB()));
	}

	@Override
	public Color getDefaultImplantColor() {
		return new Color(m_SettingsDelegator.getLocalSettingsValue(
				512, Color.BLUE.getRGB()));
	}

	public void setDefaultLibraryImplant(int externalId) {
		m_SettingsDelegator.setLocalSettingValue(514, externalId);
	}

	/**
	 * The local key 381 overrides the global default contrast, which itself defaults to 4095.
	 */
	public int getDefaultWindow() {
		int globalWindow = RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_CONTRAST, 4095);
		int window = m_SettingsDelegator.getLocalSettingsValue(381,
				globalWindow);
		return window;
	}

	/**
	 * The global brightness is inverted into a level: 4096 minus brightness, so the default 2048
	 * stays 2048 and 1000 gives 3096. Local key 382 overrides the result.
	 */
	public int getDefaultLevel() {
		int globalLevel = 4096
				- RxSettings.getGN(RxSettings.KEY_GN_CBVT_DEFAULT_BRIGHTNESS, 2048);
		int level = m_SettingsDelegator.getLocalSettingsValue(382, globalLevel);
		return level;
	}

	public int getDefaultSharpen() {
		int sharpen = m_SettingsDelegator.getLocalSettingsValue(383, 0);
		return sharpen;
	}

	/**
	 * Quality comes from local setting 13 whenever a module is attached, otherwise 1. Quality 2 is
	 * lowered to 1 when the larger of the X and Y sizes exceeds 512.
	 */
	public int getTextureQuality() {
		int w = getSizeX();
		int z = getSizeY();
		double m = Math.max(w, z);
		int tq = 1;
		if (m_Module != null) {
			tq = CLocalSettings.getIntVal(13);
		} else if (m_Module == null || m_Module instanceof Img3DViewerModule) {
			tq = 1;
		}
		if (m > 512 && tq == 2) {
			RxLogWriter.LOG.debug("High quality not supported for volumes of size over 512 in texture rendering!");
			tq = 1;
		}
		return tq;
	}

	/**
	 * Picks a reduction factor from the larger of the X and Y sizes and the texture quality:
	 * quality 2 steps up at 512, 1024 and 1536, quality 1 at 256, 512 and 768, quality 0 at 128,
	 * 256, 384 and 512. Example: size 600 at quality 1 gives factor 3. Any other quality leaves 1.
	 */
	public int getRendererFactor() {
		int w = getSizeX();
		int z = getSizeY();
		double m = Math.max(w, z);
		int tq = getTextureQuality();
		int factor = 1;

		if (tq == 2) {
			factor = 1;
			if (m > 512)
				factor = 2;
			if (m > 1024)
				factor = 3;
			if (m > 1536)
				factor = 4;
		}

		if (tq == 1) {
			factor = 1;
			if (m > 256)
				factor = 2;
			if (m > 512)
				factor = 3;
			if (m > 768)
				factor = 4;
		}

		if (tq == 0) {
			factor = 1;
			if (m > 128)
				factor = 2;
			if (m > 256)
				factor = 3;
			if (m > 384)
				factor = 4;
			if (m > 512)
				factor = 5;
		}

		return factor;
	}

	/**
	 * Each view key has its own settings key with default 50. PAL reads the same key as PAR (365)
	 * and CL the same as CR (366), and unknown keys give 50.
	 */
	public int getDefaultDistanceValue(String moduleKey) {
		if (moduleKey.equals("X")) {
			return m_SettingsDelegator.getLocalSettingsValue(353, 50);
		}
		if (moduleKey.equals("Y")) {
			return m_SettingsDelegator.getLocalSettingsValue(354, 50);
		}
		if (moduleKey.equals("Z")) {
			return m_SettingsDelegator.getLocalSettingsValue(355, 50);
		}
		if (moduleKey.equals("PA")) {
			return m_SettingsDelegator.getLocalSettingsValue(356, 50);
		}
		if (moduleKey.equals("PS")) {
			return m_SettingsDelegator.getLocalSettingsValue(357, 50);
		}
		if (moduleKey.equals("PP")) {
			return m_SettingsDelegator.getLocalSettingsValue(358, 50);
		}
		if (moduleKey.equals("CA")) {
			return m_SettingsDelegator.getLocalSettingsValue(359, 50);
		}
		if (moduleKey.equals("CP")) {
			return m_SettingsDelegator.getLocalSettingsValue(360, 50);
		}
		if (moduleKey.equals("CC")) {
			return m_SettingsDelegator.getLocalSettingsValue(361, 50);
		}
		if (moduleKey.equals("PAR")) {
			return m_SettingsDelegator.getLocalSettingsValue(365, 50);
		}
		if (moduleKey.equals("CR")) {
			return m_SettingsDelegator.getLocalSettingsValue(366, 50);
		}
		if (moduleKey.equals("PAL")) {
			return m_SettingsDelegator.getLocalSettingsValue(365, 50);
		}
		if (moduleKey.equals("CL")) {
			return m_SettingsDelegator.getLocalSettingsValue(366, 50);
		}
		return 50;
	}

	/**
	 * Only keys with a branch are written; any other key, including PAL and CL, leaves the
	 * settings unchanged.
	 */
	public void setDefaultDistanceValue(String moduleKey, int value) {
		if (moduleKey.equals("X")) {
			m_SettingsDelegator.setLocalSettingValue(353, value);
		} else if (moduleKey.equals("Y")) {
			m_SettingsDelegator.setLocalSettingValue(354, value);
		} else if (moduleKey.equals("Z")) {
			m_SettingsDelegator.setLocalSettingValue(355, value);
		} else if (moduleKey.equals("PA")) {
			m_SettingsDelegator.setLocalSettingValue(356, value);
		} else if (moduleKey.equals("PS")) {
			m_SettingsDelegator.setLocalSettingValue(357, value);
		} else if (moduleKey.equals("PP")) {
			m_SettingsDelegator.setLocalSettingValue(358, value);
		} else if (moduleKey.equals("CA")) {
			m_SettingsDelegator.setLocalSettingValue(359, value);
		} else if (moduleKey.equals("CP")) {
			m_SettingsDelegator.setLocalSettingValue(360, value);
		} else if (moduleKey.equals("CC")) {
			m_SettingsDelegator.setLocalSettingValue(361, value);
		} else if (moduleKey.equals("PAR")) {
			m_SettingsDelegator.setLocalSettingValue(365, value);
		} else if (moduleKey.equals("CR")) {
			m_SettingsDelegator.setLocalSettingValue(366, value);
		}
	}

	/**
	 * Most keys default to 6; PP and CP default to 100, and CC, PAR and CR to 9. PAL and CL share
	 * keys 363 and 364 with PAR and CR, and unknown keys give 6.
	 */
	public int getDefaultThicknessValue(String moduleKey) {
		if (moduleKey.equals("X")) {
			return m_SettingsDelegator.getLocalSettingsValue(344, 6);
		}
		if (moduleKey.equals("Y")) {
			return m_SettingsDelegator.getLocalSettingsValue(345, 6);
		}
		if (moduleKey.equals("Z")) {
			return m_SettingsDelegator.getLocalSettingsValue(346, 6);
		}
		if (moduleKey.equals("PA")) {
			return m_SettingsDelegator.getLocalSettingsValue(347, 6);
		}
		if (moduleKey.equals("PS")) {
			return m_SettingsDelegator.getLocalSettingsValue(348, 6);
		}
		if (moduleKey.equals("PP")) {
			return m_SettingsDelegator.getLocalSettingsValue(349, 100);
		}
		if (moduleKey.equals("CA")) {
			return m_SettingsDelegator.getLocalSettingsValue(350, 6);
		}
		if (moduleKey.equals("CP")) {
			return m_SettingsDelegator.getLocalSettingsValue(351, 100);
		}
		if (moduleKey.equals("CC")) {
			return m_SettingsDelegator.getLocalSettingsValue(352, 9);
		}
		if (moduleKey.equals("PAR")) {
			return m_SettingsDelegator.getLocalSettingsValue(363, 9);
		}
		if (moduleKey.equals("CR")) {
			return m_SettingsDelegator.getLocalSettingsValue(364, 9);
		}
		if (moduleKey.equals("PAL")) {
			return m_SettingsDelegator.getLocalSettingsValue(363, 9);
		}
		if (moduleKey.equals("CL")) {
			return m_SettingsDelegator.getLocalSettingsValue(364, 9);
		}
		if (moduleKey.equals("TA")) {
			return m_SettingsDelegator.getLocalSettingsValue(369, 6);
		}
		return 6;
	}

	/**
	 * Mirrors getDefaultThicknessValue, but without branches for PAL and CL.
	 */
	public void setDefaultThicknessValue(String moduleKey, int value) {
		if (moduleKey.equals("X")) {
			m_SettingsDelegator.setLocalSettingValue(344, value);
		} else if (moduleKey.equals("Y")) {
			m_SettingsDelegator.setLocalSettingValue(345, value);
		} else if (moduleKey.equals("Z")) {
			m_SettingsDelegator.setLocalSettingValue(346, value);
		} else if (moduleKey.equals("PA")) {
			m_SettingsDelegator.setLocalSettingValue(347, value);
		} else if (moduleKey.equals("PS")) {
			m_SettingsDelegator.setLocalSettingValue(348, value);
		} else if (moduleKey.equals("PP")) {
			m_SettingsDelegator.setLocalSettingValue(349, value);
		} else if (moduleKey.equals("CA")) {
			m_SettingsDelegator.setLocalSettingValue(350, value);
		} else if (moduleKey.equals("CP")) {
			m_SettingsDelegator.setLocalSettingValue(351, value);
		} else if (moduleKey.equals("CC")) {
			m_SettingsDelegator.setLocalSettingValue(352, value);
		} else if (moduleKey.equals("PAR")) {
			m_SettingsDelegator.setLocalSettingValue(363, value);
		} else if (moduleKey.equals("CR")) {
			m_SettingsDelegator.setLocalSettingValue(364, value);
		} else if (moduleKey.equals("TA")) {
			m_SettingsDelegator.setLocalSettingValue(369, value);
		}
	}

	/**
	 * Only CC, PAR and CR have stored widths (defaults 200, 240 and 240); all other keys, PAL and
	 * CL included, give 160.
	 */
	public int getDefaultWidthValue(String moduleKey) {
		if (moduleKey.equals("CC")) {
			return m_SettingsDelegator.getLocalSettingsValue(362, 200);
		}
		if (moduleKey.equals("PAR")) {
			return m_SettingsDelegator.getLocalSettingsValue(367, 240);
		}
		if (moduleKey.equals("CR")) {
			return m_SettingsDelegator.getLocalSettingsValue(368, 240);
		}
		return 160;
	}

	public void setDefaultWidthValue(String moduleKey, int value) {
		if (moduleKey.equals("CC")) {
			m_SettingsDelegator.setLocalSettingValue(362, value);
		} else if (moduleKey.equals("PAR")) {
			m_SettingsDelegator.setLocalSettingValue(367, value);
		} else if (moduleKey.equals("CR")) {
			m_SettingsDelegator.setLocalSettingValue(368, value);
		}
	}

	/**
	 * Grid sizes are stored as "(y,x)" strings, with PAL and CL sharing the PAR and CR keys.
	 * Unknown keys or unparsable strings give 1x1.
	 */
	public int[] getDefaultGridSize(String moduleKey) {
		String str;
		int[] dimensions = new int[2];
		if (moduleKey.equals("X")) {
			str = m_SettingsDelegator.getLocalSettingsValue(370, "(1,1)");
		} else if (moduleKey.equals("Y")) {
			str = m_SettingsDelegator.getLocalSettingsValue(371, "(1,1)");
		} else if (moduleKey.equals("Z")) {
			str = m_SettingsDelegator.getLocalSettingsValue(372, "(1,1)");
		} else if (moduleKey.equals("PA")) {
			str = m_SettingsDelegator.getLocalSettingsValue(373, "(1,1)");
		} else if (moduleKey.equals("PS")) {
			str = m_SettingsDelegator.getLocalSettingsValue(374, "(1,1)");
		} else if (moduleKey.equals("PP")) {
			str = m_SettingsDelegator.getLocalSettingsValue(375, "(1,1)");
		} else if (moduleKey.equals("CA")) {
			str = m_SettingsDelegator.getLocalSettingsValue(376, "(1,1)");
		} else if (moduleKey.equals("CP")) {
			str = m_SettingsDelegator.getLocalSettingsValue(377, "(1,1)");
		} else if (moduleKey.equals("CC")) {
			str = m_SettingsDelegator.getLocalSettingsValue(378, "(1,5)");
		} else if (moduleKey.equals("PAR") || moduleKey.equals("PAL")) {
			str = m_SettingsDelegator.getLocalSettingsValue(380, "(1,2)");
		} else if (moduleKey.equals("CR") || moduleKey.equals("CL")) {
			str = m_SettingsDelegator.getLocalSettingsValue(379, "(2,2)");
		} else {
			dimensions[0] = 1;
			dimensions[1] = 1;
			return dimensions;
		}
		try {
			String delims = "[ ,()]+";
			// The leading '(' produces an empty first token, so the numbers are tokens 1 and 2.
			// Example: "(1,5)" gives y = 1 and x = 5, returned as {5, 1}.
			String[] tokens = str.split(delims);
			int y = Integer.parseInt(tokens[1]);
			int x = Integer.parseInt(tokens[2]);
			dimensions[0] = x;
			dimensions[1] = y;
			return dimensions;
		} catch (Exception e) {
			dimensions[0] = 1;
			dimensions[1] = 1;
			return dimensions;
		}
	}

	/**
	 * Writes y before x, matching the parse order in getDefaultGridSize; keys without a branch are
	 * ignored.
	 */
	public void setDefaultGridSize(String moduleKey, int x, int y) {
		String value = "(" + y + "," + x + ")";
		if (moduleKey.equals("X")) {
			m_SettingsDelegator.setLocalSettingValue(370, value);
		} else if (moduleKey.equals("Y")) {
			m_SettingsDelegator.setLocalSettingValue(371, value);
		} else if (moduleKey.equals("Z")) {
			m_SettingsDelegator.setLocalSettingValue(372, value);
		} else if (moduleKey.equals("PA")) {
			m_SettingsDelegator.setLocalSettingValue(373, value);
		} else if (moduleKey.equals("PS")) {
			m_SettingsDelegator.setLocalSettingValue(374, value);
		} else if (moduleKey.equals("PP")) {
			m_SettingsDelegator.setLocalSettingValue(375, value);
		} else if (moduleKey.equals("CA")) {
			m_SettingsDelegator.setLocalSettingValue(376, value);
		} else if (moduleKey.equals("CP")) {
			m_SettingsDelegator.setLocalSettingValue(377, value);
		} else if (moduleKey.equals("CC")) {
			m_SettingsDelegator.setLocalSettingValue(378, value);
		} else if (moduleKey.equals("PAR") || moduleKey.equals("PAL")) {
			m_SettingsDelegator.setLocalSettingValue(380, value);
		} else if (moduleKey.equals("CR") || moduleKey.equals("CL")) {
			m_SettingsDelegator.setLocalSettingValue(379, value);
		}
	}

	/**
	 * When asked to and a head orientation exists, the main surgery orientation receives a copy of
	 * it for each of the three axes "SX", "SY" and "SZ", and then cubeTurned runs. Event 21 fires
	 * in every case, even when nothing changed.
	 */
	public void headOrientationChanged(CBoneSegment segment, boolean needToUpdateOrientation, boolean resetCenter) {
		if (needToUpdateOrientation && segment.getHeadOrientation() != null
				&& getSurgeryOrientations()[0] != null) {
			// modify the main cube orientation here
			getSurgeryOrientations()[0].setOrientation(new Matrix4d(segment.getHeadOrientation()),
					resetCenter, "SX");
			getSurgeryOrientations()[0].setOrientation(new Matrix4d(segment.getHeadOrientation()),
					resetCenter, "SY");
			getSurgeryOrientations()[0].setOrientation(new Matrix4d(segment.getHeadOrientation()),
					resetCenter, "SZ");
			getSurgeryOrientations()[0].cubeTurned(true);
		}
		fireImageChangeEvent(21);
	}

	/**
	 * Passing null resets each of the three axes to its default before cubeTurned and event 21.
	 */
	public void resetHeadOrientation() {
		if (getSurgeryOrientations()[0] != null) {
			// just reset the values
			getSurgeryOrientations()[0].setOrientation(null, true, "SX");
			getSurgeryOrientations()[0].setOrientation(null, true, "SY");
			getSurgeryOrientations()[0].setOrientation(null, true, "SZ");
			getSurgeryOrientations()[0].cubeTurned(true);
		}
		fireImageChangeEvent(21);
	}

	/**
	 * Event 22 only notifies; nothing is stored here.
	 */
	public void referenceCoordinateChanged() {
		// notify listeners that the reference coordinates changed
		fireImageChangeEvent(22);
	}

	public void mandibleRotationAxisChanged() {
		// notify listeners that the mandible rotation axis changed
		fireImageChangeEvent(23);
	}

	// ---------------- ImageChangeEvent ----------------

	// Events among different modules
	public void addImageChangeListener(ImageChangeListener mcl) {
		// The listener list holds class and listener entries side by side; comparing every entry
		// with the new listener blocks duplicate registration, which would otherwise deliver each
		// event twice.
		Object listeners[] = m_EventListeners.getListenerList();
		for (Object o : listeners) {
			if (o.equals(mcl)) {
				RxLogWriter.LOG.debug(
						"ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(ImageChangeListener.class, mcl);
	}

	public void removeImageChangeListener(ImageChangeListener mcl) {
		m_EventListeners.remove(ImageChangeListener.class, mcl);
	}

	/**
	 * The backing array alternates listener class and listener, hence the step of 2; a listener
	 * that throws ends delivery for the listeners after it, and the error is only logged.
	 */
	protected void fireImageChangeEvent(int id) {
		try {
			ImageChangeEvent changeEvent = new ImageChangeEvent(this, id);
			Object listeners[] = m_EventListeners.getListenerList();
			for (int i = 0; i <= listeners.length - 2; i += 2) {
				if (listeners[i] == ImageChangeListener.class) {
					((ImageChangeListener) listeners[i + 1]).imageChangePerformed(changeEvent);
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Unlike the single-argument variant, each listener call has its own try, so one failing
	 * listener does not stop delivery to the rest.
	 */
	protected void fireImageChangeEvent(int id, int cubeId) {
		try {
			ImageChangeEvent changeEvent = new ImageChangeEvent(this, id, cubeId);
			Object listeners[] = m_EventListeners.getListenerList();
			for (int i = 0; i <= listeners.length - 2; i += 2) {
				if (listeners[i] == ImageChangeListener.class) {
					try {
						((ImageChangeListener) listeners[i + 1]).imageChangePerformed(changeEvent);
					} catch (Exception e1) {
						RxLogWriter.LOG.error(e1);
						RxLogWriter.LOG.error("ImageController fire event error: " + e1.getMessage());
					}
				}
			}
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	// ---------------- Other Util Methods ----------------

	/**
	 * Calculates the rotation/translation of the overlay of the given surface
	 * model relative to the given CBCT image.
	 */
	public static Transform3D getProfaceToCbctTransform(SurfaceModel profaceModel, CImage cbct) {
		// Builds the overlay's transform from its Euler angles and position. Without an overlay
		// the identity is returned. The position is shifted by half the volume depth (frames times
		// pixel size), except for surface model overlays and owners whose image already has
		// AT_PF_INCLUDES_TO_CBCT_TRANSFORM. Example: 400 frames of 0.2 mm add 40 mm on each axis.
		Overlay overlay = profaceModel.getOverlay();
		Transform3D tfx = new Transform3D();
		if (overlay == null) {
			tfx.setIdentity();
			return tfx;
		}
		double offset;

		if (overlay.getType() == ImageController.OVERLAY_TYPE_SURFACE_MODEL) {
			offset = 0;
		}

		else if (profaceModel.getOwnerCImage().getAttrib(CImage.AT_PF_INCLUDES_TO_CBCT_TRANSFORM) != null) {
			offset = 0;
		} else {

			// The frame count comes from the raw image when loaded, else from the AT_VOLUME_FRAMES
			// attribute; without either no shift is applied.
			if (cbct.getRawImage() != null) {
				offset = 0.5 * cbct.getRawImage().getNumFrames() * cbct.getPixelSize_mm();
			} else if (cbct.getAttrib(CImage.AT_VOLUME_FRAMES) != null) {
				offset = 0.5 * cbct.getAttrib(CImage.AT_VOLUME_FRAMES).getIntValue() * cbct.getPixelSize_mm();
			} else {
				offset = 0.0d;
			}
		}

		// The same offset is added to X, Y and Z, not only to the depth axis.
		tfx.setEuler(new Vector3d(overlay.getRotX(), overlay.getRotY(), overlay.getRotZ()));
		tfx.setTranslation(new Vector3d(overlay.getX() + offset, overlay.getY() + offset, overlay.getZ() + offset));
		return tfx;
	}

}
