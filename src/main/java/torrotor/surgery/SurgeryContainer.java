/*
 * Keeps one volume's surgery segment tree in memory and moves it between the database, the 3D view
 * and ActionController's landmark and overlay models. Loading wraps the main image as the root
 * CBoneSegment and fetches child segments recursively; saveDataAndUpdateReferences writes the tree
 * depth-first and then hands the temporary-to-saved overlay IDs gathered in surfIdsBeforeAfter to
 * ActionController. Operation steps are saved as copies of the tree, linked to the original by
 * image groups, and can be loaded back onto the live segments. Further helpers derive head
 * orientation from ceph landmarks, build Java 3D shapes and import or export STL meshes.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.spline.SplineFactory;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.surgery.SegmentTreeModel;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.ImageTools;
import sellemex.tools.IndsAndVerts;
import sellemex.tools.MeshObject;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.types.LabeledTissueContainer;
import sellemex.types.RawImage;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

import solmetra.types.CPatient;

/**
 * All the main operations for the surgery are modelled in this class.
 */
public class SurgeryContainer implements ModelChangeListener
{
	/**
	 * Root of the segment tree. It is set by loadMainVolumeData and cleared by resetData and
	 * loadSurgeryData. Many methods below dereference it without a null check, so they need a
	 * loaded tree.
	 */
	CBoneSegment						m_rootSegment;
	
	/**
	 * The operation step image currently chosen. rotateAroundAxis writes the slider position into
	 * it, and updateIfCurrentIsIntermedOpStep stores it. Clearing it through
	 * setSelectedOpStepCImage also clears the mandible counterpart below.
	 */
	private CImage						m_selectedOperationStepCImage				= null;
	/**
	 * Op step counterpart image of the type-7 segment, recorded while an op step is loaded.
	 * rotateAroundAxis puts the type-8 rotation matrix on it in memory, and
	 * updateIfCurrentIsIntermedOpStep persists it.
	 */
	private CImage						m_selectedOperationStepMandible				= null;
	
	ImageController						m_ImageController;
	ActionController					m_ActionController;
	ImplantPlanModel					m_ImplantPlanModel;
	IImagingProxy						m_ImagingProxy;
	IRxApplication						m_App;
	
	// Segment tree data structures
	private SegmentTreeModel			m_SegmentTreeModel;
	
	RendererPanelRT						m_RendererPanel;
	
	/**
	 * Public and replaceable through setSurgeryUI. It supplies the slice panels, the analysis
	 * panel, the rendering threshold and the mandible rotation axis used throughout this class.
	 */
	public SurgeryUI			m_surgeryUI;

	/**
	 * Plain value kept for setTransparency and getTransparency; no method here reads it for
	 * rendering.
	 */
	protected int						m_Transparency								= 123;

	/**
	 * Limits the disk-space dialog in saveNewSegmentToDB. Every call of
	 * saveTreeChildsRecursivelyInReversedOrder, the recursive ones included, resets it to false.
	 */
	private boolean						diskSpaceWarningShown						= false;

	/**
	 * Built lazily by rotateAroundAxis or replaced by loadMandibleRotationFromOpStep. resetData
	 * and loadSurgeryData clear it, so after those calls it does not keep segments of an earlier
	 * tree.
	 */
	private SegmentRotationEntity		m_mandibleRotationEntity					= null;
	
	/**
	 * Takes the implant plan model from the action controller. It registers this object as a
	 * jaw-tracking model change listener, so modelChangePerformed receives jaw segmentation
	 * results from then on.
	 */
	public SurgeryContainer(
			SurgeryUI surgeryUI,
			ImageController imageController, ActionController actionController,
			IImagingProxy imagingProxy, RendererPanelRT rendererPanel, IRxApplication app)
	{
		m_surgeryUI = surgeryUI;
		
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_ImplantPlanModel = actionController.getImplantPlanModel();
		m_ImagingProxy = imagingProxy;
		m_App = app;
		m_ActionController.addJawTrackingModelChangeListener(this);
		this.m_RendererPanel = rendererPanel;
	}
	
	public void setSurgeryUI(SurgeryUI surgeryUI)
	{
	    m_surgeryUI = surgeryUI;
	}
	
	public IRxApplication getDialogOwner()
	{
		return m_App;
	}
	
	/**
	 * Makes the given image the root of the tree, reusing it when it already is a CBoneSegment.
	 * Child segments are loaded from the database only if the root has none yet. Landmark
	 * measurements are then rebuilt from image groups of type 7, the tree model is built and the
	 * UI listeners are attached. With a null image nothing changes, and the current root, which
	 * may be null, is returned.
	 */
	public CBoneSegment loadMainVolumeData(CImage cimage)
	{
		if (cimage != null)
		{
			if (cimage instanceof CBoneSegment)
			{
				m_rootSegment = (CBoneSegment) cimage;

			} else
			{
				m_rootSegment = new CBoneSegment(cimage);
			}

			// The root is marked and its planes reset before any children are loaded. This way
			// isRootSegment is already true when loadSegmentsRecursively decides whether to
			// release the root's image data.
			m_rootSegment.setRootSegment();
			cimage = m_rootSegment;
			
			m_rootSegment.resetPlanes();
			
			// recursive update
			if (m_rootSegment.hasSegmentChilds() == false) this.loadSegmentsRecursively(m_rootSegment);
			else RxLogWriter.LOG.debug("Segment childs were already loaded -> no need to reload...");

			
			// load annotation measurements
			LinkedList<CImageGroup> measurementGroups = m_rootSegment.getImageGroupsByType(7);
			// Each measurement group is matched to landmarks through annotation IDs: a landmark
			// counts when its annotation ID equals a group element's annotation ID above zero. For
			// example, elements with annotation IDs 0, 41 and 42 checked against landmarks with
			// IDs 41, 42 and 43 give two landmarks, and so a two-point measurement. An element
			// with annotation ID 0 never matches.
			for (CImageGroup surgeryGroup : measurementGroups)
			{
				if(surgeryGroup == null) continue;
				// Some of the elements in the group may be removed
				LinkedList<ImageGroupElem> elements = surgeryGroup.getGroupElements();
				if(elements == null || elements.isEmpty()) continue;
				
				// This array can have 2 or 3 landmarks
				ArrayList<AnatomicLandmark> landmarksInMeasurement = new ArrayList<AnatomicLandmark>();

				// Find out which landmarks belong to the measurement element
				AnatomicLandmarkCollection landmarkCollection = m_rootSegment.getAnatomicLandmarkCollection();
				ArrayList<AnatomicLandmark> landmarks = landmarkCollection.getLandmarks();
				// A root without landmarks yields no matches, so every measurement group is
				// skipped.
				if(landmarks != null && !landmarks.isEmpty())
				{
					for (AnatomicLandmark landmark : landmarks)
					{
						for (ImageGroupElem element : elements)
						{
							if(landmark.getCAnnotation().getAnnotationID() == element.getAnnotationID() && element.getAnnotationID() > 0) 
							{
								landmarksInMeasurement.add(landmark);
							}
						}
					}
				}
				
				// Create the measurement
				if(landmarksInMeasurement != null && landmarksInMeasurement.size() > 1)
				{
					// Only two- and three-landmark matches become measurements. Zero or one match
					// is skipped silently, and more than three is logged as an error.
					if(landmarksInMeasurement.size() == 2)
					{
						m_ActionController.addAnatomicLandmarkMeasurementAnnotation(surgeryGroup.getGroup().getGroupName(), landmarksInMeasurement.get(0), landmarksInMeasurement.get(1));
					}
					else if(landmarksInMeasurement.size() == 3)
					{
						m_ActionController.addAnatomicLandmarkMeasurementAnnotation(surgeryGroup.getGroup().getGroupName(), landmarksInMeasurement.get(0), landmarksInMeasurement.get(1), landmarksInMeasurement.get(2));
					}
					else
					{
						RxLogWriter.LOG.error("Exception: encountered unknown measurement annotation with too many landmarks: " + landmarksInMeasurement.size());
					}
				}
			}
			
			// Creating the treeModel for the available segments
			initTreeModel();
			
			// Set panel reference. Must be done after the container's initialization method
			m_rootSegment.addListenerPanel(m_surgeryUI.getAnalysisPanel());

			// The root's slice panels are registered here; child segments got theirs while being
			// loaded.
			m_surgeryUI.addSlicePanelsToSegmentChangeListener(m_rootSegment);
		}
		
		return m_rootSegment;
	}
	
	public ImageController getImageController()
	{
		return m_ImageController;
	}
	
	public ActionController getActionController()
	{
		return m_ActionController;
	}
	
	public CBoneSegment getRootSegment()
	{
		return m_rootSegment;
	}
	
	public SurgeryUI getGUI()
	{
		return m_surgeryUI;
	}
	
	/**
	 * Builds the subtree below parentSegment depth-first from its first image group of type 2.
	 * Each qualifying element is fetched from the imaging proxy as a full image, wrapped as a
	 * CBoneSegment and linked to the parent. It is loaded recursively and only then added to the
	 * parent, so a child enters the tree with its own subtree already complete. Segments that fail
	 * to load are logged and left out.
	 */
	public void loadSegmentsRecursively(CBoneSegment parentSegment)
	{
		RxLogWriter.LOG.debug("Loading segment data for: " + parentSegment.getImageID());

		CImageGroup surgeryGroup = parentSegment.getFirstImageGroupByType(2);
		if (surgeryGroup != null)
		{
			// for each child segment
			LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements();
			if (firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty())
			{
				for (ImageGroupElem element : firstLevelSubSegments)
				{
					// An element is taken as a child only if its group position is above zero, its
					// image ID differs from the parent's and its status is 1. This keeps the
					// parent's own entry and inactive elements out, so a segment is never loaded
					// as its own child.
					int imageId = element.getImageID();
					
					// check if this is really a child element
					if (element.getGroupPosition() > 0 && imageId != parentSegment.getImageID() && element.getStatus() == 1)
					{
						CImage cimage = null;
						CBoneSegment segment = null;
						if (imageId > 0)
						{
							// try to load the image
							RxLogWriter.LOG.debug("Loading sub segment im data: " + imageId + " element ID: " + element.getElementID() + ", parent ID: " + parentSegment.getImageID());
							ImageInfo imInfo = new ImageInfo();
							imInfo.setImageID(imageId);
							imInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);
							// try to fetch the full image
							try
							{
								// Any exception from the fetch leaves segment null, which the
								// branch below logs and skips.
								cimage = m_ImagingProxy.getCImage(imInfo, true, false);
								segment = new CBoneSegment(cimage);

							} catch (Exception e)
							{
								RxLogWriter.LOG.catching(e);
							}
						}
						if (segment != null)
						{
							segment.setParent(parentSegment);
							
							// Add a listener panels, they will show the most recent data
							m_surgeryUI.addSlicePanelsToSegmentChangeListener(segment);

							// recursive update
							loadSegmentsRecursively(segment);
							// add to tree
							parentSegment.addChildSegment(segment);
						} else
						{
							RxLogWriter.LOG.debug("DEBUG Surg: no data found with image id: " + imageId);
						}
					}
				}
			}
		} 

