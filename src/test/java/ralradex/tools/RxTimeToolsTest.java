package ralradex.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * DICOM times (TM, HHMMSS.FFFFFF) as the DICOM jobs write and read them: the worklist and query
 * times and the MPPS start time.
 */
public class RxTimeToolsTest {

	@Test
	public void dicomTimeWithAFewMillisecondsKeepsThem() {
		// 5 milliseconds print as .005, padded to three digits.
		assertEquals("143015.005", RxTimeTools.formatDICOMTimeWithSecs(143015005));
	}

	@Test
	public void dicomTimeWithADotIsParsed() {
		// The fraction becomes milliseconds: .5 gives 500, and digits past the third are dropped,
		// so .123456 gives 123.
		assertEquals(143015500, RxTimeTools.dicomTimeToInt("143015.5"));
		assertEquals(143015123, RxTimeTools.dicomTimeToInt("143015.123456"));
	}
}
