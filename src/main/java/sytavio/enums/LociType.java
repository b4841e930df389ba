/*
 * Left and right side constants of a note, looked up by name or value through EnumeratedType.
 */
package sytavio.enums;

/**
 * Side of a note with a left/right locus.
 */
public final class LociType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private LociType(int i) {
		super(i);
	}

	/**
	 * NONE is 0 and also FIRST. fromInt with anything but 0, 1 or 2 gives null.
	 */
	public final static LociType
		NONE = new LociType(0),
		LEFT = new LociType(1),
		RIGHT = new LociType(2),
		FIRST = NONE,
		END = (LociType) RIGHT.next();

	public static LociType fromString(final String str) {
		return fromString(LociType.class, str);
	}

	public static LociType fromInt(final int i) {
		return fromInt(LociType.class, i);
	}

}
