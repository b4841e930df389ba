/*
 * Keeps per-module 2D measurement shapes (lengths, angles, texts and ROIs) for panoramic,
 * cross-section, axial and sagittal views in step with 3D annotations attached to stored
 * voxel-cube views. The update*Models methods reset the matching storage vectors. They keep only
 * view/annotation pairs whose stored axes, center, slice or panoramic id fit the current
 * orientation and slice model, and project each one through convertTo2D. The store* and update*
 * methods run the reverse path: convertTo3D maps edited control points back into volume space, a
 * CAnnotation is written to the image, and a view is added or renamed whose colon-separated name
 * later supplies the displayed value. Slice and action-mode events trigger the rebuilds, and these
 * are deferred through m_GenerationNeeded while m_GenerationState is off.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Listens to slice and action-mode events so that a change of slice, panoramic curve, section or
 * view mode rebuilds only the storages it affects. The length, angle, text and ROI storages,
 * m_Orientation and m_Annotations are not declared here, so they are inherited from
 * AnnotationModel; all storages are keyed by module key.
 */
public class AnnotationModelPan extends AnnotationModel implements SliceChangeListener, ActionModeChangeListener {
    
    /**
     * Supplies spline points per panoramic slice, cross-section rectangles, current slices and
     * centric-view parameters. The rebuild callers test it for null before doing panoramic or
     * cross-section work.
     */
    private SliceModelPanoramic m_SliceController;
    
    /**
     * While false, events that would rebuild shapes only set m_GenerationNeeded. An action event
     * with id 31 that turns it back on replays the full rebuild.
     */
    private boolean m_GenerationState = true;
    /**
     * Records that at least one rebuild was skipped while generation was off. It is cleared after
     * the replay in actionModeChangePerformed.
     */
    private boolean m_GenerationNeeded = false;
    /**
     * Read only when cross-section view attributes are built, where it is stored as 0 or 1 under
     * attribute 25.
     */
    private boolean m_FullArcMode = false;
    /**
     * Likewise only copied into cross-section view attribute 60 as 0 or 1.
     */
    private boolean m_ShowTangentMode = false;
    /**
     * Switches cross-section geometry to a section through the volume center at the slice model's
     * centric angle. Stored view names then carry centric module keys, while storage lookups keep
     * using the non-centric keys.
     */
    private boolean m_CentricViewMode = false;
    
    /** Creates a new instance of AnnotationModelPan */
    public AnnotationModelPan(ImageController imageController, SliceModelPanoramic sliceController, String uiKey) {
        super(imageController, sliceController, uiKey);
        // Conversions and rebuilds all read m_Orientation, so it is fixed here to the first
        // panoramic orientation. An empty array would throw ArrayIndexOutOfBoundsException.
        CubeOrientation[] orients =  m_ImageController.getPanoramicOrientations();
        m_Orientation = orients[0];
        m_SliceController = sliceController;
    }
    
