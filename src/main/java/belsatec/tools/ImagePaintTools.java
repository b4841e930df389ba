package belsatec.tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;

/**
 * Implements image painting and export tools to allow for high quality image exports.
 */
public class ImagePaintTools {

	/**
	 * Millimetres per typographic point (1/72 inch).
	 */
	static double m_PointInMM = 0.3527;
	
	/**
	 * Converts the font size in points defined for annotation text in printed images to pixels in a bitmap
	 * produced by ImagePaintTools.getPaintedImage, using any of the methods in ImagePaintTools that take an
	 * integer parameter for annotation text height.
	 * 
	 * @param cdimage The decoded image for which the font size should be calculated.
	 * @return The font height in pixels, scaled from the setting in RxSettings for printed annotation text heights.
	 */
	public static int getScaledFontSize (CDecodedImage cdimage) {
		
		// Setting key and default value for the printed annotation font size
		final int DEFAULT_FONT_SIZE_MM_TEXT_HEIGHT = 203;
		final int DEFAULT_FONT_SIZE_MM = 6;

		// Setting 203 is read with a default of 6. Values below 1 also fall back to 6.
		int annotationFontSize = RxSettings.getGN(DEFAULT_FONT_SIZE_MM_TEXT_HEIGHT, DEFAULT_FONT_SIZE_MM);
		
		if (annotationFontSize < 1) {
			annotationFontSize = DEFAULT_FONT_SIZE_MM;
		}

		// Get the requested font size in mm
		double requestedFontSizeInMM = annotationFontSize * m_PointInMM;

		// Scale the requested font size to match the image height scale factor (requested mm -> scale factor)
		double pixelHeightInMM = cdimage.getCImage().getCalibScale();

		// Compute the font size in pixels
		double requestedFontSizeInPixels =  (requestedFontSizeInMM / pixelHeightInMM);
		
		// Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 6
		// pt * 0.3527 = 2.1162 mm; at a calibration scale of 0.1 mm per pixel that is 21.162,
		// giving 21 px.
		int size = (int)(requestedFontSizeInPixels + 0.5);
		
		return size;
	}

