/*
 * Manages a grid of image controls that show single decoded images, image stacks or the slots of a
 * study template, and keeps them in step with a remote imaging proxy. A layout of row or column
 * counts is copied into m_ViewLayout. setImageLayout() then rebuilds the Swing panels and controls
 * from it and refills them, either from the template's study images or from m_BrowserImageSets,
 * while m_Images mirrors every open image as one flat list. Adding, removing, dragging and
 * detaching images all edit these two lists and then rebuild or reweight the grid. saveModified()
 * writes pending edits and thumbnails through the proxy before a layout is torn down, and
 * registered listeners hear of every image-list and study change.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.LinkedList;

import javafx.stage.Popup;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.ResizableJFrame;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.pmdicom.PMDcmTools;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.types.ImageLayout;
import sellemex.types.ImgContext;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Subclasses fill the empty hook methods for modes, selection, annotation browsing and full
 * screen. The pop-out window opened by MoveListener uses an anonymous subclass that only overrides
 * maximizeFullScreenImageCtrl, so every other hook there keeps the empty behaviour shown in this
 * class.
 */
public abstract class MultiImageFrame {

    protected static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    // CHECKSTYLE:OFF
    public LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();
    /**
     * Flat list of every image open in the frame, stack members included. isInFrame and
     * isImageOpen search it by image ID, and listeners receive this live list rather than a copy.
     */
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
    /**
     * One entry per opened item, either a single CDecodedImage or an ArrayList forming a stack.
     * Lists may hold CStudyImage elements instead of decoded images, which setImagesToControls and
     * removeImageCtrl both unwrap before use.
     */
    public final LinkedList<Object> m_BrowserImageSets = new LinkedList<Object>();
    /**
     * Largest 1-based row and column index handed to createImageControl since the last rebuild;
     * setImageLayout() resets both to 1 before creating controls.
     */
    protected int m_MaxRow;
    protected int m_MaxCol;
    protected boolean m_SetBorders;
    protected boolean m_ShowTitlePanel; // adds separate Title (header) panel
    protected boolean m_PaintSelection;
    protected boolean m_ShowAnnotations;
    protected boolean m_ShowMeasurements = true;
    protected boolean m_PaintImageDate;
    protected IImagingProxy m_ImagingProxy;
    protected IBaseProxy m_BaseProxy;
    protected Frame m_ParentFrame;
    public IImgOverviewListener m_ImgOverviewListener;
    /**
     * Listeners are only ever added; the notify methods call them in registration order.
     */
    private LinkedList<IImageFrameListener> m_listeners = new LinkedList<IImageFrameListener>();
    /**
     * Private copy of the current layout. addCell and removeCell are called on it directly, which
     * is why setImageLayout(ImageLayout, boolean) copies the caller's counts before storing them
     * here.
     */
    protected ImageLayout m_ViewLayout; // current layout
    protected ImageControl m_LastSelectedCtrl;
    /**
     * Non-null while one control fills the grid. addImageToFrame refuses new images in this state,
     * and maximizeImageCtrl treats a non-null value as the signal to restore all controls.
     */
    protected ImageControl m_MaximizedCtrl;
    protected CTemplate m_CTemplate;
    protected CStudy m_CStudy;
    protected CUser m_CUser;
    protected CPatient m_CPatient;
    /**
     * Reused for every outer panel added in setImageLayout(); gridx and gridy are rewritten before
     * each add, and GridBagLayout keeps its own copy of the constraints, so sharing one instance
     * does not leak values between panels.
     */
    protected final GridBagConstraints m_GBConstraints = new GridBagConstraints();
    // CHECKSTYLE:ON
    protected final JPanel m_StudySurroundPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); //helper container for border insets
    protected final JPanel m_StudyTitlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    protected final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    public final JPanel m_ImagePanel = new ImagePanel();

    protected final JLabel m_StudyTitleLabel = new JLabel();

    /**
     * Drag state: the control where the left button went down on an image, and the control last
     * hovered during the drag. setImageCtrlOnReleased clears both once a drop completes.
     */
    private ImageControl m_ImageCtrlOnPressed = null;
    private ImageControl m_ImageCtrlOnTarget = null;

    /**
     * Kept for subclasses that drive a calibration workflow; nothing in this class reads it.
     */
    protected AbstractButton m_CalibrationButton; // used in the calibration process

    private Frame m_DialogParentFrame;

    /**
     * Starts at -1 and only counts down, so getROI_ID hands out -1, -2, -3 and so on.
     */
    private int m_ROIcounter = -1;

    protected IRxApplication m_App;

    /**
     * JavaFX Popup that carries drag and resize state for a floating view: the last pointer
     * coordinates, which stay -1.0 until set, three mode flags and the owning frame.
     */
    public class ResizablePopup extends Popup {
        public double lastx = -1.0;
        public double lasty = -1.0;
        public boolean drag = false;
        public boolean resize = false;
        public boolean inside = false;
        public MultiImageFrame frame;
    }

    /**
     * Convenience constructor without base proxy, overview listener or application; borders and
     * title panels are off and selection painting is on.
     */
    public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy) {
        this(parentFrame, imagingProxy, null, null, null, false, false, true);
    }

    /**
     * Same defaults for borders, title panel and selection painting, but with the collaborators
     * needed for saving, module lookups and overview refreshes.
     */
    public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener imgOverviewListener, IRxApplication app) {
        this(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, false, false, true);
    }

    /**
     * Stores the collaborators, then runs initControllers() before create_GUI(), so a subclass
     * hook can prepare state before the first layout is built. As with any method a superclass
     * constructor calls, an override runs before the subclass's own field initializers.
     */
    public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener imgOverviewListener, IRxApplication app, boolean setBorders, boolean showTitlePanel, boolean paintSelection) {
        m_ParentFrame = parentFrame;
        m_DialogParentFrame = m_ParentFrame;
        m_ImagingProxy = imagingProxy;
        m_BaseProxy = baseProxy;
        m_ImgOverviewListener = imgOverviewListener;
        m_SetBorders = setBorders;
        m_ShowTitlePanel = showTitlePanel;
        m_PaintSelection = paintSelection;
        m_PaintImageDate = false;
        m_App = app;

        initControllers();

        create_GUI();
    }

    /**
     * Hook called once from the constructor before any panel or control exists; empty here.
     */
    protected void initControllers() {
    
    }

    /**
     * Reports whether an image with the same ID is shown in any control other than the given one,
     * or is listed in m_Images. The second check also matches the very instance passed in, so an
     * image still listed in m_Images always counts as open, and detachImage therefore frees pixel
     * data only after the image has left that list.
     */
    public boolean isImageOpen(CDecodedImage cdimage, ImageControl control) {
        boolean open = false;
        //is image in another ImageControl ?
        if (m_ImageControls != null) {
            for (ImageControl ic : m_ImageControls) {
                if (ic == control) {
                    continue;
                }
                if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
                    if (ic.getImageView().getViewImage().getImageID() == cdimage.getImageID()) {
                        open = true;
                        break;
                    }
                }
            }
        }
        //is image in another list ?
        for (CDecodedImage image : m_Images) {
            if (image.getImageID() == cdimage.getImageID()) {
                open = true;
                break;
            }
        }
        return open;
    }

    /**
     * Pop-out frames switch this off, so closing them never swaps a shared image's pixels for its
     * thumbnail.
     */
    public boolean m_DetachImages = true;

    /**
     * Frees full-resolution pixel data by installing the thumbnail as the image, but only when
     * neither this frame nor, where it can be asked, the module behind the overview listener still
     * holds the image. Returns true only when that swap happened; viewer mode, disabled detaching,
     * a missing application and a missing thumbnail all leave the image untouched.
     */
    public boolean detachImage(CDecodedImage cdimage, ImageControl control) {
        if (!m_DetachImages) {
            return false;
        }
        boolean detached = false;
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            return false;
        }
        if (!isImageOpen(cdimage, control)) {
            if (m_App != null) {
                //is image open in another module ?
                boolean open = false;
                // The suffix of the listener's class name picks which application service is
                // asked. For any other listener class no cross-module check runs, and the image
                // counts as not open elsewhere.
                if (m_ImgOverviewListener != null) {
                    if (m_ImgOverviewListener.getClass().getName().endsWith("XRayModule")) {
                        IDRImagingServices idrs = m_App.getServiceProvider(IDRImagingServices.class);
                        if (idrs != null) {
                            if (idrs.isImageOpen(cdimage)) {
                                open = true;
                            }
                        }
                    }
                    if (m_ImgOverviewListener.getClass().getName().endsWith("DRImagingModule")) {
                        IImagingServices iis = m_App.getServiceProvider(IImagingServices.class);
                        if (iis != null) {
                            if (iis.isImageOpen(cdimage)) {
                                open = true;
                            }
                        }
                    }
                }
                if (!open) {
                    RxLogWriter.LOG.debug("MultiImageFrame:detachImage:no other copies open, can free full size image data:" + cdimage.getImageID());
                    // The thumbnail is read before setImage(null) because that call drops the
                    // thumbnail link. It is then restored and also installed as the image itself,
                    // so the decoded image stays displayable at thumbnail size.
                    BufferedImage thumb = cdimage.getImageThumbnail();
                    if (thumb != null) {
                        cdimage.setImage(null);
                        cdimage.setImageThumbnail(thumb); //reset thumbnail link, which has been reset by setImage(null)
                        cdimage.setImage(thumb);

                        // Marking the CImage as a thumbnail and clearing the modified flag keeps
                        // the reduced pixels from looking like an edit: updateThumbnail checks
                        // isModified() before it regenerates anything.
                        cdimage.getCImage().setIsThumbnail(true);
                        cdimage.resetModifiedFlag();
                        detached = true;
                    } else {
                        RxLogWriter.LOG.debug("MultiImageFrame:detachImage:no thumbnail for image, not freeing");
                    }
                } else {
                    RxLogWriter.LOG.debug("MultiImageFrame:detachImage:other copies open in another module, can not free full size image data");
                }
            } else {
                RxLogWriter.LOG.debug("MultiImageFrame:detachImage:error checking other copies in other modules:app == null");
            }
        } else {
            RxLogWriter.LOG.debug("MultiImageFrame:detachImage:other copies open, can not free full size image data");
        }
        return detached;
    }

    public void addImageFrameListener(IImageFrameListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Listeners receive the live m_Images list itself, so anything they keep sees later changes
     * too.
     */
    protected void notifyListenersForImgChange() {
        for (IImageFrameListener l : m_listeners) {
            l.imageListChanged(m_Images);
        }
    }

    /**
     * Passes the current study, which is null whenever study mode has just been left.
     */
    protected void notifyListenersForStudyChange() {
        for (IImageFrameListener l : m_listeners) {
            l.studyChanged(m_CStudy);
        }
    }

    public JComponent getMainPanel() {
        return m_MainPanel;
    }

    public LinkedList<CDecodedImage> getImageList() {
        return m_Images;
    }

    public IImagingProxy getImagingProxy() {
        return m_ImagingProxy;
    }

    public void setUser(CUser cuser) {
        m_CUser = cuser;
    }

    /**
     * Clearing the patient unloads every control. The user-defined layout is read again from the
     * current user's settings on each call, so setUser must come first for a new user's preference
     * to apply.
     */
    public void setPatient(CPatient cpatient) {
        m_CPatient = cpatient;
        if (cpatient == null) {
            for (ImageControl ic : m_ImageControls) {
                ic.setImage(null, m_ShowAnnotations);
            }
        }
        m_UserDefinedLayout = getUserDefinedLayout();

    }
    /**
     * Layout object last passed to or built by a rebuild; compared by identity only.
     */
    ImageLayout m_LastSetted=null;
    /**
     * Switches to a new layout: saves pending edits, unloads all controls, optionally leaves study
     * and template mode, copies the layout and rebuilds the grid. Passing the object held in
     * m_LastSetted skips the rebuild and performs only the optional reset. Because the rebuild
     * stores the private copy in m_LastSetted, the shortcut fires only for that copy, for example
     * the object returned by getCurrentLayout().
     */
    public void setImageLayout(ImageLayout layout, boolean resetTemplate) {
        if(layout==m_LastSetted) {
            RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout : identical layout already set");
            if(resetTemplate&&(m_CTemplate != null || m_CStudy != null)) {
                m_CTemplate = null;
                m_CStudy = null;
                notifyListenersForStudyChange();
            }
            return;    
        }
        m_LastSetted=layout;
        RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout : "+layout.getLayoutAsString()+" resetTemplate: "+resetTemplate);
        // Saving must come before the unload below, because saveModified walks the image views of
        // the current controls.
        saveModified();
        m_LastSelectedCtrl = null;
        try {
            for (ImageControl ic : m_ImageControls) {
                ic.setImage(null, m_ShowAnnotations);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
        if (resetTemplate) {
            m_CTemplate = null;
            m_CStudy = null;
            notifyListenersForStudyChange();
        }
        // The counts are copied into a new array, so cell edits made later through m_ViewLayout
        // cannot reach the caller's array, including the shared static defaults.
        int inLayout[] = layout.getLayout();
        int type = layout.getLayoutType();
        int newLayout[] = new int[inLayout.length];
        for (int n = 0; n < inLayout.length; n++) {
            newLayout[n] = inLayout[n];
        }
        m_ViewLayout = new ImageLayout(newLayout, type);

        // setImageLayout() reads m_ViewLayout and must therefore run after the copy;
        // setDefaultMode then lets subclasses reset interaction modes for the new controls.
        setImageLayout();
        setDefaultMode();
    }

    /**
     * Study mode means m_CStudy is set; template-only layouts without a study are not counted.
     */
    public boolean isInStudyMode() {
        return m_CStudy != null;
    }

    /**
     * Appends the image of each control's current view to the caller's list and returns that same
     * list. Controls without a view or image are skipped, and stack layers other than the current
     * view are not added.
     */
    public LinkedList<CDecodedImage> getViewedImages(LinkedList<CDecodedImage> images) {
        if (m_ImageControls == null) {
            return images;
        }
        for (ImageControl ic : m_ImageControls) {
            if (ic == null) {
                continue;
            }
            if (ic.getImageView() == null) {
                continue;
            }
            if (ic.getImageView().getViewImage() != null) {
                images.add(ic.getImageView().getViewImage());
            }
        }
        return images;
    }

    public void refreshButtonMode(ImageControl controlToUpdate) {
    }

    protected void onModeChangeStarted() {
    }

    /**
     * Each stored stack list is emptied before the outer list is cleared, so any other holder of
     * the same list object, such as a caller of getAssociatedImages, sees it empty too. Listeners
     * are notified even when nothing was open.
     */
    protected void clearLists() {
        m_Images.clear();
        for (Object o : m_BrowserImageSets) {
            if (o instanceof ArrayList) {
                ((ArrayList) o).clear();
            }
        }
        m_BrowserImageSets.clear();
        m_LastSelectedCtrl = null;
        notifyListenersForImgChange();
    }

    /**
     * Builds the grid from a template. Images are unloaded before the lists are cleared, and
     * m_CTemplate is set before the rebuild so that setImageLayout() takes the template branch and
     * fills the slots from study images. The null check below only guards the description lookup.
     */
    public void setTemplateLayout(CTemplate ctemplate) {
        for (ImageControl ic : m_ImageControls) {
            ic.setImage(null, m_ShowAnnotations); // unload images and free associated resources
        }
        m_ViewLayout = ImageLayout.fromTemplate(ctemplate);
        clearLists();
        m_CTemplate = ctemplate;

        setImageLayout(); // adds empty image controls

        if (ctemplate != null) {
            // When the template description equals one of the smart-pan program names, zoom-to-fit
            // is posted with invokeLater, so it runs after the events already queued by the
            // rebuild.
            for (String progname : DidapiParams.m_SmartPanModes.values()) {
                if (ctemplate.getDescription().equals(progname)) {
                    //we are in uniform zoom mode
                    //wait a bit before we set the mode, to be sure that the images are already inside
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            RxLogWriter.LOG.debug("setTemplateLayout:Setting Uniform Zoom");
                            MultiImageFrame.this.setZoomToFit();
                        }
                    });
                    break;
                }
            }
        }
    }

    public void setZoomToFit() {
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.zoomToFit();
        }
        m_MainPanel.repaint();
    }

    /**
     * m_CStudy is set before setTemplateLayout so that the controls created during the rebuild
     * hide their close buttons. The title and border are set afterwards because the rebuild clears
     * them and hides the title panel.
     */
    public void setStudyLayout(CStudy cstudy) {
        m_CStudy = cstudy;
        setTemplateLayout(cstudy.getCTemplate());

        Study study = cstudy.getStudy();
        String date = RxTimeTools.formatDate(study.getStudyDate());
        // The title is T_STUDY, a colon, the template description, two spaces and the formatted
        // study date, followed by the study comment and a read-only tag when present, and always
        // ending in one space.
        String title = ResBase.T_STUDY + ": " + cstudy.getCTemplate().getDescription() + "  " + date;
        if (cstudy.getStudy().getStudyComment() != null) {
            title += " " + cstudy.getStudy().getStudyComment();
        }
        if (cstudy.isLocked()) {
            // must indicate that the study is locked
            title += "  (" + RxText.L_READ_ONLY + ")";
        }
        title += " ";
        Border empty = BorderFactory.createEmptyBorder(0, 1, 0, 1);
        Border rounded = RoundedBorder.createRoundedBorder(8, 1.0F, new Color(67, 68, 70), new Color(48, 49, 52), new Color(48, 49, 52));
        m_StudySurroundPanel.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
        m_StudyTitleLabel.setText(title);
        // The rebuild in setTemplateLayout hid this panel, so it has to be shown again here.
        m_StudyTitlePanel.setVisible(true);

        notifyListenersForStudyChange();
    }

    public CStudy getStudy() {
        return m_CStudy;
    }
    // CHECKSTYLE:OFF
    public static ImageLayout m_DefaultRowLayout = new ImageLayout(new int[]{1}, 1);
    public static ImageLayout m_DefaultColumnLayout = new ImageLayout(new int[]{1}, 2);
    // CHECKSTYLE:ON
    protected ImageLayout m_UserDefinedLayout;

    /**
     * Reads the current user's global setting 803 and deserializes the stored string. Returns null
     * when there is no user, no setting, no string, or when deserialization yields null.
     */
    public ImageLayout getUserDefinedLayout() {
        GlobalSetting layoutSettings = null;
        if (m_CUser != null) {
            layoutSettings = RxSettings.getGlobalSetting(803, m_CUser.getPersonID());
        }
        if (layoutSettings != null) {
            if (layoutSettings.getStringValue() != null) {
                String s = layoutSettings.getStringValue();
                ImageLayout prefferdLayout = ImageLayout.deserializeFromString(s);
                if (prefferdLayout != null) {
                    RxLogWriter.LOG.debug("restoreUserDefaultLayout: Got default Layout from settings: " + prefferdLayout.getLayoutAsString());
                    return prefferdLayout;
                }
            }
        }
        return null;
    }

    /**
     * A stored user layout only decides the type; the cells always come from the one-cell
     * defaults. Type 2 selects the column default and any other value the row default, and
     * resetTemplate is true, so study and template mode end.
     */
    public void setDefaultLayout(int layoutType) {
        if (m_UserDefinedLayout != null) {
            layoutType = m_UserDefinedLayout.getLayoutType();
        }
        if (layoutType == 2) {
            setImageLayout(m_DefaultColumnLayout, true);
        } else {
            setImageLayout(m_DefaultRowLayout, true);
        }
    }

    /**
     * Saves, leaves study mode and empties the lists before switching, so the rebuild has no
     * images to refill. A ConcurrentModificationException during the switch is only logged, which
     * can leave the previous grid in place.
     */
    public void resetLayout(int newLayoutType) {// delete all images and set to a column/row layout

        saveModified();
        m_CTemplate = null;
        m_CStudy = null;
        notifyListenersForStudyChange();
        clearLists();
        try {
            setDefaultLayout(newLayoutType);
        } catch (ConcurrentModificationException cme) {
            RxLogWriter.LOG.debug("MultiImageFrame:resetLayout:ConcurrentModificationException");
        }
    }

    /**
     * Saves only when a control shows an image or a study is open, then empties the lists and
     * controls and rebuilds a default layout of the current type. Any exception is logged and the
     * remaining steps are skipped.
     */
    public void closeAll() {
        try {
            if (m_ImageControls == null) {
                return;
            }
            boolean hasImages = false;
            for (ImageControl ic : m_ImageControls) {
                if (ic.getImageView() != null) {
                    if (ic.getImageView().getViewImage() != null) {
                        hasImages = true;
                        break;
                    }
                }
            }
            if (hasImages || m_CStudy != null) {
                saveModified();
            }
            clearLists();
            for (ImageControl ic : m_ImageControls) {
                ic.setImage(null, m_ShowAnnotations);
            }
            m_CTemplate = null;
            m_CStudy = null;
            notifyListenersForStudyChange();
            repaintFrame();
            updateAnnotationObjectBrowser(null);
            if (m_ViewLayout != null) {
                setDefaultLayout(m_ViewLayout.getLayoutType());
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    public ImageLayout getCurrentLayout() {
        return m_ViewLayout;
    }

    /**
     * Places the image straight into the control at the given index, without the free-slot search,
     * stack bookkeeping or read-only checks of addImageToFrame, and turns zoom-to-fit off for it.
     * An index out of range falls back to addImageToFrame; a null image with such an index does
     * nothing.
     */
    public void setImageToFrame(CDecodedImage cdimage, int position) {
        if(position >-1 && position < m_ImageControls.size()) {
            ImageControl ctrl = m_ImageControls.get(position);
            ctrl.setImage(cdimage, true,false);
            ctrl.getImageView().setZoomToFit(false);
            // TODO: still needs to add the image in the m_BrowserImageSet
            setWeights();
            setDefaultMode();
            notifyListenersForImgChange();
            repaintFrame();
        } else {
            if (cdimage != null) {
                addImageToFrame(cdimage);
            }
        }
    }

    public LinkedList<ImageControl> getImageControls() {
        return m_ImageControls;
    }

    /**
     * Throws for an index outside the current list, like LinkedList.get.
     */
    public ImageControl getImageContol(int index) {
        return m_ImageControls.get(index);
    }

    /**
     * Returns the first selected control, or the first control when none is selected; at least one
     * control must exist.
     */
    public ImageControl getSelectedImageControl() {

        for (ImageControl ic : m_ImageControls) {
            if (ic.isSelected()) {
                return ic;
            }
        }
        return m_ImageControls.get(0);
    }

    /**
     * Wraps a single image as a one-element stack, so both entry points share the same checks.
     */
    public void addImageToFrame(CDecodedImage cdimage) {
        java.util.ArrayList<CDecodedImage> im = new java.util.ArrayList<CDecodedImage>();
        im.add(cdimage);
        this.addImageToFrame(im);
    }

    private void setDefaultPanMode(ImageControl ctrl) {
    }

    /**
     * Opens a stack or a single image in a free slot. The stack must not be empty, because its
     * middle element is read before any other check: for 5 images that is index 2, and for 4
     * images also index 2.
     */
    public void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {

        // The shallow copy lets the loop below replace entries with read-only clones without
        // touching the caller's list.
        cdimageStack = (ArrayList<CDecodedImage>) cdimageStack.clone(); // make a copy
        CDecodedImage cdimageMiddle = cdimageStack.get(cdimageStack.size() / 2);

        if (m_MaximizedCtrl != null) {
            // images must not be added when in maximized state
            JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // In study mode a stack is refused when any of its images already sits in a slot of the
        // study's template.
        if (m_CStudy != null) {
            boolean inStudy = false;
            for (CDecodedImage cdimage : cdimageStack) {
                if (cdimage != null) {
                    if (m_CStudy.getCTemplate().isImageInStudy(cdimage.getImageID())) {
                        inStudy = true;
                    }
                }
            }
            if (inStudy) {
                // must not allow to add any already added image to the study
                JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // An image already open in this frame, or a locked one, turns the whole stack into
        // read-only clones, so two editable instances of one image never exist in the frame at
        // once.
        boolean readOnlyMode = false;
        for (CDecodedImage cdimage : cdimageStack) {
            if (isInFrame(cdimage.getImageID())) {
                readOnlyMode = true;
            }
            if (cdimage.isLocked()) {
                readOnlyMode = true;
            }
        }
        if (readOnlyMode) { // put in readonly mode and show lock icon
            for (int i = 0; i < cdimageStack.size(); i++) {
                CDecodedImage cdimage = cdimageStack.get(i).cloneImage(); // use a copy to prevent both instances to be editable at the same time
                cdimage.getCImage().setReadOnly(true);
                cdimageStack.set(i, cdimage);
            }
        }
        // Outside study mode imageType stays 0, which the slot finders treat as any type; in study
        // mode only controls whose type equals the middle image's type qualify.
        ImageControl ctrl = null;
        int imageType = 0;
        if (m_CStudy != null) {
            imageType = cdimageMiddle.getImageType();
        }
        // When the image type equals the layout type, the free slot in the row or column with the
        // fewest cells is preferred; otherwise the first free slot in control order is used.
        if (((cdimageMiddle.getImageType() == 1) && (m_ViewLayout.getLayoutType() == 1))
                || ((cdimageMiddle.getImageType() == 2) && (m_ViewLayout.getLayoutType() == 2))) {
            ctrl = findWidestFreeImageControl(imageType);
        } else {
            ctrl = findFirstFreeImageControl(imageType);
        }
        boolean added = false;
        if (ctrl != null) {
            if (this.m_CStudy != null) {
            }

            // The lists are updated before the control receives the images, so the weights
            // computed by setWeights below already include them.
            m_Images.addAll(cdimageStack);
            m_BrowserImageSets.add(cdimageStack);

            // Outside study mode a stack of two or more goes in as a stack, anything else as a
            // single image.
            if (m_CStudy == null) {
                if (cdimageStack.size() > 1) {
                    ctrl.setImageStack(cdimageStack, m_ShowAnnotations);
                } else {
                    ctrl.setImage(cdimageStack.get(0), m_ShowAnnotations);
                }
            } else {
                // in study mode, must be added to the study
                addImagesToStudy(cdimageStack, ctrl);
                // In study mode the control is reloaded from its template slot, which
                // addImagesToStudy has just extended, rather than being given the images directly.
                ctrl.setCTemplateImage(ctrl.getImageView().getCTemplateImage(), m_ShowAnnotations);
            }
            setWeights();
            added = true;
        } else {
            // No free slot outside study mode: the images are registered first, then one cell is
            // added to the layout and the rebuild places every registered set, the new one
            // included, into the enlarged grid.
            if (m_CStudy == null) {
                m_Images.addAll(cdimageStack);
                m_BrowserImageSets.add(cdimageStack);
                m_ViewLayout.addCell(m_UserDefinedLayout);
                setImageLayout(); // new slots must be added

                added = true;
                if (cdimageStack != null) {
                    if (!cdimageStack.isEmpty()) {
                        for (CDecodedImage cdimage : cdimageStack) {
                            if (cdimage != null) {
                                ctrl = findControlByImageId(cdimage.getImageID());
                                if (ctrl != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
            }
        }

        // setModes is an empty hook here; subclasses use it to refresh tool modes after any add
        // attempt, successful or not.
        setModes();
        if (added) {
            notifyListenersForImgChange();
        }
    }

    public void setModes(ImageControl ctrl) {

    }

    public void setModes() {

    }

    /**
     * Writes pending edits of every view in every control, then their thumbnails, and in study
     * mode reconciles the patient's images with the study and regenerates the study thumbnail.
     * Without an imaging proxy nothing is written. Errors are only logged.
     */
    public void saveModified() {
        try {
            if (m_ImageControls != null) {
                try {
                    // Adjustment dialogs are closed first so their pending values are applied to
                    // the images before they are written.
                    for (ImageControl ic : m_ImageControls) {
                        if (ic != null) {
                            ic.closeAdjustmentDlg();
                        }
                    }
                } catch (Exception e) {
                    RxLogWriter.LOG.debug(e);
                }

            }

            CImage cimage;
            boolean isClosing = true;
            if (m_ImagingProxy != null) {
                resetCursor();
                m_MainPanel.setCursor(UITools.WAIT_CURSOR); // further error messages must be after wait cursor
                if (this.m_ImageControls != null) {
                    for (ImageControl ctrl : m_ImageControls) {
                        if (ctrl == null) {
                            continue;
                        }
                        ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack();
                        if (imageViewStack != null) {
                            for (ImageView view : imageViewStack) {
                                if (view != null) {
                                    CDecodedImage cdimage = view.getViewImage();
                                    if (cdimage == null) {
                                        continue;
                                    }
                                    cimage = cdimage.getCImage();
                                    // A failed image or thumbnail update stops only the remaining
                                    // layers of this control's stack; the outer loop goes on with
                                    // the next control.
                                    if (!updateImage(cdimage, isClosing) // first check image
                                            || !updateThumbnail(cdimage)) { // then update thumbnail (update of thumbnail depends on update of the image which takes place earlier)
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Works on a copy of the patient's image table. An image of type 9999 linked
                    // to this study is the candidate for the study thumbnail. For the other
                    // images, references to this study that no template slot points at any more
                    // are dropped, and images without any reference get one from the slot that
                    // holds them.
                    if (m_CStudy != null) { // study opened
                        Hashtable<Integer, ?> images = m_CPatient.getCDImageHashtableCopy();
                        CDecodedImage cdi = null;
                        for (Object o : images.values()) {
                            if (o instanceof CDecodedImage) {
                                CDecodedImage c = (CDecodedImage) o;
                                if (c.getImageType() == 9999) {
                                    if (c.getThumbnailLinkedStudy().getStudyID() == m_CStudy.getStudyID()) {
                                        cdi = c;
                                    }
                                } else {
                                    if (c.getCStudyImages() != null && !c.getCStudyImages().isEmpty()) {
                                        LinkedList<CStudyImage> remove = new LinkedList<CStudyImage>();
                                        for (CStudyImage csi : c.getCStudyImages()) {
                                            if (csi.getStudyImage().getStudyID() == m_CStudy.getStudyID()) {
                                                //is there still a ref to this image?
                                                boolean isStillInStudy = false;
                                                for (CTemplateImage cti : m_CStudy.getCTemplateImages()) {
                                                    if (cti.getCStudyImages() != null) {
                                                        for (CStudyImage csi2 : cti.getCStudyImages()) {
                                                            if (csi2.getCDecodedImage() != null) {
                                                                if (csi2.getCDecodedImage().getImageID() == c.getImageID()) {
                                                                    isStillInStudy = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (!isStillInStudy) {
                                                    remove.add(csi);
                                                }
                                            }
                                        }
                                        // Stale references are collected first and removed after
                                        // the loop, which avoids changing the list while iterating
                                        // it.
                                        c.getCStudyImages().removeAll(remove);
                                    } else {
                                        for (CTemplateImage cti : m_CStudy.getCTemplateImages()) {
                                            if (cti.getCStudyImages() != null) {
                                                for (CStudyImage csi : cti.getCStudyImages()) {
                                                    if (csi.getCDecodedImage() != null) {
                                                        if (csi.getCDecodedImage().getImageID() == c.getImageID()) {
                                                            c.setIsInStudy(csi);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Only the last matching image of type 9999 is regenerated, with the whole
                        // table copy passed along.
                        if (cdi != null) {
                            ImageTools.generateImageThumbnail(m_ImagingProxy, cdi, m_CStudy, (Hashtable) images);
                        }
                    }
                }
                m_MainPanel.setCursor(null); // restore cursor
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

    /**
     * Returns true when there is nothing to do or the write succeeded, and false only when the
     * proxy call throws, after an error dialog. Only dirty, writable images are sent, and the
     * CImage returned by the proxy is merged back into the local one.
     */
    public boolean updateImage(CDecodedImage cdimage, boolean isClosing) {
        if (m_CUser == null || m_ImagingProxy == null || cdimage == null || cdimage.getCImage() == null) {
            return true; // no user or proxy set 
        }
        CImage cimage = cdimage.getCImage();
        // Certain image kinds and sources get an autostorage attribute stamped with the current
        // user before the dirty check, so this happens even for images that are not dirty.
        if (cimage.isPmImage() || cimage.getImageInfo().getImageSource() == 5 || cimage.getImageInfo().getImageSource() == 3 || cimage.getImageInfo().getImageSource() == 4) {
            PMDcmTools.addAutostorageAttrib(cimage, m_CUser.getPersonID());
        }

        if (cimage.isDirty()) { // flush pending changes
            if (!cimage.isReadOnly()) {
                if (m_ImagingProxy != null) {
                    cimage.resetShapes();
                    boolean imageInfoDirty = false;
                    ImageInfo imageInfo = cimage.getImageInfo();
                    // Editor and time stamps are set only when the image info itself changed;
                    // pixel or attribute edits alone leave them as they are.
                    if (imageInfo.isDirty()) {
                        imageInfo.setUpdatedBy(m_CUser.getPersonID());
                        imageInfo.setUpdatedDate(0); //fills in current date
                        imageInfo.setUpdatedTime(0); //fills in current time
                        imageInfoDirty = true;
                    }
                    try {
                        if (cimage.getIntAttrib(CImage.AT_WIDTH) < 0) { // update resolution attributes of active image
                            cimage.replaceAttribute(CImage.AT_WIDTH, cdimage.getWidth());
                            cimage.replaceAttribute(CImage.AT_HEIGHT, cdimage.getHeight());

                        }
                        // The proxy returns the stored version, and updateContents merges it into
                        // the local CImage, so server-side changes become visible here.
                        CImage updatedImage = m_ImagingProxy.updateImage(cimage);
                        cimage.updateContents(updatedImage);
                        // While closing, the overview is not recalculated here; the thumbnail step
                        // in saveModified asks for that anyway.
                        if (!isClosing) {
                            if (imageInfoDirty && m_ImgOverviewListener != null) {
                                boolean resetFrame = false;
                                m_ImgOverviewListener.setOverviewImages(false); // must recalculate
                            }
                        }
                    } catch (Throwable e) {
                        RxLogWriter.LOG.catching(e);
                        JOptionPane.showMessageDialog(m_MainPanel,
                                ResImg.E_UPDATE_IMAGE + "\n\n" + e.getMessage(),
                                RxText.T_ERR_DB,
                                JOptionPane.ERROR_MESSAGE);
                        return false; // image update failed
                    }
                }
            }
        }
        return true;
    }

    /**
     * Delegates to the static version and then always asks the overview listener to recalculate,
     * whether or not a thumbnail was written.
     */
    public boolean updateThumbnail(CDecodedImage cdimage) {
        boolean ret = updateThumbnail(cdimage, m_ImagingProxy, m_MainPanel);
        boolean resetFrame = false;
        if (m_ImgOverviewListener != null) {
            m_ImgOverviewListener.setOverviewImages(false); // must recalculate
        }
        return ret;
    }

    //update a thumbnail 
    public static boolean updateThumbnail(CDecodedImage cdimage, IImagingProxy m_ImagingProxy, JPanel m_MainPanel) {
        CImage cimage = cdimage.getCImage();
        if ((cdimage.isModified() || !cimage.hasThumbnail())
                && !cimage.isReadOnly()) { // if the image has been updated it must also have updated thumbnail - or create one if missing
            boolean readOnly = true;
            BufferedImage image = cdimage.getDisplayImage(readOnly);
            if (image == null) {
                RxLogWriter.LOG.debug("MultiImageFrame:updateThumbnail:getDisplayImage returned null");
                return true;
            }
            double maxSize = cimage.getMaxThumbnailSize();
            double scaleX = maxSize / (double) image.getWidth();
            double scaleY = maxSize / (double) image.getHeight();
            double scale = Math.min(scaleX, scaleY);
            // A scale above 1 means the image is already smaller than the limit; then nothing is
            // written and true is returned.
            if (scale > 1) {
                return true;
            }

            BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);

            // A separate CImage carries the scaled pixels and a copy of the image info. It shares
            // the attribute list with the original, and the attributes returned by the proxy then
            // replace the original's list.
            ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
            LinkedList<ImageAttrib> attribs = cimage.getAttributes();
            TransferImage transferImage = new TransferImage(thumbnailImage);
            CImage tcimage = new CImage(imageInfo, null);
            tcimage.setTransferImage(transferImage);
            tcimage.setAttributes(attribs);

            try {
                if (m_ImagingProxy != null) {
                    CImage updatedImage = m_ImagingProxy.replaceThumbnail(tcimage);
                    attribs = updatedImage.getAttributes();
                    cimage.setAttributes(attribs); // update created time attributes
                }
            } catch (Throwable e) {
                JOptionPane.showMessageDialog(m_MainPanel,
                        ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE + "\n\n" + e.getMessage(),
                        RxText.T_ERR_DB,
                        JOptionPane.ERROR_MESSAGE);
                RxLogWriter.LOG.catching(e);
                return false;
            }
            // The local thumbnail changes only after the proxy accepted it, or when there is no
            // proxy at all.
            cdimage.setImageThumbnail(thumbnailImage);
        }
        return true;
    }

    /**
     * Asks the overview listener to inactivate either the whole stack, after a confirmation, or
     * just the shown image. On success every control showing that image's ID is removed. Not
     * offered in study mode or without listener and proxy.
     */
    public void inactivateImage(ImageControl ctrl) {
        if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
            return;
        }
        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
            return;
        }
        ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack();
        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean inactivateStack = false;
        boolean inactivated = false;

        // The whole-stack question is asked only when the control holds more than one view; any
        // answer other than YES inactivates just the shown image.
        if (imageViewStack != null) {
            if (imageViewStack.size() > 1) {
                if (JOptionPane.showConfirmDialog(m_MainPanel,
                        ResImg.Q_INACTIVATE_WHOLE_STACK,
                        RxText.L_INACTIVATE,
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    inactivateStack = true;
                }
            }
        }
        if (inactivateStack) { //inactivate all images in the stack
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
            for (ImageView imageView : imageViewStack) {
                CDecodedImage cdi = imageView.getViewImage();
                if (cdi != null) {
                    cdimageStack.add(cdi);
                }
            }
            inactivated = m_ImgOverviewListener.inactivateImage(ctrl, cdimageStack);
        } else {
            inactivated = m_ImgOverviewListener.inactivateImage(ctrl, cdimage);
        }
        if (inactivated) {
            // Only the shown image's ID is passed on; removeImageCtrl then drops its whole
            // associated stack from the lists.
            removeImageCtrls(cdimage);
        }
    }

    /**
     * Lets the overview listener delete the shown image and removes its controls only when the
     * listener reports success; refused in study mode.
     */
    public void deleteImage(ImageControl ctrl) {
        if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
            return;
        }
        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
            return;
        }
        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean deleted = m_ImgOverviewListener.deleteImage(ctrl, cdimage);
        if (deleted) {
            removeImageCtrls(cdimage);
        }
    }

    public void assignPhoto(ImageControl ctrl) {
        assignPhoto(ctrl.getImageView().getViewImage(), ctrl);
    }

    /**
     * Makes the given image the patient's face photo. Images of a type other than 4 are refused.
     * Every image in the listener's context with type 4 and subtype 10 is first reset to subtype
     * 0, and then the new one gets IST_FACE_PHOTO. Proxy errors are logged and the remaining steps
     * still run.
     */
    public void assignPhoto(CDecodedImage cdimage, Component component) {
        if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
            return;
        }
        if (cdimage.getImageType() != 4) {
            JOptionPane.showMessageDialog(component, ResBase.T_ONLY_PHOTOS_CAN_BE_ASSIGNED, ResImg.L_ASSIGN_PHOTO, JOptionPane.WARNING_MESSAGE);
            return;
        }

        ImgContext ct = m_ImgOverviewListener.getImageContext();
        ArrayList<CDecodedImage> images = ct.getImages();
        ImageInfo ni;
        for (CDecodedImage image : images) {
            if (image.getImageType() == 4 && image.getImageInfo().getImageSubType() == 10) {
                // demote existing face photos to standard photo
                ni = new ImageInfo(image.getImageInfo());
                ni.setUpdatedBy(m_CUser.getPersonID());
                ni.setImageSubType(0);
                try {
                    m_ImagingProxy.updateImageInfo(image.getImageInfo(), ni);
                    RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:removing previous face photo assignment:" + image.getImageInfo().getImageID());
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        }
        ni = new ImageInfo(cdimage.getImageInfo());
        ni.setUpdatedBy(m_CUser.getPersonID());
        ni.setImageSubType(CImage.IST_FACE_PHOTO);

        try {
            m_ImagingProxy.updateImageInfo(cdimage.getImageInfo(), ni);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
        RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:new face photo assignment:" + cdimage.getImageInfo().getImageID());
        // The files and patient modules, when present, reload the current patient so they show the
        // new assignment.
        IFiles m_FilesService = m_ImgOverviewListener.getApp().getServiceProvider(IFiles.class);
        if (m_FilesService != null) {
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:refresh to files module");
            m_FilesService.setPatient(m_CPatient);
        }
        IPatientModule m_PatientService = m_ImgOverviewListener.getApp().getServiceProvider(IPatientModule.class);
        if (m_PatientService != null) {
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:refresh to patient module");
            ((IRxModule) m_PatientService).setPatient(m_CPatient);
        } else {
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:patient module service is null");
        }
    }

    /**
     * Lets the overview listener move the shown image, or the whole stack when the user chooses
     * it, and removes the controls for that image ID on success; refused in study mode.
     */
    public void moveImage(ImageControl ctrl) {
        if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
            return;
        }
        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return;
        }
        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean moved = false;
        boolean moveStack = false;

        //check if we are operating on an image stack
        if (ctrl.isStackedControl()) {
            Object[] options = {ResBase.T_WHOLE_STACK, ResBase.T_CURRENT_LAYER};
            // The first button (YES_OPTION) moves the whole stack, while the second, which is
            // preselected, moves only the current layer.
            if (JOptionPane.showOptionDialog(m_MainPanel, ResBase.T_WHICH_IMAGES_TO_MOVE,
                    ResImg.L_MOVE_IMAGE,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]) == JOptionPane.YES_OPTION) {
                moveStack = true;
            }
        }

        if (moveStack) {
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
            ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
            try {
                for (ImageView imageView : imageViews) {
                    if (imageView != null) {
                        if (imageView.getViewImage() != null) {
                            cdimageStack.add(imageView.getViewImage());
                        }
                    }
                }
                // A stack move that throws is ignored and counts as not moved, so no controls are
                // removed.
                moved = m_ImgOverviewListener.moveImage(ctrl, cdimageStack);
            } catch (Exception e) {
            }
            cdimageStack.clear();
            cdimageStack = null;
        } else {
            moved = m_ImgOverviewListener.moveImage(ctrl, cdimage);
        }
        if (moved) {
            removeImageCtrls(cdimage);
        }
    }

    public CUser getUser() {
        return m_CUser;
    }

    /**
     * Repainting the main panel also repaints the image panel and every control inside it.
     */
    public void repaintFrame() {
        m_MainPanel.repaint();
    }

    /**
     * Clears the cursor on both panels so they inherit from their parents, then on every control.
     * A failure inside a control is logged and stops the loop.
     */
    public void resetCursor() {
        m_MainPanel.setCursor(null);
        m_ImagePanel.setCursor(null);
        if (m_ImageControls == null) {
            return;
        }
        try {
            for (ImageControl ctrl : this.m_ImageControls) {
                ctrl.resetCursor();
            }
        }catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    public void setCursor(Cursor cursor) {
        m_MainPanel.setCursor(cursor);
        m_ImagePanel.setCursor(cursor);
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setCursor(cursor);
        }
    }

    /**
     * Matches by image ID, so a clone of an open image counts as already in the frame.
     */
    private boolean isInFrame(int imageID) {
        for (CDecodedImage cdimage : m_Images) {
            if (cdimage != null) {
                if (cdimage.getImageID() == imageID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One-image wrapper around addImagesToStudy; both arguments must be non-null.
     */
    private void addImageToStudy(CDecodedImage cdimage, ImageControl ctrl) {
        if (cdimage == null || ctrl == null) {
            return;
        }
        ArrayList<CDecodedImage> tmpList = new ArrayList<CDecodedImage>(1);
        tmpList.add(cdimage);
        addImagesToStudy(tmpList, ctrl);
        tmpList.clear();
        tmpList = null;
    }

    /**
     * Inserts one study-image record per image into the template slot shown by the control,
     * linking study, slot, image and user. The record returned by the proxy is wrapped and
     * attached to the slot, so later reloads of the control include it. Controls without a view or
     * slot are ignored, and records inserted before a failure stay.
     */
    private void addImagesToStudy(ArrayList<CDecodedImage> cdimages, ImageControl ctrl) {
        StudyImage studyImage;
        CStudyImage cstudyImage;
        try {
            Study study = m_CStudy.getStudy();
            ImageView view = ctrl.getImageView();
            if (view != null) {
                CTemplateImage ctemplateImage = view.getCTemplateImage();
                if (ctemplateImage != null) {
                    for (CDecodedImage cdimage : cdimages) {
                        studyImage = new StudyImage();
                        studyImage.setStudyID(study.getStudyID());
                        studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
                        studyImage.setImageID(cdimage.getImageID());
                        studyImage.setUpdatedBy(m_CUser.getPersonID());
                        studyImage = m_ImagingProxy.insertStudyImage(studyImage);
                        cstudyImage = new CStudyImage(studyImage);
                        cstudyImage.setCDecodedImage(cdimage);
                        ctemplateImage.addCStudyImage(cstudyImage);
                    }
                    if (m_ImgOverviewListener != null) {
                        boolean resetFrame = false;
                        m_ImgOverviewListener.setOverviewImages(false); // must recalculate
                        m_ImgOverviewListener.notifyImageLoadListeners(); // update image browsers
                    }
                }
            }
        } catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel,
                    RxText.T_ERR_DB + "\n" + ex.getMessage(),
                    "Romexis",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Marks the image's study-image record with status 3 through the proxy, then removes it from
     * the slot and clears the view. The old record is copied first because the proxy call takes
     * both the original and the changed version.
     */
    private void detachFromStudy(CDecodedImage cdimage, ImageView view) {
        try {
            CTemplateImage ctemplateImage = view.getCTemplateImage();
            if (ctemplateImage != null) {
                CStudyImage cstudyImage = ctemplateImage.getCStudyImage(cdimage.getImageID());
                if (cstudyImage != null) {
                    StudyImage oldStudyImage = cstudyImage.getStudyImage();
                    StudyImage newStudyImage = new StudyImage(oldStudyImage);
                    newStudyImage.setStatus(3);
                    newStudyImage.setUpdatedBy(m_CUser.getPersonID());
                    newStudyImage.setUpdatedDate(0); //fills in current date
                    newStudyImage.setUpdatedTime(0); //fills in current time
                    m_ImagingProxy.updateStudyImage(oldStudyImage, newStudyImage);
                    ctemplateImage.removeCStudyImage(cstudyImage);
                    view.setViewImage(null); // ctrl needs to be updated after image has been detached
                    if (m_ImgOverviewListener != null) {
                        boolean resetFrame = false;
                        m_ImgOverviewListener.setOverviewImages(false); // must recalculate
                        m_ImgOverviewListener.notifyImageLoadListeners(); // update image browsers
                    }
                }
            }
        } catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel,
                    RxText.T_ERR_DB + "\n" + ex.getMessage(),
                    "Romexis",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Moves the topmost study image of the first slot to the second and, when swap is set and the
     * second slot has one, moves that one back to the first. Each move is persisted as an update
     * of the existing record to status 3 followed by the insert of a record with status 1 and the
     * other slot's template ID. Both views must have template images, and the first must hold a
     * topmost study image.
     */
    private void arrangeImages(ImageView view1, ImageView view2, boolean swap) { // images must have already been checked as topmost both in same study

        CTemplateImage ctemplateImage1 = view1.getCTemplateImage();
        CTemplateImage ctemplateImage2 = view2.getCTemplateImage();
        CStudyImage cstudyImage1 = ctemplateImage1.getTopmostStudyImage();
        CStudyImage cstudyImage2 = ctemplateImage2.getTopmostStudyImage();
        // Both template IDs are read before anything changes, so the swap half still targets the
        // original first slot.
        int templateImageID_1 = ctemplateImage1.getTemplateImageID();
        int templateImageID_2 = ctemplateImage2.getTemplateImageID();
        StudyImage studyImage1 = cstudyImage1.getStudyImage();
        StudyImage oldStudyImage = new StudyImage(studyImage1); // original instance must be provided for the proxy
        studyImage1.setStatus(3);
        studyImage1.setUpdatedBy(m_CUser.getPersonID());
        studyImage1.setUpdatedDate(0); //fills in current date
        studyImage1.setUpdatedTime(0); //fills in current time
        try {
            studyImage1 = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage1);
            studyImage1.setStatus(1);
            studyImage1.setTemplateImageID(templateImageID_2);
            studyImage1.setUpdatedDate(0); //fills in current date
            studyImage1.setUpdatedTime(0); //fills in current time
            studyImage1 = m_ImagingProxy.insertStudyImage(studyImage1);
            cstudyImage1.setStudyImage(studyImage1);
            ctemplateImage1.removeCStudyImage(cstudyImage1); // shift cstudyImage1 to template image 2
            ctemplateImage2.addCStudyImage(cstudyImage1);
        } catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel,
                    RxText.T_ERR_DB + "\n" + ex.getMessage(),
                    "Romexis",
                    JOptionPane.ERROR_MESSAGE);
        }

        // A failure in the first move is reported but does not stop the swap half.
        if (cstudyImage2 != null && swap) {
            StudyImage studyImage2 = cstudyImage2.getStudyImage();
            oldStudyImage = new StudyImage(studyImage2);
            studyImage2.setStatus(3);
            studyImage2.setUpdatedBy(m_CUser.getPersonID());
            studyImage2.setUpdatedDate(0); //fills in current date
            studyImage2.setUpdatedTime(0); //fills in current time
            try {
                studyImage2 = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage2);
                studyImage2.setStatus(1);
                studyImage2.setTemplateImageID(templateImageID_1);
                studyImage2.setUpdatedDate(0); //fills in current date
                studyImage2.setUpdatedTime(0); //fills in current time
                studyImage2 = m_ImagingProxy.insertStudyImage(studyImage2);
                cstudyImage2.setStudyImage(studyImage2);
                ctemplateImage2.removeCStudyImage(cstudyImage2); // shift cstudyImage2 to template image 1
                ctemplateImage1.addCStudyImage(cstudyImage2);
            } catch (Throwable ex) {
                RxLogWriter.LOG.error(ex);
                JOptionPane.showMessageDialog(m_MainPanel,
                        RxText.T_ERR_DB + "\n" + ex.getMessage(),
                        "Romexis",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        if (m_ImgOverviewListener != null) {
            boolean resetFrame = false;
            m_ImgOverviewListener.setOverviewImages(false); // must recalculate
        }
    }

    /**
     * Sets a control's weights inside its row or column panel and, when setToParent is set, the
     * same weights for that panel in the outer grid. getConstraints returns a copy, so changes
     * only take effect through setConstraints. Any exception, such as a parent that is not a
     * GridBag panel, is ignored.
     */
    private void setCtrlWeight(ImageControl ctrl, double wx, double wy, boolean setToParent) {
        try {
            JPanel panel = (JPanel) ctrl.getParent();
            if (setToParent) {
                GridBagLayout gbl = (GridBagLayout) m_ImagePanel.getLayout();
                GridBagConstraints gbc = gbl.getConstraints(panel); // must be done this way
                gbc.weightx = wx;
                gbc.weighty = wy;
                gbl.setConstraints(panel, gbc);
            }
            GridBagLayout gblSub = (GridBagLayout) panel.getLayout();
            GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
            gbcCtrl.weightx = wx;
            gbcCtrl.weighty = wy;
            gblSub.setConstraints(ctrl, gbcCtrl);
        } catch (Throwable e) {
        }
    }

    // TO BE OVERRIDDEN:
    public void setDefaultMode() {
    };

    public void activateROI(CAnnotation ROI) {
    };

    public void adjustContrast(int deltaX, int deltaY) {
    };

    public void disableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MultiImageFrame:disableAdjustmentPanel!");
    }

    public void enableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MultiImageFrame:enableAdjustmentPanel!");
    }

    /**
     * Returning null tells callers there is no pan-mode button; subclasses that have one override
     * this.
     */
    public AbstractButton getPanModeButton() {
        return null;
    }

    public AbstractButton getAnnoModeButton() {
        return null;
    }

    public IRxApplication getIRxApplication() {
        return m_App;
    }
    
    /**
     * Moves the maximized view to the previous or next image. In full-screen mode the current
     * control switches its content to the target. Otherwise the maximized control is restored,
     * every control shown, and the target maximized. Returns the target, or the given control when
     * there is only one control or no target.
     */
    public ImageControl maximizePrevNextCtrl(ImageControl ctrl, boolean prev) {
        if (m_ImageControls.size() == 1) {
            return ctrl;
        }
        boolean fullscreenmode=false;
        if(m_MaximizedCtrl != null && m_MaximizedCtrl.m_IsFullScreenMode) {
            fullscreenmode=true; 
        }        
        //un-maximize
        if (m_MaximizedCtrl != null && !fullscreenmode) {
            for (ImageControl c : m_ImageControls) {
                c.setAdjustVisible(true);
                c.setVisible(true);
            }
            this.setWeights();

            m_MaximizedCtrl.toggleMaximize(false);
            m_MaximizedCtrl = null;

        }
        ImageControl tomax = getPrevNextImageControl(ctrl, prev);
        if (tomax != null) {
            if(fullscreenmode) {
                ctrl.fullScreenSwitch(tomax);
                
            } else {
                maximizeImageCtrl(tomax);
                tomax.toggleMaximize(false);
            }
            return tomax;
        } else {
            RxLogWriter.LOG.debug("tomax is null");
            return ctrl;
        }
    }

    /**
     * Collects the non-void controls that have images and sorts them by exposure order when both
     * compared controls have template images, and by layout order number otherwise. It then finds
     * the given control and steps one place with wrap-around: with three controls and the current
     * one at index 0, prev gives index 2 and next gives index 1. A control not in the list is
     * treated as index 0.
     */
    public ImageControl getPrevNextImageControl(ImageControl ctrl, boolean prev) {
        if (m_ImageControls.size() == 1) {
            return ctrl;
        }
        //assemble images controls
        LinkedList<ImageControl> controls = new LinkedList<ImageControl>();
        for (ImageControl c : m_ImageControls) {
            if (c != null) {
                if (!c.isVoid() && c.hasImage()) {
                    controls.add(c);
                    RxLogWriter.LOG.debug("Adding control : [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));
                }
            }
        }
        //sort images controls by exposure order or layout number

        Collections.sort(controls, new Comparator<ImageControl>() {
            @Override
            public int compare(ImageControl ic1, ImageControl ic2) {
                if (ic1.hasTemplateImage(true) && ic2.hasTemplateImage(true)) {
                    int ord1 = ic1.getImageView().getCTemplateImage().getExposureOrder();
                    int ord2 = ic2.getImageView().getCTemplateImage().getExposureOrder();
                    return ord1 - ord2;
                } else {
                    //no template images
                    int ord1 = getLayoutOrderNumber(ic1);
                    int ord2 = getLayoutOrderNumber(ic2);
                    return ord1 - ord2;
                }
            }
        });
        //just logging below
        for (ImageControl c : controls) {
            int imgId = c.getImageView().getViewImage().getImageID();
            RxLogWriter.LOG.debug("after sort control " + imgId + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));
        }
        //get next/prev control 
        ImageControl tomax = null;
        //loop through controls and find the next/prev one
        int currIndex = 0;
        //find current control
        for (int i = 0; i < controls.size(); i++) {
            ImageControl c = controls.get(i);

            //just logging below:
            int imgId = -1;
            // Only used for logging, but it still requires the given control to show an image.
            int ctrlId = ctrl.getImageView().getViewImage().getImageID();
            if (c.hasImage()) {
                imgId = c.getImageView().getViewImage().getImageID();
            }
            RxLogWriter.LOG.debug("checking c:c: img: " + imgId + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c)
                    + " with the maxctrl: c: img: " + ctrlId
                    + " [" + ctrl.getRow() + "," + ctrl.getCol() + "] layoutNumber: " + getLayoutOrderNumber(ctrl));

            if (c.hasImage() && c.equals(ctrl)) {
                currIndex = i;
                break;
            }

        }
        ImageControl currentControl = controls.get(currIndex);
        RxLogWriter.LOG.debug("current maxCtrl: img: " + currentControl.getImageView().getViewImage().getImageID() + " [" + currentControl.getRow() + "," + currentControl.getCol() + "] layoutNumber: " + getLayoutOrderNumber(currentControl));

        int controlToMax = currIndex;
        //find image control
        if (prev) {
            boolean bFound = false;
            do {
                controlToMax--;
                if (controlToMax < 0) {
                    controlToMax = controls.size() - 1;
                }
                ImageControl c = controls.get(controlToMax);

                if (c.hasImage()) {
                    RxLogWriter.LOG.debug("checking c img: " + c.getImageView().getViewImage().getImageID() + " index: " + controlToMax + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));

                    bFound = true;
                    tomax = c;
                    RxLogWriter.LOG.debug("found tomax  img: " + tomax.getImageView().getViewImage().getImageID() + " index: " + controlToMax + " [" + tomax.getRow() + "," + tomax.getCol() + "] layoutNumber: " + getLayoutOrderNumber(tomax));
                    break;
                } else {
                    RxLogWriter.LOG.debug("skipping empty c index: " + controlToMax + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));

                }
            } while (!bFound);
        } else {
            boolean bFound = false;
            do {
                controlToMax++;
                if (controlToMax > controls.size() - 1) {
                    controlToMax = 0;
                }
                ImageControl c = controls.get(controlToMax);
                if (c.hasImage()) {
                    RxLogWriter.LOG.debug("checking c img: " + c.getImageView().getViewImage().getImageID() + " index: " + controlToMax + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));

                    bFound = true;
                    tomax = c;
                    RxLogWriter.LOG.debug("found tomax  img: " + tomax.getImageView().getViewImage().getImageID() + " index: " + controlToMax + " [" + tomax.getRow() + "," + tomax.getCol() + "] layoutNumber: " + getLayoutOrderNumber(tomax));
                    break;
                } else {
                    RxLogWriter.LOG.debug("skipping empty c index: " + controlToMax + " [" + c.getRow() + "," + c.getCol() + "] layoutNumber: " + getLayoutOrderNumber(c));
                }
            } while (!bFound);
        }
        if (tomax != null) {
            return tomax;
        } else {
            RxLogWriter.LOG.debug("tomax is null");
            return ctrl;
        }

    }

    /**
     * Layout order number of a control's cell, or 0 when no layout exists yet.
     */
    protected int getLayoutOrderNumber(ImageControl ic) {
        if (m_ViewLayout == null) {
            return 0;
        }
        int order = m_ViewLayout.getCellOrderNumber(ic.getRow(), ic.getCol());
        return order;
    }

    /**
     * Toggles. When nothing is maximized, the given control becomes the maximized one, every other
     * control is hidden and unselected, and it receives weight 1000 in both its panel and the
     * outer grid. When a control is already maximized, any argument restores all controls and
     * recomputes the weights. Returns false only when there is a single control.
     */
    public boolean maximizeImageCtrl(ImageControl ctrl) {
        if (m_MaximizedCtrl == null) {
            if (m_ImageControls.size() == 1) {
                return false; // only one image control
            }
            m_MaximizedCtrl = ctrl;
            boolean setToParent = false;
            for (ImageControl c : m_ImageControls) {
                if (c != ctrl) {
                    setCtrlWeight(ctrl, 0.1, 0.1, setToParent);
                    c.setAdjustVisible(false);
                    c.setVisible(false);
                    c.setSelected(false);
                }
            }
            setToParent = true;
            setCtrlWeight(ctrl, 1000, 1000, setToParent);
            ctrl.setSelected(true);
            setSelectedCtrl(ctrl);

        } else {
            for (ImageControl c : m_ImageControls) {
                c.setAdjustVisible(true);
                c.setVisible(true);
            }
            setWeights();
            m_MaximizedCtrl = null;
        }
        return true;
    }

    /**
     * Removes every control showing an image with this ID. Each removal rebuilds m_ImageControls,
     * so the scan restarts on a fresh copy after every hit, and an identity set of handled
     * instances ends the loop. Example: an image open in two controls, the second as a read-only
     * clone, takes three passes: two removals and one pass that finds nothing.
     */
    public void removeImageCtrls(CDecodedImage cdimage) { 
        int imageID = cdimage.getImageID();
        ImageControl ctrlToBeRemoved = null;
        CDecodedImage imageToBeRemoved = null;
        CDecodedImage image = null;

        Set<CDecodedImage> removedImages = Collections.newSetFromMap(new IdentityHashMap<CDecodedImage, Boolean>());
        boolean rescan = true;
        while (rescan) {
            rescan = false;
            //copy image control list to overcome concurrentmodificationexceptions
            LinkedList<ImageControl> ctrlListCopy = new LinkedList<ImageControl>(m_ImageControls);

            for (ImageControl ctrl : ctrlListCopy) {
                ctrlToBeRemoved = null;
                imageToBeRemoved = null;
                ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
                for (ImageView imageView : imageViews) {
                    if (imageView != null) {
                        image = imageView.getViewImage();
                        if (image != null) {
                            // When several views of one control match, the last one found is the
                            // instance removed in this pass.
                            if (image.getImageID() == imageID && !removedImages.contains(image)) {
                                ctrlToBeRemoved = ctrl;
                                imageToBeRemoved = image;
                            }
                        }
                    }
                }
                if (ctrlToBeRemoved != null && imageToBeRemoved != null) {
                    removedImages.add(imageToBeRemoved);
                    removeImageCtrl(ctrlToBeRemoved, imageToBeRemoved);
                    rescan = true; // the controls may have been rebuilt, so scan the current list again
                    break;
                }
            }
            ctrlListCopy.clear();
        }
    }

    /**
     * Returns the first stack list containing the image, compared with equals, or null when the
     * image is stored on its own.
     */
    private ArrayList<CDecodedImage> getAssociatedImages(CDecodedImage cdimage) { // search m_BrowserImageSets for associated images
        for (Object o : m_BrowserImageSets) {
            if (o instanceof ArrayList) {
                ArrayList<CDecodedImage> stack = (ArrayList<CDecodedImage>) o;
                if (stack != null) {
                    if (stack.contains(cdimage)) {
                        return stack;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Saves the edits and thumbnail of an image whose status is 1 before it is dropped from the
     * frame.
     */
    private void updateCloseForCDImage(CDecodedImage image) {
        if (image != null) {
            CImage cimage = image.getCImage();
            boolean isClosing = true;
            if (cimage.getImageInfo().getStatus() == 1) {
                updateImage(image, isClosing);
                updateThumbnail(image);
            }
        }
    }

    public void setSelectedCtrl(ImageControl ctrl, boolean force) {
    }

    /**
     * Shorthand for a non-forced selection; the base implementation of both forms does nothing.
     */
    public void setSelectedCtrl(ImageControl ctrl) {
        setSelectedCtrl(ctrl, false);
    }

    /**
     * Drops an image, or its whole stack, from both lists after saving it, unloads the control
     * and, when more than one control exists, removes that control's outer row or column cell and
     * rebuilds. It then ends maximized state, shows the overview when no image remains and moves
     * the selection to the first control still showing an image.
     */
    public void removeImageCtrl(ImageControl ctrl, CDecodedImage cdimage) {
        ArrayList<CDecodedImage> imageStack = getAssociatedImages(cdimage);
        boolean was_selected = ctrl.isSelected();
        if (imageStack == null || imageStack.isEmpty()) { // individual image
            updateCloseForCDImage(cdimage);
            m_Images.remove(cdimage);
            // A single image is stored either directly in m_BrowserImageSets or as the first
            // element of a list; the direct case is handled by the else branch.
            if (!m_BrowserImageSets.contains(cdimage)) {

                //checking if an instance of cdimage exists in another stacked image set
                ArrayList removeStackO = null;
                for (Object o : m_BrowserImageSets) {
                    if (o == null || !(o instanceof ArrayList)) {
                        continue;
                    }
                    ArrayList imageStackO = (ArrayList) o;
                    if (imageStackO.size() > 0) {
                        Object stacko = imageStackO.get(0);
                        if (stacko instanceof CDecodedImage) {
                            CDecodedImage cdimage2 = (CDecodedImage) stacko;
                            if (cdimage2.getImageID() == cdimage.getImageID()) {
                                removeStackO = imageStackO;
                                break;
                            }
                        }
                        if (stacko instanceof CStudyImage) {
                            CDecodedImage cdimage2 = ((CStudyImage) stacko).getCDecodedImage();
                            if (cdimage2.getImageID() == cdimage.getImageID()) {
                                removeStackO = imageStackO;
                                break;
                            }
                        }

                    }
                }
                if (removeStackO != null) {
                    RxLogWriter.LOG.debug("MultiImageFrame:removeImageCtrl:removing from stacked image sets:" + cdimage.getImageID());
                    m_BrowserImageSets.remove(removeStackO);
                }

            } else {
                m_BrowserImageSets.remove(cdimage);
            }
        } else { // image in image stack
            // Every member of the stack is saved and leaves m_Images, then the stack list itself
            // is removed and emptied.
            for (CDecodedImage image : imageStack) {
                if (image != null) {
                    updateCloseForCDImage(image);
                    m_Images.remove(image);
                }
            }
            m_BrowserImageSets.remove(imageStack);
            imageStack.clear();
            imageStack = null;
        }

        ctrl.setImage(null, m_ShowAnnotations);

        // The index of the outer panel that contains the control is the cell index passed to
        // removeCell. When only one control exists, it keeps its slot and simply becomes empty.
        if (m_ImageControls.size() > 1) { // more than one control present => remove column/row
            Component[] components = m_ImagePanel.getComponents(); // components are panels
            boolean found = false;
            for (int n = 0; !found && n < components.length; n++) {
                if (components[n] instanceof JPanel) {
                    JPanel panel = (JPanel) components[n];
                    Component[] cs = panel.getComponents(); // controls in panel
                    for (int i = 0; !found && i < cs.length; i++) {
                        if (cs[i] == ctrl) {
                            found = true;
                        }
                    }
                    if (found) {
                        m_ViewLayout.removeCell(n);
                    }
                }
            }
            setImageLayout();
        }
        // Calling maximizeImageCtrl while a control is maximized restores all controls.
        if (m_MaximizedCtrl != null) {
            maximizeImageCtrl(m_MaximizedCtrl); // demaximize
        }
        m_MaximizedCtrl = null;

        boolean allclosed = true;
        //check if we have any images open
        for (ImageControl ic : m_ImageControls) {
            if (ic.getImageView() != null) {
                if (ic.getImageView().getViewImage() != null) {
                    allclosed = false;
                }
            }
        }
        if (allclosed && m_ImgOverviewListener != null) {
            m_ImgOverviewListener.showOverview(true);
        }

        // Selection only moves when the removed control was selected, so a different existing
        // selection is kept.
        if (was_selected) {
            for (ImageControl ic : m_ImageControls) {
                if (ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
                    setSelectedCtrl(ic);
                    ic.setSelected(true);
                    break;
                }
            }
        }
        setDefaultMode();
        notifyListenersForImgChange();
    }

    public int getImageControlNonEmptyCount() {
        int count = 0;
        for (ImageControl ctrl : m_ImageControls) {
            if (ctrl != null) {
                if (!ctrl.isVoid()) {
                    if (ctrl.getImageView() != null) {
                        if (ctrl.getImageView().getViewImage() != null) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Images are collected first and removed afterwards, because every removal rebuilds
     * m_ImageControls. The confirmation is only asked when more than one control shows an image.
     */
    public void removeAllImageCtrl() {
        if ((m_ImageControls != null) && (this.getImageControlNonEmptyCount() > 1)) {//more than one image being open
            int res = JOptionPane.showConfirmDialog(m_ImagePanel, null, "Close all images?", JOptionPane.OK_CANCEL_OPTION);
            if (res == JOptionPane.CANCEL_OPTION) {
                RxLogWriter.LOG.debug("Close all canceled");
                return;
            }
        }

        ArrayList<CDecodedImage> cdImages = new ArrayList<CDecodedImage>();
        for (ImageControl ctrl : m_ImageControls) {
            if (ctrl == null) {
                continue;
            }
            if (ctrl.getImageView() == null) {
                continue;
            }
            CDecodedImage cdimage = ctrl.getImageView().getViewImage();
            if (cdimage != null) {
                cdImages.add(cdimage);
            }
        }
        for (CDecodedImage cdimage : cdImages) {
            removeImageCtrls(cdimage);
        }
    }

    /**
     * Completes a drag that started on m_ImageCtrlOnPressed. Dropping on another control moves or
     * swaps the top images, and dropping outside any control (ctrl null) detaches the image. Both
     * ends must show their topmost image. In study mode the change is persisted first, and images
     * of different types are refused.
     */
    public void setImageCtrlOnReleased(ImageControl ctrl) { // moves image (in study mode move is only arrange among the slots) (ctrl pointed at mouse when released)
        boolean imgListChanged = false;
        if ((m_ImageCtrlOnPressed != null) && (m_ImageCtrlOnPressed != ctrl)) { // selection area (ctrl == null) allowed only in nonstudy mode
            if (ctrl != null) {
                if (ctrl.isVoid()) {
                    return;
                }
            }
            if (m_ImageCtrlOnPressed.isShowingTopmostImage() && (ctrl == null || ctrl.isShowingTopmostImage())) { // topmost images only

                ImageView view1 = m_ImageCtrlOnPressed.getImageView();
                if (view1 != null) { // existing image
                    if (ctrl != null) { // image arrangement requested

                        CDecodedImage cdimage1 = view1.getViewImage();
                        if (cdimage1 == null) {
                            return;
                        }
                        int imageType1 = cdimage1.getImageType();
                        int imageType2 = imageType1;
                        ImageView view2 = ctrl.getImageView();
                        CDecodedImage cdimage2 = null;
                        if (view2 != null) {
                            cdimage2 = view2.getViewImage();
                            imageType2 = view2.getImageType();
                        }

                        int ret;
                        // Outside study mode, dropping on an occupied control swaps the images and
                        // dropping on an empty one moves the image.
                        boolean swap = true; // default is always swap for non study mode
                        if (m_CStudy != null) {
                            if (imageType1 != imageType2) {
                                JOptionPane.showMessageDialog(m_MainPanel,
                                        ResBase.T_INCOMPATIBLE_IMAGE_TYPES,
                                        ResBase.T_ARRANGE_IMAGES,
                                        JOptionPane.WARNING_MESSAGE);
                                m_ImageCtrlOnPressed = null;
                                return;
                            }
                            if (cdimage2 != null) { // arrange only in case of an existing image in the ctrl
                                String[] options = {ResBase.T_MOVE_IMAGE, ResBase.T_SWAP_IMAGES, ResBase.L_CANCEL};
                                int optionType = JOptionPane.YES_NO_OPTION;
                                Icon icon = null;
                                Object initialValue = null;
                                // The dialog returns 0 for move, 1 for swap, and 2 or -1 for
                                // cancel or closing, which abort without clearing the drag state.
                                int option = JOptionPane.showOptionDialog(m_MainPanel,
                                        ResBase.T_ARRANGE_IMAGES_IN_STUDY,
                                        ResBase.T_ARRANGE_IMAGES,
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        icon,
                                        options,
                                        initialValue);

                                swap = option == 1;
                                ret = 0;
                                if (option > 1 || option < 0) {
                                    return;
                                }

                            } else {
                                ret = 0; // no image in target control - arrange anyway
                                swap = false;
                            }
                            if (ret != JOptionPane.OK_OPTION) {
                                return;
                            }
                            // Persisting happens before the controls change; arrangeImages reports
                            // its own errors, and the control update below runs either way.
                            arrangeImages(view1, view2, swap);
                        }
                        // A swap replaces the top image on both controls and selects the target; a
                        // move takes the image off the source and adds it on top of the target.
                        if (swap && cdimage2 != null) {
                            ctrl.removeTopMostImage(m_ShowAnnotations);
                            m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
                            ctrl.addImage(cdimage1, m_ShowAnnotations);
                            m_ImageCtrlOnPressed.addImage(cdimage2, m_ShowAnnotations);
                            setSelectedCtrl(ctrl);

                        } else {
                            m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
                            ctrl.addImage(cdimage1, m_ShowAnnotations);
                        }

                    } else { // image detach requested
                        // In study mode a detach first asks for confirmation and removes the study
                        // record. The image then leaves m_Images and, when it belongs to a stack,
                        // that stack list too.
                        CDecodedImage cdimage = view1.getViewImage();
                        if (m_CStudy != null) { // in study mode
                            int ret = JOptionPane.showConfirmDialog(m_MainPanel,
                                    ResBase.T_DETACH_IMAGE_FROM_STUDY,
                                    ResBase.T_DETACH_IMAGE,
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                            if (ret != JOptionPane.OK_OPTION) {
                                return;
                            }
                            detachFromStudy(cdimage, view1);
                        }
                        ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(cdimage);
                        if (imageStackToBeRemoved != null) {
                            imageStackToBeRemoved.remove(cdimage);
                            m_Images.remove(cdimage);
                        } else {
                            m_Images.remove(cdimage);
                        }

                        m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
                        // When the source control is left empty: outside study mode the control
                        // and its layout cell are removed; in study mode the slot stays, and only
                        // the browser list and listeners are updated.
                        if (m_ImageCtrlOnPressed.getImageView() == null || m_ImageCtrlOnPressed.getImageView().getViewImage() == null) {
                            if (m_CStudy == null) {
                                removeImageCtrl(m_ImageCtrlOnPressed, cdimage);
                            } else {
                                if (m_BrowserImageSets.contains(cdimage)) {
                                    m_BrowserImageSets.remove(cdimage);
                                }
                                notifyListenersForImgChange();
                            }
                        }
                        imgListChanged = true;

                    }
                    setWeights();
                    m_ImagePanel.revalidate();
                    repaintFrame();
                }
            } else {
                //display popup: "only topmost can be arranged"
                JOptionPane.showMessageDialog(m_MainPanel,
                        ResBase.T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED,
                        ResBase.T_ARRANGE_IMAGES,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        m_ImageCtrlOnPressed = null;
        m_ImageCtrlOnTarget = null;
        if (imgListChanged) {
            notifyListenersForImgChange();
        }
    }

    /**
     * Builds the initial one-row layout, then assembles the title panel and the image panel inside
     * the surround panel. The close button asks the application's imaging service to close all
     * images, so m_App must be set when it is clicked.
     */
    private void create_GUI() {
        setImageLayout(m_DefaultRowLayout, true);
        m_MainPanel.setLayout(new BorderLayout());
        m_StudyTitlePanel.add(PanelFactory.createFillerX());
        m_StudyTitlePanel.add(m_StudyTitleLabel);
        m_StudyTitlePanel.add(Box.createHorizontalGlue());
        JButton close = new JButton(ResUI.loadIcon("i_image_close_primary.png"));
        close.setRolloverIcon(ResUI.loadIcon("i_image_close_selected.png"));
        close.setSelectedIcon(ResUI.loadIcon("i_image_close_selected.png"));
        close.setOpaque(false);
        close.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        close.addActionListener((ActionEvent ae) -> {
            IImagingServices iis = m_App.getServiceProvider(IImagingServices.class);
            if (iis != null) {
                iis.closeAllImages();
            }
        });

        LayoutTools.setComponentSize(close, 14, 14);
        m_StudyTitlePanel.add(close);
        m_StudyTitlePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        Border b1 = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(67, 68, 70));
        Border b2 = BorderFactory.createEmptyBorder(2, 6, 2, 6);

        m_StudyTitlePanel.setBorder(BorderFactory.createCompoundBorder(b1, b2));
        m_StudyTitleLabel.setForeground(Color.WHITE);
        m_StudyTitleLabel.setFont(new Font("Roboto Medium", Font.PLAIN, 14));

        m_StudySurroundPanel.setOpaque(false);
        m_StudySurroundPanel.setLayout(new BorderLayout());
        m_StudySurroundPanel.add(m_StudyTitlePanel, BorderLayout.NORTH);
        m_StudySurroundPanel.add(m_ImagePanel, BorderLayout.CENTER);

        m_StudyTitlePanel.setOpaque(false);
        m_ImagePanel.setOpaque(false);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_MainPanel.add(m_StudySurroundPanel, BorderLayout.CENTER);
        m_MainPanel.setOpaque(false);
    }

    /**
     * Walks controls and layout cells in step and returns the free, non-void, type-matching
     * control in the row or column with the fewest cells; ties keep the earliest. Example: layout
     * {3,1,2} with every slot free returns the single control of the second row. 100 is only a
     * starting bound, so a row of 100 or more cells is never picked.
     */
    public ImageControl findWidestFreeImageControl(int imageType) {
        ImageControl widest = null;
        int minCols = 100; // larger than the maximum number of columns
        Iterator<ImageControl> it = m_ImageControls.iterator();
        int[] layoutRows = this.m_ViewLayout.getLayout(); // amount of columns in rows
        for (int n = 0; n < layoutRows.length; n++) {
            for (int m = 0; m < layoutRows[n]; m++) {
                if (it.hasNext()) {
                    ImageControl ctrl = it.next();
                    if (!ctrl.hasImage()) {
                        if (!ctrl.isVoid()) {
                            if (imageType <= 0 || ctrl.getImageType() == imageType) {
                                if (layoutRows[n] < minCols) {
                                    widest = ctrl;
                                    minCols = layoutRows[n];
                                }
                            }
                        }
                    }
                }
            }
        }
        return widest;
    }

    /**
     * First free, non-void control in layout order whose type matches; an imageType of 0 or less
     * accepts any control.
     */
    public ImageControl findFirstFreeImageControl(int imageType) {
        for (ImageControl ctrl : m_ImageControls) {
            if (!ctrl.hasImage()) {
                if (!ctrl.isVoid()) {
                    if (imageType <= 0 || ctrl.getImageType() == imageType) {
                        return ctrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Borders apply only when the layout has more than one row or column panel, and close buttons
     * are hidden in study mode. Row and column are 1-based and raise m_MaxRow and m_MaxCol.
     */
    protected ImageControl createImageControl(int row, int col) {
        int[] layout = m_ViewLayout.getLayout();
        ImageControl ctrl = new ImageControl(m_ParentFrame, this, layout.length == 1 ? false : m_SetBorders, m_ShowTitlePanel, row, col);
        ctrl.setPaintSelection(m_PaintSelection);
        ctrl.showCloseButton(m_CStudy == null); // close button hidden in study mode
        ctrl.setPaintImageDate(m_PaintImageDate);
        m_MaxRow = Math.max(m_MaxRow, row);
        m_MaxCol = Math.max(m_MaxCol, col);
        return ctrl;
    }

    /**
     * Adds cols controls left to right in one GridBag row, each starting with weight 1 and filling
     * its cell; setWeights adjusts the weights later.
     */
    private void addControlsToRow(JPanel panel, int row, int cols) {
        panel.setLayout(new java.awt.GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        for (int n = 0; n < cols; n++) {
            ImageControl ctrl = createImageControl(row + 1, n + 1);
            m_ImageControls.add(ctrl);
            panel.add(ctrl, gbc);
            gbc.gridx++;
        }
    }

    /**
     * Column counterpart of addControlsToRow: rows controls stacked top to bottom in one GridBag
     * column.
     */
    private void addControlsToColumn(JPanel panel, int rows, int col) {
        panel.setLayout(new java.awt.GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        for (int n = 0; n < rows; n++) {
            ImageControl ctrl = createImageControl(n + 1, col + 1);
            m_ImageControls.add(ctrl);
            panel.add(ctrl, gbc);
            gbc.gridy++;
        }
    }

    /**
     * Refills freshly built controls from m_BrowserImageSets in order. A stack is represented by
     * its middle element for the type checks, and imageType stays 0, so no type filter applies.
     * Sets that find no slot are removed from both lists after the loop rather than during it,
     * because the loop iterates m_BrowserImageSets.
     */
    private void setImagesToControls() {
        int imageType = 0;
        m_LastSelectedCtrl = null;
        LinkedList<CDecodedImage> imagesToBeRemoved = null;
        ArrayList imageStackO;
        ArrayList<CDecodedImage> imageStack;
        CDecodedImage cdimage = null;
        for (Object o : m_BrowserImageSets) {
            ImageControl ctrl = null;
            imageStack = null;
            cdimage = null;

            if (o != null && o instanceof CDecodedImage) {
                cdimage = (CDecodedImage) o;
            } else if (o != null && o instanceof ArrayList) {
                imageStackO = (ArrayList) o;
                if (imageStackO.size() > 0) {
                    Object stacko = imageStackO.get(imageStackO.size() / 2);
                    if (stacko instanceof CDecodedImage) {
                        cdimage = (CDecodedImage) stacko;
                        imageStack = imageStackO;
                    }
                    // A stack of CStudyImage entries is converted into a list of their decoded
                    // images before it is placed.
                    if (stacko instanceof CStudyImage) {
                        cdimage = ((CStudyImage) stacko).getCDecodedImage();
                        imageStack = new ArrayList<CDecodedImage>();
                        for (Object oo : imageStackO) {
                            imageStack.add(((CStudyImage) oo).getCDecodedImage());
                        }
                        if (imageStack.size() == 1) {
                            o = imageStack.get(0); //workaround for converting imageStacks with single image
                        }
                    }
                }
            }
            if (cdimage == null) {
                continue;
            }
            // Same slot preference as addImageToFrame: fewest-cell row or column when the image
            // type equals the layout type, first free control otherwise.
            if (((cdimage.getImageType() == 1) && (m_ViewLayout.getLayoutType() == 1))
                    || ((cdimage.getImageType() == 2) && (m_ViewLayout.getLayoutType() == 2))) {

                ctrl = findWidestFreeImageControl(imageType);
            }
            if (ctrl == null) {
                ctrl = findFirstFreeImageControl(imageType);
            }
            if (ctrl != null) { // image slot was found
                if (o != null && o instanceof CDecodedImage) {
                    ctrl.setImage(cdimage, m_ShowAnnotations);
                } else if (o != null && o instanceof ArrayList) {
                    ctrl.setImageStack(imageStack, m_ShowAnnotations);
                }
            } else {
                // Overflow happens when the grid has fewer usable slots than registered sets; such
                // sets are collected here and removed below.
                RxLogWriter.LOG.debug("Out of image slots ...");
                if (imagesToBeRemoved == null) {
                    imagesToBeRemoved = new LinkedList<CDecodedImage>();
                }
                imagesToBeRemoved.add(cdimage);
            }

        }
        boolean removed = false;
        if (imagesToBeRemoved != null) {
            for (CDecodedImage image : imagesToBeRemoved) {
                m_Images.remove(image);
                removed = true;
                ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(image);
                if (imageStackToBeRemoved != null) {
                    m_BrowserImageSets.remove(imageStackToBeRemoved); // remove associated image stack
                    imageStackToBeRemoved.clear();
                }
            }
            imagesToBeRemoved.clear();
        }

        setWeights(); // setWeights triggers resizeImageControls() - no need to do setZoomToFit()
        if (removed) {
            notifyListenersForImgChange();
        }
    }

    /**
     * Assigns each non-void control the template slot at its row and column when that slot's
     * status is 1, then registers the slot's study images: each decoded image goes into m_Images,
     * and lists of the slot's non-null images go into m_BrowserImageSets. clearLists runs first,
     * so both lists reflect only the template.
     */
    protected void setTemplateImagesToControls() {
        if (m_CTemplate == null) {
            return;
        }
        clearLists();

        int col;
        int row;
        boolean added = false;

        for (ImageControl ctrl : m_ImageControls) {
            if (ctrl.isVoid()) {
                continue;
            }
            col = ctrl.getCol();
            row = ctrl.getRow();
            if (m_CTemplate == null) {
                RxLogWriter.LOG.debug("m_CTemplate is null at col " + col + ", row " + row);
                continue;
            }
            CTemplateImage ctimage = m_CTemplate.getImageByRowAndCol(row, col);
            if (ctimage != null) {
                if (ctimage.getTemplateImage().getStatus() == 1) {
                    ctrl.setCTemplateImage(ctimage, m_ShowAnnotations);
                    this.setModes(ctrl);
                    LinkedList<CStudyImage> studyImages = ctimage.getCStudyImages();
                    ArrayList<CDecodedImage> imageStack;
                    if (studyImages != null) {
                        for (CStudyImage csimage : studyImages) {
                            CDecodedImage cdimage = csimage.getCDecodedImage();
                            if (cdimage != null) {
                                m_Images.add(cdimage);
                            }
                            imageStack = new ArrayList<CDecodedImage>(studyImages.stream().map(CStudyImage::getCDecodedImage).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList()));
                            m_BrowserImageSets.add(imageStack);
                            added = true;
                        }
                    }
                }
            }
        }
        setWeights(); // setWeights triggers resizeImageControls() - no need to do setZoomToFit()

        if (added) {
            notifyListenersForImgChange();
        }
    }

    /**
     * Full rebuild from m_ViewLayout. Old controls are unloaded and cleaned up before the list is
     * cleared. With type 1 each count becomes a row panel stacked vertically, otherwise a column
     * panel placed horizontally; {2,3} with type 1 gives controls (1,1),(1,2) and
     * (2,1),(2,2),(2,3). The slots are then refilled from the template or from m_BrowserImageSets.
     */
    public void setImageLayout() {
        RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout1");
        for (ImageControl ic : m_ImageControls) {
            ic.setImage(null, m_ShowAnnotations); // unload images and free associated resources
        }
        m_LastSelectedCtrl = null;
        // Every rebuild hides the study title and border; setStudyLayout shows them again after
        // calling it.
        m_StudyTitlePanel.setVisible(false);
        m_StudyTitleLabel.setText(null);
        m_StudySurroundPanel.setBorder(null);
        m_MaximizedCtrl = null;
        m_ImagePanel.removeAll();
        m_MaxRow = 1;
        m_MaxCol = 1;
        cleanupImageControls();
        m_ImageControls.clear();
        int[] layout = m_ViewLayout.getLayout();
        int type = m_ViewLayout.getLayoutType();
        // Recording the private copy here means a later call with this same object takes the
        // identity shortcut in setImageLayout(ImageLayout, boolean).
        m_LastSetted = m_ViewLayout;
        
        m_ImagePanel.setLayout(new GridBagLayout());
        m_GBConstraints.weighty = 1;
        m_GBConstraints.weightx = 1;
        m_GBConstraints.fill = java.awt.GridBagConstraints.BOTH;
        for (int n = 0; n < layout.length; n++) {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            if (type == 1) {
                addControlsToRow(panel, n, layout[n]);
                m_GBConstraints.gridx = 0;
                m_GBConstraints.gridy = n;
            } else {
                addControlsToColumn(panel, layout[n], n);
                m_GBConstraints.gridx = n;
                m_GBConstraints.gridy = 0;
            }
            m_ImagePanel.add(panel, m_GBConstraints);
        }
        m_ImagePanel.revalidate();
        // try to fill in cells with same CTemplateImage/CDecodedImages
        if (m_CTemplate != null) { // must check against studyimages
            setTemplateImagesToControls();
        } else { // must check against m_BrowserImageSets
            if (!m_Images.isEmpty()) {
                // go through each image set present in the m_BrowserImageSets list, find a free image control, etc.
                int c = 0;
                // A ConcurrentModificationException while refilling is retried up to 10 times, 10
                // ms apart; after that the refill is abandoned and the controls may stay empty.
                while (true) {
                    try {
                        setImagesToControls();
                        break;
                    } catch (ConcurrentModificationException cme) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        c++;
                        if (c >= 10) {
                            break;
                        }
                    }
                }
            }
        }
        this.resizeImageControls();
    }

    /**
     * Each control gets weights from its images, and each outer panel gets the largest of its
     * controls' heights in a row layout or widths in a column layout, but at least 0.5. Example: a
     * row whose controls weigh 0.3 and 0.4 gets 0.5, one with 0.3 and 1.2 gets 1.2.
     */
    public void setWeights() {
        Component[] components = m_ImagePanel.getComponents();
        boolean rowLayout = (this.m_ViewLayout.getLayoutType() == 1);
        for (int n = 0; n < components.length; n++) {
            double maxWeight = 0.5; // must not be set to zero
            ImageControl ctrl = null;
            if (components[n] instanceof JPanel) {
                JPanel panel = (JPanel) components[n];
                GridBagLayout gblSub = (GridBagLayout) panel.getLayout();
                Component[] cs = panel.getComponents(); // controls in panel
                for (int i = 0; i < cs.length; i++) {
                    if (cs[i] instanceof ImageControl) {
                        ctrl = (ImageControl) cs[i];
                        GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
                        gbcCtrl.weightx = ctrl.getImageWeightX(m_Images);
                        gbcCtrl.weighty = ctrl.getImageWeightY(m_Images);
                        gblSub.setConstraints(ctrl, gbcCtrl);

                        double val;
                        if (rowLayout) {  // in row layout all rows are of same height
                            val = ctrl.getImageWeightY(m_Images); // weighty
                        } else {          // in columns layout each cell contains only a single image
                            val = ctrl.getImageWeightX(m_Images); // weightx
                        }
                        if (val > maxWeight) {
                            maxWeight = val; // maxWeight will set to widest or highest image in the row/column
                        }
                    }
                }
                GridBagLayout gbl = (GridBagLayout) m_ImagePanel.getLayout();
                GridBagConstraints gbc = gbl.getConstraints(panel); // must be done this way
                if (rowLayout) {
                    gbc.weighty = maxWeight;
                } else {
                    gbc.weightx = maxWeight;
                }
                gbl.setConstraints(panel, gbc);
            }

        }
        resizeImageControls(); // size needs to be set immediately for event handling to work correctly
    }

    /**
     * Finds the smallest image scale above 0.01, capped at 1, among controls of the given type,
     * separately for views with an image and views with only a template slot, and applies it to
     * each group that has more than one member. Returns true when more than one image view, or any
     * template view, was found.
     */
    protected boolean setUniformScaling(int imageType) {
        double minScale = 1;
        double minScaleT = 1;
        int numScaled = 0;
        int numScaledT = 0;
        for (ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if (view != null && view.getImageType() == imageType) {
                double scale = view.getImageScale();
                if (view.getCImage() != null) {
                    numScaled++;
                    if (scale < minScale && scale > 0.01) { // avoid extremely small images
                        minScale = scale;
                    }
                } else if (view.getCTemplateImage() != null) {
                    numScaledT++;
                    if (scale < minScaleT && scale > 0.01) { // avoid extremely small images
                        minScaleT = scale;
                    }
                }
            }
        }
        if (numScaled > 1 || numScaledT > 0) {
            for (ImageControl ctrl : m_ImageControls) {
                if (ctrl == null) {
                    continue;
                }

                ImageView view = ctrl.getImageView();
                if (view != null && view.getImageType() == imageType) {
                    if (view.getCImage() != null) {
                        if (numScaled > 1) {
                            ctrl.setImageScale(minScale); // scale is proportional both horizontally and vertically
                        }
                    } else {
                        if (numScaledT > 1) {
                            ctrl.setImageScale(minScaleT); // scale is proportional both horizontally and vertically
                        }
                    }
                }
            }
        }
        return numScaled > 1 || numScaledT > 0; // at least one image has been scaled
    }

    /**
     * Asks every view to rebuild its display image, for example after display settings changed.
     */
    public void resetDisplayImages() {
        for (ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if (view != null) {
                view.resetDisplayImage();
            }
        }
    }

    /**
     * Forwards a window move to every control; an exception from one control is logged and ends
     * the loop.
     */
    public void frameMoved() {
        try {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.frameMoved();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Clears the selection flag on every control but leaves m_LastSelectedCtrl unchanged.
     */
    public void unselectImageControls() {
        for (ImageControl c : m_ImageControls) {
            c.setSelected(false);
            c.repaint();
        }
    }

    /**
     * Releases each control's resources; setImageLayout() calls this before clearing the control
     * list, and pop-out frames call it on close.
     */
    private void cleanupImageControls() {
        try {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.cleanUp();
            }
        } catch (Exception cme) {
            RxLogWriter.LOG.catching(cme);
        }
    }

    /**
     * Lets each control recompute its contents for its new size; errors are logged.
     */
    private void resizeImageControls() {
        try {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.resizeContents();
            }
        } catch (Exception cme) {
            RxLogWriter.LOG.catching(cme);
        }
    }

    /**
     * Matches on the CImage of each control's current view; the first match wins.
     */
    public ImageControl findControlByImageId(int id) {
        for (ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if (view != null) {
                CImage cimage = view.getCImage();
                if (cimage != null) {
                    if (cimage.getImageID() == id) {
                        return ctrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the template slot by identity, not by ID.
     */
    public ImageControl findControlByTemplateImage(CTemplateImage ctimage) {
        for (ImageControl ctrl : m_ImageControls) {
            ImageView view = ctrl.getImageView();
            if (view != null) {
                if (view.getCTemplateImage() == ctimage) {
                    return ctrl;
                }
            }
        }
        return null;
    }

    /**
     * Row and column are 1-based, as assigned by createImageControl.
     */
    public ImageControl findControlByRowAndCol(int row, int col) {
        for (ImageControl ctrl : m_ImageControls) {
            int crow = ctrl.getRow();
            int ccol = ctrl.getCol();
            if (row == crow && col == ccol) {
                return ctrl;
            }
        }
        return null;
    }

    protected ImageControl findControl(MouseEvent me) { // transforms mouse point to m_ImagePanel coordinates and lets findControlAt(x,y) do the work
        me = SwingUtilities.convertMouseEvent(me.getComponent(), me, m_ImagePanel);
        return findControlAt(me.getX(), me.getY());
    }

    /**
     * Control bounds are relative to their row or column panel, so the panel's offset and the
     * offset of the image panel's grandparent are added before the hit test. Returns the first
     * control containing the point, or null.
     */
    protected ImageControl findControlAt(int x, int y) {

        Rectangle rect = new Rectangle();
        Rectangle bounds = m_ImagePanel.getParent().getParent().getBounds();
        if (bounds.x == 0) {
            bounds.x = 0;
            bounds.y = 0;
        }

        Iterator<ImageControl> it = m_ImageControls.iterator();
        ImageControl ctrl = null;
        while (it.hasNext() && ctrl == null) {
            ctrl = it.next();
            ctrl.getBounds(rect); // rectangle relative to JPanel containing the control
            Container parent = ctrl.getParent();
            rect.x += parent.getX();
            rect.y += parent.getY();
            rect.x += bounds.x;
            rect.y += bounds.y;

            if (!rect.contains(x, y)) {
                ctrl = null;
            }
        }
        return ctrl;
    }

    /**
     * Void controls cannot be selected; m_LastSelectedCtrl follows the toggled control's new
     * state.
     */
    protected void toggleSelection(int x, int y) {
        ImageControl ctrl = findControlAt(x, y);
        if (ctrl != null) {
            if (!ctrl.isVoid()) {
                ctrl.toggleSelection();
                if (ctrl.isSelected()) {
                    m_LastSelectedCtrl = ctrl;
                } else {
                    m_LastSelectedCtrl = null;
                }
                repaintFrame();
            }
        }
    }

    /**
     * Shows every control at 1:1 scale, then repaints once.
     */
    public void zoomOneToOne() {

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.zoomActual();
        }
        repaintFrame();
    }

    /**
     * Fits every control's image to its size, then repaints once.
     */
    public void zoomOneToFit() {

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.zoomToFit();
        }
        repaintFrame();
    }

    /**
     * Mouse listener for selection: double clicks and popup triggers are forwarded to the overview
     * listener, and single clicks toggle the selection of the control under the pointer.
     */
    public class MultiSelectionListener extends MouseAdapter {

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.getSource() instanceof JPanel) {
                JPanel p = (JPanel) e.getSource();
                for (MouseListener ml : p.getMouseListeners()) {
                    RxLogWriter.LOG.debug("LISTENER:" + ml + ":" + ml.getClass().getName());
                }
            }
            // The popup position is converted to screen coordinates by adding the source
            // component's screen location to the event point.
            if (e.isPopupTrigger()) {
                ImageControl ctrl = findControlAt(e.getX(), e.getY());
                if (ctrl != null) {
                    if (ctrl.hasImage()) {
                        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
                        if (cdimage != null) {
                            Point p = ((Component) e.getSource()).getLocationOnScreen();
                            if (m_ImgOverviewListener != null) {
                                m_ImgOverviewListener.imageRightClicked(cdimage, e.getX() + p.x, e.getY() + p.y);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                ImageControl ctrl = findControlAt(e.getX(), e.getY());
                if (ctrl != null) {
                    if (ctrl.hasImage()) {
                        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
                        if (m_ImgOverviewListener != null && cdimage != null) {
                            m_ImgOverviewListener.imageDblClicked(cdimage);
                        }
                    }
                }
            } else {
                MultiImageFrame.this.toggleSelection(e.getX(), e.getY());
                if (m_ImgOverviewListener != null) {
                    m_ImgOverviewListener.selectionChanged();
                }
            }
        }
    }

    public MultiImageFrame.MoveListener getMoveListener() {
        return null;
    }

    /**
     * Drag and drop between controls plus pop-out windows. A press records the source control, a
     * drag tracks the target and its cursor, and a release hands the target to
     * setImageCtrlOnReleased; a double click opens the image in a separate window.
     */
    public class MoveListener extends MouseAdapter {

        static final boolean DEBUG = false;

        /**
         * Shows the control's popup at the event point minus the control's offset, and skips it
         * while an image adjustment is ongoing. Returns true whenever the event is a popup
         * trigger, even when nothing was shown.
         */
        private boolean showPopupIfRequested(ImageControl ctrl, MouseEvent e) {
            if (e.isPopupTrigger()) {
                Rectangle bounds = m_ImagePanel.getParent().getBounds();
                Rectangle rect = ctrl.getBounds(); // represents rectangle relative to JPanel containing the control
                Container parent = ctrl.getParent();
                rect.x += parent.getX();
                rect.y += parent.getY();
                rect.x += bounds.x;
                rect.y += bounds.y;
                if (!ctrl.isImageAdjustmentOngoing()) {
                    ctrl.showPopup(e.getX() - rect.x, e.getY() - rect.y);
                }
                return true;
            }
            return false;
        }

        /**
         * Only a press on a control showing an image starts a drag; pressing any other button on
         * such a control clears the drag state instead.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            ImageControl ctrl = findControl(e);
            if (ctrl != null && ctrl.getImageView() != null) {
                if (ctrl.isImageControlSlotDraggingAllowed()) {
                    ctrl.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); // ensure move cursor
                }
            }
            if (ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null) {
                MultiImageFrame.this.setSelectedCtrl(ctrl);
                if (SwingUtilities.isLeftMouseButton(e)) {
                    m_ImageCtrlOnPressed = ctrl;
                    m_ImageCtrlOnTarget = null;
                    if (ctrl.isImageControlSlotDraggingAllowed()) {
                        m_ImageCtrlOnPressed.setCursor(MOVE_CURSOR);// move cursor
                    }
                } else {
                    m_ImageCtrlOnTarget = null;
                    m_ImageCtrlOnPressed = null;
                }
            }
        }

        /**
         * Drops into a locked study are ignored. Cursors are cleared on the panel, the target and
         * the source before the drop is handed to setImageCtrlOnReleased.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (m_ImageCtrlOnPressed != null) {
                if (m_ImageCtrlOnPressed == null || m_ImageCtrlOnPressed.isImageControlSlotDraggingAllowed()) {
                    if (m_ImageCtrlOnPressed != null && SwingUtilities.isLeftMouseButton(e)) {
                        if (m_CStudy != null && m_CStudy.isLocked()) {
                            return;
                        }
                        m_ImagePanel.setCursor(null); // null cursor automatically translates to parent cursor
                        if (m_ImageCtrlOnTarget != null) {
                            if (m_ImageCtrlOnTarget.getImageView() != null) {
                                m_ImageCtrlOnTarget.setCursor(null);
                            }
                        }
                        if (m_ImageCtrlOnPressed.getImageView() != null) {
                            m_ImageCtrlOnPressed.setCursor(null);
                        }
                        ImageControl ctrl = findControl(e);
                        if (m_ImageCtrlOnPressed != null) {
                            if (m_ImageCtrlOnPressed.getImageView() != null) {
                                m_ImageCtrlOnPressed.setCursor(null);
                            }
                            setImageCtrlOnReleased(ctrl); // sets m_ImageCtrlOnPressed and m_ImageCtrlOnTarget to null
                            if (ctrl != null) {
                                if (ctrl.getImageView() != null) {
                                    ctrl.getImageView().setSelected(false);
                                }
                            }
                        }
                    } else {
                        ImageControl ctrl = findControl(e);
                        if (ctrl != null) {
                            showPopupIfRequested(ctrl, e);
                        }
                    }

                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click on a control with an image opens a read-only clone in a new
            // always-on-top window with its own frame. Detaching is disabled there, so closing it
            // cannot strip a shared image's pixels. Not available in viewer mode.
            if (e.getClickCount() > 1) {
                ImageControl ctrl = findControl(e);
                if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
                    return;
                }
                if (ctrl != null) {
                    boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
                    if (isViewer) {
                        return;

                    }
                    RxLogWriter.LOG.debug("MoveListener::mouseDragged dragging - findControlAt :" + ctrl.getCol() + "," + ctrl.getRow());

                    if (ctrl.getImageView().getViewImage() == null) {
                        return;
                    }

                    final ResizableJFrame popup_frame = new ResizableJFrame();
                    final MultiImageFrame mparent = new MultiImageFrame(popup_frame, m_App.getImagingProxy(), m_App.getBaseProxy(), null, m_App, false, true, false) {
                        @Override
                        public boolean maximizeFullScreenImageCtrl(ImageControl imageControl) {
                            popup_frame.toggleMaximizeFullScreen(m_App.isSetFullScreenMode()) ;
                            return false;
                        }
                    };
                    mparent.m_DetachImages = false;
                    // Hiding the window is the close path: it leaves the shared list, releases the
                    // pop-out frame's controls and images, disposes the window and re-selects the
                    // original control.
                    popup_frame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentHidden(ComponentEvent e) {
                            RxLogWriter.LOG.debug("MultiImageFrame:MoveListener:closing popup window and releasing resources");
                            m_ImagePopupFrames.remove(popup_frame);
                            mparent.cleanupImageControls();
                            mparent.closeAll();
                            popup_frame.dispose();
                            MultiImageFrame.this.setSelectedCtrl(ctrl, true);
                        }
                    });
                    final CDecodedImage mcdimage = ctrl.getImageView().getViewImage();
                    CDecodedImage mcopyImage = mcdimage.cloneImage(); // use a copy to prevent both instances to be editable at the same time
                    mcopyImage.getCImage().setReadOnly(true);
                    mparent.addImageToFrame(mcopyImage);
                    // The pop-out holds exactly one control, so getFirst() is always the control
                    // that shows the cloned image.
                    mparent.m_ImageControls.getFirst().setPanMode(true);
                    mparent.m_ImageControls.getFirst().zoomToFit();
                    mparent.m_ImageControls.getFirst().setPopupMenu(null);
                    mparent.m_ImageControls.getFirst().m_TitlePanel.popoutMode();
                    MultiImageFrame.this.setSelectedCtrl(mparent.m_ImageControls.getFirst());
                    popup_frame.setCursorComponents(new Component[]{mparent.getMainPanel(), mparent.m_ImageControls.getFirst(), mparent.m_ImageControls.getFirst().m_TitlePanel});

                    JPanel mbuffer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                    mbuffer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
                    JPanel mmbuffer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                    mmbuffer.add(Box.createVerticalStrut(2));
                    mmbuffer.setBackground(LAFConstants.GREY5);
                    mbuffer.add(mmbuffer);
                    mbuffer.add(mparent.getMainPanel());
                    popup_frame.add(mbuffer);
                    // The window is 70% of the main panel's height and 35% of its width. For a
                    // 1000x800 panel that gives 350x560, a vertical offset of (800-560)/2 = 120
                    // and a horizontal one of (1000-700)/2 - 20 = 130. The second window moves
                    // right by 350+20 to +500, and later ones step 20 pixels per window, +170 for
                    // the third.
                    int minith = (int) (m_MainPanel.getHeight() * 0.7);
                    int minitw = (int) (m_MainPanel.getWidth() * 0.7) / 2;
                    popup_frame.setSize(minitw, minith);
                    Point mp = m_MainPanel.getLocationOnScreen();
                    int minith_off = (m_MainPanel.getHeight() - (int) (m_MainPanel.getHeight() * 0.7)) / 2;
                    int minitw_off = (m_MainPanel.getWidth() - (int) (m_MainPanel.getWidth() * 0.7)) / 2;
                    minitw_off -= 20;
                    m_ImagePopupFrames.add(popup_frame);
                    if (m_ImagePopupFrames.size() == 2) {
                        minitw_off += (int) (m_MainPanel.getWidth() * 0.7) / 2 + 20;
                    } else {
                        minitw_off += 20 * (m_ImagePopupFrames.size() - 1);
                    }
                    popup_frame.setLocation(mp.x + minitw_off, mp.y + minith_off);
                    popup_frame.setVisible(true);                    
                    popup_frame.setAlwaysOnTop(true);

                    // Any image-list change in the pop-out, such as closing its image, hides the
                    // window on the event thread, which runs the cleanup above.
                    mparent.addImageFrameListener(new IImageFrameListener() {
                        @Override
                        public void imageListChanged(LinkedList<CDecodedImage> imageList) {
                            SwingUtilities.invokeLater(() -> {
                                popup_frame.setVisible(false);
                            });
                        }

                        @Override
                        public void studyChanged(CStudy study) {
                        }
                    });
                    mparent.m_ImageControls.getFirst().getImagePanel().addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            MultiImageFrame.this.setSelectedCtrl(mparent.m_ImageControls.getFirst(), false);
                            mparent.m_ImageControls.getFirst().setSelected(true);
                        }

                    });
                }
            }
        }

        /**
         * While the left button drags an image, the control under the pointer becomes the target
         * with a move cursor and the previous target's cursor is cleared. Controls that do not
         * allow slot dragging ignore the drag.
         */
        @Override
        public void mouseDragged(MouseEvent e) {

            if ((m_ImageCtrlOnPressed != null) && SwingUtilities.isLeftMouseButton(e)) { // currently dragging an image

                if (!m_ImageCtrlOnPressed.isImageControlSlotDraggingAllowed()) {
                    return;
                }
                ImageControl ctrl = findControl(e); // find control under the mouse
                if (ctrl != null && ctrl.getImageView() != null) {
                    ctrl.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); // new cursor over which button will be released
                }
                if ((m_ImageCtrlOnTarget != null) && (m_ImageCtrlOnTarget != ctrl)) { // image being moved to new position - reset cursor on previous target
                    if (m_ImageCtrlOnTarget.getImageView() != null) {
                        m_ImageCtrlOnTarget.setCursor(null); // clear target cursor
                    }
                }
                if (m_ImageCtrlOnPressed != null // on jittery mice this could be called after release => NPE
                        && m_ImageCtrlOnPressed != ctrl) {
                    m_ImageCtrlOnTarget = ctrl;
                    if (m_ImageCtrlOnTarget != null && m_ImageCtrlOnTarget.getImageView() != null) {
                        m_ImageCtrlOnTarget.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); // new cursor over which button will be released
                    }
                    m_ImageCtrlOnPressed.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)); // original cursor icon is hidden behind image being dragged
                }
            }

        }
    }

    /**
     * Outer container of the row and column panels; its BoxLayout is replaced by a GridBagLayout
     * on every rebuild.
     */
    protected class ImagePanel extends JPanel {

        protected ImagePanel() {
            super();
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setAlignmentX(JPanel.LEFT_ALIGNMENT);
            setAlignmentY(JPanel.TOP_ALIGNMENT);
        }
    }

    /**
     * Returns the current counter and then decrements it, giving -1, -2, -3 on successive calls.
     */
    public int getROI_ID() {
        int retVal = m_ROIcounter;
        m_ROIcounter--;
        return retVal;
    }

    /**
     * Null when the frame was built without an application.
     */
    public Frame getMainFrame() {
        if (m_App != null) {
            return m_App.getMainFrame();
        } else {
            return null;
        }
    }

    public void updateAnnotationObjectBrowser(ImageControl ic) {
    }

    public void updateAnnotationObjectBrowser(ImageControl imageControl, CAnnotation selectedAnnotation) {
    }

    public boolean maximizeFullScreenImageCtrl(ImageControl imageControl) {
        return false;
    }

    /**
     * Defaults to the parent frame; setDialogParent lets a full-screen window own dialogs instead.
     */
    public Frame getDialogParent() {
        return m_DialogParentFrame;
    }

    public void setDialogParent(Frame fullScreenModeFrame) {
        m_DialogParentFrame=fullScreenModeFrame;
    }
    /**
     * Unlike setPatient, this sets the layout directly without reading the user's stored setting.
     */
    public void setUserDefinedLayout(ImageLayout layout) {
        m_UserDefinedLayout=layout;
    }
    /**
     * Static, so shared by every frame in the process; the number of open pop-outs decides where
     * the next one is placed.
     */
    public static LinkedList<Window> m_ImagePopupFrames = new LinkedList<Window>();

    public void onCalibrationModeFinished() {
    }
}
