/*
 * Serializable container that gathers the lists for one image: parameters, attributes, annotations
 * mapped to their vertex lists, implant records and image operations, plus an image ID and a UUID
 * string. The constructor creates empty collections, so the getters return non-null values until a
 * setter replaces one. Setters store the passed object itself, which may be null.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.cloud.CImplantPOJO;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageParam;

/**
 * Container class for image parameter, image attribute, annotation, implant and image operation lists.
 */

public class CImagePOJOLists implements Serializable 
{
	/**
	 * A fixed version number keeps serialized objects readable as long as the field layout stays
	 * compatible.
	 */
	private static final long 									serialVersionUID = 1L;
	private LinkedList<ImageParam>								m_ImageParams;
	private LinkedList<ImageAttrib>								m_ImageAttribs;
	/**
	 * Hashtable rejects null keys and values, so each annotation needs a non-null vertex list.
	 */
	private Hashtable<Annotation,LinkedList<AnnotationVertex>>  m_Annotations;
	private LinkedList<CImplantPOJO>                            m_ImplantPOJOs;
	private LinkedList<CImageOpPOJO>                            m_CImageOpPOJOs;
	private int                                                 m_ImageID;
	
	/**
	 * The constructor does not set this field, so it stays null until setOriginalImageUUID is
	 * called, and the image ID likewise starts at 0.
	 */
	private String m_originalImageUUID;
	
	public CImagePOJOLists()
	{
		m_ImageParams = new LinkedList<ImageParam>();
		m_ImageAttribs = new LinkedList<ImageAttrib>();
		m_Annotations = new Hashtable<Annotation,LinkedList<AnnotationVertex>>();
		m_ImplantPOJOs = new LinkedList<CImplantPOJO>();
		m_CImageOpPOJOs = new LinkedList<CImageOpPOJO>(); 
	}
	
	public void setImageParams( LinkedList<ImageParam> imageparams ) {
		m_ImageParams = imageparams;
	}
	public LinkedList<ImageParam> getImageParams() {
		return m_ImageParams;
	}
	
	public void setImageAttribs( LinkedList<ImageAttrib> imageAttribs ) {
		m_ImageAttribs = imageAttribs;
	}
	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}
	
	public Hashtable<Annotation,LinkedList<AnnotationVertex>> getAnnotations() {
		return m_Annotations;
	}
	public void setAnnotations( Hashtable<Annotation,LinkedList<AnnotationVertex>> annotations ) {
		m_Annotations = annotations;
	}
	
	/**
	 * Getters return the stored collections themselves, so callers can add to these lists in
	 * place.
	 */
	public LinkedList<CImplantPOJO> getImplantPOJOs() {
		return m_ImplantPOJOs;
	}
	public void setImplantPOJOs( LinkedList<CImplantPOJO> implants ) {
		m_ImplantPOJOs = implants;
	}
	public void setImageOpPOJOs( LinkedList<CImageOpPOJO> imageOpPOJOs ) {
		m_CImageOpPOJOs = imageOpPOJOs;
	}
	public LinkedList<CImageOpPOJO> getImageOpPOJOs() {
		return m_CImageOpPOJOs;
	}

	public void setImageID( int id ) {
		m_ImageID = id;
	}
	public int getImageID() {
		return m_ImageID;
	}
	/**
	 * @return the m_originalImageUUID
	 */
	public String getOriginalImageUUID() {
		return m_originalImageUUID;
	}
	/**
	 * @param originalImageUUID the m_originalImageUUID to set
	 */
	public void setOriginalImageUUID(String originalImageUUID) {
		this.m_originalImageUUID = originalImageUUID;
	}
	
}
