/*
 * Wraps an AbutmentLib and forwards model, geometry, manufacturer, product line and source-file
 * values to it. Colors are converted between java.awt.Color and packed integers. The one-argument
 * constructor also keeps a second AbutmentLib, built from the given one, which getOldAbutmentLib
 * returns next to the live instance.
 */
package sellemex.types;

import java.awt.Color;

import sellemex.typesg.AbutmentLib;

public class CAbutmentLib {

  private AbutmentLib m_OldAbutmentLib;
  private AbutmentLib m_AbutmentLib;

  public CAbutmentLib(AbutmentLib implant) {
    // Built before the live reference is stored; the setters below act on the passed object
    // itself, not on this second instance.
    m_OldAbutmentLib = new AbutmentLib(implant);
    m_AbutmentLib = implant;
  }

  /**
   * Constructor creates new CAbutmentLib instance. Sets given values, basicly.
   * @param collarLen
   * @param extensionLen
   * @param platformDiam
   * @param extensionAngle
   * @param color 
   */
  public CAbutmentLib(double collarLen, double extensionLen, double platformDiam, double extensionAngle, Color color) {
    // This constructor never assigns the old-library field, so getOldAbutmentLib returns null for
    // objects built this way. The color must be non-null because getRGB is called on it.
    m_AbutmentLib = new AbutmentLib();
    m_AbutmentLib.setExtensionLength(extensionLen);
    m_AbutmentLib.setPlatformDiam(platformDiam);
    m_AbutmentLib.setExtensionAngle(extensionAngle);
    m_AbutmentLib.setCollarLength(collarLen);
    // Stored as the packed ARGB int from getRGB. getColor rebuilds it with new Color(int), which
    // ignores the alpha byte, so a half-transparent color comes back fully opaque.
    m_AbutmentLib.setColor(color.getRGB());
  }

  public int getLibId() {
    return m_AbutmentLib.getAbutmentLibID();
  }

  public void setModel(String model) {
    m_AbutmentLib.setModel(model);
  }

  public String getModel() {
    return m_AbutmentLib.getModel();
  }

  public void setColor(Color color) {
    m_AbutmentLib.setColor(color.getRGB());
  }

  public Color getColor() {
    return new Color(m_AbutmentLib.getColor());
  }

  public void setAbutmentLength(double length) {
    m_AbutmentLib.setAbutmentLength(length);
  }

  public double getAbutmentLength() {
    return m_AbutmentLib.getAbutmentLength();
  }
  
  public double getImplantOverlap() {
    return m_AbutmentLib.getImplantOverlap();
  }

  public void setExtensionLength(double length) {
    m_AbutmentLib.setExtensionLength(length);
  }
  
  public double getExtensionLength() {
    return m_AbutmentLib.getExtensionLength();
  }
  
  public double getExtensionHeight() {
    return m_AbutmentLib.getExtensionHeight();
  }
  
  public void setExtensionAngle(double angle) {
    m_AbutmentLib.setExtensionAngle(angle);
  }
  
  public double getExtensionAngle() {
    return m_AbutmentLib.getExtensionAngle();
  }
  
  public void setCollarLength(double len) {
    m_AbutmentLib.setCollarLength(len);
  }
  
  public double getCollarLength() {
    return m_AbutmentLib.getCollarLength();
  }

  public double getPlatformDiameter() {
    return m_AbutmentLib.getPlatformDiam();
  }

  public void setManufacturer(String manu) {
    m_AbutmentLib.setManufacturer(manu);
  }
  
  public String getManufacturer() {
    return m_AbutmentLib.getManufacturer();
  }
  
  /**
   * Only a positive external ID counts as external; an ID of 0 or any negative value gives false.
   */
  public boolean external() {
    int id = m_AbutmentLib.getExternalID();
    if(id > 0)
      return true;
    return false;
  }
  
  public int getExternalId() {
    return m_AbutmentLib.getExternalID();
  }
  
  public void setProductLine(String productLn) {
    m_AbutmentLib.setProductLine(productLn);
  }
  
  public String getProductLine() {
    return m_AbutmentLib.getProductLine();
  }
  
  public void setSourceFile(String file) {
    m_AbutmentLib.setSourceFile(file);
  }
  
  public String getSourceFile() {
    return m_AbutmentLib.getSourceFile();
  }
  
  public String getConnection() {
    return m_AbutmentLib.getConnection();
  }
  
  public int getAbutmentType() {
    return m_AbutmentLib.getAbutmentType();
  }
  
  /**
   * Returns the live instance, so changes made through it show up in every getter here.
   */
  public AbutmentLib getAbutmentLib() {
    return m_AbutmentLib;
  }
  
  public AbutmentLib getOldAbutmentLib(){
      return m_OldAbutmentLib;
  }

}
