package torrotor.ui;

import java.awt.Image;

/**
 * This class is used to store implant guide information
 * 
 */
public class GuideImplantRecord
{
	/** Name of the tooth implant is positioned at */
	String m_implantTooth;
	
	/** Name of the implant */
	String m_implantName;
	
	/** Measurements of the implant */
	String m_implantMeasurements;
	
	/** Implant comment */
	String m_implantComment;
	
	/** Is guide a fixation pin? */
	Boolean m_isFixationPin = false;
	
	/** Label for implants */
	String m_labelImplants;
	
	/** Label for the implant tooth */
	String m_labelImplantTooth;
	
	/** Label for the implant name */
	String m_labelImplantName;
	
	/** Label for the implant measurements */
	String m_labelImplantMeasurements;
	
	/** Label for the implant comment */
	String m_labelImplantComment;
	
	/** Label for fixation pins */
	String m_labelFixationPins;
	
	/** Render image of the implant */
	Image m_implantRender;
	
	/** Centric view image of the implant */
	Image m_implantCentricView;
	
	// sleeve info
	
	/** Name of the sleeve */
	String m_sleeveName;
	
	/** Measurements of the sleeve */
	String m_sleeveMeasurements;
	
	/** Distance of the sleeve to the implant */
	String m_sleeveImplantDistance;
	
	/** Key for the drill */
	String m_drillKey;
	
	/** Length of the drill */
	String m_drillLength;
	
	/** Vee factor */
	String m_veeFactor;
	
	/** Checksum of the sleeve */
	String m_sleeveChecksum;
	
	/** Sleeve comment */
	String m_sleeveComment;
	
	// text labels

	
	/** Label for guide kit */
	String m_labelGuideKit;
	
	/** Label for sleeve name */
	String m_labelSleeveName;
	
	/** Label for sleeve measurements */
	String m_labelSleeveMeasurements;
	
	/** Label for sleeve to implant distance */
	String m_labelSleeveImplantDistance;
	
	/** Label for drill key */
	String m_labelDrillKey;
	
	/** Label for drill length */
	String m_labelDrillLength;
	
	/** Label for vee factor */
	String m_labelVeeFactor;
	
	/** Label for sleeve comment */
	String m_labelSleeveComment;
	
	/**
	 * @return Name of the tooth implant is positioned at
	 */
	public String getImplantTooth() {
		// All fields are package-private and hold plain strings or images. Nothing here parses,
		// checks or formats them, so callers supply display-ready text, and a value never set
		// stays null.
		return m_implantTooth;
	}

	/**
	 * Name of the tooth implant is positioned at
	 * @param implantTooth
	 */
	public void setImplantTooth(String implantTooth) {
		this.m_implantTooth = implantTooth;
	}

	/**
	 * @return Name of the implant
	 */
	public String getImplantName() {
		return m_implantName;
	}

	/**
	 * Name of the implant
	 * @param implantName
	 */
	public void setImplantName(String implantName) {
		this.m_implantName = implantName;
	}

	/**
	 * @return Measurements of the implant
	 */
	public String getImplantMeasurements() {
		return m_implantMeasurements;
	}

	/**
	 * Measurements of the implant
	 * @param implantMeasurements
	 */
	public void setImplantMeasurements(String implantMeasurements) {
		// Measurements are kept as text, so any unit or number formatting must already be applied
		// by whoever fills the record.
		this.m_implantMeasurements = implantMeasurements;
	}

	/**
	 * @return Implant comment
	 */
	public String getImplantComment() {
		return m_implantComment;
	}

	/**
	 * Implant comment
	 * @param implantComment
	 */
	public void setImplantComment(String implantComment) {
		this.m_implantComment = implantComment;
	}

	/**
	 * @return Label for implants
	 */
	public String getLabelImplants() {
		return m_labelImplants;
	}

	/**
	 * Label for implants
	 * @param labelImplants
	 */
	public void setLabelImplants(String labelImplants) {
		// Each value has a matching label field. The record carries caption and value together,
		// and labels must be set separately from the values they caption.
		this.m_labelImplants = labelImplants;
	}

	/**
	 * @return Label for the implant tooth
	 */
	public String getLabelImplantTooth() {
		return m_labelImplantTooth;
	}

	/**
	 * Label for the implant tooth
	 * @param labelImplantTooth
	 */
	public void setLabelImplantTooth(String labelImplantTooth) {
		this.m_labelImplantTooth = labelImplantTooth;
	}

