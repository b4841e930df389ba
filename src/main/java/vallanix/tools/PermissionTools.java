/*
 * Implements the permission service against the application's current user, optionally falling
 * back to an approval dialog in which another user authorizes an action the current user lacks. A
 * static table maps permission codes to an optional dialog title, failure title and failure
 * message; getAuthorizerUsingAuthDialog and showFailureDialog read it and use default texts for
 * any missing entry or null field. The capture check adds its own rule: besides code 71 on the
 * current user, it needs code 74, or code 79 for a virtual patient, from either the current user
 * or an authorizer. Every check returns false or null when the application has no current user.
 */
package vallanix.tools;

import java.awt.Frame;
import java.util.HashMap;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

public class PermissionTools implements IPermissionService
{
	private IRxApplication m_app;
	/**
	 * Permission code to dialog texts; filled only by the static block through addPermissionMsg,
	 * and a null field means the default text is used.
	 */
	private static HashMap<Integer,PermissionStrings> permissionStrings = new HashMap<>();
	
	static {
		PermissionStrings.addPermissionMsg(57, null, null,
				ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS);
		PermissionStrings.addPermissionMsg(80, ResImg.L_APPROVAL_FOR_TWAIN,
				ResImg.L_TWAIN_SETTINGS, 
				ResImg.M_NO_APPROVAL_FOR_TWAIN);
		PermissionStrings.addPermissionMsg(71, null, 
				null, ResImg.M_NO_APPROVAL_FOR_XRAY);
		PermissionStrings.addPermissionMsg(75, ResImg.L_APPROVAL_FOR_DELETE_IMAGE,
				RxText.L_DELETE, ResImg.M_NO_APPROVAL_FOR_DELETE);
		PermissionStrings.addPermissionMsg(78, ResImg.L_APPROVAL_FOR_DELETE_STUDY, 
				RxText.L_DELETE, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY);
		PermissionStrings.addPermissionMsg(73, ResImg.L_APPROVAL_FOR_EXPORT, 
				ResImg.L_EXPORT, ResImg.M_NO_APPROVAL_FOR_EXPORT);
		PermissionStrings.addPermissionMsg(72, ResImg.L_APPROVAL_FOR_IMPORT, 
				ResImg.L_IMPORT, ResImg.M_NO_APPROVAL_FOR_IMPORT);
		PermissionStrings.addPermissionMsg(77, ResImg.L_APPROVAL_FOR_INACTIVATE_IMAGE,
				RxText.L_INACTIVATE, ResImg.M_NO_APPROVAL_FOR_INACTIVATE);
		PermissionStrings.addPermissionMsg(76, ResImg.L_APPROVAL_FOR_MOVE_IMAGE,
				ResImg.L_MOVE_IMAGE, ResImg.M_NO_APPROVAL_FOR_MOVE);
		PermissionStrings.addPermissionMsg(63, ResImg.L_APPROVAL_FOR_PRINTING, null,
				ResImg.M_NO_APPROVAL_FOR_PRINTING);
	}
	
	
	public PermissionTools(IRxApplication app)
	{
		m_app = app;
	}

	@Override
	public boolean checkPermission(int permissionCode)
	{
		// No logged-in user means no permission, without any dialog.
		CUser cuser = m_app.getCurrentUser();
		
		if (cuser == null)
			return false;
		
		return cuser.hasPermission(permissionCode);
	}
	
	/**
	 * True when the user holds code 74, or holds code 79 and the patient's type attribute is 2; a
	 * missing attribute reads as -1 and a null patient counts as not virtual.
	 */
	static boolean canCaptureXrayImagesWOAuthorization(CUser cuser, CPatient cpatient)
	{
		if (cuser == null)
			return false;

		boolean bVirtualPatient = false;

		// Patient type attribute; 2 marks a virtual patient
		if (cpatient != null)
			bVirtualPatient = (cpatient.getAttribInt(CPerson.AT_PATIENT_TYPE, -1) == 2);

		if (bVirtualPatient && cuser.hasPermission(79))
			return true;
		else if (cuser.hasPermission(74))
			return true;
		
		return false;
	}
	
	@Override
	public boolean checkPermissionsToCaptureXRayImagesWithAuthDlg(CPatient cpatient)
	{
		CUser cuser = m_app.getCurrentUser();
		
		if (cuser == null)
			return false;
		
		// The current user must hold 71 personally; lacking it returns false without a dialog or a
		// failure message.
		int permissionCode = 71;
		
		if (!cuser.hasPermission(permissionCode))
			return false;
		
		if (canCaptureXrayImagesWOAuthorization(cuser, cpatient))
			return true;
		
		// The authorizer is checked with the same rule as the user but does not need code 71; e.g.
		// a user with 71 but not 74, on a non-virtual patient, gets the dialog and passes only if
		// the authorizer holds 74.
		CUser authorizer = getAuthorizerUsingAuthDialog(permissionCode);
		
		if (authorizer == null)
			return false;
		
		boolean success = canCaptureXrayImagesWOAuthorization(authorizer, cpatient);
		
		if (success)
			return true;
		
		showFailureDialog(permissionCode);

		return false;
	}

