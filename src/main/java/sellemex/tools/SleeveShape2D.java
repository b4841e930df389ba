package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2d;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImplant;
import sellemex.types.CSleeve;

/**
 * 2D shape of the sleeve of an implant. It allows moving and rotating the sleeve
 */
public class SleeveShape2D
{
	/** the entire bounds of the parts of the implant */
	private GeneralPath		m_Bounds;
	
	/** the color of the shape */
    private Color					m_Color;
    
	/** the id of the sleeve */
    private int						m_Id;

	/** the current set of contol points at original size orientation */	
	private PointProjection 		m_CtrlPnt1;
	private PointProjection 		m_CtrlPnt2;

	private PointProjection 		m_AttachedPnt1;
	private PointProjection 		m_AttachedPnt2;

	private Point		m_PrevPnt = new Point();

	private AffineTransform		m_ScaledRotateTrans = new AffineTransform();
    private AffineTransform		m_NonScaledRotateTrans = new AffineTransform();
    private AffineTransform		m_TranslateTrans = new AffineTransform();
    private AffineTransform		m_ScaleTrans = new AffineTransform();
	private AffineTransform		m_OriginalTrans = new AffineTransform();

	/** indicates the type of movement */
	private int						m_Movement;
	
	/** indicates if a movement shall result in a rotation of the curve around 1 point */
	public static final int			TRANSLATION = 0;
	public static final int			UPPER_ROTATE = 1;
	public static final int			LOWER_ROTATE = 2;

	/** the display modes of the curve */
	private boolean							m_Activated = false;
	private boolean							m_CtrlPntsSet = false;
	
	/** indicates if the curve is moved after its initialization */
	private boolean							m_Moved = false;
	private boolean							m_First = true;
  private boolean							m_Visible = true;
	public int 									pntCnt=0;
	
	BufferedImage outputImage;
  
	/** a set of points on a frame */
	LinkedList<Point2d>			m_Points;
	private int									m_MinX;
	private int									m_MaxX;
	private int									m_MinY;
	private int									m_MaxY;

	/** size of image */
	private int									m_XSize=0;
	private int									m_YSize=0;

	private Point2f							m_Translation=new Point2f();

	/** radius a frame can at least move before */
	private int									m_MinDistance = 0;
	
	/** the actual scale of the drawings */
	private double								m_CurScale = 1.0;
	
	private Shape								m_ImplantShape;
    
	/** limitation of the movement of the curve */
	private boolean								m_LimitCheck = true;

