/*
 * Groups precondition rules under a name, so the menu editor tree can show and drag them, and
 * carries them to and from XML as a precondition-rule-category element with the rules as children.
 * The rule list is the only child store: tree insertion, XML reading and iteration all go through
 * it, and canInsert admits only the PreconditionDesc class.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class PreconditionCategory implements Serializable, DragableNode, XMLInterface, Iterable<PreconditionDesc>
{
  private static String XML_NAME = "precondition-rule-category";
  
  private String m_Name = "Untitled";
  
  private LinkedList<PreconditionDesc> m_Preconditions = new LinkedList<>();

  public Iterator<PreconditionDesc> iterator()
  {
    return(m_Preconditions.iterator());
  }
  
  public void writeXMLAttributes(XMLOutputStream out)
  {
    out.writeAttribute("name", m_Name);
  }
  
  public void readXMLAttributes(Attributes att)
  {
    // A missing name attribute leaves the name null, replacing the Untitled default.
    m_Name = att.getValue("name");
  }
  
  public XMLInterface getXMLElement(int i)
  {
    // Out-of-range indices give null here, while getChildAt below lets the list throw.
    if(i >= 0 && i < m_Preconditions.size())
      return(m_Preconditions.get(i));
    
    return(null);
  }
  
  public void addXMLElement(int i, XMLInterface element)
  {
    // Unlike PopupDesc, this honours the XML index, so each element must arrive with an index no
    // larger than the current size.
    m_Preconditions.add(i, (PreconditionDesc) element);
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
    // Accepts a Class or an instance; only the exact PreconditionDesc class matches.
    if(!(t instanceof Class))
      t = t.getClass();
    
    return t.equals(PreconditionDesc.class);
  }
  
  public void remove(DragableTree tree, DragableNode child)
  {
    m_Preconditions.remove(child);
  }
  
  public void insert(DragableTree tree, DragableNode child, int index)
  {
    m_Preconditions.add(index, (PreconditionDesc) child);
  }
  
  public int getChildCount()
  {
    return(m_Preconditions.size());
  }
  
  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return(m_Preconditions.get(index));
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
    // The category may be deleted only if every rule in it may be; the first rule's refusal
    // message is returned as is.
    for(PreconditionDesc x : m_Preconditions)
    {
      String msg = x.cannotBeDeleted(tree, parent);
      
      if(msg != null)
        return(msg);      
    }
    
    return(null);
  }

}
