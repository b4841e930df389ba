package renvitec.ui;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * This class stores an image print document which contains a set of pages to print.
 */
public class ImgPrintEditorDocument implements Serializable {

	/**
	 * Pages are serialized with the document, so ImgPrintEditorPage must be Serializable too.
	 */
	private static final long serialVersionUID = 1L;

	public String m_Name;
	/**
	 * Null until setPages is called; the getter returns this list itself, not a copy.
	 */
	public LinkedList<ImgPrintEditorPage>  m_Pages;
	
	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}
	
	public LinkedList<ImgPrintEditorPage> getPages() {
		return m_Pages;
	}

	public void setPages(LinkedList<ImgPrintEditorPage> pages) {
		m_Pages = pages;
	}
	
}
