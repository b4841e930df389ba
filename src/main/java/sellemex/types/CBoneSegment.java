package sellemex.types;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SurgeryConstants;
import sellemex.surgery.SurgeryMeasurement;
import sellemex.tools.PseudoColors;
import sellemex.tools.RxMeshTools;
import sellemex.tools.SurgeryOperators;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * Defines a whole 3D-Skeleton and sub segments of it.
 */
public class CBoneSegment extends CImage implements ISegmentTreeElem {
    boolean isRootSegment = false;
    private int xs_, ys_, zs_; // voxel sizes
    private int rootXs_, rootYs_, rootZs_; // voxel sizes of the root segment
    private double xres_, yres_, zres_; // resolution with mm per voxel
    private transient ArrayList<ISegmentTreeElem> children_;

    // Cached variables:
    private String m_nameTransient;
    public double[] hitBuffer_;
    public double[] depthBuffer_;
    public short[] grayBuffer_;
    private boolean needToTraceSegment_ = true;
    /**
     * Static: setSegmentPseudoPoints and setSegmentPseudoColors on any segment change these for
     * all segments.
     */
    private static Point2D[] pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
    private static Color[] pseudoColors = PseudoColors.getDefaultPseudoColors(0);
    public boolean isVisible_ = true;
    public boolean isSelected_ = false;
    private transient Point3i segmentCorner_; // corner within mask volume
    // Parametric representation of cutting planes.
    private transient ArrayList<SurgeryOperators.ParametricPlane> parametricPlanes_;
    private transient ArrayList<Point3d> planeCornersInVoxels_;
    private transient ArrayList<SurgeryOperators.Plane3D> planesOnSpace_;
    transient CBoneSegment parent;
    private Matrix4d headOrientation_; // Head orientation
    private Point3d centerOfReferenceCoordinate_ = null;
    private transient ArrayList<ISegmentChangeListener> listenerObjects;
    private transient ArrayList<ISegmentChangeListener> listenerPanels;
    // The segment annex childs that are currently assigned to this segment, needed for update in getChildren-method
    transient ArrayList<SegmentAnnex> currentSegmentAnnexChilds = new ArrayList<>();
    private transient LinkedList<SurgeryMeasurement> measurements;


    public CBoneSegment() {
    }


    /**
     * Creates a bone segment from the given image.
     *
     * @param cimage cimage
     */
    public CBoneSegment(CImage cimage) {
        super(cimage);
        listenerObjects = new ArrayList<>();
        listenerPanels = new ArrayList<>();
        set3DViews(cimage.get3DViews());
        setRawImage(cimage.getRawImage());
        setCSurfaceOverlays(cimage.getCSurfaceOverlays());
        setOwnedImageGroups(cimage.getActiveImageGroupsOwned());
        setCRxMatrices(cimage.getCRxMatrices());
        setJawTrackingRecords(cimage.getJawTrackingRecords());
        headOrientation_ = getHeadOrientationMatrix();

        // Sizes come from the raw image (0 if there is none), and all three resolutions take the
        // single pixel size in mm. Root sizes stay 0 until setRootSegment or setParent.
        xs_ = getSizeX();
        ys_ = getSizeY();
        zs_ = getSizeZ();

        final double res = getPixelSizeMM();
        xres_ = res;
        yres_ = res;
        zres_ = res;

        children_ = new ArrayList<>();
    }


    /**
     * Constructor used for clone (deep copy) of bone segments.
     *
     * @param s    segment we want to clone
     * @param type type of the new segment.
     */

    public CBoneSegment(CBoneSegment s, int type) {
        this(s, type, false);
    }


    /**
     * Constructor used for clone (deep copy) of bone segments. If keepImagePathAndUID
     * is true, the segments image file path and image UID attributes are kept, otherwise they
     * are not included in the clone!
     *
     * @param s                   segment we want to clone
     * @param type                type of the new segment.
     * @param keepImagePathAndUID set true if the images file path and image UID should be kept
     */

    public CBoneSegment(CBoneSegment s, int type, boolean keepImagePathAndUID) {
        // Starts from an empty ImageInfo and only the transfer image. Everything below is copied
        // item by item with database ids set to 0, so the clone is stored as a new image.
        super(new ImageInfo(), null, null, s.getTransferImage(), null, new LinkedList<CAnnotation>(), null, new LinkedList<CImplant>());

        //ImageInfo clone
        getImageInfo().setPatientID(s.getImageInfo().getPatientID());
        getImageInfo().setPixelSize(s.getImageInfo().getPixelSize());
        getImageInfo().setBitDepth(s.getImageInfo().getBitDepth());
        getImageInfo().setImageType(s.getImageInfo().getImageType());
        getImageInfo().setImageSubType(s.getImageInfo().getImageSubType());

        //ImageParams clone
        if (s.getImageParams() != null) {
            LinkedList<ImageParam> newParamsList = new LinkedList<ImageParam>();
            for (ImageParam param : s.getImageParams()) {
                ImageParam clonedParam = new ImageParam(param);
                clonedParam.setImageID(0);
                newParamsList.add(clonedParam);
            }
            setImageParams(newParamsList);
        }

        //ImageAttrib clone
        if (s.getAttributes() != null) {
            LinkedList<ImageAttrib> newAttributesList = new LinkedList<ImageAttrib>();
            for (ImageAttrib attribs : s.getAttributes()) {
                //If the caller doesn't explicitly want the file path and image UID included in the new object, skip it!
                //Inactive attributes are skipped as well.
                if (!keepImagePathAndUID && (attribs.getAttribType() == 1 || attribs.getAttribType() == 3)
                        || attribs.getStatus() != 1) {
                    // Inactive attributes (status other than 1) are always skipped. Attribute
                    // types 1 and 3 are skipped unless keepImagePathAndUID is set, because &&
                    // binds before ||.
                    continue;
                }
                ImageAttrib clonedAttrib = new ImageAttrib(attribs);
                clonedAttrib.setAttribID(0);
                clonedAttrib.setImageID(0);
                newAttributesList.add(clonedAttrib);
            }
            setAttributes(newAttributesList);
        }

        //CImageOperators clone
        if (s.getImageOps() != null) {
            LinkedList<CImageOp> newImageOpsList = new LinkedList<CImageOp>();
            for (CImageOp imageOp : s.getImageOps()) {
                CImageOp clonedImageOp = new CImageOp(imageOp);
                clonedImageOp.setImageID(0);
                clonedImageOp.setOperationID(0);
                newImageOpsList.add(clonedImageOp);
            }
            setImageOps(newImageOpsList);
        }
        // Image data clone
        final byte[] arrIm = s.getArrImage();
        if (arrIm != null) {
            // The image bytes are copied, so the clone does not share the byte array with the
            // source.
            final byte[] clonedArrImage = new byte[arrIm.length];
            System.arraycopy(arrIm, 0, clonedArrImage, 0, arrIm.length);
            setImageArr(clonedArrImage);
        }
        getImageInfo().setImageFormat("dcm");
        getImageInfo().setImageID(0);

        // transient clones
        xs_ = s.getXS();
        ys_ = s.getYS();
        zs_ = s.getZS();
        xres_ = s.getXRes();
        yres_ = s.getYRes();
        zres_ = s.getZRes();
        headOrientation_ = s.getHeadOrientation();
        children_ = new ArrayList<ISegmentTreeElem>();
        // The listener lists are shared with the source, not copied, so a listener added to either
        // segment is seen by both. Parent, root sizes, corner and planes are not copied and stay
        // unset.
        listenerObjects = s.getListenerObjects();
        listenerPanels = s.getListenerPanels();
        setType(type);
    }


    // Whether this segment is marked as the root segment.
    public boolean isRootSegment() {
        return isRootSegment;
    }

    public void setRootSegment() {
        isRootSegment = true;
        String name = getName();
        if (name == null || name.isEmpty()) {
            setName("Full Skull");
        }
        // Root sizes come from the raw image. Children copy them only when their setParent is
        // called, so a later change here does not reach children already attached.
        rootXs_ = getSizeX();
        rootYs_ = getSizeY();
        rootZs_ = getSizeZ();
    }


    public boolean isVisible() {
        return isVisible_;
    }

    public void setVisible(boolean value) {
        isVisible_ = value;
    }

    public boolean isSelected() {
        return isSelected_;
    }

    public void setSelected(boolean value) {
        isSelected_ = value;
    }

    public Point2D[] getSegmentPseudoPoints() {
        return pseudoPoints;
    }

    public Color[] getSegmentPseudoColors() {
        return pseudoColors;
    }

    public void setSegmentPseudoPoints(Point2D[] pp) {
        pseudoPoints = pp;
    }

    public void resetChildrenList() {
        children_ = new ArrayList<>();
        // Also clears the annex cache, so getChildren creates new annex objects afterwards.
        currentSegmentAnnexChilds = new ArrayList<>();
    }


    public Point3d getWorldPointAsVoxelPoint(Point3d p) {
        // All three axes are divided by zres_, which matches the equal x, y and z resolution set
        // by the image constructor. z is flipped against the root height: with zres_ 0.2 and
        // rootZs_ 400, world (0,0,10) becomes voxel z 400 - 50 = 350. The float casts limit the
        // result to float precision.
        Point3d voxel_point = new Point3d(p);
        voxel_point.scale(1.0 / zres_);
        voxel_point.z = (float) (rootZs_ - voxel_point.z);
        return voxel_point;
    }


    public Point3d getVoxelPointAsWorldPoint(Point3d voxelPoint) {
        // Inverse of getWorldPointAsVoxelPoint. Voxel z 350 with rootZs_ 400 and zres_ 0.2 gives
        // (400 - 350) * 0.2 = 10 mm.
        Point3d pmm = new Point3d(voxelPoint);
        pmm.z = (float) rootZs_ - pmm.z;
        pmm.scale((float) zres_);
        return pmm;
    }

    public void DEBUG_resetHeadOrientation() {
        // headOrientation_ must be non-null.
        headOrientation_.setIdentity();
    }


    public void setSegmentPseudoColors(Color[] colors) {
        pseudoColors = colors;
    }


    /**
     * @param plane           Plane in voxel coordinates
     * @param cornersInVoxels Corner positions in voxel coordinate. Can provide either 3 or 4 points
     */
    public void addPlane(SurgeryOperators.ParametricPlane plane, Point3d[] cornersInVoxels) {
        if (parametricPlanes_ == null) {
            parametricPlanes_ = new ArrayList<>();
        }

        parametricPlanes_.add(plane);
        if (planeCornersInVoxels_ == null) {
            planeCornersInVoxels_ = new ArrayList<>();
        }
        // At least three corners are required. A fourth is stored if present; any further ones are
        // ignored. Corners of all planes go into one flat list.
        planeCornersInVoxels_.add(cornersInVoxels[0]);
        planeCornersInVoxels_.add(cornersInVoxels[1]);
        planeCornersInVoxels_.add(cornersInVoxels[2]);
        if (cornersInVoxels.length > 3) {
            planeCornersInVoxels_.add(cornersInVoxels[3]);
        }
    }

