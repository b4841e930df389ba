package renvitec.smiledesign;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import belsatec.imodule.IRxApplication;
import belsatec.tools.IPermissionService;
import belsatec.ui.CloneBrushListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.IntraNavigatorState;

import renvitec.module.PrintModule;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.tools.ImgExporter;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.MainImageFrame;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener
{
    Frame m_MainFrame;
    protected CUser m_CUser;
    protected CPatient m_Patient;
    protected MainImageFrame m_ImageFrame;
    protected IRxApplication m_App;

    protected IImagingProxy m_ImagingProxy;
    private IBaseProxy m_BaseProxy;

    public Project m_Project;
    private IControl m_TeethControl;
    private IControl m_SmileAreaControl;
    private IControl m_IntraControl;
    private IControl m_Control;
    private IController m_Controller;
    private ImageControlHandler m_ImageControlHandler = null;
    private IImageControlPaintListener m_ControllerPaintListener;
    private ImagePaint m_TeethContolPaintListener;
    private ImagePaint m_SmileAreaPaintListener;
    private ImagePaint m_IntraContolPaintListener;
    private ControlWithPointsController m_SmileAreaController;
    private TeethHolderController m_TeethHolderController;

    private IImagingServices m_ImagingService;
    
    private IPermissionService m_PermissionService;

    private BufferedImage m_ExportImage;
    private BufferedImage m_AfterImage;
    private BufferedImage m_SmileAreaImage;
    private BufferedImage m_AnnotationsImage;
    private BufferedImage m_BeforeImage;    
    
    protected void onSimTempSliderChange(ChangeEvent e)
    {
        // Changes the simulated temperature from the slider and records an undo step.
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        JSlider slider = (JSlider) e.getSource();
        Shell shell = ((Shell)m_Project.getShell());
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            // The old value is read from the teeth holder before it is overwritten below; moving
            // this after setSimTemp would record the new value twice.
            createUndoCommandSliders(slider, slider.getValue(), th.getSimTemp());
            shell.setModified();
            th.setSimTemp(slider.getValue());
            getImageControl().getImagePanel().repaint();
        }
    }

    /**
     * Same as the slider change but records no undo step; nothing happens without a shell or teeth
     * holder.
     */
    protected void setSimTempValue(int value)
    {
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        Shell shell = (Shell)m_Project.getShell();
        TeethHolder th = shell.getTeethHolder();
        if (th != null) {
            shell.setModified();
            th.setSimTemp(value);
            getImageControl().getImagePanel().repaint();
        }
    }

    /**
     * Returns the first selected control of the shell, or null if none is selected. Needs a
     * project with a shell.
     */
    public IControl getActiveContol()
    {
        ArrayList<IControl> list = m_Project.getShell().getControls();
        for (IControl ctr: list) {
            if (ctr.isSelected()) {
                return ctr;
            }
        }
        return null;
    }

    /**
     * Each set of controls is released while the handler is still set, because releaseControls
     * only unregisters listeners from a non-null handler.
     */
    protected void releaseAllCurrentControls()
    {
        RxLogWriter.LOG.debug("releaseAllCurrentControls()");

        releaseControls(m_TeethHolderController, m_TeethControl, m_TeethContolPaintListener);
        releaseControls(m_SmileAreaController, m_SmileAreaControl, m_SmileAreaPaintListener);
        releaseControls(null, m_IntraControl, m_IntraContolPaintListener);
        releaseControls(m_Controller, m_Control, m_ControllerPaintListener);
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterAll();
            m_ImageControlHandler = null;
        }

        ImageControl imageControl = getImageControl();
        imageControl.cleanUp(false);

        m_TeethHolderController = null;
        m_TeethControl = null;
        m_TeethContolPaintListener = null;
        m_SmileAreaController = null;
        m_SmileAreaControl = null;
        m_SmileAreaPaintListener = null;
        m_IntraControl = null;
        m_IntraContolPaintListener = null;
        m_Controller = null;
        m_Control = null;
        m_ControllerPaintListener = null;
        
        m_ExportImage = null;
        m_AfterImage = null;
        m_SmileAreaImage = null;
        m_AnnotationsImage = null;
        m_BeforeImage = null;
    }

    /**
     * The controller is cast to both listener types, so any non-null controller passed here must
     * implement MouseListener and MouseMotionListener. A null controller is cast without error.
     */
    protected synchronized void releaseControls(IController controller, IControl control,
        IImageControlPaintListener paintListener)
    {
        if (m_ImageControlHandler != null) {
            m_ImageControlHandler.unregisterPaintListener(paintListener);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseListener) controller);
            m_ImageControlHandler.unregisterExternalMouseListener((MouseMotionListener) controller);
        }
        if (controller != null) {
            controller.unregister();
        }
    }

    /**
     * Ends the active controller. For the smile area, the control itself is kept. Its paint
     * listener is replaced with a fresh one, so it keeps painting after edit mode is off. Needs a
     * non-null image control handler.
     */
    protected void finishCurrentControl()
    {
        if (m_Controller != null && m_Controller == m_SmileAreaController && m_SmileAreaControl != null)
        {
            ((SmileArea) m_SmileAreaControl).setEditModeOn(false);
            if (m_SmileAreaPaintListener != null) {
                m_ImageControlHandler.unregisterPaintListener(m_SmileAreaPaintListener);
                m_SmileAreaPaintListener = null;
            }
            m_SmileAreaPaintListener = new ImagePaint((Shell) m_Project.getShell(), getImageControl(),
                (SmileArea) m_SmileAreaControl);
            m_ImageControlHandler.registerPaintListener(m_SmileAreaPaintListener, 20);
            onDisableController(m_Controller, m_ControllerPaintListener);
            if (m_Controller != null) {
                m_Controller.unregister();
            }
            m_Controller = null;
        } else {
            // Any other controller is dropped together with its control.
            onDisableController(m_Controller, m_ControllerPaintListener);
            if (m_Controller != null) {
                m_Controller.unregister();
            }
            m_Controller = null;
            m_Control = null;
        }
    }

    /**
     * Sends an "after" and a "before" image of the smile design to the print module; does nothing
     * without print permission, a shell or an open image.
     */
    protected void onPrint(int state)
    {
        /* check for permission to print report */
        if (!m_PermissionService.authorizedForPrinting()) {
            return;
        }

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        ImgPrintEditor setupDlg;

        IDentalRecordServices m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(
            IDentalRecordServices.class);
        XRayModule m_XRayModule = (XRayModule) m_ImagingService;
        IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
        LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            boolean bCropEnabled = current.imageCropEnabled();
            createSmileImagesForExport();

            // Each printed image gets its own ImageInfo copy, so the negative IDs set below do not
            // change the open image's info.
            CDecodedImage after = new CDecodedImage(new CImage(current.getCImage()));
            after.setDisplayImage(m_AfterImage);
            after.setProcessedImage(m_AfterImage);
            after.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            after.getCImage().getImageInfo().setImageID(-1);

            CDecodedImage before = new CDecodedImage(new CImage(current.getCImage()));
            before.getCImage().setImageInfo(new ImageInfo(current.getCImage().getImageInfo()));
            before.setDisplayImage(m_BeforeImage);
            before.setProcessedImage(m_BeforeImage);
            before.getCImage().getImageInfo().setImageID(-2);

            images = new LinkedList<CDecodedImage>();
            images.add(after);
            images.add(before);

            setupDlg = new ImgPrintEditor(
                getDialogParent(),
                m_ImageFrame.getMainPanel(),
                m_App.getClientWorkstation(),
                m_BaseProxy,
                m_ImagingProxy,
                m_DentalRecordServices,
                false,
                m_App,
                m_IntraNavigatorState,
                m_XRayModule.getImageContext(),
                m_ImageFrame,
                m_XRayModule,
                m_Patient,
                m_CUser,
                images,
                m_ImageFrame.getSTLSplitter(), true);

            // The print module is selected first. Handing it the editor is queued on the event
            // thread to run after the module switch.
            m_App.setSelectedModule("Print", true);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    ((PrintModule) m_App.getModuleTable().get("Print")).setPrintEditor(
                        setupDlg, "SmileDesign");
                }
            });

            // Restores the crop flag that createSmileImages may have switched off.
            current.setImageCropEnabled(bCropEnabled);
        }
    }

    public BufferedImage getAfterImage()
    {
        return m_AfterImage;
    }
    
    public void createSmileImagesForPresentation()
    {
        createSmileImages(false, false, false);
    }
    
    public void createSmileImagesForReport()
    {
        createSmileImages(true, false, true);
    }
    
    public void createSmileImagesForExport()
    {
        createSmileImages(true, false, false);
    }
    
    /**
     * Renders the before, after and optional export, annotated and smile-area images from the open
     * image. All five fields are cleared first, so they stay null when there is no shell or no
     * image view. Crop is switched off while rendering, and the before, after, export and
     * annotated images are cropped at the end; the smile-area image never is.
     */
    public synchronized void createSmileImages(boolean bExport, boolean bAnnotations, boolean bSmileArea)
    {
        m_BeforeImage = null;
        m_AfterImage = null;
        m_ExportImage = null;
        m_AnnotationsImage = null;
        m_SmileAreaImage = null;

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        BufferedImage dispCopy;
        ImageView v;
        ImageView imageView = getImageControl().getImageView();
        CDecodedImage current = null;
  
        if (imageView == null) {
            JOptionPane.showMessageDialog(m_MainFrame, "Smile Design image creation failed");
            return;
        }

        current = imageView.getViewImage();
        final boolean isCropEnabled = current.imageCropEnabled();
        final Rectangle cropRect = current.getImageCrop();
        current.setImageCropEnabled(false);

        // Keep the current display image and, if it is a separate object, a copy of the processed
        // image. The regeneration below replaces them, and both are put back afterwards.
        dispCopy = current.getDisplayImage(false);
        
        BufferedImage processedCopy = dispCopy;
        if (dispCopy != current.getProcessedImage()) {
            processedCopy = ImageTools.createCopy(current.getProcessedImage());
        }
        // Regenerating with crop off gives the full, uncropped base image used as the "before"
        // picture.
        current.regenerateImage(); 
        final BufferedImage beforeImage = current.getDisplayImage(false);

        v = new ImageView(current);
        v.setZoomFactor(imageView.getZoomFactor());
        m_BeforeImage = beforeImage;

        // Restores the image state saved above, so the open view does not stay altered.
        current.setProcessedImage(processedCopy);
        current.setDisplayImage(dispCopy);
        // The "after" image is drawn on a copy, so the smile design overlay never reaches the
        // restored processed image.
        m_AfterImage = ImageTools.createCopy(processedCopy);
        Graphics2D g2 = m_AfterImage.createGraphics();
        SetRenderingHints.setRenderingHints(g2);
              
        v.setScaledImage(ImageTools.createCopy(imageView.getScreenImage()));

        paintSmileDesign(g2, v, imageView, cropRect);
        
        g2.dispose();

        if (bExport) {
            m_ExportImage = ImageTools.createCopy(m_AfterImage);
            g2 = m_ExportImage.createGraphics();
            SetRenderingHints.setRenderingHints(g2);
            // Annotations are painted at zoom 1.0 because this image is at full image resolution,
            // not screen scale. They follow the frame's show flags.
            v.setZoomFactor(1.0);
            v.setIsPrinting(false);
            v.setShowAnnotationsMode(m_ImageFrame.isShowAnnotations());
            v.setShowMeasurementsMode(m_ImageFrame.isShowMesurements());
            v.paintAnnotations(g2, false);
            g2.dispose();
        }

        if (bAnnotations) {
            m_AnnotationsImage = ImageTools.createCopy(m_AfterImage);
            g2 = m_AnnotationsImage.createGraphics();
            SetRenderingHints.setRenderingHints(g2);
            v.setZoomFactor(1.0);
            v.setIsPrinting(false);
            // Unlike the export image, the annotated image always shows annotations and
            // measurements, whatever the frame settings.
            v.setShowAnnotationsMode(true);
            v.setShowMeasurementsMode(true);
            v.paintAnnotations(g2, false);
            g2.dispose();
        }

        if (bSmileArea) {
            m_SmileAreaImage = ImageTools.createCopy(m_AfterImage);
            TeethHolder th = m_Project.getShell().getTeethHolder();
            if (th != null) {
                Rectangle r = th.getBoundBox();
                // Grows the teeth box by half its size on every side, doubling it around the same
                // centre. Example: a 200x100 box at (300,400) becomes 400x200 at (200,350).
                int gapX = (int) (r.getWidth() / 2);
                int gapY = (int) (r.getHeight() / 2);
                r.x -= gapX; r.y -= gapY; r.width += gapX * 2; r.height += gapY * 2;
                // Clamped to start at 1 and end one pixel inside the image. Width and height are
                // shrunk when the grown box runs past the right or bottom edge.
                if (r.x < 1) r.x = 1;
                if (r.y < 1) r.y = 1;
                if (r.y + r.height > m_SmileAreaImage.getHeight()) {
                    r.height = m_SmileAreaImage.getHeight() - r.y - 1;
                }
                if (r.x + r.width > m_SmileAreaImage.getWidth()) {
                    r.width = m_SmileAreaImage.getWidth() - r.x - 1;
                }
                
                RxLogWriter.LOG.debug("getSmileImage: crop: pos:("+r.x+","+r.y+"), size:("+r.width+","+r.height+") ");
                m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, r.x, r.y, r.x + r.width, r.y + r.height, true);
            } else {
                SmileArea sa = m_Project.getShell().getSmileArea();
                if (sa != null) {
                    // Without a teeth holder, the smile area's bounds are grown and clamped in the
                    // same way, in double precision, then truncated to ints for the crop.
                    Rectangle2D r = sa.getBounds2D();
                    int gapX = (int) (r.getWidth() / 2);
                    int gapY = (int) (r.getHeight() / 2);
                    double x1 = r.getX() - gapX;
                    double y1 = r.getY() - gapY;
                    double w = r.getWidth() + gapX * 2;
                    double h = r.getHeight() + gapY * 2;

                    x1 = x1 < 1.0 ? 1.0 : x1;
                    y1 = y1 < 1.0 ? 1 : y1;
                    if (x1 + w > m_SmileAreaImage.getWidth()) {
                        w = m_SmileAreaImage.getWidth() - x1 - 1.0;
                    }
                    if (y1 + h > m_SmileAreaImage.getHeight()) {
                        h = m_SmileAreaImage.getHeight() - y1 - 1.0;
                    }
                    
                    RxLogWriter.LOG.debug("getSmileImage: crop: pos:("+x1+","+y1+"), size:("+w+","+h+") ");
                    m_SmileAreaImage = ImageTools.cropImage(m_SmileAreaImage, (int)x1, (int)y1, (int)x1+(int)w, (int) y1+(int)h, true);
                }
            }
        }

        // Only the images created in this call are cropped back. The crop flag is restored only
        // when it was on at entry.
        if (isCropEnabled) {
            current.setImageCropEnabled(true);
            m_BeforeImage = current.getImageCroppedImage(m_BeforeImage, false);
            m_AfterImage = current.getImageCroppedImage(m_AfterImage, false);
            if (bExport) { m_ExportImage = current.getImageCroppedImage(m_ExportImage, false); }
            if (bAnnotations) { m_AnnotationsImage = current.getImageCroppedImage(m_AnnotationsImage, false); }
        }
    }

    private void paintSmileDesign(Graphics2D g2,
                                  ImageView v,
                                  ImageView imageView,
                                  final Rectangle cropRect)
    {
        // Both controls are copied before being bound to the off-screen view, so the live controls
        // keep their image, cache and visibility.
        SmileArea smilearea = m_Project.getShell().getSmileArea();
        if (smilearea != null && smilearea.isVisible()) {
            smilearea = smilearea.copy();
            smilearea.setImage(v);
            smilearea.clearCacheBufferes();
            smilearea.setVisible(true);
            smilearea.updatePoints();
            smilearea.draw(g2, null, imageView.getZoomFactor());
        }

        TeethHolder th = m_Project.getShell().getTeethHolder();
        if (th != null && th.isVisible()) {
            th = th.copy();
            th.updatePoints();
            th.calcBoxPoints();
            th.m_forcemac = false;
            th.clearCache();
            // The teeth holder is drawn after the smile area and linked to the same smile area
            // object drawn above.
            th.setSmileArea(smilearea);
            th.m_forcemac = false;
            th.setAnnotations(false);
            th.setModified();
            // Teeth are scaled by the image scale, while the smile area above is scaled by the
            // view's zoom factor.
            th.draw(g2, null, imageView.getImageScale());
        }
    }

    // ids of the smile design toolbar buttons
    static final int[] SMILEDESIGN_BUTTONS = new int[]
    {
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
            115, 116, 117, 118, 202
    };

    protected void disableSmileDesignButtons()
    {
    }

    /**
     * Buttons missing from the frame are skipped.
     */
    protected void enableSmileDesignButtons()
    {
        for (int id: SMILEDESIGN_BUTTONS) {
            AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
            if (btn != null) {
                btn.setEnabled(true);
            }
        }
    }

    /**
     * Does nothing when the frame or the button is missing.
     */
    protected void setButtonState(int id, boolean state)
    {
        if (m_ImageFrame != null) {
            AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
            if (btn != null) {
                btn.setSelected(state);
            }
        }
    }

    /**
     * Returns false for an id without a button; the frame must not be null here.
     */
    protected boolean getButtonState(int id)
    {
        AbstractButton btn = m_ImageFrame.getSmileDesignButton(id);
        if (btn != null) {
            return btn.isSelected();
        }
        return false;
    }

    /**
     * Exports one image with the smile design and, per the frame's show flags, annotations burned
     * in. Does nothing without export permission, a shell or a loaded image.
     */
    protected void onExportImage()
    {
        /* check for permission to export image */
        if (!m_PermissionService.authorizedForExport()) {
            return;
        }

        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        LinkedList<CDecodedImage> images = null;

        ImageControl ctrl = getImageControl();
        if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null) {
            RxLogWriter.LOG.debug("no images loaded");
            return;
        }

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            boolean bCropEnabled = current.imageCropEnabled();

            createSmileImagesForExport();
            // The exported image shares the open image's CImage but carries the rendered export
            // pixels.
            CDecodedImage temp = new CDecodedImage(current.getCImage());
            temp.setDisplayImage(m_ExportImage);
            temp.setProcessedImage(m_ExportImage);

            images = new LinkedList<CDecodedImage>();
            images.add(temp);

            ImgExporter.exportImages(
                m_ImageFrame.getMainPanel(),
                m_CUser,
                m_Patient,
                m_App,
                false,
                null,
                images,
                null,
                true, false, false);

            current.setImageCropEnabled(bCropEnabled);
        }
    }

    /**
     * Exports by running the image control's paint listeners onto an RGB copy of the uncropped
     * display image at scale 1.0.
     */
    protected void onExportImageOld()
    {
        if (m_Project == null || (m_Project.getShell()) == null) {
            return;
        }

        if (!isImageOpen()) {
            return;
        }

        LinkedList<CDecodedImage> images = null;

        ImageControl ctrl = getImageControl();
        if (ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null) {
            RxLogWriter.LOG.debug("no images loaded");
            return;
        }

        ImageView imageView = getImageControl().getImageView();
        if (imageView != null && imageView.getViewImage() != null) {
            boolean showAnnotations = m_ImageFrame.isShowAnnotations();
            boolean showMeasurements = m_ImageFrame.isShowMesurements();
            RxLogWriter.LOG.debug("onExportImage(): showAnnotations:" + showAnnotations + " showMeasurements:" +
                                  showMeasurements);

            CDecodedImage current = getImageControl().getImageView().getViewImage();
            // Crop is kept on only when it was enabled and a crop rectangle exists.
            boolean CROPPED = current.imageCropEnabled() && current.getImageCrop() != null;

            current.setImageCropEnabled(false);
            current.regenerateImage();
            CDecodedImage temp = new CDecodedImage(current.getCImage());

            BufferedImage disp = current.getDisplayImage(false);

            Rectangle bounds = new Rectangle(0, 0, disp.getWidth(), disp.getHeight());
            BufferedImage burned = new BufferedImage(disp.getWidth(), disp.getHeight(), BufferedImage.TYPE_INT_RGB);

            Graphics2D g2 = burned.createGraphics();

            g2.drawImage(disp, 0, 0, null);

            g2.setClip(0, 0, disp.getWidth(), disp.getHeight());

            IImageControlPaintListener.ImageControlPaintData paintData =
                new IImageControlPaintListener.ImageControlPaintData(g2, bounds, 1.0);
            m_ImageControlHandler.imageContolPaint(paintData);
            g2.dispose();

            current.setImageCropEnabled(CROPPED);
            temp.setImageCropEnabled(CROPPED);
            temp.setImageCrop(current.getImageCrop(), 0);
            temp.setImage(burned);
            temp.setDisplayImage(burned);
            temp.setProcessedImage(burned);

            images = new LinkedList<CDecodedImage>();
            images.add(temp);

            ImgExporter.exportImages(
                m_ImageFrame.getMainPanel(),
                m_CUser,
                m_Patient,
                m_App,
                false,
                null,
                images,
                null,
                true, showAnnotations, showMeasurements);

            // Replays the image's annotations after export.
            CloneBrushListener.replayAnnotations(current);
        }
    }

}
