/*
 * Holds a triangle surface mesh and turns it into a Java 3D IndexedTriangleArray whose float
 * buffers are shared by reference, together with the Appearance used to draw it. Data comes in
 * either from a CSurfaceOverlay through init(), or from raw arrays that the deprecated
 * constructors pass through SurfaceGeometryGenerator; both paths end in createGeometry, which
 * fills the float buffers and points the geometry array at them. Cuts mark triangles in the
 * overlay's excluded-triangle array, and cutData rebuilds the visible m_Indices and
 * m_NormalIndices from m_AllIndices; precision cuts first split triangles and append new vertices.
 * The ROI, fitting group, color map and texture flags decide either the vertex colors
 * (updateSurfaceColors) or a painted copy of the texture (updateTextureColors), and the mutating
 * methods call both after changing state. Modifications are kept in a list mirrored by annotations
 * on the owner image, and undoBase marks how many of them were loaded rather than added.
 */
package sellemex.types;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.TextureImageTools;
import sellemex.types_3d.SurfaceCut3d;
import sellemex.types_3d.SurfaceManipulation3d;
import sellemex.types_3d.SurfaceModification3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.SurfaceParams;

/**
 * Holds surface data: the mesh, normals, color, and texture data from which a GeometryArray 
 * can be generated, as well as a reference to the overlay and surface parameters, and
 * contains attributes that affect its rendering. 
 * 
 * <p>The data in the SurfaceModel is not necessarily the same as the fields in
 * the CSurfaceOverlay or CImage it was loaded from.</p> 
 * 
 * @see CSurfaceOverlay
 * */

public class SurfaceModel implements Serializable
{
	private static final long serialVersionUID = 1L;
		
	/** The surface type. */
	public enum SurfaceType {PROFACE, IMPORT_MODEL, RENDERING_SNAPSHOT};

	/** 
	 * Holds the sizes of the mesh related arrays as they were when the model was loaded.
	 * */
	private class MeshSizeParameters
	{
		
		/**
		 * All sizes start at zero; storeInitialMeshSizes fills them, and removeAllCutOperations
		 * truncates an array only when its stored size is above zero, so a zero leaves that array
		 * as it is.
		 */
		int meshSz=0;
		int allIndicesSz=0;
		int indicesSz=0;
		int allNormalIndicesSz=0;
		int normalIndicesSz=0;
		int normalsSz=0;
		int texCoordsSz=0;
		int disTrianglesSz=0;
		int roiSz=0;		
		int modifMeshSz=0;
		int modifNormalsSz=0;
		int origColorsSz=0;
	}
	
	/** Image Orientation as a 4x4 (homogenous) matrix. */
	private Matrix4d m_Orientation = null;
	/** The matrix used to reset the surface to its initial position. */
	private Matrix4d m_ResetOffset = null;
	/** The center of this surface. */
	private Vector3d m_Center = null;

	/** Position, rotation and color parameters of this surface. */
	private SurfaceParams 			 m_SurfaceParams;
	/** The overlay related to this surface. */
	private Overlay m_Overlay;
	/**
	 * If set, the surface overlay this model was created from; takes precedence over the owner image's overlay.
	 */
	private CSurfaceOverlay m_SurgeryCSurfaceOverlay;
	/** The surface type.*/
	private SurfaceType m_Type;
	/** The name of this surface. */
	private String m_Name;
	/**
	 * Only the raw-data init path assigns this, so models built from an overlay or an image keep
	 * the empty string.
	 */
	private String m_SerialNumber = "";
	/**
	 * Changed only through setComment; nothing in this class reads it.
	 */
	private String m_Comment = "";
	/** Whether this surface is visible or not. */
	private boolean m_IsVisible = true;
	/** Whether this surface is selected or not. */
	private boolean m_IsSelected = false;
	
	/** Whether the related Overlay's appearance needs to be updated after selection, color or cut changes. */
	private boolean			m_NeedToUpdateOverlayAppearance = false;
	
	/**
	 * Decoded from the owner image's byte array in init(), or passed in by the deprecated
	 * constructors; it stays null when there is no owner image or decoding fails.
	 */
	private BufferedImage 	m_ThumbImage;
	
	/** For proface data only: number of columns */
	private int 	m_GridWidth				= 0; 
	/** For proface data only: number of rows */
	private int 	m_GridHeight			= 0;
	/**
	 * The target coordinates are set only by the raw-data init path; models built from an overlay
	 * or image leave them at zero.
	 */
	private double 	m_TargetX				= 0;
	private double 	m_TargetY				= 0;
	private double 	m_TargetZ				= 0;
	/**
	 * Same as the target fields above: only the deprecated constructors supply these values.
	 */
	private double 	m_XRayTargetX			= 0;
	private double 	m_XRayTargetY			= 0;
	private double 	m_XRayTargetZ			= 0;

	/**
	 * All triangle indices, including cut triangles. The list grows when
	 * new triangles are added.
	 */	
	private int[]   m_AllIndices;
	/**
	 * All normal indices, including cut triangles.
	 */	
	private int[]   m_AllNormalIndices;
	/**
	 * The part of {@link #m_AllIndices} that is not cut. 
	 */	
	private int[]   m_Indices 				= null;
	/**
	 * The part of {@link #m_AllNormalIndices} that is not cut. 
	 */	
	private int[] 	m_NormalIndices 		= null;
	
	//Float Points
	/** The raw mesh passed to the deprecated constructors. */
	@Deprecated
	private Point3f[]   		m_FullMesh;
	/** The mesh as used by the surface. */
	private Point3f[]   		m_Mesh;
	/**
	 * Indexed through m_AllNormalIndices and m_NormalIndices, not through the vertex indices;
	 * addNewVerticesAndTriangles grows it to the new vertex count.
	 */
	private Vector3f[]  		m_Normals;
	/**
	 * Per-vertex colors shown while the color map is on; filled from the overlay at load or copied
	 * in by setSurfaceColors, and null when neither supplied any.
	 */
	private Color3f[]   		m_SurfaceColors;
	/**
	 * A separate copy of the loaded colors; when present, updateSurfaceColors uses it as the base
	 * color and precision cuts interpolate new vertex colors from it instead of m_SurfaceColors.
	 */
	private Color3f[]	        m_OriginalModelColors;
	/**
	 * One entry per vertex, used when cuts interpolate coordinates for new vertices;
	 * m_TextureCoordinatesF is the flat buffer handed to the geometry array.
	 */
	private TexCoord2f[]		m_TextureCoordinates;
	
	//Rendering Buffers in Float Format
	private float[]		 m_MeshF;
	/**
	 * Like m_MeshF these hold three floats per entry and are handed to the geometry array by
	 * reference, so writing into them changes what is drawn; the writes here are made inside
	 * GeometryUpdater callbacks.
	 */
	private float[]		 m_NormalsF;
	private float[]		 m_SurfaceColorsF;
	private float[]		 m_TextureCoordinatesF;
	/**
	 * Replaced with a new object by each createGeometry call; cutData, updateGeometry and
	 * updateVerticeDataSafely dereference it and so need it to exist.
	 */
	private IndexedGeometryArray m_GeometryArray;
	
	//Selection Information
	private boolean[] m_ROITriangles;
	/**
	 * A copy of the ROI flags taken in addROIToFittingGroup, one flag per triangle of m_AllIndices
	 * at that time.
	 */
	private boolean[] m_FittingGroupTriangles;
	/**
	 * The distinct vertices of that ROI, in ascending vertex-index order, as double precision
	 * points.
	 */
	private Point3d[] m_FittingGroupPoints;
	
	/**
	 * Filled by storeInitialMeshSizes at the start of applyModificationsAnnotations, after loading
	 * but before any loaded cut has grown the arrays.
	 */
	MeshSizeParameters m_InitialMeshSizeParameters = new MeshSizeParameters();
	
	/**
	 * Indicates whether the ROI is colored.
	 */
	private boolean m_ShowROI             =false;
	/**
	 * Color map flag; setSurfaceColors sets it from whether colors were given, and getShape3D and
	 * getCopy clear it.
	 */
	private boolean m_ShowColorMap		  =false;
	/**
	 * Set when a texture image loads; setShowTexture forces it off when there is no image or no
	 * texture coordinates.
	 */
	private boolean m_ShowTexture         =false;
	private boolean m_ShowFittingGroup    =false;
	/**
	 * Read by getAppearance to pick filled polygons or outlines.
	 */
	private boolean m_ShowFill			  =true;
	
	/** The default surface color; also used for the vertex colors while a texture is shown. */
	private Color3f m_DefSurfaceColor 	= new Color3f(Color.WHITE);
	/**
	 * Starts as the very same object as m_DefSurfaceColor; setSurfaceColor and setSurfaceParams
	 * assign a new Color3f rather than changing it, so the default stays white.
	 */
	private Color3f m_SurfaceColor 		= m_DefSurfaceColor;
	/**
	 * Replaced by addPointsToROI when a color is given and put back to red by clearROI.
	 */
	private Color3f m_ROIColor 			= new Color3f(Color.RED);
	/**
	 * Replaced by addROIToFittingGroup when a color is given; clearFittingGroup keeps the last
	 * one.
	 */
	private Color3f m_FittingGroupColor = new Color3f(Color.BLUE); 
	
	/**
	 * -1 means no fitting group; addROIToFittingGroup sets the caller's number and
	 * clearFittingGroup puts -1 back.
	 */
	private int m_FittingGroupNo  = -1;
	
	/** Cut operations are done by disabling triangles. This is set when
	 * the visible index lists need to be rebuilt.  
	 */
	private boolean   m_IsCutDirty = false;
	
	//Texture
	/** The texture for this SurfaceModel. */
	private BufferedImage   m_TextureImage;
	
	/** The unmodified texture image.*/
	private BufferedImage 	m_OrigImage;
	/**
	 * Created by the first sharpenTexture call; once it exists, setContrast and setBrightness
	 * filter from it instead of m_OrigImage.
	 */
	private BufferedImage 	m_SmoothedImage;
	/**
	 * Computed once from m_OrigImage by skin smoothing and reused for every later sharpen value.
	 */
	private BufferedImage 	m_FilteredImage;
	
	/** Lookup table used for texture contrast and brightness. */
    protected LookupTable m_LookupTable;
    /**
     * Wraps m_LookupTable; setContrast and setBrightness recompute that table and then filter with
     * this op, so the op must keep seeing the same table object.
     */
    protected LookupOp    m_LookupOp;

	/**
	 * Set while a vertex update is pending in a GeometryUpdater, so that further requests are skipped.
	 */
	private boolean updatingVertices = false;
	/** The mesh after modifications have been applied. */
	private   Point3f[] m_ModifiedMesh;
	/** The normals after modifications have been applied. */
	private   Vector3f[] m_ModifiedNormals;
	/** Whether to use the modified mesh as the mesh to be shown, or the original mesh. */
	private boolean usingModifiedMesh = false;
	/** A list of all modifications done to this SurfaceModel. */
	private   LinkedList<SurfaceModification3d> modifications=new LinkedList<>();
	/** The number of modifications that were loaded from the CImage annotations and cannot be undone. */
	private   int undoBase=0;
	/** Whether cut modifications have been applied. */
	private   boolean m_ModificationsHaveBeenApplied=false;
	/** Whether this surface has changes that need to be updated on RT. */
	private   boolean m_NeedsToBeUpdatedOnRT=false;

	/** The cut operation that is currently being tracked. */
	private SurfaceCut3d m_CurrentCutOperation;

	/**
	 * Instantiates a new surface model.
	 * 
	 * @param type the surface type (proface, imported model, etc.)
	 * @param version the version number, currently not used
	 * @param date creation date, currently not used
	 * @param time creation time, currently not used
	 * @param serialnumber the surface serial number
	 * @param gridWidth number of grid columns (proface)
	 * @param gridHeight number of grid rows (proface)
	 * @param mesh the mesh
	 * @param indices the triangle indices, currently not used
	 * @param disabledTriangleArray currently not used
	 * @param texImage the texture for texture-based surfaces
	 * @param thumbImage the thumbnail image
	 * @param offset currently not used
	 */
	@Deprecated
	public SurfaceModel(SurfaceType type, int version, int date, int time,
			String serialnumber, int gridWidth, int gridHeight, Point3f[] mesh,
			int[] indices, boolean[] disabledTriangleArray, BufferedImage texImage,
			BufferedImage thumbImage, double targetX, double targetY,
			double targetZ, double xrayTargetX, double xrayTargetY,
			double xrayTargetZ, Matrix4d offset)
		{
		// Delegates with null texture coordinates, so init takes them from the geometry generator
		// when a texture image is given. The init parameter order differs from this constructor's:
		// the offset comes before the target coordinates.
		init(type, version, date, time, serialnumber, gridWidth, gridHeight, mesh, indices, 
				 disabledTriangleArray, texImage, thumbImage, offset, targetX, targetY,
				 targetZ, xrayTargetX, xrayTargetY, xrayTargetZ,null);
		}

	/**
	 * Instantiates a new surface model.
	 * 
	 * @param type the surface type
	 * @param version the version number, currently not used
	 * @param date creation date, currently not used
	 * @param time creation time, currently not used
	 * @param serialnumber the surface serial number
	 * @param gridWidth number of grid columns (proface)
	 * @param gridHeight number of grid rows (proface)
	 * @param mesh the mesh
	 * @param indices the triangle indices, currently not used
	 * @param disabledTriangleArray currently not used
	 * @param texImage the texture for texture-based surfaces
	 * @param thumbImage the thumbnail image
	 * @param offset currently not used
	 * @param texCoords texture coordinates, two floats per vertex
	 */
	@Deprecated
	public SurfaceModel(SurfaceType type, int version, int date, int time,
			String serialnumber, int gridWidth, int gridHeight, Point3f[] mesh,
			int[] indices, boolean[] disabledTriangleArray, BufferedImage texImage,
			BufferedImage thumbImage, double targetX, double targetY,
			double targetZ, double xrayTargetX, double xrayTargetY,
			double xrayTargetZ, Matrix4d offset, float[] texCoords)
	{
		// Same as the constructor above, except that the given texture coordinates (two floats per
		// vertex) are copied into the model before the geometry is generated.
		init(type, version, date, time, serialnumber, gridWidth, gridHeight, mesh, indices, 
				 disabledTriangleArray, texImage, thumbImage, offset, targetX, targetY,
				 targetZ, xrayTargetX, xrayTargetY, xrayTargetZ,texCoords);
	}
		
		
	public SurfaceModel(CImage data)
		{
		// Only image type 8, which init() maps to PROFACE, or a generic surface scan is accepted;
		// any other image throws IllegalArgumentException.
		if(data==null) throw new NullPointerException();
		if(!(data.getImageType()==8 || data.isSurfaceScanGeneric())) throw new IllegalArgumentException();
	    // The owner has to be set before init(), because getCSurfaceOverlay falls back to the
	    // owner's first surface overlay and init() reads all of its data through that call.
	    m_OwnerCImage=data;
	    init();
		}

	/**
	 * Creates a SurfaceModel from the given surface overlay.
	 * 
	 * @param surgerySurfaceOverlay the surface overlay holding the surface data.
	 */
	public SurfaceModel(CSurfaceOverlay surgerySurfaceOverlay) {
	  // m_OwnerCImage stays null on this path, so init() loads no thumbnail and
	  // applyModificationsAnnotations returns after storing the sizes, without replaying
	  // annotations.
	  m_SurgeryCSurfaceOverlay=surgerySurfaceOverlay;          
	  init();
	}
	
	/**
	 * Supplies the annotations, attributes, thumbnail bytes, grid size and image info read
	 * throughout this class; null for models built straight from an overlay or from raw arrays.
	 */
	private CImage m_OwnerCImage;
	
