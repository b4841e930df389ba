/*
 * Wraps one smile design image layer around a CDecodedImage and keeps its placement state. That
 * state covers offsets split into a base and a delta, rotation angle and pivot, scale, view zoom,
 * and a separate set of intra/face alignment values. A BufferedImage given to the first
 * constructor goes through prescaleHiResImage and is then encoded by createDecodedImage into the
 * decoded image that getImage, getWidth and getHeight read. Among the IScalable methods, only the
 * three-argument scalableRotate replaces an image operation and regenerates the image; the others
 * just store values and set the modified flag. After cleanup, no method that reads m_cdImage may
 * be called.
 */
package renvitec.smiledesign.ui;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.UUID;

import belsatec.ui.CloneBrushListener;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IScalable;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;

public class LayerImage implements IImage, IScalable {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	protected double m_OffsetX;
	protected double m_OffsetY;
	/**
	 * Delta part of the offset. getOffsetX/Y return base plus delta, and scalableTranslate
	 * subtracts the delta so the reported offset equals the requested one.
	 */
	protected double m_OffsetDX;
	protected double m_OffsetDY;
	/**
	 * The Face accessors further down read and write these same four fields, so one layer cannot
	 * hold different intra and face values.
	 */
	private double m_IntraImageOffsetX;
	private double m_IntraImageOffsetY;
	private double m_IntraImageScale;
	private double m_IntraImageAngle;
	/**
	 * Pivot for the intra alignment, kept apart from the layer's own pivot below that
	 * scalableRotate uses.
	 */
	protected double m_IntraImageRotationPointX = 0;
	protected double m_IntraImageRotationPointY = 0;

	protected double m_RotationAngle = 0.0;
	/**
	 * Layer rotation pivot in image pixels; both constructors start it at the image centre when an
	 * image is available.
	 */
	protected double m_RotatationPointX = 0;
	protected double m_RotatationPointY = 0;
	protected double m_Scale = 1.0;
	private int m_Transparency = 100;
	private boolean m_Visible = true;

	// default image scaling settings for use by ImageView
	private double m_ImageViewScale = 1.0; // default to 1.0 == 100%
	private Point2D m_ImageViewOffset = new Point2D.Double(0, 0); // default to 0,0

	protected CDecodedImage m_cdImage;
	private LayerImage m_ParentImage;
	private int m_Type = 0;
	
	private String m_Id = "";

	public LayerImage(BufferedImage img) {
		img = prescaleHiResImage(img);
		m_Id = UUID.randomUUID().toString();
		m_cdImage = createDecodedImage(img);
		// Integer division happens before widening to double, so an odd width of 1001 puts the
		// pivot at 500.0, not 500.5.
		m_RotatationPointX = img.getWidth() / 2;
		m_RotatationPointY = img.getHeight() / 2;
	}

	/**
	 * Takes the decoded image as given, without prescaling; if it has no original image, the pivot
	 * stays at 0,0.
	 */
	public LayerImage(CDecodedImage cd) {
		m_cdImage = cd;
		m_Id = UUID.randomUUID().toString();
		BufferedImage img = cd.getOrigImage();
		if (img != null) {
			m_RotatationPointX = img.getWidth() / 2;
			m_RotatationPointY = img.getHeight() / 2;
		}
	}
	
	
	@Override
	public double getOffsetX() {
		return m_OffsetX + m_OffsetDX;
	}

	@Override
	public double getOffsetY() {
		return m_OffsetY + m_OffsetDY;
	}

	/**
	 * Stores only the base part, so with a delta of 5, setOffsetX(20) makes getOffsetX return 25,
	 * unlike scalableTranslate.
	 */
	@Override
	public void setOffsetX(double x) {
		m_OffsetX = x;
	}

	@Override
	public void setOffsetY(double y) {
		m_OffsetY = y;
	}

	@Override
	public double getRotationAngle() {
		return m_RotationAngle;
	}

	@Override
	public void setRotationAngle(double angle) {
		m_RotationAngle = angle;
	}

	@Override
	public double getScale() {
		return m_Scale;
	}

	@Override
	public void setScale(double scale) {
		m_Scale = scale;
	}

	@Override
	public double getRotationPointX() {
		return m_RotatationPointX;
	}

	@Override
	public double getRotationPointY() {
		return m_RotatationPointY;
	}

	@Override
	public void setRotationPoint(double x, double y) {
		m_RotatationPointX = x;
		m_RotatationPointY = y;
	}

