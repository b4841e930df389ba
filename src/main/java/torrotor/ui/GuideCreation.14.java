package torrotor.ui;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendererPanelRT;
import ralradex.tools.RxLogWriter;

public class GuideCreation implements IDrawListener, ModelChangeListener {
    RendererPanelRT m_RendererPanel;
    byte[] m_SelectedTriangles;

	/**
	 * Averages the occlusal-minus-apical direction of the visible implants, then searches nearby
	 * rotations for a better insertion direction.
	 */
	private Vector3d getAveImplantOrientation() {
		HashMap<Integer,ImplantModel> implants=getVisibleImplants(true);		
		Vector3d ave=new Vector3d();
		double avec=0.;		
		if(implants!=null&&implants.isEmpty()==false) {
			int key;
			ImplantModel overlay;
			for(Iterator it=implants.keySet().iterator(); it.hasNext(); ) {
				key=(Integer)it.next();				
				overlay=implants.get(key);
				if(overlay.isGenericCrown()) continue;

				Point3d lower=new Point3d();				
				lower.x=overlay.getImplant().getImplant().getApicalX();
				lower.y=overlay.getImplant().getImplant().getApicalY();
				lower.z=overlay.getImplant().getImplant().getApicalZ();			

				Point3d higher=new Point3d();
				higher.x=overlay.getImplant().getImplant().getOcclusalX();
				higher.y=overlay.getImplant().getImplant().getOcclusalY();
				higher.z=overlay.getImplant().getImplant().getOcclusalZ();			

				Vector3d implant=new Vector3d(higher);
				implant.sub(lower);			
				implant.normalize();
				ave.add(implant);	
				avec++;
			}
		}
		ave.scale(1./avec);
		ave.normalize();			
		// Only x and y are flipped; z keeps its sign, and the search below starts from this
		// flipped vector.
		ave.x=-ave.x;
		ave.y=-ave.y;
		RxLogWriter.LOG.debug("GuideCreation:getAveImplantOrientation:"+ave);
		Vector<ControlledOverlay3D> cs=m_RendererPanel.getCubeRenderer().getControlledShapes();
		ControlledOverlay3D c;
		Shape3D shape;
		Geometry geom;
		float[] normals=null;
		IndexedTriangleArray ta;
		int vc=0;
		Transform3D xform=new Transform3D();
		// Only the last visible dental model is used, because each match overwrites the normals,
		// vertex count and transform of earlier ones.
		for(ControlledOverlay3D c2:cs) {
            c = c2;
            RxLogWriter.LOG.debug("ControlledShape3D:" + c.getClass().getName());
			if(c instanceof ControlledOverlay3D
					&&c.isDentalModel()&&c.isVisible()) {
				shape=c.getShape();
				geom=shape.getGeometry();
				if(geom instanceof IndexedTriangleArray) {
					ta=(IndexedTriangleArray)geom;
					vc=ta.getVertexCount();
					normals=getNormals(ta);
				}
				c.getTransform(xform);
				// The inverse maps each candidate direction into the model's local frame, where
				// the normals are expressed.
				xform.invert();
			}
		}
		if(normals!=null) {
			// optimize insertion
			RxLogWriter.LOG.debug("optimize insertion start");
            double maxxrots=0.,maxxrota=0.,maxyrota=0.,maxzrota=0.;
            double step=0.1;
            double range=0.5;
            double curz=0.;
            double cury=0.;
            double curx=0.;
            double x,y,z;
            double dirsum;
            int i;
            double mvecx=ave.x,mvecy=ave.y,mvecz=ave.z;
            // The first pass tries ±0.5 rad in 0.1 steps per axis, about 11³ = 1331 candidates.
            // The second pass tries ±0.1 rad in 0.02 steps around the best angles from the first.
            for(int l=0;l<2;l++) {
                for(double zrot=curz-range;zrot<=curz+range;zrot+=step) {
                    RxLogWriter.LOG.debug(".");
				    for(double yrot=cury-range;yrot<=cury+range;yrot+=step) {
				        for(double xrot=curx-range;xrot<=curx+range;xrot+=step) {
				            Vector3d direction=new Vector3d(ave);
				            x=direction.x;
				            y=direction.y;
				            z=direction.z;
				            // Rotations are applied about z, then y, then x. They do not commute,
				            // so reordering them changes the result.
				            direction.x=x*Math.cos(zrot)-y*Math.sin(zrot);
				            direction.y=x*Math.sin(zrot)+y*Math.cos(zrot);
				            x=direction.x;
				            y=direction.y;

				            direction.x=x*Math.cos(yrot)+z*Math.sin(yrot);
				            direction.z=-x*Math.sin(yrot)+z*Math.cos(yrot);
				            z=direction.z;

				            direction.y=y*Math.cos(xrot)-z*Math.sin(xrot);
				            direction.z=y*Math.sin(xrot)+z*Math.cos(xrot);

				            direction.normalize();
				            Vector3d directionScan=new Vector3d(direction);
				            xform.transform(directionScan);
				            // The reversed direction is scored, so the search favours normals that
				            // face against the insertion direction.
				            directionScan.x=-directionScan.x;
				            directionScan.y=-directionScan.y;
				            directionScan.z=-directionScan.z;

				            dirsum=0.;
				            if(m_SelectedTriangles!=null) {
				                // Every second vertex is sampled, with three normal floats per
				                // vertex. Bit 0 of the selection byte marks a vertex as included.
				                for(i=0;i<vc;i+=2) {
				                    if((m_SelectedTriangles[i]&1)!=0)
				                        dirsum+=normals[i*3+0]*directionScan.x
                                                +normals[i*3+1]*directionScan.y
                                                +normals[i*3+2]*directionScan.z;
                                }
                            } else {
                                for(i=0;i<vc;i+=2)
                                    dirsum+=normals[i*3+0]*directionScan.x
                                            +normals[i*3+1]*directionScan.y
                                            +normals[i*3+2]*directionScan.z;
                            }
				            // The best score starts at 0, so a non-positive sum never replaces the
				            // starting direction.
				            if(dirsum>maxxrots){
					            maxxrots=dirsum;
					            maxxrota=xrot;
					            maxyrota=yrot;
					            maxzrota=zrot;
					            			            
					            mvecx=direction.x;
					            mvecy=direction.y;
					            mvecz=direction.z;
				            }
				        }
				    }
				}			
				RxLogWriter.LOG.debug("!");
				RxLogWriter.LOG.debug("max xrot:"+((float)maxxrota));
				RxLogWriter.LOG.debug("max yrot:"+((float)maxyrota));
				RxLogWriter.LOG.debug("max zrot:"+((float)maxzrota));
				if(l==0) {
				    curz=maxzrota;
				    cury=maxyrota;
				    curx=maxxrota;
				    range=0.1;
				    step=0.02;
                }
			}
			ave.x=mvecx;
			ave.y=mvecy;
			ave.z=mvecz;
			ave.normalize();
		} else {	
			RxLogWriter.LOG.debug("no normals from model");
		}
		return ave;
	}
}