		// Reduce memory use here after all the sub segments have been loaded.
		boolean hasSegmentChilds = parentSegment.hasSegmentChilds();
		// The root keeps its image data, and so do leaf segments. Only intermediate segments that
		// now have children release theirs, and only after all their descendants have been loaded.
		if (!parentSegment.isRootSegment() && hasSegmentChilds)
		{
			parentSegment.resetImageData();
		}
	}
	
	/**
	 * Registers slice panels for every segment returned by getChildSegmentsRecursively(true) below
	 * the given root.
	 */
	public void addListenerPanelsForAllChildSegments(CBoneSegment rootSegment)
	{
		ArrayList<CBoneSegment> childSegments = rootSegment.getChildSegmentsRecursively(true);
		
		for (CBoneSegment segment : childSegments)
		{
			m_surgeryUI.addSlicePanelsToSegmentChangeListener(segment);
		}
	}

	/**
	 * Clears the segment tree and the operation step references.
	 */
	public void resetData()
	{
		// Drops all tree state but keeps the controller, UI and proxy references, so a later
		// loadSurgeryData can reuse the container.
		this.m_rootSegment = null;
		m_SegmentTreeModel = null;

		m_mandibleRotationEntity = null;
		m_selectedOperationStepCImage = null;
		m_selectedOperationStepMandible = null;
	}
	
	/**
	 * The tree model is built from whatever m_rootSegment holds at call time, so it must be
	 * rebuilt after the root is replaced. moveLandmarkToTargetSegment reads landmark annexes
	 * through this model.
	 */
	public void initTreeModel()
	{
		m_SegmentTreeModel = new SegmentTreeModel(m_rootSegment);
	}
	
	/**
	 * Loads the surgical data of the given cube.
	 * 
	 * @param cubeId
	 */
	public CBoneSegment loadSurgeryData(int cubeId)
	{		
		// Clearing the root and the rotation entity first means a failed load returns null rather
		// than the previous tree. The loaded root is stored back into the image controller at
		// index 0.
		try
		{
			m_rootSegment = null;
			m_mandibleRotationEntity = null;
			
			CImage mainCimage = m_ImageController.getCImage(cubeId);
			mainCimage.getIntAttrib(CImage.AT_SEGMENT_TYPE);
			
			CBoneSegment segment = loadMainVolumeData(mainCimage);
			
			m_ImageController.setCImage(segment, 0);
			
		} catch (Exception ee)
		{
			RxLogWriter.LOG.catching(ee);
		}
		
		return m_rootSegment;
	}

	/**
	 * Reacts only to event ID 39, whose source this code casts to JawTrackingController; any other
	 * event ID is ignored.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		final int id = event.getID();
		if (id == 39)
		{
			JawTrackingController controller = (JawTrackingController) event.getSource();
			
			m_surgeryUI.setImageVisible();
			addUpperAndLowerJawsToSegmentTree(controller);
		}
	}
	
	/**
	 * Turns the upper and lower jaw segmentations into the segments of type 2 and 7 under the
	 * root, reusing existing ones or creating new ones. It then hands overlays and landmarks to
	 * them and saves the whole tree. Nothing happens unless both arrays are present.
	 */
	private void addUpperAndLowerJawsToSegmentTree(JawTrackingController controller)
	{
		short[][] segmentedDataUpper = controller.getUpperJawSegmentation();
		short[][] segmentedDataLower = controller.getLowerJawSegmentation();
		
		if(segmentedDataUpper == null || segmentedDataLower == null) return;
		
		// Create the tree structure
		m_ImageController.getSizeX();
		m_ImageController.getSizeY();
		m_ImageController.getSizeZ();
		
		CBoneSegment maxilla = null;
		CBoneSegment mandible = null;
		boolean addNewMaxilla = false;
		boolean addNewMandible = false;
		// Existing segments of these types anywhere in the tree are reused, so a second run
		// regenerates their data instead of adding duplicates. Only segments created in this call
		// are later added to the tree and the renderer.
		if(getSpecificSegment(2) != null) maxilla = getSpecificSegment(2); 
		if(getSpecificSegment(7) != null) mandible = getSpecificSegment(7); 
		
		if(maxilla == null)
		{
			maxilla = new CBoneSegment(m_rootSegment, 2);
			maxilla.getImageInfo().setImageSubType(CImage.IST_TISSUE_SEGMENT);
			maxilla.setParent(m_rootSegment);
			maxilla.resetListeners();
			addNewMaxilla = true;
		}
		if(mandible == null)
		{
			mandible = new CBoneSegment(m_rootSegment, 7);
			mandible.getImageInfo().setImageSubType(CImage.IST_TISSUE_SEGMENT);
			mandible.setParent(m_rootSegment);
			mandible.resetListeners();
			addNewMandible = true;
		}
		
		short[][] origData = m_ImageController.getCImage(0).getRawImage().getData16();
		
		// Generate the upper jaw data
		maxilla.generateRawImage(m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ(), segmentedDataUpper);
		// Generate the lower jaw data
		mandible.generateRawImage(m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ(), segmentedDataLower);
		
		// Once both segments hold their generated raw images, the local arrays are dropped and the
		// controller's segmentation data is reset. These references then no longer hold the
		// segmentation.
		origData = new short[0][0];
		segmentedDataUpper = new short[0][0];
		segmentedDataLower = new short[0][0];
		controller.resetSegmentationData();
		
		// Compact
		boolean compact = !RxProperties.getBoolProperty(RxProperties.KEY_B_NO_COMPACT);
		// Compaction runs unless the KEY_B_NO_COMPACT property is set.
		if (compact)
		{
			maxilla.compact();
			mandible.compact();
		}
		
		// A segment is attached only when it was created in this call and isValid reports true. An
		// invalid new segment is dropped and never reaches the tree or the renderer.
		if(addNewMaxilla && maxilla.isValid())
		{
			m_rootSegment.addChildSegment(maxilla);
			m_RendererPanel.addSegment(maxilla);
		}
		else
		{
			RxLogWriter.LOG.debug("Maxilla was not cut as the other part would have been empty");
		}

		if(addNewMandible && mandible.isValid())
		{
			m_rootSegment.addChildSegment(mandible);
			m_RendererPanel.addSegment(mandible);
		}
		else
		{
			RxLogWriter.LOG.debug("Mandible was not cut as the other part would have been empty");
		}

		// In accuracy test mode the overlay copies and landmark moves are skipped. The tree is
		// still saved and the root still hidden below.
		boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
		
		// NOTE: Do not modify data here in accuracy test mode
		if (!isAccuracyMode)
		{
			// Overlay copies are made only when both segments are valid. Each visible overlay of
			// type 4 goes to the type-7 segment when its data position is 2, and to the type-2
			// segment otherwise. The copy is marked as not belonging to the root, and the original
			// as belonging to it.
			if(maxilla.isValid() && mandible.isValid())
			{
				// Fetch the mask surface overlay for both
				HashMap<Integer, SurfaceOverlayModel> soms = m_ActionController.getSurfaceOverlayModels();
				if(soms != null && soms.size() > 0)
				{
					List<SurfaceOverlayModel> models = new ArrayList<SurfaceOverlayModel>(soms.values());
					for(SurfaceOverlayModel som : models)
					{
						if(som.isVisible() && som.getSurfaceOverlay().getType() == 4)
						{
							if(som.getDataPosition() == 2)
							{
								// Create new SurfaceOverlayModel for actionController
								SurfaceOverlayModel new_som = this.createSurgerySurfaceOverlayModels(mandible, som);
								if(new_som != null)
								{
									new_som.getSurfaceOverlay().setBelongsToRoot(false);
									som.getSurfaceOverlay().setBelongsToRoot(true);
								}
							}
							else
							{
								// Create new SurfaceOverlayModel for actionController
								SurfaceOverlayModel new_som = this.createSurgerySurfaceOverlayModels(maxilla, som);
								if(new_som != null)
								{
									new_som.getSurfaceOverlay().setBelongsToRoot(false);
									som.getSurfaceOverlay().setBelongsToRoot(true);
								}
							}
						}
					}
				}
			}
			
			// store the landmarks in proper collections
			ArrayList<AnatomicLandmark> maxillaLandmarks = m_ActionController.getAnatomicLandmarks(4);
			// Landmarks in ActionController configuration 4 are moved to the type-2 segment, and
			// those in configuration 3 to the type-7 segment, matched by landmark type.
			for (AnatomicLandmark l : maxillaLandmarks)
			{
				moveLandmarkToTargetSegment(l.getType(), maxilla);
			}
			
			ArrayList<AnatomicLandmark> mandibleLandmarks = m_ActionController.getAnatomicLandmarks(3);
			for (AnatomicLandmark l : mandibleLandmarks)
			{
				moveLandmarkToTargetSegment(l.getType(), mandible);
			}
		}

		// Saving comes after all changes, so the new segments and overlay copies get database IDs
		// and ActionController receives the remapped overlay IDs. Afterwards the root is hidden
		// and the tree view refreshed.
		saveDataAndUpdateReferences();
		
		m_rootSegment.setVisible(false);
		m_surgeryUI.refreshTreeNow();
		
		RxLogWriter.LOG.error("Store segmented mandible");
	}
		
	/**
	 * Copies the overlay of the given model onto the segment, registers the copy with
	 * ActionController and returns it.
	 */
	public SurfaceOverlayModel createSurgerySurfaceOverlayModels(CBoneSegment segment, SurfaceOverlayModel som)
	{		
		SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, som);
		if (new_som != null)
		{
			m_ActionController.addSurfaceOverlay(new_som, true);
			return new_som;
		}
		return null;
	}
	
	/**
	 * Same as the overload above, but takes a bare CSurfaceOverlay and returns the copied overlay
	 * instead of its model.
	 */
	public CSurfaceOverlay createSurgerySurfaceOverlayModels(CBoneSegment segment, CSurfaceOverlay csurf)
	{
		// Create new SurfaceOverlayModel for actionController
		SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, csurf);
		if (new_som != null)
		{
			m_ActionController.addSurfaceOverlay(new_som, true);
			return new_som.getSurfaceOverlay();
		}
		
		return null;
	}
	
	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, SurfaceOverlayModel som)
	{
		return createCopySurfaceOverlayModel(segment, som.getSurfaceOverlay());
	}

	/**
	 * Builds a fresh overlay from csurf for the given segment: a new temporary ID, image ID and
	 * dates 0, status 1, the dental model colour and no stored file paths. The save pass therefore
	 * treats it as unsaved and writes its vertices to a new STL. Its parent ID records csurf's ID,
	 * so saveTreeChildsRecursivelyInReversedOrder can later rewrite it to the source's saved ID.
	 * The copy is attached to the segment, meshed and registered as a segment listener.
	 */
	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, CSurfaceOverlay csurf)
	{	
		// zSize comes from voxel cube 0, and zSize - 1 is passed to the mesh conversion below; for
		// a cube of 400 slices that is 399.
		int zSize = this.m_ImageController.getVoxelCube(0).getSizeZ();
		double pixelSize = this.m_ImageController.getPixelSizeMM();
		
		// Create new SurfaceOverlay for actionController
		CSurfaceOverlay newCSurf = new CSurfaceOverlay(csurf, true);

		// This temporary ID becomes the key in surfIdsBeforeAfter once the copy's saved ID is
		// known.
		int surfInt = OverlayPlanModel.getNewId();
		newCSurf.getSurfaceOverlay().setSurfaceOverlayID(surfInt);
		newCSurf.getSurfaceOverlay().setImageID(0);
		newCSurf.getSurfaceOverlay().setUpdatedDate(0);
		newCSurf.getSurfaceOverlay().setUpdatedTime(0);
		newCSurf.getSurfaceOverlay().setStatus(1);
		newCSurf.setColor(SurgeryConstants.COLOR_SURGERY_DENTAL_MODEL);
		newCSurf.getSurfaceOverlay().setIndicesFile(null);
		newCSurf.getSurfaceOverlay().setNormalsFile(null);
		newCSurf.getSurfaceOverlay().setTextureFile(null);
		newCSurf.getSurfaceOverlay().setVertexColorsFile(null);
		newCSurf.getSurfaceOverlay().setVerticesFile(null);
		
		newCSurf.getSurfaceOverlay().setParentID(csurf.getId());
		
		// Add the new surface overlay to corresponding segment
		segment.addSurfaceOverlay(newCSurf);
		
		// Generate the SurfaceOverlayModel
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(newCSurf, pixelSize);
		
		
		// Setting existing matrices of types 1 and 2
		
		csurf.getMatrix(1);
		
		// When the source has a type-1 matrix, the copy gets an identity matrix in its place. The
		// source's movement matrix, if any, is copied as type 2, and the mesh object below is
		// built from the copy's movement matrix.
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		
		if(csurf.getMatrix(1) != null)
			surfModel.getSurfaceOverlay().setMatrix(identity, 1);
		
		if(csurf.getMovementMatrix() != null)
			surfModel.getSurfaceOverlay().setMatrix(csurf.getMovementMatrix(), 2);
		
		surfModel.setImplantPlanModel(this.m_ActionController.getImplantPlanModel());	
		
		MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
		surfModel.convertVertices(null, zSize-1, pixelSize, meshobj, true, true);
		Shape3D shape = surfModel.createShape3D();		
		surfModel.setInitValues(shape, meshobj);				
		surfModel.set3DShape(shape);		
		surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		
		// Register the SurfaceOverlayModel with the CBoneSegment
		segment.addListenerObject(surfModel);
		return surfModel;
	}
	
	public SegmentTreeModel getSegmentTreeModel()
	{
		return m_SegmentTreeModel;
	}
	
	// Saves the whole segment tree and refreshes the references to the saved data
	public void saveDataAndUpdateReferences()
	{
		// The order matters. The selected intermediate op step is persisted first, and the tree is
		// then saved with op step type 0, so no copy is made. Only after that are the overlay IDs
		// collected during the save handed to ActionController and the landmark references
		// refreshed, because both depend on IDs the save assigned.
		long startTime = System.currentTimeMillis();
		updateIfCurrentIsIntermedOpStep();
		
		saveTreeChildsRecursivelyInReversedOrder(
				m_rootSegment, 
				true, 
				m_rootSegment.getPixelSizeMM(), 
				0, 
				null,
				null);
		
		long endTime = System.currentTimeMillis();
		RxLogWriter.LOG.error("Surgery data save took: " + (endTime-startTime) + "ms");
		
		// Now the ID's of the surface overlays have been modified -> update the data structures to behave appropriately
		updateSurfIdsInActionController();
		updateLandmarkReferences();
	}

	/**
	 * Passes the accumulated temporary-to-saved overlay mapping to ActionController, then starts a
	 * fresh empty map. Each mapping is delivered once, and the next save starts clean.
	 */
	public void updateSurfIdsInActionController()
	{
		RxLogWriter.LOG.debug("DEBUG updateSurfIdsInActionController...");
		m_ActionController.replaceSavedSurfaceOverlayIDs(surfIdsBeforeAfter);
		surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>();
	}
	
	/**
	 * The root rebuilds its landmark collection first; ActionController then updates its
	 * collection and annotations.
	 */
	public void updateLandmarkReferences()
	{
		m_rootSegment.refreshAnatomicLandmarkCollection();		
		m_ActionController.updateAnatomicLandmarkCollection();
		m_ActionController.updateAnatomicLandmarkAnnotations();
	}

	/**
	 * Maps a temporary overlay ID to the saved SurfaceOverlay. It is filled by the save pass and
	 * by updateSegment, read during the save pass to fix the parent IDs of copied overlays, and
	 * emptied by updateSurfIdsInActionController.
	 */
	HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>();

	/**
	 * Saves all the segment tree data elements DEPTH-FIRST if necessary and sets their image ID's etc
	 * 
	 * @param csegment_i
	 * @param isMainImage
	 * @param pixelSize
	 * @param opStepType
	 * @param opStepName
	 * @param surfParentIdMap
	 * @return
	 */
	public CBoneSegment saveTreeChildsRecursivelyInReversedOrder(
			CBoneSegment csegment_i, 
			boolean isMainImage, 
			double pixelSize,
			int opStepType,
			String opStepName,
			HashMap<Integer, Integer> surfParentIdMap)
	{
		// Saves csegment_i and its subtree depth-first and returns the segment that was written.
		// With opStepType above 0 the segment is first copied by copySurgeryContent, and the copy
		// is written as a new image linked to csegment_i by a type-3 group. With 0 the live
		// segment itself is saved. Children are processed before the segment's own group and image
		// update, so their IDs exist when the parent's type-2 group is maintained.
		diskSpaceWarningShown = false;
		
		boolean saveNewOperationStep = opStepType > 0;
		
		CBoneSegment csegment = csegment_i;
		if(saveNewOperationStep)
		{
			boolean extractOpStep = true;
			csegment = this.copySurgeryContent(csegment_i, surfParentIdMap, opStepType);
		}
		
		// Root only: a new op step root gets the step name as attribute 1804 and is inserted. Root
		// overlays with image ID 0 that are not yet stored are then inserted one by one. This runs
		// before the children are visited, so surfIdsBeforeAfter already holds the root overlays'
		// saved IDs when the children's copied overlays rewrite their parent IDs.
		if(csegment.isRootSegment())
		{
			if(saveNewOperationStep)
			{
				try
				{
					RxLogWriter.LOG.debug("Surgery save: save new ROOT segment image to DB...");
					
					if(saveNewOperationStep)
					{
						// Set the name as attribute
						ImageAttrib nameAttrib = new ImageAttrib();
						nameAttrib.setAttribType(1804);
						nameAttrib.setStringValue(opStepName);
						csegment.replaceAttribute(nameAttrib);
					}
					
					CPatient currentPatient = m_App.getCurrentPatient();
					
					// Save the new root segment to DB
					int imageId = saveNewSegmentToDB(csegment, isMainImage, pixelSize, saveNewOperationStep, currentPatient, m_ImagingProxy);
					
					RxLogWriter.LOG.debug("Surgery save: saved new ROOT segment image to DB -> ID:" + imageId);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			
			// Store the surface overlays
			RxLogWriter.LOG.debug("Surgery save: handle surface overlays for root segment...");
			LinkedList<CSurfaceOverlay> overlays = csegment.getActiveCSurfaceOverlays();
			
			if (overlays != null && !overlays.isEmpty())
			{
				for (CSurfaceOverlay csurf : overlays)
				{
					if (csurf != null && csurf.getImageID() == 0 && csurf.isStoredToDB() == false)
					{
						int surfTempId = csurf.getId();
						
						try
						{
							// This is crucial to update here also (before saving)!
							SurfaceOverlay surf = csurf.getSurfaceOverlay();
							// The inserted overlay object replaces the local one and is marked
							// clean.
							surf.setImageID(csegment.getImageID());
							
							surf = m_ImagingProxy.insertSurfaceOverlay(csurf.getSurfaceOverlay());
							
							csurf.setSurfaceOverlay(surf);
							// set data values clean, i.e. unmodified
							surf.setClean();
							
							int surfFinalId = surf.getSurfaceOverlayID();
							// Records temporary to saved, e.g. temporary ID 1234567 saved as 88
							// gives the entry 1234567 → overlay 88.
							RxLogWriter.LOG.debug("Surf id mapping, temp: " + surfTempId + " to final: " + surfFinalId);
							// Collect data to HashMap (to ActionController later)
							surfIdsBeforeAfter.put(surfTempId, surf);
							
						} catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
					}
				}
			}
		}

		
		List<CBoneSegment> savedChildSegments = new ArrayList<CBoneSegment>();
		
		// Recursive iteration for the segment tree structure
		if (!csegment_i.isSegmentLeaf(false))
		{
			RxLogWriter.LOG.debug("Surgery save: handle subsegments for non-leaf segment...");

			// Children come from csegment_i, the live segment, not from the copy, so in op step
			// mode each child is copied in its own recursive call. A null result is dropped.
			ArrayList<CBoneSegment> children = csegment_i.getChildSegments(false);
			for (CBoneSegment childSegment : children)
			{
				// Recursive call...
				CBoneSegment savedChildSegment = saveTreeChildsRecursivelyInReversedOrder(childSegment, false, pixelSize, opStepType, opStepName, surfParentIdMap);
				if (savedChildSegment != null)
				{
					savedChildSegments.add(savedChildSegment);
				}
			}
		}

		// Save the subsegment to DB if applicable
		
		int imageId = csegment.getImageID();
		// This segment has to be inserted for real
		if (imageId <= 0 && csegment.getImageInfo().getStatus() == 1)
		{
			// Only segments with no positive image ID and status 1 are inserted; status 3, which
			// the code below treats as deleted, is never inserted. If the app has no current
			// patient, the patient is fetched again by the root's patient ID before the insert.
			try
			{
				// Save the segment to data base
				RxLogWriter.LOG.debug("Surgery save: save new segment image to DB... " + csegment.getName());

				CPatient currentPatient = m_App.getCurrentPatient();
				if(currentPatient == null)
				{
					RxLogWriter.LOG.error("Fetching the patient again...");
					currentPatient = new CPatient(m_App.getResourceProxy().selectCPerson(this.m_rootSegment.getImageInfo().getPatientID()));
					RxLogWriter.LOG.error("Fetching the patient again... DONE: " + (currentPatient != null));
				}
				
				imageId = saveNewSegmentToDB(csegment, isMainImage, pixelSize, saveNewOperationStep, currentPatient, m_ImagingProxy);
				
			} catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
		}

		
		// Save the surface overlays to DB
		
		LinkedList<CSurfaceOverlay> cSurfaceOverlays = csegment.getActiveCSurfaceOverlays();
		
		// Heavy data is detached before the loop and reloaded after it, with the overlay bytes
		// kept attached (detachCsoBytes false).
		if (cSurfaceOverlays != null && !cSurfaceOverlays.isEmpty())
		{
			RxLogWriter.LOG.debug("Surgery save: save/update surface overlays to DB for image... " + imageId);

			// Prevent unnecessary communication
			boolean detachCsoBytes = false;
			CBoneSegment heavyLoad = csegment.extractHeavyLoad(true, detachCsoBytes);
			
			long startMillis = new Date().getTime();
			// An overlay is skipped when it is clean, stored and already backed by an original
			// file. Otherwise, outside op step mode, an overlay with image ID 0 and an original
			// file gets that file copied under a random UUID name. One without an original file
			// gets its vertices written as a new STL, and the resulting server path becomes its
			// original file. In op step mode no files are written here.
			for (CSurfaceOverlay sco : cSurfaceOverlays)
			{				
				// Skip overlays that are unchanged and already stored
				if(!sco.isDirty() && sco.isStoredToDB() && sco.getSurfaceOverlay().getOriginalFile() != null)
				{
					RxLogWriter.LOG.info("Nothing to save for surfaceoverlay: " + sco.getId());
					continue;
				}
				
				RxLogWriter.LOG.debug("Saving dental model to DB");
				String newFilenamePathOnServer = null;
				
				if(!saveNewOperationStep)
				{
					// If we are NOT generating a new Op Step, we can replace existing vertices.
					// (UPDATE original file)
					if(sco.getImageID() == 0 && sco.getSurfaceOverlay().getOriginalFile() != null)
					{
						// The surface overlay is generated from STL
						newFilenamePathOnServer = m_ImageController.copyBinaryFile(sco.getSurfaceOverlay().getOriginalFile(), 
								UUID.randomUUID().toString(), csegment, ".stl");
					}
					else if(sco.getSurfaceOverlay().getOriginalFile() == null)
					{
						newFilenamePathOnServer = saveVerticesFileToDb(csegment, sco, csegment.getRootSizeZ(), csegment.getPixelSizeMM());
					}
					
					if(newFilenamePathOnServer != null)
					{
						sco.getSurfaceOverlay().setOriginalFile(newFilenamePathOnServer);
					}
				}
					
				// This must be done ALWAYS, not only when generating a new Op Step
				int surfTempId = sco.getSurfaceOverlay().getParentID();
				// Parent IDs set by createCopySurfaceOverlayModel are rewritten in both modes
				// whenever surfIdsBeforeAfter knows the parent's saved ID. An unknown parent
				// yields 0, and the ID is left as it is.
				if(this.surfIdsBeforeAfter != null && !this.surfIdsBeforeAfter.isEmpty() && surfTempId > 0)
				{
					Integer surfFinalId = surfIdsBeforeAfter.get(surfTempId) == null ? 0 : surfIdsBeforeAfter.get(surfTempId).getSurfaceOverlayID();
					if(surfFinalId != null && surfFinalId > 0)
					{
						sco.getSurfaceOverlay().setParentID(surfFinalId);
						RxLogWriter.LOG.debug("Surf id mapping, orig: " + surfTempId + " fixed to final: " + surfFinalId);
					}
				}
			}
			
			long endMillis = new Date().getTime();
			long durationMillis = endMillis - startMillis;
			RxLogWriter.LOG.debug("Surgery save: saved/updated surface overlays in " + durationMillis + "ms");
			
			// Re-introduce the original SurfaceOverlays to the CBoneSegment
			csegment.reloadHeavyLoad(heavyLoad, true, true, detachCsoBytes);
			heavyLoad = null;
			
			csegment_i.getChildren();
		}

		// Update the master point list to corner point
		RxLogWriter.LOG.debug("Surgery save: save/update segment corner point... " + imageId);
		csegment.updateCornerPoint(m_ImagingProxy);
	
		RxLogWriter.LOG.debug("Surgery save: save/update image group references...");

		// Handle here when the segment list changed
		CImageGroup groupOfCurrentSegment = csegment.getFirstImageGroupByType(2);
		// A type-2 group is created only if the segment has none, is active (status 1) and the
		// live segment has children. The group name is left null.
		if (groupOfCurrentSegment == null && csegment.getImageInfo().getStatus() == 1 && !csegment_i.getChildSegments(true).isEmpty())
		{
			String name = null;
			groupOfCurrentSegment = m_ImageController.createNewImageGroupForImage(csegment, 2, name);
		}

		// Handle new segments
		for (CBoneSegment savedSegment : savedChildSegments)
		{
			if (savedSegment != null)
			{
				// Each child returned by the recursion is reconciled with the group. An active
				// child without an active element gets a new element; for a child with status 3,
				// its element, if found, is set to status 3.
				if (savedSegment.getImageInfo().getStatus() == 1 && groupOfCurrentSegment != null && groupOfCurrentSegment.hasActiveElement(savedSegment.getImageID()) == false)
				{
					// create missing sub segment group element
					groupOfCurrentSegment.addNewGroupElement(savedSegment.getImageID());
				} else if (savedSegment.getImageInfo().getStatus() == 3 && groupOfCurrentSegment != null)
				{
					RxLogWriter.LOG.debug("Found image group element of deleted segment");
					// delete the group element of the deleted segment
					ImageGroupElem subSegmentElement = groupOfCurrentSegment.getElement(savedSegment.getImageID());
					if (subSegmentElement != null)
					{
						subSegmentElement.setStatus(3);
					}
				}
			}
		}

		// Now handle the removed segments
		boolean activeElementsFound = false;
		
		// The group is marked deleted when none of its elements has status 1, or when the segment
		// itself has status 3.
		if (groupOfCurrentSegment != null)
		{
			for (ImageGroupElem groupElem : groupOfCurrentSegment.getGroupElements())
			{
				if (groupElem.getStatus() == 1)
				{
					activeElementsFound = true;
				}
				
				if(groupElem.getStatus() == 3)
				{
					RxLogWriter.LOG.debug("DEBUG: imagegroupelement DELETED");
				}
			}
			
			if (activeElementsFound == false || csegment.getImageInfo().getStatus() == 3)
			{
				// Inactivated or empty group ?
				if(groupOfCurrentSegment != null)
				{
					RxLogWriter.LOG.debug("DEBUG surg: Group element deleted");
					groupOfCurrentSegment.setDeleted();
				}
			}
		}
		
		// Save the anatomic landmark annotation measurements
		if(csegment.isRootSegment())
		{
			// At the root, each measurement whose P1 and P2 annotations both have status 1 is
			// stored as a type-7 image group named after the measurement. This is skipped when an
			// existing type-7 group already holds exactly these annotations. Only P1 and P2 are
			// collected into the landmark list.
			final ArrayList<AnatomicLandmarkAnnotationModel> measurements = m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels();
			if(measurements != null && !measurements.isEmpty())
			{				
				measurementLoop:
				for (AnatomicLandmarkAnnotationModel measurement : measurements)
				{
					List<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
					landmarks.add(measurement.getAnnotation().getP1());
					landmarks.add(measurement.getAnnotation().getP2());
					
					if(landmarks != null)
					{
						boolean landmarkDeleted = false;
						for (AnatomicLandmark landmark : landmarks)
						{
							if(!(landmark.getCAnnotation().getStatus() == 1))
							{
								landmarkDeleted = true;
							}
						}
						
						if(landmarkDeleted) continue;
						
						// Find out if this group is already created
						LinkedList<CImageGroup> groups = csegment.getImageGroupsByType(7);
						if(groups != null && !groups.isEmpty())
						{
							for (CImageGroup group : groups)
							{
								LinkedList<ImageGroupElem> elements = group.getGroupElements();
								int matchingAnnotationsFound = 0;
								// Number of group elements without the owner element
								int elementsSizeMinusOwner = elements.size() - 1;
								// A group matches when its element count minus one equals the
								// landmark count and that many element–landmark annotation ID
								// pairs agree. For example, a group of three elements with
								// annotation IDs 0, 41 and 42, checked against landmarks 41 and
								// 42, gives 2 == 3 - 1, so that measurement is skipped.
								if(landmarks.size() == elementsSizeMinusOwner)
								{
									// Check how many of the elements match
									for (ImageGroupElem element : elements)
									{
										for (AnatomicLandmark landmark : landmarks)
										{
											if(element.getAnnotationID() > 0 && element.getAnnotationID() == landmark.getCAnnotation().getAnnotationID()) matchingAnnotationsFound++;
										}
									}
								}
								if(matchingAnnotationsFound > 0 && matchingAnnotationsFound == elementsSizeMinusOwner) 
								{
									// The measurement group already exists
									continue measurementLoop;
								}
								RxLogWriter.LOG.debug("No matching measurement group found...");
							}
						}
							
						// No matching group found -> create a new measurement group
						CImageGroup measurementGroup = m_ImageController.createNewImageGroupForImage(csegment, 7, measurement.getAnnotation().getName());

						// Each new element refers to the landmark annotation's image ID and
						// carries the annotation ID. loadMainVolumeData matches on that annotation
						// ID when it rebuilds measurements.
						for (AnatomicLandmark landmark : landmarks)
						{
							// Create group elements for each landmark
							ImageGroupElem imGroupElement = measurementGroup.addNewGroupElement(landmark.getCAnnotation().getAnnotation().getImageID());
							imGroupElement.setAnnotationID(landmark.getCAnnotation().getAnnotationID());
						}
					}
				}
			}
			
		}
				
		// Finally, update the segment itself in DB
		RxLogWriter.LOG.debug("Surgery save: save/update image after all references handled..." + imageId);

		try
		{
			// The root is forced to type 1 before its final update.
			if (csegment.isRootSegment()) csegment.setType(1);

			if(saveNewOperationStep)
			{
				// Set the name as attribute
				String groupName = opStepName;
				// In op step mode, a type-3 group holding the live segment's and the copy's image
				// IDs is saved and owned by the live segment. getOpStepCImage and
				// tryToRemoveInitialOperationStep later find steps through such groups.
				CImageGroup opStepGroup = new CImageGroup(3, groupName);
				opStepGroup.addNewGroupElement(csegment_i.getImageID());
				opStepGroup.addNewGroupElement(csegment.getImageID());
					
				// Save the group containing both segments to DB
				opStepGroup = m_ImagingProxy.upsertImageGroup(opStepGroup);
				opStepGroup.getGroup().setClean();
				csegment_i.addOwnedImageGroup(opStepGroup);
			}
			
			// Save the updated CBoneSegment to server
			this.updateSegment(csegment);

		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		return csegment;
	}
	
	/**
	 * Pushes the segment's state to the server without its heavy data, then detects overlays whose
	 * IDs the server changed. Overlays are matched by original file path before and after the
	 * update. A path that maps to a different ID adds an entry to surfIdsBeforeAfter. Checked
	 * exceptions go to the caller.
	 */
	public void updateSegment(CBoneSegment csegment) throws RemoteException, Exception
	{
		long startUpdateSegmentMillis = new Date().getTime();
	
		// Prepare a map of the current surface overlays, to be compared with the returned object in case of update
		HashMap<String, Integer> filepathToId = new HashMap<String, Integer>();
		
		boolean detachCsoBytes = true;
		
		// Compose in advance the file path -> id map.
		// This is needed to detect any potential changes in the updated content
		LinkedList<CSurfaceOverlay> activeOverlays = csegment.getCSurfaceOverlays();
		// Overlay bytes stay detached during the update only when every overlay is already stored;
		// a single unsaved overlay keeps them attached. Overlays that share a path, null included,
		// leave only the last ID in the map.
		for (CSurfaceOverlay surf : activeOverlays)
		{
			String path = surf.getSurfaceOverlay().getOriginalFile();
			Integer id = surf.getId();
			if (!surf.isStoredToDB())
			{
				detachCsoBytes = false;
			}
			filepathToId.put(path, id);
		}
		
		boolean useLightWeight = true;
		CBoneSegment heavyLoad = csegment.extractHeavyLoad(useLightWeight, detachCsoBytes);
		
		// Update the image
		CImage savedCimage = m_ImagingProxy.updateImage(csegment);
		
		// Update the contents of the current image with the new/updated contents
		csegment.updateContents(savedCimage);
		
		// Re-insert heavy load, keep segment rawdata on server
		csegment.reloadHeavyLoad(heavyLoad, useLightWeight, true, detachCsoBytes);
		heavyLoad = null;
		
		if(filepathToId == null || filepathToId.isEmpty())
		{
			// Nothing else to do
		}
		else
		{
			// Detect any surface overlay id changes
			
			LinkedList<CSurfaceOverlay> savedOverlays = savedCimage.getCSurfaceOverlays();
			for (CSurfaceOverlay surf : savedOverlays)
			{
				String path = surf.getSurfaceOverlay().getOriginalFile();
				int newId = surf.getId();
				
				// For example, an overlay whose path had temporary ID 1234567 and comes back with
				// ID 88 records 1234567 → that overlay.
				if(filepathToId.containsKey(path))
				{
					int oldId = filepathToId.get(path);
					if(oldId != newId)
					{
						RxLogWriter.LOG.debug("Update segment -> Surf id mapping, temp: " + oldId + " to final: " + newId);
						// Collect data to HashMap (to ActionController later)
						surfIdsBeforeAfter.put(oldId, surf.getSurfaceOverlay());
					}
				}
			}
		}
		
		csegment.getChildren();
		
		long endUpdateSegmentMillis = new Date().getTime();
		long durationUpdateSegmentMillis = endUpdateSegmentMillis - startUpdateSegmentMillis;
		RxLogWriter.LOG.debug("updateSegment() took " + durationUpdateSegmentMillis + "ms");
	}
	
	/**
	 * Takes the low 32 bits of System.nanoTime and negates them when negative; e.g. a truncated
	 * value of -500 becomes 500.
	 */
	public static int getNewId()
	{
		int id = (int) System.nanoTime();
		
		if(id < 0) id *= -1;
		
		return id;
	}
	
	/**
	 * Writes the overlay's vertices and indices as STL bytes and stores them on the server under a
	 * random UUID name with extension .stl, attached to ownerImage. Returns the server path, or
	 * null if storing failed.
	 */
	public String saveVerticesFileToDb(CImage ownerImage, CSurfaceOverlay cso, int zSize, double pixelSize)
	{
		String newFilename = null;
		
		Point3f[] vertices = cso.getVerticesAsPoint3f();
		
		int[] indices = cso.getAllIndices();
		
		byte[] stlBytes = null;
		try
		{
			// With null or empty vertices no bytes are produced, and stlBytes is passed on as
			// null.
			if(vertices != null && vertices.length > 0)
			{
				stlBytes = StlFileWriter.writeSTLtoBytes(vertices, null, indices);
			}
			else
			{
				RxLogWriter.LOG.debug("Exception: vertices was " + (vertices == null? "null" : "empty"));
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		try
		{
			newFilename = m_ImagingProxy.saveBinaryFile(ownerImage, UUID.randomUUID().toString(), stlBytes, ".stl");
			
			
		} catch (Exception e)
		{
			RxLogWriter.LOG.debug("Surgery: Failed to save STL file as bytes to server");
			RxLogWriter.LOG.catching(e);
			
		} finally
		{
			stlBytes = new byte[0];
			stlBytes = null;
		}
		RxLogWriter.LOG.debug("Surgery: New 3D model saved, file target path: " + newFilename);
		
		return newFilename;
	}
	
	/**
	 * Fills the segment's ImageInfo and inserts it as a new image; updateContents then gives the
	 * segment its database ID, which is returned. An IOException opens the disk-space dialog.
	 * Other exceptions go to the caller.
	 */
	public int saveNewSegmentToDB(
			CBoneSegment csegment,
			boolean isMainImage,
			double pixelSize,
			boolean saveNewOperationStep,
			CPatient cpatient,
			IImagingProxy imagingProxy) throws RemoteException, Exception
	{
		long startSaveNewSegmentMillis = new Date().getTime();
		
		ImageInfo imageInfo = csegment.getImageInfo();
		imageInfo.setPatientID(cpatient.getPersonID());
		
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageDate(RxTimeTools.getDateInt());
		imageInfo.setImageTime(RxTimeTools.getTimeInt());
		imageInfo.setImageType(CImage.TYPE_CBCT);
		imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
		
		// A segment whose type is not 1 becomes a tissue segment in either mode. A type-1 segment
		// becomes an op step only when saveNewOperationStep is true, and otherwise stays a 3D
		// image.
		if (csegment.getType() != 1)
		{
			imageInfo.setImageSubType(CImage.IST_TISSUE_SEGMENT);
		} else
		{
			if (saveNewOperationStep)
			{
				imageInfo.setImageSubType(CImage.IST_SURGERY_OP_STEP);
			}
		}
		
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);
		
		RxLogWriter.LOG.debug("saveNewSegmentToDB: CImage ImageInfo pixelsize: " + pixelSize);
		
		// Pixel size is stored as an int in thousandths of a millimetre: 0.25 mm becomes 250, and
		// anything below 0.001 mm truncates to 0.
		imageInfo.setPixelSize((int) (pixelSize * 1000));
		
		// Detachable byte array
		byte[] bytedata = csegment.getArrImage();

		boolean SAVE_WITHOUT_DATA = false;

		// Prevent unnecessary communication
		boolean detachCsoBytes = true;
		// With SAVE_WITHOUT_DATA false, the raw byte array stays in bytedata and is sent with the
		// insert. Overlay bytes are detached for the call and reattached afterwards by
		// reloadHeavyLoad.
		CBoneSegment heavyLoad = csegment.extractHeavyLoad(SAVE_WITHOUT_DATA, detachCsoBytes);

		if (SAVE_WITHOUT_DATA)
			bytedata = null;

		try
		{
			long startInsertMillis = new Date().getTime();
			IDicomServices dicomServices = m_App.getServiceProvider(IDicomServices.class);
			CImage insertedCImage = ImageTools.insertImage(imagingProxy, cpatient, null, // study
					csegment, null, // acquisition info
					bytedata, 0,
					false, // lazy loading
					false, // irradiation
					null,
					SAVE_WITHOUT_DATA, 
					dicomServices);
			
			long endInsertMillis = new Date().getTime();
			long durationInsertMillis = endInsertMillis - startInsertMillis;
			RxLogWriter.LOG.debug("Inserting new segment to DB took " + durationInsertMillis + "ms");
			
			csegment.updateContents(insertedCImage);

		} catch (IOException e)
		{
			RxLogWriter.LOG.catching(e);

			// Only the first IOException since the flag was last reset opens the dialog; later
			// ones are only logged.
			if (!diskSpaceWarningShown)
			{
				diskSpaceWarningShown = true;
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
						"<html>File system error occurred during the saving process. <br /><br />Please ensure that the target disk contains enough free space for the saving process.</html>",
						ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// Re-insert heavy load, keep segment rawdata on server
		csegment.reloadHeavyLoad(heavyLoad, SAVE_WITHOUT_DATA, true, detachCsoBytes);
		heavyLoad = null;

		csegment.getChildren();
		
		long endSaveNewSegmentMillis = new Date().getTime();
		long durationSaveNewSegmentMillis = endSaveNewSegmentMillis - startSaveNewSegmentMillis;
		RxLogWriter.LOG.debug("saveNewSegmentToDB() took " + durationSaveNewSegmentMillis + "ms");
		
		// If the insert failed with an IOException, the segment's previous ID is returned
		// unchanged.
		return csegment.getImageID();
	}
	
	/**
	 * Returns the first segment with non-null data whose volume contains the voxel point, in the
	 * order getSegmentsWithNonNullDataRecursively lists them. When no segment matches, or the root
	 * has no children, the root itself is returned. Null is returned only when no tree is loaded.
	 */
	public CBoneSegment findVoxelOwnerSegment(Point3d voxelPoint)
	{
		// No data loaded
		if(m_rootSegment == null) return null;
		
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		// Add the main volume first
		CBoneSegment resultSegment = m_rootSegment;
		
		boolean rootSegmentHasNonNullChildren = m_rootSegment.hasSegmentChilds();
		if (rootSegmentHasNonNullChildren)
		{
			m_rootSegment.getSegmentsWithNonNullDataRecursively(segments);
		}
		
		// Find overlapping segment
		boolean segmentContainsVoxelPoint;
		for (CBoneSegment segment : segments)
		{
			segmentContainsVoxelPoint = segment.checkIfContainsVoxelPoint(voxelPoint);

			if (segmentContainsVoxelPoint)
			{
				// return the first owner segment found
				resultSegment = segment;
				break;
			}
		}
		
		if(resultSegment == null)
		{
			RxLogWriter.LOG.info("No owner segment found for target point: " + voxelPoint);
		}
		
		return resultSegment;
	}
	
	/**
	 * Collects the selected segments below the root. A root without children yields an empty list
	 * without consulting selection at all. Requires a loaded tree.
	 */
	public ArrayList<CBoneSegment> getAllSelectedSegments()
	{
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();

		CBoneSegment resultSegment = m_rootSegment;

		boolean rootSegmentHasNonNullChildren = resultSegment.hasSegmentChilds();
		if (rootSegmentHasNonNullChildren)
		{
			m_rootSegment.getSelectedSegmentsRecursively(segments);
		}

		return segments;
	}
	
	/**
	 * Same pattern for segments without children. A root that has no children gives an empty list,
	 * not a list holding the root.
	 */
	public ArrayList<CBoneSegment> getAllSegmentsWithoutChilds()
	{
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		
		CBoneSegment resultSegment = m_rootSegment;
		
		boolean rootSegmentHasNonNullChildren = resultSegment.hasSegmentChilds();
		if (rootSegmentHasNonNullChildren)
		{
			m_rootSegment.getAllSegmentsWithoutChildsRecursively(segments);
		}
		
		return segments;
	}

	/**
	 * Delegates to the root, so a tree must be loaded.
	 */
	public void unselectParentsRecursively()
	{
		m_rootSegment.unselectParentsRecursively();
	}
	
	/**
	 * Last folder chosen in the export dialog. Both the export and the import dialogs start there.
	 */
	File previousFolder = null;
	
	/**
	 * Exports the surgery plan, all segments, and all surface overlays.
	 * 
	 */
	public void exportSurgeryPlanForProModel()
	{		
		// Writes one STL per segment mesh and dental model in two passes. The first pass goes into
		// the chosen folder with exportInFinalPosition true; the second goes into its subfolder
		// original_orientation with the flag false. Failures are logged, not shown to the user.
		try
		{
			JFileChooser chooser = null;
			chooser = new JFileChooser(previousFolder);

			chooser.setApproveButtonText(RxText.L_SELECT); // Select button name
			chooser.setDialogTitle(ResImg3D.L_FOLDER_TO_EXPORT_STLS);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.showDialog(null, ResImg.L_EXPORT);
			
			File folder = chooser.getSelectedFile();
			if (folder == null)
			{
				RxLogWriter.LOG.debug("Export Plan: No target output selected. Aborting...");
				return;
			}
			
			if (folder != null)
			{
				if (!folder.exists() || !folder.isDirectory())
					folder.mkdirs();
			}
			
			previousFolder = folder;
			
			CBoneSegment segment = this.getRootSegment();
			
			int segNum = 1;
			
			ArrayList<IndsAndVerts> indicesAndVertices = new ArrayList<IndsAndVerts>(); // StlFileWriter.writeSTL uses int[] indices, Point3f[] vertices
			
			// Exports the segments in the aligned position
			boolean exportInFinalPosition = true;
			exportSegmentAndContentsRecursively(folder, segment, segNum, 1, indicesAndVertices, exportInFinalPosition);
					
			// Exports the segments in the original position
			folder = new File(folder.getAbsoluteFile() + FileTools.getFileSeparator() + "original_orientation");
			if (folder != null) {
				if (!folder.exists() || !folder.isDirectory())
					folder.mkdirs();
			}
			indicesAndVertices = new ArrayList<IndsAndVerts>();
			exportInFinalPosition = false;
			// The second pass starts a fresh composite list, so full.stl holds only this pass's
			// meshes and is written into the subfolder.
			exportSegmentAndContentsRecursively(folder, segment, segNum, 1, indicesAndVertices, exportInFinalPosition);
			
			// Export full composite of all segments
			
			String fullSegmentFileName = "full";
			// The fixed base name gets ".stl" appended, giving full.stl.
			if (!fullSegmentFileName.toLowerCase().endsWith(".stl"))
				fullSegmentFileName = fullSegmentFileName + ".stl";
			
			File output = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + fullSegmentFileName);
			SurgeryOperators.generateSTL(indicesAndVertices, output, null);

		}
		catch(Exception ee)
		{
			RxLogWriter.LOG.catching(ee);
			
		}
		finally
		{
			RxLogWriter.LOG.debug("SurgeryContainer.exportSurgeryPlanForProModel(): ALL DONE");
		}
	}
	
	/**
	 * Visits segment and its subtree depth-first. Each segment with data, except a root that has
	 * children, is meshed by generateSegmentMesh, moved by turnVerticesToFinalPosition, written to
	 * its own STL and added to indicesAndVertices. Children are numbered from 1 across segments
	 * and annexes alike, so a root (level 1, index 1) with two child segments writes
	 * segment_2-1_<name> and segment_2-2_<name>. Dental model and segmented tooth annexes are
	 * written as _MODEL files.
	 */
	public void exportSegmentAndContentsRecursively(
			File folder,
			CBoneSegment segment,
			int recursionLevel,
			int elementNroOnLevel,
			ArrayList<IndsAndVerts> indicesAndVertices,
			boolean exportInFinalPosition)
	{
		RxLogWriter.LOG.debug("Exporting surg plan data: " + recursionLevel);
		
		// Annex overlay models are looked up by overlay ID in the implant plan model's map.
		HashMap<Integer, SurfaceOverlayModel> soms = m_ImplantPlanModel.getSurfaceOverlayModels();
		
		if(segment == null)
		{
			RxLogWriter.LOG.debug("Failed to export segment " + recursionLevel + ": null");
			return;
		}
			
		RawImage rawImage = segment.getRawImage();
		
		short[][] data = null;
		
		if (rawImage != null)
		{
			data = rawImage.getData16();
		}
		else
			RxLogWriter.LOG.debug("rawImage was null");
		
		String segmentFilename = "segment_" + recursionLevel + "-" + elementNroOnLevel + "_" + segment.getName();
		
		if(rawImage == null || data == null || data.length < 1)
		{
			RxLogWriter.LOG.debug("Cannot export segment " + segmentFilename + " - data is missing (BUT continuing recursive iteration of the segment tree)");
		}
		else
		{
			// A root with children is not meshed itself, but the recursion still continues into
			// its children.
			if(segment.isRootSegment() && segment.hasSegmentChilds())
			{
				// Do not generate model here, continue the recursion
			}
			else
			{
				// generateSegmentMesh also adds the new model to the view and to ActionController,
				// so each meshed segment gains a type-15 model. removeSegmentSurfaceOverlayModels
				// removes such models from descendant segments.
				try
				{
					// Generate a model to the segment
					SurfaceOverlayModel som = this.generateSegmentMesh(segment,
							this.getBoneSegmentDefaultColor(segment.getType()));
					
					// Indices are copied into a new array, so the composite list does not share
					// the overlay's array.
					int[] origIndices = som.getSurfaceOverlay().getAllIndices();
					int[] indices = new int[origIndices.length];
					System.arraycopy(origIndices, 0, indices, 0, indices.length);
					
					Point3f[] vertices = this.turnVerticesToFinalPosition(segment, som, exportInFinalPosition);
					
					//Save the model as one entity
					try
					{
						String fileWithoutExt = folder.getAbsolutePath() + FileTools.getFileSeparator()	+ segmentFilename;
						// checkForIdenticalFilenames picks an output file that does not clash with
						// an existing one. A write failure is logged, and the mesh is still added
						// to the composite.
						File output = FileTools.checkForIdenticalFilenames(fileWithoutExt, "stl");
						
						StlFileWriter.writeSTL(vertices, null, indices, output);
					} catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
					
					// Save 1. vertices and 2. indices to the total composite set of segments
					IndsAndVerts indsAndVerts = new IndsAndVerts(indices, vertices);
					indicesAndVertices.add(indsAndVerts);
	
				} catch (Exception e)
				{
					RxLogWriter.LOG.debug("Failed to export segment " + segmentFilename + " : " + e.getMessage());
					RxLogWriter.LOG.catching(e);
				}
			}
		}
		
		int e = 1;
		ArrayList<ISegmentTreeElem> elements = segment.getChildren();
		for (ISegmentTreeElem elem : elements)
		{
			if(elem instanceof CBoneSegment)
			{
				exportSegmentAndContentsRecursively(
						folder, 
						(CBoneSegment)elem, 
						recursionLevel+1, 
						e,
						indicesAndVertices, exportInFinalPosition);
			}
			else
			{
				SegmentAnnex annexElem = (SegmentAnnex)elem;
				
				// Annex files combine the parent's level and name with this child's index.
				String annexFilename = "segment_" + recursionLevel + "-" + e + "_" + segment.getName() + "_MODEL";
				
				if(annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL || annexElem.getType() == SegmentAnnex.Type.SEGMENTED_TOOTH)
				{
					CSurfaceOverlay csurfOverlay = annexElem.getSurfaceOverlay();
					Point3f[] vertices = csurfOverlay.getVerticesAsPoint3f();
					float[] verticesF = csurfOverlay.getVerticesF();
					
					// When Point3f vertices exist, nothing is converted. Otherwise a flat float
					// array whose length is a positive multiple of three is turned into points,
					// e.g. 9 floats become 3 points.
					if(vertices != null && vertices.length >= 1)
					{
						RxLogWriter.LOG.error("No dental model vertices to export -> loading from the DB");
					}
					else if(verticesF == null || verticesF.length < 3 || verticesF.length % 3 != 0)
					{
						RxLogWriter.LOG.error("Could not export dental model for segment '" + segment.getName() + "': vertices f length: " + (verticesF != null ? verticesF.length : "null"));
					}
					else
					{
						// Convert the vertices
						vertices = new Point3f[verticesF.length/3];
						int i = 0;
						for(int n = 0; n < vertices.length; n++)
						{
							Point3f newPoint = new Point3f(verticesF[i], verticesF[i+1], verticesF[i+2]);
							vertices[n] = newPoint;
							
							i += 3;
						}
					}

					try
					{
						// The vertices written come from the overlay model found in the map by
						// overlay ID. Any failure here is logged, and the loop moves on to the
						// next child.
						SurfaceOverlayModel selectedModel = soms.get(csurfOverlay.getId());
						vertices = this.turnVerticesToFinalPosition(segment, selectedModel, exportInFinalPosition);
						
						String fileWithoutExt = folder.getAbsolutePath() + FileTools.getFileSeparator()	+ annexFilename;
						File outputFilePath = new File(fileWithoutExt + ".stl");
						
						int[] indices = csurfOverlay.getAllIndices();
						
						StlFileWriter.writeSTL(vertices, null, indices, outputFilePath);
						
					} catch (Exception ee)
					{
						RxLogWriter.LOG.error(ee);
					}
				}
				else if(annexElem.getType() == SegmentAnnex.Type.IMPLANT)
				{
					
				}
			}
			
			e++;
		}
	}
	
	/**
	 * Composes the segment transform S from the overlay model with a translation T(-c), where c is
	 * the reference centre after head orientation. It applies T(-c)·S to the overlay's vertices.
	 * Normals are left as they are.
	 */
	private Point3f[] turnVerticesToFinalPosition(CBoneSegment segment, SurfaceOverlayModel som, boolean applySegmentMovements)
	{		
		// Compute transform of a bone segment
		Matrix4d segmentMatrix = som.getBoneSegmentTransform(segment);

		// Obtain transform of active view's reference-coordinate center
		Vector3d centerInHeadOrientation = segment.getCenterOfReferenceCoordinate();
		
		Matrix4d headOrientation = segment.getHeadOrientationInWorld();
		
		// Without a head orientation the identity is used, so c is the raw reference centre; e.g.
		// a centre of (50, 50, 40) gives a translation of (-50, -50, -40).
		if(headOrientation == null)
		{
			headOrientation = new Matrix4d();
			headOrientation.setIdentity();
		}
		
		// The centre is transformed in place as a Vector3d, so Matrix4d.transform applies only the
		// rotational part, not the translation.
		headOrientation.transform(centerInHeadOrientation);
		
		Matrix4d centerInHeadOrientationMat = new Matrix4d();
		centerInHeadOrientationMat.setIdentity();
		centerInHeadOrientationMat.setTranslation(new Vector3d(centerInHeadOrientation));
		centerInHeadOrientationMat.invert();
		
		// mul(a, b) stores a·b, so each point is first moved by the segment transform and then
		// shifted by -c.
		segmentMatrix.mul(centerInHeadOrientationMat, segmentMatrix);
		
		Point3f[] origVertices = som.getSurfaceOverlay().getVerticesAsPoint3f();
		Point3f[] vertices = new Point3f[origVertices.length];
		
		// System.arraycopy copies references only, so the transforms below act on the same Point3f
		// objects that getVerticesAsPoint3f returned.
		System.arraycopy(origVertices, 0, vertices, 0, vertices.length);
		
		for(int i = 0; i < vertices.length; i++)
		{
			// Normals are not transformed here
			Point3f pnt = vertices[i];
			segmentMatrix.transform(pnt);
			vertices[i] = pnt;
		}
			
		return vertices;
	}
	
	public CBoneSegment getOwnerSegmentOfAnatomicLandmark(AnatomicLandmark landmark)
	{
		if(landmark == null) return null;
		
		return this.getOwnerSegmentOfAnnotation(landmark.getCAnnotation());
	}
		
	/**
	 * Moves every landmark annex of the given type in the tree model to targetSegment. The annex
	 * node is removed, and a new annotation created from the landmark is added to the target. If
	 * the tree holds none, the first active root annotation whose subtype equals the type's
	 * annotation type is copied to the target and deleted from the root instead.
	 */
	public void moveLandmarkToTargetSegment(AnatomicLandmark.Type landmarkType, CBoneSegment targetSegment)
	{
		ArrayList<ISegmentTreeElem> anatomicLandmarks = this.m_SegmentTreeModel.getAllSegmentAnnexes(SegmentAnnex.Type.ANATOMIC_LANDMARK);
		
		boolean landmarkFound = false;
		
		for (ISegmentTreeElem elem : anatomicLandmarks)
		{
			if(elem instanceof SegmentAnnex)
			{
				SegmentAnnex annex = (SegmentAnnex)elem;
				AnatomicLandmark landmark = annex.getAnatomicLandmark();
				
				if(landmark != null && landmark.getType() == landmarkType)
				{
					// Found the correct landmark -> move to target segment
					this.m_SegmentTreeModel.removeNodeFromParent(elem);
					
					CAnnotation newAnno = landmark.createNewCAnnotation();
					targetSegment.addAnnotation(newAnno);
					
					landmarkFound = true;
				}
			}
		}
		
		if (!landmarkFound)
		{
			RxLogWriter.LOG.error("DEBUG: find missing landmark anno frmo ROOT");
			CAnnotation cannoToRemoveFromRoot = null;
			for (CAnnotation canno : m_rootSegment.getCAnnotations())
			{
				if (canno.getStatus() == 1 && canno.getSubType() == landmarkType.getAnnotationType())
				{
					cannoToRemoveFromRoot = canno;
					CAnnotation annotationCopy = new CAnnotation(canno);
					targetSegment.addAnnotation(annotationCopy);
					break;
				}
			}
					
			if(cannoToRemoveFromRoot != null)
			{
				m_rootSegment.deleteAnnotation(cannoToRemoveFromRoot.getAnnotationNumber());
			}

			return;
		}
	}
	
	/**
	 * Moves the landmark to the type-2 segment when its type appears in ActionController
	 * configuration 4, and to the type-7 segment when it appears in configuration 3. Nothing
	 * happens for a segment type that does not exist in the tree.
	 */
	public void moveLandmarkToMaxillaOrMandible(AnatomicLandmark landmark)
	{
		boolean belongsToRoot = true; // Compute belonging to Maxilla & Mandible
		
		CBoneSegment maxillaSegment = this.getSpecificSegment(2);
		if(maxillaSegment != null)
		{
			ArrayList<AnatomicLandmark> maxillaLandmarks = m_ActionController.getAnatomicLandmarks(4);
		
			for(AnatomicLandmark maxillaLandmark : maxillaLandmarks)
			{
				if(landmark.getType() == maxillaLandmark.getType())
				{
					moveLandmarkToTargetSegment(landmark.getType(), maxillaSegment);	
					
					belongsToRoot = false;
				}
			}
		}
		
		CBoneSegment mandibleSegment = this.getSpecificSegment(7);
		if(mandibleSegment != null)
		{
			ArrayList<AnatomicLandmark> maxillaLandmarks = m_ActionController.getAnatomicLandmarks(3);
		
			for(AnatomicLandmark maxillaLandmark : maxillaLandmarks)
			{
				if(landmark.getType() == maxillaLandmark.getType())
				{
					moveLandmarkToTargetSegment(landmark.getType(), mandibleSegment);
					
					belongsToRoot = false;
				}
			}
		}
	}
	
	/**
	 * Finds the segment owner for an annotation
	 * 
	 * NOTE: Slow method: iterates over the tree
	 * 
	 * @param annotation
	 * @return
	 */
	public CBoneSegment getOwnerSegmentOfAnnotation(CAnnotation annotation)
	{
		if(m_rootSegment == null || annotation == null) return null;
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		
		// The root is appended after all descendants, so a descendant holding an equal annotation
		// is found first. Each call walks the whole tree.
		segments.add(m_rootSegment);

		for (CBoneSegment segment : segments)
		{
			if(segment.getCAnnotations().contains(annotation))
			{
				return segment;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if the landmark belongs to given segment or its sub segments.
	 * 
	 * @param landmark
	 * @param segment
	 * 
	 * @return
	 */
	public boolean checkIfAnatomicLandmarkBelongsToSpecificSegment(AnatomicLandmark landmark,  CBoneSegment segment)
	{
		CAnnotation annotation = landmark.getCAnnotation();
		
		if(m_rootSegment == null || annotation == null) return false;
		
		// Searches only segment and its descendants, not the whole tree; m_rootSegment is checked
		// only for null. The landmark itself must not be null.
		ArrayList<CBoneSegment> segments = segment.getChildSegmentsRecursively(false);
		
		segments.add(segment);

		for (CBoneSegment s : segments)
		{
			if(s.getCAnnotations().contains(annotation))
			{
				return true;
			}
		}
		
		return false;

	}
	
	/**
	 * Returns the first direct dental model annex whose overlay is neither marked as belonging to
	 * the root nor a post-op dental model. Child segments are not searched.
	 */
	public CSurfaceOverlay getCSurfaceOverlayOfSegment(CBoneSegment segment)
	{
		ArrayList<ISegmentTreeElem> elements = segment.getChildren();
		for (ISegmentTreeElem elem : elements)
		{
			if(elem instanceof CBoneSegment)
			{
			}
			else
			{
				SegmentAnnex annexElem = (SegmentAnnex)elem;
				if(annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL)
				{
					if (annexElem.getSurfaceOverlay() != null && !annexElem.getSurfaceOverlay().belongsToRoot() && !annexElem.getSurfaceOverlay().isPostOpDentalModel())
					{
					    CSurfaceOverlay csurfOverlay = annexElem.getSurfaceOverlay();
					    return csurfOverlay;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the segment owner for a surface overlay
	 * 
	 * NOTE: Slow method: iterates over the tree
	 * 
	 * @param overlayID
	 * @return
	 */
	public CBoneSegment getOwnerSegmentOfSurfaceOverlay(int overlayID)
	{
		if(m_rootSegment == null) return null;
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		
		// Only active overlays count, and the root is searched last.
		segments.add(m_rootSegment);
		
		for (CBoneSegment segment : segments)
		{
			for(CSurfaceOverlay overlay : segment.getActiveCSurfaceOverlays())
			{
				if(overlay.getId() == overlayID)
				{
					return segment;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Descendants are searched before the root, so getSpecificSegment(1) returns the root only
	 * when no descendant has type 1.
	 */
	public CBoneSegment getSpecificSegment(int type)
	{
		if(m_rootSegment == null) return null;

		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		
		segments.add(m_rootSegment);

		for (CBoneSegment segment : segments)
		{
			if(segment.getType() == type)
			{
				return segment;
			}
		}
		
		return null;
	}
	
	public CImage getOpStepMandibleCImage()
	{
		return this.m_selectedOperationStepMandible;
	}
	
	// ****************************************************************************** BranchGroup utils
	
	public ArrayList<BranchGroup> getCephPointsBranchGroups(int conf, boolean includeHeadOrientation, boolean includeSegmentTransform)
	{
		// ActionController's show-ceph-points flag and each landmark's undefined state filter what
		// is drawn. With the flag off, the list is empty.
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		
		ArrayList<AnatomicLandmark> landmarks = this.m_ActionController.getAnatomicLandmarks(conf);
		
		for (AnatomicLandmark landmark : landmarks)
		{
			// Filter out undefined landmarks
			if(landmark.isUndefined() == false && m_ActionController.getShowCephPoints())
			{
				BranchGroup bg = this.createSphereBranchGroup(landmark, includeHeadOrientation, includeSegmentTransform);
				
				bgs.add(bg);			
			}
		}
		
		return bgs;
	}
	
	public ArrayList<BranchGroup> getRootTipBranchGroups(boolean includeHeadOrientation, boolean includeSegmentTransform)
	{
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		
		// Root tips are drawn without filtering out undefined ones.
		ArrayList<AnatomicLandmark> landmarks = m_ActionController.getRootTips();
		
		for (AnatomicLandmark landmark : landmarks)
		{
			BranchGroup bg = this.createSphereBranchGroup(landmark, includeHeadOrientation, includeSegmentTransform);
			
			bgs.add(bg);
		}
		
		return bgs;
	}
	
	public ArrayList<BranchGroup> getAnatomicLandmarkAnnotationBranchGroups()
	{
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		
		for (AnatomicLandmarkAnnotationModel model : m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels())
		{
			// Only valid annotations of type 2 add a shape, which the model builds using this
			// container.
			if(model.getAnnotation().isValid() && model.getAnnotation().getType() == 2)
			{
				BranchGroup bg = model.getSurgeryDistanceMeasurementShape(this);
				
				bgs.add(bg);
			}
		}
		
		return bgs;
	}
	
	/**
	 * Builds a pickable sphere of radius 1.5 at the landmark's transformed position, as
	 * BranchGroup → TransformGroup with the translation → Sphere. The owner segment is found by
	 * walking the tree.
	 */
	protected BranchGroup createSphereBranchGroup(AnatomicLandmark landmark, boolean includeHeadOrientation, boolean includeSegmentTransform)
	{		
		Sphere sphere = new Sphere(1.5f);
		
		Color3f color3f = new Color3f(landmark.getColor());
		
		Appearance sphereAppearance = ControlledShape3D.createAppearance(color3f.x, color3f.y, color3f.z);
		
		// Capability bits are kept as numeric literals. Java 3D requires them to be set before the
		// node becomes live.
		sphere.setCapability(19);
		sphere.setCapability(15);
		sphere.setAppearance(sphereAppearance);
		
		CBoneSegment ownerSegment = this.getOwnerSegmentOfAnatomicLandmark(landmark);
		
		Point3d point = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(
				landmark,
				ownerSegment,
				includeHeadOrientation,
				includeSegmentTransform);
		
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(point.x, point.y, point.z));

		// Capabilities so that the sphere is pickable
		TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(18);
		pointTransformGroup.setCapability(14);
		pointTransformGroup.setCapability(12);
		pointTransformGroup.setCapability(13);
		pointTransformGroup.setTransform(t);
		pointTransformGroup.addChild(sphere);
		
		BranchGroup bg = new BranchGroup();
		bg.setCapability(17);
		bg.addChild(pointTransformGroup);
		
		return bg;
	}
	
	/**
	 * 
	 * Incorporates transformations based on:
	 * 
	 * HeadOrientation
	 * SegmentTransform (relative to the parent)
	 * 
	 * @param moduleKey
	 * @return
	 */
	public HashMap<AnatomicLandmark, Point3d> getAnatomicLandmarksAsTransformedVoxelPoints(String moduleKey)
	{
		// Returns defined landmarks in voxel coordinates, computed with includeHeadOrientation
		// false and includeSegmentTransform true. The module key selects configuration 2 for the
		// explorer and 0 for surgery. A key matching neither yields an empty map, and one matching
		// both uses 0.
		HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();
		
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		int sizeZ = m_ImageController.getSizeZ();

		ArrayList<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
		
		int conf = -1;
		if(Constant3D.keyOfExplorer(moduleKey)) 
		{
			conf = 2;
		}
		
		if(Constant3D.keyOfSurgery(moduleKey)) 
		{
			conf = 0;
		}
		
		if(conf == -1)
		{
			return points;
		}
		
		landmarks = m_ActionController.getAnatomicLandmarks(conf);
		
		for (AnatomicLandmark landmark : landmarks)
		{
			// Filter out undefined landmarks
			if(landmark.isUndefined() == false)
			{
				CBoneSegment owner = this.getOwnerSegmentOfAnatomicLandmark(landmark);
				
				Point3d voxelPoint = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(
						landmark, 
						owner, 
						false,
						true);
				
				// Scale to voxel coordinates
				voxelPoint.scale(1/pixelSize);
				
				// Reflect the point in height
				voxelPoint.z = (float) (sizeZ - voxelPoint.z);
				
				// Millimetres become voxels and z is mirrored. At 0.25 mm per voxel, z = 20 mm
				// becomes 80 voxels, and with 400 slices the stored z is 400 - 80 = 320.
				points.put(landmark, voxelPoint);
			}
		}
		
		return points;
	}
	
	/**
	 * 
	 * Incorporates transformations based on:
	 * 
	 * HeadOrientation
	 * SegmentTransform
	 * 
	 * @return
	 */
	public HashMap<AnatomicLandmark, Point3d> getRootTipsAsTransformedVoxelPoints()
	{
		// Same conversion as above, applied to all root tips without filtering undefined ones.
		HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();
		
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		int sizeZ = m_ImageController.getSizeZ();

		ArrayList<AnatomicLandmark> landmarks = m_ActionController.getRootTips();
		
		for (AnatomicLandmark landmark : landmarks)
		{
			CBoneSegment owner = this.getOwnerSegmentOfAnatomicLandmark(landmark);
			
			Point3d voxelPoint = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(
					landmark, 
					owner, 
					false,
					true);
			
			// Scale to voxel coordinates
			voxelPoint.scale(1/pixelSize);
			
			// Reflect the point in height
			voxelPoint.z = (float) (sizeZ - voxelPoint.z);
			
			points.put(landmark, voxelPoint);
		}
		
		return points;
	}
	
	/**
	 * Passed as the colour argument by importProModelDataToSurgeryPlan.
	 */
	public static int	DEFAULT_COLOR = 8421616;
	
	/**
	 * Create an operation step of the segment tree.
	 * 
	 * For drilling steps, the delivered state is extracted
	 * and saved together with the intermediate state.
	 *  
	 * @param name
	 * @param type
	 * @param progressMonitor
	 */
	public void extractOperationStep(String name, int type, ProgressMonitor progressMonitor)
	{
		// If any segment lacks a database ID, the tree is first saved as it is, so the op step
		// groups can record the original's image ID. Types 2 and 3 create two steps: a final step
		// of type 1 under the given name and an intermediate step of the given type under the name
		// plus " intermediate", linked by a type-5 group owned by the final step. Types 1, 4 and 5
		// create one step each, and type 6 first removes the existing type-6 step. Other types
		// save nothing.
		try
		{
			// An empty name returns early, but the finally block still hands over overlay IDs and
			// sets progress to 90.
			if(name == null || name.isEmpty()) 
			{
				RxLogWriter.LOG.debug("Operation step extract cancelled -> no name specified...");
				return;
			}
			// First, verify that everything has been saved to DB
			boolean areAllSegmentsInDB = this.areAllSegmentsInDB(m_rootSegment, false);
			if(!areAllSegmentsInDB)
			{
				RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Op Step extraction...");
				this.saveDataAndUpdateReferences();
				RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Op Step extraction... DONE");
				
				if(progressMonitor != null) progressMonitor.setProgress(30);
			}

			RxLogWriter.LOG.debug("Generating copy of the segment tree...");
			
			HashMap<Integer, Integer> surfParentIdMap = new HashMap<Integer, Integer>();
			
			if(type == 3 || type == 2)
			{
				// Intermediate step was generated
				String opStepName = name + " intermediate";
				
				CBoneSegment finalStep = 
					saveTreeChildsRecursivelyInReversedOrder(
							m_rootSegment, 
							true, 
							m_rootSegment.getPixelSizeMM(), 
							1,
							name,
							surfParentIdMap);

				CBoneSegment intermedStep = saveTreeChildsRecursivelyInReversedOrder(
						m_rootSegment, 
						true, 
						m_rootSegment.getPixelSizeMM(), 
						type,
						opStepName,
						surfParentIdMap);
				
				// Create new image group linking the final step to the intermed step
				CImageGroup opStepIntermedToFinalGroup = m_ImageController.createNewImageGroupForImage(finalStep, 5, null);
				// The intermediate step's image ID goes into a type-5 group of the final step. If
				// the upsert fails, the unsaved group is still attached to the final step.
				opStepIntermedToFinalGroup.addNewGroupElement(intermedStep.getImageID());
				try
				{
					opStepIntermedToFinalGroup = m_ImagingProxy.upsertImageGroup(opStepIntermedToFinalGroup);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
				finalStep.addOwnedImageGroup(opStepIntermedToFinalGroup);

				if(progressMonitor != null) progressMonitor.setProgress(50);
			}
			
			if(type == 5)
			{
				saveTreeChildsRecursivelyInReversedOrder(
						m_rootSegment, 
						true, 
						m_rootSegment.getPixelSizeMM(), 
						5,
						name,
						surfParentIdMap);
			}
			
			if(type == 4)
			{
				saveTreeChildsRecursivelyInReversedOrder(
						m_rootSegment, 
						true, 
						m_rootSegment.getPixelSizeMM(), 
						4,
						name,
						surfParentIdMap);
			}
			
			if(type == 1)
			{
				saveTreeChildsRecursivelyInReversedOrder(
						m_rootSegment, 
						true, 
						m_rootSegment.getPixelSizeMM(), 
						1,
						name,
						surfParentIdMap);
			}
			
			if(type == 6)
			{
				// An earlier type-6 step is removed before the new one is saved.
				this.tryToRemoveInitialOperationStep();
				saveTreeChildsRecursivelyInReversedOrder(
						m_rootSegment, 
						true, 
						m_rootSegment.getPixelSizeMM(), 
						6,
						name,
						surfParentIdMap);
			}
				
			RxLogWriter.LOG.debug("Generating copy of the segment tree DONE");
			
			if(progressMonitor != null) progressMonitor.setProgress(75);
		}
		finally
		{
			// Now the ID's of the surface overlays have been modified -> update the data structures to behave appropriately
			this.updateSurfIdsInActionController();
			
			// Runs on every exit, so mappings collected so far are still delivered when a save
			// throws.
			if(progressMonitor != null) progressMonitor.setProgress(90);
		}
	}
	
	/**
	 * Looks through the root's active type-3 groups and loads, without data, the image named by
	 * each group's first sub-image ID. The first one with segment type 1 and op step type 6 is
	 * deleted together with its group reference, and the search stops. Failures are logged.
	 */
	public void tryToRemoveInitialOperationStep()
	{
		// Try to remove the existing operation step of type 6
		try {
			
			LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
			HashMap<Integer, CImage> results = new HashMap<Integer, CImage>();
				for (CImageGroup rootOpStepGroup : rootOpStepGroups)
				{
					if(rootOpStepGroup.getGroup().getStatus() == 1)
					{
						int[] subImageIds = rootOpStepGroup.getSubImageIds();
						
						// A group with no sub-image IDs throws here, which ends the search through
						// the catch below.
						int opStepImageId = subImageIds[0];
						ImageInfo imInfoProto = new ImageInfo();
						imInfoProto.setPatientID(m_surgeryUI.getModule().getPatient().getPersonID());
						imInfoProto.setImageID(opStepImageId);
						LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(imInfoProto);
						
						for (ImageInfo imInfo : imageInfos)
						{
							CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
							if(cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1)
							{
								final int removedOpStepType = 6;
								if(cim.getAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE).getIntValue() == removedOpStepType)
								{
									this.deleteSegmentsRecursively(cim);
									this.deleteOpStepGroupReference(cim);
									
									return;
								}
							}
						}
					}
				}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
	}
	
	/**
	 * A method to check that all segments have been saved to database.
	 * 
	 * NOTE: call only if segment tree exists
	 * 
	 * @param segment
	 * @param checkModels
	 * @return
	 */
	public boolean areAllSegmentsInDB(CBoneSegment segment, boolean checkModels)
	{
		// Recursively checks that the segment and the children from getChildSegments(true) have
		// positive image IDs. When checkModels is set, it also checks that every active overlay of
		// those segments is stored. A segment without a positive ID returns false without visiting
		// its children.
		boolean areSegmentsInDb = segment.getImageID() > 0;
		
		if(areSegmentsInDb)
		{
			ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
			
			if(childSegments != null && !childSegments.isEmpty())
			{
				for (CBoneSegment childSeg : childSegments)
				{
					boolean areChildSegmentsInDb = areAllSegmentsInDB(childSeg, checkModels);
					areSegmentsInDb = areSegmentsInDb && areChildSegmentsInDb;
				}
			}
			
			// Overlays are checked only when all IDs in the subtree are positive.
			if(checkModels && areSegmentsInDb)
			{
				boolean areModelsInDB = true;
				List<CSurfaceOverlay> csus = segment.getActiveCSurfaceOverlays();
				
				if(csus != null && !csus.isEmpty())
				{
					for(CSurfaceOverlay csu : csus)
					{
						areModelsInDB = areModelsInDB && csu.isStoredToDB();
					}
				}
				
				areSegmentsInDb = areSegmentsInDb && areModelsInDB;
			}
		}
		
		// exception debugging: test if negative id values were found
		if(segment.getImageID() < 0)
		{
			// A negative ID only adds a debug log; it already counts as not in the database.
			RxLogWriter.LOG.debug("Exception! segment id was " + segment.getImageID());
		}
		
		return areSegmentsInDb;
	}
	
	/**
	 * Copies the segment with its active CAnnotations and CRxMatrices
	 * into a new operation step segment.
	 * 
	 * @param segment
	 * @param surfParentIdMap
	 * @param opStepType
	 * @return
	 */
	private CBoneSegment copySurgeryContent(
			CBoneSegment segment, 
			HashMap<Integer, Integer> surfParentIdMap,
			int opStepType)
	{
		// Makes a new op step segment from segment, with the same type and image path/UID and the
		// op step type stored as attribute 1803. The root flag is kept, and non-root copies get
		// the tissue segment subtype. Active annotations are duplicated as new objects, and active
		// matrices are copied into new Matrix4d instances. Overlays and children are not copied
		// here.
		boolean extractOpStep = opStepType > 0;
		
		boolean keepImagePathAndUID = true;
		
		CBoneSegment newOperationStepSegment = new CBoneSegment(segment, segment.getType(), keepImagePathAndUID);
		
		if(extractOpStep)
		{
			// Set the op step type as attribute value
			ImageAttrib stepAttrib = new ImageAttrib();
			stepAttrib.setAttribType(1803);
			stepAttrib.setIntValue(opStepType);
			newOperationStepSegment.replaceAttribute(stepAttrib);
		}
		
		if(segment.isRootSegment())
		{
			newOperationStepSegment.setRootSegment();
		}
		else
		{
			if(extractOpStep)
			{
				newOperationStepSegment.getImageInfo().setImageSubType(CImage.IST_TISSUE_SEGMENT);
			}
		}
		
		// Copy CAnnotations:
		// (Make sure they do not point to the same objects)

		LinkedList<CAnnotation> cannotatios = segment.getCAnnotations();
		
		segment.getImplants();
		
		segment.getCSurfaceOverlays();
		
		LinkedList<CRxMatrix4d> cRxMatrice4ds = segment.getCRxMatrices();
		
		for (CAnnotation canno : cannotatios)
		{
			if(canno == null || canno.isActive() == false) continue;
				
			CAnnotation newCanno = new CAnnotation(canno);
						
			newOperationStepSegment.addAnnotation(newCanno);
		}
		
		for (CRxMatrix4d cmat : cRxMatrice4ds)
		{
			if(cmat == null || cmat.getRxMatrix().getStatus() != 1) continue;
			
			Matrix4d newMat = new Matrix4d(cmat.getMatrix());
			
			// A type-5 matrix of a segment whose own type is not 7, 2 or 1 is reset to identity in
			// two cases: opStepType is 3 and the segment lies under a type-2 segment, or
			// opStepType is 2 and it lies under a type-7 segment. For example, a type-12 segment
			// under a type-7 parent, copied for step type 2, gets identity.
			if(cmat.getRxMatrix().getMatrixType() == 5)
			{
				if(segment.getType() != 7 &&
						segment.getType() != 2 &&
						segment.getType() != 1){
					if(opStepType == 3 &&
							this.segmentBelongsToMaxilla(segment))
					{
						newMat.setIdentity();
					}
					if(opStepType == 2 &&
						this.segmentBelongsToMandible(segment))
					{
						newMat.setIdentity();
					}
				}
			}
			
			newOperationStepSegment.setMatrixOfType(newMat, cmat.getRxMatrix().getMatrixType());
		}
		
		if(segment.hasSegmentChilds())
		{
		}		
		
		return newOperationStepSegment;
	}
	
	/**
	 * Walks up the parents until it reaches a segment of type 2 or 7, or one without a parent.
	 * Returns true only if that segment is type 2; e.g. type 12 with a type-7 parent gives false.
	 */
	public boolean segmentBelongsToMaxilla(CBoneSegment segment)
	{
		CBoneSegment parent = segment.getParent();
		if(segment.getType() != 2 && 
				segment.getType() != 7 &&
				parent != null)
		{
			return this.segmentBelongsToMaxilla(parent);
		}
		
		if(segment.getType() == 2)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same walk as segmentBelongsToMaxilla, but true only if it stops at a type-7 segment.
	 */
	public boolean segmentBelongsToMandible(CBoneSegment segment)
	{
		CBoneSegment parent = segment.getParent();
		if(segment.getType() != 2 && 
				segment.getType() != 7 &&
				parent != null)
		{
			return this.segmentBelongsToMandible(parent);
		}
		
		if(segment.getType() == 7)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Finds the operation step image by the passed type.
	 * @param opStepType
	 * @return
	 */
	public CImage getOpStepCImage(int opStepType)
	{
		// Load here the corresponding op step image
		try {
			
			// Looks through the root's active type-3 groups and loads, without data, the image
			// named by each group's first sub-image ID. Returns the first whose segment type is 1
			// and whose op step type matches. Returns null when none matches or a lookup fails.
			LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
				for (CImageGroup rootOpStepGroup : rootOpStepGroups)
				{
					if(rootOpStepGroup.getGroup().getStatus() == 1)
					{
						int[] subImageIds = rootOpStepGroup.getSubImageIds();
						
						int opStepImageId = subImageIds[0];
						ImageInfo ii = new ImageInfo();
						ii.setPatientID(m_surgeryUI.getModule().getPatient().getPersonID());
						ii.setImageID(opStepImageId);
						LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(ii);
						
						for (ImageInfo imInfo : imageInfos)
						{
							CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
							if(cim.getIntAttrib(CImage.AT_SEGMENT_TYPE) == 1)
							{
								int groupType = cim.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE);
								if(groupType == opStepType)
								{
									return cim;
								}
							}
						}
					}
				}
		} catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}
	
	/**
	 * Called at the start of saveDataAndUpdateReferences, so in-memory changes made by
	 * rotateAroundAxis reach the database. It runs only when an op step and its mandible
	 * counterpart are both selected and the step type is not 1, 5 or 6. The mandible image is
	 * written first, and the selected step is then replaced by the object the proxy returns.
	 */
	public void updateIfCurrentIsIntermedOpStep()
	{
		if(m_selectedOperationStepMandible != null && m_selectedOperationStepCImage != null)
		{
			
			if(m_selectedOperationStepCImage.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 1 && 
				m_selectedOperationStepCImage.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 5 &&
					m_selectedOperationStepCImage.getIntAttrib(CImage.AT_SURGERY_OPERATION_STEP_TYPE) != 6)
			{
				try
				{	
					// Save the selected drilling to DB				
					
					m_ImagingProxy.updateImage(m_selectedOperationStepMandible);
					m_selectedOperationStepCImage = m_ImagingProxy.updateImage(m_selectedOperationStepCImage);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		}
	}

	
	/**
	 * Clearing the selection also clears the mandible counterpart. rotateAroundAxis and
	 * updateIfCurrentIsIntermedOpStep then stop writing to a step that is no longer selected.
	 */
	public void setSelectedOpStepCImage(CImage cimage)
	{
		m_selectedOperationStepCImage = cimage;
		
		if(cimage == null)
		{
			m_selectedOperationStepMandible = null;
		}
	}
	
	public CImage getSelectedOpStepCImage()
	{
		return this.m_selectedOperationStepCImage;
	}
	
	public void loadOperationStepStateToCurrentData(CImage cimOpStep)
	{
		// Models of types 10, 16, 17 and 14 are removed from view first. Their list is passed
		// down, so each segment also drops their overlays and listener registrations before the
		// step's own models are loaded.
		LinkedList<SurfaceOverlayModel> oldSomIdList = removeSurgerySplintFromView();
		
		oldSomIdList.addAll(removeModelOfTypeFromView(10));
		oldSomIdList.addAll(removeModelOfTypeFromView(16));
		oldSomIdList.addAll(removeModelOfTypeFromView(17));
		oldSomIdList.addAll(removeModelOfTypeFromView(14));
		
		loadOperationStepStateToCurrentDataRecursively(m_rootSegment, cimOpStep, oldSomIdList);
		
		m_rootSegment.refreshListeners();
	}

	/**
	 * @return the dental model id list to be unloaded from the segment
	 */
	public LinkedList<SurfaceOverlayModel> removeSurgerySplintFromView()
	{
		// Models are collected first and removed afterwards, so the map is not changed while its
		// values are iterated. Returns the removed models.
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
		
		LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
		if(somsMap != null && somsMap.values() != null)
		{
			for(SurfaceOverlayModel som : somsMap.values())
			{
				if(som.getSurfaceOverlay().getType() == 10)
				{
					oldSomIdList.add(som);
					RxLogWriter.LOG.debug("DEBUG: Removing previous splint from view: " + som.getId());
				}
			}
		}
		
		// Remove the surface overlays from ActionController
		for (SurfaceOverlayModel oldSom : oldSomIdList)
		{
			m_ActionController.removeSurfaceOverlay(oldSom, true);
		}
		
		return oldSomIdList;
	}
	
	/**
	 * Same as removeSurgerySplintFromView, for any overlay type.
	 */
	public LinkedList<SurfaceOverlayModel> removeModelOfTypeFromView(int modelType)
	{
		HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
		
		LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
		if(somsMap != null && somsMap.values() != null)
		{
			for(SurfaceOverlayModel som : somsMap.values())
			{
				if(som.getSurfaceOverlay().getType() == modelType)
				{
					oldSomIdList.add(som);
					RxLogWriter.LOG.debug("DEBUG: Removing previous motel of type '" + modelType + "' from view: " + som.getId());
				}
			}
		}
		
		// Remove the surface overlays from ActionController
		for (SurfaceOverlayModel oldSom : oldSomIdList)
		{
			m_ActionController.removeSurfaceOverlay(oldSom, true);
		}
		
		return oldSomIdList;
	}
	
	
	
	/**
	 * Applies the op step image cimOpStepCounterpart to segment, then recurses into the children.
	 * Matrices come first: type 8 is taken as the mandible rotation for a type-7 segment, and
	 * every other matrix is copied onto the segment. Without a type-5 or type-8 matrix, the
	 * segment gets an identity type-5 matrix. Old models are then detached, overlays of types 10,
	 * 16, 17 and 14 are loaded into view, and each child is paired with its counterpart.
	 */
	private void loadOperationStepStateToCurrentDataRecursively(CBoneSegment segment, CImage cimOpStepCounterpart, LinkedList<SurfaceOverlayModel> newSomList)
	{
		LinkedList<CSurfaceOverlay> activeOverlays = new LinkedList<CSurfaceOverlay>();
		
		// Set the CRxMatrices first
		boolean segmentNodeMatrixWasFound = false;
		
		Matrix4d mandibleRotation = null;
		
		for(CRxMatrix4d mat : cimOpStepCounterpart.getCRxMatrices())
		{
			if(mat == null) continue;
			
			// The continue below keeps a type-8 matrix out of the plain matrix copy, for every
			// segment type.
			if (mat.isType(8))
			{
				// Mandible rotation matrix
				if (segment.getType() == 7)
				{
					mandibleRotation = mat.getMatrix();

					segmentNodeMatrixWasFound = true;
				} else
				{
					RxLogWriter.LOG
							.debug("UNEXPECTED: Mandible rotation matrix was found but segment type does not match: " + segment.getType());
				}

				continue;
			}

			segment.setMatrixOfType(new Matrix4d(mat.getMatrix()), mat.getRxMatrix().getMatrixType());

			if (mat.isType(5))
			{
				segmentNodeMatrixWasFound = true;
			}
		}
	
		// The rotation is applied through a new SegmentRotationEntity, in memory only.
		if (mandibleRotation != null)
		{
			// Apply the absolute rotation received from op step
			// do NOT save to DB here

			if (segment.getType() == 7)
			{
				loadMandibleRotationFromOpStep(segment, mandibleRotation);

				segmentNodeMatrixWasFound = true;
			} else
			{
				RxLogWriter.LOG.error("Exception loading mandible rotation: segment type  " + segment.getType());
			}
		}
			
		if(segmentNodeMatrixWasFound == false)
		{
			// Without a segment node matrix the node is initialized
			// with an identity matrix

			Matrix4d zeroPos = new Matrix4d();
			zeroPos.setIdentity();
			
			segment.setMatrixOfType(zeroPos, 5);
		}

		// The type-7 segment's counterpart becomes m_selectedOperationStepMandible, which
		// rotateAroundAxis and updateIfCurrentIsIntermedOpStep then write to.
		if (segment.getType() == 7)
		{
			m_selectedOperationStepMandible = cimOpStepCounterpart;
		}

		
		// Remove old surface overlays
		
		for(SurfaceOverlayModel oldSom : newSomList)
		{
			// detach and remove the som and it's csurf from the segment
			LinkedList<CSurfaceOverlay> overlays = segment.getCSurfaceOverlays();
			
			Iterator<CSurfaceOverlay> iter = overlays.iterator();
			while(iter.hasNext())
			{
				CSurfaceOverlay csurfToRemove = iter.next();
				
				if(csurfToRemove.getSurfaceOverlay().getSurfaceOverlayID() == oldSom.getId())
				{
					RxLogWriter.LOG.debug("Successfully unloaded som from segment: " + oldSom.getId());
					iter.remove();
				}
			}
			
			// Remove the surface overlay models from the listeners
			segment.removeListenerObject(oldSom);
		}
		
		// Only overlays of types 10, 16, 17 and 14 are loaded; any other overlay of the step is
		// ignored.
		for (CSurfaceOverlay cso : cimOpStepCounterpart.getActiveCSurfaceOverlays())
		{		
			if(cso.getType() != 10 &&
					cso.getType() != 16 &&
					cso.getType() != 17 &&
					cso.getType() != 14)
			{
				continue;
			}

			RxLogWriter.LOG.debug("Loading splint or tissue simulation to view: " + cso.getId() + " - " + cso.getType());
			cso = loadVerticesFromFile(cso);

			cso.setBelongsToRoot(false);
			
			float[] surfaceColors = cso.getSurfaceColorsF();
			// Missing surface colours are filled with the overlay colour once per vertex, three
			// floats each; 300 vertex floats give 100 identical RGB triples.
			if(surfaceColors == null || surfaceColors.length < 1)
			{
				float[] vertices_f = cso.getVerticesF();
				surfaceColors = new float[vertices_f.length];
				Color3f surfaceColor = new Color3f( cso.getColor() );
				for (int i = 0; i < surfaceColors.length/3; i++)
				{
					surfaceColors[3*i] = surfaceColor.x;
					surfaceColors[3*i+1] = surfaceColor.y;
					surfaceColors[3*i+2] = surfaceColor.z;						
				}
				
				cso.setSurfaceColorsF(surfaceColors);
			}
			
			// Load op step to view and to segments
			SurfaceOverlayModel surfModel = m_RendererPanel.addSurfaceOverlayModelToView(segment, cso, true, true);
			segment.addListenerObject(surfModel);
		}
		
		String title = cimOpStepCounterpart.getStringAttrib(CImage.AT_SEGMENT_NAME);
		
		CImageGroup counterPartGroup = cimOpStepCounterpart.getFirstImageGroupByType(2);
		
		// A step segment without a type-2 group has no children to pair, so the recursion stops
		// here.
		if(counterPartGroup == null)
		{
			RxLogWriter.LOG.debug("Debug: No sub group was found for segment: " + segment.getImageID() + " -> This is normal");
			
			return;
		}
		
		int[] counterpartSubSegmentIds = counterPartGroup.getSubImageIds();
		
		// A child is paired when one of its type-3 group sub-image IDs appears among the
		// counterpart's type-2 sub-image IDs. The first such positive ID wins, and its image is
		// loaded without data. Unpaired children keep their current state and are logged.
		for (CBoneSegment subSegment : segment.getChildSegments(true))
		{
			LinkedList<CImageGroup> opStepGroups = subSegment.getImageGroupsByType(3);
			
			int counterpartSubsegmentId = 0;
			
			foundGroup:
			for (CImageGroup opStepGroup : opStepGroups)
			{
				int[] counterpartIds = opStepGroup.getSubImageIds();
				
				for(int counterpartSubId : counterpartSubSegmentIds)
				{
					for(int counterpartId : counterpartIds)
					{
						if(counterpartSubId > 0 && counterpartSubId == counterpartId)
						{
							// Found the matching id
							counterpartSubsegmentId = counterpartSubId;
							
							// Stop search
							break foundGroup;
						}
					}
				}
			}
			
			if(counterpartSubsegmentId > 0)
			{
				RxLogWriter.LOG.debug("Matching counterpartSubsegmentId was found: " + counterpartSubsegmentId);
				
				try
				{
					ImageInfo imInfo = new ImageInfo();
					imInfo.setImageID(counterpartSubsegmentId);
					// Note: do not load the image data for cSurfaceOverlays
					CImage subSegmentCounterpartCim = m_ImagingProxy.getCImage(imInfo, false, false);
					
					loadOperationStepStateToCurrentDataRecursively(subSegment, subSegmentCounterpartCim, newSomList);
												
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			else
			{
				RxLogWriter.LOG.error("Unexpected: Matching counterpartSubsegmentId was NOT FOUND for segment: " + subSegment.getImageID());
			}
		}
	}
	
	/**
	 * Loads the vertices and indices of the surface overlay,
	 * from its vertices file or, if missing, from its original STL file.
	 * 
	 * @param cso
	 */
	private CSurfaceOverlay loadVerticesFromFile(CSurfaceOverlay cso)
	{
		// Prefers the vertices file, read through the imaging proxy, and falls back to parsing the
		// original STL file. Returns the overlay object, which the proxy call may have replaced.
		String origpath = cso.getSurfaceOverlay().getOriginalFile();
		String verticesPath = cso.getSurfaceOverlay().getVerticesFile();

		if (verticesPath != null && !verticesPath.isEmpty())
		{
			try
			{
				cso = m_ImagingProxy.loadBinaryData(cso);

			} catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}

		}
		else
		{
			if(origpath != null && !origpath.isEmpty())
			{
				RxLogWriter.LOG.debug("Load overlay data from original file:  " + origpath);
				byte[] stlBytes = m_ImageController.getBinaryFileBytes(origpath);
				
				STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, cso.getColor());
				
				GeometryInfo gi = stlo.getGeometryInfo();
	
				try
				{
					Point3f[] vertices = gi.getCoordinates();
					int[] indices = gi.getCoordinateIndices(); 
					
					float[] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);
					
					cso.setVertices(vertices);
					cso.setVerticesF(verticesf);
					cso.setAllIndices(indices);
					
				} catch (Exception ee)
				{
					RxLogWriter.LOG.error("Failed to store indices and vertices!");
					RxLogWriter.LOG.catching(ee);
				}
			}
			else
			{
				RxLogWriter.LOG.info("EXCEPTION: Failed to load overlay data, both vertices path and original file path missing.");
			}
		}
		return cso;

	}

	public void deleteSegmentsRecursively(CImage cimage)
	{
		SurgeryOperators.deleteSegmentsRecursively(cimage, m_ImagingProxy);
	}
	

	public void deleteOpStepGroupReference(CImage cim)
	{
		SurgeryOperators.deleteOpStepGroupReference(m_rootSegment, cim);
	}
	
	/**
	 * Only inserts a surface overlay but doesn't add it to the view.
	 * 
	 * @param cSurfaceOverlay
	 * @return
	 */
	public CSurfaceOverlay insertNewSurfaceOverlay(CSurfaceOverlay cSurfaceOverlay)
	{
		// Inserts or updates through the proxy. On failure, the input object is returned
		// unchanged.
		try
		{
			cSurfaceOverlay = m_ImageController.getImagingProxy().upsertCSurfaceOverlay(cSurfaceOverlay, true);
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		return cSurfaceOverlay;
	}
	
	/**
	 * Removes the segment's direct dental model annexes from ActionController, from the segment
	 * and from its listeners. limitType 0 removes all of them; any other value removes only
	 * overlays of that type. Returns the overlays for which removeSurfaceOverlay reported a
	 * change.
	 */
	public ArrayList<CSurfaceOverlay> removeSegmentModelsFromView(CBoneSegment segment, int limitType, boolean refreshImplantPlanModelListeners)
	{
		ArrayList<CSurfaceOverlay> updatedCSOs = new ArrayList<CSurfaceOverlay>();
		
		ArrayList<ISegmentTreeElem> oldElements = segment.getChildren();
		
		if(oldElements != null && !oldElements.isEmpty())
		{
			for(ISegmentTreeElem elem : oldElements)
			{
				if(elem instanceof SegmentAnnex)
				{
					SegmentAnnex annex = (SegmentAnnex)elem;
					
					if(annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL))
					{
						CSurfaceOverlay cso = annex.getSurfaceOverlay();
						
						boolean updatedCSO = false;
						
						if(cso != null)
						{
							if(limitType == 0 || cso.getType() == limitType)
							{
								RxLogWriter.LOG.debug("Removing old model from parent segment and from the plan, id " + cso.getId() + ", type " + cso.getType());
								
								// Remove from the view and the ActionController
								HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();
								SurfaceOverlayModel oldSom = null;
								
								if(somsMap != null && somsMap.values() != null)
								{
									for(SurfaceOverlayModel som : somsMap.values())
									{
										// The model is matched by equal overlay or equal ID,
										// whichever is found first.
										if(som.getSurfaceOverlay().equals(cso) || som.getId() == cso.getId()) 
										{
											oldSom = som;
											// Use the found old som
											break;
										}
									}
								}
															
								if(oldSom != null)
								{
									// Remove the surface overlay from ActionController
									m_ActionController.removeSurfaceOverlay(oldSom, refreshImplantPlanModelListeners);
								}
								
								// Remove the attachment from the segment. 
								updatedCSO = segment.removeSurfaceOverlay(cso, false);
								
								if(updatedCSO)
								{
									updatedCSOs.add(cso);
								}
								
								if (segment != null) segment.removeListenerObject(oldSom);
							}
						}
						else 
						{
							RxLogWriter.LOG.debug("Exception: removing dental model: moved/new cso was empty for segment: " + segment.getImageID());
						}
					}
				}
			}
		}
		
		return updatedCSOs;
	}
	
	/**
	 * True when the root lists at least one type-3 image group.
	 */
	public boolean doOperationStepsExist()
	{
		LinkedList<CImageGroup> opStepImageGroups = m_rootSegment.getImageGroupsByType(3);
		return (opStepImageGroups != null && !opStepImageGroups.isEmpty());
	}
	
	/**
	 * Deletes all operation steps from DB for the current patient.
	 */
	public void deleteAllOperationSteps(CImage segment)
	{
		SurgeryOperators.deleteAllOperationSteps(segment, m_ImagingProxy, m_App.getCurrentPatient());
	}
	
	/**
	 * Inactivates all operation steps from DB for the current patient.
	 */
	public static void inactivateAllOperationSteps(CImage segment, IRxApplication app)
	{
		// Static variant that takes the proxy, patient and user from the given application.
		SurgeryOperators.inactivateAllOperationSteps(segment, app.getImagingProxy(), app.getCurrentPatient(), app.getCurrentUser());
	}
	
	/**
	 * Removes the op step
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public void inactivateSurgerySegmentsRecursively(CImage cimage) throws RemoteException, Exception
	{
		SurgeryOperators.inactivateSurgerySegmentsRecursively(
				cimage, 
				m_ImagingProxy,
				m_App.getCurrentUser());
	}
	
	/**
	 * Removes the op step
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public static void inactivateSurgerySegmentsRecursively(CImage cimage, IRxApplication app) throws RemoteException, Exception
	{
		SurgeryOperators.inactivateSurgerySegmentsRecursively(
				cimage, 
				app.getImagingProxy(),
				app.getCurrentUser());
	}
	
	/**
	 * Turns the slider value into an angle (angle = 0.1·value, dAngle = angle/360·π) and rotates
	 * the type-7 segment around the UI's mandible axis. When an op step mandible is selected, it
	 * also stores the rotation as that image's type-8 matrix and the slider value as an attribute,
	 * in memory only. For example, a value of 100 gives angle 10 and dAngle ≈ 0.0873.
	 */
	public void rotateAroundAxis(double newValue)
	{
		double angle = 0.1 * newValue;
		double dAngle = (angle / 360.0) * Math.PI;

		// The rotation entity is created once per tree and then reused;
		// loadMandibleRotationFromOpStep and the reset methods replace it.
		if (m_mandibleRotationEntity == null)
		{
			// get mandible
			CBoneSegment mandible = this.getSpecificSegment(7);

			ArrayList<CBoneSegment> mandibleSegments = new ArrayList<CBoneSegment>();
			mandibleSegments.add(mandible);

			m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);
		}

		RotationAxis mandibleRotationAxis = m_surgeryUI.getMandibleRotationAxis();

		if (mandibleRotationAxis != null)
		{
			Matrix4d rotation = mandibleRotationAxis.getRotationAroundRotationAxis(dAngle);

			// set in memory only
			CImage opStepMandible = this.getOpStepMandibleCImage();
			if (opStepMandible != null)
			{
				opStepMandible.setMatrixOfType(rotation, 8);
				
				m_selectedOperationStepCImage.replaceAttribute(CImage.AT_INTERMED_SLIDER_POS, newValue);
				// do NOT save to DB here -> save later if necessary
			}

			m_mandibleRotationEntity.rotateAroundAxis(rotation);
		} else
		{
			RxLogWriter.LOG.error("rotateAroundAxis: cannot rotate, axis info missing...");
		}
	}

	/**
	 * Replaces the rotation entity with one for the given segment and applies the absolute
	 * rotation. Null arguments leave the current entity as it is.
	 */
	public void loadMandibleRotationFromOpStep(CBoneSegment mandible, Matrix4d rotation)
	{
		if (mandible == null || rotation == null)
		{
			RxLogWriter.LOG.debug("loadMandibleRotationFromOpStep, nothing to load");
			return;
		}

		ArrayList<CBoneSegment> mandibleSegments = new ArrayList<CBoneSegment>();
		mandibleSegments.add(mandible);

		m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);

		m_mandibleRotationEntity.rotateAroundAxis(rotation);
	}
	
	/**
	 * Imports a ProModel STL file into the surgery plan.
	 * 
	 */
	public void importProModelDataToSurgeryPlan()
	{
		// Reads a single chosen file. A read failure leaves the bytes null, which
		// importExternalSTL logs as a failed load.
		JFileChooser chooser = null;
		chooser = new JFileChooser(previousFolder);

		chooser.setApproveButtonText(RxText.L_SELECT); // Select button name
		chooser.setDialogTitle("Select ProModel files to Import");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.showDialog(null, ResImg.L_IMPORT);
		
		File proModelFile = chooser.getSelectedFile();
		if (proModelFile == null)
		{
			RxLogWriter.LOG.debug("Import Plan: No source file(s) selected. Aborting...");
			return;
		}
		
		try
		{
			byte[] stlBytes = null;
			try {
				stlBytes = FileTools.readAsBytes(proModelFile.getAbsolutePath());
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
			importExternalSTL(stlBytes, SurgeryContainer.DEFAULT_COLOR, null);
		} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
	}
	
	/**
	 * Saves the incoming tissue simulation model as STL file,
	 * associates the model to the selected operation step image,
	 * and adds the corresponding model to viewport. 
	 */
	public void saveTissueSimulationToOpStep(CSurfaceOverlay cSurf, int surfaceOverlayType, String modelNameBase)
	{
		// Requires flat vertices and indices. The overlay gets the given type, a new ID and a name
		// made of modelNameBase followed by date and time, and is marked visible and not belonging
		// to the root. It is saved and shown only when an op step is selected. In that case, for
		// types 16 and 17, older overlays of the same type on that step are first deleted in the
		// database and removed from view.
		if (cSurf != null && cSurf.getVerticesF() != null && cSurf.getAllIndices() != null)
		{
			cSurf.getSurfaceOverlay().setOverlayType(surfaceOverlayType);
			cSurf.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
			cSurf.setId(SurgeryOperators.getNewId());
			String name = modelNameBase + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
			cSurf.getSurfaceOverlay().setCommentText(name);
			cSurf.setVisible(true);
			cSurf.setBelongsToRoot(false);

			Matrix4d orientation_matrix = this.getRootSegment().getHeadOrientationInWorld();
			if (orientation_matrix != null)
			{
				orientation_matrix.invert();
			}

			// model is associated with the given CImage, which is the op step currently being used
			CImage selectedOpStepCImage = this.getSelectedOpStepCImage();
			CBoneSegment selectedSegment = this.getRootSegment();

			if (selectedOpStepCImage != null)
			{
				// If new splint or tissue simulation is generated,
				// the old one will be inactivated

				if (surfaceOverlayType == 17 || surfaceOverlayType == 16)
				{
					try
					{
						LinkedList<CSurfaceOverlay> existingModels = selectedOpStepCImage.getActiveCSurfaceOverlays();

						if (existingModels != null && !existingModels.isEmpty())
						{
							for (CSurfaceOverlay cso : existingModels)
							{
								if (cso != null && cso.getType() == surfaceOverlayType)
								{
									// Inactivate and save to DB
									RxLogWriter.LOG.info("Generate splint: inactivating the old simulation: " + cso.getId());
									cso.delete();
									this.getImagingProxy().upsertCSurfaceOverlay(cso, false);
								}
							}
						}
						
						// Remove the old surface overlays from view
						LinkedList<SurfaceOverlayModel> oldSomIdList = removeModelOfTypeFromView(surfaceOverlayType);
						
						for(SurfaceOverlayModel oldSom : oldSomIdList)
						{
							// detach the som from the segment
							selectedSegment.removeListenerObject(oldSom);
						}
							
					} catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
				try
				{
					// The vertices are stored as an STL attached to the op step image. The overlay
					// is inserted with that path and the step's image ID before it is added to the
					// step and shown on the root segment.
					String modelFilePath = saveVerticesFileToDb(selectedOpStepCImage, cSurf, 0, 1.0);
					RxLogWriter.LOG.debug("Model of type " + surfaceOverlayType + " saved to " + modelFilePath);
					cSurf.getSurfaceOverlay().setOriginalFile(modelFilePath);
					cSurf.setImageID(selectedOpStepCImage.getImageID());
					cSurf = this.insertNewSurfaceOverlay(cSurf);
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
				selectedOpStepCImage.addSurfaceOverlay(cSurf);

				// Load op step to view and to segments
				SurfaceOverlayModel surfModel = m_surgeryUI.getRenderingPanel().addSurfaceOverlayModelToView(selectedSegment, cSurf,
						true, true);
				selectedSegment.addListenerObject(surfModel);
				selectedSegment.refreshListeners();
				
				m_surgeryUI.refreshTreeNow();
				m_surgeryUI.updateOperationStepObjectBrowser();
				
				// Ensure this model has correct position
				surfModel.segmentTransformChanged(selectedSegment);
					
			}
		}
	}
	
	/**
	 * Incorporates a ProModel plan as an STL file to the view.
	 * Turns the oriented data to the data coordinate system.
	 * 
	 * @param stlbytes
	 * @param color
	 * @param matrix
	 */
	public void importExternalSTL(byte[] stlbytes,
			int color,
			Matrix4d matrix)
	{
		// Builds a locked type-14 overlay from STL bytes and moves the vertices from head-oriented
		// coordinates into data coordinates with turnVerticesToDataPosition. It meshes them and
		// hands the overlay to saveTissueSimulationToOpStep, so with no op step selected it is
		// neither stored nor shown. A non-null matrix is stored as type 1.
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(14);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setCommentText("ProModel implant plan");
		
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setVisible(true);
		csurf.setLocked(true);		
		csurf.setColor(SurgeryConstants.COLOR_PROMODEL_IMPLANT);
		
		if (matrix != null)
		{
			csurf.setMatrix(matrix, 1);
		}
		
		// The root is looked up as the segment of type 1.
		CBoneSegment rootSegment = this.getSpecificSegment(1);
		
		if (stlbytes != null)
		{
			
			double pixelSize = this.m_ImageController.getPixelSizeMM();
			int zSize = rootSegment.getSizeZ();
			
			SurfaceOverlayModel surfModel = new SurfaceOverlayModel(csurf, pixelSize);
			
			STLObjectJ3D stlo = null;
			
			stlo = new STLObjectJ3D(stlbytes, SurgeryConstants.COLOR_PROMODEL_IMPLANT, false);
			

			Point3f[] vertices = stlo.getVerticesPoint3f();
			
			vertices = turnVerticesToDataPosition(rootSegment, vertices);
			
			stlo.createGeometry(vertices, false);
			
			surfModel.getSurfaceOverlay().setVerticesF(stlo.getVerticesF());
			surfModel.getSurfaceOverlay().setAllIndices(stlo.getIndices());
			surfModel.getSurfaceOverlay().setSurfaceColorsF(stlo.getSurfaceColorsF());
			
			int surfInt = OverlayPlanModel.getNewId();
			
			surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
			surfModel.getSurfaceOverlay().getSurfaceOverlay().setSurfaceOverlayID(surfInt);
			
			stlo = null;
			
			MeshObject meshobj = new MeshObject(pixelSize, zSize-1, null);
			surfModel.convertVertices(null, zSize-1, pixelSize, meshobj, true, false);

			Shape3D shape = surfModel.createShape3D();
			surfModel.setInitValues(shape, meshobj);		
			surfModel.set3DShape(shape);		
			surfModel.getSurfaceOverlay().setVertices(vertices);
			
			saveTissueSimulationToOpStep(csurf, 14, "ProModel_Implant_");
			
			RxLogWriter.LOG.debug("Added ProModel model to view...");
		}
		else
		{
			String errMsg = "SurgeryContainer.insertSTL() - Failed to load geometry file";
			RxLogWriter.LOG.info(errMsg, Boolean.valueOf(true));
			RxLogWriter.LOG.error(errMsg);
		}
	}
	/**
	 * Maps head-oriented points back to data coordinates with M = H⁻¹·T(H·c), where H is the head
	 * orientation (identity if none) and c the reference centre. Each point becomes H⁻¹(p + H·c).
	 * The points are changed in place, and the same array is returned.
	 */
	private Point3f[] turnVerticesToDataPosition(CBoneSegment segment, Point3f[] vertices)
	{		
		// Obtain transform of active view's reference-coordinate center
		Vector3d centerInHeadOrientation = segment.getCenterOfReferenceCoordinate();
		
		Matrix4d headOrientation = segment.getHeadOrientationInWorld();
		
		if(headOrientation == null)
		{
			headOrientation = new Matrix4d();
			headOrientation.setIdentity();
		}
		
		// As a Vector3d the centre receives only H's rotation. This happens before H is inverted
		// below, so H·c uses the original orientation.
		headOrientation.transform(centerInHeadOrientation);
		
		Matrix4d centerInHeadOrientationMat = new Matrix4d();
		centerInHeadOrientationMat.setIdentity();
		centerInHeadOrientationMat.setTranslation(new Vector3d(centerInHeadOrientation));
		
		headOrientation.invert();
		headOrientation.mul(centerInHeadOrientationMat);
		
		// Change the vertices directly
		for(Point3f pnt : vertices)
		{
			headOrientation.transform(pnt);
		}
			
		return vertices;
	}
	
	/**
	 * Applies landmark-derived settings after loading, except in accuracy test mode. The list must
	 * contain a landmark of each of the eight types picked below, since each one is dereferenced;
	 * with several of one type, the last wins. An automatic head orientation is recomputed from
	 * five landmarks, or reset when any of them is undefined. A manually set orientation is only
	 * announced again to the image controller.
	 */
	public void initializeCephPointRelatedObjects(ArrayList<AnatomicLandmark> landmarks)
	{
		boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
		if (isAccuracyMode) return;

		AnatomicLandmark orL, poL, poR, ans, sella, incisive, coL, coR;
		orL = poL = poR = ans = sella = incisive = coL = coR = null;
		
		for(AnatomicLandmark landmark : landmarks)
		{
			if(landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE)
			{
				orL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.LEFT_PORION)
			{
				poL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION)
			{
				poR = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE)
			{
				ans = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.SELLA)
			{
				sella = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES)
			{
				incisive = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION)
			{
				coL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION)
			{
				coR = landmark;
			}
		}
		
		if(!m_rootSegment.headOrientationSetManually())
		{
			if(!orL.isUndefined() && !poL.isUndefined() &&
					!poR.isUndefined() && !ans.isUndefined() &&
					!sella.isUndefined())
			{
				Matrix4d headOrientation = this.getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);
				if(headOrientation != null) 
				{
					m_rootSegment.setHeadOrientation(headOrientation, false);
					m_ImageController.headOrientationChanged(m_rootSegment, true, false);
				}
			}
			else
			{
				m_rootSegment.setHeadOrientation(null, false);
				m_ImageController.resetHeadOrientation();
			}
		}
		else
		{
			m_ImageController.headOrientationChanged(m_rootSegment, true, false);
		}
		
		if(!incisive.isUndefined())
		{
			m_ImageController.referenceCoordinateChanged();
		}
		
		if(!coL.isUndefined() && !coR.isUndefined())
		{
			m_ImageController.mandibleRotationAxisChanged();
		}
	}
	
	/**
	 * Reacts to a landmark edit. It requires accuracy mode off, feature 190 licensed and a
	 * landmark of each of the eight types in the list. When newLandmark is one of the five
	 * orientation landmarks and the orientation is not manual, the orientation is recomputed. A
	 * null newLandmark never recomputes it: it resets the orientation when one of the five is
	 * undefined, and updates the reference coordinate and rotation axis when their landmarks are
	 * defined.
	 */
	public void updateCephPointRelatedObjects(ArrayList<AnatomicLandmark> landmarks,
			boolean resetCenter, AnatomicLandmark newLandmark)
	{
		boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
		if (isAccuracyMode) return;

		if(!m_ImageController.getModule().m_App.isFeatureLicensed(190)) return;
		
		AnatomicLandmark orL, poL, poR, ans, sella, incisive, coL, coR;
		orL = poL = poR = ans = sella = incisive = coL = coR = null;
		
		for(AnatomicLandmark landmark : landmarks)
		{
			if(landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE)
			{
				orL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.LEFT_PORION)
			{
				poL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION)
			{
				poR = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE)
			{
				ans = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.SELLA)
			{
				sella = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES)
			{
				incisive = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION)
			{
				coL = landmark;
			}
			else if(landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION)
			{
				coR = landmark;
			}
		}
		
		// Update head orientation if needed
		if (m_rootSegment != null && !m_rootSegment.headOrientationSetManually()
				&& newLandmark != null	&& (newLandmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE ||
				newLandmark.getType() == AnatomicLandmark.Type.LEFT_PORION ||
				newLandmark.getType() == AnatomicLandmark.Type.RIGHT_PORION ||
				newLandmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE ||
				newLandmark.getType() == AnatomicLandmark.Type.SELLA))
		{
			if(orL.isUndefined() == false && poL.isUndefined() == false &&
					poR.isUndefined() == false && ans.isUndefined() == false && 
					sella.isUndefined() == false)
			{
				Matrix4d headOrientation = this.getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);
				if(headOrientation != null) 
				{
					m_rootSegment.setHeadOrientation(headOrientation, false);
					m_ImageController.headOrientationChanged(m_rootSegment, true, resetCenter);
				}
			}
		}

		
		// Reset the head orientation on direct calls if any of the required landmarks is undefined
		if (m_rootSegment != null && !m_rootSegment.headOrientationSetManually()
				&& newLandmark == null && (orL.isUndefined() || poL.isUndefined() || poR.isUndefined() || ans.isUndefined() || sella.isUndefined()))
		{
			// Setting the null head orientation will lead to data position coordinates
			m_rootSegment.setHeadOrientation(null, false);
			m_ImageController.resetHeadOrientation();
		}
		
		if(!incisive.isUndefined() && 
				((newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) || newLandmark == null))
		{
			m_ImageController.referenceCoordinateChanged();
		}
		
		if(!coL.isUndefined() && !coR.isUndefined() && (
				(newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) ||
				(newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) || 
				newLandmark == null
				))
		{
			// Update mandible rotation axis only if left or right condylion location was updated
			m_ImageController.mandibleRotationAxisChanged();
		}
	}
	
	/**
	 * Builds a head rotation from two planes. One is frankfurtPlane through orL, poL and poR. The
	 * other is a midline plane through sella, ans and ans shifted along frankfurtPlane's normal,
	 * which makes it perpendicular to the first. Returns null if any landmark is missing or
	 * undefined, or if the first plane cannot be formed.
	 */
	public Matrix4d getHeadOrientationUsingCephPoints(
			AnatomicLandmark orL,
			AnatomicLandmark poL,
			AnatomicLandmark poR,
			AnatomicLandmark ans,
			AnatomicLandmark sella)
	{
		if(orL == null || orL.isUndefined() || 
				poL == null || poL.isUndefined() || 
				poR == null || poR.isUndefined() || 
				ans == null || ans.isUndefined() || 
				sella == null || sella.isUndefined())
		{
			return null;
		}
		
		SurgeryOperators.ParametricPlane frankfurtPlane = null;
		SurgeryOperators.ParametricPlane midLinePlane = null;
		
		// All the locations are computed in data coordinates at this step. 
		frankfurtPlane = SurgeryOperators.getParametricPlane(
				orL.getPoint(),
				poL.getPoint(),
				poR.getPoint());
				
		if (frankfurtPlane == null) return null;
		
		// Volume extents in millimetres; e.g. 400 voxels at 0.25 mm give 100 mm. Half of each
		// extent is the cube centre used below.
		double xs = (double) m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
		double ys = (double) m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
		double zs = (double) m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();
		Vector3d normalFP = new Vector3d(frankfurtPlane.a_, frankfurtPlane.b_, frankfurtPlane.c_);
		Point3d thirdPoint = new Point3d(ans.getPoint());
		thirdPoint.add(normalFP);
		
		midLinePlane = SurgeryOperators.getParametricPlane(
				sella.getPoint(),
				ans.getPoint(),
				thirdPoint);

		Matrix4d headOrientation = SurgeryMath.findRefCoordinateRotationMatrix(frankfurtPlane, midLinePlane);
		
		Matrix4d headOrientationInWorld = getHeadOrientationInWorld(headOrientation, new Vector3d(xs/2, ys/2, zs/2));
		
		// Offset correction of the rotation
		Point3d rotated_ans = ans.getPoint();
		headOrientationInWorld.transform(rotated_ans);
		
		// The translation is set afterwards: x so that the rotated ans lies on the mid-x plane,
		// and z so that the rotated orL lies on the mid-z plane. For example, a rotated ans x of
		// 52 with xs = 100 gives m03 = 2.
		headOrientation.m03 = rotated_ans.x - xs/2;
		
		Point3d rotated_orL_ = new Point3d(orL.getPoint());
		headOrientationInWorld.transform(rotated_orL_);
		
		headOrientation.m23 = rotated_orL_.z - zs/2;

		return headOrientation;		
	}
	
	/**
	 * Returns C·H⁻¹·C⁻¹, the inverse of headOrientMat applied about cubeCenter, so a point p maps
	 * to c + H⁻¹(p - c). The input matrix is copied and left unchanged; null gives null.
	 */
	public Matrix4d getHeadOrientationInWorld(Matrix4d headOrientMat, Vector3d cubeCenter)
	{
		if(headOrientMat == null) return null;
		
		Matrix4d headOrientation = new Matrix4d(headOrientMat);
		Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(cubeCenter );

		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		
		headOrientation.invert();
		headOrientation.mul(centerInv);
		headOrientation.mul(center, headOrientation);
		
		return headOrientation;
	}
	
	/**
	 * Corners of the plane x = xs/2 across the full y and z extents in millimetres, ordered (0,0),
	 * (0,zs), (ys,0), (ys,zs) in (y,z).
	 */
	public Vector3d[] getVerticalPlane()
	{
		double xs = (double) m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
		double ys = (double) m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
		double zs = (double) m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();
				
		Vector3d[] corners = new Vector3d[4];
		Vector3d corner1 = new Vector3d(xs/2, 0, 0);
		Vector3d corner2 = new Vector3d(xs/2, 0, zs);
		Vector3d corner3 = new Vector3d(xs/2, ys, 0);
		Vector3d corner4 = new Vector3d(xs/2, ys, zs);
		
		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}
	
	/**
	 * Corners of the plane z = zs/2 across the full x and y extents, ordered (0,0), (xs,0),
	 * (0,ys), (xs,ys) in (x,y).
	 */
	public Vector3d[] getHorizontalPlane()
	{
		double xs = (double) m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
		double ys = (double) m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
		double zs = (double) m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();
				
		Vector3d[] corners = new Vector3d[4];
		Vector3d corner1 = new Vector3d(0, 0,  zs/2);
		Vector3d corner2 = new Vector3d(xs, 0,  zs/2);
		Vector3d corner3 = new Vector3d(0, ys,  zs/2);
		Vector3d corner4 = new Vector3d(xs, ys,  zs/2);
		
		corners[0] = corner1;
		corners[1] = corner2;
		corners[2] = corner3;
		corners[3] = corner4;

		return corners;
	}
	
	/**
	 * Draws the occlusion curve as green lines of width 3. The left, front and right occlusion
	 * landmarks, taken in head orientation without segment transforms, are the control points of a
	 * Catmull-Rom spline, and consecutive spline points are joined by line segments.
	 */
	public Shape3D createOcclusionPlaneShape()
	{
		AnatomicLandmark occL = this.m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
		AnatomicLandmark occR = this.m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
		AnatomicLandmark occF = this.m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);
		
		Point3d occL_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL, m_rootSegment, true, false);
		Point3d occR_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR, m_rootSegment, true, false);
		Point3d occF_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF, m_rootSegment, true, false);

		Vector3f occlusionNormal = SurgeryMath.getPlaneNormal(
				new Vector3f(occF_InHeadOrientation),
				new Vector3f(occL_InHeadOrientation),
				new Vector3f(occR_InHeadOrientation));
		occlusionNormal.normalize();
		
		double[] occlusionControlPoints = new double[9];
		occlusionControlPoints[0] = occL_InHeadOrientation.x;
		occlusionControlPoints[1] = occL_InHeadOrientation.y;
		occlusionControlPoints[2] = occL_InHeadOrientation.z;
		occlusionControlPoints[3] = occF_InHeadOrientation.x;
		occlusionControlPoints[4] = occF_InHeadOrientation.y;
		occlusionControlPoints[5] = occF_InHeadOrientation.z;
		occlusionControlPoints[6] = occR_InHeadOrientation.x;
		occlusionControlPoints[7] = occR_InHeadOrientation.y;
		occlusionControlPoints[8] = occR_InHeadOrientation.z;
		
		double[] spline = SplineFactory.createCatmullRom(
				occlusionControlPoints,
				10);
		
		// For N spline points (spline.length/3), the array holds N - 1 segments of two vertices
		// each, 6·(N - 1) floats. The loop moves i by 2 vertices and j by 1 point, so N = 3 gives
		// 12 floats and the segments 0→1 and 1→2.
		float[] coords = new float[((spline.length/3)-1)*2*3];
        int j = 0;
        for(int i = 0; i < coords.length/3-1; i+=2) {
            coords[3*i] = (float)spline[3*j];
            coords[3*i+1] = (float)spline[3*j+1];
            coords[3*i+2] = (float)spline[3*j+2];
            coords[3*i+3] = (float)spline[3*j+3];
            coords[3*i+4] = (float)spline[3*j+4];
            coords[3*i+5] = (float)spline[3*j+5];
            j++;
        }
		
		// The vertex count is coords.length/3. setCoordRefFloat below makes the geometry read
		// coords directly rather than a copy of it.
		LineArray lineArray = new LineArray(coords.length/3, 129);
		lineArray.setCapability(0);
		lineArray.setCapability(1);
		lineArray.setCapability(21);
		lineArray.setCapability(19);
		
        lineArray.setCoordRefFloat(coords);

        LineAttributes atrApp = new LineAttributes();
        atrApp.setLineWidth(3.0f);
        ColoringAttributes atrCol = new ColoringAttributes(new Color3f(Color.GREEN), 2);
        atrCol.setCapability(1);
        Appearance ap=new Appearance();
        ap.setColoringAttributes(atrCol);
        ap.setLineAttributes(atrApp);
        ap.setCapability(8);
        ap.setCapability(9);

        Shape3D shape = new Shape3D(lineArray, ap);
        shape.setCapability(19);
        
        return shape;
	}
	
	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}
	
	public boolean isAnyDataDirty()
	{
		return true;
	}
	
	/**
	 * Replaces the DICOM data only for a segment that is saved (positive ID) and has an image
	 * path; otherwise nothing is sent. Failures are logged.
	 */
	public void replaceDicomImageData(CBoneSegment selectedSegment)
	{
		// Image must exist
		if(selectedSegment.getImageID() > 0)
		{
			String imagePath = selectedSegment.getStringAttrib(CImage.AT_IMAGE_PATH);
			if(imagePath != null && !imagePath.isEmpty())
			{
				try {
					// Replace if not null
					RxLogWriter.LOG.debug("'joinSubSegmentsAsOne': Replace image Data in DB...");
					CStudy cstudy = null;
					m_ImagingProxy.replaceDicomImageData(
							this.m_ImageController.getModule().getPatient(), 
							cstudy, selectedSegment
							);
		            
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			else
			{
				RxLogWriter.LOG.debug("'joinSubSegmentsAsOne': Cannot replace image Data in DB, no image path available (image not saved yet? -> no need to update here)");
			}
		}
	}

	/**
	 * Allocates one byte per root voxel, X·Y·Z; e.g. 400³ voxels need 64,000,000 bytes. The root
	 * then maps bone (threshold 1) and soft tissue (threshold 500) into it recursively.
	 */
	public LabeledTissueContainer generateLabeledVolumeDataForTissueSimulation()
	{
		LabeledTissueContainer segCont = new LabeledTissueContainer();
		
		byte[] voxelGrid = new byte[ m_rootSegment.getSizeX()* m_rootSegment.getSizeY()* m_rootSegment.getSizeZ() ];
		
		segCont.setFullTissueArray( voxelGrid, m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ() );
		
		short softTissueThreshold = 500;
		short boneThreshold = 1;
		
		m_rootSegment.mapVoxelsInFullTissueArrayRecursively(segCont, boneThreshold, softTissueThreshold);
		
		return segCont;
	}

	/**
	 * Generates a separate mesh for the segment
	 * 
	 * @param segment
	 * @param color
	 */
	public SurfaceOverlayModel generateSegmentMesh(CBoneSegment segment, Color color)
	{		
		// Meshes the segment at half resolution: the downsampled data covers XS/2 × YS/2 × ZS/2
		// cells at double the pixel size, so the extent in millimetres stays the same. For
		// example, 400 voxels at 0.2 mm become 200 cells at 0.4 mm, both 80 mm. The mesh becomes a
		// visible type-15 overlay, added to the view and to ActionController and registered as a
		// segment listener.
		MarchingCubes mc = new MarchingCubes(false, null);
	
		int threshold = this.m_surgeryUI.getRendThreshold();
		RxLogWriter.LOG.debug("Segment export as STL: Rend threshold set to " + threshold);
		short[][] temp = segment.getNormalizedAndDownsampledData(threshold);
		
			mc.GenerateSurface(
					temp, 
					(short)-4, 
					segment.getXS() / 2, 
					segment.getYS() / 2, 
					segment.getZS() / 2, 
					0, 
					segment.getXS() / 2, 
					0, 
					segment.getYS() / 2, 
					0, 
					segment.getZS() / 2, 
					(float) segment.getPixelSize_mm() *2, 
					(float) segment.getPixelSize_mm() *2, 
					(float) segment.getPixelSize_mm() *2);
			
			int[] indices = mc.getCopyOfIndices();
			Point3f[] vertices = mc.getCopyOfVertices();
			float[] vertices_f = new float[3*vertices.length];
			// Null vertices or normals leave zeros in the flat arrays, so positions stay aligned
			// with the indices.
			for (int i = 0; i < vertices.length; i++)
			{
				if (vertices[i] != null)
				{
					vertices_f[3*i] = vertices[i].x;
					vertices_f[3*i + 1] = vertices[i].y;
					vertices_f[3*i + 2] = vertices[i].z;
				}
			}
			Vector3f[] normals = RxNormalGenerator.generateNormals(vertices, indices);
			float[] normals_f = new float[3*normals.length];
			for (int i = 0; i < normals.length; i++)
			{
				if (normals[i] != null)
				{
					normals_f[3*i] = normals[i].x;
					normals_f[3*i + 1] = normals[i].y;
					normals_f[3*i + 2] = normals[i].z;
				}
			}	
				
			// Generate the SurfaceOverlay
			
			SurfaceOverlay surf = new SurfaceOverlay();
			surf.setOverlayType(15);
			surf.setModel("Segment");
			surf.setColor(color.getRGB());
			
			CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
			// The overlay gets a new ID, and an image ID only when the segment is saved.
			csurf.setId(SurgeryOperators.getNewId());
			
			csurf.setVertices(vertices);
			csurf.setVerticesF(vertices_f);
			csurf.setNormalsF(normals_f);
			csurf.setAllIndices(indices);
			csurf.setVisible(true);
			csurf.setBelongsToRoot(false);
			
			// Set image id if possible
			try {
				if(segment.getImageID() > 0)
				{
					csurf.setImageID(segment.getImageID());
				}
			} catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}
			
			SurfaceOverlayModel surfModel = m_RendererPanel.addSurfaceOverlayModelToView(segment, csurf, false, false);
			
			this.m_ActionController.addSurfaceOverlay(surfModel, false);
			
			surfModel.getBranchGroup_SurgeryVolumeRend();
			
			surfModel.updateSurgeryTransform(segment);
			
			segment.addListenerObject(surfModel);
			
			return surfModel;
	}
	
	/**
	 * Removes the type-15 meshes of every segment returned by getChildSegmentsRecursively(true).
	 * Each segment's models are collected first, so the listener collection is not changed while
	 * it is iterated.
	 */
	public void removeSegmentSurfaceOverlayModels()
	{		
		ArrayList<CBoneSegment> childSegments = this.getRootSegment().getChildSegmentsRecursively(true);
		
		for (CBoneSegment segment : childSegments)
		{
			LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
			
			for(ISegmentChangeListener listener : segment.getListenerObjects())
			{
				if(listener instanceof SurfaceOverlayModel)
				{
					SurfaceOverlayModel som = (SurfaceOverlayModel)listener;
					if(som.getSurfaceOverlay().getType() == 15)
					{
						oldSomIdList.add(som);
					}
				}
			}
			
			for (SurfaceOverlayModel oldSom : oldSomIdList)
			{
				segment.removeListenerObject(oldSom);
				
				// Remove the surface overlay from ActionController
				m_ActionController.removeSurfaceOverlay(oldSom, true);
			}
		}
	}
	
	/**
	 * Recreates those meshes for segments whose raw data is loaded. It adds a new model per
	 * segment without removing old ones, which is what removeSegmentSurfaceOverlayModels does.
	 */
	public void regenerateSegmentSurfaceOverlayModels()
	{
		ArrayList<CBoneSegment> childSegments = this.getRootSegment().getChildSegmentsRecursively(true);
		
		for (CBoneSegment segment : childSegments)
		{
			if(segment.getRawData() != null) // The segment must be loaded
			{
				this.generateSegmentMesh(segment, this.getBoneSegmentDefaultColor(segment.getType()));
			}
		}
	}
    
    /**
     * Cyan for types 7, 12 and 15, magenta for 4, 5, 6, 8, 9, 10 and 20, and light grey otherwise.
     */
    private Color getBoneSegmentDefaultColor(int type)
    {
    	Color color = Color.LIGHT_GRAY;
    	if ( (type == 7) ||
    	     (type == 12) ||
    	     (type == 15) ) {
            color = Color.CYAN;
    	}
    	if ( (type == 8) ||
    	     (type == 9) ||
    	     (type == 10) ||
    	     (type == 4) ||
    	     (type == 5) ||
    	     (type == 6) ||
    	     (type == 20) ) {
            color = Color.MAGENTA;
    	}
    	
    	return color;
    }
	
	public void setTransparency(int value)
	{
		m_Transparency = value;
	}
	
	public int getTransparency()
	{
		return m_Transparency;
	}
}
