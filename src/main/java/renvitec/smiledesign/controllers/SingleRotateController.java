/*
 * Lets the user rotate a single scalable control by dragging one round handle on a
 * semi-transparent line drawn through the control's center. The constructor and register attach
 * the controller to a component as its mouse listener. mousePressed grabs the handle, mouseDragged
 * turns each pointer move into an angle delta passed to the control's scalableRotate, and
 * mouseReleased requests an undo step. Handle positions come from m_AngleTotal and LINE_LEN via
 * calcHandlePoints, and handle sizes come from the control scale, view scale and caliber via
 * updateScale. draw recomputes these sizes on every paint from the view scale it receives.
 */
package renvitec.smiledesign.controllers;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import belsatec.ui.ImageControl;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controls.ACPUndo;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IScalable;

import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

public class SingleRotateController implements IController {
	
	/**
	 * Unscaled sizes; updateScale derives DOT_SIZE1 and DOT_SIZE2 from these, so these values
	 * themselves never change.
	 */
	final static double DOT_SIZE_DEF		= 4;
	final static double DOT_SIZE_DEF2		= 6;
	final static float STROKE_DEF			= 0.4f;
	
	/**
	 * Replaced in updateControlSize from the control height; the initial 50 only seeds the
	 * field-initialized points below.
	 */
	double LINE_LEN_DEF			= 50;
	/**
	 * Serves both as the drawn handle size and as the grab distance in mousePressed, mouseDragged
	 * and isHitted, so zooming the view also resizes the grab area.
	 */
	double DOT_SIZE1			= DOT_SIZE_DEF;
	double DOT_SIZE2			= DOT_SIZE_DEF2;
	double LINE_LEN				= LINE_LEN_DEF;
	private float m_Stroke		= STROKE_DEF;
	
	final static double ROTATION_SPEED	= 1.0d;

	private Component _component;
	
	private Point2D _dragStartPoint 	= new Point2D.Double();
	private Point2D _dragPrevPoint		= new Point2D.Double();
	private Point2D _draggingPoint 		= null;
	private Point2D attachedPointRef	= new Point2D.Double();
	
	/**
	 * m_AngleTotal is the accumulated rotation in radians that calcHandlePoints uses to place the
	 * handles; each drag delta is added to it, and resetState reloads it from the control.
	 */
	private double m_Angle 				= 0;
	private double m_AngleTotal 		= 0;
	
	private float m_centerX;
	private float m_centerY;
	
	private double m_Scale				= 1;
	private double m_ViewScale			= 1;
	private double m_Caliber			= 6/35.0d;
	
	/**
	 * These positions are replaced in the constructor once the control's center is known.
	 */
	Point2D MiddlePoint	= new Point2D.Double(500,450);
	Point2D LeftPoint 	= new Point2D.Double(MiddlePoint.getX()-LINE_LEN/2,480);
	Point2D RightPoint 	= new Point2D.Double(MiddlePoint.getX()+LINE_LEN/2,480); 
	
	IScalable _marionette;
	
	final static boolean DRAG_ENABLED = true;	
	private static final boolean DEBUG = false;
	
	ActionListener m_eventListener;

	/**
	 * Set by a press on the handle and cleared on release; while it is set, every drag rotates,
	 * even after the pointer leaves the handle.
	 */
	private boolean m_Drag = false;

	private boolean m_Modified;
	private double m_InitScale = 1;

	public static final int NONE = 0;
	public static final int DONE = 1;
		
