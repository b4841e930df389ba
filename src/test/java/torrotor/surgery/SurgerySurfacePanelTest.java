/*
 * Builds a plan model whose surgery-surface post-op branch is a detachable group with one child,
 * and passes it to a panel with an initialised canvas through a model change event. It then checks
 * that the branch has been given a parent.
 */
package torrotor.surgery;

import static org.junit.Assert.assertNotNull;

import javax.media.j3d.BranchGroup;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.implant.ModelChangeEvent;
import belsatec.tools.SettingsDelegator;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RxBranchGroup;

/**
 * The surgery surface view attaches the post-op model that a model change brings.
 */
public class SurgerySurfacePanelTest
{
	@Test
	public void firstModelChangeAttachesVisiblePostOp()
	{
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null);
		// Java 3D only lets a branch be detached once it is live if this capability was set
		// beforehand, so it is set before the panel can attach the branch; the empty child gives
		// the branch some content.
		final RxBranchGroup postOp = new RxBranchGroup();
		postOp.setCapability(BranchGroup.ALLOW_DETACH);
		postOp.addChild(new BranchGroup());
		ImplantPlanModel model = new ImplantPlanModel(images, false)
		{
			@Override
			public RxBranchGroup getPostOpBranch_SurgerySurfaceView()
			{
				return postOp;
			}
		};
		SurgerySurfacePanel panel = new SurgerySurfacePanel(null, new ActionController(images, null, null, null, false));
		panel.initCanvas();

		panel.modelChangePerformed(new ModelChangeEvent(model, 3));

		assertNotNull("post-op model not attached", postOp.getParent());
	}
}
