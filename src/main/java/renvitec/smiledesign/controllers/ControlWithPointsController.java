/*
 * Turns mouse input on a Swing component into edits of one AbstractControlWithPoints. A press
 * picks a control point or the shape body, a drag moves that point or the whole shape, and a
 * double click removes a hit point or inserts one on the outline. register and unregister attach
 * and detach this controller as mouse and mouse-motion listener. mousePressed must precede
 * mouseDragged, because it sets the grab point, point index, drag mode and anchors that dragging
 * reads. Each edit goes through a doMarionette helper that also records an entry on the control's
 * undo handler, and every release asks the handler for an undo step.
 */
package renvitec.smiledesign.controllers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controls.ACPUndo;
import renvitec.smiledesign.interfaces.IController;

import ralradex.tools.RxLogWriter;

public class ControlWithPointsController implements IController
{
    /**
     * When false, debug() prints nothing.
     */
    private static final boolean DEBUG=false;
    
    private AbstractControlWithPoints _marionette;
    private Component _component;
   
    /*
     * _attachedpoint - location of the grabbed control point, or of the
     * mouse position when the shape body is grabbed
     */

    private Point2D _attachedpoint=null;
    /**
     * Current and previous mouse positions during a body drag; their difference is the per-event
     * move delta. mousePressed recreates them, and release and resetState set them to null.
     */
    private Point2D _draggingPoint=new Point2D.Double(0.0d, 0.0d), _dragPrevPoint=new Point2D.Double(0.0d, 0.0d);

    private Point2D _attachedpointRef=null; // reference to the grabbed point
    
    private int _attachedPointIndex=-1; // index of attached control point, -1 if none

    /*
     * temporary variables
     */
 
    private Point _lastMousePoint;
        
    /**
     * Drag mode set by updateAttachedPoint: 0 for none, 1 for dragging a control point, 2 for
     * moving the whole shape.
     */
    private int m_DragType=0;
    private Point2D _dragStartPoint = null;

     /*********************************************************************************
      *	Control Point Size
      *********************************************************************************/

    static final double DOT_SIZE_DEF=2.0;
    /**
     * Base for the larger dot, 2.5; updateScale scales it together with a 2.0 base for the normal
     * dot.
     */
    static final double DOT_SIZE_DEF2=5.0/2.0;
    private static final boolean m_UndoEnabled=true;

    /**
     * DOT_SIZE is both the drawn dot size and the hit tolerance used by getPointIndex, intersects
     * and the hit tests; updateScale and setDotSize overwrite it.
     */
    public double DOT_SIZE=DOT_SIZE_DEF;
    public double DOT_SIZE2=DOT_SIZE_DEF2;
    
    public Color DOT_COLOR=Color.BLUE;
    public Color DOT_COLOR2=Color.BLUE.brighter();
    
    private Point2D _colorPoint=null;

    /**
     * m_Scale is set absolutely by setScale and multiplied by scale(); it feeds the dot-size
     * calculation in updateScale.
     */
    private double m_Scale=1.0d;
    private double m_ScaleCoef=1.0d;
    private double m_ViewScale=1.0d;
    /**
     * Passed to getViewCalibratedScaleFactor; setCaliber replaces it and forwards it to the
     * control.
     */
    private double m_Caliber=0.17142857142857143;

    private double m_DotSizeScale=1.0d;

	private double m_InitScale=1.0d;

    private boolean m_Modified;

    private ACPUndo m_UndoManager;

    public ControlWithPointsController(Component cmp, AbstractControlWithPoints selection)
    {
        this._component=cmp;
        this._marionette=selection;
        
        if (_component!=null)
        {
           
        }
            
        if (_marionette!=null)
        {
        	// Read once here; updateScale reads it again each time it runs.
        	m_InitScale=_marionette.getInitScale();

        }

        
        // The undo handler belongs to the control and is given this component.
        m_UndoManager=_marionette.getUndoHanlder();
        m_UndoManager.setComponent(_component);
                    
    }

	@Override
	public void setModified()
	{
		m_Modified=true;		
	}

	@Override
	public void clearModified()
	{
		m_Modified=false;		
	}

	@Override
	public boolean isModified() 
	{
		return m_Modified;
	}
	
