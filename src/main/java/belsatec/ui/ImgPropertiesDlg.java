/*
 * Shows and edits the properties of one decoded image, or of the current image in a list, in a
 * modal dialog with three tabs: general settings with a live preview, a free-text diagnosis, and
 * tables of the stored parameters with an editable DICOM tag table. Each constructor passes a list
 * and an index to init, which picks the image, snapshots its attributes, copies its image info and
 * builds the GUI. Edits collect in the working copy m_ImageInfo, in m_TemplateImage and in the
 * preview m_TmpImage. onOK writes back only what changed, and onCancel restores the attribute
 * snapshot.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.types.PatientPosition;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.DidapiParams;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.TemplateImage;

import solmetra.types.CUser;

public class ImgPropertiesDlg extends RxDialog {
    private JTabbedPane m_TabPane;
    private ToothRangePanel m_ToothRangePanel;
    private RxSimpleImagePanel m_ImagePanel;
    private DateComboBox m_ExpDateCombo;
    private RxTextField m_PixelSizeField;
    private RxTextField m_SerialNumberField;
    private RxTextField m_VoltageField;
    private RxTextField m_CurrentField;
    private RxTextField m_ExpTimeField;
    private RxTextField m_DapField;
    private RxTextField m_ExpQualityField;
    private RxTextArea m_CommentsField;
    private JCheckBox m_MirrorCheckBox;
    private JPanel m_MirrorPanel;
    private OrientationPanel m_OrientationPanel;
    private JCheckBox m_DicomStorageCheckBox;
    private String m_DicomStorageStatus;
    private String m_DicomStorageCommitmentStatus;
    private int m_NumFrames;
    private IImagingProxy m_ImagingProxy;
    private CUser m_CUser;
    /**
     * Image being edited. init picks it from the list by a 1-based index, and m_CImage is its
     * CImage.
     */
    private CDecodedImage m_CDImage;
    /**
     * Images edited together. onOK writes the tooth mask, comments and diagnosis to every element.
     * Outside stack mode onOK and onCancel clear the list and set this field to null.
     */
    protected ArrayList<CDecodedImage> m_CDImageStack;  // Might be larger than 1...
    private CImage m_CImage;
    /**
     * Working copy of the image info, made in init. Type, rotation, mirror flag and tooth masks
     * are edited here. The preview CImage is also built on this object, so the preview and the
     * working copy share it. onOK copies changed values back to the live info.
     */
    private ImageInfo m_ImageInfo;
    /**
     * Holds the image type and orientation shown by the orientation panel. The type radio buttons
     * update its type, and onOK reads the new rotation angle from its orientation.
     */
    private final TemplateImage m_TemplateImage = new TemplateImage();
    /**
     * Preview image built in create_GUI from cloned attributes. The mirror checkbox, the
     * orientation listener and the storage checkbox act only on it. onOK compares its left-offset
     * and storage attributes with the live image and copies them only when they differ.
     */
    private CDecodedImage m_TmpImage;

    private RxTextArea m_DiagTextArea;

    public static final int TAB_GENERAL = 0;
    public static final int TAB_DIAGNOSE = 1;
    public static final int TAB_PARAMETERS = 2;

    /**
     * True when the list has more than one image or the image asks for a stack figure. The
     * orientation and mirror controls are then read-only, and the list is kept when the dialog
     * closes.
     */
    private boolean m_IsInStackMode = false;

    /**
     * Attribute snapshot taken in init before the GUI is built. onCancel puts it back, so that
     * call also reverts attribute writes made later, such as the operator name lookup in
     * createParamTables and edits in the DICOM table.
     */
    LinkedList<ImageAttrib> m_OrigAttrs;

    /**
     * Wraps the single image in a new one-element list and passes index 0. init ignores the index
     * when the list has one element, so 0 is accepted here.
     */
    public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source,
            CUser cuser, CDecodedImage cdimage) {
        super(owner, ResBase.L_IMAGE_PROPERTIES, true, true, true);
        m_CDImage = cdimage;
        m_CDImageStack = new ArrayList();
        m_CDImageStack.add(m_CDImage);
        init(imagingProxy, source, cuser, m_CDImageStack, 0, cdimage);
    }

    /**
     * Same as the Frame-owner single-image constructor, for a Window owner.
     */
    public ImgPropertiesDlg(Window owner, IImagingProxy imagingProxy, Component source,
        CUser cuser, CDecodedImage cdimage) {
        super(owner, ResBase.L_IMAGE_PROPERTIES, true, true, true);
        m_CDImage = cdimage;
        m_CDImageStack = new ArrayList();
        m_CDImageStack.add(m_CDImage);
        init(imagingProxy, source, cuser, m_CDImageStack, 0, cdimage);
    }

    /**
     * List constructor: indexOfCurImage is 1-based, valid from 1 to the list size. m_CDImage is
     * not yet assigned when init runs, so init receives null as its last argument and stack mode
     * then depends only on the list having more than one image.
     */
    public ImgPropertiesDlg(Window owner, IImagingProxy imagingProxy, Component source,
            CUser cuser, ArrayList<CDecodedImage> cdimageStack, int indexOfCurImage) {
        super(owner, ResBase.L_IMAGE_PROPERTIES, true, true);
        init(imagingProxy, source, cuser, cdimageStack, indexOfCurImage, m_CDImage);
    }

    /**
     * Frame-owner form of the list constructor, with the same 1-based index rule.
     */
    public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source,
            CUser cuser, ArrayList<CDecodedImage> cdimageStack, int indexOfCurImage) {
        super(owner, ResBase.L_IMAGE_PROPERTIES, true, true);
        init(imagingProxy, source, cuser, cdimageStack, indexOfCurImage, m_CDImage);
    }

    /**
     * Checks the list and index, chooses the current image, decides stack mode, snapshots the
     * attributes, copies the image info and builds the GUI. When the input is rejected the dialog
     * is disposed and returns before any other field is set.
     */
    public void init(IImagingProxy imagingProxy, Component source, CUser cuser,
        ArrayList<CDecodedImage> cdimageStack, int indexOfCurImage, CDecodedImage cdimage) {
        m_IsInStackMode = false;
        // The index is 1-based. For a list of 3, the values 0 and 4 are out of range and 1 to 3
        // are valid.
        boolean indexOutOfRange = (indexOfCurImage < 1 || indexOfCurImage > cdimageStack.size());
        // A bad index is rejected only when the list has more than one image. A one-element list
        // uses element 0 whatever index is given.
        if (cdimageStack == null || cdimageStack.isEmpty() || indexOutOfRange && cdimageStack.size() > 1) {
            this.dispose();
            return;
        }

        // Stack mode applies when the passed image wants its stack figure shown or when there are
        // several images. The title suffix is added only for several images: index 2 of 5 appends
        // " [LABEL 2/5]", with the stack label upper-cased.
        if (cdimage != null && cdimage.getShowStackFigure() || cdimageStack.size() > 1) {
            if (cdimageStack.size() > 1) {
                String title = super.getTitle() + " [" + ResBase.T_IMAGE_STACK.toUpperCase() + " "
                    + String.valueOf(indexOfCurImage) + "/" + String.valueOf(cdimageStack.size()) + "]";
                super.setTitle(title);
            }
            m_IsInStackMode = true;
        }

        // default selected index is 0
        if (cdimageStack.size() == 1) {
            m_CDImage = cdimageStack.get(0);
        } else {
            // Converts the 1-based index to a list position: index 1 picks element 0.
            m_CDImage = cdimageStack.get(indexOfCurImage - 1);
        }

        m_CDImageStack = cdimageStack;

        // Keep original attributes in case edits are cancelled...
        LinkedList<ImageAttrib> oattrs = m_CDImage.getCImage().getAttributes();
        // A separate list of new ImageAttrib objects, each built from a current attribute.
        // Replacing entries in the live list later does not change this list, which onCancel hands
        // back.
        m_OrigAttrs = new LinkedList();
        for (ImageAttrib attr : oattrs) {
            ImageAttrib nat = new ImageAttrib(attr);
            m_OrigAttrs.add(nat);
        }

        m_ImagingProxy = imagingProxy;
        m_CUser = cuser;

        m_CImage = m_CDImage.getCImage();
        // Edits go to this copy until onOK. Both the copy and the live info are marked clean here,
        // before any control can change them.
        m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
        m_ImageInfo.setClean();
        m_CImage.getImageInfo().setClean();
        create_GUI();

        // Centres on the owner frame held by the base dialog when there is one, otherwise on the
        // component that opened the dialog.
        if (m_FrameOwner != null) {
            setLocationRelativeTo(m_FrameOwner);
        } else if (source != null) {
            setLocationRelativeTo(source);
        }
    }

    /**
     * Builds all three tabs and the preview. The order matters: createDicomStatusPanel must run
     * before createParamTables, because it creates m_DicomStorageCheckBox and sets the status
     * strings passed on. The X-ray panel is built before the comments panel because its preferred
     * width is passed to it. Diagnosis text is loaded only after pack().
     */
    protected void create_GUI() {
        m_TabPane = new JTabbedPane(JTabbedPane.TOP);
        m_TabPane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_TabPane.setAlignmentY(JComponent.TOP_ALIGNMENT);

        // PM images keep their type: all type radio buttons are disabled, and the pixel size field
        // is made read-only in createFileInfoPanel.
        boolean readOnly = m_CImage.isPmImage();
        int type = m_ImageInfo.getImageType();

        Container contentPane = getContentPane();
        JPanel propertiesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel propertiesPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel propertiesPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        propertiesPanel.add(propertiesPanelLeft);
        propertiesPanel.add(Box.createHorizontalStrut(10));
        propertiesPanel.add(propertiesPanelRight);

        // create panels for all features related to the image...
        // image type panel
        JPanel typePanel = createImageTypePanel(readOnly);

        // exposure date panel
        JPanel expDatePanel = createExpDatePanel();

        // In stack mode the orientation and mirror controls are created read-only, since one
        // rotation cannot be applied through this dialog to every image in the list.
        JPanel orPanel = createOrientationPanel(m_IsInStackMode);

        // mirror
        JPanel mirror = createMirrorPanel(m_IsInStackMode);

        // image info panel
        JPanel fileInfoPanel = createFileInfoPanel();

        // DICOM Status panel
        JPanel dcmPanel = createDicomStatusPanel();

        // X-ray parameters panel
        JPanel xrayParamPanel = createXRayParamsPanel();

        // comments panel
        JPanel commentsPanel = createCommentsPanel(xrayParamPanel.getPreferredSize().width);

        // The tooth selector starts from the working copy's masks. onOK reads its selection back,
        // in two parts in vet mode.
        m_ImagePanel = new RxSimpleImagePanel(false, false);
        m_ToothRangePanel = new ToothRangePanel(m_ImageInfo.getToothMask(),
            m_ImageInfo.getToothMaskChild(), false, true, true);
        m_ImagePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_ImagePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        m_ToothRangePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        m_ToothRangePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);

        // exposure data/mirror panel
        JPanel expMirrorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        expMirrorPanel.add(expDatePanel);
        expMirrorPanel.add(Box.createVerticalGlue());
        expMirrorPanel.add(m_MirrorPanel);

        // Create panel that will contain all parameters
        JPanel paramPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        paramPanel.add(typePanel);
        paramPanel.add(Box.createHorizontalGlue());
        // Add a tiny border between panels
        JPanel borderPanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        PanelFactory.setTitleBorderWithOffset(borderPanel1, null, 8, 0, 8, 0, 0, 1, 0, 0, false);
        paramPanel.add(borderPanel1);
        paramPanel.add(Box.createHorizontalGlue());
        paramPanel.add(orPanel);
        // Add a tiny border between panels
        paramPanel.add(Box.createHorizontalGlue());
        JPanel borderPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        PanelFactory.setTitleBorderWithOffset(borderPanel2, null, 8, 0, 8, 0, 0, 1, 0, 0, false);

        paramPanel.add(borderPanel2);
        paramPanel.add(Box.createHorizontalGlue());
        paramPanel.add(expMirrorPanel);

        // The preview CImage takes the working m_ImageInfo, cloned attributes and annotations, and
        // the image's op, implant and overlay lists. Attribute changes made on the preview
        // therefore stay out of the live CImage until onOK compares the two.
        LinkedList<CImageOp> imageOps = m_CDImage.getCImage().getImageOps();
        LinkedList<ImageAttrib> imageAttribs = m_CDImage.getCImage().cloneAttributes();
        LinkedList<CAnnotation> imageAnnos = m_CDImage.getCImage().cloneCAnnotations();
        LinkedList<CImplant> imageImps = m_CDImage.getCImage().getImplants();
        LinkedList<CSurfaceOverlay> stlOverlays = m_CDImage.getCImage().getActiveCSurfaceOverlays();

        CImage cimage = new CImage(m_ImageInfo, null, imageAttribs, null, null, imageAnnos, imageOps, imageImps);
        cimage.setCSurfaceOverlays(stlOverlays);

        m_TmpImage = new CDecodedImage(cimage);

        JPanel imgPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        imgPanel.add(Box.createHorizontalGlue());
        imgPanel.add(m_ImagePanel);
        imgPanel.add(Box.createHorizontalGlue());

        JPanel trPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        trPanel.add(Box.createHorizontalGlue());
        trPanel.add(m_ToothRangePanel);
        trPanel.add(Box.createHorizontalGlue());

        propertiesPanelLeft.add(imgPanel);
        propertiesPanelLeft.add(Box.createVerticalStrut(4));
        propertiesPanelLeft.add(paramPanel);
        propertiesPanelLeft.add(Box.createVerticalStrut(4));
        propertiesPanelLeft.add(trPanel);

        // The X-ray parameter panel is hidden only for a PM image of type 4, the photo type in the
        // type labels. Every other image shows it.
        if (!m_CImage.isPmImage() || type != 4) {
            propertiesPanelRight.add(xrayParamPanel);
        }

        propertiesPanelRight.add(fileInfoPanel);
        if (dcmPanel != null) {
            propertiesPanelRight.add(dcmPanel);
        }
        propertiesPanelRight.add(commentsPanel);

        JComponent[] comps = new JComponent[]{expDatePanel, mirror};
        LayoutTools.makeSameSize(comps, (short) 4);
        comps = new JComponent[]{typePanel, orPanel, expMirrorPanel};
        LayoutTools.makeSameSize(comps, (short) 4);

        comps = new JComponent[]{typePanel, borderPanel1, borderPanel2};
        LayoutTools.makeSameSize(comps, (short) 2);

        comps = new JComponent[]{fileInfoPanel, xrayParamPanel, dcmPanel, commentsPanel};
        LayoutTools.makeSameSize(comps, (short) 1);

        // The preview width follows the tooth selector width, halved in small-screen modes or vet
        // mode, and its height is three quarters of that width. For example a 480-pixel selector
        // in small mode gives 240 by 180.
        Dimension d = m_ToothRangePanel.getPreferredSize();
        if (UITools.isInSmallXMode()
            || UITools.isInSmallYMode()
            || RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
            d.width /= 2;
        }
        LayoutTools.setComponentSize(m_ImagePanel, d.width, (int)(d.width * 0.75));

        // Without a processed image the preview is regenerated from the source bitmap. Otherwise
        // the existing processed image is reused and no regeneration is done.
        if (m_CDImage.getProcessedImage() == null) {
            m_TmpImage.setImage(m_CDImage.getOrigImage());
            m_TmpImage.regenerateImage();
        } else {
            m_TmpImage.setImage(m_CDImage.getOrigImage());
            m_TmpImage.setProcessedImage(m_CDImage.getProcessedImage());
        }
        m_ImagePanel.setImage(m_TmpImage);

        JPanel diagnosePanel = new JPanel();
        diagnosePanel.setLayout(new BorderLayout());

        m_DiagTextArea = new RxTextArea(0);
        m_DiagTextArea.setMaxLength(5000);
        m_DiagTextArea.setLineWrap(true);
        m_DiagTextArea.setWrapStyleWord(true);

        JScrollPane diagnoseScroll = new JScrollPane(m_DiagTextArea);
        diagnosePanel.add(diagnoseScroll, BorderLayout.CENTER);

        // Stays null when no storage checkbox exists, and createParamTables then leaves out the
        // "scheduled to be stored" row. The row shows only the checkbox state at build time and
        // does not follow later clicks.
        Boolean sel = null;
        if (m_DicomStorageCheckBox != null) {
            sel = new Boolean(m_DicomStorageCheckBox.isSelected());
        }
        JPanel parameterPanel = createParamTables(this, m_CDImage, m_CImage, sel,
                m_DicomStorageStatus, m_DicomStorageCommitmentStatus, true);

        // Tab order must match TAB_GENERAL, TAB_DIAGNOSE and TAB_PARAMETERS, and the indices
        // tested in deleteSelectedText.
        m_TabPane.add(ResImg.TAB_GENERAL, propertiesPanel);
        m_TabPane.add(ResImg.TAB_DIAGNOSIS, diagnosePanel);
        m_TabPane.add(ResBase.L_ALL_PARAMETERS, parameterPanel);

        contentPane.add(m_TabPane);
        addOkCancelPanel();

        // fill text area with the diagnosis data
        pack();
        // The stored diagnosis is put into the text area only after pack(), once the dialog size
        // has been computed.
        if (m_CImage != null) {
            String savedDiagnosis = m_CImage.getDiagnose();
            m_DiagTextArea.setText(savedDiagnosis);
        }

        // reduce size of tooth selector display if needed and adjust dimensions again.
        if ((UITools.isInSmallYMode() || RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) && m_ImagePanel != null) {
            // Second sizing pass after pack(), because it needs the final dialog width. Width is
            // the dialog width minus 18, halved in small-X mode; height is half the selector
            // width. For example a 900-wide dialog in small-X mode with a 400-wide selector gives
            // 441 by 200.
            d = m_ToothRangePanel.getPreferredSize();
            int w = getWidth() - 18;
            if (UITools.isInSmallXMode()) {
                w /= 2;
            }
            if (UITools.isInSmallYMode() || RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                d.width /= 2;
            }
            LayoutTools.setComponentSize(m_ImagePanel, w, d.width);
        }
    }

    /**
     * Removes the selected text in the comments field on tab 0 or the diagnosis area on tab 1. On
     * the parameters tab it does nothing.
     */
    public void deleteSelectedText() {
        int index = m_TabPane.getSelectedIndex();
        if (index == 0) {
            m_CommentsField.replaceSelection("");
        } else if (index == 1) {
            m_DiagTextArea.replaceSelection("");
        }
    }

    /**
     * Builds three stacked tables in one panel: device parameters, image properties, and DICOM
     * tags with Edit, Add and Delete buttons. DICOM edits and the operator-name lookup write
     * straight into cimage through replaceAttribute. When black is true, borders are removed and
     * scroll panes, viewports and panels are made non-opaque.
     */
    public static JPanel createParamTables(final Component parentComponent, CDecodedImage CDImage, final CImage cimage,
        Boolean dicomStorageCheckBox, String dicomStorageStatus, String dicomStorageCommitmentStatus, boolean black) {
        // Intraoral is type 3. The resolution row is left out for it.
        boolean isIntra = (cimage.getImageInfo().getImageType() == 3);
        Vector<Vector<String>> pars = new Vector();
        Vector<String> par;

        class DP extends DidapiParams {
        }
        new DP();

        // One flag per frame block, so the header row for a block is inserted only once, before
        // the first parameter from that block.
        boolean frame1header = false;
        boolean frame2header = false;
        boolean frame3header = false;
        boolean frame4header = false;

        if (cimage.getImageParams() != null) {
            for (ImageParam p : cimage.getImageParams()) {
                par = new Vector();
                int frameno = -1;

                // Parameters 1100 to 1119 belong to frame 1, 1200 to 1219 to frame 2, and so on.
                // Parameters 1100, 1101 and 1200 give: Frame 1 header, voltage, current, Frame 2
                // header, voltage.
                if (p.getParamNumber() >= 1100 && p.getParamNumber() <= 1119 && !frame1header) {
                    frameno = 1;
                    frame1header = true;
                }
                if (p.getParamNumber() >= 1200 && p.getParamNumber() <= 1219 && !frame2header) {
                    frameno = 2;
                    frame2header = true;
                }
                if (p.getParamNumber() >= 1300 && p.getParamNumber() <= 1319 && !frame3header) {
                    frameno = 3;
                    frame3header = true;
                }
                if (p.getParamNumber() >= 1400 && p.getParamNumber() <= 1419 && !frame4header) {
                    frameno = 4;
                    frame4header = true;
                }

                // The header row is added before the switch runs. It appears even when the
                // parameter that opened the block is hidden or unknown.
                if (frameno > 0) {
                    par.add(ResBase.L_FRAME + " " + frameno);
                    par.add("------------------------------------------");
                    pars.add(par);
                    par = new Vector();
                }

                boolean unknown = false;

                // Base numbers and their frame versions share a label and format when they have
                // the same last two digits, such as 100, 1100 and 1200 for voltage. Locale.US
                // keeps a dot as the decimal separator in every locale.
                switch (p.getParamNumber()) {
                    case 100:
                    case 1100:
                    case 1200:
                    case 1300:
                    case 1400:
                        par.add(ResImg.L_XRAY_VOLTAGE);
                        par.add(String.format(Locale.US, "%.0f", p.getDoubleValue()));
                        break;
                    case 101:
                    case 1101:
                    case 1201:
                    case 1301:
                    case 1401:
                        par.add(ResImg.L_XRAY_CURRENT);
                        par.add(String.format(Locale.US, "%.1f", p.getDoubleValue()));
                        break;
                    case 102:
                    case 1102:
                    case 1202:
                    case 1302:
                    case 1402:
                        par.add(ResImg.L_XRAY_EXP_TIME);
                        par.add(String.format(Locale.US, "%.3f", p.getDoubleValue()));
                        break;
                    case 106:
                        // The stored value is read as hundredths. If the result is below 0.05, the
                        // raw value is kept: 130 shows as 1.30, but 3 would give 0.03, so it shows
                        // as 3.00.
                        double mag = p.getDoubleValue() / 100;
                        if (mag < .05) {
                            mag *= 100;
                        }
                        par.add(ResBase.L_MAGNIFICATION);
                        par.add(String.format(Locale.US, "%.2f", mag));
                        break;
                    case 107:
                        par.add(ResImg.L_XRAY_DAP);
                        par.add(String.format(Locale.US, "%.1f", p.getDoubleValue()));
                        break;
                    case 108:
                        // Non-intraoral images only. Code 2 shows high, 3 shows medium, and every
                        // other value shows normal.
                        if (!isIntra) {
                            par.add(ResBase.L_RESOLUTION);
                            switch ((int) p.getDoubleValue()) {
                                case 2:
                                    par.add(RxText.L_HIGH);
                                    break;
                                case 3:
                                    par.add(RxText.L_MEDIUM);
                                    break;
                                default:
                                    par.add(RxText.L_NORMAL);
                                    break;
                            }
                        }
                        break;
                    case 110:
                        par.add(ResBase.L_DEVICE_NAME);
                        par.add(p.getStringValue());
                        break;
                    case 111:
                        par.add(ResBase.L_SW_VERSION);
                        par.add(p.getStringValue());
                        break;
                    case 200:
                        par.add(ResBase.L_SENSOR_TYPE);
                        par.add(p.getStringValue());
                        break;
                    case 300:
                        par.add(ResBase.L_PROGRAM);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 500:
                        par.add(ResImg.L_XRAY_SERIAL_NUMBER);
                        par.add(p.getStringValue());
                        break;
                    case 508:
                        par.add(ResBase.L_EQN_VALUE);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1000:
                        int ppno = (int) p.getDoubleValue();
                        // Program numbers of 100000000 or more get no program label or value.
                        if (ppno < 100000000) {
                            par.add(ResBase.L_PROGRAM);
                            par.add(Integer.toString(ppno));
                        }
                        break;
                    case 1001:
                        par.add(ResBase.L_PROGRAM_MAIN_NAME);
                        par.add(p.getStringValue());
                        break;
                    case 1002:
                        par.add(ResBase.L_PROGRAM_SUB_NAME);
                        par.add(p.getStringValue());
                        break;
                    case 1003:
                        int frames = (int) p.getDoubleValue();
                        if (frames > 0) {
                            par.add(ResBase.L_NUMBER_OF_FRAMES);
                            par.add(Integer.toString(frames));
                        }
                        break;
                    case 1004:
                    case 1111:
                    case 1211:
                    case 1311:
                    case 1411:
                        par.add(ResBase.L_JAW_SHAPE);
                        switch ((int) p.getDoubleValue()) {
                            case 1:
                                par.add(ResBase.L_JAW_SHAPE_SQUARE);
                                break;
                            case 2:
                                par.add(ResBase.L_JAW_SHAPE_PROTRUSIVE);
                                break;
                            default:
                                par.add(ResBase.L_JAW_SHAPE_NORMAL);
                                break;
                        }
                        break;
                    case 1005:
                    case 1112:
                    case 1212:
                    case 1312:
                    case 1412:
                        par.add(ResBase.L_JAW_SIZE);
                        switch ((int) p.getDoubleValue()) {
                            case 1:
                                par.add(ResBase.L_JAW_SIZE_LARGE);
                                break;
                            case 2:
                                par.add(ResBase.L_JAW_SIZE_NARROW);
                                break;
                            default:
                                par.add(ResBase.L_JAW_SIZE_NORMAL);
                                break;
                        }
                        break;
                    case 1006:
                    case 1113:
                    case 1213:
                    case 1313:
                    case 1413:
                        par.add(ResBase.L_CHILD_MODE);
                        par.add(p.getDoubleValue() > 0 ? RxText.L_YES : RxText.L_NO);
                        break;
                    case 109:                                                                                   //hidden, not needed
                    case 502:
                    case 503:
                    case 504:
                        // Skips the rest of the loop, so these parameters add no row. Unknown
                        // numbers also add no row, but they reach the check after the switch.
                        continue;

                    case 1007:                                                                                  // segmentation mask x
                        par.add(ResBase.L_SEGMENTATION_MASK_X);
                        // The stored mask is bit-inverted, so a segment number appears where its
                        // bit is clear in the stored value and "-" where it is set. A stored 5
                        // (bits 0 and 2 set) shows as "-2-45".
                        int nshortVal =  ~(int) p.getDoubleValue();
                        String szMask = "";
                        short nSeg;
                        for (nSeg = 1; nSeg <= 5; nSeg++) {
                            int nOn = (nshortVal >> (nSeg-1)) & 1;
                            if (nOn > 0) {
                                szMask += String.format(Locale.US, "%d", nSeg);
                            } else {
                                szMask += "-";
                            }
                        }
                        par.add(szMask);
                        break;

                    case 1008:                                                                                  // segmentation mask y
                        par.add(ResBase.L_SEGMENTATION_MASK_Y);
                        // Same inversion over three segments: a stored 5 shows as "-2-".
                        nshortVal = ~(int) p.getDoubleValue();
                        szMask = "";
                        for (nSeg = 1; nSeg <= 3; nSeg++) {
                            int nOn = (nshortVal >> (nSeg-1)) & 1;
                            if (nOn > 0) {
                                szMask += String.format(Locale.US, "%d", nSeg);
                            } else {
                                szMask += "-";
                            }
                        }
                        par.add(szMask);
                        break;

                    case 1009:                                                                                  // tomosynthesis type
                        par.add(ResBase.L_TOMO_TYPE);
                        // Only 0 and 1 are mapped. Any other value adds the label with no value
                        // cell, and the tomography jaw, side and size switches below behave the
                        // same way.
                        switch ((int)p.getDoubleValue()) {
                            case 0: par.add(ResBase.L_TOMO_NARROW);        break;
                            case 1: par.add(ResBase.L_TOMO_TRANS);         break;
                        }
                        break;

                    case 1010:                                                                                  // layer position [mm]
                        par.add(ResBase.L_LAYER_POSITION);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;

                    case 1015:
                        par.add(ResBase.L_PA_RULER);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1016:
                    case 1107:
                    case 1207:
                    case 1307:
                    case 1407:
                        par.add(ResBase.L_LEFT_ANGLE);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1017:
                    case 1108:
                    case 1208:
                    case 1308:
                    case 1408:
                        par.add(ResBase.L_RIGHT_ANGLE);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1103:
                    case 1203:
                    case 1303:
                    case 1403:
                        par.add(ResBase.L_TOMO_X);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1104:
                    case 1204:
                    case 1304:
                    case 1404:
                        par.add(ResBase.L_TOMO_Y);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1106:
                    case 1206:
                    case 1306:
                    case 1406:
                        par.add(ResBase.L_TOMO_LAYER_THICKNESS);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1109:
                    case 1209:
                    case 1309:
                    case 1409:
                        par.add(ResBase.L_LEFT_POS);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1110:
                    case 1210:
                    case 1310:
                    case 1410:
                        par.add(ResBase.L_RIGHT_POS);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1114:
                    case 1214:
                    case 1314:
                    case 1414:
                        par.add(ResBase.L_TOMO_TARGET);
                        par.add(Integer.toString((int) p.getDoubleValue()));
                        break;
                    case 1115:
                    case 1215:
                    case 1315:
                    case 1415:
                        par.add(ResBase.L_TOMO_JAW);
                        switch ((int)p.getDoubleValue()) {
                            case 0:    par.add(ResBase.L_TOMO_JAW_LOWER);  break;
                            case 1:    par.add(ResBase.L_TOMO_JAW_UPPER);  break;
                            case 2:    par.add(ResBase.L_TOMO_JAW_BOTH);   break;
                        }
                        break;
                    case 1116:
                    case 1216:
                    case 1316:
                    case 1416:
                        par.add(ResBase.L_TOMO_SIDE);
                        switch ((int)p.getDoubleValue()) {
                            case 0:    par.add(ResBase.L_TOMO_LEFT);   break;
                            case 1:    par.add(ResBase.L_TOMO_RIGHT);  break;
                        }
                        break;
                    case 1117:
                    case 1217:
                    case 1317:
                    case 1417:
                        par.add(ResBase.L_TOMO_DISTANCE);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1118:
                    case 1218:
                    case 1318:
                    case 1418:
                        par.add(ResBase.L_TOMO_ANGLE);
                        par.add(Integer.toString((int)p.getDoubleValue()));
                        break;
                    case 1119:
                    case 1219:
                    case 1319:
                    case 1419:
                        par.add(ResBase.L_TOMO_SIZE);
                        switch ((int)p.getDoubleValue()) {
                            case 0:    par.add(ResBase.L_TOMO_SIZE_STANDARD);    break;
                            case 1:    par.add(ResBase.L_TOMO_SIZE_FULL);        break;
                        }
                        break;
                    default:
                        unknown = true;
                        break;
                }
                // Only known numbers, flagged by the switch, get a row.
                if (!unknown) {
                    pars.add(par);
                }
            }
        }

        Vector<String> colnames = new Vector();
        colnames.add("Parameter");
        colnames.add("Value");
        // Read-only model over the collected rows. Every cell refuses editing.
        DefaultTableModel DIDAPIParmsModel = new DefaultTableModel(pars, colnames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        RxTable DIDAPIParmsTable = new RxTable(DIDAPIParmsModel);
        if (black) {
            DIDAPIParmsTable.m_Black = true;
        }
        // No header: the first column holds the labels.
        DIDAPIParmsTable.setTableHeader(null);
        JScrollPane DIDAPIParmsScroll = new JScrollPane(DIDAPIParmsTable);

        pars = new Vector();
        par = new Vector();
        par.add(RxText.L_IMAGE_TYPE);
        int type = cimage.getImageInfo().getImageType();
        String strType = " ";
        // Type codes 1 to 5 map to panoramic, cephalometric, intraoral, photo and CBCT. Any other
        // code shows a single space.
        if (type == 1) {
            strType = RxText.L_PANORAMIC;
        } else if (type == 2) {
            strType = RxText.L_CEPHALOMETRIC;
        } else if (type == 3) {
            strType = RxText.L_INTRAORAL;
        } else if (type == 4) {
            strType = RxText.L_PHOTO;
        } else if (type == 5) {
            strType = RxText.L_CBCT;
        }
        par.add(strType);
        pars.add(par);
        par = new Vector();
        par.add(ResBase.L_EXPOSURE_DATE);
        par.add(RxTimeTools.formatDate(cimage.getImageInfo().getImageDate()));
        pars.add(par);
        par = new Vector();

        // slice
        ImageAttrib sml = cimage.getAttrib(CImage.AT_SMARTPAN_LAYER);
        if (sml != null) {
            par.add(ResBase.L_LAYER);
            par.add(Integer.toString(sml.getIntValue()));
            pars.add(par);
            par = new Vector();
        }
        // pregnant
        int pr = cimage.getIntAttrib(CImage.AT_IS_PATIENT_PREGNANT);
        if (pr > 0) {
            par.add(ResBase.L_PREGNANT_DURING_EXPOSURE);
            par.add(RxText.L_YES);
            pars.add(par);
            par = new Vector();
        }
        par.add(ResBase.L_ROTATION_ANGLE);
        par.add(Integer.toString(cimage.getImageInfo().getRotationAngle()));
        pars.add(par);
        par = new Vector();
        par.add(ResBase.L_MIRRORED);
        par.add(cimage.isMirrored() ? RxText.L_YES : RxText.L_NO);
        pars.add(par);
        par = new Vector();
        par.add(ResImg.L_PIXEL_SIZE);
        par.add(Integer.toString(cimage.getImageInfo().getPixelSize()));

        int width, height;
        int depth;

        pars.add(par);
        par = new Vector();
        // Dimensions come from the decoded bitmap when one is given. Otherwise they come from the
        // raw image with a fixed depth of 15. Failing both, they come from the width and height
        // attributes and the image info bit depth.
        if (CDImage != null) {
            BufferedImage image = CDImage.getOrigImage();
            width = image.getWidth();
            height = image.getHeight();
            depth = ImageTools.getBitDepth(image);
        } else {
            if (cimage.getRawImage() != null) {
                width = cimage.getRawImage().getWidth();
                height = cimage.getRawImage().getHeight();
                depth = 15;
            } else {
                width = cimage.getIntAttrib(CImage.AT_WIDTH);
                height = cimage.getIntAttrib(CImage.AT_HEIGHT);
                depth = cimage.getImageInfo().getBitDepth();
            }
        }

        par.add(ResImg.L_BITS_PER_PIXEL);
        par.add(Integer.toString(depth));
        pars.add(par);
        par = new Vector();
        par.add(RxText.L_WIDTH);
        par.add(Integer.toString(width));
        pars.add(par);
        par = new Vector();
        par.add(RxText.L_HEIGHT);
        par.add(Integer.toString(height));
        pars.add(par);
        par = new Vector();
        par.add(ResImg.L_IMAGE_FORMAT);
        par.add(cimage.getImageInfo().getImageFormat());
        pars.add(par);
        par = new Vector();
        if (cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS) != null) {
            par.add(ResBase.L_COMMENTS);
            par.add(cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS));
            pars.add(par);
            par = new Vector();
        }
        if (cimage.getDiagnose() != null && cimage.getDiagnose().trim().length() > 0) {
            par.add(ResImg.TAB_DIAGNOSIS);
            par.add(cimage.getDiagnose());
            pars.add(par);
            par = new Vector();
        }
        if (cimage.getImageInfo().getToothMask() != 0) {
            par.add(ResBase.L_TOOTH_SITES);
            ToothMask tm = new ToothMask(cimage.getImageInfo().getToothMask());
            String qstr;
            // The tooth ID system setting defaults to 2 in vet mode and 0 otherwise.
            if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                qstr = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 2));
            } else {
                qstr = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
            }
            par.add(qstr);
            pars.add(par);
            par = new Vector();
        }

        // The operator ID attribute wins when positive. Otherwise the image info's operator is
        // used. The same ID is used below to look up the DICOM operator's name.
        int operatorid = cimage.getIntAttrib(CImage.AT_OPERATOR_ID);
        if (operatorid <= 0) {
            operatorid = cimage.getImageInfo().getOperatorID();
        }
        par.add(ResBase.L_IMAGE_CAPTURER);
        par.add(DbTools.getName(operatorid));
        pars.add(par);
        par = new Vector();

        int wsid = cimage.getIntAttrib(CImage.AT_CLIENT_WS_ID);
        if (wsid > 0) {
            par.add(ResBase.L_CAPTURE_WORKSTATION);
            par.add(DbTools.getDeviceName(wsid));
            pars.add(par);
            par = new Vector();
        }

        // The image source code indexes this array by position, with 0 showing a blank.
        String[] sources = new String[]{" ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace", "Ceph Module", ResBase.L_MROMEXIS};
        par.add(ResBase.L_IMAGE_SOURCE);
        par.add(sources[cimage.getImageInfo().getImageSource()]);
        pars.add(par);
        par = new Vector();

        String cloudSource = cimage.getStringAttrib(CImage.AT_CLOUD_ID);
        if (cloudSource != null) {
            par = new Vector();
            par.add(ResBase.L_CLOUD_SOURCE);
            par.add(cloudSource);
            pars.add(par);
            par = new Vector();
        }

        // HSA-IDs
        if (cimage.getStringAttrib(CImage.AT_PROVIDER_ID) != null && cimage.getStringAttrib(CImage.AT_PROVIDER_ID).length() > 0) {
            par.add("HSA-Provider-ID");
            par.add(cimage.getStringAttrib(CImage.AT_PROVIDER_ID));
            pars.add(par);
            par = new Vector();
        }
        if (cimage.getStringAttrib(CImage.AT_SCANNER_ID) != null && cimage.getStringAttrib(CImage.AT_SCANNER_ID).length() > 0) {
            par.add("HSA-Scanner-ID");
            par.add(cimage.getStringAttrib(CImage.AT_SCANNER_ID));
            pars.add(par);
            par = new Vector();
        }
        if (cimage.getStringAttrib(CImage.AT_CLINIC_ID) != null && cimage.getStringAttrib(CImage.AT_CLINIC_ID).length() > 0) {
            par.add("HSA-Clinic-ID");
            par.add(cimage.getStringAttrib(CImage.AT_CLINIC_ID));
            pars.add(par);
            par = new Vector();
        }

        // ImageParams table
        colnames = new Vector();
        colnames.add("Parameter");
        colnames.add("Value");
        DefaultTableModel CImageParmsModel = new DefaultTableModel(pars, colnames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        RxTable CImageParmsTable = new RxTable(CImageParmsModel);
        if (black) {
            CImageParmsTable.m_Black = true;
        }
        CImageParmsTable.setTableHeader(null);
        JScrollPane CImageParmsScroll = new JScrollPane(CImageParmsTable);

        // Create DICOM table
        pars = new Vector();
        par = new Vector();

        // Links to implement auto-editing...
        final ArrayList<Integer> linkedAttrs = new ArrayList();
        // Maps every tag label to its attribute number, whether or not the tag is present. The Add
        // popup uses it to find the attribute for a chosen label.
        final HashMap allAttrs = new HashMap();
        // The same Vector the DICOM model is built on, so changing its inner vectors changes the
        // cells the table shows.
        final Vector<Vector<String>> linkedVals = pars;

        // Each present tag adds its row and its attribute number in the same step, keeping the two
        // lists aligned. The label mapping is stored whether or not the tag is present.
        if (cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID) != null) {
            par.add(ResBase.L_IMAGE_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(3);
        }
        allAttrs.put(ResBase.L_IMAGE_INSTANCE_UID, 3);

        if (cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID) != null) {
            par.add(ResBase.L_STUDY_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(4);
        }
        allAttrs.put(ResBase.L_STUDY_INSTANCE_UID, 4);

        if (cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID) != null) {
            par.add(ResBase.L_SERIES_INSTANCE_UID);
            par.add(cimage.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(16);
        }
        allAttrs.put(ResBase.L_SERIES_INSTANCE_UID, 16);

        if (cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN) != null) {
            par.add(RxText.L_REQUESTING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(184);
        }
        allAttrs.put(RxText.L_REQUESTING_PHYSICIAN, 184);

        if (cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER) != null) {
            par.add(RxText.L_ACCESSION_NUMBER);
            par.add(cimage.getStringAttrib(CImage.AT_ACCESSION_NUMBER));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(5);
        }
        allAttrs.put(RxText.L_ACCESSION_NUMBER, 5);

        if (cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN) != null) {
            par.add(RxText.L_REFERRING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(182);
        }
        allAttrs.put(RxText.L_REFERRING_PHYSICIAN, 182);

        if (cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN) != null) {
            par.add(RxText.L_PERFORMING_PHYSICIAN);
            par.add(cimage.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(183);
        }
        allAttrs.put(RxText.L_PERFORMING_PHYSICIAN, 183);

        // When the operator's name is empty, the DICOM name for operatorid is looked up and
        // written into cimage. Building the table can therefore change the image. Inside this
        // dialog, onCancel's snapshot undoes it.
        String operatorsName = cimage.getStringAttrib(CImage.AT_OPERATORS_NAME, "");
        if (operatorsName.isEmpty()) {
            operatorsName = DbTools.getDicomName(operatorid);
            if (!operatorsName.isEmpty()) {
                cimage.replaceAttribute(CImage.AT_OPERATORS_NAME, operatorsName);
            }
        }
        if (!operatorsName.isEmpty()) {
            par.add(RxText.L_OPERATORS_NAME);
            par.add(operatorsName);
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(21);
        }
        allAttrs.put(RxText.L_OPERATORS_NAME, 21);

        if (cimage.getStringAttrib(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE) != null) {
            par.add(RxText.L_REASON_FOR_REQUESTED_PROCEDURE);
            par.add(cimage.getStringAttrib(CImage.AT_REASON_FOR_REQUESTED_PROCEDURE));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(2017);
        }
        allAttrs.put(RxText.L_REASON_FOR_REQUESTED_PROCEDURE, 2017);

        if (cimage.getStringAttrib(CImage.AT_PATIENT_POSITION) != null) {
            par.add(RxText.L_PATIENT_POSITION);
            // The value is shown in the DICOM form produced by PatientPosition.toDicom.
            PatientPosition pos = new PatientPosition(cimage.getStringAttrib(CImage.AT_PATIENT_POSITION, ""));
            par.add(pos.toDicom());
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(2025);
        }
        allAttrs.put(RxText.L_PATIENT_POSITION, 2025);

        if (cimage.getStringAttrib(CImage.AT_DEVICE_SERIAL) != null) {
            par.add(RxText.L_DEVICE_SERIAL);
            par.add(cimage.getStringAttrib(CImage.AT_DEVICE_SERIAL, ""));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(2026);
        }
        allAttrs.put(RxText.L_DEVICE_SERIAL, 2026);

        if (cimage.getStringAttrib(CImage.AT_PLATE_ID) != null) {
            par.add(RxText.L_PLATE_ID);
            par.add(cimage.getStringAttrib(CImage.AT_PLATE_ID, ""));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(2027);
        }
        allAttrs.put(RxText.L_PLATE_ID, 2027);

        if (cimage.getStringAttrib(CImage.AT_MODALITY) != null) {
            par.add(RxText.L_MODALITY);
            par.add(cimage.getStringAttrib(CImage.AT_MODALITY));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(6);
        }

        allAttrs.put(RxText.L_MODALITY, 6);

        if (cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION) != null) {
            par.add(RxText.L_STUDY_DESCRIPTION);
            par.add(cimage.getStringAttrib(CImage.AT_STUDY_DESCRIPTION));
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(154);
        }
        allAttrs.put(RxText.L_STUDY_DESCRIPTION, 154);

        if (dicomStorageCheckBox != null) {
            par.add(ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED);
            par.add(dicomStorageCheckBox.booleanValue() ? RxText.L_YES : RxText.L_NO);
            pars.add(par);
            par = new Vector();
            // Status rows get -1, so isCellEditable, setValueAt and Delete leave them alone.
            linkedAttrs.add(-1);                                // Non-editable field.
        }
        // Destination
        ImageAttrib attr = cimage.getAttrib(CImage.AT_DICOM_STORAGE);
        if (attr != null) {

            par.add(AdmText.L_STORAGE + " " + ResBase.L_DESTINATION);
            par.add(attr.getStringValue());
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(-1);

            // DICOM status
            if (dicomStorageStatus != null) {
                par.add(ResBase.L_STORAGE_STATUS);
                par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " "
                        + RxTimeTools.formatTime(attr.getUpdatedTime()) + " "
                        + dicomStorageStatus);
                pars.add(par);
                par = new Vector();
                linkedAttrs.add(-1);
            }
        }
        allAttrs.put(ResBase.L_STORAGE_STATUS, 102);

        // Commitment
        attr = cimage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
        // The commitment row needs both the stored attribute and a passed status string.
        if (attr != null && (dicomStorageCommitmentStatus != null)) {

            par.add(AdmText.L_STORAGE + " " + ResBase.L_COMMITMENT);
            par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " "
                    + RxTimeTools.formatTime(attr.getUpdatedTime()) + " "
                    + dicomStorageCommitmentStatus);
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(-1);
        }
        allAttrs.put(AdmText.L_STORAGE, -1);

        attr = cimage.getAttrib(CImage.AT_DICOM_STATION_NAME);
        if (attr != null) {
            par.add(AdmText.L_STATION_NAME);
            par.add(attr.getStringValue());
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(162);
        }
        allAttrs.put(AdmText.L_STATION_NAME, 162);

        attr = cimage.getAttrib(CImage.AT_DICOM_INSTITUTION_NAME);
        if (attr != null) {
            par.add(AdmText.L_INSTITUTION_NAME);
            par.add(attr.getStringValue());
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(163);
        }
        allAttrs.put(AdmText.L_INSTITUTION_NAME, 163);

        attr = cimage.getAttrib(CImage.AT_DICOM_DEPARTMENT_NAME);
        if (attr != null) {
            par.add(AdmText.L_INST_DEP_NAME);
            par.add(attr.getStringValue());
            pars.add(par);
            par = new Vector();
            linkedAttrs.add(164);
        }
        allAttrs.put(AdmText.L_INST_DEP_NAME, 164);

        colnames = new Vector();
        colnames.add("Parameter");
        colnames.add("Value");
        DefaultTableModel DICOMParmsModel = new DefaultTableModel(pars, colnames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the value column of rows whose linked number is positive can be edited.
                // Rows beyond linkedAttrs are not editable.
                if (column == 1 && row < linkedAttrs.size() && linkedAttrs.get(row) > 0) {
                    return true;
                }
                return false;
            }

            @Override
            public void setValueAt(Object value, int row, int column) {
                // super.setValueAt is never called, so the cell changes only through linkedVals
                // below and only after the checks pass. Non-string values are ignored.
                if (value == null || !(value instanceof String)) {
                    return;
                }
                if (column == 1 && row < linkedAttrs.size()) {
                    int attrno = linkedAttrs.get(row);
                    String vs = (String) value;
                    if (attrno > 0) {
                        // An empty entry means clear the tag. On Yes the attribute is set to null
                        // and the cell blanked, and the row stays. On No nothing changes.
                        if (vs.length() == 0) {
                            int i = JOptionPane.showConfirmDialog(parentComponent, null, "Do you want to clear this tag?", JOptionPane.YES_NO_OPTION);
                            if (i == JOptionPane.YES_OPTION) {
                                cimage.replaceAttribute(attrno, null);
                                linkedVals.get(row).remove(1);
                                linkedVals.get(row).add(1, "");
                                fireTableDataChanged();
                            }
                            return;
                        }
                        boolean valid = true;
                        // Modality row: every character must be an upper-case letter. "CR" passes;
                        // "cr" and "CT1" fail.
                        if (attrno == 6) {
                            int i = vs.length();
                            for (int j = 0; j < i; j++) {
                                if (!Character.isUpperCase(vs.charAt(j))) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // Name rows accept only upper-case letters, '^' and space (32). "DOE^JOHN"
                        // passes and "Doe^John" fails.
                        if (attrno == 182 || attrno == 183 || attrno == 184 || attrno == 21) {
                            valid = !vs.chars().anyMatch(c -> !Character.isUpperCase(c) && (c != '^') && (c != 32));
                        }
                        // A valid patient position is stored in the DICOM form PatientPosition
                        // produces, not as typed.
                        if (attrno == 2025) {
                            PatientPosition pos = new PatientPosition(vs);
                            valid = pos.isValid();
                            vs = valid ? pos.toDicom() : vs;
                        }
                        // UID and accession rows accept only digits and dots. "1.2.840.10008"
                        // passes and "1.2.a" fails.
                        if (attrno == 3 || attrno == 4
                                || attrno == 16 || attrno == 5) {
                            int i = vs.length();
                            for (int j = 0; j < i; j++) {
                                if (!Character.isDigit(vs.charAt(j)) && vs.charAt(j) != '.') {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        // A failed check asks whether to keep the value anyway. No leaves both the
                        // attribute and the cell as they were.
                        if (!valid) {
                            int i = JOptionPane.showConfirmDialog(parentComponent, "Entered value appears to be invalid for this tag.  Accept anyway?", "Invalid value for tag", JOptionPane.YES_NO_OPTION);
                            if (i != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        // The attribute is written first, then the cell text is replaced in the
                        // shared row vector.
                        cimage.replaceAttribute(attrno, vs);
                        linkedVals.get(row).remove(1);
                        linkedVals.get(row).add(1, vs);
                    }
                }
            }
        };

        // Create and setup table
        RxTable DICOMParmsTable = new RxTable(DICOMParmsModel) {
            @Override
            public boolean editCellAt(int row, int column, EventObject e) {
                boolean retval = super.editCellAt(row, column, e);
                if (retval) {
                    editorComp.requestFocus();
                    if (editorComp instanceof JTextField) {
                        final JTextField tf = (JTextField) editorComp;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                tf.selectAll();
                            }
                        });
                    }
                }
                return retval;
            }
        };
        if (black) {
            DICOMParmsTable.m_Black = true;
        }
        DICOMParmsTable.setTableHeader(null);
        final JScrollPane DICOMParmsScroll = new JScrollPane(DICOMParmsTable);

        JPanel parmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel DIDAPIParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        PanelFactory.setTitleBorder(DIDAPIParmsPanel, ResBase.L_DIDAPI_PARAMETERS);
        DIDAPIParmsPanel.add(DIDAPIParmsScroll);
        JPanel CImageParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        PanelFactory.setTitleBorder(CImageParmsPanel, ResBase.L_IMAGE_PARAMETERS);
        CImageParmsPanel.add(CImageParmsScroll);

        JPanel DICOMParmsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        PanelFactory.setTitleBorder(DICOMParmsPanel, ResBase.L_DICOM_PARAMETERS);
        DICOMParmsPanel.add(DICOMParmsScroll);
        JPanel DICOMButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        DICOMParmsScroll.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        DICOMParmsScroll.setAlignmentY(JComponent.TOP_ALIGNMENT);

        // Edit and Delete start disabled. The selection listener below enables them once a row is
        // selected.
        JButton edit = new JButton(RxText.L_EDIT);
        DICOMButtonPanel.add(edit);
        edit.setEnabled(false);

        final JButton add = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
        DICOMButtonPanel.add(add);
        final JButton del = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
        del.setEnabled(false);
        DICOMButtonPanel.add(del);
        DICOMButtonPanel.add(Box.createVerticalGlue());

        if (black) {
            DICOMParmsPanel.add(Box.createHorizontalStrut(2));
        }
        DICOMParmsPanel.add(DICOMButtonPanel);

        if (black) {
            DICOMButtonPanel.setOpaque(false);
        }

        JComponent comps[] = new JComponent[]{edit, add, del};
        LayoutTools.makeSameSize(comps, (short) 1);
        if (black) {
            PanelFactory.createRoundShadedBorder(edit);
            PanelFactory.createRoundShadedBorder(add);
            PanelFactory.createRoundShadedBorder(del);

            DIDAPIParmsScroll.setBorder(BorderFactory.createEmptyBorder());
            CImageParmsScroll.setBorder(BorderFactory.createEmptyBorder());
            DICOMParmsScroll.setBorder(BorderFactory.createEmptyBorder());

            DIDAPIParmsScroll.getViewport().setOpaque(false);
            CImageParmsScroll.getViewport().setOpaque(false);
            DICOMParmsScroll.getViewport().setOpaque(false);

            DIDAPIParmsScroll.setOpaque(false);
            CImageParmsScroll.setOpaque(false);
            DICOMParmsScroll.setOpaque(false);
        }

        // Offers every editable tag label in a popup. The chosen label is mapped to its attribute
        // number through allAttrs.
        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JPopupMenu sel = new JPopupMenu();
                String[] inames = new String[]{
                    ResBase.L_IMAGE_INSTANCE_UID, ResBase.L_STUDY_INSTANCE_UID,
                    ResBase.L_SERIES_INSTANCE_UID, RxText.L_REQUESTING_PHYSICIAN,
                    RxText.L_ACCESSION_NUMBER, RxText.L_REFERRING_PHYSICIAN,
                    RxText.L_PERFORMING_PHYSICIAN, RxText.L_OPERATORS_NAME,
                    RxText.L_REASON_FOR_REQUESTED_PROCEDURE, RxText.L_PATIENT_POSITION,
                    RxText.L_DEVICE_SERIAL, RxText.L_PLATE_ID,
                    RxText.L_MODALITY, RxText.L_STUDY_DESCRIPTION,
                    AdmText.L_STATION_NAME, AdmText.L_INSTITUTION_NAME,
                    AdmText.L_INST_DEP_NAME,
                };
                for (String name : inames) {
                    JMenuItem item = new JMenuItem(name);
                    sel.add(item);

                    item.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {

                            if (!(ae.getSource() instanceof JMenuItem)) {
                                return;
                            }

                            JMenuItem seli = (JMenuItem) ae.getSource();

                            String mname = seli.getText();

                            if (!allAttrs.containsKey(mname)) {
                                RxLogWriter.LOG.debug("selected att: " + mname + " not found");
                                return;
                            }

                            Integer attrno = (Integer) allAttrs.get(mname);

                            ImageAttrib attrib = cimage.getAttrib(attrno);
                            RxLogWriter.LOG.debug("selected att: " + mname + " attrNo: " + attrno + " attrib: " + attrib);

                            // A tag that already has a value is not added again. The user is told
                            // to select its row and use Edit.
                            if (attrib != null && attrib.getStringValue() != null) {
                                RxLogWriter.LOG.debug("selected att: strValue: " + attrib.getStringValue());
                                JOptionPane.showMessageDialog(add, "Select the Parameter and click on Edit to change its value", "Parameter Already Exists", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            // Looks for a row with this label. A row remains after its tag is
                            // cleared, so a cleared tag is reused instead of listed twice.
                            int editRow = -1;
                            for (int row = 0; row < DICOMParmsModel.getRowCount(); row++) {
                                String attribName = (String) DICOMParmsModel.getValueAt(row, 0);

                                if (attribName != null && attribName.equals(mname)) {
                                    editRow = row;
                                    break;
                                }
                            }
                            if (editRow == -1) {
                                // New tag: the placeholder goes into the image and a new row, and
                                // linkedAttrs grows by one so indices stay parallel. Editing of
                                // the last row is deferred until the table has handled the added
                                // row.
                                cimage.replaceAttribute(attrno, "Enter Value");
                                Vector<String> rowd = new Vector();
                                rowd.add(mname);
                                rowd.add("Enter Value");
                                DICOMParmsModel.addRow(rowd);
                                DICOMParmsModel.fireTableDataChanged();
                                linkedAttrs.add(attrno);
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        int erow = DICOMParmsModel.getRowCount() - 1;
                                        DICOMParmsTable.editCellAt(erow, 1);
                                    }
                                });
                                return;
                            }
                            // Existing blank row: the placeholder goes through the model's
                            // setValueAt, which runs the same checks and prompts as a user edit.
                            // It is then written to the attribute directly, and editing starts on
                            // that row.
                            DICOMParmsModel.setValueAt("Enter Value", editRow, 1);
                            cimage.replaceAttribute(attrno, "Enter Value");
                            final int finalRow = editRow;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    int erow = DICOMParmsModel.getRowCount() - 1;
                                    DICOMParmsTable.editCellAt(finalRow, 1);
                                }
                            });

                        }

                    });

                }
                sel.show(add, 0, 0);
            }

        });

        // Delete writes an empty string through setValueAt, which asks before clearing. The cell
        // is blank afterwards only if the user said Yes, and only then is the attribute cleared
        // here. Rows linked to -1 keep their text and are skipped.
        del.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                int row = DICOMParmsTable.getSelectedRow();
                if (row >= 0 && row < linkedAttrs.size()) {
                    DICOMParmsModel.setValueAt("", row, 1);
                    if (((String) DICOMParmsModel.getValueAt(row, 1)).length() == 0) {
                        int attrno = linkedAttrs.get(row);
                        cimage.replaceAttribute(attrno, null);
                    }
                }
            }
        });

        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // editCellAt refuses rows that isCellEditable rejects, so Edit does nothing on
                // status rows.
                int row = DICOMParmsTable.getSelectedRow();
                if (row >= 0) {
                    DICOMParmsTable.editCellAt(row, 1);
                }
            }
        });

        DICOMParmsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                // Edit and Delete are enabled only while at least one row is selected.
                if (DICOMParmsTable.getSelectedRowCount() > 0) {
                    edit.setEnabled(true);
                    del.setEnabled(true);
                } else {
                    edit.setEnabled(false);
                    del.setEnabled(false);
                }
            }
        });

        // Set minimum and preferred size on all three tables
        Dimension d1m = new Dimension(300, 2 * (DIDAPIParmsTable.getRowHeight()
                + DIDAPIParmsTable.getRowMargin()));
        // Minimum height is two rows. Preferred height is the row count clamped to 1 to 20: with a
        // row height of 16, a margin of 1 and 25 rows, that is 20 × 17 = 340.
        DIDAPIParmsPanel.setMinimumSize(d1m);
        int rows = DIDAPIParmsTable.getRowCount();
        if (rows > 20) {
            rows = 20;
        }
        if (rows < 1) {
            rows = 1;
        }
        Dimension d1 = new Dimension(300, rows * (DIDAPIParmsTable.getRowHeight()
                + DIDAPIParmsTable.getRowMargin()));

        DIDAPIParmsPanel.setPreferredSize(d1);
        RxLogWriter.LOG.debug("d1:" + d1);

        Dimension d2m = new Dimension(300, 2 * (CImageParmsTable.getRowHeight()
                + CImageParmsTable.getRowMargin()));
        CImageParmsPanel.setMinimumSize(d2m);
        // Only the upper limit of 20 applies here, so an empty table gets a preferred height of 0.
        rows = CImageParmsTable.getRowCount();
        if (rows > 20) {
            rows = 20;
        }
        Dimension d2 = new Dimension(300, rows * (CImageParmsTable.getRowHeight()
                + CImageParmsTable.getRowMargin()));
        CImageParmsPanel.setPreferredSize(d2);
        RxLogWriter.LOG.debug("d2:" + d2);

        // The DICOM panel is at least four button heights tall so its button column fits. With
        // 25-pixel buttons and 3 rows of 17, the preferred height is raised from 51 to 100.
        int dicomph1 = edit.getPreferredSize().height * 4;
        Dimension d3m = new Dimension(300, dicomph1);
        DICOMParmsPanel.setMinimumSize(d3m);
        rows = DICOMParmsTable.getRowCount();
        if (rows > 20) {
            rows = 20;
        }
        int dicomph2 = rows * (DICOMParmsTable.getRowHeight()
                + DICOMParmsTable.getRowMargin());
        if (dicomph2 < dicomph1) {
            dicomph2 = dicomph1;
        }
        Dimension d3 = new Dimension(300, dicomph2);
        DICOMParmsPanel.setPreferredSize(d3);
        RxLogWriter.LOG.debug("d3:" + d3);

        parmsPanel.add(DIDAPIParmsPanel);
        if (black) {
            parmsPanel.add(Box.createVerticalStrut(2));
        }

        parmsPanel.add(CImageParmsPanel);
        if (black) {
            parmsPanel.add(Box.createVerticalStrut(2));
        }
        parmsPanel.add(DICOMParmsPanel);

        if (black) {
            DIDAPIParmsPanel.setOpaque(false);
            CImageParmsPanel.setOpaque(false);
            DICOMParmsPanel.setOpaque(false);
        }
        parmsPanel.setPreferredSize(new Dimension(300, 500));

        return parmsPanel;
    }

    /**
     * Takes one of TAB_GENERAL, TAB_DIAGNOSE or TAB_PARAMETERS.
     */
    public void setActiveTab(int tab) {
        m_TabPane.setSelectedIndex(tab);
    }

    @Override
    protected int getHelpCode() {
        return 411;
    }

    /**
     * Collects the dialog state into the working copy, then copies changed values to the live
     * image info and attributes. Tooth mask, comments and diagnosis go to every image in the list.
     * Finally it releases a single-image list and disposes the dialog.
     */
    @Override
    protected void onOK() {
        // The rotation comes from the template image, which the orientation panel updates, not
        // from the preview.
        m_ImageInfo.setRotationAngle(m_TemplateImage.getOrientation());
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
            // Vet mode returns two masks: index 0 is the tooth mask and index 1 the child mask.
            // Otherwise only the main mask is read and the child mask keeps its loaded value.
            int[] mask = m_ToothRangePanel.getToothMaskExt();
            m_ImageInfo.setToothMask(mask[0]);
            m_ImageInfo.setToothMaskChild(mask[1]);
        } else {
            m_ImageInfo.setToothMask(m_ToothRangePanel.getToothMask());
        }

        ImageInfo imageInfo = m_CImage.getImageInfo();
        if (m_ImageInfo.getRotationAngle() != imageInfo.getRotationAngle()) {
            imageInfo.setRotationAngle(m_ImageInfo.getRotationAngle());
        }
        if (m_ImageInfo.getIsMirrored() != imageInfo.getIsMirrored()) {
            imageInfo.setIsMirrored(m_ImageInfo.getIsMirrored());
        }
        if (m_ImageInfo.getToothMask() != imageInfo.getToothMask() || m_ImageInfo.getToothMaskChild() != imageInfo.getToothMaskChild()) {
            // The new mask is written to every image in the list, including m_CDImage. The child
            // mask is written only in vet mode.
            Iterator<CDecodedImage> i;
            for (i = m_CDImageStack.iterator(); i.hasNext();) {
                CDecodedImage cdimage = i.next();
                cdimage.getImageInfo().setToothMask(m_ImageInfo.getToothMask());
                if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                    cdimage.getImageInfo().setToothMaskChild(m_ImageInfo.getToothMaskChild());
                }
            }
        }

        if (m_ImageInfo.getImageType() != imageInfo.getImageType()) {
            imageInfo.setImageType(m_ImageInfo.getImageType());
        }

        if (!m_CImage.isPmImage()) {
            // Pixel size is read back only for non-PM images, the only case in which its field is
            // editable.
            getPixelSize(imageInfo);
        }

        // read exposure data from dialog
        if (m_ExpDateCombo != null && imageInfo.getImageDate() != m_ExpDateCombo.getDateInt()) {
            m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
        }

        // offset value will be explicitly modified only
        // if offset1 and offset2 are different
        // to prevent replacing the original value with the formatted value
        // as the latter is not exactly the same as the former
        if (imageInfo.getImageType() == 3) {
            int offset1 = m_CImage.getIntAttrib(CImage.AT_LEFT_OFFSET);
            int offset2 = this.m_TmpImage.getCImage().getIntAttrib(CImage.AT_LEFT_OFFSET);
            if (offset1 != offset2) {
                m_CImage.replaceAttribute(CImage.AT_LEFT_OFFSET, offset2);
            }
        }

        if (imageInfo.getImageType() == 3 || !m_CImage.isPmImage()) {
            // Manually typed exposure values are stored for intraoral or non-PM images. DAP is
            // handled for every image on the next line.
            getTypedExpValues();
        }
        updateXRayFields();

        // if necessary for update of DICOM storage
        if (m_DicomStorageCheckBox != null) {
            // The storage checkbox changed only the preview's attribute. The value is copied to
            // the live image only when the two differ.
            int storageStatus1 = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            int storageStatus2 = this.m_TmpImage.getCImage().getIntAttrib(CImage.AT_DICOM_STORAGE);
            if (storageStatus1 != storageStatus2) {
                m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, storageStatus2);
            }
        }

        String comments = m_CommentsField.getText();
        // A missing stored comment counts as "". Changed text is written to every image in the
        // list.
        if (comments != null && comments.length() >= 0) {
            String savedComments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");
            if (!comments.equals(savedComments)) {
                Iterator<CDecodedImage> i;
                for (i = m_CDImageStack.iterator(); i.hasNext();) {
                    CDecodedImage cdimage = i.next();
                    cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
                }
            }
        }

        String diagnosis = m_DiagTextArea.getText();
        if (diagnosis != null) {
            String savedDiagnosis = m_CImage.getDiagnose();
            // Changed diagnosis text is written to every image in the list.
            if (!diagnosis.equals(savedDiagnosis)) {
                Iterator<CDecodedImage> i;
                for (i = m_CDImageStack.iterator(); i.hasNext();) {
                    CDecodedImage cdimage = i.next();
                    cdimage.getCImage().setDiagnose(diagnosis);
                }
            }
        }
        // In single-image mode the list is cleared and dropped. A list passed to a list
        // constructor is cleared too when it holds one image without the stack-figure flag.
        if (!m_IsInStackMode && m_CDImageStack != null) {
            m_CDImageStack.clear();
            m_CDImageStack = null;
        }
        dispose();
    }

    /**
     * Restores the attribute snapshot taken in init. The working image info, template and preview
     * are discarded with the dialog, so type, rotation, mirror and mask edits do not reach the
     * live image.
     */
    @Override
    protected void onCancel() {
        m_CDImage.getCImage().setAttributes(m_OrigAttrs);
        if (!m_IsInStackMode && m_CDImageStack != null) {
            m_CDImageStack.clear();
            m_CDImageStack = null;
        }
        dispose();
    }

    /**
     * Type codes 1 to 5 follow the label order. Each button's action command carries its code as
     * text, which the action parses back and applies to the working copy and the template image.
     */
    private JPanel createImageTypePanel(boolean readOnly) {
        String labels[] = new String[]{RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC,
            RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT};
        int types[] = new int[]{1, 2, 3, 4, 5};
        JRadioButton rbImageTypes[] = new JRadioButton[types.length];

        for (int n = 0; n < types.length; n++) {
            Action action = new AbstractAction(labels[n]) {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    String strCmd = e.getActionCommand();
                    m_ImageInfo.setImageType(Integer.parseInt(strCmd));

                    m_TemplateImage.setImageType(m_ImageInfo.getImageType());
                    getContentPane().repaint();
                }
            };
            action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));   // "key" must be "ActionCommandKey"
            rbImageTypes[n] = new JRadioButton(action);

            if (m_ImageInfo.getImageType() == types[n]) {
                rbImageTypes[n].setSelected(true);
            }
            // A read-only image disables every button. The last button, CBCT, is enabled only when
            // the image is already type 5, so other images cannot be switched to CBCT.
            if (readOnly || ((n == types.length - 1) && (m_CDImage.getImageType() != 5))) {
                rbImageTypes[n].setEnabled(false);
                rbImageTypes[n].setFocusable(false);
            }
        }

        return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, rbImageTypes);
    }

    private JPanel createExpDatePanel() {
        boolean editable = true;
        JPanel expDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int date = m_ImageInfo.getImageDate();
        // PM X-ray images shown to a user without permission 1 get a plain date label.
        // m_ExpDateCombo then stays null, which onOK checks.
        if (m_CImage.isPmXRay() && m_CUser != null && !m_CUser.hasPermission(1)) {
            String sdate = RxTimeTools.formatDate(date);
            JLabel dateLabel = new JLabel(sdate);
            expDatePanel.add(Box.createHorizontalGlue());
            expDatePanel.add(dateLabel);
            expDatePanel.add(Box.createHorizontalGlue());
        } else {
            // The combo covers 1990 to the current year. An image date of 0 is shown as today's
            // date.
            m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
            expDatePanel.add(m_ExpDateCombo);
            if (date == 0) {
                date = RxTimeTools.getDateInt();
            }
            m_ExpDateCombo.setDateInt(date);
        }
        PanelFactory.setTitleBorderWithOffset(expDatePanel, ResBase.L_EXPOSURE_DATE,
            4, 0, 4, 0, 0, 0, 0, 0, true);
        return expDatePanel;
    }

    /**
     * Pixel size is the only field that can be edited, and only for non-PM images. A pixel size of
     * 0 or less shows blank, which getPixelSize treats as unchanged.
     */
    private JPanel createFileInfoPanel() {
        String[] titles = new String[]{ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL,
            RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT};

        BufferedImage image = m_CDImage.getOrigImage();
        int width = image.getWidth();
        int height = image.getHeight();
        int depth = ImageTools.getBitDepth(image);
        int pixelSize = m_ImageInfo.getPixelSize();
        m_PixelSizeField = new RxTextField(4);
        RxTextField[] fields = new RxTextField[]{m_PixelSizeField, new RxTextField(4),
            new RxTextField(4), new RxTextField(4), new RxTextField(4)};

        if (pixelSize > 0) {
            fields[0].setText(Integer.toString(pixelSize));
        }
        fields[1].setText(Integer.toString(depth));
        fields[2].setText(Integer.toString(width));
        fields[3].setText(Integer.toString(height));
        fields[4].setText(m_ImageInfo.getImageFormat());

        for (int n = 0; n < fields.length; n++) {
            if (n > 0 || m_CImage.isPmImage()) {
                fields[n].setEditable(false);
            }
            fields[n].setHorizontalAlignment(JTextField.RIGHT);
        }

        JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
        PanelFactory.setTitleBorder(panel, ResBase.L_FILE_INFO, 1, 0, 0, 0);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Builds the storage part and the status part of the DICOM panel. It also sets
     * m_DicomStorageStatus and m_DicomStorageCommitmentStatus for createParamTables. Returns null
     * when neither part is shown.
     */
    private JPanel createDicomStatusPanel() {
        // create DICOM status panel
        JPanel dcmPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        boolean isEmpty = true;
        ImageAttrib attrib = null;
        ImageAttrib attribStorageCmt = null;
        m_DicomStorageStatus = null;
        
        // The server is asked for attribute types 102 (storage) and 103 (commitment). If a query
        // throws, the image's own attribute is used instead. With no proxy both stay null.
        if (m_ImagingProxy != null) {
            try {
                ImageAttrib storageAttrib = new ImageAttrib();
                storageAttrib.setImageID(m_CImage.getImageID());
                storageAttrib.setAttribType(102);
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(storageAttrib);
                if (attribs != null && attribs.size() > 0) {
                    attrib = attribs.getFirst();
                }
            } catch (Exception e) {
                attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);
            }
            
            try {
                ImageAttrib commitmentAttrib = new ImageAttrib();
                commitmentAttrib.setImageID(m_CImage.getImageID());
                commitmentAttrib.setAttribType(103);
                
                LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(commitmentAttrib);
                if (attribs != null && attribs.size() > 0) {
                    attribStorageCmt = attribs.getFirst();
                }
            } catch (Exception e) {
                attribStorageCmt = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
            }
        }
        // status panel
        boolean autoStorage = RxSettings.getGN(RxSettings.KEY_GN_DICOM_AUTO_STORAGE, 0) == 1;
        // A missing storage attribute counts as status 3. The checkbox starts selected for any
        // status other than 3, and its listener writes 1 or 3 into the preview image only.
        int storageStatus = (attrib != null) ? attrib.getIntValue() : 3;
        // The checkbox appears only when the automatic storage setting is 1 and the status is not
        // 2.
        if (autoStorage && storageStatus != 2) {
            // scheduled checkbox
            m_DicomStorageCheckBox = new JCheckBox(ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED, storageStatus != 3);
            
            // listener updates temporary CImage
            // will be examined at OK to get modifications
            m_DicomStorageCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (m_TmpImage != null) {
                            int store = m_DicomStorageCheckBox.isSelected()
                                ? 1 : 3;
                            m_TmpImage.getCImage().replaceAttribute(CImage.AT_DICOM_STORAGE, store);
                        }
                    }
                }
            );
            
            dcmPanel.add(m_DicomStorageCheckBox);
            isEmpty = false;
        }

        // Status 2 shows success and 99 shows failed, with the update date, time, destination and
        // commitment in read-only fields.
        if ((storageStatus == 2 || storageStatus == 99) && (attrib != null)) {
            String[] labels = new String[]{ResBase.L_STORAGE_STATUS, RxText.L_DATE,
                RxText.L_TIME, ResBase.L_DESTINATION, ResBase.L_COMMITMENT};
            RxTextField statusField = new RxTextField(10);
            statusField.setText(storageStatus == 2 ? ResBase.L_SUCCESS : ResBase.L_FAILED);
            statusField.setEditable(false);
            statusField.setFocusable(false);
            m_DicomStorageStatus = statusField.getText();

            JTextField dateField = new JTextField(10);
            if (attrib.getUpdatedDate() > 0) {
                dateField.setText(RxTimeTools.formatDate(attrib.getUpdatedDate()));
            }
            dateField.setEditable(false);
            dateField.setFocusable(false);

            JTextField timeField = new JTextField(10);
            if (attrib.getUpdatedTime() > 0) {
                timeField.setText(RxTimeTools.formatTime(attrib.getUpdatedTime()));
            }
            timeField.setEditable(false);
            timeField.setFocusable(false);

            RxTextField aeField = new RxTextField(16);
            aeField.setText(attrib.getStringValue());
            aeField.setEditable(false);
            aeField.setFocusable(false);
            
            RxTextField commitmentField = new RxTextField(16);
            commitmentField.setMaxLength(50);
            if (attribStorageCmt != null) {
                String commitmentStatusStr = ResBase.T_SC_UNKNOWN_FAILURE;
                int commitmentStatus = attribStorageCmt.getIntValue();
                // Listed commitment codes map to their texts. Any other code keeps the
                // unknown-failure text without the "Failure:" prefix.
                switch (commitmentStatus) {
                    case 0x0001: commitmentStatusStr = ResBase.T_SC_SUCCESS; break;
                    case 0x0002: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_UNKNOWN_FAILURE; break;
                    case 0x0110: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_PROCESSING_FAILURE; break;
                    case 0x0112: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE; break;
                    case 0x0119: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_CLASS_INSTANCE_CONFLICT; break;
                    case 0x0122: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED; break;
                    case 0x0131: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_DUPLICATE_TRANSACTION_UID; break;
                    case 0x0213: commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_RESOURCE_LIMITATION; break;
                }
                commitmentField.setText(commitmentStatusStr);
                m_DicomStorageCommitmentStatus = commitmentStatusStr;
            }
            
            commitmentField.setEditable(false);
            commitmentField.setFocusable(false);

            JComponent[] fields = new JComponent[]{statusField, dateField, timeField, aeField, commitmentField};
            JPanel statusPanel = PanelFactory.createInputPanel(labels, fields, null);
            dcmPanel.add(statusPanel);
            isEmpty = false;
        }

        if (isEmpty) {
            // create_GUI skips a null panel and createParamTables then gets null status strings.
            return null;
        }

        dcmPanel.add(Box.createVerticalGlue());

        // set border with title
        PanelFactory.setTitleBorder(dcmPanel, "DICOM" + " " + ResBase.L_STATUS);
        return dcmPanel;
    }

    /**
     * Comments are limited to 260 characters: the field's maximum length, and stored text longer
     * than that is cut. setClean is called after loading, so the loaded text is the starting
     * state.
     */
    private JPanel createCommentsPanel(int preferredWidth) {
        m_CommentsField = new RxTextArea(12, 8, 0);
        m_CommentsField.setMaxLength(260);
        m_CommentsField.setLineWrap(true);
        m_CommentsField.setWrapStyleWord(true);
        JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        PanelFactory.setTitleBorder(commentsPanel, ResBase.L_COMMENTS, 1, 0, 0, 0);

        String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        if (comments != null && comments.length() > 0) {
            // limit to 260 chars
            if (comments.length() > 260) {
                comments = comments.substring(0, 260);
            }
            m_CommentsField.setText(comments);
        }
        m_CommentsField.setClean();

        JScrollPane sc = new JScrollPane(m_CommentsField);
        commentsPanel.add(sc);
        return commentsPanel;
    }

    /**
     * The 85-pixel template shows the image type and current rotation. The listener rotates the
     * preview whenever the user picks a new orientation.
     */
    private JPanel createOrientationPanel(boolean readOnly) {
        RxLogWriter.LOG.debug("ImgPropertiesDlg:createOrientationPanel:getRotationAngle:" + m_ImageInfo.getRotationAngle());
        int imgSize = 85;
        m_TemplateImage.setImageType(m_ImageInfo.getImageType());
        m_TemplateImage.setOrientation(m_ImageInfo.getRotationAngle());
        m_OrientationPanel = new OrientationPanel(m_TemplateImage, imgSize, new ImgParamListener());
        
        if (readOnly) {
            m_OrientationPanel.setReadOnly(true);
        }
        
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(m_OrientationPanel);
        return panel;
    }

    /**
     * The checkbox starts from the working copy's mirror flag. Each click mirrors and regenerates
     * the preview only.
     */
    private JPanel createMirrorPanel(boolean readOnly) {
        m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, m_ImageInfo.getIsMirrored() != 0 ? true : false);
        
        m_MirrorCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_TmpImage != null) {
                    int mirror = m_MirrorCheckBox.isSelected() ? 1 : 0;
                    m_TmpImage.mirrorAndRegen(mirror);
                    m_ImagePanel.replaceImage(m_TmpImage);
                    m_ImagePanel.repaint();
                }
            }

        });

        if (readOnly) {
            m_MirrorCheckBox.setEnabled(false);
            m_MirrorCheckBox.setFocusable(false);
        }

        m_MirrorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MirrorPanel.add(m_MirrorCheckBox);
        PanelFactory.setTitleBorder(m_MirrorPanel, ResBase.L_MIRROR);

        return m_MirrorPanel;
    }

    /**
     * Six fields in the order of getXRayParms. Fields for values recorded by the device are
     * locked, and quality and serial number can never be edited.
     */
    private JPanel createXRayParamsPanel() {
        String[] titles = new String[]{ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE,
            ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP, ResImg.L_XRAY_QUALITY};

        m_SerialNumberField = new RxTextField(12);
        m_SerialNumberField.setMaxLength(256);

        m_VoltageField = new RxTextField(7, 5);
        m_CurrentField = new RxTextField(7, 5);
        m_ExpTimeField = new RxTextField(7, 5);
        m_DapField = new RxTextField(7, 5);
        m_ExpQualityField = new RxTextField(7);

        RxTextField[] fields = new RxTextField[]{m_SerialNumberField, m_VoltageField, m_CurrentField, m_ExpTimeField, m_DapField, m_ExpQualityField};

        String[] xparms = getXRayParms(m_CImage);

        m_SerialNumberField.setText(xparms[0]);
        m_VoltageField.setText(xparms[1]);
        m_CurrentField.setText(xparms[2]);
        m_ExpTimeField.setText(xparms[3]);
        m_DapField.setText(xparms[4]);
        m_ExpQualityField.setText(xparms[5]);

        // A voltage in parameter 100 or 1100 means the device recorded the exposure values, so
        // voltage, current and time cannot be typed.
        if (m_CImage.getDoubleParam(100) > 0
            || m_CImage.getDoubleParam(1100) > 0) {
            m_VoltageField.setEditable(false);
            m_CurrentField.setEditable(false);
            m_ExpTimeField.setEditable(false);
        }

        // Without a recorded DAP the field is editable and its text is replaced by getDAP(false).
        if (m_CImage.getDoubleParam(107) > 0) {
            m_DapField.setEditable(false);
        } else {
            m_DapField.setEditable(true);
            m_DapField.setText(m_CImage.getDAP(false));
        }

        m_ExpQualityField.setEditable(false);
        m_ExpQualityField.setFocusable(false);
        m_SerialNumberField.setEditable(false);

        JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
        PanelFactory.setTitleBorder(panel, ResBase.L_XRAY_PARAMETERS);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Returns six strings: serial number, voltage, current, exposure time, DAP and quality. PM
     * panoramic images (type 1) use the frame-aware lookup.
     */
    public static String[] getXRayParms(CImage cimage) {
        String[] xparms = null;
        if (cimage.isPmImage() && cimage.getImageType() == 1) {
            xparms = initPanImageParams(cimage);
        } else {
            xparms = setXRayParams(cimage);
        }
        return xparms;
    }

    /**
     * With 2 to 5 frames, voltage and current come from frame 1 (1100, 1101). Exposure time is the
     * sum of the positive values of 1102, 1202, 1302 and 1402: for 2.5 and 3.0 it is 5.5.
     * Otherwise the base numbers 100 to 102 are used.
     */
    private static String[] initPanImageParams(CImage cimage) {
        int numFrames = (int) cimage.getDoubleParam(1003);
        short tagVoltage = 0;
        short tagCurrent = 0;
        short tagExpTime = 0;
        double expTimeS = 0;
        if (numFrames > 1 && numFrames <= 5) {
            tagVoltage = 1100;
            tagCurrent = 1101;
            tagExpTime = 1102;
            for (int i = 0; i < 4; i++) {
                double expTimeF = cimage.getDoubleParam(tagExpTime);
                if (expTimeF > 0) {
                    expTimeS += expTimeF;
                }
                tagExpTime += 100;
            }
            tagExpTime = 1102;

        } else {
            tagVoltage = 100;
            tagCurrent = 101;
            tagExpTime = 102;
        }
        return setXRayParams(cimage, tagVoltage, tagCurrent, tagExpTime, expTimeS);
    }

    private static String[] setXRayParams(CImage cimage) {
        return setXRayParams(cimage, (short) 100, (short) 101, (short) 102, 0);
    }

    /**
     * The serial number comes from parameter 500, or from the detector ID attribute when that is
     * empty. A positive summed time replaces the single time parameter.
     */
    private static String[] setXRayParams(CImage cimage, short tagVoltage, short tagCurrent, short tagExpTime, double expTimeS) {
        String[] res = new String[6];
        String serialNumber = cimage.getStringParam(500);
        if (serialNumber != null && serialNumber.length() > 0) {
            res[0] = serialNumber;
        } else {
            res[0] = cimage.getStringAttrib(CImage.AT_DETECTOR_ID, "");
        }

        double voltage = cimage.getDoubleParam(tagVoltage);
        double current = cimage.getDoubleParam(tagCurrent);
        double expTime = expTimeS > 0 ? expTimeS : cimage.getDoubleParam(tagExpTime);
        double dap = cimage.getDoubleParam(107);
        double expQuality = cimage.getDoubleParam(508);
        // Device values are used when voltage and current are positive and time is not negative.
        // For example 70, 8 and 0.064 format as "70", "8.0" and "0.064", and a DAP of 0 or less
        // shows blank.
        if (expTime >= 0 && current > 0 && voltage > 0) {
            res[1] = String.format(Locale.US, "%.0f", voltage);
            res[2] = String.format(Locale.US, "%.1f", current);
            res[3] = String.format(Locale.US, "%.3f", expTime);
            if (dap > 0) {
                res[4] = String.format(Locale.US, "%.1f", dap);
            } else {
                res[4] = "";
            }
            res[5] = String.format(Locale.US, "%.0f", expQuality);
        } else {
            // Otherwise the manually stored string attributes are shown, and quality is blank.
            res[1] = cimage.getStringAttrib(CImage.AT_VOLTAGE, "");
            res[2] = cimage.getStringAttrib(CImage.AT_CURRENT, "");
            res[3] = cimage.getStringAttrib(CImage.AT_EXP_TIME, "");
            res[4] = cimage.getStringAttrib(CImage.AT_DAP, "");
            res[5] = "";
        }

        return res;
    }

    /**
     * The field text is parsed as an int and written only when it differs from the stored size.
     * Blank text leaves the size unchanged.
     */
    private void getPixelSize(ImageInfo imageInfo) {
        // PixelSize
        String s = m_PixelSizeField.getText();
        if (s != null && s.length() > 0) {
            int size = Integer.parseInt(s);
            if (size != imageInfo.getPixelSize()) {
                imageInfo.setPixelSize(size);
            }
        }
    }

    /**
     * Typed voltage, current and time are stored as attributes 11, 12 and 13, but only when none
     * of parameters 100 to 102 is positive.
     */
    private void getTypedExpValues() {

        double voltage = m_CImage.getDoubleParam(100);
        double current = m_CImage.getDoubleParam(101);
        double expTime = m_CImage.getDoubleParam(102);

        // X-Ray parameter are only set manually if DIDAPI has not read them.
        if (voltage <= 0 && current <= 0 && expTime <= 0) {
            replaceModifiedAttrib(11, m_VoltageField.getText());
            replaceModifiedAttrib(12, m_CurrentField.getText());
            replaceModifiedAttrib(13, m_ExpTimeField.getText());
        }
    }

    private void updateXRayFields() {
        // DAP is only set manually if DIDAPI has not read it.
        double dap = m_CImage.getDoubleParam(107);
        if (dap <= 0) {
            // Typed DAP is stored as attribute 14.
            replaceModifiedAttrib(14, m_DapField.getText());
        }
    }

    /**
     * Writes only when the stored string is missing or differs from the field text, so an
     * untouched field causes no write.
     */
    private void replaceModifiedAttrib(int attribyteType, String value) {
        String s = m_CImage.getStringAttrib(attribyteType);
        if (s == null || !s.equals(value)) {
            m_CImage.replaceAttribute(attribyteType, value);
        }

    }

    /**
     * Receives orientation changes from the orientation panel, rotates and regenerates the
     * preview, then swaps it into the image panel and repaints.
     */
    private class ImgParamListener implements IImageParamListener {
        @Override
        public void orientationChanged(int orientation) {
            RxLogWriter.LOG.debug("ImgPropertiesDlg:ImgParamListener:orientationChanged:" + orientation);
            if (m_TmpImage != null) {
                m_TmpImage.rotateAndRegen(orientation);
                m_ImagePanel.replaceImage(m_TmpImage);
                m_ImagePanel.repaint();
            }
        }

    }

}
