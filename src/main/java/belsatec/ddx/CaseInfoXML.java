package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The cases of a DDX case list request, one "case" element each; DDXServices also fills it by hand
 * with the cases it keeps. Unknown child elements are ignored.
 */
@Root(strict = false)
public class CaseInfoXML {
	@ElementList(inline = true, entry = "case", required = false)
	private List<CaseXML> cases = new ArrayList<CaseXML>();

	/**
	 * Returns the list itself, not a copy, so cases added to it change this object.
	 */
	public List<CaseXML> getCaseList() { return cases; }
	public void setCaseList(List<CaseXML> list) { cases = list; }
}
