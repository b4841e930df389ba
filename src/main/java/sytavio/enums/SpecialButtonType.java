/*
 * Fixed set of special button kinds numbered 0 to 5, with NONE first. Each lookup passes the class
 * to the inherited generic lookup so it finds this type's constants.
 */
package sytavio.enums;

/**
 * Buttons of the clinical content that start their own dialog instead of a menu.
 */
public final class SpecialButtonType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private SpecialButtonType(int i) {
		super(i);
	}

	/**
	 * END is taken from next() after IMAGE_BUTTON, so a constant added after IMAGE_BUTTON needs
	 * END moved to follow it.
	 */
	public final static SpecialButtonType
		NONE = new SpecialButtonType(0),
		BRIDGE_BUTTON = new SpecialButtonType(1),
		DENTURE_BUTTON = new SpecialButtonType(2),
		PERIO_BUTTON = new SpecialButtonType(3),
		FREE_TEXT_BUTTON = new SpecialButtonType(4),
		IMAGE_BUTTON = new SpecialButtonType(5),
		FIRST = NONE,
		END = (SpecialButtonType) IMAGE_BUTTON.next();

	public static SpecialButtonType fromString(final String str) {
		return fromString(SpecialButtonType.class, str);
	}

	public static SpecialButtonType fromInt(final int i) {
		return fromInt(SpecialButtonType.class, i);
	}

}
