/*
 * Shows a non-modal properties dialog for a 3D image and writes the user's edits back to that
 * image when OK is pressed. The constructor builds the widgets through create_GUI, which puts
 * three pages (general parameters, diagnosis text, all parameters) under a row of toggle buttons
 * and fills them from the image's info, params and attributes. The choice made with the DICOM
 * storage checkbox is kept on a temporary image, m_TmpImage. onOK copies it and the typed values
 * into the shared CImage in a fixed order and then disposes the dialog. onCancel only disposes, so
 * nothing typed reaches the image.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import valroro.types.PhantomType;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * Dialog bound to one CImage for its whole life; the widget fields are filled by create_GUI and
 * its helpers and read back in onOK.
 */
public class Img3DPropertiesDlg extends RxDialog {
    
    private DateComboBox m_ExpDateCombo;
    private RxTextField m_PixelSizeField;
    private RxTextField m_SerialNumberField;
    private RxTextField m_VoltageField;
    private RxTextField m_CurrentField;
    private RxTextField m_ExpTimeField;
    private RxTextField m_DapField;
    private RxTextField m_ExpQualityField;
    private RxTextField m_CtdiVolField;
    private RxTextField m_CtdiPhantom;
    private RxTextField m_CommentsField;
    private JCheckBox  m_DicomStorageCheckBox;
    private IImagingProxy m_ImagingProxy;
    /**
     * Image being shown and edited; onOK writes its accepted changes straight into this object.
     */
    private final CImage m_CImage;
    /**
     * ImageInfo built from the image's info in the constructor; the pages display its date, time
     * and pixel size, and it also backs m_TmpImage.
     */
    private final ImageInfo m_ImageInfo;
    private RxTextField m_DICOMStatusField;
    private RxTextField m_DICOMcommitmentField;
    /**
     * Scratch image holding the DICOM storage choice until OK; it shares the image's ops, implants
     * and overlays but gets its info from m_ImageInfo.
     */
    private CImage m_TmpImage;
    private JToggleButton m_GeneralButton;
    private JToggleButton m_DiagnoseButton;
    private JToggleButton m_AllParamsButton;
    private JPanel m_ParamPanel;
    private JPanel m_DiagnosePanel;
    private JPanel m_AllPanel;
    private RxTextArea m_DiagTextArea;

    /**
     * The source component, when not null, only positions the dialog; the imaging proxy may be
     * null, in which case the DICOM status comes only from the image's own attributes.
     */
    public Img3DPropertiesDlg(Frame owner, Component source,
                            IImagingProxy imagingProxy, CImage cimage) {
        super(owner, ResImg3D.L_IMAGE_PROPERTIES, false, false, true);
        m_ImagingProxy = imagingProxy;
        m_CImage = cimage;
        // The image's info is marked clean before m_ImageInfo is built from it, so the dialog
        // starts from an unmodified state.
        m_CImage.getImageInfo().setClean();
        m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
        // Must run after m_CImage and m_ImageInfo are set, because every panel builder reads them.
        create_GUI();
        if (source != null) {
            setLocationRelativeTo(source);
        }
    }

