package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.res.ResBase;

import torrotor.panoramic.OverlayPlanModel;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.RxMeshTools;
import sellemex.tools.ValidSleeveStep;
import sellemex.tools.VoxelFileReader;
import sellemex.types.CAbutmentLib;
import sellemex.types.CBoneSegment;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.IImplantModel;
import sellemex.types.ILockableModel;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.SleeveLibAttr;

/**
 * 2D and 3D models of the implants
 */
public class ImplantModel extends OverlayModel implements IImplantModel, ISegmentChangeListener, ILockableModel {
    // Fields
    /**
     * Diameter used to display the cylinder
     */
    protected double                        m_DisplayDiam;
    /**
     * Length of the cylinder
     */
    private double                          m_Length;
    private double                          m_RealLength;
    /**
     * Length of the extension in millimeters (not voxels)
     */
    private double                          m_ExtensionLength_mm   = 30d;
    /**
     * Diameter of the extension in millimeters (not voxels)
     */
    private double                          m_ExtensionDiam_mm     = 1d;
    /**
     * Distance from the end of the implant to start of the safety area (smaller circle below implant) in millimeters.
     */
    private double                          m_ImplantSafetyDistance_mm = 3d;
    /**
     * Distance from the end of the implant to start of the nerve safety area (bigger circle below implant) in
     * millimeters.
     */
    private double                          m_NerveSafetyDistance_mm = 6d;
    /**
     * Diameter of the implant safety cylinder
     */
    private double                          m_ImplantSafetyAreaDiameter_mm = 0d;
    /**
     * Diameter of the nerve safety cylinder
     */
    private double                          m_NerveSafetyAreaDiameter_mm = 0d;
    /**
     * Length of the implant safety cylinder
     */
    private double                          m_ImplantSafetyAreaLength_mm = 0d;
    /**
     * Length of the nerve safety cylinder
     */
    private double                          m_NerveSafetyAreaLength_mm = 0d;
    /**
     * length of the mill base (drilling central tip)
     */
    private double                          m_DrillTipLength_mm    = 0d;
    /**
     * Control point in the upper part of the implant
     */
    protected Point3d                       m_InitUpperCtrlPnt;
    /**
     * Control point in the lower part of the implant
     */
    protected Point3d                       m_InitLowerCtrlPnt;
    /**
     * Implant data object
     */
    private CImplant                        m_Implant;
    /**
     * Boolean stating whether extension is shown or not in DataView
     */
    private boolean                         m_ShowExtension        = false;
    /**
     * Boolean stating whether implant safety area is shown or not in DataView
     */
    private boolean                         m_ShowSafetyArea       = false;
    /**
     * Set for generic crowns. It turns off extension and safety areas.
     */
    private boolean                         m_IsCrown              = false;
    /**
     * Abutment to display with implant if abutment is attached
     */
    private AbutmentModel                   m_Abutment             = null;
    /**
     * Crown grouped with the implant
     */
    private ImplantModel                    m_Crown                = null;
    /**
     * Surgical sleeve attached to implant if available
     */
    private SleeveModel                     m_Sleeve               = null;
    /**
     * Coordinates of the vertices of the STL mesh used to display 3D implant after the sphere indexing has been done
     */
    private Point3f[]                       m_CoordSTLRend;
    /**
     * Lowest z-value of each sphere-indexing range
     */
    private float[]                         m_ZRangesSTLRend;
    /**
     * Lowest z-values converted to integers of each sphere-indexing range
     */
    private int[]                           m_ZRangesiSTLRend;
    /**
     * Min x-value of each range and increment
     */
    private int[][]                         m_XRangesiSTLRend;
    /**
     * Min x-values of each range and increment
     */
    private float[][]                       m_XRangesSTLRend;
    private float[]                         m_BoundingRanges;
    private Shape3DCalculationCache         m_Shape3DCalcCache     = new Shape3DCalculationCache();
    /**
     * Number format with six decimals
     */
    private DecimalFormat                   m_SixDigitFormat;
    /**
     * Cache for saving ids of all implants this implant has collided with, in order to avoid need for collision
     * detection for same implant pair
     */
    private Vector<Integer>                 m_CollideWithImplant   = new Vector<Integer>();
    /**
     * Cache for saving ids of all nerves this implant has collided with, in order to avoid need for collision detection
     * for same pair
     */
    private Vector<Integer>                 m_CollideWithNerve     = new Vector<Integer>();
    /**
     * Boolean stating whether collision with implant is detected or not
     */
    private boolean                         m_ImplantCollisionDetected = false;
    /**
     * Boolean stating whether collision with nerve is detected or not
     */
    private boolean                         m_NerveCollisionDetected = false;
    /**
     * True on both implant and crown while they are grouped.
     */
    private boolean                         m_Grouped              = false;
    /**
     * Configuration data for implant model
     */
    private CImplantLib                     m_CImplantLib;

    // Methods
    /**
     * Constructor
     */
    public ImplantModel(int imageId, Color color, Point3d pnt1, Point3d pnt2, double length, double diameter,
            double pixelSize) {

        super(pixelSize);

        m_Color = color;
        m_Length = length;
        m_DisplayDiam = diameter;

        // Create new Implant
        Implant implant = new Implant();
        implant.setImageID(imageId);
        implant.setName("");
        implant.setColor(color.getRGB());
        // Length and diameter arrive in voxels. The implant record stores millimetres. For
        // example, 50 voxels at 0.2 mm give 10 mm.
        implant.setImplantLength(m_Length * m_PixelSize);
        implant.setOcclusalDiam(m_DisplayDiam * m_PixelSize);
        implant.setApicalDiam(m_DisplayDiam * m_PixelSize);
        implant.setDisplayDiam(m_DisplayDiam * m_PixelSize);

        m_Implant = new CImplant(implant);
        m_Implant.setVisible(true);

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        // The '.' separator is used regardless of locale. For example, 1.5 prints as "1.500000".
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        // The drill tip length is added once per constructor, so these distances are measured from
        // the drill tip. calculateSafetyAreaDiameter subtracts it again, so the drill tip widens
        // nothing and only lengthens the safety cylinders.
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;

        // Control points must exist before the safety dimensions and the matrix are computed,
        // since both read them.
        setCtrlPnts(pnt1, pnt2);
        m_RealisticGeneric = true;
        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
    }

    // Methods
    /**
     * Constructor
     */
    public ImplantModel(int imageId, CImplantLib implantLib, Point3d pnt1, Point3d pnt2, double pixelSize) {
        super(pixelSize);
        m_CImplantLib = implantLib;

        m_Color = implantLib.getColor();
        // Library values are in millimetres and become voxels here.
        m_Length = implantLib.getLength() / m_PixelSize;
        m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;
        // A display diameter of 0 falls back to the occlusal diameter.
        if (m_DisplayDiam == 0d) {
            m_DisplayDiam = implantLib.getOcclusalDiameter() / m_PixelSize;
        }
        m_Implant = new CImplant(implantLib);
        m_Implant.getImplant().setImageID(imageId);
        m_Implant.getImplant().setName("");

        // A generic crown is scalable and gets no extension or safety areas.
        if (m_Implant.isGenericCrown()) {
            m_IsCrown = true;
            m_CanScale = true;
        }
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;

        setCtrlPnts(pnt1, pnt2);
        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
    }

    // Methods
    /**
     * Constructor
     */
    public ImplantModel(CImplant cimplant, CImplantLib implantLib, double pixelSize) {

        super(pixelSize);

        m_Implant = cimplant;
        Implant implant = cimplant.getImplant();

        // To update old generated implants to the new model
        // which uses source file information for loading the implant editing
        // color and dimensions to work
        m_CImplantLib = implantLib;
        // Only records of type 0 matched to a library entry with a positive type are re-matched.
        // The library then supplies type, catalog length and source file.
        if (implantLib != null && implant.getImplantType() == 0 && implantLib.getImplantType() > 0) {
            RxLogWriter.LOG.debug("Updating old implant " + implant.getImplantLibID() + " cimp new values "
                    + implantLib.getImplantType() + " catalog len " + implantLib.getCatalogLength());
            match(implantLib, null, implant.getToothNumber());
            RxLogWriter.LOG.debug("After match " + this.getImplant().getImplant().getImplantLibID()
                    + " cimp new values " + this.getImplant().getImplant().getImplantType() + " catalog len "
                    + this.getImplant().getImplant().getCatalogLength());
        }
        Point3d pnt1 = new Point3d(implant.getOcclusalX(), implant.getOcclusalY(), implant.getOcclusalZ());
        Point3d pnt2 = new Point3d(implant.getApicalX(), implant.getApicalY(), implant.getApicalZ());

        m_Color = new Color(implant.getColor());
        m_Length = implant.getImplantLength() / m_PixelSize;
        m_DisplayDiam = implant.getDisplayDiam() / m_PixelSize;

        if (m_DisplayDiam == 0d) {
            m_DisplayDiam = implant.getOcclusalDiam() / m_PixelSize;
        }

        implant.getImplantLibID();

        if (m_Implant.isGenericCrown()) {
            m_CanScale = true;
            m_IsCrown = true;
            // A stored scale of 0 is read as 1, so records without scales render at natural size.
            double scaX = implant.getScaleX();
            if (scaX == 0d) {
                scaX = 1d;
            }
            double scaY = implant.getScaleY();
            if (scaY == 0d) {
                scaY = 1d;
            }
            double scaZ = implant.getScaleZ();
            if (scaZ == 0d) {
                scaZ = 1d;
            }
            // Only generic crowns get their own scale array here. Other implants keep the
            // inherited one.
            m_AxisScales = new double[3];
            m_AxisScales[0] = scaX;
            m_AxisScales[1] = scaY;
            m_AxisScales[2] = scaZ;
        }
        else {
            // Without a source file, a non-crown implant is drawn from the generic mesh.
            if (cimplant.getImplant().getSourceFile() == null) {
                m_RealisticGeneric = true;
            }
        }

        m_AxisRotation = implant.getRotation();

        // Set the decimal format
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

        // Ensure two control points exist
        setCtrlPnts(pnt1, pnt2);

        Abutment abutment = m_Implant.getAbutment();

        if (abutment != null) {
            String sourceFile = abutment.getSourceFile();
            // An abutment with a source file is loaded as a realistic model. One without a source
            // file is built as a generated one.
            if (sourceFile != null && !sourceFile.isEmpty()) {
                m_Abutment = new AbutmentModel(abutment, m_PixelSize, false);
            }
            else {
                m_Abutment = new AbutmentModel(abutment, m_PixelSize, true);
            }
        }

        CSleeve sleeve = m_Implant.getSleeve();

        if (sleeve != null) {
            // The sleeve is placed from its stored offsets against this implant's catalog length.
            LinkedList<Point3d> sleevePnts = getSleeveCtrls(sleeve.getTotalHeight(), sleeve.getImplantOffset(),
                    sleeve.getDrillKeyHeight());
            m_Sleeve = new SleeveModel(sleeve, m_PixelSize, false);
            m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
        }
        
        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;

        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
    }

    private void calculateSafetyDimensions() {
        calculateImplantSafetyDimensions();
        calculateNerveSafetyDimensions();
    }

    public CImplantLib getCImplantLib() {
        return m_CImplantLib;
    }

    @Override
    public Shape3D get3DShape() {
        if (m_Shape3D == null) {
            if (isRealistic()) {
                String sourceFile = getSourceFile();
                // A realistic model loads its mesh by source file. Without a plan controller this
                // call cannot be made.
                m_Shape3D = m_PlanController.getSTLShape("geometries/implants/", sourceFile, m_Color, false);
            }
            else {
                if (m_RealisticGeneric) {
                    // The generic mesh is scaled from the generic reference size to this implant's
                    // diameter on x and z and its length on y.
                    double[] dims = { m_DisplayDiam * m_PixelSize, m_Length * m_PixelSize, m_DisplayDiam * m_PixelSize };
                    Matrix4d scale = new Matrix4d();
                    scale.m00 = dims[0] / ResBase.GENERIC_IMPLANT_DIAM;
                    scale.m11 = dims[1] / ResBase.GENERIC_IMPLANT_LENGTH;
                    scale.m22 = dims[2] / ResBase.GENERIC_IMPLANT_DIAM;
                    scale.m33 = 1d;
                    Point3d[] vertices = m_PlanController.getGenericSTLVertices();
                    if (vertices != null) {
                        vertices = RxMeshTools.getConvertedCopyOfVertices(scale, vertices);
                        m_Shape3D = RxMeshTools.getShape(vertices, m_Color, isDentalModel());
                    }
                }
            }
        }
        return m_Shape3D;
    }

    @Override
    public OverlayShape3D getRenderedShape() {
        if (m_ImplantShape == null) {
            m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
        }
        return m_ImplantShape;
    }
    
    public ControlledOverlay3D getControlledOverlay() {
        return m_ControlledOverlay3D;
    }
    
