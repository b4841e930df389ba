/*
 * Turns one OrderRestoration into plain string fields plus an image, the form each restoration row
 * takes in the order PDF. The full constructor reads tooth, indication, implant, material and
 * shade off the restoration, leaving a field null whenever its source object is absent. The String
 * constructor builds the placeholder row for an order with no restorations, with every other field
 * null.
 */
package sellemex.cadcam;

import java.awt.Image;
import java.util.HashMap;

public class OrderRestorationFlat
{
  /**
   * Tooth number as text, in whatever numbering system the Tooth is set to when the row is built.
   */
  String toothName;
  String restorationDescription;
  String indicationName;
  String implantManufacturer;
  String implantProductLine;
  String implantModel;
  String implantDescription;
  String materialName;
  String shadeName;
  String shadeDescriptions;
  Image shadeToothImage;
  /**
   * Set only on placeholder rows; rows built from a restoration leave it null.
   */
  String restorationEmptyIndicator;
  
  public OrderRestorationFlat(String restorationEmptyIndicator)
  {
    this.restorationEmptyIndicator = restorationEmptyIndicator;
  }

  /**
   * Constructor
   * @param orderRestoration
   */
  public OrderRestorationFlat(OrderRestoration orderRestoration)
  {
    Tooth orderTooth = orderRestoration.getSelectedTooth();
    Indication orderIndication = orderRestoration.getSelectedIndication();
    Material orderMaterial = orderRestoration.getSelectedMaterial();
    Shade orderShade = orderRestoration.getSelectedShade();
    restorationDescription = orderRestoration.getDescription();
    if (orderTooth != null) {
      // Concatenating with an empty string turns the number into text, e.g. 11 becomes "11"; with
      // no tooth the name stays null.
      toothName = "" + orderTooth.getToothNumberInCurrentSystem();
    }
    if (orderIndication != null) {
      // Bridges show their full bridge name instead of the plain indication name.
      indicationName = orderIndication.isBridge() ? orderIndication.getBridgeFullName() : orderIndication.getIndicationName();
      OrderImplant implant = orderIndication.getOrderImplant();
      // Filled only when the indication carries an implant; otherwise all four implant fields stay
      // null.
      if (implant != null) {
        implantManufacturer = implant.getImplantManufacturer();
        implantProductLine = implant.getImplantProductline();
        implantModel = implant.getImplantModel();
        implantDescription = implant.getImplantDescription();
      }
    }
    if (orderMaterial != null) {
      materialName = orderMaterial.getName();
    }
    if (orderShade != null) {
      shadeName = orderShade.getName();
    }
    // References the restoration's own image object.
    shadeToothImage = orderRestoration.getShadeAreaImage();
    HashMap<Integer, ShadeCharacter> shadeChars = orderRestoration.getShadeCharacteristics();
    // Starts empty rather than null, so a restoration with no characters yields "". Each entry is
    // area number, a space and the description; areas 1 and 3 described as Incisal and Halo give
    // "1 Incisal<br/>3 Halo". Order follows HashMap iteration, and the number printed is the
    // character's own area number, not the map key.
    shadeDescriptions = "";
    for (Integer shadeAreaNum : shadeChars.keySet()) {
      ShadeCharacter shadeChar = shadeChars.get(shadeAreaNum);
      // The separator goes before every entry except the first, so there is no leading or trailing
      // <br/>.
      if (shadeDescriptions.length() > 0) {
         shadeDescriptions += "<br/>";
      }
      shadeDescriptions += shadeChar.getAreaNumber() + " " + shadeChar.getDescription()   ;
    }
  }

  public String getToothName()
  {
    return toothName;
  }

  public void setToothName(String toothName)
  {
    this.toothName = toothName;
  }

  public String getRestorationDescription()
  {
    return restorationDescription;
  }

  public void setRestorationDescription(String restorationDescription)
  {
    this.restorationDescription = restorationDescription;
  }

  public String getIndicationName()
  {
    return indicationName;
  }

  public void setIndicationName(String indicationName)
  {
    this.indicationName = indicationName;
  }

  public String getImplantManufacturer()
  {
    return implantManufacturer;
  }

  public void setImplantManufacturer(String implantManufacturer)
  {
    this.implantManufacturer = implantManufacturer;
  }

  public String getImplantProductLine()
  {
    return implantProductLine;
  }

  public void setImplantProductLine(String implantProductLine)
  {
    this.implantProductLine = implantProductLine;
  }

  public String getImplantModel()
  {
    return implantModel;
  }

  public void setImplantModel(String implantModel)
  {
    this.implantModel = implantModel;
  }

  public String getImplantDescription()
  {
    return implantDescription;
  }

  public void setImplantDescription(String implantDescription)
  {
    this.implantDescription = implantDescription;
  }

  public String getMaterialName()
  {
    return materialName;
  }

  public void setMaterialName(String materialName)
  {
    this.materialName = materialName;
  }

  public String getShadeName()
  {
    return shadeName;
  }

  public void setShadeName(String shadeName)
  {
    this.shadeName = shadeName;
  }

  public String getShadeDescriptions()
  {
    return shadeDescriptions;
  }

  public void setShadeDescriptions(String shadeDescriptions)
  {
    this.shadeDescriptions = shadeDescriptions;
  }

  public Image getShadeToothImage()
  {
    return shadeToothImage;
  }

  public void setShadeToothImage(Image shadeToothImage)
  {
    this.shadeToothImage = shadeToothImage;
  }

  public String getRestorationEmptyIndicator()
  {
    return restorationEmptyIndicator;
  }

  public void setRestorationEmptyIndicator(String restorationEmptyIndicator)
  {
    this.restorationEmptyIndicator = restorationEmptyIndicator;
  }
  
  
}
