package belsatec.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

/**
 * The thumbnail list of a dialog that refills it while keeping the selection.
 */
public class ImageListTest {

	/**
	 * Refilling three images with one drops the selected third row instead of moving it past the
	 * end of the list.
	 */
	@Test
	public void refillingTheListDropsTheOldRowsSelection() {
		ImageList list = new ImageList();
		ArrayList<CDecodedImage> three = new ArrayList<CDecodedImage>();
		for (int i = 0; i < 3; i++) {
			three.add(new CDecodedImage(new ImageInfo(), new byte[0]));
		}
		list.setImages(three, false);
		// Index 2 is the last of three rows. After a refill with one image, it would lie past the
		// end.
		list.setSelectedIndex(2);
		ArrayList<CDecodedImage> one = new ArrayList<CDecodedImage>();
		one.add(new CDecodedImage(new ImageInfo(), new byte[0]));
		list.setImages(one, false);
		// -1 means no row is selected.
		assertEquals(-1, list.getSelectedIndex());
	}
}
