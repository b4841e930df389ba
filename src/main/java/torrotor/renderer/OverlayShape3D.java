/*
 * Builds the Java 3D shapes that draw one overlay model over volume data: a body (the model's own
 * shape or a generated cylinder), an axis line, optional extension and safety-area cylinders, and
 * two small gray control cylinders. Each full constructor reads the model's first two control
 * points in pixels, flips their z against maxZ, and converts lengths to mm with the pixel size. It
 * builds the geometry along a local axis and then calls setOrientation, which fills m_Transform
 * from the model's movement matrix, the requested top point and the axis rotation. Callers fetch
 * the shapes and both transforms through getters, and most query methods pass straight through to
 * the model.
 */
package torrotor.renderer;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SleeveModel;
import torrotor.implant.SurfaceOverlayModel;

import sellemex.tools.RxMeshTools;

/**
 * The constructors attach no geometry to this node itself; the drawable parts are the separate
 * Shape3D fields handed out by the getters.
 */
public class OverlayShape3D extends Shape3D{
    /**
     * Placement of the overlay in mm space, written only by setOrientation and returned as the
     * live object by getImplantTfx, so changes by a caller show up here.
     */
    Transform3D                 m_Transform             = new Transform3D();
    /**
     * Uniform scale of dataDimension / pixelSize, set at the end of the constructors; for example
     * 1.0 / 0.25 gives a factor of 4.
     */
    Transform3D                 m_GeometryTfx           = new Transform3D();
    GeometryArray               implantGeom;
    Shape3D                     m_Shape;
    Shape3D                     m_Line;
    Shape3D                     m_Extension;
    Shape3D                     m_SafetyArea;
    
    /**
     * Both control cylinders stay null unless a constructor calls one of the create*ControlShapes
     * methods, which the abutment and shape-plus-color constructors do not.
     */
    Shape3D                     m_UpperCtrl;
    Shape3D                     m_LowerCtrl;
    
    Color3f                     m_Color3f;
    Color                       m_Color; 
    private double              m_PixelSize;  
    /**
     * Both radii are in mm: half the model's display diameter times the pixel size, so 16 px at
     * 0.25 mm per pixel gives 2.0 mm.
     */
    private float		m_OcclusalRadius;
    private float		m_ApicalRadius;
    private double              m_DataDim;
    /**
     * Last axis rotation applied. It starts at 0, so a model whose rotation is 0 is not flagged as
     * changed on the first setOrientation call.
     */
    private double              m_AxisRotation;
    /**
     * Per-axis scales copied from the model at construction; the crown and sleeve scale matrices
     * read index 2 for y and index 1 for z.
     */
    private double[]            m_AxisScales; 
    /**
     * Used to flip control-point z: with maxZ 200, a point at z 50 becomes (200 - 50) - 1 = 149.
     */
    private int                 m_MaxZ;
    
    /**
     * Total length of the inclination line, which is centred on the body's axis.
     */
    private double              m_LineLength            = 40; // in mm
    
    public static final double dPI_2 = Math.PI/2;   
    private double              m_SafetyAreaDiameter; // in mm
    private double              m_ExtensionDiameter; // in mm
    private double              m_ExtensionLength; // in mm
    
    OverlayModel                m_OverlayModel;
    /**
     * Built only for generic crowns and sleeves, with diagonal scales[0], scales[2], scales[1];
     * null for every other model.
     */
    Matrix4d                    m_ScaleMatrix           = null;
    
