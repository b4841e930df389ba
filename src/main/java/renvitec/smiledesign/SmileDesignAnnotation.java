/*
 * Converts smile-design controls to and from CAnnotation records attached to an image, and keeps
 * one annotation of each kind per image. The controls are a teeth holder with its teeth, a smile
 * area, and the intra and face layer images. Each property becomes a typed vertex: doubles are
 * multiplied by ANNO_SCALE and truncated to int. Readers walk the vertex list and switch on the
 * type code. A teeth-holder annotation carries one child annotation per tooth. The update methods
 * mark the control's previous annotation and any other active one of the same type deleted before
 * attaching the fresh one, and sanityCheck marks duplicates and annotations with a foreign image
 * id deleted.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.ui.ColorSelectionStripe;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.typesg.AnnotationVertex;

/**
 * Holder of static conversion helpers only; the public constructor sets up no state.
 */
public class SmileDesignAnnotation {
	public SmileDesignAnnotation() {
	}

	/**
	 * Fixed-point factor: a double is multiplied by it and cast to int on write, then divided on
	 * read, so three decimals survive. For example, 0.7534 is stored as 753 and read back as
	 * 0.753. The cast truncates toward zero, so -0.0009 becomes 0, and values beyond about
	 * 2,147,483 saturate at the int limits under Java's double-to-int narrowing.
	 */
	public static final double ANNO_SCALE = 1000.0;
	/**
	 * Each stored value is tagged with one of these codes and every reader switches on them, so a
	 * code must keep its number for annotations already saved to stay readable.
	 */
	public static final int VERTEX_TYPE_CALIBER = 10;
	public static final int VERTEX_TYPE_TRANSPARENCY = 11;
	public static final int VERTEX_TYPE_STROKE = 12;
	public static final int VERTEX_TYPE_SCALE = 13;
	public static final int VERTEX_TYPE_LOCATION = 14;
	public static final int VERTEX_TYPE_CONTROL_POINT = 15;
	public static final int VERTEX_TYPE_OFFSET = 16;
	public static final int VERTEXT_TYPE_SPLINE_POINT = 17;
	
	/**
	 * Readers test x > 0, so the 100000 written for a visible intra image reads as visible too.
	 */
	public static final int VERTEXT_TYPE_VISIBLE = 18; //1 is visible, 0 not visible
	public static final int VERTEXT_TYPE_LEFT_POINT = 19;
	public static final int VERTEXT_TYPE_MIDDLE_POINT = 20;
	public static final int VERTEXT_TYPE_RIGHT_POINT = 21;
	public static final int VERTEXT_TYPE_POSITION = 22;
	public static final int VERTEX_TYPE_ROT_ANGLE = 23;
	public static final int VERTEX_TYPE_COLOR2 = 24;
	public static final int VERTEX_TYPE_ROT_POINT = 25;

	//simmulator stuff
	public static final int VERTEX_TYPE_SIM_TRANSPARENCY = 26;
	public static final int VERTEX_TYPE_SIM_TEMP = 27;
	public static final int VERTEX_TYPE_INIT_SCALE = 28;;
	
	//intra stuff mappingPoints
	public static final int VERTEX_TYPE_MAPPING_POINT_FACE_1 = 29;
	public static final int VERTEX_TYPE_MAPPING_POINT_FACE_2 = 30;
	public static final int VERTEX_TYPE_MAPPING_POINT_INTRA_1 = 31;
	public static final int VERTEX_TYPE_MAPPING_POINT_INTRA_2 = 32;
	
