package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import renvitec.smiledesign.controllers.ControlWithPointsController;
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

/**
 * Coordinates the smile design controls (teeth holder, smile area, intra-oral image) on the image
 * control. For each control it keeps the control itself, its controller and its paint listeners.
 * m_Control and m_Controller refer to whichever control is active.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
    protected MainImageFrame m_ImageFrame;
    public Project m_Project;

 
    
    private IControl m_TeethControl;
    private IControl m_SmileAreaControl;
    private IControl m_IntraControl;
    private IControl m_Control;          // the active control
    private IController m_Controller;

    
    private ImageControlHandler m_ImageControlHandler = null;
    private IImageControlPaintListener m_ControllerPaintListener;
    private ImagePaint m_TeethContolPaintListener;
    private ImagePaint m_SmileAreaPaintListener;
    private IImageControlPaintListener m_TeethContollerPaintListener;
    private ControlWithPointsController m_SmileAreaController;
    private TeethHolderController m_TeethHolderController;
    /**
     * 0x71 is 113, the first shape case handled in onTeethHolderCreate.
     */
    private int m_TeethShapeStyle = 0x71;
    private String m_TeethShapeID = ResImg.L_STANDARD;
    public static boolean DEBUG = false; 


    SilhuetteObjectBrowserGroup m_ObjectBrowserSilhuetteGroup;
    SmileAreaObjectBrowserGroup m_ObjectBrowserSmileGroup;
    

    
    /************************************************************************************
     * Deletes the active control and resets the smile design buttons.
     */
    protected void onDelete(final int state) 
    {
        RxLogWriter.LOG.debug("Delete active control");
        if (m_Project == null || m_Project.getShell() == null)
            return;

        // The branches compare references. When m_Control is null and no smile area control is
        // set, this first branch also matches, because null equals null.
        if (m_Control == m_SmileAreaControl) 
        {
            deleteSmileArea();
            m_Control = null;
        }
        else if (m_Control == m_TeethControl) 
        {
            deleteTeeth();
            m_Control = null;
        }
        else if (m_Control == m_IntraControl) 
        {
            onShowIntraOral(0);
            m_Control = null;
        }
        
        // This runs after the control branches, so the same area or holder can be deleted twice in
        // one call when both the control and the controller point at it.
        if (m_Controller instanceof ControlWithPointsController)
        {
            deleteSmileArea();
            m_Controller = null;
        } else if (m_Controller instanceof TeethHolderController)
        {
            deleteTeeth();
            m_Controller = null;
        }

        ((Shell)m_Project.getShell()).setModified();
        setButtonState(108, false);
        resetSmileDesignButtonState();
        checkForMask(); 
        updateUI();      
    }

   
    
    
    /********************************************************************************
     * Smile design button state reset for all Smile design buttons.
     */    
    protected void resetSmileDesignButtonState()
    {
        m_ImageFrame.resetSmileDesignButtonState();
        // Passes state 1 to the intra-oral, teeth and smile area line handlers after the frame
        // buttons are reset.
        onShowIntraOral(1);
        onShowHideTeeth(1);
        onSmileAreaLine(1);
    }
    
   
    
    /**********************************************************************************
     *  Removes the smile area, its controller and its paint listener.
     */
    public void deleteSmileArea()
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        final Shell shell = (Shell)m_Project.getShell();        
        SmileArea sa = shell.getSmileArea();
        
        if (sa != null)
        {
            // The undo command is built before removeSmileArea so it can capture the area that
            // still exists. No command is created when there is no area.
            createUndoCommandDeleteSmileArea(sa);
        }
        
        shell.removeSmileArea();
        onDisableController(m_SmileAreaController, m_SmileAreaPaintListener);
        finishCurrentControl();
        if (m_SmileAreaPaintListener != null) 
        {
            m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
        }
        m_SmileAreaPaintListener = null;
        m_Control = null;
        m_SmileAreaControl = null;
        m_SmileAreaController = null;

        // The teeth holder keeps its own reference to the smile area, so it is cleared here to
        // stop pointing at the removed area.
        TeethHolder th = shell.getTeethHolder();
        if (th != null)
            th.setSmileArea(null);
        
        if (null != m_ObjectBrowserSmileGroup)
        {
            m_ObjectBrowserSmileGroup.deleteSmileArea();
        }

    }


    
    /**********************************************************************************
     * Removes the teeth holder, its controller and its paint listener.
     */
    public void deleteTeeth() 
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        final Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        createUndoCommandDeleteTeeth(th);

        shell.removeTeethHolder();
        // m_TeethContolPaintListener is still set at this point. onDisableController recognises it
        // and leaves it registered, so it is unregistered explicitly below before the field is
        // nulled.
        onDisableController(m_TeethHolderController, m_TeethContolPaintListener); 
        finishCurrentControl();
        if (m_TeethContolPaintListener != null) {
            m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
        }
        m_TeethContolPaintListener = null;
        m_Control = null;
        m_TeethControl = null;
        m_TeethHolderController = null;

        if (null != m_ObjectBrowserSilhuetteGroup)
        {
        }
    }

    
    /******************************************************************************
     * Registers the controller's mouse listeners and a paint listener drawing the controller.
     */
    protected IImageControlPaintListener onEnableController(final ImageControl imageControl, final IController controller, final int zorder)
    {
        // The controller must implement both MouseListener and MouseMotionListener, otherwise
        // these casts throw ClassCastException.
        m_ImageControlHandler.registerExternalMouseListener((MouseListener)controller);
        m_ImageControlHandler.registerExternalMouseListener((MouseMotionListener)controller);
        m_ImageControlHandler.setImageView(imageControl.getImageView());

        // Only one controller paint listener exists at a time. The previous one is unregistered
        // before a new one replaces it.
        if (m_ControllerPaintListener != null)
        {
            m_ImageControlHandler.unregisterPaintListener(m_ControllerPaintListener);
            m_ControllerPaintListener = null;
        }
        m_ControllerPaintListener = null;

        
        m_ControllerPaintListener = new IImageControlPaintListener()
        {
            @Override
            public void imageContolPaint(ImageControlPaintData g)
            {
                // The anonymous listener captures the controller passed in, so this guards against
                // enabling with a null controller.
                if (controller == null)
                return;
                
                g.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                controller.draw(g.g, g.rect, g.scale);
            }
            
            
            @Override
            public void imageContolScale(double scale)
            {  
                if (controller == null)
                    return;                
                controller.setViewScale(scale);
            }


        };
        m_ImageControlHandler.registerPaintListener(m_ControllerPaintListener, zorder);
        return m_ControllerPaintListener;
    }

    
    /**
     * Detaches a controller's mouse listeners and, unless it is the teeth paint listener, its
     * paint listener. Does nothing while no image control handler is set.
     */
    protected void onDisableController(final IController controller, final IImageControlPaintListener paintListener)
    {
        if (m_ImageControlHandler != null)
        {
            // Teeth paint listeners are skipped so that the callers that own them (deleteTeeth,
            // onTeethHolderCreate) unregister them themselves.
            if ( !((paintListener instanceof TeethHolder) || (paintListener == m_TeethContolPaintListener)))
            {
                m_ImageControlHandler.unregisterPaintListener(paintListener);
            }
            m_ImageControlHandler.unregisterExternalMouseListener((MouseListener)controller);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener)controller);
        }
    }

    
    /**************************************************************************************
     * Shows the teeth; with state 1 creates the teeth holder on a face image,
     * or updates the existing one.
     */
    protected void onTeethHolder(final int state, final int shapeType, final String uuid )
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        if (!isImageOpen())
        {
            return;
        }

        final Shell shell = (Shell)m_Project.getShell(); 
        boolean bScale = false;
        getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        
        if (li == null)
        {
            return;
        }

        showTeeth(true);        
        getImageControl().repaint();

        if (state == 1)
        {
            // A new holder is created only on a type 0 image, which the create log names a face
            // image. On other image types with no holder, nothing is created and
            // m_TeethHolderController stays null.
            if (shell.getTeethHolder() == null)   
            {
                // Stale references are cleared so onTeethHolderCreate builds a new control and
                // controller instead of reusing old ones.
                m_TeethControl = null;
                m_TeethHolderController = null;
                if (li.getType() == 0)
                {
                    onTeethHolderCreate(shapeType, uuid, false);
                }            
            }
            else
            {
                onTeethHolderUpdate(shapeType, uuid);            
            }
        } 
        else
        {
            TeethHolder th = shell.getTeethHolder(); 
            if (th != null)
            {
                RxLogWriter.LOG.debug("TeethHolder edit done: m_TeethShapeID: " + m_TeethShapeID + "  shapeType: " + shapeType + " current th.uuid: " + th.getUUID() + " modified? : " + th.isModified());
            }
        }

        checkForMask();
        setButtonState(104, true);
        setButtonState(101, state == 1);
        shell.setModified();
        updateObjectBrowser();
        // Edit mode is switched on only when a controller exists, which a non-face image without a
        // holder never gets.
        if(state == 1 && m_TeethHolderController != null)
            m_TeethHolderController.setToothEditModeOn();
        
    }

    
   
    /****************************************************************************
     * Prescales the teeth to the image calibration, or to the image width when
     * the image is not calibrated.
     */
    protected void prescaleTeeth(TeethHolder th)
    {
        // Requires a project with a shell and a selected LayerImage. None of these are
        // null-checked here.
        RxLogWriter.LOG.debug("prescaleTeeth()<");
        final Shell shell = (Shell)m_Project.getShell(); 
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();

        // A temporary controller is built only to prescale; it is detached again at the end.
        TeethHolderController controller = new TeethHolderController(imageControl, th);
        controller.setViewScale(imageControl.getZoomFactor());
        
        CImage cimage = li.getDecodedImage().getCImage();
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();
        if (!cimage.isCalibrated())
        {
            cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
            RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
        }
        else
        {
            imageCalibrated = true;
            RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
        }

        if (imageCalibrated)
        {
            RxLogWriter.LOG.debug("Prescale to calib:" + cimageCalib);
            controller.setCaliber(cimageCalib);
            controller.preScale();
        }
        else
        {
            // getImageWidth is an int, so the division by 3 truncates. For example, a width of
            // 1800 gives centerpart 600, imageScale 2.0 and a caliber of 1 / 20 = 0.05.
            double centerpart = imageControl.getImageView().getImageWidth() / 3;
            double imageScale = centerpart / (100 * 3);
            double calval = 1.0 / (10.0 * imageScale);
            
            RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
            controller.setCaliber(calval);
            controller.preScale();
        }
        
        th.setContoller(null); // remove controller; no longer needed
        
        RxLogWriter.LOG.debug("prescaleTeeth()>");
    }
    
    
    /*********************************************************************************
     * Tooth create, management, control, general creation.
     */
    protected void onTeethHolderCreate(int shapeType, String uuid, boolean bSetDefaultAngle)
    {
        if (m_Project == null || m_Project.getShell() == null)
            return;

        RxLogWriter.LOG.debug("\nonTeethCreate() >");
        final Shell shell = (Shell)m_Project.getShell(); 
        final ImageControl imageControl = getImageControl();
        LayerImage li = (LayerImage) shell.getSelectedImage();
        
        if (li == null)
            return;

        TeethHolder teethHolderBefore = null;

        if (m_TeethControl == null)
        {
            m_TeethControl = shell.getTeethHolder();
        }
        // A copy of the existing holder is taken before anything changes, so the undo command can
        // restore it. It stays null when no holder existed.
        if (m_TeethControl != null)
        {
            teethHolderBefore = ((TeethHolder)m_TeethControl).copy();
        }

        LayerImage faceImage = (LayerImage)shell.getFaceImage();
        // Requires the shell to have a face image. It is dereferenced here and again for
        // setImageSize.
        SmileDesignFacialAnalysisFeatureData featureData = faceImage.getSmileDesignFacialAnalysisFeatureData();
        TeethHolder th = shell.getTeethHolder();
        TeethHolderController thc = m_TeethHolderController;

        // A new holder is only built when the shell has none. Otherwise the existing holder is
        // re-selected, rescaled and re-registered in the shell below.
        if (shell.getTeethHolder() == null)
        {   
            th = new TeethHolder(null);
            
            RxLogWriter.LOG.debug("Create new TeetHolder()" + ((li.getType() == 0) ? " face image ":"io-image") + " uuid: " + th.getUUID().toString());
            th.setType(0);
            th.setViewScale(imageControl.getZoomFactor());

            m_TeethShapeStyle = shapeType;
            switch (shapeType)
            {
            case 113:
                th.createDefaultList(0);
                break;
                
            case 114:
                th.createDefaultList(3);
                break;
                
            case 115:
                th.createDefaultList(2);
                break;
                
            case 116:
                th.createDefaultList(1);
                break;
                
            case 117:
                th.createDefaultList(4);
                break;
                
            case 118:
            {
                th.createDefaultList(0);
                // Library teeth are prescaled on the default list before being filled from the
                // library.
                prescaleTeeth(th);
        
                // fill the teeth        
                createTeethFromLibrary(th);
                
                TeethLibraryUI lib = TeethLibraryUI.getInstance();
                lib.setSelectedItem(th.getTeethUUID().toString());
                
            }
                break;
                
                
            default:
                th.createDefaultList();
                th.createDefaultList(0);
                
                TeethLibraryUI defaultLib = TeethLibraryUI.getInstance();
                defaultLib.setSelectedItem(th.getTeethUUID().toString());    
                break;
            }
            
            th.setTeethShapeStyle(m_TeethShapeStyle);
            // Shape 118 takes its library style from createTeethFromLibrary, so it is not
            // overwritten here.
            if (shapeType != 118)
                th.setTeethShapeLibraryStyle(m_TeethShapeStyle);
            
            m_TeethShapeID = th.getTeethUUID().toString();
            thc = new TeethHolderController(imageControl, th);
            th.setContoller(thc);
            m_TeethHolderController = thc;
            m_TeethHolderController.setViewScale(imageControl.getZoomFactor());

            // initial position: facial analysis, smile area, intra image, else the center of the view
            if (isValidFacialAnalysisFeature(featureData))
            {
                th.setLocation(featureData.getTeethCenter());
            }
            else if (shell.getSmileArea() != null)
            {
                th.setLocation(shell.getSmileArea().getLocation());
            }
            else if (shell.getIntraImage() != null)
            {
                if (shell.getSelectedImage().getType() == 0)
                {
                    RxLogWriter.LOG.debug("Is a face image, using intra image location on face");
                    LayerImage intraImage = (LayerImage)shell.getIntraImage();
                    double scale2 = intraImage.getIntraImageScale();
                    double dx = intraImage.getIntraImageOffsetX();
                    double dy = intraImage.getIntraImageOffsetY();
                    double dx4 = dx;
                    // Places the holder at the intra image offset, moved down by a quarter of the
                    // scaled intra height. For example, offset (200, 300), scale 0.5 and height
                    // 800 give (200, 400).
                    double dy4 = dy + scale2 * intraImage.getHeight() / 4.0;
                    th.setLocation(new Point2D.Double(dx4, dy4));
                }
                else if (shell.getSelectedImage().getType() == 1)
                {
                    RxLogWriter.LOG.debug("Is IO image, using the center of intra image ");
                    LayerImage intraImage = (LayerImage)shell.getIntraImage();
                    double dx4 = intraImage.getWidth() / 2;
                    double dy4 = intraImage.getHeight() / 2;
                    th.setLocation(new Point2D.Double(dx4, dy4));
                    th.setType(1);
                }
            }
            else
            {
                RxLogWriter.LOG.debug("Using center of the view");
                int aw2 = imageControl.getImageView().getImageWidth();
                int ah2 = imageControl.getImageView().getImageHeight();
                RxLogWriter.LOG.debug("aw2 :" + aw2 + "," + ah2);
                Rectangle controlBounds = imageControl.getBounds();
                imageControl.getImageView().getScreenImageSize();
                Point offset = imageControl.getImageView().getOffset();
                double scale = imageControl.getZoomFactor();
                // Converts the view center from screen to image coordinates. The +0.5 before the
                // int cast rounds non-negative values. For example, width 800, offset.x -100 and
                // scale 2 give (400 + 100) / 2 = 250.
                int x2 = (int) ((controlBounds.getWidth() / 2.0 + -offset.x) / scale + 0.5);
                int y2 = (int) ((controlBounds.getHeight() / 2.0 + -offset.y) / scale + 0.5);
                RxLogWriter.LOG.debug(" setLocation: " + x2 + "," + y2);
                th.setLocation(new Point2D.Double(x2, y2));
            }
            
            shell.addControls(th);
            m_Control = th;
            setDefaultSliderValuesTeethHolder();
            setSliderValuesToTeethHolder(th);
            setSliderValuesToObjectBrowser();

            // The holder is sized to the face image, even when the selected image is an intra-oral
            // image.
            th.setImageSize(faceImage.getWidth(), faceImage.getHeight());

            m_Controller = thc;
            // Any earlier teeth paint listener is unregistered first, so the holder is painted
            // only once.
            if (m_TeethContolPaintListener != null)
            {
                m_ImageControlHandler.unregisterPaintListener(m_TeethContolPaintListener);
            }
            m_TeethContolPaintListener = null;
            m_TeethContolPaintListener = new ImagePaint(shell, imageControl, th);
            m_ImageControlHandler.registerPaintListener(m_TeethContolPaintListener, 40); 
            // The listener's zorder field is kept equal to the z-order it was registered with.
            m_TeethContolPaintListener.zorder = 40;

            thc.calcRotatePoint();
            // The controller is enabled at z-order 100, separate from the teeth image paint at 40.
            m_TeethContollerPaintListener = onEnableController(imageControl, m_Controller, 100);
            imageControl.repaint();
            thc.enableUndoManager();
        }
        
        // This covers an existing holder that has no controller yet, for example after
        // onTeethHolder cleared m_TeethHolderController.
        if (m_TeethHolderController == null)
        {
            thc = new TeethHolderController(imageControl, th);
            m_TeethHolderController = thc;
            m_TeethHolderController.setViewScale(imageControl.getZoomFactor());
            th.setContoller(thc);
        }
        
        if (thc == null)
        {
            thc = m_TeethHolderController;
        }
        th.setSelected(true);
        th.setVisible(true);

        // Calibration: prefer the facial analysis features, then the image calibration,
        // else scale from the image width.
        
        CImage cimage = li.getDecodedImage().getCImage();
        
        boolean imageCalibrated = false;
        double cimageCalib = cimage.getCalibScale();
        
        if (!cimage.isCalibrated())
        {
            cimageCalib = (float) li.getDecodedImage().getCImage().getDefaultPixelSize_mm();
            RxLogWriter.LOG.debug("image not calibrated, using default calibration: " + cimageCalib);
            
        }
        else
        {
            imageCalibrated = true;
            RxLogWriter.LOG.debug("got cimage calib: " + cimageCalib);
        }
       
        
        if (isValidFacialAnalysisFeature(featureData))
        {
            RxLogWriter.LOG.debug("Using m_FacialAnalysisFeature");
            double eyewidth, eyeScale, toothScale, oldLength, tw;
        
            eyewidth = featureData.getEyeWidth(); 
            oldLength = th.LeftPoint.distance(th.RightPoint);
            eyeScale = eyewidth * 0.5 / oldLength;
        
            // Tooth index 6 is the reference tooth. For example, a feature tooth width of 8.5
            // against a tooth width of 10 gives a scale of 0.85.
            tw = th.getTooth(6).getToothWidth();
            toothScale = featureData.getToothWidth() / tw;

            RxLogWriter.LOG.debug("EyeWidth: " + eyewidth + " oldTHLength: " + oldLength + " thc_scale: " + 
                    eyeScale + " thc_scale2: " + toothScale + " th.getTooth(6).Width: " + tw + 
                    " feat.ToothWidth: " + featureData.getToothWidth());
        
            th.preScaleToScale(toothScale);
            thc.calcRotatePoint();
        
        
            //--------------- teeth rotation:
        
            featureData.getTeethCenter();
            Point2D thl = featureData.getTeethHolderPosition();
            Point2D mpl = featureData.getEyeMiddlePointPosition(); // eye middle on the image
            double angle = featureData.getVerticalAngle();
        
            if (DEBUG)
            RxLogWriter.LOG.debug("\n DEG:  teethHolder.angleTotal :" + Math.toDegrees(th.getAngleTotal()) +
                                                            " image.m_RotationAngle: " + Math.toDegrees(((LayerImage)m_Project.getSelectedImage()).getRotationAngle()));

            thl.distance(mpl);

            // Rotates the holder position about the eye middle point by the vertical angle, which
            // is in radians. For example, an offset of (10, 0) rotated by 90 degrees becomes (0,
            // 10) before being translated back.
            double s = Math.sin(angle);
            double c = Math.cos(angle);
            
            // calculate the rotation:

            thl.setLocation( (thl.getX() - mpl.getX()), (thl.getY() - mpl.getY()));
            
            // rotate point
            double xnew = thl.getX() * c - thl.getY() * s;
            double ynew = thl.getX() * s + thl.getY() * c;

            // translate point back:
            double x2 = xnew + mpl.getX(); 
            double y2 = ynew + mpl.getY(); 
            
            // Set point to teeth:
            Point2D newpos = new Point2D.Double(x2, y2);
            th.setLocation(newpos);
            th.setAnnotations(false);
            // Placing the holder from the facial analysis does not count as a change.
            thc.clearModified();
            
        } else if ( imageCalibrated )
        {
            RxLogWriter.LOG.debug("Prescale to calib:" + cimageCalib);
            th.setCaliber((double)cimageCalib);
            th.preScale();
        }
        else
        {
            double centerpart = imageControl.getImageView().getImageWidth() / 3;
            double imageScale = centerpart / (100 * 3);
            double calval = 1.0 / (10.0 * imageScale);
            
            RxLogWriter.LOG.debug("Prescale to imageScale:" + imageScale + " setCaliber: " + calval);
            thc.setCaliber(calval);
            thc.preScale();
            
        }
            
        thc.updateScale();
        
        if (bSetDefaultAngle)
        {
            thc.setDefaultAngle();            
        }
        
        // The modified and user-modified flags are reset, so a freshly created holder is not
        // reported as edited by the user.
        th.clearModified();
        th.setUserModified(false);
        th.clearModified();

        RxLogWriter.LOG.debug("THC created with scale: "+ th.getScale());
        RxLogWriter.LOG.debug("THC after teeth create: thc.getScale(): " + thc.getScale() + "  th.getInitScale(): " + th.getInitScale() + " th.getScale: " + th.getScale() + "\n + " );
        
        String uuid1 = th.getUUID().toString();
        String uuid2 = "";
        
        if (shell.getTeethHolder() != null)
        {
            uuid2 = shell.getTeethHolder().getUUID().toString();
        }
        RxLogWriter.LOG.debug("uuid1: " + uuid1 + ", shell uuid2: " + uuid2 + ", m_TeethControl: " + ((m_TeethControl != null)?((TeethHolder)m_TeethControl).getUUID().toString():"null"));

        
        // The shell gets the final holder before the undo command is created, so the command pairs
        // the new holder with the snapshot taken before any change.
        m_TeethControl = th;
        
        shell.replaceTeethHolder(th);
        createUndoCommandCreateTeeth((TeethHolder)m_TeethControl, teethHolderBefore);
        RxLogWriter.LOG.debug("onTeethCreate() <\n");
        
        showTeeth(true);        
        getImageControl().repaint();
        
        updateObjectBrowser();
    }
    
}
