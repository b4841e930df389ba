package sytavio.medicalhistory;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import sytavio.res.ResDR;

/**
 * A medication row holds the type, actual medication and dose attributes of its item.
 */
public class MedicationSummaryTest
{
	/** A medication type entered in a new row is kept in that row and shown there. */
	@Test
	public void typeEnteredInNewRowIsShown()
	{
		TableModelMedication model = new TableModelMedication(new String[] { ResDR.L_MEDICATION_TYPE },
				new LinkedList<MedicationSummary>(), new MedHistManager(null), false);
		model.addEmptyRow(77);
		model.setValueAt("anticoagulant", 0, 0);
		assertEquals("anticoagulant", model.getValueAt(0, 0));
	}
}
