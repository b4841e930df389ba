/*
 * Constants for the surface defects that selection rules test, with EnumeratedType handling the
 * lookups.
 */
package sytavio.enums;

/**
 * Surface defect types of selection rules.
 */
public final class DefectType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private DefectType(int i) {
		super(i);
	}

	/**
	 * Values run 0 to 3. NONE, value 0, means no defect and is also FIRST; END lies past FRACTURE.
	 */
	public final static DefectType
		NONE = new DefectType(0),
		DEFECT = new DefectType(1),
		ABRASION = new DefectType(2),
		FRACTURE = new DefectType(3),
		FIRST = NONE,
		END = (DefectType) FRACTURE.next();

	public static DefectType fromString(final String str) {
		return fromString(DefectType.class, str);
	}

	public static DefectType fromInt(final int i) {
		return fromInt(DefectType.class, i);
	}

}
