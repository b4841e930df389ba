/*
 * Builds a synthetic 16-bit test volume of two solid boxes, writes a text report of its geometry
 * and expected landmarks, and saves the volume as a DICOM image. The constructor runs every step
 * in a fixed order: generateMandible sizes and fills the lower box, generateMaxilla sizes the
 * upper box and cuts a hole of the lower box's size into it, the two corners are placed,
 * generateVolume copies both boxes into data_, printParameters writes the report, saveImage writes
 * the DICOM file, and the landmarks are read back from the report. Each step reads dimensions and
 * corners that earlier steps stored in shared fields, so the order cannot change.
 */
package torrotor.surgery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import solmetra.types.CPatient;

public class SurgeryTestVolumeGenerator  
{	
	/**
	 * Edge length of one voxel in millimetres; every mm size is divided by it to get voxel counts,
	 * so it must be positive.
	 */
	private double voxelSize_in_mm_ = 0;		
	/**
	 * Volume size in voxels along x, y and z; data_ holds zs_ slices of xs_*ys_ voxels each.
	 */
	private int xs_ = -1;	
	private int ys_ = -1;
	private int zs_ = -1;

	/**
	 * Box sizes in millimetres, turned into the voxel counts below by truncating division, e.g.
	 * 100 mm at 0.5 mm voxels gives 200 voxels.
	 */
	double mandible_dim_x_mm_ = 100, mandible_dim_y_mm_ = 70, mandible_dim_z_mm_ = 50;
	double maxilla_dim_x_mm_ = 150,  maxilla_dim_y_mm_ = 150,  maxilla_dim_z_mm_ = 150;
	int mandible_dim_x_ = 0, mandible_dim_y_ = 0, mandible_dim_z_ = 0;
	int maxilla_dim_x_ = 0, maxilla_dim_y_ = 0, maxilla_dim_z_ = 0;
		
	/**
	 * Voxel arrays indexed [z][y*width + x], where width is that array's own x size: the upper
	 * box, the lower box and the full volume.
	 */
	short maxilla_data_[][], mandible_data_[][], data_[][];	
	/**
	 * Corners in voxels: the upper box and lower box inside the full volume, and the hole inside
	 * the upper box's own grid.
	 */
	Point3i maxillaCorner_, mandibleCorner_, mandibleInMaxillaCorner_;	
	
	public SurgeryTestVolumeGenerator(File fileName, int xs, int ys, int zs, double voxelSize, IRxApplication app)
	{		
		xs_ = xs;		
		ys_ = ys;
		zs_ = zs;
		voxelSize_in_mm_ = voxelSize;
						
		// The lower box must be sized first because generateMaxilla cuts a hole of mandible_dim_*
		// voxels.
		generateMandible();
		
		int x = 35;
		int y = 48;
		// x and y are fixed voxel counts while z is 90 mm; at 0.5 mm this gives (35,48,180), and
		// the 300x300x300 upper box holds the 200x140x100 hole.
		int z = (int) (90/voxelSize_in_mm_);
		mandibleInMaxillaCorner_ = new Point3i(x,y,z);
		
		generateMaxilla(mandible_data_, mandibleInMaxillaCorner_);
				
		// Centres the upper box in x and y, 10 slices in; a 400x400x450 volume at 0.5 mm gives
		// (50,50,10).
		x = (xs_ - maxilla_dim_x_)/2;  y = (ys_ - maxilla_dim_y_)/2; z = 10;
		maxillaCorner_ = new Point3i(x,y,z);
		
		// The upper box covers slices 10 to maxilla_dim_z_+9, so starting the lower box at
		// maxilla_dim_z_+30 leaves 20 empty slices; the example gives (100,130,330), ending at
		// slice 429 of 450.
		x = (xs_ - mandible_dim_x_)/2;  y = (ys_ - mandible_dim_y_)/2; z = maxilla_dim_z_ + 30;
		mandibleCorner_ = new Point3i(x,y,z);
		
		generateVolume(maxillaCorner_, mandibleCorner_);
		
		// Overwrites fileName with the report and returns its absolute path, which the last step
		// reads back.
		String file_name = printParameters(fileName);
		CPatient currentPatient = app.getCurrentPatient();
		
		// The DICOM file goes into the report's directory, not to fileName itself.
		saveImage(data_, currentPatient, fileName.getParent());
		
		readAccuracyTestLandmarksFromFile(file_name);
	}
		
	
	public double getVoxelSize_in_mm()
	{
		return voxelSize_in_mm_;
	}

