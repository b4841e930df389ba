/*
 * Reads a PLY model, from a byte array or a file path, into flat float and int arrays and wraps
 * them in an ObjectData. load first scans the header's element types to learn which optional
 * vertex attributes and per-face texture coordinates exist, then sizes the arrays from the
 * declared vertex and face counts. fillBuffers then streams each element through fillVertexBuffer
 * or fillIndexBuffer, which triangulates each face as a fan. When texture coordinates are present,
 * postProcessTexcoords picks the per-face or per-vertex set, unshares vertices if needed and flips
 * the second coordinate, and a texture image may then be read from a file named in a header
 * comment. All steps share the m_ array fields, so they must run in this order on one instance.
 */
package solmetra.model_3d_loading;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.smurn.jply.Element;
import org.smurn.jply.ElementReader;
import org.smurn.jply.ElementType;
import org.smurn.jply.PlyReader;
import org.smurn.jply.PlyReaderFile;
import org.smurn.jply.Property;

import ralradex.tools.RxLogWriter;

/**
 * Represents a loader for polygon file format. Uses the jply library to parse
 * the file.
 */
public class PlyLoadingStrategy implements LoadingStrategy
{

    /**
     * Path opened by load when no non-empty byte array was given; the path constructor also
     * derives m_origFile from it.
     */
    private String m_filePath;
    /**
     * Locates the model on disk so a texture named in the header can be resolved against its
     * folder; when null, no texture file is looked up.
     */
    private File m_origFile;
    /**
     * Raw PLY content; when non-null and non-empty it takes precedence over m_filePath.
     */
    byte[] m_fileBytes;
    /**
     * Texture image returned as is unless a header comment names a readable texture file, which
     * replaces it.
     */
    byte[] m_textureBytes;

    /**
     * Triangle list with three vertex indices per triangle, trimmed by fillIndexBuffer to the
     * count actually written.
     */
    private int[] m_indices;
    private float[] m_vertices;
    private float[] m_normals;
    private float[] m_colors;
    /**
     * Final texture coordinates handed to ObjectData; set only by postProcessTexcoords, so it
     * stays null for models without any.
     */
    private float[] m_texcoords;
    /**
     * Two floats (s, t) per vertex, read from the vertex element's s and t properties.
     */
    private float[] m_texCoordsPerVertex;
    /**
     * Two floats per entry of m_indices, taken from each face's texcoord list in the same fan
     * order as the indices.
     */
    private float[] m_texCoordsPerFace;
    /**
     * Corners per primitive; never reassigned, so indices are always grouped in triangles and
     * ObjectData always receives 3.
     */
    private int m_topology = 3;

    /**
     * Scales 0..255 color channels to 0..1, e.g. 128 becomes about 0.502.
     */
    static final float ONE_OVER_255 = 1f / 255f;

    /**
     * Loads from disk: m_fileBytes stays null, so load opens this path, and header-named textures
     * resolve against its folder.
     */
    public PlyLoadingStrategy(String filePath)
    {
        m_filePath = filePath;
        m_origFile = new File(m_filePath);
    }
    
    /**
     * With bytes only, no model file is known, so no header-named texture is looked up and the
     * returned texture is null.
     */
    public PlyLoadingStrategy(byte[] fileBytes)
    {
        m_fileBytes = fileBytes;
    }
    
    public PlyLoadingStrategy(byte[] fileBytes, File origFile)
    {
        this.m_fileBytes = fileBytes;
        this.m_origFile = origFile;
    }
    public PlyLoadingStrategy(byte[] fileBytes, byte[] textureBytes, File origFile)
    {
        this.m_textureBytes = textureBytes;
        this.m_fileBytes = fileBytes;
        this.m_origFile = origFile;
    }

