/*
 * Crown material and design constants for selection rules, built on EnumeratedType so that names
 * and values resolve by reflection over these fields.
 */
package sytavio.enums;

/**
 * Crown types of selection rules.
 */
public final class CrownType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private CrownType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 9 follow declaration order. fromString("FIRST") resolves to NONE through the
	 * alias field, while fromInt(0) returns the NONE field itself.
	 */
	public final static CrownType
		NONE = new CrownType(0),
		FULL_CAST = new CrownType(1),
		METAL_CERAMIC = new CrownType(2),
		CERAMIC = new CrownType(3),
		RESIN_BONDED = new CrownType(4),
		PREFABRICATED_METAL = new CrownType(5),
		TEMPORARY = new CrownType(6),
		VENEER = new CrownType(7),
		QUARTER = new CrownType(8),
		TELESCOPIC = new CrownType(9),
		FIRST = NONE,
		END = (CrownType) TELESCOPIC.next();

	public static CrownType fromString(final String str) {
		return fromString(CrownType.class, str);
	}

	public static CrownType fromInt(final int i) {
		return fromInt(CrownType.class, i);
	}

}
