package renvitec.smiledesign.controls;

/**
 * Half table (one side of the arch) for getDefault and getDefaultTeethSet: the first half of the
 * standard teeth, each with its location as offset. The other side is made by mirroring.
 */
public class TeethLibraryDefaultTeeth {

	public static ToothStruct[] teeth = half();

	/**
	 * Copies the first half of the standard table in its order. With an odd length, integer
	 * division leaves the middle tooth out.
	 */
	private static ToothStruct[] half() {
		ToothStruct[] standard = TeethLibraryDefaultStandard.teeth_standard;
		ToothStruct[] half = new ToothStruct[standard.length / 2];
		for (int k = 0; k < half.length; k++) {
			ToothStruct s = standard[k];
			// Only location and area are passed on to the new struct.
			half[k] = new ToothStruct(s.locationX, s.locationY, s.area);
		}
		return half;
	}
}