    @Override
    public ObjectData load() throws IOException
    {
        try
        {
            PlyReader reader = null;
            InputStream input = null;
            // An empty array falls through to opening m_filePath, which must then be set.
            if (m_fileBytes != null && m_fileBytes.length > 0)
            {
                input = new ByteArrayInputStream(m_fileBytes);
                reader = new PlyReaderFile(input);
            } else
            {
                // Open the file and create the reader.
                File file = new File(m_filePath);
                input = new FileInputStream(file);
                reader = new PlyReaderFile(input);
            }

            List<ElementType> eTypes = reader.getElementTypes();
            // The raw header lines are kept because the texture file name is carried in a comment
            // line, read after the geometry.
            List<String> rawHeaders = PlyHeader.readRawHeaders(m_fileBytes, m_filePath);
            boolean hasNormals = false;
            boolean hasColors = false;
            boolean hasTextureCoordsPerVertex = false;
            boolean hasTextureCoordsPerFace = false;

            for (ElementType eType : eTypes)
            {
                if (isVertex(eType.getName()))
                {
                    List<Property> properties = eType.getProperties();
                    for (Property property : properties)
                    {
                        // Any one of nx, ny or nz marks normals present, and fillVertexBuffer then
                        // reads all three; red/green/blue and s/t work the same way.
                        if (hasNormals(property.getName()))
                        {
                            hasNormals = true;
                        } else if (hasVertexColors(property.getName()))
                        {
                            hasColors = true;
                        } else if (hasTextureCoordinates(property.getName()))
                        {
                            hasTextureCoordsPerVertex = true;
                        }
                    }
                } else if (isFace(eType.getName()))
                {
                    List<Property> properties = eType.getProperties();
                    for (Property property : properties)
                    {
                        if ("texcoord".equals(property.getName()))
                        {
                            hasTextureCoordsPerFace = true;
                        }
                    }
                }
            }

            int verticesDeclared = reader.getElementCount("vertex");
            int facesDeclared = reader.getElementCount("face");
            // Sized for one triangle per declared face; fillIndexBuffer grows these when faces
            // have more corners.
            m_indices = new int[m_topology * facesDeclared];
            m_vertices = new float[verticesDeclared * 3];
            m_normals = hasNormals ? new float[verticesDeclared * 3] : null;
            m_colors = hasColors ? new float[verticesDeclared * 3] : null;
            m_texCoordsPerVertex = hasTextureCoordsPerVertex ? new float[verticesDeclared * 2] : null;
            m_texCoordsPerFace = hasTextureCoordsPerFace ? new float[m_topology * facesDeclared * 2] : null;
            fillBuffers(reader, hasNormals, hasColors, hasTextureCoordsPerVertex, hasTextureCoordsPerFace);

            // When both kinds are declared, per-face coordinates take precedence over per-vertex
            // ones.
            if (hasTextureCoordsPerVertex || hasTextureCoordsPerFace)
            {
                postProcessTexcoords(hasTextureCoordsPerFace);
            }

            if (input != null)
            {
                input.close();
            }

            byte[] textureImage = m_textureBytes;
            if (m_origFile != null)
            {
                // Header lines are checked in order, so when several name a texture the last one
                // read wins.
                for (String header : rawHeaders)
                {
                    // Texture file named in a header comment, relative to the model file
                    if (header.contains("comment") && header.contains("TextureFile"))
                    {
                        int pos = header.indexOf("TextureFile");
                        // The 12 skips the 11 characters of TextureFile plus one separator, so
                        // "comment TextureFile tex.png" yields "tex.png".
                        String metaTextureIndex = header.substring(pos + 12); // skip the following separator

                        if (metaTextureIndex.length() > 0)
                        {
                            Path baseDir = m_origFile.getAbsoluteFile().toPath().getParent();
                            if (baseDir != null)
                            {
                                baseDir = baseDir.normalize();
                                Path texFullPath = baseDir.resolve(metaTextureIndex).normalize();
                                // Only paths that stay inside the model's folder after normalizing
                                // are read, so a name such as ../x.png is ignored; a missing file
                                // makes readAllBytes throw an IOException that is not caught here.
                                if (texFullPath.startsWith(baseDir))
                                {
                                    textureImage = Files.readAllBytes(texFullPath);
                                }
                            }
                        }
                    }
                }
            }
            // Construct the object
            return new ObjectData(m_vertices,
                    m_normals,
                    m_colors,
                    m_texcoords,
                    m_indices,
                    m_topology,
                    textureImage);
        } catch (FileNotFoundException e)
        {
            // Only a missing model file is logged and turns into a null result; other IOExceptions
            // propagate to the caller.
            RxLogWriter.LOG.catching(e);
        }
        return null;
    }

    /**
     * Check whether a given vertex definition contains normals.
     *
     * @param normalName may be "nx", "ny" or "nz".
     * @return
     */
    private boolean hasNormals(String normalName)
    {
        return "nx".equals(normalName) || "ny".equals(normalName) || "nz".equals(normalName);
    }

