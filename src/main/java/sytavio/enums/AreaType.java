package sytavio.enums;

/**
 * Areas of one tooth site, one bit each so that a set of areas packs into an int (see
 * sytavio.notes.AreaSet and the masks of MaskType): five crown surfaces, four roots (canals),
 * four root surfaces, four soft tissue sides and the periodontium.
 */
public final class AreaType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private AreaType(int i) {
		super(i);
	}

	/**
	 * Each area is one bit, so next() steps in declaration order rather than by value, and fromInt
	 * of a combined set returns null. Loops from FIRST skip NONE. ROOT_FIRST up to ROOT_END covers
	 * the four roots, ROOT_BUCCAL to ROOT_LINGUAL.
	 */
	public final static AreaType
		NONE = new AreaType(0),
		CROWN_MESIAL = new AreaType(1 << 0),
		CROWN_BUCCAL = new AreaType(1 << 1),
		CROWN_DISTAL = new AreaType(1 << 2),
		CROWN_LINGUAL = new AreaType(1 << 3),
		CROWN_OCCLUSAL = new AreaType(1 << 4),
		ROOT_BUCCAL = new AreaType(1 << 5),
		ROOT_MESIAL = new AreaType(1 << 6),
		ROOT_DISTAL = new AreaType(1 << 7),
		ROOT_LINGUAL = new AreaType(1 << 8),
		ROOT_SURFACE_BUCCAL = new AreaType(1 << 9),
		ROOT_SURFACE_MESIAL = new AreaType(1 << 10),
		ROOT_SURFACE_DISTAL = new AreaType(1 << 11),
		ROOT_SURFACE_LINGUAL = new AreaType(1 << 12),
		SOFT_TISSUE_BUCCAL = new AreaType(1 << 13),
		SOFT_TISSUE_MESIAL = new AreaType(1 << 14),
		SOFT_TISSUE_DISTAL = new AreaType(1 << 15),
		SOFT_TISSUE_LINGUAL = new AreaType(1 << 16),
		PERIO = new AreaType(1 << 17),
		FIRST = CROWN_MESIAL,
		END = (AreaType) PERIO.next(),
		ROOT_FIRST = ROOT_BUCCAL,
		ROOT_END = ROOT_SURFACE_BUCCAL;

	public static AreaType fromString(final String str) {
		return fromString(AreaType.class, str);
	}

	public static AreaType fromInt(final int i) {
		return fromInt(AreaType.class, i);
	}
}
