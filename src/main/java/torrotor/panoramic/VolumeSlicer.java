package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.SimpleStoppable;
import torrotor.ui.StitchDialog;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;

/**
 * Extracts a panoramic slice from a volume. Each point of the panoramic curve gives one column
 * strip, and the points are split across one worker thread per available processor.
 */
public class VolumeSlicer {

	/**
	 * Volatile so that workers see a stop() made from another thread. Only stop() writes it, so
	 * once set it stays set for this instance and later calls return with nothing filled.
	 */
	private volatile boolean m_Stop = false;
	
	public void stop() {
		m_Stop  = true;
	}
	
	public boolean isStopped() {
		return m_Stop;
	}
			
	/**
	 * Fills params.m_SliceBuffer with maxZ-minZ rows of panWidth*thickness samples each. A failing
	 * worker is logged and the call still returns normally, with its columns left as they were.
	 */
	public void getPanoramicPixelsForRender(VolumeSlicerParams params) {
		
		VolumeSlicerOptions m_slicerOpts = params.m_slicerOpts;
		ArrayList<RxVector3[]> panPnts = params.m_panPnts;
		short [][] data = params.m_data;
		
		// Extract the parameters from m_slicerOpts
		int  panThickness = m_slicerOpts.m_Thickness;
		int  panWidth     = panPnts.size();
		int  minZ         = m_slicerOpts.m_MinZ;
		int  maxZ         = m_slicerOpts.m_MaxZ;
		int  height       = maxZ - minZ; 
		int  sizeX       = m_slicerOpts.m_SizeX;
		int  sizeY       = m_slicerOpts.m_SizeY;
		int  sizeZ       = m_slicerOpts.m_SizeZ;

		
			
		if(data==null) throw new RuntimeException("getPanoramicPixels2 - data is null");

		String str = String.format("getPanoramicPixelsForRender(params): panPnts:%d, panThickness:%d px, minZ:%d, maxZ:%d \n",
				panPnts.size(),panThickness,minZ,maxZ);
		
		long startTime = System.currentTimeMillis();

		// Reuse the slice buffer only if it has the required size
		if(params.m_SliceBuffer == null ||  params.m_SliceBuffer.length != height || params.m_SliceBuffer[0].length != panWidth*panThickness ) 
			params.m_SliceBuffer = new short[height][panWidth*panThickness];

		short [][] sliceBuffer = params.m_SliceBuffer;
				
		int CPUcount = Runtime.getRuntime().availableProcessors();
		// Integer split, and the last thread takes the remainder. For example, 10 points on 4 CPUs
		// gives [0,2), [2,4), [4,6) and [6,10). With fewer points than CPUs, only the last thread
		// gets work.
		int pointsteps = panWidth / CPUcount;
		Thread[] threads = new Thread[CPUcount];
		
		for(int cpu=0; cpu<CPUcount; cpu++) {
			
			final int startp = cpu*pointsteps;
			final int stopp = (cpu == CPUcount-1)?panWidth:(startp + pointsteps);
		
			threads[cpu] = new Thread (new Runnable() {
				@Override
				public void run() {
					
					try {
						
						RxVector3 corner = new RxVector3();
						RxVector3 uw     = new RxVector3();
						RxVector3 uh     = new RxVector3();
						
						int panPos = startp;

						// Each thread writes only the columns of its own points, so threads never
						// touch the same element and no locking is needed.
						for(int widthPos = startp; widthPos < stopp && !m_Stop; widthPos++) {

							RxVector3[] pntVec = panPnts.get(widthPos);

							// ************ Corner, UW, UH points in XYZ space
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];

							// Calculate the unit vectors for width and height XYZ
							
							uw = uw.sub(corner); // UW point to vector
							// Scaling to unit length makes each t step and each y step one volume
							// unit.
							uw = uw.scale( 1.0/uw.len()); // UW unit vector;

							uh = uh.sub(corner); // UH point to vector
							uh = uh.scale( 1.0/uh.len()); // UH unit vector;

							// Create new vector that is moved to slice center- slice in panorama width and
							// minZ in panorama height

							corner = corner.add( uw.scale(-0.5*panThickness)  ) ; // corner moved to the center of slice
							// Shifting by minZ along uh makes buffer row y correspond to height
							// minZ+y.
							corner  = corner.add(uh.scale(minZ)); // corner now to the top of the slice

							// Now corner is in the middle of slice, at the top of slice, and uw/uh are unit
							// vectors covering the width and height of the panorama

							int sliceThickness = panThickness;
							int pixelOffset = widthPos;
							
							
							
							boolean bPrint = false;
							
							for(int y=0; y<height && !m_Stop; y++) {// height of panoramic

								double rx = corner.x;
								double ry = corner.y;
								double rz = corner.z;

								double  dx = uw.x;
								double  dy = uw.y;
								double  dz = uw.z;

								int  zic = y;
									
								for(int t=0; t<panThickness; t++) {

									// Sample position clamped to the volume
									double rx2 = (rx<0.0) ? 0.0 : (rx>sizeX-1) ? sizeX-1 : rx;
									double ry2 = (ry<0.0) ? 0.0 : (ry>sizeY-1) ? sizeY-1 : ry;
									double rz2 = (rz<0.0) ? 0.0 : (rz>sizeZ-1) ? sizeZ-1 : rz;

									// The cast to short keeps only the low 16 bits of the value.
									int pixelValue = (int) StitchDialog.interpBIL(rx2, ry2, rz2, sizeX, sizeY, data);
									
									// Each row holds panThickness strips, each panWidth wide. For
									// example, with panWidth 300, t=2 and panPos 17 the offset is
									// 617.
									int offset = t * panWidth + panPos;
									
									// Out-of-range writes are printed and skipped rather than
									// thrown.
									if(zic >= 0 && offset >= 0 && zic < sliceBuffer.length && offset < sliceBuffer[zic].length)
										sliceBuffer[zic][offset] = (short) pixelValue;
									else  {
										System.out.format("getPanoramicPixels oob : [%d][%d] array size[%d][%d],  t: %d   rx:%f, ry:%f, rz:%f \n", 
												zic,offset,sliceBuffer.length,(zic<sliceBuffer.length)?sliceBuffer[zic].length:-1,
												t,rx,ry,rz);
									}



									// Update
									rx += dx;
									ry += dy;
									rz += dz;

								} //t loop 

								// Move corner one step along the height vector
								corner.x += uh.x;
								corner.y += uh.y;
								corner.z += uh.z;

								pixelOffset += panWidth;

							} // y-loop

							panPos++;

						} // W-loop

					}
					catch(Exception e) { RxLogWriter.LOG.catching(e); } 

					
				} // run
			});
			
			threads[cpu].start();
		}
		