	/**
	 * Wraps data in the platform's image types with 16-bit CBCT metadata and writes it as a DICOM
	 * file named from the volume and voxel sizes; a failure is logged, not thrown.
	 */
	private void saveImage(short[][] data, CPatient currentPatient, String file_path)
	{		
		// 1. Create romexis-specific 16-bit ImageInfo				
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setPatientID(currentPatient.getPerson().getPersonID());
		imageInfo.setImageType(CImage.TYPE_CBCT);
		imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
		imageInfo.setBitDepth(16);
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);
		  
		LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();
		ImageParam param = new ImageParam();
		param.setParamNumber(106);
		param.setDoubleValue(100);
		imageParams.add(param);
		  
		// Pixel size is stored in micrometres: 0.5 mm becomes 500.
		imageInfo.setPixelSize((int)(voxelSize_in_mm_*1000));
				 
		CImage cimage = new CImage(imageInfo, null);
		  
		// 2. Create 16-bit RawImage from the volume data
	    RawImage rawImage = new RawImage(xs_, ys_, zs_, data,  null);
		cimage.setRawImage(rawImage);
		// 3. Set image params		
		cimage.setImageParams(imageParams);		 

		// 4. Create romexis-specific DecodedImage
		CDecodedImage cdimage = new CDecodedImage(cimage);

		String dim = Integer.toString(xs_) + "x" + Integer.toString(ys_) + "x" + Integer.toString(zs_);
		
		// E.g. a 400x400x450 volume at 0.5 mm gives Surgery_test_volume_400x400x450_0.5.dcm.
		String fileName = file_path +  "/" + "Surgery_test_volume_" + dim + "_" + Double.toString(voxelSize_in_mm_) + ".dcm"; 
		
