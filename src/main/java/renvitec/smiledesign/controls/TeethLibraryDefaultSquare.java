package renvitec.smiledesign.controls;

/**
 * Outline table for TEETH_SHAPE_SQUARE: the standard teeth, wide and short with parallel sides.
 */
public class TeethLibraryDefaultSquare {

	/**
	 * Filled once, when this class is first used, from the standard table.
	 */
	public static ToothStruct[] teeth_square = TeethLibraryDefaultStandard.reshaped(1.1, 1.1, 1.1, 0.92);
}
