/*
 * Straightens and crops a CDecodedImage interactively. Mouse events on a host component move two
 * eye handles and a middle handle that define a tilt line, and also drag the edges of a crop
 * rectangle. The tilt becomes m_Angle, which onRotateImage writes into the image's CImage as op
 * 14, either as a preview or as a commit, and then recomputes an automatic crop unless the crop
 * was set by hand. draw paints the grid, handles and crop veil onto the host's Graphics2D, and
 * applyFinalCrop bakes the crop into the image pixels and stored bytes. setImageControl must be
 * called before any path that repaints, and cleanUp releases the global key dispatcher and the
 * listeners.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector2;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;

public class ImageAlignmentTool implements MouseListener, MouseMotionListener {

	/**
	 * Host component whose mouse events drive the tool; register moves the listeners to another
	 * one. onRotateImage, mouseClicked and mousePressed call repaint on it directly, so it must be
	 * set before they run.
	 */
	private Component _component;
	/**
	 * Supplies the image view (size, offset, zoom), zoomToFit and the frame repaint that
	 * updateComponent uses; it is set only through setImageControl.
	 */
	private ImageControl m_ImageControl;

	/**
	 * Set on every left-button press and cleared on release, or when an eye handle is dragged too
	 * close to the middle handle; mouseDragged does nothing while it is null.
	 */
	private Point2D _draggingPoint = null;
	boolean m_Selected = false;

	/**
	 * Uncommitted tilt in radians. updateAngle derives it from the eyes, or free rotation
	 * accumulates it; a commit folds it into m_AngleTotal and zeroes it.
	 */
	private double m_Angle = 0.0;
	/**
	 * Committed rotation sum, wrapped to stay within plus or minus 2π.
	 */
	private double m_AngleTotal = 0.0;

	/**
	 * Image size in pixels. The 1500 defaults hold until setImage or calcEyesPosition reads the
	 * real size, and the size bounds crop drags, the draw clip and grid extents.
	 */
	private int m_Width = 1500;
	private int m_Height = 1500;

	/**
	 * Limits for the DrawGrid loops. The constructor sets them around the default eyes, and
	 * calcEyesPosition resets them to the image rectangle.
	 */
	private int m_MinX = 0;
	private int m_MinY = 0;
	private int m_MaxX = m_Width;
	private int m_MaxY = m_Height;

	/**
	 * Handle positions in the same units as the crop rectangle and as raw mouse event coordinates.
	 * They are mutated in place, never replaced, so DrawPanel reads the live middle point; the
	 * middle point is usually kept at the midpoint of the eyes.
	 */
	Point2D LeftEyePosition = new Point2D.Double(350, 480);
	Point2D RightEyePosition = new Point2D.Double(650, 480);
	Point2D MiddlePointPosition = new Point2D.Double(500, 450);
	/**
	 * Copies of the starting handle positions, written once in the constructor.
	 */
	Point2D LeftEyePositionO = new Point2D.Double(350, 480);
	Point2D RightEyePositionO = new Point2D.Double(650, 480);
	Point2D MiddlePointPositionO = new Point2D.Double(500, 450);

	/**
	 * Handle diameters and stroke width at view scale 1: eye handle, middle handle, centre dot.
	 */
	static final int DOT_SIZE1_DEF = 20;
	static final int DOT_SIZE2_DEF = 40;
	static final int DOT_SIZE3_DEF = 5;
	static final float STROKE_DEF = 1.5f;

	/**
	 * Working sizes after updateScale divides the defaults by the view scale. They are used both
	 * for drawing and as hit radii in mousePressed and mouseDragged.
	 */
	int DOT_SIZE1 = DOT_SIZE1_DEF;
	int DOT_SIZE2 = DOT_SIZE2_DEF;
	int DOT_SIZE3 = DOT_SIZE3_DEF;

	private double m_Caliber = 0.17142857142857143;

	private static final boolean DEBUG = false;

	/**
	 * Grid spacing in pixels; calcEyesPosition sets it to a tenth of the image width.
	 */
	private int PIXEL_STEP = 50;

	private double m_ViewScale = 1.0;
	private float m_Stroke = STROKE_DEF;

	private boolean m_Modified;

	/**
	 * Cached trigonometry of -m_Angle, recomputed wherever m_Angle changes and read by the grid
	 * painters. The second pair is the same angle turned by a quarter turn.
	 */
	private double m_CosA = 1.0;
	private double m_SinA = 0.0;
	private double m_CosA2 = 0.0;
	private double m_SinA2 = -1.0;

	/**
	 * Latest pointer position. draw uses it to highlight a hovered crop edge, and free rotation
	 * uses it as the previous point. It starts at (-10,-10), so no edge is highlighted before the
	 * first move.
	 */
	private Point2D lastMousePoint = new Point2D.Double(-10, -10);
	private Point2D lastRotateMousePoint = null;

	// CROP informations
	private CDecodedImage m_cdImage;
	/**
	 * Crop rectangle in image pixels, edited in place by edge drags and replaced by rotation
	 * auto-crops.
	 */
	private java.awt.Rectangle m_Crop;
	private enum CROP {
		NO_CROP, AUTO_CROP, MANUAL_CROP
	}

	/**
	 * AUTO_CROP and NO_CROP let onRotateImage replace the crop with a computed one. Any edge drag
	 * switches to MANUAL_CROP, which rotation then leaves alone.
	 */
	private CROP m_CropState = CROP.NO_CROP;

	private enum ATTACHED {
		NONE, CROP_TOP, CROP_RIGHT, CROP_BOTTOM, CROP_LEFT, LEFT_POINT, MIDDLE_POINT, RIGHT_POINT, IMAGE_POINT
	}

	/**
	 * Which handle the current press grabbed; it selects the branch in mouseDragged, and
	 * mouseReleased and setDragEnabled reset it.
	 */
	private ATTACHED m_Attached = ATTACHED.NONE;
	/**
	 * Application-wide key hook created in the constructor; cleanUp must remove it.
	 */
	private KeyEventDispatcher m_KED;
	private UndoManager m_UndoManager;

	private Rectangle m_CropOld;
	private ActionListener m_Listener;

	/**
	 * Rotation last written by onRotateImage: total angle and centre. setImage loads them from the
	 * image's existing op 14, and the PREV_ fields keep the values from before the last write.
	 */
	private double m_ROT_ANGLE;
	private double m_ROT_X;
	private double m_ROT_Y;
	private double m_ROT_SCALE;

	/**
	 * Press position of a single click; it is null for multi-click presses and after release.
	 */
	private Point2D.Double _mousePressPoint;

	private boolean m_GridEnabled = true;

	/**
	 * Off: the eye and middle handles can neither be grabbed nor drawn, and clicks do not move the
	 * eyes.
	 */
	private boolean m_RotateControlsEnabled = true;

	/**
	 * On: a press inside the image starts drag rotation about the middle handle, and double-click
	 * commits skip the eye-based rotation.
	 */
	private boolean m_FreeRotateEnabled = false;

	private boolean m_CropEnabled = true;

	/**
	 * Off: mouseDragged, mouseMoved and mousePressed return at once, and draw shows only the grid,
	 * without handles or crop overlay.
	 */
	private boolean m_DragEnabled = true;

	private double m_PREV_ROT_ANGLE;

	private double m_PREV_ROT_X;

	private double m_PREV_ROT_Y;


	private int m_CROP_MIN_HEIGHT = 50;

	private int m_CROP_MIN_WIDTH = 50;

	public ImageAlignmentTool(Component component, CDecodedImage cdimg) {
		_component = component;
		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
		m_Selected = true;
		// The middle handle starts at the midpoint of the default eyes: ((350+650)/2, (480+480)/2)
		// = (500, 480).
		MiddlePointPosition.setLocation(
				(RightEyePosition.getX() + LeftEyePosition.getX()) / 2.0,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2.0);
		// Grid limits reach half the default size past each eye: 350-750 = -400, 480-750 = -270,
		// 650+750 = 1400 and 480+750 = 1230.
		m_MinX = (int)(LeftEyePosition.getX() - m_Width / 2);
		m_MinY = (int)(LeftEyePosition.getY() - m_Height / 2);
		m_MaxX = (int)(RightEyePosition.getX() + m_Width / 2);
		m_MaxY = (int)(RightEyePosition.getY() + m_Height / 2);
		LeftEyePositionO.setLocation(LeftEyePosition);
		MiddlePointPositionO.setLocation(MiddlePointPosition);
		RightEyePositionO.setLocation(RightEyePosition);

		// setImage replaces the default size and crop with the image's. m_ImageControl is still
		// null at this point, so zoomToFit is skipped and calcEyesPosition returns at its first
		// check; the eyes fit the image only after a control is set and calcEyesPosition or
		// preScale runs.
		setImage(cdimg);
		if (m_ImageControl != null) {
			m_ImageControl.zoomToFit();
		}
		calcEyesPosition();

		if (m_KED == null) {
			// Ctrl+D or menu shortcut+D removes the crop
			m_KED = new KeyEventDispatcher() {
				public boolean dispatchKeyEvent(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_D
							&& (ke.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0
							&& ke.getID() == KeyEvent.KEY_PRESSED) {
						removeCrop();
						return true;
					}
					if (ke.getKeyCode() == KeyEvent.VK_D
							&& (ke.getModifiersEx() & Toolkit
									.getDefaultToolkit()
									.getMenuShortcutKeyMask()) != 0
							&& ke.getID() == KeyEvent.KEY_PRESSED) {
						removeCrop();
						return true;
					}
					return false;
				}
			};
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventDispatcher(m_KED);
		}

		// setImage always leaves m_Crop set when it receives an image; this copy records the crop
		// as it was when the tool opened.
		if(m_Crop != null)
		{
			m_CropOld = new Rectangle(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);
		}


		// onRotateImageNew accumulates rotations into these transforms, and resetRotationAndCrop
		// returns them to identity.
		m_Transform = new AffineTransform();
		m_Transform.setToIdentity();
		m_TransformFinal = new AffineTransform();
		m_TransformFinal.setToIdentity();
	}

	protected void removeCrop() {

		// The crop becomes the full image rectangle so the overlay cuts nothing off. The
		// image-side crop is cleared only when an image is loaded.
		m_Crop = new Rectangle(0,0,m_Width,m_Height);
		if(m_cdImage != null)
		{
			m_cdImage.setImageCrop(null, 0);
			// 15: crop op
			m_cdImage.getCImage().removeImageOp(15);
			m_CropState = CROP.NO_CROP;
		}
		updateComponent();
	}

	/**
	 * Bakes the edited crop into the image. It crops the current output, regenerates with rotation
	 * and mirror flags cleared, stores those pixels as encoded bytes, and then restores the flags
	 * to rebuild the thumbnail and overview. When crop is disabled, or the image or crop rectangle
	 * is missing, it instead drops the crop and re-encodes the processed image.
	 */
	public void applyFinalCrop()
	{
		boolean bShowDebugImages = false;

		if(m_CropEnabled && m_cdImage!=null && m_Crop != null)
		{
			// AUTO_CROP maps to type 1, MANUAL_CROP to 2 and NO_CROP to 0, the same codes setImage
			// reads back.
			int crop_type =
					m_CropState == CROP.AUTO_CROP ? 1
							: m_CropState == CROP.MANUAL_CROP ? 2
							: 0;

			if(crop_type != 0)
			{
				Rectangle oldCrop = m_cdImage.getImageCrop();
				// The rectangle is written only when it differs from the stored one, so an
				// unchanged crop keeps the image's existing entry.
				if (oldCrop == null || !m_Crop.equals(oldCrop)) {
					m_cdImage.setImageCrop(m_Crop, crop_type);
				}
				m_cdImage.setImageCropEnabled(true);
			}
			else
			{
				m_cdImage.setImageCrop(null, crop_type);

			}
			m_cdImage.setImageCropEnabled(true);


			// The processed image is used when present, otherwise the original; its cropped copy
			// becomes the image's new base.
			BufferedImage imgProcessed = m_cdImage.getProcessedImage();
			if(imgProcessed == null)
				imgProcessed = m_cdImage.getOrigImage();

			BufferedImage img = m_cdImage.getImageCroppedImage(imgProcessed, false);

			if(bShowDebugImages)
			{
				ImageTools.showImage(img, "CroppedImage 1");
			}

			m_cdImage.setImage(img);

			ImageInfo imageInfo = m_cdImage.getImageInfo();


			// rotation and mirroring are normalized to be able to perform rotate/scale/crop properly.
			// they should be re-applied to get de-normalized image on output.
			int angle = m_cdImage.getImageInfo().getRotationAngle();
			// angle2 completes each quarter turn to a full turn: 90 pairs with 270, 270 with 90
			// and 180 with itself. Any other angle, including 0, leaves angle2 at 0 and skips
			// re-rotation.
			int angle2 = 0;
			if(angle == 180)	angle2 = 180;
			else if(angle == 90)		angle2 = 270;
			else if(angle == 270)		angle2 = 90;

			int isMirrored = m_cdImage.getImageInfo().getIsMirrored();

			// unrotated
			if(angle != 0)
				imageInfo.setRotationAngle(0);

			// unmirrored
			if(isMirrored != 0)
				imageInfo.setIsMirrored(0);

			// change the status of the rotate/scale op
			CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
			if(cimageOp != null)
			{
				// The existing op 14, if present, gets a new status before the image is
				// regenerated with rotation and mirror flags cleared; without that op nothing
				// changes here.
				cimageOp.setStatus(5);
			}

			m_cdImage.regenerateImage();

			if(bShowDebugImages)
			{
				ImageTools.showImage(m_cdImage.getOrigImage(), "orig: after crop");
			}
			if(bShowDebugImages)
			{
				ImageTools.showImage(m_cdImage.getProcessedImage(), "processed: after crop");
			}

			// unmirror
			if(isMirrored != 0)
			{
				// With the mirror flag set, the regenerated output becomes the new base image; the
				// flag is then cleared again before the rotation step.
				imageInfo.setIsMirrored(1);

				m_cdImage.regenerateImage();
				img = m_cdImage.getProcessedImage();
				m_cdImage.setImage(img);

				imageInfo.setIsMirrored(0);

				if(bShowDebugImages)
				{
					ImageTools.showImage(m_cdImage.getOrigImage(), "orig: unmirrored");
				}
				if(bShowDebugImages)
				{
					ImageTools.showImage(m_cdImage.getProcessedImage(), "processed: unmirrored");
				}
			}

			// unrotate
			if(angle2 != 0)
				imageInfo.setRotationAngle(angle2);

			// Regenerates only when one of the flags was changed since the previous regeneration.
			if(angle2 != 0 || isMirrored != 0)
			{
				m_cdImage.regenerateImage();
			}

			// Falls back to the original when no processed image exists. The result is encoded in
			// the image's own format and stored as the CImage bytes, and an encoding failure is
			// logged while the method carries on.
			img = m_cdImage.getProcessedImage();
			if(img == null)
				img = m_cdImage.getOrigImage();
			m_cdImage.setImage(img);

			try
			{
				byte[] data =
						ImageTools.getImageAsByteArr(img, m_cdImage.getImageInfo().getImageFormat());

				m_cdImage.getCImage().setImageArr(data);
				RxLogWriter.LOG.debug("onApplyRotation: format: "
						+ m_cdImage.getImageInfo().getImageFormat());
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.catching(e);
			}

			if(bShowDebugImages)
			{
				ImageTools.showImage(m_cdImage.getOrigImage(), "orig: Unrotated/unmirrored");
			}
			if(bShowDebugImages)
			{
				ImageTools.showImage(m_cdImage.getProcessedImage(), "processed: Unrotated/unmirrored");
			}



			// rotated
			if(angle != 0)
				imageInfo.setRotationAngle(angle);

			// mirrored
			if(isMirrored != 0)
				imageInfo.setIsMirrored(1);

			// The original flags are restored here, so the thumbnail and overview refresh use
			// output regenerated with them set, while the bytes stored above were encoded with the
			// flags cleared.
			m_cdImage.regenerateImage();

			img = m_cdImage.getProcessedImage();
			if(img == null)
				img = m_cdImage.getOrigImage();

				// The thumbnail is a round icon, size 120, built from that final output.
				m_cdImage.setImageThumbnail(ImageTools.createRoundIconImage(img, 120));

				if(bShowDebugImages)
				{
					ImageTools.showImage(m_cdImage.getOrigImage(), "final orig: set rotation/mirror flags");
				}

				if(bShowDebugImages)
				{
					ImageTools.showImage(m_cdImage.getProcessedImage(), "final processed: set rotation/mirror flags");
				}

					if(bShowDebugImages)
					{
						RxLogWriter.LOG.debug("final m_cdImage: rotation "+ m_cdImage.getImageInfo().getRotationAngle()+", mirror: " + m_cdImage.getImageInfo().getIsMirrored() );
					}

					if (m_ImageControl != null) {
						if (m_ImageControl.m_OverviewDlg != null)
							m_ImageControl.m_OverviewDlg.refreshImage();
					}


			}
			else
			{

				// Fallback path: the crop is switched off, op 15 removed, and the processed image,
				// or the original, becomes the base, processed, display and thumbnail image at
				// once.
				BufferedImage imgProcessed = m_cdImage.getProcessedImage();
				if(imgProcessed == null)
					imgProcessed = m_cdImage.getOrigImage();

				m_cdImage.setImageCropEnabled(false);
				m_cdImage.getCImage().removeImageOp(15);

				m_cdImage.setImage(imgProcessed);
				m_cdImage.setProcessedImage(imgProcessed);
				m_cdImage.setDisplayImage(imgProcessed);
				m_cdImage.setImageThumbnail(ImageTools.createRoundIconImage(imgProcessed, 120));


				try
				{
					// Drawing with the Src rule into a TYPE_INT_RGB buffer copies the pixels
					// without an alpha channel before encoding.
					BufferedImage temp = new BufferedImage(imgProcessed.getWidth(), imgProcessed.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = temp.createGraphics();

					g.setComposite(AlphaComposite.Src);
					g.drawImage(imgProcessed, 0, 0, imgProcessed.getWidth(), imgProcessed.getHeight(), null);
					g.dispose();


					byte[] data =
							ImageTools.getImageAsByteArr(temp, m_cdImage.getImageInfo().getImageFormat());

					m_cdImage.getCImage().setImageArr(data);
					RxLogWriter.LOG.debug("onApplyRotation: setting setImageArr format: "
							+ m_cdImage.getImageInfo().getImageFormat());
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				if (m_ImageControl != null) {
					if (m_ImageControl.m_OverviewDlg != null)
						m_ImageControl.m_OverviewDlg.refreshImage();
				}

			}
	}

	public void setCrop(Rectangle r) {
		// Keeps the caller's Rectangle itself, so later edge drags change that object too; the
		// crop state is left as it was.
		m_Crop = r;
	}

	public void setModified() {
		m_Modified = true;
	}

	public void clearModified() {
		m_Modified = false;
	}

	public boolean isModified() {
		return m_Modified;
	}

	public void setImageControl(ImageControl ctrl) {
		m_ImageControl = ctrl;
	}

	public void setImageSize(int w, int h) {
		m_Width = w;
		m_Height = h;
	}

	/**
	 * Copies the positions into the existing handle objects and recomputes m_Angle from the eyes.
	 * The middle point is taken as given, not recomputed as the eyes' midpoint.
	 */
	public void setEyesPosition(Point2D l, Point2D m, Point2D r) {
		LeftEyePosition.setLocation(l);
		MiddlePointPosition.setLocation(m);
		RightEyePosition.setLocation(r);

		updateAngle();
	}

	/**
	 * Levels both eyes on the middle point's row while keeping each eye's distance from it. For
	 * example, with middle (500,450) and left (350,480), d = √23400 ≈ 152.97, so left moves to
	 * (347.03,450).
	 */
	public void resetEyesPosition() {
		double d = LeftEyePosition.distance(MiddlePointPosition);
		LeftEyePosition.setLocation(MiddlePointPosition.getX() - d,
				MiddlePointPosition.getY());

		d = RightEyePosition.distance(MiddlePointPosition);
		RightEyePosition.setLocation(MiddlePointPosition.getX() + d,
				MiddlePointPosition.getY());

	}

	/**
	 * Centres the default eye line in the image with the eyes a third of the width apart. For a
	 * 1200×900 image: eyeWidth 400, left (400,450), right (800,450), middle (600,450), grid limits
	 * 0..1200 by 0..900, PIXEL_STEP 120. Integer division is used for the eye coordinates. It
	 * returns without change until the control has a view image.
	 */
	public void calcEyesPosition() {
		if (m_ImageControl == null || m_ImageControl.getImageView() == null
				|| m_ImageControl.getImageView().getViewImage() == null)
			return;

		if (m_ImageControl != null) {
			m_Width = m_ImageControl.getImageView().getImageWidth();
			m_Height = m_ImageControl.getImageView().getImageHeight();
		}
		int eyeWidth = m_Width / 3;
		LeftEyePosition.setLocation((m_Width) / 2 - eyeWidth / 2,
				m_Height / 2);
		RightEyePosition.setLocation((m_Width) / 2 + eyeWidth / 2,
				m_Height / 2);
		MiddlePointPosition.setLocation(
				(RightEyePosition.getX() + LeftEyePosition.getX()) / 2.0,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2.0);

		m_MinX = 0;
		m_MinY = 0;
		m_MaxX = m_Width;
		m_MaxY = m_Height;

		int d = (int) MiddlePointPosition.distance(RightEyePosition) / 2;

		PIXEL_STEP = m_Width / 10;

		// The trigonometry cache follows the current m_Angle, which this method leaves unchanged.
		m_CosA = Math.cos(-m_Angle);
		m_SinA = Math.sin(-m_Angle);
		m_CosA2 = Math.sin(-m_Angle - Math.PI / 2.0);
		m_SinA2 = Math.cos(-m_Angle - Math.PI / 2.0);
	}

	/**
	 * m_Angle is 0 for level eyes and negative when the right eye sits lower. Left (400,500) and
	 * right (700,800) give atan2(300,300) = π/4, so m_Angle = -π/4 and m_CosA = m_SinA ≈ 0.707.
	 */
	public void updateAngle() {
		double angle = getRotationAngle(LeftEyePosition, RightEyePosition)
				- Math.PI / 2.0;
		m_Angle = angle;

		m_CosA = Math.cos(-m_Angle);
		m_SinA = Math.sin(-m_Angle);
		m_CosA2 = Math.sin(-m_Angle - Math.PI / 2.0);
		m_SinA2 = Math.cos(-m_Angle - Math.PI / 2.0);

	}

	/**
	 * Applies one drag step to whatever mousePressed grabbed. Crop edges are clamped to the image
	 * and to the minimum size, and eye handles move with the middle point kept as the midpoint.
	 * The middle handle moves all three points, and an image grab rotates about the middle point.
	 * Event coordinates are used as they arrive, in the same space as the handles and crop.
	 */
	public void mouseDragged(MouseEvent e) {

		if(!m_DragEnabled)
			return;

		final Point2D mousePoint = new Point2D.Double(e.getX(), e.getY());
		Point imagePoint = new Point(e.getPoint());

		if (_draggingPoint == null)
			return;

		if (m_Attached == ATTACHED.CROP_TOP) {
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);
			double y = imagePoint.y;

			if (y < 0)
				y = 0;
			if (y >= m_Height)
				y = m_Height;

			// Only the top edge moves; the bottom edge stays fixed because the height shrinks by
			// the same amount. For crop (0,0,1000,800), dragging to y=100 gives dy=100 and 800 >
			// 150, so the crop becomes y=100, height 700. Dragging to y=760 fails 800 > 810 and is
			// ignored.
			double dy = y - m_Crop.y;

			if (m_Crop.height > dy + m_CROP_MIN_HEIGHT ) {
				m_Crop.y = (int) y;
				m_Crop.height -= dy;
				// Any accepted edge drag marks the crop as manual, so later rotations stop
				// auto-cropping.
				m_CropState = CROP.MANUAL_CROP;
				updateComponent();
			}
			return;
		} else if (m_Attached == ATTACHED.CROP_BOTTOM) {
			double dx = mousePoint.getX() - lastMousePoint.getX();
			double dy = mousePoint.getY() - lastMousePoint.getY();
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			// The pointer sets the new height measured from the fixed top edge, capped so the
			// bottom stays at m_Height. With crop.y=100 and m_Height=1000, a pointer at 1200 gives
			// 1100 > 999, so the height is 900. A pointer at 130 gives height 30, which is under
			// the minimum and is ignored.
			double y = imagePoint.y;
			if (y < 0)
				y = 0;
			else if (y - m_Crop.y > m_Height - 1)
				y = m_Height - m_Crop.y;
			else
				y -= m_Crop.y;

			if (y > m_CROP_MIN_HEIGHT) {
				m_Crop.height = (int) y;
				m_CropState = CROP.MANUAL_CROP;
				updateComponent();
			}
			return;
		} else if (m_Attached == ATTACHED.CROP_LEFT) {
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);
			double x = imagePoint.x;

			if (x < 0)
				x = 0;
			else if (x >= m_Width)
				x = m_Width;

			// Mirrors the top-edge rule on the x axis: the width shrinks by dx, so the right edge
			// stays put, and the change is refused when fewer than m_CROP_MIN_WIDTH pixels would
			// remain.
			double dx = x - m_Crop.x;

			if (m_Crop.width > dx + m_CROP_MIN_WIDTH) {

				m_Crop.x = (int) x;
				m_Crop.width -= (int) dx;
				m_CropState = CROP.MANUAL_CROP;

				updateComponent();
			}
			return;
		} else if (m_Attached == ATTACHED.CROP_RIGHT) {
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);
			double x = imagePoint.x;

			// Same rule as the bottom edge: the pointer gives the width measured from the fixed
			// left edge, capped at the image's right side and accepted only above the minimum.
			if (x < 0)
				x = 0;
			else if (x - m_Crop.x > m_Width - 1)
				x = m_Width - m_Crop.x;
			else
				x -= m_Crop.x;

			if (x > m_CROP_MIN_WIDTH) {
				m_Crop.width = (int) x;
				m_CropState = CROP.MANUAL_CROP;
				updateComponent();
			}
			updateComponent();
			return;

		} else if (m_Attached == ATTACHED.LEFT_POINT) {
			// An eye may not come within the middle handle's radius. Once it would, the drag is
			// dropped by nulling _draggingPoint, and the remaining drag events of this press are
			// ignored.
			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2) {
				LeftEyePosition.setLocation(mousePoint);
				updateAngle();
				// The angle is computed from the new eye first, and the middle point is then moved
				// to the new midpoint.
				MiddlePointPosition.setLocation(
						(RightEyePosition.getX() + LeftEyePosition.getX()) / 2.0,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2.0);
				_draggingPoint.setLocation(mousePoint);
			} else {
				mousePoint.setLocation(LeftEyePosition);
				_draggingPoint = null;
			}
		} else if (m_Attached == ATTACHED.RIGHT_POINT) {

			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2) {
				RightEyePosition.setLocation(mousePoint);
				updateAngle();
				MiddlePointPosition.setLocation(
						(RightEyePosition.getX() + LeftEyePosition.getX()) / 2.0,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2.0);
				_draggingPoint.setLocation(mousePoint);
			} else {
				mousePoint.setLocation(RightEyePosition);
				_draggingPoint = null;
			}
		} else if (m_Attached == ATTACHED.MIDDLE_POINT) {
			// Translates all three handles by the pointer's step, so the tilt is kept and only the
			// rotation centre moves.
			double dx = mousePoint.getX() - MiddlePointPosition.getX();
			double dy = mousePoint.getY() - MiddlePointPosition.getY();
			MiddlePointPosition.setLocation(mousePoint);
			RightEyePosition.setLocation(RightEyePosition.getX() + dx,
					RightEyePosition.getY() + dy);
			LeftEyePosition.setLocation(LeftEyePosition.getX() + dx,
					LeftEyePosition.getY() + dy);
			updateAngle();
			_draggingPoint.setLocation(MiddlePointPosition);
		} else if (m_Attached == ATTACHED.IMAGE_POINT) {

			if (m_FreeRotateEnabled || e.isControlDown()) {
				// The step angle is between the previous and current pointer, seen from the middle
				// point. calcAngle2D returns [0, 2π), so after negation a result below -π is
				// wrapped. A raw clockwise turn of -0.01 comes back as 2π-0.01, is negated to
				// -(2π-0.01), and then becomes 0.01.
				double angle = -calcAngle2D(lastMousePoint,
						MiddlePointPosition, mousePoint, MiddlePointPosition);

				if (angle > Math.PI) {
					angle = Math.PI - angle;
				} else if (angle < -Math.PI)
					angle = Math.PI * 2 + angle;

				// Steps under 0.0001 rad are ignored. The sum is kept within plus or minus 2π, and
				// each accepted step previews through op 14 without committing.
				if (Math.abs(angle) > 0.0001) {

					m_Angle += angle;

					while (m_Angle > Math.PI * 2) {
						m_Angle -= Math.PI * 2;
					}
					while (m_Angle < -Math.PI * 2) {
						m_Angle += Math.PI * 2;
					}
					onRotateImage(false, false, true);
				}
			}
		}

		// Stores this event as the previous point for the next free-rotation step.
		if (lastMousePoint == null) {
			lastMousePoint = new Point2D.Double(mousePoint.getX(),
					mousePoint.getY());
		} else {
			lastMousePoint.setLocation(e.getX(), e.getY());
		}

		updateComponent();

	}

	/**
	 * Signed angle from vector A-B to vector C-D, found with atan2(cross, dot) and then shifted
	 * into [0, 2π). For example, (1,0) to (0,1) gives cross 1 and dot 0, so π/2; the reverse order
	 * gives -π/2, which is returned as 3π/2.
	 */
	public static double calcAngle2D(java.awt.geom.Point2D pntA,
			java.awt.geom.Point2D pntB, java.awt.geom.Point2D pntC,
			java.awt.geom.Point2D pntD) {
		double x1 = pntA.getX() - pntB.getX();
		double y1 = pntA.getY() - pntB.getY();
		double x2 = pntC.getX() - pntD.getX();
		double y2 = pntC.getY() - pntD.getY();

		double anlge = Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
		anlge = clampAngle(anlge);
		return anlge;
	}

	/**
	 * Adds one full turn to negative input, so any value in (-2π, 2π) comes out non-negative: -π/2
	 * becomes 3π/2.
	 */
	public static double clampAngle(double angle) {

		if (angle < 0) {
			angle = Math.PI * 2 + angle;
		}

		return angle;
	}

	/**
	 * Maps component pixels to image pixels by removing the view offset and dividing by the zoom.
	 * With offset (20,10) and zoom 0.5, (120,60) maps to (200,100); the results are truncated to
	 * int.
	 */
	private Point screenToImage(Point2D pnt) {
		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());
		Point offset = m_ImageControl.getImageView().getOffset();
		double zoomFactor = m_ImageControl.getImageView().getZoomFactor();

		pnt2.x = (int) ((pnt2.x - offset.x) / zoomFactor);
		pnt2.y = (int) ((pnt2.y - offset.y) / zoomFactor);
		return pnt2;
	}

	private boolean insideImageScreen(int x, int y) {
		return insideImageScreen(new Point2D.Double(x, y));
	}

	/**
	 * Inclusive bounds: x in 0..m_Width after truncation to int, and y in 0..m_Height, so points
	 * exactly on the right or bottom edge count as inside.
	 */
	private boolean insideImageScreen(Point2D pnt) {
		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());

		if (pnt2.getX() >= 0
				&& pnt2.getX() <= m_Width
				&& pnt2.getY() >= 0
				&& pnt.getY() <= m_Height)
			return true;
		else
			return false;
	}

	/**
	 * Needs m_ImageControl set. It repaints the control's frame first, then the host component if
	 * there is one.
	 */
	private void updateComponent() {

		m_ImageControl.repaintFrame(true);

		if (_component != null)
			_component.repaint();
	}

	/**
	 * Each edge test builds that crop side as a segment and checks the point with isPointOnLine;
	 * with no crop, it is false.
	 */
	private boolean onCropLineRight(Point2D mousePnt) {
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y
						+ m_Crop.height), mousePnt))
			return true;
		return false;
	}

	private boolean onCropLineLeft(Point2D mousePnt) {
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y),
				new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height), mousePnt))
			return true;
		return false;
	}

	private boolean onCropLineBottom(Point2D mousePnt) {
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y
						+ m_Crop.height), mousePnt))
			return true;
		return false;
	}

	private boolean onCropLineTop(Point2D mousePnt) {
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y), new Point2D.Double(
				m_Crop.x + m_Crop.width, m_Crop.y), mousePnt))
			return true;
		return false;
	}

	/**
	 * Sides are tried top, bottom, left, right, and the first match wins.
	 */
	private boolean onCropLine(Point2D mousePnt) {
		if (m_Crop == null)
			return false;

		if (onCropLineTop(mousePnt))
			return true;
		if (onCropLineBottom(mousePnt))
			return true;
		if (onCropLineLeft(mousePnt))
			return true;
		if (onCropLineRight(mousePnt))
			return true;

		return false;
	}

	/**
	 * The detour through C, AC + BC - AB, is 0 on the segment and grows off it, with a tolerance
	 * of DOT_SIZE1/10 (2.0 at default size). For the segment (0,0)-(100,0), C=(50,10) gives
	 * 2·50.99 - 100 = 1.98, so it counts as on the line. Near the endpoints the allowed
	 * perpendicular distance shrinks.
	 */
	private boolean isPointOnLine(Point2D A, Point2D B, Point2D C) {
		if (A == null || B == null || C == null)
			return false;

		double distMax = DOT_SIZE1 / 10.0;
		double dist = A.distance(C) + B.distance(C) - A.distance(B);
		if (dist < distMax)
			return true;
		return false;

	}

	/**
	 * Copies both points so the caller's are untouched, then orders them left to right. dx is
	 * therefore never negative and the result lies in [0, π]. Arguments go to atan2 as (dx, dy),
	 * so a level pair gives π/2.
	 */
	double getRotationAngle(Point2D pnt1, Point2D pnt2) {
		pnt1 = new Point2D.Double(pnt1.getX(), pnt1.getY());
		pnt2 = new Point2D.Double(pnt2.getX(), pnt2.getY());

		if (pnt1.getX() > pnt2.getX()) {
			Point2D p = new Point2D.Double(pnt1.getX(), pnt1.getY());
			pnt1.setLocation(pnt2);
			pnt2.setLocation(p);
		}

		double ax11 = pnt2.getX() - pnt1.getX();
		double ay11 = pnt2.getY() - pnt1.getY();

		double angle = Math.atan2(ax11, ay11);

		return angle;

	}

	// ---------------------------------------- MouseMotionListener Interface
	// ---------------------------------------------
	public void mouseMoved(MouseEvent e) {
		// Keeps lastMousePoint current. While nothing is grabbed it picks the resize cursor; top
		// and bottom are checked first, so a crop corner shows the vertical-resize cursor.
		if(!m_DragEnabled)
			return;

		if (lastMousePoint == null) {
			lastMousePoint = new Point2D.Double(e.getX(), e.getY());

		} else {
			lastMousePoint.setLocation(e.getX(), e.getY());
		}

		if (_component != null) {
			if (m_Attached == ATTACHED.NONE) {
				Point2D pnt = new Point2D.Double(e.getX(), e.getY());
				if (onCropLineBottom(pnt) || onCropLineTop(pnt)) {
					_component.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
				} else if (onCropLineLeft(pnt) || onCropLineRight(pnt)) {
					_component.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
				} else {
					_component.setCursor(Cursor.getDefaultCursor());
				}
				_component.repaint();
			}
		}
	}

	/**
	 * Resets the cursor and posts a single "done" ActionEvent, id 1, on the event thread; the
	 * event source is the anonymous Runnable. Nothing happens without a listener.
	 */
	private void notifyListener() {
		if (m_Listener != null) {
			if (_component != null)
				_component.setCursor(Cursor.getDefaultCursor());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					m_Listener.actionPerformed(new ActionEvent(this,
							1, "done"));
				}
			});
		}
	}

	// ---------------------------------------- MouseListener Interface
	// ---------------------------------------------
	public void mouseClicked(MouseEvent e) {
		// A right-button double-click anywhere resets the grab and, outside free-rotate mode,
		// commits the eye tilt as a rotation; in either mode it then notifies the listener.
		Point2D pnt = new Point2D.Double(e.getX(), e.getY());
		if (e.getClickCount() > 1) {
			m_Attached = ATTACHED.NONE;

			if (SwingUtilities.isRightMouseButton(e)) {
				if(!m_FreeRotateEnabled)
				{
					updateAngle();
					onRotateImage(true, true,m_FreeRotateEnabled);
				}
				notifyListener();
				return;
			}
		}

		if (SwingUtilities.isLeftMouseButton(e)) {

			// Clicks inside the middle handle never move an eye; only a double-click there commits
			// and notifies.
			if (MiddlePointPosition.distance(pnt) <= DOT_SIZE2) {
				if (e.getClickCount() > 1) {
					if(!m_FreeRotateEnabled)
					{
						updateAngle();
						onRotateImage(true, true,m_FreeRotateEnabled);
					}
					notifyListener();
				}

				return;
			}

			if(!m_RotateControlsEnabled)
				return;

			// The eye nearer the click jumps to it, and ties go to the right eye. The middle point
			// becomes the new midpoint, while m_Angle is left for a later updateAngle.
			double left = LeftEyePosition.distance(pnt);

			double right = RightEyePosition.distance(pnt);

			if(left < right){
				LeftEyePosition.setLocation(pnt);
			}else
			{
				RightEyePosition.setLocation(pnt);
			}
			MiddlePointPosition.setLocation(
					(RightEyePosition.getX() + LeftEyePosition.getX()) / 2.0,
					(RightEyePosition.getY() + LeftEyePosition.getY()) / 2.0);

			_component.repaint();
			e.consume();
			return;
		}
	}

	/**
	 * Sets and enables the tool's crop on the view image, then disables it and puts the previous
	 * rectangle back under the current crop type.
	 */
	private void setImageViewToCrop() {
		if (m_ImageControl != null && m_ImageControl.getImageView() != null
				&& m_ImageControl.getImageView().getViewImage() != null) {
			CDecodedImage cd = m_ImageControl.getImageView().getViewImage();

			int crop_type =
					m_CropState == CROP.AUTO_CROP ? 1
							: m_CropState == CROP.MANUAL_CROP ? 2
							: 0;

			Rectangle oldCrop = cd.getImageCrop();
			cd.setImageCrop(m_Crop, crop_type);
			cd.setImageCropEnabled(true);

			cd.setImageCropEnabled(false);
			cd.setImageCrop(oldCrop, crop_type);
		}
	}

	/**
	 * Preview without force: nothing is written while m_Angle is 0.
	 */
	public void onRotateImage() {
		onRotateImage(false, false);
	}

	public void onRotateImage(boolean force, boolean commitRotation) {
		onRotateImage(force, commitRotation, false);
	}

	/**
	 * force applies the op even when m_Angle is 0. commitRotation folds m_Angle into m_AngleTotal,
	 * levels the eyes and zeroes m_Angle, so the next adjustment starts from a level line.
	 * Without commit, only a preview op is written and the accumulated total stays as it was.
	 */
	public void onRotateImage(boolean force, boolean commitRotation,
			boolean freeRotate) {

		// The rotation centre is the middle handle.
		double x = MiddlePointPosition.getX();
		double y = MiddlePointPosition.getY();

		// Without force, a zero m_Angle skips the op write and crop update; only the final repaint
		// runs.
		if (force || m_Angle != 0.) {
			// In eye mode m_Angle is added negated. Eyes giving m_Angle = -π/4 raise the total
			// from 0 to π/4, and the op then gets -π/4; a free-mode commit of 0.2 gives total 0.2
			// and op angle 0.2.
			if (commitRotation) {
				if (freeRotate) {
					m_AngleTotal += m_Angle;
				} else {
					m_AngleTotal += -m_Angle;
				}
			}

			while (m_AngleTotal > Math.PI * 2) {
				m_AngleTotal -= Math.PI * 2;
			}

			while (m_AngleTotal < -Math.PI * 2) {
				m_AngleTotal += Math.PI * 2;
			}

			double oldScale = 1.0;
			double oldAngle = 0.0;
			// 14: rotate/scale op; params 13 = angle, 14/15 = center, 16 = scale
			CImageOp oldOp = m_cdImage.getCImage().getCImageOpByCode(14);

			// Only the old scale is carried into the new op; the angle and centre always come from
			// this tool. The other reads keep nothing.
			if (oldOp != null) {
				oldAngle = oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
				oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
				oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
				oldScale = oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
			}

			CImageOp op = new CImageOp(14);
			if (commitRotation) {
				double val = 0;
				if (freeRotate) {
					val = m_AngleTotal;
				} else {
					val = -m_AngleTotal;
				}
				op.setRotateAndScale(val, x, y, oldScale);
			} else {
				// A preview writes the committed total plus the pending tilt, negated: total 0.2
				// with m_Angle 0.1 gives -0.3.
				double val = -(m_AngleTotal + m_Angle);
				op.setRotateAndScale(val, x, y, oldScale);
			}
			m_cdImage.getCImage().replaceImageOp(op);

			// The previous values are saved before the current values are overwritten.
			m_PREV_ROT_ANGLE = m_ROT_ANGLE;
			m_PREV_ROT_X = m_ROT_X;
			m_PREV_ROT_Y = m_ROT_Y;
			m_ROT_ANGLE = m_AngleTotal;
			m_ROT_X = x;
			m_ROT_Y = y;

			// Committing levels the eyes and zeroes m_Angle, so the trigonometry cache below
			// describes a level line again.
			if (commitRotation) {
				resetEyesPosition();
				m_Angle = 0.0;
			}

			m_CosA = Math.cos(-m_Angle);
			m_SinA = Math.sin(-m_Angle);
			m_CosA2 = Math.sin(-m_Angle - Math.PI / 2.0);
			m_SinA2 = Math.cos(-m_Angle - Math.PI / 2.0);

			// Auto-crop uses the angle actually stored in the op. A manual crop is kept, and any
			// other state becomes AUTO_CROP.
			if (m_CropEnabled
					&& (m_CropState == CROP.AUTO_CROP || m_CropState == CROP.NO_CROP)
					&& m_cdImage != null) {
				double rot_angle = op.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
				Rectangle autocrop = ImageTools.rotateAndScaleAutoCrop(m_Width, m_Height , rot_angle,x,y,1);
				m_Crop = autocrop;
				m_CropState = CROP.AUTO_CROP;
			}

			m_cdImage.setModifiedFlag();
			// Both paths drop the cached display and processed images so they are rebuilt from the
			// new op; a commit also re-enables crop on the image and refits the zoom.
			if (commitRotation) {
				m_cdImage.setImageCropEnabled(true);
				m_cdImage.resetDisplayImage();
				m_cdImage.resetProcessedImage();
				m_ImageControl.getImageView().resetDisplayImage();
				m_ImageControl.zoomToFit();
			} else {
				m_cdImage.setModifiedFlag();
				m_cdImage.resetDisplayImage();
				m_cdImage.resetProcessedImage();
				m_ImageControl.getImageView().resetDisplayImage();
			}
			updateComponent();

		}

		_component.repaint();
	}

	/**
	 * Variant of onRotateImage that also accumulates into m_Transform and m_TransformFinal, and
	 * regenerates the image and scaled view immediately instead of only resetting caches. A commit
	 * writes the total as the op angle in eye mode and the negated total in free mode. Its
	 * auto-crop uses m_AngleTotal directly.
	 */
	public void onRotateImageNew(boolean force, boolean commitRotation,
			boolean freeRotate) {

		double x = MiddlePointPosition.getX();
		double y = MiddlePointPosition.getY();

		if (force || m_Angle != 0.) {
			if (commitRotation) {
				if (freeRotate) {
					m_AngleTotal += m_Angle;
				} else {
					m_AngleTotal += m_Angle;
				}
			}

			while (m_AngleTotal > Math.PI * 2) {
				m_AngleTotal -= Math.PI * 2;
			}

			while (m_AngleTotal < -Math.PI * 2) {
				m_AngleTotal += Math.PI * 2;
			}

			if (commitRotation) {
				m_Transform.rotate(m_Angle, x, x);
				m_TransformFinal.rotate(-m_Angle, x, x);
			} else {
				m_Transform.rotate(m_AngleTotal + m_Angle, x, x);
				m_TransformFinal.rotate(-(m_AngleTotal + m_Angle), x, x);
			}

			double oldScale = 1.0;
			double oldAngle = 0.0;
			CImageOp oldOp = m_cdImage.getCImage().getCImageOpByCode(14);

			if (oldOp != null) {
				oldAngle = oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
				oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
				oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
				oldScale = oldOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
			}

			CImageOp op = null;
			op = new CImageOp(14);

			if (commitRotation) {
				double val = 0;
				if (freeRotate) {
					val = -m_AngleTotal;
				} else {
					val = m_AngleTotal;
				}
				op.setRotateAndScale(val, x, y, oldScale);
			} else {
				double val = -(m_AngleTotal + m_Angle);
				op.setRotateAndScale(val, x, y, oldScale);
			}
			m_cdImage.getCImage().replaceImageOp(op);

			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();
			m_cdImage.getDisplayImage(true);
			m_ImageControl.getImageView().resetDisplayImage();
			m_ImageControl.getImageView().makeScaledImage(false);

			updateComponent();

			m_PREV_ROT_ANGLE = m_ROT_ANGLE;
			m_PREV_ROT_X = m_ROT_X;
			m_PREV_ROT_Y = m_ROT_Y;

			m_ROT_ANGLE = m_AngleTotal ;
			m_ROT_X = x;
			m_ROT_Y = y;

			if (commitRotation) {
				resetEyesPosition();
				m_Angle = 0.0;
			}

			m_CosA = Math.cos(-m_Angle);
			m_SinA = Math.sin(-m_Angle);
			m_CosA2 = Math.sin(-m_Angle - Math.PI / 2.0);
			m_SinA2 = Math.cos(-m_Angle - Math.PI / 2.0);

			if (m_CropEnabled
					&& (m_CropState == CROP.AUTO_CROP || m_CropState == CROP.NO_CROP)
					&& m_cdImage != null) {
				Rectangle autocrop = ImageTools.rotateAndScaleAutoCrop(m_Width, m_Height, m_AngleTotal,x,y,1);
				m_Crop = autocrop;
				m_CropState = CROP.AUTO_CROP;
			}
		}

		_component.repaint();

	}
	private AffineTransform m_Transform ;
	private AffineTransform m_TransformFinal ;
	/**
	 * Changes op 14 in place when present, keeping its scale. Otherwise it adds a new op scaled by
	 * m_ROT_SCALE, the value setImage read from the image. Both paths regenerate at once.
	 */
	private void updateRotateAndScaleOp(double rotationAngle,
			double rotatationPointX, double rotatationPointY) {
		// Update rotate and scale op
		CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);

		if (cimageOp != null) {
			double SCALE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
			cimageOp.setRotateAndScale(rotationAngle,
					rotatationPointX, rotatationPointY, SCALE);
			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();
		} else {
			CImageOp op = new CImageOp(14);
			op.setRotateAndScale(rotationAngle, rotatationPointX,
					rotatationPointY, m_ROT_SCALE);
			m_cdImage.getCImage().replaceImageOp(op);
			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();
		}
	}

	/**
	 * Turns both eyes about the middle point by alpha. In screen coordinates with y downwards,
	 * alpha = π/2 moves an eye at middle+(-150,0) to middle+(0,-150).
	 */
	private void rotatePoints(double alpha) {
		double x, y, x1, y1;

		double cosa = Math.cos(alpha);
		double sina = Math.sin(alpha);

		Point2D[] points = { LeftEyePosition, RightEyePosition };

		for (Point2D p : points)
		{

			p.distance(MiddlePointPosition);
			x = p.getX() - MiddlePointPosition.getX();
			y = p.getY() - MiddlePointPosition.getY();

			x1 = (x * cosa - y * sina) + MiddlePointPosition.getX();
			y1 = (x * sina + y * cosa) + MiddlePointPosition.getY();

			p.setLocation(x1, y1);
		}
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	/**
	 * Decides what the press grabs, in order: left eye, right eye, middle (these three need rotate
	 * controls), then crop top, bottom, left and right, then the image when free rotate is on.
	 * Handles win over crop edges where they overlap.
	 */
	public void mousePressed(MouseEvent e)

	{

		if(!m_DragEnabled)
			return;

		lastMousePoint = new Point2D.Double(e.getPoint().getX(), e.getPoint()
				.getY());

		// The right button records only the position; it never grabs.
		if (SwingUtilities.isRightMouseButton(e)) {
			return;
		}

		Point2D pnt = new Point2D.Double(e.getX(), e.getY());
		_draggingPoint = new Point2D.Double(pnt.getX(), pnt.getY());

		if (lastMousePoint == null) {
			lastMousePoint = new Point2D.Double(e.getX(), e.getY());

		} else {
			lastMousePoint.setLocation(e.getX(), e.getY());
		}

		// Keeps the press point only for the first click of a sequence.
		if (e.getClickCount() == 1)
			_mousePressPoint = new Point2D.Double(pnt.getX(), pnt.getY());
		else
			_mousePressPoint = null;


		if(m_RotateControlsEnabled && LeftEyePosition.distance(pnt) <= DOT_SIZE1) {
			m_Attached = ATTACHED.LEFT_POINT;
			_draggingPoint.setLocation(LeftEyePosition);
			m_Selected = true;
		} else
			if (m_RotateControlsEnabled && RightEyePosition.distance(pnt) <= DOT_SIZE1) {
			m_Attached = ATTACHED.RIGHT_POINT;
			_draggingPoint.setLocation(RightEyePosition);
			m_Selected = true;
		} else
			if (m_RotateControlsEnabled && MiddlePointPosition.distance(pnt) <= DOT_SIZE2) {
			m_Attached = ATTACHED.MIDDLE_POINT;
			_draggingPoint.setLocation(MiddlePointPosition);
			m_Selected = true;
		}
			else if (onCropLineTop(pnt)) {
				m_Attached = ATTACHED.CROP_TOP;
				_draggingPoint.setLocation(pnt);
			} else if (onCropLineBottom(pnt)) {
			m_Attached = ATTACHED.CROP_BOTTOM;
			_draggingPoint.setLocation(pnt);
		} else if (onCropLineLeft(pnt)) {
			m_Attached = ATTACHED.CROP_LEFT;
			_draggingPoint.setLocation(pnt);
		} else if (onCropLineRight(pnt)) {
			m_Attached = ATTACHED.CROP_RIGHT;
			_draggingPoint.setLocation(pnt);
		}
		else
			if (m_FreeRotateEnabled && insideImageScreen(pnt))
				{
			m_Attached = ATTACHED.IMAGE_POINT;

			_draggingPoint.setLocation(pnt);
			m_Selected = false;
		} else
			m_Attached = ATTACHED.NONE;

		// Consuming the event tells the other listeners on the component that the tool handled it.
		if (m_Attached != ATTACHED.NONE)
			e.consume();

		_component.repaint();
	}

	public void mouseReleased(MouseEvent e) {
		// Ends any grab; the next drag without a new press is ignored.
		_mousePressPoint = null;

		_draggingPoint = null;
		m_Attached = ATTACHED.NONE;
	}

	/**
	 * Draws lines parallel to the red perpendicular through the middle point, stepping out to
	 * m_MinX and m_MaxX, then lines parallel to the eye line stepping out to m_MinY and m_MaxY. It
	 * finishes with the red perpendicular itself. The draw method uses DrawGrid2 instead.
	 */
	public void DrawGrid(Graphics2D g2d, Rectangle rect) {
		float strokeSize = m_Stroke;

		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.6f));

		// Divides by |cos| so that tilted lines keep a perpendicular spacing of about PIXEL_STEP.
		// With PIXEL_STEP 120 and m_CosA 0.5, the horizontal offset is 240.
		double HorizontalStep = Math.abs(PIXEL_STEP / m_CosA);
		double VerticalStep = Math.abs(PIXEL_STEP / m_CosA);

		Point2D upperPoint = getUpperMiddlePoint();
		Point2D lowerPoint = getLowerMiddlePoint();

		// A vertical eye line makes the end points infinite, and then no grid is drawn.
		if (Double.isInfinite(upperPoint.getX()) || Double.isInfinite(upperPoint.getY()))
			return;
		if (Double.isInfinite(lowerPoint.getX()) || Double.isInfinite(lowerPoint.getY()))
			return;

		int step = 1;

		Point2D upperPointOld = new Point2D.Double(upperPoint.getX(), upperPoint.getY());
		Point2D lowerPointOld = new Point2D.Double(lowerPoint.getX(), lowerPoint.getY());

		// Lines continue while either end point is still inside the limit, so the last drawn line
		// may lie past it.
		while (upperPoint.getX() <= m_MaxX || lowerPoint.getX() <= m_MaxX)
		{
			upperPoint.setLocation(upperPointOld.getX() + HorizontalStep * step, upperPoint.getY());
			lowerPoint.setLocation(lowerPointOld.getX() + HorizontalStep * step, lowerPoint.getY());

			Line2D ln = new Line2D.Double(upperPoint, lowerPoint);
			g2d.draw(ln);
			step += 1;
		}

		upperPoint = getUpperMiddlePoint();
		lowerPoint = getLowerMiddlePoint();

		step = 1;

		upperPointOld = new Point2D.Double(upperPoint.getX(), upperPoint.getY());
		lowerPointOld = new Point2D.Double(lowerPoint.getX(), lowerPoint.getY());

		while (upperPoint.getX() >= m_MinX || lowerPoint.getX() >= m_MinX)
		{
			if (Double.isInfinite(upperPoint.getX()) || Double.isInfinite(upperPoint.getY()))
				break;
			if (Double.isInfinite(lowerPoint.getX()) || Double.isInfinite(lowerPoint.getY()))
				break;

			upperPoint.setLocation(upperPointOld.getX() - HorizontalStep * step, upperPoint.getY());
			lowerPoint.setLocation(lowerPointOld.getX() - HorizontalStep * step, lowerPoint.getY());

			Line2D ln = new Line2D.Double(upperPoint, lowerPoint);
			g2d.draw(ln);

			step += 1;
		}

		Point2D leftPoint = getLeftMiddlePoint();
		Point2D rightPoint = getRightMiddlePoint();

		step = 1;
		Point2D leftPointOld = new Point2D.Double(leftPoint.getX(), leftPoint.getY());
		Point2D rightPointOld = new Point2D.Double(rightPoint.getX(), rightPoint.getY());

		// These two loops step the eye line's end points at x = 0 and x = m_Width, upwards and
		// then downwards.
		while (leftPoint.getY() >= m_MinY || rightPoint.getY() >= m_MinY)
		{
			if (Double.isInfinite(leftPoint.getX()) || Double.isInfinite(leftPoint.getY()))
				break;
			if (Double.isInfinite(rightPoint.getX()) || Double.isInfinite(rightPoint.getY()))
				break;

			leftPoint.setLocation(leftPoint.getX(), leftPointOld.getY() - VerticalStep * step);
			rightPoint.setLocation(rightPoint.getX(), rightPointOld.getY() - VerticalStep * step);

			Line2D ln = new Line2D.Double(leftPoint, rightPoint);
			g2d.draw(ln);

			step += 1;
		}

		leftPoint = getLeftMiddlePoint();
		rightPoint = getRightMiddlePoint();
		step = 1;

		leftPointOld = new Point2D.Double(leftPoint.getX(), leftPoint.getY());
		rightPointOld = new Point2D.Double(rightPoint.getX(), rightPoint.getY());

		while (leftPoint.getY() <= m_MaxY || rightPoint.getY() <= m_MaxY)
		{
			if (Double.isInfinite(leftPoint.getX()) || Double.isInfinite(leftPoint.getY()))
				break;
			if (Double.isInfinite(rightPoint.getX()) || Double.isInfinite(rightPoint.getY()))
				break;

			leftPoint.setLocation(leftPoint.getX(), leftPoint.getY() + VerticalStep * step);
			rightPoint.setLocation(rightPoint.getX(), rightPoint.getY() + VerticalStep * step);

			Line2D ln = new Line2D.Double(leftPoint, rightPoint);
			g2d.draw(ln);

			step += 1;
		}

		upperPoint = getUpperMiddlePoint();
		lowerPoint = getLowerMiddlePoint();

		g2d.setColor(Color.RED);

		g2d.setStroke(new BasicStroke(strokeSize * 2));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.6f));

		Line2D ln = new Line2D.Double(upperPoint, lowerPoint);
		g2d.draw(ln);

	}

	/**
	 * Draws a faint green grid aligned with the eye line and centred on the middle point. Each
	 * pass draws two rotated boxes whose long sides are grid lines at offset i·PIXEL_STEP: one
	 * family parallel to the eye line and one perpendicular to it.
	 */
	public void DrawGrid2(Graphics2D g2d, Rectangle rect) {
		float strokeSize = (float)(m_Stroke * 0.75);

		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.3f));

		g2d.setColor(Color.GREEN);

		// The second pair is read crosswise into sina2 and cosa2. With a level eye line,
		// (sina,-cosa) points straight up and (sina2,-cosa2) points left, so the two families are
		// perpendicular.
		double cosa = m_CosA;
		double sina = m_SinA;
		double sina2 = m_CosA2;
		double cosa2 = m_SinA2;

		double x0 = MiddlePointPosition.getX();
		double y0 = MiddlePointPosition.getY();

		double N1 = PIXEL_STEP;
		double N2 = PIXEL_STEP;

		double N21 = Math.max(m_Width,m_Height) ;
		double N22 = N21;

		RxVector2 pv1 = new RxVector2(x0 + N1 * sina, y0 - N1 * cosa);
		RxVector2 pv2 = new RxVector2(x0 - N1 * sina, y0 + N1 * cosa);
		RxVector2 pw1 = new RxVector2(x0 + N2 * sina2, y0 - N2 * cosa2);
		RxVector2 pw2 = new RxVector2(x0 - N2 * sina2, y0 + N2 * cosa2);

		// For a 1200×900 image with PIXEL_STEP 120 this is 10, so i runs from -10 to 9 and each
		// line reaches 1200 pixels either way from its anchor.
		int stepCount = (int)(N21/PIXEL_STEP);

		// draw grid lines as rotated boxes around the middle point
		for(int i=-stepCount;i<stepCount;i+=1)
		{
			double N11 = i*PIXEL_STEP;
			double N12 = i*PIXEL_STEP;

			pv1 = new RxVector2(x0 + N11 * sina, y0 - N11 * cosa);
			pv2 = new RxVector2(x0 - N12 * sina, y0 + N12 * cosa);
			pw1 = new RxVector2(x0 + N11 * sina2, y0 - N11 * cosa2);
			pw2 = new RxVector2(x0 - N12 * sina2, y0 + N12 * cosa2);

			// Corners 0-1 and 3-2 are the two grid lines through pv1 and pv2, running along the
			// second direction; the joining sides lie N21 away.
			Point2D m_BoxPoint0 = new Point2D.Double(pv1.x - N21 * sina2, pv1.y + N21 * cosa2);
			Point2D m_BoxPoint1 = new Point2D.Double(pv1.x + N22 * sina2, pv1.y - N22 * cosa2);
			Point2D m_BoxPoint2 = new Point2D.Double(pv2.x + N22 * sina2, pv2.y - N22 * cosa2);
			Point2D m_BoxPoint3 = new Point2D.Double(pv2.x - N21 * sina2, pv2.y + N21 * cosa2);

			g2d.drawLine((int)m_BoxPoint0.getX(),(int)m_BoxPoint0.getY(),(int)m_BoxPoint1.getX(),(int)m_BoxPoint1.getY());
			g2d.drawLine((int)m_BoxPoint1.getX(),(int)m_BoxPoint1.getY(),(int)m_BoxPoint2.getX(),(int)m_BoxPoint2.getY());
			g2d.drawLine((int)m_BoxPoint2.getX(),(int)m_BoxPoint2.getY(),(int)m_BoxPoint3.getX(),(int)m_BoxPoint3.getY());
			g2d.drawLine((int)m_BoxPoint3.getX(),(int)m_BoxPoint3.getY(),(int)m_BoxPoint0.getX(),(int)m_BoxPoint0.getY());

			Point2D m_Box2Point0 = new Point2D.Double(pw1.x - N21 * sina, pw1.y + N21 * cosa);
			Point2D m_Box2Point1 = new Point2D.Double(pw1.x + N22 * sina, pw1.y - N22 * cosa);
			Point2D m_Box2Point2 = new Point2D.Double(pw2.x + N22 * sina, pw2.y - N22 * cosa);
			Point2D m_Box2Point3 = new Point2D.Double(pw2.x - N21 * sina, pw2.y + N21 * cosa);

			g2d.drawLine((int)m_Box2Point0.getX(),(int)m_Box2Point0.getY(),(int)m_Box2Point1.getX(),(int)m_Box2Point1.getY());
			g2d.drawLine((int)m_Box2Point1.getX(),(int)m_Box2Point1.getY(),(int)m_Box2Point2.getX(),(int)m_Box2Point2.getY());
			g2d.drawLine((int)m_Box2Point2.getX(),(int)m_Box2Point2.getY(),(int)m_Box2Point3.getX(),(int)m_Box2Point3.getY());
			g2d.drawLine((int)m_Box2Point3.getX(),(int)m_Box2Point3.getY(),(int)m_Box2Point0.getX(),(int)m_Box2Point0.getY());

		}
	}

	/**
	 * Where the perpendicular bisector of the eyes meets y = 0; k is that bisector's slope. Eyes
	 * (400,500) and (700,800) give k = -1 and x = (1100 + 1300)/2 = 1200. Level eyes give an
	 * infinite k, which still yields the midpoint x, 500 for the defaults.
	 */
	public Point2D getUpperMiddlePoint() {
		double x1, x2, y1, y2;

		x1 = LeftEyePosition.getX();
		x2 = RightEyePosition.getX();
		y1 = LeftEyePosition.getY();
		y2 = RightEyePosition.getY();

		double k = (x1 - x2) / (y2 - y1);
		double y, x;

		if (k != 0.0)
		{
			y = 0.0;
			x = ((x1 + x2) - (y1 + y2) / k) / 2.0;
			return new Point2D.Double(x, y);
		} else {
			y = 0.0;
			x = (x1 + x2) / 2.0;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Same bisector at y = m_Height: with those eyes and a height of 900, x = (1100 - 500)/2 =
	 * 300.
	 */
	public Point2D getLowerMiddlePoint() {
		double x1, x2, y1, y2;

		x1 = LeftEyePosition.getX();
		x2 = RightEyePosition.getX();
		y1 = LeftEyePosition.getY();
		y2 = RightEyePosition.getY();

		double k = (x1 - x2) / (y2 - y1);
		double y, x;

		if (k != 0.0)
		{
			y = m_Height;
			x = ((x1 + x2) + (m_Height * 2 - (y1 + y2)) / k) / 2.0;
			return new Point2D.Double(x, y);
		} else {
			y = m_Height;
			x = (x1 + x2) / 2.0;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Where the eye line itself, with slope k, meets x = 0: eyes (400,500) and (700,800) give k =
	 * 1 and y = (1300 - 1100)/2 = 100. A vertical eye line makes k and y infinite.
	 */
	public Point2D getLeftMiddlePoint() {
		double x1, x2, y1, y2;

		x1 = LeftEyePosition.getX();
		x2 = RightEyePosition.getX();
		y1 = LeftEyePosition.getY();
		y2 = RightEyePosition.getY();

		double k = (y1 - y2) / (x1 - x2);
		double y, x;

		if (k != 0.0)
		{
			x = 0.0;
			y = ((y1 + y2) - (x1 + x2) * k) / 2.0;
			return new Point2D.Double(x, y);
		} else {
			x = 0.0;
			y = (y1 + y2) / 2.0;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Same eye line at x = m_Width: with width 1200 and those eyes, y = (1300 + 1300)/2 = 1300.
	 */
	public Point2D getRightMiddlePoint() {
		double x1, x2, y1, y2;

		x1 = LeftEyePosition.getX();
		x2 = RightEyePosition.getX();
		y1 = LeftEyePosition.getY();
		y2 = RightEyePosition.getY();

		double k = (y1 - y2) / (x1 - x2);
		double y, x;

		if (k != 0.0) {
			x = m_Width;
			y = ((y1 + y2) + (m_Width * 2 - (x1 + x2)) * k) / 2.0;
			return new Point2D.Double(x, y);
		} else {
			x = m_Width;
			y = (y1 + y2) / 2.0;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Paints the overlay in image pixels: the grid, then, while dragging is enabled, the handles
	 * and crop veil. The composite and clip are restored at the end, but the antialiasing hint set
	 * here stays on the Graphics2D.
	 */
	public void draw(Graphics2D g2d, Rectangle rect, double drawScale) {
		Composite old = g2d.getComposite();

		Shape oldClip = g2d.getClip();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Handle sizes and stroke are recomputed for this scale before anything is drawn.
		setViewScale(drawScale);

		final float strokeSize = m_Stroke;

		// Clips to the image rectangle, intersected with any existing clip, so grid lines and veil
		// never paint outside the image.
		Rectangle imagerect = new Rectangle(0, 0, m_Width, m_Height);

		Area clipArea = new Area(imagerect);

		if (oldClip != null)
			clipArea.intersect(new Area(oldClip));

		g2d.setClip(clipArea);

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.2f));
		g2d.setColor(Color.GREEN);

		if (m_GridEnabled) {
			DrawGrid2(g2d, rect);
		}

		if (m_DragEnabled) {

		if(m_RotateControlsEnabled)
		{

			Point2D upperPoint, lowerPoint;

			// Red perpendicular bisector of the eyes from the top edge to the bottom edge, then
			// the black eye line over it.
			upperPoint = getUpperMiddlePoint();
			lowerPoint = getLowerMiddlePoint();

			upperPoint.distance(lowerPoint);

			g2d.setColor(Color.RED);
			g2d.setStroke(new BasicStroke(strokeSize * 2));
			g2d.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_ATOP, 0.8f));

			Line2D ln = new Line2D.Double(upperPoint, lowerPoint);
			g2d.draw(ln);

			// -------------------------------------------------------------------
			g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.setColor(Color.BLACK);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
					0.8f));

			Line2D eyeLine = new Line2D.Double(LeftEyePosition, RightEyePosition);
			g2d.draw(eyeLine);


			// ----------------------------

			g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.1f));
			g2d.setColor(Color.BLUE);
			// Handles are drawn in layers: translucent fills, stronger outlines, then small black
			// centre dots.
			g2d.fill(createControlPointShape(LeftEyePosition, DOT_SIZE1));
			g2d.fill(createControlPointShape(RightEyePosition, DOT_SIZE1));

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.2f));
			g2d.setColor(Color.GREEN);

			g2d.fill(createControlPointShape(MiddlePointPosition, DOT_SIZE2));

			// --------------------

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
			g2d.setColor(Color.BLUE);
			g2d.draw(createControlPointShape(LeftEyePosition, DOT_SIZE1));
			g2d.draw(createControlPointShape(RightEyePosition, DOT_SIZE1));
			g2d.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER,.2f));
			g2d.setColor(Color.GREEN);
			g2d.draw(createControlPointShape(MiddlePointPosition, DOT_SIZE2));

			// -------

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2d.setColor(Color.BLACK);
			g2d.fill(createControlPointShape(LeftEyePosition, DOT_SIZE3));
			g2d.fill(createControlPointShape(RightEyePosition, DOT_SIZE3));
			g2d.fill(createControlPointShape(MiddlePointPosition, DOT_SIZE3));
			// -----

		}

		if (m_CropEnabled && m_Crop != null) {
			int width = m_Width;
			int height = m_Height;

			g2d.setColor(Color.DARK_GRAY);

			g2d.setComposite(AlphaComposite.getInstance(3, 0.5f));

			// The veil is four bands around the crop. For a 1000×800 image with crop
			// (100,50,600,500), they are top (0,0,1000,50), bottom (0,550,1000,250), left
			// (0,50,100,500) and right (700,50,300,500).
			g2d.fillRect(0, 0, width, m_Crop.y);

			g2d.fillRect(0, m_Crop.y + m_Crop.height, width, height - m_Crop.y
					- m_Crop.height);

			g2d.fillRect(0, m_Crop.y, m_Crop.x, m_Crop.height);

			g2d.fillRect(m_Crop.x + m_Crop.width, m_Crop.y, width - m_Crop.x
					- m_Crop.width, m_Crop.height);

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
			g2d.setColor(Color.WHITE);
			g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND));
			g2d.drawRect(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);

			BasicStroke bs = new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
			// The rounded highlight width moves an edge inwards when it lies on the image border,
			// so the thick line is not half clipped: stroke 1.5 doubles to 3.0 and rounds to 3.
			int strokeWidthInt = (int) (bs.getLineWidth() + 0.5);


			// top line
			if (m_Attached == ATTACHED.CROP_TOP || onCropLineTop(lastMousePoint)) {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2,BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

                int y1 = m_Crop.y;
                if(y1 < strokeWidthInt)
                {
                    y1 = strokeWidthInt;
                }

				g2d.drawLine(m_Crop.x - 1, y1, m_Crop.x + m_Crop.width + 1, y1);
			} else
				// bottom line
				if (m_Attached == ATTACHED.CROP_BOTTOM
						|| onCropLineBottom(lastMousePoint)) {
					g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
					g2d.setColor(Color.BLUE);
					g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

                    int y2 = m_Crop.y + m_Crop.height;
                    if(y2 > m_Height - strokeWidthInt)
                    {
                        y2 = m_Height - strokeWidthInt;
                    }
					g2d.drawLine(m_Crop.x - 1, y2, m_Crop.x + m_Crop.width + 1, y2);
				}
				else
					// left line
					if (m_Attached == ATTACHED.CROP_LEFT
							|| onCropLineLeft(lastMousePoint)) {
						g2d.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 0.8f));
						g2d.setColor(Color.BLUE);
						g2d.setStroke(new BasicStroke(strokeSize * 2,
								BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

						int x1 = m_Crop.x;
						int y2 = m_Crop.y + m_Crop.height;

						if(x1 < strokeWidthInt)
							x1 = strokeWidthInt;

						g2d.drawLine(x1, m_Crop.y - 1, x1, y2 + 1);
					} else
						// right line
						if (m_Attached == ATTACHED.CROP_RIGHT
								|| onCropLineRight(lastMousePoint)) {
							g2d.setComposite(AlphaComposite.getInstance(
									AlphaComposite.SRC_OVER, 0.8f));
							g2d.setColor(Color.BLUE);
							g2d.setStroke(new BasicStroke(strokeSize * 2,
									BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

							int x1 = m_Crop.x + m_Crop.width;
							int y2 = m_Crop.y + m_Crop.height;

                            if(x1 > m_Width - strokeWidthInt)
                                x1 = m_Width - strokeWidthInt;

							g2d.drawLine(x1, m_Crop.y, x1, y2 + 1);
						}

		}

		}

		// The caller's composite and clip are restored.
		g2d.setComposite(old);
		g2d.setClip(oldClip);

	}

	/**
	 * A circle of diameter size centred on the point; size 40 at (500,480) has bounds
	 * (480,460,40,40).
	 */
	public Shape createControlPointShape(Point2D pnt, double size) {
		Shape shape = new Ellipse2D.Double(pnt.getX() - size / 2.0,
				pnt.getY() - size / 2.0, size, size);

		return shape;
	}

	/**
	 * Moves both listeners from the old component to the new one; null detaches the tool.
	 */
	public void register(Component cmp) {
		if (_component != null) {
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}

		_component = cmp;
		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}
	}

	public void scale(double caliber)
	{
		// Zero is ignored, so the previous caliber and handle sizes stay.
		if (caliber != 0) {
			m_Caliber = caliber;
			updateScale();
		}
	}

	public void setAngle(double angle)
	{
		// Replaces the committed total and wraps only from above: 7.0 becomes about 0.717, while
		// negative values are kept as given.
		m_AngleTotal = angle;

		while (m_AngleTotal > Math.PI * 2) {
			m_AngleTotal -= Math.PI * 2;
		}
		
	}

	/**
	 * Shifts all three handles together so the middle lands on (x,y); the tilt and eye spacing are
	 * kept.
	 */
	public void setRotationPoint(double x, double y) {
		Point2D loc = new Point2D.Double(x, y);
		double dx = loc.getX() - MiddlePointPosition.getX();
		double dy = loc.getY() - MiddlePointPosition.getY();
		LeftEyePosition.setLocation(LeftEyePosition.getX() + dx,
				LeftEyePosition.getY() + dy);
		RightEyePosition.setLocation(RightEyePosition.getX() + dx,
				RightEyePosition.getY() + dy);
		MiddlePointPosition.setLocation(loc);
	}

	public void setViewScale(double viewscale) {
		m_ViewScale = viewscale;
		updateScale();
	}

	/**
	 * Returns val / viewScale, so at drawScale 2.0 a default handle of 20 becomes 10.
	 */
	public static double getViewCalibratedScaleFactor(double val,
			double viewScale, double calib) {
		return val / viewScale;
	}

	/**
	 * Results are truncated to int, so at view scale 2 the sizes become 10, 20 and 2 (from 2.5),
	 * with stroke 0.75.
	 */
	private void updateScale() {
		double scale = Math
				.max(m_Width / 900,
						m_Caliber);

		DOT_SIZE1 = (int) getViewCalibratedScaleFactor(DOT_SIZE1_DEF,
				m_ViewScale, scale);
		DOT_SIZE2 = (int) getViewCalibratedScaleFactor(DOT_SIZE2_DEF,
				m_ViewScale, scale);
		DOT_SIZE3 = (int) getViewCalibratedScaleFactor(DOT_SIZE3_DEF,
				m_ViewScale, scale);
		m_Stroke = (float) getViewCalibratedScaleFactor(STROKE_DEF,
				m_ViewScale, scale);
	}

	public void setCaliber(double caliber) {
		m_Caliber = caliber;
		updateScale();
	}

	public void preScale() {
		calcEyesPosition();
	}

	/**
	 * Turns both eyes about the middle point by angle2. In screen coordinates, π/2 moves an eye at
	 * middle+(150,0) to middle+(0,150).
	 */
	public void calcPointLocationFromMiddle(double angle2) {

		double x, y, x1, y1;
		x = LeftEyePosition.getX() - MiddlePointPosition.getX();
		y = LeftEyePosition.getY() - MiddlePointPosition.getY();

		double angle = angle2;

		x1 = (x * Math.cos(angle) - y * Math.sin(angle))
				+ MiddlePointPosition.getX();
		y1 = (x * Math.sin(angle) + y * Math.cos(angle))
				+ MiddlePointPosition.getY();

		LeftEyePosition.setLocation(x1, y1);

		x = RightEyePosition.getX() - MiddlePointPosition.getX();
		y = RightEyePosition.getY() - MiddlePointPosition.getY();

		angle = angle2;
		x1 = (x * Math.cos(angle) - y * Math.sin(angle))
				+ MiddlePointPosition.getX();
		y1 = (x * Math.sin(angle) + y * Math.cos(angle))
				+ MiddlePointPosition.getY();

		RightEyePosition.setLocation(x1, y1);

	}

	/**
	 * Standalone panel that shows an image and runs the tool's draw over it at scale 2.0; ctrl,
	 * img and the public fields are set by the code that owns the panel.
	 */
	static class DrawPanel extends JPanel {
		public ImageAlignmentTool ctrl;
		public double ROT_X = 0.;
		public double ROT_Y = 0.;
		public double ROT_ANGLE = 0.;
		public int offsetX = 0;
		public int offsetY = 0;

		public BufferedImage img;
		private Rectangle m_Crop = new Rectangle();
		private BufferedImage m_rotatedImage;

		/**
		 * While m_rotatedImage is null it paints only the background and never calls ctrl.draw.
		 * The transform is reset before the overlay is drawn.
		 */
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;

			AffineTransform oldT = g2d.getTransform();

			// Records where img would sit centred, then moves the origin to the panel centre.
			if (img != null) {
				int sx = getWidth() / 2;
				int sy = getHeight() / 2;
				int imgx = img.getWidth() / 2;
				int imgy = img.getHeight() / 2;

				int x = sx - imgx;
				int y = sy - imgy;

				offsetX = x;
				offsetY = y;

				AffineTransform at = AffineTransform.getTranslateInstance(sx, sy);
				g2d.setTransform(at);
			}

			if (m_rotatedImage != null) {

				int imgx = m_rotatedImage.getWidth() / 2;
				int imgy = m_rotatedImage.getHeight() / 2;

				g.drawImage(img, -imgx, -imgy, null);

				g2d.setTransform(oldT);

				if (ctrl != null) {
					ctrl.draw((Graphics2D) g, getBounds(), 2.0);
				}

			}
		}

		/**
		 * Draws img centred in the panel: an 800×600 panel and a 400×300 image place it at
		 * (200,150).
		 */
		public void paintImage1(Graphics g) {
			if (img != null) {
				int sx = getWidth() / 2;
				int sy = getHeight() / 2;
				int imgx = img.getWidth() / 2;
				int imgy = img.getHeight() / 2;

				int x = sx - imgx;
				int y = sy - imgy;

				g.drawImage(img, x, y, null);
			}
		}

		/**
		 * Centres the rotated image on the tool's middle handle rather than on the panel.
		 */
		public void paintImage2(Graphics g) {
			if (m_rotatedImage != null) {

				int sx = (int) ctrl.MiddlePointPosition.getX();
				int sy = (int) ctrl.MiddlePointPosition.getY();

				int imgx = m_rotatedImage.getWidth() / 2;
				int imgy = m_rotatedImage.getHeight() / 2;

				int x = sx - imgx;
				int y = sy - imgy;

				g.drawImage(m_rotatedImage, x, y, null);
			}
		}
	}

	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void addListener(ActionListener l) {
		m_Listener = l;
	}

	/**
	 * Loads size, crop and existing rotation from the image; a null image is stored, but nothing
	 * else changes.
	 */
	public void setImage(CDecodedImage cdimg) {

		m_cdImage = cdimg;

		if(m_cdImage == null)
			return;

		m_Width = m_cdImage.getWidth();
		m_Height = m_cdImage.getHeight();

		java.awt.Rectangle crop = m_cdImage.getImageCrop();
		if (crop != null) {
			int crop_type = m_cdImage.getImageCropType();
			// Type 1 means automatic crop; 2 and any other stored type are treated as manual, so
			// rotation will not overwrite them.
			switch (crop_type)
			{
			case 1:
				m_CropState = CROP.AUTO_CROP;
				break;
			case 2:
				m_CropState = CROP.MANUAL_CROP;
				break;
			default:
				m_CropState = CROP.MANUAL_CROP;
			}

			// A copy, so edge drags do not change the image's own rectangle before applyFinalCrop
			// writes it back.
			m_Crop = new Rectangle(crop.x, crop.y, crop.width, crop.height);
		} else {
			m_Crop = new Rectangle(0, 0, m_Width, m_Height);
			m_CropState = CROP.NO_CROP;
		}

		CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
		if(cimageOp != null)
		{
			m_ROT_ANGLE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
			m_ROT_X = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
			m_ROT_Y = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
			m_ROT_SCALE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);

		}

		if(m_cdImage!=null)
		{
			// The image's crop stays disabled while editing; applyFinalCrop and a committed
			// rotation enable it again.
			m_cdImage.setImageCropEnabled(false);
		}

	}

	public void enableGrid(boolean b) {
		m_GridEnabled = b;
	}

	public void setDragEnabled(boolean b) {
		// Dropping the grab stops any drag in progress when dragging is switched off.
		m_Attached = ATTACHED.NONE;
		m_DragEnabled = b;
	}

	/**
	 * Removes both ops, 15 and 14, regenerates the image, zeroes both angles and re-centres the
	 * eyes. It ends with updateComponent, which needs m_ImageControl.
	 */
	public void resetRotationAndCrop() {
		m_Crop = new Rectangle(0,0,m_Width,m_Height);
		m_CropState = CROP.NO_CROP;

		m_Transform.setToIdentity();
		m_TransformFinal.setToIdentity();

		if(m_cdImage != null)
		{
			m_cdImage.setImageCrop(null, 0);
			m_cdImage.getCImage().removeImageOp(15);
			m_CropState = CROP.NO_CROP;

			m_cdImage.getCImage().removeImageOp(14);

			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();
		}

		m_AngleTotal = 0.;
		m_Angle = 0.;
		calcEyesPosition();

		if (m_ImageControl != null)
		{
			m_ImageControl.getImageView().resetDisplayImage();
		}

		updateComponent();
	}

	public void enableRotateControls(boolean b) {
		m_RotateControlsEnabled = b;
	}

	public void enableFreeRotate(boolean b) {
		m_FreeRotateEnabled = b;
	}

	public void enableCrop(boolean b) {
		m_CropEnabled = b;
	}

	/**
	 * The global key dispatcher must be removed here; otherwise KeyboardFocusManager keeps calling
	 * it for every key event and keeps this tool reachable. References are dropped afterwards, and
	 * any exception is logged at debug level.
	 */
	public void cleanUp()
	{
		try {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
			if (_component != null) {
				_component.removeMouseListener(this);
				_component.removeMouseMotionListener(this);
			}
			_component = null;
			m_cdImage = null;
			m_ImageControl = null;
			m_Listener = null;
			m_UndoManager = null;
			m_Transform = null;

		}catch(Exception e)
		{
			RxLogWriter.LOG.debug(e);
		}

	}

}
