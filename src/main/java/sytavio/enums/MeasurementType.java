/*
 * Constants for the registration order of periodontal charting, resolved by name or value through
 * EnumeratedType.
 */
package sytavio.enums;

/**
 * Registration orders of periodontal charting: two, four or six points per tooth.
 */
public final class MeasurementType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private MeasurementType(int i) {
		super(i);
	}

	/**
	 * The values are 0, 1 and 2 for two, four and six points, not the point counts themselves, so
	 * fromInt(4) returns null.
	 */
	public final static MeasurementType
		TWO_POINT = new MeasurementType(0),
		FOUR_POINT = new MeasurementType(1),
		SIX_POINT = new MeasurementType(2),
		FIRST = TWO_POINT,
		END = (MeasurementType) SIX_POINT.next();

	public static MeasurementType fromString(final String str) {
		return fromString(MeasurementType.class, str);
	}

	public static MeasurementType fromInt(final int i) {
		return fromInt(MeasurementType.class, i);
	}

}
