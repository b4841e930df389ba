package sellemex.tools;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.Level;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**
 * This class is used to read a jpeg image and
 * give back the buffered image with the corresponding size and bit width.
 * For 8 bit formats we are returning the Buffered Image of type TYPE_BYTE_GRAY
 * For other bit widths we are returning the TYPE_USHORT_GRAY
 * The conversion to 12 bit should be done by users of this data.
 * 
 * This class calls the native imageProJ library (imageProJ_64 in a 64 bit Windows process),
 * which supports 8 bit and 12 bit jpeg formats.
 *
 */

public class ImageProJ {
	
	static {
		
		// The library name depends on process bitness; it is loaded once at class initialisation,
		// and a load failure makes the class unusable.
		String libName = "imageProJ";
		if (RxTools.is64bitWindowsProcess()) {
			RxLogWriter.LOG.debug("Windows 64 OS");
			libName = "imageProJ_64";
		} else {
			RxLogWriter.LOG.debug("Windows 32 OS or MAC");

		}
		System.loadLibrary(libName);
		
	}
	
	// Declarations
	private native short[] IpGetImageSizeJ(String fileName);
	private native byte[] IpReadJpegImageJ(String fileName);
	private native short Jpeg8WriteJ(String stringFilename, byte[] byPixelData, short[] sImageInfo);
	private native short Jpeg12WriteJ(String stringFilename, short[] byPixelData, short[] sImageInfo);
	private native short Jpeg12WriteJExt(String stringFilename, short[] byPixelData, short[] sImageInfo, int quality);
	
	
	/**
	 * Static, so shared by all instances and reset by every constructor; readJpegBuffImage reads
	 * them right after the native read, so concurrent reads interfere.
	 */
	static int m_nWidth = 0;
	static int m_nHeight = 0;
	static int m_nBitCount = 16;
	
	/**
	 * Width, height and bit count captured after the last readJpegImage call.
	 */
	public short[] m_nSize;
	
	public ImageProJ() {	
        m_nWidth = 0;
        m_nHeight = 0;
        m_nBitCount = 16;        
        m_nSize = new short [3];
	}
	
	/**
	 * This method fetches the size and the depth of jpeg image to be read
	 * 
	 * @param imageName name of image to be read
	 * @return array with image size and depth
	 */
	public short[] readImageSize(String imageName) {
		
		// Layout is [width, height, depth].
		short[] size = IpGetImageSizeJ(imageName);
		
		int nWidth = size[0];
		int nHeight = size[1];
		int nByteDepth = size[2];
		
		return size;
	}
	
	
	/**
	 * This method is used read the given jpeg image and return a Buffered image
	 * corresponding to format of the jpeg image
	 * 
	 * @param fileName file name of the image to be read
	 * @return buffered image
	 */	
	public BufferedImage readJpegBuffImage(String fileName) {	
		BufferedImage buffImage =  null;
		
		short size[] = new short[3];
		
		RxLogWriter.LOG.info("ImageProJ: Calling DLL function");		
		// Must run first, since it refreshes m_nSize and the static dimensions used below.
		byte[] arrImage = readJpegImage(fileName);
		
		int nBytes = arrImage.length;
		
		short width = (short)m_nWidth;
		short height = (short)m_nHeight;
		short biBitWidth = (short)m_nBitCount;
		
		RxLogWriter.LOG.printf(Level.DEBUG, "Len: %d , Width: %d  Height: %d BitCount: %d\r\n",nBytes, width, height, biBitWidth);
		
		// Only exactly 8 bits gives TYPE_BYTE_GRAY; every other bit count gives TYPE_USHORT_GRAY.
		if(biBitWidth == 8) {			
			buffImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			
			byte[] data = ImageTools.getContiguousArray8(buffImage);
			for (int i=0; i<nBytes-1; i++) {		
				data[i] = (byte) (arrImage[i] & 0xFF);
			}
		} else {
			buffImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
			
			short shortVal = 0;
			short shortValLow;
			
			short[] data = ImageTools.getContiguousArray16(buffImage);
			// Combine little endian byte pairs into 16 bit pixels
			for (int i=0, j=0; i<nBytes-2; i+=2,j++) {		
				// Example: bytes 0x34, 0x12 combine to 0x1234.
				shortVal = (short) ((arrImage[i+1] & 0xFF) << 8);
				shortValLow = (short)(arrImage[i] & 0xFF);
				
				shortVal = (short) (shortVal | shortValLow);
				data[j] = shortVal;
			}
		}
		
		return buffImage;		
	}
	
