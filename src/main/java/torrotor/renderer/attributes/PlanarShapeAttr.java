/*
 * Holds a named, resettable flat rectangle: a corner point, two edge unit vectors and a color,
 * plus two numbers that setCubeValues stores and the getters return unchanged. initialize copies
 * the current corner and unit-vector references into the m_Init fields, and reset copies them
 * back, so a snapshot must be taken before reset can return to it.
 */
package torrotor.renderer.attributes;

import java.awt.Color;

import sellemex.math.RxVector3;

public class PlanarShapeAttr extends Attr {
	
	RxVector3 cornerValue;
	RxVector3 unitHeightValue;
	RxVector3 unitWidthValue;  
	Color colorValue;
	
	RxVector3 m_InitCorner;
	RxVector3 m_InitUnitHeight;
	RxVector3 m_InitUnitWidth;
	Color m_InitColor;
	
	double m_PixelSize = 0.0;
	double m_DataDim = 0.0;
	
	public PlanarShapeAttr(String name, Color color, RxVector3 corner, RxVector3 unitHeight, RxVector3 unitWidth) {
		super(name);
		
		// Flip the z components of the unit vectors
		unitHeight.z = -1.0 * unitHeight.z; 
		unitWidth.z = -1.0 * unitWidth.z;
		
		colorValue = color;
		m_InitColor = color;
		
		cornerValue = corner;
		m_InitCorner = corner;
		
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
		m_InitCorner = cornerValue;
		m_InitUnitHeight = unitHeightValue;
		m_InitUnitWidth = unitWidthValue;
	}
	
	public void reset() {
		// Only references are restored, so changes made inside those same vector objects stay; the
		// color is not part of the reset.
		cornerValue = m_InitCorner;
		unitHeightValue = m_InitUnitHeight;
		unitWidthValue = m_InitUnitWidth;
	}
	
	public void set(String valueCombined) {
	}
	
	public void set(RxVector3 corner, RxVector3 unitHeight, RxVector3 unitWidth) {

		// Flip the z components of the unit vectors
		unitHeight.z = -1.0 * unitHeight.z; 
		unitWidth.z = -1.0 * unitWidth.z;		
		
		cornerValue = corner;
		unitHeightValue = unitHeight;
		unitWidthValue = unitWidth;
	}
	
	public void set(RxVector3 corner) {
		cornerValue = corner;
	}
	
	public void setColor(Color color) {
		colorValue = color;
	}
	
	public RxVector3 getCorner() {
		return cornerValue;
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
