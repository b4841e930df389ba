/*
 * Event carrying a slice id from the constants below plus optional targeting data: a change flag,
 * a cube id, a string key and a position. forThisListener and eventForThisCube let listeners
 * ignore events meant for another key, position or cube, and defaults are chosen so that an event
 * with no targeting data reaches everyone. Each constructor sets only its own arguments, and every
 * one writes the position explicitly.
 */
package torrotor.event;

import java.util.EventObject;

public class SliceChangeEvent 
	extends EventObject 
{
	public final static int PANORAMIC_FOCUS_CHANGE = 0;
	public final static int SECTIONAL_FOCUS_CHANGE = 1;
	public final static int FOCUS_CHANGE = 2;
	
	public final static int SECTIONAL_SYSTEM_CHANGE = 4;
	public final static int PANORAMIC_SYSTEM_CHANGE = 5;
	public final static int PANORAMIC_THICKNESS_CHANGE = 6;
	
	public final static int DISTANCE_CHANGE = 11;
	public final static int THICKNESS_CHANGE = 12;
	public final static int PANORAMIC_DISTANCE_CHANGE = 16;
	
	public final static int CUBE_RANGE_CHANGED = 17;
	public final static int CUBE_CHANGED = 18;
	public final static int CUBE_TURNED = 19;
	public final static int CUBE_CLEARED = 20;
	public final static int LOOKUP_TABLE_CHANGE = 21;
	public final static int CUBE_EXPLORED = 22;
	
	public final static int DATA_TURNED = 23;
	
	public final static int CROP_AREA_CHANGE = 26;
	
	public final static int DEFAULT_STATE = 27;
	
	public final static int PANEL_RESIZED = 28;
	
	public final static int GRID_CHANGE = 29;
	public final static int TMJ_SECTIONAL_FOCUS_CHANGE = 31;
	public final static int TMJ_SLICE_CHANGE = 32;
	public final static int TMJ_SECTIONAL_SYSTEM_CHANGE = 33;
	public final static int TMJ_SECTIONAL_DISTANCE_CHANGE = 35;
	
	public final static int PAIR_GRID_CHANGE = 36;
	public final static int HIGHLIGHT_CHANGE = 37;
	public final static int REGENERATE = 38;
	
	public final static int PROFACE_PROFILES_CHANGED = 39;
	public final static int PANORAMIC_TYPE_CHANGE = 40;
	public final static int PANORAMIC_AUTOFOCUS_CHANGE = 41;
	public final static int ZOOM_CHANGE = 42;
	/**
	 * This sentinel is 43, whereas ActionModeChangeEvent uses 1000, so a cube id meant as "all"
	 * for one class means a single cube for the other.
	 */
	public final static int ALL_CUBES = 43;
	public final static int PANORAMIC_REND_ADJUSTED = 44;	
	public final static int CENTRIC_VIEW_SLICE_CHANGED = 45;
	
    protected int m_Id;
    protected boolean m_ChangeOn;
    protected int m_CubeId = 0;
    /**
     * An empty key matches any listener key in forThisListener; that method calls isEmpty, so a
     * null key passed to a constructor makes it throw NullPointerException.
     */
    protected String m_Key = new String();
    /**
     * Defaults to POSITION_ALL, so events built without a position reach listeners at every
     * position.
     */
    protected int m_Position = Integer.MAX_VALUE;
    
    public final static int POSITION_ALL = Integer.MAX_VALUE;

    public SliceChangeEvent(Object source, int id, boolean changeOn)
    {
	super(source);
	m_Id = id;
	m_ChangeOn = changeOn;
	m_Position = Integer.MAX_VALUE;
    }

    /**
     * Cube-targeted forms leave the key empty and the position at POSITION_ALL, so forThisListener
     * passes them for everyone.
     */
    public SliceChangeEvent(Object source, int id, int cubeId)
    {
	super(source);
	m_Id = id;
	m_CubeId = cubeId;
	m_Position = Integer.MAX_VALUE;
    }

    public SliceChangeEvent(Object source, int id, int cubeId, String key)
    {
	super(source);
	m_Id = id;
	m_CubeId = cubeId;
	m_Key = key;
	m_Position = Integer.MAX_VALUE;
    }

    public SliceChangeEvent(Object source, int id, boolean changeOn, String key)
    {
	super(source);
	m_Id = id;
	m_ChangeOn = changeOn;
	m_Key = key;
	m_Position = Integer.MAX_VALUE;
    }

    public SliceChangeEvent(Object source, int id, String key)
    {
	super(source);
	m_Id = id;
	m_Key = key;
	m_Position = Integer.MAX_VALUE;
    }
    
    /**
     * Position-targeted form: the key stays empty, so only the position filters listeners.
     */
    public SliceChangeEvent(Object source, int id, boolean changeOn, int position)
    {
	super(source);
	m_Id = id;
	m_ChangeOn = changeOn;
	m_Position = position;
    }
    
    public SliceChangeEvent(Object source, int id, boolean changeOn, String key, int position)
    {
        super(source);
        m_Id = id;
        m_ChangeOn = changeOn;
        m_Key = key;
        m_Position = position;
    }
    
    public SliceChangeEvent(Object source, int id, String key, int position)
    {
	super(source);
	m_Id = id;
	m_Key = key;
	m_Position = position;
    }

    public int getID()
    {
	return m_Id;
    }

    public boolean getChangeState()
    {
	return m_ChangeOn;
    }

    public String getKey()
    {
	return m_Key;
    }

    public int getCubeId()
    {
	return m_CubeId;
    }

    public int getPosition()
    {
	return m_Position;
    }
    
    /**
     * Rejects on key first, then on position. Example: key "A" with position 2 passes (2, "A") but
     * fails (3, "A") and (2, "B"), while an empty key with POSITION_ALL passes any pair.
     */
    public boolean forThisListener(int position, String key)
    {
        if(!m_Key.isEmpty() && !m_Key.equals(key))
            return false;
        
        if(m_Position != POSITION_ALL && m_Position != position)
            return false;
        
        return true;        
    }
    
    /**
     * Passes when the ids match or the event carries ALL_CUBES (43): an event for cube 1 fails for
     * cube 2, while a 43 event passes for both.
     */
    public boolean eventForThisCube(int cubeId) 
    {
        if(m_CubeId != cubeId
            && m_CubeId != ALL_CUBES)
            return false;
        
        return true;
    }
}
