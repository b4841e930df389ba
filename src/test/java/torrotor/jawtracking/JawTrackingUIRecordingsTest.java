/*
 * Builds the jaw tracking UI on an ImageController holding an empty CImage, with a stub
 * Img3DModule and an ActionController. The first test keeps the control panel the module is given
 * and, after a record with the comment "Open-close" is added, finds that text among its labels.
 * The second stubs the tracking controller so tracking appears started and one surface measurement
 * exists, adds a recording of two poses, then presses the record button on the event thread. The
 * measurement's X time series must go from the old recording's 2 items to 0.
 */
package torrotor.jawtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;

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
		// The controller gets an image before the jaw tracking controller is built on it.
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		JawTrackingController jt = new JawTrackingController(images);
		ActionController controller = new ActionController(images, null, jt, null, false);
		final JPanel[] controlPanel = new JPanel[1];
		// Overriding setControlPanel keeps the panel the UI hands to the module, so the test can
		// search its labels.
		Img3DModule module = new Img3DModule(true)
		{
			@Override
			public void setControlPanel(String ui, JPanel panel)
			{
				controlPanel[0] = panel;
			}
		};
		module.initModule(new RxApplicationAdapter());
		new JawTrackingUI(null, false, null, module, images, controller, jt);
		jt.initialize();
		Record rec = new Record(7, null);
		rec.setComment("Open-close");
		jt.addRecord(rec);

		assertTrue(labels(controlPanel[0], new ArrayList<String>()).contains("Open-close"));
	}

	@Test
	public void newRecordingStartsWithEmptyCharts() throws Exception
	{
		ImageController images = new ImageController(null, null, null, null, false,
				new SettingsDelegator(new RxApplicationAdapter()), null);
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		final SurfaceMeasurement meas = new SurfaceMeasurement(0, "Incisal", 61, 1, 2);
		meas.getCAnnotation().addVertex(1000, 2000, 3000);
		// These overrides make the record button find tracking already initialised and running,
		// with the single measurement below as its only one.
		JawTrackingController jt = new JawTrackingController(images)
		{
			int initializeTracking() { return 0; }
			public int startTracking() { return 0; }
			public boolean isTracking() { return true; }
			public ArrayList<SurfaceMeasurement> getMeasurements() { return new ArrayList<>(List.of(meas)); }
			public boolean hasMeasurements() { return true; }
		};
		Img3DModule module = new Img3DModule(true)
		{
			@Override
			public void setControlPanel(String ui, JPanel panel) { }
		};
		module.initModule(new RxApplicationAdapter());
		final JawTrackingUI ui = new JawTrackingUI(null, false, null, module, images,
				new ActionController(images, null, jt, null, false), jt);
		jt.initialize();
		Record old = new Record(7, null);
		Matrix4d pose = new Matrix4d();
		pose.setIdentity();
		// Two poses at indices 0 and 1 are what give the old recording its 2 plotted items.
		old.addPose(pose, pose, 0);
		old.addPose(pose, pose, 1);
		jt.addRecord(old); // selected when the list is filled
		final int[] plotted = new int[2];
		// Both counts are read in one block on the event thread, so the press and its chart
		// changes happen between them and nothing else does.
		SwingUtilities.invokeAndWait(() -> {
			plotted[0] = meas.getSeries().getTimeSeriesX().getItemCount();
			ui.m_RecordButton.doClick();
			plotted[1] = meas.getSeries().getTimeSeriesX().getItemCount();
		});

		assertEquals("old recording plotted", 2, plotted[0]);
		assertEquals("live charts hold the old recording", 0, plotted[1]);
	}

	/**
	 * Walks the component tree depth first and appends each JLabel's text to the given list, which
	 * it returns; combo boxes are not entered, so labels inside them are not counted.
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
