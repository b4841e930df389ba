package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Image attribute record.<br><br>
 */
public class ImageAttrib extends SyncObject implements Serializable
{
	// Change tracking
	private boolean m_bIsDirty = false;
	
	// Internal values
	protected int m_nAttribID;    // プライマリキー
	protected int m_nHistoryID;
	protected int m_nImageID;    // イメージID
	/**
	 * New and default-constructed records start with status 1 rather than the int default 0. The
	 * copy constructor then overwrites it from the source.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;    // 更新者
	protected int m_nUpdatedDate;    // 更新日
	protected int m_nUpdatedTime;    // 更新時
	protected int m_nAttribType;    // イメージ情報種別
	protected int m_nIntValue;    // 情報の内容数値
	protected String m_strStringValue;    // 情報の内容文字列
	protected double m_dDoubleValue;    // 情報の内容の浮動小数
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	// ID of the original entry on this DB, that this entry resulted from due to a record merge.
	protected int m_nOriginalLocalID;

	/**
	 * Maximum length of the string value. Nothing in this class checks it, so setStringValue
	 * accepts longer strings and callers must keep within it. The IDX_ constants below number the
	 * fields 0 to 13 in declaration order, and NUM_FIELDS is one past the last index. Adding a
	 * field needs a new index and a larger NUM_FIELDS.
	 */
	public static final short LEN_StringValue = (short)2000;
	
	/** Field index for attribute: AttribID - プライマリキー */
	public static final short IDX_AttribID			= (short)0;
	/** Field index for attribute: HistoryID */
	public static final short IDX_HistoryID		= (short)1;
	/** Field index for attribute: 画像ID */
	public static final short IDX_ImageID			= (short)2;
	/** Field index for attribute: Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public static final short IDX_Status			= (short)3;
	/** Field index for attribute: 更新者 */
	public static final short IDX_UpdatedBy		= (short)4;
	/** Field index for attribute: 更新日 */
	public static final short IDX_UpdatedDate		= (short)5;
	/** Field index for attribute: 更新時間 */
	public static final short IDX_UpdatedTime		= (short)6;
	/** Field index for attribute: イメージ情報種別 */
	public static final short IDX_AttribType		= (short)7;
	/** Field index for attribute: 上記種別設定の数値内容 */
	public static final short IDX_IntValue			= (short)8;
	/** Field index for attribute: 上記種別設定の文字列内容 */
	public static final short IDX_StringValue		= (short)9;
	/** Field index for attribute: 上記種別設定の浮動小数内容 */
	public static final short IDX_DoubleValue		= (short)10;
	/** Field index for attribute: ローカルDB内変更ID */
	public static final short IDX_LocalChangeID		= (short)11;
	/** Field index for attribute: マスターDB内変更ID */
	public static final short IDX_MasterChangeID	= (short)12;
	/** Field index for attribute: 上記MasterChangeIDで対応するオリジナルエントリID */
	public static final short IDX_OriginalLocalID	= (short)13;
	/** Number of attribute fields */
	public static final short NUM_FIELDS			= (short)14;

	/** Default constructor */
	public ImageAttrib()
	{
	}
	
	/** copy constructor */
	public ImageAttrib(ImageAttrib src)
	{
		// Copies every persisted field but not the dirty flag. A copy therefore always starts
		// clean, even when the source has unsaved changes.
		m_nAttribID = src.m_nAttribID;
		m_nHistoryID = src.m_nHistoryID;
		m_nImageID = src.m_nImageID;
		m_nStatus = src.m_nStatus;
		m_nUpdatedBy = src.m_nUpdatedBy;
		m_nUpdatedDate = src.m_nUpdatedDate;
		m_nUpdatedTime = src.m_nUpdatedTime;
		m_nAttribType = src.m_nAttribType;
		m_nIntValue = src.m_nIntValue;
		// A null string stays null. Otherwise the copy gets its own String object.
		if (src.m_strStringValue != null) {
			m_strStringValue = new String(src.m_strStringValue);
		}
		m_dDoubleValue = src.m_dDoubleValue;
		m_nLocalChangeID = src.m_nLocalChangeID;
		m_nMasterChangeID = src.m_nMasterChangeID;
		m_nOriginalLocalID = src.m_nOriginalLocalID;
	}
	