	/** Reads mesh, indices, normals, colors and texture from the CSurfaceOverlay and builds the geometry. */
	private void init() {
	SurfaceType type;
	// Overlay type 8 becomes PROFACE, 9 becomes RENDERING_SNAPSHOT, and every other value
	// IMPORT_MODEL.
	switch(getCSurfaceOverlay().getType())
	    	{
	    case 8: type=SurfaceType.PROFACE; break;
	    case 9: type=SurfaceType.RENDERING_SNAPSHOT; break;
	    default: type=SurfaceType.IMPORT_MODEL;
	    	}
        
        setType(type);
        
        //Mesh
        float[] verticesSource=getCSurfaceOverlay().getVerticesF();
        // Vertices arrive as flat x, y, z triples, so 9 floats become 3 points.
        m_Mesh=new Point3f[verticesSource.length/3];
        for (int src=0,i=0;src<getCSurfaceOverlay().getVerticesF().length;i++)
        	m_Mesh[i]=new Point3f(verticesSource[src++],verticesSource[src++],verticesSource[src++]);

        //Indices
        int[] mIndices=getCSurfaceOverlay().getAllIndices();
        // Without stored indices each run of three consecutive vertices forms one triangle (0,1,2
        // then 3,4,5 and so on); the list is written back so later reads of the overlay see it
        // too.
        if (mIndices==null) {
            mIndices=new int[verticesSource.length/3];
            for (int i=0;i<mIndices.length;i++) mIndices[i]=i;
            getCSurfaceOverlay().setAllIndices(mIndices);
        }
        // m_AllIndices keeps every triangle, including cut ones, while m_Indices holds only the
        // visible ones; both start with the same content and are separate arrays, so later cuts
        // can rebuild m_Indices without losing triangles.
        m_AllIndices=new int[mIndices.length];
        m_Indices=new int[mIndices.length];
        System.arraycopy(mIndices,0,m_AllIndices,0,mIndices.length);
        System.arraycopy(mIndices,0,m_Indices,0,mIndices.length);   
        
        //Normals
        m_AllNormalIndices=new int[mIndices.length];
        m_NormalIndices=new int[mIndices.length];
        float[] normalsSource=getCSurfaceOverlay().getNormalsF();
        // Normals stored in the overlay are per vertex, which is why their index lists are plain
        // copies of the vertex indices.
        if (normalsSource!=null)
        	{
        	m_Normals=new Vector3f[normalsSource.length/3];
        	for (int src=0,i=0;src<getCSurfaceOverlay().getVerticesF().length;i++)
        	     m_Normals[i]=new Vector3f(normalsSource[src++],normalsSource[src++],normalsSource[src++]);
            System.arraycopy(mIndices,0,m_AllNormalIndices,0,mIndices.length);
            System.arraycopy(mIndices,0,m_NormalIndices,0,mIndices.length);
        	}
        else
        	{
        	    // Without stored normals they are generated from the triangles; GeometryInfo then
        	    // returns its own normal index list, which need not match the vertex indices.
        	    GeometryInfo gi=new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        	    gi.setCoordinates(m_Mesh);
        	    gi.setCoordinateIndices(m_AllIndices);
        	    RxNormalGenerator.generateNormals(gi);
        	    m_Normals=gi.getNormals();
        	    m_AllNormalIndices=gi.getNormalIndices();
        	    m_NormalIndices=gi.getNormalIndices();
        		}
        
        //Surface colors
        float[] surfaceColorSource=getCSurfaceOverlay().getSurfaceColorsF();
        // Each color is copied into a new Color3f for m_OriginalModelColors, so later changes to
        // m_SurfaceColors leave the loaded colors intact.
        if (surfaceColorSource!=null)
        	{
        	m_SurfaceColors=new Color3f[surfaceColorSource.length/3];
            for (int src=0,i=0;src<getCSurfaceOverlay().getVerticesF().length;i++) m_SurfaceColors[i]=new Color3f(surfaceColorSource[src++],surfaceColorSource[src++],surfaceColorSource[src++]); 
            m_OriginalModelColors=new Color3f[m_SurfaceColors.length];
            for (int i=0;i<m_SurfaceColors.length;i++) m_OriginalModelColors[i]=new Color3f(m_SurfaceColors[i]);
        	}
            
        //Texture coordinates
        float[] texCoords=getCSurfaceOverlay().getTexCoordsF();
        if (texCoords!=null)
        	{
        	// The flat buffer is cloned so the overlay's array is not shared; it holds two floats
        	// (u, v) per vertex.
        	m_TextureCoordinatesF=texCoords.clone();
        	int tcs=m_TextureCoordinatesF.length/2;
        	m_TextureCoordinates=new TexCoord2f[tcs];
        	for (int i=0;i<tcs;i++) m_TextureCoordinates[i] = new TexCoord2f(m_TextureCoordinatesF[i*2],m_TextureCoordinatesF[i*2+1]);
        	}
        
        //Texture image
        if (getCSurfaceOverlay().getTextureImage()!=null)
            try
            {
            // A texture that cannot be decoded is logged and skipped, and the model loads without
            // a texture.
            m_TextureImage=ImageTools.loadFromByteArr(getCSurfaceOverlay().getTextureImage(),null);
            }
            catch(Exception e)
    		{
    		RxLogWriter.LOG.catching(e);
    		}
        
        // The image is redrawn as TYPE_4BYTE_ABGR because removeAllBlackFromTexture and
        // sharpenTexture read the raster as a DataBufferByte with four bytes per pixel.
        if ((m_TextureImage!=null)&&(m_TextureImage.getType()!=BufferedImage.TYPE_4BYTE_ABGR))
        {
            BufferedImage temp=new BufferedImage(m_TextureImage.getWidth(),m_TextureImage.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2=temp.createGraphics();
            g2.drawImage(m_TextureImage,0,0,null);
            g2.dispose();
            m_TextureImage=temp;
        }
        
        if(m_TextureImage!=null)
            {
            // Black removal runs before the copy, so m_OrigImage, the base for later contrast,
            // brightness and sharpen changes, already carries that adjustment; the lookup table is
            // sized to the image's bit depth.
            removeAllBlackFromTexture();
            int bitDepth=ImageTools.getBitDepth(m_TextureImage);
            m_OrigImage=ImageTools.copyImageData(m_TextureImage,null,bitDepth);
            m_LookupTable=Lut.createLookupTable(bitDepth);
            m_LookupOp=new LookupOp(m_LookupTable,null);
            m_ShowTexture=true;
            }

   		// Must run before createGeometry, because generateRefFloatArrays writes a copy of every
   		// point and normal into m_ModifiedMesh and m_ModifiedNormals.
   		createEmptyModifiedMesh();
        // createGeometry builds the array with every triangle visible; cutData then hides the
        // overlay's excluded triangles, and applyModificationsAnnotations stores the initial sizes
        // and replays stored cuts.
        createGeometry();
        cutData(getCSurfaceOverlay().getExcludedTriangles());
        applyModificationsAnnotations();
        // Cleared because the index lists now match the excluded-triangle array.
        m_IsCutDirty=false;
        
        //Thumbnail image
        if(m_OwnerCImage!=null && m_OwnerCImage.getArrImage()!=null)
            try
                {
                 // Only models with an owner image get a thumbnail; a decoding failure is logged
                 // at debug level and leaves it null.
                 m_ThumbImage=ImageTools.loadFromByteArr(m_OwnerCImage.getArrImage(),null);}
                catch(Exception e)
                {
                    RxLogWriter.LOG.debug("Could not read thumbnail image for SurfaceModel");
                }
		}

	/**
	 * These three getters return the live buffers the geometry array draws from, not copies.
	 */
	public float[] getNormalsF() {
		return m_NormalsF;
	}

	public float[] getSurfaceColorsF() {
		return m_SurfaceColorsF;
	}

	public float[] getMeshF() {
		return m_MeshF;
	}

	protected void init(SurfaceType type, int version, int date, int time,
			String serialnumber, int gridWidth, int gridHeight, Point3f[] mesh,
			int[] indices, boolean[] disabledTriangleArray, BufferedImage texImage,
			BufferedImage thumbImage, Matrix4d overlayOffset, double targetX,
			double targetY, double targetZ, double xrayTargetX, double xrayTargetY,
			double  xrayTargetZ, float[] texCoords)
	{
        // The raw points are kept as given; SurfaceGeometryGenerator produces the mesh actually
        // used.
        m_FullMesh=mesh;
    	m_Type=type;
    	m_SerialNumber=serialnumber;
    	m_GridWidth=gridWidth;
    	m_GridHeight=gridHeight;
    	
    	if (texCoords!=null)
        	{
        	m_TextureCoordinatesF=texCoords.clone();
        	int tcs=m_TextureCoordinatesF.length/2;
        	m_TextureCoordinates=new TexCoord2f[tcs];
        	for (int i=0;i<tcs;i++) m_TextureCoordinates[i] = new TexCoord2f(m_TextureCoordinatesF[i*2],m_TextureCoordinatesF[i*2+1]);
        	}
    	
    	m_TextureImage=texImage;
    	m_ThumbImage=thumbImage;
    	m_TargetX=targetX;
    	m_TargetY=targetY;
    	m_TargetZ=targetZ;
    	m_XRayTargetX=xrayTargetX;
    	m_XRayTargetY=xrayTargetY;
    	m_XRayTargetZ=xrayTargetZ;

		SurfaceGeometryGenerator geometryCreator=null;

         // IMPORT_MODEL uses the points as they are, a PROFACE with a single row uses the points
         // with their texture coordinates, and any other case is treated as a grid of gridHeight
         // rows by gridWidth columns.
         if (m_Type.equals(SurfaceType.IMPORT_MODEL))
        	 {
        	 geometryCreator=new SurfaceGeometryGenerator(m_FullMesh);
        	 }
         else if (m_Type.equals(SurfaceType.PROFACE) && gridHeight == 1)
        	 geometryCreator=new SurfaceGeometryGenerator(m_FullMesh,m_TextureCoordinates,null);
         else
        	 geometryCreator=new SurfaceGeometryGenerator(m_FullMesh,gridHeight,gridWidth);
         // All mesh, index and normal arrays are taken from the generator, replacing anything set
         // before.
         m_Mesh=geometryCreator.getMesh();
         m_AllIndices=geometryCreator.getAllIndices();
         m_AllNormalIndices=geometryCreator.getAllNormalIndices();
         m_Indices=geometryCreator.getIndices();
         m_Normals=geometryCreator.getNormals();
         m_NormalIndices=geometryCreator.getNormalIndices();
         
		 // Sized from the generated mesh and normals; it has to run before createGeometry for the
		 // same reason as in init().
		 createEmptyModifiedMesh();

		 // Texture coordinates passed to the constructor are replaced by the generator's whenever
		 // a texture image is present.
		 if (m_TextureImage!=null) m_TextureCoordinates=geometryCreator.getTextureCoordinates();
		 // Same conversion to TYPE_4BYTE_ABGR as in init(), for the same byte-layout reason.
		 if (m_TextureImage!=null  && (m_TextureImage.getType()!=BufferedImage.TYPE_4BYTE_ABGR))
		     {
		     BufferedImage temp=new BufferedImage(m_TextureImage.getWidth(),m_TextureImage.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
			 Graphics2D g2=temp.createGraphics();
			 g2.drawImage(m_TextureImage,0,0,null);
			 g2.dispose();
			 m_TextureImage=temp;
		     }
		
		 if (m_TextureImage!=null)
			 {
			 removeAllBlackFromTexture();
			 int bitDepth=ImageTools.getBitDepth(m_TextureImage);
			 m_OrigImage=ImageTools.copyImageData(m_TextureImage,null,bitDepth);
			 m_LookupTable=Lut.createLookupTable(bitDepth);
			 m_LookupOp=new LookupOp(m_LookupTable,null);
			 m_ShowTexture=true;
			 }
		
         // Unlike init(), this path neither applies excluded triangles nor replays annotations, so
         // m_InitialMeshSizeParameters keeps its zero sizes.
         createGeometry();
	}

	public void startCutOperation()
	{
	    // Replaces any previously tracked cut; the new object is not added to the modification
	    // list here, which addModification does.
	    m_CurrentCutOperation=new SurfaceCut3d();
	}
	
	public SurfaceCut3d getCurrentCutOperation()
	{
	    return m_CurrentCutOperation;
	}
	
	/**
	 * Removes all cut operations and their annotations, and truncates the
	 * mesh related arrays back to the sizes stored when the model was loaded.
	 */
	public void removeAllCutOperations()
	{
	    // Only models with an owner image are handled; modifications that are not SurfaceCut3d
	    // stay in the list.
	    if(m_OwnerCImage==null) return;
	    Predicate<SurfaceModification3d> modPredicate = p -> { return (p instanceof SurfaceCut3d); };
        modifications.removeIf(modPredicate);
        
        // Type 81 annotations, the kind applyModificationsAnnotations turns into SurfaceCut3d, are
        // collected first and deleted afterwards, so the annotation list is not changed while it
        // is being iterated.
        LinkedList<CAnnotation> toBeRemoved=new LinkedList<>();
        LinkedList<CAnnotation> annos=m_OwnerCImage.getCAnnotations();
        if(annos!=null)
        {
        for(CAnnotation anno :annos) 
            if(anno.getType()==81) toBeRemoved.add(anno);
        for(CAnnotation anno :toBeRemoved) m_OwnerCImage.deleteAnnotation(anno.getAnnotationNumber());
        }
        
        // Precision cuts only ever append, so cutting each array back to its stored length drops
        // everything they added. The sizes were stored before loaded cuts were replayed, so loaded
        // cuts are undone too; for example, a 1000-point mesh that grew to 1006 goes back to 1000.
        if(m_Mesh!=null && m_InitialMeshSizeParameters.meshSz > 0)
        {
            Point3f[] newMesh = new Point3f[m_InitialMeshSizeParameters.meshSz];
            System.arraycopy( m_Mesh, 0, newMesh, 0, m_InitialMeshSizeParameters.meshSz);
            m_Mesh=newMesh;
        }
        
        if(m_AllIndices!=null && m_InitialMeshSizeParameters.allIndicesSz>0)
        {
        int newAllInd[]=new int[m_InitialMeshSizeParameters.allIndicesSz];
        System.arraycopy(m_AllIndices, 0, newAllInd, 0, m_InitialMeshSizeParameters.allIndicesSz);
        m_AllIndices=newAllInd;
        }
        
        if(m_AllNormalIndices!=null && m_InitialMeshSizeParameters.allNormalIndicesSz > 0)
        {
            int newAllNormalInd[]= new int[m_InitialMeshSizeParameters.allNormalIndicesSz];
            System.arraycopy(m_AllNormalIndices, 0, newAllNormalInd, 0, m_InitialMeshSizeParameters.allNormalIndicesSz);
            m_AllNormalIndices=newAllNormalInd;
        }
        
        // Only the length of the excluded-triangle array is restored; flags within the initial
        // range keep their values. The cut is marked dirty only when the length changed.
        boolean[] disabledTriangles=getCSurfaceOverlay().getExcludedTriangles();
        if(disabledTriangles!=null && m_InitialMeshSizeParameters.disTrianglesSz > 0)
        {
        boolean[] newDisTris=new boolean[m_InitialMeshSizeParameters.disTrianglesSz];
        System.arraycopy(disabledTriangles, 0, newDisTris, 0, m_InitialMeshSizeParameters.disTrianglesSz);
        getCSurfaceOverlay().setExcludedTriangles(newDisTris);
        m_IsCutDirty=m_IsCutDirty || disabledTriangles.length != newDisTris.length;
        }
        
        if(m_ModifiedMesh!=null && m_InitialMeshSizeParameters.modifMeshSz > 0)
        {
        Point3f[] newModMesh=new Point3f[m_InitialMeshSizeParameters.modifMeshSz];
        System.arraycopy(m_ModifiedMesh, 0, newModMesh, 0, m_InitialMeshSizeParameters.modifMeshSz);
        m_ModifiedMesh=newModMesh;
        }
        
        if(m_ModifiedNormals!=null && m_InitialMeshSizeParameters.modifNormalsSz > 0)
        {
            Vector3f[] newModNormals = new Vector3f[m_InitialMeshSizeParameters.modifNormalsSz];
            System.arraycopy(m_ModifiedNormals, 0, newModNormals, 0, m_InitialMeshSizeParameters.modifNormalsSz);
            m_ModifiedNormals = newModNormals;
        }
        
        if(m_Normals!=null && m_InitialMeshSizeParameters.normalsSz > 0)
        {
        Vector3f[] newNormals=new Vector3f[m_InitialMeshSizeParameters.normalsSz];
        System.arraycopy(m_Normals, 0, newNormals, 0, m_InitialMeshSizeParameters.normalsSz);
        m_Normals=newNormals;
        }
        
        if(m_ROITriangles!=null && m_InitialMeshSizeParameters.roiSz > 0)
        {
        boolean[] newRoi=new boolean[m_InitialMeshSizeParameters.roiSz];
        System.arraycopy(m_ROITriangles, 0, newRoi, 0, m_InitialMeshSizeParameters.roiSz);
        m_ROITriangles=newRoi;
        }
        
        if(m_TextureCoordinates!=null && m_InitialMeshSizeParameters.texCoordsSz > 0)
        {
        TexCoord2f[] newTexCoord=new TexCoord2f[m_InitialMeshSizeParameters.texCoordsSz];
        System.arraycopy(m_TextureCoordinates, 0, newTexCoord, 0, m_InitialMeshSizeParameters.texCoordsSz);
        m_TextureCoordinates=newTexCoord;
        }
        
        if(m_OriginalModelColors!=null && m_InitialMeshSizeParameters.origColorsSz > 0)
        {
        	Color3f[] newOrigColors=new Color3f[m_InitialMeshSizeParameters.origColorsSz];
        	System.arraycopy(m_OriginalModelColors, 0, newOrigColors, 0, m_InitialMeshSizeParameters.origColorsSz);
        	m_OriginalModelColors=newOrigColors;
        }

	}
	
	/**
	 * addModification clears this flag whenever a cut is added; it is otherwise set only through
	 * setModificationsHaveBeenApplied.
	 */
	public boolean modificationsHaveBeenApplied()
	{
	    return m_ModificationsHaveBeenApplied;
	}
	
	/**
	 * @param h whether the modifications have been applied
	 */
	public void setModificationsHaveBeenApplied(boolean h)
	{
	    m_ModificationsHaveBeenApplied=h;
	}
	
	/**
	 * @param n whether this surface needs to be updated on RT
	 */
	public void needsToBeUpdatedOnRT(boolean n)
	{
	    // Only stored here; getNeedsToBeUpdatedOnRT returns it and nothing in this class reads it
	    // otherwise.
	    m_NeedsToBeUpdatedOnRT=n;
	}
	
	/**
     * @return whether this surface needs to be updated on RT.
	 */
	public boolean getNeedsToBeUpdatedOnRT()
	{
	    return m_NeedsToBeUpdatedOnRT;
	}

	public void setType(SurfaceType type)
	{
	    m_Type=type;
	}
	
	private void storeInitialMeshSizes()
	{
	// A null array is stored as size 0, which makes removeAllCutOperations leave that array alone.
	m_InitialMeshSizeParameters.meshSz=m_Mesh==null?0:m_Mesh.length;
	m_InitialMeshSizeParameters.allIndicesSz=m_AllIndices==null?0:m_AllIndices.length;
	m_InitialMeshSizeParameters.indicesSz=m_Indices==null?0:m_Indices.length;
	m_InitialMeshSizeParameters.normalsSz=m_Normals==null?0:m_Normals.length;
	m_InitialMeshSizeParameters.allNormalIndicesSz=m_AllNormalIndices==null?0:m_AllNormalIndices.length;
	m_InitialMeshSizeParameters.normalIndicesSz=m_NormalIndices==null?0:m_NormalIndices.length;
	m_InitialMeshSizeParameters.texCoordsSz=m_TextureCoordinates==null?0:m_TextureCoordinates.length;
	// The excluded-triangle array lives in the overlay, so its length is read through
	// getCSurfaceOverlay.
	boolean [] dis=getCSurfaceOverlay().getExcludedTriangles();
	m_InitialMeshSizeParameters.disTrianglesSz=dis==null?0:dis.length;
	m_InitialMeshSizeParameters.roiSz=m_ROITriangles==null?0:m_ROITriangles.length;
	m_InitialMeshSizeParameters.modifMeshSz=m_ModifiedMesh==null?0:m_ModifiedMesh.length;
	m_InitialMeshSizeParameters.modifNormalsSz=m_ModifiedNormals==null?0:m_ModifiedNormals.length;
	m_InitialMeshSizeParameters.origColorsSz=m_OriginalModelColors==null?0:m_OriginalModelColors.length;
	}
	
	private void  applyModificationsAnnotations()
	{
	    // Sizes are taken first, before the early return and before loaded cuts grow the arrays,
	    // so removeAllCutOperations can go back to the state before every cut, loaded ones
	    // included.
	    storeInitialMeshSizes();
	    if(m_OwnerCImage==null) return;
	    // Annotations are turned into modifications in their stored order: type 67 into
	    // SurfaceManipulation3d, type 81 into SurfaceCut3d, all other types are ignored.
	    modifications.clear();
	    boolean hadCuts=false;
	    LinkedList<CAnnotation> annos=m_OwnerCImage.getCAnnotations();
	    if(annos==null) return;
	    for(CAnnotation anno :annos) 
	        {
            if(anno.getType()==67)
                {
                SurfaceManipulation3d mod=new SurfaceManipulation3d(anno);
                modifications.add(mod);
                }
            else if(anno.getType()==81)
                {
                hadCuts=true;
                SurfaceCut3d mod=new SurfaceCut3d(anno);
                modifications.add(mod);
                }
	        }
        // Everything loaded so far sits below undoBase, so hasUndoableModifications() by default
        // looks only at modifications added afterwards.
        undoBase=modifications.size();
        // Replays the loaded list; applyPrecisionCutOperations acts only on SurfaceCut3d entries,
        // so manipulations are listed but not applied here.
        applyPrecisionCutOperations(modifications);
	}
	
	
	/**
	 * For each cut, whole-cut triangles are collected for disabling, and each partly cut triangle
	 * gets two new vertices on two of its edges plus one or two replacement triangles; the new
	 * data is appended in one batch and cutData then hides the collected triangles.
	 */
	public void applyPrecisionCutOperations(LinkedList<SurfaceModification3d> mods)
	{
	    for(SurfaceModification3d mod : mods) 
	    {
          // Chosen anew for every modification because addNewVerticesAndTriangles replaces the
          // color arrays; the loaded colors are preferred over the current surface colors.
          Color3f []colors=m_SurfaceColors;
          if(m_OriginalModelColors!=null) colors=m_OriginalModelColors;
	    if(mod instanceof SurfaceCut3d)
            {
              List<Point3d> newPts=new ArrayList<>();
              List<Integer> newIndices=new ArrayList<>();
              List<Point3d> newNormals=new ArrayList<>();
              List<Point2d> newTexCoords=new ArrayList<>();
              List<Color3f> newColors=new ArrayList<>();
              
              SurfaceCut3d sc=(SurfaceCut3d) mod;
            LinkedList<Integer> deletedTris=new LinkedList<Integer>();
            for(SurfaceCut3d.CutOperation co : sc.cutPoints ) 
                {
                if(co.cutWholeTriangle)
                    {
                    deletedTris.add(co.triangleIndex);
                    continue;
                    }
                // With apex 0 the first new point lies on edge v0 to v1 at segment1's position and
                // the second on edge v2 to v0 at segment2's. For example, 0.25 along (0,0,0) to
                // (4,0,0) gives (1,0,0).
                if (co.apexIndex == 0)
                    {
                    addNewVertexDataInterpolatingTwoExistingPoints(
                            m_AllIndices[co.triangleIndex*3], 
                            m_AllIndices[co.triangleIndex*3+1], co.segment1RelativeCutPosition, m_Mesh,
                        newPts, 
                        m_TextureCoordinates, newTexCoords, m_Normals, newNormals, colors, newColors);
                    addNewVertexDataInterpolatingTwoExistingPoints(
                        m_AllIndices[co.triangleIndex*3+2], 
                        m_AllIndices[co.triangleIndex*3], co.segment2RelativeCutPosition, m_Mesh,
                        newPts, 
                        m_TextureCoordinates, newTexCoords, m_Normals, newNormals, colors, newColors);
                    }
                else
                    {
                    // For apex a the first point lies on the edge from corner (a+2)%3 to a and the
                    // second on the edge from a to (a+1)%3; apex 1 uses v0 to v1 and v1 to v2,
                    // apex 2 uses v1 to v2 and v2 to v0.
                    addNewVertexDataInterpolatingTwoExistingPoints(
                            m_AllIndices[co.triangleIndex*3+(2+co.apexIndex)%3], 
                            m_AllIndices[co.triangleIndex*3+co.apexIndex],co.segment1RelativeCutPosition, m_Mesh,
                            newPts, 
                        m_TextureCoordinates, newTexCoords, m_Normals, newNormals, colors, newColors);
                    
                    addNewVertexDataInterpolatingTwoExistingPoints(
                        m_AllIndices[co.triangleIndex*3+co.apexIndex], 
                        m_AllIndices[co.triangleIndex*3+(1+co.apexIndex)%3],co.segment2RelativeCutPosition, m_Mesh,
                        newPts, 
                        m_TextureCoordinates, newTexCoords, m_Normals, newNormals, colors, newColors);
                    }
                // Must follow the two interpolations directly, since the new triangles refer to
                // the last two entries of newPts. The flag is negated here, so the callee's
                // isApexCut is true exactly when co.isApexCut is false.
                addNewSplitTriangles(co.apexIndex,!co.isApexCut,co.triangleIndex,m_Mesh,m_AllIndices,newPts,newIndices);
            }
            // New indices were computed against the length of m_Mesh before this batch, which
            // stays unchanged until this single append, so they point at the right vertices.
            if(newPts.size()>0) addNewVerticesAndTriangles(newPts,newIndices,newNormals,newTexCoords,newColors);
            // Sized after the append, so it has one flag per triangle including the new ones; only
            // the whole-cut triangles are marked.
            boolean []roiTris=new boolean[m_AllIndices.length/3];
            Arrays.fill(roiTris,false);
            boolean somethingToCut=false;
            for(Integer tri :deletedTris)
                {
                roiTris[tri]=true;
                somethingToCut=true;
                }
            // cutData also runs when only vertices were added, so the visible index lists are
            // rebuilt to include the new triangles.
            if(somethingToCut || newPts.size()>0) cutData(roiTris);
        }
	    }
	}

    /**
     * Adds the triangles that survive splitting triangle triangleIndex, using the two points just
     * appended to newPts: mesh.length+newPts.size()-2 is the first and -1 the second. With 100
     * vertices and two pending points, they are vertices 100 and 101. Each case keeps the corner
     * order of the original triangle, so the faces keep their orientation.
     */
    public void addNewSplitTriangles(int apexIndex, boolean isApexCut, int triangleIndex, Point3f[] mesh, int[] indices, List<Point3d> newPts, List<Integer> newIndices)
    {
        switch(apexIndex)
        {
            case(0):
            {
            // One triangle keeps apex v0 and the two new points; P1 lies toward v1 and P2 toward
            // v2.
            if(!isApexCut)
                {
                newIndices.add(indices[triangleIndex*3]);
                newIndices.add(mesh.length+newPts.size()-2);
                newIndices.add(mesh.length+newPts.size()-1);
                }
            else
                {
                // Two triangles cover the quadrilateral v1, v2, P2, P1 left after the apex corner
                // is removed.
                newIndices.add(indices[triangleIndex*3+2]);
                newIndices.add(mesh.length+newPts.size()-1);
                newIndices.add(mesh.length+newPts.size()-2);
                
                newIndices.add(indices[triangleIndex*3+2]);
                newIndices.add(mesh.length+newPts.size()-2);                       
                newIndices.add(indices[triangleIndex*3+1]);
                }
            break;
            }
            case(1):
            {
            // One triangle keeps apex v1: v1, then P2 toward v2, then P1 toward v0.
            if(!isApexCut)
                {
                newIndices.add(indices[triangleIndex*3+1]);
                newIndices.add(mesh.length+newPts.size()-1);
                newIndices.add(mesh.length+newPts.size()-2);
                }
            else
                {
                // Two triangles cover the quadrilateral v0, P1, P2, v2.
                newIndices.add(indices[triangleIndex*3]);
                newIndices.add(mesh.length+newPts.size()-2);                                        
                newIndices.add(mesh.length+newPts.size()-1);
                
                newIndices.add(indices[triangleIndex*3]);
                newIndices.add(mesh.length+newPts.size()-1);  
                newIndices.add(indices[triangleIndex*3+2]);
                }
            break;
            }
            case(2):
            {
            // One triangle keeps apex v2: v2, then P2 toward v0, then P1 toward v1.
            if(!isApexCut)
                {
                newIndices.add(indices[triangleIndex*3+2]);        
                newIndices.add(mesh.length+newPts.size()-1);
                newIndices.add(mesh.length+newPts.size()-2);
                }
            else
                {
                // Two triangles cover the quadrilateral v0, v1, P1, P2.
                newIndices.add(indices[triangleIndex*3]);
                newIndices.add(indices[triangleIndex*3+1]);
                newIndices.add(mesh.length+newPts.size()-2);                        

                newIndices.add(indices[triangleIndex*3]);
                newIndices.add(mesh.length+newPts.size()-2);                                            
                newIndices.add(mesh.length+newPts.size()-1);
                }
            break;
            }
        }
        
    }
	
    

    /**
     * The position is interpolated linearly, so pos 0 gives idx1 and pos 1 gives idx2; texture
     * coordinates and colors use the same weights. A color halfway between (1,0,0) and (0,0,1) is
     * (0.5,0,0.5).
     */
    public void addNewVertexDataInterpolatingTwoExistingPoints(int idx1, int idx2, double pos, 
            Point3f []mesh, List<Point3d> newPts,
    		TexCoord2f []texCoords, List<Point2d> newTexCoords,
    		Vector3f []normals, List<Point3d> newNormals, Color3f []colors, List<Color3f> newColors )
    {
        Point3f p3Dw1 = mesh[idx1];
        Point3f p3Dw2 = mesh[idx2];

        newPts.add(new Point3d(p3Dw1.x + pos*(p3Dw2.x-p3Dw1.x), 
                               p3Dw1.y + pos*(p3Dw2.y-p3Dw1.y), 
                               p3Dw1.z + pos*(p3Dw2.z-p3Dw1.z)));
        // The normal is not weighted by pos: it is the normalized sum of the two end normals. They
        // are looked up by vertex index, which matches only when normal indices equal vertex
        // indices.
        Vector3d nn = new Vector3d(normals[idx1].x+normals[idx2].x, normals[idx1].y+normals[idx2].y, normals[idx1].z+normals[idx2].z);
        nn.normalize();
        newNormals.add(new Point3d(nn.x,nn.y,nn.z));
        
        // Texture coordinates are added only when the model has them, and colors only when both
        // the source and target lists exist.
        if(texCoords!=null) newTexCoords.add(new Point2d(texCoords[idx1].x*(1-pos) + texCoords[idx2].x*pos, 
                               texCoords[idx1].y*(1-pos) + texCoords[idx2].y*pos));
        if(newColors!=null && colors!=null) newColors.add( new Color3f(
                (float)(colors[idx1].x*(1-pos) + colors[idx2].x*pos), 
                (float)(colors[idx1].y*(1-pos) + colors[idx2].y*pos),
                (float)(colors[idx1].z*(1-pos) + colors[idx2].z*pos)));
        
    }

    public void createEmptyModifiedMesh()
    {
        // The arrays are created full of nulls and sized like the mesh and normals;
        // generateRefFloatArrays fills them. An empty mesh leaves the previous arrays in place.
        if(m_Mesh.length>0)
        {
		m_ModifiedMesh = new Point3f[m_Mesh.length];
		if(m_Normals!=null)  
		    m_ModifiedNormals = new Vector3f[m_Normals.length];
        }
    }
	
    /**
     * @param matrix the orientation matrix
     */
	public void setOrientation(Matrix4d matrix)
	{
		m_Orientation = matrix;
	}
	
	/**
	 * @return the related orientation matrix
	 */
	public Matrix4d getOrientation()
	{
		return m_Orientation;
	}
	
	/**
	 * @param matrix the reset offset, or null for identity
	 */
	public void setResetOffset(Matrix4d matrix)
	{
		// A null matrix is stored as identity, so getResetOffset never needs to handle a missing
		// value set through here.
		if(matrix == null) {
			matrix = new Matrix4d();
			matrix.setIdentity();
		}
		m_ResetOffset = matrix;
	}
	
	/**
	 * @return a copy of the reset offset / initial transformation matrix 
	 */
	public Matrix4d getResetOffset()
	{
		//Create a copy of reset offset so the caller of this method could not modify it (Pass by value)
		if(m_ResetOffset == null) {
			// Without a reset offset, identity is returned; otherwise the copy keeps callers from
			// changing the stored matrix.
			Matrix4d resetOffset = new Matrix4d();
			resetOffset.setIdentity();
			return resetOffset;
		}
		return new Matrix4d(m_ResetOffset);
	}
	
	/**
	 * @param center the center of this surface 
	 */
	public void setCenter(Vector3d center)
	{
		// Stored as a copy, so later changes to the caller's vector do not move the center.
		m_Center = new Vector3d(center);
	}
	
	/**
	 * @return a copy of the center of this surface
	 * */
	public Vector3d getCenter()
	{
		// With no center set, the zero vector is returned.
		if(m_Center==null)
			return new Vector3d();
		else
			return new Vector3d(m_Center);
	}

	
	/**
	 * Builds the overlay offset matrix from the owner image's offset attributes.
	 * @return the offset matrix, or identity if any attribute is missing
	 */
	public Matrix4d getOverlayOffset()
	{
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();
		
		if(m_OwnerCImage == null)
			return offset;
		
		// The six attributes are read in order: the first three become the translation and the
		// last three the Euler angles. If any one is missing, the identity set above is returned;
		// nothing is applied partly.
		double offsetArray[]		= new double[6];
		int attribTypes[] 		= new int[] { 301, 302, 303, 304, 305, 306 };
		for (int i=0;i<6;i++)
		{
			ImageAttrib attrib = m_OwnerCImage.getAttrib(attribTypes[i]);
			if(attrib == null)
				return offset;
			
			offsetArray[i] = attrib.getDoubleValue();
		}
		Transform3D offsetTfx = new Transform3D();		
		// Transform3D.get writes a rotation with zero translation, and the translation column is
		// filled in afterwards.
		offsetTfx.setEuler(new Vector3d(offsetArray[3], offsetArray[4], offsetArray[5]));
		offsetTfx.get(offset);
		
		offset.m03	= offsetArray[0];
		offset.m13	= offsetArray[1];
		offset.m23  = offsetArray[2];
		
		return offset;
	}

	/**
	 * @return a Shape3D with a copy of the geometry data
	 */
	public Shape3D getCopy()
	{
		// Resets this model's visual flags as a side effect, showing the texture only for PROFACE,
		// and then builds a shape whose buffers are copies, so changing the copy does not affect
		// this model.
		if(m_Mesh == null)
			return null;
		
		//Visual flags
		m_ShowTexture		= false;
		m_ShowColorMap	    = false;
		m_ShowROI			= false;
		m_ShowFill			= true;

		if (m_Type == SurfaceType.PROFACE)
		    m_ShowTexture		= true;
		
		//Initialize geometry array		
		IndexedTriangleArray geometryArray = new IndexedTriangleArray(
												m_Mesh.length,
												GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE,
												m_AllIndices.length);
        
		// Uses m_AllIndices, so the copy also draws triangles currently hidden by cuts.
		geometryArray.setValidIndexCount(m_AllIndices.length);
		
		// m_MeshF is dereferenced here, so createGeometry must have run before.
		float[] meshF		= new float[m_MeshF.length];
		int[] indices		= new int[m_AllIndices.length];
		int[] normalIndices = null;
		
		System.arraycopy(m_MeshF, 0, meshF, 0, m_MeshF.length);
		System.arraycopy(m_AllIndices, 0, indices, 0, m_AllIndices.length);
		
		float[] surfaceColorsF = null;
		float[] normalsF = null;
		if(m_AllNormalIndices != null) {
			normalIndices = new int[m_AllNormalIndices.length];
			System.arraycopy(m_AllNormalIndices, 0, normalIndices, 0, m_AllNormalIndices.length);
		}
		if(m_SurfaceColorsF != null) {
			surfaceColorsF = new float[m_SurfaceColorsF.length];
			System.arraycopy(m_SurfaceColorsF, 0, surfaceColorsF, 0, m_SurfaceColorsF.length);
		}
		if(m_NormalsF != null) {
			normalsF = new float[m_NormalsF.length];
			System.arraycopy(m_NormalsF, 0, normalsF, 0, m_NormalsF.length);
		}
		
		geometryArray.setCoordRefFloat(meshF);
		geometryArray.setColorRefFloat(surfaceColorsF);
		geometryArray.setNormalRefFloat(normalsF);
		
		geometryArray.setCoordinateIndices(0, indices);
		// Colors are per vertex, so they share the coordinate indices; normals keep their own
		// index list.
		geometryArray.setColorIndices(0, indices);
		geometryArray.setNormalIndices(0, normalIndices);		
		
		if (m_TextureCoordinatesF != null)
		{
			float[] textureCoordinatesF = new float[m_TextureCoordinatesF.length];
			System.arraycopy(m_TextureCoordinatesF, 0, textureCoordinatesF, 0, m_TextureCoordinatesF.length);
			
			geometryArray.setTexCoordRefFloat(0, textureCoordinatesF);
			// Texture coordinates are per vertex as well and reuse the coordinate indices.
			geometryArray.setTextureCoordinateIndices(0, 0, indices);
		}
		
		// getAppearance reads the flags set above and also schedules a color refresh on this
		// model's own geometry array.
		Appearance appearance = getAppearance();
		Shape3D 		shape;
		
		shape = new Shape3D(geometryArray);
		shape.setCapability(18);
		shape.setCapability(14);
		shape.setCapability(19);
		shape.setCapability(15);
		shape.setCapability(12);
		shape.setCapability(13);
		shape.setAppearance(appearance);		
		
		return shape;	
	}
	
	/**
	 * @param showTexture whether to show the texture
	 * @param appearance the appearance to update
	 */
	public void setShowTexture(boolean showTexture, Appearance appearance)
	{
		// Texture display needs both an image and coordinates; without either the flag is forced
		// off, and the vertex colors and appearance texture are then refreshed.
		m_ShowTexture = showTexture;
		if (m_TextureImage == null || m_TextureCoordinates == null)
		    m_ShowTexture=false;
		
		updateGeometry();
		updateTextureColors(appearance);		
		m_NeedToUpdateOverlayAppearance = true;
	}
	
	public void setShowFill(boolean showFill)
	{
		m_ShowFill = showFill;	
	}
	
	public void setSelected(boolean isSelected)
	{
		m_IsSelected= isSelected;
	}
	
	public boolean isSelected()
	{
		return m_IsSelected;
	}
	
	/**
	 * Sets the surface parameters and takes the surface color from them,
	 * falling back to the default color.
	 */
	public void setSurfaceParams(SurfaceParams surfaceParams)
	{
		// A stored color of 0 counts as no color and selects the default, so pure black cannot be
		// chosen this way; 0xFF0000 becomes red. Null parameters leave the current color
		// unchanged.
		m_SurfaceParams = surfaceParams;
		
		if(m_SurfaceParams!=null)
		{
		m_SurfaceColor=m_DefSurfaceColor;
		if(m_SurfaceParams.getColor()!=0)
		    {
            Color color=new Color(m_SurfaceParams.getColor());
            m_SurfaceColor = new Color3f(color);
		    }
		}

	}
	
	/**
	 * @return the surface param object
	 */
	public SurfaceParams getSurfaceParams()
	{
		return m_SurfaceParams;
	}
	
	/**
	 * @return the surface overlay this model was created from, or the first surface overlay of the owner image
	 */
	public CSurfaceOverlay getCSurfaceOverlay() {
	    // The overlay this model was created from wins; otherwise the owner image's first surface
	    // overlay is used, and null when neither exists.
	    if(m_SurgeryCSurfaceOverlay!=null) return m_SurgeryCSurfaceOverlay;
	    if(m_OwnerCImage!=null && m_OwnerCImage.getCSurfaceOverlays()!=null && m_OwnerCImage.getCSurfaceOverlays().size()>0)
	        return m_OwnerCImage.getCSurfaceOverlays().getFirst();
		return null;
	}

	/**
	 * Builds the offset matrix from the surface params.
	 */
	public Matrix4d getOffsetFromSurfaceParams()
	{
		// The result is paramsTransform times centerInv times orientInv, so a point first has the
		// orientation undone, then (for IMPORT_MODEL only) the center subtracted, then the
		// parameter rotation and translation applied. Without parameters the identity is returned.
		Matrix4d offset = new Matrix4d();
		offset.setIdentity();		
		
		if(m_SurfaceParams != null)
		{
			Transform3D tempTfx = new Transform3D();
			tempTfx.setIdentity();
			tempTfx.setEuler(new Vector3d(m_SurfaceParams.getRotX(), m_SurfaceParams.getRotY(), m_SurfaceParams.getRotZ()));
			tempTfx.setTranslation(new Vector3d(m_SurfaceParams.getX(), m_SurfaceParams.getY(), m_SurfaceParams.getZ()));			
			tempTfx.get(offset);
			
			//Substract orientation of the volume which surface was created for
			Matrix4d orientInv = new Matrix4d();
			orientInv.setIdentity();
			if (m_Orientation != null)
			    orientInv = new Matrix4d(m_Orientation);
		    // The identity stays the identity when no orientation is set.
		    orientInv.invert(); //Invert posture

		    //Substract center
		    Matrix4d centerInv = new Matrix4d();
            centerInv.setIdentity();
            // Only imported models are centered; for other types centerInv stays the identity.
            if (m_Type.equals(SurfaceType.IMPORT_MODEL))
                centerInv.setTranslation(getCenter());
            centerInv.invert();
            
            offset.mul(centerInv);
            offset.mul(orientInv);            
		}
		
		return offset;		
	}	
	
	public void updateSurfaceParams(Matrix4d mat)
	{
		// The caller's matrix is changed in place: it is multiplied by the center translation
		// (imported models only) before the angles and position are read out of it.
		Matrix4d center = new Matrix4d();
		center.setIdentity();
        if (m_Type.equals(SurfaceType.IMPORT_MODEL))
        	center.setTranslation(getCenter());
		mat.mul(center);
		
		Vector3d eulerAngles = new Vector3d();
		RxMatrixUtils.getEulerAngles(mat, eulerAngles);
		// The angles are computed even when there are no parameters; in that case nothing is
		// stored.
		if(m_SurfaceParams == null)
			return;

		m_SurfaceParams.setRotX(eulerAngles.x);
		m_SurfaceParams.setRotY(eulerAngles.y);
		m_SurfaceParams.setRotZ(eulerAngles.z);
		m_SurfaceParams.setX(mat.m03);
		m_SurfaceParams.setY(mat.m13);
		m_SurfaceParams.setZ(mat.m23);
	}
	
	public void setOverlay(Overlay overlay)
	{
		m_Overlay = overlay;
	}
	
	public Overlay getOverlay()
	{
		return m_Overlay;
	}

	/** Copies the current or modified mesh and normals into the rendering buffers.
	 *  Called from a GeometryUpdater. */
	public void updateVerticesSafely()
	{
	    // Picks the modified or the original arrays and copies them into the float buffers the
	    // geometry array references; it is meant to run inside a GeometryUpdater. The normals
	    // array must be at least as long as the mesh.
	    Point3f[]  meshToUse=usingModifiedMesh?m_ModifiedMesh:m_Mesh;
	    Vector3f[] normalsToUse=usingModifiedMesh?m_ModifiedNormals:m_Normals;
        for(int i=0;i< meshToUse.length;i++)
		{
            m_MeshF[i*3+0]=meshToUse[i].x;
            m_MeshF[i*3+1]=meshToUse[i].y;
            m_MeshF[i*3+2]=meshToUse[i].z;
            
            m_NormalsF[i*3+0]=normalsToUse[i].x;
            m_NormalsF[i*3+1]=normalsToUse[i].y;
            m_NormalsF[i*3+2]=normalsToUse[i].z;
		}
        // Cleared last, so a new request is accepted only after this copy is finished.
        updatingVertices=false;
	}
	
	/** Schedules a vertex data update through a GeometryUpdater, unless one is already pending.
	 */
	public void updateVerticeDataSafely()
	{
	    // Skips the request while an update is pending.
	    if(updatingVertices) return;
	    // Set before scheduling; requests made while it is set are dropped. The pending update
	    // reads usingModifiedMesh when it runs, so it still picks up a switch made in between.
	    updatingVertices=true;
	    m_GeometryArray.updateData(new GeometryUpdater() {
            @Override
            public void updateData(Geometry geometry) {
                updateVerticesSafely();
            }
        });
	}
	
	public boolean isUsingModifiedMesh()
	{
	    return usingModifiedMesh;
	}
	
	/** 
	 * The mode to use the modified mesh or the original mesh.
	 * @param useModified Whether to use the modified mesh.
	 */
	public void useModifiedMesh(boolean useModified)
	{
        // Only a real change schedules a vertex update.
        if(usingModifiedMesh!=useModified) 
            {
            usingModifiedMesh=useModified;
            updateVerticeDataSafely();
            }
    }
	
    /** 
      * Adds a modification to the list and stores it as an annotation of the owner image.
      */
	public void  addModification(SurfaceModification3d mod)
	{
	    // The ordinal is the modification's position in the list. Without an owner image the
	    // modification exists only in memory; with one it is stored as an annotation, and a cut
	    // clears the applied flag.
	    mod.ordinal=modifications.size();
        modifications.add(mod);
	    if(m_OwnerCImage!=null)
	    {
	    m_OwnerCImage.addAnnotation(mod.getAsCAnnotation());
	    if(mod instanceof SurfaceCut3d) 
            {
            m_ModificationsHaveBeenApplied=false;
            }
	    }
	}
	
	/**
	 * @return The number of modifications so far.
	 */
	public int getNumberOfModifications()
        {
        return modifications.size();
        }

    /**
     * @return whether there are manipulations after the undo base.
     */
    public boolean hasUndoableModifications()
            {
            return hasUndoableModifications(false);
            }

    /**
     * @param allowPastUndoBase whether to also consider modifications before the undo base
     * @return whether there are undoable manipulations. 
     */
    public boolean hasUndoableModifications(boolean allowPastUndoBase)
            {
            // By default scanning starts at undoBase, skipping loaded entries; only
            // SurfaceManipulation3d counts, so cuts never make this true. With 3 loaded and 2
            // added entries, indices 3 and 4 are checked.
            for(int i=allowPastUndoBase?0:undoBase;i<modifications.size();i++)
                {
                if(modifications.get(i) instanceof SurfaceManipulation3d) return true;
                }
            return false;
            }
	
    /**
     * @return The list of modifications.
     */
    public List<SurfaceModification3d> getModifications()
    {
        // Returns the live list, so changes by the caller affect this model directly.
        return modifications;
    }

    /**
     * @return The modification at position i.
     */
    public SurfaceModification3d getModificationAt(int i)
    {
        return modifications.get(i);
    }
    
    /**
     * @return The latest manipulation, or null if there is none.
     */
    public SurfaceManipulation3d getLastManipulation()
        {
        // Scans from the end, so later cuts are skipped over and the most recent manipulation is
        // returned.
        for(int i=modifications.size()-1;i>=0;i--)
            {
            if(modifications.get(i) instanceof SurfaceManipulation3d) return (SurfaceManipulation3d)(modifications.get(i));     
            }
        return null;
        }

    /**
     * Removes the latest manipulation from the list.
     */
    public void removeLastManipulation()
        {
        // Removes the most recent manipulation and its annotation while keeping any cuts after it.
        // It does not stop at undoBase, so it can remove a manipulation loaded from annotations.
        for(int i=modifications.size()-1;i>=0;i--)
            {
            if(modifications.get(i) instanceof SurfaceManipulation3d){ removeModificationAt(i);break;}
            }
        }
    
    /**
     * Resets the undo base to zero.
     */
    public void resetUndoBase()
    {
        undoBase=0;
    }
	
    /**
     * Removes the modification and its annotation from the owner image.
     * @param i The index of the modification to be removed. 
     */
    public void removeModificationAt(int i)
    {
        SurfaceModification3d modification=modifications.remove(i);
        if(modification==null) return;
        // The annotation is located by the number of the annotation the modification produces.
        if(m_OwnerCImage!=null) m_OwnerCImage.deleteAnnotation(modification.getAsCAnnotation().getAnnotationNumber());
    }
    
    /** Appends new vertices with their normals, texture coordinates and colors, and new triangles, then rebuilds the geometry. */
    public void addNewVerticesAndTriangles ( List<Point3d> pts, List<Integer> indices, List<Point3d> normals, List<Point2d> texCoords, List<Color3f> colors)
    {
        RxLogWriter.LOG.debug("DEBUG: Adding "+pts.size()+" new vertices, "+indices.size()+" new indices.");
        // New vertices follow the existing ones, so indices computed against the old vertex count
        // stay valid.
        int szV=m_Mesh.length+pts.size();
        int szI=m_AllIndices.length+indices.size();

        Point3f [] newMesh = new Point3f[szV];
        int oldSz=m_Mesh.length;
        System.arraycopy(m_Mesh, 0, newMesh, 0, oldSz);
        int i;
        for (i = 0; i < pts.size(); i++)
             newMesh[oldSz+i] = new Point3f( (float)(pts.get(i).x),(float)(pts.get(i).y),(float)(pts.get(i).z));
        m_Mesh=newMesh;

        int[] newIndices = new int[szI];
        oldSz=m_AllIndices.length;
        System.arraycopy(m_AllIndices, 0, newIndices, 0, oldSz);
        for (i=0; i<indices.size(); i++) newIndices[oldSz+i]=indices.get(i);
        m_AllIndices=newIndices;
        

        // Every triangle, the new ones included, becomes visible until cutData rebuilds the list
        // from the excluded triangles.
        m_Indices=new int[m_AllIndices.length];
        System.arraycopy(m_AllIndices,0,m_Indices,0,m_AllIndices.length);
        
        // New triangles use their vertex indices as normal indices too, so their normals are read
        // at the same positions as their vertices.
        int[] newNI=new int[m_Indices.length];
        System.arraycopy(m_AllNormalIndices,0,newNI,0,m_AllNormalIndices.length);
        for(i=0;i<indices.size();i++) newNI[oldSz+i] = indices.get(i);
        m_NormalIndices=newNI;
        
        int[] newANI=new int[m_Indices.length];
        System.arraycopy(m_AllNormalIndices,0,newANI,0,m_AllNormalIndices.length);
        for(i=0;i<indices.size();i++) newANI[oldSz+i] = indices.get(i);
        m_AllNormalIndices=newANI;
        
        // The normals array grows to the new vertex count, with the new normals starting after the
        // old normal count; that lines up with the vertex numbers only when both counts were equal
        // before.
        oldSz=m_Normals.length;
        Vector3f []newN = new Vector3f[szV];
        System.arraycopy(m_Normals,0,newN,0,m_Normals.length);
        for(i=0;i<normals.size();i++) newN[oldSz+i] = new Vector3f((float)(normals.get(i)).x,(float)(normals.get(i)).y, (float)(normals.get(i)).z);
        m_Normals=newN;
                
        // Texture coordinates grow only when the model already has them and new ones were given.
        if(texCoords!=null && m_TextureCoordinates!=null)
        {
            oldSz=m_TextureCoordinates.length;
            TexCoord2f[] newTx=new TexCoord2f[szV];
            System.arraycopy(m_TextureCoordinates,0,newTx,0,m_TextureCoordinates.length);
            for(i=0;i<texCoords.size();i++) newTx[oldSz+i]=new TexCoord2f((float)(texCoords.get(i)).x,(float)(texCoords.get(i)).y);
            m_TextureCoordinates=newTx;
        }
        
        // The loaded colors are grown when they exist, otherwise the current surface colors; a
        // model with neither gets no new colors.
        if(m_OriginalModelColors!=null && colors!=null)
        {
            Color3f [] newC=new Color3f[szV];
            System.arraycopy(m_OriginalModelColors,0,newC,0,m_OriginalModelColors.length);
            for(i=0;i<colors.size();i++) newC[oldSz+i]=new Color3f(colors.get(i).x,colors.get(i).y,colors.get(i).z);
            m_OriginalModelColors=newC;
        }
        else if(m_SurfaceColors!=null && colors!=null)
        {
            Color3f [] newC=new Color3f[szV];
            System.arraycopy(m_SurfaceColors,0,newC,0,m_SurfaceColors.length);
            for(i=0;i<colors.size();i++) newC[oldSz+i]=new Color3f(colors.get(i).x,colors.get(i).y,colors.get(i).z);
            m_SurfaceColors=newC;
        }
            
        // The excluded array grows with the new triangles enabled (false) and the cut is marked
        // dirty so the next cutData rebuilds the visible lists.
        boolean[] dis=getCSurfaceOverlay().getExcludedTriangles();
        if(dis!=null)
        {
            boolean [] newDis=new boolean[m_AllIndices.length/3];
            System.arraycopy(dis,0,newDis,0,dis.length);
            getCSurfaceOverlay().setExcludedTriangles(newDis);
            m_IsCutDirty=true;
        }
        // The ROI grows the same way, with the new triangles unselected.
        if(m_ROITriangles!= null)
        {
            boolean [] newRoi=new boolean[m_AllIndices.length/3];
            System.arraycopy(m_ROITriangles,0,newRoi,0,m_ROITriangles.length);
            m_ROITriangles=newRoi;
        }
        // m_MeshF is cleared so createGeometry rebuilds every float buffer at the new size. It
        // also replaces m_GeometryArray, so shapes made earlier by getShape3D still hold the
        // previous array.
        createEmptyModifiedMesh();
        m_MeshF=null;
        createGeometry();
    }
    

    /**
     * Writes the current float buffers as surface.obj in the working directory; faces come from
     * the visible m_Indices, so cut triangles are left out.
     */
    public void DEBUG_ExportSMToOBJFile(SurfaceModel sm)
    {
try {
        FileWriter fw=new FileWriter(new File("surface.obj"));
        
        fw.write("o surface\n");
        fw.write("mtllib surface.mtl\n");
        float[] verts=m_MeshF;
        int i;
        for(i=0;i<verts.length/3;i++) fw.write("v "+verts[i*3]+" "+verts[i*3+1]+" "+verts[i*3+2]+"\n");
        fw.write("\n");
        float[] texcoords=m_TextureCoordinatesF;
        for(i=0;i<texcoords.length/2;i++) fw.write("vt "+texcoords[i*2]+" "+texcoords[i * 2 + 1]+"\n");
        fw.write("\n");
        float [] normals=m_NormalsF;
        for(i=0;i<normals.length/3;i++)fw.write("vn "+normals[i*3]+" "+normals[i*3+1]+" "+normals[i*3+2]+"\n");
        fw.write("\n");
        fw.write("g surface\n");
        fw.write("usemtl surface\n");
        int[] indices=m_Indices;
        // OBJ indices start at 1, hence the +1; the same index is used for position, texture
        // coordinate and normal.
        for(i=0;i<indices.length/3;i++) 
            fw.write("f "+(indices[i*3+0]+1)+"/"+(indices[i*3+0]+1)+"/"+(indices[i*3+0]+1)+" "+
                         ((indices[i*3+1]+1)+"/"+(indices[i*3+1]+1)+"/"+(indices[i*3+1]+1)+" "+
                         ((indices[i*3+2]+1)+"/"+(indices[i*3+2]+1)+"/"+(indices[i*3+2]+1)+"\n")));
        fw.close();
}
catch(Exception e)
{
    
}
    }

private void createGeometry()
	{
	// Nothing is built without the visible indices and either the point mesh or the float mesh.
	if (!((m_Indices!=null && m_Mesh!=null) || (m_MeshF!=null && m_Indices!=null))) return;
 
	// Buffers are rebuilt only when missing, so a call with existing buffers reuses them
	// unchanged.
	if(m_MeshF==null || m_NormalsF==null)
		generateRefFloatArrays();
		
	// Index capacity is the full triangle list, while the valid count set below limits drawing to
	// the visible m_Indices; later cuts only shorten m_Indices, so they always fit.
	m_GeometryArray = new IndexedTriangleArray(
			m_MeshF.length/3,
			GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE,
			 m_AllIndices.length);
	m_GeometryArray.setCapability(9);
	m_GeometryArray.setCapability(10);
	m_GeometryArray.setCapability(13);
	m_GeometryArray.setCapability(14);
	m_GeometryArray.setCapability(11);
	m_GeometryArray.setCapability(12);
	m_GeometryArray.setCapability(15);
	m_GeometryArray.setCapability(16);
	m_GeometryArray.setCapability(8);
	m_GeometryArray.setCapability(20);
	m_GeometryArray.setCapability(21);
	m_GeometryArray.setCapability(19);
    m_GeometryArray.setValidIndexCount(m_Indices.length);
    m_GeometryArray.setCoordRefFloat(m_MeshF);
    m_GeometryArray.setColorRefFloat(m_SurfaceColorsF);
	m_GeometryArray.setNormalRefFloat(m_NormalsF);
	
	// Colors share the coordinate indices because they are per vertex; normals use their own list.
	m_GeometryArray.setCoordinateIndices(0, m_Indices);
	m_GeometryArray.setColorIndices(0, m_Indices);
    m_GeometryArray.setNormalIndices(0, m_NormalIndices);    
	
	if (m_TextureCoordinatesF != null)
	{
		m_GeometryArray.setTexCoordRefFloat(0, m_TextureCoordinatesF);
		// Texture coordinates are attached only when a flat texture buffer exists.
		m_GeometryArray.setTextureCoordinateIndices(0, 0, m_Indices);
	}
	}
	
	/**
	 * Creates a new geometry array holding copies of the current rendering buffers.
	 * @return the geometry array, or null if there is no data
	 */
	public GeometryArray generateGeometry()
	{
		// Every buffer and index list is copied, so the returned array is independent of this
		// model; only visible triangles are included. Null is returned when there is no float mesh
		// or no visible index list.
		if (!((m_MeshF==null || m_Indices==null)))
			{
			IndexedTriangleArray geometryArray = new IndexedTriangleArray(
					m_MeshF.length/3,
					GeometryArray.COORDINATES | GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.BY_REFERENCE,
				    m_AllIndices.length);
					geometryArray.setCapability(9);
					geometryArray.setCapability(10);
					geometryArray.setCapability(13);
					geometryArray.setCapability(14);
					geometryArray.setCapability(11);
					geometryArray.setCapability(12);
					geometryArray.setCapability(15);
					geometryArray.setCapability(16);
				    geometryArray.setCapability(8);
				    geometryArray.setCapability(20);
	                geometryArray.setCapability(21);
	                geometryArray.setCapability(19);
	                geometryArray.setValidIndexCount(m_Indices.length);
	                
	                float[] vertices = new float[m_MeshF.length];
	                System.arraycopy(m_MeshF, 0, vertices, 0, m_MeshF.length);	 
	                
	                geometryArray.setCoordRefFloat(vertices);
	               
	                if (m_SurfaceColorsF != null)
	                {
	                	float[] colors = new float[m_SurfaceColorsF.length];
	                	System.arraycopy(m_SurfaceColorsF, 0, colors, 0, m_SurfaceColorsF.length);
	                	geometryArray.setColorRefFloat(colors);
	                }
					if (m_NormalsF != null)
					{
						float[] normals = new float[m_NormalsF.length];
						System.arraycopy(m_NormalsF, 0, normals, 0, m_NormalsF.length);
						geometryArray.setNormalRefFloat(normals);
					}
					
					int[] indices = new int[m_Indices.length];
                    System.arraycopy(m_Indices, 0, indices, 0, m_Indices.length);
					
					geometryArray.setCoordinateIndices(0, indices);
					geometryArray.setColorIndices(0, indices);	
					
					if (m_NormalIndices != null) {
						int[] normalIndices = new int[m_NormalIndices.length];
						System.arraycopy(m_NormalIndices, 0, normalIndices, 0, m_NormalIndices.length);
						geometryArray.setNormalIndices(0, normalIndices);
					}
					
					if (m_TextureCoordinatesF != null)
					{
						float[] texCoords = new float[m_TextureCoordinatesF.length];
						System.arraycopy(m_TextureCoordinatesF, 0, texCoords, 0, m_TextureCoordinatesF.length);
						
						geometryArray.setTexCoordRefFloat(0, texCoords);
						geometryArray.setTextureCoordinateIndices(0, 0, indices);
					}
	                return geometryArray;
			}
		return null;
	}
	
	/**
	 * Fills the float rendering buffers from the mesh, normals, surface color and texture coordinates.
	 */
	private void generateRefFloatArrays()
	{
		// Points that are null are written as the origin. Each point and normal is also copied
		// into the modified arrays, so rebuilding the buffers resets any modified mesh to the
		// current one.
		m_MeshF		  = new float[m_Mesh.length*3];
		Point3f nullPoint = new Point3f();
		for(int i=0;i<m_Mesh.length;i++)
		{
		    if(m_Mesh[i]!=null)
		    {
    			m_MeshF[3*i]   =  m_Mesh[i].x;
    			m_MeshF[3*i+1] =  m_Mesh[i].y;
    			m_MeshF[3*i+2] =  m_Mesh[i].z;
    			m_ModifiedMesh[i] = new Point3f( m_Mesh[i]);
		    }
		    else
            {
                    m_MeshF[3*i]   =  nullPoint.x;
                    m_MeshF[3*i+1] =  nullPoint.y;
                    m_MeshF[3*i+2] =  nullPoint.z;
                    m_ModifiedMesh[i] = new Point3f( nullPoint);
           }
		}

		if(m_Normals != null)
		{
		// Normal buffers are built only when normals exist; m_ModifiedNormals must be at least as
		// long as m_Normals.
		m_NormalsF	  = new float[m_Normals.length*3];
		for(int i=0;i<m_Normals.length;i++)
		{
			m_NormalsF[3*i]   = m_Normals[i].x;
			m_NormalsF[3*i+1] = m_Normals[i].y;
			m_NormalsF[3*i+2] = m_Normals[i].z;
            m_ModifiedNormals[i] = new Vector3f(m_Normals[i]);
		}
		}

		// Every vertex starts with the single surface color; updateSurfaceColors later applies
		// texture, ROI, color map or fitting group colors.
		m_SurfaceColorsF = new float[m_Mesh.length*3];
		for(int i=0;i<m_Mesh.length;i++)
		{
			m_SurfaceColorsF[3*i]   = m_SurfaceColor.x;
			m_SurfaceColorsF[3*i+1] = m_SurfaceColor.y;
			m_SurfaceColorsF[3*i+2] = m_SurfaceColor.z;
		}
			
		if(m_TextureCoordinates != null) {
			// Two floats per texture coordinate, filled only when the model has coordinates.
			m_TextureCoordinatesF = new float[m_TextureCoordinates.length*2];
			for(int i=0;i<m_TextureCoordinates.length;i++)
			{
				m_TextureCoordinatesF[2*i]   = m_TextureCoordinates[i].x;
				m_TextureCoordinatesF[2*i+1] = m_TextureCoordinates[i].y;
			}
		}
	}
	
	public Shape3D getShape3D()
	{
		// A model with no data in either form yields no shape.
		if(m_Mesh == null && m_MeshF==null)
			return null;
		
		//Visual flags
		m_ShowTexture       = false;
		m_ShowColorMap      = false;
		m_ShowROI           = false;
		m_ShowFill          = true;

		// Texture is shown whenever an image and a flat coordinate buffer exist, whatever the
		// surface type.
		if((m_TextureImage!=null) && (m_TextureCoordinatesF!=null)) m_ShowTexture=true;

		Appearance appearance = getAppearance();
		Shape3D 		shape;
				
				// Wraps the live m_GeometryArray rather than a copy, so later color, vertex and
				// cut updates appear in this shape.
				shape = new Shape3D(m_GeometryArray);				
				shape.setCapability(18);				
				shape.setCapability(14);				
				shape.setCapability(19);				
				shape.setCapability(15);				
				shape.setCapability(12);				
				shape.setCapability(13);				
				shape.setAppearance(appearance);		
			
		return shape;	
    }
								
	public Appearance getAppearance()
	{
		Appearance ap = new Appearance();	
		
		ap.setCapability(3);
		// A material is added only without a texture; with a texture, lighting comes from the
		// texture modulated by the vertex colors.
		if(!m_ShowTexture)
		{
			Material material = new Material();
			
			Color3f ambientColor	= new Color3f(0.39215687f, 0.39215687f, 0.39215687f); 
			Color3f diffuseColor	= new Color3f(0.78431374f, 0.78431374f, 0.78431374f); 
			Color3f specularColor	= new Color3f(0.78431374f, 0.78431374f, 0.78431374f);
			
			material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor);
			material.setSpecularColor(specularColor);				
	        material.setShininess(5.0f);
	        
	        material.setAmbientColor(ambientColor);
			material.setDiffuseColor(diffuseColor); 
			material.setSpecularColor(specularColor);  
			material.setCapability(0);    
			material.setCapability(1);    
			
			ap.setMaterial(material);
		}
		
        PolygonAttributes polygonAtt = new PolygonAttributes();
        // No face is culled and back faces get flipped normals, so both sides of an open surface
        // are drawn and lit.
        polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
        polygonAtt.setBackFaceNormalFlip(true);
        polygonAtt.setPolygonMode(m_ShowFill?PolygonAttributes.POLYGON_FILL:PolygonAttributes.POLYGON_LINE);
        ap.setPolygonAttributes(polygonAtt);
        
		if(m_ShowTexture && m_TextureImage!=null)
		{
			  TextureLoader loader 		 = new TextureLoader(m_TextureImage,BufferedImage.TYPE_4BYTE_ABGR);			
			  Texture2D 			    texture2D = (Texture2D)loader.getTexture();	        
			  texture2D.setBoundaryModeT(Texture.CLAMP);
			  texture2D.setMagFilter(Texture.BASE_LEVEL_LINEAR); 
			  
			  TextureAttributes ta = new TextureAttributes();
			  // In MODULATE mode the texture is multiplied by the vertex colors, which is why
			  // updateSurfaceColors sets them to the white default while a texture is shown.
			  ta.setTextureMode( TextureAttributes.MODULATE );	
			  ap.setTextureAttributes(ta);
			  
			  ap.setTexture(texture2D);					           
		}		
		
		RenderingAttributes ra = new RenderingAttributes();
	    ra.setIgnoreVertexColors( false );
	    ColoringAttributes coloringAtt = new ColoringAttributes();
	    coloringAtt.setShadeModel(1);
	    ap.setColoringAttributes(coloringAtt);
		
		// Besides returning the appearance, this schedules a vertex color refresh, paints the
		// texture for the current selection and flags the overlay for an update.
		updateGeometry();
		updateTextureColors(ap);
		m_NeedToUpdateOverlayAppearance = true;
		
		return ap;
	}
	
	/**
	 * Returns and clears the flag telling whether the overlay appearance needs an update.
	 */
	public boolean getNeedToUpdateOverlayAppearance()
	{ 
		// Reading clears the flag, so a second call returns false until another change sets it
		// again.
		boolean value = m_NeedToUpdateOverlayAppearance;
		m_NeedToUpdateOverlayAppearance = false;
		return value;
	}
	
	/**
	 * Paints the color map or the selected triangles over a copy of the texture.
	 */
	protected BufferedImage getSelectionColoredTexture(boolean[] triangles, Color color, Color3f[] surfaceColors)
	{
	    if(m_TextureImage == null)
		    return null;
		
		int				  width	   = m_TextureImage.getWidth();
        int                       height   = m_TextureImage.getHeight();

        BufferedImage biSelection = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D 		 g2d		  = (Graphics2D)biSelection.getGraphics();
		
		// The texture is copied first and the selection is painted over it at 35% opacity, so the
		// texture stays visible underneath.
		g2d.drawImage(m_TextureImage, 0, 0, null);	
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f);
		g2d.setComposite(c);
		
		if(surfaceColors != null)  // show color map 
		{
			// Each triangle is filled in texture space with the color of its first vertex;
			// coordinates scale by the image size, so (0.5, 0.25) on a 512 by 256 image is pixel
			// (256, 64).
			for(int i=0;i<m_AllIndices.length/3;i++)
			{						
		    	int index1 = m_AllIndices[3*i];
		    	int index2 = m_AllIndices[3*i+1];
		    	int index3 = m_AllIndices[3*i+2];
		    								    	
		    	Color trianglecolor = new Color(surfaceColors[index1].x, surfaceColors[index1].y, surfaceColors[index1].z);			
				g2d.setColor(trianglecolor);
				
				int[] x	= new int[3];
				int[] y	= new int[3];
				
				x[0] = (int)(width*m_TextureCoordinatesF[2*index1]);
				y[0] = (int)(height*m_TextureCoordinatesF[2*index1+1]);
				x[1] = (int)(width*m_TextureCoordinatesF[2*index2]);
				y[1] = (int)(height*m_TextureCoordinatesF[2*index2+1]);
				x[2] = (int)(width*m_TextureCoordinatesF[2*index3]);
				y[2] = (int)(height*m_TextureCoordinatesF[2*index3+1]);
				g2d.fillPolygon(x,y,3);
			}	    	
		}
		else // indicate triangles by single color 
		{
			g2d.setColor(color);
			
			// Marks every vertex of a selected triangle; with no vertex marked, the plain texture
			// copy is returned.
			boolean[] selectedVertices = new boolean[m_Mesh.length];
			for(int i=0;i<triangles.length;i++)
			{
				if(triangles[i])
				{
					selectedVertices[m_AllIndices[3*i]]   = true;
					selectedVertices[m_AllIndices[3*i+1]] = true;
					selectedVertices[m_AllIndices[3*i+2]] = true;
				}
			}			
			int count = 0;
			for(int i=0;i<selectedVertices.length;i++)
			{
				if(selectedVertices[i])
					count++;
			}			
			if(count==0)
				return biSelection;
			
			// Without a grid layout, the selected triangles are filled at their texture
			// coordinates.
			if (!isGridBasedProface() && m_TextureCoordinatesF!=null)
			{
				int[] x = new int[3];
				int[] y = new int[3];
			
				for(int i=0;i<triangles.length;i++)
				{
					if(triangles[i])
					{					
						g2d.setColor(color);
						x[0] = (int)(width*m_TextureCoordinatesF[2*m_AllIndices[3*i]]);
						y[0] = (int)(height*m_TextureCoordinatesF[2*m_AllIndices[3*i]+1]);
						x[1] = (int)(width*m_TextureCoordinatesF[2*m_AllIndices[3*i+1]]);
						y[1] = (int)(height*m_TextureCoordinatesF[2*m_AllIndices[3*i+1]+1]);
						x[2] = (int)(width*m_TextureCoordinatesF[2*m_AllIndices[3*i+2]]);
						y[2] = (int)(height*m_TextureCoordinatesF[2*m_AllIndices[3*i+2]+1]);
						g2d.fillPolygon(x,y,3);
					}
				}
			}
			else
			{
				int[] selectedIndices = new int[count];
				count = 0;
				for(int i=0;i<selectedVertices.length;i++)
				{
					if(selectedVertices[i])
					{
						selectedIndices[count] = i;
						count++;
					}
				}        
				// On a grid surface each selected vertex gets a square centered on its grid cell.
				// With a 640-pixel width and 64 columns the factor is 10, so vertex 130 (column 2,
				// row 2) gets a 10-pixel square starting at (15, 15).
				int factor  = m_TextureImage.getWidth()/getGridWidth();
				int sideLen = factor;    
				if(selectedIndices.length>0)
				{            
					for(int i=0;i<selectedIndices.length;i++)
					{                     	
						g2d.setColor(color);
						int x     = selectedIndices[i]%getGridWidth();         
						int y     = selectedIndices[i]/getGridWidth(); 
						g2d.fillRect(x*factor-sideLen/2, y*factor-sideLen/2, sideLen, sideLen); 
					}                    
				}
			}
		}

		g2d.dispose();
		return biSelection;     
	}
	
