/*
 * Displays one dental image, or an empty template slot, on a Swing parent component. It keeps a
 * zoom factor and an offset (the screen position of the scaled image's top-left corner), builds a
 * bilinearly scaled copy of the decoded image, optionally pseudo-coloured, and paints it with
 * annotations, measurements, implant overlays and text labels. Mouse handlers drive new
 * annotations through startAnnotation, then dragAnnotation or addVertex, then finishAnnotation;
 * each converts screen points to image pixels by subtracting the offset and dividing by the zoom.
 * Zoom, scroll and resize calls end in calcMinScrollPos and checkOffset, which clamp the offset
 * and notify offset listeners. Zoom changes drop the cached images, so the next paintImage
 * rebuilds them through makeScaledImage.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import cyrerex.RomexisLookAndFeel;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.IOffsetListener;
import sellemex.res.img.RxLibImg;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.RullerShape;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.TemplateImage;

import solmetra.types.CPatient;

/**
 * The class holds no Swing component of its own. The parent set through setParent supplies the
 * view bounds and the screen-coordinate conversions, and paintImage draws into whatever Graphics2D
 * the caller passes in.
 */
public class ImageView 
{
	// ------------------------------------------------------------------------------------------
	// public static fields
	// ------------------------------------------------------------------------------------------
	/** flag for "ZOOM_IN" function call */
	static public final int TYPE_ZOOM_IN = 1;
	/** flag for "ZOOM_OUT" function call */
	static public final int TYPE_ZOOM_OUT = 2;
	/** flag for "ZOOM_ACTUAL" function call */
	static public final int TYPE_ZOOM_ACTUAL = 3;
	/** flag for "ZOOM_FIT_WIDTH" function call */
	static public final int TYPE_ZOOM_FIT_WIDTH = 4;
	// ------------------------------------------------------------------------------------------
	// public fields
	// ------------------------------------------------------------------------------------------
	// font used for painting the small texts placed over an image
	public static Font m_IntraNavigatorPanelFont;
	/**
	 * Used only for the "Crop Region" caption that paintAnnotation writes above type 51
	 * annotations.
	 */
	public Font m_PrintCropFont = new Font("default", Font.PLAIN, 12);
	// ------------------------------------------------------------------------------------------
	// private static final fields
	// ------------------------------------------------------------------------------------------
	private static final Color COLOR_SELECTION = new Color(196, 207, 230);
	/**
	 * Static and not final, so it is shared by every view. paintImage switches it to the selection
	 * colour while it draws the date and evaluation labels of a selected image, then sets it back
	 * to white, which is also its initial value.
	 */
	private static Color COLOR_TEXT_BG = new Color(255, 255, 255);
	private static final Color COLOR_TEXT = new Color(20, 20, 20);
	// ------------------------------------------------------------------------------------------
	// private static fields
	// ------------------------------------------------------------------------------------------
	// Annotation font
	private static Font m_AnnotationFont;
	// Measurement font
	private static Font m_MeasurementFont;
	// fonts initialized flag
	private static boolean m_FontsInitialized = false;
	// ------------------------------------------------------------------------------------------
	// private fields
	// ------------------------------------------------------------------------------------------
	// reference to the assigned CTemplateImage object
	private CTemplateImage m_CTemplateImage;
	// reference to the assigned CDecodedImage object
	private CDecodedImage m_CDImage;
	// scaled image
	private BufferedImage m_ScaledImage;
	// temporary blurred image
	private BufferedImage m_BlurredImage;
	// Screen image
	protected BufferedImage m_ScreenImage;
	// image painted flag
	public boolean m_ImagePainted;
	// temporary (new) CAnnotaion object
	private CAnnotation m_NewAnnotation;
	// Implant Shape that follows mouse
	private RectangularShape m_ImplantShape;
	// vector of ImplantShape2D objects currently connected to the ImageView
	private Vector<ImplantShape2D> m_Implants = new Vector<ImplantShape2D>();
	// Temporary Implant 2D view image 
	private BufferedImage m_PlanImage;
	// scaling factors array
	private static final double[] ZOOM_FACTORS = 
	{
		5, 4.95, 4.9, 4.85, 4.8, 4.75, 4.7, 4.65, 4.6, 4.55, 4.5, 4.45, 4.4, 4.35, 4.3, 4.25, 4.2, 4.15, 4.1, 4.05,
		4, 3.95, 3.9, 3.85, 3.8, 3.75, 3.7, 3.65, 3.6, 3.55, 3.5, 3.45, 3.4, 3.35, 3.3, 3.25, 3.2, 3.15, 3.1, 3.05,
		3, 2.95, 2.9, 2.85, 2.8, 2.75, 2.7, 2.65, 2.6, 2.55, 2.5, 2.45, 2.4, 2.35, 2.3, 2.25, 2.2, 2.15, 2.1, 2.05,
		2, 1.95, 1.9, 1.85, 1.8, 1.75, 1.7, 1.65, 1.6, 1.55, 1.5, 1.45, 1.4, 1.35, 1.3, 1.25, 1.2, 1.15, 1.1, 1.05,
		1, 0.975, 0.95, 0.925, 0.9, 0.875, 0.85, 0.825, 0.8, 0.775, 0.75, 0.725, 0.7, 0.675, 0.65, 0.625, 0.6, 0.575, 0.55, 0.525,
		0.5, 0.475, 0.45, 0.425, 0.4, 0.375, 0.35, 0.325, 0.3, 0.275, 0.25, 0.225, 0.2, 0.175, 0.15, 0.125, 0.1, 0.075, 0.05, 0.025
	};
	// main scale factor (overall zoom factor)
	private double m_ZoomFactor = 1.0;
	// zoom-to-fit mode flags
	private boolean m_ZoomToFit;
	/**
	 * Only one fit mode is meant to be on at a time: zoomToFit and zoomToFitWidth each clear the
	 * other, and every explicit zoom clears both. While a mode is set, makeScaledImage recomputes
	 * m_ZoomFactor on each rebuild, so the zoom follows the view size.
	 */
	private boolean m_ZoomToFitWidth;
	// flags for showing annotations and measurements
	private boolean m_ShowAnnotations = true;
	/**
	 * paintAnnotation and paintTextAnnotation use these flags to skip whole categories. paintImage
	 * skips the annotation and implant pass only when both flags are false.
	 */
	private boolean m_ShowMeasurements = true;
	// flags
	private boolean m_PaintSelection;
	/**
	 * When set, paintImage draws the capture date with the evaluation text below it. Otherwise
	 * only the evaluation text of a template image is drawn.
	 */
	private boolean m_PaintImageDate;
	/**
	 * Printing suppresses the date, evaluation and layer-count labels. It also keeps antialiasing
	 * on after paintAnnotations, and it selects the plain single-stroke colouring instead of the
	 * selection halo.
	 */
	private boolean m_IsPrinting;
	private boolean m_IsBW;
	/**
	 * Export mode hides type 9 annotations and, like printing, makes text annotations use the
	 * fonts loaded by initFonts.
	 */
	private boolean m_IsInExportMode = false;
	/**
	 * When on, the annotation pass shows only type 51 annotations. When off, exactly those are
	 * hidden.
	 */
	private boolean m_ShowPrintCrop = false;
	private final AffineTransform m_AtxScale = new AffineTransform();	// is unused
	private final AffineTransform m_AtxTrans = new AffineTransform();	// used to paint the image with m_Offset.x/.y offsets in paintImage()
	/**
	 * Screen position of the scaled image's top-left corner in parent coordinates. It is negative
	 * after scrolling past the left or top edge. getOffset hands out copies, so callers must use
	 * setOffset or scroll to change it.
	 */
	private final Point m_Offset = new Point(0, 0);
	/**
	 * Per axis, view size minus zoomed image size. A negative value means the image is larger than
	 * the view on that axis, which is what startScroll tests.
	 */
	private final Point m_ScrollMin = new Point(0, 0);
	/**
	 * Copy of the parent's bounds, refreshed by setParent, checkBounds, getImageScale and
	 * paintImage. Only width and height are used for layout. getViewSize returns this same object,
	 * so callers see later refreshes.
	 */
	private final Rectangle m_Bounds = new Rectangle(0, 0, 100, 100);
	
	// reference to the parent component object
	private JComponent m_ParentComponent;
	// for repaint mechanism
	private Point m_LastPointOptimizeContrast = null;
	// alignment of image applied by TemplateImage argument
	private int m_AlignmentX;
	/**
	 * Alignment codes: 1 puts the image at the left or top, 2 at the right or bottom, and any
	 * other value centres it. makeScaledImage and paintTemplateImage both read them this way.
	 */
	private int m_AlignmentY;
	// for placed implants
	private int m_ROIcounter = -1;
	// indicate if the image size must be re-calculated
	private boolean m_ForceScaleRecalculation = false;
	// indicate if an implant is clicked
	private ImplantShape2D m_AttachedImplant = null;
	// debug mode definition
	private static final boolean DEBUG = false;
	// --------------------------------------------------------------------------------------------------
	// constructor / prepare
	// --------------------------------------------------------------------------------------------------
	// constructor
	public ImageView(CDecodedImage cdimage)
	{
		// Goes through setViewImage, so a null image is accepted and simply leaves the view empty.
		this.setViewImage(cdimage);
	}
	// constructor
	public ImageView(CTemplateImage ctimage)
	{
		// The template's topmost study image, when it has one, supplies the decoded image, so a
		// slot that already holds an exposure paints the image directly. The alignment always
		// comes from the template.
		m_CTemplateImage = ctimage;
		CStudyImage cstudyImage = ctimage.getTopmostStudyImage();
		if (cstudyImage != null)
			m_CDImage = cstudyImage.getCDecodedImage();
		m_AlignmentX = m_CTemplateImage.getTemplateImage().getAlignmentX();
		m_AlignmentY = m_CTemplateImage.getTemplateImage().getAlignmentY();
	}
	// prepare the ImageView object with a decoded Image
	public void setViewImage(CDecodedImage cdimage)
	{
		// dump this image closing event
		if ((m_CDImage != null) && (cdimage == null))
			RxLogWriter.LOG.debug("ImageView:setViewImage:detaching image from view:" + m_CDImage.getImageID());
		// assign image
		m_CDImage = cdimage;
		// un-prepare some fields
		m_ScaledImage = null;
		// Dropping both cached images forces paintImage to rebuild them through makeScaledImage
		// for the new image at the current zoom.
		m_ScreenImage = null;
		m_ImagePainted = false;
		// fall back to the topmost study image of the template
		if ((m_CTemplateImage != null) && (cdimage == null) && (m_CTemplateImage.getCStudyImages().size() > 1))
			this.getTopmostImage();
		// un-select previously selected annotations
		if (m_CDImage != null)
			deselectAnnotations();
	}
	// return the assigned native CTemplateImage object
	public CTemplateImage getCTemplateImage()
	{
		return m_CTemplateImage;
		// -----------------------------------------------------------
	}
	// return the assigned decoded CDecodedImage object
	public CDecodedImage getViewImage()
	{
		return m_CDImage;
		// -----------------------------------------------------------
	}
	// return the scaled display image
	public BufferedImage getDisplayImage()
	{
		boolean readOnly = false;
		
		// If the scaled image is the decoded original itself (setScaledImage can store any buffer
		// there), it is dropped. makeScaledImage then allocates its own buffer instead of scaling
		// into the original.
		if ((m_CDImage != null) && (m_ScaledImage == m_CDImage.getOrigImage()))
			m_ScaledImage = null;
		
		if (m_ScaledImage == null)
			this.makeScaledImage(readOnly);
		
		return m_ScaledImage;
	}
	// return the rectangle of the screen image 
	public Rectangle getScreenImageSize()
	{
		// Before the first paint there is no screen image, so the size is predicted from the
		// display image and the zoom, rounded to the nearest pixel. A 1000 x 800 image at zoom 0.5
		// gives 500 x 400. An empty rectangle means there is no image.
		if (m_ScreenImage != null)
			return new Rectangle(m_Offset.x, m_Offset.y, m_ScreenImage.getWidth(), m_ScreenImage.getHeight());
		else {
			if (m_CDImage != null) {
				BufferedImage image = m_CDImage.getDisplayImage(true);
				if(image != null) {
					int width = (int) (image.getWidth()*m_ZoomFactor+0.5);
					int height = (int) (image.getHeight()*m_ZoomFactor+0.5);
					return new Rectangle(m_Offset.x, m_Offset.y, width, height);
				}
			}
		}
		return new Rectangle();
	}
	// return the screen image
	public BufferedImage getScreenImage()
	{
		return m_ScreenImage;
	}
	// temporary blurred Image
	public BufferedImage getBlurredImage()
	{
		return m_BlurredImage;
	}
	// sets temporary blurred image
	public void setBlurredImage(BufferedImage blurredImage)
	{
		m_BlurredImage = blurredImage;
	}
	// return CImage object of the assigned CDecodedImage object
	public CImage getCImage()
	{
		CImage cimage = null;
		if (m_CDImage != null)
			cimage = m_CDImage.getCImage();
		return cimage;
		// -----------------------------------------------------------
	}
	// return the flag if the image is mirrored
	public boolean isMirrored()
	{
		boolean mirrored = false;
		CImage cimage = getCImage();
		if (cimage != null)
			mirrored = cimage.isMirrored();
		return mirrored;
		// -----------------------------------------------------------
	}
	// return the zoom Factor
	public double getZoomFactor() 
	{
		return m_ZoomFactor;
		// -----------------------------------------------------------
	}
	// set the zoom Factor
	public void setZoomFactor(double zf)
	{
		m_ZoomFactor = zf;
		// -----------------------------------------------------------
	}
	// return the image offset on the painted screen
	public Point getOffset()
	{
		return new Point(m_Offset.x, m_Offset.y);
		// -----------------------------------------------------------
	}
	// return the image horizontal alignment on the screen
	public int getAlignmentX()
	{
		return m_AlignmentX;
		// -----------------------------------------------------------
	}
	// return the image vertical alignment on the screen
	public int getAlignmentY()
	{
		return m_AlignmentY;
		// -----------------------------------------------------------
	}
	// set the image horizontal alignment on the painted screen
	public void setAlignmentX(int alignment)
	{
		m_AlignmentX = alignment;
		// -----------------------------------------------------------
	}
	// set the image vertical alignment on the painted screen
	public void setAlignmentY(int alignment)
	{
		m_AlignmentY = alignment;
		// -----------------------------------------------------------
	}
	// return the viewed image title to display
	public String getImageTitle()
	{
		if (m_CDImage == null)
			return null;
		// Assumes the decoded image carries a CImage. The read-only marker is appended to the date
		// text.
		String title = m_CDImage.getImageDateTime();
		// mark read only images
		if (m_CDImage.getCImage().isReadOnly())
			title += "  (" + RxText.L_READ_ONLY + ") ";
		return title;
		// -----------------------------------------------------------
	}
	// return the image evaluation text
	public String getImageEval()
	{
		if (m_CDImage == null)
			return null;
    String evaluation = m_CDImage.getEvaluationText();
		return evaluation;
		// -----------------------------------------------------------
	}
	// return the image comment text
	public String getImageComment()
	{
		if (m_CDImage == null)
			return null;
    String comment = this.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		return comment;
		// -----------------------------------------------------------
	}
	// return the image width
	public int getImageWidth()
	{
		// Starts at 1 rather than 0, so the divisions in getImageScale and zoom stay finite when
		// neither a decoded image nor a template is attached. The decoded image takes precedence
		// over the template size.
		int width = 1;
		if ((m_CDImage != null) && (m_CDImage.getImage() != null))
			width = m_CDImage.getImage().getWidth();
		// there is a TemplateImage exists as well
		else if (m_CTemplateImage != null)
			width = m_CTemplateImage.getWidth();
		return width;
		// -----------------------------------------------------------
	}
	// return the image height
	public int getImageHeight()
	{
		int height = 1;
		if ((m_CDImage != null) && (m_CDImage.getImage() != null))
			height = m_CDImage.getImage().getHeight();
		// there is a TemplateImage exists as well
		else if (m_CTemplateImage != null)
			height = m_CTemplateImage.getHeight();
		return height;
		// -----------------------------------------------------------
	}
	// return the image scale
	public double getImageScale() 
	{
		// Fit factor for showing the whole image in the parent: the smaller of the two axis
		// ratios. A 1600 x 900 image in an 800 x 600 parent gives min(0.5, 0.667) = 0.5. Without a
		// parent it returns 1.0. m_Bounds is refreshed as a side effect.
		double scale = 1.0;
		double width = getImageWidth();
		double height = getImageHeight();
		if (m_ParentComponent != null)
		{
			m_ParentComponent.getBounds(m_Bounds);
			
			double scaleX = m_Bounds.width / width;
			double scaleY = m_Bounds.height / height;
			
			scale = Math.min(scaleX, scaleY);
		}
		return scale;
		// -----------------------------------------------------------
	}
	// return the viewed image size as Rectangle object
	public Rectangle getViewSize() 
	{
		return m_Bounds;
		// -----------------------------------------------------------
	}
	// set the image view size externally
	public void setViewSize(int width, int height)
	{
		// Only width and height change. The cached annotation shapes are cleared so that they are
		// rebuilt on the next paint.
		m_Bounds.width = width;
		m_Bounds.height = height;
		resetAnnotationShapes();
		// -----------------------------------------------------------
	}
	// 
	public void setForceScaleRecalculation()
	{
		// Makes the next setImageScale call take effect even when the requested scale equals the
		// current one.
		m_ForceScaleRecalculation = true;
	}
	// 
	public void setImageScale(double scale) 
	{
		// for thumbnail images we don't implement the scale change
		if ((m_CDImage != null) && (m_CDImage.getCImage().isThumbnail()))
			return;
		
		// The 0.0001 tolerance ignores rounding noise. resized(true) runs before the new factor is
		// stored: it drops the cached images and resets the offset to 0, so makeScaledImage
		// re-aligns the image at the new scale. Both fit modes are turned off because the scale is
		// now explicit.
		if (m_ForceScaleRecalculation || Math.abs(scale - m_ZoomFactor) > 0.0001)
		{
			boolean forceReset = true;
			resized(forceReset);
			m_ZoomFactor = scale;
			m_ZoomToFit = false;
			m_ZoomToFitWidth = false;
			
			m_ForceScaleRecalculation = false;
		}
		// -----------------------------------------------------------
	}
	
	public void dumpPosition()
	{
	}
	 
