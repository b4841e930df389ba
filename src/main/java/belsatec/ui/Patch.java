package belsatec.ui;

/**
 *	Small area to be colored (patch)
 *
 */
public class Patch {

	// left corner (x,y)
	// right corner (x,y)
	// brush size
	// softness
	// type of patch
	// mirrored
	int x1, y1, x2, y2, size, softness, type;
	/**
	 * enabled is not a constructor argument, so each new patch starts enabled.
	 */
	boolean mirrored, enabled;

	/**
	 *	Constuctor for patch
	 *
	 */
	public Patch (	int ix1, int iy1, int ix2, int iy2,
					int isize, int isoftness, int itype, boolean imirrored) {

		x1 = ix1; y1 = iy1; x2 = ix2; y2 = iy2; size = isize;
		softness = isoftness; type = itype;
		mirrored = imirrored;
		enabled = true;

	}

}
