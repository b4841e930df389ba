/*
 * Holds one material record as plain fields with getters and setters: type codes, unit, bar code
 * and lot parser strings, brand, product name, datasheet URL and unit volume. Each setter raises a
 * private dirty flag that only setClean lowers, so isDirty reports whether anything was set since
 * construction or the last setClean. isEqual compares all sixteen stored fields. The copy
 * constructor duplicates those fields and leaves the new object clean. The IDX constants number
 * the stored fields from 0 to 15, and the LEN constants give length limits for the string fields.
 */
package evronia.typesg;

import java.io.Serializable;

/**
 * Implements only Serializable and has no base class, so it has no content-only comparison,
 * primary-key accessors or change IDs.
 */
public class Material implements Serializable {

	/**
	 * Not a stored field and has no IDX entry; the copy constructor does not copy it and isEqual
	 * does not compare it.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nMaterialID;
	protected int m_nHistoryID;
	/**
	 * New records start with status 1 rather than the int default of 0; the copy constructor
	 * overwrites this with the source's value.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nMaterialType;
	protected int m_nMaterialSubType;
	protected int m_nMaterialUnit;
	protected String m_strBarCode;
	protected String m_strBarCodeParser;
    protected String m_strLotParser;
    protected String m_strBrand;
    protected String m_strProductName;
    protected String m_strDatasheetUrl;
    protected int m_nUnitVolume;

	
	/**
	 * Limits for the string fields: 100 characters each, except the datasheet URL at 500. The
	 * setters store strings as given without checking these limits.
	 */
	public static final short LEN_BarCode = 100;
	public static final short LEN_BarCodeParser  = 100;
	public static final short LEN_LotParser  = 100;
	public static final short LEN_Brand  = 100;
	public static final short LEN_ProductName  = 100;
	public static final short LEN_DatasheetUrl  = 500;
	
	
	/**
	 * Positions match the order of the field declarations above, from MaterialID at 0 to
	 * UnitVolume at 15.
	 */
	public static final short IDX_MaterialID = 0;
    public static final short IDX_HistoryID = 1;
    public static final short IDX_Status = 2;
    public static final short IDX_UpdatedBy = 3;
    public static final short IDX_UpdatedDate = 4;
    public static final short IDX_UpdatedTime = 5;
    public static final short IDX_MaterialType = 6;
    public static final short IDX_MaterialSubType = 7;
    public static final short IDX_MaterialUnit = 8;
    public static final short IDX_BarCode = 9;
    public static final short IDX_BarCodeParser = 10;
    public static final short IDX_LotParser = 11;
    public static final short IDX_Brand = 12;
    public static final short IDX_ProductName = 13;
    public static final short IDX_DatasheetUrl = 14;
    public static final short IDX_UnitVolume = 15;
    /**
     * One more than the highest index; it must change together with any added IDX constant.
     */
    public static final short NUM_FIELDS = 16;

    public Material() {
    }
    
	/**
	 * Copies each field directly instead of through the setters, so the copy's dirty flag stays
	 * false. A null source throws NullPointerException.
	 */
	public Material(Material other)
    {
    	this.m_nMaterialID = other.m_nMaterialID;
    	
        this.m_nHistoryID = other.m_nHistoryID;
        
        this.m_nStatus = other.m_nStatus;
        
        this.m_nUpdatedBy = other.m_nUpdatedBy;
        
        this.m_nUpdatedDate = other.m_nUpdatedDate;
        
        this.m_nUpdatedTime = other.m_nUpdatedTime;
        
        this.m_nMaterialType = other.m_nMaterialType;
        
        this.m_nMaterialSubType = other.m_nMaterialSubType;
        
        this.m_nMaterialUnit = other.m_nMaterialUnit;
        
        // A null string stays null in the copy, and a non-null one is duplicated as a new String
        // with the same characters. The five string fields below follow the same rule.
        if (other.m_strBarCode != null)
    		this.m_strBarCode = new String(other.m_strBarCode);
        
        if (other.m_strBarCodeParser != null)
    		this.m_strBarCodeParser = new String(other.m_strBarCodeParser);
        
        if (other.m_strLotParser != null)
    		this.m_strLotParser = new String(other.m_strLotParser);
        
        if (other.m_strBrand != null)
    		this.m_strBrand = new String(other.m_strBrand);
        
        if (other.m_strProductName != null)
    		this.m_strProductName = new String(other.m_strProductName);
        
        if (other.m_strDatasheetUrl != null)
    		this.m_strDatasheetUrl = new String(other.m_strDatasheetUrl);
        
        this.m_nUnitVolume = other.m_nUnitVolume;
        
	}
    
    
    /**
     * Checks fields in declaration order and returns false at the first difference, so all sixteen
     * must match. A null argument throws NullPointerException.
     */
    public boolean isEqual(Material other)
    {
    	if(!(other.m_nMaterialID == this.m_nMaterialID))
			return false;
        
        if(!(other.m_nHistoryID == this.m_nHistoryID))
			return false;
        
        if(!(other.m_nStatus == this.m_nStatus))
			return false;
        
        if(!(other.m_nUpdatedBy == this.m_nUpdatedBy))
			return false;
        
        if(!(other.m_nUpdatedDate == this.m_nUpdatedDate))
			return false;
        
        if(!(other.m_nUpdatedTime == this.m_nUpdatedTime))
			return false;
        
        if(!(other.m_nMaterialType == this.m_nMaterialType))
			return false;
        
        if(!(other.m_nMaterialSubType == this.m_nMaterialSubType))
			return false;
        
        if(!(other.m_nMaterialUnit == this.m_nMaterialUnit))
			return false;
        
        // The paired null test fails when exactly one side is null, while two nulls count as equal
        // and skip the equals call below. Each string field repeats this two-step pattern.
        if(other.m_strBarCode == null && this.m_strBarCode != null ||
			other.m_strBarCode != null && this.m_strBarCode == null)
			return false;
        
        // A non-null other value here implies a non-null value on this side, so equals never
        // compares against null.
        if(other.m_strBarCode != null)
        {
        	if(!other.m_strBarCode.equals(m_strBarCode))
        		return false;
        }
        
        if(other.m_strBarCodeParser == null && this.m_strBarCodeParser != null ||
			other.m_strBarCodeParser != null && this.m_strBarCodeParser == null)
			return false;
        
        if(other.m_strBarCodeParser != null)
        {
        	if(!other.m_strBarCodeParser.equals(m_strBarCodeParser))
        		return false;
        }
        if(other.m_strLotParser == null && this.m_strLotParser != null ||
			other.m_strLotParser != null && this.m_strLotParser == null)
			return false;
        
        if(other.m_strLotParser != null)
        {
        	if(!other.m_strLotParser.equals(m_strLotParser))
        		return false;
        }
        if(other.m_strBrand == null && this.m_strBrand != null ||
			other.m_strBrand != null && this.m_strBrand == null)
			return false;
        
        if(other.m_strBrand != null)
        {
        	if(!other.m_strBrand.equals(m_strBrand))
        		return false;
        }
        if(other.m_strProductName == null && this.m_strProductName != null ||
			other.m_strProductName != null && this.m_strProductName == null)
			return false;
        
        if(other.m_strProductName != null)
        {
        	if(!other.m_strProductName.equals(m_strProductName))
        		return false;
        }
        if(other.m_strDatasheetUrl == null && this.m_strDatasheetUrl != null ||
			other.m_strDatasheetUrl != null && this.m_strDatasheetUrl == null)
			return false;
        
        if(other.m_strDatasheetUrl != null)
        {
        	if(!other.m_strDatasheetUrl.equals(m_strDatasheetUrl))
        		return false;
        }
        
        if(!(other.m_nUnitVolume == this.m_nUnitVolume))
			return false;
        
        return true;
    }
    
