/*
 * Round-trips plan steps through toAttrs and fromAttrs, and builds CTreatmentPlan from attribute
 * lists to read its plan type and approvals. Step attributes carry the type 300 plus the step
 * type's int value. fromAttrs skips attributes of other types and returns the steps in attribute
 * order.
 */
package sytavio.txplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import evronia.typesg.PlanAttr;
import sytavio.enums.AreaType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.PlainSelection;

/**
 * A plan version is stored as its steps (plan attributes) and rebuilt from them; the plan type
 * and approvals are read from the same attributes.
 */
public class PlanStepUnitTest {

	@Test
	public void stepsSurviveStoringAndReading() {
		PlanStepUnit add = new PlanStepUnit();
		add.m_StepType = PlanStepType.ADD_TREATMENT_TO_OPTION;
		add.m_NodeId = 12;
		add.m_OptionId = -3;
		add.m_MenuId = 201;
		add.m_Name = "composite filling";
		StringBuilder longText = new StringBuilder();
		// Eighty repetitions make a text longer than PlanAttr.LEN_StringValue, so toAttrs has to
		// split it. The loop below checks that each part fits, and the note text read back must
		// equal the whole text.
		for (int i = 0; i < 80; i++)
			longText.append("note ").append(i).append(' ');
		add.m_NoteText = longText.toString(); // longer than one attribute holds
		add.m_InputType = NumericInputType.PIECES;
		add.m_InputDoubleValue = 2.0;
		add.m_Selection = new PlainSelection();
		add.m_Selection.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_OCCLUSAL);
		PlanStepUnit price = new PlanStepUnit();
		price.m_StepType = PlanStepType.SET_PRICE;
		price.m_NodeId = 12;
		price.m_Price = "105-120";
		LinkedList<PlanStepUnit> steps = new LinkedList<PlanStepUnit>();
		steps.add(add);
		steps.add(price);

		LinkedList<PlanAttr> attrs = new PlanStepUnit().toAttrs(steps, null);
		for (PlanAttr a : attrs)
			assertTrue(a.getStringValue().length() <= PlanAttr.LEN_StringValue);
		// attributes of other kinds (plan type, approvals) are skipped
		PlanAttr type = new PlanAttr();
		type.setAttrType(400);
		type.setIntValue(2);
		attrs.add(0, type);

		// The extra attribute of type 400 at the front is dropped, which leaves the two steps.
		LinkedList<PlanStepUnit> back = new PlanStepUnit().fromAttrs(attrs);
		assertEquals(2, back.size());
		PlanStepUnit b = back.get(0);
		assertSame(PlanStepType.ADD_TREATMENT_TO_OPTION, b.m_StepType);
		assertEquals(-3, b.m_OptionId);
		assertEquals(longText.toString(), b.m_NoteText);
		assertSame(NumericInputType.PIECES, b.m_InputType);
		assertEquals(2.0, b.m_InputDoubleValue, 0);
		assertEquals("16O", b.m_Selection.asString());
		assertEquals("105-120", back.get(1).m_Price);
		// The price step never set m_MenuId, so it reads back as the int default, 0.
		assertEquals(0, back.get(1).m_MenuId);
	}

	@Test
	public void planTypeAndApprovalComeFromTheAttributes() {
		LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
		PlanAttr type = new PlanAttr();
		type.setAttrType(CTreatmentPlan.ATTR_PLAN_TYPE);
		type.setIntValue(3);
		attrs.add(type);
		// With only a plan type attribute, the plan takes its type from that attribute's int value
		// and is not approved.
		CTreatmentPlan p = new CTreatmentPlan(null, attrs, null, null);
		assertEquals(3, p.m_PlanType);
		assertFalse(p.m_Approved);

		PlanAttr approved = new PlanAttr();
		// A SET_APPROVED attribute holds the date in its int value, the time in its double value
		// and the approver's ID as a string. isApprovedBy matches that string's 42 and not 7.
		approved.setAttrType(300 + PlanStepType.SET_APPROVED.intValue());
		approved.setIntValue(20260105);
		approved.setDoubleValue(101500000);
		approved.setStringValue("42");
		attrs.add(approved);
		p = new CTreatmentPlan(null, attrs, null, null);
		assertTrue(p.m_Approved);
		assertTrue(p.isApprovedBy(42));
		assertFalse(p.isApprovedBy(7));
		p.addApprover(2, 7, 20260106, 90000000);
		assertEquals(1, p.m_Phase2Approvers.size());
	}

	/**
	 * The current plan is marked so the plan list offers it for approval, and treatment
	 * approvals (and completions) the plan panel stores come back as steps to replay.
	 */
	@Test
	public void currentPlanMarkAndApprovalsAreKept() {
		PlanStepUnit current = new PlanStepUnit();
		current.m_StepType = PlanStepType.SET_AS_CURRENT;
		current.m_PlanId = -7;
		LinkedList<PlanStepUnit> steps = new LinkedList<PlanStepUnit>();
		steps.add(current);
		LinkedList<PlanAttr> attrs = new PlanStepUnit().toAttrs(steps, null);
		// SET_AS_CURRENT becomes the last attribute, with the plan ID, negative here, kept in its
		// int value.
		assertEquals(300 + PlanStepType.SET_AS_CURRENT.intValue(), attrs.getLast().getAttrType());
		assertEquals(-7, attrs.getLast().getIntValue());

		PlanAttr approval = new PlanAttr();
		approval.setAttrType(300 + PlanStepType.ADD_APPROVAL.intValue());
		approval.setIntValue(12);
		// The string holds three semicolon-separated fields: fromAttrs reads m_ApprovedDate from
		// the first and m_ApprovedBy from the third, and takes the node ID from the int value.
		approval.setStringValue("20261212;143000000;5");
		attrs.add(approval);
		PlanAttr done = new PlanAttr();
		done.setAttrType(300 + PlanStepType.SET_COMPLETED.intValue());
		done.setIntValue(12);
		// A completion keeps its date in the double value, which comes back as m_CompletedDate.
		done.setDoubleValue(20261213);
		attrs.add(done);

		LinkedList<PlanStepUnit> back = new PlanStepUnit().fromAttrs(attrs);
		assertEquals(3, back.size());
		assertSame(PlanStepType.SET_AS_CURRENT, back.get(0).m_StepType);
		PlanStepUnit a = back.get(1);
		assertSame(PlanStepType.ADD_APPROVAL, a.m_StepType);
		assertEquals(12, a.m_NodeId);
		assertEquals(20261212, a.m_ApprovedDate);
		assertEquals(5, a.m_ApprovedBy);
		assertSame(PlanStepType.SET_COMPLETED, back.get(2).m_StepType);
		assertEquals(20261213, back.get(2).m_CompletedDate);
	}
}
