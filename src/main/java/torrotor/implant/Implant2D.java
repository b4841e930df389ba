/*
 * Draws one implant outline on 2D slice images and lets the user translate it or rotate it about
 * either of two control points. Outlines are closed GeneralPaths in data coordinates. Each draw
 * passes them through the accumulated drag translation, then the current scale, and during a
 * rotate drag through a rotation about the fixed control point. When realistic parameters are set,
 * a bit-packed voxel volume is resampled per pixel for plane, sectional or panoramic slices and
 * composited as a tinted overlay with an opaque edge. contains picks the drag mode, move updates
 * the transforms, and getAttachedPoint hands a finished rotation to the control points.
 */
package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types.ILockableModel;
import sellemex.types_3d.Model2D;

public class Implant2D implements Model2D, ILockableModel
{
  protected int m_Id;
  protected int m_Type;
  protected String m_ModuleKey;
  /**
   * The two control points drawn as handles; setCtrlPoints takes them as the first two elements of
   * the vector it is given. A rotate drag pivots on one of them while the other follows the
   * cursor.
   */
  protected PointProjection m_CtrlPnt1, m_CtrlPnt2;
  /**
   * Point to the same objects as the control points after setCtrlPoints and at the start of every
   * accepted move, so shifting them during a translate drag shifts the control points too.
   */
  protected PointProjection m_AttachedPnt1, m_AttachedPnt2;
  /**
   * Last accepted drag position in unscaled data coordinates, with minY added; contains seeds it
   * on a hit and move advances it. Every move delta is measured against it.
   */
  protected Point m_PrevPnt = new Point();
  /**
   * The rotation pivots at the pivot point times m_CurScale, so it can be applied to an already
   * scaled Graphics2D.
   */
  protected AffineTransform m_ScaledRotateTrans = new AffineTransform();
  /**
   * Same angle as m_ScaledRotateTrans but pivoting in data coordinates; getAttachedPoint applies
   * it to a control point.
   */
  protected AffineTransform m_NonScaledRotateTrans = new AffineTransform();
  /**
   * Accumulates every translate-drag delta; outlines pass through it before m_ScaleTrans when
   * drawn.
   */
  protected AffineTransform m_TranslateTrans = new AffineTransform();
  /**
   * Rebuilt as a pure scale from the scale argument at the start of each draw method.
   */
  protected AffineTransform m_ScaleTrans = new AffineTransform();
  /**
   * Drag mode chosen by contains: 0 translates, UPPER_ROTATE (1) pivots on point 2, LOWER_ROTATE
   * (2) pivots on point 1.
   */
  protected int m_Movement;
  public final static int UPPER_ROTATE = 1;
  public final static int LOWER_ROTATE = 2;
  protected boolean m_Activated = false;
  protected boolean m_CtrlPntsSet = false;
  protected boolean m_Moved = false;
  protected boolean m_First = true;
  public Color m_Color;
  public int pntCnt = 0;
  protected Vector<PointProjection> m_CtrlPnts = new Vector<>();
  protected BufferedImage outputImage;
  protected LinkedList<Point2d> m_Points;
  /**
   * Data extent from setDataDimensions; used to mirror cursor positions and by movementInLimits.
   */
  protected int m_XSize = 0;
  protected int m_YSize = 0;
  /**
   * Running total of translate deltas; voxel overlays are sampled without it and shifted by it
   * times the scale when drawn.
   */
  protected Point2f m_Translation = new Point2f();
  /**
   * Smallest distance, truncated to int, from the grab point to the outline's bounding box, set
   * when contains hits the outline.
   */
  protected int m_MinDistance = 0;
  /**
   * Scale of the last draw, used to place the pivot of m_ScaledRotateTrans in move.
   */
  protected double m_CurScale = 1;
  
  protected GeneralPath m_ImplantShape;
  protected GeneralPath m_ExtensionShape;
  protected GeneralPath m_ImplantSafetyShape;
  protected GeneralPath m_NerveSafetyShape;
  protected boolean m_LimitCheck;
  /**
   * One bit per value of index & 7; voxels are packed eight to a byte, lowest bit first.
   */
  final static int m_MASK[] = new int[]{ 1,2,4,8,16,32,64,128 };
  /**
   * m_MinB and m_MaxB are a 3-component box: elements 0 and 1 bound the pixel loops and all three
   * feed hitBoundingBox. Only element 1 of the Y limits is read, and only when it is positive.
   */
  protected double m_MinB[], m_MaxB[], m_MinLimY[], m_MaxLimY[];
  /**
   * Bit-packed implant volume read from the voxel source; non-null is what hasRealisticShape
   * reports.
   */
  protected byte[] m_VoxelData;
  /**
   * Maps slice coordinates to voxel coordinates; the plane and sectional draws multiply it by
   * m_VoxelingScale first, the panoramic draw uses it as is.
   */
  protected Matrix4d m_AInIv;
  protected IVoxelSource m_VoxelSource;
  protected double m_VoxelingScale;
  /**
   * One array per unit step of the panoramic curve: element 0 is the curve point, and element 2
   * minus element 0 gives the height direction.
   */
  protected ArrayList<RxVector3[]> m_SplineVec;
  protected int m_ImpVoxSizeX,m_ImpVoxSizeY,m_ImpVoxSizeZ;
  protected boolean m_Realistic = false;
  /**
   * Chooses the realistic renderer: 4 draws the plane path, 2 the sectional path and 1 the
   * panoramic path. setCtrlPoints with a diameter also builds an outline only for 1.
   */
  protected int m_SliceType = 0;
  /**
   * Written only by defineBounds.
   */
  protected GeneralPath m_Bounds;
  protected boolean m_ShowStick = true;
  protected boolean m_ShowExtension = false;
  protected boolean m_ShowImplantSafetyArea = false;
  protected boolean m_ShowNerveSafetyArea = false;
  protected boolean m_IsLocked = false;
  protected boolean m_CanScale = false;
  /**
   * Read once in the constructor; when true, the cylinder outline is also drawn on top of
   * realistic renders.
   */
  private boolean m_ImplantTesting = false;
  /**
   * Controls how many parallel sample sheets the panoramic render stacks; the default of 2 gives
   * three sheets (see halfPanThickness).
   */
  private int m_PanThicknessInVoxels = 2;
  /**
   * Set by collisionDetected; a true value draws the matching safety shape even when its show flag
   * is off.
   */
  private boolean m_ImplantCollisionDetected = false;
  private boolean m_NerveCollisionDetected = false;
  private boolean m_IsVisible = true;
  /**
   * Optional shared lock: setLocked forwards to it and isLocked also reports its state.
   */
  private ILockableModel m_lockModel;
  
  public Implant2D( Color color, int id, boolean limitCheck, boolean canScale, int type, String moduleKey, ILockableModel lockModel)
  {
    this.m_lockModel = lockModel;
    this.m_Color = color;
    this.m_Id = id;
    this.m_Type = type;
    this.m_ModuleKey = moduleKey;
    this.m_LimitCheck = limitCheck;
    this.m_CanScale = canScale;
    // Read only here, so a later change to the property has no effect on this instance.
    this.m_ImplantTesting = RxProperties.getBoolProperty( RxProperties.KEY_B_IMPLANT_TESTING );
  }
  
  public void hideStick()
  {
    this.m_ShowStick = false;
  }
  
  @Override
  public void setLocked( boolean b )
  {
    // The own flag and the lock model are set together, so a locked lock model keeps isLocked true
    // even after this flag is cleared elsewhere.
    this.m_IsLocked = b;
    if( m_lockModel != null )
      m_lockModel.setLocked(b);
  }
  
  @Override
  public boolean isLocked()
  {
    return this.m_IsLocked || (m_lockModel!=null && m_lockModel.isLocked());
  }
  
  public boolean isVisible()
  {
    return m_IsVisible;
  }
  
  public void setVisible( boolean b )
  {
    m_IsVisible = b;
  }
  
  public void showExtension( boolean show)
  {
    this.m_ShowExtension = show;
  }
  
  public void showImplantSafetyArea( boolean show)
  {
    this.m_ShowImplantSafetyArea = show;
  }

  public void showNerveSafetyArea( boolean show)
  {
    this.m_ShowNerveSafetyArea = show;
  }

  public void collisionDetected( boolean implantCollision, boolean nerveCollision )
  {
    m_ImplantCollisionDetected = implantCollision;
    m_NerveCollisionDetected = nerveCollision;
  }

  public boolean isRealistic()
  {
    return m_Realistic;
  }

  public boolean isSegementedTooth()
  {
    return m_Type == 15;
  }
  
  public boolean isIOScan()
  {
    return m_Type == 13;
  }
  

  public boolean isSurfaceOverlay()
  {
    return isIOScan() || isSegementedTooth();
  }
  
  /**
   * Lazily creates an empty even-odd path so callers can append to it; the returned object is the
   * one later drawn and hit-tested.
   */
  public GeneralPath getPath()
  {
    if( m_ImplantShape == null )
      m_ImplantShape = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
    return m_ImplantShape;
  }
  
  @Override
  public void setDataDimensions( int xSize, int ySize, int minY )
  {
    // minY is not stored.
    m_XSize = xSize;
    m_YSize = ySize;
  }

  public void setPanoramaThickness( int thicknessInVoxels )
  {
    m_PanThicknessInVoxels = thicknessInVoxels;
  }
  
