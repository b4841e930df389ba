package torrotor.implant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.AbutmentData;

import torrotor.panoramic.SplineModel;
import torrotor.renderer.OverlayShape3D;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.Abutment;
import sellemex.typesg.AbutmentLib;

public class AbutmentModel extends OverlayModel {
   
    /**
     * Record that holds identity, library fields, rotation and control-point coordinates; every
     * setter below keeps it in step with the model.
     */
    private Abutment m_Abutment;    
      
    /**
     * Abutment length in pixels, the record's millimetre length divided by the pixel size.
     */
    private double m_Length;    
    /**
     * Platform diameter in pixels, used as the cylinder diameter in every 2D projection.
     */
    protected double m_DisplayDiam;
    
    private double m_RealLength;        
    
    /**
     * Set by match(Abutment, ...) so that updateVoxelFile reloads voxel data for a generated
     * abutment even when data is already loaded.
     */
    boolean m_generatedAbutmentModified = false;
    
    /**
     * Toggled by showExtension and reported by extensionVisible.
     */
    private boolean m_ShowExtension = false;
    
    /**
     * Used to move this implant by dragging with mouse
     */
    Matrix4d m_MovementMatrix = null;            
        
    /**
     * creates an AbutmentModel from a library model
     *      
     * @param imageId
     * @param libModel
     * @param pnt1
     * @param pnt2
     * @param pixelSize
     */
    public AbutmentModel(   int imageId, CAbutmentLib libModel, Point3d pnt1, Point3d pnt2, double pixelSize)
    {
        // The superclass call comes first because it sets m_PixelSize, which the divisions below
        // need.
        super(pixelSize);
        AbutmentLib abutmentLib = libModel.getAbutmentLib();
        
        m_Color = libModel.getColor();
        
        // Millimetres become pixels: a 10 mm length at a 0.25 mm pixel size gives m_Length 40.
        m_Length    = abutmentLib.getAbutmentLength()/ m_PixelSize;              
        m_DisplayDiam = abutmentLib.getPlatformDiam() / m_PixelSize;             

        // A fresh record is filled from the library entry, so this model never writes into the
        // library object.
        m_Abutment = new Abutment();

        m_Abutment.setImageID(imageId);
        m_Abutment.setName("");

        // set dimensions according to the library abutment model
        m_Abutment.setModel(abutmentLib.getModel());                    
        m_Abutment.setProductLine(abutmentLib.getProductLine());   
        m_Abutment.setManufacturer(abutmentLib.getManufacturer());                
        m_Abutment.setColor(abutmentLib.getColor());
        m_Abutment.setAbutmentLength(abutmentLib.getAbutmentLength());
        m_Abutment.setCollarLength(abutmentLib.getCollarLength());
        m_Abutment.setPlatformDiam(abutmentLib.getPlatformDiam());
        m_Abutment.setExtensionLength(abutmentLib.getExtensionLength());
        m_Abutment.setExtensionHeight(abutmentLib.getExtensionHeight());
        m_Abutment.setExtensionAngle(abutmentLib.getExtensionAngle());
        m_Abutment.setAbutmentLibID(abutmentLib.getExternalID());
        m_Abutment.setSourceFile(abutmentLib.getSourceFile());
        
        m_Abutment.setPivotHeight(abutmentLib.getPivotHeight());
        m_Abutment.setImplantOverlap(abutmentLib.getImplantOverlap());
        m_Abutment.setAbutmentDiam(abutmentLib.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(abutmentLib.getOcclusalDiam());
        m_Abutment.setTiltAngle(abutmentLib.getTiltAngle());
        m_Abutment.setAbutmentType(abutmentLib.getAbutmentType());
        
        // The record must exist before this call, because setCtrlPnts writes the control-point
        // coordinates into it.
        setCtrlPnts(pnt1, pnt2);
        emptyAll2DCache();

        initVoxelSource();        
    }
    
    /**
     * Builds a model for a generated abutment whose voxel source is already built, so
     * initVoxelSource skips the superclass setup when that source is non-null.
     */
    public AbutmentModel (Abutment abutment, IVoxelSource abutmentVoxelSource, Point3d pnt1, Point3d pnt2, double pixelSize, CubeOrientation orient){
        super(pixelSize);
        m_VoxelSource = abutmentVoxelSource;
        m_IsGenerated = true;
        m_Color = new Color(abutment.getColor());
                               
        m_Length    = abutment.getAbutmentLength()/ m_PixelSize;  
        m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;
                
        // The copy constructor gives this model its own record, so the setters below act on the
        // new instance and not on the caller's object.
        m_Abutment = new Abutment(abutment);
                    
        setCtrlPnts(pnt1, pnt2);
        emptyAll2DCache();

        initVoxelSource();        
    }
    

    /**
     * Constructor for creating an abutment model
     * from a stored abutment.
     * 
     * @param abutment
     * @param pixelSize
     * @param isGeneratedAbutment 
     */
    public AbutmentModel ( Abutment abutment, double pixelSize, boolean isGeneratedAbutment)
    {        
        // Rebuilds a model from a stored record; for a generated abutment the voxel source is an
        // AbutmentData made from that same record.
        super(pixelSize);
        
        if (isGeneratedAbutment){
            m_VoxelSource = new AbutmentData(abutment);
        }
        m_IsGenerated = isGeneratedAbutment;
                
        // The passed record is kept by reference, so every later setter writes straight into the
        // caller's object.
        m_Abutment = abutment;
    
        // The first control point is read from the occlusal coordinates and the second from the
        // apical ones, the same order in which setCtrlPnts stores them.
        Point3d pnt1 = new Point3d(abutment.getOcclusalX(), abutment.getOcclusalY(), abutment.getOcclusalZ());
        Point3d pnt2 = new Point3d(abutment.getApicalX(), abutment.getApicalY(), abutment.getApicalZ());
        
        m_Color = new Color(abutment.getColor());
                
        m_Length    = abutment.getAbutmentLength()/ m_PixelSize;  
        m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;
          
        // The saved rotation is restored directly into the field, without the wrap-around that
        // setAxisRotation applies.
        m_AxisRotation = abutment.getRotation();
            
        setCtrlPnts(pnt1, pnt2);
        emptyAll2DCache();

        initVoxelSource();       
    }        

    /**
     * Note: only load STL from file if model is NOT generated
     * @return 
     */
    @Override
    public Shape3D get3DShape()
    {
        // The shape is built once and reused while m_Shape3D is non-null.
        if (m_Shape3D == null)
        {
            if (m_IsGenerated)
            {                        
                // getAbutmentShape returns null when the record has a source file or there is no
                // voxel source; the field then stays null and the next call tries again.
                m_Shape3D = getAbutmentShape();
            }
            else
            {
                String sourceFile = getSourceFile();
                // Non-generated abutments load a mesh from the geometries/implants/ folder under
                // the record's source file name, tinted with m_Color.
                m_Shape3D = m_PlanController.getSTLShape("geometries/implants/", sourceFile, m_Color, false);
            }
        }
        return m_Shape3D;
    }        
    
    @Override
    public OverlayShape3D getRenderedShape()
    {
        if (m_ImplantShape == null)
        {
            // The rendered shape is created lazily with x and y sizes both set to the pixel size
            // and z set to m_ZSize.
            m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
        }
        return m_ImplantShape;
    }    
    
    @Override
    protected void initVoxelSource()
    {
        RxLogWriter.LOG.debug("AbutmentModel.initVoxelSource()");
        // Generated abutments already hold their voxel source, so only other abutments go through
        // the superclass setup.
        if (isGenerated()){
            // for debugging 
            RxLogWriter.LOG.debug("DEBUG: isGeneratedAbutment, no need to init source..");
        } else {
            super.initVoxelSource();
        }                
    }
    
    /**
     * Set anatomic orientation
     * @param pnt1
     * @param pnt2 
     */
    public void setCtrlPnts(Point3d pnt1, Point3d pnt2)
    {
        // The inputs are copied, so the caller's points, even elements of the current list, are
        // never aliased or changed.
        Point3d ctrlPnt1 = new Point3d(pnt1);
        Point3d ctrlPnt2 = new Point3d(pnt2);
                        
        m_Difference = new Point3d();
        // m_Difference is the vector from the first control point to the second.
        m_Difference.sub(ctrlPnt2, ctrlPnt1);
        
        // A new list replaces the old one, which is why match can pass elements of the old list in
        // as arguments.
        m_CtrlPoints = new LinkedList<>();
        m_CtrlPoints.add(ctrlPnt1);
        m_CtrlPoints.add(ctrlPnt2);
                
        // set the values to be updated to database (this way the values will be up-to-date during backup saving)
        m_Abutment.setOcclusalX(ctrlPnt1.x);
        m_Abutment.setOcclusalY(ctrlPnt1.y);
        m_Abutment.setOcclusalZ(ctrlPnt1.z);
        
        m_Abutment.setApicalX(ctrlPnt2.x);
        m_Abutment.setApicalY(ctrlPnt2.y);
        m_Abutment.setApicalZ(ctrlPnt2.z);
        
        // Moving the control points makes the cached 3D shape and all 2D projections stale.
        empty3DCache(false);                        
        emptyAll2DCache();                
    }
    
    @Override
    public double getControlPointDistance()
    {
        // Requires at least two control points; the result is the Euclidean distance in voxel
        // units.
        Point3d topCtrl = m_CtrlPoints.get(0);
        Point3d bottomCntl = m_CtrlPoints.get(1);
        return topCtrl.distance(bottomCntl);
    }  
    
    @Override
    public LinkedList<Point3d> getCtrlPoints()
    {
        return m_CtrlPoints;
    }    
    
    
    /**
     * Shifts both control points by the same vector; m_Difference stays valid because a pure
     * translation does not change it.
     */
    public void move(Point3d translation)
    {
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        ctrl1.add(translation);
        ctrl2.add(translation);
        m_CtrlPoints.set(0, ctrl1);
        m_CtrlPoints.set(1, ctrl2);
        
        // The record gets the shifted coordinates so that it stays current for saving.
        m_Abutment.setOcclusalX(ctrl1.x);
        m_Abutment.setOcclusalY(ctrl1.y);
        m_Abutment.setOcclusalZ(ctrl1.z);

        m_Abutment.setApicalX(ctrl2.x);
        m_Abutment.setApicalY(ctrl2.y);
        m_Abutment.setApicalZ(ctrl2.z);
        
        empty3DCache(false); 
        emptyAll2DCache();
    }
    
    /**
     * With addition true the angle is added to the current rotation; otherwise it replaces the
     * current rotation.
     */
    public void setAxisRotation(double angle, boolean addition)
    {
        if(addition)
        {
            m_AxisRotation+=angle;
            // An out-of-range sum wraps into the 0 to 2π range. 6.0 + 0.5 = 6.5 exceeds 2π and
            // gives about 0.217. The absolute branch below stores the angle with no range
            // check.
            if(m_AxisRotation>2*Math.PI || m_AxisRotation<0){
                // A negative sum is wrapped as well: -0.5 gives (-0.5 + 2π) % 2π, about 5.783.
                m_AxisRotation=((m_AxisRotation%(2*Math.PI))+2*Math.PI)%(2*Math.PI);
            }
        }
        else
        {                       
            m_AxisRotation=angle;            
        }
        
        // The record keeps the final angle, and the caches are cleared so the new rotation reaches
        // the 3D shape and the 2D projections.
        m_Abutment.setRotation(m_AxisRotation);        
        empty3DCache(false);
        emptyAll2DCache();
    }
        
    @Override
    public void setColor(Color newColor) {
        // An unchanged colour returns early, so no cache is flushed.
        if (m_Color.equals(newColor)) {
            return;
        }
        m_Color = newColor;
        // The record stores the colour as a packed RGB int, the form the constructors turn back
        // into a Color.
        m_Abutment.setColor(m_Color.getRGB());
        empty3DCache(false);
        update2DCache();
    }
    
    public void setId(int id)
    {
        m_Abutment.setAbutmentID(id);
    }    
    
    /**
     * Returns true only when the name actually changed, so callers can tell whether there is
     * anything to save.
     */
    public boolean setName(String name) {
        if (!m_Abutment.getName().equals(name)) {
            m_Abutment.setName(name);
            return true;
        }
        return false;
    }

    public String getName() {
        return m_Abutment.getName();
    }

    @Override
    public int getId()
    {
        return m_Abutment.getAbutmentID();
    }        
        
    @Override
    public OverlayType getOverlayType()
    {
        return OverlayType.ABUTMENT;
    }  
    
    /**
     * get library id
     * @return 
     */
    public int getLibraryId()
    {
        return m_Abutment.getAbutmentLibID();
    }        
    
    @Override
    public String getSourceFile()
    {
        return m_Abutment.getSourceFile();                    
    }
        
    /**
     * Switches this abutment to another library entry: it copies the entry's fields into the
     * record, recomputes the pixel sizes and refits the control points to the new length.
     */
    public void match(CAbutmentLib implantLib)
    {
        AbutmentLib abutmentLib = implantLib.getAbutmentLib();
        
        m_Abutment.setManufacturer(abutmentLib.getManufacturer());
        m_Abutment.setProductLine(abutmentLib.getProductLine());
        m_Abutment.setModel(abutmentLib.getModel());
        
        m_Abutment.setAbutmentLength(abutmentLib.getAbutmentLength());        
        m_Abutment.setCollarLength(abutmentLib.getCollarLength());        
        m_Abutment.setPlatformDiam(abutmentLib.getPlatformDiam());
        m_Abutment.setExtensionAngle(abutmentLib.getExtensionAngle());
        m_Abutment.setExtensionLength(abutmentLib.getExtensionLength());
        m_Abutment.setExtensionHeight(abutmentLib.getExtensionHeight());
        
        // The colour comes from the CAbutmentLib wrapper and not from the inner AbutmentLib.
        m_Abutment.setColor(implantLib.getColor().getRGB());
        m_Abutment.setAbutmentLibID(abutmentLib.getExternalID());
        m_Abutment.setSourceFile(abutmentLib.getSourceFile());                        
        
        m_Abutment.setPivotHeight(abutmentLib.getPivotHeight());
        m_Abutment.setImplantOverlap(abutmentLib.getImplantOverlap());
        m_Abutment.setAbutmentDiam(abutmentLib.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(abutmentLib.getOcclusalDiam());
        m_Abutment.setTiltAngle(abutmentLib.getTiltAngle());
        m_Abutment.setAbutmentType(abutmentLib.getAbutmentType());                
                
        // The previous pixel length is kept so that the control points can be refitted relative to
        // it.
        double oldLen = m_Length;
        m_Length    = abutmentLib.getAbutmentLength()/ m_PixelSize;    
        m_DisplayDiam = abutmentLib.getPlatformDiam() / m_PixelSize;
        
        m_Color = implantLib.getColor();
                
        if (oldLen > m_Length)
        {
            // If new implant is shorter, just translate ctrl1
            Point3d newUpperPnt = new Point3d();
            // The second point stays fixed and the first moves toward it by the fraction 1 -
            // new/old: with an old length of 100 and a new length of 80 the fraction is 0.2, and
            // the remaining distance is 80% of the current one.
            newUpperPnt.interpolate(m_CtrlPoints.get(0), m_CtrlPoints.get(1), 1-(m_Length/oldLen));
            RxLogWriter.LOG.debug("pnt0 "+m_CtrlPoints.get(0)+" pnt1 "+m_CtrlPoints.get(1)+" new "+newUpperPnt+"" +
                        "\noldLen "+oldLen+" m_Len "+m_Length+" ration "+m_Length/oldLen);
            setCtrlPnts(newUpperPnt, m_CtrlPoints.get(1));              
        }
        else
        {
            if (oldLen<m_Length)
            {
                // If new implant is longer, translate ctrl1 "up" along the ctrl1-ctrl2 vector
                Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
                // The unit vector from the second point toward the first is scaled to the new
                // length, so the distance becomes exactly m_Length: with the second point at
                // (0,0,0), the first at (0,40,0) and m_Length 100, the new first point is
                // (0,100,0).
                vec.sub(m_CtrlPoints.get(1));
                vec.normalize();
                vec.scale(m_Length);

                Point3d newUpperPnt = new Point3d(m_CtrlPoints.get(1));
                newUpperPnt.add(vec);

                setCtrlPnts(newUpperPnt,m_CtrlPoints.get(1));
            }
            else
            {
                // With equal lengths the points are passed again only to refresh the record's
                // coordinates and the caches.
                setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
            }
        }                        
        // This path calls empty3DCache with true, unlike the position and rotation setters, which
        // pass false.
        empty3DCache(true); 
        emptyAll2DCache();
    }
    
    /**
     * Copies a generated abutment's fields, including its name, into the record and refits the
     * control points with the same length rule as the library match.
     */
    public void match(Abutment abutment, CubeOrientation cubeOrientation)
    {
        // Marks the generated data as changed so that updateVoxelFile reloads it.
        m_generatedAbutmentModified = true;
        
        m_Abutment.setManufacturer(abutment.getManufacturer());
        m_Abutment.setProductLine(abutment.getProductLine());
        m_Abutment.setModel(abutment.getModel());
        
        m_Abutment.setAbutmentLength(abutment.getAbutmentLength());        
        m_Abutment.setCollarLength(abutment.getCollarLength());        
        m_Abutment.setPlatformDiam(abutment.getPlatformDiam());
        m_Abutment.setExtensionAngle(abutment.getExtensionAngle());
        m_Abutment.setExtensionLength(abutment.getExtensionLength());
        m_Abutment.setExtensionHeight(abutment.getExtensionHeight());
        
        m_Abutment.setColor(abutment.getColor());
        m_Abutment.setAbutmentLibID(abutment.getAbutmentLibID());
        m_Abutment.setSourceFile(abutment.getSourceFile());                        
        
        m_Abutment.setName(abutment.getName());
        m_Abutment.setPivotHeight(abutment.getPivotHeight());
        m_Abutment.setImplantOverlap(abutment.getImplantOverlap());
        m_Abutment.setAbutmentDiam(abutment.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(abutment.getOcclusalDiam());
        m_Abutment.setTiltAngle(abutment.getTiltAngle());
        m_Abutment.setAbutmentType(abutment.getAbutmentType());                
                
        double oldLen = m_Length;
        m_Length    = abutment.getAbutmentLength()/ m_PixelSize;    
        m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;
        
        m_Color = new Color(abutment.getColor());
                
        if (oldLen > m_Length)
        {
            // If new implant is shorter, just translate ctrl1
            Point3d newUpperPnt = new Point3d();
            newUpperPnt.interpolate(m_CtrlPoints.get(0), m_CtrlPoints.get(1), 1-(m_Length/oldLen));
            RxLogWriter.LOG.debug("pnt0 "+m_CtrlPoints.get(0)+" pnt1 "+m_CtrlPoints.get(1)+" new "+newUpperPnt+"" +
                        "\noldLen "+oldLen+" m_Len "+m_Length+" ration "+m_Length/oldLen);
            setCtrlPnts(newUpperPnt, m_CtrlPoints.get(1));              
        }
        else
        {
            if (oldLen<m_Length)
            {
                // If new implant is longer, translate ctrl1 "up" along the ctrl1-ctrl2 vector
                Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
                vec.sub(m_CtrlPoints.get(1));
                vec.normalize();
                vec.scale(m_Length);

                Point3d newUpperPnt = new Point3d(m_CtrlPoints.get(1));
                newUpperPnt.add(vec);

                setCtrlPnts(newUpperPnt,m_CtrlPoints.get(1));
            }
            else
            {
                setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
            }
        }
                
        emptyAll2DCache();
        empty3DCache(true);
    }
    
    /**
     * Set values from only abutment model dimensions, not library ID and others
     * @param libModel 
     */
    public void update(Abutment libModel)
    {

        // Copies the dimensions, library id, source file and name, but keeps the control points
        // where they are instead of refitting them to the new length.
        m_Abutment.setManufacturer(libModel.getManufacturer());   
        m_Abutment.setProductLine(libModel.getProductLine());
        m_Abutment.setModel(libModel.getModel());
                
        m_Abutment.setAbutmentLength(libModel.getAbutmentLength());          
        m_Abutment.setCollarLength(libModel.getCollarLength());
        m_Abutment.setPlatformDiam(libModel.getPlatformDiam());
        m_Abutment.setExtensionAngle(libModel.getExtensionAngle());
        m_Abutment.setExtensionLength(libModel.getExtensionLength());
        m_Abutment.setExtensionHeight(libModel.getExtensionHeight());
        
        m_Abutment.setColor(libModel.getColor());
        m_Abutment.setAbutmentLibID(libModel.getAbutmentLibID());
        m_Abutment.setSourceFile(libModel.getSourceFile());                        
        m_Abutment.setName(libModel.getName());
        
        m_Abutment.setPivotHeight(libModel.getPivotHeight());
        m_Abutment.setImplantOverlap(libModel.getImplantOverlap());
        m_Abutment.setAbutmentDiam(libModel.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(libModel.getOcclusalDiam());
        m_Abutment.setTiltAngle(libModel.getTiltAngle());
        m_Abutment.setAbutmentType(libModel.getAbutmentType());                
        
        m_Length    = libModel.getAbutmentLength()/ m_PixelSize;   
        m_DisplayDiam =  libModel.getPlatformDiam() / m_PixelSize;        

        
        m_Color = new Color(libModel.getColor());
     
        // Passing the current points again writes them into the record and clears the caches.
        setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1)); 
        
        
        empty3DCache(true); 
        emptyAll2DCache();
    }
    
    @Override
    public boolean isRealistic()
    {
        // Any non-null source file counts as a realistic model, whatever the file name holds.
        if (m_Abutment.getSourceFile()!= null)
        {
            return true;
        } 
        return false;
    }
    
    public void showExtension(boolean show)
    {
        // Only the 2D cache is refreshed, since the extension flag is read by the 2D projections.
        m_ShowExtension = show;
        update2DCache();
    }
        
    /**
     * The type flags below are fixed: an abutment is voxelized, visible and unlocked, and it is
     * never an implant, dental model or segmented tooth.
     */
    @Override
    public boolean isDentalModel()
    {
        return false;
    }
    
    @Override
    public boolean isSegmentedTooth()
    {
        return false;
    }    
    
    @Override
    public boolean isImplant()
    {
        return false;
    }        
    
    @Override
    public boolean isAbutment(){
        return true;
    }
    
    @Override
    protected boolean isVoxelized()
    {
        return true;
    } 

    @Override
    public boolean isLocked(){
        return false;
    }
    
    @Override
    public boolean isVisible(){
        return true;
    }
    
    @Override
    public boolean safetyAreaVisible()
    {
        return false;
    }
    
    @Override
    public boolean extensionVisible()
    {
        return m_ShowExtension;
    }
    
    public boolean isGenerated()
    {
        // The generated flag alone is not enough: a voxel source must also be present, so
        // setGenerated(true) without a source still gives false.
        return (m_IsGenerated && m_VoxelSource != null);
    }
    
    public String getModel()
    {
        return m_Abutment.getModel();
    }
    
    public String getProductLine()
    {
        return m_Abutment.getProductLine();
    }
    
    public String getManufacturer()
    {
        return m_Abutment.getManufacturer();
    }
    
    public double getLength()
    {
        // In pixels; getlength_mm returns the record's millimetre value instead.
        return m_Length;
    }
    
    @Override
    public double getlength_mm()
    {
        return m_Abutment.getAbutmentLength();
    }
    
    @Override
    public double getRealLength_mm()
    {
        // Converts the pixel length back to millimetres.
        return getRealLength()*m_PixelSize;
    }
    
    public double getRealLength()
    {
        // The voxel-based length is used only after updateVoxelFile has set m_VoxelData; until
        // then the nominal m_Length is returned.
        if ((isRealistic() || isGenerated()) && m_VoxelData != null)
        {
            // If there is a real 3D model, calculate from VoxelSource
            double impVoxScaleToWorldScale = 0.975/m_VoxelizingScale;
            
            // For example, a source size of 200 and an m_VoxelizingScale of 2 give 200 × 0.975 / 2
            // = 97.5 pixels.
            return m_VoxelSource.getSizeY()*impVoxScaleToWorldScale;
             
        }
        else
        {
            // otherwise return m_Length            
            return m_Length;
        }
    }
    
    public double getCollarLength_mm()
    {
        return m_Abutment.getCollarLength();    
    }
    
    @Override
    public double getCylinderDiameter()
    {
        return m_DisplayDiam;
    }
    
    @Override
    public double getDisplayDiameter_mm()
    {
        // m_DisplayDiam is in pixels, so multiplying by the pixel size gives millimetres.
        return m_DisplayDiam*m_PixelSize;
    }
        
    @Override
    public double getCentricViewWidth()
    {
        // The millimetre diameter divided by the pixel size is m_DisplayDiam again, so the width
        // is five diameters in pixels: a 4 mm platform at 0.2 mm gives 20 pixels, and the width is
        // 100.
        return 5*(getDisplayDiameter_mm()/m_PixelSize);
    }

    @Override
    public double getCentricViewHeight()
    {
        // The centric view is twice the real length high, so the abutment fits inside it.
        return 2*getRealLength();
    }
                
    public Abutment getAbutment()
    {
        return m_Abutment;
    }
    
    /**
     * implant 2d projection for (buccal view)
     * @param moduleKey
     * @param index
     * @param splinePnts
     * @param rangeMax
     * @param panThicknessInVoxels
     * @param cubeOrientation
     * @return 
     */
    public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts, int rangeMax, int panThicknessInVoxels, CubeOrientation cubeOrientation){
        // The panoramic result is sized to the number of spline samples by m_ZSize.
        Implant2D implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1,moduleKey, null);
        implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

        // The cylinder diameter is scaled by the larger of the first two axis scales, so a
        // non-uniform scale never makes the cut narrower than either axis.
        double diam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);
        
