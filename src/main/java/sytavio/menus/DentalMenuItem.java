package sytavio.menus;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.EnumeratedType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.NumericInputType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.XrayImageType;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.XMLInterface;
import sytavio.menueditor.XMLOutputStream;
import sytavio.res.ResDR;

/**
 * One item of the clinical menus: a condition, treatment or note that can be charted, or a
 * submenu holding further items. Every item has a unique ID (registered in the MenuRoot) and may
 * be the sub-item of several menus. Its text may hold placeholders in brackets ([t] the free
 * text, [i] the image, [dn] the date of the note, [parent] the text of the parent menu) that are
 * filled in when a note is written. The item tells what charting it does to the tooth model
 * (action type), which selections it takes, what input it asks for, and how it shows in the
 * progress notes and treatment plans.
 */
public class DentalMenuItem implements Serializable, DragableNode, XMLInterface
{
	private static final long serialVersionUID = 2L;
	private static final String XML_NAME = "menu-item";
	/**
	 * Static and loaded on first getNodeIcon call, so all items share one image.
	 */
	private static transient Image m_Icon;

	protected int m_MenuID;
	protected int m_MenuNumber;
	protected String m_MenuText = "";
	protected String m_TxMenuText = "";
	protected String m_Abreviation = "";
	protected String m_XMLComment = "";
	protected String m_IDC_10_Code = "";
	protected String m_CustomCode = "";
	protected String m_ButtonText;
	protected String m_FeeRule = "";
	protected String m_InputPrompt = "";
	protected String m_CustomSelection = "";
	protected String m_CustomPrecondition = "";
	protected String m_CustomClinicalCondition = "";

	protected LinkedList<AcceptType> m_AcceptCollection = new LinkedList<AcceptType>();
	protected LinkedList<AcceptType> m_RejectCollection = new LinkedList<AcceptType>();
	protected LinkedList<AttributeAction> m_AttributeActions = new LinkedList<AttributeAction>();

	protected ActionType m_ActionType = ActionType.NONE;
	protected SelectionItemType m_Target = SelectionItemType.TOOTH;
	protected MaterialGroupType m_MaterialGroup;
	public NumericInputType m_InputType = NumericInputType.NONE;
	protected XrayImageType m_XrayImageType = XrayImageType.NONE;
	protected int m_XrayImageCount;

	protected boolean m_CanHaveText;
	protected boolean m_AutoExecute;
	protected boolean m_AutoExecuteHTx;
	protected boolean m_AutoExecuteLTx;
	protected boolean m_Hidden;
	protected boolean m_TxHidden;
	protected boolean m_IsStatusText;
	protected boolean m_ShowInHighLevel;
	protected boolean m_ShowInLowLevel = true;
	public boolean m_ShowInScheduling;
	protected boolean m_ShowInProgress = true;
	protected boolean m_RequiresApproval;
	protected boolean m_RequiresEvaluation;
	protected boolean m_IsXrayEnabler;
	protected boolean m_IsRetakeEnabler;
	protected boolean m_GroupWithPrevious;
	protected boolean m_MarksImageAsDiagnostic;
	protected boolean m_ExclusiveRules;
	protected boolean m_DisableGuidance;
	protected boolean m_AutoExpand;
	protected boolean m_StartTx;
	protected boolean m_CompleteTx;
	protected boolean m_ModifyInitial;
	protected boolean m_ClearInitial;
	protected boolean m_PlanOnlyCustom;
	protected boolean m_RequiresTxSelection;
	protected boolean m_DisabledWTxSelection;
	protected boolean m_TxPlanNotRequired;

	/** The sub-items, in menu order. */
	protected LinkedList<DentalMenuItem> m_SubMenus = new LinkedList<DentalMenuItem>();
	/** The menus that hold this item. */
	protected transient LinkedList<DentalMenuItem> m_Parents = new LinkedList<DentalMenuItem>();

	public DentalMenuItem()
	{
	}

	/**
	 * A new item in the editor, with the next free ID of the tree's clinical content.
	 */
	public DentalMenuItem(DragableTree tree)
	{
		m_MenuText = "New Item";
		// Without a RootDesc root the item keeps ID 0 and is not registered.
		if (tree != null && tree.getRoot() instanceof RootDesc)
		{
			MenuRoot mr = ((RootDesc) tree.getRoot()).getMenuRoot();
			m_MenuID = mr.getFreeID();
			registerMenuItem(mr);
		}
	}