		try {			
			DcmImage.saveImage("ROMEXIS_TEST_IMAGE", currentPatient, cdimage, false, true, null, fileName, null, false, false, null, null, 0);
			RxLogWriter.LOG.error("IMAGE GENERATED");
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}			  
	}
		
	/**
	 * Allocates data_ with every voxel zero, then copies the upper box and then the lower box into
	 * it at their corners, mapping each box index y*dim_x+x to volume index y*xs_+x. The fit check
	 * only logs, so a box past the volume still fails during the copy with
	 * ArrayIndexOutOfBoundsException. Where boxes overlap, the lower box's values win because it
	 * is copied second; the constructor's corners keep them apart.
	 */
	private short[][] generateVolume(Point3i maxilla_corner, Point3i mandible_corner)
	{		
		if(maxilla_corner.x + maxilla_dim_x_ > xs_ || maxilla_corner.y + maxilla_dim_y_ > ys_ || maxilla_corner.z + maxilla_dim_z_ > zs_ || 
		   mandible_corner.x + mandible_dim_x_ > xs_ || mandible_corner.y + mandible_dim_y_ > ys_ || mandible_corner.z + mandible_dim_z_ > zs_)
		{
			RxLogWriter.LOG.error("Maxilla or mandible doesn't fit into the volume");
		}
		
		data_ = new short[zs_][xs_ * ys_];
		for(int z = maxilla_corner.z; z < maxilla_corner.z + maxilla_dim_z_; z++)
			for(int y = maxilla_corner.y; y < maxilla_corner.y + maxilla_dim_y_; y++)
				for(int x = maxilla_corner.x; x < maxilla_corner.x + maxilla_dim_x_; x++)
				{
					// Box indices subtract the box corner, so the corner voxel maps to index 0 of
					// slice 0 in the box.
					int offset = y*xs_+x;
					int offsetMaxilla = (y-maxilla_corner.y)* maxilla_dim_x_ + (x-maxilla_corner.x);
					data_[z][offset] = maxilla_data_[z - maxilla_corner.z][offsetMaxilla];
				}
		
		for(int z = mandible_corner.z; z < mandible_corner.z + mandible_dim_z_; z++)
			for(int y = mandible_corner.y; y < mandible_corner.y + mandible_dim_y_; y++)
				for(int x = mandible_corner.x; x < mandible_corner.x + mandible_dim_x_; x++)
				{
					int offset = y*xs_+x;					
					int offsetMaxilla = (y-mandible_corner.y) * mandible_dim_x_ + (x-mandible_corner.x);
					data_[z][offset] = mandible_data_[z - mandible_corner.z][offsetMaxilla];
				}
		
		return data_;
	}
				
	/**
	 * Sizes the upper box from its mm fields, fills it with 2000, then sets a hole of
	 * mandible_dim_* voxels at mandible_in_maxilla_corner to 0. The hole size comes from the
	 * fields, so generateMandible must have run first; a hole wider than the rest of a row wraps
	 * into the next row, and one reaching past the array throws.
	 */
	private short[][] generateMaxilla(short[][] mandible, Point3i mandible_in_maxilla_corner)
	{
	    maxilla_dim_x_ = (int) (maxilla_dim_x_mm_/voxelSize_in_mm_);
	    maxilla_dim_y_ = (int) (maxilla_dim_y_mm_/voxelSize_in_mm_);
		maxilla_dim_z_ = (int) (maxilla_dim_z_mm_/voxelSize_in_mm_);
		maxilla_data_ = new short[maxilla_dim_z_][maxilla_dim_x_ * maxilla_dim_y_];
		for(int z = 0; z<maxilla_dim_z_; z++)
		{
			for(int y = 0; y< maxilla_dim_y_; y++)
				for(int x = 0; x< maxilla_dim_x_; x++)
				{
					int offset = y * maxilla_dim_x_ + x;
					maxilla_data_[z][offset] = 2000;
				}
		}
		
		int first_x = mandible_in_maxilla_corner.x;
		int first_y = mandible_in_maxilla_corner.y;
		int first_z = mandible_in_maxilla_corner.z;
		
		for(int z = first_z; z < first_z + mandible_dim_z_ ; z++)
		{
			for(int y = first_y; y<first_y + mandible_dim_y_; y++)
				for(int x = first_x; x<first_x + mandible_dim_x_; x++)
			    {
					int offset = y * maxilla_dim_x_ + x;					
					maxilla_data_[z][offset] = 0;  
			    }
		}
		
		return maxilla_data_;
	}
	
	/**
	 * Sizes the lower box by truncating division of its mm fields by the voxel size and fills
	 * every voxel with 2000; 100x70x50 mm at 0.5 mm gives 200x140x100 voxels.
	 */
	private short[][] generateMandible()
	{
	    mandible_dim_x_ = (int) (mandible_dim_x_mm_/voxelSize_in_mm_);
	    mandible_dim_y_ = (int) (mandible_dim_y_mm_/voxelSize_in_mm_);
		mandible_dim_z_ = (int) (mandible_dim_z_mm_/voxelSize_in_mm_); 		
		mandible_data_ = new short[mandible_dim_z_][mandible_dim_x_ * mandible_dim_y_];
		for(int z = 0; z<mandible_dim_z_; z++)
		{
			for(int y = 0; y< mandible_dim_y_; y++)
				for(int x = 0; x< mandible_dim_x_; x++)
				{
					int offset = y * mandible_dim_x_ + x;
					mandible_data_[z][offset] = 2000;
				}
		}
		
		return mandible_data_;
	}
	
	
	/**
	 * Writes a plain-text report over the file at filename (created or truncated by PrintWriter):
	 * sizes in voxels and mm, box corners, one LM_ line per landmark from createTestLandmarks, and
	 * the expected translation from lower box to hole. If the file cannot be opened this is logged
	 * and the path is still returned.
	 */
	private String printParameters(File filename)
	{
		String dim = Integer.toString(xs_) + "x" + Integer.toString(ys_) + "x" + Integer.toString(xs_);
		String fileName = filename.getAbsolutePath();
		
		try {
			  PrintWriter writer = new PrintWriter(fileName, "UTF-8");
			  
			  writer.println("PATH: " + fileName);
			  writer.println("Voxel size: " + voxelSize_in_mm_ + " mm ");
			  writer.println("Volume size: " + xs_ + " x " + ys_ + " x " + zs_ + " voxels ");
			  writer.println("Volume size: " + xs_*voxelSize_in_mm_ + " x " + ys_*voxelSize_in_mm_ + " x " + zs_*voxelSize_in_mm_ + " mm ");			  
			  
			  writer.println("Lower cube size: " + mandible_dim_x_ + " x " + mandible_dim_y_ + " x " + mandible_dim_z_ + " voxels ");
			  writer.println("Lower cube size: " + (mandible_dim_x_*voxelSize_in_mm_) + " x " + (mandible_dim_y_*voxelSize_in_mm_) + " x " + (mandible_dim_z_*voxelSize_in_mm_) + " mm ");
			  writer.println("Lower cube corner: " + mandibleCorner_);
			  
			  writer.println("Upper cube size: " + maxilla_dim_x_ + " x " + maxilla_dim_y_ + " x " + maxilla_dim_z_ + " voxels ");
			  writer.println("Upper cube size: " + (maxilla_dim_x_*voxelSize_in_mm_) + " x " + (maxilla_dim_y_*voxelSize_in_mm_) + " x " + (maxilla_dim_z_*voxelSize_in_mm_) + " mm ");			  			  			  
			  writer.println("Upper cube corner: " + maxillaCorner_);
			  

			  ArrayList<TestLandmark> testLandmarks = createTestLandmarks();
			  for(TestLandmark p: testLandmarks)
			  {
				 // readAccuracyTestLandmarksFromFile parses exactly this layout, so both must
				 // change together.
				 writer.println("LM_ " + p.getType() + ": X=" + p.getPoint().x + " Y=" + p.getPoint().y + " Z=" + p.getPoint().z);
			  }			  
			  	
			  // expected translation between the hole in the upper cube and the lower cube
			  int xHole = mandibleInMaxillaCorner_.x + maxillaCorner_.x ; 
			  int yHole = mandibleInMaxillaCorner_.y + maxillaCorner_.y ;
			  // z is flipped to zs_ - z as in the landmark coordinates; in the 400x400x450, 0.5 mm
			  // example the hole is at (85,98,260) and the lower box at (100,130,120), giving
			  // -7.5, -16 and 70 mm.
			  int zHole = zs_ - (mandibleInMaxillaCorner_.z + maxillaCorner_.z );						
			  
			  int xMandible = mandibleCorner_.x;
			  int yMandible = mandibleCorner_.y;
			  int zMandible = zs_ - mandibleCorner_.z;  
			  
			  writer.println("---------------------------------------------------------------");
			  writer.println("TEST INPUT:");
			  writer.println("Left/Right: " + (xHole - xMandible) * voxelSize_in_mm_ + " mm");
			  writer.println("Back/Forw.: " + (yHole - yMandible) * voxelSize_in_mm_ + " mm");
			  writer.println("Up/Down: "    + (zHole - zMandible) * voxelSize_in_mm_ + " mm");			
			  // Both boxes are axis-aligned, so every rotation is written as zero.
			  writer.println("Pitch: " + (0.0) + " deg");
			  writer.println("Roll: " + (0.0) + " deg");
			  writer.println("Yaw: " + (0.0) + " deg");			  
			  writer.close();

			} catch (FileNotFoundException e) {
				RxLogWriter.LOG.catching(e);
			} catch (UnsupportedEncodingException e) {
				RxLogWriter.LOG.catching(e);
			}
		
		return fileName;
	}
		
	/**
	 * Parses every line containing LM_ into a TestLandmark, e.g. "LM_ 3: X=137.5 Y=25.0 Z=145.0".
	 * Any read or parse error is logged and the landmarks read up to that point are returned, so a
	 * missing file gives an empty list.
	 */
	public static ArrayList<TestLandmark> readAccuracyTestLandmarksFromFile(String file)
	{
		ArrayList<TestLandmark> points = new ArrayList<TestLandmark>();
		try {			
			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
			String line;
			
			while ((line = input.readLine())!=null)
			{
				if(line.contains("LM_"))
				{
					// +4 skips "LM_" and its following space, and the type ends at the first
					// colon; the -1 below drops the space before the next label.
					String stype = line.substring(line.indexOf("LM_") + 4, line.indexOf(":")); 
					int type = Integer.parseInt(stype);
					
					String x = line.substring(line.indexOf("X=") + 2, line.indexOf("Y=") - 1);
					String y = line.substring(line.indexOf("Y=") + 2, line.indexOf("Z=") - 1);
					String z = line.substring(line.indexOf("Z=") + 2, line.length());					

					Point3d p = new Point3d(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));										
					points.add(new TestLandmark(type, p));
				}
			}
			input.close();
			} catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
		}
		return points;
	}
	
	
	/**
	 * Places each landmark at a face, edge or inner point of one box by adding integer fractions
	 * of its voxel size to the box corner, then converts to mm with z flipped as (zs_ - z) * voxel
	 * size. Fractions divide before multiplying, so maxilla_dim_x_/4*3 is 225 for 300 voxels. With
	 * the upper box at (50,50,10), 300 voxels a side, 0.5 mm and zs_ 450, Orbitale lands at voxel
	 * (275,50,160), i.e. (137.5, 25, 145) mm.
	 */
	public ArrayList<TestLandmark> createTestLandmarks()
	{
		ArrayList<TestLandmark> landmarks = new ArrayList<TestLandmark>();
		
		Point3d p_in_mm;		
		// 3 - Orbitale (max)
		Point3i Or = new Point3i(maxillaCorner_);
		Or.x += maxilla_dim_x_/4*3;
		Or.z += maxilla_dim_z_/2;
		p_in_mm = new Point3d(Or.x* voxelSize_in_mm_, Or.y* voxelSize_in_mm_, (zs_ - Or.z)* voxelSize_in_mm_);		
		landmarks.add(new TestLandmark(3, p_in_mm));  
		
		// 4 - Porion (max)
		Point3i PoL = new Point3i(maxillaCorner_);
		PoL.x += maxilla_dim_x_;
		PoL.y += maxilla_dim_y_/2;
		PoL.z += maxilla_dim_z_/2;		
		p_in_mm = new Point3d(PoL.x* voxelSize_in_mm_, PoL.y* voxelSize_in_mm_, (zs_ - PoL.z)* voxelSize_in_mm_);		
		landmarks.add(new TestLandmark(4, p_in_mm));
		
		// 5 - Porion (max)
		Point3i PoR = new Point3i(maxillaCorner_);
		PoR.y += maxilla_dim_y_/2;
		PoR.z += maxilla_dim_z_/2;
		p_in_mm = new Point3d(PoR.x* voxelSize_in_mm_, PoR.y* voxelSize_in_mm_, (zs_ - PoR.z)* voxelSize_in_mm_);		
		landmarks.add(new TestLandmark(5, p_in_mm));				
		
		// 10 - subNasale
		Point3i ANS = new Point3i(maxillaCorner_);
		ANS.x += maxilla_dim_x_/2;
		ANS.z += maxilla_dim_z_/4 * 3;
		p_in_mm = new Point3d(ANS.x* voxelSize_in_mm_, ANS.y* voxelSize_in_mm_, (zs_ - ANS.z)* voxelSize_in_mm_);	
		landmarks.add(new TestLandmark(10, p_in_mm));	
		
		// 6 - Sella
		Point3i S = new Point3i(maxillaCorner_);
		S.x += maxilla_dim_x_/2;
		S.y += maxilla_dim_y_/2;
		S.z += maxilla_dim_z_/4;
		p_in_mm = new Point3d(S.x* voxelSize_in_mm_, S.y* voxelSize_in_mm_, (zs_ - S.z)* voxelSize_in_mm_);	
		landmarks.add(new TestLandmark(6, p_in_mm));	
		
		// 2 - Nasion
		Point3i N = new Point3i(maxillaCorner_);
		N.x += maxilla_dim_x_/2;
		N.z += maxilla_dim_z_/4;
		p_in_mm = new Point3d(N.x* voxelSize_in_mm_, N.y* voxelSize_in_mm_, (zs_ - N.z)* voxelSize_in_mm_);
		landmarks.add(new TestLandmark(2, p_in_mm));			
		
		// A-Point 
		Point3i A = new Point3i(maxillaCorner_);
		A.x += maxilla_dim_x_/2;
		// A-Point (type 7) and CUI (type 9) get the same position: mid x, the corner's y, and the
		// slice just past the upper box.
		A.z += maxilla_dim_z_;         
		p_in_mm = new Point3d(A.x* voxelSize_in_mm_, A.y* voxelSize_in_mm_, (zs_ - A.z)* voxelSize_in_mm_);
		landmarks.add(new TestLandmark(7, p_in_mm));
		
		// B-Point (mandible)
		Point3i B = new Point3i(mandibleCorner_);
		B.x += mandible_dim_x_/2;
		B.z += mandible_dim_z_/4 * 3;
		p_in_mm = new Point3d(B.x* voxelSize_in_mm_, B.y* voxelSize_in_mm_, (zs_ - B.z)* voxelSize_in_mm_);
		landmarks.add(new TestLandmark(8, p_in_mm));
		
		// CUI  		
		Point3i CUI = new Point3i(maxillaCorner_);
		CUI.x += maxilla_dim_x_/2;
		CUI.z += maxilla_dim_z_;  
		p_in_mm = new Point3d(CUI.x* voxelSize_in_mm_, CUI.y* voxelSize_in_mm_, (zs_ - CUI.z)* voxelSize_in_mm_);		
		landmarks.add(new TestLandmark(9, p_in_mm));  
		
		// Mandible CoL (Condylion left)
		Point3i CoL = new Point3i(mandibleCorner_);
		// Both condylion points sit on the lower box's far y face at its first slice, left at the
		// far x edge and right at the corner's x.
		CoL.x += 1*mandible_dim_x_;
		CoL.y += 1*mandible_dim_y_;
		p_in_mm = new Point3d(CoL.x* voxelSize_in_mm_, CoL.y* voxelSize_in_mm_, (zs_ - CoL.z)* voxelSize_in_mm_);
		landmarks.add(new TestLandmark(11, p_in_mm));
		
		// Mandible CoR (Condylion right)
		Point3i CoR = new Point3i(mandibleCorner_);
		CoR.y += 1*mandible_dim_y_;
		p_in_mm = new Point3d(CoR.x* voxelSize_in_mm_, CoR.y* voxelSize_in_mm_, (zs_ - CoR.z)* voxelSize_in_mm_);
		landmarks.add(new TestLandmark(12, p_in_mm));
		
		// BiOccR  
				Point3i OccR = new Point3i(mandibleCorner_);
				OccR.y += mandible_dim_y_;
				OccR.z += mandible_dim_z_/2;
				p_in_mm = new Point3d(OccR.x* voxelSize_in_mm_, OccR.y* voxelSize_in_mm_, (zs_ - OccR.z)* voxelSize_in_mm_);		
				landmarks.add(new TestLandmark(20, p_in_mm));  
				
		// Frontale  
				Point3i OccF = new Point3i(mandibleCorner_);
				OccF.x += mandible_dim_x_/2;				
				OccF.z += mandible_dim_z_/2;
				p_in_mm = new Point3d(OccF.x* voxelSize_in_mm_, OccF.y* voxelSize_in_mm_, (zs_ - OccF.z)* voxelSize_in_mm_);		
				landmarks.add(new TestLandmark(19, p_in_mm));  
				
		// BiOccL  
				Point3i OccL = new Point3i(mandibleCorner_);
				OccL.x += mandible_dim_x_;				
				OccL.y += mandible_dim_y_;
				OccL.z += mandible_dim_z_/2;
				p_in_mm = new Point3d(OccL.x* voxelSize_in_mm_, OccL.y* voxelSize_in_mm_, (zs_ - OccL.z)* voxelSize_in_mm_);		
				landmarks.add(new TestLandmark(18, p_in_mm));  
		
				
		// Po
				Point3i Po = new Point3i(mandibleCorner_);
				Po.x += mandible_dim_x_/2;
				Po.z += mandible_dim_z_;
				p_in_mm = new Point3d(Po.x* voxelSize_in_mm_, Po.y* voxelSize_in_mm_, (zs_ - Po.z)* voxelSize_in_mm_);		
				landmarks.add(new TestLandmark(21, p_in_mm));  
				
		return landmarks;
	}
	
	/**
	 * Pairs a landmark type number with its position in mm; both are set only in the constructor.
	 */
	public static class TestLandmark
	{
		private Point3d point_ = null;
		private int type_ ;
		
		public TestLandmark(int type, Point3d p)
		{
			type_ = type;
			point_ = p;
		}
		
		public Point3d getPoint()
		{
			return point_;
		}
		
		public int getType()
		{
			return type_;
		}
	}
	
	ArrayList<Point3d> corner_points_in_mm = new ArrayList<Point3d>();	
		
}
