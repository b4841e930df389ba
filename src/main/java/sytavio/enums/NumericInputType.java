/*
 * Constants for the value a menu item asks for when charted, from plain numbers through measures
 * to file and canal, all resolved through EnumeratedType's reflective lookups.
 */
package sytavio.enums;

/**
 * The value a menu item asks for when charted (none, pieces, size, file, canal...), stored as note attribute 4.
 */
public final class NumericInputType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private NumericInputType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 12 follow declaration order. NONE, value 0, is also FIRST, and END is
	 * CANAL.next(). Name lookup is exact, so fromString("Canal") gives null, and fromInt(13) also
	 * gives null.
	 */
	public final static NumericInputType
		NONE = new NumericInputType(0),
		INTEGER = new NumericInputType(1),
		DECIMAL = new NumericInputType(2),
		PIECES = new NumericInputType(3),
		LENGTH = new NumericInputType(4),
		WIDTH = new NumericInputType(5),
		HEIGHT = new NumericInputType(6),
		AREA = new NumericInputType(7),
		VOLUME = new NumericInputType(8),
		WEIGHT = new NumericInputType(9),
		MAF = new NumericInputType(10),
		FILE = new NumericInputType(11),
		CANAL = new NumericInputType(12),
		FIRST = NONE,
		END = (NumericInputType) CANAL.next();

	public static NumericInputType fromString(final String str) {
		return fromString(NumericInputType.class, str);
	}

	public static NumericInputType fromInt(final int i) {
		return fromInt(NumericInputType.class, i);
	}

}
