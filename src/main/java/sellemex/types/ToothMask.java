package sellemex.types;

import ralradex.types.RxSettings;

/**
 * Tooth selection of an image as a bit mask. Bit n (0-based) is tooth n + 1 in universal order:
 * bits 0-7 upper right (FDI 18..11), 8-15 upper left (21..28), 16-23 lower left (38..31), 24-31
 * lower right (41..48). Veterinary images have an extended mask for the teeth 33..64.
 * Tooth numbering systems: 0 FDI, 1 universal (1..32, primary A..T), 2 veterinary (Triadan).
 */
public class ToothMask {

	/**
	 * Bit n - 1 is tooth n (1..32). m_MaskExt holds teeth 33..64 the same way and is read only for
	 * the veterinary system.
	 */
	private final int m_Mask;
	private final int m_MaskExt;

	public ToothMask(int mask) {
		this(mask, 0);
	}

	public ToothMask(int mask, int maskExt) {
		m_Mask = mask;
		m_MaskExt = maskExt;
	}

	/**
	 * True when the bit of tooth nTooth (1..32) is set.
	 */
	public static boolean isBitSet(int mask, int nTooth) {
		if (nTooth < 1 || nTooth > 32) {
			return false;
		}
		// Example: tooth 9 (FDI 21) is bit 8, so the mask 0x100 has it set.
		return ((mask >>> (nTooth - 1)) & 1) != 0;
	}

