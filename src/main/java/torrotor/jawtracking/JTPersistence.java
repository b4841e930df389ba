/*
 * Keeps the jaw-tracking data of the current image in step with the ImageController: the upper and
 * lower jaw surface meshes, the two marker-point annotations, the tracking records, the surface
 * measurements, and per-jaw caches of shape calculations and 2D projections. Meshes go in through
 * addJaw and come back through loadJawShape3D, and both store the overlay in the same upper or
 * lower field. Overlay type 1 is the upper jaw and any other value the lower, except in
 * deleteJawSegmentations, which matches types 1 and 2. Measurements link their vertices to both
 * jaw overlays, so the jaws should be added or loaded before measurements are added or loaded.
 * reset only forgets state, while the delete methods also remove stored overlays and annotations
 * through the controller.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import torrotor.implant.STLImplant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.NormalGeneratorT;
import sellemex.tools.RxMeshTools;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.SurfaceOverlay;

public class JTPersistence
{
	
	/**
	 * Every stored overlay, annotation, binary file and record is read and written through this
	 * controller.
	 */
	ImageController					m_ImageController;
	/**
	 * Upper jaw mesh overlay, set by addJaw or loadJawShape3D; it is null before that and after
	 * reset or the delete methods. m_LowerJawOverlay is its lower counterpart.
	 */
	CSurfaceOverlay					m_UpperJawOverlay;
	CSurfaceOverlay					m_LowerJawOverlay;
	/**
	 * While null, the next addMarkerPoints adds a new annotation instead of updating this one.
	 */
	CAnnotation						m_UpperMarkersAnnotation;
	CAnnotation						m_LowerMarkersAnnotation;
	/**
	 * Null until loadRecords runs, and addRecord and addRecords use it without a null check.
	 */
	private ArrayList<Record>			m_Records;
	/**
	 * Annotations of the measurements, filled alongside m_Measurements; the measurement delete
	 * methods return false while it is null.
	 */
	private ArrayList<CAnnotation>		m_SurfaceAnnotations;
	private ArrayList<SurfaceMeasurement>	m_Measurements = new ArrayList<SurfaceMeasurement>();
	/**
	 * Each jaw's cache is replaced by a fresh instance whenever addJaw replaces that jaw's mesh,
	 * so cached results are not reused for a different mesh.
	 */
	private Shape3DCalculationCache		m_UpperShape3DCalcCache = new Shape3DCalculationCache();
	private Shape3DCalculationCache		m_LowerShape3DCalcCache = new Shape3DCalculationCache();
	/**
	 * Two-level cache: module key, then projection key, then the STLImplant2D.
	 */
	protected HashMap<String, HashMap<String, STLImplant2D>> m_UpperJaw2DCache = new HashMap<String, HashMap<String, STLImplant2D>>();
	protected HashMap<String, HashMap<String, STLImplant2D>> m_LowerJaw2DCache = new HashMap<String, HashMap<String, STLImplant2D>>();
	
	
	
	public JTPersistence(ImageController imageController)
	{
		this.m_ImageController = imageController;
	}
	
	
	
	/**
	 * Returns the object to its newly constructed state without deleting anything through the
	 * controller.
	 */
	public void reset()
	{
		this.m_UpperJawOverlay = null;
		this.m_LowerJawOverlay = null;
		this.m_UpperMarkersAnnotation = null;
		this.m_LowerMarkersAnnotation = null;
		this.m_Records = null;
		this.m_SurfaceAnnotations = null;
		// The measurement list and the caches are recreated rather than nulled, so their getters
		// and hasMeasurements keep working after a reset.
		this.m_Measurements = new ArrayList<SurfaceMeasurement>();
		this.m_UpperShape3DCalcCache = new Shape3DCalculationCache();
		this.m_LowerShape3DCalcCache = new Shape3DCalculationCache();
		this.emptyAllProjectionCache();
	}
	
	
	
	/**
	 * Stores a mesh as the upper jaw overlay when overlayType is 1, and as the lower jaw overlay
	 * otherwise, replacing any overlay already held for that jaw.
	 */
	public void addJaw(Point3f[] vertices, int[] indices, Color color, int overlayType)
	{
		try
		{
			// Return if indices and vertices were not returned from calculations.
			if (vertices == null || indices == null)
				return;
			float[] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);
			// Only the value 1 selects the upper branch, so an overlayType of 2 or any other
			// number goes to the lower jaw.
			boolean upper = overlayType == 1;
			
			SurfaceOverlay overlay = new SurfaceOverlay();
			overlay.setOverlayType(overlayType);
			overlay.setVisibility(2);
			overlay.setOverlayText(upper ? "Upper jaw" : "Lower jaw");
			overlay.setColor(color.getRGB());
			
			if (upper)
			{
				// The previous overlay is deleted first, so the controller keeps one mesh overlay
				// per jaw from this class.
				if (this.m_UpperJawOverlay != null)
					this.m_ImageController.deleteSurfaceOverlay(this.m_UpperJawOverlay.getId());
				// Wrap the overlay in a CSurfaceOverlay which holds the mesh data
				CSurfaceOverlay cstlOverlay = new CSurfaceOverlay(overlay);
				cstlOverlay.setId(OverlayPlanModel.getNewId());
				cstlOverlay.setVerticesF(verticesf);
				cstlOverlay.setAllIndices(indices);
				// The instance returned by the controller replaces the local one, and the Point3f
				// vertices are set on that returned instance.
				cstlOverlay = this.m_ImageController.saveSurfaceOverlayBytes(cstlOverlay);
				cstlOverlay.setVertices(vertices);
				// The field keeps whatever addSurfaceOverlay returns, not the object built here.
				this.m_UpperJawOverlay = this.m_ImageController.addSurfaceOverlay(cstlOverlay);
				this.m_UpperShape3DCalcCache = new Shape3DCalculationCache();
			}
			else
			{
				if (this.m_LowerJawOverlay != null)
					this.m_ImageController.deleteSurfaceOverlay(this.m_LowerJawOverlay.getId());
				// Wrap the overlay in a CSurfaceOverlay which holds the mesh data
				CSurfaceOverlay cstlOverlay = new CSurfaceOverlay(overlay);
				cstlOverlay.setId(OverlayPlanModel.getNewId());
				cstlOverlay.setVerticesF(verticesf);
				cstlOverlay.setAllIndices(indices);
				cstlOverlay = this.m_ImageController.saveSurfaceOverlayBytes(cstlOverlay);
				cstlOverlay.setVertices(vertices);
				this.m_LowerJawOverlay =this.m_ImageController.addSurfaceOverlay(cstlOverlay);
				this.m_LowerShape3DCalcCache = new Shape3DCalculationCache();
			}
		}
		catch (Exception ex)
		{
			// Failures are only logged and the caller gets no signal.
			RxLogWriter.LOG.error(ex);
		}
	}
	
	/**
	 * Builds one annotation per jaw from the given points. On the first call each one is added;
	 * after that, an update is sent only when isEqual reports a change.
	 */
	public void addMarkerPoints(ArrayList<Point3d> upperMarkerPoints, ArrayList<Point3d> lowerMarkerPoints, Color upperColor,
			Color lowerColor, boolean areMarkersVisible)
	{
		try
		{
			// Generate upper markers annotation and add to view
			LinkedList<AnnotationVertex> verticesUpper = new LinkedList<AnnotationVertex>();
			for (Point3d p : upperMarkerPoints)
			{
				AnnotationVertex vertex = new AnnotationVertex();
				vertex.setDx(p.getX());
				vertex.setDy(p.getY());
				vertex.setDz(p.getZ());
				verticesUpper.add(vertex);
			}
			Annotation annoUpper = new Annotation();
			// Type 59 marks the upper markers and 60 the lower ones; loadMarkerPoints uses the
			// same values to choose the field it fills.
			annoUpper.setAnnotationType(59);
			annoUpper.setAnnotationColor(upperColor.getRGB());
			// A visible marker set gets visibility 2 and a hidden one gets 1.
			if (areMarkersVisible)
				annoUpper.setVisibility(2);
			else
				annoUpper.setVisibility(1);
			annoUpper.setAnnotationText("Upper markers");
			CAnnotation newUpperMarkersAnnotation = new CAnnotation(annoUpper, verticesUpper);
			if (this.m_UpperMarkersAnnotation == null)
			{
				this.m_ImageController.addAnnotation(newUpperMarkersAnnotation);
				this.m_UpperMarkersAnnotation = newUpperMarkersAnnotation;
			}
			else if (!this.m_UpperMarkersAnnotation.isEqual(newUpperMarkersAnnotation))
			{
				int annoNum = this.m_UpperMarkersAnnotation.getAnnotationNumber();
				newUpperMarkersAnnotation.setAnnotationNumber(annoNum);
				// The replacement keeps the old annotation's number and visibility, so
				// areMarkersVisible only takes effect when an annotation is first added.
				newUpperMarkersAnnotation.setVisible(this.m_UpperMarkersAnnotation.isVisible());
				this.m_ImageController.updateAnnotation(newUpperMarkersAnnotation, annoNum);
				this.m_UpperMarkersAnnotation = newUpperMarkersAnnotation;
			}
			// Generate lower markers annotation and add to view
			LinkedList<AnnotationVertex> verticesLower = new LinkedList<AnnotationVertex>();
			for (Point3d p : lowerMarkerPoints)
			{
				AnnotationVertex vertex = new AnnotationVertex();
				vertex.setDx(p.getX());
				vertex.setDy(p.getY());
				vertex.setDz(p.getZ());
				verticesLower.add(vertex);
			}
			Annotation annoLower = new Annotation();
			annoLower.setAnnotationType(60);
			annoLower.setAnnotationColor(lowerColor.getRGB());
			if (areMarkersVisible)
				annoLower.setVisibility(2);
			else
				annoLower.setVisibility(1);
			annoLower.setAnnotationText("Lower markers");
			CAnnotation newLowerMarkersAnnotation = new CAnnotation(annoLower, verticesLower);
			if (this.m_LowerMarkersAnnotation == null)
			{
				this.m_ImageController.addAnnotation(newLowerMarkersAnnotation);
				this.m_LowerMarkersAnnotation = newLowerMarkersAnnotation;
			}
			else if (!this.m_LowerMarkersAnnotation.isEqual(newLowerMarkersAnnotation))
			{
				int annoNum = this.m_LowerMarkersAnnotation.getAnnotationNumber();
				newLowerMarkersAnnotation.setAnnotationNumber(annoNum);
				newLowerMarkersAnnotation.setVisible(this.m_LowerMarkersAnnotation.isVisible());
				this.m_ImageController.updateAnnotation(newLowerMarkersAnnotation, annoNum);
				this.m_LowerMarkersAnnotation = newLowerMarkersAnnotation;
			}
		}
		catch (Exception ex)
		{
			// A null point list throws here and is logged; if the lower list fails, the upper
			// annotation has already been updated.
			RxLogWriter.LOG.error(ex);
		}
	}
	
	/**
	 * Returns null when no image is loaded or reading fails, an empty list when no annotation of
	 * the type exists, and otherwise the points of the first annotation of that type only.
	 */
	public ArrayList<Point3d> loadMarkerPoints(int annotationType)
	{
		if (!this.m_ImageController.imageAvailable())
			return null;
		
		LinkedList<CAnnotation> cannotations = this.m_ImageController.getCAnnotations();
		ArrayList<Point3d> markers = new ArrayList<Point3d>();
		
		try
		{
			CAnnotation markersAnnotation = null;
			for (CAnnotation canno : cannotations)
			{
				if (canno.getType() != annotationType)
					continue;
				LinkedList<AnnotationVertex> vertices = canno.getVertices();
				for (AnnotationVertex vertex : vertices)
				{
					Point3d p = new Point3d(vertex.getDx(), vertex.getDy(), vertex.getDz());
					markers.add(p);
				}
				markersAnnotation = canno;
				break;
			}
			// The field is set even to null, so a missing annotation clears the remembered one.
			// Types other than 59 and 60 leave both fields unchanged.
			if (annotationType == 59)
				this.m_UpperMarkersAnnotation = markersAnnotation;
			else if (annotationType == 60)
				this.m_LowerMarkersAnnotation = markersAnnotation;
			return markers;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info(
					"JawTrackingUI:setCImage() - Failed to load markers " + " - " + e.getMessage(), true);
			return null;
		}
		
	}
	
	/**
	 * Builds a Shape3D for the jaw from the overlay's stored vertex and index files, or, when
	 * either file is missing, from the overlay's original mesh file. Returns null when there is no
	 * image, no matching overlay, no usable data, or when an error occurs.
	 */
	public Shape3D loadJawShape3D(int overlayType)
	{
		try
		{
			if (!this.m_ImageController.imageAvailable())
				return null;
			
			LinkedList<CSurfaceOverlay> overlays = this.m_ImageController.getCSurfaceOverlays();
			
			CSurfaceOverlay overlay = null;
			for (CSurfaceOverlay ol : overlays)
			{
				if (ol.getOverlayType() == overlayType)
				{
					overlay = ol;
					break;
				}
			}
			
			// The field is assigned before the null check, so a jaw without an overlay clears any
			// previously remembered one.
			if (overlayType == 1)
				this.m_UpperJawOverlay = overlay;
			else
				this.m_LowerJawOverlay = overlay;
			
			if (overlay == null)
				return null;
			
			// A viewer must not change the ids already in use. Otherwise an overlay which is not yet stored to the
			// database gets a new id here.
			boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
			if (!isViewer && !overlay.isStoredToDB())
				overlay.setId(OverlayPlanModel.getNewId());
			
			String vpath = overlay.getSurfaceOverlay().getVerticesFile();
			String ipath = overlay.getSurfaceOverlay().getIndicesFile();
			String origpath = overlay.getSurfaceOverlay().getOriginalFile();
			
			byte[] verticesByteArray = this.m_ImageController.getBinaryFileBytes(vpath);
			byte[] indicesByteArray = this.m_ImageController.getBinaryFileBytes(ipath);
			if (verticesByteArray == null)
				RxLogWriter.LOG.debug("vertices is null!");
			if (indicesByteArray == null)
				RxLogWriter.LOG.debug("indices is null!");
			
			// Check whether the indices and vertices are set in the overlay
			if (verticesByteArray == null || indicesByteArray == null)
			{
				// There are no vertices and no indices saved for this overlay, so we extract the information from the
				// original file and build a Shape3D from the loaded original object
				if (origpath != null)
				{
					byte[] stlBytes = this.m_ImageController.getBinaryFileBytes(origpath);
					
					// The original bytes are parsed as an STL mesh, using the overlay's color.
					STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, overlay.getColor());
					
					// Now we will export the vertices and indices from the loaded original mesh into the corresponding byte
					// arrays
					GeometryInfo gi = stlo.getGeometryInfo();
					try
					{
						Point3f[] vertices = gi.getCoordinates();
						int[] indices = gi.getCoordinateIndices();
						float[] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);
						
						// Each part is set only when it was produced, so a partial result leaves
						// the other parts of the overlay unchanged.
						if (verticesf != null)
							overlay.setVerticesF(verticesf);
						if (vertices != null)
							overlay.setVertices(vertices);
						if (indices != null)
							overlay.setAllIndices(indices);
						
						// Only a non-viewer writes the extracted arrays back, so a viewer rebuilds
						// them from the original file on every load.
						if (!isViewer)
						{
							overlay = this.m_ImageController.saveSurfaceOverlayBytes(overlay);
						}
						
					}
					catch (Exception ee)
					{
						RxLogWriter.LOG.error("Failed to store indices and vertices!");
						RxLogWriter.LOG.catching(ee);
					}
					
					// This path uses the plain geometry array, without the normal generation and
					// stripifying of the main path below.
					GeometryArray ga = gi.getGeometryArray();
					
					Shape3D shape = new Shape3D(ga);
					shape.setCapability(0);
					shape.setCapability(1);
					shape.setCapability(15);
					// The shape is named after the overlay id, which may have been renewed above.
					shape.setName(String.valueOf(overlay.getId()));
					return shape;
				}
				// Without saved arrays and without an original file there is nothing to build
				// from.
				return null;
			}
			
			// Now transform the byte arrays into float arrays
			// The same has to be done with the indices array
			float[] verticesf = RxMeshTools.convertByteToFloatArray(verticesByteArray);
			// Every three floats form one point: 9 floats give 3 points, and with 10 floats the
			// last one is dropped by the integer division.
			Point3f[] vertices = new Point3f[verticesf.length / 3];
			int fIndex = 0;
			for (int i = 0; i < vertices.length; i++)
			{
				vertices[i] = new Point3f();
				vertices[i].x = verticesf[fIndex];
				vertices[i].y = verticesf[fIndex + 1];
				vertices[i].z = verticesf[fIndex + 2];
				fIndex += 3;
			}
			int[] indices = RxMeshTools.convertByteToIntArray(indicesByteArray);
			
			// now generate the scene graph
			GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			gi.setCoordinates(vertices);
			gi.setCoordinateIndices(indices);
			overlay.setVertices(vertices);
			overlay.setAllIndices(indices);
			
			// Normals are computed on the triangle list before it is turned into strips.
			NormalGeneratorT ng = new NormalGeneratorT();
			ng.generateNormals(gi);
			
			Stripifier st = new Stripifier();
			st.stripify(gi);
			
			// The indexed array keeps the shared vertices referenced by index instead of copying
			// them per triangle.
			GeometryArray ga = gi.getIndexedGeometryArray();
			
			Shape3D shape = new Shape3D();
			shape.setCapability(0);
			shape.setCapability(1);
			shape.setCapability(15);
			shape.setName(String.valueOf(overlay.getId()));
			shape.setGeometry(ga);
			return shape;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.info(
					"JawTrackingUI:setCImage() - Failed to load indices/vertices " + " - " + e.getMessage(), true);
			// Any failure while loading ends with null and a log entry, and the overlay field may
			// already have been set above.
			return null;
		}
	}
	
	public void loadRecords()
	{
		// Replaces the local list with the controller's records, and this must run before records
		// are added.
		m_Records = m_ImageController.getJawTrackingRecords();
	}
	
	public ArrayList<Record> getRecords()
	{
		return m_Records;
	}
	
	/**
	 * Requires loadRecords to have run; the controller is asked to update its records after each
	 * addition.
	 */
	public void addRecord(Record rec)
	{
		m_Records.add(rec);
		m_ImageController.updateJawTrackingRecords();
	}
	
	/**
	 * Null or empty input returns without notifying the controller.
	 */
	public void addRecords(ArrayList<Record> recs)
	{
		if (recs != null && !recs.isEmpty())
		{
			m_Records.addAll(recs);
			m_ImageController.updateJawTrackingRecords();
		}
	}
	
	/**
	 * Gives every record the same matrix argument; the controller is notified even when no records
	 * are loaded.
	 */
	public void setCalibrationMatrixToRecords(Matrix4d m)
	{
		if (m_Records != null)
		{
			for (Record r : m_Records)
			{
				r.setCalibrationMatrix(m);
			}
		}
		m_ImageController.updateJawTrackingRecords();
	}
	
	/**
	 * Deletes the given records
	 * 
	 * @param records
	 *            the records which should be removed
	 * @return true, if at least one record was removed, or false, if the record was not found or it is NULL
	 */
	public boolean deleteRecords(Vector<Record> records)
	{
		// Changes only the in-memory list. Each given record removes at most one equal entry, so a
		// record held twice stays once.
		if (m_Records == null || records == null)
			return false;
		
		boolean found = false;
		for (Record rec : records)
		{
			if (m_Records.contains(rec))
			{
				m_Records.remove(rec);
				found = true;
			}
		}
		
		return found;
	}
	
	
	
	/**
	 * Types 61, 62 and 63 choose a point, length or angle prefix; any other type leaves the prefix
	 * empty, so the name is just the number.
	 */
	public String generateMeasurementName(int measType)
	{
		String name = ""; //$NON-NLS-1$
		String preFix = ""; //$NON-NLS-1$
		int index = 1;
		
		if (measType == 61)
			preFix = ResImg3D.L_POINT_PREFIX + " "; //$NON-NLS-1$
		else if (measType == 62)
			preFix = ResImg3D.L_LENGTH_PREFIX + " "; //$NON-NLS-1$
		else if (measType == 63)
			preFix = ResImg3D.L_ANGLE_PREFIX + " "; //$NON-NLS-1$
			
		if (this.m_Measurements != null)
			index = this.searchNextUnusedMeasurementIndex(measType, preFix);
		
		name = preFix + index;
		
		return name;
	}
	
	
	
	/**
	 * Searches an index of a measurement name which is not used yet. The pre fix is a name and the index will be the
	 * numeric end at the end of the name.
	 * 
	 * @param measurementType
	 *            the type of the measurement which should be searched for an index
	 * @param preFix
	 *            the name before the index
	 * @return an index for a new measurement which is not used yet
	 */
	private int searchNextUnusedMeasurementIndex(int measurementType, String preFix)
	{
		// The scan restarts from the first measurement after each hit. For example, with names P1
		// and P2 present, it tries P1, then P2, then P3, and returns 3. Only the full annotation
		// text is compared.
		int index = 1;
		boolean newIndexFound = false;
		
		do
		{
			boolean alreadyExists = false;
			String name = preFix + index;
			for (SurfaceMeasurement meas : this.m_Measurements)
			{
				if (meas.getCAnnotation().getText().equals(name))
				{
					alreadyExists = true;
					index++;
					break;
				}
			}
			if (!alreadyExists)
				newIndexFound = true;
		}
		while (!newIndexFound);
		
		return index;
	}
	
	/**
	 * Deletes all measurements which IDs are given as parameter
	 * 
	 * @param ids
	 *            A vector of integers holding the IDs of the measurements which shall be deleted
	 * @return true, if at least one measurement was removed
	 */
	public boolean deleteMeasurements(Vector<Integer> ids)
	{
		// The loop runs over a copy, because removing from m_Measurements while iterating it would
		// fail. Matched annotations are marked deleted but stay in m_SurfaceAnnotations.
		if (this.m_SurfaceAnnotations == null)
			return false;
		
		boolean found = false;
		
		ArrayList<SurfaceMeasurement> measurements = new ArrayList<SurfaceMeasurement>(this.m_Measurements);
		
		for (Integer ID : ids)
			for (SurfaceMeasurement meas : measurements)
			{
				if (meas.getCAnnotation().getAnnotationNumber() == ID)
				{
					meas.getCAnnotation().setDeleted();
					this.m_Measurements.remove(meas);
					found = true;
				}
			}
		
		return found;
	}
	
	/**
	 * Returns true only when there was at least one measurement, and it empties both lists.
	 */
	public boolean deleteAllMeasurements()
	{
		if (this.m_SurfaceAnnotations == null || this.m_Measurements == null)
			return false;
		
		boolean found = false;
		
		for (SurfaceMeasurement meas : this.m_Measurements)
		{
			meas.getCAnnotation().setDeleted();
			found = true;
		}
		
		this.m_Measurements.clear();
		this.m_SurfaceAnnotations.clear();
		
		return found;
	}
	
	/**
	 * Adds a new measurement and links its vertices to the jaw overlays
	 * 
	 * @param meas
	 *            the measurement
	 */
	public void addMeasurement(SurfaceMeasurement meas)
	{
		// Requires both jaw overlays to be set whenever the measurement has vertices on that jaw.
		// The annotation is registered with the controller before its vertices are linked to the
		// overlays.
		if (this.m_Measurements == null)
			this.m_Measurements = new ArrayList<SurfaceMeasurement>();
		if (this.m_SurfaceAnnotations == null)
			this.m_SurfaceAnnotations = new ArrayList<CAnnotation>();
		this.m_ImageController.addAnnotation(meas.getCAnnotation());
		for (AnnotationVertex vertex : meas.getUpperJawVertices())
			this.m_UpperJawOverlay.addLinkedAnnoationVertex(vertex);
		for (AnnotationVertex vertex : meas.getLowerJawVertices())
			this.m_LowerJawOverlay.addLinkedAnnoationVertex(vertex);
		this.m_SurfaceAnnotations.add(meas.getCAnnotation());
		this.m_Measurements.add(meas);
	}
	
	public ArrayList<SurfaceMeasurement> getMeasurements()
	{
		return this.m_Measurements;
	}

	public boolean hasMeasurements()
	{
		if (this.m_Measurements.isEmpty())
			return false;
		else
			return true;
	}
	
	/**
	 * Rebuilds both lists from the controller's annotations, keeping only surface measurements
	 * with status 1. It returns an empty list when either jaw is missing, and null on failure,
	 * leaving any entries read so far in the fields.
	 */
	public ArrayList<SurfaceMeasurement> loadMeasurements()
	{
		this.m_Measurements = new ArrayList<SurfaceMeasurement>();
		this.m_SurfaceAnnotations = new ArrayList<CAnnotation>();
		
		if (this.m_UpperJawOverlay == null || this.m_LowerJawOverlay == null)
			return this.m_Measurements;
		
		LinkedList<CAnnotation> cannotations = this.m_ImageController.getCAnnotations();
		int upperId = this.m_UpperJawOverlay.getId();
		int lowerId = this.m_LowerJawOverlay.getId();
		
		try
		{
			for (CAnnotation canno : cannotations)
			{
				if (canno.isSurfaceMeasurement() && canno.getStatus() == 1)
				{
					this.m_SurfaceAnnotations.add(canno);
					// The jaw overlay ids let the measurement relate its annotation to the two
					// meshes.
					this.m_Measurements.add(new SurfaceMeasurement(canno, upperId, lowerId));
				}
			}
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.error(ex);
			RxLogWriter.LOG.info(
					"JTPersistance() - Failed to load surface annotations " + " - " + ex.getMessage(), true);
			return null;
		}
		
		return this.m_Measurements;
	}
	
	/**
	 * Removes the jaw overlays and marker annotations through the controller and marks the
	 * measurement annotations deleted, then forgets them; m_Measurements itself is kept.
	 */
	public void deleteSegmentationResults()
	{
		if (this.m_UpperJawOverlay != null)
			this.m_ImageController.deleteSurfaceOverlay(this.m_UpperJawOverlay.getId());
		if (this.m_LowerJawOverlay != null)
			this.m_ImageController.deleteSurfaceOverlay(this.m_LowerJawOverlay.getId());
		if (this.m_UpperMarkersAnnotation != null)
			this.m_ImageController.deleteAnnotation(this.m_UpperMarkersAnnotation);
		if (this.m_LowerMarkersAnnotation != null)
			this.m_ImageController.deleteAnnotation(this.m_LowerMarkersAnnotation);
		if (this.m_SurfaceAnnotations != null)
			for (CAnnotation anno : this.m_SurfaceAnnotations)
				anno.setDeleted();
		
		this.m_UpperMarkersAnnotation = null;
		this.m_LowerMarkersAnnotation = null;
		
		this.m_UpperJawOverlay = null;
		this.m_LowerJawOverlay = null;
		
		this.m_SurfaceAnnotations = null;
	}
	
	/**
	 * Deletes overlays of types 1 and 2 from the controller's full list, not only the two this
	 * object remembers.
	 */
	public void deleteJawSegmentations()
	{
		for (CSurfaceOverlay overlay : this.m_ImageController.getCSurfaceOverlays())
		{
			if (overlay.getOverlayType() == 1 || overlay.getOverlayType() == 2)
				this.m_ImageController.deleteSurfaceOverlay(overlay.getId());
		}
		this.m_UpperJawOverlay = null;
		this.m_LowerJawOverlay = null;
	}
	
	public CSurfaceOverlay getUpperJawOverlay()
	{
		return this.m_UpperJawOverlay;
	}
	
	public CSurfaceOverlay getLowerJawOverlay()
	{
		return this.m_LowerJawOverlay;
	}
	
	public Shape3DCalculationCache getUpperShape3DCalcCache()
	{
		return this.m_UpperShape3DCalcCache;
	}
	
	public Shape3DCalculationCache getLowerShape3DCalcCache()
	{
		return this.m_LowerShape3DCalcCache;
	}
	
	public void setUpperShape3DCalcCache(Shape3DCalculationCache cache)
	{
		this.m_UpperShape3DCalcCache = cache;
	}
	
	public void setLowerShape3DCalcCache(Shape3DCalculationCache cache)
	{
		this.m_LowerShape3DCalcCache = cache;
	}
	
	public CAnnotation getUpperMarkersAnnotation()
	{
		return this.m_UpperMarkersAnnotation;
	}
	
	public CAnnotation getLowerMarkersAnnotation()
	{
		return this.m_LowerMarkersAnnotation;
	}
	
	/**
	 * Both jaws have to be present; having one alone counts as not segmented.
	 */
	public boolean hasSegmentedJaws()
	{
		if ( this.m_UpperJawOverlay == null || this.m_LowerJawOverlay == null)
			return false;
		else
			return true;
	}
	
	/**
	 * The inner map for a module is created on first use, and a repeated key replaces the earlier
	 * projection.
	 */
	protected void addUpperProjection(String moduleKey, String key,
			STLImplant2D imp2D)
	{
		if (!this.m_UpperJaw2DCache.containsKey(moduleKey))
		{
			HashMap<String, STLImplant2D> cache = new HashMap<String, STLImplant2D>();
			cache.put(key, imp2D);
			this.m_UpperJaw2DCache.put(moduleKey, cache);
		}
		else
			this.m_UpperJaw2DCache.get(moduleKey).put(key, imp2D);
	}
	
	/**
	 * Returns null when either the module or the key is unknown.
	 */
	protected STLImplant2D getUpperProjection(String moduleKey, String key)
	{
		if (this.m_UpperJaw2DCache.containsKey(moduleKey))
		{
			return this.m_UpperJaw2DCache.get(moduleKey).get(key);
		}
		return null;
	}

	/**
	 * Updates the 2D cache of upper jaw with the new color.
	 */
	protected void updateUpper2DCache()
	{
		// Does nothing until an upper overlay is set. Otherwise it recolors every cached
		// projection in every module with the overlay's current color.
		if (this.m_UpperJawOverlay == null)
			return;

		Color color = this.m_UpperJawOverlay.getColor();
		for (HashMap<String, STLImplant2D> cache : this.m_UpperJaw2DCache
				.values())
		{
			for (STLImplant2D overlay : cache.values())
			{
				overlay.setColor(color);
			}
		}
	}
	
	/**
	 * Same structure as addUpperProjection, but for the lower jaw cache.
	 */
	protected void addLowerProjection(String moduleKey, String key,
			STLImplant2D imp2D)
	{
		if (!this.m_LowerJaw2DCache.containsKey(moduleKey))
		{
			HashMap<String, STLImplant2D> cache = new HashMap<String, STLImplant2D>();
			cache.put(key, imp2D);
			this.m_LowerJaw2DCache.put(moduleKey, cache);
		}
		else
			this.m_LowerJaw2DCache.get(moduleKey).put(key, imp2D);
	}


	
	/**
	 * Returns null when either the module or the key is unknown.
	 */
	protected STLImplant2D getLowerProjection(String moduleKey, String key)
	{
		if (this.m_LowerJaw2DCache.containsKey(moduleKey))
		{
			return this.m_LowerJaw2DCache.get(moduleKey).get(key);
		}
		return null;
	}

	/**
	 * Updates the 2D cache of lower jaw with the new color.
	 */
	protected void updateLower2DCache()
	{
		// Does nothing until a lower overlay is set, and otherwise recolors every cached lower
		// projection.
		if (this.m_LowerJawOverlay == null)
			return;

		Color color = this.m_LowerJawOverlay.getColor();
		for (HashMap<String, STLImplant2D> cache : this.m_LowerJaw2DCache
				.values())
		{
			for (STLImplant2D overlay : cache.values())
			{
				overlay.setColor(color);
			}
		}
	}
	
	/**
	 * Clears both outer maps, and reset calls this so that no cached projections remain from
	 * earlier meshes.
	 */
	public void emptyAllProjectionCache()
	{
		this.m_UpperJaw2DCache.clear();
		this.m_LowerJaw2DCache.clear();
	}
	
}
