package torrotor.renderer;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

/**
 * Raycast panel that records draw strokes as undo points and replays them onto the first
 * RayTracerData's volume.
 */
public class RayTracingPanel extends JPanel  implements ISegmentChangeListener
{
	private RayTracer  m_RayTracer;
	private ArrayList<RayTracerData> m_RTData=new ArrayList<RayTracerData>();
	public boolean m_NeedToTrace=false;	
	double m_ImgPlaneWidth=110;
	
	/**
	 * Alternative density volume used during a replay; its sizes replace the volume in use and its
	 * offsets shift replayed geometry.
	 */
	static public class AltBufferInfo
	{
		public short [][ ] vol;
		public int sX;
		public int sY;
		public int sZ;
		
		public int offsetX;
		public int offsetY;
		public int offsetZ;
	}
	
	private int m_CPUcount=1;
	public static ExecutorService m_ThreadPool=null;
	
    /**
     * Text stroke kept for replay, with the corner rays and eye points it was cast with, so a
     * replay reproduces the same geometry even after the view has changed.
     */
    public class TextUndoPoint
    {
 	   BufferedImage m_bi;
 	   int m_xOffset;
 	   int m_yOffset;
 	   Vector3d[] m_vecRayCorners;
 	   Vector3d[] m_vecEyeCorners;
    }
    
    /**
     * For text points m_point indexes m_TextUndoPoints; for ray points it is the exclusive end
     * index into m_RemoveRays, m_RemoveScales and m_RemoveHits.
     */
    public class UndoPoint
    {
    	boolean m_isText;
    	Integer m_point;
    	
    	public UndoPoint(boolean isText,int point)
    	{
    		m_isText=isText;
    		m_point=point;
    	}
    }
	
	double m_DrawStrength=0.1;
	BufferedImage m_PaintOverlay;
	Point m_DownPoint=null;
    ArrayList<Point> m_DrawPoints;
    
    short [][] m_DataBackup;
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Vector3f> m_RemoveHits;
	
	public ArrayList<UndoPoint>  m_UndoPoints;
	public ArrayList<TextUndoPoint>  m_TextUndoPoints;
	
	/**
	 * Number of undo points currently applied on top of m_DataBackup; 0 means the backup alone.
	 */
	public int m_CurrentUndoPoint;

	int m_TextXS;
	int m_TextYS;
	int m_TextZS;
	int m_TextMinX;
	int m_TextMinY;
	int m_TextMinZ;
	
	short[][] m_TextVol;
	
	public short [][ ] m_CleanData=null;
	public boolean m_HadCleanData=false;
	