    /**
     * Builds the toggle row, the three pages and the OK/Cancel row, then fills the comments and
     * diagnosis and packs. Order matters: m_TmpImage has to exist before the DICOM panel's
     * checkbox can be clicked, and the sizing steps near the end need every panel already added.
     */
    protected void create_GUI() {
        getContentPane();
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        JPanel buttonPanel = createButtonPanel();
        
        m_ParamPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ParamPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
        m_ParamPanel.setOpaque(false);
        m_DiagnosePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DiagnosePanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
        m_DiagnosePanel.setOpaque(false);
        m_AllPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AllPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
        m_AllPanel.setOpaque(false);
        
        Boolean sel = null;
        if (m_DicomStorageCheckBox!=null) {
            sel = Boolean.valueOf(m_DicomStorageCheckBox.isSelected());
        }
        String stat = null;
        if (m_DICOMStatusField!=null) {
            stat = m_DICOMStatusField.getText();
        }
        String cstat = null;
        if (m_DICOMcommitmentField!=null) {
            cstat = m_DICOMcommitmentField.getText();
        }
        // The all-parameters page takes its tables from ImgPropertiesDlg.createParamTables,
        // passing this dialog, the image and the current storage and commitment state.
        JPanel allParmsPanel = ImgPropertiesDlg.createParamTables(this, null,
                m_CImage, sel, stat, cstat, true);
        m_AllPanel.add(Box.createVerticalStrut(8));
        m_AllPanel.add(allParmsPanel);
        allParmsPanel.setOpaque(false);
        allParmsPanel.setPreferredSize(new Dimension(370, 350));
        PanelFactory.setTitleBorder(allParmsPanel, ResBase.L_ALL_PARAMETERS);

        // Diagnosis editor, capped at 5000 characters and word-wrapped, placed in a scroll pane on
        // the diagnosis page.
        m_DiagTextArea = new belsatec.uikit.RxTextArea(0);
        m_DiagTextArea.setMaxLength(5000);
        m_DiagTextArea.setLineWrap(true);
        m_DiagTextArea.setWrapStyleWord(true);
        m_DiagTextArea.setBackground(Color.DARK_GRAY);
        m_DiagTextArea.setForeground(Color.WHITE);
        m_DiagTextArea.setCaretColor(Color.WHITE);
        JScrollPane diagnoseScroll = new JScrollPane(m_DiagTextArea);
        m_DiagnosePanel.add(Box.createVerticalStrut(8));
        m_DiagnosePanel.add(diagnoseScroll);
        PanelFactory.setTitleBorder(diagnoseScroll,ResImg.TAB_DIAGNOSIS);
        diagnoseScroll.setPreferredSize(new Dimension(370, 330));
        diagnoseScroll.setOpaque(false);

        JPanel fileInfoPanel = createFileInfoPanel();
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(fileInfoPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        fileInfoPanel.setOpaque(false);

        JPanel xrayParamPanel = createXRayParamsPanel();
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(xrayParamPanel);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        xrayParamPanel.setOpaque(false);
        
        // The temporary image reuses the image's ops, implants and active surface overlays with a
        // cloned attribute list, so the checkbox listener can change AT_DICOM_STORAGE there
        // without touching m_CImage.
        LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
        LinkedList<ImageAttrib> imageAttribs = m_CImage.cloneAttributes();
        LinkedList<CImplant> implants = m_CImage.getImplants();
        LinkedList<CSurfaceOverlay> stlOverlays = m_CImage.getActiveCSurfaceOverlays();
        m_TmpImage = new CImage(m_ImageInfo, null, imageAttribs, 
                null, null, null, imageOps, implants);
        m_TmpImage.setCSurfaceOverlays(stlOverlays);
        
        // Returns null when there is nothing DICOM-related to show; the section is added only when
        // a panel comes back.
        JPanel dcmPanel = createDicomStatusPanel();
        if (dcmPanel != null) {
            m_ParamPanel.add(Box.createVerticalStrut(8));
            m_ParamPanel.add(dcmPanel);
            m_ParamPanel.add(Box.createVerticalStrut(8));
            dcmPanel.setOpaque(false);
        }
        
        // All three pages sit in the same box layout, and only the general page starts visible;
        // the toggle action later swaps which one shows.
        basePanel.add(Box.createVerticalStrut(8));
        basePanel.add(buttonPanel);
        basePanel.add(m_ParamPanel);
        basePanel.add(m_DiagnosePanel);
        basePanel.add(m_AllPanel);
        m_DiagnosePanel.setVisible(false);
        m_AllPanel.setVisible(false);
        basePanel.setOpaque(false);
        m_OutermostPanel.add(basePanel);
        
        // Comments field is limited to 260 characters, the same limit used when the stored comment
        // is loaded below.
        m_CommentsField = new RxTextField(30);
        m_CommentsField.setMaxLength(260);
        m_CommentsField.setBackground(Color.DARK_GRAY);
        m_CommentsField.setForeground(Color.WHITE);
        PanelFactory.createRoundShadedBorder(m_CommentsField);
        JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        commentsPanel.setOpaque(false);
        commentsPanel.add(m_CommentsField);
        PanelFactory.setTitleBorder(commentsPanel, 
                ResImg3D.L_COMMENTS);
        m_ParamPanel.add(Box.createVerticalStrut(8));
        m_ParamPanel.add(commentsPanel);

        JPanel okPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        okPanel.setOpaque(false);
        JButton okButton = new JButton(ResBase.L_OK);
        okButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(okButton);
        JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(cancelButton);
        okPanel.add(Box.createHorizontalGlue());
        okPanel.add(okButton);
        okPanel.add(Box.createHorizontalStrut(4));
        okPanel.add(cancelButton);
        okPanel.add(Box.createHorizontalGlue());
        // Adds a 4-pixel strut at the end of the general page; the OK row itself goes on
        // basePanel, so it stays visible whichever page is shown.
        m_ParamPanel.add(Box.createVerticalStrut(4));
        basePanel.add(okPanel);
        basePanel.add(Box.createVerticalStrut(8));

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onCancel();
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onOK();
            }
        });

        // OK and Cancel get one size: Cancel's minimum width, and a height of the font size plus
        // 10, e.g. 22 px for a 12-point font.
        Dimension bdim = new Dimension(cancelButton.getMinimumSize().width,
                cancelButton.getFont().getSize()+10);
        okButton.setPreferredSize(bdim);
        cancelButton.setPreferredSize(bdim);
        
        // With a DICOM panel, that panel replaces m_AllPanel as the fifth entry of the first group
        // passed to makeSameSize.
        JComponent[] components = new JComponent[] {
                    fileInfoPanel, xrayParamPanel, m_ParamPanel,
                    commentsPanel, m_AllPanel};
        if (dcmPanel != null) {
            components = new JComponent[] {
                    fileInfoPanel, xrayParamPanel, m_ParamPanel,
                    commentsPanel, dcmPanel};
        }
        LayoutTools.makeSameSize(components, (short) 1);
        components = new JComponent[] {
                    m_ParamPanel, m_DiagnosePanel, m_AllPanel};
        // The second makeSameSize call takes the three alternate pages together, with mode 2.
        LayoutTools.makeSameSize(components, (short) 2);

        // widen the comments field to fill its panel, at most 20 columns more
        int n=0;
        int width = commentsPanel.getPreferredSize().width-20;
        int commentsWidth = m_CommentsField.getPreferredSize().width;
        // Adds one column per pass until the field is as wide as the panel minus 20 px, with at
        // most 20 passes. Example: a field 240 px wide in a 300 px panel keeps growing until it
        // reaches 280 px or has gained 20 columns.
        while ((commentsWidth < width) && (n++ < 20)) {
            int columns = m_CommentsField.getColumns();
            m_CommentsField.setColumns(++columns);
            commentsWidth = m_CommentsField.getPreferredSize().width;
        }

        // A stored comment longer than 260 characters is cut to its first 260 so it fits the
        // field's limit; a null or empty comment leaves the field blank.
        String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        if ((comments != null) && (comments.length() > 0)) {
            if (comments.length() > 260) {
                comments = comments.substring(0, 260);
            }
            m_CommentsField.setText(comments);
        }
        // Marks the field clean after loading, so the loaded text does not count as a user edit.
        m_CommentsField.setClean();
        
        if (m_CImage != null) {
            String savedDiagnosis = m_CImage.getDiagnose();
            // The saved diagnosis is loaded into the area as the diagnosis page's starting text.
            m_DiagTextArea.setText(savedDiagnosis);
        }

        // Packing last lets the dialog size itself to the final preferred sizes set above.
        pack();
    }
    
    /**
     * Builds the three toggle buttons that switch pages, with fixed spacers on both sides, inside
     * horizontal glue that centers the row.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = PanelFactory.createEmptyPanel(
                    BoxLayout.X_AXIS);
        
        m_GeneralButton = new JToggleButton(ResImg.TAB_GENERAL);
        m_DiagnoseButton = new JToggleButton(ResImg.TAB_DIAGNOSIS);
        m_AllParamsButton = new JToggleButton(ResBase.L_ALL_PARAMETERS);
        
        // One action serves all three buttons and reads the group's selection. General shows
        // m_ParamPanel, Diagnosis shows m_DiagnosePanel, and anything else shows m_AllPanel. The
        // isVisible checks skip work when the requested page is already showing.
        AbstractAction changePanelAct = new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            if (m_GeneralButton.isSelected()) {
                if (!m_ParamPanel.isVisible()) {
                    m_AllPanel.setVisible(false);
                    m_DiagnosePanel.setVisible(false);
                    m_ParamPanel.setVisible(true);
                }
            } else if (m_DiagnoseButton.isSelected()) {
                if (!m_DiagnosePanel.isVisible()) {
                    // Revalidates the text area before its page is shown, so the area is laid out
                    // again.
                    m_DiagTextArea.revalidate();
                    m_DiagnosePanel.setVisible(true);
                    m_ParamPanel.setVisible(false);
                    m_AllPanel.setVisible(false);
                }
            } else if (!m_AllPanel.isVisible()) {
                m_AllPanel.setVisible(true);
                m_DiagnosePanel.setVisible(false);
                m_ParamPanel.setVisible(false);
            }
        }
        };
        m_GeneralButton.addActionListener(changePanelAct);
        m_DiagnoseButton.addActionListener(changePanelAct);
        m_AllParamsButton.addActionListener(changePanelAct); 


        m_GeneralButton.setOpaque(false);
        m_DiagnoseButton.setOpaque(false);
        m_AllParamsButton.setOpaque(false);
        
        buttonPanel.add(Box.createHorizontalGlue());
        // Two matching 70x10 spacer panels, each with an empty titled border, flank the buttons.
        final JPanel buffer1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer1.setPreferredSize(new Dimension(70,10));
        JLabel empty1 = new JLabel("        ");
        buffer1.add(empty1);
        buffer1.setOpaque(false);
        PanelFactory.setTitleBorder(buffer1, "");
        final JPanel buffer2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer2.setPreferredSize(new Dimension(70,10));
        JLabel empty2 = new JLabel("        ");
        buffer2.add(empty2);
        buffer2.setOpaque(false);
        PanelFactory.setTitleBorder(buffer2, "");
        buttonPanel.add(buffer1);
        buttonPanel.add(m_GeneralButton);
        buttonPanel.add((m_DiagnoseButton));
        buttonPanel.add(m_AllParamsButton);
        buttonPanel.add(buffer2);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setOpaque(false);
        
        // The button group keeps only one page button selected at a time; General starts selected
        // to match the page left visible in create_GUI.
        ButtonGroup gr = new ButtonGroup();
        gr.add(m_GeneralButton);
        gr.add(m_DiagnoseButton);
        gr.add(m_AllParamsButton);
        m_GeneralButton.setSelected(true);
        // Each button gets a client property keyed by its position (left, center, right) in the
        // row.
        m_GeneralButton.putClientProperty(
                "CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        m_DiagnoseButton.putClientProperty(
                "CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_AllParamsButton.putClientProperty(
                "CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        
        return buttonPanel;
    }

    @Override
    protected int getHelpCode() {
        return 520;
    }

    /**
     * Commits the edits to m_CImage in a fixed order (pixel size, date, typed exposure values,
     * DAP/CTDI/phantom, DICOM storage, comments, diagnosis) and then closes. Pixel size and typed
     * exposure values are skipped for images where isPmImage is true.
     */
    @Override
    protected void onOK() {
        ImageInfo imageInfo = m_CImage.getImageInfo();
        if (!m_CImage.isPmImage()) {
            getPixelSize(imageInfo);
        }
        // The date is written only when a date combo exists and its value differs from the image's
        // current date.
        if (m_ExpDateCombo != null) {
            if (imageInfo.getImageDate() != m_ExpDateCombo.getDateInt()) {
                m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
            }
        }
        if (!m_CImage.isPmImage()) {
            getTypedExpValues();
        }
        
        updateXRayFields();
        
        // Storage status is copied only when the checkbox was created, and only when the value on
        // m_TmpImage differs from the image's. Example: stored 3, box ticked, temp holds 1, so 1
        // is written.
        if (m_DicomStorageCheckBox != null) {
            int storageStatus1 = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            int storageStatus2 = m_TmpImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
            if (storageStatus1 != storageStatus2) {
                m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, storageStatus2);
            }
        }
        // Compares against the saved comment with "" as the default, so an empty field with no
        // stored comment causes no write.
        String comments = m_CommentsField.getText();
        if (comments != null) {
            String savedComments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, "");
            if (!comments.equals(savedComments)) {
                m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
            }
        }
        
        // String.equals returns false for null, so when the image has no saved diagnosis, even
        // empty text in the area is passed to setDiagnose.
        String diagnosis = m_DiagTextArea.getText();
        if (diagnosis != null) {
            String savedDiagnosis = m_CImage.getDiagnose();
            if (!diagnosis.equals(savedDiagnosis)) {
                m_CImage.setDiagnose(diagnosis);
            }
        }

        dispose();
    }

    /**
     * Closes without writing; edits held in the widgets and on m_TmpImage are dropped.
     */
    @Override
    protected void onCancel() {
        dispose();
    }


    /**
     * Builds an editable date chooser covering 1990 up to the current year; a stored date of 0 is
     * shown as today's date.
     */
    private JPanel createExpDatePanel() {
        boolean editable = true;
        JPanel expDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ExpDateCombo = new DateComboBox(1990,
                             RxTimeTools.getCurrentYear(), editable);
        expDatePanel.add(m_ExpDateCombo);
        int date = m_ImageInfo.getImageDate();
        if (date == 0) {
            date = RxTimeTools.getDateInt();
        }
        m_ExpDateCombo.setDateInt(date);
        expDatePanel.setBorder(BorderFactory.createTitledBorder(
                ResImg3D.L_EXPOSURE_DATE));
        return expDatePanel;
    }

    /**
     * Builds the read-only file info section with five titled fields: exposure date and time,
     * width, height, frame count and voxel size.
     */
    private JPanel createFileInfoPanel() {
        String[] titles = {
            ResImg3D.L_EXPOSURE_DATE, RxText.L_WIDTH,
            RxText.L_HEIGHT, ResImg3D.L_NUM_FRAMES,
            ResImg3D.L_VOXEL_SIZE
        };
        
        // With no raw image, width, height and frame count start at 0.
        RawImage rawImage = m_CImage.getRawImage();
        int width = 0;
        if (rawImage != null) {
            width = rawImage.getWidth();
        }
        int height = 0;
        if (rawImage != null) {
            height = rawImage.getHeight();
        }
        int numFrames = 0;
        if (rawImage != null) {
            numFrames = rawImage.getNumFrames();
        }
        
        // dimensions stored as attributes take precedence over the raw image's
        int x = m_CImage.getIntAttrib(CImage.AT_VOLUME_WIDTH);
        int y = m_CImage.getIntAttrib(CImage.AT_VOLUME_HEIGHT);
        int z = m_CImage.getIntAttrib(CImage.AT_VOLUME_FRAMES);
        
        // A positive volume attribute overrides the raw image's value. Example: raw width 512 and
        // AT_VOLUME_WIDTH 640 show 640, while an attribute of 0 keeps 512.
        if ((x > 0) && (x != width)) {
            width = x;
        }
        if ((y > 0) && (y != height)) {
            height = y;
        }
        if ((z > 0) && (z != numFrames)) {
            numFrames = z;
        }
        // Voxel size comes from m_ImageInfo; onOK parses this same field back through
        // getPixelSize.
        int pixelSize = m_ImageInfo.getPixelSize();
        
        m_PixelSizeField = new RxTextField(4);
        // The exposure field holds the formatted date, a space and the formatted time, so it
        // allows up to 20 characters.
        RxTextField expF = new RxTextField(10);
        expF.setMaxLength(20);
        RxTextField[] fields = new RxTextField[] {
            expF,
            new RxTextField(4), new RxTextField(4),
            new RxTextField(4), m_PixelSizeField
        };
        fields[1].setText(Integer.toString(width));
        fields[2].setText(Integer.toString(height));
        fields[3].setText(Integer.toString(numFrames));
        fields[4].setText(Integer.toString(pixelSize));
        fields[0].setText(RxTimeTools.formatDate(m_ImageInfo.getImageDate())
                    + " " + RxTimeTools.formatTime(m_ImageInfo.getImageTime()));
        // Every field in this section is read-only, unfocusable and right-aligned.
        for (int n = 0; n < fields.length; n++) {
            fields[n].setEditable(false);
            fields[n].setFocusable(false);
            fields[n].setHorizontalAlignment(JTextField.RIGHT);
        }
        JPanel panel = PanelFactory.createInputPanel(titles,
                fields, null, true, null, false, true);
        PanelFactory.setTitleBorder(panel, ResImg3D.L_FILE_INFO);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Builds the DICOM status section, or returns null when it would show nothing. Storage and
     * commitment attributes (types 102 and 103) are asked from the imaging proxy, and the image's
     * own attributes are used only when the query throws. An empty result from the proxy leaves
     * the value null without that fallback.
     */
    private JPanel createDicomStatusPanel() {
        JPanel dcmPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        boolean isEmpty = true;
        ImageAttrib attrib = null;
        ImageAttrib attribStorageCmt = null;
        if (m_ImagingProxy != null) {
            try {
                ImageAttrib storageAttrib = new ImageAttrib();
                storageAttrib.setImageID(m_CImage.getImageID());
                storageAttrib.setAttribType(102);
                LinkedList<ImageAttrib> attribs =
                    m_ImagingProxy.selectImageAttrib(storageAttrib);
                if ((attribs != null) && (attribs.size() > 0)) {
                    attrib = attribs.getFirst();
                }
            } catch (Exception e) {
                attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);
            }
            try {
                ImageAttrib commitmentAttrib = new ImageAttrib();
                commitmentAttrib.setImageID(m_CImage.getImageID());
                commitmentAttrib.setAttribType(103);
                LinkedList<ImageAttrib> attribs =
                    m_ImagingProxy.selectImageAttrib(commitmentAttrib);
                if ((attribs != null) && (attribs.size() > 0)) {
                    attribStorageCmt = attribs.getFirst();
                }
            } catch (Exception e) {
                attribStorageCmt = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE_CMT);
            }
        }
        // The storage checkbox needs the automatic storage setting to equal 1.
        boolean autoStorage = RxSettings.getGN(RxSettings.KEY_GN_DICOM_AUTO_STORAGE, 0) == 1;
        // A missing storage attribute counts as status 3, which also leaves the checkbox unticked.
        int storageStatus =
            (attrib != null) ? attrib.getIntValue() : 3;
        // No checkbox is offered once the status is 2, the value shown as success below.
        if (autoStorage && (storageStatus != 2)) {
            m_DicomStorageCheckBox = new JCheckBox(ResImg3D.L_IMG_IS_SCHED_TO_BE_STORED, 
                                        storageStatus != 3);
            m_DicomStorageCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (m_TmpImage != null) {
                        // Ticking stores 1 and unticking stores 3 on m_TmpImage; onOK later copies
                        // that value to the real image.
                        int store = m_DicomStorageCheckBox.isSelected() ?
                                            1 :
                                            3;
                        m_TmpImage.replaceAttribute(
                                CImage.AT_DICOM_STORAGE, store);
                    }
                }
            });
            dcmPanel.add(m_DicomStorageCheckBox);
            isEmpty = false;
            // Label font is bold and one point smaller, e.g. 12 becomes 11.
            int ns = m_DicomStorageCheckBox.getFont().getSize();
            m_DicomStorageCheckBox.setFont(m_DicomStorageCheckBox.getFont()
                            .deriveFont(Font.BOLD, ns-1));
            PanelFactory.setDockedLookAndFeel(m_DicomStorageCheckBox);
        }

        // Date, time and destination always come from the image's own storage attribute, even when
        // the proxy supplied the status.
        attrib = m_CImage.getAttrib(CImage.AT_DICOM_STORAGE);
        String[] labels = {
                    ResImg3D.L_STORAGE_STATUS, ResImg3D.L_DATE, ResImg3D.L_TIME,
                    ResImg3D.L_DESTINATION, ResBase.L_COMMITMENT
                    };
        m_DICOMStatusField = new RxTextField(10);
        // Only status 2 (success) and 99 (failed) produce text; any other status leaves the field
        // empty.
        if (storageStatus == 2) {
            m_DICOMStatusField.setText(ResImg3D.L_SUCCESS);
        } else
        if (storageStatus == 99) {
            m_DICOMStatusField.setText(ResImg3D.L_FAILED);
        }
        m_DICOMStatusField.setEditable(false);
        m_DICOMStatusField.setFocusable(false);
        JTextField dateField = new JTextField(10);
        if (attrib != null) {
            dateField.setText(RxTimeTools.formatDate(attrib.getUpdatedDate()));
        }
        dateField.setEditable(false);
        dateField.setFocusable(false);
        JTextField timeField = new JTextField(10);
        if (attrib != null) {
            timeField.setText(RxTimeTools.formatTime(attrib.getUpdatedTime()));
        }
        timeField.setEditable(false);
        timeField.setFocusable(false);
        RxTextField aeField = new RxTextField(16);
        if (attrib != null) {
            aeField.setText(attrib.getStringValue());
        }
        aeField.setEditable(false);
        aeField.setFocusable(false);
        
        m_DICOMcommitmentField = new RxTextField(16);
        m_DICOMcommitmentField.setMaxLength(50);
        // Commitment codes map to failure texts prefixed with the failure label, 1 maps to
        // success, and any code not listed keeps the unknown-failure text without the prefix.
        if (attribStorageCmt != null) {
            String commitmentStatusStr = ResBase.T_SC_UNKNOWN_FAILURE;
            int commitmentStatus = attribStorageCmt.getIntValue();
            switch (commitmentStatus) {
                case 1:
                    commitmentStatusStr = ResBase.T_SC_SUCCESS;
                    break;
                case 2:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_UNKNOWN_FAILURE;
                    break;
                case 274:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
                    break;
                case 290:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
                    break;
                case 281:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
                    break;
                case 305:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
                    break;
                case 531:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_RESOURCE_LIMITATION;
                    break;
                case 272:
                    commitmentStatusStr = ResBase.L_FAILURE+": "+ResBase.T_SC_PROCESSING_FAILURE;
                    break;
            }
            m_DICOMcommitmentField.setText(commitmentStatusStr);
        }
        m_DICOMcommitmentField.setEditable(false);
        m_DICOMcommitmentField.setFocusable(false);
        JComponent[] fields = new JComponent[] {
            m_DICOMStatusField, dateField, timeField, aeField, m_DICOMcommitmentField
        };
        JPanel statusPanel = PanelFactory.createInputPanel(labels,
                    fields, null, true, null, false, true);
        dcmPanel.add(statusPanel);
        dcmPanel.add(Box.createVerticalGlue());
        PanelFactory.setTitleBorder(dcmPanel, ResImg3D.L_DICOM_STATUS);
        
        // The loop casts each field to JTextField; one field with non-blank text is enough to keep
        // the panel.
        boolean allempty = true;
        for (JComponent jc : fields) {
            if (((JTextField)jc).getText().trim().length() > 0) {
                allempty = false;
                break;
            }
        }
        // Returns null only when all five fields are blank and no checkbox exists, so create_GUI
        // leaves the section out.
        if (allempty && (m_DicomStorageCheckBox == null)) {
            return null;
        }
        return dcmPanel;
    }

    /**
     * Builds the X-ray parameters section with seven titled fields and fills them through
     * setXRayParams before locking fields.
     */
    private JPanel createXRayParamsPanel() {
        String[] titles = {
                    ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE,
                    ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME,
                    ResImg.L_XRAY_DAP, ResImg.L_XRAY_CTDIVOL, 
                    ResImg.L_XRAY_CTDI_PHANTOM
                    };

        m_SerialNumberField = new RxTextField(12);
        m_VoltageField = new RxTextField(7, 5);
        m_CurrentField = new RxTextField(7, 5);
        m_ExpTimeField = new RxTextField(7,5);
        m_DapField = new RxTextField(7, 5);
        m_ExpQualityField = new RxTextField(7);
        m_CtdiVolField = new RxTextField(7, 5);
        m_CtdiPhantom = new RxTextField(26,0,16);
        JComponent[] fields = new JComponent[] {
            m_SerialNumberField, m_VoltageField, m_CurrentField,
            m_ExpTimeField, m_DapField, m_CtdiVolField, m_CtdiPhantom
        };
        // Runs before the editable flags below, so the flags set later win over those chosen
        // during filling.
        setXRayParams();
        // When isPmImage is true, the voltage, current, exposure time and DAP fields are all
        // locked.
        if (m_CImage.isPmImage()) {
            m_VoltageField.setEditable(false);
            m_VoltageField.setFocusable(false);
            m_CurrentField.setEditable(false);
            m_CurrentField.setFocusable(false);
            m_ExpTimeField.setEditable(false);
            m_ExpTimeField.setFocusable(false);
            m_DapField.setEditable(false);
            m_DapField.setFocusable(false);
        }
        // CTDIvol, phantom, quality and serial number always end up read-only, whatever
        // setXRayParams chose.
        m_CtdiVolField.setEditable(false);
        m_CtdiVolField.setFocusable(false);
        m_CtdiPhantom.setEditable(false);        
        m_CtdiPhantom.setFocusable(false);
        m_ExpQualityField.setEditable(false);
        m_ExpQualityField.setFocusable(false);
        m_SerialNumberField.setEditable(false);
        m_SerialNumberField.setFocusable(false);
        JPanel panel = PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);
        PanelFactory.setTitleBorder(panel, ResImg3D.L_XRAY_PARAMS);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private void setCephImageParams() {
        setXRayParams();
    }

    private void setIntraImageParams() {
        setXRayParams();
    }

    /**
     * Uses parameter tags 100, 101 and 102 for voltage, current and exposure time.
     */
    private void setXRayParams() {
        setXRayParams((short) 100, (short) 101,
                        (short) 102);
    }

    /**
     * Fills the X-ray fields. Each value prefers its numeric image parameter when that is
     * positive; otherwise it falls back to a stored string attribute, which is left editable so it
     * can be typed.
     */
    private void setXRayParams(short tagVoltage, short tagCurrent, short tagExpTime) {
        
        // Serial number comes from string param 500, or from the detector-id attribute when that
        // param is null; with neither, the field stays empty.
        String serialNumber = m_CImage.getStringParam(500);
        if(serialNumber == null){
            serialNumber = m_CImage.getStringAttrib(CImage.AT_DETECTOR_ID);
        }
        if (serialNumber != null) {
            m_SerialNumberField.setText(serialNumber);
        }
       
        double voltage = m_CImage.getDoubleParam(tagVoltage);
        double current = m_CImage.getDoubleParam(tagCurrent);
        double expTime = m_CImage.getDoubleParam(tagExpTime);
        double dap = m_CImage.getDoubleParam(107);
        
        // A positive DAP parameter is shown with no decimals, e.g. 1234.6 becomes "1235".
        // Otherwise the field shows getDAP(false) and stays editable.
        if (dap > 0) {
            m_DapField.setText(String.format(Locale.US, "%.0f", dap));
            m_DapField.setEditable(false);
        } else {
           m_DapField.setText(m_CImage.getDAP(false));
           m_DapField.setEditable(true);
        }
        
        // The quality value is shown only when the exposure triple below is complete and the value
        // is positive.
        double expQuality = m_CImage.getDoubleParam(507);
        double ctdiVol = m_CImage.getDoubleAttrib(604);
        
        // A positive CTDIvol is shown to three decimals, e.g. 2.5 becomes "2.500". Otherwise the
        // AT_CTDI_VOL string is shown and stays editable.
        if (ctdiVol > 0) {
            m_CtdiVolField.setText(String.format(Locale.US, "%.3f", ctdiVol));
            m_CtdiVolField.setEditable(false);
        } else {
            m_CtdiVolField.setText(m_CImage.getStringAttrib(CImage.AT_CTDI_VOL, ""));
            m_CtdiVolField.setEditable(true);
        }
        
        // The phantom attribute, or "" when absent, is shown through PhantomType's meaning text;
        // updateXRayFields repeats this lookup to detect edits.
        PhantomType pt = new PhantomType(m_CImage.getStringAttrib(CImage.AT_CTDI_PHANTOM_TYPE, ""));
        m_CtdiPhantom.setText(pt.getMeaning());
        
        // Device values are used only when all three are positive. Example: 90, 7.0, 12.5 show
        // "90", "7.0", "12.500" (Locale.US keeps a dot). If any is zero, all three come from
        // string attributes.
        if ((expTime > 0) && (current > 0) && (voltage > 0)) {
            m_VoltageField.setText(String.format(Locale.US, "%.0f", voltage));
            m_CurrentField.setText(String.format(Locale.US, "%.1f", current));
            m_ExpTimeField.setText(String.format(Locale.US, "%.3f", expTime));
            if (expQuality > 0) {
                m_ExpQualityField.setText(String.format(Locale.US, "%.0f", expQuality));
            }
            m_VoltageField.setEditable(false);
            m_CurrentField.setEditable(false);
            m_ExpTimeField.setEditable(false);
        } else {
            m_VoltageField.setText(m_CImage.getStringAttrib(CImage.AT_VOLTAGE, ""));
            m_CurrentField.setText(m_CImage.getStringAttrib(CImage.AT_CURRENT, ""));
            m_ExpTimeField.setText(m_CImage.getStringAttrib(CImage.AT_EXP_TIME, ""));
        }
    }

    /**
     * Writes the voxel size field into the given info only when it is non-empty and differs; the
     * text came from an int in createFileInfoPanel, and the field is read-only.
     */
    private void getPixelSize(ImageInfo imageInfo) {
        String s = m_PixelSizeField.getText();
        if ((s != null) && (s.length() > 0)) {
            int size = Integer.parseInt(s);
            if (size != imageInfo.getPixelSize()) {
                imageInfo.setPixelSize(size);
            }
        }
    }

    /**
     * Typed exposure values are kept only when none of the device parameters read here is
     * positive; otherwise the method returns and the typed fields are ignored.
     */
    private void getTypedExpValues() {
        
        double voltage = m_CImage.getDoubleParam(100);
        double current = m_CImage.getDoubleParam(101);
        double expTime = m_CImage.getDoubleParam(101);
        if ((voltage > 0) ||( current > 0) || (expTime > 0)) {
            return;
        }
        // The three texts go to attribute types 11, 12 and 13, each written only when it changed.
        replaceModifiedAttrib(11, m_VoltageField.getText());
        replaceModifiedAttrib(12, m_CurrentField.getText());
        replaceModifiedAttrib(13, m_ExpTimeField.getText());
    }
    
    /**
     * Stores the DAP and CTDIvol fields only when no positive device parameter exists, matching
     * when setXRayParams left them editable.
     */
    private void updateXRayFields() {
        
        // DAP text goes to attribute type 14 when parameter 107 is not positive.
        double dap = m_CImage.getDoubleParam(107);
        if (dap <= 0) {
           replaceModifiedAttrib(14, m_DapField.getText());
        }
        // CTDIvol text goes to attribute type 2010 when parameter 604 is not positive.
        double ctdiVol = m_CImage.getDoubleParam(604);
        if (ctdiVol <= 0) {
           replaceModifiedAttrib(2010, m_CtdiVolField.getText());
        }
        String phantomType = m_CImage.getStringAttrib(CImage.AT_CTDI_PHANTOM_TYPE, "");
        String shownPhantom = new PhantomType(phantomType).getMeaning();
        // The phantom text is written to type 2028 only when it differs from the meaning shown at
        // load, with a null meaning compared as "".
        if (!m_CtdiPhantom.getText().equals(shownPhantom == null ? "" : shownPhantom)) {
           replaceModifiedAttrib(2028, m_CtdiPhantom.getText());
        }
    }

    /**
     * Replaces a string attribute only when the stored one is missing or different. Example:
     * stored "90" and value "90" leave the image untouched, while "85" replaces it.
     */
    private void replaceModifiedAttrib(int attribyteType, String value) {
        
        String s = m_CImage.getStringAttrib(attribyteType);
        if ((s == null) || (!s.equals(value))) {
            m_CImage.replaceAttribute(attribyteType, value);
        }
    }

}