	public DentalMenuItem(int id, String text)
	{
		m_MenuID = id;
		m_MenuText = text;
	}

	/**
	 * @param canHaveText whether the item takes free text
	 * @param showInProgress whether the note shows in the progress notes
	 */
	public DentalMenuItem(int id, String text, boolean canHaveText, boolean showInProgress)
	{
		this(id, text);
		m_CanHaveText = canHaveText;
		m_ShowInProgress = showInProgress;
	}

	// ---------------------------------------------------------------------------------------
	// identity and texts

	public int getID()
	{
		return m_MenuID;
	}

	public void setID(int id)
	{
		m_MenuID = id;
	}

	public String getDescription()
	{
		return m_MenuText;
	}

	public String getTxDescription()
	{
		return m_TxMenuText;
	}

	public String getButtonText()
	{
		return m_ButtonText;
	}

	/**
	 * @return the text of the first menu holding this item, or "" when none does
	 */
	public String getParentText()
	{
		if (m_Parents == null || m_Parents.isEmpty())
			return "";
		// The first parent is the menu that added this item first.
		return stripDescription(m_Parents.getFirst().getDescription());
	}

	/**
	 * @return the abbreviation shown on an image evaluated by this item; a trailing "?" while the
	 *         note still requires approval
	 */
	public String getAbbreviation(ApprovalStatus status)
	{
		// A null or empty abbreviation falls back to the stripped text. "Caries [t]" gives
		// "Caries", or "Caries?" while approval is pending.
		String a = (m_Abreviation == null || m_Abreviation.isEmpty()) ? stripDescription(m_MenuText) : m_Abreviation;
		if (status == ApprovalStatus.REQUIRES_APPROVAL)
			return a + "?";
		return a;
	}

	/**
	 * @return the text without its placeholders ([t], [i], [dn], [parent] ...)
	 */
	public static String stripDescription(String s)
	{
		if (s == null)
			return null;
		// Only bracketed letters are removed, so "[1]" stays. Only the ends are trimmed: "Crown
		// [t] on [i]" gives "Crown  on" with two spaces.
		return s.replaceAll("\\[[a-zA-Z]*\\]", "").trim();
	}

	@Override
	public String toString()
	{
		return m_MenuText;
	}

	// ---------------------------------------------------------------------------------------
	// charting and input

	public ActionType getActionType()
	{
		return m_ActionType;
	}

	public SelectionItemType getTarget()
	{
		return m_Target;
	}

	public NumericInputType getInputType()
	{
		return m_InputType;
	}

	public String getInputPrompt()
	{
		return m_InputPrompt;
	}

	public void setInputPrompt(String s)
	{
		m_InputPrompt = s;
	}

	public boolean canHaveText()
	{
		return m_CanHaveText;
	}

	public boolean hasMaterial()
	{
		return m_MaterialGroup != null;
	}

	public MaterialGroupType getMaterialGroupType()
	{
		return m_MaterialGroup;
	}

	public String getFeeRule()
	{
		return m_FeeRule;
	}

	public LinkedList<AttributeAction> getAttributeActions()
	{
		return m_AttributeActions;
	}

	/**
	 * @return whether charting the item asks the user for attributes of its condition
	 */
	public boolean requiresAttributeInput(RootDesc root)
	{
		for (AttributeAction aa : m_AttributeActions)
			if (aa.m_AttributeInputMethod == AttributeInputMethod.ASK_USER)
				return true;
		return false;
	}

	public String getCustomSelection()
	{
		return m_CustomSelection;
	}

	public void setCustomSelection(String s)
	{
		m_CustomSelection = s;
	}

	public String getCustomPreconditon()
	{
		return m_CustomPrecondition;
	}

	public void setCustomPreconditon(String s)
	{
		m_CustomPrecondition = s;
	}

	public String getCustomClinicalConditon()
	{
		return m_CustomClinicalCondition;
	}

	/**
	 * Renames the clinical condition this item charts, and in its attribute actions.
	 */
	public void renameCustomClinicalConditon(String oldName, String newName)
	{
		// oldName must not be null.
		if (oldName.equals(m_CustomClinicalCondition))
			m_CustomClinicalCondition = newName;
		for (AttributeAction aa : m_AttributeActions)
			if (oldName.equals(aa.m_CustomCondition))
				aa.m_CustomCondition = newName;
	}

	public boolean isHidden()
	{
		return m_Hidden;
	}

