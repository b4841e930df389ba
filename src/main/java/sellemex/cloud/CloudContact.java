/*
 * Contact record for the cloud service that Simple XML maps to a cloudContactXML element and that
 * Java serialization can also persist. Every mapped element is optional, so a missing element
 * leaves the field at its initial value. A dirty flag kept outside the XML mapping marks contacts
 * that were created or edited locally.
 */
package sellemex.cloud;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cloudContactXML")
public class CloudContact implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not annotated, so Simple XML does not write it; it starts false and becomes true only
     * through the full constructor or setDirty.
     */
    boolean dirty = false;

    /**
     * Also left out of the XML mapping, so a contact read from XML keeps the default status of 1.
     */
    private int status = 1;

    /**
     * Boxed so it can stay null, as it does for a contact built with the full constructor, which
     * never assigns it.
     */
    @Element(required = false)
    private Integer id;
    @Element(required = false)
    private int userId;
    @Element(required = false)
    private int contactUserId;
    @Element(required = false)
    private String altName = "";
    @Element(required = false)
    private String altEmail = "";
    @Element(required = false)
    private String altCompany = "";
    @Element(required = false)
    private String altCity = "";
    @Element(required = false)
    private boolean acceptReversed;

    /**
     * No-argument constructor for deserialization; it leaves dirty false.
     */
    public CloudContact() {
    }

    /**
     * Only this constructor marks the contact dirty; the setters below leave the flag unchanged.
     */
    public CloudContact(final String name, final String email, final String company, final String city,
	    final boolean acceptReversed) {
	this.altName = name;
	this.altEmail = email;
	this.altCompany = company;
	this.altCity = city;
	this.acceptReversed = acceptReversed;

	this.dirty = true;
    }

    public boolean isDirty() {
	return dirty;
    }

    public void setDirty(final boolean dirty) {
	this.dirty = dirty;
    }

    public Integer getId() {
	return id;
    }

    public void setId(Integer id) {
	this.id = id;
    }

    public int getStatus() {
	return status;
    }

    public void setStatus(int status) {
	this.status = status;
    }

    public int getUserId() {
	return userId;
    }

    public void setUserId(int userId) {
	this.userId = userId;
    }

    public int getContactUserId() {
	return contactUserId;
    }

    public void setContactUserId(int contactUserId) {
	this.contactUserId = contactUserId;
    }

    public String getAltName() {
	return altName;
    }

    public void setAltName(String altName) {
	this.altName = altName;
    }

    public String getAltEmail() {
	return altEmail;
    }

    public void setAltEmail(String altEmail) {
	this.altEmail = altEmail;
    }

    public String getAltCompany() {
	return altCompany;
    }

    public void setAltCompany(String altCompany) {
	this.altCompany = altCompany;
    }

    public String getAltCity() {
	return altCity;
    }

    public void setAltCity(String altCity) {
	this.altCity = altCity;
    }

    public boolean isAcceptReversed() {
	return acceptReversed;
    }

    public void setAcceptReversed(boolean acceptReversed) {
	this.acceptReversed = acceptReversed;
    }

}
