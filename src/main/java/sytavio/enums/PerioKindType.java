/*
 * Constants for the kinds of periodontal measurement, found by name or value through
 * EnumeratedType.
 */
package sytavio.enums;

/**
 * Kinds of periodontal measurements recorded at each point.
 */
public final class PerioKindType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private PerioKindType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 6 with no gaps, so the size field below, ATTACHED_GINGIVA's value plus one,
	 * is 7, and each value is a valid index into an array of that length. size counts only up to
	 * ATTACHED_GINGIVA, so a constant added later would not be counted.
	 */
	public final static PerioKindType
		POCKET_DEPTH = new PerioKindType(0),
		RECESSION = new PerioKindType(1),
		BLEEDING = new PerioKindType(2),
		SUPPURATION = new PerioKindType(3),
		PLAQUE = new PerioKindType(4),
		FURCATION = new PerioKindType(5),
		ATTACHED_GINGIVA = new PerioKindType(6),
		FIRST = POCKET_DEPTH,
		END = (PerioKindType) ATTACHED_GINGIVA.next();

	/** Number of constants (values 0 to 6). */
	public final static int size = ATTACHED_GINGIVA.intValue() + 1;

	public static PerioKindType fromString(final String str) {
		return fromString(PerioKindType.class, str);
	}

	public static PerioKindType fromInt(final int i) {
		return fromInt(PerioKindType.class, i);
	}

}
