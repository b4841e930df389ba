package belsatec.tools;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IPermissionService {

	public boolean checkPermission(int permission);

	/**
	 * Checks that all the listed permissions are granted and the master user is set and has all permissions.
	 *
	 * Shows msg box if either of the listed permissions missing.
	 *
	 * @param permissions
	 *            list of permissions
	 * @return true if all permissions granted
	 */
	public boolean checkAllPermissionWithAuthDlg(int... permissions);

	/**
	 * Check if any of the listed permissions are granted and the master user is set and has the permission.
	 *
	 * Shows login dialog if not.
	 *
	 * @param permissions
	 *            list of permissions
	 * @return true if any permissions granted.
	 */
	public boolean checkAnyPermissionWithAuthDlg(int... permissions);
	
	/**
	 * Check if any of the listed permissions are granted and the master user is set and has the permission.
	 *
	 * Shows login dialog if not. Returns the user who gave the permission.
	 * 
	 * @param permissions
	 *            list of permissions
	 * @return the CUser if permitted, otherwise null
	 */
	public CUser checkAnyPermissionWithAuthDlg2(int... permissions);

	/**
	 * Decides per patient whether X-ray capture is permitted. It may show an authentication
	 * dialog.
	 */
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient p);

	
	/**
	 * Each default helper checks one fixed permission code through checkAnyPermissionWithAuthDlg,
	 * so it can show the login dialog. Implementations may override it.
	 */
	default public boolean authorizedForDelete() {
		return checkAnyPermissionWithAuthDlg(75);
	}
	
	default public boolean authorizedForExport() {
		return checkAnyPermissionWithAuthDlg(73);
	}
	
	default public boolean authorizedForImport() {
		return checkAnyPermissionWithAuthDlg(72);
	}
	
	default public boolean authorizedForPrinting() {
		return checkAnyPermissionWithAuthDlg(63);
	}
	
	default public boolean authorizedForTWAIN() {
		return checkAnyPermissionWithAuthDlg(80);
	}

}
