package renvitec.smiledesign.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of the tooth library index: a user's teeth shape with its title, id and design file.
 */
@Root(name = "LibraryElementXML", strict = false)
public class LibraryElementXML {

	/**
	 * required = false leaves a missing element's field null. strict = false on the class lets
	 * unknown elements be read without error.
	 */
	@Element(required = false, name = "title")
	public String title;

	@Element(required = false, name = "id")
	public String id;

	@Element(required = false, name = "filename")
	public String filename;
}