	public void addPointsToROI(Appearance appearance, boolean[] triangles, boolean selectAll, Color ROIColor)
	{		
		// A null color keeps the current ROI color.
		if (ROIColor !=null)
			m_ROIColor = new Color3f(ROIColor);
		
		int numberOfROITriangles = 0;
		// Created on first use with one flag per triangle, all unselected.
		if (m_ROITriangles==null)
		{
			m_ROITriangles = new boolean[m_AllIndices.length/3];
			Arrays.fill(m_ROITriangles,false);
		}
		
	    // Selecting all overrides the given triangles; a triangle array whose length does not
	    // match the ROI is ignored, and the ROI stays a union with earlier selections.
	    if(selectAll)
	    {
            Arrays.fill(m_ROITriangles, true);
            numberOfROITriangles = m_ROITriangles.length;
	    }
	    else if(triangles != null)
		{
			if(triangles.length == m_ROITriangles.length)
			{				
				for(int i=0;i<m_ROITriangles.length;i++)
				{
					if(triangles[i] == true)
						m_ROITriangles[i] = true;
					
					if(m_ROITriangles[i])
						numberOfROITriangles++;
				}
			}
		}
	
		// Triangles already cut cannot stay in the ROI; each one removed lowers the count, and the
		// ROI is shown only if some remain.
		boolean[] dis = getCSurfaceOverlay().getExcludedTriangles(); 
        if(dis!=null)
        {
            for(int i=0;i<m_ROITriangles.length;i++)
            {
                if(dis[i] && m_ROITriangles[i])
                {
                    m_ROITriangles[i]=false;
                    numberOfROITriangles--;
                }
            }
        }
		if(m_ROITriangles!=null && numberOfROITriangles>0)
			m_ShowROI = true;
		else
			m_ShowROI = false;

		updateGeometry();
		updateTextureColors(appearance);		
		m_NeedToUpdateOverlayAppearance = true;
	}

