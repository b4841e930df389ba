/*
 * Parses a byte array made of newline-terminated text header lines followed by binary sections:
 * grid points, bit-packed triangle flags, a texture image and, for version 3 and up, a thumbnail
 * image. The constructor runs loadData, which keys each header line on its first token, checks the
 * declared section sizes against the data length, and then decodes each section at offsets derived
 * from those sizes. The parsed fields are exposed through getters and are packed into SurfaceModel
 * objects together with a 4x4 offset matrix built from the header's angles and translation. Static
 * helpers convert between boolean triangle arrays and the packed byte form.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;

/**
 * Each instance keeps the state of its last loadData call. Calling loadData again overwrites only
 * the fields that the new header sets; fields whose tags are absent keep their earlier values.
 */
public class ProFaceImageReader {
    
    private static final int HEADER_FIELD_COUNT = 7;
    private static final byte SPACE = 0x20;
    /**
     * Only the lengths of these marker strings are used: the parser skips the marker plus one byte
     * and does not compare the marker text.
     */
    private static final String GEO_START = "GEO_START";
    /**
     * Byte value that ends each header line. Data bytes are masked to 0..255 before they are
     * compared with it.
     */
    private static final int DELIMITER = 0x0A;
    private static final String TEX_START = "TEX_START";
    private static final String THUMB_START = "THUMB_START";
    
    /**
     * Tags are matched case-insensitively against the first token of each header line. DATE, TIME,
     * SERIAL_NUMBER, GEO_GRID_WIDTH and GEO_GRID_HEIGHT are matched through literal strings
     * instead.
     */
    private static enum HEADER_TAGS {
        PROFACE,
        VERSION,
        GRID_WIDTH,
        GRID_HEIGHT,
        GEO_POINT_SIZE,
        OFFSET_X,
        OFFSET_Y,
        OFFSET_Z,
        OFFSET_RX,
        OFFSET_RY,
        OFFSET_RZ,
        TARGET_X,
        TARGET_Y,
        TARGET_Z,
        XRAY_TARGET_X,
        XRAY_TARGET_Y,
        XRAY_TARGET_Z,
        DISABLED_TRIANGLE_ARRAY_SIZE,
        TEX_FORMAT,
        TEX_SIZE,
        THUMB_FORMAT,
        THUMB_SIZE
    }
    
    /**
     * Bit masks in least-significant-first order: triangle index n lives in byte n/8 under
     * m_MASK[n%8]. For example, index 10 is byte 1, mask 0x04.
     */
    private static final int[] m_MASK = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
    private String m_Filename;
    
    private int m_Version = 0;
    private String m_SerialNumber = "";
    private int m_Date = 0;
    private int m_Time = 0;
    
    // geo section
    private int m_GridWidth = 64;
    /**
     * The defaults of 64 hold until a GEO_GRID_WIDTH or GEO_GRID_HEIGHT line replaces them. A
     * height of exactly 3 selects the import-model handling in loadData and getSurfaceModel.
     */
    private int m_GridHeight = 64;
    /**
     * Bytes per grid point as declared in the header. It is multiplied by the point count to size
     * the geometry section and to locate every later section.
     */
    private int m_GeoPointByteSize = 0;
    
    // texture section
    private int m_TexByteSize = 0;
    private String m_TexFormat = "";
    /**
     * Raw texture bytes as stored in the data, kept next to the decoded image and returned by
     * getTextureImageData.
     */
    private byte[] m_TexByteBuffer;
    private BufferedImage m_TextureImage;
    
    /**
     * Stays null unless setTexCoords is called. Only getSurfaceModel passes it on, and only for
     * grids whose height is not 3.
     */
    private float[] m_TexCoords = null;
    
    // thumbnail section
    private int m_ThumbByteSize = 0;
    private String m_ThumbFormat = "";
    private byte[] m_ThumbByteBuffer;
    private BufferedImage m_ThumbImage;
    
    /**
     * One slot per grid point, in the order the points appear in the data. A slot whose flag byte
     * is zero stays null.
     */
    private Point3f[] m_MeshF;
    
    private static boolean m_UseTexture = true;
    
    private int[] m_Indices;
    
