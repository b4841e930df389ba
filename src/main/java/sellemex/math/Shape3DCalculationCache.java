/*
 * Holds precomputed arrays (coordinates, per-axis range tables as float and int arrays, bounding
 * ranges) plus a box count for a shape. Setters store the given references and getters return them
 * as they are, so callers share the arrays.
 */
package sellemex.math;

import javax.vecmath.Point3f;

/**
 * This class is used to cache precalculated arrays.
 *
 */
public class Shape3DCalculationCache {

	private Point3f[] m_CoordSTLRend;
	private float[] m_ZRangesSTLRend;
	private int[] m_ZRangesiSTLRend;
	private float[][] m_YRangesSTLRend;
	private int[][][] m_XRangesiSTLRend ;
	private float[][][] m_XRangesSTLRend;
	private float[] m_BoundingRanges;
	private int m_Boxes;
	
	/**
	 * volatile makes a write from one thread visible to readers on others; the class itself never
	 * reads or sets it.
	 */
	public volatile boolean m_Calculating;
	
	public int getBoxes() {
		return m_Boxes;
	}

	public void setBoxes(int boxes) {
		m_Boxes = boxes;
	}

	public Point3f[] getCoords() {
		return m_CoordSTLRend;
	}

	public void setCoords(Point3f[] coords) {
		this.m_CoordSTLRend = coords;
	}

	public float[] getZranges() {
		return m_ZRangesSTLRend;
	}

	public void setZranges(float[] zranges) {
		this.m_ZRangesSTLRend = zranges;
	}

	public int[] getZrangesi() {
		return m_ZRangesiSTLRend;
	}

	public void setZrangesi(int[] zrangesi) {
		this.m_ZRangesiSTLRend = zrangesi;
	}

	public int[][][] getXrangesi() {
		return m_XRangesiSTLRend;
	}

	public void setXrangesi(int[][][] xrangesi) {
		this.m_XRangesiSTLRend = xrangesi;
	}

	public float[][][] getXranges() {
		return m_XRangesSTLRend;
	}

	public void setXranges(float[][][] xranges) {
		this.m_XRangesSTLRend = xranges;
	}

	public float[][] getYranges() {
		return m_YRangesSTLRend;
	}

	public void setYranges(float[][] yranges) {
		this.m_YRangesSTLRend = yranges;
	}
	
	public void setBoundingRanges(float[] ranges){
		m_BoundingRanges = ranges;
	}

	public float[] getBoundingRanges(){
		return m_BoundingRanges;
	}
}
