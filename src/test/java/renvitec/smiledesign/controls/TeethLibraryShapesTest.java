/*
 * Each tooth's area is a flat array of alternating x and y values, and width and height are the
 * spans of the even and odd entries. The tests compare each default shape with the standard table
 * in several ways. They check that the tables have the same length and the same locations, that
 * tooth 6 has the proportions its shape names suggest, that the standard set is built at a 0.95
 * scale, and that the half table covers one side.
 */
package renvitec.smiledesign.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The teeth library's default shapes: every shape has the standard's teeth in the same
 * places, and the shapes differ in the way their names say.
 */
public class TeethLibraryShapesTest {

	/**
	 * With an empty area the loop does not run, and the result overflows to negative infinity
	 * (-MAX − MAX).
	 */
	private static double width(ToothStruct s) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < s.area.length; i += 2) {
			min = Math.min(min, s.area[i]);
			max = Math.max(max, s.area[i]);
		}
		return max - min;
	}

	private static double height(ToothStruct s) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 1; i < s.area.length; i += 2) {
			min = Math.min(min, s.area[i]);
			max = Math.max(max, s.area[i]);
		}
		return max - min;
	}

	@Test
	public void shapesKeepPlacement() {
		ToothStruct[] standard = TeethLibraryDefaultStandard.teeth_standard;
		for (ToothStruct[] shape : new ToothStruct[][] { TeethLibraryDefaultSquare.teeth_square,
				TeethLibraryDefaultOval.teeth_oval, TeethLibraryDefaultTriangular.teeth_triangular,
				TeethLibraryDefaultRectangular.teeth_rectangular }) {
			// The same count lets index k refer to the same tooth in every shape.
			assertEquals(standard.length, shape.length);
			for (int k = 0; k < standard.length; k++) {
				assertEquals(standard[k].locationX, shape[k].locationX, 1e-9);
				assertEquals(standard[k].controlPointX, shape[k].controlPointX, 1e-9);
				assertEquals(standard[k].area.length, shape[k].area.length);
			}
		}
	}

	@Test
	public void squareIsWiderAndRectangularLongerThanStandard() {
		// Index 6 is the one tooth used to compare proportions.
		ToothStruct s = TeethLibraryDefaultStandard.teeth_standard[6];
		assertTrue(width(TeethLibraryDefaultSquare.teeth_square[6]) > width(s));
		assertTrue(height(TeethLibraryDefaultSquare.teeth_square[6]) < height(s));
		assertTrue(width(TeethLibraryDefaultRectangular.teeth_rectangular[6]) < width(s));
		assertTrue(height(TeethLibraryDefaultRectangular.teeth_rectangular[6]) > height(s));
	}

	@Test
	public void standardSetIsBuiltAtItsScale() {
		ToothStruct s = TeethLibraryDefaultStandard.teeth_standard[6];
		Tooth t = new TeethLibraryDefault().getDefaultTeethSet(TeethLibraryDefault.TEETH_SHAPE_STANDARD).get(6);
		// The built tooth is the table point times 0.95; for example, an x of 10.0 becomes 9.5.
		assertEquals(s.area[0] * 0.95, t.Points[0].getX(), 1e-9);
		assertEquals(s.area[1] * 0.95, t.Points[0].getY(), 1e-9);
	}

	@Test
	public void halfTableHoldsOneSideAtItsLocations() {
		ToothStruct[] standard = TeethLibraryDefaultStandard.teeth_standard;
		// Integer division, so a standard table of n entries expects n/2 teeth in the half table.
		assertEquals(standard.length / 2, TeethLibraryDefaultTeeth.teeth.length);
		assertEquals(standard[0].locationX, TeethLibraryDefaultTeeth.teeth[0].offsetX, 1e-9);
	}
}
