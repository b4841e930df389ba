/*
 * Fits a set of tooth outlines onto a face image from facial feature data. The constructor copies
 * the eye and middle points from the data and then runs updateTeethData. That method takes the
 * tilt of the face from the eye line and scales the teeth by a target tooth width. It places them
 * relative to the data's teeth center and writes the angle, position and scale back into the same
 * data object. If no holder is supplied, a default one is built.
 */
package renvitec.smiledesign.controllers;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;

import ralradex.tools.RxLogWriter;

import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;

public class FacialAnalysCalc {
	
	
	TeethHolder m_TeethHolder;
	
	Point2D LeftEyePosition =	new Point2D.Double(350, 480);
	Point2D RightEyePosition =	new Point2D.Double(650, 480);
	/**
	 * Replaced by the feature data in the constructor; the nose point keeps its default, which
	 * equals this one.
	 */
	Point2D MiddlePointPosition =	new Point2D.Double(500, 450);
	Point2D NosePointPosition =	new Point2D.Double(500, 450);
	
	SmileDesignFacialAnalysisFeatureData m_GridData = null;

	private double m_UserSpecifiedNoseDistance;

	private double m_Angle;
	private int m_Width = 2000;
	private int m_Height = 2000;
	
	public FacialAnalysCalc(TeethHolder th, SmileDesignFacialAnalysisFeatureData gridData, int imagew, int imageh) {
		m_TeethHolder = th;
		m_GridData = gridData;
		
		LeftEyePosition.setLocation(m_GridData.getLeftEyePosition());
		MiddlePointPosition.setLocation(m_GridData.getEyeMiddlePointPosition());
		RightEyePosition.setLocation(m_GridData.getRightEyePosition());
		
		m_Angle = m_GridData.getVerticalAngle();;

		m_Width = imagew;
		m_Height = imageh;

		updateTeethData();
	}
	
	
	// Moves the nose point onto the perpendicular of the eye line through the middle point, keeping its distance to the middle point.
	public static void updateBottomPointPosition(Point2D NosePointPosition, Point2D LeftEyePosition, Point2D MiddlePointPosition , Point2D RightEyePosition) {

		// Example: eyes (350,480) and (650,480), middle (500,450), nose 50 away gives dx 300, dy
		// 0, so the nose moves to (500,500). Eyes at the same spot make dl zero and the result
		// NaN.
		double bottomLineLength = NosePointPosition.distance(MiddlePointPosition);

		double dx = RightEyePosition.getX() - LeftEyePosition.getX();
		double dy = RightEyePosition.getY() - LeftEyePosition.getY();
		
		double dl = Math.sqrt(dx * dx + dy * dy);
		
		double dx2 = - dy * bottomLineLength / dl;
		double dy2 = dx * bottomLineLength / dl;
		
		NosePointPosition.setLocation(MiddlePointPosition.getX() + dx2, MiddlePointPosition.getY() + dy2);
	}
	
	/**
	 * The atan2 arguments are x then y, so the angle is measured from the y axis; level eyes (dx
	 * 300, dy 0) give pi/2, which updateTeethData shifts to 0.
	 */
	double getRotationAngle(Point2D pnt1, Point2D pnt2) {
		double ax11 = pnt2.getX() - pnt1.getX();
		double ay11 = pnt2.getY() - pnt1.getY();
		double angle = Math.atan2(ax11, ay11);
		
		return angle;
	}
	
	public void updateTeethData() {
		if (m_GridData == null)
			return;
		
		//CALCULATE TEETH PARAMETERS BY GRID
		
		//Calc bottomline length
		updateBottomPointPosition(NosePointPosition, LeftEyePosition, MiddlePointPosition, RightEyePosition);
		
		//TeethHolderScale, RotationAngle 
			
		m_Angle = getRotationAngle(LeftEyePosition, RightEyePosition) - Math.PI / 2; 
		
		boolean bNewTH = false;
		// A missing holder is replaced by a default one showing outlines only, with no boxes and
		// zero transparency.
		if (m_TeethHolder == null) {
			m_TeethHolder = new TeethHolder();
			m_TeethHolder.createDefaultList();
			m_TeethHolder.createDefaultList(0);
			m_TeethHolder.setShowBoxes(false);
			m_TeethHolder.setShowEmptyBoxes(false);
			m_TeethHolder.setShowOutlines(true);
			m_TeethHolder.setTransparency(0);
			m_TeethHolder.setSimTransparency(0);
			m_TeethHolder.setOutlineStyle(2);
			
			bNewTH = true;
		}
		
		m_TeethHolder.setDefaultPosition();
		
		//Scale
		
		double eyewidth = m_GridData.getEyeWidth();
		double oldLength =  m_TeethHolder.LeftPoint.distance(m_TeethHolder.RightPoint);
		double thc_scale = 0.5 * eyewidth / oldLength;
		
		double tw = m_TeethHolder.getTooth(6).getToothWidth();
		// Tooth 6 is the reference tooth; a target width of 40 against a current width of 80
		// scales the holder by 0.5.
		double thc_scale2 = m_GridData.getToothWidth() / tw;
		
		m_TeethHolder.preScaleToScale(thc_scale2);
		
		//Rotation pivot
		m_TeethHolder.calcRotatePoint();
		
		Point2D featToothCenter = m_GridData.getTeethCenter();
		
		//Get tooth rectangle
		Tooth t = m_TeethHolder.getTooth(6);
		t.updatePoints();
		
		Rectangle2D tr = t.getBounds2D();
		
		// Vertical gap from the holder's middle point to the bottom edge of tooth 6, split by the
		// face angle into x and y parts; at angle 0, offsetX is 0 and offsetY equals the gap.
		double offset = m_TeethHolder.MiddlePoint.getY() - tr.getMaxY();

		double offsetX = offset * Math.sin(m_Angle);

		double offsetY = offset * Math.cos(m_Angle);

		m_TeethHolder.rotate(- m_Angle);
		m_TeethHolder.setLocation(new Point2D.Double(featToothCenter.getX() + offsetX, featToothCenter.getY() + offsetY));
		RxLogWriter.LOG.debug("TH.LOC: " + m_TeethHolder.getLocation().getX() + ',' + m_TeethHolder.getLocation().getY() + ", dist to MiddlePoint: " + m_TeethHolder.getLocation().distance(MiddlePointPosition));

	
		// Writing back here is what lets getData return the fitted angle, position and scale.
		m_GridData.setVerticalAngle(m_Angle);
		m_GridData.setTeethHolderPosition(m_TeethHolder.getLocation());
		m_GridData.setTeethHolderScale(m_TeethHolder.getScale());

	}
	

	public SmileDesignFacialAnalysisFeatureData getData() {
		return m_GridData;
	}

	public TeethHolder getTeethHolder() {
		return m_TeethHolder;
	}
}