  /**
   * The arrays, spline list and matrix are kept by reference, while voxel data and sizes are read
   * from the source once here. Changes to the source therefore need this method to be called
   * again.
   */
  public void setRealisticParameters( IVoxelSource voxelSource, double[] minB, double[] maxB, double[] minY, double[] maxY, ArrayList<RxVector3[]> splineVec, Matrix4d AInIv, double voxelingScale, int type )
  {
    m_MinB = minB;
    m_MaxB = maxB;
    m_MinLimY = minY;
    m_MaxLimY = maxY;
    m_SplineVec = splineVec;
    m_VoxelSource = voxelSource;
    m_VoxelData = m_VoxelSource.getVoxelData();
    m_AInIv = AInIv;
    m_VoxelingScale = voxelingScale;
    m_ImpVoxSizeX = m_VoxelSource.getSizeX();
    m_ImpVoxSizeY = m_VoxelSource.getSizeY();
    m_ImpVoxSizeZ = m_VoxelSource.getSizeZ();
    m_Realistic = true;
    m_SliceType = type;
  }
  
  public void removeRealisticShape()
  {
    // Only the data and the flag are dropped; the other realistic parameters remain, but with
    // m_Realistic false both drawOnImage methods fall back to the cylinder outline.
    m_VoxelData = null;
    m_Realistic = false;
  }

  public boolean hasRealisticShape()
  {
    return m_VoxelData != null;
  }
  
  @Override
  public void setColor( Color newColor )
  {
    m_Color = newColor;
  }
  
  @Override
  public Color getColor()
  {
    return m_Color;
  }
  
  @Override
  public void setActivated( boolean mode )
  {
    m_Activated = mode;
  }
  
  @Override
  public void setAttached( boolean mode )
  {
  }
  
  @Override
  public boolean ctrlPntsSet()
  {
    return m_CtrlPntsSet;
  }
  
  public void addPoints( GeneralPath generalPath )
  {
    // The given path object itself becomes the outline, replacing any earlier one.
    m_ImplantShape = generalPath;
  }
  
  /**
   * Appends a closed polygon: moveTo the first point, lineTo every point including the first
   * again, then back to the first. Four points give one moveTo and five lineTo calls. A second
   * call adds another subpath, and with even-odd winding any overlap with the first is treated as
   * outside.
   */
  public void addPoints( Vector<Point2d> pnts )
  {
    if( pnts.isEmpty() ){
      return;
    }
    Point2d first = pnts.get( 0 );
    if( m_ImplantShape == null ){
      m_ImplantShape = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
    }
    m_ImplantShape.moveTo( (float)first.x, (float)first.y );
    for( Point2d p: pnts ){
      float x = (float)p.x;
      float y = (float)p.y;
      m_ImplantShape.lineTo( x, y );
    }
    m_ImplantShape.lineTo( (float)first.x, (float)first.y );
  }
  
  /**
   * Builds the extension outline the same way addPoints builds the implant outline, appending to
   * any existing extension path.
   */
  public void addExtensionPoints( Vector<Point2d> pnts )
  {
    if(pnts.isEmpty()){
      return;
    }
    Point2d first = pnts.get( 0 );
    if( m_ExtensionShape == null )
      m_ExtensionShape = new GeneralPath( GeneralPath.WIND_EVEN_ODD );

    m_ExtensionShape.moveTo( (float)first.x, (float)first.y );
    for( Point2d p: pnts ){
      float x = (float)p.x;
      float y = (float)p.y;
      m_ExtensionShape.lineTo( x, y );
    }
    m_ExtensionShape.lineTo( (float)first.x, (float)first.y );
  }

  public void removeExtensionShape()
  {
    m_ExtensionShape = null;
  }

  public boolean hasExtensionShape()
  {
    return m_ExtensionShape != null;
  }

  /**
   * Same closed-polygon build as addPoints, for the implant safety area.
   */
  public void addImplantSafetyAreaPoints( Vector<Point2d> pnts )
  {
    if( pnts.isEmpty() ){
      return;
    }
    Point2d first = pnts.get( 0 );
    if( m_ImplantSafetyShape == null )
      m_ImplantSafetyShape = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
    m_ImplantSafetyShape.moveTo( (float)first.x, (float)first.y );
    for( Point2d p: pnts ){
      float x = (float)p.x;
      float y = (float)p.y;
      m_ImplantSafetyShape.lineTo( x, y );
    }
    m_ImplantSafetyShape.lineTo( (float)first.x, (float)first.y );
  }

  public void removeImplantSafetyShape()
  {
    m_ImplantSafetyShape = null;
  }

  public boolean hasImplantSafetyShape()
  {
    return m_ImplantSafetyShape != null;
  }

  /**
   * Same closed-polygon build, for the nerve safety area; fewer than one point leaves the path
   * untouched.
   */
  public void addNerveSafetyAreaPoints( Vector<Point2d> pnts )
  {
    if( pnts.size() < 1 )
      return;
    Point2d first = pnts.get( 0 );
    if( m_NerveSafetyShape == null )
      m_NerveSafetyShape = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
    m_NerveSafetyShape.moveTo( (float)first.x, (float)first.y );
    for( Point2d p: pnts ){
      float x = (float)p.x;
      float y = (float)p.y;
      m_NerveSafetyShape.lineTo( x, y );
    }
    m_NerveSafetyShape.lineTo( (float)first.x, (float)first.y );
  }

  public void removeNerveSafetyShape()
  {
    m_NerveSafetyShape = null;
  }

  public boolean hasNerveSafetyShape()
  {
    return m_NerveSafetyShape != null;
  }

  public boolean hasCutLine()
  {
    // The diameter form of setCtrlPoints relies on this to leave any existing outline alone.
    return m_ImplantShape != null || m_ExtensionShape != null || m_ImplantSafetyShape != null || m_NerveSafetyShape != null;
  }
  
  public void drawOnImage( Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick, int rangeMin )
  {
    // Only the plane path works from a Graphics2D; other realistic slice types draw nothing here
    // unless implant testing is on. m_ShowStick is not applied on this path.
    if( m_Realistic && m_SliceType == 4 )
    {
      drawRealisticPlaneOnImage(g2d,width,height,print,color,scale,stick);
    }
    if( !m_Realistic || m_ImplantTesting )
    {
      drawCylinderOnImage(g2d,print,color,scale,stick);
    }
  }
  
  public void drawOnImage( BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick )
  {
    if( image == null )
    {
      return;
    }

    // The per-instance hideStick setting overrides the caller's stick flag.
    if( !m_ShowStick )
    {
      stick = false;
    }
    if( m_Realistic )
    {
      if( m_SliceType == 4 )
      {
        Graphics2D g2d = image.createGraphics();
        int width       = image.getWidth();
        int height      = image.getHeight();
        drawRealisticPlaneOnImage(g2d,width,height,print,color,scale,stick);
        g2d.dispose();
      }
      else
      {
        if( m_SliceType == 2 )
        {
          // The sectional and panoramic renderers create their own Graphics2D from the image.
          drawRealisticSectionalOnImage(image, print, color, scale, rangeMin, stick );
        }
        else if( m_SliceType == 1 )
        {
          drawRealisticPanoramicOnImage(image, print, color, scale, rangeMin, rangeMax, stick);
        }
      }
    }
    // Runs even after a realistic draw when implant testing is on, so the outline is layered over
    // the voxel overlay.
    if( !m_Realistic || m_ImplantTesting )
    {
      Graphics2D g2d = image.createGraphics();
      drawCylinderOnImage( g2d, print, color, scale, stick );
      g2d.dispose();
    }
  }
  
  public void drawCylinderOnImage( Graphics2D g2d, boolean print, boolean color, double scale, boolean stick )
  {
    // Stores the scale for move, which needs it to place the rotation pivot.
    m_CurScale = scale;
    m_ScaleTrans.setToIdentity();
    m_ScaleTrans.scale(scale, scale );
    try
    {
      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      if( !color )
        g2d.setColor(Color.WHITE);
      else
        g2d.setColor(m_Color);
      AffineTransform origTransform = g2d.getTransform();
      // The preview rotation is applied only after an accepted move in a rotate mode; it wraps
      // every shape, the stick and the handles drawn below.
      if( m_Moved && m_Movement != 0 )
        g2d.transform( m_ScaledRotateTrans );
      if( m_ExtensionShape != null && m_ShowExtension )
        drawCylinderShape( g2d, m_ExtensionShape );
      if( m_ImplantShape != null )
        drawCylinderShape( g2d, m_ImplantShape );
      
      // Safety shapes go after the outlines so they sit on top; the stick and handles come last.
      drawSafetyShapes( g2d );
      
      g2d.setStroke(new BasicStroke( 1 ));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The stick is suppressed whenever the extension outline is switched on.
      if( stick && !m_ShowExtension )
      {
        drawStick( g2d, scale );
      }
      if( m_Activated && !print )
      {
        drawCtrlPoints( g2d, scale );
      }
      // Restores the caller's transform, undoing the preview rotation; an exception skips this and
      // is only logged.
      g2d.setTransform(origTransform);
    }
    catch( Exception ex )
    {
      RxLogWriter.LOG.catching( ex );
    }
  }
  
