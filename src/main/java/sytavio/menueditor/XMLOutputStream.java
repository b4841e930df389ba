/*
 * Writes a tree of XMLInterface objects as indented XML text after an XML declaration, starting
 * from the root passed to writeToStream. Each object gets the next integer id the first time it is
 * written. Any later visit to the same object writes a short reference element carrying that id,
 * so shared or cyclic objects are written only once. Each object writes its own attributes through
 * writeAttribute. Its children are asked for by index until one is null, and each is written
 * recursively. m_Tabs tracks nesting depth for indentation.
 */
package sytavio.menueditor;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class XMLOutputStream
{
	private int m_Tabs;
	private int m_NextFreeID;

	public static final String XML_OBJECT_REF_ELEMENT = "xml-ref";
	public static final String XML_OBJECT_ID_ATTRIBUTE = "xml-id";

	/**
	 * Maps each object already written to its id, matched by the object's equals and hashCode.
	 */
	private Hashtable<XMLInterface, Integer> m_ObjectsWritten = new Hashtable<XMLInterface, Integer>();

	private PrintStream m_Out;

	/**
	 * Only writeToStream builds an instance, so ids start at 0 and the table starts empty for each
	 * document.
	 */
	private XMLOutputStream(OutputStream out)
	{
		m_Out = new PrintStream(out);
		tabprintf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public static void writeToStream(OutputStream out, XMLInterface root)
	{
		XMLOutputStream xmlout = new XMLOutputStream(out);
		xmlout.writeElement(root);
	}

	/**
	 * For example, 7 becomes "7" with the quotes included.
	 */
	public static String quote(int n)
	{
		return (quote(Integer.toString(n)));
	}

	/**
	 * "&" must be replaced first, or the "&" inside entities added later would be escaped again.
	 * For example, a<b becomes "a&lt;b" with the quotes included. A null input returns null, which
	 * makes writeAttribute skip the attribute.
	 */
	public static String quote(String s)
	{
		if (s == null)
			return null;

		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&apos;");

		return ("\"" + s + "\"");
	}

	public void tabprintf(String format, Object... args)
	{
		for (int i = 0; i < m_Tabs; i++)
			m_Out.print("\t");

		m_Out.printf(format, args);
	}

	public void printf(String format, Object... args)
	{
		m_Out.printf(format, args);
	}

	public void writeAttribute(String name, Boolean value)
	{
		writeAttribute(name, value.toString());
	}

	public void writeAttribute(String name, int value)
	{
		writeAttribute(name, Integer.toString(value));
	}

	public void writeAttribute(String name, String value)
	{
		if (value == null)
			return;

		// A null value leaves the attribute out. Each attribute goes on its own line at the
		// current indentation.
		tabprintf("%s = %s\n", name, quote(value));
	}

	public void writeElement(XMLInterface object)
	{
		if (m_ObjectsWritten.containsKey(object))
		{
			String name = XML_OBJECT_REF_ELEMENT;
			tabprintf("<%s %s = %s />\n", XML_OBJECT_REF_ELEMENT, XML_OBJECT_ID_ATTRIBUTE, quote(m_ObjectsWritten.get(object).intValue()));
		}
		else
		{
			String name = XMLInputStream.getXMLName(object.getClass());
			tabprintf("<%s ", name);

			// The id is recorded before the children are written, so a child that points back to
			// an ancestor becomes a reference and the recursion stops. For example, if A holds B
			// and B holds A, the output nests an xml-ref with xml-id "0" inside B.
			m_ObjectsWritten.put(object, m_NextFreeID);

			// Untabbed, because it continues the line of the opening tag.
			printf("%s = %s\n", XML_OBJECT_ID_ATTRIBUTE, quote(m_NextFreeID));

			// Raised before the attributes, so they and the children indent one level deeper.
			m_Tabs++;
			m_NextFreeID++;
			object.writeXMLAttributes(this);

			XMLInterface element;
			int i;

			for (i = 0; (element = object.getXMLElement(i)) != null; i++)
			{
				// The tag is closed with ">" only once a first child exists. With no children it
				// is closed with "/>".
				if (i == 0)
					tabprintf(">\n", name);

				writeElement(element);
			}

			if (i > 0)
				tabprintf("</%s>\n", name);
			else
				tabprintf("/>\n");

			m_Tabs--;
		}
	}
}
