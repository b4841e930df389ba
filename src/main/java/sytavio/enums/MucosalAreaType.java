package sytavio.enums;

/**
 * Areas of the oral mucosa that a note can mark (with a point on the mucosa picture); the values
 * are bit indexes of sytavio.notes.MucosalAreaSet.
 */
public final class MucosalAreaType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private MucosalAreaType(int i) {
		super(i);
	}

	public final static MucosalAreaType
		UPPER_LIP = new MucosalAreaType(0),
		LOWER_LIP = new MucosalAreaType(1),
		LEFT_BUCCAL_MUCOSA = new MucosalAreaType(2),
		RIGHT_BUCCAL_MUCOSA = new MucosalAreaType(3),
		HARD_PALATE = new MucosalAreaType(4),
		SOFT_PALATE = new MucosalAreaType(5),
		TONGUE_DORSUM = new MucosalAreaType(6),
		TONGUE_LEFT_BORDER = new MucosalAreaType(7),
		TONGUE_RIGHT_BORDER = new MucosalAreaType(8),
		TONGUE_VENTRAL = new MucosalAreaType(9),
		FLOOR_OF_MOUTH = new MucosalAreaType(10),
		UPPER_GINGIVA = new MucosalAreaType(11),
		LOWER_GINGIVA = new MucosalAreaType(12),
		OROPHARYNX = new MucosalAreaType(13);

	public static MucosalAreaType fromString(final String str) {
		return fromString(MucosalAreaType.class, str);
	}

	public static MucosalAreaType fromInt(final int i) {
		return fromInt(MucosalAreaType.class, i);
	}

	/**
	 * @param style 0 for the lower-case words of the name, otherwise the name itself
	 * @return the area's text
	 */
	public String toString(int style) {
		return style == 0 ? asString().toLowerCase().replace('_', ' ') : asString();
	}
}
