/*
 * Represents a named category node in the clinical-condition tree, holding child descriptions and
 * subcategories. Children are kept three ways: m_Children in display order, plus separate lists of
 * categories and of descriptions. Iteration, XML child access and tree child access all use
 * m_Children. The boolean flags are written as XML attributes, and on reading a missing attribute
 * leaves the current default. Deletion is refused if any nested description reports a reference.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class ClinicalConditionCategory implements Serializable, DragableNode, XMLInterface,
		Iterable<Object>
{
	private static String XML_NAME = "clinical-condition-category";
	private String m_Name = "Untitled";
	private boolean m_IncludeInPath = true;
	private boolean m_IncludeInCH = true;
	private boolean m_IncludeInNGF = true;
	private boolean m_Mutex = false;
	private boolean m_AttributeContainer = false;
	private boolean m_AttributeGroup = false;

	private int m_Order;
	private LinkedList<ClinicalConditionCategory> m_Categories = new LinkedList<ClinicalConditionCategory>();
	private LinkedList<ClinicalConditionDesc> m_ClinicalConditions = new LinkedList<ClinicalConditionDesc>();
	/**
	 * Mixed list of categories and descriptions in the order shown and iterated; the two typed
	 * lists hold the same objects split by type.
	 */
	private LinkedList<Object> m_Children = new LinkedList<Object>();

	public ClinicalConditionCategory()
	{
	}

	/**
	 * Appends to the end of both the ordered list and the description list.
	 */
	public void insertDesc(ClinicalConditionDesc child)
	{
		m_Children.add(child);
		m_ClinicalConditions.add(child);
	}

	public Iterator<Object> iterator()
	{
		return m_Children.iterator();
	}
	
	public void setOrder(int order)
	{
		m_Order = order;
	}
	
	public int getOrder()
	{
		return m_Order;
	}

	public boolean includeInCH()
	{
		return m_IncludeInCH;
	}
	
	public boolean includeInNGF()
	{
		return m_IncludeInNGF;
	}
	
	public boolean isMutuallyExclusive()
	{
		return m_Mutex;
	}
	
	public boolean isAttributeContainer()
	{
		return m_AttributeContainer;
	}
	
	public boolean isAttributeGroup()
	{
		return m_AttributeGroup;
	}

	@Override
	public void writeXMLAttributes(XMLOutputStream out)
	{
		out.writeAttribute("name", m_Name);
		out.writeAttribute("includeinch", m_IncludeInCH);
		out.writeAttribute("includeinngf", m_IncludeInNGF);
		out.writeAttribute("mutex", m_Mutex);
		out.writeAttribute("attributecontainer", m_AttributeContainer);
		out.writeAttribute("attributegroup", m_AttributeGroup);
	}

	@Override
	public void readXMLAttributes(Attributes att)
	{
		m_Name = att.getValue("name");
		String val = att.getValue("includeinch");
		if (val != null)
			m_IncludeInCH = Boolean.parseBoolean(val);
		val = att.getValue("includeinngf");
		if (val != null)
			m_IncludeInNGF = Boolean.parseBoolean(val);
		val = att.getValue("mutex");
		if (val != null)
			m_Mutex = Boolean.parseBoolean(val);
		val = att.getValue("attributecontainer");
		if (val != null)
			m_AttributeContainer = Boolean.parseBoolean(val);
		val = att.getValue("attributegroup");
		if (val != null)
			m_AttributeGroup = Boolean.parseBoolean(val);
	}

	@Override
	public XMLInterface getXMLElement(int i)
	{
		// Indices past the last child yield null, e.g. with 3 children i=3 returns null.
		if (i > m_Children.size()-1)
			return null;
		return (XMLInterface) m_Children.get(i);
	}

	@Override
	public void addXMLElement(int i, XMLInterface element)
	{
		if (element instanceof ClinicalConditionCategory)
		{
			// Categories are indexed as if they come first in the child order; an index past the
			// end appends, e.g. with 2 categories i=5 appends.
			if (i > m_Categories.size())
				m_Categories.add((ClinicalConditionCategory) element);
			else
				m_Categories.add(i, (ClinicalConditionCategory) element);
		}
		if (element instanceof ClinicalConditionDesc)
		{
			// Descriptions are indexed after the categories: with 2 categories and 3 descriptions,
			// i=4 puts the description at position 2, while i=6 gives 4, which exceeds 3, so it is
			// appended.
			if (i - m_Categories.size() > m_ClinicalConditions.size())
				m_ClinicalConditions.add((ClinicalConditionDesc) element);
			else
				m_ClinicalConditions.add(i - m_Categories.size(), (ClinicalConditionDesc) element);
		}
		// The ordered list takes the raw index, so i must lie between 0 and its current size or
		// LinkedList.add throws.
		m_Children.add(i, element);
	}

	@Override
	public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
	{
		return false;
	}

	@Override
	public String getNodeText()
	{
		return m_Name;
	}

	@Override
	public Image getNodeIcon()
	{
		return null;
	}

	@Override
	public boolean canInsert(Object t)
	{
		// Accepts either a Class or an instance; an instance is reduced to its class first, and
		// the exact equals test does not match subclasses.
		if (!(t instanceof Class))
			t = t.getClass();
		return t.equals(ClinicalConditionDesc.class) || t.equals(ClinicalConditionCategory.class);
	}

	@Override
	public void remove(DragableTree tree, DragableNode child)
	{
		// Removes the child from whichever typed list holds it and from the ordered list; a child
		// that is not present leaves all lists unchanged.
		if (m_ClinicalConditions.contains(child))
		{
			m_ClinicalConditions.remove(child);
		}
		if (m_Categories.contains(child))
		{
			m_Categories.remove(child);
		}

		m_Children.remove(child);
	}

	@Override
	public void insert(DragableTree tree, DragableNode child, int index)
	{
		if (child instanceof ClinicalConditionCategory)
		{
			// The typed lists only append, so their order follows insertion time, while the
			// ordered list places the child at index.
			m_Categories.add((ClinicalConditionCategory) child);
		}
		if (child instanceof ClinicalConditionDesc)
		{
			m_ClinicalConditions.add((ClinicalConditionDesc) child);
		}

		m_Children.add(index, child);
	}

	@Override
	public int getChildCount()
	{
		return m_Children.size();
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to getChildCount()-1.
		return (DragableNode) m_Children.get(index);
	}

	@Override
	public boolean canBeSelected()
	{
		return true;
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return false;
	}

	@Override
	public boolean canHaveChildren()
	{
		return true;
	}

	@Override
	public DragableNode createClone(DragableTree tree)
	{
		return null;
	}

	@Override
	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		String msg = null;
		// Descriptions directly in this category are asked, then nested categories in turn.
		// The first refusal message is returned.
		for (ClinicalConditionDesc x : m_ClinicalConditions)
		{
			msg = x.cannotBeDeleted(tree, parent);
			if (msg != null) return msg;
		}
		for (ClinicalConditionCategory c : m_Categories)
		{
			msg = c.cannotBeDeleted(tree, parent);
			if (msg != null) return msg;
		}
		return null;
	}
}
