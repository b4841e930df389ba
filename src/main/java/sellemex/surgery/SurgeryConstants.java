package sellemex.surgery;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared constants of the surgery planning: model colours, the distance format and the default
 * names of the bone segments by segment type (attribute 1802) as the osteotomies set them.
 */
public class SurgeryConstants {

	private SurgeryConstants() {
	}

	public static final Color COLOR_SURGERY_DENTAL_MODEL = new Color(230, 220, 200);
	public static final Color COLOR_PROMODEL_IMPLANT = new Color(190, 190, 200);
	public static final Color COLOR_SPLINT = new Color(120, 190, 230);
	public static final Color COLOR_UPPER_MODEL_SPLINT_DIALOG = new Color(235, 225, 200);
	public static final Color COLOR_LOWER_MODEL_SPLINT_DIALOG = new Color(205, 215, 235);
	public static final Color COLOR_TARGET_OCCLUSION_MODEL = new Color(120, 200, 120);

	/** Distances in millimetres with one decimal. */
	public static final DecimalFormat DistanceFormat = new DecimalFormat("0.0");

	/** Default segment names by segment type. */
	public static final Map<Integer, String> SegmentNameMap;

	static {
		// Segment types without an entry give null from get.
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(1, "Skull");
		map.put(3, "Upper skull");
		map.put(4, "Maxilla");
		map.put(5, "Maxilla left");
		map.put(6, "Maxilla right");
		map.put(8, "Mandible");
		map.put(12, "Ramus left");
		map.put(15, "Ramus right");
		map.put(18, "Chin");
		map.put(19, "Mandible body");
		map.put(20, "Maxilla middle");
		// Read-only: put on the map throws UnsupportedOperationException.
		SegmentNameMap = Collections.unmodifiableMap(map);
	}
}