	/**
	 * Starts a new stroke. Clearing the overlay zeroes every alpha byte, so drawPixels casts
	 * nothing from untouched pixels. The overlay must be backed by a DataBufferInt.
	 */
	public void handleDrawModeMousePressed(MouseEvent me){
        m_DownPoint=me.getPoint();
        m_DrawPoints=new ArrayList<Point>();
        m_DrawPoints.add(me.getPoint());
        
        int[] data=((DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
        Arrays.fill(data,0);
	}
	
	public void redoRemoveMode(boolean forceRaytracingDataRefresh){
		
		  if(m_DataBackup!=null){
		      
			  m_CurrentUndoPoint++;
		      
			  // handle first point separately
		      if(m_HadCleanData && m_CurrentUndoPoint==1){
			     
		    	  // With clean data, undo point 1 is the cleaned volume itself: copy m_CleanData
		    	  // back and return without replaying.
		    	  RayTracerData rtdata=m_RTData.get(0);
			      // restore original densities from cleaned copy
			      short[][] oldd=rtdata.m_Data;

			      // restore
			      for(int z=0;z<oldd.length;z++){
			        
			    	  System.arraycopy(m_CleanData[z],0,oldd[z],0,oldd[z].length);			        
			      }			      
			     
			      rtdata.m_ThresholdMarked=false;
			      rtdata.markThreshold();
			      m_NeedToTrace=true;
			      repaint();
			      return;
			  }

		      // Redo stops at the last recorded point.
		      if(m_CurrentUndoPoint>m_UndoPoints.size()){
		        
		    	  m_CurrentUndoPoint=m_UndoPoints.size();
		      }

		      RayTracerData rtdata=m_RTData.get(0);
		      // restore original densities from backup copy
		      short[][] oldd=rtdata.m_Data;

		      // restore
		      for(int z=0;z<oldd.length;z++){
		        
		    	  // Restore before replaying, because replay applies rays on top of whatever
		    	  // densities are present.
		    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);		        
		      }

		      if(m_CurrentUndoPoint>0){
		        
		    	  replayRemoveUndoPoint(m_CurrentUndoPoint,0,false);
		      }
		        
		      if(forceRaytracingDataRefresh){
		        
		    	  setThresholdMarked(false);
		          getRayTracerData().markThreshold();
		      }
		     
		  }
		  m_NeedToTrace=true;
		  repaint();
	}
	
	public void undoRemoveMode(boolean forceRaytracingDataRefresh){
		
		    if(m_DataBackup!=null){
			      
			      // Steps back one point, not below 0. The volume is rebuilt from the backup by
			      // replaying the remaining points.
			      m_CurrentUndoPoint--;
			      if(m_CurrentUndoPoint<0){
			        m_CurrentUndoPoint=0;
			      }
			      				      
			      RayTracerData rtdata=m_RTData.get(0);
			      
			      short[][] oldd=rtdata.m_Data;
			      
			      RxLogWriter.LOG.debug("RayTracingPanel:undo:backup:"+m_DataBackup+":data:"+oldd);
			      //restore
			      for(int z=0;z<oldd.length;z++){
			        
			    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);
			      }
			      if(m_CurrentUndoPoint>0){
			    	  
			    	  replayRemoveUndoPoint(m_CurrentUndoPoint,0,false);
			      }else{
			    	  
			    	  RxLogWriter.LOG.debug("RayTracingPanel:undo:nothing to redo after revert");
			      }
			      if(m_HadCleanData || forceRaytracingDataRefresh){
			        
			    	  rtdata.m_ThresholdMarked=false;
			          rtdata.markThreshold();
			      }
			      
		    }else{
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:undo:no undo buffer!");
		    }
		    
		    m_NeedToTrace=true;
		    repaint();
	}	
	
	/**
	 * Replays up to the current undo point; does nothing at point 0.
	 */
	public void replayRemoveUndoPoint(AltBufferInfo abi,int whatToInclude,boolean runSynchronized){
		
	    if(m_CurrentUndoPoint>0){
	      
	    	replayRemoveUndoPoint(m_CurrentUndoPoint,abi,whatToInclude,runSynchronized);
	    }
	}
	
	public void replayRemoveUndoPoint(int point,int whatToInclude,boolean runSynchronized){
		
		replayRemoveUndoPoint(point,null,whatToInclude,runSynchronized);
	}

