/*
 * Carries a BufferedImage through Java serialization by keeping its raw pixel banks in plain
 * fields, together with a description of its color space, color model and sample model, and
 * rebuilds an image from them on request. The constructor captures byte, unsigned-short or int
 * data and records which sample-model kind it found. getAsBufferedImage recreates a DataBuffer,
 * color model and raster from those fields. The getters expose the captured byte banks and layout
 * values directly.
 */
package sellemex.types;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * class allows to transfer images as BufferedImage
 * through Bytestreams
 * 
 */
public class TransferImage implements Serializable {
    /**
     * Only the array matching m_nDataType is filled. Its bank arrays come straight from the
     * image's DataBuffer, so later writes to that image show up here, unless the raster is
     * offset into a larger buffer, in which case a copy of its pixels is kept.
     */
    private byte[][]	m_bArr;
    private short[][]	m_sArr;
    private int[][]	m_iArr;
    /**
     * A DataBuffer TYPE_ constant; it picks which bank array is filled and is reused as the
     * transfer type of the rebuilt color and sample models.
     */
    private int		m_nDataType;
    private int		m_nWidth;
    private int		m_nHeight;
    private int		m_nBanks;
    
    /**
     * ColorSpace type; the rebuild only tells RGB apart from everything else, which it treats as
     * gray.
     */
    private int		m_nColorSpaceType;
    private boolean	m_bIs_sRGB;
    private boolean	m_bDirectColorModel;

    // DirectColorModel
    private int		m_AlphaMask;
    private int		m_RedMask;
    private int		m_GreenMask;
    private int		m_BlueMask;
    /**
     * Bits per component; for a direct color model, their sum becomes the pixel size on rebuild.
     */
    private int[]	m_ComponentSize;
    private boolean	m_bHasAlpha;
    private boolean	m_bIsAlphaPremultiplied;
    
    // Data raster
    private int	m_nPixelStride;
    /**
     * Counted in array elements of the data type, so for packed int pixels one scanline is width
     * ints.
     */
    private int	m_nScanlineStride;
    private int[] m_BandOffsets;
    private int[]	m_BitMasks;
    /**
     * These two flags pick the raster kind on rebuild: interleaved, single-pixel-packed, or
     * otherwise a plain ComponentSampleModel.
     */
    private boolean	m_bIsPixelInterleaved;
    private boolean	m_bSinglePixelPackedSampleModel;
    
    /**
     * Leaves every array null, so getAsBufferedImage on such an instance returns null.
     */
    private TransferImage() {}