	@Override
	public boolean checkAllPermissionWithAuthDlg(int ... permissionCodes)
	{
		CUser cuser = m_app.getCurrentUser();
		
		if (cuser == null) {
			RxLogWriter.LOG.info("PermissionTools: User is null");
			return false;
		}
		
		// At most one approval dialog is shown: the first missing code opens it, and that same
		// authorizer must hold every later code the user lacks. A cancelled dialog returns false
		// without a failure message; an empty code list returns true.
		CUser authorizer = null;
		
		for (int pc : permissionCodes) {
			if (!cuser.hasPermission(pc)) {
				if (authorizer == null) {
					authorizer = getAuthorizerUsingAuthDialog(pc);
					
					if (authorizer == null)
						return false;
				}
				
				if (!authorizer.hasPermission(pc)) {
					showFailureDialog(pc);
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean checkAnyPermissionWithAuthDlg(int ... permissionCodes)
	{
		boolean permissionGranted = checkAnyPermissionWithAuthDlg2(permissionCodes) != null;
		return permissionGranted;
	}
	
	@Override
	public CUser checkAnyPermissionWithAuthDlg2(int ... permissionCodes)
	{
		CUser cuser = m_app.getCurrentUser();
		
		if (cuser == null) {
			RxLogWriter.LOG.info("PermissionTools: User is null");
			return null;
		}
		
		// Succeeds as soon as the current user holds any one of the codes, returning that user.
		for (int pc : permissionCodes) {
			if (cuser.hasPermission(pc)) {
				return cuser;
			}
		}
		
		// Attempt to authorize
		cuser = getAuthorizerUsingAuthDialog(permissionCodes[0]);
		
		if (cuser != null) {
			for (int pc : permissionCodes) {
				if (cuser.hasPermission(pc)) {
					return cuser;
				}
			}
		}
		
		// Reached both when the dialog yields no authorizer and when the authorizer holds none of
		// the codes, so the failure message appears in either case.
		showFailureDialog(permissionCodes[0]);
		return null;
	}
	
	/** Return a "super user" who allowed prohibited action. */
	public CUser getAuthorizerUsingAuthDialog(int permissionCode)
	{
		// Both values fall back to 0: a password is required unless the first setting is nonzero,
		// and a swipe is required only when the second is positive.
		boolean pwdRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_AUID_REQUIRED, 0) == 0;
		boolean swipeRequired = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_REQUIRED_APPROVAL, 0) > 0;
		
		String dlgTitle = ResImg.L_APPROVAL_FOR_ACTION;
		String dlgError = RxText.T_ERR_APPROVAL;
		
		// Only the dialog title is taken from the table here; the error text is always the
		// default.
		PermissionStrings pm = permissionStrings.get(permissionCode);
		if (pm != null) {
			dlgTitle = pm.dlgTitle != null ? pm.dlgTitle : dlgTitle;
		}

		Frame frame = m_app.getMainFrame();
		IResourceProxy rp = m_app.getResourceProxy();

		LoginDialog approveDlg = new LoginDialog(frame, rp, true, pwdRequired, 
				dlgTitle, dlgError, true, swipeRequired);
		approveDlg.setLocationRelativeTo(frame);
		// Callers treat a null result as no approval.
		return approveDlg.getApproval(frame);
	}
	
	void showFailureDialog(int permissionCode) 
	{			
		String failureTitle = RxText.E_ERROR;
		String failureMsg = ResImg.M_NO_APPROVAL;
		
		// Failure title and message are overridden separately, so an entry with only a message
		// keeps the default error title.
		PermissionStrings pm = permissionStrings.get(permissionCode);
		if (pm != null) {
			failureTitle = pm.failureTitle != null ? pm.failureTitle : failureTitle;
			failureMsg = pm.failureMsg != null ? pm.failureMsg : failureMsg;
		}
		
		JOptionPane.showMessageDialog(m_app.getMainFrame(), failureMsg, failureTitle, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Holder for the per-code texts; all fields may be null.
	 */
	private static class PermissionStrings
	{
		String dlgTitle;
		String failureTitle;
		String failureMsg;
		
		/**
		 * A later call with the same code replaces the earlier entry in the shared map.
		 */
		private static void addPermissionMsg(int permissionCode, String dlgTitle,String failureTitle,String failureMsg)
		{
			PermissionStrings pm = new PermissionStrings();
			pm.dlgTitle = dlgTitle;
			pm.failureTitle = failureTitle;
			pm.failureMsg = failureMsg;
			
			permissionStrings.put(permissionCode, pm);
		}
	}
}