    /**
     * Check whether a given vertex definition contains RGB colors.
     *
     * @param colorName may be "red", "green" or "blue".
     * @return
     */
    private boolean hasVertexColors(String colorName)
    {
        return "red".equals(colorName) || "green".equals(colorName) || "blue".equals(colorName);
    }

    /**
     * Checks whether a vertex has texture coordinates
     *
     * @param coordinateName may be "s" or "t".
     * @return
     */
    private boolean hasTextureCoordinates(String coordinateName)
    {
        return "s".equals(coordinateName) || "t".equals(coordinateName);
    }

    /**
     * Checks whether a given element type contains vertices
     *
     * @param eTypeName
     * @return
     */
    private boolean isVertex(String eTypeName)
    {
        return "vertex".equals(eTypeName);
    }

    /**
     * Checks whether a given element type contains faces
     *
     * @param eTypeName
     * @return
     */
    private boolean isFace(String eTypeName)
    {
        return "face".equals(eTypeName);
    }

    /**
     * Visits elements in file order; element types other than vertex and face are skipped but
     * still closed before the next reader is requested.
     */
    private void fillBuffers(PlyReader reader, boolean hasNormal, boolean hasColor, boolean hasTextureCoordsPerVertex, boolean hasTextureCoordsPerFace) throws IOException
    {
        ElementReader elReader = reader.nextElementReader();
        while (elReader != null)
        {
            if (isVertex(elReader.getElementType().getName()))
            {
                fillVertexBuffer(elReader, hasNormal, hasColor, hasTextureCoordsPerVertex);
            } else if (isFace(elReader.getElementType().getName()))
            {
                fillIndexBuffer(elReader, hasTextureCoordsPerFace);
            }
            elReader.close();
            elReader = reader.nextElementReader();
        }
    }

    /**
     * Writes x, y, z of the n-th vertex to m_vertices[3n..3n+2] and the optional attributes at
     * matching strides, so the arrays must already be sized from the declared vertex count.
     */
    private void fillVertexBuffer(ElementReader elReader, boolean readNormal, boolean readColor, boolean readTextureCoords) throws IOException
    {
        Element element = elReader.readElement();
        int verticesIndex = 0;
        int normalsIndex = 0;
        int colorsIndex = 0;
        int texIndex = 0;

        while (element != null)
        {
            m_vertices[verticesIndex++] = (float) element.getDouble("x");
            m_vertices[verticesIndex++] = (float) element.getDouble("y");
            m_vertices[verticesIndex++] = (float) element.getDouble("z");

            if (readNormal)
            {
                m_normals[normalsIndex++] = (float) element.getDouble("nx");
                m_normals[normalsIndex++] = (float) element.getDouble("ny");
                m_normals[normalsIndex++] = (float) element.getDouble("nz");
            }

            if (readColor)
            {
                m_colors[colorsIndex++] = (float) element.getDouble("red") * ONE_OVER_255;
                m_colors[colorsIndex++] = (float) element.getDouble("green") * ONE_OVER_255;
                m_colors[colorsIndex++] = (float) element.getDouble("blue") * ONE_OVER_255;
            }

            if (readTextureCoords)
            {
                m_texCoordsPerVertex[texIndex++] = (float) element.getDouble("s");
                m_texCoordsPerVertex[texIndex++] = (float) element.getDouble("t");
            }

            element = elReader.readElement();
        }
    }

