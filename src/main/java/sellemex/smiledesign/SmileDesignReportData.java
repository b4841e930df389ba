/*
 * Holds the content of a smile-design report: patient and clinic details, caption labels, a logo,
 * several images as byte arrays, a document date and a collection of ToothMeasurements. Callers
 * fill it through setters and read it back through getters. The comment, clinic, contact and
 * patient setters, along with the date setter, can raise a shared dirty flag that isDirty reports
 * and setClean clears. Label, image, tooth-measurement and golden-ratio setters never touch that
 * flag. The class is Serializable, but the AWT logo field is transient, so only the byte-array
 * logo survives serialization.
 */
package sellemex.smiledesign;

import java.awt.Image;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

public class SmileDesignReportData implements Serializable {

	/**
	 * Fixed stream identifier, so serialized instances keep matching this class only while this
	 * value stays the same.
	 */
	private static final long serialVersionUID = -5633820711864259582L;

	/**
	 * Transient, so it is null after deserialization; the byte[] logo below is the copy that is
	 * written to the stream.
	 */
	transient Image imageLogo1;

	byte[] imageLogo;

	Calendar documentDate;

	/**
	 * These text fields start as empty strings, so a first setter call with "" compares equal and
	 * leaves dirty false.
	 */
	String documentTitle = "";

	String labelPatientInformation = "";

	String labelClinicInformation = "";

	String labelComments = "";

	String labelReferringClinic = "";

	String labelContactEmail = "";

	String labelContactName = "";

	String labelPatientName = "";

	String labelPatientId = "";

	String labelPatientAge = "";

	String labelPatientGender = "";

	String comments = "";

	String referringClinic = "";

	String contactEmail = "";

	String contactName = "";

	String patientName = "";

	String patientId = "";

	String patientAge = "";

	String patientGender = "";

	String labelBeforeAfterImages = "";

	String labelToothMeasurements = "";

	String labelAnnotations = "";

	String labelSmileDesign = "";

	/**
	 * Images are held as raw bytes; the setters store the given array reference as is, without
	 * copying or checking its contents.
	 */
	byte[] imageBefore;

	byte[] imageAfter;

	byte[] imageSmile;

	byte[] imageTeeth;

	byte[] imageAnnotations;

	byte[] imageIntraoral;

	private Collection<ToothMeasurements> m_ToothMeasurements;

	/**
	 * Set by the value setters when a change is detected and cleared only by setClean; no setter
	 * ever resets it to false.
	 */
	boolean dirty = false;

	boolean m_ToothGoldenRationOn;

	/**
	 * The label getters and setters below read and write these m_ fields, which start as null, not
	 * the empty strings above.
	 */
	private String m_labelPatientInformation;

	private String m_labelPatientComments;

	private String m_labelClinicInformation;

	private String m_labelRefferingClinic;

	private String m_labelContactEmail;

	private String m_labelContactName;

	private String m_labelPatientName;

	private String m_labelPatientId;

	private String m_labelPatientAge;

	private String m_labelPatientGender;

	private String m_labelBeforeAfter;

	private String m_labelSmileDesign;

	private String m_labelToothMeasurements;

	private String m_labelAnnotations;

	private String m_labelToothNumber;

	private String m_labelToothLength;

	private String m_labelToothWidth;

	private String m_labelToothRatio;

	private String m_labelToothShade;

	private Locale m_Locale = Locale.US;

	public void setDocumentTitle(String title) {
		this.documentTitle = title;
	}

	public String getDocumentTitle() {
		return this.documentTitle;
	}

	// by-passes the byte[] logo
	public Image getLogoImage1() {
		return this.imageLogo1;
	}

	public void setLogoImage1(Image image) {
		this.imageLogo1 = image;
	}

	// end by-pass

	public byte[] getLogoImage() {
		return this.imageLogo;
	}

	public void setLogoImage(byte[] image) {
		this.imageLogo = image;
	}

	public String getDocumentComments() {
		return this.comments;
	}

	/**
	 * The incoming value is compared with the stored one. For example, "a" over "" marks the
	 * object dirty, and "" over "" does not. A null argument never sets dirty, yet it is still
	 * stored. A later non-null value then compares unequal to that null and sets dirty. The other
	 * text setters follow the same rule.
	 */
	public void setDocumentComments(String comments) {
		if (comments != null) {
			if (!comments.equals(this.comments)) {
				this.dirty = true;
			}
		}
		this.comments = comments;
	}

	public String getReferringClinic() {
		return this.referringClinic;
	}