    public RxBranchGroup getBranchGroup() {
        // Built once. An abutment, crown or sleeve attached later appears here only after
        // m_BranchGroup is reset to null.
        if (m_BranchGroup == null) {
            m_BranchGroup = new RxBranchGroup();

            int id = getId();
            m_BranchGroup.setName(String.valueOf(id));
            m_BranchGroup.setId(id);
            m_BranchGroup.setDataPosition(getDataPosition());
            m_BranchGroup.setVisible(isVisible());
            m_BranchGroup.setCapability(17);
            m_BranchGroup.setCapability(14);
            // m_ControlledOverlay3D exists only after this runs, so getControlledOverlay,
            // setLocked and the show methods must allow null.
            m_ControlledOverlay3D = new ControlledOverlay3D(getRenderedShape(), m_ZSize);
            if (m_Abutment != null) {
                ControlledOverlay3D controlledAbutment = new ControlledOverlay3D(m_Abutment.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D.addAddition(controlledAbutment);
                m_BranchGroup.addChild(controlledAbutment);
            }
            if (m_Crown != null) {
                ControlledOverlay3D controlledCrown = new ControlledOverlay3D(m_Crown.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D.addAddition(controlledCrown);
                m_BranchGroup.addChild(controlledCrown);
            }
            if (m_Sleeve != null) {
                ControlledOverlay3D controlledSleeve = new ControlledOverlay3D(m_Sleeve.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D.addAddition(controlledSleeve);
                m_BranchGroup.addChild(controlledSleeve);
            }

            m_BranchGroup.setControlledImplant3D(m_ControlledOverlay3D);
            m_BranchGroup.compile();
        }
        return m_BranchGroup;
    }
    
    /**
     * RxBranchGroup for the surgery volume rendering view.
     */
    public RxBranchGroup getBranchGroup_SurgeryVolumeRend() {
        // A separate group for the surgery volume view, built the same way so both views can be
        // transformed on their own.
        if (m_BranchGroup_SurgeryVolumeRend == null) {
            m_BranchGroup_SurgeryVolumeRend = new RxBranchGroup();

            int id = getId();
            m_BranchGroup_SurgeryVolumeRend.setName(String.valueOf(id));
            m_BranchGroup_SurgeryVolumeRend.setId(id);
            m_BranchGroup_SurgeryVolumeRend.setDataPosition(getDataPosition());
            m_BranchGroup_SurgeryVolumeRend.setVisible(isVisible());
            m_BranchGroup_SurgeryVolumeRend.setCapability(17);
            m_BranchGroup_SurgeryVolumeRend.setCapability(14);
            m_ControlledOverlay3D_SurgeryVolumeRend = new ControlledOverlay3D(getRenderedShape(), m_ZSize);
            if (m_Abutment != null) {
                ControlledOverlay3D controlledAbutment = new ControlledOverlay3D(m_Abutment.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D_SurgeryVolumeRend.addAddition(controlledAbutment);
                m_BranchGroup_SurgeryVolumeRend.addChild(controlledAbutment);
            }
            if (m_Crown != null) {
                ControlledOverlay3D controlledCrown = new ControlledOverlay3D(m_Crown.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D_SurgeryVolumeRend.addAddition(controlledCrown);
                m_BranchGroup_SurgeryVolumeRend.addChild(controlledCrown);
            }
            if (m_Sleeve != null) {
                ControlledOverlay3D controlledSleeve = new ControlledOverlay3D(m_Sleeve.getRenderedShape(), m_ZSize);
                m_ControlledOverlay3D_SurgeryVolumeRend.addAddition(controlledSleeve);
                m_BranchGroup_SurgeryVolumeRend.addChild(controlledSleeve);
            }

            m_BranchGroup_SurgeryVolumeRend.setControlledImplant3D(m_ControlledOverlay3D_SurgeryVolumeRend);
            m_BranchGroup_SurgeryVolumeRend.compile();
        }
        return m_BranchGroup_SurgeryVolumeRend;
    }

    public void updateSurgeryTransform(CBoneSegment segment) {
        // Each view is updated only if it has been built.
        if (m_ControlledOverlay3D_SurgeryVolumeRend != null) {
            m_ControlledOverlay3D_SurgeryVolumeRend.setSurgeryTransform(segment, null, m_Implant.getImplantType());
        }
        if (m_ControlledOverlay3D_SurgerySurfaceView != null) {
            m_ControlledOverlay3D_SurgerySurfaceView.setSurgeryTransform(segment, null, m_Implant.getImplantType());
        }
    }

    private void calculateImplantSafetyDimensions() {
        if (canHaveSafetyArea()) {
            // Calculate longer area rising from upper control point
            Point3d p1 = m_CtrlPoints.get(0);
            Point3d p2 = m_CtrlPoints.get(1);

            double ctrlDist = p1.distance(p2);

            // Calculate safety area size from implant display diameter and measure
            // from implant tip, implant safety area is always calculated from
            // implant display diameter
            double implantSafetyDiam = calculateSafetyAreaDiameter(m_DisplayDiam, 
                    m_ImplantSafetyDistance_mm - m_DrillTipLength_mm);

            // Calculate implant safety area length from implant length and
            // safetyDistance
            double impSafetyLength = calculateSafetyAreaLength(ctrlDist, m_ImplantSafetyDistance_mm);

            // Calculate the real diameter and length of the cylinder
            m_ImplantSafetyAreaDiameter_mm = implantSafetyDiam * m_PixelSize;
            m_ImplantSafetyAreaLength_mm = impSafetyLength * m_PixelSize;
        }
    }

    private void calculateNerveSafetyDimensions() {
        if (canHaveSafetyArea()) {
            // Calculate longer area rising from upper control point
            Point3d p1 = m_CtrlPoints.get(0);
            Point3d p2 = m_CtrlPoints.get(1);

            double ctrlDist = p1.distance(p2);

            // Calculate safety area size from implant display diameter and measure
            // from implant tip
            double nerveSafetyDiam = calculateSafetyAreaDiameter(m_DisplayDiam, 
                    m_NerveSafetyDistance_mm - m_DrillTipLength_mm);

            // Calculate nerve safety area length from implant length and
            // safetyDistance
            double nerveSafetyLength = calculateSafetyAreaLength(ctrlDist, m_NerveSafetyDistance_mm);

            // Calculate the real diameter and length of the cylinder
            m_NerveSafetyAreaDiameter_mm = nerveSafetyDiam * m_PixelSize;
            m_NerveSafetyAreaLength_mm = nerveSafetyLength * m_PixelSize;
        }
    }

    @Override
    protected void initVoxelSource() {
        RxLogWriter.LOG.debug("ImplantModel.initVoxelSource(): exists? " + (m_VoxelSource != null));
        m_VoxelSource = new VoxelFileReader();
    }

    public void setAbutment(AbutmentModel abutment) {
        this.m_Abutment = abutment;
        m_Implant.setAbutment(m_Abutment.getAbutment());
        if (m_Abutment != null) {
            // The abutment takes the implant's current movement matrix so both render in the same
            // pose.
            m_Abutment.setMovementMatrix(getMovementMatrix());
        }

        empty3DCache(false);
    }

    public void setSleeve(SleeveModel sleeve) {
        this.m_Sleeve = sleeve;

        m_Implant.setSleeve(m_Sleeve.getSleeve());
        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(getMovementMatrix());
        }

        empty3DCache(false);
    }

    public boolean hasAbutment() {
        if (m_Abutment == null) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean hasCrown() {
        if (m_Crown == null) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean hasSleeve() {
        if (m_Sleeve == null) {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isGrouped() {
        return m_Grouped;
    }

    public void groupCrown(ImplantModel crown) {
        // Only generic crowns can be grouped. Any other model is ignored.
        if (crown == null) {
            return;
        }
        if (crown.isGenericCrown() == false) {
            return;
        }
        this.m_Crown = crown;
        m_Implant.setCrown(m_Crown.getImplant());
        // Both models are flagged as grouped, and the realistic 2D shapes of both are dropped so
        // they are redrawn together.
        m_Grouped = true;
        m_Crown.setGrouped(true);
        m_Crown.emptyRealisticShape2DCache();
        m_Crown.empty3DCache(false);
        emptyRealisticShape2DCache();
        empty3DCache(false);
    }

    public void setGrouped(boolean grouped) {
        m_Grouped = grouped;
    }

    public void unGroupCrown() {
        if (m_Crown != null) {
            // Ungrouping drops all 2D caches of both models, not just realistic shapes.
            m_Grouped = false;
            m_Crown.setGrouped(false);
            m_Crown.emptyAll2DCache();
            m_Crown.empty3DCache(false);
            this.m_Crown = null;
            m_Implant.removeCrown();
            emptyAll2DCache();
            empty3DCache(false);
        }
    }
    
    @Override
    public boolean canHaveExtension() {
        return !m_IsCrown;
    }
    
    @Override
    public boolean canHaveSafetyArea() {
        return !m_IsCrown;
    }

    public AbutmentModel getAbutmentModel() {
        return m_Abutment;
    }

    public ImplantModel getCrownModel() {
        return m_Crown;
    }
    
    public SleeveModel getSleeveModel() {
        return m_Sleeve;
    }

    @Override
    public void setLocked(boolean freeze) {
        if (m_Implant != null) {
            m_Implant.setLocked(freeze);
        }
        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setLocked(freeze);
        }
    }
    
    @Override
    public boolean isLocked() {
        // While an implant record exists, its lock state wins. The overlay is asked only without
        // one.
        if (m_Implant != null) {
            return m_Implant.isLocked();
        }
        else if (m_ControlledOverlay3D != null) {
            return m_ControlledOverlay3D.isLocked();
        }
        return false;
    }
    
    @Override
    public boolean isCentricModel() {
        return isImplant();
    }
    
    @Override
    public boolean isDentalModel() {
        return m_Implant.getImplantType() == 4;
    }
    
    @Override
    public boolean isSegmentedTooth() {
        return m_Implant.getImplantType() == 5;
    }
    
    public boolean isProModelScrew() {
        return m_Implant.getImplantType() == 7;
    }

    @Override
    protected boolean isVoxelized() {
        if (m_Implant.getImplant().getSourceFile() != null || m_RealisticGeneric) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setDataDimensions(int xSize, int ySize, int zSize) {
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;

        if (m_Abutment != null) {
            m_Abutment.setDataDimensions(m_XSize, m_YSize, m_ZSize);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setDataDimensions(xSize, ySize, zSize);
        }
    }

    public void transformCtrlPoint(Matrix4d matrix) {
        // The matrix is applied directly in slice coordinates without world conversion. Abutment,
        // sleeve and movement matrix are not touched here.
        if (matrix != null) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Transform points using given matrix
            matrix.transform(ctrl1);
            matrix.transform(ctrl2);

            // Set converted points as control points
            setCtrlPnts(ctrl1, ctrl2);
        }
    }

    /**
     * Set the control points to current implant
     * 
     */
    public void setCtrlPnts(Point3d pnt1, Point3d pnt2) {
        // The inputs are copied, so callers may reuse or change their points afterwards.
        Point3d ctrlPnt1 = new Point3d(pnt1);
        Point3d ctrlPnt2 = new Point3d(pnt2);

        // Store diff. for later use
        m_Difference = new Point3d();
        // Apical minus occlusal. The first point is always the occlusal one and the second the
        // apical one.
        m_Difference.sub(ctrlPnt2, ctrlPnt1);

        // Store control points
        m_CtrlPoints = new LinkedList<Point3d>();
        m_CtrlPoints.add(ctrlPnt1);
        m_CtrlPoints.add(ctrlPnt2);

        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(ctrlPnt1.x);
        implant.setOcclusalY(ctrlPnt1.y);
        implant.setOcclusalZ(ctrlPnt1.z);

        implant.setApicalX(ctrlPnt2.x);
        implant.setApicalY(ctrlPnt2.y);
        implant.setApicalZ(ctrlPnt2.z);

        // Only 2D caches are dropped here. The movement matrix and 3D shapes stay as they are
        // until updateMatrixAccordingToControlPoints or a 3D cache reset runs.
        emptyAll2DCache();
    }

    private void setAbutmentPnts() {
        if (m_Abutment != null) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Calculate the sum vector for height
            Vector3d vec = new Vector3d(ctrl1);
            // The direction from apical to occlusal point, that is, up along the implant.
            vec.sub(ctrl2);
            vec.normalize();

            double implantOverlap = m_Abutment.getAbutment().getImplantOverlap();
            double implantOverlapVox = 0d;
            // A non-positive overlap is treated as 0, so the abutment never starts above the
            // implant's real length.
            if (implantOverlap > 0) {
                implantOverlapVox = implantOverlap / m_PixelSize;
            }

            // The abutment's lower point sits at realLength - overlap above the apical point. For
            // example, a 50 voxel real length and a 1 mm overlap at 0.2 mm pixels puts it at 45
            // voxels.
            vec.scale(getRealLength() - implantOverlapVox);

            // Calc the lower control point
            Point3d abutPnt2 = new Point3d(ctrl2);
            abutPnt2.add(vec);

            // Calc upper control point
            Point3d abutPnt1 = new Point3d(abutPnt2);

            vec.normalize();
            // The abutment length is used here as it is, without division by the pixel size,
            // unlike getAbutmentCtrls, which takes millimetres.
            vec.scale(m_Abutment.getLength());
            abutPnt1.add(vec);

            // Set abutment points
            m_Abutment.setCtrlPnts(abutPnt1, abutPnt2);
        }
    }

    private void setSleevePnts() {
        if (m_Sleeve != null) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Calculate the sum vector for height
            Vector3d vec = new Vector3d(ctrl1);
            vec.sub(ctrl2);
            vec.normalize();

            double sleeveOffset = m_Sleeve.getImplantOffset();
            double sleeveOffsetVox = sleeveOffset / m_PixelSize;
            double catalogLenVox = m_Implant.getCatalogLength() / m_PixelSize;

            // The sleeve starts the catalog length plus the sleeve offset above the apical point.
            // For example, (10 + 2) / 0.25 gives 48 voxels.
            vec.scale(catalogLenVox + sleeveOffsetVox);

            // Calc the lower control point
            Point3d slevPnt2 = new Point3d(ctrl2);
            slevPnt2.add(vec);

            // Calc upper control point
            Point3d abutPnt1 = new Point3d(slevPnt2);

            vec.normalize();
            vec.scale(m_Sleeve.getLength());
            abutPnt1.add(vec);

            // Set sleeve points
            m_Sleeve.setCtrlPnts(abutPnt1, slevPnt2);
        }
    }

    /**
     * Returns the control points of the Implant
     * 
     * @return list of points (2 points, followed by the abutment's points if an abutment is attached)
     */
    @Override
    public LinkedList<Point3d> getCtrlPoints() {
        // Without an abutment, the live list is returned, so changes by the caller change this
        // model. With one, a new list holds the same point objects. Sleeve points are not appended
        // here.
        if (m_Abutment != null) {
            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(m_CtrlPoints);
            ctrlPnts.addAll(m_Abutment.getCtrlPoints());
            return ctrlPnts;
        }
        else {
            return m_CtrlPoints;
        }
    }

    @Override
    public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation) {
        LinkedList<Point3d> rotatedCtrlPoints = null;
        if (orientation.rotationSet()) {
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        }
        else {
            rotatedCtrlPoints = copy(m_CtrlPoints);
        }

        // An abutment takes precedence. Sleeve points are added only when there is no abutment.
        if (m_Abutment != null) {
            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(rotatedCtrlPoints);
            ctrlPnts.addAll(m_Abutment.getRotatedCtrlPoints(orientation));
            return ctrlPnts;
        }
        else if (m_Sleeve != null) {
            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(rotatedCtrlPoints);
            ctrlPnts.addAll(m_Sleeve.getRotatedCtrlPoints(orientation));
            return ctrlPnts;
        }
        else {
            return rotatedCtrlPoints;
        }
    }

    /**
     * Moves the implant towards the given point. The top point is taken from the abutment or sleeve if one is
     * attached.
     * 
     * @param newPnt
     *            the target point (slice coordinates)
     * @param movement
     *            2 and 1 rotate the implant towards newPnt, any other value translates the implant so that its top
     *            point lies at newPnt
     */
    public void move(Point3d newPnt, int movement) {
        Matrix4d matrix = null;
        // The top point is taken from the abutment, else from the sleeve, so a drag acts on the
        // visible top of the whole assembly.
        if (movement == 2) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            }
            else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            // Matrices are built in world coordinates, so every point, including the target, is
            // converted from slice space first.
            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

            matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newPnt);
        }
        else if (movement == 1) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            }
            else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);
            
            // shortcut: 
            // get matrix that rotates the bottom point around the top point
            // rotate the bottom point with the matrix
            Matrix4d tmpMatrix = RxMathUtils.getRotationAroundPointMatrix(ctrl2, ctrl1, newPnt);
            Point3d tmpNewCtrl = new Point3d(ctrl1);
            tmpMatrix.transform(tmpNewCtrl);
            
            Vector3d initOrientation = RxMathUtils.getDirectionVector(ctrl1, ctrl2);
            Vector3d newOrientation = RxMathUtils.getDirectionVector(tmpNewCtrl, ctrl2);
            
            // rotMat brings a vector from initial position to the same vector in the new position
            Matrix4d rotMat = RxMathUtils.getTransformMatrixFromDirections(initOrientation, newOrientation);
            
