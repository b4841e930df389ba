package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The lab a DDX case is sent to (the "lab" element of a case). Unknown child elements are
 * ignored; absent ones read as "".
 */
@Root(strict = false)
public class LabXML {
	/**
	 * Only these five children of "lab" are read; any others are skipped because strict is false.
	 */
	@Element(name = "id", required = false)
	private String id = "";
	@Element(name = "name", required = false)
	private String name = "";
	@Element(name = "subdomain", required = false)
	private String subdomain = "";
	@Element(name = "email", required = false)
	private String email = "";
	@Element(name = "telephone", required = false)
	private String telephone = "";

	public String getId() { return id; }
	public String getName() { return name; }
	public String getSubdomain() { return subdomain; }
	public String getEmail() { return email; }
	public String getTelephone() { return telephone; }
	/**
	 * Setters store values as given; null is kept and is not turned back into "".
	 */
	public void setId(String value) { id = value; }
	public void setName(String value) { name = value; }
	public void setSubdomain(String value) { subdomain = value; }
	public void setEmail(String value) { email = value; }
	public void setTelephone(String value) { telephone = value; }
}