		// Waits for every worker. An interrupted join is swallowed and the loop moves on to the
		// next thread.
		for(int cpu=0; cpu<CPUcount; cpu++) {
			try { threads[cpu].join(); } catch (InterruptedException e) {}	
		}
		
		
		double elapsedTime = (System.currentTimeMillis()-startTime) / 1000.0;
		// Integer megabytes. For example, 400 rows of 6000 samples is 4,800,000 bytes, which
		// prints as 4.
		int sizeMBytes = sliceBuffer.length*sliceBuffer[0].length*2 / (1024*1024);
		if(m_Stop) RxLogWriter.LOG.debug("\n-------------- VolumeSlicer::getPanoramicPixels2() canceled!------------- \n");
		System.out.format(	"%s.  Done in %f sec, size: %d MB\n",str,elapsedTime,sizeMBytes);
	}
	
	
	/*
	 * Creates a cube of slices extracting them according to the panoramic slicer points that define
	 * perpendicular slices (to Z axis) 
	 * The extracted slices are copied on XZ plane on the new blank volume. 
	 */
	static public short [][] getPanoramicPixels(VolumeSlicerOptions m_slicerOpts, ArrayList<RxVector3[]> panPnts, short [][] data) 
	{

		// Extract the parameters from m_slicerOpts
		int  panThickness = m_slicerOpts.m_Thickness;
		int  panWidth     = panPnts.size();
		int  minZ         = m_slicerOpts.m_MinZ;
		int  maxZ         = m_slicerOpts.m_MaxZ;
		int  height       = maxZ - minZ; 
		int  sizeX       = m_slicerOpts.m_SizeX;
		int  sizeY       = m_slicerOpts.m_SizeY;
		int  sizeZ       = m_slicerOpts.m_SizeZ;
			
		
		System.out.format("getPanoramicPixels3: panPnts:%d, panThickness:%d pix, minZ:%d, maxZ:%d \n",
				panPnts.size(),panThickness,minZ,maxZ);
		
		long startTime = System.currentTimeMillis();

		short [][] newCube = new short[height + 1][panWidth * panThickness + 1];
		System.out.format("newCube %dx%d  (%dx%dx%d)\n", height+1,panWidth, panThickness+1, newCube.length,newCube[0].length);
		
		int CPUcount = Runtime.getRuntime().availableProcessors();
		int pointsteps = panWidth / CPUcount;
		Thread[] threads = new Thread[CPUcount];
		
		System.out.format("volume %dx%dx%d\n", sizeX,sizeY,sizeZ);
				
		for(int cpu=0; cpu<CPUcount; cpu++) {
			
			final int startp = cpu*pointsteps;
			final int stopp = (cpu == CPUcount-1)?panWidth:(startp + pointsteps);
		
			threads[cpu] = new Thread (new Runnable() {
				@Override
				public void run() {
					
					try {
						
						RxVector3 corner = new RxVector3();
						RxVector3 uw     = new RxVector3();
						RxVector3 uh     = new RxVector3();
						
						RxVector3 backup = new RxVector3();
						
						int panPos = startp;

						for(int widthPos = startp; widthPos < stopp; widthPos++) {

							RxVector3[] pntVec = panPnts.get(widthPos);

							// ************ Corner, UW, UH points in XYZ space
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];

							// Calculate the unit vectors for width and height XYZ
							
							uw = uw.sub(corner); // UW point to vector
							uw = uw.scale( 1.0/uw.len()); // UW unit vector;

							uh = uh.sub(corner); // UH point to vector
							uh = uh.scale( 1.0/uh.len()); // UH unit vector;

							// Create new vector that is moved to slice center- slice in panorama width and
							// minZ in panorama height

							corner = corner.add( uw.scale(-0.5*panThickness)  ) ; // corner moved to the center of slice
							corner  = corner.add(uh.scale(minZ)); // corner now to the top of the slice

							// Now corner is in the middle of slice, at the top of slice, and uw/uh are unit
							// vectors covering the width and height of the panorama

							
							
							int sliceThickness = panThickness;
							int pixelOffset = widthPos;
							
							
							
							boolean bPrint = false;
							
							for(int y=0; y<height; y++) {// height of panoramic

								double rx = corner.x;
								double ry = corner.y;
								double rz = corner.z;

								double  dx = uw.x;
								double  dy = uw.y;
								double  dz = uw.z;

								int xif = (int)rx;
								int yif = (int)ry;
								int zif = (int)rz;
	
								// The row comes from the truncated z of the row start minus minZ
								// and one, and is the same for every t. For example, rz 57.8 with
								// minZ 0 gives row 56.
								int  zic = zif - 1 - minZ;
									
								for(int t=0; t<panThickness; t++) {

									
									int pixelValue = (int) StitchDialog.interpBIL(rx, ry, rz, sizeX, sizeY, data);
									
									int offset = t * panWidth + panPos;
									
									// Row 0 and offset 0 are never written and stay zero, and
									// anything out of range is silently dropped.
									if(zic > 0 && offset > 0 && zic < newCube.length  && offset < newCube[zic].length)
										newCube[zic][offset] = (short) pixelValue;

									// *****************************************************************************
									// Update
									rx += dx;
									ry += dy;
									rz += dz;
								
								} //t loop 

								// Move corner one step along the height vector
								corner.x += uh.x;
								corner.y += uh.y;
								corner.z += uh.z;

								pixelOffset += panWidth;

							} // y-loop

							panPos++;

						} // W-loop

					}
					catch(Exception e) { RxLogWriter.LOG.catching(e); } 

					
				} // run
			});
			
			threads[cpu].start();
		}
		
		for(int cpu=0; cpu<CPUcount; cpu++) {
			try { threads[cpu].join(); } catch (InterruptedException e) {}	
		}
		
		
		double elapsedTime = (System.currentTimeMillis()-startTime) / 1000.0;
		System.out.format("VolumeSlicer::getPanoramicPixels3 done in %f sec\n",elapsedTime);
		
		return newCube;
	}
	
	/**
	 * Writes into a buffer the caller owns, expected as [maxZ-minZ][wdt*panThickness]. On cancel
	 * the buffer is left partly filled.
	 */
	static public void getPanoramicPixelsForRender(
			final ArrayList<RxVector3[]> panPnts, 
			final int sizeX, final int sizeY, final int sizeZ, 
			final int panThickness, final int minZ, final int maxZ, 
			final short[][] data, 
			final short [][] sliceBuffer, final SimpleStoppable stop) {
		
		String str = String.format("getPanoramicPixelsForRender: panPnts:%d, panThickness:%d px, minZ:%d, maxZ:%d \n",
				panPnts.size(),panThickness,minZ,maxZ);
		
		long startTime = System.currentTimeMillis();

		final int wdt = panPnts.size();
		final int hgt =  maxZ - minZ;
		
		int CPUcount = Runtime.getRuntime().availableProcessors();
		int pointsteps = wdt / CPUcount;
		Thread[] threads = new Thread[CPUcount];
				
		for(int cpu=0; cpu<CPUcount; cpu++) {
			
			final int startp = cpu*pointsteps;
			final int stopp = (cpu == CPUcount-1)?wdt:(startp + pointsteps);
			
			final int fcpu = cpu;
		
			threads[cpu] = new Thread (new Runnable() {
				@Override
				public void run() {
					
					try {
						
						RxVector3 corner = new RxVector3();
						RxVector3 uw     = new RxVector3();
						RxVector3 uh     = new RxVector3();
						
						int panPos = startp;

						loop1: for(int widthPos = startp; widthPos < stopp; widthPos++) {

							// The stop flag is polled per point, per row and per sample. Each
							// level breaks only its own loop, and the check one level up then ends
							// that loop too.
							if(stop!=null && stop.isStopped()) {
								RxLogWriter.LOG.debug("VolumeSlicer::getPanoramicPixelsForRendering - canceled!");
								break loop1;
							}

							RxVector3[] pntVec = panPnts.get(widthPos);

							// ************ Corner, UW, UH points in XYZ space
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];

							// Calculate the unit vectors for width and height XYZ
							
							uw = uw.sub(corner); // UW point to vector
							uw = uw.scale( 1.0/uw.len()); // UW unit vector;

							uh = uh.sub(corner); // UH point to vector
							uh = uh.scale( 1.0/uh.len()); // UH unit vector;

							// Create new vector that is moved to slice center- slice in panorama width and
							// minZ in panorama height
							corner = corner.add( uw.scale(-0.5*panThickness)  ) ; // corner moved to the center of slice
							corner  = corner.add(uh.scale(minZ)); // corner now to the top of the slice

							// Now corner is in the middle of slice, at the top of slice, and uw/uh are unit
							// vectors covering the width and height of the panorama

							int sliceThickness = panThickness;
							int pixelOffset = widthPos;
							
							boolean bPrint = false;
							
							loop2: for(int y=0; y<hgt; y++) {// height of panoramic

								if(stop!=null && stop.isStopped()) {
									RxLogWriter.LOG.debug("VolumeSlicer::getPanoramicPixelsForRendering - canceled!");
									break loop2;
								}

								
								double rx = corner.x;
								double ry = corner.y;
								double rz = corner.z;

								double  dx = uw.x;
								double  dy = uw.y;
								double  dz = uw.z;
								
	
								int  zic = y;
									
								loop3: for(int t=0; t<panThickness; t++) {

									if(stop!=null && stop.isStopped()) {
										RxLogWriter.LOG.debug("VolumeSlicer::getPanoramicPixelsForRendering - canceled!");
										break loop3;
									}

										// Sample position clamped to the volume
										double rx2 = (rx<0.0) ? 0.0 : (rx>sizeX-1) ? sizeX-1 : rx;
										double ry2 = (ry<0.0) ? 0.0 : (ry>sizeY-1) ? sizeY-1 : ry;
										double rz2 = (rz<0.0) ? 0.0 : (rz>sizeZ-1) ? sizeZ-1 : rz;

										int pixelValue = (int) StitchDialog.interpBIL(rx2, ry2, rz2, sizeX, sizeY, data);
										
										int offset = t * wdt + panPos;
										
										if(zic >= 0 && offset >= 0 && zic < sliceBuffer.length && offset < sliceBuffer[zic].length)
											sliceBuffer[zic][offset] = (short) pixelValue;
										else  {
											System.out.format("getPanoramicPixelsForRender oob : [%d][%d] array size[%d][%d],  t: %d   rx:%f, ry:%f, rz:%f \n", 
													zic,offset,sliceBuffer.length,(zic<sliceBuffer.length)?sliceBuffer[zic].length:-1,
													t,rx,ry,rz);
										}

										// *****************************************************************************
										// Update
										rx += dx;
										ry += dy;
										rz += dz;

								} //t loop 

								// Move corner one step along the height vector
								corner.x += uh.x;
								corner.y += uh.y;
								corner.z += uh.z;

								pixelOffset += wdt;

							} // y-loop

							panPos++;

						} // W-loop

					}
					catch(Exception e) { RxLogWriter.LOG.catching(e); } 

					
				} // run
			});
			
			threads[cpu].start();
		}
		
		for(int cpu=0; cpu<CPUcount; cpu++) {
			try { threads[cpu].join(); } catch (InterruptedException e) {}	
		}
		
		
		double elapsedTime = (System.currentTimeMillis()-startTime) / 1000.0;
		// sliceBuffer must have at least one row here.
		int sizeMBytes = sliceBuffer.length*sliceBuffer[0].length*2 / (1024*1024);
		if(stop!=null && stop.isStopped())
			System.out.format(	"%s. CANCELED in %f sec, size: %d MB\n",str,elapsedTime,sizeMBytes);	
		else System.out.format(	"%s.  Done in %f sec, size: %d MB\n",str,elapsedTime,sizeMBytes);		
	}
	
}