	public boolean isTxHidden()
	{
		return m_TxHidden;
	}

	public boolean requiresApproval()
	{
		return m_RequiresApproval;
	}

	// ---------------------------------------------------------------------------------------
	// the menu tree

	public LinkedList<DentalMenuItem> getSubMenus()
	{
		return m_SubMenus;
	}

	/**
	 * Appends a sub-item (once).
	 */
	public void add(DentalMenuItem item)
	{
		// A duplicate is ignored here, whereas insert throws on one. Either way each parent link
		// exists once.
		if (m_SubMenus.contains(item))
			return;
		m_SubMenus.add(item);
		item.parents().add(this);
	}

	private LinkedList<DentalMenuItem> parents()
	{
		if (m_Parents == null)
			m_Parents = new LinkedList<DentalMenuItem>();
		return m_Parents;
	}

	/**
	 * @return how many menus hold this item
	 */
	public int getRefCount()
	{
		return parents().size();
	}

	/**
	 * Visits this item and, while the visitor says so, its sub-items (each once).
	 */
	public void accept(DentalMenuVisitor visitor, Object data)
	{
		accept(visitor, data, new LinkedList<DentalMenuItem>());
	}

	private void accept(DentalMenuVisitor visitor, Object data, LinkedList<DentalMenuItem> visited)
	{
		// The visited list stops cycles and visits a shared sub-item only once. Its lookup is
		// linear.
		if (visited.contains(this))
			return;
		visited.add(this);
		// Iterates over a copy, so the visitor may change the sub-menus.
		if (visitor.visit(data, this))
			for (DentalMenuItem i : new LinkedList<DentalMenuItem>(m_SubMenus))
				i.accept(visitor, data, visited);
	}

	/**
	 * Registers the item and its sub-items with the menu root.
	 */
	public void registerMenuItem(MenuRoot root)
	{
		// Stops when this very object is already registered under its ID, which also ends
		// recursion on cycles.
		if (root.getMenu(m_MenuID) == this)
			return;
		root.registerMenu(this);
		root.registerMenuListItem(this);
		for (DentalMenuItem i : m_SubMenus)
			i.registerMenuItem(root);
	}

	/**
	 * After reading the XML file: fills in what older files lack.
	 */
	public void newPostReadProcessing(RootDesc root)
	{
		// Older files may leave these null, so they are set to NONE.
		if (m_InputType == null)
			m_InputType = NumericInputType.NONE;
		if (m_ActionType == null)
			m_ActionType = ActionType.NONE;
		if (m_XrayImageType == null)
			m_XrayImageType = XrayImageType.NONE;
		// Parent links are transient and are rebuilt from the sub-item lists; the check keeps one
		// link per parent.
		for (DentalMenuItem i : m_SubMenus)
			if (!i.parents().contains(this))
				i.parents().add(this);
	}

	/**
	 * After reading an old (.rcc) file: registers the item with the new menu root.
	 */
	public void oldPostReadProcess(RootDesc cc)
	{
		oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
	}

