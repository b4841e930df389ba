package renvitec.ui;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.STLSplitter;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.CommandLine;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.LaunchTarget;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

@SuppressWarnings("serial")
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

    public AbstractButton m_ButtonPanMode;
    private AbstractButton m_AdjustROIsButton;
    private STLSplitter m_STLSplitter;
    public boolean SMILEDESIGN = false;
    public SmileDesignUI m_SmileDesignUI;
    public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

    /**
     * Returns the earliest image date among the viewed images, formatted, or an empty string when
     * none are viewed.
     */
    private String getMinImageDate() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            CDecodedImage firstImage = openImages.getFirst();
            int minDate = firstImage.getCImage().getImageInfo().getImageDate();

            for (CDecodedImage cdimage : openImages) {
                int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
                if(imageDate<minDate) minDate = imageDate;
            }

            openImages.clear();
            openImages = null;

            return RxTimeTools.formatDate(minDate);
        }

        return "";
    }

    /**
     * Returns the latest image date among the viewed images, formatted, or an empty string when
     * none are viewed.
     */
    private String getMaxImageDate() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            CDecodedImage firstImage = openImages.getFirst();
            int maxDate = firstImage.getCImage().getImageInfo().getImageDate();

            for (CDecodedImage cdimage : openImages) {
                int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
                if(imageDate>maxDate) maxDate = imageDate;
            }

            openImages.clear();
            openImages = null;

            return RxTimeTools.formatDate(maxDate);
        }

        return "";
    }

    /**
     * Returns the num different images open
     * @return num different images open
     */
    private int getNumDifferentImages() {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            // A single viewed image counts as one, whatever its id.
            if(openImages.size()==1)
                return 1;

            // imageIds starts filled with 0 and is only filled up to nextIndex. An id of 0
            // therefore matches an empty slot and is not added. Only positive ids are counted
            // below.
            int[] imageIds = new int[openImages.size()];
            boolean included;
            int id,nextIndex=0;

            for (CDecodedImage cdimage : openImages) {
                id = cdimage.getImageID();
                included = false;

                for(int n=0;n<imageIds.length;n++) {
                    if(id==imageIds[n]) {
                        included = true;
                        break;
                    }
                }

                if(!included) imageIds[nextIndex++] = id;
            }

            int num = 0;
            for(int n=0;n<imageIds.length;n++)
                if(imageIds[n]>0) num++;

            return num;
        }

        return 0;
    }

    public void launchApplication(LaunchTarget launchTarget, Component source, CPatient cpatient) {
        LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
        this.getViewedImages(openImages);

        if(openImages!=null && !openImages.isEmpty()) {
            // Launching works on exactly one viewed image. Several images only raise a warning,
            // and nothing is exported.
            if(openImages.size()>1)
            {
                JOptionPane.showMessageDialog(
                        source,
                        ResImg.E_LAUNCH_ONLY_SINGLE,
                        ResImg.L_LAUNCH_APP,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            CDecodedImage cdimage = openImages.getFirst();

            int                      numImages         = 1;
            int                      nimg              = 1;
            boolean                  askForOverwrite   = false;
            boolean                  writeInfoFile     = false;
            boolean                  burnFooter        = false;
            boolean                  bSendEmail        = false;
            String                   fileName;
            CPerson                  operator          = null;
            CImage                   cimage            = cdimage.getCImage();
            LinkedList<CImplant>     implants          = cimage.getImplants();

            ImageView paintView = new ImageView(cdimage);
            paintView.setShowAnnotationsMode(true);
            paintView.setShowMeasurementsMode(true);

            // Deleted implants are skipped. Implants with an STL source also get voxel bytes read
            // from geometries/implants/ before being painted on the exported image.
            if(implants.size()>0) {
                Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
                ImplantShape2D  implant;
                double pixelSize = cimage.getCalibScale();
                String stlSource;

                if(implants != null) {
                    for(CImplant imp : implants) {
                        if(!imp.isDeleted()) {
                            implant = new ImplantShape2D(imp, pixelSize);
                            stlSource = imp.getImplant().getSourceFile();
                            if(stlSource!=null)
                                implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
                            implantShapes.add(implant);
                        }
                    }
                }
                paintView.updateImplants(implantShapes);
            }

            // The image is exported to the temp directory, named by its image id, with annotations
            // and measurements shown. A null file name ends the launch without a message.
            fileName = ImgExporter.exportImage(
                        source,
                        FileTools.getTempDir(),
                        Integer.toString(cimage.getImageID()),
                        cdimage,
                        numImages,
                        nimg,
                        0,
                        askForOverwrite,
                        cdimage.getImageInfo().getImageFormat(),
                        m_ImagingProxy,
                        false,
                        false,
                        false,
                        cpatient,
                        operator,
                        paintView,
                        false);
            openImages.clear();
            openImages = null;
            if(fileName==null) return;

            final String launchCommand = launchTarget.getPath();
            final List<String> launchCommands = CommandLine.formatLaunchCommand(launchCommand);

            // A name containing a space is wrapped in double quotes unless it already starts with
            // one. A space at index 0 does not trigger quoting.
            if((fileName.indexOf(' ')>0)&&(fileName.charAt(0)!='"')) fileName = '"' + fileName + '"';

            LinkedList<String> args = CommandLine.formatCommandLineAsList(launchTarget.getCommandLine(),m_CPatient,fileName,null);
            
            try {
                // The launch command parts go before the formatted arguments. Any failure to start
                // the process is logged and shown to the user instead of being thrown.
                args.addAll(0, launchCommands);
                ProcessBuilder pb = new ProcessBuilder(args);
                pb.start();
            }
            catch(Throwable e) {
                String msg = "Failed to launch " + launchTarget.getName() + "\n" + launchTarget.getPath() + "\n" + "Command Line: " + args + "\n" + e;
                RxLogWriter.LOG.info(msg,false);
                JOptionPane.showMessageDialog(
                        source,
                        msg,
                        ResImg.L_LAUNCH_APP,
                        JOptionPane.WARNING_MESSAGE);
            }
        }//if(opencdimages...)
        else {
            JOptionPane.showMessageDialog(
                    source,
                    ResImg.E_LAUNCH_OPEN_IMAGES,
                    ResImg.L_LAUNCH_APP,
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Default composition: no header or footer, unscaled width, no pixel-size limit, no background
     * fill, and each view's own annotation modes.
     */
    public BufferedImage getFrameAsSingleImage() {
        return getFrameAsSingleImage(
                -1,
                false,
                null,
                1.0,
                -1.0,
                0,
                0,
                false,
                false,
                null);
    }

    /**
     * Paints all viewed images of the frame into one image, keeping their layout
     * @param showAnnotations null to use each view's annotation mode, otherwise forces it on or off
     * @return the composed image
     */
    public BufferedImage getFrameAsSingleImage(
            int             annotationTextHeight,
            boolean         addCommentAnnotations,
            Color           backgroundColor,
            double          widthScale,
            double          maxPixelSize,
            int             numHeaderPixels,
            int             numFooterPixels,
            boolean         forceRGB,
            boolean         usePrintCrop,
            Boolean         showAnnotations)
    {
        Dimension ipSize = m_ImagePanel.getSize();
        // getLocationOnScreen requires the image panel to be showing, otherwise AWT throws.
        // Control positions are taken relative to this point.
        Point ipLoc = m_ImagePanel.getLocationOnScreen();
        Rectangle[] rects = new Rectangle[m_ImageControls.size()];
        BufferedImage[] images = new BufferedImage[m_ImageControls.size()];
        Rectangle rect;
        BufferedImage image,viewImage;
        CDecodedImage cdimage = null;
        int w,h;
        double scaleX,scaleY,scale;
        double minScale = 1.0;
        int nRect = 0;
        double imageWidth,imageHeight;
        boolean rgb = false;

        if(forceRGB) rgb = true;

        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();

            if((view!=null) && (cdimage = view.getViewImage())!=null) {
                Point pt = new Point(ctrl.getLocationOnScreen());
                pt.x -= ipLoc.x;
                pt.y -= ipLoc.y;
                // Only x and width are scaled by widthScale; y and height keep panel proportions.
                pt.x = (int)(pt.x*widthScale);

                Dimension dim = new Dimension(ctrl.getSize());
                dim.width = (int)(dim.width*widthScale);

                // A 2 px inset on every side keeps the control's border out of the captured area.
                pt.x += 2;
                pt.y += 2;

                dim.width -= 4;
                dim.height -= 4;

                rects[nRect++] = new Rectangle(pt.x,pt.y,dim.width,dim.height);

                boolean readOnly = false;
                if (usePrintCrop)
                        image = cdimage.getCropImage(readOnly);
                else
                {
                        image = cdimage.getDisplayImage(readOnly);
                        if ( cdimage.imageCropEnabled() )
                                image = cdimage.getImageCroppedImage(image,readOnly);
                }
                imageWidth  = image.getWidth();
                imageHeight = image.getHeight();
                scale       = -1.0;

                // A positive maxPixelSize shrinks images whose pixels are finer than that size.
                // Example: 0.05 mm pixels with a 0.1 mm limit give a scale of 0.5, so a 2000 px
                // wide image counts as 1000 px. Scales of 0.001 or less are ignored.
                if(maxPixelSize>0.0) {
                    double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
                    if((pixelSize_mm>0.0)&&(pixelSize_mm<maxPixelSize)) {
                        scale = pixelSize_mm/maxPixelSize;
                        if(scale>0.001) {
                            imageWidth  = (int)(imageWidth*scale);
                            imageHeight = (int)(imageHeight*scale);
                        }
                    }
                }

                scaleX = (double)dim.width/(double)imageWidth;
                scaleY = (double)dim.height/(double)imageHeight;
                scale = Math.min(scaleX,scaleY);
                // Only the smallest positive fit scale is kept, capped at 1.0. Images that already
                // fit never cause enlargement.
                if(scale>0.0 && scale < minScale) minScale = scale;

                if(view.isRGBImage()) rgb = true;
            }
        }

        // Every control rectangle is enlarged by the inverse of the smallest fit scale, so the
        // most downscaled image is painted at full resolution. Example: a 400 px wide control
        // showing a 1600 px wide image gives minScale 0.25, so magn is 4 and that rectangle
        // becomes 1600 px wide. minScale never exceeds 1.0, so magn is never below 1.
        double magn = 1.0/minScale;
        // These start values form an empty bounding box. If no control shows an image, xmin stays
        // 4095 and xmax stays 0.
        int xmin = 4095;
        int ymin = 4095;
        int xmax = 0;
        int ymax = 0;
        int alignX;
        int alignY;
        nRect = 0;

        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if( (view!=null) && ((cdimage = view.getViewImage())!=null) )
            {
                // rects and images are indexed in control order, so all three loops must skip
                // exactly the same controls (null view or null view image), or the indexes stop
                // lining up.
                rect = rects[nRect];
                rect.x = (int)(magn*rect.x);
                rect.y = (int)(magn*rect.y);
                rect.width = (int)(magn*rect.width);
                rect.height = (int)(magn*rect.height);

                alignX = view.getAlignmentX();
                alignY = view.getAlignmentY();

                ImageView paintView = new ImageView(cdimage);
                if(showAnnotations==null) {
                    paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
                    paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
                }
                else {
                    paintView.setShowAnnotationsMode(showAnnotations);
                    paintView.setShowMeasurementsMode(showAnnotations);
                }
                paintView.updateImplants(view.getImplants());
                // The font size is taken from each image.
                annotationTextHeight = ImagePaintTools.getScaledFontSize(cdimage);
                viewImage = ImagePaintTools.getPaintedImage(
                        cdimage,
                        paintView,
                        maxPixelSize,
                        annotationTextHeight,
                        addCommentAnnotations,
                        usePrintCrop,
                        false,
                        false);

                images[nRect] = viewImage;
                nRect++;

                int deltaX = 0;
                int deltaY = 0;
                w = viewImage.getWidth();
                h = viewImage.getHeight();

                // Alignment only applies when the rectangle is larger than the painted image. 1 is
                // left or top, 2 is right or bottom, and any other value centres the image.
                if(rect.width>w) {
                    if(alignX==1) // left
                        deltaX = 0;
                    else if(alignX==2) // right
                        deltaX = rect.width - w;
                    else // center
                        deltaX = (rect.width-w)/2;
                }
                if(rect.height>h) {
                    if(alignY==1) // top
                        deltaY = 0;
                    else if(alignY==2) // bottom
                        deltaY = rect.height - h;
                    else // center
                        deltaY = (rect.height-h)/2;
                }

                rect.x += deltaX;
                rect.y += deltaY;

                if(rect.x<xmin) xmin = rect.x;
                if(rect.y<ymin) ymin = rect.y;

                int xright = rect.x + viewImage.getWidth();
                if(xright>xmax) xmax = xright;
                int ybottom = rect.y + viewImage.getHeight();
                if(ybottom>ymax) ymax = ybottom;
            }
        }

        int width,height,deltaWidth,deltaHeight;
        width = (int)(ipSize.width*widthScale*magn);
        height = (int)(ipSize.height*magn);
        // Subtracting deltaWidth and deltaHeight leaves width equal to xmax-xmin and height equal
        // to ymax-ymin. The panel size cancels out and the result is the bounding box of the
        // painted images. Example: xmin 10 and xmax 1210 give a width of 1200 before the 4 px
        // border.
        deltaWidth = width-(xmax-xmin);
        deltaHeight = height-(ymax-ymin);
        width -= deltaWidth;
        height -= deltaHeight;
        width += 4;
        height += numHeaderPixels+numFooterPixels+4;
        // The height is rounded up to an even number of pixels, after the header, footer and
        // border are added.
        if(height%2!=0) height += 1;

        int type = BufferedImage.TYPE_BYTE_GRAY;
        // The result is grayscale unless forceRGB is set or at least one view shows an RGB image.
        if(rgb) type = BufferedImage.TYPE_INT_RGB;
        image = new BufferedImage(
                        width,
                        height,
                        type);

        Graphics2D g = image.createGraphics();
        // Without a background colour the new image keeps its initial zero pixels, which are
        // black.
        if(backgroundColor!=null) {
            g.setBackground(backgroundColor);
            g.fillRect(0,0,width,height);
        }

        nRect = 0;
        for(ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if((view!=null) && (view.getViewImage()!=null)) {
                rect = rects[nRect];
                // Shifting by xmin and ymin moves the top-left painted image to the origin. The
                // header rows are then left above all images.
                rect.x -= xmin;
                rect.y -= ymin;

                rect.y += numHeaderPixels;

                viewImage = images[nRect];
                nRect++;

                RxLogWriter.LOG.debug("MainImageFrame:getFrameAsSingleImage:painting:"+ctrl.getImageView().getCImage().getImageID()+":"+rect.x+":"+rect.y);
                g.drawImage(viewImage,rect.x,rect.y,null);
            }
        }//for(ImageControl...)

        g.dispose();

        return image;
    }

    private void addToGUI() {
        createViewButtons();

        if(!SMILEDESIGN)
            createAnnotationButtons();
        else
            createAnnotationButtonsSmileDesign();

        // This dispatcher is global to the keyboard focus manager and is added again on every
        // call.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent ke) {
                if(ke.getKeyCode()==KeyEvent.VK_DELETE && ke.getID()==KeyEvent.KEY_PRESSED) {
                    // Delete is consumed only when no modal dialog is open and this frame's main
                    // panel is on screen. Otherwise the key passes through.
                    if ( ! UITools.isModalDialogShowing() &&  MainImageFrame.this.m_MainPanel.isShowing() )
                    {
                        onDeleteSelected(null);
                        return true;
                    }
                }//if(ke.getKeyCode()...)
                else if(ke.isAltDown() && ke.getKeyCode()==KeyEvent.VK_P && MainImageFrame.this.m_App != null) {

                    IRxModule mod = MainImageFrame.this.m_App.getCurrentModule();
                    if( mod != null ) {
                        // Alt+P is handled only while the current module is an XRayModule. In any
                        // other case the event passes on unconsumed.
                        if( ! (mod instanceof XRayModule) ) return false;
                    }
                    else
                        return false;

                    try {
                        final XRayModule xRayModule = (XRayModule)mod;
                        // m_IntraCamActive prevents a second capture from starting while one is
                        // running. The key is still consumed in that case.
                        if(!xRayModule.m_IntraCamActive){
                            RxLogWriter.LOG.debug("(DEBUG) IntraCam process start request");
                            xRayModule.onCaptureCam();
                            try{
                                // A release of P is posted after the capture starts. If the Robot
                                // cannot be created this is only logged.
                                Robot robot = new Robot();
                                robot.keyRelease(KeyEvent.VK_P);
                            } catch(AWTException ex) {
                                RxLogWriter.LOG.catching(ex);
                            }
                        }
                        else
                            RxLogWriter.LOG.debug("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
                    }
                    catch(Exception e) {
                        RxLogWriter.LOG.debug("(DEBUG) could not open IntraCam dialog!");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();

    private void createViewButtons() {
        Action action = null;
        AbstractButton button;
        boolean isModeButton = true;

        if(SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.setDefaultMode();
                        MainImageFrame.this.m_SmileDesignUI.onBeforeAfter();
                }
            };
            button = addButton(action, ResImg.loadIcon("i_beforeafter.png",false), ResImg.loadIcon("i_beforeafter_s.png",false), null,
                ResImg.TIP_BEFORE_AFTER,
                m_ZoomingButtons,
                false,
                "ResImg.TIP_BEFORE_AFTER");
            // The before/after button is stored under key 119 so it can be looked up from
            // m_SmileDesignButtonIds.
            m_SmileDesignButtonIds.put(119,button);
        }

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.setZoomToFit();
            }
        };
        button = addButton(action, ResImg.loadIcon("i_zoom_to_fit.png",!SMILEDESIGN), ResImg.loadIcon("i_zoom_to_fit_s.png",!SMILEDESIGN), null,
            ResImg.L_ZOOM_TO_FIT,
            m_ZoomingButtons,
            isModeButton,
            "ResImg.L_ZOOM_TO_FIT");

        if(!SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onZoomActual();
                }
            };
            button = addButton(action, ResImg.loadIcon("i_zoom_actual.png"), ResImg.loadIcon("i_zoom_actual_s.png"), ResImg.loadIcon("i_zoom_actual_h.png"),
                ResImg.L_ZOOM_ACTUAL,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_ZOOM_ACTUAL");

            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onZoomUniform();
                }
            };
            button = addButton(action, ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform_h.png"),
                ResImg.L_ZOOM_UNIFORM,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_ZOOM_UNIFORM");

            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onMagnifierMode(e);
                }
            };
            button = addToggleButton(action, ResImg.loadIcon("i_magnifier.png"), ResImg.loadIcon("i_magnifier_s.png"), ResImg.loadIcon("i_magnifier_h.png"),
                ResImg.L_MAGNIFIER,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.L_MAGNIFIER");
        }

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onPanMode(e);
            }
        };
        m_ButtonPanMode = button = addToggleButton(action, ResImg.loadIcon("i_pan.png",!SMILEDESIGN), ResImg.loadIcon("i_pan_s.png",!SMILEDESIGN), null,
            ResImg.L_PAN,
            m_ZoomingButtons,
            isModeButton,
            "ResImg.L_PAN");
        // Pan is the mode selected when the buttons are first created.
        m_ButtonPanMode.setSelected(true);


        if(SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainImageFrame.this.onAdjustContrastMode(e);
                }
            };
            button = addToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png",false), ResImg.loadIcon("i_optimize_contrast_8_s.png",false), null,
                ResImg.TIP_ADJUST_CONTRAST,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.TIP_ADJUST_CONTRAST");
            // The contrast button is stored under key 203 in m_SmileDesignButtonIds.
            m_SmileDesignButtonIds.put(203,button);
        }

        if(!SMILEDESIGN) {
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                        MainImageFrame.this.onAdjustROIs(e);
                }
            };
            m_AdjustROIsButton = button = addToggleButton(action, ResImg.loadIcon("icon_roi.png"), ResImg.loadIcon("icon_roi_s.png"), ResImg.loadIcon("icon_roi_h.png"),
                ResImg.TIP_ADJUST_ROI,
                m_ZoomingButtons,
                isModeButton,
                "ResImg.TIP_ADJUST_ROI");
            // Usage of the ROI button is tracked under the same key string used when the button
            // was added.
            UsageTrackingTools.register(m_AdjustROIsButton,"ResImg.TIP_ADJUST_ROI");
        }
    }
}
