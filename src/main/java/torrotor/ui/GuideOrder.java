/*
 * Builds a modal order dialog that collects contact details and order options for one of two
 * recipients, chosen by the recipient argument, and then writes an order form and sends it.
 * Recipient 0 gets a postal-address form and three required option groups. Any other value gets a
 * shorter contact form and three optional sections (radiology report, guide, CAD/CAM), each
 * switched on by a checkbox laid over its panel border. The constructor prefills contact fields
 * from local settings; the agreement checkbox is the only control that enables the order button,
 * and only after validation passes. onOK saves changed contact fields back to settings, asks in a
 * second modal dialog how to deliver and whether to add volumes, then writes and sends the order
 * on a background thread.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.WideComboBox;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.types.CImplant;
import sellemex.typesg.ImageInfo;

/**
 * Inherits m_Recipient, m_OutermostPanel, PATH_TEMP, FOLDER_GUIDE and the helpers cleanup, send,
 * writeImplantInfo and writeValuePair from AbstractGuideOrder. Recipient 0 and every other value
 * take different branches throughout the class.
 */
public class GuideOrder extends AbstractGuideOrder {
    private static final long serialVersionUID = 1L;

    Img3DModule m_Module;
    ImageController m_ImageController;
    ActionController m_ActionController;
    String m_FileName;

    JCheckBox m_Agreement;
    int m_NoOfImplants;

    static boolean m_StoreTemplate = false;
    /**
     * While false, checkMandatoryFields also requires email and telephone, and for recipient 0 the
     * address fields too. When true, only first and last name are checked.
     */
    boolean m_TroubleShoot = false;

    /**
     * These contact fields are static, so every GuideOrder created in the same JVM reuses the same
     * components and the text already typed into them. A Swing component has a single parent, so
     * building a new dialog moves these fields out of any earlier dialog's panels.
     */
    static RxTextField m_Title = new RxTextField(12);
    static RxTextField m_FirstName = new RxTextField(12);
    static RxTextField m_LastName = new RxTextField(14);
    static RxTextField m_Address1 = new RxTextField(35);
    static RxTextField m_Address2 = new RxTextField(35);
    static RxTextField m_Postcode = new RxTextField(12);
    static RxTextField m_City = new RxTextField(17);
    static RxTextField m_State = new RxTextField(35);
    static RxTextField m_Country = new RxTextField(35);
    static RxTextField m_Email = new RxTextField(35);
    static RxTextField m_Tele = new RxTextField(12);
    static RxTextField m_BestTimeToCall = new RxTextField(10);