  /** bit masks for reading the packed voxel data */
	static final int m_MASK[]	= { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

  /** thresholds for intensity values */
  private double[]						m_MinB, m_MaxB;
  private double[]						m_MinLimY, m_MaxLimY;
  
  private byte[]				m_ImplantVoxelData;
  
  private boolean				m_Realistic = false;
  private int						m_SliceType = 0;
  private boolean				m_HasPoints = false;
  private CImplant			m_Implant;
  private CSleeve				m_Sleeve;
  
  private double				m_PixelSize;
  private IVoxelSource																m_VoxelReader;
	private double 							m_VoxelizingScale;
	
	private double 							m_OrigRotation = 0;
	private double							m_SleeveLength;
  
    /** true if the output is for testing and debugging only */
    private static final boolean		DEBUG = false;

    
	public SleeveShape2D(CImplant implant, double xpixelsize)
	{
		m_PixelSize=xpixelsize;

    // Must run before initShape, which reads m_Sleeve. generateShape then builds on the points set
    // by initShape.
    setImplant(implant);

    initShape();
		generateShape();
	}
	  
  /**
   * sets the array of voxels for each of the
   * sides of the implant that is drawn in realistic form
   */
  public void setVoxelBytes(byte[] voxBytes) {

    // Null turns off realistic drawing but keeps the previous reader and voxel data.
    if (voxBytes != null) {

      m_VoxelReader = new VoxelFileReader();
      m_ImplantVoxelData = m_VoxelReader.load3DData(voxBytes);
      // The factor between voxels and image pixels. The slice is scaled by its inverse times the
      // display scale. Example: pixel size 0.2, voxeling scale 0.1 and resolution 0.5 give 0.2 *
      // 10 * 0.5 = 1.0. The float cast drops double precision.
      m_VoxelizingScale = (float) (m_PixelSize * (1.0 / m_VoxelReader.getVoxelingScale()) * m_VoxelReader.getVoxelizingRes());
      m_Realistic = true;
    } else
      m_Realistic = false;
  }

  public CSleeve getCurrentSleeve() {
	  return m_Sleeve;
  }

  public void setDataDimensions(int xSize, int ySize)
  {
    m_XSize = xSize;
    m_YSize = ySize;
  }
  public void setColor(Color newColor)
  {
  	m_Color = newColor;
  }
    
  /**
   * Indicates if the curve is activated or not
   * for displaying control points and accepting mouse events
   * @param mode	true if curve is activated
   */
  public void setActivated(boolean mode) { m_Activated = mode;}
  
  public boolean isActivated() {return m_Activated;}

  public boolean ctrlPntsSet()
  {
  	return m_CtrlPntsSet;
  }

	/**
	 *	Initializes the control points from the implant axis and the sleeve dimensions
	 */
 	private void initShape()
	{
				
		double x1 = m_Implant.getImplant().getOcclusalX();
		double y1 = m_Implant.getImplant().getOcclusalY();
		double x2 = m_Implant.getImplant().getApicalX();
		double y2 = m_Implant.getImplant().getApicalY();
		
		double w = m_Sleeve.getOuterDiam()/m_PixelSize;
		m_SleeveLength = m_Sleeve.getTotalHeight()/m_PixelSize;
		
		// Distance from the occlusal point back along the axis to the sleeve's top, in pixels.
		// Example: height 5, offset 1, pixel size 0.2 give 30 pixels.
		double implantToSleeveDist = (m_Sleeve.getTotalHeight() + m_Sleeve.getImplantOffset())/m_PixelSize;
	
		double dx = x2-x1;
		double dy = y2-y1;
		double dist = Math.sqrt(dx*dx + dy*dy);
		
		// The occlusal and apical points must differ. Otherwise dist is zero and both coordinates
		// become NaN.
		dx = dx * implantToSleeveDist / dist;
		dy = dy * implantToSleeveDist / dist;
		
		// Moves point 1 away from the apex, opposite to the axis direction.
		x1 -= dx;
		y1 -= dy;
		
		m_CtrlPnt1 = new PointProjection(0, 4, PointProjection.CIRCLE, 10); m_CtrlPnt1.set(x1, y1);
		m_CtrlPnt2 = new PointProjection(0, 4, PointProjection.CIRCLE, 10); m_CtrlPnt2.set(x2, y2);

		m_CtrlPntsSet = true;
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
	
	}
 	/**
	 *	Generates the actual shape of the sleeve from its control points
	 */
 	void generateShape()
	{
				
		double x1 = m_CtrlPnt1.m_X;
		double y1 = m_CtrlPnt1.m_Y;
		double x2 = m_CtrlPnt2.m_X;
		double y2 = m_CtrlPnt2.m_Y;
		
		double w = m_Sleeve.getOuterDiam()/m_PixelSize;
		m_SleeveLength = m_Sleeve.getTotalHeight()/m_PixelSize;
		
		double implantToSleeveDist = (m_Sleeve.getTotalHeight() + m_Sleeve.getImplantOffset())/m_PixelSize;
	
		double dx = x2-x1;
		double dy = y2-y1;
		double dist = Math.sqrt(dx*dx + dy*dy);
		
		dx = dx * implantToSleeveDist / dist;
		dy = dy * implantToSleeveDist / dist;
		
		m_CtrlPnt1 = new PointProjection(0, 4, PointProjection.CIRCLE, 10); m_CtrlPnt1.set(x1, y1);
		m_CtrlPnt2 = new PointProjection(0, 4, PointProjection.CIRCLE, 10); m_CtrlPnt2.set(x2, y2);

		m_CtrlPntsSet = true;
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		double dx2 = m_CtrlPnt2.m_X-m_CtrlPnt1.m_X;
		double dy2 = m_CtrlPnt2.m_Y-m_CtrlPnt1.m_Y;
		Math.atan2(dy2,dx2);
				
		// The rectangle is first built pointing straight down from point 1, w wide and centered on
		// x1. It is then rotated about point 1 onto the axis toward point 2.
		m_ImplantShape = new Rectangle2D.Double(x1-w/2, y1, w, m_SleeveLength);		
		m_OrigRotation = getAngle(x1,y1+m_SleeveLength,m_CtrlPnt1,m_CtrlPnt2, true);
		m_OriginalTrans = AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X, m_CtrlPnt1.m_Y);
		m_ImplantShape = m_OriginalTrans.createTransformedShape(m_ImplantShape);
	
	}

/**
	 * Indicates if a curve has points on the edges of a frame
    */
  public boolean hasPoints()
  {
  	return m_HasPoints;
  }
/**
	 * Adds a point to a set of points. It will handle the maximum and minimum coordinate values
    */
	public void addPoint(Point2d newPnt)
	{
		if(m_Points.size()==0)
		{
			m_Points.add(newPnt);
			m_MinX = m_MaxX = (int)newPnt.x;
			m_MinY = m_MaxY = (int)newPnt.y;
			return;
		}
		
		m_Points.add(newPnt);
		
		int x = (int)newPnt.x;
		int y = (int)newPnt.y;
		
		// else-if works because the first point sets both min and max, so one value cannot be
		// below min and above max at once.
		if(x<m_MinX)
			m_MinX=x;
		else if(x>m_MaxX)
			m_MaxX=x;
		if(y<m_MinY)
			m_MinY=y;
		else if(y>m_MaxY)
			m_MaxY=y;	
	}
	
