/*
 * Event reporting either that a module was switched on or off, or that the active module key
 * changed. The two constructors fill disjoint fields, leaving the others at their defaults.
 */
package torrotor.event;

import java.util.EventObject;

public class ModuleChangeEvent 
	extends EventObject 
{

	public final static int MODULE_CHANGED = 3;
	
	//Module got turned ON/OFF
	protected int m_Id;
	protected boolean m_On;
	
	//Module got changed
	private String m_ModuleKey = null;
	private String m_PreviousModuleKey = null;
	
	public ModuleChangeEvent( Object source, int eventId, boolean state ){
		super( source );
		
		m_Id = eventId;
		m_On = state;
	}
	
	/**
	 * With this form m_On stays false; either key may be null, the previous key included, if the
	 * caller passes null.
	 */
	public ModuleChangeEvent( Object source, int eventId,  String moduleKey, String previousModuleKey ){
		super( source );
		
		m_Id = eventId;
		m_ModuleKey = moduleKey;
		m_PreviousModuleKey = previousModuleKey;
	}
	
	public int getID(){
		return m_Id;
	}
	
	public boolean on(){
		return m_On;
	}
	
	public String getModuleKey(){
		return m_ModuleKey;
	}
	
	public String getPreviousModuleKey(){
		return m_PreviousModuleKey;
	}
}