	public void removePointsFromROI(Appearance appearance, boolean[] triangles)
	{
		// Nothing to remove when there is no ROI yet.
		if (m_ROITriangles==null)
		return;
		
		
		int numberOfROITriangles = 0;
		
		// Clears the given triangles from the ROI; a length mismatch changes nothing, though the
		// count and display are still recomputed below.
		if(triangles != null)
		{
			if(triangles.length == m_ROITriangles.length)
			{				
				for(int i=0;i<m_ROITriangles.length;i++)
				{
					if(triangles[i] == true)
						m_ROITriangles[i] = false;
					
					if(m_ROITriangles[i])
						numberOfROITriangles++;
				}
			}
		}
		
		 // Cut triangles are dropped from the ROI here as in addPointsToROI.
		 boolean[] dis = getCSurfaceOverlay().getExcludedTriangles();

        if(dis!=null)
        {
            for(int i=0;i<m_ROITriangles.length;i++)
            {
                if(dis[i] && m_ROITriangles[i])
                {
                    m_ROITriangles[i]=false;
                    numberOfROITriangles--;
                }
            }
        }
		
		if(m_ROITriangles!=null && numberOfROITriangles>0)
			m_ShowROI = true;
		else
			m_ShowROI = false;
			
		updateGeometry();
		updateTextureColors(appearance);	
		m_NeedToUpdateOverlayAppearance = true;
	}
		
