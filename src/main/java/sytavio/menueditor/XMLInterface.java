package sytavio.menueditor;

import org.xml.sax.Attributes;

/**
 * An object of the clinical content that is written to and read from its XML file by
 * XMLOutputStream and XMLInputStream. The implementing class names its element in a static
 * XML_NAME field and has a constructor without arguments.
 */
public interface XMLInterface
{
	/**
	 * Writes the object's own values as attributes of its element.
	 */
	public void writeXMLAttributes(XMLOutputStream out);

	/**
	 * Takes the object's own values from the attributes of its element.
	 */
	public void readXMLAttributes(Attributes att);

	/**
	 * @return the i-th sub-element to write, or null after the last
	 */
	public XMLInterface getXMLElement(int i);

	/**
	 * Adds the i-th sub-element read.
	 */
	public void addXMLElement(int i, XMLInterface element);
}
