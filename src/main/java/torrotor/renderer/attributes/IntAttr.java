package torrotor.renderer.attributes;

/**
 * An integer rendering setting, e.g. a grey value threshold.
 */
public class IntAttr extends Attr {
	int m_Value;
	int m_InitValue;

	public IntAttr(String name, int def_value) {
		super(name);
		m_Value = def_value;
		m_InitValue = def_value;
	}

	/** Text that is not an integer leaves the value unchanged. */
	public void set(String stringValue) {
		// The text is trimmed first, so " 12 " parses; null text and decimals such as "1.5" are
		// ignored.
		try {
			set(Integer.parseInt(stringValue.trim()));
		} catch (NumberFormatException | NullPointerException e) {
		}
	}

	public void set(int newValue) {
		m_Value = newValue;
	}

	public int getValue() {
		return m_Value;
	}

	public void reset() {
		m_Value = m_InitValue;
	}

	public void initialize() {
		m_InitValue = m_Value;
	}

	public String toString() {
		return m_Name + " " + m_Value;
	}
}
