/*
 * Interactive alignment and crop tool drawn over an image: the user drags two eye points and their
 * middle point to define an eye line, drags on the image to rotate it about the middle point, and
 * drags crop edges. The constructor reads size, crop and rotate-and-scale values from the Shell's
 * selected layer image, places default points and installs a Ctrl/menu-shortcut+D key hook that
 * removes the crop. Each gesture runs mousePressed (choose the target in m_Attached), then
 * mouseDragged (edit it), then mouseReleased (drop it); onRotateImage pushes the accumulated angle
 * to the marionette and records an undo step. unregister commits the edited crop through
 * enableRotateCrop and removes the listeners and key hook. setImageControl must be given a
 * non-null control; the pan hook and screenToImage depend on it.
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
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImageControlMouseListener;
import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IScalable;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.math.RxVector2;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class AlignController implements IController {

	/**
	 * Component that receives this controller's mouse listeners and repaints; register swaps it
	 * and unregister sets it to null.
	 */
	private Component _component;

	private ImageControl m_ImageControl;

	/**
	 * Non-null only between a press and its release, or until an eye drag comes too close to the
	 * middle dot; mouseDragged ignores every event while it is null.
	 */
	private Point2D _draggingPoint = null;
	boolean m_Selected = false;

	/**
	 * m_Angle is the pending tilt in radians, set by updateAngle from the eye line and reset to 0
	 * once onRotateImage has applied it; m_AngleTotal is the absolute rotation handed to the
	 * marionette.
	 */
	private double m_Angle = 0;
	private double m_AngleTotal = 0;

	/**
	 * Image size, 1500 by default until the constructor reads the decoded image or
	 * calcEyesPosition reads the view.
	 */
	private int m_Width = 1500;
	private int m_Height = 1500;
	/**
	 * Limits that stop the DrawGrid line loops; calcEyesPosition resets them to the image
	 * rectangle.
	 */
	private int m_MinX = 0;
	private int m_MinY = 0;
	private int m_MaxX = m_Width;
	private int m_MaxY = m_Height;

	/**
	 * Live control points in mouse-event coordinates; most edits keep the middle point at the
	 * midpoint of the two eyes.
	 */
	Point2D LeftEyePosition = new Point2D.Double(350, 480);
	Point2D RightEyePosition = new Point2D.Double(650, 480);
	Point2D MiddlePointPosition = new Point2D.Double(500, 450);

	/**
	 * Copies of the starting point positions, taken once in the constructor.
	 */
	Point2D LeftEyePositionO = new Point2D.Double(350, 480);
	Point2D RightEyePositionO = new Point2D.Double(650, 480);
	Point2D MiddlePointPositionO = new Point2D.Double(500, 450);

	IScalable _marionette;

	/**
	 * Press location of a single click; null after a multi-click press and after release.
	 */
	private Point2D.Double _mousePressPoint;

	/**
	 * Default diameters for the eye dots (1), the middle dot (2) and the center dots (3), plus the
	 * default stroke width; updateScale scales the defaults into the DOT_SIZE fields.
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
	 * DOT_SIZE1 and DOT_SIZE2 are both drawn diameters and hit radii in the mouse handlers, so a
	 * press counts as a hit up to one full diameter from a dot's center.
	 */
	int DOT_SIZE1 = DOT_SIZE1_DEF; // default size
	int DOT_SIZE2 = DOT_SIZE2_DEF; // default size
	int DOT_SIZE3 = DOT_SIZE3_DEF; // default size

	/**
	 * Lower bound of the scale factor in updateScale; 30/175 is about 0.171.
	 */
	private double m_Caliber = 30.0 / 175;

	private static final boolean DEBUG = false;
	/**
	 * Grid spacing in pixels; calcEyesPosition sets it to a tenth of the image width.
	 */
	private int PIXEL_STEP = 50;
	private double m_ViewScale = 1.0;
	private float m_Stroke = STROKE_DEF;

	private boolean m_Modified;

	/**
	 * Recomputed from m_Angle by calcEyesPosition, updateAngle and onRotateImage: m_CosA and
	 * m_SinA are cos and sin of -m_Angle, while m_CosA2 holds the sine and m_SinA2 the cosine of
	 * -m_Angle - PI/2; DrawGrid2 reads the last two back with their names swapped.
	 */
	private double m_CosA = 1;
	private double m_SinA = 0;
	private double m_CosA2 = 0;
	private double m_SinA2 = -1;

	/**
	 * Previous mouse position: the start of the rotation arc during an image drag, and the hover
	 * point draw uses to highlight a crop edge.
	 */
	private Point2D lastMousePoint = new Point2D.Double(0, 0);

	/**
	 * When written to the image these states become crop types 0, 1 and 2, in that order.
	 */
	private enum CROP {
		NO_CROP, AUTO_CROP, MANUAL_CROP
	};

	/**
	 * What the current press has grabbed; mouseDragged branches on it and mouseReleased resets it
	 * to NONE.
	 */
	private enum ATTACHED {
		NONE, CROP_TOP, CROP_RIGHT, CROP_BOTTOM, CROP_LEFT, LEFT_POINT, MIDDLE_POINT, RIGHT_POINT, IMAGE_POINT
	};

	private CDecodedImage m_cdImage;

	/**
	 * Working crop rectangle edited by the crop-edge drags; it reaches the image only through
	 * enableRotateCrop, setImageViewToCrop (briefly) and the undo commands.
	 */
	private Rectangle m_Crop;

	private CROP m_CropState = CROP.NO_CROP;

	/**
	 * Current rotate-and-scale parameters, read from image op 14 in the constructor and replaced
	 * by onRotateImage; they stay 0, scale included, when the image has no such op.
	 */
	private double m_ROT_ANGLE;
	private double m_ROT_X;
	private double m_ROT_Y;

	/**
	 * Values the m_ROT fields held before the latest rotation; createUndoStep stores them under
	 * the UNDO.ROT keys.
	 */
	private double m_PREV_ROT_ANGLE;
	private double m_PREV_ROT_X;
	private double m_PREV_ROT_Y;

	private ATTACHED m_Attached = ATTACHED.NONE;

	/**
	 * Global key hook, created once in the constructor and removed in unregister.
	 */
	private KeyEventDispatcher m_KED;

	private UndoManager m_UndoManager;

	/**
	 * Crop as it was at the last undo step; it becomes the undo value of the next crop command.
	 */
	private Rectangle m_CropOld;

	/**
	 * Single listener; addListener replaces any earlier one, and it receives a "done" action on a
	 * right double-click.
	 */
	private ActionListener m_Listener;

	/**
	 * Latest key event of any kind seen by the dispatcher; the pan hook installed in
	 * setImageControl reads it.
	 */
	protected KeyEvent m_LastKey;

	private double m_ROT_SCALE;

	public AlignController(Component component, IScalable marionette) {

		_component = component;

		// A null component is allowed here; register can attach one later.
		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}

		// Select the alignment tool when created
		m_Selected = true;

		// With the default eyes at (350,480) and (650,480) this gives a middle point of (500,480).
		MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

		// With the 1500 defaults the bounds become (-400,-270) to (1400,1230); calcEyesPosition
		// below resets them to the image rectangle.
		m_MinX = (int) (LeftEyePosition.getX() - m_Width / 2);
		m_MinY = (int) (LeftEyePosition.getY() - m_Height / 2);
		m_MaxX = (int) (RightEyePosition.getX() + m_Width / 2);
		m_MaxY = (int) (RightEyePosition.getY() + m_Height / 2);

		LeftEyePositionO.setLocation(LeftEyePosition);
		MiddlePointPositionO.setLocation(MiddlePointPosition);
		RightEyePositionO.setLocation(RightEyePosition);
		_marionette = marionette;

		// Image data is only loaded when the marionette is the Shell; otherwise the defaults
		// remain and m_cdImage stays null.
		if (_marionette instanceof Shell) {

			Shell shell = (Shell) _marionette;
			LayerImage layerImage = (LayerImage) shell.getSelectedImage();

			if (layerImage != null) {
				m_cdImage = layerImage.getDecodedImage();

				m_Width = m_cdImage.getWidth();
				m_Height = m_cdImage.getHeight();

				// Stored crop type 1 becomes AUTO_CROP; 2 and every other value become
				// MANUAL_CROP.
				Rectangle crop = m_cdImage.getImageCrop();
				if (crop != null) {
					int crop_type = m_cdImage.getImageCropType();
					switch (crop_type) {
					case 1:
						m_CropState = CROP.AUTO_CROP;
						break;

					case 2:
						m_CropState = CROP.MANUAL_CROP;
						break;

					default:
						m_CropState = CROP.MANUAL_CROP;
						break;
					}

					// copy crop
					m_Crop = new Rectangle(crop.x, crop.y, crop.width, crop.height);

				} else {

					// set image crop
					m_Crop = new Rectangle(0, 0, m_Width, m_Height);
					m_CropState = CROP.NO_CROP;
				}

				// Op code 14 carries the rotate-and-scale parameters read through the
				// PARAM_ROTATE_AND_SCALE constants.
				CImageOp cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);
				if (cimageOp != null) {
					m_ROT_ANGLE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
					m_ROT_X = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
					m_ROT_Y = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
					m_ROT_SCALE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);

				}

				RxLogWriter.LOG.debug("Align tool created: imgId: " + m_cdImage.getImageID() + "  crop type: "
						+ m_CropState + " crop (" + m_Crop.x + "," + m_Crop.y + "," + m_Crop.width + "," + m_Crop.height
						+ ")");

			}

		}

		// disable image crop while in alignment mode
		if (m_cdImage != null) {
			// The crop stays off on the image while aligning; enableRotateCrop turns it back on
			// when a crop type is set.
			m_cdImage.setImageCropEnabled(false);
		}

		// fit the view to the image
		if (m_ImageControl != null) {
			m_ImageControl.zoomToFit();
		}

		// Replaces the default points: for a 1200 by 900 image the eyes go to (400,450) and
		// (800,450) with the middle at (600,450).
		calcEyesPosition();

		// handle key dispatching for this controller
		if (m_KED == null) {
			// Sees every key event in the application; it records each one and consumes only a D
			// key press made with Ctrl or the platform menu-shortcut modifier, returning false
			// otherwise so normal dispatch continues.
			m_KED = new KeyEventDispatcher() {

				@Override
				public boolean dispatchKeyEvent(KeyEvent keyEvent) {

					m_LastKey = keyEvent;

					// Check for Ctrl+D, remove crop
					if (keyEvent.getKeyCode() == KeyEvent.VK_D && ((keyEvent.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0)
							&& (keyEvent.getID() == KeyEvent.KEY_PRESSED)) {
						removeCrop();
						return true;
					}
					else if (keyEvent.getKeyCode() == KeyEvent.VK_D && ((keyEvent.getModifiersEx() & Toolkit
							.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
							&& (keyEvent.getID() == KeyEvent.KEY_PRESSED)) {
						removeCrop();
						return true;

					}

					return false;
				}
			};

			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);

		}

		// Baseline for the first undo step, so that step can restore the crop the image had on
		// entry.
		m_CropOld = (m_Crop != null) ? new Rectangle(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height) : null;

		// Undo manager shared across the module by this name.
		m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");

	}

	/**
	 * Resets the working crop to the full image, clears the image's stored crop and drops its op
	 * 15, then repaints.
	 */
	protected void removeCrop() {
		RxLogWriter.LOG.debug("Remove crop imgid: " + m_cdImage.getImageID());
		m_Crop = new Rectangle(0, 0, m_Width, m_Height);
		if (m_cdImage != null) {
			m_cdImage.setImageCrop(null, 0);
			m_cdImage.getCImage().removeImageOp(15);
			m_CropState = CROP.NO_CROP;
		}

		updateComponent();

	}

	/**
	 * Writes the working crop back to the image when a crop type is set: an identical stored crop
	 * is left alone, otherwise the crop is stored, an undo step recorded, the image regenerated
	 * and clone-brush annotations replayed. With no crop type the stored crop is cleared. The
	 * round thumbnail and any overview dialog are rebuilt afterwards; unregister calls this.
	 */
	public void enableRotateCrop() {

		if ((m_cdImage != null) && (m_Crop != null)) {

			// Same AUTO 1, MANUAL 2, otherwise 0 mapping used wherever a crop is written.
			int crop_type = ((m_CropState == CROP.AUTO_CROP) ? 1
					: (m_CropState == CROP.MANUAL_CROP) ? 2 : 0);

			if (crop_type != 0) {

				Rectangle oldCrop = m_cdImage.getImageCrop();

				if ((oldCrop != null) && m_Crop.equals(oldCrop)) {
					// no crop changed
					RxLogWriter.LOG.debug(
							"no changed in crop, nothing todo. OP type: " + crop_type + " crop:" + m_Crop.toString());

				} else {
					m_cdImage.setImageCrop(m_Crop, crop_type);
					RxLogWriter.LOG.debug("UPDATE CROP OP type: " + crop_type + " crop:" + m_Crop.toString());
					createUndoStep(true);
					m_cdImage.regenerateImage();
					// replay the clone brush annotations on the regenerated image
					CloneBrushListener.replayAnnotations(m_cdImage);
				}

				// Re-enable the image crop setting
				m_cdImage.setImageCropEnabled(true);

			} else {
				m_cdImage.setImageCrop(null, crop_type);
				RxLogWriter.LOG.debug("REMOVE CROP OP");
			}

			// refresh round icon image
			BufferedImage img = m_cdImage.getImageCroppedImage(m_cdImage.getDisplayImage(false), false);
			// Rebuilds the 120-pixel round icon from the cropped display image so it matches the
			// new crop.
			m_cdImage.setImageThumbnail(ImageTools.createRoundIconImage(img, 120));

			if ((m_ImageControl != null) && (m_ImageControl.m_OverviewDlg != null)) {
				m_ImageControl.m_OverviewDlg.refreshImage();
			}

		}

	}

	/**
	 * Records an undo command whose redo value is a clone of the current crop and whose undo value
	 * is m_CropOld, or an empty rectangle when that is null, then advances m_CropOld. Rotation
	 * values ride along with the command, but the Redo and Undo below read only Object, Value and
	 * UndoValue.
	 */
	private void createUndoStep(boolean compressCommands) {

		RxLogWriter.LOG.debug("AlignController::createUndoStep()");

		if (m_Crop == null) {
			// we dont have crop. so return
			return;
		}

		if (m_UndoManager == null) {
			m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
		}

		// Captured as final so both executors reapply the crop type in effect when the step was
		// made.
		final int crop_type = ((m_CropState == CROP.AUTO_CROP) ? 1
				: (m_CropState == CROP.MANUAL_CROP) ? 2 : 0);

		Rectangle cropOld = new Rectangle();
		if (m_CropOld != null) {
			cropOld.setBounds(m_CropOld);
		}

		final UndoCommand cmd = UndoCommand.createCmd(m_ImageControl, "ANNO.CMD_CROP",
				(Rectangle) m_Crop.clone(), cropOld);

		// Save the rotate and scale parameters with the command

		cmd.addValue("ROT.ANGLE", Double.valueOf(m_ROT_ANGLE));
		cmd.addValue("ROT.X", Double.valueOf(m_ROT_X));
		cmd.addValue("ROT.Y", Double.valueOf(m_ROT_Y));
		cmd.addValue("ROT.SCALE", Double.valueOf(m_ROT_SCALE));
		cmd.addValue("UNDO.ROT.ANGLE", Double.valueOf(m_PREV_ROT_ANGLE));
		cmd.addValue("UNDO.ROT.X", Double.valueOf(m_PREV_ROT_X));
		cmd.addValue("UNDO.ROT.Y", Double.valueOf(m_PREV_ROT_Y));
		cmd.setDesc("CROP");

		// Redo accepts either an ImageControl (its view image is used) or a decoded image as the
		// command Object; Undo accepts only an ImageControl.
		cmd.setExecutor(new IUndoCommandExecute() {

			@Override
			public void Redo(final UndoCommand cmd) {

				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Execute");

				Object obj = null;
				obj = cmd.getValue("Object");
				CDecodedImage cd = null;
				ImageControl ctrl = null;

				if ((obj != null) && (obj instanceof ImageControl)) {
					ctrl = (ImageControl) obj;

					if (ctrl != null) {
						cd = ctrl.getImageView().getViewImage();
					}
				}

				// The Object value may also be the decoded image itself
				if ((obj != null) && (obj instanceof CDecodedImage)) {
					cd = (CDecodedImage) obj;
				}

				obj = cmd.getValue("Value");

				if (cd == null) {
					return;
				}

				// A rectangle value restores and enables the crop; anything else clears and
				// disables it.
				if ((cd != null) && (obj != null) && (obj instanceof Rectangle)) {

					Rectangle r = (Rectangle) obj;
					cd.setImageCrop(r, crop_type);
					cd.setImageCropEnabled(true);
				} else {
					cd.setImageCrop(null, crop_type);
					cd.setImageCropEnabled(false);
				}

				if (ctrl != null) {
					final ImageControl finalCtrl = ctrl;
					// The zoom and overview refresh are deferred to the Swing event thread, after
					// the crop change is complete.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							finalCtrl.zoomToFit();

							if (finalCtrl.m_OverviewDlg != null) {
								finalCtrl.m_OverviewDlg.refreshImage();
							}
						}
					});
				}

			}

			@Override
			public void Undo(final UndoCommand cmd) {

				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Undo");

				Object obj = null;
				obj = cmd.getValue("Object");
				CDecodedImage cd = null;
				ImageControl ctrl = null;

				if ((obj != null) && (obj instanceof ImageControl)) {
					ctrl = (ImageControl) obj;

					if (ctrl != null) {
						cd = ctrl.getImageView().getViewImage();
					}
				}

				if (cd == null) {
					return;
				}

				obj = cmd.getValue("UndoValue");

				// Mirrors Redo, using the crop that was current before the step.
				if ((obj != null) && (obj instanceof Rectangle)) {

					Rectangle r = (Rectangle) obj;
					cd.setImageCrop(r, crop_type);
					cd.setImageCropEnabled(true);

				} else {
					cd.setImageCrop(null, crop_type);
					cd.setImageCropEnabled(false);
				}

				if (ctrl != null) {
					final ImageControl finalCtrl = ctrl;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							finalCtrl.zoomToFit();

							if (finalCtrl.m_OverviewDlg != null) {
								finalCtrl.m_OverviewDlg.refreshImage();
							}
						}
					});
				}

			}

			@Override
			public void Dispose(UndoCommand cmd) {
				RxLogWriter.LOG.debug("SmileDesignUI::createUndoCommandCrop() - Dispose");
			}

		});

		m_UndoManager.addCommand(cmd);

		// After this, the next step's undo value is the crop just recorded.
		m_CropOld = new Rectangle(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);
	}

	/**
	 * Stores the caller's rectangle itself, so later crop drags change that object.
	 */
	public void setCrop(Rectangle r) {
		m_Crop = r;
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

	/**
	 * Adopts the view's image size and re-places the eye points before installing the pan hook;
	 * imageControl must not be null.
	 */
	public void setImageControl(ImageControl imageControl) {

		m_ImageControl = imageControl;

		calcEyesPosition();

		m_ImageControl.getPanListener().setMouseEventHandler(new IImageControlMouseListener() {

			@Override
			public boolean mouseEventHandled(Object e) {

				// Returning true hands the event to pan and zoom handling, but only while an image
				// drag is active and the last key event was a press with Ctrl held or the META
				// key.
				if ((m_Attached == ATTACHED.IMAGE_POINT) && (m_LastKey != null)) {

					// Pass the event to the panning and zooming handler if the CTRL or META key is being pressed
					if ( ((m_LastKey.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 || m_LastKey.getKeyCode() == KeyEvent.VK_META)
							&& m_LastKey.getID() == KeyEvent.KEY_PRESSED) {
						return true;
					}
				}

				return false;
			}
		});

		// fit the view to the image
		if (m_ImageControl != null) {
			m_ImageControl.zoomToFit();
		}

	}

	/**
	 * Only stores the size; points, bounds and grid spacing keep their values until
	 * calcEyesPosition runs.
	 */
	public void setImageSize(int w, int h) {

		m_Width = w;
		m_Height = h;

	}

	/**
	 * The middle point is taken as given, not recomputed from the eyes; only the angle is
	 * refreshed.
	 */
	public void setEyesPosition(Point2D left, Point2D middle, Point2D right) {

		LeftEyePosition.setLocation(left);
		MiddlePointPosition.setLocation(middle);
		RightEyePosition.setLocation(right);
		updateAngle();
	}

	/**
	 * Places the eyes a third of the image width apart, centered on the image's middle row, and
	 * recomputes bounds, grid spacing and grid trig; for a 1200 by 900 image eyeWidth is 400 and
	 * PIXEL_STEP 120. m_Angle itself is left unchanged.
	 */
	public void calcEyesPosition() {

		if (m_ImageControl != null) {
			m_Width = m_ImageControl.getImageView().getImageWidth();
			m_Height = m_ImageControl.getImageView().getImageHeight();
		}

		int eyeWidth = m_Width / 3;

		LeftEyePosition.setLocation(m_Width / 2 - eyeWidth / 2, m_Height / 2);
		RightEyePosition.setLocation(m_Width / 2 + eyeWidth / 2, m_Height / 2);

		RxLogWriter.LOG.debug("calcEyesPosition: imageWidth: " + m_Width + " eyeWidth:" + eyeWidth);

		MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

		// Update the bounds

		m_MinX = 0;
		m_MinY = 0;
		m_MaxX = m_Width;
		m_MaxY = m_Height;

		// Calculate the step

		int d = (int) MiddlePointPosition.distance(RightEyePosition) / 2;
		PIXEL_STEP = m_Width / 10;

		// Update parameters of grid

		m_CosA = Math.cos(-m_Angle);
		m_SinA = Math.sin(-m_Angle);
		m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
		m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);
	}

	/**
	 * Derives the tilt from the eye line: getRotationAngle returns atan2(dx, dy) with x first, so
	 * PI/2 is subtracted to make a level line give 0. For eyes (400,450) and (800,850),
	 * atan2(400,400) is PI/4 and m_Angle becomes -PI/4.
	 */
	public void updateAngle() {

		double angle = getRotationAngle(LeftEyePosition, RightEyePosition) - Math.PI / 2;
		m_Angle = angle;

		m_CosA = Math.cos(-m_Angle);
		m_SinA = Math.sin(-m_Angle);
		m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
		m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		Point2D mousePoint = new Point2D.Double(e.getX(), e.getY());
		Point imagePoint = new Point(e.getPoint());

		// No press grabbed anything, or an eye drag was abandoned.
		if (_draggingPoint == null) {
			return;
		}

		// Top edge: y is clamped to the image height and the height shrinks by the move, so the
		// bottom edge stays put; crop y 100 and height 500 with the mouse at y 150 give y 150 and
		// height 450, bottom still 600.
		if (m_Attached == ATTACHED.CROP_TOP) {
			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double y = imagePoint.getY();

			if (y < 0) {
				y = 0;
			}

			if (y >= m_Height) {
				y = m_Height;
			}

			double dy = y - (double) m_Crop.y;

			// decrease the crop's height by dy

			m_Crop.height -= dy;

			m_Crop.y = (int) y;

			m_CropState = CROP.MANUAL_CROP;

			updateComponent();

			return;
		} else if (m_Attached == ATTACHED.CROP_BOTTOM) {

			double dx = mousePoint.getX() - lastMousePoint.getX();
			double dy = mousePoint.getY() - lastMousePoint.getY();

			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double y = imagePoint.getY();

			if (y < 0) {
				y = 0;
			} else if ((y - m_Crop.y) > (m_Height - 2)) {
				y = m_Height - m_Crop.y - 1;
			} else {
				y = y - m_Crop.y;
			}

			m_Crop.height = (int) y;
			m_CropState = CROP.MANUAL_CROP;

			updateComponent();

			return;

		} else if (m_Attached == ATTACHED.CROP_LEFT) {

			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double x = imagePoint.getX();

			if (x < 0) {
				x = 0;
			} else if (x >= m_Width) {
				x = m_Width;
			}

			double dx = x - m_Crop.x;
			m_Crop.x = (int) x;

			// when changing the left line then also update the width
			m_Crop.width -= (int) dx;

			m_CropState = CROP.MANUAL_CROP;
			updateComponent();
			return;

		} else if (m_Attached == ATTACHED.CROP_RIGHT) {

			_draggingPoint.setLocation(mousePoint);
			lastMousePoint.setLocation(mousePoint);

			double x = imagePoint.getX();

			if (x < 0) {
				x = 0;
			} else if ((x - m_Crop.x) > (m_Width - 2)) {
				x = m_Width - m_Crop.x - 1;
			} else {
				x = x - m_Crop.x;
			}

			m_Crop.width = (int) x;
			m_CropState = CROP.MANUAL_CROP;
			updateComponent();
			return;

		} else if (m_Attached == ATTACHED.LEFT_POINT) {

			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2) {

				LeftEyePosition.setLocation(mousePoint);
				updateAngle();
				// The middle point is recomputed after the move; updateAngle reads only the eyes,
				// so this order does not change the angle.
				MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);
				_draggingPoint.setLocation(mousePoint);

			} else {

				mousePoint.setLocation(LeftEyePosition);
				_draggingPoint = null;

			}

		} else if (m_Attached == ATTACHED.RIGHT_POINT) {

			if (mousePoint.distance(MiddlePointPosition) > DOT_SIZE2) {

				RightEyePosition.setLocation(mousePoint);
				updateAngle();
				MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);
				_draggingPoint.setLocation(mousePoint);

			} else {

				mousePoint.setLocation(RightEyePosition);
				_draggingPoint = null;

			}
		} else if (m_Attached == ATTACHED.MIDDLE_POINT) {

			double dx = mousePoint.getX() - MiddlePointPosition.getX();
			double dy = mousePoint.getY() - MiddlePointPosition.getY();

			MiddlePointPosition.setLocation(mousePoint);
			RightEyePosition.setLocation(RightEyePosition.getX() + dx, RightEyePosition.getY() + dy);
			LeftEyePosition.setLocation(LeftEyePosition.getX() + dx, LeftEyePosition.getY() + dy);
			updateAngle();

			_draggingPoint.setLocation(MiddlePointPosition);

		} else if (m_Attached == ATTACHED.IMAGE_POINT) {

			RxLogWriter.LOG.debug("AC: before drag: m_Angle deg: " + Math.toDegrees(m_Angle) + " m_AngleTotal deg: "
					+ Math.toDegrees(m_AngleTotal));

			double angle = -AbstractControlWithPoints.calcAngle2D(lastMousePoint, MiddlePointPosition, mousePoint,
					MiddlePointPosition);

			// If we have rotation then adjust the control points
			if (Math.abs(angle) > 0.0001) {
				calcPointLocationFromMiddle(angle);

				m_Angle += angle;

				updateAngle();
				onRotateImage();
			}
		}

		// Only the point and image branches reach here; the crop branches return early after their
		// own repaint.
		lastMousePoint.setLocation(mousePoint);
		_component.repaint();

	}

	/**
	 * Maps a component point to image pixels by removing the view offset and dividing by the zoom,
	 * truncating to int; offset (100,50), zoom 2 and point (300,250) give (100,100). Needs
	 * m_ImageControl.
	 */
	private Point screenToImage(Point2D pnt) {

		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());

		Point offset = m_ImageControl.getImageView().getOffset();
		double zoomFactor = m_ImageControl.getImageView().getZoomFactor();

		pnt2.x = (int) ((pnt2.x - offset.getX()) / zoomFactor);
		pnt2.y = (int) ((pnt2.y - offset.getY()) / zoomFactor);

		return pnt2;

	}

	private boolean insideImageScreen(int x, int y) {

		return insideImageScreen(new Point2D.Double(x, y));

	}

	/**
	 * Tests the truncated point against 0..m_Width and 0..m_Height, both ends inclusive.
	 */
	private boolean insideImageScreen(Point2D pnt) {

		Point pnt2 = new Point((int) pnt.getX(), (int) pnt.getY());

		RxLogWriter.LOG.debug("insideImageScreen : " + (int) pnt.getX() + "," + (int) pnt.getY() + " imgpnt: "
				+ pnt2.x + "," + pnt2.y);

		if ((pnt2.getX() >= 0 && pnt2.getX() <= m_Width) && (pnt2.getY() >= 0 && pnt.getY() <= m_Height)) {
			RxLogWriter.LOG.debug("insideImageScreen : true");
			return true;
		}

		RxLogWriter.LOG.debug("insideImageScreen : false");

		return false;

	}

	private void updateComponent() {

		if (_component != null) {
			_component.repaint();
		}

	}

	/**
	 * Each edge test below builds that edge's segment from m_Crop and hands it to isPointOnLine;
	 * with no crop they all report false.
	 */
	private boolean onCropLineRight(Point2D mousePnt) {

		if (m_Crop == null) {
			return false;
		}

		if (isPointOnLine(new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y + m_Crop.height), mousePnt)) {
			return true;
		}

		return false;
	}

	private boolean onCropLineLeft(Point2D mousePnt) {

		if (m_Crop == null) {
			return false;
		}

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y),
				new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height), mousePnt)) {
			return true;
		}

		return false;
	}

	private boolean onCropLineBottom(Point2D mousePnt) {

		if (m_Crop == null) {
			return false;
		}

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y + m_Crop.height),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y + m_Crop.height), mousePnt)) {
			return true;
		}

		return false;
	}

	private boolean onCropLineTop(Point2D mousePnt) {

		if (m_Crop == null) {
			return false;
		}

		if (isPointOnLine(new Point2D.Double(m_Crop.x, m_Crop.y),
				new Point2D.Double(m_Crop.x + m_Crop.width, m_Crop.y), mousePnt)) {
			return true;
		}

		return false;
	}

	/**
	 * True when the point lies on any of the four crop edges.
	 */
	private boolean onCropLine(Point2D mousePnt) {

		if (m_Crop == null) {
			return false;
		}

		// top line
		if (onCropLineTop(mousePnt)) {
			return true;
		}

		// bottom line
		if (onCropLineBottom(mousePnt)) {
			return true;
		}

		// left line
		if (onCropLineLeft(mousePnt)) {
			return true;
		}

		// right line
		if (onCropLineRight(mousePnt)) {
			return true;
		}

		return false;
	}

	/**
	 * A point counts as on segment AB when AC + BC exceeds AB by less than DOT_SIZE1 / 10 in
	 * integer division (3 at the default size 30). For A (0,0), B (100,0): C (50,5) gives about
	 * 0.5 and is on the line, C (50,20) gives about 7.7 and is not; with DOT_SIZE1 below 10 the
	 * tolerance is 0 and no point matches.
	 */
	private boolean isPointOnLine(Point2D A, Point2D B, Point2D C) {

		if (A == null || B == null || C == null) {
			return false;
		}

		int dist = DOT_SIZE1 / 10;
		if (A.distance(C) + B.distance(C) - A.distance(B) < dist) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Assigns the point with the smaller x to the left eye; when both x values are equal, both
	 * eyes take pnt2.
	 */
	private void updateLinePoints(Point2D pnt1, Point2D pnt2) {

		Point2D left = (pnt1.getX() < pnt2.getX()) ? pnt1 : pnt2;
		Point2D right = (pnt1.getX() > pnt2.getX()) ? pnt1 : pnt2;

		LeftEyePosition.setLocation(left);
		RightEyePosition.setLocation(right);

		updateAngle();

		MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
				(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

	}

	/**
	 * Arguments go to atan2 as (dx, dy), so the angle is measured from the y axis, not the x axis.
	 */
	double getRotationAngle(Point2D pnt1, Point2D pnt2) {

		double dx = pnt2.getX() - pnt1.getX();
		double dy = pnt2.getY() - pnt1.getY();

		double angle = Math.atan2(dx, dy);

		return angle;
	}

	/**
	 * Sets the resize cursor for a hovered crop edge and repaints on every move so draw can
	 * highlight that edge.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {

		if (lastMousePoint == null) {
			lastMousePoint = new Point2D.Double(e.getX(), e.getY());
		} else {
			lastMousePoint.setLocation(e.getX(), e.getY());
		}

		if (_component != null) {
			if (onCropLineBottom(lastMousePoint) || onCropLineTop(lastMousePoint)) {
				_component.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
			} else if (onCropLineLeft(lastMousePoint) || onCropLineRight(lastMousePoint)) {
				_component.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
			} else {
				_component.setCursor(Cursor.getDefaultCursor());
			}

			_component.repaint();
		}

	}

	@Override
	public void mouseClicked(MouseEvent event) {

		Point2D pnt = new Point2D.Double(event.getX(), event.getY());

		// A right double-click ends alignment; the listener is called later on the event thread
		// with command "done", and the event source is the Runnable.
		if (event.getClickCount() > 1 && SwingUtilities.isRightMouseButton(event)) {
			m_Attached = ATTACHED.NONE;
			RxLogWriter.LOG.debug("Alignment done");

			if (m_Listener != null) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_Listener.actionPerformed(new ActionEvent(this, 1, "done"));
					}
				});
			}

			event.consume();
			return;
		}

		if (SwingUtilities.isLeftMouseButton(event)) {

			// If clicked on middle dot
			if (MiddlePointPosition.distance(pnt) <= DOT_SIZE2) {

				if (event.getClickCount() > 1) {

					updateAngle();
					onRotateImage();

					_draggingPoint = null;
					_component.repaint();

					// Update the image according to the crop region and zoom

					setImageViewToCrop();
				}
			} else {
				// If selecting one of eyes points
				double left = LeftEyePosition.distance(pnt);
				double right = RightEyePosition.distance(pnt);

				// A double-click away from both eye dots applies the pending rotation; execution
				// then continues, so the nearer eye still jumps to the click below.
				if (event.getClickCount() > 1 && LeftEyePosition.distance(pnt) > DOT_SIZE1
						&& RightEyePosition.distance(pnt) > DOT_SIZE1) {

					m_Selected = true;

					updateAngle();
					onRotateImage();

					_draggingPoint = null;
					_component.repaint();

					m_Attached = ATTACHED.NONE;
					event.consume();
				}

				// On any left click outside the middle dot the nearer eye jumps to the click;
				// m_Angle is not updated here, so the next updateAngle picks up the move.
				if (left < right) {
					LeftEyePosition.setLocation(pnt);
				} else {
					RightEyePosition.setLocation(pnt);
				}

				MiddlePointPosition.setLocation((RightEyePosition.getX() + LeftEyePosition.getX()) / 2,
						(RightEyePosition.getY() + LeftEyePosition.getY()) / 2);

				_component.repaint();
				event.consume();

			}

		}

	}

	/**
	 * Gives the view image the working crop just long enough for zoomToFit to frame it, then
	 * restores the previous crop rectangle with crop display off; the crop is enabled before the
	 * zoom and disabled before the restore.
	 */
	private void setImageViewToCrop() {

		if (m_ImageControl != null && m_ImageControl.getImageView() != null
				&& m_ImageControl.getImageView().getViewImage() != null) {

			// Set the same crop region and zoom factor for the currently selected
			// image as will be used on the rotated image

			CDecodedImage cd = m_ImageControl.getImageView().getViewImage();

			int crop_type = ((m_CropState == CROP.AUTO_CROP) ? 1
					: (m_CropState == CROP.MANUAL_CROP) ? 2 : 0);

			// Temporarily set this image's crop to the cropped region
			Rectangle oldCrop = cd.getImageCrop();

			cd.setImageCrop(m_Crop, crop_type);
			cd.setImageCropEnabled(true);
			m_ImageControl.zoomToFit();

			// Restore the original cropping settings for this image
			cd.setImageCropEnabled(false);
			cd.setImageCrop(oldCrop, crop_type);
		}

	}

	/**
	 * Applies m_Angle: adds it to the running total, wraps the total into [-2PI, 2PI], records an
	 * undo step, rotates the marionette to that absolute angle about the middle point, then levels
	 * the eye line and zeroes m_Angle. An auto or absent crop is replaced by an automatic crop for
	 * the new angle.
	 */
	private void onRotateImage() {

		double x = MiddlePointPosition.getX();
		double y = MiddlePointPosition.getY();

		if (_marionette != null && m_Angle != 0) {

			m_AngleTotal += m_Angle;

			// Make sure not to go over 360 degrees by subtracting 2 * Pi
			while (m_AngleTotal > 2 * Math.PI) {
				m_AngleTotal -= Math.PI * 2;
			}

			// Make sure not to go below -360 degrees by adding 2 * Pi
			while (m_AngleTotal < -2 * Math.PI) {
				m_AngleTotal += Math.PI * 2;
			}

			// The undo step is recorded before the m_PREV fields advance, so it carries the values
			// from before the previous rotation as its UNDO.ROT entries.
			createUndoStep(true);

			_marionette.scalableRotate(m_AngleTotal, x, y);

			// Save the rotate parameters
			m_PREV_ROT_ANGLE = m_ROT_ANGLE;
			m_PREV_ROT_X = m_ROT_X;
			m_PREV_ROT_Y = m_ROT_Y;

			m_ROT_ANGLE = m_AngleTotal;
			m_ROT_X = x;
			m_ROT_Y = y;

			// Turning the eyes by the applied angle levels the line: with m_Angle -PI/4 the eye
			// offset (400,400) becomes about (565.7,0).
			rotatePoints(m_Angle);

			m_Angle = 0;

			m_CosA = Math.cos(-m_Angle);
			m_SinA = Math.sin(-m_Angle);
			m_CosA2 = Math.sin(-m_Angle - Math.PI / 2);
			m_SinA2 = Math.cos(-m_Angle - Math.PI / 2);

			// A manual crop stays as the user set it; NO_CROP switches to AUTO_CROP here.
			if ((m_CropState == CROP.AUTO_CROP || m_CropState == CROP.NO_CROP) && m_cdImage != null) {

				// update image crop position automatically
				Rectangle autocrop = ImageTools.rotateAndScaleAutoCrop(m_Width, m_Height, m_AngleTotal, x, y, 1.0);

				m_Crop = autocrop;
				m_CropState = CROP.AUTO_CROP;

				RxLogWriter.LOG.debug("Updating auto crop");
			}

		}

		_component.repaint();
	}

	/**
	 * Writes rotation into image op 14, keeping that op's existing scale or using m_ROT_SCALE when
	 * a new op is created, then flags the image as modified and regenerates it.
	 */
	private void updateRotateAndScaleOp(double ROT_ANGLE, double ROT_X, double ROT_Y) {

		RxLogWriter.LOG.debug("AC::updateRotateAndScaleOp: angle: " + ROT_ANGLE + " " + ROT_X + "," + ROT_Y);

		CImageOp cimageOp = null;
		cimageOp = m_cdImage.getCImage().getCImageOpByCode(14);

		if (cimageOp != null) {
			double SCALE = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
			cimageOp.setRotateAndScale(ROT_ANGLE, ROT_X, ROT_Y, SCALE);

			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();

		} else {

			cimageOp = new CImageOp(14);
			cimageOp.setRotateAndScale(ROT_ANGLE, ROT_X, ROT_Y, m_ROT_SCALE);
			m_cdImage.getCImage().replaceImageOp(cimageOp);

			m_cdImage.setModifiedFlag();
			m_cdImage.regenerateImage();
		}

	}

	/**
	 * Rotates both eyes about the middle point by alpha using the standard 2D rotation; the middle
	 * point does not move.
	 */
	private void rotatePoints(double alpha) {

		double cosa = Math.cos(alpha);
		double sina = Math.sin(alpha);

		Point2D[] points = { LeftEyePosition, RightEyePosition };

		for (Point2D p : points) {

			double lengthl = p.distance(MiddlePointPosition);

			double ox = p.getX() - MiddlePointPosition.getX();
			double oy = p.getY() - MiddlePointPosition.getY();

			double x2 = ox * cosa - oy * sina + MiddlePointPosition.getX();
			double y2 = ox * sina + oy * cosa + MiddlePointPosition.getY();

			p.setLocation(x2, y2);
		}

	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {

		// Right presses grab nothing, so a right double-click can finish alignment without
		// starting a drag.
		if (SwingUtilities.isRightMouseButton(event)) {
			return;
		}

		Point2D pnt = new Point2D.Double(event.getX(), event.getY());

		_draggingPoint = new Point2D.Double(pnt.getX(), pnt.getY());

		if (lastMousePoint == null) {
			lastMousePoint = new Point2D.Double(event.getX(), event.getY());
		} else {
			lastMousePoint.setLocation(event.getX(), event.getY());
		}

		if (event.getClickCount() == 1) {
			_mousePressPoint = new Point2D.Double(pnt.getX(), pnt.getY());
		} else {
			_mousePressPoint = null;
		}

		// Targets are tried in a fixed order: eyes, middle dot, crop top, bottom, left, right,
		// then anywhere inside the image; a dot that overlaps a crop edge therefore wins.
		if (LeftEyePosition.distance(pnt) <= DOT_SIZE1) {
			m_Attached = ATTACHED.LEFT_POINT;

			_draggingPoint.setLocation(LeftEyePosition);
			m_Selected = true;
		} else if (RightEyePosition.distance(pnt) <= DOT_SIZE1) {
			m_Attached = ATTACHED.RIGHT_POINT;

			_draggingPoint.setLocation(RightEyePosition);
			m_Selected = true;
		} else if (MiddlePointPosition.distance(pnt) <= DOT_SIZE2) {
			m_Attached = ATTACHED.MIDDLE_POINT;

			_draggingPoint.setLocation(MiddlePointPosition);
			m_Selected = true;
		} else if (onCropLineTop(pnt)) {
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
		} else if (insideImageScreen(pnt)) {
			m_Attached = ATTACHED.IMAGE_POINT;
			_draggingPoint.setLocation(pnt);
			m_Selected = false;
		} else {
			m_Attached = ATTACHED.NONE;
		}

		// Only presses that grabbed something are consumed; others pass on to later listeners.
		if (m_Attached != ATTACHED.NONE) {
			event.consume();
		}

		_component.repaint();

	}

	/**
	 * Ends any drag; the next drag needs a new press.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {

		_mousePressPoint = null;
		_draggingPoint = null;
		m_Attached = ATTACHED.NONE;
	}

	/**
	 * Draws lines parallel to the center line, stepping PIXEL_STEP / |cos| to the right until past
	 * m_MaxX and then to the left until past m_MinX, then horizontal lines upward and downward
	 * through the eye line's edge points, and finally the red center line. Infinite points, from a
	 * vertical eye line, stop the drawing.
	 */
	public void DrawGrid(Graphics2D g2d, Rectangle rect) {

		float strokeSize = m_Stroke;

		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));

		double pixelStep = PIXEL_STEP;

		double HorizontalStep = Math.abs(pixelStep / m_CosA);
		double VerticalStep = Math.abs(pixelStep / m_CosA);

		Point2D upperPoint = getUpperMiddlePoint();
		Point2D lowerPoint = getLowerMiddlePoint();

		if (Double.isInfinite(upperPoint.getX()) || Double.isInfinite(upperPoint.getY())) {
			return;
		}

		if (Double.isInfinite(lowerPoint.getX()) || Double.isInfinite(lowerPoint.getY())) {
			return;
		}

		int step = 1;

		Point2D upperPointOld = new Point2D.Double(upperPoint.getX(), upperPoint.getY());
		Point2D lowerPointOld = new Point2D.Double(lowerPoint.getX(), lowerPoint.getY());

		while (upperPoint.getX() <= m_MaxX || lowerPoint.getX() <= m_MaxX) {

			upperPoint.setLocation(upperPointOld.getX() + HorizontalStep * step, upperPoint.getY());
			lowerPoint.setLocation(lowerPointOld.getX() + HorizontalStep * step, lowerPoint.getY());
			Line2D ln = new Line2D.Double(upperPoint, lowerPoint);

			g2d.draw(ln);

			step = step + 1;

		}

		upperPoint = getUpperMiddlePoint();
		lowerPoint = getLowerMiddlePoint();

		step = 1;

		upperPointOld = new Point2D.Double(upperPoint.getX(), upperPoint.getY());
		lowerPointOld = new Point2D.Double(lowerPoint.getX(), lowerPoint.getY());

		while ((upperPoint.getX() >= m_MinX || lowerPoint.getX() >= m_MinX)
				&& !Double.isInfinite(upperPoint.getX()) && !Double.isInfinite(upperPoint.getY())
				&& !Double.isInfinite(lowerPoint.getX()) && !Double.isInfinite(lowerPoint.getY())) {
			upperPoint.setLocation(upperPointOld.getX() - HorizontalStep * step, upperPoint.getY());
			lowerPoint.setLocation(lowerPointOld.getX() - HorizontalStep * step, lowerPoint.getY());
			Line2D ln = new Line2D.Double(upperPoint, lowerPoint);
			g2d.draw(ln);
			step = step + 1;
		}

		Point2D leftPoint = getLeftMiddlePoint();
		Point2D rightPoint = getRightMiddlePoint();

		step = 1;

		Point2D leftPointOld = new Point2D.Double(leftPoint.getX(), leftPoint.getY());
		Point2D rightPointOld = new Point2D.Double(rightPoint.getX(), rightPoint.getY());

		while ((leftPoint.getY() >= m_MinY || rightPoint.getY() >= m_MinY) && !Double.isInfinite(leftPoint.getX())
				&& !Double.isInfinite(leftPoint.getY()) && !Double.isInfinite(rightPoint.getX())
				&& !Double.isInfinite(rightPoint.getY())) {

			leftPoint.setLocation(leftPoint.getX(), leftPointOld.getY() - VerticalStep * step);
			rightPoint.setLocation(rightPoint.getX(), rightPointOld.getY() - VerticalStep * step);
			Line2D ln = new Line2D.Double(leftPoint, rightPoint);

			g2d.draw(ln);

			step = step + 1;

		}

		leftPoint = getLeftMiddlePoint();
		rightPoint = getRightMiddlePoint();

		step = 1;

		leftPointOld = new Point2D.Double(leftPoint.getX(), leftPoint.getY());
		rightPointOld = new Point2D.Double(rightPoint.getX(), rightPoint.getY());

		while ((leftPoint.getY() <= m_MaxY || rightPoint.getY() <= m_MaxY) && !Double.isInfinite(leftPoint.getX())
				&& !Double.isInfinite(leftPoint.getY()) && !Double.isInfinite(rightPoint.getX())
				&& !Double.isInfinite(rightPoint.getY())) {

			leftPoint.setLocation(leftPoint.getX(), leftPoint.getY() + VerticalStep * step);
			rightPoint.setLocation(rightPoint.getX(), rightPoint.getY() + VerticalStep * step);

			Line2D ln = new Line2D.Double(leftPoint, rightPoint);

			g2d.draw(ln);

			step = step + 1;

		}

		upperPoint = getUpperMiddlePoint();
		lowerPoint = getLowerMiddlePoint();

		g2d.setColor(Color.RED);
		g2d.setStroke(new BasicStroke(strokeSize * 2.0f));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));

		Line2D ln = new Line2D.Double(upperPoint, lowerPoint);

		g2d.draw(ln);

	}

	/**
	 * Draws a grid turned by the current tilt and centered on the middle point: each i offsets by
	 * i * PIXEL_STEP and draws a long box in each direction, whose long sides form the grid lines.
	 * Level eyes in a 1200 by 900 image give lines at x0 and y0 plus or minus multiples of 120,
	 * each 2400 pixels long.
	 */
	public void DrawGrid2(Graphics2D g2d, Rectangle rect) {

		float strokeSize = m_Stroke;
		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g2d.setColor(Color.GREEN);

		double cosa = m_CosA;
		double sina = m_SinA;

		// Swapped back here: m_CosA2 carries the sine and m_SinA2 the cosine of the perpendicular
		// direction.
		double sina2 = m_CosA2;
		double cosa2 = m_SinA2;

		double x0 = MiddlePointPosition.getX();
		double y0 = MiddlePointPosition.getY();

		double N1 = PIXEL_STEP;
		double N2 = PIXEL_STEP;

		double N21 = Math.max(m_Width, m_Height);
		double N22 = N21;

		RxVector2 pv1 = new RxVector2(x0 + N1 * sina, y0 - N1 * cosa);
		RxVector2 pv2 = new RxVector2(x0 - N1 * sina, y0 + N1 * cosa);

		RxVector2 pw1 = new RxVector2(x0 + N2 * sina2, y0 - N2 * cosa2);
		RxVector2 pw2 = new RxVector2(x0 - N2 * sina2, y0 + N2 * cosa2);

		Point2D m_BoxPoint0;
		Point2D m_BoxPoint1;
		Point2D m_BoxPoint2;
		Point2D m_BoxPoint3;

		Point2D m_Box2Point0;
		Point2D m_Box2Point1;
		Point2D m_Box2Point2;
		Point2D m_Box2Point3;

		int stepCount = (int) (N21 / PIXEL_STEP);

		for (int i = -stepCount; i < stepCount; i++) {

			double N11 = i * PIXEL_STEP;
			double N12 = i * PIXEL_STEP;

			pv1 = new RxVector2(x0 + N11 * sina, y0 - N11 * cosa);
			pv2 = new RxVector2(x0 - N12 * sina, y0 + N12 * cosa);

			pw1 = new RxVector2(x0 + N11 * sina2, y0 - N11 * cosa2);
			pw2 = new RxVector2(x0 - N12 * sina2, y0 + N12 * cosa2);

			m_BoxPoint0 = new Point2D.Double(pv1.x - N21 * sina2, pv1.y + N21 * cosa2);
			m_BoxPoint1 = new Point2D.Double(pv1.x + N22 * sina2, pv1.y - N22 * cosa2);
			m_BoxPoint2 = new Point2D.Double(pv2.x + N22 * sina2, pv2.y - N22 * cosa2);
			m_BoxPoint3 = new Point2D.Double(pv2.x - N21 * sina2, pv2.y + N21 * cosa2);

			g2d.drawLine((int) m_BoxPoint0.getX(), (int) m_BoxPoint0.getY(), (int) m_BoxPoint1.getX(),
					(int) m_BoxPoint1.getY());
			g2d.drawLine((int) m_BoxPoint1.getX(), (int) m_BoxPoint1.getY(), (int) m_BoxPoint2.getX(),
					(int) m_BoxPoint2.getY());
			g2d.drawLine((int) m_BoxPoint2.getX(), (int) m_BoxPoint2.getY(), (int) m_BoxPoint3.getX(),
					(int) m_BoxPoint3.getY());
			g2d.drawLine((int) m_BoxPoint3.getX(), (int) m_BoxPoint3.getY(), (int) m_BoxPoint0.getX(),
					(int) m_BoxPoint0.getY());

			m_Box2Point0 = new Point2D.Double(pw1.x - N21 * sina, pw1.y + N21 * cosa);
			m_Box2Point1 = new Point2D.Double(pw1.x + N22 * sina, pw1.y - N22 * cosa);
			m_Box2Point2 = new Point2D.Double(pw2.x + N22 * sina, pw2.y - N22 * cosa);
			m_Box2Point3 = new Point2D.Double(pw2.x - N21 * sina, pw2.y + N21 * cosa);

			g2d.drawLine((int) m_Box2Point0.getX(), (int) m_Box2Point0.getY(), (int) m_Box2Point1.getX(),
					(int) m_Box2Point1.getY());
			g2d.drawLine((int) m_Box2Point1.getX(), (int) m_Box2Point1.getY(), (int) m_Box2Point2.getX(),
					(int) m_Box2Point2.getY());
			g2d.drawLine((int) m_Box2Point2.getX(), (int) m_Box2Point2.getY(), (int) m_Box2Point3.getX(),
					(int) m_Box2Point3.getY());
			g2d.drawLine((int) m_Box2Point3.getX(), (int) m_Box2Point3.getY(), (int) m_Box2Point0.getX(),
					(int) m_Box2Point0.getY());

		}

		Point2D upperPoint = getUpperMiddlePoint();
		Point2D lowerPoint = getLowerMiddlePoint();

		/* Paint the center line */

		g2d.setColor(Color.RED);
		g2d.setStroke(new BasicStroke(strokeSize * 2.0f));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.8f));

		Line2D ln = new Line2D.Double(upperPoint, lowerPoint);

		g2d.draw(ln);

	}

	/**
	 * Meets the eye line's perpendicular bisector with y = 0: k is the bisector's slope, so x = mx
	 * - my / k. Level eyes make k infinite, and the result is the middle x; a vertical eye line
	 * gives k = 0 and falls back to the middle x.
	 */
	public Point2D getUpperMiddlePoint() {

		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();

		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double k = (x1 - x2) / (y2 - y1);
		double x = 0;
		double y = 0;

		if (k == 0) {
			y = 0;
			x = (x1 + x2) / 2;
		} else {
			y = 0;
			x = ((x1 + x2) - (y1 + y2) / k) / 2;
		}

		return new Point2D.Double(x, y);
	}

	/**
	 * Same bisector met with y = m_Height, giving x = mx + (m_Height - my) / k.
	 */
	public Point2D getLowerMiddlePoint() {

		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();

		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double k = (x1 - x2) / (y2 - y1);
		double x = 0;
		double y = 0;

		if (k == 0) {
			y = m_Height;
			x = (x1 + x2) / 2;
		} else {
			y = m_Height;
			x = ((x1 + x2) + (m_Height * 2 - (y1 + y2)) / k) / 2;
		}

		return new Point2D.Double(x, y);
	}

	/**
	 * Extends the eye line itself to x = 0, with k its slope: y = my - mx * k; a vertical eye line
	 * gives an infinite y, which the DrawGrid loops check for.
	 */
	public Point2D getLeftMiddlePoint() {

		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();

		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double k = (y1 - y2) / (x1 - x2);
		double x = 0;
		double y = 0;

		if (k == 0.0) {
			x = 0;
			y = (y1 + y2) / 2;
		} else {
			x = 0;
			y = ((y1 + y2) - (x1 + x2) * k) / 2;
		}

		return new Point2D.Double(x, y);
	}

	/**
	 * Extends the eye line to x = m_Width: y = my + (m_Width - mx) * k.
	 */
	public Point2D getRightMiddlePoint() {

		double x1 = LeftEyePosition.getX();
		double x2 = RightEyePosition.getX();

		double y1 = LeftEyePosition.getY();
		double y2 = RightEyePosition.getY();

		double k = (y1 - y2) / (x1 - x2);
		double x = 0;
		double y = 0;

		if (k == 0.0) {
			x = m_Width;
			y = (y1 + y2) / 2;
		} else {
			x = m_Width;
			y = ((y1 + y2) + (m_Width * 2 - (x1 + x2)) * k) / 2;
		}

		return new Point2D.Double(x, y);
	}

	/**
	 * Paints the overlay clipped to the image rectangle: grid, eye line, dots, then shading
	 * outside the crop with a white outline and one highlighted edge. Composite and clip are
	 * restored at the end, but stroke, color and antialiasing stay changed on g2d.
	 */
	@Override
	public void draw(Graphics2D g2d, Rectangle rect, double drawScale) {

		Composite old = g2d.getComposite();
		Shape oldClip = g2d.getClip();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Recomputes dot sizes and stroke for this scale before anything is drawn.
		setViewScale(drawScale);

		float strokeSize = m_Stroke;

		// Set the image area as a clip

		Rectangle imagerect = new Rectangle(0, 0, m_Width, m_Height);
		Area clipArea = new Area(imagerect);
		if (oldClip != null) {
			clipArea.intersect(new Area(oldClip));
		}

		g2d.setClip(clipArea);

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2d.setColor(Color.GREEN);

		DrawGrid2(g2d, rect);

		/* Draw Eye line */

		g2d.setStroke(new BasicStroke(strokeSize * 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setColor(Color.BLACK);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.8f));

		Line2D eyeLine = new Line2D.Double(LeftEyePosition, RightEyePosition);
		g2d.draw(eyeLine);

		/* Draw control point bullets fill */

		g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
		g2d.setColor(Color.BLUE);

		g2d.fill(createControlPointShape(LeftEyePosition, DOT_SIZE1));
		g2d.fill(createControlPointShape(RightEyePosition, DOT_SIZE1));

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2d.setColor(Color.GREEN);

		g2d.fill(createControlPointShape(MiddlePointPosition, DOT_SIZE2));

		/* Draw control point bullets border */

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
		g2d.setColor(Color.BLUE);

		g2d.draw(createControlPointShape(LeftEyePosition, DOT_SIZE1));
		g2d.draw(createControlPointShape(RightEyePosition, DOT_SIZE1));

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2d.setColor(Color.GREEN);

		g2d.draw(createControlPointShape(MiddlePointPosition, DOT_SIZE2));

		/* Center dots of the control points */

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2d.setColor(Color.BLACK);

		g2d.fill(createControlPointShape(LeftEyePosition, DOT_SIZE3));
		g2d.fill(createControlPointShape(RightEyePosition, DOT_SIZE3));
		g2d.fill(createControlPointShape(MiddlePointPosition, DOT_SIZE3));

		/**************************************************************************************
		 * Draw the image crop
		 **************************************************************************************/

		if (m_Crop != null) {

			int width = m_Width;
			int height = m_Height;

			// Draw the image crop area

			g2d.setColor(Color.DARK_GRAY);

			// Shade the area outside the crop
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

			// The four bands are above the crop, below it, and left and right of it within the
			// crop rows, so no area is shaded twice.
			g2d.fillRect(0, 0, width, m_Crop.y);
			g2d.fillRect(0, m_Crop.y + m_Crop.height, width, height - m_Crop.y - m_Crop.height);
			g2d.fillRect(0, m_Crop.y, m_Crop.x, m_Crop.height);
			g2d.fillRect(m_Crop.x + m_Crop.width, m_Crop.y, width - m_Crop.x - m_Crop.width, m_Crop.height);

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			g2d.setColor(Color.WHITE);
			g2d.setStroke(new BasicStroke(strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

			g2d.drawRect(m_Crop.x, m_Crop.y, m_Crop.width, m_Crop.height);

			// Highlight the crop edge that is dragged or hovered

			if (m_Attached == ATTACHED.CROP_TOP || onCropLineTop(lastMousePoint)) {

				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

				int y = m_Crop.y;

				// An edge on the image border is moved inward by about the stroke width so the
				// clip does not cut the thick line in half; stroke 1.5 puts a top edge at y 0 at y
				// 2.
				if (y == 0) {
					y = (int) (strokeSize + 0.5);
				}

				// Draw the top line
				g2d.drawLine(m_Crop.x, y, m_Crop.x + m_Crop.width, y);

			} else if (m_Attached == ATTACHED.CROP_BOTTOM || onCropLineBottom(lastMousePoint)) {

				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

				int y = m_Crop.y + m_Crop.height;

				if (y == m_Height) {
					y = m_Height - (int) (strokeSize);
				}

				// Draw the bottom line
				g2d.drawLine(m_Crop.x, y, m_Crop.x + m_Crop.width, y);

			} else if (m_Attached == ATTACHED.CROP_LEFT || onCropLineLeft(lastMousePoint)) {

				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

				int x = m_Crop.x;

				if (x == 0) {
					x = (int) (strokeSize + 0.5);
				}

				// Draw the left line
				g2d.drawLine(x, m_Crop.y - 1, x, m_Crop.y + m_Crop.height + 1);

			} else if (m_Attached == ATTACHED.CROP_RIGHT || onCropLineRight(lastMousePoint)) {

				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				g2d.setColor(Color.BLUE);
				g2d.setStroke(new BasicStroke(strokeSize * 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

				int x = m_Crop.x + m_Crop.width;

				if (x == m_Width) {
					x = m_Width - (int) (strokeSize);
				}

				// Draw the right line
				g2d.drawLine(x, m_Crop.y - 1, x, m_Crop.y + m_Crop.height + 1);
			}

		}

		g2d.setComposite(old);
		g2d.setClip(oldClip);
	}

	/**
	 * Circle of diameter size centered on pnt; the same shape serves for fill, outline and center
	 * dot.
	 */
	public Shape createControlPointShape(Point2D pnt, double size) {

		Shape shape = new Ellipse2D.Double(pnt.getX() - size / 2, pnt.getY() - size / 2, size, size);
		return shape;
	}

	/**
	 * Moves the mouse listeners from the old component, if any, to the new one.
	 */
	@Override
	public void register(Component component) {

		if (_component != null) {
			_component.removeMouseListener(this);
			_component.removeMouseMotionListener(this);
		}

		_component = component;

		if (_component != null) {
			_component.addMouseListener(this);
			_component.addMouseMotionListener(this);
		}

	}

	/**
	 * Teardown: detaches the listeners, commits the crop through enableRotateCrop, removes the key
	 * hook and drops the component; _component must not be null when this is called.
	 */
	@Override
	public void unregister() {

		_component.removeMouseListener(this);
		_component.removeMouseMotionListener(this);

		enableRotateCrop();

		if (m_KED != null) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
		}

		_component = null;
	}

	/**
	 * Never reports a hit.
	 */
	@Override
	public boolean isHitted(Point2D pnt) {
		return false;
	}

	public void scale(double caliber) {

		// A caliber of 0 is ignored, and the previous value is kept.
		if (caliber != 0) {
			m_Caliber = caliber;
			updateScale();
		}

	}

	/**
	 * Only the upper bound is wrapped here; negative angles are stored as given.
	 */
	public void setAngle(double angle) {
		m_AngleTotal = angle;

		// Make sure not to go over 360 degrees by subtracting 2 * Pi
		while (m_AngleTotal > 2 * Math.PI) {
			m_AngleTotal -= Math.PI * 2;
		}
	}

	/**
	 * Moves the middle point to (x,y) and translates both eyes with it, so the tilt does not
	 * change.
	 */
	public void setRotationPoint(double x, double y) {

		Point2D loc = new Point2D.Double(x, y);
		double dx = loc.getX() - MiddlePointPosition.getX();
		double dy = loc.getY() - MiddlePointPosition.getY();

		LeftEyePosition.setLocation(LeftEyePosition.getX() + dx, LeftEyePosition.getY() + dy);
		RightEyePosition.setLocation(RightEyePosition.getX() + dx, RightEyePosition.getY() + dy);
		MiddlePointPosition.setLocation(loc);
	}

	@Override
	public void setViewScale(double viewscale) {

		m_ViewScale = viewscale;

		updateScale();
	}

	/**
	 * m_Width / 900 is integer division: a 2000-pixel image gives 2, one under 900 gives 0, so the
	 * caliber decides. Every dot size and the stroke are rescaled from their defaults with the
	 * view scale.
	 */
	private void updateScale() {

		double scale = Math.max(m_Width / 900, m_Caliber);

		// Scale the drawing dimensions according to the view scale and caliber of the
		// image

		DOT_SIZE1 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE1_DEF, m_ViewScale, scale);
		DOT_SIZE2 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE2_DEF, m_ViewScale, scale);
		DOT_SIZE3 = (int) AbstractControlWithPoints.getViewCalibratedScaleFactor(DOT_SIZE3_DEF, m_ViewScale, scale);
		m_Stroke = (float) AbstractControlWithPoints.getViewCalibratedScaleFactor(STROKE_DEF, m_ViewScale, scale);

	}

	public void setCaliber(double caliber) {

		m_Caliber = caliber;

		updateScale();

	}

	public void preScale() {

		calcEyesPosition();

	}

	/**
	 * Rotates both eyes about the middle point by angle2, the same rotation rotatePoints applies.
	 */
	public void calcPointLocationFromMiddle(double angle2) {
		
		double x = LeftEyePosition.getX() - MiddlePointPosition.getX();
		double y = LeftEyePosition.getY() - MiddlePointPosition.getY();

		double angle = angle2;

		double x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		double y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		LeftEyePosition.setLocation(x1, y1);

		x = RightEyePosition.getX() - MiddlePointPosition.getX();
		y = RightEyePosition.getY() - MiddlePointPosition.getY();

		angle = angle2;

		x1 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePointPosition.getX();
		y1 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePointPosition.getY();
		RightEyePosition.setLocation(x1, y1);

	}

	/**
	 * Panel that draws img at its own center and then the controller overlay at draw scale 2.0;
	 * offsetX and offsetY record where img's top-left corner lands.
	 */
	static class DrawPanel extends JPanel {

		public AlignController ctrl;
		public double ROT_X = 0;
		public double ROT_Y = 0;
		public double ROT_ANGLE = 0;
		public int offsetX = 0;
		public int offsetY = 0;
		public java.awt.image.BufferedImage img;

		private Rectangle m_Crop = new Rectangle();
		private BufferedImage m_rotatedImage;

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;

			AffineTransform oldT = g2d.getTransform();

			// When img is set, the origin moves to the panel center for the image draw below.
			if (img != null) {

				int sx = this.getWidth() / 2;
				int sy = this.getHeight() / 2;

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

				// img is drawn offset by half of m_rotatedImage's size, and the transform is
				// restored before the overlay so the controller draws in panel coordinates.
				g.drawImage(img, -imgx, -imgy, null);

				g2d.setTransform(oldT);

				if (ctrl != null) {
					ctrl.draw((Graphics2D) g, this.getBounds(), 2.0);
				}
			}

		}

		public void paintImage1(Graphics g) {

			if (img != null) {
				int sx = this.getWidth() / 2;
				int sy = this.getHeight() / 2;

				int imgx = img.getWidth() / 2;
				int imgy = img.getHeight() / 2;

				int x = sx - imgx;
				int y = sy - imgy;

				g.drawImage(img, x, y, null);
			}

		}

		/**
		 * Centers m_rotatedImage on the controller's middle point; needs ctrl to be set.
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
	 * Keeps one listener; a second call replaces the first.
	 */
	public void addListener(ActionListener actionListener) {
		m_Listener = actionListener;
	}
}
