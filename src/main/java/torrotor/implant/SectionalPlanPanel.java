/*
 * Shows one cross-sectional slice through a voxel volume and lets the user measure, annotate, and
 * place or edit implants and nerves on it. Slice, annotation, action-mode and implant-model events
 * arrive through the four listener methods. They copy geometry from the slice model, call setSlice
 * and handleSection to rebuild the plane's corner and unit vectors, and then call setScale and
 * regenerate. regenerate resamples the volume on a background thread into m_TImage, and paintPanel
 * draws that image with rulers, cursor lines and an overlay image built by paintAccessories. Mouse
 * handlers convert panel pixels to plane coordinates with the offsets, m_ScaleFactor and m_MinZ,
 * and pass the results to m_ActionController.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.Text2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IScrollablePanel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;

/**
 * Keeps the plane geometry in two vector sets. The m_Rot* set is used for voxel sampling, HU
 * statistics and whole-object moves. The unrotated set is used for the cursor HU lookup and for
 * turning clicks into 3D points. Many handlers either act at once when isGenerationState() is
 * true, or set a "needed" flag so the work is done later.
 */
public class SectionalPlanPanel extends AbstractSlicePanel implements ModelChangeListener, ActionModeChangeListener, SliceChangeListener, 
	AnnotationChangeListener, IScrollablePanel
{
	/**
	 * ROI being drawn in modes 7 and 8. It is created on the first press and extended by later
	 * presses and drags until the release handler finds it done.
	 */
	protected ROI2D m_CurrentROI = null;
	
	/**
	 * Plane axes in rotated volume coordinates, filled by handleSection. m_RotCorner is moved to
	 * the top-left of the visible part, so that corner plus x unit-widths plus y unit-heights
	 * gives a sample position.
	 */
	protected RxVector3 m_RotUnitHeight;
	protected RxVector3 m_RotUnitWidth;
	protected RxVector3 m_RotCorner;
	protected RxVector3 m_RotNormal;
	
	/**
	 * Same axes before rotation. handleMouseMove, convertTo3D and the control-point commit build
	 * volume points from these.
	 */
	protected RxVector3 m_UnitHeight;
	protected RxVector3 m_UnitWidth;
	protected RxVector3 m_Corner;
	protected RxVector3 m_Normal;
	
	/**
	 * Vertical data range in volume z. Plane y coordinates taken from the mouse include m_MinZ, so
	 * a click on the top image row maps to y equal to m_MinZ.
	 */
	protected int m_MinZ;
	protected int m_MaxZ;
	
	/**
	 * Image last produced by getSliceAsBufferedImage or published by regenerate.
	 * getSliceAsBufferedImage reuses it for RGB output while the plane size is unchanged.
	 */
	protected BufferedImage m_LastImage;
	
	/**
	 * Checked between slab planes in getSliceAsBufferedImage. For an RGB request the flag is
	 * cleared and the method returns null instead of an image.
	 */
	private volatile boolean regenAbortRequested;
	
	/**
	 * Row of the focused axial cursor in plane rows, that is, the axial slice minus the z minimum.
	 */
	protected int m_AxialSlice;
	/**
	 * Number of axial views in the grid and the index of the focused one, read from the "CA" slice
	 * view in sliceChangePerformed.
	 */
	protected int m_VisibleAxialCnt;
	protected int m_FocusAxial;
	/**
	 * Spacing between axial cursor lines in plane pixels, found by dividing the millimetre
	 * distance by m_PixelSize_mm.
	 */
	protected double m_AxialDistance;
	/**
	 * Spacing of cross-sections in millimetres. m_Distance holds the same value in pixels and is
	 * used as the step between neighbouring panels.
	 */
	protected double m_Distance_mm;
	
	/**
	 * Count and focused index of panoramic views, plus their spacing in plane pixels. These are
	 * used to draw the vertical panorama cursor lines.
	 */
	protected int m_VisiblePanoramaCnt;
	protected int m_FocusPanorama;
	protected double m_PanoramaDistance;
	
	// Forwarded from SliceModel coords,
	// array contains 3D corner coords, unit width and height
	protected ArrayList<RxVector3[]> m_RotSections;
	
	// for calculating cursor coords:
	protected ArrayList<RxVector3[]> m_Sections;
	
	/**
	 * Stays -1 until a slice event supplies the peak. Slices at or beyond it flip m_Mirrored while
	 * arch mirror mode is on.
	 */
	private int m_CrossSectionPeak = -1; // used in the arch mirror mode
	
	/**
	 * When true, paintCursors shows an ordinal number instead of the millimetre position of the
	 * section.
	 */
	protected boolean m_OrdinalSectionLabels = false;
	
	// cursors
	protected boolean m_ShowAxial = true;
	/**
	 * When false, secondary axial lines are drawn only as short ticks at both image edges rather
	 * than as full lines.
	 */
	protected boolean m_ShowAllAxial = true;
	protected boolean m_ShowPanoramic = true;
	protected boolean m_ShowAllPanoramic = true;
	protected boolean m_OrientalColorChangeOn = true;
	
	private boolean m_Mirrored = false; // sagittal slice mirrored
	/**
	 * handleSection derives m_Mirrored from these two flags. m_Mirrored then negates x in mouse
	 * drags, reverses the sides of the panorama cursors and swaps the orientation labels.
	 */
	private boolean m_MirrorModeOn = false;
	private boolean m_ArchMirrorModeOn = false;
	
	/**
	 * Full cross-section mode. In it the wheel steps by m_Distance instead of one slice, and the
	 * ordinal label uses m_FullRangePosition.
	 */
	protected boolean m_FullCrossec = false;
	
	/**
	 * The hotspot at (1, 30) puts the click point at the lower-left tip of the 32-pixel cursor
	 * image rather than its top-left corner.
	 */
	protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new Point( 1, 30 ));
	

	/**
	 * Implant preview outline in panel pixels. In modes 17 and 25 it follows the mouse; in mode 18
	 * it is the dragged rectangle that the release handler turns into an implant.
	 */
	private RectangularShape m_ImplantShape;
	/**
	 * Press point of the mode 18 drag. Each drag builds the rectangle between this point and the
	 * cursor, so dragging in any direction gives a positive size.
	 */
	private Point m_ImplantAnchor;
	private Color m_ImplantColor;

	/**
	 * Forces the slice data to be recalculated in getSliceAsBufferedImage.
	 */
	private boolean m_OldDataInvalid = true;
	/**
	 * Zero-based ordinal of this panel's section, computed in setSlice and shown as value plus
	 * one.
	 */
	private int m_OrdinalLabel;
	/**
	 * Millimetre position of the shown section, equal to the wrapped slice index times the pixel
	 * size.
	 */
	private double m_PanoramicLabel;
	
	// Tracking cursor
	protected int m_HighlightedPanorama = -1;
	/**
	 * Index of the cursor line under the mouse in another view, or -1. A matching line is drawn in
	 * white.
	 */
	protected int m_HighlightedAxial = -1;

	/**
	 * Fixed implant rotation per right-drag event: PI times 0.05 is 9 degrees. Only the sign of
	 * the mouse movement matters.
	 */
	private double m_ImplantRotGradient = Math.PI*0.05;
	/**
	 * Last current overlay model whose isCentricModel() was true. setScale reads its centric view
	 * height to enlarge the image in centric mode.
	 */
	private OverlayModel m_CentricModel;

	/**
	 * Cross-section image size and z range taken from the slice model. handleSection copies them
	 * into m_Width, m_Height, m_MinZ and m_MaxZ outside centric mode.
	 */
	private int m_CrossSecWidth = 0;
	private int m_CrossSecHeight = 0;
	private int m_CrossSecMinZ = 0;
	private int m_CrossSecMaxZ = 0;

	/**
	 * Centric view parameters from slice event 45. The angle turns the plane in handleSection; the
	 * height sets the zoom ratio.
	 */
	private double m_ImplantCentricAngle = 0;
	private double m_ImplantCentricWidth = 0;
	private double m_ImplantCentricHeight = 0;

	/**
	 * Ratio of m_Height to the centric view height, set by handleSection. setScale computes its
	 * own local ratio from m_CentricModel.
	 */
	private double m_ImageViewRatio = 1.0d;

	/**
	 * Section point set passed to the implant projections. In tangent modules its second point is
	 * moved one normal length off the section.
	 */
	private RxVector3[] m_PntVec;
	/**
	 * Passed to every nerve projection call as the visibility limit.
	 */
	private final double MAX_NERVE_VISIBILITY = 5.0d;
	/**
	 * Its scroll bar is stepped by the wheel in centric mode instead of changing slices.
	 */
	private ScrollPanel m_ScrollPanel;

	/**
	 * Plan model set by model event 12 or updateINS. regenerate re-projects implants, nerves and
	 * surfaces from it for the new slice.
	 */
	ImplantPlanModel m_PlanModel;
	
	/**
	 * Cached composed images. flushScaleCopyCache drops them whenever rulers, image or colour
	 * change; getImage16 rebuilds m_GrayScaleCopy lazily.
	 */
	BufferedImage m_ScaleCopy;
	BufferedImage m_GrayScaleCopy;
	
	public SectionalPlanPanel(CubeOrientation orient, AbstractUI container, 
		ActionController controller, ImageController imageController, Color c, int position, String moduleKey, ScrollPanel scrollPanel)
	{
		// The visible z range starts as the whole volume height. Plane vectors stay unset until a
		// slice event runs setSlice and handleSection.
		super(controller, imageController, moduleKey, container, position, orient, false);
		m_ActionController = controller;
		m_Color = c;
		
		m_MinZ = 0;
		m_CrossSecMinZ = 0;
		m_MaxZ = m_ImageController.getSizeZ();
		m_CrossSecMaxZ = m_MaxZ;
		m_Height = m_MaxZ;

		m_ScrollPanel = scrollPanel;
		
		initRightClickImplantMenu();
	}
	
	/**
	 * This function is called when the mouse cursor enteres
	 * panel area.
	 */
	public void handleMouseEntering()
	{
		// Sends this panel's slice so other views can highlight it; leaving the panel sends -1 to
		// clear the highlight.
		m_MouseOn = true;
		m_ActionController.setHighlightedIndex(m_Slice, m_ModuleKey);
	}
	
	/**
	 * This function is called when the mouse cursor exits
	 * panel area.
	 */
	public void handleMouseExiting()
	{
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
		m_Painter.repaint();
	}
	
	/**
	 * This function can be called, when popup menu is needed to be shown.
	 * This can be done for example by space key.
	 * @param me
	 */
	public void handlePopUp(MouseEvent me)
	{
		// No popup while nerve drawing mode 16 is active, while an object is attached, or when
		// tool popups are disallowed.
		if (m_CurrentActionMode == 16) {
			return;
		}
		if (m_Attached || !m_AllowToolPop) {
			return;
		}
		Point p = me.getPoint();
		SwingUtilities.convertPointToScreen(p, m_Painter);
		m_CubeContainer.showPopup(p, this);
	}
	
	protected Point getUnscaledPlanePoint(Point pnt)
	{
		// Maps a panel point to plane pixels: subtract the offset, divide by the scale, add 0.5 to
		// round, and add m_MinZ to y. With scale 2, offsets 10 and 20 and m_MinZ 50, point (30,
		// 60) gives x 10 and y 70. When the view is mirrored, x becomes m_Width minus x.
		int x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor+0.5);
		int y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor+m_MinZ+0.5);
		
		if (m_Mirrored) {
			x = m_Width-x;
		}
		return new Point(x, y);
	}
	
	/**
	 * This is called when mouse is moved withour button down.
	 * @param e
	 */
	public void handleMouseMove(UserActionAdapter e) 
	{
		super.handleMouseMove(e);
		if (m_MouseOn) {
			Point pnt = e.getPoint();
			// Truncates instead of rounding, so the HU shown is that of the pixel under the
			// cursor. y includes m_MinZ, matching the range test below.
			int x = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
			int y = (int)((pnt.y-m_Yoffset)/m_ScaleFactor)+m_MinZ;
			
			// Outside the plane no voxel is read and the HU readout shows -1000.
			if (x >= 0 && x < m_Width && y >= m_MinZ && y < m_MaxZ) {
				// Volume point from the unrotated corner plus x unit-widths. The plane y is used
				// directly as z, and the orientation then rotates the point into data coordinates.
				RxVector3 v = new RxVector3(m_Corner);
				v = v.add(m_UnitWidth.scale(x));
				Point3d rotatedPnt = m_Orientation.rotatePoint(new Point3d(v.x, v.y, y));
				m_HU = m_ImageController.getHU3x3(rotatedPnt, CubeOrientation.DIR_Z);
			} else {
				m_HU = -1000;
			}
			
			m_Painter.repaint();
			
			// In modes 17 and 25 the preview outline follows the cursor: centred on it
			// horizontally with its top edge at the cursor.
			if (m_CurrentActionMode == 17 ||
					m_CurrentActionMode == 25) {
				pnt = e.getPoint();
				double w = m_ImplantShape.getWidth();
				double h = m_ImplantShape.getHeight();
				m_ImplantShape.setFrame(pnt.getX()-w/2, pnt.getY(), w, h);
				m_Painter.repaint();
			}
		}
	}
	
	/**
	 * This is called when mouse is pressed with button down.
	 * @param e
	 */
	public boolean handleMousePress(UserActionAdapter e) 
	{
		// Returns true when this panel consumed the press, so the caller does not handle it
		// further.
		boolean inGear = false;
		m_LastMousePoint = e.getPoint();
		Point pnt = e.getPoint();
		// fix to point before checking against image area
		pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
		pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
		// Mode 1 only changes the cursor here; the rotation or pan happens in handleMouseDrag,
		// measured from m_LastMousePoint.
		if (m_CurrentActionMode == 1) {
			if (e.isRightDown()) {
				if (rotateCursor != null)
					m_Painter.setCursor(rotateCursor);
				m_LastMousePoint = e.getPoint();
			} else if (e.isLeftDown() && handCursor != null) {
				m_Painter.setCursor(handCursor);
			}
		} else if (m_CurrentActionMode == 4) {
			// While a length is open, a right or double click stores it and ends measuring; any
			// other press inside the image adds a vertex unless a manual label placement is being
			// concluded.
			if (m_MeasuringOn) {
				
				if (e.isRightDown() || e.getClickCount() > 1) {
					m_ActionController.storeLength(m_CubeContainer.getUIKey());
					m_MeasuringOn = false;
					
				} else if (m_CurrentLength != null && pointInsideImage(pnt) &&
						!isManualLabelPlacementConclusion()) {
					// The x direction argument is -1 in a mirrored view, so the point is stored in
					// unmirrored plane coordinates.
					m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
					
				}
				inGear = true;
				
			} else if (e.isLeftDown() && pointInsideImage(pnt)) {
				
				// The first left press inside the image opens a length. The data dimensions and
				// m_MinZ let it map plane points; it is added to m_Lengths so it is painted at
				// once.
				m_CurrentLength = m_ActionController.newLength(m_ModuleKey, m_Slice, m_PolyLength);
				m_CurrentLength.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentLength.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_Lengths.add(m_CurrentLength);
				m_MeasuringOn = true;
				inGear = true;
				
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 3) {
			// Angles collect points on each press while measuring; the release handler stores the
			// angle once done() reports completion.
			if (m_MeasuringOn && pointInsideImage(pnt)) {
				
				m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				inGear = true;
				
			} else if (e.isLeftDown() && pointInsideImage(pnt)) {
				
				m_CurrentAngle = m_ActionController.newAngle(m_ModuleKey, m_Slice);
				m_CurrentAngle.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentAngle.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_Angles.add(m_CurrentAngle);
				m_MeasuringOn = true;
				inGear = true;
				
			}
			m_Painter.repaint();
		} else if (m_CurrentActionMode == 5 || 
				   m_CurrentActionMode == 6)
		{
			if (pointInsideImage(pnt)) { 
				String[] vals = null;
				String inputs = new String();
				// Asks for the annotation text. A cancelled dialog or blank input creates nothing,
				// but the press is still consumed.
				String input = (String)JOptionPane.showInputDialog(
				                    m_Painter, null, 
                                    ImagingLabels.L_AnnotationText, 
                                    JOptionPane.PLAIN_MESSAGE, null,
				                    vals, inputs);
				
				if ((input != null) && (!input.trim().equals(""))) {
					input = UITools.limitLengthOfAnnotationText(input);
					// Mode 5 or 6 is passed through as the text type, and storeText is told which
					// one.
					m_CurrentText = m_ActionController.newText(m_ModuleKey, m_Slice, m_CurrentActionMode == 5 ? 5 : 6);
					m_CurrentText.setValue(input);
					m_CurrentText.setDataDimensions(m_Width, m_Height, m_MinZ);
					m_CurrentText.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
					m_ActionController.storeText(m_ModuleKey, m_CurrentActionMode == 5);
				}
				m_Painter.repaint();
			}
			inGear = true; // always gobble mouse
		} else if (m_CurrentActionMode == 7 || 
				m_CurrentActionMode == 8) {
			
			// The first press opens an ROI of the mode's type; later presses inside the image add
			// points, and drags replace the last one.
			if (m_MeasuringOn) {
				
				if (pointInsideImage(pnt)) {
					m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				}
				
			} else {
				m_CurrentROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice, m_CurrentActionMode == 7 ? 7 : 8);
				m_CurrentROI.setDataDimensions(m_Width, m_Height, m_MinZ);
				m_CurrentROI.addPoint(pnt, m_Mirrored ? -1 : 1, 1);
				m_2DROIs.add(m_CurrentROI);
				m_MeasuringOn = true;
			}
			m_Painter.repaint();
			inGear = true;
			
		} else if (m_CurrentActionMode == 17) 
		{
			// Turns the plane point into a volume point through convertTo3D and adds an implant
			// there. Presses outside the image fall through unconsumed.
			if (pointInsideImage(pnt)) {
				m_ActionController.addImplant(convertTo3D(pnt), m_ImplantCentricMode);
				inGear = true; // always gobble mouse
			}
		} else if (m_CurrentActionMode == 25) 
		{
			if (pointInsideImage(pnt)) {
				m_ActionController.copyCurrentImplant(convertTo3D(pnt), m_ImplantCentricMode);
				inGear = true; // always gobble mouse
			}
		} else if (m_CurrentActionMode == 16) {
			// In nerve drawing a right or double click ends drawing; a single click inside the
			// image adds or moves a nerve point at the converted 3D position.
			if (e.isRightDown() || e.getClickCount() > 1) {
				m_ActionController.setNerveDrawing(Constant3D.getUIKey(m_ModuleKey), false);
			} else {
				if (pointInsideImage(pnt)) {
					m_ActionController.editNervePoint(convertTo3D(pnt), e);
				}
			}
			inGear = true;
		} else if (m_CurrentActionMode == 18) {
			// Mode 18 keeps the raw panel point, because m_ImplantShape is kept in panel pixels,
			// not plane pixels.
			if (pointInsideImage(pnt)) {
				pnt = e.getPoint();
				// The drag handler keeps the press point as its anchor. It replaces the size on
				// the first drag.
				m_ImplantShape = new Rectangle2D.Double(pnt.x, pnt.y, 0, 0);
				m_ImplantAnchor = new Point(pnt);
				inGear = true;
			}
			
		} else {
			if (pointInsideImage(pnt)) {
				// Do we have activated implant ?
				// fix to point before checking position from activated model
				pnt = e.getPoint();
				// Object hit tests take the point relative to the image corner but still in screen
				// scale; contains and gatherHitObjects receive the scale and m_MinZ to convert it.
				pnt.x -= m_Xoffset;
				pnt.y -= m_Yoffset;
				
				// A double click on the attached object detaches it; a right double click flips an
				// implant if the controller supports it, and a left one opens the properties
				// dialog.
				if ((m_AttachedObject != null) &&
					m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ) &&
					e.getClickCount() > 1) 
				{
					m_AttachedObject.setAttached(false);
					m_Painter.repaint();
					if (e.isRightDown()) {
						RxLogWriter.LOG.debug("Double right");
						if (m_ActionController.isImplantFlipSupported()) {
							m_ActionController.flipImplant();
						}
					} else {
						openDialog();
					}
					inGear = true;
				} else if (e.isRightDown() && (m_AttachedObject != null) && m_AttachedObject.activated() && 
						   m_AttachedObject.contains(pnt, m_ScaleFactor, m_MinZ)) 
				{
					if (m_AttachedObject.getType() == 1) {
						m_LastMousePoint = e.getPoint();
						inGear = true;
						showRightClickMenu(e.getPoint());
					}
				} else {
					// We don't so activate new object:
					activateObject(pnt, e.isShiftDown(), false);
					if (m_Attached) {
						m_Painter.setCursor(crossHairCursor);
						inGear = true;
					}
				}
	
				// and let the world know it:
				m_Painter.repaint();
			}
		}
		return inGear;
	}
	
	/**
	 * This opens dialog to edit objects properties.
	 */
	public void openDialog()
	{
		// Chooses a dialog by model type: 2 opens the nerve dialog, 1, 13 and 15 open the implant
		// dialog, and 5 and 6 edit the text in place. Other types do nothing.
		int type = m_AttachedObject.getType();
		if (type == 2) {
			m_ActionController.openNerveDialog(m_CubeContainer.getUIKey());
		} else if (type == 1 || type == 13 || type == 15) {
			m_ActionController.openImplantDialog(m_CubeContainer.getUIKey());
		} else if (type == 6 || type == 5) {
			String[] vals = null;
			String inputs = ((Text2D)m_AttachedObject).getValue();
			String input = (String)JOptionPane.showInputDialog(
				                m_Painter, null, 
				                ImagingLabels.L_AnnotationText, 
				                JOptionPane.PLAIN_MESSAGE, null,
				                vals, inputs);
			// Unlike text creation, an empty string is accepted here; only a cancelled dialog
			// keeps the old value.
			if (input != null) { // check escape click:
				input = UITools.limitLengthOfAnnotationText(input);
				((Text2D)m_AttachedObject).setValue(input);
				m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
			}
		}
	}
	
	/**
	 * This is used to activate the object located under mouse cursor.
	 * @param pnt Mouse point
	 * @param changeTarget 
	 * @param rightMouseDown 
	 */
	public void activateObject(Point pnt, boolean changeTarget, boolean rightMouseDown)
	{
		Model2D targetModel = null;
		// Collects every object under the point, taking mirroring into account. findTarget picks
		// one index, using the currently attached object and changeTarget to decide which of
		// several hits wins.
		Vector<Model2D> targets = gatherHitObjects(pnt, m_ScaleFactor, m_MinZ, m_Mirrored ? -1 : 1, 1, true, false);

		if (targets.size() > 0) 
		{
			int index = findTarget(m_AttachedObject, targets, changeTarget);
			
			// The chosen hit becomes m_AttachedObject; every other hit is deactivated, so only one
			// object stays active.
			for (int i=0 ; i < targets.size(); i++) 
			{
				Model2D m = targets.get(i);
				if (i == index) {
					m_AttachedObject = m;
					targetModel = m;
				} else {
					m.setActivated(false);
				}
			}
		}
		// With no hit the controller deactivates everything and the cursor returns to default, and
		// the container receives null.
		if (targetModel == null) {
			m_ActionController.deActivateObject();
			m_Painter.setCursor(DEFAULT_CURSOR);	
		} else {
			// Implants, surface overlays and nerves are activated through the controller, which in
			// turn sends model events. A hidden implant is attached but not activated. Other types
			// are activated directly, and 3D ROIs trigger a repaint of their volume views.
			if (targetModel.getType() == 1) {
				if (targetModel instanceof Implant2D && ((Implant2D)targetModel).isVisible()) {
					m_ActionController.activateImplant(targetModel.getId());
				}
			} else if (targetModel.getType() == 13 || targetModel.getType() == 15) {
				m_ActionController.activateSurfaceOverlay(targetModel.getId());
			} else if (targetModel.getType() == 2) {
				m_ActionController.activateNerve(targetModel.getId());
			} else {
				targetModel.setActivated(true);
				if (targetModel.isROI3D()) {
					m_ActionController.repaintROI3D(m_CubeContainer.getUIKey());
				}
			}
			m_Attached = true;
			m_Painter.setCursor(crossHairCursor);
		}
		m_CubeContainer.setCurrentModel2D(targetModel);
		m_Painter.repaint();
	}
	
	public boolean handleMouseDrag(UserActionAdapter e) 
	{
		boolean inGear = false;

		// Mode 1 is view navigation: a right drag rotates the plane about the X axis and a left
		// drag pans it.
		if (m_CurrentActionMode == 1) {
			if (e.isRightDown()) {
				// Angles are measured around the panel centre, so circling the cursor around the
				// middle turns the view.
				double a0 = getAngle(m_LastMousePoint);
				double a1 = getAngle(e.getPoint());

				// Calculate diff and clamp to correct range:
				double da;
				// Wraps the difference into the range from -PI to PI so that crossing the atan2
				// seam is a small turn. From a0 3.0 to a1 -3.0, da is -6.0, which is below -PI, so
				// it becomes 2PI minus 6.0, about 0.28.
				da = a1 - a0;
				
				while (da > 2.0 * Math.PI) da -= 2.0 * Math.PI;
				while (da < -2.0 * Math.PI) da += 2.0 * Math.PI;
				if (da > Math.PI) {
					da = -2.0 * Math.PI + da;
				}
				if (da < -Math.PI) {
					da = 2.0 * Math.PI + da;
				}
				// In a mirrored view the screen rotation runs the other way, so the direction is
				// reversed.
				if (m_Mirrored) {
					da = -1.0 * da;
				}
					
				m_Orientation.rotate(CubeOrientation.DIR_X, -da, !m_ImplantCentricMode);
				m_Orientation.cubeExplored(true);

				m_LastMousePoint = e.getPoint();
				// and let the world know it:
				inGear = true;
			} else if (e.isLeftDown()) {
				// Pans by the screen pixel delta along the rotated width and height axes; dx is
				// negated when mirrored so the image follows the mouse.
				int dx = e.getPoint().x-m_LastMousePoint.x;
				int dy = e.getPoint().y-m_LastMousePoint.y;
				if (dx != 0 || dy != 0) {
					if (m_Mirrored) {
						dx = -1 * dx;
					}
					m_Orientation.translate(m_RotUnitWidth, m_RotUnitHeight, dx, dy, !m_ImplantCentricMode);
					m_Orientation.cubeExplored(true);
				}
				
				inGear = true;		
				// update for next step
				m_LastMousePoint = e.getPoint();
			}
		} else {
			Point pnt = e.getPoint();
			// fix to point before checking against image area
			pnt.x = (int)((pnt.x - m_Xoffset) / m_ScaleFactor + 0.5);
			pnt.y = (int)((pnt.y - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
			
			// Drags outside the image are consumed without changing anything, so a drag that
			// leaves the image does not start another action.
			if (!pointInsideImage(pnt))
				return true;
			
			// Lengths, angles and ROIs rubber-band by replacing their last point with the current
			// position.
			if (m_CurrentActionMode == 4) {
				if (m_CurrentLength != null) {
					m_CurrentLength.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
					
					m_Painter.repaint();
					inGear = true;
				}
			} else if (m_CurrentActionMode == 3) {
				if (m_CurrentAngle != null) {
					m_CurrentAngle.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
					
					m_Painter.repaint();
					inGear = true;
				}
			} else if (m_CurrentActionMode == 7 || 
					m_CurrentActionMode == 8) 
			{
				if (m_CurrentROI != null) {
					m_CurrentROI.replaceLastPnt(pnt, m_Mirrored ? -1 : 1, 1);
					
					m_Painter.repaint();
					inGear = true;
				}
			} else if (m_CurrentActionMode == 18) {
				// Mode 18 sizes the preview rectangle between the press anchor and the cursor. If
				// no anchor exists, the shape's own corner is used.
				if (m_ImplantShape != null) {
					pnt = e.getPoint();
					double prevX = m_ImplantAnchor != null ? m_ImplantAnchor.x : m_ImplantShape.getX();
					double prevY = m_ImplantAnchor != null ? m_ImplantAnchor.y : m_ImplantShape.getY();
					
					double w = Math.abs(pnt.x - prevX);
					double h = Math.abs(pnt.y - prevY);
					
					// Caps the rectangle at 15 mm wide and 50 mm high in panel pixels: millimetres
					// divided by the pixel size, times the scale. At 0.2 mm per pixel and scale 2,
					// the limits are 150 and 500 pixels.
					double maxX = 15.0*m_ScaleFactor/m_PixelSize_mm;
					double maxY = 50.0*m_ScaleFactor/m_PixelSize_mm;
					if (w > maxX)
						w = maxX;
					if (h > maxY)
						h = maxY;
					// The corner sits on the anchor's side away from the cursor, so dragging left
					// or up still gives a rectangle that ends at the anchor.
					double cornerX = pnt.x < prevX ? prevX - w : prevX;
					double cornerY = pnt.y < prevY ? prevY - h : prevY;
					m_ImplantShape.setFrame(cornerX, cornerY, w, h);
					
					inGear = true;
					m_Painter.repaint();
				}
			} else if (m_Attached) {
				
				// UiKey is updated on model when moves cease
				int type = m_AttachedObject.getType();
				// Annotation types 3 to 8 move with the mirror factor, so their stored plane
				// coordinates stay unmirrored.
				if (type == 3 ||
					type == 4 ||
					type == 6 ||
					type == 5 ||
					type == 7 ||
					type == 8) 
				{
					((Length2D)m_AttachedObject).move(pnt, m_Mirrored ? -1 : 1, 1);
					inGear = true;
				} else if (type == 1 && 
						   m_AttachedObject.canScale() && e.isShiftDown()) 
				{
					Rectangle2D bounds = ((Implant2D)m_AttachedObject).getPath().getBounds();
					int mx = (int)((bounds.getX()+0.5*bounds.getWidth())*m_ScaleFactor)+m_Xoffset;
					int my = (int)((bounds.getY()+0.5*bounds.getHeight()+m_MinZ)*m_ScaleFactor)+m_Yoffset;
					    
					int cx = e.getPoint().x;
					int cy = e.getPoint().y;
					// Delta in plane pixels, truncated toward zero; a movement smaller than one
					// scaled pixel gives 0.
					int dx = (int)((1.0*cx-m_LastMousePoint.x)/m_ScaleFactor);
					int dy = (int)((1.0*cy-m_LastMousePoint.y)/m_ScaleFactor);
						         
					boolean grows = true;
					// Squared distances from the centre. The implant grows when the cursor moves
					// away from its centre and shrinks when it moves closer.
					double currDist = (mx-cx)*(mx-cx)+(my-cy)*(my-cy);
					double lastDist = (mx-m_LastMousePoint.x)*(mx-m_LastMousePoint.x)+
					            (my-m_LastMousePoint.y)*(my-m_LastMousePoint.y);
					if (currDist < lastDist) {
						grows = false;
					}
						         
					m_ActionController.scaleCurrentOverlay(dx, dy, grows, m_UnitWidth, m_UnitHeight, false);
					m_LastMousePoint = e.getPoint();
					         
					inGear = true;
				} else {					
					// Locked or hidden implants are not moved; every other type moves freely.
					boolean okToMove = true;
					if (m_AttachedObject instanceof Implant2D) {
						okToMove = !((Implant2D)m_AttachedObject).isLocked() && ((Implant2D)m_AttachedObject).isVisible();
					}
					if (okToMove) {
						m_AttachedObject.move(pnt);
						inGear = true;
					}
				}
				m_Painter.repaint();
			} else if (e.isRightDown() && m_CurrentActionMode != 1 && 
						(m_AttachedObject != null) && 
						m_AttachedObject.getType() == 1 && m_AttachedObject.activated()) 
			{
				// implant rotation
				int dx = e.getPoint().x-m_LastMousePoint.x;
				m_ActionController.axisRotateImplant(dx<0 ? -m_ImplantRotGradient : m_ImplantRotGradient, true, false);
				
				m_LastMousePoint = e.getPoint();
				inGear = true;
			}
		}
		return inGear;
	}
	
	/**
	 * This is called when mouse button is released.
	 * @param e
	 */
	public void handleMouseRelease(UserActionAdapter e) 
	{
		Point2f trans = null;
	    
		// Ending a navigation drag reports a turn only if the drag actually changed the view.
		if (m_CurrentActionMode == 1) {
			if (m_Orientation.inExploredState())
				m_Orientation.cubeTurned(true);
			m_Painter.setCursor(DEFAULT_CURSOR);
	    } else if (m_CurrentActionMode == 18) {
			// Commits the mode 18 rectangle. Its centre x and top y are converted to plane pixels,
			// and the volume point is built as in convertTo3D.
			if (m_ImplantShape != null) {
				int centerX = (int)((m_ImplantShape.getCenterX() - m_Xoffset) / m_ScaleFactor + 0.5);
				int topY = (int)((m_ImplantShape.getMinY() - m_Yoffset) / m_ScaleFactor + 0.5) + m_MinZ;
				
				Point3d ctrlPnt = new Point3d();
				RxVector3 v = new RxVector3(m_Corner);
				v = v.add(m_UnitWidth.scale(centerX));
				ctrlPnt.x = v.x;
				ctrlPnt.y = v.y;
				ctrlPnt.z = topY;
				
				// Width and height in plane pixels: the integer part plus 0.005. For example, 37.8
				// becomes 37.005, because multiplying and dividing by 100 leaves the value
				// unchanged.
				double w = m_ImplantShape.getWidth()/m_ScaleFactor;
				w = ((int)w+0.005)*100d/100d;
				double h = m_ImplantShape.getHeight()/m_ScaleFactor;
				h = ((int)h+0.005)*100d/100d;
				
				m_ActionController.addImplant(ctrlPnt, w, h, m_ImplantCentricMode);
			}

		} else if (m_Attached && (m_AttachedObject != null)) {
			// now move commit
			if ((m_AttachedObject.moved())) {
				// Notify model:
				int type = m_AttachedObject.getType();
				if (type == 3) {
					m_ActionController.updateLength(m_CubeContainer.getUIKey(), (Length2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 4) {
					m_ActionController.updateAngle(m_CubeContainer.getUIKey(), (Angle2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 5 || type == 6) 
				{
					m_ActionController.updateText(m_CubeContainer.getUIKey(), (Text2D)m_AttachedObject);
					m_AttachedObject.setAttached(false);
				} else if (type == 7 || type == 8) 
				{
					// ROI statistics are recomputed unless the movement kind is 2, which keeps the
					// previous values.
					if (m_AttachedObject.getMovement() != 2) {
						calculateHUStatistics((ROI2D)m_AttachedObject);
					}
					m_ActionController.updateROI(m_CubeContainer.getUIKey(), (ROI2D) m_AttachedObject);
					
				} else if (m_AttachedObject.getMovement() == 0) {
					// Whole-object translation. Corner plus translation minus corner leaves
					// translation.x times the rotated width unit plus translation.y times the
					// rotated height unit, a pure offset in volume coordinates.
					trans = m_AttachedObject.getTranslation();
					Point3d ctrlPnt = new Point3d();
					RxVector3 v = new RxVector3(m_RotCorner);
					v = v.add(m_RotUnitWidth.scale(trans.x));
					v = v.add(m_RotUnitHeight.scale(trans.y));
					v = v.sub(m_RotCorner);
					
					ctrlPnt.x = v.x;
					ctrlPnt.y = v.y;
					ctrlPnt.z = v.z;
					
					m_ActionController.move(ctrlPnt, m_ModuleKey);
				} else {
					// Single control-point edit. The point goes back to volume coordinates as
					// corner plus x unit-widths, minus the plane distance along the normal, with
					// its plane y as z, and is rotated when the orientation has a rotation.
					m_AttachedPoint = m_AttachedObject.getAttachedPoint();
					Point3d ctrlPnt = new Point3d();
					// transform back to full volume coords
					RxVector3 v = new RxVector3(m_Corner);
					v = v.add(m_UnitWidth.scale((int)m_AttachedPoint.m_X));
					v = v.add(m_Normal.scale((int)(-1d*m_AttachedPoint.getPlaneDistance())));
					
					ctrlPnt.x = v.x;
					ctrlPnt.y = v.y;
					ctrlPnt.z = m_AttachedPoint.m_Y;
					
					if (m_Orientation.rotationSet()) {
						ctrlPnt = m_Orientation.getRotationMatrix().rotatePoint(ctrlPnt);
					}
					
					m_ActionController.move(ctrlPnt, m_AttachedPoint.getIndex(), m_AttachedObject.getMovement(), m_ModuleKey);
					
				}
			} else {
			    // Nothing happen so just change the state back:    
				m_AttachedObject.setAttached(false);
				m_Painter.repaint();
			}
			// Any commit attempt ends attach mode and resets the cursor, whatever the object type.
			m_Painter.setCursor(DEFAULT_CURSOR);
			m_Attached = false;
		} else if (m_CurrentActionMode == 3) {
			// An angle is stored on release only once it has all its points; until then each press
			// adds one.
			if (m_CurrentAngle != null && m_CurrentAngle.done()) {
				m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
				m_MeasuringOn = false;
				m_Painter.repaint();
			}
		} else if (m_CurrentActionMode == 4 && !m_PolyLength) {
			// A two-point length is stored on release. If its label was placed manually, the first
			// release switches to label placement mode and the next release stores it.
			if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2)
			{
				if (m_CurrentLength.labelIsSetManually() && !m_CurrentLength.isLabelPlacementMode()) {
					m_CurrentLength.setLabelPlacementMode(true);
				} else {
					m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
					m_MeasuringOn = false;
				}
			}
		} else if ((m_CurrentActionMode == 7 || 
				m_CurrentActionMode == 8) && m_CurrentROI != null && m_CurrentROI.done()) 
		{
			// HU statistics are computed before storing, so the stored ROI carries its values.
			calculateHUStatistics(m_CurrentROI);
			m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == 7);
			m_MeasuringOn = false;
		}
	}
	
	/**
	 * This is called by slice model when panoramic slice has been changed
	 * and image regeneration/repaint is needed.
	 * @param event
	 */
	public void sliceChangePerformed(SliceChangeEvent event) 
	{
		// The superclass runs first. Most branches then refresh immediately in generation state or
		// set m_SliceGenerationNeeded so that event 38 can rebuild later through generate.
		super.sliceChangePerformed(event);
		int id = event.getID();
		boolean changeOn = event.getChangeState();
		// Performs a deferred rebuild, but only if an earlier event set the flag while generation
		// was off.
		if (id == 38) {
			if (isGenerationState()) {
	    		if (m_SliceGenerationNeeded) {
	    			generate(event.getSource());
	    		}
	    	}
		} else if (id == 4) {
			// At the end of change 4 everything is reloaded: sections, peak, pixel size, width,
			// thickness and spacing. Zoom is then reset and the image is rebuilt from scratch.
			if (!changeOn) {
				if (isGenerationState()) {
					
					// Rotated CrossCube was updated so get data:
					SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
					
					m_RotSections = sc.getRotatedSections(true);
					m_Sections = sc.getSections();
					m_CrossSectionPeak = sc.getCurrentPeakSection();
					
					m_PixelSize_mm = sc.getPixelSize();
					// Section width in plane pixels, rounded. For example, 40 mm at 0.25 mm per
					// pixel gives 160.
					m_CrossSecWidth = (int)(sc.getSectionWidth("CC")/m_PixelSize_mm+0.5);

					m_Thickness = sc.getThickness(m_Position, "CC");
					m_Distance_mm = sc.getDistance("CC");
					m_Distance = m_Distance_mm/m_PixelSize_mm;

					// setSlice must come after the sections and m_Distance are set, because it
					// reads the list size and the spacing and then calls handleSection, which
					// copies m_CrossSecWidth.
					setSlice(sc.getCurrentSlice("CC"), m_Distance);

					m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
					// init scrolling
					m_ZoomFactor = 1.0d;
					// A zoom centre of -1 makes setScale centre the image instead of keeping a
					// wheel zoom point still.
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					// Makes getSliceAsBufferedImage resample instead of reusing its buffer.
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 1) {
			// During an ongoing change only panel position 0 follows. When the change ends, every
			// panel reloads spacing and scale.
			if (isGenerationState()) {
				if (changeOn) {
					if (m_Position == 0) {
						SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
						m_Thickness = sc.getThickness(m_Position, "CC");
						m_PixelSize_mm = sc.getPixelSize();
						m_Distance_mm = sc.getDistance("CC");
						m_Distance = m_Distance_mm/m_PixelSize_mm;
						setSlice(sc.getCurrentSlice("CC"), m_Distance);
						m_OldDataInvalid = true;
						regenerate(true, false);
					}
				} else {
					SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
					
					m_PixelSize_mm = sc.getPixelSize();
					m_Distance_mm = sc.getDistance("CC");
					m_Distance = m_Distance_mm/m_PixelSize_mm;
					setSlice(sc.getCurrentSlice("CC"), m_Distance);
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 12) {
			// Only thickness changes for key "CC" matter, and only for panel 0 or at the end of
			// the change.
			if ("CC".equals(event.getKey())) {
				if (m_Position == 0 || !changeOn) {
					if (isGenerationState()) {
						SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
						m_Thickness = sc.getThickness(m_Position, "CC");
						m_ZoomFactor = 1.0d;
						m_WheelZoomCenterX = -1;
						m_WheelZoomCenterY = -1;
						setScale();
						m_OldDataInvalid = true;
						regenerate(true, false);
					} else {
						m_SliceGenerationNeeded = true;
					}
				} else return;
			} else return;
		} else if (id == 19) {
			// Cube changed crossec slices, get new data:
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				
				m_RotSections = sc.getRotatedSections(true);
				m_CrossSecWidth = (int)(sc.getSectionWidth("CC")/m_PixelSize_mm+0.5);

				m_Thickness = sc.getThickness(m_Position, "CC");
				m_Distance_mm = sc.getDistance("CC");
				m_Distance = m_Distance_mm/m_PixelSize_mm;
				
				setSlice(sc.getCurrentSlice("CC"), m_Distance);
				
				// Implant centric mode keeps the user's zoom when sections change; the normal view
				// resets it.
				if (!m_ImplantCentricMode) {
					m_ZoomFactor = 1.0d;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
				}
				setScale();

				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 22) {
			if (isGenerationState()) {
				// Panels other than 0 that the mouse is not over defer the rebuild. The others
				// clear annotations, then reload section data and reset zoom.
				if (!m_MouseOn && m_Position != 0) {
					m_SliceGenerationNeeded = true;
				} else {
					clearAnnotations();
					
					SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
					m_RotSections = sc.getRotatedSections(true);
					m_CrossSecWidth = (int)(sc.getSectionWidth("CC")/m_PixelSize_mm+0.5);
					m_Thickness = sc.getThickness(m_Position, "CC");
					m_Distance_mm = sc.getDistance("CC");
					m_Distance = m_Distance_mm/m_PixelSize_mm;
					setSlice(sc.getCurrentSlice("CC"), m_Distance);
					
					m_ZoomFactor = 1.0d;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					m_OldDataInvalid = true;
					regenerate(true, false);
				}
			}
		} else if (id == 17) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				// New data range. handleSection runs before setScale so that the scale is fitted
				// to the new m_Height.
				m_CrossSecMinZ = sc.getDataRangeMin();
				m_CrossSecMaxZ = sc.getDataRangeMax();
				m_CrossSecHeight = m_CrossSecMaxZ - m_CrossSecMinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_MinZ;
				m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
				
				handleSection();
				m_ZoomFactor = 1.0d;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
				setScale();
				m_OldDataInvalid = true;
				regenerate(true, false);

			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 2) {
			String moduleKey = event.getKey();
			// A move of this module's axial view only shifts the cursor lines; no resampling is
			// needed, so only a repaint follows.
			if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey)) {
				if (isGenerationState()) {
					SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
					m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_MinZ;
					m_PixelSize_mm = sc.getPixelSize();
					m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
					m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 16) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_MinZ;
				m_PixelSize_mm = sc.getPixelSize();
				m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
				m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
				m_Painter.repaint();
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 0) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				// Only the final panoramic spacing is taken; intermediate events during the change
				// are ignored.
				if (!changeOn) {
					m_PixelSize_mm = sc.getPixelSize();
					m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			// Unloading cube 0 drops every image and turns generation off, so paintPanel draws
			// nothing until generation is enabled again.
			if (event.getCubeId() == 0) {
				m_ResultBuffer = null;
				m_Image = null;
				flushScaleCopyCache();
				m_LastImage = null;
				m_PlanImage = null;
				m_OrigPlanImage = null;
				m_Painter.repaint();
				m_GenerationState = false;
			}
		} else if (id == 21) {
			if (isGenerationState()) {
				// Rebuilds with reuse of old data allowed, so only changed parameters cost work.
				regenerate(true, true);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 28) {
			if (isGenerationState()) {
				// just scale it if no sections regenerated:
				if (setScale()) {
					// if scale was changed, regen, otherwise just repaint:
					regenerate(true, true);
				} else {
					flushScaleCopyCache();
					m_Painter.repaint();
				}
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 29) {
			SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
			String moduleKey = event.getKey();
			if ("CC".equals(moduleKey)) {
				if (isGenerationState()) {
					m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_MinZ;
					// Grid changes per view. "CC" re-focuses this panel and rebuilds; "CA" and
					// "CP" only change how many cursor lines are drawn.
					SliceView g = sc.getSliceView(moduleKey);
					m_Focus = g.getGridFocus();
					m_VisibleCnt = g.getGridPanelCnt();
					setSlice(sc.getCurrentSlice("CC"), m_Distance);
					m_ZoomFactor = 1.0d;
					m_WheelZoomCenterX = -1;
					m_WheelZoomCenterY = -1;
					setScale();
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (moduleKey.equals("CA")) {
				SliceView g = sc.getSliceView(moduleKey);
				
				m_VisibleAxialCnt = g.getGridPanelCnt();
				m_FocusAxial = g.getGridFocus();
				
				if (isGenerationState()) {
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			} else if (moduleKey.equals("CP")) {
				SliceView g = sc.getSliceView(moduleKey);
				
				m_VisiblePanoramaCnt = g.getGridPanelCnt();
				m_FocusPanorama = g.getGridFocus();
				
				if (isGenerationState()) {
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 11) {
			String moduleKey = event.getKey();
			if (Constant3D.axialOfThisModule(moduleKey, m_ModuleKey))
			{
				if (isGenerationState()) {
					SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
					m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
					m_Painter.repaint();
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 37) {
			if (isGenerationState()) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				boolean paint = false;
				// Highlights matter only when more than one cursor line of that kind is shown.
				if (m_VisibleAxialCnt > 1) {
					m_HighlightedAxial = sc.getHighlitedAxial();
					paint = true;
				}
				if (m_VisiblePanoramaCnt > 1) {
					m_HighlightedPanorama = sc.getHighlitedPanorama();
					m_Painter.repaint();
				}
				if (paint) {
					m_Painter.repaint();
				}
			}
		} else if (id == 45) {
			// Centric view parameters only affect panel 0. The section is rebuilt before
			// regenerating, and setScale runs afterwards in both cases.
			if (m_Position == 0) {
				SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
				m_ImplantCentricAngle = sc.getCentricViewAngle();
				m_ImplantCentricWidth = sc.getCentricViewWidth();
				m_ImplantCentricHeight = sc.getCentricViewHeight();
				
				handleSection();
				if (isGenerationState()) {
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
				setScale();
			}
		} else if (id == 18 || id == 27) {
			
			// Rotated CrossCube was updated so get data:
			SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
			m_CrossSecMinZ = sc.getDataRangeMin();
			m_CrossSecMaxZ = sc.getDataRangeMax();
			m_CrossSecHeight = m_CrossSecMaxZ - m_CrossSecMinZ;
			m_PixelSize_mm = sc.getPixelSize();
			m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_MinZ;
			m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
			m_RotSections = sc.getRotatedSections(true);
			m_Sections = sc.getSections();
			m_CrossSectionPeak = sc.getCurrentPeakSection();
			
			m_CrossSecWidth = (int)(sc.getSectionWidth("CC")/m_PixelSize_mm+0.5);

			m_Thickness = sc.getThickness(m_Position, "CC");
			m_Distance_mm = sc.getDistance("CC");
			m_Distance = m_Distance_mm/m_PixelSize_mm;

			setSlice(sc.getCurrentSlice("CC"), m_Distance);
			m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
			
			m_ZoomFactor = 1.0d;
			m_WheelZoomCenterX = -1;
			m_WheelZoomCenterY = -1;
			setScale();

			m_OldDataInvalid = true;
			if (isGenerationState()) {
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		}
	}

	/**
	 * This is called by AnnotationModel, when annotation state
	 * has been changed.
	 * @param event
	 */
	public void annotationChangePerformed(AnnotationChangeEvent event) 
	{
		AnnotationModel ac = (AnnotationModel)event.getSource();
		// The model is kept so that regenerate can fetch annotations for a new slice.
		m_AnnotationModel = ac; 
		
		String moduleKey = event.getModuleKey();
		int id = event.getID();
		// A reload happens only when one is pending. Otherwise the pending flag is set, so the
		// next event of this id performs the reload.
		if (id == 9) {
			if (isGenerationState() && m_AnnoGenerationNeeded) {
				m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				m_Painter.repaint();
			} else {
				m_AnnoGenerationNeeded = true;
			}
		} else if (moduleKey.equals(m_ModuleKey)) {
			// These ids reload all four annotation lists and tell the container which annotation
			// is active.
			if (id == 8 || id == 5) {
				if (isGenerationState()) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
					Model2D activatedAnnotation = ac.getActivatedAnnotation();
					m_CubeContainer.setCurrentModel2D(activatedAnnotation);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 1) {
				if (isGenerationState()) {
					m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 2) {
				if (isGenerationState()) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 3) {
				if (isGenerationState()) {
					m_Texts = ac.getTexts(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 4) {
				if (isGenerationState()) {
					m_2DROIs = ac.getROIs(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			} else if (id == 7) {
					// Completion ids for angles and lengths end the measuring state before
					// reloading that list.
					m_MeasuringOn = false;
					
					if (isGenerationState()) {
						m_Angles = ac.getAngles(m_ModuleKey, m_Slice);
					} else {
						m_AnnoGenerationNeeded = true;
					}
			} else if (id == 6) {
				m_MeasuringOn = false;
				
				if (isGenerationState()) {
					m_Lengths = ac.getLengths(m_ModuleKey, m_Slice);
				} else {
					m_AnnoGenerationNeeded = true;
				}
			}
			// One repaint covers whichever list was reloaded above.
			if (isGenerationState()) {
				m_Painter.repaint();
			}
		}
	}
	
	/**
	 * This is called by controller when action mode state
	 * is changed.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) 
	{
		// The superclass runs first. Then id 32 resets the mode, and a chain of ids maps to flags
		// or cursor modes; a single repaint follows at the end.
		super.actionModeChangePerformed(event);
		int id = event.getID();
		boolean on = event.on();
		
		// Both mode fields end at 0, so a later restore of the previous mode does not bring back a
		// tool.
		if (id == 32) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			m_ImplantShape = null;
			m_AttachedObject = null;
			
			inactivateNerves();
			inactivateImplants();
		}
		// Starting these actions drops the implant preview and the attached object and deactivates
		// all drawn nerves and implants.
		if (id == 27) {
			if (on) {
				m_ImplantShape = null;
				m_AttachedObject = null;
				inactivateNerves();
				inactivateImplants();
			}
			
		} else if (id == 24 || id == 23) {
			if (on) {
				inactivateNerves();
				inactivateImplants();
			}
		} else if (id == 12) {
			m_ShowPanoramic = on;
		} else if (id == 36) {
			m_ShowAllPanoramic = on;
		} else if (id == 13) {
			m_ShowAxial = on;
		} else if (id == 33) {
			m_ShowAllAxial = on;
		} else if (id == 9) {
			// Rulers are part of the cached scaled copies, so those are flushed before the flag
			// changes.
			flushScaleCopyCache();
			m_ShowRulers = on;
		} else if (id == 76) {
			flushScaleCopyCache();
			m_ShowRulersInMM = on;
		} else if (id == 17) {
			m_ShowNumbers = on;
		} else if (id == 16) {
			m_OrdinalSectionLabels = on;
		} else if (id == 18) {
			m_ShowNerves = on;
		} else if (id == 28) {
			// Mirror mode changes the plane vectors, so the section is rebuilt and resampled.
			String s = event.getModuleKey();
			if (s.equals("CC")) {
				m_MirrorModeOn = on;
				handleSection();
				if (isGenerationState()) {
					m_OldDataInvalid = true;
					regenerate(true, false);
				} else {
					m_SliceGenerationNeeded = true;
				}
			}
		} else if (id == 71) {
			// Arch mirror mode changes which slices are mirrored, so the vectors are rebuilt the
			// same way.
			m_ArchMirrorModeOn = on;
			handleSection();
			if (isGenerationState()) {
				m_OldDataInvalid = true;
				regenerate(true, false);
			} else {
				m_SliceGenerationNeeded = true;
			}
		} else if (id == 20) {
			flushScaleCopyCache();
		} else if (id == 1 || id == 104) {
			// Ensure that correct cursor is active for nerve drawing:
			if (on) {
				// Nerve drawing uses mode 16 with the pen cursor; turning it off returns to mode
				// 0.
				m_Painter.setCursor(penCursor);
				m_CurrentActionMode = 16;
			} else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = 0;
			}
		} else if (id == 3) {
			// Mode 17 hides the cursor and draws the implant preview instead. setScale rebuilds
			// the shape whenever the scale changes.
			if (on) {
				m_CurrentActionMode = 17;
				m_Painter.setCursor(emptyCursor);
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
				m_ImplantColor = m_ActionController.getImplantColor(true);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		} else if (id == 95) {
			// Mode 25 works like 17 but asks the controller for the shape and colour of the
			// implant being copied.
			if (on) {
				m_CurrentActionMode = 25;
				m_Painter.setCursor(emptyCursor);
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
				m_ImplantColor = m_ActionController.getImplantColor(false);
			} else {
				m_CurrentActionMode = 0;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		} else if (id == 4) {
			// Mode 18 starts with no shape; the first press inside the image creates it.
			if (on) {
				m_CurrentActionMode = 18;
				m_ImplantShape = null;
				m_ImplantColor = m_ActionController.getDefaultImplantColor();
				m_Painter.setCursor(penCursor);
			} else {
				m_CurrentActionMode = 0;
				m_ImplantShape = null;
				m_Painter.setCursor(Cursor.getDefaultCursor());
			}
		} else if (id == 6 || id == 7) {
			// Turning these on suspends tools with mode 0; turning them off restores the mode
			// saved in m_PreviousActionMode.
			if (on) {
				m_CurrentActionMode = 0;
			} else {
				m_Painter.setCursor(DEFAULT_CURSOR);
				m_CurrentActionMode = m_PreviousActionMode;
			}
		} else if (id == 57) {
			m_FullCrossec = on;
		} else if (id == 58) {
			// Only panel 0 handles full-range printing. Turning it on also forces generation on,
			// and turning it off leaves generation as it is.
			if (m_Position == 0) {
				if (on) {
					m_GenerationState = on;
				}
				m_FullRangePrint = on;
			}
		} else if (id == 93) {
			m_CurrentActionMode = 0;
			m_PreviousActionMode = m_CurrentActionMode;
			
			// Toggles centric mode once on panel 0. Tangent modules take the centric colour, and
			// zoom is reset.
			if ((m_Position == 0) && (m_ImplantCentricMode != on)) {
				m_ImplantCentricMode = on;
				if (Constant3D.isTangent(m_ModuleKey)) {
					m_Color = CubeOrientation.IMPLANT_CENTRIC_COLOR;
				}
				m_ZoomFactor = 1.0d;
				m_WheelZoomCenterX = -1;
				m_WheelZoomCenterY = -1;
			}
		} else if (id == 94) {
			if (Constant3D.isTangent(m_ModuleKey)) {
				flushScaleCopyCache();
				// Turning this on gives tangent modules the tangent colour; turning it off keeps
				// the current colour.
				if (on) {
					m_Color = CubeOrientation.TANGENT_COLOR;
				}
			}
		}
		if (isGenerationState()) {
			m_Painter.repaint();
		}
	}
	
	/**
	 * This is called by ImplantPlanModel, when implant model state
	 * has been changed.
	 * @param event
	 */
	public void modelChangePerformed(ModelChangeEvent event) 
	{
		int id = event.getID();
		event.getState();
		
		// The initial projection runs once: only while m_ModelGenerationNeeded is true and the
		// event's key matches this panel's UI key. The flag is cleared afterwards.
		if (id == 29) 
		{
			String uiKey = event.getModuleKey();
			if (isGenerationState() && m_ModelGenerationNeeded && (uiKey.equals(Constant3D.getUIKey(m_ModuleKey)))) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
				OverlayModel model = plan.getCurrentModel();
				if (model != null && model.isCentricModel()) {
					m_CentricModel = model;
				}
				// In centric mode the plane depends on the current implant, so the section is
				// rebuilt before projecting.
				if (m_ImplantCentricMode) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
				}

				// update implants etc to image plane:
				m_I2d = plan.getCrossSecImplantProjection(m_ImplantCentricMode ? -1 : m_Slice, 
					m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
		        m_SI2d = plan.getCrossSecSTLImplantProjection(m_ImplantCentricMode ? -1 : m_Slice, 
		        	m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
		        m_N2d = plan.getCrossSecNerveProjection("CC", 
		        	m_ImplantCentricMode ? -1 : m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance, MAX_NERVE_VISIBILITY);
		        
		        // A current implant is activated through updateImplantState; otherwise the nerve
		        // with the current id is activated and the others are cleared.
		        if (plan.getCurrentImplant() != null) {
		        	updateImplantState(plan);
		        } else if (plan.getCurrentNerve() != null) {
			        // same with activation state:
		        	int nerveId = plan.getCurrentId(); // we understand nerve
			        for (int i=0; i < m_N2d.size(); i++) {
			            Spline2D nerve = m_N2d.get(i);
			            if (nerve.getId() == nerveId) {
			            	m_AttachedObject = nerve;
			                m_AttachedObject.setActivated(true);
			            } else {
			                nerve.setActivated(false);
			            }
			        }
		        }
		        m_Painter.repaint();
				m_ModelGenerationNeeded = false;
			}
		} else if (id == 10) {
			if (isGenerationState()) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
		        // Only the nerve projection is refreshed; implants are left unchanged.
		        m_N2d = plan.getCrossSecNerveProjection("CC", 
		        	m_ImplantCentricMode ? -1 : m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance, MAX_NERVE_VISIBILITY);
	            m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 11) {
			if (isGenerationState()) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
				int nerveId = plan.getCurrentId(); // we understand nerve
		        for (int i=0; i < m_N2d.size(); i++) {
		            Spline2D nerve = m_N2d.get(i);
		            if (nerve.getId() == nerveId) {
		            	m_AttachedObject = nerve;
		            	// Control points are projected onto the plane only the first time, so an
		            	// existing projection is kept.
		            	if (!m_AttachedObject.ctrlPntsSet()) {
		            		m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
		            	}
		            	m_AttachedObject.setActivated(true);
		            } else {
		                nerve.setActivated(false);
		            }
		        }
		        // Activating a nerve deactivates every implant, so only one kind is active at a
		        // time.
		        inactivateImplants();
		        m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			
		} else if (id == 1) {
			if (isGenerationState()) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
				OverlayModel model = plan.getCurrentModel();
				if (model != null && model.isCentricModel()) {
					m_CentricModel = model;
				}
				// Only panel 0 in centric mode rebuilds its plane when an implant changes.
				if (m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
				}
				m_I2d = plan.getCrossSecImplantProjection(m_ImplantCentricMode ? -1 : m_Slice, 
					m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				updateImplantState(plan);
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 2) {
			if (isGenerationState()) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
				OverlayModel model = plan.getCurrentModel();
				if (model != null && model.isCentricModel()) {
					m_CentricModel = model;
				}
				// Here the implant list is re-projected only in centric mode on panel 0; in other
				// panels the existing list is reused.
				if (m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
					m_I2d = plan.getCrossSecImplantProjection(m_ImplantCentricMode ? -1 : m_Slice, 
						m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				}

				updateImplantState(plan);
				inactivateNerves();
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
			
		} else if (id == 3 || id == 30) {
			if (isGenerationState()) {
				ImplantPlanModel plan = (ImplantPlanModel)event.getSource();
				OverlayModel model = plan.getCurrentModel();
				if (model != null && model.isCentricModel()) {
					m_CentricModel = model;
				}
				if (m_ImplantCentricMode && m_Position == 0) {
					handleSection();
					m_OldDataInvalid = true;
					regenerate(true, false);
					setScale();
				}
				// Surface overlays are re-projected separately from implants.
				m_SI2d = plan.getCrossSecSTLImplantProjection(m_ImplantCentricMode ? -1 : m_Slice, 
					m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				updateImplantState(plan);
				m_Painter.repaint();
			} else {
				m_ModelGenerationNeeded = true;
			}
		} else if (id == 5) {
			if (isGenerationState()) {
				inactivateNerves();
				inactivateImplants();
				m_Painter.repaint();
			}
		} else if (id == 12) {
			String moduleKey = ((ModelChangeEvent3D)event).getModuleKey();
			// Stores the plan model for this panel's UI key or the generic "CC" key; a projection
			// is deferred if generation is off.
			if (moduleKey.equals(Constant3D.getUIKey(m_ModuleKey)) || moduleKey.equals("CC")) {
				m_PlanModel = (ImplantPlanModel)event.getSource();
				if (!isGenerationState()) {
					m_ModelGenerationNeeded = true;
				}
			}
		} else if (id == 31 
			|| id == 32 
			|| id == 37) 
		{
			if (isGenerationState()) {
				// These ids re-project everything on a separate thread through updateINS.
				updateINS((ImplantPlanModel)event.getSource());
			} else {
				m_ModelGenerationNeeded = true;
			}
		}
	}

	private void updateINS(ImplantPlanModel plan) 
	{
		m_PlanModel = plan;
		// Runs on a new thread so the event thread does not wait. It first joins any running
		// m_RegenerateThread before re-projecting.
		Thread updater = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if (m_RegenerateThread != null && m_RegenerateThread.isAlive()) {
					try {
						m_RegenerateThread.join();
					} catch (InterruptedException e) {
						RxLogWriter.LOG.catching(e);
					}
				}
				int centricindex = -1;
				if (m_ImplantCentricMode) {
					// Centric views pass a negative index built from the view angle. An angle of
					// 0.5 gives -(50 + 10), that is -60.
					centricindex = -(int)(m_ActionController.getCentricViewAngle()*100d + 10);
				}

		        m_I2d = plan.getCrossSecImplantProjection(m_ImplantCentricMode ? centricindex : m_Slice, 
		        	m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
		        m_N2d = plan.getCrossSecNerveProjection("CC", 
		        	m_ImplantCentricMode ? centricindex : m_Slice, m_Corner, m_UnitWidth, m_Width, m_Distance, MAX_NERVE_VISIBILITY);
		        m_SI2d = plan.getCrossSecSTLImplantProjection(m_ImplantCentricMode ? centricindex : m_Slice, 
		        	m_PntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
				m_Painter.repaint();
			}
		});
		updater.start();
	}
	
	
	
	/**
	 * This is used to update all imported implants.
	 * @param plan
	 */
	protected void updateImplantState(ImplantPlanModel plan)
	{
		// Clears the attachment first, so if no 2D implant matches the current id, the container
		// receives null.
		int impId = plan.getCurrentId(); // we understand implant
		m_AttachedObject = null;
	    if (m_I2d != null) {
	    	for (int i=0; i < m_I2d.size(); i++) {
	            Implant2D imp = m_I2d.get(i);
	            if (imp.getId() == impId) {
	            	m_AttachedObject = imp;
	            	if (!m_AttachedObject.ctrlPntsSet()) {
	            		m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
	            	}
	            	m_AttachedObject.setActivated(true);
	            } else {
	                imp.setActivated(false);
	            }
	        }
	    }
	    if (m_SI2d != null) {
	        for (int i=0; i < m_SI2d.size(); i++) {
	            Implant2D imp = m_SI2d.get(i);
	            // Surface overlays match only when unlocked and visible; a matching overlay
	            // replaces an implant found above.
	            if (!imp.isLocked() && imp.isVisible() && (imp.getId() == impId)) {
	            	m_AttachedObject = imp;
	            	if (!m_AttachedObject.ctrlPntsSet()) {
	            		m_AttachedObject.setCtrlPoints(plan.getCtrlProjection(m_Corner, m_UnitWidth, m_Width, m_Distance, m_Orientation));
	            	}
	            	m_AttachedObject.setActivated(true);
	            } else {
	                imp.setActivated(false);
	            }
	        }
	    }
		m_CubeContainer.setCurrentModel2D(m_AttachedObject);
	}
	
	private void inactivateImplants()
	{
		if (m_I2d != null) {
	        for (int i=0; i < m_I2d.size(); i++) {
	            m_I2d.get(i).setActivated(false);
	        }
		}
        if (m_SI2d != null) {
	        for (int i=0; i < m_SI2d.size(); i++) {
	            m_SI2d.get(i).setActivated(false);
	        }
		}
	}
	
	private void inactivateNerves()
	{
		if (m_N2d != null) {
	        for (int i=0; i < m_N2d.size(); i++) {
	            m_N2d.get(i).setActivated(false);
	        }
		}
	}
	
	@Override
	public void setLayerAdjMode() 
	{
		// Removes every wheel listener, so only the layer-stepping listener reacts after this
		// call.
		for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
			m_Painter.removeMouseWheelListener(lsn);
		}
		if (m_LayerMouseWheelListener == null) {
			// Created once and reused on every switch back to layer mode, keeping its accumulated
			// rotation.
			m_LayerMouseWheelListener = new MouseWheelListener()
			{
				double wheel_rotation = 0;
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) 
				{
					// Accumulates fine wheel rotation and resets it when the direction changes. A
					// step is taken only when the total reaches 1, so three 0.4 events act on the
					// third, at 1.2.
					double dr = mwe.getPreciseWheelRotation();
					if (dr < 0 && wheel_rotation > 0) {
						wheel_rotation = 0;
					}
					if (dr > 0 && wheel_rotation < 0) {
						wheel_rotation = 0;
					}
					wheel_rotation += dr;
					if (Math.abs(wheel_rotation) < 1.0d) {
						return;
					}
					
					final int r = (int)wheel_rotation;
					wheel_rotation = 0;
					
					// Forward rotation goes to the previous section: one slice back, or one
					// m_Distance back in full cross-section mode. In centric mode it moves the
					// scroll bar down by one instead.
					if (r > 0) {
						if (m_ImplantCentricMode) {
							int v = m_ScrollPanel.getScrollBar().getValue();
							if (v > 0) {
								m_ScrollPanel.getScrollBar().setValue(v-1);
							}
						} else {
							double slice;
							if (m_FullCrossec) {
								slice = m_FocusSlice-m_Distance;
							} else {
								slice = m_FocusSlice-1;
							}
							// Stops at slice 0 and, in the other direction, before
							// getSliceCount(); out-of-range steps are dropped.
							if (slice >= 0) {
								m_ActionController.sliceChange("CC", slice, false);
							}
						}
					} else {
						if (m_ImplantCentricMode) {
							int v = m_ScrollPanel.getScrollBar().getValue();
							if (v < m_ScrollPanel.getScrollBar().getMaximum()) {
								m_ScrollPanel.getScrollBar().setValue(v+1);
							}
						} else {
							double slice;
							if (m_FullCrossec) {
								slice = m_FocusSlice+m_Distance;
							} else {
								slice = m_FocusSlice+1;
							}
							if (slice < getSliceCount()) {
								m_ActionController.sliceChange("CC", slice, false);
							}
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_LayerMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}

	@Override
	public void setZoomMode()
	{
		for (MouseWheelListener lsn : m_Painter.getMouseWheelListeners()) {
			m_Painter.removeMouseWheelListener(lsn);
		}
		if (m_ZoomMouseWheelListener == null) {
			m_ZoomMouseWheelListener = new MouseWheelListener()
			{
				double wheel_rotation = 0;
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) 
				{
					Point pnt = mwe.getPoint();
					// The zoom centre is in plane pixels, clamped to the image so setScale keeps a
					// point inside it still.
					m_WheelZoomCenterX = (int)((pnt.x-m_Xoffset)/m_ScaleFactor);
					m_WheelZoomCenterY = (int)((pnt.y-m_Yoffset)/m_ScaleFactor);
					
					if (m_WheelZoomCenterX < 0) m_WheelZoomCenterX = 0;
					if (m_WheelZoomCenterY < 0) m_WheelZoomCenterY = 0;
					if (m_WheelZoomCenterX > m_Width-1) m_WheelZoomCenterX = m_Width-1;
					if (m_WheelZoomCenterY > m_Height-1) m_WheelZoomCenterY = m_Height-1;
					
					// Uses the same accumulate-and-reset rule as the layer listener, so a
					// fine-scroll wheel needs a full unit per step.
					double dr = mwe.getPreciseWheelRotation();
					if (dr < 0 && wheel_rotation > 0) {
						wheel_rotation = 0;
					}
					if (dr > 0 && wheel_rotation < 0) {
						wheel_rotation = 0;
					}
					wheel_rotation += dr;
					if (Math.abs(wheel_rotation) < 1.0d) {
						return;
					}
					
					final int r = (int)wheel_rotation;
					wheel_rotation = 0;
					
					// Each step multiplies or divides the zoom by 0.95 and applies it only
					// strictly between 0.4 and 4. From 0.41 a step down gives about 0.39 and is
					// dropped.
					double zoom;
					if (r > 0) {
						zoom = m_ZoomFactor * 0.95d;
					} else {
						zoom = m_ZoomFactor / 0.95d;
					}
					if (zoom < 4.0d && zoom > 0.4d) {
						// With Ctrl held the zoom goes to the controller for all "CC" views;
						// otherwise only this panel zooms.
						if (mwe.isControlDown()) {
							m_ActionController.zoomChanged("CC", zoom, m_WheelZoomCenterX, m_WheelZoomCenterY);
						} else {
							setZoom(zoom);
						}
					}
				}
			};
		}
		m_MouseWheelListener = m_ZoomMouseWheelListener;
		m_Painter.addMouseWheelListener(m_MouseWheelListener);
	}
	
	@Override
	public void setZoom(double zoom)
	{
		m_ZoomFactor = zoom;
		// Resamples only when the fitted scale changed; a zoom that hits the same scale is
		// ignored.
		if (setScale()) {
			// put to regeneration!
			regenerate(true, true);
		} 
	}

	/**
	 * This function can be used to respond to some modules changes.
	 * @return Module key
	 */
	public String getModuleKey()
	{
		return m_ModuleKey;
	}
	
	/**
	 * This function will be called when this panel is selected.
	 * @param selected true, if selected, false otherwise.
	 */
	public void setSelected(boolean selected, boolean generationState)
	{
		m_Selected = selected;
		m_GenerationState = generationState;
	}

	/**
	 * This is where slice image are regenerated from sources.
	 */
	protected void generate(Object source)
	{
		// Skipped while the painter has no size. m_SliceGenerationNeeded stays set, so a later
		// event 38 retries.
		if (m_Painter.getWidth() <= 0 || m_Painter.getHeight() <= 0) {
			return;
		}

		// Every value is copied before setSlice, because setSlice reads the section list, m_Focus
		// and m_Distance and calls handleSection.
		SliceModelPanoramic sc = (SliceModelPanoramic)source;
		m_CrossSecMinZ = sc.getDataRangeMin();
		m_CrossSecMaxZ = sc.getDataRangeMax();
		m_CrossSecHeight = m_CrossSecMaxZ - m_CrossSecMinZ;
		m_PixelSize_mm = sc.getPixelSize();
		// Axial row relative to the data range minimum of the cross-section.
		m_AxialSlice = (int)(sc.getCurrentSlice("CA"))-m_CrossSecMinZ;
		m_AxialDistance = sc.getDistance(Constant3D.getAxialOfThisModule(m_ModuleKey))/m_PixelSize_mm;
		m_RotSections = sc.getRotatedSections(true);
		m_Sections = sc.getSections();
		m_CrossSectionPeak = sc.getCurrentPeakSection();
		
		m_CrossSecWidth = (int)(sc.getSectionWidth("CC")/m_PixelSize_mm+0.5);
		
		m_Thickness = sc.getThickness(m_Position, "CC");
		m_Distance_mm = sc.getDistance("CC");
		m_Distance = m_Distance_mm/m_PixelSize_mm;

		m_PanoramaDistance = sc.getPanoramicDistance()/m_PixelSize_mm;
		SliceView g = sc.getSliceView("CC");
		m_Focus = g.getGridFocus();
		m_VisibleCnt = g.getGridPanelCnt();

		setSlice(sc.getCurrentSlice("CC"), m_Distance);
		m_ZoomFactor = 1.0d;
		m_WheelZoomCenterX = -1;
		m_WheelZoomCenterY = -1;
		setScale();
		
		regenerate(true, false);
		// Clears the deferred flag only after a successful rebuild was started.
		m_SliceGenerationNeeded = false;
	}
	
	/**
	 * Calculates X and Y offsets, to move cube to correct position and
	 * zoom with center in focus point.
	 */
	public boolean setScale() 
	{
		// Fits the plane image into the panel. The usable size is the panel size times zoom and
		// centric ratio minus two borders; the smaller of the width and height scales is used, so
		// the whole image fits. For a 200 by 300 image in 600 by 600 usable pixels, wscale is 3
		// and hscale 2, so 2 is used. Returns whether the scale changed.
		double oldscale = m_ScaleFactor;
		
		double imageViewRatio = 1d;
		// In centric mode the image is enlarged by m_Height over the centric view height, so only
		// the view height fills the panel.
		if (m_ImplantCentricMode && m_CentricModel != null) {
			m_ImplantCentricHeight = m_CentricModel.getCentricViewHeight();
			imageViewRatio = (double)m_Height/m_ImplantCentricHeight;
		}
		
		boolean scaleChanged = false;
		
		Dimension size = m_Painter.getSize();
		
		double wscale = (size.width*m_ZoomFactor*imageViewRatio-(2*BORDER))/m_Width;
		double hscale = (size.height*m_ZoomFactor*imageViewRatio-(2*BORDER))/m_Height;
		
		if (wscale >= hscale) {
			if (m_ScaleFactor != hscale) {
				m_ScaleFactor = hscale;
				scaleChanged = true;
			}
		} else {
			if (m_ScaleFactor != wscale) {
				m_ScaleFactor = wscale;
				scaleChanged = true;
			}
		}
		
		// After a wheel zoom the offset shifts by how far the zoom point moved, c times the new
		// scale minus c times the old, so the point under the mouse stays still.
		if (m_WheelZoomCenterX >= 0) {
			double ox = m_WheelZoomCenterX*m_ScaleFactor-m_WheelZoomCenterX*oldscale;
			double oy = m_WheelZoomCenterY*m_ScaleFactor-m_WheelZoomCenterY*oldscale;
			
			int spacex = (size.width-2*BORDER);
			int spacey = (size.height-2*BORDER);
			int sizex = (int)(m_Width*m_ScaleFactor);
			int sizey = (int)(m_Height*m_ScaleFactor);
			
			// An image smaller than the space is centred. A larger one is kept with its left edge
			// at or left of 0, and its right edge is pulled back so no gap opens on the right.
			if (sizex < spacex) {
				// float in center
				m_Xoffset = (int)(size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER;
			} else {
				m_Xoffset -= ox;
				// fix for most right side visible
				if (m_Xoffset < 0) {
					if (sizex+m_Xoffset < spacex) {
						m_Xoffset += spacex-(sizex+m_Xoffset);
					}
				} else {
					m_Xoffset = 0;
				}
			}
			if (sizey < spacey) {
				m_Yoffset = (int)(size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
			} else {
				m_Yoffset -= oy;
				if (m_Yoffset < 0) {
					if (sizey+m_Yoffset < spacey) {
						m_Yoffset += spacey-(sizey+m_Yoffset);
					}
				} else {
					m_Yoffset = 0;
				}
			}
		} else {
			// Without a wheel zoom point the image is simply centred in the panel.
			m_Xoffset = (int)(size.width-2*BORDER-m_Width*m_ScaleFactor)/2+BORDER;
			m_Yoffset = (int)(size.height-2*BORDER-m_Height*m_ScaleFactor)/2+BORDER;
		}
		// The preview shape is in panel pixels, so it is rebuilt for the new scale in modes 17 and
		// 25.
		if (scaleChanged) {
			if (m_CurrentActionMode == 17) {
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, true);
			} else if (m_CurrentActionMode == 25) {
				m_ImplantShape = m_ActionController.getImplantShape(false, m_ScaleFactor, m_PixelSize_mm, false);
			}
		}
		return scaleChanged;
	}
	
	public void handleSection()
	{
		// Builds the section's point set and turns it into corner, width, height and normal
		// vectors. Both the rotated and unrotated sets are derived, then the corners are moved to
		// the top-left of the visible area.
		RxVector3[] rPntVec = null;
		RxVector3[] pntVec = null;
		// Centric mode builds a vertical plane through the volume centre, turned by the centric
		// angle plus the direction of the nearest cross-section.
		if (m_ImplantCentricMode) {
			m_Mirrored = m_MirrorModeOn;
			
			pntVec = new RxVector3[3];
			// form a plane of implant centric view angle
			// to get unit vectors:
			double x = .5*(double)m_ImageController.getSizeX(); 
			double y = .5*(double)m_ImageController.getSizeY();
			double z = .5*(double)m_ImageController.getSizeZ();

			// Starting value for the minimum search; any real distance in the volume is smaller.
			double minDist = 9.999999E06;
			
			RxVector3[] closestCrossSec = null;
			Point3d centerRot = null;
			// Finds the section whose first point lies nearest the rotated volume centre. With a
			// linked orientation, each point is first rotated by that orientation's matrix.
			if (m_Sections != null) {
				// rotate the center point once to compare with all 
				// sections
				centerRot = m_Orientation.getRotationMatrix().rotatePnt(new Point3d(x, y, z));
				CubeOrientation mainOrient = m_Orientation.getLinkedOrientation();
				if (mainOrient != null) {
					Point3d rotCross = null;
					for (RxVector3[] vec : m_Sections) {
						// we only use x,y coordinates, so constant z is fine
						rotCross = new Point3d(vec[0].x, vec[0].y, z);
						// decouple from panorama rotations and rotate with
						// cross sectional rotations
						rotCross = mainOrient.getRotationMatrix().rotatePnt(rotCross);
						
						double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
								rotCross.x, rotCross.y, rotCross.z);
						if (minDist > dist) {
							closestCrossSec = vec;
							minDist = dist;
						}
					}
				} else {
					for (RxVector3[] vec : m_Sections) {
						// constant z is fine, we only use x,y coordinates
						double dist = RxMathUtils.distBetweenPoints(centerRot.x, centerRot.y, centerRot.z, 
								vec[0].x, vec[0].y, centerRot.z);
						if (minDist > dist) {
							closestCrossSec = vec;
							minDist = dist;
						}
					}
				}
			}
			// The plane direction is the centric angle minus 90 degrees, plus the angle of the
			// nearest section's width direction.
			double crossSecAngle = m_ImplantCentricAngle-Math.PI/2;
			// NOTE!!! m_Section is not always rotated m_RotSection!
			if (closestCrossSec != null) {
				// The section's width direction is unrotated and flattened to the horizontal. acos
				// of its x component gives an angle between 0 and PI.
				RxVector3[] unitClosest = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(
					m_Orientation.getRotationMatrix().unrotateVecPoint(closestCrossSec), false);
				RxVector3 surf = new RxVector3(unitClosest[1]);
				surf.z=0;
				surf = surf.normalize();
				double unitWdx = surf.x;
				double angle = Math.acos(unitWdx);
				crossSecAngle += angle;
			}
			// Three points define the plane: the volume centre at z 0, one unit along the chosen
			// direction, and the centre at z 1, which gives a vertical height axis.
			double dx = Math.cos(crossSecAngle);
			double dy = Math.sin(crossSecAngle);
			pntVec[0] = new RxVector3(x, y, 0d);
			pntVec[1] = new RxVector3(x+dx, y+dy, 0.0d);
			pntVec[2] = new RxVector3(x, y, 1.0d);
			rPntVec = m_Orientation.getRotationMatrix().rotateVecPoint(pntVec);
			m_Width = m_ImageController.getSizeX(); 
			// NOTE: here m_Height is used for m_MaxZ
			m_Height = m_ImageController.getSizeX();
			m_ImageViewRatio = (double)m_Height/m_ImplantCentricHeight;
			double halfdiff = .5d*(m_ImageController.getSizeZ()-m_ImplantCentricHeight);
			
			// Centric mode shows z from 0 to m_Height.
			m_MinZ = 0;
			m_MaxZ = m_Height;
		} else {
			// Outside centric mode the vectors are rebuilt only when both section lists exist;
			// otherwise the previous vectors stay.
			if (m_RotSections != null && m_Sections != null) {
				// just use cross sec dependent data
				m_ImageViewRatio = 1d;
				// invert mirror on the far side of the peak in arch mirror mode
				if (!m_ArchMirrorModeOn || m_Slice <  m_CrossSectionPeak) {
					m_Mirrored = m_MirrorModeOn;
				} else {
					m_Mirrored = !m_MirrorModeOn;
				}
				// m_Slice must index both lists; setSlice clamps it to the list range before
				// calling here.
				pntVec = m_Sections.get(m_Slice);
				rPntVec = m_RotSections.get(m_Slice);
				m_Width = m_CrossSecWidth;
				m_Height = m_CrossSecHeight;
				m_MinZ = m_CrossSecMinZ;
				m_MaxZ = m_CrossSecMaxZ;
			}
		}
		if (rPntVec != null && pntVec != null) {
			// The mirror flag is passed on so that both vector sets agree on which way x runs.
			RxVector3[] unitVecsRot = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(rPntVec, m_Mirrored);
			m_RotCorner = unitVecsRot[0];
			m_RotUnitWidth = unitVecsRot[1];
			m_RotUnitHeight = unitVecsRot[2];
			m_RotNormal = unitVecsRot[3];
			
			RxVector3[] unitVecs = RxMathUtils.convertCrossSecPointSetToUnitVec3Set(pntVec, m_Mirrored);
			m_Corner = unitVecs[0];
			m_UnitWidth = unitVecs[1];
			m_UnitHeight = unitVecs[2];
			m_Normal = unitVecs[3];
			
			// Tangent modules swap width and normal, so the shown plane stands across the section.
			// The width point of m_PntVec moves one normal length, backward when mirrored.
			if (Constant3D.isTangent(m_ModuleKey)) {
				
				RxVector3 widthPntVec = new RxVector3(pntVec[0]);
				if (m_Mirrored) {
					widthPntVec = widthPntVec.sub(m_Normal);
				} else {
					widthPntVec = widthPntVec.add(m_Normal);
				}
				m_PntVec = new RxVector3[3];
				m_PntVec[0] = pntVec[0];
				m_PntVec[1] = widthPntVec;
				m_PntVec[2] = pntVec[2];
				
				RxVector3 temp = m_UnitWidth;
				// switch width and normal:
				m_UnitWidth = m_Normal;
				m_Normal = temp;
				
				temp = m_RotUnitWidth;
				// switch same stuff to rotated values:
				m_RotUnitWidth = m_RotNormal;
				m_RotNormal = temp;
			} else {
				m_PntVec = pntVec;
			}
			
			// move corner visible part
			m_RotCorner = m_RotCorner.add(m_RotUnitWidth.scale(-.5*m_Width));
			m_RotCorner = m_RotCorner.add(m_RotUnitHeight.scale(m_MinZ));
		
			m_Corner = m_Corner.add(m_UnitWidth.scale(-.5*m_Width));
			m_Corner = m_Corner.add(m_UnitHeight.scale(m_MinZ));
		}
	}
	
	/**
	 * Gets plane selection color
	 * @return Selection color.
	 */
	public Color getColor()
	{
		return m_Color;
	}
	
	protected double getAngle(Point p) 
	{
		// Angle of the point around the panel centre in screen coordinates, where y grows
		// downward.
		int w = m_Painter.getWidth();
		int h = m_Painter.getHeight();
		return Math.atan2(p.y-(h/2), p.x-(w/2));
	}

	/**
	 * Set new slice and prepare for regeneration of the slice.
	 * @param s Slice number.
	 * @param distance 
	 */
	public void setSlice(double s, double distance) 
	{
		// The panel's own slice is the focus plus its grid position times the spacing. A value
		// outside the range is wrapped back inside by whole spacings, and the ordinal and
		// full-range labels are computed on the way.
		m_FocusSlice = s;
		double dslice = s+m_Position*distance;
		
		// get the remainder
		int div = (int)(s/distance);
		// Remainder of s within one spacing. For s 25 and spacing 10, div is 2 and rem is 5.
		double rem = (s/distance-(double)div)*distance;
		
		int d = 0;
		// used for calculating ordinal number label
		int max = m_RotSections.size()-1;
		
		// Below zero, the slice is moved up by the smallest whole number of spacings. For s 5,
		// spacing 10 and position -2, dslice is -15, ddiv is 1.5 and d is 2, so dslice becomes 5.
		if (dslice < 0) {
			m_OrdinalLabel = m_Focus - (int)(s/distance);
			m_FullRangePosition = (int)Math.rint((s-rem)/m_Distance) - (int)(s/distance) + 1;
			
			if (s == 0) {
				dslice = 0;
			} else {
				double ddiv = -1 * dslice / distance;
				double floor = Math.floor(ddiv);
				d = (int)floor + ((ddiv == floor) ? 0 : 1);
				dslice += d * distance;
			}
		} else if (dslice > max) {
			m_OrdinalLabel = m_Focus + (int)((max-s)/distance);
			m_FullRangePosition = (int)Math.rint((s-rem)/m_Distance) + (int)((max-s)/distance) + 1;
			if (s == max) {
				dslice = max;
			} else {
				d = (int)Math.ceil((dslice-max)/distance);
				dslice -= d*distance;
			}
		} else {
			// In range, the ordinal is the focus plus the panel position. For s 25 the full-range
			// position is 2 plus the position plus 1.
			m_OrdinalLabel = m_Focus + m_Position;
			m_FullRangePosition = (int)Math.rint((s-rem)/m_Distance) + m_Position + 1;
		}
		
		m_PanoramicLabel = dslice * m_PixelSize_mm;
		// Rounded to the nearest section and clamped to the list, so handleSection can index it.
		m_Slice = (int)(dslice + .5);
		if (m_Slice < 0) m_Slice = 0;
		if (m_Sections != null && m_Slice >= m_Sections.size()) {
			m_Slice = m_Sections.size()-1;
		}
		handleSection();
	}

	public int getSliceCount() 
	{
		// Section count; the wheel handler stops before this index.
		return m_RotSections.size();
	}
	
	boolean[] m_coords_checked = null;
	
	@Override
	protected void generateScaleCopy()
	{
		
	}
	
	/**
	 * This is called by the Java's graphics subsystem, when panel
	 * area needs to be painted.
	 * @param g The graphics context to be used.
	 */
	public void paintPanel(Graphics g) 
	{
		// Nothing is painted while generation is off, not even the background.
		if (!isGenerationState()) {
			return;
		}
		
		// Painting needs both a generated image and loaded volume data; otherwise the panel keeps
		// its previous content.
		if (m_Image != null && m_ImageController.imageAvailable()) {
		      
			Graphics2D g2 = (Graphics2D)g;
		    g2.setColor(Color.BLACK);
		    g2.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
		    
		    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		    g2.setFont(RomexisLookAndFeel.getFont());
			// Set interpolation and quality to bilinear to avoid artifacts in zoomed view
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );
			
			// invert in quickshot mode
			g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image) : m_Image, regenXoffset, regenYoffset, null);
		    
			// Clear view shows the bare image without rulers, overlays, cursors or labels.
			if (!m_ClearView) {
				paintScale(g2, regenScaleFactor, BORDER, false, true);
				paintAccessories(g2, regenXoffset, regenYoffset, false, true);
				paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
				if (m_ShowNumbers) {
					CubeOrientation.paintScaleText(g2, regenScaleFactor, 10, 17);
				}
				paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*0.5), true, true);
			}
			// The preview outline is drawn in modes 17 and 25 only while the mouse is over the
			// panel, and in mode 18 once a rectangle exists.
			if (((m_CurrentActionMode == 17) ||
				(m_CurrentActionMode == 25)) && m_MouseOn ||
				((m_CurrentActionMode == 18) && (m_ImplantShape != null))) 
			{
				g2.setColor(m_ImplantColor);
				g2.draw(m_ImplantShape);
				if (m_CurrentActionMode == 18) {
					Font f = g2.getFont();
					g2.setFont(f.deriveFont(Font.BOLD, 12f));
					
					int x = (int)m_ImplantShape.getCenterX();
					int y = (int)m_ImplantShape.getMinY();
					// Size labels in millimetres: panel pixels divided by the scale times the
					// pixel size. 60 pixels at scale 2 and 0.25 mm gives 7.5.
					String w = m_ValueFormatOneDes.format(m_ImplantShape.getWidth()*m_PixelSize_mm/m_ScaleFactor);
					String h = m_ValueFormatOneDes.format(m_ImplantShape.getHeight()*m_PixelSize_mm/m_ScaleFactor);
					g2.setColor(Color.BLACK);
					// Black text one pixel down-right under the white text keeps the label
					// readable on both light and dark image areas.
					g2.drawString(w, x+1, y+1);
					g2.setColor(Color.WHITE);
					g2.drawString(w, x, y);
					
					x = (int)m_ImplantShape.getMaxX();
					y = (int)m_ImplantShape.getCenterY();
					
					g2.setColor(Color.BLACK);
					g2.drawString(h, x+1, y+1);
					g2.setColor(Color.WHITE);
					g2.drawString(h, x, y);
					
					g2.setFont(f);
				}
			}
			
			super.paintPanel(g);
		}
	}
	
	public void paintNerves(boolean print, boolean color)
	{
	    // Draws into the overlay image that paintAccessories allocated. The list of rendered nerve
	    // labels is cleared at the start of each pass and filled by drawOnImage.
	    Graphics2D g2D = m_PlanImage.createGraphics();
	    
	    if (m_N2d != null) {
	    	m_RenderedNerveLabels.clear();
	        for (int i=0; i < m_N2d.size(); i++) {
	            Spline2D nerve = m_N2d.get(i);
	            nerve.drawOnImage(g2D, false, print, color, regenScaleFactor, m_Width, 
	            	m_Height,
	            	m_RenderedNerveLabels, m_Thickness);
			}
		}
	    g2D.dispose();
	}


	BufferedImage m_OneToOne = null;
	int[] m_ClearBuffer = null;
	
	/**
	 * This draws the axial cursors and their ordinal labels.
	 * @param g Java graphics subsystem context.
	 * @param scale Image scaling factor used at this time.
	 * @param xOffset Image x offset.
	 * @param yOffset Image y offset.
	 * @param colorImg 
	 * @param print
	 */
	private void paintAxials(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
	{
		// No axial cursors are drawn when printing the full range.
		if (m_FullRangePrint) {
			return;
		}
		// A prevY of -1 makes the first label drawn unconditionally.
		double prevY = -1;
		
		Color color; // draw color
		Color labelColor;
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
		} else {
			color = CubeOrientation.AXIAL;
			labelColor = CubeOrientation.AXIAL;
		}
		
		double x1, x2;
		double y1;
		double y2;
		// On screen the tick length is 30 pixels; in print it is one sixteenth of the scaled
		// volume height plus 0.5, for example 25.5 for 400 rows at scale 1.
		double tickLen = 30; // draw len in skim mode 
		if (print) {
			x1 = xOffset;
			x2 = (m_Width*scale)+xOffset;
			tickLen = ((m_ImageController.getSizeZ()*scale)/16) + .5;
		} else {
			x1 = 2; // so line will visible at panel sides.
			x2 = m_Painter.getWidth()-2;
		}
		
		// first draw focal slice
		if (m_HighlightedAxial == m_FocusAxial) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(color); 
		}
		
		// The focus line sits at m_AxialSlice scaled, truncated to a whole pixel row.
		y1 = y2 = (int)(m_AxialSlice*scale)+yOffset;
		if (m_ShowAxial) {
			Line2D.Double line = new Line2D.Double(x1, y1, x2, y2);
			g.draw(line);
			
		} else {
			Line2D.Double line = new Line2D.Double(x1, y1, x1+tickLen, y2);
			g.draw(line);
			
			line = new Line2D.Double(x2-tickLen, y1, x2, y2);
			g.draw(line);
		}
	
		// draw number of focal line
		if (m_ShowNumbers && m_VisibleAxialCnt > 1 && 
			paintAxialLabel(g, m_FocusAxial + 1, (int)x2, (int)y1, (int)prevY, labelColor)) 
		{
		    prevY = y1 + 4;
		}
		
		// Secondary lines use light grey in greyscale prints and the secondary axial colour on
		// screen.
		if (print && !colorImg) {
			color = Color.LIGHT_GRAY;
		} else if (!print) {
			labelColor = CubeOrientation.SECONDARY_AXIAL;
			color = CubeOrientation.SECONDARY_AXIAL;
		}
		
		// draw some number of parallel cursors before focus
		for (int i=1; i < m_FocusAxial+1 ; i++) {
			// Lines before the focus lie m_AxialDistance apart above it; rows out of range are
			// skipped.
			double slice = m_AxialSlice - i * m_AxialDistance;
			
			if (slice > 0 && slice < m_ImageController.getSizeX()) {
				
				if (m_HighlightedAxial == (m_FocusAxial-i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = slice * scale + yOffset;
				if (m_ShowAxial && m_ShowAllAxial) {
					Line2D.Double line = new Line2D.Double(x1, y1, x2, y2);
					g.draw(line);
				} else {
					Line2D.Double line = new Line2D.Double(x1, y1, x1 + tickLen, y2);
					g.draw(line);
					
					line = new Line2D.Double(x2 - tickLen, y1, x2, y2);
					g.draw(line);
				}

				if (m_ShowNumbers && paintAxialLabel(g, m_FocusAxial - i + 1, (int)x2, (int)y1, (int)prevY, labelColor)) {
				    prevY = y1 + 4;
				}
			}
		}
		
		// Lines after the focus: the visible count minus the focus index, minus one for the focus
		// itself.
		int nextCnt = m_VisibleAxialCnt-m_FocusAxial;
		// draw some number of parallel cursors after focus
		for (int i=1; i < nextCnt ; i++) {
			double slice = m_AxialSlice + i * m_AxialDistance;
			
			if (slice < m_ImageController.getSizeX()) {
				if (m_HighlightedAxial == (m_FocusAxial+i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				y1 = y2 = slice * scale + yOffset;
				if (m_ShowAxial && m_ShowAllAxial) {
					g.draw(new Line2D.Double(x1, y1, x2, y2));
				} else {
					g.draw(new Line2D.Double(x1, y1, x1 + tickLen, y2));
					g.draw(new Line2D.Double(x2 - tickLen, y1, x2, y2));
				}
				if (m_ShowNumbers && paintAxialLabel(g, m_FocusAxial + i + 1, (int)x2, (int)y1, (int)prevY, labelColor)) {
				    prevY = y1 + 4;
				}
			}
		}
	}
	
	/**
	 * @param g
	 * @param axial
	 * @param x
	 * @param y
	 * @param prevY 
	 * @param color
	 * @return True, if previous y pos was set, false otherwise.
	 */
	private boolean paintAxialLabel(Graphics2D g, int axial, int x, int y, int prevY, Color color) 
	{
	    // Labels closer than 10 pixels to the previous one are skipped. The caller stores the line
	    // y plus 4, so after a label at y 100, a line at 112 is skipped and one at 116 is drawn.
	    boolean paint = false;
		String str = "" + axial;
	    
	    if (prevY < 0) {
	        paint = true;
	    } else {
	        int dist = Math.abs(prevY-y);
	        if (dist > 10) {
	            paint = true;
	        }
	    }
	    
	    if (paint) {
	        int strw = g.getFontMetrics().stringWidth(str);
	        // Right-aligns the number 4 pixels left of the line's end and 4 pixels below it.
	        CubeOrientation.paintOrdinalText(g, str, x - 4 - strw, y + 4, color);
	    }
	    return paint;
	}

	private void paintPanoramas(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean colorImg)
	{
		// Panorama cursors are left out in full-range print and in centric mode.
		if (m_FullRangePrint || m_ImplantCentricMode) {
			return;
		}
		
		int prevX = -1;
		
		Color color; // draw color
		Color labelColor;
		if (!colorImg) {
			color = Color.WHITE;
			labelColor = Color.DARK_GRAY;
			
		} else {
			color = CubeOrientation.PANORAMA;
			labelColor = CubeOrientation.PANORAMA;
		}
		
		if (m_HighlightedPanorama == m_FocusPanorama) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(color); 
		}
		
		int tickLen = 30;
		int x1, x2;
		// The focus panorama crosses the middle column of the plane.
		x1 = x2 = (int)((m_Width/2)*scale)+xOffset;
		int y1;
		int y2;
		if (print) {
			y1 = yOffset;
			y2 = (int)(m_Height*scale)+yOffset;
			tickLen = (int)(((m_ImageController.getSizeZ()*scale)/16) + .5);
		} else {
			y1 = 0;
			y2 = m_Painter.getHeight();
		}
		
		if (m_ShowPanoramic) {
			g.drawLine(x1, y1, x2, y2);
		} else {
			g.drawLine(x1, y1, x2, y1 + tickLen);
			g.drawLine(x1, y2 - tickLen, x2, y2);
		}
		
		if (m_ShowNumbers && m_VisiblePanoramaCnt > 1 && 
			paintPanoramaLabel(g, m_FocusPanorama + 1, x1, y1, prevX, labelColor)) 
		{
		    prevX = x1 + 4;
		}
		
		// Greyscale drawing uses white for secondary lines; coloured print keeps the primary
		// colour and the screen uses the secondary colour.
		if (!colorImg) {
			color = Color.WHITE;
		} else if (!print) {
			color = CubeOrientation.SECONDARY_PANORAMA;
		}
		
		int slice;
		
		// Secondary lines are spaced by the rounded panorama distance, earlier ones to the left
		// unless mirrored. With width 160 and distance 19.6, the first earlier line is at 60.
		int middle = m_Width/2;
		for (int i=1; i < m_FocusPanorama+1 ; i++) {
			
			if (m_Mirrored) {
				slice = middle+i*(int)(m_PanoramaDistance+.5);
			} else {
				slice = middle-i*(int)(m_PanoramaDistance+.5);
			}
			
			if (slice > 0 && slice < m_Width) {
				// focused cursor on top
				if (m_HighlightedPanorama == (m_FocusPanorama-i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				
				x1 = x2 = (int)(slice*scale)+xOffset;
				if (m_ShowPanoramic && m_ShowAllPanoramic) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}
				
				if (m_ShowNumbers && paintPanoramaLabel(g, m_FocusPanorama - i + 1, x1, y1, prevX, labelColor)) {
				    prevX = x1 + 4;
				}
			}
		}
		int nextCnt = m_VisiblePanoramaCnt-m_FocusPanorama;
		for (int i=1; i < nextCnt; i++) {
			if (m_Mirrored) {
				slice = middle-i*(int)(m_PanoramaDistance+.5);
			} else {
				slice = middle+i*(int)(m_PanoramaDistance+.5);
			}
			if (slice < m_Width) {
				
				// focused cursor on top
				if (m_HighlightedPanorama == (m_FocusPanorama+i)) {
					g.setColor(Color.WHITE);
				} else {
					g.setColor(color);
				}
				
				x1 = x2 = (int)(slice*scale)+xOffset;
				if (m_ShowPanoramic && m_ShowAllPanoramic) {
					g.drawLine(x1, y1, x2, y2);
				} else {
					g.drawLine(x1, y1, x2, y1 + tickLen);
					g.drawLine(x1, y2 - tickLen, x2, y2);
				}
				
				if (m_ShowNumbers && paintPanoramaLabel(g, m_FocusPanorama + i + 1, x1, y1, prevX, labelColor)) {
				    prevX = x1 + 4;
				}
			}
		}
	}
	
    /**
     * @param g
     * @param panorama
     * @param x
     * @param y
     * @param prevX 
     * @param color
     * @return True, print was performed, false otherwise.
     */
    private boolean paintPanoramaLabel(Graphics2D g, int panorama, int x, int y, int prevX, Color color) 
    {
        // Same 10-pixel spacing rule as the axial labels, applied horizontally. The text sits 3
        // pixels left of the line and 15 below its top.
        boolean paint = false;
        String str = "" + panorama;
        if (prevX < 0) {
            paint = true;
        } else {
            int dist = Math.abs(prevX-x);
            if (dist > 10) {
                paint = true;
            }
        }
        
        if (paint) {
            CubeOrientation.paintOrdinalText(g, str, x - 3, y + 15, color);
        }
        return paint;
    }
    
	/**
	 * Draw annotations (cursors and some text) to image plane.
	 * NOTE! Cursors are drawn also against clearData!
	 * @param g Graphics context.
	 * @param scale Image scaling factor.
	 * @param xOffset Image x offset.
	 * @param yOffset Image y offset.
	 * @param hideList Don't care about this.
	 */
	public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, 
			boolean print, boolean color, boolean[] hideList)
	{
		// Centric mode prints no cursors or labels.
		if (print && m_ImplantCentricMode) {
			return;
		}
		
		if (!m_ClearView) {
			g.setStroke(new BasicStroke(1f));
			
			String scaleStr;
			
			paintAxials(g, scale, xOffset, yOffset, print, color);
			paintPanoramas(g, scale, xOffset, yOffset, print, color);
			
			// The scale string is only measured, so that the section label can avoid the area it
			// would cover.
			scaleStr = ResImg3D.L_SCALE + " " + m_ValueFormatOneDes.format(m_ScaleFactor);
			
			if (!print && m_MouseOn) {
				// The HU readout is shown at the lower right only on screen while the mouse is
				// over the panel.
				CubeOrientation.paintHUText(g, m_HU, m_Painter.getWidth()-61, m_Painter.getHeight() - 31);
			}
			

			if (!m_ImplantCentricMode && m_ShowNumbers && m_Slice >= 0) {
				// Print out abolute distance, even if full range is in use:
				g.setColor(Color.WHITE);
				
				String str;
				// In full cross-section mode a whole-millimetre spacing shows the position without
				// decimals.
				if (m_Distance_mm % 1d == 0 && m_FullCrossec) {
					str = m_ValueFormatNoDes.format(m_PanoramicLabel);
				} else {
					str = m_ValueFormatOneDes.format(m_PanoramicLabel);
				}
				
				boolean noLable = false;
				// With ordinal labels, a single non-full view shows none. Full-range print shows
				// its print position, full cross-section shows m_FullRangePosition, and otherwise
				// the one-based ordinal is shown.
				if (m_OrdinalSectionLabels) {
					if (m_VisibleCnt <= 1 && !m_FullCrossec && !m_FullRangePrint) {
						noLable = true;
					} else if (m_FullRangePrint) {
						str = "" + m_FullRangePrintPosition;
					} else if (m_FullCrossec) {
						str = "" + m_FullRangePosition;
					} else {
						str = "" + (m_OrdinalLabel+1);
					}
				}
				if (!noLable) {
					int scw = g.getFontMetrics().stringWidth(scaleStr);
					int strw = g.getFontMetrics().stringWidth(str);
					// paint label below wid
					int yPos, xPos;
					// In print the label sits at the image's top right. On screen it sits at the
					// panel's top right, and moves to the left on a second line when it would come
					// within 20 pixels of the scale text. For a 300-pixel panel, a 150-pixel scale
					// string and a 140-pixel label, it moves to x 8, y 34.
					if (print) {
						int wid = (int)(m_Width*scale);
						yPos = yOffset + g.getFont().getSize() + 3;
						xPos = xOffset + (wid - 8 - strw);
					} else {
						int wid = m_Painter.getWidth();
						yPos = 17;
						xPos = wid - 8 - strw;
						if (wid - scw - strw < 20) {
							xPos = 8;
					         yPos += 17;
						}
					}
					CubeOrientation.paintOrdinalText(g, str, xPos, yPos, CubeOrientation.SAGITTAL);
				}
			}
		}
	}

	/**
	 * @return Current slice image position in centimeters.
	 */
	public double getPanoramaPosition()
	{
		// Centimetres: pixel size times slice divided by 10. At 0.2 mm and slice 150 this is 3.0.
		return (m_PixelSize_mm*m_Slice)/10d;
	}
	
	// Used to draw and print and export to template:
	int m_PlanImageWidth = -1;
	int m_PlanImageHeight = -1;
	static int[] m_ClearBufferInt = null;
	
	BufferedImage m_OrigPlanImage = null;
	
	/**
	 * Slice buffer size used by the previous getSliceAsBufferedImage call.
	 */
	int m_OldWidth;
	int m_OldHeight;
	int[] m_ResultBuffer;
	int[] m_SharpenBuffer;
	int m_LastSharpen;
	
	/**
	 * Worker pool shared by all panels, created lazily in regenerate with one thread per
	 * processor.
	 */
	public static ExecutorService m_ThreadPool;
	
	/**
	 * Parameters of the last full resampling. regenerate compares them to decide whether only
	 * sharpening and colour lookup must be redone.
	 */
	RxVector3 m_PrevUW;
	RxVector3 m_PrevUH;
	RxVector3 m_PrevUD;
	RxVector3 m_PrevUC;
	double m_PrevScaleFactor;
	int m_PrevWDir;
	int m_PrevHDir;
	int m_PrevResamplec;
	
	/**
	 * updateINS joins this thread before re-projecting, when it is set and alive.
	 */
	Thread m_RegenerateThread;

	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
		// Centric mode prints no overlays.
		if (print && m_ImplantCentricMode) {
			return;
		}
		
		// Measuring modes force the overlay even in clear view, so the annotation being drawn
		// stays visible.
		boolean measuring = false;
		if (m_CurrentActionMode == 3 || m_CurrentActionMode == 4
				|| m_CurrentActionMode == 7 || m_CurrentActionMode == 8) {
			measuring = true;
		}
		
		double oldscale = regenScaleFactor;
		// For printing, the print scale is swapped in for regenScaleFactor; the last step of the
		// method puts the old value back.
		if (print) regenScaleFactor = m_PrintScale;

		// The overlay covers m_Width by m_MaxZ plane rows at the current scale; rows from m_MinZ
		// onward are later copied to the screen.
		int pw = (int)(m_Width*regenScaleFactor+.5);
		int ph = (int)(m_MaxZ*regenScaleFactor+.5);
		
		if (!m_ClearView || measuring) {
		
			// Guard against invalid image sizes
			if (pw <= 0 || ph <= 0 || pw > 9999 || ph > 9999) {
				return;
			}

			// The ARGB image is reused while its size is unchanged; otherwise a new one is
			// allocated, which starts fully transparent.
			if (m_OrigPlanImage == null || pw != m_PlanImageWidth || ph != m_PlanImageHeight) {
				RxLogWriter.LOG.debug("SectionalPlanPanel:allocating m_OrigPlanImage:w:" + pw + ":h:" + ph);
				m_OrigPlanImage = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				m_PlanImageWidth = pw;
				m_PlanImageHeight = ph;
			} else {
				//clear old data
				if (AbstractSlicePanel.m_ClearBufferInt == null || 
					AbstractSlicePanel.m_ClearBufferInt.length < m_PlanImageWidth*m_PlanImageHeight) 
				{
					// The shared clear buffer is grown under synchObj when it is smaller than the
					// image; a new Java int array is zero-filled.
					synchronized (AbstractSlicePanel.synchObj) {
						AbstractSlicePanel.m_ClearBufferInt = new int[m_PlanImageWidth*m_PlanImageHeight];
					}
				}
				int[] data = ((DataBufferInt)m_OrigPlanImage.getRaster().getDataBuffer()).getData();
				// Copying the clear buffer over the pixels erases last frame's overlays before
				// drawing.
				System.arraycopy(AbstractSlicePanel.m_ClearBufferInt, 0, data, 0, data.length);
			}
			m_PlanImage = m_OrigPlanImage;
			
			// deltaymin and first increasing offset
			int cMin = (int)(regenScaleFactor*m_MinZ+0.5);
			int cMax = (int)(regenScaleFactor*m_MaxZ+0.5);
			
			int cx = xPos;
			if (cx < 0) cx = 0;
			int cy = yPos;
			if (cy < 0) cy = 0;
			int cw = pw;
			if (cw > m_Painter.getWidth()-cx) cw = m_Painter.getWidth()-cx;
			
			int ch = cMax-cMin;
			if (ch > m_Painter.getHeight()-cy) ch = m_Painter.getHeight()-cy;
			int yoff = 0;
			if (cMin > 0) yoff = -cMin;

			// Drawing order is nerves, implants, surface overlays, then annotations, so
			// annotations end on top.
			if (m_ShowNerves) {
				paintNerves(print, color);
			}
			if (m_ShowImplants) {
				paintImplants(print, color);
			}
			paintSurfaceOverlays(print, color);
			if (m_ShowAnnotations) {
				paintAnnotations(print, color);
			}
			// Outside centric mode, other overlays are painted straight into g2 and clipped to the
			// image area.
			if (!m_ImplantCentricMode) {
				Shape origc = g2.getClip();
				g2.setClip(xPos, yPos, pw, cMax-cMin);
				paintOverlays(g2, xPos, yPos, m_CubeContainer, regenScaleFactor, m_PixelSize_mm, 
					m_RotUnitWidth, m_RotUnitHeight, m_RotNormal, m_RotCorner, m_Width, m_Height, 
					m_ImageController.getSizeZ(), m_coords_checked, null, color);   
				g2.setClip(origc);
			}
			// Copies the overlay rows from cMin onward to the image position on screen.
			int sub_width = m_PlanImage.getWidth();
			int sub_height = (int)((cMax-cMin)-0.5);
			g2.drawImage(m_PlanImage, xPos, yPos, xPos + sub_width, yPos + sub_height,
						0, cMin, sub_width, cMin + sub_height, null);
		}
		
		if (print) {
			regenScaleFactor = oldscale;
		}
	}
	
	@Override
	public Object[] getOrientationInfo() 
	{
		return new Object[] { m_Orientation, m_RotUnitWidth, m_RotUnitHeight };
	}

	public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, 
		boolean paintLeft, boolean paintRight) 
	{
		if (!m_ClearView) {
			// The labels sit 6 pixels above the bottom of the given area: with cornerY 0 and
			// height 200, at y 194.
			int heightPos = cornerY*height + height - 6;
			int leftWidthPos = cornerX*width;
			int rightWidthPos = cornerX*width + width;
			
			String rightStr;
			String leftStr;
			
			Font f = g2.getFont();
			g2.setFont(f.deriveFont(Font.BOLD, AbstractSlicePanel.m_OrientationLabelSize));
			
			// Centric mode asks the orientation for labels along the width direction; otherwise
			// fixed "L" and "B" are used, swapped when mirrored.
			if (m_ImplantCentricMode) {
				
				String[] labels = m_Orientation.getLabels(m_RotUnitWidth);
				rightStr = labels[0];
				leftStr = labels[1];
				
			} else {
				rightStr = "L";
				leftStr = "B";
				if (m_Mirrored) {
					rightStr = "B";
					leftStr = "L";
				}
			}
			
			if (paintRight) {
				g2.setColor(Color.BLACK);
				g2.drawString(rightStr, rightWidthPos - 13, heightPos + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(rightStr, rightWidthPos - 15, heightPos);
			}
			// In arch mirror mode, when the next section reaches the peak while this one is before
			// it, the right label is drawn even if paintRight is false.
			if (m_ArchMirrorModeOn && (int)(m_Slice+m_Distance+.5) >= m_CrossSectionPeak && 
				m_Slice < m_CrossSectionPeak) 
			{
				g2.setColor(Color.BLACK);
				g2.drawString(rightStr, rightWidthPos - 13, heightPos + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(rightStr, rightWidthPos - 15, heightPos);
			}
			
			if (paintLeft) {
				g2.setColor(Color.BLACK);
				g2.drawString(leftStr, leftWidthPos + 16, heightPos + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(leftStr, leftWidthPos + 14, heightPos);
			}
			// Likewise, the left label is drawn when this section is at or past the peak and the
			// previous one is before it.
			if (m_ArchMirrorModeOn && (int)(m_Slice-m_Distance+.5) < m_CrossSectionPeak && 
				m_Slice >= m_CrossSectionPeak) 
			{
				g2.setColor(Color.BLACK);
				g2.drawString(leftStr, leftWidthPos + 16, heightPos + 2);
				g2.setColor(Color.WHITE);
				g2.drawString(leftStr, leftWidthPos + 14, heightPos);
			}
			
			g2.setFont(f);
		}
	}
	
	protected void paintAnnotations(boolean print, boolean color)
	{
	    // Each list is drawn into the overlay image at the regen scale, with the mirror factor
	    // matching how the points were stored.
	    for (int i=0; i < m_Lengths.size(); i++) {
	        Length2D length2d = m_Lengths.get(i);
	        length2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, regenScaleFactor, color, false);
	    }
	    for(int i=0 ; i < m_Angles.size() ; i++) {
	        Angle2D angle2d = m_Angles.get(i);
	        angle2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, regenScaleFactor, color, false);
	    }
	    for (int i=0 ; i < m_Texts.size() ;i++) {
	        Text2D text2d = m_Texts.get(i);
	        text2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, regenScaleFactor, color, false);
	    }
	    for (int i=0 ; i < m_2DROIs.size() ; i++) {
	        ROI2D roi2d = m_2DROIs.get(i);
	        roi2d.drawOnImage(m_PlanImage, m_Mirrored ? -1 : 1, 1, print, regenScaleFactor, color, false);
	    }
	}
	
	public void paintScale(Graphics2D g, double scale, int margin, boolean print, boolean color) 
	{
		if (!m_ClearView) {
			
			if (color) {
				g.setColor(m_Color);
			} else {
				g.setColor(Color.WHITE);
			}
			
			// don't add scale to clear view
			if (!m_ClearView) {
				
				// With rulers, print draws a full frame at the margin, while the screen draws only
				// the left and bottom lines against which the scales run.
				if (m_ShowRulers) {
					// Draw left x line and lower y line
					int x1, y1, y2, x2;
					if (print) {
						int height = m_Height;
						int width = m_Width;
						y1 = margin-1;
						y2 = height+margin-1;
						x1 = margin-1;
						x2 = width+margin-1;
						g.drawLine(x1, y1, x1, y2);
						g.drawLine(x1, y1, x2, y1);
						g.drawLine(x2, y1, x2, y2);
						g.drawLine(x1, y2, x2, y2);
					} else {
						int height = m_Painter.getHeight();
						int width = m_Painter.getWidth();
						y1 = 0;
						y2 = height-BORDER;
						x1 = BORDER;
						x2 = width-BORDER;
						g.drawLine(x1, y1, x1, y2);
						g.drawLine(x1, y2, x2, y2);
					}
					
					// Draw ruler
					double mmUnit = -1;

					// Screen pixels per millimetre; a pixel size near zero leaves it at -1, and no
					// ruler is drawn.
					if (m_PixelSize_mm > 1e-6) {
						mmUnit = regenScaleFactor * (1.0 / m_PixelSize_mm);
					}
					
					
					int xValPos, yValPos;
					if (mmUnit > 0 && m_Image != null) {
						// Horizontal
						int w = (int)(m_Image.getWidth()*regenScaleFactor);
						int h = (int)(m_Image.getHeight()*regenScaleFactor);
						int firstTick;
						
						// When the image is scrolled left, the ruler starts at the millimetre
						// hidden off the left edge. With offset -20 and 8 pixels per mm, xv is
						// 2.5, the start value 3 and the first tick offset 5.
						if (regenXoffset < 0) {
							double xv =  (-1 * regenXoffset) / mmUnit;
							xValPos = (int)(xv + 0.5);
							firstTick = (int)((xValPos - xv) * 10.0);
							paintScaleX(g, xValPos, firstTick, m_Painter.getHeight()-2*BORDER, w, 1.0, color, mmUnit, print);
						} else {
							paintScaleX(g, 0, regenXoffset, m_Painter.getHeight()-2*BORDER, w, 1.0, color, mmUnit, print);
						}
						// Vertical
						double yv = m_Height * m_PixelSize_mm;
						if (regenYoffset < 0) {
							yv += (regenYoffset / mmUnit);
							yValPos = (int)(yv + 0.5);
							firstTick = (int)((yv - yValPos)*10.0);
							paintScaleY(g, yValPos, BORDER, firstTick, m_Painter.getHeight()-2*BORDER, 1.0, color, mmUnit, print);
						} else {
							yValPos = (int)(yv + 0.5);
							paintScaleY(g, yValPos, BORDER, regenYoffset, h, 1.0, color, mmUnit, print);
						}
					}
				} else {
					// Without rulers only a left and a top border line are drawn.
					int height = m_Painter.getHeight();
					int width = m_Painter.getWidth();
					int y1 = BORDER-1;
					int y2 = height-BORDER;
					int x1 = BORDER-1;
					int x2 = width-BORDER;
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x1, y1, x2, y1);
				}
			}
		}
	}
	
	protected void calculateHUStatistics(ROI2D roi)
	{
		// The ROI's plane y includes m_MinZ, so it is subtracted before stepping along the rotated
		// height axis from the corner.
		RxVector3 corner = m_RotCorner.add(m_RotUnitWidth.scale(roi.getX()))
				.add(m_RotUnitHeight.scale(roi.getY()-m_MinZ));
		
		// Rectangles and ellipses use matching HU calls; the mean from the first call is passed to
		// the standard deviation call.
		if (roi.getType() == 7) {
			
			double[] res = m_ImageController.getRectangularHU(corner, m_RotUnitWidth, 
					m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			
			double std = m_ImageController.getRectangularHUStd(corner, m_RotUnitWidth, 
					m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
			
			roi.setStatistics(res[0], std, (int)res[1], (int)res[2]);
			
		} else if (roi.getType() == 8) {
			double[] res = m_ImageController.getEllipticalHU(corner, m_RotUnitWidth, 
					m_RotUnitHeight, roi.getWidth(), roi.getHeight());
			
			double std = m_ImageController.getEllipticalHUStd(corner, m_RotUnitWidth, 
					m_RotUnitHeight, roi.getWidth(), roi.getHeight(), res[0]);
			
			roi.setStatistics(res[0], std, (int)res[1], (int)res[2]);
		}
	}

	@Override
	public BufferedImage getImage(boolean wysiwyg) 
	{
		// A WYSIWYG or centric export composes a panel-sized image with the current offsets and
		// all decorations. An exception returns whatever was drawn, or null if allocation failed.
		if (wysiwyg || m_ImplantCentricMode) {
			BufferedImage bi = null;
			try {
				bi = new BufferedImage(m_Painter.getWidth(), m_Painter.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = bi.createGraphics();
				g2d.drawImage(m_Image, m_Xoffset, m_Yoffset, null);

				Graphics2D g2 = bi.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				paintScale(g2, m_ScaleFactor, BORDER, false, true);
				paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
				paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
				if (!m_ImplantCentricMode) {
					paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*0.5), true, true);
				}
			} catch (Exception e) {
			}
			return bi;
		} else {
			// Clearing m_LastImage makes getSliceAsBufferedImage allocate a fresh buffer at plane
			// resolution.
			m_LastImage = null;
			return getSliceAsBufferedImage(true, false, false);
		}
	}

	@Override
	public BufferedImage getImage16(boolean wysiwyg) 
	{
		if (wysiwyg || m_ImplantCentricMode) {
			// The greyscale base with its scale is cached until flushScaleCopyCache runs; cursors
			// and overlays are added to a new copy on each call, so the cache stays undecorated.
			if (m_GrayScaleCopy == null) {
				m_GrayScaleCopy = ImageTools.createGrayscaleImage(m_Painter.getWidth(), 
						m_Painter.getHeight(), 12);
				int imagew = m_Image.getWidth();
				int imageh = m_Image.getHeight();
				int imagews = (int)(imagew*m_ScaleFactor);
				int imagehs = (int)(imageh*m_ScaleFactor);
				Graphics2D gd2 = m_GrayScaleCopy.createGraphics();
				// smoother image:
				gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				
				// The 12-bit slice is drawn scaled to the size of the displayed image at the
				// current offsets.
				BufferedImage image16 = getSliceAsBufferedImage(true, true, false);
				gd2.drawImage(image16, m_Xoffset, m_Yoffset, m_Image.getWidth(), m_Image.getHeight(), null);
				
				paintScale(gd2, m_ScaleFactor, BORDER, false, false);
				gd2.dispose();
			}
			BufferedImage bi = ImageTools.createGrayscaleImage(m_GrayScaleCopy.getWidth(), 
					m_GrayScaleCopy.getHeight(), 12);
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(m_GrayScaleCopy, 0, 0, null);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, false, null);
			paintAccessories(g2, m_Xoffset, m_Yoffset, false, false);
			if (!m_ImplantCentricMode) {
				paintOrientationLabels(g2, 0, 0, m_Painter.getWidth(), (int)(m_Painter.getHeight()*0.5), true, true);
			}
			return bi;
		} else {
			m_LastImage = null;
			return getSliceAsBufferedImage(true, true, false);
		}
	}
	
	public BufferedImage getSliceAsBufferedImage(boolean interpolate, boolean getShorts, boolean useOldData)
	{
		// Offsets of the slab planes to sum; a single zero offset means one plane.
		RxVector3[] ov = getOffsets(interpolate);
		BufferedImage image = null;
		
		// The 12-bit output is always a new image. RGB output reuses m_LastImage when the size is
		// unchanged; otherwise a new image is made and resampling is forced.
		if (getShorts) {
			image = ImageTools.createGrayscaleImage(m_Width, m_Height, 12);
			if (AbstractSlicePanel.m_ClearBufferInt == null ||
				AbstractSlicePanel.m_ClearBufferInt.length < (m_Width * m_Height)) 
			{
				synchronized (AbstractSlicePanel.synchObj) {
					AbstractSlicePanel.m_ClearBufferInt = new int[m_Width*m_Height];
				}
			}
		} else {
			if (m_LastImage != null && m_OldWidth == m_Width && m_OldHeight == m_Height) {
				image = m_LastImage;
			} else {
				image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB);
				if (AbstractSlicePanel.m_ClearBufferInt == null ||
					AbstractSlicePanel.m_ClearBufferInt.length < (m_Width * m_Height)) 
				{
					synchronized (AbstractSlicePanel.synchObj) {
						AbstractSlicePanel.m_ClearBufferInt = new int[m_Width*m_Height];
					}
				}
				useOldData = false;
			}
		}
		m_ResultBuffer = new int[m_Width*m_Height];
	
		m_OldWidth = m_Width;
		m_OldHeight = m_Height;

		// sum slices:
		int ni = ov.length;
	    
	    // Case: we need to calculate new data
	    if (!useOldData || m_OldDataInvalid) {
	    	 
	        m_OldDataInvalid = false;
	        
	        // Each slab plane is sampled into the same buffer from a cleared start, and the sum is
	        // divided by the plane count. Values 100, 110 and 120 give 110.
	        System.arraycopy(AbstractSlicePanel.m_ClearBufferInt, 0, m_ResultBuffer, 0, m_ResultBuffer.length);
	        
	        RxVector3 corner = new RxVector3(m_RotCorner);
	        for (int j=0; j < ni; j++) {
	        	m_ImageController.getSlicePixels(m_ResultBuffer, m_Width, m_Height, 
		    		corner.add(ov[j]), m_RotUnitWidth, m_RotUnitHeight, interpolate, true);
	        	
	    		// An abort is honoured only for RGB requests; 12-bit exports always complete.
	    		if (regenAbortRequested) {
	    			if (!getShorts) {
		    			regenAbortRequested = false;
		    			return null;
	    			}
	    		}
	        	
	        }

	        // transfer the result to image
	        if (ni > 1) {
	        	for (int i=0; i < m_ResultBuffer.length; i++) {
	        		m_ResultBuffer[i] = m_ResultBuffer[i]/ni;
	        	}
	        }
	        
	        // trigger 3x3 sharpen calc:
	        m_LastSharpen = 0;
	        if (m_SharpenBuffer == null ||
	    		m_SharpenBuffer.length < m_ResultBuffer.length) {
	    		m_SharpenBuffer = new int[m_ResultBuffer.length];
	    	}
	        System.arraycopy(m_ResultBuffer, 0, m_SharpenBuffer, 0, m_ResultBuffer.length);
	    }
	    
	    int sharpen = m_CubeContainer.m_ImageController.getSharpen();
	    
	    // Sharpening is rerun only when the setting differs from the one last applied.
	    if (m_LastSharpen != sharpen) {
	    	sharpenSlice(sharpen, m_SharpenBuffer, m_ResultBuffer, m_Width, m_Height);
	    }
	    m_LastSharpen = sharpen;
	    
		// lookup:
	    int[] lookupTable = m_ImageController.getRGBLookupTable();
		int[] bts = null;
		short[] btsS = null;
		// And copy buffer to image's buffer
		if (getShorts) {
			btsS = ImageTools.getArray16(image);
			
			for (int i=0; i < btsS.length && i < m_ResultBuffer.length; i++) {
				// 12-bit values are capped at 4095; for example, 5000 is stored as 4095.
				if ((short)m_ResultBuffer[i] < 4095) {
					btsS[i] = (short)m_ResultBuffer[i];
				} else {
					btsS[i] = 4095;
				}
			}
		} else {
			bts = ImageTools.getArray24(image);
			for (int i=0; i < bts.length && i < m_ResultBuffer.length; i++) {
				int val = m_ResultBuffer[i];
				// RGB values are clamped to the lookup table range before mapping.
				if (val < 0) val = 0;
				if (val >= lookupTable.length-1) val = lookupTable.length-1;
				bts[i] = lookupTable[val];
			}
		}
		if (!getShorts) {
			m_LastImage = image;
		}
		return image;
	}
	
	private RxVector3[] getOffsets(boolean interpolate)
	{
		// Slab depth in pixels, rounded. Thickness 1.0 at 0.25 mm gives 4 planes at -2, -1, 0 and
		// 1 along the normal; 5 planes would run from -2 to 2.
		int depth = (int)(m_Thickness/m_PixelSize_mm + .5);
		
		// Without interpolation, or for a depth under 2, a single plane at the section itself is
		// used.
		if (!interpolate || depth < 2) {
			RxVector3[] t = {new RxVector3(0d,0d,0d)};
			return t;
		} 
		
		double[] k = new double[depth];
		int n = 0;
		
		// The starting plane is the middle plane,
		// so half of the planes are behind and half after.
		int min = -depth/2;
		int max = depth/2;
		if (depth % 2 == 0) {
			max = max-1;
		}
		for (int i=min; i <= max; i++) {
			k[n++] = i;
		}
		RxVector3[] t = new RxVector3[depth];
		RxVector3 x = m_RotUnitWidth;
		RxVector3 y = m_RotUnitHeight;
		// The normal is the cross product of the rotated width and height units, so the offsets
		// step perpendicular to the plane.
		RxVector3 cross = RxVector3.crossProduct(x, y);
		for (int i=0; i < t.length; i++) {
			t[i] = cross.scale(k[i]);
		}
		return t;
	}

	/**
	 * This is where slice image are regenerated from sources.
	 */
	public void regenerate(boolean interp) {
		regenerate(interp, false);
	}
	
	/**
	 * This is where slice image are regenerated from sources.
	 */
	public void regenerate(boolean interp, boolean useOldData) {

		// Full-range printing always proceeds. Otherwise, when an image exists and a run is
		// queued, running, or its result not yet used, the call only marks a queued run and
		// returns.
		if (m_FullRangePrint) {
			m_RegenerateResultsUsed = true;
		} else {
			if (m_Image != null && m_RegenerateQueued) {
				return;
			} else if (m_Image != null && m_RegenerateRunning) {
				m_RegenerateQueued = true;
				return;
			} else if (m_Image != null && !m_RegenerateResultsUsed) {
				m_RegenerateQueued = true;
				return;
			}
			m_RegenerateResultsUsed = false;
		}
		
		// store initial parameters to regeneration
		regenScaleFactor = m_ScaleFactor;
		regenSlice = m_Slice;

		regenXoffset = m_Xoffset; 
		regenYoffset = m_Yoffset; 
		
		// regenerate to own buffer, and only finally copy to image:
		final int slice = m_Slice;
		final CubeOrientation orientation = (m_Orientation instanceof CrossCubeOrientation) ? 
				new CrossCubeOrientation((CrossCubeOrientation)m_Orientation) : 
					new CubeOrientation(m_Orientation);
		final double scaleFactor = m_ScaleFactor;
		final double thickness = m_Thickness;
		final RxVector3 rotUnitWidth = new RxVector3(m_RotUnitWidth);
		final RxVector3 rotUnitHeight = new RxVector3(m_RotUnitHeight);
		final RxVector3 rotNormal = new RxVector3(m_RotNormal);

		final RxVector3[] pntVec = new RxVector3[m_PntVec.length];
		{
			int p = 0;
			for (RxVector3 pnt : m_PntVec) {
				pntVec[p++] = new RxVector3(pnt);
			}
		}
		final RxVector3 corner = new RxVector3(m_Corner);
		final RxVector3 unitWidth = new RxVector3(m_UnitWidth);

		// Nothing is generated without volume data, with an empty plane, or with a scale outside 0
		// to 9999.
		if (!m_ImageController.imageAvailable() || m_Width <= 0 || 
			m_Height <= 0 || scaleFactor < 0 || scaleFactor > 9999) 
		{
			return;
		} 

		// Implants, nerves and surfaces are re-projected for the new slice, or for the centric
		// index in centric mode.
		if (m_PlanModel != null) {			 
			int centricindex = -1;
			if (m_ImplantCentricMode) {
				centricindex = -(int)(m_ActionController.getCentricViewAngle()*100d + 10);
			}

	        m_I2d = m_PlanModel.getCrossSecImplantProjection(m_ImplantCentricMode ? centricindex : slice, 
	        	pntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
	        m_N2d = m_PlanModel.getCrossSecNerveProjection("CC", 
	        	m_ImplantCentricMode ? centricindex : slice, corner, unitWidth, m_Width, m_Distance, MAX_NERVE_VISIBILITY);
	        m_SI2d = m_PlanModel.getCrossSecSTLImplantProjection(m_ImplantCentricMode ? centricindex : slice, 
	        	pntVec, m_MinZ, m_MaxZ, m_Width, m_Mirrored, "CC", true);
		}
		if (m_AnnotationModel != null) {
			m_Angles = m_AnnotationModel.getAngles(m_ModuleKey, slice);
			m_Lengths = m_AnnotationModel.getLengths(m_ModuleKey, slice);
			m_Texts = m_AnnotationModel.getTexts(m_ModuleKey, slice);
			m_2DROIs = m_AnnotationModel.getROIs(m_ModuleKey, slice);
		}
		// Full-range printing needs only the refreshed overlays, not a new screen image.
		if (m_FullRangePrint) {
			return;
		}
		
		final int CPUcount = Runtime.getRuntime().availableProcessors();
		
		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(CPUcount);
		}
		
		int imagew = m_Width;
		int imageh = m_Height;
		// The output is at screen resolution: plane size times scale. 160 by 200 at scale 2.5
		// gives 400 by 500.
		int imagews = (int)(imagew*scaleFactor);
		int imagehs = (int)(imageh*scaleFactor);
		int width = imagews;
		int height = imagehs;
		// Output larger than 9999 pixels in either direction is logged and skipped.
		if (width > 9999 || height > 9999) {
			RxLogWriter.LOG.debug("M_WIDTH:" + m_Width + ":M_HEIGHT:" + m_Height + ":SCALE:" + scaleFactor);
			return;
		}
		
		if (m_TImage == null || m_TImage.getWidth() != width || m_TImage.getHeight() != height) {
			m_TImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
	    if (m_StoreBuffer == null ||
	    	m_StoreBuffer.length != width * height) 
	    {
	    	 m_StoreBuffer = new int[width * height];
	    }
	    
		Vector3d uwv = new Vector3d(rotUnitWidth.x, rotUnitWidth.y, rotUnitWidth.z);
		Vector3d uhv = new Vector3d(rotUnitHeight.x, rotUnitHeight.y, rotUnitHeight.z);
		Vector3d udv = new Vector3d(rotNormal.x, rotNormal.y, rotNormal.z);
		
		// Per-screen-pixel steps: unit vectors times the direction signs, divided by the scale. At
		// scale 2, each output pixel advances half a voxel.
		RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z).scale(m_WDir).scale(1.0d/scaleFactor);
		RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z).scale(m_HDir).scale(1.0d/scaleFactor);
		RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
		RxVector3 uc = new RxVector3(m_RotCorner);
		
		double startx = uc.x;
		double starty = uc.y;
		double startz = uc.z;
		
		int[] pixels = ((DataBufferInt)m_TImage.getRaster().getDataBuffer()).getData();
				
		final int[] lookupTable = m_ImageController.getRGBLookupTable();
		// Number of samples through the slab: thickness in pixels, rounded, and at least 1.
		final double resamplingValue = thickness/m_PixelSize_mm;
		int resamplec = (int)(resamplingValue + .5);
		if (resamplec < 1) {
			resamplec = 1;
		}
		
		int sharpen = m_CubeContainer.m_ImageController.getSharpen();
		
		// A full resample runs only when some geometry or sampling value differs from the last
		// run; otherwise only sharpening and lookup are redone.
		if (resamplec != m_PrevResamplec || 
			m_WDir != m_PrevWDir || 
			m_HDir != m_PrevHDir || 
			scaleFactor != m_PrevScaleFactor || 
			m_PrevUW == null || !m_PrevUW.equals(uw) || 
			m_PrevUH == null || !m_PrevUH.equals(uh) || 
			m_PrevUD == null || !m_PrevUD.equals(ud) || 
			m_PrevUC == null || !m_PrevUC.equals(uc)) 
		{
			
			final RxVector3 fuw = uw;
			final RxVector3 fuh = uh;
			final RxVector3 fud = ud;
			final RxVector3 fuc = uc;

			final int fresamplec = resamplec;
			
			Thread regenerateThread =  new Thread(new Runnable() 
			{
				public void run()
				{
					// The parameters are recorded first, so a regenerate call made while this
					// thread runs compares against them.
					m_RegenerateRunning = true;
					m_PrevResamplec = fresamplec;
					m_PrevWDir = m_WDir;
					m_PrevHDir = m_HDir;
					m_PrevScaleFactor = scaleFactor;
					m_PrevUW = fuw;
					m_PrevUH = fuh;
					m_PrevUD = fud;
					m_PrevUC = fuc;
					
					short[][] data = m_ImageController.getVoxelCube(m_CubeId).getData();
					if (data == null) {
						return;
					}
					final int cubew = m_ImageController.getVoxelCube(m_CubeId).getSizeX();
					final int cubeh = m_ImageController.getVoxelCube(m_CubeId).getSizeY();
					m_ImageController.getVoxelCube(m_CubeId).getSizeZ();
					
					// Half the slab depth along the normal is passed to getPixels as the slab
					// offset.
					final double resampleoffx = (resamplingValue/2d)*ud.x;
					final double resampleoffy = (resamplingValue/2d)*ud.y;
					final double resampleoffz = (resamplingValue/2d)*ud.z;
					final double udx = ud.x;
					final double udy = ud.y;
					final double udz = ud.z;
					final double uwx = uw.x;
					final double uwy = uw.y;
					final double uwz = uw.z;
					final double uhx = uh.x;
					final double uhy = uh.y;
					final double uhz = uh.z;

					// use max sized painter canvas:
					final int pw = m_Painter.getWidth();
					final int ph = m_Painter.getHeight();
					// based on this, calc minimal resample:
					final int xoff = regenXoffset;
					final int yoff = regenYoffset;
					final int firstx_visible = -xoff;
					final int firsty_visible = -yoff;
					// start with max range
					final int lastx_visible = firstx_visible + pw;
					final int lasty_visible = firsty_visible + ph;

					Future<?>[] wait_here = new Future<?>[CPUcount];
					
					// Rows are split into one band per processor, and the last band takes the
					// remainder. For 500 rows on 8 processors, bands hold 62 rows and the last
					// runs from 434 to 500.
					int ystep = height/CPUcount;
					for (int j=0; j < CPUcount; j++) {

						final int ystart = j*ystep;
						final int ystop = (j == CPUcount-1) ? height :  (j+1)*ystep; 
						
						// starting point is corner
						final double fstartx = startx+ystart*uhx;
						final double fstarty = starty+ystart*uhy;
						final double fstartz = startz+ystart*uhz;
						
						Runnable exec = new Runnable()
						{
							@Override
							public void run()
							{
								try {
									AbstractSlicePanel.getPixels(fstartx, fstarty, fstartz, ystart, ystop, width, 
										fresamplec, resampleoffx, resampleoffy, resampleoffz, udx, udy, udz, 
										uwx, uwy, uwz, uhx, uhy, uhz, cubew, cubeh, data, firstx_visible, 
										lastx_visible, firsty_visible, lasty_visible, m_StoreBuffer);
								} catch (Exception ex) {
									RxLogWriter.LOG.error(ex);
								}
							}
						};
						wait_here[j] = m_ThreadPool.submit(exec);
					}
					// Waits for every band before lookup; exceptions from workers are ignored
					// here.
					for (int j=0; j < CPUcount; j++) {
						try {
							wait_here[j].get();
						} catch (Exception e) {}
					}
					
					// Sharpening writes to a separate buffer, so m_StoreBuffer keeps the raw
					// samples for later lookups.
					if (sharpen != 0) {
						if (m_SharpenBuffer == null || 
								m_SharpenBuffer.length < m_StoreBuffer.length) {
							m_SharpenBuffer = new int[m_StoreBuffer.length];
						}
						m_LastSharpen = sharpen;
						AbstractSlicePanel.sharpenSlice(sharpen, m_StoreBuffer, m_SharpenBuffer, width, height, 
							scaleFactor);
						AbstractSlicePanel.doLookUp(CPUcount, width, height, pixels, m_SharpenBuffer, lookupTable);
					} else {
						AbstractSlicePanel.doLookUp(CPUcount, width, height, pixels, m_StoreBuffer, lookupTable);
					}
					
					m_SubImageXOff = 0;
					m_SubImageYOff = 0;
					m_SubImageWidth = m_TImage.getWidth();
					m_SubImageHeight = m_TImage.getHeight();
					
					// need to do this before assigning image to m_Image
					flushScaleCopyCache();
					
					// The image is published before the repaint; the running flag is cleared last.
					m_Image = m_TImage;
					m_LastImage = m_TImage;
					m_ResetScaleCopy = true;
					m_HQImage = true;
					
					m_Painter.repaint();
					m_RegenerateRunning = false;
				}
			});
			regenerateThread.start();
		} else {
			
			// same parameters as before, only redo sharpen and lookup
			RxLogWriter.LOG.debug("SEC SYKE!");
			int[] source_data = m_StoreBuffer;
			if (sharpen != 0) {
				// Sharpening is redone only when the setting changed; otherwise the earlier
				// sharpened buffer is reused.
				if (m_LastSharpen != sharpen) {
					if (m_SharpenBuffer == null || m_SharpenBuffer.length < m_StoreBuffer.length) {
						m_SharpenBuffer = new int[m_StoreBuffer.length];
					}
					m_LastSharpen = sharpen;
					sharpenSlice(sharpen, m_StoreBuffer, m_SharpenBuffer, width, height, m_ScaleFactor);
				}
				source_data = m_SharpenBuffer;
			}
			doLookUp(CPUcount, width, height, pixels, source_data, lookupTable);
			
			m_SubImageXOff = 0;
			m_SubImageYOff = 0;
			m_SubImageWidth = m_TImage.getWidth();
			m_SubImageHeight = m_TImage.getHeight();
			
			// need to do this before assigning image to m_Image
			flushScaleCopyCache();

			m_Image = m_TImage;
			m_LastImage = m_TImage;
			m_ResetScaleCopy = true;
			m_HQImage = true;
			m_Painter.repaint();
		} 
	}

	/**
	 * Converts mouse coordinates to 3D coordinates according the edit plane.
	 * @param pnt 2D point at screen.
	 * @return 3D  point in user coordinate.
	 */
	private Point3d convertTo3D(Point pnt)
	{
		// Uses the unrotated corner plus x unit-widths for x and y, and the plane y, which already
		// includes m_MinZ, as z. No rotation is applied.
		Point3d ctrlPnt = new Point3d();
		RxVector3 v = new RxVector3(m_Corner);
		v = v.add(m_UnitWidth.scale(pnt.x));
		ctrlPnt.x = v.x;
		ctrlPnt.y = v.y;
		ctrlPnt.z = pnt.y;
		return ctrlPnt;
	}
	
	/**
	 * Not implemented, always returns null.
	 * @param pnt 3D point in edit plane.
	 * @return null.
	 */
	private Point convertTo2D(Point3d pnt)
	{
		return null;
	}
	
	/**
	 * Draws all implants stored to implant model to current slice.
	 * @param print
	 */
	public void paintImplants(boolean print, boolean color) 
	{
		// now paint implants
		if (m_I2d != null) {
			for (int i=0; i < m_I2d.size(); i++) {
				Implant2D implant = m_I2d.get(i);
				// Hidden implants are skipped; visible ones draw into the overlay image between
				// m_MinZ and m_MaxZ.
				if (implant.isVisible()) {
					implant.drawOnImage(m_PlanImage, print, color, regenScaleFactor, m_MinZ, m_MaxZ, true);
				}
			}
		}
	}
	
	/**
	 * Draws all 3D surface overlays to current slice.
	 * @param print
	 */
	public void paintSurfaceOverlays(boolean print, boolean color) 
	{
		// now paint surface overlays
		if (m_SI2d != null) {
			for (int i=0; i < m_SI2d.size(); i++) {
				Implant2D implant = m_SI2d.get(i);
				// Surface overlays draw like implants but pass false as the last drawing flag.
				if (implant.isVisible()) {
					implant.drawOnImage(m_PlanImage, print, color, regenScaleFactor, m_MinZ, m_MaxZ, false);
				}
			}
		}
	}


	/**
	 * @return Slice distance in millimeters.
	 */
	public double getDistance() 
	{
        // Converts the pixel spacing back to millimetres.
        return m_Distance*m_PixelSize_mm;
	}

	/**
	 * Gets plan range in millimeters.
	 * @return Range in millimeters.
	 */
	public double getFullRangeInMM()
	{
	    // Section count times pixel size: 300 sections at 0.2 mm give 60 mm.
	    return m_RotSections.size()*m_PixelSize_mm;
	}
	/**
	 * Drops the cached scaled copies.
	 */
	protected void flushScaleCopyCache()
	{
		m_ScaleCopy = null;
		m_GrayScaleCopy = null;
	}
	
	/**
	 * @param pnt
	 * @return True, if point is inside image area, false otherwise.
	 */
	protected boolean pointInsideImage(Point pnt)
	{
		// The valid y range is m_MinZ up to m_MinZ plus m_Height, exclusive. With m_MinZ 50 and
		// height 200, rows 50 to 249 pass.
		if (pnt.x < 0 || pnt.x >= m_Width || 
            pnt.y < m_MinZ || pnt.y >= m_Height+m_MinZ) 
		{
            return false;
		}
        return true;
	}
	
	protected boolean pointInsideImage(double x, double y) {
		// Same bounds test as the Point version, for fractional coordinates.
		if (x < 0 || x >= m_Width || 
            y < m_MinZ || y >= m_Height+m_MinZ) 
		{
            return false;
		}
        return true;
	}
}