	/**
	 * @param visited the items done so far (a menu may be held by several menus)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void oldPostReadProcess(RootDesc cc, LinkedList visited)
	{
		if (visited.contains(this))
			return;
		visited.add(this);
		// This runs on the first visit only. It also wipes links that newPostReadProcessing gave
		// the sub-items before they were visited; the check below adds them back.
		m_Parents = new LinkedList<DentalMenuItem>();
		newPostReadProcessing(cc);
		cc.getMenuRoot().registerMenu(this);
		cc.getMenuRoot().registerMenuListItem(this);
		for (DentalMenuItem i : m_SubMenus)
		{
			i.oldPostReadProcess(cc, visited);
			if (!i.parents().contains(this))
				i.parents().add(this);
		}
	}

	/**
	 * Writes the item and its sub-items as an indented text outline; items already written are
	 * named with their ID only.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void writeOutMenu(Hashtable processed, PrintStream out, int level)
	{
		for (int i = 0; i < level; i++)
			out.print("  ");
		// A shared or cyclic item is printed in full once, then as "-> id". Items are keyed by ID.
		if (processed.containsKey(m_MenuID))
		{
			out.println("-> " + m_MenuID + " " + stripDescription(m_MenuText));
			return;
		}
		processed.put(m_MenuID, this);
		out.println(m_MenuID + " " + stripDescription(m_MenuText));
		for (DentalMenuItem i : m_SubMenus)
			i.writeOutMenu(processed, out, level + 1);
	}

	// ---------------------------------------------------------------------------------------
	// DragableNode

	public boolean canInsert(Object type)
	{
		// Takes a node or a Class. Only the exact DentalMenuItem class is accepted, not
		// subclasses.
		if (!(type instanceof Class))
			type = type.getClass();
		return type.equals(DentalMenuItem.class);
	}

	public void remove(DragableTree tree, DragableNode child)
	{
		m_SubMenus.remove(child);
		((DentalMenuItem) child).parents().remove(this);
	}

	public void insert(DragableTree tree, DragableNode child, int index)
	{
		DentalMenuItem item = (DentalMenuItem) child;
		if (m_SubMenus.contains(item))
			throw new IllegalArgumentException("Can't insert child twice.");
		// An index past the end appends.
		m_SubMenus.add(Math.min(index, m_SubMenus.size()), item);
		item.parents().add(this);
	}

	public int getChildCount()
	{
		return m_SubMenus.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index)
	{
		// Throws IndexOutOfBoundsException for an index outside 0 to getChildCount() - 1.
		return m_SubMenus.get(index);
	}

	public boolean canHaveChildren()
	{
		return true;
	}

	public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline,
			boolean selected)
	{
		return false;
	}

	public String getNodeText()
	{
		// For example "12: Crown".
		return m_MenuID + ": " + m_MenuText;
	}

	public Image getNodeIcon()
	{
		if (m_Icon == null)
			m_Icon = ResDR.loadIcon("i_me_menu.gif").getImage();
		return m_Icon;
	}

	/**
	 * @return a copy with a new ID (registered with the tree's menu root) sharing the sub-items
	 */
	public Object createClone(DragableTree tree)
	{
		DentalMenuItem c = new DentalMenuItem();
		// copyFields copies every field by reference, including m_Parents and the lists, so the
		// replacements below must come after it.
		copyFields(this, c);
		c.m_AcceptCollection = new LinkedList<AcceptType>(m_AcceptCollection);
		c.m_RejectCollection = new LinkedList<AcceptType>(m_RejectCollection);
		// The list is new, but the AttributeAction objects are shared with the original.
		c.m_AttributeActions = new LinkedList<AttributeAction>(m_AttributeActions);
		c.m_SubMenus = new LinkedList<DentalMenuItem>();
		c.m_Parents = new LinkedList<DentalMenuItem>();
		// The clone becomes a further parent of each sub-item, raising their ref counts.
		for (DentalMenuItem i : m_SubMenus)
			c.add(i);
		if (tree != null && tree.getRoot() instanceof RootDesc)
		{
			MenuRoot mr = ((RootDesc) tree.getRoot()).getMenuRoot();
			// Without a RootDesc root the clone keeps the original's ID.
			c.m_MenuID = mr.getFreeID();
			c.registerMenuItem(mr);
		}
		return c;
	}

	private static void copyFields(DentalMenuItem from, DentalMenuItem to)
	{
		// Only fields declared in this class are copied; fields added by a subclass are not.
		for (java.lang.reflect.Field f : DentalMenuItem.class.getDeclaredFields())
		{
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
				continue;
			try
			{
				f.set(to, f.get(from));
			}
			catch (IllegalAccessException e)
			{
				// all fields are accessible from this class
			}
		}
	}

	public boolean canBeSelected()
	{
		return true;
	}

	public boolean isAlwaysVisible()
	{
		return false;
	}

	/**
	 * A built-in item (negative ID) may not be deleted, nor one still held by another menu when it
	 * is taken out of the menu root.
	 */
	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		// Negative IDs mark built-in items.
		if (m_MenuID < 0 && parent instanceof MenuRoot)
			return "Built-in menu " + m_MenuID + " cannot be deleted";
		if (parent instanceof MenuRoot && getRefCount() > 0)
			return "Menu is still used by " + getRefCount() + " menus";
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// XML

