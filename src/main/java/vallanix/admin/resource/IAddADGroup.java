package vallanix.admin.resource;

import java.util.EventListener;

/**
 * Told by ADGroupDlg when the user has chosen a directory (AD) group name; the listener reads it
 * with ADGroupDlg.getSelectedADName().
 */
public interface IAddADGroup extends EventListener {

	/**
	 * Carries no argument; read the name from the dialog.
	 */
	void ADNameSelected();
}
