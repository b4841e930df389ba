/*
 * Holds one stored image record together with its decoded pixels, and replays the record's
 * recorded edits onto those pixels. decode turns the record's bytes or transfer image into
 * m_OrigImage. prepareImage then derives bit depth, band count and value range, converts colour
 * images to int RGB and builds the lookup table that the edit operations share. Each operation
 * writes into m_ProcessedImage, with m_TempImage as a swap buffer, and regenerateImage rebuilds
 * the result from rotation, mirroring and every active operation in list order before it applies
 * the crop. getDisplayImage lazily derives a viewable m_DisplayImage, undo and redo flip an
 * operation's status between 1 and 5 and replay, and the crop is kept in step across
 * m_ImageCropRect, operation code 15 and annotation type 51.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.CephFilter;
import sellemex.tools.Filter;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.Lut;
import sellemex.tools.MedianFilter;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageInfo;

/**
 * Almost every method is synchronized on the instance, so the image buffers are read and replaced
 * under one lock. The selection accessors and the thumbnail-study accessors are not synchronized.
 */
public class CDecodedImage {

  /**
   * Backing record that supplies the encoded bytes, image info, operations and annotations. It is
   * set by the constructors and by updateCImage, and cleanup sets it to null.
   */
  private CImage			m_CImage;
  /**
   * Decoded source pixels. decode returns early while this is non-null. prepareImage may replace
   * it with an int RGB copy, and scale16to12 and invertOrig rewrite it in place.
   */
  private BufferedImage m_OrigImage;
  /**
   * Result of the operations applied so far; null means no result has been built yet. doFilter can
   * make this the same object as m_OrigImage, which is why every swap below checks for identity
   * with the original.
   */
  private BufferedImage m_ProcessedImage;
  /**
   * Swap buffer for the operations. After an operation it holds the previous processed image,
   * unless that image was the original; in that case it is set to null so the original is never
   * reused as a destination.
   */
  private BufferedImage m_TempImage;
  /**
   * Cached image for viewing. applyImageOp, rotate, mirror and regenerateImage set it to null so
   * that the next getDisplayImage call rebuilds it.
   */
  private BufferedImage m_DisplayImage;

  /**
   * Copy of the image that was fed into the final operation during regenerateImage. It is only
   * filled when that final active operation is a whole-image levels operation.
   */
  private BufferedImage m_LevelsImage;
  /**
   * Highest pixel value, taken from the raw image or from ImageStatistics.getMinMax. Zero means
   * not yet known, and getMaxValue then runs prepareImage.
   */
  private int						m_ImageMaxVal;
  /**
   * Upper end of the value range: 255 for 8, 24 and 32 bit images, otherwise 4095 or 65535.
   * scale16to12 lowers 65535 to 4095.
   */
  private int						m_MaxGray;
	private int						m_BitsPerPixel;
	private int						m_NumBands;
	/**
	 * Type of the image produced by the int RGB conversion, or -1 before any conversion.
	 * prepareImage uses it to avoid converting the same image a second time.
	 */
	private int						m_ReformattedType = -1;

  /**
   * Static, so it is shared by every instance. The first conversion sets it to TYPE_INT_RGB, and
   * from then on any original already of that type skips the conversion in every instance.
   */
  private static int				m_DefaultColorType = -1;

  private BufferedImage  	m_ImageThumbnail;
	/**
	 * Table edited in place by the Lut.calc* helpers. m_LookupOp wraps this same table, so
	 * rewriting the table changes what m_LookupOp does on its next filter call.
	 */
	private LookupTable     m_LookupTable;
	private LookupOp        m_LookupOp;
	private boolean					m_Modified;

	private static final int MAX_WIDTH			   = 256;
	private static final int MIN_WIDTH			   = 16;
	private static final int MIN_BRIGHTNESS  = -150;
	private static final int MAX_BRIGHTNESS  =  150;
	private static final double PCT_LOW        = 0.05;
	private static final double PCT_HIGH       = 0.05;
	private static final double MIN_GAMMA      = 0.15;
	private static final double MAX_GAMMA      =  1.5;
	
	private byte[] 	m_LUTable8  					= new byte[256];

	private boolean	m_bSelected;

  private String m_EvaluationText;
  
	protected double 		m_ZCoord;
	public int m_WindowWidth;
	public int m_WindowCenter;
	
	private boolean m_PseudoColorsEnabled = false;
	private boolean	m_ShowStackFigure     = false;
	private boolean m_OptimizeContrastEnabled = false;
	private boolean m_FolderOpened				    = false;
	private boolean m_isArchived              = false;

	/**
	 * Study links, created on first use. setIsInStudy keeps at most one entry per study ID.
	 */
	private LinkedList<CStudyImage> m_isInStudy = null;
	
	/**
	 * Crop rectangle in image pixels. It is set from operation 15, from the rotate-and-scale auto
	 * crop, from annotation 51 or by setImageCrop, and is null when there is no crop.
	 */
	private Rectangle m_ImageCropRect;
	private boolean m_ImageCropOn = true;
	/**
	 * 1 marks a crop derived from rotate-and-scale and 2 one read from the crop annotation;
	 * otherwise it holds the type stored in operation 15.
	 */
	private int m_ImageCropType = 0;
	
  CStudy m_ThumbnailLinkedStudy;
	ArrayList<CDecodedImage> m_StackedImages;
	transient ImageView m_ImageViewFx;
  
  @SuppressWarnings("unused")
	private CDecodedImage() {}

	/**
	 * No decoding happens here; callers must run decode before any pixels exist. cimage must be
	 * non-null because its archived flag is read at once.
	 */
	public CDecodedImage(CImage cimage) {
	  
	  m_CImage = cimage;
	  m_isArchived = m_CImage.isArchived();
	  init();
  }
	
	/**
	 * Swaps the record without decoding again, so the images already cached still come from the
	 * earlier record.
	 */
	public synchronized void updateCImage(CImage c) {
	  
	  m_CImage = c;
	  m_isArchived = m_CImage.isArchived();
	}

	/**
	 * Wraps the given info and encoded bytes in a new record; decode still has to be called.
	 */
	public CDecodedImage(ImageInfo imageInfo, byte[] arrImage) {
	  
		m_CImage = new CImage(imageInfo, arrImage);
		init();
  }

	private synchronized void init() {
	  
		m_bSelected = false;
	}
	
  /**
   * Vet mode builds the mask from the normal and the child tooth masks. The tooth numbering system
   * setting falls back to 2 in vet mode and to 0 otherwise before the quadrant string is built.
   */
  public String getToothSelection() {
   
    ToothMask tm ;
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
      
      tm = new ToothMask(getCImage().getImageInfo().getToothMask(),
                         getCImage().getImageInfo().getToothMaskChild());
    }
    else {
      tm = new ToothMask(getCImage().getImageInfo().getToothMask());
    }