	public void clearROI(Appearance appearance)
	{	
		// Resets the color to red and allocates a fresh array sized to the current triangle count,
		// so an ROI made before triangles were appended is replaced with the right length.
		m_ROIColor     = new Color3f(Color.RED);			
		m_ROITriangles = new boolean[m_AllIndices.length/3];
		Arrays.fill(m_ROITriangles,false);
		
		m_ShowROI = false;
				
		updateGeometry();
		updateTextureColors(appearance);			
		m_NeedToUpdateOverlayAppearance = true;
	}
	
	public int[] getIndicesInROI()
	{
		// Collects the three vertex indices of each ROI triangle into a flat list; triangles 0 and
		// 2 selected give six entries. Returns null when none are selected, and requires the ROI
		// array to exist.
		int[] tempIndices = new int[m_AllIndices.length];
		int t = 0;
		for (int i=0;i<m_ROITriangles.length;i++)
		{
			if(m_ROITriangles[i])
			{
				tempIndices[t] = m_AllIndices[3*i];
				tempIndices[t+1] = m_AllIndices[3*i+1];
				tempIndices[t+2] = m_AllIndices[3*i+2];
				
				t=t+3;
			}				
		}
		if(t >0)
		{
			int[] selectedIndices = new int[t];
			System.arraycopy(tempIndices, 0, selectedIndices, 0, t);
			return selectedIndices;
		}
		return null;		
	}
	
