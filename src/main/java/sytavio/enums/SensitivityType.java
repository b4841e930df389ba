/*
 * Fixed set of tooth sensitivity values numbered 0 to 3. The private constructor makes the
 * constants below the only instances.
 */
package sytavio.enums;

/**
 * Tooth sensitivity values of selection rules.
 */
public final class SensitivityType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private SensitivityType(int i) {
		super(i);
	}

	/**
	 * FIRST aliases NONE. END is what next() gives after HYPER, an exclusive bound when stepping
	 * from FIRST.
	 */
	public final static SensitivityType
		NONE = new SensitivityType(0),
		PLUS = new SensitivityType(1),
		MINUS = new SensitivityType(2),
		HYPER = new SensitivityType(3),
		FIRST = NONE,
		END = (SensitivityType) HYPER.next();

	public static SensitivityType fromString(final String str) {
		return fromString(SensitivityType.class, str);
	}

	public static SensitivityType fromInt(final int i) {
		return fromInt(SensitivityType.class, i);
	}

}
