/*
 * Wraps a SurfaceOverlay record together with its annotations, annotation vertices, typed
 * transform matrices and typed attributes, plus the mesh arrays and export measurements kept
 * beside it. Most getters and type checks read straight through to the SurfaceOverlay. ID and
 * status changes such as setId and delete are pushed down to the child objects so they follow the
 * parent. Matrices and attributes are looked up by a type code; an identity matrix is treated as
 * removal, and attributes are merged by type. Stored file paths can be rewritten to a new image
 * root, patient and image ID, and the heavy mesh arrays can be moved out into a holder and later
 * moved back.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.types.SyncObject;

import sellemex.tools.FileAttributes;
import sellemex.tools.RxMeshTools;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.RxMatrix4d;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

/**
 * Implements ILockableModel through isLocked and setLocked, which keep the lock flag as an
 * attribute of type AT_TYPE_LOCKED rather than in a field.
 */
public class CSurfaceOverlay implements Serializable, ILockableModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Overlay type codes matched against SurfaceOverlay.getOverlayType by the type checks further
	 * down.
	 */
	public static final int TYPE_UPPER_JAW					= 1;
	public static final int TYPE_LOWER_JAW					= 2;
	public static final int TYPE_DENTAL_MODEL				= 4;
	public static final int TYPE_SEGMENTED_TOOTH			= 5;
	public static final int TYPE_SURGI_GUIDE				= 6;
	public static final int TYPE_IMPORTED_CROWN				= 7;
	public static final int TYPE_PROFACE					= 8;
	public static final int TYPE_RENDERING_SNAPSHOT			= 9;
	public static final int TYPE_SURGICAL_SPLINT			= 10;
	public static final int TYPE_POSTOP_DENTAL_MODEL		= 11;
	public static final int TYPE_BASE_SOLID					= 12;
	public static final int TYPE_BASE_HOLLOW				= 13;
	public static final int TYPE_PROMODEL_IMPLANT			= 14;
	public static final int TYPE_BONE_SEGMENT				= 15;
	public static final int TYPE_SOFT_TISSUE_SIMULATION_GENERATED	= 16;
	public static final int TYPE_SOFT_TISSUE_SIMULATION_PROFACE		= 17;
	
	/**
	 * bool value 0/1 <br>
	 */
	public static final int AT_TYPE_LOCKED 						= 1;
	
	
	/** string value: image path */
	public static final int AT_TEXTURE_IMAGE_PATH 					= 2;
		
	/** string value: excluded triangles file path */
	public static final int AT_EXCLUDED_TRIANGLES_FILE_PATH 		= 3;
	
	//references for an associated image and UID
	public static final int AT_REFERENCED_IMAGE_ID 					= 10;
	public static final int AT_REFERENCED_IMAGE_INSTANCE_UID		= 11;
	

	/**
	 * Attribute types whose string value holds a file path; updateIDsToFilePaths rewrites only
	 * attributes of these types, using the set built in getFilePathAttribTypesSet.
	 */
	private static final int[] ATTR_TYPES_WITH_FILE_PATHS = { AT_TEXTURE_IMAGE_PATH, AT_EXCLUDED_TRIANGLES_FILE_PATH };

	public static final int POSITION_NOT_DEFINED	= 0;
	public static final int POSITION_UPPER 			= 1;
	public static final int POSITION_LOWER 			= 2;
	

	public static final String UNITED_UPPER_TEETH 	= "UNITED UPPER TEETH";
	public static final String UNITED_LOWER_TEETH 	= "UNITED LOWER TEETH";
	

	/**
	 * The record this object wraps; nearly every accessor reads or writes through it, so it must
	 * be non-null before they are called.
	 */
	private SurfaceOverlay 									m_SurfaceOverlay;
	/**
	 * Stays null after the SurfaceOverlay-only constructor; getSurfaceOverlayAttribs creates it
	 * lazily, while other methods check for null themselves.
	 */
	private LinkedList<SurfOverlayAttr>						m_SurfOverlayAttribs;
	private String											m_ExportName;
	private Point3d											m_ExportUpperCtrl;
	private Point3d											m_ExportLowerCtrl;
	private double											m_ExportLength;
	private double											m_ExportDiam;
	/**
	 * Set through setExportCoords; getTriangleCount falls back to their count when no index data
	 * is held.
	 */
	private Point3f[]										m_ExportCoords;
	/**
	 * Mesh vertices as points; getVerticesAsPoint3f prefers this array and only builds points from
	 * m_VerticesF when it is null or empty.
	 */
	private Point3f[]										m_Vertices;	
	/**
	 * Flat x, y, z float triples, three entries per vertex.
	 */
	private float[]											m_VerticesF;
	private float[]											m_NormalsF;
	private float[] 										m_SurfaceColorsF;
	private float[]											m_TexCoordsF;
	private byte[]											m_TextureImage;
	
	private int[]											m_AllIndices;
	private double											m_Length;
	private double											m_Diameter;
	private LinkedList<Annotation> 							m_Annotations = new LinkedList<Annotation>();
	private LinkedList<AnnotationVertex>					m_AnnotationVertices = new LinkedList<AnnotationVertex>();
	/**
	 * Transform wrappers looked up by type code in setMatrix, getMatrix and getRxMatrix; entries
	 * marked deleted stay in the list and are skipped by the first two.
	 */
	private LinkedList<CRxMatrix4d>							m_RxMatrices = new LinkedList<CRxMatrix4d>();
	/**
	 * Per-triangle exclusion flags; here they are only stored and carried along by the data
	 * holder.
	 */
	private boolean[]										m_excludedTriangles;
	private boolean 										m_fittingInitDone = false;
	/**
	 * Until setDimensions supplies real values, each min reads 99999 and each max -99999, an
	 * inverted box; these initializers run for both constructors.
	 */
	private double minx = 99999, maxx = -99999, miny = 99999, maxy = -99999, minz = 99999, maxz = -99999;
	/**
	 * Cleared by the copy constructor; isSurgeryObject reports true for any overlay where this is
	 * false, whatever its type.
	 */
	private boolean 										belongsToRoot_ = true;
	


	/**
	 * Copy constructor. The SurfaceOverlay, annotations, annotation vertices, matrices and
	 * attributes are rebuilt through their copy constructors. The mesh arrays and export points
	 * are taken as the same references the source returns, so changing an element in one object's
	 * arrays changes the other's. With initNew set, the child copies get their IDs zeroed so they
	 * no longer carry the source's IDs.
	 */
	public CSurfaceOverlay(final CSurfaceOverlay coverlay, boolean initNew) {
		
		m_SurfaceOverlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
		
		// Marks the copy as not belonging to the root, which makes isSurgeryObject true for it
		// until setBelongsToRoot(true) is called.
		belongsToRoot_ = false;

		m_ExportName = coverlay.getExportName();
		m_ExportUpperCtrl = coverlay.getExportUpperCtrl();
		m_ExportLowerCtrl = coverlay.getExportLowerCtrl();
		m_ExportLength = coverlay.getExportLength();
		m_ExportDiam = coverlay.getExportDiam();
		m_ExportCoords = coverlay.getExportCoords();
		// If the source holds only flat floats, this builds a new point array from them, so the
		// copy keeps point vertices that the source itself does not store.
		m_Vertices = coverlay.getVerticesAsPoint3f();
		m_VerticesF = coverlay.getVerticesF();
		m_NormalsF = coverlay.getNormalsF();
		m_TexCoordsF = coverlay.getTexCoordsF();
		m_TextureImage = coverlay.getTextureImage();
		m_SurfaceColorsF = coverlay.getSurfaceColorsF();
		m_AllIndices = coverlay.getAllIndices();
		m_Length = coverlay.getLength();
		m_Diameter = coverlay.getDiameter();
		

		m_Annotations = new LinkedList<Annotation>();
		for (Annotation anno : coverlay.getAnnotations()) {
			Annotation annoNew = new Annotation(anno);
			if (initNew) {
				annoNew.setImageID(0);
				annoNew.setAnnotationID(0);
			}
			m_Annotations.add(annoNew);
		}

		m_AnnotationVertices = new LinkedList<AnnotationVertex>();
		for (AnnotationVertex annoVert : coverlay.getAnnotationVertices()) {
			AnnotationVertex annoVertNew = new AnnotationVertex(annoVert);
			if (initNew) {
				annoVertNew.setVertexID(0);
				annoVertNew.setAnnotationID(0);
				annoVertNew.setSurfaceOverlayID(0);
			}
			m_AnnotationVertices.add(annoVertNew);
		}

		m_RxMatrices = new LinkedList<CRxMatrix4d>();
		// The field is read directly and checked for null, so a source with no matrix list yields
		// an empty list here.
		if (coverlay.m_RxMatrices != null) {
			for (CRxMatrix4d crxMatrix : coverlay.m_RxMatrices) {
				CRxMatrix4d crxMatrixNew = new CRxMatrix4d(crxMatrix);
				if (initNew) {
					crxMatrixNew.getRxMatrix().setMatrixID(0);
					crxMatrixNew.setImageId(0);
					crxMatrixNew.setImplantId(0);
					crxMatrixNew.setSurfaceOverlayId(0);
				}
				m_RxMatrices.add(crxMatrixNew);
			}
		}
		m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
		LinkedList<SurfOverlayAttr> existingAttribs = coverlay.getSurfaceOverlayAttribs();
		if (existingAttribs != null) {
			for (SurfOverlayAttr soAtrt : existingAttribs) {

				SurfOverlayAttr attrNew = new SurfOverlayAttr(soAtrt);
				if (initNew) {
					attrNew.setAttribID(0);
					attrNew.setSurfaceOverlayID(0);
				}
				m_SurfOverlayAttribs.add(attrNew);

			}
		}


	}

	/**
	 *	
	 * relevant for the look on the database object
	 * does not regard the binary data!!
	 */
	public boolean contentEquals(CSurfaceOverlay other)
	{
		// getAnnotations, getAnnotationVertices and getSurfaceOverlayAttribs each create an empty
		// list when their field is null, so a missing list and an empty one compare as equal.
		// Matrices are compared as the unwrapped RxMatrix4d lists, and the checks stop at the
		// first difference.
		if (!m_SurfaceOverlay.isContentEqual(other.getSurfaceOverlay())) return false;
		if (!SyncObject.compareCollections(this.getAnnotations(), other.getAnnotations())) return false;
		if (!SyncObject.compareCollections(this.getAnnotationVertices(), other.getAnnotationVertices())) return false;
		if (!SyncObject.compareCollections(this.getRxMatrices(), other.getRxMatrices())) return false;
		if (!SyncObject.compareCollections(this.getSurfaceOverlayAttribs(), other.getSurfaceOverlayAttribs())) return false;

		return true;
	}
	
	/**
	 *	
	 * relevant for the look on the database object
	 * does not regard the binary data except for the case if copyShapeData is set
	 */
	public void updateContents(CSurfaceOverlay coverlay)
	{
		// The other object's SurfaceOverlay, annotation lists, matrix list and attribute list are
		// taken by reference, not copied, so after the call both objects share them and a change
		// made through either is seen by both; length and diameter are copied as values.
		m_SurfaceOverlay = coverlay.getSurfaceOverlay();
		m_ExportName = coverlay.getExportName();
		m_ExportUpperCtrl = coverlay.getExportUpperCtrl();
		m_ExportLowerCtrl = coverlay.getExportLowerCtrl();
		m_ExportLength = coverlay.getExportLength();
		m_ExportDiam = coverlay.getExportDiam();

		boolean copyShapeData = false; 
		
		if (copyShapeData) {
			m_ExportCoords = coverlay.getExportCoords();
			m_Vertices = coverlay.getVerticesAsPoint3f();

			m_VerticesF = coverlay.getVerticesF();
			m_NormalsF = coverlay.getNormalsF();
			m_TexCoordsF = coverlay.getTexCoordsF();
			m_TextureImage = coverlay.getTextureImage();
			m_SurfaceColorsF = coverlay.getSurfaceColorsF();
			m_AllIndices = coverlay.getAllIndices();
		}
		
		m_Length = coverlay.getLength();
		m_Diameter = coverlay.getDiameter();
		

		m_Annotations = new LinkedList<Annotation>();

		m_Annotations = coverlay.getAnnotations();

		m_AnnotationVertices = new LinkedList<AnnotationVertex>();

		m_AnnotationVertices = coverlay.getAnnotationVertices();


		// Taken from the field, so a null matrix list on the other object becomes null here too.
		m_RxMatrices = coverlay.m_RxMatrices;

		m_SurfOverlayAttribs = coverlay.getSurfaceOverlayAttribs();
	}	

	public CSurfaceOverlay(SurfaceOverlay overlay) {
		// Only the record is set. Annotations, vertices and matrices start as the empty lists from
		// the field initializers, while the attribute list and the mesh arrays stay null and
		// belongsToRoot stays true.
		m_SurfaceOverlay = overlay;
	}

	public SurfaceOverlay getSurfaceOverlay() {
		return m_SurfaceOverlay;
	}

	public LinkedList<Annotation> getAnnotations() {
		// Creating the list lazily lets callers iterate or add without a null check;
		// getAnnotationVertices, getCRxMatrices and getSurfaceOverlayAttribs follow the same
		// pattern.
		if (m_Annotations == null) {
			m_Annotations = new LinkedList<Annotation>();
		}
		return m_Annotations;
	}

	public LinkedList<AnnotationVertex> getAnnotationVertices() {
		if (m_AnnotationVertices == null) {
			m_AnnotationVertices = new LinkedList<AnnotationVertex>();
		}
		return m_AnnotationVertices;
	}


	public boolean belongsToRoot() 
	{
		return belongsToRoot_;
	}

	public void setBelongsToRoot(boolean value) 
	{
		belongsToRoot_ = value;
	}

	public void setSurfaceOverlay(SurfaceOverlay overlay) {
		m_SurfaceOverlay = overlay;
		// The new record's ID is pushed to every annotation, annotation vertex, matrix and
		// attribute so the children follow the replaced parent.
		setIDToSubObjects(m_SurfaceOverlay.getSurfaceOverlayID());
	}

	public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
		// The old wrappers are dropped first, so the list ends up holding exactly one new wrapper
		// per given matrix; a null argument leaves it empty.
		m_RxMatrices.clear();
		if (matrices == null) return;
		for (RxMatrix4d mat : matrices) {
			m_RxMatrices.add(new CRxMatrix4d(mat));
		}
	}

	public LinkedList<CRxMatrix4d> getCRxMatrices() {
		if (m_RxMatrices == null) {
			m_RxMatrices = new LinkedList<CRxMatrix4d>();
		}
		return m_RxMatrices;
	}
	
	public LinkedList<RxMatrix4d> getRxMatrices() {
		// A fresh list is built on each call, so adding to or removing from it does not change
		// this overlay, but its elements are the same RxMatrix4d objects held by the wrappers.
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		if (m_RxMatrices != null) {
			for (CRxMatrix4d cmat : m_RxMatrices) {
				matrices.add(cmat.getRxMatrix());
			}
		}
		return matrices;
	}

	public int getId() {
		return m_SurfaceOverlay.getSurfaceOverlayID();
	}

	public void setId(int id) 
	{
		m_SurfaceOverlay.setSurfaceOverlayID(id);
		// The children are updated too, so annotations, vertices, matrices and attributes keep
		// pointing at this overlay after its ID changes.
		setIDToSubObjects(id);
	}

	private void setIDToSubObjects(int id) 
	{
		// Annotations and vertices go through the lazy getters; matrices and attributes are
		// null-checked, and null attribute entries are skipped.
		for (Annotation anno : getAnnotations()) {
			anno.setSurfaceOverlayID(id);
		}
		for (AnnotationVertex vertex : getAnnotationVertices()) {
			vertex.setSurfaceOverlayID(id);
		}
		if (m_RxMatrices != null) {
			for (CRxMatrix4d m : m_RxMatrices) {
				m.setSurfaceOverlayId(id);
			}
		}
		if (m_SurfOverlayAttribs != null) {
			for (SurfOverlayAttr attr : m_SurfOverlayAttribs) {
				if (attr != null) {
					attr.setSurfaceOverlayID(id);
				}
			}
		}
	}
	
	public boolean isActive() 
	{
		// status 1: active
		return m_SurfaceOverlay.getStatus() == 1;
	}
	
	public int getOverlayType() {
		return m_SurfaceOverlay.getOverlayType();
	}
	
	public java.awt.Color getColor() {
		// java.awt.Color(int) ignores the top byte and makes the color opaque, so an alpha value
		// stored by setColor through getRGB does not come back here.
		return new java.awt.Color(m_SurfaceOverlay.getColor());
	}

	public void setColor(java.awt.Color color) {
		m_SurfaceOverlay.setColor(color.getRGB());
	}

	public int getImageID() {
		return m_SurfaceOverlay.getImageID();
	}

	public void setImageID(int imageId) 
	{
		m_SurfaceOverlay.setImageID(imageId);
	}

	public boolean isDirty() 
	{
		// Only the record, its matrices and its attributes are checked; annotations and annotation
		// vertices do not affect the result.
		if (m_SurfaceOverlay.isDirty()) return true;
		
		if (m_RxMatrices != null) {
			for (CRxMatrix4d mat : m_RxMatrices) {
				if (mat.isDirty()) return true;
			}
		}
		
		if (m_SurfOverlayAttribs != null) {
			for (SurfOverlayAttr attr : m_SurfOverlayAttribs) {
				if (attr.isDirty()) return true;
			}
		}
		
		return false;		
	}

	public boolean isStoredToDB() {
		// Both the update date and the ID must be non-zero; after clearHistoryInfo sets the date
		// to 0 this returns false even though the ID is kept.
		return m_SurfaceOverlay.getUpdatedDate() != 0 && m_SurfaceOverlay.getSurfaceOverlayID() != 0;
	}

	/**
	 * Any stored value other than 1 counts as visible, including an unset 0; setVisible only ever
	 * writes 1 or 2.
	 */
	public boolean isVisible() {
		// visibility 1: hidden, 2: visible
		return m_SurfaceOverlay.getVisibility() != 1;
	}

	public void setVisible(boolean visible) 
	{
		m_SurfaceOverlay.setVisibility(visible?2:1);
	}
	
	
	@Override
	public boolean isLocked() 
	{
		// The first attribute of type AT_TYPE_LOCKED decides. Only an int value of exactly 1 means
		// locked, and having no list or no such attribute means unlocked.
		if (m_SurfOverlayAttribs == null) {
			return false;
		}
		for (SurfOverlayAttr sa : m_SurfOverlayAttribs) {
			if (sa.getAttribType() == AT_TYPE_LOCKED) {
				return sa.getIntValue() == 1;
			}
		}
		return false;
	}

	@Override
	public void setLocked(boolean locked) 
	{
		// An existing lock attribute is reused, otherwise a new one is built.
		// setSurfaceOverlayAttrib then either copies the values onto the entry matching by type
		// (for a reused one, itself) or appends the new one, creating the list if needed.
		SurfOverlayAttr saToUse = null;
		
		if (m_SurfOverlayAttribs != null) {
			for (SurfOverlayAttr sa : m_SurfOverlayAttribs) {
				if (sa.getAttribType() == AT_TYPE_LOCKED) {
					saToUse = sa;
					break;
				}
			}
		}
		
		if (saToUse == null) {
			saToUse = new SurfOverlayAttr();
			saToUse.setAttribType(AT_TYPE_LOCKED);
		}

		saToUse.setIntValue(locked?1:0);
		setSurfaceOverlayAttrib(saToUse);
	}
	
	public boolean dataPositionSet() 
	{
		// Reads the raw value, so an unset position of 0 gives false here while getDataPosition
		// reports 1 for the same overlay.
		return m_SurfaceOverlay.getDataPosition() > 0;
	}
	
	public void delete() 
	{
		// status 3: deleted
		m_SurfaceOverlay.setStatus(3);
		// The deleted status 3 is also set on every matrix and attribute, but annotations and
		// annotation vertices keep their status.
		if (m_RxMatrices != null) {
			for (CRxMatrix4d mat : m_RxMatrices) {
				mat.getRxMatrix().setStatus(3);
			}
		}
		if (m_SurfOverlayAttribs != null) {
			for (SurfOverlayAttr attr : m_SurfOverlayAttribs) {
				attr.setStatus(3);
			}
		}
	}
	
	public void inactivate() 
	{
		// Status 5 is set on the record only; unlike delete, nothing is passed on to matrices or
		// attributes. isActive returns false afterwards.
		m_SurfaceOverlay.setStatus(5);
	}
	
	public void setSurfaceIdToLinkedAnnotations(int surfaceId) 
	{
		for (Annotation anno : getAnnotations()) {
			// Only annotations and vertices are touched, and each setter is called only when the
			// ID differs. Matrices and attributes are not updated here, unlike in setId.
			if (anno.getSurfaceOverlayID() != surfaceId) {
				anno.setSurfaceOverlayID(surfaceId);
			}
		}
		for (AnnotationVertex vertex : getAnnotationVertices()) {
			if (vertex.getSurfaceOverlayID() != surfaceId) {
				vertex.setSurfaceOverlayID(surfaceId);
			}
		}
	}
	
	public void addLinkedAnnotation(Annotation anno) {
		// The annotation takes this overlay's current ID; setId and setSurfaceOverlay later
		// overwrite it along with the other children.
		m_Annotations.add(anno);
		anno.setSurfaceOverlayID(getId());
	}
	
	public void addLinkedAnnoationVertex(AnnotationVertex vertex) {
		m_AnnotationVertices.add(vertex);
		vertex.setSurfaceOverlayID(getId());
	}

	public void setExportName(String name) {
		m_ExportName = name;
	}

	public String getExportName() {
		return m_ExportName;
	}

	public int getTriangleCount() {
		// The index array length is used only when point vertices are also held; otherwise the
		// export coordinate count is returned, and 0 when neither array is present.
		if (m_AllIndices != null && m_Vertices != null) {
			return m_AllIndices.length;
		}
		if (m_ExportCoords != null) {
			return m_ExportCoords.length;
		}
		return 0;
	}

	public void clearHistoryInfo() {
		m_SurfaceOverlay.setHistoryID(0);
		m_SurfaceOverlay.setUpdatedDate(0);
		m_SurfaceOverlay.setUpdatedTime(0);
	}
	
	public boolean containsBinaryData() 
	{
		// Reports true if any one of the flat vertex, index, normal, texture coordinate, color,
		// texture image or exclusion arrays is set; the point vertices and export coordinates are
		// not looked at.
		if (m_VerticesF != null) {
			return true;
		}
		if (m_AllIndices != null) {
			return true;
		}
		if (m_NormalsF != null) {
			return true;
		}
		if (m_TexCoordsF != null) {
			return true;
		}
		if (m_SurfaceColorsF != null) {
			return true;
		}
		if (m_TextureImage != null) {
			return true;
		}
		if (m_excludedTriangles != null) {
			return true;
		}
		return false;
	}
	
	
	public void setMatrix(Matrix4d matrix, int type) 
	{
		// An identity matrix means the type should have no transform: a stored entry of that type
		// is marked deleted, an unsaved one is removed, and nothing is added when none exists. A
		// non-identity matrix replaces the values of the first non-deleted entry of that type,
		// only when they differ, or is added as a new entry. Entries already marked deleted are
		// skipped, so setting a type whose only entry is deleted adds a second entry beside it.
		boolean isIdentityMatrix = RxMeshTools.isIdentityMatrix(matrix);
		boolean found = false;
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				if (mat.isDeleted()) {
					continue;
				}
				found = true;
				if (isIdentityMatrix) {
					if (mat.isStoredToDB()) {
						mat.delete();
					} else {
						// Removing from the list inside the for-each loop works only because the
						// break right after it leaves the loop before the iterator is used again;
						// without the break the next step would throw
						// ConcurrentModificationException.
						m_RxMatrices.remove(mat);
					}
				} else {
					if (!mat.getMatrix().equals(matrix)) {
						mat.setMatrix(matrix);
					}
				}
				break;
			}
		}
		if (!found) {
			if (!isIdentityMatrix) {
				CRxMatrix4d cmat = new CRxMatrix4d(matrix, type);
				m_RxMatrices.add(cmat);
			}
		}
	}
	
	public Matrix4d getMatrix(int type) {
		// Returns the first non-deleted entry of the type, or null when there is none, which is
		// also what the type-specific getters below return when no transform of their type is set.
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				if (mat.isDeleted()) {
					continue;
				}
				return mat.getMatrix();
			}
		}
		return null;
	}
	
	public Matrix4d getMovementMatrix() {
		return getMatrix(2);
	}
	
	public Matrix4d getCorrectionMatrix() {
		return getMatrix(4);
	}
	
	public Matrix4d getOrientationMatrix() {
		return getMatrix(3);
	}
	
	public Matrix4d getMoveToPostOpOcclusionMatrix() {
		Matrix4d tfx = getMatrix(7);
		return tfx;
	}
	
	public RxMatrix4d getRxMatrix(int type) {
		// Unlike getMatrix, this does not skip deleted entries, so the result may be a matrix
		// already marked deleted.
		for (CRxMatrix4d mat : m_RxMatrices) {
			if (mat.isType(type)) {
				return mat.getRxMatrix();
			}
		}
		return null;
	}

	public int getType() 
	{
		return m_SurfaceOverlay.getOverlayType();
	}

	public int getDataPosition() {
		int dataPos = m_SurfaceOverlay.getDataPosition();
		// an unset position (0) falls back to 1
		if (dataPos == 0) {
			dataPos = 1;
		}
		return dataPos;
	}
	
	public boolean isDeleted() {
		// Status 3 is the value delete writes.
		return m_SurfaceOverlay.getStatus() == 3;
	}
	
	public boolean isSegmentedTooth() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_SEGMENTED_TOOTH) return true;
		return false;
	}

	public boolean isDentalModel() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_DENTAL_MODEL) return true;
		return false;
	}

	public boolean isPostOpDentalModel() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_POSTOP_DENTAL_MODEL) return true;
		return false;
	}

	public boolean isSurgericalSplint() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_SURGICAL_SPLINT) return true;
		return false;
	}

	public boolean isProModelImplant() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_PROMODEL_IMPLANT) return true;
		return false;
	}
	
	public boolean isBoneSegment() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_BONE_SEGMENT) return true;
		return false;
	}

	public boolean isSurgeryObject() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		// Besides the listed types, any overlay not belonging to the root counts, which covers
		// every object made by the copy constructor unless it is marked back with
		// setBelongsToRoot(true).
		if (type == TYPE_PROMODEL_IMPLANT || type == TYPE_SURGICAL_SPLINT || type == TYPE_POSTOP_DENTAL_MODEL
				|| type == TYPE_SOFT_TISSUE_SIMULATION_PROFACE || type == TYPE_SOFT_TISSUE_SIMULATION_GENERATED || !belongsToRoot()) {
			return true;
		}
		return false;
	}
	
	public boolean isSoftTissueSimulation()
	{
		final int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SOFT_TISSUE_SIMULATION_GENERATED || type == TYPE_SOFT_TISSUE_SIMULATION_PROFACE) {
			return true;
		}
		return false;
	}

	public boolean isSurgicalPostOpModel() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		// Same test as isPostOpDentalModel.
		if (type == TYPE_POSTOP_DENTAL_MODEL) return true;
		return false;
	}

	public boolean isProFace() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_PROFACE) return true;
		return false;
	}

	public boolean isRenderingSnapshot() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_RENDERING_SNAPSHOT) return true;
		return false;
	}

	public boolean isSurgiGuide() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_SURGI_GUIDE) return true;
		return false;
	}

	public boolean isImportedCrown() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_IMPORTED_CROWN) return true;
		return false;
	}

	public boolean isSegmentedJaw() 
	{
		final int type = m_SurfaceOverlay.getOverlayType(); 
		if (type == TYPE_LOWER_JAW || type == TYPE_UPPER_JAW) return true;
		return false;
	}

	// Set export control points, diameter and length from the bounding ranges.
	public void setExportCtrlPnts(float[] boundingRanges, double pixelsize)
	{
		// boundingRanges is read as min and max pairs for x, y and z at indices 0 to 5. Both
		// control points sit on the x/y centre; the lower one takes the z maximum and the upper
		// one the z minimum. The points stay in input units, while diameter and length are scaled
		// by pixelsize. For ranges {0,10,0,20,5,45} and pixelsize 0.5: centre (5,10), lower z 45,
		// upper z 5, diameter max(10,20)*0.5=10, length 40*0.5=20.
		double xDim = (boundingRanges[1] - boundingRanges[0]);
		double yDim = (boundingRanges[3] - boundingRanges[2]);
		double zDim = (boundingRanges[5] - boundingRanges[4]);

		m_ExportLowerCtrl = new Point3d(0.5*xDim + boundingRanges[0], 0.5*yDim + boundingRanges[2], (double)(boundingRanges[5]));
		m_ExportUpperCtrl = new Point3d(0.5*xDim + boundingRanges[0], 0.5*yDim + boundingRanges[2],(double)(boundingRanges[4]));
		m_ExportDiam = Math.max(xDim, yDim)*pixelsize;
		m_ExportLength = zDim*pixelsize;
	}

	public Point3d getExportUpperCtrl() {
		return m_ExportUpperCtrl;
	}

	public Point3d getExportLowerCtrl() {
		return m_ExportLowerCtrl;
	}

	public double getExportLength() {
		return m_ExportLength;
	}

	public double getExportDiam() {
		return m_ExportDiam;
	}

	public Point3f[] getExportCoords() {
		return m_ExportCoords;
	}

	public void setExportCoords(Point3f[] coords) {
		m_ExportCoords = coords;
	}

	public void setLength(double len) {
		m_Length = len;
	}

	public double getLength() {
		return m_Length;
	}

	public void setDiameter(double diam) {
		m_Diameter = diam;
	}

	public double getDiameter() {
		return m_Diameter;
	}
	
	public Point3f[] getVerticesAsPoint3f() {
		// Empty arrays count as absent, so the result is null when neither form has data. When
		// points are built from floats, a new array is made on each call and is not stored. The
		// float count is divided by three, so 9 floats give 3 points, and any trailing one or two
		// floats are ignored.
		if (m_Vertices != null && m_Vertices.length > 0) {
			return m_Vertices;
		}
		if (m_VerticesF != null && m_VerticesF.length > 0) {
			Point3f[] vertices3f = new Point3f[m_VerticesF.length / 3];
			for (int i = 0; i < m_VerticesF.length / 3; i++) {
				vertices3f[i] = new Point3f(m_VerticesF[i * 3], m_VerticesF[i * 3 + 1], m_VerticesF[i * 3 + 2]);
			}
			return vertices3f;
		}
		return null;
	}

	public void setVertices(Point3f[] coords) {
		m_Vertices = coords;
	}

	public void setAllIndices(int[] allIndices) {
		m_AllIndices = allIndices;
	}

	public int[] getAllIndices() {
		return m_AllIndices;
	}

	public float[] getVerticesF() {
		return m_VerticesF;
	}

	public void setVerticesF(float[] verticesF) {
		m_VerticesF = verticesF;
	}

	public float[] getNormalsF() {
		return m_NormalsF;
	}

	public void setNormalsF(float[] normalsF) {
		m_NormalsF = normalsF;
	}

	public float[] getTexCoordsF() {
		return m_TexCoordsF;
	}

	public void setTexCoordsF(float[] texCoordsF) {
		m_TexCoordsF = texCoordsF;
	}

	public byte[] getTextureImage() {
		return m_TextureImage;
	}

	public void setTextureImage(byte[] textureImage) {
		m_TextureImage = textureImage;
	}

	public float[] getSurfaceColorsF() {
		return m_SurfaceColorsF;
	}

	public void setSurfaceColorsF(float[] surfaceColorsF) {
		m_SurfaceColorsF = surfaceColorsF;
	}

	public double getTransparency() {
		return m_SurfaceOverlay.getTransparency();
	}

	public void setTransparency(double transparency) {
		m_SurfaceOverlay.setTransparency(transparency);
	}

	public void setExcludedTriangles(boolean[] excludedTriangles) {
		m_excludedTriangles = excludedTriangles;
	}

	public boolean[] getExcludedTriangles() {
		return m_excludedTriangles;
	}

	public void setFittingInitDone(boolean flag) 
	{
		this.m_fittingInitDone = flag;
	}

	public boolean isFittingInitDone() 
	{
		return this.m_fittingInitDone;
	}

	public void setDimensions(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
		this.minx = minx;
		this.maxx = maxx;
		this.miny = miny;
		this.maxy = maxy;
		this.minz = minz;
		this.maxz = maxz;
	}

	public double getMinz() {
		return minz;
	}

	public double getMaxz() {
		return maxz;
	}

	public double getMiny() {
		return miny;
	}

	public double getMaxy() {
		return maxy;
	}

	public double getMinx() {
		return minx;
	}

	public double getMaxx() {
		return maxx;
	}

	public LinkedList<SurfOverlayAttr> getSurfaceOverlayAttribs() {
		if (m_SurfOverlayAttribs == null) {
			m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
		}
		return m_SurfOverlayAttribs;
	}

	public void setSurfaceOverlayAttribs(LinkedList<SurfOverlayAttr> attribs) {
		// The list is taken as given; a null argument lets getSurfaceOverlayAttribs create an
		// empty one again on its next call.
		m_SurfOverlayAttribs = attribs;
	}
	/**
	 * Returns the first non-null entry with the type, or null; later entries of the same type are
	 * never reached.
	 */
	public SurfOverlayAttr getSurfaceOverlayAttrib(int type) {
		if (m_SurfOverlayAttribs == null) {
			return null;
		}
		for (SurfOverlayAttr attr : m_SurfOverlayAttribs) {
			if (attr != null && type == attr.getAttribType()) {
				return attr;
			}
		}
		return null;
	}

	public void removeSurfaceOverlayAttrib(SurfOverlayAttr attrib) {
		// Removal uses the element's equals and requires the list to exist.
		m_SurfOverlayAttribs.remove(attrib);
	}

	public void setSurfaceOverlayAttrib(SurfOverlayAttr attrib) {
		// Attributes are merged by type. When an entry of the same type exists, its int, string
		// and double values are overwritten from the argument, and the argument itself is not
		// stored, so the existing entry keeps its own IDs. Otherwise the argument is appended.
		if (attrib == null) return;
		
		final int type = attrib.getAttribType();
		if (m_SurfOverlayAttribs == null) {
			m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
			// When the list is created here, the attribute is added at once; the loop then finds
			// it as its own match and copies its values onto itself, so it is not added twice.
			m_SurfOverlayAttribs.add(attrib);
		}
		boolean found = false;
		for (SurfOverlayAttr a : m_SurfOverlayAttribs) {
			if (type != a.getAttribType()) {
				continue;
			}
			a.setIntValue(attrib.getIntValue());
			a.setStringValue(attrib.getStringValue());
			a.setDoubleValue(attrib.getDoubleValue());
			found = true;
			break;
		}
		if (!found) {
			m_SurfOverlayAttribs.add(attrib);
		}
	}

	private static Set<Integer> cachedFilePathAttribTypesSet; // Cache for optimization
	
	/**
	 * Built on the first call and the same set is returned afterwards; synchronized so that
	 * concurrent first calls build it only once.
	 */
	public static synchronized Set<Integer> getFilePathAttribTypesSet() {
		if (cachedFilePathAttribTypesSet == null) {
			cachedFilePathAttribTypesSet = Arrays.stream(ATTR_TYPES_WITH_FILE_PATHS).boxed().collect(Collectors.toSet());
		}
		return cachedFilePathAttribTypesSet;
	}
	
	public void updateIDsToFilePaths(final String imageRootPath, final int newPatientID, final int newImageID) {
		// The record's six file paths are rewritten first, then every attribute whose type is in
		// the file path set. Here imageRootPath is compared directly, so it must not be null, and
		// the patient and image IDs are written even when 0, unlike in updateSurfaceOverlayPaths.
		updateSurfaceOverlayPaths(m_SurfaceOverlay, imageRootPath, newPatientID, newImageID);
		
		final Set<Integer> fileAttribTypes = getFilePathAttribTypesSet();
		for (SurfOverlayAttr soa : this.getSurfaceOverlayAttribs()) {
			
			if (!fileAttribTypes.contains(soa.getAttribType())) continue;
			
			// Attributes without a path are left as they are.
			if (soa.getStringValue() == null || soa.getStringValue().isEmpty()) continue;
			
			final String filePath = soa.getStringValue();
			final FileAttributes.RxDBFilePath rxDBFilePath = new FileAttributes.RxDBFilePath(filePath);
			final FileAttributes fileAttributes = FileAttributes.parseFileAttributes(rxDBFilePath.getFilename());
			
			// Paths that already point at the same root, patient and image are skipped, so they
			// are not regenerated.
			if (imageRootPath.equals(rxDBFilePath.getImageDir()) && rxDBFilePath.getPatientID() == newPatientID
					&& fileAttributes.getImageID() == newImageID) {
				continue;
			}

			rxDBFilePath.setImageDir(imageRootPath);
			rxDBFilePath.setPatientID(newPatientID);
			fileAttributes.setImageID(newImageID);

			final String newFilePath = FileAttributes.generateNewFilePath(rxDBFilePath, fileAttributes);
			soa.setStringValue(newFilePath);
		}
	}
	
	public boolean hasTexture() 
	{
		// A texture needs both a non-empty image and non-empty texture coordinates; either one
		// alone gives false.
		return m_TextureImage != null && m_TextureImage.length > 0 && m_TexCoordsF != null && m_TexCoordsF.length > 0;
	}
	
	public static void updateSurfaceOverlayPaths(final SurfaceOverlay so, final String imageRootPath, final int patientID, final int imageID) {
		// The local constants only number the six path fields, so that one loop can read each
		// path, rewrite it and write it back through the matching setter.
		final int TYPE_ORIGINAL_FILE 	 = 0;
		final int TYPE_VERTICES_FILE 	 = 1;
		final int TYPE_INDICES_FILE		 = 2;
		final int TYPE_NORMALS_FILE	 	 = 3;
		final int TYPE_TEXTURE_FILE	 	 = 4;
		final int TYPE_VERTEXCOLORS_FILE = 5;
		final int N_IMAGE_TYPES			 = 6;
		
		for (int type = 0; type < N_IMAGE_TYPES; type++) {
			
			final String filePath;
			switch (type) {
				case TYPE_ORIGINAL_FILE:     filePath = so.getOriginalFile();     break;
				case TYPE_VERTICES_FILE:     filePath = so.getVerticesFile();     break;
				case TYPE_INDICES_FILE:      filePath = so.getIndicesFile();      break;
				case TYPE_NORMALS_FILE:      filePath = so.getNormalsFile();      break;
				case TYPE_TEXTURE_FILE:      filePath = so.getTextureFile();      break;
				case TYPE_VERTEXCOLORS_FILE: filePath = so.getVertexColorsFile(); break;
				default: throw new IllegalStateException("Type: " + type + " not supported");
			}
			
			// Missing or empty paths are left unchanged.
			if (filePath == null || filePath.isEmpty()) {
				continue;
			}
			
			final FileAttributes.RxDBFilePath rxDBFilePath = new FileAttributes.RxDBFilePath(filePath);
			final FileAttributes fileAttributes = FileAttributes.parseFileAttributes(rxDBFilePath.getFilename());
			
			// A null imageRootPath keeps each path's directory, and IDs of 0 or less keep the
			// existing ones. For a path with patient 5 and image 7, a call with (null, 5, 0) is
			// not skipped because 7 differs from 0. The directory and image 7 are kept, the
			// patient is set to 5, and the path is regenerated.
			if ((imageRootPath == null || imageRootPath.equals(rxDBFilePath.getImageDir())) && rxDBFilePath.getPatientID() == patientID
					&& fileAttributes.getImageID() == imageID) {
				continue;
			}

			if (imageRootPath != null) {
				rxDBFilePath.setImageDir(imageRootPath);
			}
			if (patientID > 0) {
				rxDBFilePath.setPatientID(patientID);
			}
			if (imageID > 0) {
				fileAttributes.setImageID(imageID);
			}

			final String newFilePath = FileAttributes.generateNewFilePath(rxDBFilePath, fileAttributes);
			switch (type) {
				case TYPE_ORIGINAL_FILE:     so.setOriginalFile    (newFilePath); break;
				case TYPE_VERTICES_FILE:     so.setVerticesFile    (newFilePath); break;
				case TYPE_INDICES_FILE:      so.setIndicesFile     (newFilePath); break;
				case TYPE_NORMALS_FILE:      so.setNormalsFile     (newFilePath); break;
				case TYPE_TEXTURE_FILE:      so.setTextureFile     (newFilePath); break;
				case TYPE_VERTEXCOLORS_FILE: so.setVertexColorsFile(newFilePath); break;
				default: throw new IllegalStateException("Type: " + type + " not supported");
			}
			
		}
	}
	
	/**
	 * The returned holder takes the mesh arrays and leaves them null on this overlay; pass it to
	 * attachBinaryData to put them back.
	 */
	public SurfaceOverlayDataHolder detachBinaryData() {
		return new SurfaceOverlayDataHolder(this);
	}

	public void attachBinaryData(final SurfaceOverlayDataHolder sodh) {
		// Whatever arrays the overlay holds at this point are overwritten with the holder's,
		// including nulls if the holder was taken from an overlay that had already been detached.
		sodh.setDataTo(this);
	}
	
	/**
	 * Holds the arrays moved out of an overlay; its constructor and setDataTo are private, so it
	 * is only created and applied through detachBinaryData and attachBinaryData.
	 */
	public static class SurfaceOverlayDataHolder {
		
		private final int[] 			m_indices;
		private final float[] 			m_vertices;
		private final float[] 			m_colors;
		private final float[] 			m_normals;
		private final boolean[] 		m_excludedTriangles;
		private final Point3f[] 		m_ExportCoords;
		private final Point3f[] 		m_VerticesP3f;
		private final float[]			m_texCoords;
		private final byte[]			m_TextureImage;
		
		private SurfaceOverlayDataHolder(CSurfaceOverlay surfaceOverlay)
		{
			m_indices = surfaceOverlay.getAllIndices();
			m_vertices = surfaceOverlay.getVerticesF();
			m_colors = surfaceOverlay.getSurfaceColorsF();
			m_normals = surfaceOverlay.getNormalsF();
			m_excludedTriangles = surfaceOverlay.getExcludedTriangles();
			m_ExportCoords = surfaceOverlay.getExportCoords();
			// The field is read directly rather than through getVerticesAsPoint3f, so no points
			// are built from the flat floats; only an array actually held is moved.
			m_VerticesP3f = surfaceOverlay.m_Vertices;
			m_texCoords = surfaceOverlay.getTexCoordsF();
			m_TextureImage = surfaceOverlay.getTextureImage();
			
			// The arrays move into the holder and are cleared here, including the Point3f
			// vertices. setDataTo restores all of them when reattaching.
			surfaceOverlay.setAllIndices(null);
			surfaceOverlay.setVertices(null);
			surfaceOverlay.setVerticesF(null);
			surfaceOverlay.setSurfaceColorsF(null);
			surfaceOverlay.setNormalsF(null);
			surfaceOverlay.setExcludedTriangles(null);
			surfaceOverlay.setExportCoords(null);
			surfaceOverlay.setTexCoordsF(null);
			surfaceOverlay.setTextureImage(null);
		}
		
		private void setDataTo(CSurfaceOverlay surfaceOverlay) {
			surfaceOverlay.setAllIndices(m_indices);
			surfaceOverlay.setVerticesF(m_vertices);
			surfaceOverlay.setSurfaceColorsF(m_colors);
			surfaceOverlay.setNormalsF(m_normals);
			surfaceOverlay.setExcludedTriangles(m_excludedTriangles);
			surfaceOverlay.setExportCoords(m_ExportCoords);
			surfaceOverlay.setVertices(m_VerticesP3f);
			surfaceOverlay.setTexCoordsF(m_texCoords);
			surfaceOverlay.setTextureImage(m_TextureImage);
		}
	}
}