    public TransferImage(BufferedImage image) {
            m_bArr = null;
            m_sArr = null;	
            m_nWidth = 0;
            m_nHeight = 0;
            
            WritableRaster raster = image.getRaster();
            // A raster translated within its buffer, or a buffer with an offset, is first copied
            // into a fresh compatible raster. The saved banks then start at pixel (0, 0), and the
            // rebuild can assume offset 0.
            if (raster.getSampleModelTranslateX() != 0 || raster.getSampleModelTranslateY() != 0
                    || raster.getDataBuffer().getOffset() != 0) {
                    WritableRaster copy = raster.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
                    copy.setRect(raster);
                    raster = copy;
            }
            DataBuffer dataBuffer = raster.getDataBuffer();
            m_nDataType = dataBuffer.getDataType();
            m_nBanks = dataBuffer.getNumBanks();
            ColorModel cm = image.getColorModel();
            
            ColorSpace cs = cm.getColorSpace();
            m_nColorSpaceType = cs.getType();
            // Only RGB spaces record the sRGB flag; on rebuild, false selects linear RGB.
            if (m_nColorSpaceType == ColorSpace.TYPE_RGB)
                    m_bIs_sRGB = cs.isCS_sRGB();
            else
                    m_bIs_sRGB = false;
            
            m_bDirectColorModel = (cm instanceof DirectColorModel);
            m_ComponentSize = cm.getComponentSize();
            // Masks are read only for a direct color model; otherwise they stay 0 and go unused.
            if (m_bDirectColorModel) {
                    m_AlphaMask = ((DirectColorModel)cm).getAlphaMask();
                    m_RedMask = ((DirectColorModel)cm).getRedMask();
                    m_GreenMask = ((DirectColorModel)cm).getGreenMask();
                    m_BlueMask = ((DirectColorModel)cm).getBlueMask();
            }
            m_bHasAlpha = cm.hasAlpha();
            m_bIsAlphaPremultiplied = cm.isAlphaPremultiplied();

            // Only byte, unsigned-short and int buffers are kept. Any other type (short, float,
            // double) leaves every array null and the size 0, so getAsBufferedImage returns null.
            if (m_nDataType == DataBuffer.TYPE_BYTE) {
                    DataBufferByte buffer = (DataBufferByte)dataBuffer;
                    m_bArr = new byte[m_nBanks][];
                    for (int n = 0; n < m_nBanks; n++)
                            m_bArr[n] = buffer.getData(n);
            }
            else if (m_nDataType == DataBuffer.TYPE_USHORT) {
                    DataBufferUShort buffer = (DataBufferUShort)dataBuffer;
                    m_sArr = new short[m_nBanks][];
                    for (int n = 0; n < m_nBanks; n++)
                            m_sArr[n] = buffer.getData(n);
            }
            else if (m_nDataType == DataBuffer.TYPE_INT) {
                    DataBufferInt buffer = (DataBufferInt)dataBuffer;
                    m_iArr = new int[m_nBanks][];
                    for (int n = 0; n < m_nBanks; n++)
                            m_iArr[n] = buffer.getData(n);
            }
            else
                    return;

            m_nWidth = raster.getWidth();
            m_nHeight = raster.getHeight();

            SampleModel sm = raster.getSampleModel();
            // PixelInterleavedSampleModel is a ComponentSampleModel, so it lands here and is
            // flagged separately for the rebuild.
            if (sm instanceof ComponentSampleModel) {
                    ComponentSampleModel csm = (ComponentSampleModel)sm;
                    m_BandOffsets = csm.getBandOffsets();
                    m_nPixelStride = csm.getPixelStride();
                    m_nScanlineStride = csm.getScanlineStride();
                    m_bIsPixelInterleaved = (sm instanceof PixelInterleavedSampleModel);
            }
            else if (sm instanceof SinglePixelPackedSampleModel) {
                m_bSinglePixelPackedSampleModel = true;
                m_nScanlineStride = ((SinglePixelPackedSampleModel)sm).getScanlineStride();
                m_BitMasks = ((SinglePixelPackedSampleModel)sm).getBitMasks();
            }
            else {
                m_nPixelStride = 1;
                m_nScanlineStride = m_nWidth;
                int[] offsets = new int[1];
                offsets[0] = 0;
                m_BandOffsets = offsets;
                m_bIsPixelInterleaved = false;
            }
    }

