package torrotor.jawtracking;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;
import sellemex.types.CImage;
import sellemex.types.Record;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;

/**
 * Jaw Motion tab: its control panel lists the recordings in the records group, whose properties
 * button sets a recording's comment (the comment the jaw motion report prints).
 */
public class JawTrackingUIRecordingsTest
{
	@Test
	public void controlPanelListsTheRecordingsByComment() throws Exception
	{
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null);
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		JawTrackingController jt = new JawTrackingController(images);
		ActionController controller = new ActionController(images, null, jt, null, false);
		final JPanel[] controlPanel = new JPanel[1];
		// The override captures the panel the UI hands to the module, so the test can search it
		// without showing it.
		Img3DModule module = new Img3DModule(true)
		{
			@Override
			public void setControlPanel(String ui, JPanel panel)
			{
				controlPanel[0] = panel;
			}
		};
		module.initModule(new RxApplicationAdapter());
		// The test relies on building JawTrackingUI to register its control panel through
		// setControlPanel.
		new JawTrackingUI(null, false, null, module, images, controller, jt);
		jt.initialize();
		Record rec = new Record(7, null);
		rec.setComment("Open-close");
		// The recording is added after the UI is built, so the list has to follow additions.
		jt.addRecord(rec);

		assertTrue(labels(controlPanel[0], new ArrayList<String>()).contains("Open-close"));
	}

	/**
	 * Collects label texts through nested containers. Combo boxes are not descended into, so a
	 * name only counts if it sits in a label.
	 */
	private static List<String> labels(Container parent, List<String> texts)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			else if (c instanceof Container && !(c instanceof JComboBox))
				labels((Container) c, texts);
		}
		return texts;
	}
}
