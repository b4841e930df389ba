package sellemex.tools;

/**
 * Grayscale pixel buffer in row-major order (index y*width+x); 8 bit data lives in pixels, any
 * other type in pixelss.
 */
class ImagePlus {

	 public static int GRAY8 = 1;
	 public static int GRAY12 = 2;
	 
	 byte[] pixels;
	 short[] pixelss;
	 
	 int width;
	 int type = GRAY8;
	 int height;
	 
	 public ImagePlus(int type) {
		 this.type = type;
	 }

	 /**
	  * Deep-copies only the array matching the type; the other one stays null.
	  */
	 public ImagePlus(ImagePlus src) {
		 
		 this.type = src.getType();
		 
		 if (src.type == GRAY8) {
			 this.pixels = new byte[src.pixels.length];
			 System.arraycopy(src.pixels, 0, this.pixels, 0,  this.pixels.length);
		 }
		 if (src.type == GRAY12) {
			 this.pixelss = new short[src.pixelss.length];
			 System.arraycopy(src.pixelss, 0, this.pixelss, 0,  this.pixelss.length);
		 }
		 this.width = src.width; this.height = src.height;
	 }
	 public int getType() {
		 return this.type;
	 }
	 public int getWidth() {
		 return this.width;
	 }

	 public int getHeight() {
		 return this.height;
	 }

	 /**
	  * Every type other than GRAY8 is treated as 12 bit.
	  */
	 public int getMaxVal() {
		 if (this.type == GRAY8)
			 return 255;
		 else
			 return 4095;
	 }

	 public final int get(int x, int y) {
		 // Values are returned unsigned, 0..255 or 0..65535.
		 if (type == GRAY8)
			 return pixels[y*width+x] & 0xFF;
		 else
			 return pixelss[y*width+x] & 0xFFFF;
	 }

	 /** Stores the data for a pixel located at (x,y), where 0<=x<=width-1 and 0<=y<=height-1, 
	    where (0,0) is the upper left corner of the image. */
	 public final void set(int x, int y, int value) {
		 // Only the low bits are stored, e.g. 300 becomes 44 in an 8 bit image.
		 if (type == GRAY8)
			 pixels[y*width+x] = (byte)value;
		 else
			 pixelss[y*width+x] = (short)value;
	 }
	 

	 /** Returns the pixel data at the specified raster (scan-line) offset, which is
	 equal to pixel_index where 0<=pixel_index<=(width*height)-1. To get the x,y
	 coordinates of the pixel at pixel_index, use:
	 <pre>
	   x = pixel_index % width;
	   y = pixel_index / width;
	 </pre>
	 */
	 public final int get(int index) {
		 if (type == GRAY8)
			 return pixels[index] & 0xFF;
		 else
			 return pixelss[index] & 0xFFFF;
	 }
	 
	 /** stores the data for the pixel located at raster offset 'pixel_index' (x+width*y). */
	 public final void set(int index, int value) {
		 if (type == GRAY8)
			 pixels[index] = (byte)value;
		 else
			 pixelss[index] = (short)value;
	 }

	 /** Returns the pixel value at (x,y) as a double. */
	 public final double getf(int x, int y) {
		 if (type == GRAY8)
			 return pixels[y*width+x] & 0xFF;
		 else
			 return pixelss[y*width+x] & 0xFFFF;
	 }
	 
	 /** Stores the data for the pixel at (x,y) from the rounded value 'value', 
	 where 0<=x<=width-1 and 0<=y<=height-1, and (0,0) is the upper left corner of the image. */
	 public final void setf(int x, int y, double value) {
		 // Rounds by adding 0.5 before truncating: 2.5 gives 3, 2.4 gives 2, and -0.7 gives 0.
		 if (type == GRAY8)
			 pixels[y*width+x] = (byte)(value + 0.5);
		 else
			 pixelss[y*width+x] = (short)(value + 0.5);
	 }

	 /** Returns the pixel value at 'index' as a double. */
	 public final double getf(int index) {
		 if (type == GRAY8)
			 return pixels[index] & 0xFF;
		 else
			 return pixelss[index] & 0xFFFF;
	 }

	 /** Stores the data for the pixel at 'index' from the truncated value 'value'. */
	 public final void setf(int index, double value) {
		 // Truncates toward zero, e.g. 2.9 becomes 2.
		 if (type == GRAY8)
			 pixels[index] = (byte)value;
		 else
			 pixelss[index] = (short)value;
	 }

}
