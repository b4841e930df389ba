/*
 * Reads images from files or byte arrays and writes them to files or byte arrays, trying several
 * decoders or encoders in turn until one succeeds. Reading goes from a format check (DICOM through
 * a class loaded by name, JPEG bytes through libjpeg-turbo) to ImageIO readers, which are cached
 * per suffix in a shared map, then JAI, then the native ImageProJ reader. Writing picks ImageIO
 * writers by an index into the suffix table, adding TIFF resolution tags or JFIF density through
 * metadata trees. Deep JPEGs go only to ImageProJ. Static counters record total JPEG load time
 * across all callers.
 */
package sellemex.tools;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFTag;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import org.libjpegturbo.turbojpeg.TJDecompressor;
import org.w3c.dom.Element;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.types.CDecodedImage;

public class IpFile {

	/**
	 * Holds only static helpers, so construction is blocked.
	 */
	private IpFile(){};
	
	public static final String DIR_SEPARATOR = "/";
	/**
	 * Index in this table is the nFormat code used by the write methods: 0 tif, 1 jpg, 2 bmp, 3
	 * png.
	 */
	private static final String[] SUFFIXES = { "tif", "jpg", "bmp", "png" };

	public static final int DEFAULT_DPI_VALUE = 96;

	/**
	 * The DICOM class is resolved by name through this class's loader at run time, so this file
	 * compiles without it; if it is absent, loadClass throws ClassNotFoundException to the caller.
	 */
	private static BufferedImage readDicomImage(byte[] arrImage) throws Exception{
		ClassLoader classLoader = IpFile.class.getClassLoader();
		Class<?> aClass  = classLoader.loadClass("valroro.service.DcmImage");
		Constructor con = aClass.getDeclaredConstructor();
		Object inst = con.newInstance();
		Method loadMethod = aClass.getDeclaredMethod("loadImage",arrImage.getClass());
		loadMethod.invoke(inst,new Object[]{arrImage});
		Method getMethod = aClass.getDeclaredMethod("getImage");
		return (BufferedImage)getMethod.invoke(inst);	
	}
	
	/** Read dicom image as CDecodedImage */
	public static CDecodedImage readDcmImage(byte[] arrImage) throws Exception{
		ClassLoader classLoader = IpFile.class.getClassLoader();
		Class<?> aClass  = classLoader.loadClass("valroro.service.DcmImage");
		Constructor con = aClass.getDeclaredConstructor();
		Object inst = con.newInstance();
		Method loadMethod = aClass.getDeclaredMethod("loadImage",arrImage.getClass());
		loadMethod.invoke(inst,new Object[]{arrImage});
		Method getMethod = aClass.getDeclaredMethod("getCDImage");
		return (CDecodedImage)getMethod.invoke(inst);	
	}
	
	/**
	 * Same reflective path as the byte-array version, but the DICOM class's loadFile is given a
	 * File built from the name.
	 */
	private static BufferedImage readDicomImage(String fileName) throws Exception{
		ClassLoader classLoader = IpFile.class.getClassLoader();
		Class<?> aClass  = classLoader.loadClass("valroro.service.DcmImage");
		Constructor con = aClass.getDeclaredConstructor();
		Object inst = con.newInstance();
		File f = new File(fileName);
		Method loadMethod = aClass.getDeclaredMethod("loadFile",f.getClass());
		loadMethod.invoke(inst,f);
		Method getMethod = aClass.getDeclaredMethod("getImage");
		return (BufferedImage)getMethod.invoke(inst);	
	}
	
	/**
	 * Reads only the first image (index 0) from an in-memory stream; setInput with seekForwardOnly
	 * true lets the cache stream discard data already read.
	 */
	private static BufferedImage readAsBufferedImage(byte[] arrImage, ImageReader reader)
	throws IOException, Exception
	{

		BufferedImage image = null;

		ByteArrayInputStream bis = null;
		ImageInputStream iis = null;
		try {
			bis = new ByteArrayInputStream(arrImage);
			iis = new MemoryCacheImageInputStream(bis);
			// A setup failure becomes an IOException; a failure while decoding becomes a plain
			// Exception, which the caller treats as "try the next reader".
			reader.setInput(iis, true);
		} catch (Exception ex) {
			throw new IOException("Failed to read image" + ex.getMessage());
		}

		try {
			image = reader.read(0);

			image = ImageTools.changeIndexToComponentCM( image );
		}
		catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		finally {
			// Runs only after setup succeeded, so iis is set here; the reader itself is reset by
			// the caller.
			iis.close();
		}

		return image;

	}