	/**
	 * _marionette must be assigned before setToCenter and updateControlSize run, because both read
	 * its shape and scale; updateControlSize casts it to Tooth, so any other IScalable throws
	 * ClassCastException here.
	 */
	public SingleRotateController(Component component, IScalable marionette) {
		    		
		this._component = component;
		if(_component != null){
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
				
		this._marionette = marionette;
		setToCenter();
		
		// These points are rebuilt while LINE_LEN is still 50; updateControlSize then replaces
		// LINE_LEN and repositions the outer points.
		MiddlePoint		= new Point2D.Double(this.m_centerX, this.m_centerY);
		LeftPoint 		= new Point2D.Double(MiddlePoint.getX() - LINE_LEN/2,MiddlePoint.getY());
		RightPoint 		= new Point2D.Double(MiddlePoint.getX() + LINE_LEN/2,MiddlePoint.getY());
		updateControlSize();
	}
	
	@Override
	public void setModified() {
		m_Modified = true;
	}

	@Override
	public void clearModified() {
		m_Modified = false;
	}

	@Override
	public boolean isModified() {
		return m_Modified;
	}

	public void setToCenter(){
		// The center defaults to the middle of the shape's bounding box, and controls with points
		// use their own screen center instead. Either way the coordinates are truncated to whole
		// pixels.
		Rectangle bounds = ((IControl) _marionette).getShape().getBounds();
		Point2D pnt = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
		if(_marionette instanceof Tooth || _marionette instanceof AbstractControlWithPoints){
			pnt = ((AbstractControlWithPoints)_marionette).getCenterScreen();
		}

		this.m_centerX = (int)pnt.getX();
		this.m_centerY = (int)pnt.getY();
		MiddlePoint		= new Point2D.Double(m_centerX, m_centerY);
		updateControlSize();
	}

	public void updateControlSize() {
		
		Tooth tooth		= (Tooth) _marionette;
		Rectangle bounds = tooth.getShape().getBounds();
		
		m_InitScale		= tooth.getInitScale();
		m_Scale			= tooth.getScale();
		
		double height	= bounds.getHeight();
		
		// The radius is 70% of the control height, truncated, plus the handle size: a height of
		// 100 with DOT_SIZE1 4 gives 74. DOT_SIZE1 still holds the value from the previous
		// updateScale call, because updateScale runs only afterwards.
		LINE_LEN_DEF	=(int)(height * 1.4d/2) + DOT_SIZE1;
		
		LINE_LEN = LINE_LEN_DEF;
		
		updateScale();
		calcHandlePoints();
	}
			
	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void addListener(ActionListener listener){
		m_eventListener = listener;
	}
	
	private void calcHandlePoints() {
		// LeftPoint sits LINE_LEN away from the center in direction (sin, -cos) of m_AngleTotal,
		// and RightPoint is mirrored. At angle 0 with center (100,100) and LINE_LEN 50, this gives
		// LeftPoint (100,50) above and RightPoint (100,150) below, so LINE_LEN is the full radius.
		double dx = Math.cos(m_AngleTotal);
		double dy = Math.sin(m_AngleTotal);    	
    	double length = LINE_LEN;
    	
		LeftPoint.setLocation(MiddlePoint.getX() + length * dy, MiddlePoint.getY() - length * dx);		
		RightPoint.setLocation(MiddlePoint.getX() - length * dy, MiddlePoint.getY() + length * dx);
	}
	
	boolean prevDrag = false;

	private ACPUndo m_UndoManager;

	private boolean m_UndoEnabled = true;
	
	@Override
	public void mouseDragged(MouseEvent e) {		    	
				
		if(m_Drag){
			prevDrag = true;
		}
		
    	// A drag that arrives without a prior press on this controller starts tracking here from
    	// the current pointer position.
    	if(_draggingPoint == null || _dragPrevPoint == null){
    		_draggingPoint = new Point2D.Double(e.getX(), e.getY());
    		_dragPrevPoint = new Point2D.Double(e.getX(), e.getY());
    		_dragStartPoint = new Point2D.Double(e.getX(), e.getY());   		
    		updateComponent();
    	}
				    	
	    Point2D mousePoint = new Point2D.Double(e.getX(), e.getY());	    
	    Point2D savePoint = new Point2D.Double(_draggingPoint.getX(),_draggingPoint.getY());
	    
	    double movedx = e.getX() - _dragStartPoint.getX();
	    double movedy = e.getY() - _dragStartPoint.getY();
	    
    	//check if we have to do something    		    	
    	if(DRAG_ENABLED && (m_Drag || _draggingPoint.distance(LeftPoint) < DOT_SIZE1)){
    		
    		// The handle follows the pointer exactly, so its distance to the center can differ
    		// from LINE_LEN until calcHandlePoints runs on the next paint.
    		LeftPoint.setLocation(mousePoint);
    		_draggingPoint.setLocation(LeftPoint);
    		savePoint.setLocation(mousePoint);
    		
    		// === rotateControl        	
	        double dragVecX = _draggingPoint.getX() - MiddlePoint.getX();
	        double dragVecY = _draggingPoint.getY() - MiddlePoint.getY();
	        // atan2 receives (x, y) swapped, so angles are measured from the screen's downward y
	        // axis, and previous minus current matches the direction of calcHandlePoints. For
	        // center (0,0), previous (0,-10) gives π and current (10,0) gives π/2, a delta of π/2;
	        // at that angle calcHandlePoints also puts the handle to the right.
	        double angle1 =  Math.atan2(dragVecX, dragVecY);
	        
	        double prevVecX = _dragPrevPoint.getX() - MiddlePoint.getX();
	        double prevVecY = _dragPrevPoint.getY() - MiddlePoint.getY();
	        double angle2 =  Math.atan2(prevVecX, prevVecY);
	        
	        // Delta oder auch Differenz zwischen beiden Vektoren
	        double angle = angle2 - angle1;
	        	        
	        double halfLength = LINE_LEN/2.0d;
	        double distToMiddle = LeftPoint.distance(MiddlePoint);
	        double scale = distToMiddle/halfLength;
	        
	        // perform rotation
	        rotateControl(angle, scale);
	                
	        // == calc & set opposite point ==
	        
	        // === alter Vektor ===
	        double dist = Math.sqrt(dragVecX*dragVecX + dragVecY*dragVecY);

	        // === Vektor normalisieren ===
	        dragVecX = dragVecX / dist;
	        // RightPoint goes the same distance from the center on the opposite side, so the line
	        // stays straight through the center.
	        dragVecY = dragVecY / dist;
	        
	        double radius = LeftPoint.distance(MiddlePoint);
	        Point2D oppositePoint = new Point2D.Double(MiddlePoint.getX() - radius*dragVecX,MiddlePoint.getY() - radius*dragVecY);
	        
	        // set right point
	        RightPoint.setLocation(oppositePoint.getX(), oppositePoint.getY());
	        
			// Storing the handle position makes the next event measure only the increment since
			// this one.
			_dragPrevPoint.setLocation(LeftPoint);
    	}
    
    	updateComponent();
    }
	

	private void rotateControl(double alpha, double scale) {
		// Each drag event applies its own delta to the control, and with an undo manager each
		// event records a separate rotate entry holding the negated angle.
		m_AngleTotal += alpha*ROTATION_SPEED;
		_marionette.scalableRotate(alpha*ROTATION_SPEED);
		if(m_UndoManager != null)m_UndoManager.createUndoRotate(_marionette, alpha, -alpha);	
		
		setModified();
	}

	/**
	 * Angle of the vector from pnt1 to pnt2, using the same swapped atan2 arguments as
	 * mouseDragged.
	 */
	double getRotationAngle(Point2D pnt1, Point2D pnt2){
        double deltaX	= pnt2.getX()-pnt1.getX();
        double deltaY	= pnt2.getY()-pnt1.getY();
        double angle = Math.atan2(deltaX,deltaY);
        return angle;
	}
	
	protected double getAngle(Point p) {
		// Angle of p around the fixed point (400,300), computed with integer halves and the usual
		// atan2(y, x) order.
		final int width = 800;
		final int height = 600;
		return Math.atan2(p.y - height / 2, p.x - width / 2);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		    }

	@Override
	public void mouseExited(MouseEvent e) {
		   }

	@Override
	public void mousePressed(MouseEvent e) {
		Point2D pnt = new Point2D.Double(e.getX(), e.getY());
	    _dragStartPoint = new Point2D.Double(pnt.getX(),pnt.getY());
	    _draggingPoint = new Point2D.Double(pnt.getX(),pnt.getY());
	    
		// A press on the handle grabs it. After a release _dragPrevPoint is null, so it is
		// created again here.
		if(m_Drag || LeftPoint.distance(pnt) <= DOT_SIZE1){
			// Starting the previous point at the handle rather than at the pointer makes the first
			// drag delta start from the handle position.
			_dragPrevPoint = new Point2D.Double(LeftPoint.getX(), LeftPoint.getY());
			_draggingPoint.setLocation(LeftPoint);
			attachedPointRef = LeftPoint;
			m_Drag = true;
		}else{
			attachedPointRef = null;
		}
		
	    if(_draggingPoint != null){
	    	// _draggingPoint is non-null here, so the start point becomes the handle when grabbed
	    	// and the press position otherwise.
	    	_dragStartPoint= new Point2D.Double(_draggingPoint.getX(),_draggingPoint.getY());
	    }
	    
	    updateComponent();
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		
		// Requested on every release, even when nothing was grabbed or rotated.
		createUndoStep();
		
		// Nulling these makes a later press-less drag re-initialize in mouseDragged and passes no
		// dragged point to drawControlPoints.
		_draggingPoint = null;
		_dragStartPoint = null;
		_dragPrevPoint = null;
		
		attachedPointRef = null;
	    		
		m_Drag = false;

		updateComponent();
	}
	
	@Override
	public void draw(Graphics2D g2d, Rectangle bounds, double viewScale) {
		
		// setViewScale ends in calcHandlePoints, so each paint snaps both handles back onto radius
		// LINE_LEN at m_AngleTotal.
		setViewScale(viewScale);
		Composite oldComposite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		
		g2d.setColor(Color.BLACK);

		g2d.setStroke(new BasicStroke(m_Stroke,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		Line2D eyeLine = new Line2D.Double(LeftPoint, RightPoint);
		
		g2d.draw(eyeLine);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		AbstractControlWithPoints.drawControlPoints(g2d, new Point2D[] { LeftPoint }, _draggingPoint, Color.RED, DOT_SIZE1, Color.RED, DOT_SIZE2);
		// Only the composite is restored; the color and stroke set here stay on g2d.
		g2d.setComposite(oldComposite);		
	
	}

	public Shape createControlPointShape(Point2D pnt, double size) {
		Shape shape = new Ellipse2D.Double(pnt.getX()-size/2.0d, pnt.getY()-size/2.0d, size, size);
        return shape;
	}
	
	@Override
	public void register(Component cmp) {
		// Moves the mouse listeners from the previous component to cmp, and a null cmp only
		// detaches; the undo manager keeps the component it received in enableUndoManager.
		if(_component != null){
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		
		_component = cmp;
		
		if(_component != null){
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
	}

	@Override
	public void unregister() {
		if(_component != null){
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
			_component = null;
		}
	}

	public void setView(ImageControl imageControl) {
	}

	@Override
	public boolean isHitted(Point2D pnt) {

		double dist = pnt.distance(LeftPoint);
		// The test is strict here, while mousePressed also accepts a distance equal to DOT_SIZE1;
		// during a drag every point counts as a hit.
		if(m_Drag || dist < DOT_SIZE1){
			return true;
		}
			
		return false;
			
	}

	public void setCaliber(double caliber){
		m_Caliber = caliber;
		updateScale();
	}
	
	public void scale(double scale){
		// updateControlSize then overwrites m_Scale with the tooth's own scale and recomputes the
		// sizes.
		m_Scale = scale;
		updateScale();
		updateControlSize();
	}
	
	public void setAngle(double angle) {
		m_Angle = angle;
		// Realigns the handles without rotating the control.
		m_AngleTotal = angle;		
		calcHandlePoints();
	}
	
	public void updateComponent(){
		if(_component != null){
			_component.repaint();
		}
	}

	@Override
	public void setViewScale(double viewscale) {	
		m_ViewScale = viewscale;	
		updateScale();
		updateControlSize();
	}

	public void updateScale(){
		
		// Each size goes through two stages, first the control's scale relative to its initial
		// scale and then the view scale and caliber, and all three measures use the same chain.
		double scaledDot1 = AbstractControlWithPoints.getScaleFactor(DOT_SIZE_DEF,m_Scale,m_InitScale);
		double scaledDot2 = AbstractControlWithPoints.getScaleFactor(DOT_SIZE_DEF2,m_Scale,m_InitScale);
		double scaledStroke = AbstractControlWithPoints.getScaleFactor(STROKE_DEF,m_Scale,m_InitScale);
		
		DOT_SIZE1 = AbstractControlWithPoints.getViewCalibratedScaleFactor(scaledDot1,m_ViewScale,m_Caliber);
		DOT_SIZE2 = AbstractControlWithPoints.getViewCalibratedScaleFactor(scaledDot2,m_ViewScale,m_Caliber);
		m_Stroke = (float)AbstractControlWithPoints.getViewCalibratedScaleFactor(scaledStroke,m_ViewScale,m_Caliber);
	}
	
	public void enableUndoManager() {
		// The manager receives _component only at this point, so call this after the component is
		// set.
		m_UndoManager = new ACPUndo();
		m_UndoManager.enableUndoManager();
		m_UndoManager.setComponent(_component);
		
		// After an undo, redo or dispose, resetState realigns the handle with the control's
		// current angle.
		m_UndoManager.setExecuteListener(new IUndoCommandExecuteNotification() {
			
			@Override
			public void NotifyOnUndo(UndoCommand cmd) {
				resetState();					
			}
			
			@Override
			public void NotifyOnRedo(UndoCommand cmd) {
				resetState();
			}

			@Override
			public void NotifyOnDispose(UndoCommand cmd) {
				resetState();
			}
		});
	}
	
	private void createUndoStep() {
		if(m_UndoEnabled && m_UndoManager != null){
			m_UndoManager.createUndoStep();			
		}				
	}
	
	protected void resetState() {
		// Drag points are cleared but m_Drag is not, so a grab in progress stays active.
		RxLogWriter.LOG.debug("SRC::resetState()");
		_draggingPoint 	= null;
		_dragPrevPoint	= null;
		_dragStartPoint	= null;
		
		// Throws ClassCastException unless the control is an AbstractControlWithPoints.
		AbstractControlWithPoints acp = (AbstractControlWithPoints)_marionette;		
		m_Angle 		= acp.getAngle();
		m_AngleTotal 	= acp.getAngleTotal();
		calcHandlePoints();
	}
	

}
