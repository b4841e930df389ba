package torrotor.renderer;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.attributes.PlanarShapeAttr;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;

/**
 * Renderer panel of the image cube. Among other things it places the cutting,
 * comparison, implant-centric and tracking plane attributes of the cube
 * renderer from the current orientation and slice values.
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel,
        SliceChangeListener, ActionModeChangeListener, ModuleChangeListener,
        AnnotationChangeListener, ImageChangeListener, ModelChangeListener {
    
    private CubeOrientation m_PanOrientation;
    private CubeRenderer m_CubeRenderer;                      
    
     
    protected ImageController m_ImageController; 
    protected ActionController m_ActionController;     
    
    /**
     * Sizes start at 0 and the plane methods divide by them, so they must be set before any plane
     * update; with 0 the scale factor is infinite.
     */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;   
    

    /**
     * Starts true and is cleared only by setInitDone.
     */
    private boolean m_PausePaint = true;    
    
    
    /**
     * Only the corner point is normalized by the volume size along dir and has its z flipped; uh
     * and uw are passed on unscaled. A dir that is none of DIR_X, DIR_Y or DIR_Z leaves every
     * attribute unchanged.
     */
    private void setSurgeryPlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw){
        RxVector3 ucs = new RxVector3(uc);
        if(dir == CubeOrientation.DIR_X){
            ucs = ucs.scale(1/(double)m_XSize);
            ucs.z = -ucs.z;            
            m_CubeRenderer.m_SurgeryXPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Y){
            ucs = ucs.scale(1/(double)m_YSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_SurgeryYPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Z){
            ucs = ucs.scale(1/(double)m_ZSize);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_SurgeryZPlaneValueAttr.set(ucs, uh, uw);
        }
    }    
    
    
    /**
     * Same as setSurgeryPlane, except the caller supplies the scale factor instead of 1/size along
     * dir.
     */
    private void setComparePlane(Object dir, RxVector3 uc, RxVector3 uh, RxVector3 uw,double dimensionScale){
        RxVector3 ucs = new RxVector3(uc);
        if(dir == CubeOrientation.DIR_X){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CXPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Y){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CYPlaneValueAttr.set(ucs, uh, uw);
        }else if(dir == CubeOrientation.DIR_Z){
            ucs = ucs.scale(dimensionScale);
            ucs.z = -ucs.z;
            m_CubeRenderer.m_CZPlaneValueAttr.set(ucs, uh, uw);
        }
    }    

    /**
     * Places the axial plane from the pan orientation alone, ignoring any linked orientation.
     */
    private void updateAxialPAPlane(double slice) {
        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (orientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (orientation.getHeightVec(dir));
        // Flipping uh means the h * -0.5 step below moves half a height along the original height
        // vector, so the corner sits on that side.
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (orientation.getBaseVec(dir));   
        
        
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));            
        int d = orientation.getSize(dir);
        
        // determine the corner point P0        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        // The center is shifted by -getSizeX() in z before the corner is computed; the z flip
        // after normalizing depends on this offset.
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        // Corner = center - w/2*uw - h/2*uh - d/2*ud; with w = h = d = 400 and axis-aligned unit
        // vectors, each term is a 200 voxel step.
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        // Combined with scaling below, the corner is multiplied by getSizeX() * getPixelSizeMM() /
        // m_ZSize; for 400 voxels, 0.2 mm and m_ZSize 400 that is 0.2, giving millimetres.
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialPAPlaneValueAttr;
        // uh and uw are not divided by the size, so unit edge vectors become getSizeX() *
        // getPixelSizeMM() long, 80 in the example above.
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));    
        
        // Passes the pixel size together with its reciprocal, so a zero pixel size makes the
        // second value infinite.
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }  
    
    /**
     * Unlike updateAxialPAPlane, this uses the linked orientation when one exists and falls back
     * to the pan orientation.
     */
    private void updateAxialCAPlane(double slice){

        CubeOrientation orientation;
        if(m_PanOrientation.hasLinkedOrientation())
            orientation = m_PanOrientation.getLinkedOrientation();
        else
            orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (orientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (orientation.getHeightVec(dir));
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (orientation.getBaseVec(dir));   
        
        
        int w = orientation.getSize(orientation.getWidthDir(dir));
        int h = orientation.getSize(orientation.getHeightDir(dir));            
        int d = orientation.getSize(dir);
        
        // determine the corner point P0
        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialCAPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));   
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }         
    
    /**
     * Unlike the axial planes, uh is not flipped here and the corner is normalized by m_XSize.
     */
    private void updateSagittalPlane(double slice){

        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_X;
        
        RxVector3 uw = new RxVector3 (m_PanOrientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (m_PanOrientation.getHeightVec(dir));
        RxVector3 ud = new RxVector3 (m_PanOrientation.getBaseVec(dir));
        
        
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));            
        int d = m_PanOrientation.getSize(dir);
        
        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));

        uc = uc.scale(1/(double)m_XSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();        
        PlanarShapeAttr attr = m_CubeRenderer.m_SagittalPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));   
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    } 
    
    /**
     * Index is current rounded half up, e.g. 2.4 -> 2 and 2.5 -> 3. Only the upper bound is
     * checked; values above -1.5 give index 0 or more. When out of range both attributes keep
     * their previous values.
     */
    private void updateCrossSectionPlane(ArrayList<RxVector3[]> sections, double width, double current, int min, int max, double implantCentricAngle){
                    // get from sections the current plane at current
            RxVector3[] pntVec;
            if(current + 0.5 < sections.size()){
                pntVec = sections.get((int)(current+0.5));
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_CrossSecPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
                
                // The tangent plane keeps converted vectors 0 and 2 and uses vector 3 in place of
                // 1, so the converter must return at least four vectors.
                RxVector3[] normalPlane = new RxVector3[3];
                normalPlane[0] = unitVecs[0];
                normalPlane[1] = unitVecs[3];
                normalPlane[2] = unitVecs[2];
                m_CubeRenderer.m_TangentCrossSecPlaneValueAttr.set(normalPlane,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

    }  
    
    /**
     * Orients the implant-centric plane through the volume center, turned by implantCentricAngle
     * relative to the cross-section nearest to that center.
     */
    private void updateImplantCentricPlane(double width, double height, double implantCentricAngle, ArrayList<RxVector3[]> m_Sections){
        CubeOrientation orientation;
        if(m_PanOrientation.hasLinkedOrientation())
            orientation = m_PanOrientation.getLinkedOrientation();
        else
            orientation = m_PanOrientation;
            
            
            RxVector3[] pntVec = new RxVector3[3];

            double x = 0.5 * m_ImageController.getSizeX();
            double y = 0.5 * m_ImageController.getSizeY();
            double z = 0.5 * m_ImageController.getSizeZ();
            
            
            // Sentinel distance: a section farther than this is never chosen, and closestCrossSec
            // stays null.
            double minDist = 9999999.0;
            RxVector3[] closestCrossSec = null;
            Point3d centerRot = null;
            
            if(m_Sections != null){
                centerRot = orientation.getRotationMatrix().rotatePnt(new Point3d(x,y,z));
                // Taken from the already chosen orientation, so this is the linked orientation of
                // that one, not of m_PanOrientation.
                CubeOrientation mainOrient = orientation.getLinkedOrientation();
                if(mainOrient != null){
                    Point3d rotCross = null; 
                    double dist = 0.0;
                    for(RxVector3[]  vec : m_Sections){
                        // The section's first point is moved to the center height before rotating,
                        // so only its in-plane position counts.
                        rotCross = new Point3d(vec[0].x, vec[0].y, z);
                        rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
                        dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, rotCross.x, rotCross.y, rotCross.z);
                        if(minDist > dist){
                            closestCrossSec = vec;
                            minDist = dist;
                        }
                    }
                }else{
                    double dist = 0.0;
                    for(RxVector3[]  vec : m_Sections){
                        // Without a main orientation the section point is used unrotated and given
                        // the rotated center's z, so the distance is in-plane only.
                        dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, vec[0].x, vec[0].y, centerRot.z);
                        if(minDist > dist){
                            closestCrossSec = vec;
                            minDist = dist;
                        }                        
                    }
                }
            }
            
            // With no closest section the plane is at implantCentricAngle minus a quarter turn.
            double crossSecAngle = implantCentricAngle - Math.PI/2.0;
            
            if(closestCrossSec != null){
                RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec),false);
                RxVector3 surf = new RxVector3(unitClosest[1]);
                // Only the horizontal direction of the section counts; z is dropped before
                // normalizing.
                surf.z=0;
                surf = surf.normalize();
                double unitWdx = surf.x; 
                // acos returns 0 to pi, so directions mirrored across the x axis give the same
                // angle. Example: surf (0,1) adds pi/2, making crossSecAngle equal
                // implantCentricAngle.
                double angle = Math.acos(unitWdx);
                crossSecAngle += angle;
                
                
            }
            
            double dx = Math.cos(crossSecAngle);
            double dy = Math.sin(crossSecAngle);
            // Three points define the plane: the center, one unit along the angle, and one unit up
            // in z. Angle 0 gives (x+1, y, 0) as the second point.
            pntVec[0] = new RxVector3(x,y,0);
            pntVec[1] = new RxVector3(x+dx,y+dy,0);
            pntVec[2] = new RxVector3(x,y,1);
            
            // The plane spans the full z range of the volume.
            int min = 0;
            int max = m_ImageController.getSizeZ();

            // rotate points for 3D visualization                                
            RxVector3[] rPntVec = orientation.getRotationMatrix().worldRotateVecPoint(pntVec);
            
            RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(rPntVec,false);
            // Width is the volume x size, not the width parameter.
            m_CubeRenderer.m_ImplantCentricPlaneValueAttr.set(unitVecs,m_ImageController.getSizeX(), min, max, 1.0 / m_ImageController.getPixelSizeMM());
            
            RxVector3[] normalPlane = new RxVector3[3];
            normalPlane[0] = unitVecs[0];
            normalPlane[1] = unitVecs[3];
            normalPlane[2] = unitVecs[2];
            
            m_CubeRenderer.m_ImplantCentricTangentPlaneValueAttr.set(normalPlane, m_ImageController.getSizeX(), min, max, 1.0 / m_ImageController.getPixelSizeMM());

    }  
    
    /**
     * Same construction as updateAxialPAPlane, stored in the TMJ attribute.
     */
    private void updateTMJAxialPlane(double slice){

        CubeOrientation orientation = m_PanOrientation;
        
        Object dir = CubeOrientation.DIR_Z;
        
        RxVector3 uw = new RxVector3 (m_PanOrientation.getWidthVec(dir));
        RxVector3 uh = new RxVector3 (m_PanOrientation.getHeightVec(dir));
        uh = uh.scale(-1);

        RxVector3 ud = new RxVector3 (m_PanOrientation.getBaseVec(dir));   
        
        
        int w = m_PanOrientation.getSize(m_PanOrientation.getWidthDir(dir));
        int h = m_PanOrientation.getSize(m_PanOrientation.getHeightDir(dir));            
        int d = m_PanOrientation.getSize(dir);
        
        // determine the corner point P0        
        RxVector3 center = new RxVector3 (orientation.getCenter(dir));
        center = center.add(new RxVector3(0, 0, -m_ImageController.getSizeX()));
        
        RxVector3 uc = center; 
        uc = uc.add(uw.scale(w * -0.5 ));
        uc = uc.add(uh.scale(h * -0.5 ));
        uc = uc.add(ud.scale(d * -0.5 ));
        
        // apply dir
        uc = uc.add(ud.scale(slice));
        uc = uc.scale(1/(double)m_ZSize);
        uc.z = -uc.z;
        
        double scaling = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
        PlanarShapeAttr attr = m_CubeRenderer.m_AxialTMJPlaneValueAttr;
        attr.set(uc.scale(scaling), uh.scale(scaling), uw.scale(scaling));    
        
        attr.setCubeValues(m_ImageController.getPixelSizeMM(), 1.0 / m_ImageController.getPixelSizeMM());
    }  
    
    /**
     * An out-of-range current, including -1 or an empty list, sets three zero points unconverted
     * instead of keeping the previous plane.
     */
    private void updateRightPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_RightPAPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

            else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();
                m_CubeRenderer.m_RightPAPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }   
    
    /**
     * Same rule as updateRightPAPlane, for the left attribute.
     */
    private void updateLeftPAPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_LeftPAPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }

            else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();
                m_CubeRenderer.m_LeftPAPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }        
    
    /**
     * Same rule as updateRightPAPlane, for the right cross attribute.
     */
    private void updateRightCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_RightCrossPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();                
                m_CubeRenderer.m_RightCrossPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }     
    
    /**
     * Same rule as updateRightPAPlane, for the left cross attribute.
     */
    private void updateLeftCrossPlane(ArrayList<RxVector3[]> sections, double width, int current, int min, int max){
                    // get from sections the current plane at current
            if(current > -1 && current < sections.size()){
                RxVector3[] pntVec = sections.get(current);
                RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
                m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(unitVecs,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }else{
                RxVector3[] pntVec = new RxVector3[3];
                pntVec[0] = new RxVector3();
                pntVec[1] = new RxVector3();
                pntVec[2] = new RxVector3();                                
                m_CubeRenderer.m_LeftCrossPlaneValueAttr.set(pntVec,width, min, max, 1.0 / m_ImageController.getPixelSizeMM());
            }
    }                
    
    public void setInitDone() {
        m_PausePaint = false;
    }
    
     private void updateJawSegmentationMarkers(){
        // Clears existing spheres first so repeated calls do not stack duplicate markers.
        m_CubeRenderer.removeTrackingMarkerSpheres();
        ArrayList<Point3d> points = m_ActionController.getJawTrackingController().getUpperTrackingCenterPoints(true).getMarkers();
        for(Point3d p : points)
            m_CubeRenderer.addTrackingMarkerSphere(p, true);
        points = m_ActionController.getJawTrackingController().getLowerTrackingCenterPoints(true).getMarkers();
        for(Point3d p : points)
            m_CubeRenderer.addTrackingMarkerSphere(p, false);
        }    
    
}
