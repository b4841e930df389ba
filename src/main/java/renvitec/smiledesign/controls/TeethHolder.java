/*
 * Keeps a row of tooth controls laid along two arms, from RightPoint through MiddlePoint to
 * LeftPoint, and moves, rotates, scales, stretches, selects and repaints them as one unit.
 * CalculateToothControlsLocation spreads the tooth control points over the two arms in proportion
 * to the DISTANCES table. Most geometry changes end by calling it and then clearCache or
 * setModified, so that the dirty flags and the per-position image cache force the next draw to
 * rebuild. Tooth sets come in from the default library, the library UI or another holder through
 * setTeeth, setTeethPoints and the createDefaultList overloads; these save the current arch, lay
 * the new teeth out on a level arch, then restore angle, endpoints and scale. draw paints shape or
 * outline layers, then a square buffer of synthesised teeth that is recoloured on a thread pool
 * and masked by a smile-area template, and annotation boxes last, in the paint order that
 * OrderTeeth derives from _teeth.
 */
package renvitec.smiledesign.controls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import renvitec.smiledesign.TeethSynthesis;
import renvitec.smiledesign.abstracts.AbstractControl;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.interfaces.IControlsHolder;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.ColorSelectionStripe;

import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.math.RxVector2;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;

/**
 * Acts as the IControlsHolder of its teeth: getControls, addControl and removeControl expose the
 * same live _teeth list that layout and drawing index directly.
 */
public class TeethHolder extends AbstractControl implements IControlsHolder {

	/**
	 * Holder kinds stored in m_TeethHolderType through setType; copy and set carry the value over
	 * to other holders.
	 */
	public static final int TYPE_FACEIMAGE = 0;
	public static final int TYPE_INTRAIMAGE = 1;
	/**
	 * Same index as the literal 6 that setTeeth, setTeethPoints, preScale and calcBoxPoints use
	 * for the tooth whose box width or box points act as the reference.
	 */
	public static final int REF_TOOTH_INDEX = 6;

	/**
	 * Relative slot widths for the layout: entries 0 to 7 span RightPoint to MiddlePoint and 8 to
	 * 15 span MiddlePoint to LeftPoint, and each half sums to 40.4, so the arch is symmetric.
	 * Tooth k on the right sits at the centre of slot k+1, which makes entries 0 and 15 end
	 * margins. With a 150 px arm one unit is 150/40.4 ≈ 3.71 px, the outer tooth sits 6.4 units
	 * (≈23.8 px) inside the end point, and tooth 6 sits 4.5 units (≈16.7 px) from the middle.
	 */
	final double[] DISTANCES = { 5.0, 2.8, 2.8, 2.8, 4.0, 7.5, 6.5, 9.0, 9.0,
			6.5, 7.5, 4.0, 2.8, 2.8, 2.8, 5.0 };

	/**
	 * Arch points that define the two arms the teeth are laid on. set and copy replace these
	 * objects with new instances, while most other methods change them in place, so a reference
	 * taken earlier can stop tracking the holder.
	 */
	public Point2D LeftPoint = new Point2D.Double();
	public Point2D RightPoint = new Point2D.Double();
	public Point2D MiddlePoint = new Point2D.Double();
	/**
	 * Handles recomputed by calcRotatePoint: RotationPoint lies below MiddlePoint at 0.4 of the
	 * right arm length and RotationPointTop above it at the full arm length, both turned by
	 * m_AngleTotal.
	 */
	public Point2D RotationPoint = new Point2D.Double();
	public Point2D RotationPointTop = new Point2D.Double();
	/**
	 * Starting location handed to Init2; copy and set carry it over.
	 */
	public Point2D Offset = new Point2D.Double();

	/**
	 * Teeth in layout order. CalculateToothControlsLocation addresses indices 0 to 13 directly,
	 * and the default sets built here give each tooth a position equal to its index, which
	 * GetOppositTooth and getSelectedMirrored rely on when they look up by index.
	 */
	private ArrayList<IControl> _teeth = new ArrayList<IControl>();
	/**
	 * Paint order derived by OrderTeeth, centre pair first and outermost last; drawing walks it
	 * from the end, so the centre teeth are painted last and end up on top.
	 */
	private ArrayList<Tooth> VisualOrderTeeth = new ArrayList<Tooth>();

	/**
	 * Tooth chosen by hit testing or setSelected; drawSimpleShapeStyle paints it after all the
	 * others and drawBoxes adds its phantom.
	 */
	private IControl m_SelectedControl; // Selected tooth
	/**
	 * Created once by Controllers and reused; cleanup drops it.
	 */
	IController _controllers[] = null;
	final int SIZEX = 1;
	final int SIZEY = 1;
	/**
	 * Factors of 1.0 applied to the per-unit step in CalculateToothControlsLocation.
	 */
	private final double SCALE_X = 1.0;
	private final double SCALE_Y = 1.0;

	/**
	 * Set to -1 when isHitted finds nothing.
	 */
	private int m_SelectedControlIndex;
	/**
	 * Percentage for the filled-shape layer: divided by 100 into the alpha passed to
	 * drawFilledShape (40 gives 0.4), and any value above 0 turns that layer on in draw.
	 */
	private int m_Transparency;
	/**
	 * Percentage alpha of the photorealistic layer; 0 skips building and drawing the transparency
	 * buffer and also keeps the smile template away from synthesis.
	 */
	private int m_SimTransparency = 100;
	/**
	 * Colour temperature from 0 to 100 with 50 as neutral; createTextureImages blends toward the
	 * hsbvals2 variant below 50 and toward the hsbvals1 variant above it.
	 */
	private int m_SimTemp = 50;

	/**
	 * Pushed to every tooth by setCaliber and by the rebuild methods; 1.2/7 ≈ 0.171.
	 */
	private double m_Caliber = 1.2 / 7.0;
	private double m_ViewScale = 1.0;
	private double m_InitScale = 1.0;
	private boolean m_ToothEditEnabled = true;
	/**
	 * When on, draw skips the smile-area clip and masking, and synthesis receives no smile
	 * template.
	 */
	private boolean m_AnnotationsOn = false;
	
	/**
	 * Outline of the visible smile: a 0.97 copy clips the shape layer, and its template masks the
	 * photorealistic buffer.
	 */
	private SmileArea m_SmileArea;
	public boolean m_TeethGoldenRatio = false; // Draw golden ratio marks
	/**
	 * Shape style ids: 113 to 117 map to library indices through teethShapeIdToLibrary,
	 * isTeethModified writes 112 when any tooth was edited, and resetTooth takes the library UI's
	 * selected type when the value is 118.
	 */
	private int m_TeethShapeStyle = -1;
	/**
	 * Library style of the current set; resetAllTeeth stores the library UI's selected type plus
	 * 1000 here and treats values of 1000 or more as that kind.
	 */
	private int m_TeethShapeStyleInLibrary = -1;

	/**
	 * Accumulated rotation in radians, added to by rotate(double) and read by calcRotatePoint,
	 * calcBoxPoints and setTeethPoints.
	 */
	public double m_AngleTotal = 0.0;
	protected boolean m_Modified = false;
	private int m_TeethHolderType = TYPE_FACEIMAGE;

	private static final boolean DEBUG = false;
	private static final boolean DEBUG2 = false;

	/**
	 * Corners of the holder box, set by calcBoxPoints. With no rotation, 0 is top-right, 1
	 * top-left, 2 bottom-left and 3 bottom-right. The edge hit tests pair them as top 0-1, left
	 * 1-2, bottom 2-3 and right 3-0.
	 */
	protected Point2D.Double m_BoxPoint0 = new Point2D.Double(0, 0);
	protected Point2D.Double m_BoxPoint1 = new Point2D.Double(0, 0);
	protected Point2D.Double m_BoxPoint2 = new Point2D.Double(0, 0);
	protected Point2D.Double m_BoxPoint3 = new Point2D.Double(0, 0);
	/**
	 * Holder-level stroke, read only by drawTeethHolderBox; the teeth keep their own stroke, which
	 * setStroke writes and getStroke reads back from tooth 0.
	 */
	public float m_Stroke;
	private double m_ScaleDelta = 1.0;
	/**
	 * Product of the scale ratios applied to the arch; preScaleToScale and scaleTeeth multiply it
	 * and setScale overwrites it.
	 */
	private double m_Scale = 1.0;
	/**
	 * m_UUID names the holder and survives tooth-set changes; m_teethUUID names the current tooth
	 * set and gets a fresh value whenever a set is replaced or copied.
	 */
	private UUID m_UUID = UUID.randomUUID();
	private UUID m_teethUUID = UUID.randomUUID();
	private CAnnotation Annotation;

	/**
	 * Bare holder for copy: it skips the shared blur kernel setup and Init2, so it has no teeth
	 * until setTeeth supplies them.
	 */
	public TeethHolder() {
		super(null);
		m_UUID = UUID.randomUUID();
	}

	/**
	 * Makes sure the shared blur operator exists, then lays out 14 placeholder teeth around (600,
	 * 600), visible and selected.
	 */
	public TeethHolder(IControlsHolder controlsHolder) {
		super(controlsHolder);
		// Static lock, so holders built on different threads create the shared kernel only once.
		synchronized (m_BlurKernel7Lock) {
			if (m_BlurKernel7 == null) {
				int s = 7 * 7;
				float matrix[] = new float[s];
				for (int i = 0; i < s; i++) {
					// Every weight is 1/49, so the 7x7 weights add up to 1 and the blur keeps
					// average brightness.
					matrix[i] = (float) (1.0 / 49.0);
				}
				m_BlurKernel7 = new Kernel(7, 7, matrix);
				m_ConvolveOpBlurKernel7 = new ConvolveOp(m_BlurKernel7);
			}
		}

		Init2(new Point2D.Double(600, 600));
		setVisible(true);
		setSelected(true);
	}

	/**
	 * Fills the list with 14 empty teeth on a level arch 150 px to each side of the middle. The
	 * first layout pass only places control points. The second pass finds them already in place,
	 * so it moves each tooth by zero and mainly clears the caches.
	 */
	private void Init2(Point2D point) {
		_teeth.clear();
		LeftPoint.setLocation(-150.0, 0.0);
		MiddlePoint.setLocation(0.0, 0.0);
		RightPoint.setLocation(150.0, 0.0);
		RotationPoint.setLocation(150.0, 80.0);
		Offset.setLocation(point);

		// i runs from 0 to 13, the 14 indices that CalculateToothControlsLocation writes.
		for (int i = 0; i <= 13; i++) {
			Tooth t = new Tooth(this);
			_teeth.add(t);
		}
		CalculateToothControlsLocation(false);
		CalculateToothControlsLocation(true);

	}

	/**
	 * Deep copy. Teeth are copied one by one, arch points get new objects, and display and
	 * synthesis settings are copied field by field. The copy gets its own tooth-set UUID, and its
	 * teeth have no holder, so it shares no tooth objects with this holder.
	 */
	public TeethHolder copy() {
		TeethHolder holder = new TeethHolder();
		// Teeth must be in place first, because setTransparency and setStroke below write into
		// each tooth of the new list.
		holder.setTeeth(copy(getTeeth()));

		holder.LeftPoint = copy(LeftPoint);
		holder.RightPoint = copy(RightPoint);
		holder.MiddlePoint = copy(MiddlePoint);
		holder.Offset = copy(Offset);
		holder.RotationPoint = copy(RotationPoint);
		holder.setTransparency(getTransparency());
		holder.setSimTransparency(getSimTransparency());
		holder.setStroke(getStroke());
		holder.m_Caliber = this.m_Caliber;
		holder.setTeethShapeStyle(m_TeethShapeStyle);
		holder.setTeethShapeLibraryStyle(m_TeethShapeStyleInLibrary);

		holder.m_SimTemp = this.m_SimTemp;
		holder.m_SimTransparency = this.m_SimTransparency;
		holder.m_TeethGoldenRatio = this.m_TeethGoldenRatio;
		holder.m_Transparency = this.m_Transparency;
		holder.m_AngleTotal = this.m_AngleTotal;
		holder.m_InitScale = this.m_InitScale;
		holder.m_TeethGoldenRatio = this.m_TeethGoldenRatio;
		holder.m_ViewScale = this.m_ViewScale;
		holder.m_TeethHolderType = this.m_TeethHolderType;
		holder.m_Scale = this.m_Scale;
		holder.m_ScaleDelta = this.m_ScaleDelta;

		holder.m_startDistance = this.m_startDistance;
		holder.m_BackTeethShadowSliderValue = this.m_BackTeethShadowSliderValue;
		holder.m_BrightnessSliderValue = this.m_BrightnessSliderValue;
		holder.m_HighlightsSliderValue = this.m_HighlightsSliderValue;
		holder.m_UpperLIpShadowSliderValue = this.m_UpperLIpShadowSliderValue;

		// Marks the copy modified and invalidates its buffers; setSmileArea below then builds its
		// smile template.
		holder.setModified();
		if (m_SmileArea != null) {
			holder.setSmileArea(copy(m_SmileArea));
		}

		holder.setTeethUUID(UUID.randomUUID());
		holder.setType(this.m_TeethHolderType);
		// Detaches the copied teeth; setTeeth(TeethHolder) attaches its own copies when a holder
		// adopts this set.
		for (IControl ctrl : holder.getTeeth()) {
			ctrl.setControlsHolder(null);
		}
		holder.setUndoEnabled(m_UndoEnabled);
		// Box corners are derived from the copied arch and angle.
		holder.calcBoxPoints();

		return holder;
	}

	public void setTeethUUID(UUID uuid) {
		m_teethUUID = uuid;
	}

	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed string.
	 */
	public void setTeethUUID(String uuid) {
		m_teethUUID = UUID.fromString(uuid);
	}

	public UUID getTeethUUID() {
		return m_teethUUID;
	}

	public void setUUID(String uuid) {
		m_UUID = UUID.fromString(uuid);
	}

	/**
	 * Unlike setTeethUUID(UUID), a null argument is ignored here and the old id stays.
	 */
	public void setUUID(UUID uuid) {
		if (uuid != null) {
			m_UUID = uuid;
		}
	}

	public UUID getUUID() {
		return m_UUID;

	}

	/**
	 * Central invalidation after any change. It sets both modified flags, marks every buffer
	 * dirty, empties the per-tooth photo cache and drops the smile template, which draw recreates
	 * on demand.
	 */
	public void setModified() {
		m_Modified = true;
		setUserModified(true);

		clearTeethSimulationBuffer();
		clearSmileAreaBuffer();
		m_SmileAreaTemplate = null;
	}

	/**
	 * Also clears each tooth's flag; otherwise isModified would pull the flag straight back from
	 * the teeth.
	 */
	public void clearModified() {
		m_Modified = false;
		for (IControl c : _teeth) {
			((Tooth) c).clearModified();
		}
	}

	/**
	 * Falls back to the teeth when the holder flag is off; once true, it stays true until
	 * clearModified.
	 */
	public boolean isModified() {
		if (!m_Modified) {
			m_Modified = isTeethModified();
		}
		return m_Modified;
	}

	/**
	 * Querying has side effects: on the first edited tooth it sets the holder flag and stores
	 * style 112, which teethShapeIdToLibrary maps to library index 0.
	 */
	public boolean isTeethModified() {
		for (IControl c : _teeth) {
			if (((Tooth) c).isModified()) {
				m_Modified = true;
				m_TeethShapeStyle = 112;
				return true;
			}
		}
		return false;

	}

	/**
	 * Takes over another holder's state while keeping this holder's tooth objects, copying points,
	 * offsets, location, control point and colours tooth by tooth. th must have at least as many
	 * teeth as this holder, otherwise get(i) throws.
	 */
	public void set(TeethHolder th) {
		if (th == null)
			return;

		for (int i = 0; i < _teeth.size(); i++) {
			Tooth t = (Tooth) _teeth.get(i);
			Tooth thOther = (Tooth) th.getTeeth().get(i);

			// Copied so that the two holders never share point arrays.
			t.setPoints(AbstractControlWithPoints.copy(thOther.Points));
			t.setOffsetX(thOther.getOffsetX());
			t.setOffsetY(thOther.getOffsetY());
			t.setLocation(thOther.getLocation());
			t.ControlPoint.setLocation(thOther.ControlPoint);
			// New Color objects are built from the RGB values.
			t.m_Color = new Color(thOther.m_Color.getRGB());
			t.m_OutlineColor = new Color(thOther.m_OutlineColor.getRGB());
		}
		// These replace the point objects rather than moving them.
		LeftPoint = copy(th.LeftPoint);
		RightPoint = copy(th.RightPoint);
		MiddlePoint = copy(th.MiddlePoint);
		Offset = copy(th.Offset);
		RotationPoint = copy(th.RotationPoint);
		m_Caliber = th.getCaliber();
		m_InitScale = th.m_InitScale;
		m_AnnotationsOn = th.m_AnnotationsOn;
		m_AngleTotal = th.m_AngleTotal;
		m_bShowBoxes = th.m_bShowBoxes;
		m_bShowEmptyBoxes = th.m_bShowEmptyBoxes;
		m_bShowOutlines = th.m_bShowOutlines;
		m_Scale = th.getScale();
		m_TeethHolderType = th.m_TeethHolderType;
		setTransparency(th.getTransparency());
		setSimTransparency(th.getSimTransparency());
		setStroke(th.getStroke());
		setTeethShapeStyle(th.getTeethShapeId());
		setTeethShapeLibraryStyle(th.getTeethShapeLibraryStyle());

		// Invalidates the cached images; the paint order is emptied below, and the draw paths that
		// find it empty rebuild it.
		clearCache();
		updateTeethTextMode();
		setModified();
		VisualOrderTeeth.clear();
		// A new id marks that the tooth set changed.
		m_teethUUID = UUID.randomUUID();
	}

	/**
	 * Replaces the teeth with copies of th's teeth but keeps this holder's arch, then resizes the
	 * new set so its reference tooth keeps the old width. Steps: detach and clean the old teeth,
	 * adopt the copies, borrow th's arch points for rescaling, restore the saved endpoints and
	 * middle, then reorder.
	 */
	public void setTeeth(TeethHolder th) {
		if (th == null)
			return;


		// The controller is dropped before the teeth change, so the new teeth receive a null
		// controller below.
		if (m_Controller != null) {
			m_Controller.unregister();
			m_Controller = null;
		}

		// Width of the reference tooth at index 6 before replacement; 8 is used when there are
		// fewer than 7 teeth.
		double defaultWidth = 8;
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			defaultWidth = t.getBoxWidth();
		}

