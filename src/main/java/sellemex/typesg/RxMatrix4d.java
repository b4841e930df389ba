package sellemex.typesg;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Persistent 4x4 matrix with key, link, audit and change-tracking fields. Every setter except
 * setOriginalLocalID and setPrimaryKey raises the dirty flag.
 */
public class RxMatrix4d extends SyncObject implements Serializable{

	//Dirty Management
	/**true if any of the fields have changed since last load or save*/
	private boolean m_bIsDirty = false;

	/**
	 * getPrimaryKey and setPrimaryKey read and write this same field.
	 */
	protected int m_nMatrixID;

	protected int m_nSurfaceOverlayID;

	protected int m_nImplantID;

	protected int m_nImageID;

	protected int m_nMatrixType;

	protected int m_nHistoryID;

	/**
	 * A blank object starts with status 1 rather than 0. The copy constructor, isEqual and
	 * isContentEqual all carry this field.
	 */
	protected int m_nStatus = 1;

	protected int m_nUpdatedBy;

	protected int m_nUpdatedDate;

	protected int m_nUpdatedTime;

	protected double m_dM00;

	protected double m_dM01;

	protected double m_dM02;

	protected double m_dM03;

	protected double m_dM10;

	protected double m_dM11;

	protected double m_dM12;

	protected double m_dM13;

	protected double m_dM20;

	protected double m_dM21;

	protected double m_dM22;

	protected double m_dM23;

	protected double m_dM30;

	protected double m_dM31;

	protected double m_dM32;

	protected double m_dM33;


	//Change History Tracking
	protected int m_nLocalChangeID;

	protected int m_nMasterChangeID;

	protected int m_nOriginalLocalID;



	//Constants
	public static final short IDX_MatrixID = 0;

	public static final short IDX_SurfaceOverlayID = 1;

	public static final short IDX_ImplantID = 2;

	public static final short IDX_ImageID = 3;

	public static final short IDX_MatrixType = 4;

	public static final short IDX_HistoryID = 5;

	public static final short IDX_Status = 6;

	public static final short IDX_UpdatedBy = 7;

	public static final short IDX_UpdatedDate = 8;

	public static final short IDX_UpdatedTime = 9;

	/**
	 * Cells are numbered row by row: IDX_Mrc = 10 + 4*r + c, so IDX_M23 = 10 + 8 + 3 = 21.
	 */
	public static final short IDX_M00 = 10;

	public static final short IDX_M01 = 11;

	public static final short IDX_M02 = 12;

	public static final short IDX_M03 = 13;

	public static final short IDX_M10 = 14;

	public static final short IDX_M11 = 15;

	public static final short IDX_M12 = 16;

	public static final short IDX_M13 = 17;

	public static final short IDX_M20 = 18;

	public static final short IDX_M21 = 19;

	public static final short IDX_M22 = 20;

	public static final short IDX_M23 = 21;

	public static final short IDX_M30 = 22;

	public static final short IDX_M31 = 23;

	public static final short IDX_M32 = 24;

	public static final short IDX_M33 = 25;

	public static final short IDX_LocalChangeID = 26;

	public static final short IDX_MasterChangeID = 27;

	public static final short IDX_OriginalLocalID = 28;


	/**
	 * Count of the IDX_ constants 0 to 28. A new field needs an index here and a line in the copy
	 * constructor and isEqual. If it is a non key field, it also needs a line in isContentEqual.
	 */
	public static final short	NUM_FIELDS = 29;


	//Constructors

	/**Create a blank RxMatrix4d.
	*/
	public RxMatrix4d()
	{
	}

	

