/*
 * Serves as the root of the clinical content tree and its XML file. It holds six fixed sub-roots
 * at child indexes 0 to 5 (medical history, menus, user interface, precondition rules, clinical
 * conditions and selection rules), plus a table of button descriptions keyed by ID. readFromStream
 * parses a whole file, during which readXMLAttributes upgrades the format version and creates
 * missing roots, and then runs newPostReadProcessing. A legacy path through oldPostReadProcess
 * instead rebuilds the menu and UI roots from four built-in menu items and the tab children,
 * recording those menus' IDs in static fields.
 */
package sytavio.menueditor;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.enums.NoteTypeType;
import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class RootDesc extends TabDesc implements Serializable
{
	private static final long serialVersionUID = 2L;

	////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String XML_NAME = "clinical-content";

	////////////////////////////////////////////////////////////////////////////////////////////////
	private DentalMenuItem         m_OralStatusUpdateMenu;
	private DentalMenuItem         m_BridgeAdhesiveMenu;
	private DentalMenuItem         m_BridgeConventionalMenu;
	private DentalMenuItem         m_PerioUpdateMenu;

	private MedHistRootDesc        m_MedHistRoot = null;
	private MenuRoot               m_MenuRoot;
	private UIRoot                 m_UIRoot;
	private SelectionRoot          m_SelectionRuleRoot;
	private PrecondtionRoot        m_PreconditionRuleRoot;
	private ClinicalConditionRoot  m_ClinicalConditionRoot;

	/**
	 * Format and content versions, read from and written to the root element; both default to
	 * "1.0" when absent.
	 */
	private String m_FileFormatVersion;
  private String m_FileContentVersion;

	// used to look up ButtonDesc objects by their ID.
	private Hashtable<Integer,ButtonDesc> m_ButtonDesc;

	/**
	 * Static, so these IDs are shared by every RootDesc; in this class only oldPostReadProcess
	 * sets them, and they stay 0 until it runs.
	 */
	private static int m_OralStatusUpdateMenuID;
	private static int m_BridgeAdhesiveMenuID;
	private static int m_BridgeConventionalMenuID;
	private static int m_PerioUpdateMenuID;

	//------------------------------------------------------------------------------------------------------------------
	public RootDesc()
	{
	}

	//------------------------------------------------------------------------------------------------------------------
	public static RootDesc readFromStream( InputStream in )
	{
   // Passes the reader the node classes of the content tree and casts the result, so the top
   // element must produce a RootDesc.
   RootDesc root = (RootDesc)XMLInputStream.readFromStream( in
     , UIRoot.class
     , MenuRoot.class
     , RootDesc.class
     , ButtonDesc.class
     , ColumnDesc.class, SeparatorDesc.class, TabDesc.class, PopupDesc.class
     , DentalMenuItem.class
     , MedHistCategoryDesc.class, MedHistItemDesc.class, MedHistRootDesc.class
     , ClinicalConditionRoot.class, ClinicalConditionCategory.class, ClinicalConditionDesc.class
     , PrecondtionRoot.class, PreconditionCategory.class, PreconditionDesc.class, PreconditionSpecifier.class
     , SelectionRoot.class, SelectionCategory.class, SelectionDesc.class, SelectionSpecifier.class
    );
   root.newPostReadProcessing();
	 return root;
	}

	//------------------------------------------------------------------------------------------------------------------
	public void newPostReadProcessing()
	{
	  // Both roots must exist here; for a 1.0 file the clinical condition root is created during
	  // attribute reading, while the menu root has to come from the file itself.
	  m_ClinicalConditionRoot.init();
	  m_MenuRoot.newPostReadProcessing( this );
	}

  //------------------------------------------------------------------------------------------------------------------
	public void postReadProcessing(RootDesc root)
	{
	  m_UIRoot.postReadProcessing( root );
	}

  //------------------------------------------------------------------------------------------------------------------
  @Override
  public void preWriteProcessing( RootDesc root )
  {
    m_UIRoot.preWriteProcessing( root );
  }

  //------------------------------------------------------------------------------------------------------------------
  public void writeXMLAttributes( XMLOutputStream out )
  {
    // Missing versions are filled in before writing, so the written element carries both
    // attributes.
    if( m_FileFormatVersion == null )
      m_FileFormatVersion = "1.0";
    if( m_FileContentVersion == null )
      m_FileContentVersion = "1.0";
    out.writeAttribute( "format_version", m_FileFormatVersion );
    out.writeAttribute( "content_version", m_FileContentVersion  );
  }

  public void readXMLAttributes( Attributes att )
  {
    m_FileFormatVersion = att.getValue( "format_version" );
    m_FileContentVersion = att.getValue( "content_version" );
    if( m_FileFormatVersion == null )
      m_FileFormatVersion = "1.0";
    if( m_FileContentVersion == null )
      m_FileContentVersion = "1.0";

    // upgrade older formats step by step, creating the roots they lack
    if( m_FileFormatVersion.equals( "1.0" ) )
    {
      m_FileFormatVersion = "1.1";
      m_ClinicalConditionRoot = new ClinicalConditionRoot();
      m_PreconditionRuleRoot = new PrecondtionRoot();
    }
    if( m_FileFormatVersion.equals( "1.1" ) )
    {
      m_FileFormatVersion = "1.2";
      if( m_SelectionRuleRoot == null )
        m_SelectionRuleRoot = new SelectionRoot();
    }
  }

  /**
   * This index-to-root mapping must match addXMLElement and getChildAt; a slot can be null, such
   * as the medical history root when none was set.
   */
  public XMLInterface getXMLElement( int i )
  {
    if( i == 0 ) return m_MedHistRoot;
    if( i == 1 ) return m_MenuRoot;
    if( i == 2 ) return m_UIRoot;
    if( i == 3 ) return m_PreconditionRuleRoot;
    if( i == 4 ) return m_ClinicalConditionRoot;
    if( i == 5 ) return m_SelectionRuleRoot;
    return null;
  }

  public void addXMLElement( int i, XMLInterface element )
  {
    if( i == 0 ) m_MedHistRoot = (MedHistRootDesc)element;
    if( i == 1 ) m_MenuRoot = (MenuRoot)element;
    if( i == 2 ) m_UIRoot = (UIRoot)element;
    if( i == 3 ) m_PreconditionRuleRoot = (PrecondtionRoot)element;
    if( i == 4 ) m_ClinicalConditionRoot = (ClinicalConditionRoot)element;
    if( i == 5 ) m_SelectionRuleRoot = (SelectionRoot)element;
  }

  /**
   * Fixed at six whether or not each slot is filled, so tree callers may get null from getChildAt.
   */
  public int getChildCount()
  {
    return 6;
  }

  public DragableNode getChildAt(DragableTree tree,  int i)
  {
    if( i == 0 ) return m_MedHistRoot;
    if( i == 1 ) return m_MenuRoot;
    if( i == 2 ) return m_UIRoot;
    if( i == 3 ) return m_PreconditionRuleRoot;
    if( i == 4 ) return m_ClinicalConditionRoot;
    if( i == 5 ) return m_SelectionRuleRoot;
    return null;
  }

	//------------------------------------------------------------------------------------------------------------------
	public ButtonDesc getButtonDesc(int ID)
	{
		// Needs addButtonDesc to have run at least once, since the table is created only there; an
		// unknown ID gives null.
		return m_ButtonDesc.get(ID);
	}

  //------------------------------------------------------------------------------------------------------------------
  public ButtonDesc getButtonDescByNoteType(NoteTypeType type)
  {
    // Scans every entry and keeps the last match in the hashtable's iteration order, which the
    // table does not define, so when several buttons share a note type, which one is returned
    // depends on that order; null if none matches.
    ButtonDesc retVal = null;
    Collection<ButtonDesc> buttons = m_ButtonDesc.values();
    for (ButtonDesc desc : buttons)
    {
      if(desc.getNoteType() == type)
        retVal = desc;
    }
    return retVal;
  }

	//------------------------------------------------------------------------------------------------------------------
	public void addButtonDesc(int ID, ButtonDesc bd)
	{
		// Created lazily with room for 200 entries; a repeated ID replaces the earlier button.
		if (m_ButtonDesc == null)
			m_ButtonDesc = new Hashtable<Integer, ButtonDesc>(200);
		m_ButtonDesc.put(ID, bd);
	}

  //------------------------------------------------------------------------------------------------------------------
  public DentalMenuItem         getMenu(int ID)     { return m_MenuRoot.getMenu( ID ); }
	public int                    getFreeID()       { return m_MenuRoot.getFreeID(); }

  //------------------------------------------------------------------------------------------------------------------

	public void oldSetMedHistoryRoot(MedHistRootDesc desc)
	{
		// Checked only when assertions are enabled: the root may be set once, and never to null.
		assert(desc != null);
		assert(m_MedHistRoot == null);

		m_MedHistRoot = desc;
	}

  public void oldRegisterMenu(DentalMenuItem menu) { m_MenuRoot.registerMenu( menu ); }

	//------------------------------------------------------------------------------------------------------------------
	public boolean canInsert(Object t) { return false; }

	public RootDesc(String name, DragableNode... children)
	{
		super(name, children);
	}

	public static int getOralStatusUpdateMenuID()
	{
		return m_OralStatusUpdateMenuID;
	}

	public static int getBridgeAdhesiveMenuID()
	{
		return m_BridgeAdhesiveMenuID;
	}

	public static int getBridgeConventionaMenuID()
	{
		return m_BridgeConventionalMenuID;
	}

	public static int getPerioUpdateMenuID()
	{
	  return m_PerioUpdateMenuID;
	}

	//------------------------------------------------------------------------------------------------------------------
  public void remove(DragableTree tree, DragableNode child)
  {
    // The six sub-roots are fixed slots, so structural edits from the tree are refused with an
    // exception; canInsert returns false, so insertion is never offered.
    throw new RuntimeException( "Remove not supported bug." );
  }
  public void add(DragableNode child)
  {
    throw new RuntimeException( "Add not supported bug." );
  }
  public void insert(DragableTree tree, DragableNode child, int idx)
  {
    throw new RuntimeException( "Insert not supported bug." );
  }

	// collects the children of the medical history root
	public LinkedList getMedHistList()
	{
		// Returns the medical history root's children in their order, or an empty list when that
		// root is absent; a null tree is passed to getChildAt.
		LinkedList lst = new LinkedList();
		MedHistRootDesc mdhr = m_MedHistRoot;

		if (mdhr != null)
		{
			int i;
			for (i = 0; i < mdhr.getChildCount(); i++)
			{
				lst.addLast(mdhr.getChildAt(null, i));
			}
		}

		return lst;
	}

	// getter method to medical history root
	private MedHistRootDesc getMedicalHistoryRoor()
	{
		return m_MedHistRoot;
	}

  //------------------------------------------------------------------------------------------------------------------
	public void oldPostReadProcess( RootDesc cc )
	{
		// Fresh menu and UI roots are made first, because the registrations below fill them.
		m_MenuRoot = new MenuRoot();

		m_UIRoot = new UIRoot();

		super.oldPostReadProcess( cc );

		// register menu items
		oldRegisterMenu( m_OralStatusUpdateMenu );
		oldRegisterMenu( m_BridgeConventionalMenu );
		oldRegisterMenu( m_BridgeAdhesiveMenu );
		oldRegisterMenu( m_PerioUpdateMenu );

		m_OralStatusUpdateMenu.oldPostReadProcess( cc, new LinkedList() );
		m_BridgeConventionalMenu.oldPostReadProcess( cc, new LinkedList() );
		m_BridgeAdhesiveMenu.oldPostReadProcess( cc, new LinkedList() );
		m_PerioUpdateMenu.oldPostReadProcess( cc, new LinkedList() );

		m_OralStatusUpdateMenuID = m_OralStatusUpdateMenu.getID();
		m_BridgeConventionalMenuID = m_BridgeConventionalMenu.getID();
		m_BridgeAdhesiveMenuID = m_BridgeAdhesiveMenu.getID();
		m_PerioUpdateMenuID    = m_PerioUpdateMenu.getID();

		// Each TabDesc child is registered with the UI root, and the UI root's own
		// oldPostReadProcess runs again after every registration, so with three tabs it runs three
		// times.
		for( int i = 0; i < m_Children.size(); i++ )
		  if( m_Children.get( i ) instanceof TabDesc )
		    {
		      m_UIRoot.oldRegisterTab( (TabDesc)m_Children.get( i ) );
		      m_UIRoot.oldPostReadProcess( cc );
		    }
	}

  //------------------------------------------------------------------------------------------------------------------
	public void addToExamMenu( DentalMenuItem submenu )
	{
		// The oral status update menu must be present, since the submenu is added under it.
		m_OralStatusUpdateMenu.add(submenu);
	}

  //------------------------------------------------------------------------------------------------------------------
  public void createUserInterface( DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, boolean inPlanTab )
  {
    m_UIRoot.createComponent(dr, fatherDescriptor, fatherComponent, inPlanTab, false, false, false);
  }

  //------------------------------------------------------------------------------------------------------------------
  public MenuRoot getMenuRoot()                         { return m_MenuRoot; }
  public UIRoot   getUIRoot()                           { return m_UIRoot; }
  public ClinicalConditionRoot getClinicalConditionRoot() { return m_ClinicalConditionRoot; }
  public PrecondtionRoot getPreconditionRoot()            { return m_PreconditionRuleRoot; }

  //------------------------------------------------------------------------------------------------------------------
  public SelectionRoot getSelectionRoot()                 { return m_SelectionRuleRoot; }

} ////////////////////////////////////////////////////////////////////////////////////////////////
