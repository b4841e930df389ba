/*
 * Builds an ActionController on a bare ImageController, hides the root points and shows the
 * rotation centres, then checks that each getter returns its own setting rather than the other
 * one's.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;

/**
 * The controller reports the rotation centres' visibility as it was set, apart from the root
 * points'.
 */
public class ActionControllerTest
{
	@Test
	public void rotationCentreVisibilityIsItsOwn()
	{
		ActionController controller = new ActionController(new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null), null, null, null, false);
		controller.setShowRootPoints(false, false);
		// Set after the root points, so a shared flag would also turn the root points on and fail
		// the second assert.
		controller.setShowRotationCenters(true, false);
		assertTrue("rotation centres shown", controller.getShowRotationCenters());
		assertFalse("root points shown", controller.getShowRootPoints());
	}
}
