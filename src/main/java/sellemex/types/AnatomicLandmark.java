package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import ralradex.types.RxSettings;

import sellemex.cadcam.Tooth;
import sellemex.typesg.AnnotationVertex;

/**
 * Represents (3D, anatomical) landmark, which is defined as a point in 3D space.
 */
public class AnatomicLandmark implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Type of landmark
     */
    public enum Type {

        /**
         * Each numeric code is stored as the annotation subtype, and the landmark type is
         * recovered from that subtype. Codes must therefore stay unique and unchanged. Declaration
         * order does not matter, because the lookup goes by code, not ordinal.
         */
        NASION(2, "(N) Nasion"), //$NON-NLS-1$
        LEFT_ORBITALE(3, "(Or) Left Orbitale"), //$NON-NLS-1$
        LEFT_PORION(4, "(PoL) Left Porion"), //$NON-NLS-1$
        RIGHT_PORION(5, "(PoR) Right Porion"), //$NON-NLS-1$
        SELLA(6, "(S) Sella Turcica"), //$NON-NLS-1$
        A(7, "(A)"), //$NON-NLS-1$
        B(8, "(B)"), //$NON-NLS-1$
        CENTER_OF_UPPER_INCISIVES(9, "(CUI) Center of upper incisors"), //$NON-NLS-1$
        ANTERIOR_NASAL_SPINE(10, "(ANS) Anterior Nasal Spine"), //$NON-NLS-1$
        RIGHT_CONDYLION(12, "(CoR) Condylion Right"), //$NON-NLS-1$
        LEFT_CONDYLION(11, "(CoL) Condylion Left"), //$NON-NLS-1$
        MENTON(13, "(Me) Menton"), //$NON-NLS-1$

        /**
         * Molar names are tooth numbers in the system held in TOOTH_NUMBER_SYSTEM. They are fixed
         * when the enum is initialised, so a later settings change does not rename them.
         */
        MOLAR1_LOWER_LEFT(14, Tooth.getToothNumberInCurrentSystem(36, TOOTH_NUMBER_SYSTEM)),
        MOLAR1_LOWER_RIGHT(16, Tooth.getToothNumberInCurrentSystem(46, TOOTH_NUMBER_SYSTEM)),
        MOLAR2_LOWER_LEFT(15, Tooth.getToothNumberInCurrentSystem(37, TOOTH_NUMBER_SYSTEM)),
        MOLAR2_LOWER_RIGHT(17, Tooth.getToothNumberInCurrentSystem(47, TOOTH_NUMBER_SYSTEM)),
        // Extra for User defines points
        USER_DEFINED(1, "User defined landmark"), //$NON-NLS-1$
        // Occlusion Points
        OCCLUSION_POINT_LEFT(18, "(OcL) Occlusion point left"), //$NON-NLS-1$
        OCCLUSION_POINT_FRONT(19, "(OcF) Occlusion point front"), //$NON-NLS-1$
        OCCLUSION_POINT_RIGHT(20, "(OcR) Occlusion point right"), //$NON-NLS-1$
        POGONION(21, "(Pog) Pogonion"),//$NON-NLS-1$
        LOWER_MOLAR_CUSP_RIGHT(22, "(LM-CuspR) Lower Molar Cusp Right"), //$NON-NLS-1$
        LOWER_MOLAR_CUSP_LEFT(23, "(LM-CuspL) Lower Molar Cusp Left"), //$NON-NLS-1$
        LOWER_INCISOR_LEFT(24, "(LiL) Lower Incisor Left"), //$NON-NLS-1$
        ROOT_TIP(25, "Root point"), //$NON-NLS-1$
        ROTATION_CENTER(26, "Rotation center"), //$NON-NLS-1$
        VOLUME_CENTER(27, "Volume center");//$NON-NLS-1$

        private int m_Type;
        private String m_Name;

        Type(int type, String name)
        {
            m_Type = type;
            m_Name = name;
        }

        public int getAnnotationType()
        {
            return m_Type;
        }

        /**
         * @return Default name for this landmark type
         */
        public String getName()
        {
            return m_Name;
        }
    }

    /**
     * Tooth numbering system read from the settings, used for the molar landmark names.
     */
    static final int TOOTH_NUMBER_SYSTEM = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);

    // Point in 3D space
    private Point3d m_Point;

    // Internal type
    private final Type m_Type;

    // annotation (class depends on CAdCam implementation)
    private CAnnotation m_CAnnotation;

    /**
     * @param type
     * @param name
     * @param point
     */
    public AnatomicLandmark(Type type, String name, Point3d point) {
        m_Type = type;

        // The subtype carries the type code so that AnatomicLandmark(CAnnotation) can map the
        // annotation back to this type.
        m_CAnnotation = new CAnnotation(0, 0x47);
        m_CAnnotation.getAnnotation().setAnnotationSubType(type.getAnnotationType());
        m_CAnnotation.setColor(Color.YELLOW);
        setName(name);
        setPoint(point);
    }

    /**
     * Constructor using annotation, for internal communication
     * 
     * @param anno
     *            the CAnnotation object
     * @throws IllegalArgumentException
     *             if the subtype of annotation is invalid
     */
    public AnatomicLandmark(CAnnotation anno) {
        // Takes the first type whose code equals the annotation subtype. With no match, the point
        // is still read and then the constructor throws.
        Type type = null;
        for (Type tmpType : Type.values()) {
            if (tmpType.getAnnotationType() == anno.getSubType()) {
                type = tmpType;
                break;
            }
        }
        m_Type = type;
        m_CAnnotation = anno;
        setPoint(anno);

        if (m_Type == null) {
            throw new IllegalArgumentException("Invalid annotation type.");
        }
    }

    /**
     * @return Type of landmark
     */
    public Type getType()
    {
        return m_Type;
    }

    /**
     * @return Copy of the current 3D point
     */
    public Point3d getPoint()
    {
        // Returns a copy, so changing the result cannot move the landmark without going through
        // setPoint, which also updates the annotation.
        if (m_Point == null) {
            return null;
        }
        return new Point3d(m_Point);
    }

    /**
     * Set new point for landmark. This also updates the position stored in the annotation.
     * 
     * @param point
     *            Point in world coordinates (in mm)
     */
    public void setPoint(Point3d point)
    {
        // Millimetres are stored in the annotation as whole thousandths, truncated toward zero:
        // 12.3456 mm becomes 12345. A null point only marks the landmark undefined, and the
        // annotation keeps its previous coordinates.
        m_Point = point;
        if (m_Point != null) {
            m_CAnnotation.getAnnotation().setX1((int)(point.x * 1000));
            m_CAnnotation.getAnnotation().setY1((int)(point.y * 1000));
            m_CAnnotation.getAnnotation().setZ1((int)(point.z * 1000));
        }
    }

    /**
     * Set new point for landmark, private method to support internal creation only.
     * 
     * @param anno
     *            the CAnnotation object
     */
    private void setPoint(CAnnotation anno)
    {
        // Reads back with the 0.001 factor that matches the 1000 factor of setPoint, so a rebuilt
        // landmark has 0.001 mm resolution.
        m_Point = new Point3d(anno.getX1(0.001), anno.getY1(0.001), anno.getZ1(0.001));
    }

    public boolean isUndefined()
    {
        return m_Point == null;
    }

    /**
     * Get the coordinate of the anatomic landmark in voxels
     * 
     * @param pixelSize
     *            size of the pixel
     * @param sizeZ
     *            number of slices
     * @return point with voxel coordinates
     */
    public Point3d getVoxelPoint(double pixelSize, int sizeZ)
    {
        if (m_Point == null) {
            return null;
        }
        // World millimetres are divided by pixelSize, then z is mirrored against the slice count.
        // With pixelSize 0.2 and z = 10 mm, z becomes 50; with sizeZ 400 the result is 350. The
        // float cast rounds z to single precision.
        Point3d voxelPoint = new Point3d(m_Point);

        // Calculate voxel coordinates
        voxelPoint.scale(1.0 / pixelSize);

        // Flip Z coordinate to voxel space
        voxelPoint.z = (float)(sizeZ - voxelPoint.z);

        return voxelPoint;
    }

    /**
     * @return Landmark color
     */
    public Color getColor()
    {
        return m_CAnnotation.getColor();
    }

    /**
     * @param color
     */
    public void setColor(Color color)
    {
        m_CAnnotation.setColor(color);
    }

    /**
     * @return Display name for the landmark
     */
    public String getName()
    {
        return m_CAnnotation.getText();
    }

    /**
     * @param name
     */
    public void setName(String name)
    {
        m_CAnnotation.setText(name);
    }

    /**
     * @return Saved attributes of landmark
     */
    public CAnnotation getCAnnotation()
    {
        return m_CAnnotation;
    }

    /**
     * @return Is Landmark is checked/enabled (for plane fitting)
     */
    public boolean isChecked()
    {
        return m_CAnnotation.isSelected();
    }

    /**
     * @param checked
     *            New checked state
     */
    public void setChecked(boolean checked)
    {
        m_CAnnotation.setSelected(checked);
    }

    /**
     * Update annotation-ID and other attributes of landmark.
     * 
     * @param anno
     *            the new CAnnotation object
     */
    void setCAnnotation(CAnnotation anno)
    {
        // The replacement must carry the same subtype as this landmark's type, or it would map
        // back to a different type. The point is then re-read from it.
        if (anno == null) {
            throw new NullPointerException();
        }
        if (m_Type.getAnnotationType() != anno.getSubType()) {
            throw new IllegalArgumentException("Invalid annotation type.");
        }
        m_CAnnotation = anno;
        setPoint(anno);
    }

    /**
     * Create new annotation object that is similar to the existing one, but with annotationID == 0.
     * 
     * @return annotation
     */
    public CAnnotation createNewCAnnotation()
    {
        // This also replaces the landmark's own annotation with the copy, so later edits go to the
        // copy. On the copy, the annotation ID, image ID and update date and time are set to 0.
        CAnnotation canno = new CAnnotation(m_CAnnotation);
        canno.getAnnotation().setAnnotationID(0);
        canno.getAnnotation().setImageID(0);
        canno.getAnnotation().setUpdatedDate(0);
        canno.getAnnotation().setUpdatedTime(0);
        canno.getAnnotation().setStatus(1);
        m_CAnnotation = canno;
        return canno;
    }

    /**
     * Similar to cloning, but duplicate all the configurations of one landmark to another.
     * 
     * @param source
     *            The source from which all the configurations will be copied
     */
    public void copyConfigurations(AnatomicLandmark source)
    {
        // Pairs are added through saveConfigurationInfo, so configurations already held here keep
        // their own order number. A null source, or one without vertices, changes nothing.
        if (source == null)
            return;
        LinkedList<AnnotationVertex> vertices = source.m_CAnnotation.getVertices();
        if (vertices == null)
            return;
        int configurationID, orderNumber;
        for (AnnotationVertex vertex : vertices) {
            for (int i = 0; i <= vertex.getVertexType(); i++) {
                configurationID = getConfigurationIdAt(i, vertex);
                orderNumber = getOrderNumberAt(i, vertex);
                saveConfigurationInfo(configurationID, orderNumber);
            }
        }
    }

    /**
     * Store the configuration info of the landmark in the specified configuration and order number. For example if in
     * configuration #2 the landmark is 0. point, the user calls saveConfigurationInfo(2, 0). If a configuration with
     * the specified ID is already stored, the method returns without changing the existing configuration.
     * 
     * @param configurationID
     *            The ID of the configuration
     * @param orderNumber
     *            The order number of the landmark in the configuration
     */
    public void saveConfigurationInfo(int configurationID, int orderNumber)
    {
        // Pairs are packed three per AnnotationVertex. Configuration IDs go in X, Y and Z, order
        // numbers in Dx, Dy and Dz, and the vertex type holds the index (0 to 2) of the last slot
        // used. Negative values are rejected because -1 means "not present" to the readers.
        if (configurationID < 0 || orderNumber < 0)
            throw new IllegalArgumentException();
        if (isInlcudedInConfiguration(configurationID))
            return;

        LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
        AnnotationVertex lastVertex = null;
        int lastOccupiedSlot = -1;

        // With no vertex yet, the slot index stays -1, so the increment below stores the pair in
        // slot 0.
        if (vertices == null || vertices.isEmpty()) {
            // The annotation is not yet associated to any configuration
            lastVertex = new AnnotationVertex();
            m_CAnnotation.addVertex(lastVertex);
        }
        else {
            // Get the last vertex and check if the last vertex is full
            lastVertex = vertices.getLast();
            lastOccupiedSlot = lastVertex.getVertexType();

            if (lastOccupiedSlot == 2) {
                // The last vertex is full. Add a new AnnotationVertex
                lastVertex = new AnnotationVertex();
                m_CAnnotation.addVertex(lastVertex);
                lastOccupiedSlot = -1;
            }
        }

        // Moves to the next free slot of the last vertex, for example from 0 (X used) to 1 (Y).
        lastOccupiedSlot++;
        putConfigurationIdAndOrderNumber(lastOccupiedSlot, configurationID, orderNumber, lastVertex);
    }

    /**
     * Get the order number of the landmark in the specified configuration
     * 
     * @param configurationID
     *            The ID of the configuration from which the order number is required
     * @return The order number of the landamrk, -1 if the not present in the configuration
     */
    public int getOrderNumberInConfiguration(int configurationID)
    {
        LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
        if (vertices == null)
            return -1;

        // Returns the order number from the first slot holding the ID. saveConfigurationInfo skips
        // IDs already held, so pairs added through it never match twice.
        for (AnnotationVertex vertex : vertices) {
            for (int i = 0; i <= vertex.getVertexType(); i++) {
                if (getConfigurationIdAt(i, vertex) == configurationID)
                    return getOrderNumberAt(i, vertex);
            }
        }
        return -1;
    }

    /**
     * Get the list of configuration IDs saved in the landmark. To easily get the order number of the landmark in any of
     * these configurations, use {@link #getOrderNumberInConfiguration(int)} method
     * 
     * @return The list of configuration IDs
     */
    public int[] getSavedConfigurations()
    {
        LinkedList<AnnotationVertex> vertices = m_CAnnotation.getVertices();
        // No configurations gives null, not an empty array.
        if (vertices == null || vertices.isEmpty())
            return null;

        // Determine the length of the id array
        int configurationsCount = (vertices.size() - 1) * 3 + vertices.getLast().getVertexType() + 1;
        int[] configurations = new int[configurationsCount];
        int index = -1;

        // Fill the array
        for (AnnotationVertex vertex : vertices) {
            for (int i = 0; i <= vertex.getVertexType(); i++) {
                // Increment the array index, and set the configuration ID
                configurations[++index] = getConfigurationIdAt(i, vertex);
            }
        }
        return configurations;
    }

    /**
     * Checks if the anatomic landmark is included in the specified configuration
     * 
     * @param configurationID
     *            The ID of the configuration
     * @return true=In configuration, false otherwise
     */
    public boolean isInlcudedInConfiguration(int configurationID)
    {
        return (getOrderNumberInConfiguration(configurationID) > -1);
    }

    /**
     * Get the appropriate configuration ID stored in an annotation vertex based on the index.
     * 
     * @param index
     *            If 0, it returns the X-configuration ID, Y-configuration for 1. Z for 2
     * @param vertex
     *            The vertex having the configuration ID
     * @return The configuration ID at the index
     */
    private int getConfigurationIdAt(int index, AnnotationVertex vertex)
    {
        // index must be 0 to 2, the three slots of an AnnotationVertex.
        switch (index) {
        case 0:
            return vertex.getX();
        case 1:
            return vertex.getY();
        case 2:
            return vertex.getZ();
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the appropriate order number stored in an annotation vertex based on the index.
     * 
     * @param index
     *            If 0, it returns the order number for X-configuration. 1 for Y-configuration and 2 for Z-configuration.
     * @param vertex
     *            The vertex having the order number
     * @return The order number at the index
     */
    private int getOrderNumberAt(int index, AnnotationVertex vertex)
    {
        switch (index) {
        case 0:
            // Order numbers are stored with +0.01 and floored here, so a value read back slightly
            // off still gives the right integer: 3 is stored as 3.01 and read as 3.
            return (int)Math.floor(vertex.getDx());
        case 1:
            return (int)Math.floor(vertex.getDy());
        case 2:
            return (int)Math.floor(vertex.getDz());
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Put a configuration ID and order number in a specific location referred by index in the annotation vertex. e.g.
     * if index == 1, then put the configID into the Y-configuration location, and order number for that configuration.
     * 
     * @param index
     *            The position in which to store the info. 0 for X-config, 1 for Y-config and 2 for Z-config.
     * @param configurationId
     *            The id of the configuration to be stored
     * @param orderNumber
     *            The order number of the landmark in the configuration
     * @param vertex
     *            The annotation vertex in which to store the info
     */
    private void putConfigurationIdAndOrderNumber(int index, int configurationId, int orderNumber,
            AnnotationVertex vertex)
    {
        switch (index) {
        case 0:
            vertex.setX(configurationId);
            // The 0.01 margin keeps the floor in getOrderNumberAt from yielding orderNumber - 1 if
            // the stored double comes back slightly low.
            vertex.setDx(orderNumber + 0.01);
            break;
        case 1:
            vertex.setY(configurationId);
            vertex.setDy(orderNumber + 0.01);
            break;
        case 2:
            vertex.setZ(configurationId);
            vertex.setDz(orderNumber + 0.01);
            break;
        }
        // The vertex type records the last slot written, and every reader uses it as the loop
        // bound.
        vertex.setVertexType(index);
    }
}