	/**
	 * @return Label for the implant name
	 */
	public String getLabelImplantName() {
		return m_labelImplantName;
	}

	/**
	 * Label for the implant name
	 * @param labelImplantName
	 */
	public void setLabelImplantName(String labelImplantName) {
		this.m_labelImplantName = labelImplantName;
	}

	/**
	 * @return Label for the implant measurements
	 */
	public String getLabelImplantMeasurements() {
		return m_labelImplantMeasurements;
	}

	/**
	 * Label for the implant measurements
	 * @param labelImplantMeasurements
	 */
	public void setLabelImplantMeasurements(String labelImplantMeasurements) {
		this.m_labelImplantMeasurements = labelImplantMeasurements;
	}

	/**
	 * @return Label for the implant comment
	 */
	public String getLabelImplantComment() {
		return m_labelImplantComment;
	}

	/**
	 * Label for the implant comment
	 * @param labelImplantComment
	 */
	public void setLabelImplantComment(String labelImplantComment) {
		this.m_labelImplantComment = labelImplantComment;
	}
	
	/**
	 * @return Label for fixation pins
	 */
	public String getLabelFixationPins() {
		return m_labelFixationPins;
	}

	/**
	 * Label for fixation pins
	 * @param labelFixationPins
	 */
	public void setLabelFixationPins(String labelFixationPins) {
		this.m_labelFixationPins = labelFixationPins;
	}
	
	/**
	 * 
	 * @return Is guide a fixation pin?
	 */
	public Boolean getIsFixationPin() {
		// Never returns null: the field starts as false and the setter only accepts a primitive,
		// which is autoboxed.
		return m_isFixationPin;
	}

	/**
	 * 
	 * @param isFixationPin
	 */
	public void setIsFixationPin(boolean isFixationPin) {
		// Taking a primitive keeps the boxed field non-null. A Boolean parameter would allow null,
		// and unboxing the getter result would then throw NullPointerException.
		this.m_isFixationPin = isFixationPin;
	}	
	
	/**
	 * 
	 * @return Implant render
	 */
	public Image getImplantRender() {
		return m_implantRender;
	}

	/**
	 * 
	 * @param implantRender
	 */
	public void setImplantRender(Image implantRender) {
		// Only the reference is stored, so a later change to this image is seen by every reader of
		// the record.
		this.m_implantRender = implantRender;
	}
	
	/**
	 * 
	 * @return Centric view of implant
	 */
	public Image getImplantCentricView() {
		return m_implantCentricView;
	}

	/**
	 * 
	 * @param implantCentricView
	 */
	public void setImplantCentricView(Image implantCentricView) {
		this.m_implantCentricView = implantCentricView;
	}
	
	/**
	 * @return Label for guide kit
	 */
	public String getLabelGuideKit() {
		return m_labelGuideKit;
	}

	/**
	 * Label for guide kit
	 * @param labelGuideKit
	 */
	public void setLabelGuideKit(String labelGuideKit) {
		this.m_labelGuideKit = labelGuideKit;
	}

	/**
	 * @return Label for sleeve name
	 */
	public String getLabelSleeveName() {
		return m_labelSleeveName;
	}

	/**
	 * Label for sleeve name
	 * @param labelSleeveName
	 */
	public void setLabelSleeveName(String labelSleeveName) {
		this.m_labelSleeveName = labelSleeveName;
	}

	/**
	 * @return Label for sleeve measurements
	 */
	public String getLabelSleeveMeasurements() {
		return m_labelSleeveMeasurements;
	}

	/**
	 * Label for sleeve measurements
	 * @param labelSleeveMeasurements
	 */
	public void setLabelSleeveMeasurements(String labelSleeveMeasurements) {
		this.m_labelSleeveMeasurements = labelSleeveMeasurements;
	}

	/**
	 * @return Label for sleeve to implant distance
	 */
	public String getLabelSleeveImplantDistance() {
		return m_labelSleeveImplantDistance;
	}

	/**
	 * Label for sleeve to implant distance
	 * @param labelSleeveImplantDistance
	 */
	public void setLabelSleeveImplantDistance(String labelSleeveImplantDistance) {
		this.m_labelSleeveImplantDistance = labelSleeveImplantDistance;
	}

