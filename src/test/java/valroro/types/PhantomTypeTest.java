/*
 * Checks that a stored code string of value, meaning and designator yields a CodeEntry whose value
 * and designator are its first and third fields.
 */
package valroro.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PhantomTypeTest {

	@Test
	public void storedCustomCodeGivesItsCodeEntry() {
		// StorageMsgIn stores an unknown phantom code as value,meaning,designator
		CodeEntry entry = new PhantomType("99001,WATER CYLINDER,99LOCAL").getCodeEntry();
		assertNotNull(entry);
		assertEquals("99001", entry.m_Value);
		assertEquals("99LOCAL", entry.m_Designator);
	}
}
