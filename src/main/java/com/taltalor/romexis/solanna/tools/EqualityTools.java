package com.taltalor.romexis.solanna.tools;

/**
 * Null-safe comparisons for equals methods.
 */
public class EqualityTools {

	/**
	 * True when both are null or a equals b.
	 */
	public static boolean equals(Object a, Object b) {
		// Two nulls are equal, a null and a non-null never are; otherwise a's equals decides.
		return a == null ? b == null : a.equals(b);
	}
}
