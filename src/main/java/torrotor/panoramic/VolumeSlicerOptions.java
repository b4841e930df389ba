/*
 * Holds the settings for one panoramic slice as public or package fields, with no checks on their
 * values. The slicing code reads the thickness, the Z range and the volume sizes from it. clone
 * gives a field-by-field copy, and isEqual and isGood compare two option sets over different field
 * lists. isGood calls printDifference to log each mismatched field.
 */
package torrotor.panoramic;

import ralradex.tools.RxLogWriter;

public class VolumeSlicerOptions {

	public int m_Width = 1;
	public int m_Height = 1;
	/**
	 * The slicer takes its row count as m_MaxZ minus m_MinZ, so the defaults 1 and 1 give zero
	 * rows. A m_Thickness of 0 gives zero samples per row.
	 */
	public int m_MinZ = 1;
	public int m_MaxZ = 1;
	public int m_Thickness = 0; 
	public double m_Distance = 0.0;
	public int m_Slice = 0;
	
	/**
	 * These flags are package-private. isEqual and isGood compare the first three of them but
	 * never m_dataInvalid.
	 */
	boolean m_interpolate = true;
	boolean m_halfData = false;
	boolean m_getShorts = false;
	boolean m_dataInvalid = false;
	
	public int m_SizeX = 1;
	public int m_SizeY = 1;
	public int m_SizeZ = 1;
	
	/**
	 * clone copies this and toString prints it, but neither isEqual nor isGood compares it.
	 */
	public double m_PixelSize_mm;
	
	@Override
	public VolumeSlicerOptions clone() {
		VolumeSlicerOptions obj = new VolumeSlicerOptions();
		
		obj.m_Width = this.m_Width;
		obj.m_Height = this.m_Height;
		obj.m_MinZ = this.m_MinZ;
		obj.m_MaxZ = this.m_MaxZ;
		obj.m_Thickness = this.m_Thickness; 
		obj.m_Distance = this.m_Distance;
		obj.m_Slice = this.m_Slice;
		
		obj.m_interpolate = this.m_interpolate;
		obj.m_halfData = this.m_halfData;
		obj.m_getShorts = this.m_getShorts;
		obj.m_dataInvalid = this.m_dataInvalid;
		
		obj.m_SizeX = this.m_SizeX;
		obj.m_SizeY = this.m_SizeY;
		obj.m_SizeZ = this.m_SizeZ;
		
		obj.m_PixelSize_mm = this.m_PixelSize_mm;

		return obj;
	}
	
	/**
	 * Compares every field except m_dataInvalid and m_PixelSize_mm. m_Distance must match exactly,
	 * since doubles are compared with ==. A null obj throws on the first field access.
	 */
	public boolean isEqual(VolumeSlicerOptions obj) {
		boolean eq = false;
		eq = obj.m_Width==m_Width &&
		obj.m_Height==m_Height &&
		obj.m_MinZ==m_MinZ &&
		obj.m_MaxZ==m_MaxZ &&
		obj.m_Thickness==m_Thickness &&
		obj.m_Distance==m_Distance &&
		obj.m_Slice==m_Slice &&
		obj.m_interpolate==m_interpolate &&
		obj.m_halfData==m_halfData &&
		obj.m_getShorts ==m_getShorts &&
		obj.m_SizeX == m_SizeX &&
		obj.m_SizeY == m_SizeY &&
		obj.m_SizeZ == m_SizeZ;
		return eq;
	}
	
	/*
	 * Checks whether the "other" options match these ones (width is ignored);
	 * logs the differences otherwise
	 */
	public boolean isGood(VolumeSlicerOptions obj) {
		boolean eq = false;
		eq = obj.m_MinZ==m_MinZ &&
		obj.m_MaxZ==m_MaxZ &&
		obj.m_Height==m_Height &&
		obj.m_Thickness==m_Thickness &&
		obj.m_Distance==m_Distance &&
		obj.m_Slice==m_Slice &&
		obj.m_interpolate==m_interpolate &&
		obj.m_halfData==m_halfData &&
		obj.m_getShorts ==m_getShorts &&
		obj.m_SizeX == m_SizeX &&
		obj.m_SizeY == m_SizeY &&
		obj.m_SizeZ == m_SizeZ;
		
		// Logging happens only on a mismatch. printDifference checks the same fields as isGood, so
		// m_Width differences are never logged.
		if(!eq) printDifference(obj);
		
		return eq; 
	}
	
	public void printDifference(VolumeSlicerOptions obj) {
		// Each line labels this object's value "cache" and the argument's value "req".
		if(obj.m_MinZ!=m_MinZ) RxLogWriter.LOG.debug("cache m_MinZ: "+m_MinZ+" req m_MinZ:"+obj.m_MinZ);
		if(obj.m_MaxZ!=m_MaxZ) RxLogWriter.LOG.debug("cache m_MaxZ: "+m_MaxZ+" req m_MaxZ:"+obj.m_MaxZ);
		if(obj.m_Height!=m_Height) RxLogWriter.LOG.debug("cache m_Height: "+m_Height+" req m_Height:"+obj.m_Height);
		if(obj.m_Thickness!=m_Thickness) RxLogWriter.LOG.debug("cache m_Thickness: "+m_Thickness+" req m_Thickness:"+obj.m_Thickness);
		if(obj.m_Distance!=m_Distance) RxLogWriter.LOG.debug("cache m_Distance: "+m_Distance+" req m_Distance:"+obj.m_Distance);
		if(obj.m_Slice !=m_Slice) RxLogWriter.LOG.debug("cache m_Slice: "+m_Slice+" req m_Slice:"+obj.m_Slice);
		if(obj.m_interpolate !=m_interpolate) RxLogWriter.LOG.debug("cache m_interpolate: "+m_interpolate+" req m_interpolate:"+obj.m_interpolate);
		if(obj.m_halfData !=m_halfData) RxLogWriter.LOG.debug("cache m_halfData: "+m_halfData+" req m_halfData:"+obj.m_halfData);
		if(obj.m_getShorts !=m_getShorts) RxLogWriter.LOG.debug("cache m_getShorts: "+m_getShorts+" req m_getShorts:"+obj.m_getShorts);
		if(obj.m_SizeX !=m_SizeX) RxLogWriter.LOG.debug("cache m_SizeX: "+m_SizeX+" req m_SizeX:"+obj.m_SizeX);
		if(obj.m_SizeY !=m_SizeY) RxLogWriter.LOG.debug("cache m_SizeY: "+m_SizeY+" req m_SizeY:"+obj.m_SizeY);
		if(obj.m_SizeZ !=m_SizeZ) RxLogWriter.LOG.debug("cache m_SizeZ: "+m_SizeZ+" req m_SizeZ:"+obj.m_SizeZ);
	}
	
	@Override
	public String toString() {
		// Booleans are printed as 1 or 0 because %d does not accept a boolean. m_Slice and
		// m_getShorts are not printed.
		String str =
				String.format("minZ:%d,maxZ:%d,sizeX:%d,sizeY:%d,sizeZ:%d,pixelSize_mm:%f, thickness:%d, width:%d, height:%d, interpolate:%d, distance:%f, halfData:%d, dataInvalid:%d",
						m_MinZ, m_MaxZ, m_SizeX, m_SizeY, m_SizeZ, m_PixelSize_mm,m_Thickness,m_Width,m_Height,m_interpolate?1:0, m_Distance,m_halfData?1:0, m_dataInvalid?1:0);
		return str;
	}
	
	
}
