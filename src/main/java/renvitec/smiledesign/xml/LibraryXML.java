/*
 * Keeps a list of library entries, each with a title, id and file name, and moves the list to and
 * from XML with the Simple framework. add appends entries, load builds a new instance from a
 * stream, and save writes one out.
 */
package renvitec.smiledesign.xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import ralradex.tools.RxLogWriter;

@Root(name = "LibraryXML", strict = false)
public class LibraryXML {

	@ElementList(required = false, name = "LibraryElementList")
	public ArrayList<LibraryElementXML> m_list;

	public LibraryXML() {
		// Created here so add works on a new object; a read without a LibraryElementList element
		// keeps this empty list.
		m_list = new ArrayList<LibraryElementXML>();
	}

	public void add(String title, String id, String filename) {
		LibraryElementXML xml = new LibraryElementXML();
		xml.title = title;
		xml.id = id;
		xml.filename = filename;
		m_list.add(xml);
	}

	public ArrayList<LibraryElementXML> getItems() {
		// Returns the live list, so changes made by the caller change this object.
		return m_list;
	}

	public static LibraryXML load(BufferedInputStream bufferedInputStream) {
		RxLogWriter.LOG.debug("LibraryXML::load()");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);

		LibraryXML xml= null;
		try {
			// Any parse or read failure is logged and leaves xml null, so callers must check the
			// result for null.
			xml = serializer.read(LibraryXML.class,bufferedInputStream);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return xml;
	}
	
	/**
	 * Write errors are logged and thrown as an IOException, so the caller does not use an
	 * incomplete output. The stream is not closed here.
	 */
	public static void save(LibraryXML xml, BufferedOutputStream bufferedOutputStream) throws IOException {
		RxLogWriter.LOG.debug("LibraryXML::save()");
		Strategy strategy = new AnnotationStrategy();
		Serializer serializer = new Persister(strategy);

		try {
			serializer.write(xml,bufferedOutputStream);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			throw new IOException(e);
		}
	}
}
