/*
 * Tab kinds of the dental record numbered 0 to 8, with NORMAL first. The values run without gaps,
 * so stepping from FIRST to END reaches every kind.
 */
package sytavio.enums;

/**
 * Kinds of tabs of the dental record (from the clinical content "tab-type").
 */
public final class TabType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private TabType(int i) {
		super(i);
	}

	public final static TabType
		NORMAL = new TabType(0),
		PROGRESS_TAB = new TabType(1),
		PERIO_ENTRY_TAB = new TabType(2),
		PLAN_TAB = new TabType(3),
		HL_PLAN_TAB = new TabType(4),
		SCHEDULING_TAB = new TabType(5),
		CHIEF_CONCERN_TAB = new TabType(6),
		ALERT_TAB = new TabType(7),
		STATUS_TAB = new TabType(8),
		FIRST = NORMAL,
		END = (TabType) STATUS_TAB.next();

	/**
	 * Passing TabType.class makes the inherited lookup search this type's constants.
	 */
	public static TabType fromString(final String str) {
		return fromString(TabType.class, str);
	}

	public static TabType fromInt(final int i) {
		return fromInt(TabType.class, i);
	}

}
