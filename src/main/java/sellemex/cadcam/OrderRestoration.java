package sellemex.cadcam;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 *  Restoration data. Includes info for order
 */
public class OrderRestoration
{

  // Location specific data  
  Tooth selectedTooth;
  Indication selectedIndication;
  
  // Material and shade data
  Material selectedMaterial;
  Shade selectedShade;
  HashMap<Integer, ShadeCharacter> shadeCharacteristics = new HashMap<>();
  BufferedImage shadeAreaImage;
  
  // Restoration as a whole
  String description = "";
  
  // Work data
  boolean dirty = false;
  
  /**
   * Constructor
   */
  public OrderRestoration()
  {
    
  }

  /**
   * Construct an order restorations from another restoration instance.
   * @param restoration
   */
  public OrderRestoration(OrderRestoration restoration)
  {
    // Takes its values from copyValues. The dirty flag starts false.
    copyValues(restoration);
  }

  /**
   * Copy values from another order restoration instance
   * @param restoration
   */
  public void copyValues(OrderRestoration restoration)
  {
    Tooth existingTooth = restoration.getSelectedTooth();
    // A Tooth is always created, even when the source has none, so the copy never has a null
    // tooth. Indication and material are likewise always constructed.
    selectedTooth = new Tooth(existingTooth != null ? existingTooth.fetchParent() : null, existingTooth);
    selectedIndication = new Indication(restoration.getSelectedIndication());
    selectedMaterial = new Material(restoration.getSelectedMaterial());
    // A null source shade leaves this instance's current shade unchanged.
    if (restoration.getSelectedShade() != null) {
      selectedShade = new Shade(restoration.getSelectedShade());
    }
    description = restoration.getDescription();
    HashMap<Integer, ShadeCharacter> chars = restoration.getShadeCharacteristics();
    // The new map is keyed by each character's own area number, but the ShadeCharacter objects are
    // shared with the source. The source map must not be null.
    shadeCharacteristics = new HashMap<>();
    for (ShadeCharacter character : chars.values()) {
      shadeCharacteristics.put(character.getAreaNumber(), character);
    }
    // The image is deep-copied, so edits to the copy leave the source image untouched.
    shadeAreaImage = ImageTools.deepCopy(restoration.getShadeAreaImage());
  }

  //
  // Getters and Setters
  //
  
  public Tooth getSelectedTooth()
  {
    return selectedTooth;
  }

  public void setSelectedTooth(Tooth selectedTooth)
  {
    this.selectedTooth = selectedTooth;
    dirty = true;
  }

  public Indication getSelectedIndication()
  {
    return selectedIndication;
  }

  public void setSelectedIndication(Indication selectedIndication)
  {
    this.selectedIndication = selectedIndication;
    dirty = true;
  }

  public Material getSelectedMaterial()
  {
    return selectedMaterial;
  }

  public void setSelectedMaterial(Material selectedMaterial)
  {
    this.selectedMaterial = selectedMaterial;
    dirty = true;
  }
  
  public Shade getSelectedShade()
  {
    return selectedShade;
  }

  public void setSelectedShade(Shade selectedShade)
  {
    this.selectedShade = selectedShade;
    dirty = true;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * Only a non-null value that differs marks the restoration dirty. A null is still stored,
   * without marking it.
   */
  public void setDescription(String description)
  {
    if (description != null && !description.equals(this.description)) {
      dirty = true;
    }
    this.description = description;
  }

  public HashMap<Integer, ShadeCharacter> getShadeCharacteristics()
  {
    return shadeCharacteristics;
  }

  /**
   * Stores the map by reference and, unlike resetShadeCharacteristics, does not mark the
   * restoration dirty.
   */
  public void setShadeCharacteristics(HashMap<Integer, ShadeCharacter> shadeCharacteristics)
  {
    this.shadeCharacteristics = shadeCharacteristics;
  }
  
  /**
   * Set the shade characteristics for this restoration. Used to re-use an existing collection
   * from UI. Set as dirty.
   * @param i_shadeCharacteristics
   */
  public void resetShadeCharacteristics(HashMap<Integer, ShadeCharacter> i_shadeCharacteristics)
  {
    shadeCharacteristics = i_shadeCharacteristics;
    dirty =true;
  }

  /**
   * Add an character to the map if area number not already in use. If is in use, replace. Set as dirty
   * @param newShadeCharacter
   */
  public void addCharacter(ShadeCharacter newShadeCharacter)
  {
    // If the area number is not already in this map, add the character. If it is, replace with new
    if (newShadeCharacter != null) {
      // An existing entry with the same area number is replaced.
      shadeCharacteristics.put(newShadeCharacter.getAreaNumber(), newShadeCharacter);
    } else {
      RxLogWriter.LOG.debug("CAD/CAM Order tooth data was null");
    }
    // Marked dirty even when a null character was ignored.
    dirty = true;
  }
  
  /**
   * Remove the shade character mapped to given area and set as dirty
   * @param shadeAreaNumber
   */
  public void removeCharacteristic(int shadeAreaNumber)
  {
    if (shadeCharacteristics.containsKey(shadeAreaNumber)) {
      shadeCharacteristics.remove(shadeAreaNumber);
    }
    // Marked dirty even when no entry existed for that area.
    dirty = true;
  }

  public BufferedImage getShadeAreaImage()
  {
    return shadeAreaImage;
  }
  
  /**
   * Does not mark the restoration dirty.
   */
  public void insertShadeAreaImage(BufferedImage i_shadeAreaImage)
  {
    shadeAreaImage = i_shadeAreaImage;
  }
  
  /**
   * Dirty if any setter ran since the last setClean, or if the indication reports itself dirty.
   * Tooth, material and shade only count through their setters.
   */
  public boolean isDirty()
  {
    boolean isContentDirty = false;
    if (selectedIndication != null) {
      isContentDirty =  selectedIndication.isDirty() || isContentDirty;
    }
    return dirty || isContentDirty;
  }
  
  /**
   * Also clears the indication, so isDirty returns false right after this call.
   */
  public void setClean()
  {
    dirty = false;
    if (selectedIndication != null) {
      selectedIndication.setClean();
    }
  } 
}
