/*
 * Holds one term of a precondition rule: a clinical condition name paired with an attribute, an
 * attribute value and a logic operation, the last three each an enumerated type. The term is
 * stored as four attributes of a single XML element that has no child elements. Each enum is
 * written in its string form and read back through its fromString.
 */
package sytavio.menueditor;

import java.io.Serializable;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.LogicOperationType;

public class PreconditionSpecifier implements Serializable,XMLInterface
{
  private static String XML_NAME = "precondition-specifier";

  private String              m_ClinicalCondition;
  private AttributeType       m_Attribute;
  private AttributeValueType  m_Value;
  private LogicOperationType  m_Logic;

  public PreconditionSpecifier() { }

  public PreconditionSpecifier( String condition, AttributeType attribute, AttributeValueType value, LogicOperationType logic )
  {
    m_ClinicalCondition  = condition;
    m_Attribute          = attribute;
    m_Value              = value;
    m_Logic              = logic;
  }

  public String              getClinicalCondition     () { return m_ClinicalCondition; }
  public void                setClinicalCondition     ( String name ) { m_ClinicalCondition = name; }
  public AttributeType       getAttribute             () { return m_Attribute; }
  public AttributeValueType  getAttributeValueType    () { return m_Value; }
  public LogicOperationType  getLogicOperation        () { return m_Logic; }

  /**
   * The three enum fields are dereferenced here, so the full constructor or readXMLAttributes must
   * have set them before writing; the no-argument constructor leaves them null.
   */
  public void writeXMLAttributes( XMLOutputStream out )
  {
    out.writeAttribute( "condition", m_ClinicalCondition );
    out.writeAttribute( "attribute", m_Attribute.asString() );
    out.writeAttribute( "value", m_Value.asString() );
    out.writeAttribute( "logic-op", m_Logic.asString() );
  }
  public void readXMLAttributes( Attributes att )
  {
    m_ClinicalCondition = att.getValue( "condition" );
    m_Attribute = AttributeType.fromString( att.getValue( "attribute" ) );
    m_Value = AttributeValueType.fromString( att.getValue( "value" ) );
    m_Logic = LogicOperationType.fromString( att.getValue( "logic-op" ) );
  }
  /**
   * Leaf element: it has no children, so lookups yield null and additions are ignored.
   */
  public XMLInterface getXMLElement(int i)            { return null; }
  public void         addXMLElement(int i, XMLInterface element)            { }
}
