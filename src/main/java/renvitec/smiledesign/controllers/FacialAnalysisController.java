/*
 * Runs an interactive overlay for facial analysis on the selected image. The user drags two eye
 * points, the middle point between them, a nose point below, and the four crop edges. The tilt of
 * the eye line becomes a rotation that is applied to the image through the marionette and the
 * rotate-and-scale op. The crop rectangle is kept as auto or manual and written to the decoded
 * image. The constructor reads the image's current crop and rotation. mousePressed picks the
 * handle that mouseDragged then moves. draw rebuilds the grid and teeth placement on every paint.
 * unregister applies the final rotation and crop and detaches the listeners.
 */
package renvitec.smiledesign.controllers;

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
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.tools.UsageTrackingTools;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImageControlMouseListener;
import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IScalable;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.smiledesign.SmileDesignFacialAnalysisGridShape;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class FacialAnalysisController implements IController
{

	/**
	 * Component that receives this controller's mouse listeners and repaint requests. register
	 * replaces it and unregister sets it to null, so the methods that repaint it unconditionally
	 * need it set.
	 */
	private java.awt.Component _component;
	private ImageControl m_ImageControl;

	/**
	 * Non-null only between mousePressed and mouseReleased. mouseDragged returns at once while it
	 * is null. Setting it to null during a drag stops further drag handling until the next press.
	 */
	private Point2D _draggingPoint = null;
	boolean m_Selected = false; // is dots are visible or not

	/**
	 * m_Angle is the pending tilt in radians, derived from the eye line. m_AngleTotal is the
	 * rotation already applied to the image; onRotateImage adds m_Angle into it and then zeroes
	 * m_Angle.
	 */
	private double m_Angle = 0;// tilt angle in image
	private double m_AngleTotal = 0;

	/**
	 * Placeholder size, replaced by the decoded image size in the constructor or by the view size
	 * in calcEyesPosition.
	 */
	private int m_Width = 1500;
	private int m_Height = 1500;

	private int m_MinX = 0;
	private int m_MinY = 0;
	private int m_MaxX = m_Width;
	private int m_MaxY = m_Height;

	/**
	 * Handle positions in mouse-event coordinates; mousePressed and mouseDragged compare event
	 * points with them directly. The eye and middle values here are replaced by calcEyesPosition
	 * in the constructor.
	 */
	Point2D LeftEyePosition = new Point2D.Double(350, 480);
	Point2D RightEyePosition = new Point2D.Double(650, 480);
	Point2D MiddlePointPosition = new Point2D.Double(500, 450);
	/**
	 * Snapshot taken by onRotateImage just before a rotation; createUndoStep stores these as the
	 * undo values.
	 */
	Point2D LeftEyePositionOld = new Point2D.Double(350, 480);
	Point2D RightEyePositionOld = new Point2D.Double(650, 480);
	Point2D MiddlePointPositionOld = new Point2D.Double(500, 450);
	/**
	 * Starts one eye distance below the middle point: (500, 450 + 300) = (500, 750).
	 * calcBottomPointFromMiddle later recomputes it.
	 */
	Point2D NosePointPosition = new Point2D.Double(MiddlePointPosition.getX(),
			MiddlePointPosition.getY() + RightEyePosition.distance(LeftEyePosition));
	/**
	 * Copies of the starting eye and middle positions, set once in the constructor.
	 */
	Point2D LeftEyePositionO = new Point2D.Double(350, 480);
	Point2D RightEyePositionO = new Point2D.Double(650, 480);
	Point2D MiddlePointPositionO = new Point2D.Double(500, 450);

	/**
	 * Receives scalableRotate calls that turn the displayed image. If it is a Shell, it also
	 * supplies the selected LayerImage in the constructor.
	 */
	IScalable _marionette;// marionette - object that is controlling rotation
							// of images

	private Point2D _mousePressPoint;
	/**
	 * Default handle radii and stroke before view scaling. DOT_SIZE1 is the grab radius of the eye
	 * points and sets the crop-edge tolerance (DOT_SIZE1 / 10). DOT_SIZE2 is the grab radius of
	 * the middle and nose points and the closest an eye may be dragged to the middle.
	 */
	static final int DOT_SIZE1_DEF = 30;
	static final int DOT_SIZE2_DEF = 50;
	static final int DOT_SIZE3_DEF = 5;
	static final int DOT_SIZE1_DEF_MIN = 10;
	static final int DOT_SIZE2_DEF_MIN = 15;
	static final int DOT_SIZE3_DEF_MIN = 2;
	static final int DOT_SIZE1_DEF_MAX = 50;
	static final int DOT_SIZE2_DEF_MAX = 70;
	static final int DOT_SIZE3_DEF_MAX = 10;
	static final float STROKE_DEF = 1.5f;
	static final float STROKE_DEF_MIN = 0.7f;
	static final float STROKE_DEF_MAX = 3.0f;

	/**
	 * Current radii, recomputed from the defaults by updateScale whenever the view scale or
	 * caliber changes.
	 */
	int DOT_SIZE1 = DOT_SIZE1_DEF;
	int DOT_SIZE2 = DOT_SIZE2_DEF;
	int DOT_SIZE3 = DOT_SIZE3_DEF;

	/**
	 * Lower bound of the scale factor in updateScale; replaced through scale or setCaliber.
	 */
	private double m_Caliber = 0.17142857142857143;

	private static final boolean DEBUG = false;
	private int PIXEL_STEP = 50;
	private double m_ViewScale = 1.0;
	private float m_Stroke = STROKE_DEF;
	private boolean m_Modified;

	/**
	 * Cached trigonometry of -m_Angle and -m_Angle - PI/2. updateAngleCalc, calcEyesPosition and
	 * updateAngleFromBottom refresh it.
	 */
	private double m_CosA = 1.0;
	private double m_SinA = 0.0;
	private double m_CosA2 = 0.0;
	private double m_SinA2 = -1.0;
	/**
	 * Last mouse position seen. It gives drag deltas and the rotation angle in mouseDragged, and
	 * draw uses it to highlight a hovered crop edge.
	 */
	private Point2D lastMousePoint = new Point2D.Double(0, 0);

	/**
	 * Decoded image whose crop and operations this controller edits. It stays null when the
	 * marionette is not a Shell with a selected image.
	 */
	private CDecodedImage m_cdImage;// image being modified
	private Rectangle m_Crop; // crop area in image coords - Rectangle that
								// denotes area to be included in final picture
	private Rectangle m_CropOld;

	/**
	 * Crop state, mapped to type 1 for AUTO_CROP, 2 for MANUAL_CROP and 0 for NO_CROP wherever a
	 * crop is written to the image.
	 */
	private enum CROP
	{
		// NO CROP IS DIFFERENT THAN FULL CROP - FULL CROP = CROP RECTANLGLE//
		// EQUALS IMAGE RECTANGLE
		NO_CROP,
		AUTO_CROP,
		MANUAL_CROP
	}

	/**
	 * Any drag of a crop edge switches the state to MANUAL_CROP. onRotateImage switches NO_CROP or
	 * AUTO_CROP to AUTO_CROP. m_CropStateOld is the state recorded as the undo value.
	 */
	private CROP m_CropState = CROP.NO_CROP;
	private CROP m_CropStateOld = CROP.NO_CROP;

	/**
	 * Rotate-and-scale parameters read from op 14 in the constructor. setMiddlePointPosition
	 * overwrites the X and Y with each new middle point. The PREV fields hold the values in force
	 * before the latest rotation.
	 */
	private double m_ROT_ANGLE;
	private double m_ROT_X;
	private double m_ROT_Y;
	private double m_PREV_ROT_ANGLE;
	private double m_PREV_ROT_X;
	private double m_PREV_ROT_Y;

	/**
	 * Set by updateAngle when the eye line tilt changes, and cleared at the start of draw.
	 */
	private volatile boolean m_Dirty = false;// set when the angle changed
												// since the last draw

	static final boolean m_PopUpMenuEnabled = false;

	/**
	 * Handle grabbed by the current press. mousePressed sets it, mouseReleased and a right
	 * double-click reset it to NONE, and mouseDragged dispatches on it.
	 */
	private enum ATTACHED
	{
		NONE,

		CROP_TOP,
		CROP_RIGHT,
		CROP_BOTTOM,
		CROP_LEFT,

		LEFT_POINT,
		MIDDLE_POINT,
		RIGHT_POINT,
		BOTTOM_POINT,

		/**
		 * Rotates the image by dragging around the middle point; mouseDragged handles it, and the
		 * pan handler in setImageControl reports events handled only in this state.
		 */
		IMAGE_POINT
	}

	private ATTACHED m_Attached = ATTACHED.NONE;
	/**
	 * Application-wide key dispatcher installed once in the constructor and removed in unregister.
	 * Ctrl+D or the platform menu shortcut plus D resets the image.
	 */
	private KeyEventDispatcher m_KED;
	private UndoManager m_UndoManager;
	private ActionListener m_Listener;
	/**
	 * Last key event seen by the dispatcher. The pan handler in setImageControl reads it to see
	 * whether Ctrl or Meta is held.
	 */
	protected KeyEvent m_LastKey;
	private double m_ROT_SCALE;
	/**
	 * Smallest crop height and width in pixels that the crop-edge drags try to keep.
	 */
	private int m_CROP_MIN_HEIGHT = 50;
	private int m_CROP_MIN_WIDTH = 50;
	/**
	 * Grid that derives facial features from the eye and nose points; m_GridData holds those
	 * features and feeds the teeth placement. onResetImage sets m_Grid to null, and
	 * calcEyesPosition creates it again.
	 */
	SmileDesignFacialAnalysisGridShape m_Grid;
	SmileDesignFacialAnalysisFeatureData m_GridData = null;
	private LayerImage m_Image;

	/**
	 * Builds the controller and starts listening to the component's mouse events. With a Shell
	 * marionette it loads the selected image's size, crop and rotation. It turns the image's crop
	 * display off so the whole image shows while editing, and places default eye points. It also
	 * installs the reset shortcut, snapshots the crop for undo and fetches the shared undo
	 * manager.
	 */
	public FacialAnalysisController(java.awt.Component component, IScalable marionette)
	{
		_component = component;
		if (_component != null)
		{
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}

		m_Selected = true;
		// The middle is the mean of the eyes, ((350+650)/2, (480+480)/2) = (500, 480), which
		// replaces the field's starting y of 450.
		MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

		// With the 1500-pixel placeholder this gives bounds from (350-750, 480-750) = (-400, -270)
		// to (1400, 1230). calcEyesPosition then resets them to the image rectangle.
		m_MinX = (int) (LeftEyePosition.getX() - m_Width / 2);
		m_MinY = (int) (LeftEyePosition.getY() - m_Height / 2);
		m_MaxX = (int) (RightEyePosition.getX() + m_Width / 2);
		m_MaxY = (int) (RightEyePosition.getY() + m_Height / 2);

		// Records the starting positions in the O copies.
		LeftEyePositionO.setLocation(LeftEyePosition);
		MiddlePointPositionO.setLocation(MiddlePointPosition);
		RightEyePositionO.setLocation(RightEyePosition);
		_marionette = marionette;

		// Only a Shell supplies an image. With any other marionette, m_cdImage, m_Image and m_Crop
		// stay null, and no image-side work is done.
		if (_marionette instanceof Shell)
		{
			Shell shell = ((Shell) (_marionette));
			LayerImage li = (LayerImage) shell.getSelectedImage();
			if (li != null)
			{

				m_Image = li;// so we can reference rotations, angles etc
				m_cdImage = li.getDecodedImage();
				m_Width = m_cdImage.getWidth();
				m_Height = m_cdImage.getHeight();

				Rectangle crop = m_cdImage.getImageCrop();
				if (crop != null)
				{
					final int crop_type = m_cdImage.getImageCropType();
					// Type 1 is read as auto crop and type 2 as manual. Any other stored type is
					// treated as manual, so an existing crop is never lost to NO_CROP.
					switch (crop_type)
					{
					case 1:
						m_CropState = CROP.AUTO_CROP;
						break;
					case 2:
						m_CropState = CROP.MANUAL_CROP;
						break;
					default:// Force MANUAL_CROP
						m_CropState = CROP.MANUAL_CROP;
					}
					// A new Rectangle is made, so later edges dragged on m_Crop do not change the
					// image's own crop object until the crop is written back.
					m_Crop = new Rectangle(crop.x, crop.y, crop.width, crop.height);
				} else
				{
					// Without a stored crop, m_Crop covers the whole image. That is why draw shows
					// no shading and the edges still lie on the image border.
					m_Crop = new Rectangle(0, 0, m_Width, m_Height);
					m_CropState = CROP.NO_CROP;
				}
				// Op 14 is read through the rotate-and-scale parameters. Its angle and centre
				// become both the current and the previous rotation, and the pending angle starts
				// at the stored angle.
				CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
				if (cimageOp != null)
				{
					m_ROT_ANGLE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
					m_ROT_X = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
					m_ROT_Y = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
					m_PREV_ROT_ANGLE = m_ROT_ANGLE;
					m_PREV_ROT_X = m_ROT_X;
					m_PREV_ROT_Y = m_ROT_Y;

					m_Angle = m_ROT_ANGLE;

					// The op gets status 3 and the image is regenerated at once, so the displayed
					// image is rebuilt with that status before editing starts.
					cimageOp.setStatus(3);
					m_cdImage.regenerateImage();
				}
				RxLogWriter.LOG.debug("Align tool created: imgId: " + m_cdImage.getImageID() + "  crop type: "
						+ m_CropState + " crop (" + m_Crop.x + "," + m_Crop.y + "," + m_Crop.width + ","
						+ m_Crop.height + ")");
			}
		}

		if (m_cdImage != null)
		{
			// The crop is shown only as shading drawn by draw. enableRotateCrop turns the image's
			// own crop back on when the controller is unregistered.
			m_cdImage.setImageCropEnabled(false);
		}
		if (m_ImageControl != null)
			m_ImageControl.zoomToFit();
		// Replaces the eye points with defaults centred in the image, and creates the grid on the
		// first call.
		calcEyesPosition();
		if (m_KED == null)
		{
			m_KED = new KeyEventDispatcher()
			{
				@Override
				public boolean dispatchKeyEvent(KeyEvent ke)
				{
					m_LastKey = ke;
					// Ctrl+D on key press consumes the event by returning true and resets the
					// image; all other keys pass through.
					if (((ke.getKeyCode() == KeyEvent.VK_D))
							&& ((ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0
									&& (ke.getID() == KeyEvent.KEY_PRESSED)))
					{
						onResetImage();
						return true;
					}
					// Also accepts the platform menu shortcut modifier (Command on macOS) with D.
					if ((ke.getKeyCode() == KeyEvent.VK_D)
							&& ((ke.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0
									&& (ke.getID() == KeyEvent.KEY_PRESSED)))
					{
						onResetImage();
						return true;
					}
					return false;
				}
			};
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
		}
		// The crop at creation time becomes the undo value for the first rotation.
		m_CropOld = m_Crop != null ? new Rectangle(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height) : null;// what
																					// is
																					// in
																					// crop
																					// at
																					// this
																					// moment
		m_CropStateOld = m_CropState;
		// UNDO CREATE
		m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
		// Without an op 14, m_ROT_ANGLE is still 0, so the pending angle starts at 0.
		m_Angle = m_ROT_ANGLE;
	}

	/**
	 * Returns the crop to the full image rectangle, clears the crop on the decoded image, removes
	 * op 15 and repaints. The log line dereferences m_cdImage first, so the image must be set.
	 */
	protected void removeCrop()
	{
		RxLogWriter.LOG.debug("Remove crop imgid: " + m_cdImage.getImageID());

		// The full rectangle is used even when m_cdImage is null, so draw still has a crop to
		// shade.
		m_Crop = new Rectangle(0, 0, m_Width, m_Height);
		if (m_cdImage != null)
		{
			m_cdImage.setImageCrop(null, 0);
			m_cdImage.getCImage().removeImageOp(15);
			m_CropState = CROP.NO_CROP;
		}
		updateComponent();
	}

	/**
	 * Writes the edited crop to the decoded image and rebuilds its thumbnail. unregister calls it
	 * after the final rotation.
	 */
	public void enableRotateCrop()
	{
		if (m_cdImage != null && m_Crop != null)
		{
			// Same 1/2/0 mapping of the crop state as elsewhere.
			final int crop_type = (m_CropState == CROP.AUTO_CROP
					? 1
					: (m_CropState == CROP.MANUAL_CROP ? 2 : 0));
			if (crop_type != 0)
			{
				Rectangle oldCrop = m_cdImage.getImageCrop();
				// Writing an equal crop again would cost a full regeneration and annotation
				// replay, so it is skipped and only logged.
				if (oldCrop != null && m_Crop.equals(oldCrop))
					RxLogWriter.LOG
							.debug("no changed in crop, nothing todo. OP type: " + crop_type + " crop:" + m_Crop);
				else
				{
					m_cdImage.setImageCrop(m_Crop, crop_type);
					RxLogWriter.LOG.debug("UPDATE CROP OP type: " + crop_type + " crop:" + m_Crop);

					m_cdImage.regenerateImage();
					CloneBrushListener.replayAnnotations(m_cdImage);
				}
				// Crop display is turned back on whether or not the crop changed, reversing the
				// constructor's setImageCropEnabled(false).
				m_cdImage.setImageCropEnabled(true);
			} else
			{
				// REMOVe crop operation (do not create operation with
				// Rectangle= full image)
				m_cdImage.setImageCrop(null, crop_type);
				RxLogWriter.LOG.debug("REMOVE CROP OP");
			}

			// The thumbnail is always rebuilt from the cropped display image as a round icon of
			// size 120, and the overview dialog is refreshed if one is open.
			BufferedImage img = m_cdImage.getImageCroppedImage(m_cdImage.getDisplayImage(false), false);
			m_cdImage.setImageThumbnail(ImageTools.createRoundIconImage(img, 120));
			if (m_ImageControl != null && m_ImageControl.m_OverviewDlg != null)
				m_ImageControl.m_OverviewDlg.refreshImage();
		}
	}

	/**
	 * Pushes one undo command holding the crop, angle, eye and middle points before and after a
	 * rotation. onRotateImage calls it after it has updated m_AngleTotal and the auto crop. Redo
	 * and Undo restore the crop and points and reapply the rotate-and-scale op.
	 */
	private void createUndoStep(final double angleOld, final double angleNew)
	{
		RxLogWriter.LOG.debug("AlignController::createUndoStep() angleOld: " + Math.toDegrees(angleOld) + ", new: "
				+ Math.toDegrees(angleNew));

		// Without a crop nothing is recorded; after onResetImage sets m_Crop to null, rotations
		// leave no undo step.
		if (m_Crop == null)
			return;
		if (m_UndoManager == null)
			m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
		final int crop_type = (m_CropState == CROP.AUTO_CROP
				? 1
				: (m_CropState == CROP.MANUAL_CROP ? 2 : 0));
		final int crop_type_old = (m_CropStateOld == CROP.AUTO_CROP
				? 1
				: (m_CropStateOld == CROP.MANUAL_CROP ? 2 : 0));

		// Copies are stored, so later edits of m_Crop or m_CropOld do not change the recorded
		// values.
		Rectangle cropOld = null;
		if (m_CropOld != null)
		{
			cropOld = new Rectangle();
			cropOld.setBounds(m_CropOld);
		}

		Rectangle cropNew = null;
		if (m_Crop != null)
		{
			cropNew = new Rectangle();
			cropNew.setBounds(m_Crop);
		}
		// Redo reads the new crop under "Value" and Undo reads the old one under "UndoValue".
		final UndoCommand cmd = UndoCommand.createCmd(m_cdImage, "ANNO.CMD_CROP", cropNew, cropOld);
		// Image control
		cmd.addValue("IMAGECONTROL", m_ImageControl);

		// new values
		cmd.addValue("ROT.ANGLE", angleNew);
		cmd.addValue("MIDDLEPOINT.X", MiddlePointPosition.getX());
		cmd.addValue("MIDDLEPOINT.Y", MiddlePointPosition.getY());
		cmd.addValue("LEFTPOINT.X", LeftEyePosition.getX());
		cmd.addValue("LEFTPOINT.Y", LeftEyePosition.getY());
		cmd.addValue("RIGHTPOINT.X", RightEyePosition.getX());
		cmd.addValue("RIGHTPOINT.Y", RightEyePosition.getY());
		cmd.addValue("ROT.SCALE", m_ROT_SCALE);
		cmd.addValue("CROP.TYPE", crop_type);
		// old values
		cmd.addValue("UNDO.ROT.ANGLE", angleOld);
		cmd.addValue("UNDO.MIDDLEPOINT.X", MiddlePointPositionOld.getX());
		cmd.addValue("UNDO.MIDDLEPOINT.Y", MiddlePointPositionOld.getY());
		cmd.addValue("UNDO.LEFTPOINT.X", LeftEyePositionOld.getX());
		cmd.addValue("UNDO.LEFTPOINT.Y", LeftEyePositionOld.getY());
		cmd.addValue("UNDO.RIGHTPOINT.X", RightEyePositionOld.getX());
		cmd.addValue("UNDO.RIGHTPOINT.Y", RightEyePositionOld.getY());

		cmd.addValue("UNDO.CROP.TYPE", crop_type_old);

		cmd.setDesc("CROP");
		RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() cmd:" + cmd);

		// Both closures capture crop_type, the new state's type, so Undo writes the old rectangle
		// with the new type.
		cmd.setExecutor(new IUndoCommandExecute()
		{
			@Override
			public void Redo(UndoCommand cmd)
			{
				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Execute");

				CDecodedImage cd = (CDecodedImage) cmd.getValue("Object");
				final ImageControl ctrl = (ImageControl) cmd.getValue("IMAGECONTROL");

				// crop values
				Rectangle rectUndo = (Rectangle) cmd.getValue("Value");
				// A crop equal to the full image counts as no crop. For a 1000x800 image,
				// (0,0,1000,800) clears the crop and disables it, while (10,0,990,800) is applied
				// and enabled.
				if (rectUndo != null && (rectUndo.getX() != 0 || rectUndo.getY() != 0
						|| rectUndo.getWidth() != m_Width || rectUndo.getHeight() != m_Height))
				{
					cd.setImageCrop(rectUndo, crop_type);
					cd.setImageCropEnabled(true);
				} else
				{
					cd.setImageCrop(null, crop_type);
					cd.setImageCropEnabled(false);
				}
				
				// The restored angle becomes the applied total directly; m_Angle is left
				// unchanged.
				Double objRotAngle = (Double) cmd.getValue("ROT.ANGLE");
				if (objRotAngle != null)
					m_AngleTotal = objRotAngle.doubleValue();
				Double objMiddleX = (Double) cmd.getValue("MIDDLEPOINT.X");
				Double objMiddleY = (Double) cmd.getValue("MIDDLEPOINT.Y");
				Double objLeftX = (Double) cmd.getValue("LEFTPOINT.X");
				Double objLeftY = (Double) cmd.getValue("LEFTPOINT.Y");
				Double objRightX = (Double) cmd.getValue("RIGHTPOINT.X");
				Double objRightY = (Double) cmd.getValue("RIGHTPOINT.Y");
				
				// Points and the image op are restored only when the angle and middle are present.
				// The eye values are then assumed present too, since they are unboxed without a
				// check.
				if (objRotAngle != null && objMiddleX != null && objMiddleY != null)
				{
					MiddlePointPosition.setLocation(objMiddleX.doubleValue(), objMiddleY.doubleValue());
					LeftEyePosition.setLocation(objLeftX.doubleValue(), objLeftY.doubleValue());
					RightEyePosition.setLocation(objRightX.doubleValue(), objRightY.doubleValue());
					updateRotateAndScaleOp(objRotAngle, objMiddleX, objMiddleY);
				}
				
				updateComponent();
				// Zooming is deferred to the event thread so it runs after the repaint request and
				// the regenerated image.
				if (ctrl != null)
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if (ctrl != null)
							{
								ctrl.zoomToFit();
								if (ctrl.m_OverviewDlg != null)
									ctrl.m_OverviewDlg.refreshImage();
							}
						}
					});
			}

			// Mirrors Redo using the UNDO keys, so the crop, angle and points return to the values
			// before the rotation.
			@Override
			public void Undo(UndoCommand cmd)
			{
				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Undo");

				CDecodedImage cd = (CDecodedImage) cmd.getValue("Object");
				final ImageControl ctrl = (ImageControl) cmd.getValue("IMAGECONTROL");

				Rectangle rectUndo = (Rectangle) cmd.getValue("UndoValue");
				if (rectUndo != null && (rectUndo.getX() != 0 || rectUndo.getY() != 0
						|| rectUndo.getWidth() != m_Width || rectUndo.getHeight() != m_Height))
				{
					cd.setImageCrop(rectUndo, crop_type);
					cd.setImageCropEnabled(true);
				} else
				{
					cd.setImageCrop(null, crop_type);
					cd.setImageCropEnabled(false);
				}
					
				Double objRotAngle = (Double) cmd.getValue("UNDO.ROT.ANGLE");
				if (objRotAngle != null)
					m_AngleTotal = objRotAngle.doubleValue();
				Double objMiddleX = (Double) cmd.getValue("UNDO.MIDDLEPOINT.X");
				Double objMiddleY = (Double) cmd.getValue("UNDO.MIDDLEPOINT.Y");
				Double objLeftX = (Double) cmd.getValue("UNDO.LEFTPOINT.X");
				Double objLeftY = (Double) cmd.getValue("UNDO.LEFTPOINT.Y");
				Double objRightX = (Double) cmd.getValue("UNDO.RIGHTPOINT.X");
				Double objRightY = (Double) cmd.getValue("UNDO.RIGHTPOINT.Y");

				
				if (objRotAngle != null && objMiddleX != null && objMiddleY != null)
				{
					MiddlePointPosition.setLocation(objMiddleX.doubleValue(), objMiddleY.doubleValue());
					LeftEyePosition.setLocation(objLeftX.doubleValue(), objLeftY.doubleValue());
					RightEyePosition.setLocation(objRightX.doubleValue(), objRightY.doubleValue());
					updateRotateAndScaleOp(objRotAngle, objMiddleX, objMiddleY);
				}
				
				updateComponent();
				if (ctrl != null)
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if (ctrl != null)
							{
								ctrl.zoomToFit();
								if (ctrl.m_OverviewDlg != null)
									ctrl.m_OverviewDlg.refreshImage();
							}
						}
					});
			}

			@Override
			public void Dispose(UndoCommand cmd)
			{
				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Dispose");
			}
		});
		// The manager now holds the command; nothing is executed at once, because the state
		// already matches the new values.
		m_UndoManager.addCommand(cmd);

	}

	/**
	 * Stores the given rectangle itself; later crop drags change the caller's object.
	 */
	public void setCrop(Rectangle r)
	{
		m_Crop = r;
	}

	@Override
	public void setModified()
	{
		m_Modified = true;
	}

	@Override
	public void clearModified()
	{
		m_Modified = false;
	}

	@Override
	public boolean isModified()
	{
		return m_Modified;
	}

	/**
	 * Attaches the view, recomputes the default eye points from the view's image size, and
	 * installs a pan handler. c must not be null, because getPanListener is called on it without a
	 * check.
	 */
	public void setImageControl(ImageControl c)
	{
		m_ImageControl = c;
		calcEyesPosition();
		m_ImageControl.getPanListener().setMouseEventHandler(new IImageControlMouseListener()
		{

			@Override
			public boolean mouseEventHandled(Object e)
			{
				// The pan handler reports an event as handled only while the image-rotation handle
				// is active and the last key was a press with Ctrl held or was Meta. Otherwise
				// panning proceeds.
				if (m_Attached == ATTACHED.IMAGE_POINT && m_LastKey != null)
					if ((((m_LastKey.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0)
							|| (m_LastKey.getKeyCode() == KeyEvent.VK_META))
							&& (m_LastKey.getID() == KeyEvent.KEY_PRESSED))
						return true;
					else
						return false;
				else
					return false;
			}

		});
		if (m_ImageControl != null)
			m_ImageControl.zoomToFit();
	}

	public void setImageSize(int w, int h)
	{
		m_Width = w;
		m_Height = h;
	}

	/**
	 * Sets all three points and then derives the nose and angle. The nose is recomputed a second
	 * time after the right eye is set, because the call inside setMiddlePointPosition still sees
	 * the old right eye.
	 */
	public void setEyesPosition(Point2D left, Point2D middle, Point2D right)
	{
		LeftEyePosition.setLocation(left);
		setMiddlePointPosition(middle.getX(), middle.getY());
		RightEyePosition.setLocation(right);
		calcBottomPointFromMiddle();

		updateAngle();
	}

	/**
	 * Moving the middle point also moves the rotation centre used by the image op, and places the
	 * nose again from the current eyes.
	 */
	public void setMiddlePointPosition(double x, double y)
	{
		m_ROT_X = x;
		m_ROT_Y = y;
		MiddlePointPosition.setLocation(x, y);
		calcBottomPointFromMiddle();
	}

	/**
	 * Resets the eyes to defaults centred in the image, one quarter of the width apart. For a
	 * 1200x800 image, eyeWidth is 300, the eyes are at (450,400) and (750,400), the middle is at
	 * (600,400) and PIXEL_STEP is 120. The grid is created only on the first call, so later calls
	 * do not rebuild it from the new eyes.
	 */
	public void calcEyesPosition()
	{
		if (m_ImageControl != null)
		{
			m_Width = m_ImageControl.getImageView().getImageWidth();
			m_Height = m_ImageControl.getImageView().getImageHeight();
		}
		// Integer division: a width of 1001 gives eyeWidth 250 and an eye offset of 125.
		int eyeWidth = m_Width / 4;
		LeftEyePosition.setLocation(m_Width / 2 - eyeWidth / 2, m_Height / 2);
		RightEyePosition.setLocation(m_Width / 2 + eyeWidth / 2, m_Height / 2);

		setMiddlePointPosition((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

		m_MinX = (0);
		m_MinY = (0);
		m_MaxX = (m_Width);
		m_MaxY = (m_Height);

		int d = (int) MiddlePointPosition.distance(RightEyePosition) / 2;

		PIXEL_STEP = m_Width / 10;

		m_CosA = Math.cos(-m_Angle);
		m_SinA = Math.sin(-m_Angle);
		m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
		m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);
		// The grid reads its eye positions only when it is created here; later updates go through
		// m_GridData.setEyePosition.
		if (m_Grid == null)
		{
			m_Grid = new SmileDesignFacialAnalysisGridShape(
					RightEyePosition.getX(), RightEyePosition.getY(), LeftEyePosition.getX(), LeftEyePosition.getY());
			m_Grid.setImageSize(m_Width, m_Height);
			m_GridData = m_Grid.getFacialAnalysisFeatures();
		}

		updateAngle();
	}

	// calc bottomPoint position depends of eyes position and middle point
	// position
	private void updateBottomPointPosition()
	{
		// Keeps the current nose distance but turns the nose onto the perpendicular of the eye
		// line. (-dy, dx)/dl points downward for level eyes: eyes (450,400) and (750,400) give a
		// direction of (0,1). If both eyes coincide, dl is zero and the result is NaN.
		double bottomLineLength = NosePointPosition.distance(MiddlePointPosition);
		double dx = (RightEyePosition.getX() - LeftEyePosition.getX());
		double dy = (RightEyePosition.getY() - LeftEyePosition.getY());
		double dl = Math.sqrt(dx * dx + dy * dy);
		double dx2 = -dy * bottomLineLength / dl;
		double dy2 = dx * bottomLineLength / dl;
		NosePointPosition.setLocation(MiddlePointPosition.getX() + dx2, MiddlePointPosition.getY() + dy2);
	}

	/**
	 * Set once the user drags the nose point.
	 */
	boolean m_BottomPointManual = false;
	/**
	 * Nose distance chosen by dragging the nose point or by setUserSpecifiedNoseDistance. When it
	 * is positive, it overrides the golden-ratio default.
	 */
	private double m_UserSpecifiedNoseDistance;

	/**
	 * Places the nose using the default distance, because -1 disables the explicit override.
	 */
	private void calcBottomPointFromMiddle()
	{
		calcBottomPointFromMiddle(-1);
	}

	/**
	 * Places the nose below the middle point, perpendicular to the eye line. The distance is
	 * chosen in priority order: m_UserSpecifiedNoseDistance if positive, then distance if
	 * positive, then 0.618 of the eye distance. Eyes 300 apart with no overrides give 185.4, so
	 * with level eyes the nose sits 185.4 below the middle.
	 */
	private void calcBottomPointFromMiddle(double distance)
	{
		double length = RightEyePosition.distance(LeftEyePosition);
		double bottomLineLength = length * 0.618;
		if (distance > 0)
			bottomLineLength = distance;

		// The user value wins over any explicit distance passed in.
		if (m_UserSpecifiedNoseDistance > 0)
			bottomLineLength = m_UserSpecifiedNoseDistance;

		double mx = (RightEyePosition.getX() + LeftEyePosition.getX()) / 2;
		double my = (RightEyePosition.getY() + LeftEyePosition.getY()) / 2;
		bottomLineLength = Math.abs(bottomLineLength);

		// Bottom point is the same distance from center - but along line
		// perpendicular to eye line
		double dx = (RightEyePosition.getX() - LeftEyePosition.getX());
		double dy = (RightEyePosition.getY() - LeftEyePosition.getY());
		double dl = Math.sqrt(dx * dx + dy * dy);
		// The offset is measured from MiddlePointPosition, so the nose follows the stored middle
		// point even if it is off the eyes' midpoint.
		double dx2 = -dy * bottomLineLength / dl;
		double dy2 = dx * bottomLineLength / dl;
		double x1 = MiddlePointPosition.getX() + dx2;
		double y1 = MiddlePointPosition.getY() + dy2;

		NosePointPosition.setLocation(x1, y1);
		// Stores the absolute value back, so a negative user distance becomes positive after the
		// first placement.
		if (m_UserSpecifiedNoseDistance > 0)
			m_UserSpecifiedNoseDistance = bottomLineLength;

	}

	/**
	 * Shortens the nose distance when the lower lip predicted by the grid would fall below the
	 * crop's bottom edge, or the image's bottom edge when uncropped. The distance is measured
	 * along the line from the grid's eye midpoint through the teeth centre. It does nothing until
	 * grid data exists.
	 */
	public void checkTeethInLimiths()
	{
		if (m_GridData == null)
			return;
		double distToCropBottom = 0;

		// The crop bottom edge is used only for an actual crop. NO_CROP uses the image bottom edge
		// (0,H)-(W,H).
		if (m_Crop != null && m_CropState != CROP.NO_CROP)
		{
			distToCropBottom = m_Crop.x + m_Crop.height - MiddlePointPosition.getY();
			double xpoint[] = new double[2];
			AbstractControlWithPoints.get_line_intersection2(m_Crop.x, m_Crop.y + m_Crop.height,
					m_Crop.x + m_Crop.width, m_Crop.y + m_Crop.height, m_GridData.getEyeMiddlePointPosition().getX(),
					m_GridData.getEyeMiddlePointPosition().getY(), m_GridData.getTeethCenter().getX(),
					m_GridData.getTeethCenter().getY(), xpoint);

			if (xpoint != null & xpoint.length == 2)
				distToCropBottom = MiddlePointPosition.distance(xpoint[0], xpoint[1]);
		} else
		{
			distToCropBottom = m_Height - MiddlePointPosition.getY();
			double xpoint[] = new double[2];
			AbstractControlWithPoints.get_line_intersection2(0, m_Height, m_Width, m_Height,
					m_GridData.getEyeMiddlePointPosition().getX(), m_GridData.getEyeMiddlePointPosition().getY(),
					m_GridData.getTeethCenter().getX(), m_GridData.getTeethCenter().getY(), xpoint);

			if (xpoint != null & xpoint.length == 2)
				distToCropBottom = MiddlePointPosition.distance(xpoint[0], xpoint[1]);
		}

		// The margin is toothWidth/2.5 + 10. With 400 pixels to the edge and a tooth width of 50,
		// 370 remains.
		distToCropBottom -= m_GridData.getToothWidth() / 2.5 + 10;// leave 10
																	// pixel
																	// under
																	// bottom
																	// line
		double distLowerLip = 0;
		double distNoseToLowerLip = 0;
		double bottomLineLength = m_GridData.getEyeMiddlePointPosition()
				.distance(m_GridData.getNosePointPosition());

		if (m_GridData != null && m_GridData.getLowerLip() != null)
		{
			distLowerLip = m_GridData.getEyeMiddlePointPosition().distance(m_GridData.getLowerLip());
			distNoseToLowerLip = m_GridData.getNosePointPosition().distance(m_GridData.getLowerLip());
		}

		// If the lip is farther than the room left, the nose distance is scaled by room/lip. With
		// 370 / 450 = 0.822, a nose distance of 200 becomes 164.4, and the grid is rebuilt with
		// the new nose point.
		if (distLowerLip > distToCropBottom)
		{
			// if bottom of teeth is out of user limit - scale down
			// bottomLineLength

			double scaleCoeff = distToCropBottom / distLowerLip;
			bottomLineLength *= scaleCoeff;
			RxLogWriter.LOG.debug(" bottomLineLength set to: " + bottomLineLength);

			double x1, y1;
			bottomLineLength = Math.abs(bottomLineLength);

			// Bottom point is the same distance from center - but along line
			// perpendicular to eye line
			double dx = (RightEyePosition.getX() - LeftEyePosition.getX());
			double dy = (RightEyePosition.getY() - LeftEyePosition.getY());
			double dl = Math.sqrt(dx * dx + dy * dy);
			double dx2 = -dy * bottomLineLength / dl;
			double dy2 = dx * bottomLineLength / dl;
			x1 = MiddlePointPosition.getX() + dx2;
			y1 = MiddlePointPosition.getY() + dy2;

			NosePointPosition.setLocation(x1, y1);
			m_GridData.setEyePosition(LeftEyePosition, RightEyePosition);
			m_GridData.setNosePointPosition(NosePointPosition);
			m_Grid.setImageSize(m_Width, m_Height);
			m_Grid.createGrid();

		}
		// A user-set nose distance is replaced by the grid's distance, scaled or not, so later
		// placements use the limited value.
		if (m_UserSpecifiedNoseDistance > 0)
			m_UserSpecifiedNoseDistance = bottomLineLength;

	}

	/**
	 * Recomputes the tilt from the eyes; only a change refreshes the trig cache and marks the
	 * overlay dirty.
	 */
	public void updateAngle()
	{
		double angleOld = m_Angle;
		// getRotationAngle measures from the +y axis, so PI/2 is subtracted. Level eyes give
		// atan2(300, 0) - PI/2 = 0. A right eye 30 lower gives atan2(300, 30) - PI/2, about
		// -0.0997 rad.
		double angle = getRotationAngle(LeftEyePosition, RightEyePosition) - Math.PI / 2;
		m_Angle = angle;
		if (m_Angle != angleOld)
		{
			updateAngleCalc();
			m_Dirty = true;
		}
	}

	/**
	 * Runs on every paint from draw. It re-places the nose at its current distance, rebuilds the
	 * grid and limits it, then scales, rotates and moves the teeth holder so tooth 6's bottom sits
	 * on the grid's teeth centre. Finally it writes the holder's position and scale back to the
	 * grid data.
	 */
	private void updateTeeth()
	{
		if (m_GridData == null)
			return;
		// The nose is placed before the grid is rebuilt, so the grid uses the nose at the current
		// eye orientation.
		updateBottomPointPosition();
		if (m_Grid != null)
		{
			m_GridData.setEyePosition(LeftEyePosition, RightEyePosition);
			m_GridData.setNosePointPosition(NosePointPosition);
			m_Grid.setImageSize(m_Width, m_Height);
			m_Grid.createGrid();
			checkTeethInLimiths();
		}
		boolean bNewTH = false;
		// The teeth holder is created once, with outlines only and no boxes or transparency.
		// unregister sets it to null again.
		if (m_TeethHolder == null)
		{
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

		// scale to fit to right szie
		double eyewidth = m_GridData.getEyeWidth();

		double oldLength = m_TeethHolder.LeftPoint.distance(m_TeethHolder.RightPoint);
		double thc_scale = eyewidth * 0.50 / oldLength;

		// The scale makes tooth 6's width equal to the grid's tooth width; a holder tooth 40 wide
		// with a grid width of 50 is scaled by 1.25.
		double tw = m_TeethHolder.getTooth(6).getToothWidth();
		double thc_scale2 = m_GridData.getToothWidth() / tw;
		m_TeethHolder.preScaleToScale(thc_scale2);
		m_TeethHolder.calcRotatePoint();

		// calc location so tooth bootom is on facial feature point
		Point2D featToothCenter = m_GridData.getTeethCenter();
		Tooth t = m_TeethHolder.getTooth(6);
		t.updatePoints();
		Rectangle2D tr = t.getBounds2D();

		// how much teeth are under m_MiddlePoint?

		double angle = m_Angle;
		// This offset is the vertical gap from the holder's middle point to tooth 6's lower edge.
		// It is rotated by the tilt so that, after rotate(-angle), the tooth bottom lands on the
		// teeth centre and not the holder's middle.
		double offset = m_TeethHolder.MiddlePoint.getY() - tr.getMaxY();
		double offsetX = offset * Math.sin(angle);
		double offsetY = offset * Math.cos(angle);
		m_TeethHolder.rotate(-angle);
		m_TeethHolder
				.setLocation(new Point2D.Double((featToothCenter.getX() + offsetX), (featToothCenter.getY() + offsetY)));

		RxLogWriter.LOG.debug("TH.LOC: " + m_TeethHolder.getLocation().getX() + ','
				+ m_TeethHolder.getLocation().getY() + ", dist to MiddlePoint: "
				+ m_TeethHolder.getLocation().distance(MiddlePointPosition));
		m_TeethHolder.getAngleTotal();

		// Writes the current nose distance, tilt and teeth placement into the shared feature data,
		// so getFacialAnalysisFeatures returns them.
		m_GridData.setUserSpecifiedNoseDistance(m_UserSpecifiedNoseDistance);
		m_GridData.setVerticalAngle(m_Angle);
		m_GridData.setTeethHolderPosition(m_TeethHolder.getLocation());
		m_GridData.setTeethHolderScale(m_TeethHolder.getScale());

	}

	public void setUserSpecifiedNoseDistance(double dist)
	{
		m_UserSpecifiedNoseDistance = dist;
	}

	/**
	 * Refreshes the cos and sin cache from m_Angle without touching the points.
	 */
	public void updateAngleCalc()
	{
		{
			m_CosA = Math.cos(-m_Angle);
			m_SinA = Math.sin(-m_Angle);
			m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
			m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);

		}

	}

	/**
	 * Like updateAngle, but the trig cache and grid are always refreshed, the nose limit is
	 * checked, and m_Dirty is not set.
	 */
	public void updateAngleFromBottom()
	{
		double angleOld = m_Angle;
		double angle = getRotationAngle(LeftEyePosition, RightEyePosition) - Math.PI / 2;
		m_Angle = angle;

		{
			m_CosA = Math.cos(-m_Angle);
			m_SinA = Math.sin(-m_Angle);
			m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
			m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);

			{
				if (m_Grid != null)
				{
					m_GridData.setEyePosition(LeftEyePosition, RightEyePosition);
					m_GridData.setNosePointPosition(NosePointPosition);
					m_Grid.setImageSize(m_Width, m_Height);
					m_Grid.createGrid();
				}

			}
		}
		checkTeethInLimiths();
	}

	/**
	 * Moves whatever mousePressed grabbed: a crop edge, an eye, the middle point, the nose or the
	 * rotation handle. With nothing grabbed, it pans the whole point set. Each crop branch
	 * repaints and returns early; the point branches fall through to store the mouse position and
	 * repaint.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		Point2D mousePoint = new Point2D.Double(e.getX(), e.getY());
		Point imagePoint = new Point(e.getPoint());
		// A drag with no press in progress, or after a too-close eye drag ended it, is ignored.
		if (_draggingPoint == null)
			return;

		if (lastMousePoint == null)
			lastMousePoint = new Point2D.Double(e.getX(), e.getY());
		// Top edge: y is clamped to [0, height], and the top moves only if the remaining height
		// stays above the minimum. With the crop at y=100 and h=400, dragging to 460 leaves 40, so
		// nothing changes. Dragging to 300 gives y=300 and h=200.
		if (m_Attached == ATTACHED.CROP_TOP)
		{
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double y = imagePoint.y;

			if (y < 0)
				y = 0;
			if (y >= m_Height)
				y = m_Height;

			int deltay = (int) y - m_Crop.y;

			if (m_Crop.height - deltay > m_CROP_MIN_HEIGHT)
			{
				m_Crop.y = (int) y;
				m_Crop.height -= deltay;
			}

			// Keeps the bottom inside the image, then raises the height back to the minimum if it
			// fell below.
			if (m_Crop.y + m_Crop.height > m_Height)
			{
				m_Crop.height = Math.abs(m_Height - m_Crop.y);
				if (m_Crop.height < m_CROP_MIN_HEIGHT)
				{
					int dy = Math.abs(m_CROP_MIN_HEIGHT - m_Crop.height);
					m_Crop.height += dy;
				}
			} else if (m_Crop.height < m_CROP_MIN_HEIGHT)
			{
				int dy = Math.abs(m_CROP_MIN_HEIGHT - m_Crop.height);
				m_Crop.height += dy;
			}
			m_CropState = CROP.MANUAL_CROP;

			updateComponent();
			return;
		}
		// Bottom edge: the height becomes the mouse y minus the crop top. Overflow past the image
		// is trimmed, and a height under the minimum is grown. With the crop at y=100, dragging to
		// 120 gives 20, which grows to 50.
		if (m_Attached == ATTACHED.CROP_BOTTOM)
		{
			double dx = mousePoint.getX() - lastMousePoint.getX();
			double dy = mousePoint.getY() - lastMousePoint.getY();

			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double y = imagePoint.y;

			if (y < 0)
				y = 0;
			if (y > m_Height - 1)
				y = m_Height;

			// A mouse above the crop top gives a negative height here; the minimum-height step
			// below raises it.
			m_Crop.height = (int) (y - m_Crop.y);
			m_CropState = CROP.MANUAL_CROP;
			if (m_Crop.y + m_Crop.height > m_Height)
			{
				m_Crop.height = Math.abs(m_Height - m_Crop.y);
				if (m_Crop.height < m_CROP_MIN_HEIGHT)
				{
					int deltay = Math.abs(m_CROP_MIN_HEIGHT - m_Crop.height);
					m_Crop.y = m_Height - m_CROP_MIN_HEIGHT;
					m_Crop.height = m_CROP_MIN_HEIGHT;
				}
			}
			// When growing to the minimum would pass the image bottom, the crop is moved up
			// instead.
			if (m_Crop.height < m_CROP_MIN_HEIGHT)
			{
				int wd = m_CROP_MIN_HEIGHT - m_Crop.height;
				if (m_Crop.y + m_Crop.height + wd > m_Height - 1)
				{
					m_Crop.y = m_Height - wd;
					m_Crop.height = m_Height - m_Crop.y;
				} else
					m_Crop.height += wd;
			}

			updateComponent();
			return;
		}
		// Left edge: x is clamped to [0, width], and the edge moves only if the width stays above
		// dx plus the minimum. With x=100 and w=400, dragging to 300 gives x=300 and w=200;
		// dragging to 460 is refused, since 400 is not above 410.
		if (m_Attached == ATTACHED.CROP_LEFT)
		{
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double x = imagePoint.x;

			if (x < 0)
				x = 0;
			else if (x >= m_Width)
				x = m_Width;

			double dx = x - m_Crop.x;

			if (m_Crop.width > dx + m_CROP_MIN_WIDTH)
			{
				m_Crop.x = (int) x;
				m_Crop.width -= (int) dx;
				m_CropState = CROP.MANUAL_CROP;
			}

			updateComponent();
			return;
		}
		// Right edge: the width becomes the mouse x minus the crop's left edge. It is raised to
		// the minimum, or the crop is shifted left when that would pass the image edge.
		if (m_Attached == ATTACHED.CROP_RIGHT)
		{
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double x = imagePoint.x;

			if (x < 0)
				x = 0;
			if (x > m_Width - 1)
				x = m_Width;

			m_Crop.width = (int) (x - m_Crop.x);
			if (m_Crop.width < m_CROP_MIN_WIDTH)
			{
				int wd = m_CROP_MIN_WIDTH - m_Crop.width;
				if (m_Crop.x + m_Crop.width + wd > m_Width - 1)
				{
					m_Crop.x = m_Width - wd;
					m_Crop.width = m_Width - m_Crop.x;
				} else
					m_Crop.width += wd;
			}
			m_CropState = CROP.MANUAL_CROP;
			updateComponent();
			return;

		}

		// An eye drag is accepted only while the eye stays more than DOT_SIZE2 from the middle
		// point and inside the image. Otherwise the eye keeps its place and the drag ends.
		if (m_Attached == ATTACHED.LEFT_POINT)
			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2)
			{
				if (!insideImageScreen(mousePoint))
					return; // ignore points outside the image
				LeftEyePosition.setLocation(mousePoint);
				double angleOLD = m_Angle;
				// The nose is placed once here with the old middle point; setMiddlePointPosition
				// places it again from the new middle.
				calcBottomPointFromMiddle();
				setMiddlePointPosition((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);
				updateAngle();
				_draggingPoint.setLocation(mousePoint);
			} else
			{
				// Setting _draggingPoint to null ends this drag, so moving back out does not
				// resume it until the next press.
				mousePoint.setLocation(LeftEyePosition);
				_draggingPoint = null;
			}
		else if (m_Attached == ATTACHED.RIGHT_POINT)
			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2)
			{
				if (!insideImageScreen(mousePoint))
					return;
				RightEyePosition.setLocation(mousePoint);
				double angleOLD = m_Angle;
				setMiddlePointPosition((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);
				calcBottomPointFromMiddle();
				updateAngle();
				_draggingPoint.setLocation(mousePoint);

			} else
			{
				mousePoint.setLocation(RightEyePosition);
				_draggingPoint = null;
			}
		else if (m_Attached == ATTACHED.MIDDLE_POINT)
		{
			// The middle point may move only inside the crop or the image interior. The eyes and
			// nose move by the same offset, so the shape is translated unchanged.
			if (!insideCrop(mousePoint))
				return;
			double dx = mousePoint.getX() - MiddlePointPosition.getX();
			double dy = mousePoint.getY() - MiddlePointPosition.getY();
			setMiddlePointPosition(mousePoint.getX(), mousePoint.getY());
			RightEyePosition.setLocation(RightEyePosition.getX() + dx, RightEyePosition.getY() + dy);
			LeftEyePosition.setLocation(LeftEyePosition.getX() + dx, LeftEyePosition.getY() + dy);
			NosePointPosition.setLocation(NosePointPosition.getX() + dx, NosePointPosition.getY() + dy);
			// Re-places the nose from the eyes, discarding any drift from the translation.
			calcBottomPointFromMiddle();
			updateAngle();
			_draggingPoint.setLocation(MiddlePointPosition);

		} else if (m_Attached == ATTACHED.BOTTOM_POINT)
		{
			// The nose may not come within DOT_SIZE2 of the middle point. Its direction sets the
			// eye line: atan2(dx, dy) is the nose vector's angle from +y. A nose straight below
			// gives 0 and level eyes; a nose 100 right and 100 below gives PI/4, so the eyes turn
			// by -PI/4.
			if (!insideCrop(mousePoint))
				return;
			if (mousePoint.distance(MiddlePointPosition) < DOT_SIZE2)
				return;
			double dx2 = mousePoint.getX() - MiddlePointPosition.getX();
			double dy2 = mousePoint.getY() - MiddlePointPosition.getY();
			double da2 = Math.atan2(dx2, dy2);
			rotateFromHorizontalAroundMiddlePoint(-da2);
			NosePointPosition.setLocation(mousePoint);
			// The dragged distance becomes the user nose distance, so later nose placements keep
			// it.
			m_UserSpecifiedNoseDistance = MiddlePointPosition.distance(NosePointPosition);
			updateAngle();
			_draggingPoint.setLocation(NosePointPosition);
			m_BottomPointManual = true;
		}

		else if (m_Attached == ATTACHED.IMAGE_POINT)
		{
			// The angle swept from the previous to the current mouse position around the middle
			// point. The eyes turn by it, and updateAngle then recomputes m_Angle from the turned
			// eyes.
			double angle = -AbstractControlWithPoints.calcAngle2D(lastMousePoint, MiddlePointPosition, mousePoint,
					MiddlePointPosition);

			// Sweeps under 0.0001 rad are ignored, which avoids an image rotation and undo step
			// for jitter.
			if (Math.abs(angle) > 0.0001)
			{
				double oldAngle_DEB = m_Angle;
				calcPointLocationFromMiddle(angle);
				m_Angle += angle;

				updateAngle();
				onRotateImage();
			}

		} else if (lastMousePoint != null)
		{
			// Reached only for a press on no handle: the whole overlay moves by the mouse delta.
			double dx = mousePoint.getX() - lastMousePoint.getX();
			double dy = mousePoint.getY() - lastMousePoint.getY();

			MiddlePointPosition.setLocation(MiddlePointPosition.getX() + dx, MiddlePointPosition.getY() + dy);
			RightEyePosition.setLocation(RightEyePosition.getX() + dx, RightEyePosition.getY() + dy);
			LeftEyePosition.setLocation(LeftEyePosition.getX() + dx, LeftEyePosition.getY() + dy);
			NosePointPosition.setLocation(NosePointPosition.getX() + dx, NosePointPosition.getY() + dy);

			updateAngle();
			_draggingPoint.setLocation(mousePoint);
		}
		lastMousePoint.setLocation(mousePoint);

		_component.repaint();
	}

	/**
	 * True for points in the crop or strictly inside the image bounds. Since the crop lies in the
	 * image, the image test decides most cases.
	 */
	private boolean insideCrop(Point2D mousePoint)
	{
		if (m_Crop != null && m_Crop.contains(mousePoint))
			return true;

		if (mousePoint.getX() > 0 && mousePoint.getX() < m_Width &&
				mousePoint.getY() > 0 && mousePoint.getY() < m_Height)
			return true;

		return false;
	}

	/**
	 * Maps a view point to image pixels by removing the view offset, dividing by the zoom and
	 * truncating. With offset (20,10) and zoom 2, (120,50) becomes (50,20).
	 */
	private Point screenToImage(Point2D pnt)
	{
		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());
		Point offset = m_ImageControl.getImageView().getOffset();
		double zoomFactor = m_ImageControl.getImageView().getZoomFactor();

		pnt2.x = (int) ((pnt2.x - offset.x) / zoomFactor);
		pnt2.y = (int) ((pnt2.y - offset.y) / zoomFactor);
		return pnt2;
	}

	private boolean insideImageScreen(int x, int y)
	{

		return insideImageScreen(new Point2D.Double(x, y));
	}

	/**
	 * Despite the name, the point is compared with the image size as it is, with inclusive bounds
	 * 0..width and 0..height.
	 */
	private boolean insideImageScreen(Point2D pnt)
	{
		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());

		if (pnt2.getX() >= 0 && pnt2.getX() <= m_Width && pnt2.getY() >= 0 && pnt.getY() <= m_Height)
			return true;
		return false;
	}

	private void updateComponent()
	{
		if (_component != null)
			_component.repaint();
	}

	/**
	 * Each edge test checks the point against one side of the crop with isPointOnLine's tolerance;
	 * with no crop, no edge is hit.
	 */
	private boolean onCropLineRight(Point2D mousePnt)
	{
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y + m_Crop.height), mousePnt))
		{
			return true;
		}
		return false;
	}

	private boolean onCropLineLeft(Point2D mousePnt)
	{
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y),
				new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height), mousePnt))
		{
			return true;
		}
		return false;
	}

	private boolean onCropLineBottom(Point2D mousePnt)
	{
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y + m_Crop.height), mousePnt))
		{
			return true;
		}
		return false;
	}

	private boolean onCropLineTop(Point2D mousePnt)
	{
		if (m_Crop == null)
			return false;

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y), mousePnt))
			return true;
		return false;
	}

	/**
	 * Checks the edges in the same order as mousePressed: top, bottom, left, right.
	 */
	private boolean onCropLine(Point2D mousePnt)
	{
		if (m_Crop == null)
			return false;

		if (onCropLineTop(mousePnt))
		{
			return true;
		}
		if (onCropLineBottom(mousePnt))
		{
			return true;
		}
		if (onCropLineLeft(mousePnt))
		{
			return true;
		}
		if (onCropLineRight(mousePnt))
		{
			return true;
		}
		return false;

	}

	/**
	 * A point is on segment AB when AC + CB exceeds AB by less than DOT_SIZE1/10. With DOT_SIZE1
	 * 30, the limit is 3. For A(0,0), B(100,0), point (50,5) exceeds by 0.5 and hits, while
	 * (50,20) exceeds by 7.7 and misses. The band narrows toward the ends, and any null point
	 * gives false.
	 */
	private boolean isPointOnLine(Point2D A, Point2D B, Point2D C)
	{
		if (A != null && B != null && C != null)
		{
			double distMax = DOT_SIZE1 / 10.0;
			double dist = A.distance(C) + B.distance(C) - A.distance(B);
			if (dist < distMax)
				return true;
			return false;
		}
		return false;

	}

	/**
	 * Sets the eye points; the point with the smaller x becomes the left eye.
	 * 
	 * @param pnt1
	 * @param pnt2
	 */
	private void updateLinePoints(Point2D pnt1, Point2D pnt2)
	{
		// When both x are equal, both tests pick pnt2, so both eyes get pnt2.
		Point2D left = (pnt1.getX() < pnt2.getX()) ? pnt1 : pnt2;
		Point2D right = (pnt1.getX() > pnt2.getX()) ? pnt1 : pnt2;

		LeftEyePosition.setLocation(left);
		RightEyePosition.setLocation(right);
		updateAngle();
		setMiddlePointPosition((RightEyePosition.getX() + LeftEyePosition.getX()) / 2, (RightEyePosition.getY() + LeftEyePosition.getY()) / 2);
	}

	/**
	 * Angle of the line pnt1-pnt2 measured from the vertical axis.
	 * 
	 * @param pnt1
	 * @param pnt2
	 * @return
	 */
	double getRotationAngle(Point2D pnt1, Point2D pnt2)
	{
		double ax11 = pnt2.getX() - pnt1.getX();
		double ay11 = pnt2.getY() - pnt1.getY();
		// The arguments are (dx, dy), so the result is the segment's angle from the +y axis: a
		// level pair gives PI/2.
		double angle = Math.atan2(ax11, ay11);
		return angle;
	}

	/**
	 * Tracks the mouse for hover feedback: vertical-resize cursor on the top or bottom crop edge,
	 * horizontal on the left or right. The repaint lets draw highlight the hovered edge.
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
		if (lastMousePoint == null)
			lastMousePoint = new Point2D.Double(e.getX(), e.getY());
		else
			lastMousePoint.setLocation(e.getX(), e.getY());

		if (_component != null)
		{
			if (onCropLineBottom(lastMousePoint) || onCropLineTop(lastMousePoint))
			{
				_component.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
			} else if (onCropLineLeft(lastMousePoint) || onCropLineRight(lastMousePoint))
			{
				_component.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));

			} else
				_component.setCursor(Cursor.getDefaultCursor());

			_component.repaint();
		}

	}

	/**
	 * A right double-click ends the alignment. A left double-click on the middle point applies the
	 * pending rotation and zooms the view to the crop.
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		Point2D pnt = new Point2D.Double(event.getX(), event.getY());
		if ((event.getClickCount() > 1) && SwingUtilities.isRightMouseButton(event))
		{
			m_Attached = ATTACHED.NONE;
			onAlignmentDone();
			event.consume();
			return;
		}
		if (SwingUtilities.isLeftMouseButton(event))
			if (MiddlePointPosition.distance(pnt) <= DOT_SIZE2)
				if (event.getClickCount() > 1)
				{
					updateAngle();
					onRotateImage();
					_draggingPoint = null;
					_component.repaint();
					setImageViewToCrop();// set view to crop of image,
											// executes only on dbl-click
				}
	}

	private boolean m_ChangesApplied = false;
	private ActionListener m_UnregisterListener;
	private TeethHolder m_TeethHolder;
	private JPopupMenu m_PopupMenu;

	/**
	 * Marks the controller modified and notifies the listener later on the event thread with id 1
	 * and command "done". The event's source is the Runnable, because this there refers to it.
	 */
	private void onAlignmentDone()
	{
		setModified();
		RxLogWriter.LOG.debug("Alignment done");
		m_ChangesApplied = true;
		if (m_Listener != null)
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					m_Listener.actionPerformed(new ActionEvent(this, 1, "done"));
				}
			});

	}

	/**
	 * Fits the view to the crop by turning the crop on only for zoomToFit, then restores the
	 * image's earlier crop and disables it again. The order matters: zoomToFit must run while the
	 * crop is active.
	 */
	private void setImageViewToCrop()
	{
		if (m_ImageControl != null && m_ImageControl.getImageView() != null
				&& m_ImageControl.getImageView().getViewImage() != null)
		{
			CDecodedImage cd = m_ImageControl.getImageView().getViewImage();
			final int crop_type = (m_CropState == CROP.AUTO_CROP
					? 1
					: (m_CropState == CROP.MANUAL_CROP ? 2 : 0));
			Rectangle oldCrop = cd.getImageCrop();
			cd.setImageCrop(m_Crop, crop_type);
			cd.setImageCropEnabled(true);
			m_ImageControl.zoomToFit();

			cd.setImageCropEnabled(false);
			cd.setImageCrop(oldCrop, crop_type);// restore crop on layer image
												// - must be restored as without
												// crop
		}
	}

	/**
	 * Applies the pending tilt: it snapshots points and crop for undo, adds m_Angle to
	 * m_AngleTotal, rotates the image about the middle point, turns the eye points by the same
	 * increment and refreshes the auto crop. It records an undo step and then clears m_Angle.
	 * Nothing is applied without a marionette or when both angles are zero, but the component is
	 * always repainted.
	 */
	private void onRotateImage() // GUI + rotateAndScaleOP + Crop Op
	{
		double x = MiddlePointPosition.getX();
		double y = MiddlePointPosition.getY();
		m_PREV_ROT_ANGLE = m_AngleTotal;
		m_PREV_ROT_X = MiddlePointPosition.getX();
		m_PREV_ROT_Y = MiddlePointPosition.getY();

		LeftEyePositionOld.setLocation(LeftEyePosition);
		RightEyePositionOld.setLocation(RightEyePosition);
		MiddlePointPositionOld.setLocation(MiddlePointPosition);
		double angleTotalOld = m_AngleTotal;
		if (m_Crop != null)
			m_CropOld = new Rectangle(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);
		else
			m_CropOld = null;

		// A zero pending angle still proceeds when a total exists, so the image is re-rotated with
		// the same total.
		if (_marionette != null
				&& (m_Angle != 0 || m_AngleTotal != 0))
		{

			// The total is wrapped into (-2PI, 2PI]: 6.2 + 0.2 = 6.4 becomes about 0.1168.
			m_AngleTotal += m_Angle;// m_AngleTotal must not go through
									// 360degree boundary
			while (m_AngleTotal > 2 * Math.PI)
				m_AngleTotal -= 2 * Math.PI;
			while (m_AngleTotal < -2 * Math.PI)
				m_AngleTotal += 2 * Math.PI;
			RxLogWriter.LOG.debug("OnRotateImage: m_Angle: " + m_Angle + " angleTotal was :" + m_PREV_ROT_ANGLE + "  angleTotal now:" + m_AngleTotal );

			// The image gets the absolute total, while the points get only the increment, because
			// they already follow the earlier turns.
			_marionette.scalableRotate(m_AngleTotal, x, y);// x,y - middle
															// point between
															// the eyes
			rotatePoints(m_Angle);// m_Angle - incremental rotation need to
									// shift GUI points
			RxLogWriter.LOG.debug("OnRotateImage: rotating points to m_Angle:" + m_Angle + " rotating image to m_AngleTotal:" + m_AngleTotal + " rotating grid to 0");
			updateAngleCalc();
			m_PREV_ROT_ANGLE = m_AngleTotal;

			// Outside manual crop, the crop becomes the auto crop of the rotated image at scale
			// 1.0 about the middle point, and the state becomes AUTO_CROP.
			if ((m_CropState == CROP.AUTO_CROP || m_CropState == CROP.NO_CROP)
					&& m_cdImage != null)
			{
				Rectangle autocrop = ImageTools.rotateAndScaleAutoCrop(m_Width, m_Height, m_AngleTotal, x, y, 1.0);
				m_Crop = autocrop;
				m_CropState = CROP.AUTO_CROP;
				RxLogWriter.LOG.debug("Updating auto crop");
			}

			// UNDO STEP
			createUndoStep(angleTotalOld, m_AngleTotal);
			// Notified synchronously with id 3 and command "updateThumbnail".
			if (m_Listener != null)
				m_Listener.actionPerformed(new ActionEvent(this, 3, "updateThumbnail"));
			// Clearing the increment keeps the next call from applying it twice.
			m_Angle = 0;
		}
		_component.repaint();
	}

	/**
	 * Sets op 14 to the given angle and centre, keeping an existing op's scale or creating the op
	 * with m_ROT_SCALE. The layer image gets the same values, and the image is regenerated with
	 * its annotations replayed. m_cdImage must be set.
	 */
	private void updateRotateAndScaleOp(double rotationAngle, double rotatationPointX, double rotatationPointY)
	{
		RxLogWriter.LOG.debug(
				"AC::updateRotateAndScaleOp: angle: " + rotationAngle + " " + rotatationPointX + "," + rotatationPointY);
		CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
		if (cimageOp != null)
		{
			double SCALE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);

			cimageOp.setRotateAndScale(rotationAngle, rotatationPointX, rotatationPointY, SCALE);
		} else
		{// create rotate and scale operation
			CImageOp op = new CImageOp(14);
			op.setRotateAndScale(rotationAngle, rotatationPointX, rotatationPointY, m_ROT_SCALE);
			m_cdImage.getCImage().replaceImageOp(op);
		}
		if (m_Image != null)
		{
			m_Image.setRotationAngle(rotationAngle);
			m_Image.setRotationPoint(rotatationPointX, rotatationPointY);
		}
		m_cdImage.setModifiedFlag();
		m_cdImage.regenerateImage();
		CloneBrushListener.replayAnnotations(m_cdImage);
	}

	/**
	 * Rotates both eyes about the middle point by alpha. The nose point is not moved here. With
	 * alpha PI/2, an eye offset of (100,0) becomes (0,100).
	 */
	private void rotatePoints(double alpha)
	{
		double cosa = Math.cos(alpha);
		double sina = Math.sin(alpha);
		// rotate
		Point2D[] points = new Point2D[] { LeftEyePosition, RightEyePosition, };
		for (Point2D p : points)
		{
			double dist = p.distance(MiddlePointPosition);
			double ox = p.getX() - MiddlePointPosition.getX();
			double oy = p.getY() - MiddlePointPosition.getY();
			double x2 = ox * cosa - oy * sina + MiddlePointPosition.getX();
			double y2 = ox * sina + oy * cosa + MiddlePointPosition.getY();
			p.setLocation(x2, y2);
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	/**
	 * Picks the handle under the press in this priority: left eye, right eye (radius DOT_SIZE1),
	 * middle, nose (radius DOT_SIZE2), then the top, bottom, left and right crop edges. A right
	 * press is ignored, so a right double-click reaches mouseClicked without grabbing a handle.
	 */
	@Override
	public void mousePressed(MouseEvent event)
	{
		if (SwingUtilities.isRightMouseButton(event))
		{
			return;
		}

		lastMousePoint = new Point2D.Double(event.getX(), event.getY());
		Point2D pnt = new Point2D.Double(event.getX(), event.getY());
		_draggingPoint = new Point2D.Double(pnt.getX(), pnt.getY());
		// The press point is kept only for single clicks.
		if (event.getClickCount() == 1)
		{
			_mousePressPoint = new Point2D.Double(pnt.getX(), pnt.getY());
		} else
			_mousePressPoint = null;
		if (LeftEyePosition.distance(pnt) <= DOT_SIZE1)
		{
			m_Attached = ATTACHED.LEFT_POINT;
			_draggingPoint.setLocation(LeftEyePosition);
			m_Selected = true;
		} else if (RightEyePosition.distance(pnt) <= DOT_SIZE1)
		{
			m_Attached = ATTACHED.RIGHT_POINT;
			_draggingPoint.setLocation(RightEyePosition);
			m_Selected = true;
		} else if (MiddlePointPosition.distance(pnt) <= DOT_SIZE2)
		{
			m_Attached = ATTACHED.MIDDLE_POINT;
			_draggingPoint.setLocation(MiddlePointPosition);
			m_Selected = true;
		} else if (NosePointPosition.distance(pnt) <= DOT_SIZE2)
		{
			m_Attached = ATTACHED.BOTTOM_POINT;
			_draggingPoint.setLocation(NosePointPosition);
			m_Selected = true;
		} else if (onCropLineTop(pnt))
		{
			m_Attached = ATTACHED.CROP_TOP;
			_draggingPoint.setLocation(pnt);
		} else if (onCropLineBottom(pnt))
		{
			m_Attached = ATTACHED.CROP_BOTTOM;
			_draggingPoint.setLocation(pnt);
		} else if (onCropLineLeft(pnt))
		{
			m_Attached = ATTACHED.CROP_LEFT;
			_draggingPoint.setLocation(pnt);
		} else if (onCropLineRight(pnt))
		{
			m_Attached = ATTACHED.CROP_RIGHT;
			_draggingPoint.setLocation(pnt);
		} else
			m_Attached = ATTACHED.NONE;

		// The event is consumed only when a handle was grabbed, so presses on empty areas remain
		// unconsumed for other listeners.
		if (m_Attached != ATTACHED.NONE)
			event.consume();

		_component.repaint();

	}

	/**
	 * Ends any drag; _draggingPoint set to null makes further drags ignored.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		_mousePressPoint = null;
		_draggingPoint = null;
		m_Attached = ATTACHED.NONE;
	}

	/**
	 * Where the perpendicular bisector of the eye segment meets y=0. k is that bisector's slope.
	 * Eyes (400,400) and (600,420) give k = -10 and x = (1000 + 82)/2 = 541. Level eyes make k
	 * infinite, so the first branch returns the midpoint x. k = 0 occurs only for vertically
	 * aligned eyes.
	 */
	public Point2D getUpperMiddlePoint()
	{
		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();
		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double x, y;
		double k = (x1 - x2) / (y2 - y1);
		if (k != 0)
		{
			y = 0;
			x = (x1 + x2 - (y1 + y2) / k) / 2;
			return new Point2D.Double(x, y);
		} else
		{
			y = 0;
			x = (x1 + x2) / 2;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Same bisector, met at y = height. With the eyes above and a height of 800, x = (1000 - 78)/2
	 * = 461.
	 */
	public Point2D getLowerMiddlePoint()
	{
		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();
		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double x, y;
		double k = (x1 - x2) / (y2 - y1);
		if (k != 0)
		{
			y = m_Height;
			x = (x1 + x2 + (m_Height * 2 - (y1 + y2)) / k) / 2;
			return new Point2D.Double(x, y);
		} else
		{
			y = m_Height;
			x = (x1 + x2) / 2;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Where the eye line itself, through the midpoint, meets x=0. Eyes (400,400) and (600,420)
	 * give k = 0.1 and y = (820 - 100)/2 = 360. Level eyes take the second branch, which returns
	 * the same mean y.
	 */
	public Point2D getLeftMiddlePoint()
	{
		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();
		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double x, y;
		double k = (y1 - y2) / (x1 - x2);
		if (k != 0)
		{
			x = 0;
			y = (y1 + y2 - (x1 + x2) * k) / 2;
			return new Point2D.Double(x, y);
		} else
		{
			x = 0;
			y = (y1 + y2) / 2;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Where the eye line meets x = width. With a width of 1000 and the eyes above, y = (820 +
	 * 100)/2 = 460.
	 */
	public Point2D getRightMiddlePoint()
	{
		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();
		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double x, y;
		double k = (y1 - y2) / (x1 - x2);
		if (k != 0)
		{
			x = m_Width;
			y = (y1 + y2 + (m_Width * 2 - (x1 + x2)) * k) / 2;
			return new Point2D.Double(x, y);
		} else
		{
			x = m_Width;
			y = (y1 + y2) / 2;
			return new Point2D.Double(x, y);
		}
	}

	/**
	 * Paints the overlay in image coordinates: shading outside the crop, the crop outline with one
	 * highlighted edge, the teeth holder and the grid. alpha is passed on as the view scale. Clip
	 * and composite are restored at the end.
	 */
	@Override
	public void draw(Graphics2D g2d, java.awt.Rectangle rect, double alpha)
	{
		// The teeth and grid are recomputed here on every paint, so the overlay always matches the
		// current points.
		updateTeeth();
		m_Dirty = false;
		Composite old = g2d.getComposite();
		Shape oldClip = g2d.getClip();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		setViewScale(alpha);

		float strokeSize = m_Stroke;
		java.awt.Rectangle imagerect = new Rectangle(0, 0, m_Width, m_Height);
		// Drawing is clipped to the image rectangle, intersected with any clip already set.
		Area clipArea = new Area(imagerect);
		if (oldClip != null)
		{
			clipArea.intersect(new Area(oldClip));
		}
		g2d.setClip(clipArea);

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2d.setColor(Color.GREEN);

		if (m_Crop != null)
		{
			// darken the area outside the crop
			int width = m_Width;
			int height = m_Height;
			g2d.setColor(Color.DARK_GRAY);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			// The four dark bands are the full-width strips above and below the crop, plus the
			// strips left and right of the crop within its rows.
			g2d.fillRect(0, 0, width, m_Crop.y);
			g2d.fillRect(0, m_Crop.y + m_Crop.height, width, height - m_Crop.y - m_Crop.height);
			g2d.fillRect(0, m_Crop.y, m_Crop.x, m_Crop.height);
			g2d.fillRect(m_Crop.x + m_Crop.width, m_Crop.y, width - m_Crop.x - m_Crop.width,
					m_Crop.height);

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
			g2d.setColor(Color.WHITE);
			g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2d.drawRect(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);
			// The grabbed or hovered edge is drawn blue at double stroke, checking top, bottom,
			// left, right and showing one at most.
			if (m_Attached == ATTACHED.CROP_TOP || onCropLineTop(lastMousePoint))
			{
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				int y = m_Crop.y;
				// An edge on the image border is moved inward by the stroke so the thick line is
				// not half clipped. With stroke 1.5, a top edge at 0 is drawn at y = 2.
				if (y == 0)
					y = (int) (strokeSize + 0.5);// widthFix
				g2d.drawLine(m_Crop.x, y, m_Crop.x + m_Crop.width, y);
			} else if (m_Attached == ATTACHED.CROP_BOTTOM || onCropLineBottom(lastMousePoint))
			{
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				int y = m_Crop.y + m_Crop.height;
				g2d.drawLine(m_Crop.x, y, m_Crop.x + m_Crop.width, y);
			} else if (m_Attached == ATTACHED.CROP_LEFT || onCropLineLeft(lastMousePoint))
			{
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				int x = m_Crop.x;
				if (x == 0)
					x = (int) strokeSize;// widthFix
				g2d.drawLine(x, m_Crop.y - 1, x, m_Crop.y + m_Crop.height + 1);
			} else if (m_Attached == ATTACHED.CROP_RIGHT || onCropLineRight(lastMousePoint))
			{
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				int x = m_Crop.x + m_Crop.width;
				if (x == m_Width)// widthFix
					x = m_Width - (int) strokeSize;
				g2d.drawLine(x, m_Crop.y - 1, x, m_Crop.y + m_Crop.height + 1);
			}

		}
		// The holder exists after updateTeeth has run, so it appears from the first paint on.
		if (m_TeethHolder != null)
			m_TeethHolder.draw(g2d, rect, alpha);

		g2d.setComposite(old);
		if (m_Grid != null)
			m_Grid.paint(g2d, m_ViewScale);

		g2d.setComposite(old);
		g2d.setClip(oldClip);

	}

	public Shape createControlPointShape(Point2D pnt, double size)
	{
		Shape shape = new Ellipse2D.Double(pnt.getX() - (size / 2), pnt.getY() - (size / 2), size, size);
		return shape;
	}

	/**
	 * Moves the mouse listeners from the old component to the new one; null simply detaches.
	 */
	@Override
	public void register(java.awt.Component cmp)
	{
		if (_component != null)
		{
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}
		_component = cmp;
		if (_component != null)
		{
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}

	}

	/**
	 * Finishes editing: applies the pending rotation, updates the teeth, resets the display image,
	 * removes the mouse listeners, writes the crop to the image, removes the key dispatcher and
	 * notifies the unregister listener with "unregister". m_Image and _component must be set. The
	 * component is cleared at the end, so the controller should not be painted afterwards.
	 */
	@Override
	public void unregister()
	{
		RxLogWriter.LOG.debug("AlignController:unregister()");

		RxLogWriter.LOG.debug("AlignController:unregister() rotating image");
		updateAngle();
		onRotateImage();
		updateTeeth();
		m_Image.getDecodedImage().resetDisplayImage();

		_component.removeMouseListener(this);
		_component.removeMouseMotionListener(this);

		// Runs after onRotateImage, so the auto crop it writes belongs to the final rotation.
		enableRotateCrop();

		
		if (m_KED != null)
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);

		if (m_UnregisterListener != null)
			m_UnregisterListener.actionPerformed(new ActionEvent(this, 1, "unregister"));
		m_TeethHolder = null;
		_component = null;

	}

	@Override
	public boolean isHitted(Point2D pnt)
	{
		return false;
	}

	/**
	 * A zero caliber is ignored, since it would not be a usable scale.
	 */
	public void scale(double d)
	{
		if (d != 0)
		{
			m_Caliber = d;
			updateScale();
		}
	}

	/**
	 * Sets the applied total and clears the pending increment. Only values above 2PI are wrapped,
	 * and the previous angle keeps the unwrapped input: 7.0 gives a total of about 0.7168 while
	 * m_PREV_ROT_ANGLE is 7.0.
	 */
	public void setAngle(double angle)
	{
		RxLogWriter.LOG.debug("setAngle m_AngleTotal was: deg" + Math.toDegrees(m_AngleTotal) +
				"m_AngleTotal set to: deg" + Math.toDegrees(angle) +
				" angle was deg:" + Math.toDegrees(m_Angle) + " angle set to 0");
		m_AngleTotal = angle;// full angle
		m_Angle = 0;// incremental PREV-NEW angle
		while (m_AngleTotal > 2 * Math.PI)
			m_AngleTotal -= 2 * Math.PI;// prevent getting out of boundary in
										// loop rotations
		m_PREV_ROT_ANGLE = angle;
	}

	/**
	 * Translates the eyes so the middle lands on (x, y). The eyes move first, so the nose computed
	 * in setMiddlePointPosition uses their final positions.
	 */
	public void setRotationPoint(double x, double y)
	{
		Point2D loc = new Point2D.Double(x, y);
		double dx = loc.getX() - MiddlePointPosition.getX();
		double dy = loc.getY() - MiddlePointPosition.getY();
		LeftEyePosition.setLocation(LeftEyePosition.getX() + dx, LeftEyePosition.getY() + dy);
		RightEyePosition.setLocation(RightEyePosition.getX() + dx, RightEyePosition.getY() + dy);
		setMiddlePointPosition(loc.getX(), loc.getY());
		m_PREV_ROT_X = loc.getX();
		m_PREV_ROT_Y = loc.getY();

	}

	@Override
	public void setViewScale(double viewscale)
	{
		m_ViewScale = viewscale;
		updateScale();
	}

	/**
	 * The scale is max(width / 900, caliber) with integer division: a width of 1800 gives 2. A
	 * width of 800 gives 0, so the caliber decides. The dot sizes and stroke are then calibrated
	 * to the view scale.
	 */
	private void updateScale()
	{
		double scale = Math.max(m_Width / 900, m_Caliber);
		DOT_SIZE1 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE1_DEF, m_ViewScale, scale);
		DOT_SIZE2 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE2_DEF, m_ViewScale, scale);
		DOT_SIZE3 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE3_DEF, m_ViewScale, scale);
		m_Stroke = (float) AbstractControlWithPoints.getViewCalibratedScaleFactor(STROKE_DEF, m_ViewScale, scale);
	}

	public void setCaliber(double d)
	{
		m_Caliber = d;
		updateScale();
	}

	public void preScale()
	{
		calcEyesPosition();
	}

	/**
	 * Places the eyes at their current distances from the middle point on a line at angle2 from
	 * horizontal, left on the negative side, then turns the nose to the new perpendicular. This is
	 * an absolute placement, not a relative turn.
	 */
	public void rotateFromHorizontalAroundMiddlePoint(double angle2)
	{
		double x, y;
		double x1, y1;
		x = -LeftEyePosition.distance(MiddlePointPosition);
		y = 0;
		double angle = angle2;
		x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		LeftEyePosition.setLocation(x1, y1);

		x = RightEyePosition.distance(MiddlePointPosition);
		y = 0;
		angle = angle2;
		x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		RightEyePosition.setLocation(x1, y1);

		updateBottomPointPosition();

	}

	/**
	 * Turns both eye offsets about the middle point by angle2, relative to where they are, then
	 * turns the nose to match.
	 */
	public void calcPointLocationFromMiddle(double angle2)
	{
		double x, y;
		double x1, y1;
		x = LeftEyePosition.getX() - MiddlePointPosition.getX();
		y = LeftEyePosition.getY() - MiddlePointPosition.getY();
		double angle = angle2;
		x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		LeftEyePosition.setLocation(x1, y1);

		x = RightEyePosition.getX() - MiddlePointPosition.getX();
		y = RightEyePosition.getY() - MiddlePointPosition.getY();
		angle = angle2;
		x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		RightEyePosition.setLocation(x1, y1);

		updateBottomPointPosition();

	}

	/**
	 * Panel that draws img centred and lets ctrl paint its overlay on top. offsetX and offsetY
	 * record the image's top-left in panel coordinates.
	 */
	static class DrawPanel extends JPanel
	{
		public FacialAnalysisController ctrl;
		public double ROT_X = 0;
		public double ROT_Y = 0;
		public double ROT_ANGLE = 0;

		public int offsetX = 0;
		public int offsetY = 0;
		public BufferedImage img;
		private Rectangle m_Crop = new Rectangle();

		private BufferedImage m_rotatedImage;

		/**
		 * The origin moves to the panel centre only while img is drawn. Drawing and the overlay
		 * happen only when m_rotatedImage is set, and its half size places img. The transform is
		 * reset before ctrl.draw, which is given view scale 2.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			AffineTransform oldT = g2d.getTransform();
			if (img != null)
			{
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

			if (m_rotatedImage != null)
			{
				int imgx = m_rotatedImage.getWidth() / 2;
				int imgy = m_rotatedImage.getHeight() / 2;
				g.drawImage(img, -imgx, -imgy, null);
				g2d.setTransform(oldT);
				if (ctrl != null)
					ctrl.draw((Graphics2D) g, this.getBounds(), 2);
			}
		}

		/**
		 * Draws img centred in the panel without changing the transform.
		 */
		public void paintImage1(Graphics g)
		{
			if (img != null)
			{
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
		 * Draws the rotated image centred on the controller's middle point; ctrl must be set.
		 */
		public void paintImage2(Graphics g)
		{
			if (m_rotatedImage != null)
			{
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
	 * Holds a single listener; a second call replaces the first.
	 */
	public void addListener(ActionListener actionListener)
	{
		m_Listener = actionListener;
	}

	/**
	 * m_Grid must exist; after onResetImage it is null until calcEyesPosition runs again.
	 */
	public SmileDesignFacialAnalysisFeatureData getFacialAnalysisFeatures()
	{
		SmileDesignFacialAnalysisFeatureData feat = m_Grid.getFacialAnalysisFeatures();
		return feat;
	}

	/**
	 * Loads stored features: the grid takes the data, and the point fields are replaced by the
	 * objects the data's getters return. The pending angle adds the layer's rotation, and the eyes
	 * are turned back by it before teeth and trig are refreshed. m_Grid and m_Image must be set;
	 * null data is ignored.
	 */
	public void setFacialAnalysisDataStorage(SmileDesignFacialAnalysisFeatureData feat)
	{
		if (feat != null)
		{
			m_GridData = feat;
			m_Grid.setFacialAnalysisFeatures(m_GridData);
			m_Grid.createGrid();
			LeftEyePosition = m_GridData.getLeftEyePosition();
			RightEyePosition = m_GridData.getRightEyePosition();
			MiddlePointPosition = m_GridData.getEyeMiddlePointPosition();
			NosePointPosition = m_GridData.getNosePointPosition();

			double angle = getRotationAngle(LeftEyePosition, RightEyePosition) - Math.PI / 2;
			m_Angle = angle + m_Image.getRotationAngle();
			rotatePoints(-m_Angle);

			m_UserSpecifiedNoseDistance = m_GridData.getUserSpecifiedNoseDistance();
			updateTeeth();
			updateAngleCalc();

		}
	}

	public void addUnregisterListener(ActionListener actionListener)
	{
		m_UnregisterListener = actionListener;
	}

	/**
	 * Replaces any open menu with a new one at the event position, converted from screen to
	 * component coordinates.
	 */
	private void showPopupMenu(MouseEvent event)
	{
		if (m_PopupMenu != null)
			m_PopupMenu.setVisible(false);
		createPopupMenu();

		Point p = event.getLocationOnScreen();
		SwingUtilities.convertPointFromScreen(p, _component);

		m_PopupMenu.show(_component, p.x, p.y);
	}

	/**
	 * The menu hides itself when a release lands outside it. Its only item, "Reset Image", is
	 * registered for usage tracking and calls onResetImage.
	 */
	public void createPopupMenu()
	{
		m_PopupMenu = new JPopupMenu();
		m_PopupMenu.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (!m_PopupMenu.contains(e.getPoint()))
				{
					m_PopupMenu.setVisible(false);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
			}
		});
		JMenuItem m = new JMenuItem("Reset Image");
		UsageTrackingTools.register(m, "ResetImage");
		m.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_PopupMenu.setVisible(false);
				onResetImage();
			}
		});
		m_PopupMenu.add(m);

	}

	/**
	 * Sets the status of ops 15 and 14 to 3, as the constructor does for op 14, and zeroes the
	 * pending, total and layer rotation. It clears crop and grid, regenerates the image and resets
	 * the view. m_Image must be set; without a decoded image nothing happens.
	 */
	protected void onResetImage()
	{
		if (m_cdImage != null)
		{
			m_cdImage.getCImage();
			CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(15);
			if (cimageOp != null)
			{
				cimageOp.setStatus(3);
			}
			cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
			if (cimageOp != null)
			{
				cimageOp.setStatus(3);
			}

			m_Angle = 0;
			m_AngleTotal = 0;
			m_Image.setRotationAngle(0);
			// With the crop null, draw shows no shading, no crop edge can be grabbed and
			// createUndoStep records nothing. With the grid null, updateTeeth skips the grid
			// rebuild.
			m_Crop = null;
			m_Grid = null;
			m_cdImage.regenerateImage();
			if (m_ImageControl != null)
				m_ImageControl.getImageView().resetDisplayImage();
			updateComponent();
		}
	}

}
