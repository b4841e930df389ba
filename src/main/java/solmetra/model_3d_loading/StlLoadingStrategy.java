/*
 * Reads STL geometry from a file path or from an in-memory byte array, with the array taking
 * precedence when it is non-empty. load first opens a stream only to classify the 80-byte header
 * and closes it, then reads the full data again and parses it as binary STL. Vertices and
 * per-vertex normals are kept in fields that the parser fills and load then wraps in an
 * ObjectData. When the data is not classed as binary, or its size does not match the facet count,
 * load returns null instead of throwing.
 */
package solmetra.model_3d_loading;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

public class StlLoadingStrategy implements LoadingStrategy
{

    private String m_filePath;

    byte[] m_fileBytes;

    private float[] m_vertices;
    private float[] m_normals;

    public StlLoadingStrategy(String filePath)
    {
        m_filePath = filePath;
    }

    public StlLoadingStrategy(byte[] fileBytes)
    {
        m_fileBytes = fileBytes;
    }

    @Override
    public ObjectData load() throws IOException
    {
        try
        {
            boolean isBinary = false;
            InputStream input = null;
            // An empty array is treated like an absent one, so the file path is used in that case.
            if (m_fileBytes != null && m_fileBytes.length > 0)
            {
                input = new ByteArrayInputStream(m_fileBytes);
                isBinary = isBinarySTL(input);
            } else
            {
                File file = new File(m_filePath);
                input = new FileInputStream(file);
                isBinary = isBinarySTL(input);
            }
            // The input stream is used only for classification; the data is read again afterwards
            // from m_fileBytes or from the file.
            if (input != null)
            {
                input.close();
            }

            // Only binary STL is supported
            boolean loadedSuccessfully = false;
            if (isBinary)
            {
                loadedSuccessfully = tryLoadingBinaryStlContents();
            } else
            {
                loadedSuccessfully = false;
            }
            ObjectData data = null;
            // If loading fails, data stays null and the caller gets null, not an exception.
            if (loadedSuccessfully)
            {
                data = new ObjectData(this.m_vertices, this.m_normals, 3);
            }

            return data;
        } catch (IOException e)
        {
            throw e;
        }
    }

    /**
     * Returns false when the size check in parseBinaryFileFast fails, and throws only if no data
     * could be read.
     */
    private boolean tryLoadingBinaryStlContents() throws IOException
    {
        byte[] data = null;
        if (m_fileBytes != null && m_fileBytes.length > 0)
        {
            data = m_fileBytes;
        } else
        {
            File file = new File(m_filePath);
            data = readAsBytes(file);
        }
        if (data == null)
        {
            throw new IOException("STL data read failed");
        }
        return parseBinaryFileFast(data);
    }

    private boolean isBinarySTL(InputStream input) throws IOException
    {
        DataInputStream ds = new DataInputStream(input);
        byte[] headerB = new byte[80];
        ds.read(headerB, 0, 80);
        String header = new String(headerB);
        // The header is checked first for "binary" and then for "ascii", case-insensitively; a
        // header that contains neither falls through to scanning the following 80-byte chunks for
        // byte values.
        boolean isBinaryStl = Pattern.compile(Pattern.quote("binary"), Pattern.CASE_INSENSITIVE)
                .matcher(header).find();
        if (isBinaryStl)
        {
            ds.close();
            return true;
        } else
        {
            boolean isAsciiStl = Pattern.compile(Pattern.quote("ascii"), Pattern.CASE_INSENSITIVE)
                    .matcher(header).find();
            if (isAsciiStl)
            {
                ds.close();
                return false;
            } else
            {
                while (ds.read(headerB, 0, 80) > 0)
                {
                    for (int i = 0; i < headerB.length; i++)
                    {
                        if ((headerB[i] < 32 || headerB[i] > -91) && !Character.isWhitespace(headerB[i]))
                        {
                            ds.close();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // read all bytes
    private byte[] readAsBytes(File file) throws IOException
    {
        // The buffer size is fixed from file.length() up front, and the file is then copied in 1
        // MiB chunks until read returns no more data.
        int len = (int) file.length();
        byte[] result = new byte[len];

        byte[] chunk = new byte[1024 * 1024];
        int pos = 0;
        int readed = 1;
        FileInputStream fis = new FileInputStream(file);
        while (readed > 0)
        {
            readed = fis.read(chunk);
            if (readed > 0)
            {
                System.arraycopy(chunk, 0, result, pos, readed);
                pos += readed;
            }
        }
        fis.close();
        return result;
    }

    private boolean parseBinaryFileFast(byte[] data)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // A binary STL has an 80-byte header, a little-endian int triangle count, and then 50
        // bytes per facet.
        int index = 80;

        // normal and three vertices of three floats each, plus a two byte attribute
        int FACET_BYTE_SIZE = 4 * 3 * 4 + 2;

        int triCount = byteBuffer.getInt(index);
        int vrtCount = triCount * 3;

        index += 4;

        // The total size must match exactly: for 2 triangles that is 2*50+80+4 = 184 bytes, and
        // any other length is rejected before the arrays are allocated.
        long expectedByteCount = triCount * FACET_BYTE_SIZE + 80 + 4;

        if (data.length != expectedByteCount)
        {
            return false;
        }

        // Size matches a binary STL, parse the facets
        m_vertices = new float[vrtCount * 3];
        m_normals = new float[vrtCount * 3];

        int bufferIndex = 0;
        int targetIndex = 0;

        for (int i = 0; i < triCount; i++)
        {
            float normalX = byteBuffer.getFloat(index);
            float normalY = byteBuffer.getFloat(index + 4);
            float normalZ = byteBuffer.getFloat(index + 8);

            // The single facet normal is written three times so that m_normals lines up one-to-one
            // with the three vertices of the facet.
            m_normals[targetIndex++] = normalX;
            m_normals[targetIndex++] = normalY;
            m_normals[targetIndex++] = normalZ;

            m_normals[targetIndex++] = normalX;
            m_normals[targetIndex++] = normalY;
            m_normals[targetIndex++] = normalZ;

            m_normals[targetIndex++] = normalX;
            m_normals[targetIndex++] = normalY;
            m_normals[targetIndex++] = normalZ;

            index += 3 * 4;

            m_vertices[bufferIndex++] = byteBuffer.getFloat(index);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 4);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 8);

            index += 3 * 4;

            m_vertices[bufferIndex++] = byteBuffer.getFloat(index);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 4);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 8);

            index += 3 * 4;

            m_vertices[bufferIndex++] = byteBuffer.getFloat(index);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 4);
            m_vertices[bufferIndex++] = byteBuffer.getFloat(index + 8);

            index += 3 * 4;
            // These two bytes are the attribute field that ends each facet; they are skipped and
            // not stored.
            index += 2;

        }
        return true;
    }
}
