package belsatec.iadmin;

import javax.swing.JComponent;

import solmetra.types.CUser;

/**
 * A module's page in the administration (control) panel: its title and help code, its user
 * interface built on demand, and the signed-in user whose permissions enable its tabs.
 */
public interface IAdminModule {

	/**
	 * @return the title of the page
	 */
	String getTitle();

	/**
	 * @return the help code of what the page shows now
	 */
	int getHelpCode();

	/**
	 * Sets the user; may come before createUI.
	 */
	void setUser(CUser cuser);

	/**
	 * Builds the page's components.
	 */
	void createUI();

	/**
	 * @return the page, built by createUI
	 */
	JComponent getMainPanel();
}
