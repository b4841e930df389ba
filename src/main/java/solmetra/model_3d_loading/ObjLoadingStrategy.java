/*
 * Reads an OBJ model with the javagl Obj library, from an in-memory byte array when one is given
 * and otherwise from a file path, and turns it into an ObjectData. load first parses the model,
 * then de-indexes it: each face corner gets its own vertex, normal and texture coordinate, and the
 * index array becomes 0,1,2,..., so all attribute arrays line up one-to-one. When the model names
 * a material file, that file and its first diffuse texture image are read from the folder of
 * m_filePath. The results are held in instance fields and then copied into the returned
 * ObjectData.
 */
package solmetra.model_3d_loading;

import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class ObjLoadingStrategy implements LoadingStrategy
{
    /**
     * Used to open the model when no bytes are given, and also used to locate the material and
     * texture files beside it.
     */
    private String m_filePath;
    private byte[] m_fileBytes;
    /**
     * Working buffers filled by load; each call overwrites them.
     */
    private int[] m_indices;
    private float[] m_vertices;
    private float[] m_normals;
    /**
     * Not assigned anywhere in load, so the ObjectData receives null colors and hasColors returns
     * false.
     */
    private float[] m_colors;
    private float[] m_texcoords;
    private byte[] m_textureImage;
    private int m_topology;
    
    public ObjLoadingStrategy(String filePath)
    {
        m_filePath = filePath;
    }
    
    /**
     * The bytes take precedence in load. filePath is still needed for a model with a material
     * file, because the material and texture are looked up relative to it.
     */
    public ObjLoadingStrategy(byte[] fileBytes, String filePath)
    {
        m_fileBytes = fileBytes;
        m_filePath = filePath;
    }

    @Override
    public ObjectData load() throws IOException
    {
        InputStream stream = null;
        
        // An empty byte array counts as absent, so load falls back to reading m_filePath.
        if(m_fileBytes != null && m_fileBytes.length > 0)
            stream = new ByteArrayInputStream(m_fileBytes);
        else
        {
            File file = new File(m_filePath);
            stream = new FileInputStream(file);
        }
                     
        Obj obj;
        // The stream is closed in finally, so a parse error does not leave the file open.
        try
        {
            obj = ObjReader.read(stream);
        }
        finally
        {
            stream.close();
        }
        
        m_indices = ObjData.getFaceVertexIndicesArray(obj);
        
        m_vertices = ObjData.getVerticesArray(obj);
        
        m_normals = ObjData.getNormalsArray(obj);

        // Requests two components (u, v) per texture coordinate.
        m_texcoords = ObjData.getTexCoordsArray(obj, 2);
        
        // A model without texture coordinates yields an empty array. Setting it to null keeps
        // texcoordInd null and skips texture expansion below.
        if(m_texcoords != null && m_texcoords.length <= 0)
            m_texcoords = null;        
        
        float[] newNormals = null, newTexCoords = null;
        int normalInd[] = null;
        // Any exception while reading normal indices leaves normalInd null, which skips normal
        // expansion, so m_normals keeps its indexed layout.
        try
        {
            normalInd = ObjData.getFaceNormalIndicesArray(obj);
        } catch(Exception e){}
        
        int texcoordInd[] = m_texcoords != null ? ObjData.getFaceTexCoordIndicesArray(obj) : null;
        
        // Treats the index array as triangles, with three indices per face.
        int tris = m_indices.length/3;
        int[] newIndices = new int[m_indices.length];
        if(m_vertices != null)
        {
            // Expand indexed vertices so every face corner gets its own vertex
            float[] newVerts = new float[tris*3*3];
            // For indices [0,1,2,2,1,3], the loop copies vertices 0,1,2,2,1,3 into six consecutive
            // slots (18 floats) and sets newIndices to [0,1,2,3,4,5]. Shared vertices end up
            // duplicated.
            for(int i=0; i<m_indices.length; i++)
            {
                newVerts[i*3 +0] = m_vertices[m_indices[i]*3 + 0];
                newVerts[i*3 +1] = m_vertices[m_indices[i]*3 + 1];
                newVerts[i*3 +2] = m_vertices[m_indices[i]*3 + 2];
               
                newIndices[i] = i;                
            }
            m_vertices = newVerts;
            
            // Normals are expanded only when there is one normal index per vertex index; otherwise
            // m_normals keeps its original, indexed layout.
            if(m_normals != null && normalInd != null && m_indices.length == normalInd.length) //normals and indices for normals exist
            {
                // Sized like the expanded vertex array, because normals also have three components
                // per corner.
                newNormals = new float[m_vertices.length];
                for(int i=0; i<m_indices.length; i++)
                { 
                    newNormals[i*3 +0] = m_normals[normalInd[i]*3 + 0];
                    newNormals[i*3 +1] = m_normals[normalInd[i]*3 + 1];
                    newNormals[i*3 +2] = m_normals[normalInd[i]*3 + 2];                
                }                
                m_normals = newNormals;
            }
            
            if(m_texcoords != null && texcoordInd != null && m_indices.length == texcoordInd.length) //texture and indices for texture exist
            {
                newTexCoords = new float[tris*3*2];
                for(int i=0; i<m_indices.length; i++)
                { 
                    newTexCoords[i*2 +0] = m_texcoords[texcoordInd[i]*2 + 0];
                    // The v coordinate is stored as 1 - v; for example, 0.25 becomes 0.75.
                    newTexCoords[i*2 +1] = 1.0f-m_texcoords[texcoordInd[i]*2 + 1];
                }                
                m_texcoords = newTexCoords;
            }            
            
            // The indices are replaced only inside this branch. If m_vertices is null, the
            // ObjectData constructor then throws NullPointerException.
            m_indices = newIndices;
        }
        
        // Material and texture loading runs only when the model has at least one material group
        // and names an MTL file.
        if(obj.getNumMaterialGroups() > 0)
        {
            obj.getMaterialGroup(0);
            List<String> mtls = obj.getMtlFileNames();
            if(mtls != null && mtls.size() > 0)
            {
                // Resolves against m_filePath even when the model came from bytes, so that path
                // must have a parent folder.
                Path path = Paths.get(m_filePath).toAbsolutePath();
                Path parent = path.getParent();
                Path mtlRelPath = Paths.get(mtls.get(0));
                // Only the file name of the MTL reference is kept; for example, mat/a.mtl resolves
                // to a.mtl in the model folder.
                String mtlAbsPath = parent.toString() + File.separator + mtlRelPath.getFileName();            
                InputStream mtlInputStream = new FileInputStream(mtlAbsPath);            

                List<Mtl> list;
                try
                {
                    list = MtlReader.read(mtlInputStream);
                }
                finally
                {
                    mtlInputStream.close();
                }
                // Only the first material's diffuse map (map_Kd) is read; other materials and map
                // types are ignored.
                if(list != null && list.size() > 0 && list.get(0).getMapKd() != null)
                {
                    String texImageFile = list.get(0).getMapKd();
                    String imPath = parent.toString() + File.separator + texImageFile;
                    // Normalising resolves .. segments, so a reference such as ../x.png ends
                    // outside the model folder and is rejected with IOException before any bytes
                    // are read.
                    Path p = Paths.get(imPath).toAbsolutePath().normalize();
                    if(!p.startsWith(parent.toAbsolutePath().normalize()))
                        throw new IOException("Texture file is outside of the model folder: " + texImageFile);
                    byte[] b = Files.readAllBytes(p);
                    m_textureImage = b;
                }
            }            
        }
        
        return new ObjectData(m_vertices, m_normals, m_colors, m_texcoords, m_indices, m_topology, m_textureImage);
    }    
}
