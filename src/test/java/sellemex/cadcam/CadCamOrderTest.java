package sellemex.cadcam;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.junit.Test;

import belsatec.res.img.ResImg;

/**
 * The CAD/CAM order's serialized form.
 */
public class CadCamOrderTest {

	/** Serialization stamps an order with the declared version 1, not one computed from the class's members. */
	@Test
	public void serializedOrderCarriesTheDeclaredVersion() {
		assertEquals(1L, ObjectStreamClass.lookup(CadCamOrder.class).getSerialVersionUID());
	}

	/** A tooth of the order is stamped with its declared version 1 as well. */
	@Test
	public void serializedToothCarriesTheDeclaredVersion() {
		assertEquals(1L, ObjectStreamClass.lookup(Tooth.class).getSerialVersionUID());
	}

	/** A tooth whose icons the order form has loaded (and tinted) still serializes. */
	@Test
	public void toothWithLoadedIconsSerializes() throws Exception {
		Tooth tooth = new Tooth(null, 11, 0, 0);
		tooth.loadIcons(ResImg.class.getResource("tooth_white_11.png"), ResImg.class.getResource("tooth_grey_inside_11.png"), null, null, 70);
		try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
			out.writeObject(tooth);
		}
	}
}
