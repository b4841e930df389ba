/*
 * Constants for the steps of building a treatment plan, from creating a plan, group and options
 * through visits, notes and approvals to completion, each resolved by name or value through
 * EnumeratedType.
 */
package sytavio.enums;

/**
 * Steps of building a treatment plan, recorded so that a plan can be replayed.
 */
public final class PlanStepType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	private PlanStepType(int i) {
		super(i);
	}

	/**
	 * Values 0 to 20 follow declaration order. ADD_NEW_PLAN is 0 and FIRST, SET_COMPLETED is 20,
	 * and END, SET_COMPLETED.next(), lies past it, so a loop from FIRST visits all 21 steps.
	 */
	public final static PlanStepType
		ADD_NEW_PLAN = new PlanStepType(0),
		ADD_NEW_GROUP = new PlanStepType(1),
		ADD_PROBLEM_TO_GROUP = new PlanStepType(2),
		SET_AS_PROBLEM = new PlanStepType(3),
		ADD_NEW_OPTION = new PlanStepType(4),
		ADD_TREATMENT_TO_OPTION = new PlanStepType(5),
		SET_PROGNOSIS = new PlanStepType(6),
		SET_PRICE = new PlanStepType(7),
		SET_PHASE = new PlanStepType(8),
		ADD_OPTION_TO_PLAN = new PlanStepType(9),
		SET_AS_CURRENT = new PlanStepType(10),
		ADD_TREATMENT_TO_CURRENT = new PlanStepType(11),
		ADD_NEW_VISIT = new PlanStepType(12),
		ADD_TREATMENT_TO_VISIT = new PlanStepType(13),
		ADD_NOTE = new PlanStepType(14),
		ADD_INPUT_INFO = new PlanStepType(15),
		ADD_INPUT_FREE_TEXT1 = new PlanStepType(16),
		ADD_APPROVAL = new PlanStepType(17),
		SET_APPROVED = new PlanStepType(18),
		SET_COMPLETION = new PlanStepType(19),
		SET_COMPLETED = new PlanStepType(20),
		FIRST = ADD_NEW_PLAN,
		END = (PlanStepType) SET_COMPLETED.next();

	public static PlanStepType fromString(final String str) {
		return fromString(PlanStepType.class, str);
	}

	/**
	 * Gives the step with value i, for example fromInt(5) is ADD_TREATMENT_TO_OPTION; a value
	 * outside 0 to 20 gives null.
	 */
	public static PlanStepType fromInt(final int i) {
		return fromInt(PlanStepType.class, i);
	}

}
