package torrotor.renderer.attributes;

/**
 * A choice among named options, kept as the index of the chosen one.
 */
public class ChoiceAttr extends Attr {
	String[] m_ValueNames;
	int m_Value;
	int m_InitValue;

	public ChoiceAttr(String name, String[] valueNames, int def_value) {
		super(name);
		m_ValueNames = valueNames;
		m_Value = def_value;
		m_InitValue = def_value;
	}

	/** Selects the option with this name; an unknown name leaves the value unchanged. */
	public void set(String stringValue) {
		// The first matching name wins, and matching is case-sensitive.
		for (int i = 0; i < m_ValueNames.length; i++) {
			if (m_ValueNames[i].equals(stringValue)) {
				m_Value = i;
				return;
			}
		}
	}

	/**
	 * No range check: an index outside the names makes getValueName and toString throw.
	 */
	public void set(int value) {
		m_Value = value;
	}

	public int getValue() {
		return m_Value;
	}

	public String getValueName() {
		return m_ValueNames[m_Value];
	}

	public void reset() {
		m_Value = m_InitValue;
	}

	public void initialize() {
		m_InitValue = m_Value;
	}

	public String toString() {
		return m_Name + " " + getValueName();
	}
}
