package torrotor.renderer.attributes;

/**
 * A floating point rendering setting, e.g. the transparency.
 */
public class DoubleAttr extends Attr {
	double m_Value;
	double m_InitValue;

	public DoubleAttr(String name, double def_value) {
		super(name);
		m_Value = def_value;
		m_InitValue = def_value;
	}

	/** Text that is not a number leaves the value unchanged. */
	public void set(String stringValue) {
		// The text is trimmed first, so " 1.5 " parses; null text is ignored too.
		try {
			set(Double.parseDouble(stringValue.trim()));
		} catch (NumberFormatException | NullPointerException e) {
		}
	}

	public void set(double newValue) {
		m_Value = newValue;
	}

	public double getValue() {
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