	/**
	 * The mask of the selected teeth (the first 32 entries).
	 */
	public static int makeToothMask(boolean[] selection) {
		int mask = 0;
		// A null selection gives 0. A short one leaves the rest unset, and entries past 32 are
		// ignored.
		for (int i = 0; selection != null && i < selection.length && i < 32; i++) {
			if (selection[i]) {
				// For i = 31 this sets the sign bit, so selecting tooth 32 makes the mask
				// negative.
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * The selection (32 entries) of the mask.
	 */
	public static boolean[] selectionFromToothMask(int mask) {
		boolean[] sel = new boolean[32];
		for (int i = 0; i < 32; i++) {
			sel[i] = ((mask >>> i) & 1) != 0;
		}
		return sel;
	}

	/**
	 * The selection (64 entries) of a mask and its extension (teeth 33..64).
	 */
	public static boolean[] selectionFromToothMaskExt(int mask, int maskExt) {
		boolean[] sel = new boolean[64];
		for (int i = 0; i < 32; i++) {
			sel[i] = ((mask >>> i) & 1) != 0;
			// Extension bit i is tooth i + 33, stored at index i + 32.
			sel[i + 32] = ((maskExt >>> i) & 1) != 0;
		}
		return sel;
	}

	/** FDI quadrant (1..4) and position (1..8) of permanent tooth index n (0..31). */
	private static int[] fdi(int n) {
		// Example: n = 10 gives q 1 and k 2, that is FDI quadrant 2, position 3 (tooth 23).
		// Quadrants 1 and 3 count down from 8. Indexes past 31 fall into quadrant 4.
		int q = n / 8;
		int k = n % 8;
		switch (q) {
		case 0:
			return new int[] { 1, 8 - k };
		case 1:
			return new int[] { 2, k + 1 };
		case 2:
			return new int[] { 3, 8 - k };
		default:
			return new int[] { 4, k + 1 };
		}
	}

	/**
	 * The FDI label of tooth index n (0..31); primary teeth use quadrants 5..8 (positions 1..5).
	 */
	public static String toothLabelFDI(int n, boolean isPrimary) {
		int[] qp = fdi(n);
		if (isPrimary) {
			// Only positions 1..5 have primary teeth. Example: index 3 (FDI 15) gives "55", and
			// index 0 (FDI 18) gives "".
			return (qp[1] <= 5) ? "" + (qp[0] + 4) + qp[1] : "";
		}
		return "" + qp[0] + qp[1];
	}

	/**
	 * The label of permanent tooth n (1..64) in the numbering system.
	 */
	public static String getToothLabel(int n, int toothIdSystem) {
		return getToothLabel(n, false, toothIdSystem);
	}

	/**
	 * The label of tooth n (1..32, 1..64 in the veterinary system) in the numbering system; for
	 * primary teeth the label of the primary tooth in the same place ("" where there is none).
	 */
	public static String getToothLabel(int n, boolean isPrimary, int toothIdSystem) {
		int idx = n - 1;
		// This is checked before the range test because veterinary labels reach index 63.
		if (toothIdSystem == RxSettings.TIDSYSTEM_VET) {
			return triadan(idx);
		}
		if (idx < 0 || idx > 31) {
			return "";
		}
		if (toothIdSystem == RxSettings.TIDSYSTEM_ADA) {
			if (!isPrimary) {
				// A universal permanent label is just the tooth number.
				return Integer.toString(n);
			}
			// primary teeth A..J upper (right to left), K..T lower (left to right)
			int[] qp = fdi(idx);
			if (qp[1] > 5) {
				return "";
			}
			int upper = idx < 16 ? 1 : 0;
			int pos;
			if (upper == 1) {
				// Example: FDI 55 (position 5) gives 0, 'A'; 51 gives 'E'; 61 gives 'F'; 65 gives
				// 'J'.
				pos = qp[0] == 1 ? 5 - qp[1] : 4 + qp[1];
			} else {
				// Example: 75 gives 'K', 71 gives 'O', 81 gives 'P' and 85 gives 'T'.
				pos = qp[0] == 3 ? 15 - qp[1] : 14 + qp[1];
			}
			return String.valueOf((char) ('A' + pos));
		}
		// Any other system value falls back to FDI labels.
		return toothLabelFDI(idx, isPrimary);
	}

	/** Triadan label of tooth index idx (0..63) as laid out by the veterinary tooth chart. */
	private static String triadan(int idx) {
		if (idx >= 0 && idx < 32) {
			int[] qp = fdi(idx);
			// Example: idx 10 is FDI 23, which gives "203".
			return "" + qp[0] + "0" + qp[1];
		}
		// p / 10 and p % 10 write p as two digits. Example: idx 37 gives "111" and idx 39 gives
		// "109".
		if (idx >= 37 && idx <= 39) {
			int p = 16 - (idx - 32);
			return "1" + p / 10 + p % 10;
		}
		if (idx >= 40 && idx <= 42) {
			// Example: idx 40 gives "209" and idx 42 gives "211".
			return "2" + (idx - 31) / 10 + (idx - 31) % 10;
		}
		if (idx >= 53 && idx <= 55) {
			// Example: idx 53 gives "311" and idx 55 gives "309".
			int p = 64 - idx;
			return "3" + p / 10 + p % 10;
		}
		if (idx >= 56 && idx <= 58) {
			// Example: idx 56 gives "409" and idx 58 gives "411".
			int p = idx - 47;
			return "4" + p / 10 + p % 10;
		}
		// Other extended indexes get no label, and makeQuadString skips them.
		return "";
	}

	/**
	 * Converts a permanent tooth label between FDI and universal numbering: from FDI to
	 * universal when fromSystem is 0, from universal to FDI when it is 1. Labels that are no
	 * permanent tooth number come back unchanged.
	 */
	public static String convertPermanentToothLabel(String label, int fromSystem) {
		if (label == null) {
			return null;
		}
		// The label is trimmed only for parsing; labels with no match come back untrimmed, as
		// given.
		String t = label.trim();
		int value;
		try {
			value = Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return label;
		}
		for (int i = 0; i < 32; i++) {
			// The match compares the parsed number, so " 21" or "021" also match. Example: "21" is
			// index 8, universal 9.
			if (fromSystem == RxSettings.TIDSYSTEM_FDI && toothLabelFDI(i, false).equals(Integer.toString(value))) {
				return Integer.toString(i + 1);
			}
			// Example: universal 9 gives "21".
			if (fromSystem == RxSettings.TIDSYSTEM_ADA && value == i + 1) {
				return toothLabelFDI(i, false);
			}
		}
		// Other systems, numbers out of range and primary FDI labels such as "55" end up here
		// unchanged.
		return label;
	}

	/**
	 * True when the label (in the numbering system) names a tooth of the upper jaw.
	 */
	public static boolean isUpperTeeth(String label, int toothIdSystem) {
		if (label == null) {
			return false;
		}
		String t = label.trim();
		int value;
		try {
			value = Integer.parseInt(t);
		} catch (NumberFormatException e) {
			// A single letter is read as a universal primary tooth: A..J are upper, and any other
			// letter is lower. Case is ignored.
			if (t.length() == 1 && Character.isLetter(t.charAt(0))) {
				char c = Character.toUpperCase(t.charAt(0));
				return c >= 'A' && c <= 'J';
			}
			return false;
		}
		if (toothIdSystem == RxSettings.TIDSYSTEM_ADA) {
			return value >= 1 && value <= 16;
		}
		if (toothIdSystem == RxSettings.TIDSYSTEM_VET) {
			// Triadan labels carry the quadrant in the hundreds digit (203 gives 2), tested
			// against the same quadrants as FDI.
			int q = value / 100;
			return q == 1 || q == 2 || q == 5 || q == 6;
		}
		// In FDI the tens digit is the quadrant: 1 and 2 are permanent upper, 5 and 6 are primary
		// upper.
		int q = value / 10;
		return q == 1 || q == 2 || q == 5 || q == 6;
	}

	/**
	 * The selected teeth as a list of labels in the numbering system, quadrant after quadrant,
	 * separated by ", " ("" when none is selected).
	 */
	public String makeQuadString(int toothIdSystem) {
		StringBuilder sb = new StringBuilder();
		// Only the veterinary system reads the extension bits.
		int count = toothIdSystem == RxSettings.TIDSYSTEM_VET ? 64 : 32;
		for (int i = 0; i < count; i++) {
			boolean set = i < 32 ? ((m_Mask >>> i) & 1) != 0 : ((m_MaskExt >>> (i - 32)) & 1) != 0;
			if (set) {
				String label = getToothLabel(i + 1, toothIdSystem);
				// Teeth with no label in this system are left out, so no empty entry appears
				// between the separators.
				if (label.isEmpty()) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(label);
			}
		}
		return sb.toString();
	}
}
