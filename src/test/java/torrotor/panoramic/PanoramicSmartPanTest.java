/*
 * PanoramicSmartPan gets three layers, a flat pair around a striped middle layer. After
 * findOptimalLayer the test reads the chosen layer per pixel and the composed image.
 */
package torrotor.panoramic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Panoramic autofocus: each pixel is taken from the sharpest layer.
 */
public class PanoramicSmartPanTest
{
	@Test
	public void picksTheLayerWithDetail()
	{
		int w = 40, h = 20;
		short[] flat = new short[w * h];
		short[] sharp = new short[w * h];
		for (int i = 0; i < w * h; i++)
		{
			flat[i] = 1000;
			// Columns alternate between 500 and 1500 every two pixels, so layer 1 is the only one
			// with detail.
			sharp[i] = (short) (((i % w) / 2) % 2 == 0 ? 500 : 1500);
		}
		PanoramicSmartPan sp = new PanoramicSmartPan(3);
		sp.setLayerData(flat, 0, w, h);
		sp.setLayerData(sharp, 1, w, h);
		sp.setLayerData(flat, 2, w, h);
		sp.setPixelSize(0.25);
		sp.findOptimalLayer();
		double[] layers = sp.getLayerValues();
		assertEquals(w * h, layers.length);
		// At pixel (20, 10) the chosen layer is near 1, and the grey value lies within 300 of that
		// column's stripe value, 500.
		assertEquals(1.0, layers[10 * w + 20], 0.25);
		assertEquals(sharp[10 * w + 20], sp.getImg()[10 * w + 20], 300);
	}
}
