package sellemex.smiledesign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The hit-test distance of the facial analysis grid is the distance in pixels to the nearest box
 * edge or eye line.
 */
public class SmileDesignFacialAnalysisGridShapeTest {

	@Test
	public void distanceToBoxIsThePixelDistanceToTheNearestEdge() {
		// eye line from (0,0) to (100,0); the box reaches 10 pixels to each side of it
		SmileDesignFacialAnalysisGridShape grid = new SmileDesignFacialAnalysisGridShape(0, 0, 100, 0);
		// The point (50, 100) lies within the line's x range, so the nearest edge is the
		// horizontal one, not a corner.
		grid.setImageSize(10, 10);

		// 90 pixels above the edge at y = 10
		assertEquals(90.0, grid.getDistanceToBox(50, 100), 1e-6);
	}
}
