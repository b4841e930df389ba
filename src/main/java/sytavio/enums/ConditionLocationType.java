/*
 * Constants for where a condition is charted, from the whole mouth to extraoral, using
 * EnumeratedType's reflective name and value lookup.
 */
package sytavio.enums;

/**
 * Where a clinical condition is charted.
 */
public final class ConditionLocationType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private ConditionLocationType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 5 run in declaration order. MOUTH is both value 0 and FIRST, and END, taken from
	 * EXTRAORAL.next(), bounds loops.
	 */
	public final static ConditionLocationType
		MOUTH = new ConditionLocationType(0),
		TOOTH = new ConditionLocationType(1),
		CROWN = new ConditionLocationType(2),
		ROOT = new ConditionLocationType(3),
		SOFT_TISSUE = new ConditionLocationType(4),
		EXTRAORAL = new ConditionLocationType(5),
		FIRST = MOUTH,
		END = (ConditionLocationType) EXTRAORAL.next();

	public static ConditionLocationType fromString(final String str) {
		return fromString(ConditionLocationType.class, str);
	}

	public static ConditionLocationType fromInt(final int i) {
		return fromInt(ConditionLocationType.class, i);
	}

}