	public void setReferringClinic(String referringClinic) {
		if (referringClinic != null) {
			if (!referringClinic.equals(this.referringClinic)) {
				this.dirty = true;
			}
		}
		this.referringClinic = referringClinic;
	}

	public String getContactEmail() {
		return this.contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		if (contactEmail != null) {
			if (!contactEmail.equals(this.contactEmail)) {
				this.dirty = true;
			}
		}
		this.contactEmail = contactEmail;
	}

	public String getContactName() {
		return this.contactName;
	}

	public void setContactName(String contactName) {
		if (contactName != null) {
			if (!contactName.equals(this.contactName)) {
				this.dirty = true;
			}
		}
		this.contactName = contactName;
	}

	public String getPatientName() {
		return this.patientName;
	}

	public void setPatientName(String patientName) {
		if (patientName != null) {
			if (!patientName.equals(this.patientName)) {
				this.dirty = true;
			}
		}
		this.patientName = patientName;
	}

	public String getPatientId() {
		return this.patientId;
	}

	public void setPatientId(String patientId) {
		if (patientId != null) {
			if (!patientId.equals(this.patientId)) {
				this.dirty = true;
			}
		}
		this.patientId = patientId;
	}

	public String getPatientAge() {
		return this.patientAge;
	}

	public void setPatientAge(String patientAge) {
		if (patientAge != null) {
			if (!patientAge.equals(this.patientAge)) {
				this.dirty = true;
			}
		}
		this.patientAge = patientAge;
	}

	public String getPatientGender() {
		return this.patientGender;
	}

	public void setPatientGender(String patientGender) {
		if (patientGender != null) {
			if (!patientGender.equals(this.patientGender)) {
				this.dirty = true;
			}
		}
		this.patientGender = patientGender;
	}

	public Calendar getDocumentDate() {
		return this.documentDate;
	}

	/**
	 * Only a change from no date to a date counts as an edit. The first non-null calendar sets
	 * dirty, while replacing one calendar with another or clearing it to null does not.
	 */
	public void setDocumentDate(Calendar calendar) {
		if (documentDate == null && calendar != null) {
			this.dirty = true;
		}
		this.documentDate = calendar;
	}

	/**
	 * Reports whether any flagged setter has seen a differing value since the object was created
	 * or setClean was last called.
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Marks the current values as the baseline, so later setter calls are compared against a clean
	 * state.
	 */
	public void setClean() {
		this.dirty = false;
	}

	/**
	 * Because every text field already holds "", these calls leave dirty false on a fresh object
	 * and only replace the tooth measurements. On an object with edited values, they set dirty
	 * when "" differs from what is stored.
	 */
	public void setTestData() {
		setContactName("");
		setContactEmail("");
		setDocumentComments("");
		setPatientAge("");
		setPatientGender("");
		setPatientId("");
		setPatientName("");
		setReferringClinic("");
		setToothMeasurements(ToothMeasurements.createTestset());
	}

	// TEST DATA for Russian
	public void setTestDataRus() {
		setContactName("");
		setContactEmail("");
		setDocumentComments("");
		setPatientAge("");
		setPatientGender("");
		setPatientId("");
		setPatientName("");
		setReferringClinic("");
		setToothMeasurements(ToothMeasurements.createTestset());
	}
//TEST DATA for Japan
    public void setTestDataJapan() {
        // Same as the other test-data methods, but it also clears the patient-name caption. Being
        // a label setter, that call does not affect dirty.
        setContactName("");
        setContactEmail("");
        setDocumentComments("");
        setPatientAge("");
        setPatientGender("");
        setPatientId("");
        setPatientName("");
        setReferringClinic("");
        setLabelPatientName("");
        setToothMeasurements(ToothMeasurements.createTestset());
	}

	/**
	 * The collection reference is stored directly, so later changes the caller makes to it show up
	 * in this object, and a null argument is kept as null.
	 */
	public void setToothMeasurements(Collection<ToothMeasurements> teeth) {
		m_ToothMeasurements = teeth;
	}

	public byte[] getBeforeImage() {
		return imageBefore;
	}

	public byte[] getAfterImage() {
		return imageAfter;
	}

	public byte[] getSmileImage() {
		return imageSmile;
	}

	public byte[] getTeethImage() {
		return imageTeeth;
	}

	public void setBeforeImage(byte[] image) {
		imageBefore = image;
	}

	public void setAfterImage(byte[] image) {
		imageAfter = image;
	}

	public void setSmileImage(byte[] image) {
		imageSmile = image;
	}

	public void setTeethImage(byte[] image) {
		imageTeeth = image;
	}