    /**
     * Triangulates each face and stores its corner indices, plus texcoords when requested; an
     * empty face element returns at once, leaving the preallocated arrays untouched.
     */
    private void fillIndexBuffer(ElementReader elReader, boolean readTextureCoords) throws IOException
    {
        Element element = elReader.readElement();
        if (element == null)
        {
            return;
        }
        // The first face sizes the buffers; every face is stored as a fan of triangles, and the
        // buffers grow when a later face has more corners
        int topology = element.getIntList("vertex_indices").length;
        if (topology > m_topology)
        {
            // primCount recovers the declared face count, e.g. 10 quads give 10 * 3 * (4 - 2) = 60
            // ints instead of 30.
            int primCount = m_indices.length / m_topology;
            m_indices = new int[m_topology * (topology - 2) * primCount];
            if (readTextureCoords)
            {
                m_texCoordsPerFace = new float[m_topology * (topology - 2) * primCount * 2];
            }
        }
        int i = 0;
        int j = 0;
        while (element != null)
        {
            int[] corners = element.getIntList("vertex_indices");
            // A face with n corners adds 3 * (n - 2) indices; if they do not fit, the index array
            // grows to twice i + 3n and texcoords follow at two floats per index.
            if (i + m_topology * (corners.length - 2) > m_indices.length)
            {
                m_indices = Arrays.copyOf(m_indices, 2 * (i + m_topology * corners.length));
                if (readTextureCoords)
                {
                    m_texCoordsPerFace = Arrays.copyOf(m_texCoordsPerFace, 2 * m_indices.length);
                }
            }
            double[] texcoordinates = readTextureCoords ? element.getDoubleList("texcoord") : null;
            // Fan order: corners [a, b, c, d] give triangles (a, b, c) and (a, c, d); faces with
            // fewer than three corners add nothing.
            for (int t = 1; t < corners.length - 1; t++)
            {
                for (int c : new int[] { 0, t, t + 1 })
                {
                    m_indices[i++] = corners[c];
                    if (readTextureCoords)
                    {
                        // The texcoord list holds an s, t pair per corner, so corner c sits at 2c
                        // and 2c + 1.
                        m_texCoordsPerFace[j++] = (float) texcoordinates[c * 2];
                        m_texCoordsPerFace[j++] = (float) texcoordinates[c * 2 + 1];
                    }
                }
            }

            element = elReader.readElement();
        }
        // Trimming drops the unused tail left by the initial sizing and by doubling.
        m_indices = Arrays.copyOf(m_indices, i);
        if (readTextureCoords)
        {
            m_texCoordsPerFace = Arrays.copyOf(m_texCoordsPerFace, j);
        }
    }

    /**
     * Must follow fillBuffers, since it reads and replaces the arrays filled there.
     */
    public void postProcessTexcoords(boolean perFace)
    {
        if (perFace)
        {
            int verticesLength = m_vertices.length;
            int textureLength = m_texCoordsPerFace.length;
            // Per-face coordinates hold two floats per index while positions hold three per
            // vertex; when these float counts differ, each index gets its own copy of position,
            // normal and color so one coordinate pair lines up with one vertex.
            boolean expandVertices = verticesLength != textureLength;
            if (expandVertices)
            {
                int capacity = m_indices.length;
                float[] expandedVertices = new float[capacity * 3];
                float[] expandedNormals = (m_normals != null) ? new float[capacity * 3] : null;
                float[] expandedColors = (m_colors != null) ? new float[capacity * 3] : null;
                int[] actualIndices = new int[capacity];

                // Example: indices [0, 1, 2, 0, 2, 3] over four vertices become six vertices
                // copied in that order, with indices 0..5.
                for (int i = 0; i < capacity; i++)
                {
                    int index = m_indices[i];
                    expandedVertices[i * 3 + 0] = m_vertices[index * 3 + 0];
                    expandedVertices[i * 3 + 1] = m_vertices[index * 3 + 1];
                    expandedVertices[i * 3 + 2] = m_vertices[index * 3 + 2];

                    if (m_normals != null)
                    {
                        expandedNormals[i * 3 + 0] = m_normals[index * 3 + 0];
                        expandedNormals[i * 3 + 1] = m_normals[index * 3 + 1];
                        expandedNormals[i * 3 + 2] = m_normals[index * 3 + 2];
                    }
                    if (m_colors != null)
                    {
                        expandedColors[i * 3 + 0] = m_colors[index * 3 + 0];
                        expandedColors[i * 3 + 1] = m_colors[index * 3 + 1];
                        expandedColors[i * 3 + 2] = m_colors[index * 3 + 2];
                    }
                    actualIndices[i] = i;
                }
                m_indices = actualIndices;
                m_vertices = expandedVertices;
                m_normals = expandedNormals;
                m_colors = expandedColors;
            }
            m_texcoords = m_texCoordsPerFace;
        } else
        {
            m_texcoords = m_texCoordsPerVertex;
        }
        if (m_texcoords != null)
        {
            // Flip the Y axis for texture coordinates.
            for (int tc = 0; tc < m_texcoords.length / 2; tc++)
            {
                // The first coordinate is left as is; e.g. a second coordinate of 0.25 becomes
                // 0.75.
                m_texcoords[tc * 2 + 1] = 1 - m_texcoords[tc * 2 + 1];
            }
        }
    }
}
