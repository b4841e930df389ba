package torrotor.ui;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4f;
import belsatec.implant.ModelChangeListener;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;

public class GuideCreation implements IDrawListener, ModelChangeListener {
	
	Vector3d m_InsertionDirection;
	
    short[][] m_VoxelBuf;
    short[][] m_VoxelBufF;
    int[][] m_VoxelBufI;
    int[][] m_VoxelBufC;
    
    BufferedImage xz_slice;
    BufferedImage yz_slice;
    BufferedImage xy_slice;

    GeneralPath[] xz_paths;
    GeneralPath[] yz_paths;
    GeneralPath[] xy_paths;
    
    BufferedImage xz_slice_extraction;
    BufferedImage yz_slice_extraction;
    BufferedImage xy_slice_extraction;

    GeneralPath[] xz_paths_extraction;
    GeneralPath[] yz_paths_extraction;
    GeneralPath[] xy_paths_extraction;
    
    boolean m_ExtractionInUse = false;

    float pixelsize;

    int xsize, ysize, zsize;
    double gen_scale = 1.0;

    ExecutorService m_ThreadPool;
    double pstep;
    volatile double prog;
    
    /**
     * The bounds start inverted so that the first point sets both min and max.
     */
    float minx = +1000000000;
    float maxx = -1000000000;
    float miny = +1000000000;
    float maxy = -1000000000;
    float minz = +1000000000;
    float maxz = -1000000000;

    int points = 0;
    int nosurf = 0;

    double error = 0.0;
    
    int[][][] lookup03;
    