  /**
   * For each pixel in the scaled implant box, maps it back to slice coordinates, through the
   * matrix to a voxel, and paints it if the voxel bit is set. The marked edge image is then drawn
   * shifted by the drag translation.
   */
  public void drawRealisticPlaneOnImage( Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick )
  {
    m_CurScale = scale;
    m_ScaleTrans.setToIdentity();
    m_ScaleTrans.scale(scale, scale );
    try
    {
      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      if( !color )
        g2d.setColor(Color.WHITE);
      else
        g2d.setColor(m_Color);
      AffineTransform origTransform = g2d.getTransform();
      if( m_Moved && m_Movement != 0 )
        g2d.transform( m_ScaledRotateTrans );

      if( m_ExtensionShape != null && m_ShowExtension )
        drawCylinderShape( g2d, m_ExtensionShape );

      // SURF DRAW
      BufferedImage bi=null;
      int[] impImgBlob = null;
      Composite oldComposite = g2d.getComposite();
      float alpha = 1.0f;
      int type = AlphaComposite.SRC_OVER;
      AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
      g2d.setComposite(composite);
      
      int implantColorInt;
      if( color )
        implantColorInt = 0x50000000 | (m_Color.getRGB()&0xffffff);
      else
        implantColorInt = 0x50000000 | (Color.white.getRGB()&0xffffff);

      // Scaled box padded by 2 pixels and clipped to the image: m_MinB[0] = 10 at scale 2 gives
      // 18, and m_MaxB[0] = 30 gives 62 unless the width is smaller.
      int startx = Math.max(0,(int)((m_MinB[0]*scale)-2));
      int starty = Math.max(0,((int)(m_MinB[1]*scale))-2);
      int endx = Math.min(width,(int)((m_MaxB[0]*scale))+2);
      int endy = Math.min(height,(int)((m_MaxB[1]*scale))+2);

      int impImgW = endx-startx;
      int impImgH = endy-starty;
      if( impImgW <= 0 || impImgH <= 0 ) return;
      if( bi==null || bi.getWidth() != impImgW || bi.getHeight() != impImgH )
      {
        bi = new BufferedImage(impImgW,impImgH,BufferedImage.TYPE_INT_ARGB);
        impImgBlob = ImageTools.getArray24(bi);
      }
      else
      {
        Arrays.fill(impImgBlob,0);
      }

      int currentByte=0,remainder=0,temp = 0;
      float impX,impY,impZ,scaleFactorInvFloat=(float)(1.0/scale);
      // mul multiplies all sixteen elements, so the voxeling scale applies to the translation
      // column as well.
      Matrix4f AInIvTimesVoxScale = new Matrix4f(m_AInIv);
      AInIvTimesVoxScale.mul((float)m_VoxelingScale);
      Point3f p = new Point3f();
      int index=0, x=0,y=0,z=0;
      int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
      for( int i=starty; i<endy; i++ )
      {
        for( int j=startx; j<endx; j++ )
        {
          p.x = j*scaleFactorInvFloat;
          p.y = i*scaleFactorInvFloat;
          p.z=0;

          // p.z is always 0 here, so the third column of the matrix takes no part.
          impX = AInIvTimesVoxScale.m00*p.x + AInIvTimesVoxScale.m01*p.y + AInIvTimesVoxScale.m03;
          impY = AInIvTimesVoxScale.m10*p.x + AInIvTimesVoxScale.m11*p.y + AInIvTimesVoxScale.m13;
          impZ = AInIvTimesVoxScale.m20*p.x + AInIvTimesVoxScale.m21*p.y + AInIvTimesVoxScale.m23;

          // Casts truncate toward zero, so values between -1 and 0 become 0 and pass the range
          // check.
          x = (int)impX;
          y = (int)impY;
          z = (int)impZ;
          if( x<0 || x>=m_ImpVoxSizeX || y<0 || y>=m_ImpVoxSizeY || z<0 || z>=m_ImpVoxSizeZ )
            continue;

          /*imp voxel stored as [x][z][y] to improve cache efficiency, also voxel x&y stored swapped (y,z,x)
          to make the cylinder shape symmetric*/ 
          index = impVoxSizeZY*x+m_ImpVoxSizeY*z+y;
          // index = (x·sizeZ + z)·sizeY + y. With sizes X=4, Y=5, Z=6, voxel (1,2,3) gives 30 + 10
          // + 3 = 43: byte 5, bit 3, mask 8.
          currentByte = index >> 3;
          temp = (index&7);
          // index is non-negative after the range checks, so remainder is simply index & 7.
          remainder = ( (index < 0) ? ( temp==0 ? 0 : temp|0xfffffff8) : temp);
          if( (m_VoxelData[currentByte]&0xff & m_MASK[remainder])>0 )
          {
            impImgBlob[(i-starty)*impImgW + j-startx] = implantColorInt;
          }
        }
      }
      // Edges are marked before drawing so the outline of the voxel cut stays opaque. The +0.5
      // rounds the translated position and the −1 shifts the image one pixel up and left.
      markBinaryEdge( impImgBlob, bi.getWidth(), bi.getHeight() );
      g2d.drawImage( bi, (int)(startx+m_Translation.x*scale+0.5)-1, (int)(starty+m_Translation.y*scale+0.5)-1, null);
      g2d.setComposite(oldComposite);
      // SURF DRAW

      g2d.setStroke(new BasicStroke( 1 ));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if( stick && !m_ShowExtension )
      {
        drawStick( g2d, scale );
      }
      // Unlike the cylinder path, the safety shapes are drawn after the stick here.
      drawSafetyShapes( g2d );

      if( m_Activated && !print )
      {
        drawCtrlPoints( g2d, scale );
      }
      g2d.setTransform(origTransform);
    }
    catch( Exception ex )
    {
      RxLogWriter.LOG.catching( ex );
    }
  }
  
  /**
   * Shared by every instance; created on the first getVoxelModelToBitmap call with one thread per
   * processor counted then.
   */
  public static ExecutorService m_ThreadPool;
    
