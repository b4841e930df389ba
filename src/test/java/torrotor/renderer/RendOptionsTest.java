/*
 * Feeds RendOptions.readPresets a file through a proxy base server. A list holding one preset
 * named "Bone", written with XMLEncoder, must read back with that name. An XML document that asks
 * the decoder to call System.setProperty must give an empty list and leave that system property
 * unset.
 */
package torrotor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;

import ralradex.iserver.IBaseProxy;

/**
 * The rendering presets read from the server's system files: presets written as the dialog saves
 * them read back, and a presets file that calls on other classes is not decoded.
 */
public class RendOptionsTest {

	/**
	 * The proxy answers every call by comparing its first argument with the presets path, giving
	 * the bytes on a match and null otherwise.
	 */
	private static Vector<RendPreset> read(byte[] presetsFile) {
		IBaseProxy base = (IBaseProxy) Proxy.newProxyInstance(IBaseProxy.class.getClassLoader(),
				new Class<?>[] { IBaseProxy.class },
				(proxy, method, args) -> "rend_presets/rend_presets.xml".equals(args[0]) ? presetsFile : null);
		return RendOptions.readPresets(new RxApplicationAdapter() {
			@Override public IBaseProxy getBaseProxy() { return base; }
		});
	}

	@Test
	public void savedPresetsReadBackAndCallsOnOtherClassesAreRefused() throws Exception {
		RendPreset preset = new RendPreset();
		preset.setName("Bone");
		Vector<RendPreset> list = new Vector<RendPreset>();
		list.add(preset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// try-with-resources closes the encoder, which finishes the XML document before the bytes
		// are read.
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(list);
		}
		assertEquals("Bone", read(out.toByteArray()).get(0).getName());

		String call = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><java class=\"java.beans.XMLDecoder\">"
				+ "<object class=\"java.lang.System\" method=\"setProperty\">"
				+ "<string>presets.test.decoded</string><string>yes</string></object></java>";
		// The empty list shows the document was refused, and the null property shows the call
		// inside it never ran.
		assertTrue(read(call.getBytes("UTF-8")).isEmpty());
		assertNull(System.getProperty("presets.test.decoded"));
	}
}