    /**
     * Runs in three stages. The intensity buffer and guide gaps are built only while m_VoxelBuf is
     * null, and the shape is rasterized along y, x and z only while m_VoxelBufF is null. The
     * weighted surface positions are reset and normalised on every call.
     */
    private void drawShapeOntoVoxelBuffers(Shape3D shape,GuideParams params) {
    	
    	// build the intensity buffer and draw the guide gap only once
        if (m_VoxelBuf==null) {
        	
        	long avec = 0;
        	long avecc = 0;
        	int rollers = 0;
        	for (int z = 0 ; z < zsize ; z++) {
        		for (int y = 0 ; y < ysize ; y++) {
        			for (int x = 0 ; x < xsize ; x++) {
        				if (params.voxelii[z][y*xsize+x] < 0) {
        					rollers++;
        					params.voxelb[z][y*xsize+x]=100; 
        				} else {
        					if (params.voxelcc[z][y*xsize+x]>0) {
        						avec += params.voxelcc[z][y*xsize+x];
        						avecc++;
        						// Mean intensity per count, scaled by 10 and offset by 100. For
        						// example, ii 300 and cc 10 give 30*10+100 = 400. Negative ii and
        						// zero counts both map to the 100 baseline.
        						params.voxelb[z][y*xsize+x]=(short)((((double)params.voxelii[z][y*xsize+x])/params.voxelcc[z][y*xsize+x])*10 + 100); 
        					} else {
        						params.voxelb[z][y*xsize+x]=100;
        					}
        				}
        			}
        		}
        	}
        
        	// This guard keeps the long division from dividing by zero when no voxel had counts.
        	if (avecc>0)
        	RxLogWriter.LOG.debug("ave counts:"+(avec/avecc)+":rollers:"+rollers);
        	
            drawGuideGap(minx,maxx,miny,maxy,minz,maxz,params.off, 1, 1,params.voxelba, xz_paths, yz_paths, xy_paths, 
            		xz_slice, yz_slice, xy_slice, prog, pstep, (short)4000);
           
            if (m_ExtractionInUse)
                drawGuideGap(minx,maxx,miny,maxy,minz,maxz,params.off,10, 10,params.voxelba_ext, xz_paths_extraction, yz_paths_extraction, xy_paths_extraction, 
                		xz_slice_extraction, yz_slice_extraction, xy_slice_extraction, prog, pstep, (short)4000);
        }
    		    	
        m_VoxelBuf = params.voxelba;
        m_VoxelBufC = params.voxelcc;
        m_VoxelBufI = params.voxelii;
        
    	lookup03 = null;

        // vec_vol is reallocated on every call, so accumulation always starts empty.
        params.vec_vol = new Vector4f[zsize][(ysize)*(xsize)];
        initLookUp2(7,1,4000);
        
        if (m_VoxelBufF==null) {
	        
	        // There is one path per unit step of the bounding box, plus 2. For example, miny 10.4
	        // and maxy 50.9 give (int)40.5+2 = 42.
	        xz_paths = new GeneralPath[(int)(maxy-miny) + 2];
	        yz_paths = new GeneralPath[(int)(maxx-minx) + 2];
	        xy_paths = new GeneralPath[(int)(maxz-minz) + 2];
	        
	        if (m_ThreadPool==null)
	            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
	        
	        params.cpus = Runtime.getRuntime().availableProcessors();
	        
	    	Future[] myFutures = new Future[params.cpus];
	    	
	    	Shape3DCalculationCache cache = new Shape3DCalculationCache();
	    	
        	// Each axis range is padded by 200 before it is split per cpu. For example, a span of
        	// 100 on 4 cpus gives 300/4 = 75 per band.
        	double yrange = (maxy-miny+200);
        	double ystep = yrange/params.cpus;
        	final double fminy = miny;

        	double xrange = (maxx-minx+200);
        	double xstep = xrange/params.cpus;
        	final double fminx = minx;

        	double zrange = (maxz-minz+200);
        	double zstep = zrange/params.cpus;
        	final double fminz = minz;

        	final double foff = params.off;

        	RxLogWriter.LOG.debug("MINX:"+minx+":MAXX:"+maxx+":MINY:"+miny+":MAXY:"+maxy+":MINZ:"+minz+":MAXZ:"+maxz);
        	
        	RxLogWriter.LOG.debug("rasterizing 3d shape x-dir...!!!");	
	    	RxVector3 tuc = new RxVector3(0,miny,0);
        	GeneralPath tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwy,params.uhy,params.udy, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,miny, maxy, fminx, fminy, fminz,
    			ystep, params.bi_xs2, params.bi_zs2, xz_paths,
    			new RxVector3(0, 1, 0),cache,
    			shape, params.vec_vol, params.tf, params.uwy, params.uhy, params.udy,params.xs, params.ys,
    			params.zs, xsize, ysize, zsize,gen_scale,params.draw_gen_scale2, minx<0?(-minx*params.draw_gen_scale2):0, foff, minx<0?(-minx*params.draw_gen_scale2):0,0,0,0,
    			params.voxelbaf,1,params);

        	RxLogWriter.LOG.debug("rasterizing 3d shape y-dir...!!!");	
    	    tuc = new RxVector3(minx,0,0);
    	    
    	    cache = new Shape3DCalculationCache();
        	tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwx,params.uhx,params.udx, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,minx, maxx, fminx, fminy, fminz,
        			xstep, params.bi_ys2, params.bi_zs2, yz_paths,
        			new RxVector3( 1, 0, 0),cache,
        			shape, params.vec_vol, params.tf, params.uwx, params.uhx, params.udx,params.xs, params.ys,
        			params.zs, xsize, ysize, zsize,gen_scale,
        			params.draw_gen_scale2, 0, foff,0,0,0,0,
        			params.voxelbaf,2,params);

        	RxLogWriter.LOG.debug("rasterizing 3d shape z-dir...!!!");	
    	    tuc = new RxVector3(0,0,minz);
    	    
    	    cache = new Shape3DCalculationCache();
        	tgp = RxMathUtils.calculateIntersectionPathOfPlaneAndShape(cache, shape, params.tf, pixelsize, params.uwz,params.uhz,params.udz, tuc, params.xs*2, params.ys*2, params.zs, null, (byte)0);
        	
    		rasterizeFullShapeOntoVoxelBuffer(params.cpus,minz, maxz, fminx, fminy, fminz,
    				zstep, params.bi_xs2, params.bi_ys2, xy_paths,
        			new RxVector3( 0, 0, 1),cache,
        			shape, params.vec_vol, params.tf, params.uwz, params.uhz, params.udz,params.xs, params.ys,
        			params.zs, xsize, ysize, zsize,gen_scale,params.draw_gen_scale2,0, foff,0,0,0,0,
        			params.voxelbaf,0,params);