	/**
	 * Writes diagnostic positions to the debug log: parent size, image size, zoom, and the
	 * screen-image rectangle in parent coordinates and converted to screen coordinates through the
	 * parent component.
	 */
	public void dumpPosition2() {
		Point p = getOffset();
		Point p2 = getOffset();
		SwingUtilities.convertPointToScreen(p2, getParent());

		getScreenImageSize();
		Rectangle r2 = getScreenImageSize();
		Point p11 = new Point((int)r2.getLocation().getX(), (int)r2.getLocation().getY() );
		Point p22 = new Point((int)r2.getMaxX(), (int)r2.getMaxY());		
		SwingUtilities.convertPointToScreen(p11, getParent());
		SwingUtilities.convertPointToScreen(p22, getParent());
 		
		Point p3 = new Point((int)r2.getLocation().getX(), (int)r2.getLocation().getY() );
		Point p4 = new Point((int)r2.getMaxX(), (int)r2.getMaxY());		
		SwingUtilities.convertPointToScreen(p3, getParent());
		SwingUtilities.convertPointToScreen(p4, getParent());

		System.out.format("ImageView::dumpPosition2");
		RxLogWriter.LOG.debug("ImgControll size: w:" + getParent().getWidth() + ", h:" + getParent().getHeight());
		RxLogWriter.LOG.debug(" view imagesize: w:" + getImageWidth() + ", h:" + getImageHeight());
		RxLogWriter.LOG.debug(" offset        : " + p.x + "," + p.y + " screenImage: (" + p11.x + "," + p11.y + ") (" + p22.x + "," + p22.y + ")");
		RxLogWriter.LOG.debug(" offset screeen: " + p2.x + "," + p2.y + " screenImage: (" + p3.x + "," + p3.y + ") (" + p4.x + "," + p4.y + ")");
		RxLogWriter.LOG.debug(" ZoomFactor     : " + getZoomFactor());
	}
	// return the zoom-to-fit flag
	public boolean getZoomToFit()
	{
		return m_ZoomToFit;
		// -----------------------------------------------------------
	}
	// return the zoom-to-fit-width flag
	public boolean getZoomToFitWidth() 
	{
		return m_ZoomToFitWidth;
		// -----------------------------------------------------------
	}
	// set the zoom to fit feature for the current image view
	public void setZoomToFit(boolean value) 
	{
		m_ZoomToFit = value;
		// -----------------------------------------------------------
	}
	// set the zoom to fit width feature for the current image view
	public void setZoomToFitWidth(boolean value) 
	{
		m_ZoomToFitWidth = value;
		// -----------------------------------------------------------
	}
	// 
	public int getImageType()
	{
		// Returns 0 when nothing is attached. The decoded image's type wins over the template's.
		int type = 0;
		// get the type of the existing decoded image
		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		// decoded image is not exists, get the exist templateImage type
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getImageType();
		return type;
		// -----------------------------------------------------------
	}
	// 
	public boolean isRGBImage()
	{
    // Three bands means RGB and four means RGB with alpha. Single-band grey images return false,
    // as does a view without an image.
    if ((m_CDImage != null) && ((m_CDImage.getNumBands() == 3) || (m_CDImage.getNumBands() == 4)))
      return true;
		return false;
		// -----------------------------------------------------------
	}
	// 
	public double getImageWeightX(LinkedList<CDecodedImage> images) 
	{
		// Relative horizontal weight by image type. The type codes are the same as in getLabel: 1
		// panoramic, 2 cephalometric, 4 photo, 5 CBCT. Every other code takes the intraoral
		// branch, and a view without any image gets 1.0.
		int type = 0;
		// try to determine image weight by the CDecodedImage of this object
		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		// try to determine image weight by the TemplateImage of this object
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getTemplateImage().getImageType();
		// image type is still UNDEFINED
		else
			return 1.0;
		double weight = 1.0;
		// imagetype is Panoramic
		if (type == 1)
		{
			// A panoramic image starts at weight 4. When smart-pan slices are in the list, the
			// weight becomes 4 times this image's width over the narrowest slice: 3000 against
			// 1000 gives 12. Otherwise a widest-slot flag of 1 triples it to 12. Template-only
			// slots keep 4.
			weight = 4;
			// do not operate with already attached images
			if (m_CDImage != null)
			{
				// look for smartslice mode, find min width
				boolean hassmartslices = false;
				int minwidth = 0;
				if (images != null)
				{	      
					// Only panoramic images whose smart-pan slice attribute is 0 or more count.
					// The width attribute is preferred, and the pixel width is used when the
					// attribute is 0 or negative.
					for (CDecodedImage cdi : images)
					{
						if ((cdi.getCImage().getIntAttrib(CImage.AT_SMARTPAN_SLICE) >= 0) && (cdi.getImageType() == 1))
						{
							int width = cdi.getCImage().getIntAttrib(CImage.AT_WIDTH);
							if (width <= 0)
								width = cdi.getWidth();
							
							hassmartslices = true;
							if ((width < minwidth) || (minwidth == 0))
								minwidth = width;
						}
					}
				}
				// smart slices are present
				if (hassmartslices)
				{
					int width = m_CDImage.getCImage().getIntAttrib(CImage.AT_WIDTH);
					if (width <= 0)
						width = m_CDImage.getWidth();
					weight = 4.0 * width / minwidth;
				}
				// long slice mode is set
				else if (m_CDImage.getCImage().getIntAttrib(CImage.AT_SMARTPAN_WIDEST_SLOT) == 1)
					weight = weight * 3;
			}
		}
		// imagetype is Cephalometric or CBCT
		else if ((type == 2) || (type == 5))
      weight = 3.0;
		// imagetype is Photo
		else if (type == 4)
      weight = 2.0;
		// imagetype is Intra
		else
		{
			// Landscape intraoral images get 2.0 and portrait or square ones 1.4. getImageWeightY
			// mirrors this, so the long side of the image gets the larger weight.
			double width = getImageWidth();
			double height = getImageHeight();
			if (width > height)
        weight = 2.0;
			else 
        weight = 1.4;
			
		}
		return weight;
		// -----------------------------------------------------------
	}
	// 
	public double getImageWeightY(LinkedList<CDecodedImage> images) 
	{
		// Vertical counterpart of getImageWeightX. Panoramic, cephalometric and CBCT images all
		// get 3 and photos 2. Intraoral images get 2 when taller than wide, else 1.4. The image
		// list parameter is not consulted.
		double weight=1.0;
		int type = 0;
		// get image type from the Decoded image object
		if (m_CDImage != null)
			type = m_CDImage.getImageType();
		// get image type from the TemplateImage object
		else if (m_CTemplateImage != null)
			type = m_CTemplateImage.getTemplateImage().getImageType();
		// image type is still UNDEFINED
		else
			return 1.0;
		// image is type is Panoramic
		if (type == 1)
			weight = 3.0;
		// image is type is Cephalometric or CBCT
		else if ((type == 2) || (type == 5))
      weight = 3.0;
		// image is type is Photo
		else if (type == 4)
			weight = 2.0;
		// imagetype is Intra
		else
		{
			double width = getImageWidth();
			double height = getImageHeight();
			
			if (height > width)
        weight = 2.0;
			else
        weight = 1.4;
		}
		return weight;
		// -----------------------------------------------------------
	}
	// return the parent of the assigned view component
	public JComponent getParent()
	{
		return m_ParentComponent;
		// -----------------------------------------------------------
	}
	// set the parent of the assigned view component
	public void setParent(JComponent parent) 
	{
		// The bounds are copied at once, so layout calls made before the first paint already see
		// the parent's size.
		m_ParentComponent = parent;
		if (m_ParentComponent != null)
			m_ParentComponent.getBounds(m_Bounds);
	}
	// return the flag is the annotaions should be painted or not
	public boolean getShowAnnotationsMode()
	{
		return m_ShowAnnotations;
		// -----------------------------------------------------------
	}
	// set the flag is the annotaions should be painted or not
	public void setShowAnnotationsMode(boolean mode)
	{
		m_ShowAnnotations = mode;
		// -----------------------------------------------------------
	}
  // return the flag is the measurements should be painted or not
	public boolean getShowMeasurementsMode()
	{
		return m_ShowMeasurements;
		// -----------------------------------------------------------
	}
  // set the flag is the measurements should be painted or not
	public void setShowMeasurementsMode(boolean mode)
	{
		m_ShowMeasurements = mode;
		// -----------------------------------------------------------
	}
	// 
	public void setPaintSelection(boolean b)
	{
		m_PaintSelection = b;
		// -----------------------------------------------------------
	}
	// 
	public void setPaintImageDate(boolean b)
	{
		m_PaintImageDate = b;
		// -----------------------------------------------------------
	}
	// 
	public void setIsPrinting(boolean b)
	{
		m_IsPrinting = b;
		// -----------------------------------------------------------
	}
	// 
	public void setIsExportMode(boolean b)
	{
		m_IsInExportMode = b;
	}
	// 
	public void setIsBW(boolean b)
	{
		m_IsBW = b;
		// -----------------------------------------------------------
	}
	// 
	public void setSelected(boolean selected) 
	{
		// The flag is set on both the template and the decoded image, so isSelected, which prefers
		// the decoded image, gives the same answer whichever one is attached.
		if (m_CTemplateImage != null) 
			m_CTemplateImage.setSelected(selected);
		if (m_CDImage != null)
			m_CDImage.setSelected(selected);
	}
	// toggle the selection of the current ImageView object
	public void toggleSelection()
	{
		boolean selected = isSelected();
		setSelected(!selected);
		// -----------------------------------------------------------
	}
	// return the flag if the current ImageView object is selected or not
	public boolean isSelected() 
	{
		// the default value of the selection flag
		boolean selected = false;
		// the master flag is the CDecodedImage selection flag
		if (m_CDImage != null)
			selected = m_CDImage.isSelected();
		// there is no CDecodedImage so we use TemplateImage flag to determine this information
		else if (m_CTemplateImage != null)
			selected = m_CTemplateImage.isSelected();
		// return the selection flag
		return selected;
		// -----------------------------------------------------------
	}
	// 
	public void zoomToFit() 
	{	
		// The reset runs only on entering fit mode, so repeated calls keep the current offset.
		// makeScaledImage then computes the fit factor through calcZoomToFitFactor and rebuilds at
		// once. Errors are logged, not thrown.
		if (!m_ZoomToFit) 
		{
			resized(true);
			m_ZoomToFit = true;
		}
		m_ZoomToFitWidth = false;
		try
		{
			makeScaledImage(true);
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		// -----------------------------------------------------------
	}
	// 
	public void zoomToFitWidth() 
	{
		// Unlike zoomToFit, nothing is rebuilt here. The next makeScaledImage call, normally
		// triggered by paintImage, applies calcZoomToFitWidthFactor.
		if (!m_ZoomToFitWidth) 
		{
			resized(true);
			m_ZoomToFitWidth = true;
		}
		m_ZoomToFit = false;
		// -----------------------------------------------------------
	}
	// zoom in or out keeping the point (x, y) in place
	public boolean newzoom(int x, int y, int zoomType)
	{
		// Keeps the image pixel under (x, y) in place. It records that pixel's image coordinate,
		// steps the zoom, and shifts the offset by the difference in scaled pixels. Example:
		// offset 0, x = 100, zoom 1 to 1.05. Before, pixel 100; after, 100 / 1.05 = 95.24. The
		// shift is (100 - 95.24) * 1.05 = 5, so the offset becomes -5 and pixel 100 lands at -5 +
		// 105 = 100. Returns false at either end of the zoom table.
		m_ZoomToFit = false;
		m_ZoomToFitWidth = false;
		double offx = (-m_Offset.x + x) / m_ZoomFactor;
		double offy = (-m_Offset.y + y) / m_ZoomFactor;
		if (zoomType == TYPE_ZOOM_IN)
		{
			if (!getNextZoomInFactor())
				return false;
		}
		else if (zoomType == TYPE_ZOOM_OUT)
		{
			if (!getNextZoomOutFactor())
				return false;
		}
		double noffx = (-m_Offset.x + x) / m_ZoomFactor;
		double noffy = (-m_Offset.y + y) / m_ZoomFactor;
		double doffx = offx - noffx;
		double doffy = offy - noffy;
		doffx *= m_ZoomFactor;
		doffy *= m_ZoomFactor;
		// The compound assignment truncates the double shift to int, so the anchor can drift by
		// less than one pixel per step.
		m_Offset.x -= doffx;
		m_Offset.y -= doffy;
		// resized(true, false) drops the cached images but keeps the offset just computed.
		// makeScaledImage only re-aligns the image when the offset is exactly (0, 0).
		resized(true, false);
		calcMinScrollPos();
		checkOffset();
		return true;
		// -----------------------------------------------------------
	}
	// 
	public boolean m_ResizeOngoing = false;
	//
	int m_prepareToResize_x = 0;
	int m_prepareToResize_y = 0;
	/**
	 * Screen position of the image corner captured by prepareToResize. afterResize measures how
	 * far the parent moved against it.
	 */
	Point m_prepareToResize_offset_screen = new Point(0,0);
	// temporary image of the magnifier
	BufferedImage m_SubImageTemp;
	// text shape painted around the magnifier
	Shape m_TextShape;
	// 
	public void prepareToResize()
	{
		// Must be called before the parent moves or resizes. It records where the image corner
		// sits on screen at that moment.
		m_ResizeOngoing = true;
		m_prepareToResize_offset_screen = new Point(m_Offset.x, m_Offset.y);
		// --- move the offset to screen read location ---
		SwingUtilities.convertPointToScreen(m_prepareToResize_offset_screen, getParent());
	}
	// 
	public boolean isResizeOngoing()
	{
		return m_ResizeOngoing;
	}
	// 
	public void afterResize(boolean bDone)
	{
		// Shifts the offset by the amount the parent's screen position changed, so the image stays
		// at the same place on screen. If the parent moved 20 pixels right, the offset drops by
		// 20. Passing bDone false keeps isResizeOngoing true for further steps.
		Point offsetTrans = new Point(m_Offset.x, m_Offset.y);
		SwingUtilities.convertPointToScreen(offsetTrans, getParent());
		double doffxOff = offsetTrans.getX() - m_prepareToResize_offset_screen.getX();
		double doffyOff = offsetTrans.getY() - m_prepareToResize_offset_screen.getY();
		// --- update the offset to match the new parent screen coordinates ---
		m_Offset.x -= doffxOff;
		m_Offset.y -= doffyOff;
		try {
			calcMinScrollPos();
		} catch(Exception ex) {
			RxLogWriter.LOG.debug("afterResize: calcMinScrollPos - exception");
		}
		checkOffset();
		if(bDone)
		m_ResizeOngoing = false;
	}
	// 
	public boolean zoom(int x, int y, int zoomType)
	{
		// zoom in and out are handled by newzoom
		if ((zoomType == TYPE_ZOOM_IN) || (zoomType == TYPE_ZOOM_OUT))
			return newzoom(x, y, zoomType);
		
		// -------------------------------------------------------------------------------
		
    // set the zoom-to-fit modes off
    m_ZoomToFit = false;
		m_ZoomToFitWidth = false;
		// create a point at the center of the current image
		Point ptCenter = new Point();
		// For the non-stepping zoom types, the image pixel at the view centre is recorded in image
		// coordinates so it can be put back at the centre afterwards.
		ptCenter.x = m_Bounds.width / 2 - m_Offset.x;
		ptCenter.y = m_Bounds.height / 2 - m_Offset.y;
		unZoomPoint(ptCenter);
		// do we have a preselected point
		Point ptDiff = null;
		// A click with both coordinates positive adds the view-centre-minus-click difference,
		// converted to image pixels. After the zoom, this shift brings the image pixel that was
		// under the click to the view centre.
		if ((x > 0) && (y > 0))
		{
			ptDiff = new Point();
			ptDiff.x = m_Bounds.width / 2 - x;
			ptDiff.y = m_Bounds.height / 2 - y;
			unZoomPoint(ptDiff);
		}
		// zoom type selector
		if (zoomType == TYPE_ZOOM_ACTUAL)
		{
			// Returns false without any reset when the image is already at 1:1.
			if (m_ZoomFactor == 1.0)
				return false;
			m_ZoomFactor = 1.0;
		}
			// never reached, handled by newzoom
		else if (zoomType == TYPE_ZOOM_IN)
		{
			if (!getNextZoomInFactor())
				return false;
		}
			// never reached, handled by newzoom
		else if (zoomType == TYPE_ZOOM_OUT)
		{
			if (!getNextZoomOutFactor())
				return false;
		}
			// zoom-to-fit-width mode
		else if (zoomType == TYPE_ZOOM_FIT_WIDTH)
		{
			// The zoom is chosen so the image width equals the view width. The offset stays at 0
			// after resized, so makeScaledImage aligns the image later.
			m_ZoomFactor = (double)m_Bounds.width / this.getImageWidth();
		}
		// do some actions
		resized(true);
		// Only 1:1 zoom restores the centre. resized(true) above has already reset the offset to
		// 0, so the offset is computed from scratch here.
		if (zoomType == TYPE_ZOOM_ACTUAL)
		{
			zoomPoint(ptCenter);
			// Places the rescaled centre pixel at the view centre: offset = half the view minus
			// that pixel's scaled position.
			m_Offset.x = -(ptCenter.x - m_Bounds.width / 2);
			m_Offset.y = -(ptCenter.y - m_Bounds.height / 2);
			if (ptDiff != null) 
			{
				zoomPoint(ptDiff);
				m_Offset.x += ptDiff.x;
				m_Offset.y += ptDiff.y;
			}
		}
		// -----
		calcMinScrollPos();
		checkOffset();
		return true;
		// -----------------------------------------------------------
	}
	// simply calling this
	public void resized(boolean forceReset)
	{
		this.resized(forceReset, true);
	}
	// 
	public void resized(boolean forceReset, boolean resetOffset)
	{
		// The caches are dropped only in a fit mode or when forced, because only then can the
		// scaled size change. Otherwise just the scroll limits and the offset clamp are refreshed.
		if (m_ZoomToFit || m_ZoomToFitWidth || forceReset)
		{
			// rebuild the scaled image
			m_ScaledImage = null;
			// rebuild the screen image
			m_ScreenImage = null;
			// reset the image paint flag
			m_ImagePainted = false;
			// refresh the bound values for ScollPane Functionality
			checkBounds();
			// reset the offset point
			if (resetOffset)
			{
				m_Offset.y = 0;
				m_Offset.x = 0;
			}
			// reset the annotation shapes
			resetAnnotationShapes();
		}
		try 
    {
			calcMinScrollPos();
		}
    catch(Exception ex)
    {
			RxLogWriter.LOG.debug("resized: calcMinScrollPos - exception");
		}
		checkOffset();
		// -----------------------------------------------------------
	}
	// clean all image data
	public void cleanup()
	{
		// Releases every image reference, including the template. paintImage draws nothing until
		// setViewImage or setImage attaches an image again.
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_ImagePainted = false;
    m_CDImage = null;
		m_NewAnnotation = null;
		m_PlanImage = null;
		m_CTemplateImage = null;
		m_SubImageTemp = null;
	}
	// release only image data
	public void resetDisplayImage()
	{
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_ImagePainted = false;
		// -----------------------------------------------------------
	}
	// 
	public void scroll(int deltaX, int deltaY)
	{
		// The deltas are in screen pixels. checkOffset then keeps at least 10 pixels of the image
		// visible and notifies the listeners.
		m_Offset.x += deltaX;
		m_Offset.y += deltaY;
		try 
    {
			calcMinScrollPos();
		}
    catch(Exception ex)
    {
			RxLogWriter.LOG.debug("scroll: calcMinScrollPos - exception");
		}
		checkOffset();
		// -----------------------------------------------------------
	}
	// 
	public void setOffset(Point offset)
	{
		// The point is copied, so the caller keeps ownership of its Point. It may still be clamped
		// afterwards.
		m_Offset.x = offset.x;
		m_Offset.y = offset.y;
		try 
    {
			calcMinScrollPos();
		}
    catch(Exception ex)
    {
			RxLogWriter.LOG.debug("setOffset: calcMinScrollPos - exception");
		}
		checkOffset();
		// -----------------------------------------------------------
	}
	// 
	public boolean startScroll()
	{
		// Returns true only if the zoomed image is larger than the view on at least one axis, that
		// is, when scrolling has any effect.
		calcMinScrollPos();
		if ((m_ScrollMin.x >= 0) && (m_ScrollMin.y >= 0))
			return false;
		return true;
		// -----------------------------------------------------------
	}
	// remove existing active crop regions, the new one takes over their annotation id
	private void removeCropRegion()
	{
		// Each pass finds the last active type 51 annotation, gives its ID to the pending
		// annotation and removes it, until none are left. The ID kept in the end is that of the
		// earliest such annotation in the list. Requires m_NewAnnotation and m_CDImage to be set.
		boolean done = false;
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null)
		{
			while (!done)
			{
				CAnnotation cropReg = null;
				for (CAnnotation cann : cannotations)
				{
					if ((cann.getStatus() != 1) || (cann.getType() != 51))
						continue;
					cropReg = cann;
				}
				if (cropReg != null)
				{
					m_NewAnnotation.getAnnotation().setAnnotationID(cropReg.getAnnotation().getAnnotationID());
					cannotations.remove(cropReg);
				}
				else
					done = true;
			}
		}
	}
	// prepare and construct a new CAnnotation object
	private void createNewAnnotation(int type) 
	{
		// create a new annotation object
		m_NewAnnotation = new CAnnotation(m_CDImage.getImageID(), type);
		// sets its color according to the ImageType
		if (m_CDImage.getImageType() == 5)
			m_NewAnnotation.setColor(Color.WHITE);
		else
			m_NewAnnotation.setColor(Color.RED);
		// the image is a smiledesign orientated image
		if (m_CDImage.getCImage().isSmileDesignSmilePhotoImage() || m_CDImage.getCImage().isSmileDesignIntraPhotoImage())
			m_NewAnnotation.setColor(Color.BLACK);
		// The pixel size is only logged. The calibration scale decides the default size, falling
		// back to the default pixel size when it is below 0.00001.
		double ps = m_CDImage.getCImage().getPixelSize_mm();
		RxLogWriter.LOG.debug("ImageView:createNewAnnotation:PixelSize_mm:"+(float)ps);
		// get Scaling Factor
		ps = m_CDImage.getCImage().getCalibScale();
		RxLogWriter.LOG.debug("ImageView:createNewAnnotation:CalibScale:"+(float)ps);
		// just in case if we have not got a Scaling Factor
		if (ps < 0.00001)
			ps = m_CDImage.getCImage().getDefaultPixelSize_mm();
		// element size (width)
		int annotation_default_size = (int)(ps * 1 * 100);
		// annotation type 2 gets a bigger default size
		if (type == 2)
		{
			// Default sizes are the scale times 100, or times 300 for type 2; image type 4
			// quadruples both. With scale 0.1 that gives 10, 30, 40 and 120. paintAnnotations
			// divides size / 100 by the same scale, so a default annotation is drawn zoom pixels
			// wide (0.1 * 100 / 100 / 0.1 = 1, times the zoom), three times that for type 2.
			if (m_CDImage.getImageType() == 4)
				annotation_default_size = (int)(ps * 3 * 400);
			else
				annotation_default_size = (int)(ps * 3 * 100);
		}
		else
		{
			if (m_CDImage.getImageType() == 4)
			{
				annotation_default_size = (int)(ps * 1 * 400);
			}
		}
		// reset default measurement size for smile photos
		if (m_CDImage.getCImage().isSmileDesignSmilePhotoImage())
			annotation_default_size = (int)(ps * 1 * 100);
		// apply the size to the new Annotation Object
		m_NewAnnotation.getAnnotation().setAnnotationSize(annotation_default_size);
		// lookup for existing annotations
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		// Every existing annotation is deselected, so only the one being drawn is highlighted.
		if (cannotations != null)
		{
			for (CAnnotation cann : cannotations)
				cann.setSelected(false);
		}
		// -----------------------------------------------------------
	}
	// return the new annotation
	public CAnnotation getAnnotation() 
	{
		return m_NewAnnotation;
		// -----------------------------------------------------------
	}
  // prepare the a new annotation
	public boolean startAnnotation(int x, int y, int type) 
	{
		// Both points start at the press position in image pixels, so a click without a drag gives
		// a zero-length shape. A press outside the image, or with no image attached, creates
		// nothing and returns false.
		if ((m_CDImage == null) || (!pointInImage(x, y)))
      return false;
		// create a new annotation object
		this.createNewAnnotation(type);
		// create screen point and convert it to image coordinates
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
    unZoomPoint(pt);
		// apply the coordinates to the object
		m_NewAnnotation.setPoint1(pt.x, pt.y);
		m_NewAnnotation.setPoint2(pt.x, pt.y);
		// 
    return true;
    // -----------------------------------------------------------
	}
	// 
	public boolean dragAnnotation(int x, int y, boolean shiftDown) 
	{
		//
		if ((m_CDImage == null) || (!pointInImage(x, y)) || (m_NewAnnotation == null))
      return false;
		// create a screen point and convert it to image coordinates
		Point pt2 = new Point(x - m_Offset.x, y - m_Offset.y);
		unZoomPoint(pt2);
		// with shift down the drag is kept on the diagonal
    if (shiftDown && ((m_NewAnnotation.getType() == 6) 
        || (m_NewAnnotation.getType() == 2)
        || (m_NewAnnotation.getType() == 1)
        || (m_NewAnnotation.getType() == 41)
        || (m_NewAnnotation.getType() == 31)
				|| (m_NewAnnotation.getType() == 8))) 
    {
			// With shift held, |dx| is forced to equal |dy|: the smaller offset is stretched to
			// the larger one and keeps its sign. Example: start (0, 0), pointer (10, 4) gives
			// scale 2.5, so dy becomes 10 and the point (10, 10).
			int dx = pt2.x - m_NewAnnotation.getX1(1.0);
			if (dx < 0)
        dx = -dx;
			int dy = pt2.y - m_NewAnnotation.getY1(1.0);
			if (dy < 0)
        dy = -dy;
			if (dx > dy)
			{
				double scale = (double)dx / (double)dy;
				dy = (int)((pt2.y - m_NewAnnotation.getY1(1.0)) * scale);
				pt2.y = dy + m_NewAnnotation.getY1(1.0);
			}
      else
			{
				double scale = (double)dy / (double)dx;
				dx = (int)((pt2.x - m_NewAnnotation.getX1(1.0)) * scale);
				pt2.x = dx + m_NewAnnotation.getX1(1.0);
			}
		}
		// apply the point coordinates over the new annotation object
		m_NewAnnotation.setPoint2(pt2.x, pt2.y);
    return true;
    // -----------------------------------------------------------
	}
	// 
	public boolean dragAnnotation(int x, int y) 
	{
		return dragAnnotation(x, y, false);
	}
	// 
	public void removeLastVertex()
	{
		if (m_NewAnnotation != null)
      m_NewAnnotation.removeLastVertex();
	}
	// 
	public void addVertex(int x, int y) 
	{
		// dragAnnotation validates the point and moves point 2 first. A point outside the image,
		// or no pending annotation, adds no vertex.
		if (!dragAnnotation(x, y))
      return;
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		unZoomPoint(pt);
		m_NewAnnotation.addVertex(pt.x, pt.y);
	}
	// 
	public int getVertexCount() 
	{
		// -1 means no pending annotation, a type without vertices, or no vertex list yet.
		// finishAnnotation treats it like too few vertices.
		if ((m_NewAnnotation == null) || (!m_NewAnnotation.canHaveVertices())) 
			return -1;
		LinkedList<AnnotationVertex> vertices = m_NewAnnotation.getVertices();
		if (vertices == null) 
			return -1;
		return vertices.size();
	}
	// 
	public Point convertToImagePoint(int x, int y)
	{
		// Screen to image pixels with truncation. With offset (20, 10) and zoom 2, the point (120,
		// 110) maps to (50, 50).
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		this.unZoomPoint(pt);
		return pt;
	}
	// 
	public int getPixelValueAt(int x, int y)
	{
		// prepare the default return value
		int pixVal = -1;
		// the image is exists
		if (m_CDImage != null)
		{
			// at the first: try with the processed image
			BufferedImage img = m_CDImage.getProcessedImage();
			// Prefers the processed image, so the value matches what is displayed. x and y are
			// image pixel coordinates, not screen coordinates.
			if (img == null)
				img = m_CDImage.getOrigImage();
			// processed image is exists
			if (img != null)
			{
				// extract the image width and height
				int w = img.getWidth();
				int h = img.getHeight();
				// check if the point is inside the image
				boolean xInside = (x >= 0) && (x < w);
				boolean yInside = (y >= 0) && (y < h);
				if (xInside && yInside)
				{
					// remember the image type
					int type = img.getType();
					// get the offset of the point of interes
					int offset = y * w + x;
					// 8 bit image
					if (type == BufferedImage.TYPE_BYTE_GRAY)
					{
						// Grey images are read from their data arrays at row-major index y * w + x
						// and masked to unsigned values, 0..255 or 0..65535. Other types return
						// the packed ARGB value from getRGB. -1 means no image or a point outside
						// it.
						byte[] data8 = ImageTools.getArray8(img);
						if ((offset >= 0) && (offset < data8.length))
							pixVal = 0xFF & data8[offset];
					}
					// 16 bit image
					else if (type == BufferedImage.TYPE_USHORT_GRAY)
					{
						short[] data16 = ImageTools.getArray16(img);
						if ((offset >= 0) && (offset < data16.length))
							pixVal = 0xFFFF & data16[offset];
					}
					else
						pixVal = img.getRGB(x, y);
				}
			}
		}
		// -----------------------------------------------------------
		return pixVal;
	}
	// 
	public boolean finishAnnotation(int x, int y)
	{
		return finishAnnotation(x, y, false);
		// -----------------------------------------------------------
	}
	
