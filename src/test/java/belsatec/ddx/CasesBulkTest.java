package belsatec.ddx;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The DDX bulk case table: what a click on a case row reports.
 */
public class CasesBulkTest {

	/** A case sent to a lab still reports the practice it came from. */
	@Test
	public void clickedLabCaseReportsItsPracticeId() {
		CasesBulk cases = new CasesBulk(new Dimension(400, 80), new Dimension(400, 50));
		cases.createCasesPanel();
		CaseXMLBulk caseXML = new CaseXMLBulk();
		caseXML.setId("C1");
		caseXML.setLab_id("L1");
		caseXML.setPracticeId("P1");
		caseXML.setPatient(new PatientXML());
		ArrayList<CaseXMLBulk> list = new ArrayList<CaseXMLBulk>();
		list.add(caseXML);
		cases.setCases(list);
		cases.m_CaseTable.setRowSelectionInterval(0, 0);

		cases.m_TableListener.mouseClicked(new MouseEvent(cases.m_CaseTable, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));

		assertEquals("P1", cases.getPracticeId());
	}
}
