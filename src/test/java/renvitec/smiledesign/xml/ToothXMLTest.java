package renvitec.smiledesign.xml;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

import renvitec.smiledesign.controls.Tooth;

/**
 * A tooth saved without a colour (no Color element in the XML) is restored with the rest of its
 * values.
 */
public class ToothXMLTest {

	@Test
	public void toothWithoutColorIsRestored() {
		Tooth t = new Tooth(null);
		t.setId("Tooth:1");
		// The null shade leaves the tooth without a colour. Its id and outline colour must still
		// come back.
		t.setShade(null);
		t.m_OutlineColor = Color.RED;

		Tooth back = new ToothXML(t).get();

		assertEquals("Tooth:1", back.getId());
		assertEquals(Color.RED.getRGB(), back.m_OutlineColor.getRGB());
	}
}
