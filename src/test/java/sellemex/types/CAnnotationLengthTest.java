package sellemex.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A length measurement drawn on an image, measured in calibrated units.
 */
public class CAnnotationLengthTest {

	@Test
	public void rulerLengthUsesCalibration() {
		CAnnotation ruler = new CAnnotation(1, CAnnotation.TYPE_MEASURE_LENGTH);
		ruler.addVertex(10, 10);
		ruler.addVertex(40, 50);
		// getShapes computes the length: the points are 30 by 40 apart, 50 pixels, times 0.1 gives
		// 5.0.
		ruler.getShapes(1.0, 0.1);
		assertEquals(5.0, ruler.getLength(), 1e-9);
	}

	@Test
	public void labelOfLengthFinishedAtOnceSitsBesideItsLine() {
		// a drag let go before the rubber band was painted: the line is finished at once
		CAnnotation ruler = new CAnnotation(1, CAnnotation.TYPE_MEASURE_LENGTH);
		ruler.addVertex(100, 200);
		ruler.addVertex(300, 200);
		ruler.getShapes(1.0, 0.1);
		CAnnotation label = ruler.getChildren().getFirst();
		// The label is placed at the line's midpoint x, 200, and 10 further in y than the line.
		assertEquals(200, label.getX1(1.0));
		assertEquals(210, label.getY1(1.0));
	}
}
