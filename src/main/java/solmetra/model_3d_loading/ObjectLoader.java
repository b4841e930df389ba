/*
 * Turns 3D model data into an ObjectData, either from a file path or from raw bytes, by choosing a
 * PLY, STL or OBJ loading strategy from the file extension and calling its load method. The
 * path-based load checks, in order, that an extension exists, that it is supported and that the
 * file exists, so each failure gets its own exception before any reading starts. The byte-based
 * load skips the file check and matches the extension by suffix. A separate parse method decodes a
 * fixed little-endian vertex layout straight into an ObjectData without going through any
 * strategy.
 */
package solmetra.model_3d_loading;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;


/**
 * Utility class to load 3d object data. Supported
 * formats are .stl, .ply and .obj
 */
public final class ObjectLoader
{
    private ObjectLoader()
    {

    }

    /**
     * Extracts the extension from the file path
     *
     * @param filePath String
     * @return lower case extension, or an empty string if there is none
     */
    private static String extractExtension(String filePath)
    {
        // The separator is quoted because split takes a regex, and the Windows backslash would
        // otherwise be read as an escape.
        String pattern = Pattern.quote(System.getProperty("file.separator"));
        String parts[] = filePath.split(pattern);
        String filename = parts.length > 0 ? parts[parts.length - 1] : filePath;
        String retVal = "";
        // The condition idx > 0 rejects a dot at position 0, so a name like ".stl" yields an empty
        // extension. For "dir/Model.STL" the result is "stl".
        int idx = filename.lastIndexOf('.');
        if (idx > 0)
        {
            retVal = filename.substring(idx + 1);
            retVal = retVal.toLowerCase();
        }
        return retVal;
    }

    /**
     * Loads the data of the given file path into a data object
     *
     * @param filePath
     * @return
     * @throws FileNotFoundException
     * @throws UnsupportedFileFormat
     */
    public static ObjectData load(String filePath) throws UnsupportedFileFormat, FileNotFoundException, IOException
    {
        String ext = extractExtension(filePath);
        // An empty extension is reported as a missing file rather than an unsupported format.
        if (ext.isEmpty())
        {
            throw new FileNotFoundException("File "
                    + filePath + " is not a file.");
        }

        if (!isFormatSupported(ext))
        {
            throw new UnsupportedFileFormat(ext);
        }

        if (!isFileFound(filePath))
        {
            throw new FileNotFoundException("File "
                    + filePath + " was not found.");
        }
        ObjectData objectData = null;
        try
        {
            // The extension here is already lower case and has no dot, so exact comparison works;
            // "stl" and "stlo" both use the STL strategy, and any other supported value falls
            // through to OBJ.
            LoadingStrategy loader = "ply".equals(ext) 
                    ? new PlyLoadingStrategy(filePath)
                    : ("stl".equals(ext) || "stlo".equals(ext)) 
                    ? new StlLoadingStrategy(filePath)
                    : new ObjLoadingStrategy(filePath);
            objectData = loader.load();
        }
        catch (IOException e)
        {
            throw e;
        }
        return objectData;
    }

    /**
     * Loads the data of the given file bytes into a data object
     *
     * @param stlBytes
     * @param textureBytes
     * @param ext
     * @param origFile
     * @return
     * @throws UnsupportedFileFormat
     * @throws FileNotFoundException
     * @throws IOException 
     */
    public static ObjectData load(byte[] stlBytes, byte[] textureBytes, String ext, File origFile) throws UnsupportedFileFormat, FileNotFoundException, IOException
    {
        // A null or empty array is rejected here, and the message shows either the length or NULL.
        if (stlBytes == null || stlBytes.length < 1)
        {
            throw new FileNotFoundException("File bytes are missing " + (stlBytes != null ? stlBytes.length : "NULL"));
        }
        if (ext.isEmpty())
        {
            throw new FileNotFoundException("File extension was missing.");
        }

        if (!isFormatSupported(ext))
        {
            throw new UnsupportedFileFormat(ext);
        }

        ObjectData objectData = null;
        try
        {
            // The suffix test accepts both "ply" and ".ply", which are the two forms
            // isFormatSupported lets through. The OBJ branch calls origFile.getAbsolutePath(), so
            // origFile must be non-null for OBJ input.
            LoadingStrategy loader = ext.toLowerCase().endsWith("ply") 
                    ? new PlyLoadingStrategy(stlBytes, textureBytes,  origFile)
                    : (ext.toLowerCase().endsWith("stl") || ext.toLowerCase().endsWith("stlo")) 
                    ? new StlLoadingStrategy(stlBytes)
                    : new ObjLoadingStrategy(stlBytes, origFile.getAbsolutePath()); 
            objectData = loader.load();
        }
        catch (IOException e)
        {
            throw e;
        }
        return objectData;
    }