	// replays the rays from 'from' up to but not including 'to', split over the thread pool
	private void replayUndoPointsFromRange(int from,int to,final AltBufferInfo abi,boolean runSynchronized){
		
		    // Each worker gets p/m_CPUcount rays and the last one also takes the remainder, e.g.
		    // p=10 on 3 CPUs gives [0,3), [3,6), [6,10). When p is below the CPU count, all rays
		    // go to the last worker.
		    int p=to-from;

		    final Vector3d t0b=new Vector3d();
		    RayTracerData rtdata=m_RTData.get(0);
		    
		    RxLogWriter.LOG.debug("RayTracingPanel:replaying to point:"+p);
		      
		    int cleared=0;
		    // The pool is static, created once with this panel's CPU count and shared by every
		    // instance.
		    if(m_ThreadPool==null){
		    	
		      m_ThreadPool=Executors.newFixedThreadPool(m_CPUcount);
		    }
		    
		    Future [ ] myFutures=new Future[m_CPUcount];
		    for (int t=0;t<m_CPUcount; t++){
		        final int ystep=p/m_CPUcount;
		        final int startr=t*ystep;
		        final int stopr=(t==m_CPUcount-1)?(p):(t+1)*ystep;
		        
		        Runnable exec=new Runnable(){
		        	
		          @Override
		          public void run(){
		        	  
		            for(int i=startr;i<stopr;i++){
		            	
		            	final int ii=i+from;
		              
		            	double sca=m_RemoveScales.get(ii).floatValue();
		              
		            	if(abi!=null){
		                  // adapt to alternative density volume
		            		Vector3f from1=new Vector3f(m_RemoveRays.get(ii));
		            		Vector3f to=new Vector3f(m_RemoveHits.get(ii));
		                  
		            		// A negative scale adds density back and a positive one removes it.
		            		if(sca<0){
		                      // only offset coordinates when adding back to base data
		                	
		            			from1.x+=abi.offsetX;
		            			from1.y+=abi.offsetY;
		            			from1.z+=abi.offsetZ;

		            			to.x+=abi.offsetX;
		            			to.y+=abi.offsetY;
		            			to.z+=abi.offsetZ;
		            		}
		                  
		            		Vector3d t0b2=new Vector3d(abi.offsetX,abi.offsetY,abi.offsetZ);

		            		rtdata.removeRay(from1,to,t0b,m_RemoveScales.get(ii).floatValue(),m_DrawStrength,t0b2);
		                  
		            	}else{
		            		rtdata.removeRay(m_RemoveRays.get(ii),m_RemoveHits.get(ii),t0b,m_RemoveScales.get(ii).floatValue(),m_DrawStrength,null);
		            	}
		            }
		          }
		        };
		        
		        myFutures[t]=m_ThreadPool.submit(exec);
		    }
		    // Blocks until every worker has finished, so callers see the whole range applied.
		    for(int t=0;t<m_CPUcount; t++){
		    	
		    	try{
		    		
					myFutures[t].get();
				}
		    	catch (Exception e1){}
		    }
	    
		    RxLogWriter.LOG.debug("RayTracingPanel:replay cleared:"+cleared);
		
	}