	/**Create a new RxMatrix4d and copy the field values from the 
	given object.
	*@param	toClone (the RxMatrix4d to copy values from
	*/
	public RxMatrix4d(RxMatrix4d toClone)
	{
		// toClone must not be null. m_bIsDirty is not copied, so a fresh copy reports clean even
		// when toClone is dirty.
		m_nMatrixID = toClone.m_nMatrixID;
		m_nSurfaceOverlayID = toClone.m_nSurfaceOverlayID;
		m_nImplantID = toClone.m_nImplantID;
		m_nImageID = toClone.m_nImageID;
		m_nMatrixType = toClone.m_nMatrixType;
		m_nHistoryID = toClone.m_nHistoryID;
		m_nStatus = toClone.m_nStatus;
		m_nUpdatedBy = toClone.m_nUpdatedBy;
		m_nUpdatedDate = toClone.m_nUpdatedDate;
		m_nUpdatedTime = toClone.m_nUpdatedTime;
		m_dM00 = toClone.m_dM00;
		m_dM01 = toClone.m_dM01;
		m_dM02 = toClone.m_dM02;
		m_dM03 = toClone.m_dM03;
		m_dM10 = toClone.m_dM10;
		m_dM11 = toClone.m_dM11;
		m_dM12 = toClone.m_dM12;
		m_dM13 = toClone.m_dM13;
		m_dM20 = toClone.m_dM20;
		m_dM21 = toClone.m_dM21;
		m_dM22 = toClone.m_dM22;
		m_dM23 = toClone.m_dM23;
		m_dM30 = toClone.m_dM30;
		m_dM31 = toClone.m_dM31;
		m_dM32 = toClone.m_dM32;
		m_dM33 = toClone.m_dM33;
		m_nLocalChangeID = toClone.m_nLocalChangeID;
		m_nMasterChangeID = toClone.m_nMasterChangeID;
		m_nOriginalLocalID = toClone.m_nOriginalLocalID;
	}


	/**Test to see if all the non key values in the given
	SyncObject match this one. Returns
	true if the content of these fields match. This method is named to parallel the Java convention
	equals method which is the test for object identity. This method is not used
	to compare the state of the in memory object with the database (that is isEqual()). 
    This method is to be used to compare one version of an RxMatrix4d with another in
    which the key and change tracking fields may be different.
	@param o (the SyncObject to compare it to)
	@return if all their non key fields match
	@see isEqual
	*/
	@Override
	public boolean isContentEqual(SyncObject o) 
	{

		//if o is not an RxMatrix4d, then we are not equal
		if (!(o instanceof RxMatrix4d)) return false;
		// A null o fails the instanceof test above and returns false. Only the matrix type, the
		// status and the sixteen cells are compared. The IDs, audit fields and change-tracking
		// fields are ignored.
		RxMatrix4d test = (RxMatrix4d)o;

		//Compare non key fields
	if(test.m_nMatrixType != m_nMatrixType) return false;
	if(test.m_nStatus != m_nStatus) return false;
	// Doubles are compared with !=. A NaN cell never matches, so a matrix holding NaN is not
	// content-equal even to itself, while 0.0 and -0.0 match.
	if(test.m_dM00 != m_dM00) return false;
	if(test.m_dM01 != m_dM01) return false;
	if(test.m_dM02 != m_dM02) return false;
	if(test.m_dM03 != m_dM03) return false;
	if(test.m_dM10 != m_dM10) return false;
	if(test.m_dM11 != m_dM11) return false;
	if(test.m_dM12 != m_dM12) return false;
	if(test.m_dM13 != m_dM13) return false;
	if(test.m_dM20 != m_dM20) return false;
	if(test.m_dM21 != m_dM21) return false;
	if(test.m_dM22 != m_dM22) return false;
	if(test.m_dM23 != m_dM23) return false;
	if(test.m_dM30 != m_dM30) return false;
	if(test.m_dM31 != m_dM31) return false;
	if(test.m_dM32 != m_dM32) return false;
	if(test.m_dM33 != m_dM33) return false;
	

		//we match!
		return true;

	}//end isContentEqual()


