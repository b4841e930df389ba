package renvitec.smiledesign.controls;

/**
 * Outline table for TEETH_SHAPE_TRIANGULAR: the standard teeth, narrow at the top (gum), wide at the incisal edge.
 */
public class TeethLibraryDefaultTriangular {

	/**
	 * Filled once, when this class is first used, from the standard table.
	 */
	public static ToothStruct[] teeth_triangular = TeethLibraryDefaultStandard.reshaped(0.75, 0.95, 1.1, 1.0);
}
