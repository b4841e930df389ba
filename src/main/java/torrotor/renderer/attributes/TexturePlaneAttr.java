/*
 * Holds the same kind of resettable plane as a corner, two unit vectors and a color, but keeps the
 * corner twice, in millimetres and in voxels. The constructor sets only the millimetre corner, so
 * getCornerInVoxels returns null until the four-argument set runs. initialize and reset save and
 * restore, by reference, only the millimetre corner and the two unit vectors.
 */
package torrotor.renderer.attributes;

import java.awt.Color;

import sellemex.math.RxVector3;

public class TexturePlaneAttr extends Attr {
	
	RxVector3 cornerValueInMM;
	RxVector3 cornerValueInVoxels;
	RxVector3 unitHeightValue;
	RxVector3 unitWidthValue;  
	Color colorValue;
	
	RxVector3 m_InitCorner;
	RxVector3 m_InitUnitHeight;
	RxVector3 m_InitUnitWidth;
	Color m_InitColor;
	
	double m_PixelSize = 0.0;
	double m_DataDim = 0.0;
	
	public TexturePlaneAttr(String name, Color color, RxVector3 cornerInMM, RxVector3 unitHeight, RxVector3 unitWidth) {
		super(name);
		
		// Flip the z components of the unit vectors
		unitHeight.z = -1.0 * unitHeight.z; 
		// The z components are negated in the caller's own objects, as in set below, so a vector
		// with z = 1.5 is stored with z = -1.5.
		unitWidth.z = -1.0 * unitWidth.z;
		
		colorValue = color;
		m_InitColor = color;
		
		cornerValueInMM = cornerInMM;
		m_InitCorner = cornerInMM;
		
		unitHeightValue = unitHeight;
		m_InitUnitHeight = unitHeight;
		
		unitWidthValue = unitWidth;
		m_InitUnitWidth = unitWidth;
	}
	
	public void setCubeValues(double pixelSize, double dataDim) {
		m_PixelSize = pixelSize;
		m_DataDim = dataDim;		
	}
	
	public double getPixelSize() {
		return m_PixelSize;
	}
	
	public double getDataDim() {
		return m_DataDim;
	}
	
	public void initialize() {
		m_InitCorner = cornerValueInMM;
		m_InitUnitHeight = unitHeightValue;
		m_InitUnitWidth = unitWidthValue;
	}
	
	public void reset() {
		// The voxel corner and the color are not saved by initialize, so they keep their current
		// values after reset.
		cornerValueInMM = m_InitCorner;
		unitHeightValue = m_InitUnitHeight;
		unitWidthValue = m_InitUnitWidth;
	}
	
	public void set(String valueCombined) {
	}
	
	public void set(RxVector3 cornerInMM, RxVector3 cornerInVoxels, RxVector3 unitHeight, RxVector3 unitWidth) {

		// Flip the z components of the unit vectors
		unitHeight.z = -1.0 * unitHeight.z; 
		unitWidth.z = -1.0 * unitWidth.z;		
	
		cornerValueInMM = cornerInMM;
		cornerValueInVoxels = cornerInVoxels;
		unitHeightValue = unitHeight;
		unitWidthValue = unitWidth;		
	}	
	
	public void setColor(Color color) {
		colorValue = color;
	}
	
	public RxVector3 getCornerInMM() {
		return cornerValueInMM;
	}
	
	public RxVector3 getCornerInVoxels() {
		return cornerValueInVoxels;
	}
	
	public RxVector3 getUnitHeight() {
		return unitHeightValue;
	}
	
	public RxVector3 getUnitWidth() {
		return unitWidthValue;
	}
	
	public Color getColor() {
		return colorValue;
	}

}
