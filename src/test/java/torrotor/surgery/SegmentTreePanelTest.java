/*
 * Runs the segment tree's join command on a root segment with one sub segment, in a surgery UI
 * without a renderer, where the join fails. The surgery container is stubbed to report saved
 * operation steps and to record whether deleteAllOperationSteps is called. The test waits for the
 * question dialog, answers yes, lets the event queue drain, and requires that the saved positions
 * were not deleted. After each test the globally registered commands are cleared.
 */
package torrotor.surgery;

import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.imodule.RxCommandExecutor;
import sellemex.surgery.SegmentTreeModel;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Joining sub segments from the segment tree's menu drops the saved positions only when the join
 * is done.
 */
public class SegmentTreePanelTest
{
	@Test(timeout = 60000)
	public void failedJoinKeepsSavedPositions() throws Exception
	{
		RxApplicationAdapter app = new RxApplicationAdapter()
		{
			@Override
			public boolean isRenderingEnabled()
			{
				return true;
			}
		};
		// Reuses the module builder from SurgeryPlaneControlPanelTest.
		SurgeryPlaneControlPanelTest.Module module = SurgeryPlaneControlPanelTest.Module.built(app);
		SurgeryUI ui = new SurgeryUI(null, true, module.renderer(), module, module.getImageController(),
				module.getActionController(), null, app, null);
		final CBoneSegment root = new CBoneSegment(new CImage(new ImageInfo(), (byte[]) null));
		root.setRootSegment();
		// The child with id 7 gives the root a sub segment for the join to take.
		root.addChildSegment(new CBoneSegment(root, 7));
		final boolean[] deleted = { false };
		SurgeryContainer steps = new SurgeryContainer(ui, module.getImageController(), module.getActionController(), null, null, app)
		{
			public SegmentTreeModel getSegmentTreeModel() { return new SegmentTreeModel(root); }
			// Reporting saved steps makes the join ask its question; the deleting override only
			// records that it was called.
			public boolean doOperationStepsExist() { return true; }
			public void deleteAllOperationSteps(CImage segment) { deleted[0] = true; }
		};
		// without a renderer the join fails when it takes the sub segments out of the view
		final SegmentTreePanel panel = new SegmentTreePanel(ui, steps, module.getActionController(), null);
		SwingUtilities.invokeAndWait(() -> {
			panel.initSegmentTree();
			panel.getSegmentTree().setSelectionRow(0);
			panel.m_menuItemJoin.doClick();
		});
		JOptionPane question = null;
		// Polls every 50 ms for a showing dialog and takes its first content component as the
		// question; the 60 s test timeout bounds this loop.
		while (question == null)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					question = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		}
		final JOptionPane yes = question;
		SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
		// An empty task run with invokeAndWait returns only after the events queued before it,
		// such as the join's work after the answer, have run.
		SwingUtilities.invokeAndWait(() -> { });

		assertFalse("saved positions deleted", deleted[0]);
	}

	/** The module's UI registers its commands globally; the tests after this one register their own. */
	@After
	public void forgetModuleCommands() throws Exception
	{
		// The command map is a private static field, so it is reached by reflection and cleared
		// through the class with a null instance.
		Field commands = RxCommandExecutor.class.getDeclaredField("m_commands");
		commands.setAccessible(true);
		((Map<?, ?>) commands.get(null)).clear();
	}
}
