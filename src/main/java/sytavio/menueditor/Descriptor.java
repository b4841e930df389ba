/*
 * Base for menu-tree nodes: each keeps a name, visibility flags and an ordered child list, and
 * supplies the editor's tree operations, XML attribute reading and writing, and a recursive clone.
 * Rendering runs top down. A subclass's createComponent builds its own widget and calls
 * createChildren, which filters children by the hidden flag and the three show flags against the
 * current tab and mode. Each child that passes is asked to build its own widget. The pre-write and
 * post-read hooks recurse through Descriptor children so subclasses can adjust state around
 * serialization.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

public abstract class Descriptor
    implements Serializable, DragableNode, XMLInterface
{
    private static final long serialVersionUID = 2L;
    protected String m_Name = "";
    /**
     * In this class only addXMLElement sets the parent, so nodes built with constructors, add or
     * insert report null from getParent.
     */
    protected Descriptor m_Parent;
    public boolean m_Hidden;
    public boolean m_ShowInProgress = true;
    public boolean m_ShowInHighLevel = false;
    public boolean m_ShowInLowLevel = true;
    /**
     * Declared as DragableNode, but createClone and createChildren cast every child to Descriptor,
     * so they require all children to be Descriptors.
     */
    public LinkedList<DragableNode> m_Children;

    public boolean canBeSelected()
    {
        return true;
    }


    public boolean isAlwaysVisible()
    {
        return false;
    }


    public Descriptor()
    {
        m_Children = new LinkedList();
    }
    
    
    public Descriptor( String name, DragableNode... chldrn )
    {
        m_Children = new LinkedList();
        m_Name = name;
        for( int i = 0; i < chldrn.length; i++ )
        {
            add( chldrn[i] );
        }
    }


    public DragableNode createClone( DragableTree tree )
    {
        Descriptor copy = null;
        try
        {
            // Object.clone copies fields shallowly, so name, flags and parent are shared; the
            // child list is then replaced by recursive clones so edits to the copy leave the
            // original intact. If cloning is unsupported the exception is swallowed and null is
            // returned.
            copy = (Descriptor)super.clone();
            copy.m_Children = new LinkedList();
            Iterator i = m_Children.iterator();
            while( i.hasNext() )
            {
                Descriptor t = (Descriptor)i.next();
                copy.m_Children.add( t.createClone( tree ) );
            }

        }
        catch( CloneNotSupportedException e )
        {
        }
        return copy;
    }


    public boolean canHaveChildren()
    {
        // True only when children already exist, so an empty descriptor answers false unless a
        // subclass overrides this.
        return m_Children.size() > 0;
    }


    public String toString()
    {
        return m_Name;
    }


    public boolean paintNode( DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected )
    {
        return false;
    }


    public String getNodeText()
    {
        return m_Name;
    }


    public Image getNodeIcon()
    {
        return null;
    }


    public boolean canInsert( Object t )
    {
        return false;
    }


    public void remove( DragableTree tree, DragableNode child )
    {
        m_Children.remove( child );
    }


    public void add( DragableNode child )
    {
        // Duplicates are found with equals through contains, and both add and insert throw rather
        // than hold a node twice.
        if( m_Children.contains( child ) )
        {
            throw new IllegalArgumentException( "Can't insert child twice." );
        }
        m_Children.add( child );
    }


    public void insert( DragableTree tree, DragableNode child, int index )
    {
        if( m_Children.contains( child ) )
        {
            throw new IllegalArgumentException( "Can't insert child twice." );
        }
        // An index outside 0 to size throws IndexOutOfBoundsException.
        m_Children.add( index, child );
    }


    public int getChildCount()
    {
        return m_Children.size();
    }


    public DragableNode getChildAt( DragableTree tree, int index )
    {
        return m_Children.get( index );
    }


    public boolean contains( DragableTree tree, DragableNode child )
    {
        return m_Children.contains( child );
    }


    protected final void createChildren( DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent,
    boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling )
    {
        for( int i = 0; i < getChildCount(); i++ )
        {
            // Null is passed for the tree, which the base getChildAt ignores; each child later
            // receives this as its father descriptor, not the fatherDescriptor argument.
            Descriptor d = (Descriptor)getChildAt( null, i );
            // Hidden children are never built. In the plan tab, high level checks
            // m_ShowInHighLevel and every other case, scheduling included, checks
            // m_ShowInLowLevel; outside it, progress checks m_ShowInProgress, else every unhidden
            // child is built, even one with all three show flags false.
            if( !d.m_Hidden )
            {
                if( inPlanTab )
                {
                    if( highLevel )
                    {
                        if( d.m_ShowInHighLevel )
                            d.createComponent( dr, this, fatherComponent, inPlanTab, highLevel, inProgress, inScheduling );
                    }
                    else if( inScheduling )
                    {
                        if( d.m_ShowInLowLevel )
                            d.createComponent( dr, this, fatherComponent, inPlanTab, highLevel, inProgress, inScheduling );
                    }
                    else if( d.m_ShowInLowLevel )
                    {
                        d.createComponent( dr, this, fatherComponent, inPlanTab, highLevel, inProgress, inScheduling );
                    }
                }
                else
                {
                    if( inProgress )
                    {
                        if( d.m_ShowInProgress )
                            d.createComponent( dr, this, fatherComponent, inPlanTab, highLevel, inProgress, inScheduling );
                    }
                    else
                    {
                        d.createComponent( dr, this, fatherComponent, inPlanTab, highLevel, inProgress, inScheduling );
                    }
                }
            }
        }
    }


    /**
     * Builds nothing by default; a child whose subclass does not override this adds no widget.
     */
    public void createComponent( DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent,
        boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling )
    {
    }


    /**
     * Recurses into Descriptor children and also forwards the same root to DentalMenuItem
     * children.
     */
    public void oldPostReadProcess( RootDesc cc )
    {
        for( int i = 0; i < m_Children.size(); i++ )
        {
            if( m_Children.get( i ) instanceof Descriptor )
            {
                ((Descriptor)m_Children.get( i )).oldPostReadProcess( cc );
            }
            if( m_Children.get( i ) instanceof DentalMenuItem )
            {
                ((DentalMenuItem)m_Children.get( i )).oldPostReadProcess( cc );
            }
        }
    }
    
    
    public void preWriteProcessing( RootDesc root )
    {
        for( DragableNode child : m_Children )
        {
            if( child instanceof Descriptor )
            {
                Descriptor d = (Descriptor)child;
                d.preWriteProcessing( root );
            }
        }
    }
    
    
    public void postReadProcessing( RootDesc root )
    {
        for( DragableNode child : m_Children )
        {
            if( child instanceof Descriptor )
            {
                Descriptor d = (Descriptor)child;
                d.postReadProcessing( root );
            }
        }
    }


    public XMLInterface getXMLElement( int i )
    {
        if( (i >= 0) && (i < m_Children.size()) )
            return (XMLInterface)m_Children.get( i );
        return null;
    }


    public void addXMLElement( int i, XMLInterface element )
    {
        // The index argument is ignored and elements are appended in read order; the element must
        // be a Descriptor for its parent link to be set.
        m_Children.add( (DragableNode)element );
        ((Descriptor)element).m_Parent = this;
    }


    public void writeXMLAttributes( XMLOutputStream out )
    {
        out.writeAttribute( "name", m_Name );
        // Booleans are written as Boolean objects under the same names readXMLAttributes reads.
        out.writeAttribute( "hidden", Boolean.valueOf( m_Hidden ) );
        out.writeAttribute( "showpx", Boolean.valueOf( m_ShowInProgress ) );
        out.writeAttribute( "showhtx", Boolean.valueOf( m_ShowInHighLevel ) );
        out.writeAttribute( "showltx", Boolean.valueOf( m_ShowInLowLevel ) );
    }


    public void readXMLAttributes( Attributes atts )
    {
        // A missing name attribute leaves m_Name null, since SAX getValue returns null for absent
        // attributes.
        m_Name = atts.getValue( "name" );
        m_Hidden = "true".equals( atts.getValue( "hidden" ) );
        // Missing showpx and showltx keep their current values, true by default, while missing
        // hidden and showhtx become false; any value other than exactly "true" reads as false.
        Object o = atts.getValue( "showpx" );
        if( o != null )
            m_ShowInProgress = "true".equals( o );
        m_ShowInHighLevel = "true".equals( atts.getValue( "showhtx" ) );
        o = atts.getValue( "showltx" );
        if( o != null )
            m_ShowInLowLevel = "true".equals( o );
    }
    
    
    public Descriptor getParent()
    {
        return m_Parent;
    }
}
