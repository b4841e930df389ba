/*
 * Filling material constants for selection rules; each is an EnumeratedType instance resolved by
 * name or value through the base class.
 */
package sytavio.enums;

/**
 * Filling types of selection rules.
 */
public final class FillingType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private FillingType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 8 follow declaration order. END is CERAMIC_INLAY.next(), so a loop from FIRST
	 * stops after CERAMIC_INLAY, and a constant added later stays outside it while END is
	 * unchanged.
	 */
	public final static FillingType
		NONE = new FillingType(0),
		AMALGAM = new FillingType(1),
		COMPOSITE = new FillingType(2),
		GLASIONOMER = new FillingType(3),
		TEMPORARY = new FillingType(4),
		PREVENTIVE_RESIN = new FillingType(5),
		INLAY = new FillingType(6),
		ONLAY = new FillingType(7),
		CERAMIC_INLAY = new FillingType(8),
		FIRST = NONE,
		END = (FillingType) CERAMIC_INLAY.next();

	public static FillingType fromString(final String str) {
		return fromString(FillingType.class, str);
	}

	public static FillingType fromInt(final int i) {
		return fromInt(FillingType.class, i);
	}

}