	@Override
	public BufferedImage getImage() {
		BufferedImage img = m_cdImage.getDisplayImage(true);
		return img;
	}

	/**
	 * marks the decoded image as modified so the display image is updated
	 * after new operations have been applied
	 */
	public void updateDisplayImage() {
		m_cdImage.setModifiedFlag();
	}

	public void setParentImage(LayerImage img) {
		m_ParentImage = img;
	}

	public LayerImage getParentImage() {
		return m_ParentImage;
	}

	/**
	 * @return the type intended to be the type of SDLayer
	 */
	@Override
	public int getType() {
		return m_Type;
	}

	/**
	 * set the type intended to be the type of SDLayer
	 */
	@Override
	public void setType(int type) {
		this.m_Type = type;
	}

	/**
	 * Records the scale and flags the image without adding an operation; the value is picked up
	 * when the three-argument scalableRotate builds its rotate-and-scale operation.
	 */
	@Override
	public void scalableScale(double scale) {
		m_Scale = scale;
		m_cdImage.setModifiedFlag();
	}

	@Override
	public void scalableRotate(double angle) {
		m_RotationAngle = angle;
		m_cdImage.setModifiedFlag();
	}

	/**
	 * Order matters: the operation is built from the current m_Scale and replaces the previous one
	 * in the CImage. The flag and regenerateImage then rebuild the image from it, and annotations
	 * are replayed only after regeneration.
	 */
	@Override
	public void scalableRotate(double angle, double x, double y) {
		m_RotationAngle = angle;
		m_RotatationPointX = x;
		m_RotatationPointY = y;
		// rotate-and-scale image operation
		CImageOp op = new CImageOp(14);
		op.setRotateAndScale(m_RotationAngle, m_RotatationPointX,
				m_RotatationPointY, m_Scale);
		m_cdImage.getCImage().replaceImageOp(op);
		m_cdImage.setModifiedFlag();
		m_cdImage.regenerateImage();
		CloneBrushListener.replayAnnotations(m_cdImage);
	}

	@Override
	public void scalableTranslate(double x, double y) {
		// Stores x minus the delta so getOffsetX afterwards returns exactly x; with m_OffsetDX =
		// 5, translating to 20 stores 15.
		m_OffsetX = x - m_OffsetDX;
		m_OffsetY = y - m_OffsetDY;
		m_cdImage.setModifiedFlag();
	}

	/**
	 * get a reference to the original BufferedImage. To see changes call
	 * updateDisplayImage first and then use the return from getImage to view
	 * 
	 * @return the BufferedImage original version (unaltered)
	 */
	public BufferedImage getOriginalImage() {
		BufferedImage img = m_cdImage.getOrigImage();
		// the original image should not be null, regenerate it if missing
		if (img == null) {
			m_cdImage.regenerateImage();
		}
		// Read again after the regeneration attempt; the result can still be null, which is logged
		// and returned to the caller.
		img = m_cdImage.getOrigImage();
		if (img == null) {
			RxLogWriter.LOG.debug("LayerImage::getOriginalImage - is null");
		}
		return img;
	}

	public int getWidth() {
		return m_cdImage.getWidth();
	}

	public int getHeight() {
		return m_cdImage.getHeight();
	}

	/**
	 * Encodes the image as PNG bytes, builds a CDecodedImage from them and adds a 120-pixel round
	 * thumbnail. The same BufferedImage object becomes its image, display image and processed
	 * image, since copy is only a second reference.
	 */
	public static CDecodedImage createDecodedImage(BufferedImage  img) {
		BufferedImage copy = img;
		CDecodedImage cd = null;
		
		// setup the base info	
		ImageInfo imageInfo = new ImageInfo();
		// generic image type value
		imageInfo.setImageType(CImage.TYPE_PHOTO);
		imageInfo.setBitDepth(ImageTools.getBitDepth(copy));
		imageInfo.setImageFormat("png");  //TODO support other formats and settings
		// Date and time are filled from the clock only while the ImageInfo still holds zero for
		// them.
		if (imageInfo.getImageDate() == 0) {
			// updates default date
			imageInfo.setImageDate(RxTimeTools.getDateInt());
		}
		if (imageInfo.getImageTime() == 0) {
			// updates default time
			imageInfo.setImageTime(RxTimeTools.getTimeInt());
		}
		try {
			// create the image byte data
			byte[] data = null;
			data = ImageTools.getImageAsByteArr(copy, imageInfo.getImageFormat());
			cd = new CDecodedImage(imageInfo, data);
			// The size is recorded after the CDecodedImage has been built from imageInfo and the
			// encoded bytes.
			imageInfo.setImageSize(data.length);
			cd.setImageThumbnail(ImageTools.createRoundIconImage(copy, 120));
			cd.setImage(copy, false);
			cd.setDisplayImage(copy);
			cd.setProcessedImage(copy);
			System.out.format("LayerImage::createDecodedImage() size(%d,%d) bbp:%d dataSize: %d, format: %s\n", img.getWidth(), img.getHeight(),imageInfo.getBitDepth(), (data == null ? 0 : data.length),  imageInfo.getImageFormat());					
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} 
		return cd;
	}

