/*
 * Bridge abutment constants that selection rules test, built on EnumeratedType, which resolves
 * names and values by reflecting over the static fields declared here.
 */
package sytavio.enums;

/**
 * Bridge abutment types of selection rules.
 */
public final class AbutmentType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private AbutmentType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 9 in declaration order, and END is INLAY.next(), past the last constant, so
	 * a loop from FIRST while != END stops after INLAY.
	 */
	public final static AbutmentType
		NONE = new AbutmentType(0),
		FULL_CAST_CONVENTIONAL = new AbutmentType(1),
		FULL_CAST_ADHESIVE = new AbutmentType(2),
		METAL_CERAMIC_CONVENTIONAL = new AbutmentType(3),
		METAL_CERAMIC_ADHESIVE = new AbutmentType(4),
		CERAMIC_CONVENTIONAL = new AbutmentType(5),
		RESIN_BONDED_CONVENTIONAL = new AbutmentType(6),
		RESIN_BONDED_ADHESIVE = new AbutmentType(7),
		TELESCOPIC_CONVENTIONAL = new AbutmentType(8),
		INLAY = new AbutmentType(9),
		FIRST = NONE,
		END = (AbutmentType) INLAY.next();

	/**
	 * Matches the exact field name, so "FIRST" gives NONE, and a null or unknown name gives null.
	 */
	public static AbutmentType fromString(final String str) {
		return fromString(AbutmentType.class, str);
	}

	public static AbutmentType fromInt(final int i) {
		return fromInt(AbutmentType.class, i);
	}

}
