/*
 * Holds the panoramic and cross-section slice state for one volume: a list of panoramic curves
 * with one current curve, the sections taken from that curve, the axial data range, highlight
 * indices and centric view settings. It keeps the slice views keyed "PA", "PS", "PP", "CA", "CP"
 * and "CC" in step with that state. resetData must run for a new volume before the slice, section
 * and thickness methods give meaningful values, because it builds or loads the curves, computes
 * m_Sections from the current curve's middle spline and sets the initial slices. Selecting,
 * editing, creating or deleting a curve recomputes sections and the peak section, fires slice
 * change events and, unless m_IgnoreDB is set, writes the curve list back through the image
 * controller. Autofit fits control points to a projection from getMIProjection and turns them into
 * a new curve.
 */
package torrotor.panoramic;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types.VolumePosition;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.ViewAttrib;

/**
 * Most accessors delegate to m_CurrentPanoramicCurve and return a neutral value when no curve is
 * current: 0, false, an empty list, or one tenth of a controller default. Callers therefore get a
 * usable value before resetData has run or after clearData(0).
 */
public class SliceModelPanoramic extends SliceModel {

    final public static boolean bDebug = false;

    public static int PANORAMIC = 1;

    public static int CROSSEC = 2;

    // Members
    protected LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();

    /**
     * The curve that every delegate method acts on. It is null until resetData or a new curve sets
     * it, and it is null again after clearData(0).
     */
    protected PanoramicCurve m_CurrentPanoramicCurve;

    /**
     * Axial slice bounds in voxels. setDataRange treats min == max as the full range 0..m_ZSize.
     */
    protected int m_DataRangeMin = 0;

    protected int m_DataRangeMax = 0;

    /**
     * Index into m_Sections chosen by calculateCrossSectionPeak or calculateSteepestCurve. It is
     * -1 when no section qualifies.
     */
    private int m_CurrentPeakSection = -1;

    /**
     * Highlight indices per view family, where -1 means nothing is highlighted. Every setter fires
     * the highlight event only when the value actually changes.
     */
    private int m_HighlitedSection = -1;

    private int m_HighlitedAxial = -1;

    private int m_HighlitedSagittal = -1;

    private int m_HighlitedPanorama = -1;

    /**
     * Holds one entry per point of the current curve's middle spline. Entry[0] serves as the
     * section's position in setSliceFocus and in the peak search. calculateSteepestCurve uses
     * entry[1] as a second point that gives the section's direction.
     */
    protected ArrayList<RxVector3[]> m_Sections = new ArrayList<RxVector3[]>();

    /**
     * Set by setViews. viewConnected scans this list, and a null list means no view blocks editing
     * or deleting a curve.
     */
    private LinkedList<CView3d> m_Views;

    // owner of the message dialog shown when the panoramic curve is
    // connected with some view
    private Frame m_DialogOwner;

    /**
     * When this is true, the model neither reads curves, the data range or thickness from the
     * image controller nor writes changes back to it. The constructor that takes an orientation
     * leaves this field at true.
     */
    protected boolean m_IgnoreDB = true;

       /**
        * Centric view angle and size are only stored here. Their setters fire the same event, so
        * listeners re-read both values.
        */
       private double m_ImplantCentricAngle = 0;
       private double m_CentricViewWidth = 0;
       private double m_CentricViewHeight = 0;

    // static standard curves, reused while the volume size stays the same
    static PanoramicCurve m_standard;
    static PanoramicCurve m_standardV;
    static PanoramicCurve m_standardBox;
    /**
     * Volume size for which the cached standard curves were built. Both values start at 0, so the
     * first call to createDefaultCurves builds the curves unless the volume is 0 by 0.
     */
    static int m_lastXSize;
    static int m_lastYSize;


    // / /////////////////////////////////////////////////////////////////////
    // / Methods
    // Constructor with default view orientation
    public SliceModelPanoramic(ImageController imgController, String uiKey,
            Frame dialogOwner, boolean ignoreDB) {
        super(imgController, false, uiKey);
        // The orientation list comes from the controller. Each non-null entry registers this model
        // as a slice controller, and the first entry becomes the active orientation, so it must
        // not be null.
        m_Orientations = m_ImageController.getPanoramicOrientations();

        for (int i = 0; i < m_Orientations.length; i++)
            if (m_Orientations[i] != null)
                m_Orientations[i].addSliceController(this);
        m_Orientation = m_Orientations[0];

        m_DialogOwner = dialogOwner;

        // setDefaultViews must run before resetData, because resetData and calculateSections look
        // these views up by key.
        setDefaultViews();

        m_IgnoreDB = ignoreDB;
    }

    // Constructor with specified view
    public SliceModelPanoramic(ImageController imgController, String uiKey,
            Frame dialogOwner, CubeOrientation orientation) {
        super(imgController, false, uiKey);
        // Uses a single fixed orientation. Unlike the other constructor, it does not register this
        // model with the orientation, and m_IgnoreDB keeps its initial value of true.
        m_Orientations = new CubeOrientation[1];
        m_Orientation = orientation;
        m_Orientations[0] = m_Orientation;

        m_DialogOwner = dialogOwner;

        setDefaultViews();
    }

    // Create list of default Slice Views
    @Override
    protected void setDefaultViews() {
        // Registers the six views by key. calculateSections, setPanoramicFocus and adjustSections
        // fetch the cross-section view straight from the map without a null check, so every key
        // they ask for must be present.
        SliceView s;

        // Panoramic axial
        s = new SliceView("PA");
        m_SliceViews.put("PA", s);

        // Panoramic sagittal
        s = new SliceView("PS");
        m_SliceViews.put("PS", s);

        // Panoramic view
        s = new SliceView("PP");
        m_SliceViews.put("PP", s);

        // Cross Section axial
        s = new SliceView("CA");
        m_SliceViews.put("CA", s);

        // Cross Section view
        s = new SliceView("CP");
        m_SliceViews.put("CP", s);

        // Cross Section grid view
        s = new SliceView("CC");
        // The grid has five panels in one row, with the focus on the middle panel at index 2.
        // getSecondaryVec3Splines derives its neighbouring splines from these counts.
        s.setGridPanelCnt(5);
        s.setGridRowCnt(1);
        s.setGridFocus(2);
        m_SliceViews.put("CC", s);

    }

    // Reset all the settings of PanoramicSliceController for new VolumeCube
    @Override
    public void resetData(String cubeOrientationKey) {
        // Sizes are read from the active orientation, and the data range starts as the full Z
        // extent.
        m_PixelSize = m_ImageController.getPixelSizeMM();
        m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
        m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
        m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);
        m_DataRangeMin = 0;
        m_DataRangeMax = m_ZSize;

        // Set initial sagittal slice to center
        double sagittalSlice = m_XSize / 2;
        // The stored data range is used only when DB reading is on. Otherwise the full Z range
        // stays in place.
        int range[] = m_ImageController.getDataRange();
        if (m_IgnoreDB == true || range == null) {
            m_DataRangeMin = 0;
            m_DataRangeMax = m_ZSize;
        } else {
            m_DataRangeMin = range[0];
            m_DataRangeMax = range[1];
        }
        // A missing stored range falls back to the controller's teeth range, even when m_IgnoreDB
        // is true. The axial start is then the integer midpoint: for example, range 40..120 gives
        // 40 + 80/2 = 80.
        if (range == null) {
            range = m_ImageController.getVoxelCubeTeethRange();
            m_DataRangeMin = range[0];
            m_DataRangeMax = range[1];
        }

