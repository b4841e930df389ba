package sytavio.enums;

/**
 * The six measuring points around a tooth in periodontal charting, plus the two interproximal points of two-point registration order.
 */
public final class PerioLocType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private PerioLocType(int i) {
		super(i);
	}

	/**
	 * size is PERIO_DL's value plus one, 7 + 1 = 8. It works as an array length only while values
	 * stay contiguous from 0 and PERIO_DL stays the highest.
	 */
	public final static PerioLocType
		PERIO_D = new PerioLocType(0),
		PERIO_DB = new PerioLocType(1),
		PERIO_B = new PerioLocType(2),
		PERIO_MB = new PerioLocType(3),
		PERIO_M = new PerioLocType(4),
		PERIO_ML = new PerioLocType(5),
		PERIO_L = new PerioLocType(6),
		PERIO_DL = new PerioLocType(7),
		FIRST = PERIO_D,
		END = (PerioLocType) PERIO_DL.next();

	/** Number of constants (values 0 to 7). */
	public final static int size = PERIO_DL.intValue() + 1;

	public static PerioLocType fromString(final String str) {
		return fromString(PerioLocType.class, str);
	}

	public static PerioLocType fromInt(final int i) {
		return fromInt(PerioLocType.class, i);
	}

}
