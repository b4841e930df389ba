/*
 * Holds an attribute type, its input method and a custom condition string, all set by the
 * constructor and kept in public fields.
 */
package sytavio.menus;

import java.io.Serializable;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;

public class AttributeAction implements Serializable
{
public AttributeType m_AttributeType;
public AttributeInputMethod m_AttributeInputMethod;

public String m_CustomCondition;

public AttributeAction(String customcondition, AttributeType type, AttributeInputMethod method)
{
	m_CustomCondition = customcondition;
	m_AttributeType = type;
	m_AttributeInputMethod = method;
}

}
