/*
 * Holds a named shade colour plus a selection flag that is mirrored onto a toggle button once
 * setButton attaches one.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.JToggleButton;

/**
 * Color shades
 */
public class Shade implements Serializable
{
  final long serialVersionUID = 1L;

  String name;
  boolean selected = false;
  /**
   * Transient, so a deserialized Shade has no button until setButton is called again.
   */
  transient JToggleButton togglebutton;
  Color shadeColor;
  
  /**
   * Constructor
   */
  public Shade()
  {
    
  }

  public Shade(String name, Color shadeColor)
  {
    this.name = name;
    this.shadeColor = shadeColor;
  }

  /**
   * Create an Shade by copying values from another Shade instance
   * @param shadeToCopy  An existing Shade
   */
  public Shade(Shade shadeToCopy)
  {
    // Copies only name and colour: the copy starts unselected and with no button.
    name = shadeToCopy.getName();
    shadeColor = shadeToCopy.getShadeColor();
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Color getShadeColor()
  {
    return shadeColor;
  }

  public void setShadeColor(Color shadeColor)
  {
    this.shadeColor = shadeColor;
  }
  
  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
    // Keeps an attached button in step with the flag; without a button only the field changes.
    if (togglebutton != null) {
      togglebutton.setSelected(selected);
    }
  }

  public void setButton(JToggleButton button)
  {
    this.togglebutton = button;
  }

  public void setButtonEnabled(boolean i_b)
  {
    if (togglebutton != null) {
      togglebutton.setEnabled(i_b);
    }
  }
}
