/*
 * Holds the geometry of one 3D object as flat arrays (vertices, normals, colors, texture
 * coordinates and indices), plus an optional texture image and a topology code. Constructors and
 * setters store copies of the arrays passed in, and boolean flags record which optional attributes
 * are present. The getters return the stored arrays themselves. The flags are set by the
 * constructors and, for normals, colors and texture coordinates, also by their setters.
 */
package solmetra.model_3d_loading;

import java.util.Arrays;

public class ObjectData
{
    private float[] m_vertices;
    private float[] m_normals;
    private float[] m_colors;
    private float[] m_textureCoordinates;
    private byte[] m_textureImage;
    private int[] m_indices;
    private int m_topology;
    
    /**
     * Presence flags reported by hasNormals, hasColors, hasTextureCoordinates and hasIndices;
     * check them before relying on the matching getter.
     */
    private boolean m_normalAttribute = false;
    private boolean m_colorAttribute = false;
    private boolean m_texCoordAttribute = false;
    private boolean m_hasIndices = false;
    
    /**
     * Leaves every array null and every flag false, so data has to come through the setters.
     */
    public ObjectData()
    {}
    
    /**
     * Vertices-only form: throws NullPointerException for null vertices and
     * IllegalArgumentException for empty ones. Unlike the seven-argument form, an empty normals
     * array still sets the normal flag, while colors, texture data and indices stay absent.
     */
    public ObjectData(float[] vertices, float[] normals, int topology)
    {
        if(vertices != null)
        {
            if(vertices.length == 0)
                throw new IllegalArgumentException("Vertices list is empty");
        }
        else
            throw new NullPointerException("Vertices must not be null");

        m_normalAttribute = normals != null ? true : false;
        
        // The copy means later changes to the caller's array do not affect this object; the array
        // allocated first is replaced by the copy.
        m_vertices = new float[vertices.length];
        m_vertices = Arrays.copyOf(vertices, vertices.length);
        
        if(m_normalAttribute)
        {
            m_normals = new float[normals.length];
            m_normals = Arrays.copyOf(normals, normals.length);  
        }

        m_topology = topology;        
    }
    
    public ObjectData(float[] vertices, float[] normals, float[] colors, float[] texCoords, int[] indices, int topology, byte[] textureImage)
    {
        if(vertices != null)
        {
            if(vertices.length == 0)
                throw new IllegalArgumentException("Vertices list is empty");
        }
        else
            throw new NullPointerException("Vertices must not be null");

        // Empty arrays count as absent for the optional attributes; for example, normals of length
        // 0 leave m_normals null and hasNormals false.
        m_normalAttribute = normals != null && normals.length > 0? true : false;
        m_colorAttribute = colors != null && colors.length > 0 ? true : false;
        m_texCoordAttribute = texCoords != null && texCoords.length > 0 ? true : false;
        
        m_vertices = new float[vertices.length];
        m_vertices = Arrays.copyOf(vertices, vertices.length);
        
        if(m_normalAttribute)
        {
            m_normals = new float[normals.length];
            m_normals = Arrays.copyOf(normals, normals.length);  
        }
        
        if(m_colorAttribute)
        {
            m_colors = new float[colors.length];
            m_colors = Arrays.copyOf(colors, colors.length);  
        }
        
        if(m_texCoordAttribute)
        {
            m_textureCoordinates = new float[texCoords.length];
            m_textureCoordinates = java.util.Arrays.copyOf(texCoords, texCoords.length);  
            // The texture image is kept only when texture coordinates are present; with texCoords
            // null or empty, a supplied image is dropped.
            if(textureImage != null)
            {
                m_textureImage = new byte[textureImage.length];
                m_textureImage = Arrays.copyOf(textureImage, textureImage.length);                  
            }
        }
        
        // Empty indices count as none, so hasIndices is false for both null and length 0.
        if(indices != null && indices.length > 0)
        {
            m_indices = new int[indices.length];
            m_indices = Arrays.copyOf(indices, indices.length);
        }
        
        m_hasIndices = m_indices != null ? true : false;
        
        m_topology = topology;
    }

    /**
     * Returns the stored array, not a copy, so writing into it changes this object's data; the
     * other getters behave the same way.
     */
    public float[] getVertices()
    {
        return m_vertices;
    }

    public float[] getNormals()
    {
        return m_normals;
    }

    public float[] getColors()
    {
        return m_colors;
    }

    public float[] getTextureCoordinates()
    {
        return m_textureCoordinates;
    }

    public byte[] getTextureImage()
    {
        return m_textureImage;
    }

    public int[] getIndices()
    {
        return m_indices;
    }

    public int getTopology()
    {
        return m_topology;
    }

    /**
     * A null argument is ignored and the current vertices are kept. Unlike the constructors, this
     * setter accepts an empty array.
     */
    public void setVertices(float[] vertices)
    {
        if(vertices == null)
            return;
        m_vertices = new float[vertices.length];
        m_vertices = Arrays.copyOf(vertices, vertices.length);
    }

    public void setNormals(float[] normals)
    {
        if(normals == null)
            return;
        
        // Sets the flag even for an empty array, unlike the seven-argument constructor.
        m_normalAttribute = true;
        m_normals = new float[normals.length];
        m_normals = Arrays.copyOf(normals, normals.length); 
    }

    public void setColors(float[] colors)
    {
        if(colors == null)
            return;
        
        m_colorAttribute = true;
        m_colors = new float[colors.length];
        m_colors = Arrays.copyOf(colors, colors.length); 
    }

    public void setTextureCoordinates(float[] texCoords)
    {
        if(texCoords == null)
            return;
        
        m_texCoordAttribute = true;
        m_textureCoordinates = new float[texCoords.length];
        m_textureCoordinates = Arrays.copyOf(texCoords, texCoords.length); 
    }

    /**
     * The texture image has no presence flag of its own; callers can test getTextureImage for
     * null.
     */
    public void setTextureImage(byte[] textureImage)
    {
        if(textureImage == null)
            return;
        
        m_textureImage = new byte[textureImage.length];
        m_textureImage = Arrays.copyOf(textureImage, textureImage.length); 
    }

    /**
     * A null argument is ignored. m_hasIndices is not touched here, so hasIndices still reflects
     * the constructor's input.
     */
    public void setIndices(int[] indices)
    {
        if(indices == null)
            return;
        
        m_indices = new int[indices.length];
        m_indices = Arrays.copyOf(indices, indices.length); 
    }

    public void setTopology(int topology)
    {
        m_topology = topology;
    }
    
    public boolean hasNormals()
    {
        return m_normalAttribute;
    }

    public boolean hasColors()
    {
        return m_colorAttribute;
    }

    public boolean hasTextureCoordinates()
    {
        return m_texCoordAttribute;
    }
    
    public boolean hasIndices()
    {
        return m_hasIndices;
    }    
}
