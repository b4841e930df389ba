package torrotor.surgery;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.imodule.RxCommandExecutor;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;

/**
 * A plane's control row keeps the plane selected while the pointer is on one of its spinners.
 */
public class SurgeryPlaneControlPanelTest
{
	@Test
	public void movingOntoSpinnerKeepsPlaneSelected() throws Exception
	{
		Module module = Module.built(new RxApplicationAdapter()
		{
			@Override
			public boolean isRenderingEnabled()
			{
				return true;
			}
		});
		SurgeryUI ui = new SurgeryUI(null, true, module.renderer(), module, module.getImageController(),
				module.getActionController(), null, new RxApplicationAdapter(), null);
		SurgeryPlane plane = new SurgeryPlane(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0),
				new Vector3d(1, 1, 0), false, Color.RED, 0f);
		SurgeryPlaneControlPanel row = new SurgeryPlaneControlPanel(new Dimension(300, 25));
		row.setPlane(plane);
		row.setSurgeryUI(ui);
		JFrame frame = new JFrame();
		frame.add(row);
		frame.pack();

		row.mouseEntered(new MouseEvent(row, MouseEvent.MOUSE_ENTERED, 0, 0, 2, 12, 0, false));
		// Swing sends the row an exit, at the pointer's place, when the pointer moves onto a spinner.
		Point onSpinner = SwingUtilities.convertPoint(row.getOffsetSpinner(), 5, 5, row);
		row.mouseExited(new MouseEvent(row, MouseEvent.MOUSE_EXITED, 0, 0, onSpinner.x, onSpinner.y, 0, false));

		frame.dispose();
		assertTrue("plane deselected on the spinner", plane.isSelected());
	}

	/** A 3D module whose UI is built with 3D rendering on, as the surgery panels use it. */
	static class Module extends Img3DModule
	{
		Module()
		{
			super(true);
		}

		RendererPanelRT renderer()
		{
			return m_RendererPanel;
		}

		static Module built(RxApplicationAdapter app) throws Exception
		{
			LocalSetting rendering = new LocalSetting();
			rendering.setSKey(CLocalSettings.KEY_X_3D_RENDERING_ENABLED);
			rendering.setIntValue(1);
			CLocalSettings.addSetting(rendering);
			Module module = new Module();
			try
			{
				module.initModule(app);
				module.createUI();
			}
			finally
			{
				CLocalSettings.removeSetting(CLocalSettings.KEY_X_3D_RENDERING_ENABLED);
			}
			return module;
		}
	}

	/** The module's UI registers its commands globally; the tests after this one register their own. */
	@After
	public void forgetModuleCommands() throws Exception
	{
		Field commands = RxCommandExecutor.class.getDeclaredField("m_commands");
		commands.setAccessible(true);
		((Map<?, ?>) commands.get(null)).clear();
	}
}
