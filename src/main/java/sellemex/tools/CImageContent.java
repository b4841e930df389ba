package sellemex.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import sellemex.types.CSleeve;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * This class is container for image content, annotations, view points, imaging information and additional information.
 *
 */

public class CImageContent implements Serializable{

	/**
	 * The explicit ID keeps older serialized content readable after compatible changes. Keys and
	 * values of every non-transient field must themselves be Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private ImageInfo m_ImageInfo = new ImageInfo();

	/**
	 * Hashtable rejects null keys and values, so a view or annotation cannot be stored without an
	 * attribute or vertex list.
	 */
	Hashtable<View3d, LinkedList<ViewAttrib>> m_CViews = new Hashtable<View3d, LinkedList<ViewAttrib>>();
	Hashtable<Annotation, LinkedList<AnnotationVertex>> m_CAnnotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	protected LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	/**
	 * Implant-keyed maps rely on Implant equality and hashing. Each implant holds at most one
	 * abutment and one sleeve.
	 */
	protected HashMap<Implant, Abutment> m_Implants = new HashMap<Implant, Abutment>();
	protected HashMap<Implant, CSleeve> m_Sleeves = new HashMap<Implant, CSleeve>();
	protected HashMap<Implant, LinkedList<ImplantAttrib>> m_ImplantAttribs = new HashMap<Implant, LinkedList<ImplantAttrib>>();
	protected LinkedList<SurfaceOverlay> m_SurfaceOverlays = new LinkedList<SurfaceOverlay>();
	protected HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> m_SurfaceOverlayAttribs = new HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>>();
	 
	protected HashMap<Implant,LinkedList<RxMatrix4d>> m_ImplantMatrices = new HashMap<Implant,LinkedList<RxMatrix4d>>();
	protected HashMap<SurfaceOverlay,LinkedList<RxMatrix4d>> m_SurfaceOverlayMatrices = new HashMap<SurfaceOverlay,LinkedList<RxMatrix4d>>();	
	protected LinkedList<RxMatrix4d> m_Matrices = new LinkedList<RxMatrix4d>();
	/**
	 * Null until set; unlike the other fields it has no default instance.
	 */
	protected String m_SubDataPath;
	/**
	 * Kept in insertion order; pushGroupElement appends to the end.
	 */
	protected LinkedList<ContentGroupElement> m_groupElements = new LinkedList<ContentGroupElement>();
	// image ID in the export, transient and therefore not serialized
	private transient int m_imageIdInExport = 0;
	
	/**
	 * Returns the image ID of the currently processed image in the export
	 */
	public int fetchImageIdInExport() {
		// Reads 0 after deserialization, since the field is not restored.
		return m_imageIdInExport;
	}
	/**
	 * Sets the image ID of the currently processed image in the export
	 * @param imageIdInExport
	 */
	public void storeImageIdInExport( int imageIdInExport ) {
		m_imageIdInExport = imageIdInExport;
	}
	/***
	 * Appends a group element.
	 * @param elem
	 */
	public void pushGroupElement( ContentGroupElement elem) {
		m_groupElements.add( elem );
	}

	/**
	 * Collects annotation keys depth-first. Sub-image annotations come first, in group order,
	 * followed by this content's own keys in hashtable order. Duplicates are kept. Group elements
	 * must not lead back to an enclosing content, or the recursion never ends.
	 */
	public LinkedList<Annotation> listAnnotationsRecursively() {
		LinkedList<Annotation> list = new LinkedList<Annotation>();
		for ( ContentGroupElement groupElement : m_groupElements ) {
			// group type 2: sub-image
			if ( groupElement.getGroupType() == 2 ) {
				CImageContent subImageContent = groupElement.getImage();
				// Sub-image groups without an image contribute nothing.
				if ( subImageContent != null ) {
					LinkedList<Annotation> subList = subImageContent.listAnnotationsRecursively();
					if ( !subList.isEmpty() ) {
						list.addAll(subList);
					}
				}
 			}
		}
		// Only the keys are added, not the vertex lists. m_CAnnotations must not be null here, so
		// after setCAnnotations(null) this call fails.
		Set<Annotation> alist = this.m_CAnnotations.keySet();
		for ( Annotation anno : alist ) {
			list.add(anno);
		}
		return list;
	}
	
	public void setImageInfo(ImageInfo info)  {
		this.m_ImageInfo = info;
	}
	public ImageInfo getImageInfo() { 
		return this.m_ImageInfo; 
	}
	
