/*
 * Root filling constants for selection rules, resolved by field name or int value through
 * EnumeratedType.
 */
package sytavio.enums;

/**
 * Root filling types of selection rules.
 */
public final class RootFillingType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private RootFillingType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 4. NONE, value 0, is FIRST, and END is TEMPORARY.next(), so a loop from
	 * FIRST visits all five.
	 */
	public final static RootFillingType
		NONE = new RootFillingType(0),
		FULL = new RootFillingType(1),
		HALF = new RootFillingType(2),
		OVER_APEX = new RootFillingType(3),
		TEMPORARY = new RootFillingType(4),
		FIRST = NONE,
		END = (RootFillingType) TEMPORARY.next();

	public static RootFillingType fromString(final String str) {
		return fromString(RootFillingType.class, str);
	}

	public static RootFillingType fromInt(final int i) {
		return fromInt(RootFillingType.class, i);
	}

}
