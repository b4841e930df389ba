package sytavio.enums;

/**
 * Bit masks over AreaType values that select a region of a tooth site.
 */
public final class MaskType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private MaskType(int i) {
		super(i);
	}

	/**
	 * Each mask is the OR of its AreaType bits. For example, 0x1E0 sets bits 5 to 8, the four
	 * roots.
	 */
	public final static MaskType
		CROWN_MASK = new MaskType(0x1F),
		ROOT_MASK = new MaskType(0x1E0),
		ROOT_SURFACE_MASK = new MaskType(0x1E00),
		SOFT_TISSUE_MASK = new MaskType(0x1E000),
		PERIO_MASK = new MaskType(0x20000);
}