    public ArrayList<SurgeryOperators.ParametricPlane> getParmetricPlanes() {
        return parametricPlanes_;
    }


    public void addPlane(SurgeryOperators.Plane3D plane) {
        if (planesOnSpace_ == null) {
            planesOnSpace_ = new ArrayList<>();
        }
        planesOnSpace_.add(plane);
    }


    public ArrayList<SurgeryOperators.Plane3D> getPlanesOnSpace() {
        return planesOnSpace_;
    }

    /**
     * Returns {minX, maxX, minY, maxY, minZ, maxZ} in voxels over all stored plane corners,
     * truncated to int. A min that never drops below the size, or a max that stays 0, is reported
     * as -1, so a real maximum of 0 also reads as -1. Requires addPlane or resetPlanes to have run
     * first, since the corner list starts out null.
     */
    public int[] getPlanesMinMax() {
        int minX = xs_;
        int maxX = 0;
        int minY = ys_;
        int maxY = 0;
        int minZ = zs_;
        int maxZ = 0;
        for (final Point3d p : planeCornersInVoxels_) {
            if ((int) p.x < minX) {
                minX = (int) p.x;
            }
            if ((int) p.x > maxX) {
                maxX = (int) p.x;
            }

            if ((int) p.y < minY) {
                minY = (int) p.y;
            }
            if ((int) p.y > maxY) {
                maxY = (int) p.y;
            }

            if ((int) p.z < minZ) {
                minZ = (int) p.z;
            }
            if ((int) p.z > maxZ) {
                maxZ = (int) p.z;
            }
        }

        if (minX == xs_) {
            minX = -1;
        }
        if (minY == ys_) {
            minY = -1;
        }
        if (minZ == zs_) {
            minZ = -1;
        }

        if (maxX == 0) {
            maxX = -1;
        }
        if (maxY == 0) {
            maxY = -1;
        }
        if (maxZ == 0) {
            maxZ = -1;
        }

        final int[] minmax = new int[6];

        minmax[0] = minX;
        minmax[1] = maxX;
        minmax[2] = minY;
        minmax[3] = maxY;
        minmax[4] = minZ;
        minmax[5] = maxZ;

        return minmax;
    }

    public void resetPlanes() {
        parametricPlanes_ = new ArrayList<>();
        planesOnSpace_ = new ArrayList<>();
        planeCornersInVoxels_ = new ArrayList<>();
    }

    public double getPixelSizeMM() {
        return getPixelSize_mm();
    }

