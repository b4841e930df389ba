package renvitec.smiledesign;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.swing.JOptionPane;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SilhuetteObjectBrowserGroup;
import renvitec.smiledesign.ui.SmileAreaObjectBrowserGroup;
import renvitec.smiledesign.ui.TeethLibraryUI;
import renvitec.ui.MainImageFrame;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImageLoadListener;
import sellemex.smiledesign.SmileDesignFacialAnalysisFeatureData;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	

	protected MainImageFrame m_ImageFrame;
		
	public Project m_Project;

	private IControl m_TeethControl;
	private IControl m_Control;
	private IController m_Controller;
	
	private ImageControlHandler m_ImageControlHandler = null;

	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private IImageControlPaintListener m_TeethContollerPaintListener;
	private TeethHolderController m_TeethHolderController;


	private int m_TeethShapeStyle = 113;
	private String m_TeethShapeID = ResImg.L_STANDARD;
	
	SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
	SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;

	
	private boolean isValidFacialAnalysisFeature(SmileDesignFacialAnalysisFeatureData feat) {
		if (null == feat) 		
			return false;
		return true;
	}

	
	
	protected void onTeethHolderUpdate(int shapeType, String uuid) {
		
		Shell shell = (Shell)m_Project.getShell();
				
		boolean bScale = false;		
		ImageControl imageControl = getImageControl();
		double imageScale = imageControl.getImageView().getImageWidth() / (double)900.0;
		
		LayerImage li = (LayerImage)shell.getSelectedImage();
		if( li == null )
			return;
		
		if (li.getType() == 1) {
			showTeeth(true);
			RxLogWriter.LOG.debug("Not supported for intra image");
			return;
		}
			
		boolean imageCalibrated = false;
		double cimageCalib;
		CImage cimage = li.getDecodedImage().getCImage();
		cimageCalib = cimage.getCalibScale();
		if (!cimage.isCalibrated()) {
			cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
			RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
		}
		else {
			imageCalibrated = true;
			RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
		}
		
		TeethHolder th = shell.getTeethHolder();
		if (th == null)
			return;
					
		// Snapshot taken before anything below changes the holder; the undo command at the end
		// needs the pre-change state.
		TeethHolder thOriginal = th.copy();
		
		
		String thTeethUUID = th.getTeethUUID().toString();
		// A differing uuid counts as new only when it is non-empty, so an empty uuid never forces
		// a shape replacement.
		boolean bNewUUID = (!thTeethUUID.equals(uuid)) && (!uuid.isEmpty()) ? true : false;		
		// m_TeethShapeID is set to the holder's teeth UUID whenever a shape is applied below, so
		// this stays false until the holder's teeth UUID changes.
		boolean bNewShapeId = !m_TeethShapeID.equals(thTeethUUID) ? true : false;		
		boolean bNewTeethShape = m_TeethShapeStyle 	!= shapeType ||	bNewUUID || bNewShapeId;
		

		
		RxLogWriter.LOG.debug("OnTeethHolderUpdate: m_TeethShapeID: " + m_TeethShapeID +   "  shapeType: " + shapeType + " m_TeethShapeStyle: " + m_TeethShapeStyle				  
				  			 + "\n current th.uuid: " + th.getUUID() + " current th.teethUuid: " + th.getTeethUUID() + " modified? : " + th.isModified() + " bNewTeethShape?:" + bNewTeethShape);			
		

		// test for existing set
		if (shapeType != 112 && true == bNewTeethShape && th.isModified()) {
			RxLogWriter.LOG.debug(" TeethHolder teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType);
			
			// Asks only when a real shape (not 112) would replace teeth the user has edited. On
			// "No" the frame's shape selection goes back to the previous style and the holder is
			// left untouched.
			int ret = JOptionPane.showConfirmDialog(getDialogParent(), ResImg.L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE, ResImg.L_REPLACE + "?", JOptionPane.YES_NO_OPTION);
				
			if (ret != JOptionPane.YES_OPTION){				
								
				m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);
				
				setButtonState(104, true);
				setButtonState(101, false); 		

				checkForMask();
				return;
			}
			else
			{
				RxLogWriter.LOG.debug(" TeethHolder REPLACE teeth replace old: " + m_TeethShapeStyle + " new : " + shapeType);
			}
		}
			
		// The old controller and its paint listener are removed before a new controller is built,
		// so only one teeth controller is active at a time.
		onDisableController(m_TeethHolderController, m_TeethContolPaintListener);
		finishCurrentControl();

		
		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);

		
		m_TeethHolderController = null; 
		
		// The caliber is overwritten only from a calibrated image; the default pixel size above is
		// only logged.
		if (imageCalibrated) {
				th.setCaliber(cimageCalib);
		}


		// get from image
		RxLogWriter.LOG.debug("Use existing  TeetHolder()"  + (li.getType() == 0 ? " face image " : "io-image"));
		
		if( bNewTeethShape) {
			
			TeethLibraryUI.getInstance();
			
			bScale = true;
			// Stored before the switch so the frame and the holder both get the newly requested
			// style.
			m_TeethShapeStyle = shapeType;

			m_ImageFrame.setSmileDesignTeethShape(m_TeethShapeStyle);

			if (shapeType != 112) {	
				
				// create default style from selection - independent of library
				switch (shapeType) {

				case 113:
					
					th.createDefaultList(0);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_STANDARD");
					break;

				case 116:

					th.createDefaultList(1);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_TRIANGULAR");					
					break;
					
				case 115:

					th.createDefaultList(2);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_OVAL");					
					break;

				case 114:

					th.createDefaultList(3);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_RECTANGULAR");
					break;
					
				case 117:

					th.createDefaultList(4);
					RxLogWriter.LOG.debug("TH replace with TEETH_SHAPE_SQUARE");
					break;
					
				case 118:
										
					// Library shapes start from default list 0, then the library selection
					// replaces it.
					th.createDefaultList(0);
					
					createTeethFromLibrary(th);
					
					break;					
					
				default:
					break;
				}
				// Recording the new teeth UUID makes a repeat call with the same shape count as
				// "already active".
				m_TeethShapeID = th.getTeethUUID().toString();
				RxLogWriter.LOG.debug("new teeth shape, clear modified. set m_TeethShapeID to " + m_TeethShapeID);
				
				// A freshly generated shape counts as unmodified, so the next replacement does not
				// prompt until the user edits it.
				th.clearModified();
				
			}
			else
			// set clear teeth area
			{
				// Shape 112 keeps the current teeth, so no undo command is recorded for it.
				bNewTeethShape = false;												
			}			
		}
		else {			
			RxLogWriter.LOG.debug(	"teeth shape already active, no change");					
		}
				
	
		th.setTeethShapeStyle(m_TeethShapeStyle);		
		// For library shapes (118) createTeethFromLibrary has already set the library style; it
		// must not be overwritten with 118.
		if (shapeType != 118)
			th.setTeethShapeLibraryStyle(m_TeethShapeStyle);
				
		TeethHolderController controller = new TeethHolderController(imageControl, th);		
		th.setContoller(controller);

		m_Control = th;
		m_Controller = controller;
		
		m_TeethHolderController = controller;
		th.setImageSize(li.getWidth(), li.getHeight());
		m_Controller.setViewScale(imageControl.getZoomFactor());

		if (m_TeethContolPaintListener != null)
			m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);

			
		m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
		// Z-order 40 matches the registration below; the smile area uses 30.
		m_TeethContolPaintListener.zorder = 40;
		m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);	
	
		m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);
		
		// The undo command gets the copy taken before the shape was replaced.
		if(bNewTeethShape) {
			if (m_TeethControl != null) {
				createUndoCommandCreateTeeth((TeethHolder) m_TeethControl, thOriginal);
			}			
		}
	}

	
	
	/**
	 * Fills the holder from the library selection: a default type if one is selected, otherwise
	 * the selected library item's teeth.
	 */
	private void createTeethFromLibrary(TeethHolder th) {
		
		RxLogWriter.LOG.debug("createTeethFromLibrary() for th: " + th.getUUID() + " teethUUID: " + th.getTeethUUID());
		
		TeethLibraryUI lib =  TeethLibraryUI.getInstance();		
		
		int selType = lib.getSelectedTeethType();
		
		if(selType != -1) {
			RxLogWriter.LOG.debug("createTeethFromLibrary() - creating defaultset type: " + selType);					
			th.createDefaultList(selType);
			th.setTeethShapeLibraryStyle(th.teethShapeIdFromLibrary(selType));
		}
		else {
			RxLogWriter.LOG.debug("createTeethFromLibrary() - setting teethPoints");					
			TeethHolder sel = lib.getSelectedItem();
			if(sel == null || sel.getTeeth().isEmpty()) {					
				RxLogWriter.LOG.debug("createTeethFromLibrary() - no teeth found in library");										
			}								
			th.setTeethPoints(sel);
			// selType is always -1 in this branch, so the stored library style is 999.
			th.setTeethShapeLibraryStyle(selType + 1000);
		}
		RxLogWriter.LOG.debug("createTeethFromLibrary() done: " + th.getUUID());					
	}	


	
	
	/**
	 * Converts the holder from face coordinates into intra-image coordinates. The modified flag is
	 * restored at the end, so the conversion is not taken as a user edit.
	 */
	private void adjustTeethHolderToIntraImage(TeethHolder th, TeethHolderController controller){
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();

		RxLogWriter.LOG.debug("adjustTeethHolderToIntraImage()");
		
		boolean modified = th.isModified();

		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();

		if(faceImage == null || intraImage == null)
			return;
		
		BufferedImage m_Image = intraImage.getOriginalImage();
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale(); 
		double m_Angle = intraImage.getIntraImageAngle(); 
		
		
		Point2D loc1 = th.getLocation();
	
		double cosa = Math.cos(m_Angle);
		double sina = Math.sin(m_Angle);			
		
		
		// Inverse of the intra-image placement: remove the offset, undo the scale, rotate, then
		// move to the image centre. Example: location (300,200), offset (100,100), scale 2, angle
		// 0, image 400x300 gives (100,50) plus (200,150) = (300,200). Integer division halves odd
		// sizes downward, e.g. 401/2 = 200.
		double ox = (loc1.getX() - m_OffsetX) / m_Scale;
		double oy = (loc1.getY() - m_OffsetY) / m_Scale;
		double x = (ox * cosa - oy * sina) + (m_Image.getWidth() / 2);
		double y = (ox * sina + oy * cosa) + (m_Image.getHeight() / 2);
		
		Point2D loc3 = new Point2D.Double(x,y);

		
		// move to intra coordinates
		controller.scale(1 / m_Scale);
		th.rotate(m_Angle);		
		th.setLocation(loc3);
		controller.calcRotatePoint();	
		
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();
		double scale1 = faceImage.getScale();
		double scale2 =  intraImage.getIntraImageScale(); 
		
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1,
				intraWidth, intraHeight, scale2,
				intraImage.getRotationPointX(), intraImage.getRotationPointY()
				);

		RxLogWriter.LOG.debug(strDump);
		
		intraImage.debugIntraDumpInfo();
		
		double angle = -intraImage.getIntraImageAngle();

		RxLogWriter.LOG.debug("before adjustment: ");
		th.dumpControlPoints2();
		RxLogWriter.LOG.debug("unrotating to angle: " + Math.toDegrees(angle) + " rad: " + angle);
		

		// Multiplied by the intra scale here; adjustTeethHolderToFaceImage divides by the same
		// factor to undo it.
		th.setCaliber(th.getCaliber() * scale2);
		
		th.clearCache();
		th.setType(1);
		// In intra mode the holder has no smile area; the face conversion reattaches the shell's.
		th.setSmileArea(null);
		
		th.dumpControlPoints2();

		
		if (modified)
			th.setModified();
		else
			th.clearModified();
		
	}
	
	
	/**
	 * Exact inverse of adjustTeethHolderToIntraImage: subtract the image centre, apply the scale,
	 * rotate by -angle, add the offset. With the example above, (300,200) maps back to (300,200).
	 */
	private void adjustTeethHolderToFaceImage(TeethHolder th, TeethHolderController controller){
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();

		RxLogWriter.LOG.debug("adjustTeethHolderToFaceImage()");
		
		boolean modified = th.isModified();
		
		LayerImage faceImage = (LayerImage)shell.getFaceImage();
		LayerImage intraImage = (LayerImage)shell.getIntraImage();

		if(faceImage == null || intraImage == null)
			return;
		
		double m_OffsetX = intraImage.getIntraImageOffsetX();
		double m_OffsetY = intraImage.getIntraImageOffsetY();
		int faceWidth = faceImage.getWidth();
		int faceHeight = faceImage.getHeight();
		int intraWidth = intraImage.getWidth();
		int intraHeight = intraImage.getHeight();
		double scale1 = faceImage.getScale();
		double scale2 =  intraImage.getIntraImageScale(); 
		
		BufferedImage m_Image = intraImage.getOriginalImage();
		m_OffsetX = intraImage.getIntraImageOffsetX();
		m_OffsetY = intraImage.getIntraImageOffsetY();
		double m_Scale = intraImage.getIntraImageScale(); 
		double m_Angle = intraImage.getIntraImageAngle(); 
	
		Point2D loc1 = th.getLocation();
	
		double cosa = Math.cos(-m_Angle);
		double sina = Math.sin(-m_Angle);			
		
		
		double ox = (loc1.getX() - (m_Image.getWidth() / 2)) * m_Scale;
		double oy = (loc1.getY() - (m_Image.getHeight() / 2)) * m_Scale;
		double x = (ox * cosa - oy * sina) +  m_OffsetX;
		double y = (ox * sina + oy * cosa) + m_OffsetY;
		
		Point2D loc3 = new Point2D.Double(x,y);
		
		// move to global face coordinates
		
		controller.scale(m_Scale);
		th.rotate(-m_Angle);		
		th.setLocation(loc3);
		controller.calcRotatePoint();		
		
		
		String strDump = String.format("faceWidth: %d, faceHeight: %d, faceScale: %f,  intraWidth: %d, intraHeight: %d, intraScale: %f, intraRotationPoint(%.3f,%.3f)",
				faceWidth, faceHeight, scale1,
				intraWidth, intraHeight, scale2,
				intraImage.getRotationPointX(), intraImage.getRotationPointY()
				);

		RxLogWriter.LOG.debug(strDump);
		
		intraImage.debugIntraDumpInfo();
		
		th.clearCache();
		
		// adjust size - conversion to face image scale 
		th.setCaliber(th.getCaliber()/scale2);		
				
		// Type 0 is the face layer; the smile area is attached again only in this mode.
		th.setType(0);		
		th.setSmileArea(shell.getSmileArea());
		
		if (modified)
			th.setModified();
		else
			th.clearModified();
	}	

	
	/**
	 * After converting, a controller whose teeth button (101) is off is disabled and unregistered.
	 */
	private void adjustTeethHolderImageMode() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();
		
		if(null==shell) return;
		
		TeethHolder th = shell.getTeethHolder();
		LayerImage li = (LayerImage)shell.getSelectedImage();
		TeethHolderController controller = m_TeethHolderController;
		
		adjustTeethHolderImageMode(li, controller, th);
		
		if (!getButtonState(101)){			// disable unused controller - switch off from this layer
			onDisableController(controller, m_TeethContollerPaintListener);
			if(controller != null) {
				// unregister listener
				controller.unregister();
			}
		}
	}		

	/**
	 * Converts only when the holder's type differs from the layer's type (1 intra, 0 face).
	 * Without a controller, a temporary one is made for the conversion and detached afterwards.
	 */
	private void adjustTeethHolderImageMode(LayerImage li, TeethHolderController controller, TeethHolder th){ 
		
		ImageControl imageControl = getImageControl();
		
		if (th == null) 
			return;		

		boolean createTeethController = (controller == null) ? true : false;
		
		if (createTeethController) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);	
		}
		
		if(null == li || null == controller){			
			return;			
		}
		
		if (li.getType() == 1) {			
			if (th.getType() == 0) {
				adjustTeethHolderToIntraImage(th, controller);
			}
		} else {
			if (th.getType() == 1) {
				adjustTeethHolderToFaceImage(th, controller);
			}
		}

		// disable unused controller
		if (createTeethController) {
			// unregister listener
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}		
	}			
	
	
	/**
	 * Same conversion as above, but always toward the shell's face image, and it repaints
	 * afterwards.
	 */
	private void adjustTeethHolderImageModeToFaceImage() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		ImageControl imageControl = getImageControl();
		
		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();

		TeethHolderController controller = m_TeethHolderController;

		if (th == null || imageControl == null || imageControl.getImageView() == null) 
			return;		
		
		boolean modified = th.isModified();
		
		// disable unused controller
		boolean createTeethController = false;
		
		if (controller == null) {
			controller = new TeethHolderController(imageControl, th);
			controller.setViewScale(imageControl.getZoomFactor());
			th.setContoller(controller);	
			createTeethController = true;			
		}
		
		LayerImage li = (LayerImage)shell.getFaceImage();
		
		if(null == li || null == controller) {			
			return;			
		}
		
		if (li.getType() == 1) {			
			if (th.getType() == 0) {
				adjustTeethHolderToIntraImage(th, controller);
			}
		} else {
			if (th.getType() == 1) {
				adjustTeethHolderToFaceImage(th, controller);
			}
		}
		
		// Restored so the coordinate conversion alone does not mark the teeth as edited.
		if (modified)
			th.setModified();
		else
			th.clearModified();							

		// disable unused controller
		if (createTeethController) {
			// unregister listener
			controller.unregister();
			th.setSelected(false);
			th.setContoller(null);
			controller = null;
		}			
		
		getImageControl().repaint();		
	}			
	
	
	/**
	 * Attaches the current smile area, which may be null, to the holder. Button 107 is enabled
	 * only when a smile area exists, and 104 only when a holder exists.
	 */
	private void checkForMask() { 
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		Shell shell = (Shell)m_Project.getShell();
	
		SmileArea smile = shell.getSmileArea();

		TeethHolder th = shell.getTeethHolder();
				
		if(null != th){			
			th.setSmileArea(smile);	
		}
		
			
		
		showTeeth(true);
		
		setButtonState(107, (smile != null) ? true : false);
		setButtonState(104, (th  != null) ? true : false);				
	}	

	
	public void showTeeth(boolean on) {
		
		if(m_Project == null || m_Project.getShell() == null)
			return;
		
		if (m_TeethHolderController != null) {
			// reset edit mode
			m_TeethHolderController.setToothEditModeOff();
		}

		Shell shell = (Shell)m_Project.getShell();
		
		TeethHolder th = shell.getTeethHolder();
		
		// The listener is always rebuilt after clearing the cache, so the teeth are redrawn from
		// current data.
		if(on) {
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			
			if(th != null) {
				th.clearCache();
				m_TeethContolPaintListener = new ImagePaint(shell, getImageControl(), th);
				m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40);
				
				th.setShowOutlines(false);
				th.setOutlineStyle(1);
			}
		}
		else {
			if (m_TeethHolderController != null) {
				// reset edit mode
				m_TeethHolderController.setToothEditModeOff();
			}

			
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}
			// Hiding also removes the controller's paint listener, so no handles stay visible.
			if (m_TeethContollerPaintListener != null) {				
				m_ImageControlHandler.unregisterPaintListener(m_TeethContollerPaintListener);
				m_TeethContollerPaintListener = null;
			}
		}
		
		setButtonState(105, on);
		if (on == false) {
			setButtonState(101, false);
		}
		
		if (on)
			setButtonState(102, false);
		
		if(m_ObjectBrowserSilhuetteGroup != null) {
			m_ObjectBrowserSilhuetteGroup.setEyeButtonSelected(on);
		}
		getImageControl().repaint();
	}
	
	public void showSmile(boolean on) {
		
		if(m_Project == null || m_Project.getShell() == null)
			return;				
	
		if (on) {			
				
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}
			
			Shell shell = (Shell)m_Project.getShell();
			LayerImage li = (LayerImage)shell.getSelectedImage();
			// display only if face image is selected
			if ((li != null) && (li.getType() == 0)) {

				SmileArea sa = shell.getSmileArea();

				if (sa != null) {
					sa.clearCacheBufferes();
					sa.setVisible(true);
					m_SmileAreaPaintListener = new ImagePaint(shell, getImageControl(), sa);
					// Z-order 30, which differs from the teeth at 40.
					m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 30);
				}
			}
		}
		else {				
				
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);					
				m_SmileAreaPaintListener = null;
			}
		}		
		
	
		if(on) {
			setButtonState(101, false);		
		}
		setButtonState(107, on);
		getImageControl().repaint();
		
		if(null != m_ObjectBrowserSmileGroup) {
			m_ObjectBrowserSmileGroup.setEyeButtonSelected(on);
		}		
		
	}
	
	
}