	/**Test to see if all the values in the correponding
	fields in the given RxMatrix4d match this one. Returns
	true if the content of these fields match. This method is named to parallel the SyncObject 
	isContentEqual method. This method is not used to determine identity. Rather it 
	is to be used to compare the state of the in memory object with the database. 
	@param test (the RxMatrix4d to compare it to)
	@return if all the fields match
	@see isContentEqual
	*/
	public boolean isEqual(RxMatrix4d test) 
	{

		//Compare all fields
		if(test.m_nMatrixID != m_nMatrixID) return false;
		// Unlike isContentEqual, a null test throws NullPointerException at the first comparison.
		if(test.m_nSurfaceOverlayID != m_nSurfaceOverlayID) return false;
		if(test.m_nImplantID != m_nImplantID) return false;
		if(test.m_nImageID != m_nImageID) return false;
		if(test.m_nMatrixType != m_nMatrixType) return false;
		if(test.m_nHistoryID != m_nHistoryID) return false;
		if(test.m_nStatus != m_nStatus) return false;
		if(test.m_nUpdatedBy != m_nUpdatedBy) return false;
		if(test.m_nUpdatedDate != m_nUpdatedDate) return false;
		if(test.m_nUpdatedTime != m_nUpdatedTime) return false;
		// The same != rule applies as in isContentEqual: NaN cells never match, and 0.0 and -0.0
		// do.
		if(test.m_dM00 != m_dM00) return false;
		if(test.m_dM01 != m_dM01) return false;
		if(test.m_dM02 != m_dM02) return false;
		if(test.m_dM03 != m_dM03) return false;
		if(test.m_dM10 != m_dM10) return false;
		if(test.m_dM11 != m_dM11) return false;
		if(test.m_dM12 != m_dM12) return false;
		if(test.m_dM13 != m_dM13) return false;
		if(test.m_dM20 != m_dM20) return false;
		if(test.m_dM21 != m_dM21) return false;
		if(test.m_dM22 != m_dM22) return false;
		if(test.m_dM23 != m_dM23) return false;
		if(test.m_dM30 != m_dM30) return false;
		if(test.m_dM31 != m_dM31) return false;
		if(test.m_dM32 != m_dM32) return false;
		if(test.m_dM33 != m_dM33) return false;
		if(test.m_nLocalChangeID != m_nLocalChangeID) return false;
		if(test.m_nMasterChangeID != m_nMasterChangeID) return false;
		if(test.m_nOriginalLocalID != m_nOriginalLocalID) return false;

		//we match!
		return true;

	}//end isEqual()


	//Dirty Management
	/**Has any field of this object been set since it was last marked clean.
	@return true if any field of this object was set.
	@see setClean
	*/
	@Override
	public boolean isDirty() { return m_bIsDirty; }

	
	/**Mark this object to be clean. This method should be called after
	 this state of this object has been persisted.
	 @see isDirty
	*/
	@Override
	public void setClean() { m_bIsDirty = false; }



	//Key Getters

	public int getMatrixID()
	{
		return m_nMatrixID;
	}


	//Key Setters

	public void setMatrixID(int nMatrixID)
	{
		m_nMatrixID = nMatrixID;
		// This key setter raises the dirty flag, while setPrimaryKey writes the same field without
		// it.
		m_bIsDirty = true;
	}


	//Non Key Getters and Setters

	public int getSurfaceOverlayID()
	{
		return m_nSurfaceOverlayID;
	}

	public void setSurfaceOverlayID(int nSurfaceOverlayID)
	{
		m_nSurfaceOverlayID = nSurfaceOverlayID;

		m_bIsDirty = true;
	}

	public int getImplantID()
	{
		return m_nImplantID;
	}

	public void setImplantID(int nImplantID)
	{
		m_nImplantID = nImplantID;

		m_bIsDirty = true;
	}

	public int getImageID()
	{
		return m_nImageID;
	}

	public void setImageID(int nImageID)
	{
		m_nImageID = nImageID;

		m_bIsDirty = true;
	}

	public int getMatrixType()
	{
		return m_nMatrixType;
	}

	public void setMatrixType(int nMatrixType)
	{
		m_nMatrixType = nMatrixType;

		m_bIsDirty = true;
	}

