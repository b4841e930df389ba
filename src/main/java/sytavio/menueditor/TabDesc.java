/*
 * Describes one tab page of the editor's user-interface tree and builds its Swing components.
 * createComponent chooses a tabbed pane when sub-tabs exist and a horizontal box otherwise,
 * attaches it to the parent, and then fills it with children. Plan, high-level plan and scheduling
 * tabs show the children of a sibling progress tab instead of their own. Built tab names are
 * recorded in static fields that all instances share. The tab type and default note type travel
 * through XML alongside the base descriptor attributes.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.xml.sax.Attributes;

import sytavio.auxs.AuxStuff;
import sytavio.enums.NoteTypeType;
import sytavio.enums.TabType;
import sytavio.res.ResDR;
import sytavio.ui.AlertTab;
import sytavio.ui.ChiefConcernTab;
import sytavio.ui.DentalRecord;
import sytavio.ui.PerioButtonsPanel;

import cyrerex.LAFConstants;

public class TabDesc extends Descriptor
{
	private static final long	serialVersionUID	= 2L;
	private static final String	XML_NAME			= "tabbed-page";
	/**
	 * Applied only when this tab becomes a tabbed pane that holds sub-tabs.
	 */
	private static final Dimension	minSize				= new Dimension(300, 290);
	private static ImageIcon m_Icon = ResDR.loadIcon("i_me_tab.gif");
	private TabType m_TabType;
	private NoteTypeType m_DefaultNoteType;
	/**
	 * These names are static, so every TabDesc writes to the same fields as tabs of the matching
	 * type are built; the last tab built of each type determines the stored value.
	 */
	public static String m_PxTabName;
	public static String m_HLTxTabName;
	public static String m_LLTxTabName;
	public static String m_SchedulingTabName;

	public void writeXMLAttributes(XMLOutputStream out)
	{
		super.writeXMLAttributes(out);
		// Every constructor sets both fields, so asString has a value to work on here unless
		// readXMLAttributes received names that fromString could not resolve.
		out.writeAttribute("tab-type", m_TabType.asString());
		out.writeAttribute("note-type", m_DefaultNoteType.asString());
	}

	public void readXMLAttributes(Attributes atts)
	{
		super.readXMLAttributes(atts);
		m_TabType = TabType.fromString(atts.getValue("tab-type"));
		m_DefaultNoteType = NoteTypeType.fromString(atts.getValue("note-type"));
	}

	public TabDesc(String name, TabType type, DragableNode ... children)
	{
		super(name, children);
		m_TabType = type;
		m_DefaultNoteType = NoteTypeType.NONE;
	}

	/**
	 * The root argument is not used; the new tab is always named "New Tab" and has the normal
	 * type.
	 */
	public TabDesc(DragableNode root)
	{
		super("New Tab");
		m_TabType = TabType.NORMAL;
		m_DefaultNoteType = NoteTypeType.NONE;
	}

	public TabDesc()
	{
		m_TabType = TabType.NORMAL;
		m_DefaultNoteType = NoteTypeType.NONE;
	}

	public TabDesc(String name, DragableNode ... children)
	{
		super(name, children);
		m_TabType = TabType.NORMAL;
		m_DefaultNoteType = NoteTypeType.NONE;
	}
	
	public Image getNodeIcon()
	{
		return m_Icon.getImage();
	}
	
	public boolean canInsert(Object t)
	{
		if(!(t instanceof Class<?>))
			t = t.getClass();
		// Only tabs and columns may be inserted. Because equality is exact, a UIRoot, which
		// subclasses TabDesc, is refused: UIRoot.class does not equal TabDesc.class.
		return t.equals(TabDesc.class) || t.equals(ColumnDesc.class); 
	}
	
	public String getTabName()
	{
		return m_Name;
	}
	
	public void createComponent(DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling)
	{
		// Plan, high-level plan and scheduling tabs render the sibling progress tab's children, so
		// whether they need a tabbed pane depends on that progress tab having TabDesc children,
		// not on their own children.
		boolean hasSubTabs = false;
		PerioButtonsPanel pbp = null;
		if(m_TabType == TabType.PLAN_TAB || m_TabType == TabType.HL_PLAN_TAB || m_TabType == TabType.SCHEDULING_TAB)
		{
			// Searches the parent's children, so fatherDescriptor must not be null for these three
			// tab types.
			for(int j=0; j<fatherDescriptor.getChildCount(); j++)
			{
				Descriptor desc = (Descriptor)fatherDescriptor.getChildAt(null, j);
				if(desc instanceof TabDesc)
				{
					TabDesc td = (TabDesc)desc;
					if(td.m_TabType == TabType.PROGRESS_TAB)
					{
						for(int i=0; i<td.getChildCount(); i++)
						{
							if(td.getChildAt(null, i) instanceof TabDesc)
							{
								hasSubTabs = true;
							}
						}
					}
				}
			}
		}
		else
		{
			for(int i=0; i<getChildCount(); i++)
			{
				if(getChildAt(null, i) instanceof TabDesc)
				{
					hasSubTabs = true;
				}
			}
		}
		JComponent c;
		if(hasSubTabs)
		{
			c = new JTabbedPane();
			c.setOpaque(false);
			c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			c.setAlignmentY(JComponent.TOP_ALIGNMENT);
			c.setMinimumSize(minSize);
		}
		else
		{
			c = AuxStuff.createHorizontalBox();
		}
		// Alert and chief-concern tabs go into the record's status pane instead of the parent tab
		// book, and their flags make sure each is added only once for that pane.
		if (fatherComponent instanceof JTabbedPane)
		{
			JTabbedPane tabbook = (JTabbedPane)fatherComponent;
			if (m_TabType == TabType.ALERT_TAB)
			{
				if (!dr.m_StatusTextPane.m_HasAlertTab)
				{
					// The component count before the add is the index the new tab will occupy.
					AlertTab at = new AlertTab(dr, dr.m_StatusTextPane, dr.m_StatusTextPane.getComponentCount());
					dr.m_StatusTextPane.add(getTabName(), at);
					dr.m_StatusTextPane.setBackgroundAt(dr.m_StatusTextPane.indexOfTab(getTabName()), LAFConstants.TAB_BLUE);
					dr.m_StatusTextPane.m_HasAlertTab = true;
					dr.m_StatusTextPane.m_AlertTab = at;
				}
			}
			else if (m_TabType == TabType.CHIEF_CONCERN_TAB)
			{
				if (!dr.m_StatusTextPane.m_HasChiefConcernTab)
				{
					ChiefConcernTab cct = new ChiefConcernTab(dr, dr.m_StatusTextPane, dr.m_StatusTextPane.getComponentCount());
					dr.m_StatusTextPane.add(getTabName(), cct);
					dr.m_StatusTextPane.setBackgroundAt(dr.m_StatusTextPane.indexOfTab(getTabName()), LAFConstants.TAB_BLUE);
					dr.m_StatusTextPane.m_HasChiefConcernTab = true;
					dr.m_StatusTextPane.m_ChiefConcernTab = cct;
				}
			}
			else
			{
				tabbook.addTab(getTabName(),c);
				// addTab appends, so the new tab sits at the last index: with three tabs already
				// present, it lands at index 3.
				int i = tabbook.getTabCount()-1;
				tabbook.setBackgroundAt(i, LAFConstants.TAB_BLUE);			
			}
			// The perio button panel is created only under a tabbed parent. A perio entry tab
			// placed anywhere else leaves pbp null when its button panel is requested below.
			if(m_TabType == TabType.PERIO_ENTRY_TAB)
			{
				pbp = new PerioButtonsPanel(dr);
				c.add(pbp);
			}

			// If a progress sibling exists, its children are built into this tab with inPlanTab
			// set, and the method returns early. That skips this tab's own children and the fixed
			// sizing at the end. Without a progress sibling, control falls through to the normal
			// path.
			if(m_TabType == TabType.PLAN_TAB)
			{
				m_LLTxTabName = getTabName();
				for(int j=0; j<fatherDescriptor.getChildCount(); j++)
				{
					Descriptor desc = (Descriptor)fatherDescriptor.getChildAt(null, j);
					if(desc instanceof TabDesc)
					{
						if(((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
						{
							desc.createChildren(dr, this, c, true, false, false, false);
							return;
						}
					}
				}
			}
			// The same as the plan tab, except that highLevel is set to true.
			if(m_TabType == TabType.HL_PLAN_TAB)
			{
				m_HLTxTabName = getTabName();
				for(int j=0; j<fatherDescriptor.getChildCount(); j++)
				{
					Descriptor desc = (Descriptor)fatherDescriptor.getChildAt(null, j);
					if(desc instanceof TabDesc)
					{
						if(((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
						{
							desc.createChildren(dr, this, c, true, true, false, false);
							return;
						}
					}
				}
			}

			// The same as the plan tab, except that inScheduling is set instead of highLevel.
			if(m_TabType == TabType.SCHEDULING_TAB)
			{
				m_SchedulingTabName = getTabName();
				for(int j=0; j<fatherDescriptor.getChildCount(); j++)
				{
					Descriptor desc = (Descriptor)fatherDescriptor.getChildAt(null, j);
					if(desc instanceof TabDesc)
					{
						if(((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
						{
							desc.createChildren(dr, this, c, true, false, false, true);
							return;
						}
					}
				}
			}
			
		}
		else
		{
			// Outside a tab book, the container is simply appended to the parent component.
			fatherComponent.add(c);
		}

		if(m_TabType == TabType.PERIO_ENTRY_TAB)
		{
			createChildren(dr, this, pbp.getButtonPanel(),false, false, false, false);
		}
		else
		{
			// A progress tab records its name and builds its own children with inProgress set.
			// Every other tab passes on the caller's flags, except inScheduling, which is always
			// false.
			if(m_TabType == TabType.PROGRESS_TAB )
			{
				m_PxTabName =getTabName();
				createChildren(dr, this, c, false, false, true, false);
			}
			else
			{
				createChildren(dr, this, c, inPlanTab, highLevel, inProgress, false);
			}
		}
		c.setPreferredSize(new Dimension(318, 318));
		c.setMinimumSize(new Dimension(318, 318));
	}
	
	/**
	 * Data read in the older format may lack a note type, so it defaults to NONE.
	 */
	public void oldPostReadProcess(RootDesc cc)
	{
		super.oldPostReadProcess(cc);
		if(m_DefaultNoteType == null)
			m_DefaultNoteType = NoteTypeType.NONE;
	}

	public TabType getTabType()
	{
		return m_TabType;
	}
	
	public NoteTypeType getDefaultNoteType()
	{
		return m_DefaultNoteType;
	}
	
	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return null;
	}
}
