/*
 * Operator constants for rule logic, each an EnumeratedType instance found by field name or int
 * value.
 */
package sytavio.enums;

/**
 * Logic operators of the precondition and selection rules of the clinical content ("logic-op").
 */
public final class LogicOperationType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private LogicOperationType(int i) {
		super(i);
	}

	/**
	 * ENTER is value 0 and FIRST, operators 1 to 5 follow in declaration order, and END,
	 * OR_NOT.next(), bounds loops. fromString matches the field name exactly, so "and" in lower
	 * case gives null.
	 */
	public final static LogicOperationType
		ENTER = new LogicOperationType(0),
		AND = new LogicOperationType(1),
		OR = new LogicOperationType(2),
		NOT = new LogicOperationType(3),
		AND_NOT = new LogicOperationType(4),
		OR_NOT = new LogicOperationType(5),
		FIRST = ENTER,
		END = (LogicOperationType) OR_NOT.next();

	public static LogicOperationType fromString(final String str) {
		return fromString(LogicOperationType.class, str);
	}

	public static LogicOperationType fromInt(final int i) {
		return fromInt(LogicOperationType.class, i);
	}

}
