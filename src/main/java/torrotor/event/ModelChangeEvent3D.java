/*
 * Event that adds 3D-specific ids to the inherited ModelChangeEvent, starting at 10, and otherwise
 * relies on that superclass for its fields. The constructors delegate to matching superclass
 * constructors; two of them then store a module key in the inherited m_ModuleKey field. toString
 * looks for a constant name first among this class's statics and then among the superclass's, so a
 * value defined in both classes resolves to this class's name.
 */
package torrotor.event;

import java.lang.reflect.Field;

import belsatec.implant.ModelChangeEvent;

public class ModelChangeEvent3D 
	extends ModelChangeEvent
{
	/**
	 * Values run from 10 to 49 with 18 absent; a new id should not reuse a number already defined
	 * here or in the superclass, or toString and listeners will confuse them.
	 */
	public final static int NERVE_MODEL_CHANGED = 10;
	public final static int NERVE_FOCUS_CHANGED = 11;
	public final static int IMPLANT_PLAN_2D_VIEWPOINT_CHANGED = 12;
	public final static int IMPLANT_COLLISION_STATE_CHANGED = 13;
	public final static int NERVE_COLLISION_STATE_CHANGED = 14;
	public final static int JAW_TRACKING_MARKERS_CHANGED = 15;
	public final static int JAW_TRACKING_STARTING_VOLUME_CHANGED = 16;
	public final static int JAW_TRACKING_JAW_SEGMENTATIONS_CHANGED = 17;
	public final static int JAW_TRACKING_THRESHOLD_CHANGED = 19;
	public final static int JAW_TRACKING_2D_VIEWPOINT_CHANGED = 20;
	public final static int PROCESS_STATE_CHANGED = 21;
	public final static int TOOTH_SEGMENTATION_CHANGED = 22;
	public final static int JAW_SEGMENTATION_MESHES_CHANGED = 23;
	public final static int JAW_SEGMENTATION_MARKERS_CHANGED = 24;
	public final static int JAW_TRACKING_RECORDS_CHANGED = 25;
	public final static int SURFACE_MEASUREMENTS_CHANGED = 26;
	public final static int JAW_SEGMENTATION_VISIBILITY_CHANGED = 27;
	
	public final static int DATA_POSITION_CHANGED = 28;
	public final static int REGENERATE = 29;
	public final static int STL_LOCK_STATE_CHANGED = 30;
	
	public final static int IOSCAN_VISIBILITY_CHANGED = 31;
	public final static int TOOTH_VISIBILITY_CHANGED = 32;
	public final static int UPDATE_ANNOTATIONS_IN_GRAPHICS = 33;
	
	public final static int SURFACE_MEASUREMENTS_RESET = 34;
	
	public final static int SURFACE_MODELS_CHANGED = 35;
	
	public final static int GUIDE_VISIBILITY_CHANGED = 36;
	public final static int IMPLANT_VISIBILITY_CHANGED = 37;
	
	public final static int PROFACE_OVERLAYS_CHANGED = 38;
	
	public final static int JAW_SEGMENTATION_VOXELS_CHANGED = 39;
	
	public final static int ANATOMIC_LANDMARK_COLLECTION_CHANGED = 40;
	
	public final static int ACTIVE_ANATOMIC_LANDMARK_CHANGED = 41;
	
	public final static int SURGICAL_SPLINT_VISIBILITY_CHANGED = 42;
	
	public final static int FITTING_MATRIX_TO_POSTOP_OCCLUSION_CHANGED = 43;
	
	public final static int ANATOMIC_LANDMARK_ANNOTATION_CHANGED = 44;
	
	public final static int SURGICAL_CUTTING_PLANES_CHANGED = 45;
	
	public final static int ROTATION_CENTER_COLLECTION_CHANGED = 46;
	
	public final static int ROOT_POINT_DISTANCES_CHANGED = 47;
	public final static int NEED_TO_UPDATE_ROOT_POINT_DISTANCES = 48;
	
	public final static int PROMODEL_IMPLANT_VISIBILITY_CHANGED = 49;
	
	public ModelChangeEvent3D( Object source, int eventId ){
		super( source, eventId );
	}
	
	/**
	 * The key is assigned after super because the superclass constructor called here takes no key;
	 * it writes the inherited protected field directly.
	 */
	public ModelChangeEvent3D( Object source, int eventId, String moduleKey ){
		super( source, eventId );
		
		m_ModuleKey = moduleKey;
	}

	public ModelChangeEvent3D( Object source, int eventId, boolean on ){
		super( source, eventId, on );
	}
	
	/**
	 * Same pattern as above: the on flag goes through the superclass, and the key is assigned
	 * afterwards.
	 */
	public ModelChangeEvent3D( Object source, int eventId, String moduleKey, boolean on ){
		super( source, eventId, on );
		
		m_ModuleKey = moduleKey;
	}

	/**
	 * Both booleans are handed to the superclass unchanged; their meaning is defined by
	 * ModelChangeEvent.
	 */
	public ModelChangeEvent3D( Object source, int id, boolean value, boolean on ){
		super( source, id, value, on );
	}
	
	@Override
	public String toString() {
		// First pass covers only fields declared in this class; instance fields fail the
		// null-receiver read and are skipped by the empty catch.
		for( Field f : ModelChangeEvent3D.class.getDeclaredFields() ){
			f.setAccessible( true );
			
			Object val = null;
			try{ val = f.get(null); }catch( Exception e ){
			}
			
			if( val != null && val.equals(m_Id) ){
				return f.getName();
			}
		}
		
		// getDeclaredFields on ModelChangeEvent returns only fields declared in that class, not
		// its ancestors, so constants further up the hierarchy are not found and the result is "?"
		// plus the id.
		for( Field f : ModelChangeEvent.class.getDeclaredFields() ){
			f.setAccessible( true );
			
			Object val = null;
			try{ val = f.get(null); }catch( Exception e ){
			}
			
			if( val != null && val.equals(m_Id) ){
				return f.getName();
			}
		}
		
		return "?" + m_Id;
	}
	
}
