package valroro.pmdicom;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import com.pixelmed.dicom.SpecificCharacterSet;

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

	/** A referring physician stored as "Ann Lee" keeps both names in the study's person name. */
	@Test
	public void referringPhysicianKeepsTheNameAfterTheSpace() throws Exception {
		CImage cimage = new CImage(new ImageInfo(), null);
		cimage.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, "Ann Lee");

		assertEquals("Ann^Lee", DicomAttributeConstructUtil.createReferringPhysiciansName(Collections.singletonList(cimage),
				new SpecificCharacterSet((String[]) null), false).getSingleStringValueOrEmptyString());
	}

	/**
	 * A diagnose that starts with an equals sign and has CRLF line ends, as read back, reads back
	 * as written, second line included.
	 */
	@Test
	public void diagnoseStartingWithEqualsSignKeepsItsSecondLine() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageFormat("raw");
		CImage source = new CImage(info, null);
		source.setDiagnose("= Caries\r\nFilling");
		byte[] data = DicomAttributeConstructUtil.getImageInfoFileData(source, null, null, info, false, false, false, null, "Case");
		CImage target = new CImage(new ImageInfo(), null);

		DicomAttributeConstructUtil.updateInfoFromImageInfoData(DicomAttributeConstructUtil.compress(data), target, null);

		assertEquals("= Caries\r\nFilling", target.getDiagnose());
	}
}
