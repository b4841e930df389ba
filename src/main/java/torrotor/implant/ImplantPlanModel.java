/*
 * Holds the planning state that the 2D and 3D views of one image share: implant, surface overlay
 * and nerve models keyed by integer id, caches of voxel bytes and STL shapes, and the single
 * object the user has activated. Implant edits write the current implant back to the
 * ImageController, rerun implant-to-implant and implant-to-nerve collision checks, and then fire a
 * numbered model change event. Overlay and nerve edits follow the same pattern with fewer checks
 * or none. Slice events empty the 2D caches of the views they affect before refiring. The
 * projection methods turn every model into 2D outlines and control point projections for the
 * axial, panoramic, cross-section and explorer views.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.implant.IImplantStateNotifier;
import belsatec.res.ResBase;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SurfaceOverlay;

/**
 * Listens for slice and action-mode events to empty view caches, and answers the implant state
 * notifier by reporting the current implant and overlay. Every change reaches the views through
 * fireModelChangeEvent, inherited from OverlayPlanModel, which takes a numeric event id and
 * sometimes a view key.
 */
public class ImplantPlanModel extends OverlayPlanModel implements
		SliceChangeListener, ActionModeChangeListener, IImplantStateNotifier {
	
	/**
	 * Implant-like models by id, including generic crowns and the placeholder implants that carry
	 * abutments from addAllAbutments. resetData swaps in the map the controller returns, so a map
	 * obtained earlier from getImplantModels no longer reflects later changes.
	 */
	private HashMap<Integer, ImplantModel> m_Implants;
	/**
	 * Holds active and inactive overlays alike. Most readers go through
	 * getActiveSurfaceOverlaysOnly, which keeps only overlays whose CSurfaceOverlay reports
	 * isActive. Unlike the implant and nerve getters, getSurfaceOverlayModels hands out a filtered
	 * copy, not this map.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays;
	/**
	 * A nerve being drawn goes into this map as soon as drawing starts, before it has any control
	 * points. It is removed again if drawing ends, or the edit mode is left, while it has fewer
	 * than two points.
	 */
	private HashMap<Integer, SplineModel> m_Nerves;
	private Hashtable<String, byte[]> m_VoxCache; // cache for voxel files, key geometry path and file name
	private HashMap<String, Shape3D> m_Shape3DCache; // cache for stl shapes, key geometry path and file name
	private HashMap<String, Shape3D> m_Shape3DCacheSurgery; // cache for surgery stl shapes, key geometry path and file name
	/**
	 * Built on the first call to getGenericSTLVertices. While loading fails it stays null, so each
	 * later call tries again.
	 */
	private STLObjectJ3D m_GenericImplantObj3D; // we only need one instance of this
	/**
	 * After any activate call at most one of the current implant and the current surface overlay
	 * is set, because each activate method clears the other.
	 */
	private ImplantModel m_CurrentImplant;
	private SurfaceOverlayModel m_CurrentSurfaceOverlay;
	/**
	 * Set while a nerve is drawn or edited. It can stay set after drawing finishes, when
	 * m_CurrentId is already back at -1.
	 */
	private SplineModel m_CurrentNerve;
	/**
	 * Holds -1 when nothing is current. An implant activated through its sleeve or abutment still
	 * stores the implant's id. The projection methods compare this value with map keys to decide
	 * which 2D shape is drawn as activated.
	 */
	private int m_CurrentId;
	/**
	 * Together with m_ImplantEditing, this flag selects the object that move() and setName() act
	 * on. The activate methods set the two flags to opposite values.
	 */
	private boolean m_NerveEditing;
	private boolean m_ImplantEditing;
	/**
	 * deActivateObject and deActivateAllButImplantObjects do nothing while this is false, so
	 * current-object fields that were set without activation survive them.
	 */
	private boolean m_ObjectActivated;
	/**
	 * These display settings are kept so that implants created later by addImplant, or reloaded by
	 * resetData, get the same extension and safety-area visibility as the existing ones.
	 */
	private boolean m_ShowImplantExtension;
	private boolean m_ShowImplantSafetyArea;
	/**
	 * When true, new implant and nerve points are rotated with the linked orientation of the
	 * panoramic cube instead of its own rotation. The axial and cross-section projections then use
	 * that linked orientation too. While the flag is on, the linked orientation is detached from
	 * the panoramic cube.
	 */
	private boolean m_CentricMode;

	private double m_SafetyDistImplantToNerve; //Distance in millimeters at which a nerve is considered to enter an implant's safe area
	private double m_SafetyDistImplantToImplant; //The distance in millimeters at which two implants are considered to collide
	private double m_ImplantExtensionLength;
	private double m_ImplantExtensionDiameter;
	private Color m_DefaultNerveColor;
	private Color m_DefaultEndoNerveColor;
	private float m_DefaultNerveDiameter;
	private float m_DefaultEndoNerveDiameter;
	private ImageController m_ImageController;
	private CubeOrientation m_PanOrientation;
	private CrossCubeOrientation m_ExplorerOrientation;

	/**
	 * When false, the STL plane, pro-model and axial STL projections return empty vectors without
	 * touching any overlay.
	 */
	private boolean m_RenderingEnabled;
	/**
	 * Both collision checks share this one dialog. Each check rewrites the header before showing
	 * it, and neither shows it while it is already visible.
	 */
	private FadingInfoDialog m_CollisionDlg;

	/**
	 * The field defaults are set first. The safety distances, extension sizes and default nerve
	 * colour are then overwritten with the controller's values, while the nerve diameters and the
	 * endo nerve colour keep their literal defaults. The controller must return at least one
	 * panoramic and one explorer orientation, because element 0 of each array is taken and an
	 * empty array throws ArrayIndexOutOfBoundsException.
	 */
	public ImplantPlanModel(ImageController imageController, boolean renderingEnabled ) {
		m_Implants = new HashMap<Integer, ImplantModel> ();
		m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel> ();
		m_Nerves = new HashMap<Integer, SplineModel> ();
		m_VoxCache = new Hashtable<String, byte[]> ();
		m_Shape3DCache = new HashMap<String, Shape3D> ();
		m_Shape3DCacheSurgery = new HashMap<String, Shape3D> ();
		m_GenericImplantObj3D = null;

		m_CurrentImplant = null;
		m_CurrentSurfaceOverlay = null;
		m_CurrentNerve = null;
		m_CurrentId = -1;
		m_NerveEditing = false;
		m_ImplantEditing = false;
		m_ObjectActivated = false;
		m_ShowImplantExtension = false;
		m_ShowImplantSafetyArea = false;
		m_CentricMode = false;
		m_SafetyDistImplantToNerve = 6.0;
		m_SafetyDistImplantToImplant = 3.0;
		m_ImplantExtensionLength = 0.0;
		m_ImplantExtensionDiameter = 0.0;
		m_DefaultNerveColor = Color.RED;
		m_DefaultEndoNerveColor = Color.ORANGE;
		m_DefaultNerveDiameter = 1.5f;
		m_DefaultEndoNerveDiameter = 0.5f;
		m_ImageController = imageController;

		CubeOrientation[] orients = m_ImageController.getPanoramicOrientations();
		m_PanOrientation = orients[0];
		CrossCubeOrientation [] crossOrients = m_ImageController.getExplorerOrientations();
		m_ExplorerOrientation = crossOrients[0];
		m_RenderingEnabled = renderingEnabled;
		
		// These calls replace the literal 3.0 and 6.0 assigned above, so those values apply only
		// until this point.
		m_SafetyDistImplantToImplant = m_ImageController.getSafetyDistanceImplantToImplant();
		m_SafetyDistImplantToNerve = m_ImageController.getSafetyDistanceImplantToNerve();
		m_ImplantExtensionLength = m_ImageController.getImplantExtensionLength();
		m_ImplantExtensionDiameter = m_ImageController.getImplantExtensionDiameter();
		m_DefaultNerveColor = m_ImageController.getDefaultNerveColor();

		// The dialog is parented to the controller's frame and starts with the implant-to-implant
		// texts. checkCollisionsImplantToNerve swaps them when it shows the dialog.
		m_CollisionDlg = new FadingInfoDialog( imageController.getFrame(), ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION, ResImg3D.MSG_COLLISION_ADVICE );
	}
	
	// ActionModeChangeListener
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The event ids are matched as raw numbers. Ids 32, 27 and 38 end any implant or nerve
		// editing. Ids 79 and 81 push the extension and safety-area flags to every implant. Id 93
		// switches centric mode. All other ids are ignored.
		int id = event.getID();
		boolean on = event.on();

		switch( id ) {
		case 32:
		case 27:
		case 38:
			// A nerve still being drawn with fewer than two control points is dropped from the map
			// here, the same rule setNerveDrawing(false) applies. In either case the nerve map is
			// written back to the controller.
			m_NerveEditing = false;
			m_ImplantEditing = false;
			m_NerveEditing = false;
			if ( m_CurrentNerve != null ) {
				if(( m_CurrentNerve.getCtrlPointCnt() < 2 ) ) {
					m_Nerves.remove( new Integer( m_CurrentId ) );
					m_CurrentNerve = null;
					m_CurrentId = -1;
				}
				m_ImageController.setNerves(m_Nerves);
			}
			// Id 38 keeps the current implant selected and clears only the overlay and nerve
			// selection. The other two ids clear everything.
			if ( id != 38 )
				deActivateObject();
			else
				deActivateAllButImplantObjects();
			break;
		case 79:
			// The flag is stored so that implants added later receive the same setting through
			// addImplant and resetData.
			m_ShowImplantExtension = on;
			for ( ImplantModel implant : m_Implants.values() ) {
				implant.showExtension(on);
			}
			break;
		case 81:
			m_ShowImplantSafetyArea = on;
			for ( ImplantModel implant : m_Implants.values() ) {
				implant.showSafetyArea( on );
			}
			break;
		case 93:
			// Acting only on a real change keeps repeated events from calling cubeTurned again.
			// Leaving centric mode reattaches the linked orientation and calls cubeTurned(true),
			// so the dependent views follow the panoramic cube again.
			if ( on != m_CentricMode ) {
				m_CentricMode = on;
				m_PanOrientation.setLinkedCubeOrientationAttached( !m_CentricMode );
				if ( !m_CentricMode )
					m_PanOrientation.cubeTurned(true);
			}
			break;
		}
	}
	
	@Override
	public void sliceChangePerformed( SliceChangeEvent event ) {
		// Each group of slice ids empties only the 2D caches of the views it affects, using the
		// keys "PP", "CP", "CC" and "TC", and then fires event 12 for each of those keys. The
		// flushing groups other than 19 and 27 act only when changeOn is false, so a change still
		// in progress neither empties caches nor notifies listeners. Ids 2, 12, 0, 1, 45 and 31
		// refire without emptying anything.
		int id = event.getID();
		String key;
		boolean changeOn = event.getChangeState();
		switch( id ) {
		case 5:
		case 16:
		case 6:
		case 40:
			if( !changeOn ) {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptyCache( "PP" );
					nerve.emptyCache( "CP" );
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.empty2DCache( "PP" );
					implant.empty2DCache( "CP" );
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.empty2DCache( "PP" );
					implant.empty2DCache( "CP" );
				}
				fireModelChangeEvent(12, "PP", changeOn);
				fireModelChangeEvent(12, "CP", changeOn);
			}
			break;
		// Id 17 widens the flush of the first group to the "CC" caches and the TMJ cross-section
		// caches, and notifies four view keys.
		case 17:
			if( !changeOn ) {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptyCache( "PP" );
					nerve.emptyCache( "CP" );
					nerve.emptyCache( "CC" );
					nerve.emptyTMJCrossSecCache();
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.empty2DCache( "PP" );
					implant.empty2DCache( "CP" );
					implant.empty2DCache( "CC" );
					implant.emptyTMJCrossSec2DCache();
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.empty2DCache( "PP" );
					implant.empty2DCache( "CP" );
					implant.empty2DCache( "CC" );
					implant.emptyTMJCrossSec2DCache();
				}
				fireModelChangeEvent(12, "PP", changeOn);
				fireModelChangeEvent(12, "CP", changeOn);
				fireModelChangeEvent(12, "CC", changeOn);
				fireModelChangeEvent(12, "TC", changeOn);
			}
			break;
		// Id 4 affects only the "CC" caches, of nerves, implants and overlays.
		case 4:
			if( !changeOn ) {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptyCache( "CC" );
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.empty2DCache( "CC" );
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.empty2DCache( "CC" );
				}
				fireModelChangeEvent(12, "CC", changeOn);
			}
			break;
		// Ids 33 and 35 touch only the TMJ cross-section caches of implants and overlays; nerve
		// caches are left as they are.
		case 33:
		case 35:
			if ( !changeOn ) {
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.emptyTMJCrossSec2DCache();
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.emptyTMJCrossSec2DCache();
				}
				fireModelChangeEvent(12, "TC", changeOn);
			}
			break;
		// The event's key chooses the cache family. Explorer keys empty the explorer caches and
		// surgery keys the surgery caches; any other key empties every cache except the explorer
		// ones. Unlike the groups above, this branch runs and fires whatever the value of
		// changeOn.
		case 19:
		case 27:
			key = event.getKey();
			if ( Constant3D.keyOfExplorer(key) ) {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptyExplorerCache();
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.emptyExplorer2DCache();
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.emptyExplorer2DCache();
				}
			} else if ( Constant3D.keyOfSurgery(key) ) {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptySurgeryCache();
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.emptySurgeryCache();
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.emptySurgeryCache();
				}
			} else {
				for ( SplineModel nerve : m_Nerves.values() ) {
					nerve.emptyButExplorerCache();
				}
				for ( ImplantModel implant : m_Implants.values() ) {
					implant.emptyButExplorer2DCache();
				}
				for ( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
					implant.emptyButExplorer2DCache();
				}
			}
			fireModelChangeEvent( 12, key, changeOn );
			break;
		// These ids refire for the event's own key without emptying any cache.
		case 2:
		case 12:
			fireModelChangeEvent(12, event.getKey(), changeOn );
			break;
		case 0:
			fireModelChangeEvent(12, "PP", changeOn);
			fireModelChangeEvent(12, "CP", changeOn);
			break;
		case 1:
		case 45:
			fireModelChangeEvent(12, "CC", changeOn);
			break;
		case 31:
			fireModelChangeEvent( 12, "TC", changeOn );
			break;
		}
	}


	/**
	 * New empty maps replace the old ones instead of clearing them, so a map handed out earlier
	 * keeps its contents. The STL shape caches, the generic implant object and the current-object
	 * fields are left as they are.
	 */
	public void clearData() {
		m_Implants = new HashMap<Integer, ImplantModel> ();
		m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel> ();
		m_Nerves = new HashMap<Integer, SplineModel> ();
		m_VoxCache = new Hashtable<String, byte[]> ();

		fireModelChanges();
	}

	public void clearSurfaceOverlaysData() {
		m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel> ();
		fireModelChanges();
	}

	/**
	 * The given map itself is stored, and no event is fired here.
	 */
	public void setSurfaceOverlays( HashMap<Integer, SurfaceOverlayModel> surfaceOverlays ) {
		m_SurfaceOverlays = surfaceOverlays;
	}
	
	//Updates the export coordinates of all surface overlays
	public void onExport(boolean uniteTeeth){
		// Inactive overlays are included. onExportDone later sets the export coordinates of every
		// overlay back to null.
		for (SurfaceOverlayModel model: m_SurfaceOverlays.values())
			model.updateExportCoordinates(uniteTeeth);
	}
	
	public void onExportDone(){
		for (SurfaceOverlayModel model: m_SurfaceOverlays.values())
			model.getSurfaceOverlay().setExportCoords(null);
	}


	/**
	 * Reloads implants, nerves and overlays from the controller and links each model back to this
	 * plan, reapplying the current extension, safety-area and safety-distance settings to the
	 * implants. The selection is cleared before the collision checks run. The checks pass false,
	 * so reloading a plan never opens the collision dialog. Events 10 and 1 fire before the
	 * overlays are loaded, and event 3 fires after.
	 */
	public void resetData() {
		m_Implants = m_ImageController.getImplants();
		for (ImplantModel model : m_Implants.values())
		{
			model.setImplantPlanModel(this);
			model.updateVoxelFile();
			model.showExtension(m_ShowImplantExtension);
			model.showSafetyArea(m_ShowImplantSafetyArea);
			model.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
			model.setExtensionLength_mm(m_ImplantExtensionLength);
			model.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
			model.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		}
		m_Nerves = m_ImageController.getNerves();

		m_CurrentId = -1;
		m_CurrentImplant = null;
		m_CurrentSurfaceOverlay = null;
		m_CurrentNerve = null;
		checkCollisionsImplantToImplant(false);
		checkCollisionsImplantToNerve(false);
		
		fireModelChangeEvent(10);
		fireModelChangeEvent(1);
		
		m_SurfaceOverlays = m_ImageController.getSurfaceOverlays();
		for (SurfaceOverlayModel model : m_SurfaceOverlays.values())
		{
			model.setImplantPlanModel( this );
			model.updateVoxelFile();
		}
		
		// STL models stored in the image attributes are converted into overlay models. Each gets a
		// fresh id from getNewId and is registered both here and with the controller.
		Vector<SurfaceOverlayModel> convertedSTLImplants = m_ImageController.convertCImageAttributeStoredSTLModels( m_PanOrientation );
		for ( SurfaceOverlayModel model : convertedSTLImplants ) {
			int id = getNewId();
			model.setImplantPlanModel(this);
			model.updateVoxelFile();
			model.setId( id );
			m_SurfaceOverlays.put( id, model );
			m_ImageController.addSurfaceOverlay( model );
		}
		
		fireModelChangeEvent(3);
	}

	/**
	 * Fires the same three events as resetData, in the same order, without reloading anything.
	 */
	public void fireModelChanges(){
		fireModelChangeEvent(10);
		fireModelChangeEvent(1);
		fireModelChangeEvent(3);
	}
	/**
	 * The cache key is the geometry path together with the STL file name. Hashtable rejects null
	 * keys, hence the early return for a null name. A failed load is not cached and is retried on
	 * the next call.
	 */
	public byte[] getVoxBytes( String geometryPath, String stlFile ) {
		if ( m_VoxCache == null || stlFile == null )
			return null;

		// The NUL separator keeps distinct pairs apart. Path "ab" with file "c" gives "ab\0c", and
		// path "a" with file "bc" gives "a\0bc", where plain concatenation would give "abc" for
		// both. A null geometryPath becomes the text "null".
		String cacheKey = geometryPath + '\0' + stlFile;
		if ( m_VoxCache.containsKey( cacheKey ) ) {
			return m_VoxCache.get( cacheKey );
		}

		String voxFile = m_ImageController.getVoxFile( geometryPath, stlFile );
		// The controller maps the pair to a voxel file path, which is read as a crypted file into
		// a byte array. A null result is returned as it is and is not cached.
		byte[] voxBytes = Obfuscator.getCryptedFileAsByteArray( voxFile );

		if ( voxBytes != null) {
			m_VoxCache.put( cacheKey, voxBytes );
		}

		return voxBytes;
	}

	/**
	 * Uses a fixed key with no separator, so it cannot clash with the keys built in getVoxBytes,
	 * which always contain a NUL character. The bytes come from the generic resources, not from
	 * the controller.
	 */
	public byte[] getGenericVoxBytes() {
		if ( m_VoxCache.containsKey( "generic_implant.voxo" ) ) {
			return m_VoxCache.get( "generic_implant.voxo" );
		}

		byte[] voxBytes = ResBase.getGenericPath( "generic_implant.voxo" );

		if ( voxBytes != null) {
			m_VoxCache.put( "generic_implant.voxo", voxBytes );
		}

		return voxBytes;
	}

	/**
	 * Only the regular shape cache is exposed; shapes loaded for surgery surfaces are not
	 * included.
	 */
	public Collection<Shape3D> getSTLShapes(){
		return m_Shape3DCache.values();
	}

	public boolean setSurfaceOverlayShape( SurfaceOverlayModel surf ) {
		return m_ImageController.setSurfaceOverlayShape( surf );
	}

	public boolean setSurfaceOverlayShape( SurfaceOverlayModel surf, double pixelSize, int zSize ) {
		return m_ImageController.setSurfaceOverlayShape( surf, pixelSize, zSize );
	}
	
	/**
	 * Surgery surfaces use their own cache, so the same file can be held twice, once per cache. A
	 * cached shape is returned whatever colour is passed; the colour applies only when the file is
	 * first loaded. Files whose trimmed name ends in .STLO, in any letter case, are read as
	 * crypted bytes, and all others are read directly from the path. A failed load or a null file
	 * name is not cached, so a later call tries again.
	 */
	public Shape3D getSTLShape( String geometryPath, String file, Color color, boolean isSurgerySurface ) {
		Shape3D shape = null;
		HashMap<String, Shape3D> shape3DCache = m_Shape3DCache; 
		if( isSurgerySurface )
			shape3DCache = m_Shape3DCacheSurgery;

		String cacheKey = geometryPath + '\0' + file;
		if ( shape3DCache.containsKey( cacheKey ) ){
			shape = shape3DCache.get( cacheKey );
		} else {
			String fileName = m_ImageController.getStlFile( geometryPath, file );
			if ( fileName == null ) {
				shape = null;
			} else if ( fileName.trim().toUpperCase().endsWith( ".STLO" ) ){
				byte[] stlBytes = Obfuscator.getCryptedFileAsByteArray( fileName );
				if ( stlBytes != null ) {
					STLObjectJ3D stlo = new STLObjectJ3D( stlBytes, color );
					shape = stlo.getShape( false, false, false, false );
					shape3DCache.put( cacheKey, shape );
				} else {
					String errMsg = "CubeRenderer:getStlShape() - Failed to load geometry " + fileName;
					RxLogWriter.LOG.info( errMsg, true );
					RxLogWriter.LOG.error( errMsg );
					shape = null;
				}
			} else {
				STLObjectJ3D stlo = new STLObjectJ3D( fileName, color );
				shape = stlo.getShape();
				shape3DCache.put( cacheKey, shape );
			}
		}

		return shape;
	}

	/**
	 * The generic implant is loaded once and the object is kept. A failure is logged at info and
	 * error level, and the method returns null.
	 */
	public Point3d[] getGenericSTLVertices() {
		if ( m_GenericImplantObj3D != null )
			return m_GenericImplantObj3D.getVertices();

		byte[] stlBytes = ResBase.getGenericPath( "generic_implant.stlo" );

		if ( stlBytes != null ) {
			m_GenericImplantObj3D = new STLObjectJ3D( stlBytes );
			return m_GenericImplantObj3D.getVertices();
		} else {
			String errMsg = "CubeRenderer:getGenericSTLVertices() - Failed to load generic vertices generic_implant.stlo";
			RxLogWriter.LOG.info( errMsg, true );
			RxLogWriter.LOG.error( errMsg );
		}

		return null;
	}

	public int getCurrentId() {
		return m_CurrentId;
	}

	/**
	 * True when either an implant or a surface overlay is current; a current nerve does not count.
	 */
	public boolean isOverlayActivated() {
		return surfaceOverlayActivated() || implantActivated();
	}
	
	public boolean surfaceOverlayActivated() {
		if ( m_CurrentSurfaceOverlay != null )
			return true;
		return false;
	}
	
	public boolean surfaceOverlayActivated( int id ) {
		if ( m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.getId() == id )
			return true;
		return false;
	}
	
	public boolean segmentedToothActivated() {
		if ( m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth() )
			return true;
		return false;
	}

	public boolean implantActivated() {
		if ( m_CurrentImplant != null )
			return true;
		return false;
	}

	public boolean implantActivated( int id ) {
		if ( m_CurrentImplant != null && m_CurrentImplant.getId() == id ) {
			return true;
		}
		return false;
	}

	@Override
	public CImplant getCurrentImplant() {
		if ( m_CurrentImplant != null )
			return m_CurrentImplant.getImplant();
		return null;
	}

	@Override
	public CSurfaceOverlay getCurrentSurfaceOverlay() {
		if ( m_CurrentSurfaceOverlay != null )
			return m_CurrentSurfaceOverlay.getSurfaceOverlay();
		return null;
	}

	public AbutmentModel getCurrentAbutmentModel() {
		if ( m_CurrentImplant != null )
			return m_CurrentImplant.getAbutmentModel();
		return null;
	}

	public IVoxelSource getAbutmentVoxelSource() {
		AbutmentModel abutmentModel = getCurrentAbutmentModel();
		if( abutmentModel != null )
			return abutmentModel.getVoxelSource();
		else
			return null;
	}

	/**
	 * Reports 1 whenever any implant model is current and -1 otherwise, without looking at the
	 * implant itself.
	 */
	@Override
	public int getImplantType() {
		if ( m_CurrentImplant != null )
			return 1;
		else
			return -1;
	}

	public ImplantModel getCurrentImplantModel() {
		return m_CurrentImplant;
	}

	public SurfaceOverlayModel getCurrentSurfaceOverlayModel() {
		return m_CurrentSurfaceOverlay;
	}
	
	public OverlayModel getCurrentModel() {
		if ( m_CurrentImplant != null )
			return m_CurrentImplant;
		if ( m_CurrentSurfaceOverlay != null )
			return m_CurrentSurfaceOverlay;
		return null;
	}
	
	public SplineModel getCurrentNerve() {
		return m_CurrentNerve;
	}

	public HashMap<Integer, SplineModel> getNerves() {
		return m_Nerves;
	}

	public HashMap<Integer, ImplantModel> getImplantModels() {
		return m_Implants;
	}

	/**
	 * Returns a new map holding only the active overlays, unlike getNerves and getImplantModels,
	 * which return the live maps.
	 */
	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
		return getActiveSurfaceOverlaysOnly();
	}

	/**
	 * Remaps each overlay whose old id appears in the given map to the id of its replacement
	 * SurfaceOverlay. Matching models are gathered first and moved in a second loop, because
	 * removing and inserting keys of m_SurfaceOverlays while iterating its keySet would throw
	 * ConcurrentModificationException. For example, a model under key 5, with 5 mapped to an
	 * overlay whose id is 12, ends up under key 12 holding the new overlay data. Ids not present
	 * in m_SurfaceOverlays are ignored.
	 */
	public void replaceSavedSurfaceOverlayIDs( HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter ){
		if (( surfIdsBeforeAfter != null ) && ( !surfIdsBeforeAfter.isEmpty() )) {
			HashMap<Integer, SurfaceOverlayModel> modelsToRemap = new HashMap<Integer, SurfaceOverlayModel>();
			for ( Integer id: m_SurfaceOverlays.keySet() ) {
				if ( surfIdsBeforeAfter.containsKey(id) ) {
					SurfaceOverlayModel som = m_SurfaceOverlays.get(id);
					modelsToRemap.put( id, som );
				}
			}
			
			int updated = 0;
			for( Integer oldId: modelsToRemap.keySet() ) {
				SurfaceOverlayModel som = modelsToRemap.get(oldId);
				if ( surfIdsBeforeAfter.containsKey(oldId) ) {
					SurfaceOverlay newSurf = surfIdsBeforeAfter.get(oldId);
					int newId = newSurf.getSurfaceOverlayID();
					m_SurfaceOverlays.remove(oldId);
					som.getSurfaceOverlay().setSurfaceOverlay(newSurf);
					som.resetIds();
					m_SurfaceOverlays.put(newId, som);
					updated++;
				}
			}
			RxLogWriter.LOG.debug("replaceSavedSurfaceOverlayIDs updated IDs: " + updated);
			fireModelChangeEvent(3);
		} else {
			RxLogWriter.LOG.debug("replaceSavedSurfaceOverlayIDs updated no IDs as the list was empty");
		}
	}

	/**
	 * Crowns and other models in the map whose isImplant is false do not count.
	 */
	public boolean hasImplants() {
		for ( ImplantModel model : m_Implants.values() ) {
			if ( model.isImplant() )
				return true;
		}
		return false;
	}

	public boolean hasIOScans() {
		for ( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isDentalModel() )
				return true;
		}
		return false;
	}

	public boolean hasSegmentedTeeth() {
		for ( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isSegmentedTooth() )
				return true;
		}
		return false;
	}

	/**
	 * Dental models and imported crowns count as fitted models; only active overlays are checked.
	 */
	public boolean hasFittedModels() {
		for ( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isDentalModel() || model.isImportedCrown() )
				return true;
		}
		return false;
	}

	public boolean hasSurgiGuides() {

		for ( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isSurgiGuide() )
				return true;
		}
		return false;
	}

	/**
	 * Implants are copied first and active overlays second, so an overlay that shares an id with
	 * an implant replaces the implant in the result.
	 */
	public HashMap<Integer, OverlayModel> getOverlayModels() {
		HashMap<Integer, OverlayModel> models = new HashMap<Integer, OverlayModel>();
		models.putAll( m_Implants  );
		models.putAll( getActiveSurfaceOverlaysOnly() );
		return models;
	}

	/**
	 * Delegates with no screw matrix and type -1, which leaves the new implant's type as it
	 * starts.
	 */
	public void addImplant( Point3d point1, double length, double diameter, Color color, boolean useCentricOrientation ) {
		addImplant( point1, length, diameter, color, useCentricOrientation, null, -1 );
	}
	
	/**
	 * Builds a vertical axis from point1 up to point1 plus length along z, optionally tilts it
	 * with a screw matrix, and rotates both ends from the view orientation into stored
	 * orientation. It then registers the implant with the controller and this map and makes it
	 * current. Length and diameter are in the same units as the point; copyCurrentImplant passes
	 * millimetres divided by the pixel size.
	 */
	public ImplantModel addImplant( Point3d point1, double length, double diameter, Color color, boolean useCentricOrientation, Matrix4d screwOrientMat, int type ) {
		Point3d rpoint1 = point1;
		Point3d rpoint2 = new Point3d( point1 );
		rpoint2.z += length;
		
		// With a screw matrix, the axis is first shifted down by a quarter of its length. rpoint2
		// is then turned by the matrix about rpoint1: translate so rpoint1 is the origin,
		// transform, translate back. For point1.z = 100 and length 40, the ends become z 90 and
		// 130, which are (0,0,0) and (0,0,40) after the first translation. rpoint1 is the caller's
		// point1 object, so this block changes it in place, and the later rotatePoint(point1)
		// calls see the shifted value.
		if(screwOrientMat!=null){//apply mat
			rpoint2.z = rpoint1.z + length - length/4.0;
			rpoint1.z =  rpoint1.z - length/4.0;
			
			Matrix4d pointTransMat1 = new Matrix4d();
			pointTransMat1.setIdentity();
			pointTransMat1.setTranslation(new Vector3d(rpoint1.x, rpoint1.y, rpoint1.z));
			
			Matrix4d translationInv = new Matrix4d(pointTransMat1);
			translationInv.invert();
			translationInv.transform(rpoint2);
			translationInv.transform(rpoint1);
			
			screwOrientMat.transform(rpoint2);
			
			Matrix4d screwOrientInv = new Matrix4d(screwOrientMat);
			screwOrientInv.invert();
			screwOrientInv.transform(rpoint1);
			
			pointTransMat1.transform(rpoint2);
			pointTransMat1.transform(rpoint1);
		}
		
		// Centric placement needs the caller's flag, centric mode and a linked orientation.
		// Otherwise the panoramic rotation is used when one is set, and with neither the points
		// are stored as given.
		if ( useCentricOrientation && m_CentricMode && m_PanOrientation.hasLinkedOrientation() ) {
			// Centric View
			RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
			//// Implant will be drawn in xy-plane
			rpoint1 = matrix.rotatePoint( point1 );
			rpoint2 = matrix.rotatePoint( rpoint2 );

		} else {
			if ( m_PanOrientation.rotationSet() ) {
				RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
				//// Implant will be drawn in xy-plane
				rpoint1 = matrix.rotatePoint( point1 );
				rpoint2 = matrix.rotatePoint( rpoint2 );
			}
		}

		ImplantModel implant = new ImplantModel( m_ImageController.getImageID(), color, rpoint1, rpoint2, length, diameter, m_ImageController.getPixelSizeMM() );
		implant.setId( getNewId() );
		implant.setImplantPlanModel( this );
		implant.showExtension(m_ShowImplantExtension);
		implant.showSafetyArea(m_ShowImplantSafetyArea);
		implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
		implant.setExtensionLength_mm(m_ImplantExtensionLength);
		implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
		implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		implant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
		
		// A type of -1 keeps the type the new model starts with.
		if(type!=-1)
			implant.getImplant().setType(type);

		m_ImageController.addImplant( implant );

		// The selection is cleared and m_ObjectActivated reset before activateImplant, at the end,
		// makes the new implant current. The only selection change listeners see is therefore the
		// event from activateImplant.
		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		m_Implants.put( ID, implant );

		m_ObjectActivated = false;
		m_NerveEditing = false;
		m_ImplantEditing = true;

		// The implant-to-implant result is ignored; only a change in nerve collisions adds event
		// 14. Either check may open the collision dialog.
		checkCollisionsImplantToImplant(true);
		if ( checkCollisionsImplantToNerve(true) )
			fireModelChangeEvent(14);

		fireModelChangeEvent(1);
		activateImplant( implant.getId() );
		
		return implant;
	}

	/**
	 * Library implants are copied through the library overload, together with the sleeve library,
	 * the sleeve and the tooth number, which defaults to 0. Implants without a library are rebuilt
	 * from their size: a 10 mm length at 0.25 mm pixel size gives 40 voxels, and the display
	 * diameter is converted the same way. Nothing happens when no implant is current.
	 */
	public void copyCurrentImplant( Point3d point, boolean useCentricOrientation ) {
		if ( m_CurrentImplant != null ) {
			CImplantLib impLib = m_CurrentImplant.getCImplantLib();
			CImplant impl = m_CurrentImplant.getImplant();
			if ( impLib != null ) {
				CSleeveLib sleeveLib = null;
				CSleeve sleeve = null;
				if ( m_CurrentImplant.hasSleeve() ) {
					SleeveModel sleeveModel = m_CurrentImplant.getSleeveModel();
					sleeveLib = sleeveModel.getCSleeveLib();
					sleeve = sleeveModel.getSleeve();
				}
				int tooth = 0;
				if ( m_CurrentImplant != null && m_CurrentImplant.getImplant() != null && m_CurrentImplant.getImplant().getImplant() != null )
					tooth = m_CurrentImplant.getImplant().getImplant().getToothNumber();
				addImplant( point, impl, impLib, sleeve, sleeveLib, tooth, useCentricOrientation );
			} else {
				double pixelSize = getPixelSize();
				double length = m_CurrentImplant.getlength_mm() / pixelSize;
				double diam = m_CurrentImplant.getDisplayDiameter_mm() / pixelSize;
				Color color = m_CurrentImplant.getColor();
				addImplant( point, length, diam, color, useCentricOrientation );
			}
		}
	}

	/**
	 * Placement works as in the generic overload, but the length comes from the library in
	 * millimetres divided by the pixel size: 12 mm at 0.3 mm gives 40. Nothing is created without
	 * a library. The tooth number is not set for generic crowns, and the colour is copied from
	 * aImplant when one is given.
	 */
	public void addImplant( Point3d point1, CImplant aImplant, CImplantLib implantLib, CSleeve aSleeve, CSleeveLib sleeveLib, int toothNumber, boolean useCentricOrientation ) {
		if ( implantLib == null )
			return;

		Point3d rpoint1 = point1;
		Point3d rpoint2 = new Point3d( point1 );
		double length = implantLib.getLength() / m_ImageController.getPixelSizeMM();
		rpoint2.z += length;

		if ( useCentricOrientation && m_CentricMode && m_PanOrientation.hasLinkedOrientation() ) {

			RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
			//// Implant will be drawn in xy-plane
			rpoint1 = matrix.rotatePoint( point1 );
			rpoint2 = matrix.rotatePoint( rpoint2 );

		} else {
			if ( m_PanOrientation.rotationSet() ) {
				RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
				rpoint1 = matrix.rotatePoint( point1 );
				rpoint2 = matrix.rotatePoint( rpoint2 );
			}
		}

		ImplantModel implant = new ImplantModel( m_ImageController.getImageID(), implantLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM() );
		if ( !implant.getImplant().isGenericCrown() )
			implant.getImplant().getImplant().setToothNumber( toothNumber );
		implant.setId( getNewId() );
		implant.setImplantPlanModel( this );
		implant.showExtension(m_ShowImplantExtension);
		implant.showSafetyArea(m_ShowImplantSafetyArea);
		implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
		implant.setExtensionLength_mm(m_ImplantExtensionLength);
		implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
		implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		implant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );


		if ( aImplant != null ) {
			implant.getImplant().getImplant().setColor( aImplant.getImplant().getColor() );
		}

		// A sleeve is fitted only when the sleeve library offers at least one valid step for the
		// implant's catalog length plus drill tip length. The first step supplies both the implant
		// offset and the drill key height used to place the sleeve. With no valid step, the
		// implant is added without a sleeve.
		if ( sleeveLib != null ) {
			Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets( ( implantLib.getCatalogLength() + implantLib.getDrillTipLength()), false );
			SleeveModel newSleeveModel = null;
			if ( !offsets.isEmpty() ) {
				double implantOffset = offsets.get( 0 ).getOffset();
				double drillKeyHeight = offsets.get( 0 ).getDrillKeyHeight();
				LinkedList<Point3d> sleevePnts = implant.getSleeveCtrls( sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight );
				rpoint1 = sleevePnts.get( 0 );
				rpoint2 = sleevePnts.get( 1 );
				SleeveModel sleeve = new SleeveModel( sleeveLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM() );
				sleeve.setImplantSleeveOffsets( offsets, implant.getImplant().getCatalogLength(), implantLib.getDrillTipLength(), true );
				sleeve.setImplantPlanModel( this );
				sleeve.setId( getNewId() );
				sleeve.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

				// m_CurrentImplant is cleared only further down, so when copying, the new sleeve
				// still takes the colour of the source implant's sleeve.
				if ( m_CurrentImplant != null && m_CurrentImplant.getSleeveModel() != null )
					sleeve.setColor( m_CurrentImplant.getSleeveModel().getColor() );

				implant.setSleeve( sleeve );
				newSleeveModel = sleeve;
			}
			if ( newSleeveModel != null ) {
				newSleeveModel.setSleeveAttributes( sleeveLib.getSleeveAttributes() );
			}
			newSleeveModel = null;
		}
		// aSleeve contributes only its colour, and only when the new implant's CImplant reports a
		// sleeve.
		if ( aSleeve != null ) {
			if ( implant.getImplant() != null && implant.getImplant().getSleeve() != null )
				implant.getImplant().getSleeve().setColor( aSleeve.getColor() );
		}

		m_ImageController.addImplant( implant );

		m_CurrentImplant = null;
		m_CurrentId = -1;
		Integer ID = new Integer(implant.getId());
		m_Implants.put( ID, implant );

		m_ObjectActivated = false;
		m_NerveEditing = false;
		m_ImplantEditing = true;

		checkCollisionsImplantToImplant(true);

		if ( checkCollisionsImplantToNerve(true) )
			fireModelChangeEvent(14);

		fireModelChangeEvent(1);
		activateImplant( implant.getId() );
	}

	/**
	 * Ids below 1 are replaced with a fresh id, which is written back into the model. Unlike the
	 * addImplant overloads, this method does not register the model with the controller, check
	 * collisions or activate it; it clears the selection and always returns true.
	 */
	public boolean addImplantModel( ImplantModel implant ) {
		Integer ID = new Integer(implant.getId());
		if ( ID.intValue() < 1 ) {
			ID = getNewId();
			implant.setId( ID );
		}
		m_CurrentImplant = null;
		m_CurrentId = -1;
		m_Implants.put( ID, implant );

		m_ObjectActivated = false;
		m_NerveEditing = false;
		m_ImplantEditing = true;

		fireModelChangeEvent(1);

		return true;
	}
	
	/**
	 * The current implant supplies the abutment's two control points from the library's abutment
	 * length and implant overlap. The abutment takes its id from the same sequence as implants and
	 * is stored through the controller as part of the implant.
	 */
	public void addAbutment( CAbutmentLib abutmentLib ) {
		if ( m_CurrentImplant == null )
			return;

		LinkedList<Point3d> abutPnts = m_CurrentImplant.getAbutmentCtrls( abutmentLib.getAbutmentLength(), abutmentLib.getImplantOverlap() );

		Point3d rpoint1 = abutPnts.get( 0 );
		Point3d rpoint2 = abutPnts.get( 1 );

		AbutmentModel abutment = new AbutmentModel( m_ImageController.getImageID(), abutmentLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM() );
		abutment.setCtrlPnts( rpoint1, rpoint2 );
		abutment.setId( getNewId() );
		abutment.setImplantPlanModel( this );
		abutment.showExtension(m_ShowImplantExtension);
		abutment.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

		m_CurrentImplant.setAbutment( abutment );
		m_ImageController.updateImplant( m_CurrentImplant );

		fireModelChangeEvent(1);
	}
	
	/**
	 * Works like the library overload, but the model is built from an Abutment with its voxel data
	 * and the panoramic orientation.
	 */
	public void addAbutment( Abutment abutment, IVoxelSource abutmentData ) {
		if ( m_CurrentImplant == null )
			return;

		LinkedList<Point3d> abutPnts = m_CurrentImplant.getAbutmentCtrls( abutment.getAbutmentLength(), abutment.getImplantOverlap() );

		Point3d rpoint1 = abutPnts.get( 0 );
		Point3d rpoint2 = abutPnts.get( 1 );

		AbutmentModel abutmentModel = new AbutmentModel( abutment, abutmentData, rpoint1, rpoint2, m_ImageController.getPixelSizeMM(), m_PanOrientation );
		abutmentModel.setCtrlPnts( rpoint1, rpoint2 );
		abutmentModel.setId( getNewId() );
		abutmentModel.setImplantPlanModel( this );
		abutmentModel.showExtension(m_ShowImplantExtension);
		abutmentModel.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

		m_CurrentImplant.setAbutment( abutmentModel );
		m_ImageController.updateImplant( m_CurrentImplant );

		fireModelChangeEvent(1);
	}

	/**
	 * The model file is stored under a random UUID name, either from the given bytes or by copying
	 * the overlay's current original file, and the overlay is pointed at that copy. Geometry is
	 * loaded from the file only when vertices, indices or normals are missing or empty. The
	 * overlay returned by saveSurfaceOverlayBytes replaces cso, and its id becomes the map key.
	 */
	public SurfaceOverlayModel addSurfaceOverlay( CSurfaceOverlay cso, byte[] modelFileAsBytes, String fileSuffix ) {
		String path = null;
		if ( modelFileAsBytes != null ) {
			path = m_ImageController.saveOriginalFileBytes( modelFileAsBytes, UUID.randomUUID().toString(), fileSuffix );
		} else {
			path = m_ImageController.copyBinaryFile(cso.getSurfaceOverlay().getOriginalFile(), UUID.randomUUID().toString(), m_ImageController.getCImage(), fileSuffix );
		}
		cso.getSurfaceOverlay().setOriginalFile( path );
		if ( (cso.getVerticesF() == null || cso.getVerticesF().length < 1 ) || ( cso.getAllIndices() == null || cso.getAllIndices().length < 1) || ( cso.getNormalsF() == null || cso.getNormalsF().length < 1) ) {
			RxVersionConverter.loadCSurfaceOverlayFromOrigFile( cso, path, modelFileAsBytes );
		}
		
		
		cso = m_ImageController.saveSurfaceOverlayBytes( cso );
		if ( ( path == null ) || ( path.isEmpty()) )
			RxLogWriter.LOG.info( "Unexpected: could not determine original file path for model: " + cso.getId() );
		
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel( cso, m_ImageController.getPixelSizeMM() );
		surfModel.setImplantPlanModel( this );
		m_ImageController.setSurfaceOverlayShape( surfModel );

		if ( surfModel.isSurgiGuide() )
			surfModel.setLocked( true );

		surfModel.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

		int id = cso.getId();
		m_SurfaceOverlays.put( id, surfModel );
		m_ImageController.addSurfaceOverlay( surfModel );
		if ( cso.getSurfaceOverlay().getDataPosition() == 0 )
			checkDentalModelPosition();
		fireModelChangeEvent( 3 );
		
		return surfModel;
	}

	/**
	 * Throws IllegalArgumentException when vertices or indices are missing; normals are not
	 * checked. No file is copied and no geometry is loaded.
	 */
	public SurfaceOverlayModel addSurfaceOverlay( CSurfaceOverlay cso ) {
		if ( cso.getVerticesF() == null || cso.getAllIndices() == null ){
			throw new IllegalArgumentException();
		}

		cso = m_ImageController.saveSurfaceOverlayBytes( cso );

		SurfaceOverlayModel surfModel = new SurfaceOverlayModel( cso, m_ImageController.getPixelSizeMM() );
		surfModel.setImplantPlanModel( this );
		m_ImageController.setSurfaceOverlayShape( surfModel );

		if ( surfModel.isSurgiGuide() )
			surfModel.setLocked( true );

		surfModel.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

		int id = cso.getId();
		m_SurfaceOverlays.put( id, surfModel );
		m_ImageController.addSurfaceOverlay( surfModel );
		if ( cso.getSurfaceOverlay().getDataPosition() == 0 )
			checkDentalModelPosition();
		fireModelChangeEvent( 3 );
		
		return surfModel;
	}
	
	/**
	 * Counts the dental models among all stored overlays and acts only when there are exactly two.
	 * The one whose shape center has the larger z gets data position 1 and the other gets position
	 * 2; with equal z, the second one visited gets 1. With one, three or more dental models
	 * nothing changes.
	 */
	public void checkDentalModelPosition() {
		int numberOfDentalModels = 0;
		for ( Integer key : m_SurfaceOverlays.keySet() ) {
			if ( m_SurfaceOverlays.get( key ).getSurfaceOverlay().isDentalModel() )
				numberOfDentalModels++;

		}
		if ( numberOfDentalModels == 2 ) {
			RxLogWriter.LOG.error("numberOfDentalModels == 2");
			Integer key1 = new Integer( -1 );
			for ( Integer key : m_SurfaceOverlays.keySet() ) {
				if ( !m_SurfaceOverlays.get( key ).getSurfaceOverlay().isDentalModel() )
					continue;
				if ( key1.intValue() == -1 ) {
					key1 = key;
				} else {
					Point3d center1 = m_SurfaceOverlays.get( key1 ).getShapeCenter();
					Point3d center2 = m_SurfaceOverlays.get( key ).getShapeCenter();
					// For a first-visited center at z 120 and a second at z 80, the first gets
					// position 1 and the second position 2.
					if ( center1.z > center2.z ) {
						RxLogWriter.LOG.error("center1.z > center2.z");
						m_SurfaceOverlays.get( key1 ).setDataPosition( 1 );
						m_SurfaceOverlays.get( key ).setDataPosition( 2 );
					} else {
						RxLogWriter.LOG.error("center1.z < center2.z");
						m_SurfaceOverlays.get( key1 ).setDataPosition( 2 );
						m_SurfaceOverlays.get( key ).setDataPosition( 1 );
					}
				}
			}
		}

	}

	/**
	 * Puts the model under its own id, replacing any entry already there; the controller is not
	 * called.
	 */
	public boolean addSurfaceOverlay(SurfaceOverlayModel som, boolean refreshListeners) {
		m_SurfaceOverlays.put(som.getId(), som);
		if(refreshListeners)
			fireModelChangeEvent( 3 );
		return true;
	}
	public void fireModelsChangedEvent(){
		fireModelChangeEvent( 3 );
	}

	/**
	 * Only this map changes; the controller is not called.
	 */
	public boolean removeSurfaceOverlay(int id) {
		m_SurfaceOverlays.remove(Integer.valueOf(id));
		fireModelChangeEvent( 3 );
		return true;
	}

	/**
	 * Finds the key by equals rather than by id and stops at the first match; when nothing
	 * matches, the map is left as it is. Returns true in every case.
	 */
	public boolean removeSurfaceOverlay(SurfaceOverlayModel som, boolean refreshListeners) {
		int keyFinal = -1;
		for( int key : m_SurfaceOverlays.keySet() ) {
			SurfaceOverlayModel mod = m_SurfaceOverlays.get( key );
			if ( mod.equals( som ) ) {
				keyFinal = key;
				break;
			}
		}
		if ( keyFinal > -1 )
			m_SurfaceOverlays.remove( Integer.valueOf( keyFinal ) );
		
		if(refreshListeners)
			fireModelChangeEvent( 3 );
		return true;
	}

	/**
	 * Among the active overlays, keeps whichever model isAddedLaterComparedTo ranks above the
	 * current pick. Returns null when no overlay is active.
	 */
	public SurfaceOverlayModel getLastSurfaceOverlay() {
		SurfaceOverlayModel lastModel = null;
		for ( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( lastModel == null || model.isAddedLaterComparedTo(lastModel) )
				lastModel = model;
		}
		return lastModel;
	}

	public void fittingMatrixToPostOpOcclusionChanged() {
		fireModelChangeEvent( 43 );
	}

	/**
	 * Collects the model names of the active segmented teeth, in the map's iteration order.
	 */
	public Vector<String> getSegmentedToothModels() {
		Vector<String> models = new Vector<String>();
		for ( SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values() ) {
			if( implant.isSegmentedTooth() ) {
				models.add( implant.getSurfaceOverlay().getSurfaceOverlay().getModel() );
			}
		}
		return models;
	}

	/**
	 * Activation is set together with editing, so turning editing off also makes a later
	 * deActivateObject call do nothing.
	 */
	public void setImplantEditing( boolean on ) {
		m_ImplantEditing = on;
		m_ObjectActivated = on;
	}

	/**
	 * Starting clears the selection, reloads the nerve map from the controller and inserts an
	 * empty nerve under a new id, using the endo diameter and colour for endo nerves. Stopping
	 * drops a nerve with fewer than two points. Otherwise it keeps the nerve as m_CurrentNerve,
	 * resets the id to -1 and, for endo nerves, recalculates the length. In both stop cases the
	 * map is written back and event 10 fires. The last line sets m_ObjectActivated to on,
	 * overriding whatever either branch set.
	 */
	public void setNerveDrawing( boolean on, boolean endoNerve ) {
		if( on ) {
			deActivateObject();
			m_Nerves = m_ImageController.getNerves();
			m_CurrentId = getNewId();
			m_ObjectActivated = true;
			SplineModel nerve = new SplineModel( m_CurrentId, endoNerve ? m_DefaultEndoNerveDiameter : m_DefaultNerveDiameter, endoNerve ? m_DefaultEndoNerveColor : m_DefaultNerveColor, m_ImageController.getPixelSizeMM(), true, endoNerve );
			nerve.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			m_CurrentNerve = nerve;
			Integer ID = new Integer(m_CurrentId);
			m_Nerves.put( ID, nerve );

		} else {
			if( m_CurrentNerve != null ) {
				if( m_CurrentNerve.getCtrlPointCnt() < 2 ) {
					m_Nerves.remove( new Integer(m_CurrentId) );
					m_CurrentNerve = null;
					m_CurrentId = -1;
				} else {
					m_ObjectActivated = false;
					m_CurrentId = -1;
					if ( m_CurrentNerve != null && m_CurrentNerve.isEndoNerve() )
						calculateCurrentEndoNerveLengthAndUpdateIt();
				}
				m_NerveEditing = false;
				m_ImageController.setNerves(m_Nerves);
				fireModelChangeEvent( 10 );
			}
		}
		m_ObjectActivated = on;
	}
	
	/**
	 * Requires a current nerve. The length is recomputed, and the nerve's own diameter, name and
	 * colour are then passed to updateNerve.
	 */
	public void calculateCurrentEndoNerveLengthAndUpdateIt() {
		m_CurrentNerve.calculateLength();
		updateNerve( m_CurrentNerve.getDiameter_mm(), m_CurrentNerve.getName(), m_CurrentNerve.getColor() );
	}

	/**
	 * Nerve control points are stored in the global image orientation where x:left->right, y:top->bottom and z: feet->head.
	 * The given point follows the current view orientation and is hence rotated before it is passed to the nerve.
	 */
	public void editNervePoint( Point3d point, UserActionAdapter e ) {
		RxLogWriter.LOG.debug("addNervePoint : (" + point.x + "," + point.y + "," + point.z + ")");
		if( m_CurrentNerve == null )
			return;

		Point3d rpoint = new Point3d( point.x, point.y, point.z );

		// Centric mode uses the linked orientation whenever one exists; there is no per-call flag
		// as there is in addImplant.
		if ( m_CentricMode && m_PanOrientation.hasLinkedOrientation() ) {
			RotationMatrix matrix = m_PanOrientation.getLinkedOrientation().getRotationMatrix();
			rpoint = matrix.rotatePoint( point );
		} else if ( m_PanOrientation.rotationSet() ) {
			RotationMatrix matrix = m_PanOrientation.getRotationMatrix();
			rpoint = matrix.rotatePoint( point );
		}		
		
		// The spline coordinates are recomputed after every edit. Collisions are checked only once
		// the nerve has at least two points, and nothing fires while it has none.
		m_CurrentNerve.editControlPoint( rpoint, e);
		m_CurrentNerve.calculateCoordinates();
		if ( m_CurrentNerve.getCtrlPointCount() > 0 ) {
			if ( m_CurrentNerve.getCtrlPointCount() > 1 && checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(13);
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Nothing fires when only a nerve is current.
	 */
	public void nofityModelChange() {
		if ( m_CurrentImplant != null )
			fireModelChangeEvent(1);
		else if( m_CurrentSurfaceOverlay != null)
			fireModelChangeEvent(3);
	}

	/**
	 * The edit flags decide what moves. Implant editing or centric mode moves the current implant,
	 * or failing that the current overlay; nerve editing moves control point index of the current
	 * nerve. Implant moves rerun both collision checks, overlay moves run none, and nerve moves
	 * run only the nerve check. The point is copied before it is handed to a model.
	 */
	public void move( Point3d point, int index, int movement ) {
		Point3d rpoint = new Point3d( point.x, point.y, point.z );
		if( m_ImplantEditing || m_CentricMode ) {
			if( m_CurrentImplant != null ) {
				m_CurrentImplant.move( rpoint, movement );
				m_ImageController.updateImplant( m_CurrentImplant );
				checkCollisionsImplantToImplant(true);
				if ( checkCollisionsImplantToNerve(true) ) {
					fireModelChangeEvent(14);
				}
				fireModelChangeEvent(1);
			} else if ( m_CurrentSurfaceOverlay == null ) {
				return;
			} else {
				m_CurrentSurfaceOverlay.move( rpoint, movement );
				m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
				fireModelChangeEvent(3);
			}
		} else if( m_NerveEditing && m_CurrentNerve != null ) {
			RxLogWriter.LOG.debug("PlanController::move() nerveEditing");
			m_CurrentNerve.move( rpoint, index ,movement );
			m_ImageController.setNerves(m_Nerves);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(10);
		} else {
			RxLogWriter.LOG.debug("PlanController::move() nerveEditing false, skipped");
			fireModelChangeEvent(10);
		}
	}

	/**
	 * Moves a whole object, with the same dispatch as the index-based move. The point object is
	 * handed to the model without copying. The nerve branch runs the collision check but always
	 * fires only event 10.
	 */
	public void move( Point3d point, String moduleKey ) {
		if( m_ImplantEditing || m_CentricMode ) {
			if( m_CurrentImplant != null ) {
				m_CurrentImplant.move( point );
				m_ImageController.updateImplant( m_CurrentImplant );
				checkCollisionsImplantToImplant(true);
				if ( checkCollisionsImplantToNerve(true) )
					fireModelChangeEvent(14);
				fireModelChangeEvent(1);
			} else if ( m_CurrentSurfaceOverlay != null ) {
				m_CurrentSurfaceOverlay.move( point );
				m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
				fireModelChangeEvent(3);
			}
		} else if( m_NerveEditing ) {
			m_CurrentNerve.move( point );
			m_ImageController.setNerves(m_Nerves);
			checkCollisionsImplantToNerve(true);
			fireModelChangeEvent(10);
		}
	}

	/**
	 * This method and the two below act only on a current surface overlay: they write it back to
	 * the controller and fire event 3, and do nothing for implants.
	 */
	public void moveSurfaceOverlayAroundCenter(Matrix4d matrix) {
		if ( m_CurrentSurfaceOverlay != null ) {
			m_CurrentSurfaceOverlay.moveAroundCenter(matrix);
			m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
			fireModelChangeEvent(3);
		}
	}
	
	public void removeMovementMatrix() {
		if ( m_CurrentSurfaceOverlay != null ) {
			m_CurrentSurfaceOverlay.removeMovementMatrix();
			m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
			fireModelChangeEvent(3);
		}
	}
	
	public void updateMovementMatrix(Matrix4d matrix, boolean changeInObjectCoordinates ) {
		if ( m_CurrentSurfaceOverlay != null ) {
			m_CurrentSurfaceOverlay.updateMovementMatrix(matrix);
			m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
			fireModelChangeEvent(3);
		}
	}


	/**
	 * Grouped implants are left as they are, and no event fires for them.
	 */
	public void flipCurrentImplant() {
		if( m_CurrentImplant != null ) {
			if ( m_CurrentImplant.isGrouped() ) {
				return;
			} else {
				m_CurrentImplant.flip( m_PanOrientation);
			}
			m_ImageController.updateImplant( m_CurrentImplant );
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) ) {
				fireModelChangeEvent(14);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Nothing happens while adjusting is true, so only the final angle is applied. A grouped crown
	 * is not rotated on its own. The implant whose crown has the current id empties its caches,
	 * the crown is rotated and stored, and that implant's sleeve is rotated by the same angle. No
	 * collision check runs after a rotation.
	 */
	public void axisRotateCurrentImplant( double angle, boolean addition, boolean adjusting ) {
		if ( !adjusting ) {
			if( m_CurrentImplant != null ) {
				if ( m_CurrentImplant.isGenericCrown() && m_CurrentImplant.isGrouped() ) {
					// The crown is only a child of an implant
					// First find out which parent the crown belongs to
					for ( ImplantModel imp : m_Implants.values() ) {
						if ( imp.hasCrown() ) {
							ImplantModel crownModel = imp.getCrownModel();
							if ( crownModel.getId() == m_CurrentImplant.getId() ) {
								imp.emptyAll2DCache();
								imp.empty3DCache( false );
								//Rotate the crownmodel
								crownModel.setAxisRotation( angle, addition );
								m_ImageController.updateImplant( crownModel );
							}
						}
						if ( imp.hasSleeve() && imp.hasCrown() && imp.getCrownModel().getId() == m_CurrentImplant.getId() ) {
							SleeveModel sleeveModel = imp.getSleeveModel();
							sleeveModel.setAxisRotation( angle, addition );
						}
					}
				} else {
					m_CurrentImplant.setAxisRotation( angle, addition );
					m_ImageController.updateImplant( m_CurrentImplant );
				}
				fireModelChangeEvent(1);
			} else if( m_CurrentSurfaceOverlay != null ) {
				m_CurrentSurfaceOverlay.setAxisRotation( angle, addition );
				m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
				fireModelChangeEvent(3);
			}
		}
	}

	/**
	 * store decides whether the scaled model is also written to the controller; listeners are
	 * notified either way.
	 */
	public void scaleCurrentOverlay( int dx, int dy, boolean grow, RxVector3 unitW, RxVector3 unitH, boolean store ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.scale( dx, dy, grow, unitW, unitH, m_PanOrientation );
			if ( store )
				m_ImageController.updateImplant( m_CurrentImplant );
			fireModelChangeEvent(1);
		} else if ( m_CurrentSurfaceOverlay != null ) {
			m_CurrentSurfaceOverlay.scale( dx, dy, grow, unitW, unitH, m_PanOrientation );
			if ( store )
				m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
			fireModelChangeEvent(3);
		}
	}

	/**
	 * After matching, the model is stored and then linked again to this plan and to the data
	 * dimensions before the collision checks run.
	 */
	public void matchCurrentImplant( CImplantLib lib, CSleeveLib sleeveLib, int toothNumber ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.match( lib, sleeveLib, toothNumber );
			m_ImageController.updateImplant( m_CurrentImplant );
			m_CurrentImplant.setImplantPlanModel( this );
			m_CurrentImplant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}

	public void matchCurrentAbutment( CAbutmentLib lib ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.matchAbutment( lib );
			m_ImageController.updateImplant( m_CurrentImplant );
			m_CurrentImplant.setImplantPlanModel( this );
			m_CurrentImplant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			fireModelChangeEvent(1);
		}
	}

	
	public void matchCurrentAbutment( Abutment abutment ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.matchAbutment( abutment, m_PanOrientation);
			m_ImageController.updateImplant( m_CurrentImplant );
			m_CurrentImplant.setImplantPlanModel( this );
			m_CurrentImplant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			fireModelChangeEvent(1);
		}
	}

	/**
	 * The abutment and sleeve are updated before the implant itself.
	 */
	public void updateCurrentImplant( Implant implant, Abutment abutment, CSleeve sleeve ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.updateAbutment( abutment );
			m_CurrentImplant.updateSleeve( sleeve );
			m_CurrentImplant.update( implant, m_PanOrientation);
			m_ImageController.updateImplant( m_CurrentImplant );
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}

	public void updateCurrentImplant( Implant implant ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.update( implant, m_PanOrientation);
			m_ImageController.updateImplant( m_CurrentImplant );
			m_CurrentImplant.setImplantPlanModel( this );
			m_CurrentImplant.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}

	public void updateCurrentSurfaceOverlay( SurfaceOverlay overlay ) {
		if( m_CurrentSurfaceOverlay != null ) {
			m_CurrentSurfaceOverlay.update( overlay );
			m_ImageController.updateSurfaceOverlay( m_CurrentSurfaceOverlay );
			m_CurrentSurfaceOverlay.setImplantPlanModel( this );
			m_CurrentSurfaceOverlay.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );
			fireModelChangeEvent(3);
		}
	}

	public void updateCurrentAbutment( Abutment abutment ) {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.updateAbutment( abutment );
			m_ImageController.updateImplant( m_CurrentImplant );
			fireModelChangeEvent(1);
		}
	}

	public void deleteAbutment() {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.deleteAbutment();
			m_ImageController.updateImplant( m_CurrentImplant );
			fireModelChangeEvent(1);
		}
	}

	public void deleteSleeve() {
		if( m_CurrentImplant != null ) {
			m_CurrentImplant.deleteSleeve();
			m_ImageController.updateImplant( m_CurrentImplant );
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Removes the implant by m_CurrentId, which matches the current implant's id after any
	 * activate call. In centric mode, the first remaining implant in map order is activated and
	 * the cross-section orientation is realigned to it.
	 */
	public void deleteCurrentImplant() {
		if( m_CurrentImplant != null ) {
			m_ImageController.deleteImplant( m_CurrentImplant.getId() );
			m_Implants.remove( new Integer(m_CurrentId) );
			m_CurrentId = -1;
			m_CurrentImplant = null;
			if ( m_CentricMode ) {
				activateFirstImplant();
				setOrientationAccordingToCurrentOverlayModel( "C" );
			}
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}

	/**
	 * The render cache is flushed before the model leaves the map.
	 */
	public void deleteCurrentSurfaceOverlay() {
		if( m_CurrentSurfaceOverlay != null ) {
			m_ImageController.deleteSurfaceOverlay( m_CurrentSurfaceOverlay.getId() );
			m_CurrentSurfaceOverlay.flushSTLRendCache();
			m_SurfaceOverlays.remove( new Integer(m_CurrentId) );
			m_CurrentId = -1;
			m_CurrentSurfaceOverlay = null;
			fireModelChangeEvent(3);
		}
	}

	/**
	 * Lays a set of library implants out along the panoramic spline. Columns start at spline index
	 * 20 in row z 30, each implant advances the index by 1.5 times its diameter in voxels, and
	 * rows are spaced by the longest implant so far plus 10. The implants go only to the
	 * controller; resetData at the end loads them into this model.
	 */
	public void addAllImplants( Vector<CImplantLib> implants, ArrayList<RxVector3[]> spline, double pixelSize ) {
		double prevSetDiam = 0;
		double currentDiam = 0;
		int currentDiamVox = 0;
		int maxLen = 0;
		int currentX = 20;
		int currentY = 30;
		for ( CImplantLib implant : implants ) {
			currentDiam = implant.getIntraOsseousDiameter();
			// Lengths are rounded to the nearest voxel: 10 mm at 0.3 mm gives 33.3, and adding 0.5
			// then truncating gives 33.
			int len = ( int )( implant.getLength() / pixelSize + 0.5 );

			// On the first implant of each diameter, all implants of that diameter are counted to
			// see whether the whole group fits on the rest of the spline; if it does not, a new
			// row starts. With 0.25 mm pixels, a 4 mm diameter is 16 voxels, and three such
			// implants need 16 * 3 * 1.5 = 72 indices. Starting from index 20 on an 80-point
			// spline, the last index 79 is below 92, so the group wraps.
			if ( currentDiam != prevSetDiam ) {
				prevSetDiam = currentDiam;

				int cnt = 0;
				for ( CImplantLib implantCnt : implants ) {
					if ( currentDiam == implantCnt.getIntraOsseousDiameter() )
						cnt++;
				}

				currentDiamVox = ( int )( currentDiam / pixelSize + 0.5 );
				if ( ( spline.size() - 1 < currentX + ( int )( currentDiamVox * cnt * 1.5 ) ) ) {
					currentX = 20;
					currentY = currentY + maxLen + 10;
				}
			}

			if ( maxLen < len ) {
				maxLen = len;
			}
			// A second wrap catches a single implant that would start past the end of the spline,
			// so spline.get never reads beyond the last point.
			if ( spline.size() - 1  < currentX ) {
				currentX = 20;
				currentY = currentY + maxLen + 10;
			}

			RxVector3 cp = spline.get( currentX )[0];
			Point3d rpoint1 = new Point3d( cp.x, cp.y, currentY );
			Point3d rpoint2 = new Point3d( rpoint1 );
			double length = implant.getLength() / pixelSize;
			rpoint2.z += length;
			if ( m_PanOrientation.rotationSet() ) {
				rpoint1 = m_PanOrientation.getRotationMatrix().rotatePoint( rpoint1 );
				rpoint2 = m_PanOrientation.getRotationMatrix().rotatePoint( rpoint2 );
			}
			ImplantModel implantModel = new ImplantModel( m_ImageController.getImageID(), implant, rpoint1, rpoint2, m_ImageController.getPixelSizeMM() );
			implantModel.setId( getNewId() );
			implantModel.setImplantPlanModel( this );
			implantModel.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

			m_ImageController.addImplant( implantModel );
			// For a 16-voxel diameter, the next implant starts 24 indices further on.
			currentX += ( int )( currentDiamVox * 1.5 );
		}
		resetData();
	}

	/**
	 * Uses the layout of addAllImplants with platform diameters and a first row at z 60. Here a
	 * group also wraps when the last spline index equals the end it needs, not only when it is
	 * below it.
	 */
	public void addAllAbutments( Vector<CAbutmentLib> abutments, ArrayList<RxVector3[]> spline, double pixelSize ) {
		double prevSetDiam = 0;
		double currentDiam = 0;
		int currentDiamVox = 0;
		int maxLen = 0;
		int currentX = 20;
		int currentY = 60;

		for ( CAbutmentLib abutLib : abutments ) {
			currentDiam = abutLib.getPlatformDiameter();
			currentDiamVox = ( int )( currentDiam / pixelSize + 0.5 );

			int len = ( int )( abutLib.getAbutmentLength() / pixelSize + 0.5 );

			if ( currentDiam != prevSetDiam ) {
				prevSetDiam = currentDiam;

				int cnt = 0;
				for ( CAbutmentLib abutCnt : abutments ) {
					if ( currentDiam == abutCnt.getPlatformDiameter() )
						cnt++;
				}

				currentDiamVox = ( int )( currentDiam / pixelSize + 0.5 );
				RxLogWriter.LOG.error("** spline.size() " + spline.size() + " currentDiamVox " + currentDiamVox + " cnt " + cnt + " ((int) (currentDiamVox * cnt * 1.5)) " + (int) (currentDiamVox * cnt * 1.5));
				if ((spline.size()-1) <= (int) (currentX + currentDiamVox * cnt * 1.5 )) {
					currentX = 20;
					currentY = currentY + maxLen + 10;
				} else {
					RxLogWriter.LOG.error("spline.size() " + spline.size() + " currentDiamVox " + currentDiamVox + " cnt " + cnt + " ((int) (currentDiamVox * cnt * 1.5)) " + (int) (currentDiamVox * cnt * 1.5));
				}
			}

			if ( maxLen < len ) {
				maxLen = len;
			}
			if (spline.size()-1 < currentX) {
				RxLogWriter.LOG.error("* emergency currentX " + currentX );
				currentX = 20;
				currentY = currentY + maxLen + 10;
			}

			RxVector3 cp = spline.get( currentX )[0];
			Point3d rpoint1 = new Point3d( cp.x, cp.y, currentY );
			// The second point only gives the placeholder implant a direction one voxel long.
			Point3d rpoint2 = new Point3d( cp.x, cp.y, currentY+1 ); // use dummy for z+1
			if ( m_PanOrientation.rotationSet() ) {
				rpoint1 = m_PanOrientation.getRotationMatrix().rotatePoint( rpoint1 );
				rpoint2 = m_PanOrientation.getRotationMatrix().rotatePoint( rpoint2 );
			}

			// Each abutment sits on a gray placeholder implant of 2 mm length and diameter,
			// converted to voxels (8 at 0.25 mm). The placeholder is what goes to the controller.
			ImplantModel implantModel = new ImplantModel( m_ImageController.getImageID(), Color.GRAY, rpoint1, rpoint2, 2.0 / pixelSize, 2.0 / pixelSize, m_ImageController.getPixelSizeMM() );
			implantModel.setId( getNewId() );
			implantModel.setImplantPlanModel( this );
			implantModel.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

			LinkedList<Point3d> abutPnts = implantModel.getAbutmentCtrls( abutLib.getAbutmentLength(), abutLib.getImplantOverlap() );

			rpoint1 = abutPnts.get( 0 );
			rpoint2 = abutPnts.get( 1 );

			AbutmentModel abutment = new AbutmentModel( m_ImageController.getImageID(), abutLib, rpoint1, rpoint2, m_ImageController.getPixelSizeMM() );
			abutment.setCtrlPnts( rpoint1, rpoint2 );
			abutment.setId( getNewId() );
			abutment.setImplantPlanModel( this );
			abutment.showExtension(m_ShowImplantExtension);
			abutment.setDataDimensions( m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ() );

			implantModel.setAbutment( abutment );

			m_ImageController.addImplant( implantModel );
			currentX += ( int )( currentDiamVox * 1.5 );
		}
		resetData();
	}

	/**
	 * Only the "CC" caches of nerves and implants are emptied; the overlay caches are kept.
	 */
	public void crossSectionMirrored() {
		for ( SplineModel nerve : m_Nerves.values() ) {
			nerve.emptyCache( "CC" );
		}
		for ( ImplantModel implant : m_Implants.values() ) {
			implant.empty2DCache( "CC" );
		}
		fireModelChangeEvent(12, "CC");
	}

	/**
	 * An unknown id clears the selection instead.
	 */
	public void activateNerve( int id ) {
		Integer ID = new Integer(id);
		boolean found = false;
		if( m_Nerves.containsKey( ID ) ) {
			m_CurrentNerve = m_Nerves.get( ID );
			m_CurrentImplant = null;
			m_CurrentSurfaceOverlay = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = true;
			m_ImplantEditing = false;
			found = true;
			fireModelChangeEvent(11);
		}
		if ( !found )
			deActivateObject();
	}
	
	/**
	 * Overlay types other than SURFACE_OVERLAY and IMPLANT, and ids missing from the matching map,
	 * clear the selection.
	 */
	public void activateOverlay( int id, OverlayModel.OverlayType type ) {
		boolean deactivate = true;

		if ( type.equals(OverlayModel.OverlayType.SURFACE_OVERLAY) ) {
			if ( activateSurfaceOverlayI( id ) )
				deactivate = false;
		} else if ( type.equals(OverlayModel.OverlayType.IMPLANT) ) {
			if ( activateImplantI( id ) )
				deactivate = false;
		}
		
		if ( deactivate )
			deActivateObject();
	}
	
	/**
	 * "First" follows HashMap iteration order, so the tooth chosen is not tied to ids or to
	 * insertion order.
	 */
	public boolean activateFirstSegmentedTooth() {
		for ( SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values() ) {
			if ( implant.isSegmentedTooth() ) {
				activateSurfaceOverlayI( implant.getId() );
				return true;
			}
		}
		return false;
	}

	public void activateSurfaceOverlay( int id ) {
		if ( !activateSurfaceOverlayI( id ) )
			deActivateObject();
	}

	private boolean activateSurfaceOverlayI( int id ) {
		Integer ID = new Integer(id);
		boolean found = false;
		if( m_SurfaceOverlays.containsKey( ID ) ) {
			m_CurrentSurfaceOverlay = m_SurfaceOverlays.get( ID );
			m_CurrentImplant = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = false;
			m_ImplantEditing = true;
			found = true;
			fireModelChangeEvent(2);
		}
		return found;
	}
	
	public void activateCurrentImplant() {
		if ( m_CurrentImplant != null )
			activateImplantI( m_CurrentImplant.getId() );
	}
	
	/**
	 * The loop returns on its first pass, activating whichever implant the HashMap yields first;
	 * it returns false only for an empty map.
	 */
	public boolean activateFirstImplant() {
		for( ImplantModel implant : m_Implants.values() ) {
			activateImplantI( implant.getId() );
			return true;
		}
		return false;
	}
	
	public void activateImplant( int id ) {
		if ( !activateImplantI( id ) )
			deActivateObject();
	}
	
	public void activateImplantWithSleeve( int id ) {
		if ( !activateImplantWithSleeveI( id ) )
			deActivateObject();
	}

	public void activateImplantWithAbutment( int id ) {
		if ( !activateImplantWithAbutmentI( id ) )
			deActivateObject();
	}

	private boolean activateImplantI( int id ) {
		Integer ID = new Integer(id);
		boolean found = false;
		if( m_Implants.containsKey( ID ) ) {
			m_CurrentImplant = m_Implants.get( ID );
			m_CurrentSurfaceOverlay = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = false;
			m_ImplantEditing = true;
			found = true;
			fireModelChangeEvent(2);
		}
		return found;
	}

	/**
	 * Finds the implant that owns the abutment id and makes that implant current, so m_CurrentId
	 * becomes the implant's id, not the abutment's.
	 */
	private boolean activateImplantWithAbutmentI( int id ) {
		Integer ID = new Integer(id);
		boolean found = false;
		for ( ImplantModel imp : m_Implants.values() ) {
			if ( imp.hasAbutment() && ID == imp.getAbutmentModel().getId() ) {
				m_CurrentImplant = imp;
				m_CurrentSurfaceOverlay = null;
				m_CurrentId = imp.getId();
				m_ObjectActivated = true;
				m_NerveEditing = false;
				m_ImplantEditing = true;
				fireModelChangeEvent(2);
				found = true;
				break;
			}
		}
		return found;
	}

	private boolean activateImplantWithSleeveI( int id ) {
		Integer ID = new Integer(id);
		boolean found = false;
		for ( ImplantModel imp : m_Implants.values() ) {
			if ( imp.hasSleeve() && ID == imp.getSleeveModel().getId() ) {
				m_CurrentImplant = imp;
				m_CurrentSurfaceOverlay = null;
				m_CurrentId = imp.getId();
				m_ObjectActivated = true;
				m_NerveEditing = false;
				m_ImplantEditing = true;
				fireModelChangeEvent(2);
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Keeps m_CurrentImplant set but resets the id to -1, so the projections no longer mark
	 * anything as activated.
	 */
	private void deActivateAllButImplantObjects() {
		if( m_ObjectActivated ) {
			m_ObjectActivated = false;
			m_CurrentId = -1;
			m_CurrentSurfaceOverlay = null;
			m_CurrentNerve = null;
			fireModelChangeEvent(5);
		}
	}

	/**
	 * Does nothing when m_ObjectActivated is false.
	 */
	public void deActivateObject() {
		if( m_ObjectActivated ) {
			m_ObjectActivated = false;
			m_CurrentId = -1;
			m_CurrentImplant = null;
			m_CurrentSurfaceOverlay = null;
			m_CurrentNerve = null;
			fireModelChangeEvent(5);
		}
	}

	/**
	 * Only the first implant that owns the sleeve id is adjusted, and event 1 fires only when the
	 * offset actually changed.
	 */
	public void adjustSleeveOffset( int sleeveId, boolean down ) {
		boolean changed = false;
		for ( ImplantModel imp : m_Implants.values() ) {
			if ( imp.hasSleeve() && sleeveId == imp.getSleeveModel().getId() ) {

				if ( down ) {
					changed = imp.setLowerSleeveOffset();
				} else {
					changed = imp.setUpperSleeveOffset();
				}
				break;
			}
		}
		if ( changed )
			fireModelChangeEvent(1);
	}

	public boolean centricViewModeOn() {
		return m_CentricMode;
	}

	/**
	 * Only true implants and segmented teeth qualify. The first two control points are ordered so
	 * the one with the lower z comes first, then turned into a frame. Explorer keys take only the
	 * frame's translation, while cross-section keys set the whole linked orientation, using its
	 * current y axis as reference. Returns true for a cross-section key even without a linked
	 * orientation, and false for any other key.
	 */
	public boolean setOrientationAccordingToCurrentOverlayModel( String uiKey ) {
		LinkedList <Point3d> ctrls = null;
		if ( m_CurrentImplant != null ) {

			if ( !m_CurrentImplant.isImplant() )
				return false;

			ctrls = m_CurrentImplant.getCtrlPoints();

		} else if ( m_CurrentSurfaceOverlay != null ) {

			if ( !m_CurrentSurfaceOverlay.isSegmentedTooth() )
				return false;

			ctrls = m_CurrentSurfaceOverlay.getCtrlPoints();

		} else {
			return false;
		}

		Point3d ctrl1 = ctrls.get( 0 );
		Point3d ctrl2 = ctrls.get( 1 );
		boolean flipImage = false;

		if ( ctrl1.z > ctrl2.z )
			flipImage = true;

		if ( Constant3D.keyOfExplorer(uiKey) ) {
			Vector3d [] orientation;
			if ( flipImage ) {
				orientation = RxMathUtils.getOrientationFromLine( ctrl2, ctrl1, true, null );
			} else {
				orientation = RxMathUtils.getOrientationFromLine( ctrl1, ctrl2, true, null );
			} 
			m_ExplorerOrientation.setTranslation( orientation[3], false );
			m_ExplorerOrientation.cubeTurned( false );
			return true;
		} else if ( Constant3D.keyOfCrossSec(uiKey) ){
			CubeOrientation subOrientation = m_PanOrientation.getLinkedOrientation();
			if( subOrientation != null ) {
				Vector3d yVec = subOrientation.getBaseVec( CubeOrientation.DIR_Y );

				Vector3d [] orientation;
				if ( flipImage ) {
					orientation = RxMathUtils.getOrientationFromLine( ctrl2, ctrl1, true, yVec );
				} else {
					orientation = RxMathUtils.getOrientationFromLine( ctrl1, ctrl2, true, yVec );
				}

				subOrientation.setOrientation( orientation[0], orientation[1], orientation[2], orientation[3], false );
				m_PanOrientation.cubeTurned( false );
			}
			return true;
		}
		return false;
	}

	/**
	 * The collision state is read before removal, so event 13 also fires when the check reports no
	 * change but a nerve collision existed before. The current nerve is cleared when its id is
	 * deleted.
	 */
	public void deleteNerves( Vector<Integer> ids ) {
		boolean found = false;
		boolean nerveWasInCollisionState = getNerveCollisionState();
		for ( Integer ID : ids ) {
			SplineModel nerve = m_Nerves.get( ID );
			if( nerve != null ) {
				m_Nerves.remove( ID );
				if( ID == m_CurrentId ) {
					m_CurrentId = -1;
					m_CurrentNerve = null;
				}
				found = true;
			}
		}
		if ( found ) {
			m_ImageController.setNerves(m_Nerves);
			if ( checkCollisionsImplantToNerve(true) || nerveWasInCollisionState )
				fireModelChangeEvent(13);
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Grouping is undone before deletion: a deleted crown is released from its parent implant, and
	 * a deleted implant releases its own crown. If the current implant is deleted while centric
	 * mode is on, the first remaining implant becomes current and the cross-section view is
	 * realigned.
	 */
	public void deleteImplantsWithId( Vector<Integer> ids ) {
		boolean found = false;
		boolean nerveWasInCollisionState = getNerveCollisionState();
		for ( Integer ID : ids ) {
			ImplantModel implant = m_Implants.get( ID );
			if( implant != null ) {
				if(implant.isGrouped()){
					if(implant.isGenericCrown()){
						for( ImplantModel imp : m_Implants.values() ) {
							if ( imp.hasCrown() && ID == imp.getCrownModel().getId()) {
								imp.unGroupCrown();
								break;
							}
						}
					}else
						implant.unGroupCrown();
				}				
					
				m_ImageController.deleteImplant( implant.getId() );
				m_Implants.remove( ID );
				if( ID == m_CurrentId ) {
					m_CurrentId = -1;
					m_CurrentImplant = null;
					if ( m_CentricMode ) {
						activateFirstImplant();
						setOrientationAccordingToCurrentOverlayModel( "C" );
					}
				}
				found = true;			
			}
		}
		if ( found ){
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) || nerveWasInCollisionState )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}	

	/**
	 * Only this map changes; the controller, the selection and the collision state are not
	 * touched. Returns true even for null.
	 */
	public boolean removeImplant(ImplantModel implant) {
		if(implant != null) {
			int ID = implant.getId();
			m_Implants.remove( Integer.valueOf( ID ));
		}
		return true;
	}

	public void deleteAbutmentsWithId( Vector<Integer> ids ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			for( ImplantModel imp : m_Implants.values() ) {
				if ( imp.hasAbutment() && ID == imp.getAbutmentModel().getId()) {
					imp.deleteAbutment();
					m_ImageController.updateImplant( imp );
					found = true;
					break;
				}
			}
		}
		if ( found )
			fireModelChangeEvent(1);
	}
	
	public void deleteSleevesWithId( Vector<Integer> ids ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			for( ImplantModel imp : m_Implants.values() ) {
				if ( imp.hasSleeve() && ID == imp.getSleeveModel().getId()) {
					imp.deleteSleeve();
					m_ImageController.updateImplant( imp );
					found = true;
					break;
				}
			}
		}
		if ( found )
			fireModelChangeEvent(1);
	}	

	public void deleteSTLs( Vector<Integer> ids ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get( ID );
			if( overlay != null ) {
				overlay.flushSTLRendCache();

				m_ImageController.deleteSurfaceOverlay( overlay.getId() );
				m_SurfaceOverlays.remove( ID );
				if( ID == m_CurrentId ) {
					m_CurrentId = -1;
					m_CurrentSurfaceOverlay = null;
				}

				found = true;
			}
		}
		if ( found ) {
			fireModelChangeEvent(3);
		}
	}
	
	/**
	 * Toggles the overlays as a group. If any listed overlay is unlocked, all of them become
	 * locked; only when all are already locked are they unlocked. With ids {1, 2}, where 1 is
	 * locked and 2 is not, both end up locked, and a second call unlocks both. Unknown ids are
	 * skipped.
	 */
	public void lockSTLs( Vector<Integer> ids ) {
		boolean locking = false;
		for ( Integer ID : ids ) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get( ID );
			if ( overlay != null && !overlay.isLocked() ) {
				locking = true;
				break;
			}
		}
		for ( Integer ID : ids ) {
			SurfaceOverlayModel overlay = m_SurfaceOverlays.get( ID );
			if( overlay != null ){
				overlay.setLocked( locking );
			}
		}
		fireModelChangeEvent(3);
	}
	
	/**
	 * Applies the same group toggle to implants.
	 */
	public void lockImplants( Vector<Integer> ids ) {
		boolean locking = false;
		for ( Integer ID : ids ) {
			ImplantModel im = m_Implants.get( ID );
			if ( im != null && !im.isLocked() ) {
				locking = true;
				break;
			}
		}
		for ( Integer ID : ids ) {
			ImplantModel im = m_Implants.get( ID );
			if( im != null ){
				im.setLocked( locking );
			}
		}
		fireModelChangeEvent(1);
	}
	
	/**
	 * Copies the alignment vector of the reference model to every other listed model of the same
	 * family: overlays when ioScans is true, implants otherwise. The reference itself is skipped.
	 * A missing reference returns without any change or event.
	 */
	public void alignImplants( Vector<Integer> ids, Integer idOfAlignWith, boolean ioScans ) {
		boolean changed = false;
		if ( ioScans ) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get( idOfAlignWith );
			if ( implant == null )
				return;

			Vector3d alignment = implant.getAlignment();
			for ( Integer ID : ids ) {
				if ( !idOfAlignWith.equals( ID ) ) {
					implant = m_SurfaceOverlays.get( ID );

					if( implant != null ) {
						implant.setAlignment( alignment );
						m_ImageController.updateSurfaceOverlay( implant );
						changed = true;
					}
				}
			}
		} else {
			ImplantModel implant = m_Implants.get( idOfAlignWith );
			if ( implant == null )
				return;

			Vector3d alignment = implant.getAlignment();
			for ( Integer ID : ids ) {
				if ( !idOfAlignWith.equals( ID ) ) {
					implant = m_Implants.get( ID );

					if( implant != null ) {
						implant.setAlignment( alignment );
						m_ImageController.updateImplant( implant );
						changed = true;
					}
				}
			}
		}
		if ( changed ) {
			if ( ioScans )
				fireModelChangeEvent(3);
			else
				fireModelChangeEvent(1);
		}
	}	

	/**
	 * While adjusting, only the stored distance and the implants' distances change. Once adjusting
	 * is false, the collision checks run and event 1 fires even if the distance did not change, so
	 * a final call with the same value still rechecks.
	 */
	public void setSafetyDistanceImpToImp( double implantToImplant, boolean adjusting ) {
		if( implantToImplant != m_SafetyDistImplantToImplant ) {
			m_SafetyDistImplantToImplant = implantToImplant;
			for( ImplantModel implant : m_Implants.values() ) {
				implant.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
			}
			fireModelChangeEvent(1);
		}
		if ( !adjusting ) {
			checkCollisionsImplantToImplant(true);
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			fireModelChangeEvent(1);
		}
	}

	/**
	 * While adjusting, each implant shows its nerve safety area when the value changes. The final
	 * call runs the nerve check and then hides that area again on every implant.
	 */
	public void setSafetyDistanceImpToNerve( double implantToNerve, boolean adjusting ) {
		if( implantToNerve != m_SafetyDistImplantToNerve ) {
			m_SafetyDistImplantToNerve = implantToNerve;
			for( ImplantModel implant : m_Implants.values() ) {
				implant.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
				if ( adjusting )
					implant.showNerveSafetyArea(true);
			}
			fireModelChangeEvent(1);
		}
		if ( !adjusting ) {
			if ( checkCollisionsImplantToNerve(true) )
				fireModelChangeEvent(14);
			for( ImplantModel implant : m_Implants.values() ) {
				implant.showNerveSafetyArea(false);
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Takes a collision bitmask before and after rerunning the checks and returns whether it
	 * changed. Each implant is tested against every implant in the map; with a single implant
	 * there is no pair, so only its 2D cache is refreshed. The dialog opens only when the new mask
	 * is numerically larger: going from 0b01 to 0b11 opens it, while going from 0b10 to 0b01
	 * returns true but shows nothing.
	 */
	private boolean checkCollisionsImplantToImplant( boolean launchDialog ) {
		boolean collisionStateChanged = false;
		int oldCollisionVal = getImplantCollisionValue();
		for( ImplantModel implant : m_Implants.values() ) {
			implant.emptyImplantCollisionCache();
		}
		for( ImplantModel implant : m_Implants.values() ) {
			if ( m_Implants.size() == 1 ) {
				implant.update2DCache();
			} else {
				for( ImplantModel implant2 : m_Implants.values() ) {
					implant.collideWithImplant( implant2 );
				}
			}
		}
		int newCollisionVal = getImplantCollisionValue();
		if ( oldCollisionVal != newCollisionVal )
			collisionStateChanged = true;
		if ( oldCollisionVal < newCollisionVal && !m_CollisionDlg.isVisible() && launchDialog ) {
			m_CollisionDlg.setHeaderText( ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION );
			m_CollisionDlg.setInfoText( ResImg3D.MSG_COLLISION_ADVICE );
			m_CollisionDlg.setVisible( true );
		}
		return collisionStateChanged;
	}

	/**
	 * Uses the same scheme for nerves. Implant and nerve collision caches are emptied first, and
	 * with no nerves each implant only refreshes its 2D cache.
	 */
	private boolean checkCollisionsImplantToNerve( boolean launchDialog ) {
		boolean collisionStateChanged = false;
		int oldCollisionVal = getNerveCollisionValue();
		for( ImplantModel implant : m_Implants.values() ) {
			implant.emptyNerveCollisionCache();
		}
		for ( SplineModel nerve : m_Nerves.values() ) {
			nerve.emptyCollisionCache();
		}
		for( ImplantModel implant : m_Implants.values() ) {
			if ( m_Nerves.size() == 0 ) {
				implant.update2DCache();
			} else {
				for( SplineModel nerve : m_Nerves.values() ) {
					implant.collideWithNerve( nerve );
				}
			}
		}
		int newCollisionVal = getNerveCollisionValue();
		if ( oldCollisionVal != newCollisionVal )
			collisionStateChanged = true;
		if ( oldCollisionVal < newCollisionVal && !m_CollisionDlg.isVisible() && launchDialog ) {
			m_CollisionDlg.setHeaderText( ResImg3D.L_IMPLANT_TO_NERVE_COLLISION );
			m_CollisionDlg.setInfoText( ResImg3D.MSG_COLLISION_ADVICE );
			m_CollisionDlg.setVisible( true );
		}
		return collisionStateChanged;
	}

	/**
	 * determine for each implant wheter it's in collision with at least 1 other implant
	 * @return integer value representing colliding implants (implant must be bitwise checked to see whether it's currently in collision state)
	 */
	private int getImplantCollisionValue() {
		// Bit i stands for the i-th implant in the map's iteration order, so two values can be
		// compared only while the map is unchanged. An implant counts when it collides with
		// another implant or with a nerve.
		int collisionVal = 0;
		int i = 0;
		for ( ImplantModel implant : m_Implants.values() ) {
			if ( implant.isImplantCollisionDetected() || implant.isNerveCollisionDetected() ) {
				collisionVal |= 1 << i;
			} else {
				collisionVal &= 0xffff ^ ( 1 << i );
			}
			i++;
		}
		return collisionVal;
	}

	/**
	 * determine for each implant wheter it's in nerve collision state
	 * @return integer value representing colliding implants (implant must be bitwise checked to see whether it's currently in collision state)
	 */
	private int getNerveCollisionValue() {
		// Works like getImplantCollisionValue, but only nerve collisions set bits.
		int collisionVal = 0;
		int i = 0;
		for ( ImplantModel implant : m_Implants.values() ) {
			if ( implant.isNerveCollisionDetected() ) {
				collisionVal |= 1 << i;
			} else {
				collisionVal &= 0xffff ^ ( 1 << i );
			}
			i++;
		}
		return collisionVal;
	}

	private boolean getNerveCollisionState() {
		return ( getNerveCollisionValue() > 0 );
	}

	private boolean getImplantCollisionState() {
		return ( getImplantCollisionValue() > 0 );
	}

	/**
	 * Each implant's extension cache is emptied so the extension is rebuilt with the new length.
	 * Nothing happens for an unchanged value.
	 */
	public void setExtensionLength( double newValue ) {
		if( newValue != m_ImplantExtensionLength ) {
			m_ImplantExtensionLength = newValue;
			for( ImplantModel implant : m_Implants.values() ) {
				implant.setExtensionLength_mm( m_ImplantExtensionLength );
				implant.emptyExtensionCache();
			}
			fireModelChangeEvent(1);
		}
	}
	
	public void setExtensionDiameter( double newValue ) {
		if( newValue != m_ImplantExtensionDiameter ) {
			m_ImplantExtensionDiameter = newValue;
			for( ImplantModel implant : m_Implants.values() ) {
				implant.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
				implant.emptyExtensionCache();
			}
			fireModelChangeEvent(1);
		}
	}

	/**
	 * Ungrouping releases the crown of each listed implant that is not itself a crown. Grouping
	 * needs exactly two ids, one a generic crown and the other a true implant, and attaches the
	 * crown to that implant. Every listed id must be in the map, because the model is used without
	 * a null check. Event 1 fires in either case.
	 */
	public void groupImplants( Vector<Integer> ids, boolean group ) {
		boolean changed = true;
		if ( !group ) {
			for ( Integer ID : ids ) {
				ImplantModel implant = m_Implants.get( ID );
				if( !implant.isGenericCrown() ) {
					implant.unGroupCrown();
					changed = true;
				}
			}
		} else {
			if( ids.size() == 2 ) {
				ImplantModel implant = null;
				ImplantModel crown = null;
				for ( Integer ID : ids ) {
					ImplantModel imp = m_Implants.get( ID );
					if ( imp.isGenericCrown() ) {
						crown = imp;
					} else if ( imp.isImplant() ) {
						implant = imp;
					}
				}
				if( implant != null && crown != null ) {
					implant.groupCrown( crown );
					changed = true;
				}
			}
		}
		if ( changed ){
			fireModelChangeEvent(1);
		}
	}
	
	public void setNervesColor( Vector<Integer> ids, Color newColor ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			SplineModel nerve = m_Nerves.get( ID );
			if( nerve != null ) {
				nerve.setColor(newColor);
				found = true;
			}
		}
		if ( found ) {
			m_ImageController.setNerves(m_Nerves);
			fireModelChangeEvent(10);
		}
	}

	public void setImplantsColor( Vector<Integer> ids, Color newColor ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			ImplantModel implant = m_Implants.get( ID );
			if( implant != null ) {
				implant.setColor(newColor);
				m_ImageController.updateImplant( implant );
				found = true;
			}
		}
		if ( found ) {
			fireModelChangeEvent(1);
		}
	}

	public void setAbutmentsColor( Vector<Integer> ids, Color newColor ) {
		boolean found = false;
		for ( Integer ID : ids ) {

			for( ImplantModel implant : m_Implants.values() ) {
				if ( implant.hasAbutment() && ID == implant.getAbutmentModel().getId() ) {
					implant.setAbutmentColor(newColor);
					m_ImageController.updateImplant( implant );
					found = true;
					break;
				}
			}
		}
		if ( found ) {
			fireModelChangeEvent(1);
		}
	}
	public void setSleeveColor( Vector<Integer> ids, Color newColor ) {
		boolean found = false;
		for ( Integer ID : ids ) {

			for( ImplantModel implant : m_Implants.values() ) {
				if ( implant.hasSleeve() && ID == implant.getSleeveModel().getId() ) {
					implant.setSleeveColor(newColor);
					m_ImageController.updateImplant( implant );
					found = true;
					break;
				}
			}
		}
		if ( found ) {
			fireModelChangeEvent(1);
		}
	}
	
	public void setSurfaceOverlayColor( Vector<Integer> ids, Color newColor ) {
		boolean found = false;
		for ( Integer ID : ids ) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get( ID );
			if( implant != null ) {
				implant.setColor(newColor);
				m_ImageController.updateSurfaceOverlay( implant );
				found = true;
			}
		}
		if ( found ) {
			fireModelChangeEvent(3);
		}
	}
	/**
	 * A position rejected by CImplant.isAllowedDataPosition, or an unknown id, returns null
	 * without any change. The model is not written to the controller.
	 */
	public SurfaceOverlayModel setSurfaceOverlayDataPosition( int id, int position ) {
		if ( !CImplant.isAllowedDataPosition( position ) )
			return null;

		SurfaceOverlayModel implant = m_SurfaceOverlays.get( id );
		if ( implant != null ) {
			implant.setDataPosition( position );
			fireModelChangeEvent(28);
		}
		return implant;
	}

	public void setImplantDataPosition( int id, int position ) {
		if ( !CImplant.isAllowedDataPosition( position ) )
			return;

		ImplantModel implant = m_Implants.get( id );
		if ( implant != null ) {
			implant.setDataPosition( position );
			fireModelChangeEvent(28);
		}

	}
	public void setDefaultNerveColor(Color color){
		if(!m_DefaultNerveColor.equals(color))
			m_DefaultNerveColor = color;
	}
	
	/**
	 * Without a current nerve, the values become the defaults for new regular nerves; the endo
	 * defaults are not touched and the controller is not called. With a current nerve, a diameter
	 * change empties its "PP" and "CP" caches, and a null name counts as changed. Any change
	 * writes the nerves back and reruns the nerve collision check.
	 */
	public void updateNerve( float diameter, String name, Color color ) {
		boolean changed = false;
		if( m_CurrentNerve == null ) {
			if( m_DefaultNerveDiameter != diameter ) {
				m_DefaultNerveDiameter = diameter;
				changed = true;
			}
			if( !m_DefaultNerveColor.equals(color) ) {
				m_DefaultNerveColor = color;
				changed = true;
			}
		} else {
			if( m_CurrentNerve.getDiameter_mm() != diameter ) {
				m_CurrentNerve.setDiameter( diameter );
				m_CurrentNerve.emptyCache( "PP" );
				m_CurrentNerve.emptyCache( "CP" );
				fireModelChangeEvent(12, "PP" );
				fireModelChangeEvent(12, "CP" );
				changed = true;
			}
			if( m_CurrentNerve.getName() == null || !m_CurrentNerve.getName().equals( name ) ) {
				m_CurrentNerve.setName( name );
				changed = true;
			}
			if( !m_CurrentNerve.getColor().equals(color) ) {
				m_CurrentNerve.setColor(color);
				changed = true;
			}
			if ( changed ){
				m_ImageController.setNerves(m_Nerves);
				if ( checkCollisionsImplantToNerve(true) )
					fireModelChangeEvent(14);
			}
		}
		if( changed )
			fireModelChangeEvent(10);
	}

	/**
	 * Acts only when an object is activated and the id is valid. Under implant editing, an overlay
	 * is tried before an implant, and both paths fire event 3.
	 */
	public void setName( String name ) {
		if( m_ObjectActivated && m_CurrentId != -1 ) {
			if( m_ImplantEditing ) {
				if( m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.setName( name ) ) {
					fireModelChangeEvent(3);
				} else if ( m_CurrentImplant != null && m_CurrentImplant.setName( name ) ) {
					fireModelChangeEvent(3);
				}
			} else if ( m_NerveEditing ) {
				if ( m_CurrentNerve.setName( name ) ) {
					m_ImageController.setNerves( m_Nerves );
					fireModelChangeEvent(10);
				}
			}
		}
	}

	/**
	 * Id 0 stands for every model. isImplants true selects models whose library type is not 6,
	 * false selects type 6, and models without a library always match. Hiding the current model,
	 * or hiding all models while an implant is current, clears the selection.
	 */
	public void setImplantVisibility( int ids[], boolean visible, boolean isImplants ) {
		for ( int id : ids ) {
			for( ImplantModel imp : m_Implants.values() ) {
				if ( ( imp.getCImplantLib() == null ) || ( isImplants && imp.getCImplantLib().getImplantType() != 6 ) || ( !isImplants && imp.getCImplantLib().getImplantType() == 6 ) ) {
					if ( id == 0 || imp.getId() == id ) {
						imp.setVisibility(visible);
						if ( !visible ) {
							if ( m_CurrentId == id || (id == 0 && m_CurrentImplant != null )) {
								deActivateObject();
							}
						}
					}
				}
			}
		}
		fireModelChangeEvent( 37 );
	}
	
	public void setImplantVisibility( int ids[], boolean visible ) {
		for ( int id : ids ) {
			for( ImplantModel imp : m_Implants.values() ) {
				if ( id == 0 || imp.getId() == id ) {
					imp.setVisibility(visible);
					if ( !visible ) {
						if ( m_CurrentId == id || (id == 0 && m_CurrentImplant != null )) {
							deActivateObject();
						}
					}
				}
			}
		}
		fireModelChangeEvent( 37 );
	}

	/**
	 * Only dental models, imported crowns and post-op dental models are affected; id 0 means all
	 * of them.
	 */
	public void setSurfaceOverlayVisibility( int ids[], boolean visible ) {
		for ( int id : ids ) {
			for( SurfaceOverlayModel surf : m_SurfaceOverlays.values() ) {
				if ( surf.isDentalModel() || surf.isImportedCrown() || surf.isPostOpDentalModel() ) {
					if ( id == 0 || surf.getId() == id ) {
						surf.setVisibility(visible);
						if ( !visible ) {
							if ( m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && ( m_CurrentSurfaceOverlay.isDentalModel() || m_CurrentSurfaceOverlay.isImportedCrown())) ) {
								deActivateObject();
							}
						}
					}
				}
			}
		}
		fireModelChangeEvent( 31 );
	}

	public void setImplantGuideVisibility( int ids[], boolean visible ) {
		for ( int id : ids ) {
			for( SurfaceOverlayModel surf : m_SurfaceOverlays.values() ) {
				if ( surf.isSurgiGuide() ) {
					if ( id == 0 || surf.getId() == id ) {
						surf.setVisibility(visible);
						if ( !visible ) {
							if ( m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && ( m_CurrentSurfaceOverlay.isDentalModel() || m_CurrentSurfaceOverlay.isImportedCrown())) ) {
								deActivateObject();
							}
						}
					}
				}
			}
		}
		fireModelChangeEvent( 31 );
	}

	/**
	 * Splints, soft-tissue simulations and pro-model implants change visibility without affecting
	 * the selection.
	 */
	public void setSurgicalSplintVisibility( int ids[], boolean visible ) {
		for ( int id : ids ) {
			for( SurfaceOverlayModel surf : m_SurfaceOverlays.values() ) {
				if ( surf.isSurgicalSplint() || surf.isSoftTissueSimulation() || surf.isProModelImplant()) {
					if ( id == 0 || surf.getId() == id ) {
						surf.setVisibility(visible);
					}
				}
			}
		}
		fireModelChangeEvent( 42 );
	}

	public void setTeethVisibility( int ids[], boolean visible ) {
		for ( int id : ids ) {
			for( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
				if ( implant.isSegmentedTooth() ) {
					if ( id == 0 || implant.getId() == id ) {
						implant.setVisibility(visible);
						if ( !visible ) {
							if ( m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth() )) {
								deActivateObject();
							}
						}
					}
				}
			}
		}
		fireModelChangeEvent( 32 );
	}

	/**
	 * Id 0 means every dental model.
	 */
	public void setGuideVisibility( int id, boolean visible ) {
		for( SurfaceOverlayModel implant : m_SurfaceOverlays.values() ) {
			if ( implant.isDentalModel() ) {
				if ( id == 0 || implant.getId() == id ) {
					implant.setVisibility(visible);
					if ( !visible ) {
						if ( m_CurrentId == id || (id == 0 && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isDentalModel() )) {
							deActivateObject();
						}
					}
				}
			}
			fireModelChangeEvent( 36 );
		}
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}

	public Color getDefaultNerveColor() {
		return m_DefaultNerveColor;
	}

	public float getDefaultNerveDiameter() {
		return m_DefaultNerveDiameter;
	}

	/**
	 * The collision state is read before removal, so event 13 also fires when the removed nerve
	 * had been colliding. An unknown id does nothing.
	 */
	public void deleteNerve( int id ) {
		Integer ID = new Integer( id );
		SplineModel nerve = m_Nerves.get( ID );
		if ( nerve != null ) {
			boolean nerveWasInCollisionState = getNerveCollisionState();
			m_Nerves.remove( ID );
			if ( id == m_CurrentId ) {
				m_CurrentId = -1;
				m_CurrentNerve = null;
			}
			if ( checkCollisionsImplantToNerve(true) || nerveWasInCollisionState )
				fireModelChangeEvent(13);
			m_ImageController.setNerves(m_Nerves);
			fireModelChangeEvent(10);
		}		
	}
	
	/**
	 * With no current nerve, this asks to delete id -1.
	 */
	public void deleteCurrentNerve() {
		deleteNerve( m_CurrentId );
	}

	/**
	 * Nerves without control points, and null projections, are left out.
	 */
	public Vector<Spline2D> getPlaneNerveProjection( CubeOrientation orient, Object dir, int slice, double thickness ) {
		Vector<Spline2D> n2d = new Vector<Spline2D>();
		for ( SplineModel nerve : m_Nerves.values() ) {
			if ( nerve.getCtrlPointCnt() > 0 ) {
				Spline2D nerve2D = nerve.getUncontrollablePlane2DProjection( orient, dir, slice, thickness, nerve.getDiameter_mm() );
				if ( nerve2D != null ) {
					n2d.add( nerve2D );
				}
			}
		}
		return n2d;
	}

	/**
	 * Determines the visible cross-sections of the nerves that overlap with the given axial slice.
	 * @param z the z coordinate of the slice
	 * @param thickness the thickness of the slice in pixels
	 * @return the 2D projections of the nerves
	 */
	public Vector<Spline2D> getAxialNerveProjection( int z, int thickness ) {
		// Uses the linked orientation whenever one exists, whether or not centric mode is on,
		// unlike the axial implant projection. Only the current nerve can be shown as activated,
		// and only while m_ObjectActivated is true.
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;

		Vector<Spline2D> n2d = new Vector<Spline2D>();
		for ( Integer key : m_Nerves.keySet() ) {
			SplineModel nerve = m_Nerves.get( key );
			if ( nerve.getCtrlPointCnt() > 0 ) {
				Spline2D nerve2D = nerve.getAxial2DProjection( orientation, "CA", z, thickness );

				if ( key == m_CurrentId ) {
					nerve2D.setActivated( m_ObjectActivated );					
				} else {
					nerve2D.setActivated( false );
				}

				n2d.add( nerve2D );
			}
		}
		return n2d;
	}

	/**
	 * Control points are projected onto the spline only for the current nerve, and only when the
	 * nerve projection did not supply them.
	 */
	public Vector<Spline2D> getPanoramicNerveProjection( String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int thickness ) {
		Vector<Spline2D> n2d = new Vector<Spline2D>();
		int ctrlPntCnt = 0;
		for ( Integer key : m_Nerves.keySet() ) {
			SplineModel nerve = m_Nerves.get( key );
			ctrlPntCnt = nerve.getCtrlPointCnt();
			if ( ctrlPntCnt > 0 ) {
				Spline2D nerve2D = nerve.getPanoramic2DProjection2( m_PanOrientation, moduleKey, index, splinePoints, thickness );
				if ( key == m_CurrentId ) {
					nerve2D.setActivated( m_ObjectActivated );
					if ( !nerve2D.ctrlPntsSet() ) {
						nerve2D.setCtrlPoints( getCtrlProjection( nerve.getRotatedCtrlPoints( m_PanOrientation ), splinePoints ) );
					}
				} else {
					nerve2D.setActivated( false );
				}
				n2d.add( nerve2D );
			}
		}
		return n2d;
	}

	/**
	 * Every nerve whose projection lacks control points gets them here; they are visible within
	 * half the slice distance of the section.
	 */
	public Vector<Spline2D> getCrossSecNerveProjection( String moduleKey, int index, RxVector3 corner, RxVector3 unitWidth, int width, double sliceDistance, double sliceThicknessMm ) {
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;

		Vector<Spline2D> n2d = new Vector<Spline2D>();
		for ( Integer key : m_Nerves.keySet() ) {
			System.currentTimeMillis();
			SplineModel nerve = m_Nerves.get( key );
			if ( nerve.getCtrlPointCnt() > 0 ) {
				Spline2D nerve2D = nerve.getCrossSection2DProjection(orientation, moduleKey, index, corner, unitWidth, width, sliceThicknessMm );
				//sometimes no points are detected, calculate them here
				if ( !nerve2D.ctrlPntsSet() ) {
					nerve2D.setCtrlPoints( getCtrlProjection( nerve.getRotatedCtrlPoints(orientation), corner, unitWidth, width, sliceDistance / 2.0 ) );
				}
				if ( key == m_CurrentId ) {
					nerve2D.setActivated( m_ObjectActivated );
				} else {
					nerve2D.setActivated( false );
				}

				n2d.add( nerve2D );
			}
		}
		return n2d;
	}

	/**
	 * Surgery modules get no implant shapes. Crowns grouped with an implant are skipped here and
	 * in the other implant projections, and only shapes with a cut line are returned.
	 */
	public Vector<Implant2D> getPlaneImplantProjection( CubeOrientation orientation, String moduleKey, int slice ) {
		System.currentTimeMillis();
		Vector<Implant2D> i2d = new Vector<Implant2D>();

		if ( Constant3D.keyOfSurgery( moduleKey ) )
			return i2d;

		for ( ImplantModel implantModel : m_Implants.values() ) {
			if ( !implantModel.isGenericCrown() || !implantModel.isGrouped() ) {
				Implant2D implant2D = implantModel.get2DPlaneProjection( true, moduleKey, orientation, slice );
				if ( implant2D.hasCutLine() )
					i2d.add( implant2D );
			}
		}		

		return i2d;
	}

	/**
	 * For surgery modules, only visible surgery objects are projected. For all other modules, only
	 * visible overlays that belong to the root are projected, with control points hidden in
	 * explorer views. The plane is computed once and shared by all overlays.
	 */
	public Vector<Implant2D> getPlaneSTLImplantProjection( CubeOrientation orientation, Matrix4d head_orientation, String moduleKey, int slice, ArrayList<Integer> idsToRedraw ) {
		Vector<Implant2D> stl2DVector = new Vector<Implant2D>();
		if ( m_RenderingEnabled ) {

			RxVector3[] plane = orientation.getPlane( moduleKey, slice );
			for ( SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values() ) {
				if ( Constant3D.keyOfSurgery( moduleKey ) ) {
					if ( implant.isVisible() ) {
						if ( implant.getSurfaceOverlay().isSurgeryObject() ) {
							Implant2D implant2D = implant.get2DPlaneProjection( true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw );
							if ( implant2D.hasCutLine() )
								stl2DVector.add( implant2D );
						}
					}
				} else {
					if ( implant.isVisible() ) {
						if ( implant.getSurfaceOverlay().belongsToRoot() ) {

							Implant2D implant2D = implant.get2DPlaneProjection( true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw );
							if ( implant2D.hasCutLine() ) {
								if ( Constant3D.keyOfExplorer( moduleKey ) ) {
									implant2D.hideCtrlPoints();
								}
								stl2DVector.add( implant2D );
							}
						}
					}
				}
			}
		}		
		return stl2DVector;
	}

	/**
	 * Counterpart of getPlaneSTLImplantProjection() for proModel overlays, which are kept in m_SurfaceOverlays
	 */

	public Vector<Implant2D> getPlaneProModelProjection( CubeOrientation orientation, Matrix4d head_orientation, String moduleKey, int slice, ArrayList<Integer> idsToRedraw) {
		// Only the "SU" module and overlays of type 14 produce shapes; any other key gives an
		// empty vector.
		Vector<Implant2D> stl2DVector = new Vector<Implant2D>();
		if ( m_RenderingEnabled ) {
			RxVector3[] plane = orientation.getPlane( moduleKey, slice );
			for ( SurfaceOverlayModel implant : getActiveSurfaceOverlaysOnly().values() ) {
				if (moduleKey.equals("SU")) {
					if (implant.isVisible()){
						if(implant.getSurfaceOverlay().getType() == 14){
							Implant2D implant2D = implant.get2DPlaneProjection( true, moduleKey, orientation, head_orientation, slice, plane, idsToRedraw );
							if ( implant2D.hasCutLine() )
								stl2DVector.add( implant2D );
						}
					}
				}
			}
		}		
		return stl2DVector;
	}

	public Vector<Implant2D> getAxialSTLImplantProjection( int z ) {
		Vector<Implant2D> stl2DVector = new Vector<Implant2D>();
		if ( m_RenderingEnabled ) {
			// Centric mode switches both the orientation and the first argument of
			// get2DPlaneProjection. The models are looked up by the keys of the active copy, which
			// relies on each overlay's id matching its key in m_SurfaceOverlays.
			CubeOrientation orientation = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
			orientation.getDimensions( CubeOrientation.DIR_Z );
			RxVector3[] plane = orientation.getPlane( CubeOrientation.DIR_Z, z );

			for ( Integer key : getActiveSurfaceOverlaysOnly().keySet() ) {
				SurfaceOverlayModel implant = m_SurfaceOverlays.get( key );
				if ( implant.isVisible() ) {
					Implant2D stl2D = implant.get2DPlaneProjection( !m_CentricMode, "CA", orientation, null, z, plane, null );
					if ( stl2D.hasCutLine() ) {
						if ( !stl2D.ctrlPntsSet() ) {
							stl2D.setCtrlPoints( getPlaneCtrlPointProjection( CubeOrientation.DIR_Z, SurfaceOverlayModelTools.getRotatedCtrlPoints( orientation, implant ) ) );
						}
						if ( key == m_CurrentId ) {
							stl2D.setActivated( m_ObjectActivated );
						} else {
							stl2D.setActivated( false );
						}
						stl2DVector.add( stl2D );
					}
				}
			}
		}		
		return stl2DVector;
	}

	public Vector<Implant2D> getAxialImplantProjection( int z ) {
		System.currentTimeMillis();
		Vector<Implant2D> i2d = new Vector<Implant2D>();
		// Uses the same orientation rule as the axial STL projection. Missing control points fall
		// back to the rotated control points dropped onto the z plane.
		CubeOrientation orientation = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		for ( Integer key : m_Implants.keySet() ) {
			ImplantModel implant = m_Implants.get( key );
			if ( !implant.isGenericCrown() || !implant.isGrouped() ) {
				Implant2D implant2D = implant.get2DPlaneProjection( !m_CentricMode, "CA", orientation, z );
				if ( implant2D.hasCutLine() )  {
					if ( !implant2D.ctrlPntsSet() ) {
						implant2D.setCtrlPoints( getPlaneCtrlPointProjection( CubeOrientation.DIR_Z, implant.getRotatedCtrlPoints( orientation ) ) );
					}
					if ( key == m_CurrentId ) {
						implant2D.setActivated( m_ObjectActivated );
					} else {
						implant2D.setActivated( false );
					}
					i2d.add( implant2D );
				}
			}
		}		
		return i2d;
	}

	/**
	 * With activationEnabled false, the shapes get neither control points nor activation state.
	 * Missing control points are projected onto the spline, with the display diameter given in
	 * voxels.
	 */
	public Vector<Implant2D> getPanoramicImplantProjection( String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int rangeMax, int panThicknessInVoxels, boolean activationEnabled ) {
		Vector<Implant2D> i2d = new Vector<Implant2D>();
		System.currentTimeMillis();
		for ( Integer key : m_Implants.keySet() ) {
			ImplantModel implantModel = m_Implants.get( key );
			if ( !implantModel.isGenericCrown() || !implantModel.isGrouped() ) {
				Implant2D implant2D = implantModel.get2DPanoramicProjection( moduleKey, index, splinePoints, rangeMax, panThicknessInVoxels, m_PanOrientation );
				
				if ( implant2D.hasCutLine() ) {
					if ( activationEnabled ) {
						if ( !implant2D.ctrlPntsSet() ) {
							implant2D.setCtrlPoints( getCtrlProjection( implantModel.getRotatedCtrlPoints( m_PanOrientation ), splinePoints ), implantModel.getDisplayDiameter_mm()/m_ImageController.getPixelSizeMM());
						}
						if ( key == m_CurrentId ) {
							implant2D.setActivated( m_ObjectActivated );
						} else {
							implant2D.setActivated( false );
						}
					}
					i2d.add( implant2D );
				}
			}
		}
		return i2d;		
	}

	/**
	 * Only visible segmented teeth are projected.
	 */
	public Vector<Implant2D> getPanoramicSTLImplantProjection( String moduleKey, int index, ArrayList<RxVector3[]> splinePoints, int rangeMax, int panThicknessInVoxels, boolean activationEnabled ) {
		Vector i2d = new Vector<Implant2D>();
		System.currentTimeMillis();
		for ( Integer key : getActiveSurfaceOverlaysOnly().keySet() ) {
			SurfaceOverlayModel implantModel = m_SurfaceOverlays.get( key );
			if( implantModel.isSegmentedTooth() && implantModel.isVisible() ) {
				Implant2D implant2D = implantModel.get2DPanoramicProjection( moduleKey, index, splinePoints, rangeMax, panThicknessInVoxels, m_PanOrientation );
				if ( implant2D.hasCutLine() ) {
					if ( activationEnabled ) {
						if ( !implant2D.ctrlPntsSet() ) {
							implant2D.setCtrlPoints( getCtrlProjection( SurfaceOverlayModelTools.getRotatedCtrlPoints( m_PanOrientation, implantModel ), splinePoints ), implantModel.getDisplayDiameter_mm()/m_ImageController.getPixelSizeMM() );
						}
						if ( key == m_CurrentId ) {
							implant2D.setActivated( m_ObjectActivated );
						} else {
							implant2D.setActivated( false );
						}
					}
					i2d.add( implant2D );
				}
			}
		}
		return i2d;
	}

	/**
	 * The plane is built twice, unrotated and rotated, and both are given to each implant. Control
	 * points missing from a shape are placed by walking from plane[0] in the direction of
	 * plane[1], and they count as visible within distance 15.
	 */
	public Vector<Implant2D> getCrossSecImplantProjection( int index, RxVector3[] pntVec, int rangeMin, int rangeMax, int width, boolean mirrored, String moduleKey, boolean activationEnabled ) {
		CubeOrientation orientation = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		RxVector3[] plane = orientation.getPlane( pntVec, rangeMin, width, false, mirrored );
		RxVector3[] rotPlane = orientation.getPlane( pntVec, rangeMin, width, true, mirrored);

		Vector<Implant2D> i2d = new Vector<Implant2D>();
		for ( Integer key : m_Implants.keySet() ) {
			ImplantModel implant = m_Implants.get( key );

			if ( !implant.isGenericCrown() || !implant.isGrouped() ) {
				Implant2D implant2D = implant.get2DCrossSecProjection( moduleKey, index, plane, rotPlane, rangeMin, rangeMax, width, orientation.getRotationMatrix());
				if ( implant2D.hasCutLine() ) {
					if ( activationEnabled ) {
						if ( !implant2D.ctrlPntsSet() ) {
							implant2D.setCtrlPoints( getCtrlProjection( implant.getRotatedCtrlPoints( orientation ), plane[0], plane[1], width, 15 ) );
						}
						if ( key == m_CurrentId ) {
							implant2D.setActivated( m_ObjectActivated );
						} else {
							implant2D.setActivated( false );
						}
					}
					i2d.add( implant2D );
				}
			}
		}
		return i2d;
	}

	/**
	 * Surgery objects and hidden overlays are skipped, and control points use the same limit of
	 * 15.
	 */
	public Vector<Implant2D> getCrossSecSTLImplantProjection( int index, RxVector3[] pntVec, int rangeMin, int rangeMax, int width, boolean mirrored, String moduleKey, boolean activationEnabled ) {
		CubeOrientation orientation = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		RxVector3[] plane = orientation.getPlane( pntVec, rangeMin, width, false, mirrored );
		RxVector3[] rplane = orientation.getPlane( pntVec, rangeMin, width, true, mirrored);

		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);

		Vector<Implant2D> i2d = new Vector<Implant2D>();
		for ( Integer key : getActiveSurfaceOverlaysOnly().keySet() ) {
			SurfaceOverlayModel implant = m_SurfaceOverlays.get( key );

			if ( !implant.getSurfaceOverlay().isSurgeryObject() && implant.isVisible() ) {
				Implant2D implant2D = implant.get2DCrossSecProjection( moduleKey, index, plane, rplane, rangeMin, rangeMax, width, orientation.getRotationMatrix() );
				if ( implant2D.hasCutLine() ) {
					if ( activationEnabled ) {
						if ( !implant2D.ctrlPntsSet() ) {
							implant2D.setCtrlPoints( getCtrlProjection( SurfaceOverlayModelTools.getRotatedCtrlPoints( orientation, implant ), plane[0], plane[1], width, 15 ) );
						}
						if ( key == m_CurrentId ) {
							implant2D.setActivated( m_ObjectActivated );
						} else {
							implant2D.setActivated( false );
						}
					}
					i2d.add( implant2D );
				}
			}
		}
		return i2d;
	}

	/**
	 * Drops the axis the view looks along: a z view keeps (x, y), a y view keeps (x, z) and an x
	 * view keeps (y, z), with the dropped coordinate passed last. The direction is compared by
	 * reference with the CubeOrientation constants; any other object leaves the point unset but
	 * still visible.
	 */
	protected Vector<PointProjection> getPlaneCtrlPointProjection( Object dir, LinkedList<Point3d> m_RotCtrlPoints ) {
		Vector<PointProjection> projections = new Vector<PointProjection> (); 
		for ( Point3d pnt : m_RotCtrlPoints ) {
			PointProjection p = new PointProjection( 1, 8, PointProjection.CIRCLE, 10 );
			if ( dir == CubeOrientation.DIR_Z ) {
				p.set( pnt.x, pnt.y, pnt.z );
			} else if ( dir == CubeOrientation.DIR_Y ) {
				p.set( pnt.x, pnt.z, pnt.y );
			} else if ( dir == CubeOrientation.DIR_X ) {
				p.set( pnt.y, pnt.z, pnt.x );
			}
			p.setVisible( true );
			projections.add( p );
		}
		return projections;
	}

	//RxVector3 is used since it's unit vector can also hold negative values (whereas Point2D can not).

	/**
	 * retrieve the 2d point projections of a cross section of the generated panorama
	 * @param corner leftmost point of the view
	 * @param unitWidth unit width vector
	 * @param width amount of iterations with unitWidth
	 * @param sliceDist slice distance, half of it is the visibility limit for nerve control points
	 * @param orientation current view orientation
	 * @return a vector containing the point projections
	 */
	public Vector<PointProjection> getCtrlProjection( RxVector3 corner, RxVector3 unitWidth, int width, double sliceDist, CubeOrientation orientation ) {
		// Implants and overlays use a fixed visibility limit of 15, nerves half the slice
		// distance. Returns null when nothing is being edited or the id is -1.
		Vector<PointProjection> ctrlProj = null;
		if( m_ImplantEditing && m_CurrentId != -1 ) {
			if ( m_CurrentImplant != null ) {
				ctrlProj = getCtrlProjection( m_CurrentImplant.getRotatedCtrlPoints(orientation), corner, unitWidth, width, 15 );
			} else if ( m_CurrentSurfaceOverlay != null ) {
				ctrlProj = getCtrlProjection( SurfaceOverlayModelTools.getRotatedCtrlPoints( orientation, m_CurrentSurfaceOverlay ), corner, unitWidth, width, 15 );
			}
		} else if( m_NerveEditing && m_CurrentId != -1 ) {
			ctrlProj = getCtrlProjection( m_CurrentNerve.getRotatedCtrlPoints(orientation), corner, unitWidth, width, sliceDist / 2.0 );
		}
		return ctrlProj;
	}

	/**
	 * Walks from the corner along the section line in steps of half a unit; j counts the same half
	 * units, so it is the position along the line. At each step, the vector from the control point
	 * to the line is tested for being perpendicular to the line, and the step with the dot product
	 * nearest zero is kept. A point is visible only if such a step exists and its distance is
	 * below sliceDist.
	 */
	public Vector<PointProjection> getCtrlProjection( LinkedList<Point3d> ctrlPnts, RxVector3 corner, RxVector3 unitWidth, double width, double sliceDist ) {
		Vector<PointProjection> projections = new Vector<PointProjection> ();

		Vector2d tanVec = new Vector2d( unitWidth.x, unitWidth.y );
		tanVec.normalize();
		tanVec.scale( 0.5 );

		Vector2d normVec = new Vector2d();
		double distance = 0;

		for ( int i=0; i< ctrlPnts.size(); i++ ) {
			Point3d ctrlPnt = ctrlPnts.get( i );

			PointProjection projection = new PointProjection( i, 8, PointProjection.CIRCLE, 10 );
			double x = ctrlPnt.x;
			double y = ctrlPnt.y;
			double z = ctrlPnt.z;

			boolean found = false;
			Vector2d ctrlVec = new Vector2d( x, y );
			Vector2d pntVec = new Vector2d( corner.x, corner.y );

			normVec.sub( pntVec, ctrlVec );
			double dotProduct = tanVec.dot( normVec );

			// Worked case: corner (0,0), unitWidth (1,0), point (3,2). The start gives a dot
			// product of -1.5, truncated to -1, so it is not perpendicular. The dot product then
			// rises by 0.25 per step; steps 1.5 to 3 pass with shrinking magnitude, and step 3 has
			// a dot product of 0. The projection is (3, z) at distance 2 with sign +1, and with
			// sliceDist 15 it is visible.
			if ( perpendicular( dotProduct ) ) {
				found = true;
				projection.set( 0, z );
				distance = normVec.length();
				projection.setDistance( distance * orientationFactor( normVec, tanVec) );
			}
			// pntVec is advanced in place, so it always holds the line position for the current j.
			for ( double j=0.5; j < width; j+=0.5 ) {
				pntVec.add( pntVec, tanVec );
				normVec.sub( pntVec, ctrlVec );
				double dotProd = tanVec.dot( normVec );
				if ( perpendicular( dotProd ) && (Math.abs(dotProd) < Math.abs(dotProduct)) ) {
					dotProduct = dotProd;
					found = true;
					distance = normVec.length();
					projection.set( j, z );
					projection.setDistance( distance * orientationFactor( normVec, tanVec) );
				}
			}
			// is the current distance also smaller than radius distance ?
			if ( found && distance < sliceDist ) {
				projection.setVisible( true );
			}
			projections.add( projection );
		}
		return projections;
	}

	/**
	 * retrieve the 2d point projections of the current overlay or nerve on a panorama
	 * @param splinePnts y coordinates drawn in view, and x coordinates on which the view is projected
	 * @param orientation current view orientation
	 * @return a vector containing the point projections
	 */
	public Vector<PointProjection> getCtrlProjection( ArrayList<RxVector3[]> splinePnts, CubeOrientation orientation ) {
		// Unlike the section variant, this does not check m_CurrentId. It returns null when
		// neither edit flag is set.
		Vector<PointProjection> ctrlProj = null;
		if( m_ImplantEditing ) {
			if ( m_CurrentImplant != null ) {
				ctrlProj = getCtrlProjection( m_CurrentImplant.getRotatedCtrlPoints(orientation), splinePnts );
			} else if ( m_CurrentSurfaceOverlay != null ) {
				ctrlProj = getCtrlProjection( SurfaceOverlayModelTools.getRotatedCtrlPoints( orientation, m_CurrentSurfaceOverlay ), splinePnts );
			}
		} else if( m_NerveEditing ) {
			ctrlProj = getCtrlProjection( m_CurrentNerve.getRotatedCtrlPoints(orientation), splinePnts );
		}
		return ctrlProj;
	}

	/**
	 * retrieve the 2d point projections of a panorama
	 * @param ctrlPnts the control points to project
	 * @param splinePnts y coordinates drawn in view, and x coordinates on which the view is projected
	 * @return a vector containing the point projections
	 */
	public Vector<PointProjection> getCtrlProjection( LinkedList<Point3d> ctrlPnts, ArrayList<RxVector3[]> splinePnts ) {
		// Projects each control point onto the panoramic spline. For each spline index, the vector
		// from the point to that spline point is tested for being perpendicular to the local
		// spline direction, and the nearest such index becomes the x coordinate, with the point's
		// z as y. Indices 0 and 1 share the direction of the first segment, so at least two spline
		// points are needed. A point is visible only if one is found within distance 100.
		Vector<PointProjection> projections = new Vector<PointProjection> ();
		Vector2d tanVec = new Vector2d();
		Vector2d normVec = new Vector2d();
		double nearest = 0;

		for ( int i=0; i< ctrlPnts.size(); i++ ) {
			Point3d ctrlPnt = ctrlPnts.get( i );

			PointProjection projection = new PointProjection( i, 4, PointProjection.CIRCLE, 10 );

			double x = ctrlPnt.x;
			double y = ctrlPnt.y;
			double z = ctrlPnt.z;
			boolean found = false;

			Vector2d ctrlVec = new Vector2d( x, y );
			RxVector3 vec = splinePnts.get( 0 )[0]; 
			Vector2d p1Vec = new Vector2d( vec.x,  vec.y );

			vec = splinePnts.get( 1 )[0];
			Vector2d p2Vec = new Vector2d( vec.x,  vec.y );

			tanVec.sub( p2Vec, p1Vec );
			normVec.sub( p1Vec, ctrlVec );

			if ( perpendicular( tanVec, normVec ) ) {
				found = true;
				nearest = normVec.length();
				projection.set( 0, z );
				projection.setDistance( nearest * orientationFactor( normVec, tanVec) );
			}

			normVec.sub( p2Vec, ctrlVec );
			if ( perpendicular( tanVec, normVec ) ) {
				if( found ) {
					if( nearest > normVec.length()) {
						nearest = normVec.length();
						projection.set( 1, z );
						projection.setDistance( nearest * orientationFactor( normVec, tanVec) );
					}
				}
				else {
					found = true;
					nearest = normVec.length();
					projection.set( 1, z );
					projection.setDistance( nearest * orientationFactor( normVec, tanVec) );
				}
			}
			for ( int j=2; j< splinePnts.size(); j++ ) {
				p1Vec = p2Vec;

				vec = splinePnts.get( j )[0];
				p2Vec = new Vector2d( vec.x,  vec.y );


				tanVec.sub( p2Vec, p1Vec );
				normVec.sub( p2Vec, ctrlVec );

				if ( perpendicular( tanVec, normVec ) ) {
					if( found ) {
						if( nearest > normVec.length()) {
							nearest = normVec.length();
							projection.set( j, z );
							projection.setDistance( nearest * orientationFactor( normVec, tanVec) );
						}
					}
					else {
						found = true;
						nearest = normVec.length();
						projection.set( j, z );
						projection.setDistance( nearest * orientationFactor( normVec, tanVec) );
					}
				}
			}
			if ( found && nearest < 100 ){
				projection.setVisible( true );
			}

			projections.add( projection );
		}
		return projections;
	}

	/**
	 * Truncates the dot product to short, so any value strictly between -1 and 1 counts as
	 * perpendicular: 0.9 and -0.99 pass, 1.0 does not.
	 */
	private boolean perpendicular( Vector2d v1, Vector2d v2 ) {
		boolean perpend = false;
		if( (short)v1.dot( v2 ) == 0 )
			perpend = true;
		return perpend;
	}

	private boolean perpendicular( double dotProduct ) {
		boolean perpend = false;
		if( (short)dotProduct == 0 )
			perpend = true;
		return perpend;
	}

	/**
	 * Takes the sign of the 2D cross product of normal and tangent, with zero counting as +1. For
	 * normal (0,-2) and tangent (0.5,0) it is 0*0 - (-2)*0.5 = 1, so +1. The result gives the
	 * projection distance the sign of the side of the line the point is on.
	 */
	private int orientationFactor( Vector2d normal, Vector2d tangent ) {
		double z = normal.x * tangent.y - normal.y * tangent.x;
		if( z >= 0 )
			return 1;
		return -1;
	}

	public void regenerate(String uiKey) {
		fireModelChangeEvent(29, uiKey);
	}

	private GeneralPath generateSTLPathDummy( double x, double y ) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo( x, y );
		gp.lineTo( x+30, y );
		gp.lineTo( x+30, y+30 );
		gp.lineTo( x, y+30 );
		gp.lineTo( x, y );
		return gp;
	}

	/**
	 * Coordinates are recomputed and listeners told only when removeControlPoint reports a
	 * removal.
	 */
	public void removeNervePoint( int attachedPointIndex ) {
		if ( m_CurrentNerve != null && m_CurrentNerve.removeControlPoint( attachedPointIndex ) ) {
			m_CurrentNerve.calculateCoordinates();
			fireModelChangeEvent(10);
		}
	}

	/**
	 * A scale at or below zero is treated as 1. Sizes are millimetres divided by pixel size,
	 * multiplied by the scale and truncated. A 4 mm by 10 mm implant at 0.25 mm and scale 1 gives
	 * a 15 by 39 rectangle, or a 15 by 15 ellipse in the horizontal case.
	 */
	public RectangularShape getCurrentImplantShape( boolean horizontal, double scale, double pixelSize ) {
		if ( scale <= 0 )
			scale = 1;
		int width = 0;
		int height = 0;	
		if( m_CurrentImplant != null ) {
			width = ( int ) ( scale * m_CurrentImplant.getDisplayDiameter_mm() / pixelSize );
			height = ( int ) ( scale * m_CurrentImplant.getlength_mm() / pixelSize );
		}

		RectangularShape shape = null;
		if ( horizontal )
			shape = new Ellipse2D.Float( 0, 0, width - 1, width - 1 );
		else
			shape = new Rectangle2D.Float( 0, 0, width - 1, height - 1 );		
		return shape;
	}

	/**
	 * Red when no implant is current.
	 */
	public Color getCurrentImplantColor(){
		if ( m_CurrentImplant != null )
			return m_CurrentImplant.getColor();
		return Color.RED;
	}

	/**
	 * The "SU" key gets no implant branches. For other keys, grouped crowns and surgery screws are
	 * left out.
	 */
	public Hashtable<Integer, RxBranchGroup> getImplantBranches (String uiKey) {
		Hashtable<Integer, RxBranchGroup> branches = new Hashtable<Integer, RxBranchGroup>();

		if ( uiKey.equals("SU") )
			return branches;

		for( ImplantModel model : m_Implants.values() ) {
			if ( ( model.isGrouped() && model.isGenericCrown() ) ||  model.getImplant().isSurgeryScrew())
				continue;
			
			branches.put( model.getId(), model.getBranchGroup() );
		}

		return branches;
	}
	
	/**
	 * Includes only surgery screws, using their surgery volume rendering branch.
	 */
	public Hashtable<Integer, RxBranchGroup> getProModelScrewBranches_SurgeryVolumeRend (String uiKey) {
		Hashtable<Integer, RxBranchGroup> branches = new Hashtable<Integer, RxBranchGroup>();

		for( ImplantModel model : m_Implants.values() ) {
			if (model.getImplant().isSurgeryScrew())
				branches.put( model.getId(), model.getBranchGroup_SurgeryVolumeRend() );
		}

		return branches;
	}



	/**
	 * For "SU", only surgery objects contribute, with their surgery volume branch. Other keys get
	 * the root-belonging dental models, surgical guides and imported crowns.
	 */
	public HashMap<Integer, RxBranchGroup> getSurfaceOverlayBranches( String uiKey ) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( uiKey.equals("SU") ) {
				if ( model.getSurfaceOverlay().isSurgeryObject() )
					branches.put( model.getId(), model.getBranchGroup_SurgeryVolumeRend() );
			} else if ( model.getSurfaceOverlay().belongsToRoot() ) {
				if ( model.isDentalModel() || model.isSurgiGuide() || model.isImportedCrown() ) {
					branches.put( model.getId(), model.getBranchGroup() );
				}
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getTeethBranches( String uiKey ) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		if ( uiKey.equals("SU") )
			return branches;

		for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isSegmentedTooth() && model.getSurfaceOverlay().belongsToRoot() ) {
				branches.put( model.getId(), model.getBranchGroup() );
			}
		}

		return branches;
	}


	/**
	 * Nerves without a branch group are skipped.
	 */
	public HashMap<Integer, RxBranchGroup> getNerveBrances() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		for( SplineModel nerve : m_Nerves.values() ) {
			RxBranchGroup bg = nerve.getBranchGroup();
			if ( bg != null ) {
				branches.put( nerve.getId(), bg );
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getSurfaceOverlayBranches_SurgerySurfaceView() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isDentalModel() && model.isVisible() ) {
				branches.put( model.getId(), model.getBranchGroup_SurgerySurfaceView() );
			}
		}

		return branches;
	}

	/**
	 * Returns the first active post-op dental model in map order, or null.
	 */
	public RxBranchGroup getPostOpBranch_SurgerySurfaceView() {
		for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isPostOpDentalModel() ) {
				return model.getBranchGroup_SurgerySurfaceView();
			}
		}
		return null;
	}

	public HashMap<Integer, RxBranchGroup> getTeethBranches_SurgerySurfaceView() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		return branches;
	}

	public Hashtable<Integer, RxBranchGroup> getImplantBranches_SurgerySurfaceView () {
		Hashtable<Integer, RxBranchGroup> branches = new Hashtable<Integer, RxBranchGroup>();
		
		return branches;
	}

	/**
	 * Keys other than "SU" give an empty map, as in the two methods below.
	 */
	public HashMap<Integer, RxBranchGroup> getSurgicalSplintBranches_SurgeryVolumeRend( String uiKey ) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		if ( uiKey.equals("SU") ) {
			for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
				if ( model.isSurgicalSplint() || model.isSoftTissueSimulation() ) {
					branches.put( model.getId(), model.getBranchGroup_SurgeryVolumeRend() );
				}
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getProModelBranches_SurgeryVolumeRend( String uiKey ) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		if ( uiKey.equals("SU") ) {
			for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
				if ( model.isProModelImplant() ) {
					branches.put( model.getId(), model.getBranchGroup_SurgeryVolumeRend() );
				}
			}
		}

		return branches;
	}

	public HashMap<Integer, RxBranchGroup> getBoneSegment_SurgeryVolumeRend( String uiKey ) {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		if ( uiKey.equals("SU") ) {
			for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
				if ( model.isBoneSegment() ) {
					branches.put( model.getId(), model.getBranchGroup_SurgeryVolumeRend() );
				}
			}
		}

		return branches;
	}


	
	
	public HashMap<Integer, RxBranchGroup> getSurgicalSplintBranches_SurgerySurfaceView() {
		HashMap<Integer, RxBranchGroup> branches = new HashMap<Integer, RxBranchGroup>();

		for( SurfaceOverlayModel model : getActiveSurfaceOverlaysOnly().values() ) {
			if ( model.isSurgicalSplint() ) {
				branches.put( model.getId(), model.getBranchGroup_SurgerySurfaceView() );
			}
		}

		return branches;
	}

	/**
	 * Keys the copy by each model's own id rather than by its map key. Code that reads
	 * m_SurfaceOverlays with these keys, or compares them with m_CurrentId, relies on the two
	 * being equal.
	 */
	private HashMap<Integer, SurfaceOverlayModel> getActiveSurfaceOverlaysOnly() {
		HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = new HashMap<Integer, SurfaceOverlayModel> ();
		for ( SurfaceOverlayModel model : m_SurfaceOverlays.values() ) {
			if ( model.getSurfaceOverlay().isActive() ) {
				surfaceOverlays.put( model.getId(), model );
			}
		}
		return surfaceOverlays;
	}

	/**
	 * This method and the two below only forward fixed event ids to listeners;
	 * rootPointDistancesChanged also passes true as the extra flag.
	 */
	public void rotationCenterCollectionChanged() {
		fireModelChangeEvent( 46 );
	}
	
	public void rootPointDistancesChanged() {
		fireModelChangeEvent( 47, true );
	}

	public void needToUpdateRootPointDistances() {
		fireModelChangeEvent( 48 );
	}
}