	/**
	 * File counterpart of the byte-array helper; both the FileInputStream and the ImageIO stream
	 * are closed, and the file name is appended to any error message.
	 */
	private static BufferedImage readAsBufferedImage(String strFileName, ImageReader reader)
	throws IOException, Exception
	{

		BufferedImage image = null;

		InputStream is = null;
		ImageInputStream iis = null;
		try {
			is = new FileInputStream(new File(strFileName));
			iis = ImageIO.createImageInputStream(is);
			reader.setInput(iis, true);
		}
		catch (IOException ex) {
			throw new IOException(ex.getMessage() + "\n" + strFileName);
		}

		try {
			image = reader.read(0);

			image = ImageTools.changeIndexToComponentCM( image );
		}
		catch (Exception ex) {
			throw new Exception(ex.getMessage() + "\n" + strFileName);
		}
		finally {
			iis.close();
			is.close();
		}

		return image;

	}
	/**
	 * Maps a suffix such as "tif" to every ImageIO reader found for it on first request; later
	 * calls reuse the same reader objects, which is why each is reset after use and why read
	 * attempts hold this map's lock.
	 */
	public static HashMap<String, LinkedList<ImageReader>> m_ReadersBySuffix = new HashMap<>();
	
	/**
	 * Fallback order: DICOM, then each cached ImageIO reader, then JAI "fileload", then ImageProJ;
	 * only when all return nothing is an IOException thrown.
	 */
	public static BufferedImage readAsBufferedImage(String strFileName, String strFormat)
	throws IOException, Exception
	{
		if (strFormat.equals("dcm")) {
			return readDicomImage(strFileName);
		}
		BufferedImage image = null;
		ImageReader reader = null;
		Iterator it = null;

		try {
			synchronized(m_ReadersBySuffix) {
				LinkedList<ImageReader> readers = m_ReadersBySuffix.get(strFormat);
				if (readers != null) {
					it = readers.listIterator();
				}
				else {
			    	// An empty result is still cached as an empty list, so that suffix goes
			    	// straight to the JAI fallback on every later call.
			    	it = ImageIO.getImageReadersBySuffix(strFormat);
			    	if (it != null) {
			    		readers = new LinkedList<>();
			    		while (it.hasNext()) {
			    			reader = (ImageReader)it.next();
			    			readers.add(reader);
			    		}	
			    		m_ReadersBySuffix.put(strFormat, readers);
			    		it = readers.listIterator();
			    	}
				}
			}

		} catch (Exception ex) {
			throw new IOException("readAsBufferedImage()/no reader for \n" + strFileName + " " + strFormat + "\n" + ex);
		}

		// The loop stops at the first reader that returns an image; a failing reader is logged at
		// debug level and the next is tried.
		while (it.hasNext() && image == null) {
			// The lock is held for the whole decode, so reads through cached readers are
			// serialized across threads.
			synchronized(m_ReadersBySuffix) {
				reader = (ImageReader)it.next();
			    try {
			    	image = readAsBufferedImage(strFileName, reader);
			    	image = ImageTools.changeIndexToComponentCM( image );
			    }
			    catch (Exception ex) {
			    	image = null;
			    	RxLogWriter.LOG.debug("IpFile:readAsBufferedImage:" + reader.getClass().getName() + ":unable to read:" + ex.getMessage() );
			    }
		        finally { reader.reset(); }
			}
		}

		Exception jai_exp = null;
		if (image == null) {
			try {
				// The JAI failure is kept only for the log message written if ImageProJ also
				// fails.
				PlanarImage pimage = JAI.create("fileload", strFileName);
				image = pimage.getAsBufferedImage();
				image = ImageTools.changeIndexToComponentCM( image );
				}
			catch (Exception e) {
				jai_exp = e;
			}				
		}

		
		if (image == null) {
			image = ImageTools.readJpegWithImageProJ(strFileName);
		}

		if (image == null ) {
			RxLogWriter.LOG.info("IpFile:readAsBufferedImage: imageProJ.dll:unable to read: " + (jai_exp != null ? jai_exp.getMessage() : " noexp "));
			throw new IOException("readAsBufferedImage(), failed to read image " + strFileName + " " + strFormat);
		}

		return image;

	}