    /**
     * Implant constructor; the model must supply at least two control points, because get(1) fails
     * otherwise.
     */
    public OverlayShape3D(ImplantModel model,double pixelSize, double dataDimension, int maxZ){
        m_OverlayModel = model;
        Shape3D implantShape = model.get3DShape();
        
        m_DataDim = dataDimension;
        m_AxisScales = model.getAxisScales();
        m_MaxZ = maxZ;
        LinkedList<Point3d> mCtrls = model.getCtrlPoints();
        // Control point 0 becomes the bottom and point 1 the top; both are flipped in z before any
        // length is measured.
        Point3d p1 = mCtrls.get(0);
        Point3d p2 = mCtrls.get(1);
        Point3d top = new Point3d(p2.x, p2.y, (m_MaxZ - p2.z) - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, (m_MaxZ - p1.z) - 1);
        m_PixelSize = pixelSize;
        float dispDiam = (float)model.getCylinderDiameter();
        m_OcclusalRadius = dispDiam/2*(float)m_PixelSize;
        m_ApicalRadius = dispDiam/2*(float)m_PixelSize;
        
        m_Color = model.getColor();
        m_Color3f = new Color3f(model.getColor());
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setColor(0, m_Color3f);
        line.setColor(1, m_Color3f);
        
        Point3d top_mm = new Point3d();
        // For example, ends 40 px apart at 0.25 mm per pixel give a 10 mm body, built from the
        // origin up the local y axis.
        double length = top.distance(bottom) * m_PixelSize; // length of the cylinder in mm
        Point3f topCenter = new Point3f(0, (float) length, 0);
        Point3f botCenter = new Point3f(0, 0, 0);
        
        m_ExtensionDiameter = model.getExtensionDiameter_mm();
        m_ExtensionLength = model.getExtensionLength_mm();
        m_SafetyAreaDiameter = model.getSafetyAreaDiameter_mm();
        
        // A supplied 3D shape is used as is; only without one is a cylinder generated from the
        // pixel-derived radius.
        if (implantShape != null )	// implant stl shape available
                m_Shape = implantShape;
        else
                m_Shape = RxMeshTools.createCylinderShape(topCenter, botCenter, m_OcclusalRadius, 2);
        
        
        // The appearance is applied to a supplied shape as well, so the model's color replaces
        // whatever appearance that shape carried.
        m_Shape.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
        
        // get scaling matrix
        if ( model.isGenericCrown() ){
            // The scale matrix reads index 2 for y and index 1 for z, which is the same ordering
            // setOrientation uses for crowns.
            final double xsca = m_AxisScales[0];
            final double ysca = m_AxisScales[2];
            final double zsca = m_AxisScales[1];	
            m_ScaleMatrix = new Matrix4d();
            m_ScaleMatrix.m00 = xsca;
            m_ScaleMatrix.m11 = ysca;
            m_ScaleMatrix.m22 = zsca;
            m_ScaleMatrix.m33 = 1.0;
        }
        
        // create start/end control shapes,
        // for crowns only when they are not grouped
        if ( !model.isGenericCrown() || !model.isGrouped() )
            createImplantControlShapes(getControlPointDistance());

        // add extension 
        if( model.canHaveExtension() ){
            // The extension runs from the top of the body (y = length) up to length plus the
            // extension length, with a radius of half its diameter.
            Point3f upperExtensionCenter = new Point3f(0, (float) (m_ExtensionLength + length), 0);	
            m_Extension = RxMeshTools.createCylinderShape(upperExtensionCenter, topCenter, (float) (0.5 * m_ExtensionDiameter), 2);
            m_Extension.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
        }
        
        // add safety area
        if ( model.canHaveSafetyArea() ){
            // The safety cylinder spans y from -safetyDistance to safetyLength - safetyDistance; a
            // 12 mm length with a 2 mm distance gives -2 to 10. botCenter is changed only after
            // the body and extension have used it.
            Point3f upperSafetyCenter = new Point3f(0, (float) (model.getSafetyAreaLength_mm() - model.getImplantSafetyDistance_mm()), 0);
            botCenter.y = (float) -model.getImplantSafetyDistance_mm(); 

            m_SafetyArea = RxMeshTools.createCylinderShape(upperSafetyCenter, botCenter, (float) (0.5 * m_SafetyAreaDiameter), 2);
            // Java 3D capability bits can only be set before a node is live or compiled, so they
            // are set here before callers attach the shape.
            m_SafetyArea.setCapability(12);
            m_SafetyArea.setCapability(13);
            m_SafetyArea.setCapability(19);
            m_SafetyArea.setAppearance(RxMeshTools.createImplantAppearance(m_Color, true));
        }
        
        // set the shape to correct orientation
        setOrientation(top, bottom, model);
        
        // calculate inclination line
        double len = top.distance(bottom) * m_PixelSize;
        // The line's ends sit diff beyond each end of the body: a 10 mm body gives diff 15, so the
        // line runs from y 25 to -15 (40 mm). A 50 mm body gives diff -5, so the line runs from 45
        // to 5 and ends inside the body.
        double diff = (m_LineLength - len)/2;
        double[] coords = {0,len+diff,0, 0,-diff,0};
        line.setCoordinates(0, coords);
        m_Line = new Shape3D(line, RxMeshTools.createImplantAppearance(m_Color, false));

        m_GeometryTfx.setScale(m_DataDim/m_PixelSize);

    }
    
