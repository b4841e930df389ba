/*
 * A Java 3D Switch that logs an error whenever an empty BranchGroup is added, and can tell whether
 * it would actually show anything. hasVisibleChildren combines the child count, the whichChild
 * selection (with its mask) and whether any BranchGroup child has content. getBranchGroupCount
 * counts the direct BranchGroup children. Setting the debug field to true makes hasVisibleChildren
 * log the selection state.
 */
package torrotor.renderer;

import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;

import ralradex.tools.RxLogWriter;

public class RxSwitch extends Switch
{
  
  private boolean debug = false;
  
  public RxSwitch()
  {
    super();
  }
  
  public RxSwitch(int whichChild)
  {
    super(whichChild);
  }
  
  public RxSwitch(int whichChild, BitSet childMask)
  {
    super(whichChild, childMask);
  }
  
  @Override
  public void addChild(Node child)
  {
    // The child is attached before the check, so an empty BranchGroup is still added and the check
    // only writes a log entry.
    super.addChild(child);
    if(child instanceof BranchGroup)
    {
      if( ((BranchGroup)child).numChildren() == 0)
      {
        try
        {
          // The exception is thrown and caught right away so the log records the call path;
          // addChild never passes it on to callers.
          throw new Exception("RxSwitch:addChild Adding empty BranchGroup!");
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.catching(e);
        }
      }
    }
  }
  
  /**
   * Returns true if there are children, the switch does not select none (or an
   * empty child mask), and at least one BranchGroup child is non-empty.
   * @return True if the switch has visible children.
   */
  public boolean hasVisibleChildren()
  {
    boolean hasVisibleChildren = true;
    if(numChildren() == 0)
    {
      hasVisibleChildren = false;
    }
       
    int which = getWhichChild();
    // CHILD_MASK with an empty mask selects nothing. CHILD_ALL or a single index passes this
    // check.
    if(which == Switch.CHILD_MASK)
    {
      if(getChildMask().isEmpty() )
      {
        hasVisibleChildren = false;
      }
    }
    else if(which == Switch.CHILD_NONE)
    {
      hasVisibleChildren = false;
    }
    
    // Looks at every BranchGroup child, selected or not. For example, children [Shape3D, empty
    // BranchGroup] with CHILD_ALL give false.
    if(hasVisibleChildren)
    {
       /* check for at least one nonempty branch group*/
      int cnt = numChildren();
      boolean allEmpty = true;
      for(int i = 0;i < cnt;i++)
      {
        Node n = getChild(i);
        if(n instanceof BranchGroup)
        {
          BranchGroup bg = (BranchGroup)n;
          if(bg.numChildren() > 0)
          {
            allEmpty = false;
            break;
          }
        }
      } 
      if(allEmpty)
      {
        hasVisibleChildren = false;
      }
    }
    if(debug)
    {
      RxLogWriter.LOG.error("RxSwitch "+getName()+" getWhichChild() which " + which + " has child mask? " + (which == Switch.CHILD_MASK) + " getChildMask() " + getChildMask() + " empty? "  + getChildMask().isEmpty() );
      RxLogWriter.LOG.error("Switch.CHILD_MASK "+Switch.CHILD_MASK+" Switch.CHILD_NONE "+Switch.CHILD_NONE+" Switch.CHILD_ALL "+Switch.CHILD_ALL);
      RxLogWriter.LOG.debug("\n");
    }
    return hasVisibleChildren;
  }
  
  /**
   * Counts direct children that are BranchGroups, whether empty or not. For example, [BranchGroup,
   * Shape3D, BranchGroup] gives 2.
   */
  public int getBranchGroupCount()
  {
    int bgcnt = 0;
    
    int cnt = numChildren();
    boolean allEmpty = true;
    for(int i = 0;i < cnt;i++)
    {
      Node n = getChild(i);
      if(n instanceof BranchGroup)
      {
        BranchGroup bg = (BranchGroup)n;
        bgcnt++;
      }
    } 
    
    return bgcnt;
  }
  
}