    @Override
    public void unregister()
    {
        debug("Unregister");

        if (_component!=null)
        {
            // Detaches the listeners, then clears the control's controller link and selection;
            // with both references null, the mouse handlers that check them return early.
            _component.removeMouseListener(this);
            _component.removeMouseMotionListener(this);	
        }
        
        if (_marionette!=null)
            _marionette.setContoller(null);
        
        if (_marionette!=null)
            _marionette.setSelected(false);
        
        _marionette=null;
        _component=null;
        
    }

    @Override
    public void register(Component cmp)
    {
        debug("register");
        
        // Removes the listeners before adding them again, so registering twice on the same
        // component still leaves one subscription.
        if (_component!=null)
        {
            _component.removeMouseListener(this);
            _component.removeMouseMotionListener(this);
        }
        

        _component=cmp;
            
        if (_component!=null)
        {
            _component.addMouseListener(this);
            _component.addMouseMotionListener(this);
        }
            
    }

    public void mouseDragged(MouseEvent e)
    {
    	if ( _marionette == null )
			return;
    	
    	if  (_component==null)
    		return;
    	
    	// A locked control ignores drags.
    	if (_marionette.isLocked())
    		return;

    	double dx, dy;
    	dx=dy=0.0d;

    	// Without a press that hit the control or a control point, _attachedpoint is null and
    	// dragging does nothing.
    	if ( _attachedpoint != null )
    	{
    		if ( (_lastMousePoint != null) )
    		{

				_draggingPoint=new Point2D.Double(e.getPoint().x, e.getPoint().y);


    			// This offset from the grab point only filters out events with no movement; the
    			// body move computes its own incremental delta below.
    			dx = e.getPoint().getX() - _attachedpoint.getX();
    			dy = e.getPoint().getY() - _attachedpoint.getY();

    			if (dx != 0.0d || dy != 0.0d)
    			{

    				// In a control-point drag, the point goes to the absolute mouse position.
    				if 
    				(
    						(m_DragType == 1) && 
    						(_attachedPointIndex > -1)
    				)
							{
    							moveAttachedPoint(new Point2D.Double(e.getPoint().getX(), e.getPoint().getY()));
    							_dragPrevPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);								
							}
    				else if ( (m_DragType == 2) || (_attachedPointIndex == -1) )
    				{
    				 // do move
    					
        				dx=(_draggingPoint.getX()-_dragPrevPoint.getX());
        				// Example: previous (100,50) and mouse now (104,47) give a move of (4,-3);
        				// the previous point then becomes (104,47), so each event applies only the
        				// increment since the last one.
        				dy=(_draggingPoint.getY()-_dragPrevPoint.getY());
        				
     				   doMarionetteMove(_marionette, dx, dy);

        			  componentRepaint();
        			  
    					_dragPrevPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);

    				}
    			}

    		}
    	}

    }

	public void mouseMoved(MouseEvent e) 
	{
			
	}

	public void debug(String pnt)
	{
	    if (DEBUG) System.out.println(pnt);	    
	}

	public void mouseClicked(MouseEvent e)
	{

		
   	  if  (_marionette.isLocked())
		    return;

		// Only multi-clicks edit points; a single click just repaints.
		if (e.getClickCount() > 1 ) 
		{				
	            Point2D pnt=new Point2D.Double(e.getX(), e.getY());

	            /*
	             * delete point if hit, otherwise try to add one
	             */
	            
		        int idx=_marionette.getPointIndex(pnt, DOT_SIZE);

	             // A click within DOT_SIZE of an existing point removes it.
	             if ( idx > -1)
	             {
	                 doMarionetteRemovePoint(pnt, idx);
	             }
	             else
	             {
						// The cast requires the shape to be a Path2D.Double; any other shape
						// throws ClassCastException.
						Path2D.Double path=(Path2D.Double) _marionette.getShape();

						boolean bAdd=false;
						
						/*
						 * check if point lies on the shape outline
						 */
						
	                    if ( _marionette.intersects(path, pnt, DOT_SIZE) )
	                        bAdd=true;
						
	                    // A point is inserted only when the click lies within DOT_SIZE of the
	                    // outline.
	                    if(bAdd)
	                    {
	                    	doMarionetteAddPoint(pnt);
		                     
	                    }
	             }

      }

		componentRepaint();

	}


	public void mouseEntered(MouseEvent e)
	{    
	}

    public void mouseExited(MouseEvent e)
    {    
    }

    public void mousePressed(MouseEvent e)
    {
        if ( _marionette == null )
            return;
      
        if  (_component==null)
        	return;
        
        if (_marionette.isLocked())
        		return;
        
        // A non-null _lastMousePoint marks a press in progress, which mouseDragged requires.
        _lastMousePoint=e.getPoint();
        
        _dragStartPoint= null;
        _draggingPoint=new Point2D.Double(e.getPoint().x, e.getPoint().y);
        _dragPrevPoint=new Point2D.Double(e.getPoint().x, e.getPoint().y);
       
        
        // Both drag anchors are set to the press position before this call, because a body grab
        // takes its location from _draggingPoint.
        updateAttachedPoint(e.getPoint());
        
        // A single right click leaves the anchors at the mouse position; other presses snap them
        // to the grabbed location, which is the vertex position for a control-point grab.
        if ( e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e) ) 
        {
        	
        }
        else
        {
        	
            if (_attachedpoint!=null)
            {
                _dragStartPoint= new Point2D.Double(_attachedpoint.getX(), _attachedpoint.getY());
                _dragPrevPoint.setLocation(_attachedpoint);
                _draggingPoint.setLocation(_attachedpoint);
            }
            else
            {
                debug("no _attachedpoint");
            }
        	
        }

        
        if (_marionette.isSelected())
        {
        
        	debug("Selected");

        }
        else
        {
        	debug("Deselected");
        }

       
        
        componentRepaint();
    }


    public void mouseReleased(MouseEvent e)
    {
        
        // Runs before the lock and null checks, so every release asks the undo handler for a step.
        createUndoStep();

		if ( _marionette.isLocked() )
			return;

        _lastMousePoint=null;
        

        _dragStartPoint=null;
        // Clearing the drag state means the next drag needs a new press; _attachedpoint itself is
        // kept until the next hit test.
        _draggingPoint=null;
        _dragPrevPoint=null;
        
        _attachedpointRef=null;
        
        m_DragType=0;
        
        if  (_marionette==null)
            return;
        
        if  (_component==null)
            return;
        
        componentRepaint();

    }

    
    public void draw(Graphics2D g2d, Rectangle rectToPaint, double scale)
    {

    	if  (_marionette==null)
    		return;

    	if  (_component==null)
    		return;

    	if (!_marionette.isVisible())
    		return;


    	SDRenderingHints.setRenderingHints(g2d);

    	// Setting the view scale recomputes the dot sizes on every paint.
    	setViewScale(scale);

    	Point2D[] controlPoints = _marionette.getControlPoints();

    	if ( (controlPoints != null) && (controlPoints.length > 0) )
    	{
    		// In a control-point drag, the dragging position and a second color and size are
    		// passed; in a body drag, all points use DOT_COLOR at DOT_SIZE2; when idle, the
    		// control-point form is used.
    		if (m_DragType == 1)
    		{
    			g2d.setColor(Color.blue);

    			AbstractControlWithPoints.drawControlPoints
    			(
    					g2d, 
    					controlPoints, 
    					_draggingPoint, 
    					DOT_COLOR, DOT_SIZE, 
    					DOT_COLOR2, DOT_SIZE2
    			);

    		}
    		else
    		{
    			if (m_DragType == 2)
    			{
    				g2d.setColor(Color.blue);

    				AbstractControlWithPoints.drawControlPoints
    				(
    						g2d, 
    						controlPoints, 
    						DOT_COLOR, 
    						DOT_SIZE2
    						);
    			}
    			else
    			{
    				AbstractControlWithPoints.drawControlPoints
    				(
    						g2d, 
    						controlPoints, 
    						_draggingPoint, 
    						DOT_COLOR, DOT_SIZE, 
    						DOT_COLOR2, DOT_SIZE2
    				);
    				
    			}
    		}
    	}        
    }


    /******************************************************************************
     * move the attached control point to new position
     *******************************************************************************/	


    public void moveAttachedPoint(Point2D pnt)
    {
    	// Nothing is grabbed, so there is nothing to move.
    	if ( _attachedpoint == null )
    		return;
    	
       doMarionetteMovePoint(_attachedPointIndex, pnt.getX(), pnt.getY());

       debug("moveAttachedPoint(): " + String.valueOf(pnt.getX()) + "," + String.valueOf(pnt.getY()));

        componentRepaint();

    }

    public void updateAttachedPoint(Point pnt)
    {
		boolean hitted = _marionette.isHitted( new Point2D.Double(pnt.x, pnt.y) );
		boolean hittedControl = hitted || isHittedControlPoint( new Point2D.Double(pnt.x, pnt.y) );
    		
    	// A miss on both the body and every control point deselects the control and clears the
    	// grab state.
    	if (! (hitted || hittedControl) ) 
    	{
    		debug("NO HIT");

    		_attachedpoint = null;
    		_attachedPointIndex = -1;
    		_attachedpointRef = null;
    		m_DragType = 0;

    		doMarionetteSetSelected(false); 
    	}
    	else
    	{
    		m_DragType = 0;
    		_attachedPointIndex = _marionette.getPointIndex(pnt, DOT_SIZE);

    		_attachedpoint = new Point2D.Double();

    		if ( _attachedPointIndex > -1 ) // attached point is vertex
    		{
    			Point2D[] controlPoints = _marionette.getControlPoints();

    			// If the index is out of range, _attachedpoint stays at (0,0) with mode 0, and
    			// neither drag branch in mouseDragged applies.
    			if ( controlPoints != null && controlPoints.length > _attachedPointIndex )
    			{
    				_attachedpoint.setLocation(controlPoints[_attachedPointIndex]);
    				_attachedpointRef = controlPoints[_attachedPointIndex];
    				m_DragType = 1;

    				debug(" updateAttachedPoint : 1 "); 

    			}
    		}
    		else // attached point inside shape
    		{
    			debug(" updateAttachedPoint : 2 "); 

    			// A body grab uses _draggingPoint, which mousePressed has just set to the press
    			// position.
    			_attachedpoint.setLocation(_draggingPoint);
    			_attachedpointRef = _attachedpoint;
    			m_DragType = 2;
    		}

    		_colorPoint = new Point2D.Double(_attachedpoint.getX(), _attachedpoint.getY());

    		debug("attachedPoint: index:" + _attachedPointIndex);


    		_marionette.setSelected(true);
    	}


    	if (_component!=null)
    		componentRepaint();


    }

    public void setDotSize(double newSize, double newSize2)
    {
    	 DOT_SIZE=newSize;                
    	 DOT_SIZE2=newSize2;    
    }

    public void setDotColor(Color newColor, Color newColor2)
    {
         DOT_COLOR=newColor;                
         DOT_COLOR2=newColor2;                
    }
    
	@Override
	public boolean isHitted(Point2D p)
	{
		/*
		 * first check extended hit area, then control points
		 */
		
		if (_marionette.isHittedExtended(p))
    		return true;
    		
		
		Point2D[] controlPoints = _marionette.getControlPoints();

		if ( controlPoints != null )
		{
			for (Point2D pntControl : controlPoints)
			{
				// Distance must be strictly less than DOT_SIZE; with DOT_SIZE 2.5, a point exactly
				// 2.5 away is a miss.
				if (pntControl.distance(p) < DOT_SIZE)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isHittedControlPoint(Point2D p) 
	{
		// Same control-point test as isHitted but without the body area; updateAttachedPoint
		// combines it with the control's own hit test.
		Point2D[] controlPoints = _marionette.getControlPoints();

		if ( controlPoints != null )
		{
			for (Point2D pntControl : controlPoints)
			{
				if (pntControl.distance(p) < DOT_SIZE)
				{
					return true;
				}
			}
		}

		return false;
	}

	public void setScale(double v)
	{
		// Resets the accumulated factor; for example, setScale(2) then scale(1.5) leaves m_Scale 3
		// and m_ScaleCoef 1.5, and scale() also rescales the control itself.
		m_ScaleCoef=1.0d;
		m_Scale=v;
		
    	updateScale();
		
	}	

	public void scale(double v)
	{
		m_ScaleCoef*=v;
		m_Scale*=v;
		
    	updateScale();
		
		_marionette.scale(v);
		_marionette.updatePoints();
		
        componentRepaint();
        
	}	
	
	public void setViewScale(double v)
	{
		m_ViewScale=v;
		
    	updateScale();		
	}

	
	public void setDotScale(double newScale)
	{
		// Takes effect only at the next updateScale, for example on the next draw through
		// setViewScale.
		m_DotSizeScale=newScale;
	}


	public void updateScale()
	{

		if (_marionette!=null)
		{
			m_InitScale=_marionette.getInitScale();
			
    		// Dot sizes start from bases of 2.0 and 2.5 times m_DotSizeScale, are adjusted for the
    		// model and init scales, and are then calibrated for the view scale and caliber.
    		double dotScaled=AbstractControlWithPoints.getScaleFactor(2.0d*m_DotSizeScale, m_Scale, m_InitScale);
    		double dotScaled2=AbstractControlWithPoints.getScaleFactor(DOT_SIZE_DEF2*m_DotSizeScale, m_Scale, m_InitScale);
			
    		DOT_SIZE=AbstractControlWithPoints.getViewCalibratedScaleFactor(dotScaled, m_ViewScale, m_Caliber);
    		DOT_SIZE2=AbstractControlWithPoints.getViewCalibratedScaleFactor(dotScaled2, m_ViewScale, m_Caliber);
			
		}

		_marionette.updateScale();

	}	
	
	
	public void setCaliber(double v)
	{
		m_Caliber=v;		
		
		if (_marionette!=null)		
			_marionette.setCaliber(v);

		
    	updateScale();
	}
	
	public void componentRepaint()
	{
		if (_component!=null)
			_component.repaint();

	}        

	/*
	 * Undo operations
	 */


    private void doMarionetteAddPoint(Point2D pnt)
    {

    	// A separate copy is taken before addPoint, so the undo entry holds the clicked
    	// coordinates in an object addPoint never receives.
    	Point2D undoPnt=new Point2D.Double(pnt.getX(), pnt.getY());
    	int idx=_marionette.addPoint(pnt); // add new point to marionette	


    	if (m_UndoManager!=null)
    	{
    		m_UndoManager.createUndoAddPoint(_marionette, idx, pnt, undoPnt);
    	}

    	componentRepaint();
    }

    private void doMarionetteRemovePoint(Point2D pntToDelete, int idx)
    {

    	// Recorded before removal, so the entry refers to the index and point as they were.
    	if (m_UndoManager!=null)
    	{
    		m_UndoManager.createUndoRemovePoint(_marionette, idx, pntToDelete);
    	}

    	_marionette.removePoint(idx);

    	componentRepaint();

    }

    private void doMarionetteMove(Object marionette, double dx, double dy)
    {
    	if (m_UndoManager!=null)
    	{

    		Point2D point = new Point2D.Double(dx, dy);
    		// The inverse delta reverses the move; for example, a move of (4,-3) records an undo
    		// of (-4,3).
    		Point2D undoPoint = new Point2D.Double(-dx, -dy);

    		m_UndoManager.createUndoMove(_marionette, point, undoPoint);	
    	}

    	_marionette.move(dx, dy);

    	componentRepaint();

    }



    private void createUndoStep()
    {
    	if (m_UndoManager!=null)
    	{
    		m_UndoManager.createUndoStep();    		
    	}

    }

    private void doMarionetteMovePoint(int pointIndex, double x, double y)
    {

    	if (m_UndoManager!=null)
    	{

    		Point2D undoPoint=_marionette.getPointWithIndex(pointIndex);

    		if (undoPoint!=null)
    		{
    			Point2D loc=_marionette.getLocation();

    			// The previous point position is shifted by the control's location before it is
    			// recorded as the undo target.
    			undoPoint.setLocation(undoPoint.getX()+loc.getX(), undoPoint.getY()+loc.getY());
    		}


			Point2D point = new Point2D.Double(x, y);



    		m_UndoManager.createUndoMovePoint(_marionette, pointIndex, point, undoPoint);
    	}

    	// The move is applied only after the undo entry is recorded.
    	_marionette.movePoint(pointIndex, x, y);

    	componentRepaint();

    }

    private void doMarionetteSetSelected(boolean v)
    {
    	_marionette.setSelected(v);

    	componentRepaint();

    }



    protected void doMarionetteSetScale(double v)
    {
    	_marionette.setScale(v);

    	componentRepaint();
    }

    protected void doMarionetteScale(double v)
    {
    	_marionette.scale(v);

    	componentRepaint();
    }

	public void resetState()
	{
		RxLogWriter.LOG.debug("CPC::resetState()");
		
        // Clears the grab and drag state without touching selection or listeners; afterwards a
        // drag needs a new press.
        _attachedpoint=null;
        _attachedPointIndex=-1;
        
        _attachedpointRef=null;
        
        _draggingPoint=null;
        _dragPrevPoint=null;		
        
        _dragStartPoint= null;
        _lastMousePoint= null;
        
        m_DragType=0;
		 
	}
    
  
}
