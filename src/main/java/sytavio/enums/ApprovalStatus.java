/*
 * Three approval states of a note as EnumeratedType constants, with name and value lookups done
 * reflectively by the base class.
 */
package sytavio.enums;

/**
 * Approval state of a dental note.
 */
public final class ApprovalStatus extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private ApprovalStatus(int i) {
		super(i);
	}

	/**
	 * NONE_REQUIRED is value 0 and also FIRST; END is APPROVED.next(), past the last state.
	 */
	public final static ApprovalStatus
		NONE_REQUIRED = new ApprovalStatus(0),
		REQUIRES_APPROVAL = new ApprovalStatus(1),
		APPROVED = new ApprovalStatus(2),
		FIRST = NONE_REQUIRED,
		END = (ApprovalStatus) APPROVED.next();

	public static ApprovalStatus fromString(final String str) {
		return fromString(ApprovalStatus.class, str);
	}

	public static ApprovalStatus fromInt(final int i) {
		return fromInt(ApprovalStatus.class, i);
	}

}
