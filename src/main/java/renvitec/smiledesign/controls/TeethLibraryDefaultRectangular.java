package renvitec.smiledesign.controls;

/**
 * Outline table for TEETH_SHAPE_RECTANGULAR: the standard teeth, long and narrow with parallel sides.
 */
public class TeethLibraryDefaultRectangular {

	public static ToothStruct[] teeth_rectangular = TeethLibraryDefaultStandard.reshaped(0.92, 0.92, 0.92, 1.1);
}
