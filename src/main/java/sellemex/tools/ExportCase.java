/*
 * Holds the settings for exporting a case: the source image, the target path and a list of paths,
 * flags that choose which content to include, cloud-case state, annotation sets per file, service
 * handles, and an optional launch XML. Callers configure it through the setters and read it back
 * through the getters, which only store and return values. The exceptions are the launch-XML
 * methods, which forward to an OrthoLauchXML object. That object exists only after
 * setIsOrthoStudionLauch(true), so that call must come before any other launch-XML method.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.OrthoLauchXML;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

import solmetra.types.CPatient;

public class ExportCase {
	/**
	 * Part-name keys; each constant's value equals its own name.
	 */
	public static String UPPER_TEETH = "UPPER_TEETH";
	public static String LOWER_TEETH = "LOWER_TEETH";
	public static String UPPER_IOSCAN  = "UPPER_IOSCAN";
	public static String LOWER_IOSCAN = "LOWER_IOSCAN";
	public static String UPPER_JAW = "UPPER_JAW";
	public static String LOWER_JAW = "LOWER_JAW";
	public static String IOSCAN = "IOSCAN";
	public static String TOOTH = "TOOTH";
	/**
	 * Source image; it stays null after the proxy-only constructor until setCDecodedImage is
	 * called.
	 */
	private CDecodedImage m_CDImage;
	private String m_PathName;
	/**
	 * Annotations, implants and nerves, IO scans, segmented tooth and segmented jaws default to
	 * included; the other flags default to false.
	 */
	boolean m_IncludeAnnotations = true;
	boolean m_IncludeImplantsAndNerves = true;
	boolean m_IncludeIOScan = true;
	boolean m_IncludeSegmentedTooth = true;
	boolean m_IncludeSegmentedJaws = true;
	/**
	 * Set together with m_IncludeSegmentedTooth by setIncludeSegmetedTooth.
	 */
	boolean m_TeethArchAsOne = false;
	boolean m_EnableSurgeryCaseExport = false;
	private boolean m_IncludeJawTrackingPOICoordinates = false;
	boolean m_IncludeMeshOrientationAsMatrix = false;
    /**
     * The proface settings have no initializer, so they read 0 until set.
     */
    double profacePixelSizeMM;
    int profaceCubeVoxelSize;
	String description;
	/**
	 * Starts empty; setPathList replaces it with the caller's list object, and addPath then
	 * appends to that same object.
	 */
	LinkedList<String> m_PathList = new LinkedList<String>();
	/**
	 * Maps a file name to its annotation set; addCloudSMsAnnotation creates a new table if this
	 * was set to null.
	 */
	private Hashtable<String, Hashtable<Annotation,LinkedList<AnnotationVertex>>> cloudSMsAnnotations = new Hashtable<String, Hashtable<Annotation,LinkedList<AnnotationVertex>>>();
	CPatient cpatient = null;
	boolean isCloudCase = false;
	boolean isCloudElink = false;
	boolean isIncrementialUpdateEnabled = false;
	CCloudCase cloudCase;
	CImageContent xmlContent;
	I3DImagingServices imagingServices3d;
	IImagingProxy imagingProxy;
	/**
	 * Created only by setIsOrthoStudionLauch(true); every launch-XML method below dereferences it.
	 */
	OrthoLauchXML xml;
	boolean m_IsOrthoStudioLauch = false;

	public ExportCase( CImage cimg, String startPath, IImagingProxy imagingProxy){
		// Wraps the given CImage in a new CDecodedImage.
		m_CDImage = new CDecodedImage(cimg);
		m_PathName = startPath;
		this.imagingProxy = imagingProxy;
	}

	
	public ExportCase( CDecodedImage cdi, String startPath, IImagingProxy imagingProxy){
		m_CDImage = cdi;
		m_PathName = startPath;
		this.imagingProxy = imagingProxy;
	}
	
	/**
	 * Leaves the image and the path null, so getCImage fails until setCDecodedImage has been
	 * called.
	 */
	public ExportCase(IImagingProxy imagingProxy) {
		this.imagingProxy = imagingProxy;
	}


	public String getPathName() {
		return m_PathName;
	}
	
	public void setPathName( String startPath ) {
		m_PathName = startPath;
	}
	
	/**
	 * Delegates to the decoded image, so m_CDImage must be non-null.
	 */
	public CImage getCImage(){ return m_CDImage.getCImage(); }
	
	public CDecodedImage getCDecodedImage(){ return m_CDImage; }
	
	public void setCDecodedImage( CDecodedImage cdi ){ m_CDImage = cdi; }
	/**
	 * @param pathList The pathList to set.
	 */
	public void setPathList(LinkedList<String> pathList) {
		this.m_PathList = pathList;
	}
	
	public void addPath(String path) {
		// Appends to the list held now; after setPathList(null) this throws NullPointerException.
		this.m_PathList.add(path);
	}
	
	public LinkedList<String> getPathList() {
		return m_PathList;
	}

	public void setIncludeAnnotations( boolean check) {
		m_IncludeAnnotations = check;
	}
	
	public boolean includeAnnotations() {
		return m_IncludeAnnotations;
	}

	public void setIncludeImplantsAndNerves( boolean check) {
		m_IncludeImplantsAndNerves = check;
	}
	
	public boolean includeImplantsAndNerves() {
		return m_IncludeImplantsAndNerves;
	}

	public void setIncludeIOScans( boolean check) {
		m_IncludeIOScan = check;
	}
	
	public boolean includeIOScans() {
		return m_IncludeIOScan;
	}

	public void setIncludeJawTrackingPOICoordinates( boolean check) {
		m_IncludeJawTrackingPOICoordinates = check;
	}
	
	public boolean includeJawTrackingPOICoordinates() {
		return m_IncludeJawTrackingPOICoordinates;
	}
	
	public void setIncludeSegmentedJaws( boolean check) {
		m_IncludeSegmentedJaws = check;
	}
	
	public boolean includeSegmentedJaws() {
		return m_IncludeSegmentedJaws;
	}

	/**
	 * One call sets both flags, with arrayAsOne going into m_TeethArchAsOne.
	 */
	public void setIncludeSegmetedTooth( boolean check, boolean arrayAsOne) {
		m_IncludeSegmentedTooth = check;
		m_TeethArchAsOne = arrayAsOne;
	}

	public boolean includeSegmentedTooth() {
		return m_IncludeSegmentedTooth;
	}

	public boolean teethArchAsOne() {
		return m_TeethArchAsOne;
	}

	public void setIncludeMeshOrientationAsMatrix( boolean check) {
		m_IncludeMeshOrientationAsMatrix = check;
	}
	
	public boolean includeMeshOrientationAsMatrix() {
		return m_IncludeMeshOrientationAsMatrix;
	}

	/**
	 * @return Returns the profacePixelSize.
	 */
	public double getProfacePixelSizeMM() {
		return profacePixelSizeMM;
	}

	/**
	 * @param profacePixelSize The profacePixelSize to set.
	 */
	public void setProfacePixelSizeMM(double profacePixelSize) {
		this.profacePixelSizeMM = profacePixelSize;
	}

	/**
	 * @return Returns the profaceCubeVoxelSize.
	 */
	public int getProfaceCubeVoxelSize() {
		return profaceCubeVoxelSize;
	}

	/**
	 * @param profaceCubeVoxelSize The profaceCubeVoxelSize to set.
	 */
	public void setProfaceCubeVoxelSize(int profaceCubeVoxelSize) {
		this.profaceCubeVoxelSize = profaceCubeVoxelSize;
	}
	
	public CPatient getCpatient() {
		return cpatient;
	}

	public void setCpatient(CPatient cpatient) {
		this.cpatient = cpatient;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the isCloudCase.
	 */
	public boolean isCloudCase() {
		return isCloudCase;
	}
	/**
	 * @param isCloudCase The isCloudCase to set.
	 */
	public void setCloudCase(boolean isCloudCase) {
		this.isCloudCase = isCloudCase;
	}
	/**
	 * @return Returns the xmlContent.
	 */
	public CImageContent getXmlContent() {
		return xmlContent;
	}
	/**
	 * @param xmlContent The xmlContent to set.
	 */
	public void setXmlContent(CImageContent xmlContent) {
		this.xmlContent = xmlContent;
	}
	/**
	 * @return Returns the isCloudElink.
	 */
	public boolean isCloudElink() {
		return isCloudElink;
	}
	/**
	 * @param isCloudElink The isCloudElink to set.
	 */
	public void setCloudElink(boolean isCloudElink) {
		this.isCloudElink = isCloudElink;
	}
	/**
	 * @return Returns the isIncrementialUpdateEnabled.
	 */
	public boolean isIncrementialUpdateEnabled() {
		return isIncrementialUpdateEnabled;
	}
	/**
	 * @param allowIncremential The isIncrementialUpdateEnabled to set.
	 */
	public void setIncrementialUpdateEnabled(boolean allowIncremential) {
		this.isIncrementialUpdateEnabled = allowIncremential;
	}

	public CCloudCase getCloudCase() {
		return cloudCase;
	}

	/**
	 * Overloads setCloudCase(boolean): this one stores the case object and the other stores the
	 * flag.
	 */
	public void setCloudCase(CCloudCase cloudCase) {
		this.cloudCase = cloudCase;
	}

	/**
	 * Turning the mode on creates the XML holder once, with a fixed customization ID. Turning it
	 * off keeps an existing holder, so a later true reuses it with its earlier values.
	 */
	public void setIsOrthoStudionLauch(boolean is) {
		this.m_IsOrthoStudioLauch = is;
		if(is){
			if(xml == null){
				xml = new OrthoLauchXML();
				xml.setCustomizationId("TALTALOR");
			}
		}
	}
	
	/**
	 * Requires an earlier setIsOrthoStudionLauch(true); otherwise xml is null and this throws
	 * NullPointerException.
	 */
	public void createOrthoLauchXML(String folderPath){
		xml.formDocument(folderPath);
	}
	
	public boolean isOrthoStudioLaunch(){
		return this.m_IsOrthoStudioLauch;
	}

	public void setOrthoLaunchPatientInfo(int patientId, String firstName, String lastName, int birthDate){
		// The numeric ID and birth date are stored as decimal strings, e.g. patient ID 42 becomes
		// "42".
		xml.setPatientId(String.valueOf(patientId));
		xml.setFirstName(firstName);
		xml.setSecondName(lastName);
		xml.setBirthDate(String.valueOf(birthDate));
	}
	
	public void setOrthoLaunchUpperJawFile(String path){
		// The jaw path goes to the bone-file field, the teeth path to the roots field and the IO
		// scan path to the jaw field, as the paired setters below show.
		xml.setUpperBoneFile(path);
	}
	
	public void setOrthoLaunchLowerJawFile(String path){
		xml.setLowerBoneFile(path);
	}
	
	public void setOrthoLaunchUpperTeethFile(String path){
		xml.setUpperRootsFile(path);
	}
	
	public void setOrthoLaunchLowerTeethFile(String path){
		xml.setLowerRootsFile(path);
	}
	
	public void setOrthoLaunchUpperIOScanFile(String path){
		xml.setUpperJawFile(path);
	}
	
	public void setOrthoLaunchLowerIOScanFile(String path){
		xml.setLowerJawFile(path);
	}
	
	public void setOrthoLaunch4DTrackingFile(String path){
		xml.set4DTrackingFile(path);
	}
	
	/**
	 * @param fileName the file name the annotation set belongs to.
	 * @param annotations the annotation set.
	 */
	public void addCloudSMsAnnotation(String fileName, Hashtable<Annotation,LinkedList<AnnotationVertex>> annotations) {
		if (null == this.cloudSMsAnnotations){
			this.cloudSMsAnnotations = new Hashtable<String, Hashtable<Annotation,LinkedList<AnnotationVertex>>>();
		}
		// Hashtable rejects null keys and values, so a null fileName or annotations throws
		// NullPointerException; a repeated file name replaces the earlier set.
		this.cloudSMsAnnotations.put(fileName, annotations);
	}
	/**
	 * @return The hashtable with key file name and value annotation set.
	 */
	public Hashtable<String, Hashtable<Annotation,LinkedList<AnnotationVertex>>> getCloudSMsAnnotations() {
		// Returns the stored table itself, so the caller's changes show here.
		return this.cloudSMsAnnotations;
	}
	
	/**
	 * @param cloudSMsAnnotations The hashtable with key file name and value annotation set.
	 */
	public void setCloudSMsAnnotations(Hashtable<String, Hashtable<Annotation,LinkedList<AnnotationVertex>>> cloudSMsAnnotations) {
		// Stores the caller's table itself; null is accepted, and addCloudSMsAnnotation then
		// creates a new table.
		this.cloudSMsAnnotations = cloudSMsAnnotations;
	}

	public void setImagingServices3D( I3DImagingServices services3d) {
		imagingServices3d = services3d;
	}
	
	public I3DImagingServices getImagingServices3D() {
		return imagingServices3d;
	}
	
	public IImagingProxy getImagingProxy(){
		return this.imagingProxy;
	}
	
	public void setImagingProxy(IImagingProxy proxy){
		this.imagingProxy = proxy;
	}

	public boolean isEnableSurgeryCaseExport() {
		return m_EnableSurgeryCaseExport;
	}

	public void setEnableSurgeryCaseExport(boolean enableSurgeryExportToFile) {
		this.m_EnableSurgeryCaseExport = enableSurgeryExportToFile;
	}
	
}
