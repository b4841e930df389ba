/*
 * Two-valued overhang constants for selection rules, resolved through EnumeratedType by name or
 * value.
 */
package sytavio.enums;

/**
 * Filling overhang values of selection rules.
 */
public final class OverhangType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private OverhangType(int i) {
		super(i);
	}

	/**
	 * NONE is 0 and FIRST, and OVERHANG is 1. END lies past OVERHANG, so a loop from FIRST visits
	 * exactly two constants.
	 */
	public final static OverhangType
		NONE = new OverhangType(0),
		OVERHANG = new OverhangType(1),
		FIRST = NONE,
		END = (OverhangType) OVERHANG.next();

	public static OverhangType fromString(final String str) {
		return fromString(OverhangType.class, str);
	}

	public static OverhangType fromInt(final int i) {
		return fromInt(OverhangType.class, i);
	}

}
