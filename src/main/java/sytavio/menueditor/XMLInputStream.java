/*
 * Rebuilds an object tree from XML using SAX. Each element name is looked up in a registry of
 * classes keyed by their XML_NAME field; the class is instantiated and given its attributes, and
 * then it is added to the enclosing element as the next child. Elements named xml-ref reuse an
 * object read earlier that carries the same xml-id, so one object can appear under several
 * parents. A stack of open elements restores the parent when each element closes, and the last
 * element closed is returned as the root.
 */
package sytavio.menueditor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ralradex.tools.RxLogWriter;

public final class XMLInputStream
{
	/**
	 * Maps element names to classes; when two classes share a name, the one registered later
	 * replaces the earlier one.
	 */
	private Hashtable<String, Class> m_Registry = new Hashtable<String, Class>();
	/**
	 * Holds every object created, keyed by its xml-id, so that later xml-ref elements can find it.
	 */
	private Hashtable<Integer, XMLInterface> m_ObjectsRead = new Hashtable<Integer, XMLInterface>();
	/**
	 * Holds the enclosing open elements, most recent first; the outermost element's entry is null.
	 */
	private LinkedList<CurrentElement> m_InputStack = new LinkedList<CurrentElement>();
	private CurrentElement m_CurrentElement;
	/**
	 * Overwritten at each closing tag, so after parsing it holds the outermost element, which
	 * closes last.
	 */
	private XMLInterface m_XMLRoot;
	private InputStream m_Input;
	
	static class CurrentElement
	{
		private XMLInterface m_Element;
		/**
		 * Counts the children added so far, giving them indices 0, 1, 2 in document order.
		 */
		private int m_SubElementCount;
		
		public CurrentElement(XMLInterface element)
		{
			m_Element = element;
		}
		
		public void addSubElement(CurrentElement element)
		{
			m_Element.addXMLElement(m_SubElementCount++, element.m_Element);
		}
		
		public XMLInterface getElement()
		{
			return m_Element;
		}
	}
	
	public static String getXMLName(Class clss)
	{
		try
		{
			// getDeclaredField finds only a field declared in the class itself, not one it
			// inherits, so each registered class needs its own XML_NAME; when it is missing, a
			// RuntimeException is thrown.
			Field f = clss.getDeclaredField("XML_NAME");
			final boolean b = f.isAccessible();
			f.setAccessible(true);
			String name = (String) f.get(null);
			// Restores the previous accessibility flag after reading the static value.
			f.setAccessible(b);
			return name;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private XMLInputStream(InputStream in, Class ... classes)
	{
		m_Input = in;
		for(Class c : classes)
		{
			m_Registry.put(getXMLName(c), c);
		}
	}
	
	public static XMLInterface readFromStream(InputStream in, Class ... classes)
	{ 
		XMLInputStream ins = new XMLInputStream(in, classes);
		return ins.readXML();
	}
	
	private XMLInterface readXML()
	{
		try
		{
			SAXParserFactory  f = SAXParserFactory.newInstance(); 
			// no external entities or DTDs are resolved
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser p = f.newSAXParser();
			XMLReader r = p.getXMLReader();
			r.setContentHandler(new DefaultHandler()
			{
				public void startElement(String uri, String localName, String elementName, Attributes attributes)
				{
					try
					{
						// Every element, references included, needs a numeric xml-id; when it is
						// missing or not a number, parseInt throws, and the element is logged and
						// skipped.
						int ID = Integer.parseInt(attributes.getValue("xml-id"));
						XMLInterface newElement;
						if(elementName.equals("xml-ref"))
						{
							// A reference reads no attributes and takes the object read earlier
							// with that id.
							newElement = m_ObjectsRead.get(ID);
						}
						else
						{
							// An unregistered name, or a class without an accessible no-argument
							// constructor, throws here and is caught and logged below.
							newElement = (XMLInterface)m_Registry.get(elementName).newInstance();
							// The object is stored under its id before its attributes are read.
							m_ObjectsRead.put(ID, newElement);
							newElement.readXMLAttributes(attributes);
						}
						CurrentElement newCurrentElement = new CurrentElement(newElement);
						// The first element has no parent, so it is only pushed onto the stack.
						if(m_CurrentElement != null)
						{
							m_CurrentElement.addSubElement(newCurrentElement);
						}
						// The previous element, null for the outermost one, is saved so that
						// endElement can make it current again.
						m_InputStack.addFirst(m_CurrentElement);
						m_CurrentElement = newCurrentElement;
					}
					catch (Exception e )
					{
						RxLogWriter.LOG.catching(e);
						RxLogWriter.LOG.debug("xml element instantiation failed for name "+elementName);
					}
				}
				
				public void endElement(String uri, String localName, String qName)
				{
					m_XMLRoot = m_CurrentElement.getElement();
					m_CurrentElement = m_InputStack.removeFirst();
				}
			});
			// InputStreamReader without a charset decodes the input with the platform default
			// encoding.
			InputSource in = new InputSource(new BufferedReader(new InputStreamReader(m_Input)));
			r.parse(in);
			return m_XMLRoot;
		}
		catch (Exception e)
		{
			// Any parse or setup failure is logged, and the method returns null in place of a
			// partial tree.
			RxLogWriter.LOG.debug("Reading xml stream failed.");
			RxLogWriter.LOG.debug("...the exception was: '"+e.getMessage()+"'");
			RxLogWriter.LOG.catching(e);
		}
		return null;
	}
}