		double currentScale = 1.0;
		if (_teeth != null && !_teeth.isEmpty()) {
			Tooth t = (Tooth) _teeth.get(0);
			currentScale = t.getScale();
		}

		// Unregisters the controller of each old tooth's holder and cleans the tooth before the
		// list is emptied.
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			IControlsHolder tc = t.getControlsHolder();
			TeethHolder th2 = (TeethHolder) tc;
			if (th != null && th2 != null) {
				TeethHolderController thc = (TeethHolderController) th2
						.getContoller();
				if (thc != null) {
					thc.unregister();
				}
			}
			t.cleanup();
		}

		_teeth.clear();
		// Copies, so th keeps its own teeth.
		_teeth.addAll(copy(th.getTeeth()));

		for (IControl c : _teeth) {
			if (c != null) {
				c.setControlsHolder(this);
				c.setContoller(m_Controller);
			}
		}

		// Saved so the arch can be put back after th's points are borrowed for rescaling.
		Point2D currentLeftPoint = new Point2D.Double(LeftPoint.getX(),
				LeftPoint.getY());
		Point2D currentRightPoint = new Point2D.Double(RightPoint.getX(),
				RightPoint.getY());

		Point2D currentMiddlePoint = new Point2D.Double(MiddlePoint.getX(),
				MiddlePoint.getY());
		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());
		m_InitScale = th.m_InitScale;
		m_AngleTotal = th.m_AngleTotal;
		m_Scale = th.getScale();

		// Borrows th's arch so that preScaleToScale lengthens the arms that match the new teeth.
		LeftPoint.setLocation(th.LeftPoint.getX(), th.LeftPoint.getY());
		RightPoint.setLocation(th.RightPoint.getX(), th.RightPoint.getY());
		MiddlePoint.setLocation(th.MiddlePoint.getX(), th.MiddlePoint.getY());

		// Rescales so the new tooth 6 matches the old width: an old width of 12 and a new one of 8
		// give 1.5. preScaleToScale also stores this factor as the initial scale.
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			double caliber = t.getCaliber();
			double tw = t.getBoxWidth();
			double scale = defaultWidth / tw;
			preScaleToScale(scale);
		}

		// New teeth take this holder's caliber, not th's.
		for (IControl c : _teeth) {
			if (c != null) {
				Tooth t = (Tooth) c;
				if (t != null) {
					t.setCaliber(m_Caliber);
				}
			}
		}

		// Endpoints are restored before setLocation, so its shift from th's middle to the saved
		// middle applies to them as well; it also re-lays the teeth with moving.
		LeftPoint.setLocation(currentLeftPoint.getX(), currentLeftPoint.getY());
		RightPoint.setLocation(currentRightPoint.getX(),
				currentRightPoint.getY());
		setLocation(currentMiddlePoint);

		setTeethShapeStyle(th.getTeethShapeId());
		setTeethShapeLibraryStyle(th.getTeethShapeLibraryStyle());
		clearCache();
		updateTeethTextMode();
		setModified();
		VisualOrderTeeth.clear();
		// Rebuilds the paint order for the new objects, because the old order still held the
		// discarded teeth.
		OrderTeeth();

		clearTransparencyBuffer();
	}

	/**
	 * Searches by position, not by index; returns the first match or null, and skips null entries.
	 */
	public Tooth getToothWithPosition(ArrayList<IControl> teeth, int pos) {
		for (IControl c : teeth) {
			if (c != null && ((Tooth) c).getPosition() == pos) {
				return (Tooth) c;
			}
		}
		return null;
	}

	/**
	 * Reshapes this holder's teeth to another set's outlines fitted to this arch, keeping the
	 * tooth objects. The other holder is copied, moved to this middle, turned by this angle, given
	 * this arch's endpoints and scaled by the ratio of arm lengths, so its teeth match before
	 * their points are taken.
	 */
	public void setTeethPoints(TeethHolder otherTh) {
		if (otherTh == null) {
			RxLogWriter.LOG.debug("TH:setTeethPoints(th) - null");
			return;
		}

		// Align teeth type holder
		otherTh = otherTh.copy();

		otherTh.setLocation(MiddlePoint);
		otherTh.rotate(this.m_AngleTotal);
		// Arm length before the endpoints are replaced: 150 here and 120 afterwards give newScale2
		// = 0.8.
		double oldLength = otherTh.MiddlePoint.distance(otherTh.RightPoint);
		otherTh.LeftPoint.setLocation(LeftPoint.getX(), LeftPoint.getY());
		otherTh.MiddlePoint.setLocation(MiddlePoint.getX(), MiddlePoint.getY());
		otherTh.RightPoint.setLocation(RightPoint.getX(), RightPoint.getY());
		double newLength = otherTh.MiddlePoint.distance(otherTh.RightPoint);
		double newScale2 = newLength / oldLength;
		otherTh.scaleTeeth(newScale2);
		otherTh.setScale(newScale2, true);
		otherTh.setInitialScale(newScale2);

		if (m_Controller != null) {
			m_Controller.unregister();
			m_Controller = null;
		}

		double defaultWidth = 8;
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			defaultWidth = t.getBoxWidth();
		}

		double currentScale = 1.0;
		if (_teeth != null && !_teeth.isEmpty()) {
			Tooth t = (Tooth) _teeth.get(0);
			currentScale = t.getScale();
		}

		// Indexed together with _teeth below, so otherTh needs at least as many teeth.
		ArrayList<IControl> libTeeth = otherTh.getTeeth();

		for (int i = 0; i < _teeth.size(); i++) {
			Tooth t = (Tooth) _teeth.get(i);
			Tooth t2 = (Tooth) libTeeth.get(i);
			double scale1 = t.getScale();
			double scale2 = t2.getScale();

			int len = t2.Points.length;
			Point2D points[] = new Point2D[len];
			for (int j = 0; j < len; j++) {
				// Points are divided by the source tooth's scale and multiplied by this tooth's: x
				// = 20 at scale 2, moved into a tooth at scale 1.5, becomes 15.
				double x = t2.Points[j].getX() / scale2 * scale1;
				double y = t2.Points[j].getY() / scale2 * scale1;
				points[j] = new Point2D.Double(x, y);
			}

			// The offset is folded into the location, and setLocationOnly places the tooth there.
			double lx = t2.getLocation().getX();
			lx += t2.getOffsetX();

			double ly = t2.getLocation().getY();
			ly += t2.getOffsetY();

			t.setPoints(points);
			t.setLocationOnly(lx, ly);
			t.updatePoints();
		}
		// Places control points only; the teeth were already placed from the source locations.
		CalculateToothControlsLocation(false);

		// Same reference-width rescale as in setTeeth.
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			double caliber = t.getCaliber();
			double tw = t.getBoxWidth();
			double scale = defaultWidth / tw;
			preScaleToScale(scale);
		}

		for (IControl c : _teeth) {
			if (c != null) {
				Tooth t = (Tooth) c;
				if (t != null) {
					t.setCaliber(m_Caliber);
				}
			}
		}
		setTeethShapeStyle(otherTh.getTeethShapeId());
		setTeethShapeLibraryStyle(otherTh.getTeethShapeLibraryStyle());

		clearCache();
		updateTeethTextMode();
		setModified();
		VisualOrderTeeth.clear();
		OrderTeeth();
		// The set now differs from both inputs, so it gets a new id.
		m_teethUUID = UUID.randomUUID();

		clearTransparencyBuffer();

	}

	/**
	 * Writes each tooth's stroke; getStroke reads it back from tooth 0.
	 */
	private void setStroke(float stroke) {
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			t.m_Stroke = stroke;
		}
		clearTransparencyBuffer();
	}

	/**
	 * Deep copy through Tooth.copy; every entry must be a non-null Tooth, or the cast or the call
	 * fails.
	 */
	public ArrayList<IControl> copy(ArrayList<IControl> list) {
		ArrayList<IControl> listCopy = new ArrayList<IControl>();
		for (IControl c : list) {
			Tooth t = (Tooth) c;
			Tooth t2 = t.copy();
			listCopy.add(t2);
		}
		return listCopy;
	}

	/**
	 * Adopts the given list itself, not a copy, so later changes by the caller show up here;
	 * holder links and paint order are not updated.
	 */
	public void setTeeth(ArrayList<IControl> teeth) {
		_teeth = teeth;

		updateTeethTextMode();
		setModified();
		clearTransparencyBuffer();
	}

	public ArrayList<IControl> getTeeth() {
		return _teeth;
	}

	/**
	 * Looks up by position; returns null when no tooth has that position or the list is null.
	 */
	public Tooth getTooth(int position) {
		if (_teeth != null) {
			for (IControl c : _teeth) {
				Tooth tooth = (Tooth) c;
				if (tooth != null && tooth.getPosition() == position) {
					return tooth;
				}
			}
		}
		return null;
	}

	/**
	 * Typed snapshot: a new list holding only the Tooth entries.
	 */
	public ArrayList<Tooth> getToothSet() {
		ArrayList<Tooth> list = new ArrayList<Tooth>();
		for (IControl c : _teeth) {
			if (c instanceof Tooth) {
				list.add((Tooth) c);
			}
		}
		return list;
	}

	/**
	 * Rebuilds the set from TeethLibraryDefault with every tooth placed at the middle, position
	 * and z-order equal to its index, and positions 3 to 10 visible. Teeth move only in the second
	 * layout pass, by the step from the ±50 arch raised 20 px to the ±100 level arch. The last
	 * pass puts the control points on the ±150 arch without moving the teeth.
	 */
	public void createDefaultList() {

		_teeth.clear();
		m_Cache.clear();

		TeethHolder th = this;
		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());
		th.RightPoint.setLocation(th.MiddlePoint.getX() - 150.0,
				th.MiddlePoint.getY());
		th.LeftPoint.setLocation(th.MiddlePoint.getX() + 150.0,
				th.MiddlePoint.getY());

		ArrayList<Tooth> teeth = new TeethLibraryDefault().getDefaultTeethSet();

		int indx = 0;
		for (Tooth t : teeth) {
			t.updatePoints();
			t.setLocation(new Point2D.Double(middlePoint.getX(), middlePoint
					.getY()));
			t.setPosition(indx);
			t.setControlsHolder(this);
			t.setZOrder(indx);

			// 8 of 14 teeth start visible: indices 3 to 10.
			if (indx < 3 || indx > 10) {
				t.setVisible(false);
			} else {
				t.setVisible(true);
			}

			indx++;
			_teeth.add(t);
		}

		LeftPoint.setLocation(MiddlePoint.getX() - 50.0,
				MiddlePoint.getY() - 20.0);
		RightPoint
				.setLocation(MiddlePoint.getX() + 50.0, MiddlePoint.getY() - 20.0);
		CalculateToothControlsLocation(false);

		LeftPoint.setLocation(MiddlePoint.getX() - 100.0, MiddlePoint.getY());
		RightPoint
				.setLocation(MiddlePoint.getX() + 100.0, MiddlePoint.getY());
		CalculateToothControlsLocation(true);
		OrderTeeth();

		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		CalculateToothControlsLocation(false);
		updateTeethTextMode();
		setModified();
		UUID m_teethUUID = this.m_teethUUID;
		// Fresh id for the rebuilt set.
		this.m_teethUUID = UUID.randomUUID();
	}

	/**
	 * Replaces the set with the default library set for shapeType, or with the library UI's
	 * selected set if that list is empty, keeping shades by index, endpoints and scale. The new
	 * teeth are laid out on a level ±150 arch at the current middle and turned by the saved angle
	 * through the controller when there is one. They are then stretched back onto the saved
	 * endpoints and rescaled to the old width of tooth 6.
	 */
	public void createDefaultList(int shapeType) {

		// Edit mode is turned off before the teeth it may refer to are cleaned up.
		if (m_Controller != null) {
			TeethHolderController thc = (TeethHolderController) m_Controller;
			thc.setToothEditModeOff();
		}

		double currentScale = 1.0;
		if (_teeth != null && !_teeth.isEmpty()) {
			Tooth t = (Tooth) _teeth.get(0);
			currentScale = t.getScale();
		}

		clearAllStates();
		// Captured before cleanup: the old width of tooth 6, used at the end to size the new set.
		double defaultWidth = 8;
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			defaultWidth = t.getBoxWidth();
		}

		double[] teethScales = new double[_teeth.size()];
		// Shades are saved by index and put back at 723, so a shape change keeps the colours.
		ColorSelectionStripe.ColorItem[] teethShades = new ColorSelectionStripe.ColorItem[_teeth.size()];

		for (int i = 0; i < _teeth.size(); i++) {
			Tooth t = (Tooth) _teeth.get(i);
			teethScales[i] = t.getScale();
			if (t.getShade() != null) {
				teethShades[i] = new ColorSelectionStripe.ColorItem(t.getShade(), t.getShadeName());
			}

			t.cleanup();
		}

		_teeth.clear();
		m_Cache.clear();

		m_SelectedControl = null;
		// The angle is reset first, then taken from the controller when there is one, and applied
		// again after the rebuild.
		m_AngleTotal = 0.0;

		TeethHolder th = this;
		if (th != null && m_Controller != null) {
			TeethHolderController thc = (TeethHolderController) m_Controller;
			m_AngleTotal = thc.getAngleTotal();
		}

		Point2D currentLeftPoint = new Point2D.Double(LeftPoint.getX(),
				LeftPoint.getY());
		Point2D currentRightPoint = new Point2D.Double(RightPoint.getX(),
				RightPoint.getY());

		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());

		// Library coordinates are relative to an unrotated middle, so the set is laid out on a
		// level arch first.
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());

		boolean bStandardLibraryTeeth = true;
		ArrayList<Tooth> teeth = new TeethLibraryDefault()
				.getDefaultTeethSetOld(shapeType);

		UUID m_teethUUID = this.m_teethUUID;
		setTeethUUID(UUID.randomUUID());

		setTeethShapeLibraryStyle(shapeType);

		// If the default list is empty, copies the library UI's selected set with its offsets
		// subtracted from the points, and adopts that set's id and shape.
		if (teeth.isEmpty()) {
			RxLogWriter.LOG.debug("not a default teeth set, use user library");
			bStandardLibraryTeeth = false;

			TeethHolder uth = TeethLibraryUI.getInstance().getSelectedItem();
			if (uth != null) {
				for (Tooth t : uth.getToothSet()) {
					Tooth t2 = t.copy();
					t2.movePoints(-t2.getOffsetX(), -t2.getOffsetY());
					teeth.add(t2);
				}
				setTeethUUID(uth.getTeethUUID());
				setTeethShapeLibraryStyle(uth.getTeethShapeId());

			}
		}

		int indx = 0;
		for (Tooth t : teeth) {
			t.updatePoints();

			// Library locations and offsets are relative; adding them to the middle gives absolute
			// positions. Offsets are zeroed below so they are not applied twice.
			double x = middlePoint.getX();
			double y = middlePoint.getY();

			x += t.getOffsetX();
			y += t.getOffsetY();

			x += t.getLocation().getX();
			y += t.getLocation().getY();

			t.setLocation(new Point2D.Double(x, y));
			// The control point is relative too and becomes absolute here.
			t.ControlPoint.setLocation(
					(middlePoint.getX() + t.ControlPoint.getX()),
					(middlePoint.getY() + t.ControlPoint.getY()));
			t.setPosition(indx);
			t.setControlsHolder(this);
			t.setZOrder(indx);
			t.setCaliber(m_Caliber);

			t.setOffsetX(0);
			t.setOffsetY(0);


			// Only indices that existed in the old set get a saved shade.
			if (indx < teethShades.length) {
					ColorSelectionStripe.ColorItem ttc = teethShades[indx];
					if (ttc != null) {
						t.setShade(new Color(ttc.color.getRGB()));
						t.setShadeName(ttc.title);
					}
			}
			if (indx < 3 || indx > 10) {
					t.setVisible(false);
				} else {
					t.setVisible(true);
				}

			indx++;
			_teeth.add(t);

		}

		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		// Places control points only; the teeth already stand at their absolute positions.
		CalculateToothControlsLocation(false);

		OrderTeeth();
		// The middle is the same, so there is no shift; the call re-runs the layout with moving
		// and updates the rotation handles and the box.
		setLocation(middlePoint);

		// The total is zeroed before rotating through the controller, so the stored total ends as
		// da rather than twice that; da is the angle read at 657.
		if (th != null && m_Controller != null) {
			TeethHolderController thc = (TeethHolderController) m_Controller;
			double da = thc.getAngleTotal();
			da = m_AngleTotal;

			th.setAngleTotal(0.0);
			thc.rotate(da);
			th.setAngleTotal(da);
		}

		// The saved endpoints come back; scaleTeeth re-lays the teeth on them before scaling each
		// tooth.
		LeftPoint.setLocation(currentLeftPoint);
		RightPoint.setLocation(currentRightPoint);
		// scaleTeeth multiplies m_Scale by s, and setScale puts it back to s: with s = 1.2 the
		// teeth grow by 1.2 and m_Scale stays 1.2, not 1.44.
		double s = getScale();
		scaleTeeth(s);
		setScale(s);

		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			double caliber = t.getCaliber();
			double tw = t.getBoxWidth();
			double scale = defaultWidth / tw;
			preScaleToScale(scale);
		}

		updateTeethTextMode();
		setModified();
	}

	/**
	 * Restores every tooth's outline from the library entry at its position but keeps the tooth
	 * objects, so selection and controller links survive. A style of 1000 or more, or a library id
	 * above 4, means the library UI's selected set; otherwise the default set of that id is used.
	 * The holder then returns to a level ±150 arch with angle 0 and initial scale 1.
	 */
	public void resetAllTeeth() {

		int shapeType = getTeethShapeLibraryId();
		if (getTeethShapeLibraryStyle() >= 1000) {
			shapeType = getTeethShapeLibraryStyle();
		}

		clearAllStates();
		m_Cache.clear();

		m_SelectedControl = null;

		TeethHolder th = this;

Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
		th.MiddlePoint.getY());
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		ArrayList<Tooth> teeth = new ArrayList<Tooth>();
		
		// Standard library ids run from 0 to 4 (see teethShapeIdToLibrary), so anything larger
		// goes to the library UI.
		if (shapeType > 4) {
			TeethLibraryUI lib = TeethLibraryUI.getInstance();
			if (lib != null && lib.getSelectedItem() != null) {
				TeethHolder sel = lib.getSelectedItem();
				if (th == null || th.getTeeth().isEmpty()) {
					RxLogWriter.LOG.debug("createTeethFromLibrary() - no teeth found in library");
				}
				if (sel.getTeeth() != null) {
					for (IControl c : sel.getTeeth()) {
						Tooth t = ((Tooth) c).copy();
						teeth.add(t);
					}

				}

 				// Records the library UI type with 1000 added, the range tested at 779.
 				setTeethShapeLibraryStyle(lib.getSelectedTeethType()
						+ 1000);

			}
		}

		// Falls back to the default set when the library UI gave nothing.
		if (teeth.isEmpty()) {
			teeth = new TeethLibraryDefault().getDefaultTeethSetOld(shapeType);
		}

		if (teeth.isEmpty()) {
			RxLogWriter.LOG.debug("library is empty");
		}


		// indx counts only restored teeth and drives the 3-to-10 visibility rule, so a skipped
		// tooth shifts the rule for the teeth after it.
		int indx = 0;
		for (IControl c : _teeth) {
			Tooth selectedTooth = (Tooth) c;
			// Null entries and positions outside the library size are left untouched.
			if (selectedTooth == null) {
			} else if (selectedTooth.getPosition() < 0
					|| selectedTooth.getPosition() > teeth.size() - 1) {
				RxLogWriter.LOG.debug("Skipping Tooth, not found from library idx "
						+ indx + "teethlibrary size:" + teeth.size() + ": " + selectedTooth.toStringShort());
			}
			else {

				Tooth libraryTooth = teeth
						.get(selectedTooth.getPosition());

				if (libraryTooth != null) {
					// Copied so that the relocation below does not change the library set.
					libraryTooth = libraryTooth.copy();
					double x = middlePoint.getX();
					double y = middlePoint.getY();

					x += libraryTooth.getOffsetX();
					y += libraryTooth.getOffsetY();

					x += libraryTooth.getLocation().getX();
					y += libraryTooth.getLocation().getY();

					libraryTooth.setLocation(new Point2D.Double(x, y));

					libraryTooth.ControlPoint.setLocation(
							(middlePoint.getX() + libraryTooth.ControlPoint
									.getX()),
							(middlePoint.getY() + libraryTooth.ControlPoint
									.getY()));

					selectedTooth.setPoints(AbstractControl
							.copy(libraryTooth.getPoints()));
					selectedTooth.setAngle(0.0);
					selectedTooth.setAngleTotal(libraryTooth.getAngleTotal());

					// The tooth is scaled by the ratio of its own scale to the library tooth's,
					// then setScale puts back the value read first: 1.5 against a library 1.0
					// scales by 1.5 and leaves the scale at 1.5.
					double selectedToothScale = selectedTooth.getScale();

					double scaleRatio = selectedTooth.getScale()
							/ libraryTooth.getScale();

					selectedTooth.scale(scaleRatio);

					selectedTooth.setScale(selectedToothScale);

					selectedTooth.ControlPoint.setLocation(
							libraryTooth.ControlPoint.getX(),
							libraryTooth.ControlPoint.getY());
					selectedTooth.m_Color = libraryTooth.m_Color;

					// Offsets are cleared because the library offset was folded into the location
					// above.
					selectedTooth.setOffsetX(0);
					selectedTooth.setOffsetY(0);
					selectedTooth.setLocation(libraryTooth.getLocation()
							.getX(), libraryTooth.getLocation().getY());

					selectedTooth.updatePoints();

					if (indx < 3 || indx > 10) {
						selectedTooth.setVisible(false);
					} else {
						selectedTooth.setVisible(true);
					}

					indx++;
				}
			}
		}
		// Rotation is discarded: the teeth took the library's angle and the arch goes back to
		// level.
		m_AngleTotal = 0.0;
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		CalculateToothControlsLocation(false);
		m_InitScale = 1.0;
		OrderTeeth();
		updateTeethTextMode();
		setModified();
		setInitialScale(1.0);
		CalculateToothControlsLocation(true);
		RxLogWriter.LOG.debug("reset all teeth done");
	}

	/**
	 * Returns the holder to a level, unscaled layout. It turns back the holder rotation and each
	 * tooth's own accumulated angle, shrinks the arms and teeth by 1/scale, then resets to a ±150
	 * arch with scale and initial scale 1.
	 */
	public void setDefaultPosition() {
		int shapeType = getTeethShapeId();

		clearAllStates();
		m_Cache.clear();

		m_SelectedControl = null;

		TeethHolder th = this;

		// rotate adds -m_AngleTotal to the total, bringing it to 0.
		rotate(-m_AngleTotal);

		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.rotate(-t.getAngleTotal());
			}

		}


		// Undoes the accumulated scale: 1.25 gives 0.8.
		double newScale = 1.0 / th.getScale();

		double oldLength = MiddlePoint.distance(RightPoint);
		scaleLine(MiddlePoint, RightPoint, newScale);
		scaleLine(MiddlePoint, LeftPoint, newScale);
		scaleTeeth(newScale);
		double newLength = MiddlePoint.distance(RightPoint);

		// These locals shadow the fields. scaleTeeth has already set m_Scale, and setScale(1.0,
		// true) below overrides this interim value and pushes 1.0 to every tooth.
		double m_ScaleDelta = newLength / oldLength;
		double m_Scale = getScale() * m_ScaleDelta;
		setScale(m_Scale);


		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		m_AngleTotal = 0.0;

		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		CalculateToothControlsLocation(true);
		OrderTeeth();

		updateTeethTextMode();
		setModified();
		setScale(1.0, true);
		setInitialScale(1.0);

	}

	/**
	 * Normalises like setDefaultPosition, then fits the level layout to the three given points,
	 * scaling by the ratio of the new middle-to-right distance to 150: 90 gives 0.6.
	 */
	private void setToPosition(Point2D leftPoint2, Point2D middlePoint2,
			Point2D rightPoint2) {
		int shapeType = getTeethShapeId();

		clearAllStates();
		m_Cache.clear();

		m_SelectedControl = null;

		TeethHolder th = this;

		double newScale = 1.0 / th.getScale();

		double oldLength = MiddlePoint.distance(RightPoint);
		scaleLine(MiddlePoint, RightPoint, newScale);
		scaleLine(MiddlePoint, LeftPoint, newScale);
		scaleTeeth(newScale);
		double newLength = MiddlePoint.distance(RightPoint);

		double m_ScaleDelta = newLength / oldLength;
		double m_Scale = getScale() * m_ScaleDelta;
		setScale(m_Scale);

		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		m_AngleTotal = 0.0;

		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		CalculateToothControlsLocation(true);
		OrderTeeth();

		updateTeethTextMode();
		setModified();
		setScale(1.0, true);
		setInitialScale(1.0);

		oldLength = MiddlePoint.distance(RightPoint);

LeftPoint.setLocation(leftPoint2.getX(), leftPoint2.getY());
MiddlePoint.setLocation(middlePoint2.getX(), middlePoint2.getY());
RightPoint.setLocation(rightPoint2.getX(), rightPoint2.getY());

newLength = MiddlePoint.distance(RightPoint);
double  newScale2 = newLength / oldLength;
scaleTeeth(newScale2);
setScale(newScale2, true);
setInitialScale(newScale2);
	}

	/**
	 * Restores one tooth from the library. It builds a throwaway holder with this holder's
	 * location, angle, caliber and scale, then copies the tooth at the same position. Does nothing
	 * when the position lies outside that set.
	 */
	public void resetTooth(Tooth selectedTooth) {
		if (selectedTooth == null)
			return;
		double scale = getScale();

		// The constructor with a holder argument runs Init2 and the shared kernel setup.
		TeethHolder th = new TeethHolder(null);

		// Style 118 takes the library UI's selected type instead of the mapped library id.
		if (this.m_TeethShapeStyle == 118) {
			TeethLibraryUI lib = TeethLibraryUI.getInstance();
			int selType = lib.getSelectedTeethType();
			th.createDefaultList(selType);

		} else {
			th.createDefaultList(getTeethShapeId());
		}
		th.setLocation(this.getLocation());
		th.setAngleTotal(m_AngleTotal);
		th.setCaliber(getCaliber());

		// Divides out the initial scale the throwaway set got from createDefaultList's
		// preScaleToScale.
		th.scale(scale / th.getInitScale());
		th.CalculateToothControlsLocation(true);
		th.rotate(m_AngleTotal);

		th.MiddlePoint.setLocation(this.MiddlePoint.getX(),
				this.MiddlePoint.getY());
		th.LeftPoint.setLocation(this.LeftPoint.getX(), this.LeftPoint.getY());
		th.RightPoint
				.setLocation(this.RightPoint.getX(), this.RightPoint.getY());
		// Lays the throwaway teeth onto this holder's exact arch.
		th.CalculateToothControlsLocation(true);

		int pos = selectedTooth.getPosition();
		ArrayList<IControl> thTeeth = th.getTeeth();
		if (pos < 0 || pos > thTeeth.size() - 1) {
			return;
		}

		Tooth libraryTooth = (Tooth) thTeeth.get(pos);

		selectedTooth.setPoints(AbstractControl.copy(libraryTooth.getPoints()));
		selectedTooth.setAngle(0.0);
		selectedTooth.setAngleTotal(libraryTooth.getAngleTotal());
		selectedTooth.setScale(libraryTooth.getScale());
		selectedTooth.setOffsetX(libraryTooth.getOffsetX());
		selectedTooth.setOffsetY(libraryTooth.getOffsetY());
		selectedTooth.setLocation(libraryTooth.getLocation().getX(),
				libraryTooth.getLocation().getY());
		selectedTooth.ControlPoint.setLocation(
				libraryTooth.ControlPoint.getX(),
				libraryTooth.ControlPoint.getY());

		setModified();
	}

	/**
	 * Maps a style id to a library index: 113→0, 114→3, 115→2, 116→1, 117→4; any other id,
	 * including 112 and -1, gives 0.
	 */
	public int teethShapeIdToLibrary(int val) {
		int id = 0;
		switch (val) {
		case 113:
			id = 0;
			break;
		case 114:
			id = 3;
			break;

		case 115:
			id = 2;
			break;

		case 116:
			id = 1;
			break;

		case 117:
			id = 4;
			break;

		default:
			id = 0;

		}
		return id;
	}

	/**
	 * Inverse of teethShapeIdToLibrary for indices 0 to 4; any other index gives 0, which is not
	 * one of the style ids.
	 */
	public int teethShapeIdFromLibrary(int val) {
		int id = 0;
		switch (val) {
		case 0:
			id = 113;
			break;
		case 1:
			id = 116;
			break;

		case 2:
			id = 115;
			break;

		case 3:
			id = 114;
			break;

		case 4:
			id = 117;
			break;

		default:
			id = 0;

		}
		return id;
	}

	public int getTeethShapeId() {
		int id = teethShapeIdToLibrary(getTeethShapeStyle());
		return id;

	}

	public int getTeethShapeLibraryId() {
		int id = teethShapeIdToLibrary(getTeethShapeLibraryStyle());
		return id;

	}

	/**
	 * Moves the arch so MiddlePoint lands on p, and re-lays the teeth with moving so they follow
	 * by the same offset. setModified runs only if the set is already modified, so moving an
	 * untouched set does not mark it user-modified.
	 */
	public void setLocation(Point2D p) {
		double dx = p.getX() - MiddlePoint.getX();
		double dy = p.getY() - MiddlePoint.getY();

		LeftPoint.setLocation(LeftPoint.getX() + dx, LeftPoint.getY() + dy);
		MiddlePoint.setLocation(MiddlePoint.getX() + dx, MiddlePoint.getY()
				+ dy);
		RightPoint.setLocation(RightPoint.getX() + dx, RightPoint.getY() + dy);

		CalculateToothControlsLocation(true);

		clearCache();
		calcRotatePoint();

		boolean bTeethModified = isModified();
		if (bTeethModified) {
			setModified();
		}

	}

	/**
	 * Returns a copy; changing it does not move the holder.
	 */
	public Point2D getLocation() {
		return new Point2D.Double(MiddlePoint.getX(), MiddlePoint.getY());
	}

	/**
	 * Selects the first visible tooth hit in list order, or failing that the first invisible one;
	 * returns whether any tooth was hit.
	 */
	public boolean isHitted(Point2D p) {
		m_SelectedControl = null;
		Tooth hitVisible = null;
		Tooth hitInvisible = null;
		for (IControl t : _teeth) {
			if (t.isHitted(p)) {
				if (!t.isVisible()) {
					if (hitInvisible == null) {
						hitInvisible = (Tooth) t;
					}
				} else {
					if (hitVisible == null) {
						hitVisible = (Tooth) t;
						break;
					}
				}
			}
		}
		if (hitVisible != null) {
			m_SelectedControl = hitVisible;
		} else {
			m_SelectedControl = hitInvisible;
		}
		if (m_SelectedControl != null)
			return true;

		// The index is reset only on a miss.
		m_SelectedControlIndex = -1;
		return false;
	}

	/**
	 * Turns box and size labels on or off for every tooth; switching off also ends resize,
	 * selection and phantom states and clears the holder selection.
	 */
	public void setAnnotations(boolean set) {
		m_AnnotationsOn = set;
		for (IControl c : _teeth) {
			if (c instanceof Tooth) {
				Tooth t = (Tooth) c;
				t.m_bShowBox = set;
				t.m_bShowBoxSize = set;
				if (!set) {
					t.setResizeMode(false);
					t.setSelected(false);
					t.setPhantom(false);
				}
			}
		}

		if (!set) {
			m_SelectedControl = null;
		}
		clearTransparencyBuffer();
	}

	/**
	 * Always reports false; the holder stays.
	 */
	public boolean remove() {
		return false;
	}

	/**
	 * Shifts only the three arch points; teeth and control points stay where they are until a
	 * later layout pass with MoveTeeth true.
	 */
	public void move(double dx, double dy) {
		LeftPoint.setLocation(LeftPoint.getX() + dx, LeftPoint.getY() + dy);
		MiddlePoint.setLocation(MiddlePoint.getX() + dx, MiddlePoint.getY()
				+ dy);
		RightPoint
				.setLocation(RightPoint.getX() + dx, RightPoint.getY() + dy);
		setModified();
	}

	public boolean m_forcemac = false;
	public boolean m_forcesmilearea = false;

	/**
	 * Render buffers; volatile, so that a rebuilt image written on one thread is seen by others.
	 */
	private volatile BufferedImage m_TransparencyBuffer;
	private volatile BufferedImage m_CachedSmileAreaPhotoImage;
	private volatile BufferedImage m_CachedSmileAreaEdgeBlending;
	private volatile BufferedImage m_CachedLipShadow;
	private volatile BufferedImage m_CachedLipShadow2;
	private volatile BufferedImage m_CachedTransparency2;
	private volatile BufferedImage m_CachedPhotoRealisticTeethOnly;

	/**
	 * Dirty flags set by the clear methods; draw rebuilds the transparency buffer when
	 * m_TransparencyBufferDirty is set and clears it afterwards.
	 */
	private volatile boolean m_TransparencyBufferDirty = true;
	private volatile boolean m_CachedSmileAreaPhotoImageDirty = true;
	private volatile boolean m_CachedSmileAreaEdgeBlendingDirty = true;
	private volatile boolean m_CachedLipShadowDirty = true;
	private volatile boolean m_CachedTeethBoxesDirty = true;
	private volatile boolean m_CachedLipShadow2Dirty = true;

	private BufferedImage m_CachedTeethBoxes;
	private BufferedImage m_CachedTeethOutlines;

	private volatile boolean m_m_CachedTeethOutlinesDirty = true;
	private double m_LastViewScale = 1.0;
	private double m_LastTransparencyBufferScale = 1.0;
	private double m_TransparencyBufferOffsetX;
	private double m_TransparencyBufferOffsetY;
	private double m_CachedTeethBoxesOffsetX;
	private double m_CachedTeethBoxesOffsetY;

	private int m_TransparencyBufferPaintOffsetX;
	private int m_TransparencyBufferPaintOffsetY;
	private int m_transparencyBufferWidth;
	private int m_transparencyBufferHeight;

	private int m_CachedTeethOutlinessOffsetX;
	private int m_CachedTeethOutlinesOffsetY;
	private double m_CachedTeethOutlinesLastScale;
	private Area m_SmileAreaClip;

	static final boolean m_CachedTeethBoxesUsage = false;

	/**
	 * Paints the holder in layers: shapes or outlines clipped to the smile area, then the
	 * photorealistic buffer, then outlines and boxes on top. Outlines-only mode paints outlines
	 * and returns, and CAD/CAM mode stops after the shape layer.
	 */
	public void draw(Graphics2D g2do, Rectangle rect, double viewScale) {
		setRenderingHints(g2do);
		setViewScale(viewScale);
		// Ratio of the scale the buffer was built at to the current one; any value other than 1.0
		// triggers a rebuild, so every zoom change rebuilds the buffer.
		double scaleDiff = m_LastTransparencyBufferScale / viewScale;
		boolean bDrawTextOnBufferedImage = false;
	

		if (m_bShowOutlinesOnly) {
			drawSimpleShapeStyle(g2do, rect, false, true);
			return;
		}
		
		// Saved so that the smile clip does not leak into the later layers or back to the caller.
		Shape oldClip = g2do.getClip();

		if (!m_AnnotationsOn && m_SmileArea != null
				) {
			// Rebuilt on each draw, then narrowed to the caller's clip so painting stays inside
			// both.
			createSmileAreaClip();

			if (oldClip != null) {
				m_SmileAreaClip.intersect(new Area(oldClip));
			}
			g2do.setClip(m_SmileAreaClip);
		}
		
		if (m_bShowOutlines || m_Transparency > 0) {
			drawSimpleShapeStyle(g2do, rect, true);
		}

		if (m_bCadCamMode) {
			g2do.setClip(oldClip);
			return;
		}

		g2do.setClip(oldClip);

		// The photo layer is skipped when outlines show or its alpha is 0.
		if (!m_bShowOutlines && m_SimTransparency > 0) {
			if (rect == null || m_TransparencyBuffer == null
					|| m_TransparencyBufferDirty || scaleDiff != 1.0
					|| scaleDiff < 0.9 || scaleDiff > 1.1) {
				Rectangle rect0 = getBoundBox();
				createTransparencyBuffer((int) rect0.getWidth(),
						(int) rect0.getHeight());

				// Puts MiddlePoint at the buffer centre: a middle x of 600 with an 800 px buffer
				// gives an offset of -200, so the middle maps to pixel 400, and drawing the image
				// at x = 200 puts that pixel back at 600.
				int offsetX = (int) (-MiddlePoint.getX() + m_TransparencyBuffer
						.getWidth() / 2);
				int offsetY = (int) (-MiddlePoint.getY() + m_TransparencyBuffer
						.getHeight() / 2);

				// Overwrites the value createTransparencyBuffer stored with the unnegated offset;
				// drawImage below negates it.
				m_TransparencyBufferOffsetX = offsetX;
				m_TransparencyBufferOffsetY = offsetY;

				Graphics2D g2d2 = m_TransparencyBuffer.createGraphics();
				setRenderingHints(g2d2);
				g2d2.translate(offsetX, offsetY);

				if (m_SimTransparency > 0) {
					// The template must exist before synthesis, which receives it through
					// regeneratePhotorealisticTooh.
					if (!m_AnnotationsOn && m_SmileArea != null && m_SmileAreaTemplate == null) {
						createSmileAreTemplate();

					}
					drawPhotorealistic(g2d2);
				}
				// Back to buffer pixel space, so the template offsets apply from the buffer's
				// origin.
				g2d2.translate(-offsetX, -offsetY);
				if (!m_AnnotationsOn && m_SmileArea != null  ) {
					if (m_SmileAreaTemplate == null) {
						createSmileAreTemplate();

					}
					if (m_SmileAreaTemplate != null) {
						int offsetX2 = offsetX + m_SmileAreaTemplate.m_OffsetX;
						int offsetY2 = offsetY + m_SmileAreaTemplate.m_OffsetY;
						g2d2.translate(offsetX2, offsetY2);
						// DST_IN keeps the teeth only where the template is opaque and scales
						// their alpha by the template's, masking them to the smile area.
						g2d2.setComposite(AlphaComposite.getInstance(
								AlphaComposite.DST_IN, 1.0f));
						g2d2.drawImage(m_SmileAreaTemplate.m_Image, 0, 0, null);
						g2d2.translate(-offsetX2, -offsetY2);
					}
				}

				g2d2.translate(offsetX, offsetY);

				// bDrawTextOnBufferedImage is false here, so the boxes are painted on the screen
				// graphics at the end instead of into the buffer.
				if (bDrawTextOnBufferedImage) {
					if (m_AnnotationsOn) {
						drawBoxes(g2d2, rect);
					}
				}
				g2d2.dispose();
				// The recorded scale and the cleared flag let the next draw reuse the buffer.
				m_LastTransparencyBufferScale = viewScale;
				m_TransparencyBufferDirty = false;
			}

			g2do.drawImage(m_TransparencyBuffer,
					(int) -m_TransparencyBufferOffsetX,
					(int) -m_TransparencyBufferOffsetY, null);
		}

		if (!bDrawTextOnBufferedImage) {
			if (m_bShowOutlines) {
				drawOutlines(g2do, rect);
			}
			if (m_AnnotationsOn) {
				drawBoxes(g2do, rect);
			}
		}
		
	}

	/**
	 * Outlines of visible teeth, taken from the end of VisualOrderTeeth, so the centre pair is
	 * painted last.
	 */
	private void drawOutlines(Graphics2D g2d, Rectangle rect) {

		if (VisualOrderTeeth.isEmpty()) {
			OrderTeeth();
		}
		int tcount = 0;
		for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
			Tooth t = VisualOrderTeeth.get(i);

				t.setViewScale(m_ViewScale);
				if (t.isVisible() ) {
					t.drawOutlines(g2d, rect);
				}
		}

	}

	/**
	 * Clip made from a 0.97 copy of the smile area, so the stored area itself is never scaled.
	 */
	private void createSmileAreaClip() {
		if (m_SmileArea != null) {
			SmileArea smile2 = m_SmileArea.copy();
			smile2.scale(0.97);
			Shape smileShape = smile2.getShape();
			Area smileArea = new Area(smileShape);
			m_SmileAreaClip = smileArea;
		}

	}

	/**
	 * Square buffer of at least 800 px or twice the distance between the rotation handles, with
	 * the view scale applied before the translation.
	 */
	private void createCachedTeethBoxes(double viewScale) {

		int cachedBoxesWidth = -1;
		int cachedBoxesHeight = -1;
			int mMaxDim = (int) (RotationPoint.distance(RotationPointTop) * 2);
			mMaxDim = mMaxDim < 800 ? 800
					: mMaxDim;
			cachedBoxesWidth = mMaxDim;
			cachedBoxesHeight = mMaxDim;


		int bufw = cachedBoxesWidth;
		int bufh = cachedBoxesHeight;
		m_CachedTeethBoxes = initBufferImage(m_CachedTeethBoxes, bufw, bufh);
		Graphics2D teethBoxesGd = m_CachedTeethBoxes
				.createGraphics();
		setRenderingHints(teethBoxesGd);

		teethBoxesGd.scale(viewScale, viewScale);

		// Offset in view-scaled units: bufw 800 at view scale 2 gives 200, which lands the middle
		// at pixel 400, the centre.
		int offsetX = (int) (-MiddlePoint.getX() + bufw / (2 * viewScale));
		int offsetY = (int) (-MiddlePoint.getY() + bufh / (2 * viewScale));
		m_CachedTeethBoxesOffsetX = offsetX;
		m_CachedTeethBoxesOffsetY = offsetY;

		teethBoxesGd.translate(offsetX, offsetY);

		drawBoxes(teethBoxesGd, new Rectangle());

	}

	/**
	 * Renders the shape layer into a square buffer centred on the middle and writes it as a PNG to
	 * a fixed path on each call; a failed write is only logged.
	 */
	private void createCachedTeethOutlines(Rectangle rect) {

		int cachedOutlinesWidth = -1;
		int cachedOutlinesHeight = -1;
			int mMaxDim = (int) (RotationPoint.distance(RotationPointTop) * 2);
			mMaxDim = mMaxDim < 800 ? 800
					: mMaxDim;
			cachedOutlinesWidth = mMaxDim;
			cachedOutlinesHeight = mMaxDim;

		int bufw = cachedOutlinesWidth;
		int bufh = cachedOutlinesHeight;
		m_CachedTeethOutlines = initBufferImage(m_CachedTeethOutlines,
				bufw, bufh);
		Graphics2D teethBoxesGd = m_CachedTeethOutlines
				.createGraphics();
		setRenderingHints(teethBoxesGd);

		int offsetX = (int) (-MiddlePoint.getX() + bufw / 2);
		int offsetY = (int) (-MiddlePoint.getY() + bufh / 2);

		m_CachedTeethOutlinessOffsetX = (int) (MiddlePoint.getX() - bufw / 2);
		m_CachedTeethOutlinesOffsetY = (int) (MiddlePoint.getY() - bufh / 2);

		teethBoxesGd.translate(offsetX, offsetY);

		drawSimpleShapeStyle(teethBoxesGd, rect, true);
		teethBoxesGd.dispose();

		try {
			ImageTools.writeImage(m_CachedTeethOutlines,
					"/projects/temp/sd/cachedTeethOutlines.png", "png");
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

	}

	/**
	 * The side is the largest of width, height, twice the handle distance and 800: a 500x300 box
	 * with a 350 px handle distance gives 800.
	 */
	private void createTransparencyBuffer(int bufw, int bufh) {

		int mMaxDim = Math.max(bufw, bufh);
		mMaxDim = (int) Math.max(mMaxDim,
				RotationPoint.distance(RotationPointTop) * 2);
		mMaxDim = mMaxDim < 800 ? 800
				: mMaxDim;
		bufw = mMaxDim;
		bufh = mMaxDim;
		m_TransparencyBuffer = initBufferImage(m_TransparencyBuffer, bufw, bufh);

		int offsetX = (int) (-MiddlePoint.getX() + bufw / 2);
		int offsetY = (int) (-MiddlePoint.getY() + bufh / 2);

		// Pixel position of the buffer's top-left corner in drawing space.
		m_TransparencyBufferPaintOffsetX = (int) (MiddlePoint.getX() - bufw / 2);
		m_TransparencyBufferPaintOffsetY = (int) (MiddlePoint.getY() - bufh / 2);

		m_TransparencyBufferOffsetX = -offsetX;
		m_TransparencyBufferOffsetY = -offsetY;

	}

	private void drawDebug(Graphics2D g2d) {
		

			g2d.setStroke(new BasicStroke(2.0f));
			g2d.setColor(Color.RED);
			g2d.fillOval((int) MiddlePoint.getX() - 4, (int) MiddlePoint.getY()
					- 4, 8, 8);
			g2d.fillOval((int) LeftPoint.getX() - 4, (int) LeftPoint.getY() - 4,
					8, 8);
			g2d.fillOval((int) RightPoint.getX() - 4, (int) RightPoint.getY()
					- 4, 8, 8);
			RxLogWriter.LOG.debug(
					String.format(

					"THC::drawDebug LEFT (%.2f,%.2f) MIDDLE (%.2f,%.2f) RIGHT (%.2f,%.2f)\n",
							LeftPoint.getX(), LeftPoint.getY(),
							MiddlePoint.getX(), MiddlePoint.getY(),
							RightPoint.getX(), RightPoint.getY()));

		
	}

	public void drawSimpleShapeStyle(Graphics2D g2d, Rectangle rect,
			boolean shapeonly) {
		drawSimpleShapeStyle(g2d, rect, shapeonly, false);
	}

	/**
	 * In outline-only mode, paints the outlines of visible teeth. Otherwise every tooth except the
	 * selected one is painted back to front, either as a filled shape at alpha m_Transparency/100
	 * or in full style, with outlines of visible teeth if enabled. The selected tooth comes last,
	 * so it is on top.
	 */
	public void drawSimpleShapeStyle(Graphics2D g2d, Rectangle rect,
			boolean shapeonly, boolean outlineOnly) {
		if (VisualOrderTeeth.isEmpty()) {
			OrderTeeth();
		}
		int tcount = 0;
		if (outlineOnly) {
			for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
				Tooth t = VisualOrderTeeth.get(i);
				t.setViewScale(m_ViewScale);
				if (t.isVisible()) {
					t.drawOutlines(g2d, rect);
				}
			}
			return;
		}

		for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
			Tooth t = VisualOrderTeeth.get(i);

			t.setViewScale(m_ViewScale);

			if (m_SelectedControl == null
					|| (m_SelectedControl != null && m_SelectedControl != t)) {

				if (shapeonly) {
					// Visibility is left to the tooth here; only the outline step checks it.
					t.drawFilledShape(g2d, (m_Transparency / 100.0f), rect,
							m_ViewScale);
				} else {
					t.draw(g2d, rect, m_ViewScale);
				}
				
				tcount++;
				if (m_bShowOutlines) {
					if (t.isVisible()) {
						t.drawOutlines(g2d, rect);
					}

				}
			}
		}
		if (m_SelectedControl != null) {

			Tooth t = (Tooth) m_SelectedControl;
			t.setViewScale(m_ViewScale);
			if (shapeonly) {
				t.drawFilledShape(g2d, (m_Transparency / 100.0f), rect,
						m_ViewScale);
			} else {
				t.draw(g2d, rect, m_ViewScale);
			}
			if (m_bShowOutlines) {
				if (t.isVisible()) {
					t.drawOutlines(g2d, rect);
				}
			}
			tcount++;

		}

		// tcount counts every painted tooth, visible or not, and only feeds this log line.
		if (tcount == 0) {
			RxLogWriter.LOG.debug("no teeth drawn");
		}
	}

	/**
	 * Paints box frames and size labels back to front, then the selected tooth's phantom. Frames
	 * need m_bShowBoxes and either a visible tooth or m_bShowEmptyBoxes; size labels appear for
	 * visible teeth and for the selected one. Unlike the other draw paths, this one does not
	 * rebuild an empty paint order, so only the phantom appears in that case.
	 */
	public void drawBoxes(Graphics2D g2d, Rectangle rect) {
		g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY));
		g2d.addRenderingHints(new RenderingHints(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON));
		g2d.addRenderingHints(new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR));
		g2d.addRenderingHints(new RenderingHints(
				RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY));
		g2d.addRenderingHints(new RenderingHints(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON));

		for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
			Tooth t = VisualOrderTeeth.get(i);
			t.setViewScale(m_ViewScale);
			if (m_bShowBoxes && (t.isVisible() || m_bShowEmptyBoxes)) {
				t.drawBox(g2d, rect);
			}
			if (t.isVisible() || m_SelectedControl == t) {
				t.drawBoxSize(g2d, rect);
			}

		}

		if (m_SelectedControl != null) {
			((Tooth) m_SelectedControl).setViewScale(m_ViewScale);
			((Tooth) m_SelectedControl).drawPhanthom(g2d, rect);

		}

	}

	/**
	 * Blue box outline at 40 percent opacity and half the holder stroke; colour and stroke are put
	 * back, but the composite is left at 40 percent.
	 */
	public void drawTeethHolderBox(Graphics2D g2d, Rectangle rect) {
		Color oldColor = g2d.getColor();
		Stroke oldStroke = g2d.getStroke();

		g2d.setColor(Color.BLUE);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
				0.40f));
		g2d.setStroke(new BasicStroke(m_Stroke * 0.5f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		g2d.drawLine((int) m_BoxPoint0.getX(), (int) m_BoxPoint0.getY(),
				(int) m_BoxPoint1.getX(), (int) m_BoxPoint1.getY());

		g2d.drawLine((int) m_BoxPoint1.getX(), (int) m_BoxPoint1.getY(),
				(int) m_BoxPoint2.getX(), (int) m_BoxPoint2.getY());

		g2d.drawLine((int) m_BoxPoint2.getX(), (int) m_BoxPoint2.getY(),
				(int) m_BoxPoint3.getX(), (int) m_BoxPoint3.getY());

		g2d.drawLine((int) m_BoxPoint3.getX(), (int) m_BoxPoint3.getY(),
				(int) m_BoxPoint0.getX(), (int) m_BoxPoint0.getY());

		g2d.setColor(oldColor);
		g2d.setStroke(oldStroke);

	}

	/**
	 * Obtained from TeethSynthesis.getInstance on the first synthesis.
	 */
	TeethSynthesis m_TeethSynth = null;
	/**
	 * Synthesised tooth images keyed by position. Emptied by clearCache,
	 * clearTeethSimulationBuffer, rotate and the slider setters whose values go into synthesis;
	 * trimmed by onToothPointsUpdated and clearCache(Tooth).
	 */
	HashMap<Integer, ToothPhotoData> m_Cache = new HashMap<Integer, ToothPhotoData>();
	private boolean bDebugDone;

	public static final boolean PHOTO_DEBUG = false;
	public static final boolean T_DUMP_PHOTO_TEETH = false;
	public static final boolean T_DUMP_SHADE = false;

	/**
	 * Synchronised on the holder, so concurrent draws do not rebuild the cache or the paint order
	 * at the same time; only visible teeth are painted, back to front.
	 */
	public void drawPhotorealistic(Graphics2D g2d) {

		synchronized (this) {

			if (VisualOrderTeeth.isEmpty()) {
				OrderTeeth();
			}
			for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
				Tooth t = VisualOrderTeeth.get(i);
				t.setViewScale(m_ViewScale);
				if (t.isVisible()) {
					drawPhotorealisticTooth(g2d, t, t.getPosition());
				}
			}
		}
	}

	/**
	 * Synthesises one tooth from its contour and caches it by position. The position is mirrored
	 * to 13 - p and then mapped to a texture index: below 3 gives 1, 3 to 11 subtract one, and
	 * above 11 gives 10.
	 */
	private ToothPhotoData regeneratePhotorealisticTooh(Tooth t) {

		int toothOrderIndex = 0;
		int textureIndex = t.getPosition();
		// Position 6 gives 7, then texture 6; position 0 gives 13, then 10; position 13 gives 0,
		// then 1.
		textureIndex = 13 - textureIndex;
		toothOrderIndex = textureIndex;
		int posTooth = textureIndex;

		if (textureIndex < 3) {
			textureIndex = 1;
		} else if (textureIndex >= 3 && textureIndex <= 11) {
			textureIndex -= 1;
		} else
		{
			textureIndex = 10;
		}

		if (m_TeethSynth == null) {
			m_TeethSynth = TeethSynthesis.getInstance();
		}

		ToothPhotoData ti = null;

		Point2D contour[] = t.getContourOld2();

		Vector<RxVector2> outputCountour = new Vector<RxVector2>();
		for (Point2D p : contour) {
			outputCountour.add(new RxVector2(p.getX(), p.getY()));
		}

		SmileAreaTemplate smileArea = null;

		// The smile template goes to synthesis only with annotations off, the photo layer on and a
		// smile area set; its lip shadow is refreshed from the slider first, 50 giving 0.5.
		if (m_SmileAreaTemplate != null && !m_AnnotationsOn 
				&& (m_SimTransparency > 0) && (m_SmileArea != null)) {
			smileArea = m_SmileAreaTemplate;
			smileArea.m_LipShadowValue = (1.0f*m_UpperLIpShadowSliderValue) / 100.0f;
		}


		// Slider values go in as fractions of 100 and become part of the cached image, which is
		// why their setters clear the cache.
		ti = m_TeethSynth.createTooth(outputCountour, textureIndex,
				t.getAngle(), toothOrderIndex, photoPadX, photoPadY, 2.0f,
				(1.0f*m_BackTeethShadowSliderValue) / 100.0f, (1.0f*m_HighlightsSliderValue)/100.0f, smileArea);

		m_Cache.put(t.getPosition(), ti);
		return ti;
	}

	/**
	 * Paints one cached tooth image at the photo alpha, recolouring it first from the tooth's
	 * colour and the temperature and brightness settings. The image is placed at the contour's
	 * top-left corner minus the padding that synthesis added.
	 */
	public void drawPhotorealisticTooth(Graphics2D g0, Tooth t, int toothIndex) {

		// An m_SimTransparency of 75 gives SRC_OVER at 0.75.
		float alpha = (1.0f*m_SimTransparency) / 100.0f;

		Composite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha);
		g0.setComposite(ac);

		int i = toothIndex;

		ToothPhotoData ti = getPhotorealisticTooh(t);

		Point2D contour[] = t.getContourOld2();

		// Only minX and minY decide the draw position.
		double minX = 9999999;
		double maxX = 0;
		double minY = 9999999;
		double maxY = 0;

		for (Point2D p : contour) {
			if (p.getX() < minX) {
				minX = p.getX();
			}
			if (p.getX() > maxX) {
				maxX = p.getX();
			}
			if (p.getY() < minY) {
				minY = p.getY();
			}
			if (p.getY() > maxY) {
				maxY = p.getY();
			}

		}

		int pos = t.getPosition();
		pos = 13 - pos;
		int posTooth = pos;

		ti.setColorTempShades(t.m_Color);

		// Recolouring runs on every draw; only synthesis is cached.
		createTextureImages(ti, posTooth);
		g0.drawImage(ti.mixer, (int) (minX - photoPadX),
				(int) (minY - photoPadY), null);

	}

	/**
	 * Padding in pixels around the contour, passed to synthesis and subtracted again when drawing.
	 */
	static float photoPadX = 4.0f;
	static float photoPadY = 4.0f;

	/**
	 * Shared by every holder and built once, in the constructor, under m_BlurKernel7Lock.
	 */
	static Kernel m_BlurKernel7 = null;
	static ConvolveOp m_ConvolveOpBlurKernel7 = null;
	static Object m_BlurKernel7Lock = new Object();

	/**
	 * Applies the 7x7 box blur smoothFactor times, each pass into a new image; 0 returns the
	 * input. A ConvolveOp built without an edge flag zero-fills the 3 px border.
	 */
	private BufferedImage blurImage(BufferedImage hightlightsImage,
			int smoothFactor) {

		for (int smoothIndex = 0; smoothIndex < smoothFactor; smoothIndex++) {
			hightlightsImage = m_ConvolveOpBlurKernel7.filter(hightlightsImage,
					null);
		}
		return hightlightsImage;

	}

	/**
	 * Returns the cached image for the tooth's position, synthesising it on a miss.
	 */
	private ToothPhotoData getPhotorealisticTooh(Tooth t) {

		ToothPhotoData ti = m_Cache.get(t.getPosition());
		if (ti == null) {
			ti = regeneratePhotorealisticTooh(t);
			m_Cache.put(new Integer(t.getPosition()), ti);
		}
		return ti;
	}

	/**
	 * Pool size, and the number of row bands per recolouring pass.
	 */
	final static int cpucount = Runtime.getRuntime().availableProcessors();
	/**
	 * Created on first use and shared by all holders.
	 */
	public static ExecutorService m_ThreadPool;

	/**
	 * Recolours a synthesised tooth into three variants driven by the pixels of t0. mt0 takes hue
	 * and saturation from hsbvals0, mt1 from hsbvals1 and mt2 from hsbvals2; each is scaled by the
	 * brightness coefficient and clamped to 255. The visible image, mixer, is mt0, or mt0 blended
	 * toward mt2 below temperature 50 or toward mt1 above it. Rows are split into bands over the
	 * pool, and the method waits for all of them.
	 */
	private void createTextureImages(ToothPhotoData toothPhotoData, int posTooth) {

		float[] hsbvals0 = toothPhotoData.hsbvals0;
		float[] hsbvals1 = toothPhotoData.hsbvals1;
		float[] hsbvals2 = toothPhotoData.hsbvals2;

		final int hS = toothPhotoData.hS;
		final int wS = toothPhotoData.wS;

		// Direct views of the images' int pixel arrays, so writes land in the images without
		// copying; each int is packed as alpha, red, green, blue.
		final int dataS0[] = ((DataBufferInt) toothPhotoData.t0.getRaster()
				.getDataBuffer()).getData();
		final int dataS1[] = ((DataBufferInt) toothPhotoData.t1.getRaster()
				.getDataBuffer()).getData();
		final int dataS2[] = ((DataBufferInt) toothPhotoData.t2.getRaster()
				.getDataBuffer()).getData();
		final int mixer[] = ((DataBufferInt) toothPhotoData.mixer.getRaster()
				.getDataBuffer()).getData();
		final int mixerS0[] = ((DataBufferInt) toothPhotoData.mt0.getRaster()
				.getDataBuffer()).getData();
		final int mixerS1[] = ((DataBufferInt) toothPhotoData.mt1.getRaster()
				.getDataBuffer()).getData();
		final int mixerS2[] = ((DataBufferInt) toothPhotoData.mt2.getRaster()
				.getDataBuffer()).getData();

		this.getBackTeethShadowCoeff(posTooth);
		// A slider value of 0 gives 1 - 0.1·0.4 = 0.96; 100 gives 1 + 0.9·0.4 = 1.36.
		float deltaBrightnesTeeth = getTeethBrightnessCoeff();
		float deltaSaturationWhitening = 1.00f;
		if (m_SimTemp == 50) {
		}

		if (m_ThreadPool == null) {
			m_ThreadPool = Executors.newFixedThreadPool(cpucount);
		}

		// Split the rows between worker threads
		Future[] myFutures = new Future[cpucount];
		for (int t = 0; t < cpucount; t++) {

			// Band height comes from integer division, and the last band takes the rest: 100 rows
			// on 8 threads give 12-row bands and 16 rows for the last. With fewer rows than
			// threads, every row goes to the last band.
			int ystep = hS / cpucount;
			final int starty = t * ystep;
			final int stopy = t == cpucount - 1 ? hS : (t + 1) * ystep;
			Runnable exec = new Runnable() {
				@Override
				public void run() {

					float[] hsbvalsN = new float[3];

					float hue = hsbvals0[0];
					float sat = hsbvals0[1];
					float br = hsbvals0[2];

					for (int y = starty; y < stopy; y++) {
						for (int x = 0; x < wS; x++) {

							int idx = y * wS + x;

							
							// A blue channel of 0 skips the pixel, so all outputs keep their
							// earlier content there.
							int v = (dataS0[idx]) & 0xff;
						
							if (v == 0) {
								continue;
							}
							
							int r = 0;
							int g = 0;
							int b = 0;
							int nv = 0;
							int palpha = (dataS0[idx] >> 24) & 0xff;
							int pred = (dataS0[idx] >> 16) & 0xff;
							int pgreen = (dataS0[idx] >> 8) & 0xff;
							int pblue = (dataS0[idx] >> 0) & 0xff;

							v = (int) ((pred + pgreen + pblue) / 3.0);
							// Nearly transparent source pixels are skipped.
							if (palpha <= 1) {
								continue;
							}
							if (v <= 0) {
								continue;
							}									
							v = (int) (pred * 0.2126 + pgreen * 0.7152 + pblue * 0.0722);
							Color.RGBtoHSB(pred, pgreen, pblue, hsbvalsN);

							// Hue and saturation from the shade, brightness
							// from the original photo

							float ccc = 0.0f;
							float ccc2 = 0.0f;
							// With both weights at 0, hue and saturation come from hsbvals0 and
							// brightness from the pixel: (200,180,160) has brightness 200/255 ≈
							// 0.78.
							hue = hsbvalsN[0] * ccc + hsbvals0[0]
									* (1.00f - ccc);
							sat = hsbvalsN[1] * ccc2 + hsbvals0[1]
									* (1.00f - ccc2);

							br = hsbvalsN[2] * (1.0f - ccc) + hsbvals0[2]
									* ccc;

							nv = Color.HSBtoRGB(hue, sat, br);

							r = (nv & 0xff0000) >> 16;
							g = (nv & 0x00ff00) >> 8;
							b = nv & 0xff;

							// Applied only for a positive coefficient; the compound assignment
							// truncates to int before clamping, so 200 × 1.36 = 272 becomes 255.
							if (deltaBrightnesTeeth > 0.0f) {
								r *= deltaBrightnesTeeth;
								g *= deltaBrightnesTeeth;
								b *= deltaBrightnesTeeth;
							}

							r = r > 255 ? 255 : r;
							g = g > 255 ? 255 : g;
							b = b > 255 ? 255 : b;
							// Keeps the source alpha, so the tooth's soft edges survive.
							mixerS0[idx] = palpha << 24 | r << 16 | g << 8 | b;

							br = br > 1.0f ? 1.0f : br < 0.00f ? 0.00f : br;
							sat = sat > 1.0f ? 1.0f : sat < 0.00f ? 0.00f : sat;

							// Warm variant: hue and saturation from hsbvals1, brightness from the
							// pixel.
							nv = Color.HSBtoRGB(hsbvals1[0], hsbvals1[1], br);

							r = (nv & 0xff0000) >> 16;
							g =(nv & 0x00ff00) >> 8;
							b =nv & 0xff;

							r *= deltaBrightnesTeeth;
							g *= deltaBrightnesTeeth;
							b *= deltaBrightnesTeeth;

							r = r > 255 ? 255 : r;
							g = g > 255 ? 255 : g;
							b = b > 255 ? 255 : b;
							// Alpha comes from t1 rather than t0.
							mixerS1[y * wS + x] = dataS1[idx] & ~0xFFFFFF | r << 16 | g << 8 | b;

							// Cool variant: the coefficient scales the brightness here and the
							// channels again below.
							hue = hsbvals2[0];
							sat = hsbvals2[1];
							br = hsbvalsN[2];
						
							br *= deltaBrightnesTeeth;

							br = br > 1.0f ? 1.0f : br < 0.00f ? 0.00f : br;
							sat = sat > 1.0f ? 1.0f : sat < 0.00f ? 0.00f : sat;

							nv = Color.HSBtoRGB(hsbvals2[0], hsbvals2[1], br);

							r = (nv & 0xff0000) >> 16;
							g =(nv & 0x00ff00) >> 8;
							b =nv & 0xff;

							r *= deltaBrightnesTeeth;
							g *= deltaBrightnesTeeth;
							b *= deltaBrightnesTeeth;

							r = r > 255 ? 255 : r;
							g = g > 255 ? 255 : g;
							b = b > 255 ? 255 : b;
							mixerS2[idx] = dataS2[idx] & ~0xFFFFFF | r << 16 | g << 8 | b;

							// Blend neutral with cool or warm variant by color temperature
							if (
											m_SimTemp == 50) {
								// At 50, the mixer is the neutral variant.
								mixer[idx] = mixerS0[idx];
							} else if (m_SimTemp < 50) {
								// Below 50, the cool weight grows linearly: 25 gives 0.5, and 0
								// gives 1.0, which is pure mt2; alpha comes from mt0.
								double wC = (50.0 - m_SimTemp) / 50.0;
								double wNC = 1.0 - wC;

									int rN = (mixerS0[idx] & 0xff0000) >> 16;
									int gN = (mixerS0[idx] & 0x00ff00) >> 8;
									int bN =(mixerS0[idx] & 0xff) >> 0;

									int rC = (mixerS2[idx] & 0xff0000) >> 16;
									int gC = (mixerS2[idx] & 0x00ff00) >> 8;
									int bC = (mixerS2[idx] & 0xff) >> 0;

								r = (int) ((rN * wNC + rC * wC));
								g =(int) ((gN * wNC + gC * wC));
								b = (int) ((bN * wNC + bC * wC));

								mixer[idx] = mixerS0[idx] &  ~0xFFFFFF | r << 16 | g << 8 | b;
							} else {
								// Above 50, the warm weight grows the same way: 75 gives 0.5, and
								// 100 gives pure mt1.
								double wW = (m_SimTemp - 50.0) / 50.0;
								double wNC = 1.0 - wW;

									int rN = (mixerS0[idx] & 0xff0000) >> 16;
									int gN = (mixerS0[idx] & 0x00ff00) >> 8;
									int bN =(mixerS0[idx] & 0xff) >> 0;

									int rW = (mixerS1[idx] & 0xff0000) >> 16;
									int gW = (mixerS1[idx] & 0x00ff00) >> 8;
									int bW =(mixerS1[idx] & 0xff) >> 0;

								r =(int) (  (rN * wNC + rW * wW));
								g =(int) (  (gN * wNC + gW * wW));
								b =(int) (  (bN * wNC + bW * wW));
								mixer[idx] = mixerS0[idx] &  ~0xFFFFFF | r << 16 | g << 8 | b ;

							}

						}
					}
				}
			};
			myFutures[t] = m_ThreadPool.submit(exec);
		}

		// Waits for every band before the image is drawn; an exception from a band is swallowed,
		// leaving its rows as they were.
		for (int t = 0; t < cpucount; t++) {
			try {
				myFutures[t].get();
			} catch (Exception e) {
			}
		}

	}


	/**
	 * Darkening factor for teeth away from the front. With posTooth = 13 - position, the distance
	 * is 6 - posTooth below 7 and posTooth - 7 otherwise, plus one when nonzero. The slider
	 * fraction times the distance squared over 49 is capped at 0.7 and subtracted from 1. Slider
	 * 50 and posTooth 2 give distance 5, 0.5·25/49 ≈ 0.255 and a factor of 0.745; front teeth give
	 * 1.
	 */
	private float getBackTeethShadowCoeff(int posTooth) {
		float btshadow = m_BackTeethShadowSliderValue / 100.0f;

		int distToFronTeeth = posTooth < 7 ? (6 - posTooth) : (posTooth - 7);

		if (distToFronTeeth > 0)
			distToFronTeeth++;

		float bbc = 1.0f * btshadow * distToFronTeeth * distToFronTeeth / 49.0f;
		bbc = bbc < 0 ? 0 : bbc > 0.70 ? 0.70f : bbc;
		bbc = 1.0f - bbc;
		return bbc;

	}

	/**
	 * Linear in the slider with 10 as the neutral point: slider 10 gives exactly 1.
	 */
	private float getTeethBrightnessCoeff() {

		float brightness = m_BrightnessSliderValue / 100.0f;
		float deltaB = 1.00f;
		brightness -= 0.1f;
		deltaB += brightness * 0.4f;
		return deltaB;
	}

	private float getTeethWhiteningBrightnessCoeff() {
		float deltaB = 1.1f;

		return deltaB;
	}

	/**
	 * Same live list as getTeeth.
	 */
	public List<IControl> getControls() {
		return _teeth;
	}

	/**
	 * Appends without setting the holder link or updating the paint order.
	 */
	public void addControl(IControl control) {
		_teeth.add(control);
	}

	public void removeControl(IControl control) {
		_teeth.remove(control);
	}

	/**
	 * Creates one TeethHolderController on the first call; later calls return it and ignore their
	 * component.
	 */
	public IController[] Controllers(Component component) {
		if (_controllers == null)
			_controllers = new IController[] { new TeethHolderController(
					component, this) };

		return _controllers;
	}

	/**
	 * Places the tooth control points along the two arms in proportion to DISTANCES. When
	 * MoveTeeth is true, it moves each tooth by the same step as its control point, so the shape
	 * follows. The right side walks from RightPoint toward MiddlePoint for teeth 0 to 6, and the
	 * left side from MiddlePoint toward LeftPoint for teeth 7 to 13, so a non-empty list needs at
	 * least 14 teeth.
	 */
	public void CalculateToothControlsLocation(boolean MoveTeeth) {

		if (_teeth.isEmpty())
			return;
		double currentPointX;
		double currentPointY;

		double sideX;
		double sideY;

		double scaleX;
		double scaleY;

		double dx;
		double dy;

		double sum;

		// Vector from RightPoint to MiddlePoint; divided by the half sum, it gives the step per
		// DISTANCES unit.
		sideX = -RightPoint.getX() + MiddlePoint.getX();
		sideY = -RightPoint.getY() + MiddlePoint.getY();
		sum = 0;

		for (int i = 0; i <= 7; i++) {
			sum += DISTANCES[i];
		}

		scaleX = SCALE_X * sideX / sum;
		scaleY = SCALE_Y * sideY / sum;

		// Tooth 0 sits at the centre of slot 1: RightPoint at x 150 with the middle at 0 gives
		// -3.71 px per unit and x = 150 - 6.4·3.71 ≈ 126.2.
		currentPointX = RightPoint.getX()
				+ scaleX
				* (DISTANCES[0] + DISTANCES[1] / 2.0);

		currentPointY = RightPoint.getY()
				+ scaleY
				* (DISTANCES[0] + DISTANCES[1] / 2.0);

		// The delta is taken before the control point is overwritten, so move shifts the tooth by
		// exactly the control point's step.
		dx = currentPointX - ((Tooth) _teeth.get(0)).ControlPoint.getX();
		dy = currentPointY - ((Tooth) _teeth.get(0)).ControlPoint.getY();
		((Tooth) _teeth.get(0)).ControlPoint
				.setLocation(currentPointX, currentPointY);

		if (MoveTeeth)
			((Tooth) _teeth.get(0)).move(dx, dy);

		for (int i = 2; i <= 7; i++) {
			// Advances half a slot out of the previous tooth and half a slot into the next.
			currentPointX += (DISTANCES[i - 1] / 2.0 + DISTANCES[i] / 2.0)
					* scaleX;
			currentPointY += (DISTANCES[i - 1] / 2.0 + DISTANCES[i] / 2.0)
					* scaleY;

			dx = 0.0;
			dx = currentPointX - ((Tooth) _teeth.get(i - 1)).ControlPoint.getX();
			dy = currentPointY - ((Tooth) _teeth.get(i - 1)).ControlPoint.getY();

			((Tooth) _teeth.get(i - 1)).ControlPoint.setLocation(currentPointX,
					currentPointY);

			if (MoveTeeth)
				((Tooth) _teeth.get(i - 1)).move(dx, dy);
		}

		// The left arm runs from MiddlePoint outward, so its vector points away from the middle.
		sideX = LeftPoint.getX() - MiddlePoint.getX();
		sideY = LeftPoint.getY() - MiddlePoint.getY();
		sum = 0;

		for (int i = 8; i <= 15; i++) {
			sum += DISTANCES[i];

		}

		scaleX = SCALE_X * sideX / sum;
		scaleY = SCALE_Y * sideY / sum;

		// Tooth 7 sits half of slot 7 from the middle, 4.5 units, mirroring tooth 6.
		currentPointX = MiddlePoint.getX() + scaleX
				* DISTANCES[7] / 2.0;
		currentPointY = MiddlePoint.getY() + scaleY
				* DISTANCES[7] / 2.0;

		dx = (currentPointX)
				- ((Tooth) this._teeth.get(7)).ControlPoint.getX();
		dy = (currentPointY)
				- ((Tooth) this._teeth.get(7)).ControlPoint.getY();

		((Tooth) this._teeth.get(7)).ControlPoint.setLocation((currentPointX),
				(currentPointY));

		if (MoveTeeth)
			((Tooth) this._teeth.get(7)).move(dx, dy);

		for (int i = 9; i <= 14; i++) {

			currentPointX += (DISTANCES[i - 1] / 2.0 + DISTANCES[i] / 2.0)
					* scaleX;
			currentPointY += (DISTANCES[i - 1] / 2.0 + DISTANCES[i] / 2.0)
					* scaleY;

			dx = currentPointX
					- ((Tooth) this._teeth.get(i - 1)).ControlPoint.getX();
			dy = currentPointY
					- ((Tooth) this._teeth.get(i - 1)).ControlPoint.getY();

			((Tooth) this._teeth.get(i - 1)).ControlPoint.setLocation(
					currentPointX, currentPointY);
			if (MoveTeeth)
				((Tooth) this._teeth.get(i - 1)).move(dx, dy);
		}

		// Positions changed, so every cached image and the synthesis cache are invalid.
		clearCache();
		clearTransparencyBuffer();
		clearTeethSimulationBuffer();

	}

	/**
	 * Scales each of teeth 0 to 6; the arch is left as it is.
	 */
	public void ScaleRightSide(double ratio) {

		if (_teeth != null && _teeth.size() > 5) {
			for (int i = 0; i <= 6; i++) {
				Tooth t = (Tooth) _teeth.get(i);

				if (t != null) {
					t.scale(ratio);
				}

			}

		}

		setModified();
	}

	/**
	 * Same for teeth 7 to 13.
	 */
	public void ScaleLeftSide(double ratio) {

		if (_teeth != null && _teeth.size() > 12) {
			for (int i = 7; i <= 13; i++) {
				Tooth t = (Tooth) _teeth.get(i);
				if (t != null) {
					t.scale(ratio);
				}
			}
		}

		setModified();
	}

	/**
	 * Re-lays the teeth on the current arch, scales every tooth by ratio, multiplies m_Scale by it
	 * and refreshes the handles and the box. The arms keep their length, so callers lengthen them
	 * with scaleLine first.
	 */
	public void scaleTeeth(double ratio) {

		double scale = getScale();
		CalculateToothControlsLocation(true);
		ScaleRightSide(ratio);
		ScaleLeftSide(ratio);
		updateTeethTextMode();
		scale *= ratio;
		setScale(scale);
		calcRotatePoint();

	}

	/**
	 * All teeth, visible or not, appended as separate subpaths without joining.
	 */
	public Shape getShape() {

		Path2D path = new Path2D.Double();
		for (IControl t : _teeth) {
			Shape s = t.getShape();
			path.append(s, false);

		}
		return path;
	}

	

	/**
	 * Union bounds of the visible teeth; when none are visible, the result is an empty rectangle
	 * at 0,0.
	 */
	public Rectangle getBoundsTeeth() {
		Area a = new Area();
		Rectangle bounds = new Rectangle();
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null && t.isVisible()) {
				a.add(new Area(t.getShape()));
			}
		}
		bounds = a.getBounds();
		return bounds;
	}

	/**
	 * Includes the text boxes, and positions 4 to 9 count even when hidden.
	 */
	public Rectangle getBoundsTeethWithText() {
		Area a = new Area();
		Rectangle bounds = new Rectangle();
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				int indx = t.getPosition();
				if (t.isVisible() || (indx > 3 && indx < 10)) {
					a.add(new Area(t.getShape()));
					a.add(new Area(t.getTextBox()));
				}
			}
		}
		bounds = a.getBounds();
		return bounds;
	}

	/**
	 * Axis-aligned bounds spanned by box corners 0 and 2, so under rotation they can differ from
	 * the box's own extent.
	 */
	public Rectangle getBounds() {
		Rectangle bounds = new Rectangle();
		bounds.setFrameFromDiagonal(m_BoxPoint0,m_BoxPoint2);
		return bounds;
	}

	/**
	 * Origin at corner 1 with the box's own edge lengths, ignoring rotation: corners (790,500),
	 * (410,500) and (410,670) give x 410, y 500, width 380 and height 170.
	 */
	public Rectangle getBoundBox() {
		Rectangle r = new Rectangle((int) m_BoxPoint1.getX(),
				(int) m_BoxPoint1.getY(), (int) m_BoxPoint1.distance(m_BoxPoint0),
				(int) m_BoxPoint1.distance(m_BoxPoint2));
		return r;
	}

	/**
	 * Turns every tooth and both end points about MiddlePoint by the given cosine and sine;
	 * m_AngleTotal, the handles and the box are not updated here.
	 */
	public void rotate(double cosa, double sina, Point2D rotationPoint) {
		for (IControl ctrl : _teeth) {
			Tooth t = (Tooth) ctrl;
			t.rotate(cosa, sina, MiddlePoint);
		}

		double ox = LeftPoint.getX() - MiddlePoint.getX();
		double oy = LeftPoint.getY() - MiddlePoint.getY();
		LeftPoint.setLocation(new Point2D.Double(MiddlePoint.getX() + ox
				* cosa - oy * sina, MiddlePoint.getY() + ox * sina + oy * cosa));
		ox = RightPoint.getX() - MiddlePoint.getX();
		oy = RightPoint.getY() - MiddlePoint.getY();
		RightPoint.setLocation(new Point2D.Double(MiddlePoint.getX() + ox
				* cosa - oy * sina, MiddlePoint.getY() + ox * sina + oy * cosa));

		setModified();

	}

	/**
	 * Normalises the set so tooth 6's box is 8 units wide, then clears the modified flags so this
	 * sizing does not count as an edit; a box width of 16 gives a scale of 0.5. With fewer than 7
	 * teeth, nothing changes.
	 */
	public void preScale() {

		ArrayList<IControl> list = _teeth;

		if (list == null || list.size() < 7) {
			return;
		}
		Tooth t = (Tooth) list.get(6);
		double caliber = t.getCaliber();
		double tw = t.getBoxWidth();
		double defaultWidth = 8;
		double scale = defaultWidth / tw;

		preScaleToScale(scale);

		clearModified();

	}

	/**
	 * Scales both arms from MiddlePoint, and the teeth, by the factor. scaleTeeth already
	 * multiplies m_Scale; the value read first, times the measured arm ratio, replaces it, so
	 * m_Scale grows by the factor once: 1.0 and 1.25 give 1.25. The initial scale stores the
	 * factor itself.
	 */
	public void preScaleToScale(double scale) {
		double m_Scale = getScale();
		double oldLength = MiddlePoint.distance(RightPoint);
		scaleLine(MiddlePoint, RightPoint, scale);
		scaleLine(MiddlePoint, LeftPoint, scale);
		scaleTeeth(scale);

		double newLength = MiddlePoint.distance(RightPoint);
		double m_ScaleDelta = newLength / oldLength;

		m_Scale *= m_ScaleDelta;
		setScale(m_Scale);

		setInitialScale(scale);

	}

	private String getLMR() {
		String str = String.format(
				" LEFT: (%.0f,%.0f), MIDDLE (%.0f,%.0f), RIGHT (%.0f,%.0f) ",
				LeftPoint.getX(), LeftPoint.getY(), MiddlePoint.getX(),
				MiddlePoint.getY(), RightPoint.getX(), RightPoint.getY());
		return str;

	}

	/**
	 * Moves endPoint along the ray from startPoint so the distance becomes d·scale: (0,0) to
	 * (150,0) at 0.8 puts it at (120,0). Coincident points divide by zero and give NaN
	 * coordinates.
	 */
	public void scaleLine(Point2D startPoint, Point2D endPoint, double scale) {

		double d = startPoint.distance(endPoint);
		double N = d * scale;

		double x1 = startPoint.getX();
		double y1 = startPoint.getY();
		double x2 = endPoint.getX();
		double y2 = endPoint.getY();

		double dx = x2 - x1;
		double dy = y2 - y1;
		double dist = Math.sqrt(dx * dx + dy * dy);

		dx = dx / dist;
		dy = dy / dist;

		double x5 = startPoint.getX() + N * dx;
		double y5 = startPoint.getY() + N * dy;

		endPoint.setLocation(x5, y5);
	}

	/**
	 * Scales each tooth in place; the arch, m_Scale and the layout are left as they are.
	 */
	public void scale(double val) {

		for (IControl ctrl : _teeth) {
			ctrl.scale(val);

		}
		clearCache();
		setModified();
	}

	/**
	 * Turns the holder by alpha radians about MiddlePoint. The end points turn first, then the
	 * control points are re-laid without moving, then each tooth's location is turned, its angle
	 * and total angle updated and its outline rotated. The synthesis cache is cleared because
	 * synthesis receives the tooth angle.
	 */
	public void rotate(double alpha) {
		double cosa = Math.cos(alpha);
		double sina = Math.sin(alpha);

		// Rotate Left Point @ Middle Point
		double ox = LeftPoint.getX() - MiddlePoint.getX();
		double oy = LeftPoint.getY() - MiddlePoint.getY();
		LeftPoint.setLocation(new Point2D.Double(ox * cosa - oy * sina, ox
				* sina + oy * cosa));
		LeftPoint.setLocation(LeftPoint.getX() + MiddlePoint.getX(),
				LeftPoint.getY() + MiddlePoint.getY());

		// Rotate Right Point @ Middle Point
		ox = RightPoint.getX() - MiddlePoint.getX();
		oy = RightPoint.getY() - MiddlePoint.getY();
		RightPoint.setLocation(new Point2D.Double(ox * cosa - oy * sina, ox
				* sina + oy * cosa));
		RightPoint.setLocation(RightPoint.getX() + MiddlePoint.getX(),
				RightPoint.getY() + MiddlePoint.getY());

		// Got teeth to rotated positions
		CalculateToothControlsLocation(false);

		for (IControl ctrl : _teeth) {
			Tooth t = (Tooth) ctrl;

			Point2D loc = ctrl.getLocation();
			double x = 0;
			double y = 0;

			ox = loc.getX() - MiddlePoint.getX();
			oy = loc.getY() - MiddlePoint.getY();
			x = ox * cosa - oy * sina + MiddlePoint.getX();
			y = ox * sina + oy * cosa + MiddlePoint.getY();
			ctrl.setLocation(new Point2D.Double(x, y));

			// Single tooth rotatation
			t.setAngle(alpha);
			t.setAngleTotal(t.getAngleTotal() + alpha);
			t.rotate(cosa, sina, MiddlePoint);
			t.updatePoints();
		}

		m_AngleTotal += alpha;
		m_Cache.clear();
		calcRotatePoint();
		setModified();
	}

	public void rotate(double cosa, double sina) {

		throw new RuntimeException("not impemented");

	}

	public IControl getSelected() {
		return m_SelectedControl;
	}

	/**
	 * Stored and pushed to each tooth; it also decides whether draw paints the shape layer.
	 */
	public void setTransparency(int value) {
		m_Transparency = value;
		for (IControl ctrl : _teeth) {
			ctrl.setTransparency(value);
		}
		clearTransparencyBuffer();
	}

	public void setSimTransparency(int value) {
		m_SimTransparency = value;
		clearTransparencyBuffer();
	}

	public void setSimTemp(int value) {
		m_SimTemp = value;
		clearTransparencyBuffer();
	}

	/**
	 * Pushed to every tooth, then the labels are refreshed.
	 */
	public void setCaliber(double d) {
		m_Caliber = d;
		for (IControl t : _teeth) {
			Tooth tooth = (Tooth) t;
			tooth.setCaliber(m_Caliber);
		}
		updateTeethTextMode();
	}

	public int getTransparency() {
		return m_Transparency;
	}

	public int getSimTransparency() {
		return m_SimTransparency;
	}

	public int getSimTemp() {
		return m_SimTemp;
	}

	public int getHighlightsValue() {
		return this.m_HighlightsSliderValue;
	}

	public int getBrightnessValue() {
		return this.m_BrightnessSliderValue;
	}

	public void dumpControlPoints2() {

		System.out.format("TH LEFT: (%d,%d) MIDDLE: (%d,%d) RIGHT: (%d,%d) \n",
				(int) LeftPoint.getX(), (int) LeftPoint.getY(),
				(int) MiddlePoint.getX(), (int) MiddlePoint.getY(),
				(int) RightPoint.getX(), (int) RightPoint.getY());

	}

	public void dumpControlPoints() {

	}

	/**
	 * Finds the mirror partner by position. Both branches give 13 - p, so 6 ↔ 7 and 0 ↔ 13, looked
	 * up by list index. If that index lies outside the list, the list index is mirrored instead;
	 * index 0 then returns the tooth itself, and a tooth not in the list returns null.
	 */
	public Tooth GetOppositTooth(Tooth tooth) {
		int index = tooth.getPosition();
		if (index > 6) {
			index = 6 - (index - 7);
		} else {
			index = 7 + (6 - index);
		}
		if (index > -1 && index < _teeth.size()) {
			Tooth opposite = (Tooth) _teeth.get(index);
			if (opposite != null)
				return opposite;
		}

		int i = _teeth.indexOf(tooth);

		Tooth opposite = null;

		if (i > 0)
			opposite = (Tooth) _teeth.get(_teeth.size() - i - 1);

		if (i == 0)
			opposite = (Tooth) _teeth.get(0);

		return opposite;
	}

	/**
	 * Mirrors the selected tooth's position with the same 13 - index rule; an out-of-range result gives
	 * null.
	 */
	public Tooth getSelectedMirrored() {
		if (m_SelectedControl == null)
			return null;

		int index = ((Tooth) m_SelectedControl).getPosition();
		if (index > 6) {
			index = 6 - (index - 7);
		} else {
			index = 7 + (6 - index);
		}
		if (index > -1 && index < _teeth.size()) {
			return (Tooth) _teeth.get(index);
		}
		return null;
	}

	/**
	 * Clears hit, selection and phantom states on every tooth but leaves m_SelectedControl as it
	 * is.
	 */
	public void clearAllStates() {

		for (IControl t : _teeth) {
			((Tooth) t).m_Hit = false;
			((Tooth) t).setSelected(false);
			((Tooth) t).setPhantom(false);
		}
		clearTransparencyBuffer();

	}

	/**
	 * Pushes the outline flag to each tooth and mirrors it in m_bShowOutlines.
	 */
	public void setOutlineStyle(boolean set) {
		for (IControl t : _teeth) {
			((Tooth) t).setOutlineStyle(set);
		}
		setShowOutlines(set);
		clearTransparencyBuffer();
	}

	/**
	 * Style 2 turns outlines on; any other value turns both outline modes off.
	 */
	public void setOutlineStyle(int style) {
		if (style == 2) {
			m_bShowOutlinesOnly = false;
			m_bShowOutlines = true;
		} else {

			m_bShowOutlinesOnly = false;
			m_bShowOutlines = false;
		}

		for (IControl t : _teeth) {
			((Tooth) t).setOutlineStyle(style);
		}
		clearTransparencyBuffer();
	}

	public void setCadCamMode(boolean mode) {
		m_bCadCamMode = mode;
	}

	/**
	 * Sets the outline stroke width on each tooth.
	 */
	public void setOutlineStyle(float stroke) {
		for (IControl t : _teeth) {
			((Tooth) t).setOutlineStyle(stroke);
		}
		clearTransparencyBuffer();
	}

	/**
	 * Each tooth gets its own Color built from the RGB value.
	 */
	public void setOutlineStyle(Color c) {
		for (IControl t : _teeth) {
			((Tooth) t).m_OutlineColor = new Color(c.getRGB());
		}
		clearTransparencyBuffer();

	}
	
	/**
	 * Selects the tooth under p through getToothAt, which may reorder the paint order, and puts it
	 * in resize mode; returns null when nothing is hit.
	 */
	public Tooth setSelected(Point p) {
		clearAllStates();
		m_SelectedControl = getToothAt(p);

		if (m_SelectedControl != null) {
			((Tooth) m_SelectedControl).setSelected(true);
			((Tooth) m_SelectedControl).setPhantom(false);
			((Tooth) m_SelectedControl)
					.setResizeMode(true);
		}
		clearTransparencyBuffer();
		return (Tooth) m_SelectedControl;
	}

	/**
	 * Selects by position rather than by list index.
	 */
	public Tooth setSelected(int index) {
		clearAllStates();
		m_SelectedControl = getTooth(index);

		if (m_SelectedControl != null) {
			((Tooth) m_SelectedControl).setSelected(true);
			((Tooth) m_SelectedControl).setPhantom(false);
			((Tooth) m_SelectedControl)
					.setResizeMode(true);
		}
		clearTransparencyBuffer();
		return (Tooth) m_SelectedControl;
	}

	/**
	 * Returns the selected tooth if p hits it. Otherwise the selected tooth is first moved within
	 * VisualOrderTeeth to just ahead of the first entry with a lower ZPriority, and then the hit
	 * with the highest index in VisualOrderTeeth wins.
	 */
	public Tooth getToothAt(Point p) {

		Tooth tooth = null;


		if (m_SelectedControl != null && m_SelectedControl.isHitted(p)) {
			return (Tooth) m_SelectedControl;
		}

		// Move the selected tooth in front of teeth with lower priority
		if (m_SelectedControl != null) {
			int i = 0;
			// Counts leading entries whose ZPriority is at least the selected tooth's: with two
			// such entries, i is 2 and the tooth moves to index 1; i = 0 is raised to 1, so the
			// index stays 0.
			for (i = 0; VisualOrderTeeth.size() > i
					&& VisualOrderTeeth.get(i).ZPriority >= ((Tooth) m_SelectedControl).ZPriority; i++) {
			}

			if (i == 0)
				i = 1;
			int oldIndex = VisualOrderTeeth.indexOf(m_SelectedControl);
			int newIndex = i - 1;
			if (oldIndex >= 0) {
				IControl ctrl = VisualOrderTeeth.get(oldIndex);
				VisualOrderTeeth.remove(oldIndex);
				VisualOrderTeeth.add(newIndex, (Tooth) ctrl);
			}
		}

		for (IControl t : VisualOrderTeeth) {

			if (t.isHitted(p)) {
				tooth = (Tooth) t;
			}
		}

		return tooth;
	}

	/**
	 * Flags every invisible tooth under p as a phantom and clears the flag on all the others;
	 * returns the last one hit, or null.
	 */
	public Tooth getInvisibleToothAt(Point p) {

		Tooth tooth = null;
		for (IControl t : _teeth) {

			if (t.isHitted(p) && !t.isVisible()) {
				((Tooth) t).setPhantom(true);
				tooth = (Tooth) t;
			} else {
				((Tooth) t).setPhantom(false);
			}
		}
		clearTransparencyBuffer();
		return tooth;
	}

	/**
	 * Stroke of tooth 0; 1.0 for an empty list.
	 */
	public float getStroke() {
		if ((_teeth != null) & (!_teeth.isEmpty())) {
			return ((AbstractControlWithPoints) _teeth.get(0)).m_Stroke;
		}
		return 1.0f;
	}

	/**
	 * Sorts in place by ascending ZPriority; Collections.sort is stable, so teeth with equal
	 * priorities keep their order.
	 */
	public ArrayList<Tooth> sortVisualOrder(ArrayList<Tooth> list) {
		Collections.sort(list, ControlComparator);
		return list;
	}

	public static Comparator<Tooth> ControlComparator = new Comparator<Tooth>() {
		public int compare(Tooth ctrl1, Tooth ctrl2) {
			if (ctrl1.ZPriority > ctrl2.ZPriority)
				return 1;
			else if (ctrl1.ZPriority < ctrl2.ZPriority)
				return -1;
			else
				return 0;
		}
	};
	private float m_BoxTopDelta;
	private float m_BoxBottomDelta;
	private float m_BoxRightDelta;
	private float m_BoxLeftDelta;
	private boolean m_UserModifed;

	/**
	 * Builds pairs from the centre outward: with 14 teeth the order is 6, 7, 5, 8, ..., 0, 13.
	 * With an odd count, the middle element of the list is left out; for 15 teeth that is index 7.
	 */
	public void OrderTeeth() {
		VisualOrderTeeth.clear();
		for (int i = 0; i < _teeth.size() / 2; i++) {
			int j1 = (_teeth.size() / 2) - i - 1;
			int j2 = (_teeth.size() - j1 - 1);

			VisualOrderTeeth.add((Tooth) _teeth.get(j1));
			VisualOrderTeeth.add((Tooth) _teeth.get(j2));
			int k1 = (_teeth.size() / 2) - i - 1;
			int i1 = (_teeth.size() - k1 - 1);
		}
	}

	public double m_startDistance;

	public double getScale() {
		return m_Scale;
	}


	/**
	 * Locks every tooth when editing is disabled.
	 */
	public void setToothEditEnabled(boolean val) {
		m_ToothEditEnabled = val;
		for (IControl t : _teeth) {
			((Tooth) t).setLocked(!val);
		}
	}

	public boolean isToothEditEnabled() {
		return m_ToothEditEnabled;
	}

	public double getCaliber() {
		return m_Caliber;
	}

	/**
	 * Builds the template right away; null clears it through createSmileAreTemplate's else branch.
	 */
	public void setSmileArea(SmileArea smileArea) {
		m_SmileArea = smileArea;
		clearTransparencyBuffer();

		clearSmileAreaBuffer();
		createSmileAreTemplate();
		m_Cache.clear();
	}

	/**
	 * The template carries the lip shadow as a fraction of the slider, 50 giving 0.5; the lip
	 * shadow caches and the buffer are marked dirty.
	 */
	private void createSmileAreTemplate() {
		if (m_SmileArea != null) {
			m_SmileAreaTemplate = m_SmileArea
					.getSmileAreaSmoothTemplateImage2((1.0f*m_UpperLIpShadowSliderValue) / 100.0f);
			m_CachedLipShadowDirty = true;
			m_CachedLipShadow2Dirty = true;
			clearTransparencyBuffer();
		} else {
			m_SmileAreaTemplate = null;

		}
	}

	public void dumpPos() {
		System.out.format(
				"TEETH TEMPLATE HOLDER  MIDDLE: (%f,%f) SCALE %f \n",
				MiddlePoint.getX(), MiddlePoint.getY(), m_Scale);
	}

	public void dumpAll() {
	}

	/**
	 * Cleans each tooth, empties both lists and every cache, and drops the controllers array.
	 */
	public void cleanup() {
		_controllers = null;
		if (_teeth != null) {
			for (IControl c : _teeth) {
				Tooth t = (Tooth) c;
				t.cleanup();
				t = null;
			}
			_teeth.clear();
		}

		VisualOrderTeeth.clear();
		clearCache();
	}

	/**
	 * Full invalidation: empties the photo cache and marks the transparency and smile buffers
	 * dirty.
	 */
	public void clearCache() {

		m_Cache.clear();
		this.clearTransparencyBuffer();
		this.clearTeethSimulationBuffer();
		clearSmileAreaBuffer();

	}

	/**
	 * Drops the cached image of one tooth, but only if that tooth appears in the paint order; an
	 * empty paint order removes nothing.
	 */
	public void clearCache(Tooth tooth) {

		for (int i = VisualOrderTeeth.size() - 1; i > -1; i--) {
			Tooth t = VisualOrderTeeth.get(i);
			if (t == tooth) {
				m_Cache.remove(t.getPosition());
			}
		}

	}

	/**
	 * With golden ratio on, the box width of the tooth at index 5 is the reference passed to every
	 * tooth, so at least 6 teeth are needed; with it off, the reference is 1.
	 */
	public void updateTeethTextMode() {
		double refValue = 1;
		if (m_TeethGoldenRatio) {
			refValue = ((Tooth) _teeth.get(5)).getBoxWidth();
		}

		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.setTextGoldenRatio(m_TeethGoldenRatio, refValue);
			}
		}
		clearTransparencyBuffer();
	}

	/**
	 * Records the undo step before the change, so undo can bring back the previous shades; each
	 * tooth gets its own Color.
	 */
	public void setTeethShade(Color color, String title) {

		if (m_UndoEnabled && m_UndoManager != null) {
			m_UndoManager.createTeethColorChange(this, color, title);
		}

		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.setShade(new Color(color.getRGB()));
				t.setShadeName(title);
			}

		}
		clearTransparencyBuffer();
		this.clearTeethSimulationBuffer();
	}

	/**
	 * Applies colours in list order. A value of 0 leaves that tooth's shade alone, and surplus
	 * entries in either the array or the list are ignored. 0 is what getToothShades writes for a
	 * tooth without a shade.
	 */
	public void setToothShades(int[] colors) {
		if (colors == null)
			return;

		int i = 0;
		for (IControl c : _teeth) {
			if (i >= _teeth.size() || i >= colors.length)
				break;
			if (colors[i] != 0) {
				Tooth t = (Tooth) c;
				t.setShade(new Color(colors[i]));
				t.setShadeName(ColorSelectionStripe.getShadeNamebyColor(t
						.getShade()));
			}

			i++;
		}

		this.clearTeethSimulationBuffer();
	}

	/**
	 * Null teeth and teeth without a shade stay 0 in the array.
	 */
	public int[] getToothShades() {
		int[] colors = new int[_teeth.size()];

		int i = 0;
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				if (t.getShade() != null) {
					colors[i] = t.getShade().getRGB();
				} else {
					colors[i] = 0;
				}
			}
			i++;
		}
		return colors;
	}

	public void setViewScale(double viewscale) {
		m_ViewScale = viewscale;
	}

	/**
	 * Straight distance between the end points, not the length along both arms.
	 */
	public double getWidth() {
		if (LeftPoint != null && RightPoint != null)
			return LeftPoint.distance(RightPoint);
		else
			return 0;
	}

	/**
	 * Midpoint of the bounds centres of teeth 6 and 7; with fewer than 8 teeth, a copy of
	 * RotationPoint.
	 */
	public Point2D getTeethCenterLocation() {
		Point2D pnt = new Point2D.Double(RotationPoint.getX(),
				RotationPoint.getY());
		double x = 0;
		double y = 0;
		if (_teeth != null && _teeth.size() > 7) {
			Tooth t1 = (Tooth) _teeth.get(6);
			Tooth t2 = (Tooth) _teeth.get(7);

			double x1 = t1.getShape().getBounds().getCenterX();
			double y1 = t1.getShape().getBounds().getCenterY();
			double x2 = t2.getShape().getBounds().getCenterX();
			double y2 = t2.getShape().getBounds().getCenterY();

			x = (x1 + x2) / 2;
			y = (y1 + y2) / 2;
			pnt.setLocation(x, y);
		}
		return pnt;
	}

	public double getAngleTotal() {
		return m_AngleTotal;
	}

	public void setAngleTotal(double a) {
		m_AngleTotal = a;

	}

	public int getType() {
		return m_TeethHolderType;
	}

	public void setType(int t) {
		m_TeethHolderType = t;
	}

	/**
	 * Builds the rotated holder box around MiddlePoint. The top edge lies N11 above and the bottom
	 * N12 below; the right side lies 40 px beyond RightPoint's distance and the left 40 px beyond
	 * LeftPoint's. With 7 or more teeth, N11 is the distance to tooth 6's top box point plus 30,
	 * and N12 is how far box point 2 lies beyond the middle as seen from RotationPointTop, plus
	 * 50.
	 */
	public void calcBoxPoints() {

		double m_CenterScreenX = MiddlePoint.getX();
		double m_CenterScreenY = MiddlePoint.getY();

		double N1 = 30.0;
		double N1B = 60.0;
		double N2 = 50.0;

		// (sina, -cosa) points up along the rotated axis, and (sina2, cosa2) = (-cosa, sina)
		// points across it.
		double sina = Math.sin(m_AngleTotal);
		double cosa = Math.cos(m_AngleTotal);

		double sina2 = Math.sin(m_AngleTotal - Math.PI / 2);
		double cosa2 = Math.cos(m_AngleTotal - Math.PI / 2);

		double x0 = m_CenterScreenX;
		double y0 = m_CenterScreenY;

		RxVector2 pv1 = new RxVector2(x0 + N1B * sina, y0 - N1B * cosa);
		RxVector2 pv2 = new RxVector2(x0 - N1 * sina, y0 + N1 * cosa);

		pv1 = new RxVector2(x0 + N2 * sina2, y0 - N2 * cosa2);
		pv2 = new RxVector2(x0 - N2 * sina2, y0 + N2 * cosa2);

		float N11 = (float) RotationPointTop.distance(MiddlePoint);
		float N12 = (float) RotationPoint.distance(MiddlePoint);

		float N21 = (float) RightPoint.distance(MiddlePoint) + 40;
		float N22 = (float) LeftPoint.distance(MiddlePoint) + 40;

		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			if (t != null) {
				Point2D[] boxpoints = t.getBoxPoints();
				Point2D pptop = boxpoints != null && boxpoints.length > 0 ? boxpoints[1]
						: t.getToothTopPoint();
				double dd = pptop.distance(MiddlePoint);
				double dd2 = RotationPointTop.distance(boxpoints[2])
						- RotationPointTop.distance(MiddlePoint);

				N11 = (float) (dd + 30.0);
				N12 = (float) (dd2 + 50.0);
			}
		}

		pv1 = new RxVector2(m_CenterScreenX + N11 * sina, m_CenterScreenY
				- N11 * cosa);
		pv2 = new RxVector2(m_CenterScreenX - N12 * sina, m_CenterScreenY
				+ N12 * cosa);

		// At angle 0, with the middle at (600,600), arms of 150, N11 of 100 and N12 of 70, the
		// corners are (790,500), (410,500), (410,670) and (790,670).
		m_BoxPoint0 = new Point2D.Double(pv1.x - N21 * sina2, pv1.y + N21
				* cosa2);
		m_BoxPoint1 = new Point2D.Double(pv1.x + N22 * sina2, pv1.y - N22
				* cosa2);
		m_BoxPoint2 = new Point2D.Double(pv2.x + N22 * sina2, pv2.y - N22
				* cosa2);
		m_BoxPoint3 = new Point2D.Double(pv2.x - N21 * sina2, pv2.y + N21
				* cosa2);

	}

	/**
	 * Alternative box: the half-widths are the distances of each end point from the segment
	 * MiddlePoint–RotationPoint, the heights are a quarter of those, and the corners are turned by
	 * the holder angle about MiddlePoint.
	 */
	public void calcBoxPoints22() {

		double x = -100;
		double y = -50;

		x = -distToSegment(new RxVector2(LeftPoint), new RxVector2(
				MiddlePoint), new RxVector2(RotationPoint));

		y = -x * 0.25;
		double angle = -m_AngleTotal;
		double x2 = x * Math.cos(angle) - y * Math.sin(angle)
				+ MiddlePoint.getX();
		double y2 = x * Math.sin(angle) + y * Math.cos(angle)
				+ MiddlePoint.getY();

		m_BoxPoint0 = new Point2D.Double(x2, y2);

		x = 100;
		y = -50;

		x = distToSegment(new RxVector2(RightPoint),
				new RxVector2(MiddlePoint), new RxVector2(RotationPoint));

		y = -x * 0.25;
		angle = m_AngleTotal;
		x2 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePoint.getX();
		y2 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePoint.getY();

		m_BoxPoint1 = new Point2D.Double(x2, y2);

		x = 100;
		y = 50;

		x = distToSegment(new RxVector2(RightPoint),
				new RxVector2(MiddlePoint), new RxVector2(RotationPoint));

		y = x * 0.25;
		angle = -m_AngleTotal;
		x2 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePoint.getX();
		y2 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePoint.getY();

		m_BoxPoint2 = new Point2D.Double(x2, y2);

		x = -100;
		y = 50;

		x = -distToSegment(new RxVector2(LeftPoint),
				new RxVector2(MiddlePoint), new RxVector2(RotationPoint));

		y = x * 0.25;
		angle = -m_AngleTotal;
		x2 = x * Math.cos(angle) - y * Math.sin(angle) + MiddlePoint.getX();
		y2 = x * Math.sin(angle) + y * Math.cos(angle) + MiddlePoint.getY();

		m_BoxPoint3 = new Point2D.Double(x2, y2);

	}

	/**
	 * True when p is strictly closer than DIST to the top edge 0-1.
	 */
	public boolean isHitBoxEdgeTop(Point2D p, double DIST) {
		double d = distToSegment(new RxVector2(p.getX(), p.getY()),
				new RxVector2(m_BoxPoint0.getX(), m_BoxPoint0.getY()),
				new RxVector2(m_BoxPoint1.getX(), m_BoxPoint1.getY()));
		return (d < DIST);
	}

	public boolean isHitBoxEdgeBottom(Point2D p, double DIST) {
		double d = distToSegment(new RxVector2(p.getX(), p.getY()),
				new RxVector2(m_BoxPoint2.getX(), m_BoxPoint2.getY()),
				new RxVector2(m_BoxPoint3.getX(), m_BoxPoint3.getY()));
		return (d < DIST);
	}

	public boolean isHitBoxEdgeRight(Point2D p, double DIST) {
		double d = distToSegment(new RxVector2(p.getX(), p.getY()),
				new RxVector2(m_BoxPoint3.getX(), m_BoxPoint3.getY()),
				new RxVector2(m_BoxPoint0.getX(), m_BoxPoint0.getY()));
		return (d < DIST);
	}

	public boolean isHitBoxEdgeLeft(Point2D p, double DIST) {
		double d = distToSegment(new RxVector2(p.getX(), p.getY()),
				new RxVector2(m_BoxPoint1.getX(), m_BoxPoint1.getY()),
				new RxVector2(m_BoxPoint2.getX(), m_BoxPoint2.getY()));
		return (d < DIST);
	}

	/**
	 * Splits the box along diagonal 0-2 into two triangles; the in-triangle test is strict, so
	 * points exactly on an edge or on the diagonal fall in neither.
	 */
	public boolean isHitBoxInside(Point2D pnt, double DIST) {
		if (isPointInTriangle(pnt, m_BoxPoint1, m_BoxPoint0, m_BoxPoint2)) {
			return true;
		} else if (isPointInTriangle(pnt, m_BoxPoint0, m_BoxPoint3,
				m_BoxPoint2)) {
			return true;
		}
		return false;
	}

	/**
	 * Sign test on the unnormalised barycentric weights s and t against twice the signed area A;
	 * flipping all three for clockwise triangles makes the result independent of winding.
	 */
	public static boolean isPointInTriangle(Point2D p, Point2D p0, Point2D p1,
			Point2D p2) {
		double s = p0.getY() * p2.getX() - p0.getX() * p2.getY()
				+ (p2.getY() - p0.getY()) * p.getX()
				+ (p0.getX() - p2.getX()) * p.getY();
		double t = p0.getX() * p1.getY() - p0.getY() * p1.getX()
				+ (p0.getY() - p1.getY()) * p.getX()
				+ (p1.getX() - p0.getX()) * p.getY();
		if ((s < 0) != (t < 0))
			return false;
		double A = -p1.getY() * p2.getX() + p0.getY() * (p2.getX() - p1.getX())
				+ p0.getX() * (p1.getY() - p2.getY()) + p1.getX() * p2.getY();
		if (A < 0.0) {
			s = -s;
			t = -t;
			A = -A;
		}

		return s > 0 && t > 0 && (s + t) < A;
	}

	public double sqr(double x) {
		return x * x;
	}

	public double dist2(RxVector2 v, RxVector2 w) {
		return sqr(v.x - w.x) + sqr(v.y - w.y);
	}

	/**
	 * Projects p onto the segment as parameter t and clamps it to the ends; a zero-length segment
	 * returns the squared distance to v.
	 */
	public double distToSegmentSquared(RxVector2 p, RxVector2 v, RxVector2 w) {
		double l2 = dist2(v, w);
		if (l2 == 0)
			return dist2(p, v);
		double t = ((p.x - v.x) * (w.x - v.x) + (p.y - v.y) * (w.y - v.y)) / l2;

		if (t < 0)
			return dist2(p, v);
		if (t > 1)
			return dist2(p, w);

		double x = v.x + t * (w.x - v.x);
		double y = v.y + t * (w.y - v.y);

		return dist2(p, new RxVector2(x, y));
	}

	public double distToSegment(RxVector2 p, RxVector2 v, RxVector2 w) {
		return Math.sqrt(distToSegmentSquared(p, v, w));
	}

	/**
	 * Places RotationPoint below MiddlePoint at 0.4 of the right arm and RotationPointTop above it
	 * at the full arm, then turns both by m_AngleTotal and rebuilds the box; a 150 px arm gives 60
	 * below and 150 above.
	 */
	public void calcRotatePoint() {
		double angle = m_AngleTotal;
		double d1 = RightPoint.distance(MiddlePoint);
		double N1 = d1 / 2.5;
		double N2 = d1;
		double x0 = MiddlePoint.getX();
		double y0 = MiddlePoint.getY() + N1;
		RotationPoint.setLocation(x0, y0);

		double x = RotationPoint.getX() - MiddlePoint.getX();
		double y = RotationPoint.getY() - MiddlePoint.getY();
		double x2 = x * Math.cos(angle) - y * Math.sin(angle)
				+ MiddlePoint.getX();
		double y2 = x * Math.sin(angle) + y * Math.cos(angle)
				+ MiddlePoint.getY();
		RotationPoint.setLocation(x2, y2);

		x0 = MiddlePoint.getX();
		y0 = MiddlePoint.getY() - N2;
		RotationPointTop.setLocation(x0, y0);

		x = RotationPointTop.getX() - MiddlePoint.getX();
		y = RotationPointTop.getY() - MiddlePoint.getY();
		x2 = x * Math.cos(angle) - y * Math.sin(angle)
				+ MiddlePoint.getX();
		y2 = x * Math.sin(angle) + y * Math.cos(angle)
				+ MiddlePoint.getY();
		RotationPointTop.setLocation(x2, y2);

		calcBoxPoints();

	}

	private boolean m_bShowEmptyBoxes = true;
	private boolean m_bShowBoxes = false;
	private boolean m_bShowOutlines = false;
	private boolean m_bShowOutlinesOnly = false;
	private boolean m_bCadCamMode = false;

	/**
	 * Created lazily by getUndoHanlder while undo is enabled.
	 */
	private THCUndo m_UndoManager;
	private boolean m_UndoEnabled = true;
	private int m_HighlightsSliderValue = 0;
	private int m_BrightnessSliderValue = 0;
	private int m_UpperLIpShadowSliderValue = 50;
	private int m_BackTeethShadowSliderValue = 50;
	private Rectangle m_BoundsWithText;
	private SmileAreaTemplate m_SmileAreaTemplate;
	private int m_ImageWidth;
	private int m_ImageHeight;

	/**
	 * Stretches every tooth, then rebuilds the box, whose edges follow tooth 6's box.
	 */
	public void stretchDown(double dy) {
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.stretchDown(dy);
			}
		}
		calcBoxPoints();
		setModified();

	}

	public void stretchTop(double dy) {
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.stretchTop(dy);
			}
		}
		calcBoxPoints();
		setModified();

	}

	public void stretchLeft(double dx) {
		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.stretchLeft(dx);
			}
		}
		calcBoxPoints();
		setModified();

	}

	public void stretchRight(double dx) {

		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			if (t != null) {
				t.stretchRight(dx);
			}
		}
		calcBoxPoints();
		setModified();

	}

	public boolean isUserModified() {
		return m_UserModifed;
	}

	public void setUserModified(boolean val) {
		m_UserModifed = val;
	}

	public int getTeethShapeStyle() {
		return m_TeethShapeStyle;
	}

	public int getTeethShapeLibraryStyle() {
		return m_TeethShapeStyleInLibrary;
	}

	public void setTeethShapeStyle(int style) {
		m_TeethShapeStyle = style;
	}

	public void setTeethShapeLibraryStyle(int style) {
		m_TeethShapeStyleInLibrary = style;
	}

	public void setScale(double scale) {
		setScale(scale, false);
	}

	/**
	 * With bsetToTeeth, the value is also written to every tooth.
	 */
	public void setScale(double scale, boolean bsetToTeeth) {
		m_Scale = scale;
		if (bsetToTeeth) {
			if (_teeth != null) {
				for (IControl c : _teeth) {
					Tooth t = (Tooth) c;
					if (t != null) {
						t.setScale(scale);
					}
				}
			}
		}
	}

	public double getViewScale() {
		return m_ViewScale;
	}

	public void setShowEmptyBoxes(boolean b) {
		m_bShowEmptyBoxes = b;
		clearTransparencyBuffer();
	}

	/**
	 * Read from tooth 6; false with fewer than 7 teeth.
	 */
	public boolean getGoldenRatioMode() {
		boolean on = false;
		if (_teeth != null && _teeth.size() > 6) {
			Tooth t = (Tooth) _teeth.get(6);
			if (t != null) {
				on = t.isGoldenRatioOn();
			}
		}
		return on;

	}

	public void setShowBoxes(boolean b) {
		m_bShowBoxes = b;
		clearTransparencyBuffer();
	}

	public void setShowOutlines(boolean b) {
		m_bShowOutlines = b;
		clearTransparencyBuffer();
	}

	/**
	 * Written to every tooth as well, so the entries must be non-null.
	 */
	public void setInitialScale(double scale) {
		m_InitScale = scale;
		if (_teeth != null) {
			for (IControl c : _teeth) {
				Tooth t = (Tooth) c;
				t.setInitialScale(scale);
			}
		}
	}

	public double getInitScale() {
		return m_InitScale;
	}

	/**
	 * Optionally pushes visibility to each tooth.
	 */
	public void setVisible(boolean visible, boolean setToTeeth) {
		setVisible(visible);
		if (setToTeeth) {
			for (IControl c : _teeth) {
				if (c != null) {
					c.setVisible(visible);
				}
			}
		}
		clearTransparencyBuffer();
	}

	public void setTextFadeOut(boolean b) {

		for (IControl c : _teeth) {
			if (c != null && c instanceof Tooth) {
				((Tooth) c).setTextFadeout(b);
			}
		}
		clearTransparencyBuffer();
	}
	
	/**
	 * Replaces the set with new Tooth objects built from toothSet, baking each source scale into
	 * the points and naming them Tooth:0, Tooth:1 and so on. Shades are kept by index, the
	 * controller's angle is applied again, and the saved endpoints and scale are restored as in
	 * createDefaultList(int).
	 */
	public void createDefaultList(ArrayList<Tooth> toothSet) {

		if (m_Controller != null) {
			TeethHolderController thc = (TeethHolderController) m_Controller;
			thc.setToothEditModeOff();
		}

		double currentScale = 1.0;
		if (_teeth != null && !_teeth.isEmpty()) {
			Tooth t = (Tooth) _teeth.get(0);
			currentScale = t.getScale();
		}

		clearAllStates();

		double[] teethScales = new double[_teeth.size()];
		ColorSelectionStripe.ColorItem[] teethShades = new ColorSelectionStripe.ColorItem[_teeth.size()];
		ArrayList<Tooth> teethOriginals = new ArrayList<Tooth>();
		for (IControl t : _teeth) {
			Tooth t2 = ((Tooth) t).copy();
			t2.setContoller(m_Controller);
			teethOriginals.add(t2);
		}

		for (int i = 0; i < _teeth.size(); i++) {
			Tooth t = (Tooth) _teeth.get(i);
			teethScales[i] = t.getScale();
			if (t.getShade() != null) {
				teethShades[i] = new ColorSelectionStripe.ColorItem(t.getShade(), t.getShadeName());
			}

			t.cleanup();
		}

		_teeth.clear();
		m_Cache.clear();

		m_SelectedControl = null;
		m_AngleTotal = 0.0;

		TeethHolder th = this;

		Point2D currentLeftPoint = new Point2D.Double(LeftPoint.getX(),
				LeftPoint.getY());
		Point2D currentRightPoint = new Point2D.Double(RightPoint.getX(),
				RightPoint.getY());
		Point2D middlePoint = new Point2D.Double(th.MiddlePoint.getX(),
				th.MiddlePoint.getY());
		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		ArrayList<Tooth> teeth = new ArrayList<Tooth>();
		
		ArrayList<Tooth> teeth2 = new ArrayList<Tooth>();
		
		for (Tooth t : toothSet)  {
			Tooth t2 = t.copy();
			t2.setContoller(m_Controller);
			teeth.add(t2);
		}

		int indx = 0;
		
		for (Tooth t : teeth) {
			double scale = t.getScale();
			Point2D[] points = new Point2D[t.Points.length];
			int j = 0;
			for (int i = 0; i < t.Points.length; i++) {
				// Point (10, 4) at scale 1.5 becomes (15, 6).
				double x = t.Points[i].getX() * scale;
				double y = t.Points[i].getY() * scale;
				points[j++] = new Point2D.Double(x, y);
			}
			Tooth t2 = new Tooth(this, points);
			t2.setLocation(t.getLocation());
			t2.ControlPoint = new Point2D.Double(t.ControlPoint.getX(),
					t.ControlPoint.getY());
			t2.setId(String.format("Tooth:%d", indx));
			t2.setPosition(indx);
			t2.clearModified();

			teeth2.add(t2);

			indx++;
			
		}

		indx = 0;
		for (Tooth t : teeth2) {
		
			t.updatePoints();
			t.setControlsHolder(this);
			t.setZOrder(indx);
			t.setCaliber(m_Caliber);

			if (indx < teethShades.length) {
				ColorSelectionStripe.ColorItem ttc = teethShades[indx];
				if (ttc != null) {
					t.setShade(new Color(ttc.color.getRGB()));
					t.setShadeName(ttc.title);
				}
			}

			if (indx < 3 || indx > 10) {
				t.setVisible(false);
			} else {
				t.setVisible(true);
			}

			indx++;
			_teeth.add(t);
		}
			

		LeftPoint.setLocation(MiddlePoint.getX() - 150.0, MiddlePoint.getY());
		RightPoint.setLocation(MiddlePoint.getX() + 150.0, MiddlePoint.getY());
		CalculateToothControlsLocation(false);

		OrderTeeth();
		setLocation(middlePoint);

		if (th != null && m_Controller != null) {
			TeethHolderController thc = (TeethHolderController) m_Controller;
			// Read before the total is zeroed, so the controller turns the new set by the full
			// angle.
			double da = thc.getAngleTotal();

			th.setAngleTotal(0.0);
			thc.rotate(da);
			th.setAngleTotal(da);
		}

		LeftPoint.setLocation(currentLeftPoint);
		RightPoint.setLocation(currentRightPoint);

		TeethHolderController thc = (TeethHolderController) m_Controller;

		double s = getScale();
		scaleTeeth(s);
		setScale(s);

		updateTeethTextMode();
		setModified();

		m_teethUUID = th.getTeethUUID();
	}
	
	/**
	 * Also pushes the controller to every tooth.
	 */
	public void setContoller(IController controller) {
		super.setContoller(controller);
		if (_teeth != null) {
			for (IControl c : _teeth) {
				if (c != null) {
					c.setContoller(controller);
				}
			}
		}
	}

	/**
	 * Positions 3 to 10 by list order, as in the default sets.
	 */
	public void setDefaultVisibleSet() {
		int indx = 0;
		for (IControl t : _teeth) {
			if (indx < 3 || indx > 10) {
				t.setVisible(false);
			} else {
				t.setVisible(true);
			}
			indx++;
		}
	}

	public void updatePoints() {
		if (_teeth != null) {
			for (IControl c : _teeth) {
				if (c != null) {
					Tooth t = (Tooth) c;
					t.updatePoints();
				}
			}

			clearTeethSimulationBuffer();
		}
	}

	/**
	 * Marks the images dirty but keeps the synthesised teeth; clearTeethSimulationBuffer also
	 * drops those.
	 */
	public void clearTransparencyBuffer() {
		m_TransparencyBufferDirty = true;
		m_CachedTeethBoxesDirty = true;
		m_m_CachedTeethOutlinesDirty = true;
	}

	/**
	 * Also empties the per-tooth cache, so every tooth is synthesised again.
	 */
	public void clearTeethSimulationBuffer() {
		m_TransparencyBufferDirty = true;
		m_CachedTeethBoxesDirty = true;
		m_m_CachedTeethOutlinesDirty = true;
		m_Cache.clear();
	}

	/**
	 * Marks the smile-area images dirty together with the main buffer.
	 */
	public void clearSmileAreaBuffer() {
		m_TransparencyBufferDirty = true;
		m_CachedLipShadowDirty = true;
		m_CachedLipShadow2Dirty = true;
		m_CachedSmileAreaEdgeBlendingDirty = true;
		m_CachedSmileAreaPhotoImageDirty = true;
	}

	public CAnnotation getAnnotation() {
		return Annotation;
	}

	public void setAnnotation(CAnnotation annotation) {
		Annotation = annotation;
	}

	/**
	 * Points closer than 0.001 count as equal.
	 */
	public static boolean equalsNearly(Point2D p1, Point2D p2) {

		if (p1.distance(p2) < 0.001) {
			return true;
		}
		return false;

	}

	public static boolean equalsNearly(double p1, double p2) {

		if (Math.abs(p1 - p2) < 0.001) {
			return true;
		}
		return false;

	}

	/**
	 * Equal when the three arch points match within 0.001 and every pair of teeth visible in both
	 * holders, matched by position, has an equal shape; teeth hidden in either holder, or without
	 * a partner, are not compared.
	 */
	public boolean equalsShape(TeethHolder holder) {
		boolean b = true;

		b = b && equalsNearly(holder.LeftPoint, LeftPoint);
		b = b && equalsNearly(holder.RightPoint, RightPoint);
		b = b && equalsNearly(holder.MiddlePoint, MiddlePoint);

		if (!b) {
			return b;
		}

		ArrayList<IControl> otherTeeth = holder.getTeeth();

		for (IControl c : _teeth) {
			Tooth t = (Tooth) c;
			int pos = t.getPosition();
			Tooth ot = holder.getToothWithPosition(otherTeeth, pos);
			if (t != null && ot != null && t.isVisible() && ot.isVisible()) {
				b = b && t.equalsShape(ot);
			}

			if (!b) {
				return b;
			}

		}
		return b;
	}

	/**
	 * Rebuilds RightPoint by turning the left arm about MiddlePoint by minus twice the angle
	 * calcAngle2D returns against the axis to RotationPointTop, then refreshes the handles and
	 * re-lays the teeth.
	 */
	public void calculateRightPointLocationFromLeft() {
		double x = LeftPoint.getX() - MiddlePoint.getX();
		double y = LeftPoint.getY() - MiddlePoint.getY();

		double angle = AbstractControlWithPoints.calcAngle2D(RotationPointTop,
				MiddlePoint, LeftPoint, MiddlePoint);
		angle = -2 * angle;

		double x1 = x * Math.cos(angle) - y * Math.sin(angle)
				+ MiddlePoint.getX();
		double y1 = x * Math.sin(angle) + y * Math.cos(angle)
				+ MiddlePoint.getY();
		RightPoint.setLocation(x1, y1);
		calcRotatePoint();
		CalculateToothControlsLocation(true);
	}

	/**
	 * Same as above with the arms swapped.
	 */
	public void calculateLeftPointLocationFromRight() {

		double x = RightPoint.getX() - MiddlePoint.getX();
		double y = RightPoint.getY() - MiddlePoint.getY();

		double angle = AbstractControlWithPoints.calcAngle2D(RotationPointTop,
				MiddlePoint, RightPoint, MiddlePoint);
		angle = -2 * angle;

		double x1 = x * Math.cos(angle) - y * Math.sin(angle)
				+ MiddlePoint.getX();
		double y1 = x * Math.sin(angle) + y * Math.cos(angle)
				+ MiddlePoint.getY();
		LeftPoint.setLocation(x1, y1);
		calcRotatePoint();
		CalculateToothControlsLocation(true);

	}

	/**
	 * Creates the undo manager on the first call while undo is enabled, and otherwise returns
	 * whatever exists, which can be null. After an undo or redo, the listener refreshes the
	 * controller's rotation point and component.
	 */
	public THCUndo getUndoHanlder() {
		if (m_UndoEnabled && m_UndoManager == null) {
			m_UndoManager = new THCUndo();
			m_UndoManager.enableUndoManager();
			m_UndoManager.setExecuteListener(new IUndoCommandExecuteNotification() {

				@Override
				public void NotifyOnRedo(UndoCommand cmd) {
					IController c = getContoller();
					if (c != null && c instanceof TeethHolderController) {
						TeethHolderController thc = (TeethHolderController) c;
						thc.calcRotatePoint();
						thc.updateComponent();
					}

				}

				@Override
				public void NotifyOnUndo(UndoCommand cmd) {

					IController c = getContoller();
					if (c != null && c instanceof TeethHolderController) {
						TeethHolderController thc = (TeethHolderController) c;
						thc.calcRotatePoint();
						thc.updateComponent();
					}

				}

				@Override
				public void NotifyOnDispose(UndoCommand cmd) {

				}
			});
		}
		return m_UndoManager;
	}
	
	/**
	 * Also pushes the flag to every tooth.
	 */
	public void setUndoEnabled(boolean b) {
		m_UndoEnabled = b;
		for (IControl c :_teeth) {
			Tooth t = (Tooth)c;
			if (t != null) {
				t.setUndoEnabled(b);
			}
		}
	}
	/**
	 * Highlights go into synthesis, so the cache is cleared; brightness, below, is applied at
	 * recolouring time and only needs the buffer marked dirty.
	 */
	public void setHighlightsValue(int value) {

		m_HighlightsSliderValue = value;
		clearTransparencyBuffer();
		m_Cache.clear();

	}

	public void setBrightnessValue(int value) {
		m_BrightnessSliderValue = value;
		clearTransparencyBuffer();

	}

	/**
	 * An existing template is kept; regeneratePhotorealisticTooh writes the new lip value into it,
	 * which the cleared cache forces for every tooth.
	 */
	public void setUpperLipShadowValue(int val) {
		m_UpperLIpShadowSliderValue = val;
		if (m_SmileAreaTemplate == null) {
			createSmileAreTemplate();

		}
		m_Cache.clear();
		clearTransparencyBuffer();

	}
	/**
	 * Passed to synthesis as well, so the cache is cleared.
	 */
	public void setBackTeethShadowValue(int val) {

		m_BackTeethShadowSliderValue = val;
		clearTransparencyBuffer();
		m_Cache.clear();
	}

	public int getBackTeethShadowValue() {

		return m_BackTeethShadowSliderValue;
	}

	public int getUpperLipShadowValue() {
		return this.m_UpperLIpShadowSliderValue;
	}

	/**
	 * -1 means no position; otherwise only that tooth is synthesised again.
	 */
	public void onToothPointsUpdated(int toothPos) {

		if (toothPos != -1) {
			m_Cache.remove(toothPos);
			clearTransparencyBuffer();
		}

	}


	public void setWhiteningValue(int val) {
		
		
		m_CachedSmileAreaPhotoImageDirty = true;
		clearTransparencyBuffer();

	}

	public void setImageSize(int width, int height) {
		m_ImageWidth = width;
		m_ImageHeight = height;

	}

}
