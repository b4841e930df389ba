package torrotor.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import torrotor.event.AnnotationChangeEvent;
import torrotor.module.ImageController;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.FreeROI2D;

/**
 * Manual segmentation (the free region grow tool) keeps one outline per slice; a slice panel
 * shows, and lets the user edit, only the outline of the slice it shows, so a new outline can be
 * drawn on the next slice; after the tool is cancelled no outline is left.
 */
public class AbstractSlicePanelFreeRegionTest
{
	@Test
	public void panelShowsTheOutlineOfItsOwnSlice()
	{
		ImageController images = new ImageController(null, null, null, null, false, null, null)
		{
			@Override
			public int getLocalSettingsValue(int key, int defaultVal)
			{
				// Settings lookups fall back to their defaults, since the controller is built from
				// nulls.
				return defaultVal;
			}
		};
		AnnotationModel annotations = new AnnotationModel(images, null, "E");
		AbstractSlicePanel panel = new AbstractSlicePanel(null, null, "EZ", null, 0, null, false)
		{
		};
		// The panel also hears the model's own change events.
		annotations.addAnnotationChangeListener(panel);
		// The outline belongs to slice 32 of view "EZ"; its points carry 32 as their slice.
		FreeROI2D outline = annotations.createNewFreeRegionPlane("EZ", 32);
		outline.addPoint(10, 10, 32);
		outline.addPoint(20, 10, 32);
		outline.addPoint(20, 20, 32);
		// The outline is finished before it is stored.
		outline.finish();
		annotations.storeFreeRegionPlane();
		// The panel learns of the stored outline the way a listener of the model does.
		panel.annotationChangePerformed(new AnnotationChangeEvent(annotations, 5, "EZ"));

		panel.setSlice(32);
		panel.loadAnnotations();
		// The panel must hold the model's own object, so its edits reach the model.
		assertSame(outline, panel.m_CurrentFree2DROI);

		panel.setSlice(36);
		// Slice 36 has no outline of its own, so the panel must not show the one from slice 32.
		panel.loadAnnotations();
		assertNull(panel.m_CurrentFree2DROI);

		panel.setSlice(32);
		panel.loadAnnotations();
		assertNotNull(panel.m_CurrentFree2DROI);
		// Cancelling the tool must clear the outline the panel still holds from slice 32.
		annotations.abortFreeRegionGrow();
		panel.annotationChangePerformed(new AnnotationChangeEvent(annotations, 5, "EZ"));
		panel.loadAnnotations();
		assertNull(panel.m_CurrentFree2DROI);
	}
}