	public boolean isROISelected()
	{
		// False when no ROI has been created; otherwise true as soon as one triangle is selected.
		if (m_ROITriangles==null)
		    return false;
				
		for(int i=0;i< m_ROITriangles.length;i++)
		{
			if(m_ROITriangles[i])
				return true;
		}
		return false;
	}

	public void setROITriangles(boolean[] ROITriangles)
	{
		// Copies only as many flags as there are triangles; the given array must be at least that
		// long.
		m_ROITriangles = new boolean[m_AllIndices.length/3];
		System.arraycopy(ROITriangles, 0, m_ROITriangles, 0, m_AllIndices.length/3);
		
	}

	public boolean[] getROITriangles()
	{
		return m_ROITriangles;
	}
		
	/**
	 * Moves the current ROI into the fitting group and clears the ROI.
	 */
	public void addROIToFittingGroup(Appearance appearance,int groupNo, Color color)
	{
		// Nothing happens without an ROI. Otherwise its distinct vertices become the fitting-group
		// points, its flags are copied, and the ROI is cleared, which also refreshes the display.
		if(m_ROITriangles !=null)
		{
			boolean[] selectedVertices = new boolean[m_Mesh.length];
			Arrays.fill(selectedVertices,false);
			
			int t = 0;
			for(int i=0;i<m_ROITriangles.length;i++)
			{
				if(m_ROITriangles[i])
				{
					int index1 = m_AllIndices[3*i];
					if(selectedVertices[index1]==false)
					{
						selectedVertices[index1] = true;
						t++;
					}
					
					int index2 = m_AllIndices[3*i+1];
					if(selectedVertices[index2]==false)
					{
						selectedVertices[index2] = true;
						t++;
					}
					
					int index3 = m_AllIndices[3*i+2];
					if(selectedVertices[index3]==false)
					{
						selectedVertices[index3] = true;
						t++;
					}									
				}
			}		
			m_FittingGroupPoints = new Point3d[t];			
			
			t=0;
			for(int i=0;i<selectedVertices.length;i++)
			{
				if(selectedVertices[i])
				{
					m_FittingGroupPoints[t] = new Point3d(m_Mesh[i]);
					t++;
				}
			}
			
			// A separate copy, so clearing the ROI below does not clear the fitting group.
			m_FittingGroupTriangles = new boolean[m_ROITriangles.length];
			System.arraycopy(m_ROITriangles, 0, m_FittingGroupTriangles, 0, m_FittingGroupTriangles.length);
			
			m_FittingGroupNo = groupNo;
			if(color!=null)
				m_FittingGroupColor = new Color3f(color);
			
			m_ShowFittingGroup = true;
			
			clearROI(appearance);
		}		
	}
	