	public short[] getSize() {
		// Returns a copy, so changes by the caller do not affect m_nSize.
		short size[] = new short[3];
		size[0] = m_nSize[0];
		size[1] = m_nSize[1];
		size[2] = m_nSize[2];
		
		return size;
	}
	
	
	/**
	 * This method is used to read the jpeg image and store it in byte array
	 * 
	 * @param imageName name of the image to be read
	 * @return byte array of the image
	 */	
	public byte[] readJpegImage(String imageName) {
		
		byte[] imageArr = IpReadJpegImageJ(imageName);	
		
		// Copied after the native call so that m_nSize matches the image just read.
		m_nSize[0] = (short) m_nWidth;
		m_nSize[1] = (short) m_nHeight;
		m_nSize[2] = (short) m_nBitCount;
		
		return imageArr;
	}	
	
	
	/**
	 * This method is used to write a 8 bit grayscale jpeg image
	 * 
	 * @param fileName file name of the image to be written
	 * @param data image data in byte array
	 * @param size array contining image size and depth
	 * @return status returned by the native library
	 */	
	public short writeJpeg8Image(String fileName, byte[] data, short[] size) {
		short nRet = 0;
		
		// The native status is passed through unchanged.
		nRet = Jpeg8WriteJ(fileName, data, size);		
		return nRet;
	}
	
	
	/**
	 * This method is used to write a 12 bit grayscale jpeg image
	 * 
	 * @param fileName file name of the image to be written
	 * @param data image data in short array
	 * @param size array contining image size and depth
	 * @return status returned by the native library
	 */	
	public short writeJpeg12Image(String fileName, short[] data, short[] size) {
		
		short nRet = 0;
		nRet = Jpeg12WriteJ(fileName, data, size);		
		return nRet;
	}
	
	/* Writes a 12 bit grayscale jpeg image with the given quality
	 */
	public short writeJpeg12Image_Ext(String fileName, short[] data, short[] size, int quality) {
		
		short nRet = 0;
		nRet = Jpeg12WriteJExt(fileName, data, size, quality);		
		return nRet;
	}
	
	
	/**
	 * Reads a fixed file, writes it back as JPEG with quality 20 or as 8 bit, and also as TIFF.
	 */
	public static void main(String[] args) {
		
	  ImageProJ imageproj = new ImageProJ();
		
	  String fileName = "12bitimage.jpg";
	  short size[] = new short[3]; 
	
	  BufferedImage buffImageT = imageproj.readJpegBuffImage(fileName);	  
	  
	  short  width = (short)m_nWidth;
	  short  height = (short )m_nHeight;
	  short biBitWidth = (short)m_nBitCount;
	  
      RxLogWriter.LOG.printf(Level.DEBUG, " Width: %d  Height: %d BitCount: %d\r\n", width, height, biBitWidth);

	  fileName = "JavaImage.jpg";
	  
	   short nRet = 0;
	   
	   size[0] = width;
	   size[1] = height;
	   size[2] = biBitWidth;
	   
	   if(size[2] == 8) {		   
		   byte[] data = ImageTools.getContiguousArray8(buffImageT);		   
		   nRet = imageproj.writeJpeg8Image(fileName, data, size);
	   } else {
		   short[] data = ImageTools.getContiguousArray16(buffImageT);
		   int quality = 20;
		   nRet = imageproj.writeJpeg12Image_Ext(fileName, data, size,quality);
	   }
	   
	   String format = "tif";
	   try {
		ImageTools.writeImage(buffImageT, "JavaImage.tif", format);
	} catch (Exception ex) {
		RxLogWriter.LOG.debug("Error writing image");
	}

	
	}

	private void jbInit() throws Exception {
		m_nWidth = 0;
        m_nHeight = 0;
        m_nBitCount = 16;
        
        m_nSize = new short [3];
	}
}
