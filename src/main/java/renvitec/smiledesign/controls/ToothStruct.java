/*
 * Holds one library tooth: offset, control point and location pairs, plus an outline as flat x,y
 * pairs. Each constructor copies the area array, and fields it does not take stay 0.0.
 */
package renvitec.smiledesign.controls;

public class ToothStruct {
	public double	offsetX;
	public double	offsetY;
	public double	controlPointX;
	public double	controlPointY;
	public double	locationX;
	public double	locationY;
	public double[]	area;

	/**
	 * A null area throws NullPointerException at the clone call.
	 */
	public ToothStruct(double x, double y, double[] area_clone) {
		this.offsetX = x;
		this.offsetY = y;
		this.area = area_clone.clone();
	}
	
	
	public ToothStruct(double x, double y, double cx, double cy, double[] area_clone) {
		this.offsetX = x;
		this.offsetY = y;
		this.controlPointX = cx;
		this.controlPointY = cy;
		this.area = area_clone.clone();
	}
	
	public ToothStruct(double x, double y, double cx, double cy, double lx, double ly, double[] area_clone) {
		this.offsetX = x;
		this.offsetY = y;
		this.controlPointX = cx;
		this.controlPointY = cy;
		this.locationX = lx;
		this.locationY = ly;
		this.area = area_clone.clone();
	}


}
