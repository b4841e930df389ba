package sellemex.tools;

import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import sellemex.types.CImplant;
import sellemex.typesg.Implant;

/**
 * A cylinder implant drawn with the stick shows the axis line beyond its control points.
 */
public class ImplantShape2DTest
{
	@Test
	public void cylinderDrawsStickBeyondControlPoints()
	{
		Implant implant = new Implant();
		implant.setOcclusalX(50);
		implant.setOcclusalY(50);
		implant.setApicalX(50);
		implant.setApicalY(100);
		implant.setDisplayDiam(2);
		implant.setImplantLength(10);
		implant.setColor(Color.RED.getRGB());
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		new ImplantShape2D(new CImplant(implant), 0.2).drawOnImage(image, false, true, 1.0, true);
		// The stick reaches 40 pixels past each control point, outside the 50 to 100 body
		assertNotEquals("no stick above the implant", 0, image.getRGB(50, 20));
	}
}
