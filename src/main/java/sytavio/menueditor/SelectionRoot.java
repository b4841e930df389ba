/*
 * Holds an ordered list of selection categories that serves as the root of a drag-and-drop tree
 * and as the top element of an XML document. Iteration, name lookup, XML child access and tree
 * insertion or removal all use the same list, so the index passed to getXMLElement refers to the
 * same category as the one passed to getChildAt. getSelection searches every category, and every
 * descriptor within it, in list order.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionRoot implements Serializable, DragableNode, XMLInterface, Iterable<SelectionCategory>
{
	/**
	 * XMLInputStream.getXMLName reads this field through reflection to map an element name to this
	 * class.
	 */
	private static String XML_NAME = "selection-rule-root";
	private LinkedList<SelectionCategory> m_Categories = new LinkedList<SelectionCategory>();
	
	public Iterator<SelectionCategory> iterator()
	{
		return m_Categories.iterator();
	}
	
	public SelectionDesc getSelection(String name)
	{
		// Returns the first descriptor whose name matches, ignoring case, so with duplicate names
		// the earliest category wins; if no descriptor exists at all, null is returned even for a
		// null name.
		for(SelectionCategory ccc: this)
		{
			for(SelectionDesc cc: ccc)
			{
				if(name.equalsIgnoreCase(cc.getName()))
					return cc;
			}
		}
		
		return null;
	}
	
	/*
	 * XML interface implementation
	 */
	public void writeXMLAttributes(XMLOutputStream out)
	{
		
	}
	
	public void readXMLAttributes(Attributes att)
	{
		
	}
	
	public XMLInterface getXMLElement(int i)
	{
		// An index outside the list gives null here, whereas getChildAt lets the list throw.
		if(i >= 0 && i < m_Categories.size())
			return m_Categories.get(i);
		return null;
	}
	
	public void addXMLElement(int i, XMLInterface element)
	{
		// XMLInputStream passes indices 0, 1, 2 in document order, so categories are appended in
		// file order; any element that is not a SelectionCategory fails this cast.
		m_Categories.add(i, (SelectionCategory)element);
	}
	
	/*
	 * 
	 * DragableNode implementation
	 * 
	 * 
*/
	public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
	{
		return false;
	}

	public String getNodeText()
	{
		return "Selection Rules";
	}
	
	public Image getNodeIcon()
	{
		return null;
	}
	
	public boolean canInsert(Object t)
	{
		// Accepts either a Class or an instance, which is reduced to its class. Exact equality
		// means a subclass of SelectionCategory is refused.
		if(!(t instanceof Class<?>))
			t = t.getClass();
		return t.equals(SelectionCategory.class); 
	}
	
	public void remove(DragableTree tree, DragableNode child)
	{
		m_Categories.remove(child);
	}
	
	public void insert(DragableTree tree, DragableNode child, int index)
	{
		m_Categories.add(index, (SelectionCategory)child);
	}
	
	public int getChildCount()
	{
		return m_Categories.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index)
	{
		return (DragableNode)m_Categories.get(index);
	}

	public boolean canBeSelected()
	{
		return true;
	}

	public boolean isAlwaysVisible()
	{
		return false;
	}
	
	public boolean canHaveChildren()
	{
		return true;
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		// A message is returned here, while SeparatorDesc and TabDesc return null.
		return "Selection Root cannot be deleted";
	}
	
	public DragableNode createClone(DragableTree tree)
	{
		return null;
	}
}
