/*
 * Abstract Swing panel contract for user editing: build the UI, load a CPerson, write the edited
 * attributes back into one, and update a settings timestamp.
 */
package belsatec.iadmin;

import javax.swing.JPanel;

import solmetra.types.CPerson;

public abstract class IUserAdminPanel extends JPanel
{
	private static final long serialVersionUID = -1918873588585360473L;
	
	abstract public void createUI();

	abstract public void setCPerson(CPerson cperson);	
	abstract public void getAttributes(CPerson cperson);
	
	abstract public void updateSettingsTimestamp();
}
