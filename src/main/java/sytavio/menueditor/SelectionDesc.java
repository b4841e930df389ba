/*
 * Describes one named selection rule with a tooltip and an ordered expression of selection
 * specifiers. The specifiers are reached through XML child access and iteration, while the editor
 * tree sees the rule as a leaf with no children. Deletion is refused while any menu item names
 * this rule as its custom precondition.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

public class SelectionDesc implements Serializable,DragableNode,XMLInterface,Iterable<SelectionSpecifier>
{
  private static String XML_NAME = "selection-rule";
  private String                      m_Name = "Untitled Selection Rule";
  private String                      m_TooltipText;
  private LinkedList<SelectionSpecifier> m_Expression = new LinkedList<SelectionSpecifier>();

  public String  getName() { return m_Name; }
  public String  getTooltipText() { return m_TooltipText; }

  public SelectionDesc() {}

  public LinkedList<SelectionSpecifier> getExpression() { return m_Expression; }

  // picks a default name not yet used by any selection rule in the tree
  public SelectionDesc( DragableTree tree )
  {
    // Steps a counter until the candidate name matches no rule in any selection category of the
    // tree: with "Untitled Selection Rule" and "Untitled Selection Rule (2)" taken, counts 1 and 2
    // collide and count 3 gives "Untitled Selection Rule (3)". The tree root must be a RootDesc
    // whose selection root is set.
    int cnt = 0;
    boolean more;
    do
    {
      ++cnt;
      more = false;
      if( cnt > 1 )
        m_Name = "Untitled Selection Rule ("+cnt+")";
      for( SelectionCategory pcc : ((RootDesc)tree.getRoot()).getSelectionRoot() )
        for( SelectionDesc pc : pcc )
          if( pc.getName().equals( m_Name ) )
            more = true;
    }while( more );
  }

  public void writeXMLAttributes( XMLOutputStream out )
  {
    out.writeAttribute( "name", m_Name );
    out.writeAttribute( "tooltip", m_TooltipText );
  }
  public void readXMLAttributes( Attributes att )
  {
    m_Name = att.getValue( "name" );
    // Missing attributes fall back to defaults; the tooltip default is built from the name after
    // the name's own default has been applied.
    if( m_Name == null )
      m_Name = "Untitled Clinical Condition";
    m_TooltipText = att.getValue( "tooltip" );
    if( m_TooltipText == null )
      m_TooltipText = "Undefined tooltip for '"+m_Name+"'";
  }

  public XMLInterface getXMLElement(int i)
  {
    if( i >= 0 && i < m_Expression.size() )
      return ((XMLInterface)m_Expression.get( i ));
    else
      return null;
  }

  public void addXMLElement(int i, XMLInterface child)
  {
    // Appends at the end whatever i is, so specifiers keep the order in which they arrive.
    m_Expression.add( (SelectionSpecifier)child );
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
    return false;
  }

  @Override
  public void remove(DragableTree tree, DragableNode child)
  {
  }

  @Override
  public void insert(DragableTree tree, DragableNode child, int idx)
  {
  }

  @Override
  public int getChildCount()
  {
    return 0;
  }

  @Override
  public DragableNode getChildAt(DragableTree tree, int idx)
  {
    return null;
  }

  @Override
  public boolean canBeSelected() { return true; }
  @Override
  public boolean isAlwaysVisible() { return false; }
  @Override
  public boolean canHaveChildren() { return false; }
  @Override
  public DragableNode createClone( DragableTree tree ) { return null; }
  @Override
  public String cannotBeDeleted( DragableTree tree, DragableNode parent )
  {
    // Compares this rule's name with each menu item's custom precondition and reports the first
    // menu that uses it, by ID and description; null allows deletion.
    RootDesc root = (RootDesc)tree.getRoot();
    for( DentalMenuItem menu : root.getMenuRoot() )
      if( m_Name.equals( menu.getCustomPreconditon() ) )
        return "is referenced from menu "+menu.getID()+" '"+menu.getDescription()+"'";

    return null;
  }
  @Override
  public Iterator iterator()
  {
    return m_Expression.iterator();
  }
}