            Transform3D tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(-ctrl1.x, -ctrl1.y, -ctrl1.z));
            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);
            
            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(tmpNewCtrl.x, tmpNewCtrl.y, tmpNewCtrl.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);
            
            matrix = new Matrix4d(toOrigo);
            matrix.mul(rotMat, matrix);
            matrix.mul(backToPos, matrix);
        }
        else {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            }
            else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

            // Pure translation that puts the assembly's top point exactly at newPnt.
            matrix = new Matrix4d();
            matrix.setIdentity();
            Vector3d translation = new Vector3d(newPnt);
            translation.sub(ctrl1);
            matrix.setTranslation(translation);
        }

        if (matrix != null) {
            // The crown receives the same delta before this model so grouped parts move together.
            // The abutment and sleeve follow through updateMovementMatrix.
            if (m_Crown != null) {
                m_Crown.updateMovementMatrix(matrix);
                m_Crown.empty3DCache(false);
            }
            updateMovementMatrix(matrix);
            empty3DCache(false);
        }
    }

    /**
     * Moves implant to given location, given translation specifies the movement vector
     * 
     * @param translation
     *            vector (in world coordinates) from initial position to the new position. Translation must be
     *            translated according to currents slice position as that affects the ctrl point z
     */
    public void move(Point3d translation) {
        // The translation is added in control point space. Abutment, crown and sleeve get the same
        // vector so the assembly keeps its shape.
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        

        ctrl1.add(translation);
        ctrl2.add(translation);
        
        m_CtrlPoints.set(0, ctrl1);
        m_CtrlPoints.set(1, ctrl2);
        
        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(ctrl1.x);
        implant.setOcclusalY(ctrl1.y);
        implant.setOcclusalZ(ctrl1.z);
        implant.setApicalX(ctrl2.x);
        implant.setApicalY(ctrl2.y);
        implant.setApicalZ(ctrl2.z);
        
        if (m_Abutment != null) {
            m_Abutment.move(translation);
        }
        
        if (m_Crown != null) {
            m_Crown.move(translation);
        }
        
        if (m_Sleeve != null) {
            m_Sleeve.move(translation);
        }

        emptyAll2DCache();
        empty3DCache(false);
        // Realigns the movement matrix to the shifted points. Skipping it would leave the rendered
        // 3D model at the old place.
        updateMatrixAccordingToControlPoints();
    }

    public void flip(CubeOrientation orientation) {
        // Swaps occlusal and apical points. Abutment and sleeve are then rebuilt on the new top.
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(1));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(0));

        setCtrlPnts(ctrl1, ctrl2);

        setAbutmentPnts();
        setSleevePnts();
        updateMatrixAccordingToControlPoints();
    }
    
    public Vector3d getAlignment() {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        
        Vector3d alignment = new Vector3d();
        alignment.sub(ctrl2, ctrl1);
        alignment.normalize();
        
        return alignment;
    }

    public void setAlignment(Vector3d alignment) {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        // The new axis keeps the occlusal point and the old length. Alignment should be a unit
        // vector, since its length scales the axis. For example, (0, 0, 1) and a 50 voxel axis put
        // the apex 50 voxels along z.
        Point3d newCtrl2 = new Point3d(alignment);
        newCtrl2.scale(ctrl1.distance(ctrl2));
        newCtrl2.add(ctrl1, newCtrl2);
        setCtrlPnts(ctrl1, newCtrl2);
        setAbutmentPnts();
        
        if (m_Sleeve != null) {
            LinkedList<Point3d> sleevePnts = getSleeveCtrls(m_Sleeve.getTotalHeight(), m_Sleeve.getImplantOffset(), m_Sleeve.getDrillKeyHeight());
            m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
        }
        
        if (m_Crown != null) {
            // The crown's rotation is built in world space from the axis before and after the
            // change.
            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newCtrl2 = RxMathUtils.slicePointToWorldPoint(newCtrl2, m_ZSize, m_PixelSize);
            Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newCtrl2);
            m_Crown.updateMovementMatrix(matrix);
            m_Crown.empty3DCache(false);
        }
        
        updateMatrixAccordingToControlPoints();
    }

    /**
     * Sets absolute rotation angle for the implant model
     * 
     * @param angle
     *            value
     */
    public void setAxisRotation(double angle, boolean addition) {
        if (addition) {
            m_AxisRotation += angle;
            // An addition that goes past 2π or below 0 wraps into the 0 to 2π range. For
            // example, 6.0 + 0.5 gives about 0.217.
            if (m_AxisRotation > 2 * Math.PI || m_AxisRotation < 0) {
                m_AxisRotation = ((m_AxisRotation % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
            }
        }
        else {
            m_AxisRotation = angle;
        }

        m_Implant.getImplant().setRotation(m_AxisRotation);
        
        // Move abutment and sleeve
        if (m_Abutment != null) {
            // Abutment and sleeve get the same angle and mode, so they keep their own totals in
            // step with this one.
            m_Abutment.setAxisRotation(angle, addition);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setAxisRotation(angle, addition);
        }

        // Empty all 2D caches
        emptyAll2DCache();
        empty3DCache(false);
    }

    public LinkedList<Point3d> getAbutmentCtrls(double abutmentLen, double implantOverlap) {
        // Calculate the sum vector for height
        Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
        vec.sub(m_CtrlPoints.get(1));
        vec.normalize();

        // Calculate approximation from difference
        double implantOverlapVox = 0d;
        // The overlap is given in millimetres, but abutmentLen is also millimetres here. A
        // non-positive overlap counts as 0.
        if (implantOverlap > 0) {
            implantOverlapVox = implantOverlap / m_PixelSize;
        }
        vec.scale(getRealLength() - implantOverlapVox);

        // Calc the lower control point
        Point3d lowerPnt = new Point3d(m_CtrlPoints.get(1));
        lowerPnt.add(vec);

        vec.normalize();
        vec.scale(abutmentLen / m_PixelSize);

        Point3d upperPnt = new Point3d(lowerPnt);
        upperPnt.add(vec);

        // Set new axis points
        LinkedList<Point3d> pnts = new LinkedList<Point3d>();
        pnts.add(upperPnt);
        pnts.add(lowerPnt);

        return pnts;
    }

    public LinkedList<Point3d> getSleeveCtrls(double sleeveLen, double sleeveOffset, double drillKeyHeight) {
        // Calculate the sum vector for height
        Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
        vec.sub(m_CtrlPoints.get(1));
        vec.normalize();

        double offsetVox = 0d;
        offsetVox = sleeveOffset / m_PixelSize;

        double catalogLenVox = m_Implant.getCatalogLength() / m_PixelSize;

        // The offset is not clamped, so a negative offset moves the sleeve below the catalog
        // length.
        vec.scale(catalogLenVox + offsetVox);

        // Calc the lower control point
        Point3d lowerPnt = new Point3d(m_CtrlPoints.get(1));
        lowerPnt.add(vec);

        vec.normalize();
        // The sleeve axis covers its total height plus the drill key height. For example, (5 + 1)
        // / 0.25 gives 24 voxels above the lower point.
        vec.scale((sleeveLen + drillKeyHeight) / m_PixelSize);

        Point3d upperPnt = new Point3d(lowerPnt);

        upperPnt.add(vec);

        // Set new axis points
        LinkedList<Point3d> pnts = new LinkedList<Point3d>();
        pnts.add(upperPnt);
        pnts.add(lowerPnt);

        return pnts;
    }

    @Override
    public double getControlPointDistance() {
        Point3d topCtrl = m_CtrlPoints.get(0);
        Point3d bottomCntl = m_CtrlPoints.get(1);
        // The distance runs from the topmost attached part, abutment before sleeve, down to the
        // apical point.
        if (m_Abutment != null) {
            topCtrl = m_Abutment.getCtrlPoints().get(0);
        }
        else if (m_Sleeve != null) {
            topCtrl = m_Sleeve.getCtrlPoints().get(0);
        }
        return topCtrl.distance(bottomCntl);
    }

    public double getInsertionDepth() {
        // The intra-osseous length is given in millimetres. Zero or less falls back to the full
        // model length in voxels.
        if (m_Implant.isRealistic()) {
            double d = m_Implant.getImplant().getIntraOssLength() / m_PixelSize;
            if (d > 0) {
                return d;
            }
            else {
                return m_Length;
            }
        }
        else {
            return m_Length;
        }
    }

    /**
     * Return the real length of the implant in imageVoxel unit if the model is realistic
     */
    public double getRealLength() {
        boolean isRealistic = isRealistic() || isGenerated();
        if ((isRealistic == false) || m_VoxelData == null) {
            return m_Length;
        }
        else {
            // Until voxel data is loaded this returns m_Length. Afterwards it is the voxel grid's
            // y size times 0.975 / m_VoxelizingScale. For example, 200 * 0.975 / 4 = 48.75 voxels.
            double impVoxScaleToWorldScale = 0.975d / m_VoxelizingScale;

            return m_VoxelSource.getSizeY() * impVoxScaleToWorldScale;
        }
    }

    @Override
    public double getRealLength_mm() {
        return getRealLength() * m_PixelSize;
    }

    @Override
    protected double distPow2(Point3d p1, Point3d p2) {
        // Calculate the domains of the points
        double diff_X = p1.x - p2.x;
        double diff_Y = p1.y - p2.y;
        double diff_Z = p1.z - p2.z;
        return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
    }

    @Override
    protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Calculate the domains of the points
        double diff_X = x1 - x2;
        double diff_Y = y1 - y2;
        double diff_Z = z1 - z2;
        return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
    }

    /**
     * Calculate the 2D projection for the implant
     * 
     * @param storeItem
     *            boolean stating whether the imlpant 2D shape is stored to cache
     * @param moduleKey
     *            module (main view or panoramic view) where the 2D projection is needed
     * @param orientation
     *            orientation of the volume
     * @param slice
     *            slice number (is zoom correct)
     * @return calculated Calculated implant 2D projection
     */
    public Implant2D get2DPlaneProjection(boolean storeItem, String moduleKey, CubeOrientation orientation, int slice) {
        // Check if this view has been calculated already

        RxVector3[] plane = orientation.getPlane(moduleKey, slice);
        RxVector3 corner = plane[0];
        RxVector3 unitWidth = plane[1];
        RxVector3 unitHeight = plane[2];

        int width = orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
        int height = orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));

        // The cache key is only the slice number within this module's cache.
        String key = String.valueOf(slice);

        Point3d rotCtrlPnt1 = new Point3d(m_CtrlPoints.get(0));
        Point3d rotCtrlPnt2 = new Point3d(m_CtrlPoints.get(1));

        // The cut uses the wider of the two diameter scales, so a scaled crown's outline covers
        // both axes.
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

        boolean changed = false;
        Implant2D implantSet2D = null;
        if (storeItem) {
            implantSet2D = getProjection(moduleKey, key);
        }
        if (implantSet2D == null) {
            // Current model calculation not found, must recalculate
            // Create new 2D implant and add init parameters
            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);

            // Create projection for implant shape
            implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width, 0,
                    height, rotCtrlPnt1, rotCtrlPnt2, 0.5d * diam, false));

            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            changed = true;
        }

        // Calculate direction vectors for upper and lower surface of the implant
        // The direction vectors must be calculated each time the function is called,
        // or some interpolation could occur if implant class where integer points
        // are used
        Point3d directionVecUpp = calculateDirectionVec(rotCtrlPnt2, rotCtrlPnt1);
        Point3d directionVecDown = calculateDirectionVec(rotCtrlPnt1, rotCtrlPnt2);

        // Add points for extension shape if exists
        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {
            Point3d upperExtensionPnt = calculateExtentedPoint(rotCtrlPnt1, directionVecUpp, m_ExtensionLength_mm
                    / m_PixelSize);

            // Add extension shape if needed
            implantSet2D.addExtensionPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight,
                    width, 0, height, upperExtensionPnt, rotCtrlPnt1, 0.5d * m_ExtensionDiam_mm / m_PixelSize, false));
        }

        // Add points for implant safety shape if needed
        if (canHaveSafetyArea()) {
            Point3d upperSafetyPnt = null;
            if (!implantSet2D.hasImplantSafetyShape()) {
                // The safety cylinder starts below the apex at the safety distance and reaches up
                // by the safety area length, back past the apex toward the occlusal end.
                Point3d lowerSafetyPnt = calculateExtentedPoint(rotCtrlPnt2, directionVecDown, m_ImplantSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm
                        / m_PixelSize);

                // Add implant safety shape
                implantSet2D.addImplantSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth,
                        unitHeight, width, 0, height, upperSafetyPnt, lowerSafetyPnt, 0.5d
                                * m_ImplantSafetyAreaDiameter_mm / m_PixelSize, false));
            }

            // Add points for nerve safety shape if needed
            if (!implantSet2D.hasNerveSafetyShape()) {
                Point3d lowerSafetyPnt = calculateExtentedPoint(rotCtrlPnt2, directionVecDown, m_NerveSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm
                        / m_PixelSize);

                // Add nerve safety shape
                implantSet2D.addNerveSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth,
                        unitHeight, width, 0, height, upperSafetyPnt, lowerSafetyPnt, 0.5d
                                * m_NerveSafetyAreaDiameter_mm / m_PixelSize, false));
            }
        }

        // The realistic outline is filled only once per cached entry. Within a group, the inner
        // implant entry is updated rather than the group.
        if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {
            if (implantSet2D.isGroup()) {
                Implant2D implant2D = ((ImplantGroup2D) implantSet2D).getImplant();
                implant2D = this.get2DPlaneRealisticProjection(orientation, moduleKey, slice, implant2D, 1);
            }
            else {
                implantSet2D = this.get2DPlaneRealisticProjection(orientation, moduleKey, slice, implantSet2D, 1);
            }
        }

        // 2. process all possible additions

        // Check if addition objects must be created
        boolean createNewGroup = false;

        Implant2D abutment2D = null;
        Implant2D crown2D = null;
        Implant2D sleeve2D = null;

        // Check if abutment exists
        if (m_Abutment != null) {
            if (implantSet2D.hasAbutment()) {
                // Get the current realistic shape for abutment from the image
                abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
                if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && !abutment2D.hasRealisticShape()) {
                    // Update only abutment's realistic shape if it has changed
                    abutment2D = m_Abutment.get2DPlaneRealisticProjection(orientation, moduleKey, slice, abutment2D, 1);
                }
            }
            else {
                // There was no abutment in current stored version, create new
                abutment2D = m_Abutment.get2DPlaneProjection(moduleKey, orientation, slice);
                createNewGroup = true;
            }
        }

        // Check if crown exists
        if (m_Crown != null) {
            if (implantSet2D.hasCrown()) {
                // Get the current realistic shape for crown from the image
                crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
                if (!crown2D.hasRealisticShape()) {
                    // Update only crown's realistic shape if it has changed
                    crown2D = m_Crown.get2DPlaneRealisticProjection(orientation, moduleKey, slice, crown2D, 1);
                }
            }
            else {
                // There was no crown in current stored version, create new
                crown2D = m_Crown.get2DPlaneProjection(false, moduleKey, orientation, slice);
                createNewGroup = true;
            }
        }

        if (m_Sleeve != null) {
            if (implantSet2D.hasSleeve()) {
                // Get the current realistic shape for sleeve from the image
                sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
                if (!sleeve2D.hasRealisticShape()) {
                    // Update only sleeve's realistic shape if it has changed
                    sleeve2D = m_Sleeve.get2DPlaneRealisticProjection(orientation, moduleKey, slice, sleeve2D, 1);
                }
            }
            else {
                // There was no sleeve in current stored version, create new
                sleeve2D = m_Sleeve.get2DPlaneProjection(moduleKey, orientation, slice);
                createNewGroup = true;
            }
        }

        // A new group is built whenever any attached part had no cached projection. The bare
        // implant entry is reused inside it.
        if (createNewGroup) {
            // Either implant or abutment has changed, create new 2D shape
            // which has both
            implantSet2D = new ImplantGroup2D((implantSet2D.isGroup() ? ((ImplantGroup2D) implantSet2D).getImplant()
                    : implantSet2D), abutment2D, crown2D, sleeve2D, true, moduleKey);
            implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);
            changed = true;
        }

        implantSet2D.setVisible(isVisible());

        // Only changed projections with a cut line are stored, and only for implants and generic
        // crowns.
        if (storeItem && implantSet2D.hasCutLine() && changed && (isImplant() || isGenericCrown())) {
            // Something had changed, so store the new view to current cache
            addProjection(moduleKey, key, implantSet2D);
        }
        return implantSet2D;
    }

    @Override
    public String makeKey(int slice, int thickness) {
        String key = String.format("%d-%d", slice, thickness);
        return key;
    }

    /**
     * Returns the 2D projection for the overlay along the given spline when the given slice index will be used as a
     * 2D image in modified spline space.
     * 
     * @param moduleKey
     *            module where the 2D projection is needed
     * @param index
     *            index of the 2D image slice, used as part of the cache key
     * @param splinePnts
     *            Spline 2D image points
     * @param rangeMax
     *            z size of the data
     * @param panThicknessInVoxels
     *            the thickness of the panoramic slice in voxels
     * @param orientation
     *            orientation of the volume
     * @return the calculated 2D projection
     */
    public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts,
            int rangeMax, int panThicknessInVoxels, CubeOrientation orientation) {
        // Check if this view has been calculated already

        String key = makeKey(index, panThicknessInVoxels);

        Implant2D implantSet2D = getProjection(moduleKey, key);

        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
        LinkedList<Point3d> rotatedCtrlPoints = null;
        if (orientation.rotationSet()) {
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        }
        else {
            rotatedCtrlPoints = copy(m_CtrlPoints);
        }
        Point3d pnt1 = rotatedCtrlPoints.get(0);
        Point3d pnt2 = rotatedCtrlPoints.get(1);
        
        // Flag to determine if view was recalculated
        boolean changed = false;
        if (implantSet2D == null) {
            // Current model calculation not found, must recalculate
            // Create new 2D implant and add init parameters
            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            // Width is the number of spline sample points and height is the full z size of the
            // data.
            implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

            // Create projection for implant shape
            Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax,
                    pnt1, pnt2, diam, orientation);
            for (Vector<Point2d> strip : pntStrips) {
                implantSet2D.addPoints(strip);
            }

            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            changed = true;
        }

        // Calculate direction vectors for upper and lower surface of the implant
        // The direction vectors must be calculated each time the function is called,
        // or some interpolation could occur if implant class where integer points
        // are used
        Point3d directionVecUpp = calculateDirectionVec(pnt2, pnt1);
        Point3d directionVecDown = calculateDirectionVec(pnt1, pnt2);

        // Add points for extension shape if exists
        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {
            long t = System.currentTimeMillis();
            Point3d upperExtensionPnt = calculateExtentedPoint(pnt1, directionVecUpp, m_ExtensionLength_mm
                    / m_PixelSize);

            // Add extension shape if needed
            Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax,
                    pnt1, upperExtensionPnt, m_ExtensionDiam_mm / m_PixelSize, orientation);
            for (Vector<Point2d> strip : pntStrips) {
                implantSet2D.addExtensionPoints(strip);
            }
            changed = true;
            long t2 = System.currentTimeMillis();
            RxLogWriter.LOG.debug("module " + moduleKey + " extension " + (t2 - t));
        }

        // Add points for implant safety shape if needed
        if (canHaveSafetyArea()) {
            Point3d upperSafetyPnt = null;
            if (!implantSet2D.hasImplantSafetyShape()) {
                long t = System.currentTimeMillis();
                Point3d lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_ImplantSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm
                        / m_PixelSize);

                // Add implant safety shape
                Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels,
                        rangeMax, upperSafetyPnt, lowerSafetyPnt, m_ImplantSafetyAreaDiameter_mm / m_PixelSize, orientation);
                for (Vector<Point2d> strip : pntStrips) {
                    implantSet2D.addImplantSafetyAreaPoints(strip);
                }
                changed = true;
                long t2 = System.currentTimeMillis();
                RxLogWriter.LOG.debug("module " + moduleKey + " implant safety area " + (t2 - t));
            }

            // Add points for nerve safety shape if needed
            if (!implantSet2D.hasNerveSafetyShape()) {
                Point3d lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_NerveSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm
                        / m_PixelSize);

                // Add nerve safety shape
                Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels,
                        rangeMax, upperSafetyPnt, lowerSafetyPnt, m_NerveSafetyAreaDiameter_mm / m_PixelSize, orientation);
                for (Vector<Point2d> strip : pntStrips) {
                    implantSet2D.addNerveSafetyAreaPoints(strip);
                }
                changed = true;
            }
        }

        if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {
            // must calculate new data for standin image
            if (implantSet2D.hasAbutment()) {
                Implant2D impSet = ((ImplantGroup2D) implantSet2D).getImplant();
                impSet = get2DPanoramicRealisticProjection(splinePnts, rangeMax, impSet, orientation, 1);
                impSet.setPanoramaThickness(panThicknessInVoxels);

            }
            else {
                implantSet2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantSet2D, orientation, 1);
                implantSet2D.setPanoramaThickness(panThicknessInVoxels);
            }
            changed = true;
        }

        // 2. process all possible additions
        // Check if addition objects must be created
        boolean createNewGroup = false;

        Implant2D abutment2D = null;
        Implant2D crown2D = null;
        Implant2D sleeve2D = null;

        // Check if abutment exists
        if (m_Abutment != null) {
            if (implantSet2D.hasAbutment()) {
                // Get the current realistic shape for abutment from the image
                abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
                if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && !abutment2D.hasRealisticShape()) {
                    // Update only abutment's realistic shape if it has changed
                    abutment2D = m_Abutment.get2DPanoramicRealisticProjection(splinePnts, rangeMax, abutment2D,
                            orientation, 1);
                    abutment2D.setPanoramaThickness(panThicknessInVoxels);
                }
            }
            else {
                // There was no abutment in current stored version, create new
                abutment2D = m_Abutment.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax,
                        panThicknessInVoxels, orientation);
                createNewGroup = true;
            }
        }

        // Check if crown exists
        if (m_Crown != null) {
            if (implantSet2D.hasCrown()) {
                // Get the current realistic shape for crown from the image
                crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
                if (!crown2D.hasRealisticShape()) {
                    // Update only crown's realistic shape if it has changed
                    crown2D = m_Crown.get2DPanoramicRealisticProjection(splinePnts, rangeMax, crown2D, orientation, 1);
                }
            }
            else {
                // There was no crown in current stored version, create new
                crown2D = m_Crown.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax,
                        panThicknessInVoxels, orientation);
                createNewGroup = true;
            }
        }

        if (m_Sleeve != null) {
            if (implantSet2D.hasSleeve()) {
                // Get the current realistic shape for sleeve from the image
                sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
                if (!sleeve2D.hasRealisticShape()) {
                    // Update only sleeve's realistic shape if it has changed
                    sleeve2D = m_Sleeve.get2DPanoramicRealisticProjection(splinePnts, rangeMax, sleeve2D, orientation, 1);
                }
            }
            else {
                // There was no sleeve in current stored version, create new
                sleeve2D = m_Sleeve.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax, panThicknessInVoxels, orientation);
                createNewGroup = true;
            }
        }

        if (createNewGroup) {
            // Either implant or abutment has changed, create new 2D shape
            // which has both
            implantSet2D = new ImplantGroup2D((implantSet2D.isGroup() ? ((ImplantGroup2D) implantSet2D).getImplant()
                    : implantSet2D), abutment2D, crown2D, sleeve2D, true, moduleKey);
            changed = true;
            implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
        }

        implantSet2D.setVisible(isVisible());
        if (implantSet2D.hasCutLine() && changed && (isImplant() || isGenericCrown())) {
            // Something had changed, so store the new view to current cache
            addProjection(moduleKey, key, implantSet2D);
        }
        return implantSet2D;
    }
    
    public Implant2D get2DHURealisticProjection(RxVector3 corner, RxVector3 unitWidth, RxVector3 unitHeight,
            int rangeMin, int rangeMax, int width, Implant2D implant2D, CubeOrientation orientation) {
        try {

            if (implant2D == null) {
                implant2D = new Implant2D(m_Color, 
                                          getId(), 
                                          true, 
                                          m_CanScale,
                                          1, 
                                          "CC", 
                                          this);
                implant2D.setDataDimensions(width, m_ZSize, -1);
            }
            // first, lets see if the contained, cached data is up to date with
            // respect to the realismic state
            updateVoxelFile();

            LinkedList<Point3d> rotatedCtrlPoints = null;

            if (orientation.rotationSet()) {
                rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            }
            else {
                rotatedCtrlPoints = copy(m_CtrlPoints);
            }
            Point3d pnt1    = rotatedCtrlPoints.get(0);
            Point3d pnt2    = rotatedCtrlPoints.get(1);

            // no file loaded => generate an approximated surface
            if (m_VoxelData == null) {
                double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
                implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width,
                        rangeMin, rangeMax, pnt1, pnt2, 0.5d * diam, false));
                return implant2D;
            }
            
            // calculate the actual transforms
            Point3d top = new Point3d(pnt2);
            // The slice z is turned into world z before building the transforms, as in
            // updateMatrixAccordingToControlPoints. For example, with rangeMax 400, z 10 becomes
            // 389.
            top.z = (rangeMax - top.z - 1);
            Point3d bottom = new Point3d(pnt1);
            bottom.z = (rangeMax - bottom.z - 1);
            Matrix4d implantTfx = orientation.getImplantInWorldTfx(top, bottom, m_AxisRotation, m_AxisScales);
            Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);
            Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            // The voxelizing offsets are given in millimetres and converted to voxels here.
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

            Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();
            Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();
            Matrix4d CInIv = new Matrix4d();
            // The chain maps cross-section plane coordinates into implant voxel coordinates:
            // inverse voxel offset times inverse implant placement times plane placement.
            CInIv.mul(IbInIv, WInIb);
            CInIv.mul(CInIv, crossSecTfx);
            double impVoxScaleToWorldScale = 1d / m_VoxelizingScale;

            double[] minB = new double[3];
            double[] maxB = new double[3];
            calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);
            
            implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, 
                    null, CInIv, m_VoxelizingScale, 2);
            return implant2D;
        }
        catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return implant2D;
    }
    
    public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, 
            RxVector3[] rotPlane, int rangeMin, int rangeMax, int width, RotationMatrix rotationMatrix) {
        
        RxVector3 rotCorner = rotPlane[0];
        RxVector3 rotUnitWidth = rotPlane[1];
        RxVector3 rotUnitHeight = rotPlane[2];
        
        boolean storeItem = true;

        // The cache key is the rotated plane's corner and width vector as text, so any change of
        // plane gives a new entry. These projections are always stored.
        String key = rotCorner.toString() + rotUnitWidth.toString();

        // Check if this view has been calculated already
        Implant2D implantSet2D = null;
        if (storeItem) {
            implantSet2D = getProjection(moduleKey, key);
        }
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

        // Flag to determine if view was recalculated
        boolean changed = false;
        
        // Unrotated control points are cut against the rotated plane. The rotation is carried by
        // rotPlane alone.
        LinkedList<Point3d> ctrlPoints = copy(m_CtrlPoints);
        
        Point3d pnt1 = ctrlPoints.get(0);
        Point3d pnt2 = ctrlPoints.get(1);
        if (implantSet2D == null) {
            // Current model calculation not found, must recalculate
            // Create new 2D implant and add init parameters
            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            implantSet2D.setDataDimensions(width, m_ZSize, -1);

            // Create projection for implant shape
            implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight,
                    width, rangeMin, rangeMax, pnt1, pnt2, 0.5d * diam, false));
            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            changed = true;
        }

        // Calculate direction vectors for upper and lower surface of the implant
        // The direction vectors must be calculated each time the function is called,
        // or some interpolation could occur if implant class where integer points
        // are used
        Point3d directionVecUpp = calculateDirectionVec(pnt2, pnt1);
        Point3d directionVecDown = calculateDirectionVec(pnt1, pnt2);

        // Add points for extension shape if exists
        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {
            Point3d upperExtensionPnt = calculateExtentedPoint(pnt1, directionVecUpp, m_ExtensionLength_mm
                    / m_PixelSize);

            // Add extension shape if needed
            implantSet2D.addExtensionPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight,
                    width, rangeMin, rangeMax, upperExtensionPnt, pnt1, 0.5d * m_ExtensionDiam_mm / m_PixelSize, false));
            changed = true;
        }

        // Add points for implant safety shape if needed
        if (canHaveSafetyArea()) {
            Point3d upperSafetyPnt = null;
            if (!implantSet2D.hasImplantSafetyShape()) {
                Point3d lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_ImplantSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm
                        / m_PixelSize);

                // Add implant safety shape
                implantSet2D.addImplantSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth,
                        rotUnitHeight, width, rangeMin, rangeMax, upperSafetyPnt, lowerSafetyPnt, 0.5d
                                * m_ImplantSafetyAreaDiameter_mm / m_PixelSize, false));
                changed = true;
            }

            // Add points for nerve safety shape if needed
            if (!implantSet2D.hasNerveSafetyShape()) {
                Point3d lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_NerveSafetyDistance_mm
                        / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm
                        / m_PixelSize);

                // Add nerve safety shape
                implantSet2D.addNerveSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth,
                        rotUnitHeight, width, rangeMin, rangeMax, upperSafetyPnt, lowerSafetyPnt, 0.5d
                                * m_NerveSafetyAreaDiameter_mm / m_PixelSize, false));
                changed = true;
            }
        }

        if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {
            if (implantSet2D.hasAbutment()) {
                Implant2D impSet = ((ImplantGroup2D) implantSet2D).getImplant();
                impSet = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, impSet, rotationMatrix, 1);
            }
            else {
                implantSet2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implantSet2D, rotationMatrix, 1);
            }
            changed = true;
        }

        // 2. process all possible additions

        // Check if addition objects must be created
        boolean createNewGroup = false;

        Implant2D abutment2D = null;
        Implant2D crown2D = null;
        Implant2D sleeve2D = null;

        // Check if abutment exists
        if (m_Abutment != null) {
            if (implantSet2D.hasAbutment()) {
                // Get the current realistic shape for abutment from the image
                abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
                if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && !abutment2D.hasRealisticShape()) {
                    // Update only abutment's realistic shape if it has changed
                    abutment2D = m_Abutment.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, abutment2D, rotationMatrix, 1);
                }
            }
            else {
                // There was no abutment in current stored version, create new
                abutment2D = m_Abutment.get2DCrossSecProjection(moduleKey, index, plane, rotPlane, rangeMin, rangeMax, width, rotationMatrix);
                createNewGroup = true;
            }
        }

        // Check if crown exists
        if (m_Crown != null) {
            if (implantSet2D.hasCrown()) {
                // Get the current realistic shape for crown from the image
                crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
                if (!crown2D.hasRealisticShape()) {
                    // Update only crown's realistic shape if it has changed
                    crown2D = m_Crown.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, crown2D, rotationMatrix, 1);
                }
            }
            else {
                // There was no crown in current stored version, create new
                crown2D = m_Crown.get2DCrossSecProjection(moduleKey, index, plane, rotPlane, rangeMin, rangeMax, width, rotationMatrix);
                createNewGroup = true;
            }
        }

        if (m_Sleeve != null) {
            if (implantSet2D.hasSleeve()) {
                // Get the current realistic shape for sleeve from the image
                sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
                if (!sleeve2D.hasRealisticShape()) {
                    // Update only sleeve's realistic shape if it has changed
                    sleeve2D = m_Sleeve.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, sleeve2D, rotationMatrix, 1);
                }
            }
            else {
                // There was no sleeve in current stored version, create new
                sleeve2D = m_Sleeve.get2DCrossSecProjection(moduleKey, index, plane, rotPlane, rangeMin, rangeMax, width, rotationMatrix);
                createNewGroup = true;
            }
        }

        if (createNewGroup) {
            // Either implant or abutment has changed, create new 2D shape
            // which has both
            implantSet2D = new ImplantGroup2D((implantSet2D.isGroup() ? ((ImplantGroup2D) implantSet2D).getImplant()
                    : implantSet2D), abutment2D, crown2D, sleeve2D, true, moduleKey);
            implantSet2D.setDataDimensions(width, m_ZSize, -1);
            changed = true;
        }

        implantSet2D.setVisible(isVisible());
        if (implantSet2D.hasCutLine() && changed && storeItem) {
            // Something had changed, so store the new view to current cache
            addProjection(moduleKey, key, implantSet2D);
        }
        return implantSet2D;
    }

    @Override
    public void updateMovementMatrix(Matrix4d matrix) {
        Matrix4d movementMatrix = getMovementMatrix();
        if (movementMatrix == null) {
            movementMatrix = new Matrix4d();
            movementMatrix.setIdentity();
        }
        Matrix4d newMovementMatrix = new Matrix4d();
        // The given matrix is a delta applied after the stored movement. A null stored matrix
        // counts as identity.
        newMovementMatrix.mul(matrix, movementMatrix);
        
        // 2 = movement matrix
        m_Implant.setMatrix(newMovementMatrix, 2);
        
        if (m_Abutment != null) {
            m_Abutment.setMovementMatrix(newMovementMatrix);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(newMovementMatrix);
        }
        
        if (matrix != null) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Control points are in slice space. They are moved to world space, transformed, and
            // moved back, because the matrix acts in world space.
            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

            // Transform points using given matrix
            matrix.transform(ctrl1);
            matrix.transform(ctrl2);

            ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

            // Set converted points as control points
            setCtrlPnts(ctrl1, ctrl2);

            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Abutment.m_CtrlPoints.get(1));
                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                // Transform points using given matrix
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Abutment.setCtrlPnts(ctrl1, ctrl2);
            }
            if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Sleeve.m_CtrlPoints.get(1));
                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                // Transform points using given matrix
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Sleeve.setCtrlPnts(ctrl1, ctrl2);
            }
        }
    }

    public void setMovementMatrix(Matrix4d matrix) {
        Matrix4d movementMatrix = getMovementMatrix();
        if (movementMatrix == null) {
            movementMatrix = new Matrix4d();
            movementMatrix.setIdentity();
        }
        // The inverse of the previous movement is taken before the new matrix is stored. Applying
        // it first to the control points below undoes the old pose, so the points end where the
        // new matrix alone would put them.
        movementMatrix.invert();
        
        m_Implant.setMatrix(matrix, 2);
        
        if (m_Abutment != null) {
            m_Abutment.setMovementMatrix(matrix);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(matrix);
        }
        
        
        if (matrix != null) {
            Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
            Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

            // Transform points using given matrix
            movementMatrix.transform(ctrl1);
            // Order matters: undo the old movement, then apply the new one.
            movementMatrix.transform(ctrl2);
            matrix.transform(ctrl1);
            matrix.transform(ctrl2);

            ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);
            // Set converted points as control points
            setCtrlPnts(ctrl1, ctrl2);
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Abutment.m_CtrlPoints.get(1));
                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                // Transform points using given matrix
                movementMatrix.transform(ctrl1);
                movementMatrix.transform(ctrl2);
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Abutment.setCtrlPnts(ctrl1, ctrl2);
            }
            if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Sleeve.m_CtrlPoints.get(1));
                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                // Transform points using given matrix
                movementMatrix.transform(ctrl1);
                movementMatrix.transform(ctrl2);
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Sleeve.setCtrlPnts(ctrl1, ctrl2);
            }
        }
        
        emptyAll2DCache();
        empty3DCache(false);
    }

    protected void updateMatrixAccordingToControlPoints() 
    {    
        Point3d ctrl1       = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2       = new Point3d(m_CtrlPoints.get(1));

        // The z axis is flipped so slice index 0 maps to the top of the world volume. For example,
        // with 400 slices, z 10 becomes 389. The occlusal point ctrl1 becomes "bottom" and the
        // apical point ctrl2 becomes "top".
        Point3d bottom      = new Point3d(ctrl1.x,
                                          ctrl1.y,
                                          m_ZSize - ctrl1.z - 1);
        Point3d top         = new Point3d(ctrl2.x,
                                          ctrl2.y,
                                          m_ZSize - ctrl2.z - 1);

        Point3d top_mm      = new Point3d(top);
        top_mm.scale(m_PixelSize);

        Point3d bottom_mm   = new Point3d(bottom);
        bottom_mm.scale(m_PixelSize);

        // coordinates where the top and bottom points are at initially
        Point3d initTop_mm      = new Point3d(0d, 0d, 0d);
        
        // The model's own axis runs from the origin along +y for m_Length. Passing it through the
        // current movement matrix gives the axis as last placed, rotation and scale included.
        Point3d initBottom_mm   = new Point3d(0d, m_Length, 0d);
        initBottom_mm.scale(m_PixelSize);
        
        // get the matrix that was applied to the implant as it was placed to
        // the location where it was (it contains rotation and scaling (and translation)
        // that we need now to get the implant to align with the points
        Matrix4d matrix = getMovementMatrix();
        if (matrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        }
        
        Transform3D tr = new Transform3D();
        tr.set(matrix);

        tr.transform(initTop_mm);
        tr.transform(initBottom_mm);

        // now we should have the location of the initial points, thus the
        // implant length with the scales and rotations
        
        Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm);
        Vector3d orientation = RxMathUtils.getDirectionVector(top, bottom);

        // The rotation turns the axis as last placed onto the axis through the current control
        // points. Composing it after the current matrix keeps any scale or spin already in it.
        Matrix4d rotMat =  RxMathUtils.getTransformMatrixFromDirections(initOrientation, orientation);

        Transform3D tempTransform = new Transform3D();
        // first, move the implant to origo (note, that the top is still locating in its original place
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);

        // back to right location
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);

        // Matrix4d.mul(a, b) stores a*b, so with column vectors toOrigo acts first, then rotMat,
        // then backToPos.
        Matrix4d implantTfx = new Matrix4d(toOrigo);
        implantTfx.mul(rotMat, implantTfx);
        implantTfx.mul(backToPos, implantTfx);
        
        Matrix4d movementMatrix = new Matrix4d();        
        // The previous movement matrix is applied before implantTfx, so the new matrix keeps the
        // old rotation and scale and then realigns them.
        movementMatrix.mul(implantTfx, matrix);
        
        // Slot 2 of the implant record holds the movement matrix. Abutment and sleeve receive the
        // same matrix so the parts stay rigidly together.
        m_Implant.setMatrix(movementMatrix, 2);
        
        if (m_Abutment != null) {
            m_Abutment.setMovementMatrix(movementMatrix);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(movementMatrix);
        }
        
        
        emptyAll2DCache();
        empty3DCache(false);
    }

    @Override
    public Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix) {

        // calculate the corresponding locations in screen pixel space
        // with origo in the upper midle
        Point3d top = null;
        Point3d bottom = null;
        if (useRotatedPoints) {
            LinkedList<Point3d> rotatedCtrlPoints = null;
            if (rotationMatrix.rotationSet()) {
                rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);
            }
            else {
                rotatedCtrlPoints = copy(m_CtrlPoints);
            }
            bottom = rotatedCtrlPoints.get(0);
            top = rotatedCtrlPoints.get(1);
        }
        else {
            bottom = new Point3d(m_CtrlPoints.get(0));
            top = new Point3d(m_CtrlPoints.get(1));
        }

        top.z = (rangeMax - top.z - 1);
        bottom.z = (rangeMax - bottom.z - 1);

        Point3d top_mm = new Point3d(top);
        top_mm.scale(m_PixelSize);

        // now we need to take matrix that contains scale and rotation (maybe
        // movement) applied by the renderer to put the model to right pose and size - cause the 3d model will be
        // calculated relative that
        Matrix4d rendMatrix = getMovementMatrix();
        Matrix4d matrix = null;
        if (rendMatrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        } else {
            matrix = new Matrix4d(rendMatrix);
        }
        
        

        // coordinates where the top and bottom points are at initially
        Point3d initTop_mm = new Point3d(0d, 0d, 0d);
        Point3d initBottom_mm = new Point3d(0d, m_Length, 0d);
        
        initBottom_mm.scale(m_PixelSize);

        matrix.transform(initTop_mm);
        matrix.transform(initBottom_mm);
        // we placed the points to the initial location - the rotation is now
        // ok - but the placing is not. We need to scale the top and bottom
        // points

        // now we should have the location of the initial points, thus the
        // implant length with the scales and rotations

        Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm);

        // first, move the implant to origo
        Transform3D tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);

        // back to right location
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);

        // then rotate - get the initrotation axis  now the initOrientation may have a modification due rotation
        // and based on that create a rotation around that inital orientation
        AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y,
                (float) initOrientation.z, (float) m_AxisRotation);
        tempTransform = new Transform3D();
        tempTransform.setRotation(rotationZ);
        Matrix4d rotZ = new Matrix4d();
        tempTransform.get(rotZ);
        Matrix4d implantRot = new Matrix4d();
        implantRot.setIdentity();
        // The implant is turned to the rotated control point axis only for rotated views.
        // Otherwise the movement matrix alone fixes the orientation.
        if(useRotatedPoints) {
            // rotate the implant to the desired orientation
            Vector3d implantOrientation = RxMathUtils.getDirectionVector(top, bottom);
            implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);
            // we get matrix that rotates the object to the direction of 
            // end (top), start (bottom)
        }
        
        Matrix4d implantTfx = new Matrix4d(toOrigo);
        implantTfx.mul(rotZ, implantTfx);
        implantTfx.mul(implantRot, implantTfx);
        implantTfx.mul(backToPos, implantTfx);

        // and finally apply the transform (so, we want to rotate the implant as given and then apply the render
        // transform
        implantTfx.mul(implantTfx, matrix);

        // scale with the pixel size - to get the resulting values relative the voxel volume
        implantTfx.m03 *= 1f / m_PixelSize;
        // Translation is converted from millimetres to voxels so the result is relative to the
        // voxel volume. Rotation and scale are left unchanged.
        implantTfx.m13 *= 1f / m_PixelSize;
        implantTfx.m23 *= 1f / m_PixelSize;
        
        if (isGenericCrown()) {
            double xsca = m_AxisScales[0];
            // Stored scales come from 3D space where y is up. The length scale in index 2 goes to
            // the model's y axis and the second diameter scale goes to z.
            double ysca = m_AxisScales[2];// the scales are from 3d space where y is up
            double zsca = m_AxisScales[1];
            Matrix4d scale = new Matrix4d();
            scale.m00 = xsca;
            scale.m11 = ysca;
            scale.m22 = zsca;
            scale.m33 = 1d;
            
            implantTfx.mul(implantTfx, scale);
        }
        if (m_RealisticGeneric) {
            // The generic mesh is stretched to this implant's size. For example, a 5 mm diameter
            // on a mesh of 4 mm gives 1.25 on x and z. The same scale is built in get3DShape.
            double[] dims = { m_DisplayDiam * m_PixelSize, m_Length * m_PixelSize, m_DisplayDiam * m_PixelSize };
            Matrix4d scale = new Matrix4d();
            scale.m00 = dims[0] / ResBase.GENERIC_IMPLANT_DIAM;
            scale.m11 = dims[1] / ResBase.GENERIC_IMPLANT_LENGTH;
            scale.m22 = dims[2] / ResBase.GENERIC_IMPLANT_DIAM;
            scale.m33 = 1d;

            implantTfx.mul(implantTfx, scale);
        }
        return implantTfx;
    }
    
    @Override
    public Matrix4d getMovementMatrix() {
        Matrix4d tfx = m_Implant.getMatrix(2);
        return tfx;
    }

    /**
     * If a implant model uses some resources that are not currently loaded, this method returns true. Otherwise this
     * returns false.
     * <p>
     * This can be safely ignored by most overlays.
     * 
     * @return boolean
     */
    @Override
    public boolean dataIsMissing() {
        // This call loads the voxel file when possible, so asking may itself fill m_VoxelData.
        updateVoxelFile(); // now updates the data file if checks there is a file available for such
        if (m_VoxelData == null) {
            return true;
        }
        return false;
    }

    @Override
    public void setImplantPlanModel(ImplantPlanModel planController) {
        this.m_PlanController = planController;
        if (m_Abutment != null) {
            m_Abutment.setImplantPlanModel(planController);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setImplantPlanModel(planController);
        }
    }

    /**
     * Makes sure that the voxel file is loaded to the memory
     */
    @Override
    public void updateVoxelFile() {
        int libId = getLibraryId();
        // Data is loaded when none is held or when the library id no longer matches the one the
        // data was loaded for.
        if (m_VoxelData == null || (m_CurrentLibId != libId)) {
            if (m_VoxelSource != null) {
                if (m_PlanController != null) {
                    if (m_RealisticGeneric) {
                        // no file loaded - read it from resources
                        byte[] bytes = m_PlanController.getGenericVoxBytes();
                        if (bytes != null) {
                            m_VoxelData = m_VoxelSource.load3DData(bytes);
                        }
                        else {
                            m_VoxelData = null;
                        }
                    }
                    else {
                        String stlFile = getSourceFile();
                        byte[] bytes = m_PlanController.getVoxBytes("geometries/implants/", stlFile);
                        if (bytes != null) {
                            m_VoxelData = m_VoxelSource.load3DData(bytes);
                        }
                        else {
                            m_VoxelData = null;
                        }
                        m_CurrentLibId = libId;
                    }
                }
                // Recomputed even when no bytes were found. For example, 0.25 mm pixels with a
                // voxeling scale of 10 and resolution 100 give 0.25 * 0.1 * 100 = 2.5.
                m_VoxelizingScale = (float) (m_PixelSize * (1d / m_VoxelSource.getVoxelingScale()) * m_VoxelSource
                        .getVoxelizingRes());
            }
        }
    }

    /**
     * Returns the color of the overlay
     * 
     * @return color Returns the color of the overlay
     */
    @Override
    public Color getColor() {
        return m_Color;
    }

    /**
     * Sets the color of the overlay
     * 
     * @param newColor
     *            Color to be used for overlay
     */
    @Override
    public void setColor(Color newColor) {
        // An equal colour returns early, so caches are not cleared needlessly.
        if (m_Color.equals(newColor)) {
            return;
        }
        m_Color = newColor;
        m_Implant.getImplant().setColor(m_Color.getRGB());
        update2DCache();
        empty3DCache(false);
    }

    public void setDataPosition(int position) {
        m_Implant.setDataPosition(position);
        // This builds the branch group if it does not exist yet.
        getBranchGroup().setDataPosition(position);
    }

    /**
     * Returns the data slice position where the overlay is originated from. This can be used purely for visual benefits
     * (e.g. overlay visible only in one place), or it can be used for real, if there is an 3D anchoring within the
     * data.
     * 
     * @return int the slice position of the overlay
     */
    @Override
    public int getDataPosition() {
        return m_Implant.getImplant().getDataPosition();
    }

    /**
     * Sets overlay visible or invisible
     * 
     * @param visible
     *            Boolean stating whether overlay should be visible or not
     */
    public void setVisibility(boolean visible) {
        m_Implant.getImplant().setVisibility(visible ? 2 : 1);
        update2DCache();
        // Only the main branch group is updated, and only if already built.
        if (m_BranchGroup != null) {
            m_BranchGroup.setVisible(visible);
        }
    }

    /**
     * Checks if overlay visible or invisible
     * 
     * @return visible true if visible
     */
    @Override
    public boolean isVisible() {
        return m_Implant.isVisible();
    }

    /**
     * Sets extension visible or invisible
     * 
     * @param show
     *            Boolean stating whether extension should be visible or not
     */
    public void showExtension(boolean show) {
        m_ShowExtension = show;
        update2DCache();

        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setExtensionVisible(show);
        }
    }

    /**
     * Checks if extension is visible
     * 
     * @return visible true if visible in DataView
     */
    @Override
    public boolean extensionVisible() {
        return m_ShowExtension;
    }

    /**
     * Sets safety area visible or invisible
     * 
     * @param show
     *            Boolean stating whether safety area should be visible or not
     */
    public void showSafetyArea(boolean show) {
        m_ShowSafetyArea = show;
        update2DCache();

        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setSafetyAreaVisible(show);
        }
    }

    /**
     * Checks if safety area is visible
     * 
     * @return visible true if visible in DataView
     */
    @Override
    public boolean safetyAreaVisible() {
        return m_ShowSafetyArea;
    }

    /**
     * Sets the length of extension cylinder where parameter value is given in millimeters
     * 
     * @param value
     *            value specifying the length of extension in millimeters
     */
    public void setExtensionLength_mm(double value) {
        m_ExtensionLength_mm = value;
    }

    /**
     * Sets the diameter of extension cylinder where parameter value is given in millimeters
     * 
     * @param value
     *            value specifying the diameter of extension in millimeters
     */
    public void setExtensionDiameter_mm(double value) {
        m_ExtensionDiam_mm = value;
    }

    /**
     * Sets the color of abutment
     * 
     * @param newColor
     *            Color value to be set as abutment color
     */
    public void setAbutmentColor(Color newColor) {
        if (m_Abutment != null) {
            m_Abutment.setColor(newColor);
            updateAbutmentCacheColors(newColor);
            empty3DCache(false);
        }
    }

    /**
     * Sets the color of sleeve
     * 
     * @param newColor
     *            Color value to be set as sleeve color
     */
    public void setSleeveColor(Color newColor) {
        if (m_Sleeve != null) {
            m_Sleeve.setColor(newColor);
            updateSleeveCacheColors(newColor);
            empty3DCache(false);
        }
    }

    /**
     * Set the running 'id' for the overlay, which is used in 2D calculations to uniquely identify different overlays.
     * 
     * @param id
     *            unique running id
     */
    public void setId(int id) {
        m_Implant.getImplant().setImplantID(id);
    }

    /**
     * Sets the name of the implant
     * 
     * @param name
     *            String to be used as name in GUI
     * @return boolean stating whether implant name was changed
     */
    public boolean setName(String name) {
        if (!m_Implant.getImplant().getName().equals(name)) {
            m_Implant.getImplant().setName(name);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the name of the overlay
     * 
     * @return name Name of the overlay
     */
    @Override
    public String getName() {
        return m_Implant.getImplant().getName();
    }

    /**
     * Returns the id of the overlay
     * 
     * @return int Id to identify the overlay
     */
    @Override
    public int getId() {
        return m_Implant.getImplant().getImplantID();
    }

    /**
     * Gets the overlay type
     * 
     * @return OverlayType
     */
    @Override
    public OverlayType getOverlayType() {
        return OverlayType.IMPLANT;
    }

    /**
     * Method for getting the unique id for the implant in the library
     * 
     * @return id of the implant in library, 0 if 3D model is used
     */
    @Override
    public int getLibraryId() {
        return m_Implant.getImplant().getImplantLibID();
    }

    /**
     * Method for getting the link to source data file
     * 
     * @return linkToFile
     */
    @Override
    public String getSourceFile() {
        return m_Implant.getImplant().getSourceFile();
    }

    /**
     * Match 3D model parameters to the library implant parameters
     * 
     * @param libModel
     *            Implant from library containing the parameters
     * @param sleeveLib
     *            Sleeve from library to attach, or null
     * @param toothNumber
     *            tooth number of the implant
     */
    public void match(CImplantLib libModel, CSleeveLib sleeveLib, int toothNumber) {

        m_CImplantLib = libModel;
        Implant implant = m_Implant.getImplant();
        
        if (m_Implant.isGenericCrown() == false) {
            implant.setToothNumber(toothNumber);
        }
        
        implant.setManufacturer(libModel.getManufacturer());
        implant.setProductLine(libModel.getProductLine());
        implant.setModel(libModel.getModel());
        implant.setImplantLength(libModel.getLength());

        implant.setCollarLength(libModel.getCollarLength());

        implant.setOcclusalDiam(libModel.getOcclusalDiameter());

        implant.setApicalDiam(libModel.getApicalDiameter());

        implant.setDisplayDiam(libModel.getDisplayDiameter());

        implant.setColor(libModel.getColor().getRGB());

        implant.setImplantLibID(libModel.getExternalId());

        implant.setSourceFile(libModel.getSourceFile());

        implant.setTotalLength(libModel.getTotalLength());
        
        implant.setCatalogLength(libModel.getCatalogLength());
        implant.setIntraOssLength(libModel.getIntraOsseousLength());
        implant.setIntraOssDiam(libModel.getIntraOsseousDiameter());
        implant.setPivotHeight(libModel.getPivotHeight());
        implant.setExtensionAngle(libModel.getExtensionAngle());
        implant.setPlatformDiam(libModel.getPlatformDiameter());
        implant.setCatalogDiam(libModel.getCatalogDiameter());
        
        implant.setImplantType(libModel.getImplantType());
        implant.setDrillTipLength(libModel.getDrillTipLength());

        // Library values are in millimetres and become voxels.
        m_Length = libModel.getLength() / m_PixelSize;
        m_DisplayDiam = libModel.getDisplayDiameter() / m_PixelSize;
        m_Color = libModel.getColor();

        // First, fit to surveyed occlusal point
        Vector3d downVec = RxMathUtils.getDirectionVector(m_CtrlPoints.get(0), m_CtrlPoints.get(1));

        downVec.scale(m_Length * m_AxisScales[2]);

        Point3d newCtrlPnt = new Point3d(m_CtrlPoints.get(0));

        newCtrlPnt.add(downVec);

        setCtrlPnts(m_CtrlPoints.get(0), newCtrlPnt);
        // From here on the model uses the library source file instead of the generic mesh.
        m_RealisticGeneric = false;
        
        try {
            updateVoxelFile();
        }
        catch (Exception e) {
        }
        setAbutmentPnts();

        double od = 0d;
        if (m_Implant.getImplant() != null) {
            od = m_Implant.getImplant().getDrillTipLength();
        }
        
        if (m_Sleeve != null) {
            // When no sleeve library is given, an attached sleeve is removed.
            if (sleeveLib == null) {
                deleteSleeve();
            }
            else {
                // The first valid step for catalog length plus drill tip sets the sleeve's offset
                // and drill key height.
                Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets(m_Implant.getCatalogLength()+m_Implant.getDrillTipLength(), true);
                if (!offsets.isEmpty()) {
                    double implantOffset = offsets.get(0).getOffset();
                    double drillKeyHeight = offsets.get(0).getDrillKeyHeight();
                    LinkedList<Point3d> sleevePnts = getSleeveCtrls(sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight);
                    m_Sleeve.match(sleeveLib, sleevePnts.get(0), sleevePnts.get(1));
                    m_Sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, true);
                    m_Sleeve.setSleeveAttributes(sleeveLib.getSleeveAttributes());
                    setImplantPlanModel(m_PlanController);
                }
            }
        }
        else if(sleeveLib != null) {
            Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets(m_Implant.getCatalogLength()+m_Implant.getDrillTipLength(), true);
            if (!offsets.isEmpty()) {
                double implantOffset = offsets.get(0).getOffset();
                double drillKeyHeight = offsets.get(0).getDrillKeyHeight();
                LinkedList<Point3d> sleevePnts = getSleeveCtrls(sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight);
                SleeveModel sleeve = new SleeveModel(sleeveLib, sleevePnts.get(0), sleevePnts.get(1), m_PixelSize);
                sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, true);
                setImplantPlanModel(m_PlanController);
                sleeve.setId(OverlayPlanModel.getNewId());
                sleeve.setDataDimensions(m_XSize, m_YSize, m_ZSize);
                setSleeve(sleeve);
            }
        }
        empty3DCache(true);
        emptyAll2DCache();
        
        calculateSafetyDimensions();
    }

    public boolean setLowerSleeveOffset() {
        if (m_Sleeve != null) {
            // True only when the sleeve accepted a lower offset. The sleeve points are then
            // rebuilt from it.
            if (m_Sleeve.setLowerImplantOffset()) {
                LinkedList<Point3d> sleevePnts = getSleeveCtrls(m_Sleeve.getTotalHeight(), m_Sleeve.getImplantOffset(), m_Sleeve.getDrillKeyHeight());
                m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
                empty3DCache(false);
                emptyAll2DCache();
                return true;
            }
        }
        return false;
    }

    public boolean setUpperSleeveOffset() {
        if (m_Sleeve != null) {
            if (m_Sleeve.setUpperImplantOffset()) {
                m_Sleeve.getImplantOffset();
                LinkedList<Point3d> sleevePnts = getSleeveCtrls(m_Sleeve.getTotalHeight(), m_Sleeve.getImplantOffset(), m_Sleeve.getDrillKeyHeight());
                m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
                empty3DCache(false);
                emptyAll2DCache();
                return true;
            }
        }
        return false;
    }
    
    public void setImplantSleeveOffsets(Vector<ValidSleeveStep> offsets) {
        if (m_Sleeve != null) {
            
            double od = 0d;
            if (m_Implant.getImplant() != null) {
                od = m_Implant.getImplant().getDrillTipLength();
            }

            m_Sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, false);
        }
    }

    public void setImplantSleeveAttributes(LinkedList<SleeveLibAttr> attribs) {
        if (m_Sleeve != null) {
            m_Sleeve.setSleeveAttributes(attribs);
        }
    }
    
    public void matchAbutment(CAbutmentLib libModel) {
        if (m_Abutment != null) {
            m_Abutment.setGenerated(false);
            m_Abutment.initVoxelSource();
            m_Abutment.match(libModel);
            m_Abutment.updateVoxelFile();
            m_Implant.setAbutment(m_Abutment.getAbutment());
            emptyRealisticShape2DCache();
            empty3DCache(true);
            setAbutmentPnts();
        }
    }

    public void matchAbutment(Abutment abutment, CubeOrientation orientation) {
        if (m_Abutment != null) {
            // abutment type 2 = generated abutment
            m_Abutment.setGenerated(abutment.getAbutmentType() == 2);
            m_Abutment.initVoxelSource();
            m_Abutment.match(abutment, orientation);
            m_Abutment.updateVoxelFile();
            m_Implant.setAbutment(m_Abutment.getAbutment());
            emptyRealisticShape2DCache();
            empty3DCache(true);
            setAbutmentPnts();
        }
    }

    public void updateCSleeveLib(CSleeveLib slib) {
        if (slib != null) {
            if (m_Sleeve != null) {
                m_Sleeve.setCSleeveLib(slib);
            }
            if (m_CImplantLib != null) {
                // Offsets come from this model's library entry, so without one only the sleeve's
                // library is updated.
                Vector<ValidSleeveStep> offsets = slib.getValidOffsets(m_CImplantLib.getCatalogLength()+m_CImplantLib.getDrillTipLength(), true);
                setImplantSleeveOffsets(offsets);
                setImplantSleeveAttributes(slib.getSleeveAttributes());
            }
        }
    }
    
    /**
     * Update an abutment to match implant parameters
     * 
     * @param abut
     *            abutment containing the parameters
     */
    public void updateAbutment(Abutment abut) {
        if ((m_Abutment != null) && (abut != null)) {
            m_Abutment.update(abut);
            m_Implant.setAbutment(m_Abutment.getAbutment()); // must update the datamodel, also
            emptyRealisticShape2DCache();
            empty3DCache(false);
            setAbutmentPnts();
        }
    }

    public void updateSleeve(CSleeve sleeve) {
        if ((m_Sleeve != null) && (sleeve != null)) {
            m_Sleeve.update(sleeve);
            m_Implant.setSleeve(m_Sleeve.getSleeve()); // must update the datamodel, also
            emptyRealisticShape2DCache();
            empty3DCache(true);
        }
    }

    public void deleteAbutment() {
        if (m_Abutment != null) {
            m_Implant.deleteAbutment();
            m_Abutment = null;
            empty3DCache(false);
            emptyAll2DCache();
        }
    }

    public void deleteSleeve() {
        if (m_Sleeve != null) {
            m_Implant.deleteSleeve();
            m_Sleeve = null;
            empty3DCache(false);
            emptyAll2DCache();
        }
    }

    public void update(Implant imp, CubeOrientation orientation) {
        Implant implant = m_Implant.getImplant();
        implant.setManufacturer(imp.getManufacturer());
        implant.setProductLine(imp.getProductLine());
        implant.setModel(imp.getModel());
        implant.setName(imp.getName());
        implant.setImplantLength(imp.getImplantLength());
        implant.setCollarLength(imp.getCollarLength());
        implant.setOcclusalDiam(imp.getOcclusalDiam());
        implant.setApicalDiam(imp.getApicalDiam());
        implant.setDisplayDiam(imp.getDisplayDiam());
        implant.setColor(imp.getColor());
        implant.setSourceFile(imp.getSourceFile());
        implant.setImplantLibID(imp.getImplantLibID());
        m_Length = imp.getImplantLength() / m_PixelSize;
        m_DisplayDiam = imp.getDisplayDiam() / m_PixelSize;
        m_Color = new Color(imp.getColor());

        // First, fit to surveyed occlusal point
        Vector3d downVec = RxMathUtils.getDirectionVector(m_CtrlPoints.get(0), m_CtrlPoints.get(1));

        downVec.scale(m_Length * m_AxisScales[2]);

        Point3d newCtrlPnt = new Point3d(m_CtrlPoints.get(0));

        newCtrlPnt.add(downVec);

        setCtrlPnts(m_CtrlPoints.get(0), newCtrlPnt);

        // A generic mesh must be rebuilt at the new size.
        if (m_RealisticGeneric) {
            m_Shape3D = null;
        }
        empty3DCache(true);
        emptyAll2DCache();
        calculateSafetyDimensions();
    }

    @Override
    public boolean isRealistic() {
        if (m_Implant.getImplant().getSourceFile() != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isGenerated() {
        return false;
    }

    @Override
    public boolean isGenericCrown() {
        if (m_Implant.isGenericCrown()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean isRealisticGeneric() {
        return m_RealisticGeneric;
    }
    
    @Override
    public boolean isImplant() {
        if (isGenericCrown() == false) {
            return true;
        }
        return false;
    }

    @Override
    public double getCylinderDiameter() {
        return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
    }

    /**
     * Method for getting the implant model
     * 
     * @return model
     */
    public String getModel() {
        return m_Implant.getImplant().getModel();
    }

    /**
     * Method for getting the implant product line
     * 
     * @return productLine
     */
    @Override
    public String getProductLine() {
        return m_Implant.getImplant().getProductLine();
    }

    /**
     * Method for getting the manufacturer of the implant
     * 
     * @return manufacturer
     */
    @Override
    public String getManufacturer() {
        return m_Implant.getImplant().getManufacturer();
    }

    /**
     * Method for getting the occlusal diameter of the implant in millimeters
     * 
     * @return occlusalDiam
     */
    public double getOcclusalDiameter_mm() {
        return m_Implant.getImplant().getOcclusalDiam();
    }

    /**
     * Method for getting the apical diameter of the implant in millimeters
     * 
     * @return apicalDiam
     */
    public double getApicalDiameter_mm() {
        return m_Implant.getImplant().getApicalDiam();
    }

    /**
     * Method for getting the display diameter of the implant in millimeters
     * 
     * @return displayDiam
     */
    @Override
    public double getDisplayDiameter_mm() {
        
        double diam = m_Implant.getImplant().getDisplayDiam();
        // A non-positive display diameter falls back to the occlusal diameter.
        if (diam > 0) {
            return diam;
        }
        
        diam = m_Implant.getImplant().getOcclusalDiam();
        return diam;
    }

    /**
     * Method for getting the length of the implant in millimeters
     * 
     * @return lenght
     */
    @Override
    public double getlength_mm() {
        return m_Implant.getImplant().getImplantLength();
    }

    /**
     * Method for getting the collar length of the implant in millimeters
     * 
     * @return lenght
     */
    public double getCollarLength_mm() {
        return m_Implant.getImplant().getCollarLength();
    }

    /**
     * Method for getting the extension length of the implant in millimetres
     * 
     * @return length
     */
    public double getExtensionLength_mm() {
        return m_ExtensionLength_mm;
    }

    /**
     * Method for getting the extension diameter of the implant in millimetres
     * 
     * @return diam
     */
    public double getExtensionDiameter_mm() {
        return m_ExtensionDiam_mm;
    }

    @Override
    public double getCentricViewWidth() {
        // Six display diameters wide. For example, 4 mm at 0.2 mm pixels gives 120 voxels.
        double width = (6d * (getDisplayDiameter_mm() / m_PixelSize));
        return width;
    }

    @Override
    public double getCentricViewHeight() {
        // Three times the insertion depth in voxels.
        return 3d * getInsertionDepth();
    }

    /**
     * Only half of the given value is kept before the drill tip length is added, unlike
     * setNerveSafetyDistance_mm, which keeps all of it. For example, 6 with a 1 mm drill tip gives
     * 4 mm. The 2D safety shapes are then dropped so they are rebuilt at the new size.
     */
    public void setImplantSafetyDistance_mm(double value) {
        m_ImplantSafetyDistance_mm = value * 0.5;
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        emptyImplantSafetyAreaCache();
        calculateImplantSafetyDimensions();
    }

    /**
     * Method for changing the distance between the implant tip and the starting point of the nerve safety area
     * 
     * @param value
     *            new distance
     */
    public void setNerveSafetyDistance_mm(double value) {
        m_NerveSafetyDistance_mm = value;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;
        emptyNerveSafetyAreaCache();
        calculateNerveSafetyDimensions();
    }
    
    /**
     * Method for getting the length of the implant safety area in millimetres, including the drill tip length
     * 
     * @return length
     */
    public double getSafetyAreaLength_mm() {
        // The reported length adds the drill tip on top of the stored area length.
        return m_ImplantSafetyAreaLength_mm+m_DrillTipLength_mm;
    }

    /**
     * Method for getting the diameter of the implant safety area in millimetres. Measured from implant tip.
     * 
     * @return diam
     */
    public double getSafetyAreaDiameter_mm() {
        return m_ImplantSafetyAreaDiameter_mm;
    }

    /**
     * Method for getting the distance between the implant tip and the starting point of the implant safety area in
     * millimetres
     * 
     * @return value
     */
    public double getImplantSafetyDistance_mm() {
        return m_ImplantSafetyDistance_mm;
    }

    /**
     * Clears the cache where information of collision is stored
     */
    public void emptyImplantCollisionCache() {
        m_CollideWithImplant.removeAllElements();
        m_ImplantCollisionDetected = false;
    }

    /**
     * Clears the cache where information of collision is stored
     */
    public void emptyNerveCollisionCache() {
        m_CollideWithNerve.removeAllElements();
        m_NerveCollisionDetected = false;
    }

    /**
     * Checks whether this implant collides with some other implant
     * 
     * @param model
     *            ImplantModel to check the collision with
     * @return collide Boolean stating whether model collide this or not
     */
    public boolean collideWithImplant(ImplantModel model) {
        // Crowns are never tested for collision
        if ((!isGenericCrown() && !model.isGenericCrown()) == false) {
            return false;
        }
        
        // Check if ids are equal
        if (model.getId() == getId()) {
            return false;
        }

        // Check if test has been alraedy made with the same pair
        if (m_CollideWithImplant.contains(model.getId())) {
            return true;
        }

        return calculateImplantCollision(model);
    }

    /**
     * Checks whether this implant collides with some nerve its nerve safety area
     * 
     * @param model
     *            SplineModel to check the collision with
     * @return collide Boolean stating whether model collide this or not
     */
    public boolean collideWithNerve(SplineModel model) {
        if (isGenericCrown()) {
            return false;
        }

        // Check if test has been already made with the same pair
        if (m_CollideWithNerve.contains(model.getId())) {
            return true;
        }

        return calculateNerveCollision(model);
    }

    /**
     * Marks a collision with the implant with id provided as parameter.
     * 
     * @param id
     *            Id of the colliding implant
     */
    public void setCollideWithImplant(int id) {
        if (!m_CollideWithImplant.contains(id)) {
            m_CollideWithImplant.add(new Integer(id));
            m_ImplantCollisionDetected = true;
            update2DCache();
        }
    }

    /**
     * Marks a collision with the nerve with id provided as parameter.
     * 
     * @param id
     *            Id of the colliding nerve
     */
    public void setCollideWithNerve(int id) {
        if (!m_CollideWithNerve.contains(id)) {
            m_CollideWithNerve.add(new Integer(id));
            m_NerveCollisionDetected = true;
            update2DCache();
        }
    }

    /**
     * Checks whether this implant detects collision with some other implant
     * 
     * @return isDetected Boolean stating whether collision has been detected or not
     */
    public boolean isImplantCollisionDetected() {
        return m_ImplantCollisionDetected;
    }

    /**
     * Checks whether this implant detects collision with some nerve
     * 
     * @return isDetected Boolean stating whether collision has been detected or not
     */
    public boolean isNerveCollisionDetected() {
        return m_NerveCollisionDetected;
    }

    /**
     * Test the collision between implants according to safety area dimensions
     * <p>
     * Calculates the intersection between two two cylinders
     * 
     * @return boolean Boolean stating whether collision exists or not
     */
    private boolean calculateImplantCollision(ImplantModel model) {
      
        if (model == null) {
            return false;
        }

        double safetyRadius = 0.5d * m_ImplantSafetyAreaDiameter_mm / m_PixelSize;
        // Now, get the safety areas upper and lower points
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        // The safety cylinder runs from the occlusal point down to the safety distance below the
        // apex.
        Point3d directionVecDown = calculateDirectionVec(ctrl1, ctrl2);
        Point3d lowerSafetyPnt = calculateExtentedPoint(ctrl2, directionVecDown, m_ImplantSafetyDistance_mm
                / m_PixelSize);

        LinkedList<Point3d> ctrlPnts = model.getCtrlPoints();

        // Create points and radius for other cylinder surface
        double safetyRadius2 = 0.5d * model.getSafetyAreaDiameter_mm() / m_PixelSize;
        Point3d ctrl21 = new Point3d(ctrlPnts.get(0));
        Point3d ctrl22 = new Point3d(ctrlPnts.get(1));
        Point3d directionVecDown2 = calculateDirectionVec(ctrl21, ctrl22);
        Point3d lowerSafetyPnt2 = calculateExtentedPoint(ctrl22, directionVecDown2, m_ImplantSafetyDistance_mm
                / m_PixelSize);

        // Calculate the collision for cylinders
        boolean cylindersCollide = RxMathUtils.testCylinderToCylinderCollision(ctrl1, lowerSafetyPnt, safetyRadius,
                ctrl21, lowerSafetyPnt2, safetyRadius2, m_ImplantSafetyDistance_mm / m_PixelSize);

        if (cylindersCollide) {
            // Now, set collision both these implants
            setCollideWithImplant(model.getId());
            model.setCollideWithImplant(getId());
            return true;
        }

        // Now, update 2D cache for both implants (if collision exists the providing method will do both this instance
        // as well as the comparison model)
        update2DCache();
        model.update2DCache();
        return false;
    }

    /**
     * Test the collision with nerve model according to safety area dimensions
     * <p>
     * Calculates the intersection between cylinder and ellipse
     * 
     * @return boolean Boolean stating whether collision exists or not
     */
    private boolean calculateNerveCollision(SplineModel model) {
        if (model == null) {
            return false;
        }
        // Now, get the safety areas upper and lower points
        double safetyRadius = 0.5d * m_NerveSafetyAreaDiameter_mm / m_PixelSize;
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        Point3d directionVecDown = calculateDirectionVec(ctrl1, ctrl2);
        Point3d lowerSafetyPnt = calculateExtentedPoint(ctrl2, directionVecDown, m_NerveSafetyDistance_mm
                / m_PixelSize);

        double nerveRadius = 0.5d * model.getDiameter_mm() / m_PixelSize;

        // Check if cylinder to nerve collision occurs
        boolean cylinderToNerveCollision;
        // A nerve without control points never collides.
        if (model.getCtrlPoints().isEmpty()) {
            cylinderToNerveCollision = false;
        }
        else {
            cylinderToNerveCollision = RxMathUtils.testCylinderToObjectCollision(ctrl1, lowerSafetyPnt,
                    safetyRadius, nerveRadius, model.getSplineAsPoints(null), m_NerveSafetyDistance_mm / m_PixelSize);
        }

        // If collision detected, return true
        if (cylinderToNerveCollision) {
            // Now, set collision both these models
            setCollideWithNerve(model.getId());
            // The nerve also records this implant's id.
            model.setCollideWith(getId());
            return true;
        }

        // Update 2D caches for this implant
        update2DCache();
        return false;
    }

    /**
     * Copys a list of points to another list
     * 
     * @param points
     *            to copy
     * @return cpoints
     */
    @Override
    public LinkedList<Point3d> copy(LinkedList<Point3d> points) {
        // Deep copy, so changes to the result never reach the stored points.
        LinkedList<Point3d> cpoints = new LinkedList<Point3d>();

        for (Point3d p : points) {
            cpoints.add(new Point3d(p.x, p.y, p.z));
        }
        return cpoints;
    }

    /**
     * Sets the implant object to use.
     * <p>
     * Please note, that current implant model and object should correspond always each other. In case the contents of
     * the implant object are changed, model must be made aware of these changes.
     * 
     * @param cimplant
     *            implant object to associate to current model
     */
    public void setImplant(CImplant cimplant) {
        m_Implant = cimplant;
    }

    /**
     * Returns the implant object to use.
     * <p>
     * Please note, that current implant model and object should correspond always each other. In case the contents of
     * the implant object are changed, model must be made aware of these changes.
     * 
     * @return implant model
     */
    @Override
    public CImplant getImplant() {
        return m_Implant;
    }

    @Override
    public double[] getAxisScales() {
        return m_AxisScales;
    }

    public void scale(int dx, int dy, boolean grows, RxVector3 unitW, RxVector3 unitH, CubeOrientation orientation) {
       
        // A drag of zero on both axes changes nothing and returns at once.
        if (dx == 0 && dy == 0) {
            return;
        }
        

        int maxZ = orientation.getSize(CubeOrientation.DIR_Z);
        
        LinkedList<Point3d> rotatedCtrlPoints = null;
        if (orientation.rotationSet()) {
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        }
        else {
            rotatedCtrlPoints = copy(m_CtrlPoints);
        }
        Point3d bottom = rotatedCtrlPoints.get(0);
        Point3d top = rotatedCtrlPoints.get(1);
        
        RxLogWriter.LOG.debug("top.z " + top.z + " bottom.z " + bottom.z);
        
        top.z = (maxZ - top.z - 1);
        bottom.z = (maxZ - bottom.z - 1);
        
        double[] noScales = { 1d, 1d, 1d };
        // Unit scales are used here so the transform only carries position and spin. The drag
        // vector is then expressed in the implant's own axes.
        Matrix4d implantTfx = orientation.getImplantInWorldTfx2(top, bottom, m_AxisRotation, noScales);
        
        implantTfx.invert();
        Matrix4d cubeRotationTfx = orientation.getRotationInWorldTfx4x4();
        implantTfx.mul(implantTfx, cubeRotationTfx);
        
        RxLogWriter.LOG.debug("\nMATRIX\n" + implantTfx.toString());
        // now multiply with transpose of the implant matrix
        implantTfx.invert();

        // bring 2d vectors into rotated 3d space -> calculate new scaling values as difference
        RxVector3 uw = unitW.scale(dx);
        RxVector3 uh = unitH.scale(dy);

        RxVector3 scaleVec = uw.add(uh);
        RxLogWriter.LOG.debug("scaleVec before rot: " + scaleVec.toString());
        // normalize unitW and unitH
        uw = uw.scale(1d / uw.len());
        uh = uh.scale(1d / uh.len());
        
        RxVector3 rotScaVec = new RxVector3();
        rotScaVec.x = implantTfx.m00*scaleVec.x + implantTfx.m01*scaleVec.y + implantTfx.m02*scaleVec.z;
        rotScaVec.y = implantTfx.m10*scaleVec.x + implantTfx.m11*scaleVec.y + implantTfx.m12*scaleVec.z;
        rotScaVec.z = implantTfx.m20*scaleVec.x + implantTfx.m21*scaleVec.y + implantTfx.m22*scaleVec.z;
        
        RxLogWriter.LOG.debug("scaleVec rot: " + rotScaVec.toString());
        
        // A drag of d voxels changes a scale by 2d divided by the unscaled size. For example, a 20
        // voxel diameter and a 5 voxel drag add 0.5.
        double diamPortion = 2d / m_DisplayDiam;
        double lenPortion = 2d / m_Length;

        double nx = grows ? m_AxisScales[0] + diamPortion * Math.abs(rotScaVec.x) : m_AxisScales[0] - diamPortion * Math.abs(rotScaVec.x);

        double ny = grows ? m_AxisScales[1] + diamPortion * Math.abs(rotScaVec.y) : m_AxisScales[1] - diamPortion * Math.abs(rotScaVec.y);

        double nz = grows ? m_AxisScales[2] + lenPortion * Math.abs(rotScaVec.z) : m_AxisScales[2] - lenPortion * Math.abs(rotScaVec.z);

        RxLogWriter.LOG.debug("dx " + dx + " dy " + dy
                + " rotScaVec " + rotScaVec.toString() + "\nunitW " + unitW.toString() + " unitH " + unitH.toString() + "\n nx " + nx + " ny " + ny
                + " nz " + nz + " m_AxisRotation " + (m_AxisRotation*57.29577951308232));

        // prohibit to too tiny or large implants - result in funny visualisations
        if (nx < 0.4d) {
            nx = 0.4d;
        }
        else if (nx > 5d) {
            nx = 5d;
        }

        if (ny < 0.4d) {
            ny = 0.4d;
        }
        else if (ny > 5d) {
            ny = 5d;
        }

        if (nz < 0.4d) {
            nz = 0.4d;
        }
        else if (nz > 5d) {
            nz = 5d;
        }

        // Finally, set the scales
        m_AxisScales[0] = nx;
        m_AxisScales[1] = ny;

        // take into account that in the implant, the z is equivalent to the length
        if (m_AxisScales[2] != nz) {
            // modify the control points based to the selected scaling ratio
            // then we want to increase/decrease the halfNewDist
            float halfNewDist = (float) (0.5 * m_Length * nz);

            // form a vector to the points
            Point3d middlePnt = new Point3d();
            // These are the live stored points and are changed in place. setCtrlPnts below then
            // stores copies.
            top = m_CtrlPoints.get(0);
            bottom = m_CtrlPoints.get(1);

            Vector3f axisOrient = new Vector3f((float) (bottom.x - top.x), (float) (bottom.y - top.y), (float) (bottom.z - top.z));

            // find the mid point
            middlePnt.interpolate(top, bottom, 0.5d);
            // then normalize and scale
            axisOrient.normalize();
            axisOrient.scale(halfNewDist);
            // and add to position (instead of direction
            bottom.x = middlePnt.x + axisOrient.x;
            bottom.y = middlePnt.y + axisOrient.y;
            bottom.z = middlePnt.z + axisOrient.z;
            axisOrient.normalize();

            axisOrient.negate();
            axisOrient.scale(halfNewDist);
            top.x = middlePnt.x + axisOrient.x;
            top.y = middlePnt.y + axisOrient.y;
            top.z = middlePnt.z + axisOrient.z;

            m_AxisScales[2] = nz;

            setCtrlPnts(top, bottom);
            empty3DCache(false);
        }
        else {
            // empty all shapes / caches
            empty3DCache(false);
            emptyAll2DCache();
        }

        // The scales are written back to the implant record so they are kept with it.
        m_Implant.getImplant().setScaleX(m_AxisScales[0]);
        m_Implant.getImplant().setScaleY(m_AxisScales[1]);
        m_Implant.getImplant().setScaleZ(m_AxisScales[2]);
    }

    @Override
    protected void getImplantLimitsForSplinePosition(RxVector3[] position, Matrix4d IvInWorld,
            double impVoxScaleToWorldScale, int rangeMax, double[] min, double[] max) {
        
        // form rotation matrix from the vectors to the Matrix4d
        RxVector3 xVec = position[1];
        xVec = xVec.sub(position[0]);
        // normalize
        xVec = xVec.scale(1d / xVec.len());
        // The z components are negated and the origin z is flipped below to match the 3D
        // convention where z points up.
        xVec.z = -xVec.z;
        RxVector3 yVec = position[2];
        yVec = yVec.sub(position[0]);
        // normalize
        yVec = yVec.scale(1d / yVec.len());
        yVec.z = -yVec.z;

        // and find z vector
        RxVector3 zVec = RxVector3.crossProduct(xVec, yVec);

        // and rotate the model to that plane direction
        Matrix4d firstPntMatrix = new Matrix4d();
        firstPntMatrix.setIdentity();

        firstPntMatrix.m00 = xVec.x;
        firstPntMatrix.m10 = xVec.y;
        firstPntMatrix.m20 = xVec.z;
        firstPntMatrix.m01 = yVec.x;
        firstPntMatrix.m11 = yVec.y;
        firstPntMatrix.m21 = yVec.z;
        firstPntMatrix.m02 = zVec.x;
        firstPntMatrix.m12 = zVec.y;
        firstPntMatrix.m22 = zVec.z;
        
        // move to position
        firstPntMatrix.m03 = position[0].x;
        firstPntMatrix.m13 = position[0].y;
        // take into account the different origo positions in 2d and 3d space (z)
        firstPntMatrix.m23 = (rangeMax - position[0].z - 1);

        // The inverse of the spline frame times IvInWorld gives the implant voxel grid in that
        // frame's coordinates.
        firstPntMatrix.invert();
        firstPntMatrix.mul(firstPntMatrix, IvInWorld);
        
        calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, min, max);
    }

    @Override
    protected void calculatePanoramicBoundingBox(double voxScaleToWorldScale, Matrix4d OvInReference, double[] minB, double[] maxB) {
       
        Transform3D implantInReferenceTfx = new Transform3D();
        implantInReferenceTfx.set(OvInReference);

        int voxSizeX = m_VoxelSource.getSizeX();
        int voxSizeY = m_VoxelSource.getSizeY();
        int voxSizeZ = m_VoxelSource.getSizeZ();

        // calculate the corner points of the voxel file in panorama space
        Point3d bb000 = new Point3d((double) 0, (double) 0, (double) 0);
        Point3d bb001 = new Point3d((double) 0, (double) 0, (double) voxSizeZ * voxScaleToWorldScale);
        Point3d bb010 = new Point3d((double) 0, (double) voxSizeY * voxScaleToWorldScale, (double) 0);
        Point3d bb011 = new Point3d((double) 0, (double) voxSizeY * voxScaleToWorldScale, (double) voxSizeZ
                * voxScaleToWorldScale);
        Point3d bb100 = new Point3d((double) voxSizeX * voxScaleToWorldScale, (double) 0, (double) 0);
        Point3d bb101 = new Point3d((double) voxSizeX * voxScaleToWorldScale, (double) 0, (double) voxSizeZ
                * voxScaleToWorldScale);
        Point3d bb110 = new Point3d((double) voxSizeX * voxScaleToWorldScale, (double) voxSizeY * voxScaleToWorldScale,
                (double) 0);
        Point3d bb111 = new Point3d((double) voxSizeX * voxScaleToWorldScale, (double) voxSizeY * voxScaleToWorldScale,
                (double) voxSizeZ * voxScaleToWorldScale);

        Point3d[] points = { bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111 };

        for (int i = 0; i < points.length; i++) {
            implantInReferenceTfx.transform(points[i]);
        }

        for (int i = 0; i < 3; i++) {
            minB[i] = 9999999d;
            maxB[i] = 0d;
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i].x < minB[0]) {
                minB[0] = points[i].x;
            }
            if (points[i].y < minB[1]) {
                minB[1] = points[i].y;
            }
            if (points[i].z < minB[2]) {
                minB[2] = points[i].z;
            }
            if (points[i].x > maxB[0]) {
                maxB[0] = points[i].x;
            }
            if (points[i].y > maxB[1]) {
                maxB[1] = points[i].y;
            }
            if (points[i].z > maxB[2]) {
                maxB[2] = points[i].z;
            }
        }
    }

    @Override
    protected void calculateBoundingBox(double impVoxScaleToWorldScale, Matrix4d AInIv, double[] minB, double[] maxB) {
        
        Matrix4d IvInA = new Matrix4d(AInIv);
        IvInA.invert();
        Transform3D implantInAxialTfx = new Transform3D();
        implantInAxialTfx.set(IvInA);

        // The eight corners of the implant's voxel grid, scaled to world units, are mapped into
        // the target space. Their axis-aligned extent is the bounding box.
        int impVoxSizeX = m_VoxelSource.getSizeX();
        int impVoxSizeY = m_VoxelSource.getSizeY();
        int impVoxSizeZ = m_VoxelSource.getSizeZ();

        Point3d bb000 = new Point3d((double) 0, (double) 0, (double) 0);
        Point3d bb001 = new Point3d((double) 0, (double) 0, (double) impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb010 = new Point3d((double) 0, (double) impVoxSizeY * impVoxScaleToWorldScale, (double) 0);
        Point3d bb011 = new Point3d((double) 0, (double) impVoxSizeY * impVoxScaleToWorldScale, (double) impVoxSizeZ
                * impVoxScaleToWorldScale);
        Point3d bb100 = new Point3d((double) impVoxSizeX * impVoxScaleToWorldScale, (double) 0, (double) 0);
        Point3d bb101 = new Point3d((double) impVoxSizeX * impVoxScaleToWorldScale, (double) 0, (double) impVoxSizeZ
                * impVoxScaleToWorldScale);
        Point3d bb110 = new Point3d((double) impVoxSizeX * impVoxScaleToWorldScale, (double) impVoxSizeY
                * impVoxScaleToWorldScale, (double) 0);
        Point3d bb111 = new Point3d((double) impVoxSizeX * impVoxScaleToWorldScale, (double) impVoxSizeY
                * impVoxScaleToWorldScale, (double) impVoxSizeZ * impVoxScaleToWorldScale);

        Point3d[] points = { bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111 };

        for (int i = 0; i < points.length; i++) {
            implantInAxialTfx.transform(points[i]);
        }

        for (int i = 0; i < 3; i++) {
            minB[i] = 9999999d;
            maxB[i] = 0d;
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i].x < minB[0]) {
                minB[0] = points[i].x;
            }
            if (points[i].y < minB[1]) {
                minB[1] = points[i].y;
            }
            if (points[i].z < minB[2]) {
                minB[2] = points[i].z;
            }
            if (points[i].x > maxB[0]) {
                maxB[0] = points[i].x;
            }
            if (points[i].y > maxB[1]) {
                maxB[1] = points[i].y;
            }
            if (points[i].z > maxB[2]) {
                maxB[2] = points[i].z;
            }
        }
    }

    /**
     * Method used to save imported dimensions to the implant. Sets the diameters and length of the implant from the
     * given values.
     * 
     * @param dims
     *            imported dimensions (x, y, length)
     */
    public void setIOImportDimensions(double[] dims) {
        double length = dims[2];
        // The larger of the two imported widths becomes every diameter. dims[2] is the length in
        // millimetres.
        double diam = Math.max(dims[0], dims[1]);

        m_Implant.getImplant().setApicalDiam(diam);
        m_Implant.getImplant().setOcclusalDiam(diam);
        m_Implant.getImplant().setDisplayDiam(diam);
        m_Implant.getImplant().setImplantLength(length);

        m_Length = length / m_PixelSize;
        m_DisplayDiam = diam / m_PixelSize;
    }

    /**
     * Method for finding out if this implant was imported and has a user chosen rotation adjustment
     * 
     * @return t/f
     */
    public boolean hasIOImportAdjustements() {
        Matrix3d importRotation = getIOImportRotation();
        Matrix3d identityMatrix = new Matrix3d();
        identityMatrix.setIdentity();
        // Only the rotation counts as an adjustment. A translation alone returns false.
        if (importRotation.equals(identityMatrix) == false) {
            return true;
        }
        return false;
    }

    /**
     * Method for getting the user adjusted translation for the IOimported implant
     * 
     * @return translation vector
     */
    public Vector3d getIOImportTranslation() {
        String v = m_Implant.getStringAttrib(2);
        Vector3d trans = new Vector3d();
        if (v != null) {
            // Values are ';'-separated and parsed with '.' as decimal point. A missing attribute
            // gives zeros, and a malformed one throws NumberFormatException or
            // ArrayIndexOutOfBoundsException.
            String[] v1a = v.split(";");
            trans.x = Double.parseDouble(v1a[0]);
            trans.y = Double.parseDouble(v1a[1]);
            trans.z = Double.parseDouble(v1a[2]);
        }
        return trans;
    }

    /**
     * Method for getting the user adjusted rotation for the IOimported implant
     * 
     * @return Rotation matrix
     */
    public Matrix3d getIOImportRotation() {
        Matrix3d rot = new Matrix3d();
        rot.setIdentity();
        String m = m_Implant.getStringAttrib(3);
        if (m != null) {
            String[] v1a = m.split(";");
            rot.m00 = Double.parseDouble(v1a[0]);
            rot.m01 = Double.parseDouble(v1a[1]);
            rot.m02 = Double.parseDouble(v1a[2]);
            rot.m10 = Double.parseDouble(v1a[3]);
            rot.m11 = Double.parseDouble(v1a[4]);
            rot.m12 = Double.parseDouble(v1a[5]);
            rot.m20 = Double.parseDouble(v1a[6]);
            rot.m21 = Double.parseDouble(v1a[7]);
            rot.m22 = Double.parseDouble(v1a[8]);
        }
        return rot;
    }

    /**
     * Method for getting the automatically calculated translation for the IOimported implant
     * 
     * @return translation vector
     */
    public double[] getIOImportAutoTranslation() {
        double autoTrans[] = new double[3];
        String v1 = m_Implant.getStringAttrib(4);
        if (v1 != null) {
            String[] v1a = v1.split(";");
            autoTrans[0] = Double.parseDouble(v1a[0]);
            autoTrans[1] = Double.parseDouble(v1a[1]);
            autoTrans[2] = Double.parseDouble(v1a[2]);
        }
        return autoTrans;
    }

    /**
     * Method for getting the automatically calculated rotation for the IOimported implant
     * 
     * @return rotation values
     */
    public double[] getIOImportAutoRotation() {
        double autoRot[] = new double[3];
        String v2 = m_Implant.getStringAttrib(5);
        if (v2 != null) {
            String[] v2a = v2.split(";");
            autoRot[0] = Double.parseDouble(v2a[0]);
            autoRot[1] = Double.parseDouble(v2a[1]);
            autoRot[2] = Double.parseDouble(v2a[2]);
        }
        return autoRot;
    }

    /**
     * Method for getting the automatically calculated rotation center for the IOimported implant
     * 
     * @return rotation center
     */
    public double[] getIOImportAutoRotationCenter() {
        double autoRotCenter[] = new double[3];
        String v3 = m_Implant.getStringAttrib(6);
        if (v3 != null) {
            String[] v3a = v3.split(";");
            autoRotCenter[0] = Double.parseDouble(v3a[0]);
            autoRotCenter[1] = Double.parseDouble(v3a[1]);
            autoRotCenter[2] = Double.parseDouble(v3a[2]);
        }
        return autoRotCenter;
    }

    public boolean isAddedLaterComparedTo(ImplantModel model) {
        int thisDate = m_Implant.getImplant().getUpdatedDate();
        int date = model.getImplant().getImplant().getUpdatedDate();
        int thisId = this.getId();
        int id = model.getId();
        // Equal dates, including two unsent records, fall back to comparing ids. Equal ids give
        // false.
        if (thisDate == date) {
            if (thisDate == 0) {
                // ids created in client
                if (thisId > id) {
                    return true;
                }
                return false;
            }
            if (thisId > id) {
                return true;
            }
            return false;
        }
        // An unsent record counts as later than a sent one. Two sent records are ordered by id,
        // not by date.
        if (thisDate == 0) {
            // this implant has not been uploaded yet
            return true;
        }
        else if (date == 0) {
            // the "model" has not yet been uploaded
            return false;
        }
        // both already uploaded
        if (thisId > id) {
            return true;
        }
        return false;
    }

    @Override
    public Shape3DCalculationCache getShape3DCalcCache() {
        return m_Shape3DCalcCache;
    }

    @Override
    public void flushSTLRendCache() {
        // After this call getShape3DCalcCache returns null.
        m_Shape3DCalcCache = null;
    }

    public Shape3D getAbutmentShape() {
        return null;
    }

    @Override
    public IVoxelSource getVoxelSource() {
        return m_VoxelSource;
    }

    protected double calculateSafetyAreaLength(double ctrlDist, double safetyDistance) {
        // Calculate safety area length from implant length and
        // safetyDistance 
        double safetyLength = 0d;
        // With a positive intra-osseous length, the area length ignores ctrlDist and is (intraOss
        // + distance) / pixel. For example, (10 + 4) / 0.2 = 70 voxels. A non-positive value falls
        // back to the control point distance plus the distance in voxels.
        if (isRealistic()) {
            // If implant is real, use implant length from implant model
            // Check if implant has realistic implant length
            safetyLength = m_Implant.getImplant().getIntraOssLength();
            if (safetyLength > 0d) {
                safetyLength = (safetyLength + safetyDistance) / m_PixelSize;
            }
            else {
                // Otherwise, use available length
                safetyLength = ctrlDist + safetyDistance / m_PixelSize;
            }
        }
        else {
            // Implant is considered generated, so use given length
            safetyLength = ctrlDist + safetyDistance / m_PixelSize;
        }
        return safetyLength;
    }

    protected double calculateSafetyAreaDiameter(double displayDiam, double safetyDistance) {
        double safetyDiam;
        // Calculate safety area size from implant display diameter and measure
        // from implant tip
        if (isRealistic()) {
            // Implant is real, get realistic diameter if present
            safetyDiam = m_Implant.getImplant().getIntraOssDiam() / m_PixelSize;
            if (safetyDiam <= 0d) {
                // If no diameter was present in user file, then use normal
                // display diameter
                safetyDiam = displayDiam;
            }

            // Multiply the measured distance by 2 and add to diameter
            safetyDiam += 2d * safetyDistance / m_PixelSize;
        }
        else {
            // Implant is generated, add measure to displayDiam
            safetyDiam = displayDiam + 2d * safetyDistance / m_PixelSize;
        }
        return safetyDiam;
    }

    @Override
    protected Point3d calculateExtentedPoint(Point3d fromPnt, Point3d toDirection, double extendAmount) {
        // Calculate the point using contro point and direction vector
        Point3d extendedPnt = new Point3d(toDirection);
        // Returns fromPnt + extendAmount * toDirection. The amount is in voxels.
        extendedPnt.scaleAdd(extendAmount, fromPnt);

        // Return the calculated point
        return extendedPnt;
    }

    @Override
    protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt) {
        Point3d directionVec = new Point3d();
        directionVec.sub(toPnt, fromPnt);
        double ctrlDist = toPnt.distance(fromPnt);
        // If both points coincide, ctrlDist is 0 and every component becomes NaN.
        directionVec.scale(1d / ctrlDist);
        return directionVec;
    }
    
    public String getDimensionsString() {
        String str;
        // Type 0 records and crowns show display diameter by length. Other types show catalog
        // values.
        if (m_Implant.getImplant().getImplantType() == 0 || m_IsCrown) {
            str = m_ValueFormat.format(getDisplayDiameter_mm()) + " x " + m_ValueFormat.format(getlength_mm());
        }
        else {
            str = m_ValueFormat.format(m_Implant.getCatalogDiameter()) + " x " + m_ValueFormat.format(m_Implant.getCatalogLength());
        }
        return str;
    }

    public void setGenerated(boolean isGeneratedAbutment) {
        //Implant is never generated
    }

    protected void emptyExtensionCache() {
        // Only the extension shape is stripped from each cached projection, so the next request
        // rebuilds just that part.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeExtensionShape();
            }
        }
    }

    protected void emptyImplantSafetyAreaCache() {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeImplantSafetyShape();
            }
        }
    }

    protected void emptyNerveSafetyAreaCache() {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeNerveSafetyShape();
            }
        }
    }

    @Override
    protected void update2DCache() {
        // Flags and colours are changed in place without recalculating geometry. Crowns skip the
        // extension, safety and collision flags.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.setColor(m_Color);

                if (!m_IsCrown) {
                    imp.showExtension(m_ShowExtension);
                    imp.showImplantSafetyArea(m_ShowSafetyArea);
                    imp.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
                }
                imp.setVisible(isVisible());
            }
        }
    }

    protected void showNerveSafetyArea(boolean show) {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (!m_IsCrown) {
                    imp.showNerveSafetyArea(show);
                }
            }
        }
    }

    protected void updateAbutmentCacheColors(Color newColor) {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (imp.hasAbutment()) {
                    ((ImplantGroup2D) imp).setAbutmentColor(newColor);
                }
            }
        }
    }

    protected void updateSleeveCacheColors(Color newColor) {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (imp.hasSleeve()) {
                    ((ImplantGroup2D) imp).setSleeveColor(newColor);
                }
            }
        }
    }

    @Override
    public void empty3DCache(boolean removeShape) {
        // The crown's 3D cache is cleared with this one, since it is drawn inside this model's
        // group.
        super.empty3DCache(removeShape);
        if (m_Crown != null) {
            m_Crown.empty3DCache(removeShape);
        }
    }

    public String toStringShort() {
        String s0 = String.format(
                "RealLengthMM: %.2f,  RealLength: %.2f, DisplayDiamMM: %.2f, CylinderlDiam: %.2f,",
                getRealLength_mm(), getRealLength(), getDisplayDiameter_mm(), getCylinderDiameter());
        String s1 = String.format(" DimensionsString: %s ", getDimensionsString());
        String s2 = getImplant().toStringShort();
        String s3 = "(SleeveModel is null)";
        SleeveModel sm = getSleeveModel();
        if (sm != null) {
            s3 = sm.toStringShort();
        }
        String s5 = String.format("ImplantModel: %s, %s, \n\t Implant: %s \n\t %s ", s0, s1, s2, s3);

        return s5;
    }

    public String dumpColorInfo(boolean print) {
        String s = "ImplantModel m_Color: " + m_Color;

        if (m_Implant.getImplant() != null) {
            s +=  ", Implant.Implant.color: " + m_Implant.getImplant().getColor();
        }
        if (m_CImplantLib != null) {
            s +=  ", m_CImplantLib.color: " + m_CImplantLib.getColor();
        }
        if (m_Sleeve != null) {
            s +=  ", SleeveModel.color: " + m_Sleeve.getColor();
            if (m_Sleeve.getSleeve() != null) {
                s +=  ", CSleeve.color: " + m_Sleeve.getSleeve().getColor();
            }
            if (m_Sleeve.getCSleeveLib() != null) {
                s +=  ", CSleeveLib.color: " + m_Sleeve.getCSleeveLib().getColor();
            }
        }
        if (print) {
            RxLogWriter.LOG.debug("ImplantModel m_Color: " + m_Color + " m_Implant.Implant.color: " + m_Implant.getImplant().getColor()
                    + " m_CImplantLib.color: " + (m_CImplantLib != null ? m_CImplantLib.getColor() : null));

        }
        return s;
    }

    @Override
    public void segmentTransformChanged(CBoneSegment segment) {
        updateSurgeryTransform(segment);
    }

    @Override
    public ISegmentChangeListener.SegmentListenerType getListenerType() {
        return ISegmentChangeListener.SegmentListenerType.Other;
    }

    @Override
    public int getSurfaceModelDataPosition() {
        return 0;
    }
    
    public boolean hasActiveSleeve() {
        // sleeve status 3 and 5 are not active
        return m_Implant != null && m_Implant.getSleeve() != null && (m_Implant.getSleeve().getStatus() != 3 && 
                                                                        m_Implant.getSleeve().getStatus() != 5);
    }

}
