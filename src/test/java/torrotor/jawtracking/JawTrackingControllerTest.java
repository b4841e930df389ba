/*
 * An ImageController holding a CImage with default info and no pixel bytes backs a
 * JawTrackingController, and initializeTracking returns a status code.
 */
package torrotor.jawtracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;

/**
 * Jaw tracking start: without the jaws' markers tracking is refused with status 8.
 */
public class JawTrackingControllerTest
{
	@Test
	public void trackingWithoutMarkersGivesStatus8()
	{
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null);
		// The image goes into slot 0 with default ImageInfo and null byte data.
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		JawTrackingController jt = new JawTrackingController(images);

		assertEquals(8, jt.initializeTracking());
	}
}
