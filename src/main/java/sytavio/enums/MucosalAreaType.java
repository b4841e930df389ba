package sytavio.enums;

/**
 * Areas of the oral mucosa that a note can mark (with a point on the mucosa picture); the values
 * are bit indexes of sytavio.notes.MucosalAreaSet, starting at 1.
 */
public final class MucosalAreaType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private MucosalAreaType(int i) {
		super(i);
	}

	/**
	 * Values start at 1, and there is no NONE, FIRST or END. So fromInt(0) returns null, and
	 * next() from OROPHARYNX returns null.
	 */
	public final static MucosalAreaType
		UPPER_LIP = new MucosalAreaType(1),
		LOWER_LIP = new MucosalAreaType(2),
		LEFT_BUCCAL_MUCOSA = new MucosalAreaType(3),
		RIGHT_BUCCAL_MUCOSA = new MucosalAreaType(4),
		HARD_PALATE = new MucosalAreaType(5),
		SOFT_PALATE = new MucosalAreaType(6),
		TONGUE_DORSUM = new MucosalAreaType(7),
		TONGUE_LEFT_BORDER = new MucosalAreaType(8),
		TONGUE_RIGHT_BORDER = new MucosalAreaType(9),
		TONGUE_VENTRAL = new MucosalAreaType(10),
		FLOOR_OF_MOUTH = new MucosalAreaType(11),
		UPPER_GINGIVA = new MucosalAreaType(12),
		LOWER_GINGIVA = new MucosalAreaType(13),
		OROPHARYNX = new MucosalAreaType(14);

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
		// Style 0 turns TONGUE_LEFT_BORDER into "tongue left border". Any other style returns the
		// name unchanged.
		return style == 0 ? asString().toLowerCase().replace('_', ' ') : asString();
	}
}