        // Initial axial slice is the data range center
        double axialSlice = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin)
                / 2;

        // default values
        double secDistance = 0, secWidth = 0;

        // Stored curves replace the list only when DB reading is on. The controller may return
        // null, and the check below handles that case.
        if (m_IgnoreDB == false) { // read DB
            m_PanoramicCurves = m_ImageController.getPanoramicCurves(); // try
            // to read from DB
        }
        // A list with fewer than three curves lacks the standard curves. In that case the defaults
        // are built, and each curve gets a section distance and width of one tenth of the
        // controller's "CC" defaults.
        if (m_PanoramicCurves == null || m_PanoramicCurves.isEmpty()
                || m_PanoramicCurves.size() < 3) { // create
            // 'standard'
            // if not

            // set Standard:
            VolumePosition vpos = m_ImageController.getVolumePos();
            createDefaultCurves(vpos);

            // adjust sections
            secDistance = 0.1 * m_ImageController.getDefaultDistanceValue("CC");
            secWidth = 0.1 * m_ImageController.getDefaultWidthValue("CC");
            for (int i = 0; i < m_PanoramicCurves.size(); i++) {
                PanoramicCurve panCurve = m_PanoramicCurves.get(i);
                panCurve.setSectionParameters(secDistance, secWidth);
            }
        } else {
            // the first three curves are the standard ones
            for (int i = 0; i < 3; i++) {
                PanoramicCurve panCurve = m_PanoramicCurves.get(i);
                m_PanoramicCurves.get(i).setAsStandard();
            }
            // preset values
            int cval = 0;
            if (cval < 0) {
                cval = 0;
            }
            if (cval >= 0) {
                m_CurrentPanoramicCurve = m_PanoramicCurves.get(cval);
                // curve distance initial Value
                secDistance = m_CurrentPanoramicCurve.getSectionDistance();
                secWidth = m_CurrentPanoramicCurve.getSectionWidth();
            }
        }
        // get sections with the current distance and width

        m_Sections = calculateSections(secDistance, secWidth);
        calculateCrossSectionPeak(m_Sections);
        double sectionSlice = m_Sections.size() / 2;

        // Thickness in voxels comes from the DB only when reading is on. Otherwise the inherited
        // value is kept.
        if (m_IgnoreDB == false) { // read DB
            m_ThicknessInVoxels = m_ImageController.getThickness();
        }

        // A negative voxel thickness falls back to 2 voxels. The millimetre thickness is voxels
        // times pixel size, for example 2 * 0.3 = 0.6.
        if (m_ThicknessInVoxels < 0)
            m_ThicknessInVoxels = 2;
        double thickness = m_ThicknessInVoxels * m_PixelSize;

        // Each view is classified by its own key, which is passed as both arguments. Axial and
        // sagittal views get their start slice and thickness. Cross-section views also get the
        // section distance, and panoramic views keep their settings.
        for (SliceView s : m_SliceViews.values()) {
            if (Constant3D.axialOfThisModule(s.getModuleKey(),
                    s.getModuleKey())) {
                // Set initial axial slice
                s.setSlice(axialSlice);
                s.setThickness(thickness);
            } else if (Constant3D.sagittalOfThisModule(s.getModuleKey(),
                    s.getModuleKey())) {
                // Set initial sagittal slice
                s.setSlice(sagittalSlice);
                s.setThickness(thickness);
            } else if (Constant3D.crossSecOfThisModule(s.getModuleKey(),
                    s.getModuleKey())) {
                s.setSlice(sectionSlice);
                s.setThickness(thickness);
                s.setDistance(secDistance);
            }
        }
        // Listeners are notified only after every view holds its new values.
        fireSliceChangeEvent(18, m_UIKey);
        fireSliceChangeEvent(4, false);
    }

    /**
     * The standard curves are cached in static fields keyed on the volume's X and Y size. Every
     * instance therefore shares the same three curve objects while the size stays the same, and a
     * size change rebuilds all three. The list is always replaced by a new one, so curves added
     * earlier are dropped.
     */
    protected void createDefaultCurves(VolumePosition vpos) {
        int nX = vpos.sizeX;
        int nY = vpos.sizeY;
        // -----------------
        m_PanoramicCurves = new LinkedList<PanoramicCurve>();// must clear
        // containers
        if (m_lastXSize == nX && m_lastYSize == nY) { // nX, nY not change,
            // loaded standards are
            // still presented
            m_PanoramicCurves.add(m_standard);
            m_CurrentPanoramicCurve = m_standard;
            m_PanoramicCurves.add(m_standardV);
            m_PanoramicCurves.add(m_standardBox);
        } else {
            m_lastXSize = nX;
            m_lastYSize = nY;
            // std curve:
            PanoramicCurve standard = new PanoramicCurve("Standard", true,
                    m_PixelSize, m_Orientation);

            // Each standard curve gets one tenth of the controller's "PP" default thickness. Its
            // control points come from PanoramicCurveStandard for the given volume position.
            double panThickness = 0.1 * m_ImageController
                    .getDefaultThicknessValue("PP"); // adjusted thickness
            standard.setThickness(panThickness);

            standard.createPanoramicCurve(PanoramicCurveStandard
                    .createStandardCtrlPoints(vpos));
            m_PanoramicCurves.add(standard);
            // The plain standard curve becomes current and first in the list, followed by the V
            // curve and the box curve. resetData depends on this order of three.
            m_CurrentPanoramicCurve = standard;
            m_standard = standard;
            // std V curve:
            PanoramicCurve standardV = new PanoramicCurve("Standard V", true,
                    m_PixelSize, m_Orientations[0]);
            standardV.setThickness(panThickness);
            standardV.createPanoramicCurve(PanoramicCurveStandard
                    .createStandardVCtrlPoints(vpos));
            m_PanoramicCurves.add(standardV);
            m_standardV = standardV;
            // std box
            PanoramicCurve standardBox = new PanoramicCurve("Standard box",
                    true, m_PixelSize, m_Orientations[0]);
            standardBox.setThickness(panThickness);
            standardBox.createPanoramicCurve(PanoramicCurveStandard
                    .createStandardBoxCtrlPoints(vpos));
            m_PanoramicCurves.add(standardBox);
            m_standardBox = standardBox;
        }
    }

    public LinkedList<PanoramicCurve> getPanoramicCurves() {
        return m_PanoramicCurves;
    }

    /**
     * A linear search that returns the first position with an equal id, or -1 if there is none. id
     * must not be null.
     */
    public int getPanoramicCurveIndex(String id) {
        int i = 0;
        int index = -1;
        for (PanoramicCurve c : m_PanoramicCurves) {
            if (id.equals(c.getId())) {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }

    public void setCurrentPanoramic(String curveId) {
        if (m_CurrentPanoramicCurve == null)
            return;
        // Selecting the id of the current curve does nothing. The loop keeps the last curve whose
        // id matches. The previous curve's spline index is carried over, so the panoramic slice
        // position survives the switch.
        if (!curveId.equals(m_CurrentPanoramicCurve.getId())) {
            int splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();
            int index = 0;
            for (int i = 0; i < m_PanoramicCurves.size(); i++) {
                if (curveId.equals(m_PanoramicCurves.get(i).getId())) {
                    index = i;
                    m_CurrentPanoramicCurve = m_PanoramicCurves.get(index);
                }
            }
            if (m_CurrentPanoramicCurve != null) {
                m_CurrentPanoramicCurve.setSpline(splineIndex);
                fireSliceChangeEvent(5, false);
                // Calculate and store sections along curve
                if (Constant3D.crossSecModule(m_UIKey)) {
                    m_Sections = calculateSections(
                            m_CurrentPanoramicCurve.getSectionDistance(),
                            m_CurrentPanoramicCurve.getSectionWidth());
                    calculateCrossSectionPeak(m_Sections);
                    sliceChange(m_Sections.size() / 2, "CC", false);
                    fireSliceChangeEvent(4, false);
                    if (m_IgnoreDB == false) {
                        // The controller is given the list position of the newly selected curve.
                        m_ImageController.setCurrentPanoramic(index);
                    }
                }
            }
        }
    }

    public int getSplineCount() {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getSplineCount());
        else
            return 0;
    }

    public Point2d[] getContourPoints() {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getContourPoints());
        else
            return new Point2d[] {};
    }

    public int getPanoramicWidth(int slice) {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getPanoramicWidth(slice));
        else
            return 0;
    }

    // returns the number of grid splines that fit into a voxel
    public int getPointsPerVoxel() {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getPointsPerVoxel());
        else
            return 0;
    }

    public ArrayList<Point2d> getSplinePoints(int curTmp) {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getSplinePoints(curTmp));
        else
            return new ArrayList<Point2d>();
    }

    // map splines into the coordinate system of the displayed projections
    public ArrayList<RxVector3[]> getRotatedVec3Spline(boolean rotated, int index) {
        if (m_CurrentPanoramicCurve != null) {
            return (m_CurrentPanoramicCurve.getVec3Spline(index, true, rotated ));
        } else
            return new ArrayList<RxVector3[]>();
    }

    public ArrayList<RxVector3[]> getCurrentVec3Spline() {

        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<RxVector3[]>();
        return m_CurrentPanoramicCurve.getVec3Spline();
    }

    /**
     * Returns the spline at a given panoramic index with both flags false. getRotatedVec3Spline
     * passes true as the first flag and the caller's choice as the second.
     */
    public ArrayList<RxVector3[]> getVec3Spline(int index) {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<RxVector3[]>();
        return m_CurrentPanoramicCurve.getVec3Spline(index, false, false);
    }

    /**
     * Returns an empty list unless autofocus is on and a curve is current. Otherwise the curve
     * supplies nine depth layers around the given spline index.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Spline3D(int index) {

        final int numberOfLayers = 9; // number layers along the distance
        ArrayList<ArrayList<RxVector3[]>> list = new ArrayList<ArrayList<RxVector3[]>>();

        if (getPanoramicAutofocus() && m_CurrentPanoramicCurve != null) {

            list = m_CurrentPanoramicCurve.getVec3Splines3D(index,
                    numberOfLayers);

        }

        return list;
    }

    /**
     * Builds count layers of segment triples at depths placed symmetrically about the spline. The
     * layer spacing is the curve's spline distance divided by m_PixelSize.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Splines3D(
            PanoramicCurve c, int currentIndex, int count) {

        // let the distance of each layer equal the point distance of a single
        // spline

        double distance = c.getSplineDistance() / m_PixelSize;

        double offset = 0;

        ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<ArrayList<RxVector3[]>>();

        double[] layerDeepths = new double[count];

        // Worked example for count 9 and spacing d: the layers are -4d, -3d, -2d, -d, 0, d, 2d, 3d
        // and 4d. Index 4 is never written and keeps 0. For an even count such as 4 the layers are
        // -2d, -d, d and 2d, with no zero layer.
        for (int i = 0; i < count / 2; i++) {
            double depth = (count / 2 - i) * distance;
            layerDeepths[i] = -depth + offset;
            layerDeepths[count - i - 1] = depth + offset;
        }

        for (int i = 0; i < layerDeepths.length; i++) {

            // Each layer's depth is shifted by 2 * distance before its contour is taken. With
            // count 9 the depths passed therefore run from -2d to 6d.
            double halfdepth = layerDeepths[i] + 2 * distance;

            ArrayList<RxVector3[]> spline = new ArrayList<RxVector3[]>();

            Point2d[] points = c.calculateContourPoints(currentIndex,
                    halfdepth);

            // A contour with two or fewer points yields an empty spline. The layer is still added,
            // so the result always has count entries.
            if (points.length > 2) {

                Point2d prevPoint = points[0];

                for (int j = 1; j < points.length; j++) {

                    Point2d newPoint = points[j];

                    // Each segment holds three points: the start point at z 0, the start plus the
                    // segment direction turned a quarter turn, and the start at z 1. For example,
                    // start (10,10) and next (12,10) give (10,10,0), (10,12,0) and (10,10,1).
                    RxVector3[] pnt = new RxVector3[3];

                    pnt[0] = new RxVector3(prevPoint.x, prevPoint.y, 0);

                    pnt[1] = new RxVector3(prevPoint.x - (newPoint.y - prevPoint.y),
                            prevPoint.y + (newPoint.x - prevPoint.x), 0);

                    pnt[2] = new RxVector3(prevPoint.x, prevPoint.y, 1);

                    // prevPoint is the array's first element, reused as a cursor, so points[0] is
                    // overwritten as the loop runs. The layer gets points.length - 1 segments.
                    prevPoint.set(newPoint);

                    spline.add(pnt);
                }
            }

            splines.add(spline);
        }

        return splines;

    }

    public ArrayList<RxVector3[]> getRendRotatedVec3Spline(
            ArrayList<RxVector3[]> spline) {
        // Maps the spline through the active orientation's world rotation. The result therefore
        // depends on which orientation is current when this is called.
        spline = m_Orientation.getRotationMatrix().worldRotateVecPoints(spline);
        return spline;
    }

    public ArrayList<ArrayList<RxVector3[]>> getRendRotatedVec3Spline3D(ArrayList<ArrayList<RxVector3[]>> spline3D) {

        return m_Orientation.getRotationMatrix().rotateVecPoints3D( spline3D, RotationMatrix.Operation.WOLRD_ROTATE);
    }

    public RotationMatrix getRotationMatrix() {

        return m_Orientation.getRotationMatrix();
    }

    /**
     * Autofocus slices, curve, surface and rotated curve are all stored on the current curve, so
     * switching curves also switches this data. With no curve, the setters drop the data and the
     * getters return empty lists.
     */
    public void setPanoramicAutofocusSlices(
            ArrayList<ArrayList<RxVector3[]>> points) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusSlices(points);
        }
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSlices() {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<ArrayList<RxVector3[]>>();
        return m_CurrentPanoramicCurve.getPanoramicAutofocusSlices();
    }

    public void setPanoramicAutofocusCurve(
            ArrayList<ArrayList<RxVector3[]>> curve3D) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurve(curve3D);
        }
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurve() {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<ArrayList<RxVector3[]>>();
        return m_CurrentPanoramicCurve.getPanoramicAutofocusCurve();
    }

    public void setPanoramicAutofocusSurface(
            ArrayList<ArrayList<RxVector3[]>> points) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusSurface(points);
        }
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSurface() {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<ArrayList<RxVector3[]>>();
        return m_CurrentPanoramicCurve.getPanoramicAutofocusSurface();
    }

    public void setPanoramicAutofocusCurveRendRotated(
            ArrayList<ArrayList<RxVector3[]>> points) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurveRendRotated(points);
        }
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurveRendRotated() {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<ArrayList<RxVector3[]>>();
        return m_CurrentPanoramicCurve.getPanoramicAutofocusCurveRendRotated();
    }

    /**
     * Returns the grid's neighbouring splines, which excludes the focus panel itself. The spacing
     * is the curve's spline distance in voxels, rounded to whole spline indices.
     */
    public ArrayList<ArrayList<RxVector3[]>> getSecondaryVec3Splines(String moduleKey) {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<ArrayList<RxVector3[]>>();

        SliceView sliceView = getSliceView(moduleKey);
        int cnt = sliceView.getGridPanelCnt();
        int focus = sliceView.getGridFocus();
        int current = m_CurrentPanoramicCurve.getCurrentSplineIndex();
        double distance = m_CurrentPanoramicCurve.getSplineDistance() / m_PixelSize;

        ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<ArrayList<RxVector3[]>>();
        // splines before the focus
        for (int i = 1; i < focus + 1; i++) {
            // Offsets are rounded to the nearest index: a distance of 2.5 gives current - 3 for i
            // = 1 and current - 5 for i = 2. Inserting at the front keeps the list in ascending
            // order.
            int slice = current - (int) (i * distance + 0.5);
            ArrayList<RxVector3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            adjustSpline(spline, new RxVector3(1, 1, slice));
            splines.add(0, spline);
        }
        // splines after the focus
        int nextCnt = cnt - focus;
        // With 5 panels and focus 2, two splines come before the focus and 5 - 2 - 1 = 2 after it,
        // giving current - 5, - 3, + 3 and + 5.
        for (int i = 1; i < nextCnt; i++) {
            int slice = current + (int) (i * distance + 0.5);
            ArrayList<RxVector3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            adjustSpline(spline, new RxVector3(1, 1, slice));
            splines.add(spline);
        }

        return splines;
    }

    /**
     * Multiplies only the first point of each triple by v, one component at a time. With v = (1,
     * 1, slice), x and y stay unchanged and z is scaled by the slice index.
     */
    public void adjustSpline(ArrayList<RxVector3[]> spline, RxVector3 v) {
        for (RxVector3[] p : spline) {
            p[0].x *= v.x;
            p[0].y *= v.y;
            p[0].z *= v.z;
        }
    }

    public LinkedList<Point> getCtrlPoints() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCtrlPoints();
        else
            return new LinkedList<Point>();
    }

    public LinkedList<Point> getCtrlPoints(int level) {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCtrlPoints(level);
        else
            return new LinkedList<Point>();
    }

    public int getMaxSagittal() {
        return m_XSize;
    }

    public int getCurrentPanoramic() {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getCurrentSplineIndex());
        else
            return 0;
    }

    /**
     * indexOf compares with equals. It returns -1 when no curve is current or the current curve is
     * not in the list.
     */
    public int getCurrentPanoramicCurveIndex() {
        if (m_CurrentPanoramicCurve == null)
            return -1;
        return m_PanoramicCurves.indexOf(m_CurrentPanoramicCurve);
    }

    /**
     * Returns "Standard" when no curve is current, matching the id that setDefaultState selects.
     */
    public String getCurrentPanoramicId() {
        if (m_CurrentPanoramicCurve == null)
            return "Standard";
        return m_CurrentPanoramicCurve.getId();
    }

    /**
     * Panoramic keys are checked against themselves rather than against m_UIKey. They use the
     * current curve's thickness, and all other keys use the base class.
     */
    @Override
    public double getThickness(String moduleKey) {
        if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
            return getPanoramicThickness();
        } else
            return super.getThickness(moduleKey);
    }

    /**
     * A per-slice override from view attribute 45 wins only when it is finite and positive,
     * meaning above Double.MIN_VALUE. In every other case the module thickness applies.
     */
    @Override
    public double getThickness(int slice, String moduleKey) {
        SliceViewOptions sliceViewOptions = getSubSliceViewOptions(slice,
                moduleKey);

        // First check options
        if (sliceViewOptions != null) {
            Double v = sliceViewOptions
                    .getViewAttrib(45);
            if (v != null && !v.isNaN() && !v.isInfinite()
                    && v > Double.MIN_VALUE && v < Double.MAX_VALUE) {
                return v.doubleValue();
            }
        }

        return getThickness(moduleKey);
    }

    /**
     * With no curve, the result is one tenth of the controller's "PP" default thickness, the same
     * value given to newly built curves.
     */
    public double getPanoramicThickness() {
        if (m_CurrentPanoramicCurve != null)
            return (m_CurrentPanoramicCurve.getThickness());
        else
            return 0.1 * m_ImageController.getDefaultThicknessValue("PP");
    }

    @Override
    public void clearData(int cubeId) {
        // Only cube 0 drops the curves, the autofocus flags and the view options. The event fires
        // for every id.
        if (cubeId == 0) {
            m_PanoramicCurves = new LinkedList<PanoramicCurve>();
            m_CurrentPanoramicCurve = null;
            // The current curve is cleared first, so setPanoramicAutoAdjust here changes no curve.
            setPanoramicAutofocus(false);
            setPanoramicAutoAdjust(false);
            for (SliceView s : m_SliceViews.values()) {
                s.clearSliceViewOptions();
            }


        }
        fireSliceChangeEvent(20, cubeId);
    }

    @Override
    public void setDefaultState() {
        // +adjust STD curve parameters
        double secDist = 0.1 * m_ImageController
                .getDefaultDistanceValue("CC");
        double secWidth = 0.1 * m_ImageController
                .getDefaultWidthValue("CC");
        double panThickness = 0.1 * m_ImageController
                .getDefaultThicknessValue(Constant3D
                        .getPanoramicOfThisModule(m_UIKey));
        // The "Standard" curve is selected first so that the thickness and section changes below
        // land on it, not on the previously current curve.
        setCurrentPanoramic("Standard");
        // Resets to the full Z range. setDataRange may move the axial slice, and it writes to the
        // controller unless m_IgnoreDB is set.
        setDataRange(0, m_ZSize);
        adjustPanoramaThickness(panThickness, false,
                Constant3D.getPanoramicOfThisModule(m_UIKey));
        adjustSections(secDist, secWidth, false);
        double sagittalSlice = m_XSize / 2;
        double axialSlice = m_ZSize / 2;
        // The axial reset uses the volume midpoint, not the data range midpoint: 400 slices give
        // 200.
        sliceChange(axialSlice, Constant3D.getAxialOfThisModule(m_UIKey), false);

        // If cube key of panoramic then change the sagittal slice too
        if (Constant3D.keyOfPanoramic(this.m_UIKey)) {
            sliceChange(sagittalSlice, Constant3D.getSagittalOfThisModule(this.m_UIKey), false);
        }

        // The crop box is reset to cover the whole volume.
        m_CropOriginX = 0;
        m_CropOriginY = 0;
        m_CropOriginZ = 0;
        m_CropX = m_XSize;
        m_CropY = m_YSize;
        m_CropZ = m_ZSize;

        clearSliceViewOptions();

        setPanoramicAutofocus(false);
        setPanoramicAutoAdjust(false);
        fireSliceChangeEvent(27, m_UIKey);
    }

    public void setDataRange(int min, int max) {
        // Equal bounds mean the full range, so (50, 50) becomes (0, m_ZSize).
        if (min == max) {
            min = 0;
            max = m_ZSize;
        }
        m_DataRangeMin = min;
        m_DataRangeMax = max;
        SliceView pslc = m_SliceViews.get(Constant3D
                .getAxialOfThisModule(m_UIKey));
        double axialSlice = pslc.getSlice();
        // The axial slice moves to the new midpoint only if it lies outside the range. With range
        // 40..120, slice 10 becomes 40 + 40 = 80, while slice 60 stays.
        if (m_DataRangeMin > axialSlice || m_DataRangeMax < axialSlice) {
            axialSlice = min + (max - min) / 2;
            pslc.setSlice(axialSlice);
        }
        fireSliceChangeEvent(17, m_UIKey);
        if (m_IgnoreDB == false) {
            m_ImageController.setDataRange(m_DataRangeMin, m_DataRangeMax);
        }
    }

    @Override
    public int getDataRangeMin() {
        return m_DataRangeMin;
    }

    @Override
    public int getDataRangeMax() {
        return m_DataRangeMax;
    }

    @Override
    public int getDataRange(String moduleKey) {
        // Returns the upper bound for slice positions per module family: Z size, X size, spline
        // count or section count. Unsupported keys throw, which makes sliceChange throw for them
        // as well.
        if ( Constant3D.axialOfThisModule( moduleKey, m_UIKey ) ) {
            return m_ZSize;
        } else if (Constant3D.sagittalOfThisModule(moduleKey, m_UIKey)) {
            return m_XSize;
        } else if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
            return getSplineCount();
        } else if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
            // number of sections along curve
            return m_Sections.size();
        } else {
            throw new UnsupportedOperationException("ModuleKey " + moduleKey
                    + " not supported for module " + m_UIKey + "!");
        }
    }

    @Override
    public double getCurrentSlice(String moduleKey) {
        // For panoramic keys, the current slice is the current spline index of the curve.
        if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey))
            return getCurrentPanoramic();
        else
            return super.getCurrentSlice(moduleKey);
    }

    @Override
    public int getSliceWidth(int slice, String moduleKey) {
        // The width of a panoramic or cross-section slice is the number of segments in its spline.
        // Any other key throws.
        if ( moduleKey.equals( "PP" ) || moduleKey.equals( "CP" ) ) {
            ArrayList<RxVector3[]> spline = getVec3Spline(slice);
            if (spline != null)
                return spline.size();
            else
                throw new UnsupportedOperationException("ModuleKey "
                        + moduleKey + " not supported!");
        } else
            throw new UnsupportedOperationException("ModuleKey " + moduleKey
                    + " not supported!");
    }

    @Override
    public void sliceChange(double pos, String moduleKey, boolean adjusting) {
        // Positions outside the range are ignored without notice. The check is inclusive, so a pos
        // equal to the range is accepted.
        if (pos < 0 || pos > getDataRange(moduleKey))
            return;

        if (Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
            // Panoramic positions are truncated to an int spline index.
            setPanoramicFocus((int) pos, adjusting);
        } else if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
            // A missing view is created on demand so that the slice can be stored.
            SliceView s = m_SliceViews.get(moduleKey);
            if (s == null) {
                s = new SliceView(moduleKey);
                m_SliceViews.put(moduleKey, s);
            }
            s.setSlice(pos);
            fireSliceChangeEvent(1, adjusting); // pass over adjusting
        } else {
            SliceView s = m_SliceViews.get(moduleKey);
            if (s == null) {
                s = new SliceView(moduleKey);
                m_SliceViews.put(moduleKey, s);
            }
            s.setSlice(pos);
            fireSliceChangeEvent(2, adjusting, moduleKey);
        }
    }

    public void setCentricViewAngle(double angleDegrees) {
        m_ImplantCentricAngle = angleDegrees;
        fireSliceChangeEvent(45, false);
    }
    public double getCentricViewAngle() {
        return m_ImplantCentricAngle;
    }
    public void setCentricViewDimensions(double width, double height) {
        m_CentricViewWidth = width;
        m_CentricViewHeight = height;
        fireSliceChangeEvent(45, false);
    }
    public double[] getCentricViewDimensions() {
        // Returns a new array on each call, so callers may change it freely.
        double[] dims = new double[2];
        dims[0] = m_CentricViewWidth;
        dims[1] = m_CentricViewHeight;
        return dims;
    }
    public double getCentricViewWidth() {
        return m_CentricViewWidth;
    }
    public double getCentricViewHeight() {
        return m_CentricViewHeight;
    }

    @Override
    public void setSliceFocus(String moduleKey, Point3d center) {
        // First moves the axial slice to center.z. It then picks the section whose first point is
        // nearest to (center.x, center.y) in 2D; ties keep the earlier section, and an empty
        // m_Sections selects section 0.
        String moduleAxial = Constant3D.getAxialOfThisModule(moduleKey);
        sliceChange(center.z, moduleAxial, false);
        Point2d f = new Point2d(center.x, center.y);
        int i = 0;
        int section = 0;
        double minDistance = Double.MAX_VALUE;
        for (RxVector3[] pntArr : m_Sections) {
            RxVector3 pLeft = pntArr[0];
            Point2d pt = new Point2d(pLeft.x, pLeft.y);
            double dist = pt.distance(f);
            if (dist < minDistance) {
                minDistance = dist;
                section = i;
            }
            i++;
        }
        String moduleCrossSection = Constant3D.getCrossSectionOfThisModule(moduleKey);
        sliceChange(section, moduleCrossSection, false);
    }

    public void setPanoramicFocus(int index, boolean adjusting) {
        double sectionDist, sectionSlice, maxCross, secWidth;
        if (m_CurrentPanoramicCurve == null)
            return;
        // pass adjusting to event change
        if ( m_CurrentPanoramicCurve.setSpline(index) ) {
            if (adjusting)
                fireSliceChangeEvent(0, adjusting);
        }
        if (!adjusting) {
            ArrayList<RxVector3[]> spl = m_CurrentPanoramicCurve.getVec3Spline();
            // The cross-section slice is clamped to the last spline point. For example, slice 300
            // on a 251-point spline becomes 250.
            maxCross = spl.size() - 1;
            SliceView slc = m_SliceViews.get("CC");
            sectionSlice = slc.getSlice();
            sectionDist = slc.getDistance();
            secWidth = m_CurrentPanoramicCurve.getSectionWidth();
            // limit midpoint
            if (sectionSlice > maxCross) {
                sectionSlice = maxCross;
                slc.setSlice(sectionSlice);
            }
            // The sections keep the "CC" view's distance but take their width from the curve.
            m_Sections = calculateSections(sectionDist, secWidth);
            calculateCrossSectionPeak(m_Sections);
            fireSliceChangeEvent(0, adjusting);// -
            // redraw
            fireSliceChangeEvent(4, false);
        }
    }

    /**
     * Appends the curve without selecting it or writing it to the controller.
     */
    public void addPanoramicCurve(PanoramicCurve curve) {
        m_PanoramicCurves.add(curve);
    }

    // wrapper without title
    public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints) {
        createNewPanoramicCurve(panCtrlPoints, "");
    }

    /**
     *
     * @param panCtrlPoints
     *            a list of control points as they are
     *            generated in the edit module
     * @param title
     *            of the newly created panorama
     */

    public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints,
            String title) {
        // A list of zero or one point creates nothing.
        if (panCtrlPoints.size() > 1) {

            // The points are reordered in place, so the caller's list changes.
            checkPointOrientation(panCtrlPoints);

            // title
            String curveId = new String();
            if (title == null)
                title = new String();

            // The id is the title plus a timestamp. A clash appends _2, _3 and so on up to _99:
            // for example "Autofit_" + time, then "Autofit_" + time + "_2".
            String time = RxTimeTools.getTimeStamp();
            curveId = title + time;

            int count = 2; // %add _ %number if count > 1
            while (getPanoramicCurveIndex(curveId) > -1 && count < 100) {
                curveId = String.format("%s%s_%s", title, time,
                        Integer.toString(count));
                count++;
            }

            // New curves are not flagged as standard and use the first orientation. Their
            // thickness is one tenth of the "PP" default.
            PanoramicCurve curve = new PanoramicCurve(curveId, false,
                    m_PixelSize, m_Orientations[0]);

            double panThickness = 0.1 * m_ImageController
            .getDefaultThicknessValue("PP"); // adjusted thickness
            curve.setThickness(panThickness);

            curve.createPanoramicCurve(panCtrlPoints);
            m_PanoramicCurves.addLast(curve);
            // The new curve becomes current before the event fires, so listeners see it.
            m_CurrentPanoramicCurve = curve;

            fireSliceChangeEvent(5, false);

            // should create new cross sections for a newly generated panorama

            if (Constant3D.crossSecModule(m_UIKey)) {
                double secDistance = 0.1 * m_ImageController
                        .getDefaultDistanceValue("CC");
                double secWidth = 0.1 * m_ImageController
                        .getDefaultWidthValue("CC");

                m_Sections = calculateSections(secDistance, secWidth);
                m_CurrentPanoramicCurve.setSectionParameters(secDistance,
                        secWidth);
                sliceChange(m_Sections.size() / 2, "CC", false);
                calculateCrossSectionPeak(m_Sections);
                fireSliceChangeEvent(4, false);
                if (m_IgnoreDB == false) {
                    m_ImageController.setPanoramicCurves(m_PanoramicCurves);
                    m_ImageController
                            .setCurrentPanoramic(m_PanoramicCurves.size() - 1);
                }
            }
        } else
            return;
    }

    public void editCurrentPanoramic(LinkedList<Point> panCtrlPoints) {
        if (m_CurrentPanoramicCurve == null)
            return;
        // Standard curves, and curves that a view uses, are never changed in place. For them, a
        // new curve is created from the points instead.
        if (m_CurrentPanoramicCurve.isStandardSpline() == false
                && viewConnected(false) == false) {
            RxLogWriter.LOG.debug("editCurrentPanoramic is not standard, update control points");
            checkPointOrientation(panCtrlPoints);
            m_CurrentPanoramicCurve.createPanoramicCurve(panCtrlPoints);
            fireSliceChangeEvent(5, false);
            // The section distance and width are reset to one tenth of the "CC" defaults and
            // stored on the curve. The sections are then rebuilt from the curve's own values, and
            // the "CC" slice returns to the middle section.
            if (Constant3D.keyOfCrossSec(m_UIKey)) {
                double secDistance = 0.1 * m_ImageController
                        .getDefaultDistanceValue("CC");
                double secWidth = 0.1 * m_ImageController
                        .getDefaultWidthValue("CC");

                m_Sections = calculateSections(secDistance, secWidth);
                m_CurrentPanoramicCurve.setSectionParameters(secDistance,
                        secWidth);

                m_Sections = calculateSections(m_CurrentPanoramicCurve
                        .getSectionDistance(), m_CurrentPanoramicCurve
                        .getSectionWidth());
                calculateCrossSectionPeak(m_Sections);
                sliceChange(m_Sections.size() / 2, "CC", false);
                fireSliceChangeEvent(4, false);
            }
        } else {
            RxLogWriter.LOG.debug("editCurrentPanoramic is standardSpline, create a new instead");
            createNewPanoramicCurve(panCtrlPoints);
        }
        // The whole list is written back in both branches unless m_IgnoreDB is set.
        if (m_IgnoreDB == false) {
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
        }
    }

    // make sure that point orientation is always from left (high tooth number)
    // -> right (low tooth number)
    // the list is reversed if its first point lies right of its last point

    public void checkPointOrientation(LinkedList<Point> panCtrlPoints) {
        if (panCtrlPoints.size() > 1) {
            int last = panCtrlPoints.size() - 1;
            // Whether to reverse is decided from the first and last x only. For example, x values
            // 50, 30, 70, 10 become 10, 70, 30, 50. The array snapshot lets the list be rewritten
            // in place without reading slots that were already overwritten.
            if (panCtrlPoints.get(0).getX() > panCtrlPoints.get((last)).getX()) {
                Object[] ctrlArray = panCtrlPoints.toArray();
                for (int i = 0; i < ctrlArray.length; i++) {
                    panCtrlPoints.set(i, (Point) ctrlArray[last - i]);
                }
            }
        }
    }

    public boolean deleteCurrentPanoramic() {
        // Returns false without touching anything when there is no current curve or the curve is a
        // standard one.
        if (m_CurrentPanoramicCurve == null || standardCurve())
            return false;
        // Related voxel cube views are removed by curve id before the connection check runs.
        m_ImageController
                .removePanoramaRelatedVoxelCubeViews(getCurrentPanoramicId());
        int index = getCurrentPanoramicCurveIndex();
        // If the current curve is not found in the list, the last position is used.
        if (index == -1)
            index = m_PanoramicCurves.size() - 1;
        // A curve that a view uses stays in the list, and viewConnected shows the dialog.
        if (index >= 0 && viewConnected(true) == false) {
            m_PanoramicCurves.remove(index);
            if (!m_PanoramicCurves.isEmpty()) {
                // The selection moves to the curve that now holds the removed position, or to the
                // new last curve if the last one was removed. Removing index 4 of 5 therefore
                // selects index 3.
                if (index > m_PanoramicCurves.size() - 1) { // if last curve was
                    // removed
                    index = m_PanoramicCurves.size() - 1;
                }
                setCurrentPanoramic(m_PanoramicCurves.get(index).getId());
            }
        }
        // The list is written to the controller here whatever m_IgnoreDB holds. The method returns
        // true once the first check has passed, even if the curve stayed.
        m_ImageController.setPanoramicCurves(getPanoramicCurves());
        return true;
    }

    /**
     * A view counts as connected when its type is 4 or 1, its attribute 1 holds the current
     * curve's id and its status is 1. The first match ends the scan. A current curve is needed
     * whenever m_Views has matching views; both callers check for one first.
     */
    private boolean viewConnected(boolean showDialog) {
        boolean connected = false;
        if (m_Views != null) {
            for (CView3d view : m_Views) {
                int type = view.getViewType();
                if (type == 4 || type == 1) {
                    ViewAttrib viewAttrib = view
                            .getViewAttribute(1);
                    if (viewAttrib != null) {
                        String id = viewAttrib.getStringValue();
                        if (id.equals(m_CurrentPanoramicCurve.getId())
                                && view.getStatus() == 1) {
                            connected = true;
                            RxLogWriter.LOG .debug("  ******** View connected " + view.getViewName() + " "
                                    + view.getStatus() + " delete status "
                                    + 3);
                            break;
                        }
                    }
                }
            }
        }
        if (connected && showDialog) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    ResImg3D.MSG_PANORAMA_VIEW_CONNECTED,
                    ResImg3D.MSG_PANORAMA_IN_USE, JOptionPane.INFORMATION_MESSAGE);
        }
        return connected;
    }

    public void setViews(LinkedList<CView3d> viewList) {
        // Stores the caller's list itself, so later changes to that list are seen by
        // viewConnected.
        m_Views = viewList;
    }

    public boolean standardCurve() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.isStandardSpline();
        else
            return false;
    }

    public void adjustPanoramaThickness(double thickness, boolean adjusting, String moduleKey) {
        if (m_CurrentPanoramicCurve == null)
            return;
        // The view's thickness always updates, and the view is created if missing. The curve's own
        // thickness and the controller's copy change only when m_IgnoreDB is false.
        SliceView s = m_SliceViews.get( moduleKey );
        if (s == null) {
            s = new SliceView( moduleKey );
            m_SliceViews.put( moduleKey, s );
        }
        s.setThickness(thickness);
        if (!m_IgnoreDB) {
            m_CurrentPanoramicCurve.setThickness(thickness);
        }
        // pass adjusting
        fireSliceChangeEvent(6, adjusting);
        if (!m_IgnoreDB) { // notify ImageController
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
        }
    }

    public void adjustPanoramaSubThickness(double subThickness,
            boolean adjusting, int slice, String moduleKey) {
        // Stores a per-slice thickness through the base class, then passes the key and slice on
        // with the event.
        setSubThickness(subThickness, slice, moduleKey);
        // dispatch adjusting and moduleKey
        fireSliceChangeEvent(6, adjusting,
                moduleKey, slice);
    }

    @Override
    public void adjustSectionWidth(String moduleKey, double width, boolean adjusting) {
        // moduleKey is not used here. The distance is read from this module's cross-section view
        // and kept, and only the width changes.
        SliceView s = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
        double sectionDist = s.getDistance();
        adjustSections(sectionDist, width, adjusting);
    }

    @Override
    public void adjustDistance(String moduleKey, double distance, boolean adjusting) {
        // For "PP" and "CP" this sets the spline distance. Other cross-section keys move the
        // sections while keeping the current width, which needs a current curve.
        if (moduleKey.equals("PP") || moduleKey.equals("CP")) {
            adjustPanoramicDistance(moduleKey, distance, adjusting);
        } else if (Constant3D.crossSecModule(moduleKey)) {
            adjustSections(distance, m_CurrentPanoramicCurve.getSectionWidth(), adjusting);
        } else {
            super.adjustDistance(moduleKey, distance, adjusting);
        }
    }

    @Override
    public void adjustThickness(double thickness, boolean adjusting, String moduleKey) {
        // Panoramic keys update the curve path and fire an extra event that carries the key. Other
        // keys go to the base class.
        if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
            adjustPanoramaThickness(thickness, adjusting, moduleKey);
            fireSliceChangeEvent(12, adjusting, moduleKey);
        } else {
            super.adjustThickness(thickness, adjusting, moduleKey);
        }
    }
    public void adjustPanoramicSharpen(boolean sharpen) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setSharpen(sharpen);
            fireSliceChangeEvent(6, false);
        }
    }

    public void adjustPanoramicAutoLevels(boolean autoLevels) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setAutoLevels(autoLevels);
            fireSliceChangeEvent(6, false);
        }
    }

    public void adjustPanoramicAutoAdjust(boolean on) {
        // Auto adjust switches auto levels, noise reduction and sharpen together on the current
        // curve.
        setPanoramicAutoAdjust( on );
        fireSliceChangeEvent(6, false);
    }

    public void setPanoramicAutoAdjust(boolean on) {
        if ( m_CurrentPanoramicCurve != null ) {
            m_CurrentPanoramicCurve.setAutoLevels(on);
            m_CurrentPanoramicCurve.setNoiseReduction( on );
            m_CurrentPanoramicCurve.setSharpen( on );
        }
    }

    public void adjustPanoramicNoiseReduction(boolean nr) {
        if (m_CurrentPanoramicCurve != null) {
            // add noise reduction
            m_CurrentPanoramicCurve.setNoiseReduction(nr);
            fireSliceChangeEvent(6, false);
        }
    }

    public void adjustPanoramicDistance(String moduleKey, double distance, boolean adjusting) {
        if (m_CurrentPanoramicCurve != null) {
            // The distance is applied at once, but it is written to the controller only when the
            // user has stopped adjusting and m_IgnoreDB is false.
            m_CurrentPanoramicCurve.setSplineDistance(distance);
            // pass adjusting change
            fireSliceChangeEvent(16, adjusting, moduleKey);
            // !adjusting - store distance in DB
            if (!adjusting && m_IgnoreDB == false) {
                m_ImageController.setPanoramicCurves(m_PanoramicCurves);
            }
        }
    }

    public double getSectionWidth() {
        if (m_CurrentPanoramicCurve == null)
            return 0;
        return m_CurrentPanoramicCurve.getSectionWidth();
    }

    @Override
    public double getSectionWidth(String moduleKey) {
        // For cross-section keys this returns the curve's section width, or 0 with no curve. Any
        // other key throws.
        if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
            if (m_CurrentPanoramicCurve == null)
                return 0;
            return m_CurrentPanoramicCurve.getSectionWidth();
        } else {
            throw new UnsupportedOperationException("ModuleKey " + moduleKey
                    + " not supported!");
        }
    }

    public boolean getPanoramicSharpen() {
        if (m_CurrentPanoramicCurve == null)
            return false;
        return m_CurrentPanoramicCurve.getSharpen();
    }

    public boolean getPanoramicNoiseReduction() {
        if (m_CurrentPanoramicCurve == null)
            return false;
        return m_CurrentPanoramicCurve.getNoiseReduction();
    }

    public boolean getPanoramicAutoLevels() {
        if (m_CurrentPanoramicCurve == null)
            return false;
        return m_CurrentPanoramicCurve.getAutoLevels();
    }

    public double getPanoramicDistance() {
        // With no curve, the result is one tenth of the controller's "PP" default distance.
        if (m_CurrentPanoramicCurve == null)
            return 0.1 * m_ImageController.getDefaultDistanceValue("PP");
        return m_CurrentPanoramicCurve.getSplineDistance();
    }

    public int getPanoramicIndex() {
        if (m_CurrentPanoramicCurve == null)
            return 0;
        return m_CurrentPanoramicCurve.getCurrentSplineIndex();
    }

    @Override
    public void setThicknessInVoxels(int thicknessInVoxels) {
        // Converts voxels to millimetres and applies the result to both "PA" and "PS". For
        // example, 3 voxels at 0.25 give 0.75.
        m_ThicknessInVoxels = thicknessInVoxels;
        adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "PA");
        adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "PS");
    }

    @Override
    public double getDistance(String moduleKey) {
        // Panoramic keys use the curve's spline distance, and all other keys use the base class.
        if (Constant3D.panoramicOfThisModule(moduleKey, moduleKey))
            return getPanoramicDistance();
        else
            return super.getDistance(moduleKey);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////// Panoramic section data ///////////////////////
    public ArrayList<RxVector3[]> getRotatedSections(boolean rotated) {
        // Without a rotation, the live m_Sections list is returned, so changes made by callers
        // affect the stored sections.
        if (m_Orientation.rotationSet() ) {
            if (rotated)
                return (m_Orientation.getRotationMatrix().rotateVecPoints(
                        m_Sections));

            else
                return (m_Orientation.getRotationMatrix().unrotateVecPoints(
                        m_Sections));
        } else
            return m_Sections;
    }

    public ArrayList<RxVector3[]> getSections() {
        return (m_Sections);
    }

    // map the internal section points onto the rend coordinate system
    public ArrayList<RxVector3[]> getRendRotatedSections() {
        return (m_Orientation.getRotationMatrix().worldRotateVecPoints(m_Sections));
    }

    public RxVector3[] getSection(int index) {
        return m_Sections.get(index);
    }

    @Override
    public void setHighlightedIndex(String moduleKey, int hindex) {
        // "PA" and "CA" set the axial index. The second chain then maps "PS", "PP"/"CP" and "CC",
        // and each branch fires only when its value changes.
        if (moduleKey.equals("PA") || moduleKey.equals("CA"))
            if (m_HighlitedAxial != hindex) {
                m_HighlitedAxial = hindex;
                fireSliceChangeEvent(37, false);
            }
        if (moduleKey.equals("PS")) {
            if (m_HighlitedSagittal != hindex) {
                m_HighlitedSagittal = hindex;
                fireSliceChangeEvent(37, false);
            }
        } else if (moduleKey.equals("PP")
                || moduleKey.equals("CP")) {
            if (m_HighlitedPanorama != hindex) {
                m_HighlitedPanorama = hindex;
                fireSliceChangeEvent(37, false);
            }
        } else if (moduleKey.equals("CC")) {
            if (m_HighlitedSection != hindex) {
                m_HighlitedSection = hindex;
                fireSliceChangeEvent(37, false);
            }

        }
    }

    public void setHighlitedSection(int hindex) {
        if (m_HighlitedSection != hindex) {
            m_HighlitedSection = hindex;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedAxial(int hindex) {
        if (m_HighlitedAxial != hindex) {
            m_HighlitedAxial = hindex;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedSagittal(int hindex) {
        if (m_HighlitedSagittal != hindex) {
            m_HighlitedSagittal = hindex;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedPanorama(int hindex) {
        if (m_HighlitedPanorama != hindex) {
            m_HighlitedPanorama = hindex;
            fireSliceChangeEvent(37, false);
        }
    }

    public int getHighlitedSection() {
        return m_HighlitedSection;
    }

    public int getHighlitedAxial() {
        return m_HighlitedAxial;
    }

    public int getHighlitedSagittal() {
        return m_HighlitedSagittal;
    }

    public int getHighlitedPanorama() {
        return m_HighlitedPanorama;
    }

    public void adjustSections(double distance, double width,
            boolean adjusting) {
        if (m_CurrentPanoramicCurve == null)
            return;
        double d = distance;
        double w = width;
        // A non-positive width is replaced by the volume height in millimetres, for example 400
        // slices * 0.2 = 80. Only the curve's parameters and the view's distance change;
        // m_Sections stays as it is until calculateSections runs.
        if (w <= 0) {
            double defaultSecWidth = m_ImageController.getSizeZ()
                    * m_ImageController.getPixelSizeMM();
            w = defaultSecWidth;
        }
        m_CurrentPanoramicCurve.setSectionParameters(d, w);

        SliceView s = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
        s.setDistance(distance);
        // The controller is updated only when adjusting has finished.
        fireSliceChangeEvent(4, adjusting);// -redraw
        if (!adjusting && m_IgnoreDB == false) {
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
        }
    }

    /**
     * Needs a current curve and this module's cross-section view. The distance and width are
     * pushed into both. Then one section per middle-spline point is copied; each array is cloned
     * shallowly, so the list and arrays are new but the vectors inside are shared with the curve.
     */
    protected ArrayList<RxVector3[]> calculateSections(double distance, double width) {
        ArrayList<RxVector3[]> sections = new ArrayList<RxVector3[]>();

        SliceView slc = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
        slc.setDistance(distance);
        m_CurrentPanoramicCurve.setSectionParameters(distance, width);
        ArrayList<RxVector3[]> middleSpline = m_CurrentPanoramicCurve
                .getVec3Spline();

        for (int i = 0; i < middleSpline.size(); i++) {
            sections.add(middleSpline.get(i).clone());
        }
        return sections;
    }

    protected void calculateSteepestCurve(ArrayList<RxVector3[]> sections) {
        if (sections == null)
            return;
        double maxX = 0, xLeft, minX = m_Orientation
                .getSize(CubeOrientation.DIR_X);
        double maxY = 0, yLeft, minY = m_Orientation
                .getSize(CubeOrientation.DIR_Y);
        int posMinX = 0, posMaxX = 0;
        int posMinY = 0, posMaxY = 0;
        // Builds the unit direction from point 0 to point 1 of each section. It also records the
        // extremes of the first point's x and y, each with the first index that reached it.
        RxVector3[] vecs = new RxVector3[sections.size()];
        for (int i = 0; i < sections.size(); i++) {
            RxVector3[] pntVec = sections.get(i);
            RxVector3 pLeft = pntVec[0];
            RxVector3 pWidth = pntVec[1];
            pWidth = pWidth.sub(pLeft);
            pWidth = pWidth.scale(1.0 / pWidth.len());
            xLeft = pLeft.x;
            yLeft = pLeft.y;
            vecs[i] = new RxVector3(pWidth);
            if (minX > xLeft)
                posMinX = i;
            minX = Math.min(minX, xLeft);
            if (maxX < xLeft)
                posMaxX = i;
            maxX = Math.max(maxX, xLeft);
            if (minY > yLeft)
                posMinY = i;
            minY = Math.min(minY, yLeft);
            if (maxY < yLeft)
                posMaxY = i;
            maxY = Math.max(maxY, yLeft);
        }
        RxVector3 prevVec, curVec;
        double minDot = 1, dot;
        int peakPos = -1;
        int ind = 0;
        boolean found = false;
        // Each extreme not at either end gets a window of ±5 indices, kept inside 1..length-2,
        // which is scanned for the adjacent pair with the smallest dot product, that is, the
        // sharpest turn. minDot is shared across all four windows, so the sharpest turn overall
        // wins. A 90° turn (dot 0) beats a 30° one (dot 0.87), and peakPos stays -1 if none is
        // found.
        if (posMinX > 0 && posMinX < vecs.length - 1) { // skip peak = array
            // end
            prevVec = null;
            for (int i = -5; i < 6; i++) {
                ind = posMinX + i;
                if (ind > 0 && ind < vecs.length - 1) {
                    curVec = vecs[ind];
                    if (prevVec != null) {
                        dot = prevVec.dot(curVec);
                        if (dot < minDot) {
                            minDot = dot;
                            peakPos = ind;
                        }
                    }
                    prevVec = curVec;
                }
            }
        }
        if (posMaxX > 0 && posMaxX < vecs.length - 1) {
            prevVec = null;
            for (int i = -5; i < 6; i++) {
                ind = posMaxX + i;
                if (ind > 0 && ind < vecs.length - 1) {
                    curVec = vecs[ind];
                    if (prevVec != null) {
                        dot = prevVec.dot(curVec);
                        if (dot < minDot) {
                            minDot = dot;
                            peakPos = ind;
                        }
                    }
                    prevVec = curVec;
                }
            }
        }
        if (posMinY > 0 && posMinY < vecs.length - 1) {
            prevVec = null;
            for (int i = -5; i < 6; i++) {
                ind = posMinY + i;
                if (ind > 0 && ind < vecs.length - 1) {
                    curVec = vecs[ind];
                    if (prevVec != null) {
                        dot = prevVec.dot(curVec);
                        if (dot < minDot) {
                            minDot = dot;
                            peakPos = ind;
                        }
                    }
                    prevVec = curVec;
                }
            }
        }
        if (posMaxY > 0 && posMaxY < vecs.length - 1) {
            prevVec = null;
            for (int i = -5; i < 6; i++) {
                ind = posMaxY + i;
                if (ind > 0 && ind < vecs.length - 1) {
                    curVec = vecs[ind];
                    if (prevVec != null) {
                        dot = prevVec.dot(curVec);
                        if (dot < minDot) {
                            minDot = dot;
                            peakPos = ind;
                        }
                    }
                    prevVec = curVec;
                }
            }
        }
        m_CurrentPeakSection = peakPos;
    }

    /**
     * Picks the first section with the smallest first-point y. minY starts at the volume's Y size,
     * so the result is -1 when there are no sections or every y is at least that size. For
     * example, y values 50, 30, 30, 40 give 1.
     */
    protected void calculateCrossSectionPeak(ArrayList<RxVector3[]> sections) {
        if (sections == null)
            return;
        double xLeft, minY = m_Orientation.getSize(CubeOrientation.DIR_Y);
        double yLeft;
        RxVector3[] vecs = new RxVector3[sections.size()];
        int peakPos = -1;
        for (int i = 0; i < sections.size(); i++) {
            RxVector3[] pntVec = sections.get(i);
            RxVector3 pLeft = pntVec[0];
            xLeft = pLeft.x;
            yLeft = pLeft.y;
            if (minY > yLeft)
                peakPos = i;
            minY = Math.min(minY, yLeft);
        }
        m_CurrentPeakSection = peakPos;
    }

    public int getCurrentPeakSection() {
        return m_CurrentPeakSection;
    }

    @Override
    public void cubeExplored(int id) {
        // Precalculated curve data is dropped, so later spline requests recompute it.
        if (m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.cleanPrecalculatedCurves();
        fireSliceChangeEvent(22, false);
    }

    public static void dumpVecSpline(ArrayList<RxVector3[]> vecSpline,
            String name) {

        // Logs the name, then each array on its own line, then a separator line.
        RxLogWriter.LOG.debug(name);

        for (RxVector3[] v : vecSpline) {
            RxLogWriter.LOG.debug(v);
        }
        RxLogWriter.LOG.debug("---------------------------------");
    }

    // Autofocus Debug Panoramic
    final private boolean Debug = false;
    final private boolean m_PanoramicAutofocusDebug = false;

    public LinkedList<Point> getPanoramicAutofitLinear(short[] mipSlice){

        RxLogWriter.LOG.debug( "getPanoramicAutofitLinear for " + m_ImageController.getVolumePos());

        // The teeth range is only logged here. The projection is passed in already built.
        int[] zTeethRange = m_ImageController.getTeethRange(40);
        RxLogWriter.LOG
                .debug(  "getMIProjection - Z range [" + zTeethRange[0] + "," + zTeethRange[1] + "]");

        int sliceWidth = m_ImageController.getSizeX();
        int sliceHeight = m_ImageController.getSizeY();
        Rectangle rectBoundaries = new Rectangle(0, 0, sliceWidth, sliceHeight);
        LinkedList<Point> retCurve = new LinkedList<Point>();
        // Fits points to the projection using the first teeth threshold and mode 2, while the poly
        // variant passes 3. Three or fewer points count as failure, and an empty list is returned.
        LinkedList<Point> curve = PanoramicFit.generateCurve(mipSlice,
                sliceWidth, sliceHeight, m_ImageController
                        .getTeethThresholdCoeff()[0], 2);
        if (curve.size() > 3) {
            LinkedList<Point> curveCut = PanoramicFit.cutControlPoints(curve,
                    rectBoundaries);
            LinkedList<Point> curve4ExtSparsed = curveCut;

            // Sparsing restarts from curveCut each round with a distance of 2, 4, 6 and so on. It
            // stops once at most 16 points remain for a wide volume or 9 otherwise, or after 100
            // rounds.
            int sparseDistance = 2;
            int tryCount = 100, contrPointsMax = PanoramicCurveStandard
                    .isWideVolume(m_ImageController.getVolumePos()) ? 16 : 9;
            RxLogWriter.LOG.debug(  "Control points number before sparse: " + curve4ExtSparsed.size());
            while (curve4ExtSparsed.size() > contrPointsMax && tryCount > 0) {
                curve4ExtSparsed = PanoramicFit.sparseOut(curveCut,
                        sparseDistance);
                sparseDistance += 2;
                tryCount--;
            }
            RxLogWriter.LOG.debug(  "Control points number: " + curve4ExtSparsed.size());
            LinkedList<Point> curve4Ext = curve4ExtSparsed;

            PanoramicFit.sortByX(curve4Ext);
            LinkedList<Point> curve4ExtCut = PanoramicFit.cutControlPoints(
                    curve4Ext, rectBoundaries);
            // extend the control points if the volume is not wide
            if (!PanoramicCurveStandard.isWideVolume(m_ImageController
                    .getVolumePos())) {
                curve4ExtCut = PanoramicFit.extendControlPoints(curve4ExtCut,
                        rectBoundaries);
            }
            PanoramicFit.sortByX(curve4Ext);
            PanoramicFit.sortByX(curve4ExtCut);
            retCurve = curve4ExtCut;
        } else {
            RxLogWriter.LOG.debug(  "PanoramicFit Linear failed");
        }
        return retCurve;
    }
    public LinkedList<Point> getPanoramicAutofitPoly(short[] mipSlice){

        int sliceWidth = m_ImageController.getSizeX();
        int sliceHeight = m_ImageController.getSizeY();
        m_ImageController.getSizeZ();
        m_ImageController.getPixelSizeMM();
        Rectangle rectBoundaries = new Rectangle(0, 0, sliceWidth, sliceHeight);

        LinkedList<Point> retCurve = new LinkedList<Point>();
        LinkedList<Point> curve = PanoramicFit.generateCurve(mipSlice,
                sliceWidth, sliceHeight, m_ImageController
                        .getTeethThresholdCoeff()[0], 3);
        if (curve.size() > 3) {
            LinkedList<Point> curveCut = PanoramicFit.cutControlPoints(curve,
                    rectBoundaries);
            // Extension points are added from the volume position, the points are cut against the
            // slice width, and the result is smoothed.
            LinkedList<Point> curve4Ext = PanoramicFit.cutControlPoints(
                    PanoramicCurveStandard.addExtCurvePoints(curveCut,
                            m_ImageController.getVolumePos()), sliceWidth);
            curve4Ext = PanoramicFit.triangleSmooth(curve4Ext, 1);
            // The minimum-y point of the smoothed curve is recorded before sparsing. After a
            // second smoothing, the curve is aligned to a point made of the new minimum's x and
            // this earlier y.
            Point minPoint = PanoramicFit.getMinYPoint(curve4Ext);

            LinkedList<Point> curve4ExtSparsed = curve4Ext;
            int sparseDistance = 2;
            int tryCount = 100, contrPointsMax = PanoramicCurveStandard
                    .isWideVolume(m_ImageController.getVolumePos()) ? 16 : 9;

            RxLogWriter.LOG.debug(  "Control points number before sparse: " + curve4ExtSparsed.size());
            // Uses the same sparsing schedule as the linear fit, but restarts from the extended
            // and smoothed points each round.
            while (curve4ExtSparsed.size() > contrPointsMax && tryCount > 0) {
                curve4ExtSparsed = PanoramicFit.sparseOut(curve4Ext,
                        sparseDistance);
                sparseDistance += 2;
                tryCount--;
            }

            RxLogWriter.LOG.debug(  "Control points number: " + curve4ExtSparsed.size());
            curve4Ext = curve4ExtSparsed;

            curve4Ext = PanoramicFit.triangleSmooth(curve4Ext, 1);

            Point minPoint2 = PanoramicFit.getMinYPoint(curve4Ext);
            curve4Ext = PanoramicCurveStandard.alignToPoint(curve4Ext,
                    new Point(minPoint2.x, minPoint.y));
            PanoramicFit.sortByX(curve4Ext);
            LinkedList<Point> curve4ExtCut = PanoramicFit.cutControlPoints(
                    curve4Ext, rectBoundaries);
            // extend the control points if the volume is not wide (Poly)
            if (!PanoramicCurveStandard.isWideVolume(m_ImageController
                    .getVolumePos())) {
                curve4ExtCut = PanoramicFit.extendControlPoints(curve4ExtCut,
                        rectBoundaries);
            }
            PanoramicFit.sortByX(curve4ExtCut);
            retCurve = curve4ExtCut;

        } else {
            RxLogWriter.LOG.debug(  "PanoramicFit Poly failed");
        }
        return retCurve;
    }

    // calculate best fit between curve1 and curve2
    public LinkedList<Point> getPanoramicAutofocusBestFit(
            LinkedList<Point> curve1, LinkedList<Point> curve2,
            short[] sliceAEM, int AEMRef) {
        int tx1, ty1;
        int tx2, ty2;
        int sliceWidth = m_ImageController.getSizeX();
        int sliceHeight = m_ImageController.getSizeY();
        int count1 = 0, count2 = 0;
        double mean1 = 0, mean2 = 0;
        // The window is 10 mm in pixels. For example, 0.25 mm pixels give 40 and a 41 x 41 buffer.
        int w = (int) (10 / m_ImageController.getPixelSizeMM());

        short[] arr = new short[(w + 1) * (w + 1)];

        for (Point p : curve1) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = 0;
            // Point x and y are swapped when passed as sample coordinates, and the buffer is
            // cleared for each point.
            tx1 = p.y;
            ty1 = p.x;

            mean1 += PanoramicSmartPan.getMean(sliceAEM, sliceWidth,
                    sliceHeight, tx1, ty1, w, w);

            PanoramicSmartPan.getNeighboursSquare(sliceAEM, arr, ty1, tx1, w,
                    sliceHeight, sliceWidth);
            for (int i = 0; i < arr.length; i++) {
                // count1 counts window values above AEMRef over all points. mean1 sums the
                // per-point means and is then divided by that count.
                if (arr[i] > AEMRef) {
                    count1++;
                }
            }
        }
        mean1 /= (double) count1;

        for (Point p : curve2) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = 0;
            tx2 = p.y;
            ty2 = p.x;

            mean2 += PanoramicSmartPan.getMean(sliceAEM, sliceWidth,
                    sliceHeight, tx2, ty2, w, w);

            PanoramicSmartPan.getNeighboursSquare(sliceAEM, arr, ty2, tx2, w,
                    sliceHeight, sliceWidth);
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] > AEMRef) {
                    count2++;
                }
            }
        }
        mean2 /= (double) count2;

        System.out
                .format(
                        "getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f \n",
                        count1, mean1, count2, mean2);
        // The score is |AEMRef - mean * count|. The curve with the smaller score wins, and ties
        // pick curve2.
        int v1 = (int) Math.abs(AEMRef - (mean1 * count1));
        int v2 = (int) Math.abs(AEMRef - (mean2 * count2));
        return v1 < v2 ? curve1 : curve2;
    }

    /**
     * Samples the spline points of two temporary curves built from the control lists, using a 2 mm
     * window. It returns the curve with more samples above the threshold; equal counts or a zero
     * count return curve2. The means are only printed.
     */
    public LinkedList<Point> getPanoramicAutofocusBestFit2(
            LinkedList<Point> curve1, LinkedList<Point> curve2,
            short[] sliceAEM, int AEMRef) {
        int tx1, ty1;
        int tx2, ty2;
        int sliceWidth = m_ImageController.getSizeX();
        int sliceHeight = m_ImageController.getSizeY();
        int count1 = 0, count2 = 0;
        double mean1 = 0, mean2 = 0;

        PanoramicCurve pcurve1 = new PanoramicCurve("1", false, m_ImageController.getPixelSizeMM(), m_Orientations[0]);
        pcurve1.setThickness( getPanoramicThickness() );
        pcurve1.createPanoramicCurve(curve1);
        PanoramicCurve pcurve2 = new PanoramicCurve("2", false, m_ImageController.getPixelSizeMM(), m_Orientations[0]);
        pcurve2.setThickness( getPanoramicThickness() );
        pcurve2.createPanoramicCurve(curve2);

        ArrayList<Point2d> pnts1 = pcurve1.getSplinePoints(pcurve1.getCurrentSplineIndex());
        ArrayList<Point2d> pnts2 = pcurve2.getSplinePoints(pcurve2.getCurrentSplineIndex());

        int w = (int) (2 / m_ImageController.getPixelSizeMM());

        short[] arr = new short[(w + 1) * (w + 1)];

        for (Point2d p : pnts1) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = 0;
            tx1 = (int) p.y;
            ty1 = (int) p.x;

            mean1 += PanoramicSmartPan.getMean(sliceAEM, sliceWidth,
                    sliceHeight, tx1, ty1, w, w);

            PanoramicSmartPan.getNeighboursSquare(sliceAEM, arr, ty1, tx1, w,
                    sliceHeight, sliceWidth);
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] > AEMRef) {
                    count1++;
                }
            }
        }
        mean1 /= (double) count1;

        for (Point2d p : pnts2) {
            for (int i = 0; i < arr.length; i++)
                arr[i] = 0;
            tx2 = (int) p.y;
            ty2 = (int) p.x;

            mean2 += PanoramicSmartPan.getMean(sliceAEM, sliceWidth,
                    sliceHeight, tx2, ty2, w, w);

            PanoramicSmartPan.getNeighboursSquare(sliceAEM, arr, ty2, tx2, w,
                    sliceHeight, sliceWidth);
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] > AEMRef) {
                    count2++;
                }
            }
        }
        mean2 /= (double) count2;
        System.out
                .format(
                        "getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f, POLY_score: %f \n",
                        count1, mean1, count2, mean2, count2 / (double) count1);
        if (count1 > 0 && count2 > 0)
            return count1 > count2 ? curve1 : curve2;
        else
            return curve2;
    }

    // Runs an autofit algorithm and keeps its resulting control points
    private class AutofitWorker implements Runnable {
        /**
         * The base run does nothing. Callers use anonymous subclasses that assign m_points, and
         * they read getResults after join.
         */
        protected LinkedList<Point> m_points = new LinkedList<Point>();

        protected short[] m_mipSlice = null;

        AutofitWorker(short[] mipSlice) {
            m_mipSlice = mipSlice;
        }

        public LinkedList<Point> getResults() {
            return m_points;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Projects the teeth range, fits points with the linear method for small volumes and the poly
     * method otherwise, and stores them as a new curve. Each worker thread is joined at once, so
     * the caller waits until fitting ends. An interrupt is logged, and whatever points the worker
     * has set are used.
     */
    public void setPanoramicAutofit(String moduleKey) {

        int[] AEMRefs = m_ImageController.getTeethThresholdCoeff();
        int[] zTeethRange = m_ImageController
                .getTeethRange(40);
        RxLogWriter.LOG .debug("getMIProjection - Z range [" + zTeethRange[0] + ","
                + zTeethRange[1] + "]");

        short[] mipSlice = m_ImageController.getMIProjection(AEMRefs,
                zTeethRange[0], zTeethRange[1]);
        LinkedList<Point> points = new LinkedList<Point>();
        // if small volume - use linear approximation
        if (PanoramicCurveStandard.isSmallVolume(m_ImageController
                .getVolumePos())) {
            RxLogWriter.LOG.debug(  "Small volume, use linear approximation");
            // linear:
            AutofitWorker workerLinear = new AutofitWorker(mipSlice) {
                @Override
                public void run() {
                    m_points = getPanoramicAutofitLinear(m_mipSlice);
                }
            };

            Thread threadLinear = new Thread(workerLinear);
            threadLinear.start();
            try {
                threadLinear.join();
            } catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
            }
            points = workerLinear.getResults();
        } else { // use Poly approximation
            AutofitWorker workerPoly = new AutofitWorker(mipSlice) {
                @Override
                public void run() {
                    m_points = getPanoramicAutofitPoly(m_mipSlice);
                }
            };

            Thread threadPoly = new Thread(workerPoly);
            threadPoly.start();
            try {
                threadPoly.join();
            } catch (InterruptedException e) {
                RxLogWriter.LOG.catching(e);
            }
            points = workerPoly.getResults();
        }
        String title = "Autofit_";
        // The curve is titled "Autofit_" plus a timestamp. A failed fit yields an empty list, so
        // createNewPanoramicCurve adds nothing and the current curve remains.
        createNewPanoramicCurve(points, title);
        // The data range then follows getTeethRange with no argument, while the projection used
        // getTeethRange(40).
        zTeethRange = m_ImageController.getTeethRange();

        RxLogWriter.LOG.debug(
                "PanActionController::setDefaultView to [" + zTeethRange[0]
                        + "," + zTeethRange[1] + "]");
        setDataRange(zTeethRange[0], zTeethRange[1]);

        RxLogWriter.LOG.debug(  "Set Thinckness to 20 and AutoLevels");
        // Thickness 20 is applied with adjusting true, followed by auto levels on the current
        // curve.
        adjustPanoramaThickness(20., true, moduleKey);
        adjustPanoramicAutoLevels(true);
    }

    @Override
    public void cubeTurned(int id) {
        // Precalculated curve data is dropped before the base class handles the turn.
        if (m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.cleanPrecalculatedCurves();
        super.cubeTurned(id);
    }

}