	public void addPoint(int x, int y, boolean print)
	{
		Point2d np = new Point2d(x, y);
		if(m_Points.size()==0)
		{
			m_Points.add(np);
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			return;
		}
		
		Point2d fp = m_Points.getFirst();
		Point2d lp = m_Points.getLast();

		double fdist = Math.abs(fp.y-y);
		double ldist = Math.abs(lp.y-y);
		
		// A point whose y differs by more than 1 from the first point goes to the front. Otherwise
		// it is appended.
		if(fdist>1.0)
			m_Points.addFirst(np);
		else
			m_Points.add(np);
		
		if(x<m_MinX)
			m_MinX=x;
		else if(x>m_MaxX)
			m_MaxX=x;
		if(y<m_MinY)
			m_MinY=y;
		else if(y>m_MaxY)
			m_MaxY=y;	
	}
	
	/**
	 * Draws the sleeve on an image
	 * @param	image		image on which the graphics will be drawn
	 * @param	print		true if the output device is printer and false otherwise
	 * @param	color		true if the output is to be printed in color and false otherwise 
	 * @param scale
	 */
	public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	{
    	// check to draw realistic or normal

      if (m_Realistic)
      {
      	// The outline is drawn first so the voxel slice lies on top of it.
      	drawCylinderOnImage(image, print, color, scale, stick);
        drawRealisticOnImage(image, print, color, scale, stick);
      }
      else
      {
      	drawCylinderOnImage(image, print, color, scale, stick);
      }
	}


