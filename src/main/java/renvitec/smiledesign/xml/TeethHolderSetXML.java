/*
 * Keeps a list of TeethHolderXML entries so several teeth holders can be written together;
 * getItems rebuilds a new holder for each entry, in list order.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;

import ralradex.tools.RxLogWriter;

@Root(name = "TeethHolderSetXML", strict = false)
public class TeethHolderSetXML {

	@ElementList(required = false, name = "TeethHolderList")
	public ArrayList<TeethHolderXML> m_teethHolderList;

	public TeethHolderSetXML() {
		m_teethHolderList = new ArrayList<TeethHolderXML>();
	}

	public TeethHolderSetXML(TeethHolder th) {
		this();
		this.add(th);
	}

	public void add(TeethHolder th) {
		// A null holder is logged and skipped, so the constructor given null produces an empty
		// set.
		if (th == null) {
			RxLogWriter.LOG.debug("TeethHolderSetXML::set() th is null");
			return;
		}
		TeethHolderXML xml = new TeethHolderXML(th);
		m_teethHolderList.add(xml);
	}

	public ArrayList<TeethHolder> getItems() {

		ArrayList<TeethHolder> list = new ArrayList<TeethHolder>();
		TeethHolder t = new TeethHolder();

		for (TeethHolderXML xml : m_teethHolderList) {
			// Each call builds fresh holders, so two calls return separate objects.
			t = xml.getTeethHolder();
			list.add(t);
		}

		return list;
	}
}
