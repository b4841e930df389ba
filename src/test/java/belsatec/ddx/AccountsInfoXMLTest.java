/*
 * Reads portal XML answers with the Simple XML Persister into AccountsInfoXML and CaseListXMLBulk
 * and checks the resulting lists. Accounts come out in document order, an unknown element is
 * skipped without failing the read, and an absent element reads back as an empty string. A root
 * with no children gives an empty list.
 */
package belsatec.ddx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * Reading the lab portal's account and case list answers (DDX over HTTP).
 */
public class AccountsInfoXMLTest {

	@Test
	public void accountsAreReadAndUnknownElementsSkipped() throws Exception {
		// The first account carries an unknown element, so the read must not be strict about extra
		// elements.
		String xml = "<response><account><id>L1</id><name>Lab One</name><role>lab</role>"
				+ "<telephone_2>555</telephone_2><unknown>x</unknown></account>"
				+ "<account><id>L2</id><name>Lab Two</name></account></response>";
		AccountsInfoXML info = new Persister().read(AccountsInfoXML.class, xml);
		assertEquals(2, info.getAccountList().size());
		AccountXML first = info.getAccountList().get(0);
		assertEquals("L1", first.getId());
		assertEquals("Lab One", first.getName());
		assertEquals("555", first.getTelephone_2());
		// absent elements read as empty text
		assertEquals("", info.getAccountList().get(1).getCity());
	}

	@Test
	public void emptyAnswersGiveEmptyLists() throws Exception {
		assertTrue(new Persister().read(AccountsInfoXML.class, "<response/>").getAccountList().isEmpty());
		assertTrue(new Persister().read(CaseListXMLBulk.class, "<cases/>").getCaseList().isEmpty());
	}
}