	/**
	 * Shared running totals for JPEG byte decoding: milliseconds spent and images decoded. Every
	 * tenth image prints the cumulative seconds and average; for example 10 images taking 2500 ms
	 * print 2.5 and 0.25.
	 */
	static Long time_spent_loading_jpegs = new Long(0);
	static Long jpegs_loaded = new Long(0);
	
	/**
	 * A null array returns null rather than throwing. A null format skips the suffix cache and
	 * lets ImageIO choose readers from the data itself.
	 */
	public static BufferedImage readAsBufferedImage(byte[] arrImage, String strFormat)
	throws IOException, Exception
	{
		if (arrImage == null) {
			return null;
		}
		long st1 = System.currentTimeMillis();
		if (strFormat != null && strFormat.equals("dcm")) {
			return readDicomImage(arrImage);
		}
		
		// fast jpeg reader
		// new jpeg-turbo reader
		if (strFormat != null && strFormat.equals("jpg")) {
			// Any Throwable from the turbo decoder, including failure to load its native library,
			// is printed and the ImageIO path below is used instead.
			try {
				TJDecompressor tjd = new TJDecompressor(arrImage);
				BufferedImage image;
				image = tjd.decompress(0, 0, 1, 0);
				image = ImageTools.changeIndexToComponentCM( image );
				tjd.close();
				long total = System.currentTimeMillis() - st1;
				synchronized (IpFile.jpegs_loaded) {
					jpegs_loaded++;
					time_spent_loading_jpegs += total;										
				}
				if ((IpFile.jpegs_loaded % 10) == 0) {
					System.out.println("IpFile:readAsBufferdImage:spent:" +  (float)((double)time_spent_loading_jpegs / 1000.0) +
							" s loading images:" + IpFile.jpegs_loaded + ":ave:" +  (float) ((double)time_spent_loading_jpegs / (double)IpFile.jpegs_loaded / 1000.0));
				}
				return image;
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			// if fast fails use slow java
		}
		
		// old reader- takes time
		BufferedImage image = null;
		ImageReader reader = null;
		Iterator<ImageReader> it = null;
		// Readers chosen from content are not cached, since there is no suffix key.
		if (strFormat == null) {
			try {
				// this can be extremely time consuming, so just fall back it to it.
				it = ImageIO.getImageReaders(arrImage);
			} catch (Exception ex) {
				RxLogWriter.LOG.catching(ex);
				throw new IOException("readAsBufferedImage()/no reader" + ex);
			}			
		}
		else {
			try {
				synchronized(m_ReadersBySuffix) {
					LinkedList<ImageReader> readers = m_ReadersBySuffix.get(strFormat);
					if (readers != null) {
						it = readers.listIterator();
					}
					else {
				    	it = ImageIO.getImageReadersBySuffix(strFormat);
				    	if (it != null) {
				    		readers = new LinkedList<>();
				    		while (it.hasNext()) {
				    			reader = it.next();
				    			readers.add(reader);
				    		}	
				    		m_ReadersBySuffix.put(strFormat, readers);
				    		it = readers.listIterator();
				    	}
					}
				}
			} catch (Exception ex) {
				RxLogWriter.LOG.catching(ex);
				throw new IOException("readAsBufferedImage()/no reader for \n" + strFormat + "\n" + ex);
			}
		}

		// Set when a reader reports 12-bit JPEG precision in a 64-bit process; the JAI fallback is
		// then skipped and the data goes straight to ImageProJ.
		boolean jpeg12on64=false;
		while (it.hasNext() && image == null) {
			synchronized(m_ReadersBySuffix) {
				reader = it.next();
			    try {
		    		try {
		    			image = readAsBufferedImage(arrImage, reader);
		    	    	image = ImageTools.changeIndexToComponentCM( image );
		    		} catch (Exception ex) {
		    			image = null;
		    			String msg = ex.getMessage();
		    			RxLogWriter.LOG.debug("IpFile:readAsBufferedImage:" + reader.getClass().getName() + ":unable to read:" + msg);
    				    /* Unsupported JPEG data precision 12 */
    				    if (msg != null && msg.startsWith("Unsupported JPEG data precision 12")) {
    				    	if (RxTools.is64bitProcess()) {
    				    		jpeg12on64 = true; // treat this case as fatal
    				    	}
    				    }		    			
		    		}
			    }
	    	    finally {
		    	    // A failing reset is only logged, so one faulty reader does not stop the loop.
		    	    try {
			        	reader.reset();
			    	    } 
	    	        catch (Exception ex) { RxLogWriter.LOG.debug(ex); }  // this may cause failure, ignore
		    	}
			}
		}

		if (image == null && !jpeg12on64) {
			ByteArrayInputStream bis = new ByteArrayInputStream(arrImage);
		    try {
		    	// The wrapping stream is created with seeking support so JAI can move back through
		    	// the byte array.
		    	SeekableStream ss = SeekableStream.wrapInputStream(bis, true);
		    	PlanarImage pimage = JAI.create("stream", ss);
		    	image = pimage.getAsBufferedImage();
		    	image = ImageTools.changeIndexToComponentCM( image );
		    }
		    catch (Exception e) {
		    	image = null;
		    	RxLogWriter.LOG.debug("IpFile:readAsBufferedImage:JAI unable to read:" + e.getMessage() );
		    }
		}
		
		// ImageProJ reads only from files, so the bytes go to a uniquely named temp file, for
		// example "rx_temp123456789.jpg", which is deleted after the read. With a null format the
		// suffix is ".null".
		if (image == null) {
			String strFileName = FileTools.getTempDir() + "rx_temp" + System.nanoTime() + "." + strFormat;	
			FileTools.writeByteArr(strFileName, arrImage, false /* no append */);
			image = ImageTools.readJpegWithImageProJ(strFileName);
			File f = new File (strFileName);
			f.delete();
		}

		if (image == null ) {
			throw new IOException("readAsBufferedImage(), failed to read image " + strFormat);
		}
		// JPEGs that reached this slower path are also counted in the shared timing totals.
		if (strFormat != null && strFormat.equals("jpg")) {
			long total = System.currentTimeMillis() - st1;
			synchronized (IpFile.jpegs_loaded) {
				jpegs_loaded++;
				time_spent_loading_jpegs += total;										
			}
			if ((IpFile.jpegs_loaded % 10) == 0) {
				System.out.println("IpFile:readAsBufferdImage:spent:" +  (float)((double)time_spent_loading_jpegs / 1000.0) +
						" s loading images:" + IpFile.jpegs_loaded + ":ave:" +  (float) ((double)time_spent_loading_jpegs / (double)IpFile.jpegs_loaded / 1000.0));
			}
		}
		return image;

	}
	
	// if the image has an alpha channel, redraw it into an RGB image without alpha
	private static BufferedImage checkAlpha(BufferedImage image) {
		if (image.getColorModel().hasAlpha()) {
			RxLogWriter.LOG.debug("JPEG with transparency!!");
			int w = image.getWidth();
		    int h = image.getHeight();
		    int destType = BufferedImage.TYPE_INT_RGB;
		    BufferedImage image2 = new BufferedImage(w,h,destType);
		    image2.createGraphics().drawImage(image,null,0,0);
		    image = image2;
		}
		return image;
	}
	
	/**
	 * Writes with one given writer. Format 1 (jpg) uses explicit compression quality. Format 0
	 * (tif) with positive DPI gets resolution tags, and format 1 with positive DPI gets JFIF
	 * density. All other cases use plain default parameters.
	 */
	private static void writeImage(String strFileName, int nFormat, BufferedImage image,
		ImageWriter writer, float fCompressionQuality, boolean bSetReadOnly, int nDPIvalue)
	throws IOException, Exception
	{

		FileImageOutputStream fios = null;
		ImageWriteParam iwp = null;
		File file = null;

		try {
			file = new File(strFileName);
			fios = new FileImageOutputStream(file);
			writer.setOutput(fios);

			/*
			 * Other parameters are set to default values
			 * of the selected plugin.
			 */
			iwp = writer.getDefaultWriteParam();
			// Quality runs 0.0 to 1.0 as ImageIO expects; the write parameters are applied only in
			// the jpg and the non-DPI branches.
			if (nFormat == 1) {
				if (iwp != null) {
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.getCompressionMode();
					iwp.setCompressionQuality(fCompressionQuality);
				}
			}
						
		}
		catch (IOException ex) {
			RxLogWriter.LOG.debug(ex);
			if (fios != null) {
				fios.close();
				fios = null;
			}
			throw ex;
		}

		try {

			if (iwp != null) {
				if (nFormat == 0 && nDPIvalue > 0) {
					// Set DPI via DOM tree
					ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromRenderedImage(image);
		            // The TIFF path passes no write parameters, so the writer's defaults apply
		            // alongside the DPI metadata.
		            IIOMetadata imageMetadata = writer.getDefaultImageMetadata(imageType, null);
		            setDPIViaDOM(imageMetadata, nDPIvalue);
		            IIOImage iioimage = new IIOImage(image, null, imageMetadata); 
					writer.write(iioimage);							
				} else if (nFormat == 1 && nDPIvalue > 0) {
					if (nDPIvalue == 0) {
						nDPIvalue = DEFAULT_DPI_VALUE;
					}

					ImageTypeSpecifier its = new ImageTypeSpecifier(image);
					IIOMetadata data = writer.getDefaultImageMetadata(its, iwp);
					// Without default metadata the image is written with no density, keeping the
					// compression setting.
					if (data == null) {
						RxLogWriter.LOG.debug("IpFile:writeImage:" +  its + ":" + iwp);
						IIOImage iioimage = new IIOImage( image, null, null );							
						writer.write(null, iioimage, iwp);						
					}
					else {
						// Edits the native JPEG metadata tree in place and merges it back, so only
						// the JFIF density fields change.
						Element tree = (Element) data.getAsTree("javax_imageio_jpeg_image_1.0");
						Element jfif = (Element)tree.getElementsByTagName("app0JFIF").item(0);
						jfif.setAttribute("Xdensity", Integer.toString(nDPIvalue));
						jfif.setAttribute("Ydensity", Integer.toString(nDPIvalue));
						jfif.setAttribute("resUnits", "1"); // density is dots/inch
						data.mergeTree("javax_imageio_jpeg_image_1.0", tree);					
						IIOImage iioimage = new IIOImage( image, null, data);
						writer.write(data, iioimage, iwp);
					}
				} else {
					IIOImage iioimage = new IIOImage( image, null, null );							
					writer.write(null, iioimage, iwp);
				}
			}
			else {
				writer.write(image);
			}

			fios.close();
			// Read-only is set only after the stream closed without error.
			if (bSetReadOnly) {
				file.setReadOnly();
			}
		}
		catch (Exception ex) {
			RxLogWriter.LOG.error(ex);
			fios.close();
			// Later failures are rethrown as a plain Exception with the file name, which the
			// public writeImage logs before moving to the next writer.
			throw new Exception(ex.getMessage() + "\n" + strFileName);
		}

	}

	public static void writeImage(BufferedImage image, String strFileName,
			int nFormat,
			float fCompressionQuality, boolean bSetReadOnly, int nDPIvalue
	)
	throws IOException
	{
		// JPEG cannot hold alpha, so it is dropped first. Images of 12 or 16 bits go only to the
		// native ImageProJ writer, with quality scaled to 0..100 (0.9 gives 90). Its failures are
		// logged and thrown as IOException without trying ImageIO.
		if (nFormat == 1) {
			image = checkAlpha(image);
			// 12 or 16 bit jpeg is written with ImageProJ
			int bitd = ImageTools.getBitDepth(image);
			if (bitd == 12 || bitd == 16) {
				RxLogWriter.LOG.info("IpFile:writeImage:writing jpeg with ImageProJ:" + strFileName, false);
				ImageProJ DLLWrapper = new ImageProJ();
				if (DLLWrapper != null) {
					short [] size = new short [3];
					size[0] = (short) image.getWidth();
					size[1] = (short) image.getHeight();
					size[2] = (short) 16;
					
					try {
						short [] data = ImageTools.getContiguousArray16(image);
						if (data != null) {
							short nRet = DLLWrapper.writeJpeg12Image_Ext( strFileName,  data, size, (int) (fCompressionQuality*100.0f) );
							if (nRet != 1) {
								RxLogWriter.LOG.info("IpFile:writeImage:JPEG file write failed (DLLWrapper.writeJpeg12Image)" + strFileName, false);
								throw new IOException("writeImage() failed for: " + strFileName);
							}
							return;
						}
						else {
								RxLogWriter.LOG.info("IpFile:writeImage:(getContiguousArray16)data null! Cannot write file", false);
							throw new IOException("writeImage() failed for: " + strFileName);
						}
					}
					catch (Exception ex) {
				    	RxLogWriter.LOG.info("IpFile:writeImage:ERROR exception! Cannot write file. (getContiguousArray16 or DLLWrapper.writeJpeg12Image) ", false);
				    	RxLogWriter.LOG.error(ex);
						throw new IOException("writeImage() failed for: " + strFileName + " " + ex);
					}
				}
			}
		}
	
	    ImageWriter writer = null;
	    Iterator it = null;
	    boolean bWritten = false;
	    
	    try {
	    	// writer lookup is synchronized on ImageIO
	    	synchronized(ImageIO.class) {
	    		// nFormat outside 0..3 throws here and is reported as an IOException.
	    		it = ImageIO.getImageWritersBySuffix(SUFFIXES[nFormat]);
	    	}
	    	
	    }
	    catch (Exception ex) {
	    	throw new IOException("writeImage() " + ex);
	    }

	    // Writers are tried in ImageIO order until one succeeds. An IOException aborts the whole
	    // write, while other exceptions only move on to the next writer; each writer is disposed
	    // whatever the outcome.
	    while (it.hasNext() && !bWritten) {
			writer = (ImageWriter)it.next();
		    if (writer == null) {
		    	continue;
		    }
			try {
				writeImage(strFileName, nFormat, image, writer, fCompressionQuality,
					bSetReadOnly, nDPIvalue
				);
				bWritten = true;
			}
			catch (IOException ex) {
				RxLogWriter.LOG.error(ex);
				writer.dispose();
				throw ex;
			}	
			catch (Exception ex) {
		        RxLogWriter.LOG.error(ex);
			}
			finally {
				writer.dispose();
			}
	    }

		if (!bWritten) {
			throw new IOException("writeImage() failed for: " + strFileName);
		}

	}

	
	/**
	 * Uses quality 0.90 and DPI 0, so no density or resolution metadata is written.
	 */
	public static byte[] writeImageToArray(BufferedImage image, String format)
	throws IOException, Exception
	{
		return writeImageToArray(image, format, 0.90f, 0);
	}

	
	/**
	 * The format must match a suffix table entry exactly: "jpg" works, "jpeg" or "JPG" throws. The
	 * image goes through a temp file, read back and deleted, so it gets the same writer chain and
	 * deep-JPEG handling as file output.
	 */
	public static byte[] writeImageToArray(BufferedImage image, String format,
		float fCompressionQuality, int nDPIvalue)
	throws IOException, Exception
	{

		byte[] arrImage = null;
		File file = File.createTempFile("_PM_TMP_", "." + format);
		int nFormat = -1;

		for (int n = 0; n < SUFFIXES.length; n++) {
			if (format.equals(SUFFIXES[n])) {
				nFormat = n;
			}
		}

		if (nFormat < 0) {
			throw new Exception("Invalid image format " + format);
		}

		String strFileName = file.getAbsolutePath();

		writeImage(image, strFileName, nFormat, fCompressionQuality, false, nDPIvalue);

		arrImage = FileTools.readAsBytes(strFileName);

		file.delete();

		return arrImage;

	}
	
	
	/**
	 * Uses ImageIO directly with its defaults and no temp file; if ImageIO has no writer for the
	 * format, write returns false and the result is an empty array.
	 */
	public static byte[] writeImageToArrayInMemory(BufferedImage image, String format)
		throws IOException, Exception
		{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, format, bos);
		byte[] arrImage = bos.toByteArray();
		bos.close();	
		return arrImage;
	}
	
	
	/**
	 * Native metadata format name of the jai-imageio TIFF plugin, used to read and set the tree in
	 * setDPIViaDOM.
	 */
	private static String METADATA_NAME = "com_sun_media_imageio_plugins_tiff_image_1.0";

