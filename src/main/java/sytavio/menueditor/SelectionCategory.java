/*
 * Groups selection rules under a named category node, both in the editor tree and in the XML. One
 * list of rules serves the XML accessors as well as the tree insert, remove and child lookups. The
 * category may be deleted only while none of its rules is still in use.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class SelectionCategory implements Serializable,DragableNode,XMLInterface,Iterable<SelectionDesc>
{
  private static String XML_NAME = "selection-rule-category";

  private String m_Name = "Untitled";
  private LinkedList<SelectionDesc> m_Selections = new LinkedList<SelectionDesc>();

  public Iterator<SelectionDesc> iterator()  { return m_Selections.iterator(); }

  public void writeXMLAttributes( XMLOutputStream out )
  {
    out.writeAttribute( "name", m_Name );
  }
  public void readXMLAttributes( Attributes att )
  {
    // A missing name attribute leaves the name null, replacing the default "Untitled".
    m_Name = att.getValue( "name" );
  }

  public XMLInterface getXMLElement(int i)
  {
    if( i >= 0 && i < m_Selections.size() )
      return ((XMLInterface)m_Selections.get( i ));
    else
      return null;
  }

  public void addXMLElement(int i, XMLInterface child)
  {
    // Inserts at position i, so i must lie between 0 and the current size or the list throws
    // IndexOutOfBoundsException.
    m_Selections.add( i, (SelectionDesc)child );
  }

  public boolean paintNode(DragableTree tree, Graphics2D g2,
      Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
  {
    return false;
  }

  @Override
  public String getNodeText() { return m_Name; }

  @Override
  public Image getNodeIcon() { return null; }

  @Override
  public boolean canInsert(Object child)
  {
    // An instance is reduced to its class first; only the exact class SelectionDesc may be
    // inserted.
    if( !(child instanceof Class) )
      child = child.getClass();
    return ((Class)child).equals( SelectionDesc.class );
  }

  @Override
  public void remove(DragableTree tree, DragableNode child)
  {
    m_Selections.remove( child );
  }

  @Override
  public void insert(DragableTree tree, DragableNode child, int idx)
  {
    m_Selections.add( idx, (SelectionDesc)child );
  }

  @Override
  public int getChildCount()
  {
    return m_Selections.size();
  }

  @Override
  public DragableNode getChildAt(DragableTree tree, int idx)
  {
    return m_Selections.get( idx );
  }

  @Override
  public boolean canBeSelected() { return true; }
  @Override
  public boolean isAlwaysVisible() { return false; }
  @Override
  public boolean canHaveChildren() { return true; }
  @Override
  public DragableNode createClone( DragableTree tree ) { return null; }
  @Override
  public String cannotBeDeleted( DragableTree tree, DragableNode parent )
  {
    // Asks each rule in order and returns the first refusal message, so one rule referenced from a
    // menu blocks the whole category; null means every rule may go.
    for( SelectionDesc x : m_Selections )
    {
      String msg = x.cannotBeDeleted( tree, parent );
      if( msg != null ) return msg;
    }
    return null;
  }
}
