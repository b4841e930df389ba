/*
 * Groups of the materials catalogue as EnumeratedType constants, found by field name or int value
 * through the base class.
 */
package sytavio.enums;

/**
 * Groups of the materials catalogue.
 */
public final class MaterialGroupType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private MaterialGroupType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 7 follow declaration order. FILLING is 0 and also FIRST, and END, OTHER.next(),
	 * lies past the last group, so a loop from FIRST visits all eight groups.
	 */
	public final static MaterialGroupType
		FILLING = new MaterialGroupType(0),
		CROWN_AND_BRIDGE = new MaterialGroupType(1),
		ENDODONTIC = new MaterialGroupType(2),
		IMPLANT = new MaterialGroupType(3),
		PROSTHETIC = new MaterialGroupType(4),
		ORTHODONTIC = new MaterialGroupType(5),
		PERIODONTAL = new MaterialGroupType(6),
		OTHER = new MaterialGroupType(7),
		FIRST = FILLING,
		END = (MaterialGroupType) OTHER.next();

	public static MaterialGroupType fromString(final String str) {
		return fromString(MaterialGroupType.class, str);
	}

	public static MaterialGroupType fromInt(final int i) {
		return fromInt(MaterialGroupType.class, i);
	}

}
