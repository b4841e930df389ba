package valroro.pmdicom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Writing the image info data of a DICOM object and reading it back.
 */
public class DicomAttributeConstructUtilTest {

	/** An anonymized long diagnose reads back as no diagnose, not as the findings lines after it. */
	@Test
	public void anonymizedLongDiagnoseTakesNoFollowingLines() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageFormat("raw");
		CImage source = new CImage(info, null);
		StringBuilder diagnose = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			diagnose.append("text ");
		}
		source.setDiagnose(diagnose.toString());
		source.setRadiologicalFindings("Finding");
		byte[] data = DicomAttributeConstructUtil.getImageInfoFileData(source, null, null, info, true, false, false, null, "Case");
		CImage target = new CImage(new ImageInfo(), null);
		target.setDiagnose("Earlier");

		DicomAttributeConstructUtil.updateInfoFromImageInfoData(DicomAttributeConstructUtil.compress(data), target, null);

		assertEquals("Earlier", target.getDiagnose());
	}
}