    /**
     * True once any setter has run, even one that stored the value the field already held. For
     * example, calling setBrand with the current brand still marks the object dirty.
     */
    public boolean isDirty()
    {
    	return m_bIsDirty;
    }
    
    /**
     * Only clears the flag; field values are left as they are.
     */
    public void setClean()
    {
    	m_bIsDirty = false;
    }
    public int getMaterialID() {
		return m_nMaterialID;
	}

	public void setMaterialID(int nMaterialID) {
		m_nMaterialID = nMaterialID;
		m_bIsDirty = true;
	}

	public int getHistoryID() {
		return m_nHistoryID;
	}

	public void setHistoryID(int nHistoryID) {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy) {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate) {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime) {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getMaterialType() {
		return m_nMaterialType;
	}

	public void setMaterialType(int nMaterialType) {
		m_nMaterialType = nMaterialType;
		m_bIsDirty = true;
	}

	public int getMaterialSubType() {
		return m_nMaterialSubType;
	}

	public void setMaterialSubType(int nMaterialSubType) {
		m_nMaterialSubType = nMaterialSubType;
		m_bIsDirty = true;
	}

	public int getMaterialUnit() {
		return m_nMaterialUnit;
	}

	public void setMaterialUnit(int nMaterialUnit) {
		m_nMaterialUnit = nMaterialUnit;
		m_bIsDirty = true;
	}

	public String getBarCode() {
		return m_strBarCode;
	}

	public void setBarCode(String strBarCode) {
		m_strBarCode = strBarCode;
		m_bIsDirty = true;
	}

	public String getBarCodeParser() {
		return m_strBarCodeParser;
	}

	public void setBarCodeParser(String strBarCodeParser) {
		m_strBarCodeParser = strBarCodeParser;
		m_bIsDirty = true;
	}

	public String getLotParser() {
		return m_strLotParser;
	}

	public void setLotParser(String strLotParser) {
		m_strLotParser = strLotParser;
		m_bIsDirty = true;
	}

	public String getBrand() {
		return m_strBrand;
	}

	public void setBrand(String strBrand) {
		m_strBrand = strBrand;
		m_bIsDirty = true;
	}

	public String getProductName() {
		return m_strProductName;
	}

	public void setProductName(String strProductName) {
		m_strProductName = strProductName;
		m_bIsDirty = true;
	}

	public String getDatasheetUrl() {
		return m_strDatasheetUrl;
	}

	/**
	 * Accepts null like the other string setters. A null URL stays null through the copy
	 * constructor and matches only another null in isEqual.
	 */
	public void setDatasheetUrl(String strDatasheetUrl) {
		m_strDatasheetUrl = strDatasheetUrl;
		m_bIsDirty = true;
	}

	public int getUnitVolume() {
		return m_nUnitVolume;
	}

	public void setUnitVolume(int nUnitVolume) {
		m_nUnitVolume = nUnitVolume;
		m_bIsDirty = true;
	}
    

}