    /**
     * Stored vertices hold integer coordinates scaled by 1000, and dividing restores volume units:
     * (12345, 800, 0) becomes (12.345, 0.8, 0.0). Order is preserved, so vertex i still pairs with
     * label point i.
     */
    private Vector<Point3d> convertVertices(LinkedList<AnnotationVertex> verts) {
        Vector<Point3d> vertices = new Vector<Point3d>();
        for (AnnotationVertex vert : verts) {
            Point3d pnt = new Point3d();
            pnt.set(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
            vertices.add(pnt);
        }
        return vertices;
    }
    
    /**
     * Maps a volume point onto the panoramic image. After the orientation rotation is undone, the
     * point's x/y is matched to the index of the nearest spline point within 0.1; that index
     * becomes the image column and z becomes the row. Returns null when no spline point lies that
     * close, which callers treat as a point no longer on the current curve.
     */
    private Point2d convertPanoramicPoint(Point3d pnt, ArrayList<Point2d> panPoints) {
        if (m_Orientation.rotationSet()) {
            pnt = m_Orientation.getRotationMatrix().unrotatePnt(pnt);
        }
        double rx = pnt.x;
        double ry = pnt.y;
        //find the closest spline point
        int currX = -1;
        // Serves both as the search radius and as the running best distance, so only points
        // strictly closer than 0.1 can be picked. Example: spline points (10,5), (10.05,5),
        // (10.2,5) and point (10.04,5,30) give distances 0.04, 0.01 and 0.16, so index 1 wins and
        // the result is (1, 30).
        double mindist = 0.1;
        for (int i = 0; i < panPoints.size(); i++) {
            Point2d splinePnt = panPoints.get(i);
            double sx = splinePnt.x;
            double sy = splinePnt.y;
            
            double dist = distance(sx, sy, rx, ry);
            // An exact hit cannot be beaten, so the search stops at once and keeps the first such
            // index.
            if (dist == 0) {
                currX = i;
                break;
            } else if (dist < mindist) {
                mindist = dist;
                currX = i;
            }
        }
        
        Point2d returnPnt = null;
        if (currX != -1) {
            returnPnt = new Point2d(currX, pnt.z);
        }
        
        return returnPnt;
    }
    
    /**
     * Plain Euclidean distance in the xy plane; (3,4) against (0,0) gives 5.
     */
    private double distance(double sx, double sy, double rx, double ry) {
        double diff_X = sx - rx;
        double diff_Y = sy - ry;
        return Math.sqrt(diff_X * diff_X + diff_Y * diff_Y);
    }
    
    @Override
    protected boolean convertTo2D(String moduleKey, double slice, CAnnotation anno, String value) {
        boolean depricatedData = false;
        int type = anno.getAnnotation().getAnnotationType();
        int number = anno.getAnnotationNumber();
        LinkedList<AnnotationVertex> verts = anno.getVertices();
        Point3d pnt = null;
        int width = 0;
        int height = 0;
        // Axial and sagittal shapes take their width and height from the orientation's size along
        // the in-plane directions of the z or x axis. The panoramic and cross-section branches
        // overwrite these values.
        if (Constant3D.sagittalModule(moduleKey)) {
            width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_X));
            height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_X));
        } else if (Constant3D.axialModule(moduleKey)) {
            width = m_Orientation.getSize(m_Orientation.getWidthDir(CubeOrientation.DIR_Z));
            height = m_Orientation.getSize(m_Orientation.getHeightDir(CubeOrientation.DIR_Z));
        }
        if (Constant3D.panoramicModule(moduleKey)) {
            // The slice is rounded to the nearest spline, so 3.6 becomes (int)4.1 = 4. With no
            // spline points for that slice nothing is built and false is returned.
            ArrayList<Point2d> panPoints = m_SliceController.getSplinePoints((int)(slice + 0.5));
            if (panPoints.size() > 0) {
                height = m_Orientation.getSize(m_Orientation.getHeightDir((CubeOrientation.DIR_Z)));
                // There is one image column per spline point, so the column index from
                // convertPanoramicPoint already lies in range.
                width = panPoints.size();
                
                if (type == 20) {
                    Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                    len.setDataDimensions(width, height, -1);
                    len.setSlice(slice);
                    len.setAnnotationNumber(number);
                    len.setEditColor(m_EditColor);
                    
                    Vector<Point3d> labelPnts = convertLabels(anno);
                    Vector<Point3d> vertices = convertVertices(verts);
                    Label2D label = null;
                    // Vertex i takes label point i when one exists. When there are fewer label
                    // points than vertices, later vertices reuse the last label built, and an
                    // unmappable label point clears it.
                    for (int i = 0; i < vertices.size(); i++) {
                        Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
                        // An unmappable vertex is skipped but flags the whole annotation; the
                        // shape is then dropped after the loop.
                        if (vert == null) {
                            depricatedData = true;
                        } else {
                            if (labelPnts != null && labelPnts.size() > i) {
                                Point2d labelPos = convertPanoramicPoint(labelPnts.get(i), panPoints);
                                if (labelPos != null) {
                                    label = new Label2D(Label2D.LENGTH, i, moduleKey);
                                    label.set(labelPos.x, labelPos.y);
                                } else
                                    label = null;
                            }
                            len.addPoint(vert.x, vert.y, label);
                        }
                    }
                    // Only a length whose vertices all mapped is finished and stored.
                    if (!depricatedData) {
                        len.updateLabelPositions();
                        len.finish();
                        m_LengthStorage.get(moduleKey).add(len);
                    }
                } else if (type == 21) {
                    Vector<Point3d> labelPnts = convertLabels(anno);
                    Label2D label = null;
                    // Angles carry a single label, built from the first label point and passed
                    // along with every vertex.
                    if (labelPnts != null && labelPnts.size() != 0) {
                        Point3d lpnt = labelPnts.get(0);
                        Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);
                        if (labelPos == null) {
                            label = null;
                        } else {
                            label = new Label2D(Label2D.ANGLE, 1, moduleKey);
                            label.set(labelPos.x, labelPos.y);
                        }
                    }
                    Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                    ang.setDataDimensions(width, height, -1);
                    ang.setSlice(slice);
                    ang.setAnnotationNumber(number);
                    ang.setEditColor(m_EditColor);
                    
                    Vector<Point3d> vertices = convertVertices(verts);
                    for (int i = 0; i < vertices.size(); i++) {
                        Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
                        if (vert == null) {
                            depricatedData = true;
                        } else {
                            ang.addPoint(vert.x, vert.y, label);
                        }
                    }
                    // As with lengths, one unmappable vertex discards the angle and the flag is
                    // returned to the caller.
                    if (!depricatedData) {
                        ang.updateLabelPositions();
                        m_AngleStorage.get(moduleKey).add(ang);
                    }
                } else if (type == 2 || type == 11) {
                    Vector<Point3d> labelPnts = convertLabels(anno);
                    Label2D label = null;
                    if (labelPnts != null && labelPnts.size() != 0) {
                        Point3d lpnt = labelPnts.get(0);
                        Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);
                        // The text label is created even when its position does not map, and is
                        // then left unpositioned.
                        label = new Label2D(Label2D.TEXT, 1, moduleKey);
                        if (labelPos != null) {
                            label.set(labelPos.x, labelPos.y);
                        }
                    }
                    // Annotation type 11 becomes text kind 5 and type 2 becomes kind 6; storeText
                    // and updateText apply the inverse mapping.
                    Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? 5 : 6);
                    text.setDataDimensions(width, height, -1);
                    text.setSlice(slice);
                    text.setAnnotationNumber(number);
                    text.setEditColor(m_EditColor);
                    text.setValue(value);
                    
                    // Texts are anchored by point1, not by the vertex list, in the same
                    // thousandths as the vertices.
                    pnt = new Point3d(anno.getX1(1.0)/1000.0, anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
                    Point2d vert = convertPanoramicPoint(pnt, panPoints);
                    // An anchor off the current spline skips the text without marking the data as
                    // outdated.
                    if (vert != null) {
                        text.addPoint(vert.x, vert.y, label);
                        text.updateLabelPositions();
                        m_TextStorage.get(moduleKey).add(text);
                    }
                } else if (type == 16 || type == 15) {
                    Vector<Point3d> labelPnts = convertLabels(anno);
                    Label2D label = null;
                    if (labelPnts != null && labelPnts.size() != 0) {
                        Point3d lpnt = labelPnts.get(0);
                        Point2d labelPos = convertPanoramicPoint(lpnt, panPoints);
                        if (labelPos != null) {
                            label = new Label2D(Label2D.TEXT, 0, moduleKey);
                            label.set(labelPos.x, labelPos.y);
                        }
                    }
                    // Type 16 becomes ROI kind 7 and type 15 becomes kind 8, mirrored in storeROI
                    // and updateROI.
                    ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 16 ? 7 : 8);
                    roi.setDataDimensions(width, height, -1);
                    roi.setSlice(slice);
                    roi.setAnnotationNumber(number);
                    roi.setEditColor(m_EditColor);
                    Vector<Point3d> vertices = convertVertices(verts);
                    boolean allPntsFound = true;
                    // Only every second vertex (0, 2, 4, …) becomes a control point, and only the
                    // first one carries the label. The loop stops at the first point off the
                    // spline, and the ROI is then dropped without flagging the result.
                    for (int i = 0; i < verts.size(); i+=2) {
                        Point2d vert = convertPanoramicPoint(vertices.get(i), panPoints);
                        if (vert == null) {
                            allPntsFound = false;
                            break;
                        } else {
                            roi.addPoint(vert.x, vert.y, i == 0 ? label : null);
                        }
                    }
                    if (allPntsFound) {
                        roi.updateLabelPositions();
                        
                        // value holds the four statistics separated by spaces or tabs. The
                        // update*Models methods assemble it from fields 3 to 6 of the view name
                        // that storeROI wrote from getMean, getStd, getMin and getMax. The last
                        // two fields must parse as integers, or a NumberFormatException is thrown.
                        String[] sp = value.split("[\t ]");
                        roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
                        m_2DROIStorage.get(moduleKey).add(roi);
                    }
                }
            }
        } else  if (Constant3D.crossSecOfThisModule(moduleKey, "C")) {
            // Cross-section geometry uses the linked orientation when one exists. convertTo3D
            // makes the same choice, so both directions agree.
            CubeOrientation orientation = m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
            double dWidth;
            RxVector3[] unitVecs;
            // In centric mode the section passes through the volume center. The key is turned back
            // to its non-centric form so the shape lands in the same storage vector as ordinary
            // cross-section shapes.
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToNonCentric(moduleKey);
                // construct unit vectors for centric view
                double centricAngle = m_SliceController.getCentricViewAngle();
                dWidth = m_ImageController.getSizeX();
                height = m_ImageController.getSizeY();
                
                // fetch closest cross section rectangle
                ArrayList<RxVector3[]> sections = m_SliceController.getSections();
                RxVector3[] pntVec = new RxVector3[3];
                double x = 0.5 * m_ImageController.getSizeX();
                double y = 0.5 * m_ImageController.getSizeY();
                // Finds the stored section whose first corner lies closest, in the xy plane, to
                // the volume center rotated into the orientation's frame. The large start value
                // lets any realistic distance win; with no sections the heading correction below
                // is skipped.
                double   minDist = 9999999.0;
                RxVector3[] closestCrossSec = null;
                RxVector3[] vec             = null;
                Point3d     centerRot       = null;
                if (sections != null){
                    centerRot        = orientation.getRotationMatrix().rotatePnt(new Point3d(x, y,0.0));
                    for (int i = 0; i < sections.size(); i++) {
                        vec = sections.get(i);
                        double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, 0, vec[0].x, vec[0].y, 0);
                        if (minDist > dist) {
                            closestCrossSec  = vec;
                            minDist          = dist;
                        }
                    }
                }
                // The centric angle is offset by a quarter turn, and the closest section's own
                // heading in the xy plane is then added to it.
                double crossSecAngle = centricAngle - Math.PI / 2;
                if (closestCrossSec != null){
                    // The section is brought back into the unrotated frame, and its width
                    // direction is flattened to the xy plane and normalized. acos of its x part
                    // then gives an angle in [0, π]. Example: a width direction (0,1,0) gives
                    // acos(0) = π/2, so a centric angle of π/2 yields 0 + π/2 = π/2 and the
                    // direction (cos, sin) = (0, 1).
                    closestCrossSec  = orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec);
                    RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(closestCrossSec,false);
                    RxVector3 surf = new RxVector3(unitClosest[1]);
                    surf.z = 0.0;
                    surf = surf.normalize();
                    double unitWdx  = surf.x;
                    double angle    = Math.acos(unitWdx);
                    crossSecAngle =  crossSecAngle + angle;
                }

                // construct unitvectors out of one point and an angle!
                double dx = Math.cos(crossSecAngle);
                double dy = Math.sin(crossSecAngle);
                // Three points define the section plane from which the unit vectors are derived:
                // the center, one step along the computed direction, and one step up in z.
                // convertTo3D builds the same three points, and the two must stay identical for
                // round trips to land on the same spot.
                pntVec[0] = new RxVector3(x, y, 0.0);
                pntVec[1] = new RxVector3(x + dx, y + dy, 0.0);
                pntVec[2] = new RxVector3(x, y, 1.0);
                unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec,false);
            } else {
                // Outside centric mode the section for the rounded slice index is used. Its width
                // in pixels is the section width divided by the pixel size, so 40.0 / 0.25 gives
                // 160.
                RxVector3[] section = m_SliceController.getSection((int)(slice + 0.5));
                height = orientation.getSize(orientation.getHeightDir((CubeOrientation.DIR_Z)));
                dWidth = m_SliceController.getSectionWidth("CC")/ m_SliceController.getPixelSize();
                unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(section, false);
            }
            // The rounded width is the upper clamp for every column computed below.
            int iWidth = (int)(dWidth + 0.5);
            RxVector3 corner = unitVecs[0];
            RxVector3 unitW = unitVecs[1];
            RxVector3 unitH = unitVecs[2];
            // Tangent keys measure along the fourth unit vector instead of the section's width
            // direction.
            if (Constant3D.isTangent(moduleKey)) {
                unitW = unitVecs[3];
            }
            // Moving back from the center by half the width puts corner on the left image edge,
            // where column 0 lies. A width of 160 moves it 80 units against unitW.
            corner = corner.add(unitW.scale(-0.5 * dWidth));

            
            if (type == 20) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                len.setDataDimensions((int)(dWidth + 0.5), height, -1);
                Label2D label = null;
                for (int i = 0; i < verts.size(); i++) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    if (labelPnts != null && labelPnts.size() > i) {
                        Point3d lpnt = labelPnts.get(i);
                        if (orientation.rotationSet()) {
                            lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                        }
                        label = new Label2D(Label2D.LENGTH, i, moduleKey);
                        // Only x and y count for the column, and z becomes the row directly.
                        RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
                        vecPnt = vecPnt.sub(corner);
                        int x;
                        // The column is the rounded xy distance from the corner, made negative
                        // when the point lies more than 1 radian off the width direction, that is,
                        // behind the corner. Example: corner (0,0), unitW (1,0) and point (10.3,
                        // 0.2) give a length of about 10.30 and column 10. Point (-3,0) lies at
                        // angle π and gives (int)(-3.5) = -3. Columns past the right edge are
                        // clamped to iWidth - 1, while negative ones are kept.
                        if (unitW.angle(vecPnt) > 1.0) {
                            x = (int)(-1.0 * vecPnt.len() - 0.5);
                        } else {
                            x = (int)(vecPnt.len() + 0.5);
                        }
                        if (x >= iWidth - 1)
                            x = iWidth - 1;
                        label.set(x, lpnt.z);
                    }
                    RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0) {
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    len.addPoint(x, pnt.z, label);
                }
                len.updateLabelPositions();
                len.setSlice(slice);
                len.setAnnotationNumber(number);
                len.setEditColor(m_EditColor);
                len.finish();
                // Cross-section shapes are stored only when done() reports them complete, and this
                // path never raises the outdated flag.
                if (len.done()){
                    m_LengthStorage.get(moduleKey).add(len);
                }
            } else if (type == 21) {
                // The single angle label is placed with the same column mapping as the vertices.
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.ANGLE, 1, moduleKey);
                    RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0){
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    label.set(x, lpnt.z);
                }
                Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                ang.setDataDimensions((int)(dWidth + 0.5), height, -1);
                for (int i = 0; i < verts.size(); i++) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0) {
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    ang.addPoint(x, pnt.z, label);
                }
                ang.updateLabelPositions();
                ang.setSlice(slice);
                ang.setAnnotationNumber(number);
                ang.setEditColor(m_EditColor);
                // The angle is stored only if done() accepts it.
                if (ang.done()) {
                    m_AngleStorage.get(moduleKey).add(ang);
                }
            } else if (type == 2 || type == 11) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.TEXT, 1, moduleKey);
                    RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0) {
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    label.set(x, lpnt.z);
                }
                Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? 5 : 6);
                text.setDataDimensions((int)(dWidth + 0.5), height, -1);
                // The text anchor comes from point1 and is mapped to a column like any vertex.
                pnt = new Point3d(anno.getX1(1.0)/1000.0, anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
                if (orientation.rotationSet()) {
                    pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                }
                RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
                vecPnt = vecPnt.sub(corner);
                int x;
                if (unitW.angle(vecPnt) > 1.0) {
                    x = (int)(-1.0 * vecPnt.len() - 0.5);
                } else {
                    x = (int)(vecPnt.len() + 0.5);
                }
                if (x >= iWidth - 1)
                    x = iWidth - 1;
                text.addPoint(x, pnt.z, label);
                text.updateLabelPositions();
                text.setSlice(slice);
                text.setAnnotationNumber(number);
                text.setEditColor(m_EditColor);
                text.setValue(value);
                if (text.done()){
                    m_TextStorage.get(moduleKey).add(text);
                }
            } else if (type == 16 || type == 15) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.TEXT, 0, moduleKey);
                    RxVector3 vecPnt = new RxVector3(lpnt.x, lpnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0) {
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    label.set(x, lpnt.z);
                }
                ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 16 ? 7 : 8);
                roi.setDataDimensions((int)(dWidth + 0.5), height, -1);
                // As in the panoramic branch, every second vertex becomes a control point, but
                // here no point can be rejected.
                for (int i = 0; i < verts.size(); i+=2) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    RxVector3 vecPnt = new RxVector3(pnt.x, pnt.y, 0);
                    vecPnt = vecPnt.sub(corner);
                    int x;
                    if (unitW.angle(vecPnt) > 1.0) {
                        x = (int)(-1.0 * vecPnt.len() - 0.5);
                    } else {
                        x = (int)(vecPnt.len() + 0.5);
                    }
                    if (x >= iWidth - 1)
                        x = iWidth - 1;
                    roi.addPoint(x, pnt.z, i == 0 ? label : null);
                }
                roi.updateLabelPositions();
                roi.setSlice(slice);
                roi.setAnnotationNumber(number);
                roi.setEditColor(m_EditColor);
                if (roi.done()) {
                    // Statistics are parsed only for a completed ROI, in the format described in
                    // the panoramic branch.
                    String[] sp = value.split("[\t ]");
                    roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
                    m_2DROIStorage.get(moduleKey).add(roi);
                }
            }
        } else if (Constant3D.axialModule(moduleKey) || Constant3D.sagittalModule(moduleKey)) {
            
            // The linked orientation applies only to the axial key "CA" in centric mode. Sagittal
            // shapes and non-centric axial shapes use m_Orientation.
            CubeOrientation orientation = m_Orientation.hasLinkedOrientation() && moduleKey.equals("CA") && m_CentricViewMode ? m_Orientation.getLinkedOrientation() : m_Orientation;

            // Centric keys are stored under their non-centric key, so both modes share one storage
            // vector per view.
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToNonCentric(moduleKey);
            }            
            if (type == 20) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Length2D len = new Length2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                len.setDataDimensions(width, height, -1);
                Label2D label = null;
                for (int i = 0; i < verts.size(); i++) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    if (labelPnts != null && labelPnts.size() > i) {
                        Point3d lpnt = labelPnts.get(i);
                        if (orientation.rotationSet()) {
                            lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                        }
                        label = new Label2D(Label2D.LENGTH, i, moduleKey);
                        // Sagittal images show the (y, z) plane and axial images the (x, y) plane
                        // of the unrotated point; the dropped coordinate is the slice direction.
                        if (Constant3D.sagittalModule(moduleKey)) {
                            label.set(lpnt.y, lpnt.z);
                        } else if (Constant3D.axialModule(moduleKey)) {
                            label.set(lpnt.x, lpnt.y);
                        }
                    }
                    if (Constant3D.sagittalModule(moduleKey)) {
                        len.addPoint(pnt.y, pnt.z, label);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        len.addPoint(pnt.x, pnt.y, label);
                    }
                }
                len.updateLabelPositions();
                len.setSlice(slice);
                len.setAnnotationNumber(number);
                len.setEditColor(m_EditColor);
                len.finish();
                // Axial and sagittal lengths are stored without a completeness check.
                m_LengthStorage.get(moduleKey).add(len);
            } else if (type == 21) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.ANGLE, 1, moduleKey);
                    if (Constant3D.sagittalModule(moduleKey)) {
                        label.set(lpnt.y, lpnt.z);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        label.set(lpnt.x, lpnt.y);
                    }
                }
                Angle2D ang = new Angle2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey);
                ang.setDataDimensions(width, height, -1);
                for (int i = 0; i < verts.size(); i++) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX()/1000.0, vert.getY()/1000.0, vert.getZ()/1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    if (Constant3D.sagittalModule(moduleKey)) {
                        ang.addPoint(pnt.y, pnt.z, label);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        ang.addPoint(pnt.x, pnt.y, label);
                    }
                }
                ang.updateLabelPositions();
                ang.setSlice(slice);
                ang.setAnnotationNumber(number);
                ang.setEditColor(m_EditColor);
                // Axial and sagittal angles are likewise stored unconditionally.
                m_AngleStorage.get(moduleKey).add(ang);
            } else if (type == 2 || type == 11) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.TEXT, 1, moduleKey);
                    if (Constant3D.sagittalModule(moduleKey)) {
                        label.set(lpnt.y, lpnt.z);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        label.set(lpnt.x, lpnt.y);
                    }
                }
                Text2D text = new Text2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 11 ? 5 : 6);
                text.setDataDimensions(width, height, -1);
                pnt = new Point3d(anno.getX1(1.0)/1000.0, anno.getY1(1.0)/1000.0, anno.getZ1(1.0)/1000.0);
                if (orientation.rotationSet()) {
                    pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                }
                if (Constant3D.sagittalModule(moduleKey)) {
                    text.addPoint(pnt.y, pnt.z, label);
                } else if (Constant3D.axialModule(moduleKey)) {
                    text.addPoint(pnt.x, pnt.y, label);
                }
                text.updateLabelPositions();
                text.setSlice(slice);
                text.setAnnotationNumber(number);
                text.setEditColor(m_EditColor);
                text.setValue(value);
                m_TextStorage.get(moduleKey).add(text);
            } else if (type == 16 || type == 15) {
                Vector<Point3d> labelPnts = convertLabels(anno);
                Label2D label = null;
                if (labelPnts != null && labelPnts.size() != 0) {
                    Point3d lpnt = labelPnts.get(0);
                    if (orientation.rotationSet()) {
                        lpnt = orientation.getRotationMatrix().unrotatePnt(lpnt);
                    }
                    label = new Label2D(Label2D.TEXT, 0, moduleKey);
                    if (Constant3D.sagittalModule(moduleKey)) {
                        label.set(lpnt.y, lpnt.z);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        label.set(lpnt.x, lpnt.y);
                    }
                }
                ROI2D roi = new ROI2D(m_Stroke, anno.getColor(), true, m_ImageController.getPixelSizeMM(), moduleKey, type == 16 ? 7 : 8);
                roi.setDataDimensions(width, height, -1);
                for (int i = 0; i < verts.size(); i += 2) {
                    AnnotationVertex vert = verts.get(i);
                    pnt = new Point3d(vert.getX() / 1000.0, vert.getY() / 1000.0, vert.getZ() / 1000.0);
                    if (orientation.rotationSet()) {
                        pnt = orientation.getRotationMatrix().unrotatePnt(pnt);
                    }
                    if (Constant3D.sagittalModule(moduleKey)) {
                        roi.addPoint(pnt.y, pnt.z, i == 0 ? label : null);
                    } else if (Constant3D.axialModule(moduleKey)) {
                        roi.addPoint(pnt.x, pnt.y, i == 0 ? label : null);
                    }
                }
                roi.updateLabelPositions();
                roi.setSlice(slice);
                roi.setAnnotationNumber(number);
                roi.setEditColor(m_EditColor);
                // Here the statistics are parsed for every ROI, so value must always hold four
                // fields.
                String[] sp = value.split("[\t ]");
                roi.setStatistics(Double.valueOf(sp[0]), Double.valueOf(sp[1]), Integer.valueOf(sp[2]), Integer.valueOf(sp[3]));
                m_2DROIStorage.get(moduleKey).add(roi);
            }
        }
        return depricatedData;
    }  
    
    @Override
    protected Point3d[] convertTo3D(Vector<Point3d> ctrlPnts, String moduleKey, double slice) {
        Point3d[] points = new Point3d[ctrlPnts.size()];
        if (Constant3D.panoramicModule(moduleKey)) {
            ArrayList<Point2d> panPoints = m_SliceController.getSplinePoints((int)(slice + 0.5));
            if (panPoints.size() > 0) {
                for (int i = 0; i < ctrlPnts.size(); i++) {
                    Point3d pp =  ctrlPnts.get(i);
                    // The column is rounded to a spline index and clamped into range: x = 7.6
                    // gives 8 and x = -2 gives 0. The spline point supplies x and y, and the image
                    // row becomes z.
                    int pos = (int)(pp.x + 0.5);
                    if (pos < 0) {
                        pos = 0;
                    }
                    if (pos > panPoints.size() - 1) {
                        pos = panPoints.size() - 1;
                    }
                    Point2d splinePnt = panPoints.get(pos);
                    Point3d pnt = new Point3d();
                    pnt.set(splinePnt.x, splinePnt.y, pp.y);
                   
                    // The rotation is applied after the point is built, reversing the unrotatePnt
                    // done when mapping to 2D.
                    if (m_Orientation.rotationSet()) {
                        pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
                    }
                    points[i] = pnt;
                }
            }
        } else  if (Constant3D.crossSecModule(moduleKey)) {
            // Uses the same orientation choice as convertTo2D.
            CubeOrientation orientation = m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
            double width;
            RxVector3[] unitVecs;
            // Centric geometry is rebuilt exactly as in convertTo2D. Unlike there, the key is not
            // converted, so the tangent test below sees the key as passed.
            if (m_CentricViewMode) {
                // construct unit vectors for centric view
                double centricAngle = m_SliceController.getCentricViewAngle();
                width = m_ImageController.getSizeX();

                // fetch closest cross section rectangle
                ArrayList<RxVector3[]> sections = m_SliceController.getSections();
                RxVector3[] pntVec = new RxVector3[3];
                double x = 0.5 * m_ImageController.getSizeX();
                double y = 0.5 * m_ImageController.getSizeY();
                double   minDist = 9999999.0;
                RxVector3[] closestCrossSec = null;
                RxVector3[] vec             = null;
                Point3d     centerRot       = null;
                if (sections != null){
                    centerRot        = orientation.getRotationMatrix().rotatePnt(new Point3d(x, y,0.0));
                    for (int i = 0; i < sections.size(); i++) {
                        vec = sections.get(i);
                        double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, 0, vec[0].x, vec[0].y, 0);
                        if (minDist > dist) {
                            closestCrossSec  = vec;
                            minDist          = dist;
                        }
                    }
                }
                double crossSecAngle = centricAngle - Math.PI / 2;
                if (closestCrossSec != null){
                    closestCrossSec  = orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec);
                    RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(closestCrossSec,false);
                    RxVector3 surf = new RxVector3(unitClosest[1]);
                    surf.z = 0.0;
                    surf = surf.normalize();
                    double unitWdx  = surf.x;
                    double angle    = Math.acos(unitWdx);
                    crossSecAngle =  crossSecAngle + angle;
                }
                
                // construct unitvectors out of one point and an angle!
                double dx = Math.cos(crossSecAngle);
                double dy = Math.sin(crossSecAngle);
                pntVec[0] = new RxVector3(x, y, 0.0);
                pntVec[1] = new RxVector3(x + dx, y + dy, 0.0);
                pntVec[2] = new RxVector3(x, y, 1.0);
                unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, false);
            } else {
                RxVector3[] section = m_SliceController.getSection((int)(slice + 0.5));
                width = m_SliceController.getSectionWidth("CC")/ m_SliceController.getPixelSize();
                unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(section, false);
            }
            RxVector3 corner = unitVecs[0];
            RxVector3 unitW = unitVecs[1];
            RxVector3 unitH = unitVecs[2];
            if (Constant3D.isTangent(moduleKey)) {
                unitW = unitVecs[3];
            }
            corner = corner.add(unitW.scale(-0.5 * width));
            for (int i = 0; i < ctrlPnts.size(); i++) {
                Point3d pp =  ctrlPnts.get(i);
                // The column is a distance along unitW from the left-edge corner, and the row
                // becomes z. With corner (0,0), unitW (1,0) and column 10, the result is (10, 0,
                // row) before rotation.
                RxVector3 vecPnt = corner.add(unitW.scale(pp.x));
                Point3d pnt = new Point3d(vecPnt.x, vecPnt.y, pp.y);
                if (orientation.rotationSet()) {
                    pnt = orientation.getRotationMatrix().rotatePnt(pnt);
                }
                points[i] = pnt;
            }
        } else if (Constant3D.axialModule(moduleKey)) {
            // The "CA" key uses the linked orientation in centric mode whenever one exists.
            CubeOrientation orientation = m_Orientation.hasLinkedOrientation() && moduleKey.equals("CA") && m_CentricViewMode ? m_Orientation.getLinkedOrientation() : m_Orientation;
            for (int i = 0; i < ctrlPnts.size(); i++) {
                Point3d pp =  ctrlPnts.get(i);
                // Axial points take the slice as z, since axial images lie in the x/y plane.
                Point3d pnt = new Point3d(pp.x, pp.y, slice);
                if (orientation.rotationSet()) {
                    pnt = orientation.getRotationMatrix().rotatePnt(pnt);
                }
                points[i] = pnt;
            }
        } else if (Constant3D.sagittalModule(moduleKey)) {
            for (int i = 0; i < ctrlPnts.size(); i++) {
                Point3d pp =  ctrlPnts.get(i);
                // Sagittal points put the slice into x and the image coordinates into y and z,
                // matching the (y, z) pair read in convertTo2D. This branch always uses
                // m_Orientation.
                Point3d pnt = new Point3d(slice, pp.x, pp.y);
                if (m_Orientation.rotationSet()) {
                    pnt = m_Orientation.getRotationMatrix().rotatePnt(pnt);
                }
                points[i] = pnt;
            }
        }
        return points;
    }
    
    @Override
    public void viewPointChanged() {
        for (int i = 0; i < m_ModuleKeys.size(); i++) {
            viewPointChanged(m_ModuleKeys.get(i));
        }
    }
    
    @Override
    public void viewPointChanged(String moduleKey) {
        fireAnnotationChangeEvent(8, moduleKey);
    }
    
    @Override
    public void setAnnotations(Hashtable<CView3d, CAnnotation> annotations) {
        m_Annotations = annotations;
        updatePlanarModels();
        if (m_SliceController != null) {
            updatePanoramicModels();
            updateCrossSectionModels();
        }
        for (int i = 0; i < m_ModuleKeys.size(); i++) {
            fireAnnotationChangeEvent(5, m_ModuleKeys.get(i));
        }
    }
    
    @Override
    protected void updatePlanarModels() {
        
        for (String moduleKey : m_AngleStorage.keySet()) {
            // Only the vectors of keys that are neither panoramic nor cross-section are replaced
            // with new empty ones; the other storages keep their shapes.
            if (!Constant3D.panoramicModule(moduleKey) && !Constant3D.crossSecModule(moduleKey)) {
                m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
            }
        }
        
        for (String moduleKey : m_LengthStorage.keySet()) {
            if (!Constant3D.panoramicModule(moduleKey) && !Constant3D.crossSecModule(moduleKey)) {
                m_LengthStorage.put(moduleKey, new Vector<Length2D>());
            }
        }
        
        for (String moduleKey : m_TextStorage.keySet()) {
            if (!Constant3D.panoramicModule(moduleKey) && !Constant3D.crossSecModule(moduleKey)) {
                m_TextStorage.put(moduleKey, new Vector<Text2D>());
            }
        }
        
        for (String moduleKey : m_2DROIStorage.keySet()) {
            if (!Constant3D.panoramicModule(moduleKey) && !Constant3D.crossSecModule(moduleKey)) {
                m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
            }
        }
        
        // Two frames are compared: the main orientation (x, y, z, c) for ordinary views and the
        // linked one (sx, sy, sz, sc) for centric subviews.
        CubeOrientation orientation = m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;

        Vector3d x = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
        Vector3d y = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d z = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
        Vector3d c = m_Orientation.getCenter();
        
        Vector3d sx = orientation.getBaseVec(CubeOrientation.DIR_X);
        Vector3d sy = orientation.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d sz = orientation.getBaseVec(CubeOrientation.DIR_Z);
        Vector3d sc = orientation.getCenter();
        
        Vector3d ax = new Vector3d();
        Vector3d ay = new Vector3d();
        Vector3d az = new Vector3d();
        
        Vector3d cpx = new Vector3d();
        Vector3d cpy = new Vector3d();
        Vector3d cpz = new Vector3d();
        Vector3d vc = new Vector3d();
        CView3d csubView = null;
        String value = null;
        double slice = 0;
        Enumeration e = m_Annotations.keys();
        // iterate over all view-annotation pairs
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            // take only views with attributes into account
            if (cview.getViewAttributes().size() > 0) {
                View3d view = cview.getView3d();
                // View names read "number:moduleKey:value…", as written by the store methods.
                // Field 1 picks the module, field 2 holds the displayed value, and for ROIs fields
                // 3 to 6 hold the statistics.
                String[] sp = view.getViewName().split(":");
                String moduleKey = sp[1];
                
                if (Constant3D.axialModule(moduleKey)) {
                    csubView = null;
                    // Centric axial views keep their geometry in subview 13 and are processed
                    // under the non-centric key.
                    if (Constant3D.keyOfCrossSec(moduleKey)) {
                        csubView = cview.getSubView(13);
                        moduleKey = Constant3D.convertToNonCentric(moduleKey);
                    }

                    // The slice comes from double attribute 23, with integer attribute 8 as the
                    // fallback. slice is declared outside the loop, so with neither attribute it
                    // keeps the previous annotation's value.
                    ViewAttrib attrib = cview.getViewAttribute(23, moduleKey);
                    if (attrib != null) {
                        slice = attrib.getDoubleValue();
                    } else {
                        attrib = cview.getViewAttribute(8, moduleKey);
                        if (attrib != null) {
                            slice = attrib.getIntValue();
                        }
                    }
                    CAnnotation annotation = m_Annotations.get(cview);
                    boolean carryOn = false;
                    // Types other than 15 and 16 need only the plane normal to match, plus a level
                    // or slice check. ROIs (types 15 and 16) need all three axes to match.
                    if (annotation.getType() != 15 && annotation.getType() != 16) {
                        if ((csubView != null)) {
                            View3d subView = csubView.getView3d();
                            vc.set(subView.getCenterX(), subView.getCenterY(), subView.getCenterZ());
                            az.set(subView.getBaseZX(), subView.getBaseZY(), subView.getBaseZZ());
                            
                            // The cross product is zero exactly when the view's z axis and the
                            // current one are collinear; parallel() judges that vector.
                            cpz.cross(az, sz);
                            if (m_CentricViewMode) {
                                // In centric mode the subview's center must also lie on the same
                                // level as the linked orientation's center.
                                if (parallel(cpz) && sameLevel(sz, vc, sc)) {
                                    value = sp[2];
                                    carryOn = true;
                                }
                            } else {
                                if (parallel(cpz)) {
                                    // Outside centric mode the subview appears only on the
                                    // matching absolute slice. The view center z plus the stored
                                    // slice is compared, rounded, with the orientation center z
                                    // plus the current slice. Example: 10.2 + 40 rounds to 50 and
                                    // 12 + 38.3 rounds to 50, so the view matches and the current
                                    // slice replaces the stored one.
                                    int vsd = (int)(subView.getCenterZ() + slice + 0.5);
                                    int csd = (int)(c.z + m_SliceController.getCurrentSlice(moduleKey) + 0.5);
                                    if (vsd == csd) {
                                        value = sp[2];
                                        slice = m_SliceController.getCurrentSlice(moduleKey);
                                        carryOn = true;
                                    }
                                    
                                }
                            }
                        } else {
                            // Ordinary axial views compare their own normal and level against the
                            // main orientation.
                            vc.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
                            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                            
                            cpz.cross(az, z);
                            
                            if (parallel(cpz) && sameLevel(z, vc, c)) {
                                value = sp[2];
                                carryOn = true;
                            }
                        }
                    } else {
                        if ((csubView != null)) {
                            View3d subView = csubView.getView3d();
                            ay.set(subView.getBaseYX(), subView.getBaseYY(), subView.getBaseYZ());
                            ax.set(subView.getBaseXX(), subView.getBaseXY(), subView.getBaseXZ());
                            az.set(subView.getBaseZX(), subView.getBaseZY(), subView.getBaseZZ());
                            
                            cpx.cross(ax, sx);
                            cpy.cross(ay, sy);
                            cpz.cross(az, sz);
                            if (parallel(cpx) && parallel(cpy) && parallel(cpz)) {
                                // The ROI statistics are rejoined with spaces so convertTo2D can
                                // split them.
                                value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                                // Non-centric ROI subviews also need the rounded absolute slice
                                // check, while centric ones are accepted on axis match alone.
                                if (!m_CentricViewMode) {
                                    int vsd = (int)(subView.getCenterZ() + slice + 0.5);
                                    int csd = (int)(c.z + m_SliceController.getCurrentSlice(moduleKey) + 0.5);
                                    if (vsd == csd) {
                                        slice = m_SliceController.getCurrentSlice(moduleKey);
                                        carryOn = true;
                                    }
                                } else {
                                    carryOn = true;
                                }
                            }
                        } else {
                            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
                            ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                            
                            cpx.cross(ax, x);
                            cpy.cross(ay, y);
                            cpz.cross(az, z);
                            
                            if (parallel(cpx) && parallel(cpy) && parallel(cpz)) {
                                value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                                carryOn = true;
                            }
                        }
                    }
                    if (carryOn) {
                        convertTo2D(moduleKey, slice, annotation, value);
                    }
                } else if (Constant3D.sagittalModule(moduleKey)) {
                    // Sagittal views compare the x axis, which is their normal. Non-ROI views must
                    // also lie at the same level, and ROIs must match all three axes.
                    CAnnotation annotation = m_Annotations.get(cview);
                    boolean carryOn = false;
                    ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                    if (annotation.getType() != 15 && annotation.getType() != 16) {
                        vc.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
                        ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                        cpx.cross(ax, x);
                        if (parallel(cpx)) {
                            if (sameLevel(x, vc, c)) {
                                value = sp[2];
                                carryOn = true;
                            }
                        }
                    } else {
                        ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
                        ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                        az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                        
                        cpx.cross(ax, x);
                        cpy.cross(ay, y);
                        cpz.cross(az, z);
                        if (parallel(cpx) && parallel(cpy) && parallel(cpz)) {
                            value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                            carryOn = true;
                        }
                    }
                    if (carryOn) {
                        // For sagittal views the slice is read only after the view has matched.
                        ViewAttrib attrib = cview.getViewAttribute(23, moduleKey);
                        if (attrib != null) {
                            slice = attrib.getDoubleValue();
                        } else {
                            attrib = cview.getViewAttribute(8, moduleKey);
                            if (attrib != null) {
                                slice = attrib.getIntValue();
                            }
                        }
                        convertTo2D(moduleKey, slice, annotation, value);
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds panoramic shapes from views recorded on the current panoramic curve whose axes and
     * center match the main orientation. When a stored shape no longer fits the current spline,
     * its voxel-cube view is removed from cube 0 by name.
     */
    private void updatePanoramicModels() {
        boolean depricatedData =false;
        for (String moduleKey : m_AngleStorage.keySet()) {
            // Only panoramic storage vectors are reset.
            if (Constant3D.panoramicModule(moduleKey)) {
                m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
            }
        }
        
        for (String moduleKey : m_LengthStorage.keySet()) {
            if (Constant3D.panoramicModule(moduleKey)) {
                m_LengthStorage.put(moduleKey, new Vector<Length2D>());
            }
        }
        
        for (String moduleKey : m_TextStorage.keySet()) {
            if (Constant3D.panoramicModule(moduleKey)) {
                m_TextStorage.put(moduleKey, new Vector<Text2D>());
            }
        }
        
        for (String moduleKey : m_2DROIStorage.keySet()) {
            if (Constant3D.panoramicModule(moduleKey)) {
                m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
            }
        }
        
        String currentPanId = m_SliceController.getCurrentPanoramicId();
        
        Vector3d x = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
        Vector3d y = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d z = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
        Vector3d c = m_Orientation.getCenter();

        Vector3d ax = new Vector3d();
        Vector3d ay = new Vector3d();
        Vector3d az = new Vector3d();
        Vector3d ac = new Vector3d();
        
        Vector3d cpx = new Vector3d();
        Vector3d cpy = new Vector3d();
        Vector3d cpz = new Vector3d();
        Vector3d cpc = new Vector3d();
        String module = null;
        String value = null;
        Enumeration e = m_Annotations.keys();
        // iterate over all view-annotation pairs
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            // take only views with attributes into account
            if (cview.getViewAttributes().size() > 0) {
                View3d view = cview.getView3d();
                String[] sp = view.getViewName().split(":");
                String moduleKey = sp[1];
                if (Constant3D.panoramicModule(moduleKey)) {
                    // Attribute 1 holds the panoramic id written by createPanoramaViewAttribs, and
                    // views from other curves are ignored.
                    ViewAttrib attrib = cview.getViewAttribute(1);
                    if (attrib != null) {
                        if (currentPanId.equals(attrib.getStringValue())) {
                            CAnnotation annotation = m_Annotations.get(cview);
                            ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                            ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
                            az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                            ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
                            
                            cpx.cross(ax, x);
                            cpy.cross(ay, y);
                            cpz.cross(az, z);
                            // The centers are compared through their cross product as well as the
                            // three axes.
                            cpc.cross(ac, c);
                            if (annotation != null) {
                                if (parallel(cpx) && parallel(cpy) && parallel(cpz) && parallel(cpc)) {
                                    // The panoramic slice is read from integer attribute 8, which
                                    // createPanoramaViewAttribs writes on every store and update.
                                    attrib = cview.getViewAttribute(8, moduleKey);
                                    int slice = attrib.getIntValue();
                                    if (annotation.getType() != 15 && annotation.getType() != 16) {
                                        value = sp[2];
                                    } else {
                                        value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                                    }
                                    if (convertTo2D(moduleKey, slice, annotation, value)){
                                        // annotation points no longer lie on the current spline: drop its view
                                        depricatedData = true;
                                        module =  moduleKey;
                                        
                                        // Only the view is removed here; convertTo2D has already
                                        // left the shape out of storage.
                                        m_ImageController.removeVoxelCubeView(0,view.getViewName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds cross-section shapes. In centric mode, centric views are matched by their stored
     * angle and by subview 13 against the linked orientation. Otherwise non-centric views are
     * shown only when their section index fits the current section spacing and their axes and
     * center match the main orientation. Centric views are skipped while centric mode is off.
     */
    private void updateCrossSectionModels() {
        // Only cross-section storages are reset.
        for (String moduleKey : m_AngleStorage.keySet()) {
            if (Constant3D.crossSecModule(moduleKey)) {
                m_AngleStorage.put(moduleKey, new Vector<Angle2D>());
            }
        }
        
        for (String moduleKey : m_LengthStorage.keySet()) {
            if (Constant3D.crossSecModule(moduleKey)) {
                m_LengthStorage.put(moduleKey, new Vector<Length2D>());
            }
        }
        
        for (String moduleKey : m_TextStorage.keySet()) {
            if (Constant3D.crossSecModule(moduleKey)) {
                m_TextStorage.put(moduleKey, new Vector<Text2D>());
            }
        }
        
        for (String moduleKey : m_2DROIStorage.keySet()) {
            if (Constant3D.crossSecModule(moduleKey)) {
                m_2DROIStorage.put(moduleKey, new Vector<ROI2D>());
            }    
        }
        m_SliceController.getCurrentPanoramicId();
        // The pixel size turns the section distances below into whole-pixel steps.
        double pixelSize = m_SliceController.getPixelSize();
        m_SliceController.getCurrentPanoramic();

        // The linked orientation is used for centric subviews and the main one for ordinary
        // cross-section views.
        CubeOrientation orientation = m_Orientation.hasLinkedOrientation() ? m_Orientation.getLinkedOrientation() : m_Orientation;
        
        Vector3d x = m_Orientation.getBaseVec(CubeOrientation.DIR_X);
        Vector3d y = m_Orientation.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d z = m_Orientation.getBaseVec(CubeOrientation.DIR_Z);
        Vector3d c = m_Orientation.getCenter();
        Vector3d sx = orientation.getBaseVec(CubeOrientation.DIR_X);
        Vector3d sy = orientation.getBaseVec(CubeOrientation.DIR_Y);
        Vector3d sz = orientation.getBaseVec(CubeOrientation.DIR_Z);
        Vector3d sc = orientation.getCenter();
        
        Vector3d ax = new Vector3d();
        Vector3d ay = new Vector3d();
        Vector3d az = new Vector3d();
        Vector3d ac = new Vector3d();
        
        Vector3d cpx = new Vector3d();
        Vector3d cpy = new Vector3d();
        Vector3d cpz = new Vector3d();
        Vector3d cpc = new Vector3d();
        String value = null;
        Enumeration e = m_Annotations.keys();
        // iterate over all view-annotation pairs
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            // take only views with attributes into account
            if (cview.getViewAttributes().size() > 0) {
                View3d view = cview.getView3d();
                String[] sp = view.getViewName().split(":");
                String moduleKey = sp[1];
                CAnnotation annotation = m_Annotations.get(cview);
                if (Constant3D.crossSecModule(moduleKey)) {
                    if (annotation != null) {
                        // Cross-section slices are stored under the "CC" key, read from double
                        // attribute 23 first and integer attribute 8 as the fallback.
                        ViewAttrib attrib = cview.getViewAttribute(23, "CC");
                        double slice;
                        if (attrib != null) {
                            slice = attrib.getDoubleValue();
                        } else {
                            attrib = cview.getViewAttribute(8, "CC");
                            slice = attrib.getIntValue();
                        }
                        if (m_CentricViewMode && Constant3D.centricKey(moduleKey)) {
                            CView3d csubView = cview.getSubView(13);
                            boolean centricAngleEquals = false;
                            // Attribute 57 holds the centric angle at save time. The view is shown
                            // when that angle equals the current one or differs by exactly π,
                            // since a half turn gives the same line through the center. The
                            // comparison uses exact floating-point equality.
                            attrib = cview.getViewAttribute(57, "CC");
                            if (attrib != null) {
                                double viewAngle = attrib.getDoubleValue();
                                double currentAngle = m_SliceController.getCentricViewAngle();
                                centricAngleEquals = viewAngle == currentAngle
                                                  || viewAngle + Math.PI == currentAngle
                                                  || viewAngle - Math.PI == currentAngle;
                            }
                            if (csubView != null && centricAngleEquals) {
                                View3d subView = csubView.getView3d();
                                ax.set(subView.getBaseXX(), subView.getBaseXY(), subView.getBaseXZ());
                                ay.set(subView.getBaseYX(), subView.getBaseYY(), subView.getBaseYZ());
                                az.set(subView.getBaseZX(), subView.getBaseZY(), subView.getBaseZZ());
                                ac.set(subView.getCenterX(), subView.getCenterY(), subView.getCenterZ());
                                cpx.cross(ax, sx);
                                cpy.cross(ay, sy);
                                cpz.cross(az, sz);
                                cpc.cross(ac, sc);
                                if (parallel(cpx) && parallel(cpy) && parallel(cpz) && parallel(cpc)) {
                                    if (annotation.getType() != 15 && annotation.getType() != 16) {
                                        value = sp[2];
                                    } else {
                                        value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                                    }
                                    // Centric shapes keep the stored slice value on the shape,
                                    // though convertTo2D does not use it for centric geometry.
                                    convertTo2D(moduleKey, slice, annotation, value);
                                }
                            }
                        } else {
                            if (!Constant3D.centricKey(moduleKey)) {
                                // Math.rint rounds halves to even, so slice 3.0 gives rint(3.5) =
                                // 4 while slice 2.0 gives rint(2.5) = 2. Sections at or beyond the
                                // "CC" data range are skipped.
                                int islice = (int)Math.rint(slice + 0.5);
                                int maxSec = m_SliceController.getDataRange("CC");
                                if (islice < maxSec) {
                                    // show the annotation only on sections that fall onto the current section distance grid
                                    int currentDist = (int) Math.rint(m_SliceController.getDistance("CC") / pixelSize + 0.5);
                                    attrib = cview.getViewAttribute(5, "CC");
                                    // Attribute 5 is the section distance saved with the view.
                                    // Both spacings are converted to whole pixels the same way,
                                    // and the section is shown when its index times its own
                                    // spacing is a multiple of the current spacing. Example: index
                                    // 4, stored spacing 2 and current spacing 4 give 8 % 4 = 0, so
                                    // it is shown; a current spacing of 3 gives 2, so it is
                                    // hidden. A current spacing of 0 throws ArithmeticException.
                                    int annoSecDist = (int) Math.rint(attrib.getDoubleValue() / pixelSize + 0.5);
                                    int remainder = (islice * annoSecDist % currentDist);
                                    if (remainder == 0) {
                                        // Here the axes and center must match the main
                                        // orientation, not the linked one used in centric mode.
                                        ax.set(view.getBaseXX(), view.getBaseXY(), view.getBaseXZ());
                                        ay.set(view.getBaseYX(), view.getBaseYY(), view.getBaseYZ());
                                        az.set(view.getBaseZX(), view.getBaseZY(), view.getBaseZZ());
                                        ac.set(view.getCenterX(), view.getCenterY(), view.getCenterZ());
                                        cpx.cross(ax, x);
                                        cpy.cross(ay, y);
                                        cpz.cross(az, z);
                                        cpc.cross(ac, c);
                                        if (parallel(cpx) && parallel(cpy) && parallel(cpz) && parallel(cpc)) {
                                            if (annotation.getType() != 15 && annotation.getType() != 16) {
                                                value = sp[2];
                                            } else {
                                                value = sp[3] + " " + sp[4] + " " + sp[5] + " " + sp[6];
                                            }
                                            convertTo2D(moduleKey, slice, annotation, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void storeLength() {
        if (m_CurrentLength == null){
            return;
        }
        String moduleKey = m_CurrentLength.getModuleKey();
        if (m_CurrentLength.getCtrlPnts().size() < 2) {
            Vector<Length2D> lengths = m_LengthStorage.get(moduleKey);
            // A length with fewer than two points is dropped from storage whether or not it was
            // stored before.
            lengths.remove(m_CurrentLength);
        } else if (!m_CurrentLength.stored()) {
            // When finish() returns true, the method ends without persisting anything.
            if (m_CurrentLength.finish()){
                return;
            }

            Point3d[] pnts = convertTo3D(m_CurrentLength.getCtrlPnts(), m_CurrentLength.getModuleKey(),m_CurrentLength.getSlice());
            Point3d[] labelPos = convertTo3D(m_CurrentLength.getLabelPositions(), m_CurrentLength.getModuleKey(),m_CurrentLength.getSlice());
            CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
            canno.setColor(m_CurrentLength.getColor());
            addPoints(canno, pnts);
            addLabels(canno, labelPos);
            m_ImageController.getCImage().addAnnotation(canno);
            // The number is read back only after addAnnotation and kept on the shape, so
            // updateLength can later find the annotation's view by it.
            m_CurrentLength.setAnnotationNumber(canno.getAnnotationNumber());
            
            m_SliceController.getSliceView(moduleKey);
            String name = null;
            
            LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
            if (Constant3D.panoramicModule(moduleKey)) {
                // Panoramic names end in ": :" and so carry extra colon fields after the value;
                // the displayed text sits in field 2 in every layout.
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm: :";
                attributes = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentLength.getSlice() + 0.5));
            } else if (Constant3D.crossSecModule(moduleKey)) {
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
                // Cross-section attributes are always keyed "CC", the key updateCrossSectionModels
                // reads back.
                attributes = createCrossSectionViewAttribs(0, "CC", m_CurrentLength.getSlice());
            } else if (Constant3D.axialModule(moduleKey)) {
                // Axial attributes are built before the key turns centric, so they use the
                // non-centric key that updatePlanarModels queries. The name carries the centric
                // key, which sends the view back to the centric branch on reload.
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentLength.getSlice());
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
            } else if (Constant3D.sagittalModule(moduleKey)) {
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + m_CurrentLength.getValue() + " mm";
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentLength.getSlice());
            }
            
            // The new view is taken from the orientation and records the current slices: PS/PP/PA
            // for panoramic keys, otherwise CC/CP/CA.
            CView3d view = m_Orientation.getView(null);
            if (Constant3D.keyOfPanoramic(moduleKey)) { 
                view.setSliceX((int)(m_SliceController.getCurrentSlice("PS") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("PP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("PA") + 0.5));
            } else {
                view.setSliceX((int)(m_SliceController.getCurrentSlice("CC") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("CP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("CA") + 0.5));
            }
            view.setViewName(name);
            view.setViewType(4);
            view.setViewAttributes(attributes);
            // Every annotation view is added to cube 0 with view type 4, and the module then
            // receives event type 2.
            m_ImageController.addVoxelCubeView(0, view, 4);
            fireAnnotationChangeEvent(2, moduleKey);
        }
    }
    
    @Override
    public void updateLength(Length2D len) {
        int annoNum = len.getAnnotationNumber();
        CAnnotation oldanno = null;
        String oldName = null;
        int viewId = 0;
        Enumeration e = m_Annotations.keys();
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            oldanno = m_Annotations.get(cview);
            // The first view whose annotation carries the number wins.
            if (oldanno.getAnnotationNumber() == annoNum) {
                oldName = cview.getViewName();
                viewId = cview.getViewID();
                break;
            }
        }
        if (oldanno == null) {
            return;
        }
        String moduleKey = len.getModuleKey();
        m_SliceController.getSliceView(moduleKey);
        Point3d[] pnts = convertTo3D(len.getCtrlPnts(), len.getModuleKey(), len.getSlice());
        Point3d[] labelPos = convertTo3D(len.getLabelPositions(), len.getModuleKey(), len.getSlice());
        CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), 20);
        canno.setColor(len.getColor());
        // The old view id and number are carried over, so the new annotation takes the place of
        // annotation annoNum.
        canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
        canno.setAnnotationNumber(annoNum);
        addPoints(canno, pnts);
        addLabels(canno, labelPos);
        m_ImageController.getCImage().updateAnnotation(canno, annoNum);
        String name = null;
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        if (Constant3D.panoramicModule(moduleKey)) {
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm: :";
            attributes = createPanoramaViewAttribs(viewId, moduleKey, (int)(len.getSlice() + 0.5));
        } else if (Constant3D.crossSecModule(moduleKey)) {
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
            attributes = createCrossSectionViewAttribs(viewId, "CC", len.getSlice());
        } else if (Constant3D.axialModule(moduleKey)) {
            attributes = createPlanarViewAttribs(viewId, moduleKey, len.getSlice());
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
        } else if (Constant3D.sagittalModule(moduleKey)) {
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_LENGTH + " " + len.getValue() + " mm";
            attributes = createPlanarViewAttribs(viewId, moduleKey, len.getSlice());
        }
        updateView(oldName, name, attributes);
    }
    
    @Override
    public void updateAngle(Angle2D ang) {
        int annoNum = ang.getAnnotationNumber();
        CAnnotation oldanno = null;
        String oldName = null;
        int viewId = 0;
        Enumeration e = m_Annotations.keys();
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            oldanno = m_Annotations.get(cview);
            if (oldanno.getAnnotationNumber() == annoNum) {
                oldName = cview.getViewName();
                viewId = cview.getViewID();
                break;
            }
        }
        if (oldanno == null) {
            return;
        }
        String moduleKey = ang.getModuleKey();
        m_SliceController.getSliceView(moduleKey);
        Point3d[] pnts = convertTo3D(ang.getCtrlPnts(), ang.getModuleKey(), ang.getSlice());
        Point3d[] labelPos = convertTo3D(ang.getLabelPositions(), ang.getModuleKey(), ang.getSlice());
        CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
        canno.setColor(ang.getColor());
        canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
        canno.setAnnotationNumber(annoNum);
        addPoints(canno, pnts);
        addLabels(canno, labelPos);
        m_ImageController.getCImage().updateAnnotation(canno, annoNum);
        
        String name = null;
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        if (Constant3D.panoramicModule(moduleKey)) {
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°: :";
            attributes = createPanoramaViewAttribs(viewId, moduleKey, (int)(ang.getSlice() + 0.5));
        } else if (Constant3D.crossSecModule(moduleKey)) {
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
            attributes = createCrossSectionViewAttribs(viewId, "CC", ang.getSlice());
        } else if (Constant3D.axialModule(moduleKey)) {
            attributes = createPlanarViewAttribs(viewId, moduleKey, ang.getSlice());
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
        } else if (Constant3D.sagittalModule(moduleKey)) {
            name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + ang.getValue() + "°";
            attributes = createPlanarViewAttribs(viewId, moduleKey, ang.getSlice());
        }
        updateView(oldName, name, attributes);
    }
    
    @Override
    public void storeAngle() {
        if (m_CurrentAngle == null){
            return;
        }
        if (!m_CurrentAngle.stored()) {
            if (m_CurrentAngle.finish()){
                return;
            }

            Point3d[] pnts = convertTo3D(m_CurrentAngle.getCtrlPnts(), m_CurrentAngle.getModuleKey(),m_CurrentAngle.getSlice());
            Point3d[] labelPos = convertTo3D(m_CurrentAngle.getLabelPositions(), m_CurrentAngle.getModuleKey(),m_CurrentAngle.getSlice());
            CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), 21);
            canno.setColor(m_CurrentAngle.getColor());
            addPoints(canno, pnts);
            addLabels(canno, labelPos);
            m_ImageController.getCImage().addAnnotation(canno);
            int annoNum = canno.getAnnotationNumber();
            m_CurrentAngle.setAnnotationNumber(annoNum);
            
            String moduleKey = m_CurrentAngle.getModuleKey();
            m_SliceController.getSliceView(moduleKey);
            String name = null;
            
            LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
            if (Constant3D.panoramicModule(moduleKey)) {
                name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "°: :";
                attributes = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentAngle.getSlice() + 0.5));
            } else if (Constant3D.crossSecModule(moduleKey)) {
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "°";
                attributes = createCrossSectionViewAttribs(0, "CC", m_CurrentAngle.getSlice());
            } else if (Constant3D.axialModule(moduleKey)) {
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentAngle.getSlice());
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "°";
            } else if (Constant3D.sagittalModule(moduleKey)) {
                name = annoNum + ":" + moduleKey + ":" + ResImg3D.L_ANGLE + " " + m_CurrentAngle.getValue() + "°";
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentAngle.getSlice());
            }
            
            CView3d view = m_Orientation.getView(null);
            if (Constant3D.keyOfPanoramic(moduleKey)) { 
                view.setSliceX((int)(m_SliceController.getCurrentSlice("PS") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("PP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("PA") + 0.5));
            } else {
                view.setSliceX((int)(m_SliceController.getCurrentSlice("CC") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("CP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("CA") + 0.5));
            }
            view.setViewName(name);
            view.setViewType(4);
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(0, view, 4);
            fireAnnotationChangeEvent(1, moduleKey);
        }
    }
    
    @Override
    public void storeText() {
        if (m_CurrentText == null) {
            return;
        } else if (!m_CurrentText.stored()) {
            Point3d[] pnts = convertTo3D(m_CurrentText.getCtrlPnts(), m_CurrentText.getModuleKey(),m_CurrentText.getSlice());
            Point3d[] labelPos = convertTo3D(m_CurrentText.getLabelPositions(), m_CurrentText.getModuleKey(),m_CurrentText.getSlice());
            // Text kind 5 is saved as annotation type 11 and any other kind as type 2, the inverse
            // of the mapping in convertTo2D.
            CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), m_CurrentText.getType() == 5 ? 11 : 2);
            canno.setColor(m_CurrentText.getColor());
            Point3d pnt = pnts[0];
            // Coordinates are scaled by 1000 and rounded half up for positive values: 12.3456
            // becomes (int)(12345.6 + 0.5) = 12346. convertTo2D divides by 1000 again.
            canno.setPoint1((int)(pnt.x * 1000 + 0.5), (int)(pnt.y * 1000 + 0.5), (int)(pnt.z * 1000 + 0.5));
            addLabels(canno, labelPos);
            m_ImageController.getCImage().addAnnotation(canno);
            m_CurrentText.setAnnotationNumber(canno.getAnnotationNumber());
            
            String moduleKey = m_CurrentText.getModuleKey();
            String name = null;
            
            LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
            if (Constant3D.panoramicModule(moduleKey)) {
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
                attributes = createPanoramaViewAttribs(0, moduleKey, (int)(m_CurrentText.getSlice() + 0.5));
            } else if (Constant3D.crossSecModule(moduleKey)) {
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
                attributes = createCrossSectionViewAttribs(0, "CC", m_CurrentText.getSlice());
            } else if (Constant3D.axialModule(moduleKey)) {
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentText.getSlice());
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
            } else if (Constant3D.sagittalModule(moduleKey)) {
                name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + m_CurrentText.getValue();
                attributes = createPlanarViewAttribs(0, moduleKey, m_CurrentText.getSlice());
            }

            CView3d view = m_Orientation.getView(null);
            if (Constant3D.keyOfPanoramic(moduleKey)) { 
                view.setSliceX((int)(m_SliceController.getCurrentSlice("PS") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("PP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("PA") + 0.5));
            } else {
                view.setSliceX((int)(m_SliceController.getCurrentSlice("CC") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("CP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("CA") + 0.5));
            }
            view.setViewName(name);
            view.setViewType(4);
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(0, view, 4);
            fireAnnotationChangeEvent(3, moduleKey);
        }
    }
    
    @Override
    public void updateText(Text2D text) {
        int annoNum = text.getAnnotationNumber();
        CAnnotation oldanno = null;
        String oldName = null;
        int viewId = 0;
        Enumeration e = m_Annotations.keys();
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            oldanno = m_Annotations.get(cview);
            if (oldanno.getAnnotationNumber() == annoNum) {
                oldName = cview.getViewName();
                viewId = cview.getViewID();
                break;
            }
        }
        if (oldanno == null) {
            return;
        }
        String moduleKey = text.getModuleKey();
        Point3d[] pnts = convertTo3D(text.getCtrlPnts(), text.getModuleKey(),text.getSlice());
        Point3d[] labelPos = convertTo3D(text.getLabelPositions(), text.getModuleKey(),text.getSlice());
        CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), text.getType() == 5 ? 11 : 2);
        canno.setColor(text.getColor());
        canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
        canno.setAnnotationNumber(annoNum);
        // Only the first converted point is kept, as in storeText.
        Point3d pnt = pnts[0];
        canno.setPoint1((int)(pnt.x * 1000 + 0.5), (int)(pnt.y * 1000 + 0.5), (int)(pnt.z * 1000 + 0.5));
        addLabels(canno, labelPos);
        m_ImageController.getCImage().updateAnnotation(canno, annoNum);
        String name = null;
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        if (Constant3D.panoramicModule(moduleKey)) {
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
            attributes = createPanoramaViewAttribs(viewId, moduleKey, (int)(text.getSlice() + 0.5));
        } else if (Constant3D.crossSecModule(moduleKey)) {
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
            attributes = createCrossSectionViewAttribs(viewId, "CC", text.getSlice());
        } else if (Constant3D.axialModule(moduleKey)) {
            attributes = createPlanarViewAttribs(viewId, moduleKey, text.getSlice());
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
        } else if (Constant3D.sagittalModule(moduleKey)) {
            name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + text.getValue();
            attributes = createPlanarViewAttribs(viewId, moduleKey, text.getSlice());
        }
        updateView(oldName, name, attributes);
    }
    
    @Override
    public void storeROI() {
        if (m_Current2DROI == null) {
            return;
        } else if (!m_Current2DROI.stored()) {
            Point3d[] pnts = convertTo3D(m_Current2DROI.getCtrlPnts(), m_Current2DROI.getModuleKey(),m_Current2DROI.getSlice());
            Point3d[] labelPos = convertTo3D(m_Current2DROI.getLabelPositions(), m_Current2DROI.getModuleKey(),m_Current2DROI.getSlice());
            CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), m_Current2DROI.getType() == 7 ? 16 : 15);
            canno.setColor(m_Current2DROI.getColor());
            addPoints(canno, pnts);
            addLabels(canno, labelPos);
            m_ImageController.getCImage().addAnnotation(canno);
            m_Current2DROI.setAnnotationNumber(canno.getAnnotationNumber());
            
            String moduleKey = m_Current2DROI.getModuleKey();
            
            LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
            if (Constant3D.panoramicModule(moduleKey)) {
                attributes = createPanoramaViewAttribs(0, moduleKey, (int)(m_Current2DROI.getSlice() + 0.5));
            } else if (Constant3D.crossSecModule(moduleKey)) {
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
                attributes = createCrossSectionViewAttribs(0, "CC", m_Current2DROI.getSlice());
            } else if (Constant3D.axialModule(moduleKey)) {
                attributes = createPlanarViewAttribs(0, moduleKey, m_Current2DROI.getSlice());
                if (m_CentricViewMode) {
                    moduleKey = Constant3D.convertToCentric(moduleKey);
                }
            } else if (Constant3D.sagittalModule(moduleKey)) {
                attributes = createPlanarViewAttribs(0, moduleKey, m_Current2DROI.getSlice());
            }

            CView3d view = m_Orientation.getView(null);
            if (Constant3D.keyOfPanoramic(moduleKey)) { 
                view.setSliceX((int)(m_SliceController.getCurrentSlice("PS") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("PP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("PA") + 0.5));
            } else {
                view.setSliceX((int)(m_SliceController.getCurrentSlice("CC") + 0.5));
                view.setSliceY((int)(m_SliceController.getCurrentSlice("CP") + 0.5));
                view.setSliceZ((int)(m_SliceController.getCurrentSlice("CA") + 0.5));
            }
            // Field 2 is the area text ending in " mm² ", and the statistics follow it as separate
            // colon fields.
            String name = canno.getAnnotationNumber() + ":" + moduleKey + ":" + ResImg.L_ROI + " " + m_Current2DROI.getValue() + " mm² :" + m_Current2DROI.getMean() + ":" + m_Current2DROI.getStd() + ":" + m_Current2DROI.getMin() + ":" + m_Current2DROI.getMax();
            view.setViewName(name);
            view.setViewType(4);
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(0, view, 4);
            fireAnnotationChangeEvent(4, moduleKey);
        }
    }
    
    @Override
    public void updateROI(ROI2D roi) {
        int annoNum = roi.getAnnotationNumber();
        CAnnotation oldanno = null;
        String oldName = null;
        int viewId = 0;
        Enumeration e = m_Annotations.keys();
        while (e.hasMoreElements()) {
            CView3d cview = (CView3d)e.nextElement();
            oldanno = m_Annotations.get(cview);
            if (oldanno.getAnnotationNumber() == annoNum) {
                oldName = cview.getViewName();
                viewId = cview.getViewID();
                break;
            }
        }
        if (oldanno == null) {
            return;
        }
        String moduleKey = roi.getModuleKey();
        Point3d[] pnts = convertTo3D(roi.getCtrlPnts(), roi.getModuleKey(),roi.getSlice());
        Point3d[] labelPos = convertTo3D(roi.getLabelPositions(), roi.getModuleKey(),roi.getSlice());
        CAnnotation canno = new CAnnotation(m_ImageController.getCImage().getImageID(), roi.getType() == 7 ? 16 : 15);
        canno.setColor(roi.getColor());
        canno.getAnnotation().setViewID(oldanno.getAnnotation().getViewID());
        canno.setAnnotationNumber(annoNum);
        addLabels(canno, labelPos);
        addPoints(canno, pnts);
        m_ImageController.getCImage().updateAnnotation(canno, annoNum);
        
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        if (Constant3D.panoramicModule(moduleKey)) {
            attributes = createPanoramaViewAttribs(viewId, moduleKey, (int)(roi.getSlice() + 0.5));
        } else if (Constant3D.crossSecModule(moduleKey)) {
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
            attributes = createCrossSectionViewAttribs(viewId, "CC", roi.getSlice());
        } else if (Constant3D.axialModule(moduleKey)) {
            attributes = createPlanarViewAttribs(viewId, moduleKey, roi.getSlice());
            if (m_CentricViewMode) {
                moduleKey = Constant3D.convertToCentric(moduleKey);
            }
        } else if (Constant3D.sagittalModule(moduleKey)) {
            attributes = createPlanarViewAttribs(viewId, moduleKey, roi.getSlice());
        }
        String name = canno.getAnnotationNumber() + ":" + moduleKey +  ":" + ResImg.L_ROI + " " + roi.getValue() + " mm² :" + roi.getMean() + ":" + roi.getStd() + ":" + roi.getMin() + ":" + roi.getMax();
        updateView(oldName, name, attributes);
    }
    
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        int id = event.getID();
        boolean on = event.on();
        
        if (id == 31) {
            m_GenerationState = on;
            // Re-enabling generation after skipped events rebuilds every storage once, notifies
            // all modules, and then clears the pending flag.
            if (m_GenerationState && m_GenerationNeeded) {
                updatePlanarModels();
                if (m_SliceController != null) {
                    updatePanoramicModels();
                    updateCrossSectionModels();
                }
                viewPointChanged();
                m_GenerationNeeded = false;
            }
        } else if (id == 58) {
            m_GenerationState = on;
        } else if (id == 57) {
            m_FullArcMode = on;
        } else if (id == 93) {
            // Centric mode changes only axial and cross-section geometry, so panoramic shapes are
            // left as they are.
            m_CentricViewMode = on;
            if (m_GenerationState) {
                updatePlanarModels();
                updateCrossSectionModels();
                viewPointChanged();
            } else {
                // The rebuild is deferred until the next id 31 event switches generation back on.
                m_GenerationNeeded = true;
            }
        } else if (id == 94) {
            m_ShowTangentMode = on;
        }
    }
    
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        if (id == 4) {
            if (!changeOn) {
                if (m_GenerationState) {
                    updateCrossSectionModels();
                    viewPointChanged();
                } else {
                    m_GenerationNeeded = true;
                }
            }
        } else if (id == 5) {
            if (m_GenerationState) {
                updatePanoramicModels();
                viewPointChanged();
            } else {
                m_GenerationNeeded = true;
            }
        } else if (id == 2) {
            if (!changeOn){
                if (m_GenerationState) {
                    updatePlanarModels();
                    viewPointChanged();
                } else {
                    m_GenerationNeeded = true;
                }
            }
        } else if (id == 1) {
            if (!changeOn){
                if (m_GenerationState) {
                    updateCrossSectionModels();
                    viewPointChanged();
                } else {
                    m_GenerationNeeded = true;
                }
            }
        } else if (id == 0) {
            if (!changeOn){
                if (m_GenerationState) {
                    updatePanoramicModels();
                    updateCrossSectionModels();
                    viewPointChanged();
                } else {
                    m_GenerationNeeded = true;
                }
            }
        } else if ((id == 19) || (id == 27) || (id == 17)) {
            // Ids 19, 27 and 17 rebuild everything. Without a slice model, only planar shapes are
            // rebuilt and no event is fired.
            if (m_GenerationState) {
                updatePlanarModels();
                if (m_SliceController != null) {
                    updatePanoramicModels();
                    updateCrossSectionModels();
                    viewPointChanged();
                }
            } else {
                m_GenerationNeeded = true;
            }
        } else if (id == 20) {
            // Id 20 for cube 0 drops all annotations by installing an empty map. Shapes already in
            // storage stay until the next rebuild.
            if (event.getCubeId() == 0) {
                m_Annotations = new Hashtable<>();
            }
        } else if (id == 40 || id == 16) {
            // Ids 40 and 16 only notify listeners.
            viewPointChanged();
        }
    }
    
    @Override
    protected void fireAnnotationChangeEvent(int type, String moduleKey) {
        AnnotationChangeEvent changeEvent = new AnnotationChangeEvent(this, type, moduleKey);

        Object[] listeners = m_EventListeners.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == AnnotationChangeListener.class) {
                ((AnnotationChangeListener)listeners[i + 1]).annotationChangePerformed(changeEvent);
            }
        }
    }
    
    @Override
    protected LinkedList<ViewAttrib> createPlanarViewAttribs(int viewId, String moduleKey, double slice) {
        LinkedList<ViewAttrib> attributes = super.createPlanarViewAttribs(viewId, moduleKey, slice);
        if (m_CentricViewMode && Constant3D.keyOfCrossSec(moduleKey)) {
            attributes.add(createViewAttrib(viewId, 56, "CC", m_CentricViewMode ? 1 : 0));
            attributes.add(createViewAttrib(viewId, 57, "CC", m_SliceController.getCentricViewAngle()));
            attributes.add(createViewAttrib(viewId, 58, "CC", m_SliceController.getCentricViewWidth()));
            attributes.add(createViewAttrib(viewId, 59, "CC", m_SliceController.getCentricViewHeight()));
        }
        return attributes;
    }

    /**
     * Builds the attributes saved with a panoramic annotation view. Attribute 1 (current panoramic
     * id) and attribute 8 (slice) are read back by updatePanoramicModels. Thickness and distance
     * pass through m_DecimalFormat and back to double, so they are stored rounded to that format.
     */
    protected LinkedList<ViewAttrib> createPanoramaViewAttribs(int viewId, String moduleKey, int slice) {
        SliceView grid = m_SliceController.getSliceView(moduleKey);
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        attributes.add(createViewAttrib(viewId, 1, moduleKey, m_SliceController.getCurrentPanoramicId()));
        attributes.add(createViewAttrib(viewId, 4, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicThickness())).doubleValue()));
        attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
        attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
        attributes.add(createViewAttrib(viewId, 8, moduleKey, slice));
        attributes.add(createViewAttrib(viewId, 5, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getPanoramicDistance())).doubleValue()));
        // Attributes 6 and 7 record the slice view's grid panel and row counts.
        attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getGridPanelCnt()));
        attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getGridRowCnt()));
        return attributes;
    }
    
    /**
     * Builds the attributes saved with a cross-section annotation view. updateCrossSectionModels
     * reads attribute 23 (slice), attribute 5 (section distance) for the spacing test, and in
     * centric mode attribute 57 (centric angle). The full-arc and tangent flags are stored as 0 or
     * 1 in attributes 25 and 60, and the centric block is added only while centric mode is on.
     */
    protected LinkedList<ViewAttrib> createCrossSectionViewAttribs(int viewId, String moduleKey, double slice) {
        SliceView grid = m_SliceController.getSliceView(moduleKey);
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        attributes.add(createViewAttrib(viewId, 1, moduleKey, m_SliceController.getCurrentPanoramicId()));
        attributes.add(createViewAttrib(viewId, 23, moduleKey, slice));
        attributes.add(createViewAttrib(viewId, 4, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getThickness("CC"))).doubleValue()));
        attributes.add(createViewAttrib(viewId, 5, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getDistance("CC"))).doubleValue()));
        attributes.add(createViewAttrib(viewId, 9, moduleKey, Double.valueOf(m_DecimalFormat.format(m_SliceController.getSectionWidth(moduleKey))).doubleValue()));
        attributes.add(createViewAttrib(viewId, 2, moduleKey, m_SliceController.getDataRangeMin()));
        attributes.add(createViewAttrib(viewId, 3, moduleKey, m_SliceController.getDataRangeMax()));
        attributes.add(createViewAttrib(viewId, 6, moduleKey, grid.getGridPanelCnt()));
        attributes.add(createViewAttrib(viewId, 7, moduleKey, grid.getGridRowCnt()));
        attributes.add(createViewAttrib(viewId, 24, moduleKey, m_SliceController.getCurrentSlice("CC")));
        attributes.add(createViewAttrib(viewId, 25, moduleKey, m_FullArcMode ? 1 : 0));
        attributes.add(createViewAttrib(viewId, 60, moduleKey, m_ShowTangentMode ? 1 : 0));
        if (m_CentricViewMode) {
            attributes.add(createViewAttrib(viewId, 56, "CC", m_CentricViewMode ? 1 : 0));
            attributes.add(createViewAttrib(viewId, 57, "CC", m_SliceController.getCentricViewAngle()));
            attributes.add(createViewAttrib(viewId, 58, "CC", m_SliceController.getCentricViewWidth()));
            attributes.add(createViewAttrib(viewId, 59, "CC", m_SliceController.getCentricViewHeight()));
        }
        return attributes;
    }
}
