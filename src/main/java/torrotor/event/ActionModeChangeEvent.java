/*
 * Event that carries one integer action id, taken from the constants below, plus optional payload:
 * an int value, an arbitrary object, two boolean flags, a cube id and a module key. Each
 * constructor fills only the fields it is given, and the rest keep Java defaults (0, false, null),
 * so a receiver must know which constructor a given id is sent with. eventForThisCube and
 * eventForAllCubes let listeners filter by cube, and toString maps the id back to a constant name
 * by reflection.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

public class ActionModeChangeEvent extends EventObject {

	/**
	 * Ids are not contiguous: for example 29-30, 39-45 and 47 are skipped, so code must not
	 * iterate over the range or index arrays by id.
	 */
	public final static int DRAW_NERVE = 1;
	public final static int DELETE_NERVE = 2;
	public final static int ADD_IMPLANT = 3;
	public final static int DRAW_IMPLANT = 4;
	public final static int DELETE_IMPLANT = 5;
	public final static int DRAW_PANORAMIC = 6;
	public final static int EDIT_PANORAMIC = 7;
	public final static int PANORAMIC_CONTOUR_SHOW = 8;
	public final static int RULER_SHOW = 9;
	public final static int ALL_SECTIONS_SHOW = 10;
	public final static int SAGITTAL_SHOW = 11;
	public final static int PANORAMIC_SHOW = 12;
	public final static int AXIAL_SHOW = 13;
	public final static int CORONAL_SHOW = 14;
	public final static int SECTION_SHOW = 15;
	public final static int ORDINAL_SECTION_LABELS = 16;
	public final static int NUMBER_SHOW = 17;
	public final static int SHOW_NERVES = 18;
	public final static int SHOW_IMPLANTS = 19;
	public final static int CLEAR_VIEW = 20;
	public final static int OPEN_NERVE_DLG = 21;
	public final static int OPEN_IMPLANT_DLG = 22;
	public final static int ANGLE_MEASURING = 23;
	public final static int LENGTH_MEASURING = 24;
	public final static int CROP = 25;
	public final static int ZOOM = 26;
	public final static int CUBE_EDITING = 27;
	public final static int MIRROR = 28;
	public final static int GENERATION_STATE = 31;
	public final static int DEFAULT_STATE = 32;
	public final static int ALL_AXIAL_SHOW = 33;
	public final static int ALL_SAGITTAL_SHOW = 34;
	public final static int ALL_CORONAL_SHOW = 35;
	public final static int ALL_PANORAMIC_SHOW = 36;
	public final static int MAXIMIZE = 37;
	public final static int DEFAULT_STATE_FOR_IMPLANT_CENTRIC = 38;
	
	public final static int RESTORE = 46;
	
	public final static int SHOW_EVERY_5TH = 48;
	public final static int DRAW_LEFT_PA = 49;
	public final static int DRAW_RIGHT_PA = 50;
	public final static int TMJ_LOCK = 51;
	public final static int CURSOR_SHOW = 53;
	public final static int ALL_CURSOR_SHOW = 54;
	public final static int PA_SHOW = 55;
	public final static int ALL_PA_SHOW = 56;
	public final static int FULL_CROSSEC = 57;
	public final static int FULL_PRINT = 58;
	public final static int OPEN_HU_DLG = 59;
	public final static int QUICKSHOT = 60;
	
	public final static int ADD_TEXT = 61;
	public final static int ADD_ARROW = 62;
	public final static int ALLOW_TOOL_POPUP = 63;
	public final static int ADD_RECTANGLE = 64;
	public final static int ADD_ELLIPSE = 65;
	
	public final static int ADD_CUBE = 66;
	public final static int ADD_SHPERE = 67;
	
	public final static int LOCK_SURFACE_MODEL = 68;
	public final static int REGION_GROW = 69;
	
	public final static int PROFACE_SNAPHOT = 70;
	
	public final static int ARCH_MIRROR_CROSS_SECTIONS = 71;
	
	public final static int PANORAMIC_AUTOFOCUS_SHOW = 72;
	public final static int PANORAMIC_AUTOFOCUS_LAYERS_SHOW = 73;
	public final static int GRID_TO_SINGLE = 74;
	public final static int KEY_PRESSED = 74;
	public final static int KEY_RELEASED = 75;
	public final static int RULER_SHOW_IN_MM = 76;
	public final static int ROTATE_AROUND_CROSS = 77;
	
	public final static int FREE_REGION_GROW = 78;
	
	public final static int SHOW_IMPLANT_EXTENSION = 79;
	public final static int SHOW_CUBE = 80;
	public final static int SHOW_IMPLANT_SAFETY_AREA = 81;
	public final static int SHOW_ANNOTATIONS = 82;
	
	public final static int CHANGE_GRID_SIZE = 84;
	
	public final static int JAW_SEGMENTATION = 85;
	public final static int JAW_TRACKING_MARKER_SELECTION = 86;
	public final static int JAW_SEGMENTATION_LIMITING = 87;
	public final static int JAW_SEGMENTATION_SEED_POINT_ADDING = 88;
	
	public final static int TOOTH_SEGMENTATION = 89;
	
	public final static int DATA_EDITING = 90;
	
	public final static int LOCK_SEGMENTED_TOOTH = 92;
	public final static int CENTRIC_VIEW_MODE = 93;
	
	public final static int SHOW_TANGENT_CROSS_SECTION = 94;
	public final static int COPY_IMPLANT = 95;
	public final static int AIRWAYS_TOOL = 96;
	public final static int CEPH_POINT_ADDING = 97;
	public final static int MOVE_MODE = 98;
	public final static int DRAW_PLANE_MODE = 99;
	public final static int RESET_GUI_MODE = 100;
	public final static int SELECT_PLANE_SIDE_MODE = 101;
	public final static int ADD_SCREW = 102;
	public final static int ADD_PLANE_USING_THREE_POINTS_MODE = 103;
	public final static int DRAW_ENDO_NERVE = 104;
	public final static int SPHERICAL_HARMONICS = 105;
	public final static int HEAD_ORIENTATION_MODE = 106;
	
	public final static int UPDATE_HEAD_ORIENTATION = 107;

	public final static int ROTATION_TOOL_2D_UPDATED = 108;
	public final static int CHANGE_VISIBLE_PANEL = 109;
	
	public final static int MODIFY_CUTTING_PLANES_MODE = 110;
	
	/**
	 * Compared by value against the static constants in toString, so any new constant is picked up
	 * there without further changes.
	 */
	protected int m_EventId;
	/**
	 * Set only by the constructors taking an int value, and 0 otherwise.
	 */
	protected int m_Value;

	/**
	 * Set only by the Object/moduleKey constructor; in that form m_On stays false.
	 */
	protected Object m_Object;
	protected boolean m_On;
	/**
	 * Second flag, set only by the two constructors that take a second boolean; false elsewhere.
	 */
	protected boolean m_Mode;
	/**
	 * Null unless a constructor takes a module key.
	 */
	protected String m_ModuleKey;
	/**
	 * Sentinel cube id: an event carrying it passes eventForThisCube for every listener's cube id.
	 */
	public final static int ALL_CUBES = 1000;
    /**
     * Stays 0 when the constructor takes no cube id, so such an event passes eventForThisCube(0)
     * and fails for any other cube id.
     */
    protected int m_CubeId = 0;

	public ActionModeChangeEvent(Object source, int id, boolean on) {
		super(source);
		m_EventId = id;
		m_On = on;
	}

    public ActionModeChangeEvent(Object source, int id, boolean on, int cubeId) {
        super(source);
        m_EventId = id;
        m_On = on;
        m_CubeId = cubeId;
    }

	public ActionModeChangeEvent(Object source, int id, boolean on, int cubeId, String moduleKey) {
        super(source);
        m_EventId = id;
        m_On = on;
        m_CubeId = cubeId;
        m_ModuleKey = moduleKey;
    }

	public ActionModeChangeEvent(Object source, int id, boolean on, String moduleKey) {
		super(source);
		m_EventId = id;
		m_On = on;
		m_ModuleKey = moduleKey;
	}

	/**
	 * Here m_On is false and m_Value is 0, so receivers of this form should read getObject rather
	 * than on().
	 */
	public ActionModeChangeEvent(Object source, int id, Object object, String moduleKey){
		super(source);
		m_EventId = id;
		m_Object = object;
		m_ModuleKey = moduleKey;
	}

	public ActionModeChangeEvent(Object source, int id, boolean on, boolean mode) {
		super(source);
		m_EventId = id;
		m_On = on;
		m_Mode = mode;
	}

	/**
	 * m_On stays false in this form, so on() reports false even for ids that toggle something.
	 */
	public ActionModeChangeEvent(Object source, int id, int value) {
		super(source);
		m_EventId = id;
		m_Value = value;
	}

	public ActionModeChangeEvent(Object source, int id, int value, boolean on) {
		super(source);
		m_EventId = id;
		m_Value = value;
		m_On = on;
	}

	public ActionModeChangeEvent(Object source, int id, int value, boolean on, String moduleKey) {
		super(source);
		m_EventId = id;
		m_Value = value;
		m_On = on;
		m_ModuleKey = moduleKey;
	}

	public ActionModeChangeEvent(Object source,	int id,	int value, boolean on, boolean mode) {
		super(source);
		m_EventId = id;
		m_Value = value;
		m_On = on;
		m_Mode = mode;
	}

	public int getID() {
		return m_EventId;
	}

	public int getValue() {
		return m_Value;
	}

	public Object getObject() {
		return m_Object;
	}

	public boolean on() {
		return m_On;
	}
	
	public boolean mode() {
		return m_Mode;
	}

	public int getCubeId() {
        return m_CubeId;
    }

	public String getModuleKey() {
		return m_ModuleKey;
	}

	@Override
	public String toString() {
		// Walks every declared field and returns the name of the first one whose value equals the
		// id; with id 26 this yields "ZOOM". An id with no matching constant, such as 200, gives
		// "?200".
		for (Field f : ActionModeChangeEvent.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object val = null;
			// Reading an instance field with a null receiver throws, and the empty catch leaves
			// val null, so only static constants can match; val.equals works because the boxed
			// Integer is compared with the autoboxed m_EventId.
			try { val = f.get(null); } catch (Exception e) { }
			if (val != null && val.equals(m_EventId)) {
				return f.getName();
			}
		}

		return "?" + m_EventId;
	}

    /**
     * Passes when the cube ids match or the event targets ALL_CUBES: an event for cube 2 fails for
     * listener 3, while an ALL_CUBES event passes for both.
     */
    public boolean eventForThisCube(int cubeId) {

        if(m_CubeId != cubeId
            && m_CubeId != ALL_CUBES)
            return false;

        return true;
    }

    /**
     * True only for the ALL_CUBES sentinel, not for an event whose cube id merely matches the
     * caller's.
     */
    public boolean eventForAllCubes()
    {
        if(m_CubeId == ALL_CUBES)
            return true;
        
        return false;
    }
}
