/*
 * Maps one case image element to Java fields with Simple XML, for the same five attributes that
 * CCaseFile stores.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets unknown child elements pass. A missing required element makes
 * deserialization fail, while a missing image_originator_name leaves that field at its initial
 * "...".
 */
@Root(strict = false)
public class CaseFileXML {
	@Element(name = "image_name", required = true)
	private String image_name = "...";
	@Element(name = "image_created", required = true)
	private String image_created = "...";
	@Element(name = "image_mime", required = true)
	private String image_mime = "...";
	@Element(name = "image_originator", required = true)
	private String image_originator = "...";
	@Element(name = "image_originator_name", required = false)
	private String image_originator_name = "...";
	
	public String getImage_name() { return image_name; }
	public String getImage_created() { return image_created; }
	public String getImage_mime() { return image_mime; }
	public String getImage_originator() { return image_originator; }
	public String getImage_originator_name() { return image_originator_name; }
	
	public void setImage_name(String name)				{ image_name = name; }
	public void setImage_created(String date)			{ image_created = date; }
	public void setImage_mime(String mime)				{ image_mime = mime; }
	public void setImage_originator(String name)		{ image_originator = name; }
	public void setImage_originator_name(String name) 	{ image_originator_name = name; }
}
