/*
 * Event carrying an annotation id from the constants below together with a module key, both fixed
 * at construction. toString resolves the id to the name of the static constant holding that value
 * by reflection, or falls back to "?" followed by the number.
 */
package torrotor.event;

import java.lang.reflect.Field;
import java.util.EventObject;

import ralradex.tools.RxLogWriter;

public class AnnotationChangeEvent 
	extends EventObject 
{
	public final static int ANGLE_MODEL_CHANGED = 1;
	public final static int LEGTH_MODEL_CHANGED = 2;
	public final static int TEXT_MODEL_CHANGED = 3;
	public final static int ROI_MODEL_CHANGED = 4;
	
	public final static int MODEL_CHANGED = 5;
	
	public final static int LEGTH_INTERRUPTED = 6;
	public final static int ANGLE_INTERRUPTED = 7;
	public final static int VIEWPOINT_CHANGED = 8;
	
	public final static int REGENERATE = 9;
	
	public final static int NEW_3DROI = 10;
	public final static int ROI_MODEL_3D_CHANGED = 11;
	public final static int REPAINT = 12;
	
	public final static int REGION_MODEL_CHANGED = 13;
	
	protected int m_Id;
	
	protected String m_ModuleKey;
	
	public AnnotationChangeEvent( Object source, int eventId, String moduleKey ){
		super( source );
		
		m_Id = eventId;
		m_ModuleKey = moduleKey;
	}
	
	public int getID(){
		return m_Id;
	}
	
	public String getModuleKey(){
		return m_ModuleKey;
	}
	
	@Override
	public String toString() {
		// The first declared field whose value equals m_Id wins; for example, id 4 yields
		// "ROI_MODEL_CHANGED".
		for( Field f : AnnotationChangeEvent.class.getDeclaredFields() ){
			f.setAccessible( true );
			
			Object val = null;
			// Reading an instance field with a null receiver throws; the exception is logged here,
			// and val stays null, so that field is skipped.
			try{ val = f.get(null); }catch( Exception ex ){
				RxLogWriter.LOG.error(ex);
			}
			
			if( val != null && val.equals(m_Id) ){
				return f.getName();
			}
		}
		
		return "?" + m_Id;
	}

}
