/*
 * Plans and performs a one-piece Le Fort 1 cut on a bone segment. initOsteotomy builds a scene
 * graph of six SurgeryPlane objects and, once the anterior nasal spine (ANS) landmark has a
 * position, places control points around it along the head axes xDir_, yDir_ and zDir_. When the
 * user picks points, updatePointSelection decides which points are selected together, and
 * updatePlanes rebuilds every plane's corners from the current point positions. doCuts turns those
 * positions into voxel coordinates, carves the source segment with five three-plane cuts and
 * gathers the pieces into a maxilla segment and a cranium segment. resetOsteotomy drops the scene
 * graph so the next initOsteotomy starts over.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.RxProgressMonitor;

import torrotor.renderer.RendererPanelRT;

import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class OsteotomyLeFort1_1 extends Osteotomy{
    
    /**
     * Cut surfaces shown in the scene. Each takes four corners from control points in
     * updatePlanes, and each stays null until the first initOsteotomy.
     */
    private SurgeryPlane plane_R_front_;
    private SurgeryPlane plane_R_back_;
    private SurgeryPlane plane_L_front_;
    private SurgeryPlane plane_L_back_;
    private SurgeryPlane plane_depth_;
    private SurgeryPlane plane_middle_;
    
    /**
     * Right-side control points. R1 is created on R0's position and R2 on R3's, and
     * updatePointSelection always selects them with R0 and R3.
     */
    private ControlPoint control_R0_;
    private ControlPoint control_R1_;
    private ControlPoint control_R2_;
    private ControlPoint control_R3_;
    private ControlPoint control_R5_;
    private ControlPoint control_R6_;
    
    /**
     * Left-side control points, built the same way as the right side with every x offset negated.
     */
    private ControlPoint control_L0_;
    private ControlPoint control_L1_;
    private ControlPoint control_L2_;
    private ControlPoint control_L3_;
    private ControlPoint control_L5_;
    private ControlPoint control_L6_;
    
    /**
     * Midpoint of R5 and L5. It is a corner of all four side planes and the middle plane, is never
     * added to the scene graph and is only recomputed, never picked.
     */
    private ControlPoint control_LR_;
    
    /**
     * Set once control points exist. It stops initOsteotomy from placing them again and gates its
     * repaint; resetOsteotomy clears it.
     */
    boolean initDone_ = false;
    
    
    public OsteotomyLeFort1_1(){
        osteotomyName_ = "Le Fort 1 - 1 piece";
    }
    
    @Override
    protected void resetOsteotomy(){
        initDone_ = false;
        checkBox_.setEnabled(false);
        updateOrientationVectors();
        if (bg_ != null){
            og_.removeAllChildren();
            bg_.removeAllChildren();
            og_ = null;
            bg_ = null;
        }
    }

    public void initOsteotomy(){
        // The graph is built only when none exists, so a later call made while the ANS still has
        // no position reuses the same planes.
        if (bg_ == null){
            float capPlaneTransparency = 0.5f;
            plane_R_front_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_R_front_.setName("Le Fort 1 - R front");
            plane_R_back_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_R_back_.setName("Le Fort 1 - R back");
            plane_L_front_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_L_front_.setName("Le Fort 1 - L front");
            plane_L_back_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_L_back_.setName("Le Fort 1 - L back");
            plane_depth_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_depth_.setName("Le Fort 1 - depth");
            plane_middle_ = new SurgeryPlane(null, null, null, null, false, null, capPlaneTransparency);
            plane_middle_.setName("Le Fort 1 - middle");
    
            // An OrderedGroup draws its children in insertion order, so the six planes come before
            // the control points added further down. The capability bits allow children to be
            // added and replaced after the group is live.
            og_ = new OrderedGroup();
            og_.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
            og_.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
            og_.addChild(plane_R_front_);
            og_.addChild(plane_R_back_);
            og_.addChild(plane_L_front_);
            og_.addChild(plane_L_back_);
            og_.addChild(plane_depth_);
            og_.addChild(plane_middle_);
            
            // ALLOW_DETACH lets the whole osteotomy be removed from a live scene; the children
            // bits let its contents be read, added and replaced.
            bg_ = new BranchGroup();
            bg_.setCapability(BranchGroup.ALLOW_DETACH);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            bg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    
            bg_.addChild(og_);
        }
        // Points are placed only when the ANS has a position and placement has not yet happened.
        // If the ANS has no point, initDone_ stays false and no repaint is requested.
        AnatomicLandmark ans = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
        if (ans.getPoint() != null && !initDone_){
            // width and depth are offsets along xDir_ and yDir_, in the same units as the landmark
            // coordinates.
            double width = 40.0;
            double depth = 25.0;
            CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
            
            // The ANS is expressed in head orientation through the root segment, so the offsets
            // below follow the head axes.
            Point3d ansInHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(ans, rootSegment, true, false);
            // Worked example with A = ANS: r0 = A + 5x + 5z, and r3 = A + (5 + 40)x + 25y + (5 - 5
            // - 10)z = A + 45x + 25y - 10z.
            Vector3d r0 = new Vector3d(ansInHeadOrientation);
            Vector3d dx = new Vector3d(xDir_);
            Vector3d dy;
            Vector3d dz = new Vector3d(zDir_);
            dz.scale(5);
            dx.scale(5);
            r0.add(dz);
            r0.add(dx);
            Vector3d r2 = new Vector3d(r0);
            dy = new Vector3d(yDir_);
            dy.scale(depth);
            r2.add(dy);
            dz = new Vector3d(zDir_);
            dz.scale(-5);
            r2.add(dz);
            Vector3d r3 = new Vector3d(r2);
            dx = new Vector3d(xDir_);
            dx.scale(width);
            r3.add(dx);
            Vector3d r1 = new Vector3d(r0);
            r1.add(dx);
            dz = new Vector3d(zDir_);
            dz.scale(-10);
            r3.add(dz);
            r1.add(dz);
            control_R0_ = new ControlPoint(this, r0);
            // R1 is placed on R0's position and R2 (below) on R3's, so each pair starts out
            // coinciding.
            control_R1_ = new ControlPoint(this, r0);
            control_R3_ = new ControlPoint(this, r3);
            // r5 lies a further 25 along y: A + 45x + 50y - 10z.
            Vector3d r5 = new Vector3d(control_R3_.getControlPoint());
            dy = new Vector3d(yDir_);
            dy.scale(25);
            r5.add(dy);
            control_R5_ = new ControlPoint(this, r5);
            control_R2_ = new ControlPoint(this, r3);
            
            // Left side control points
            Vector3d l0 = new Vector3d(ansInHeadOrientation);
            // Same steps with x negated: l0 = A - 5x + 5z, l3 = A - 45x + 25y - 10z, and later l5
            // = A - 45x + 50y - 10z.
            dx = new Vector3d(xDir_);
            dz = new Vector3d(zDir_);
            dz.scale(5);
            dx.scale(-5);
            l0.add(dz);
            l0.add(dx);
            Vector3d l2 = new Vector3d(l0);
            dy = new Vector3d(yDir_);
            dy.scale(depth);
            l2.add(dy);
            dz = new Vector3d(zDir_);
            dz.scale(-5);
            l2.add(dz);
            Vector3d l3 = new Vector3d(l2);
            dx = new Vector3d(xDir_);
            dx.scale(-width);
            l3.add(dx);
            Vector3d l1 = new Vector3d(l0);
            l1.add(dx);
            dz = new Vector3d(zDir_);
            dz.scale(-10);
            l3.add(dz);
            l1.add(dz);
            control_L0_ = new ControlPoint(this, l0);
            control_L1_ = new ControlPoint(this, l0);
            control_L3_ = new ControlPoint(this, l3);
            Vector3d l5 = new Vector3d(control_L3_.getControlPoint());
            dy = new Vector3d(yDir_);
            dy.scale(25);
            l5.add(dy);
            control_L5_ = new ControlPoint(this, l5);
            control_L2_ = new ControlPoint(this, l3);
            
            // Medial control points
            Vector3d dir = new Vector3d(control_L5_.getControlPoint());
            // LR = R5 + (L5 - R5) / 2 = A + 50y - 10z. The ±45x offsets cancel, so LR starts on
            // the midline.
            dir.sub(control_R5_.getControlPoint());
            dir.scale(0.5);
            Vector3d r4 = new Vector3d(control_R5_.getControlPoint());
            r4.add(dir);
            control_LR_ = new ControlPoint(this, r4);
            
            // Down points
            Vector3d controlPointLowR = new Vector3d(control_R5_.getControlPoint());
            Vector3d controlPointLowL = new Vector3d(control_L5_.getControlPoint());
            dz = new Vector3d(zDir_);
            // R6 and L6 sit 30 below R5 and L5 along z and form the lower edge of the depth plane.
            dz.scale(-30);
            controlPointLowR.add(dz);
            controlPointLowL.add(dz);
            control_R6_ = new ControlPoint(this, controlPointLowR);
            control_L6_ = new ControlPoint(this, controlPointLowL);
            
            // Plane corners are set from the new points before those points are added to the
            // graph.
            updatePlanes();
            
            // Only eight points go into the graph. R1, R2, L1, L2 and LR exist only as plane
            // corners.
            og_.addChild(control_R0_);
            og_.addChild(control_R3_);
            og_.addChild(control_R5_);
            og_.addChild(control_R6_);
            og_.addChild(control_L0_);
            og_.addChild(control_L3_);
            og_.addChild(control_L5_);
            og_.addChild(control_L6_);
            
            initDone_ = true;
        }
        // A repaint is requested on every call once placement exists, including later calls that
        // place nothing new.
        if (initDone_){
            rayTracingPanel_.m_NeedToUpdateJava3D = true;
            rayTracingPanel_.repaint();
        }
    }
    
    /**
     * Rebuilds the selection from one picked point. Every point is cleared first, then the picked
     * point's group is set to value: R0 with R1, L0 with L1, R3 with R2, L3 with L2, both R6 and
     * L6, and both R5 and L5. When value is false the list stays empty. LR never enters the list.
     */
    @Override
    protected void updatePointSelection(boolean value, ControlPoint selectedPoint, boolean isAltDown){
        ControlPoint p = null;
        // The list holds only the current group. Clearing it together with all the flags keeps the
        // list and the flags in step.
        selectedControlPoints_.clear();
        
        control_R0_.setSelected(false);
        control_R1_.setSelected(false);
        control_R2_.setSelected(false);
        control_R3_.setSelected(false);
        control_R5_.setSelected(false);
        control_R6_.setSelected(false);
        
        control_L0_.setSelected(false);
        control_L1_.setSelected(false);
        control_L2_.setSelected(false);
        control_L3_.setSelected(false);
        control_L5_.setSelected(false);
        control_L6_.setSelected(false);
        
        control_LR_.setSelected(false);
        
        if (selectedPoint.equals(control_R0_)){
            p = control_R0_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_R1_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
        if (selectedPoint.equals(control_L0_)){
            p = control_L0_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_L1_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
        
        if (selectedPoint.equals(control_R3_)){
            p = control_R3_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_R2_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
        if (selectedPoint.equals(control_L3_)){
            p = control_L3_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_L2_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
        // Picking either lower point selects both, so the depth plane's lower edge is handled as a
        // pair.
        if (selectedPoint.equals(control_L6_) || selectedPoint.equals(control_R6_)){
            p = control_L6_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_R6_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
        
        // Picking R5 or L5 selects both, and updatePlanes then re-centres LR between them.
        if (selectedPoint.equals(control_L5_) || selectedPoint.equals(control_R5_)){
            p = control_L5_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
            p = control_R5_.setSelected(value);
            if (value)
                selectedControlPoints_.add(p);
        }
    }

    /**
     * Recomputes LR when R5 or L5 is in the selection, then sets every plane's four corners from
     * the current points. LR must be updated first because five planes use it. The middle plane
     * passes LR twice, so it is the triangle L0, R0, LR.
     */
    @Override
    protected void updatePlanes(){
        // LR is recomputed once for each matching entry; with both R5 and L5 selected it is set
        // twice to the same midpoint.
        for (ControlPoint p: selectedControlPoints_){
            if (p.equals(control_L5_) || p.equals(control_R5_)){
                // Medial control point
                Vector3d dir = new Vector3d(control_L5_.getControlPoint());
                dir.sub(control_R5_.getControlPoint());
                dir.scale(0.5);
                Vector3d lr = new Vector3d(control_R5_.getControlPoint());
                lr.add(dir);
                control_LR_.setTransform(lr);
            }
        }
        // R1 starts on R0 and R2 on R3, so each front and back plane starts with two coinciding
        // corners.
        plane_R_front_.updateCoords(control_LR_.getControlPoint(), control_R0_.getControlPoint(), control_R3_.getControlPoint(), control_R1_.getControlPoint());
        plane_R_back_.updateCoords(control_LR_.getControlPoint(), control_R2_.getControlPoint(), control_R5_.getControlPoint(), control_R3_.getControlPoint());
        plane_L_front_.updateCoords(control_LR_.getControlPoint(), control_L0_.getControlPoint(), control_L3_.getControlPoint(), control_L1_.getControlPoint());
        plane_L_back_.updateCoords(control_LR_.getControlPoint(), control_L2_.getControlPoint(), control_L5_.getControlPoint(), control_L3_.getControlPoint());
        // The depth plane spans the upper points L5, R5 and the lower points L6, R6.
        plane_depth_.updateCoords(control_L6_.getControlPoint(), control_L5_.getControlPoint(), control_R6_.getControlPoint(), control_R5_.getControlPoint());
        plane_middle_.updateCoords(control_L0_.getControlPoint(), control_R0_.getControlPoint(), control_LR_.getControlPoint(), control_LR_.getControlPoint());
    }
    
    /**
     * Returns the smallest distance from root to the front, back and middle planes, treating three
     * corners of each plane as a triangle. getDistance results of -1 are skipped. When the root's
     * annotation is selected, one triangle of the nearest plane is coloured green.
     */
    @Override
    protected double getRootPointMinimumDistanceToOsteotomyPlanes(AnatomicLandmark root){
        // 10000 means nothing found, so it is returned when no plane gives a usable distance below
        // it.
        double minDist = 10000;
        boolean isSelected = root.getCAnnotation().isSelected();
        int[] selectedIndices = new int[6];
        SurgeryPlane selectedPlane = null;
        // R front
        double d = getDistance(plane_R_front_.getCorners()[0], plane_R_front_.getCorners()[1], plane_R_front_.getCorners()[2], root);
        // The strict < keeps the earlier plane on a tie, so the order R front, L front, R back, L
        // back, middle decides ties.
        if (d != -1){
            if (d < minDist){
                minDist = d;
                if (isSelected){
                    selectedIndices = plane_R_front_.getTriangleIndices(0, 3, 2);
                    selectedPlane = plane_R_front_;
                }
            }
        }
        // L front
        d = getDistance(plane_L_front_.getCorners()[0], plane_L_front_.getCorners()[2], plane_L_front_.getCorners()[1], root);
        if (d != -1){
            if (d < minDist){
                minDist = d;
                if (isSelected){
                    selectedIndices = plane_L_front_.getTriangleIndices(0, 3, 2);
                    selectedPlane = plane_L_front_;
                }
            }
        }
        // R back
        d = getDistance(plane_R_back_.getCorners()[0], plane_R_back_.getCorners()[1], plane_R_back_.getCorners()[2], root);
        if (d != -1){
            if (d < minDist){
                minDist = d;
                if (isSelected){
                    selectedIndices = plane_R_back_.getTriangleIndices(0, 3, 2);
                    selectedPlane = plane_R_back_;
                }
            }
        }
        // L back
        d = getDistance(plane_L_back_.getCorners()[0], plane_L_back_.getCorners()[2], plane_L_back_.getCorners()[1], root);
        if (d != -1){
            if (d < minDist){
                minDist = d;
                if (isSelected){
                    selectedIndices = plane_L_back_.getTriangleIndices(0, 3, 2);
                    selectedPlane = plane_L_back_;
                }
            }
        }
        // middle
        d = getDistance(plane_middle_.getCorners()[0], plane_middle_.getCorners()[1], plane_middle_.getCorners()[2], root);
        if (d != -1){
            if (d < minDist){
                minDist = d;
                if (isSelected){
                    selectedIndices = plane_middle_.getTriangleIndices(0, 1, 3);
                    selectedPlane = plane_middle_;
                }
            }
        }
        
        // selectedPlane is set only when some plane won while isSelected was true, so at most one
        // triangle is coloured per call.
        if (isSelected && minDist != 10000 && selectedPlane != null){
            selectedPlane.setTriangleColor(selectedIndices, Color.GREEN);
        }
        return minDist;
    }
    
    /**
     * Restores red on every plane that exists. The null checks let this run before the first
     * initOsteotomy.
     */
    public void resetPlaneColors(){
        if (plane_R_front_ != null)
            plane_R_front_.setColor(Color.RED);
        if (plane_R_back_ != null)
            plane_R_back_.setColor(Color.RED);
        if (plane_L_front_ != null)
            plane_L_front_.setColor(Color.RED);
        if (plane_L_back_ != null)
            plane_L_back_.setColor(Color.RED);
        if (plane_depth_ != null)
            plane_depth_.setColor(Color.RED);
        if (plane_middle_ != null)
            plane_middle_.setColor(Color.RED);
    }
    
    /**
     * Cuts sourceSegment at the current control point positions, converted to its voxel
     * coordinates. Each of five steps adds three planes through lr and lr_down to a segment, then
     * calls cutData. The first step splits sourceSegment into maxilla_mid (type 4) and
     * maxilla_skull (type 3). Each later step cuts a piece from maxilla_skull, moves piece 0 under
     * maxilla_mid and joins it in. pm may be null, in which case progress is not reported.
     */
    public void doCuts(CBoneSegment sourceSegment, ArrayList<CBoneSegment> resultSegments, ArrayList<CBoneSegment> selectedSegments, RendererPanelRT rendererPanelRT, TreeTransferHandler treeTransferHandler,
            RxProgressMonitor pm, int progress, int progress_step){
        if (pm != null){
            pm.setNote("Le Fort 1 - 1 piece in progress");
        }
        Vector3d r0 = getWorldPointAsVoxelPoint(sourceSegment, control_R0_.getControlPoint());
        Vector3d r3 = getWorldPointAsVoxelPoint(sourceSegment, control_R3_.getControlPoint());
        Vector3d r5 = getWorldPointAsVoxelPoint(sourceSegment, control_R5_.getControlPoint());
        Vector3d l0 = getWorldPointAsVoxelPoint(sourceSegment, control_L0_.getControlPoint());
        Vector3d l3 = getWorldPointAsVoxelPoint(sourceSegment, control_L3_.getControlPoint());
        Vector3d l5 = getWorldPointAsVoxelPoint(sourceSegment, control_L5_.getControlPoint());
        Vector3d lr = getWorldPointAsVoxelPoint(sourceSegment, control_LR_.getControlPoint());
        // The lower midpoint is formed in world coordinates and converted once. At the starting
        // positions lr_down = R6 + (L6 - R6) / 2 = A + 50y - 40z.
        Vector3d temp_L6 = new Vector3d(control_L6_.getControlPoint());
        Vector3d temp_R6 = new Vector3d(control_R6_.getControlPoint());
        Vector3d mid = new Vector3d(temp_L6);
        mid.sub(temp_R6);
        mid.scale(0.5);
        Vector3d temp = new Vector3d(temp_R6);
        temp.add(mid);
        Vector3d lr_down = getWorldPointAsVoxelPoint(sourceSegment, temp);
        SurgeryOperators.Plane3D plane;
        ArrayList<CBoneSegment> tempSegments = new ArrayList<>();
        
        // Le Fort 1 - 1 piece
        // 1) Cut Maxilla - Cranium
        // 1.1) using the median cut plane (r3 - r5 - lr).
        plane = getPlane(r3, r5, lr);
        sourceSegment.addPlane(plane);
        plane = getPlane(r3, lr, lr_down);
        sourceSegment.addPlane(plane);
        plane = getPlane(lr, r5, lr_down);
        sourceSegment.addPlane(plane);
        tempSegments = cutData(sourceSegment, rendererPanelRT, false);
        if (pm != null){
            progress += progress_step;
            pm.setProgress(progress);
        }
        // Piece 0 of the first cut becomes the maxilla and piece 1 the cranium. setType tags them
        // 4 and 3.
        CBoneSegment maxilla_mid = tempSegments.get(0);
        maxilla_mid.setType(4);
        CBoneSegment maxilla_skull = tempSegments.get(1);
        maxilla_skull.setType(3);
        // 1.1 The other piece "Cranium" (maxilla_skull)
        
        // 1.2 Maxilla side cuts
        
        // 1.2.1) Right side cut using (lr - r0 - r3)
        plane = getPlane(r0, r3, lr);
        maxilla_skull.addPlane(plane);
        plane = getPlane(r0, lr, lr_down);
        maxilla_skull.addPlane(plane);
        plane = getPlane(lr_down, lr, r3);
        maxilla_skull.addPlane(plane);
        tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
        if (pm != null){
            progress += progress_step;
            pm.setProgress(progress);
        }
        // Only piece 0 is moved. maxilla_skull keeps the rest and receives the next three planes.
        changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
        joinSubSegments(maxilla_mid);

        // 1.2.2) Middle cut using (r0 - lr - l0)
        plane = getPlane(l0, r0, lr);
        maxilla_skull.addPlane(plane);
        plane = getPlane(l0, lr, lr_down);
        maxilla_skull.addPlane(plane);
        plane = getPlane(r0, lr_down, lr);
        maxilla_skull.addPlane(plane);
        
        tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
        if (pm != null){
            progress += progress_step;
            pm.setProgress(progress);
        }
        changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
        joinSubSegments(maxilla_mid);

        // 1.2.3) Left cut with (l0 - l3 - lr)
        plane = getPlane(l0, lr, l3);
        maxilla_skull.addPlane(plane);
        plane = getPlane(l3, lr, lr_down);
        maxilla_skull.addPlane(plane);
        plane = getPlane(l0, lr_down, lr);
        maxilla_skull.addPlane(plane);

        tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
        if (pm != null){
            progress += progress_step;
            pm.setProgress(progress);
        }
        changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
        joinSubSegments(maxilla_mid);

        // 1.2.4) Left cut with (l3 - l5 - lr)
        plane = getPlane(l3, lr, l5);
        maxilla_skull.addPlane(plane);
        plane = getPlane(l3, lr_down, lr);
        maxilla_skull.addPlane(plane);
        plane = getPlane(l5, lr, lr_down);
        maxilla_skull.addPlane(plane);

        tempSegments = cutData(maxilla_skull, rendererPanelRT, false);
        if (pm != null){
            progress += progress_step;
            pm.setProgress(progress);
        }
        changeSegmentParent(tempSegments.get(0), maxilla_mid, treeTransferHandler);
        joinSubSegments(maxilla_mid);
        
        // Move the landmarks to correct segments
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.A, maxilla_mid);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES, maxilla_mid);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE, maxilla_mid);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.LEFT_ORBITALE, maxilla_skull);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.LEFT_PORION, maxilla_skull);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.RIGHT_PORION, maxilla_skull);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.SELLA, maxilla_skull);
        surgeryContainer_.moveLandmarkToTargetSegment(AnatomicLandmark.Type.NASION, maxilla_skull);
        resultSegments.add(maxilla_mid);
        resultSegments.add(maxilla_skull);

        // Both segments are returned, but only the maxilla is marked selected.
        selectedSegments.add(maxilla_mid);
    }
    
    /**
     * Five matches the five cutData calls in doCuts, and each of those calls advances progress
     * once.
     */
    @Override
    protected int getNumberOfCuts(){
        return 5;
    }
}