    /**
     * Checks whether the loaders support the given extension
     *
     * @param ext extension for the file name
     * @return
     */
    private static boolean isFormatSupported(String ext)
    {
        // Both dotted and undotted forms are accepted, because the path overload passes the bare
        // extension while byte callers may pass it with a leading dot.
        String extLo = ext.toLowerCase();
        return "ply".equals(extLo)
                || "stl".equals(extLo) || "stlo".equals(extLo)
                || "obj".equals(extLo)
                
                || ".ply".equals(extLo)
                || ".stl".equals(extLo) || ".stlo".equals(extLo)
                || ".obj".equals(extLo);
    }

    /**
     * Check for the existence of the file in the path
     *
     * @param filePath file to be loaded
     * @return
     */
    private static boolean isFileFound(String filePath)
    {
        File file = new File(filePath);
        // Returns false for directories as well as for missing paths.
        return file.exists() && file.isFile();
    }

    /**
     * The layout is an 80-byte skipped header, then four little-endian ints (vertex count and the
     * normal, colour and texture flags, where a flag is set only when it equals 1), then one
     * record per vertex. Vertex data starts at byte 96.
     */
    public static ObjectData parse(byte[] byteData, String extension)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteData);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int bufferIndex = 0;

        ObjectData data = new ObjectData();

        //HEADER: 80 bytes skipped, then the number of vertices,
        //has normals, has colors and has texture coordinates flags
        bufferIndex += 80;
        int verticeCount = byteBuffer.getInt(bufferIndex);
        bufferIndex += 4;
        boolean hasStl = byteBuffer.getInt(bufferIndex) == 1;
        bufferIndex += 4;
        boolean hasCol = byteBuffer.getInt(bufferIndex) == 1;
        bufferIndex += 4;
        boolean hasTex = byteBuffer.getInt(bufferIndex) == 1;
        bufferIndex += 4;

        // Each index equals its vertex position, so the output is unindexed: for a count of 4,
        // indices are 0..3 and the vertex array holds 12 floats.
        int[] indices = new int[verticeCount];
        float[] vertices = new float[verticeCount * 3];
        float[] stls = hasStl ? new float[verticeCount * 3] : null;
        float[] cols = hasCol ? new float[verticeCount * 3] : null;
        float[] texs = hasTex ? new float[verticeCount * 2] : null;

        int vertexIndex = 0;
        int stlIndex = 0;
        int colIndex = 0;
        int texIndex = 0;

        for (int i = 0; i < verticeCount; i++)
        {
            indices[i] = i;
            // Absolute getFloat calls leave the buffer position unchanged, so bufferIndex alone
            // tracks the read offset.
            vertices[vertexIndex++] = byteBuffer.getFloat(bufferIndex);
            vertices[vertexIndex++] = byteBuffer.getFloat(bufferIndex + 4);
            vertices[vertexIndex++] = byteBuffer.getFloat(bufferIndex + 8);
            bufferIndex += 12;

            if (hasStl)
            {
                stls[stlIndex++] = byteBuffer.getFloat(bufferIndex);
                stls[stlIndex++] = byteBuffer.getFloat(bufferIndex + 4);
                stls[stlIndex++] = byteBuffer.getFloat(bufferIndex + 8);
                bufferIndex += 12;
            }
            if (hasCol)
            {
                cols[colIndex++] = byteBuffer.getFloat(bufferIndex);
                cols[colIndex++] = byteBuffer.getFloat(bufferIndex + 4);
                cols[colIndex++] = byteBuffer.getFloat(bufferIndex + 8);
                bufferIndex += 12;
            }
            if (hasTex)
            {
                texs[texIndex++] = byteBuffer.getFloat(bufferIndex);
                texs[texIndex++] = byteBuffer.getFloat(bufferIndex + 4);
                bufferIndex += 12;
            }
        }

        data.setVertices(vertices);
        data.setIndices(indices);
        // Topology is set to 3, the same value the STL strategy passes to ObjectData.
        data.setTopology(3);

        // Optional arrays are set only when their flag is on, so the ObjectData leaves normals,
        // colours or texture coordinates unset otherwise.
        if (hasStl)
        {
            data.setNormals(stls);
        }
        if (hasCol)
        {
            data.setColors(cols);
        }
        if (hasTex)
        {
            data.setTextureCoordinates(texs);
        }
        return data;
    }
}
