package renvitec.smiledesign.controls;

/**
 * Outline table for TEETH_SHAPE_OVAL: the standard teeth, rounded, narrower at both ends than in the middle.
 */
public class TeethLibraryDefaultOval {

	public static ToothStruct[] teeth_oval = TeethLibraryDefaultStandard.reshaped(0.85, 1.05, 0.85, 1.0);
}