        LinkedList<Point3d> rotatedCtrlPoints = null;
        // The control points are brought back into the unrotated cube frame when a cube rotation
        // is set, because the spline points are in that frame.
        if(cubeOrientation.rotationSet())
        {              
            rotatedCtrlPoints = cubeOrientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);            
        }
        else
        {
            // A copy is used so that this projection never changes m_CtrlPoints.
            rotatedCtrlPoints = copy(m_CtrlPoints);            
        }
        
        Point3d pnt1 = rotatedCtrlPoints.get(0);
        Point3d pnt2 = rotatedCtrlPoints.get(1);
        
        // The cylinder between the two points is cut along the panoramic spline surface, and the
        // result comes back as separate point strips.
        Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax, pnt1, pnt2, diam, cubeOrientation);
        
        for (Vector<Point2d> strip : pntStrips){            
            implantP2D.addPoints(strip);            
        }
      
        // Realistic or generated abutments pass the cylinder result to the realistic projection,
        // and only they record the panorama thickness.
        if (isRealistic() || isGenerated()){
            implantP2D = get2DPanoramicRealisticProjection( splinePnts,rangeMax, implantP2D, cubeOrientation, 1);             
            
            implantP2D.setPanoramaThickness(panThicknessInVoxels);
        }
        // The stick is hidden on every path before the projection is returned.
        implantP2D.hideStick();
        return implantP2D;
    }
    
    /**
     * implant 2d projection for (cross-section views)      
     * @param moduleKey
     * @param index
     * @param plane 
     * @param rotPlane
     * @param rangeMin 
     * @param rangeMax
     * @param width
     * @param rotationMatrix 
     * @return 
     */
    public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, RxVector3[] rotPlane, int rangeMin, int rangeMax,int width, RotationMatrix rotationMatrix)
    {           
        // plane describes the unrotated slice, while the intersection and the realistic projection
        // below both use rotPlane.
        RxVector3 corner    = plane[0];
        RxVector3 unitWidth  = plane[1];
        RxVector3 unitHeight = plane[2];
        
        // get rotated plane
        RxVector3 rotCorner   = rotPlane[0];
        RxVector3 rotUnitWidth  = rotPlane[1];
        RxVector3 rotUnitHeight = rotPlane[2];
                
        boolean storeItem = true;
        if (index == -1)
        {
            storeItem = false;            
        }
        
        String key = corner.toString()+unitWidth.toString();
        Implant2D implantS2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1,"CC", null);
        implantS2D.setDataDimensions(width, m_ZSize, -1);

        // The diameter is scaled the same way as in the panoramic projection.
        double diam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);
        
        LinkedList<Point3d> rotatedCtrlPoints = null;
        
        // Unlike the panoramic path, the points are not unrotated here; the rotated plane supplies
        // the orientation instead.
        rotatedCtrlPoints = copy(m_CtrlPoints);
        
        Point3d pnt1 = rotatedCtrlPoints.get(0);
        Point3d pnt2 = rotatedCtrlPoints.get(1);     
                                
        // The slice is cut with a cylinder of radius half the scaled diameter, between rows
        // rangeMin and rangeMax.
        implantS2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight, width, rangeMin, rangeMax, pnt1, pnt2, 0.5*diam, false));
            
        if (isRealistic() || isGenerated())
        {
            // The realistic projection receives the rotation matrix and the cylinder result and
            // gives back the projection that is returned.
            implantS2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight ,rangeMax, width, implantS2D, rotationMatrix, 1);                        
        }
        implantS2D.hideStick();
        return implantS2D;

    }        
    
    public void setMovementMatrix(Matrix4d rendMatrix)
    {
        // A new movement matrix changes the world transform, so both caches are cleared.
        m_MovementMatrix = rendMatrix;
        empty3DCache(false);
        emptyAll2DCache();
    }
    
    @Override
    public Matrix4d getMovementMatrix()
    {
        return m_MovementMatrix;
    }   
    
    /**
     * Calculate implantOrientation in World coordinates of the DLEL
     * @return  
     */
    @Override
    protected Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix)
    {        
        // Builds the model-to-voxel transform: movement matrix first, then a shift of the model
        // origin to zero, a spin about the axis, alignment with the control-point direction, and
        // finally a translation to the top point.
        Point3d top = null;
        Point3d bottom =null;

        if (useRotatedPoints)
        {          
            LinkedList<Point3d> rotatedCtrlPoints = null;
            if(rotationMatrix.rotationSet())
            {              
                rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);            
            }
            else
            {
                rotatedCtrlPoints = copy(m_CtrlPoints);            
            }  
            
            // In this method the first control point is treated as bottom and the second as top.
            bottom = rotatedCtrlPoints.get(0);
            top = rotatedCtrlPoints.get(1);
        }
        else
        {
            // Copies are taken so that the z flip below does not change the stored control points.
            bottom = new Point3d(m_CtrlPoints.get(0));
            top = new Point3d(m_CtrlPoints.get(1));
        }   

        // z is mirrored within the range: with rangeMax 400, z 10 becomes 389.
        top.z = (rangeMax-top.z-1);
        bottom.z = (rangeMax-bottom.z-1);
        

        // Calculate Implant Orientation        
        // Implant initial axis is Y vector
        Point3d initTop_mm    = new Point3d(0,0,0);
        Point3d initBottom_mm = new Point3d(0,m_Length,0);
        // The model axis runs from the origin down +y for the abutment length, here converted to
        // millimetres.
        initBottom_mm.scale(m_PixelSize);

        // Movement Matrix keeps track of movements Performed
        Matrix4d rendMatrix = getMovementMatrix();
        Matrix4d matrix = null;
        // With no movement recorded the identity matrix is used, so the model axis starts along
        // +y.
        if (rendMatrix == null)
        {
            matrix = new Matrix4d();
            matrix.setIdentity();
        }
        else
        {
            matrix = new Matrix4d(rendMatrix);
        }
        
        Transform3D tempTransform = new Transform3D();
        tempTransform.set(matrix);        
        tempTransform.transform(initTop_mm);
        // Both axis ends pass through the movement matrix, so the later rotation uses the axis as
        // it is after dragging.
        tempTransform.transform(initBottom_mm);
        
        Point3d top_mm = new Point3d(top);
        top_mm.scale(m_PixelSize);
        
        Vector3d initOrientation = new Vector3d();
        initOrientation.sub(initBottom_mm,initTop_mm);
        // The normalized transformed axis is both the spin axis and the source direction for the
        // alignment below.
        initOrientation.normalize();
        
        // 4.a Apply translation of apex to origo        
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);        
        
        // 4.b Apply translation to Apex to be at the drop pos
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);
        
        // 3. Axis rotation
        AxisAngle4f rotationZ = new AxisAngle4f((float)initOrientation.x, (float)initOrientation.y, (float)initOrientation.z, (float) m_AxisRotation);
        
        // The spin of m_AxisRotation radians turns about the model's own axis, so the abutment
        // rotates in place.
        tempTransform = new Transform3D();
        tempTransform.setRotation(rotationZ);        
        
        Matrix4d rotZ = new Matrix4d();
        tempTransform.get(rotZ);
        
        // 2. Apply implantOrientation changes
        // move implant axis opposite the direction of 0,1,0 (downwards from apex to origo) and end point of the implant axis to correct position
        // so actually position is now correct, but also the orientation, post multiplication destroys this. Apply this transform before 0,1-> easier calculations
        Matrix4d implantRot = new Matrix4d();
        implantRot.setIdentity();
        if (useRotatedPoints)
        {    
            // Alignment with the control-point direction applies only when rotated points are
            // used; otherwise the identity set above is kept.
            Vector3d implantOrientation = RxMathUtils.getDirectionVector(top,bottom);
            implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);        
        }
        
        // apply implant tfx so user sees comfortable rotations and translations (and not moving sideways) and noticably when translation happens
        Matrix4d implantTfx = new Matrix4d(toOrigo);
        // mul(a, b) stores a·b, so the result is backToPos · implantRot · rotZ · toOrigo · matrix,
        // and a point goes through the movement matrix first and through backToPos last.
        implantTfx.mul(rotZ,implantTfx);
        implantTfx.mul(implantRot,implantTfx);
        implantTfx.mul(backToPos,implantTfx);
        implantTfx.mul(implantTfx,matrix);
        // The translation was built in millimetres, so dividing it by the pixel size puts it in
        // voxel units: 10 mm at 0.25 mm becomes 40.
        implantTfx.m03*=(1.0/m_PixelSize);
        implantTfx.m13*=(1.0/m_PixelSize);
        implantTfx.m23*=(1.0/m_PixelSize);
                        
        // set implant scales
        double xsca = m_AxisScales[0];
        // The y scale is taken from the third axis scale and the z scale from the second.
        double ysca = m_AxisScales[2];
        double zsca = m_AxisScales[1];
        
        Matrix4d scale = new Matrix4d();
        scale.m00 = xsca;
        scale.m11 = ysca;
        scale.m22 = zsca;
        scale.m33 = 1;
        
        // Post-multiplying applies the scale in model space, before every other step.
        implantTfx.mul(implantTfx, scale);
                        
        return implantTfx;        
    }

    @Override
    public void updateVoxelFile()
    {
        // Generated abutments load from their own source, with no bytes passed in, instead of from
        // a file.
        if (isGenerated())
        {            
            // While the modified flag is set, each call reloads from the source even if data is
            // already present.
            if (m_VoxelData == null || m_generatedAbutmentModified)
            {
                if (m_VoxelSource != null)
                {
                    m_VoxelData = m_VoxelSource.load3DData(null);
                    // The scale is the pixel size divided by the source's voxeling scale and
                    // multiplied by its resolution: 0.2 / 10 × 0.5 gives 0.01.
                    m_VoxelizingScale = (float) (m_PixelSize*(1.0/m_VoxelSource.getVoxelingScale())*m_VoxelSource.getVoxelizingRes());
                }
                // reset value
                else
                {
                    m_generatedAbutmentModified = false;
                }
            }
        }
        else
        {        
            // File-based data is reloaded when none is loaded yet or when the library id differs
            // from the one last loaded.
            int libId = getLibraryId();
            if (m_VoxelData == null || m_CurrentLibId != libId)
            {                
                String stlFile = getSourceFile();
                if (m_VoxelSource != null && stlFile!= null)
                {
                    if (m_PlanController!= null)
                    {
                        // The bytes are looked up in the same geometries/implants/ folder that
                        // get3DShape uses, under the record's source file name.
                        byte[] bytes = m_PlanController.getVoxBytes("geometries/implants/", stlFile);

                        if (bytes != null)
                        {
                            m_VoxelData = m_VoxelSource.load3DData(bytes);
                        } 
                        else 
                        {
                            m_VoxelData = null;    // TODO throw exception
                        }
                        // The loaded id is recorded only when a plan controller exists, so without
                        // one the load is attempted again on the next call.
                        m_CurrentLibId = libId;
                    }
                    // The scale is set whenever a source and a file name exist, even if no bytes
                    // were found.
                    m_VoxelizingScale = (float) (m_PixelSize*(1.0/m_VoxelSource.getVoxelingScale())*m_VoxelSource.getVoxelizingRes());
                }
            }
        }                
    }
    
    /**
     * Returns shape3D for generated abutment
     * @return 
     */
    public Shape3D getAbutmentShape(){
        // A shape is returned only for a generated abutment without a source file; every other
        // case gives null.
        if (isGenerated() && !isRealistic()){
            if (m_VoxelSource!= null){
                // The cast requires the voxel source to be an AbutmentData, as the stored-record
                // constructor creates; another IVoxelSource passed to the generated constructor
                // would fail here.
                return ((AbutmentData) m_VoxelSource).getAbutmentShape3d();
            } 
        }
        
        return null;
    }    
            
    /**
     * Abutments report no safety area and no extension capability.
     */
    @Override
    public boolean canHaveSafetyArea()
    {
        return false;
    }

    /**
     * abutments dont have extensions
     * @return 
     */
    @Override
    public boolean canHaveExtension()
    {
        return false;
    }

    /**
     * @param implant
     * @return 
     */
    public boolean collideWithImplant(ImplantModel implant)
    {
        // Both collision checks return false for any input.
        return false;
    }

    public boolean collideWithNerve(SplineModel splineModel)
    {
        return false;
    }

    public String getDimensionsString()
    {
        // The label is the platform diameter, then the collar length, both millimetre values from
        // the record formatted with m_ValueFormat.
        String str = m_ValueFormat.format(m_Abutment.getPlatformDiam())  + " x "
                + m_ValueFormat.format(m_Abutment.getCollarLength());            

        return str;
    }
        
    public void setGenerated(boolean isGeneratedAbutment){
        // Only the flag changes; isGenerated still needs a voxel source, and no voxel data is
        // loaded or cleared here.
        this.m_IsGenerated = isGeneratedAbutment; 
    }
    
    /**
     * get 2D implant 
     * @param moduleKey
     * @param orient
     * @param slice
     * @return 
     */
    public Implant2D get2DPlaneProjection(String moduleKey, CubeOrientation orient, int slice)
    {
        // The slice plane and its width and height come from the cube orientation for this module
        // and slice index.
        RxVector3[] plane = orient.getPlane(moduleKey,slice);
        RxVector3 corner    = plane[0];
        RxVector3 unitWidth  = plane[1];
        RxVector3 unitHeight = plane[2];
        
        int width = orient.getWidth(CubeOrientation.moduleToDir(moduleKey));
        int height = orient.getHeight(CubeOrientation.moduleToDir(moduleKey));

        String key = String.valueOf(slice);

        // The stored control points are used as they are, with no unrotation and no copy.
        Point3d rotCtrlPnt1 = m_CtrlPoints.get(0);
        Point3d rotCtrlPnt2 = m_CtrlPoints.get(1);

        double diam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);

        boolean changed = false;

        Implant2D implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, null);
        // The result is sized to the model's x and y extents.
        implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);  
        // The cylinder is cut across the whole plane, rows 0 to height, with radius half the
        // scaled diameter.
        implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width, 0, height, rotCtrlPnt1, rotCtrlPnt2, 0.5*diam, false));
        changed = true;

        if (isRealistic() || isGenerated())        
        {

            // For realistic or generated abutments the plane cut is passed to the realistic
            // projection, and its result is returned.
            implantSet2D = get2DPlaneRealisticProjection(orient, moduleKey, slice, implantSet2D, 1);
            changed = true;
        }     

        return implantSet2D;
    }

    @Override
    public int getSurfaceModelDataPosition()
    {
        // Always returns 0.
        return 0;
    }

        
}