    /**
     * Abutment constructor: it follows the implant path but builds no scale matrix, no control
     * cylinders and no safety area.
     */
    public OverlayShape3D(AbutmentModel model, double pixelSize, double dataDimension, int maxZ) {
        m_OverlayModel = model;
        Shape3D implantShape = model.get3DShape();
        
        m_DataDim = dataDimension;
        m_AxisScales = model.getAxisScales();
        m_MaxZ = maxZ;
        LinkedList<Point3d> mCtrls = model.getCtrlPoints();
        Point3d p1 = mCtrls.get(0);
        Point3d p2 = mCtrls.get(1);
        Point3d top = new Point3d(p2.x, p2.y, (m_MaxZ - p2.z) - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, (m_MaxZ - p1.z) - 1);
        m_PixelSize = pixelSize;
        float dispDiam = (float)model.getCylinderDiameter();
        m_OcclusalRadius = dispDiam/2*(float)m_PixelSize;
        m_ApicalRadius = dispDiam/2*(float)m_PixelSize;
        
        m_Color = model.getColor();
        m_Color3f = new Color3f(model.getColor());
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setColor(0, m_Color3f);
        line.setColor(1, m_Color3f);
        
        Point3d top_mm = new Point3d();
        double length = top.distance(bottom) * m_PixelSize; // length of the cylinder in mm
        Point3f topCenter = new Point3f(0, (float) length, 0);
        Point3f botCenter = new Point3f(0, 0, 0);
                
        if (implantShape != null )	// implant stl shape available
                m_Shape = implantShape;
        else
                m_Shape = RxMeshTools.createCylinderShape(topCenter, botCenter, m_OcclusalRadius, 2);
        
        
        m_Shape.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
                
        // add extension 
        if( model.canHaveExtension() ){
            Point3f upperExtensionCenter = new Point3f(0, (float) (m_ExtensionLength + length), 0);	
            m_Extension = RxMeshTools.createCylinderShape(upperExtensionCenter, topCenter, (float) (0.5 * m_ExtensionDiameter), 2);
            m_Extension.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
        }
        
        // set the shape to correct orientation
        setOrientation(top, bottom, model);
        
        // calculate inclination line
        double len = top.distance(bottom) * m_PixelSize;
        double diff = (m_LineLength - len)/2;
        double[] coords = {0,len+diff,0, 0,-diff,0};
        line.setCoordinates(0, coords);
        m_Line = new Shape3D(line, RxMeshTools.createImplantAppearance(m_Color, false));

        m_GeometryTfx.setScale(m_DataDim/m_PixelSize);
        
    }
    
