package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.ui.ObjectBrowserPanel;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignReportData;
import sellemex.smiledesign.ToothMeasurements;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import solmetra.types.CPatient;

/**
 * Builds the smile design report data and the images it embeds from the current project, patient
 * and image view.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener{

	protected CPatient m_Patient;
	protected IRxApplication m_App;
	public Project m_Project;
	
	private String m_ToothNumberStandard = new String("FDI");
		
	private BufferedImage 			m_ExportImage,
									m_AfterImage,
									m_SmileAreaImage,
									m_AnnotationsImage,
									m_BeforeImage;
		
	protected SmileDesignReportData createReportContent() {
		
		// Without a project or shell there is no report, and the caller gets null.
		if(m_Project == null || m_Project.getShell() == null) 
			return null;
		
		SmileDesignReportData data = new SmileDesignReportData();

		// get strings
		data.setLabelPatientInformation(ResImg.L_PATIENT);
		data.setLabelComments(ResImg.L_COMMENTS);
		data.setLabelClinicInformation(ResImg.L_CLINIC);
		data.setLabelRefferingClinic(RxText.L_NAME);
		data.setLabelContactEmail(ResImg.L_CLINIC_EMAIL);
		data.setLabelContactName(ResImg.L_CONTACT_NAME);
		data.setLabelPatientName(RxText.L_NAME);
		data.setLabelPatientId(ResourceLabels.L_PersonID);
		data.setLabelPatientAge(ResImg.L_PATIENT_AGE);
		data.setLabelPatientGender(ResourceLabels.L_Gender);
		data.setLabelBeforeAfter(ResImg.L_BEFORE_AFTER_IMAGES);
		data.setLabelSmileDesign(ResImg.L_SMILE_DESIGN);
		data.setLabelToothMeasurements(ResImg.L_TOOTH_MEASUREMENTS);
		data.setLabelAnnotations(ResImg.L_OTHER_IMAGES_STR);
		data.setDocumentTitle(ResImg.L_SMILEDESIGN_REPORT);
		data.setLabelToothLength(RxText.L_HEIGHT);
		data.setLabelToothWidth(RxText.L_WIDTH);
		data.setLabelToothShade(ResImg.L_TOOTH_SHADE);

		
		byte[] logoByteArray = null;
		
		// Failing to load the logo is only logged, and the report is built without it. An empty
		// byte array is treated the same as a missing logo.
		try {
			logoByteArray = m_App.getBaseProxy().getSysFile("logo.png");
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		if(logoByteArray != null && logoByteArray.length > 0)
			data.setLogoImage(logoByteArray);
		
		String patGender = m_Patient.getGender();
		if (patGender == null)			
			patGender = "U"; // Unknown		
		
		String strPatientName = m_Patient.getFirstName().trim() + " " + m_Patient.getLastName().trim();	
		
		// set patient information		
		data.setDocumentDate(Calendar.getInstance());
		data.setPatientName(strPatientName);	
		data.setPatientGender(patGender);
		data.setPatientId(String.format("%d", m_Patient.getPersonID()));
		
		int dob = m_Patient.getPerson().getDateOfBirth();
		int age = 0;		
		// Age is set only for a positive birth date and a positive computed age, so an age of 0
		// leaves the field unset.
		if (dob > 0)
			age = RxTimeTools.getAge(dob);
		if (age > 0)
			data.setPatientAge(String.format("%d", age));
		
		// create images for report and get it
		createSmileImagesForReport(); 	
		// The field reads below take m_BeforeImage, m_AfterImage, m_SmileAreaImage and
		// m_ExportImage as they stand after createSmileImagesForReport, so that call must come
		// first.
		TeethHolder th = m_Project.getShell().getTeethHolder();
			
		BufferedImage beforeImage = m_BeforeImage;
		BufferedImage afterImage = m_AfterImage;
		BufferedImage smileImage = m_SmileAreaImage;
		BufferedImage teethImage = getTeethImage();
		BufferedImage annotationsImage = m_ExportImage;
		BufferedImage intraoralImage = getIntraOralImage(true);

		byte[] pngdata;
		
		BufferedImage img2;

		// save before image scaled    
		if(beforeImage != null) {
			// Before, after, teeth and intra-oral images go out at 150 dpi. Smile and annotation
			// images go out at 300 dpi, which lets resizeToPrint keep twice as many pixels.
			img2 = resizeToPrint(beforeImage, 150);
			pngdata = ImageTools.ImagetoPNG(img2, 150);
			data.setBeforeImage(pngdata);
		}

		// save after image    
		if(afterImage != null) {
			img2 = resizeToPrint(afterImage, 150);
			pngdata = ImageTools.ImagetoPNG(img2, 150);
			data.setAfterImage(pngdata);
		}
		
		// smile image
		if(smileImage != null) {
			img2 = resizeToPrint(smileImage, 300);
			pngdata = ImageTools.ImagetoPNG(img2, 300);
			data.setSmileImage(pngdata);
		}
		
		if (teethImage != null) 		// teeth
			data.setTeethImage(ImageTools.ImagetoPNG(resizeToPrint(teethImage, 150), 150));
		
		// annotations image
		if(annotationsImage != null) {
			img2 = resizeToPrint(annotationsImage, 300);
			pngdata = ImageTools.ImagetoPNG(img2, 300);
			data.setAnnotationsImage(pngdata);
		}
		
		if (intraoralImage != null) // intra oral
			data.setIntraOralImage(ImageTools.ImagetoPNG(resizeToPrint(intraoralImage, 150), 150));
					
		// add teeth measurements
		data.setToothMeasurements(getTeethMeasurements());
								
		// set ratio labels and flags
		if(th != null) {
			// The golden ratio label is used only when a teeth holder exists and its mode is on.
			boolean on = th.getGoldenRatioMode();
			data.setGoldenRatioOn(on);
			
			if (on)
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_FDI22ADA10);
			else
				data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
		} else
			data.setLabelToothRatio(ResImg.L_TOOTH_RATIO_WIDTH_HEIGHT);
	
		// Only the exact value "ADA" switches numbering. Any other value gets FDI labels.
		if (m_ToothNumberStandard.equals("ADA"))
            data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_ADA);
        else 
            data.setLabelToothNumber(ResImg.L_TOOTH_NUMBER_FDI);
                    
		return data;
	}
		
	private BufferedImage resizeToPrint(BufferedImage img, int dpi) {
		
		final int wPrint = 275;
		final int hPrint = 275;

		int printScale = dpi / 75;  
		
		int w = img.getWidth();
		int h = img.getHeight();
		
		// Integer division on purpose: scale is the whole number of 275-pixel print cells that
		// fit, so 2200x1650 gives min(8, 6) = 6, and any side under 275 gives 0.
		double scale = Math.min(w/wPrint, h/hPrint);
		
		// 150 dpi gives printScale 2 and 300 dpi gives 4. Images at or below that many cells,
		// including scale 0, come back unchanged, which also keeps scale from being a zero
		// divisor.
		if (scale <= printScale) // return original size
			return img;

		// With 2200x1650 at 150 dpi, 2 / 6.0 = 0.333 gives a 733x550 target. The passes go to
		// 1100x825, then to 733x550, because the halved 550x412 is clamped up to the target.
		double scaleFactor = printScale / scale;
		int targetWidth = (int)(w * scaleFactor);
		int targetHeight = (int)(h * scaleFactor);

		// resample		
		int loop = 1;
		// The image is shrunk by at most half per bilinear pass, so each output pixel still draws
		// on nearby source samples. Every pass builds a TYPE_INT_RGB image, so any alpha is
		// dropped.
		do {
			// halve the size in each step until the target size is reached
			if (w > targetWidth) {
				w /= 2; // resize to half size
				if (w < targetWidth)
					w = targetWidth;
			}
			if (h > targetHeight) {
				h /= 2; // resize to half size
				if (h < targetHeight)
					h = targetHeight;
			}
			
			BufferedImage img2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// bilinear scaling down (resize image)
			ImageTools.bilinearScale(img2, img, null);
			
			RxLogWriter.LOG.debug("resizeToPrint: [" + loop + "] img: " + img.getWidth() + "," + img.getHeight() 
					+ " dpi: " + dpi 
					+ " to img: " + img2.getWidth() + "," + img2.getHeight()
					+ " scale: " + scale 
					+ " printScale: " + printScale
					+ " scaleFactor: " + scaleFactor);
			
			// The next pass must read from this pass's output. Scaling the full source again would
			// keep the halving from building up.
			img = img2; // must assign img here!
			loop++;
			
		} while (w > targetWidth || h > targetHeight);
		
		return img;
	}
	
	private boolean needForAnnotationImage() {
		
		ImageControl ctrl = getImageControl();
		if(ctrl == null  || ctrl.getImageView()== null)
			return false;
		
		Shell shell = (Shell)m_Project.getShell();
		if(shell != null && shell.getIntraImage() != null)
			return true;
		
		// annotation types that require an annotation image
		int[] annos_type = {2, 7, 6, 53, 31, 1, 21, 22, 20, 12, 4, 3, 8, 11, 41};
		
		// get image view's annotations
		CDecodedImage current = ctrl.getImageView().getViewImage();
		CImage cimg = current.getCImage();
		LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
		
		for(CAnnotation an : annos) {
			int t = an.getType();
			
			for(int j = 0; j < annos_type.length; j++)
				if( t == annos_type[j] ) return true;
		}
		
		return false;
	}

	/**
	 * Measurements data
	 * 
	 * @return
	 */
	private Collection<ToothMeasurements> getTeethMeasurements() {
			
		Collection<ToothMeasurements> list = new ArrayList<ToothMeasurements>();
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th == null) {
			return list;
		}
		
		ArrayList<IControl> teeth = new ArrayList<IControl>();
		teeth.addAll(th.copy(th.getTeeth()));		
		RxLogWriter.LOG.debug("getTeethMeasurements() : got teeth count: " + teeth.size());
		
 		// The holder's teeth are copied before reversing, so the holder's own order stays
 		// untouched.
 		Collections.reverse(teeth); // list teeth in reversed order
		
		for(IControl c : teeth) {
			Tooth t = (Tooth)c;
			if(t == null || !t.isVisible())
				continue;
		
			t.updatePoints();
					
            // create item
            ToothMeasurements tt = new ToothMeasurements();
            
            // updatePoints above must run first so the box height, width and ratio reflect the
            // current outline.
            tt.setToothHeight(String.format("%.2f mm", t.getBoxHeight()));
            tt.setToothWidth(String.format("%.2f mm", t.getBoxWidth()));
            tt.setToothNumber(String.format("%s", t.getToothNumber(m_ToothNumberStandard)));
            
            // In golden ratio mode the ratio prints with two decimals. Otherwise it is cut down to
            // a whole percent, so 78.6 prints as "78 %".
            if (t.isGoldenRatioOn())
            	tt.setToothRatio(String.format("%.2f", t.getBoxRatio()));
            else
            	tt.setToothRatio(String.format("%d %%", (int)t.getBoxRatio()));
            
            Color color = t.getShade();
            String strShade = t.getShadeName();
            
            // A missing, empty or "custom" shade name is replaced by the RGB triple, such as
            // "(230,220,200)". If there is no colour either, the name is kept as it is.
            if((strShade == null || strShade.isEmpty() || strShade.equalsIgnoreCase("custom"))
            		&& color != null) {
            	strShade = String.format("(%d,%d,%d)", color.getRed(), color.getGreen(), color.getBlue());
            }       
            
            tt.setToothShade(strShade);         
            
            list.add(tt);
		}
		
		return list;
	}

	public BufferedImage getAnnotationsImage() {
		return m_AnnotationsImage;		
	}
	
	/** 
	 * Get Smile image without intra image for report generating
	 * 
	 * @return image
	 */
	public BufferedImage getSmileImage() {
		
		BufferedImage img = getImageControl().getImageView().getDisplayImage();
		if(getImageControl().getImageView().getViewImage() == null)
			return img;
		
		// get disp image and copy it into unscaled image with antialiasing
		ImageView view = getImageControl().getImageView();
				
		CDecodedImage current = view.getViewImage();
		new CDecodedImage(current.getCImage());
		BufferedImage disp = current.getDisplayImage(false); // no scale	
			
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);		
		Graphics2D g2 = burned.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		g2.drawImage(disp, 0, 0, null);
		
		Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
		g2.setClip(0, 0, disp.getWidth(), disp.getHeight());
		
		SmileArea smilearea = m_Project.getShell().getSmileArea();
		
		if(smilearea != null && smilearea.isVisible()) {
			// The copy is bound to this view and its caches are cleared. The live smile area keeps
			// its buffers.
			smilearea = smilearea.copy();
			smilearea.setImage(view);
			smilearea.clearCacheBufferes();
			smilearea.setVisible(true);
 
			smilearea.draw(g2, bounds, view.getZoomFactor());
		}
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th != null) {
			// The copy is restyled and drawn, so the holder on screen keeps its own visibility,
			// scale and edit state.
			th = th.copy();
			th.m_forcemac = false;
			th.setVisible(true);
			th.setViewScale(0.10);
			th.setOutlineStyle(true);
			th.setAnnotations(false);
			th.setToothEditEnabled(false);    // no handles when move or resize
			th.setShowEmptyBoxes(false);
			th.setShowOutlines(false);
			th.setSmileArea(smilearea);
			th.calcBoxPoints();
			th.draw(g2, bounds, 0.10);
		}
	
		g2.dispose();

		img = burned;
		
		if(th != null) {
			
			Rectangle r = th.getBoundBox();
			
			// The teeth box is grown by half its size on each side, so it ends up three times as
			// large. A 200x100 box at (500,400) becomes 600x300 at (400,350).
			int gapX = (int)(r.getWidth() / 2);
			int gapY = (int)(r.getHeight() / 2);
			r.x -= gapX;
			r.y -= gapY;
			r.width += (2 * gapX);
			r.height += (2 * gapY);
			
			// Clamping keeps at least a 1 pixel border inside the burned image, so cropImage never
			// gets coordinates outside it.
			if(r.x < 1) r.x = 1;
			if(r.y < 1) r.y = 1;
			if(r.y + r.height > burned.getHeight()) r.height = burned.getHeight() - r.y - 1;
			if(r.x + r.width > burned.getWidth()) r.width = burned.getWidth() - r.x - 1;			
			
			RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ") ");
			
			img = ImageTools.cropImage(burned, r.x, r.y, r.x + r.width, r.y + r.height, true);
		}
		else {
			// With no teeth holder there is nothing to frame, so callers get null rather than the
			// full burned image.
			img = null;
		}
		
		return img;
	}

	public BufferedImage getTeethImage() {
						
		TeethHolder th = m_Project.getShell().getTeethHolder();		
		if(th == null)
			return null;
		
		// get BlackBox image
		final int w = 800, h = 600;
		BufferedImage img = SmileDesignImageGenerator.getTeethImage2(th, true, w, h, false);	
		return img;
	}
	
	/**
	 * blackbox image for job description
	 * 
	 * @return
	 */
	public BufferedImage getTeethImageA() {				
		
		BufferedImage img = getImageControl().getImageView().getDisplayImage();
		if(getImageControl().getImageView() == null)
			return img;
		
		ImageView view = getImageControl().getImageView();
		BufferedImage disp = view.getViewImage().getDisplayImage(false); // get unscaled image
				
		BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_ARGB);		
		Graphics2D g2 = burned.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
		Rectangle rect = new Rectangle(disp.getWidth(), disp.getHeight());
		
		TeethHolder th = m_Project.getShell().getTeethHolder();
		if(th != null) {
			th = th.copy(); // new clean TeethHolder to draw on
			th.m_forcemac = false;
			th.setVisible(true);
			th.setOutlineStyle(true);
			th.setAnnotations(true);    // draw annotation points
			th.setToothEditEnabled(false);    // no handles when move or resize
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(true);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();
			th.setTextFadeOut(false);
			
			th.draw(g2, rect, 1.0);
		}
		
		g2.dispose();
		img = burned;
		
		if(th != null) {
			
			Rectangle r = th.getBoundsTeeth();
			double ps = th.getCaliber();
			
			// A caliber at or below 0.001 or above 1.0 is treated as unset.
			if(ps < 0.001 || ps > 1.0) ps = 0.17142857142857143; // fall back to default calibration
			
			// The margin is ps * 1000 pixels on each side. With the fallback 0.1714 that is 171
			// pixels, so width and height each grow by 342.
			r.x = (int)(r.x - ps * 10.0 * 100.0);
			r.y = (int)(r.y - ps * 10.0 * 100.0);
			r.height = (int)(r.height + ps * 20.0 * 100.0);
			r.width = (int)(r.width + ps * 20.0 * 100.0);
			
			if(r.x < 1) r.x = 1;
			if(r.y < 1) r.y = 1;
			if(r.y + r.height > burned.getHeight()) r.height = burned.getHeight() - r.y - 1;
			if(r.x + r.width > burned.getWidth()) r.width = burned.getWidth() - r.x - 1;			
			
			RxLogWriter.LOG.debug("getSmileImage: crop: pos:(" + r.x + "," + r.y + "), size:(" + r.width + "," + r.height + ") calib: " + ps);
			
			img = ImageTools.cropImage(burned, r.x, r.y, r.x + r.width, r.y + r.height, true);
		}
		else {
			img = null;
		}
			
		return img;
	}

	public BufferedImage getIntraOralImage(boolean bWithTeeth) {
		
		BufferedImage img = null;
		
		if(m_Project == null || m_Project.getShell() == null)
			return img;
		
		if( ((Shell)m_Project.getShell()).getIntraImage() == null)
			return img;
		
		// get image copy
		Shell shell = (Shell)m_Project.getShell();
		img = ((LayerImage)shell.getIntraImage()).getOriginalImage();
		// Teeth are drawn onto a copy, so the layer's original image is not painted over.
		img = ImageTools.createCopy(img);
		
		if( bWithTeeth ) {
			// draw Teeth on Original Image
			TeethHolder th = shell.getTeethHolder();
			if(th != null) {
				th = th.copy(); // new clean TeethHolder to draw on
				
				TeethHolderController controller = new TeethHolderController(null, th);
				
				adjustTeethHolderToIntraImage(th, controller);
				
				// A fresh controller is built around the holder once it has been fitted to the
				// intra image, and that controller is the one attached.
				controller = new TeethHolderController(null, th);
				th.setContoller(controller);
				
				LayerImage intra = (LayerImage)shell.getIntraImage();
				
				Graphics2D g2d = img.createGraphics();
				SetRenderingHints.setRenderingHints(g2d);
						
				Rectangle bounds = new Rectangle(0, 0, img.getWidth(), img.getHeight());
				th.setTransparency(0);
				th.setShowOutlines(true);
				th.setOutlineStyle(Color.DARK_GRAY);
				th.setViewScale(0.5);
				th.drawSimpleShapeStyle(g2d, bounds, true);
				
				g2d.dispose();
			}
		}				
		
		return img;		
	}
	
	
	BufferedImage getBeforeImage() {		
		return m_BeforeImage;
	}
	
	BufferedImage getBeforeImage(boolean cropped) {
		BufferedImage image = null;
		
		ImageView imageView = getImageControl().getImageView();
		if (imageView != null) {
			
			// get current image
			CDecodedImage cd = imageView.getViewImage();	
			
			// force crop, if necessary
			boolean wasCropped = cd.imageCropEnabled();     // remember image crop
			// The crop flag is switched only for this copy and is set back below. regenerateImage
			// must run after the switch so the processed image matches it.
			cd.setImageCropEnabled(cropped);                // apply crop
			
			cd.regenerateImage();
			cd.getDisplayImage(false);
			
			// copy original image			
			BufferedImage img = cd.getProcessedImage();
			// When there is no processed image, the original is used.
			if (img == null)
				img = cd.getOrigImage();
				
			if (cropped)
				image = cd.getImageCroppedImage(img, false);
			else
				image = img;			
			
			// copy image data using the bit depth of the original image
			int bitsPerPixel = ImageTools.getBitDepth(cd.getOrigImage());		
			image = ImageTools.copyImageData(image, null, bitsPerPixel);
						
			// switch back to previous state
			cd.setImageCropEnabled(wasCropped);
			
			// replay annotations to restore the cloned image regions
			CloneBrushListener.replayAnnotations(cd);
		}
		
		return image;		
	} 

	private String m_LabReportClinic = new String("");
	private String m_LabReportComments = new String("");
	private UndoManager m_UndoManager;
	SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
	ObjectBrowserPanel m_ObjectBrowserPanel;
	ObjectBrowserPanel m_ObjectBrowserIO;
		
}
