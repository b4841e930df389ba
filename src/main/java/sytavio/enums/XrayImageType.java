/*
 * X-ray image kinds numbered 0 to 6, with NONE as 0. The constructor is private, so only the
 * constants below exist.
 */
package sytavio.enums;

/**
 * X-ray image types of selection rules.
 */
public final class XrayImageType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private XrayImageType(int i) {
		super(i);
	}

	/**
	 * END is one step past CBCT, the last real kind, so a kind added after CBCT means moving END.
	 */
	public final static XrayImageType
		NONE = new XrayImageType(0),
		INTRAORAL = new XrayImageType(1),
		BITEWING = new XrayImageType(2),
		PERIAPICAL = new XrayImageType(3),
		PANORAMIC = new XrayImageType(4),
		CEPHALOMETRIC = new XrayImageType(5),
		CBCT = new XrayImageType(6),
		FIRST = NONE,
		END = (XrayImageType) CBCT.next();

	public static XrayImageType fromString(final String str) {
		return fromString(XrayImageType.class, str);
	}

	public static XrayImageType fromInt(final int i) {
		return fromInt(XrayImageType.class, i);
	}

}