    public int getSizeX() {
        // All three size getters return 0 when there is no raw image.
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getWidth();
        }
        return size;
    }

    public int getSizeY() {
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getHeight();
        }
        return size;
    }

    public int getSizeZ() {
        int size = 0;
        if (getRawImage() != null) {
            size = getRawImage().getNumFrames();
        }
        return size;
    }


    public CBoneSegment getParent() {
        return parent;
    }

    public void setParent(CBoneSegment parent) {
        this.parent = parent;
        // Root sizes are copied at the time of the call. With null, the previous root sizes are
        // kept.
        if (parent != null) {
            rootXs_ = parent.getRootSizeX();
            rootYs_ = parent.getRootSizeY();
            rootZs_ = parent.getRootSizeZ();
        }
    }

    public LinkedList<SurgeryMeasurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(LinkedList<SurgeryMeasurement> measurements) {
        this.measurements = measurements;
    }

    public void addMeasurement(SurgeryMeasurement measurement) {
        if (measurements == null) {
            measurements = new LinkedList<>();
        }
        measurements.add(measurement);
    }


    public short[][] getRawData() {
        if (getRawImage() != null) {
            return getRawImage().getData16();
        }
        return null;
    }


    public int getThickness() {
        // Attribute 206: missing or negative gives 2, zero gives 1, and positive values are
        // returned as stored.
        ImageAttrib attrib = getAttrib(CImage.AT_3D_VOXEL_CUBE_THICKNESS);
        if (attrib == null) {
            return 2;
        }
        int val = attrib.getIntValue();
        if (val < 0) {
            return 2;
        }
        if (val == 0) {
            return 1;
        }
        return val;
    }


    public int getType() {
        int type = 0;
        final ImageAttrib attr = getAttrib(CImage.AT_SEGMENT_TYPE);
        if (attr != null) {
            type = attr.getIntValue();
        }
        return type;
    }


    public void setType(int type) {
        ImageAttrib attr = getAttrib(CImage.AT_SEGMENT_TYPE);
        if (attr == null) {
            attr = new ImageAttrib();
            attr.setAttribType(1802);
        }
        attr.setIntValue(type);
        replaceAttribute(attr);

        // Also set the name automatically from the segment name map.
        final String name = SurgeryConstants.SegmentNameMap.get(type);
        if (name != null && !name.isEmpty()) {
            setName(name);
        }
    }

    public String getName() {
        String name = null;
        // Reading the name also refreshes the cached name used by toString. Falls back to
        // "Segment" when the attribute is missing or empty.
        final ImageAttrib attr = getAttrib(CImage.AT_SEGMENT_NAME);
        if (attr != null) {
            name = attr.getStringValue();
            m_nameTransient = name;
        }
        if (name == null || name.isEmpty()) {
            name = "Segment";
        }
        return name;
    }

    public void setName(String name) {
        // Null leaves attribute 1801 as it is but clears the cached name, so toString reads the
        // attribute again.
        if (name != null) {
            ImageAttrib attr = getAttrib(CImage.AT_SEGMENT_NAME);
            if (attr == null) {
                attr = new ImageAttrib();
                attr.setAttribType(1801);
            }
            attr.setStringValue(name);
            replaceAttribute(attr);
        }
        m_nameTransient = name; // Also update transient name to ensure we display the new set name from now on, even it it differs from image attrib's
    }

    public boolean isValid() {
        return getData() != null;
    }

    public ArrayList<CBoneSegment> getChildSegments(boolean activeChildsOnly) {
        ArrayList<CBoneSegment> allChildren = new ArrayList<CBoneSegment>();
        if (children_ != null && !children_.isEmpty()) {
            for (ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    // Active means image status 1.
                    if (!activeChildsOnly || ((CBoneSegment) elem).getImageInfo().getStatus() == 1) {
                        allChildren.add((CBoneSegment) elem);
                    }
                }
            }
        }
        return allChildren;
    }

    /**
     * Adds the given segments to the child list, for instance to avoid
     * leaf / composite confusion between CBoneSegments and SegmentAnnex objects
     *
     * @param childSegmentsReference
     */
    public void setTemporaryChildSegmentsReference(ArrayList<CBoneSegment> childSegmentsReference) {
        if (children_ == null) {
            children_ = new ArrayList<ISegmentTreeElem>();
        }
        // Appends without checking for duplicates.
        for (final CBoneSegment segment : childSegmentsReference) {
            if (segment instanceof CBoneSegment) {
                children_.add(segment);
            }
        }
    }

    public ArrayList<CBoneSegment> getChildSegmentsRecursively(boolean activeChildsOnly) {
        ArrayList<CBoneSegment> segments = new ArrayList<>();
        final ArrayList<CBoneSegment> childsOfThisSeg = getChildSegments(activeChildsOnly);
        if (childsOfThisSeg != null && !childsOfThisSeg.isEmpty()) {
            for (final CBoneSegment childSeg : childsOfThisSeg) {
                segments.add(childSeg);
                final ArrayList<CBoneSegment> childsOfChildSeg = childSeg.getChildSegmentsRecursively(activeChildsOnly);
                if (childsOfChildSeg != null && !childsOfChildSeg.isEmpty()) {
                    segments.addAll(childsOfChildSeg);
                }
            }
        }
        return segments;
    }


    @Override
    public ArrayList<ISegmentTreeElem> getChildren() {
        // Rebuilt on every call. It holds the active child segments and any non-segment elements
        // from children_, then annexes for overlays, implants and landmarks. Existing annex
        // objects are reused through getExistingAnnex, so tree nodes keep their identity between
        // calls.
        final ArrayList<ISegmentTreeElem> allChildren = new ArrayList<ISegmentTreeElem>();
        if (children_ != null && !children_.isEmpty()) {
            // Simple cases: Pure segment + heavy load
            for (final ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    if (((CBoneSegment) elem).getImageInfo().getStatus() == 1) {
                        allChildren.add(elem);
                    }
                } else {
                    // Pass-through for non-CBoneSegment elements
                    allChildren.add(elem);
                }
            }
        }

        // Next we handle the more complicated cases
        final ArrayList<SegmentAnnex> newSegmentAnnexList = new ArrayList<>();
        // Add dental models if excist
        final LinkedList<CSurfaceOverlay> surfOverlays = getActiveCSurfaceOverlays();
        if (surfOverlays != null && !surfOverlays.isEmpty()) {
            for (final CSurfaceOverlay surfOverlay : surfOverlays) {
                if (surfOverlay.getSurfaceOverlay().getStatus() == 1) {
                    // Side effect: an overlay that an annex under the active children names as its
                    // parent is marked as not belonging to the root, and stays marked.
                    if (isRootSegment && !surfOverlay.belongsToRoot()) {
                        // We know this is the root, but this surface overlay is not marked as belonging to the root segment.
                        // Verify whether any of the child segment annexes refers to this surface overlay as its parent.
                        final ArrayList<ISegmentTreeElem> leafs = new ArrayList<>();
                        for (final CBoneSegment childSeg : getChildSegments(true)) {
                            childSeg.getLeafsRecursive(leafs);
                        }
                        for (final ISegmentTreeElem elem : leafs) {
                            if (elem instanceof SegmentAnnex) {
                                final SegmentAnnex annex = (SegmentAnnex) elem;
                                final CSurfaceOverlay annexSurf = annex.getSurfaceOverlay();
                                if (annexSurf != null && annexSurf.getType() == surfOverlay.getType()) {
                                    final int parentId = annexSurf.getSurfaceOverlay().getParentID();
                                    if (parentId == surfOverlay.getId()) {
                                        // This object IS the parent of a surface overlay in the child list, so we mark this
                                        // as NOT belonging to the root segment
                                        surfOverlay.setBelongsToRoot(false);
                                    }
                                }
                            }
                        }
                    }

                    // Only if the surface overlay does not belong to the root segment we create a corresponding annex!
                    if (!surfOverlay.belongsToRoot()) {
                        SegmentAnnex.Type type = SegmentAnnex.Type.DENTAL_MODEL;
                        // Overlay type 5 maps to SEGMENTED_TOOTH; every other type maps to
                        // DENTAL_MODEL.
                        if (surfOverlay.getType() == 5) {
                            type = SegmentAnnex.Type.SEGMENTED_TOOTH;
                        }
                        SegmentAnnex annex = getExistingAnnex(type, surfOverlay, null, null);
                        if (annex == null) {
                            annex = new SegmentAnnex(type);
                            annex.setSurfaceOverlay(surfOverlay);
                        }
                        newSegmentAnnexList.add(annex);
                    }
                }
            }
        }

        //Add implants
        final LinkedList<CImplant> implants = getImplants();
        if (implants != null && !implants.isEmpty()) {
            for (final CImplant implant : implants) {
                // Only active surgery screws appear in the tree.
                if (implant.getImplant().getStatus() == 1 && implant.isSurgeryScrew()) {
                    final SegmentAnnex.Type type = SegmentAnnex.Type.IMPLANT;
                    SegmentAnnex annex = getExistingAnnex(type, null, implant, null);
                    if (annex == null) {
                        annex = new SegmentAnnex(type);
                        annex.setCimplant(implant);
                    }
                    newSegmentAnnexList.add(annex);
                }
            }
        }

        //Add anatomic landmark list
        final ArrayList<AnatomicLandmark> landmarks = getAnatomicLandmarks();
        if (landmarks != null && !landmarks.isEmpty()) {
            final SegmentAnnex.Type type = SegmentAnnex.Type.ANATOMIC_LANDMARK_LIST;
            SegmentAnnex anatomicLandmarkListAnnex = getExistingAnnex(type, null, null, landmarks);
            if (anatomicLandmarkListAnnex == null) {
                anatomicLandmarkListAnnex = new SegmentAnnex(type);
                // A newly built list annex holds only the defined landmarks, while the lookup
                // above compares against the full list.
                for (final AnatomicLandmark landmark : this.getAnatomicLandmarks()) {
                    if (!landmark.isUndefined()) {
                        anatomicLandmarkListAnnex.addAnatomicLandmark(landmark);
                    }
                }
            }
            newSegmentAnnexList.add(anatomicLandmarkListAnnex);
        }
        // The annex cache is replaced only when something was produced. When no annex results, the
        // previous list stays in currentSegmentAnnexChilds.
        if (newSegmentAnnexList != null && !newSegmentAnnexList.isEmpty()) {
            allChildren.addAll(newSegmentAnnexList);
            currentSegmentAnnexChilds = newSegmentAnnexList;
        }
        return allChildren;
    }

    /**
     * Returns the annex object that fits the newly given object's information, or null if no matching object with exact same
     * information is found
     *
     * @param type
     * @param csurf
     * @param cimpl
     * @param landmarks
     * @return
     */
    private SegmentAnnex getExistingAnnex(SegmentAnnex.Type type, CSurfaceOverlay csurf, CImplant cimpl,
                                          ArrayList<AnatomicLandmark> landmarks) {
        SegmentAnnex annexInLIst = null;
        // Overlays and implants match by equals. Landmark lists match when their sizes agree and
        // each contains every element of the other, with order ignored. The first match wins; null
        // means a new annex must be made.
        for (final SegmentAnnex existingAnnex : currentSegmentAnnexChilds) {
            boolean isInList = false;
            if (type == SegmentAnnex.Type.DENTAL_MODEL || type == SegmentAnnex.Type.SEGMENTED_TOOTH) {
                final CSurfaceOverlay existingSurf = existingAnnex.getSurfaceOverlay();
                if (existingSurf != null && csurf != null && existingSurf.equals(csurf)) {
                    isInList = true;
                }
            } else if (type == SegmentAnnex.Type.IMPLANT) {
                final CImplant existingImpl = existingAnnex.getCimplant();
                if (existingImpl != null && cimpl != null && existingImpl.equals(cimpl)) {
                    isInList = true;
                }
            } else if (type == SegmentAnnex.Type.ANATOMIC_LANDMARK_LIST) {
                final ArrayList<ISegmentTreeElem> existingLandmarkList = existingAnnex.getAnatomicLandmarks();
                if (existingLandmarkList != null && landmarks != null && existingLandmarkList.size() == landmarks.size()) {
                    isInList = true;
                    // The list is of same size, but we have to check if all elements are the same
                    for (final ISegmentTreeElem lmElem : existingLandmarkList) {
                        // Elements of an existing landmark list are SegmentAnnex objects, each
                        // wrapping one landmark.
                        final AnatomicLandmark lmInList = ((SegmentAnnex) lmElem).getAnatomicLandmark();
                        if (!landmarks.contains(lmInList)) {
                            isInList = false;
                        }
                    }
                    for (final AnatomicLandmark lm : landmarks) {
                        boolean elemFound = false;
                        for (final ISegmentTreeElem lmElem : existingLandmarkList) {
                            final AnatomicLandmark lmInList = ((SegmentAnnex) lmElem).getAnatomicLandmark();
                            if (lmInList.equals(lm)) {
                                elemFound = true;
                            }
                        }
                        if (!elemFound) {
                            isInList = false;
                        }
                    }
                }
            }
            if (isInList) {
                annexInLIst = existingAnnex;
                break;
            }
        }
        return annexInLIst;
    }

    public ArrayList<ISegmentTreeElem> getLeafs() {
        final ArrayList<ISegmentTreeElem> leafs = new ArrayList<>();
        getLeafsRecursive(leafs);
        return leafs;
    }

    @Override
    public void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs) {
        // Leaves can be SegmentAnnex elements as well as segments; each child decides through its
        // own getLeafsRecursive.
        if (isLeaf()) {
            leafs.add(this);
        } else {
            final Iterator<ISegmentTreeElem> i = getChildren().iterator();
            while (i.hasNext()) {
                final ISegmentTreeElem nextNode = i.next();
                nextNode.getLeafsRecursive(leafs);
            }
        }
    }

    public ArrayList<ISegmentTreeElem> getLeafSegments() {
        final ArrayList<ISegmentTreeElem> leafs = new ArrayList<>();
        getLeafSegmentsRecursive(leafs);
        return leafs;
    }

    public void getLeafSegmentsRecursive(ArrayList<ISegmentTreeElem> leafs) {
        if (isSegmentLeaf(true)) {
            leafs.add(this);
        } else {
            // Reads children_ directly. Once this node has an active child segment, every child
            // segment is visited, inactive ones included.
            final Iterator<ISegmentTreeElem> i = children_.iterator();
            while (i.hasNext()) {
                final ISegmentTreeElem nextElem = i.next();
                if (nextElem instanceof CBoneSegment) {
                    ((CBoneSegment) nextElem).getLeafSegmentsRecursive(leafs);
                }
            }
        }
    }

    public void addChildSegment(ISegmentTreeElem s) {
        children_.add(s);
    }

    public void removeChildSegment(CBoneSegment s) {
        children_.remove(s);
    }

    public void removeChild(ISegmentTreeElem s) {
        if (s == null) {
            RxLogWriter.LOG.debug("CBoneSegment.removeChild: Tried to remove elem but given param was null");
            return;
        }
        // A segment leaves children_ and is given status 3 in every owned image group that
        // contains it. An annex instead removes or deletes the object it wraps.
        if (s instanceof CBoneSegment) {
            final CBoneSegment segment = (CBoneSegment) s;
            children_.remove(s);

            // Now make sure we also remove this segment from any image group that contains it
            for (final CImageGroup imGroup : getActiveImageGroupsOwned()) {
                ImageGroupElem groupElem = imGroup.getElement(segment.getImageID());
                if (groupElem != null) {
                    groupElem.setStatus(3);
                }
            }
        } else if (s instanceof SegmentAnnex) {
            final SegmentAnnex movedLeaf = (SegmentAnnex) s;
            if (movedLeaf.getType() == SegmentAnnex.Type.ANNOTATION) {
                final CAnnotation canno = movedLeaf.getCannotation();
                if (canno != null) {
                    // An annotation without a database id (below 1) is only dropped from the local
                    // list; a saved one is flagged deleted.
                    if (canno.getAnnotationID() < 1) {
                        final LinkedList<CAnnotation> cannos = getCAnnotations();
                        cannos.remove(canno);
                    } else {
                        canno.setDeleted();
                    }
                }
            } else if (movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK_LIST) {
                final ArrayList<ISegmentTreeElem> cephPointElems = movedLeaf.getAnatomicLandmarks();
                for (final ISegmentTreeElem segTreeElem : cephPointElems) {
                    if (segTreeElem != null && segTreeElem instanceof SegmentAnnex) {
                        final AnatomicLandmark landmark = ((SegmentAnnex) segTreeElem).getAnatomicLandmark();
                        // Each landmark is removed through its annotation number.
                        this.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
                    } else {
                        RxLogWriter.LOG.debug("Unexpected tree elem type");
                    }
                }
            } else if (movedLeaf.getType() == SegmentAnnex.Type.DENTAL_MODEL || movedLeaf.getType() == SegmentAnnex.Type.PROFACE
                    || movedLeaf.getType() == SegmentAnnex.Type.SEGMENTED_TOOTH) {
                final CSurfaceOverlay surfOverlay = movedLeaf.getSurfaceOverlay();
                // Passes delete as true, so a saved overlay is deleted rather than inactivated.
                removeSurfaceOverlay(surfOverlay, true);
            } else if (movedLeaf.getType() == SegmentAnnex.Type.IMPLANT) {
                final CImplant cimplant = movedLeaf.getCimplant();
                if (cimplant != null) {
                    // Same rule as for annotations: unsaved implants are dropped locally, saved
                    // ones are deleted.
                    if (cimplant.getImplantId() < 1) {
                        final LinkedList<CImplant> cimplants = getImplants();
                        cimplants.remove(cimplant);
                    } else {
                        cimplant.delete();
                    }
                }
            } else if (movedLeaf.getType() == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
                final AnatomicLandmark landmark = movedLeaf.getAnatomicLandmark();
                if (landmark != null) {
                    this.deleteAnnotation(landmark.getCAnnotation().getAnnotationNumber());
                }
            }
            RxLogWriter.LOG.debug("Removed segment annex of type " + movedLeaf.getType() + " from parent " + getImageID());
        } else {
            RxLogWriter.LOG.debug("Segment tree: Tried to remove elem of unexpected type: " + s.toString() + ": " + s.getClass());
        }
        // Remove listener
        if (s instanceof ISegmentChangeListener) {
            // Runs for every removed element that listens, whether segment or annex.
            RxLogWriter.LOG.debug("CBoneSegment.removeChild(): Removing listener from current parent...");
            removeListenerObject((ISegmentChangeListener) s);
        }
    }


    /**
     * Removes and maybe deletes the surface overlay from it's segment and/or list of overlays. Returns "true" if something in
     * the local Surface Overlay objects changed, "false" if not.
     *
     * @param surfOverlay
     * @param delete
     * @return if "true" if something in
     * the local Surface Overlay objects changed, "false" if not.
     */
    public boolean removeSurfaceOverlay(CSurfaceOverlay surfOverlay, boolean delete) {
        boolean updatedCSO = false;
        // Overlays without a database id or without an original file exist only locally and are
        // removed from the list, and the result stays false. Saved overlays stay in the list, are
        // only flagged, and make the method return true.
        if (surfOverlay != null) {
            // Now make sure we also remove this surface overlay from the surface list and from potential database containing
            // representations
            if (surfOverlay.getSurfaceOverlay().getSurfaceOverlayID() < 1
                    || surfOverlay.getSurfaceOverlay().getOriginalFile() == null) {
                // If it doesn't have an ID reference to the database, but only in the
                // local surfaceOverlays of this object, just remove it from this local surfaceOverlay list
                final LinkedList<CSurfaceOverlay> surfOverlays = getCSurfaceOverlays();
                surfOverlays.remove(surfOverlay);
            } else {
                if (delete) {
                    surfOverlay.delete();
                } else {
                    surfOverlay.inactivate();
                }
                updatedCSO = true;
            }
        }
        return updatedCSO;
    }

    public boolean hasSegmentChilds() {
        boolean hasChilds = false;
        if (children_ != null && !children_.isEmpty()) {
            for (final ISegmentTreeElem elem : children_) {
                if (elem instanceof CBoneSegment) {
                    hasChilds = true;
                    break;
                }
            }
        }
        return hasChilds;
    }

    public short[][] getData() {
        return getRawData();
    }


    /**
     * Return rotation in raytracing frame.
     *
     * @return rotation matrix of the segment about the volume center
     */

    public Matrix4d segmentRotationInRayTracingFrame() {
        // Center of the root volume in mm. Example: 512 voxels at 0.2 mm give 51.2 on that axis.
        final Vector3d cubeCenterInWorld =
                new Vector3d(rootXs_ * xres_ / 2, rootYs_ * yres_ / 2,
                        rootZs_ * zres_ / 2);

        // Compute transformation mat4
        // C will hold the center of the voxel mask
        final Matrix4d center = new Matrix4d();
        center.setIdentity();
        center.setTranslation(cubeCenterInWorld);

        final Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        // Get bone -> world transform
        final Matrix4d segmentMatrix = new Matrix4d(getSegmentMatrixRecursively());

        // Compute bone -> mask transform
        // M = C * Bone * Inv(C)
        segmentMatrix.mul(centerInv);
        // Together with the previous mul this forms C * Bone * Inv(C), i.e. the segment matrix
        // taken about the volume center instead of the origin.
        segmentMatrix.mul(center, segmentMatrix);
        // Clearing the translation column leaves only the rotation part.
        segmentMatrix.m03 = 0;
        segmentMatrix.m13 = 0;
        segmentMatrix.m23 = 0;
        return segmentMatrix;
    }


    /**
     * Compact segment so that its raw image XS & YS & ZS equals the non-zero
     * region.
     */
    public void compact() {
        RxLogWriter.LOG.info("Compacting segment, id: " + getImageID());
        short[][] data_ = getData();
        int minX = xs_;
        int maxX = 0;
        int minY = ys_;
        int maxY = 0;
        int minZ = zs_;
        int maxZ = 0;

        int offset;
        int val;

        // Full scan of every voxel. Within a z slice, a voxel sits at y * xs_ + x.
        for (int z = 0; z < zs_; ++z) {
            for (int y = 0; y < ys_; ++y) {
                offset = y * xs_;
                for (int x = 0; x < xs_; ++x) {
                    val = data_[z][offset + x];
                    if (val > 0) {
                        if (x < minX) {
                            minX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        if (z < minZ) {
                            minZ = z;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                        if (z > maxZ) {
                            maxZ = z;
                        }
                    }
                }
            }
        }
        RxLogWriter.LOG.error("minX: " + minX + " maxX: " + maxX);
        RxLogWriter.LOG.error("minY: " + minY + " maxY: " + maxY);
        RxLogWriter.LOG.error("minZ: " + minZ + " maxZ: " + maxZ);

        // Add a margin of one voxel around the non-zero region
        minX = minX - 1;
        minY = minY - 1;
        minZ = minZ - 1;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (minZ < 0) {
            minZ = 0;
        }
        // Grows the box by one voxel on each side, clamped to the volume. The max values become
        // exclusive ends, so +2 is one for exclusivity and one for the margin. Example: content at
        // x 10..20 in a 100-wide volume gives minX 9 and maxX 22, so the compact width is 13,
        // covering x 9..21.
        maxX = maxX + 2;
        maxY = maxY + 2;
        maxZ = maxZ + 2;
        if (maxX > xs_) {
            maxX = xs_;
        }
        if (maxY > ys_) {
            maxY = ys_;
        }
        if (maxZ > zs_) {
            maxZ = zs_;
        }

        final int compactXS = maxX - minX;
        final int compactYS = maxY - minY;
        final int compactZS = maxZ - minZ;

        // When the box already spans the whole volume, no copy is made and the corner below
        // becomes (0,0,0).
        if (compactXS != xs_ || compactYS != ys_ || compactZS != zs_) {
            final int origXs = xs_;
            final int origYs = ys_;
            final int origZs = zs_;

            // With no voxel above zero, min stays at the size and max at 0, so after the margin
            // min exceeds max (for a size of 100: minX 99, maxX 2), for any size above 3. The
            // sizes then become zero and the method returns before the raw image or the corner
            // attribute is rewritten.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                // Compact image was invalid, e.g. for a segment without content.
                zs_ = 0;
                ys_ = 0;
                xs_ = 0;
                data_ = null;
                return;
            }

            // Only re-copy if we actually have a compact image!
            // Create a temporary raw image with compact values and reuse
            // segment
            final short[][] temp =
                    new short[compactZS][compactXS * compactYS];

            int minOffset;
            int fullOffset;
            for (int z = 0; z < compactZS; ++z) {
                for (int y = 0; y < compactYS; ++y) {
                    offset = ((minY + y) * compactXS);
                    minOffset = y * compactXS;
                    fullOffset = ((minY + y) * origXs);
                    for (int x = 0; x < compactXS; ++x) {
                        temp[z][minOffset + x] =
                                data_[minZ + z][fullOffset + minX + x];
                    }
                }
            }

            // Create cube at the correct position
            data_ = temp;
        }

        xs_ = compactXS;
        ys_ = compactYS;
        zs_ = compactZS;
        // The corner is relative to the data before compacting, i.e. to this segment's previous
        // frame. It is written to attribute 1800 as "x|y|z" only if that attribute already exists.
        segmentCorner_ = new Point3i(minX, minY, minZ);

        // Save offset
        final ImageAttrib offsetAttr = getAttrib(CImage.AT_SEGMENT_COMPACT_OFFSET);
        if (offsetAttr != null) {
            final String offsetVal = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            offsetAttr.setStringValue(offsetVal);
        }

        // generateRawImage re-reads the corner through getSubSegmentCorner, which keeps the
        // non-zero member just set.
        generateRawImage(xs_, ys_, zs_, data_);
        RxLogWriter.LOG.error("compact(): cubeCorner: " + segmentCorner_);
        RxLogWriter.LOG.info("Compacting segment, id: " + getImageID() + " DONE");
    }


    public void updateCornerPoint(IImagingProxy imagingProxy) {

        // Starts as a query template. If the lookup fails or finds nothing, the template stays in
        // place without an attribute id.
        ImageAttrib oldOffsetAttr = new ImageAttrib();
        oldOffsetAttr.setImageID(this.getImageID());
        oldOffsetAttr.setAttribType(1800);
        try {
            LinkedList<ImageAttrib> oldOffsetAttrs = imagingProxy.selectImageAttrib(oldOffsetAttr);
            if (oldOffsetAttrs != null && !oldOffsetAttrs.isEmpty()) {
                oldOffsetAttr = oldOffsetAttrs.get(0);
            }
        } catch (Exception e1) {
            RxLogWriter.LOG.error(e1);
        }

        // Try to load new subsegment corner
        if (segmentCorner_ == null && oldOffsetAttr != null) {
            // Reached whenever the member corner is null, since oldOffsetAttr cannot be null at
            // the test above.
            segmentCorner_ = getSubSegmentCorner();
        }

        if (segmentCorner_ != null) {
            final String val = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            ImageAttrib offsetVectorAttr = new ImageAttrib();
            offsetVectorAttr.setImageID(this.getImageID());
            offsetVectorAttr.setAttribType(1800);
            offsetVectorAttr.setStringValue(val);
            try {
                // Only segments that are already saved to the image database are updated there
                if (this.getImageID() > 0) {
                    // An old attribute without an id (below 1) means there is no stored record, so
                    // the update inserts. One that belongs to another image is given status 3 and
                    // is likewise treated as absent.
                    if (oldOffsetAttr != null && oldOffsetAttr.getAttribID() < 1) {
                        oldOffsetAttr = null;
                    } else if (oldOffsetAttr != null && oldOffsetAttr.getImageID() != offsetVectorAttr.getImageID()) {
                        RxLogWriter.LOG.debug("ERROR: offset attrib has wrong imageId, attribId: " + oldOffsetAttr.getAttribID()
                                + " current image: " + this.getImageID());
                        oldOffsetAttr.setStatus(3);
                        oldOffsetAttr = null;

                    }
                    offsetVectorAttr = imagingProxy.updateImageAttrib(oldOffsetAttr, offsetVectorAttr);
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
            // Also replace the local transient attribute with the same to keep databse and local attributes equal
            replaceAttribute(offsetVectorAttr);
        }
    }


    /**
     * Transform world point to segment voxel.
     *
     * @param p world coordinate
     * @return voxel point in this segment
     */

    public Point3d worldToSegment(Point3d p) {
        final Point3d p_prime = new Point3d(p);

        final Point3i cubeCorner = getSegmentCornerRecursively();

        final Vector3d subVolumeOrigin_ =
                new Vector3d(cubeCorner.x * xres_, cubeCorner.y * yres_, cubeCorner.z
                        * zres_);

        Matrix4d t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(subVolumeOrigin_);

        final Matrix4d tinv = new Matrix4d(t);
        tinv.invert();
        final Matrix4d leftHanded = new Matrix4d();
        leftHanded.setIdentity();
        leftHanded.m22 = -1;
        Matrix4d currentTransformation_ = new Matrix4d(getSegmentMatrixRecursively());

        // Conjugating with the z mirror (L * M * L) expresses the segment matrix in the flipped-z
        // voxel orientation. Both multiplications are needed; one alone would mirror the point.
        currentTransformation_.mul(leftHanded);
        currentTransformation_.mul(leftHanded, currentTransformation_);

        // Required to take maskOffset into account
        currentTransformation_.mul(t);

        // Now its ready to invert, world=>bone coords
        currentTransformation_.invert();

        // Need to translate in world coords
        t = new Matrix4d();
        t.setIdentity();
        t.setTranslation(new Vector3d(0, 0, rootZs_ * zres_));
        final Matrix4d tinv2 = new Matrix4d(t);
        tinv2.invert();

        // Conjugates with a translation by the root height in mm (rootZs_ * zres_), so the flipped
        // z axis is measured from the correct end of the volume before and after the inverse
        // applies.
        currentTransformation_.mul(tinv2);
        currentTransformation_.mul(t, currentTransformation_);
        currentTransformation_.transform(p_prime);

        return p_prime;
    }


    /**
     * Returns the segment matrix combined with the head orientation in world coordinates,
     * if a head orientation has been set.
     *
     * @return the complete segment matrix
     */
    public Matrix4d getSegmentTransform() {
        Matrix4d headOrientationMatrix = new Matrix4d();
        headOrientationMatrix.setIdentity();
        if (getHeadOrientationInWorld() != null) {
            headOrientationMatrix = new Matrix4d(getHeadOrientationInWorld());
        }
        Matrix4d segmentMatrix = new Matrix4d();
        segmentMatrix.setIdentity();
        final Matrix4d segmentMat = this.getSegmentMatrixRecursively();
        if (segmentMat != null) {
            segmentMatrix = segmentMat;
        }
        // Head orientation is applied after the whole segment chain: result = HeadInWorld *
        // Segment.
        segmentMatrix.mul(headOrientationMatrix, segmentMatrix);
        return segmentMatrix;
    }


    /**
     * Returns a matrix containing an offset from the root segment's center to the child segments center where the
     * segments origin is based on the segment cube origin.
     *
     * @return the translation for this segment from the center of the rootmost parent
     */
    public Matrix4d segmentOffsetFromRootCenterToChildCenter() {
        final Matrix4d offsetMat = new Matrix4d();
        offsetMat.setIdentity();
        // A segment with the root's size is treated as centered and gets the identity, whatever
        // its corner.
        if (xs_ != rootXs_ || ys_ != rootYs_ || zs_ != rootZs_) {
            // We are definitely not at the center of our direct parent, so we need to add an offset that respects this fact
            final Point3i segmentCorner = this.getSegmentCornerRecursively();
            // First we want the center points of this segment and the root segment
            final Point3d centerInSliceFrame = new Point3d(rootXs_ / 2.0, rootYs_ / 2.0, rootZs_ / 2.0);
            final Point3d segmentCenterInSliceFrame = new Point3d((segmentCorner.x + xs_ / 2.0),
                    (segmentCorner.y + ys_ / 2.0), (segmentCorner.z + zs_ / 2.0));
            final Point3d centerInWorld = this.getVoxelPointAsWorldPoint(centerInSliceFrame);
            final Point3d segmentCenterInWorld = this.getVoxelPointAsWorldPoint(segmentCenterInSliceFrame);
            // Now let's consider the difference of the points a possible offset vector of the one compared to the other
            final Point3d offset = new Point3d(segmentCenterInWorld);
            // Both centers went through getVoxelPointAsWorldPoint, so the z difference already
            // carries the flip. A segment center at a larger voxel z than the root center gives a
            // negative world z offset.
            offset.sub(centerInWorld);
            // Add this offset to the offset matrix and return it
            offsetMat.setTranslation(new Vector3d(offset));
        }
        return offsetMat;
    }


    /**
     * Returns the matrix that transforms this segment's origin and rotation from it's slice voxel cube to world
     * coordinates managed by j3d.
     *
     * @return the transformation matrix from the voxel cube space of the segment to j3d space
     */
    public Matrix4d getSliceSegmentToWorld() {

        // First we need a transformation matrix from root (as j3d world) space that moves the slice segment to world zero
        final Point3d segmentCenterInSliceFrame = new Point3d((xs_ / 2.0), (ys_ / 2.0), (zs_ / 2.0));
        final Point3d segmentCenterInWorld = this.getVoxelPointAsWorldPoint(segmentCenterInSliceFrame);
        final Vector3d tr = new Vector3d(-segmentCenterInWorld.x, -segmentCenterInWorld.y, -segmentCenterInWorld.z);
        final Matrix4d segmentCenter = new Matrix4d();
        segmentCenter.setIdentity();
        segmentCenter.setTranslation(tr);

        // Then we need the world location of the root segment center

        final Point3d rootCenterInSliceFrame = new Point3d(rootXs_ / 2.0, rootYs_ / 2.0, rootZs_ / 2.0);
        final Point3d rootCenterInWorld = this.getVoxelPointAsWorldPoint(rootCenterInSliceFrame);
        final Matrix4d rootCenter = new Matrix4d();
        rootCenter.setIdentity();
        rootCenter.setTranslation(new Vector3d(rootCenterInWorld));

        rootCenter.mul(segmentCenter);

        // todo implement (see unused code above)
        return getSegmentOffsetMatrixInJ3DWithTurnedZ();
    }

    /**
     * Returns a Matrix4d that reflects the Image Offset Vector as seen from C3DS.
     * ATTENTION: This method turns the Z-Axis for the offset vector according to a 0-transformation by Java3D !
     * Example: Root is 3mm long in Z direction, we need to set value: 3.
     * Child is 0.15mm in Z, absolute Z-Value in C3DS is 1.15, we need to set 3 - 0.15 - 1.15 = 1.75!
     *
     * @return the getOffset Vector for this/child segment flipped to Java3Ds coordinate system
     */
    public Matrix4d getSegmentOffsetMatrixInJ3DWithTurnedZ ( ) {
        final Matrix4d offsetMat = new Matrix4d();
        offsetMat.setIdentity();
        final Point3i segmentCorner = this.getSegmentCornerRecursively();
        // z is counted from the top of the root, using the raw image frame count rather than zs_.
        // Example: a root of 400 slices and a segment of 100 slices at corner z 50 give (400 - 100
        // - 50) = 250 slices, or 50 mm at 0.2 mm.
        final Vector3d offset = new Vector3d(segmentCorner.x * xres_,
                segmentCorner.y * yres_, (this.getRootSizeZ() - this.getSizeZ() - segmentCorner.z) * zres_);
        offsetMat.setTranslation(offset);
        return offsetMat;
    }


    public void generateRawImage(int sizeX, int sizeY, int sizeZ,
                                 short[][] data) {
        segmentCorner_ = getSubSegmentCorner();

        final RawImage rawImage = new RawImage(sizeX, sizeY, sizeZ, data, null);
        setRawImage(rawImage);
    }


    public Point3i getSegmentCornerRecursively() {

        // Adds the local corners of every ancestor, so the result is in the root volume's voxel
        // frame. Example: parent corner (10,20,30) plus local (5,5,5) gives (15,25,35).
        // getSubSegmentCorner never returns null.
        Point3i parentCorner = null;
        if (parent != null) {
            parentCorner = parent.getSegmentCornerRecursively();
        }
        Point3i localCorner = getSubSegmentCorner();
        if (parentCorner != null) {
            localCorner = new Point3i(localCorner.x + parentCorner.x,
                    localCorner.y + parentCorner.y, localCorner.z + parentCorner.z);
        }
        return localCorner;
    }


    public void resetSegmentCorner() {
        // getSubSegmentCorner reads a (0,0,0) member again from attribute 1800, which is set to
        // "0|0|0" here only if it exists.
        segmentCorner_ = new Point3i(0, 0, 0);
        // Save offset
        final ImageAttrib offsetAttr = getAttrib(CImage.AT_SEGMENT_COMPACT_OFFSET);
        if (offsetAttr != null) {
            final String val = segmentCorner_.x + "|" + segmentCorner_.y + "|" + segmentCorner_.z;
            offsetAttr.setStringValue(val);
        }
    }


    public Point3i getSubSegmentCorner() {
        // A non-zero member wins over attribute 1800. A null or all-zero member is read again from
        // the attribute, so a held (0,0,0) never hides a stored non-zero corner.
        final String offsetVecStr = getStringAttrib(CImage.AT_SEGMENT_COMPACT_OFFSET);
        if (segmentCorner_ == null) {
            segmentCorner_ = new Point3i();
        } else if (offsetVecStr == null || offsetVecStr.isEmpty() || segmentCorner_.x != 0 || segmentCorner_.y != 0
                || segmentCorner_.z != 0) {
            // Nothing to read from the attribute, return current member
            // Also return current member when it's set (not 0)
            return segmentCorner_;
        }
        if (offsetVecStr != null && !offsetVecStr.isEmpty()) { // Try to read from the attribute

            try {
                // Expects at least three '|'-separated integers, e.g. "12|34|5" gives (12,34,5).
                // Extra fields are ignored. Fewer fields or a parse error leave the member
                // unchanged, which is a fresh (0,0,0) if it was null.
                final String[] coords = offsetVecStr.split("\\|");
                final int[] coordsInt = new int[3];
                if (coords != null && coords.length > 2) {
                    for (int i = 0; i < 3; ++i) {
                        final String arg = coords[i];
                        final int argInt = Integer.parseInt(arg);
                        coordsInt[i] = argInt;
                    }
                    segmentCorner_ = new Point3i(coordsInt);
                }
            } catch (final Exception e) {
                RxLogWriter.LOG.info("Exception while trying to load segment corner point from image attrib: " + e.getMessage());
            }
        }
        return segmentCorner_;
    }

    public void setSubSegmentCorner(Point3i cornerPoint) {
        segmentCorner_ = cornerPoint;
    }

    @Override
    public boolean isLeaf() {
        // Goes through getChildren, so it builds annexes and has that method's side effects. A
        // segment with only annexes is not a leaf here, unlike in isSegmentLeaf.
        return getChildren().isEmpty();
    }

    public boolean isSegmentLeaf(boolean onlyActiveChilds) {
        boolean isSegmentLeaf = true;
        if (children_ != null && !children_.isEmpty()) {
            for (final ISegmentTreeElem elem : children_) {
                // Annexes never make a segment a non-leaf here.
                if (elem instanceof CBoneSegment && (!onlyActiveChilds || ((CBoneSegment) elem).getImageInfo().getStatus() == 1)) {
                    isSegmentLeaf = false;
                    break;
                }
            }
        }
        return isSegmentLeaf;
    }

    public int getXS() {
        return xs_;
    }

    public int getYS() {
        return ys_;
    }

    public int getZS() {
        return zs_;
    }

    public void setXS(int value) {
        xs_ = value;
    }

    public void setYS(int value) {
        ys_ = value;
    }

    public void setZS(int value) {
        zs_ = value;
    }

    public double getXRes() {
        return xres_;
    }

    public double getYRes() {
        return yres_;
    }

    public double getZRes() {
        return zres_;
    }

    public void setXRes(double value) {
        xres_ = value;
    }

    public void setYRes(double value) {
        yres_ = value;
    }

    public void setZRes(double value) {
        zres_ = value;
    }

    public int getRootSizeX() {
        return rootXs_;
    }


    public int getRootSizeY() {
        return rootYs_;
    }


    public int getRootSizeZ() {
        return rootZs_;
    }


    public double getValueTrilinearInSegmentVoxel(double x, double y, double z) {
        short p000, p001, p010, p011;
        short p100, p101, p110, p111;
        final short[][] data_ = getData();
        if (data_ == null || data_.length < 1) {
            return 0;
        }
        // Every coordinate must stay below size - 1 so the +1 neighbours exist. Outside that
        // range, or without data, the result is 0.
        if (!(x >= 0 && y >= 0 && z >= 0 && x < xs_ - 1 && y < ys_ - 1
                && z < zs_ - 1)) {
            return 0;
        }

        final int x_int = (int) x;
        final int y_int = (int) y;
        int z_int = (int) z;

        // Example: x 2.25 gives x_int 2 and x_frac 0.25, so voxel 2 is weighted 0.75 and voxel 3
        // is weighted 0.25.
        final float x_frac = (float) (x - x_int);
        final float y_frac = (float) (y - y_int);
        final float z_frac = (float) (z - z_int);

        // Names read p<z><y><x>, where a 1 selects the +1 neighbour on that axis.
        p000 = data_[z_int][xs_ * y_int + x_int];
        p001 = data_[z_int][xs_ * y_int + x_int + 1];
        p010 = data_[z_int][xs_ * (y_int + 1) + x_int];
        p011 = data_[z_int][xs_ * (y_int + 1) + x_int + 1];
        z_int++;
        p100 = data_[z_int][xs_ * y_int + x_int];
        p101 = data_[z_int][xs_ * y_int + x_int + 1];
        p110 = data_[z_int][xs_ * (y_int + 1) + x_int];
        p111 = data_[z_int][xs_ * (y_int + 1) + x_int + 1];

        return (1 - z_frac)
                * ((1 - y_frac) * ((1 - x_frac) * p000 + x_frac * p001) + y_frac
                * ((1 - x_frac) * p010 + x_frac * p011)) + z_frac
                * ((1 - y_frac) * ((1 - x_frac) * p100 + x_frac * p101) + y_frac
                * ((1 - x_frac) * p110 + x_frac * p111));
    }

    public short getValueInSegmentVoxel(double x, double y, double z) {
        return 0;
    }


    @Override
    public String toString() {
        return getTransientName();
    }


    private String getTransientName() {
        // Cached after the first read; afterwards only setName and getName change it.
        if (m_nameTransient == null || m_nameTransient.isEmpty()) {
            m_nameTransient = getName();
        }
        return m_nameTransient;
    }


    @Override
    public ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem iSegmentTreeElem) {
        // Any argument that is not a CBoneSegment is cast to SegmentAnnex, so only those two types
        // may be passed.
        final ArrayList<ISegmentTreeElem> childs = getChildren();
        if (childs != null && !childs.isEmpty()) {
            for (final ISegmentTreeElem child : childs) {
                if (iSegmentTreeElem instanceof CBoneSegment) {
                    if (iSegmentTreeElem.equals(child)) {
                        return this;
                    }
                } else if (((SegmentAnnex) iSegmentTreeElem).equals(child)) {
                    return this;
                }
                final ISegmentTreeElem subParent = child.findParentOfNodeRecursively(iSegmentTreeElem);
                if (subParent != null) {
                    // An annex is never returned as a parent. When the match sits below an annex
                    // child, this segment is returned instead.
                    if (subParent instanceof SegmentAnnex) {
                        return this;
                    } else {
                        return subParent;
                    }
                }
            }
        }
        return null;

    }

    public void setHeadOrientation(Matrix4d headOrientation, boolean updateToDatabase) {
        // The member is always replaced. Listeners are refreshed only when the value differs by
        // Matrix4d equals, with null against null counting as equal.
        boolean headOrientationChanged = true;
        if ((headOrientation_ == null && headOrientation == null) ||
                (headOrientation_ != null && headOrientation != null && headOrientation_.equals(headOrientation))) {
            headOrientationChanged = false;
        }
        headOrientation_ = headOrientation;
        if (updateToDatabase) {
            this.setHeadOrientationMatrix(headOrientation);
        }
        if (headOrientationChanged) {
            refreshListeners();
        }
    }

    public void deleteHeadOrientation(Matrix4d headOrientation, boolean updateToDatabase) {
        // Unlike setHeadOrientation, listeners are notified even when nothing changed.
        headOrientation_ = headOrientation;
        if (updateToDatabase) {
            this.deleteHeadOrientationMatrix();
        }
        refreshListeners();
    }

    @Override
    public void setSegmentMatrix(Matrix4d matrix) {
        super.setSegmentMatrix(matrix);
        this.refreshListeners();
    }

    public Matrix4d getHeadOrientation() {
        Matrix4d headOrientation = null;
        // Only the root holds the head orientation; other segments ask their parent. At the root a
        // copy is returned. The result is null when nothing is set or when the parent chain ends
        // before a root.
        if (isRootSegment) {
            if (headOrientation_ != null) {
                headOrientation = new Matrix4d(headOrientation_);
            }
        } else if (parent != null) {
            headOrientation = parent.getHeadOrientation();
        }
        return headOrientation;
    }

    public Matrix4d getCenterMatrix() {
        // Translation to the root volume center in mm, the same C used in the head orientation and
        // ray-tracing transforms.
        final Matrix4d center = new Matrix4d();
        center.setIdentity();
        center.setTranslation(new Vector3d(rootXs_ * xres_ / 2, rootYs_ * yres_ / 2, rootZs_ * zres_ / 2));
        return center;
    }

    public Matrix4d getHeadOrientationInWorld() {
        final Matrix4d headOrientMat = this.getHeadOrientation();
        if (headOrientMat == null) {
            return null;
        }
        final Matrix4d headOrientation = new Matrix4d(headOrientMat);
        // Compute transformation mat4
        // C will hold the center of the voxel mask
        final Matrix4d center = new Matrix4d();
        center.setIdentity();
        center.setTranslation(new Vector3d(rootXs_ * xres_ / 2, rootYs_ * yres_ / 2, rootZs_ * zres_ / 2));
        final Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        // Result is C * Inv(H) * Inv(C), the inverse head orientation taken about the root volume
        // center. The copy above keeps the stored matrix unchanged.
        headOrientation.invert();
        headOrientation.mul(centerInv);
        headOrientation.mul(center, headOrientation);
        return headOrientation;
    }

    public boolean headOrientationSetManually() {
        final Matrix4d result = this.getHeadOrientationMatrix();
        if (result != null) {
            return true;
        }
        return false;
    }


    public CBoneSegment getSelectedSegmentsRecursively(ArrayList<CBoneSegment> segments) {

        // Collects selected active descendants in post-order; this segment is never added. The
        // return value is always this.
        final CBoneSegment targetSegment = this;
        final ArrayList<CBoneSegment> childs = getChildSegments(true);

        if (childs != null && !childs.isEmpty()) {
            for (final CBoneSegment child : childs) {

                final CBoneSegment advocate = child.getSelectedSegmentsRecursively(segments);

                if (advocate.isSelected_) {
                    segments.add(advocate);
                }

            }
        }
        return targetSegment;

    }

    public CBoneSegment getAllSegmentsWithoutChildsRecursively(ArrayList<CBoneSegment> segments) {

        final CBoneSegment targetSegment = this;
        final ArrayList<CBoneSegment> childs = getChildSegments(true);

        if (childs != null && !childs.isEmpty()) {
            for (final CBoneSegment child : childs) {

                final CBoneSegment advocate = child.getAllSegmentsWithoutChildsRecursively(segments);

                // hasSegmentChilds also counts inactive children, so a segment whose children are
                // all inactive is not added.
                if (!advocate.hasSegmentChilds()) {
                    segments.add(advocate);
                }

            }
        }
        return targetSegment;

    }


    public void unselectParentsRecursively() {

        final CBoneSegment targetSegment = this;
        final ArrayList<CBoneSegment> childs = getChildSegments(true);

        // Only segments with active child segments are unselected; leaves keep their state.
        if (childs != null && !childs.isEmpty()) {

            targetSegment.setSelected(false);

            for (final CBoneSegment child : childs) {

                child.unselectParentsRecursively();

            }
        }
    }


    public CBoneSegment getSegmentsWithNonNullDataRecursively(ArrayList<CBoneSegment> segments) {

        final CBoneSegment targetSegment = this;
        final ArrayList<CBoneSegment> childs = getChildSegments(true);

        if (childs != null && !childs.isEmpty()) {
            for (final CBoneSegment child : childs) {

                final CBoneSegment advocate = child.getSegmentsWithNonNullDataRecursively(segments);

                // The root is skipped even when it has data.
                if (advocate.getData() != null && !advocate.isRootSegment) {
                    segments.add(advocate);
                }

            }
        }
        return targetSegment;
    }

    public boolean checkIfContainsVoxelPoint(Point3d voxelPoint) {
        final Point3i cornerPoint = this.getSegmentCornerRecursively();
        // Bounds are strict on the low side, so points exactly on the corner planes count as
        // outside. Inside, the point is truncated to a voxel and counts when its value is above 0.
        if (cornerPoint.x < voxelPoint.x && cornerPoint.y < voxelPoint.y && cornerPoint.z < voxelPoint.z
                && voxelPoint.x < (cornerPoint.x + xs_) && voxelPoint.y < (cornerPoint.y + ys_)
                && voxelPoint.z < (cornerPoint.z + zs_)) {

            final int offset = ((int) voxelPoint.y - cornerPoint.y) * xs_;
            final int voxZ = (int) voxelPoint.z - cornerPoint.z;
            final int voxXY = (offset + ((int) voxelPoint.x - cornerPoint.x));
            int val = 0;
            final short[][] data_ = getData();
            if (data_.length > voxZ && data_[voxZ].length > voxXY) {
                val = data_[voxZ][voxXY];
            }
            final boolean isInSegVoxel = val > 0;
            if (isInSegVoxel) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<CAnnotation> getCAnnotationsRecursively(boolean activeOnly) {
        final ArrayList<CAnnotation> annos = new ArrayList<CAnnotation>();
        final LinkedList<CAnnotation> myAnnos = activeOnly ? getActiveCAnnotations() : getCAnnotations();
        if (myAnnos != null) {
            annos.addAll(myAnnos);
        }
        // Inactive child segments are walked too; activeOnly filters annotations only.
        final ArrayList<CBoneSegment> childSegments = getChildSegments(false);
        for (final CBoneSegment childSegment : childSegments) {
            final ArrayList<CAnnotation> subCannos = childSegment.getCAnnotationsRecursively(activeOnly);
            annos.addAll(subCannos);
        }
        return annos;
    }

    public Matrix4d getSegmentMatrixRecursively() {
        Matrix4d parentMatrix = null;
        // The root ends the recursion even if it has a parent. The product is root * ... * parent
        // * this, so the local matrix is applied to a point first.
        if (!isRootSegment && parent != null) {
            parentMatrix = parent.getSegmentMatrixRecursively();
        }
        if (parentMatrix == null) {
            parentMatrix = new Matrix4d();
            parentMatrix.setIdentity();
        }
        // A missing matrix at any level counts as identity.
        Matrix4d currentMatrix = getSegmentMatrix();
        if (currentMatrix == null) {
            currentMatrix = new Matrix4d();
            currentMatrix.setIdentity();
        }
        final Matrix4d leafMatrix = parentMatrix;
        leafMatrix.mul(currentMatrix);
        return leafMatrix;
    }


    public ArrayList<ISegmentChangeListener> getListenerObjects() {
        return listenerObjects;
    }

    private ArrayList<ISegmentChangeListener> getListenerPanels() {
        return listenerPanels;
    }

    public void addListenerObject(ISegmentChangeListener listener) {
        // Null and duplicates are ignored. The list must exist: the no-argument constructor leaves
        // both listener lists null until resetListeners runs.
        if (listener != null && !listenerObjects.contains(listener)) {
            listenerObjects.add(listener);
        }
    }

    public void addListenerPanel(ISegmentChangeListener listener) {
        if (listener != null && !listenerPanels.contains(listener)) {
            listenerPanels.add(listener);
        }
    }

    public void removeListenerObject(ISegmentChangeListener listener) {
        if (listener != null && listenerObjects.contains(listener)) {
            listenerObjects.remove(listener);
        }
    }

    public void resetListeners() {
        listenerObjects = new ArrayList<>();
        listenerPanels = new ArrayList<>();
    }

    public void refreshListeners() {
        //First notify the objects (that already been added to the listeners' child listener lits)
        this.notifyListenerObjectsRecursively();
        // After the objects update is done, update the panels top down
        // boolean param is there to mark if the slice panels have been notified earlier to prevent double notification
        this.notifyListenerPanelsRecursively(false);
        // After that is done, notify any potential root listeners
        this.notifyRootSegmentsListenerPanels();
    }


    public void notifyListenerObjectsRecursively() {
        // Loop through and notify any listeners directly linked to this bone segment
        if (listenerObjects != null && !listenerObjects.isEmpty()) {
            for (final ISegmentChangeListener listener : listenerObjects) {
                if (listener != null) {
                    listener.segmentTransformChanged(this);
                }
            }
        }
        // Now notify any potential child segments' listeners. They have to
        // update their transformed stuff too when our stuff has been updated
        for (final CBoneSegment childSegment : this.getChildSegments(true)) {
            childSegment.notifyListenerObjectsRecursively();
        }
    }


    private void notifyRootSegmentsListenerPanels() {
        // If we are not at the root, pass up!
        if (parent != null) {
            parent.notifyRootSegmentsListenerPanels();
        } else {
            // We are at the root: Loop through and notify all ROOT bone segment listeners only here
            if (listenerPanels != null && !listenerPanels.isEmpty()) {
                // Only the topmost node gets here, and it notifies only if it is marked as root.
                // Slice panels are excluded because notifyListenerPanelsRecursively already
                // reached them.
                for (final ISegmentChangeListener listener : listenerPanels) {
                    if (listener != null &&
                            isRootSegment && listener.getListenerType() != null &&
                            listener.getListenerType() != ISegmentChangeListener.SegmentListenerType.SurgerySlicePanel) {
                        listener.segmentTransformChanged(this);
                    }
                }
            }
        }
    }


    private void notifyListenerPanelsRecursively(boolean slicePanelsNotifiedOnUpperLevel) {
        // Tracks whether a ray tracing panel was notified on this level
        boolean rayTracingPanelNotified = false;
        // This boolean is needed to keep track of the panels so that we don't update any slices
        // multiple times per unit
        boolean slicePanelsAlreadyNotified = slicePanelsNotifiedOnUpperLevel;
        // Slice panels are notified at most once down a branch. The first level that has one sets
        // the flag for all its descendants.
        if (listenerPanels != null && !listenerPanels.isEmpty()) {
            for (final ISegmentChangeListener listener : listenerPanels) {
                if (listener != null) {
                    if (!slicePanelsNotifiedOnUpperLevel && listener.getListenerType() != null &&
                            listener.getListenerType() == ISegmentChangeListener.SegmentListenerType.SurgerySlicePanel) {
                        listener.segmentTransformChanged(this);
                        slicePanelsAlreadyNotified = true;
                    }
                    if (listener.getListenerType() != null &&
                            listener.getListenerType() == ISegmentChangeListener.SegmentListenerType.RayTracingPanel) {
                        listener.segmentTransformChanged(this);
                        rayTracingPanelNotified = true;
                    }
                }
            }
        }
        // A ray tracing panel on this level covers the whole subtree, so children are not visited
        // then, and slice panels below are skipped too.
        if (!rayTracingPanelNotified) {
            // Now notify any potential child segments' listeners. They have to
            // update their transformed stuff too when our stuff has been updated
            for (final CBoneSegment childSegment : this.getChildSegments(true)) {
                childSegment.notifyListenerPanelsRecursively(slicePanelsAlreadyNotified);
            }
        }
    }


    @Override
    public AnatomicLandmarkCollection getAnatomicLandmarkCollection() {
        // The collection lives on the topmost node and is built from the active annotations of the
        // whole tree on first use.
        if (parent != null) {
            return parent.getAnatomicLandmarkCollection();
        } else {
            if (m_AnatomicLandmarkCollection == null) {
                final ArrayList<CAnnotation> annotations = this.getCAnnotationsRecursively(true);
                m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
                m_AnatomicLandmarkCollection.updateLandmarks(annotations);
            }
            return m_AnatomicLandmarkCollection;
        }
    }

    public AnatomicLandmarkCollection refreshAnatomicLandmarkCollection() {
        // Called on a non-top node, this returns the top node's collection without rebuilding it;
        // only the topmost node rebuilds.
        if (parent != null) {
            return parent.getAnatomicLandmarkCollection();
        } else {
            final ArrayList<CAnnotation> annotations = this.getCAnnotationsRecursively(true);
            m_AnatomicLandmarkCollection = new AnatomicLandmarkCollection();
            m_AnatomicLandmarkCollection.updateLandmarks(annotations);
            return m_AnatomicLandmarkCollection;
        }
    }

    public ArrayList<AnatomicLandmark> getAnatomicLandmarks() {
        final AnatomicLandmarkCollection collection = this.getAnatomicLandmarkCollection();
        final ArrayList<AnatomicLandmark> landmarks = new ArrayList<>();
        // Filters the tree-wide collection down to landmarks whose annotation is in this segment's
        // own list.
        for (final AnatomicLandmark tmpLandmark : collection.getLandmarks(-1)) {
            if (getCAnnotations().contains(tmpLandmark.getCAnnotation())) {
                landmarks.add(tmpLandmark);
            }
        }
        return landmarks;
    }


    public ArrayList<Object> getTreePathRecursively() {
        final ArrayList<Object> pathSoFar = new ArrayList<>();
        if (parent != null) {
            final ArrayList<Object> parentTreePath = parent.getTreePathRecursively();
            pathSoFar.addAll(parentTreePath);
        }
        pathSoFar.add(this);
        return pathSoFar;
    }


    public Point3d segmentToWorld(Point3d p) {
        final Point3d p_prime = new Point3d(p);
        Matrix4d currentTransformation = new Matrix4d();
        currentTransformation.setIdentity();

        if (this.getSegmentMatrix() != null) {
            currentTransformation = this.getSegmentMatrix();
        }

        final Matrix4d segmentOffset = segmentOffsetFromRootCenterToChildCenter();
        currentTransformation.mul(segmentOffset);
        if (currentTransformation != null) {
            currentTransformation.transform(p_prime);
        }
        return p_prime;
    }

    /******************* Transformations functions ***********************/

    public void rotateAboutAxis(Point3d p0, Point3d p1, double angleInRad) {
        final Matrix4d t0 = new Matrix4d();
        t0.setIdentity();

        final Vector3d temp = new Vector3d(p0);
        temp.scale(1);
        t0.setTranslation(temp);

        // p0 and p1 must differ, since a zero-length axis cannot be normalized.
        final Vector3d u = new Vector3d(p1);
        u.sub(p0);
        u.normalize();
        final double ct = Math.cos(angleInRad);
        final double st = Math.sin(angleInRad);

        // Rotation about the unit axis u (Rodrigues' formula)
        final double[] rot = {ct + u.x * u.x * (1 - ct),
                u.x * u.y * (1 - ct) - u.z * st,
                u.x * u.z * (1 - ct) + u.y * st, 0,

                u.y * u.x * (1 - ct) + u.z * st,
                ct + u.y * u.y * (1 - ct),
                u.y * u.z * (1 - ct) - u.x * st, 0,

                u.z * u.x * (1 - ct) - u.y * st,
                u.z * u.y * (1 - ct) + u.x * st,
                ct + u.z * u.z * (1 - ct), 0, 0, 0, 0, 1};

        final Matrix4d r = new Matrix4d(rot);

        final Matrix4d t1 = new Matrix4d();
        t1.setIdentity();
        temp.scale(-1);
        t1.setTranslation(temp);

        // Forms T(p0) * R * T(-p0): moves p0 to the origin, rotates about u, then moves back.
        t0.mul(r);
        t0.mul(t1);

        // On a branch the matrix goes to every segment leaf rather than to the branch itself.
        if (this.isLeaf()) {
            this.addMatrix(t0);
        } else {
            final ArrayList<ISegmentTreeElem> leafs = this.getLeafs();
            for (final ISegmentTreeElem s : leafs) {
                if (s instanceof CBoneSegment) {
                    ((CBoneSegment) s).addMatrix(t0);
                }
            }
        }
    }


    public Stack<Matrix4d> resetTransformations() {
        return null;
    }


    public void setTransformations(Stack<Matrix4d> transformations) {
    }


    public void translate(Vector3d delta) {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setTranslation(delta);

        // As in rotateAboutAxis, a branch passes the matrix on to each segment leaf.
        if (this.isLeaf()) {
            this.addMatrix(m);
        } else {
            final ArrayList<ISegmentTreeElem> leafs = this.getLeafs();
            for (final ISegmentTreeElem s : leafs) {
                if (s instanceof CBoneSegment) {
                    ((CBoneSegment) s).addMatrix(m);
                }
            }
        }
    }


    public void addMatrix(Matrix4d m) {
    }


    public Matrix4d popMatrix(boolean popFromLeaves) {
        return null;
    }


    private void recalculateFinalTransformations() {
    }


    public Matrix4d getCurrentTrnsfInverted() {
        Matrix4d currentTransformation = new Matrix4d();
        currentTransformation.setIdentity();

        if (this.getSegmentMatrix() != null) {
            currentTransformation = this.getSegmentMatrix();
        }
        final Matrix4d segmentOffset = segmentOffsetFromRootCenterToChildCenter();
        currentTransformation.mul(segmentOffset);

        if (currentTransformation != null) {
            final Matrix4d currentTransformationInv_ = new Matrix4d(currentTransformation);
            currentTransformationInv_.invert();
            return currentTransformationInv_;
        } else {
            return null;
        }
    }


    public Stack<Matrix4d> getTransformations() {
        return null;
    }


    public CBoneSegment extractHeavyLoad(boolean veryLightWeight, boolean detachCsoBytes) {
        // Moves parent, active children, listeners and ray-tracing buffers into a new holder and
        // leaves this segment without them. reloadHeavyLoad moves them back.
        final CBoneSegment heavyLoad = new CBoneSegment();
        // First assign the lightweight stuff to the left places
        heavyLoad.setParent(this.getParent());
        // Runs after the holder took the parent and copied its root sizes. setParent(null) keeps
        // this segment's own root sizes.
        this.setParent(null);
        heavyLoad.resetChildrenList();
        for (final CBoneSegment childSeg : this.getChildSegments(true)) {
            heavyLoad.addChildSegment(childSeg);
        }
        this.resetChildrenList();
        // Needed because the no-argument constructor leaves the listener lists null.
        heavyLoad.resetListeners();
        // First the listener objects, then the listener panels
        for (final ISegmentChangeListener listener : this.getListenerObjects()) {
            heavyLoad.addListenerObject(listener);
        }
        for (final ISegmentChangeListener listener : this.getListenerPanels()) {
            heavyLoad.addListenerPanel(listener);
        }
        this.resetListeners();
        // Then the ray-tracing buffers
        heavyLoad.hitBuffer_ = this.hitBuffer_;
        heavyLoad.depthBuffer_ = this.depthBuffer_;
        heavyLoad.grayBuffer_ = this.grayBuffer_;
        this.hitBuffer_ = null;
        this.depthBuffer_ = null;
        this.grayBuffer_ = null;
        // And finally, if we want to be thorough about it, detach surface overlays
        if (detachCsoBytes) {
            // This segment keeps copies without binary data, while the holder takes the original
            // overlays. reloadHeavyLoad copies the content back by matching ids.
            final LinkedList<CSurfaceOverlay> listCopies = new LinkedList<>();
            for (final CSurfaceOverlay cso : this.getCSurfaceOverlays()) {
                final CSurfaceOverlay csoCopy = new CSurfaceOverlay(cso, false);
                csoCopy.detachBinaryData();
                listCopies.add(csoCopy);
            }
            heavyLoad.setCSurfaceOverlays(this.getCSurfaceOverlays());
            this.setCSurfaceOverlays(listCopies);
        }
        // And of course if we want to be thorough, remove the volume images
        if (veryLightWeight) {
            heavyLoad.setArrImage(this.getArrImage());
            heavyLoad.setRawImage(this.getRawImage());
            heavyLoad.setTransferImage(this.getTransferImage());
            this.resetImageData();
            // The full volume is replaced by a 1x1x1 placeholder. generateRawImage also re-reads
            // the segment corner.
            final short[][] emptyData = new short[1][1];
            this.generateRawImage(1, 1, 1, emptyData);
        }
        return heavyLoad;
    }

    public void reloadHeavyLoad(CBoneSegment heavyLoad, boolean veryLightWeight, boolean resetParentAndBuffers,
                                boolean detachCsoBytes) {
        if (resetParentAndBuffers) {
            this.setParent(heavyLoad.getParent());
            // Children and listeners are appended, not replaced. Listener duplicates are filtered
            // by the add methods; children are not.
            for (final CBoneSegment childSeg : heavyLoad.getChildSegments(true)) {
                this.addChildSegment(childSeg);
            }
            // First the listener objects, then the listener panels
            for (final ISegmentChangeListener listener : heavyLoad.getListenerObjects()) {
                this.addListenerObject(listener);
            }
            for (final ISegmentChangeListener listener : heavyLoad.getListenerPanels()) {
                this.addListenerPanel(listener);
            }
            this.hitBuffer_ = heavyLoad.hitBuffer_;
            this.depthBuffer_ = heavyLoad.depthBuffer_;
            this.grayBuffer_ = heavyLoad.grayBuffer_;
        }
        // And finally, if we want to be thorough about it, attach surface overlay byte data
        if (detachCsoBytes) {
            for (final CSurfaceOverlay csoCopy : this.getCSurfaceOverlays()) {
                for (final CSurfaceOverlay csoOriginal : heavyLoad.getCSurfaceOverlays()) {
                    // Copies are matched to originals by getId. The originals are updated from the
                    // copies and then become this segment's list again.
                    if (csoCopy.getId() == csoOriginal.getId()) {
                        csoOriginal.updateContents(csoCopy);
                    }
                }
            }
            this.setCSurfaceOverlays(heavyLoad.getCSurfaceOverlays());
        }
        // And of course if we want to be thorough, restore the volume images
        if (veryLightWeight) {
            this.setArrImage(heavyLoad.getArrImage());
            this.setRawImage(heavyLoad.getRawImage());
            this.setTransferImage(heavyLoad.getTransferImage());
        }
    }

    public CBoneSegment findEqualSegmentRecursivelyByFilePath(String filePath) {
        // Attribute 1 is compared after trimming and ignoring case. The search is depth-first,
        // includes inactive children, and returns the first match.
        final String currentImagesFilePath = this.getStringAttrib(CImage.AT_IMAGE_PATH);
        if ((currentImagesFilePath != null && filePath != null)
                && (currentImagesFilePath.trim().equalsIgnoreCase(filePath.trim()))) {
            return this;
        } else {
            for (final CBoneSegment childSeg : this.getChildSegments(false)) {
                final CBoneSegment segmentWithEqualBytedata = childSeg.findEqualSegmentRecursivelyByFilePath(filePath);
                if (segmentWithEqualBytedata != null) {
                    return segmentWithEqualBytedata;
                }
            }
        }
        return null;
    }



    /*
        The coordinate to be set must be the volume center in world coordinate, so that the outo-offsetting does not have
        to be re-computed for every target transformation!
     */
    public void setCenterOfReferenceCoordinate(Point3d p) {
        if (isRootSegment) {
            centerOfReferenceCoordinate_ = p;
        } else if (parent != null) {
            parent.setCenterOfReferenceCoordinate(p);
        }
    }

    /*
        Returns the coordinate set on the root segment, or the root volume center if none has been set.
     */
    public Vector3d getCenterOfReferenceCoordinate() {
        Vector3d centerOfReferenceCoordinate = null;
        if (isRootSegment) {
            if (centerOfReferenceCoordinate_ != null) {
                centerOfReferenceCoordinate = new Vector3d(centerOfReferenceCoordinate_);
            } else {
                centerOfReferenceCoordinate = new Vector3d(rootXs_ * xres_ / 2, rootYs_ * yres_ / 2, rootZs_ * zres_ / 2);
            }
        } else if (parent != null) {
            // A non-root segment without a parent yields null.
            centerOfReferenceCoordinate = parent.getCenterOfReferenceCoordinate();
        }
        return centerOfReferenceCoordinate;
    }

    byte airIndex = 0;
    byte softTissueIndex = 1;

    /**
     * Map all of the voxels within the segment, as well as any and all of its
     * children (if any), into a LabeledTissueContainer. This function writes the
     * values to the byte array stored in the tissue container, and stores the
     * segment matrices at LabeledTissueContainer level.
     *
     * @param tissueCont          the container that holds the labeled volume
     * @param boneThreshold       threshold above which any voxel is considerd to be bone tissue type
     * @param softTissueThreshold threshold above which any voxel is considered to be any other tissue type than bone
     */
    public void mapVoxelsInFullTissueArrayRecursively(LabeledTissueContainer tissueCont, short boneThreshold, short softTissueThreshold) {
        // First check if we are a leaf or a branch
        if (hasSegmentChilds()) {
            // Only leaf segments write labels; branches just recurse into their active children.
            for (final CBoneSegment childSegment : getChildSegments(true)) {
                childSegment.mapVoxelsInFullTissueArrayRecursively(tissueCont, boneThreshold, softTissueThreshold);
            }
        } else {
            // Arrived at leaf node. Loop through all voxels, and map all voxels above the bone threshold to the segment index
            // First retrieve the full tissue array
            final byte[] fullTissueArray = tissueCont.getFullTissueArray();
            // Cache some dimension values for later usage
            final int labelXS = tissueCont.getXS();
            final int labelYS = tissueCont.getYS();
            // TODO: Add warning if this tissue vector does not match the image vector!
            tissueCont.getZS();
            // Each leaf takes a fresh index. Where leaves overlap, the leaf visited later
            // overwrites the label.
            final byte segmentIndex = tissueCont.getNextSegmentIndex();
            int actualCoordX, actualCoordY, actualCoordZ;
            short val;
            // Retrieve the current voxel values
            final short[][] data = getData();
            // Get the offset values so that we know where to write
            final Point3i offset = this.getSegmentCornerRecursively();
            // Then just loop through all voxels
            for (int z = 0; z < zs_; ++z) {
                for (int y = 0; y < ys_; ++y) {
                    for (int x = 0; x < xs_; ++x) {
                        // Get the current voxel value
                        val = data[z][y * xs_ + x];
                        // Add offset to the current placeholder values to get the actual target
                        // position so that we write into the correct place
                        actualCoordX = offset.x + x;
                        actualCoordY = offset.y + y;
                        actualCoordZ = offset.z + z;
                        if (val > boneThreshold) {
                            // Index in the container is z * XS * YS + y * XS + x. Nothing checks
                            // bounds, so the segment's corner plus its size must lie inside the
                            // container.
                            fullTissueArray[(actualCoordZ) * labelXS * labelYS + (actualCoordY) * labelXS + (actualCoordX)] = segmentIndex;
                        }
                    }
                }
            }
            // Stores only this segment's own matrix, not the recursive product.
            tissueCont.addSegmentMatrix(segmentIndex, this.getSegmentMatrix());
        }
    }


    public short[][] getNormalizedAndDownsampledData(int threshold) {
        // First pass binarizes: voxels above threshold become 1, all others 0.
        final short[][] image = new short[zs_][xs_ * ys_];
        for (int i = 0; i < zs_; i++) {
            for (int j = 0; j < xs_ * ys_; j++) {
                if (this.getRawData()[i][j] > threshold) {
                    image[i][j] = 1;
                }
            }
        }

        // Halves each axis with integer division, so an odd last row, column or slice is dropped;
        // 101 gives 50.
        final int lowXS = (xs_ / 2);
        final int lowYS = (ys_ / 2);
        final int lowZS = (zs_ / 2);

        final short[][] temp = new short[lowZS][lowXS * lowYS];

        int ix;
        int sum;
        // The first and last output slices stay 0. Each other output voxel holds minus the count
        // of set voxels in its 2x2x2 block, from -8 to 0.
        for (int z = 1; z < lowZS - 1; ++z) {
            for (int y = 0; y < (lowYS); ++y) {
                for (int x = 0; x < (lowXS); ++x) {
                    ix = (xs_ * y * 2) + (x * 2);
                    sum = image[2 * z][ix] + image[2 * z][ix + 1]
                            + image[2 * z][ix + xs_]
                            + image[2 * z][ix + xs_ + 1];
                    sum += image[2 * z + 1][ix] + image[2 * z + 1][ix + 1]
                            + image[2 * z + 1][ix + xs_]
                            + image[2 * z + 1][ix + xs_ + 1];

                    temp[z][lowXS * y + x] = (short) -sum;

                }
            }
        }
        return temp;

    }

    public boolean isTranslated() {
        final Matrix4d leafMatrix = getSegmentMatrixRecursively();
        // Any non-identity combined matrix counts, rotation included.
        if (leafMatrix != null && !RxMeshTools.isIdentityMatrix(leafMatrix)) {
            return true;
        }
        return false;
    }
}