	/**
	 * Draws the outline of the sleeve and its control points on the image
	 * @param	image		image on which the graphics will be drawn
	 * @param	print		true if the output device is printer and false otherwise
	 */
	public void drawCylinderOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	{
		m_CurScale = scale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		
	    try
	    {
	    	Graphics2D m_G2d = image.createGraphics();
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

	    	if(print&&!color)
				m_G2d.setColor(Color.WHITE);
			else			
				m_G2d.setColor(m_Color);

	    	Shape shape = m_ScaleTrans.createTransformedShape(m_ImplantShape);

	    	// The fill is drawn at 20% opacity, and the composite is restored so the outline is
	    	// drawn opaque.
	    	Composite oldcomposite = m_G2d.getComposite();
            float alpha = 0.2f;
            int type = AlphaComposite.SRC_OVER;
            AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
            m_G2d.setComposite(composite);
            m_G2d.fill(shape);
            m_G2d.setComposite(oldcomposite);
	    	m_G2d.setStroke(new BasicStroke(1));
	    	m_G2d.draw(shape);
	    	m_G2d.setStroke(new BasicStroke((float)1));
	    	m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if(stick&&m_Visible&&m_CtrlPntsSet&&m_CtrlPnt1.isVisible()&&m_CtrlPnt2.isVisible())
			{
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				double dist = Math.sqrt(dx*dx+dy*dy);
				// The stick extends 40 image pixels past both control points before scaling. In
				// the realistic drawing it extends only past point 1.
				dx *= 40 / dist;
				dy *= 40 / dist;
				m_G2d.drawLine((int)((m_CtrlPnt1.m_X-dx)*scale+0.5),(int)((m_CtrlPnt1.m_Y-dy)*scale+0.5),(int)((m_CtrlPnt2.m_X+dx)*scale+0.5),(int)((m_CtrlPnt2.m_Y+dy)*scale+0.5));
			}
			if(m_Activated&&!print)
			{
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke((float)2));
				if(m_CtrlPnt1.isVisible())
				{
					// Adding 0.5 rounds to the nearest pixel, and -4 centers the 8-pixel oval on
					// the point.
					m_G2d.drawOval((int)(m_CtrlPnt1.m_X*scale+0.5)-4, (int)(m_CtrlPnt1.m_Y*scale+0.5)-4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval((int)(m_CtrlPnt1.m_X*scale+0.5)-4, (int)(m_CtrlPnt1.m_Y*scale+0.5)-4, 8, 8);
				}
				if(m_CtrlPnt2.isVisible())
				{			
					m_G2d.setColor(Color.BLACK);
					m_G2d.drawOval((int)(m_CtrlPnt2.m_X*scale+0.5)-4, (int)(m_CtrlPnt2.m_Y*scale+0.5)-4, 8, 8);
					m_G2d.setColor(Color.WHITE);
					m_G2d.fillOval((int)(m_CtrlPnt2.m_X*scale+0.5)-4, (int)(m_CtrlPnt2.m_Y*scale+0.5)-4, 8, 8);
				}
			}
			m_G2d.dispose();
	      }
	      catch (Exception e)
	      {
	          RxLogWriter.LOG.catching(e);
	      }
	}
	
