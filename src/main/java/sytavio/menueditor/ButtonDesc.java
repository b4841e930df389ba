package sytavio.menueditor;

import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxLogWriter;

/**
 * Descriptor of a button of the dental record: pressing it opens the menu it is linked to (by
 * menu ID) in the record's menu panel, for the teeth selected in the chart. A button may put one
 * or two other menus in front (prefix menus), name a separate menu for the high level plan, give
 * the kind of note its menu writes, or be a special button (e.g. a bridge).
 */
public class ButtonDesc extends Descriptor
{
	private static final long serialVersionUID = 2L;
	private static final String XML_NAME = "button";
	private static Image m_Icon = ResDR.loadIcon("i_me_button.gif").getImage();

	/** Name of the bridge button last pressed. */
	public static String m_BridgeName;

	protected String m_IconFileName;
	protected SpecialButtonType m_ButtonType = SpecialButtonType.NONE;
	protected NoteTypeType m_NoteType = NoteTypeType.NONE;
	protected int m_MenuID;
	protected int m_HighLevelMenuID;
	protected int m_Prefix1MenuID;
	protected int m_Prefix2MenuID;
	protected boolean m_Special;

	public ButtonDesc()
	{
	}

	/**
	 * DragableTree.NodeCreator picks this constructor, passing the tree's root, when the class has
	 * none taking the tree.
	 */
	public ButtonDesc(DragableNode root)
	{
		super("New Button");
	}

	public ButtonDesc(String name, DragableNode... children)
	{
		super(name, children);
	}

	public ButtonDesc(String name, int menuID)
	{
		super(name);
		m_MenuID = menuID;
	}

	public Image getNodeIcon()
	{
		return m_Icon;
	}

	public NoteTypeType getNoteType()
	{
		return m_NoteType;
	}

	public SpecialButtonType getButtonType()
	{
		return m_ButtonType;
	}

	public int getMenuID()
	{
		return m_MenuID;
	}

	public void setMenuID(int id)
	{
		m_MenuID = id;
	}

	public int getPrefix1()
	{
		return m_Prefix1MenuID;
	}

	public void setPrefix1(int id)
	{
		m_Prefix1MenuID = id;
	}

	public int getPrefix2()
	{
		return m_Prefix2MenuID;
	}

	public void setPrefix2(int id)
	{
		m_Prefix2MenuID = id;
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return null;
	}

	/**
	 * For a bridge: keeps the teeth selected when the bridge button was pressed as the bridge's
	 * span (its ends become the abutments, the teeth between the pontics) until the popup closes.
	 */
	protected void addjustSelectionForAbutmentsPontics(DentalRecord dr)
	{
		dr.getModel().freezeInitialSelection();
	}

	/**
	 * Adds the button; pressing it opens the linked menu (the high level one in a high level
	 * plan tab) in the record's menu panel.
	 */
	public void createComponent(final DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent,
			final boolean inPlanTab, final boolean highLevel, final boolean inProgress, final boolean inScheduling)
	{
		final JButton button = ButtonFactory.createButton(m_Name, null, null);
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A high level ID of 0 means none, so a high level tab falls back to the plain
				// menu ID. For example, hl-menu-id 0 with menu-id 42 opens menu 42.
				int id = (highLevel && m_HighLevelMenuID != 0) ? m_HighLevelMenuID : m_MenuID;
				DentalMenuItem item = dr.getClinicalContent().getMenu(id);
				// An unknown ID only logs and returns. A bridge button then leaves m_BridgeName
				// and the frozen selection as they were.
				if (item == null)
				{
					RxLogWriter.LOG.debug("ButtonDesc: no menu " + id + " for button " + m_Name);
					return;
				}
				if (m_ButtonType == SpecialButtonType.BRIDGE_BUTTON)
				{
					// This is static, so all buttons share it and it holds only the last bridge
					// pressed. It is set before activateMenu so it already names this bridge while
					// the menu opens.
					m_BridgeName = m_Name;
					addjustSelectionForAbutmentsPontics(dr);
				}
				try
				{
					ProgressMenuView pmv = dr.getMenuPanel().activateMenu(m_NoteType, m_ButtonType, m_Prefix1MenuID,
							m_Prefix2MenuID, item, 0, inPlanTab, highLevel, inProgress, inScheduling, m_Special, true);
					dr.getModel().setCurrentMenu(pmv);
					dr.getMenuPanel().repaint();
				}
				catch (Exception ex)
				{
					// If activation fails it is only logged, and the record's current menu is not
					// changed.
					RxLogWriter.LOG.catching(ex);
				}
			}
		};
		ButtonFactory.configAction(action, m_Name, m_IconFileName);
		button.setAction(action);
		fatherComponent.add(button);
		// The button is registered under its plain menu ID only, never under the high level or
		// prefix IDs.
		RootDesc root = dr.getClinicalContent();
		if (root != null)
			root.addButtonDesc(m_MenuID, this);
	}

	public void writeXMLAttributes(XMLOutputStream out)
	{
		super.writeXMLAttributes(out);
		out.writeAttribute("icon", m_IconFileName);
		out.writeAttribute("button-type", m_ButtonType.asString());
		out.writeAttribute("note-type", m_NoteType.asString());
		out.writeAttribute("menu-id", m_MenuID);
		out.writeAttribute("hl-menu-id", m_HighLevelMenuID);
		out.writeAttribute("prefix1-menu-id", m_Prefix1MenuID);
		out.writeAttribute("prefix2-menu-id", m_Prefix2MenuID);
		out.writeAttribute("special", Boolean.valueOf(m_Special));
	}

	/**
	 * Missing attributes keep their defaults (no icon, no special type, plain notes, menu 0).
	 */
	public void readXMLAttributes(Attributes atts)
	{
		super.readXMLAttributes(atts);
		m_IconFileName = atts.getValue("icon");
		SpecialButtonType bt = SpecialButtonType.fromString(atts.getValue("button-type"));
		// When fromString gives null, the type keeps its previous value (NONE on a fresh
		// descriptor).
		if (bt != null)
			m_ButtonType = bt;
		NoteTypeType nt = NoteTypeType.fromString(atts.getValue("note-type"));
		if (nt != null)
			m_NoteType = nt;
		// A missing or blank ID reads as 0. A non-numeric value throws NumberFormatException out
		// of the read.
		m_MenuID = parseInt(atts.getValue("menu-id"));
		m_HighLevelMenuID = parseInt(atts.getValue("hl-menu-id"));
		m_Prefix1MenuID = parseInt(atts.getValue("prefix1-menu-id"));
		m_Prefix2MenuID = parseInt(atts.getValue("prefix2-menu-id"));
		// Only the exact text "true" sets the flag; "TRUE" or "1" read as false.
		m_Special = "true".equals(atts.getValue("special"));
	}

	private static int parseInt(String s)
	{
		if (s == null || s.trim().isEmpty())
			return 0;
		return Integer.parseInt(s.trim());
	}

	/**
	 * Registers the button with the root, so it can be found by its menu ID.
	 */
	public void postReadProcessing(RootDesc root)
	{
		// Registers before the superclass's post-read work runs.
		root.addButtonDesc(m_MenuID, this);
		super.postReadProcessing(root);
	}
}
