package sellemex.cadcam;

import java.io.Serializable;

import javax.swing.JToggleButton;

/**
 * Restoration material of a CAD/CAM order (metal, ceramics, composites...)
 */
public class Material implements Serializable
{
  final long serialVersionUID = 1L;

  String name;
  /**
   * The flag is serialized; the button is not.
   */
  boolean selected = false;
  /**
   * Transient, so a deserialized Material has no button; every use checks for null.
   */
  transient JToggleButton togglebutton;

  /**
   * Constructor
   */
  public Material()
  {

  }

  public Material(String name)
  {
    this.name = name;
  }

  /**
   * Create a Material by copying values from another Material instance
   * @param materialToCopy  An existing Material
   */
  public Material(Material materialToCopy)
  {
    // Only the name is copied: the copy starts unselected and without a button.
    name = materialToCopy.getName();
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Keeps any attached toggle button in step with the flag.
   */
  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (togglebutton != null) {
      togglebutton.setSelected(selected);
    }
  }

  /**
   * Attaching does not change the button's selected state; the next setSelected does.
   */
  public void setButton(JToggleButton button)
  {
    this.togglebutton = button;
  }

  public void setButtonEnabled(boolean i_b)
  {
    // Without a button this does nothing.
    if (togglebutton != null) {
      togglebutton.setEnabled(i_b);
    }
  }
}
