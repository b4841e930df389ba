/*
 * Represents a phantom type either as one of the two known DICOM phantoms or as a custom code made
 * of a value, a meaning and a designator. The constructors decide which form applies and whether
 * it is valid. getCodeEntry, getValue and getMeaning then read whichever form was set.
 */
package valroro.types;

public class PhantomType {
	
	/**
	 * getValue, getMeaning and toString each switch over both constants. The trailing return of an
	 * empty string is reached only if a constant is added without a matching case.
	 */
	public enum Phantom {
		HEAD, BODY;
		
		public String getValue() {
			switch (this) {
			case HEAD:
				return "113690";
			case BODY:
				return "113691";
			}
			return "";
		}
		
		public String getMeaning() {
			switch (this) {
			case HEAD:
				return "IEC Head Dosimetry Phantom";
			case BODY:
				return "IEC Body Dosimetry Phantom";
			}
			return "";
		}
		
		@Override
		public String toString() {
			switch (this) {
			case HEAD:
				return "(\"DCM\", \"113690\",\"IEC Head Dosimetry Phantom\")\"";
			case BODY:
				return "(\"DCM\", \"113691\",\"IEC Body Dosimetry Phantom\")\"";
			}
			return "";
		}
	}
	
	private Phantom m_Phantom;
	private boolean m_isValid;
	private String m_Raw;
	private String m_CustDesignator;
	private String m_CustValue;
	private String m_CustMeaning;
	private boolean m_isCustom;
	
	public PhantomType(Phantom type) {
		m_Phantom = type;
		m_isValid = (type != null);
		m_isCustom = false;
	}
	
	/**
	 * Throws NullPointerException for a null argument. The input is upper-cased before splitting,
	 * so custom parts are stored upper-case and without trimming.
	 */
	public PhantomType(String type) {
		type = type.toUpperCase();
		String[] values = type.split(",");
		
		if (values.length == 1) {
			/* Match the type against the code value or meaning of a known phantom */
			for (Phantom ph : Phantom.values()) {
				// The first constant in declaration order that matches wins. For example, "HEAD"
				// is contained in "IEC HEAD DOSIMETRY PHANTOM", so it selects HEAD, while
				// "PHANTOM" also selects HEAD because HEAD is checked before BODY.
				if (ph.getValue().equals(type)) {
					m_Phantom = ph;
					break;
				}
				else if(ph.getMeaning().toUpperCase().contains(type)) {
					m_Phantom = ph;
					break;
				}
			}
			m_isCustom = false;
		}
		else if (values.length == 3) {
			m_CustValue = values[0];
			m_CustMeaning = values[1];
			m_CustDesignator = values[2];
			m_isCustom = true;
		}

		m_isValid = (m_Phantom != null) || m_isCustom;
		m_Raw = type;
	}
	
	/**
	 * Any null or empty argument makes the object invalid and non-custom. In that case
	 * getCodeEntry returns null, and getValue and getMeaning return null.
	 */
	public PhantomType(String designator, String value, String meaning) {
		if (designator == null || designator.isEmpty() || value == null || value.isEmpty() || meaning == null || meaning.isEmpty()) {
			m_isValid = false;
			m_isCustom = false;
		}
		else {
			m_CustDesignator = designator;
			m_CustValue = value;
			m_CustMeaning = meaning;
			m_isValid = true;
			m_isCustom = true;
		}
		
		
	}
	
	public boolean isValid() {
		return m_isValid;
	}
	
	public boolean isCustom() {
		return m_isCustom;
	}
	
	/**
	 * A known phantom takes precedence and always uses the "DCM" designator. A custom code is used
	 * only when it is valid; otherwise the method returns null.
	 */
	public CodeEntry getCodeEntry() {
		CodeEntry entry = null;
		
		if (m_Phantom != null) {
			entry = new CodeEntry("", m_Phantom.getValue(), m_Phantom.getMeaning(), "DCM");
		}
		else if (isCustom() && isValid()) {
			entry = new CodeEntry("", m_CustValue, m_CustMeaning, m_CustDesignator);
		}
		
		return entry;
	}
	
	/**
	 * When the object is invalid, this returns m_CustValue, which is null unless a three-part
	 * string set it.
	 */
	public String getValue() {
		return (isValid() && !isCustom())? m_Phantom.getValue() : m_CustValue;
	}
	
	public String getMeaning() {
		return (isValid() && !isCustom())? m_Phantom.getMeaning() : m_CustMeaning;
	}
}
