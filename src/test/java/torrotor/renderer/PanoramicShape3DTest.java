package torrotor.renderer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import org.junit.Test;

import torrotor.renderer.attributes.PanoramicShapeAttr;

/**
 * J15: the 3D view is built with the panoramic layer before any arch curve exists, the way
 * CubeRenderer starts it; the layer then has shapes but no geometry yet.
 */
public class PanoramicShape3DTest
{
	@Test
	public void layerWithoutCurveHasShapesButNoGeometry()
	{
		PanoramicShapeAttr attr = new PanoramicShapeAttr("Panoramic Values", new Color(0, 210, 0, 50), null, 0, 0, 0.0);
		PanoramicShape3D shape = new PanoramicShape3D(attr);
		assertNotNull(shape.getShape());
		assertNotNull(shape.getShapeWireFrame());
		assertNull(shape.getShape().getGeometry());
	}
}
