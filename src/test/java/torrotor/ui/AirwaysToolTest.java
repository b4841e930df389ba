package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A point clicked on a view whose width runs against the data is drawn back where it was clicked.
 */
public class AirwaysToolTest
{
	@Test
	public void pointOnMirroredViewIsDrawnWhereClicked()
	{
		AirwaysTool tool = new AirwaysTool(new CubeOrientation(new VoxelCube(), 0));
		// The data size matches the 100 x 100 image, and the drawing below uses scale 1.0, so a
		// clicked pixel maps to the same drawn pixel.
		tool.setDataDimensions(100, 100);
		tool.addPoint(new Point(20, 30), -1, 1, 0);
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		tool.drawOnImage(g2, 100, 100, false, 1.0, true);
		g2.dispose();
		// The point must be drawn yellow at the clicked (20,30), so the mirroring on adding and on
		// drawing must cancel out.
		assertEquals(Color.YELLOW.getRGB(), img.getRGB(20, 30));
	}
}