    /**
     * Sleeve constructor: the scale matrix and the control cylinders are always built here, with
     * no crown or grouping check; no safety area is made.
     */
    public OverlayShape3D(SleeveModel model, double pixelSize, double dataDimension, int maxZ) {
        m_OverlayModel = model;
        Shape3D implantShape = model.get3DShape();
        
        m_DataDim = dataDimension;
        m_AxisScales = model.getAxisScales();
        m_MaxZ = maxZ;
        LinkedList<Point3d> mCtrls = model.getCtrlPoints();
        Point3d p1 = mCtrls.get(0);
        Point3d p2 = mCtrls.get(1);
        Point3d top = new Point3d(p2.x, p2.y, (m_MaxZ - p2.z) - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, (m_MaxZ - p1.z) - 1);
        m_PixelSize = pixelSize;
        float dispDiam = (float)model.getCylinderDiameter();
        m_OcclusalRadius = dispDiam/2*(float)m_PixelSize;
        m_ApicalRadius = dispDiam/2*(float)m_PixelSize;
        
        m_Color = model.getColor();
        m_Color3f = new Color3f(model.getColor());
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setColor(0, m_Color3f);
        line.setColor(1, m_Color3f);
        
        Point3d top_mm = new Point3d();
        double length = top.distance(bottom) * m_PixelSize; // length of the cylinder in mm
        Point3f topCenter = new Point3f(0, (float) length, 0);
        Point3f botCenter = new Point3f(0, 0, 0);
                
        if (implantShape != null )	// implant stl shape available
                m_Shape = implantShape;
        else
                m_Shape = RxMeshTools.createCylinderShape(topCenter, botCenter, m_OcclusalRadius, 2);
        
        
        m_Shape.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
        
        // get scaling matrix
        final double xsca = m_AxisScales[0];
        final double ysca = m_AxisScales[2];
        final double zsca = m_AxisScales[1];	
        m_ScaleMatrix = new Matrix4d();
        m_ScaleMatrix.m00 = xsca;
        m_ScaleMatrix.m11 = ysca;
        m_ScaleMatrix.m22 = zsca;
        m_ScaleMatrix.m33 = 1.0;
        
        // create start/end control shapes
        createImplantControlShapes(getControlPointDistance());

        // add extension 
        if( model.canHaveExtension() ){
            Point3f upperExtensionCenter = new Point3f(0, (float) (m_ExtensionLength + length), 0);	
            m_Extension = RxMeshTools.createCylinderShape(upperExtensionCenter, topCenter, (float) (0.5 * m_ExtensionDiameter), 2);
            m_Extension.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
        }
        
        // set the shape to correct orientation
        setOrientation(top, bottom, model);
        
        // calculate inclination line
        double len = top.distance(bottom) * m_PixelSize;
        double diff = (m_LineLength - len)/2;
        double[] coords = {0,len+diff,0, 0,-diff,0};
        line.setCoordinates(0, coords);
        m_Line = new Shape3D(line, RxMeshTools.createImplantAppearance(m_Color, false));

        m_GeometryTfx.setScale(m_DataDim/m_PixelSize);
        
    }
    

    
    /**
     * Creates a surface overlay from an existing shape and color.
     */
     public OverlayShape3D( SurfaceOverlayModel model, Shape3D shape, Color color, double pixelSize, double dataDimension ){
        // Wraps an existing shape: it reads no control points, builds no line, control or
        // extension shapes, and never calls setOrientation, so m_Transform stays the identity a
        // new Transform3D starts as. m_Shape stays null if shape is null.
        m_OverlayModel = model;
                        
        m_DataDim = dataDimension;
        m_PixelSize = pixelSize;
        
        m_AxisScales = model.getAxisScales(); 
        
        m_Color = color;                        
        m_Color3f = new Color3f(m_Color);
        
        // implant stl file
        if (shape != null )
                m_Shape = shape;
              
        m_GeometryTfx.setScale(m_DataDim/m_PixelSize);
        
    }
    
    /**
     * Surface-overlay constructor: its fallback cylinder runs along z, from the origin to (0, 0,
     * length), which matches the surface branch of setOrientation, where the axis is the z extent
     * of the bounds. No appearance is set on m_Shape here.
     */
    public OverlayShape3D(SurfaceOverlayModel model, double pixelSize, double dataDimension, int maxZ){
        m_OverlayModel = model;
        Shape3D implantShape = model.get3DShape();
                
        m_DataDim = dataDimension;
        m_AxisScales = model.getAxisScales(); 
        m_MaxZ = maxZ;
        LinkedList<Point3d> mCtrls = model.getCtrlPoints();                
        Point3d p1 = mCtrls.get(0);
        Point3d p2 = mCtrls.get(1);
        Point3d top = new Point3d(p2.x, p2.y, (m_MaxZ - p2.z) - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, (m_MaxZ - p1.z) - 1);
        m_PixelSize = pixelSize;
        float dispDiam = (float)model.getCylinderDiameter();
        float m_OcclusalRadius = dispDiam/2*(float)m_PixelSize;
        m_ApicalRadius = dispDiam/2*(float)m_PixelSize;
        
        m_Color = model.getColor();
        m_Color3f = new Color3f(model.getColor());
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setColor(0, m_Color3f);
        line.setColor(1, m_Color3f);

        double length = top.distance(bottom) * m_PixelSize; // length of the cylinder in mm
        Point3f topCenter = new Point3f(0,0, (float) length);
        Point3f botCenter = new Point3f(0, 0, 0);
        
        // implant stl file
        if (implantShape != null )
                m_Shape = implantShape;
        else
                m_Shape = RxMeshTools.createCylinderShape(topCenter, botCenter, m_OcclusalRadius, 3);
        
        // create start/end control shapes at the ends of the shape's bounding box
        createSurfaceOverlayControlShapes();
        
        // set the shape to correct orientation
        setOrientation(top, bottom, model);
        
        // calculate inclination line
        double len = top.distance(bottom) * m_PixelSize;
        double diff = (m_LineLength - len)/2;
        double[] coords = {0,len+diff,0, 0,-diff,0};
        line.setCoordinates(0, coords);
        m_Line = new Shape3D(line, RxMeshTools.createImplantAppearance(m_Color, false));

        m_GeometryTfx.setScale(m_DataDim/m_PixelSize);

    }
    