	/**
	 * Browsable content compare.
	 * "true" does not mean the records are exactly the same, it only means they would be indistinguishable in a browser.
	 */
	public boolean isContentEqual(SyncObject secondRecord)
	{
		// A null argument also returns false here, because instanceof is false for null.
		if (!(secondRecord instanceof ImageAttrib))
			return false;
		ImageAttrib second = (ImageAttrib)secondRecord;
		
		// Only status, attribute type, integer value, string value and double value take part. IDs, update stamps
		// and change IDs are ignored, so records that differ only in those still count as
		// content-equal.
		if (second.m_nStatus != m_nStatus)
			return false;
		if (second.m_nAttribType != m_nAttribType)
			return false;
		if (second.m_nIntValue != m_nIntValue)
			return false;
		// These two checks fail when exactly one side is null. When both are null, the equals
		// check below is skipped and the strings count as equal.
		if ((second.m_strStringValue != null) && (m_strStringValue == null))
			return false;
		if ((second.m_strStringValue == null) && (m_strStringValue != null))
			return false;
		if (second.m_strStringValue != null)
		{
			if (!second.m_strStringValue.equals(m_strStringValue))
				return false;
		}
		// Plain != on doubles means a NaN value never equals itself, so a record holding NaN is
		// never content-equal to anything. By the same rule, 0.0 and -0.0 compare equal.
		if (second.m_dDoubleValue != m_dDoubleValue)
			return false;
		return true;
	}
	
