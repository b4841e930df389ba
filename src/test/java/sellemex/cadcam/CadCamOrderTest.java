package sellemex.cadcam;

import static org.junit.Assert.assertEquals;

import java.io.ObjectStreamClass;

import org.junit.Test;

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
}