	/**
	 * Draws the middle slice of the voxelized sleeve on the image
	 */
	  public void drawRealisticOnImage(BufferedImage image, boolean print, boolean color, double scale, boolean stick)
	  {
			m_CurScale = scale;
			m_ScaleTrans.setToIdentity();
			m_ScaleTrans.scale(scale, scale);
			Graphics2D m_G2d = (Graphics2D) image.getGraphics();
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			m_G2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			image.getWidth();
			image.getHeight();

			try
			{
				m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				if(print&&!color)
					m_G2d.setColor(Color.WHITE);
				else			
				    m_G2d.setColor(m_Color);
			  
				// While a rotation is being dragged, this transform stays on the graphics for the
				// rest of the method, including the stick.
				if (m_Moved && m_Movement != TRANSLATION)
					m_G2d.transform(m_ScaledRotateTrans);
				 
				BufferedImage bi = null;
				int[] impImgBlob = null;
				
			    Composite oldComposite = m_G2d.getComposite();
			    float alpha = 1f;
			    int type = AlphaComposite.SRC_OVER;
			    AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			    m_G2d.setComposite(composite);

				// Keeps the sleeve's RGB and sets alpha to 0x40, about 25% opacity. markBinaryEdge
				// later raises only the outline pixels to full opacity.
				int implantColorInt = (0x40000000 | (m_Color.getRGB() & 0xFFFFFF));
			    int fsx, fsy, fsz;
			    
			    fsx = m_VoxelReader.getSizeX();
			    fsy = m_VoxelReader.getSizeY();
			    fsz = m_VoxelReader.getSizeZ();
			    
			    // Offsets are in display pixels and place the slice relative to control point 1.
			    // fsx/2 is integer division, so an odd width loses half a voxel.
			    double offsetX = (fsx/2*(1.0/m_VoxelizingScale) + 0.5*m_VoxelReader.getVoxelizingOffsetY()/m_PixelSize) * scale;
			    double offsetY = (fsy*(1.0/m_VoxelizingScale) - m_SleeveLength + m_VoxelReader.getVoxelizingOffsetY()/m_PixelSize) * scale;
			    
				if (bi != null && bi.getWidth() == fsx && bi.getHeight() == fsy) 
				{
				  Arrays.fill(impImgBlob, 0);
				}
				else
				{
					bi = new BufferedImage (fsx, fsy, BufferedImage.TYPE_INT_ARGB);
					impImgBlob = ImageTools.getArray24(bi);
				}
				
				int currentByte = 0;
				int remainder = 0;
			    int temp = 0;
				
				float impX = 0.0f, impY = 0.0f, impZ = 0.0f;
				float scaleFactorInvFloat = (float)(1.0/scale);

				int index = 0;
				int x = 0;
				int y = 0;
				int z = 0;

			    // the voxel bits are packed with index = (x*fsz + z)*fsy + y
			    int impVoxSizeZY = fsz*fsy;
				for (int i = 0; i < fsy; i++)
				{
					for (int j = 0; j < fsx; j++)
					{
							x = j;
							y = i;
							z = fsz/2;
							// Only the middle z plane is read, so the drawing is one slice through
							// the voxel volume, using the packing order given above.
							index = impVoxSizeZY*x + fsy*z + y;
							currentByte = index >> 3;
							temp = index & 7;
							// Bit position of the voxel inside its byte, 0 to 7 for a non-negative
							// index. Example: index 19 gives byte 2 and bit 3, so the mask is
							// 0x08.
							remainder = (index < 0 ? (temp == 0 ? 0 : temp | 0xFFFFFFF8) : temp);
							if ((m_ImplantVoxelData[currentByte] & 0xFF & m_MASK[remainder]) > 0)
							{
								impImgBlob[(fsy - 1 - i)*fsx + (fsx - 1 - j)] = implantColorInt;
							}
					}
				}
				
				// scale the slice
				bi = ImageTools.scaleImage(bi, (1.0/m_VoxelizingScale) * scale, Image.SCALE_DEFAULT);
				// adjust the slice for binary contouring
				markBinaryEdge(ImageTools.getArray24(bi), bi.getWidth(), bi.getHeight());						
				
				// Rotates about control point 1 in display coordinates only for the drawImage
				// call, then rotates back so the stick below is not turned by the original
				// rotation.
				if (m_OrigRotation != 0.0)
					m_G2d.transform( AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X*scale, m_CtrlPnt1.m_Y*scale));
				m_G2d.drawImage(bi, (int)(m_CtrlPnt1.m_X*scale-offsetX + 0.5), (int)(m_CtrlPnt1.m_Y*scale-offsetY + 0.5), null);
				if (m_OrigRotation != 0.0)
					m_G2d.transform( AffineTransform.getRotateInstance(-1.0*m_OrigRotation, m_CtrlPnt1.m_X*scale, m_CtrlPnt1.m_Y*scale));
				
				m_G2d.setStroke(new BasicStroke((float)1));
				m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				if(stick&&m_CtrlPntsSet&&m_CtrlPnt1.isVisible()&&m_CtrlPnt2.isVisible())
				{
					double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
					double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
					double dist = Math.sqrt(dx*dx+dy*dy);
					dx = 40 * dx / dist;
					dy = 40 * dy / dist;
					m_G2d.drawLine((int)((m_CtrlPnt1.m_X-dx)*scale+0.5),(int)((m_CtrlPnt1.m_Y-dy)*scale+0.5),(int)((m_CtrlPnt2.m_X)*scale+0.5),(int)((m_CtrlPnt2.m_Y)*scale+0.5));
				}
				
			    m_G2d.setComposite(oldComposite);
				m_G2d.dispose();
		
			} catch (Exception e)
			{
			RxLogWriter.LOG.catching(e);
			}

		}
	
	/**
	 * Sets the control points
	 * @param	p1	first control point
	 * @param	p2	secondcontrol point
	 */
 	public void setCtrlPoints(PointProjection p1, PointProjection p2)
 	{
 		m_CtrlPnt1 = new PointProjection(p1);
 		m_CtrlPnt2 = new PointProjection(p2);
 		m_CtrlPntsSet = true;
 	}

	/**
	 * Sets the curve to move when its control points are moved
	 * to perform translation or rotation
    */
	public void move(Point currPnt)
    {
    	// check translation
    	
    	double diffX = currPnt.getX()-m_PrevPnt.getX();
    	double diffY = currPnt.getY()-m_PrevPnt.getY();
    	double currX = currPnt.x;
    	double currY = currPnt.y;
  		Point2f translation = m_Translation;
  		// Reset on every call, so moved() reports only the latest call.
  		m_Moved = false;
    	  
    	// A step is applied only if both control points stay inside the image. While m_LimitCheck
    	// is false nothing moves and m_PrevPnt is not updated.
    	if(m_LimitCheck&&movementInLimits(diffX,diffY)) 
    	{
    		// The attached points are the same objects as the control points, so the translation
    		// below moves the control points directly.
    		m_AttachedPnt1 = m_CtrlPnt1;
    		m_AttachedPnt2 = m_CtrlPnt2;
    		if((m_Movement==UPPER_ROTATE))
    		{
    			if(currPnt.x != (int) m_AttachedPnt1.m_X || currPnt.y != (int) m_AttachedPnt1.m_Y)
    			{
	    			// The angle runs from point 1's stored position to the cursor, about point 2.
	    			// The control points are not changed here, so each drag step gives an absolute
	    			// rotation, not an added one.
	    			double angle = getAngle(currX, currY, m_AttachedPnt2, m_AttachedPnt1, false);
					// The scaled transform is for drawing in display coordinates. The non-scaled
					// one is applied to the control point by getAttachedPoint.
					m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt2.m_X*m_CurScale, m_AttachedPnt2.m_Y*m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
					m_Moved = true;
    			}
    		}
    		else if((m_Movement==LOWER_ROTATE))
    		{
    			if(currPnt.x != (int) m_AttachedPnt2.m_X || currPnt.y != (int) m_AttachedPnt2.m_Y)
    			{
					double angle = getAngle(currX, currY, m_AttachedPnt1, m_AttachedPnt2, false);
					m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt1.m_X*m_CurScale, m_AttachedPnt1.m_Y*m_CurScale);
					m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
					m_Moved = true;
    			}
    		} 		
    		else if(m_Movement==TRANSLATION && !currPnt.equals(m_PrevPnt))
    		{
    			// draw translation
    			m_TranslateTrans.translate(diffX,diffY);
    			translation.x += diffX;
    			translation.y += diffY;
        		m_AttachedPnt1.m_X += diffX;
        		m_AttachedPnt1.m_Y += diffY;
        		m_AttachedPnt2.m_X += diffX;
        		m_AttachedPnt2.m_Y += diffY;
        		// Compound assignment to int truncates the double difference.
        		m_MinX += diffX;
        		m_MaxX += diffX;
        		m_MinY += diffY;
        		m_MaxY += diffY;
    			m_Moved = true;
    		}
			// Not updated when a step is rejected, so the next accepted step carries the whole
			// distance since the last accepted one.
			m_PrevPnt = currPnt;
    	}
    } 

	/**
	 * Checks limits of movement of a control point
	 * @param	diffx, diffy		movement of the control points
	 */
	private boolean movementInLimits(double diffx, double diffy)
	{
		double newX, newY;
    	boolean inLimits = true;
    	
		if(m_CtrlPntsSet)
		{
			newX = m_CtrlPnt1.m_X+diffx;
			newY = m_CtrlPnt1.m_Y+diffy;
			// Point 1 must land in (0, size] and point 2 in [0, size). With the default size 0, no
			// move passes.
			if(newX<=0||newX>(m_XSize)||newY<=0||newY>(m_YSize))
				inLimits = false;
			if(inLimits)
			{
				newX = m_CtrlPnt2.m_X+diffx;
        		newY = m_CtrlPnt2.m_Y+diffy;
        		if(newX<0||newX>=(m_XSize)||newY<0||newY>=(m_YSize))
        			inLimits = false;
			}
		}
		return inLimits;
	}
	public boolean moved() {return m_Moved;}
	/**
	 * Calculates the angle of a rotation of a control point
	 * @param	currX, currY		actual movement of the control points
	 * @param	basePnt				base point of x, y coordinates around whom rotation is done
	 * @param movedPnt				control point that is moved
	 * @param inverse				true if the sign of the angle is to be inverted
	 * @return					the calculated angle
	 */
	private double getAngle(double currX, double currY, PointProjection basePnt, PointProjection movedPnt, boolean inverse)
	{
		Vector2d prevDirec = new Vector2d(movedPnt.m_X, movedPnt.m_Y);
		Vector2d currDirec = new Vector2d(currX, currY);
		Point2d base = new Point2d(basePnt.m_X, basePnt.m_Y);
		prevDirec.sub(base);
		currDirec.sub(base);
		// The sign of the 2D cross product gives the turning direction, because Vector2d.angle
		// only returns 0 to pi. A zero determinant, meaning collinear vectors, counts as negative.
		double determ = prevDirec.x*currDirec.y - currDirec.x*prevDirec.y;
		double angle = prevDirec.angle(currDirec);
		if(determ<=0) angle *= -1;
		if(inverse) angle *= -1;
		return angle;
	}

 	/**
	 * Gets the actual movement type of the shape
    */
	public int getMovement()
	{
		return m_Movement;
	}

	/**
  	 * Gets the id of the sleeve
     */
	public int getId()
	{
		return m_Id;
	}
	public PointProjection getAttachedPoint()
	{
		
		// Commits the drag. For a translation the points were already moved. For a rotation each
		// call applies the rotation again, so it should be called once per drag.
		if(m_Movement==TRANSLATION)
		{
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		}
		else if(m_Movement==LOWER_ROTATE)
		{
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		}
		m_CtrlPnt1.transform(m_NonScaledRotateTrans);
		return m_CtrlPnt1;
	}
	
	public Point2f getTranslation()
	{
		return m_Translation;
	}

	/**
	 * Checks if a point hits a control point or the shape and sets the movement type
    */
	public boolean contains(Point pnt, double scale, int minY)
    {
			boolean pntHit = false;

			// A click on both control points at once is treated as a translation, not a rotation.
			if(m_CtrlPnt1.isVisible()&&m_CtrlPnt1.contains(pnt, scale, minY))
			{
				pntHit = true;
				if(m_CtrlPnt2.contains(pnt, scale, minY))
					m_Movement = TRANSLATION;
				else
					m_Movement = UPPER_ROTATE;
			}
			else if(m_CtrlPnt2.isVisible()&&m_CtrlPnt2.contains(pnt, scale, minY))
			{
				pntHit = true;
				if(m_CtrlPnt1.contains(pnt, scale, minY))
					m_Movement = TRANSLATION;
				else
					m_Movement = LOWER_ROTATE;
			}
			else
			{
				// Converts display coordinates back to image coordinates: divide by scale, then
				// add the row offset minY.
				if(m_ImplantShape.contains(pnt.getX()/scale, pnt.getY()/scale+minY))
				{
					pntHit = true;
					m_Movement = TRANSLATION;
				}
			}
			if(pntHit)
			{
				// Stored in image coordinates, so move() must receive points in the same
				// coordinates for its differences to be right.
				m_PrevPnt = new Point((int)(pnt.x/scale),(int)(pnt.y/scale)+minY);
		  	}
	    	return pntHit;
		}

 	/**
    * Calculates the bounds of the shape from its control points
    */
	protected void defineBounds()
	{
			if(!m_CtrlPntsSet) return;
			
			// Inserting at index 0 orders the corners as c2-perp, c1-perp, c1+perp, c2+perp,
			// giving a closed rectangle 20 wide around the axis. Coincident control points make
			// len zero and the corners NaN.
			Vector<Point2f> tmp = new Stack<Point2f>();
			double dx=0, dy=0;
			double c1x = m_CtrlPnt1.m_X;
			double c2x = m_CtrlPnt2.m_X;
			double c1y = m_CtrlPnt1.m_Y;
			double c2y = m_CtrlPnt2.m_Y;
			double len = m_CtrlPnt1.distance(m_CtrlPnt2);
			
			dx = (c2x-c1x)/len * 10;
			dy = (c2y-c1y)/len * 10;
			Point2f pnt = new Point2f((float)(c1x+dy), (float)(c1y-dx));
			tmp.add(pnt);
			pnt = new Point2f((float)(c1x-dy), (float)(c1y+dx));
			tmp.add(0,pnt);
			pnt = new Point2f((float)(c2x+dy), (float)(c2y-dx));
			tmp.add(pnt);
			pnt = new Point2f((float)(c2x-dy), (float)(c2y+dx));
			tmp.add(0,pnt);
			
			m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			pnt = tmp.get(0);
			m_Bounds.moveTo(pnt.x,pnt.y);
			for(Point2f p : tmp)
				m_Bounds.lineTo(p.x,p.y);
			m_Bounds.closePath();
		}
		/**
		 * Gets the minimum radius a frame moves by movement of its control points
     */
	public int getMinFrameDistance()
	{
		return m_MinDistance;
	}
	public String getValue()
	{
		return null;
	}

