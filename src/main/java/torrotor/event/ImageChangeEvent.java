/*
 * Event carrying an image id from the constants below and, optionally, a cube id. toString turns
 * the id back into its constant's name by reflection, or into "?" plus the number when no constant
 * has that value.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

import ralradex.tools.RxLogWriter;

public class ImageChangeEvent 
	extends EventObject 
{
	/**
	 * Ids are not contiguous: 14-17 are absent, so code must not iterate over the range.
	 */
	public final static int VIEWS_CHANGED = 1;
	public final static int OPEN_IMAGE = 2;
	public final static int CLEAR_IMAGE = 3;
	public final static int STORE_VIEW = 4;
	public final static int RESET_CURSOR = 5;
	public final static int LOOKUP_TABLE_CHANGED = 6;
	public final static int THICKNESS_CHANGE = 7;
	public final static int INIT_DONE = 8;
	
	public final static int REND_THRESHOLD_CHANGE = 9;
	public final static int REND_TRANSPARENCY_CHANGE = 10;
	public final static int REND_BRIGHTNESS_CHANGE = 11;
	public final static int REND_CONTRAST_CHANGE = 12;
	public final static int REND_MODE_CHANGE = 13;
	
	public final static int PSEUDO_COLORS_CHANGED = 18;
	
	public final static int OPEN_SURFACE_IMAGE = 19;
	public final static int CLEAR_SURFACE_IMAGES = 20;
	
	public final static int HEAD_ORIENTATION_CHANGED = 21;
	public final static int REFERENCE_COORDINATE_CHANGED = 22;
	public final static int MANDIBLE_ROTATION_AXIS_CHANGED = 23;
	
	protected int m_Id;
	protected boolean m_On;
	protected String m_Key;
	/**
	 * Stays 0 with the two-argument constructor, so listeners comparing cube ids see such events
	 * as belonging to cube 0.
	 */
	protected int m_CubeId = 0;

	public ImageChangeEvent( Object source, int eventId ){
		super( source );
		
		m_Id = eventId;
	}

	public ImageChangeEvent( Object source, int eventId, int cubeId ){
		super( source );
		
		m_Id = eventId;
		m_CubeId = cubeId;
	}
	
	public int getID(){
		return m_Id;
	}
	
	public String getKey(){
		return m_Key;
	}
	
	@Override
	public String toString() {
		// Static constants are read by value; for example, id 6 resolves to
		// "LOOKUP_TABLE_CHANGED", and an unknown id such as 99 gives "?99".
		for( Field f : ImageChangeEvent.class.getDeclaredFields() ){
			f.setAccessible( true );
			
			Object val = null;
			// Instance fields cannot be read with a null receiver; the failure is logged, and val
			// stays null, so they never match.
			try{ val = f.get(null); }catch( Exception ex ){
				RxLogWriter.LOG.error( ex );
			}
			
			if( val != null && val.equals(m_Id) ){
				return f.getName();
			}
		}
		
		return "?" + m_Id;
	}
	
	public int getCubeId() {
        return m_CubeId;
    }
}
