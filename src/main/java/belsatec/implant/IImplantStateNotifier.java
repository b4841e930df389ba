/*
 * Read access to the current implant and surface overlay, plus an int type for which the TYPE_
 * constants 1 to 4 name values.
 */
package belsatec.implant;

import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;

public interface IImplantStateNotifier {

	public static final int TYPE_IMPLANT = 1;
	public static final int TYPE_ABUTMENT = 2;
	public static final int TYPE_CROWN = 3;
	public static final int TYPE_COMBINATION = 4;
	
	public CImplant getCurrentImplant();
	
	public CSurfaceOverlay getCurrentSurfaceOverlay();
	
	public int getImplantType();
	
}
