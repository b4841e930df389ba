/*
 * Mirrors a Project as a list of ShellXML entries for XML. One constructor copies every shell in,
 * and getProject builds a new Project from the entries in the same order.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.Project;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.interfaces.IShell;

@Root(name = "SmileDesignProjectXML", strict = false)
public class ProjectXML {

	@ElementList(required = false, name = "Shells")
	public ArrayList<ShellXML> shells;

	public ProjectXML() {
		shells = new ArrayList<ShellXML>();
	}

	public ProjectXML(Project project) {
		this();
		for (IShell s: project.getItems()) {
			// Each item must be a Shell, or the cast throws ClassCastException.
			shells.add(new ShellXML((Shell) s));
		}
	}
	
	
	public Project getProject() {
		Project prj = new Project();
		ArrayList<IShell> lst = new ArrayList<IShell>();
		for (ShellXML s: shells) {
			lst.add(s.getShell());
		}
		prj.setItems(lst);
		return prj;
	}
}