	/**
	 * Compares every persisted field, including the primary key and change IDs, but not the dirty
	 * flag. Passing null throws NullPointerException on the first field access.
	 */
	public boolean isEqual(ImageAttrib other)
	{
		if (other.m_nAttribID != m_nAttribID)
			return false;
		if (other.m_nHistoryID != m_nHistoryID)
			return false;
		if (other.m_nImageID != m_nImageID)
			return false;
		if (other.m_nStatus != m_nStatus)
			return false;
		if (other.m_nUpdatedBy != m_nUpdatedBy)
			return false;
		if (other.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (other.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (other.m_nAttribType != m_nAttribType)
			return false;
		if (other.m_nIntValue != m_nIntValue)
			return false;
		// Same null handling as isContentEqual: both null counts as equal, and exactly one null
		// does not.
		if ((other.m_strStringValue != null) && (m_strStringValue == null))
			return false;
		if ((other.m_strStringValue == null) && (m_strStringValue != null))
			return false;
		if (other.m_strStringValue != null)
		{
			if (!other.m_strStringValue.equals(m_strStringValue))
				return false;
		}
		// Same NaN and signed-zero behaviour as in isContentEqual.
		if (other.m_dDoubleValue != m_dDoubleValue)
			return false;
		if (other.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (other.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (other.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		return true;
	}
	
// -------------------------------------------------------------------------------------------
// Change tracking
// -------------------------------------------------------------------------------------------
	
	/** Has one or more values been modified?
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/** Resets the change-tracking flag.
	 */
	public void setClean() { m_bIsDirty = false; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.AttribID
// FIELD TYPE: int
// FIELD DESCRIPTION: プライマリキー
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.AttribID - プライマリキー */
	public int getAttribID() { return m_nAttribID; }
	/** Value setter for ImageAttrib.AttribID - プライマリキー */
	public void setAttribID(int newVal) { m_nAttribID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.HistoryID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.HistoryID  */
	public int getHistoryID() { return m_nHistoryID; }
	/** Value setter for ImageAttrib.HistoryID  */
	public void setHistoryID(int newVal) { m_nHistoryID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.ImageID
// FIELD TYPE: int
// FIELD DESCRIPTION: イメージID
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.ImageID - イメージID */
	public int getImageID() { return m_nImageID; }
	/** Value setter for ImageAttrib.ImageID - イメージID */
	public void setImageID(int newVal) { m_nImageID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.Status
// FIELD TYPE: int
// FIELD DESCRIPTION: hxAccessConstants.STATUS_ACTIVE確認
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public int getStatus() { return m_nStatus; }
	/** Value setter for ImageAttrib.Status - hxAccessConstants.STATUS_ACTIVE確認 */
	public void setStatus(int newVal) { m_nStatus = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.UpdatedBy
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新者
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.UpdatedBy - 更新者 */
	public int getUpdatedBy() { return m_nUpdatedBy; }
	/** Value setter for ImageAttrib.UpdatedBy - 更新者 */
	public void setUpdatedBy(int newVal) { m_nUpdatedBy = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.UpdatedDate
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新日
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.UpdatedDate - 更新日 */
	public int getUpdatedDate() { return m_nUpdatedDate; }
	/** Value setter for ImageAttrib.UpdatedDate - 更新日 */
	public void setUpdatedDate(int newVal) { m_nUpdatedDate = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.UpdatedTime
// FIELD TYPE: int
// FIELD DESCRIPTION: 更新時
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.UpdatedTime - 更新時 */
	public int getUpdatedTime() { return m_nUpdatedTime; }
	/** Value setter for ImageAttrib.UpdatedTime - 更新時 */
	public void setUpdatedTime(int newVal) { m_nUpdatedTime = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.AttribType
// FIELD TYPE: int
// FIELD DESCRIPTION: イメージ情報種別
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.AttribType - イメージ情報種別 */
	public int getAttribType() { return m_nAttribType; }
	/** Value setter for ImageAttrib.AttribType - イメージ情報種別 */
	public void setAttribType(int newVal) { m_nAttribType = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.IntValue
// FIELD TYPE: int
// FIELD DESCRIPTION: 情報の内容数値
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.IntValue - 情報の内容数値 */
	public int getIntValue() { return m_nIntValue; }
	/** Value setter for ImageAttrib.IntValue - 情報の内容数値 */
	public void setIntValue(int newVal) { m_nIntValue = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.StringValue
// FIELD TYPE: String
// FIELD DESCRIPTION: 情報の内容文字列
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.StringValue - 情報の内容文字列 */
	public String getStringValue() { return m_strStringValue; }
	/** Value setter for ImageAttrib.StringValue - 情報の内容文字列 */
	public void setStringValue(String newVal) { m_strStringValue = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.DoubleValue
// FIELD TYPE: double
// FIELD DESCRIPTION: 情報の内容の浮動小数
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.DoubleValue - 情報の内容の浮動小数 */
	public double getDoubleValue() { return m_dDoubleValue; }
	/** Value setter for ImageAttrib.DoubleValue - 情報の内容の浮動小数 */
	public void setDoubleValue(double newVal) { m_dDoubleValue = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.LocalChangeID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.LocalChangeID  */
	public int getLocalChangeID() { return m_nLocalChangeID; }
	/** Value setter for ImageAttrib.LocalChangeID  */
	public void setLocalChangeID(int newVal) { m_nLocalChangeID = newVal; m_bIsDirty = true; }
	
// -------------------------------------------------------------------------------------------
// INTERNAL: ImageAttrib.MasterChangeID
// FIELD TYPE: int
// -------------------------------------------------------------------------------------------
	
	/** Value getter for ImageAttrib.MasterChangeID  */
	public int getMasterChangeID() { return m_nMasterChangeID; }
	/** Value setter for ImageAttrib.MasterChangeID  */
	public void setMasterChangeID(int newVal) { m_nMasterChangeID = newVal; m_bIsDirty = true; }
	
	/**
	 * Unlike the other setters, setOriginalLocalID leaves the dirty flag unchanged. Changing only
	 * this field does not make isDirty return true.
	 */
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	public void setOriginalLocalID(int id) { m_nOriginalLocalID = id; }

	/**
	 * Returns the same value as getAttribID. Unlike setAttribID, setPrimaryKey below writes that
	 * field without marking the record dirty.
	 */
	public int getPrimaryKey() { return m_nAttribID; }

	/**
	 * Sets new primary key. This does not set the dirty or change state flags.
	 * @param id is the primary key to set.
	 */
	public void setPrimaryKey(int id) { m_nAttribID = id; }
}