    /**
     * Returns null when no pixels were captured. The rebuilt DataBuffer takes its size from bank 0
     * and wraps the stored arrays, so the result shares them with this object.
     */
    public BufferedImage getAsBufferedImage() {
        if (m_bArr == null && m_sArr == null && m_iArr == null)
            return null;
        DataBuffer dataBuffer = null;
        if (m_nDataType == DataBuffer.TYPE_BYTE) {
            if (m_bArr == null)
                return null;
            dataBuffer = new DataBufferByte(m_bArr, m_bArr[0].length);
        }
        else if (m_nDataType == DataBuffer.TYPE_USHORT || m_nDataType == DataBuffer.TYPE_SHORT) {
            if (m_sArr == null)
                return null;
            dataBuffer = new DataBufferUShort(m_sArr, m_sArr[0].length);
        }
        else if (m_nDataType == DataBuffer.TYPE_INT) {
            if (m_iArr == null)
                return null;
            dataBuffer = new DataBufferInt(m_iArr, m_iArr[0].length);
        }

        if (dataBuffer == null)
                return null;
        // Color space
        ColorSpace colorSpace = null;
        if (m_nColorSpaceType == ColorSpace.TYPE_RGB) {
                if (m_bIs_sRGB)
                    colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                else
                    colorSpace = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
            }
            else {
                colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            }
            
            // Color model
            ColorModel cm = null;
            if (m_bDirectColorModel) {
                // Pixel size is the sum of the component sizes: 8, 8, 8 gives 24 bits, and adding
                // an 8-bit alpha gives 32.
                int bits = 0; 
                for (int n = 0; n < m_ComponentSize.length; n++)
                    bits += m_ComponentSize[n];
                cm = new DirectColorModel(colorSpace, bits, m_RedMask, m_GreenMask, m_BlueMask, m_AlphaMask, m_bIsAlphaPremultiplied, m_nDataType);
            }
            else {
                cm = new ComponentColorModel(colorSpace, m_bHasAlpha, m_bIsAlphaPremultiplied, 
                                                                        ComponentColorModel.OPAQUE, m_nDataType);
            }

            // Sample model
            WritableRaster raster = null;

            // Interleaved data gets its strides and band offsets back; the default layout from the
            // constructor (stride 1, offset 0) falls to the last branch.
            if (m_bIsPixelInterleaved)	    // pixel interleaved sample model
                raster = Raster.createInterleavedRaster(dataBuffer, m_nWidth, m_nHeight, m_nScanlineStride, 
                                                        m_nPixelStride, m_BandOffsets, new Point(0, 0));
            else if (m_bSinglePixelPackedSampleModel) {
                SinglePixelPackedSampleModel sppsm = new SinglePixelPackedSampleModel(m_nDataType, m_nWidth, m_nHeight, 
                                                                            m_nScanlineStride, m_BitMasks);
                raster = Raster.createWritableRaster(sppsm, dataBuffer, new Point(0, 0));
            }
            else {	 // band interleaved sample model	
                ComponentSampleModel csm = new ComponentSampleModel(m_nDataType, m_nWidth, m_nHeight, m_nPixelStride, 
                                                                            m_nScanlineStride, m_BandOffsets);
                raster = Raster.createWritableRaster(csm, dataBuffer, new Point(0, 0));
            }
            Hashtable ht = null;

            BufferedImage temp = null;
            // 16-bit gray data becomes a TYPE_USHORT_GRAY image with the raster's first band (the
            // gray, not an alpha band) copied in, so the color model built above is not used for it.
            if ((dataBuffer.getDataType() == DataBuffer.TYPE_USHORT || dataBuffer.getDataType() == DataBuffer.TYPE_SHORT)
                    && m_nColorSpaceType != ColorSpace.TYPE_RGB) {
                    temp = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
                    temp.setData(raster.createChild(0, 0, m_nWidth, m_nHeight, 0, 0, new int[] { 0 }));
            } else
                    temp = new BufferedImage(cm, raster, m_bIsAlphaPremultiplied, ht);

            // When a display is available, RGB results are redrawn into TYPE_INT_RGB, so alpha is
            // dropped and pixels become packed ints. In a headless environment, the rebuilt image
            // is returned as is.
            if(m_nColorSpaceType == ColorSpace.TYPE_RGB) {
                GraphicsEnvironment ge= GraphicsEnvironment.getLocalGraphicsEnvironment();
                if(GraphicsEnvironment.isHeadless())
                    return temp;
                
                ge.getDefaultScreenDevice().getDefaultConfiguration();

                BufferedImage bi= new BufferedImage(temp.getWidth(),temp.getHeight(),BufferedImage.TYPE_INT_RGB);
                Graphics2D g2= bi.createGraphics();
                g2.drawImage(temp,0,0,null);
                g2.dispose();
                return bi;
            } else
                return temp;
    }

    /**
     * Returns the stored bank arrays themselves; null unless the data type was byte.
     */
    public byte[][] getByteArrays() {
            return m_bArr;
    }

    /**
     * Null for single-pixel-packed data, which keeps bit masks instead.
     */
    public int[] getBandOffsets() {
            return m_BandOffsets;
    }

    /**
     * 0 for single-pixel-packed data, where it is never set.
     */
    public int getPixelStride() {
            return m_nPixelStride;
    }
    public int getScanlineStride() {
            return m_nScanlineStride;
    }
}