	public Point3d[] getFittingGroupPoints()
	{
		return m_FittingGroupPoints;
	}
	
	public int getFittingGroup()
	{
		return m_FittingGroupNo;
	}
	
	public void clearFittingGroup(Appearance appearance)
	{		
		// The flags are sized to the current triangle count and all cleared, and the group number
		// goes back to -1.
		m_FittingGroupTriangles = new boolean[m_AllIndices.length/3];
		Arrays.fill(m_FittingGroupTriangles,false);
		m_FittingGroupNo = -1;
		
		m_ShowFittingGroup = false;
				
		updateGeometry();
		updateTextureColors(appearance);
		m_NeedToUpdateOverlayAppearance = true;
	}
	
	public void cutData(boolean[] triangles){cutData(triangles,false);}
    public void cutData(boolean[] triangles,boolean isUserAction)
	{
        // This call also makes sure the overlay holds one flag per triangle of m_AllIndices,
        // replacing a wrong-length array with an all-false one. ROI triangles are then disabled
        // whenever the ROI has the same length.
        boolean[] disabledTriangles = getDisabledTriangleArray();
    	if(m_ROITriangles != null && disabledTriangles.length == m_ROITriangles.length)
    	{
    		for(int i=0;i< disabledTriangles.length;i++)
    		{
    			if(m_ROITriangles[i])
    			{
    				disabledTriangles[i] = true;
    				m_IsCutDirty=true;
    			}
    		}
    	}
    	
    // A user action records the chosen triangles, or the ROI when none are given, as a
    // whole-triangle cut, applies it through applyPrecisionCutOperations (which calls back here
    // without the user flag and rebuilds the lists) and stores it as a modification. It returns
    // early, so the rebuild below is not repeated.
    if(isUserAction)
    {
        LinkedList<SurfaceModification3d> mods = new LinkedList<SurfaceModification3d>();
        SurfaceCut3d co=new SurfaceCut3d();
        boolean somethingHappened=false;
        if(triangles!=null)
        {
        for(int i=0;i<triangles.length;i++)
            if(triangles[i]) 
            {
               co.addWhollyCutTriangle(i);
               somethingHappened=true;
            }
        }
        else if(m_ROITriangles!=null)
        {
            for(int i=0;i<m_ROITriangles.length;i++)
                if(m_ROITriangles[i]) 
                {
                co.addWhollyCutTriangle(i);
                somethingHappened=true;
                }
        }
        if(somethingHappened)
            {
            mods.add(co);
            applyPrecisionCutOperations(mods);
            addModification(co);
            }
        return;
    }
    // Outside user actions the given triangles are disabled directly, up to the shorter of the two
    // lengths.
    if(triangles!=null)
    for(int i=0;i<disabledTriangles.length && i<triangles.length;i++)
            if(triangles[i]) 
                {
                disabledTriangles[i]=true;
                m_IsCutDirty=true;
                }
    
    // Compacts the visible triangles in order: with four triangles and triangle 1 disabled,
    // m_Indices holds the 9 indices of triangles 0, 2 and 3, with normal indices compacted the
    // same way. m_IsCutDirty stays set afterwards.
    if(m_IsCutDirty)
	    {
		m_Indices=new int[m_AllIndices.length];
		m_NormalIndices=new int[m_AllIndices.length];
		
		int count = 0;
		for(int i=0;i<disabledTriangles.length;i++)
		{
			if(!disabledTriangles[i])
			{
				m_Indices[3*count]   = m_AllIndices[3*i];
		        m_Indices[3*count+1] = m_AllIndices[3*i+1];
		        m_Indices[3*count+2] = m_AllIndices[3*i+2];
		        
		        m_NormalIndices[3*count]   = m_AllNormalIndices[3*i];
		        m_NormalIndices[3*count+1] = m_AllNormalIndices[3*i+1];
		        m_NormalIndices[3*count+2] = m_AllNormalIndices[3*i+2];

		        count++;
			}
		}
			
		int[] t = new int[3*count];		
		System.arraycopy(m_Indices, 0, t, 0, 3*count);
		m_Indices = t;
		
        int[] t2 = new int[3*count];        
        System.arraycopy(m_NormalIndices, 0, t2, 0, 3*count);
        m_NormalIndices = t2;
		
		// The valid count is lowered to the visible indices; the geometry array keeps its full
		// capacity.
		m_GeometryArray.setValidIndexCount(m_Indices.length);
		m_GeometryArray.setCoordinateIndices(0, m_Indices);
		m_GeometryArray.setColorIndices(0, m_Indices);
		m_GeometryArray.setNormalIndices(0, m_NormalIndices);
		
		// Texture indices are reset only when a texture image exists.
		if (m_TextureImage != null)
			m_GeometryArray.setTextureCoordinateIndices(0, 0, m_Indices);
	    }
	}
	
	/**
	 * Cuts the selection from this surface model and clears the ROI.
	 * @param appearance
	 */
	public void cutSelection(Appearance appearance, boolean isUserAction)
	{
		// A cut happens only when an ROI exists with at least one flag; the ROI is cleared either
		// way.
		if((m_ROITriangles != null && m_ROITriangles.length > 0 ))
		{
			cutData(null,isUserAction);			  
		}	
		clearROI(appearance);
	}
	
	public void resetCut(Appearance appearance)
	{
		// Order matters: all triangles are re-enabled first, the ROI is cleared so cutData cannot
		// disable its triangles again, and then the visible lists are rebuilt.
		updateDisabledTriangleArray(true);
		clearROI(appearance);
		cutData(null);		
	}
	
	/**
	 * @return the excluded triangle array of the surface overlay.
	 */
	public boolean[] getDisabledTriangleArray()
	{
		// Makes sure the overlay's array exists with the right length before returning it; the
		// array returned is the overlay's own, not a copy.
		updateDisabledTriangleArray(false);
		return getCSurfaceOverlay().getExcludedTriangles();
	}
	
	/**
	 * @param reset whether to re-enable all triangles
	 */
	private void updateDisabledTriangleArray(boolean reset)
	{
		boolean[] dis =  getCSurfaceOverlay().getExcludedTriangles();
		// Reset only clears flags in an array of matching length; a missing or wrong-length array
		// is replaced with an all-false one, which also leaves every triangle enabled.
		if(dis!=null && dis.length==m_AllIndices.length/3)
		{
			if(reset)
			{
				for (int i = 0; i < dis.length; i++)
				{
					if(dis[i])
					{
						dis[i] = false;
						m_IsCutDirty=true;
					}
				}				
			}
		}
		else 
		{
		    dis = new boolean[m_AllIndices.length/3];
		    Arrays.fill(dis,false);
		    getCSurfaceOverlay().setExcludedTriangles(dis);
		    m_IsCutDirty=true;
		}
	}
	
	/**
	 * Sets the color of the current surface and stores it in the surface params and the overlay.
	 */
	public void setSurfaceColor(Color color, Appearance appearance)
	{
		m_SurfaceColor = new Color3f(color);

		// Packed as 0xRRGGBB without alpha, so (255, 128, 0) becomes 0xFF8000, the same format
		// setSurfaceParams reads back through new Color(int).
		int rgb = ((color.getRed() & 0xFF) << 16) |
                ((color.getGreen() & 0xFF) << 8)  |
                ((color.getBlue() & 0xFF));
		
		if(m_SurfaceParams != null)
			m_SurfaceParams.setColor(rgb);
		
		if(m_Overlay != null)
			m_Overlay.setColor(rgb);
		
		updateGeometry();
		updateTextureColors(appearance);				
		m_NeedToUpdateOverlayAppearance = true;
	}	
	
	/**
	 * @return the color of this surface model
	 */
	public Color getSurfaceColor()
	{
		// Converts the stored Color3f back to an AWT color.
		return m_SurfaceColor.get();
	}
	
	/**
	 * @param value whether the color map is shown
	 */
	public void setShowColorMap(boolean value)
	{
		// Only the flag is changed; nothing is redrawn until another call refreshes colors or
		// texture.
		m_ShowColorMap = value;
	}
	
	/**
	 * Sets the original model colors, restored after the color map is removed.
	 * 
	 * @param colors array of color values
	 */
	public void setOriginalModelColors(Color3f[] colors)
	{
		// Stores the caller's array itself, so later changes to it also change the base colors
		// used by updateSurfaceColors.
		m_OriginalModelColors = colors;
	}
	
	/**
	 * Sets the given surface colors or restores the original ones, and
	 * updates the geometry and appearance.
	 * 
	 * @param colors color values, or null to unset color
	 * @param appearance the appearance to repaint
	 */	
    public void setSurfaceColors(Color3f[] colors, Appearance appearance)
	{
		// Non-null colours are copied into the existing array, which must be at least as long as
		// them. Null turns off the colour map and fitting group. It also makes m_SurfaceColors a
		// copy of the original colours array, or null when none exist.
		if(m_SurfaceColors==null)
			m_SurfaceColors = new Color3f[m_Mesh.length];
		
		if (colors !=null)
		{
			m_ShowColorMap = true;				
			System.arraycopy(colors, 0, m_SurfaceColors, 0, colors.length);			
		}
		else
		{
			m_ShowColorMap = false;			
			m_ShowFittingGroup = false;
            // Turning the color map off also hides the fitting group, and the surface colors
            // become a clone of the loaded ones so later color-map copies do not overwrite the
            // originals.
            if(m_OriginalModelColors!=null)
                m_SurfaceColors=m_OriginalModelColors.clone();
            else m_SurfaceColors=null;
		}
		
		updateGeometry();
		updateTextureColors(appearance);
		
		m_NeedToUpdateOverlayAppearance = true;
	}

	/**
	 * Fills the vertex color buffer from the surface, ROI, color map and fitting group colors.
	 */ 
	private void updateSurfaceColors()
	{
			// The base color comes first: white while a texture is shown, else the loaded colors,
			// else the single surface color. Without a texture, at most one of ROI, color map or
			// fitting group is then painted over it, in that order of priority.
			if(m_SurfaceColorsF != null)
			{	
			if (m_ShowTexture)  // full white if texture is shown 
			{
				for(int i=0; i<m_SurfaceColorsF.length/3; i++)
				{
					m_SurfaceColorsF[3*i]   = m_DefSurfaceColor.x;
					m_SurfaceColorsF[3*i+1] = m_DefSurfaceColor.y;
					m_SurfaceColorsF[3*i+2] = m_DefSurfaceColor.z;
				}
			}
            else if(m_OriginalModelColors!=null)
            {
                // Loops over the loaded colors, so the float buffer needs at least three entries
                // per loaded color.
                for(int i=0;i<m_OriginalModelColors.length;i++)
                    {
                    m_SurfaceColorsF[3*i]   = m_OriginalModelColors[i].x;
                    m_SurfaceColorsF[3*i+1] = m_OriginalModelColors[i].y;
                    m_SurfaceColorsF[3*i+2] = m_OriginalModelColors[i].z;
                    }
            }
			else
			{
				for(int i=0; i<m_SurfaceColorsF.length/3; i++)
				{
					m_SurfaceColorsF[3*i]   = m_SurfaceColor.x;
					m_SurfaceColorsF[3*i+1] = m_SurfaceColor.y;
					m_SurfaceColorsF[3*i+2] = m_SurfaceColor.z;
				}
			}
			
		if (!m_ShowTexture)
		{	
			if(m_ShowROI && m_ROITriangles != null) //ROI 	
			{
				// A vertex shared by an ROI triangle and an unselected one takes the ROI color, so
				// the color blends into the neighboring triangles.
				for(int i=0;i< m_ROITriangles.length;i++)
				{
					if (m_ROITriangles[i])
					{
		    			int index1 = m_AllIndices[3*i];
		    			int index2 = m_AllIndices[3*i+1];
		    			int index3 = m_AllIndices[3*i+2];
		    					    						    	
		    			m_SurfaceColorsF[3*index1]    = m_ROIColor.x;
		    			m_SurfaceColorsF[3*index1+1] = m_ROIColor.y;
		    			m_SurfaceColorsF[3*index1+2] = m_ROIColor.z;
	
		    			m_SurfaceColorsF[3*index2]    = m_ROIColor.x;
		    			m_SurfaceColorsF[3*index2+1] = m_ROIColor.y;
		    			m_SurfaceColorsF[3*index2+2] = m_ROIColor.z;

		    			m_SurfaceColorsF[3*index3]    = m_ROIColor.x;
		    			m_SurfaceColorsF[3*index3+1] = m_ROIColor.y;
		    			m_SurfaceColorsF[3*index3+2] = m_ROIColor.z;
					}	
				}
			}
			else if(m_ShowColorMap && m_SurfaceColors != null) // color map
			{
				// The color map replaces every vertex color, including the base color set above.
				for(int i=0;i< m_SurfaceColors.length; i++)
				{
					m_SurfaceColorsF[3*i]   = m_SurfaceColors[i].x;
					m_SurfaceColorsF[3*i+1] = m_SurfaceColors[i].y;
					m_SurfaceColorsF[3*i+2] = m_SurfaceColors[i].z;
				}
			}
			else if(m_ShowFittingGroup && m_FittingGroupTriangles != null)  
			{
				// Fitting-group triangles are painted vertex by vertex like the ROI, but only when
				// neither ROI nor color map is shown.
				for(int i=0;i< m_FittingGroupTriangles.length;i++)
				{
					if(m_FittingGroupTriangles[i])
					{
						int index1 = m_AllIndices[3*i];
						int index2 = m_AllIndices[3*i+1];
						int index3 = m_AllIndices[3*i+2];
						
						m_SurfaceColorsF[3*index1]    = m_FittingGroupColor.x;
						m_SurfaceColorsF[3*index1+1] = m_FittingGroupColor.y;
						m_SurfaceColorsF[3*index1+2] = m_FittingGroupColor.z;
					
						m_SurfaceColorsF[3*index2]    = m_FittingGroupColor.x;
						m_SurfaceColorsF[3*index2+1] = m_FittingGroupColor.y;
						m_SurfaceColorsF[3*index2+2] = m_FittingGroupColor.z;

						m_SurfaceColorsF[3*index3]    = m_FittingGroupColor.x;
						m_SurfaceColorsF[3*index3+1] = m_FittingGroupColor.y;
						m_SurfaceColorsF[3*index3+2] = m_FittingGroupColor.z;
					}
				}			
			}
		}
			}
	}

	/**
	 * Sets the texture of the appearance, with the selection or color map painted over it if needed.
	 */	
	private void updateTextureColors(Appearance appearance)
	{		
		// Only textured surfaces are handled, and a null appearance changes nothing.
		if(!m_ShowTexture)
			return;	
				
		if(appearance!= null)
		{											  
			boolean[] triangles = null;
			Color3f color3f 			= null;
				
			// The ROI takes precedence over the fitting group when choosing the triangles and
			// color to paint.
			if(m_ShowROI && m_ROITriangles != null)
			{
			    triangles =  m_ROITriangles; 
				color3f   =  m_ROIColor;
			}			  
			else if(m_ShowFittingGroup && m_FittingGroupTriangles != null)
			{
				triangles = m_FittingGroupTriangles; 
				color3f   =  m_FittingGroupColor;					
			}
			
			if ((triangles != null && color3f != null) || ((m_ShowColorMap || m_ShowFittingGroup) && m_SurfaceColors!=null))
			{
				Color color = null;		
				if (color3f    != null) 
					color = new Color(color3f.x, color3f.y, color3f.z);				
				// While the ROI is shown, null is passed for the surface colors so the texture is
				// painted in one color; otherwise the color map path is taken when surface colors
				// exist.
				BufferedImage coloredTexture = getSelectionColoredTexture(triangles, color, (m_ShowROI && m_ROITriangles != null) ? null : m_SurfaceColors);
				
				TextureLoader loader 		 = new TextureLoader(coloredTexture,BufferedImage.TYPE_4BYTE_ABGR);			
				Texture2D 	       texture2D = (Texture2D)loader.getTexture();	        
				texture2D.setBoundaryModeT(Texture.CLAMP);
				texture2D.setMagFilter(Texture.BASE_LEVEL_LINEAR); 
				appearance.setTexture(texture2D);
			}
			else if(m_TextureImage != null)
			{
				  // With nothing to paint, the unmodified texture is loaded again, which removes
				  // any earlier painted selection.
				  TextureLoader loader 		 = new TextureLoader(m_TextureImage,BufferedImage.TYPE_4BYTE_ABGR);			
				  Texture2D 	       texture2D = (Texture2D)loader.getTexture();	        
				  texture2D.setBoundaryModeT(Texture.CLAMP);
				  texture2D.setMagFilter(Texture.BASE_LEVEL_LINEAR); 
				  appearance.setTexture(texture2D);
			}                 
		}		
	}
		
