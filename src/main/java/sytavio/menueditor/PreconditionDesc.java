/*
 * Holds one named precondition rule, made of a name, a tooltip and an ordered list of
 * PreconditionSpecifier clauses, and reads and writes it as a precondition-rule XML element. In
 * the editor tree it is a leaf with no visible children; its clauses are reached through
 * getExpression or iteration instead. Deletion is refused while any menu item names this rule as
 * its custom precondition.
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

//
// predstavlja definifu klinickoga uslova; uslov je definisan listom kalauzula
// koji se u listi spizuju (AND/OR)
//

public class PreconditionDesc implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionSpecifier>
{
  private static String XML_NAME = "precondition-rule";

  private String m_Name = "Untitled Precondition Rule";
  private String m_TooltipText;
  
  /**
   * Clauses in document order; getExpression hands out this very list, not a copy.
   */
  private LinkedList<PreconditionSpecifier> m_Expression = new LinkedList<>();
  
  public String getName()
  {
    return m_Name;
  }
  
  public String getTooltipText()
  {
    return m_TooltipText;
  }
  
  public PreconditionDesc()
  {
    
  }
  
  public LinkedList<PreconditionSpecifier> getExpression()
  {
    return m_Expression;
  }
        
  /**
   * Picks a name that no rule in any category of the tree's precondition root uses: the first pass
   * keeps the plain default, and later passes append the pass number. With the plain name and (2)
   * already taken, the loop ends on Untitled Precondition Rule (3).
   */
  public PreconditionDesc(DragableTree tree)
  {
    int cnt = 0;
    
    while(true)
    {
      boolean more = false;
      
      if(++cnt > 1)
        m_Name = "Untitled Precondition Rule (" + cnt + ")";
      
      for(PreconditionCategory pcc : ((RootDesc) tree.getRoot()).getPreconditionRoot())
        for(PreconditionDesc pc : pcc)
          if(pc.getName().equals(m_Name))
            more = true;
      
      if(!more)
        break;
    }
  }
  
  public void writeXMLAttributes(XMLOutputStream out)
  {
    out.writeAttribute("name", m_Name);
    out.writeAttribute("tooltip", m_TooltipText);
  }
  
  public void readXMLAttributes(Attributes att)
  {
    m_Name = att.getValue("name");
    
    // Defaults are applied name first, so a missing tooltip is built from the final name: a rule
    // named Caries gets Undefined tooltip for 'Caries'.
    if (m_Name == null)
    {
      m_Name = "Untitled Clinical Condition";
    }

    m_TooltipText = att.getValue("tooltip");
    
    if(m_TooltipText == null)
      m_TooltipText = "Undefined tooltip for '" + m_Name + "'";
  }
  
  public XMLInterface getXMLElement(int i)
  {
    if(i >= 0 && i < m_Expression.size())
      return(m_Expression.get(i));
    
    return(null);
  }
  
  public void addXMLElement(int i, XMLInterface element)
  {
    // The index is ignored and clauses are appended, keeping the order they appear in the
    // document.
    m_Expression.add((PreconditionSpecifier) element);
  }

  public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected)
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
  
  public boolean canInsert(Object t)
  {
    return false;
  }
  
  public void remove(DragableTree tree, DragableNode child)
  {
  }
  
  public void insert(DragableTree tree, DragableNode child, int index)
  {
  }
  
  public int getChildCount()
  {
    return(0);
  }
    
  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return(null);
  }
  
  public boolean canBeSelected()
  {
    return(true);
  }
  
  public boolean isAlwaysVisible()
  {
    return(false);
  }
  
  public boolean canHaveChildren()
  {   
    return(true);
  }
  
  public DragableNode createClone(DragableTree tree)
  {    
    return(null);
  }
  
  public String cannotBeDeleted(DragableTree tree, DragableNode parent)
  {
    RootDesc root = (RootDesc) tree.getRoot();
    // Menu items without a custom precondition never match, since equals on null is false; the
    // first match gives a message naming that menu's ID and description.
    for(DentalMenuItem menu : root.getMenuRoot())
    {
      if(m_Name.equals(menu.getCustomPreconditon()))
        return("is referenced from menu " + menu.getID() + " '" + menu.getDescription() + "'");
    }
    
    return(null);
  }

  @Override
  public Iterator iterator()
  {
    return(m_Expression.iterator());
  }
    
}