	/**
	 * Writes every field except the tree links as an attribute named like the field without
	 * "m_"; enumerations by name, lists of them comma-separated, attribute actions as
	 * "condition:attribute:method" entries separated by ';'.
	 */
	public void writeXMLAttributes(XMLOutputStream out)
	{
		for (java.lang.reflect.Field f : DentalMenuItem.class.getDeclaredFields())
		{
			int mod = f.getModifiers();
			// m_Parents (transient) is skipped, and m_SubMenus is written as sub-elements instead.
			if (java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isTransient(mod)
					|| f.getName().equals("m_SubMenus"))
				continue;
			try
			{
				Object v = f.get(this);
				String s = valueToString(f.getName(), v);
				// "m_MenuID" becomes "MenuID". Renaming a field renames its attribute, and files
				// written before the rename no longer fill it.
				if (s != null)
					out.writeAttribute(f.getName().substring(2), s);
			}
			catch (IllegalAccessException e)
			{
				// all fields are accessible from this class
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static String valueToString(String name, Object v)
	{
		// Null fields, such as m_ButtonText or m_MaterialGroup, are not written, so reading keeps
		// the default.
		if (v == null)
			return null;
		if (v instanceof EnumeratedType)
			return ((EnumeratedType) v).asString();
		if (v instanceof LinkedList)
		{
			StringBuilder sb = new StringBuilder();
			for (Object o : (LinkedList<Object>) v)
			{
				if (sb.length() > 0)
					sb.append(name.equals("m_AttributeActions") ? ";" : ",");
				if (o instanceof AttributeAction)
				{
					AttributeAction aa = (AttributeAction) o;
					// Null parts are written as empty text.
					sb.append(aa.m_CustomCondition == null ? "" : aa.m_CustomCondition).append(':')
							.append(aa.m_AttributeType == null ? "" : aa.m_AttributeType.asString()).append(':')
							.append(aa.m_AttributeInputMethod == null ? "" : aa.m_AttributeInputMethod.asString());
				}
				else
					sb.append(((EnumeratedType) o).asString());
			}
			return sb.toString();
		}
		// Ints, booleans and strings are written with toString.
		return v.toString();
	}

	/**
	 * Reads the attributes written by writeXMLAttributes; a missing attribute keeps the default.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readXMLAttributes(Attributes att)
	{
		for (java.lang.reflect.Field f : DentalMenuItem.class.getDeclaredFields())
		{
			int mod = f.getModifiers();
			if (java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isTransient(mod))
				continue;
			// The attribute name is the field name without "m_". A field of a type no branch
			// handles, such as m_SubMenus, is left unchanged.
			String s = att.getValue(f.getName().substring(2));
			if (s == null)
				continue;
			try
			{
				Class<?> t = f.getType();
				if (t == int.class)
					f.setInt(this, Integer.parseInt(s.trim()));
				else if (t == boolean.class)
					f.setBoolean(this, Boolean.parseBoolean(s.trim()));
				else if (t == String.class)
					f.set(this, s);
				else if (EnumeratedType.class.isAssignableFrom(t))
					f.set(this, EnumeratedType.fromString((Class) t, s.trim()));
				else if (f.getName().equals("m_AttributeActions"))
				{
					LinkedList<AttributeAction> l = new LinkedList<AttributeAction>();
					for (String e : s.split(";"))
					{
						if (e.isEmpty())
							continue;
						String[] p = e.split(":", -1);
						// The limit -1 keeps trailing empty parts, so "c::" gives three parts with
						// empty type and method.
						l.add(new AttributeAction(p[0], AttributeType.fromString(p.length > 1 ? p[1] : null),
								AttributeInputMethod.fromString(p.length > 2 ? p[2] : null)));
					}
					f.set(this, l);
				}
				else if (f.getName().equals("m_AcceptCollection") || f.getName().equals("m_RejectCollection"))
				{
					LinkedList<AcceptType> l = new LinkedList<AcceptType>();
					for (String e : s.split(","))
					{
						AcceptType a = AcceptType.fromString(e.trim());
						// An accept type that fromString does not know is dropped.
						if (a != null)
							l.add(a);
					}
					f.set(this, l);
				}
			}
			catch (Exception e)
			{
				// Any parse failure stops the whole read, and the message names the item's ID as
				// read so far.
				throw new IllegalArgumentException("menu-item " + m_MenuID + ": bad " + f.getName() + " '" + s + "'", e);
			}
		}
	}

	public XMLInterface getXMLElement(int i)
	{
		// An index out of range gives null, which ends writing.
		return (i >= 0 && i < m_SubMenus.size()) ? m_SubMenus.get(i) : null;
	}

	/**
	 * Sub-elements are the sub-items, in order.
	 */
	public void addXMLElement(int i, XMLInterface element)
	{
		// The index is ignored. Elements are appended in reading order, and a duplicate is dropped
		// by add.
		add((DentalMenuItem) element);
	}
}
