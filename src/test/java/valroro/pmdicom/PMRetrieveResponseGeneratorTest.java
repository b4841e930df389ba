/*
 * Checks that a study-level retrieve under the study root model ends with status 0xC000 when the
 * identifier holds only the Query/Retrieve Level.
 */
package valroro.pmdicom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.TagFromName;

public class PMRetrieveResponseGeneratorTest {

	@Test
	public void studyRootStudyRetrieveWithoutStudyInstanceUidFails() throws Exception {
		AttributeList identifier = new AttributeList();
		CodeStringAttribute level = new CodeStringAttribute(TagFromName.QueryRetrieveLevel);
		level.addValue("STUDY");
		identifier.put(level);

		// Both constructor arguments are null, so the failure status must come from the identifier
		// alone.
		PMRetrieveResponseGenerator generator = new PMRetrieveResponseGenerator(null, null);
		generator.performRetrieve("1.2.840.10008.5.1.4.1.2.2.2", identifier, false);
		assertEquals(0xC000, generator.getStatus());
	}
}
