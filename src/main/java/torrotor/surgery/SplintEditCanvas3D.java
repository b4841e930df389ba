/*
 * Shows one of four Java 3D views of a splint and draws an interactive 2D overlay on top of it.
 * The side views (LEFT, RIGHT) let the user drag three control points per plane to tilt the upper
 * and lower planes. The top and bottom views (UPPER_SPLINE, LOWER_SPLINE) let the user reshape the
 * outline spline, and the upper view also lets the user add, move and delete holes. initCanvas
 * must run before any rendering or mouse event, because every drawing and mouse method reads
 * splint_, gui_ and the control point arrays. postRender repaints the overlay after each frame.
 * The mouse handlers share selection and drag fields, so press, drag and release act as one
 * gesture whose rotation is committed on release.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.Transform3D;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.surgery.SurgeryConstants;

public class SplintEditCanvas3D extends RxCanvas3D 
{
	/**
	 * View ids compared against id_ to choose the camera setup, the overlay content and the mouse
	 * behaviour.
	 */
	public static int LEFT = 1;
	
	public static int RIGHT = 2;
	
	public static int UPPER_SPLINE = 3;
	
	public static int LOWER_SPLINE = 4;
	
	/**
	 * Camera tilt in degrees. It is -90 for the side views; initCanvas changes it to -180 for
	 * UPPER_SPLINE and 0 for LOWER_SPLINE.
	 */
	private double INIT_TILT = -90;

	/**
	 * Eye distance given to setResetCameraPosition. It is 100 for the side views; initCanvas
	 * raises it to 120 for both spline views.
	 */
	private double INIT_EYE_POS = 100;
	
	Font textFont_ = RomexisLookAndFeel.getFont();
	
	/**
	 * One of LEFT, RIGHT, UPPER_SPLINE or LOWER_SPLINE; -1 until the constructor sets it.
	 */
	private int id_ = -1;
	
	private SplintCreation splint_;
	
	private SplintCreationDialog gui_;
		
	/**
	 * Key in splint_.getHoles() of the hole toggled by a left press, or -1. It is drawn filled,
	 * and mouseDragged moves it.
	 */
	private int selectedHole_ = -1;
	
	/**
	 * Key of the hole marked for deletion by a right-button release on the selected hole, or -1.
	 * While it is set and no drag is running, the delete image is drawn next to it.
	 */
	private int removeHole_ = -1;
	
	/**
	 * Key of the hole under the cursor, set in mouseMoved. A press selects a hole only when it
	 * equals this key.
	 */
	private int mouseOverHole_ = -1;
	
	/**
	 * Top-left corner of the delete image, set by postRender and hit-tested by isOnHoleDelete.
	 */
	private Point2d p2d_ = null;
	
	/**
	 * Plane transform previewed during a rotation drag. mouseReleased passes it to
	 * gui_.updateModelOrientations and then clears it; null means no rotation happened.
	 */
	private Transform3D tempTfx_ = null;

	private PlaneRotationTool rotationToolUpper_ = null;

	private PlaneRotationTool rotationToolLower_ = null;

	/**
	 * Position of the rotation control point at press time, used as the start of the angle in
	 * getPlaneRotationMatrix.
	 */
	private Vector3f startControlPoint_ = null;

	/**
	 * Index of the outline control point under the cursor, or -1. While it is set, a drag moves
	 * that point instead of adding a hole.
	 */
	private int selectedSplineControlPoint_ = -1;
	
	/**
	 * Three plane points (indices 0 to 2) held by reference, so the edits mouseDragged makes in
	 * place reach every holder of the same array.
	 */
	private Point3d[] upperControlPoints_ = null;

	private Point3d[] lowerControlPoints_ = null;
	
	/**
	 * True from the first drag event until release. It hides the delete marker and makes the
	 * release clear selectedHole_.
	 */
	private boolean dragged_ = false;

	
	/**
	 * Stores only the view id; initCanvas must be called before the canvas is used.
	 */
	public SplintEditCanvas3D(GraphicsConfiguration gc, int id) 
	{
		super(gc);
		
		id_ = id;
	}
	
	/**
	 * Chooses the camera from id_. The side views aim at gui_.center_ with pan 90 (LEFT) or -90
	 * (RIGHT). The spline views aim at the upper or lower center, with tilts of -180 and 0 so the
	 * two views look at their planes from opposite sides.
	 */
	public void initCanvas(SplintCreation splint, SplintCreationDialog gui, 
			Point3d[] upperControlPoints, Point3d[] lowerControlPoints) 
	{
		splint_ = splint;
		
		gui_ = gui;
		INIT_X = gui_.center_.x;
		INIT_Y = gui_.center_.y;
		INIT_Z = gui_.center_.z;
		
		if (id_ == SplintEditCanvas3D.LEFT)
			INIT_PAN = 90.0;
		else
			if (id_ == SplintEditCanvas3D.RIGHT)
				INIT_PAN = -90.0;
			else
				if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
				{
					INIT_TILT = -180;
					INIT_X = gui_.upperCenter_.x;
					INIT_Y = gui_.upperCenter_.y;
					INIT_Z = gui_.upperCenter_.z;
					INIT_EYE_POS = 120;
				}
				else
					if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
					{
						INIT_TILT = 0;
						INIT_X = gui_.lowerCenter_.x;
						INIT_Y = gui_.lowerCenter_.y;
						INIT_Z = gui_.lowerCenter_.z;
						INIT_EYE_POS = 120;
					}
		
		upperControlPoints_ = upperControlPoints;
		lowerControlPoints_ = lowerControlPoints;
		
		// The reset position is stored first so that resetCamera, and any later reset, return to
		// this view.
		setResetCameraPosition(INIT_PAN, INIT_TILT, INIT_X, 
				INIT_Y, INIT_Z, INIT_EYE_POS);
			
		resetCamera(); 
        
        setZoom(0.175);
              
        // A parallel projection keeps the screen size of a point independent of its depth, which
        // the pixel-to-physical conversions in mouseDragged rely on.
        setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
        
        updateView();
	}
	
	
	public void setRotationToolUpper(PlaneRotationTool rotationTool) 
	{
		rotationToolUpper_ = rotationTool;
	}
	
	
	public void setRotationToolLower(PlaneRotationTool rotationTool) 
	{
		rotationToolLower_ = rotationTool;
	}
	
	
    /**
     * Creates an ARGB overlay the size of the canvas and releases the previous Graphics2D. When
     * the canvas has zero width or height nothing is created, and postRender then returns without
     * drawing.
     */
    private void allocateOverlayImages() 
    {
        if ((getWidth() > 0) && (getHeight() > 0)) 
        {
            m_OverlayBufferedImage = new BufferedImage(getWidth(), getHeight(), 
            		BufferedImage.TYPE_INT_ARGB);
            if (m_OverlayG2D != null) 
                m_OverlayG2D.dispose();
            m_OverlayG2D = m_OverlayBufferedImage.createGraphics();            
        }
    }
    
    
    /**
     * Java 3D calls this after each frame. The overlay is drawn in a fixed order: rotation tools,
     * spline control points and spline, holes, caption, delete image. The finished image is then
     * copied onto the canvas.
     */
    @Override
    public void postRender() 
    {
       J3DGraphics2D j3dg2d = this.getGraphics2D();

       Graphics2D g2d = m_OverlayG2D;
       // Allocation happens lazily here because the size is known only once the canvas is laid
       // out. A failure is logged and that frame skipped.
       if (g2d == null) 
       {
           try 
           {
        	   allocateOverlayImages();
           }
           catch (Exception e) 
           {
                RxLogWriter.LOG.catching(e);
           }           

           g2d = m_OverlayG2D;
           if (g2d == null)
                return;
       }

       Composite oldComposite = g2d.getComposite();
                    
       // The Clear composite wipes the previous frame to full transparency. The old composite is
       // restored so later shapes blend normally.
       g2d.setComposite(AlphaComposite.Clear);
       g2d.fillRect(0, 0, getWidth(), getHeight());
       g2d.setComposite(oldComposite);
       
       g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
    		   RenderingHints.VALUE_ANTIALIAS_ON);
       
       g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
    		   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

       g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
               RenderingHints.VALUE_INTERPOLATION_BILINEAR);
       
       //draw rotation tool, adjust image plane
       if (rotationToolUpper_ != null && rotationToolLower_ != null)
       {
    	  // When the spline has changed, gui_ refreshes the rotation controls before the points
    	  // are projected, so the tools use current positions.
    	  if (gui_.splineUpdated_)
    		  gui_.updateRotationControls();
    	    
    	  // The points are projected again every frame because zooming or camera moves change
    	  // their screen positions.
    	  rotationToolUpper_.updateControlPoints(getProjectedControlPoints(upperControlPoints_));
    	  
    	  rotationToolLower_.updateControlPoints(getProjectedControlPoints(lowerControlPoints_));
    	  
    	  rotationToolUpper_.drawRotationTool(g2d, id_, getSize());
    	  
    	  rotationToolLower_.drawRotationTool(g2d, id_, getSize());
       }
       
       if (id_ == SplintEditCanvas3D.UPPER_SPLINE || 
    		   id_ == SplintEditCanvas3D.LOWER_SPLINE)
       {
    	   // The plane control points are drawn through the user-defined plane transform so they
    	   // follow the current plane tilt.
    	   if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
    		   drawControlPoints(g2d, upperControlPoints_, 
    				   gui_.userDefinedUpperPlaneTransform_);
    	   
    	   if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    		   drawControlPoints(g2d, lowerControlPoints_, 
    				   gui_.userDefinedLowerPlaneTransform_);
    	   
    	   drawSpline(g2d);
       }
    	 
       if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
    	   drawHoles(g2d, gui_.userDefinedUpperPlaneTransform_);
       
       
       g2d.setFont(textFont_);
       
       g2d.setColor(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
       
       if (id_ == SplintEditCanvas3D.LEFT || id_ == SplintEditCanvas3D.RIGHT)
    	   g2d.drawString("Adjust splint thickness", 5, 20);
       
       if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
    	   g2d.drawString("Adjust upper perimeter", 5, 20);
       
       if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    	   g2d.drawString("Adjust lower perimeter", 5, 20);
       
       //draw remove hole symbol
       if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
       {
    	   int W = m_OverlayBufferedImage.getWidth();
    	   // The marker is skipped during a drag so it does not trail the moving hole.
    	   if (removeHole_ != -1 && !dragged_)
    	   {
    		   Point3d hole = splint_.getHoles().get(removeHole_);
    		   if (hole != null)
    		   {
    			   // The hole is copied before transforming so the stored coordinate stays
    			   // unchanged.
    			   Point3d p3d = new Point3d(hole);
    			   gui_.userDefinedUpperPlaneTransform_.transform(p3d);
    			   
        		   p2d_ = new Point2d();
        		   get3DPointTo2DPoint(p3d, p2d_);
        		   
        		   // Places the image 8 px right of and 40 px above the hole center;
        		   // isOnHoleDelete tests a box measured from this same corner.
        		   p2d_.x = p2d_.x + 8.0;
        		   p2d_.y = p2d_.y - 40.0;
        		   
        		   Image image = ResImg3D.loadImage("i_del_hole4.png");
        		   g2d.drawImage(image, (int)p2d_.x, (int)p2d_.y, 
        				   null);
    		   }
    	   }
       }

       j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, 
    		   m_OverlayBufferedImage.getWidth(), 
    		   m_OverlayBufferedImage.getHeight(), this);
       
       // Passing false sends the overlay without waiting for the drawing to complete.
       j3dg2d.flush(false);             
    }
    
    
    private void updateSelectedControlPoint() 
    {
    
    }
    
    
    /**
     * Fills every hole white in a first pass, then draws all outlines and state fills in a second
     * pass, so no white disc covers a neighbour's outline. The discs are 15 px wide, matching the
     * 7.5 px hit box in getSelectedHole. Hovered or selected holes are filled blue, and a hole
     * marked for removal gets a 16 px yellow disc.
     */
    private void drawHoles(Graphics2D g2d, Transform3D tfx) 
    {
    	HashMap<Integer, Point3d> holes = 
    		splint_.getHoles();
    	
    	if (holes != null)
    	{
    		g2d.setColor(Color.WHITE);
    		for (Integer key : holes.keySet())
    		{
    			Point3d hole = holes.get(key);

    			Point3d p3d = new Point3d(hole);
    			
    			tfx.transform(p3d);
    			
    			Point2d p2d = new Point2d();
    			
    			get3DPointTo2DPoint(p3d, p2d); 
    		
    			g2d.fill(new Ellipse2D.Double(p2d.x - 7.5, 
        				p2d.y - 7.5, 
        				15.0, 
        				15.0));
    		} 
    		
    		for (Integer key : holes.keySet())
    		{
    			Point3d hole = holes.get(key);

    			Point3d p3d = new Point3d(hole);
    			
    			tfx.transform(p3d);
    			
    			Point2d p2d = new Point2d();
    			
    			get3DPointTo2DPoint(p3d, p2d); 
    			
    			g2d.setColor(Color.BLUE);
    			
    			g2d.draw(new Ellipse2D.Double(p2d.x - 7.5, 
        				p2d.y - 7.5, 
        				15.0, 
        				15.0));
    			 
    			// The Integer key is unboxed here, so the values are compared rather than the
    			// object identities.
    			if (key == selectedHole_ || key == mouseOverHole_)
    			{
    				g2d.fill(new Ellipse2D.Double(p2d.x - 7.5, 
            				p2d.y - 7.5, 
            				15.0, 
            				15.0));
    			}
    			
    			if (key == removeHole_ && !dragged_)
    			{
    				g2d.setColor(Color.YELLOW);
        			
    				g2d.fill(new Ellipse2D.Double(p2d.x - 8.0, 
    	    				p2d.y - 8.0, 
    	    				16.0, 
    	    				16.0));
    			}
    		}
    	}
    }
    	
    
    /**
     * Both arrays hold flat x,y,z triplets, which are transformed by the view's plane transform
     * and projected. Consecutive points are joined by lines, and the last point is not joined back
     * to the first. For example, 12 values give 4 points and 3 segments. Control points are drawn
     * as white discs with a splint-colored outline, and the hovered one is filled.
     */
    private void drawSpline(Graphics2D g2d) 
    {
    	double[] spline = null;
    	
    	double[] splineControlPoints = null;
    	
    	Transform3D tfx = null;
    	
    	if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
    	{
    		tfx = gui_.userDefinedUpperPlaneTransform_;
    		
    		spline = splint_.getUpperCoords();
    		
    		splineControlPoints = splint_.getUpperOutlineControlPoints();   
    	}
    	else
    		if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    		{
    			tfx = gui_.userDefinedLowerPlaneTransform_;
    			
    			spline = splint_.getLowerCoords();
    			
    			splineControlPoints = splint_.getLowerOutlineControlPoints();   		
    		}
    	
    	g2d.setStroke(new BasicStroke(1.5f));
   	
    	// Also returns for the side views, where no spline is chosen; the stroke set above stays
    	// in effect.
    	if (spline == null || splineControlPoints == null)
    		return;

    	g2d.setColor(SurgeryConstants.COLOR_SPLINT);

    	//draw 3D spline
    	for (int i = 0; i < spline.length / 3 - 1; i++)
    	{
    		Point3d p3d_1 = new Point3d(spline[3 * i], spline[3 * i + 1], spline[3 * i + 2]);
    		
    		tfx.transform(p3d_1);
    		
    		Point2d p2d_1 = new Point2d();
    		
    		get3DPointTo2DPoint(p3d_1, p2d_1);

    		Point3d p3d_2 = new Point3d(spline[3 * (i + 1)], spline[3 * (i + 1) + 1], spline[3 * (i + 1) + 2]);
    		
    		tfx.transform(p3d_2);
    		
    		Point2d p2d_2 = new Point2d();
    		
    		get3DPointTo2DPoint(p3d_2, p2d_2);
    		
    		g2d.draw(new Line2D.Double(p2d_1.x, p2d_1.y, p2d_2.x, p2d_2.y));    		
    	}
    		
    	g2d.setColor(Color.WHITE);
    	
    	//draw control points
    	for (int i = 0; i < splineControlPoints.length / 3; i++)
    	{
    		// Every full triplet is one control point; leftover values when the length is not a
    		// multiple of 3 are ignored.
    		Point3d p3d = new Point3d(splineControlPoints[3 * i], 
    				splineControlPoints[3 * i + 1], splineControlPoints[3 * i + 2]);
    			
    		tfx.transform(p3d);
    			
    		Point2d p2d = new Point2d();
    		
    		get3DPointTo2DPoint(p3d, p2d);

    		g2d.fill(new Ellipse2D.Double(p2d.x - 7.5, 
    				p2d.y - 7.5, 
    				15.0, 15.0));
    	}
    	
    	g2d.setColor(SurgeryConstants.COLOR_SPLINT);
    	
    	for (int i = 0; i < splineControlPoints.length / 3; i++)
    	{
    		Point3d p3d = new Point3d(splineControlPoints[3 * i], 
    				splineControlPoints[3 * i + 1], splineControlPoints[3 * i + 2]);
    			
    		tfx.transform(p3d);
    			
    		Point2d p2d = new Point2d();
    		
    		get3DPointTo2DPoint(p3d, p2d);

			g2d.draw(new Ellipse2D.Double(p2d.x - 7.5, 
    				p2d.y - 7.5, 
    				15.0, 15.0));
			
			if (i == selectedSplineControlPoint_)
	    	{
				g2d.fill(new Ellipse2D.Double(p2d.x - 7.5, 
        				p2d.y - 7.5, 
        				15.0, 15.0));
	    	}
    	}
    }
    
    
    /**
     * Projects each non-null plane point through tfx and draws it as a 20 px disc, colored by its
     * position in PlaneRotationTool.ControlColors. Null points are left unprojected and not drawn.
     */
    private void drawControlPoints(Graphics2D g2d, Point3d[] points3d, 
    		Transform3D tfx) 
    {
    	if (points3d == null)
    		return;
    	
    	Point2d[] points2d = new Point2d[points3d.length];
    	
    	for (int i = 0; i < points3d.length; i++)
    	{
    		if (points3d[i] != null)
    		{
    			Point3d p3d = new Point3d(points3d[i]);
    		
    			tfx.transform(p3d);
    		
    			points2d[i] = new Point2d();
    			
    			get3DPointTo2DPoint(p3d, points2d[i]);
    		}
    	}
    	
    	int i = 0;
    	
    	for (Point2d p : points2d)
    	{    		
    		if (points2d[i] != null)
    		{
    			g2d.setColor(PlaneRotationTool.ControlColors[i]);
    			
    			g2d.fill(new Ellipse2D.Double(p.x - 10.0, 
                			p.y - 10.0, 
                				20.0, 
                				20.0));
    			
    			i++;
    		}
    	}
    }
    
    
    /**
     * Tests whether the cursor is inside the delete image, using a box offset from p2d_. For
     * example, p2d_ = (100, 60) gives x from 110 to 142 and y from 64 to 100. The result is false
     * when no hole is marked or no marker position exists.
     */
    public boolean isOnHoleDelete(MouseEvent me) 
    {
    	if (p2d_ == null || removeHole_ == -1)
			return false;

		if (me.getY() >= p2d_.y + 4 && me.getY() <= p2d_.y + 40)
			if (me.getX() >= p2d_.x + 10 && me.getX() <= p2d_.x + 42)
				return true;
		
		return false;
    }
    
    
	/**
	 * Only a left click in the upper view that lands on the delete image removes the marked hole.
	 * The marker and its position are then cleared so it is no longer drawn.
	 */
	public void mouseClicked(MouseEvent me) 
	{
		if (id_ == SplintEditCanvas3D.UPPER_SPLINE)
		{
			if (removeHole_ != -1 && !dragged_) 
			{			
				if (SwingUtilities.isLeftMouseButton(me))
				{
					int W = m_OverlayBufferedImage.getWidth();
					if (isOnHoleDelete(me))
					{
						splint_.removeHole(removeHole_);
						
						removeHole_ = -1;
						
						p2d_ = null;
						
						getView().repaint();
					}
				}
			}
		}
	}
    
    
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		super.mouseWheelMoved(mwe);
		
		// All canvases are refreshed after the zoom so the overlays stay in step.
		gui_.updateAllCanvases();
	}
	
	
	public void mouseMoved(MouseEvent me) 
    {    	 
		// In the side views, each rotation tool updates its hover state from freshly projected
		// points, and the view repaints only when a tool reports a control point under the cursor.
		if (id_ == SplintEditCanvas3D.LEFT || 
				id_ == SplintEditCanvas3D.RIGHT)
			if (rotationToolUpper_ != null && rotationToolLower_ != null)
	    	{	        	
	        	// Returns early unless all six plane points exist, because each tool needs three
	        	// points.
	        	if (upperControlPoints_[0] == null || upperControlPoints_[1] == null || upperControlPoints_[2] == null ||
	        			lowerControlPoints_[0] == null || lowerControlPoints_[1] == null || lowerControlPoints_[2] == null)
	        		return;
	        	
	    		rotationToolUpper_.updateControlPoints(getProjectedControlPoints(upperControlPoints_));

	    		rotationToolLower_.updateControlPoints(getProjectedControlPoints(lowerControlPoints_));
				
				int selectedControlPointUpper = rotationToolUpper_.handleMouseMoved(me, id_);
				
				int selectedControlPointLower = rotationToolLower_.handleMouseMoved(me, id_);
				
				if (selectedControlPointUpper != -1 || selectedControlPointLower != -1)
					getView().repaint();
	    	}
		
		if (id_ == SplintEditCanvas3D.UPPER_SPLINE || 
				id_ == SplintEditCanvas3D.LOWER_SPLINE)
		{
			// In the spline views, tracks the hovered outline control point and hole that
			// mousePressed and mouseDragged use next.
			selectedSplineControlPoint_ = getSelectedControlPoint(me);
			
			mouseOverHole_ = getSelectedHole(me, gui_.userDefinedUpperPlaneTransform_);
			
			if (selectedSplineControlPoint_ != -1 || mouseOverHole_ != -1)
		    	getView().repaint();
		}
	}
	
	
	/**
	 * Uses the lower outline points and transform in LOWER_SPLINE and the upper ones otherwise. It
	 * returns the first index whose 15 px square contains the cursor, or -1. For example, a point
	 * projected to (200, 150) is hit for x from 192.5 to 207.5.
	 */
	private int getSelectedControlPoint(MouseEvent me) 
	{
		int index = -1;
		
    	double[] points = splint_.getUpperOutlineControlPoints();
    	
    	Transform3D tfx = gui_.userDefinedUpperPlaneTransform_;
    	
    	if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    	{
    		points = splint_.getLowerOutlineControlPoints();
        	
        	tfx = gui_.userDefinedLowerPlaneTransform_;
    	}
    	
		for (int i = 0; i < points.length / 3; i++)
    	{
    		Point3d p3d = new Point3d(points[3 * i], points[3 * i + 1], 
    				points[3 * i + 2]);
    		
    		tfx.transform(p3d);
    		
    		Point2d p2d = new Point2d();
    			
    		get3DPointTo2DPoint(p3d, p2d);
    		
    		if (me.getX() >= p2d.x - 7.5 && 
        			me.getX() <= p2d.x + 7.5 &&       			
        				me.getY() >= p2d.y - 7.5 &&
        					me.getY() <= p2d.y + 7.5)
    			{
    				index = i;
    				break;
    			}  		
    	}
		
		return index;
	}
	
	
	/**
	 * Returns the map key of the first hole, in map iteration order, whose 15 px square around its
	 * projection contains the cursor, or -1 when there is none or the map is null.
	 */
	private int getSelectedHole(MouseEvent me, Transform3D tfx) 
	{
		int index = -1;
		
		HashMap<Integer, Point3d> holes = 
			splint_.getHoles();
		
		if (holes != null)
		{
			for (Integer key : holes.keySet())
			{
				Point3d hole = holes.get(key);
				
				Point3d p3d = new Point3d(hole);
				
				tfx.transform(p3d);
				
				Point2d p2d = new Point2d();
				
				get3DPointTo2DPoint(p3d, p2d);
				
	        	if (me.getX() >= p2d.x - 7.5 && 
	        			me.getX() <= p2d.x + 7.5 &&       			
	        				me.getY() >= p2d.y - 7.5 &&
	        					me.getY() <= p2d.y + 7.5)
	    			{
	    				index = key;
	    				break;
	    			}
			}
		}
		
		return index;
	}
	
	
    /**
     * Handles the rotation tools first. If both tools report a selection, the lower tool's point
     * becomes the start point because it is assigned last. The anchor is set at the end for every
     * press, so drag deltas start from here.
     */
    public void mousePressed(MouseEvent me) 
    {       
    	if (rotationToolUpper_ != null && rotationToolLower_ != null)
    	{
    		rotationToolUpper_.handleMousePressed(me);

    		rotationToolLower_.handleMousePressed(me);
    		
    		if (rotationToolUpper_.getSelectedControlPoint() != -1)
    			startControlPoint_ = new Vector3f(upperControlPoints_[rotationToolUpper_.getSelectedControlPoint()]);
    		
    		if (rotationToolLower_.getSelectedControlPoint() != -1)
    			startControlPoint_ = new Vector3f(lowerControlPoints_[rotationToolLower_.getSelectedControlPoint()]);
    		
    		getView().repaint();
    	}
    	
    	if (id_ == SplintEditCanvas3D.UPPER_SPLINE )
    	{
    		// A press on the delete image is left for mouseClicked, so the marker must stay intact
    		// here.
    		if (!isOnHoleDelete(me))
    		{
	    		// Any other press while a hole is marked cancels the mark and the selection. The
	    		// 3D cylinder of the selected hole is turned back to blue.
	    		if (removeHole_ != -1)
	    		{
	    			splint_.getSplintPreviewBranchGroup().updateHoleCylinderColor(selectedHole_, 
							Color.BLUE);
	    			
	    			selectedHole_ = -1;
	    			
	    			removeHole_ = -1;
	    		}
	    		else
	    		{
	    			int selectedHole = getSelectedHole(me, gui_.userDefinedUpperPlaneTransform_);
	    			
	    			if (selectedHole != -1) //toggle hole selection
	    			{
	    				// The previously selected cylinder is reset to blue before the selection
	    				// changes. Pressing the selected hole again deselects it.
	    				splint_.getSplintPreviewBranchGroup().updateHoleCylinderColor(selectedHole_, 
	    						Color.BLUE);
	    				
	    				if (selectedHole_ == selectedHole)
	    					selectedHole_ = -1;
	    				else
	    					if (mouseOverHole_ == selectedHole)
	    						selectedHole_ = selectedHole;
	    			}
	    			else //add new hole
	    				if (selectedHole == -1 && gui_.addHoles_.isSelected() && 
	    						selectedSplineControlPoint_ == -1)
	    				{
		    				// pickAllSorted orders hits nearest first. A new hole is added only
		    				// when the nearest hit is the upper planar shape, so clicks on other
		    				// geometry add nothing.
		    				m_PickCanvas.setShapeLocation(me);
		    					    				    				
			    			PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();
			    				
			    			if (pickInfos != null && pickInfos.length > 0)
			    			{
			    				Point3d intersectionPoint = pickInfos[0].getClosestIntersectionPoint();
		    					    					    				
			    				Node node = pickInfos[0].getNode();
			    		    					    				
		    					if (node.equals(gui_.upperSplinePlanarShape_))	
		    					{
			    		    		splint_.addHole(intersectionPoint);
		    					}
			    			}
	    				}
	    		}
    		}
    	}
    	
    	m_Anchor.x = me.getX();
    	
        m_Anchor.y = me.getY();
    }
   
    
    /**
     * Three independent edits can run on the same drag: plane rotation, outline control point
     * movement and hole movement. For the first and the last two, screen deltas become physical
     * units with pixelSize = physical screen width / canvas width. For example, 0.5 / 1000 px
     * gives 0.0005 per pixel, so a 20 px move becomes 0.01.
     */
    public void mouseDragged(MouseEvent me) 
    {  
        dragged_ = true;
        
        if (rotationToolUpper_ != null && rotationToolLower_ != null)
        {
	        PlaneRotationTool selectedRotationTool = null;
	        
	        Point3d[] controlPoints = null;
	        
	        if (rotationToolUpper_.isSelected())
	        	if (rotationToolUpper_.getSelectedControlPoint() != -1)
	        	{
	        		controlPoints = upperControlPoints_;
	        		
	        		selectedRotationTool = rotationToolUpper_;
	        	}
	        	
	        // When both tools are selected, the lower one wins because it is checked last.
	        if (rotationToolLower_.isSelected())
	        	if (rotationToolLower_.getSelectedControlPoint() != -1)
	        	{
	        		controlPoints = lowerControlPoints_;
	        		
	        		selectedRotationTool = rotationToolLower_;
	        	}
	        
	    	if (selectedRotationTool != null)
	    	{
	    		selectedRotationTool.handleMouseDragged(me);
	    			
	    		// The tool's horizontal delta moves the point in y and its vertical delta moves it
	    		// in z, since the side cameras look along the x axis.
	    		double dY = selectedRotationTool.get_dX();
	    		
	    		double dZ = selectedRotationTool.get_dY();
	    			
	    		double m = getScreen3D().getPhysicalScreenWidth();
	    			
	    		double pixelSize = m / getSize().getWidth(); //approx only		
	    		    			
	    		dY = pixelSize * dY;
	    			
	    		dZ = pixelSize * dZ;
	    			
	    		// The signs are flipped per side view so that screen directions map onto the model
	    		// axes for each camera pan.
	    		if (id_ == SplintEditCanvas3D.LEFT)
	    			dZ = -dZ;
	    			
	    		if (id_ == SplintEditCanvas3D.RIGHT)
	    		{
	    			dZ = -dZ;
	    			dY = -dY;
	    		}
	    		    			
	    		controlPoints[selectedRotationTool.getSelectedControlPoint()].y += dY;
	    		controlPoints[selectedRotationTool.getSelectedControlPoint()].z += dZ;

	    		Vector3f v1 = null;
	    			
	    		Vector3f v2 = null;
	    		    			
	    		// The two points not being dragged form the rotation axis, taken in cyclic order
	    		// after the dragged index.
	    		if (selectedRotationTool.getSelectedControlPoint() == 0)
	    		{
	    			v1 = new Vector3f(controlPoints[1]);
	    			v2 = new Vector3f(controlPoints[2]);
	    		}
	    		else	
	    			if (selectedRotationTool.getSelectedControlPoint() == 1)
	    			{
	    				v1 = new Vector3f(controlPoints[2]);
	    				v2 = new Vector3f(controlPoints[0]);
	    			}
	    			else	
	    				if (selectedRotationTool.getSelectedControlPoint() == 2)
	    				{
	    					v1 = new Vector3f(controlPoints[0]);
	    					v2 = new Vector3f(controlPoints[1]);
	    				}	    			
	    			
	    		Vector3f currentPoint = new Vector3f(
    				controlPoints[selectedRotationTool.getSelectedControlPoint()]);
	    			
	    		// The rotation is measured from the press position and applied to the plane
	    		// transform, which stays unchanged until release. Each drag event therefore builds
	    		// the total rotation from scratch instead of stacking increments.
	    		Matrix4d rotation = getPlaneRotationMatrix(v1, v2, 
    				startControlPoint_,	currentPoint);
	    			
				Matrix4d mat = new Matrix4d();
	    			
				if (selectedRotationTool.equals(rotationToolUpper_))
				{
			    	gui_.userDefinedUpperPlaneTransform_.get(mat);
		    				    		
		    		Matrix4d updatedMat = new Matrix4d(rotation);
	    			    					    		
	    			updatedMat.mul(mat);
	    				    			
	    			tempTfx_ = new Transform3D(updatedMat);
    				
	    			splint_.updateSplintShape(true, false, tempTfx_, null);
				}
				else
				{
	    			gui_.userDefinedLowerPlaneTransform_.get(mat);
    				    		
		    		Matrix4d updatedMat = new Matrix4d(rotation);
	    			    					    		
	    			updatedMat.mul(mat);
	    				    			
	    			tempTfx_ = new Transform3D(updatedMat);
	    			
	    			splint_.updateSplintShape(false, true, null, tempTfx_);
				}
				    			
				gui_.splineUpdated_ = true;
	    			
			    getView().repaint();
	    	}
        }
    	
    	// Moves the hovered outline point by the delta since the last event, then resets the
    	// anchor so the next delta is incremental. The lower view flips y because its camera faces
    	// the opposite side.
    	if (selectedSplineControlPoint_!= -1)
    	{
    		int x = me.getX();
            int y = me.getY();
    		    		
            double dx = (x - m_Anchor.x);
            double dy = (y - m_Anchor.y);
            
            double m = getScreen3D().getPhysicalScreenWidth();
    		
            double pixelSize = m / getSize().getWidth(); //approx only		
    		    			
            dx = pixelSize * dx;
            dy = pixelSize * dy;
            
            boolean upper = true;
            
    		if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    		{
    			upper = false;
    			
    			dy = -dy;
    		}
            
    		splint_.updateOutlineSpline(upper, selectedSplineControlPoint_, dx, dy);
    		
    		gui_.splineUpdated_ = true;
    		
    		getView().repaint();
    		
    	    m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
    	}
    	
    	// Runs when the hole under the cursor has the same key as selectedHole_. The hole moves by
    	// the incremental delta, and y is flipped in the lower view as above.
    	if (selectedHole_ == getSelectedHole(me, gui_.userDefinedUpperPlaneTransform_)) 
    	{	    			
        	dragged_ = true;
        	
        	int x = me.getX();
            int y = me.getY();
    		    		
            double dx = (x - m_Anchor.x);
            double dy = (y - m_Anchor.y);
            
            double m = getScreen3D().getPhysicalScreenWidth();
    		
            double pixelSize = m / getSize().getWidth(); //approx only		
    		    			
            dx = pixelSize * dx;
            dy = pixelSize * dy;		    			
            
    		if (id_ == SplintEditCanvas3D.LOWER_SPLINE)
    			dy = -dy;
    		
    		splint_.updateHolePosition(selectedHole_, dx, dy);
    		    		
    		getView().repaint();
    		
    	    m_Anchor.x = me.getX();
            m_Anchor.y = me.getY();
    	}
     }
    
    
    /**
     * Commits any previewed rotation, telling gui_ whether the upper plane was the one rotated. It
     * then resets both tools and the outline selection.
     */
    public void mouseReleased(MouseEvent me) 
	{
    	if (rotationToolUpper_ != null && rotationToolLower_ != null)
    	{
    		if (tempTfx_ != null)
    		{
    			gui_.updateModelOrientations(tempTfx_, rotationToolUpper_.isSelected());
			}

    		tempTfx_ = null;
			
    		startControlPoint_ = null;
			
    		rotationToolUpper_.resetRotationTool();
    		
    		rotationToolLower_.resetRotationTool();
			
    		selectedSplineControlPoint_ = -1;
			
    		gui_.splineUpdated_ = true;
        }
    	    	
    	// A drag ends the hole selection. A marker for removal can therefore only come from a
    	// release without a drag.
    	if (dragged_)
    	{
    		selectedHole_ = -1;
    		
    		dragged_ = false;
    	}
    	
    	// A right-button release on the selected hole marks it for removal and colors its cylinder
    	// yellow, and the next postRender shows the delete image.
    	if (selectedHole_ != -1)
    		if (SwingUtilities.isRightMouseButton(me))
    		{
    			splint_.getSplintPreviewBranchGroup().updateHoleCylinderColor(selectedHole_, 
    					Color.YELLOW);
    			
    			removeHole_ = selectedHole_;
    		}

		getView().repaint();         
    }
    
    
	/**
	 * Returns the rotation about the axis through v1 and v2 that carries startPoint toward
	 * endPoint. Both points are expressed in a 2D frame in the plane through startPoint
	 * perpendicular to the axis: e_1 points from the axis to the start, and e_2 = normal × e_1. An
	 * end point projecting onto the e_1 direction gives coordinates (r, 0).
	 */
	private Matrix4d getPlaneRotationMatrix(Vector3f v1, Vector3f v2, 
    		Vector3f startPoint, Vector3f endPoint) 
    {     		
    	//calculate Hessian normal form of HP
		Vector3f planeNormal = new Vector3f(v2);
		
		planeNormal.sub(v1);
		 
		planeNormal.normalize();
		
        //project end point P to HP to get P' 
		Vector3f endPointOnStartingPlane = SurgeryMath.
			projectPointOnPlane(planeNormal, startPoint, endPoint);
		
        //find projection Q of starting point P on rotational axis
		Point3d projectedPoint = SurgeryMath.
			projectPointOnLine(v1, v2, startPoint);
		
		//the first unit vector should point to the starting point P 
		Vector3f e_1 = new Vector3f(startPoint);
		
		e_1.sub(new Vector3f(projectedPoint));
		
		e_1.normalize();
		
		//construct a second unit vector that is perpendicular to e_1 
		//and is contained in HP 
		//(it defines a coordinate system together with e_1) 
		Vector3f e_2 = new Vector3f();
		
		e_2.cross(planeNormal, e_1);
		
		e_2.normalize();
		
		//convert point P` to the new 2D coordinate system in HP 
    	//into point P``
		Vector3f r_PO = new Vector3f(endPointOnStartingPlane);
		
		r_PO.sub(new Vector3f(projectedPoint));
		
		Point2f endPointOn2DPlane = new Point2f();
		
		endPointOn2DPlane.x = e_1.dot(r_PO);
		
		endPointOn2DPlane.y = e_2.dot(r_PO);
		
		double theta = SurgeryMath.getAngle(endPointOn2DPlane);
				
		Matrix4d tot = SurgeryMath.rotateAboutArbitraryAxis(v1, v2, -theta);
				
		return tot; 	
    }
    

    /**
     * Always returns an array of three entries. Points are projected in order as stored, without a
     * plane transform, and projection stops at the first null, so later entries stay null.
     */
    private Point2d[] getProjectedControlPoints(Point3d[] points)
	{	
		Point2d[] projectedPoints = new Point2d[3];
		
		if (points != null)
			if (points[0] != null)
			{
				Point3d p3d = new Point3d(points[0]);
				
				Point2d p2d = new Point2d();
				
				get3DPointTo2DPoint(p3d, p2d);
				
				projectedPoints[0] = new Point2d(p2d);
				
				if (points[1] != null)
				{
					p3d = new Point3d(points[1]);
					
					p2d = new Point2d();
					
					get3DPointTo2DPoint(p3d, p2d);
					
					projectedPoints[1] = new Point2d(p2d);
					
					if (points[2] != null)
					{
						p3d = new Point3d(points[2]);
						
						p2d = new Point2d();
						
						get3DPointTo2DPoint(p3d, p2d);
						
						projectedPoints[2] = new Point2d(p2d);
					}
				}
			}
		
		return projectedPoints;
	}
}
