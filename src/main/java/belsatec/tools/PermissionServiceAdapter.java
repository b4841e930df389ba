/*
 * Answers permission queries without looking at the codes: every boolean check returns true, and
 * the variant that returns a user hands back the application's current user.
 */
package belsatec.tools;

import belsatec.imodule.IRxApplication;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class PermissionServiceAdapter implements IPermissionService {
	
	/**
	 * Used only to supply the current user to checkAnyPermissionWithAuthDlg2.
	 */
	private IRxApplication m_app;

	public PermissionServiceAdapter(IRxApplication app) {
		m_app = app;		
	}

	@Override
	public boolean checkPermission(int permissionCode) {
		return true;
	}

	@Override
	public boolean checkAllPermissionWithAuthDlg(int... permissionCodes) {
		return true;
	}

	@Override
	public boolean checkAnyPermissionWithAuthDlg(int... permissionCodes) {
		return true;
	}

	@Override
	public CUser checkAnyPermissionWithAuthDlg2(int... permissionCodes) {		
		return m_app.getCurrentUser();
	}

	@Override
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cpatient) {
		return true;
	}

	
	
}
