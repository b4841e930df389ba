package sytavio.notes;

import java.io.Serializable;

import sytavio.enums.AttributeType;

/**
 * The value a note gives an attribute of a clinical condition (e.g. Caries: OCCLUSAL = true),
 * stored with the note as "condition;attribute;value".
 */
public class AttributeValue implements Serializable
{
	static final long serialVersionUID = 1L;

	public String m_CustomCondition;
	public AttributeType m_AttributeType;
	/** Boolean, Double, Integer or String, as AttributeType.getClass gives for the attribute. */
	public Object m_AttributeValue;

	/**
	 * Nothing here checks that the value's class matches the attribute type; the caller must pass
	 * the right one.
	 */
	public AttributeValue(String customCondition, AttributeType type, Object value)
	{
		m_CustomCondition = customCondition;
		m_AttributeType = type;
		m_AttributeValue = value;
	}
}
