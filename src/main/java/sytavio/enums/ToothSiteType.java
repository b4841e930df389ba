package sytavio.enums;

/**
 * The 32 permanent tooth sites in chart order: upper right 18 to 11, upper left 21 to 28, lower
 * left 38 to 31, lower right 41 to 48 (values 0 to 31), then NONE. Each quadrant runs from
 * FIRST_Qn up to but excluding END_Qn when stepped with next(). A primary tooth shares the site of
 * the permanent tooth it precedes (the model keeps a primary flag per tooth).
 */
public final class ToothSiteType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private ToothSiteType(int i) {
		super(i);
	}

	/**
	 * Values run in chart order, and fromFDIInt, isUpper and the quadrant bounds depend on that.
	 * NONE at 32 equals size and ends the loop over teeth.
	 */
	public final static ToothSiteType
		TOOTH_18 = new ToothSiteType(0),
		TOOTH_17 = new ToothSiteType(1),
		TOOTH_16 = new ToothSiteType(2),
		TOOTH_15 = new ToothSiteType(3),
		TOOTH_14 = new ToothSiteType(4),
		TOOTH_13 = new ToothSiteType(5),
		TOOTH_12 = new ToothSiteType(6),
		TOOTH_11 = new ToothSiteType(7),
		TOOTH_21 = new ToothSiteType(8),
		TOOTH_22 = new ToothSiteType(9),
		TOOTH_23 = new ToothSiteType(10),
		TOOTH_24 = new ToothSiteType(11),
		TOOTH_25 = new ToothSiteType(12),
		TOOTH_26 = new ToothSiteType(13),
		TOOTH_27 = new ToothSiteType(14),
		TOOTH_28 = new ToothSiteType(15),
		TOOTH_38 = new ToothSiteType(16),
		TOOTH_37 = new ToothSiteType(17),
		TOOTH_36 = new ToothSiteType(18),
		TOOTH_35 = new ToothSiteType(19),
		TOOTH_34 = new ToothSiteType(20),
		TOOTH_33 = new ToothSiteType(21),
		TOOTH_32 = new ToothSiteType(22),
		TOOTH_31 = new ToothSiteType(23),
		TOOTH_41 = new ToothSiteType(24),
		TOOTH_42 = new ToothSiteType(25),
		TOOTH_43 = new ToothSiteType(26),
		TOOTH_44 = new ToothSiteType(27),
		TOOTH_45 = new ToothSiteType(28),
		TOOTH_46 = new ToothSiteType(29),
		TOOTH_47 = new ToothSiteType(30),
		TOOTH_48 = new ToothSiteType(31),
		NONE = new ToothSiteType(32),
		FIRST = TOOTH_18,
		END = NONE,
		FIRST_Q1 = TOOTH_18,
		END_Q1 = TOOTH_21,
		FIRST_Q2 = TOOTH_21,
		END_Q2 = TOOTH_38,
		FIRST_Q3 = TOOTH_38,
		END_Q3 = TOOTH_41,
		FIRST_Q4 = TOOTH_41,
		END_Q4 = NONE;

	/** Number of tooth sites (NONE excluded). */
	public final static int size = 32;

	public static ToothSiteType fromString(final String str) {
		return fromString(ToothSiteType.class, str);
	}

	public static ToothSiteType fromInt(final int i) {
		return fromInt(ToothSiteType.class, i);
	}

	/**
	 * @param fdi a two-digit FDI tooth number (11 to 48; primary 51 to 85 map to the permanent
	 *        site they precede)
	 * @return the site, or NONE for a number that names no tooth
	 */
	public static ToothSiteType fromFDIInt(int fdi) {
		int q = fdi / 10;
		int n = fdi % 10;
		// Primary quadrants 5 to 8 become 1 to 4: 55 gives quadrant 1, tooth 5, value 3, which is
		// TOOTH_15.
		if (q >= 5 && q <= 8)
			q -= 4;
		// Any other number, such as 10, 19, 90 or a negative one, names no site.
		if (q < 1 || q > 4 || n < 1 || n > 8)
			return NONE;
		// Quadrants 1 and 3 count down in value toward the midline, and 2 and 4 count up from it:
		// 11 gives 7, 18 gives 0, 21 gives 8, 38 gives 16, 31 gives 23 and 48 gives 31.
		switch (q) {
		case 1:
			return fromInt(8 - n);
		case 2:
			return fromInt(7 + n);
		case 3:
			return fromInt(24 - n);
		default:
			return fromInt(23 + n);
		}
	}

	/**
	 * @return the FDI number of this site (11 to 48), 0 for NONE.
	 */
	public int toFDIInt() {
		if (this == NONE)
			return 0;
		// The string after its first six characters is parsed, which for TOOTH_18 leaves 18. NONE
		// returns early because its string holds no number.
		return Integer.parseInt(asString().substring(6));
	}

	/**
	 * @return the site after this one in chart order, NONE after TOOTH_48 and after NONE.
	 */
	public static ToothSiteType nextSite(ToothSiteType site) {
		// Null and NONE both give NONE, so a loop that stops at NONE also ends on null.
		if (site == null || site == NONE)
			return NONE;
		return (ToothSiteType) site.next();
	}

	/**
	 * @return true for an upper tooth (quadrants 1 and 2).
	 */
	public boolean isUpper() {
		// Values 0 to 15 are quadrants 1 and 2. NONE (32) counts as lower.
		return intValue() < 16;
	}
}
