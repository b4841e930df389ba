/*
 * Holds the top-level categories of a clinical-condition tree and acts as that tree's root node in
 * the drag-and-drop editor and in XML. On first request it walks the tree depth first, numbering
 * every category and condition in visit order. It gives each condition its owning category and two
 * semicolon-joined category paths, and caches the conditions by name in insertion order.
 * Attribute-group categories also yield one synthetic condition per parent name. The cache is
 * built once: insert and remove do not reset it, so clearConditions must be called before a lookup
 * can reflect edits.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;

import ralradex.tools.StrTools;

public class ClinicalConditionRoot implements Serializable, DragableNode, XMLInterface, Iterable<ClinicalConditionCategory>
{
    private static String XML_NAME = "clinical-condition-root";
    private LinkedList<ClinicalConditionCategory> m_Categories = new LinkedList();
    /**
     * Name-to-condition cache in tree visit order; null means not yet built, which both init and
     * getClinicalCondition test.
     */
    private LinkedHashMap<String, ClinicalConditionDesc> m_Conditions;
    /**
     * Synthetic conditions for attribute groups, keyed by the stripped text of the containing
     * category; clearConditions leaves this map in place until init replaces it.
     */
    private LinkedHashMap<String, ClinicalConditionDesc> m_AttrGroupConditions;
    /**
     * Visit counter shared by init and walkSubCategories for the whole walk, so numbers keep
     * rising from one top-level category into the next.
     */
    private int orderno;

    public void clearConditions()
    {
        // Only the condition map is dropped; this null is what lets the next init run again.
        m_Conditions = null;
    }

    public void init()
    {
        // The early return makes repeated calls cheap; a rebuild needs clearConditions first.
        if( m_Conditions != null )
            return;

        m_Conditions = new LinkedHashMap();
        m_AttrGroupConditions = new LinkedHashMap();
        orderno = 0;
        for( ClinicalConditionCategory gry : m_Categories )
        {
            // A top-level category starts its path with no leading separator; if it is excluded,
            // deeper segments are appended to an empty string, so excluded A with included B gives
            // ";B".
            String chpath = "";
            String ngfpath = "";
            if( gry.includeInCH() )
                chpath += gry.getNodeText();
            if( gry.includeInNGF() )
                ngfpath += gry.getNodeText();
            gry.setOrder( orderno );
            orderno++;

            walkSubCategories( gry, gry, chpath, ngfpath );
        }

    }

    public Collection<ClinicalConditionDesc> getClinicalConditions()
    {
        if( m_Conditions != null )
            return m_Conditions.values();

        init();
        return m_Conditions.values();
    }

    /**
     * gry is the category being scanned and parent is the category containing it; parent is only
     * used as the category of a synthetic attribute-group condition.
     */
    private void walkSubCategories( ClinicalConditionCategory gry, ClinicalConditionCategory parent, String chpath, String ngfpath )
    {
        for( Object ob : gry )
        {
            if( ob instanceof ClinicalConditionDesc )
            {
                ((ClinicalConditionDesc)ob).setOrder( orderno );
                ((ClinicalConditionDesc)ob).setCategory( gry );
                ((ClinicalConditionDesc)ob).setCategoryCH( chpath );
                ((ClinicalConditionDesc)ob).setCategoryNGF( ngfpath );
                orderno++;
                String name = ((ClinicalConditionDesc)ob).getName();
                // Resolution goes through getClinicalCondition, so a name that is already cached
                // or is a synthetic group name keeps that existing object; for a new name the tree
                // search finds the first condition with it, which is ob itself because earlier
                // ones are already cached.
                m_Conditions.put( name, getClinicalCondition( name ) );
            }
            if( ob instanceof ClinicalConditionCategory )
            {
                ClinicalConditionCategory cat = (ClinicalConditionCategory)ob;
                // Each subcategory extends its own copies of the paths, so siblings never see each
                // other's segments.
                String nchpath = chpath;
                String nngfpath = ngfpath;
                if( cat.includeInCH() )
                    nchpath += ";" + cat.getNodeText();
                if( cat.includeInNGF() )
                    nngfpath += ";" + cat.getNodeText();

                if( cat.isAttributeGroup() )
                {
                    // The synthetic condition is named after the category holding the attribute
                    // group, with tags stripped, and only the first group met under that name
                    // creates one.
                    String parentname = StrTools.stripTags( gry.getNodeText() );
                    if( m_AttrGroupConditions.get( parentname ) == null )
                    {
                        ClinicalConditionDesc ccd = new ClinicalConditionDesc();
                        ccd.setName( parentname );
                        ccd.setConditionDescription( gry.getNodeText() );
                        ccd.setCategory( parent );
                        ConditionLocationType loc = ConditionLocationType.MOUTH;
                        boolean showinngf = true;
                        int pri = 0;
                        if( ((ClinicalConditionCategory)ob).getChildCount() > 0 )
                        {
                            // The loop keeps overwriting, so location, priority and NGF flag come
                            // from the last condition directly inside the group; with none, MOUTH,
                            // 0 and true remain.
                            for( Object o : cat )
                            {
                                if( o instanceof ClinicalConditionDesc )
                                {
                                    loc = ((ClinicalConditionDesc)o).getLocation();
                                    pri = ((ClinicalConditionDesc)o).getPriority();
                                    showinngf = ((ClinicalConditionDesc)o).m_ShowInNGF;
                                }
                            }
                        }
                        ccd.setLocation( loc );
                        ccd.setPriority( pri );
                        // orderno is not advanced here, so the synthetic condition shares its
                        // number with the group category numbered just below.
                        ccd.setOrder( orderno );
                        // It takes the paths of the containing category, without the group's own
                        // segment.
                        ccd.setCategoryCH( chpath );
                        ccd.setCategoryNGF( ngfpath );
                        ccd.m_ShowInNGF = showinngf;
                        LinkedList<AttributeType> attrs = new LinkedList();
                        attrs.add( AttributeType.HAS_CONDITION );
                        ccd.setAttributes( attrs );
                        m_AttrGroupConditions.put( parentname, ccd );
                    }
                }

                ((ClinicalConditionCategory)ob).setOrder( orderno );
                orderno++;
                walkSubCategories( (ClinicalConditionCategory)ob, gry, nchpath, nngfpath );
            }
        }
    }

    /**
     * Lookup order is cached conditions, then synthetic groups, then a fresh tree search; before
     * init has run only the tree search applies, so synthetic names return null, as does any name
     * not found.
     */
    public ClinicalConditionDesc getClinicalCondition( String name )
    {
        if( m_Conditions != null )
        {
            ClinicalConditionDesc ccd = m_Conditions.get( name );
            if( ccd != null )
                return ccd;
        }
        if( m_AttrGroupConditions != null )
        {
            ClinicalConditionDesc ccd = m_AttrGroupConditions.get( name );
            if( ccd != null )
                return ccd;
        }
        for( ClinicalConditionCategory gry : m_Categories )
        {
            StringBuilder chpath = new StringBuilder( 256 );
            StringBuilder ngfpath = new StringBuilder( 256 );
            if( gry.includeInCH() )
                chpath.append( gry.getNodeText() );
            if( gry.includeInNGF() )
                ngfpath.append( gry.getNodeText() );
            // The search stops at the first match in depth-first order.
            ClinicalConditionDesc ccd = getSubCC( gry, name, chpath, ngfpath );
            if( ccd != null )
                return ccd;
        }
        return null;
    }

    private ClinicalConditionDesc getSubCC( ClinicalConditionCategory gry, String name, StringBuilder chpath, StringBuilder ngfpath )
    {
        for( Object ob : gry )
        {
            if( (ob instanceof ClinicalConditionDesc) )
            {
                ClinicalConditionDesc cc = (ClinicalConditionDesc)ob;
                if( name.equals( cc.getName() ) )
                {
                    // Category and both paths are reassigned on every tree-search hit, with the
                    // same values init would give.
                    cc.setCategory( gry );
                    cc.setCategoryCH( chpath.toString() );
                    cc.setCategoryNGF( ngfpath.toString() );
                    return cc;
                }
            }
            if( (ob instanceof ClinicalConditionCategory) )
            {
                ClinicalConditionCategory ca = (ClinicalConditionCategory)ob;
                // Fresh builders per subcategory keep one branch's segments out of its siblings;
                // with A included in both and sub B in CH only, CH is "A;B" and NGF is "A".
                StringBuilder nchpath = new StringBuilder( chpath );
                StringBuilder nngfpath = new StringBuilder( ngfpath );
                String nt = ca.getNodeText();
                if( ca.includeInCH() )
                {
                    nchpath.append( ';' );
                    nchpath.append( nt );
                }
                if( ca.includeInNGF() )
                {
                    nngfpath.append( ';' );
                    nngfpath.append( nt );
                }
                ClinicalConditionDesc ccd = getSubCC( ca, name, nchpath, nngfpath );
                if( ccd != null )
                    return ccd;
            }
        }
        return null;
    }

    public Iterator<ClinicalConditionCategory> iterator()
    {
        return m_Categories.iterator();
    }

    public void writeXMLAttributes( XMLOutputStream out )
    {
    }

    public void readXMLAttributes( Attributes att )
    {
    }

    public XMLInterface getXMLElement( int i )
    {
        // Out-of-range indexes give null instead of an exception.
        if( (i >= 0) && (i < m_Categories.size()) )
        {
            return (XMLInterface)m_Categories.get( i );
        }
        return null;
    }


    public void addXMLElement( int i, XMLInterface element )
    {
        // Elements go in at the given index and must be ClinicalConditionCategory, otherwise the
        // cast throws ClassCastException.
        m_Categories.add( i, (ClinicalConditionCategory)element );
    }


    public boolean paintNode( DragableTree tree,Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected )
    {
        return false;
    }


    public String getNodeText()
    {
        return "Clinical Conditions";
    }


    public Image getNodeIcon()
    {
        return null;
    }


    public boolean canInsert( Object t )
    {
        // Accepts a Class or an instance; only the exact ClinicalConditionCategory class matches,
        // not subclasses, and a null argument throws NullPointerException.
        if( !(t instanceof Class) )
        {
            t = t.getClass();
        }
        return t.equals( ClinicalConditionCategory.class );
    }


    public void remove( DragableTree tree, DragableNode child )
    {
        m_Categories.remove( child );
    }


    public void insert( DragableTree tree, DragableNode child, int index )
    {
        m_Categories.add( index, (ClinicalConditionCategory)child );
    }


    public int getChildCount()
    {
        return m_Categories.size();
    }


    public DragableNode getChildAt( DragableTree tree, int index )
    {
        return (DragableNode)m_Categories.get( index );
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


    public DragableNode createClone( DragableTree tree )
    {
        return null;
    }


    public String cannotBeDeleted( DragableTree tree, DragableNode parent )
    {
        // Always returns a refusal message, never null.
        return "Clinical Condtion Root cannot be deleted";
    }

}