	// 
	public boolean finishAnnotation(int x, int y, boolean shiftDown)
	{
		// moves the last point to its new coordinates 
		if (!dragAnnotation(x, y, shiftDown))
    	return false;
		// the new Annotation can have verices
		if (m_NewAnnotation.canHaveVertices())
		{
  		// polyline finished
  		m_NewAnnotation.finishPolyline();
  		// get the count of the applied vertices to the new annotation
      int cnt = getVertexCount();
      // there is less than two vertices set to the object
  		if (cnt < 2)
  		{
  			// A polyline with fewer than two vertices is discarded and false is returned. A failed
  			// drag, by contrast, keeps the pending annotation.
  			m_NewAnnotation = null;
  			return false;
  		}
		}
    // the new annotation is a crop region, remove the old one
    if (m_NewAnnotation.getType() == 51)
      removeCropRegion();
		// normalize the rectangle of these annotation types
		if ((m_NewAnnotation.getType() == 9) || (m_NewAnnotation.getType() == 8))
		{
			// get the first point of the new annotation object
			Point pt1 = new Point();
			// Types 9 and 8 are normalised so that point 1 is the top-left and point 2 the
			// bottom-right: (50, 80) and (20, 10) become (20, 10) and (50, 80).
			m_NewAnnotation.getPoint1(pt1, 1.0);
			// get the second point of the new annotation object
			Point pt2 = new Point();
			m_NewAnnotation.getPoint2(pt2, 1.0);
			// re-arrange the x values of the points: smallest at pt1.x, biggest at pt2.x
			int xmin = Math.min(pt1.x, pt2.x);
			pt2.x = Math.max(pt1.x, pt2.x);
			pt1.x = xmin;
			// re-arrange the y values of the points: smallest at pt1.y, biggest at pt2.y
			int ymin = Math.min(pt1.y, pt2.y);
			pt2.y = Math.max(pt1.y, pt2.y);
			pt1.y = ymin;
			// overwrite the points
			m_NewAnnotation.setPoint1(pt1.x, pt1.y);
			m_NewAnnotation.setPoint2(pt2.x, pt2.y);
		}
		// get CImage reference from the CDecodedImage class
		CImage cimage = m_CDImage.getCImage();
		// new annotation is selected
		m_NewAnnotation.setSelected(true);
		// add the new annotation to the CImage object
		cimage.addAnnotation(m_NewAnnotation);
		// reset reference of the new annotation
		m_NewAnnotation = null;
		// -----------------------------------------------------------
		return true;
		// -----------------------------------------------------------
	}
	// return the uncalibrated length of a new calibration annotation
	public double getCalibrationLenght()
	{
		// Returns -1 unless a type 50 annotation is being drawn. The length is taken from the
		// annotation without calibration.
		if ((m_NewAnnotation == null) || (m_NewAnnotation.getType() != 50))
			return -1;
		// get the new length
		return m_NewAnnotation.calcUncalibratedLength();
		// -----------------------------------------------------------
	}
	// reset the new annotation object 
	public void resetAnnotation()
	{
		m_NewAnnotation = null;
		// -----------------------------------------------------------
	}
	// 
	public boolean addTextAnnotation(int x, int y, String text) 
	{
		// Text annotations are committed at once with only point 1 set. The pending field is
		// cleared again, so later drags do not touch the committed text.
		if ((m_CDImage != null) && (pointInImage(x, y))) 
		{
			createNewAnnotation(11);

			Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
			unZoomPoint(pt);
			m_NewAnnotation.setPoint1(pt.x, pt.y);
			m_NewAnnotation.setText(text);
			m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
			m_NewAnnotation = null;
			return true;
		}
		return false;
	}
	// 
	public void addHorizLineAnnotation(int y)
	{
		// Spans the image width from x = 1 to width - 1 at the unzoomed y. Unlike text
		// annotations, nothing checks that y lies on the image, and a decoded image must be
		// attached.
		createNewAnnotation(31);
		Point pt = new Point(0, y - m_Offset.y);
		unZoomPoint(pt);
		m_NewAnnotation.setPoint1(1, pt.y);
		m_NewAnnotation.setPoint2(m_CDImage.getImage().getWidth() - 1, pt.y);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		m_NewAnnotation = null;
	}
	// 
	public void addVertLineAnnotation(int x)
	{
		// Vertical counterpart: spans y = 1 to height - 1 at the unzoomed x, with the same
		// precondition.
		createNewAnnotation(41);
		Point pt = new Point(x - m_Offset.x, 0);
		unZoomPoint(pt);
		m_NewAnnotation.setPoint1(pt.x, 1);
    m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight() - 1);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		m_NewAnnotation = null;
	}
  // return the added vertical line annotation
  public CAnnotation addVertLineAnnotation(int x, Color color)
	{
  	// Same as the vertical line above, but with the caller's colour. It returns the committed
  	// annotation so the caller can keep a reference to it.
  	createNewAnnotation(41);
    Point pt = new Point(x - m_Offset.x, 0);
    unZoomPoint(pt);
    m_NewAnnotation.setColor(color);
    m_NewAnnotation.setPoint1(pt.x, 1);
    m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight() - 1);
    m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
    CAnnotation ann = m_NewAnnotation;
    m_NewAnnotation = null;
		return ann;
	} 
	// 
	public CAnnotation selectAnnotation(int x, int y, boolean selectedOnly) 
	{
		// Hit-tests in scaled coordinates (screen minus offset) and passes the zoom to
		// getDistIfHit. The nearest hit among active annotations and their measurement labels
		// wins. Labels are tested before their owner and ties keep the earlier hit, so a label
		// beats its owner at equal distance.
		if (m_CDImage == null)
			return null;
		
		Point pt = new Point(x - m_Offset.x, y - m_Offset.y);
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		CAnnotation nearest = null;
		double minDist = -1;
		if (cannotations != null) 
		{
			for (CAnnotation cann : cannotations) 
			{
				// Types 54 to 58 are skipped, together with their labels, exactly as
				// paintAnnotations skips them.
				if ((cann.getType() == 58) 
            || (cann.getType() == 57) 
            || (cann.getType() == 56) 
            || (cann.getType() == 55) 
            || (cann.getType() == 54))
					continue;
				
				LinkedList<CAnnotation> labels = cann.getMeasurementTextAnnotations();
				if ((labels != null) && (labels.size() > 0)) 
				{
					for (CAnnotation label : labels) 
					{
						if ((label.getStatus() != 1) || (selectedOnly && (!label.isSelected())))
							continue;
						
						double dist = label.getDistIfHit(pt.x, pt.y, m_ZoomFactor);
						if ((dist >= 0) && ((minDist < 0) || (dist < minDist))) 
						{
							minDist = dist;
							nearest = label;
						}
					}
				}
				if ((cann.getStatus() != 1) || (selectedOnly && (!cann.isSelected())))
					continue;
				double dist = cann.getDistIfHit(pt.x, pt.y, m_ZoomFactor);
				if ((dist >= 0) && ((minDist < 0) || (dist < minDist))) {
					minDist = dist;
					nearest = cann;
				}
			}
		}
		// Only a normal click toggles the hit and passes the selection on to its child
		// annotations. With selectedOnly set, the caller just learns which selected item is under
		// the pointer.
		if ((nearest != null) && (!selectedOnly)) 
		{
			nearest.setSelected(!nearest.isSelected());
			nearest.selectChildAnnotations(cannotations);
		}
		return nearest;
	}
	// 
	public void moveAnnotation(CAnnotation cannotation, AnnotationVertex selectedVertex,
      int x1, int y1, int x2, int y2)
	{
		// (x1, y1) is the drag start and (x2, y2) the current pointer, both on screen; they are
		// moved into scaled-image space. The limits are the scaled image size minus one, or a
		// bound derived from the view when no scaled image exists yet.
		x1 -= m_Offset.x;
    y1 -= m_Offset.y;
		x2 -= m_Offset.x;
    y2 -= m_Offset.y;
		int maxX = m_Bounds.width - 2 * m_Offset.x - 1;
		int maxY = m_Bounds.height - 2 * m_Offset.y - 1;
		if (m_ScaledImage != null)
		{
			maxX = m_ScaledImage.getWidth() - 1;
			maxY = m_ScaledImage.getHeight() - 1;
		}
		// allow to move annotation only in image area 
		if ((selectedVertex != null) || (((cannotation.canHaveVertices())) || (cannotation.getType() == 11)))
		{
			// Vertex drags, types that can have vertices, and text annotations are clamped point
			// by point, so the dragged point cannot leave the image.
			if (x1 < 0)
        x1 = 0;
			if (y1 < 0)
        y1 = 0;
			if (x2 < 0)
        x2 = 0;
			if (y2 < 0)
        y2 = 0;
			if (x1 > maxX)
        x1 = maxX;
			if (y1 > maxY)
        y1 = maxY;
			if (x2 > maxX)
        x2 = maxX;
			if (y2 > maxY)
        y2 = maxY;
		}
		else
		{
			// Whole shapes are moved by limiting the pointer so both stored points stay inside. At
			// zoom 1 with X1 = 10, dragging from x 100 to 50 would put X1 at -40. So x2 becomes
			// 90, the shift becomes -10, and X1 ends at 0.
			Annotation annotation = cannotation.getAnnotation();
			double zoom = this.getZoomFactor();
			
			if (x2 - x1 + zoom * annotation.getX1() < 0)
        x2 = x1 - (int)(zoom * annotation.getX1());
			if (y2 - y1 + zoom * annotation.getY1() < 0)
        y2 = y1 - (int)(zoom * annotation.getY1());
			
			if (x2 - x1 + zoom * annotation.getX2() < 0)
        x2 = x1 - (int)(zoom * annotation.getX2());
			if (y2 - y1 + zoom * annotation.getY2() < 0)
      	y2 = y1 - (int)(zoom * annotation.getY2());
			
			if (x2 - x1 + zoom * annotation.getX2() > maxX)
        x2 = maxX + x1 - (int)(zoom * annotation.getX2()) -1;
			if (y2 - y1 + zoom * annotation.getY2() > maxY)
        y2 = maxY + y1 - (int)(zoom * annotation.getY2()) -1;
			
			if (x2 - x1 + zoom * annotation.getX1() > maxX)
        x2 = maxX + x1 - (int)(zoom * annotation.getX1()) -1;
			
			if (y2 - y1 + zoom * annotation.getY1() > maxY)
       y2 = maxY + y1 - (int)(zoom * annotation.getY1()) -1;
		}
		
		// Each point is unzoomed separately, so the delta suffers truncation. At zoom 2, a 5-pixel
		// drag moves by 2 or 3 image pixels depending on where it starts.
		Point pt1 = new Point(x1, y1);
		Point pt2 = new Point(x2, y2);
		unZoomPoint(pt1);
		unZoomPoint(pt2);
		Point delta = new Point(pt2.x - pt1.x, pt2.y - pt1.y);
		cannotation.move(delta.x, delta.y, selectedVertex);
		
		// Measurement labels follow their owner by the same delta. A null vertex moves each label
		// as a whole.
		LinkedList<CAnnotation> labels = cannotation.getMeasurementTextAnnotations();
		if (labels != null) 
		{
			for (CAnnotation label : labels)
        label.move(delta.x, delta.y, null);
		}
		
		
	}
	// deselect all annotations except the ones of the given type
	public void deselectAnnotationsWithException(int type) 
	{
		// Besides the annotations, every visible implant is deactivated, whatever its type.
		if (m_CDImage == null)
			return;
		
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null) 
		{
			for (CAnnotation cann : cannotations)
			{
				if (cann.getType() != type)
          cann.setSelected(false);
			}
		}
		if (m_Implants != null)
		{
			for (ImplantShape2D implant : m_Implants)
			{
				if (implant.isVisible())
          implant.setActivated(false);
			}
		}
	}
	// deselect all annotations of the given type
	public void deselectAnnotations(int type) 
	{
		if (m_CDImage == null)
			return;
		
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null) 
		{
			for (CAnnotation cann : cannotations)
			{
				if (cann.getType() == type)
          cann.setSelected(false);
			}
		}
		
	}
	// deselect all annotations and visible implants
	public void deselectAnnotations() 
	{
		// setViewImage calls this for every new image. Implants are deactivated only when visible.
		if (m_CDImage == null)
			return;
		// get the current CImage object
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null) 
		{
			for (CAnnotation cann : cannotations)
			{
				cann.setSelected(false);
			}
		}
		if (m_Implants != null)
		{
			for (ImplantShape2D implant : m_Implants)
			{
				if (implant.isVisible())
          implant.setActivated(false);
			}
		}
	}
	// take the decoded image of the topmost study image of the template
	private void getTopmostImage() 
	{
		// Leaves m_CDImage unchanged when the template has no study image.
		if (m_CTemplateImage != null) 
		{
			CStudyImage cstudyImage = m_CTemplateImage.getTopmostStudyImage();
			if (cstudyImage != null)
				m_CDImage = cstudyImage.getCDecodedImage();
		}
		// -----------------------------------------------------------
	}
	// 
	private void initFonts(Graphics g) 
	{
		// Both sizes must be 4 or more; otherwise the fonts stay null and paintAnnotations keeps
		// the Graphics font. The flag is static and is set either way, so the settings are read
		// once for all views.
		int annotationFontSize = RxSettings.getGN(RxSettings.KEY_GN_FONT_SIZE_ANNOTATION, -1);
		int measurementFontSize = RxSettings.getGN(RxSettings.KEY_GN_FONT_SIZE_MEASUREMENT, -1);
		if (annotationFontSize >= 4 && measurementFontSize >= 4)
		{
			m_AnnotationFont = new Font("annotationFont", Font.PLAIN, annotationFontSize);
			m_MeasurementFont = new Font("measurementFont", Font.PLAIN, measurementFontSize);
		}
		m_FontsInitialized = true;
		// -----------------------------------------------------------
	}
	// 
	public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont)
	{
		this.paintImage(g2, rect, changefont, false);
	}
	// called as a part of painting the image in the MainImageArea
	public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont, boolean skipTransform) 
	{
		// intra layout adjustment, currently always off
		boolean intra = false;
		// DR image flag, currently always off
		boolean isdr = false;
		// set when only a part of the image is painted
		boolean cropped = false;
		// get the master zoom factor
		double scale = this.getZoomFactor();
		// placeholder of the crop region of the currently processed image 
		Rectangle cropClip = null;
		// placeholder for the current clip region for overwriting
		Shape oldCropClip = null;
		// These hints are set on the caller's Graphics2D and are not restored here. paintString
		// and paintAnnotations switch antialiasing off again later.
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// look for parent component of the ImageView
		if (m_ParentComponent != null) 
		{
			// The bounds are refreshed on every paint, so a resized parent is picked up without an
			// explicit call.
			m_ParentComponent.getBounds(m_Bounds);
			m_ParentComponent.getParent();
		}
		
		// we have only template image (not yet downloaded)
		if ((m_CDImage == null) && (m_CTemplateImage != null)) 
		{
			// A template slot whose study image arrived after construction picks it up here.
			getTopmostImage();
		}
		// use/set the dedicated font for this painting action 
		if (changefont) 
		{
			g2.setFont(RomexisLookAndFeel.getFont());
		}
		// no decoded (downloaded) image is exists for this view
		if (m_CDImage == null)
		{
			// Without a decoded image, only the grey placeholder for the template is drawn.
			// Offset, fonts and annotations are left untouched.
			if ((m_CTemplateImage != null) && (isdr == false)) 
			{
				paintTemplateImage(g2, false);
			}
			return;
		}
		// initialize the annotation and measurement fonts once
		if (changefont && !m_FontsInitialized)
			initFonts(g2);
		boolean readOnly = true;
		if (intra)
      m_Bounds.height = m_Bounds.height - 11;
		
		// The screen image is rebuilt only when a zoom, resize or image change has dropped it. If
		// building fails, painting stops after logging.
		if (m_ScreenImage == null)
		{
			try 
			{
				makeScaledImage(readOnly);
			} 
			catch (Exception ex) 
			{
				RxLogWriter.LOG.error(ex);
			}
		}
		if (m_ScreenImage == null)
		{
			RxLogWriter.LOG.debug("ImageView:paintImage:could not create m_ScreenImage");
			return;
		}
		// fix if there are any anomalies with the offset
		checkOffset();
		// remember the current transformation
		AffineTransform saveAT = g2.getTransform();
		
		if (intra)
      m_Offset.y = m_Offset.y + 11;

		// 
		cropClip = m_CDImage.getImageCrop();
		// got some crop coordinates
		if ((cropClip != null) && (m_CDImage.imageCropEnabled())) 
		{
			// adjust the zoom factor in the crop values
			int cropX = (int) (cropClip.x * scale);
			int cropY = (int) (cropClip.y * scale);
			int cropWidth = (int) (cropClip.width * scale);
			int cropHeight = (int) (cropClip.height * scale);
			// re-adjust values in case crop is out of bound
			cropX = cropX < 0 ? 0 : cropX;
			cropY = cropY < 0 ? 0 : cropY;
			if (cropX + cropWidth > m_ScreenImage.getWidth())
        cropWidth = m_ScreenImage.getWidth() - cropX;
			if (cropY + cropHeight > m_ScreenImage.getHeight())
        cropHeight = m_ScreenImage.getHeight() - cropY;
			// finally we have a crop region
      cropClip = new Rectangle(cropX, cropY, cropWidth, cropHeight);
		}
		// translate by the image offset unless skipped
		if (!skipTransform) 
		{
			// From here on, drawing uses image-local scaled coordinates. With skipTransform, the
			// caller's current transform is used as it is, so the image is drawn at the Graphics
			// origin.
			m_AtxTrans.setToTranslation(m_Offset.x, m_Offset.y);
			g2.transform(m_AtxTrans);
		}
		
		BufferedImage bi = m_ScreenImage;
		
		if ((bi == null) || (m_Bounds == null))
			return;
		
		int biw = bi.getWidth();
		int bih = bi.getHeight();
		// paint only a rectangular part of the image
		if ((rect != null) && (getImageScale() != 0.0))
		{
			// rect is in image pixels. The matching part of the screen image is cut out and drawn
			// at the origin. cropped records that annotations need the same shift later.
			bi = m_ScreenImage.getSubimage((int) (scale * rect.x), (int) (scale * rect.y), (int) (scale * rect.width), (int) (scale * rect.height));
      g2.drawImage(bi, 0, 0, null);
      cropped = true;
		}
  	// we have a valid crop region for this
  	else if ((cropClip != null) && (m_CDImage.imageCropEnabled()))
		{
  		// A crop that lies fully inside the screen image is drawn as a sub-image at its own
  		// position, leaving the rest of the view empty. Otherwise the whole image is drawn. biw
  		// and bih then describe the crop for the selection border.
  		boolean bcrop = (cropClip.x > -1 && cropClip.width > -1 && cropClip.y > -1 && cropClip.height > -1 && cropClip.x + cropClip.width <= m_ScreenImage.getWidth() && cropClip.y + cropClip.height <= m_ScreenImage.getHeight());
  		if(bcrop)
  		{
  			try
  			{
  				BufferedImage crop = m_ScreenImage.getSubimage(cropClip.x, cropClip.y, cropClip.width, cropClip.height);
  				g2.drawImage(crop, cropClip.x, cropClip.y, null);
  				biw = crop.getWidth();
  				bih = crop.getHeight();
  			}
        catch(Exception e)
        {
  				//catch is just a failsave
  				RxLogWriter.LOG.debug("Crop failed: " + e);
  				g2.drawImage(bi, 0, 0, null);
  			}
  		}
      else
  			g2.drawImage(bi, 0, 0, null);
		}
  	// paint the whole screen image
		else	
		{
			g2.drawImage(bi, 0, 0, null);
		}
		// image is selected and m_PaintSelection flag is true
		if (this.isSelected() && (m_PaintSelection))
		{
			// create new Rectangle object rectImage with the parameters of the ScreenImage
			Rectangle rectImage = new Rectangle(0, 0, biw-1, bih-1);
			if (rectImage != null)
			{
				// paint a three pixel wide selection border
				g2.setColor(Color.BLUE);
				// Three nested one-pixel rectangles, each inset by one pixel, form a three-pixel
				// selection frame inside the image edge.
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
				rectImage.grow(-1, -1);
				g2.setColor(Color.BLUE);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
				g2.setColor(Color.BLUE);
				rectImage.grow(-1, -1);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			}
		}
		// Visible size of the drawn image. It places the layer count at the bottom and the RFID
		// box in the centre.
		int w = Math.min(m_Bounds.width, biw);
		int h = Math.min(m_Bounds.height, bih);
	
		// if we are not pinting
		if ((!m_IsPrinting))
		{
			// COLOR_TEXT_BG is static and shared, so the selection colour is applied only while
			// these labels are drawn and is reset to white just after.
			int y = 0;
			// the image is selected
			if ((this.isSelected()) && (m_PaintSelection))
				COLOR_TEXT_BG = COLOR_SELECTION;
			//
			if (m_PaintImageDate)
			{
				String dateTime = m_CDImage.getCImage().getImageDateTime();
				// The date box starts 11 pixels above the image top. The evaluation text is placed
				// below it by the height of the date box.
				Rectangle2D r2d = paintString(g2, dateTime, 0, y-11, false, true);
				y += r2d.getHeight();
				String evText = m_CDImage.getEvaluationText();
				if (evText != null)
        	paintString(g2, evText, 0, y-11, false, true);
			}
			// image is part of a template
			else if (m_CTemplateImage != null) 
			{
				String evText = m_CDImage.getEvaluationText();
				if (evText != null)
          paintString(g2, evText, 0, y, false, true);
			}
			
			if (isSelected() && m_PaintSelection)
				COLOR_TEXT_BG = Color.WHITE;
			
			int xpos = 0;
			// available height - font height
			int ypos = h - g2.getFontMetrics().getHeight();
			// if the image is out of place to left and top, we offset the text back
			if (m_Offset != null) 
			{
				// When the image is scrolled off to the left or top, the text is pushed back by
				// the same amount, so the layer count stays inside the visible view.
				if (m_Offset.x < 0)
          xpos -= m_Offset.x;
				if (m_Offset.y < 0)
          ypos -= m_Offset.y;
			}
			// paint the number of layered study images
			paintNumImages(g2, xpos, ypos);
		}
    // we have a crop region
		if ((cropClip != null) && (m_CDImage.imageCropEnabled())) 
		{
			// Smile design, annotations, implants and the cursor shape are clipped to the crop, so
			// nothing outside the cropped area shows. The old clip is restored near the end.
			oldCropClip = g2.getClip();
			g2.clip(cropClip);
		}
		// -----------------------------------------------------------
		paintSmileDesign(g2);
		// -----------------------------------------------------------
    if ((m_ShowAnnotations) || (m_ShowMeasurements))
		{
			// For a partial paint, the Graphics is shifted back by the cut-out origin. Annotation
			// coordinates are relative to the whole scaled image, so this lines them up with the
			// sub-image drawn at 0, 0. The shift is undone right after.
			if (cropped)
				g2.translate(-(int)(scale*rect.x), -(int)(scale*rect.y));
			
			paintAnnotations(g2, changefont);
			
			if (m_ShowAnnotations)
        paintImplants(g2);
			
			if (cropped)
				g2.translate((int)(scale*rect.x), (int)(scale*rect.y));
		}
		// paint temporary Implant Shape over the image
		if (m_ImplantShape != null)
		{
			// The implant cursor rectangle is already in image-local scaled coordinates (see
			// setImplantCursorShape), so it is drawn without further conversion.
			g2.setColor(Color.RED);
			g2.draw(m_ImplantShape);
		}
		
		if (intra) 
      m_Bounds.height += 11;
		
		if (m_CTemplateImage != null) 
		{
			TemplateImage templateImage = m_CTemplateImage.getTemplateImage();
			// The RFID box is drawn only for a template slot that has an exposure order, no study
			// images and a non-empty RFID. A read RFID uses a 19-point font, otherwise 16.
			int expOrder = templateImage.getExposureOrder();
			// paint the RFID mark for an empty template slot
			if (expOrder > 0) 
			{
				// Prepare and check the list of participating images
				LinkedList<CStudyImage> cstudyImages = m_CTemplateImage.getCStudyImages();
				if (cstudyImages.isEmpty()) 
				{
					String RFID = m_CTemplateImage.getRFID();
					
					if (RFID != null && !RFID.isEmpty()) 
					{
						Font oldfont = g2.getFont();
						
						if (m_CTemplateImage.getRFIDRead()) 
						{
							g2.setFont(oldfont.deriveFont(19f));
						}
						else 
						{
							g2.setFont(oldfont.deriveFont(16f));
						}
						
						String outRFID = "  RFID Read ";
						FontMetrics fm = g2.getFontMetrics();
						Rectangle2D r2d = fm.getStringBounds(outRFID, g2);
						int dw = (int) r2d.getWidth();
						int dh = (int) r2d.getHeight();
						int yy = h / 2;
						// The box is centred horizontally in the visible part with its top at
						// mid-height. It is filled with the current colour before the text is
						// drawn over it.
						int xx = w / 2 - dw / 2;
						g2.drawRoundRect(xx - 2, yy, dw + 4, dh + 2, 5, 5);
						g2.fillRect(xx - 1, yy + 2, dw + 3, dh);
						
						if (m_CTemplateImage.getRFIDRead()) 
						{
							g2.setFont(oldfont.deriveFont(19f));
						}
						else 
						{
							g2.setFont(oldfont.deriveFont(16f));
						}
						
						paintString(g2, outRFID, xx + 1, yy, false, false);
					}
					
				}
			}
			
		}
		
		// restore the previous clip region
		if (oldCropClip != null)
      g2.setClip(oldCropClip);
		
		// Restoring the transform undoes the offset translation, so the caller's Graphics comes
		// back as it was passed in, apart from hints and font.
		g2.setTransform(saveAT);
		
		// Set only after a full paint. The early returns above leave it false.
		m_ImagePainted = true;
		// -----------------------------------------------------------
	}
	//
	private void paintSmileDesign(Graphics2D g2)
	{
		// Works on a copy of the Graphics, scaled by the zoom, so the listener draws in image
		// pixels. Disposing the copy keeps the scale and hints from leaking into the annotation
		// painting that follows.
		if (m_ImageControlPaintListener != null)
		{
			g2 = (Graphics2D)g2.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			AffineTransform at = AffineTransform.getScaleInstance(m_ZoomFactor, m_ZoomFactor);
			g2.transform(at);
			IImageControlPaintListener.ImageControlPaintData paintData = new IImageControlPaintListener.ImageControlPaintData(g2, this.getScreenImageSize(), m_ZoomFactor);
			m_ImageControlPaintListener.imageContolPaint(paintData);
			g2.dispose();
		}
		// -----------------------------------------------------------
	}
	//
	public void paintMagnifiedSubImage(Graphics g, int x, int y, int destSize, int mode)
	{
		// Draws a circular loupe of diameter destSize centred on screen point (x, y), showing the
		// source at twice its on-screen size. The source square is destSize / 2 / zoom image
		// pixels: with destSize 200 and zoom 0.5, that is 200 image pixels over 200 screen pixels,
		// where the view shows them in 100. Requires a screen image.
		if (m_ScreenImage == null)
			return;
		
		BufferedImage image = m_CDImage.getDisplayImage(true);
		
		double size_2 = destSize / 2.0;
		double dx1 = x - size_2;
		double dy1 = y - size_2;
		size_2 = size_2 / 2.0;
		double src_x = x - m_Offset.x;
		double src_y = y - m_Offset.y;
		double sx1 = src_x - size_2;
		double sy1 = src_y - size_2;
		// Source top-left in image pixels: the screen point minus the offset minus a quarter of
		// the diameter, divided by the zoom.
		sx1 = sx1 / m_ZoomFactor;
		sy1 = sy1 / m_ZoomFactor;
		Shape oldclip = g.getClip();
		
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		Ellipse2D.Double ellipse = new Ellipse2D.Double((int)dx1, (int)dy1, destSize, destSize);
		int size = destSize;
		int unzoomedsize = (int)(destSize / 2.0 / m_ZoomFactor + 0.5);
		// The loupe is clipped to the intersection of the current clip and the circle, so it never
		// paints outside the caller's clip.
		Area area = new Area(oldclip);
		Area ellipseArea = new Area(ellipse);
		area.intersect(ellipseArea);
		g.setClip(area);
		
		if (mode != 0) // mode 0 = magnify
		{
			// Filter modes first copy the source square into a reusable RGB buffer. The buffer is
			// recreated only when its size changes and is cleared to black, so source pixels
			// outside the image stay black.
			int sxi = (int)sx1;
			int syi = (int)sy1;
			int dxi = (int)dx1;
			int dyi = (int)dy1;
			if ((m_SubImageTemp == null) || (m_SubImageTemp.getWidth() != unzoomedsize))
			{
				m_SubImageTemp = new BufferedImage(unzoomedsize, unzoomedsize, BufferedImage.TYPE_INT_RGB);
			}
			int[] datad = ((DataBufferInt) m_SubImageTemp.getRaster().getDataBuffer()).getData();
			Arrays.fill(datad, 0);
			
			if (image.getRaster().getDataBuffer() instanceof DataBufferInt)
			{
				int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
				
				int sw = image.getWidth();
				int sh = image.getHeight();
				// Left clipping: for a negative start column, copying starts at column 0, is
				// written -sxi pixels further right, and is shorter by that much. sxi = -10 with
				// size 100 copies 90 pixels into columns 10..99. Right clipping shortens the
				// length to the image width minus the start column.
				int csxi = sxi;
				int offx = 0;
				if (sxi < 0)
				{
					csxi = 0;
					offx = sxi;
				}
				for (int yy = 0; yy < unzoomedsize; yy++)
				{
					int len;
					if (csxi + unzoomedsize > sw)
						len = unzoomedsize - ((csxi + unzoomedsize) - (sw));
					else
						len = unzoomedsize;
					
					len += offx;
					
					if ((len > 0) && ((syi + yy >= 0)))
					{
						int soffset = (syi + yy) * sw + csxi;
						int doffset = yy * unzoomedsize - offx;
						// Each row copy is range-checked on both arrays. Rows above the image are
						// skipped, and the loop stops after the last image row.
						if ((soffset >= 0) && (soffset + len < data.length) && (doffset >= 0) && (doffset + len < datad.length))
							System.arraycopy(data, soffset, datad, doffset, len);
					}
					
					if (syi + yy >= sh - 1)
						break;
				}
			} else 
			{
				// Other raster layouts are copied through drawImage at 1:1 instead, without the
				// manual clipping.
				Graphics2D g2 = m_SubImageTemp.createGraphics();
				g2.drawImage(image, 0, 0, unzoomedsize, unzoomedsize, sxi, syi, sxi+unzoomedsize, syi+unzoomedsize, null);
				g2.dispose();
			}
			
			int[][]rgb_histo = new int[3][];
			
			if (mode == 2) // mode 2 = equalize
			{
				// Histogram equalisation per channel: each level maps to 255 times the fraction of
				// pixels strictly below it. With 100 pixels, half with red 0 and half with red
				// 255, level 0 maps to 0 and level 255 to 127.
				rgb_histo[0] = new int[256];
				rgb_histo[1] = new int[256];
				rgb_histo[2] = new int[256];
				for (int i = 0; i < datad.length; i++)
				{
					int v = datad[i];
					int sr = (v & 0xFF0000) >> 16;
					int sg = (v & 0x00FF00) >> 8;
					int sb = (v & 0x0000FF) >> 0;
					rgb_histo[0][sr]++;
					rgb_histo[1][sg]++;
					rgb_histo[2][sb]++;
				}
				double ds = unzoomedsize * unzoomedsize;
				double rc = 0;
				double gc = 0;
				double bc = 0;
				for (int i = 0; i < 256; i++)
				{
					double rh = rgb_histo[0][i];
					int rv = (int)(rc * 255);
					if (rv > 255)
						rv = 255;
					rgb_histo[0][i] = rv;
					rc = rc + rh / ds;
					
					double gh = rgb_histo[1][i];
					int gv = (int)(gc * 255);
					if (gv > 255)
						gv = 255;
					rgb_histo[1][i] = gv;
					gc = gc + gh / ds;
					
					double bh = rgb_histo[2][i];
					int bv = (int)(bc * 255);
					if (bv > 255)
						bv = 255;
					rgb_histo[2][i] = bv;
					bc = bc + bh / ds;
				}
			}
			
			byte[] blur_data = null;
			if (mode == 3) // mode 3 = sharpen
			{
				// Sharpen is an unsharp mask: each channel becomes 2 * value minus the blurred
				// value, clamped to 0..255. The blurred copy is read as three bytes per pixel, the
				// first for red.
				blur_data = new byte[datad.length * 3];
				ImageTools.blurImage(m_SubImageTemp, 3, 1, 0, blur_data, unzoomedsize, unzoomedsize, false);
			}
			
			for (int yy = 0; yy < unzoomedsize; yy++)
			{
				int yyoff = yy*unzoomedsize;
				for (int xx = 0; xx < unzoomedsize; xx++)
				{
					int yyxxoff = yyoff+xx;
					int v = datad[yyxxoff];
					int sr = (v & 0xFF0000) >> 16;
					int sg = (v & 0x00FF00) >> 8;
					int sb = (v & 0x0000FF) >> 0;
					if (mode == 1) // mode 1 = invert
					{
						sr = 255 - sr;
						sg = 255 - sg;
						sb = 255 - sb;
					}
					if (mode == 2) // mode 2 = equalize
					{
						sr = rgb_histo[0][sr];
						sg = rgb_histo[1][sg];
						sb = rgb_histo[2][sb];
					}
					if (mode == 3) // mode 3 = sharpen
					{
						int dr = sr - (blur_data[yyxxoff*3] & 0xFF);
						sr = sr + dr;
						int dg = sg - (blur_data[yyxxoff*3+1] & 0xFF);
						sg = sg + dg;
						int db = sb - (blur_data[yyxxoff*3+2] & 0xFF);
						sb = sb + db;
						if (sr > 255)
							sr = 255;
						if (sr < 0)
							sr = 0;
						if (sg > 255)
							sg = 255;
						if (sg < 0)
							sg = 0;
						if (sb > 255)
							sb = 255;
						if (sb < 0)
							sb = 0;
					}
					if (mode == 4) // mode 4 = emboss
					{
						// Emboss: the grey value minus its right and lower neighbours, plus 128,
						// clamped. A missing neighbour at the edge counts as the pixel itself, so
						// flat areas come out as 128.
						int grayc = (sr+sg+sb)/3;
						int grayx1;
						if (xx < unzoomedsize - 1)
						{
							int vx1 = datad[yyxxoff+1];
							int srvx1 = (vx1 & 0xFF0000) >> 16;
							int sgvx1 = (vx1 & 0x00FF00) >> 8;
							int sbvx1 = (vx1 & 0x0000FF) >> 0;
							grayx1 = (srvx1 + sgvx1 + sbvx1)/3;
						} else
						{
							grayx1 = grayc;
						}
						int grayy1;
						if (yy < unzoomedsize - 1)
						{
							int vx1 = datad[yyxxoff+unzoomedsize];
							int srvx1 = (vx1 & 0xFF0000) >> 16;
							int sgvx1 = (vx1 & 0x00FF00) >> 8;
							int sbvx1 = (vx1 & 0x0000FF) >> 0;
							grayy1 = (srvx1 + sgvx1 + sbvx1)/3;
						} else
						{
							grayy1 = grayc;
						}
						int gray = (grayc-grayx1) + (grayc-grayy1) + 128;
						if (gray < 0)
							gray = 0;
						if (gray > 255)
							gray = 255;
						sr = gray;
						sg = gray;
						sb = gray;
					}
					// Pixels are written back without alpha bits. The buffer is then stretched to
					// destSize, which produces the 2x enlargement.
					datad[yyxxoff] = (sr << 16) | (sg << 8) | (sb << 0);
				}
			}
			g.drawImage(m_SubImageTemp, dxi, dyi, size, size, null);	
		} else
		{
			// Plain magnification draws straight from the display image, with corners rounded to
			// whole pixels, and needs no buffer.
			g.drawImage(image, (int)(dx1+0.5), (int)(dy1+0.5), (int)(dx1+0.5)+size, (int)(dy1+0.5)+size, (int)(sx1+0.5), (int)(sy1+0.5), (int)(sx1+0.5)+unzoomedsize, (int)(sy1+0.5)+unzoomedsize, null);	
		}	
		g.setClip(oldclip);
		
		Graphics2D g2 = (Graphics2D)g;
		
		Stroke olds = g2.getStroke();
		
		g2.setStroke(new BasicStroke(2));
		// A two-pixel translucent white ring outlines the loupe; the colour stays set for the
		// label band below.
		g.setColor(new Color(255, 255, 255, 128));
		g2.draw(ellipse);
		
		String wrap;
		wrap = RxText.L_MODE + " - ";
		switch (mode)
		{
			case 0:
				wrap = wrap  + "2x MAG";
				break;
			case 1:
				wrap = wrap  + "INVERT";
				break;
			case 2:
				wrap = wrap  + "EQUALIZE";
				break;
			case 3:
				wrap = wrap  + "SHARPEN";
				break;
			case 4:
				wrap = wrap  + "EMBOSS";
				break;
			default:
				wrap = wrap  + "UNKNOWN";
				break;
		}
		AffineTransform ot = g2.getTransform();
		
		g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 12));
		Rectangle2D rec = g2.getFontMetrics().getStringBounds(wrap, g2);
		// The mode label runs along an arc outside the circle. ratio is the share of the
		// circumference the text needs, reduced by a diameter-dependent correction and capped at
		// the full circle. With destSize 200, the circumference is 628.3 and the correction 1 -
		// 0.2 * 0.545 = 0.891, so 100-pixel text spans about 51 degrees.
		double string_width = rec.getWidth();
		double circ = 2 * Math.PI * (destSize / 2.0);
		double correction = 2 * Math.PI * 20 / circ; // 20 is a trimfactor to make it look better
		correction = 1.0 - correction * 0.545;
		double ratio = ((string_width * correction) / circ);
		
		if (ratio > 1)
			ratio = 1;
		double arc_in_degrees = 360.0 * ratio;
		
		TextStroke ts = new TextStroke(wrap, g2.getFont(), false, false);
		// Both arcs are centred at -45 degrees, the lower right of the circle in Java2D's angle
		// convention. The text arc is 14 pixels outside the loupe and the backing band 10 pixels
		// outside. m_TextShape keeps the stroked text.
		Arc2D.Double arc = new Arc2D.Double(dx1 - 14 , dy1 - 14, destSize + 28, destSize + 28, -arc_in_degrees / 2.0 - 45, arc_in_degrees, /* Arc2D.OPEN */ 0);
		m_TextShape = ts.createStrokedShape(arc);
		
		// A 14-pixel round-capped band in translucent white goes behind the text, which is then
		// filled in translucent black.
		g2.setStroke(new BasicStroke(14, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Arc2D.Double arc2 = new Arc2D.Double(dx1 - 10 , dy1 - 10, destSize + 20, destSize + 20, -arc_in_degrees / 2.0 - 45, arc_in_degrees, /* Arc2D.OPEN */ 0);
		
		g2.draw(arc2);
		
		g2.setColor(new Color(0, 0, 0, 128));	
		g2.fill(m_TextShape);
		g2.setStroke(olds);
		g2.setTransform(ot);
		
	}
	// 
	private void paintNumImages(Graphics g, int x, int y) 
	{
		// The count is drawn only when the template holds more than one study image, left-aligned
		// at (x, y).
		int numberOfLayers = 1;
		if (m_CTemplateImage != null) 
		{
			LinkedList<CStudyImage> cstudyImages = m_CTemplateImage.getCStudyImages();
			if (!cstudyImages.isEmpty())
				numberOfLayers = cstudyImages.size();
		}
		if (numberOfLayers > 1) 
		{
			paintString(g, Integer.toString(numberOfLayers), x, y, false, false, false, false, true);
		}
	}
	// 
	private Rectangle2D paintString(Graphics g, String text, int x, int y) 
	{
		return paintString(g, text, x, y, false, false);
	}
	// 
	private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small) 
	{
		return paintString(g, text, x, y, selected, small, false, false, false);
	}
	// 
	private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small,
      boolean anno, boolean bUseColor, boolean alignLeft) 
	{
		// Draws text in a padded box (text bounds plus 8 by 4 pixels) whose top-left is (x, y);
		// unless alignLeft, the box is centred on x instead. Returns that box so callers can stack
		// labels or store it. Text 60 x 14 centred at x = 100 gives a box from 66 to 134.
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,	RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Font oldfont = g.getFont();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Composite acomposite = g2.getComposite();
		
		// paint the Button-look for the image strings
		float alpha = 0.5f;
		if (!selected) 
		{
			// Translucency applies only to annotation labels, and only to their background, since
			// the composite is restored before the text is drawn. The background is 50 percent
			// opaque when selected and 20 percent otherwise.
			alpha = 0.2f;
		}
    
		int type = AlphaComposite.SRC_OVER;
		AlphaComposite composite = java.awt.AlphaComposite.getInstance(type, alpha);
		
		if (small) 
		{
			// The static navigator font is used only for small labels. It must be assigned
			// elsewhere before such labels are drawn.
			g.setFont(m_IntraNavigatorPanelFont);
		}
		
		if (anno) 
		{
			// Annotation labels use the current font two points larger.
			float fontsize = oldfont.getSize2D() + 2;
			g.setFont(oldfont.deriveFont(fontsize));
		}
		
		FontMetrics fm = g.getFontMetrics();
		int desc = fm.getDescent();
		int textHeight = fm.getHeight() - desc;
		
		Rectangle2D r2d = fm.getStringBounds(text, g);
		int w = (int) r2d.getWidth() + 8;
		int h = (int) r2d.getHeight() + 4;
		if(!alignLeft) x -= (w / 2);
		Color c = g.getColor();
		
		if (anno)
			g2.setComposite(composite);
		
		if (selected) 
		{
			g2.setColor(Color.BLUE);
			g2.fillRoundRect(x, y, w, h, (int) ((h / 2) - 0.5), (int) ((h / 2) - 0.5));
			g2.setColor(Color.WHITE);
		}
		//DARK IMAGE (CBCT Images)
		else if (m_CDImage.getImageType() == 5) 
		{
			g2.setColor(Color.BLACK);
			g2.fillRect(x, y, w, h);
			if (!bUseColor)
				g2.setColor(Color.WHITE);
			else
				g2.setColor(c);
		} 
		//LIGHT IMAGE
		else 
		{
			g2.setColor(COLOR_TEXT_BG);
			g2.fillRoundRect(x, y, w, h, (int) ((h / 2) - 0.5), (int) ((h / 2) - 0.5));
			if (!bUseColor)
				g2.setColor(Color.BLACK);
			else
				g2.setColor(c);
		}
		g2.setComposite(acomposite);
		// The baseline is the box top plus 2 pixels of padding plus height minus descent, raised
		// by half the descent to centre the glyphs in the box.
		g.drawString(text, x + 4, y + 2 + textHeight - (desc / 2));
		g.setColor(c);
		r2d.setRect(x, y, w, h);
		// Antialiasing is switched off before returning, so callers that need it must set it
		// again.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(oldfont);
		return r2d;
	}
	// 
	public void paintAnnotations(Graphics2D g2, boolean changefont) 
  {
		// the current ImageView have no visible decoded image
		if ((m_CDImage == null) || (m_CDImage.getCImage() == null))
      return;
		// prepare some fine rendering mode
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,	RomexisLookAndFeel.getTextAntialias());
		// Paints every active annotation of the image, then the pending one. The Graphics must
		// already be translated to the scaled image origin, as paintImage does, because shapes are
		// built in zoomed image coordinates.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		
		// get the list of existing annotations
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		// we have to re-places the current color of the Graphics2D object at the end of this method
		Color origColor = g2.getColor();
		// storage for the current annotation color
		Color colorAnn = null;
		// preselect red color for the current graphics object
		g2.setColor(Color.RED);
		float[] dash = new float[] { 5, 3 };
		float dash_phase = 1;
		// get the current basic stroke object from the current graphics object
		BasicStroke defaultStroke = (BasicStroke) g2.getStroke();
	  Stroke selectionStroke = null;
		Stroke printingStroke = null;
		// not printing or bw images
		if ((!m_IsPrinting) && (!m_IsBW))
			selectionStroke = new BasicStroke(2);
		// printing or bw images
		else 
			printingStroke = new BasicStroke(2);
		
		// we have at least one annotation
		if (cannotations != null)
		{
			// parse all annotation one-by-one
			for (CAnnotation cann : cannotations)
			{
				// skip annotations that are not active or not to be painted in the current mode
				if ((cann.getStatus() != 1) || 
						((cann.getType() == 51) && (!m_ShowPrintCrop)) ||
						((m_ShowPrintCrop) && (cann.getType() != 51)) ||
						((cann.getType() == 9) && (m_IsInExportMode)) ||
						// -> text group annotations
						((cann.getType() == 58) ||
						 (cann.getType() == 57) ||
						 (cann.getType() == 56) ||
						 (cann.getType() == 55) ||
					   (cann.getType() == 54)))
				{
          // Skipped: inactive annotations; type 51 unless print-crop display is on, and everything
          // else when it is; type 9 in export mode; and types 54 to 58.
          continue;
				}
				
				// m_HiddenAnnotations container is not empty
				if (m_HiddenAnnotations != null && !m_HiddenAnnotations.isEmpty())
				{
					// look for m_CDImage.m_CImage.cann element in the m_hiddenAnnotations list
					boolean bHidden = false;
					
					// An annotation is hidden if the set contains it, or if a hidden entry has the
					// same non-zero ID, or the same number when the ID is 0. A measurement label
					// is also hidden when its active owning measurement, found via its label list
					// or children, matches a hidden entry the same way.
					if (m_HiddenAnnotations.contains(cann))
					{
						bHidden = true;
						continue;
					}
					else
					{
						// look the image annotations
						for (CAnnotation hiddenAnno : m_HiddenAnnotations)
						{
							if (hiddenAnno == null) 
								continue;
						
							// look for annotation ID
							if (((hiddenAnno.getAnnotationID() == cann.getAnnotationID()) && (cann.getAnnotationID() != 0))
									|| 
									// look for annotation number of annotations without ID
									((hiddenAnno.getAnnotationNumber() == cann.getAnnotationNumber()) &&
											cann.getAnnotationID() == 0))
							{
								bHidden = true;
								break;
							}
							// try to find in measurement text groups
							else
							{
								// this is a measurement text label
								if (cann.isMeasurementText())
								{
									LinkedList<CAnnotation> annos = m_CDImage.getCImage().getCAnnotations();
									if ((annos != null) && (!annos.isEmpty()))
									{
										for(CAnnotation an: annos)
										{
											if (an == null)
												continue;
											if(an.isActive())
											if (CAnnotation.isMeasurement(an.getType()))
											{
												LinkedList<CAnnotation> childList = an.getMeasurementTextAnnotations();
												
												if (childList != null && !childList.isEmpty())
												{
													for (CAnnotation child : childList)
													{
														if (((child == cann) || ((child.getAnnotationID() == cann.getAnnotationID()) && (cann.getAnnotationID() != 0))) &&
																((an.getAnnotationID() == hiddenAnno.getAnnotationID() && an.getAnnotationID() != 0) ||
																(hiddenAnno.getAnnotationNumber() == an.getAnnotationNumber() && an.getAnnotationID() == 0)))
														{
															bHidden = true;
															break;
														}
													}
												}
												
												if (bHidden)
												{
													break;
												}
												
												childList = an.getChildren();
												if (childList != null && !childList.isEmpty())
												{
													for (CAnnotation child : childList)
													{
														if ((child.getAnnotationID() == cann.getAnnotationID()) &&
																((an.getAnnotationID() == hiddenAnno.getAnnotationID() && an.getAnnotationID() != 0) ||
																		(hiddenAnno.getAnnotationNumber() == an.getAnnotationNumber() && an.getAnnotationID() == 0)))
														{
															bHidden = true;
															break;
														}
													}
												}
											}
											if (bHidden)
											{
												break;
											}
										}
									}
									
								}
							}
						}
					}
					if (bHidden)
					{
						continue;
					}
				}
				
				// set when the annotation has already been painted
				boolean bPainted = false;
				// get annotation scaling factor
				float annsize = cann.getAnnotation().getAnnotationSize() / 100f;
				// minimal size
				if (annsize < 0.1f)
					annsize = 0.1f;
				// get current annotation scaling factor
				float ps = (float)this.getCImage().getCalibScale();
				// is not acceptable, re-calculate
				if (ps < 0.00001)
					ps = (float)m_CDImage.getCImage().getDefaultPixelSize_mm();
				// apply current zoom-factor
				annsize = annsize / ps;
				// Stroke width is the annotation size / 100 (at least 0.1), divided by the
				// calibration scale, times the zoom. Size 10 with scale 0.1 and zoom 2 gives 0.1 /
				// 0.1 * 2 = 2 pixels. The scale falls back to the default pixel size below
				// 0.00001.
				annsize = annsize * (float) m_ZoomFactor;
				// not printing or bw image
				if ((!m_IsPrinting) && (!m_IsBW))
				{
					// selected annotation
					if (cann.isSelected())
					{
						// A selected shape is painted twice: first green with a stroke 2 pixels
						// wider as a halo, then in its own colour at normal width on top. Type 9
						// gets the green dashed outline instead, and type 20 gets no second pass.
						// bPainted stops the generic paint below.
						g2.setColor(Color.GREEN);
						g2.setStroke(new BasicStroke(annsize + 2));
						if (!cann.isText())
						{
							if (cann.getType() != 9)
							{
								paintAnnotation(g2, cann, Color.GREEN);
							}
							colorAnn = cann.getColor();
							
							if (colorAnn != null)
							{
								g2.setColor(colorAnn);
							}
							else
							{
								g2.setColor(Color.WHITE);
							}
							g2.setStroke(new BasicStroke(annsize));
							if ((cann.getType() == 9))
								paintAnnotation(g2, cann, Color.GREEN);
							
							if ((cann.getType() != 20) && (cann.getType() != 9) && (m_ShowAnnotations))
								paintAnnotation(g2, cann, null);
							bPainted = true;
						}
					}
					// non-selected annotations
					else 
					{
						colorAnn = cann.getColor();
						if (colorAnn != null) 
						{
							g2.setColor(colorAnn);
						} 
						else 
						{
							g2.setColor(Color.WHITE);
						}
						g2.setStroke(new BasicStroke(annsize));
					}
				}
				// printing or BW image
				else 
				{
					// Black-and-white output draws everything in white. Colour printing keeps the
					// annotation colours, and both use the plain stroke without a halo.
					if (m_IsBW) 
					{
						g2.setColor(Color.WHITE);
					} 
					else 
					{
						colorAnn = cann.getColor();
						if (colorAnn != null) {
							g2.setColor(colorAnn);
						} else {
							g2.setColor(Color.WHITE);
						}
					}
					g2.setStroke(new BasicStroke(annsize));
				}
				
				// painting text annotation:
				if (cann.isText()) 
				{
					// The configured fonts apply only when printing, exporting or painting without
					// changefont, and only if initFonts loaded both. Otherwise the Graphics font
					// is used as it is.
					if (((m_IsPrinting) || (m_IsInExportMode) || (changefont == false))
							&& (m_MeasurementFont != null) && (m_AnnotationFont != null) ) 
					{
						if (cann.isMeasurementText()) 
						{
							g2.setFont(m_MeasurementFont);
						} 
						else 
						{
							g2.setFont(m_AnnotationFont);
						}
					}
					paintTextAnnotation(g2, cann);
				}  
				// shape annotation is not selected
				else if ((!bPainted) && (!cann.isSelected())) 
				{
					paintAnnotation(g2, cann, null);
				}
			}
		}
		// The last annotation's colour is left on the Graphics while the pending annotation is
		// drawn in green with the default stroke. The caller's colour is restored afterwards.
		if (colorAnn != null)
		{
			g2.setColor(colorAnn);
		}
		g2.setStroke(defaultStroke);
		if (m_NewAnnotation != null) 
		{
			g2.setColor(Color.GREEN);
			paintAnnotation(g2, m_NewAnnotation, Color.GREEN);
		}
		g2.setColor(origColor);
		
		// When printing, antialiasing stays on for whatever the print job draws next.
		if (!m_IsPrinting) 
		{
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		// -----------------------------------------------------------
	}
	// paint a calibrated ruler at the top left corner of the image
	private void paintRuller(Graphics2D g2)
	{
		// Draws a ruler from the top-left of the screen-image rectangle, 50 divided by the
		// calibration scale long in image pixels: 500 at scale 0.1. RullerShape paints it at the
		// current zoom. Only calibrated images get a ruler.
		if ((m_CDImage == null) || (m_CDImage.getCImage() == null) || (!m_CDImage.getCImage().isCalibrated()))
			return;
		
    Rectangle r = this.getScreenImageSize();
		if (r == null)
			return;
		
		RxLogWriter.LOG.debug("paintRuller: " + r.getX() + "," + r.getY() + " w,h:" + r.getWidth() + "," + r.getHeight());
		{
			double x1 = r.getX();
			double y1 = r.getY();
			double calib = m_CDImage.getCImage().getCalibScale();
			double x2 = x1+50/calib;
			double y2 = y1;
			Color old = g2.getColor();
			g2.setColor(Color.GREEN.darker());
			RullerShape ruller = new RullerShape(x1, y1, x2, y2);
			ruller.setCalib(calib);
			ruller.paint(g2, m_ZoomFactor);
			g2.setColor(old);
		}
	}
	// paint a single shape annotation
	private void paintAnnotation(Graphics2D g2, CAnnotation cannotation, Color cannotationColor) 
	{
		// skip hidden measurements and annotations
		if ((!m_ShowMeasurements) && (CAnnotation.isMeasurement(cannotation.getType())))
			return;
		if ((!m_ShowAnnotations) && (CAnnotation.isAnnotation(cannotation.getType())))
			return;
		// prepare some shape-types
		boolean isLength = cannotation.getType() == 20;
		boolean isAngle = cannotation.getType() == 21;
		boolean isPrintCrop = cannotation.getType() == 51;
		boolean isROI = cannotation.getType() == 9;
		// get the shapes of the current annotation
		cannotation.resetShapes();
		// Shapes are rebuilt on every paint for the current zoom and calibration scale, so no
		// shape built for an earlier zoom survives.
		Shape[] shapes = cannotation.getShapes(m_ZoomFactor, this.getCImage().getCalibScale());
		// store the current color and stroke objects from the Graphics2D instance
		Color origColor = g2.getColor();
		Stroke origStroke = g2.getStroke();
		// flag if the annotation already painted
		boolean alreadyPainted = false;
		// allow antialiasing
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// annotation is crop region
		if (isPrintCrop) 
		{
      // define the color of painting
			g2.setColor(Color.BLUE.brighter().brighter());
			// define dash pattern through graphics2D
			float[] dash1 = { 5.0f };
			// Type 51 is outlined with a 5-pixel dash and captioned 6 pixels above its minimum
			// corner in m_PrintCropFont.
			BasicStroke bs = new BasicStroke(1, BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND, 10.0f, dash1, 0.0f);
			g2.setStroke(bs);
			// lets show the crop region labled
			int x = cannotation.getMinX(m_ZoomFactor);
			int y = cannotation.getMinY(m_ZoomFactor);
			Font oldfont = g2.getFont();

			g2.setFont(m_PrintCropFont);
			g2.getFontMetrics();

			g2.drawString("Crop Region", x, y - 6);
			g2.setFont(oldfont);
		} 
		// annotation can be ROI (Region of Interest)
		else if (isROI)
		{
			float[] dash1 = { 2.0f };
			// Type 9 uses a finer 2-pixel dash. The colour is decided below.
			BasicStroke bs = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0f, dash1, 0.0f);
			g2.setStroke(bs);
		}
		// Colour precedence: the caller's override (green for selection and the pending
		// annotation), then the annotation's own colour, then red.
		Color annoColorToUse = cannotationColor != null ? cannotationColor : cannotation.getColor();
		if (annoColorToUse == null)
      annoColorToUse = Color.RED;
		
		g2.setColor(annoColorToUse);
		// 2D implant annotation
		if (cannotation.getType() == 65) 
		{
			// Type 65 is drawn as a scaled and rotated implant bitmap instead of its shapes.
			paintImplant2D(g2, cannotation);
		} 
		// shape is not null
		else if (shapes != null) 
		{
			for (int n = 0; n < shapes.length; n++) 
			{
				if (shapes[n] != null) 
				{
					// rulers in smiledesign are painted with the pixel size of the image
					if ((SMILEDESIGN) && (shapes[n] instanceof RullerShape)) 
					{
						// In smile-design mode, rulers are painted by RullerShape with the
						// calibration scale, or the default pixel size below 0.00001. The stroke
						// is restored afterwards.
						float ps = (float) this.getCImage().getCalibScale();
						
						if (ps < 0.00001)
							ps = (float) m_CDImage.getCImage().getDefaultPixelSize_mm();
						
						float calib = ps;
						Stroke origStroke2 = g2.getStroke();
						RullerShape ruller;
						if (shapes[n] instanceof RullerShape) 
						{
							ruller = (RullerShape) shapes[n];
							ruller.setColor(annoColorToUse);
						} 
						else 
						{
							Line2D.Double line = (Line2D.Double) shapes[n];
							ruller = new RullerShape(line.getX1(), line.getY1(), line.getX2(), line.getY2());
							ruller.setColor(annoColorToUse);
						}
						if (calib > 0.00001)
							ruller.setCalib(calib);
						
						if (ruller != null)
							ruller.paint(g2, m_ZoomFactor);
						
						g2.setStroke(origStroke2);
						alreadyPainted = true;
					} 
					else {
						// Polygons are filled, for example arrow heads, while every other shape is
						// outlined with the current stroke.
						if (shapes[n] instanceof Polygon)
              g2.fill(shapes[n]);
            else
              g2.draw(shapes[n]);
					}
				}
			}
		}
    // the annotation is a selected one
		if (cannotation.isSelected())
		{
			// Vertex handles get a 2-pixel black outline under a 1-pixel red one, so they stay
			// visible on light and dark images.
			LinkedList<Shape> vertexRects = cannotation.getVertexRects();
			if (vertexRects != null) 
			{
				Color oldColor1 = g2.getColor();
				Stroke old = g2.getStroke();
        // draw black surroundings of the vertex rectangles
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.BLACK);
				for (Shape shape : vertexRects) 
				{
					if (shape != null)
            g2.draw(shape);
				}
        // now draw the vertex rectangles in red
				g2.setStroke(new BasicStroke(1));
				g2.setColor(Color.RED);
				for (Shape shape : vertexRects) 
				{
					if (shape != null)
            g2.draw(shape);
				}
        // 
				g2.setStroke(old);
				g2.setColor(oldColor1);
			}
		}
		// paint the measurement texts of new length and angle measurements
		if ((isLength || isAngle) && cannotation.getAnnotationID() == 0) 
		{
			// Measurement labels are painted here only while a length or angle measurement has no
			// ID yet.
			LinkedList<CAnnotation> cannotations = cannotation.getMeasurementTextAnnotations();
			if (cannotations != null) 
			{
				for (CAnnotation cann : cannotations) 
				{
					// "human" readable text of the measurement:
					paintTextAnnotation(g2, cann);
					
				}
			}
		}
		g2.setColor(origColor);
		g2.setStroke(origStroke);
	}
	// temporary images
	BufferedImage[] m_Implant2D_Images = null;
	// load temporary images from resource
	private void loadImplant2DImages() 
	{
		// 
		synchronized (this) 
    {
			// The bitmaps are loaded once per view under the view's lock. Each resource icon is
			// painted into an ARGB image so drawImage can transform it.
			if (m_Implant2D_Images == null) 
      {
				String[] files = { 
            "implant_height_30.png", 
            "implant_height_60.png", 
            "implant_height_120.png" 
        };
				// create new bufferedImage array
				m_Implant2D_Images = new BufferedImage[files.length];
				// load the images from resource
				int idx = 0;
				for (String file : files) 
        {
					// prepare icon and Bufferedimage objects
					ImageIcon implantIcon = RxLibImg.loadIcon(file);
					BufferedImage img = new BufferedImage(implantIcon.getIconWidth(), implantIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
					//
					Graphics2D g = img.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

					implantIcon.paintIcon(null, g, 0, 0);
					g.dispose();
					m_Implant2D_Images[idx++] = img;
					
				}
			}
		}
		// -----------------------------------------------------------
	}
	//
	private void paintImplant2D(Graphics2D g2, CAnnotation ann) 
	{
		if (m_Implant2D_Images == null) 
			loadImplant2DImages();
		
		Point p1 = new Point();
		Point p2 = new Point();
		
		ann.getPoint1(p1, m_ZoomFactor);
		ann.getPoint2(p2, m_ZoomFactor);
		ann.getVertices();
		if (ann.getVertices() != null && ann.getVertices().size() > 1) 
		{
			// With at least two vertices, these override the stored points. A first point at the
			// origin draws nothing.
			p1 = new Point((int) (ann.getVertices().get(0).getX() * m_ZoomFactor), (int) (ann.getVertices().get(0).getY() * m_ZoomFactor));
			p2 = new Point((int) (ann.getVertices().get(1).getX() * m_ZoomFactor), (int) (ann.getVertices().get(1).getY() * m_ZoomFactor));
		}
		
		if (p1.getX() == 0 && p1.getY() == 0)
			return;
		
		double m_ImplantX = (p1.getX() + p2.getX()) / 2.0;
		double m_ImplantY = (p1.getY() + p2.getY()) / 2.0;
		
		AffineTransform oldT = g2.getTransform();
		
		double angle = 0.0;
		
		double x1 = p1.getX() - p2.getX();
		double y1 = p1.getY() - p2.getY();
		double x2 = 0;
		double y2 = -1000;
		// Angle between the p1 - p2 direction and straight up, negated for the rotation. When p1
		// is directly above p2 the angle is 0, so the bitmap is drawn upright.
		angle = -Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
		
		double implantLength = p1.distance(p2);
		
		// Picks whichever loaded bitmap height is closest to the implant length, starting from the
		// last one. With heights 40, 80 and 160 and a length of 70, the 80 image wins and is
		// scaled by 70 / 80 = 0.875.
		BufferedImage implantImage = m_Implant2D_Images[2];
		
		// pick the image with the height closest to the implant length
		for (BufferedImage img : m_Implant2D_Images) 
		{
			if (Math.abs(img.getHeight() - implantLength) < Math.abs(implantImage.getHeight() - implantLength) && (implantImage != img)) 
			{
				implantImage = img;
			}
		}
		
		ann.getAnnotation().getDx1();
		ann.getAnnotation().getDy1();
		double scale = implantLength / implantImage.getHeight();
		
		AffineTransform at = g2.getTransform();
		
		// Translate so the scaled bitmap's centre lies at the midpoint of p1 and p2, rotate about
		// that centre, then scale. The drawn height then equals the point distance.
		double rotX = scale * implantImage.getWidth() / 2.0;
		double rotY = scale * implantImage.getHeight() / 2.0;
		
		double dx = m_ImplantX - scale * implantImage.getWidth() / 2.0;
		double dy = m_ImplantY - scale * implantImage.getHeight() / 2.0;
		
		at.translate(dx, dy);
		at.rotate(angle, rotX,rotY);
		at.scale(scale, scale);
		
		g2.setTransform(at);
		g2.drawImage(implantImage, 0, 0, null);
		// set old transformation back
		g2.setTransform(oldT);
	}
	//
	private void paintLineConnector(Graphics2D g2, CAnnotation cannotation, CAnnotation label) 
	{
		// Draws a leader from the label's point 1 to its perpendicular foot on the line through
		// the annotation's first two vertices, plus a rounded frame around the label's last text
		// rectangle. Annotations without at least two vertices draw nothing.
		Point labelPoint = new Point();
		label.getPoint1(labelPoint, m_ZoomFactor);
		Point p1 = null;
		Point p2 = null;
		if (!cannotation.canHaveVertices()
				|| cannotation.getVertices() == null || cannotation
						.getVertices().size() < 2) 
		{
			return;
		} 
		else 
		{
			if (!cannotation.canHaveVertices()) 
			{
				p1 = new Point();
				p2 = new Point();
				cannotation.getPoint1(p1, m_ZoomFactor);
				cannotation.getPoint2(p2, m_ZoomFactor);
			} 
			else 
			{
				LinkedList<AnnotationVertex> verxs = cannotation.getVertices();
				if (verxs != null && verxs.size() > 1) 
				{
					AnnotationVertex v1 = verxs.get(0);
					AnnotationVertex v2 = verxs.get(1);
					p1 = new Point((int) (v1.getX() * m_ZoomFactor),
							(int) (v1.getY() * m_ZoomFactor));
					p2 = new Point((int) (v2.getX() * m_ZoomFactor),
							(int) (v2.getY() * m_ZoomFactor));
				}
			}
			if ((p1 == null) || p2 == null)
				return;
			Point cros = CAnnotation.getPointNormalOnLine(labelPoint, p1, p2);
			g2.drawLine(cros.x, cros.y, labelPoint.x, labelPoint.y);
			Rectangle2D r = label.getTextRect();
			if (r != null) 
			{
				g2.drawRoundRect((int) r.getX(), (int) r.getY(),
						(int) r.getWidth(), (int) r.getHeight(),
						(int) (r.getWidth() / 2.0),
						(int) (r.getHeight() / 2.0));
			}
		}
	}
	//
	private void paintTextAnnotation(Graphics2D g2, CAnnotation cannotation) 
	{
		//
		if ((!m_ShowMeasurements) && (cannotation.getType() == 12))
      return;
		//
		if ((!m_ShowAnnotations) && (CAnnotation.isAnnotation(cannotation.getType())))
      return;
		
		// Type 12 follows measurement visibility and annotation types follow annotation
		// visibility. The label is drawn left-aligned at point 1, and its box is stored back as
		// the text rectangle, which paintLineConnector reads.
		int x = cannotation.getX1(m_ZoomFactor);
		int y = cannotation.getY1(m_ZoomFactor);
		String text = cannotation.getText();
		Rectangle2D r2d = paintString(g2, text, x, y, cannotation.isSelected(), false, true, true, true);
		cannotation.setTextRect(r2d);
		// -----------------------------------------------------------
	}
	//
	public void paintPatientInfo(Graphics2D g2, int viewHeight, CPatient cpatient)
	{
		// Lines stack from the bottom of the view: name, then birth date, then image date. They
		// start two line heights above the bottom, one more when a birth date exists. A decoded
		// image must be attached. An image date of 0 or less is not shown.
		int nameDisplayOrder = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
		String name = cpatient.getName(nameDisplayOrder);
		int textHeight = 10;
		FontMetrics fm = g2.getFontMetrics();
		if (fm != null)
			textHeight = fm.getHeight();
		String birthDate = cpatient.getBirthDate();
		int x = textHeight;
		int y = viewHeight - 2 * textHeight;
		if (birthDate != null)
      y = y - textHeight;
		// patient name
		paintString(g2, name, x, y);
		// birth date
		if ((birthDate != null) && (birthDate.length() > 0)) 
		{
			y = y + textHeight;
			paintString(g2, birthDate, x, y);
		}
		// imaging date
		int date = m_CDImage.getImageInfo().getImageDate();
		if (date > 0) 
		{
			String sdate = RxTimeTools.formatDate(date);
			y = y + textHeight;
			paintString(g2, sdate, x, y);
		}
		// -----------------------------------------------------------
	}
	//
	private void paintImplants(Graphics2D g2)
	{
		// Visible implants are rendered into an ARGB overlay the size of the screen image. The
		// overlay is reused and cleared to transparent when the size matches, then drawn over the
		// image at the origin.
		if (m_Implants.size() < 1)
      return;
		
		if ((m_PlanImage == null) || 
        (m_PlanImage.getWidth() != m_ScreenImage.getWidth()) || 
        (m_PlanImage.getHeight() != m_ScreenImage.getHeight()))
		{
			m_PlanImage = new BufferedImage(m_ScreenImage.getWidth(), m_ScreenImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		}
		else
		{
			int[] data = ((DataBufferInt) m_PlanImage.getRaster().getDataBuffer()).getData();
			Arrays.fill(data, 0);
		}
		// -----
		for (ImplantShape2D implant : m_Implants)
		{
			if (implant.isVisible())
				implant.drawOnImage(m_PlanImage, false, true, m_ZoomFactor, true);
		}
		// -----
		Graphics2D tempG2 = (Graphics2D)g2.create();
		tempG2.drawImage(m_PlanImage, 0, 0, null);
		// -----------------------------------------------------------
	}
	//
	private String getLabel(CTemplateImage ctimage) 
	{
		// Template type codes: 3 intraoral, 1 panoramic, 2 cephalometric, 4 photo, 5 CBCT, and 7 a
		// blank label. Any other code is labelled "Undefined".
		int nImageType = ctimage.getTemplateImage().getImageType();
		if (nImageType == 3) 
		{
			return RxText.L_INTRA;
		} 
		else if (nImageType == 1)
		{
			return RxText.L_PANORAMIC;
		}
		else if (nImageType == 2) 
		{
			return RxText.L_CEPHALOMETRIC;
		}
		else if (nImageType == 4) 
		{
			return RxText.L_PHOTO;
		} 
		else if (nImageType == 5) 
		{
			return RxText.L_CBCT;
		} 
		else if (nImageType == 7) 
		{
			return " ";
		} 
		else 
		{
			return "Undefined";
		}
	}
	//
	private void paintTemplateImage(Graphics2D g2, boolean bThumbnail)
	{
		// Draws the placeholder for an empty slot. The template size is shrunk by the zoom when it
		// is below 1, otherwise it is fitted into the view if larger, then placed by the alignment
		// codes. A 1000 x 500 slot in an 800 x 800 view at zoom 1 gets scale 0.8, becomes 800 x
		// 400, and is centred at y = 200.
		if (m_CTemplateImage.isVoid())
      return;

		
		TemplateImage templateImage = m_CTemplateImage.getTemplateImage();
		int expOrder = templateImage.getExposureOrder();
		int orientation = templateImage.getOrientation();
		
		// The template's alignment is copied into the view on every placeholder paint, overriding
		// setAlignmentX and setAlignmentY.
		m_AlignmentX = templateImage.getAlignmentX();
		m_AlignmentY = templateImage.getAlignmentY();
		
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		FontMetrics fontMetrics = g2.getFontMetrics();
		double width = m_CTemplateImage.getWidth();
		double height = m_CTemplateImage.getHeight();
		if (m_ZoomFactor > 0 && m_ZoomFactor < 1)
		{
			width = (int) (m_ZoomFactor * width);
			height = (int) (m_ZoomFactor * height);
		}
		else if (width > m_Bounds.width || height > m_Bounds.height)
		{
			double scaleX = m_Bounds.width / width;
			double scaleY = m_Bounds.height / height;
			double scale = Math.min(scaleX, scaleY);
			width = scale * width;
			height = scale * height;
		}
		
		double x = 0;
		double y = 0;


		if (m_AlignmentX == 1)
			x = 0;
		else if (m_AlignmentX == 2)
			x = m_Bounds.width - width;
		else
			x = (m_Bounds.width - width) / 2;
		
		if (m_AlignmentY == 1)
			y = 0;
		else if (m_AlignmentY == 2)
			y = m_Bounds.height - height;
		else
			y = (m_Bounds.height - height) / 2;
		
		// The rectangle is inset by one pixel on each side, so the frame stays inside the slot.
		Rectangle rectImage = new Rectangle((int) x + 1, (int) y + 1, (int) width - 2, (int) height - 2);
		
		Color cbackground = Color.GRAY;
		Color ctext = Color.WHITE;
		String label = getLabel(m_CTemplateImage);
		// Thumbnails are white with black text and show the exposure number, or no label when
		// there is no order.
		if (bThumbnail) 
		{
			cbackground = Color.WHITE;
			ctext = Color.BLACK;
			if (expOrder > 0)
			{
				label = Integer.toString(expOrder);
			}
			else
			{
				label = null;
			}
		}
		
		if (m_CTemplateImage != null) 
		{
			String RFID = m_CTemplateImage.getRFID();
			
			// A slot with an RFID turns yellow once the RFID has been read and light blue before
			// that, always with black text.
			if (RFID != null && !RFID.isEmpty()) 
			{
				if (m_CTemplateImage.getRFIDRead()) 
				{
					cbackground = Color.YELLOW;
				}
				else 
				{
					cbackground = new Color(0.5294118f,		0.80784315f,0.98039216f,1.0f);
				}
				ctext = Color.BLACK;
			}
		}
		
		g2.setColor(cbackground);
		g2.fillRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
		
		if (label != null) 
		{
			g2.setColor(ctext);
			int dx = fontMetrics.stringWidth(label) / 2;
			int tx = rectImage.x + rectImage.width / 2 - dx;
			int ty = rectImage.y + rectImage.height / 2;
			g2.drawString(label, tx, ty);
			
			if (m_CTemplateImage != null) 
			{
				String RFID = m_CTemplateImage.getRFID();
				if (RFID != null && !RFID.isEmpty())
				{
					// The RFID caption sits 15 pixels below the type label, shifted 30 pixels
					// left, in a 16-point font.
					String outRFID = " RFID Read ";
					ty += 15;
					tx -= 30;
					Font oldfont = g2.getFont();
					g2.setFont(oldfont.deriveFont(16f));
					g2.drawString(outRFID, tx, ty);
					g2.setFont(oldfont);
				}
			}
			
			// paint tooth mask string in view mode (but not thumbs mode & intra images only)
			if (!bThumbnail && templateImage.getImageType() == 3)
			{
				// For intraoral slots in full view with a non-zero tooth mask, the quadrant string
				// is added below, in the tooth numbering system chosen in the settings.
				if (templateImage.getToothMask() != 0)
				{
					ToothMask tm = new ToothMask(templateImage.getToothMask());
					String qstr = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
					
					dx = fontMetrics.stringWidth(qstr) / 2;
					tx = rectImage.x + rectImage.width / 2 - dx;
					ty += fontMetrics.getHeight() - 2;
					
					g2.drawString(qstr, tx, ty);
				}
			}
			//
		}

		// The exposure order goes to the top-left corner in full view. When no label set the text
		// colour, it is set here.
		if (expOrder > 0 && !bThumbnail) 
		{
			if (label == null)
				g2.setColor(ctext);
			
			String order = Integer.toString(expOrder);
			g2.drawString(order, rectImage.x + 4, rectImage.y + fontMetrics.getHeight());
		}
		
		if (!bThumbnail)
			paintOrientationMark(g2, fontMetrics, orientation, rectImage.x, rectImage.y, rectImage.width, rectImage.height);

		// A selected slot gets a two-pixel blue frame, or three pixels in full view. Otherwise it
		// gets a black frame, plus a second one 2 pixels inside in full view.
		if (this.isSelected() && (m_PaintSelection)) 
		{
			g2.setColor(Color.BLUE);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			rectImage.grow(-1, -1);
			g2.setColor(Color.BLUE);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			
			if (!bThumbnail) 
			{
				g2.setColor(Color.BLUE);
				rectImage.grow(-1, -1);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			}
		}
		else
		{
			g2.setColor(Color.BLACK);
			g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			
			if (!bThumbnail) 
			{
				rectImage.grow(-2, -2);
				g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
			}
		}
		return;
	}
	//
	private void paintOrientationMark(Graphics2D g2, FontMetrics fontMetrics, int orientation, int x, int y, int width, int height) 
	{
		// Marks one edge with a small black bar sized from the letter I: 0 marks the middle of the
		// right edge, 90 the top, 180 the left and 270 the bottom. For 90 and 270 the bar's sides
		// are swapped so it lies along the edge. Any other value draws nothing.
		String tmp = "I";
		int sizeX = fontMetrics.stringWidth(tmp) + 2;
		int sizeY = fontMetrics.getHeight() + 2;
		int nMidX = x + width / 2;
		int nMidY = y + height / 2;
		int owidth = 0;
		int oheight = 0;
		int left = x;
		int top = y;
		switch (orientation) 
		{
			case 0:
				left = x+width-sizeX;
				owidth = sizeX;
				top = nMidY-sizeY/2;
				oheight = sizeY;
				break;
			case 90:
				left = nMidX-sizeY/2;
				owidth = sizeY;
				top = y;
				oheight = sizeX;
				break;
			case 180:
				left = x;
				owidth = sizeX;
				top = nMidY-sizeY/2;
				oheight = sizeY;
				break;
			case 270:
				left = nMidX-sizeY/2;
				owidth = sizeY;
				top = y+height-sizeX;
				oheight = sizeX;
				break;
			default:
				return;
		}
		g2.setColor(Color.BLACK);
		g2.fillRect(left, top, owidth, oheight); 
	}
	//
	public void resetAnnotationShapes() 
	{
		// Clears the cached shapes of all annotations and of the pending one, so the next paint
		// rebuilds them for the current view.
		if (m_CDImage == null)
      return;
		
		LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
		if (cannotations != null) 
		{
			for (CAnnotation cann : cannotations)
				cann.resetShapes();
		}
		if (m_NewAnnotation != null) 
		{
			m_NewAnnotation.resetShapes();
		}
	}
	//
	public boolean pointInImage(int x, int y)
	{
		// Takes screen coordinates. An axis is checked only when the offset on it is positive, and
		// the range includes the far edge at offset plus width. A zero or negative offset accepts
		// any value on that axis. Returns false before the first scaled image exists.
		if (m_ScaledImage == null) 
		{
			RxLogWriter.LOG.debug("pointInImage - m_ScaledImage is null, ret false");
			return false;
		}
		if (m_Offset.x > 0) 
		{
			if ((x < m_Offset.x) || (x > m_ScaledImage.getWidth() + m_Offset.x))
				return false;
		}
		if (m_Offset.y > 0) 
		{
			if ((y < m_Offset.y) || (y > m_ScaledImage.getHeight() + m_Offset.y))
				return false;
		}
		return true;
	}
	//
	private void calcMinScrollPos() 
	{
		// Uses the zoomed unscaled image size, truncated. An 1000-pixel-wide image at zoom 0.5 in
		// an 800-pixel view gives 800 - 500 = 300, so no horizontal scrolling.
		if ((m_CDImage == null) || (m_CDImage.getImage() == null))
      return;
		
		BufferedImage image = m_CDImage.getImage();
		int w = (int) (image.getWidth() * m_ZoomFactor);
		int h = (int) (image.getHeight() * m_ZoomFactor);
		m_ScrollMin.x = m_Bounds.width - w;
		m_ScrollMin.y = m_Bounds.height - h;
	}
	LinkedList<IOffsetListener> m_OffsetListeners = new LinkedList<IOffsetListener>();
	// interface implementation field
	private IImageControlPaintListener m_ImageControlPaintListener;
	// add an offset listener once
	public void addOffsetListener(IOffsetListener listener)
	{
		// Listeners are compared by identity, so adding the same object twice registers it once.
		for (IOffsetListener l : m_OffsetListeners)
		{
			if (l == listener)
				return;
		}
		m_OffsetListeners.add(listener);
	}
	// keep at least some pixels of the image visible and notify the offset listeners
	private void checkOffset()
	{
		// Keeps at least 10 pixels of the image inside the view. With width 800, offset -795
		// leaves only 5 visible, so it becomes -790. In a 1000-pixel view, offset 995 becomes 990.
		// Without a scaled image no clamp is applied.
		if (m_ScaledImage != null) 
		{
			int sw = m_ScaledImage.getWidth();
			int sh = m_ScaledImage.getHeight();
			int bw = m_Bounds.width;
			int bh = m_Bounds.height;
			int pixel_limit = 10;
			
			if (m_Offset.x < 0) 
			{
				if (m_Offset.x + sw < pixel_limit)
					m_Offset.x = -sw + pixel_limit;
			}
			else 
			{
				if (m_Offset.x - bw > -pixel_limit)
					m_Offset.x = bw - pixel_limit;
			}
			
			if (m_Offset.y < 0) 
			{
				if (m_Offset.y + sh < pixel_limit)
					m_Offset.y = -sh + pixel_limit;
			} 
			else 
			{
				if (m_Offset.y - bh > -pixel_limit)
					m_Offset.y = bh - pixel_limit;
			}
		}
		
		// Every listener is notified on every call, even when the offset did not change.
		for (IOffsetListener l : m_OffsetListeners)
		{
			l.offSetChanged(m_Offset.x, m_Offset.y);
		}	
	}
	
	/**
	 * When true, paintAnnotation paints ruler shapes through RullerShape with calibration.
	 */
	public boolean SMILEDESIGN = false;
	
	//
	private boolean getNextZoomInFactor() 
	{
		// ZOOM_FACTORS runs from 5 down to 0.025, in steps of 0.05 above 1 and 0.025 below.
		// Scanning from the small end, the first entry larger than the current zoom is the next
		// step up: 1.0 goes to 1.05, and an off-table 0.33 goes to 0.35. At 5 nothing is larger,
		// so false is returned and the zoom is unchanged.
		boolean found = false;
		for (int n = ZOOM_FACTORS.length - 1; (n >= 0 && !found); n--)
			if (ZOOM_FACTORS[n] > m_ZoomFactor) 
			{
				m_ZoomFactor = ZOOM_FACTORS[n];
				found = true;
			}
		return found;
	}
	//
	private boolean getNextZoomOutFactor() 
	{
		// Scanning from the large end, the first smaller entry is taken: 1.0 goes to 0.975 and
		// 0.33 to 0.325. At 0.025 or below, false is returned.
		boolean found = false;
		for (int n = 0; (n < ZOOM_FACTORS.length && !found); n++)
			if (ZOOM_FACTORS[n] < m_ZoomFactor) 
			{
				m_ZoomFactor = ZOOM_FACTORS[n];
				found = true;
			}
		return found;
	}
	//
	public double getMaxZoomFactor() 
	{
		return ZOOM_FACTORS[0];
	}
	//
	public double getMinZoomFactor()
	{
		return ZOOM_FACTORS[ZOOM_FACTORS.length - 1];
	}
	// calculates the scale of the image before painting
	public void calcZoomToFitFactor() 
	{
		// Fit factor is the smaller of the view-to-image ratios: an 800 x 600 view and a 1600 x
		// 1000 image give min(0.5, 0.6) = 0.5. An enabled crop replaces the image size, so a 400 x
		// 300 crop gives 2. A non-positive result, such as from an empty view, falls back to 1.
		if (m_CDImage == null)
			return;
    
		BufferedImage image = m_CDImage.getImage();
		int w = image.getWidth();
		int h = image.getHeight();
		checkBounds();
		double dScaleX = (double) m_Bounds.width / w;
		double dScaleY = (double) m_Bounds.height / h;
		m_ZoomFactor = Math.min(dScaleX, dScaleY);
		if (m_ZoomFactor <= 0)
			m_ZoomFactor = 1;
		
		// -- calculate zoomfactor based on cropped values --
		Rectangle imageCrop = m_CDImage.getImageCrop();
		if (imageCrop != null && m_CDImage.imageCropEnabled()) 
		{
			w = (int) imageCrop.getWidth();
			h = (int) imageCrop.getHeight();
			dScaleX = (double) m_Bounds.width / w;
			dScaleY = (double) m_Bounds.height / h;
			m_ZoomFactor = Math.min(dScaleX, dScaleY);
			if (m_ZoomFactor <= 0)
				m_ZoomFactor = 1;
		}
	}
	// 
	private void calcZoomToFitWidthFactor() 
	{
		// An image that fits on both axes stays at 1 and is never enlarged. Otherwise the width
		// ratio is used even if the height then overflows: 1600 x 500 in an 800 x 600 view gives
		// 0.5.
		if (m_CDImage == null)
			return;
		BufferedImage image = m_CDImage.getImage();
		int w = image.getWidth();
		int h = image.getHeight();
		checkBounds();
		if (w < m_Bounds.getWidth() && h < m_Bounds.getHeight())
		{
			m_ZoomFactor = 1;
		}
		else
		{
			double dScaleX = (double) m_Bounds.width / w;
			m_ZoomFactor = dScaleX;
		}
	}
	// (update_rec)
	public void makeScaledImage(boolean readOnly) 
	{
		makeScaledImage(readOnly, null);
	}
	// calculate the scaled image for the view
	public void makeScaledImage(boolean readOnly, java.awt.Rectangle update_rec) 
	{
		// Scales the display image bilinearly at the current zoom into m_ScaledImage and sets
		// m_ScreenImage to it, or to a pseudo-coloured ARGB copy. update_rec is passed on to
		// bilinearScale. Sizes round to the nearest pixel: 1001 x 801 at zoom 0.5 becomes 501 x
		// 401.
		if (m_CDImage == null)
      return;
		if (m_CDImage.isOptimizeContrast()) 
    {
			RxLogWriter.LOG.debug("OptimizeContrast is ON");
			// Contrast optimisation rebuilds the display image around the last stored point before
			// scaling. Without a point, it only logs and scales the current display image.
			if (m_LastPointOptimizeContrast != null) 
			{
				Point ptScreen = (Point) m_LastPointOptimizeContrast.clone();
				int bpp = m_CDImage.getBitsPerPixel();
				m_CDImage.setDisplayImage(Histogram.getOptimizeContrastImage(m_CDImage.getImage(), bpp, ptScreen));
			} 
      else 
			{
				RxLogWriter.LOG.debug("makeScaledImage: m_LastPointOptimizeContrast is null");
			}
		}
		// readonly is always true
		readOnly = true;
		// get the image to be displayed in the viewer
		BufferedImage image = m_CDImage.getDisplayImage(readOnly);
		// the image No longer stands (deleted,overwritten)
		if (image == null)
		{
			RxLogWriter.LOG.debug("ImageView:makeScaledImage:getDisplayImage() returned null");
			return;
		}
		
		m_CDImage.getBitsPerPixel();
		m_CDImage.getNumBands();
		// zoom to fit mode
		if (m_ZoomToFit) 
		{
			// The fit modes recompute the zoom before the target size is derived from it.
			calcZoomToFitFactor();
		}
		// zoom to fit width mode
		if (m_ZoomToFitWidth) 
		{
			calcZoomToFitWidthFactor();
		}
		// report error in log writer
		if (m_ZoomFactor <= 0) 
		{
			RxLogWriter.LOG.debug("ImageView:makeScaledImage:m_ZoomFactor is:"+m_ZoomFactor);
			m_ZoomFactor = 1;
		}
		Rectangle imageCrop = null;
		if (m_CDImage.imageCropEnabled())
      imageCrop = m_CDImage.getImageCrop();
		int width = (int) (image.getWidth() * m_ZoomFactor + 0.5);
		int height = (int) (image.getHeight() * m_ZoomFactor + 0.5);
		
		if (m_CDImage == null)
		{
			RxLogWriter.LOG.debug("makeScaledImage: image is null! (Thread collision?)");
			return;
		}
		
		if (m_CDImage.isPseudoColored()) 
		{
			if ((m_ScreenImage == null) || (m_ScreenImage.getType() != BufferedImage.TYPE_INT_ARGB) || (m_ScreenImage.getWidth() != width) || (m_ScreenImage.getHeight() != height))
				m_ScreenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		} 
		
		int tryCount = 0;
		do 
		{
			// Scaling runs while holding the decoded image's lock, so it waits for any other code
			// holding that lock. The buffer is reallocated only when its size differs.
			synchronized (m_CDImage) 
			{
				if ((m_ScaledImage == null) || (m_ScaledImage.getWidth() != width) || (m_ScaledImage.getHeight() != height)) 
				{
					RxLogWriter.LOG.debug("ImageView:makeScaledImage:interpolating new m_ScaledImage:" + m_ZoomFactor + ":W:" + width + ":H:" + height
							+ ":SI:" + m_ScaledImage 
              + (((m_CDImage.getOrigImage() != null) ? ", orig image: " + m_CDImage.getOrigImage().getWidth() + "," + m_CDImage.getOrigImage().getHeight() : "")));
					m_ScaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				}
				
				ImageTools.bilinearScale(m_ScaledImage, image, update_rec);
			}
			
			// Without pseudo colours, the screen image is the scaled image itself, the same
			// object. With them, it is the separate ARGB buffer recoloured from the scaled one.
			if (!m_CDImage.isPseudoColored())
			{
				m_ScreenImage = m_ScaledImage;
			}
			else
			{
				PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage,
						m_CDImage.getCImage().getPseudoPoints(), m_CDImage
								.getCImage().getPseudoColors());
			}
			// Up to 10 attempts are made while the screen image is still null.
			tryCount++;
		} 
		while ((m_ScreenImage == null) && (tryCount < 10)); /* repeat for example if there is a collision */
		if (m_ScreenImage == null) 
		{
			RxLogWriter.LOG.debug("ImageView:makeScaledImage: m_ScreenImage is null!");
			return;
		}
		
		int w = m_ScreenImage.getWidth();
		int h = m_ScreenImage.getHeight();
		m_ScrollMin.x = m_Bounds.width - w;
		m_ScrollMin.y = m_Bounds.height - h;
		// Initial placement happens only while the offset is exactly (0, 0), as after a reset. An
		// image narrower than the view, or any cropped image, is placed by the alignment codes.
		// View 1000 and image 600, centred, give offset 200. With a crop at x = 100, width 400,
		// zoom 1: delta 600, offset 300 - 100 = 200, so the crop spans 300..700.
		if (m_Offset.x == 0 && m_Offset.y == 0) 
		{
			double delta = m_Bounds.width - m_ScreenImage.getWidth();
			if (imageCrop != null && m_CDImage.imageCropEnabled()) 
			{
				delta = m_Bounds.width - m_ZoomFactor * imageCrop.width;
			}
			if (imageCrop != null || delta > 0) 
			{
				if (m_AlignmentX == 1)
					m_Offset.x = 0;
				else if (m_AlignmentX == 2)
					m_Offset.x = (int) (delta);
				else 
				{
					m_Offset.x = (int) (delta / 2.0);
					if (imageCrop != null)
						m_Offset.x -= m_ZoomFactor * imageCrop.x;
				}
			}
			delta = m_Bounds.height - m_ScreenImage.getHeight();
			if (imageCrop != null) 
			{
				delta = m_Bounds.height - m_ZoomFactor * imageCrop.height;
			}
			if (imageCrop != null || delta > 0) 
			{
				if (m_AlignmentY == 1)
					m_Offset.y = 0;
				else if (m_AlignmentY == 2)
					m_Offset.y = (int) (delta);
				else 
				{
					m_Offset.y = (int) (delta / 2.0);
					if (imageCrop != null)
						m_Offset.y -= (int) (m_ZoomFactor * imageCrop.y);
				}
			}
		}
		// -----------------------------------------------------------
	}
	//
	private void zoomPoint(Point pt) 
	{
		// Multiplies by the zoom and truncates toward zero.
		pt.x = (int) (pt.x * m_ZoomFactor);
		pt.y = (int) (pt.y * m_ZoomFactor);
		// -----------------------------------------------------------
	}
	//
	private void unZoomPoint(Point pt)
	{
		// Divides by the zoom and truncates, so at zoom 2 both 101 and 100 map to 50.
		pt.x = (int) (pt.x / m_ZoomFactor);
		pt.y = (int) (pt.y / m_ZoomFactor);
		// -----------------------------------------------------------
	}
	//
	private void screenToImage(Point pt)
	{
		if (pt != null) 
		{

			// Subtracts the offset, then divides by the zoom. The compound division truncates to
			// int.
			pt.x -= m_Offset.x;
			pt.y -= m_Offset.y;
			pt.x /= m_ZoomFactor;
			pt.y /= m_ZoomFactor;
		}
		// -----------------------------------------------------------
	}
	// 
	public void setScaledImage(BufferedImage image) 
	{
		// Both fields get the same buffer and no scaling happens. getDisplayImage drops it again
		// if it is the decoded original.
		m_ScreenImage = image;
		m_ScaledImage = image;
		m_ImagePainted = false;
		// -----------------------------------------------------------
	}
	//
	public void updateScreenImage() 
	{
		// Recolours the existing screen buffer from the scaled image when pseudo colours are on.
		// Contrast optimisation needs a full rebuild instead.
		if (m_CDImage == null || m_ScaledImage == null || m_ScreenImage == null)
			return;
		
		if (m_CDImage.getCImage() != null) 
		{
			if(m_CDImage.isPseudoColored())
				PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage, m_CDImage.getCImage().getPseudoPoints(), m_CDImage.getCImage().getPseudoColors());
		}
		
		if (m_CDImage.isOptimizeContrast()) 
		{
			makeScaledImage(true);
		}
		// -----------------------------------------------------------
	}
	// 
	public void setShowPrintCrop(boolean value) 
	{
		m_ShowPrintCrop = value;
		// -----------------------------------------------------------
	}
	public boolean getShowPrintCrop() 
	{
		return m_ShowPrintCrop;
		// -----------------------------------------------------------
	}
	//
	public int getROI_ID()
	{
		// Returns -1, -2, -3 and so on, a new negative ID per call.
		int retVal = m_ROIcounter;
		m_ROIcounter--;
		return retVal;
		// -----------------------------------------------------------
	}
	// 
	public void removeImplantCursorShape() 
	{
		m_ImplantShape = null;
		// -----------------------------------------------------------
	}
	// 
	public void setImplantCursorShape(Point pnt, CImplantLib implant) 
	{
		// The cursor is in image-local scaled pixels, its top at the point and centred
		// horizontally. Diameter 4 and length 10 with scale 0.1 and zoom 1.5 give a 60 x 150
		// rectangle.
		double pixelSize = m_CDImage.getCImage().getCalibScale();
		double w = (implant.getDisplayDiameter() / pixelSize) * m_ZoomFactor;
		double h = (implant.getLength() / pixelSize) * m_ZoomFactor;
		m_ImplantShape = new Rectangle2D.Double(pnt.getX() - m_Offset.x - w / 2.0, pnt.getY() - m_Offset.y, w, h);
		// -----------------------------------------------------------
	}
	// 
	public void updateImplants(Vector<ImplantShape2D> implants)
	{
		// Stores the caller's vector itself, so later changes to it show up at the next paint.
		m_Implants = implants;
		// -----------------------------------------------------------
	}
	// 
	public Vector<ImplantShape2D> getImplants() 
	{
		return m_Implants;
		// -----------------------------------------------------------
	}
	// 
	public CImplant getImplant() 
	{
		if (m_AttachedImplant != null)
			return m_AttachedImplant.getImplant();
		return null;
		// -----------------------------------------------------------
	}
	// 
	public boolean implantSelected() 
	{
		return (m_AttachedImplant != null);
		// -----------------------------------------------------------
	}
	// 
	public CImplant selectImplant(Point pnt) 
	{
		// Every implant is either activated when it is hit and visible, or deactivated. If several
		// are hit, the last one in the vector becomes the attached implant.
		double scale = m_ZoomFactor;
		boolean hit = false;
		Point imgPnt = null;
		for (ImplantShape2D implant : m_Implants) 
		{
			imgPnt = new Point(pnt.x - m_Offset.x, pnt.y - m_Offset.y);
			if (implant.contains(imgPnt, scale, 0) && implant.isVisible()) 
			{
				m_AttachedImplant = implant;
				m_AttachedImplant.setActivated(true);
				hit = true;
			} 
			else 
				implant.setActivated(false);
		}
		if (!hit) 
		{
			m_AttachedImplant = null;
			return null;
		}
		return m_AttachedImplant.getImplant();
		// -----------------------------------------------------------
	}
	// 
	public boolean deleteActivatedImplants() 
	{
		// Deletes activated implants from the image by ID. m_Implants itself is not changed, so
		// the caller must pass a new list through updateImplants.
		boolean deleted = false;
		for (ImplantShape2D implant : m_Implants) 
		{
			if (implant.isActivated()) 
			{
				m_CDImage.getCImage().deleteImplant(implant.getId());
				deleted = true;
			}
		}
		m_AttachedImplant = null;
		return deleted;
		// -----------------------------------------------------------
	}
	// 
	public boolean activeImplants() 
	{
		return m_AttachedImplant != null;
		// -----------------------------------------------------------
	}
	// 
	public void moveImplant(Point pnt) 
	{
		double scale = m_ZoomFactor;
		// Converts the screen point to image pixels with rounding, changing the caller's Point in
		// place.
		pnt.x = (int) (((pnt.x - m_Offset.x) / scale) + 0.5);
		pnt.y = (int) (((pnt.y - m_Offset.y) / scale) + 0.5);
		if (m_AttachedImplant != null)
		{
			m_AttachedImplant.move(pnt);
		}
		// -----------------------------------------------------------
	}
	// 
	public boolean implantEdited() 
	{
		// True only while an attached implant reports that it has been moved.
		return (m_AttachedImplant != null && m_AttachedImplant.moved());
		// -----------------------------------------------------------
	}
	// 
	public void setOptimizeContrastLastPoint(Point p)
	{
		m_LastPointOptimizeContrast = p;

	}
	//
	public Point getOptimizeContrastLastPoint() 
	{
		return m_LastPointOptimizeContrast;
		// -----------------------------------------------------------
	}
	// 
	public void setImage(CDecodedImage cdimage) 
	{
		// Unlike setViewImage, this rebuilds the scaled image at once and leaves annotation
		// selection as it is.
		if (m_CDImage != null) 
		{
			if (cdimage == null) 
			{

			}
		}
		m_CDImage = cdimage;
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_ImagePainted = false;
		makeScaledImage(true);
		// -----------------------------------------------------------
	}
	// 
	public void setImageControlHandler(IImageControlPaintListener imageControlHandler) 
	{
		m_ImageControlPaintListener = imageControlHandler;
	}
	//
	Set<CAnnotation> m_HiddenAnnotations = null;
	// 
	public void setAnnotationVisibility(final ArrayList<CAnnotation> annosToHide, boolean bVisible) 
	{
		// Only annotations currently active on the image are added or removed. The set is created
		// even when no image is attached.
		if (m_HiddenAnnotations == null)
			m_HiddenAnnotations = new HashSet<CAnnotation>();
		
		if (m_CDImage == null || m_CDImage.getCImage() == null)
			return;
		
		LinkedList<CAnnotation> list = m_CDImage.getCImage().getActiveCAnnotations();
		for (CAnnotation cann : list) 
		{
			if (annosToHide.contains(cann)) 
			{
				if (bVisible) 
				{
					m_HiddenAnnotations.remove(cann);
				}
				else
					m_HiddenAnnotations.add(cann);
			}
		}
		// -----------------------------------------------------------
	}
	// 
	public void checkBounds()
	{
		// Without a parent, the last known bounds stay in use.
		if (m_ParentComponent != null)
      m_ParentComponent.getBounds(m_Bounds);
		// -----------------------------------------------------------
	}
}
