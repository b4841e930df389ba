/*
 * Holds a named boolean that initialize snapshots and reset restores.
 */
package torrotor.renderer.attributes;

public class ToggleAttr extends Attr {
	boolean m_Value;
	boolean m_InitValue;
	
	public ToggleAttr(String name, boolean def_value) {
		super(name);
		
		m_Value = def_value;
		m_InitValue = def_value;
	}
	
	public void set(String stringValue) {
		// Boolean.valueOf gives true only for "true" in any letter case; any other text, including
		// null, gives false.
		boolean booleanValue = Boolean.valueOf(stringValue).booleanValue();
		set(booleanValue);
	}
	
	public void set(boolean newValue) {
		m_Value = newValue;
	}
	
	public void reset() {
		m_Value = m_InitValue;
	}
	
	public String toString() {
		return m_Name + " "+m_Value;
	}
	
	  public boolean getValue() {
		  return m_Value;
	  }
	  
	  public void initialize() {
		  m_InitValue = m_Value;
	  }
	
}
