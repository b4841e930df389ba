/*
 * Holds one image volume as z slices of 16-bit samples, each slice indexed [x + y * sizeX], and
 * builds all views and measurements from it. Grey mapping goes through a 4096-entry
 * window/level/gamma table and a parallel RGB table, and both are rebuilt together. Planar slices,
 * rotated copies and panoramic columns are sampled along arbitrary direction vectors, either
 * nearest-voxel in fixed point or interpolated. Region statistics report stored values minus 1000
 * as HU. setCImage must come before any sampling; it also resets the cached teeth threshold, teeth
 * level and vertical data range, which the teeth methods fill lazily and reuse.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.math.RxVector3;
import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.VolumePosition;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

public class VoxelCube {
	
	/**
	 * The volume being viewed. A null image, or one without a raw image, makes the size getters
	 * return 0 and getData return null.
	 */
	private CImage m_CImage;
	/**
	 * Together with the level below, the constructor passes this to updateLookupTable, giving an
	 * initial window from 0 to 2000.
	 */
	private int m_WindowWidth = 2000; // Default without lookuptable init/intiatization
	private int m_WindowLevel = 1000; // Default without lookuptable init/intiatization
	/**
	 * Stored as entered and inverted inside calcLut16, so a value of 2 becomes an exponent of 0.5
	 * there.
	 */
	private double m_WindowGamma = 1.0;
	/**
	 * One entry per 12-bit stored value. After updateLookupTable each entry holds an 8-bit grey
	 * level.
	 */
	private short[] m_LookupTable;
	/**
	 * Entries 0..4095 mirror the grey table as opaque RGB. The remaining entries up to 32768 are
	 * white, so stored values above the 12-bit range display as white.
	 */
	private int[] m_RGBLookupTable;
	/**
	 * Cached by getTeethThresholdCoeff. A value of 0 means it has not been computed yet.
	 */
	private int m_teethMassPointCoeff=0;
	/**
	 * Cached by getTeethLevel. Any value above -1 is returned as is, so -1 forces a new
	 * computation.
	 */
	private int m_teethLevel=-1;
	/**
	 * The cached bottom and top slice of getVolumeDataRange. They are reused only while both lie
	 * strictly between 0 and sizeZ.
	 */
	private int m_panoBottomLevel=0;
	private int m_panoTopLevel=0;
	private static final Logger logger = Logger.getLogger(VoxelCube.class);
	static final boolean printDebug = false;

	/**
	 * Reads the gamma setting (default 1.0) first, because the updateLookupTable call uses
	 * m_WindowGamma. The teeth level starts at 0, not -1, so getTeethLevel returns 0 until
	 * setCImage resets it.
	 */
	public VoxelCube()
	{
		m_WindowGamma = RxSettings.getGD(RxSettings.KEY_GD_CBVT_AUTOLEVEL_GAMMA,1.0);
		updateLookupTable(m_WindowWidth, m_WindowLevel);
		this.m_teethMassPointCoeff=0;
		this.m_teethLevel = 0; // -1: is invalid value - need new calculation; 
		this.m_panoBottomLevel = 0;
		this.m_panoTopLevel = 0;
	}

	/**
	 * With a non-null image, records the volume dimensions, converts the raw data to a symmetric
	 * cube and scales it to 12 bits when needed. With null, detaches the raw data from the
	 * previous image. Both paths reset the teeth and range caches.
	 */
	public void setCImage(CImage cimage) {
		if(cimage != null) {
			m_CImage = cimage;
			RawImage raw = cimage.getRawImage();
			if(raw != null) {
				// Dimensions are stored only when the frames attribute is missing. They come from
				// the raw image before the cube conversion below, so they keep the incoming
				// dimensions.
				if(cimage.getAttrib(CImage.AT_VOLUME_FRAMES) == null) {
					cimage.replaceAttribute(CImage.AT_VOLUME_FRAMES, raw.getNumFrames());
					cimage.replaceAttribute(CImage.AT_VOLUME_HEIGHT, raw.getHeight());
					cimage.replaceAttribute(CImage.AT_VOLUME_WIDTH, raw.getWidth());
				}

				// Read before the cube is set, since setRawImage marks it as 12-bit.
				int max = raw.getMaxValue();
				// Every sampler below indexes through getSizeX/Y/Z, so the symmetric copy replaces
				// the raw image in the CImage and in the local variable alike.
				if(!raw.isSymmetric()) {
					RawImage cube = raw.getAsCube();
					m_CImage.setRawImage(cube);
					raw = cube;
				}
				raw.getMinValue();
				// The grey table has only 4096 entries, so data whose maximum exceeds 4095 is
				// rescaled to 12 bits. The maximum read before the cube swap decides this.
				if(max > 4095){
					raw.scaleTo12();
					max = raw.getMaxValue();
				}
			}
		} else {
			// Clears the raw image of the image being dropped before the reference is released.
			if(m_CImage != null) {
				m_CImage.setRawImage(null);
			}
			m_CImage = null;
		}
		// New data invalidates every cached teeth value. The level is set to -1 so the next
		// getTeethLevel call recomputes it.
		this.m_teethMassPointCoeff = 0;
		this.m_teethLevel = -1; // -1: is invalid value - need new calculation; 
		this.m_panoBottomLevel = 0;
		this.m_panoTopLevel = 0;
		// scaleData may have changed the data scale; a newly set image starts at 1.0.
		if(m_CImage != null)
			m_CImage.setDataScale(1.0);
	}

	public double getPixelSizeMM(){
		// Without an image this falls back to 1.0, so getTeethRange then treats one voxel as one
		// millimetre.
		if(m_CImage!=null)
			return m_CImage.getPixelSize_mm();

		return 1.0;
	}
	
	public CImage getCImage() { return m_CImage; }
    /**
     * Each size is 0 when there is no image or raw image. The slice and stack loops then do
     * nothing.
     */
    public int getSizeX() { int size = 0; if(m_CImage != null && m_CImage.getRawImage() != null) size = m_CImage.getRawImage().getWidth(); return size; }
    public int getSizeY() { int size = 0; if(m_CImage != null && m_CImage.getRawImage() != null) size = m_CImage.getRawImage().getHeight(); return size; }
    public int getSizeZ() { int size = 0; if(m_CImage != null && m_CImage.getRawImage() != null) size = m_CImage.getRawImage().getNumFrames(); return size; }

    /**
     * Slices are indexed first by z, then by x + y * sizeX. A null result is what dataAvailable
     * tests for.
     */
    public short[][] getData() {
    	if(m_CImage != null && m_CImage.getRawImage() != null) {
    		return m_CImage.getRawImage().getData16();
    	} else {
    		return (short[][])null;
    	}
    }

    /**
     * Resamples every z slice through the orientation with interpolation, giving a sizeZ by (sizeX
     * * sizeY) stack with the same dimensions as the volume.
     */
    public short[][] getRotatedAxialStack(CubeOrientation orient) {
    	int sizeX = getSizeX();
    	int sizeY = getSizeY();
    	int sizeZ = getSizeZ();
        int hdir=1;
        int wdir=1;
        // The stack is allocated from the current sizes, so an empty volume yields an empty array
        // and no sampling.
        short[][] newData = new short[sizeZ][sizeX*sizeY];
        RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);
        for(int z=0; z<sizeZ; ++z) {
        	int slice = z;
			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY, hdir, sizeZ, slice, samplingOffset, newData[z], (Point3i[][])null, true);
        }
    	return newData;
    }
    
    /**
     * One output slice per y. Each slice is sizeX wide and sizeZ high and is sampled along DIR_Y.
     */
    public short[][] getRotatedCoronalStack(CubeOrientation orient) {
    	int sizeX = getSizeX();
    	int sizeY = getSizeY();
    	int sizeZ = getSizeZ();
        int hdir=1;
        int wdir=1;
        short[][] newData = new short[sizeY][sizeX*sizeZ];
        RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);
        for(int y=0; y<sizeY; ++y) {
        	int slice = y;
			getSlicePixels(CubeOrientation.DIR_Y, orient, sizeX, wdir, sizeZ, hdir, sizeY, slice, samplingOffset, newData[y], (Point3i[][])null, true);
        }
    	return newData;
    }
    
    /**
     * One output slice per x. Each slice is sizeY wide and sizeZ high and is sampled along DIR_X.
     */
    public short[][] getRotatedSagittalStack(CubeOrientation orient) {
    	int sizeX = getSizeX();
    	int sizeY = getSizeY();
    	int sizeZ = getSizeZ();
        int hdir=1;
        int wdir=1;
        short[][] newData = new short[sizeX][sizeY*sizeZ];
        RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);
        for(int x=0; x<sizeX; ++x) {
        	int slice = x;
			getSlicePixels(CubeOrientation.DIR_X, orient, sizeY, wdir, sizeZ, hdir, sizeX, slice, samplingOffset, newData[x], (Point3i[][])null, true);
        }
    	return newData;
    }

    public int getWindowValue() { return m_WindowWidth; }
    public int getLevelValue() { return m_WindowLevel; }

	public double getGammaValue() { return m_WindowGamma; }
	public void setGammaValue(double gamma) { m_WindowGamma = gamma; }
	/**
	 * Re-reads the configured gamma. Like setGammaValue, it changes nothing on screen until the
	 * next updateLookupTable call rebuilds the tables.
	 */
	public void setDefaultGamma() { m_WindowGamma = RxSettings.getGD(RxSettings.KEY_GD_CBVT_AUTOLEVEL_GAMMA,1.0); }

	/**
	 * Installs the caller's array itself as the grey table and rebuilds the RGB entries from it.
	 * m_RGBLookupTable must already exist (the constructor allocates it) and be at least as long
	 * as the array. Every entry, read as unsigned, must lie in 0..255, because java.awt.Color
	 * rejects components outside that range.
	 */
	public void setLookupTable(short[] lookuptable) {
		m_LookupTable = lookuptable;
		for(int i = 0; i < m_LookupTable.length; ++i) {
			int comp = (lookuptable[i] & 0xFFFF);
			Color color = new Color(comp, comp, comp);
			m_RGBLookupTable[i] = color.getRGB();
		}
	}

	/**
	 * Converts a width and centre into a min/max window. Both tables are allocated on first use,
	 * so the constructor call creates them. Example: width 2000, centre 1000 gives min 0, max
	 * 2000.
	 */
	public void updateLookupTable(int windowWidth, int windowCenter) {
		RxLogWriter.LOG.debug("VoxelCube::updateLookupTable ( windowWidth:"+windowWidth+",windowCenter:"+windowCenter);
		m_WindowWidth = windowWidth;
		m_WindowLevel = windowCenter;

		int max = 4096;
		double scale = 255.0/(max - 1);

		if(m_LookupTable == null)
			m_LookupTable = new short[4096];

		if(m_RGBLookupTable == null)
			m_RGBLookupTable = new int[32768];

		// Integer halving drops odd widths: width 2001 around 1000 still yields 0..2000.
		updateLookupTable(m_WindowLevel-m_WindowWidth/2,m_WindowLevel+m_WindowWidth/2,m_WindowGamma);
	}

	/**
	 * Fills the grey table over the full 0..4095 output scale, then reduces each entry to 8 bits
	 * for display. Width and level are recomputed from the unclamped min and max, so they can
	 * differ from what calcLut16 actually used after its clamping.
	 */
	public void updateLookupTable(int min, int max, double gamma) {
		VoxelCube.calcLut16(m_LookupTable, 4095, true, min, max, gamma);
		m_WindowWidth = max - min;
		m_WindowLevel = min + (max - min) / 2;
		m_WindowGamma = gamma;
		for(int i = 0; i < 4096; ++i) {
			// Dividing by 16 maps the 12-bit output 0..4095 onto 0..255; 4095 / 16 truncates to
			// 255. calcLut16 never stores a negative value, so the mask keeps the value unchanged.
			m_LookupTable[i] = (short)(m_LookupTable[i] / 16);
			int comp = (m_LookupTable[i] & 0x00FF);
			Color color = new Color(comp, comp, comp);
			m_RGBLookupTable[i] = color.getRGB();
		}

		int white = Color.WHITE.getRGB();
		// The bound on the table length stops the fill at the end of the RGB table.
		for(int i = 4096; i < 32768 && i < m_RGBLookupTable.length; ++i) {
			m_RGBLookupTable[i] = white;
		}
	}

	/**
	 * Builds a gamma ramp from stored values to grey levels in lut[0..nMaxGray], so lut must hold
	 * at least nMaxGray + 1 entries. Values below nMinVal map to 0 and values above nMaxVal map to
	 * nMaxGray. With bStretch the window is spread over the whole 0..nMaxGray output. Example,
	 * stretch, 0..2000, gamma 1, nMaxGray 4095: coefficient 4095 / 2000 = 2.0475, so n = 1000
	 * gives 2048 (128 after the caller's divide by 16).
	 */
	public static void calcLut16(short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor) {
		int n = 0;

		// The clamps keep the window inside the table, keep the range at least 1 so the
		// coefficient never divides by zero, and replace a gamma that is near zero or negative
		// with 1.
		if(nMaxVal > nMaxGray)
			nMaxVal = nMaxGray;
		if(nMinVal >= nMaxVal)
			nMinVal = nMaxVal - 1;
		if(dGammaFactor < 0.0001)
			dGammaFactor = 1.0;

		// The exponent is the reciprocal of gamma, so gamma above 1 lifts mid-tones and gamma
		// below 1 darkens them.
		dGammaFactor = 1.0 /dGammaFactor;

		double dTempMax = (double) (nMaxVal - nMinVal);
		double dMin 	= (double) (nMinVal);
		double dMax 	= dTempMax;

		// Without stretch, dMin is nMinVal and the top of the ramp equals the range, so with gamma
		// 1 the output stays close to the input value (n - min + 0.5 + min).
		if(bStretch) {
			dMin = 0.0;
			dMax = nMaxGray;
		}

		// Chosen so the top of the window, (max - min)^exponent * dCoeff, lands exactly on dMax.
		double dCoeff = dMax / Math.pow(dTempMax,dGammaFactor);

		for(n=0; n <= nMaxGray;n++) {
			if(n < nMinVal) {
				lut[n] = 0;
			} else if(n >nMaxVal) { 
				lut[n] = (short)nMaxGray;
			} else {
				double val = (double)(n - nMinVal);
				val = (Math.pow(val, dGammaFactor) * dCoeff + 0.5);

				val += dMin;
				if	(val < 0.0) { 
					val = 0.0;
				} else if(val > nMaxGray) { 
					val = nMaxGray;
				}
				lut[n] = (short) val;
			}
		}
	}

	public boolean dataAvailable() { return getData() != null; }
	public short[] getLookupTable() { return m_LookupTable; }
	public int[] getRGBLookupTable() { return m_RGBLookupTable; }

	//************************************************************************************
	//******* methods for measuring
	public double[] getRectangularHU (RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
		// Samples a width by height grid whose first point is corner, stepping i along wDir and j
		// along hDir, and truncates each point to a voxel. A sample keeps its stored value only
		// when it is inside the volume, its z is above 0 and its in-slice index is above 0; every
		// other sample adds 0 but is still counted. Results are mean, min and max minus 1000.
		// Example: four samples of 1040, 1060, 1000 and 1100 give a mean of 1050, reported as HU
		// 50.
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		boolean first = true;
		double min = 0, max = 0;
		double huSum = 0;
		// The loops compare int counters against double sizes, so a width of 2.5 gives 3 columns.
		// A width or height of 0 leaves cnt at 0, and the mean becomes 0/0.0, which is NaN.
		for (int i=0; i<width; ++i) {
			for (int j=0; j<height; ++j) {
				RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				int x = (int)tmp.x;
				int y = (int)tmp.y;
				int z = (int)tmp.z;
				double val=0;
				if ((x>-1) && (x<xSz) && (y>-1) && (y<ySz) && (z>-1) && (z<zSz)) {
					int index = (x + y * xSz);
					if((z > 0) && (z < data.length) && (index > 0) && (index < data[z].length)) {
						val = data[z] [x + y * xSz];
					}
				} else {
					val = 0;
				}
				huSum += val;
				if (first) {
					min = val; 
					max = val;
					first = false;
				} else {
					if (val<min) min=val;
					if (val>max) max=val;
				}
				++cnt;
			}
		}
		double[] resArr = new double[3];
		// The fixed 1000 offset converts stored values to HU in every measurement method of this
		// class.
		resArr[0] = huSum/(double)cnt - 1000.0; // HU value
		resArr[1] = min - 1000.0; // min value
		resArr[2] = max - 1000.0; // max value
		return resArr;
	}
	
	/**
	 * Sample standard deviation around a caller-supplied mean, with n - 1 in the denominator, over
	 * the same grid and masks as getRectangularHU. The mean must be on the HU scale, since 1000 is
	 * subtracted from each value before the mean. Samples rejected by the masks add a deviation of
	 * 0, not -mean. Example: HU 40 and 60 around mean 50 give sqrt((100 + 100) / 1), about 14.14.
	 */
	public double getRectangularHUStd (RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height, double mean) {
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		double stdSum = 0;
		for (int i=0; i<width; ++i) {
			for (int j=0; j<height; ++j) {
				RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
				int x = (int)tmp.x;
				int y = (int)tmp.y;
				int z = (int)tmp.z;
				double val;
				
				// calc std
				if ((x>-1) && (x<xSz) && (y>-1) && (y<ySz) && (z>-1) && (z<zSz)) {
					int index = (x + y * xSz);
					if((z > 0) && (z < data.length) && (index > 0) && (index < data[z].length)) {
						val = data[z] [x + y * xSz] - 1000 - mean;
					}
					else val=0;
				}
				else val=0;
				stdSum += val * val;
				//cnt is numbers of pixels
				++cnt;
			}
		}		
	   // Fewer than two samples return 0 instead of dividing by zero.
	   return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;
	}	
	
	/**
	 * Works like getRectangularHU but keeps only grid points inside the ellipse inscribed in the
	 * width by height box, centred at (width / 2, height / 2). Example, 4 by 4: the point (0,2)
	 * gives 4/4 + 0 = 1 and is kept, while (0,0) gives 2 and is skipped.
	 */
	public double[] getEllipticalHU (RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height) {
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		double min=0, max=0;
		double huSum = 0;
		boolean first = true;
		double xDiv = 0.25 * width*width;
		double yDiv = 0.25 * height*height;
		double centerX = 0.5*width;
		double centerY = 0.5*height;
		for (int i=0; i<width; ++i) {
			for (int j=0; j<height; ++j) {
				double a = i - centerX;
				double b = j - centerY;
				if ((((a*a) / xDiv) + ((b*b) / yDiv)) <= 1) {
					RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
					int x = (int)tmp.x;
					int y = (int)tmp.y;
					int z = (int)tmp.z;
					double val=0;
					if ((x>-1) && (x<xSz) && (y>-1) && (y<ySz) && (z>-1) && (z<zSz)) {
						int index = (x + y * xSz);
						// Unlike the rectangular version, a null slice is also checked here, and
						// such a sample counts as 0.
						if((z > 0) && (z < data.length)&&(index > 0) &&( data[z] != null)&&(index <data[z].length)) {
							val = data[z] [x + y * xSz];
						}
					} else {
						val = 0;
					}
					huSum += val;
					if (first) {
						min = val; 
						max = val;
						first = false;
					} else {
						if (val<min) 
							min=val;
						if (val>max) 
							max=val;
					}
					// Only points inside the ellipse are counted. If none are, the mean is NaN and
					// min and max report -1000.
					++cnt;
				}
			}
		}
		double[] resArr = new double[3];
		resArr[0] = huSum/(double)cnt - 1000.0; // HU value
		resArr[1] = min - 1000.0; // min value
		resArr[2] = max - 1000.0; // max value
		
		return resArr;
		
	}
	
	/**
	 * Sample standard deviation over the elliptical mask, with the same HU mean convention and
	 * zero-deviation handling as getRectangularHUStd.
	 */
	public double getEllipticalHUStd (RxVector3 corner, RxVector3 wDir, RxVector3 hDir, double width, double height, double mean) {
		short[][] data = getData();
		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();

		int cnt = 0;
		double stdSum = 0;
		double xDiv = 0.25 * width*width;
		double yDiv = 0.25 * height*height;
		double centerX = 0.5*width;
		double centerY = 0.5*height;
		for (int i=0; i<width; ++i) {
			for (int j=0; j<height; ++j) {
				double a = i - centerX;
				double b = j - centerY;
				if ((((a*a) / xDiv) + ((b*b) / yDiv)) <= 1) {
					RxVector3 tmp = corner.add(hDir.scale(j)).add(wDir.scale(i));
					int x = (int)tmp.x;
					int y = (int)tmp.y;
					int z = (int)tmp.z;
					double val;
					
					if ((x>-1) && (x<xSz) && (y>-1) && (y<ySz) && (z>-1) && (z<zSz)) {
						int index = (x + y * xSz);
						if((z > 0) && (z < data.length) && (index > 0) && (index < data[z].length)) {
							val = data[z] [x + y * xSz] - 1000 - mean;
						}
						else val = 0;
					}
					else val = 0;
					stdSum += val * val;
					++cnt; // number of pixels
				}
			}
		}
	   return cnt > 1 ? Math.sqrt(stdSum / (cnt - 1)) : 0;		
	}	
	
	/**
	 * Measures a box spanned by wDir, hDir and dDir from corner, or the inscribed ellipsoid when
	 * spherical is set. Unlike the 2D methods, samples outside the volume are skipped and not
	 * counted. Returns mean, min and max on the HU scale plus the standard deviation, which is a
	 * spread and has no offset.
	 */
	public double[] getCubicalHU (Point3d corner, Vector3d wDir, Vector3d hDir, Vector3d dDir,
			double width, double height, double depth, boolean spherical) {
		final short[][] data = getData();
		final int xSz = getSizeX();
		final int ySz = getSizeY();
		final int zSz = getSizeZ();
		
		final double wdirx=wDir.x, wdiry=wDir.y, wdirz=wDir.z;
		final double hdirx=hDir.x, hdiry=hDir.y, hdirz=hDir.z;
		final double ddirx=dDir.x, ddiry=dDir.y, ddirz=dDir.z;
		final double cornerx=corner.x, cornery=corner.y, cornerz=corner.z;
		double xDiv = 0.25 * width*width;
		double yDiv = 0.25 * height*height;
		double zDiv = 0.25 * depth*depth;
		double centerX = 0.5*width, centerY = 0.5*height, centerZ = 0.5*depth;
		
		//multiprocessing with n CPUs
		int cpus = Runtime.getRuntime().availableProcessors();

		// One slot per thread for each partial result. Each thread writes only index t, and the
		// join below makes those writes visible before the merge reads them.
		final double cnts[] = new double[cpus];
		final double mins[] = new double[cpus];
		final double maxs[] = new double[cpus];
		final double huSums[] = new double[cpus];
		final double huSqSums[] = new double[cpus];

		Thread [] threads = new Thread[cpus];
		for (int cc=0; cc<cpus; ++cc) {
			// The width range is cut into one strip per processor, and the fractional starts are
			// kept. With width 10 on 4 processors the second strip samples i = 2.5, 3.5 and 4.5,
			// and the last strip ends exactly at width.
			final double startw = cc * width / cpus;
			final double endw = cc==cpus-1 ? width : (cc+1) * width / cpus;
			final int t = cc;
			threads[cc] = new Thread(new Runnable() {
		
				@Override
				public void run() {
				
					double cnt = 0.0;
					// A thread that finds no samples reports min 999999 and max 0. Those values
					// lose in the merge unless every strip is empty.
					double min = 999999.0, max = 0;
					double huSum = 0;
					double huSqSum = 0;

					for (double i=startw; i<endw; i+=1.0) {
						double idx = cornerx + wdirx*i;
						double idy = cornery + wdiry*i;
						double idz = cornerz + wdirz*i;
	
						for (double j=0; j<height; j+=1.0) {
							double jdx = idx + hdirx*j;
							double jdy = idy + hdiry*j;
							double jdz = idz + hdirz*j;
								
							for (double k=0; k<depth; k+=1) {
								if (spherical) {
									double a = i - centerX;
									double b = j - centerY;
									double c = k - centerZ;
									// Ellipsoid test in grid units relative to the box centre: the
									// normalised squared distances along all three axes must sum
									// to at most 1.
									if ((((a*a) / xDiv) + ((b*b) / yDiv) + ((c*c) / zDiv)) > 1) continue;
								}

								int x = (int)(jdx + ddirx*k);
								int y = (int)(jdy + ddiry*k);
								int z = (int)(jdz + ddirz*k);

								// Truncation toward zero turns small negative coordinates into 0,
								// so only coordinates at or below -1 fail this test on the low
								// side.
								if ((z<0) || (z>=zSz) || (y<0) || (y>=ySz) || (x<0) || (x>=xSz)) continue;
								
								double val = data [z] [x + y * xSz];
								huSum += val;
								huSqSum += val*val;
								if (val<min) min=val; else if (val>max) max=val;
									
								cnt+=1.0;
							}
						}
					}
					cnts[t] = cnt;
					huSums[t] = huSum;
					huSqSums[t] = huSqSum;
					mins[t] = min;
					maxs[t] = max;
				}
			});
			threads[cc].start();
		}

		for (int cc=0; cc<cpus; ++cc)
			try {
				threads[cc].join();
			} catch (InterruptedException e1) {};
			
			
		double cnt = 0.0;
		double min = 999999.0, max = 0;
		double huSum = 0;
		double huSqSum = 0;
		
		// Sums, sums of squares and counts merge by addition, and min and max by comparison.
		for (int cc=0; cc<cpus; ++cc) {
			cnt += cnts[cc];
			huSum += huSums[cc];
			huSqSum += huSqSums[cc];
			if (mins[cc]<min) min = mins[cc];
			if (maxs[cc]>max) max = maxs[cc];
		}

		// One-pass sample variance (n * sum of squares - sum^2) / (n * (n - 1)). Example: 1040 and
		// 1060 give (2 * 2205200 - 4410000) / 2 = 200, so the deviation is about 14.14.
		double stddev = Math.sqrt((cnt * huSqSum - huSum * huSum) / (cnt * (cnt - 1.0)));
		
		double[] resArr = new double[4];
		resArr[0] = huSum / cnt - 1000.0; // HU value
		resArr[1] = min - 1000.0; // min value
		resArr[2] = max - 1000.0; // max value
		resArr[3] = stddev;
		return resArr;

	}
	
	public int getHUSumOfDisk (RxVector3 center, RxVector3 dir, double start, double stop) {
		short[][] data = getData();
		int xSz = getSizeX();

		// Number of points from start to stop at unit steps along dir, inclusive. Example: start
		// -2, stop 2 gives (int)4.5 + 1 = 5 points at offsets -2..2.
		int cnt = (int)(stop - start + 0.5) + 1;
		int huSum = 0;
		for (int i=0; i<cnt; ++i) {
			RxVector3 tmp = center.add(dir.scale(start + i));
			int x = (int)tmp.x;
			int y = (int)tmp.y;
			int z = (int)tmp.z;
			// There is no bounds check, so every point must lie inside the volume. The sum holds
			// stored values with no HU offset applied.
			huSum += data [z] [x + y * xSz];
		}
		return huSum;
	}

	public int getHUStdSumOfDisk (RxVector3 center, RxVector3 dir, double start, double stop, double mean) {
		short[][] data = getData();
		int xSz = getSizeX();

		// Uses the same point count as getHUSumOfDisk so that the two results describe the same
		// samples.
		int cnt = (int)(stop - start + 0.5) + 1;
		int stdSum = 0;
		for (int i=0; i<cnt; ++i) {
			RxVector3 tmp = center.add(dir.scale(start + i));
			int x = (int)tmp.x;
			int y = (int)tmp.y;
			int z = (int)tmp.z;
			double val = data [z] [x + y * xSz] - 1000 - mean;
			// Compound assignment narrows to int, so each step drops the fraction of the running
			// total. The caller receives the raw sum and does any division.
			stdSum += (val * val);
		}
		return stdSum;
	}

	//************* get value under the cube's surface point
	public int getHU3x3(Point3d pnt, Object dir) {
		// Averages the 3 by 3 neighbourhood in the plane perpendicular to dir around the truncated
		// point and converts it to HU. Neighbours outside the volume or in a null slice contribute
		// 0 and are left out of the divisor. Example: six usable neighbours summing 6301 give 6301
		// / 6 = 1050, so 50 HU.
		int x = (int)pnt.x;
		int y = (int)pnt.y;
		int z = (int)pnt.z;
		int hu = 0;

		int xSz = getSizeX();
		int ySz = getSizeY();
		int zSz = getSizeZ();
		int xyreal = xSz * ySz;

		int[] values = new int[9];

		short[][] data = getData();
		// With no data, and likewise when no neighbour is usable, the method reports -1000 (stored
		// 0).
		if(data == null) return -1000;

		int i = 0, sum = 0;

		// dir is compared by reference, so only the DIR_X, DIR_Y and DIR_Z constants select a
		// plane; any other object gives -1000.
		if(dir == CubeOrientation.DIR_X) {
			if(x >= 0 && x < xSz) {
				for(int zi = -1; zi < 2; zi++) {
					for(int yi = 1; yi > -2; yi--) {
						int zc = z + zi;
						int yc = y + yi;
						if((zc >= 0) && (zc < zSz) && (yc >= 0) && (yc < ySz)) {
							if(data[zc] == null) {
								values[i] = 0;
							} else {
								values[i] = data[zc][x + yc * xSz];
								++sum;
							}
						} else {
							values[i] = 0;
						}
						++i;
					}
				}
			}
		}

		if(dir == CubeOrientation.DIR_Y) {
			if(y >= 0 && y < ySz) {
				for(int zi = -1; zi < 2; zi++) {
					for(int xi = 1; xi > -2; xi--) {
						int zc = z + zi;
						int xc = x + xi;
						if((zc >= 0) && (zc < zSz) && (xc >= 0) && (xc < xSz)) {
							if(data[zc] == null) {
								values[i] = 0;
							} else {
								values[i] = data[zc][xc + y * xSz];
								++sum;
							}
						} else {
							values[i] = 0;
						}
						++i;
					}
				}
			}
		}

		if(dir == CubeOrientation.DIR_Z) {
			if(z >= 0 && z < zSz) {
				for(int xi = -1; xi < 2; xi++) {
					for(int yi = 1; yi > -2; yi--) {
						int xc = x + xi;
						int yc = y + yi;
						if((xc >= 0) && (xc < xSz) && (yc >= 0) && (yc < ySz)) {
							if(data[z] == null) {
								values[i] = 0;
							} else {
								values[i] = data[z][xc + yc * xSz];
								++sum;
							}
						} else {
							values[i] = 0;
						}
						++i;
					}
				}
			}
		}

		if(sum != 0) {
			for(i = 0; i < values.length; ++i) {
				hu += values[i];
			}
			// Integer division truncates toward zero before the 1000 offset is removed.
			hu = hu/sum - 1000;
		} else {
			hu = -1000;
		}

		return hu;
	}

	/**
	 * Scratch vectors for getRowPixels: the clipped row end and its offsets from the row start.
	 * They are reused by every call on this cube rather than allocated for each row.
	 */
	RxVector3 p1 = new RxVector3();
	RxVector3 xv0 = new RxVector3();
	RxVector3 xv1 = new RxVector3();

	//************* get one row
	private void getRowPixelsAsPixel(short[] pixels, RxVector3 corner, RxVector3 unitWidthVec ,  int panThickness, int pixeloffset, boolean interp, int sizeX, int sizeXM1, int sizeY, int sizeYM1, int sizeZ, int sizeZM1, short[][] data) {

		// Computes one output pixel by taking panThickness samples from corner along unitWidthVec
		// and storing their weighted mean at pixels[pixeloffset]. count accumulates the weights,
		// not the number of samples.
		int count = 0;
		// The weights climb by 1 up to ht and then fall back to 1. For a thickness of 6 (ht 3) the
		// samples are weighted 1, 2, 3, 3, 2, 1, and count reaches 12 when all are in range.
		int ht = panThickness/2;
		try {
			int pixelSum = 0, pixesCount=0;

			if (interp) {
				 
				double rx = corner.x;
				double ry = corner.y;
				double rz = corner.z;
				double dx = unitWidthVec.x;
				double dy = unitWidthVec.y;
				double dz = unitWidthVec.z;

				int w=1;
				for (int i=panThickness; i>0; --i) {
					int xif = (int)rx;
					int yif = (int)ry;
					int zif = (int)rz;
					int zic = zif + 1;
					// Interpolation needs the next voxel along each axis, so positions must stay
					// below size - 1 and both slices zif and zif + 1 must exist.
					if (rx >= 0 && rx < sizeXM1 && ry >= 0 && ry < sizeYM1 && rz >= 0 && rz < sizeZM1 &&
							data[zif] != null  && data[zic] != null){

						int in = (int)StitchDialog.interpBIL(rx, ry, rz, sizeX,sizeY, data) & 0xFFFF;
						pixelSum += w * in;
						count+=w;
					}
					rx += dx;
					ry += dy;
					rz += dz;
					
					// weights ramp up towards the middle of the thickness and down again
					if (i>ht) {
						// Each weight is updated after its sample is used, so the first sample
						// always has weight 1.
						if (++w>ht) w=ht;
					}
					else
					{
						if (--w<1)	w=1;
					}
				}
				
				++pixesCount;
			} else {
				// fixed point with 19 fractional bits
				int intdx = (int)(unitWidthVec.x * 524288.0);
				// The scale factor is 2^19, and >> 19 floors toward negative infinity. A
				// coordinate of -0.5 becomes -1 and is rejected instead of snapping to 0.
				// Coordinates must stay below 4096 to fit an int at this precision.
				int intdy = (int)(unitWidthVec.y * 524288.0);
				int intdz = (int)(unitWidthVec.z * 524288.0);
				int intrx = (int)(corner.x * 524288.0);
				int intry = (int)(corner.y * 524288.0);
				int intrz = (int)(corner.z * 524288.0);
				int w=1;
				
				for (int i=panThickness; i>0; --i) {
					int oz = intrz >> 19;
					int ox = intrx >> 19;
					int oy = intry >> 19;

					// Here oz is checked against data.length rather than sizeZ, and null slices
					// are skipped.
					if ((oz >= 0) && (oz < data.length) && (oy >= 0) && (ox >= 0) && (oy < sizeY) &&
							(ox < sizeX) && (data[oz] != null)){
						int in = (int)data[oz][oy * sizeX + ox];
						pixelSum += w*(in&0xFFFF);
						count+=w;
					}
					intrx += intdx;
					intry += intdy;
					intrz += intdz;
					
					// weights ramp up towards the middle of the thickness and down again
					if (i>ht) {
						if (++w>ht) w=ht;
					} else {
						if (--w<1)	w=1;
					}
					
				}
				
				++pixesCount;
								
			}
						
			// With count 0 this writes 0, and with count 1 the sum already equals the single
			// weight-1 sample, so no division is needed.
			if(count < 2)
				pixels[pixeloffset] = (short)pixelSum;
			else
				pixels[pixeloffset] = (short)(pixelSum/count);
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			// An index failure logs the exception and leaves this pixel unwritten.
			RxLogWriter.LOG.catching(ex);
		}
	}

	private void getRowPixelsAsPixel(int[] pixels, RxVector3 corner, RxVector3 widthVec, int width, int pixeloffset, boolean interp, int sizeX, int sizeY, int sizeZ, short[][] data) {
		// Adds a row of width samples into pixels[pixeloffset - width .. pixeloffset - 1] instead
		// of overwriting them, so the caller must pre-clear the buffer unless it wants
		// accumulation. Example: width 4 and pixeloffset 4 fill indices 0..3.
		try {
			if (interp) {
				double rx = corner.x;
				double ry = corner.y;
				double rz = corner.z;
				double dx = widthVec.x;
				double dy = widthVec.y;
				double dz = widthVec.z;
				for (int i=width; i>0; --i) {
					double in = StitchDialog.interpBIL(rx, ry, rz, sizeX, sizeY, data);
					// Negative interpolation results are not added.
					if (in >= 0)
						pixels[pixeloffset-i] += (int)in;
					rx += dx;
					ry += dy;
					rz += dz;
				}
			} else {
				// fixed point with 19 fractional bits
				int intdx = (int)(widthVec.x * 524288.0);
				// Same 19-bit fixed-point walk as the thick-pixel variant. Here only the bounds
				// are tested, with no null-slice check.
				int intdy = (int)(widthVec.y * 524288.0);
				int intdz = (int)(widthVec.z * 524288.0);
				int intrx = (int)(corner.x * 524288.0);
				int intry = (int)(corner.y * 524288.0);
				int intrz = (int)(corner.z * 524288.0);
				for (int i=width; i>0; --i) {
					int oz = intrz >> 19;
					int ox = intrx >> 19;
					int oy = intry >> 19;
					if ((oz >= 0) && (oz < sizeZ) && (oy >= 0) && (ox >= 0) && (oy < sizeY) && (ox < sizeX)){
						pixels[pixeloffset-i] += (int)data[oz][oy * sizeX + ox]&0xFFFF;
					}

					intrx += intdx;
					intry += intdy;
					intrz += intdz;
				}
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			RxLogWriter.LOG.catching(ex);
		}
	}

	public void getSlicePixelsAsColumn(short[] pixels, int panThickness, int h, RxVector3 corner, RxVector3 unitWidthVec, RxVector3 unitHeightVec , int widthPos, int panWidth, boolean interp) {
		getSlicePixelsAsColumn(pixels, panThickness, h, corner, unitWidthVec, unitHeightVec, widthPos, panWidth, interp, null);
	}

	public void getSlicePixelsAsColumn(short[] pixels, int panThickness, int h, RxVector3 corner, RxVector3 unitWidthVec, RxVector3 unitHeightVec ,  int widthPos, int panWidth, boolean interp, SimpleStoppable stop) {
		// Fills column widthPos of a row-major image panWidth wide, one thick pixel per row for h
		// rows. The start moves by unitHeightVec each row. A copy of corner is advanced, so the
		// caller's vector is unchanged. The loop ends early once a non-null stop no longer reports
		// isRun. The raw image is read without null checks, so data must be present.
		long diff0 = System.nanoTime();

		final RxVector3 tuc = new RxVector3();
		tuc.x = corner.x;
		tuc.y = corner.y;
		tuc.z = corner.z;
		int pixeloffset = widthPos; 

		int sizeX = m_CImage.getRawImage().getWidth();
		int sizeXM1 = sizeX - 1;
		int sizeY = m_CImage.getRawImage().getHeight();
		int sizeYM1 = sizeY - 1;
		final int sizeZ = m_CImage.getRawImage().getNumFrames();
		int sizeZM1 = sizeZ - 1;
		short[][] data = m_CImage.getRawImage().getData16();
		// The stop flag is checked once per row, so a cancel takes effect only after the current
		// thick pixel has been computed.
		for (int y=0; y<h && (stop==null || stop.isRun()); ++y) {
			getRowPixelsAsPixel(pixels, tuc,  unitWidthVec, panThickness, pixeloffset , interp, sizeX, sizeXM1, sizeY, sizeYM1, sizeZ, sizeZM1, data);
			tuc.x += unitHeightVec.x;
			tuc.y += unitHeightVec.y;
			tuc.z += unitHeightVec.z;
			pixeloffset += panWidth;
		}
		diff0 = System.nanoTime() - diff0;
	}

	//************* get panoramic pixels
	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp, short pixels[]) {
		// Delegates with render mode 0 and the shared SimpleStoppable instance.
		return getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness, interp, 0, 0, pixels, SimpleStoppable.instance());
	}
	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp, int renderMode, int renderModeParam1, short pixels[]) {
		return getPanoramicPixels(panPnts, rawPnts, minZ, maxZ, thickness, interp, renderMode, renderModeParam1, pixels, SimpleStoppable.instance());
	}
	public short[] getPanoramicPixels(ArrayList<RxVector3[]> panPnts, boolean rawPnts, int minZ, int maxZ, int thickness, boolean interp, int renderMode, int renderModeParam1, short pixels[], final SimpleStoppable stop) {

		long startTime = System.currentTimeMillis();

		// Each entry of panPnts becomes one output column: entry 0 is the curve point, and entries
		// 1 and 2 give the width and height directions. The output is row-major, panWidth wide and
		// maxZ - minZ high, and pixels must hold at least that many entries.
		final int panWidth = panPnts.size();
		int height = maxZ - minZ;

		// panPnts.get(0) is read here, so an empty list fails with IndexOutOfBoundsException
		// before any thread starts.
		String str = String.format("VoxelCube.getPanoramicPixels: panPnts:%d corner:[%.2f,%.2f,%.2f], panThickness:%d px, minZ:%d, maxZ:%d, interp: %d \n",
				panPnts.size(),
				panPnts.get(0)[0].x, panPnts.get(0)[0].y, panPnts.get(0)[0].z, thickness, minZ, maxZ, interp?1:0);

		//multiprocessing with n CPUs
		int CPUcount = Runtime.getRuntime().availableProcessors();
		// Columns are split evenly, and the last thread takes the remainder. Example: 500 points
		// on 8 processors gives 62 each, with the last thread covering 434..499. With fewer points
		// than processors, only the last thread gets work. Threads write disjoint columns, so no
		// pixel is written twice.
		int pointsteps = panWidth / CPUcount;
		Thread [] threads = new Thread[CPUcount];
		for (int cpu=0; cpu<CPUcount; ++cpu) {
			final int startp = cpu * pointsteps;
			final int stopp = cpu==CPUcount-1 ? panWidth : startp + pointsteps;

			threads[cpu] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						RxVector3 corner = new RxVector3();
						RxVector3 uw = new RxVector3();
						RxVector3 uh = new RxVector3();
						RxVector3 origc = new RxVector3();
						
						for (int i=startp; i<stopp && (stop==null || stop.isRun()); ++i) {
							RxVector3[] pntVec = panPnts.get(i);
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];
							// With raw points, entries 1 and 2 are positions; they become unit
							// directions from the curve point.
							if (rawPnts) {
								uw = uw.sub(corner);
								uw = uw.scale(1.0/uw.len());
								uh = uh.sub(corner);
								uh = uh.scale(1.0/uh.len());
							}
							// Stepping back half the thickness centres the thick samples on the
							// curve point. The step along the height direction makes row 0 start
							// at minZ.
							corner = corner.add(uw.scale(-0.5*thickness)); // move by thickness
							corner = corner.add(uh.scale(minZ)); // move by min Z
							origc.x = corner.x;
							origc.y = corner.y;
							origc.z = corner.z;
					
							// Nearest-voxel fixed-point sampling is used only for thick,
							// non-interpolated requests. Everything else, including interp false
							// with a thickness of 1 or less, is interpolated with at least one
							// sample.
							if (!interp && thickness>1) {
								getSlicePixelsAsColumn(pixels, thickness, height, corner,uw,uh, i, panWidth, interp, stop);
							} else {
								getSlicePixelsAsColumn(pixels, thickness>0?thickness:1, height, corner,uw,uh, i, panWidth, true, stop);
							}
						}
					}
					catch(Exception ex) {
						RxLogWriter.LOG.catching(ex);
					}

					if (stop.isStopped()) {
						RxLogWriter.LOG.debug(" \n VoxelCube::getPanoramicPixels() -- canceled! \n");
					}
				}
			});
			threads[cpu].start();
		}

		for (int cpu =0; cpu<CPUcount; ++cpu)
			try {
				threads[cpu].join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.debug(e);
			}
		
		// The size is reported in megabytes, at two bytes per pixel.
		double sizeMBytes = (double)(pixels.length*2) / (1024*1024);
		long elapsedTime = (long)((System.currentTimeMillis() - startTime)/1000.0);
		System.out.format("%s.  Done in %d sec, size: %.2f MB  pixels[%d] \n", str,elapsedTime, sizeMBytes,pixels.length);
		return pixels;
	} 

	public void getSlicePixels(Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice, RxVector3 offset, int[] pixels, boolean interp, boolean add) {
		// Places the slice in volume space. Starting from the orientation centre, it backs off
		// half of w along the width vector, half of h along the height vector and half of d along
		// the base vector, then moves slice steps along the base vector and adds offset. Example:
		// w = h = d = 400 and slice 200 gives centre - 200 uw - 200 uh, the top-left corner of the
		// middle slice.
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

		// A wdir or hdir of -1 flips the slice horizontally or vertically, because the start
		// corner and the step direction both follow the flipped vector.
		uw = uw.scale(wdir);
		uh = uh.scale(hdir);
		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		
		uc = uc.add(uw.scale(w*-0.5)).add(uh.scale(h*-0.5)).add(ud.scale(d*-0.5));
		uc = uc.add(ud.scale(slice)).add(offset);

		getSlicePixels(pixels, w, h, uc, uw, uh, interp, add);
	}

	public void getSlicePixels(Object dir, CubeOrientation orient, int w, int wdir, int h, int hdir, int d, int slice, RxVector3 offset, short[] pixels, Point3i[][] points,boolean interp) {
		// Same slice placement as the int[] overload, but written into a short[] through the
		// clipped row sampler.
		Vector3d uwv = orient.getWidthVec(dir);
		Vector3d uhv = orient.getHeightVec(dir);
		Vector3d udv = orient.getBaseVec(dir);
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);

		uw = uw.scale(wdir);
		uh = uh.scale(hdir);

		RxVector3 uc = new RxVector3(orient.getCenter(dir));
		uc = uc.add(uw.scale(w*-0.5)).add(uh.scale(h*-0.5)).add(ud.scale(d*-0.5));
		uc = uc.add(ud.scale(slice)).add(offset);

		getSlicePixels(pixels, w, h, uc, uw, uh, interp);
	}

	public void getSlicePixels(int[] pixels, int w, int h, RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp, boolean add) {
		RxVector3 addscale1 = new RxVector3();

		// Accumulates a w by h slice into pixels. Each row is added through the int[] row sampler,
		// which adds to the existing values rather than overwriting them.
		int sizeX = m_CImage.getRawImage().getWidth();
		int sizeY = m_CImage.getRawImage().getHeight();
		int sizeZ = m_CImage.getRawImage().getNumFrames();
		short[][] data = m_CImage.getRawImage().getData16();

		// shift the start point by half a voxel
		addscale1.x = uc.x - 0.5;
		// The start is shifted by half a voxel on each axis to align with voxel centres.
		addscale1.y = uc.y - 0.5;
		addscale1.z = uc.z - 0.5;

		// The row sampler writes just below its offset, so starting at w and stepping by w puts
		// row y at y * w .. y * w + w - 1.
		int pixeloffset = w; 

		for (int y=0; y<h; ++y) {	
			getRowPixelsAsPixel(pixels, addscale1,  uw, w, pixeloffset , interp, sizeX, sizeY, sizeZ, data);
			addscale1.x += uh.x;
			addscale1.y += uh.y;
			addscale1.z += uh.z;
			pixeloffset += w;
		}
	}

	public void getSlicePixels(short[] pixels, int w, int h, RxVector3 uc, RxVector3 uw, RxVector3 uh, boolean interp) {
		// The upper bounds stay just under size - 1 + 1, so truncating any clipped coordinate
		// yields at most the last voxel index.
		Clip3D clip = new Clip3D(0.0, getSizeX()-0.999999, 0.0, getSizeY()-0.999999, 0.0, getSizeZ()-0.999999);

		RxVector3 addscale2 = new RxVector3();
		for (int y=0; y<h; ++y) {
			// Each row start is computed from uc directly rather than accumulated, so rounding
			// errors do not build up over the rows.
			addscale2.x = uc.x + uh.x * y;
			addscale2.y = uc.y + uh.y * y;
			addscale2.z = uc.z + uh.z * y;
			getRowPixels(clip, pixels, addscale2, uw, y, w, interp);
		}
	}

	//******* get pixels along a line in image
	private void getRowPixels(Clip3D clip, short[] rowPixels, RxVector3 start, RxVector3 step, int y, int w, boolean interp) {
		// Writes the part of one row that lies inside the volume into rowPixels[y * w + x0 ..].
		// Pixels before x0, after x1, or in a row that misses the volume entirely are left
		// unchanged.
		double wm1 = w - 1;
		p1.x = start.x + step.x * wm1;
		p1.y = start.y + step.y * wm1;
		p1.z = start.z + step.z * wm1;
		// The row is clipped from its first sample to its last sample, start + step * (w - 1). A
		// null result means the row never enters the volume.
		RxVector3[] v = clip.clip(start, p1);

		if (v==null) {
			return;
		}

		double dl =step.len();

		xv0.x = v[0].x - start.x;
		xv0.y = v[0].y - start.y;
		xv0.z = v[0].z - start.z;

		// Distances to the clipped points become sample indices: round up at entry, round down at
		// exit, so only samples inside the clip box are used. Example: unit step with entry at 2.3
		// and exit at 7.8 gives x0 = 3, x1 = 7, n = 5.
		int x0 = (int)Math.ceil(xv0.len()/dl);

		xv1.x = v[1].x - start.x;
		xv1.y = v[1].y - start.y;
		xv1.z = v[1].z - start.z;

		int x1 = (int)Math.floor(xv1.len()/dl);

		int n = x1 - x0 + 1;

		double rx = start.x + step.x * x0;
		double ry = start.y + step.y * x0;
		double rz = start.z + step.z * x0;
		final double dx =step.x;
		final double dy =step.y;
		final double dz =step.z;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short[][] data = getData();
		int x = y*w + x0;
		try {
			if (interp) {
				int i=n;
				while (--i >= 0) {
					int noxif = (int)rx;
					int noyif = (int)ry;
					int nozif = (int)rz;
					int noxic = noxif + 1;
					int noyic = noyif + 1;
					int nozic = nozif + 1;
					// Trilinear interpolation needs the upper neighbour on each axis. When one
					// would fall outside, nothing is written for that sample.
					if (noxic < sizeX && noyic < sizeY && nozic < sizeZ) {
						double xd = rx-noxif;
						double yd = ry-noyif;
						double zd = rz-nozif;
						int cxslnoyif = sizeX*noyif;
						int cxslnoyic = cxslnoyif + sizeX;
						double omzd = 1.0-zd;
						double omyd = 1.0-yd;
						// Blends along z, then y, for the lower and upper x columns, then across x
						// below. Example: w1 = 1000, w2 = 1100, xd = 0.25 gives 1025.0, and + 0.5
						// rounds to 1025.
						double w1 = ( data[nozif][cxslnoyif + noxif] * omzd +
								data[nozic][cxslnoyif + noxif] * zd)
								* omyd + (data[nozif][cxslnoyic + noxif] * omzd +
										data[nozic][cxslnoyic + noxif] * zd)
										* yd;
						double w2 = ( data[nozif][cxslnoyif + noxic] * omzd +
								data[nozic][cxslnoyif + noxic] * zd)
								* omyd + (data[nozif][cxslnoyic + noxic] * omzd +
										data[nozic][cxslnoyic + noxic] * zd)
										* yd;
						rowPixels[x++] = (short)(w1 * (1.0-xd) + w2 * xd + 0.5);
					}
					rx += dx;
					ry += dy;
					rz += dz;
				}
			} else {
				// fixed point with 18 fractional bits
				int intdx = (int)(dx * 262144.0);
				// 18 fractional bits (scale 2^18) keep coordinates up to 8191 within int range.
				int intdy = (int)(dy * 262144.0);
				int intdz = (int)(dz * 262144.0);
				int intrx = (int)(rx * 262144.0);
				int intry = (int)(ry * 262144.0);
				int intrz = (int)(rz * 262144.0);
				int i=n;
				while (--i >= 0) {
					// The clip has already bounded every position, so this nearest-voxel lookup
					// uses no per-sample test.
					rowPixels[x++] = data[intrz >> 18][(intrx >> 18) + (intry >> 18) * sizeX];
					intrx += intdx;
					intry += intdy;
					intrz += intdz;
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			RxLogWriter.LOG.catching(ex);
		}
	}

	// **************** rescale data enlarge / shrink size of a cube
	public void scaleData(double scale) {
		//set new Scale and scale the dimension X,Y and Z
		m_CImage.setDataScale(scale);

		// Resamples this volume in place by scale, and each new size is truncated: 400 * 0.5 gives
		// 200. The data scale is recorded first, and the raw image is replaced only after all
		// threads have joined, so every read comes from the old data.
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		final int newXSize = (int)(sizeX * scale);
		final int newYSize = (int)(sizeY * scale);
		final int newZSize = (int)(sizeZ * scale);
		final int sizeX0 = sizeX;
		final int sizeY0 = sizeY;
		final short[][] newData = new short[newZSize][newXSize*newYSize];
		final short[][] oldData = getData();

		//multiprocessing with n CPUs
		int CPUcount = Runtime.getRuntime().availableProcessors();
		// New z slices are split into top-down blocks, one per processor. Example: 100 slices on 4
		// processors gives [75,100), [50,75), [25,50), and the last thread takes everything down
		// to 0.
		int zstep = newZSize / CPUcount;
		Thread [] threads = new Thread[CPUcount];
		for (int cpu=0; cpu<CPUcount; ++cpu) {
			final int cpuhighzc = newZSize - cpu * zstep;
			final int cpulowzc = cpu==CPUcount-1 ? 0 : cpuhighzc - zstep;

			threads[cpu] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int z = cpuhighzc; --z >= cpulowzc; ) {
						// Output voxel (x,y,z) reads the source at (x/scale, y/scale, z/scale), so
						// a scale of 2 samples every half voxel.
						double sz = z/scale;
						for (int y = newYSize; --y >= 0; ) {
							double sy = y/scale;
							final int newYXSize = y * newXSize;
							for (int x = newXSize; --x >= 0; ) {
								double sx = x/scale;
								newData[z][newYXSize + x] = (short)StitchDialog.interpBIL(sx, sy, sz, sizeX0, sizeY0, oldData);
							}
						}
					}
				}
			});
			threads[cpu].start();
		}

		for (int cpu =0; cpu<CPUcount; ++cpu)
			try {
				threads[cpu].join();
			} catch (InterruptedException e) {};

			RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData, null);
			m_CImage.setRawImage(rawImage);
	}

	public CImage getScaledInstance(int factor, int interpolationType, CubeOrientation orient) {
		// Factors 1..4 rotate first. Factor 1 returns the rotated copy, and factors 2..4 then
		// block-average it. Other factors go through applyBinning on a copy that shares the
		// current raw data.
		if(factor == 1 || factor == 2 || factor == 3 || factor == 4) {
			CImage newi = getRotatedInstance(orient);
			if(factor == 1) return newi;

			// getDownSampledInstance reads through m_CImage, so the rotated image is swapped in
			// for that call and the original is restored before returning.
			CImage oldi = m_CImage;
			m_CImage = newi;
			newi = getDownSampledInstance(factor);

			m_CImage = oldi;
			return newi;
		}

		// The helper cube gets copies of the image info, parameters and attributes but the same
		// raw image object. Its grey table, already 4096 entries from its constructor, is
		// overwritten entry by entry from this one.
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());

		cube.m_CImage = cimage;
		if(cube.m_LookupTable == null) cube.m_LookupTable = new short[m_LookupTable.length];
		for(int n = 0; n < m_LookupTable.length; ++n) cube.m_LookupTable[n] = m_LookupTable[n];
		cube.applyBinning(orient, factor, interpolationType);
		return cube.m_CImage;
	}

	public CImage getScaledInstance(double scale) {
		// Same resampling as scaleData, but into a new cube with copied metadata, so this volume
		// is left unchanged. The result also gets an updated pixel size and new volume dimension
		// attributes.
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cimage.set3DViews(m_CImage.get3DViews());

		cube.m_CImage = cimage;
		if(cube.m_LookupTable == null) cube.m_LookupTable = new short[m_LookupTable.length];
		for(int n = 0; n < m_LookupTable.length; ++n) cube.m_LookupTable[n] = m_LookupTable[n];

		RxLogWriter.LOG.debug("*********** OLD SIZE: " + getSizeX() + " " + getSizeY() + " " + getSizeZ());

		final int sizeX = getSizeX();
		final int sizeY = getSizeY();
		final int sizeZ = getSizeZ();
		final int sizeXm1 = sizeX - 1;
		final int sizeYm1 = sizeY - 1;
		final int sizeZm1 = sizeZ - 1;
		final int newXSize = (int)(sizeX * scale);
		final int newYSize = (int)(sizeY * scale);
		final int newZSize = (int)(sizeZ * scale);
		final short[][] newData = new short[newZSize][newXSize*newYSize];
		final short[][] oldData = getData();

		//multiprocessing with n CPUs
		int CPUcount = Runtime.getRuntime().availableProcessors();
		int zstep = newZSize / CPUcount;
		Thread [] threads = new Thread[CPUcount];
		for (int cpu=0; cpu<CPUcount; ++cpu) {
			final int cpuhighzc = newZSize - cpu * zstep;
			final int cpulowzc = cpu==CPUcount-1 ? 0 : cpuhighzc - zstep;

			threads[cpu] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int z = cpuhighzc; --z >= cpulowzc; ) {
						double sz = z/scale;
						for (int y = newYSize; --y >= 0; ) {
							double sy = y/scale;
							final int newYXSize = y * newXSize;
							for (int x = newXSize; --x >= 0; ) {
								double sx = x/scale;
								newData[z][newYXSize + x] = (short)StitchDialog.interpBIL(sx, sy, sz, sizeX, sizeY, oldData);
							}
						}
					}
				}
			});
			threads[cpu].start();
		}

		for (int cpu =0; cpu<CPUcount; ++cpu)
			try {
				threads[cpu].join();
			} catch (InterruptedException e) {};

			RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData, null);
			cube.m_CImage.setRawImage(rawImage);

			RxLogWriter.LOG.debug("*********** NEW SIZE: " + newXSize + " " + newYSize + " " + newZSize);

			ImageInfo imageInfo = cube.m_CImage.getImageInfo();
			// The pixel size shrinks by the scale and is rounded to an int. Example: 200 at scale
			// 2 becomes 100.
			imageInfo.setPixelSize((int)(imageInfo.getPixelSize() / scale + 0.5));

			cube.m_CImage.replaceAttribute(CImage.AT_VOLUME_WIDTH, newXSize);
			cube.m_CImage.replaceAttribute(CImage.AT_VOLUME_HEIGHT, newYSize);
			cube.m_CImage.replaceAttribute(CImage.AT_VOLUME_FRAMES, newZSize);

			return cube.m_CImage;
	}

	public CImage getDownSampledInstance(int factor) {
		// Reduces the resolution in-plane by averaging factor by factor blocks within every
		// factor-th source slice (bz = z * factor). Neighbouring z slices are not averaged.
		// Example, factor 2: new (x,y) in slice z averages source (2x,2y), (2x+1,2y), (2x,2y+1)
		// and (2x+1,2y+1) of slice 2z.
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());
		cimage.set3DViews(m_CImage.get3DViews());

		cube.m_CImage = cimage;
		if(cube.m_LookupTable == null) cube.m_LookupTable = new short[m_LookupTable.length];
		for(int n = 0; n < m_LookupTable.length; ++n) cube.m_LookupTable[n] = m_LookupTable[n];

		// The new sizes are truncated, so trailing source rows, columns and slices that do not
		// fill a whole block are dropped.
		final double scale = 1. / factor;
		final int sizeX = getSizeX();
		final int sizeY = getSizeY();
		final int sizeZ = getSizeZ();
		final int newXSize = (int)(sizeX * scale);
		final int newYSize = (int)(sizeY * scale);
		final int newZSize = (int)(sizeZ * scale);
		final short[][] newData = new short[newZSize][newXSize*newYSize];
		final short[][] oldData = getData();

		for(int z = newZSize; --z >= 0; ) {
			final int bz = z * factor;
			for(int y = newYSize; --y >= 0; ) {
				final int smallYXSize = y * newXSize;
				final int bigYXSize = y*factor * sizeX;
				for(int x = newXSize; --x >= 0; ) {
					int newDataPos = smallYXSize + x;
					int oldDataPos = bigYXSize + x*factor;
					// Only factors 2, 3 and 4 have a case. Any other factor leaves the new data at
					// 0. The short sums are promoted to int, so they cannot overflow before the
					// division.
					switch(factor) {
						case 2:
							newData[z][newDataPos] = (short)((oldData[bz][oldDataPos] +
									oldData[bz][oldDataPos+1] +
									oldData[bz][oldDataPos+sizeX] +
									oldData[bz][oldDataPos+sizeX+1])
									/ 4);
							break;
						case 3:
							newData[z][newDataPos] = (short)((oldData[bz][oldDataPos] +
									oldData[bz][oldDataPos+1] +
									oldData[bz][oldDataPos+2] +
									oldData[bz][oldDataPos+sizeX] +
									oldData[bz][oldDataPos+sizeX+1] +
									oldData[bz][oldDataPos+sizeX+2] +
									oldData[bz][oldDataPos+sizeX+sizeX] +
									oldData[bz][oldDataPos+sizeX+sizeX+1] +
									oldData[bz][oldDataPos+sizeX+sizeX+2])
									/ 9);
							break;
						case 4:
							newData[z][newDataPos] = (short)((oldData[bz][oldDataPos] +
									oldData[bz][oldDataPos+1] +
									oldData[bz][oldDataPos+2] +
									oldData[bz][oldDataPos+3] +
									oldData[bz][oldDataPos+sizeX] +
									oldData[bz][oldDataPos+sizeX+1] +
									oldData[bz][oldDataPos+sizeX+2] +
									oldData[bz][oldDataPos+sizeX+3] +
									oldData[bz][oldDataPos+sizeX+sizeX] +
									oldData[bz][oldDataPos+sizeX+sizeX+1] +
									oldData[bz][oldDataPos+sizeX+sizeX+2] +
									oldData[bz][oldDataPos+sizeX+sizeX+3] +
									oldData[bz][oldDataPos+sizeX+sizeX+sizeX] +
									oldData[bz][oldDataPos+sizeX+sizeX+sizeX+1] +
									oldData[bz][oldDataPos+sizeX+sizeX+sizeX+2] +
									oldData[bz][oldDataPos+sizeX+sizeX+sizeX+3])
									/ 16);
							break;
					}
				}
			}
		}

		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData, null);
		cube.m_CImage.setRawImage(rawImage);

		ImageInfo imageInfo = cube.m_CImage.getImageInfo();
		// A voxel of the result covers factor source voxels per axis, so the pixel size is
		// multiplied by the factor.
		imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);

		return cube.m_CImage;
	}

	private void applyBinning(CubeOrientation orient, int factor, int interpolationType) {
		// Bins this cube's own volume: each z slice is resampled through the orientation, shrunk
		// in-plane by AffineTransformOp with the given interpolation type, and then groups of
		// factor shrunk slices are averaged into each output slice. The result replaces this
		// cube's raw image and multiplies its pixel size.
		double scale = 1. / factor;
		final int sizeX = getSizeX();
		final int sizeY = getSizeY();
		final int sizeZ = getSizeZ();
		final int newXSize = (int)(sizeX * scale);
		final int newYSize = (int)(sizeY * scale);
		final int newZSize = (int)(sizeZ * scale);
		final int i_newX = newXSize;
		final int i_newY = newYSize;

		// Every shrunk slice is kept until the averaging pass below, so memory grows with sizeZ.
		BufferedImage tmpImages[] = new BufferedImage[sizeZ];

		int wdir=1;
		int hdir=1;
		int zdir=1;

		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);
		AffineTransform atx = new AffineTransform();
		atx.setToScale(scale, scale);
		AffineTransformOp atop = new AffineTransformOp(atx, interpolationType);

		for(int z = 0; z < sizeZ; ++z) {
			// A 16-bit grey image lets the orientation sampler write straight into its backing
			// short array.
			BufferedImage image = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_USHORT_GRAY);
			short[] pixels = ImageTools.getArray16(image);
			int slice=z;
			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY, hdir, sizeZ, slice, samplingOffset, pixels, (Point3i[][])null, true);
			BufferedImage dst = ImageTools.createCompatibleImage(image, newXSize, newYSize);
			tmpImages[z] = atop.filter(image, dst);
		}

		short[] newData = new short[newXSize * newYSize * newZSize];
		// Output slice s reads shrunk slices i + z + offset with z = factor/2 + s * factor and
		// offset = -factor/2, that is s * factor .. s * factor + factor - 1. Example, factor 5:
		// slice 0 averages 0..4 and slice 1 averages 5..9.
		int z = factor/2;

		int frameSize = i_newX*i_newY;
		int n, i, v;
		int numLayer = factor;

		if(z < 1 && factor > 1) z = 1;
		int offset = -factor/2;
		short[][] arrs = new short[factor+1][];
		for(int slice = 0; slice < newZSize; ++slice) {
			for(i = 0; i < numLayer; ++i) {
				arrs[i] = ImageTools.getArray16(tmpImages[i + z + offset]);
			}

			for(n = 0; n < frameSize; ++n) {
				v = 0;

				for(i = 0; i < numLayer; ++i) {
					v += arrs[i][n];
				}

				// Integer division truncates the average.
				v = v/numLayer;
				newData[slice*frameSize + n] = (short)v;
			}

			//set src z position for the next frame
			z+=factor;
		}

		RawImage rawImage = new RawImage(newXSize, newYSize, newZSize, newData, null);
		m_CImage.setRawImage(rawImage);

		ImageInfo imageInfo = m_CImage.getImageInfo();
		imageInfo.setPixelSize(imageInfo.getPixelSize() * factor);
	}

	public CImage getRotatedInstance(CubeOrientation orient) {
		// Builds a copy whose metadata is duplicated and whose raw data starts shared, then
		// rotates only the copy, so this cube's data is unchanged. The min and max of the source
		// raw image are carried over.
		VoxelCube cube = new VoxelCube();
		CImage cimage = new CImage(new ImageInfo(m_CImage.getImageInfo()), null);
		cimage.setRawImage(m_CImage.getRawImage());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setAttributes(m_CImage.cloneAttributes());

		cube.m_CImage = cimage;
		if(cube.m_LookupTable == null) cube.m_LookupTable = new short[m_LookupTable.length];
		for(int n = 0; n < m_LookupTable.length; ++n) cube.m_LookupTable[n] = m_LookupTable[n];
		cube.rotateCube(cimage.getRawImage().getMinValue(), cimage.getRawImage().getMaxValue(), orient);
		return cube.m_CImage;
	}

	public void rotateCube(int min, int max, CubeOrientation orient) {
		// Resamples every z slice through the orientation, with interpolation, into a new volume
		// of the same size. All slices read from the current data, and the image is switched to
		// the new volume only after the loop, so later slices never read rotated data.
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int wdir=1;
		int hdir=1;

		short[][] newData = new short[sizeZ][sizeX*sizeY];
		RawImage rawImage = new RawImage(getSizeX(), getSizeY(), getSizeZ(), newData, null);
		rawImage.setMinValue(min);
		rawImage.setMaxValue(max);

		RxVector3 samplingOffset = new RxVector3(0.0, 0.0, 0.0);
		for(int z = 0; z < sizeZ; ++z) {
			int slice=z;
			getSlicePixels(CubeOrientation.DIR_Z, orient, sizeX, wdir, sizeY, hdir, sizeZ, slice, samplingOffset, newData[z], (Point3i[][])null, true);
		}

		m_CImage.setRawImage(rawImage);
	}

	public VolumePosition getVolumePos() {
		VolumePosition pos = new VolumePosition();

		// Without an image, the default-constructed position is returned.
		if(m_CImage == null) return pos;

		pos.pixelSize = getPixelSizeMM();
		pos.sizeX = getSizeX();
		pos.sizeY = getSizeY();
		pos.sizeZ = getSizeZ();

		ImageParam param = null;
		// Each parameter present is truncated to int and copied. A missing parameter leaves the
		// default field value.
		if((param = m_CImage.getImageParam(601)) != null) {
			pos.posX = (int)param.getDoubleValue();
		}

		if((param = m_CImage.getImageParam(602)) != null) {
			pos.posY = (int)param.getDoubleValue();
		}

		if((param = m_CImage.getImageParam(622)) != null) {
			pos.posZ = (int)param.getDoubleValue();
		}

		if((param = m_CImage.getImageParam(1004)) != null) {
			pos.jawShape = (int)param.getDoubleValue();
		}

		if((param = m_CImage.getImageParam(1005)) != null) {
			pos.jawSize = (int)param.getDoubleValue();
		}

		if((param = m_CImage.getImageParam(1000)) != null) {
			pos.program = (int)param.getDoubleValue();
		}

		return pos;
	}

	//************* maximum intensity projection
	public short [] getMIProjection(int[] threshold,int Zstart, int Zend) { 
		// Maximum intensity projection over slices Zstart .. Zend - 1. Only values strictly
		// between the two thresholds count. Pixels with no such value stay 0, and values of 0 or
		// below are never chosen.
		RxLogWriter.LOG.debug("getMIProjection - T=["+threshold[0]+", "+threshold[1]+"]   Z["+Zstart+","+Zend+"]");
		short[][] data = getData();
		if (data == null) return null;

		short val = 0;
		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();

		short [] mip = new short[sizeX*sizeY];
		// Zend is clamped to the slice count, while Zstart is used as given.
		if (Zend > sizeZ) Zend = sizeZ;
		for(int i=Zstart;i<Zend;i++) {
			for (int j=0;j<sizeX*sizeY;j++) {
				if (data[i][j]>threshold[0] && data[i][j]<threshold[1] && data[i][j] > mip[j]) {
					mip[j] = data[i][j];
				}
			}
		}
		return mip;
	}

	public short [] getMipOfMipProjection(int threshold) {
		short[][] data = getData();
		if (data == null) return null;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		// One value per slice: the largest value above the threshold, or 0 when none qualifies.
		short [] mip2 = new short[sizeZ];
		short val = 0;

		for(int i=0;i<sizeZ;i++) {
			for (int j=0;j<sizeX*sizeY;j++) {
				if (data[i][j]>threshold && data[i][j] > mip2[i]) {
					mip2[i] = data[i][j];
				}
			}
		}
		return mip2;
	}

	/**
	 * Counts per z slice the voxels that are above the threshold and above the
	 * maximum found so far in their column.
	 * 
	 * @param threshold
	 * @return counts, one per z slice
	 */
	public short [] getVerticalHist(int threshold) {
		// Because a column's running maximum only grows with z, a column adds to a slice's count
		// each time it reaches a new higher value. Example, threshold 500 and column values 600,
		// 800, 700, 900: slices 0, 1 and 3 are counted.
		short[][] data = getData();
		if (data == null) return null;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		int sizeXtsizeY = sizeX*sizeY;
		int [] mip = new int[sizeXtsizeY];
		short [] mipZCounts = new short[sizeZ];

		for(int i=0;i<sizeZ;i++) {
			for (int j=0;j<sizeXtsizeY;j++) {
				int d=(int)data[i][j];
				if (d>threshold  && d > mip[j]) {
					mip[j] = d;
					mipZCounts[i]++;
				}
			}
		}
		// ignore the first slice
		mipZCounts[0] = 0;
		// Slice 0 would count every column above the threshold, which would dominate the
		// histogram, so it is cleared.
		return mipZCounts;
	}

	public short [] getVerticalData(int threshold) {
		RxLogWriter.LOG.debug("getTeethLevel");
		// Same per-slice counting as getVerticalHist, but the running maximum is kept as short and
		// the count of slice 0 is kept.
		short[][] data = getData();
		if (data == null) return null;

		int sizeX = getSizeX();
		int sizeY = getSizeY();
		int sizeZ = getSizeZ();
		short [] mip = new short[sizeX*sizeY];
		short val = 0;
		
		short [] mipZCounts = new short[sizeZ];

		for(int i=0;i<sizeZ;i++) {
			for (int j=0;j<sizeX*sizeY;j++) {
				if (data[i][j]>threshold  && data[i][j] > mip[j]) {
					mip[j] = data[i][j];
					mipZCounts[i]++;
				}
			}
		}
		return mipZCounts;
	}
	
	public int[] getTeethRange() {
		// Return the teeth range with the default height of 100 mm
		final int PANORAMA_TEETH_HEIGHT = 100; // constant mm
		// Uses a total height of 100 mm, half on each side of the teeth level.
		return getTeethRange(PANORAMA_TEETH_HEIGHT);
	}
	
	public int[] getTeethRange(int teethHeightMM) {
		// calculates the relative position in the volumedata in z 
		// calculation is based on the physical position in mm
		// Range will be trimmed against the max. z size of the volume
		int low = 0;
		// Returns [low, high] slice bounds centred on the teeth level, spanning teethHeightMM / (2
		// * pixel size) slices each way and clamped to the detected data range. Example: 100 mm at
		// 0.25 mm is 200 slices, so level 300 gives [100, 500], clipped to [100, 380] when the
		// data range tops out at 380.
		int high = getSizeZ();

		int teethLevel = getTeethLevel();

		// A teeth level of 0 means no level was found, and the whole volume 0..sizeZ is returned.
		if( teethLevel == 0)
		{
			RxLogWriter.LOG.debug("can't find teethRange - teethLevel is 0");
			return new int[]{0, high};
		}

		int[] volumeDataLevel = getVolumeDataRange();
		int panoBottomLevel = volumeDataLevel[0];
		int panoTopLevel = volumeDataLevel[1];

		// The data range replaces a bound only when it lies strictly inside (0, sizeZ).
		if(panoBottomLevel > 0 && panoBottomLevel < high)
		{
			low = panoBottomLevel;
		}

		if(panoTopLevel > 0 && panoTopLevel < high)
		{
			high = panoTopLevel;
		}

		// A pixel size of 0 or below makes the half height 0, so the range collapses onto the
		// teeth level.
		final int panoramaHeight = (getPixelSizeMM() > 0 ) ? (int)((double)teethHeightMM/(2*getPixelSizeMM())) : 0;
		int  tLow = teethLevel - panoramaHeight;
		int  tHigh = teethLevel + panoramaHeight;

		RxLogWriter.LOG.debug("TeethLevel ["+tLow+","+tHigh+"]");
		// Each bound is clamped into [low, high], so even a teeth level outside the data range
		// gives a valid, possibly empty, range.
		tLow = Math.max(low,tLow);
		RxLogWriter.LOG.debug("TeethLevel ["+tLow+","+tHigh+"]");
		tLow = Math.min(high,tLow);
		RxLogWriter.LOG.debug("TeethLevel ["+tLow+","+tHigh+"]");
		tHigh = Math.max(low,tHigh);
		RxLogWriter.LOG.debug("TeethLevel ["+tLow+","+tHigh+"]");
		tHigh = Math.min(high,tHigh);
		RxLogWriter.LOG.debug("TeethLevel ["+tLow+","+tHigh+"]");

		RxLogWriter.LOG.debug("getTeethRange ["+tLow+","+tHigh+"]");
		RxLogWriter.LOG.debug("getTeethRange Pano["+m_panoBottomLevel+","+m_panoTopLevel+"]");
		return new int[]{tLow, tHigh};
	}
	
	public int getTeethLevel()
	{
		// The cached level is reused until setCImage resets it to -1.
		if( m_teethLevel > -1) {
			RxLogWriter.LOG.debug("already calculated: getTeethLevel() :"+m_teethLevel);

			RxLogWriter.LOG.debug(" Panorama Bottom Level: "+m_panoBottomLevel+" Panorama Top Level: "+m_panoTopLevel);	
			return m_teethLevel;
		}

		// The threshold is 150 above the bone coefficient. The mass point of the resulting
		// per-slice histogram becomes the teeth level.
		short[] histVerticalSlice = this.getVerticalHist(getTeethThresholdCoeff()[0] + 150);
		m_teethLevel = Histogram.getHistogramMassPoint(histVerticalSlice);

		RxLogWriter.LOG.debug("getTeethLevel() :"+m_teethLevel);
		return m_teethLevel;
	}

	public int[] getVolumeDataRange() {
		// Finds the lowest and highest slices whose vertical count exceeds 2 at threshold 500, and
		// caches them. The cache is used only while both values are above 0 and below sizeZ.
		final int EmptyThreshold = 2;

		if(( m_panoTopLevel > 0 && m_panoBottomLevel > 0) &&
				( m_panoBottomLevel < getSizeZ() && m_panoTopLevel < getSizeZ() )) {
			RxLogWriter.LOG.debug("getVolumeDataRange already calculated: Bottom:"+m_panoBottomLevel+" Top: "+m_panoTopLevel);
			return new int[] {m_panoBottomLevel, m_panoTopLevel};	  
		}

		short[] histVerticalSlice = this.getVerticalHist(500);

		int panoBottomLevel = 0;
		int panoTopLevel = histVerticalSlice.length -1;

		// Slice 0 always has a count of 0 here, so with any content the bottom is at least 1. With
		// no slice above 2 the bottom runs to the array length and the top to 0. Those values fail
		// the cache test, so the scan is repeated on later calls.
		while( panoBottomLevel < histVerticalSlice.length && histVerticalSlice[panoBottomLevel] <= EmptyThreshold)
		{
			++panoBottomLevel;
		}

		while( panoTopLevel > 0 && histVerticalSlice[panoTopLevel] <= EmptyThreshold )
		{
			--panoTopLevel;
		}

		RxLogWriter.LOG.debug(" getVolumeDataRange() Bottom Level: "+panoBottomLevel+" Panorama Top Level: "+panoTopLevel);	
		m_panoTopLevel = panoTopLevel;
		m_panoBottomLevel = panoBottomLevel;
		return new int[] { m_panoBottomLevel, m_panoTopLevel };
	}

	public int[] getTeethThresholdCoeff() {
		// Returns [c, c + 500], where c is cached once it has been computed.
		if(m_teethMassPointCoeff > 0)
			return new int[] { m_teethMassPointCoeff, m_teethMassPointCoeff+500 };

		// Bin 0 of the histogram is cleared before the mass point is taken, so it cannot pull the
		// mass point down.
		final int[] histCube = Histogram.getHistogram(getData(), 4095, 500, 2200);
		histCube[0] = 0; //without zero
		m_teethMassPointCoeff = Histogram.getHistogramMassPoint(histCube);
		// The mass point is multiplied by 3 and snapped. Below 1701 it becomes 1500; 3001..4000
		// becomes 3000; above 4000 becomes 3500; 1701..3000 is kept. Example: a mass point of 700
		// gives 2100 and the result [2100, 2600]. The result is always at least 1500, so the cache
		// test above succeeds on later calls.
		m_teethMassPointCoeff *= 3;
		if(m_teethMassPointCoeff < 1701)
			m_teethMassPointCoeff = 1500;
		else if(m_teethMassPointCoeff > 3000 && m_teethMassPointCoeff <4001)
			m_teethMassPointCoeff = 3000;
		else if(m_teethMassPointCoeff > 4000)
			m_teethMassPointCoeff = 3500;

		return new int[] { m_teethMassPointCoeff, m_teethMassPointCoeff+500 };
	}
	
	public static void saveVoxelCube(VoxelCube cube) {
		// Does nothing when the cube has no data.
		short[][] data = cube.getData();
		if(data != null) {
			int x = cube.getSizeX();
			int y = cube.getSizeY();
			int z = cube.getSizeZ();
			saveVoxelCube(data, x, y, z);
		}
		
	}

	public static String saveVoxelCube(short[][] data, int x, int y, int z) {
		String filename = new String();
		// The file goes into the working directory, named after the dimensions and a time stamp,
		// so separate dumps do not share a name.
		filename = String.format("dumpVoxelCube_%d_%d_%d_%s.bin", x, y, z, RxTimeTools.getTimeStamp());

		FileOutputStream fos = null;
		try {
			File file = new File(filename);
			// if file doesnt exists, then create it
			if(!file.exists()) {
				file.createNewFile();
			}

			fos = new FileOutputStream(file.getAbsoluteFile());

			for(int j = 0; j < data.length; ++j) {
				byte [] buf = new byte[data[j].length*2];
				for(int i = 0; i < data[j].length; ++i) {
					short val = data[j][i];
					// Each sample is written high byte first. Example: 1000 becomes the bytes 3
					// and 232. The file therefore has no header; the reader must know the
					// dimensions.
					byte b1 = (byte)(val >> 8);
					byte b2 = (byte)(val & 0x00FF);
					buf[i*2] = b1;
					buf[i*2+1] = b2;
				}
				fos.write(buf);
			}

			RxLogWriter.LOG.debug("voxelcube written to: " + file.getAbsolutePath());
			// Returns the absolute path on success and an empty string after an IOException.
			return file.getAbsolutePath();

		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}

		return new String();
	}

	public static short[][] loadVoxelCube(String filename, int x, int y, int z) {
		// Reads a file written by saveVoxelCube back into z slices of x * y samples. The
		// dimensions must match the ones used when saving, because the file carries none.
		short[][] data = new short [z][x*y];

		FileInputStream fis = null;
		try {
			File file = new File(filename);
			RxLogWriter.LOG.debug("voxelcube reading from: " + file.getAbsolutePath());

			fis = new FileInputStream(file.getAbsoluteFile());

			int vCount = 0;
			for(int j = 0; j < data.length; ++j) {

				// Each read fills the current slice from its start with as many samples as bytes
				// were returned.
				byte [] buf = new byte[x*y*2];

				// read data of length, return back the number of bytes that have been read
				int readedBytes = fis.read(buf);
				// Fewer than 2 bytes signals the end of the data, and slices not yet read stay 0.
				if(readedBytes < 2)
					return data;

				for (int i = 0; i < readedBytes; i+=2) {
					// The two bytes are rejoined high byte first. The cast to short restores the
					// same 16 bits that were written, including negative values.
					int val1 = (buf[i] & 0x00FF) << 8;
					int val2 = buf[i+1] & 0x00FF;
					short val = (short)(val1 | val2);
					data[j][i/2] = val;
					++vCount;
				}
			}
			RxLogWriter.LOG.debug("loaded " + vCount + " pixels");
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}

		// After an IOException, the partly filled array is still returned.
		return data;
	}

}
