/*
 * Panoramic slice model whose curve building depends on a viewing perspective: it orders control
 * points by perspective, builds a new curve with default thickness and section spacing, fires
 * change events, selects the middle section and, unless told to ignore the database, hands the
 * curve list to the image controller. Changing perspective rebuilds the curve from the current
 * one's middle control points.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.Point;
import java.util.LinkedList;

import torrotor.module.ImageController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;

import ralradex.tools.RxTimeTools;

public class SliceModelReslice extends SliceModelPanoramic {

    public static int AXIAL     =1;
    public static int SAGITTAL  =2;
    public static int CORONAL   =3;
	
    /**
     * One of AXIAL, SAGITTAL or CORONAL, starting axial; it picks the ordering rule in
     * checkPointOrientation, and any other value leaves points as given.
     */
    private int m_Perspective	=1;

    protected double m_DefaultPanThickness = 6.4;
    protected double m_DefaultPanDistance  = 2.0;

    protected double m_DefaultSecDistance = 2.0;
    protected double m_DefaultSecWidth    = 30.0;

    public SliceModelReslice(ImageController imageController, CubeOrientation orient, Frame dialogOwner, boolean ignoreDB) {
	super(imageController, "RS", dialogOwner, orient);
	m_IgnoreDB = ignoreDB;
    }

    @Override
    protected void setDefaultViews() {
	SliceView view;
	// "RCA" keeps default layout; "RCC" is a five-panel single-row grid with focus 2.
	view = new SliceView("RCA");
	m_SliceViews.put("RCA", view);
	view = new SliceView("RCC");
	view.setGridPanelCnt(5);
	view.setGridRowCnt(1);
	view.setGridFocus(2);
	m_SliceViews.put("RCC", view);
    }


    @Override
    public void editCurrentPanoramic(LinkedList<Point> panCtrlPoints) {

	// Editing appends a new curve that becomes current; earlier curves stay in the list.
	createNewPanoramicCurve(panCtrlPoints);
    }


    @Override
    public void createNewPanoramicCurve(LinkedList<Point> panCtrlPoints) {
	PanoramicCurve curve;

	// With fewer than two points no curve is made and the steps below use the curve already
	// current.
	if (panCtrlPoints.size() > 1) {
	    checkPointOrientation(panCtrlPoints);
	    String dateTime = RxTimeTools.getTimeStamp();
	    curve = new PanoramicCurve(dateTime, false, m_PixelSize, m_Orientations[0]);
	    curve.setThickness(m_DefaultPanThickness);
	    curve.createPanoramicCurve(panCtrlPoints);
	    m_PanoramicCurves.addLast(curve);
	    m_CurrentPanoramicCurve = curve;
	}
	// Updating nodes
	fireSliceChangeEvent(5, false);
	m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);

	m_CurrentPanoramicCurve.setSectionParameters(m_DefaultSecDistance, m_DefaultSecWidth);
	fireSliceChangeEvent(4, false);
	// Selects the middle section, e.g. section 3 of 7.
	sliceChange(m_Sections.size()/2, "RCC", false);
	// Storing to the database
	if (!m_IgnoreDB) {
	    m_ImageController.setPanoramicCurves(m_PanoramicCurves);
	    m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size()-1);
	}
    }


    @Override
    public void checkPointOrientation(LinkedList<Point> panCtrlPoints) {
	if (panCtrlPoints.size() > 1) {
	    // Check whether points are in decreasing order
	    int last = panCtrlPoints.size()-1;

	    double firstX = panCtrlPoints.get(0).getX();
	    double firstY = panCtrlPoints.get(0).getY();
	    double lastX  = panCtrlPoints.get(last).getX();
	    double lastY  = panCtrlPoints.get(last).getY();

	    double diffX = Math.abs(lastX-firstX);
	    double diffY = Math.abs(lastY-firstY);

	    if (m_Perspective == AXIAL || m_Perspective == SAGITTAL) {
                // Points are reversed when the curve is mostly horizontal and runs right to left,
                // or mostly vertical with Y increasing; e.g. (100,50) to (10,60) has diffX 90 over
                // diffY 10 and is reversed. Equal spans never trigger a swap.
                if ((firstX > lastX && diffX > diffY) || (firstY < lastY && diffX < diffY)) { // swap point order
                    // The array snapshot is needed because set overwrites entries while reading in
                    // reverse; without it the second half would read already moved points.
                    Object ctrlArray[] = panCtrlPoints.toArray();
                    for (int i = 0; i < ctrlArray.length; i++) {
                        panCtrlPoints.set(i, (Point)ctrlArray[last-i]);
                    }
                }
	    } else if (m_Perspective == CORONAL) {
                // Coronal flips the vertical rule: mostly vertical curves are reversed when Y
                // decreases.
                if ((firstX > lastX && diffX > diffY) || (firstY > lastY && diffX < diffY)) { // swap point order
                    Object ctrlArray[] = panCtrlPoints.toArray();
                    for (int i = 0; i < ctrlArray.length; i++) {
                        panCtrlPoints.set(i, (Point)ctrlArray[last-i]);
                    }
                }
	    }
	}
    }

    public void setPerspective(int perspective) {
	if (perspective != m_Perspective) {
	    m_Perspective = perspective;
	    // Needs a current curve; an unchanged perspective rebuilds nothing.
	    LinkedList<Point> panCtrlPoints = m_CurrentPanoramicCurve.getMiddleCtrlPoints();
	    // New panoramic, new sections, new sagittals and new axials!
	    createNewPanoramicCurve(panCtrlPoints); 
	}
    }

    public void setDefaultSectionWidth(double value) {
	m_DefaultSecWidth = value;
    }

}
