/*
 * Abstract Swing panel contract for group editing: build the UI, load a Group, and apply edits to
 * a Group on OK.
 */
package belsatec.iadmin;

import javax.swing.JPanel;

import solmetra.typesg.Group;

public abstract class IGroupAdminPanel extends JPanel
{
	private static final long serialVersionUID = 705485119490344348L;
	
	abstract public void createUI();

	abstract public void setGroup(Group group);	
	abstract public void onOK(Group group);
	
}
