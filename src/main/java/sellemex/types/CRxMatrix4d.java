/*
 * Wraps an RxMatrix4d record that holds a 4x4 matrix, a type code from the TYPE_ constants, links
 * to an implant, image or surface overlay, an ID and a status. Matrix4d values move in and out
 * element by element. The Matrix4d constructor and setMatrix write all sixteen entries into the
 * record, and getMatrix builds a fresh Matrix4d from it. Edits to a returned matrix therefore
 * reach the record only through setMatrix. Deletion is a status change rather than a removal, and
 * isStoredToDB treats a positive matrix ID as already saved.
 */
package sellemex.types;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import sellemex.typesg.RxMatrix4d;

public class CRxMatrix4d implements Serializable {

	/**
	 * Type codes written to the record's matrix type and compared by isType and isFittingMatrix.
	 */
	public static final int TYPE_FITTING_MATRIX = 1;
	public static final int TYPE_MOVEMENT_MATRIX = 2;
	public static final int TYPE_ORIENTATION_MATRIX = 3;
	public static final int TYPE_CORRECTION_MATRIX = 4;
	public static final int TYPE_SEGMENT_NODE_MATRIX = 5;
	public static final int TYPE_HEAD_ORIENTATION_MATRIX = 6;	
	public static final int TYPE_MOVE_TO_POSTOP_OCCLUSION_MATRIX = 7;		
	public static final int TYPE_MANDIBLE_ROTATION = 8;
	
	private RxMatrix4d m_RxMatrix;

	public CRxMatrix4d(CRxMatrix4d matrix)
	{
		// Builds a new RxMatrix4d from the other wrapper's record, whereas the next constructor
		// keeps the given record itself.
		m_RxMatrix = new RxMatrix4d(matrix.getRxMatrix());
	}

	public CRxMatrix4d(RxMatrix4d matrix)
	{
		m_RxMatrix = matrix;
	}

	/**
	 * Sets the type before writing the sixteen elements; the ID, links and status keep the new
	 * record's defaults.
	 */
	public CRxMatrix4d(Matrix4d matrix, int type)
	{
		m_RxMatrix = new RxMatrix4d();
		m_RxMatrix.setMatrixType(type);
		m_RxMatrix.setM00(matrix.m00);m_RxMatrix.setM01(matrix.m01);m_RxMatrix.setM02(matrix.m02);m_RxMatrix.setM03(matrix.m03);
		m_RxMatrix.setM10(matrix.m10);m_RxMatrix.setM11(matrix.m11);m_RxMatrix.setM12(matrix.m12);m_RxMatrix.setM13(matrix.m13);
		m_RxMatrix.setM20(matrix.m20);m_RxMatrix.setM21(matrix.m21);m_RxMatrix.setM22(matrix.m22);m_RxMatrix.setM23(matrix.m23);
		m_RxMatrix.setM30(matrix.m30);m_RxMatrix.setM31(matrix.m31);m_RxMatrix.setM32(matrix.m32);m_RxMatrix.setM33(matrix.m33);
	}


	public RxMatrix4d getRxMatrix()
	{
		return m_RxMatrix;
	}
	
	/**
	 * Overwrites only the sixteen elements; the type, links, ID and status stay unchanged.
	 */
	public void setMatrix(Matrix4d matrix)
	{
        m_RxMatrix.setM00(matrix.m00);m_RxMatrix.setM01(matrix.m01);m_RxMatrix.setM02(matrix.m02);m_RxMatrix.setM03(matrix.m03);
        m_RxMatrix.setM10(matrix.m10);m_RxMatrix.setM11(matrix.m11);m_RxMatrix.setM12(matrix.m12);m_RxMatrix.setM13(matrix.m13);
        m_RxMatrix.setM20(matrix.m20);m_RxMatrix.setM21(matrix.m21);m_RxMatrix.setM22(matrix.m22);m_RxMatrix.setM23(matrix.m23);
        m_RxMatrix.setM30(matrix.m30);m_RxMatrix.setM31(matrix.m31);m_RxMatrix.setM32(matrix.m32);m_RxMatrix.setM33(matrix.m33);
	}

	public Matrix4d getMatrix()
	{
		// A new Matrix4d is built on every call, so callers may change it freely.
		Matrix4d matrix = new Matrix4d();
		matrix.setM00(m_RxMatrix.getM00());matrix.setM01(m_RxMatrix.getM01());matrix.setM02(m_RxMatrix.getM02());matrix.setM03(m_RxMatrix.getM03());
		matrix.setM10(m_RxMatrix.getM10());matrix.setM11(m_RxMatrix.getM11());matrix.setM12(m_RxMatrix.getM12());matrix.setM13(m_RxMatrix.getM13());
		matrix.setM20(m_RxMatrix.getM20());matrix.setM21(m_RxMatrix.getM21());matrix.setM22(m_RxMatrix.getM22());matrix.setM23(m_RxMatrix.getM23());
		matrix.setM30(m_RxMatrix.getM30());matrix.setM31(m_RxMatrix.getM31());matrix.setM32(m_RxMatrix.getM32());matrix.setM33(m_RxMatrix.getM33());

		return matrix;
	}

	public boolean isType(int type){
		if(m_RxMatrix.getMatrixType() == type){
			return true;
		}
		return false;		
	}
	
	public void setImplantId(int id)
	{
		m_RxMatrix.setImplantID(id);
	}

	public void setImageId(int id)
	{
		m_RxMatrix.setImageID(id);
	}

	public void setSurfaceOverlayId(int id)
	{
		m_RxMatrix.setSurfaceOverlayID(id);
	}

	public boolean isFittingMatrix()
	{
		if(m_RxMatrix.getMatrixType() == TYPE_FITTING_MATRIX){
			return true;
		}
		return false;
	}

	public int getId(){
		return m_RxMatrix.getMatrixID();
	}

	public boolean isDirty()
	{
		return m_RxMatrix.isDirty();
	}
	
	public boolean isStoredToDB()
	{
		// An ID of 0 or below means the record has not been saved yet.
		return (m_RxMatrix.getMatrixID() > 0);
	}

	public void delete(){
		// isDeleted checks for the same value 3, so both places must change together.
		m_RxMatrix.setStatus(3);		// status value for a deleted record
	}

	public boolean isDeleted(){
		if(m_RxMatrix.getStatus() == 3){
			return true;
		}
		return false;
	}
}
