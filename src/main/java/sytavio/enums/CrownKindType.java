/*
 * Constants that tell a single crown from a bridge abutment or pontic in selection rules, looked
 * up through EnumeratedType.
 */
package sytavio.enums;

/**
 * Crown kinds of selection rules.
 */
public final class CrownKindType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private CrownKindType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 3. NONE is also FIRST, and fromInt(4) returns null.
	 */
	public final static CrownKindType
		NONE = new CrownKindType(0),
		SINGLE = new CrownKindType(1),
		ABUTMENT = new CrownKindType(2),
		PONTIC = new CrownKindType(3),
		FIRST = NONE,
		END = (CrownKindType) PONTIC.next();

	public static CrownKindType fromString(final String str) {
		return fromString(CrownKindType.class, str);
	}

	public static CrownKindType fromInt(final int i) {
		return fromInt(CrownKindType.class, i);
	}

}
