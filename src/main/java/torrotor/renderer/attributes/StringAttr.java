/*
 * Holds a named string value that initialize snapshots and reset restores; toString joins the
 * inherited name and the value with one space.
 */
package torrotor.renderer.attributes;

public class StringAttr extends Attr {
	
	String m_Value;
	String m_InitValue;
	
	public StringAttr(String name, String def_value) {
		super(name);
		
		m_Value = def_value;
		m_InitValue = def_value;
	}
	
	public void set(String newValue) {
		m_Value = newValue;
	}
	
	public void reset() {
		m_Value = m_InitValue;
	}
	
	public String toString() {
		return m_Name + " "+m_Value;
	}
	
	  public String getValue() {
		  return m_Value;
	  }
	  
	  public void initialize() {
		  m_InitValue = m_Value;
	  }
	
}
