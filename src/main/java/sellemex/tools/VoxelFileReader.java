/*
 * Parses a voxel buffer made of eight newline-terminated text header lines followed by raw voxel
 * bytes. load3DData walks the header one line at a time and fills the resolution, size, shell
 * size, offset, scale, color and byte-count fields. It then copies the declared number of payload
 * bytes into m_VoxelData. The getters return the built-in defaults until load3DData has run.
 * getBytesFromFile reads a whole file into a byte array of the kind load3DData expects.
 */
package sellemex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import ralradex.tools.RxLogWriter;

public class VoxelFileReader implements IVoxelSource
{
    
    /**
     * Payload copied by load3DData; it stays null until that method succeeds.
     */
    protected byte[] m_VoxelData;
    /**
     * These initial values remain in effect when a header line lacks the matching token.
     */
    protected int m_OrigRes = 400,
            m_XSize = 0,
            m_YSize = 0,
            m_ZSize = 0,
            m_ColorR = 0,
            m_ColorG = 0,
            m_ColorB = 0,
            m_ByteCount = 0;
    protected double m_ShellSize = 0.025;
    protected double m_VoxelingOffsetX = 0.0;
    protected double m_VoxelingOffsetY = 0.0;
    protected double m_VoxelingOffsetZ = 0.0;
    protected double m_VoxelingScale = 1.0;
    
    public int getVoxelizingRes()
    {
        return m_OrigRes;
    }

    public int getSizeX()
    {
        return m_XSize;
    }

    public int getSizeY()
    {
        return m_YSize;
    }

    public int getSizeZ()
    {
        return m_ZSize;
    }

    public double getVoxelizingOffsetX()
    {
        return m_VoxelingOffsetX;
    }

    public double getVoxelizingOffsetY()
    {
        return m_VoxelingOffsetY;
    }

    public double getVoxelizingOffsetZ()
    {
        return m_VoxelingOffsetZ;
    }
    
    public double getVoxelingScale()
    {
        return m_VoxelingScale;
    }
    
    public byte[] load3DData(byte[] bytes)
    {
        // The scan position is shared by all eight header lines and ends on the first payload
        // byte.
        int pos = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++)
        {
            // Each byte is cast straight to a char, so only single-byte text decodes as written.
            // The scan stops at a newline or at the end of the array.
            while (pos < bytes.length && (bytes[pos] & 255) != (int)'\n')
            {
                sb.append((char)bytes[pos++]);
            }
            // For example, a second line "RES 256" sets m_OrigRes to 256. A non-numeric token
            // throws NumberFormatException out of this method.
            if (i == 1)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_OrigRes = Integer.parseInt(s);
                    }
                    count++;
                }
            }
            else if (i == 2)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        // For example, "SIZE 64 64 32" sets the X, Y and Z sizes to 64, 64 and 32.
                        // Extra tokens after the fourth are ignored.
                        m_XSize = Integer.parseInt(s);
                    }
                    else if (count == 2)
                    {
                        m_YSize = Integer.parseInt(s);
                    }
                    else if (count == 3)
                    {
                        m_ZSize = Integer.parseInt(s);
                    }
                    count++;
                }
            }
            else if (i == 3)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_ShellSize = Double.parseDouble(s);
                    }
                    count++;
                }
            }
            else if (i == 4)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_VoxelingOffsetX = Double.parseDouble(s);
                    }
                    if (count == 2)
                    {
                        m_VoxelingOffsetY = Double.parseDouble(s);
                    }
                    if (count == 3)
                    {
                        m_VoxelingOffsetZ = Double.parseDouble(s);
                    }
                    count++;
                }
            }
            else if (i == 5)
            {
                // Get VoxelizingScale from byte stream
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_VoxelingScale = Double.parseDouble(s);
                    }
                    count++;
                }
            }
            else if (i == 6)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_ColorR = Integer.parseInt(s);
                    }
                    if (count == 2)
                    {
                        m_ColorG = Integer.parseInt(s);
                    }
                    if (count == 3)
                    {
                        m_ColorB = Integer.parseInt(s);
                    }
                    count++;
                }
            }
            else if (i == 7)
            {
                int count = 0;
                StringTokenizer st = new StringTokenizer(sb.toString());
                while (st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (count == 1)
                    {
                        m_ByteCount = Integer.parseInt(s);
                    }
                    count++;
                }
            }
            // Clearing the buffer here keeps each line's text from running into the next line.
            sb.delete(0, sb.length());
            // This steps past the newline. If the header ran out of bytes, pos ends beyond the
            // array, which the check below rejects.
            pos++;
        }
        // Testing byteCount > length - pos avoids the int overflow that pos + byteCount could
        // cause. For example, with length 1000 and pos 120, a count of 900 exceeds 880 and throws.
        if (m_ByteCount < 0 || pos > bytes.length || m_ByteCount > bytes.length - pos)
        {
            throw new IllegalArgumentException("Invalid voxel data byte count: " + m_ByteCount);
        }
        m_VoxelData = new byte[m_ByteCount];
        // The check above guarantees the bound, so this copies exactly m_ByteCount bytes.
        for (int i = pos; i < bytes.length && i - pos < m_ByteCount; i++)
        {
            m_VoxelData[i - pos] = bytes[i];
        }
        // The same array is kept in the field, so changes the caller makes are also seen through
        // getVoxelData.
        return m_VoxelData;
    }
    
    public byte[] getVoxelData()
    {
        return m_VoxelData;
    }
    
    /**
     * Reads the whole file into memory. It returns null if the file length exceeds the int range.
     */
    private byte[] getBytesFromFile(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);
        
        // Get the size of the file
        long length = file.length();
        
        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE)
        {
            RxLogWriter.LOG.info("VoxFileReader:getBytesFromFile() -  File is too large to process"); // File is too
                                                                                                      // large
            return null;
        }
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // A single read may return fewer bytes than asked for, so the loop continues until the
        // array is full or read signals end of stream with -1.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }
        
        // A short read is only logged. The unread tail of the array stays zero.
        if (offset < bytes.length)
        {
            RxLogWriter.LOG.info("VoxFileReader:getBytesFromFile() - Could not completely read file " + file.getName());
        }
        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
    
}