    /**
     * Byte length of the packed triangle section after the geometry. It enters the texture offset
     * for every version, so a file without this tag contributes 0 there.
     */
    private int m_DisabledTriangleArraySize;
    /**
     * One flag per triangle, two triangles per grid cell; true means the matching stored bit was
     * set. Stays null for grids of height 3.
     */
    private boolean[] m_DisabledTriangleArray;
    
    /**
     * Translation and Euler angles that getOffset() combines into a single matrix.
     */
    private double m_OffsetX = 0;
    private double m_OffsetY = 0;
    private double m_OffsetZ = 0;
    private double m_OffsetRx = 0;
    private double m_OffsetRy = 0;
    private double m_OffsetRz = 0;
    
    private double m_TargetX = 0;
    private double m_TargetY = 0;
    private double m_TargetZ = 0;
    
    private double m_XRayTargetX = 0;
    private double m_XRayTargetY = 0;
    private double m_XRayTargetZ = 0;
    
    /**
     * When true, loadData stops right after the header and reads none of the binary sections.
     */
    private boolean m_ReadOnlyHeader = false;
    
    /**
     * Any exception from loadData is logged rather than thrown, and the boolean result is
     * discarded. A caller can therefore receive a partly filled reader with no error signalled.
     */
    public ProFaceImageReader(byte[] bytes) {
        try {
            loadData(bytes);
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Copies like Arrays.copyOfRange: the result has length to - from, and any part past the end
     * of original stays zero. For example, length 10 with from 8 and to 12 yields four bytes, the
     * last two zero. A from beyond original.length makes the copy length negative, so arraycopy
     * throws.
     */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        int newLength = to - from;
        if (newLength < 0) {
            throw new IllegalArgumentException(from + " > " + to);
        }
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * The array is stored as given and is read later by getSurfaceModel, so it must be set before
     * that call.
     */
    public void setTexCoords(float[] texCoords) {
        m_TexCoords = texCoords;
    }

    /**
     * Returns false when the section sizes do not fit the data or when mesh, texture or thumbnail
     * decoding fails. The header loop has no length bound, so the data must contain a closing
     * TEX_SIZE line (version 2 or lower) or THUMB_SIZE line, or indexing runs past the array.
     */
    public boolean loadData(byte[] bytes) {
        
        boolean returnValue = true;
        
        int pos = 0;
        StringBuffer sb = new StringBuffer();
        String tag = "";
        
        // Bytes collect in sb until a newline arrives; the line is then dispatched on its first
        // token. Only TEX_SIZE (for version 2 or lower) and THUMB_SIZE leave the loop, each with
        // pos just past its newline.
        header: while ((true)) {
            
            if ((bytes[pos] & 0xFF) != DELIMITER) {
                sb.append((char) bytes[pos++]);
            } else {
                // For an empty line no token is read, so tag keeps the previous line's value and
                // that branch runs again with nothing to parse.
                StringTokenizer st = new StringTokenizer(sb.toString());
                if (st.hasMoreTokens()) {
                    tag = st.nextToken();
                }
                
                // The identifying first line is accepted without reading any value from it.
                if (tag.equalsIgnoreCase(HEADER_TAGS.PROFACE.name())) {
                    
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.VERSION.name())) {
                    // Only the first value token is used and any extra tokens are skipped. Every
                    // branch below follows this same pattern.
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            // A non-numeric value here throws NumberFormatException out of
                            // loadData, unlike DATE and TIME below. The same holds for the other
                            // integer and double tags.
                            m_Version = Integer.parseInt(s);
                        }
                        ++count;
                    }
                } else if (tag.equalsIgnoreCase("DATE")) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            try {
                                // Unparsable text is ignored, and m_Date keeps its previous value.
                                m_Date = Integer.parseInt(s);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ++count;
                    }					
                } else if (tag.equalsIgnoreCase("TIME")) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            try {
                                m_Time = Integer.parseInt(s);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ++count;
                    }					
                } else if (tag.equalsIgnoreCase("SERIAL_NUMBER")) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_SerialNumber = s;
                        }
                        ++count;
                    }
                } else if (tag.equalsIgnoreCase("GEO_GRID_WIDTH")) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            // Width and height are checked only later, by sectionsFit, which
                            // rejects values of zero or less.
                            m_GridWidth = Integer.parseInt(s);
                        }
                        ++count;
                    }
                } else if (tag.equalsIgnoreCase("GEO_GRID_HEIGHT")) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_GridHeight = Integer.parseInt(s);						
                        }
                        ++count;
                    }					
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.GEO_POINT_SIZE.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_GeoPointByteSize = Integer.parseInt(s);						
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_X.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetX = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_Y.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetY = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_Z.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetZ = Double.parseDouble(s);					
                        }
                        ++count;
                    }		
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_RX.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetRx = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_RY.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetRy = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.OFFSET_RZ.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_OffsetRz = Double.parseDouble(s);					
                        }
                        ++count;
                    }	
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.TARGET_X.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_TargetX = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.TARGET_Y.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_TargetY = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.TARGET_Z.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_TargetZ = Double.parseDouble(s);					
                        }
                        ++count;
                    }		
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.XRAY_TARGET_X.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_XRayTargetX = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.XRAY_TARGET_Y.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_XRayTargetY = Double.parseDouble(s);					
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.XRAY_TARGET_Z.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_XRayTargetZ = Double.parseDouble(s);					
                        }
                        ++count;
                    }	
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.DISABLED_TRIANGLE_ARRAY_SIZE.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_DisabledTriangleArraySize = Integer.parseInt(s);						
                        }
                        ++count;
                    }						
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.TEX_FORMAT.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_TexFormat = s;						
                        }
                        ++count;
                    }
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.TEX_SIZE.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_TexByteSize = Integer.parseInt(s);
                        }
                        ++count;
                    }
                    sb.delete(0, sb.length());
                    // Header read unless thumbnail tags follow (version > 2)
                    //=======================================================
                    if (m_Version <= 2) {
                        ++pos;
                        break header;
                    }
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.THUMB_FORMAT.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_ThumbFormat = s;						
                        }
                        ++count;
                    }
                } else if (tag.equalsIgnoreCase(HEADER_TAGS.THUMB_SIZE.name())) {
                    int count = 0;
                    while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (count == 0) {
                            m_ThumbByteSize = Integer.parseInt(s);
                        }
                        ++count;
                    }
                    sb.delete(0, sb.length());
                    // Header read
                    //============
                    ++pos;
                    break header;
                }
                // Clearing sb and stepping over the newline prepares the next header line.
                sb.delete(0, sb.length());
                ++pos;
            }
        }
        
        if (m_ReadOnlyHeader) {
            return true;
        }
        
        // The size check runs before any section is read, so bad header sizes return false instead
        // of indexing outside the data.
        if (!sectionsFit(bytes.length, pos)) {
            RxLogWriter.LOG.catching(new IOException("ProFace header does not match data length"));
            return false;
        }
        
        // This int product cannot overflow, because sectionsFit already confirmed that it does not
        // exceed the remaining length.
        int geoPointCount = m_GridWidth * m_GridHeight;
        
        // Extract mesh
        m_MeshF = new Point3f[geoPointCount];

        // Get the mesh vertices
        // =====================
        pos += GEO_START.length() + 1;
        // Geometry starts after the marker text and its one terminator byte. With 64x64 points of
        // 25 bytes each, to = pos + 102400.
        int to = geoPointCount * m_GeoPointByteSize + pos;
        try {
            // each point: one flag byte followed by x, y, z as 8-byte doubles
            for (int i = pos, j = 0; i < to; i += 25, ++j) {
                // A zero flag means no point, so m_MeshF[j] stays null. Each coordinate is read as
                // a big-endian double and narrowed to float.
                if ((bytes[i] & 0xFF) > 0) {
                    double x = Double.longBitsToDouble(bytesToLong(bytes, i+1));
                    double y = Double.longBitsToDouble(bytesToLong(bytes, i+1+8));
                    double z = Double.longBitsToDouble(bytesToLong(bytes, i+1+8+8));
                    m_MeshF[j] = new Point3f((float) x, (float) y, (float) z);
                }
            }
        } catch (Exception e) {
            // On failure the remaining points are abandoned, but parsing still goes on with the
            // later sections.
            returnValue = false;
            RxLogWriter.LOG.catching(e);
        }
        
        // From version 2 on, the packed triangle bits follow the geometry directly. copyOfRange
        // pads with zeros if the data ends before the declared size.
        if (m_Version > 1) {
            int startPos = pos + geoPointCount * m_GeoPointByteSize;
            int endPos = startPos + m_DisabledTriangleArraySize;
            byte[] visibleArray = copyOfRange(bytes, startPos, endPos);
            // For height-3 grids the bits are copied but not unpacked, so m_DisabledTriangleArray
            // stays null.
            if (m_GridHeight != 3) {
                m_DisabledTriangleArray = getDisabledTriangleArray(m_GridWidth, m_GridHeight, visibleArray);
            }
        } else {
            // Version 1 stores no triangle bits, so every triangle starts enabled. A 64x64 grid
            // gives 2*63*63 = 7938 false entries.
            int triXCount = m_GridWidth - 1;
            int triYCount = m_GridHeight - 1;
            int triangleCount = 2 * triXCount * triYCount;
            
            if (m_GridHeight != 3) {
                m_DisabledTriangleArray = new boolean[triangleCount];
            }
        }

        // skip geo and visibility sections to the texture data
        pos += geoPointCount * m_GeoPointByteSize + m_DisabledTriangleArraySize + TEX_START.length() + 1;
        // pos now points at the first texture byte, past the geometry, the triangle bits and the
        // texture marker.
        m_TexByteBuffer = copyOfRange(bytes, pos, pos + m_TexByteSize);
        try {
            m_TextureImage = IpFile.readAsBufferedImage(m_TexByteBuffer, m_TexFormat);            
        } catch (Exception e) {
            returnValue = false;
            RxLogWriter.LOG.catching(e);
        }
        
        // The thumbnail takes every byte from just after its marker to the end of the data.
        if (m_Version > 2) {
            pos += m_TexByteSize + THUMB_START.length() + 1;
            m_ThumbByteBuffer = copyOfRange(bytes, pos, bytes.length);
            try {
                m_ThumbImage = ImageTools.loadFromByteArr(m_ThumbByteBuffer, m_ThumbFormat);
            } catch (Exception e) {
                returnValue = false;
                RxLogWriter.LOG.catching(e);
            }
        }
        
        return returnValue;
    }

    /**
     * Uses long arithmetic so large header values cannot overflow before the comparison. Checking
     * pointCount against the available bytes first keeps the later product within long range.
     * Example: a 64x64 grid with 25-byte points, 993 triangle bytes and 5000 texture bytes needs
     * 10 + 102400 + 993 + 10 + 5000 = 108413 bytes after the header. The thumbnail is not counted.
     */
    private boolean sectionsFit(int length, int pos) {
        if (m_GridWidth <= 0 || m_GridHeight <= 0 || m_GeoPointByteSize < 0
                || m_DisabledTriangleArraySize < 0 || m_TexByteSize < 0) {
            return false;
        }
        long available = (long) length - pos;
        long pointCount = (long) m_GridWidth * m_GridHeight;
        if (pointCount > available) {
            return false;
        }
        long required = GEO_START.length() + 1 + pointCount * m_GeoPointByteSize
                + m_DisabledTriangleArraySize + TEX_START.length() + 1 + m_TexByteSize;
        return required <= available;
    }

    /**
     * Big-endian: the byte at offset ends up most significant. The XOR works as OR here because
     * the low 8 bits are zero after each shift. Requires offset + 8 <= bytes.length.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
        long l = 0;
        for (int i = offset; i < (offset+8); ++i) {
            l = l << 8;
            l = l ^ (bytes[i] &0xFF);
        }
        return l;
    }
    
    /**
     * Unpacks trianglesCount bits in least-significant-first order, so visibleArray needs at least
     * ceil(trianglesCount/8) bytes. For example, index 13 reads byte 1 under mask 0x20.
     */
    public static boolean[] getDisabledTriangleArray(int trianglesCount, byte[] visibleArray) {
        boolean[] disabledTriangleArray = new boolean[trianglesCount];
        int byteIndex = 0;
        int remainder = 0;
        for (int index = 0; index < trianglesCount; ++index) {
            byteIndex = index / 8;
            remainder = index % 8;
            int test = visibleArray[byteIndex] & 0xFF;
            if ((test & m_MASK[remainder]) > 0) {
                disabledTriangleArray[index] = true;
            } else {
                disabledTriangleArray[index] = false;
            }
        }
        
        return disabledTriangleArray;        
    }
    
    /**
     * Cell (x, y) owns triangles 2*(x + y*triXCount) and the next index. Because the loops visit
     * the cells in that same order, the indices run 0..triangleCount-1 with no gaps, giving the
     * same layout as the flat overload. A 3x3 grid yields 8 triangles from a single byte.
     */
    public static boolean[] getDisabledTriangleArray(int gridWidth, int gridHeight, byte[] visibleArray) {
        int triXCount = gridWidth - 1;
        int triYCount = gridHeight - 1;
        int triangleCount = 2 * triXCount * triYCount;
        boolean[] disabledTriangleArray = new boolean[triangleCount];
        int byteIndex = 0;
        int remainder = 0;
        int index = 0;
        for (int y = 0; y < triYCount; ++y) {
            for (int x = 0; x < triXCount; ++x) {
                for (int i = 0; i < 2; ++i) {
                    index = 2 * (x + y * triXCount) + i;
                    byteIndex = index / 8;
                    remainder = index % 8;
                    int test = visibleArray[byteIndex] & 0xFF;
                    if ((test & m_MASK[remainder]) > 0) {
                        disabledTriangleArray[2 * (x + y * triXCount) + i] = true;
                    } else {
                        disabledTriangleArray[2 * (x + y * triXCount) + i] = false;
                    }
                }
            }
        }
        
        return disabledTriangleArray;        
    }
    
    /**
     * Packs the model's disabled triangles into the bit layout that loadData reads back. The byte
     * count is the triangle count divided by 8 and rounded up, so 7938 triangles need 993 bytes.
     * If the generator returns null, every byte stays zero.
     */
    public static byte[] getDisabledTriangleBitArray(SurfaceModel sm) {
        int gridWidth = sm.getGridWidth();
        int gridHeight = sm.getGridHeight();
        boolean[] disabledTriangleArray = SurfaceGeometryGenerator.getStorableDisabledTriangles(gridWidth, gridHeight, sm.getIndices());

        int triXCount = gridWidth - 1;
        int triYCount = gridHeight - 1;
        int triangleCount = 2 * triXCount * triYCount;

        int disabledTrianglesByteCount = triangleCount;
        if ((disabledTrianglesByteCount % 8) == 0) {
            disabledTrianglesByteCount /= 8;
        } else {
            disabledTrianglesByteCount = (disabledTrianglesByteCount / 8) + 1;
        }

        byte[] disabledTriangleByteArray = new byte[disabledTrianglesByteCount];

        if (disabledTriangleArray != null) {
            for (int y = 0; y < triYCount; ++y) {
                for (int x = 0; x < triXCount; ++x) {
                    for (int i = 0; i < 2; ++i) {
                        int index = 2 * (x + y * triXCount) + i;
                        if (disabledTriangleArray[index]) {

                            int byteIndex = index / 8;
                            int remainder = index % 8;
                            disabledTriangleByteArray[byteIndex] = (byte) ((disabledTriangleByteArray[byteIndex] & 0xFF) | m_MASK[remainder]);
                        }
                    }
                }
            }
        }
        return disabledTriangleByteArray;
    }
    
    /**
     * Null input gives null. Otherwise the flags are packed by their flat index, so 10 flags need
     * 2 bytes, with only the low two bits of the second byte in use.
     */
    public static byte[] getDisabledTriangleBitArray(boolean[] disabledTriangleArray) {
        if (disabledTriangleArray == null) return null;
        int disabledTrianglesByteCount = disabledTriangleArray.length;

        if ((disabledTrianglesByteCount % 8) == 0) {
            disabledTrianglesByteCount /= 8;
        } else {
            disabledTrianglesByteCount = (disabledTrianglesByteCount / 8) + 1;
        }

        byte[] disabledTriangleByteArray = new byte[disabledTrianglesByteCount];

        if (disabledTriangleArray != null) {
            for (int index = 0; index < disabledTriangleArray.length; ++index) {
                if (disabledTriangleArray[index]) {
                    int byteIndex = index / 8;
                    int remainder = index % 8;
                    disabledTriangleByteArray[byteIndex] = (byte) ((disabledTriangleByteArray[byteIndex] & 0xFF) | m_MASK[remainder]);
                }
            }
        }
        
        return disabledTriangleByteArray;
    }
    
    /**
     * A height of 3 builds an IMPORT_MODEL without texture coordinates. Every other height builds
     * a PROFACE model that carries m_TexCoords.
     */
    public SurfaceModel getSurfaceModel() {
        if (m_GridHeight == 3) {
            return new SurfaceModel(SurfaceModel.SurfaceType.IMPORT_MODEL, m_Version, m_Date, m_Time, m_SerialNumber, 
                    m_GridWidth, m_GridHeight, 
                    m_MeshF, m_Indices, m_DisabledTriangleArray, 
                    m_TextureImage, m_ThumbImage,
                    m_TargetX, m_TargetY, m_TargetZ,
                    m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ,
                    getOffset());
        } else {
            return new SurfaceModel(SurfaceModel.SurfaceType.PROFACE, m_Version, m_Date, m_Time, m_SerialNumber, 
                    m_GridWidth, m_GridHeight, 
                    m_MeshF, m_Indices, m_DisabledTriangleArray, 
                    m_TextureImage, m_ThumbImage,
                    m_TargetX, m_TargetY, m_TargetZ,
                    m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ,
                    getOffset(),
                    m_TexCoords);            
        }
    }
    
    /**
     * Always builds a PROFACE model whatever the grid height, and omits texture coordinates.
     */
    public SurfaceModel getProFaceImage() {
        return new SurfaceModel(SurfaceModel.SurfaceType.PROFACE, m_Version, m_Date, m_Time, m_SerialNumber, 
                m_GridWidth, m_GridHeight, 
                m_MeshF, m_Indices, m_DisabledTriangleArray, 
                m_TextureImage, m_ThumbImage,
                m_TargetX, m_TargetY, m_TargetZ,
                m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ,
                getOffset());
    }
    
    /**
     * Always builds an IMPORT_MODEL whatever the grid height, using the same parsed fields.
     */
    public SurfaceModel getImportModel() {
        return new SurfaceModel(SurfaceModel.SurfaceType.IMPORT_MODEL, m_Version, m_Date, m_Time, m_SerialNumber, 
                m_GridWidth, m_GridHeight, 
                m_MeshF, m_Indices, m_DisabledTriangleArray, 
                m_TextureImage, m_ThumbImage, 
                m_TargetX, m_TargetY, m_TargetZ,
                m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ,
                getOffset());
    }
    
    public Point3f[] getMeshF() {
        return m_MeshF;
    }
    
    public Matrix4d getOffset() {
        return getOffset(m_OffsetX, m_OffsetY, m_OffsetZ, m_OffsetRx, m_OffsetRy, m_OffsetRz);
    }
    
    /**
     * Java 3D's setEuler takes the angles in radians and sets the rotation part. The full
     * transform is then copied into the matrix, and the translation column is written last so it
     * holds x, y and z.
     */
    public static Matrix4d getOffset(double x, double y, double z, double rx, double ry, double rz) {
        Transform3D offsetTfx = new Transform3D();
        offsetTfx.setEuler(new Vector3d(rx, ry, rz));
        Matrix4d offset = new Matrix4d();
        offset.setIdentity();
        offsetTfx.get(offset);
        offset.m03 = x;
        offset.m13 = y;
        offset.m23 = z;
        return offset;
    }

    /**
     * Reads the whole file into an array sized from file.length(). Returns null for files larger
     * than Integer.MAX_VALUE bytes.
     */
    private byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than requested, so the loop continues until the array is
        // full or read returns -1. An early end leaves the tail of the array zero.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        if (offset < bytes.length) { }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    public int getGridHeight() {
        return m_GridHeight;
    }
    
    public int getGridWidth() {
        return m_GridWidth;
    }

    /**
     * Returns the reader's own array, so changes made by the caller are seen by later
     * getSurfaceModel calls.
     */
    public boolean[] getDisabledTriangleArray() {
        return m_DisabledTriangleArray;
    }
    
    /**
     * Returns the stored texture bytes themselves, not a copy. This is null until loadData reaches
     * the texture section.
     */
    public byte[] getTextureImageData() {
        return m_TexByteBuffer;
    }
    
    /**
     * Returns the stored thumbnail bytes, which stay null for version 2 and lower.
     */
    public byte[] getTumbnailData() {
        return m_ThumbByteBuffer;
    }

    public int getDate() {
        return m_Date;
    }

    public int getTime() {
        return m_Time;
    }
    
    public String getSerialNumber() {
        return m_SerialNumber;
    }

}
