/*
 * Holds a gray-scale volume either as one 16-bit sample array per frame or as a single 8-bit
 * array, together with its width, height, frame count, pixel size and cached minimum and maximum.
 * readRawImage fills it from a file of two-byte pixels, optionally clipping or scaling to 12 bits.
 * Frame accessors copy single frames in and out, getFrameAsBufferedImage wraps one frame as a gray
 * image, and getAsCube pads the volume into a cube. The minimum and maximum are computed lazily,
 * with a maximum of zero meaning "not yet computed", so clipTo12 and scaleTo12 reset it before
 * asking again.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public final class RawImage implements Serializable {
		
	// data arrays
	private byte[] m_Data8;
	/**
	 * Indexed [frame][y*width + x], row-major within each frame; a frame entry may be null after
	 * deleteFrame or a short constructor copy.
	 */
	private short[][] m_Data16;
	
	// general information
	private int m_RawPixelSize;
	
	// dimensions
	private int m_Width;
	/**
	 * These dimensions are only stored: the setters change them without resizing the data arrays,
	 * and every frame copy uses width*height as its length.
	 */
	private int m_Height;
	private int m_NumFrames;
	
	/**
	 * Zero doubles as "not computed", so an image whose maximum really is zero rescans its data on
	 * every call.
	 */
	private int m_MaxValue;
	private int m_MinValue;
		
	// constructor
	public RawImage(int width, int height, int numFrames, short[][] data16, byte[] data8) {
		// The frame arrays are kept by reference, so later changes through either side show up in
		// both.
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data16;
		m_Data8 = data8;
	}
	
	/**
	 * Splits a flat array into frames of width*height samples each; for example, 2 frames of 4
	 * pixels read offsets 0 and 4 of an 8-element array.
	 */
	public RawImage(int width, int height, int numFrames, short[] data16, byte[] data8){
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = new short[numFrames][];
		int offset = 0;
		for ( int i = 0; i < numFrames; i++){
			m_Data16[i] = new short[width*height];
			System.arraycopy(data16, offset, m_Data16[i], 0, width*height);
			offset += width*height;
			// Once the data has been used up, the loop stops and any remaining frame entries stay
			// null.
			if(offset >= data16.length)
				break;
		}
		m_Data8 = data8;
	}
	
	public RawImage(RawImage rawImage) {
		if(rawImage == null) {
			throw new NullPointerException();
		}
		if(rawImage.m_Data8 != null) {
			this.m_Data8 = rawImage.m_Data8.clone();
		}
		if(rawImage.m_Data16 != null) {
			// clone of a short[][] copies only the outer array, so both images share the same
			// frame arrays; only the 8-bit data gets its own copy.
			this.m_Data16 = rawImage.m_Data16.clone();
		}
		this.m_Height = rawImage.m_Height;
		this.m_MaxValue = rawImage.m_MaxValue;
		this.m_MinValue = rawImage.m_MinValue;
		this.m_NumFrames = rawImage.m_NumFrames;
		this.m_RawPixelSize = rawImage.m_RawPixelSize;
		this.m_Width = rawImage.m_Width;
	}

	/**
	 * True only when width, height and frame count are all equal.
	 */
	public boolean isSymmetric(){
		if(m_Width == m_Height && m_Width == m_NumFrames){
			return true;
		}
		return false;
	}
	
	// getter
	public int getRawPixelSize() {
		return m_RawPixelSize;
	}

	public int getWidth() {
		return m_Width;
	}

	public int getHeight() {
		return m_Height;
	}

	public void setWidth(int width){
		m_Width = width;
	}
	
	public void setHeight(int height){
		m_Height = height;
	}
	
	public int getNumFrames() {
		return m_NumFrames;
	}

	public void setNumFrames(int frames){
		m_NumFrames = frames;
	}
	
	public short[][] getData16() {
		return m_Data16;
	}

	public void setData16(short[][] data) {
		m_Data16 = data;
	}

	// delete frame
	public void deleteFrame(int nFrame){
		// Only the upper bound is checked; the slot is set to null and the array keeps its length.
		if(m_Data16.length > nFrame){
			m_Data16[nFrame] = null;
		}
	}
	
	// get one frame
	public void getFrame16(int nFrame, short[] buffer) {
		int size = m_Width*m_Height;
		// If the frame index is out of range or the buffer is too small, nothing is copied and the
		// buffer is left as it was.
		if (nFrame < m_Data16.length && buffer.length >= size) {
			System.arraycopy(m_Data16[nFrame], 0, buffer, 0, size);
		}
	}

	// set one frame
	public void setFrame16(int nFrame, short[] buffer) {
		int size = m_Width*m_Height;
		if(nFrame < m_Data16.length && buffer.length >= size) {
			// A frame that was deleted or never allocated gets a fresh array, so getAsCube can
			// fill an empty frame table through this method.
			if(m_Data16[nFrame] == null){
				m_Data16[nFrame] = new short[size];
			}
			System.arraycopy(buffer, 0, m_Data16[nFrame], 0, size);
		}
	}

	private void getFrame8(int nFrame, byte[] buffer) {
		int size = m_Width*m_Height;
		// The 8-bit data is one flat array, so frame n starts at n*width*height.
		int addr = nFrame*size;
		if ( addr+size <= m_Data8.length && buffer.length >= size) {
			System.arraycopy(m_Data8, addr, buffer, 0, size);
		}
	}
	
	public BufferedImage getFrameAsBufferedImage(int nFrame, int preferredDepth) {
		
		// Stays -1 if neither data array exists, which makes the method return null.
		int type = -1;
		
		// Prefer 8 or 16 bit
		
		if(preferredDepth == 8 && m_Data8 != null) {
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		else if(preferredDepth == 16 && m_Data16 != null) {
			type = BufferedImage.TYPE_USHORT_GRAY;
		}
		else if(m_Data8 != null) {
			type = BufferedImage.TYPE_BYTE_GRAY;
		}
		else if(m_Data16 != null) {
			type = BufferedImage.TYPE_USHORT_GRAY;
		}
		
		if(type < 0) {
			return null;
		}
		
		BufferedImage image = new BufferedImage(m_Width, m_Height, type);
		
		if(type == BufferedImage.TYPE_BYTE_GRAY) {
			// The frame is copied into the array that ImageTools.getArray8 returns for the new
			// image.
			byte[] arr8 = ImageTools.getArray8(image);
			getFrame8(nFrame, arr8);
		}
		else {
			short[] arr16 = ImageTools.getArray16(image);
			getFrame16(nFrame, arr16);
		}
		return image;
	}
	
	
	// dimensions and statistics
	public int getMaxValue(){
		// Computes both limits in one pass the first time and caches them; with no data at all,
		// the values stay as they are.
		if(m_MaxValue == 0){
			if(m_Data16 != null){
				int [] minMax = ImageStatistics.getMinMax16A( m_Data16);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			} else if(m_Data8 != null){
				int [] minMax = ImageStatistics.getMinMax8( m_Data8);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			}
		}
		return m_MaxValue;
	}

	public void setMinValue(int min){
		m_MinValue = min;
	}
	
	public void setMaxValue(int max){
		m_MaxValue = max;
	}
	
	public int getMinValue(){
		// The minimum is filled only as a side effect of computing the maximum.
		if(m_MaxValue == 0){
			getMaxValue();
		}
		return m_MinValue;
	}
	
	// other methods
	public void clipTo12() {
		if ( m_Data16 != null ) {
			// Resetting the cache forces a fresh scan, so a stale or hand-set maximum cannot skip
			// the clipping.
			m_MaxValue = 0;
			int max = getMaxValue();
			// 4095 is the largest 12-bit value; if the data already fits, nothing changes, and a
			// sample of 5000 becomes 4095.
			if ( max > 4095 ) {
				int len = m_Data16.length;
				for ( int n=0; n<len; n++ )
					for ( int m=0; m<m_Data16[n].length; m++ )
						if ( (m_Data16[n][m] & 0xFFFF) > 4095 )
							m_Data16[n][m] = 4095;
				m_MaxValue = 4095;
			}
		}
	}
	
	public void scaleTo12() {
		if ( m_Data16 != null ) {
			m_MaxValue = 0;
			int max = getMaxValue();

			if ( max > 4095 ) {
				// The table has one entry per possible value from 0 to max, and it is indexed by
				// the unsigned sample, so every sample lies in range.
				short[] lut = new short[max+1];
				Lut.calc16to12Lut(lut, 0, max);
				
				for ( int n=0; n<m_Data16.length; n++ )
					for ( int m=0; m<m_Data16[n].length; m++ )
						m_Data16[n][m] = lut[m_Data16[n][m] & 0xffff];
				// Only the maximum is updated; the cached minimum keeps its pre-scaling value.
				m_MaxValue = 4095;
			}
		}
	}

	/*
	 * Returns the volume centred in a cube whose edge is the largest dimension.
	 */
	public RawImage getAsCube() {
		// The cube edge is the largest of width, height and frame count; an image that is already
		// a cube comes back as this same object.
		int max = Math.max(m_Width, m_Height);
		int max2 = Math.max(m_Width, m_NumFrames);
		
		max = Math.max(max, max2);
		
		if ( Math.abs(m_Width-max)<1 && Math.abs(m_Height - max)<1 && Math.abs(m_NumFrames - max) < 1 )
			return this;

		int frameSize = m_Width*m_Height;
		int newFrameSize = max*max;
		// Integer halves of the padding; an odd difference puts the extra row, column or frame at
		// the end, e.g. a width of 300 in an edge of 501 starts at x=100.
		int deltaX = (max - m_Width) / 2;
		int deltaY = (max - m_Height) / 2;
		int deltaZ = (max - m_NumFrames) / 2;
		int rowAddr, newRowAddr;
		int begX = deltaX, begY = deltaY, endY = begY + m_Height, begZ = deltaZ, endZ = begZ + m_NumFrames, y, z;
		short[][] data16 = new short[max][];
		RawImage newRawImage = new RawImage(max, max, max, data16, null);
		
		 // no allocating mem. create references
		if ( max - m_Width == 0 && max - m_Height == 0 ) {
			
			// The logged figure is an estimate based on padding frames on both sides; the code
			// allocates only one shared empty frame.
			RxLogWriter.LOG.debug("RawImage:getAsCube:allocating " + (max*max*deltaZ*2*2) + " new bytes");
			short[] empty_frame = new short[max*max];
			int i;
			for ( i=0; i<deltaZ; i++ )
				data16[i] = empty_frame;
			for ( ; i<deltaZ+m_NumFrames; i++)
				data16[i] = m_Data16[i-deltaZ];
			for ( ; i<max; i++ )
				data16[i] = empty_frame;
			return newRawImage;
		}
		else {
			// needs expansion.
			short[] frame = new short[frameSize];
			short[] newFrame = new short[newFrameSize];
			short[] emptyFrame = new short[newFrameSize];
			short[] row = new short[m_Width];
			// Counts source frames; it advances only inside the slab between begZ and endZ.
			int nFrame = 0;
			for ( z=0; z<max; z++ ) {

				if ( z<begZ || z>=endZ ) { // if in the beginning or end of stack
					// Padding frames before and after the slab are separate zero arrays.
					data16[z] = new short[newFrameSize];					
				}
				
				if ( z>=begZ && z<endZ ) {
					if ( z > begZ ) 
						System.arraycopy(newFrame, 0, emptyFrame, 0, newFrameSize);
					// newFrame is reused for every slice; each slice overwrites the same centred
					// window, so the zero border around it stays zero.
					getFrame16(nFrame, frame);
					rowAddr = 0;
					newRowAddr = begX + begY*max;
					for ( y=begY; y<endY; y++ ) {
						System.arraycopy(frame, rowAddr, row, 0, m_Width);
						System.arraycopy(row, 0, newFrame, newRowAddr, m_Width);
						rowAddr += m_Width;
						newRowAddr += max;
					}
					// setFrame16 allocates the slot and copies into it, so the shared newFrame
					// buffer can be refilled for the next slice.
					newRawImage.setFrame16(z, newFrame);
					// Each source frame is released as soon as it has been copied, so after
					// expansion this image's frame table holds only nulls.
					deleteFrame(nFrame);
					nFrame++;
				}
			}								
		}
		return newRawImage;
	}
	
	@SuppressWarnings("unused")
	private void trim(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
		int frameSize = m_Width*m_Height;
		short[] frame = new short[frameSize];
		int newWidth = maxX-minX+1;
		int newHeight = maxY-minY+1;
		int newDepth = maxZ-minZ+1;
		int y, addr;
		int newY = 0;
		int newFrameSize = newWidth*newHeight;
		int nNewFrame = 0;
		
		short[] newFrame = new short[newFrameSize];
		
		for ( int n = minZ; n <= maxZ; n++ ) {
			getFrame16(n, frame);
			
			newY = 0;
			for ( y=minY; y<=maxY; y++ ) {
				addr = (n*frameSize) + y*m_Width + minX;
				System.arraycopy(m_Data16, addr, newFrame, newY*newWidth, newWidth);
				newY++;
			}
			
			addr = nNewFrame*newFrameSize;
			nNewFrame++;
			System.arraycopy(newFrame, 0, m_Data16, addr, newFrameSize);
		}
		
		m_Width = newWidth;
		m_Height = newHeight;
		m_NumFrames = newDepth;
	}
	
	@SuppressWarnings("unused")
	private boolean isEmpty(short[] frame) {
		// Returns true for an empty array or one that is all zeros.
		int size = frame.length;
		for(int i=0;i<size;i++) {
			if(frame[i] != 0) {
				return false;
			}
		}
		return true;
	}
	
	public static RawImage readRawImage(String fileName) throws Exception {
		// Reads with the default 501 cubed dimensions and no clipping, which also turns on scaling
		// through the next overload.
		return readRawImage(fileName, false);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12) throws Exception {
		return readRawImage(fileName,clipTo12, 501, 501, 501);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12, int width,
			int height, int depth) throws Exception {
		// Clipping and scaling exclude each other by default: scaling runs only when clipping was
		// not asked for.
		return readRawImage(fileName, clipTo12, width, height, depth, !clipTo12);
	}
	
	public static RawImage readRawImage(String fileName, boolean clipTo12, int width,
			int height, int depth, boolean scaleTo12) throws Exception {
		File file = new File(fileName);
		FileInputStream fis = null;
		// The file length alone decides whether the given dimensions are replaced by one of the
		// fixed sets below.
		long filesize = file.length();

		// Stored as m_RawPixelSize; files whose size is not in the table keep 160.
		int pixelSize = 160;
		double scalew = 1.0;
		
		// known file sizes override the given dimensions
		if (filesize != 251503002) {
			if (filesize == 177365672) {
				width = 451;
				height = 451;
				depth = 436;
				pixelSize = 200;
			}
		
			if (filesize == 82791072) {
				width=351;
				height=351;
				depth=336;
				pixelSize = 200;
			}
			
			if (filesize == 58982400) {
				width=512;
				height=240;
				depth=240;
				pixelSize = 100;
				scalew = 0.33333;
			}
			if (filesize == 271983882) {
				width=521;
				height=521;
				depth=501;
				pixelSize = 100;
			}
			if (filesize == 434848482) {
				width=521;
				height=521;
				depth=801;
				pixelSize = 100;
			}
			if (filesize == 291663162) {
				width=501;
				height=501;
				depth=581;
				pixelSize = 100;
			}
			if (filesize == 156122622) {
				width=501;
				height=501;
				depth=311;
				pixelSize = 200;
			}
			if (filesize == 31626502) {
				width=251;
				height=251;
				depth=251;
				pixelSize = 320;
			}
		}
		
		fis = new FileInputStream(file);
		
		int w = width;
		int h = height;
		int nPixelsInFrame = w*h;
		// Two bytes per pixel; for 501 by 501 that is 502002 bytes per frame.
		int nBytesInFrame = 2*nPixelsInFrame;
		int numFrames = depth;
		int nFrame = 0;
		int addrIn = 0;
		int addrOut = 0;
		int x=0, y=0, addr;
		int bytesRead;
		short[][] pixels = new short[numFrames][nPixelsInFrame];
		byte[] frameBuf = new byte[nBytesInFrame];
		addrOut = nPixelsInFrame*(numFrames-1);
		// zf starts at the last frame and counts down, so the first frame in the file becomes the
		// last frame of the volume.
		int byte1, byte2, value, zOut = numFrames-1, zf = zOut;
		RawImage rawImage;
		
		// frames are stored in reverse order, rows are mirrored horizontally
		try {
		do {
			bytesRead = fis.read(frameBuf,0,nBytesInFrame);
			// A short read ends the loop, and the frames read so far are kept.
			if(bytesRead == nBytesInFrame) {
				addrIn = 0;
				addr = 0;
				for(y=0; y<h; y++) {
					// Each row is written from its right end leftwards, which mirrors it
					// horizontally.
					int rowAddr = addr + w-1;
					for(x=0; x<w; x++) {
						byte2 = frameBuf[addrIn++]&255;
						byte1 = frameBuf[addrIn++]&255;
						// The first byte of each pair is the high byte, so bytes 0x01 and 0x02
						// give 258.
						value = (byte2<<8)+byte1;
						if ( clipTo12 && value > 4095)
							value = 4095;
						// Values above 32767 become negative shorts; the other methods read
						// samples back with a 0xFFFF mask.
						pixels[zf][rowAddr--] = (short)value;
					}
					addr +=w;
				}
			}
			else {
				RxLogWriter.LOG.debug("Done reading raw image");
				break;
			}
			zf--;
		}while(++nFrame < numFrames);
		} finally {
			// The stream is closed even if reading throws.
			fis.close();
		}
		
		// Frames were filled from the top index down, so the ones read sit at the end; with 5
		// frames expected and 3 read, indices 2 to 4 are kept.
		if (nFrame < numFrames) {
			short[][] readFrames = new short[nFrame][];
			System.arraycopy(pixels, numFrames-nFrame, readFrames, 0, nFrame);
			pixels = readFrames;
		}
		rawImage = new RawImage(w, h, nFrame, pixels, null);
		rawImage.m_RawPixelSize = pixelSize;
		if ( scaleTo12 ) {
			// Scaling runs after clipping; with clipping already done, the maximum is at most 4095
			// and scaleTo12 leaves the data unchanged.
			rawImage.scaleTo12();
		}
		
		return rawImage;
	}
		
	/*
	 * TESTING
	 */
	public static void main(String[] args) {
		try {
			// Loads a test file with the default settings and logs any failure.
			RawImage.readRawImage("c:/temp/acase072.rec");
		} catch(Exception e) {
			RxLogWriter.LOG.debug(e);
		}
	}
}