    // ------------------------------------------------------------------------------------
    // creates small cylinders at the bottom and at the control point distance
    // along the y axis of the implant
    private void createImplantControlShapes(double ctrlDistance){
        double xsca = m_AxisScales[0];
        double ysca = m_AxisScales[1];
        double zsca = m_AxisScales[2];
        
        // get scale matrix
        Matrix4d scale = new Matrix4d();
        scale.m00 = 1 / xsca;
        scale.m11 = 1 / ysca;
        scale.m22 = 1 / zsca;
        scale.m33 = 1.0;
        
        Point3d topCenter = new Point3d(0, ctrlDistance, 0);
        Point3d botCenter = new Point3d(0, 0, 0);
        Point3f topCenter1 = new Point3f(topCenter);
        Point3f topCenter2 = new Point3f(topCenter);
        Point3f botCenter1 = new Point3f(botCenter);
        Point3f botCenter2 = new Point3f(botCenter);
        // Each control cylinder is 0.7 mm long and centred on its point; with ctrlDistance 8 the
        // upper one spans y 8.35 to 7.65 and the lower one 0.35 to -0.35.
        final float additionalLength = 0.35f;
        topCenter1.y += additionalLength;
        topCenter2.y -= additionalLength;
        botCenter1.y += additionalLength;
        botCenter2.y -= additionalLength;
        final float controlRadius = 0.6f;
        
        // build the shapes from cylinder coordinates with generated normals
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        Point3f[] m_Coords = RxMeshTools.createCylinderCoordinates(topCenter1, topCenter2, controlRadius, 2);

        gi.setCoordinates(m_Coords);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        GeometryArray result = gi.getGeometryArray();

        m_UpperCtrl = new Shape3D(result);                
        m_UpperCtrl.setAppearance(RxMeshTools.createImplantAppearance(Color.GRAY, false));	// upper cylinder
        
        // A fresh GeometryInfo and NormalGenerator are made for the lower cylinder instead of
        // reusing the upper one's.
        gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        m_Coords = RxMeshTools.createCylinderCoordinates(botCenter1, botCenter2, controlRadius, 2);
        gi.setCoordinates(m_Coords);
        ng = new NormalGenerator();
        ng.generateNormals(gi);	
        result = gi.getGeometryArray();
        
        m_LowerCtrl = new Shape3D(result);
        m_LowerCtrl.setAppearance(RxMeshTools.createImplantAppearance(Color.GRAY, false));     // lower cylinder
            	
    }
    