	public void setAnnotationsImage(byte[] image) {
		imageAnnotations = image;
	}

	public void setIntraOralImage(byte[] image) {
		imageIntraoral = image;
	}

	public byte[] getIntraOralImage() {
		return imageIntraoral;
	}

	public byte[] getAnnotationsImage() {
		return imageAnnotations;
	}

	/**
	 * May return null when setToothMeasurements was never called or was given null.
	 */
	public Collection<ToothMeasurements> getToothMeasurements() {
		return m_ToothMeasurements;
	}

	/**
	 * Stored as given; no other shown code in this class reads this flag besides its getter.
	 */
	public void setGoldenRatioOn(boolean goldenRatioOn) {
		m_ToothGoldenRationOn = goldenRatioOn;
	}

	public boolean getGoldenRatioOn() {
		return m_ToothGoldenRationOn;
	}

	/**
	 * Returns null until the matching setter has been called, because the m_ label fields have no
	 * initial value.
	 */
	public String getLabelPatientInformation() {
		return m_labelPatientInformation;
	}

	public String getLabelComments() {
		return m_labelPatientComments;
	}

	public String getLabelClinicInformation() {
		return m_labelClinicInformation;
	}

	public String getLabelRefferingClinic() {
		return m_labelRefferingClinic;
	}

	public String getLabelContactEmail() {
		return m_labelContactEmail;
	}

	public String getLabelContactName() {
		return m_labelContactName;
	}

	public String getLabelPatientName() {
		return m_labelPatientName;
	}

	public String getLabelPatientId() {
		return m_labelPatientId;
	}

	public String getLabelPatientAge() {
		return m_labelPatientAge;
	}

	public String getLabelPatientGender() {

		return m_labelPatientGender;
	}

	/**
	 * Label setters store the text as given, null included, and do not mark the object dirty.
	 */
	public void setLabelPatientInformation(String label) {
		m_labelPatientInformation = label;
	}

	public void setLabelComments(String label) {
		m_labelPatientComments = label;
	}

	public void setLabelClinicInformation(String label) {
		m_labelClinicInformation = label;
	}

	public void setLabelRefferingClinic(String label) {
		m_labelRefferingClinic = label;
	}

	public void setLabelContactEmail(String label) {
		m_labelContactEmail = label;
	}

	public void setLabelContactName(String label) {
		m_labelContactName = label;
	}

	public void setLabelPatientName(String label) {
		m_labelPatientName = label;
	}

	public void setLabelPatientId(String label) {
		m_labelPatientId = label;
	}

	public void setLabelPatientAge(String label) {
		m_labelPatientAge = label;
	}

	public void setLabelPatientGender(String label) {
		m_labelPatientGender = label;
	}

	public String getLabelBeforeAfter() {
		return m_labelBeforeAfter;
	}

	public String getLabelSmileDesign() {
		return m_labelSmileDesign;
	}

	public String getLabelToothMeasurements() {
		return m_labelToothMeasurements;
	}

	public String getLabelAnnotations() {
		return m_labelAnnotations;
	}

	public void setLabelBeforeAfter(String label) {
		m_labelBeforeAfter = label;
	}

	public void setLabelSmileDesign(String label) {
		m_labelSmileDesign = label;
	}

	public void setLabelToothMeasurements(String label) {
		m_labelToothMeasurements = label;
	}

	public void setLabelAnnotations(String label) {
		m_labelAnnotations = label;
	}

	/**
	 * The tooth-column caption getters each return their m_ field, which stays null unless the
	 * matching setter below has been called.
	 */
	public String getLabelToothNumber() {
		return m_labelToothNumber;
	}

	public String getLabelToothLength() {
		return m_labelToothLength;
	}

	public String getLabelToothWidth() {
		return m_labelToothWidth;
	}

	public String getLabelToothRatio() {
		return m_labelToothRatio;
	}

	public String getLabelToothShade() {
		return m_labelToothShade;
	}

	public void setLabelToothNumber(String labelToothNumber) {
		this.m_labelToothNumber = labelToothNumber;
	}

	public void setLabelToothLength(String labelToothLength) {
		this.m_labelToothLength = labelToothLength;
	}

	public void setLabelToothWidth(String labelToothWidth) {
		this.m_labelToothWidth = labelToothWidth;
	}

	public void setLabelToothRatio(String labelToothRatio) {
		this.m_labelToothRatio = labelToothRatio;
	}

	public void setLabelToothShade(String labelToothShade) {
		this.m_labelToothShade = labelToothShade;
	}

}
