/*
 * Shows a page setup dialog for the image print editor and hands the chosen values back through
 * public fields. A caller seeds those fields, calls showDialog (which builds the widgets from
 * them), and after the dialog closes reads them again; onOK copies the widget values back, while
 * onCancel only disposes. The page-size combo and the custom width/height fields are kept in step
 * by two listeners that detach each other while they write. The header/footer checkboxes and the
 * background swatch act at once on the print editor and on this dialog's fields, so Cancel does
 * not undo them. The logo buttons upload a chosen PNG through the base proxy and reload the cached
 * logo in RomexisHeader.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.printing.RomexisHeader;
import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.types.DcmConstants;

import solmetra.typesg.Device;

/**
 * Class responsible for displaying page setup dialog to editor and then passing
 * these setup data to print editor.
 */
public final class ImgPageSetupDlg extends RxDialog
{

    /**
     * Parent frame; the dialog is placed relative to it when m_Source is null, and it parents the
     * file chooser.
     */
    private Frame m_Owner;

    private JTextField m_ScaleFactorField;
    private RxTextField m_MarginLeftField;
    private RxTextField m_MarginRightField;
    private RxTextField m_MarginTopField;
    private RxTextField m_MarginBottomField;
    /**
     * Index 0 is portrait and 1 is landscape, in the order of the array built in createGUI; the
     * index is copied into m_Orientation.
     */
    private JComboBox m_OrientationCombo;
    /**
     * Holds the DICOM film sizes in DICOM mode, otherwise the PAGE_SIZE_* list; in both modes the
     * listeners treat index 0 as custom and look up presets from index 1 upward.
     */
    private JComboBox m_FilmSizeCombo;
    private JCheckBox m_ShowSysPrintDlgCB;
    private JCheckBox m_FitToPageCB;
    private JCheckBox m_ShowHeaderCB;
    private JCheckBox m_ShowFooterCB;
    private JCheckBox m_EditableHeaderCB;
    private JCheckBox m_EditableFooterCB;
    private RxTextField m_HeaderHeightTF;
    private RxTextField m_FooterHeightTF;
    private RxTextField m_CustomPageWTF;
    private RxTextField m_CustomPageHTF;
    private RxTextField m_MagnificationTF;

    /**
     * Public results: set these before showDialog to seed the widgets, and read them once it
     * returns; the show/editable flags are also changed live by the checkbox listeners.
     */
    public boolean m_EditableHeader;
    public boolean m_EditableFooter;
    public boolean m_ShowHeader;
    public boolean m_ShowFooter;
    /**
     * Heights, margins and custom sizes are doubles in the same units as the text fields; the
     * custom sizes are millimetres, matching PAGE_WIDTHS and the film sizes in cm times 10.
     */
    public double m_HeaderHeight;
    public double m_FooterHeight;
    public double m_MarginLeft;
    public double m_MarginRight;
    public double m_MarginTop;
    public double m_MarginBottom;
    public int m_Orientation;
    /**
     * Combo index of the page or film size; it seeds the selection only when it lies within the
     * combo's item range.
     */
    public int m_PageSize;
    /**
     * Starts black in DICOM mode and white otherwise; the swatch's colour chooser replaces it
     * immediately, so it survives Cancel.
     */
    public Color m_Background;
    public double m_CustomWidth;
    public double m_CustomHeight;
    public double m_Magnification;
    public String m_HeaderFont;
    public float m_HeaderFontSize;
    public String m_FooterFont;
    public float m_FooterFontSize;

    public int[] m_HeaderFieldsLeft;
    public int[] m_HeaderFieldsCenter;
    public int[] m_HeaderFieldsRight;
    public int[] m_FooterFieldsLeft;
    public int[] m_FooterFieldsCenter;
    public int[] m_FooterFieldsRight;

    /**
     * Receives uploaded logo images as system files in updateSysFile.
     */
    private IBaseProxy m_BaseProxy;