    /**
     * Puts a 0.6 mm long control cylinder at the x/y centre of the shape's bounding box at each z
     * end; for bounds z -5 to 15, they span -5.3 to -4.7 and 14.7 to 15.3.
     */
    private void createSurfaceOverlayControlShapes(){
        BoundingBox bb = new BoundingBox(m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);

        double xDim = upper.x - lower.x;                
        double yDim = upper.y - lower.y;
        double zDim = upper.z - lower.z;
        
        // "top" takes the lower z and "bottom" the upper z, the same ends setOrientation's surface
        // branch uses as the axis start and end.
        Point3d topCenter = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z);
        Point3d botCenter = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z);
        
        Point3f topCenter1 = new Point3f(topCenter);
        Point3f topCenter2 = new Point3f(topCenter);
        Point3f botCenter1 = new Point3f(botCenter);
        Point3f botCenter2 = new Point3f(botCenter);
        final float additionalLength = 0.3f;
        topCenter1.z += additionalLength;
        topCenter2.z -= additionalLength;
        botCenter1.z += additionalLength;
        botCenter2.z -= additionalLength;

        final float controlRadius = 0.6f;		
        m_UpperCtrl = RxMeshTools.createCylinderShape(topCenter1, topCenter2, controlRadius, 3 );		
        m_UpperCtrl.setAppearance(RxMeshTools.createImplantAppearance(Color.GRAY, false));	// upper cylinder

        m_LowerCtrl = RxMeshTools.createCylinderShape(botCenter1, botCenter2, controlRadius, 3 );
        m_LowerCtrl.setAppearance(RxMeshTools.createImplantAppearance(Color.GRAY, false));     // lower cylinder		
    }
    
    /**
     * Only the model's movement matrix is updated; m_Transform changes only when setOrientation is
     * called again and reads that matrix.
     */
    public void updateOverlayMatrix(Matrix4d matrix){
        m_OverlayModel.updateMovementMatrix(matrix);
    }
    
    public Shape3D getImplantShape3D(){
        return m_Shape;
    }
    
    public Shape3D getUpperCtrlShape3D(){
        return m_UpperCtrl;
    }
    
    public Shape3D getLowerCtrlShape3D(){
        return m_LowerCtrl;
    }
    
    public Shape3D getLineShape3D(){
        return m_Line;
    }
    
    public Shape3D getExtensionShape3D(){
        return m_Extension;
    }
    
    public Shape3D getSafetyAreaShape3D(){
        return m_SafetyArea;
    }
    
    public Transform3D getImplantTfx(){
        return m_Transform;
    }
    
    public Transform3D getGeometryTfx(){
        return m_GeometryTfx;
    }

    public OverlayModel getOverlayModel() {
        return m_OverlayModel;
    }
    
    
    // -------------------------------------------------------------------------------
    // sets the transformation of the shape from the model's movement matrix,
    // the given axis end points (in pixels) and the model's axis rotation
    // -------------------------------------------------------------------------------
    public void setOrientation(Point3d top, Point3d bottom, OverlayModel model)
    {
            // The change flag only matters in the surface branch, where it can stop the early
            // return.
            boolean axisRotationChanged = false;

            if (m_AxisRotation != model.getAxisRotation()) {
                    m_AxisRotation = model.getAxisRotation();
                    axisRotationChanged = true;
            }

            // shapes built along the y axis
            if ( !model.isDentalModel() && !model.isSegmentedTooth() && !model.isSurgiGuide() && !model.isImportedCrown() ){

                // Set the requested matrix to the implant		
                Matrix4d matrix = model.getMovementMatrix(); 
                // A model with no movement matrix is treated as having the identity.
                if ( matrix == null ){
                    matrix = new Matrix4d();
                    matrix.setIdentity();
                }
                // m_Transform temporarily holds just the movement matrix, so the local axis ends
                // can be mapped through it below.
                m_Transform.set(matrix);

                Point3d top_mm = new Point3d(top);
                top_mm.scale(m_PixelSize);

                Point3d bottom_mm = new Point3d(bottom);
                bottom_mm.scale(m_PixelSize);

                // Only the length between top and bottom is used here; the direction from top to
                // bottom does not tilt the shape, which keeps the movement matrix's orientation.
                double d1 = top_mm.distance(bottom_mm);		// axis length in mm
                Point3d initTop_mm = new Point3d(0, 0, 0);
                Point3d initBottom_mm = new Point3d(0, d1, 0);
                m_Transform.transform(initTop_mm); // axial coordinates must include previous transformations
                m_Transform.transform(initBottom_mm);

                Vector3d initOrientation = new Vector3d();       

                // Unit direction of the moved local y axis, the axis of the spin. If top and
                // bottom coincide, d1 is 0 and normalize leaves NaN components.
                initOrientation.sub(initBottom_mm, initTop_mm);
                initOrientation.normalize();


                // translate the transformed top to origo
                Transform3D tempTransform = new Transform3D();         
                tempTransform = new Transform3D();		
                // Moves the mapped local origin to the world origin so the rotation turns about
                // the shape's own axis.
                tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

                Matrix4d toOrigo = new Matrix4d();
                tempTransform.get(toOrigo);

                // translate back to pos
                tempTransform = new Transform3D();
                // Moves the rotated shape so that its local origin lands on the requested top
                // point, in mm.
                tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
                Matrix4d backToPos = new Matrix4d();
                tempTransform.get(backToPos);

                // create rotation matrix rotate around axial axis as defined from top to bottom points
                AxisAngle4d rotationZ = new AxisAngle4d(initOrientation.x, initOrientation.y, initOrientation.z, m_AxisRotation);
                // AxisAngle4d takes the angle in radians.
                Matrix4d rotZ = new Matrix4d();
                rotZ.setIdentity();
                rotZ.setRotation(rotationZ);

                // translate To origo
                // rotate
                // translate back
                // scale 
                // set final transformation matrix
                Matrix4d implantTfx = new Matrix4d(toOrigo);
                // mul(a, b) stores a * b, so the result is backToPos * rotZ * toOrigo * matrix,
                // applied right to left. Tracing the local origin: matrix maps it to initTop,
                // toOrigo moves it to 0, the rotation keeps it at 0, and backToPos puts it at
                // top_mm.
                implantTfx.mul(rotZ, implantTfx);
                implantTfx.mul(backToPos, implantTfx);
                // The movement matrix goes on the right so it acts first, before the re-centring
                // and spin.
                implantTfx.mul(implantTfx, matrix); // include requested matrix

                // apply crown scales if requested
                if ( model.isGenericCrown() ){
                    // Crown scales are multiplied on the far right, so they act in local
                    // coordinates before everything else; y uses index 2 and z uses index 1.
                    final double xsca = m_AxisScales[0];
                    final double ysca = m_AxisScales[2];
                    final double zsca = m_AxisScales[1];	

                    Matrix4d scale = new Matrix4d();
                    scale.m00 = xsca;
                    scale.m11 = ysca;
                    scale.m22 = zsca;
                    scale.m33 = 1.0;
                    implantTfx.mul(implantTfx, scale);
                }

                // Set final matrix to the implant
                m_Transform.set(implantTfx);	

            }
            else {


            // apply matrix if requested
            Matrix4d matrix = model.getMovementMatrix(); 
            // As in the other branch, a missing movement matrix becomes the identity.
            if ( matrix == null ){
                matrix = new Matrix4d();
                matrix.setIdentity();
            }
            m_Transform.set(matrix);

             // get geometry current size (as loaded from the model set)
            BoundingBox bb = new BoundingBox(m_Shape.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);

            // The surface model's axis is taken as the z extent of its current bounds, through the
            // box's x/y centre.
            double xDim = upper.x - lower.x;                
            double yDim = upper.y - lower.y;
            double zDim = upper.z - lower.z;
            // initial center axis coordinates
            Point3d initTop_mm = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, lower.z);
            Point3d initBottom_mm = new Point3d(0.5 * xDim + lower.x, 0.5 * yDim + lower.y, upper.z);
            // The box ends are mapped through the movement matrix so they reflect where the shape
            // currently sits.
            m_Transform.transform(initTop_mm); // axial coordinates must include previous transformations
            m_Transform.transform(initBottom_mm);

            Point3d top_mm = new Point3d(top);
            top_mm.scale(m_PixelSize);

            Point3d bottom_mm = new Point3d(bottom);
            bottom_mm.scale(m_PixelSize);

            // d1 is how far the moved axis start is from the requested top, and d2 how far the
            // moved end is from the requested bottom. If d1 < 0.0001 mm, |d1 - d2| < 0.0001 (so d2
            // < 0.0002) and the rotation is unchanged, the method returns with m_Transform left as
            // the plain movement matrix.
            double d1 = initTop_mm.distance(top_mm);
            double d2 = initBottom_mm.distance(bottom_mm);

            // nothing to do when the top point is unchanged, both distances match
            // and the axis rotation is the same
            if (Math.abs(d1-d2) < 0.0001 && d1 < 0.0001 && !axisRotationChanged ) 
                    return;

            // Find vector from top to bottom
            Vector3d initOrientation = new Vector3d();              
            // Unit direction of the moved box axis, used as the spin axis; like the other branch,
            // the requested bottom point does not tilt the shape.
            initOrientation.sub(initBottom_mm, initTop_mm);
            initOrientation.normalize();


            // translate the transformed top to origo
            Transform3D tempTransform = new Transform3D();		
            tempTransform = new Transform3D();		
            tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);

            // translate back to pos
            tempTransform = new Transform3D();		
            tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);

            // create rotation matrix rotate around axial axis as defined from top to bottom points 
            AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y, (float) initOrientation.z ,(float) m_AxisRotation);
            // The rotation is built in float precision through Transform3D.setRotation on a new
            // identity transform, so rotZ has no translation part.
            tempTransform = new Transform3D(); 
            tempTransform.setRotation(rotationZ);
            Matrix4d rotZ = new Matrix4d();
            tempTransform.get(rotZ);	

            // translate To origo
            // rotate
            // translate back
            // set final transformation matrix
            Matrix4d implantTfx = new Matrix4d(toOrigo);
            // Same order as the y-axis branch, backToPos * rotZ * toOrigo * matrix, with no crown
            // scaling.
            implantTfx.mul(rotZ, implantTfx);
            implantTfx.mul(backToPos, implantTfx);
            implantTfx.mul(implantTfx, matrix); 
            	  
            // Set final matrix to the implant
            m_Transform.set(implantTfx);		  	
        }
    }
    
    
    public boolean isSurfaceOverlay(){
        // True for any model that is none of implant, abutment, generic crown or sleeve.
        return !m_OverlayModel.isImplant() && !m_OverlayModel.isAbutment() && !m_OverlayModel.isGenericCrown() && !m_OverlayModel.isSleeve();
    }
    
    public boolean canHaveExtension(){
        return m_OverlayModel.canHaveExtension();
    }
    
    public boolean canHaveSafetyArea(){
        return m_OverlayModel.canHaveSafetyArea();
    }
    
    public boolean isLocked(){
        return m_OverlayModel.isLocked();
    }
    
    public boolean extensionVisible(){
        return m_OverlayModel.extensionVisible();
    }
    
    public boolean isVisible(){
        return m_OverlayModel.isVisible();
    }
    
    public boolean isSafetyAreaVisible(){
        return m_OverlayModel.safetyAreaVisible();
    }
    
    public boolean isImplant(){
        return m_OverlayModel.isImplant();
    }
    
    public boolean isGenericCrown(){
        return m_OverlayModel.isGenericCrown();
    }
    
    public boolean isAbutment(){
        return m_OverlayModel.isAbutment();
    }
    
    public boolean isDentalModel(){
        return m_OverlayModel.isDentalModel();
    }
    
    public boolean isSurgiGuide(){
        return m_OverlayModel.isSurgiGuide();
    }
    
    public boolean isSegmentedTooth(){
        return m_OverlayModel.isSegmentedTooth();
    }
    
    public int getSurfaceModelDataPosition(){
        return m_OverlayModel.getSurfaceModelDataPosition();
    }
    
    /**
     * Color fixed at construction; later changes to the model's color are not reflected here.
     */
    public Color getColor(){
        return m_Color;
    }
    
    public int getId(){
        return m_OverlayModel.getId();
    }
    
    public OverlayModel.OverlayType getOverlayType(){
        return m_OverlayModel.getOverlayType();
    }
    
    /**
     * Reads the model's current scales, not the m_AxisScales copy taken at construction.
     */
    public double[] getAxisScales(){
        return m_OverlayModel.getAxisScales();
    }
    
    public double getControlPointDistance(){
        // The model's distance is multiplied by the pixel size, so 40 at 0.25 mm per pixel gives
        // 10, the mm position of the upper control cylinder.
        return m_OverlayModel.getControlPointDistance() * m_PixelSize;
    }

}