    /**
     * Used only for recipient 0 and grouped in the constructor: flap (opt1), plaster model (opt2)
     * and guide type (opt3). writeOrderForm derives its YES/NO/LATER and SAFE/UNIVERSAL/PILOT
     * values from which button in each group is selected.
     */
    JRadioButton opt1_rad1 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_FLAP1);
    JRadioButton opt1_rad2 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_FLAP2);
    JRadioButton opt2_rad1 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_PLASTER1);
    JRadioButton opt2_rad2 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_PLASTER2);
    JRadioButton opt2_rad3 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_PLASTER3);
    JLabel opt3 = new JLabel(ResImg3D.L_GUIDE_ORDER_OPTION_TYPE);
    JRadioButton opt3_rad1 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_TYPE1);
    JRadioButton opt3_rad2 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_TYPE2);
    JRadioButton opt3_rad3 = new JRadioButton(ResImg3D.L_GUIDE_ORDER_OPTION_TYPE3);

    /**
     * Starts disabled. It is enabled only by the agreement action after validation, and disabled
     * again when the agreement is unchecked.
     */
    JButton m_OrderButton;

    /**
     * rad_chk1 is the section switch for the radiology report: it sits on the layered pane over
     * the section border and enables or disables rad_chk2 to rad_chk6. Its extra text is part of
     * the visible label only.
     */
    JCheckBox rad_chk1 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_ORDER+" (English Only)");
    JCheckBox rad_chk2 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_PATHOLOGY);
    JCheckBox rad_chk3 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_IMPLANT);
    JCheckBox rad_chk4 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_EVALUATE_IMPLANT);
    JCheckBox rad_chk5 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_SINUS_EVALUATION);
    JCheckBox rad_chk6 = new JCheckBox(ResImg3D.L_3DDX_RADIOLOGY_REPORT_TMJ_EVALUATION);

    /**
     * Free-text fields of the radiology report section, limited to 200 characters in the
     * constructor and written as RRO_INDICATIONS_FOR_SCAN and RRO_COMMENTS.
     */
    RxTextField m_tfIndications = new RxTextField(41);
    RxTextField m_tfComments = new RxTextField(41);

    /**
     * The order of the three arch entries matters: writeOrderForm maps selected index 0, 1 and 2
     * to MANDIBLE, MAXILLA and BOTH. Reordering the array changes what is written.
     */
    JCheckBox gui_chk1 = new JCheckBox(ResImg3D.L_3DDX_GUIDE_ORDER);
    JComboBox<String> gui_com1 = new JComboBox<>(new String[]{ResImg3D.L_3DDX_GUIDE_ARCH_MANDIBLE,
        ResImg3D.L_3DDX_GUIDE_ARCH_MAXILLA, ResImg3D.L_3DDX_GUIDE_ARCH_BOTH});
    JTextField m_tfImplantSites = new JTextField();
    RxTextField m_tfGuideComments = new RxTextField(41);
    JTextField m_tfImplantType = new JTextField();
    DateComboBox m_dcbDateOfSurgery = new DateComboBox(true);
    JComboBox<String> m_cbSurgicalKit = new WideComboBox<>();

    /**
     * Keys are the labels shown in m_cbSurgicalKit and values are the text written to the order
     * form. LinkedHashMap keeps insertion order, so the combo lists kits in the order of the
     * static block.
     */
    private static Map<String, String> m_hmSurgicalKits = new LinkedHashMap<>();
    JRadioButton m_rbReviewYes = new JRadioButton(RxText.L_YES);
    JRadioButton m_rbReviewNo = new JRadioButton(RxText.L_NO);

    /**
     * Section switch for CAD/CAM restorations, laid over the third options panel. Its listener
     * enables abutment, crown, material, shade and retention controls together.
     */
    JCheckBox m_cbCADCAMRestorations = new JCheckBox(ResImg3D.L_3DDX_CADCAM_RESTORATIONS);
    JTextField m_tfAbutmentSites = new JTextField();
    JTextField m_tfCrownSites = new JTextField();
    RxTextField m_tfShade = new RxTextField(5);

    /**
     * The material and shade-guide combos are filled from the keys of their static maps.
     * writeOrderForm turns the selected key back into the mapped value.
     */
    JComboBox<String> m_cbMaterial = new WideComboBox<>();
    private static Map<String, String> m_hmMaterial;
    JComboBox<String> m_cbShadeGuide = new WideComboBox<>();
    private static Map<String, String> m_hmShadeGuide;
    JRadioButton m_rbCement = new JRadioButton(ResImg3D.L_IMPLANT_CEMENT_RETAINED);
    JRadioButton m_rbScrew = new JRadioButton(ResImg3D.L_IMPLANT_SCREW_RETAINED);
    /**
     * Extra volumes chosen in the send dialog; null until the first one is picked. The list is
     * handed to send as is, so send receives null when no extra volume was added.
     */
    LinkedList<ImageInfo> picked_volumes;

    /**
     * Builds the whole dialog top to bottom: logo row, three info buttons, disclaimer and web
     * link, contact form, options by recipient, agreement checkbox and buttons. It then packs,
     * centres, and for recipient 1 lays the section checkboxes over the option panels. That last
     * step must follow pack, because it reads laid-out positions.
     */
    public GuideOrder(Img3DModule module, ImageController imageController, ActionController actionController,
            int recipient) {
        // The title is picked inline because the super call must come first. Recipient 0 gets the
        // plain guide-order title and every other value gets the alternative one.
        super(module.getAppFrame(), module, imageController, actionController,
                (recipient == 0 ? ResImg3D.L_GUIDE_ORDER : ResImg3D.L_GUIDE_ORDER_3DDIAGNOSTIX));
        m_Module = module;
        m_ImageController = imageController;
        m_ActionController = actionController;
        m_Recipient = recipient;

        // logo/info panel ====================================
        JRadioButton trouble1 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_ORDER);
        JRadioButton trouble2 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_TROUBLESHOOT);
        trouble1.setSelected(true);

        ButtonGroup bg = new ButtonGroup();
        bg.add(trouble1);
        bg.add(trouble2);

        JPanel borderpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        borderpanel.setOpaque(false);
        borderpanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // Dark logo strip: the recipient-specific logo on the left, glue in between, and the
        // application logo pushed to the right edge.
        JPanel titlegfx = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel l1;
        if (recipient == 0) {
            l1 = new JLabel(ResImg3D.loadIcon("i_materialise_dental.png"));
        } else {
            l1 = new JLabel(ResImg3D.loadIcon("i_3d_diagnostix_com.png"));
        }
        JLabel l2 = new JLabel(ResImg3D.loadIcon("i_taltalor_romexis_small.png"));
        l1.setOpaque(false);
        l2.setOpaque(false);
        titlegfx.add(Box.createHorizontalStrut(16));
        titlegfx.add(l1);
        titlegfx.add(Box.createHorizontalGlue());
        titlegfx.add(l2);

        borderpanel.add(titlegfx);

        // information panel ======================================================
        JPanel infoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        PanelFactory.setTitleBorder(infoPanel, ResImg3D.L_GUIDE_ORDER_INFO);
        JButton info1 = new JButton();
        // Each info button fetches a PDF by name from the recipient's server folder through
        // openPDF; the three buttons ask for doc1, doc2 and doc3.
        info1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                openPDF("doc1.pdf");
            }
        });
        info1.setOpaque(false);
        PanelFactory.createRoundShadedBorder(info1);
        info1.putClientProperty("CYREREX_PLAIN_HTML_BUTTON", true);
        PanelFactory.setDockedLookAndFeel(info1);
        // Wrapping the text in html/center tags makes Swing render it as HTML, so long labels wrap
        // over several lines and stay centred in the button.
        info1.setText("<html><body><center>" + (recipient == 0 ? ResImg3D.L_GUIDE_1TO3MISSING : ResImg3D.L_3DDX_SERVICES_DESCRIPTION) + "</center></body></html>");
        info1.getText();

        JButton info2 = new JButton();
        info2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                openPDF("doc2.pdf");
            }
        });
        info2.setVerticalTextPosition(JButton.TOP);
        info2.setOpaque(false);
        PanelFactory.createRoundShadedBorder(info2);
        info2.putClientProperty("CYREREX_PLAIN_HTML_BUTTON", true);
        PanelFactory.setDockedLookAndFeel(info2);
        info2.setText("<html><body><center>"
                + (recipient == 0 ? ResImg3D.L_GUIDE_COMPLEX : ResImg3D.L_3DDX_SAMPLE_REPORTS)
                + "</center></body></html>");

        JButton info3 = new JButton();
        info3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                openPDF("doc3.pdf");
            }
        });
        info3.setOpaque(false);
        PanelFactory.createRoundShadedBorder(info3);
        info3.putClientProperty("CYREREX_PLAIN_HTML_BUTTON", true);
        PanelFactory.setDockedLookAndFeel(info3);
        info3.setText("<html><body><center>" + (recipient == 0 ? ResImg3D.L_GUIDE_EDENTULOUS : ResImg3D.L_3DDX_OVERVIEW) + "</center></body></html>");
        // info2 gets a fixed size derived from its own preferred size before the three buttons are
        // passed to makeSameSize. For example, a 200x40 preferred size becomes 213x60 for
        // recipient 0 and 226x60 for recipient 1.
        Dimension d1 = info2.getPreferredSize();
        d1.width += 13;
        if (m_Recipient == 1) {
            d1.width += 13;
        }
        d1.height += 20;
        info2.setMinimumSize(d1);
        info2.setPreferredSize(d1);
        info2.setMaximumSize(d1);
        info2.setSize(d1);

        LayoutTools.makeSameSize(new JComponent[]{info1, info2, info3}, (short) 4);
        infoPanel.add(Box.createHorizontalGlue());
        infoPanel.add(info1);
        // Gaps between the info buttons are added only when m_Recipient is 1; recipient 0 places
        // the buttons directly next to each other between the two glues.
        if (m_Recipient == 1) {
            infoPanel.add(Box.createHorizontalStrut(8));
        }
        infoPanel.add(info2);
        if (m_Recipient == 1) {
            infoPanel.add(Box.createHorizontalStrut(8));
        }
        infoPanel.add(info3);
        infoPanel.add(Box.createHorizontalGlue());
        borderpanel.add(Box.createVerticalStrut(8));
        borderpanel.add(infoPanel);

        JPanel disclaimerpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel disclaimerpanel1 = new JLabel(ResImg3D.MSG_GUIDE_AVAILABILITY);
        disclaimerpanel.add(Box.createHorizontalGlue());
        disclaimerpanel.add(disclaimerpanel1);
        disclaimerpanel.add(Box.createHorizontalGlue());
        PanelFactory.setDockedLookAndFeel(disclaimerpanel);
        // The availability disclaimer is shown only to recipient 0. The link row below is added
        // for both.
        if (recipient == 0) {
            borderpanel.add(Box.createVerticalStrut(2));
            borderpanel.add(disclaimerpanel);
        }
        JPanel gotopanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel gotolabel1 = new JLabel(ResImg3D.MSG_GUIDE_MORE_INFO+" ");
        // Declared final because the anonymous mouse listener below refers to it. The link text
        // and the URL opened on click are chosen separately by recipient.
        final JLabel gotolabel2 = new JLabel((recipient == 0 ?
                "www.dentsplyimplants.com" : "www.3ddx.com/taltalor"));
        gotopanel.add(Box.createHorizontalGlue());
        gotopanel.add(gotolabel1);
        gotopanel.add(gotolabel2);
        gotopanel.add(Box.createHorizontalGlue());
        PanelFactory.setDockedLookAndFeel(gotopanel);

        borderpanel.add(Box.createVerticalStrut(2));
        borderpanel.add(gotopanel);
        borderpanel.add(Box.createVerticalStrut(2));

        gotolabel2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent me) {
                // Acts on release of any button except the right one. The release point is
                // converted to screen coordinates and compared with the label's screen bounds, so
                // pressing on the link and dragging off it before releasing opens nothing.
                if (!SwingUtilities.isRightMouseButton(me)) {
                    Point p = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(p, gotolabel2);
                    Point lo = gotolabel2.getLocationOnScreen();
                    Rectangle re = new Rectangle(lo.x, lo.y, gotolabel2.getWidth(), gotolabel2.getHeight());
                    if (re.contains(p)) {
                        // m_Recipient is read at click time, so the URL follows the field's value
                        // then, not the constructor argument.
                        String url = m_Recipient == 0 ? "http://www.dentsplyimplants.com/Digital-solutions/Discover-SIMPLANT/SIMPLANT-Contact" : "http://www.3ddx.com/taltalor";
                        try {
                            DesktopWrapper dw = new DesktopWrapper();
                            dw.browse(url);
                        } catch (Throwable t) {
                            RxLogWriter.LOG.error(t);
                            RxLogWriter.LOG.info("GuideOrder: - Failed to open browser: " + t.getMessage());
                        }
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent me) {
                gotolabel2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent me) {
                gotolabel2.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // input panel ======================================================
        String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL, "");
        if (stateLabel == null || stateLabel.trim().length() < 1) {
            stateLabel = ResImg3D.L_STATE;
        }
        // labels and comps are parallel arrays handed to createInputPanel: 9 rows for recipient 0
        // and 4 otherwise. Adding or removing a row needs the same change in both arrays.
        String[] labels;
        if (recipient == 0) {
            labels = new String[]{
                ResourceLabels.L_Title,
                ResImg3D.L_FIRSTNAME,
                ResImg3D.L_ADDRESS,
                "        ",
                ResImg3D.L_POSTCODE,
                stateLabel,
                ResImg3D.L_COUNTRY,
                ResImg3D.L_EMAIL,
                ResImg3D.L_GUIDE_ORDER_PHONE
            };
        } else {
            labels = new String[]{
                ResourceLabels.L_Title,
                ResImg3D.L_FIRSTNAME,
                ResImg3D.L_EMAIL,
                ResImg3D.L_GUIDE_ORDER_PHONE
            };
        }
        // Both arrays have 16 entries, more than either row list, and entries not set stay false.
        // They are passed to createInputPanel with labels and comps.
        boolean[] bools = new boolean[16];
        boolean[] bolded = new boolean[16];
        bolded[0] = false;
        bolded[1] = true;
        bolded[2] = true;
        bolded[3] = true;
        bolded[4] = false;
        bolded[5] = true;
        bolded[6] = false;
        bolded[7] = true;
        bolded[8] = true;
        bolded[9] = false;
        bolded[10] = true;
        bolded[11] = false;
        bolded[12] = true;
        bolded[13] = false;
        bools[10] = true;
        bools[13] = true;

        // First and last name share one row: the first-name field fills the labelled slot, and the
        // last-name label, bolded with deriveFont, and its field sit inside the same panel.
        JPanel namepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
        lastname.setFont(lastname.getFont().deriveFont(Font.BOLD));
        namepanel.add(m_FirstName);
        namepanel.add(Box.createHorizontalStrut(12));
        namepanel.add(lastname);
        namepanel.add(Box.createHorizontalStrut(2));
        namepanel.add(m_LastName);

        // Postcode and city share one row in the same way, with a bold city label between the two
        // fields.
        JPanel postcodepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel city = new JLabel(ResImg3D.L_CITY);
        city.setFont(city.getFont().deriveFont(Font.BOLD));
        postcodepanel.add(m_Postcode);
        postcodepanel.add(Box.createHorizontalStrut(16));
        postcodepanel.add(city);
        postcodepanel.add(Box.createHorizontalStrut(2));
        postcodepanel.add(m_City);

        // Telephone and best-time-to-call share one row; the glue pushes the best-time label and
        // field to the right end.
        JPanel telepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        telepanel.setOpaque(false);
        JLabel fax = new JLabel(ResImg3D.L_GUIDE_ORDER_BEST_TIME_TO_CALL);
        telepanel.add(m_Tele);
        telepanel.add(Box.createHorizontalStrut(2));
        telepanel.add(Box.createHorizontalGlue());
        telepanel.add(fax);
        telepanel.add(Box.createHorizontalStrut(2));
        telepanel.add(m_BestTimeToCall);
        PanelFactory.setDockedLookAndFeel(telepanel);

        JComponent[] comps;
        if (recipient == 0) {
            comps = new JComponent[]{
                m_Title,
                namepanel,
                m_Address1,
                m_Address2,
                postcodepanel,
                m_State,
                m_Country,
                m_Email,
                telepanel
            };
        } else {
            comps = new JComponent[]{
                m_Title,
                namepanel,
                m_Email,
                telepanel
            };
        }

        // Only components that are themselves RxTextField get the 100-character limit here. Fields
        // nested inside namepanel, postcodepanel and telepanel are skipped by the instanceof test
        // and are limited explicitly below.
        for (JComponent comp : comps) {
            if (comp instanceof RxTextField) {
                RxTextField tf = (RxTextField) comp;
                tf.setMaxLength(100);
            }
        }

        m_Country.setMaxLength(100);
        m_Country.setMaxLength(100);
        m_FirstName.setMaxLength(100);
        m_LastName.setMaxLength(100);
        m_Postcode.setMaxLength(100);
        m_City.setMaxLength(100);
        m_Tele.setMaxLength(100);
        m_BestTimeToCall.setMaxLength(100);

        // Prefills each contact field from a local setting key. storeTemplate writes back to the
        // same keys, so the field-to-key pairs here and there must match; note that State uses 808
        // and Country 807 in both places.
        setSaved(m_Title, 800);
        setSaved(m_FirstName, 801);
        setSaved(m_LastName, 802);
        setSaved(m_Address1, 803);
        setSaved(m_Address2, 804);
        setSaved(m_Postcode, 805);
        setSaved(m_City, 806);
        setSaved(m_State, 808);
        setSaved(m_Country, 807);
        setSaved(m_Email, 809);
        setSaved(m_Tele, 810);
        setSaved(m_BestTimeToCall, 811);

        // Builds the labelled form from the parallel arrays and the bold and flag arrays. Its
        // title border is set just below.
        JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded, false, true);
        PanelFactory.setDockedLookAndFeel(input);

        // Every wide row is passed to makeSameSize together; m_Title is left out of this list.
        JComponent[] compsw = {namepanel, m_Address1, m_Address2, postcodepanel, m_State, m_Country, m_Email, telepanel};
        LayoutTools.makeSameSize(compsw, (short) 1);

        PanelFactory.setTitleBorder(input, ResImg3D.L_GUIDE_ORDER_YOUR_CONTACT_INFO);
        borderpanel.add(Box.createVerticalStrut(8));
        borderpanel.add(input);
        borderpanel.add(Box.createVerticalStrut(8));

        // options panel ======================================================
        JPanel additional1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel additional2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel additional3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // Recipient 0 options: three ButtonGroups with nothing preselected. Because of that, the
        // agreement check fails until one button is chosen in each group.
        if (recipient == 0) {
            JPanel additional = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            PanelFactory.setTitleBorder(additional, ResImg3D.L_GUIDE_ORDER_OPTIONS);

            JPanel add_opt1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JLabel opt1_lab = new JLabel(ResImg3D.L_GUIDE_ORDER_OPTION_FLAP);
            ButtonGroup g1 = new ButtonGroup();
            g1.add(opt1_rad1);
            g1.add(opt1_rad2);
            add_opt1.add(opt1_lab);
            add_opt1.add(opt1_rad1);
            add_opt1.add(opt1_rad2);
            PanelFactory.setDockedLookAndFeel(add_opt1);
            additional.add(add_opt1);
            additional.add(Box.createVerticalStrut(8));

            JPanel add_opt12 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JLabel opt12_lab = new JLabel(ResImg3D.L_GUIDE_ORDER_OPTION_TYPE);
            ButtonGroup g12 = new ButtonGroup();
            g12.add(opt3_rad1);
            g12.add(opt3_rad2);
            g12.add(opt3_rad3);
            add_opt12.add(opt12_lab);
            add_opt12.add(opt3_rad1);
            add_opt12.add(opt3_rad2);
            add_opt12.add(opt3_rad3);
            PanelFactory.setDockedLookAndFeel(add_opt12);
            additional.add(add_opt12);
            additional.add(Box.createVerticalStrut(8));

            JPanel add_opt2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JLabel opt2_lab = new JLabel(ResImg3D.L_GUIDE_ORDER_OPTION_PLASTER);
            ButtonGroup g2 = new ButtonGroup();
            g2.add(opt2_rad1);
            g2.add(opt2_rad2);
            g2.add(opt2_rad3);
            add_opt2.add(opt2_lab);
            add_opt2.add(opt2_rad1);
            add_opt2.add(opt2_rad2);
            add_opt2.add(opt2_rad3);
            PanelFactory.setDockedLookAndFeel(add_opt2);
            additional.add(add_opt2);

            borderpanel.add(additional);
            borderpanel.add(Box.createVerticalStrut(8));
        } else {
            // The blank title leaves room for the checkbox laid over the border later on
            PanelFactory.setTitleBorder(additional1, "                                                                             ");

            // Put the checkboxes for radiology report components in two panels,
            // and show these two panels horizontally side by side.
            JPanel add1_chk2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            // Each sub-checkbox sits in its own X-axis panel before being stacked into one of two
            // columns.
            add1_chk2.add(rad_chk2);

            JPanel add1_chk3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            add1_chk3.add(rad_chk3);

            JPanel add1_chk4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            add1_chk4.add(rad_chk4);

            JPanel add1_chk5 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            add1_chk5.add(rad_chk5);

            JPanel add1_chk6 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            add1_chk6.add(rad_chk6);

            // The sub-items start disabled; the rad_chk1 listener added after pack enables them
            // when the report itself is ordered.
            rad_chk2.setEnabled(false);
            rad_chk3.setEnabled(false);
            rad_chk4.setEnabled(false);
            rad_chk5.setEnabled(false);
            rad_chk6.setEnabled(false);

            // Two columns side by side, indented by struts: pathology, implant and
            // existing-implant evaluation on the left, sinus and TMJ on the right.
            JPanel cbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JPanel lCBPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            JPanel rCBPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            lCBPanel.add(add1_chk2);
            lCBPanel.add(add1_chk3);
            lCBPanel.add(add1_chk4);
            rCBPanel.add(add1_chk5);
            rCBPanel.add(add1_chk6);
            cbPanel.add(Box.createHorizontalStrut(16));
            cbPanel.add(lCBPanel);
            cbPanel.add(Box.createHorizontalStrut(16));
            cbPanel.add(rCBPanel);

            additional1.add(cbPanel);
            additional1.add(Box.createVerticalStrut(4));
            additional1.add(new JLabel(ResImg3D.L_3DDX_RADIOLOGY_REPORT_INDICATIONS2));
            JPanel additional11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            additional11.add(m_tfIndications);
            additional1.add(additional11);
            additional1.add(new JLabel(ResImg3D.L_COMMENTS));
            JPanel additional12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            additional12.add(m_tfComments);
            additional1.add(additional12);

            PanelFactory.createRoundShadedBorder(m_tfIndications);
            PanelFactory.createRoundShadedBorder(m_tfComments);
            PanelFactory.setDockedLookAndFeel(additional1);

            // Longer limit than the contact fields, because these hold free-text clinical notes.
            m_tfIndications.setMaxLength(200);
            m_tfComments.setMaxLength(200);

            // The blank title leaves room on the border for gui_chk1, which is laid over it after
            // pack.
            PanelFactory.setTitleBorder(additional2, "                                                               ");
            JPanel additional21 = new JPanel(new GridBagLayout());
            additional21.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Guide grid. Row 0 holds arch, implant sites and date of surgery. Row 1 holds
            // surgical kit, the implant-type field when no implants are planned, and guide
            // comments. One constraints object is reused, so every changed property must be reset
            // before the next cell.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            JPanel additional2100 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            additional2100.add(new JLabel(ResImg3D.L_3DDX_GUIDE_ARCH));
            // Only the width of the minimum size is raised to 125; the height keeps the combo's
            // own minimum.
            gui_com1.setMinimumSize(new Dimension(125, gui_com1.getMinimumSize().height));
            gui_com1.setAlignmentX(Component.LEFT_ALIGNMENT);
            additional2100.add(gui_com1);
            c.gridx = 0;
            c.gridy = 0;
            additional21.add(additional2100, c);

            JPanel additional2101 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            additional2101.add(new JLabel(ResImg3D.L_3DDX_GUIDE_SITES));
            m_tfImplantSites.setAlignmentX(Component.LEFT_ALIGNMENT);
            PanelFactory.createRoundShadedBorder(m_tfImplantSites);
            additional2101.add(m_tfImplantSites);
            // The sites column is the only one with weightx 1.0, so it absorbs extra width, with 4
            // px gaps on each side. weightx and insets are reset straight after so the date cell
            // does not inherit them.
            c.gridx = 1;
            c.weightx = 1.0;
            c.insets = new Insets(0, 4, 0, 4);
            additional21.add(additional2101, c);
            c.weightx = 0.0;
            c.insets = new Insets(0, 0, 0, 0);

            JPanel additional2102 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            additional2102.add(new JLabel(ResImg3D.L_3DDX_GUIDE_DATE_OF_SURGERY));
            m_dcbDateOfSurgery.setAlignmentX(Component.LEFT_ALIGNMENT);
            PanelFactory.createRoundShadedBorder(m_dcbDateOfSurgery.getDateField());
            PanelFactory.createRoundShadedBorder(m_dcbDateOfSurgery.getComboButton());
            additional2102.add(m_dcbDateOfSurgery);
            c.gridx = 2;
            additional21.add(additional2102, c);

            JPanel additional2110 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            additional2110.add(new JLabel(ResImg3D.L_3DDX_GUIDE_SURGICAL_KIT));
            // Fills the kit combo with the map keys in insertion order, so the prompt entry is
            // listed and selected first.
            Iterator<String> it = m_hmSurgicalKits.keySet().iterator();
            while (it.hasNext()) {
                m_cbSurgicalKit.addItem(it.next());
            }
            m_cbSurgicalKit.setMinimumSize(new Dimension(125, m_cbSurgicalKit.getMinimumSize().height));
            m_cbSurgicalKit.setAlignmentX(Component.LEFT_ALIGNMENT);
            additional2110.add(m_cbSurgicalKit);
            c.gridx = 0;
            c.gridy = 1;
            additional21.add(additional2110, c);

            // The number of implants planned on the current image decides the layout: a free-text
            // implant-type field appears only when the count is 0.
            LinkedList<CImplant> imps = m_ImageController.getCImage().getImplants();
            int nImplants = imps.size();
            if (nImplants == 0) {
                JPanel additional2111 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                additional2111.add(new JLabel(ResImg3D.L_3DDX_GUIDE_TYPE_OF_IMPLANTS));
                m_tfImplantType.setAlignmentX(Component.LEFT_ALIGNMENT);
                PanelFactory.createRoundShadedBorder(m_tfImplantType);
                additional2111.add(m_tfImplantType);
                c.gridx = 1;
                c.insets = new Insets(0, 4, 0, 4);
                additional21.add(additional2111, c);
                c.insets = new Insets(0, 0, 0, 0);
            }
            JPanel additional2112 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            additional2112.add(new JLabel(ResImg3D.L_3DDX_GUIDE_COMMENTS));
            m_tfGuideComments.setAlignmentX(Component.LEFT_ALIGNMENT);
            PanelFactory.createRoundShadedBorder(m_tfGuideComments);
            additional2112.add(m_tfGuideComments);

            // With no implants, comments take column 2 of row 1. Otherwise they start at column 1
            // and span two columns, filling the slot the implant-type field would use. For
            // example, 3 planned implants give gridx 1 and gridwidth 2.
            if (nImplants == 0) {
                c.gridx = 2;
            } else {
                c.gridx = 1;
                c.gridwidth = 2;
                c.insets = new Insets(0, 4, 0, 0);
            }
            additional21.add(additional2112, c);
            c.insets = new Insets(0, 0, 0, 0);
            // Fixing the preferred size to the minimum size keeps the grid at its compact size
            // instead of its natural preferred width.
            additional21.setPreferredSize(additional21.getMinimumSize());

            JPanel additional22 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(m_rbReviewNo);
            buttonGroup.add(m_rbReviewYes);

            // With no planned implants, a red notice replaces the online-review choice. The review
            // radios are then never shown, and TGO_ONLINE_REVIEW is written as NO.
            if (nImplants == 0) {
                JLabel noticeLabel = new JLabel("<html><font color='red'>" + ResImg3D.L_3DDX_GUIDE_NO_IMPLANTS_PLANNED + "</font></html>");
                noticeLabel.setForeground(Color.red);
                additional22.add(noticeLabel);
            } else {
                JLabel reviewLabel = new JLabel(ResImg3D.L_3DDX_GUIDE_ONLINE_REVIEW + " ($100)");
                additional22.add(reviewLabel);
                additional22.add(Box.createHorizontalStrut(10));
                additional22.add(m_rbReviewYes);
                additional22.add(Box.createHorizontalStrut(4));
                additional22.add(m_rbReviewNo);
            }

            additional2.add(additional21);
            additional2.add(Box.createVerticalStrut(4));
            additional2.add(additional22);
            PanelFactory.setDockedLookAndFeel(additional2);

            // Every guide control starts disabled. The gui_chk1 listener enables them all
            // together, and the date combo needs both its button and its field toggled.
            gui_com1.setEnabled(false);
            m_cbSurgicalKit.setEnabled(false);
            m_tfImplantSites.setEnabled(false);
            m_tfImplantType.setEnabled(false);
            m_dcbDateOfSurgery.getComboButton().setEnabled(false);
            m_dcbDateOfSurgery.getDateField().setEnabled(false);
            m_tfGuideComments.setEnabled(false);
            m_rbReviewNo.setEnabled(false);
            m_rbReviewYes.setEnabled(false);

            // m_hmMaterial and m_hmShadeGuide are assigned in the static block, which has run
            // before any instance is constructed, so they are non-null here.
            for (String material : m_hmMaterial.keySet()) {
                m_cbMaterial.addItem(material);
            }
            m_cbMaterial.setMinimumSize(new Dimension(125, m_cbMaterial.getMinimumSize().height));
            for (String shadeGuide : m_hmShadeGuide.keySet()) {
                m_cbShadeGuide.addItem(shadeGuide);
            }
            // Pins the shade field's minimum to its preferred size so the 5-column field does not
            // collapse inside the grid.
            m_tfShade.setMinimumSize(m_tfShade.getPreferredSize());
            ButtonGroup retentionGroup = new ButtonGroup();
            retentionGroup.add(m_rbCement);
            retentionGroup.add(m_rbScrew);
            PanelFactory.createRoundShadedBorder(m_tfAbutmentSites);
            PanelFactory.createRoundShadedBorder(m_tfCrownSites);
            PanelFactory.createRoundShadedBorder(m_tfShade);

            // Blank title again, leaving room for m_cbCADCAMRestorations on the border.
            PanelFactory.setTitleBorder(additional3, "                                                  ");

            JPanel additional31 = new JPanel(new GridBagLayout());
            additional31.setAlignmentX(Component.LEFT_ALIGNMENT);

            // A fresh constraints object, so the gridwidth and insets left over from the guide
            // grid do not carry into this one.
            c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 4, 4);
            // Column 0 holds right-aligned row labels (FIRST_LINE_END); column 1 holds the
            // stretching text fields.
            c.anchor = GridBagConstraints.FIRST_LINE_END;
            c.gridx = 0;
            c.gridy = 0;
            additional31.add(new JLabel(ResImg3D.L_3DDX_CADCAM_ABUTMENT_SITES), c);
            c.gridy = 1;
            additional31.add(new JLabel(ResImg3D.L_3DDX_CADCAM_CROWN_SITES), c);
            c.gridy = 2;
            additional31.add(new JLabel(ResImg3D.L_3DDX_CADCAM_RETENTION_TYPE), c);

            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.FIRST_LINE_START;
            additional31.add(m_tfAbutmentSites, c);
            c.gridy = 1;
            additional31.add(m_tfCrownSites, c);

            // The retention radios sit in row 2 across two columns, with weightx back at 0 so they
            // do not stretch.
            c.weightx = 0.0;
            c.gridy = 2;
            c.gridwidth = 2;
            JPanel retentionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            retentionPanel.add(m_rbCement);
            retentionPanel.add(Box.createHorizontalStrut(4));
            retentionPanel.add(m_rbScrew);
            additional31.add(retentionPanel, c);

            // Column 2 holds the material combo in row 0 and the shade field with its guide combo
            // in row 1, with no insets.
            c.gridx = 2;
            c.gridy = 0;
            c.gridwidth = 1;
            c.insets = new Insets(0, 0, 0, 0);
            JPanel materialPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            materialPanel.add(new JLabel(ResImg3D.L_MATERIAL + ":"));
            materialPanel.add(m_cbMaterial);
            additional31.add(materialPanel, c);

            c.gridy = 1;
            JPanel crownPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            crownPanel.add(new JLabel(ResImg.L_SHADE + ":"));
            crownPanel.add(m_tfShade);
            crownPanel.add(m_cbShadeGuide);
            additional31.add(crownPanel, c);

            additional31.setPreferredSize(additional31.getMinimumSize());
            additional3.add(additional31);

            // The CAD/CAM controls start disabled until m_cbCADCAMRestorations is selected.
            m_tfAbutmentSites.setEnabled(false);
            m_tfCrownSites.setEnabled(false);
            m_cbMaterial.setEnabled(false);
            m_tfShade.setEnabled(false);
            m_cbShadeGuide.setEnabled(false);
            m_rbCement.setEnabled(false);
            m_rbScrew.setEnabled(false);

            // The guide comments and shade fields get the same 100-character limit as the contact
            // fields.
            m_tfGuideComments.setMaxLength(100);
            m_tfShade.setMaxLength(100);

            borderpanel.add(additional1);
            borderpanel.add(Box.createVerticalStrut(8));
            borderpanel.add(additional2);
            borderpanel.add(Box.createVerticalStrut(8));
            borderpanel.add(additional3);
        }
        // agreement panel ======================================================
        AbstractAction checact = new AbstractAction((m_Recipient == 0
                ? ResImg3D.MSG_GUIDE_ORDER_DISCLAIMER : ResImg3D.MSG_GUIDE_ORDER_DISCLAIMER_3DDX)) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent ae) {
                // Validation runs on every toggle, but its result is used only when the box has
                // just been checked.
                boolean mand = checkMandatoryFields();
                if (m_Agreement.isSelected()) {
                    if (mand) {
                        boolean options = false;
                        if (m_Recipient == 0) {
                            // For recipient 0, options becomes true if any of the three groups has
                            // no selection. For example, with flap and plaster chosen but no guide
                            // type, the error is shown and the box is cleared.
                            options = (!opt1_rad1.isSelected() && !opt1_rad2.isSelected())
                                    || (!opt2_rad1.isSelected() && !opt2_rad2.isSelected() && !opt2_rad3.isSelected())
                                    || (!opt3_rad1.isSelected() && !opt3_rad2.isSelected() && !opt3_rad3.isSelected());
                        } else {
                            // For the other recipient, at least one of the three section switches
                            // must be on. With none selected, options is true and the order is
                            // refused.
                            options = !(rad_chk1.isSelected()
                                    || gui_chk1.isSelected()
                                    || m_cbCADCAMRestorations.isSelected());
                        }
                        if (options) {
                            JOptionPane.showMessageDialog(m_Agreement,
                                    (m_Recipient == 0 ? ResImg3D.MSG_GUIDE_ORDER_SELECT_OPTIONS : ResImg3D.MSG_GUIDE_ORDER_SELECT_OPTIONS_3DDX_2),
                                    ResImg3D.L_GUIDE_ORDER_SELECT_OPTIONS,
                                    JOptionPane.ERROR_MESSAGE);
                            m_Agreement.setSelected(false);
                        } else {
                            // The only place the order button is enabled. It runs only when the
                            // box is checked, the mandatory fields are filled and the option rule
                            // passes.
                            m_OrderButton.setEnabled(true);
                        }
                    } else {
                        JOptionPane.showMessageDialog(m_Agreement,
                                ResImg3D.MSG_GUIDE_ORDER_CONTACT_MISSING,
                                ResImg3D.L_GUIDE_ORDER_CONTACT_MISSING,
                                JOptionPane.ERROR_MESSAGE);
                        m_Agreement.setSelected(false);
                    }
                } else {
                    // Unchecking always disables ordering again, so the order button is usable
                    // only while the agreement stays checked.
                    m_OrderButton.setEnabled(false);
                }
            }
        };
        // The action refers to m_OrderButton, which is assigned further down. The action fires
        // only on a user click after construction, so the field is set by then.
        m_Agreement = new JCheckBox(checact);
        JPanel checkpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        checkpanel.add(m_Agreement);
        borderpanel.add(checkpanel);

        // add all parts together ========================================
        LayoutTools.makeSameSize(new JComponent[]{infoPanel, input, checkpanel}, (short) 1);
        JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        addPanel.setOpaque(false);

        m_OrderButton = new JButton(ResImg3D.L_GUIDE_ORDER_PLACE);
        m_OrderButton.setEnabled(false);
        m_OrderButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(m_OrderButton);

        JButton closeButton = new JButton(RxText.L_CANCEL);
        closeButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(closeButton);

        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(m_OrderButton);
        addPanel.add(Box.createHorizontalStrut(4));
        addPanel.add(closeButton);
        addPanel.add(Box.createHorizontalStrut(8));

        m_OrderButton.setEnabled(false);
        // The order button runs onOK, which saves contact settings, confirms delivery and starts
        // sending. Cancel runs onCancel.
        m_OrderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        JComponent[] components = {m_OrderButton, closeButton};
        LayoutTools.makeSameSize(components, (short) 1);

        PanelFactory.setDockedLookAndFeel(borderpanel);
        gotolabel2.setForeground(java.awt.Color.CYAN);

        titlegfx.setOpaque(true);
        titlegfx.setBackground(new Color(52, 54, 53));

        m_OutermostPanel.add(borderpanel);
        m_OutermostPanel.add(Box.createVerticalStrut(4));
        m_OutermostPanel.add(addPanel);
        m_OutermostPanel.add(Box.createVerticalStrut(8));
        // pack lays out the dialog, giving components their real locations. The overlay block
        // below needs those locations, so it has to follow pack.
        pack();
        setLocationRelativeTo(module.getAppFrame());

        // Lay the section checkboxes over the titled borders of the option panels
        if (m_Recipient == 1) {
            // getLocation is relative to the parent, borderpanel. convertPoint turns it into
            // layered-pane coordinates so the overlay can be positioned absolutely.
            Point p1 = additional1.getLocation();
            JLayeredPane jp = this.getLayeredPane();
            RxLogWriter.LOG.debug("Adding to : " + p1);
            p1 = SwingUtilities.convertPoint(borderpanel, p1, jp);
            RxLogWriter.LOG.debug("Adding to : " + p1 + ":man:" + jp.getLayout());

            JPanel jotto = new JPanel();
            jotto.setLayout(new BoxLayout(jotto, BoxLayout.X_AXIS));
            // Puts the checkbox 4 px in from the panel's left and 7 px above its top, so it sits
            // on the titled border where the blank title reserved space. The size is fixed at
            // 300x30.
            jotto.setBounds(p1.x + 4, p1.y - 7, 300, 30);
            jotto.setOpaque(false);
            PanelFactory.setDockedLookAndFeel(rad_chk1);
            jotto.add(rad_chk1);
            // Enables the five report sub-items only while the report itself is selected. Their
            // selected state is kept while they are disabled.
            rad_chk1.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    if (rad_chk1.isSelected()) {
                        rad_chk2.setEnabled(true);
                        rad_chk3.setEnabled(true);
                        rad_chk4.setEnabled(true);
                        rad_chk5.setEnabled(true);
                        rad_chk6.setEnabled(true);
                    } else {
                        rad_chk2.setEnabled(false);
                        rad_chk3.setEnabled(false);
                        rad_chk4.setEnabled(false);
                        rad_chk5.setEnabled(false);
                        rad_chk6.setEnabled(false);
                    }
                }
            });

            // PALETTE_LAYER is above the default layer holding the content, so the checkbox is
            // drawn over the border and receives clicks there.
            jp.add(jotto, JLayeredPane.PALETTE_LAYER, 0);

            Point p2 = additional2.getLocation();
            RxLogWriter.LOG.debug("Adding to : " + p2);
            p2 = SwingUtilities.convertPoint(borderpanel, p2, jp);
            RxLogWriter.LOG.debug("Adding to : " + p2 + ":man:" + jp.getLayout());
            JPanel jotto2 = new JPanel();
            jotto2.setLayout(new BoxLayout(jotto2, BoxLayout.X_AXIS));
            jotto2.setBounds(p2.x + 4, p2.y - 7, 300, 30);
            jotto2.setOpaque(false);
            PanelFactory.setDockedLookAndFeel(gui_chk1);
            jotto2.add(gui_chk1);
            jp.add(jotto2, JLayeredPane.PALETTE_LAYER, 0);
            // Enables or disables all guide controls together, following the section switch.
            gui_chk1.addActionListener(l -> {
                boolean bSelected = gui_chk1.isSelected();
                gui_com1.setEnabled(bSelected);
                m_cbSurgicalKit.setEnabled(bSelected);
                m_tfImplantSites.setEnabled(bSelected);
                m_tfImplantType.setEnabled(bSelected);
                m_dcbDateOfSurgery.getComboButton().setEnabled(bSelected);
                m_dcbDateOfSurgery.getDateField().setEnabled(bSelected);
                m_tfGuideComments.setEnabled(bSelected);
                m_rbReviewNo.setEnabled(bSelected);
                m_rbReviewYes.setEnabled(bSelected);
            });

            Point p3 = additional3.getLocation();
            RxLogWriter.LOG.debug("Adding to : " + p3);
            p3 = SwingUtilities.convertPoint(borderpanel, p3, jp);
            RxLogWriter.LOG.debug("Adding to : " + p3 + ":man:" + jp.getLayout());

            JPanel jotto3 = new JPanel();
            jotto3.setLayout(new BoxLayout(jotto3, BoxLayout.X_AXIS));
            jotto3.setBounds(p3.x + 4, p3.y - 7, 300, 30);
            jotto3.setOpaque(false);
            PanelFactory.setDockedLookAndFeel(m_cbCADCAMRestorations);
            jotto3.add(m_cbCADCAMRestorations);
            jp.add(jotto3, JLayeredPane.PALETTE_LAYER, 0);
            // Enables or disables all CAD/CAM controls together, following the section switch.
            m_cbCADCAMRestorations.addActionListener(l -> {
                boolean bSelected = m_cbCADCAMRestorations.isSelected();
                m_tfAbutmentSites.setEnabled(bSelected);
                m_tfCrownSites.setEnabled(bSelected);
                m_cbMaterial.setEnabled(bSelected);
                m_tfShade.setEnabled(bSelected);
                m_cbShadeGuide.setEnabled(bSelected);
                m_rbCement.setEnabled(bSelected);
                m_rbScrew.setEnabled(bSelected);
            });
        }
    }

    @Override
    public void setVisible(boolean flag) {
        super.setVisible(flag);
    }

    /**
     * Fetches a named PDF from the recipient's server folder and opens it with the system viewer.
     * A null result or FileNotFoundException shows a not-found dialog with the file name as the
     * message; any other exception is only logged.
     */
    private void openPDF(String pdf_name) {
        try {
            long t1 = System.nanoTime();
            byte[] pdf = m_Module.m_BaseProxy.getSysFile(m_Recipient == 0 ? "sconfig/materialise/" : "sconfig/3ddx/", pdf_name);
            // nanoTime differences divided by 1e6 give milliseconds; for example 2,500,000 ns is
            // logged as 2.5.
            RxLogWriter.LOG.debug("TIME ONE:" + ((float) ((System.nanoTime() - t1) / 1e6)));
            t1 = System.nanoTime();
            // The bytes are written to a file in the system temp directory, and the returned File
            // is used to open it.
            if (pdf != null) {
                String name = System.getProperty("java.io.tmpdir") + "doc1.pdf";
                File doc2 = FileTools.writeByteArr(name, pdf, false);
                RxLogWriter.LOG.debug("TIME TWO:" + ((float) ((System.nanoTime() - t1) / 1e6)));
                URI puri = doc2.toURI();
                File doc = new File(puri);
                // On macOS the file is opened through java.awt.Desktop. Elsewhere rundll32 calls
                // ShellExec_RunDLL, which opens the file with the associated program. Both are
                // launched without waiting for the viewer.
                if (RxTools.isMacOS()) {
                    try {
                        t1 = System.nanoTime();
                        Desktop.getDesktop().open(doc);
                        RxLogWriter.LOG.debug("TIME THREE:" + ((float) ((System.nanoTime() - t1) / 1e6)));
                    } catch (Exception ex1) {
                        RxLogWriter.LOG.error(ex1);
                    }
                } else {
                    t1 = System.nanoTime();
                    java.lang.Runtime.getRuntime().exec(new String[]{"rundll32", "SHELL32.DLL,ShellExec_RunDLL", name});
                    RxLogWriter.LOG.debug("TIME THREE:" + ((float) ((System.nanoTime() - t1) / 1e6)));
                }
            } else {
                JOptionPane.showMessageDialog(this, pdf_name, ResImg3D.L_GUIDE_ORDER_DOCUMENT_NOT_FOUND, JOptionPane.ERROR_MESSAGE);
            }
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, pdf_name, ResImg3D.L_GUIDE_ORDER_DOCUMENT_NOT_FOUND, JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
    }

    /**
     * Leaves the field unchanged when no value is stored for the key, so a static field keeps
     * whatever text it already had.
     */
    private void setSaved(RxTextField field, int setting) {
        String savedSet = CLocalSettings.getStringVal(setting);
        if (savedSet != null) {
            field.setText(savedSet);
        }
    }

    /**
     * Returns true when every required contact field is non-blank. trim makes whitespace-only
     * input count as empty; for example a last name of "   " fails.
     */
    boolean checkMandatoryFields() {
        if (m_FirstName.getText().trim().length() < 1) {
            return false;
        }
        if (m_LastName.getText().trim().length() < 1) {
            return false;
        }
        if (!m_TroubleShoot) {
            if (m_Recipient == 0) {
                if (m_Address1.getText().trim().length() < 1) {
                    return false;
                }
                if (m_Postcode.getText().trim().length() < 1) {
                    return false;
                }
                if (m_City.getText().trim().length() < 1) {
                    return false;
                }
                if (m_Country.getText().trim().length() < 1) {
                    return false;
                }
            }
            if (m_Email.getText().trim().length() < 1) {
                return false;
            }
            if (m_Tele.getText().trim().length() < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the contact fields to local settings when mode is 0. A field is written only when its
     * text is non-empty and differs from the stored value, so clearing a field never erases a
     * saved value.
     */
    private void storeTemplate(int mode) {
        if (mode == 0) {
            String set = m_Title.getText();
            String savedSet = CLocalSettings.getStringVal(800);
            // Example: stored "Berlin" and typed "Berlin" writes nothing; typed "Bonn" writes
            // Bonn; typed "" writes nothing.
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(800, setting);
                }
            }
            set = m_FirstName.getText();
            savedSet = CLocalSettings.getStringVal(801);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(801, setting);
                }
            }
            set = m_LastName.getText();
            savedSet = CLocalSettings.getStringVal(802);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(802, setting);
                }
            }
            set = m_Address1.getText();
            savedSet = CLocalSettings.getStringVal(803);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(803, setting);
                }
            }
            set = m_Address2.getText();
            savedSet = CLocalSettings.getStringVal(804);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(804, setting);
                }
            }
            set = m_Postcode.getText();
            savedSet = CLocalSettings.getStringVal(805);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(805, setting);
                }
            }
            set = m_City.getText();
            savedSet = CLocalSettings.getStringVal(806);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(806, setting);
                }
            }
            set = m_Country.getText();
            savedSet = CLocalSettings.getStringVal(807);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(807, setting);
                }
            }
            set = m_State.getText();
            savedSet = CLocalSettings.getStringVal(808);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(808, setting);
                }
            }
        }
        // Email, telephone and best time to call are saved under the same rule as the fields
        // above.
        if (mode == 0) {
            String set = m_Email.getText();
            String savedSet = CLocalSettings.getStringVal(809);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(809, setting);
                }
            }
            set = m_Tele.getText();
            savedSet = CLocalSettings.getStringVal(810);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(810, setting);
                }
            }
            set = m_BestTimeToCall.getText();
            savedSet = CLocalSettings.getStringVal(811);
            if (set != null && set.length() > 0) {
                if ((savedSet == null || !set.equals(savedSet))) {
                    LocalSetting setting = new LocalSetting();
                    setting.setStringValue(set);
                    updateSetting(811, setting);
                }
            }
        }
    }

    @Override
    protected int getHelpCode() {
        return 522;
    }

    /**
     * Saves the contact template, shows the modal delivery dialog, and unless it returns 2, starts
     * a background thread that writes the order form and implant info and calls send. The order
     * dialog is then disposed.
     */
    @Override
    public void onOK() {
        // The template is stored before the confirmation step, so contact details are saved even
        // if the user backs out in the next dialog.
        storeTemplate(0);

        // Before placing ordering (which may take a long while, e.g. because of size of files),
        // ensure that the user really stil wants to place the order.
        class OptionDialog extends RxDialog {

            private static final long serialVersionUID = 1L;
            /**
             * options holds the two delivery labels, and buttons holds the matching radios. A
             * radio's index is what getSelectedOption returns and what send receives.
             */
            String[] options = null;
            JRadioButton[] buttons;
            JLabel vols_info;

            public OptionDialog() {
                super(GuideOrder.this,
                        (m_Recipient == 0
                        ? ResImg3D.L_GUIDE_ORDER_SEND_OPTIONS : ResImg3D.L_GUIDE_ORDER_SEND_OPTIONS_3DDX),
                        true, true);
                // Index 0 sends online and index 1 writes to a file. The loop below preselects
                // index 0.
                options = new String[2];
                options[0] = ResImg3D.L_SEND_ONLINE;
                options[1] = ResImg3D.L_GUIDE_ORDER_SEND_TO_FILE;
                buttons = new JRadioButton[options.length];

                JPanel cont = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                // ===== Add an option to add another volume scan to the delivery
                JButton add_vol = new JButton(ResImg3D.L_GUIDE_ORDER_SEND_ADD_SCAN);
                // Opens a second modal dialog listing the module's volumes, so the user can add
                // another scan to the order. Each accepted pick is appended to picked_volumes.
                add_vol.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // A new VolumePreview fills volumePanel with the volume list. The fixed
                        // 900x600 preferred size sets the size of the picker dialog.
                        JPanel volumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                        VolumePreview m_VolumePreview = new VolumePreview(m_Module);
                        m_VolumePreview.addVolumeList(volumePanel);
                        m_VolumePreview.setVolumeImagesToVolumesTab(null);
                        volumePanel.setOpaque(false);
                        volumePanel.setPreferredSize(new Dimension(900, 600));

                        class ARxDialog extends RxDialog implements VolumePreview.IPickInterface {

                            private static final long serialVersionUID = 1L;

                            /**
                             * The picker dialog shows volumePanel with standard OK and Cancel
                             * buttons.
                             */
                            public ARxDialog() {
                                super(GuideOrder.this, ResImg3D.L_GUIDE_ORDER_SEND_SELECT_VOLUME, true, true);
                                add(volumePanel);
                                addOkCancelPanel();
                            }

                            @Override
                            public int getHelpCode() {
                                return 0;
                            }

                            @Override
                            public void onOK() {
                                // check pick list
                                int tr = m_VolumePreview.m_VolumeTable.getSelectedRow();
                                // A negative selected row means nothing is selected; the picker
                                // stays open after the error.
                                if (tr < 0) {
                                    JOptionPane.showMessageDialog(this,
                                            ResImg3D.MSG_GUIDE_ORDER_SEND_NO_VOLUME,
                                            ResImg3D.L_GUIDE_ORDER_SEND_NO_VOLUME,
                                            JOptionPane.ERROR_MESSAGE);
                                    return;
                                }

                                // The table row is mapped to a model index through m_Indices,
                                // since the view row may differ from the list position in
                                // m_CTImages.
                                int row = m_VolumePreview.m_VolumeTableModel.m_Indices[tr];
                                ImageInfo picked = m_Module.m_CTImages.get(row);
                                // Only two image type and subtype pairs are accepted; any other
                                // volume is rejected with the wrong-type message and the picker
                                // stays open.
                                if ((picked.getImageType() == 5
                                        && picked.getImageSubType() == 1)
                                        || (picked.getImageType() == 8
                                        && picked.getImageSubType() == 111)) {
                                    // Created lazily. The list lives on GuideOrder, so picks from
                                    // repeated uses of the add button accumulate.
                                    if (picked_volumes == null) {
                                        picked_volumes = new LinkedList<ImageInfo>();
                                    }
                                    // Duplicates are detected by image ID; picking the same volume
                                    // twice shows an error and keeps the picker open.
                                    for (ImageInfo ii : picked_volumes) {
                                        if (ii.getImageID() == picked.getImageID()) {
                                            JOptionPane.showMessageDialog(this,
                                                    ResImg3D.MSG_GUIDE_ORDER_SEND_CHOOSE_ANOTHER,
                                                    ResImg3D.L_GUIDE_ORDER_SEND_CURRENT_SELECTED,
                                                    JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                    }
                                    // The count shown is extra picks plus one for the volume
                                    // already in the order. For example, one added volume shows 2.
                                    picked_volumes.add(picked);
                                    int nImplants = AbstractGuideOrder.getNumberOfImplants(m_Module);
                                    int nSurfaceOverlays = AbstractGuideOrder.getNumberOfFittedModels(m_Module);
                                    // load the order info
                                    String infoText = String.format(ResImg3D.MSG_GUIDE_ORDER_SEND_INFO,
                                            picked_volumes.size() + 1, nImplants, nSurfaceOverlays);
                                    vols_info.setText(infoText);
                                    // onCancel is used to close the picker after a successful
                                    // pick; the pick has already been recorded.
                                    onCancel();
                                } else {
                                    JOptionPane.showMessageDialog(this,
                                            ResImg3D.MSG_GUIDE_ORDER_SEND_CHOOSE_ANOTHER,
                                            ResImg3D.L_GUIDE_ORDER_SEND_WRONG_TYPE,
                                            JOptionPane.ERROR_MESSAGE);
                                    picked = null;
                                }
                            }

                            /**
                             * Callback from VolumePreview in pick mode. The row argument is
                             * ignored, and onOK reads the table's current selection instead.
                             */
                            @Override
                            public void picked(int row) {
                                onOK();
                            }
                        };

                        // Registers the picker as VolumePreview's pick listener, so picks in the
                        // list route to picked and then to onOK.
                        final ARxDialog choose_volume = new ARxDialog();
                        m_VolumePreview.setPickMode(true, choose_volume);
                        // Requires volumePanel's first child to be a JScrollPane; otherwise the
                        // cast throws ClassCastException. The scroller and its viewport are made
                        // transparent.
                        JScrollPane scroller = (JScrollPane) volumePanel.getComponent(0);
                        scroller.setOpaque(false);
                        scroller.getViewport().setOpaque(false);
                        choose_volume.pack();
                        choose_volume.setLocationRelativeTo(m_Module.m_App.getMainFrame());
                        choose_volume.setVisible(true);
                    }
                });
                cont.add(Box.createVerticalStrut(8));
                cont.add(add_vol);
                cont.add(Box.createVerticalStrut(8));
                ButtonGroup bo = new ButtonGroup();
                // All radios share one ButtonGroup, so exactly one is selected from the start.
                for (int i = 0; i < options.length; i++) {
                    buttons[i] = new JRadioButton(options[i]);
                    cont.add(buttons[i]);
                    bo.add(buttons[i]);
                    if (i == 0) {
                        buttons[i].setSelected(true);
                    }
                }

                add(cont);
                add(Box.createVerticalStrut(8));
                // The initial summary counts 1 volume, the current one, plus the module's planned
                // implants and fitted models. The add-scan picker later rewrites this label.
                int nImplants = AbstractGuideOrder.getNumberOfImplants(m_Module);
                int nSurfaceOverlays = AbstractGuideOrder.getNumberOfFittedModels(m_Module);
                // load the order info
                String infoText = String.format(ResImg3D.MSG_GUIDE_ORDER_SEND_INFO,
                        1, nImplants, nSurfaceOverlays);
                vols_info = new JLabel(infoText);
                add(vols_info);
                add(Box.createVerticalStrut(16));
                add(new JLabel(ResImg3D.MSG_GUIDE_ORDER_INFO1));
                // The second information line is added only for recipient 0.
                if (m_Recipient == 0) {
                    add(Box.createVerticalStrut(16));
                    add(new JLabel(ResImg3D.MSG_GUIDE_ORDER_INFO2));
                }
                setHelpText((m_Recipient == 0
                        ? ResImg3D.TIP_GUIDE_ORDER_INFO : ResImg3D.TIP_GUIDE_ORDER_INFO_3DDX)
                        + ResImg3D.TIP_GUIDE_ORDER_INFO_ADDITIONAL);

                addOkCancelPanel();
                // OK and Cancel are relabelled as accept and back, then sized alike.
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
                LayoutTools.makeSameSize(new JComponent[]{m_ButtonOK, m_ButtonCancel}, (short) 1);

                ImageIcon ticon;
                if (m_Recipient == 0) {
                    ticon = ResImg3D.loadIcon("i_materialise_order.png");
                } else {
                    ticon = ResApp.loadIcon("i_quick_launch_3ddiagnostix.png");
                }
                m_TitleLabel.setIcon(ticon);

                pack();
            }

            /**
             * Accept only closes the dialog; the caller reads the chosen option afterwards.
             */
            @Override
            public void onOK() {
                dispose();
            }

            @Override
            protected int getHelpCode() {
                return 0;
            }

            /**
             * Returns the index of the selected radio, or -1 if none is selected. Because index 0
             * is preselected in a single group, a value from 0 to 1 is expected.
             */
            public int getSelectedOption() {
                for (int i = 0; i < options.length; i++) {
                    if (buttons[i].isSelected()) {
                        return i;
                    }
                }
                return -1;
            }
        }
        // getReturnValue is read right after setVisible, so the code relies on this dialog
        // blocking until it closes.
        final OptionDialog op = new OptionDialog();
        op.setVisible(true);
        if (op.getReturnValue() == 2) {
            // Order placing was canceled, so nothing more to do here.
            return;
        }
        // cleanup runs on the calling thread before the send thread starts.
        cleanup();

        // Writes the order form and the implant info, then sends the order in the background.
        Thread sendthread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The form goes to PATH_TEMP/FOLDER_GUIDE/OrderForm.txt. ofilepath keeps the
                    // bare folder path with its trailing separator and is handed to
                    // writeImplantInfo.
                    String filepath = PATH_TEMP + File.separator + FOLDER_GUIDE + File.separator;
                    String ofilepath = new String(filepath);
                    filepath += "OrderForm.txt";
                    // create the order form
                    File ofFile = new File(filepath);
                    writeOrderForm(ofFile);
                    writeImplantInfo(ofilepath);
                    // send the order form and files
                    int option = op.getSelectedOption();
                    send(ofFile, option, picked_volumes);
                } catch (Throwable t) {
                    RxLogWriter.LOG.error(t);
                }
            }
        });
        // The thread starts before dispose, so the order window closes immediately while writing
        // and sending go on in the background.
        sendthread.start();
        dispose();
    }

    /**
     * Writes one setting for this workstation's device ID. A failure shows an error dialog and is
     * not rethrown, so onOK goes on to the delivery step.
     */
    private void updateSetting(int key, LocalSetting newSetting) {
        try {
            DbTools.updateSetting(m_Module.m_BaseProxy, key, m_Module.m_ClientWorkstation.getDeviceID(), newSetting);
        } catch (Throwable e) {
           JOptionPane.showMessageDialog(m_Module, e.getMessage(), ResImg3D.MSG_ERROR_SAVING_TEMPLATE, JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Cache for getTransferFileName; null until the first call.
     */
    String m_TransferFileName = null;

    /**
     * Builds the transfer file name once and caches it, so later edits to the doctor name do not
     * change it. A null patient gives an empty prefix, and the name then starts with "_Dr_".
     */
    @Override
    protected String getTransferFileName() {
        if (m_TransferFileName == null) {
            String pat_name = "";
            if (m_Module.m_CPatient != null) {
                pat_name = m_Module.m_CPatient.getLastName();
            }
            // Example: patient "Smith" and doctor "Lee", "Ann" give
            // Smith_Dr_Lee_Ann_<date>_<time>.zip.
            String sTmp = pat_name + "_Dr_" + m_LastName.getText() + "_" + m_FirstName.getText()
                    + "_" + RxTimeTools.getDateInt() + "_" + RxTimeTools.getTimeInt()  + ".zip";
            StringBuffer strBuf = new StringBuffer(sTmp.length());
            for (int i = 0; i < sTmp.length(); i++) {
                char c = sTmp.charAt(i);
                // Every character other than a letter, digit or dot becomes '_'. For example,
                // "O'Neil Jr" becomes "O_Neil_Jr"; dots are kept so ".zip" survives.
                if (!Character.isAlphabetic(c) && !Character.isDigit(c) && c != '.') {
                    strBuf.append('_');
                } else {
                    strBuf.append(c);
                }
            }
            m_TransferFileName = strBuf.toString();
        }
        return m_TransferFileName;
    }

    static {
        // These are the surgical kits that can be selected for outgoing guide orders.
        m_hmSurgicalKits.put(ResImg3D.L_3DDX_GUIDE_SELECT_KIT, "");
        // The prompt entry comes first and maps to an empty value, so leaving the prompt selected
        // writes an empty TGO_SURGICAL_KIT. Entries keyed by localised labels still map to fixed
        // English text.
        m_hmSurgicalKits.put("3DDX Guided Kit (4.2 mm)", "3DDX Guided Kit (4.2 mm)");
        m_hmSurgicalKits.put("3DDX Pilot Kit (2.0 mm)", "3DDX Pilot Kit (2.0 mm)");
        m_hmSurgicalKits.put(ResImg3D.L_3DDX_GUIDE_SPECIFY_DRILL, "Specify your pilot drill size (Please specify)");
        m_hmSurgicalKits.put("Nobel Guide", "Nobel Guide");
        m_hmSurgicalKits.put("Biohorizons GS Kit", "Biohorizons GS Kit");
        m_hmSurgicalKits.put("Keystone GS Kit", "Keystone GS Kit");
        m_hmSurgicalKits.put("Implant Direct GS Kit", "Implant Direct GS Kit");
        m_hmSurgicalKits.put("3i Navigator Tapered", "3i Navigator Tapered");
        m_hmSurgicalKits.put("3i Navigator Parallel", "3i Navigator Parallel");
        m_hmSurgicalKits.put("Astra Facilitate", "Astra Facilitate");
        m_hmSurgicalKits.put("Straumann GS kit", "Straumann GS kit");
        m_hmSurgicalKits.put("Camlog GS Kit", "Camlog GS Kit");
        m_hmSurgicalKits.put("Dentsply Expertise", "Dentsply Expertise");
        m_hmSurgicalKits.put("Zimmer GS Kit", "Zimmer GS Kit");
        m_hmSurgicalKits.put("Bicon GS Kit", "Bicon GS Kit");
        m_hmSurgicalKits.put("MIS GS Kit", "MIS GS Kit");
        m_hmSurgicalKits.put("Neoss GS Kit", "Neoss GS Kit");
        m_hmSurgicalKits.put("Hiossen GS Kit", "Hiossen GS Kit");
        m_hmSurgicalKits.put("Dentis GS Kit", "Dentis GS Kit");
        m_hmSurgicalKits.put(ResImg3D.L_3DDX_GUIDE_OTHER_PLEASE_SPECIFY, "Other (Please specify)");

        /*
         * The map m_hmMaterial contains the available materials. The strings on the left are
         * suitable labels for showing in the combo box for the user, and these are also the keys
         * to the map. The strings on the right are to be saved in the text file.
         */
        m_hmMaterial = new LinkedHashMap<String, String>();
        // Example: leaving the select prompt writes an empty CRO_ABUTMENT_MATERIAL; choosing the
        // titanium label writes Titanium.
        m_hmMaterial.put(ResImg3D.L_SELECT_MATERIAL, "");
        m_hmMaterial.put(ResImg3D.L_MATERIAL_TITANIUM, "Titanium");
        m_hmMaterial.put(ResImg3D.L_MATERIAL_ZIRCONIA, "Zirconia");
        m_hmMaterial.put(ResImg3D.L_MATERIAL_GOLD_ANODIZED_TITANIUM, "Gold Anodized Titanium");

        /*
         * The map m_hmShadeGuide contains the available shade guides. The strings on the left
         * are suitable labels for showing in the combo box for the user, and these are also the
         * keys to the map. The strings on the right are to be saved in the text file.
         */
        m_hmShadeGuide = new LinkedHashMap<String, String>();
        // Leaving the prompt writes an empty CRO_SHADE_GUIDE; the localised "other" label writes
        // Other.
        m_hmShadeGuide.put(ResImg3D.L_SELECT_SHADE_QUIDE, "");
        m_hmShadeGuide.put("Vita Classic", "Vita Classic");
        m_hmShadeGuide.put("Vitapan 3D Master", "Vitapan 3D Master");
        m_hmShadeGuide.put(RxText.L_OTHER, "Other");
    }

    /**
     * Writes the order form as comment lines and key/value pairs with CRLF endings. Recipient 0
     * gets delivery address and guide options; the other recipient gets contacts, all three
     * service sections and patient and image data.
     */
    @Override
    void writeOrderForm(File outputFile) throws IllegalArgumentException, IOException {
        File parentDir = outputFile.getParentFile();
        // A path without a directory part, such as a bare "OrderForm.txt", has no parent and is
        // rejected before anything is created.
        if (parentDir == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + "::writeOrderForm: could not determine parent: " + outputFile.getName());
        }
        // Creates the folder chain if needed. FileWriter then truncates any existing file, so an
        // older form is overwritten.
        parentDir.mkdirs();
        outputFile.createNewFile();

        // try-with-resources closes the writer even when a write throws.
        try (FileWriter fw = new FileWriter(outputFile)) {
            // Write common information. The same format for both versions of orderform (materialise/3ddx)
            if (m_Recipient == 0) {
                fw.write("// Taltalor Romexis SurgiGuide Order Form\r\n");
            } else {
                fw.write("// Taltalor Romexis Services Order Form\r\n");
            }
            writeValuePair("ORDER_TIME", RxTimeTools.getDateTimeString(), fw);

            fw.write("// Delivery Info\r\n");
            if (m_Recipient == 0) {
                writeValuePair("TITLE", m_Title.getText(), fw);
                writeValuePair("FIRST_NAME", m_FirstName.getText(), fw);
                writeValuePair("LAST_NAME", m_LastName.getText(), fw);
                writeValuePair("ADDRESS1", m_Address1.getText(), fw);
                writeValuePair("ADDRESS2", m_Address2.getText(), fw);
                writeValuePair("POSTCODE", m_Postcode.getText(), fw);
                writeValuePair("CITY", m_City.getText(), fw);
                writeValuePair("COUNTRY", m_Country.getText(), fw);
                writeValuePair("STATE", m_State.getText(), fw);
                writeValuePair("EMAIL", m_Email.getText(), fw);
                writeValuePair("TELEPHONE", m_Tele.getText(), fw);
                writeValuePair("BEST_TIME_TO_CALL", m_BestTimeToCall.getText(), fw);
                // Guide options
                writeValuePair("MINIMALLY_INVASIVE", opt1_rad1.isSelected() ? "YES" : "NO", fw);
                // Falls through to PILOT when neither of the first two types is selected; the
                // agreement check requires a choice before ordering is possible.
                String type = opt3_rad1.isSelected() ? "SAFE" : (opt3_rad2.isSelected() ? "UNIVERSAL" : "PILOT");
                writeValuePair("GUIDE_TYPE", type, fw);
                // Maps the three plaster buttons to YES, LATER and NO in that order, with NO also
                // covering no selection.
                String plaster = opt2_rad1.isSelected() ? "YES" : (opt2_rad2.isSelected() ? "LATER" : "NO");
                writeValuePair("SENT_PLASTER_MODEL", plaster, fw);
            } else {
                // All three sections are written whether or not their switch is on; fields in a
                // switched-off section contribute their current or default values, and the switch
                // is written alongside.
                writeValuePair("TITLE", m_Title.getText(), fw);
                writeValuePair("FIRST_NAME", m_FirstName.getText(), fw);
                writeValuePair("LAST_NAME", m_LastName.getText(), fw);
                writeValuePair("EMAIL", m_Email.getText(), fw);
                writeValuePair("TELEPHONE", m_Tele.getText(), fw);
                writeValuePair("BEST_TIME_TO_CALL", m_BestTimeToCall.getText(), fw);
                // Radiology report
                writeValuePair("RADIOLOGY_REPORT_ORDER", rad_chk1.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_RULE_OUT_PATHOLOGY", rad_chk2.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_IMPLANT_PLANNED", rad_chk3.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_EVALUATE_EXISTING_IMPLANT", rad_chk4.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_SINUS_EVALUATION", rad_chk5.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_TMJ_EVALUATION", rad_chk6.isSelected() ? "YES" : "NO", fw);
                writeValuePair("RRO_INDICATIONS_FOR_SCAN", m_tfIndications.getText(), fw);
                writeValuePair("RRO_COMMENTS", m_tfComments.getText(), fw);
                writeValuePair("TGO_ONLINE_REVIEW", m_rbReviewYes.isSelected() ? "YES" : "NO", fw);

                // Guide order
                writeValuePair("TXPLAN_GUIDE_ORDER", gui_chk1.isSelected() ? "YES" : "NO", fw);
                // Index 0 and any index other than 1 or 2 give MANDIBLE.
                String arch = "MANDIBLE";
                if (gui_com1.getSelectedIndex() == 1) {
                    arch = "MAXILLA";
                }
                if (gui_com1.getSelectedIndex() == 2) {
                    arch = "BOTH";
                }
                writeValuePair("TGO_ARCH_OF_INTEREST", arch, fw);
                writeValuePair("TGO_IMPLANT_SITES", m_tfImplantSites.getText(), fw);
                // The date of surgery is written as DateComboBox's integer date value.
                writeValuePair("TGO_DATE_OF_SURGERY", Integer.toString(m_dcbDateOfSurgery.getDateInt()), fw);
                // The combo shows map keys, and the lookup converts the selected key into the text
                // written; the prompt entry yields an empty value.
                String sSurgicalKit = (m_hmSurgicalKits.get((String) m_cbSurgicalKit.getSelectedItem()));
                writeValuePair("TGO_SURGICAL_KIT", sSurgicalKit, fw);
                writeValuePair("TGO_IMPLANT_TYPES", m_tfImplantType.getText(), fw);
                writeValuePair("TGO_COMMENTS", m_tfGuideComments.getText(), fw);

                // CAD/CAM restorations
                writeValuePair("CADCAM_RESTORATIONS_ORDER", m_cbCADCAMRestorations.isSelected() ? "YES" : "NO", fw);
                writeValuePair("CRO_ABUTMENT_SITES", m_tfAbutmentSites.getText(), fw);
                String sMaterial = (m_hmMaterial.get((String) m_cbMaterial.getSelectedItem()));
                writeValuePair("CRO_ABUTMENT_MATERIAL", sMaterial, fw);
                writeValuePair("CRO_CROWN_SITES", m_tfCrownSites.getText(), fw);
                writeValuePair("CRO_CROWN_SHADE", m_tfShade.getText(), fw);
                String sShadeGuide = (m_hmShadeGuide.get((String) m_cbShadeGuide.getSelectedItem()));
                writeValuePair("CRO_SHADE_GUIDE", sShadeGuide, fw);
                // Empty when neither retention radio is selected, which is the case until the user
                // picks one.
                String sRetentionType = "";
                if (m_rbCement.isSelected()) {
                    sRetentionType = "cement";
                } else if (m_rbScrew.isSelected()) {
                    sRetentionType = "screw";
                }
                writeValuePair("CRO_RETENTION_TYPE", sRetentionType, fw);

                // Patient and image info
                writeValuePair("PATIENT_NAME", m_Module.m_App.getCurrentPatient().getName(0), fw);
                writeValuePair("PATIENT_DOB", Integer.toString(m_Module.m_App.getCurrentPatient().getBirthDateAsInt()), fw);
                writeValuePair("PATIENT_GENDER", m_Module.m_App.getCurrentPatient().getGender(), fw);
                writeValuePair("IMAGE_DATE", Integer.toString(m_Module.m_ImageController.getCImage().getImageInfo().getImageDate()), fw);
            }
        } catch (IOException e) {
            RxLogWriter.LOG.info(this.getClass().getSimpleName() + ":: writeOrderForm: Caught Exception!");
            throw e;
        }
    }
}