	public CDecodedImage getDecodedImage() {
		return m_cdImage;
	}

	public Point2D getImageViewOffset() {
		return m_ImageViewOffset;
	}

	public void setImageViewOffset(Point pnt) {
		// Stores a new Point rather than the caller's object, so later changes to pnt do not move
		// the view; the getter, however, hands out the stored object itself.
		m_ImageViewOffset = new Point(pnt.x, pnt.y);
	}

	public double getImageViewScale() {
		return m_ImageViewScale;
	}

	public void setImageViewScale(double scale) {
		m_ImageViewScale = scale;
	}

	public void setTransparency(int transparency) {
		// TODO update image here
		m_Transparency = transparency;
	}

	public int getTransparency() {
		return m_Transparency;
	}

	public void setVisible(boolean visible) {
		// TODO: operate on the image here
		m_Visible = visible;
	}

	public boolean isVisible() {
		return m_Visible;
	}

	// for smile design intra and facial reference images:
	// images larger than the print size limits (2160x4096 portrait,
	// 4096x2160 landscape) are meant to be scaled down, never up
	public BufferedImage prescaleHiResImage(BufferedImage img) {
		// images are portrait mode by default
		int w2 = 2160;
		int h2 = 4096;
		// The box is 2160x4096 unless the image is strictly wider than tall, so a square image
		// keeps the portrait box.
		int rw = img.getWidth();
		int rh = img.getHeight();
		double scalex = 1.0, scaley= 1.0, scale = 1.0;
		if (rw > rh) { // landscape
			w2 = 4096;
			h2 = 2160;
			RxLogWriter.LOG.debug("landscape mode: " + w2 + "," + h2 + " \n");
		} else {
			RxLogWriter.LOG.debug("portrate mode: " + w2 + "," + h2 + " \n");
		}
		BufferedImage dest = img;
		// Both sides must fit the box for the image to pass through untouched; 2000x4000 portrait
		// fits, 2200x4000 does not.
		if (rw <= w2 && rh <= h2) {
			System.out.format("prescaleHiResImage original (%d,%d) no scale needed\n", dest.getWidth(), dest.getHeight());
			// no scale needed
		} else {
			// portrait images use the height ratio, landscape ones the width ratio
			scalex = w2 / (double) rw;
			scaley = h2 / (double) rh;
			// A square image matches neither branch below and keeps scalex; 5000x5000 gives
			// 2160/5000 = 0.432.
			scale = scalex;
			// Portrait example: 2000x5000 gives scaley = 4096/5000 = 0.8192, so w3 = 1638 and h3 =
			// 4096.
			if (rw < rh) { // portrait
				scale = scaley;
				System.out.format("prescaleHiResImage using scaley\n"); 
			}
			if (rh < rw) { // landscape 
				scale = scalex;
				System.out.format("prescaleHiResImage using scalex\n");
			}
			System.out.format("prescaleHiResImage original: (%d,%d) scaled to (%d,%d) scale ratio %f, scaley:%f, scalex:%f\n", rw, rh, w2, h2, scale, scaley, scalex);
			int w3 = (int) (rw * scale);
			int h3 = (int) (rh * scale);
			// use java2D bilinear scaler
			ImageTools.bilinearScale(dest, img, null);
		}
		return dest;
	}

	public void setOffset(double x,double y) {
		m_OffsetX = x;
		m_OffsetY = y;
	}

	public void setIntraImageOffset(double x, double y) {
		m_IntraImageOffsetX = x;
		m_IntraImageOffsetY = y;
	}

	/**
	 * Returns a fresh Point2D on each call, so changing the result does not change the layer.
	 */
	public Point2D getIntraImageOffset() {
		return new Point2D.Double(m_IntraImageOffsetX, m_IntraImageOffsetY);
	}