	/**
	 * List of view positions objects.
	 * @param cviews
	 */
	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib>> cviews)  {
		// Setters keep the caller's collection by reference and getters return the live one, so
		// outside changes alter this content directly.
		this.m_CViews = cviews;
	}
	public Hashtable<View3d, LinkedList<ViewAttrib>> getCViews() { 
		return this.m_CViews; 
	}
	
	/**
	 * List of annotations
	 * @return the m_CAnnotations
	 */
	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getCAnnotations() {
		return this.m_CAnnotations;
	}
	/**
	 * @param cannotations the annotations to set
	 */
	public void setCAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> cannotations) {
		this.m_CAnnotations = cannotations;
	}
	
	/**
	 * List of implants
	 * @return the m_Implants
	 */
	public HashMap<Implant, Abutment> getImplants() {
		return this.m_Implants;
	}
	/**
	 * @param implants the implants to set
	 */
	public void setImplants(HashMap<Implant, Abutment> implants) {
		this.m_Implants = implants;
	}
	/**
	 * List of sleeves
	 * @return the m_Sleeves
	 */
	public HashMap<Implant, CSleeve> getSleeves() {
		return this.m_Sleeves;
	}
	/**
	 * @param sleeves the sleeves to set
	 */
	public void setSleeves(HashMap<Implant, CSleeve> sleeves) {
		this.m_Sleeves = sleeves;
	}
	
	/**
	 * List of image attributes
	 * @param attribs the image attributes to set
	 */
	public void setImageAttribs(LinkedList<ImageAttrib> attribs)  {
		this.m_ImageAttribs = attribs;
	}
	public LinkedList<ImageAttrib> getImageAttribs() { 
		return this.m_ImageAttribs; 
	}
	/**
	 * @param attribs the implant attributes to set
	 */
	public void setImplantAttribs(HashMap<Implant, LinkedList<ImplantAttrib>> attribs)  {
		this.m_ImplantAttribs = attribs;
	}
	public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() { 
		return this.m_ImplantAttribs; 
	}
	public void setImplantMatrices(HashMap<Implant, LinkedList<RxMatrix4d>> matrices)  {
		this.m_ImplantMatrices = matrices;
	}
	public HashMap<Implant, LinkedList<RxMatrix4d>> getImplantMatrices() { 
		return this.m_ImplantMatrices; 
	}
	/**
	 * @param stlOverlays the surface overlays to set
	 */
	public void setCSurfaceOverlays(LinkedList<SurfaceOverlay> stlOverlays)  {
		this.m_SurfaceOverlays = stlOverlays;
	}
	public LinkedList<SurfaceOverlay> getCSurfaceOverlays() { 
		return this.m_SurfaceOverlays; 
	}
	/**
	 * @return the m_SurfaceOverlayAttribs
	 */
	public HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> getSurfaceOverlayAttribs() {
		return this.m_SurfaceOverlayAttribs;
	}
	/**
	 * @param surfaceOverlayAttribs the surfaceOverlayAttribs to set
	 */
	public void setSurfaceOverlayAttribs(HashMap<SurfaceOverlay, LinkedList<SurfOverlayAttr>> surfaceOverlayAttribs) {
		this.m_SurfaceOverlayAttribs = surfaceOverlayAttribs;
	}
	public void setSurfaceOverlayMatrices(HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> matrices)  {
		this.m_SurfaceOverlayMatrices = matrices;
	}
	public HashMap<SurfaceOverlay, LinkedList<RxMatrix4d>> getSurfaceOverlayMatrices() { 
		return this.m_SurfaceOverlayMatrices; 
	}
	/**
	 * @return the subDataPath
	 */
	public String getSubDataPath() {
		return m_SubDataPath;
	}
	/**
	 * @param subDataPath the subDataPath to set
	 */
	public void setSubDataPath(String subDataPath) {
		m_SubDataPath = subDataPath;
	}
	/**
	 * list of RxMatrix objects
	 * @return the matrices
	 */
	public LinkedList<RxMatrix4d> getRxMatrices() {
		return this.m_Matrices;
	}
	/**
	 * @param matrices the matrices to set
	 */
	public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
		this.m_Matrices = matrices;
	}
	public LinkedList<ContentGroupElement> getGroupElements() {
		return m_groupElements;
	}
	public void setGroupElements(LinkedList<ContentGroupElement> groupElements) {
		m_groupElements = groupElements;
	}

}