    String quadstr = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) ?
                          tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 2)) :
                          tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
    return quadstr;
  }

	/**
	 * Duplicates are detected by study ID alone, so a second CStudyImage for a study already
	 * present is only logged, never stored.
	 */
	public synchronized void setIsInStudy(CStudyImage isInStudy) {
	  
	  if (m_isInStudy == null) {
	    m_isInStudy = new LinkedList<>();
	  }
	 
	  boolean found = false;
	  for (CStudyImage csi : m_isInStudy) {

	    if (csi.getStudyImage().getStudyID() == isInStudy.getStudyImage().getStudyID()) {
	      found = true;
	      break;
	    }
	  }
	 
	  if (!found) {
	    m_isInStudy.add(isInStudy);
	  }
	  else {
      RxLogWriter.LOG.debug("CDecodedImage:setIsInStudy:image already belongs to study:" + isInStudy.getStudyImage().getStudyID() +
          ":csi:" + isInStudy.getStudyImage().getStudyImageID());
    }
	}
	
	/**
	 * The loop keeps the last matching entry, so at most one link is removed per call; nothing
	 * happens when the list was never created.
	 */
	public synchronized void removeFromStudy(int studyId) {

    if (m_isInStudy != null) {

      CStudyImage toRemove = null;

      for (CStudyImage csi : m_isInStudy) {

        if (csi.getStudyImage().getStudyID() == studyId) {
          toRemove = csi;
        }
      }

      if (toRemove != null) {
        
        m_isInStudy.remove(toRemove);
      }
    }
  }
	
	public synchronized boolean getIsInStudy() {
	  
	  return (m_isInStudy != null && !m_isInStudy.isEmpty());
	}
	
	/**
	 * Returns the live list, which is null until the first setIsInStudy call, not a copy.
	 */
	public synchronized LinkedList<CStudyImage> getCStudyImages() {
	  
	  return m_isInStudy;
	}

  public void setThumbnailLinkedStudy(CStudy study) {
    
    m_ThumbnailLinkedStudy = study;
  }

  public CStudy getThumbnailLinkedStudy() {
    
    return m_ThumbnailLinkedStudy;
  }
	
	public synchronized void setIsArchived(boolean isArchived) {
	  
	  m_isArchived = isArchived;
	}
	
	/**
	 * The record's own flag wins; the local field is only consulted once m_CImage is null, for
	 * example after cleanup.
	 */
	public synchronized boolean isArchived() {
	  
	  if (m_CImage != null) {

	    return m_CImage.isArchived();
	  }
	  
	  return m_isArchived;
  }
	
	/**
	 * Defaults to releasing the encoded bytes after decoding and to rescaling 16 bit data.
	 */
	public synchronized boolean decode() throws Exception {

	  boolean bResetImageArr = true;
	  return decode(bResetImageArr);
	}

  public synchronized boolean decode(boolean bResetImageArr) throws Exception {

    return decode(bResetImageArr, true);
  }

  public synchronized boolean decode(boolean bResetImageArr, boolean rescale) throws Exception {

    boolean ret = false;
    
    // Decoding happens at most once per original: when an image exists, the call returns true even
    // if the flags differ from the first call.
    if (m_OrigImage != null) {
    
      return true;
    }
    
    byte[] arrImage = m_CImage.getArrImage();
    
    if (arrImage != null) {

      String format = null;

      // Thumbnails are always read as JPEG. Other images take the format from the image info,
      // which may be null when no info is present.
      if (m_CImage.isThumbnail()) {

        format = "jpg";
      }
      else {

        ImageInfo imageInfo = m_CImage.getImageInfo();
        if (imageInfo != null) {

          format = imageInfo.getImageFormat();
        }
      }

      m_OrigImage = IpFile.readAsBufferedImage(arrImage, format);
    }
    else {
      
      // With no encoded bytes, the record's transfer image is used as the pixel source instead.
      TransferImage transferImage = m_CImage.getTransferImage(); 
      
      if (transferImage != null) {
        
        m_OrigImage = transferImage.getAsBufferedImage();
      }
    }

    // Runs even when no image was decoded, so whatever data the record held is released in that
    // case as well.
    if (bResetImageArr == true) {

      m_CImage.resetImageData();
    }

    // Runs even when decoding produced nothing, because raw images still need their depth and
    // range set from the raw data.
    prepareImage(rescale);

    return m_OrigImage != null;
  }

	private synchronized void drawArchiveSymbol() {
		
		if (m_OrigImage == null) {
		  
			return;
		}
		
		try {
		
		  Graphics2D g2d = m_OrigImage.createGraphics();
      int width  = m_OrigImage.getWidth();
      int height = m_OrigImage.getHeight();
		  
		  // draw a shadow
		  drawCylinder(g2d, Color.darkGray, width, height, 1, 1);
		  
		  // draw the cylinder
		  drawCylinder(g2d, Color.red, width, height, 0, 0);
      
		  g2d.dispose();
    }
		catch (Exception e) {
      RxLogWriter.LOG.debug("CDecodedImage: drawArchiveSymbol: ");
      RxLogWriter.LOG.catching(e);
    }
	}
	
	private synchronized void drawCylinder(Graphics2D g2d, Color color, int width, int height, 
      int offsetX, int offsetY) {
	  
    int ellipseWidth = Math.round(width /5);
    int ellipseHeight = Math.round(ellipseWidth /3);
    int maxEllipseHeight = Math.round(height /6);
    if(ellipseHeight > maxEllipseHeight)
      ellipseHeight = maxEllipseHeight;
    int cylinderHeight = ellipseWidth;
    if(cylinderHeight + ellipseHeight > height)
      cylinderHeight = maxEllipseHeight;

    float strokeWidth = ellipseWidth /13;
    BasicStroke wideStroke = new BasicStroke(strokeWidth);
    g2d.setStroke(wideStroke);
    g2d.setColor(color);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);

    int yPos = ellipseHeight +offsetY;
    int xPos = width - yPos - ellipseWidth +offsetX;
    if(xPos < 0)
      xPos = Math.round(width /2) +offsetX;
    
    //top ellipse
    Ellipse2D top = new Ellipse2D.Float(xPos, yPos, ellipseWidth, ellipseHeight);
    g2d.draw(top);
    yPos += cylinderHeight;
    //bottom ellipse
    Ellipse2D bottom = new Ellipse2D.Float(xPos, yPos, ellipseWidth, ellipseHeight);
    g2d.draw(bottom);
    Rectangle rTop = top.getBounds();
    int leftX = (int) rTop.getX();
    int rightX = (int) (rTop.getX() + rTop.getWidth());
    int topY = (int) Math.round(rTop.getY() + rTop.getHeight() /2);
    Rectangle rBottom = bottom.getBounds();
    int bottomY = (int) Math.round(rBottom.getY() + rBottom.getHeight() /2);
    //left line
    g2d.drawLine(leftX, topY, leftX, bottomY);
    //right line
    g2d.drawLine(rightX, topY, rightX, bottomY);
  }

	/**
	 * Same as setImage(bimage, true), so 16 bit data above 4095 gets rescaled to 12 bits.
	 */
	public synchronized void setImage(BufferedImage bimage) {
	  
	  setImage(bimage, true);	
	}

  /**
   * Replacing the original drops all derived buffers, because they were computed from the old
   * pixels. A null image leaves the depth and range fields as they were.
   */
  public synchronized void setImage(BufferedImage bimage, boolean rescale) {
    
    m_OrigImage      = bimage;
		// reset intermediate/display images
		m_ProcessedImage = null;
		m_TempImage      = null;
		m_DisplayImage   = null;

		if (bimage != null) {

		  prepareImage(rescale); 
		}

		resetModifiedFlag();
	}

	public synchronized void setProcessedImage(BufferedImage bimage) {
		
	  m_ProcessedImage = bimage;
	}

	/**
	 * When nothing has been processed yet, getDisplayImage(false) either regenerates (if modified)
	 * or copies a non-16-bit original into m_ProcessedImage. A single-band 16 bit image that is
	 * not modified only gets a display image, so the result can still be null.
	 */
	public synchronized BufferedImage getProcessedImage() {
	  
		if (m_ProcessedImage == null) {

	    getDisplayImage(false);
		}

		return m_ProcessedImage;
	}

	public synchronized BufferedImage getOrigImage() {
	  
		return m_OrigImage;
	}

  public synchronized BufferedImage getLevelsImage() {

    return m_LevelsImage;
  }

  public RawImage getRawImage() {
  
    return m_CImage.getRawImage();
  }
  
	/**
	 * Order of preference: processed image, then decode if needed, then whatever getDisplayImage
	 * builds, and finally the plain original. Decoding errors are logged, not thrown.
	 */
	public synchronized BufferedImage getImage() {

	  if (m_ProcessedImage != null) {

	    return m_ProcessedImage;
	  }
	  
    if (m_OrigImage == null) {
      
      try {
       
        decode(true); 
      }
      catch (Exception ignored) {

        RxLogWriter.LOG.error(ignored);
      }
    }
		
		if (m_ProcessedImage == null) {
		  
	    getDisplayImage(false);
		}

		if (m_ProcessedImage != null) {
		  
			return m_ProcessedImage;
		}
		else {
			return m_OrigImage;
		}
	}
	
	/**
	 * A single-band 16 bit image is scaled down to 8 bits first. A null argument is ignored, so
	 * resetDisplayImage is the only way to clear the cache.
	 */
	public synchronized void setDisplayImage(BufferedImage bi) {
	  
	  if (bi != null) {
      if (m_BitsPerPixel == 16 && m_NumBands == 1) {

        m_DisplayImage = ImageTools.scale16to8(bi);
      }
      else {

        m_DisplayImage = bi;
      }
    }
	}
	
	/**
	 * When the cache is empty, a modified image is regenerated first. The display then comes from
	 * the processed image, or else from the original: single-band 16 bit data is scaled to 8 bits,
	 * and other data is copied into a new processed image so later edits never touch the original.
	 * With readOnly the original itself is returned and nothing is cached.
	 */
	public synchronized BufferedImage getDisplayImage(boolean readOnly) {
	 
		if (m_DisplayImage == null) {
		 
		  if ((m_ProcessedImage == null) && (m_Modified == true)) {
		    
		    regenerateImage(); 
		  }
		  
			if (m_ProcessedImage != null) {

				if ((m_BitsPerPixel == 16) && (m_NumBands == 1)) {
				  
					m_DisplayImage = ImageTools.scale16to8Int(m_ProcessedImage);
				}
				else {
					m_DisplayImage = m_ProcessedImage;
				}
			}
	    else if (m_OrigImage != null) {
				
        if ((m_BitsPerPixel == 16) && (m_NumBands == 1)) {
				  
					m_DisplayImage = ImageTools.scale16to8Int(m_OrigImage);
				}
				else {

					if (readOnly) {

					  return m_OrigImage;
					}

					// m_DisplayImage is always null here, so copyImageData receives no destination
					// to reuse.
					m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_DisplayImage, m_BitsPerPixel);
					m_DisplayImage = m_ProcessedImage;
				}
			}
      else {
          RxLogWriter.LOG.debug("CDecodedImage:getDisplayImage:m_OrigImage was null");
      }
		}
		return m_DisplayImage;
	}

	public synchronized void resetDisplayImage() {
	  
		m_DisplayImage = null;
	}

	public synchronized void resetProcessedImage() {
	  
	  m_ProcessedImage = null;
	}
	
	/**
	 * Uses the last active (status 1) annotation of type 51 and normalises its corners. For
	 * example, (120,80) and (20,30) give x 20, y 30, width 100 and height 50. A zero width or
	 * height falls back to the whole display image, and the subimage shares its pixels with the
	 * display image.
	 */
	public synchronized BufferedImage getCropImage(boolean readOnly) {
		
		LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
		CAnnotation cropReg = null;

		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				if (cann.getStatus() != 1) {
					continue;
				}
				if (cann.getType() == 51) {
					cropReg = cann;
				}
			}
		}
		
		if (cropReg != null) {
			Annotation ann = cropReg.getAnnotation();
	    int nMinX = Math.min(ann.getX1(), ann.getX2());
	    int nMaxX = Math.max(ann.getX1(), ann.getX2());
	    int nMinY = Math.min(ann.getY1(), ann.getY2());
	    int nMaxY = Math.max(ann.getY1(), ann.getY2());
	    int width = nMaxX - nMinX;
	    int height = nMaxY - nMinY;
			if ((width > 0)&&(height > 0)) {
				BufferedImage tempImage = getDisplayImage(readOnly).getSubimage(nMinX,nMinY,width,height);
				return tempImage;
			}
		}
		return getDisplayImage(readOnly);
	}
	
	/**
	 * Same corner normalisation as getCropImage, but returns the rectangle. Without a usable
	 * annotation it covers the whole image, whose sizes are -1 when nothing is available.
	 */
	public synchronized Rectangle getCropRectangle() {
					
		LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
		CAnnotation cropReg = null;

		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				if (cann.getStatus() != 1) {
					continue;
				}
				if (cann.getType() == 51) {
					cropReg = cann;
				}
			}
		}
		
		if (cropReg != null) {
			Annotation ann = cropReg.getAnnotation();
	    int nMinX = Math.min(ann.getX1(), ann.getX2());
	    int nMaxX = Math.max(ann.getX1(), ann.getX2());
	    int nMinY = Math.min(ann.getY1(), ann.getY2());
	    int nMaxY = Math.max(ann.getY1(), ann.getY2());
	    int width = nMaxX - nMinX;
	    int height = nMaxY - nMinY;
			if ((width > 0)&&(height > 0)) {
			  return new Rectangle(nMinX,nMinY,width,height);
			}
		}
	    
	  return new Rectangle(0, 0, getWidth(), getHeight());		
	}
	
	/**
	 * Zero means unknown here and in the getters below, and the fallback prepareImage(true) may
	 * rescale a 16 bit original to 12 bits as a side effect.
	 */
	public synchronized int getMaxGray() {
	  
		if (m_MaxGray == 0) {

			prepareImage(true);
		}
		return m_MaxGray;
	}
	
	public synchronized void setMaxValue(int max) {
	  
	  m_ImageMaxVal = max;
	}
	
	public synchronized int getMaxValue() {
	  
		if (m_ImageMaxVal == 0) {

			prepareImage(true);
		}
		return m_ImageMaxVal;
	}
	
	public synchronized int getNumBands() {
	  
		if (m_NumBands == 0) {

			prepareImage(true);
		}
		return m_NumBands;
	}
	
	public synchronized int getBitsPerPixel() {
	  
		if (m_BitsPerPixel == 0) {

			prepareImage(true);
		}
		return m_BitsPerPixel;
	}
	
	public synchronized void setBitsPerPixel(int bitsPerPixel) {
	  
	  m_BitsPerPixel = bitsPerPixel;
	}
	

	/**
	 * Prefers the processed image, whose size can differ after rotation, then the original, then
	 * the raw image; -1 when none of them exists.
	 */
	public synchronized int getWidth() {
		
	  if (m_ProcessedImage != null) {
      
	    return m_ProcessedImage.getWidth();
	  }
	  else if (m_OrigImage != null) {

	    return m_OrigImage.getWidth();
	  }
	  else if (m_CImage.isRawImage()) {

	    return m_CImage.getRawImage().getWidth();
	  }
		
		return -1;
	}
	
	public synchronized int getHeight() {
	  
	  if (m_ProcessedImage != null) {
	    
	    return m_ProcessedImage.getHeight();
	  }
	  else if(m_OrigImage != null) {
      
	    return m_OrigImage.getHeight();
	  }
	  else if (m_CImage.isRawImage()) {

	    return m_CImage.getRawImage().getHeight();
	  }
	
		return -1;
	}
	
	public synchronized void setZCoord(double z) {
	  
		m_ZCoord = z;
	}
	
	public synchronized double getZCoord() {
	  
		return m_ZCoord;
	}
  
	public synchronized void setEvaluationText(String text) {
    
	  m_EvaluationText = text;
  }
  
	public synchronized String getEvaluationText() {

	  return m_EvaluationText;
  }

	/**
	 * Determines bit depth, number of bands and value range of the image,
	 * converts 24 and 32 bit images to int RGB images and creates the
	 * lookup table used by the image operations.
	 */
	protected synchronized void prepareImage(boolean rescale) {

	  // Raw images are always treated as one band: 16 bit when 16 bit data is present with the raw
	  // maximum, otherwise 8 bit with maximum 255.
	  if (m_CImage.isRawImage()) {

	    m_NumBands = 1;

	    RawImage rawImage = m_CImage.getRawImage();
	    
	    if (rawImage.getData16() != null) {
	    
	      m_BitsPerPixel = 16;
	      m_ImageMaxVal = rawImage.getMaxValue();
      }
      else {
        
  	    m_BitsPerPixel = 8;
  	    m_ImageMaxVal = 255;
      }
	  }
	  else if (m_OrigImage != null) {
      
	    // For decoded images the maximum is the measured pixel maximum rather than the format's
	    // ceiling.
	    m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
	    m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);

	    int[] minMax = ImageStatistics.getMinMax(m_OrigImage, m_BitsPerPixel);
	    m_ImageMaxVal = minMax[1];
	  }
		
	  // Skips everything when the depth is still unknown, for example when nothing was decoded and
	  // the record is not raw.
	  if (m_BitsPerPixel > 0) {

		// Worked example: a 16 bit image whose brightest pixel is 3000 gets a range of 4095, and
		// one that reaches 40000 gets 65535.
		if ((m_BitsPerPixel == 8)||(m_BitsPerPixel == 24)||(m_BitsPerPixel == 32)) m_MaxGray = 255;
		else {
			// images with values above 12 bits use the full 16 bit range
			if (m_ImageMaxVal > 4095) m_MaxGray = 65535;
			else m_MaxGray = 4095;
		}

    // convert 24 and 32 bit images to int RGB images
    if ((m_BitsPerPixel == 24) || (m_BitsPerPixel == 32)) {

      // Converts unless the original already has the type produced by an earlier conversion or the
      // shared default type, which keeps repeated prepareImage calls from converting again.
      if (     ((m_ReformattedType <= 0) || (m_OrigImage.getType() != m_ReformattedType))
            && ((m_DefaultColorType < 0) || (m_OrigImage.getType() != m_DefaultColorType))) {

        BufferedImage bi = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), BufferedImage.TYPE_INT_RGB);	        

        m_DefaultColorType = bi.getType();

        // The direct byte-to-int copy is only tried when the source is byte-backed; any other
        // layout is drawn onto the int RGB image with Java2D.
        if (     (bi.getRaster().getDataBuffer() instanceof DataBufferInt)
              && (m_OrigImage.getRaster().getDataBuffer() instanceof DataBufferByte)) {

          int[] data32 = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
          byte[] data8 = ((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();

          if (m_NumBands == 4) {

            // Four bands use the direct conversion only when the array lengths pass this check;
            // otherwise Java2D drawing converts the pixels.
            if (data32.length == data8.length * 4) {

              ImageTools.convertARGBBytesToInts(data32, data8);
            }
            else {
              Graphics2D g2 = bi.createGraphics();
              g2.drawImage(m_OrigImage, 0, 0, null);
              g2.dispose();
            }
          }

          if (m_NumBands == 3) {

            // Passed to the converter as its channel swap flag; TYPE_CUSTOM images clear it.
            boolean switch_rgb = true;

            if (m_OrigImage.getType() == BufferedImage.TYPE_CUSTOM) {
              
              switch_rgb = false;
            }

            SampleModel sm = m_OrigImage.getRaster().getSampleModel();
            int scanlineStride = m_OrigImage.getWidth();
            // Tightly packed rows allow the direct conversion; for example, 100x50 pixels give
            // 5000 ints and 15000 bytes.
            if (data32.length == data8.length * 3) {
              
              ImageTools.convertRGBBytesToInts(data32, data8, 255, switch_rgb);
            }
            else {

              // Otherwise the row stride decides. A stride of width*3 still means packed rows,
              // while padded rows are drawn with Java2D. The initial value, the width, only
              // matches width*3 for a zero width, so unknown sample models are drawn.
              if (sm instanceof ComponentSampleModel) {
                
                ComponentSampleModel csm = (ComponentSampleModel)sm;
                scanlineStride = csm.getScanlineStride();
              }

              if (sm instanceof PixelInterleavedSampleModel) {
                
                PixelInterleavedSampleModel pism = (PixelInterleavedSampleModel)sm;
                scanlineStride = pism.getScanlineStride();
              }

              if (scanlineStride == m_OrigImage.getWidth() *3) {
                
                ImageTools.convertRGBBytesToInts(data32, data8, 255, switch_rgb);
              }
              else {

                Graphics2D g2 = bi.createGraphics();
                g2.drawImage(m_OrigImage, 0, 0, null);
                g2.dispose();

              }
            }
          }
        }
        else {

          Graphics2D g2 = bi.createGraphics();
          g2.drawImage(m_OrigImage, 0, 0, null);
          g2.dispose();
        }

        // The converted image becomes the original, and depth and bands are measured again from
        // it, so later code sees an int RGB image.
        m_OrigImage = bi;
        m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
        m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);
        m_ReformattedType = m_OrigImage.getType();
      }
    }
    
    // Image type 5 with subtype 1 gets no new table, so m_LookupTable and m_LookupOp keep their
    // earlier values, which are null on first use.
    if ((m_CImage.getImageType() != 5) || (m_CImage.getImageSubType() != 1)) {

      m_LookupTable = Lut.createLookupTable(m_BitsPerPixel);
      m_LookupOp = new LookupOp(m_LookupTable, null);
    }
    
    
    // Only full-range 16 bit data is scaled down, and only when the caller asked for rescaling.
    if ((m_MaxGray == 65535) && (m_OrigImage != null) && (rescale == true)) {

      scale16to12();
    }
	  }
	}
	
	/**
	 * Rewrites the shared table into a 16-to-12-bit map and filters the original in place.
	 * Afterwards both the maximum and the range are 4095, so a second call does nothing.
	 */
	public synchronized void scale16to12() {
    if (m_MaxGray == 65535) {

      Lut.calc16to12Lut(m_LookupTable, 0, m_MaxGray);
      LookupOp lop = new LookupOp(m_LookupTable, null);
      m_OrigImage = lop.filter(m_OrigImage, m_OrigImage);
      m_ImageMaxVal = 4095;
      m_MaxGray = 4095;
    }
	}

	public boolean isSelected() {
	  
		return m_bSelected;
	}

	public void toggleSelection() {
	 
		m_bSelected = !m_bSelected;
	}

	public void setSelected(boolean bSelected) {
	  
		m_bSelected = bSelected;
	}

	public synchronized CImage getCImage() {
	 
		return m_CImage;
	}

	public synchronized int getImageID() {
	  
		return m_CImage.getImageID();
	}

  public synchronized String getImageDateTime() {
    
    return m_CImage.getImageDateTime();
  }
  
	public synchronized ImageInfo getImageInfo() {

	  return m_CImage.getImageInfo();
	}

	public synchronized int getImageType() {

	  return m_CImage.getImageInfo().getImageType();
	}

	public synchronized void setImageThumbnail(BufferedImage imageThumbnail) {
	  
	  m_ImageThumbnail = imageThumbnail;
	}
	
	public synchronized BufferedImage getImageThumbnail() {
	  
		return m_ImageThumbnail;
	}
	
  public synchronized void setStackedImages(ArrayList<CDecodedImage> stackedImages) {
    
    m_StackedImages = stackedImages;
  }
  
  public synchronized ArrayList<CDecodedImage> getStackedImages() {
    
    return m_StackedImages;
  }
  
	public synchronized void setImageThumbnailFx(ImageView imageThumbnail) {
    
	  m_ImageViewFx = imageThumbnail;
  }
	
	public synchronized ImageView getImageThumbnailFx() {

	  return m_ImageViewFx;
  }
	
	int m_ImageSortType = 0;

  public synchronized void setImageSortType(int sort_type) {
    
    m_ImageSortType = sort_type;
  }
  
  public synchronized int getImageSortType() {
    
    return m_ImageSortType;
  }
  
	public synchronized void setModifiedFlag() {
	 
		m_Modified = true;
	}

	public synchronized void resetModifiedFlag() {
	  
		m_Modified = false;
	}

	public synchronized boolean isModified() {
	 
		return m_Modified;
	}

	/**
	 * Inverts the original in place through the shared lookup op and leaves the processed and
	 * display caches untouched; it needs m_LookupTable to exist.
	 */
	public synchronized void invertOrig() {
	  
		if (m_OrigImage == null) {
		  
			return;
		}

		Lut.calcInvertLut(m_LookupTable, m_MaxGray);
		m_LookupOp.filter(m_OrigImage, m_OrigImage);
	}
	
	/**
	 * Parameters given in 8 bit units are scaled to the image range: by 257 above 4095 (255
	 * becomes 65535) and by 4095/255, about 16.06, otherwise (255 becomes 4095). Removing the
	 * inactive operations before storing the new one discards any redo history, then the operation
	 * is applied incrementally.
	 */
	public synchronized void addImageOp(CImageOp cimageOp, boolean op8Bit) {
	  
	  if (op8Bit && (m_BitsPerPixel > 8) && (m_NumBands == 1)) {
     
	    if (m_ImageMaxVal > 4095) {

	      cimageOp.scaleParams(257);
	    }
	    else {
        
	      cimageOp.scaleParams(4095.0 /255);
	    }
	  }
	  
    cimageOp.setImageID(m_CImage.getImageID());
		m_CImage.removeInactiveImageOps();
		m_CImage.addImageOp(cimageOp);
		applyImageOp(cimageOp);
		setModifiedFlag();
	}
	
	/**
	 * The test is strict at the far edges. On an image 100 wide, x 0 with width 100 fails because
	 * 100 >= 100, so a region must end at least one pixel short of the right and bottom edges.
	 */
	private synchronized boolean isROIInsideImage(int x, int y, int width, int height) {
	 
		int imgWidth  = getWidth();
		int imgHeight = getHeight();

		if (x < 0 || y < 0) return false;
		if (x+width < 0 || y+height < 0) return false;
		if (x >= imgWidth || y >= imgHeight) return false;
		if (x+width >= imgWidth || y+height >= imgHeight) return false;

		return true;
	}

	/**
	 * Applies one operation on top of m_ProcessedImage, seeding it with a copy of the original
	 * when it is empty. An operation tied to a region returns silently when the annotation is
	 * missing or the region is not fully inside the image.
	 */
	public synchronized void applyImageOp(CImageOp cimageOp) {
		
		BufferedImageOp biop = null;

		int opCode = cimageOp.getOperationCode();

		if (m_ProcessedImage == null) {
		  
			m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_BitsPerPixel);
		}


		CAnnotation roi = null;
		int roiID = cimageOp.getAnnotationNumber();
	  int x = 0;
	  int y = 0;
	  int w = 0;
	  int h = 0;
	  
		if (roiID != 0) {
		  
			roi = getCImage().getCAnnotation(roiID);
			if (roi == null) {
			  
				return;
			}

			// Width and height are the second corner minus the first, without the min/max
			// normalisation used by getCropImage.
			x = roi.getAnnotation().getX1();
			y = roi.getAnnotation().getY1();
			w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
			h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();

			if (!isROIInsideImage(x, y, w, h)) return;
		}

		// Levels: a maximum of 0 means the image maximum; if that is also unknown, 255 is used for
		// 8, 24 and 32 bit images and 4095 otherwise.
		if (opCode == 2) {

			int minVal = cimageOp.getMinVal();
			int maxVal = cimageOp.getMaxVal();

			if (maxVal == 0) {
				
			  maxVal = m_ImageMaxVal;
			  if (maxVal == 0) {
			    
			    if ((getBitsPerPixel() == 8) || (getBitsPerPixel() == 24) || (getBitsPerPixel() == 32)) {
			      
			      maxVal = 255;
			    }
			    else {
			      
			      maxVal = 4095;
			    }
			  }
			} 

			double gamma = cimageOp.getGamma();
			double sharpen = cimageOp.getFilterAmount();
            
			// Reads the current processed image and writes into m_TempImage, or into a new
			// compatible image when that is null.
			BufferedImage tempDst = doLevelsOp(m_BitsPerPixel, roi, m_LookupTable, m_LookupOp, minVal, maxVal, gamma, sharpen,
			                                   m_ProcessedImage, m_TempImage, null, null, null, null, m_MaxGray);
		
			// Swap rule shared by the filters below: the old processed image becomes the next
			// scratch buffer unless it is the original, which must not be overwritten.
			if (m_ProcessedImage == m_OrigImage) {
			  
				m_TempImage = null;
			} else {
				
				m_TempImage = m_ProcessedImage;
			}
			m_ProcessedImage = tempDst;
			biop = null;
		} else if (opCode == 1) {
		
		  // Contrast and brightness are baked into the shared lookup table, and doFilter at the
		  // end applies m_LookupOp.
		  int contrast = cimageOp.getContrast();
		  int brightness = cimageOp.getBrightness();
			Lut.calcContrastLut(m_LookupTable, contrast, brightness, m_MaxGray);
			biop = m_LookupOp;
		} else if (opCode == 4) {
		
		  Lut.calcInvertLut(m_LookupTable, m_MaxGray);
			biop = m_LookupOp;
		} else if (opCode == 6) {
		
		  biop = Filter.getLowpassOp();
		} else if (opCode == 9) {
     
			// Unsharp mask. For a region, its pixels are shifted to the origin of a region-sized
			// image: a region at (40,30) has its raster moved by (-40,-30). The filtered result is
			// pasted back at (x,y) over a full copy of the processed image.
			double radius = cimageOp.getFilterRadius();
			double amount = cimageOp.getFilterAmount();
			BufferedImage tempSrc = null;
			BufferedImage tempDst = null;

			// Always allocated fresh, unlike the local contrast and median branches, which reuse
			// an existing scratch image.
			m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
			if (roi != null) {
			
				tempSrc	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
				tempDst	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

				Raster srcRaster = m_ProcessedImage.getData();
				Rectangle roiRect =  new Rectangle(x, y, w, h);
				Raster srcROI = m_ProcessedImage.getData(roiRect);
				tempSrc.getRaster().setRect(-x, -y, srcROI);
        
				BufferedImage roiImage = Filter.applyUnsharpMask(m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount);
				Raster roiRaster = roiImage.getData();
			
		    WritableRaster dstRaster = m_TempImage.getRaster();
		    dstRaster.setRect(0, 0, srcRaster);
			
		    dstRaster.setRect(x, y, roiRaster);
		    tempDst = m_TempImage;
			} else {
			  
				tempDst = Filter.applyUnsharpMask(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount);
			}
		
			if (m_ProcessedImage == m_OrigImage) {
			  
				m_TempImage = null;
			} else {
				
				m_TempImage = m_ProcessedImage;
			}
			m_ProcessedImage = tempDst;
			biop = null;
		} else if (opCode == 13) {
      
			double radius = cimageOp.getFilterRadius();
			double amount = cimageOp.getFilterAmount();
			BufferedImage tempSrc = null;
			BufferedImage tempDst = null;

			// Local contrast follows the same region copy, filter and paste steps as the unsharp
			// mask.
			if (m_TempImage == null) m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
			if (roi != null) {

				tempSrc	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
				tempDst	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);

				Raster srcRaster = m_ProcessedImage.getData();
				Rectangle roiRect =  new Rectangle(x, y, w, h);
				Raster srcROI = m_ProcessedImage.getData(roiRect);
				tempSrc.getRaster().setRect(-x, -y, srcROI);
				
        BufferedImage roiImage = Filter.applyLocalContrast(m_MaxGray, tempSrc, tempDst, m_BitsPerPixel, radius, amount);
        
        Raster roiRaster = roiImage.getData();
        
        WritableRaster dstRaster = m_TempImage.getRaster();
        dstRaster.setRect(0, 0, srcRaster);
        
        dstRaster.setRect(x, y, roiRaster);
				tempDst = m_TempImage;
			} else {
				tempDst = Filter.applyLocalContrast(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount);
			}
		
			if (m_ProcessedImage == m_OrigImage) {
				m_TempImage = null;
			} else {
				m_TempImage = m_ProcessedImage;
			}
			m_ProcessedImage = tempDst;
			biop = null;
		} else if (opCode == 8) {
		
			// Median filter, with the same region handling as the branches above.
			BufferedImage tempSrc = null;
			BufferedImage tempDst = null;

			if (m_TempImage == null) m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
			if (roi != null) {
				tempSrc	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
				tempDst	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
				Raster srcRaster = m_ProcessedImage.getData();
				Rectangle roiRect =  new Rectangle(x, y, w, h);
				Raster srcROI = m_ProcessedImage.getData(roiRect);
				tempSrc.getRaster().setRect(-x, -y, srcROI);

				BufferedImage roiImage = MedianFilter.filter(tempSrc, tempDst, m_BitsPerPixel);
				Raster roiRaster = roiImage.getData();

				WritableRaster dstRaster = m_TempImage.getRaster();
				dstRaster.setRect(0, 0, srcRaster);
				dstRaster.setRect(x, y, roiRaster);
				tempDst = m_TempImage;
			} else {
				tempDst = MedianFilter.filter(m_ProcessedImage, m_TempImage, m_BitsPerPixel);
			}
	
			if (m_ProcessedImage == m_OrigImage) {
				m_TempImage = null;
			} else {
				m_TempImage = m_ProcessedImage;
			}
			m_ProcessedImage = tempDst;

		} else if (opCode == 12) {

			// Ceph wedge: 8 bit images use the 8 bit routine and every other depth uses the 16 bit
			// one, always on the whole image.
			int	nWedgeLeft	= cimageOp.getCephWedgeLeft();
			int	nWedgeRight	= cimageOp.getCephWedgeRight();
			double dGamma	= cimageOp.getCephGamma();
			boolean bLeft = cimageOp.getCephLeft();

			m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
			if (m_BitsPerPixel == 8) {
				CephFilter.cephWedgeApplyWithLevels8(m_ProcessedImage, m_TempImage, nWedgeLeft, nWedgeRight, dGamma, bLeft);
			} else {
				CephFilter.cephWedgeApplyWithLevels16(m_ProcessedImage, m_TempImage, nWedgeLeft, nWedgeRight, dGamma, bLeft);
			}
			BufferedImage b = m_ProcessedImage; 
			m_ProcessedImage = m_TempImage;
		
			if (b == m_OrigImage) {
				m_TempImage = null;
			} else {
				m_TempImage = b;
			}
		} else if (opCode == 14) {

		  // Rotate-and-scale replaces the processed image directly and leaves m_TempImage
		  // untouched; the resulting border is cropped later in applyImageCrop.
		  double rot_angle	= cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
			double rot_x	= cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
      double rot_y	= cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
			double rot_scale = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
      
			m_ProcessedImage = ImageTools.rotateAndScale(m_ProcessedImage, rot_angle, rot_x, rot_y, rot_scale, false, null);
		}

		// Only the lookup and lowpass branches set biop; they run through doFilter, which also
		// handles their region.
		if (biop != null) {
		  
			doFilter(biop, roi);
		}
		m_DisplayImage = null;
	}

	
	/**
	 * Builds a levels map from low, high and gamma, applies it from the source to the destination
	 * (created compatible when null) and optionally sharpens. Despite their names, the image
	 * parameters are the source and destination; applyImageOp passes its processed and temp
	 * images. A non-null plot table receives the map values, and the destination is returned.
	 */
	public static BufferedImage doLevelsOp(int m_nBitsPerPixel, CAnnotation m_ROI, LookupTable m_LookupTable,
	                                      LookupOp m_LookupOp, double m_Low, double m_High, double m_Gamma,
	                                      double m_Sharpen, BufferedImage m_OrigImage, BufferedImage m_ProcessedImage,
	                                      int[] m_PlotLUTable, int[] m_LinearLUTable, byte[] m_NewLUTable8,
	                                      short[] m_NewLUTable16, int m_MaxGray) {

		// Identity table used as the input when reading the lookup table back into the plot table.
		if (m_LinearLUTable == null) {

			m_LinearLUTable = new int[m_MaxGray + 1];
			m_LinearLUTable[0] = 0;
			for (int i = 1; i < m_MaxGray; i++) {
				m_LinearLUTable[i] = i;
			}
		}
		if (m_NewLUTable8 == null) {
		  
			m_NewLUTable8 = new byte[m_MaxGray + 1];
		}
		if (m_NewLUTable16 == null) {
		  
			m_NewLUTable16 = new short[m_MaxGray + 1];
		}

		int nImgSize = m_OrigImage.getWidth() * m_OrigImage.getHeight();

		int sub_x = 0;
		int sub_y = 0;
		int sub_w = 0;
		int sub_h = 0;
		if (m_ROI != null) {
		  
			sub_x = m_ROI.getAnnotation().getX1();
			sub_y = m_ROI.getAnnotation().getY1();
			sub_w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
			sub_h = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
		}

		// With a region, the map goes into the shared LookupTable because m_LookupOp.filter reads
		// from it. Without a region, a private byte table is applied directly to the contiguous
		// pixel array.
		if (m_nBitsPerPixel == 8) {
		  
			if (m_ROI != null) {
			  
				Lut.calcLut8(m_LookupTable, true, (int) m_Low, (int) m_High, m_Gamma);
				if (m_PlotLUTable != null) {
					m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);
					for (int i = 0; i < m_PlotLUTable.length; i++) {
						m_PlotLUTable[i] = m_PlotLUTable[i] & 0xff;
					}
				}
				if (m_ProcessedImage == null) {
					m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				}

				// getSubimage shares the source pixels, so filtering into a new image leaves the
				// source intact; the whole source is then copied and the region result pasted over
				// it.
				BufferedImage roiImage	= m_LookupOp.filter(m_OrigImage.getSubimage(sub_x,sub_y,sub_w,sub_h), null);
	        if(m_Sharpen != 0) 
	          sharpen8bit(roiImage, m_Sharpen);

				// copy the original and then the roi result into the processed image
				Raster srcRaster = m_OrigImage.getData();
				WritableRaster dstRaster = m_ProcessedImage.getRaster();			
				dstRaster.setRect(0, 0, srcRaster);		

				Raster roiRaster = roiImage.getData();
				dstRaster.setRect(sub_x, sub_y, roiRaster);
			} else {

				Lut.calcLut8(m_NewLUTable8, true, (int) m_Low, (int) m_High, m_Gamma);
				if (m_PlotLUTable != null) {
					for (int i = 0; i < m_NewLUTable8.length; i++) {
						m_PlotLUTable[i] = m_NewLUTable8[i] & 0xff;
					}
				}
				if (m_ProcessedImage == null) {
					m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				}

	      byte[] dataO = ImageTools.getContiguousArray8(m_OrigImage);

        byte[] dataP = ImageTools.getContiguousArray8(m_ProcessedImage);

				for (int i = 0; i < nImgSize; i++) {
					// The mask turns the signed byte into an unsigned index from 0 to 255.
					dataP[i] = m_NewLUTable8[dataO[i] & 0xff];
				}
				if(m_Sharpen != 0)
					sharpen8bit(m_ProcessedImage, m_Sharpen);
          
			}
		} else
			if ((m_nBitsPerPixel == 12) || (m_nBitsPerPixel == 16)) {

			if (m_ROI != null) {
			  
				// Table ceiling for the region path: the range minus one, but never below 4095. A
				// range of 4095 gives 4094, raised to 4095, and a range of 65535 gives 65534.
				int max = m_MaxGray - 1;
				if (max < 4095) {
				  
					max = 4095;
				}
				Lut.calcLut16(m_LookupTable, true,  (int) m_Low, (int) m_High, m_Gamma, max);
				if (m_PlotLUTable != null) {
					m_LookupTable.lookupPixel(m_LinearLUTable, m_PlotLUTable);

					for (int i = 0; i < m_PlotLUTable.length; i++) {
					  
						m_PlotLUTable[i] = m_PlotLUTable[i] & 0xffff;
					}
				}
				if (m_ProcessedImage == null) {
					m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());
				}

				BufferedImage roiImage	= m_LookupOp.filter(m_OrigImage.getSubimage(sub_x,sub_y,sub_w,sub_h), null);
				if(m_Sharpen != 0)
					sharpen12bit(roiImage, m_Sharpen);

				// copy the original and then the roi result into the processed image
				Raster srcRaster = m_OrigImage.getData();
				WritableRaster dstRaster = m_ProcessedImage.getRaster();
				dstRaster.setRect(0, 0, srcRaster);		

				Raster roiRaster = roiImage.getData();
				dstRaster.setRect(sub_x, sub_y, roiRaster);		
			} else {

				// The whole-image path takes its ceiling from the table size, which is the range
				// plus one, so a 4095 range maps up to 4095.
				Lut.calcLut16(m_NewLUTable16, m_NewLUTable16.length - 1, true, (int) m_Low, (int) m_High, m_Gamma);
				if (m_PlotLUTable != null) {
					for (int i = 0; i < m_NewLUTable16.length; i++) {
						m_PlotLUTable[i] = m_NewLUTable16[i] & 0xffff;
					}
				}
				if (m_ProcessedImage == null) m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());

				short[] dataO = ImageTools.getContiguousArray16(m_OrigImage);
				short[]	dataP = ImageTools.getContiguousArray16(m_ProcessedImage);
				ImageTools.shortLutThreaded(dataO, dataP, m_NewLUTable16);
				if(m_Sharpen != 0) 
					sharpen12bit(m_ProcessedImage, m_Sharpen);
			}
		}

		else if (m_nBitsPerPixel == 24) {

			// 24 bit data is interleaved three bytes per pixel, so each channel passes through the
			// same 8 bit map.
			byte[] dataO = ImageTools.getContiguousArray24(m_OrigImage);

			if (m_ProcessedImage == null) m_ProcessedImage = m_LookupOp.createCompatibleDestImage(m_OrigImage, m_OrigImage.getColorModel());

			byte[] dataP = ImageTools.getContiguousArray24(m_ProcessedImage);


			Lut.calcLut8(m_NewLUTable8, true, (int) m_Low, (int) m_High, m_Gamma);
			if (m_PlotLUTable != null) {
				for (int i = 0; i < m_NewLUTable8.length; i++) {
				  
					m_PlotLUTable[i] = m_NewLUTable8[i] & 0xff;
				}
			}
			// The region path copies bytes outside the region unchanged and never sharpens;
			// sharpening only applies to the whole-image path.
			if (m_ROI != null) {
				int index = 0;
				for (int i = 0; i < m_OrigImage.getHeight(); i++) {
				  
					for (int j = 0; j < m_OrigImage.getWidth(); j++) {

						// Offset of the pixel's first byte. For example, with width 10, row 2 and
						// column 3 give (2*10+3)*3 = 69.
						index = (i * m_OrigImage.getWidth() + j) * 3;

						if (((i >= sub_y) && (i < sub_y + sub_h)) && ((j >= sub_x) && (j < sub_x + sub_w))) {
							dataP[index] = m_NewLUTable8[dataO[index] & 0xff];
							dataP[index + 1] = m_NewLUTable8[dataO[index + 1] & 0xff];
							dataP[index + 2] = m_NewLUTable8[dataO[index + 2] & 0xff];
						} else {
							dataP[index] = dataO[index];
							dataP[index + 1] = dataO[index + 1];
							dataP[index + 2] = dataO[index + 2];
						}
					}
				}
        
      }
      else {
        
        ImageTools.byteLutThreaded(dataO, dataP, m_NewLUTable8);
      
				if (m_Sharpen != 0) {
				  
          sharpen24bit(dataP, m_ProcessedImage.getWidth(), m_ProcessedImage.getHeight(), m_Sharpen);
        }
      }

      // copy the bytes into the int buffer of the processed image
      if (m_ProcessedImage.getRaster().getDataBuffer() instanceof DataBufferInt) {

        int[] buf = ((DataBufferInt)m_ProcessedImage.getRaster().getDataBuffer()).getData();
        int pixels = buf.length;

        int bpixels = dataP.length;

        if (pixels *3 != bpixels) {

          RxLogWriter.LOG.debug("LevelsDlg:incompatible databuffers!");
        }
        else {

          ImageTools.convertRGBBytesToInts(buf, dataP, 255);
        }
      }
		}
		return m_ProcessedImage;
	}
  
	/**
	 * Blends the pixel with a sharpened or blurred value, using weight mix = |sharpen|/50.
	 * Positive values push away from a blurred copy: with orig 100, blur 90 and sharpen 25, newv =
	 * 100 + 2*10 = 120 and the result is 120*0.5 + 100*0.5 = 110. Negative values blend toward the
	 * blur, and out-of-range values blend toward 0 or 255.
	 */
	private static void sharpen8bit(BufferedImage image, double sharpen) {

    byte[] dataP = ImageTools.getContiguousArray8(image);

	  double mix = sharpen < 0 ? -sharpen/50 : sharpen/50; 
	  double mmix = 1-mix;
	  int w = image.getWidth();
	  int h = image.getHeight();

    short[] sharpbuf1 = new short[dataP.length];
	  
	  for (int i=0; i<dataP.length; i++) sharpbuf1[i] = (short)(dataP[i] & 0xff);

	  // The third blur argument is 3 up to 1024 pixels wide and 5 for wider images.
	  if(w <= 1024) {
			ImageTools.blurImage(sharpbuf1, w, h, 3, 2, 0);
		} else {
			ImageTools.blurImage(sharpbuf1, w, h, 5, 2, 0);
		}  

		for(int y=0; y<h; y++) {
			for(int x=0; x<w; x++) {
				int orig = dataP[y*w+x]&0xff;
				int newv = sharpbuf1[y*w+x]&0xffff;
				if(sharpen < 0) {
	 				// don't change
				} else {
					int diff = orig - newv;
                    newv = orig + 2 * diff;
				}
				
				if(newv<0) {
					dataP[y*w+x] = (byte) (orig*mmix);
				} else if(newv>255){
					dataP[y*w+x] = (byte) (255*mix+orig*mmix);
				} else {
					dataP[y*w+x] = (byte) (newv*mix+orig*mmix);
				}				
			}
		}						
	}
	
	/**
	 * Same blend as sharpen8bit, but on 16 bit samples with a ceiling of 4095, so brighter results
	 * are blended toward 4095 even for data in the full 16 bit range.
	 */
	private static void sharpen12bit(BufferedImage image, double sharpen) {

    short[] dataP = ImageTools.getContiguousArray16(image);

    double mix = sharpen < 0 ? -sharpen/50 : sharpen/50; 
	  double mmix = 1-mix;
	  int w = image.getWidth();
	  int h = image.getHeight();

    short[] sharpbuf1 = new short[dataP.length];
    System.arraycopy(dataP, 0, sharpbuf1, 0, dataP.length);
    
	  if(w <= 1024) {
			ImageTools.blurImage(sharpbuf1, w, h, 3, 2, 0);
		}
		else {
			ImageTools.blurImage(sharpbuf1, w, h, 5, 2, 0);
		}  

		for(int y=0; y<h; y++) {
			for(int x=0; x<w; x++) {
				int orig = dataP[y*w+x]&0xffff;
				int newv = sharpbuf1[y*w+x]&0xffff;
				if(sharpen < 0) {
					// don't change
				} else {
					int diff = orig - newv;
                    newv = orig + 2 * diff;
				}
				
				if(newv<0) {
					dataP[y*w+x] = (short) (orig*mmix);
				} else if(newv>4095){
					dataP[y*w+x] = (short) (4095*mix + orig*mmix);
				} else {
					dataP[y*w+x] = (short) (newv*mix + orig*mmix);
				}
			}
		}						
	}  
	
	/**
	 * Works byte by byte on interleaved RGB, so each channel is sharpened on its own. The blur
	 * argument is 1 up to 512 pixels wide, 3 up to 1024 and 5 above. The gain is 1 instead of 2:
	 * orig 100 with blur 90 gives 110, and with mix 0.5 the result is 105.
	 */
	private static void sharpen24bit(byte[] dataP, int w, int h, double sharpen) {
	 
	  double mix = sharpen < 0 ? -sharpen/50 : sharpen/50; 
	  double mmix = 1-mix;

		byte[] blurbuf = new byte[dataP.length];
    System.arraycopy(dataP, 0, blurbuf, 0, dataP.length);
    
	  if(w <= 1024) {
			if(w <= 512) {
				ImageTools.blurImage(null, 1, 2, 0, blurbuf, w,h);
			} else {
				ImageTools.blurImage(null, 3, 2, 0, blurbuf, w,h);
			}
		} else {
			ImageTools.blurImage(null, 5, 2, 0, blurbuf, w,h);		
		}  

		for (int i=0; i<dataP.length; i++) {

			int orig = dataP[i]&0xff;
			int newv = blurbuf[i]&0xff;

			if(sharpen < 0) {
				// don't change
			} else {
				int diff = orig - newv;
                newv = orig + 1 * diff;
			}

			if(newv<0) {
				dataP[i] = (byte) (orig*mmix);
			} else if(newv>255){
				dataP[i] = (byte) (255*mix+orig*mmix);
			} else {
				dataP[i] = (byte) (newv*mix+orig*mmix);
			}
		}				
	}
	
	/**
	 * Rebuilds everything from the original: caches are cleared, rotation and mirroring come from
	 * the image info, then each active operation is replayed in list order. Thumbnails and a
	 * missing record are left as they are.
	 */
	public synchronized void regenerateImage() {
		
	  if (m_CImage == null) {
	    
	    return;
	  }
	  
	  if (m_CImage.isThumbnail()) {
	    
	    return;
	  }
	  
    m_TempImage      = null;
    m_ProcessedImage = null;
    m_DisplayImage   = null;
    
    ImageInfo imageInfo = m_CImage.getImageInfo();
		int angle = imageInfo.getRotationAngle();
		if (angle != 0) rotate(angle);
		
		if (imageInfo.getIsMirrored() != 0) mirror();

		LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
		m_CImage.getCAnnotations();
		CAnnotation cann = null;

		m_LevelsImage = null;
		
		if (cimageOps != null) {

			boolean lastlevels = false;
			CImageOp last = null;

			// Finds the last active operation to decide whether it is a whole-image levels
			// operation.
			for (CImageOp cop : cimageOps) {

				if (cop.getStatus() == 1) {

				  last = cop;
				}
			}

			if ((last != null)&&(last.getOperationCode() == 2)&&(last.getAnnotationNumber() == 0)) {
			  
				lastlevels = true;
			}
			
			for (CImageOp cop : cimageOps) {

				cann = null;
				cop.getAnnotationNumber();

				if (cop.getStatus() != 1) continue;

				last = cop;
				try {
					// last is set to cop just above, so once lastlevels is true the copy runs
					// before every active operation, and m_LevelsImage ends up holding the input
					// to the final one.
					if (lastlevels && (cop == last)) {
						if (m_ProcessedImage != null) m_LevelsImage = ImageTools.copyImageData(m_ProcessedImage, m_LevelsImage, getBitsPerPixel());
						else m_LevelsImage = ImageTools.copyImageData(m_OrigImage, m_LevelsImage, getBitsPerPixel());
					}
					// A failing operation is logged and the replay continues with the next one.
					applyImageOp(cop);
				} catch (Exception ex) {
				  RxLogWriter.LOG.error(ex);
				}
			}

	    // Crop state is only refreshed when the record has an operation list.
	    applyImageCrop();
		}
		
		m_TempImage      = null;
	}
	
	/**
	 * Chooses the crop in order of precedence. A valid operation 15 comes first. Failing that, the
	 * rotate-and-scale auto crop is computed and stored as a new operation 15. Failing both,
	 * annotation 51 is used. A rectangle must lie fully inside the processed image:
	 * (10,10,200,100) on 300x150 passes because 210 <= 300 and 110 <= 150.
	 */
	private synchronized void applyImageCrop() {
		
		if (m_ProcessedImage == null) return;

		boolean cropDone = false;

    // crop ops take precedence
    CImageOp cimageOp = m_CImage.getCImageOpByCode(15);

    if (cimageOp != null) {
    	
      int crop_type = (int)cimageOp.getParam(CImageOp.PARAM_CROP_TYPE);
      int crop_x = (int)cimageOp.getParam(CImageOp.PARAM_CROP_X);
      int crop_y = (int)cimageOp.getParam(CImageOp.PARAM_CROP_Y);
      int crop_width = (int)cimageOp.getParam(CImageOp.PARAM_CROP_WIDTH);
      int crop_height = (int)cimageOp.getParam(CImageOp.PARAM_CROP_HEIGHT);
      
      if ((crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0)
            &&  ((crop_x+crop_width <= m_ProcessedImage.getWidth()) && (crop_y+crop_height <= m_ProcessedImage.getHeight())) ) {

        m_ImageCropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
        m_ImageCropType = crop_type;
        cropDone = true;
      }
    }

    // The rotate-and-scale path is only tried when there is no operation 15, or no crop rectangle
    // has been set yet.
    if ((cimageOp != null) && (m_ImageCropRect != null)) {
      
      // bypass assignment in ann section
    }
    else {

      cimageOp = m_CImage.getCImageOpByCode(14);
      if (cimageOp != null) {

        int crop_type = 1; // cimageOp is always a layout

        // auto crop out the "white borders" that are the results of the rot_and_scale
        double rot_angle	= cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
        double rot_x	    = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
        double rot_y	    = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
        cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);

        m_ImageCropRect = new Rectangle();
        m_ImageCropRect = ImageTools.rotateAndScaleAutoCrop(m_ProcessedImage.getWidth(), m_ProcessedImage.getHeight(), rot_angle, rot_x, rot_y, 1.0);
        
        // Storing the computed rectangle as operation 15 means the first branch finds it on the
        // next regeneration.
        cimageOp = new CImageOp(15);
        cimageOp.setCrop(m_ImageCropRect.x, m_ImageCropRect.y, m_ImageCropRect.width, m_ImageCropRect.height, crop_type);
        m_CImage.replaceImageOp(cimageOp);
        
        cropDone = true;
      }
    }
    
    if (!cropDone) {

		  getCImage().getCAnnotations();
			CAnnotation cropReg = m_CImage.getCAnnotationByType(51);
      if (cropReg != null) {

        Point p1 = new Point();
        Point p2 = new Point();

        cropReg.getPoint1(p1, 1.0);
        cropReg.getPoint2(p2, 1.0);

        int crop_type = 2; 
        
        int crop_x = (int)p1.getX();
        int crop_y = (int)p1.getY();
        // The annotation's second point is read as width and height, matching how setPoint2 is
        // filled below.
        int crop_width = (int)p2.getX();
        int crop_height = (int)p2.getY();

        if ((crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0)
              &&  ((crop_x+crop_width <= m_ProcessedImage.getWidth()) && (crop_y+crop_height <= m_ProcessedImage.getHeight())) ) {

          m_ImageCropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
          m_ImageCropType = crop_type;
          
        	cropDone = true;
        }
        
      }
    }
    // Whenever a crop was chosen, annotation 51 is updated or created so that it holds x,y as its
    // first point and width,height as its second.
    if (cropDone) {

    	getCImage().getCAnnotations();
      CAnnotation cropReg = m_CImage.getCAnnotationByType(51);
      if (cropReg != null) {

        Point p1 = new Point();
        Point p2 = new Point();
        cropReg.getPoint1(p1, 1.0);
        cropReg.getPoint2(p2, 1.0);
      	cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
      	cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
       
      }
      else {
        
        cropReg = new CAnnotation(getImageID(), 51);
        cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
        cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
        m_CImage.addAnnotation(cropReg);
      }
    }
  }

	/**
	 * Logs every crop source that is present. The rotate-and-scale part reads m_ProcessedImage, so
	 * it needs a processed image.
	 */
	public synchronized void dumpCropStatus() {
    
	  getCImage().getCAnnotations();
    CImageOp cimageOp = m_CImage.getCImageOpByCode(15);
    if (cimageOp != null) {
      
      int crop_type = (int)cimageOp.getParam(CImageOp.PARAM_CROP_TYPE);
      int crop_x = (int)cimageOp.getParam(CImageOp.PARAM_CROP_X);
      int crop_y = (int)cimageOp.getParam(CImageOp.PARAM_CROP_Y);
      int crop_width = (int)cimageOp.getParam(CImageOp.PARAM_CROP_WIDTH);
      int crop_height = (int)cimageOp.getParam(CImageOp.PARAM_CROP_HEIGHT);
      
      RxLogWriter.LOG.debug("dumpCropStatus: found OP_CROP :" +crop_type +" [" +crop_x +"," +crop_y +"][" +crop_width +"," +crop_height +"]");
    }
    cimageOp = m_CImage.getCImageOpByCode(14);
    if (cimageOp != null) {
      
      RxLogWriter.LOG.debug("dumpCropStatus: found OP_ROTATE_AND_SCALE ");
      double rot_angle	= cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
      double rot_x	    = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
      double rot_y	    = cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
      cimageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
        
      Rectangle cropRect = ImageTools.rotateAndScaleAutoCrop(m_ProcessedImage.getWidth(), m_ProcessedImage.getHeight(), rot_angle, rot_x, rot_y, 1.0);
      RxLogWriter.LOG.debug("dumpCropStatus:  found OP_ROTATE_AND_SCALE,  [" +(int)cropRect.getX() +"," +(int)cropRect.getY() +"][" +(int)cropRect.getWidth() +"," +(int)cropRect.getHeight() +"]");
    }
    CAnnotation cropReg = m_CImage.getCAnnotationByType(51);
    if (cropReg != null) {
      
      Point p1 = new Point();
      Point p2 = new Point();
      
      cropReg.getPoint1(p1, 1.0);
      cropReg.getPoint2(p2, 1.0);
      RxLogWriter.LOG.debug("dumpCropStatus: found ANN TYPE_CROP_REGION: [" +p1.x +"," +p1.y +"][" +p2.x +"," +p2.y +"]");
    }
  }
	
	/**
	 * Clears the pseudo-colour and contrast flags, lets the record revert, and rebuilds from the
	 * original.
	 */
	public synchronized void revertoToOriginal() {
		
		m_PseudoColorsEnabled = false;
		m_OptimizeContrastEnabled = false;
		m_CImage.revertoToOriginal();
		regenerateImage();
	}
	
	/**
	 * Status 5 marks an undone operation and 1 an active one. Redo reactivates the first undone
	 * operation, so repeated redos restore operations in their original order. Caches are cleared
	 * even when there is nothing to redo.
	 */
	public synchronized boolean redo() {
		
		int oldStatus = 5;
		int newStatus = 1;
		boolean done = false;

		m_LevelsImage = null;
		m_TempImage = null;
		m_ProcessedImage = null;
		m_DisplayImage = null;

		CImageOp lastOp = getFirstOpByStatus(oldStatus);
		if (lastOp != null) {
			lastOp.setStatus(newStatus);
			done = true;
			regenerateImage();
		}
		
		return done;
	}

	/**
	 * Deactivates the last active operation and rebuilds. When pseudo colour or contrast
	 * optimisation was on and no active operation remains, the whole image is reverted to the
	 * original.
	 */
	public synchronized boolean undo() {
		
 		int oldStatus = 1;
		int newStatus = 5;
		boolean done = false;

		m_LevelsImage = null;
		m_TempImage = null;
		m_ProcessedImage = null;
		m_DisplayImage = null;

		CImageOp lastOp = getLastOpByStatus(oldStatus);
		if (lastOp != null) {
			lastOp.setStatus(newStatus);
			done = true;
			regenerateImage();
		}
		
		if ((isPseudoColored() || isOptimizeContrast()) && (getLastUndoable() == null)) {
		
			revertoToOriginal();
		}
		
		return done;
	}
	
	public synchronized CImageOp getLastUndoable() {
	  
		return getLastOpByStatus(1);
	}

	public synchronized CImageOp getLastRedoable() {
	  
		return getFirstOpByStatus(5);
	}

	@SuppressWarnings("unused")
	private synchronized boolean changeOpStatus(int oldStatus, int newStatus) {

	  boolean done = false;

		CImageOp lastOp = getLastOpByStatus(oldStatus);
		if (lastOp != null) {
			lastOp.setStatus(newStatus);
			done = true;
			regenerateImage();
		}
		return done;
	}

	/**
	 * Scans the whole list and keeps the last match, so it returns the most recent operation with
	 * that status, or null.
	 */
	public synchronized CImageOp getLastOpByStatus(int status) {

	  LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();
		CImageOp lastOp = null;
		
		if (cimageOps != null) {
			for (CImageOp cop : cimageOps) {
				
			  if (cop.getStatus() == status) {
					lastOp = cop;
				}
			}
		}
		return lastOp;
	}

	private synchronized CImageOp getFirstOpByStatus(int status) {

	  LinkedList<CImageOp> cimageOps = m_CImage.getImageOps();

		if (cimageOps != null) {
			for (CImageOp cop : cimageOps) {

			  if (cop.getStatus() == status) {

			    return cop;
				}
			}
		}
		return null;
	}
	
	/**
	 * The angle is stored in the image info so that regenerateImage applies it as its first step.
	 */
	public synchronized void rotateAndRegen(int angle) {
	  
    ImageInfo imageInfo = m_CImage.getImageInfo();

    imageInfo.setRotationAngle(angle);

    setModifiedFlag();
		regenerateImage();
	}
	
	public synchronized void mirrorAndRegen(int mirrorOn) {
	 
	  ImageInfo imageInfo = m_CImage.getImageInfo();
	  
	  imageInfo.setIsMirrored(mirrorOn);
		regenerateImage();

		setModifiedFlag();
	}
	
	/**
	 * Handles only 90, 180 and 270; any other angle applies no transform. For 90 on a 400x300
	 * image, the rotation of -pi/2 about (200,200) maps (0,0) to (0,400) and (400,300) to (300,0),
	 * filling a 300x400 result. Nearest neighbour keeps grey values exact, while 24 and 32 bit
	 * images use bicubic.
	 */
	private synchronized void rotate(int angle) {
	  
		AffineTransform atx = null;
		int width;
		int height;

		if (m_ProcessedImage != null) {
      
		  width  = m_ProcessedImage.getWidth();
	    height = m_ProcessedImage.getHeight();
		}
		else {

	    width   = m_OrigImage.getWidth();
	    height  = m_OrigImage.getHeight();
		}

		if (angle == 180) {
			
		  atx = AffineTransform.getRotateInstance(Math.PI, width/2, height/2);
		} else if (angle == 90) {
		  
			atx = AffineTransform.getRotateInstance(-Math.PI/2, width/2, width/2);
		} else if (angle == 270) {
		  
			atx = AffineTransform.getRotateInstance(Math.PI/2, height/2, height/2);
		}
		if (atx != null) {
			
		  int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		  int bitsPerPixel = getBitsPerPixel();
		  if ((bitsPerPixel == 24) || (bitsPerPixel == 32)) {
		    
		    type = AffineTransformOp.TYPE_BICUBIC;
		  }
		  
		  AffineTransformOp atop = new AffineTransformOp(atx, type);
			// doFilter creates no scratch image for affine ops, so filter allocates a destination
			// that has the rotated size.
			doFilter(atop);
		}
		m_TempImage = null;
		m_DisplayImage = null;
	}

	/**
	 * The matrix {-1,0,0,1} combined with translate(-width,0) maps x to width - x, so on a 400
	 * pixel wide image x 0 goes to 400 and x 399 to 1.
	 */
	private synchronized void mirror() {
		
	  int width;
		if (m_ProcessedImage != null) {
      
		  width = m_ProcessedImage.getWidth();
		}
		else {

	    width   = m_OrigImage.getWidth();
		}

	  // FLIP_HORIZONTAL
		AffineTransform atx = new AffineTransform(new double[] {-1, 0, 0, 1});
		atx.translate(-width, 0);

		int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		int bitsPerPixel = getBitsPerPixel();
		if ((bitsPerPixel == 24) || (bitsPerPixel == 32)) {
		    
		  type = AffineTransformOp.TYPE_BICUBIC;
		}
		
		AffineTransformOp atop = new AffineTransformOp(atx, type);
		doFilter(atop);
		m_TempImage = null;
		m_DisplayImage = null;
	}

	/**
	 * Static synchronized, so it locks on the class. Images whose decode returns false are left
	 * out, and exceptions propagate to the caller.
	 */
	public static synchronized LinkedList<CDecodedImage> decodeImages(CImage[] cimages) throws Exception {
	 
	  LinkedList<CDecodedImage> list = new LinkedList<>();
		if ((cimages != null) && (cimages.length > 0)) {
			for (int n = 0; n < cimages.length; n++) {
				CDecodedImage cdimg = new CDecodedImage(cimages[n]);
				if (cdimg.decode(true)) {
					list.add(cdimg);
				}
			}
		}
		return list;
	}

	private synchronized void doFilter(BufferedImageOp biop) {
	  
		doFilter(biop, null);
	}

	/**
	 * With a region, the whole processed image is copied into the scratch image and only the
	 * filtered subimage is pasted over it. When getSubimage throws because the region does not
	 * fit, the image passes through unchanged. Without a region, the op writes into m_TempImage,
	 * or into a new image when that is null.
	 */
	private synchronized void doFilter(BufferedImageOp biop, CAnnotation roi) {
	  
		if (m_ProcessedImage == null) {
		  
			// Falling back to the original itself is safe here only because the swap at the end
			// never keeps the original as a scratch buffer.
			m_ProcessedImage = m_OrigImage;
		}

		if ((m_TempImage == null) && (m_BitsPerPixel == 24) && !(biop instanceof AffineTransformOp)) {
		  
			m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
		}

		if (roi != null) {
			int x = roi.getAnnotation().getX1();
			int y = roi.getAnnotation().getY1();
			int w = roi.getAnnotation().getX2() - roi.getAnnotation().getX1();
			int h = roi.getAnnotation().getY2() - roi.getAnnotation().getY1();

			BufferedImage biROI = null;
			if ((m_BitsPerPixel == 24) && !(biop instanceof AffineTransformOp)) {

				biROI	= ImageTools.createCompatibleImage(m_ProcessedImage, w, h);
			}

			if (m_TempImage == null) {
			  
				m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
			}
			
			BufferedImage roiSubImage = null;
			try {
			
			  roiSubImage = m_ProcessedImage.getSubimage(x,y,w,h);
			 
			}
			catch (Exception ignored) {
			
			}			
			
			Raster srcRaster = m_ProcessedImage.getData();
			WritableRaster dstRaster = m_TempImage.getRaster();
			dstRaster.setRect(0, 0, srcRaster);
		
			if (roiSubImage != null) {
			  
			  BufferedImage roiImage = biop.filter(roiSubImage, biROI);
			  Raster roiRaster = roiImage.getData();
			  dstRaster.setRect(x, y, roiRaster);
			}

		} else {
		  
			m_TempImage = biop.filter(m_ProcessedImage, m_TempImage);
		}
		
    BufferedImage b = m_ProcessedImage; 
		m_ProcessedImage = m_TempImage;
		if (b == m_OrigImage) {
		  
			m_TempImage = null;
		} else {
		  
			m_TempImage = b;
		}
	}
	
	/**
	 * Counts how many of the types 1 to 5 appear at least once in the list.
	 */
	public static int getNumImageTypes(LinkedList<CDecodedImage> cdimages) {

	  int nTypes = 0;
		int[] types = getImageTypeArr(cdimages);

		if (types[1] > 0)			nTypes++;
		if (types[2] > 0)			nTypes++;
		if (types[3] > 0)			nTypes++;
		if (types[4] > 0)			nTypes++;
		if (types[5] > 0)			nTypes++;
		return nTypes;
	}

	/**
	 * Returns the highest type index present, or -1 for an empty list.
	 */
	public static int getTypeOfImages(LinkedList<CDecodedImage> cdimages) {
	 
	  int[] types = getImageTypeArr(cdimages);
		int type = -1;
		for (int n = 0; n < types.length; n++) {
			if (types[n] > 0) {
				type = n;
			}
		}
		return type;
	}
	
	/**
	 * Types index a 10-slot array, so every image type must be between 0 and 9; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] getImageTypeArr(LinkedList<CDecodedImage> cdimages) {
	  
		int[] types = new int[10];
		
		for (CDecodedImage cdimage : cdimages) {
		  
			types[cdimage.getImageType()]++;
		}
		
		return types;
	}

	/**
	 * The clone gets a new record with copied info, attributes, operations, annotations and
	 * implants. It is given the same original BufferedImage object and then rebuilt from its own
	 * operation list.
	 */
	public synchronized CDecodedImage cloneImage() {
	  
		ImageInfo imageInfo = new ImageInfo(m_CImage.getImageInfo());
		CImage cimage = new CImage(imageInfo, null);
		cimage.setAttributes(m_CImage.cloneAttributes());
		cimage.setImageOps(m_CImage.cloneImageOps());
		cimage.setImageParams(m_CImage.getImageParams());
		cimage.setCAnnotations(m_CImage.cloneCAnnotations());
    cimage.setImplants(m_CImage.cloneImplants());

    CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.setPseudoColored(m_PseudoColorsEnabled);
		cdimage.setOptimizeContrast(m_OptimizeContrastEnabled);
		cdimage.setImage(m_OrigImage);
		cdimage.regenerateImage();
		return cdimage;
	}

	public synchronized void setPseudoColored(boolean bValue) {
	
		m_PseudoColorsEnabled = bValue;
	}
	
	public synchronized boolean isPseudoColored() {
	 
		return m_PseudoColorsEnabled;
	}

	public synchronized void setOptimizeContrast(boolean bValue) {
	  
		m_OptimizeContrastEnabled = bValue;
	}
	
	public synchronized boolean isOptimizeContrast() {
	
		return m_OptimizeContrastEnabled;
	}

	public synchronized void setShowStackFigure(boolean value) {
	  
		m_ShowStackFigure = value;
	}
	
	public synchronized boolean getShowStackFigure() {
    
		return m_ShowStackFigure;
	}

	public synchronized void setFolderOpened(boolean value) {

	  m_FolderOpened = value;
	}

	public synchronized boolean getFolderOpened() {

	  return m_FolderOpened;
	}

	Boolean m_IsLocked = null;
	
  /**
   * An explicit setIsLocked value wins. Otherwise a visual image locks when locking is enabled and
   * the whole hours since the image date reach the timeout. With a timeout of 24, an image 30
   * hours old locks, while 23.9 hours counts as 23 and does not. The default timeout of 0 locks
   * immediately; type 9999 also locks its linked study.
   */
  public synchronized boolean isLocked() {

    if (m_IsLocked != null) {
      return m_IsLocked;
    }
    
    boolean isVisual =    (getImageType() == 9999)
                       || (getImageType() == 1)
                       || (getImageType() == 2)
                       || (getImageType() == 4)
                       || (getImageType() == 3)
                       || ((getImageType() == 5)
                             && (getImageInfo().getImageSubType() == 2));

    if (isVisual && (RxSettings.getGN(RxSettings.KEY_GN_IMAGE_LOCKING_ENABLED, 0) == 1)) {

      int imageLockTimeout = RxSettings.getGN(RxSettings.KEY_GN_IMAGE_LOCKING_TIMEOUT, 0);

      long imageTime = RxTimeTools.dateTimeToLong(getImageInfo().getImageDate(), getImageInfo().getImageTime());
      long curTime = RxTimeTools.getDateTime();
      long diffInSecs = RxTimeTools.getDiffInSeconds(curTime, imageTime, false);
      long diffInHours = diffInSecs / 3600;
      if (diffInHours >= imageLockTimeout) {
        if (getImageType() == 9999) {
          getThumbnailLinkedStudy().setIsLocked(true);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * For type 9999 the linked study is updated too, so that study must have been set.
   */
  public synchronized void setIsLocked(boolean isLocked) {
    
    m_IsLocked = isLocked;
    
    if (getImageType() == 9999) {
      
      getThumbnailLinkedStudy().setIsLocked(isLocked);
    }
  }
  
	/**
	 * Standalone check that rotates a file by 180 degrees with nearest neighbour and writes the
	 * result.
	 */
	public static void main(String[] args) {

		try {
		  BufferedImage image = ImageIO.read(new File("c:/temp/jdidapi.tif"));
		  int width = image.getWidth();
		  int height = image.getHeight();
		  BufferedImage dst = null;

		  AffineTransform atx = AffineTransform.getRotateInstance(Math.PI, width/2, height/2);
		  int type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;

		  AffineTransformOp atop = new AffineTransformOp(atx, type);
		  dst = atop.filter(image, null);

		  ImageIO.write(dst, "tif", new File("c:/temp/RotPi2.tif"));

		} catch (Exception ex) {
		  RxLogWriter.LOG.error(ex);
		}
	}
	
	/**
	 * Drops the references to the record, images and tables so they can be collected; m_LookupOp
	 * and the stacked image list are kept.
	 */
	public synchronized void cleanup() {

	  m_CImage = null;
	  m_DisplayImage   = null;
	  m_ImageThumbnail = null;
	  m_LevelsImage    = null;
	  m_LookupTable    = null;
	  m_LUTable8       = null;
	  m_OrigImage      = null;
	  m_ProcessedImage = null;
	  m_TempImage      = null;
	}
	
	public synchronized void setImageCropEnabled(boolean b) {
	  
	  m_ImageCropOn = b;
	}
	
  public synchronized boolean imageCropEnabled() {
    
    return m_ImageCropOn;
  }
  
	/**
	 * A null rectangle clears the crop, removes operation 15 and marks the active crop annotation
	 * deleted. Otherwise a copy is stored, operation 15 is replaced, and the last active
	 * annotation 51 gets x,y and width,height, or a new one is added. The modified flag makes the
	 * next getDisplayImage call regenerate.
	 */
	public synchronized void setImageCrop(Rectangle r, int crop_type) {

	  
    if (r != null) {
	    RxLogWriter.LOG.debug("CDecodedImage.SetImageCrop: " +r.x +"," +r.y +" " +r.width +"," +r.height);
	  }
	  
	  boolean cropDone = false;
    
	  if (r == null) {

	    m_ImageCropRect = null;
	    m_CImage.removeImageOp(15);
	    
	    LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
	    CAnnotation cropReg = null;
	    
	    if (cannotations != null) {

	      for (CAnnotation cann : cannotations) {
	        if (cann.getStatus() != 1) {
	          continue;
	        }
	        if (cann.getType() == 51) {
	          cropReg = cann;
	        }
	      }
	    }
	    
	    if (cropReg != null) {

	      cropReg.setDeleted();
	    }
	    
	    cropDone = false;
    }
	  else {
	  
	    m_ImageCropRect = new Rectangle(r.x, r.y, r.width, r.height);

	    CImageOp op = new CImageOp(15);
	    op.setCrop(m_ImageCropRect.x, m_ImageCropRect.y, m_ImageCropRect.width, m_ImageCropRect.height, crop_type);

	    m_CImage.replaceImageOp(op);
	  
	    LinkedList<CAnnotation> cannotations = getCImage().getCAnnotations();
	    CAnnotation cropReg = null;
	    
	    if (cannotations != null) {

	      for (CAnnotation cann : cannotations) {
	        if (cann.getStatus() != 1) {
	          continue;
	        }
	        if (cann.getType() == 51) {
	          cropReg = cann;
	        }
	      }
	    }
	    
	    if (cropReg != null) {
	      
	      cropReg.setPoint1(r.x, r.y);
	      cropReg.setPoint2(r.width, r.height);
	    }
	    else {
	      
	      cropReg = new CAnnotation(getImageID(), 51);
	      cropReg.setPoint1(r.x, r.y);
	      cropReg.setPoint2(r.width, r.height);
	      
	      m_CImage.addAnnotation(cropReg);
	    }
	  
	    cropDone = true;
	    
    }
    
    // Repeats the annotation sync through getCAnnotationByType, so the annotation found by that
    // lookup also holds the new rectangle.
    if (cropDone) {

      getCImage().getCAnnotations();
      CAnnotation cropReg = m_CImage.getCAnnotationByType(51);
      if (cropReg != null) {

        Point p1 = new Point();
        Point p2 = new Point();
        cropReg.getPoint1(p1, 1.0);
        cropReg.getPoint2(p2, 1.0);
        cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
        cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);

      }
      else {
        
        cropReg = new CAnnotation(getImageID(), 51);
        cropReg.setPoint1(m_ImageCropRect.x, m_ImageCropRect.y);
        cropReg.setPoint2(m_ImageCropRect.width, m_ImageCropRect.height);
        m_CImage.addAnnotation(cropReg);
      }
    }
       
	  m_Modified = true;	  
    }
	
	/**
	 * Returns a copy so callers cannot change the stored rectangle.
	 */
	public synchronized Rectangle getImageCrop() {
	  
	  if (m_ImageCropRect == null) {
      
	    return null;
	  }
	  return new Rectangle(m_ImageCropRect.x, m_ImageCropRect.y, m_ImageCropRect.width, m_ImageCropRect.height);
	}
	
	public synchronized int getImageCropType() {
	 
		return m_ImageCropType;
	}
	
	/**
	 * Crops only when the rectangle lies fully inside img. For example, (10,20,100,50) on a 200x60
	 * image is skipped because 20+50 = 70 > 60.
	 */
	public synchronized BufferedImage getImageCroppedImage(BufferedImage img, boolean readOnly) {

	  Rectangle cropClip = m_ImageCropRect;
	  
	  if (cropClip != null) {

	    boolean bcrop =     (cropClip.x > -1 && cropClip.width > 0 &&
	                         cropClip.y > -1 && cropClip.height > 0)
	                     && ((cropClip.x+cropClip.width  <= img.getWidth()) &&
	                         (cropClip.y+cropClip.height <= img.getHeight())) ;

	    if (bcrop) {

	      img = ImageTools.cropImage(img, cropClip.x, cropClip.y, cropClip.x+cropClip.width, cropClip.y+cropClip.height, !readOnly);
	    }
	  }	    
	    
	    return img;
	  }

	/**
	 * Scales the crop to the zoom and trims it to fit. The rectangle (100,40,400,300) at zoom 0.5
	 * becomes (50,20,200,150). On a 220x160 image the width is trimmed to 170 and the height to
	 * 140, then the image is cropped.
	 */
	public synchronized BufferedImage getImageCroppedImage(BufferedImage img, double zoomFactor, boolean b) {
   
	  if (m_ImageCropRect != null) {
    
	    Rectangle cropClip = new Rectangle();

	    cropClip.x = (int)(m_ImageCropRect.x *zoomFactor);
	    cropClip.y = (int)(m_ImageCropRect.y *zoomFactor);
	    cropClip.width = (int)(m_ImageCropRect.width * zoomFactor);
	    cropClip.height = (int)(m_ImageCropRect.height * zoomFactor);

	    if (cropClip.x + cropClip.width > img.getWidth()) {
	      cropClip.width = img.getWidth() - cropClip.x;
	    }
	    if (cropClip.y + cropClip.height > img.getHeight()) {
	      cropClip.height = img.getHeight() - cropClip.y;
	    }

	    boolean bcrop = (cropClip.x+cropClip.width <= img.getWidth()) && (cropClip.y+cropClip.height <= img.getHeight()) ;

	    if (bcrop) {
	      
	      img = ImageTools.cropImage(img, cropClip.x, cropClip.y, cropClip.x+cropClip.width, cropClip.y+cropClip.height, false);
	    }
	  }    
	  return img;
	}

}