	/**
	 * Replays undo points 1..point in order. Consecutive ray points with the same sign are merged
	 * into one threaded range. whatToInclude 1 skips text points and 2 skips ray points.
	 */
	public void replayRemoveUndoPoint(int point,AltBufferInfo abi,int whatToInclude,boolean runSynchronized){
		
		  if(m_UndoPoints!=null && point>0 && point<=m_UndoPoints.size()){
			  
		    boolean isFirstOperation=true;
		    boolean isRemoving=true;
		    RayTracerData rtdata=m_RTData.get(0);
		    if(abi!=null){
		      // The volume override has to be undone after the loop; every path inside the loop
		      // reaches the restore below.
		      rtdata.overrideVolumeData(abi.vol,abi.sX,abi.sY,abi.sZ);
		    }
		    UndoPoint ep=null;
		    // From here point is a 0-based index of the last undo point to replay.
		    point--;
		    
		    int from=-1;
		    int startRay=0;
		    while(from<point){
		    	
		    	int to=from+1;
		      
		    	if(m_UndoPoints.get(to).m_isText){
		    	  
		    		if(whatToInclude!=1){
		    	        // redraw text
		    			int i=m_UndoPoints.get(to).m_point;
		    			TextUndoPoint tup=m_TextUndoPoints.get(i);
		    			Point3d offset=new Point3d(0.,0,0);
		        	    if(abi!=null){
		        	    	offset.x=abi.offsetX;
		        	    	offset.y=abi.offsetY;
		        	    	offset.z=abi.offsetZ;
		        	    }
		                // updateUndoBuffer is false so replaying adds no new undo points.
		                drawPixels(tup.m_bi,tup.m_xOffset,tup.m_yOffset,tup.m_vecRayCorners,tup.m_vecEyeCorners,offset,false);
		    		}
		    	}else{
		    		
			        if(isFirstOperation){
			        	
			        	// The first ray point's sign is read from ray 0, since startRay is still 0
			        	// at that moment.
			        	isRemoving=m_RemoveScales.get(startRay).floatValue()>0;
			            isFirstOperation=false;
			        }
			        
			        // extend over following ray points of the same kind (removing or adding)
			        while(to<point && to<m_UndoPoints.size()-1 && !m_UndoPoints.get(to+1).m_isText && 
			               (m_RemoveScales.get(m_UndoPoints.get(to+1).m_point-1).floatValue()>0)==isRemoving){
				        
			        	to++;
			        }
			        
			        // end is exclusive, so the next run starts at this ray index.
			        ep=m_UndoPoints.get(to);
			        int end=ep.m_point;
				        
			        if(whatToInclude!=2){
			        	replayUndoPointsFromRange(startRay,end,abi,runSynchronized);
			        }
			        startRay=end;
		    	}
		    	
			    from=to;
		     
			    if(to+1>point){
		        
			    	continue;
			    }
			    
			      // The next point's sign decides whether it can extend the following run; a text
			      // point always counts as not removing.
			      isRemoving=!(m_UndoPoints.get(to+1).m_isText) && m_RemoveScales.get(m_UndoPoints.get(to+1).m_point-1).floatValue()>0;
		    }
		    
		    if(abi!=null){
		      rtdata.restoreOriginalVolumeData();
		    }
		    
		  }else{
		    if(m_UndoPoints!=null){
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":points:"+m_UndoPoints.size());
		    }else{
		    	
		    	RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":undo points is null");
		    }
		  }
		}	
		
	/**
	 * Returns to the backup state but keeps the undo lists, so redo can move forward again.
	 */
	public void revertRemoveMode(){
		
		    if(m_DataBackup!=null){
			      m_CurrentUndoPoint=0;
			      
			      RayTracerData rtdata=m_RTData.get(0);
			      short[][] oldd=rtdata.m_Data;
			      //restore
			      for(int z=0;z<m_DataBackup.length;z++){
			       
			    	  System.arraycopy(m_DataBackup[z],0,oldd[z],0,oldd[z].length);
				  }
		    }
		    
		    if(m_HadCleanData){
		    	RayTracerData rtdata=m_RTData.get(0);
		    	rtdata.m_ThresholdMarked=false;
		        rtdata.markThreshold();
		    }
		    m_TextVol=null;
		    
		    m_NeedToTrace=true;
		    repaint();
	}
	
    public void addTextUndoPoint(BufferedImage bi,int xOffset,int yOffset,Vector3d[] vecRayCorners,Vector3d[] vecEyeCorners){
        
    	if(m_TextUndoPoints==null){
        
    		m_TextUndoPoints=new ArrayList<TextUndoPoint>();
        }
        if(m_UndoPoints==null){
        
        	m_UndoPoints=new ArrayList<UndoPoint>();
        }
        
        // The text point stores the index its TextUndoPoint is about to get.
        m_UndoPoints.add(new UndoPoint(true,m_TextUndoPoints.size()));
        
        TextUndoPoint tup=new TextUndoPoint();
        tup.m_bi=bi;
        tup.m_xOffset=xOffset;
        tup.m_yOffset=yOffset;
        tup.m_vecRayCorners=vecRayCorners;
        tup.m_vecEyeCorners=vecEyeCorners;

        m_TextUndoPoints.add(tup);
        
        m_CurrentUndoPoint++;

    }	
	/**
	 * Bilinear blend of corners in the order (0,0), (w-1,0), (0,h-1), (w-1,h-1). The weights sum
	 * to 1; for example relX=0.25 and relY=0.5 give 0.375, 0.125, 0.375 and 0.125.
	 */
	private Vector3d interpolateFromCorners(Vector3d[ ] corners,double relX,double relY){
		
	    Vector3d ray00=new Vector3d(corners[0]);
	    ray00.scale((1-relX)*(1-relY));

	    Vector3d rayw0=new Vector3d(corners[1]);
	    rayw0.scale(relX*(1-relY));

	    Vector3d ray0h=new Vector3d(corners[2]);
	    ray0h.scale((1-relX)*relY);

	    Vector3d raywh=new Vector3d(corners[3]);
	    raywh.scale(relX*relY);

	    Vector3d ray=ray00;
	    ray.add(rayw0);
	    ray.add(ray0h);
	    ray.add(raywh);
	    
	    return ray;
	}	
	
	/**
	 * Casts a ray for every non-transparent overlay sample and splats the hit, plus a point one
	 * ray length deeper, into m_TextVol at double resolution before handing it to
	 * burnTextVolToVol.
	 */
	public void drawPixels(BufferedImage bi,int xoffset,int yoffset,Vector3d[] vecRayCorners,Vector3d[] vecEyeCorners,Point3d pOffset,boolean updateUndoBuffer){
	    int[] data=((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
	    int w=bi.getWidth();
	    int h=bi.getHeight();

	    Vector3d t0=new Vector3d();
	    Vector3d t0b=new Vector3d();
	    RayTracerData rtdata=m_RTData.get(0);
	    
	    // Sample step in pixels; the default width of 110 gives about 0.45, roughly 2.2 samples
	    // per pixel per axis.
	    double adder=50.0/m_ImgPlaneWidth;
	    double minx=99999999;
	    double maxx=-99999999;

	    double miny=99999999;
	    double maxy=-99999999;
	    
	    double minz=99999999;
	    double maxz=-99999999;
	    LinkedList<Point4d> points=new LinkedList<Point4d>();
	    
	    if(vecRayCorners==null){
	      
	    	// not textundopoint so calculate the rays
	    	//get the orthogonal image ray for each corner
	    	vecRayCorners=new Vector3d[4];
	    	vecEyeCorners=new Vector3d[4];
	    	
	    	// The corners come from the current view only when none were stored, which means a new
	    	// stroke rather than a replay.
	    	Vector3d[] vecs=m_RayTracer.getEyeVector(0+xoffset,0+yoffset,true);
	    	vecRayCorners[0]=vecs[0];
	    	vecEyeCorners[0]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(w-1+xoffset,0+yoffset,true);
	    	vecRayCorners[1]=vecs[0];
	    	vecEyeCorners[1]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(0+xoffset,h-1+yoffset,true);
	    	vecRayCorners[2]=vecs[0];
	    	vecEyeCorners[2]=vecs[1];
	    	
	    	vecs=m_RayTracer.getEyeVector(w-1+xoffset,h-1+yoffset,true);
	    	vecRayCorners[3]=vecs[0];
	    	vecEyeCorners[3]=vecs[1];	    	
	    }
	    
	    if(updateUndoBuffer){
	      // it needs to have data to backup to
	    	
	      if(m_DataBackup==null){
	        // The backup has to exist before the first undo point is recorded.
	        setupUndoBuffers(); 
	      }
	      addTextUndoPoint(bi,xoffset,yoffset,vecRayCorners,vecEyeCorners);
	    }
	    
	    // The last row and column are not sampled, so relX and relY stay below 1.
	    for(double y=0;y<h-1;y+=adder){
	    	for(double x=0;x<w-1;x+=adder){
	            
	            //pixel position
	    		int ix=(int)x;
	    		int iy=(int)y;
	    		//argb
	    		int dataa=(data[iy*w+ix] & 0xff000000)>>>24;
	        
	    		// todo: adjustable drawing strength
	    		double datav=dataa/255.0;
	    		double scaler=datav;
	    		if(scaler>1){
	        
	            scaler=1;
	        }
	    		if(scaler<0){
	        
	            scaler=0;
	        }

	    		if(datav!=0){
	          
	          // calculate ray and eye position for this pixel
	            double relX=x/(w-1);
	            double relY=y/(h-1);

	            Vector3d ray=interpolateFromCorners(vecRayCorners,relX,relY);
	            Vector3d eye=interpolateFromCorners(vecEyeCorners,relX,relY);
	            
	            if(rtdata.hitBoundingBox(0,rtdata.m_MinB[0],rtdata.m_MaxB[0],eye,ray,t0)){
	            	
	            	Point4d p=rtdata.addRay(eye,ray,t0,t0b,scaler);
	              if(p!=null){
	                
	            	  points.add(p);
	            	  
	            	  double dx=p.x;
	            	  double dy=p.y;
	            	  double dz=p.z;
	            	  if(dx>maxx){
	            		  
	            		  maxx=dx;
	            	  }
	                  if(dx<minx){
	                    
	                	  minx=dx;
	                  }
	                  
	                  if(dy>maxy){
	                    
	                	  maxy=dy;
	                  }
	                  if(dy<miny){
	                    
	                	  miny=dy;
	                  }
	                  if(dz>maxz){
	                    
	                	  maxz=dz;
	                  }
	                  if(dz<minz){
	                    
	                	  minz=dz;
	                  }
	                  

	                // second point one ray length further
            	    dx+=ray.x;
            	    dy+=ray.y;
            	    dz+=ray.z;
            	    // Each hit contributes a second point one ray length further, giving the text
            	    // depth along the view direction.
            	    Point4d p2=new Point4d(dx,dy,dz,scaler);
            	    
            	    points.add(p2);
            	    if(dx>maxx){
            		    
            	    	maxx=dx;
            	    }
                    if(dx<minx){
                      
                    	minx=dx;
                    }
                    
                    if(dy>maxy){
                      
                    	maxy=dy;
                    }
                    if(dy<miny){
                      
                    	miny=dy;
                    }
                    if(dz>maxz){
                      
                    	maxz=dz;
                    }
                    if(dz<minz){
                      
                    	minz=dz;
                    }
	              }
            	}	          
	        }
	    	}
	    }
	    
	    RxLogWriter.LOG.debug("POINTS:"+points.size()+":minx:"+minx+":maxx:"+maxx+":miny:"+miny+":maxy:"+maxy+":minz:"+minz+":maxz:"+maxz);
	    
	    // The sentinels are only replaced when at least one ray hits; otherwise no volume is
	    // allocated below.
	    int xrange=(int)(maxx-minx)+1;
	    int yrange=(int)(maxy-miny)+1;
	    int zrange=(int)(maxz-minz)+1;
	    
	  //create new vol
	    m_TextXS=xrange*2;
	    m_TextYS=yrange*2;
	    m_TextZS=zrange*2;
	    // Cells are half units: (p-min)*2 is always below ((int)(max-min)+1)*2. For example min
	    // 10.3 and max 14.8 give 10 cells, and 14.8 maps to 9.
	    if(points.size()>0){
	        m_TextVol=new short[m_TextZS][m_TextXS*m_TextYS];
	        //write down points
			int zsm1=m_TextZS-1;
			int xsm1=m_TextXS-1;
			int ysm1=m_TextYS-1;
			
			for(Point4d p:points){
		        double dx=(p.x-minx)*2;
		        double dy=(p.y-miny)*2;
		        double dz=(p.z-minz)*2;

		        double scaler=p.w;
		        
		        int ix=(int)dx;
		        int iy=(int)dy;
		        int iz=(int)dz;
		    	if(iz<0 || iz>=m_TextZS ||
		    	   iy<0 || iy>=m_TextYS ||
		    	   ix<0 || ix>=m_TextXS){
				  }else{
					  
					  // Full alpha targets a density of 4000, which fits in a short.
					  int vnew=(int)((scaler)*(4000));
			        	double xd=(dx-ix);
			        	double yd=dy-iy;
			        	double zd=dz-iz;

			            int m_Sizex=m_TextXS;
	          
			            int offs1=m_Sizex*iy+ix;
			            // At the last x or y index the upper neighbour is clamped to the same
			            // cell.
			            int offs4=(ix<xsm1)?(offs1+1):(offs1); 				  
			            int offs2=(iy<ysm1)?(offs1+m_Sizex):(offs1);
			            int offs3=(iy<ysm1)?(offs4+m_Sizex):(offs4);
			            int nozifm1=(iz<zsm1)?iz+1:0;
				          
			            double omzd=(1-zd);
			            double omyd=(1-yd);
			            double omxd=(1-xd);

			            // Trilinear weights of the eight surrounding cells; they sum to 1.
			            double w1=omzd*omyd*omxd;
			            double w2=zd*(omyd)*(omxd);
			            double w3=omzd*yd*(omxd);
			            double w4=zd*(yd)*(omxd);

			            double w5=omzd*(omyd)*xd;
			            double w6=zd*(omyd)*xd;

			            double w7=omzd*yd*xd;
			            double w8=zd*(yd)*xd;
				          

			            double v1=m_TextVol[iz][offs1];
			            double v2=m_TextVol[(nozifm1)][offs1];
				            
			            double v3=m_TextVol[iz][offs2];
			            double v4=m_TextVol[(nozifm1)][offs2];
				            
			            double v5=m_TextVol[iz][offs4];
			            double v6=m_TextVol[(nozifm1)][offs4];
			            
			            double v7=m_TextVol[iz][offs3];
			            double v8=m_TextVol[(nozifm1)][offs3];
				            
			            double vw1=(w1*v1);
			            double vw2=(w2*v2);
			            double vw3=(w3*v3);
			            double vw4=(w4*v4);
			            double vw5=(w5*v5);
			            double vw6=(w6*v6);
			            double vw7=(w7*v7);
			            double vw8=(w8*v8);
				            
			            double curvv=vw1+vw2+vw3+vw4+vw5+vw6+vw7+vw8;
				          
			            // Only raises cells, so overlapping samples keep the stronger value
			            // instead of accumulating.
			            if(curvv<vnew){

				              double curv=vnew-curvv;
				              
				              // Shares the shortfall by weight. The interpolated value grows by
				              // curv times the sum of squared weights, which is at most curv, so
				              // it never overshoots vnew.
				              double nv1=v1+curv*w1;
				              double nv2=v2+curv*w2;
				              double nv3=v3+curv*w3;
				              double nv4=v4+curv*w4;
				              double nv5=v5+curv*w5;
				              double nv6=v6+curv*w6;
				              double nv7=v7+curv*w7;
				              double nv8=v8+curv*w8;

				              m_TextVol[iz][offs1]=(short)(nv1);
				              m_TextVol[(nozifm1)][offs1]=(short)(nv2);
				              m_TextVol[iz][offs2]=(short)(nv3);
				              m_TextVol[(nozifm1)][offs2]=(short)(nv4);
				              m_TextVol[iz][offs4]=(short)(nv5);
				              m_TextVol[(nozifm1)][offs4]=(short)(nv6);
				              m_TextVol[iz][offs3]=(short)(nv7);
				              m_TextVol[(nozifm1)][offs3]=(short)(nv8);
			            }
		          }
		    }
	        
	    }
	    
	    // Integer origin of m_TextVol in volume coordinates.
	    m_TextMinX=(int)minx;
	    m_TextMinY=(int)miny;
	    m_TextMinZ=(int)minz;
	    burnTextVolToVol();
	    
	}	
	public void refresh3D(){
		
		m_NeedToTrace=true;
		repaint();
	}

}
