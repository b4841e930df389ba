/*
 * Describes one selection criterion: a group and item type, an attribute name, its value text and
 * a logic operation. It is built either by the full constructor or, when read from XML, by the
 * no-argument constructor followed by readXMLAttributes. It is a leaf in the XML tree, holding no
 * child elements. Each enum is written with asString and read back with fromString under matching
 * attribute names.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;

public class SelectionSpecifier implements Serializable, XMLInterface
{
	private static String XML_NAME = "selection-specifier";
	private String				m_ClinicalCondition;
	private String				m_Attribute;
	private String				m_AttributeValues;
	private AttributeValueType	m_Value;
	private LogicOperationType	m_Logic;
	private SelectionItemType	m_SelectionItemType;
	private SelectionGroupType	m_SelectionGroupType;

	/**
	 * XMLInputStream creates instances reflectively through this constructor, so it must stay
	 * public and take no arguments.
	 */
	public SelectionSpecifier()
	{

	}

	public SelectionSpecifier(String condition, SelectionItemType itemtype, SelectionGroupType group, String attribute, String value, LogicOperationType logic)
	{
		super();
		m_SelectionItemType = itemtype;
		m_SelectionGroupType = group;
		m_ClinicalCondition = condition;
		m_Attribute = attribute;
		m_AttributeValues = value;
		m_Logic = logic;
	}

	public String getClinicalCondition()
	{
		return m_ClinicalCondition;
	}
	
	public SelectionItemType getSelectionItemType()
	{
		return m_SelectionItemType;
	}
	
	public SelectionGroupType getSelectionGroupType()
	{
		return m_SelectionGroupType;
	}

	public void setClinicalCondition(String name)
	{
		m_ClinicalCondition = name;
	}

	public String getAttribute()
	{
		return m_Attribute;
	}

	public String getAttributeValues()
	{
		return m_AttributeValues;
	}
	
	public AttributeValueType getAttributeValueType()
	{
		return m_Value;
	}

	public LogicOperationType getLogicOperation()
	{
		return m_Logic;
	}

	/*
	 * XML interface implementation
	 */
	public void writeXMLAttributes(XMLOutputStream out)
	{
		// The group, item and logic fields must be set before writing, because asString is called
		// on each; an instance made by the no-argument constructor that has not yet read
		// attributes fails here. These attribute names must match the ones read below.
		out.writeAttribute("group", m_SelectionGroupType.asString());
		out.writeAttribute("item", m_SelectionItemType.asString());
		out.writeAttribute("attribute", m_Attribute);
		out.writeAttribute("value", m_AttributeValues);
		out.writeAttribute("logic-op", m_Logic.asString());
	}

	public void readXMLAttributes(Attributes att)
	{
		// Mirrors writeXMLAttributes: the same five attribute names, with each enum decoded by
		// fromString.
		m_SelectionGroupType = SelectionGroupType.fromString(att.getValue("group"));
		m_SelectionItemType = SelectionItemType.fromString(att.getValue("item")); 
		m_Attribute = att.getValue("attribute");
		m_AttributeValues = att.getValue("value");
		m_Logic = LogicOperationType.fromString(att.getValue("logic-op"));
	}

	public XMLInterface getXMLElement(int i)
	{
		// Returning null tells callers there are no child elements.
		return null;
	}
	
	public void addXMLElement(int i, XMLInterface element)
	{
		/* NOT APPLICABLE */
	}

}