    		RxLogWriter.LOG.debug("!");
    		RxLogWriter.LOG.debug("rasterizing done...");
        }
        
        m_VoxelBufF = params.voxelbaf;

        float maxw = 0;
        float avew = 0;
        float avewc = 0;
        // divide the accumulated surface positions by their weight
        for (int z = 0 ; z < zsize ; z++)
	        for (int y = 0 ; y < ysize ; y++)
	            for (int x = 0 ; x < xsize ; x++) {
                	// Null means no rasterized surface reached this voxel. The ray caster treats
                	// null as no surface point.
                	Vector4f v = params.vec_vol[z][y*xsize+x];
                	if (v!=null) {
                		avew += v.w;
                		avewc ++;
                		if (v.w > maxw)
                			maxw = v.w;
	                	v.x/=v.w;
	                	v.y/=v.w;
	                	v.z/=v.w;
	                	}
                	}
                
                	// This guard keeps the average from dividing by zero when no voxel had a
                	// surface point.
                	if (avewc>0)
            	RxLogWriter.LOG.debug("MAXW:"+maxw+":AVE:"+(avew/avewc));
	}
    
    
    /**
     * Casts a grid of parallel rays along the insertion direction. It records the first hit,
     * surface point and normal per ray, and clears everything behind that hit from
     * volumeToRemoveFrom.
     */
    private void removeOccludedMaterialbyCastingRaysFromInsertionDirection(GuideParams params, short[][] volumeToRemoveFrom) {

        int lastx = -1;
        int lasty = -1;
        int lastz = -1;

        // remove material occluded by the guide
    	
        params.unit_x = m_InsertionDirection.x;
        params.unit_y = m_InsertionDirection.y;
        // The z component is negated here, and the start point below adds z where it subtracts x
        // and y. Both use the same flipped axis, so the rays start behind the volume and march
        // toward it.
        params.unit_z = -m_InsertionDirection.z;
        
        Vector3d unit = new Vector3d(params.unit_x, params.unit_y, params.unit_z);
        // This is a fixed helper vector used to build a plane perpendicular to the ray. cross1 is
        // only defined when unit is not parallel to it.
        Vector3d rand = new Vector3d(1, 0, -1);
        Vector3d cross1 = new Vector3d();
        cross1.cross(unit, rand);
        cross1.normalize();
        Vector3d cross2 = new Vector3d();
        cross2.cross(unit, cross1);
        cross2.normalize();
        final Vector3d cross3 = new Vector3d(cross1);cross3.scale(-1);
        final Vector3d cross4 = new Vector3d(cross2);cross4.scale(-1);
        
        RxLogWriter.LOG.debug("UNIT:"+unit);
        RxLogWriter.LOG.debug("CROSS1:"+cross1);
        RxLogWriter.LOG.debug("CROSS2:"+cross2);
        final Vector3d centroid = new Vector3d(xsize/2, ysize/2, zsize/2);
        final double centroid_length = centroid.length();
        Vector3d startpoint = new Vector3d(centroid); 
        
        startpoint.x -= m_InsertionDirection.x*centroid_length;
        startpoint.y -= m_InsertionDirection.y*centroid_length;
        startpoint.z += m_InsertionDirection.z*centroid_length;
        
        // The start point is shifted back by half the grid extent plus a 50 margin along both
        // plane axes, so the grid is centred on the volume. For example, ysize 200 gives an offset
        // of 150 and a grid of 0..300 along cross1.
        startpoint.x-=(ysize/2+50)*cross1.x;
        startpoint.x-=(xsize/2+50)*cross2.x;
        startpoint.y-=(ysize/2+50)*cross1.y;
        startpoint.y-=(xsize/2+50)*cross2.y;
        startpoint.z-=(ysize/2+50)*cross1.z;
        startpoint.z-=(xsize/2+50)*cross2.z;
        
        // trace buffer size
        params.trace_x = (xsize*2+200);
        params.trace_y = (ysize*2+200);

        params.hit_points = new Point3i[params.trace_y][params.trace_x];
        params.hit_pointsF = new Point3i[params.trace_y][params.trace_x];
        params.hit_pointsD = new Point3d[params.trace_y][params.trace_x];
        params.hit_pointsD_onExtractionArea = new boolean[params.trace_y][params.trace_x];
        params.hit_normals = new Vector3d[params.trace_y][params.trace_x];
        
        params.dont_go_here = new byte[zsize][(ysize)*(xsize)];
        
        params.silhouette_i = new BufferedImage(params.trace_x, params.trace_y, BufferedImage.TYPE_BYTE_GRAY);
        // This is the image's own backing array, so writes to silhouette show up in silhouette_i.
        params.silhouette = ((java.awt.image.DataBufferByte) params.silhouette_i.getRaster().getDataBuffer()).getData();
    	
        // cast the rays in parallel, one band of trace lines per thread
        
        if (m_ThreadPool==null)
            m_ThreadPool = Executors.newFixedThreadPool(params.cpus);
        
        params.cpus = Runtime.getRuntime().availableProcessors();
        
        Future[] myFutures = new Future[params.cpus];
        
        final GuideParams localparams = params;
			        
        // The division is integer, so the last band runs up to ysize+100 to take the remainder.
        // For example, 350/4 = 87 gives bands 0-87, 87-174, 174-261 and 261-350.
        params.ystep = (ysize+100)/params.cpus;
        
        for (int t = 0 ; t < params.cpus ; t++) {
        	final double starty = t*params.ystep;
        	final double stopy = (t==params.cpus-1?(ysize+100):(t+1)*params.ystep);
        	
	    	Runnable exec = new Runnable() {
	    		public void run() {
	    			try {
        	
		        	double y_plane = starty;
		            // Rows advance 0.5 per hit row, so the first hit row of a band is twice its
		            // starting plane coordinate.
		            int hit_y = (int)(starty*2);
		            
		            while (y_plane < stopy) {
		            	
		                double x_plane = 0;
		                int hit_x = 0;
		                
		                while (x_plane < xsize + 100 ) {

		                    double x = startpoint.x + y_plane*cross1.x + x_plane*cross2.x;
		                    double y = startpoint.y + y_plane*cross1.y + x_plane*cross2.y;
		                    double z = startpoint.z + y_plane*cross1.z + x_plane*cross2.z;
		
		                    boolean guide_found = false;
		                    Point3d guide_pos = null;

		                    // The ray starts centroid_length before the centre, so
		                    // 2*centroid_length unit steps carry it through the whole volume.
		                    for (int ray_step = 0; ray_step < centroid_length*2; ray_step++) {
		
		                        int iz = (int)(z+0.5);
		                        int iy = (int)(y+0.5);
		                        int ix = (int)(x+0.5);
		
		                        // Samples within one voxel of any border are skipped.
		                        if (!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1)) {
		                            
		int v = (int)interp(x, y, z, localparams.voxelbaf, xsize);

		                            // if real ray-hit
	                            if (v >= 1500) {
		
		                                // Silhouette codes, read unsigned: 0 means no hit, 128
		                                // (-128) means a hit in both the filtered and unfiltered
		                                // volume, and 255 (-1) means a hit in the filtered volume
		                                // only. smoothAndFillIOScanSilhuette depends on these
		                                // exact values.
		                                localparams.silhouette[hit_y*localparams.trace_x + hit_x] = -128;
		
		                                localparams.hit_pointsF[hit_y][hit_x] = new Point3i(ix, iy, iz);

			                            boolean copy = true;
			                            boolean extract = false;
			                            
		v = (int)interp(x, y, z, localparams.voxelba, xsize);
		
				                        if (v<1500) {
					                        localparams.silhouette[hit_y*localparams.trace_x + hit_x] = -1;
				                            copy = false;
				                        }		

										// A hit counts as extraction area when the extraction
										// volume exceeds 500 at the sample.
										if (m_ExtractionInUse) {
										v = (int)interp(x, y, z, localparams.voxelba_ext, xsize);
												if (v > 500)
		                                            extract = true;
										}
										
											// hit_points gets only the hits that the unfiltered
											// volume confirms. hit_pointsF above gets every
											// filtered hit, and later fills holes.
											if (copy) {
			
												points++;
				                                
				                                localparams.hit_points[hit_y][hit_x] = new Point3i(ix, iy, iz);
											}
		
				                            Vector4f surface = null;
				                            
				                            // look for a surface point along the ray near the hit
				                            try {
					                            // The hit voxel is tried first, then neighbours
					                            // along the ray. An index outside the volume is
					                            // swallowed and leaves surface null.
					                            surface = localparams.vec_vol[iz][iy*xsize+ix];
					                            
					                            if (surface == null) {
					                            	
					                            	iz = (int)(z-localparams.unit_z+0.5);
					                            	iy = (int)(y-localparams.unit_y+0.5);
					                            	ix = (int)(x-localparams.unit_x+0.5);
					                            	
					                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
					                            	if (surface==null) {
					                            		iz = (int)(z+localparams.unit_z+0.5);
						                            	iy = (int)(y+localparams.unit_y+0.5);
						                            	ix = (int)(x+localparams.unit_x+0.5);
						                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
						                            	if (surface==null) {
						                            		iz = (int)(z+2*localparams.unit_z+0.5);
							                            	iy = (int)(y+2*localparams.unit_y+0.5);
							                            	ix = (int)(x+2*localparams.unit_x+0.5);
							                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
							                            	if (surface==null) {
							                            		iz = (int)(z-2*localparams.unit_z+0.5);
								                            	iy = (int)(y-2*localparams.unit_y+0.5);
								                            	ix = (int)(x-2*localparams.unit_x+0.5);
								                            	}
							                            	surface = localparams.vec_vol[iz][iy*xsize+ix];
						                            	}
					                            	}
					                            }
				                            }catch(Exception e) {};
				                            
				                            // When found, the hit snaps to the weighted mean
				                            // surface position. Otherwise it stays at the ray
				                            // sample and is counted in nosurf.
				                            if (surface != null) {
				                                x = surface.x;
				                                y = surface.y;
				                                z = surface.z;
				                        		
				                            } else {
				                            	nosurf++;
				                            }
				                            
											localparams.hit_pointsD[hit_y][hit_x] = new Point3d(x, y, z);
											
											// OR keeps the flag true once any ray has set it for
											// this cell.
											localparams.hit_pointsD_onExtractionArea[hit_y][hit_x] |= extract;
				                            
				                            // estimate the surface normal from the gradient a bit in front of the hit
				                            double norm_x = x-localparams.unit_x*3;
				                            double norm_y = y-localparams.unit_y*3;
				                            double norm_z = z-localparams.unit_z*3;
				                            iz = (int)(norm_z+0.5);
				                            iy = (int)(norm_y+0.5);
				                            ix = (int)(norm_x+0.5);
				                            
				                            // This is a central difference over two voxels on each
				                            // side, taken 3 units back along the ray. If the
				                            // neighbourhood leaves the volume, the exception is
				                            // swallowed and hit_normals keeps null for this cell.
				                            try {
				                            int diffz = localparams.voxelbaf[iz+2][iy*xsize+ix] + localparams.voxelbaf[iz+1][iy*xsize+ix]
				                                    -(localparams.voxelbaf[iz-2][iy*xsize+ix] + localparams.voxelbaf[iz-1][iy*xsize+ix]);
				                            int diffy = localparams.voxelbaf[iz][(iy+2)*xsize+ix] + localparams.voxelbaf[iz][(iy+1)*xsize+ix]
				                                    -(localparams.voxelbaf[iz][(iy-2)*xsize+ix] + localparams.voxelbaf[iz][(iy-1)*xsize+ix]);
				                            int diffx = localparams.voxelbaf[iz][(iy)*xsize+ix+2] + localparams.voxelbaf[iz][(iy)*xsize+ix+1]
				                                    -(localparams.voxelbaf[iz][(iy)*xsize+ix-2] + localparams.voxelbaf[iz][(iy)*xsize+ix-1]);
				                            Vector3d normal = new Vector3d(diffx, diffy, diffz);
				                        	normal.normalize();
				                            localparams.hit_normals[hit_y][hit_x] = normal;
				                            }catch(Exception e) {};
		                            
					                            // MOVE POSITION!!
		                            x += localparams.unit_x;
	                            	y += localparams.unit_y;
	                            	z += localparams.unit_z;
					                            
					                            iz = (int)(z+0.5);
					                            iy = (int)(y+0.5);
					                            ix = (int)(x+0.5);
					                        	
				                    		// remove material behind the hit until the ray leaves the volume
				                    		if (!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1)) {
				                    		// Every voxel passed after the hit is marked 2 in
				                    		// dont_go_here and cleared in half-unit steps until
				                    		// the ray leaves the interior.
				                    		do {

			                            		localparams.dont_go_here[iz][iy*xsize+ix] = 2;
			                                    
				                    			x += (localparams.unit_x/2);
			                                    y += (localparams.unit_y/2);
			                                    z += (localparams.unit_z/2);
		
			                                    removePoint(x, y, z, volumeToRemoveFrom, 0.5);
			                                    
				                            	iz = (int)(z+0.5);
				                            	iy = (int)(y+0.5);
				                            	ix = (int)(x+0.5);
				                            	
				                        	} while(!(iz<1 || iz>=zsize-1 || iy<1 || iy>=ysize-1 || ix<1 || ix>=xsize-1));
			                            
				                    	}
				                    	
		                                // Each ray handles only its first hit.
		                                break;
		                                
		                            }
		                        }
		                        
		                        z += localparams.unit_z;
	                            y += localparams.unit_y;
	                            x += localparams.unit_x;
		
		            }
		
		            x_plane += 0.5;
	                hit_x++;
		            }
		
		            
		            y_plane += 0.5;
	                hit_y++;
		            }
	    			} catch (Exception ex) {
	    				// A failure ends only this band. The other bands keep running.
	    				RxLogWriter.LOG.error(ex);
	    			}
	    		}
	    	};
	    	
	    	myFutures[t] = m_ThreadPool.submit(exec);
        }
        
        for (int t = 0 ; t < params.cpus ; t++) {
        	try {
        		// This waits for every band, because the callers read the hit arrays next. A
        		// failed band was already logged and is ignored here.
        		myFutures[t].get();
        	} catch (Exception e) {}
        }
	}
    
    
    
    /**
     * Blurs the silhouette, marks pixels between the hit classes, labels them, and then copies
     * filtered hits into the gaps in hit_points.
     */
    private void smoothAndFillIOScanSilhuette(GuideParams params) {
        
        // The blur writes to its own buffer so that every pixel is averaged from the original
        // silhouette codes and not from pixels already blurred in this pass.
        byte[] blur_debug = new byte[params.silhouette.length];
        
        // blur the silhouette
        for (int y = 0 ; y < params.trace_y ; y++) 
            for (int x = 0 ; x < params.trace_x ; x++) {
                // Masking turns the signed byte codes into 0..255.
                int a=0, ac=0, v = params.silhouette[y*params.trace_x + x]&0xff;
                if (v > 0) {
                    // Only non-zero neighbours are averaged, so empty pixels never pull a value
                    // down. For example, three 128 neighbours and one 255 give (384+255)/4 = 159,
                    // which falls between the two codes and gets marked.
                    for (int yy = y-2 ; yy <= y+2 ; yy++)
                        for (int xx = x-2 ; xx <= x+2 ; xx++) {
                            if (yy>=0 && xx >=0 && yy<params.trace_y && xx<params.trace_x) {
                            	int cv = params.silhouette[yy*params.trace_x + xx]&0xff;
                                if (cv > 0) { 
                                	a+=cv;
                                	ac++;
                                }
                            }
                        }
                    if (ac>0)
                        a /= ac;
                }
                blur_debug[y*params.trace_x + x] = (byte)a;
            }
        
        // mark pixels whose blurred value lies between the hit classes
        for (int x = 0 ; x < params.silhouette.length ; x++)
            if ((blur_debug[x]&0xff)>=128 && (blur_debug[x]&0xff)<255)
                params.silhouette[x] = -64;
        	
        start2DLabeling(params.trace_y, params.trace_x, params.silhouette, 1, (int)(1000*gen_scale), true, 4, 0);
        
    	// fill holes with the unfiltered hit points
        int fillers = 0;
        for (int yy = 0 ; yy < params.trace_y ; yy++)
            for (int xx = 0 ; xx < params.trace_x ; xx++) {
	            int v = params.silhouette[yy*params.trace_x + xx]&0xff; 
                // 192 is the -64 mark set after the blur, so a hole is filled only where the two
                // hit classes meet and the filtered pass found a voxel that the unfiltered pass
                // missed.
                if (v==192 && params.hit_points[yy][xx]==null && params.hit_pointsF[yy][xx]!=null) {
                	fillers++;
                	params.hit_points[yy][xx] = params.hit_pointsF[yy][xx];
                }
            }
        
        RxLogWriter.LOG.debug("filled holes:"+fillers);
	
    }
    
    
    
    private boolean TESTCODE_showIntermediateResult(GuideParams params) {
		return false;
	}
	
}
