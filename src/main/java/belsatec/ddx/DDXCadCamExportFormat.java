/*
 * Declares four export format constants, with no fields or methods.
 */
package belsatec.ddx;

public enum DDXCadCamExportFormat {
	
	CADCAM,
	CADCAM3SHAPE,
	STL,
	PLY

}