	/**
	 * Updates the vertex colors of the geometry array, call and forget
	 */
	public void updateGeometry()
	{
	// Vertex colors live in a by-reference buffer, so they are rewritten inside a GeometryUpdater;
	// m_GeometryArray must already exist.
	m_GeometryArray.updateData(new GeometryUpdater() {
        @Override
        public void updateData(Geometry geometry) {
		updateSurfaceColors();
        }
    });

	}
	    
    /**
     * Turns fully black texture pixels into a near-black color.
     */
    public void removeAllBlackFromTexture()
        {
        if (m_TextureImage!=null)
            {
            // The raster is read as bytes, four per pixel. Starting at 1 skips each pixel's first
            // byte; when the other three are all zero the last of them gets its lowest bit set, so
            // afterwards no pixel has all three of those bytes zero.
            DataBuffer db=m_TextureImage.getRaster().getDataBuffer();
            byte[] data=((DataBufferByte)db).getData();
            int r,g,b;
            for(int i=1;i<data.length-2;i+=4)
                {
                r=0xFF&data[i];
                g=0xFF&data[i+1];
                b=0xFF&data[i+2];
                if ((r==0)&&(g==0)&&(b==0))
                    data[i+2]=(byte)(0x01|data[i+2]);
                }
            }
        }

    
    /**
     * Sets the contrast of the texture.
     * @param contrast
     */
    public void setContrast(int contrast)
    {
	    if(m_TextureImage == null)
		    return;
 
	    // Requesting the current value is a no-op; the new value is stored as an owner image
	    // attribute, so an owner image is needed whenever a texture exists.
	    if (contrast==getContrast()) return;
	    
	    m_OwnerCImage.replaceAttribute(CImage.AT_CONTRAST, contrast);

        // The table is rebuilt from the new contrast and current brightness, and the smoothed
        // image is filtered when sharpening has run, otherwise the original; the result lands in
        // m_TextureImage, and updateTexture pushes it to an appearance.
        Lut.calcContrastLut(m_LookupTable,contrast,getBrightness(),255);
        if(m_LookupOp!=null)
        {
            if (m_SmoothedImage!=null) m_TextureImage=m_LookupOp.filter(m_SmoothedImage,m_TextureImage);
            else m_TextureImage=m_LookupOp.filter(m_OrigImage,m_TextureImage);
        }
    }
    
    /**
     * Sets the brightness of the texture.
     * @param brightness
     */
    public void setBrightness(int brightness)
    {
	    if(m_TextureImage == null)
		    return;

	    if(brightness == getBrightness())
	        return;

	    m_OwnerCImage.replaceAttribute(CImage.AT_BRIGHTNESS, brightness);

        // Same as setContrast, with the current contrast and the new brightness.
        Lut.calcContrastLut(m_LookupTable,getContrast(),brightness,255);
        if(m_LookupOp!=null)
        {
            if (m_SmoothedImage!=null) m_TextureImage=m_LookupOp.filter(m_SmoothedImage,m_TextureImage);
            else m_TextureImage=m_LookupOp.filter(m_OrigImage,m_TextureImage);
        }
        
    }
    
    /**
     * Sets the sharpen factor of the texture.
     * @param sharpen
     */
    public void setSharpen(int sharpen)
    {
	    if(m_TextureImage == null)
		    return;

	    if(sharpen == getSharpen())
	        return;

	    m_OwnerCImage.replaceAttribute(CImage.AT_SHARPNESS, sharpen);

	    // The table is recomputed with contrast and brightness 0 before filtering. Sharpening runs
	    // for a non-zero value or when it has run before, so going back to 0 restores the smoothed
	    // image to a plain copy of the original.
	    Lut.calcContrastLut(m_LookupTable,0,0,255);
        if(sharpen!=0 || m_SmoothedImage!=null) sharpenTexture(sharpen);
        if(m_LookupOp!=null  && m_SmoothedImage!=null)
        {
            m_TextureImage=m_LookupOp.filter(m_SmoothedImage,m_TextureImage);
        }  
    }
    
    /**
     * @return the contrast of the texture
     */
    public int getContrast()
    {
	    // Without an owner image or a stored attribute the value is 0; getBrightness and
	    // getSharpen follow the same rule.
	    if(m_OwnerCImage==null)
			return 0;

	    ImageAttrib attr=m_OwnerCImage.getAttrib(CImage.AT_CONTRAST);
	    if(attr==null) return 0;
	    
        return attr.getIntValue();
    }
    
    /**
     * @return the brightness of the texture
     */    
    public int getBrightness()
    {
	    if(m_OwnerCImage==null)
			return 0;

	    ImageAttrib attr=m_OwnerCImage.getAttrib(CImage.AT_BRIGHTNESS);
	    if(attr==null) return 0;
	    
        return attr.getIntValue();
    }
    
    /**
     * @return the sharpen factor of the texture
     */
    public int getSharpen()
    {
	    if(m_OwnerCImage==null)
			return 0;

	    ImageAttrib attr=m_OwnerCImage.getAttrib(CImage.AT_SHARPNESS);
	    if(attr==null) return 0;
	    
        return attr.getIntValue();
    }
    
	/**
	 * Sets the current texture image to the appearance.
	 */	
    public void updateTexture(Appearance appearance)
    {
	    // Loads whatever m_TextureImage currently holds, so it must be non-null; contrast,
	    // brightness and sharpen changes take effect on screen through this call.
	    TextureLoader loader 		 = new TextureLoader(m_TextureImage,BufferedImage.TYPE_4BYTE_ABGR);			
        Texture2D 	       texture2D = (Texture2D)loader.getTexture();	        
        texture2D.setBoundaryModeT(Texture.CLAMP);
        texture2D.setMagFilter(Texture.BASE_LEVEL_LINEAR); 
        appearance.setTexture(texture2D);
    }
    
    private void sharpenTexture(int sharpen)
        {
        if(m_OrigImage!=null)
            {
            // The skin-smoothed version is computed only once and reused for every later sharpen
            // value.
            if (m_FilteredImage==null)
                {
                m_FilteredImage=new BufferedImage(m_OrigImage.getWidth(),m_OrigImage.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
                byte[] sourceImage=((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
                byte[] filteredImage=((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();

                int h=m_OrigImage.getHeight();
                int w=m_OrigImage.getWidth();
                int redchannel=0,bits=3;
                // The red channel index and bytes per pixel depend on the source layout: 2 and 3
                // for TYPE_3BYTE_BGR, 3 and 4 for TYPE_4BYTE_ABGR, 0 and 3 otherwise.
                if(m_OrigImage.getType()==BufferedImage.TYPE_3BYTE_BGR) redchannel=2;
                if(m_OrigImage.getType()==BufferedImage.TYPE_4BYTE_ABGR) {redchannel=3;bits=4;}

                TextureImageTools.skinSmoothing(sourceImage,filteredImage,h,w,redchannel,bits);
                }
            if (m_SmoothedImage==null) {
              m_SmoothedImage=new BufferedImage(m_OrigImage.getWidth(),m_OrigImage.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
              }
            
            byte[] src=((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
            byte[] des=((DataBufferByte)m_SmoothedImage.getRaster().getDataBuffer()).getData();
            // The smoothed image is reset to the original before every mix, so results from
            // earlier sharpen values do not accumulate.
            System.arraycopy(src,0,des,0,src.length);

            byte[] filteredImage=((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();
            if (sharpen<0) sharpen=-sharpen;
            // Negative values act like positive ones, and the weight is |sharpen|/30. For 15 the
            // weight is 0.5, so a filtered byte 200 and an original byte 100 give 150. For 60 the
            // weight is 2, giving 300, which is clamped to 255.
            double mix=sharpen/30.0;
            double mmix=1-mix;
            for(int i=0,l=filteredImage.length;i<l;i++)
                {
                // Every fourth byte, starting at 0, is left unmixed.
                if(i%4!=0)
                    {
                    int b1=filteredImage[i]&0xFF;
                    int b2=des[i]&0xFF;
                    int mixed=(int)(mix*b1+mmix*b2);
                    if(mixed<0) mixed=0;
                    if(mixed>255) mixed=255;
                    des[i]=(byte)(mixed&0xFF);
                    }
                }
            }
        }
    /**
     * Sets the visible flag and enables or disables the related overlay.
     * @param value Whether the surface is visible. 
     */
	public void setVisible(boolean value)
	{
		m_IsVisible = value;
		
		if(m_Overlay!=null)
		{
			// The overlay's enabled flag follows visibility as 1 or 0; without an overlay only the
			// local flag changes.
			if(value) m_Overlay.setEnabled(1);
			else m_Overlay.setEnabled(0);
		}
	}
	
	/**
	 * @return boolean True if this surface model is visible
	 */
	public boolean isVisible()
	{
		return m_IsVisible;
	}
	
	/**
	 * @return the surface type.
	 * */
	public SurfaceType getType()
		{
		return m_Type;
		}

	public void setComment(String comment)
	{
		m_Comment = comment;
	}
	
	public String getComment()
	{
		return m_Comment;
	}
	
	/**
	 * Sets the name for the surface model.
	 * @param name New Surface name.
	 * */
	public void setName(String name)
		{
		m_Name=name;
		}

	/**
	 * Gets the stored name for the surface model.
	 * */
	public String getName()
		{
		return m_Name;
		}
	
	public String getSerialNumber()
	{
		return m_SerialNumber;
	}

	/**
	 * @return the image date of the owner image, or 0. */
	public int getDate()
	{
		if (m_OwnerCImage==null) return 0;
		// Without an owner image the date is 0; getTime follows the same rule.
		return m_OwnerCImage.getImageInfo().getImageDate();
	}
	
	/**
	 * @return the image time of the owner image, or 0. */
	public int getTime()
	{
		if (m_OwnerCImage==null) return 0;
		return m_OwnerCImage.getImageInfo().getImageTime();
	}
	
	/**
	 * @return the thumbnail image 
	 */
	public BufferedImage getThumbnail()
	{
		return m_ThumbImage;
	}
	
	public Point3f[] getMesh()
	{
		return m_Mesh;
	}
	
	public Point3f[] getModifiedMesh() 
	{
	    return m_ModifiedMesh;
	}
	
    public Vector3f[] getModifiedNormals() 
    {
        return m_ModifiedNormals;
    }
    
    public void setModifiedNormals(Vector3f[] normals) 
    {
        m_ModifiedNormals=normals;
    }
	
	public Point3d[] getFloatMeshAsDoubleMesh()
	{
		if(m_Mesh == null)
			return null;
		
		// Every entry is dereferenced, so unlike getOriginalFloatMeshAsDoubleMesh this needs a
		// mesh with no null points.
		Point3d[] mesh = new Point3d[m_Mesh.length];
		for(int i=0;i<mesh.length;i++)
		{
			mesh[i] = new Point3d(m_Mesh[i].x, m_Mesh[i].y, m_Mesh[i].z);
		}	
		
		return mesh;
	}
	
    /**
     * Returns the mesh as double precision points, keeping null entries as null.
     */
    public Point3d[] getOriginalFloatMeshAsDoubleMesh()
    {
        if(m_Mesh == null)
            return null;
        
        Point3d[] mesh = new Point3d[m_Mesh.length];
        for(int i=0;i<mesh.length;i++)
        {
            // Null points stay null in the result instead of being replaced.
            if (m_Mesh[i]!=null) mesh[i] = new Point3d(m_Mesh[i].x, m_Mesh[i].y, m_Mesh[i].z);
            else mesh[i]=null;
        }   
        return mesh;
    }
    
    public Point3d[] getModifiedFloatMeshAsDoubleMesh()
    {
        if(m_ModifiedMesh == null)
            return null;
        
        // Reads every modified point, which generateRefFloatArrays fills with copies of the mesh.
        Point3d[] mesh = new Point3d[m_ModifiedMesh.length];

        for(int i=0;i<mesh.length;i++)
        {
            mesh[i] = new Point3d(m_ModifiedMesh[i].x, m_ModifiedMesh[i].y, m_ModifiedMesh[i].z);
        }   
        
        return mesh;
    }

	
	/**
	 * @return the image id of the owner image, or -1
	 */
	public int getImageId()
	{
		// -1 marks a model without an owner image.
		return  m_OwnerCImage==null?-1:m_OwnerCImage.getImageID();
	}
	
	/**
	 * Replacing the owner changes where getCSurfaceOverlay falls back to and where attributes,
	 * annotations and grid sizes are read from.
	 */
	public void setOwnerCImage(CImage im) {m_OwnerCImage=im;}

	public CImage getOwnerCImage()
	{
	    return m_OwnerCImage;
	}

	public int[] getAllIndices()
	{
		// Returns the live arrays; the caller must not change them without rebuilding the
		// geometry.
		return  m_AllIndices;
	}

	public int[] getIndices()
	{
		return 	m_Indices;
	}
	
    /**
     * @return whether the visible index lists need to be rebuilt from the disabled triangles.
     */
	public boolean isCutDirty()
	{
		return m_IsCutDirty;
	}
	
    public void setIsCutDirty(boolean isCutDirty)
    {
        m_IsCutDirty=isCutDirty;
    }	
	
	public int getGridWidth()
	{
		
		// Read from the owner image's attribute rather than from m_GridWidth, so it is 0 for
		// models without an owner image.
		if (m_OwnerCImage!=null) return m_OwnerCImage.getIntAttrib(CImage.AT_WIDTH);
		return 0;
	}
	
	public int getGridHeight()
	{
		if (m_OwnerCImage!=null) return m_OwnerCImage.getIntAttrib(CImage.AT_HEIGHT);
		return 0;
	}
	
	public Vector3f[] getNormals()
	{
		return m_Normals;
	}

	public Color3f[] getColors()
	{
		return m_SurfaceColors;
	}
	
	public TexCoord2f[] getTextureCoordinates()
	{
    return m_TextureCoordinates;
	}

	public float[] getTextureCoordinatesF()
	{
		return m_TextureCoordinatesF;
	}
	
    /**
     * @return whether the surface overlay has a texture.
     */
	public boolean getTextureSupport()
	{
	    // Asks the overlay, so a model whose texture image failed to decode can still report
	    // support.
	    return getCSurfaceOverlay()!=null && getCSurfaceOverlay().hasTexture();
	}

    /**
     * @return The texture image.
     */
	public BufferedImage getTexture()
	{
		return m_TextureImage;
	}
	
	public double getTargetX() 
	{
		return m_TargetX;
	}

	public double getTargetY() 
	{
		return m_TargetY;
	}

	public double getTargetZ() 
	{
		return m_TargetZ;
	}

	public double getXRayTargetX() 
	{
		return m_XRayTargetX;
	}

	public double getXRayTargetY() 
	{
		return m_XRayTargetY;
	}

	public double getXRayTargetZ() 
	{
		return m_XRayTargetZ;
	}
	
	public int[] getRefIndices()
	{
		// Returns the same visible index array as getIndices.
		return m_Indices;
	}
	
	public boolean isGridBasedProface() {
		// Both grid sizes must be above 3; without an owner image both are 0, so the result is
		// false and getSelectionColoredTexture paints triangles instead of grid squares.
		return (getGridWidth()>3 && getGridHeight()>3);
	}
}
