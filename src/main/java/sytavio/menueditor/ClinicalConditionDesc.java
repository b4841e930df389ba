/*
 * Describes one clinical condition: a leaf node in the editor tree carrying a name, description,
 * location, priority, attribute list and display flags. Names are kept unique across the whole
 * clinical-condition tree by numbering new and cloned entries until checkDupName finds no match.
 * Attributes are stored in XML as one semicolon-joined string through packAttributes and
 * unpackAttributes, and reading fills in defaults for missing values. Deletion is refused while a
 * dental menu item or a precondition specifier names the condition.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

public class ClinicalConditionDesc implements Serializable, DragableNode, XMLInterface,
		Cloneable
{
	private static String XML_NAME = "clinical-condition";
	private String m_Name = "Untitled Clinical Condition";
	private String m_Description = "Undefined Clinical Condition";
	private String m_CategoryCH = "not set";
	private String m_CategoryNGF = "not set";
	private ClinicalConditionCategory m_Category;
	private ConditionLocationType m_Location = ConditionLocationType.FIRST;
	private LinkedList<AttributeType> m_Attributes = new LinkedList<AttributeType>();
	private int m_Priority;
	private int m_Order;
	/**
	 * Display flags returned by the accessors below and saved as XML attributes; readXMLAttributes
	 * keeps these defaults when an attribute is absent.
	 */
	boolean m_ShowInNGF = true;
	boolean m_ShowTitle = true;
	boolean m_AddColumn = false;
	boolean m_AddSeparator = false;
	boolean m_ShowInTxPlan = true;
	/**
	 * Null unless read from XML; getInputPrompt turns null into an empty string.
	 */
	private String m_InputPrompt;

	public ClinicalConditionDesc()
	{
	}
	
	public ConditionLocationType getLocation() { return m_Location; }
	
	public void setLocation(ConditionLocationType location)
	{
		m_Location = location;
	}
	
	public void setOrder(int order)
	{
		m_Order = order;
	}
	
	public int getOrder()
	{
		return m_Order;
	}
	
	public String getCategoryCH() { return m_CategoryCH; }
	
	public void setCategoryCH(String cat)
	{
		m_CategoryCH = cat;
	}
	
	public ClinicalConditionCategory getCategory() { return m_Category; }
	
	public void setCategory(ClinicalConditionCategory cat)
	{
		m_Category = cat;
	}

	public String getCategoryNGF() { return m_CategoryNGF; }
	
	public void setCategoryNGF(String cat)
	{
		m_CategoryNGF = cat;
	}

	public int getPriority() { return m_Priority; }
	
	public void setPriority(int pri)
	{
		m_Priority = pri;
	}
	
	public String getConditionDescription()
	{
		return m_Description;
	}
	
	public void setConditionDescription(String desc)
	{
		m_Description = desc;
	}
	
	public String getInputPrompt()
	{
		return m_InputPrompt != null ? m_InputPrompt : "";
	}

	/**
	 * Used when a node is created inside a tree: picks the first free name and starts with the
	 * single HAS_CONDITION attribute.
	 */
	public ClinicalConditionDesc(DragableTree tree)
	{
		int cnt = 0;
		boolean more;
		do
		{
			more = false;
			// The first pass tests the default name and later passes add the count, so if the bare
			// name and the (2) name both exist the result is "Untitled Clinical Condition (3)".
			if (++cnt > 1)
			{
				m_Name = "Untitled Clinical Condition (" + cnt + ")";
			}
			// Each top-level category of the root is searched; OR-ing keeps more true if any of
			// them already has the name.
			for (ClinicalConditionCategory ccc : ((RootDesc) tree.getRoot())
					.getClinicalConditionRoot())
				more |= checkDupName(ccc, m_Name);
		} while (more);
		
		LinkedList<AttributeType> init = new LinkedList<AttributeType>();
		init.add(AttributeType.HAS_CONDITION);
		m_Attributes = init;
	}
	/**
	 * Depth-first search through a category and its subcategories for a description with exactly
	 * this name, returning as soon as one matches.
	 */
	private boolean checkDupName(ClinicalConditionCategory ccc, String name)
	{
		for (Object ob : ccc)
		{
			if (ob instanceof ClinicalConditionDesc)
			{
				ClinicalConditionDesc cc = (ClinicalConditionDesc) ob;
				if (cc.getName().equals(name))
					return true;
			}
			if (ob instanceof ClinicalConditionCategory)
			{
				boolean cr = checkDupName((ClinicalConditionCategory) ob, name);
				if (cr) return true;
			}
		}
		return false;
	}

	public LinkedList<AttributeType> getAttributes()
	{
		return m_Attributes;
	}

	public void setAttributes(LinkedList<AttributeType> attrs)
	{
		m_Attributes = attrs;
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	public boolean showTitle()
	{
		return m_ShowTitle;
	}

	public boolean showInNGF()
	{
		return m_ShowInNGF;
	}
	
	public boolean showInTxPlan()
	{
		return m_ShowInTxPlan;
	}

	public boolean addColumn()
	{
		return m_AddColumn;
	}

	public boolean addSeparator()
	{
		return m_AddSeparator;
	}

	@Override
	public void writeXMLAttributes(XMLOutputStream out)
	{
		out.writeAttribute("name", m_Name);
		out.writeAttribute("location", m_Location.asString());
		out.writeAttribute("attributes", packAttributes(m_Attributes));
		out.writeAttribute("description", m_Description);
		out.writeAttribute("priority", m_Priority);
		out.writeAttribute("showinngf", m_ShowInNGF);
		out.writeAttribute("showintx", m_ShowInTxPlan);
		out.writeAttribute("showtitle", m_ShowTitle);
		out.writeAttribute("addcolumn", m_AddColumn);
		out.writeAttribute("addseparator", m_AddSeparator);
		out.writeAttribute("inputprompt", m_InputPrompt);
	}

	@Override
	public void readXMLAttributes(Attributes att)
	{
		// Absent name and description fall back to fixed texts, and an absent location becomes
		// MOUTH rather than the FIRST used for new objects.
		m_Name = att.getValue("name");
		if (m_Name == null)
			m_Name = "Untitled Clinical Condition";
		String loc = att.getValue("location");
		if (loc == null)
		{
			m_Location = ConditionLocationType.MOUTH;
		}
		else
		{
			m_Location = ConditionLocationType.fromString(loc);
		}
		m_Attributes = unpackAttributes(att.getValue("attributes"));
		m_Description = att.getValue("description");
		if (m_Description == null)
			m_Description = "Undefined Clincal Condition";
		String priority = att.getValue("priority");
		// Integer.parseInt throws NumberFormatException on a non-numeric priority.
		if (priority != null)
			m_Priority = Integer.parseInt(priority);
		String val = att.getValue("showinngf");
		if (val != null)
			m_ShowInNGF = Boolean.parseBoolean(val);
		val = att.getValue("showintx");
		if (val != null)
			m_ShowInTxPlan = Boolean.parseBoolean(val);
		val = att.getValue("showtitle");
		if (val != null)
			m_ShowTitle = Boolean.parseBoolean(val);
		val = att.getValue("addcolumn");
		if (val != null)
			m_AddColumn = Boolean.parseBoolean(val);
		val = att.getValue("addseparator");
		if (val != null)
			m_AddSeparator = Boolean.parseBoolean(val);
		m_InputPrompt = att.getValue("inputprompt");
	}

	@Override
	public XMLInterface getXMLElement(int i)
	{
		return null;
	}

	@Override
	public void addXMLElement(int i, XMLInterface element)
	{
	}

	private String packAttributes(LinkedList<AttributeType> list)
	{
		// Null entries are skipped and every other value is followed by a semicolon, then the
		// trailing one is cut, so values a, null, b give "a;b" and an empty or all-null list gives
		// "".
		String s = "";
		for (AttributeType at : list)
		{
			if (at != null)
				s += at.asString() + ";";
		}
		if (s.length() == 0)
			return "";
		s = s.substring(0, s.length() - 1);
		return s;
	}

	private LinkedList<AttributeType> unpackAttributes(String s)
	{
		LinkedList<AttributeType> list = new LinkedList<AttributeType>();
		// A missing attribute yields an empty list rather than null.
		if (s == null) return list;
		// A closing semicolon lets the loop also take the last piece: "a;b" becomes "a;b;" and
		// splits into a and b, while an empty string adds nothing and leaves the list empty.
		if (s.length() > 0)
			s += ";";
		int b = 0, e;
		while ((e = s.indexOf(";", b)) >= 0)
		{
			// Each piece goes through AttributeType.fromString; two consecutive semicolons produce
			// an empty piece, which is passed on as well.
			list.add(AttributeType.fromString(s.substring(b, e)));
			b = e + 1;
		}
		return list;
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

	private static Image m_Icon = ResDR.loadIcon("i_dt_leaf.gif").getImage();

	@Override
	public Image getNodeIcon()
	{
		return m_Icon;
	}

	@Override
	public boolean canHaveChildren()
	{
		return false;
	}

	@Override
	public boolean canInsert(Object t)
	{
		return false;
	}

	@Override
	public void remove(DragableTree tree, DragableNode child)
	{
	}

	@Override
	public void insert(DragableTree tree, DragableNode child, int index)
	{
	}

	@Override
	public int getChildCount()
	{
		return 0;
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index)
	{
		return null;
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
	public DragableNode createClone(DragableTree tree)
	{
		// Finds a free name the same way as the tree constructor but numbered from this node's
		// name, e.g. name "X" becomes "X (3)" when "X" and "X (2)" already exist.
		ClinicalConditionDesc clone = new ClinicalConditionDesc();
		String newname = m_Name;
		int cnt = 0;
		boolean more;
		do
		{
			more = false;
			if (++cnt > 1)
			{
				newname = m_Name + " (" + cnt + ")";
			}
			for (ClinicalConditionCategory ccc : ((RootDesc) tree.getRoot())
					.getClinicalConditionRoot())
				more |= checkDupName(ccc, newname);
		} while (more);
		clone.m_Name = newname;
		clone.m_Description = m_Description;
		clone.m_Category = m_Category; // shared reference, the category tree is not cloned
		// LinkedList.clone gives the clone its own list, so adding or removing its attributes
		// leaves this node's list as it is.
		clone.m_Attributes = (LinkedList<AttributeType>) m_Attributes.clone();
		clone.m_CategoryCH = m_CategoryCH;
		clone.m_CategoryNGF = m_CategoryNGF;
		clone.m_Location = m_Location;
		clone.m_Priority = m_Priority;
		return clone;
	}

	@Override
	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		// Returns the first reference found, scanning dental menu items first and then every
		// specifier of every precondition; null means the condition may be deleted.
		RootDesc root = (RootDesc) tree.getRoot();
		for (DentalMenuItem menu : root.getMenuRoot())
		{
			// Calling equals on m_Name makes a null custom condition simply not match.
			if (m_Name.equals(menu.getCustomClinicalConditon()))
				return "is referenced from menu " + menu.getID() + " '" + menu.getDescription() + "'";
		}
		for (PreconditionCategory pcc : root.getPreconditionRoot())
		{
			for (PreconditionDesc pc : pcc)
			{
				for (PreconditionSpecifier ps : pc)
				{
					if (m_Name.equals(ps.getClinicalCondition()))
						return "is referenced from precondition '" + pc.getNodeText() + "'";
				}
			}
		}
		return null;
	}
}