	/**
	 * @return Label for drill key
	 */
	public String getLabelDrillKey() {
		return m_labelDrillKey;
	}

	/**
	 * Label for drill key
	 * @param labelDrillKey
	 */
	public void setLabelDrillKey(String labelDrillKey) {
		this.m_labelDrillKey = labelDrillKey;
	}

	/**
	 * @return Label for drill length
	 */
	public String getLabelDrillLength() {
		return m_labelDrillLength;
	}

	/**
	 * Label for drill length
	 * @param labelDrillLength
	 */
	public void setLabelDrillLength(String labelDrillLength) {
		this.m_labelDrillLength = labelDrillLength;
	}

	/**
	 * @return Label for vee factor
	 */
	public String getLabelVeeFactor() {
		return m_labelVeeFactor;
	}

	/**
	 * Label for vee factor
	 * @param labelVeeFactor
	 */
	public void setLabelVeeFactor(String labelVeeFactor) {
		this.m_labelVeeFactor = labelVeeFactor;
	}

	/**
	 * @return Label for sleeve comment
	 */
	public String getLabelSleeveComment() {
		return m_labelSleeveComment;
	}

	/**
	 * Label for sleeve comment
	 * @param labelSleeveComment
	 */
	public void setLabelSleeveComment(String labelSleeveComment) {
		this.m_labelSleeveComment = labelSleeveComment;
	}
	
	/**
	 * @return Name of the sleeve
	 */
	public String getSleeveName() {
		return m_sleeveName;
	}

	/**
	 * Name of the sleeve
	 * @param sleeveName
	 */
	public void setSleeveName(String sleeveName) {
		// Sleeve fields stay null until their setters are called, so readers must allow null for
		// any of them.
		this.m_sleeveName = sleeveName;
	}	
	
	/**
	 * @return Sleeve comment
	 */
	public String getSleeveComment() {
		return m_sleeveComment;
	}

	/**
	 * Sleeve comment
	 * @param sleeveComment
	 */
	public void setSleeveComment(String sleeveComment) {
		this.m_sleeveComment = sleeveComment;
	}
	
	/**
	 * @return Measurements of the sleeve
	 */
	public String getSleeveMeasurements() {
		return m_sleeveMeasurements;
	}

	/**
	 * Measurements of the sleeve
	 * @param sleeveMeasurements
	 */
	public void setSleeveMeasurements(String sleeveMeasurements) {
		this.m_sleeveMeasurements = sleeveMeasurements;
	}
	
	/**
	 * @return Distance of the sleeve to the implant
	 */
	public String getSleeveImplantDistance() {
		return m_sleeveImplantDistance;
	}

	/**
	 * Distance of the sleeve to the implant
	 * @param sleeveImplantDistance
	 */
	public void setSleeveImplantDistance(String sleeveImplantDistance) {
		// The distance is text, not a number, so comparing or computing with it needs parsing by
		// the caller.
		this.m_sleeveImplantDistance = sleeveImplantDistance;
	}	
	
	/**
	 * @return Key for the drill
	 */
	public String getDrillKey() {
		return m_drillKey;
	}

	/**
	 * Key for the drill
	 * @param drillKey
	 */
	public void setDrillKey(String drillKey) {
		this.m_drillKey = drillKey;
	}
	
	/**
	 * @return Length of the drill
	 */
	public String getDrillLength() {
		return m_drillLength;
	}

	/**
	 * Length of the drill
	 * @param drillLength
	 */
	public void setDrillLength(String drillLength) {
		// Drill length is held as text like the other measurements, and no unit is attached here.
		this.m_drillLength = drillLength;
	}
	
	/**
	 * @return Vee factor
	 */
	public String getVeeFactor() {
		return m_veeFactor;
	}

	/**
	 * Vee factor
	 * @param veeFactor
	 */
	public void setVeeFactor(String veeFactor) {
		// Stored as given, with no range or format applied by this class.
		this.m_veeFactor = veeFactor;
	}	
	
	/**
	 * @return Checksum of the sleeve
	 */
	public String getSleeveChecksum() {
		return m_sleeveChecksum;
	}

	/**
	 * Checksum of the sleeve
	 * @param sleeveChecksum
	 */
	public void setSleeveChecksum(String sleeveChecksum) {
		// The checksum is only stored. This class never computes it or checks it against the
		// sleeve fields.
		this.m_sleeveChecksum = sleeveChecksum;
	}
}
