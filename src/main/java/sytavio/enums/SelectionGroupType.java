/*
 * Quantifier constants for selection rules, resolved by name or value through EnumeratedType.
 */
package sytavio.enums;

/**
 * How many of the selected items a selection rule must hold for.
 */
public final class SelectionGroupType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private SelectionGroupType(int i) {
		super(i);
	}

	/**
	 * ANY is 0 and FIRST, ALL is 1 and NONE is 2. Here NONE is a real quantifier, not an empty
	 * value, and it is the last constant before END.
	 */
	public final static SelectionGroupType
		ANY = new SelectionGroupType(0),
		ALL = new SelectionGroupType(1),
		NONE = new SelectionGroupType(2),
		FIRST = ANY,
		END = (SelectionGroupType) NONE.next();

	public static SelectionGroupType fromString(final String str) {
		return fromString(SelectionGroupType.class, str);
	}

	public static SelectionGroupType fromInt(final int i) {
		return fromInt(SelectionGroupType.class, i);
	}

}