    /**
     * When non-null, showDialog centres the dialog on this component instead of on the owner.
     */
    private Component m_Source;

    /**
     * Chooses between DICOM film sizes and paper sizes, and sets the default background.
     */
    private boolean m_DICOMMode;

    /**
     * Kept as a field so the size-matching document listener can remove and re-add it around its
     * own setSelectedIndex calls, which keeps the two listeners from feeding each other.
     */
    private AbstractAction m_PageComboAction;

    /**
     * Indexes into the non-DICOM combo and into PAGE_WIDTHS/PAGE_HEIGHTS; the order of the list
     * built in createGUI must match these values.
     */
    public static final int PAGE_SIZE_CUSTOM = 0;
    public static final int PAGE_SIZE_A3 = 1;
    public static final int PAGE_SIZE_A4 = 2;
    public static final int PAGE_SIZE_A5 = 3;
    public static final int PAGE_SIZE_B4_JIS = 4;
    public static final int PAGE_SIZE_LEGAL = 5;
    public static final int PAGE_SIZE_LETTER = 6;
    public static final int PAGE_SIZE_EXECUTIVE = 7;

    /**
     * Portrait width and height in millimetres per PAGE_SIZE_* index, for example index 2 (A4)
     * gives 210 × 297; index 0 is a zero placeholder for custom, which the lookup loops skip.
     */
    public static final double[] PAGE_WIDTHS = { 0, 297, 210, 148, 257, 215.9, 215.9, 184.1 };
    public static final double[] PAGE_HEIGHTS = { 0, 420, 297, 210, 364, 355.6, 279.4, 266.7 };

    /**
     * Print editor whose header and footer parts are toggled, reset and repainted directly from
     * this dialog.
     */
    ImgPrintEditor m_IPE;

    /**
     * Only stores collaborators and picks the background; widgets are not built until showDialog,
     * so onOK must not run before it.
     */
    public ImgPageSetupDlg(Frame owner, ImgPrintEditor source, Device clientWorkstation, IBaseProxy baseProxy, boolean DICOMmode)
    {
        super(owner, ResImg.L_PAGE_SETUP, true, true, false);
        m_Owner = owner;
        m_IPE = source;
        m_BaseProxy = baseProxy;
        m_DICOMMode = DICOMmode;
        if (m_DICOMMode)
            m_Background = Color.BLACK;
        else
            m_Background = Color.WHITE;
    }

    /**
     * Builds the widgets from the current public field values, so every seed value must be set
     * before this call.
     */
    public void showDialog()
    {
        createGUI();
        if (m_Source != null)
            setLocationRelativeTo(m_Source);
        else
            setLocationRelativeTo(m_Owner);

        setVisible(true);
    }

    /**
     * Closes without copying widget values; header/footer visibility, editability and background
     * changes already applied stay in effect.
     */
    @Override
    public void onCancel()
    {
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 431;
    }

    /**
     * Copies the widgets into the public fields in the order below; a field that yields null fails
     * on unboxing and a bad number fails on parsing, and both are caught, so later fields keep
     * their old values. Example: with an empty footer height field, m_HeaderHeight is updated but
     * the footer height, margins, custom size and magnification stay as before.
     */
    @Override
    public void onOK()
    {

        /*
         * Collect selected options for the Print Editor.
         */

        m_ShowHeader = m_ShowHeaderCB.isSelected();
        m_ShowFooter = m_ShowFooterCB.isSelected();
        try
        {

            m_HeaderHeight = m_HeaderHeightTF.getDoubleValue();

            m_FooterHeight = m_FooterHeightTF.getDoubleValue();

            m_MarginLeft = m_MarginLeftField.getDoubleValue();

            m_MarginRight = m_MarginRightField.getDoubleValue();

            m_MarginTop = m_MarginTopField.getDoubleValue();

            m_MarginBottom = m_MarginBottomField.getDoubleValue();

            m_CustomHeight = m_CustomPageHTF.getDoubleValue();
            m_CustomWidth = m_CustomPageWTF.getDoubleValue();
            if (m_MagnificationTF != null)
                m_Magnification = m_MagnificationTF.getDoubleValue();

        } catch (NumberFormatException NFEa)
        {
        } catch (NullPointerException NPEa)
        {
        }

        // Page size and orientation are copied even when a numeric field failed above.
        m_PageSize = m_FilmSizeCombo.getSelectedIndex();
        m_Orientation = m_OrientationCombo.getSelectedIndex();
        dispose();
    }

