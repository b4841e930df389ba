/*
 * Pontic material constants for selection rules, EnumeratedType instances found by name or value.
 */
package sytavio.enums;

/**
 * Bridge pontic types of selection rules.
 */
public final class PonticType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private PonticType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 4. NONE is 0 and FIRST, and fromInt(2) gives METAL_CERAMIC.
	 */
	public final static PonticType
		NONE = new PonticType(0),
		FULL_CAST = new PonticType(1),
		METAL_CERAMIC = new PonticType(2),
		CERAMIC = new PonticType(3),
		RESIN_BONDED = new PonticType(4),
		FIRST = NONE,
		END = (PonticType) RESIN_BONDED.next();

	public static PonticType fromString(final String str) {
		return fromString(PonticType.class, str);
	}

	public static PonticType fromInt(final int i) {
		return fromInt(PonticType.class, i);
	}

}
