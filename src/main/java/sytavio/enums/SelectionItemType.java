/*
 * Constants for the items a selection rule examines, from tooth and crown down to canal, caries
 * surface and periodontium, then intraoral, extraoral and image, all found through EnumeratedType.
 */
package sytavio.enums;

/**
 * Items a selection rule of the clinical content looks at.
 */
public final class SelectionItemType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private SelectionItemType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 10 follow declaration order. TOOTH is 0 and FIRST, and END, IMAGE.next(), lies
	 * past IMAGE, so fromInt(11) gives null.
	 */
	public final static SelectionItemType
		TOOTH = new SelectionItemType(0),
		CROWN = new SelectionItemType(1),
		CROWN_SURFACE = new SelectionItemType(2),
		ROOT = new SelectionItemType(3),
		ROOT_CANAL = new SelectionItemType(4),
		ROOT_CARIES_SURFACE = new SelectionItemType(5),
		PERIO = new SelectionItemType(6),
		SOFT_TISSUE = new SelectionItemType(7),
		INTRAORAL = new SelectionItemType(8),
		EXTRAORAL = new SelectionItemType(9),
		IMAGE = new SelectionItemType(10),
		FIRST = TOOTH,
		END = (SelectionItemType) IMAGE.next();

	public static SelectionItemType fromString(final String str) {
		return fromString(SelectionItemType.class, str);
	}

	public static SelectionItemType fromInt(final int i) {
		return fromInt(SelectionItemType.class, i);
	}

}
