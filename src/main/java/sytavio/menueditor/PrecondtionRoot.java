/*
 * Top node of the precondition rules tree, owning an ordered list of categories that each iterate
 * over their precondition descriptions. The same list backs the XML child accessors and the editor
 * tree operations, so an insert from either side shows up in both. The node refuses deletion.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PrecondtionRoot implements Serializable,DragableNode,XMLInterface,Iterable<PreconditionCategory>
{
  private static String XML_NAME = "precondition-rule-root";

  private LinkedList<PreconditionCategory> m_Categories = new LinkedList<PreconditionCategory>();

  public        Iterator<PreconditionCategory> iterator()  { return m_Categories.iterator(); }

  /**
   * Searches categories in list order and each category's rules in their own order, returning the
   * first rule whose name matches ignoring case, or null if none does; name must not be null,
   * since the comparison is called on it.
   */
  public PreconditionDesc getPrecondition( String name )
  {
    for( PreconditionCategory ccc : this )
      for( PreconditionDesc cc : ccc )
        if( name.equalsIgnoreCase( cc.getName() ) )
          return cc;

    return null;
  }

  public void writeXMLAttributes( XMLOutputStream out )
  {

  }
  public void readXMLAttributes( Attributes att )
  {

  }
  public XMLInterface getXMLElement(int i)
  {
    if( i >= 0 && i < m_Categories.size() )
      return ((XMLInterface)m_Categories.get( i ));
    else
      return null;
  }
  public void addXMLElement(int i, XMLInterface child)
  {
    // Inserts at position i, so i must lie between 0 and the current size or the list throws
    // IndexOutOfBoundsException.
    m_Categories.add( i, (PreconditionCategory)child );
  }

  public boolean paintNode(DragableTree tree, Graphics2D g2,
      Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
  {
    return false;
  }

  @Override
  public String getNodeText() { return "Precondition Rules"; }

  @Override
  public Image getNodeIcon() { return null; }

  /**
   * Accepts either a Class or an instance, turning an instance into its class first; only the
   * exact class PreconditionCategory passes, so subclasses are refused.
   */
  @Override
  public boolean canInsert(Object child)
  {
    if( !(child instanceof Class) )
      child = child.getClass();
    return ((Class)child).equals( PreconditionCategory.class );
  }

  @Override
  public void remove(DragableTree tree, DragableNode child)
  {
    m_Categories.remove( child );
  }
  @Override
  public void insert(DragableTree tree, DragableNode child, int idx)
  {
    m_Categories.add( idx, (PreconditionCategory)child );
  }

  @Override
  public int getChildCount()
  {
    return m_Categories.size();
  }

  @Override
  public DragableNode getChildAt(DragableTree tree, int idx)
  {
    return m_Categories.get( idx );
  }

  @Override
  public boolean canBeSelected() { return true; }
  @Override
  public boolean isAlwaysVisible() { return false; }
  @Override
  public boolean canHaveChildren() { return true; }
  @Override
  public DragableNode createClone( DragableTree tree ) { return null; }
  /**
   * A non-null message refuses deletion and gives the reason, so this root can never be deleted.
   */
  @Override
  public String cannotBeDeleted( DragableTree tree, DragableNode parent )
  {
    return "Precondition Root cannot be deleted";
  }
}