	public double getIntraImageOffsetX() {
		return m_IntraImageOffsetX;
	}

	public double getIntraImageOffsetY() {
		return m_IntraImageOffsetY;
	}

	public void setIntraImageScale(double scale) {
		m_IntraImageScale = scale;
	}

	public double getIntraImageScale() {
		return m_IntraImageScale;
	}

	public void setIntraImageAngle(double angle) {
		m_IntraImageAngle = angle;
	}

	public double getIntraImageAngle() {
		return m_IntraImageAngle;
	}
	
	public void setFaceImageOffset(double x, double y) {
		m_IntraImageOffsetX = x;
		m_IntraImageOffsetY = y;
	}

	public Point2D getFaceImageOffset() {
		return new Point2D.Double(m_IntraImageOffsetX, m_IntraImageOffsetY);
	}


	public void setFaceImageScale(double scale) {
		m_IntraImageScale = scale;
	}

	public double getFaceImageScale() {
		return m_IntraImageScale;
	}

	public void setFaceImageAngle(double angle) {
		m_IntraImageAngle = angle;
	}

	public double getFaceImageAngle() {
		return m_IntraImageAngle;
	}

	/**
	 * releases m_cdImage and the parent reference for GC
	 */
	@Override
	public void cleanup() {
		// Guarded so a second call does nothing; the parent reference is dropped either way.
		if (m_cdImage != null) {
			m_cdImage.cleanup();
			m_cdImage = null;
		}
		m_ParentImage = null;
	}

	public String getDebugIntraDumpInfo() {
		// type 1 is the intra image
		if (getType() == 1) {
			// Offset, scale and angle come from the intra fields, while the rotation point and
			// rotation angle are the layer's own.
			String str = String.format("intraOffset (%.3f, %.3f) scale: %.3f angle: %.3f  rotationPoint (%.3f, %.3f)  rotationAngle: %.3f \n", getIntraImageOffsetX(), getIntraImageOffsetY(),  getIntraImageScale(),getIntraImageAngle(), getRotationPointX(), getRotationPointY(), getRotationAngle());
			return str;
		} else {
			return "not INTRA IMAGE";
		}		
	}
	
	public void debugIntraDumpInfo() {
		RxLogWriter.LOG.debug(getDebugIntraDumpInfo());
	}
	

	private CAnnotation Annotation;
	/**
	 * The getters return these live lists, and the setters keep the caller's list without copying
	 * it.
	 */
	private ArrayList<Point> m_MappingPointsFace = new ArrayList<Point>();
	private ArrayList<Point> m_MappingPointsIntra = new ArrayList<Point>();
	
	SmileDesignFacialAnalysisFeatureData m_FacialAnalysisFeature;
	
	
	
	public CAnnotation getAnnotation() {
		return Annotation;
	}

	public void setAnnotation(CAnnotation annotation) {
		Annotation = annotation;
	}

	public ArrayList<Point> getMappingPointsFace() {
		return m_MappingPointsFace;
	}

	public ArrayList<Point> getMappingPointsIntra() {
		return m_MappingPointsIntra;
	}

	public void setMappingPointsFace(ArrayList<Point> rightPoints) {
		m_MappingPointsFace = rightPoints;
	}

	public void setMappingPointsIntra(ArrayList<Point> leftPoints) {
		m_MappingPointsIntra = leftPoints;
	}

	public SmileDesignFacialAnalysisFeatureData getSmileDesignFacialAnalysisFeatureData() {
		return this.m_FacialAnalysisFeature;
	}

	public void setSmileDesignFacialAnalysisFeatureData(SmileDesignFacialAnalysisFeatureData data) {
		m_FacialAnalysisFeature = data;
	}

	/**
	 * These accessors touch only the intra pivot, never the layer pivot used by scalableRotate.
	 */
	public double getIntraImageRotationPointX() {
		return this.m_IntraImageRotationPointX;
	}

	public void setIntraImageRotationPointX(double intraImageRotatationPointX) {
		m_IntraImageRotationPointX = intraImageRotatationPointX;
	}

	public double getIntraImageRotationPointY() {
		return this.m_IntraImageRotationPointY;
	}

	public void setIntraImageRotationPointY(double intraImageRotatationPointY) {
		m_IntraImageRotationPointY = intraImageRotatationPointY;
	}

	/**
	 * A random UUID is assigned in each constructor, so two layers wrapping the same image still
	 * get different ids.
	 */
	@Override
	public String getId() {
		return this.m_Id;
	}

}