	/**
	 * Appends XResolution and YResolution fields as the rational nDPIval/1 (300 gives "300/1") to
	 * the first TIFFIFD element, then sets the whole tree back into the metadata. The tree must
	 * contain a TIFFIFD element.
	 */
	private static void setDPIViaDOM(IIOMetadata imageMetadata, int nDPIval)
			throws IIOInvalidTreeException
	{

	    IIOMetadataNode root = (IIOMetadataNode) imageMetadata.        getAsTree(METADATA_NAME);
	    IIOMetadataNode ifd = (IIOMetadataNode) root.getElementsByTagName("TIFFIFD").item(0);

	    BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
	    
	    TIFFTag tagXRes = base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
	    TIFFTag tagYRes = base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);

	    IIOMetadataNode nodeXRes = createRationalNode(tagXRes.getName(), tagXRes.getNumber(), nDPIval, 1);
	    IIOMetadataNode nodeYRes = createRationalNode(tagYRes.getName(), tagYRes.getNumber(), nDPIval, 1);

	    ifd.appendChild(nodeXRes);
	    ifd.appendChild(nodeYRes);

	    imageMetadata.setFromTree(METADATA_NAME, root);


	}

	/**
	 * Builds the TIFFField, TIFFRationals, TIFFRational nesting the TIFF plugin expects for one
	 * rational value, formatted as "numerator/denominator".
	 */
	private static IIOMetadataNode createRationalNode(String tagName, int tagNumber, int numerator, int denominator)
	{

		IIOMetadataNode field = new IIOMetadataNode("TIFFField");
	    field.setAttribute("name", tagName);
	    field.setAttribute("number", "" + tagNumber);

	    IIOMetadataNode rational = new IIOMetadataNode("TIFFRational");
	    rational.setAttribute("value", numerator + "/" + denominator);

	    IIOMetadataNode rationals = new IIOMetadataNode("TIFFRationals");
	    rationals.appendChild(rational);

	    field.appendChild(rationals);

	    return field;

	}

		
	/**
	 * Logs size, image type and each colour component's bit size at debug level; a null image logs
	 * nothing.
	 */
	private static void show_stat(BufferedImage image) {

		ColorModel cm;
		int[] sizes = null;
		
		if (image != null) {
		    RxLogWriter.LOG.debug("Width: " + image.getWidth());
		    RxLogWriter.LOG.debug("Heigth: " + image.getHeight());
		    RxLogWriter.LOG.debug("Type: " + image.getType());
		    cm = image.getColorModel();
		    sizes = cm.getComponentSize();
		    for (int n = 0; n < sizes.length; n++) {
			    RxLogWriter.LOG.debug(n + " size: " + sizes[n]);
		    }
		    image.getSampleModel();
		    if (sizes != null) {
		    	RxLogWriter.LOG.debug("Len " + sizes.length);
		    }
		}
	    return;
	}
	
	/**
	 * Uses the 12-hour HOUR field with no zero padding, so 15:05:07.042 gives "3:5:7:42".
	 */
	public static String getDebugTimeString() {
		Calendar rightNow = Calendar.getInstance();
		String strHour = Integer.toString(rightNow.get(Calendar.HOUR));
		String strMinute = Integer.toString(rightNow.get(Calendar.MINUTE));
		String strSecond = Integer.toString(rightNow.get(Calendar.SECOND));
		String strMS = Integer.toString(rightNow.get(Calendar.MILLISECOND));
		return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);
	}

	
}