	/**
	 * Codes 33 to 38 carry rendering values; all but the library style are stored as plain ints
	 * without ANNO_SCALE.
	 */
	public static final int VERTEX_TYPE_SHAPE_LIBRARY_TYPE = 33;
	public static final int VERTEX_TYPE_BRIGHTNESS= 34;
	public static final int VERTEX_TYPE_HIGHLIGHTS= 35;
	public static final int VERTEX_TYPE_WHITENING= 36;
	public static final int VERTEX_TYPE_UPPERLIP_SHADOW= 37;
	public static final int VERTEX_TYPE_BACK_SHADOW= 38;	

	
	/**
	 * Gates the extra debug logging; the unconditional LOG.debug calls run regardless of it.
	 */
	private static boolean DEBUG = false;
	/**
	 * Builds a type-54 annotation for one tooth. Color and id go into the annotation's own fields,
	 * and each scalar or point becomes one vertex. The outline follows as SPLINE_POINT vertices in
	 * array order, which createToothFromAnnotation rebuilds in the same order.
	 */
	public static CAnnotation createToothAnnotation(Tooth t, int imageId) {
		// 54: smile design tooth annotation
		CAnnotation anno = new CAnnotation(imageId, 54);
		anno.setColor(t.m_Color);
		anno.setText(t.getId());

		// Position is an int slot, so scaling and truncating back returns it exactly, e.g. 7 ->
		// 7000 -> 7.
		anno.addVertex((int) (t.getPosition() * ANNO_SCALE), 0, 0, VERTEXT_TYPE_POSITION);
		anno.addVertex((int) (t.getCaliber() * ANNO_SCALE), 0, 0, VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (t.m_Transparency * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_TRANSPARENCY);
		anno.addVertex((int) (t.m_Stroke * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		anno.addVertex((int) (t.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		anno.addVertex((int) (t.getLocation().getX() * ANNO_SCALE),
				(int) (t.getLocation().getY() * ANNO_SCALE), 0,
				VERTEX_TYPE_LOCATION);
		anno.addVertex((int) (t.ControlPoint.getX() * ANNO_SCALE),
				(int) (t.ControlPoint.getY() * ANNO_SCALE), 0,
				VERTEX_TYPE_CONTROL_POINT);
		anno.addVertex((int) (t.getOffsetX() * ANNO_SCALE),
				(int) (t.getOffsetY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex((int) (t.getAngleTotal() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_ROT_ANGLE);
		// Visibility is stored unscaled as 1 or 0.
		anno.addVertex(t.isVisible() ? 1 : 0, 0, 0, VERTEXT_TYPE_VISIBLE);

		// getRGB packs alpha and RGB into one int, stored unscaled; on read, new Color(int) builds
		// an opaque color from the low 24 bits.
		anno.addVertex(t.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);

		// Points are written last and in order; the reader appends them to a list in vertex order,
		// so this order defines the outline.
		for (Point2D p : t.Points) {
			anno.addVertex((int) (p.getX() * ANNO_SCALE),
					(int) (p.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_SPLINE_POINT);
		}

		return anno;
	}

	/**
	 * Rebuilds a tooth from a type-54 annotation; the tooth starts with a null holder and is
	 * linked to one by the caller. Spline points, location and scale are buffered and applied
	 * after the loop, while other values go straight to the tooth, so vertices may arrive in any
	 * order.
	 */
	public static Tooth createToothFromAnnotation(CAnnotation anno) {
		Tooth t = new Tooth(null);
		t.setAnnotation(anno);

		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		ArrayList<Point2D> points = new ArrayList<Point2D>();
		Point2D location = null;
		// Defaults to 1 when no SCALE vertex is present, which then becomes the initial scale.
		double scale = 1;

		// Codes without a case are skipped. A repeated code overwrites the earlier value, except
		// spline points, which accumulate.
		for (int i = 0; i < vertices.size(); i++) {
			AnnotationVertex v = vertices.get(i);
			switch (v.getVertexType()) {
			case VERTEXT_TYPE_SPLINE_POINT: {
				points.add(new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE));
				break;
			}
			case VERTEX_TYPE_ROT_ANGLE: {
				t.setAngleTotal(v.getX() / ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_CALIBER: {
				t.setCaliber(v.getX() / ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_COLOR2: {
				t.m_OutlineColor = new Color(v.getX());
				break;
			}
			case VERTEX_TYPE_TRANSPARENCY: {
				// Transparency is truncated to int after unscaling, e.g. 128000 -> 128.
				t.setTransparency((int) (v.getX() / ANNO_SCALE));
				break;
			}
			case VERTEX_TYPE_SCALE: {
				t.setScale(v.getX() / ANNO_SCALE);
				// Kept locally so setInitialScale can use it after the loop.
				scale = v.getX() / ANNO_SCALE;
				break;
			}
			case VERTEXT_TYPE_POSITION: {
				t.setPosition((int) (v.getX() / ANNO_SCALE));
				break;
			}
			case VERTEX_TYPE_LOCATION: {
				location = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_CONTROL_POINT: {
				t.ControlPoint = new Point2D.Double(v.getX() / ANNO_SCALE,
						v.getY() / ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_OFFSET: {
				t.setOffsetX(v.getX() / ANNO_SCALE);
				t.setOffsetY(v.getY() / ANNO_SCALE);
				break;
			}
			case VERTEXT_TYPE_VISIBLE: {
				t.setVisible( v.getX() > 0);
				break;
			}

			}
		}
		// An annotation without spline points yields no tooth, and createTeethHolderFromAnnotation
		// then drops that child.
		if (points.size() == 0)
			return null;
		Point2D[] point2d = points.toArray(new Point2D[points.size()]);
		t.setPoints(point2d);
		t.setInitialScale(scale);
		// location stays null when no LOCATION vertex was found.
		t.setLocation(location);
		t.updateCenter();
		// Shade comes from the annotation color; when the tooth has no shade name afterwards, one
		// is looked up from that color through ColorSelectionStripe.
		t.setShade(anno.getColor());
		t.setId(anno.getText());
		t.getShade();
		if (t.getShadeName().isEmpty())
			t.setShadeName(ColorSelectionStripe.getShadeNamebyColor(t
					.getShade()));

		return t;
	}

	/**
	 * Writes a type-55 annotation for the holder's geometry and rendering settings, then appends
	 * one type-54 child per tooth through createToothAnnotation, all with the same image id. Every
	 * entry of getTeeth is cast to Tooth, so the holder must contain only teeth.
	 */
	public static CAnnotation createTeethHolderAnnotation(TeethHolder th,
			int imageId) {
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaFromAnnotation imageId:"
					+ imageId);
		// 55: smile design teeth holder annotation
		CAnnotation anno = new CAnnotation(imageId, 55);
		// Fixed text; the readers shown here identify holder annotations by type 55, not by this
		// text.
		anno.setText("TeethTemplate");
		anno.addVertex(
				(int) (th.getLocation().getX() * ANNO_SCALE),
				(int) (th.getLocation().getY() * ANNO_SCALE), 
				0,
				VERTEX_TYPE_LOCATION);

		anno.addVertex((int) (th.LeftPoint.getX() * ANNO_SCALE),
				(int) (th.LeftPoint.getY() * ANNO_SCALE), 0,
				VERTEXT_TYPE_LEFT_POINT);
		anno.addVertex((int) (th.MiddlePoint.getX() * ANNO_SCALE),
				(int) (th.MiddlePoint.getY() * ANNO_SCALE), 0,
				VERTEXT_TYPE_MIDDLE_POINT);
		anno.addVertex((int) (th.RightPoint.getX() * ANNO_SCALE),
				(int) (th.RightPoint.getY() * ANNO_SCALE), 0,
				VERTEXT_TYPE_RIGHT_POINT);
		anno.addVertex((int) (th.Offset.getX() * ANNO_SCALE),
				(int) (th.Offset.getY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);

		anno.addVertex((int) (th.getTransparency() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_TRANSPARENCY);
		anno.addVertex((int) (th.getCaliber() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (th.getTransparency() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_TRANSPARENCY);		
		anno.addVertex((int) (th.getStroke() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_STROKE);
		anno.addVertex((int) (th.getScale() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_SCALE);
		anno.addVertex(th.isVisible() ? 1 : 0, 0, 0,
				VERTEXT_TYPE_VISIBLE);
		// Simulation and rendering values are stored as raw ints from here on, except rotation
		// angle and shape library style, which are scaled.
		anno.addVertex(th.getSimTemp(), 0, 0,
				VERTEX_TYPE_SIM_TEMP);
		anno.addVertex(th.getSimTransparency(),  0, 0,
				VERTEX_TYPE_SIM_TRANSPARENCY);
		anno.addVertex((int) (th.getAngleTotal() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_ROT_ANGLE);
		// Style is scaled like the doubles and the reader divides and casts back, e.g. style 3 ->
		// 3000 -> 3.
		anno.addVertex((int) (th.getTeethShapeLibraryStyle() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_SHAPE_LIBRARY_TYPE);
		
		anno.addVertex(th.getBrightnessValue(), 0, 0,
				VERTEX_TYPE_BRIGHTNESS);
		anno.addVertex(th.getHighlightsValue(), 0, 0,
				VERTEX_TYPE_HIGHLIGHTS);		
		
		anno.addVertex(th.getUpperLipShadowValue(), 0, 0,
				VERTEX_TYPE_UPPERLIP_SHADOW);

		anno.addVertex(th.getBackTeethShadowValue(), 0, 0,
				VERTEX_TYPE_BACK_SHADOW);
		
		// Children are added in getTeeth order; the reader sorts them by position regardless.
		ArrayList<IControl> teeth = th.getTeeth();
		for (IControl c : teeth) {
			Tooth t = (Tooth) c;
			CAnnotation a = createToothAnnotation(t, imageId);
			anno.addChild(a);
		}
		
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaFromAnnotation created ann:"
					+ anno.toStringShort());

		return anno;

	}

	/**
	 * Rebuilds a holder and its teeth from a type-55 annotation with tooth children. It returns
	 * null when there are no children, when no child yields a tooth, or when fewer than 14 teeth
	 * result. Vertex settings are applied during the loop; location, the scale fallback and
	 * library style are applied after the teeth are added.
	 */
	public static TeethHolder createTeethHolderFromAnnotation(CAnnotation anno) {
		RxLogWriter.LOG.debug("createTeethHolderFromAnnotation id:"
				+ anno.getAnnotationID());
		TeethHolder th = new TeethHolder();
		th.clearAllStates();
		th.setAnnotation(anno);
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		ArrayList<Point2D> points = new ArrayList<Point2D>();
		Point2D location = null;
		// Records whether a SCALE vertex was present, so the tooth-based fallback below runs only
		// for annotations without one.
		boolean bScaleSet= false;
		
		// -1 marks an absent library style, which leaves the holder's default untouched.
		int teethLibraryShape  = -1;
		
		// As in the tooth reader, codes without a case are skipped and a later vertex of the same
		// code wins.
		for (int i = 0; i < vertices.size(); i++) {
			AnnotationVertex v = vertices.get(i);
			switch (v.getVertexType()) {

			case VERTEXT_TYPE_LEFT_POINT: {
				th.LeftPoint = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}

			case VERTEX_TYPE_ROT_ANGLE: {
				th.setAngleTotal(v.getX() / ANNO_SCALE);
				break;
			}
			
			case VERTEX_TYPE_CALIBER: {
				th.setCaliber(v.getX() / ANNO_SCALE);
				break;
			}
			case VERTEXT_TYPE_MIDDLE_POINT: {
				th.MiddlePoint = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			case VERTEXT_TYPE_RIGHT_POINT: {
				th.RightPoint = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			
			case VERTEX_TYPE_TRANSPARENCY: {
				th.setTransparency((int) (v.getX() / ANNO_SCALE));
				break;
			}
			case VERTEX_TYPE_SCALE: {
				double scale = v.getX() / ANNO_SCALE; 
				th.setScale(scale);
				// The stored scale serves as both current and initial scale.
				th.setInitialScale(scale);
				RxLogWriter.LOG.debug("Got TH scale: " +scale + " setInitialScale: "+scale);
				bScaleSet = true; 
				break;
			}
			case VERTEX_TYPE_SIM_TEMP: {
				th.setSimTemp(v.getX());
				break;
			}
			case VERTEX_TYPE_SHAPE_LIBRARY_TYPE: {
				teethLibraryShape= (int)(v.getX() / ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_BRIGHTNESS: {
				th.setBrightnessValue(v.getX());
				break;
			}
			case VERTEX_TYPE_HIGHLIGHTS: {
				th.setHighlightsValue(v.getX());
				break;
			}
			case VERTEX_TYPE_UPPERLIP_SHADOW: {
				th.setUpperLipShadowValue(v.getX());
				break;
			}
			case VERTEX_TYPE_BACK_SHADOW: {
				th.setBackTeethShadowValue(v.getX());
				break;
			}

			case VERTEX_TYPE_SIM_TRANSPARENCY: {
				th.setSimTransparency(v.getX());
				break;
			}

			case VERTEX_TYPE_LOCATION: {
				location = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_OFFSET: {
				th.Offset = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			case VERTEXT_TYPE_SPLINE_POINT: {
				points.add(new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE));
				break;
			}

			}
		}
		
		ArrayList<Tooth> teeth = new ArrayList<Tooth>();
		
		//find the teeth from children  annotations
		if (anno.getChildren() == null) {
			// A holder without child annotations cannot be rebuilt.
			return null;
		}
		// Each child is decoded as a tooth. Children without spline points return null and are
		// skipped, and each kept tooth gets this holder as its controls holder.
		for (CAnnotation ann : anno.getChildren()) {
			Tooth t = createToothFromAnnotation(ann);
			if (t != null) {
				t.setControlsHolder(th);
				teeth.add(t);
			}
		}
		
		if(teeth.isEmpty()){
			RxLogWriter.LOG.debug("createTeethHolderFromAnnotation: no teeth annotation found");
			return null; 
		}
		
        // Sorted by ascending position before adding, so the holder receives teeth in slot order.
        sortTeeth(teeth);
        
		for (Tooth t : teeth) {
			th.addControl(t);
		}
		// The teeth are already added to th here, but th is discarded along with them when fewer
		// than 14 were decoded.
		if(teeth.size() < 14){
			RxLogWriter.LOG.debug("createTeethHolderFromAnnotation: not enough teeth annotation found: "+teeth.size());
			return null; 
		}

		// location may be null when the annotation had no LOCATION vertex.
		th.setLocation(location);
		th.OrderTeeth();
		int teethCount= th.getTeeth().size();
		
		if (teethCount == 0)
			th=null;
		
		// no holder scale stored: take the scale of a tooth
		if(!bScaleSet && th != null && teethCount > 6){
			// Index 6 is the seventh tooth after OrderTeeth; its scale becomes the holder's
			// current and initial scale.
			Tooth t = (Tooth) th.getTeeth().get(6);
			if(t != null){
				double scale = t.getScale();
				th.setScale(scale);
				th.setInitialScale(scale);
				RxLogWriter.LOG.debug("init teeth holder scale using teeth scale scale: " +scale + " setInitialScale: "+scale);
			}
		}
		
		if(teethLibraryShape != -1)
			th.setTeethShapeLibraryStyle(teethLibraryShape);
				
		RxLogWriter.LOG.debug("createTeethHolderFromAnnotation: created:");
		if (DEBUG)
			th.dumpPos();
		return th;
	}
	
	/**
	 * Sorts ascending by getPosition, e.g. positions 9, 2, 5 become 2, 5, 9; a null entry sorts
	 * before a non-null one. The position difference is returned directly as the comparison
	 * result.
	 */
	private static void sortTeeth(ArrayList<Tooth> teeth) {
        Collections.sort(teeth, new Comparator<Tooth>() {
            public int compare(Tooth arg0, Tooth arg1) {
                if (arg0 == null) return -1;
                if (arg1 == null) return 1;
                if (arg0 == null && arg1 == null) return 0;
                int t0 = arg0.getPosition();
                int t1 = arg1.getPosition();
                int ret = t0 - t1;
                return ret;
            }
        });
    }

	/**
	 * Builds a type-57 annotation for the intra layer image, keyed by the id of the CImage behind
	 * its decoded image.
	 */
	public static CAnnotation createIntraAnnotation(LayerImage intra) {
		
		int imageId = intra.getDecodedImage().getCImage().getImageID();
		if (DEBUG)
			RxLogWriter.LOG.debug("createIntraAnnotation iamgeId: " + imageId);
		// 57: smile design intra image annotation
		CAnnotation anno = new CAnnotation(imageId, 57);
		anno.setText("SmileDesignIntra");
		
		anno.addVertex((int) (intra.getTransparency() * ANNO_SCALE),
				0, 0, VERTEX_TYPE_TRANSPARENCY);
		
		// Visible is written as ANNO_SCALE*100, i.e. 100000, rather than 1; the readers only test
		// x > 0, so both encodings read as visible.
		anno.addVertex((int) (intra.isVisible() ? ANNO_SCALE*100 : 0 ),
				0, 0, VERTEXT_TYPE_VISIBLE);
		
		anno.addVertex((int) (intra.getIntraImageScale() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_SCALE);
		anno.addVertex(
				(int) (intra.getIntraImageOffsetX() * ANNO_SCALE),
				(int) (intra.getIntraImageOffsetY() * ANNO_SCALE),
				0, VERTEX_TYPE_OFFSET);
		anno.addVertex((int) (intra.getIntraImageAngle() * ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);
		anno.addVertex((int) (intra.getIntraImageRotationPointX() * ANNO_SCALE),
				(int) (intra.getIntraImageRotationPointY() * ANNO_SCALE), 0 ,VERTEX_TYPE_ROT_POINT);
		
		ArrayList<Point> facePoints = intra.getMappingPointsFace();
		ArrayList<Point> intraPoints = intra.getMappingPointsIntra();
		// The four mapping points are written only when both lists hold exactly two points.
		// Otherwise none is stored, and setIntraImageFromAnnotation leaves the layer's mapping
		// lists as they were.
		if(facePoints.size()==2 && intraPoints.size()==2) {
			Point facePoint1 = facePoints.get(0);
			Point facePoint2 = facePoints.get(1);
			Point intraPoint1 = intraPoints.get(0);
			Point intraPoint2 = intraPoints.get(1);
			// Coordinates are ints, so scaling by 1000 and dividing back is exact, e.g. (120, 45)
			// -> (120000, 45000) -> (120, 45).
			anno.addVertex((int) (facePoint1.getX()*ANNO_SCALE), (int) (facePoint1.getY()*ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_FACE_1);
			anno.addVertex((int) (facePoint2.getX()*ANNO_SCALE), (int) (facePoint2.getY()*ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_FACE_2);
			anno.addVertex((int) (intraPoint1.getX()*ANNO_SCALE), (int) (intraPoint1.getY()*ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_INTRA_1);
			anno.addVertex((int) (intraPoint2.getX()*ANNO_SCALE), (int) (intraPoint2.getY()*ANNO_SCALE), 0, VERTEX_TYPE_MAPPING_POINT_INTRA_2);
		}		
		
		if (DEBUG)
			RxLogWriter.LOG.debug("createIntraAnnotation created new anno: "
					+ anno);
		return anno;

	}

	/**
	 * Returns the first vertex of the given type in list order, or null if none matches; later
	 * vertices of the same type are never reached.
	 */
	public static AnnotationVertex getAnnotationVertex(CAnnotation anno,
			int vertexType) {

		LinkedList<AnnotationVertex> verteces = anno.getVertices();
		for (AnnotationVertex v : verteces) {
			if (v.getVertexType() == vertexType)
				return v;
		}
		return null;
	}

	/**
	 * Compares updated date first, and updated time only when the dates are equal. Entries with
	 * equal date and time keep their relative order, since Collections.sort is stable.
	 */
	public static void sortByUpdated(LinkedList<CAnnotation> annos) {
		// newest first, null entries last
		Collections.sort(annos, new Comparator() {
			public int compare(Object arg0, Object arg1) {

				if (arg0 == null)
					return 1;
				else if (arg1 == null)
					return -1;

				CAnnotation a0 = (CAnnotation) arg0;
				CAnnotation a1 = (CAnnotation) arg1;
				if (a0.getAnnotation().getUpdatedDate() < a1.getAnnotation()
						.getUpdatedDate())
					return 1;
				if (a0.getAnnotation().getUpdatedDate() > a1.getAnnotation()
						.getUpdatedDate())
					return -1;
				if (a0.getAnnotation().getUpdatedTime() < a1.getAnnotation()
						.getUpdatedTime())
					return 1;
				if (a0.getAnnotation().getUpdatedTime() > a1.getAnnotation()
						.getUpdatedTime())
					return -1;

				return 0;
			}
		});

	}
	
	/**
	 * Marks surplus smile-design annotations of one image deleted. For each of types 55 to 58 the
	 * first one met in list order is kept and later ones are queued, and separately every
	 * annotation whose image id differs from cimage's is queued. Each queue is confirmed by a
	 * dialog unless force is set, and is marked deleted only on OK. The method removes nothing
	 * from annos itself.
	 */
	static void sanityCheck(LinkedList<CAnnotation> annos, CImage cimage, boolean force){
		RxLogWriter.LOG.debug("\nSmileDesign::sanityCheck() imageId: "+cimage.getImageID());
			
		SmileArea sa = null;
		TeethHolder th = null;
		LinkedList<CAnnotation> annosToDelete = new LinkedList<CAnnotation> ();
		LinkedList<CAnnotation > annosInvalidImageId = new LinkedList<CAnnotation> ();
				
		boolean bSmileFound= false, bThFound= false, bFaceImageFound=false, bIntraImageFound=false ;
		
		
		// One annotation can land in both queues when it is a duplicate with a foreign image id,
		// and may then be marked deleted from each.
		for (CAnnotation anno : annos) {
			
			if(anno.getAnnotation().getImageID() != cimage.getImageID()){
				annosInvalidImageId.add(anno);
				RxLogWriter.LOG.debug("sanityCheck: anno found wrong imageId : "+ anno.getAnnotation().getImageID());
			}
			
			// 55 teeth holder, 56 smile area, 57 intra image, 58 face image
			switch (anno.getType()) {
				// The flags let the first annotation of each type win, so the caller's ordering of
				// annos decides which one survives.
				case 55: {
					if (!bThFound ) {
						bThFound = true;
						RxLogWriter.LOG.debug("sanityCheck: found first anno TeethHolder  "+ anno.toStringShort());
					}
					else{
						annosToDelete.add(anno);
						RxLogWriter.LOG.debug("sanityCheck:  added to delete anno TeethHolder  "+ anno.toStringShort());
		
					}

					break;
				}
				case 56: {
					if (!bSmileFound ) {
						bSmileFound = true;
						RxLogWriter.LOG.debug("sanityCheck: found first anno SmileArea "+ anno.toStringShort());
					}
					else{
						annosToDelete.add(anno);
						RxLogWriter.LOG.debug("sanityCheck: added to delete anno SmileArea "+ anno.toStringShort());

					}
					break;
				}
			
				
				case 57: {
					if (!bIntraImageFound ) {
						bIntraImageFound = true;
						RxLogWriter.LOG.debug("sanityCheck: found first IntraAnno "+ anno.toStringShort());
					}
					else{
						annosToDelete.add(anno);
						RxLogWriter.LOG.debug("sanityCheck:  added to delete anno IntraAnno "+ anno.toStringShort());

					}
					break;
				}
				case 58: {
					if (!bFaceImageFound ) {
						bFaceImageFound = true;
						RxLogWriter.LOG.debug("sanityCheck: found first anno FaceAnno "+ anno.toStringShort());
					}
					else{
						annosToDelete.add(anno);
						RxLogWriter.LOG.debug("sanityCheck:  added to delete anno FaceAnno "+ anno.toStringShort());
		
					}
					break;
				}
			}

			
		}
		
		if(!annosInvalidImageId.isEmpty()){
			int ret = -1;
			for( CAnnotation a: annosInvalidImageId)
				RxLogWriter.LOG.debug("sanityCheck:  anno to annosInvalidImageId: "+ a.toStringShort());
			RxLogWriter.LOG.debug("sanityCheck:  Invalid ImgID Annotations:  Image.ID: "+ cimage.getImageID());
			
			// force skips the dialog. Otherwise only Yes deletes: showConfirmDialog returns
			// YES_OPTION, which equals OK_OPTION, while No, Cancel or closing the dialog leave the
			// annotations alone.
			if(force)
				ret = JOptionPane.OK_OPTION;
			else
				ret = JOptionPane.showConfirmDialog(null, "delete invalid image Id annotations? :"+ annosInvalidImageId.size() );
			
			if (ret == JOptionPane.OK_OPTION) {
				for (CAnnotation anno : annosInvalidImageId) {
					RxLogWriter.LOG.debug("sanityCheck:  deleting invalidimageid: "+ anno.toStringShort());
					anno.setDeleted();
				}
			}
		}
		
		
		
			
		if(!annosToDelete.isEmpty()){
			RxLogWriter.LOG.debug("sanityCheck:  Duplicate Annotations:  Image.ID: "+ cimage.getImageID());
			for( CAnnotation a: annosToDelete){
				RxLogWriter.LOG.debug("sanityCheck:  anno to delete: "+ a.toStringShort());
				// Logs every vertex of each queued duplicate before the prompt.
				for( AnnotationVertex v: a.getVertices()){
					RxLogWriter.LOG.debug("\tV.Type: "+ v.getVertexType() + " x,y: " +v.getX()+ ","+v.getY() );
				}
			}
			int ret = -1;
			
			if(force)
				ret = JOptionPane.OK_OPTION;
			else
				ret = JOptionPane.showConfirmDialog(null, "delete invalid annotations? :"+ annosToDelete.size() );
		
			
			if (ret == JOptionPane.OK_OPTION) {
				for (CAnnotation anno : annosToDelete) {
					RxLogWriter.LOG.debug("sanityCheck:  deleting dup: "+ anno.toStringShort());
					anno.setDeleted();
				}
			}
		}
		RxLogWriter.LOG.debug("SmileDesign::sanityCheck() imageId: "+cimage.getImageID()+" DONE \n");
			
		
	}
	
	
	/**
	 * Replaces the intra layer's stored annotation. The layer's previous one is marked deleted, a
	 * fresh one is built, and every other active annotation of the same type on the image is
	 * marked deleted. Only then is the new one added, so the sweep cannot hit it. The new
	 * annotation is stored back on the layer so the next update finds it.
	 */
	public static void updateIntraAnnotations(LayerImage li) {
		
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateIntraAnnotations to cimageId: "+ li.getDecodedImage().getImageID());
			
		CImage cimage = li.getDecodedImage().getCImage();
		
		CAnnotation ann;
		RxLogWriter.LOG.debug("SmileDesignAnnotation::updateIntraAnnotations creating intra annotation ");
		ann = li.getAnnotation();
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateIntraAnnotations old inta annotation was anno: "+ (ann != null ? ann.toStringShort(): "null"));
		if (ann!= null){
			ann.setDeleted();
			if(DEBUG)
				RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations deleted intra annotation to cimageId: "+ cimage.getImageID() + " " +ann.toStringShort());
		}
			
		ann = createIntraAnnotation(li);
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations created intra annotation anno: "+ ann.toStringShort());
			
		// Catches same-type annotations that were not the layer's own, so after the add only the
		// new one of this type is left unmarked among those listed.
		LinkedList<CAnnotation > list = cimage.getActiveCAnnotations();
		for ( CAnnotation a : list){
			if(a.getType() == ann.getType())
				a.setDeleted();
		}
		
		cimage.addAnnotation(ann);
		li.setAnnotation(ann); 
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations add new intra annotation to cimageId: "+ cimage.getImageID()+ " " +ann.toStringShort());				
	}
	
	
	/**
	 * Same replace sequence as updateIntraAnnotations, applied to the type-58 face annotation
	 * built by createFaceAnnotation.
	 */
	public static void updateFaceAnnotations(LayerImage li) {

		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations to cimageId: "+ li.getDecodedImage().getImageID());
			
		
		CImage cimage = li.getDecodedImage().getCImage();  //get face image
		
		CAnnotation ann;
		RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations creating face annotation ");
		ann = li.getAnnotation();
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations old face annotation was anno: "+ (ann != null ? ann.toStringShort(): "null"));
		if (ann!= null){
			ann.setDeleted();
			if(DEBUG)
				RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations deleted face annotation to cimageId: "+ cimage.getImageID() + " " +ann.toStringShort());
		}
			
		ann = createFaceAnnotation(li);
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations created face annotation anno: "+ ann.toStringShort());
			
		LinkedList<CAnnotation > list = cimage.getActiveCAnnotations();
		for ( CAnnotation a : list){
			if(a.getType() == ann.getType())
				a.setDeleted();
		}
		
		cimage.addAnnotation(ann);
		li.setAnnotation(ann); 
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations add new face annotation to cimageId: "+ cimage.getImageID()+ " " +ann.toStringShort());				
	}

	/**
	 * Reads the transparency of the first active type-57 annotation that has a TRANSPARENCY
	 * vertex, unscaled and truncated, e.g. 64000 -> 64. Returns 0 when no such annotation or
	 * vertex exists.
	 */
	public static int getTransparency(CImage cImage) {
		if (cImage.getActiveCAnnotations() != null) {
			for (CAnnotation ann : cImage.getActiveCAnnotations()) {
				if (ann.getType() == 57 && ann.getVertices() != null) {
					for (AnnotationVertex v : ann.getVertices()) {
						if (v.getVertexType() == VERTEX_TYPE_TRANSPARENCY) {
							int t = (int) (v.getX() / ANNO_SCALE);
							RxLogWriter.LOG.debug("intra image transparency: "+ t);
							return t;
						}
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Returns whether the first VISIBLE vertex of an active type-57 annotation is positive; an
	 * image without one reads as hidden.
	 */
	public static boolean getIsVisible(CImage cImage) {
		if (cImage.getActiveCAnnotations() != null) {
			for (CAnnotation ann : cImage.getActiveCAnnotations()) {
				if (ann.getType() == 57 && ann.getVertices() != null) {
					for (AnnotationVertex v : ann.getVertices()) {
						if (v.getVertexType() == VERTEXT_TYPE_VISIBLE) {
							boolean t =v.getX()>0;
							RxLogWriter.LOG.debug("intra image isvisible: "+t );
							return t;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a type-58 annotation from the face layer's view state, keyed by the decoded image's
	 * id.
	 */
	public static CAnnotation createFaceAnnotation(LayerImage faceImage) {
		int imageId = faceImage.getDecodedImage().getImageID();
		RxLogWriter.LOG.debug("createFaceAnnotation iamgeId: " + imageId);
		
		// 58: smile design face image annotation
		CAnnotation anno = new CAnnotation(imageId, 58);
		anno.setText("SmileDesignFace");
		
		// The view offset is stored in raw units without ANNO_SCALE and truncated to int, and
		// setFaceImageFromAnnotation reads it back the same way; scale, rotation point and angle
		// are scaled.
		anno.addVertex(
				(int)(faceImage.getImageViewOffset().getX()), 
					(int)(faceImage.getImageViewOffset().getY()),
				0,VERTEX_TYPE_OFFSET);

		anno.addVertex((int)(faceImage.getImageViewScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);

		anno.addVertex(
				(int)(faceImage.getRotationPointX() * ANNO_SCALE),
				(int)(faceImage.getRotationPointY() * ANNO_SCALE),
				0, VERTEX_TYPE_ROT_POINT);
		
		// The angle is in radians, as the debug print converts it with Math.toDegrees; scaling by
		// 1000 keeps steps of 0.001 rad, about 0.057 degrees.
		anno.addVertex(( int) (faceImage.getRotationAngle()*ANNO_SCALE), 0, 0, VERTEX_TYPE_ROT_ANGLE);

		
		if(DEBUG)
			System.out.format("createFaceAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f ViewRotPoint (%f,%f) \n",
					faceImage.getImageViewOffset().getX(), faceImage.getImageViewOffset().getY(),faceImage.getImageViewScale(),
					Math.toDegrees(faceImage.getRotationAngle()), faceImage.getRotationPointX(), faceImage.getRotationPointY());

		if (DEBUG)
			RxLogWriter.LOG.debug("createFaceAnnotation created anno: "+ anno.toStringShort());
		return anno;

	}


	/**
	 * Applies the first active type-58 annotation in list order to the face layer and stores it as
	 * the layer's annotation. The break stops further matches; with no match the layer is left
	 * unchanged.
	 */
	public static void setFaceImageFromAnnotation(
			LayerImage faceImage, LinkedList<CAnnotation> list) {
		int imageId = faceImage.getDecodedImage().getImageID();
	
		if (DEBUG)
			RxLogWriter.LOG.debug("setFaceImageFromAnnotation() imageId:" +imageId);
		
		for(CAnnotation anno : list){
			if (DEBUG)
				RxLogWriter.LOG.debug("checking anno: "+ anno.toStringShort());
			if(anno.getType() == 58 ){
				if (anno.isActive()) {
					if (DEBUG)
						RxLogWriter.LOG.debug("found TYPE_SMILEDESIGN_FACE anno.type: "+ anno.toStringShort());
					LinkedList<AnnotationVertex> vertices = anno.getVertices();
					if(vertices != null){
						for (int i = 0; i < vertices.size(); i++) {
							AnnotationVertex v = vertices.get(i);
							switch (v.getVertexType()) {
							case VERTEX_TYPE_OFFSET: {
								// Taken as is, matching the unscaled write in
								// createFaceAnnotation.
								faceImage.setImageViewOffset(new Point(v.getX(),v.getY()));
								break;
							}
							case VERTEX_TYPE_ROT_ANGLE: {
								faceImage.setRotationAngle( v.getX() / ANNO_SCALE);
								break;	
							}
							case VERTEX_TYPE_SCALE: {
								faceImage.setImageViewScale(v.getX() / ANNO_SCALE);
								break;
							}
							case VERTEX_TYPE_ROT_POINT:{
								faceImage.setRotationPoint( v.getX() / ANNO_SCALE, v.getY() / ANNO_SCALE);
								break;
							}
							}
						}
					}
					faceImage.setAnnotation(anno);
					if (DEBUG)
						RxLogWriter.LOG.debug("setFaceImageFromAnnotation set faceImage anno: "+ anno.toStringShort());
					break;
				}
			}
		}
		
		
	}

	/**
	 * Applies the first active type-57 annotation in list order to the intra layer and stores it
	 * as the layer's annotation. Mapping points are collected during the loop and applied together
	 * afterwards.
	 */
	public static void setIntraImageFromAnnotation(LayerImage li,LinkedList<CAnnotation> list) {
		int imageId = li.getDecodedImage().getImageID();
		if (DEBUG)
			RxLogWriter.LOG.debug("setIntraImageFromAnnotation() imageId:" +imageId);
		
		Point facePoint1 = null;
		Point facePoint2 = null;
		Point intraPoint1 = null;
		Point intraPoint2 = null;
		
		for(CAnnotation anno : list){
			if (DEBUG)
				RxLogWriter.LOG.debug("checking anno: "+ anno.toStringShort());
			if(anno.getType() == 57){ 
				if (anno.isActive()) {
					if (DEBUG)
						RxLogWriter.LOG.debug("found  TYPE_SMILEDESIGN_INTRA anno: "+ anno.toStringShort());
					LinkedList<AnnotationVertex> vertices = anno.getVertices();
					for (int i = 0; i < vertices.size(); i++) {
						AnnotationVertex v = vertices.get(i);
						switch (v.getVertexType()) {
						case VERTEX_TYPE_OFFSET: {
							li.setIntraImageOffset(v.getX() / ANNO_SCALE, v.getY() / ANNO_SCALE);
							break;
						}
						case VERTEX_TYPE_ROT_ANGLE: {
							li.setIntraImageAngle(v.getX() / ANNO_SCALE);
							break;	
						}
						case VERTEX_TYPE_SCALE: {
							li.setIntraImageScale(v.getX() / ANNO_SCALE);
							break;
						}
						case VERTEX_TYPE_ROT_POINT:{
							li.setIntraImageRotationPointX(v.getX() / ANNO_SCALE);
							li.setIntraImageRotationPointY(v.getY() / ANNO_SCALE);
							break;
						}
						case VERTEX_TYPE_MAPPING_POINT_FACE_1:{
							// Dividing and truncating restores the int coordinates written by
							// createIntraAnnotation.
							facePoint1 = new Point((int)(v.getX() / ANNO_SCALE), (int)(v.getY() / ANNO_SCALE));
							break;
						}
						case VERTEX_TYPE_MAPPING_POINT_FACE_2:{
							facePoint2 = new Point((int)(v.getX() / ANNO_SCALE), (int)(v.getY() / ANNO_SCALE));
							break;
						}
						case VERTEX_TYPE_MAPPING_POINT_INTRA_1:{
							intraPoint1 = new Point((int)(v.getX() / ANNO_SCALE), (int)(v.getY() / ANNO_SCALE));
							break;
						}
						case VERTEX_TYPE_MAPPING_POINT_INTRA_2:{
							intraPoint2 = new Point((int)(v.getX() / ANNO_SCALE), (int)(v.getY() / ANNO_SCALE));
							break;
						}
						
						}
					}
					
					
					if (DEBUG)
						RxLogWriter.LOG.debug("set intraImage anno: "+ anno.toStringShort());
					li.setAnnotation(anno);
					break;
				}
			}
		}
		
		// The mapping lists are replaced only when all four points were found; a partial set
		// leaves the layer's existing lists in place.
		if (facePoint1 != null && facePoint2 != null && intraPoint1 != null && intraPoint2 != null) {
			ArrayList<Point> facePointList = new ArrayList<Point>();
			facePointList.add(facePoint1);
			facePointList.add(facePoint2);
			ArrayList<Point> intraPointList = new ArrayList<Point>();
			intraPointList.add(intraPoint1);
			intraPointList.add(intraPoint2);
			li.setMappingPointsFace(facePointList);
			li.setMappingPointsIntra(intraPointList);
		}
		
		if (DEBUG)
			System.out.format("setIntraImageFromAnnotation ViewOffset(%f,%f) ViewScale %f ViewAngle :%f \n",
					li.getIntraImageOffset().getX(), li.getIntraImageOffset().getY(),
					li.getIntraImageScale(), li.getIntraImageAngle() );	
	}

	/**
	 * Replaces the holder's annotation on the face image in the same delete, create, sweep, add
	 * order as updateIntraAnnotations. The sweep matches only type 55, so it does not compare
	 * against the type-54 tooth children.
	 */
	public static void updateTeethHolderAnnotations(TeethHolder th,
			CImage faceImage) {
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateTeethHolderAnnotations to cimageId: "+ faceImage.getImageID());
		
		CAnnotation ann;
		ann = th.getAnnotation();
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateTeethHolderAnnotations old  annotation was anno: "+ (ann!=null ? ann.toStringShort(): "null"));
		if (ann!= null){
			ann.setDeleted();
			if(DEBUG)
				RxLogWriter.LOG.debug("SmileDesignAnnotation::updateTeethHolderAnnotations deleted  annotation to cimageId: "+ faceImage.getImageID()+ " " +ann.toStringShort());
		}
		

		ann = createTeethHolderAnnotation(th, faceImage.getImageID());
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateTeethHolderAnnotations created  annotation anno: "+ ann.toStringShort());
		
		LinkedList<CAnnotation > list = faceImage.getActiveCAnnotations();
		for ( CAnnotation a : list){
			if(a.getType() == ann.getType())
				a.setDeleted();
		}
		
		faceImage.addAnnotation(ann);
		th.setAnnotation(ann);
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateTeethHolderAnnotations add new face annotation to cimageId: "+ faceImage.getImageID()+ " " +ann.toStringShort());
		
		
	}

	/**
	 * Same replace sequence, applied to the type-56 smile area annotation.
	 */
	public static void updateSmileAreaAnnotations(SmileArea sa, CImage faceImage) {
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateSmileAreaAnnotations to cimageId: "+ faceImage.getImageID());
		
		CAnnotation ann;
		ann = sa.getAnnotation();
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateSmileAreaAnnotations old  annotation was anno: "+ (ann!=null ? ann.toStringShort(): "null"));
		if (ann!= null){
			ann.setDeleted();
			if(DEBUG)
				RxLogWriter.LOG.debug("SmileDesignAnnotation::updateSmileAreaAnnotations deleted  annotation to cimageId: "+ faceImage.getImageID()+ " " +ann.toStringShort());
		}
		

		ann = createSmileAreaAnnotation(sa, faceImage.getImageID());
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateSmileAreaAnnotations created  annotation anno: "+ ann.toStringShort());
		
		LinkedList<CAnnotation > list = faceImage.getActiveCAnnotations();
		for ( CAnnotation a : list){
			if(a.getType() == ann.getType())
				a.setDeleted();
		}
		
		faceImage.addAnnotation(ann);
		sa.setAnnotation(ann); 
		if(DEBUG)
			RxLogWriter.LOG.debug("SmileDesignAnnotation::updateFaceAnnotations add new face annotation to cimageId: "+ faceImage.getImageID()+ " " +ann.toStringShort());
		
	}

	/**
	 * Writes the smile area like a tooth but without position or rotation angle. It adds the
	 * whitening value as a raw int, then the spline points in order.
	 */
	public static CAnnotation createSmileAreaAnnotation(SmileArea t, int imageId) {
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaAnnotation imageId: "+ imageId);
		// 56: smile design smile area annotation
		CAnnotation anno = new CAnnotation(imageId, 56);
		
		anno.setText("SmileArea");
		anno.setColor(t.m_Color);

		anno.addVertex((int) (t.getCaliber() * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_CALIBER);
		anno.addVertex((int) (t.m_Transparency * ANNO_SCALE), 0, 0,
				VERTEX_TYPE_TRANSPARENCY);
		anno.addVertex((int) (t.m_Stroke * ANNO_SCALE), 0, 0, VERTEX_TYPE_STROKE);
		anno.addVertex((int) (t.getScale() * ANNO_SCALE), 0, 0, VERTEX_TYPE_SCALE);
		anno.addVertex((int) (t.getLocation().getX() * ANNO_SCALE),
				(int) (t.getLocation().getY() * ANNO_SCALE), 0,
				VERTEX_TYPE_LOCATION);
		anno.addVertex((int) (t.ControlPoint.getX() * ANNO_SCALE),
				(int) (t.ControlPoint.getY() * ANNO_SCALE), 0,
				VERTEX_TYPE_CONTROL_POINT);
		anno.addVertex((int) (t.getOffsetX() * ANNO_SCALE),
				(int) (t.getOffsetY() * ANNO_SCALE), 0, VERTEX_TYPE_OFFSET);
		anno.addVertex(t.m_OutlineColor.getRGB(), 0, 0, VERTEX_TYPE_COLOR2);
		anno.addVertex(t.isVisible() ? 1 : 0, 0, 0, VERTEXT_TYPE_VISIBLE);
		anno.addVertex(t.getWhiteningValue(), 0, 0, VERTEX_TYPE_WHITENING);
		
		for (Point2D p : t.Points) {
			anno.addVertex((int) (p.getX() * ANNO_SCALE),
					(int) (p.getY() * ANNO_SCALE), 0, VERTEXT_TYPE_SPLINE_POINT);
		}
		RxLogWriter.LOG.debug("createSmileAreaAnnotation m_Transparency: "
				+ t.m_Transparency);
		return anno;
	}

	/**
	 * Decodes a type-56 annotation and returns null when it has fewer than 2 spline points, zero
	 * included. Scale defaults to 1 without a SCALE vertex and is applied as both current and
	 * initial scale after points and location.
	 */
	public static SmileArea createSmileAreaFromAnnotation(CAnnotation anno) {
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaFromAnnotation ann:"+ anno.toStringShort());

		SmileArea t = new SmileArea(null);
		t.setAnnotation(anno);
		
		LinkedList<AnnotationVertex> vertices = anno.getVertices();
		Point2D location = null;
		double scale = 1;
		ArrayList<Point2D> points = new ArrayList<Point2D>();
		// Codes without a case are skipped, and a later vertex of the same code overwrites an
		// earlier one, except spline points, which accumulate.
		for (int i = 0; i < vertices.size(); i++) {
			AnnotationVertex v = vertices.get(i);
			switch (v.getVertexType()) {

			case VERTEXT_TYPE_SPLINE_POINT: {
				points.add(new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE));
				break;
			}
			case VERTEX_TYPE_CALIBER: {
				t.setCaliber(v.getX() / ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_COLOR2: {
				t.m_OutlineColor = new Color(v.getX());
				break;
			}
			case VERTEX_TYPE_TRANSPARENCY: {
				t.setTransparency((int) (v.getX() / ANNO_SCALE));;
				break;
			}
			case VERTEX_TYPE_SCALE: {
				t.setScale(v.getX() / ANNO_SCALE);
				scale = v.getX() / ANNO_SCALE;
				break;
			}
			case VERTEX_TYPE_LOCATION: {
				location = new Point2D.Double(v.getX() / ANNO_SCALE, v.getY()
						/ ANNO_SCALE);
				break;
			}
			case VERTEX_TYPE_CONTROL_POINT: {
				t.ControlPoint = new Point2D.Double(v.getX() / ANNO_SCALE,
						v.getY() / ANNO_SCALE);

				break;
			}
			case VERTEX_TYPE_OFFSET: {
				t.setOffsetX(v.getX() / ANNO_SCALE);
				t.setOffsetY(v.getY() / ANNO_SCALE);
				break;
			}
			case VERTEXT_TYPE_VISIBLE: {
				t.setVisible( v.getX() > 0);
				break;
			}
			
			case VERTEX_TYPE_WHITENING: {
				t.setWhiteningValue(v.getX());
				break;
			}

			}
		}

		if (points.isEmpty()) {
			if (DEBUG)
				RxLogWriter.LOG.debug("createSmileAreaFromAnnotation: not points found in annotaion!");
			return null;
		}
		Point2D[] point2d = points.toArray(new Point2D[points.size()]);
		t.setPoints(point2d);
		t.setLocation(location);
		t.setScale(scale);
		t.setInitialScale(scale);
		
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaFromAnnotation: got points: "
							+ points.size() + "\n");
		// With exactly one point the built area is discarded and null is returned.
		if (points.size() < 2) {
			t = null;
		}
		if (DEBUG)
			RxLogWriter.LOG.debug("createSmileAreaFromAnnotation m_Transparency: "
							+ t.m_Transparency);
		return t;
	}

}