    /**
     * Builds the widgets, seeds them from the public fields and wires the listeners; the order of
     * seeding and listener registration below keeps the seed values from triggering the listeners.
     */
    private void createGUI()
    {
        Container contentPane = getContentPane();

        m_MarginLeftField = new RxTextField(4, 5);
        m_MarginRightField = new RxTextField(4, 5);
        m_MarginTopField = new RxTextField(4, 5);
        m_MarginBottomField = new RxTextField(4, 5);

        m_HeaderHeightTF = new RxTextField(4, 5);
        m_FooterHeightTF = new RxTextField(4, 5);

        m_CustomPageWTF = new RxTextField(4, 5);
        m_CustomPageHTF = new RxTextField(4, 5);
        m_MagnificationTF = new RxTextField(4, 5);

        // Limits each numeric field to eight characters of input.
        m_MarginLeftField.setMaxLength(8);
        m_MarginRightField.setMaxLength(8);
        m_MarginTopField.setMaxLength(8);
        m_MarginBottomField.setMaxLength(8);

        m_HeaderHeightTF.setMaxLength(8);
        m_FooterHeightTF.setMaxLength(8);

        m_CustomPageWTF.setMaxLength(8);
        m_CustomPageHTF.setMaxLength(8);

        String[] orientations = { ResImg.L_PRINT_PAGE_SETUP_PORTRAIT, ResImg.L_PRINT_PAGE_SETUP_LANDSCAPE };
        m_OrientationCombo = new JComboBox(orientations);

        // The combo is built with the initial selection before m_PageComboAction is attached, so
        // seeding the index does not overwrite the custom width and height; an out-of-range
        // m_PageSize leaves the first item selected.
        if (m_DICOMMode)
        {
            m_FilmSizeCombo = new JComboBox(DcmConstants.getFilmSizes());
            if (m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
                m_FilmSizeCombo.setSelectedIndex(m_PageSize);
        }
        else
        {
            // The order of this list defines the combo indices and must match PAGE_SIZE_* and
            // PAGE_WIDTHS/PAGE_HEIGHTS.
            LinkedList<String> pages = new LinkedList<String>();
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_CUSTOM);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A3);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A4);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_A5);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_B4);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LEGAL);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_LETTER);
            pages.add(ResImg.L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE);
            m_FilmSizeCombo = new JComboBox(pages.toArray());
            if (m_PageSize >= 0 && m_PageSize < m_FilmSizeCombo.getItemCount())
                m_FilmSizeCombo.setSelectedIndex(m_PageSize);
        }

        // Runs on every edit of the custom width or height and selects the preset whose size
        // matches both values exactly, or custom (index 0) when none does. Example: typing 210 and
        // 297 selects A4 (index 2), while an intermediate 21 falls back to custom.
        DocumentListener customAction = new DocumentListener()
        {

            public void changedUpdate(DocumentEvent e)
            {
                checkSize();
            }

            public void insertUpdate(DocumentEvent e)
            {
                checkSize();
            }

            public void removeUpdate(DocumentEvent e)
            {
                checkSize();
            }

            private void checkSize()
            {
                // If either field yields null the listener beeps and returns, leaving the current
                // selection unchanged.
                Double w = m_CustomPageWTF.getDoubleValue();
                Double h = m_CustomPageHTF.getDoubleValue();
                if (w == null || h == null)
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                // find the film size matching width and height
                if (m_DICOMMode)
                {
                    // Film sizes are given in centimetres, so they are scaled by 10 to compare
                    // with the millimetre fields; the comparison is exact double equality.
                    for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++)
                    {
                        if (w.doubleValue() == DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i]) * 10
                                        && h.doubleValue() == DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i]) * 10)
                        {
                            if (m_FilmSizeCombo.getSelectedIndex() != i)
                            {
                                // Detaching the combo action keeps this programmatic selection
                                // from running the preset handler, which would otherwise write the
                                // width and height fields while their own change is being handled.
                                m_FilmSizeCombo.removeActionListener(m_PageComboAction);
                                m_FilmSizeCombo.setSelectedIndex(i);
                                m_FilmSizeCombo.addActionListener(m_PageComboAction);
                            }
                            return;
                        }
                    }
                }
                else
                {
                    for (int i = 1; i < PAGE_WIDTHS.length; i++)
                    {
                        if (w.doubleValue() == PAGE_WIDTHS[i] && h.doubleValue() == PAGE_HEIGHTS[i])
                        {
                            if (m_FilmSizeCombo.getSelectedIndex() != i)
                            {
                                m_FilmSizeCombo.removeActionListener(m_PageComboAction);
                                m_FilmSizeCombo.setSelectedIndex(i);
                                m_FilmSizeCombo.addActionListener(m_PageComboAction);
                            }
                            return;
                        }
                    }
                }
                // still here? set custom!
                if (m_FilmSizeCombo.getSelectedIndex() != 0)
                {
                    m_FilmSizeCombo.removeActionListener(m_PageComboAction);
                    m_FilmSizeCombo.setSelectedIndex(0);
                    m_FilmSizeCombo.addActionListener(m_PageComboAction);
                }

            }

        };

        // When a preset (index above 0) is chosen, writes its width and height into the custom
        // fields; choosing custom leaves the fields for the user. Example: Letter (index 6) writes
        // 215.9 and 279.4. In DICOM mode combo index i is read as FILM_SIZES[i].
        m_PageComboAction = new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (m_FilmSizeCombo.getSelectedIndex() > 0) // not custom
                {
                    // The size-matching listener is detached during these writes so they do not
                    // trigger another search and a reselection.
                    m_CustomPageWTF.getDocument().removeDocumentListener(customAction);
                    m_CustomPageHTF.getDocument().removeDocumentListener(customAction);
                    if (m_DICOMMode)
                    {
                        double w = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10;
                        double h = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[m_FilmSizeCombo.getSelectedIndex()]) * 10;
                        // The null check comes first so unboxing cannot fail, and the field is
                        // written only when its value differs, which avoids needless document
                        // events.
                        if (m_CustomPageWTF.getDoubleValue() == null || m_CustomPageWTF.getDoubleValue() != w)
                            m_CustomPageWTF.setDoubleValue(w);
                        if (m_CustomPageHTF.getDoubleValue() == null || m_CustomPageHTF.getDoubleValue() != h)
                            m_CustomPageHTF.setDoubleValue(h);
                    }
                    else
                    {
                        double w = PAGE_WIDTHS[m_FilmSizeCombo.getSelectedIndex()];
                        double h = PAGE_HEIGHTS[m_FilmSizeCombo.getSelectedIndex()];
                        if (m_CustomPageWTF.getDoubleValue() == null || m_CustomPageWTF.getDoubleValue() != w)
                            m_CustomPageWTF.setDoubleValue(w);
                        if (m_CustomPageHTF.getDoubleValue() == null || m_CustomPageHTF.getDoubleValue() != h)
                            m_CustomPageHTF.setDoubleValue(h);
                    }
                    // Reattached in both modes after the writes finish.
                    m_CustomPageWTF.getDocument().addDocumentListener(customAction);
                    m_CustomPageHTF.getDocument().addDocumentListener(customAction);
                }
            }
        };
        // Registered after the combo's initial selection was set above.
        m_FilmSizeCombo.addActionListener(m_PageComboAction);

        // Checkboxes start from the public flags; their listeners are added near the end of this
        // method.
        m_ShowHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
        m_ShowHeaderCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_HEADER);
        m_ShowHeaderCB.setSelected(m_ShowHeader);

        m_ShowFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_VISIBLE);
        m_ShowFooterCB.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_SHOW_FOOTER);
        m_ShowFooterCB.setSelected(m_ShowFooter);

        m_EditableHeaderCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
        m_EditableHeaderCB.setSelected(m_EditableHeader);

        m_EditableFooterCB = new JCheckBox(ResImg.L_PRINT_PAGE_SETUP_EDITABLE);
        m_EditableFooterCB.setSelected(m_EditableFooter);

        // One row of header controls: visibility, editability, height field and a reset button.
        final JPanel headerBox = PanelFactory.createEmptyPanel(0);
        final JButton resetHeader = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
        resetHeader.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_HEADER);
        headerBox.add(m_ShowHeaderCB);
        headerBox.add(Box.createHorizontalGlue());
        headerBox.add(m_EditableHeaderCB);
        headerBox.add(Box.createHorizontalGlue());
        headerBox.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
        headerBox.add(PanelFactory.createFillerX());
        headerBox.add(m_HeaderHeightTF);
        headerBox.add(Box.createHorizontalGlue());
        headerBox.add(resetHeader);

        final JPanel footerBox = PanelFactory.createEmptyPanel(0);
        final JButton resetFooter = new JButton(ResImg.L_PRINT_PAGE_SETUP_RESET);
        resetFooter.setToolTipText(ResImg.L_PRINT_PAGE_SETUP_RESET_FOOTER);
        footerBox.add(m_ShowFooterCB);
        footerBox.add(Box.createHorizontalGlue());
        footerBox.add(m_EditableFooterCB);
        footerBox.add(Box.createHorizontalGlue());
        footerBox.add(new JLabel(ResImg.L_PRINT_PAGE_SETUP_HEIGHT));
        footerBox.add(PanelFactory.createFillerX());
        footerBox.add(m_FooterHeightTF);
        footerBox.add(Box.createHorizontalGlue());
        footerBox.add(resetFooter);

        // Labels and fields are parallel arrays, so their orders must match.
        String[] labels1 = { ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN, ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN, ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN, ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN };
        JComponent[] fields1 = { m_MarginTopField, m_MarginBottomField, m_MarginLeftField, m_MarginRightField };
        JPanel panel1 = PanelFactory.createInputPanel(labels1, fields1, null);
        panel1.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_MARGINS));

        String[] labels2 = null;
        JComponent[] fields2 = null;
        // The page size panel shows the combo together with the width and height fields it keeps
        // in sync with.
        labels2 = new String[] { ResImg.L_PRINT_PAGE_SETUP_ORIENTATION, ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE, ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH, ResImg.L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT };
        fields2 = new JComponent[] { m_OrientationCombo, m_FilmSizeCombo, m_CustomPageWTF, m_CustomPageHTF };
        JPanel panel2 = PanelFactory.createInputPanel(labels2, fields2, null);
        panel2.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_PAGE_SIZE));

        final JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.add(panel1);
        panel.add(panel2);

        final JPanel logoBox = PanelFactory.createEmptyPanel(1);

        // These fields only display the name of the last uploaded file; nothing reads them back.
        final JTextField file1 = new JTextField(20);
        final JTextField file2 = new JTextField(20);
        final JTextField file3 = new JTextField(20);
        final JLabel logo1 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_1);
        final JLabel logo2 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_2);
        final JLabel logo3 = new JLabel(ResImg.L_PRINT_EDITOR_LABEL_LOGO_3);

        // Uploads the chosen PNG as "logo.png"; only when updateSysFile reports success (null) is
        // the cached client logo cleared and reloaded, so a failed upload keeps the old image.
        AbstractAction clientAction = new AbstractAction(ResAdmin.L_BROWSE)
        {
            public void actionPerformed(ActionEvent e)
            {
                File m_ClientFile = selectFile("", ResAdmin.L_SEL_CLIENT_LOGO);
                if (m_ClientFile != null)
                {
                    file1.setText(m_ClientFile.getName());
                    if (updateSysFile(m_ClientFile, "logo.png") == null)
                    {
                        RomexisHeader.m_ClientLogo = null;
                        RomexisHeader.getClientLogo();
                    }

                }
            }
        };
        JButton browse1 = new JButton(clientAction);

        // Same flow as the client logo, for "pm.png" and the cached RomexisHeader logo.
        AbstractAction romexisAction = new AbstractAction(ResAdmin.L_BROWSE)
        {
            public void actionPerformed(ActionEvent e)
            {
                File m_RomexisFile = selectFile("", ResAdmin.L_SEL_ROMEXIS_LOGO);
                if (m_RomexisFile != null)
                {
                    file2.setText(m_RomexisFile.getName());
                    if (updateSysFile(m_RomexisFile, "pm.png") == null)
                    {
                        RomexisHeader.m_RomexisLogo = null;
                        RomexisHeader.getRomexisLogo();
                    }

                }
            }
        };
        JButton browse2 = new JButton(romexisAction);

        // Same flow for the footer image, stored as "footer.png" and reloaded through
        // RomexisHeader.getFooter.
        AbstractAction footerAction = new AbstractAction(ResAdmin.L_BROWSE)
        {
            public void actionPerformed(ActionEvent e)
            {
                File m_FooterFile = selectFile("", ResAdmin.L_SEL_FOOTER_LOGO);
                if (m_FooterFile != null)
                {
                    file3.setText(m_FooterFile.getName());
                    if (updateSysFile(m_FooterFile, "footer.png") == null)
                    {
                        RomexisHeader.m_Footer = null;
                        RomexisHeader.getFooter();
                    }

                }
            }
        };

        JButton browse3 = new JButton(footerAction);

        // Each logo row holds its label, the file name field and its browse button.
        JPanel logoBox1 = PanelFactory.createEmptyPanel(0);
        logoBox1.add(logo1);
        logoBox1.add(PanelFactory.createFillerX());
        logoBox1.add(file1);
        logoBox1.add(PanelFactory.createFillerX());
        logoBox1.add(Box.createHorizontalGlue());
        logoBox1.add(browse1);

        JPanel logoBox2 = PanelFactory.createEmptyPanel(0);
        logoBox2.add(logo2);
        logoBox2.add(PanelFactory.createFillerX());
        logoBox2.add(file2);
        logoBox2.add(PanelFactory.createFillerX());
        logoBox2.add(Box.createHorizontalGlue());
        logoBox2.add(browse2);

        JPanel logoBox3 = PanelFactory.createEmptyPanel(0);
        logoBox3.add(logo3);
        logoBox3.add(PanelFactory.createFillerX());
        logoBox3.add(file3);
        logoBox3.add(PanelFactory.createFillerX());
        logoBox3.add(Box.createHorizontalGlue());
        logoBox3.add(browse3);

        logoBox.add(logoBox1);
        logoBox.add(logoBox2);
        logoBox.add(logoBox3);

        // The content pane stacks the logo panel, then the background and header/footer row, then
        // the margins and page size panels.
        contentPane.add(logoBox);
        logoBox.setBorder(BorderFactory.createTitledBorder(ResAdmin.L_UPDATING));

        final JPanel middlebox = PanelFactory.createEmptyPanel(0);
        final JPanel middleboxleft = PanelFactory.createEmptyPanel(0);
        final JPanel middleboxright = PanelFactory.createEmptyPanel(1);

        // header and footer contents

        middleboxright.add(headerBox);
        middleboxright.add(footerBox);

        middlebox.add(middleboxleft);
        middlebox.add(middleboxright);

        // background color

        final JPanel borderColorsPanel = PanelFactory.createEmptyPanel(1);
        borderColorsPanel.setOpaque(false);

        // Colour swatch showing m_Background; it is fixed at 40 by 40 pixels.
        final JPanel bgcolor = new JPanel();
        bgcolor.setPreferredSize(new Dimension(40, 40));
        bgcolor.setMaximumSize(new Dimension(40, 40));
        bgcolor.setBackground(m_Background);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));
        borderColorsPanel.add(bgcolor);

        // Pressing the swatch opens the quick colour chooser anchored on it; a null result means
        // no choice was made and the colour stays. A chosen colour goes straight into
        // m_Background.
        bgcolor.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                Color c = new QuickColorChooser(ImgPageSetupDlg.this, bgcolor, m_Background, true, false).getColor();
                if (c == null)
                    return;
                m_Background = c;
                bgcolor.setBackground(c);
            }
        });

        borderColorsPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT));

        middleboxleft.add(borderColorsPanel);

        contentPane.add(middlebox);

        headerBox.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_HEADER));
        footerBox.setBorder(BorderFactory.createTitledBorder(ResImg.L_PRINT_PAGE_SETUP_FOOTER));

        contentPane.add(panel);

        addOkCancelPanel();

        pack();

        // Fields are filled after the widgets exist and before the document listeners are attached
        // below, so loading the custom size cannot move the page-size selection that was seeded
        // from m_PageSize.
        m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
        m_FooterHeightTF.setDoubleValue(m_FooterHeight);
        m_CustomPageWTF.setDoubleValue(m_CustomWidth);
        m_CustomPageHTF.setDoubleValue(m_CustomHeight);
        m_MagnificationTF.setDoubleValue(m_Magnification);

        m_MarginTopField.setDoubleValue(m_MarginTop);
        m_MarginBottomField.setDoubleValue(m_MarginBottom);
        m_MarginLeftField.setDoubleValue(m_MarginLeft);
        m_MarginRightField.setDoubleValue(m_MarginRight);
        // JComboBox rejects an index outside its items, so m_Orientation must be 0 or 1 here.
        m_OrientationCombo.setSelectedIndex(m_Orientation);

        m_CustomPageWTF.getDocument().addDocumentListener(customAction);
        m_CustomPageHTF.getDocument().addDocumentListener(customAction);

        /*
         * Define interaction with some button components.
         */

        m_ShowHeaderCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (m_ShowHeaderCB.isSelected())
                {
                    m_EditableHeaderCB.setEnabled(true);
                    m_HeaderHeightTF.setEnabled(true);
                    resetHeader.setEnabled(true);
                    m_IPE.header1.m_Visible = true;
                    m_IPE.header2.m_Visible = true;
                    m_IPE.header3.m_Visible = true;
                    m_ShowHeader = true;
                }
                else
                {
                    m_EditableHeaderCB.setEnabled(false);
                    m_HeaderHeightTF.setEnabled(false);
                    resetHeader.setEnabled(false);
                    m_IPE.header1.m_Visible = false;
                    m_IPE.header2.m_Visible = false;
                    m_IPE.header3.m_Visible = false;
                    m_ShowHeader = false;
                }
                m_IPE.repaint();
            }

        });
        // Same live behaviour for the footer controls and the three editor footer parts.
        m_ShowFooterCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (m_ShowFooterCB.isSelected())
                {
                    m_EditableFooterCB.setEnabled(true);
                    m_FooterHeightTF.setEnabled(true);
                    resetFooter.setEnabled(true);
                    m_IPE.footer1.m_Visible = true;
                    m_IPE.footer2.m_Visible = true;
                    m_IPE.footer3.m_Visible = true;
                    m_ShowFooter = true;
                }
                else
                {
                    m_EditableFooterCB.setEnabled(false);
                    m_FooterHeightTF.setEnabled(false);
                    resetFooter.setEnabled(false);
                    m_IPE.footer1.m_Visible = false;
                    m_IPE.footer2.m_Visible = false;
                    m_IPE.footer3.m_Visible = false;
                    m_ShowFooter = false;
                }
                m_IPE.repaint();
            }
        });
        // Sets editability on all three header parts and on m_EditableHeader; no repaint is done.
        m_EditableHeaderCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (m_EditableHeaderCB.isSelected())
                {
                    m_IPE.header1.m_Editable = true;
                    m_IPE.header2.m_Editable = true;
                    m_IPE.header3.m_Editable = true;
                    m_EditableHeader = true;
                }
                else
                {
                    m_IPE.header1.m_Editable = false;
                    m_IPE.header2.m_Editable = false;
                    m_IPE.header3.m_Editable = false;
                    m_EditableHeader = false;
                }
            }

        });
        m_EditableFooterCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (m_EditableFooterCB.isSelected())
                {
                    m_IPE.footer1.m_Editable = true;
                    m_IPE.footer2.m_Editable = true;
                    m_IPE.footer3.m_Editable = true;
                    m_EditableFooter = true;
                }
                else
                {
                    m_IPE.footer1.m_Editable = false;
                    m_IPE.footer2.m_Editable = false;
                    m_IPE.footer3.m_Editable = false;
                    m_EditableFooter = false;
                }
            }
        });
        // setSelected does not fire action events, so clearing the checkbox here leaves
        // m_EditableHeader and the parts' editable flags as they are; afterwards the height is
        // taken from the editor's reset value.
        resetHeader.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_EditableHeaderCB.setSelected(false);
                m_IPE.resetHeader();
                m_IPE.repaint();
                m_HeaderHeight = m_IPE.m_HeaderHeight;
                m_HeaderHeightTF.setDoubleValue(m_HeaderHeight);
            }

        });
        // Same reset flow for the footer, taking the height from m_IPE.m_FooterHeight.
        resetFooter.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_EditableFooterCB.setSelected(false);
                m_IPE.resetFooter();
                m_IPE.repaint();
                m_FooterHeight = m_IPE.m_FooterHeight;
                m_FooterHeightTF.setDoubleValue(m_FooterHeight);
            }
        });
    }

    /**
     * Parent folder of the last chosen file, so the next chooser opens there; null before the
     * first choice.
     */
    File importDir = null;

    /**
     * Opens a chooser filtered to png files and returns the first selected file, or null when
     * nothing was chosen.
     */
    private File selectFile(String path, String title)
    {
        RxFileFilter ff = new RxFileFilter(new String[] { "png" });
        File[] files = UITools.openFileChooser(m_Owner, ff, importDir, title, RxText.L_SELECT, false, true, true, false, true, false, 0);
        if (files != null && files.length > 0)
        {
            importDir = files[0].getParentFile();
            return files[0];
        }
        return null;
    }

    /**
     * Returns null on success and an error text on failure, which the logo actions test. Any
     * exception from reading the file or saving it is caught, logged at debug level and reported
     * in an error dialog.
     */
    private String updateSysFile(File file, String filename)
    {
        try
        {
            byte[] filebytes = FileTools.readAsBytes(file);
            m_BaseProxy.saveSysFile(filename, filebytes);
            JOptionPane.showMessageDialog(ImgPageSetupDlg.this, "", ResAdmin.L_LOGO_UPDATED, JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        catch (Exception ee)
        {
            final String err = "ImgPageSetupDlg:Unable to update " + filename + ":" + ee;
            RxLogWriter.LOG.debug(err);
            JOptionPane.showMessageDialog(ImgPageSetupDlg.this, "", ResAdmin.E_LOGO_UPDATE, JOptionPane.ERROR_MESSAGE);
            return err;
        }
    }

}
