/*
 * Serializable bundle of a cloud case's content together with its related image, annotation, view
 * and implant data. It is filled through plain setters, while the modality type is fixed at
 * construction. Getters hand back the stored collections themselves, so changes made through them
 * show in this object. Three lookups scan imageAttribs: getImageStackID and isImageInStack
 * consider only entries with status 1 and a non-null string value, while getAttrib matches on type
 * alone.
 */
package sellemex.cloud;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.tools.CImageOpPOJO;
import sellemex.types.CCloudCaseBase;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

import solmetra.typesg.Person;

public class UnimportedCloudContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor and has no setter, so the modality cannot change afterwards.
     */
    CCloudCaseBase.ModalityType contentType;
    /**
     * This field and all the content fields below start null, so their getters return null until
     * the matching setter runs.
     */
    Person patient;
    String smOrigName;
    int smFileType;
    String cadcamImageUUID;
    String cadcamCaseFilename;

    ImageInfo origImageInfo;

    /**
     * Maps each annotation to its vertex list; because it is a Hashtable, it rejects null keys and
     * null values.
     */
    Hashtable<Annotation, LinkedList<AnnotationVertex>> cAnnotations;
    LinkedList<ImageAttrib> imageAttribs;
    LinkedList<ImageParam> imageParams;
    LinkedList<CImageOpPOJO> cimagePOJOs;
    Hashtable<String, Integer> relatedSurfaceModels;
    Hashtable<View3d, LinkedList<ViewAttrib>> cViews;
    HashMap<Implant, Abutment> implants;
    HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribs;

    public UnimportedCloudContent(CCloudCaseBase.ModalityType a_conentType) {
	contentType = a_conentType;
    }

    public Person getPatient() {
	return patient;
    }

    public void setPatient(final Person patient) {
	this.patient = patient;
    }

    public String getSmOrigName() {
	return smOrigName;
    }

    public void setSmOrigName(final String smOrigName) {
	this.smOrigName = smOrigName;
    }

    public int getSmFileType() {
	return smFileType;
    }

    public void setSmFileType(final int smFileType) {
	this.smFileType = smFileType;
    }

    public String getCadcamImageUUID() {
	return cadcamImageUUID;
    }

    public void setCadcamImageUUID(final String cadcamImageUUID) {
	this.cadcamImageUUID = cadcamImageUUID;
    }

    public String getCadcamCaseFilename() {
	return cadcamCaseFilename;
    }

    public void setCadcamCaseFilename(final String cadcamCaseFilename) {
	this.cadcamCaseFilename = cadcamCaseFilename;
    }

    public ImageInfo getOrigImageInfo() {
	return origImageInfo;
    }

    public void setOrigImageInfo(final ImageInfo origImageInfo) {
	this.origImageInfo = origImageInfo;
    }

    public LinkedList<CImageOpPOJO> getCimagePOJOs() {
	return cimagePOJOs;
    }

    public void setCimagePOJOs(final LinkedList<CImageOpPOJO> cimagePOJOs) {
	this.cimagePOJOs = cimagePOJOs;
    }

    public Hashtable<String, Integer> getRelatedSurfaceModels() {
	return relatedSurfaceModels;
    }

    public void setRelatedSurfaceModels(final Hashtable<String, Integer> relatedSurfaceModels) {
	this.relatedSurfaceModels = relatedSurfaceModels;
    }

    public Hashtable<View3d, LinkedList<ViewAttrib>> getcViews() {
	return cViews;
    }

    public void setcViews(final Hashtable<View3d, LinkedList<ViewAttrib>> cViews) {
	this.cViews = cViews;
    }

    public Hashtable<Annotation, LinkedList<AnnotationVertex>> getcAnnotations() {
	return cAnnotations;
    }

    public void setcAnnotations(final Hashtable<Annotation, LinkedList<AnnotationVertex>> cAnnotations) {
	this.cAnnotations = cAnnotations;
    }

    public LinkedList<ImageAttrib> getImageAttribs() {
	return imageAttribs;
    }

    public void setImageAttribs(final LinkedList<ImageAttrib> imageAttribs) {
	this.imageAttribs = imageAttribs;
    }

    public LinkedList<ImageParam> getImageParams() {
	return imageParams;
    }

    public void setImageParams(final LinkedList<ImageParam> imageParams) {
	this.imageParams = imageParams;
    }

    public HashMap<Implant, Abutment> getImplants() {
	return implants;
    }

    public void setImplants(final HashMap<Implant, Abutment> implants) {
	this.implants = implants;
    }

    public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() {
	return implantAttribs;
    }

    public void setImplantAttribs(final HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribs) {
	this.implantAttribs = implantAttribs;
    }

    /**
     * Returns the string value of the first attribute in list order that has status 1 and type 171
     * or 194. It returns null when the list is null, empty or has no such entry. Example: with
     * entries [170 "a", 194 "b"], both at status 1, the result is "b".
     */
    public String getImageStackID() {
	if (imageAttribs != null && !imageAttribs.isEmpty()) {
	    for (ImageAttrib imageAttr : imageAttribs) {
		if (imageAttr.getStatus() == 1) {
		    // stack id attribute types
		    if ((imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 194)
			    && imageAttr.getStringValue() != null) {
			return imageAttr.getStringValue();
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Broader than getImageStackID because it also accepts types 170 and 193. With the same
     * example list, the 170 entry already gives true; an entry with status 0 or a null string
     * value is skipped.
     */
    public boolean isImageInStack() {
	if (imageAttribs != null && !imageAttribs.isEmpty()) {
	    for (ImageAttrib imageAttr : imageAttribs) {
		// This if has no braces; the following if statement is its whole body.
		if (imageAttr.getStatus() == 1)
		    // stack related attribute types
		    if ((imageAttr.getAttribType() == 170
			    || imageAttr.getAttribType() == 171
			    || imageAttr.getAttribType() == 193
			    || imageAttr.getAttribType() == 194)
			    && imageAttr.getStringValue() != null) {
			return true;
		    }
	    }
	}
	return false;
    }

    public CCloudCaseBase.ModalityType getContentType() {
	return contentType;
    }

    /**
     * Returns the first attribute of the given type regardless of its status or string value,
     * skipping null entries. It returns null if the list is null or holds no such attribute.
     */
    public ImageAttrib getAttrib(int a_attribType) {
	if (imageAttribs != null) {
	    for (ImageAttrib attrib : imageAttribs) {
		if (attrib != null && attrib.getAttribType() == a_attribType) {
		    return attrib;
		}
	    }
	}
	return null;
    }
}
