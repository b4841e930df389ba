package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A file attached to a DDX case being imported (an entry of the case's "files" list): where to
 * download it from, its MIME type and its description. Unknown child elements are ignored.
 */
@Root(name = "file", strict = false)
public class CaseFileXMLImport {
	/**
	 * There are no setters: these fields are filled only by the XML reader, and each is "" when
	 * its element is absent.
	 */
	@Element(name = "src", required = false)
	private String src = "";
	@Element(name = "mime_type", required = false)
	private String mime_type = "";
	@Element(name = "description", required = false)
	private String description = "";

	/**
	 * src is returned exactly as sent; it is not resolved or checked here.
	 */
	public String getSrc() { return src; }
	public String getMime_type() { return mime_type; }
	public String getDescription() { return description; }
}
