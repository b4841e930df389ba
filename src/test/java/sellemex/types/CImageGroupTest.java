/*
 * Builds a group of two elements with image ids 7 and 8 and no master image, then checks that
 * getSubImageIds returns both ids.
 */
package sellemex.types;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import sellemex.typesg.ImageGroupElem;

/**
 * Image ids of an image group.
 */
public class CImageGroupTest {

	@Test
	public void subImageIdsOfAGroupWithoutMaster() {
		CImageGroup group = new CImageGroup(1, "pair");
		// Ids 7 and 8 are added in that order, and the expected array keeps that order.
		for (int id = 7; id <= 8; id++) {
			ImageGroupElem elem = new ImageGroupElem();
			elem.setImageID(id);
			group.addGroupElement(elem);
		}
		assertArrayEquals(new int[] { 7, 8 }, group.getSubImageIds());
	}
}
