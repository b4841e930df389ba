/*
 * Constants for what a menu item accepts, resolved by name or value through EnumeratedType;
 * INHERITED, value 0, is also FIRST.
 */
package sytavio.enums;

/**
 * Kinds of selection a menu item accepts or rejects; INHERITED takes the parent menu's list.
 */
public final class AcceptType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private AcceptType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 10 follow declaration order, so fromInt with any value outside that range
	 * returns null, and END, which is IMAGE.next(), bounds loops from FIRST.
	 */
	public final static AcceptType
		INHERITED = new AcceptType(0),
		TOOTH = new AcceptType(1),
		PRIMARY_TOOTH = new AcceptType(2),
		CROWN_SURFACE = new AcceptType(3),
		ROOT = new AcceptType(4),
		ROOT_SURFACE = new AcceptType(5),
		SOFT_TISSUE = new AcceptType(6),
		MUCOSA = new AcceptType(7),
		EXTRAORAL = new AcceptType(8),
		MOUTH = new AcceptType(9),
		IMAGE = new AcceptType(10),
		FIRST = INHERITED,
		END = (AcceptType) IMAGE.next();

	public static AcceptType fromString(final String str) {
		return fromString(AcceptType.class, str);
	}

	public static AcceptType fromInt(final int i) {
		return fromInt(AcceptType.class, i);
	}

}
