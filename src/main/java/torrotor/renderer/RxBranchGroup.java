package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;

import ralradex.tools.RxLogWriter;

/*
 * An extension of BranchGroups that can be added to RxSwitch Node.
 */
@SuppressWarnings("serial")
public class RxBranchGroup extends BranchGroup
{
  
  /**
   * These are not final. setDataPosition and dataPositionSet test the literals 1 and 2, not these
   * fields.
   */
  public static int UPPER = 1;
  public static int LOWER = 2;
  
  private Switch m_CurrentParent;
  private ControlledOverlay3D m_ControlledImplant;
  private boolean m_Visible = true;
  private int m_DataPosition = UPPER;
  private int m_Id;
  private boolean m_Testing = false;
  private boolean belongsToRoot_ = true;
  
  /**
   * Sets the controlled implant for this object.
   * @param cont The controlled implant.
   */
  public void setControlledImplant3D(ControlledOverlay3D cont)
  {
    m_ControlledImplant = cont;
    // Each call adds another child. An implant set earlier stays attached as a child.
    addChild(m_ControlledImplant);
  }
  
  /**
   * Gets the controlled implant 3D.
   * @return The controlled implant.
   */
  public ControlledOverlay3D getControlledImplant3D()
  {
    return m_ControlledImplant;
  }
  
  /**
   * Sets the identifier for this object.
   * @param id  The identifier.
   */
  public void setId(int id)
  {
    this.m_Id = id;
  }
  
  /**
   * Gets the identifier for this object.
   * @return The id.
   */
  public int getId()
  {
    return m_Id;
  }
  
  /**
   * Sets whether this BranchGroup belongs to the root.
   * @param value The value.
   */
  public void setBelongsToRoot(boolean value)
  {
    this.belongsToRoot_ = value;
  }
  
  /**
   * Returns whether this BranchGroup belongs to the root.
   * @return The stored value.
   */
  public boolean getBelongsToRoot()
  {
    return belongsToRoot_;
  }
  
  /**
   * Attaches this object to a new parent Node. The new parent node and old 
   * parent node must have different names.
   * @param newParent The new parent node.
   * @return True if the child was attached to the new parent. False if the
   * new parent or its name is null, or if both former and new have equal names.
   */
  public boolean attachToParent(Switch newParent)
  {
    // Parents are compared by name, not identity. A different switch with the same name as the
    // current parent is treated as the same parent, and false is returned.
    if(newParent == null)
    {
      return false;
    }
    if(newParent.getName() == null)
    {
      return false;
    }
    if(m_CurrentParent == null)
    {
      m_CurrentParent = newParent;
      if(m_Testing )
        RxLogWriter.LOG.error("new parent "+newParent.getName()+" object "+m_Id);
      
      m_CurrentParent.addChild(this);
      return true;
    }
    else
    {
      
      String nameOfNew = newParent.getName();
      String nameOfOld = m_CurrentParent.getName();
      if(m_Testing )
        RxLogWriter.LOG.error("nameOfNew "+nameOfNew+" nameOfOld "+nameOfOld+" object "+m_Id);
      if(!nameOfNew.equals(nameOfOld))
      {
        // Removal must come before adding, because a Java 3D node can have only one parent.
        m_CurrentParent.removeChild(this);
        m_CurrentParent = newParent;
        m_CurrentParent.addChild(this);
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Gets the current parent.
   */
  @Override
  public Switch getParent()
  {
    return m_CurrentParent;
  }
  
  /**
   * Detaches the current parent. Removes previous parent's connection to this.
   * @return True if there was a switch to remove.
   */
  public boolean detachParent()
  {
    if(m_CurrentParent != null)
    {
      m_CurrentParent.removeChild(this);
      m_CurrentParent = null;
      return true;
    }
    return false;
  }
  
  
  /**
   * Sets the data position.
   * @param position Either 1 (upper) or 2 (lower)
   */
  public void setDataPosition(int position)
  {
    // Any other value is ignored, and the previous position is kept.
    if(position == 1 || position == 2)
    {
      m_DataPosition = position;
    }
  }
  
  /**
   * Checks if the data position is set.
   * @return True if the data position is upper or lower.
   */
  public boolean dataPositionSet()
  {
    if( m_DataPosition == 1 || m_DataPosition == 2)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Gets the data position.
   * @return The data position.
   */
  public int getDataPosition()
  {
    return m_DataPosition;
  }
  
  /**
   * The flag is only stored. Nothing in this class changes the scene graph with it.
   */
  public void setVisible(boolean visible)
  {
    m_Visible = visible;
  }
  
  public boolean isVisible()
  {
    return m_Visible;
  }
    
}