// adjusting binary edge
	private void markBinaryEdge(int[] imgSrc,int width, int height)
	{
	    int pos = 0;
	    boolean edgePixel = false;
	
	    for(int row = 0; row < height; row++)
	    {
	      for(int col = 0; col < width; col++)
	      {
	        edgePixel = false;
	        pos = (row * width) + col;
	
	        if (row < 0 || row >= height || col < 0 || col >= width)
	          continue;
	
	        if (imgSrc[pos] == 0)
	          continue;
	
	        // top-down, left-right
	        if (((row-1) >= 0) && (col-1) >= 0 && imgSrc[pos-width-1] == 0)
	        	edgePixel = true;
	        else if (((row-1) >= 0) && imgSrc[pos-width] == 0)
	        	edgePixel = true;
	        else if (((row-1) >= 0) && ((col+1) < width) && imgSrc[pos-width+1] == 0)
	        	edgePixel = true;
	        else if(((col-1) >= 0) && imgSrc[pos-1] == 0)
	        	edgePixel = true;
	        else if(col+1 < width && imgSrc[pos+1] == 0)
	        	edgePixel = true;
	        else if(((row+1) < height) && ((col-1) >= 0) && imgSrc[pos+width-1] == 0)
	        	edgePixel = true;
	        else if(((row+1) < height) && imgSrc[pos+width] == 0)
	        	edgePixel = true;
	        else if(((row+1) < height) && ((col+1) < width) && imgSrc[pos+width+1] == 0)
	        	edgePixel = true;
	
	        // Only the alpha byte is changed, so the zero test on pixels still to come gives the
	        // same result whether or not a neighbour was already marked. Pixels outside the image
	        // never count as empty neighbours.
	        if(edgePixel == true)
	        {
	        	// make edge pixels fully opaque
	        	imgSrc[pos] |= 0xff000000;
	        }
	      }
	    }
	  }

	/**
	 * Sets the transformation of the curve after initialization
     */
	public void setTransformation(AffineTransform originalTransform, AffineTransform scaledRotateTrans, AffineTransform nonScaledRotateTrans, AffineTransform translateTrans)
	{
		
		// setTransform copies the values into this object's own transforms, so later changes to
		// the arguments do not affect the shape.
		m_OriginalTrans.setTransform(originalTransform);
		m_ScaledRotateTrans.setTransform(scaledRotateTrans);
		m_NonScaledRotateTrans.setTransform(nonScaledRotateTrans);
		m_TranslateTrans.setTransform(translateTrans);
	}

	public void setImplant(CImplant implant)
	{
		m_Implant = implant;
		m_Sleeve = implant.getSleeve();
		if (m_Sleeve != null)
		{
			// With no sleeve, the color and id stay unset.
			m_Color = new Color(m_Sleeve.getColor());
			m_Id = m_Sleeve.getSleeveID();
		}

	    // Each new implant starts with an empty point list.
	    m_Points = new LinkedList<Point2d>();
		m_Activated = true;
	}


}