	@Override
	public int getHistoryID()
	{
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(int nHistoryID)
	{
		m_nHistoryID = nHistoryID;

		m_bIsDirty = true;
	}

	@Override
	public int getStatus()
	{
		return m_nStatus;
	}

	@Override
	public void setStatus(int nStatus)
	{
		m_nStatus = nStatus;

		m_bIsDirty = true;
	}

	public int getUpdatedBy()
	{
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int nUpdatedBy)
	{
		m_nUpdatedBy = nUpdatedBy;

		m_bIsDirty = true;
	}

	public int getUpdatedDate()
	{
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int nUpdatedDate)
	{
		m_nUpdatedDate = nUpdatedDate;

		m_bIsDirty = true;
	}

	public int getUpdatedTime()
	{
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int nUpdatedTime)
	{
		m_nUpdatedTime = nUpdatedTime;

		m_bIsDirty = true;
	}

	public double getM00()
	{
		return m_dM00;
	}

	public void setM00(double dM00)
	{
		m_dM00 = dM00;

		m_bIsDirty = true;
	}

	public double getM01()
	{
		return m_dM01;
	}

	public void setM01(double dM01)
	{
		m_dM01 = dM01;

		m_bIsDirty = true;
	}

	public double getM02()
	{
		return m_dM02;
	}

	public void setM02(double dM02)
	{
		m_dM02 = dM02;

		m_bIsDirty = true;
	}

	public double getM03()
	{
		return m_dM03;
	}

	public void setM03(double dM03)
	{
		m_dM03 = dM03;

		m_bIsDirty = true;
	}

	public double getM10()
	{
		return m_dM10;
	}

	public void setM10(double dM10)
	{
		m_dM10 = dM10;

		m_bIsDirty = true;
	}

	public double getM11()
	{
		return m_dM11;
	}

	public void setM11(double dM11)
	{
		m_dM11 = dM11;

		m_bIsDirty = true;
	}

	public double getM12()
	{
		return m_dM12;
	}

	public void setM12(double dM12)
	{
		m_dM12 = dM12;

		m_bIsDirty = true;
	}

	public double getM13()
	{
		return m_dM13;
	}

	public void setM13(double dM13)
	{
		m_dM13 = dM13;

		m_bIsDirty = true;
	}

	public double getM20()
	{
		return m_dM20;
	}

	public void setM20(double dM20)
	{
		m_dM20 = dM20;

		m_bIsDirty = true;
	}

	public double getM21()
	{
		return m_dM21;
	}

	public void setM21(double dM21)
	{
		m_dM21 = dM21;

		m_bIsDirty = true;
	}

	public double getM22()
	{
		return m_dM22;
	}

	public void setM22(double dM22)
	{
		m_dM22 = dM22;

		m_bIsDirty = true;
	}

	public double getM23()
	{
		return m_dM23;
	}

	public void setM23(double dM23)
	{
		m_dM23 = dM23;

		m_bIsDirty = true;
	}

	public double getM30()
	{
		return m_dM30;
	}

	public void setM30(double dM30)
	{
		m_dM30 = dM30;

		m_bIsDirty = true;
	}

	public double getM31()
	{
		return m_dM31;
	}

	public void setM31(double dM31)
	{
		m_dM31 = dM31;

		m_bIsDirty = true;
	}

	public double getM32()
	{
		return m_dM32;
	}

	public void setM32(double dM32)
	{
		m_dM32 = dM32;

		m_bIsDirty = true;
	}

	public double getM33()
	{
		return m_dM33;
	}

	public void setM33(double dM33)
	{
		m_dM33 = dM33;

		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID()
	{
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int nLocalChangeID)
	{
		m_nLocalChangeID = nLocalChangeID;

		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID()
	{
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int nMasterChangeID)
	{
		m_nMasterChangeID = nMasterChangeID;

		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID()
	{
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int id)
	{
		// This leaves the dirty flag untouched, so a change here alone keeps isDirty false.
		m_nOriginalLocalID = id;
	}

	//Implemented required method from SyncObject
	//Returns the primary key value
	@Override
	public int getPrimaryKey()
	{
		// The primary key is the matrix ID, the same value getMatrixID returns.
		return m_nMatrixID;
	}
	//Sets the primary key value
	@Override
	public void setPrimaryKey(int id)
	{
		// Unlike setMatrixID, this does not mark the object dirty.
		m_nMatrixID = id;
	}
}
