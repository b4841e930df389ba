/*
 * Wraps one ImplantLib record for editing and tracks whether it and its favorite flag still need
 * saving. The two record-based constructors keep a second ImplantLib, built from the given one,
 * next to the live record that the accessors read and write. The dimension-based constructor
 * creates a fresh record and leaves that second one null. The favorite flag lives in an optional
 * ImplantLibAttr that setFavorite creates, updates or drops. isDirty reports a pending save when
 * either the record or that attribute has been changed or has no database ID yet.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;

import sellemex.typesg.ImplantLib;
import sellemex.typesg.ImplantLibAttr;

public class CImplantLib implements Serializable
{
	public static int ABUTMENT_MAP = 1;
	public static int SLEEVE_MAP = 2;
	/**
	 * Attribute type given to the favorite ImplantLibAttr that setFavorite creates.
	 */
	public static int AT_FAVORITE_IMPLANT = 3;

	/**
	 * Second ImplantLib built from the record passed to a constructor; it stays null when the
	 * dimension-based constructor is used.
	 */
	private ImplantLib m_OldImplantLib;
	private ImplantLib m_ImplantLib;
	/**
	 * Holds the favorite flag; null means not favorite and nothing to store.
	 */
	private ImplantLibAttr m_FavoriteAttrib = null;  

	public CImplantLib(ImplantLib implant)
	{
		m_OldImplantLib = new ImplantLib(implant);
		m_ImplantLib = implant;
	}

	public CImplantLib(ImplantLib implant, ImplantLibAttr favoriteAttr)
	{
		m_OldImplantLib = new ImplantLib(implant);
		m_ImplantLib = implant;
		m_FavoriteAttrib = favoriteAttr;
	}

	/**
	 * Builds a new record from raw dimensions. Color must be non-null because its RGB value is
	 * read, and neither an old record nor a favorite attribute is set.
	 */
	public CImplantLib(double length, double collarLen, double diamOcclusal, double diamApical, Color color)
	{
		m_ImplantLib = new ImplantLib();

		m_ImplantLib.setOcclusalDiam(diamOcclusal);
		m_ImplantLib.setApicalDiam(diamApical);
		m_ImplantLib.setImplantLength(length);
		m_ImplantLib.setCollarLength(collarLen);
		m_ImplantLib.setColor(color.getRGB());
	}

	public boolean isFavorite()
	{
		if(m_FavoriteAttrib == null){
			return false;
		}

		// Only an int value of exactly 1 counts as favorite; 0 or any other value reads as false.
		if(m_FavoriteAttrib.getIntValue() == 1){
			return true;
		}
		return false;
	}

	public void setFavorite(boolean favorite)
	{
		// A record with external ID 0 cannot carry a favorite attribute, so the call does nothing.
		int externalId = m_ImplantLib.getExternalID();
		if(externalId == 0){
			return;
		}

		// Clearing a flag that has no attribute needs no change. Setting it creates an attribute
		// of type AT_FAVORITE_IMPLANT, linked by external ID, with value 1.
		if(m_FavoriteAttrib == null){
			if(favorite == false){
				return;
			}
			m_FavoriteAttrib = new ImplantLibAttr();
			m_FavoriteAttrib.setAttribType(AT_FAVORITE_IMPLANT);
			m_FavoriteAttrib.setImplantLibExternalID(externalId);
			m_FavoriteAttrib.setIntValue(1);
		}else{
			if(favorite == true){
				m_FavoriteAttrib.setIntValue(1);
			}else{
				if(m_FavoriteAttrib.getAttribID() == 0){
					// Attribut existiert erst gar nicht in DB, also einfach entfernen
					m_FavoriteAttrib = null;
				}else{
					// Wir brauchen einen Eintrag, ansonsten müssen wir eine vorhandene DB-Zeile löschen
					m_FavoriteAttrib.setIntValue(0);
				}
			}
		}
	}

	public ImplantLibAttr getFavoriteAttrib(){
		return(m_FavoriteAttrib);
	}

	public int getLibId()
	{
		return m_ImplantLib.getImplantLibID();
	}

	public void setModel(String model)
	{
		m_ImplantLib.setModel(model);
	}

	public String getModel()
	{
		return m_ImplantLib.getModel();
	}

	public void setColor(Color color)
	{
		m_ImplantLib.setColor(color.getRGB());
	}

	public Color getColor()
	{
		// Color(int) treats the stored value as opaque RGB, so an alpha value passed to setColor
		// does not come back here.
		return new Color(m_ImplantLib.getColor());
	}

	/**
	 * Set the length of the implant.
	 * @param length The length of the implant.
	 */
	public void setLength(double length)
	{
		m_ImplantLib.setImplantLength(length);
	}

	/** 
	 * Returns the length of the implant.
	 * @return The length of the implant. 	
	 */
	public double getLength()
	{
		return m_ImplantLib.getImplantLength();
	}
	
	public double getTotalLength()
	{
		return m_ImplantLib.getTotalLength();
	}
		
	/**
	 * Returns the catalog length.
	 * @return catalog length
	 */
	public double getCatalogLength()
	{
		return m_ImplantLib.getCatalogLength();
	}
	
	/**
	 * Returns the catalog diameter.
	 * @return catalog diameter
	 */
	public double getCatalogDiameter()
	{
		return m_ImplantLib.getCatalogDiam();
	}
	
	/**
	 * @return platform diameter
	 */
	public String getPlatformDiameter()
	{
		return m_ImplantLib.getPlatformDiam();
	}

	/**
	 * @return implant type code from implant database
	 */	
	public int getImplantType()
	{
		return m_ImplantLib.getImplantType();
	}
	
	/**
	 * @return intra-osseous length
	 */		
	public double getIntraOsseousLength()
	{
		return m_ImplantLib.getIntraOssLength();
	}
	
	/**
	 * @return intra-osseous diameter
	 */		
	public double getIntraOsseousDiameter()
	{
		return m_ImplantLib.getIntraOssDiam();
	}

	/**
	 * @return drill tip length
	 */		
	public double getDrillTipLength()
	{
		return m_ImplantLib.getDrillTipLength();
	}

	/**
	 * @return pivot height
	 */		
	public double getPivotHeight()
	{
		return m_ImplantLib.getPivotHeight();
	}	

	/**
	 * @return extension angle
	 */		
	public double getExtensionAngle()
	{
		return m_ImplantLib.getExtensionAngle();
	}	

	public void setCollarLength(double len)
	{
		m_ImplantLib.setCollarLength(len);
	}

	public double getCollarLength()
	{
		return m_ImplantLib.getCollarLength();
	}
	
	/**
	 * Sets all three diameters together; a display value of 0 makes getDisplayDiameter fall back
	 * to the occlusal diameter.
	 */
	public void setDiameters(double occlusal, double apical, double display)
	{
		m_ImplantLib.setOcclusalDiam(occlusal);
		m_ImplantLib.setApicalDiam(apical);
		m_ImplantLib.setDisplayDiam(display);
	}	

	public double getOcclusalDiameter()
	{
		return m_ImplantLib.getOcclusalDiam();
	}

	public double getApicalDiameter()
	{
		return m_ImplantLib.getApicalDiam();
	}
	
	public double getDisplayDiameter()
	{
		double diam = m_ImplantLib.getDisplayDiam();
		// A display diameter of 0 means none was set, so the occlusal diameter is returned
		// instead. For example, display 0 and occlusal 4.1 returns 4.1.
		if(diam == 0){
			diam = m_ImplantLib.getOcclusalDiam();
		}
		return diam;
	}

	public void setManufacturer(String manu)
	{
		m_ImplantLib.setManufacturer(manu);
	}

	public String getManufacturer()
	{
		return m_ImplantLib.getManufacturer();
	}

	public boolean external()
	{
		int id  = m_ImplantLib.getExternalID();
		// Only a positive external ID counts, so 0 and negative values return false. setFavorite
		// rejects only an ID of 0.
		if(id > 0){
			return true;
		}
		return false;
	}
	
	public int getExternalId()
	{
		return m_ImplantLib.getExternalID();
	}

	public void setProductLine(String productLn)
	{
		m_ImplantLib.setProductLine(productLn);
	}

	public String getProductLine()
	{
		return m_ImplantLib.getProductLine();
	}

	public void setSourceFile(String file)
	{
		m_ImplantLib.setSourceFile(file);
	}

	public String getSourceFile()
	{
		return m_ImplantLib.getSourceFile();
	}

	public ImplantLib getImplantLib()
	{
		return m_ImplantLib;
	}
		
	/**
	 * Null for objects made with the dimension-based constructor.
	 */
	public ImplantLib getOldImplantLib()
	{
		return m_OldImplantLib;
	}
	
	public boolean isDirty()
	{
		if(m_ImplantLib.isDirty() || m_ImplantLib.getImplantLibID() == 0){
			return true;			// CImplantLib is dirty if inner ImplantLib object holds dirty informations -or- if inner ImplantLib is newly created (and not yet stored)
		}

		// A favorite attribute with ID 0 has never been stored, so it counts as dirty just like an
		// edited one.
		if(m_FavoriteAttrib != null){
			if(m_FavoriteAttrib.isDirty() || m_FavoriteAttrib.getAttribID() == 0){
				return true;
			}
		}
		return false;
	}
	
	public String toStringShort()
	{
		String s;
		// One-line summary of identifying fields; any null field prints as the text null.
		s = "manufacturer: " + getManufacturer() + ", productLine:" + getProductLine() + ", model:" + getModel() + ", externalId: " + getExternalId();
		return s;
	}	
}
