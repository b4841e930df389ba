/*
 * Saves four configuration memberships on one landmark, then reads back the configuration ids and
 * the order number of the fourth one.
 */
package sellemex.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Configuration membership stored on an anatomic landmark.
 */
public class AnatomicLandmarkTest {

	@Test
	public void fourthConfigurationIsStored() {
		AnatomicLandmark landmark = new AnatomicLandmark(AnatomicLandmark.Type.NASION, "N", null);
		for (int id = 1; id <= 4; id++)
			landmark.saveConfigurationInfo(id, id - 1);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, landmark.getSavedConfigurations());
		assertEquals(3, landmark.getOrderNumberInConfiguration(4));
	}
}
