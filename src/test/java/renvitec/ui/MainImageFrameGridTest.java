/*
 * Opens a viewer without 3D, places its image frame in a 1000 by 700 window and adds four 1600 by
 * 1200 grey images for one patient. It then checks three things: the grid layout string, that each
 * ImageControl keeps its own zoom, and that maximizing one control toggles. The helpers image and
 * patient are package-visible and are also used by other tests in this package.
 */
package renvitec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import belsatec.ui.ImageControl;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import telravex.ui.RxViewer;

/**
 * Images opened in the viewer's image frame are laid out in a grid, each is zoomed on its own,
 * and one can be maximized over the others and put back.
 */
public class MainImageFrameGridTest {

	/**
	 * Encodes a blank w by h grey image as PNG bytes. It gives the image the ID id, patient ID 11
	 * (matching patient()), type 4 and format png.
	 */
	static CDecodedImage image(int id, int w, int h) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setPatientID(11);
		info.setImageType(4);
		info.setImageFormat("png");
		return new CDecodedImage(info, png.toByteArray());
	}

	/**
	 * Person ID 11 matches the patient ID that image() gives every image.
	 */
	static CPatient patient() {
		Person person = new Person();
		person.setPersonID(11);
		person.setFirstName("Greta");
		person.setLastName("Gridtest");
		return new CPatient(person, new Address());
	}

	@Test
	public void imagesAreLaidOutZoomedAndMaximized() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Images of 1600 by 1200 are larger than the 1000 by 700 window, so fitting must give a
		// zoom factor below 1.
		CDecodedImage[] images = { image(1, 1600, 1200), image(2, 1600, 1200), image(3, 1600, 1200), image(4, 1600, 1200) };
		SwingUtilities.invokeAndWait(() -> {
			RxViewer viewer = new RxViewer(new String[] { "-no3d" });
			MainImageFrame frame = new MainImageFrame(new JFrame(), viewer.getImagingProxy(), viewer.getBaseProxy(), null, viewer);
			JFrame window = new JFrame();
			window.add(frame.getMainPanel());
			window.setSize(1000, 700);
			window.setVisible(true);
			frame.setPatient(patient());
			for (CDecodedImage image : images)
				frame.addImageToFrame(image);
			// validate lays the window out so the image controls have real sizes before zoomToFit
			// measures them.
			window.validate();

			assertEquals(4, frame.getImageCount());
			// one row per image up to three rows, then the first row takes a second image
			assertTrue(frame.getCurrentLayout().getLayoutAsString(), frame.getCurrentLayout().getLayoutAsString().startsWith("[2,1,1,]"));

			ImageControl first = frame.getImageContol(0);
			ImageControl second = frame.getImageContol(1);
			// Both controls show images of the same size, so both fit to the same factor. Setting
			// only the first to actual size, 1.0, must leave the second at the fitted value.
			first.zoomToFit();
			second.zoomToFit();
			double fitted = first.getZoomFactor();
			assertTrue("fitted " + fitted, fitted < 1.0);
			first.zoomActual();
			assertEquals(1.0, first.getZoomFactor(), 1e-9);
			assertEquals(fitted, second.getZoomFactor(), 1e-9);

			// The same call toggles: the first call hides every other control, and the second
			// restores them. Both calls must return true.
			assertTrue(frame.maximizeImageCtrl(second));
			assertTrue(!first.isVisible() && second.isVisible());
			assertTrue(frame.maximizeImageCtrl(second));
			assertTrue(first.isVisible());
			window.dispose();
		});
	}
}