  /**
   * Renders an implant region as an ARGB bitmap with soft edges. Rows are split across one pool
   * task per processor. Each task samples the 2×2×2 voxels at the truncated voxel position and
   * blends them trilinearly into a coverage value in 0..1, which picks an alpha level from a
   * palette of alpha entries. Returns null when the region is empty. When count is given, count[0]
   * receives the per-task coverage sums, each truncated to int.
   */
  public static BufferedImage getVoxelModelToBitmap(int implantColorInt, double scale, int alpha, int startx, int starty, int endx, int endy, byte[] voxelData, int m_ImpVoxSizeX,
      int m_ImpVoxSizeY, int m_ImpVoxSizeZ, Matrix4d aInIv, double m_VoxelingScale, boolean region, int[] region_colors, short[][] region_colors_lookup, int[] count, Set<Integer> usedLookupsSet )
  {
    // Palette entry i has alpha byte i and the implant RGB. With alpha = 128, a coverage of 0.5
    // gives (0.5·127 + 0.5) = 64, so alpha 64.
    final int[] colors = new int[alpha];
    for( int i = 0; i < alpha; i++ )
    {
      colors[i] = (i << 24);
      colors[i] |= (implantColorInt & 0xffffff);
    }
    
    // White with alpha i; ANDed with an opaque region color this yields that color's RGB with
    // alpha i.
    final int[] rcolors = new int[alpha];
    if( region_colors != null )
    {
      for( int i = 0; i < alpha; i++ )
      {
        rcolors[i] = (i << 24);
        rcolors[i] |= 0xffffff;
      }
    }
    
    int impImgW = endx - startx;
    int impImgH = endy - starty;
    
    BufferedImage bi = null;
    
    if( impImgW > 0 && impImgH > 0 )
    {
      bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
      final int[] impImgBlob = ImageTools.getArray24(bi);
      
      // Two voxel layouts: region mode uses z·X·Y + y·X + x with x varying fastest, otherwise (x·Z
      // + z)·Y + y as in the instance renderers.
      final int impVoxSizeZY = m_ImpVoxSizeZ * m_ImpVoxSizeY;
      final int impVoxSizeXY = m_ImpVoxSizeX * m_ImpVoxSizeY;
      final double m00 = aInIv.m00 * m_VoxelingScale;
      final double m01 = aInIv.m01 * m_VoxelingScale;
      final double m03 = aInIv.m03 * m_VoxelingScale;
      final double m10 = aInIv.m10 * m_VoxelingScale;
      final double m11 = aInIv.m11 * m_VoxelingScale;
      final double m13 = aInIv.m13 * m_VoxelingScale;
      final double m20 = aInIv.m20 * m_VoxelingScale;
      final double m21 = aInIv.m21 * m_VoxelingScale;
      final double m23 = aInIv.m23 * m_VoxelingScale;
      
      final double scaleFactorInvDouble = (1.0 / scale);
      final int alpham1 = alpha - 1;
      
      final int CPUcount = Runtime.getRuntime().availableProcessors();
      if( m_ThreadPool == null )
        m_ThreadPool = Executors.newFixedThreadPool(CPUcount);
      
      final Future[] futures = new Future[CPUcount];
      final double[] counts = new double[CPUcount];
      for( int t = 0; t < CPUcount; t++ )
      {
        // Each task takes impImgH / CPUcount rows and the last takes the remainder: 10 rows on 4
        // processors give rows 0–2, 2–4, 4–6 and 6–10.
        final int ystart = starty + (t == 0 ? 0 : impImgH / CPUcount * t);
        final int ystop = starty + (t == CPUcount - 1 ? impImgH : impImgH / CPUcount * (t + 1));
        final int tf = t;
        final boolean finalRegion = region;
        
        Runnable exec = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            int bugi = 0;
            for( int i = ystart; i < ystop; i++ )
            {
              for( int j = startx; j < endx; j++ )
              {
                final double px = (j * scaleFactorInvDouble);
                final double py = (i * scaleFactorInvDouble);
                
                double xd = m00 * px + m01 * py + m03;
                double yd = m10 * px + m11 * py + m13;
                double zd = m20 * px + m21 * py + m23;
                
                final int x = (int) xd;
                final int y = (int) yd;
                final int z = (int) zd;
                
                // Slot vo = 4·dz + 2·dy + dx within the 2×2×2 block. Out-of-range neighbours still
                // advance vo through the loop update and stay 0.
                final double[] voxels = new double[2 * 2 * 2];
                int vo = 0;
                int hits = 0;
                
                final int endz = z + 2;
                final int endy = y + 2;
                final int endx = x + 2;
                for( int zz = z; zz < endz; zz++ )
                {
                  final int zoff = finalRegion ? impVoxSizeXY * zz : m_ImpVoxSizeY * zz;
                  for( int yy = y; yy < endy; yy++ )
                  {
                    final int zyoff = zoff + (finalRegion ? m_ImpVoxSizeX * yy : yy);
                    for( int xx = x; xx < endx; xx++, vo++ )
                    {
                      if( xx < 0 || xx >= m_ImpVoxSizeX || yy < 0 || yy >= m_ImpVoxSizeY || zz < 0 || zz >= m_ImpVoxSizeZ )
                        continue;
                      int index = finalRegion ? zyoff + xx : impVoxSizeZY * xx + zyoff;
                      
                      if( (voxelData[index >> 3] & 0xff & m_MASK[index & 7]) > 0 )
                      {
                        voxels[vo] = 1;
                        hits++;
                      }
                    }
                  }
                }
                
                // Keeps only the fractional parts as interpolation weights; the truncated integers
                // stay in x, y and z for the colour lookups.
                zd -= z;
                yd -= y;
                xd -= x;
                final double omzd = 1 - zd;
                final double omyd = 1 - yd;
                final double omxd = 1 - xd;
                // trilinear interpolation of the 2x2x2 voxel neighbourhood
                double curv = ((omzd * voxels[0] +
                    zd * voxels[4]) * omyd +
                    (omzd * voxels[2] +
                    zd * voxels[6]) * yd) *
                    omxd +
                    ((omzd * voxels[1] +
                    zd * voxels[5]) * omyd +
                    (omzd * voxels[3] +
                    zd * voxels[7]) * yd) *
                    xd;
                
                // Trilinear blend: bit 0 of the slot index pairs with xd, bit 1 with yd and bit 2
                // with zd. With all fractions 0.5 and four of eight voxels set, curv is 0.5.
                // Pixels with zero coverage stay fully transparent.
                if( curv > 0 )
                {
                  // Each task adds only to its own slot, so no sum is shared between threads.
                  counts[tf] += curv;
                  int ind = (int) (curv * alpham1 + 0.5);
                  if( ind < 0 )
                    ind = 0;
                  if( ind > alpham1 )
                    ind = alpham1;
                  if( region_colors != null )
                  {
                    if( region_colors_lookup != null )
                    {
                      // The lookup is indexed by voxel z row and y·X + x column; every task adds
                      // the index it used to the same usedLookupsSet.
                      if( z >= 0 && z < region_colors_lookup.length && x >= 0 && y >= 0 && (y * m_ImpVoxSizeX + x) < region_colors_lookup[0].length ){
                        int colIdx = region_colors_lookup[z][y * m_ImpVoxSizeX + x];
                        impImgBlob[(i - starty) * impImgW + (j - startx)] = region_colors[ colIdx ] & rcolors[ind];
                        usedLookupsSet.add( colIdx );
                      }
                    }
                    else if( z < region_colors.length )
                    {
                      impImgBlob[(i - starty) * impImgW + (j - startx)] = region_colors[z] & rcolors[ind];
                    }
                    else
                    {
                      impImgBlob[(i - starty) * impImgW + (j - startx)] = colors[ind];
                    }
                  }
                  else
                  {
                    impImgBlob[(i - starty) * impImgW + (j - startx)] = colors[ind];
                  }
                }
              }
            }
            if( bugi > 0 )
              RxLogWriter.LOG.debug("BUGI:" + bugi);
          }
        });
        futures[t] = m_ThreadPool.submit(exec);
      }
      
      // Reset before waiting, so count reflects only this call.
      if( count != null )
        count[0] = 0;
      
      for( int t = 0; t < CPUcount; t++ )
      {
        try
        {
          // A task's exception is dropped and its coverage sum, possibly partial, is still added:
          // sums of 3.7 and 2.9 add 3 + 2 = 5.
          futures[t].get();
        }
        catch( Exception ex )
        {
        }
        if( count != null )
          count[0] += (int) counts[t];
      }
    }
    
    return bi;
  }
  
  /**
   * Same sampling as the plane path, but each voxel coordinate is range-checked as soon as it is
   * computed, and the result is placed rangeMin scaled rows lower, without the rounding and
   * one-pixel shift.
   */
  public void drawRealisticSectionalOnImage( BufferedImage image, boolean print, boolean color, double scale,
      int rangeMin, boolean stick )
  {
    m_CurScale = scale;
    m_ScaleTrans.setToIdentity();
    m_ScaleTrans.scale(scale, scale );
    // This Graphics2D is disposed only at the end of the try block.
    Graphics2D g2d = (Graphics2D) image.getGraphics();
    int width = image.getWidth();
    int height = image.getHeight();
    try
    {
      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      if( !color )
        g2d.setColor(Color.WHITE);
      else
        g2d.setColor(m_Color);
      AffineTransform origTransform = g2d.getTransform();
      if( m_Moved && m_Movement != 0 )
        g2d.transform( m_ScaledRotateTrans );

      if( m_ExtensionShape != null && m_ShowExtension )
        drawCylinderShape( g2d, m_ExtensionShape );

      // SURF DRAW
      BufferedImage bi=null;
      int[] impImgBlob = null;
      Composite oldComposite = g2d.getComposite();
      float alpha = 1.0f;
      int type = AlphaComposite.SRC_OVER;
      AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
      g2d.setComposite(composite);
      
      int implantColorInt;
      if( color )
        implantColorInt = 0x50000000 | (m_Color.getRGB()&0xffffff);
      else
        implantColorInt = 0x50000000 | (Color.white.getRGB()&0xffffff);

      int startx = Math.max(0,(int)((m_MinB[0]*scale)-2));
      int starty = Math.max(0,((int)(m_MinB[1]*scale))-2);
      int endx = Math.min(width,(int)((m_MaxB[0]*scale))+2);
      int endy = Math.min(height,(int)((m_MaxB[1]*scale))+2);

      int impImgW = endx-startx;
      int impImgH = endy-starty;
      if( impImgW <= 0 || impImgH <= 0 ) return;
      if( bi==null || bi.getWidth() != impImgW || bi.getHeight() != impImgH )
      {
        bi = new BufferedImage(impImgW,impImgH,BufferedImage.TYPE_INT_ARGB);
        impImgBlob = ImageTools.getArray24(bi);
      }
      else
      {
        Arrays.fill(impImgBlob,0);
      }
      
      int currentByte=0,remainder=0,temp = 0;
      float scaleFactorInvFloat=(float)(1.0/scale);

      Matrix4f CInIvTimesVoxScale = new Matrix4f(m_AInIv);
      CInIvTimesVoxScale.mul((float)m_VoxelingScale);
      Point3f p = new Point3f();
      int index=0, x=0,y=0,z=0;
      int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
      for( int i=starty; i<endy; i++ )
      {
        for( int j=startx; j<endx; j++ )
        {
          p.x = j*scaleFactorInvFloat;
          p.y = i*scaleFactorInvFloat;
          p.z = 0;

          x = (int)(CInIvTimesVoxScale.m00*p.x + CInIvTimesVoxScale.m01*p.y + CInIvTimesVoxScale.m03);
          if( x<0 || x>=m_ImpVoxSizeX )        continue;
          y = (int)(CInIvTimesVoxScale.m10*p.x + CInIvTimesVoxScale.m11*p.y + CInIvTimesVoxScale.m13);
          if( y<0 || y>=m_ImpVoxSizeY )        continue;
          z = (int)(CInIvTimesVoxScale.m20*p.x + CInIvTimesVoxScale.m21*p.y + CInIvTimesVoxScale.m23);
          if( z<0 || z>=m_ImpVoxSizeZ )        continue;

          /*imp voxel stored as [x][z][y] to improve cache efficiency, also voxel x&y stored swapped (y,z,x)
          to make the cylinder shape symmetric*/ 
          index = impVoxSizeZY*x+m_ImpVoxSizeY*z+y;
          currentByte = index >> 3;
          temp = (index&7);
          remainder = ( (index < 0) ? ( temp==0 ? 0 : temp|0xfffffff8) : temp);
          if( (m_VoxelData[currentByte]&0xff & m_MASK[remainder])>0 )
          {
            impImgBlob[(i-starty)*impImgW + j-startx] = implantColorInt;
          }
        }
      }
      markBinaryEdge( impImgBlob, bi.getWidth(), bi.getHeight() );
      // Vertical offset of the visible range: scale 2 and rangeMin 15 give 30 pixels.
      int cMin = (int)(scale*rangeMin);
      g2d.drawImage( bi, (int)(startx+m_Translation.x*scale), (int)(starty+m_Translation.y*scale)+cMin, null);
      g2d.setComposite(oldComposite);
      // SURF DRAW

      g2d.setStroke(new BasicStroke( 1 ));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if( stick && !m_ShowExtension )
        drawStick( g2d, scale );
      drawSafetyShapes( g2d );

      if( m_Activated && !print )
        drawCtrlPoints( g2d, scale );
      g2d.setTransform(origTransform);
      g2d.dispose();
    }
    catch( Exception ex )
    {
      RxLogWriter.LOG.catching( ex );
    }
  }
  
  /**
   * Two passes. The first maps each image column j to curve position j/scale, interpolates a 3D
   * point from the spline, derives a horizontal normal, and keeps the columns whose vertical ray
   * hits the implant box. The second walks each kept column down the rows for several sheets
   * offset along the normal and counts voxel hits per pixel. The counts then become alpha and
   * brightness.
   */
  public void drawRealisticPanoramicOnImage( BufferedImage image, boolean print, boolean color, double scale,
      int rangeMin, int rangeMax, boolean stick )
  {
    try
    {
      m_CurScale = scale;
      m_ScaleTrans.setToIdentity();
      m_ScaleTrans.scale(scale, scale );
  
      Graphics2D g2d = (Graphics2D) image.getGraphics();
      int width       = image.getWidth();
      int height      = image.getHeight();
      // Rows above the scaled rangeMin are skipped.
      int cMin = (int) (scale * rangeMin + 0.5);
      int xstart = 0;
      int ystart = 0;
      int xend = width;
      int yend = height;
      if( cMin > 0 )
      {
        ystart += cMin;
      }

      double[] splinePnts  = new double[3*(xend-xstart)];
      double[] splinePnts2 = new double[3*(xend-xstart)];

      g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      if( !color )
        g2d.setColor(Color.WHITE);
      else
        g2d.setColor(m_Color);
  
      // Unlike the other renderers, the rotation is applied whenever a rotate mode is set, whether
      // or not a move has been accepted.
      if( m_Movement == UPPER_ROTATE || m_Movement == LOWER_ROTATE )
        g2d.transform( m_ScaledRotateTrans );

      if( m_ExtensionShape != null && m_ShowExtension )
        drawCylinderShape( g2d, m_ExtensionShape );

      // SURF DRAW
      BufferedImage bi=null;
      int[] impImgBlob = null;
      Composite oldComposite = g2d.getComposite();
      float alpha = 1.0f;
      int type = AlphaComposite.SRC_OVER;
      AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
      g2d.setComposite(composite);
      
      int implantColorInt;
      // Alpha byte 0 here; alpha is derived from the per-pixel hit counts below.
      if( color )
        implantColorInt = 0x00000000 | (m_Color.getRGB()&0xffffff);
      else
        implantColorInt = 0x00000000 | (Color.white.getRGB()&0xffffff);

      double floatPos=0, px=0, py=0, pz=0;
      int index=0, x=0,y=0,z=0;
      int minX=0,maxX=0;
      double scaleMinX=0,scaleMaxX=0;
      double posX = 0,posY=0,posZ=0;
      RxVector3 rotUnitHeight = null;
      Vector3d verticalIncVec = new Vector3d();

      int tmpMinY = ((int)(m_MinLimY[1]*scale))-2;
      int tmpMaxY = ((int)(m_MaxLimY[1]*scale))+2;
      // The Y limits narrow the row range only when they are positive and tighter than the current
      // range.
      if( m_MinLimY[1] > 0 )
        if( tmpMinY > ystart )
          ystart = tmpMinY;
      if( m_MaxLimY[1] > 0 )
        if( tmpMaxY < yend )
          yend = tmpMaxY;

      Vector3d cornerVec = new Vector3d();
      Vector3d verticalVec = new Vector3d();
      Vector3d intersectionVec = new Vector3d();

      int currentByte=0,remainder=0,temp = 0;
      double scaleFactorInv = 1/scale;
      double splineSize = m_SplineVec.size();
      int impStartX=-1,impEndX=xend;
      int pos = 0;
      Vector3d zv = new Vector3d(0,0,1);
      for( int j=xstart; j<xend; j++ )
      {
        //finds the corresponding points on spline for x value
        floatPos = j * scaleFactorInv;
        // Column j sits between spline entries floor(j/scale) and the next one; columns without
        // both entries are skipped.
        minX=(int)floatPos;
        maxX = minX+1;
        if( minX<0 || minX>=splineSize ) continue;
        if( maxX<0 || maxX>=splineSize ) continue;
        RxVector3[] pntVec1 = m_SplineVec.get(minX);
        RxVector3[] pntVec2 = m_SplineVec.get(maxX);

        //linear interpolation
        scaleMinX = (maxX-floatPos);
        scaleMaxX = (floatPos-minX);
        // Linear blend of the two curve points: at floatPos 3.25 the weights are 0.75 for entry 3
        // and 0.25 for entry 4.
        posX = pntVec1[0].x*scaleMinX+pntVec2[0].x*scaleMaxX;
        posY = pntVec1[0].y*scaleMinX+pntVec2[0].y*scaleMaxX;
        posZ = pntVec1[0].z*scaleMinX+pntVec2[0].z*scaleMaxX;

        // The height direction is computed once, from the first usable column: element 2 minus
        // element 0, normalized, with z negated to match the flipped z. verticalIncVec is one
        // image row's step, 1/scale of that unit.
        if( rotUnitHeight==null )
        {
          rotUnitHeight = pntVec1[2];
          rotUnitHeight = rotUnitHeight.sub(pntVec1[0]);
          rotUnitHeight = rotUnitHeight.scale(1/rotUnitHeight.len());
          rotUnitHeight.z = -rotUnitHeight.z;
          verticalIncVec.x = rotUnitHeight.x*scaleFactorInv;
          verticalIncVec.y = rotUnitHeight.y*scaleFactorInv;
          verticalIncVec.z = rotUnitHeight.z*scaleFactorInv;
        }

        splinePnts[pos++] = posX;
        splinePnts[pos++] = posY;
        // z is flipped against rangeMax so depth matches the volume's orientation.
        splinePnts[pos++] = rangeMax-posZ-1;
        if( j>xstart )
        {
          double tanx = splinePnts[pos-3]-splinePnts[pos-6];
          double tany = splinePnts[pos-2]-splinePnts[pos-5];
          double tanz = splinePnts[pos-1]-splinePnts[pos-4];
          Vector3d v = new Vector3d(tanx,tany,tanz);
          // zv × tangent = (−ty, tx, 0): a horizontal normal, halved below so neighbouring sheets
          // are half a unit apart.
          v.cross(zv, v);
          v.normalize();
          splinePnts2[pos-3] = v.x/2.0;
          splinePnts2[pos-2] = v.y/2.0;
          splinePnts2[pos-1] = v.z/2.0;
        }

        cornerVec.x = posX;
        cornerVec.y = posY;
        cornerVec.z = rangeMax-posZ-1;
        verticalVec.x = rotUnitHeight.x;
        verticalVec.y = rotUnitHeight.y;
        verticalVec.z = rotUnitHeight.z;
        
        // A ray from the curve point along the height direction is tested against the 3D implant
        // box; hitting columns widen impStartX..impEndX.
        if( hitBoundingBox(m_MinB, m_MaxB, cornerVec, verticalVec, intersectionVec) == true )
        {
          if( impStartX<0 )
            impStartX = j;
          impEndX = j;
        }
      }
      // The last stored normal is overwritten with the one before it.
      splinePnts2[pos-3] = splinePnts2[pos-6];
      splinePnts2[pos-2] = splinePnts2[pos-5];
      splinePnts2[pos-1] = splinePnts2[pos-4];

      // 20 columns of padding on each side, then clipped to the image.
      impStartX -= 20;
      impEndX += 20;
      impStartX = Math.max(xstart,impStartX);
      impEndX = Math.min(xend,impEndX);

      int impImgW = impEndX-impStartX;
      int impImgH = yend-ystart;
      if( impImgW <= 0 || impImgH <= 0 ) return;
      if( bi==null || bi.getWidth() != impImgW || bi.getHeight() != impImgH )
      {
        bi = new BufferedImage(impImgW,impImgH,BufferedImage.TYPE_INT_ARGB);
        impImgBlob = ImageTools.getArray24(bi);
      }
      else
      {
        Arrays.fill(impImgBlob,0);
      }

      int splineIndex=0;
      // Moves the sample start down to ystart rows along the height direction.
      double startIncX = ystart*verticalIncVec.x;
      double startIncY = ystart*verticalIncVec.y;
      double startIncZ = ystart*verticalIncVec.z;
      int impVoxSizeZY = m_ImpVoxSizeZ*m_ImpVoxSizeY;
      // Sheets run from −h to +h: thickness 2 gives h = 1 and three sheets, thickness 5 gives h =
      // 3 and seven sheets.
      int halfPanThickness = (int)(m_PanThicknessInVoxels*0.5+0.5);
      int maxi = 0;
      for( int j=impStartX; j<impEndX; j++ )
      {
        splineIndex = (j-xstart)*3;

        double ipx = splinePnts[splineIndex]+startIncX;
        double ipy = splinePnts[splineIndex+1]+startIncY;
        double ipz = splinePnts[splineIndex+2]+startIncZ;
        double vpx = splinePnts2[splineIndex];
        double vpy = splinePnts2[splineIndex+1];
        double vpz = splinePnts2[splineIndex+2];
        for( int kk=-halfPanThickness; kk<=halfPanThickness; kk++ )
        {
          // a plane is marked by two vectors, middle points and cross of vectors
          // assuming distance from middle point is one vector, and second vector is verticalIncVec
          // a pixel in plane is found by middle and scaling according to verticalIncVec by ystart+i

          px = ipx+(kk)*vpx;
          // Each sheet starts at the column's curve point offset kk times along the half-unit
          // normal.
          py = ipy+(kk)*vpy;
          pz = ipz+(kk)*vpz;

          for( int i=ystart; i<yend; i++ )
          {
            // Full 3D transform with the matrix as stored; every skip below still advances the row
            // step so later rows stay aligned.
            x = (int)(m_AInIv.m00*px + m_AInIv.m01*py + m_AInIv.m02*pz + m_AInIv.m03);
            if( x<0 || x>=m_ImpVoxSizeX )        {px += verticalIncVec.x; py += verticalIncVec.y; pz += verticalIncVec.z; continue;}
            y = (int)(m_AInIv.m10*px + m_AInIv.m11*py + m_AInIv.m12*pz + m_AInIv.m13);
            if( y<0 || y>=m_ImpVoxSizeY )        {px += verticalIncVec.x; py += verticalIncVec.y; pz += verticalIncVec.z; continue;}
            z = (int)(m_AInIv.m20*px + m_AInIv.m21*py + m_AInIv.m22*pz + m_AInIv.m23);
            if( z<0 || z>=m_ImpVoxSizeZ )        {px += verticalIncVec.x; py += verticalIncVec.y; pz += verticalIncVec.z; continue;}
  
            /*imp voxel stored as [x][z][y] to improve cache efficiency, also voxel x&y stored swapped (y,z,x)
            to make the cylinder shape symmetric*/ 
            index = impVoxSizeZY*x+m_ImpVoxSizeY*z+y;
            // Same packed layout as the other renderers: (x·Z + z)·Y + y.
            currentByte = index >> 3;
            temp = (index&7);
            remainder = ( (index < 0) ? ( temp==0 ? 0 : temp|0xfffffff8) : temp);
            if( (m_VoxelData[currentByte]&0xff & m_MASK[remainder])>0 )
            {
              int offset = (i-ystart)*impImgW + (j-impStartX);
              int ov = impImgBlob[offset];
              // Counts hits from all sheets at this pixel; maxi keeps the largest count for
              // normalising.
              impImgBlob[offset]++;
              if( ov+1>maxi )
              {
                maxi = ov+1;
              }
            }
  
            px += verticalIncVec.x;
            py += verticalIncVec.y;
            pz += verticalIncVec.z;
          }
          px += vpx;
          py += vpy;
          pz += vpz;
        }
      }
      // Counts are normalised against half the peak, with the peak raised to at least 16. With
      // maxi 20 and hm 10: count 5 gives alpha 127 in the implant color; count 10 gives 255,
      // capped to 192; count 15 adds (5·2·128)/10 = 128 to each channel at alpha 192.
      if( maxi>0 )
      {
        if( maxi < 16 )
          maxi = 16;
        int hm = maxi/2;

        int implantColorR = (implantColorInt & 0xff0000)>>16;
        int implantColorG = (implantColorInt & 0xff00)>>8;
        int implantColorB = (implantColorInt & 0xff)>>0;
        for( int i=0; i<impImgBlob.length; i++ )
        {
          int ov = impImgBlob[i];
          if( ov>0 )
          {
            if( ov > hm )
            {
              ov = ov-hm;
              ov = ov*2;
              ov = (ov*128)/hm;
              int r = implantColorR+ov;
              if( r > 255 ) r = 255;
              int g = implantColorG+ov;
              if( g > 255 ) g = 255;
              int b = implantColorB+ov;
              if( b > 255 ) b = 255;
              impImgBlob[i] = (192<<24);
              impImgBlob[i]|= (r<<16)|(g<<8)|(b);
            }
            else
            {
              ov = (ov*255)/hm;
              if( ov > 192 ) ov = 192;
              impImgBlob[i] = (ov<<24);
              impImgBlob[i] |= implantColorInt;
            }
          }
        }
      }
      // Edge pixels of the counted region get full alpha over their computed color.
      markBinaryEdge( impImgBlob, bi.getWidth(), bi.getHeight() );
      g2d.drawImage( bi, (int)(impStartX+m_Translation.x*scale), (int)(ystart+m_Translation.y*scale), null);
      g2d.setComposite(oldComposite);
      // SURF DRAW
      g2d.setStroke(new BasicStroke( 1 ));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if( stick && !m_ShowExtension )
        drawStick( g2d, scale );
      drawSafetyShapes( g2d );
  
      if( m_Activated && !print )
        drawCtrlPoints( g2d, scale );
      // The Graphics2D was created here, so its transform is not restored before it is disposed.
      g2d.dispose();
    }
    catch( Exception ex )
    {
      RxLogWriter.LOG.catching( ex );
    }
  }
  
  /**
   * Each handle is an 8-pixel circle centred on the scaled point; the white fill is painted after
   * the black outline and covers its inner part. Black is set again for point 2 because point 1
   * left white.
   */
  private void drawCtrlPoints( Graphics2D g2d, double scale )
  {
    g2d.setColor( Color.BLACK );
    g2d.setStroke(new BasicStroke( 2 ));
    if( m_CtrlPnt1 != null && m_CtrlPnt1.isVisible() )
    {
      g2d.drawOval((int)(m_CtrlPnt1.m_X*scale+0.5)-4, (int)(m_CtrlPnt1.m_Y*scale+0.5)-4,8,8);
      g2d.setColor( Color.WHITE );
      g2d.fillOval((int)(m_CtrlPnt1.m_X*scale+0.5)-4, (int)(m_CtrlPnt1.m_Y*scale+0.5)-4,8,8);
    }
    if( m_CtrlPnt2 != null && m_CtrlPnt2.isVisible() )
    {
      g2d.setColor( Color.BLACK );
      g2d.drawOval((int)(m_CtrlPnt2.m_X*scale+0.5)-4, (int)(m_CtrlPnt2.m_Y*scale+0.5)-4,8,8);
      g2d.setColor( Color.WHITE );
      g2d.fillOval((int)(m_CtrlPnt2.m_X*scale+0.5)-4, (int)(m_CtrlPnt2.m_Y*scale+0.5)-4,8,8);
    }
  }

  /**
   * Draws a line extended past both points by their difference: points (10,10) and (10,20) at
   * scale 1 give a line from (10,0) to (10,30).
   */
  private void drawStick( Graphics2D g2d, double scale )
  {
    if( m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible() )
    {
      double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
      double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
      g2d.drawLine((int)((m_CtrlPnt1.m_X-dx)*scale+0.5), (int)((m_CtrlPnt1.m_Y-dy)*scale+0.5), (int)((m_CtrlPnt2.m_X+dx)*scale+0.5), (int)((m_CtrlPnt2.m_Y+dy)*scale+0.5) );
    }
  }

  private void drawCylinderShape( Graphics2D g2d, GeneralPath cylinder )
  {
    // Translation is applied before scale so drag offsets stay in data units.
    Shape shape = m_TranslateTrans.createTransformedShape( cylinder );
    shape = m_ScaleTrans.createTransformedShape( shape );
    Composite oldcomposite = g2d.getComposite();
    float alpha = 0.2f;
    int type = AlphaComposite.SRC_OVER;
    AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
    g2d.setComposite(composite);
    // Translucent fill at 0.2 alpha, then an opaque one-pixel outline in the current color.
    g2d.fill(shape);
    g2d.setComposite(oldcomposite);
    g2d.setStroke(new BasicStroke( 1 ));
    g2d.draw(shape);

  }

  private void drawSafetyShapes( Graphics2D g2d )
  {
    // The implant safety area is filled in the current color when shown or colliding, and outlined
    // in red only on collision.
    if( m_ImplantSafetyShape != null && (m_ShowImplantSafetyArea || m_ImplantCollisionDetected ) )
    {
      Shape shape = m_TranslateTrans.createTransformedShape( m_ImplantSafetyShape );
      shape = m_ScaleTrans.createTransformedShape( shape );
      Composite oldcomposite = g2d.getComposite();
      float alpha = 0.2f;
      int type = AlphaComposite.SRC_OVER;
      AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
      g2d.setComposite(composite);
      g2d.fill(shape);
      g2d.setComposite(oldcomposite);
      g2d.setStroke(new BasicStroke( 1 ));
      if( m_ImplantCollisionDetected )
      {
        g2d.setColor( Color.RED );
        g2d.draw(shape);
      }
    }
    if( m_NerveSafetyShape != null && (m_ShowNerveSafetyArea || m_NerveCollisionDetected) )
    {
      Shape shape = m_TranslateTrans.createTransformedShape( m_NerveSafetyShape );
      shape = m_ScaleTrans.createTransformedShape( shape );
      float[] dash = { 2f };
      // Dashes of 2 on, 2 off, starting at phase 2.
      g2d.setStroke(new BasicStroke( 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2.0f,
          dash, 2.0f ) );
      // The color is restored after the nerve outline so later strokes keep their color.
      Color oldColor = g2d.getColor();
      g2d.setColor(Color.RED);
      g2d.draw(shape);
      g2d.setColor(oldColor);
    }
  }

  public void hideCtrlPoints()
  {
    // drawStick, drawCtrlPoints and contains all test visibility, so hidden handles are neither
    // drawn nor picked.
    if( m_CtrlPnt1 != null )
    {
      m_CtrlPnt1.setVisible(false);
    }
    if( m_CtrlPnt2 != null )
    {
      m_CtrlPnt2.setVisible(false);
    }
  }
  
  @Override
  public void setCtrlPoints( Vector<PointProjection> ctrlPnts )
  {
    // A null vector clears everything; otherwise at least two elements are needed.
    if( ctrlPnts == null )
    {
      m_CtrlPnts = null;
      m_CtrlPnt1 = m_CtrlPnt2 = null;
      m_CtrlPntsSet = false;
      m_AttachedPnt1 = m_AttachedPnt2 = null;
    }
    else
    {
      // The caller's objects are stored, not copied, so translate drags change the caller's
      // points.
      m_CtrlPnts = ctrlPnts;
      m_CtrlPnt1 = ctrlPnts.get(0);
      m_CtrlPnt2 = ctrlPnts.get(1);
      m_CtrlPntsSet = true;
      m_AttachedPnt1 = m_CtrlPnt1;
      m_AttachedPnt2 = m_CtrlPnt2;
    }
  }
  
  public void setCtrlPoints( Vector<PointProjection> ctrlPnts , double implantDiam )
  {
    if( ctrlPnts == null )
    {
      m_CtrlPnts = null;
      m_CtrlPnt1 = m_CtrlPnt2 = null;
      m_CtrlPntsSet = false;
      m_AttachedPnt1 = m_AttachedPnt2 = null;
    }
    else
    {
      m_CtrlPnts = ctrlPnts;
      m_CtrlPnt1 = ctrlPnts.get(0);
      m_CtrlPnt2 = ctrlPnts.get(1);
      m_CtrlPntsSet = true;
      m_AttachedPnt1 = m_CtrlPnt1;
      m_AttachedPnt2 = m_CtrlPnt2;
      // Builds a rectangle of the given diameter around the segment only on slice type 1 when no
      // outline exists yet.
      if( !this.hasCutLine() && m_SliceType == 1 )
      {
        double x1 = m_CtrlPnt1.m_X;
        double x2 = m_CtrlPnt2.m_X;
        double y1 = m_CtrlPnt1.m_Y;
        double y2 = m_CtrlPnt2.m_Y;
        double radius = 0.5 * implantDiam;
        // outline: both control points offset by the radius perpendicular to their axis

        Vector2d vec = new Vector2d( x2 - x1, y2 - y1 );
        // Corners are each point offset by ±radius along the perpendicular (−vy, vx). Points (0,0)
        // and (0,10) with diameter 4 give (−2,0), (2,0), (2,10), (−2,10).
        vec.normalize();

        Vector<Point2d> points = new Vector<>();
        points.add( new Point2d( x1 - vec.y * radius, y1 + vec.x * radius ) );
        points.add( new Point2d( x1 + vec.y * radius, y1 - vec.x * radius ) );
        points.add( new Point2d( x2 + vec.y * radius, y2 - vec.x * radius ) );
        points.add( new Point2d( x2 - vec.y * radius, y2 + vec.x * radius ) );
        addPoints( points );
      }
    }
  }

  @Override
  public void move( Point currPnt, int wDir, int hDir )
  {
    Point p = new Point(currPnt.x,currPnt.y);
    // A negative direction mirrors the coordinate against the data size: with m_XSize 500, x = 120
    // becomes 380.
    if( wDir < 0 ) p.x = m_XSize-currPnt.x;
    if( hDir < 0 ) p.y = m_YSize-currPnt.y;

    move( p );
  }
  
  /**
   * Movement is accepted when limit checking is off or both control points stay inside the
   * data. m_PrevPnt advances only for accepted moves, so a rejected delta is carried into the next
   * one.
   */
  @Override
  public void move( Point currPnt )
  {
    // Delta from the last accepted position; after a rejected move m_PrevPnt stays put.
    double diffX = currPnt.getX()-m_PrevPnt.getX();
    double diffY = currPnt.getY()-m_PrevPnt.getY();
    if (!m_LimitCheck || movementInLimits(diffX,diffY))
    {
      m_AttachedPnt1 = m_CtrlPnt1;
      m_AttachedPnt2 = m_CtrlPnt2;
      // The angle is rebuilt on each call from the control points' current positions, which do not
      // change until getAttachedPoint, so a drag does not accumulate rotation. Point 2 is the
      // pivot here and point 1 follows the cursor.
      if( m_Movement == UPPER_ROTATE )
      {
        {
          // A cursor at point 1's truncated coordinates leaves the previous rotation in place.
          if( currPnt.x != (int)m_AttachedPnt1.m_X || currPnt.y != (int)m_AttachedPnt1.m_Y )
          {
            double angle = RxMathUtils.getRotationAngle( m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y,
                m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y, currPnt.x, currPnt.y);
            m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle,m_AttachedPnt2.m_X*m_CurScale,m_AttachedPnt2.m_Y*m_CurScale);
            m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle,m_AttachedPnt2.m_X,m_AttachedPnt2.m_Y);
            m_Moved = true;
          }
        }
      }
      else if( m_Movement == LOWER_ROTATE )
      {
        {
          // Mirror of the upper case: point 1 is the pivot and point 2 follows the cursor.
          if( currPnt.x != (int)m_AttachedPnt2.m_X || currPnt.y != (int)m_AttachedPnt2.m_Y )
          {
            double angle = RxMathUtils.getRotationAngle( m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y,
                m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y, currPnt.x, currPnt.y);
            m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle,m_AttachedPnt1.m_X*m_CurScale,m_AttachedPnt1.m_Y*m_CurScale);
            m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle,m_AttachedPnt1.m_X,m_AttachedPnt1.m_Y);
            m_Moved = true;
          }
        }
      }
      else if( m_Movement == 0 )
      {
        if( !currPnt.equals( m_PrevPnt ) )
        {
          // The outline transform, the running translation and both control points are shifted by
          // the same delta so they stay aligned; point 2 is assumed set whenever point 1 is.
          if( m_AttachedPnt1 != null )
          {
            {
              m_TranslateTrans.translate( diffX, diffY );
              m_Translation.x += diffX;
              m_Translation.y += diffY;
              m_AttachedPnt1.m_X += diffX;
              m_AttachedPnt1.m_Y += diffY;
              m_AttachedPnt2.m_X += diffX;
              m_AttachedPnt2.m_Y += diffY;
              m_Moved = true;
            }
          }
        }
      }
      // Stores the caller's Point object itself.
      m_PrevPnt = currPnt;
    }
  }

  /**
   * Without control points every move is in limits. Otherwise point 1 must land in (0, size] and
   * point 2 in [0, size) on each axis, after adding the delta.
   */
  protected boolean movementInLimits( double diffx, double diffy )
  {
    boolean inLimits = true;
    if( m_CtrlPntsSet )
    {
      double newX = m_CtrlPnt1.m_X + diffx;
      double newY = m_CtrlPnt1.m_Y + diffy;
      if( newX <= 0 || newX > m_XSize || newY <= 0 || newY > m_YSize )
      {
          inLimits = false;
      }
      if( inLimits )
      {
        newX = m_CtrlPnt2.m_X + diffx;
        newY = m_CtrlPnt2.m_Y + diffy;
        if( newX < 0 || newX >= m_XSize || newY < 0 || newY >= m_YSize )
        {
            inLimits = false;
        }
      }
    }
    return inLimits;
  }
  
  @Override
  public boolean moved()
  {
    return m_Moved;
  }

  
  /**
   * Signed angle from base→moved to base→cursor, with the sign taken from the 2D cross product.
   * Base (0,0), moved (1,0) and cursor (0,1) give a determinant of 1 and +π/2. A zero determinant
   * takes the negative branch.
   */
  protected double getAngle( Point currPnt, PointProjection basePnt, PointProjection movedPnt )
  {
    double angle = 0;
    Vector2d prevDirec = new Vector2d(movedPnt.m_X,movedPnt.m_Y);
    Vector2d currDirec = new Vector2d(currPnt.getX(),currPnt.getY());
    Point2d base = new Point2d(basePnt.m_X,basePnt.m_Y);
    prevDirec.sub( base );
    currDirec.sub( base );
    double determ = prevDirec.x*currDirec.y - currDirec.x*prevDirec.y;
    if( determ > 0 )
    {
      angle = prevDirec.angle( currDirec );//(+)
    }
    else
    {
      angle = -1.0*prevDirec.angle( currDirec );
    }
    return angle;
  }
  
  @Override
  public int getMovement()
  {
    return m_Movement;
  }
  
  @Override
  public int getId()
  {
    return m_Id;
  }
  
  @Override
  public PointProjection getAttachedPoint()
  {
    // Translate mode re-links the control points to the attached points, which are already
    // shifted.
    if( m_Movement == 0 )
    {
      m_CtrlPnt1 = m_AttachedPnt1;
      m_CtrlPnt2 = m_AttachedPnt2;
      return m_CtrlPnt1;
    }
    if( m_Movement == LOWER_ROTATE )
    {
      // m_NonScaledRotateTrans is not reset here, so a second call passes the same rotation to the
      // point again.
      m_CtrlPnt2.transform( m_NonScaledRotateTrans );
      return m_CtrlPnt2;
    }
    // Every mode other than 0 and LOWER_ROTATE rotates point 1.
    m_CtrlPnt1.transform( m_NonScaledRotateTrans );
    return m_CtrlPnt1;
  }
  
  @Override
  public Point2f getTranslation()
  {
    return m_Translation;
  }

  public boolean contains( Point pnt, double scale, int minY, boolean rightMouseDown )
  {
    return contains( pnt, scale, minY );
  }
  
  @Override
  public boolean contains( Point pnt, double scale, int minY )
  {
    boolean pntHit = false;
    // A locked model reports no hit and leaves the drag state unchanged.
    if( isLocked() )
    {
      return pntHit;
    }
    // Point 1 comes first. If the cursor also covers point 2, the handles overlap and the drag
    // translates rather than rotates.
    if( m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains( pnt, scale, minY ) )
    {
      pntHit = true;
      if( m_CtrlPnts.get(1).contains( pnt, scale, minY ) )
      {
        m_Movement = 0;
      }
      else
      {
        m_Movement = 1;
      }
    }
    else if( m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains( pnt, scale, minY ) )
    {
      pntHit = true;
      if( m_CtrlPnts.get(0).contains( pnt, scale, minY ) )
      {
        m_Movement = 0;
      }
      else
      {
        m_Movement = 2;
      }
    }
    else if( m_ImplantShape != null )
    {
      // The outline is hit-tested in unscaled coordinates with minY added to y, without the drag
      // translation.
      double scaX = pnt.getX() / scale;
      double scaY = pnt.getY() / scale;
      if( m_ImplantShape.contains( scaX, scaY+minY ) )
      {
        pntHit = true;
        m_Movement = 0;
        Rectangle2D bounds = m_ImplantShape.getBounds2D();
        // Bounds x 10..50 and y 20..40 with grab (18,35) give min(8,32) = 8, then min(15,8) = 8,
        // then min(8,5) = 5.
        m_MinDistance    = (int) Math.min( scaX-bounds.getMinX(), bounds.getMaxX()-scaX );
        m_MinDistance    = (int) Math.min( scaY-bounds.getMinY(), m_MinDistance );
        m_MinDistance    = (int) Math.min( m_MinDistance, bounds.getMaxY()-scaY );
      }
    }
    if( pntHit )
    {
      // Seeds m_PrevPnt in the same unscaled, minY-shifted space, so the first move delta is
      // measured from the grab point.
      m_PrevPnt = new Point( (int)(pnt.x/scale),(int)(pnt.y/scale)+minY );
    }
    return pntHit;
  }
  
  /**
   * Builds a rectangle of half-width 10 around the segment between the control points. Inserting
   * alternately at the end and at the front orders the corners around it: points (0,0) and (0,20)
   * give (−10,20), (−10,0), (10,0), (10,20).
   */
  protected void defineBounds()
  {
    if( !m_CtrlPntsSet )
      return;
    Vector<Point2f> tmp = new Stack<>();
    double dx = 0,dy = 0;
    double c1x = m_CtrlPnt1.m_X;
    double c2x = m_CtrlPnt2.m_X;
    double c1y = m_CtrlPnt1.m_Y;
    double c2y = m_CtrlPnt2.m_Y;
    double len = m_CtrlPnt1.distance(m_CtrlPnt2);
    dx = (c2x-c1x)/len*10;
    dy = (c2y-c1y)/len*10;
    Point2f pnt = new Point2f((float)(c1x+dy),(float)(c1y-dx));
    tmp.add( pnt );
    pnt = new Point2f((float)(c1x-dy),(float)(c1y+dx));
    tmp.add( 0, pnt );
    pnt = new Point2f((float)(c2x+dy),(float)(c2y-dx));
    tmp.add( pnt );
    pnt = new Point2f((float)(c2x-dy),(float)(c2y+dx));
    tmp.add( 0, pnt );

    m_Bounds = new GeneralPath( GeneralPath.WIND_NON_ZERO );
    pnt = tmp.get(0);
    m_Bounds.moveTo( pnt.x, pnt.y );
    for( Point2f p: tmp )
    {
      m_Bounds.lineTo( p.x, p.y );
    }
    m_Bounds.closePath();
  }
  
  @Override
  public int getMinFrameDistance()
  {
    return m_MinDistance;
  }
  
  @Override
  public int getType()
  {
    return m_Type;
  }
  
  @Override
  public boolean viewType()
  {
    return false;
  }
  
  @Override
  public String getValue()
  {
    return null;
  }
  
  @Override
  public int getAnnotationNumber()
  {
    return -1;
  }

  /**
   * In place, any non-zero pixel with a zero 8-neighbour gets alpha 255 and keeps its RGB.
   * Rewritten pixels stay non-zero, so the rewriting never changes later tests. Neighbours outside
   * the image are not checked, so pixels on the image border are not edges by themselves.
   */
  protected void markBinaryEdge( int[] imgSrc, int imgWidth, int imgHeight )
  {
    int pos = 0;
    boolean edgePixel = false;
    for( int i = 0; i < imgHeight; i++ )
    {
      for( int j = 0; j < imgWidth; j++ )
      {
        edgePixel = false;
        pos = (i*imgWidth+j);
        if( i < 0 || i >= imgHeight || j < 0 || j >= imgWidth ) continue;
        if( imgSrc[pos] == 0 ) continue;
        if( i-1>=0 && j-1>=0 && imgSrc[pos-imgWidth-1]==0 ) edgePixel=true;
        else if( i-1>=0 && imgSrc[pos-imgWidth]==0 ) edgePixel=true;
        else if( i-1>=0 && j+1<imgWidth && imgSrc[pos-imgWidth+1]==0 ) edgePixel=true;
        else if( j-1>=0 && imgSrc[pos-1]==0 ) edgePixel=true;
        else if( j+1<imgWidth && imgSrc[pos+1]==0 ) edgePixel=true;
        else if( i+1<imgHeight && j-1>=0 && imgSrc[pos+imgWidth-1]==0 ) edgePixel=true;
        else if( i+1<imgHeight && imgSrc[pos+imgWidth]==0 ) edgePixel=true;
        else if( i+1<imgHeight && j+1<imgWidth && imgSrc[pos+imgWidth+1]==0 ) edgePixel=true;
        if( edgePixel ) imgSrc[pos] = (255<<24) | (imgSrc[pos]&0xffffff);
      }
    }
  }

  /**
   * Scratch arrays reused by every hitBoundingBox call on this instance, so calls must not
   * overlap.
   */
  double origin[] = new double[3];
  double dir[] = new double[3];
  double coord[] = new double[3];
  int quadrant[] = new int[3];
  double maxT[] = new double[3];
  double candidatePlane[] = new double[3];
  
  /**
   * Ray–box test. If the origin is inside on all three axes, the origin is the hit. Otherwise it
   * takes the distance to each candidate face, keeps the largest, rejects a negative one, and
   * checks that the other coordinates at that distance lie in the box. The hit point is written
   * into c.
   */
  protected boolean hitBoundingBox(double[] minB, double[] maxB, Vector3d orig, Vector3d d, Vector3d c)
  {
      int RIGHT = 0;
      int LEFT = 1;
      int MIDDLE = 2;
      boolean inside = true;
      int i;
      int whichPlane = 0;
      
      dir[0] = d.x;
      dir[1] = d.y;
      dir[2] = d.z;
      origin[0] = orig.x;
      origin[1] = orig.y;
      origin[2] = orig.z;
      /* Find candidate planes; this loop can be avoided if
      rays cast all from the eye(assume perspective view) */
      for (i=0; i<3; i++)
      {
        // Each axis is classified as below the box, above it or within it; only axes outside get a
        // candidate face.
        if(origin[i] < minB[i])
        {
          quadrant[i] = LEFT;
          candidatePlane[i] = minB[i];
          inside = false;
        }
        else if (origin[i] > maxB[i])
        {
          quadrant[i] = RIGHT;
          candidatePlane[i] = maxB[i];
          inside = false;
        }
        else
        {
          quadrant[i] = MIDDLE;
        }
      }
      /* Ray origin inside bounding box */
      if(inside)
      {
        c.x = origin[0];
        c.y = origin[1];
        c.z = origin[2];
        return true;
      }
      
      /* Calculate T distances to candidate planes */
      for (i=0; i<3; i++)
      {
        // Axes within the box or with zero direction get −1, so they are never the chosen face
        // unless every axis is, which then fails.
        if (quadrant[i] != MIDDLE && dir[i] !=0.0)
          maxT[i] = (candidatePlane[i]-origin[i]) / dir[i];
        else
          maxT[i] = -1.;
      }
      
      /* Get largest of the maxT's for final choice of intersection */
      for (i=1; i<3; i++)
      {
        // The largest distance is the last face the ray crosses entering the box. Box [0,10]³,
        // origin (5,5,−5) and direction (0,0,1) give t = 5 on z only.
        if (maxT[whichPlane] < maxT[i])
          whichPlane = i;
      }
      
      /* Check final candidate actually inside box */
      if (maxT[whichPlane] < 0.) return false;
      // Continuing that example: x and y at t = 5 are 5 and 5, inside the box, so the hit is
      // (5,5,0).
      for (i=0; i<3; i++)
      {
        if (whichPlane != i)
        {
          coord[i] = origin[i] + maxT[whichPlane] *dir[i];
          if (coord[i] < minB[i] || coord[i] > maxB[i])
           return false;
        }
        else
        {
          coord[i] = candidatePlane[i];
        }
      }
      c.x = coord[0];
      c.y = coord[1];
      c.z = coord[2];
      return true; /* ray hits box */
      
    }

  @Override
  public boolean activated()
  {
    return m_Activated;
  }
  
  @Override
  public boolean canScale()
  {
    return m_CanScale;
  }

  public boolean hasAbutment()
  {
    return false;
  }

  public boolean hasCrown()
  {
    return false;
  }

  public boolean hasSleeve()
  {
    return false;
  }

  public boolean isGroup()
  {
    return false;
  }

  @Override
  public boolean isROI3D()
  {
    return false;
  }


}
