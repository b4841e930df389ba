/*
 * A plan built on an ImageController with mostly null parts gets a nerve under key 7 and makes it
 * current. The nerve is then deleted and a move follows, after which no nerve is current.
 */
package torrotor.implant;

import static org.junit.Assert.assertNull;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import torrotor.module.ImageController;
import torrotor.panoramic.SplineModel;

/**
 * Nerve editing in the implant plan.
 */
public class ImplantPlanModelTest
{
	@Test
	public void moveAfterDeletingTheEditedNerve()
	{
		// Every argument is null except the settings delegator.
		ImplantPlanModel plan = new ImplantPlanModel(new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null), false);
		plan.getNerves().put(7, new SplineModel(7, 1.5f, Color.RED, 0.2, false, false));
		plan.activateNerve(7);
		plan.deleteCurrentNerve();
		// The move runs after the deletion, so it runs with no current nerve.
		plan.move(new Point3d(10, 10, 10), 0, 0);
		assertNull(plan.getCurrentNerve());
	}
}
