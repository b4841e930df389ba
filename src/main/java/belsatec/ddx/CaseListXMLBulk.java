package belsatec.ddx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The DDX case list response read in bulk: one "case" element per case. Unknown child elements
 * are ignored.
 */
@Root(strict = false)
public class CaseListXMLBulk {
	/**
	 * The "case" entries sit directly under the root. There is no setter, so the list is never
	 * null; it is empty when there are no cases.
	 */
	@ElementList(inline = true, entry = "case", required = false)
	private List<CaseXMLBulk> cases = new ArrayList<CaseXMLBulk>();

	/**
	 * @return the cases, empty when the response held none
	 */
	public List<CaseXMLBulk> getCaseList() { return cases; }
}