	/**
	 * No resampling, no comment annotations, no print crop, and the type is not forced.
	 */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view) {
		return ImagePaintTools.getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false, false, false);
	}

	/**
	 * Same as getPaintedImage(cdimage, view), but the result is always TYPE_INT_RGB.
	 */
	public static BufferedImage getPaintedImageColor(CDecodedImage cdimage, ImageView view) {
		return ImagePaintTools.getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false, true, false);
	}

	/**
	 * Same as the two-argument colour version, with replaceImage drawn over the painted result.
	 */
	public static BufferedImage getPaintedImageColor(CDecodedImage cdimage, ImageView view, BufferedImage replaceImage) {
		return ImagePaintTools.getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false, true, false, replaceImage);
	}
	
	/**
	 * Returns an image painted with all the data found in a CImage etc., using an ImageView for committing actual paint operations.
	 * The supplied view is set to size of the image to be painted, so its properties after invoking this method will not be
	 * the same as immediately before, but the reference to it can be viewed as constant within this call.
	 * 
	 * You can use getPaintedImage method in combination with DICOM or other exporting methods to generate printable and exportable output of images.
	 * By default the resulting image will never be larger than original (in pixels); the
	 * resulting BufferedImage's type can vary between TYPE_INT_RGB and TYPE_BYTE_GRAY for example depending on the image being painted.
	 * 
	 * 
	 * @param cdimage The image to paint.
	 * @param view The ImageView from which the painting method is used as the paint surface.
	 * @param maxPixelSize The maximum size of pixel in millimeters; will be used to resample the image if required; use -1 to not resize the image.
	 * @param annotationTextHeight The height of text for painted annotations (note that painted annotations are still resolution sensitive).
	 * @param addCommentAnnotations If true, the comments of the image are painted on top of the resulting image if there are comments available.
	 * @param usePrintCrop If true, the print crop area of the image is painted.
	 * @param forceColor If true, the image will be forcefully painted as INT_RGB regardless of image bit depth.
	 * @param forceBW If true, the image will be forcefully painted as black and white.
	 * @return A BufferedImage that can be used in printing or for constructing an exportable version of the file.
	 */
	public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, boolean usePrintCrop, boolean forceColor, boolean forceBW) {
		// Delegates with no replace image.
		return getPaintedImage(cdimage, view, maxPixelSize, annotationTextHeight, addCommentAnnotations, usePrintCrop, forceColor, forceBW, null);
	}
	
	/**
	 * Returns an image painted with all the data found in a CImage etc., using an ImageView for committing actual paint operations.
	 * The supplied view is set to size of the image to be painted, so its properties after invoking this method will not be
	 * the same as immediately before, but the reference to it can be viewed as constant within this call.
	 * 
	 * You can use getPaintedImage method in combination with DICOM or other exporting methods to generate printable and exportable output of images.
	 * By default the resulting image will never be larger than original (in pixels); the
	 * resulting BufferedImage's type can vary between TYPE_INT_RGB and TYPE_BYTE_GRAY for example depending on the image being painted.
	 * 
	 * 
	 * @param cdimage The image to paint.
	 * @param view The ImageView from which the painting method is used as the paint surface.
	 * @param maxPixelSize The maximum size of pixel in millimeters; will be used to resample the image if required; use -1 to not resize the image.
	 * @param annotationTextHeight The height of text for painted annotations (note that painted annotations are still resolution sensitive).
	 * @param addCommentAnnotations If true, the comments of the image are painted on top of the resulting image if there are comments available.
	 * @param usePrintCrop If true, the print crop area of the image is painted.
	 * @param forceColor If true, the image will be forcefully painted as INT_RGB regardless of image bit depth.
	 * @param forceBW If true, the image will be forcefully painted as black and white.
	 * @param replaceImage An image drawn over the painted result, or null.
	 * @return A BufferedImage that can be used in printing or for constructing an exportable version of the file.
	 */
	public static BufferedImage getPaintedImage(	CDecodedImage cdimage, ImageView view, double maxPixelSize, int annotationTextHeight, 
												boolean addCommentAnnotations, boolean usePrintCrop, boolean forceColor, boolean forceBW, BufferedImage replaceImage) {
		
		// Passed as false to both getCropImage and getDisplayImage.
		final boolean allowShapeEditing = false;
		
		BufferedImage dspImg;
		
		// The display image is used for the dimensions and bit depth of the painted image
		if (usePrintCrop) {
			dspImg = cdimage.getCropImage(allowShapeEditing);
		} else {
			dspImg = cdimage.getDisplayImage(allowShapeEditing);
		}
		
		// Disable image cropping from this CD image instance after we've got the image
		final boolean CROPPED = cdimage.imageCropEnabled();
		// The previous crop setting is kept in CROPPED and restored just before returning, so the
		// caller's crop state is unchanged after a normal return.
		cdimage.setImageCropEnabled(false);
		
		// The crop or display image sets the starting output size, before any resampling.
		int width = dspImg.getWidth();
		int height = dspImg.getHeight();
		
		// Bitdepth -> type, etc.
		int type = cdimage.getImage().getType();
		
		CImage cimage = cdimage.getCImage();
		
	    // -1 means no resampling. The view's image scale is only changed when scale exceeds 0.001.
	    double scale = -1;
		
	    // Resample the image dimensions - this only happens when the pixel size is smaller than maxPixelSize
	    // to avoid unnecessary distortion to the painted output
	    if (maxPixelSize > 0) {
	        
	        double pixelSize_mm = cimage.getPixelSize_mm();
	        
	        // Resampling only shrinks. For example, a pixel size of 0.1 mm with maxPixelSize 0.2
	        // gives scale 0.5, so 2000x1000 becomes 1000x500. A pixel size of 0 or less, or one at
	        // or above the maximum, leaves the size unchanged.
	        if (pixelSize_mm > 0 && pixelSize_mm < maxPixelSize) {
	            
	            // maxPixelSize has to be bigger than origPixelSize in order to use it as a scale
	            scale = pixelSize_mm / maxPixelSize;
	            
	            // Scales at or below 0.001 keep the original dimensions.
	            if (scale > 0.001) {
	                // The cast truncates, so 1001 * 0.5 gives 500.
	                width = (int) (width * scale);
	                height = (int) (height * scale);
	            }
	        }
	    }

		// Determine correct BufferedImage type (16 bit grayscale is painted as 8 bit grayscale)
		if (type == BufferedImage.TYPE_USHORT_GRAY) type = BufferedImage.TYPE_BYTE_GRAY;
	    
		// A custom type is resolved from bit depth: up to 16 bits paints as 8-bit gray, anything
		// deeper as RGB.
		if (type == BufferedImage.TYPE_CUSTOM) {
	        int bitsPerPixel = ImageTools.getBitDepth(dspImg);
	        
			if (bitsPerPixel <= 16) type = BufferedImage.TYPE_BYTE_GRAY;
			else type = BufferedImage.TYPE_INT_RGB;
		}
	    
	    if (forceColor) {
	        type = BufferedImage.TYPE_INT_RGB;
	    }
	    
	    // Checked after forceColor, so forceBW wins when both flags are set.
	    if (forceBW) {
	        type = BufferedImage.TYPE_BYTE_GRAY;
	    }

	    // Using our best guess so far on the type, construct a bufferedImage
	    BufferedImage bimage = new BufferedImage(width, height, type);
	    
	    // The view keeps this size after the call returns.
	    view.setViewSize(width, height);
	    
	    if (forceBW) view.setIsBW(true);
	    
	    // Runs before the temporary header and footer annotations are added as selected, so the
	    // deselection does not clear them.
	    view.resetAnnotationShapes();
	    view.deselectAnnotations();
	    
	    if (scale > 0.001) {
	        view.setImageScale(scale);
	    }
	    
	    Graphics2D g = bimage.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	    
	    Annotation headerAnn = null;
	    Annotation footerAnn = null;
	        
	    
	    // Below 6 px, the font is not set, printing mode is not enabled, and no comment
	    // annotations are added.
	    if (annotationTextHeight >= 6) {
	    	
	    	Font annotationFont = new Font("afont", Font.PLAIN, annotationTextHeight);
	    	g.setFont(annotationFont);
	    	
	    	// Switch the view to printing mode
	    	view.setIsPrinting(true);
	    	
			// Comments and parameters are never added when painting the print crop.
			if (addCommentAnnotations && !usePrintCrop) {
			    
			    String comments = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
			    String params = cimage.getImageParamString();
			    
			    int annX = 0;
			    int annY = 0;
			    int fontHeight = annotationTextHeight;
			    
			    // Try to calculate the font height if needed for the annotation location
			    if (comments != null || params != null) {
			        
			        // The text height is measured only when there is text to place; otherwise
			        // annotationTextHeight is used as is.
			        FontMetrics fm = g.getFontMetrics(annotationFont);
			        
			        Rectangle2D r2d = fm.getStringBounds("X", g);
			        
			        fontHeight = (int)r2d.getHeight();
			    }
			    
			    if (comments != null && comments.length() > 0) {
			        
			        headerAnn = new Annotation();
			        headerAnn.setAnnotationType(11);
			        headerAnn.setX1(annX);
			        headerAnn.setY1(annY);
			        headerAnn.setX2(annX);
			        headerAnn.setY2(annY);
			        headerAnn.setAnnotationText(comments);
			        headerAnn.setClean();
			        
			        // The header is added to the CImage's own annotation list and is not removed
			        // afterwards. After painting it is only given status 3.
			        CAnnotation cann = new CAnnotation(headerAnn, null);
			        cann.setSelected(true);
			        cimage.addAnnotation(cann);
			    }
			    
			    if (params != null && params.length() > 0) {
			        
			        footerAnn = new Annotation();
			        footerAnn.setAnnotationType(11);
			        footerAnn.setX1(annX);
			        // The footer sits one text height above the bottom edge. For example, a height
			        // of 1000 with 24 px text gives y = 976.
			        footerAnn.setY1(height - fontHeight);
			        footerAnn.setX2(annX);
			        footerAnn.setY2(height - fontHeight);
			        footerAnn.setAnnotationText(params);
			        footerAnn.setClean();
			        
			        CAnnotation cann = new CAnnotation(footerAnn, null);
			        cann.setSelected(true);
			        cimage.addAnnotation(cann);
			    }
			    
			}
			
	    }
	    
	    
	    // paint the image onto the bufferedimage
	    if (usePrintCrop) {
	    	// The crop rectangle is only passed when usePrintCrop is set; otherwise the whole view
	    	// is painted.
	    	view.paintImage(g, cdimage.getCropRectangle(), false);
	    } else {
	    	view.paintImage(g, null, false);
	    }
	    
	    if (replaceImage != null) {
	        // Drawn at the origin and unscaled, after the view has painted, so it covers the
	        // painted content.
	        g.drawImage(replaceImage, 0, 0, null);
	    }
	    
	    g.dispose();
	    
	    // Shapes are reset again after painting at the temporary output size.
	    view.resetAnnotationShapes();
	    
	    // Mark the temporary annotations as deleted
	    if (headerAnn != null) {
	        
	        headerAnn.setStatus(3);
	        headerAnn.setClean();
	    }
	    
	    if (footerAnn != null) {
	        
	        footerAnn.setStatus(3);
	        footerAnn.setClean();
	    }
	    
	    // Reset cropping for the CD image instance - needed if the print crop was used
	    cdimage.setImageCropEnabled(CROPPED);
	    
		return bimage;
	}
	
}
