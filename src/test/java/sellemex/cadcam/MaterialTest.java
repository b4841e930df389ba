/*
 * Builds an order with one restoration: tooth 11, the first default indication and the third
 * default material. The order form writes it as an XML file, and ImgCadCamModule parses the file's
 * bytes back into an order. The material name must survive the round trip.
 */
package sellemex.cadcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Person;
import torrotor.module.ImgCadCamModule;
import torrotor.ui.CadCamOrderForm;
import torrotor.ui.CadCamOrderFormAddRes;

/**
 * A lab order's restoration keeps its material when the order form writes the order as XML
 * and the CAD/CAM module reads it back (reopening a saved order).
 */
public class MaterialTest {

	@Test
	public void savedOrderKeepsItsMaterial() throws Exception {
		OrderRestoration restoration = new OrderRestoration();
		restoration.setSelectedTooth(new Tooth(null, 11, 80, 4));
		restoration.setSelectedIndication(new Indication(CadCamOrderFormAddRes.defaultIndications[0]));
		restoration.setSelectedMaterial(new Material(CadCamOrderFormAddRes.defaultMaterials[2]));
		CadCamOrder order = new CadCamOrder();
		order.addRestoration(restoration);

		// A one-element array carries the written file out of the lambda.
		File[] xml = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			// Reflection and the form can throw checked exceptions, which a Runnable cannot throw.
			// They are wrapped in RuntimeException, and invokeAndWait rethrows that so the test
			// fails.
			try {
				CadCamOrderForm form = new CadCamOrderForm(null, null, null, null, null, null, null, true, false, order,
						new CPatient(new Person(), null), null);
				Method export = CadCamOrderForm.class.getDeclaredMethod("exportOrderAsXmlFile");
				export.setAccessible(true);
				xml[0] = (File) export.invoke(form);
				form.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		CadCamOrder reopened = new ImgCadCamModule().populateOrderObjFromXml(Files.readAllBytes(xml[0].toPath()));
		// The file is deleted only after its bytes were read; parsing needs just the bytes.
		xml[0].delete();

		Material material = reopened.getRestorations().get(0).getSelectedMaterial();
		assertNotNull(material);
		// Compared by name because the reopened material is a new object built from the XML.
		assertEquals(CadCamOrderFormAddRes.defaultMaterials[2].getName(), material.getName());
	}
}
