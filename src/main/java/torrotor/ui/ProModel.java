/*
 * Collects delivery, billing and dealer details for an order or a troubleshooting request, then
 * packages the current image with an order form. The main dialog's OK button opens an option
 * dialog. A background thread then writes a key=value order form into a temporary folder and calls
 * send. send saves the image as a DCM file, zips it together with the form, and then saves the zip
 * to the user's default folder, burns it to disc, or runs the transfer loop. The form fields are
 * static, so every instance shares the same components and their text. storeTemplate copies field
 * text into per-workstation local settings, and setSaved reads it back when a dialog is built.
 * m_TroubleShoot relaxes the mandatory-field rules and marks the output.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.service.DcmImage;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * Modal dialog whose OK button stays disabled until the mode, the agreement box and the mandatory
 * fields allow it. The billing and dealer sub-dialogs and the option dialog are local classes that
 * read and write the same static fields.
 */
public class ProModel extends RxDialog {

    /**
     * Module used for the app frame, patient, proxy, workstation, feature licensing and overlay
     * burning.
     */
    Img3DModule m_Module;
    /**
     * Supplies the voxel cube level and window that send copies into the decoded image.
     */
    ImageController m_ImageController;
    String m_FileName;
    JCheckBox m_Agreement;
    JCheckBox m_Nerves;
    static boolean m_StoreTemplate = false;
    /**
     * Set by the order/troubleshoot radio buttons. When true, only the two name fields are
     * required, OK is enabled at once, the order form gets a troubleshooting header, nerve burning
     * is skipped, and the upload name gets a TROUBLE_ prefix.
     */
    boolean m_TroubleShoot = false;

    /**
     * Because these fields are static, text typed in one dialog is still there the next time one
     * opens, unless setSaved finds a stored value. Adding a component to a new container detaches
     * it from its old one, so only the latest dialog shows them.
     */
    static RxTextField m_Title = new RxTextField(9);
    static RxTextField m_Company = new RxTextField(30);
    static RxTextField m_FirstName = new RxTextField(9);
    static RxTextField m_LastName = new RxTextField(13);
    static RxTextField m_Address1 = new RxTextField(30);
    static RxTextField m_Address2 = new RxTextField(30);
    static RxTextField m_Postcode = new RxTextField(13);
    static RxTextField m_City = new RxTextField(13);
    static RxTextField m_State = new RxTextField(30);
    static RxTextField m_Country = new RxTextField(30);
    static RxTextField m_Email = new RxTextField(30);
    static RxTextField m_Tele = new RxTextField(13);
    static RxTextField m_Fax = new RxTextField(13);
    /**
     * Prefilled from the current patient's display ID in the constructor.
     */
    static RxTextField m_ProModelID = new RxTextField(30);
    static RxTextField m_Reference = new RxTextField(30);
    static RxTextField m_Notes1 = new RxTextField(30);
    static RxTextField m_Notes2 = new RxTextField(30);

    /**
     * Only this combo box is laid out, not m_Country. Its listener copies the chosen item's text
     * into m_Country, and that text is what gets checked, stored and written to the order form.
     */
    static JComboBox m_CountryCB;

    /**
     * Its text is written as COMMENTS in the order form. storeTemplate never stores it.
     */
    static JTextArea m_NotesArea;
    static JButton m_PricingInfo;
    static RxTextField m_BillingAddress1 = new RxTextField(30);
    static RxTextField m_BillingAddress2 = new RxTextField(30);
    static RxTextField m_BillingPostcode = new RxTextField(13);
    static RxTextField m_BillingCity = new RxTextField(13);
    static RxTextField m_BillingState = new RxTextField(30);
    static RxTextField m_BillingCountry = new RxTextField(30);
    static RxTextField m_BillingReference = new RxTextField(30);
    static RxTextField m_DealerCompany = new RxTextField(30);
    static RxTextField m_DealerAddress1 = new RxTextField(30);
    static RxTextField m_DealerAddress2 = new RxTextField(30);
    static RxTextField m_DealerPostcode = new RxTextField(13);
    static RxTextField m_DealerCity = new RxTextField(13);
    static RxTextField m_DealerState = new RxTextField(30);
    static RxTextField m_DealerCountry = new RxTextField(30);
    static RxTextField m_DealerReference = new RxTextField(30);
    static RxTextField m_DealerContactPerson = new RxTextField(30);
    /**
     * Persisted as setting 106, where 1 means same address and 0 means a different one. Only the
     * different-address choice enables the billing button.
     */
    static JRadioButton m_SameAddress;
    static JRadioButton m_DifferentAddress;
    /**
     * Preselected from setting 107: 0 selects UPS and 1 selects dealer invoice. The order form
     * writes UPS COD only when UPS is selected, and Dealer Invoice otherwise.
     */
    static JRadioButton m_PaymentUPS;
    static JRadioButton m_PaymentDEA;

    /**
     * Opens a modal editor for the shared billing fields. When it is not closed with return value
     * 2, storeTemplate(1) persists them. Text typed before a return of 2 stays in the static
     * fields and still reaches the order form.
     */
    private void addBillingInfo(final Component source) {

        class BillingInfo extends RxDialog {
            public BillingInfo() {
                super(ProModel.this, "              " + ResImg3D.L_BILLING_ADDRESS, true, true);

                // The country list is preselected by matching the environment country setting
                // against the country codes. The item's display text then seeds m_BillingCountry,
                // before any saved value replaces it.
                JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
                String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
                UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);

                Object sel = m_BCountryCB.getSelectedItem();
                if (sel != null) {
                    m_BillingCountry.setText(sel.toString());
                }

                boolean createState = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1;
                String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL, "");
                if ((stateLabel == null) || (stateLabel.trim().length() < 1)) {
                    stateLabel = ResImg3D.L_STATE;
                }

                // Each label pairs by index with an entry of comps. The blank label gives the
                // second address line an untitled row.
                String labels[] = {
                    ResImg3D.L_ADDRESS,
                    "        ",
                    ResImg3D.L_POSTCODE, stateLabel,
                    ResImg3D.L_COUNTRY,
                    ResImg3D.L_REFERENCE
                };

                // Left all false. It is passed as-is to createInputPanel.
                boolean ydown[] = new boolean[labels.length];
                boolean bolded[] = new boolean[labels.length];

                // Bold rows match the fields that checkMandatoryFields requires. The city inside
                // the postcode row gets its own bold label.
                bolded[0] = true;
                bolded[1] = false;
                bolded[2] = true;
                bolded[3] = false;
                bolded[4] = true;
                bolded[5] = true;

                // Puts postcode, a bold city label and the city field in one row, so a single
                // label slot covers both fields.
                JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
                JLabel city = new JLabel(ResImg3D.L_CITY);
                city.setFont(city.getFont().deriveFont(Font.BOLD));
                postcodepanel.add(m_BillingPostcode);
                postcodepanel.add(Box.createHorizontalStrut(2));
                postcodepanel.add(city);
                postcodepanel.add(Box.createHorizontalStrut(2));
                postcodepanel.add(m_BillingCity);

                //order must be same as in labels, JPanel should be used in place at needed field
                JComponent comps[] = {
                    m_BillingAddress1,
                    m_BillingAddress2,
                    postcodepanel,
                    m_BillingState,
                    m_BCountryCB,
                    m_BillingReference,};

                // Only the top-level text fields are seen here. Fields nested in postcodepanel,
                // and m_BillingCountry (which is not laid out), get their 100-character cap in the
                // explicit calls below.
                for (JComponent comp : comps) {
                    if (comp instanceof RxTextField) {
                        RxTextField tf = (RxTextField) comp;
                        tf.setMaxLength(100);
                    }
                }

                m_BillingCountry.setMaxLength(100);
                m_BillingPostcode.setMaxLength(100);
                m_BillingCity.setMaxLength(100);
                // Keys 120 to 126 are the same ones storeTemplate writes in mode 1 (126 only in
                // mode 0). A missing setting leaves whatever text the static field already holds.
                setSaved(m_BillingAddress1, 120);
                setSaved(m_BillingAddress2, 121);
                setSaved(m_BillingPostcode, 122);
                setSaved(m_BillingCity, 123);
                setSaved(m_BillingState, 124);
                setSaved(m_BillingCountry, 125);
                setSaved(m_BillingReference, 126);

                // Keeps the hidden m_BillingCountry in step with what the user picks.
                m_BCountryCB.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        Object o = m_BCountryCB.getSelectedItem();
                        if (o != null) {
                            m_BillingCountry.setText(o.toString());
                        }
                    }
                });

                // Reselects the combo item whose text equals the saved country, ignoring case.
                // With no match, the combo keeps the environment-based selection while the field
                // keeps the saved text.
                for (int i = 0; i < m_BCountryCB.getItemCount(); i++) {
                    Object o = m_BCountryCB.getItemAt(i);
                    if (o != null) {
                        if (m_BillingCountry.getText().toLowerCase().equals(o.toString().toLowerCase())) {
                            m_BCountryCB.setSelectedIndex(i);
                            break;
                        }
                    }
                }

                JPanel input = PanelFactory.createInputPanel(labels, comps, ydown, false, bolded);

                add(input);

                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                // Starts disabled. The listeners and the initial check below decide whether it can
                // be enabled.
                m_ButtonOK.setEnabled(false);
                m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
                pack();
                setLocationRelativeTo(source);

                DocumentListener dl = new DocumentListener() {

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }
                };

                m_BillingAddress1.getDocument().addDocumentListener(dl);
                m_BillingPostcode.getDocument().addDocumentListener(dl);
                m_BillingCity.getDocument().addDocumentListener(dl);
                m_BillingCountry.getDocument().addDocumentListener(dl);
                m_BillingReference.getDocument().addDocumentListener(dl);

                // Runs once so that saved values which already fill every required field enable OK
                // without any typing.
                checkMandatoryFields();

            }

            @Override
            public void onOK() {
                dispose();
            }

            @Override
            protected int getHelpCode() {
                return 522;
            }

            /**
             * Every required field must hold non-blank text after trimming. For example, a
             * postcode of three spaces trims to length 0 and keeps OK disabled.
             */
            private void checkMandatoryFields() {
                boolean enable = true;
                if (m_BillingAddress1.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_BillingPostcode.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_BillingCity.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_BillingCountry.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_BillingReference.getText().trim().length() < 1) {
                    enable = false;
                }

                m_ButtonOK.setEnabled(enable);
            }
        }

        BillingInfo bi = new BillingInfo();
        bi.setVisible(true);
        // A return value of 2 ends here without persisting anything.
        if (bi.getReturnValue() == 2) {
            return;
        }
        storeTemplate(1);

    }

    /**
     * Same flow as addBillingInfo for the dealer fields, with keys 130 to 138. A result other than
     * 2 triggers storeTemplate(2).
     */
    private void addDealerInfo(final Component source) {

        class DealerInfo extends RxDialog {
            public DealerInfo() {
                super(ProModel.this, "              " + ResImg3D.L_DEALER_INFO, true, true);

                JComboBox m_BCountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
                String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
                UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);

                Object sel = m_BCountryCB.getSelectedItem();
                if (sel != null) {
                    m_DealerCountry.setText(sel.toString());
                }

                boolean createState = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1;
                String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL, "");
                if ((stateLabel == null) || (stateLabel.trim().length() < 1)) {
                    stateLabel = ResImg3D.L_STATE;
                }

                // Unlike billing, the dealer form adds company and contact person rows at the top.
                // That shifts every later index by two relative to the billing arrays.
                String labels[] = {
                    ResImg3D.L_COMPANY,
                    ResImg3D.L_DEALER_CONTACT_PERSON,
                    ResImg3D.L_ADDRESS,
                    "        ",
                    ResImg3D.L_POSTCODE, stateLabel,
                    ResImg3D.L_COUNTRY,
                    ResImg3D.L_REFERENCE
                };

                boolean ydown[] = new boolean[labels.length];
                boolean bolded[] = new boolean[labels.length];

                // Contact person (index 1) and state (index 5) are not bold, and they are also the
                // text fields that checkMandatoryFields does not require.
                bolded[0] = true;
                bolded[1] = false;
                bolded[2] = true;
                bolded[3] = false;
                bolded[4] = true;
                bolded[5] = false;

                bolded[6] = true;
                bolded[7] = true;

                JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
                JLabel city = new JLabel(ResImg3D.L_CITY);
                city.setFont(city.getFont().deriveFont(Font.BOLD));
                postcodepanel.add(m_DealerPostcode);
                postcodepanel.add(Box.createHorizontalStrut(2));
                postcodepanel.add(city);
                postcodepanel.add(Box.createHorizontalStrut(2));
                postcodepanel.add(m_DealerCity);

                //order must be same as in labels, JPanel should be used in place at needed field
                JComponent comps[] = {
                    m_DealerCompany,
                    m_DealerContactPerson,
                    m_DealerAddress1,
                    m_DealerAddress2,
                    postcodepanel,
                    m_DealerState,
                    m_BCountryCB,
                    m_DealerReference,};

                // As in billing, only directly listed text fields are capped here. Country,
                // postcode and city are capped separately below.
                for (JComponent comp : comps) {
                    if (comp instanceof RxTextField) {
                        RxTextField tf = (RxTextField) comp;
                        tf.setMaxLength(100);
                    }
                }
                m_DealerCountry.setMaxLength(100);
                m_DealerPostcode.setMaxLength(100);
                m_DealerCity.setMaxLength(100);
                // Contact person uses key 138, out of sequence with the other dealer keys 130 to
                // 137. storeTemplate uses the same mapping.
                setSaved(m_DealerCompany, 130);
                setSaved(m_DealerContactPerson, 138);
                setSaved(m_DealerAddress1, 131);
                setSaved(m_DealerAddress2, 132);
                setSaved(m_DealerPostcode, 133);
                setSaved(m_DealerCity, 134);
                setSaved(m_DealerState, 135);
                setSaved(m_DealerCountry, 136);
                setSaved(m_DealerReference, 137);

                m_BCountryCB.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        Object o = m_BCountryCB.getSelectedItem();
                        if (o != null) {
                            m_DealerCountry.setText(o.toString());
                        }
                    }
                });

                // Case-insensitive reselect of the saved dealer country in the combo box.
                for (int i = 0; i < m_BCountryCB.getItemCount(); i++) {
                    Object o = m_BCountryCB.getItemAt(i);
                    if (o != null) {
                        if (m_DealerCountry.getText().toLowerCase().equals(o.toString().toLowerCase())) {
                            m_BCountryCB.setSelectedIndex(i);
                            break;
                        }
                    }
                }

                JPanel input = PanelFactory.createInputPanel(labels, comps, ydown, false, bolded);

                add(input);

                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                m_ButtonOK.setEnabled(false);
                m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
                pack();
                setLocationRelativeTo(source);

                DocumentListener dl = new DocumentListener() {

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        checkMandatoryFields();
                    }
                };

                // Listeners cover the six required fields. The contact person is optional, so
                // edits to it do not re-run the check.
                m_DealerCompany.getDocument().addDocumentListener(dl);
                m_DealerAddress1.getDocument().addDocumentListener(dl);
                m_DealerPostcode.getDocument().addDocumentListener(dl);
                m_DealerCity.getDocument().addDocumentListener(dl);
                m_DealerCountry.getDocument().addDocumentListener(dl);
                m_DealerReference.getDocument().addDocumentListener(dl);

                checkMandatoryFields();

            }

            @Override
            public void onOK() {
                dispose();
            }

            private void checkMandatoryFields() {
                boolean enable = true;
                if (m_DealerCompany.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_DealerAddress1.getText().trim().length() < 1) {
                    enable = false;
                }
                if (m_DealerPostcode.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_DealerCity.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_DealerCountry.getText().trim().length() < 1) {
                    enable = false;
                }

                if (m_DealerReference.getText().trim().length() < 1) {
                    enable = false;
                }

                m_ButtonOK.setEnabled(enable);
            }

            @Override
            protected int getHelpCode() {
                return 522;
            }
        }

        DealerInfo bi = new DealerInfo();
        bi.setVisible(true);
        if (bi.getReturnValue() == 2) {
            return;
        }
        storeTemplate(2);

    }

    /**
     * Reads the stored string for a local-setting key. A null result leaves the field's current
     * text untouched, which for these static fields may be text left from an earlier dialog.
     */
    private void setSaved(RxTextField field, int setting) {
        String savedSet = CLocalSettings.getStringVal(setting);
        if (savedSet != null) {
            field.setText(savedSet);
        }
    }

    /**
     * Loads the terms-and-conditions HTML resource located next to ResImg3D, reading it in chunks
     * of 4096 chars with the default charset. When the resource is missing or an IOException
     * occurs, a fixed error text is returned instead.
     */
    String getTerms() {
        char[] buf = null;
        try {
            InputStream in = ResImg3D.class.getResourceAsStream("taltalor_promodel_standard_terms_and_conditions_clean_2008.htm");
            if (in != null) {
                // available() is used only for the debug log. The reading loop below does not rely
                // on it.
                int len = in.available();
                RxLogWriter.LOG.debug("resource:" + len);
                InputStreamReader is = new InputStreamReader(in);
                StringBuilder sb = new StringBuilder();
                char[] chunk = new char[4096];
                int n;
                while ((n = is.read(chunk, 0, chunk.length)) != -1) {
                    sb.append(chunk, 0, n);
                }
                is.close();
                buf = sb.toString().toCharArray();
                RxLogWriter.LOG.debug("resource:" + buf[0] + ":" + buf[1]);
            }
        } catch (IOException ex) {
            RxLogWriter.LOG.error(ex);
        }
        if (buf != null) {
            String s = new String(buf);
            RxLogWriter.LOG.debug("resource:" + s.length() + ":" + s.substring(0, 20));
            return s;
        }
        return "error reading terms";
    }

    /**
     * Builds the form in display order: mode radio buttons, input grid, address and payment
     * choices, the optional nerves box, the agreement row, and the button panel. The OK button is
     * disabled at the end.
     */
    public ProModel(Img3DModule module, ImageController imageController) {
        super(module.getAppFrame(), "              " + ResImg3D.L_ORDER_FORM, true, true);

        m_Module = module;
        m_ImageController = imageController;

////////////////// Choice of Order or Troubleshooting request
        JRadioButton trouble1 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_ORDER);
        final JRadioButton trouble2 = new JRadioButton(ResImg3D.L_PROMODEL_OPTION_TROUBLESHOOT);
        trouble1.setSelected(true);

        ButtonGroup bg = new ButtonGroup();

        bg.add(trouble1);
        bg.add(trouble2);

        // Troubleshooting enables OK outright. Order mode needs both the agreement box ticked and
        // checkMandatoryFields passing. For example, switching back to order mode with the box
        // unticked disables OK even if every field is filled.
        AbstractAction troubleshootact = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (trouble2.isSelected()) {
                    m_TroubleShoot = true;
                    m_ButtonOK.setEnabled(true);
                } else {
                    m_TroubleShoot = false;
                    boolean mand = checkMandatoryFields();
                    if (m_Agreement.isSelected()) {
                        if (mand) {
                            m_ButtonOK.setEnabled(true);
                        } else {
                            m_ButtonOK.setEnabled(false);
                        }
                    } else {
                        m_ButtonOK.setEnabled(false);
                    }
                }
            }
        };

        trouble1.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_ORDER);
        trouble2.setToolTipText(ResImg3D.TIP_PROMODEL_OPTION_TROUBLESHOOT);
        trouble1.addActionListener(troubleshootact);
        trouble2.addActionListener(troubleshootact);

        add(trouble1);
        add(trouble2);

        add(Box.createVerticalStrut(2));
////////////////// End of choice

        m_CountryCB = PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        // Same country preselection as the sub-dialogs: environment country code first, then the
        // saved text reselects the matching item further down.
        String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY, "");
        UITools.setComboBoxSelection(m_CountryCB, ResCountry.COUNTRY_CODES, strCountry);

        Object sel = m_CountryCB.getSelectedItem();
        if (sel != null) {
            m_Country.setText(sel.toString());
        }

        boolean createState = RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1;
        String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL, "");
        if ((stateLabel == null) || (stateLabel.trim().length() < 1)) {
            stateLabel = ResImg3D.L_STATE;
        }

        // 14 labels pair by index with the 14 entries of comps below.
        String labels[] = {
            ResourceLabels.L_Title,
            ResImg3D.L_FIRSTNAME,
            ResImg3D.L_COMPANY,
            ResImg3D.L_ADDRESS,
            "        ",
            ResImg3D.L_POSTCODE, stateLabel,
            ResImg3D.L_COUNTRY,
            ResImg3D.L_EMAIL, ResImg3D.L_TELE,
            ResImg3D.L_PROMODEL_ID, ResImg3D.L_NOTES, ResImg3D.L_REFERENCE, ResImg3D.L_PRICING_INFO
        };

        // Only rows 10 (the ID field) and 13 (the pricing row) get the ydown flag.
        boolean ydown[] = new boolean[16];
        ydown[10] = true;
        ydown[13] = true;

        boolean bolded[] = new boolean[16];
        // Bold rows are exactly the mandatory ones: names, company, address, postcode/city,
        // country, email, ID and reference.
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

        // First and last name share one row behind a bold last-name label, so both count as
        // mandatory.
        JPanel namepanel = PanelFactory.createEmptyPanel(0);
        JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
        lastname.setFont(lastname.getFont().deriveFont(Font.BOLD));
        namepanel.add(m_FirstName);
        namepanel.add(Box.createHorizontalStrut(6));
        namepanel.add(lastname);
        namepanel.add(Box.createHorizontalStrut(2));
        namepanel.add(m_LastName);

        JPanel postcodepanel = PanelFactory.createEmptyPanel(0);
        JLabel city = new JLabel(ResImg3D.L_CITY);
        city.setFont(city.getFont().deriveFont(Font.BOLD));
        postcodepanel.add(m_Postcode);
        postcodepanel.add(Box.createHorizontalStrut(2));
        postcodepanel.add(city);
        postcodepanel.add(Box.createHorizontalStrut(2));
        postcodepanel.add(m_City);

        // The fax label is not made bold because fax is never required.
        JPanel telepanel = PanelFactory.createEmptyPanel(0);
        JLabel fax = new JLabel(ResImg3D.L_FAX);
        telepanel.add(m_Tele);
        telepanel.add(Box.createHorizontalStrut(2));
        telepanel.add(Box.createHorizontalGlue());
        telepanel.add(fax);
        telepanel.add(Box.createHorizontalStrut(2));
        telepanel.add(m_Fax);

        JPanel notespanel = PanelFactory.createEmptyPanel(0);
        // 3 rows by 30 columns with word wrapping. The horizontal scrollbar is off and the
        // vertical one is always shown.
        m_NotesArea = new JTextArea(3, 30);
        m_NotesArea.setWrapStyleWord(true);
        m_NotesArea.setLineWrap(true);
        JScrollPane pane = new JScrollPane(m_NotesArea);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        notespanel.add(pane);

        m_PaymentUPS = new JRadioButton(ResImg3D.L_PAYMENT_UPS);
        m_PaymentDEA = new JRadioButton(ResImg3D.L_PAYMENT_DEA);
        // Grouping makes the two payment options mutually exclusive. Which one starts selected
        // comes from setting 107 further down.
        ButtonGroup bga1 = new ButtonGroup();
        bga1.add(m_PaymentUPS);
        bga1.add(m_PaymentDEA);
        m_PricingInfo = new JButton(ResImg3D.L_PRICING_INFO_GET);

        // Opens the price-list address from settings in the desktop browser. If anything is
        // thrown, the address is shown in a message dialog instead, so the user can open it by
        // hand.
        m_PricingInfo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                String url = RxSettings.getGS(RxSettings.KEY_GS_REG_PROMODEL_PRICE_LIST, "http://www.acme.example/acme_promodel");
                boolean success = false;

                try {
                    DesktopWrapper dw = new DesktopWrapper();
                    dw.browse(url);
                    success = true;
                } catch (Throwable t) {
                    RxLogWriter.LOG.error(t);
                    RxLogWriter.LOG.info("ProModel:ProModel() - Failed to open browser: " + t.getMessage());
                    success = false;
                }

                if (!success) {
                    try {
                        JOptionPane.showMessageDialog(m_Module.getAppFrame(), ResImg3D.L_PRICELIST_FOUND_AT + "\n" + url);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }
                }
            }
        });

        JPanel pricingpanel = PanelFactory.createEmptyPanel(0);
        JPanel pricingpanel1 = PanelFactory.createEmptyPanel(1);
        JPanel pricingpanel2 = PanelFactory.createEmptyPanel(1);
        pricingpanel.add(pricingpanel1);
        pricingpanel.add(Box.createHorizontalGlue());
        pricingpanel.add(Box.createHorizontalStrut(8));
        pricingpanel.add(Box.createHorizontalGlue());
        pricingpanel.add(pricingpanel2);
        pricingpanel1.add(Box.createVerticalGlue());
        pricingpanel1.add(m_PricingInfo);
        pricingpanel1.add(Box.createVerticalGlue());

        m_PaymentUPS.setToolTipText(ResImg3D.TIP_PAYMENT);

        pricingpanel2.add(m_PaymentDEA);
        pricingpanel2.add(m_PaymentUPS);

        //order must be same as in labels, JPanel should be used in place at needed field
        JComponent comps[] = {
            m_Title,
            namepanel,
            m_Company,
            m_Address1,
            m_Address2,
            postcodepanel,
            m_State,
            m_CountryCB,
            m_Email,
            telepanel,
            m_ProModelID,
            notespanel,
            m_Reference,
            pricingpanel
        };

        // Caps the directly listed text fields at 100 chars. Fields nested in panels, and
        // m_Country, are capped one by one below.
        for (JComponent comp : comps) {
            if (comp instanceof RxTextField) {
                RxTextField tf = (RxTextField) comp;
                tf.setMaxLength(100);
            }
        }

        m_Country.setMaxLength(100);
        m_FirstName.setMaxLength(100);
        m_LastName.setMaxLength(100);
        m_Postcode.setMaxLength(100);
        m_City.setMaxLength(100);
        m_Tele.setMaxLength(100);
        m_Fax.setMaxLength(100);

        //set saved values
        setSaved(m_Title, 105);
        // Keys 90 to 104 and 105 match the ones storeTemplate writes in mode 0. The title key 105
        // is read here but is not written by storeTemplate.
        setSaved(m_FirstName, 91);
        setSaved(m_LastName, 92);
        setSaved(m_Company, 90);
        setSaved(m_Address1, 93);
        setSaved(m_Address2, 94);
        setSaved(m_Postcode, 95);
        setSaved(m_City, 96);
        setSaved(m_State, 98);
        setSaved(m_Country, 97);
        setSaved(m_Email, 99);
        setSaved(m_Tele, 100);
        setSaved(m_Email, 99);
        setSaved(m_Fax, 101);
        setSaved(m_Notes1, 103);
        setSaved(m_Notes2, 104);
        // A non-null patient display ID overrides any earlier ID text. The ID format is chosen by
        // the person-ID-usage setting.
        String patid = m_Module.m_CPatient.getDispID(RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0));
        if (patid != null) {
            m_ProModelID.setText(patid);
        }

        m_ProModelID.setToolTipText(ResImg3D.TIP_ID_FOR_PROMODEL);
        m_Reference.setToolTipText(ResImg3D.TIP_OWN_REF_FOR_ORDER_PROCESSING);
        m_NotesArea.setToolTipText(ResImg3D.TIP_SPECIAL_PROMODEL_REQUESTS);

        m_CountryCB.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                Object o = m_CountryCB.getSelectedItem();
                if (o != null) {
                    m_Country.setText(o.toString());
                }
            }
        });

        // Reselects the combo item equal to the saved country text, ignoring case.
        for (int i = 0; i < m_CountryCB.getItemCount(); i++) {
            Object o = m_CountryCB.getItemAt(i);
            if (o != null) {
                if (m_Country.getText().toLowerCase().equals(o.toString().toLowerCase())) {
                    m_CountryCB.setSelectedIndex(i);
                    break;
                }
            }
        }

        JPanel input = PanelFactory.createInputPanel(labels, comps, ydown, false, bolded);
        JLabel dd = new JLabel(ResImg3D.L_DELIVERY_DETAILS);
        dd.setFont(dd.getFont().deriveFont(dd.getFont().getSize() * 1.5f));
        dd.setForeground(new Color(55, 100, 130));

        add(Box.createVerticalStrut(8));
        add(input);
        add(Box.createVerticalStrut(8));

        JLabel pd = new JLabel(ResImg3D.L_PAYMENT_AND_DELIVERY);
        pd.setFont(dd.getFont());
        pd.setForeground(new Color(55, 100, 130));

        // With no stored value the default 1 selects dealer invoice. A stored 0 selects UPS, and
        // any other value selects neither.
        m_PaymentUPS.setSelected((CLocalSettings.getIntVal(107, 1) == 0) ? true : false);
        m_PaymentDEA.setSelected((CLocalSettings.getIntVal(107, 1) == 1) ? true : false);

        JPanel additional = PanelFactory.createEmptyPanel(0);
        JPanel add1 = PanelFactory.createEmptyPanel(1);
        JPanel add2 = PanelFactory.createEmptyPanel(1);

        m_SameAddress = new JRadioButton(ResImg3D.L_SAME_ADDRESS);
        m_DifferentAddress = new JRadioButton(ResImg3D.L_DIFFERENT_ADDRESS);
        ButtonGroup bga = new ButtonGroup();
        bga.add(m_SameAddress);
        bga.add(m_DifferentAddress);

        add1.add(m_SameAddress);
        add1.add(m_DifferentAddress);

        // Default 1 selects same address. A stored 0 selects different address.
        m_SameAddress.setSelected((CLocalSettings.getIntVal(106, 1) == 1) ? true : false);
        m_DifferentAddress.setSelected((CLocalSettings.getIntVal(106, 1) == 0) ? true : false);

        final JButton m_AddBillingAddress = new JButton(ResImg3D.L_ADD_BILLING_ADDRESS);
        m_AddBillingAddress.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addBillingInfo((Component) ae.getSource());
            }
        });

        final JButton m_AddDealerInfo = new JButton(ResImg3D.L_ADD_DEALER_INFO);
        m_AddDealerInfo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addDealerInfo((Component) ae.getSource());
            }
        });

        // Gives both buttons equal size so they line up in the column.
        LayoutTools.makeSameSize(new JComponent[]{m_AddBillingAddress, m_AddDealerInfo}, (short) 1);

        add2.add(m_AddBillingAddress);
        add2.add(m_AddDealerInfo);

        // Initial state must match the restored radio choice, because the listeners below fire
        // only on later clicks.
        if (m_SameAddress.isSelected()) {
            m_AddBillingAddress.setEnabled(false);
        } else {
            m_AddBillingAddress.setEnabled(true);
        }

        m_SameAddress.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_SameAddress.isSelected()) {
                    m_AddBillingAddress.setEnabled(false);
                } else {
                    m_AddBillingAddress.setEnabled(true);
                }
            }
        });
        // Choosing a different billing address also forces the dealer-invoice payment option.
        m_DifferentAddress.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                if (m_SameAddress.isSelected()) {
                    m_AddBillingAddress.setEnabled(false);
                } else {
                    m_PaymentDEA.setSelected(true);
                    m_AddBillingAddress.setEnabled(true);
                }
            }
        });

        additional.add(add1);
        additional.add(Box.createHorizontalGlue());
        additional.add(add2);

        add(additional);
        add(Box.createVerticalStrut(4));

        // Ticking the box validates the form. If a required field is blank, an error is shown and
        // the box is unticked again, so OK stays disabled. The check runs only when this box or a
        // mode button changes, because the main fields have no document listeners.
        AbstractAction checact = new AbstractAction(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS1) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                boolean mand = checkMandatoryFields();
                if (m_Agreement.isSelected()) {
                    if (mand) {
                        m_ButtonOK.setEnabled(true);
                    } else {
                        JOptionPane.showMessageDialog(m_Agreement, ResImg3D.MSG_MANDATORY_FIELDS_ARE_IN_BOLD, ResImg3D.MSG_FILL_MANDATORY_FIELDS, JOptionPane.ERROR_MESSAGE);
                        m_Agreement.setSelected(false);
                    }
                } else {
                    m_ButtonOK.setEnabled(false);
                }
            }

        };

        m_Agreement = new JCheckBox(checact);
        JPanel checkpanel = PanelFactory.createEmptyPanel(0);
        checkpanel.add(m_Agreement);

        // Renders the terms text as a link. Clicking it shows the HTML terms in a read-only scroll
        // pane.
        final JLabel condlabel = new JLabel("<html><body>" + StrTools.getLinkString(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS2));
        condlabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent me) {
                // Opens the terms only when the release point still lies inside the label's
                // on-screen bounds. For example, pressing on the label and releasing after
                // dragging off it opens nothing.
                if (!SwingUtilities.isRightMouseButton(me)) {
                    Point p = new Point(me.getPoint());
                    SwingUtilities.convertPointToScreen(p, condlabel);
                    Point lo = condlabel.getLocationOnScreen();
                    final Rectangle re = new Rectangle(lo.x, lo.y, condlabel.getWidth(), condlabel.getHeight());
                    if (re.contains(p)) {
                        JEditorPane mbox = new JEditorPane("text/html", getTerms());
                        mbox.setEditable(false);
                        final JScrollPane scr = new JScrollPane(mbox);
                        scr.setPreferredSize(new Dimension(600, 300));
                        // Queued before the modal message dialog opens. It runs once that dialog
                        // is pumping events, moving the view back to the top of the terms.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                scr.getViewport().setViewPosition(new Point(0, 0));
                            }
                        });
                        JOptionPane.showMessageDialog(condlabel, scr, ResImg3D.MSG_TERMS_AND_CONDITIONS, JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent me) {
                condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent me) {
                condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        checkpanel.add(condlabel);
        JPanel nervespanel = PanelFactory.createEmptyPanel(0);
        // Always created, so send and the order form can query it. It is shown only when feature
        // 103 is licensed, and otherwise stays unticked.
        m_Nerves = new JCheckBox(ResImg3D.L_INCLUDE_NERVES_AND_IMPLANTS);
        m_Nerves.setToolTipText(ResImg3D.TIP_NERVES);
        nervespanel.add(m_Nerves);
        if (m_Module.m_App.isFeatureLicensed(103)) {
            add(nervespanel);
        }

        add(checkpanel);

        JButton template = new JButton();
        AbstractAction templateact = new AbstractAction(ResImg3D.L_PROMODEL_SAVE_TEMPLATE) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                storeTemplate(0);
            }
        };
        template.setAction(templateact);
        template.setToolTipText(ResImg3D.TIP_PROMODEL_SAVE_TEMPLATE);
        addOkCancelPanel();
        // Both inserts go to index 0, so the template button ends up first, followed by an
        // 80-pixel gap, then the OK/cancel buttons.
        m_ButtonPanel.add(Box.createHorizontalStrut(80), 0);
        m_ButtonPanel.add(template, 0);
        m_ButtonOK.setText(ResImg3D.L_PROMODEL_CONTINUE);
        m_ButtonOK.setEnabled(false);

        m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
        pack();
        setLocationRelativeTo(module.getAppFrame());
    }

    /**
     * The names are always required. In order mode, eight more fields must also be non-blank after
     * trimming. For example, in troubleshoot mode a form with only first and last name filled
     * returns true.
     */
    boolean checkMandatoryFields() {

        if (m_FirstName.getText().trim().length() < 1) {
            return false;
        }
        if (m_LastName.getText().trim().length() < 1) {
            return false;
        }

        if (!m_TroubleShoot) {
            if (m_Company.getText().trim().length() < 1) {
                return false;
            }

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

            if (m_Email.getText().trim().length() < 1) {
                return false;
            }

            if (m_ProModelID.getText().trim().length() < 1) {
                return false;
            }

            if (m_Reference.getText().trim().length() < 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Persists field text as local settings. Mode 0 covers the main form plus the billing and
     * dealer references, mode 1 covers the billing address, and mode 2 covers the dealer details.
     * Other modes store nothing.
     */
    private void storeTemplate(int mode) {

        if (mode == 0) {
            // Stores the same-address choice as 1 or 0, the encoding that the constructor reads
            // back with default 1. It is written only when it differs from the stored value.
            int iset = (m_SameAddress.isSelected()) ? 1 : 0;
            int savediSet = CLocalSettings.getIntVal(106, 1);
            if (iset != savediSet) {
                LocalSetting setting = new LocalSetting();
                setting.setIntValue(iset);
                updateSetting(106, setting);
            }

            String set = m_Company.getText();
            String savedSet = CLocalSettings.getStringVal(90);
            // Each field is written only when it is non-empty and differs from what is stored.
            // Clearing a field therefore never erases its saved value.
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(90, setting);
                    }
                }
            }

            set = m_FirstName.getText();
            savedSet = CLocalSettings.getStringVal(91);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(91, setting);
                    }
                }
            }

            set = m_LastName.getText();
            savedSet = CLocalSettings.getStringVal(92);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(92, setting);
                    }
                }
            }

            set = m_Address1.getText();
            savedSet = CLocalSettings.getStringVal(93);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(93, setting);
                    }
                }
            }

            set = m_Address2.getText();
            savedSet = CLocalSettings.getStringVal(94);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(94, setting);
                    }
                }
            }

            set = m_Postcode.getText();
            savedSet = CLocalSettings.getStringVal(95);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(95, setting);
                    }
                }
            }

            set = m_City.getText();
            savedSet = CLocalSettings.getStringVal(96);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(96, setting);
                    }
                }
            }

            set = m_Country.getText();
            savedSet = CLocalSettings.getStringVal(97);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(97, setting);
                    }
                }
            }

            set = m_State.getText();
            savedSet = CLocalSettings.getStringVal(98);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(98, setting);
                    }
                }
            }
        }

        // Billing reference (key 126) is not stored in this mode. Only mode 0 writes it.
        if (mode == 1) {

            String set = m_BillingAddress1.getText();
            String savedSet = CLocalSettings.getStringVal(120);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(120, setting);
                    }
                }
            }

            set = m_BillingAddress2.getText();
            savedSet = CLocalSettings.getStringVal(121);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(121, setting);
                    }
                }
            }

            set = m_BillingPostcode.getText();
            savedSet = CLocalSettings.getStringVal(122);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(122, setting);
                    }
                }
            }

            set = m_BillingCity.getText();
            savedSet = CLocalSettings.getStringVal(123);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(123, setting);
                    }
                }
            }

            set = m_BillingCountry.getText();
            savedSet = CLocalSettings.getStringVal(125);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(125, setting);
                    }
                }
            }

            set = m_BillingState.getText();
            savedSet = CLocalSettings.getStringVal(124);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(124, setting);
                    }
                }
            }
        }

        if (mode == 2) {

            String set = m_DealerCompany.getText();
            String savedSet = CLocalSettings.getStringVal(130);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(130, setting);
                    }
                }
            }

            // Dealer contact person maps to key 138, matching the setSaved call in addDealerInfo.
            set = m_DealerContactPerson.getText();
            savedSet = CLocalSettings.getStringVal(138);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(138, setting);
                    }
                }
            }

            set = m_DealerAddress1.getText();
            savedSet = CLocalSettings.getStringVal(131);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(131, setting);
                    }
                }
            }

            set = m_DealerAddress2.getText();
            savedSet = CLocalSettings.getStringVal(132);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(132, setting);
                    }
                }
            }

            set = m_DealerPostcode.getText();
            savedSet = CLocalSettings.getStringVal(133);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(133, setting);
                    }
                }
            }

            set = m_DealerCity.getText();
            savedSet = CLocalSettings.getStringVal(134);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(134, setting);
                    }
                }
            }

            set = m_DealerCountry.getText();
            savedSet = CLocalSettings.getStringVal(136);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(136, setting);
                    }
                }
            }

            set = m_DealerState.getText();
            savedSet = CLocalSettings.getStringVal(135);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(135, setting);
                    }
                }
            }

            set = m_DealerReference.getText();
            savedSet = CLocalSettings.getStringVal(137);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(137, setting);
                    }
                }
            }
        }


        // A second mode-0 block. Together with the first, it covers keys 90 to 104 and 106, plus
        // the billing and dealer reference keys 126 and 137.
        if (mode == 0) {

            String set = m_Email.getText();
            String savedSet = CLocalSettings.getStringVal(99);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(99, setting);
                    }
                }
            }

            set = m_Tele.getText();
            savedSet = CLocalSettings.getStringVal(100);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(100, setting);
                    }
                }
            }

            set = m_Fax.getText();
            savedSet = CLocalSettings.getStringVal(101);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(101, setting);
                    }
                }
            }

            set = m_Reference.getText();
            savedSet = CLocalSettings.getStringVal(102);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(102, setting);
                    }
                }
            }

            set = m_BillingReference.getText();
            savedSet = CLocalSettings.getStringVal(126);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(126, setting);
                    }
                }
            }

            set = m_DealerReference.getText();
            savedSet = CLocalSettings.getStringVal(137);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(137, setting);
                    }
                }
            }

            set = m_Notes1.getText();
            savedSet = CLocalSettings.getStringVal(103);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(103, setting);
                    }
                }
            }

            set = m_Notes2.getText();
            savedSet = CLocalSettings.getStringVal(104);
            if (set != null) {
                if (set.length() > 0) {
                    if ((savedSet == null) || (!set.equals(savedSet))) {
                        LocalSetting setting = new LocalSetting();
                        setting.setStringValue(set);
                        updateSetting(104, setting);
                    }
                }
            }
            // The confirmation appears only for an explicit template save (mode 0), not after the
            // billing or dealer dialogs.
            JOptionPane.showMessageDialog(this, null, ResImg3D.MSG_PROMODEL_TEMPLATE_SAVED, JOptionPane.INFORMATION_MESSAGE);

        }
    }

    @Override
    protected int getHelpCode() {
        return 522;
    }

    @Override
    public void onOK() {
        //set options
        class OptionDialog extends RxDialog {

            String options[] = null;
            JRadioButton buttons[];

            public OptionDialog() {
                // The title depends on the mode chosen in the main dialog.
                super(ProModel.this, (m_TroubleShoot) ? ResImg3D.L_PROMODEL_TROUBLE_OPTIONS : ResImg3D.L_PROMODEL_SEND_OPTIONS, true, true);

                options = new String[3];
                options[0] = ResImg3D.L_SEND_ONLINE;
                options[1] = ResImg3D.L_BURN_CD;

                // Index 2's wording depends on the OS, but send treats it the same everywhere: the
                // zip goes to the file chooser's default directory.
                options[2] = RxTools.isMacOS() ? ResImg3D.L_EXPORT_TO_USER_HOME : ResImg3D.L_EXPORT_TO_DESKTOP;

                buttons = new JRadioButton[options.length];

                JPanel cont = PanelFactory.createEmptyPanel(1);
                ButtonGroup bo = new ButtonGroup();

                for (int i = 0; i < options.length; i++) {
                    buttons[i] = new JRadioButton(options[i]);
                    cont.add(buttons[i]);
                    bo.add(buttons[i]);

                    // The first option starts selected. Burning is enabled only when a burner is
                    // available.
                    if (i == 0) {
                        buttons[i].setSelected(true);
                    }
                    if (i == 1) {
                        buttons[i].setEnabled(RxBurner.isBurnerAvailable());
                    }
                }

                add(cont);

                addOkCancelPanel();
                m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
                m_ButtonCancel.setText(ResImg3D.L_PROMODEL_BACK);
                LayoutTools.makeSameSize(new JComponent[]{m_ButtonOK, m_ButtonCancel}, (short) 1);
                pack();
            }

            @Override
            public void onOK() {
                dispose();
            }

            @Override
            protected int getHelpCode() {
                return 522;
            }

            /**
             * Returns the index of the selected button. -1 is returned only if no button is
             * selected.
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

        // Final so the worker thread can read the chosen option after this dialog is disposed.
        final OptionDialog op = new OptionDialog();
        op.setVisible(true);
        // A return value of 2 leaves the main dialog open so the form can still be edited.
        if (op.getReturnValue() == 2) {
            return;
        }

        //create order form file
        //create ProModel DCM
        //burn files OR send
        //end:clear temp folder

        Thread sendthread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    //create order form file
                    String filepath = System.getProperty("java.io.tmpdir") + "promodel" + File.separator;
                    new File(filepath).mkdirs();
                    filepath = filepath + "OrderForm.txt";
                    File file = new File(filepath);
                    // Uses the platform default encoding. Each line ends in CRLF, as written by
                    // writeValuePair.
                    FileWriter fw = new FileWriter(file);
                    if (m_TroubleShoot) {
                        fw.write("// FOR TROUBLESHOOTING ONLY!\r\n");
                    }
                    fw.write("Acme ProModel Order Form\r\n");
                    writeValuePair("ORDER_TIME", RxTimeTools.getDateTimeString(), fw);
                    fw.write("// Delivery Info\r\n");
                    writeValuePair("TITLE", m_Title.getText(), fw);
                    writeValuePair("FIRST_NAME", m_FirstName.getText(), fw);
                    writeValuePair("LAST_NAME", m_LastName.getText(), fw);
                    writeValuePair("COMPANY", m_Company.getText(), fw);
                    writeValuePair("ADDRESS1", m_Address1.getText(), fw);
                    writeValuePair("ADDRESS2", m_Address2.getText(), fw);
                    writeValuePair("POSTCODE", m_Postcode.getText(), fw);
                    writeValuePair("CITY", m_City.getText(), fw);
                    writeValuePair("COUNTRY", m_Country.getText(), fw);
                    writeValuePair("STATE", m_State.getText(), fw);
                    writeValuePair("EMAIL", m_Email.getText(), fw);
                    writeValuePair("TELE", m_Tele.getText(), fw);
                    writeValuePair("FAX", m_Fax.getText(), fw);
                    writeValuePair("PROMODELID", m_ProModelID.getText(), fw);
                    writeValuePair("COMMENTS", m_NotesArea.getText(), fw);
                    writeValuePair("REFERENCE", m_Reference.getText(), fw);
                    // Any state other than UPS selected, including neither button selected, is
                    // written as Dealer Invoice.
                    writeValuePair("PAYMENT", (m_PaymentUPS.isSelected()) ? "UPS COD" : "Dealer Invoice", fw);
                    writeValuePair("NERVES", (m_Nerves.isSelected()) ? "Yes" : "No", fw);

                    fw.write("// Billing Info\r\n");
                    writeValuePair("BILLING_ADDRESS1", m_BillingAddress1.getText(), fw);
                    writeValuePair("BILLING_ADDRESS2", m_BillingAddress2.getText(), fw);
                    writeValuePair("BILLING_POSTCODE", m_BillingPostcode.getText(), fw);
                    writeValuePair("BILLING_CITY", m_BillingCity.getText(), fw);
                    writeValuePair("BILLING_COUNTRY", m_BillingCountry.getText(), fw);
                    writeValuePair("BILLING_STATE", m_BillingState.getText(), fw);
                    writeValuePair("BILLING_REFERENCE", m_BillingReference.getText(), fw);
                    fw.write("// Dealer Info\r\n");
                    writeValuePair("DEALER_COMPANY", m_DealerCompany.getText(), fw);
                    writeValuePair("DEALER_ADDRESS1", m_DealerAddress1.getText(), fw);
                    writeValuePair("DEALER_ADDRESS2", m_DealerAddress2.getText(), fw);
                    writeValuePair("DEALER_POSTCODE", m_DealerPostcode.getText(), fw);
                    writeValuePair("DEALER_CITY", m_DealerCity.getText(), fw);
                    writeValuePair("DEALER_COUNTRY", m_DealerCountry.getText(), fw);
                    writeValuePair("DEALER_STATE", m_DealerState.getText(), fw);
                    writeValuePair("DEALER_REFERENCE", m_DealerReference.getText(), fw);

                    // The form must be closed before send zips it, or the zip could miss buffered
                    // text.
                    fw.close();

                    int option = op.getSelectedOption();
                    // send runs on this worker thread, so the progress monitor and the transfer
                    // loop do not run on the event thread.
                    send(filepath, option);

                } catch (Throwable t) {
                    RxLogWriter.LOG.error(t);
                    JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT + ":" + t, ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        sendthread.start();

        // Disposing does not stop the worker. It keeps reading the static fields, which survive
        // the dialog.
        dispose();

    }

    /**
     * Writes one key=value line ending in CRLF. A null value becomes empty, so for example key
     * CITY with null gives the line CITY= followed by CRLF.
     */
    private void writeValuePair(String key, String val, FileWriter fw) throws Exception {
        String v = "";
        if (val != null) {
            v = val;
        }
        fw.write(new String(key + "=" + v + "\r\n"));
    }

    /**
     * Writes one setting for this workstation's device ID. A failure is shown in a dialog but not
     * rethrown, so storeTemplate goes on with the remaining fields.
     */
    private void updateSetting(int key, LocalSetting newSetting) {

        try {

            DbTools.updateSetting(m_Module.m_BaseProxy, key, m_Module.m_ClientWorkstation.getDeviceID(), newSetting);
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(m_Module, e.getMessage(), ResImg3D.MSG_ERROR_SAVING_TEMPLATE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds the DCM file, zips it together with the order form at filename, and then saves, burns
     * or transfers the zip according to option. Step selects which error text appears if an
     * exception escapes.
     */
    public void send(String filename, int option) {
        int step = 0;
        String filepath = null;
        String zipfilepath = null;
        ProgressMonitor m_ProgressMonitor = null;

        try {

            m_ProgressMonitor = new ProgressMonitor(m_Module, (m_TroubleShoot) ? ResImg3D.MSG_SENDING_TROUBLESHOOT_DATA : ResImg3D.MSG_SENDING_PROMODEL_DATA, ResImg3D.MSG_CREATING_DATA_PACKET_TO_SEND + "                  ", 0, 100);
            // Both zero delays make the monitor appear at once instead of waiting to estimate the
            // duration.
            m_ProgressMonitor.setMillisToDecideToPopup(0);
            m_ProgressMonitor.setMillisToPopup(0);
            m_ProgressMonitor.setProgress(1);

            //create ProModel DCM file
            CImage cimage = m_Module.m_ImageController.getCImage();
            // Overlay models are burned into the image only for real orders with the nerves box
            // ticked.
            if ((!m_TroubleShoot) && (m_Nerves.isSelected())) {
                //burn overlay models into the image
                RxLogWriter.LOG.debug("ProModel:send:burning nerves");
                m_Module.burnOverlayModels(cimage, 12, true, false, true, 1, false);
            }

            filepath = System.getProperty("java.io.tmpdir") + "promodel" + File.separator;
            new File(filepath).mkdirs();
            filepath = filepath + "Rx3D.DCM";

            String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_Module.m_ClientWorkstation.getDeviceID());

            CDecodedImage cdi = new CDecodedImage(cimage);
            // The window center is the controller's voxel cube level shifted by -1000, and the
            // width is copied unchanged.
            cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
            cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

            RxLogWriter.LOG.debug("ProModel:send:Writing Temp File");
            DcmImage.saveImage(clientAeTitle, m_Module.m_CPatient, cdi, true, true, null, filepath, null, false, true, 1, false, null, null, 0);

            //create zip file (tempdir or user's default folder)
            String[] filenames = new String[2];
            String burnfolder = null;
            // Option 2 writes the zip straight into the file chooser's default directory, named
            // first_last_date_time.zip from the form names and current date and time.
            if (option == 2) {
                //save zip to user's default folder
                JFileChooser fc = new JFileChooser();
                File def = fc.getFileSystemView().getDefaultDirectory();
                zipfilepath = def.getAbsolutePath() + File.separator;
                zipfilepath = zipfilepath + m_FirstName.getText() + "_" + m_LastName.getText() + "_" + RxTimeTools.getDateInt() + "_" + RxTimeTools.getTimeInt() + ".zip";
            } else {
                //save zip to tempdir
                burnfolder = System.getProperty("java.io.tmpdir") + "promodel" + File.separator + "zip" + File.separator;
                new File(burnfolder).mkdirs();
                zipfilepath = burnfolder + "Rx3D.DCM" + ".zip";
            }

            // The zip holds two entries, the DCM file and the order form, each named by its base
            // file name.
            filenames[0] = filepath;
            filenames[1] = filename;

            RxLogWriter.LOG.debug("ProModel:send:Compressing Temp File");
            createZIP(filenames, zipfilepath);

            // This return skips the cleanup block at the end, so the saved zip stays, and so do
            // the temporary DCM file and order form.
            if (option == 2) {
                m_ProgressMonitor.close();
                JOptionPane.showMessageDialog(m_Module, zipfilepath, ResImg3D.MSG_PROMODEL_DATA_SAVED_SUCCESS, JOptionPane.INFORMATION_MESSAGE);
                return;
            } else if ((option == 1) && (burnfolder != null)) {

                RxBurner burner = RxBurner.getInstance(m_Module.m_BaseProxy);
                burner.setFolderToBurn(burnfolder);
                boolean initOk = burner.init();
                if (!initOk) {
                    JOptionPane.showMessageDialog(m_Module, ResImg.MSG_CDR_BURNING_CD_FAILED, ResImg.MSG_CDR_BURNING_CD_FAILED, JOptionPane.ERROR_MESSAGE);
                } else {
                    int status = ExportTools.checkDiskSpace(burnfolder, m_Module, burner);
                    if (status == 1) {
                        ExportTools.burnFiles(m_Module.m_BaseProxy, "PROMODEL " + RxTimeTools.getDateString(), m_ProgressMonitor, 25, 100, burner);
                    }
                    //clean temp folder
                    FileTools.deleteAllFiles(new File(burnfolder));
                    if (filepath != null) {
                        FileTools.deleteAllFiles(new File(filepath));
                    }
                }
                m_ProgressMonitor.close();
                return;
            } else {

                //send
                m_ProgressMonitor.setNote(ResImg3D.L_PROMODEL_CONNECTING);
                String server = "promodel.acme.example";
                String user = "<USER>";
                String passwd = "<PASSWORD>";

                File tosend = new File(zipfilepath);

                BufferedInputStream bos = new BufferedInputStream(new FileInputStream(tosend));

                // size comes from available() on a freshly opened file stream, which is the zip's
                // byte length.
                int i, size = bos.available();
                long starttime = System.currentTimeMillis();
                String sendname = "";
                if (m_TroubleShoot) {
                    sendname += "TROUBLE_";
                }
                sendname += m_FirstName.getText() + "_" + m_LastName.getText() + "_" + RxTimeTools.getDateInt() + "_" + RxTimeTools.getTimeInt() + ".zip";

                byte[] buffer = new byte[1024 * 1024];
                double progress = 1;
                //from 1-100, 1 already, so 99
                double pstep = 99.0 / ((double) size / (1024.0d * 1024.0d));
                int sent = 0;
                boolean canceled = false;
                while (true) {

                    // Cancelling the monitor asks for confirmation. Answering no continues the
                    // loop. Answering yes leaves it, and the return further down skips the
                    // temp-file cleanup.
                    if (m_ProgressMonitor.isCanceled()) {
                        i = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_PROMODEL_ABORT_TRANSFER, ResImg3D.L_PROMODEL_ABORT_TRANSFER, JOptionPane.YES_NO_OPTION);
                        if (i == JOptionPane.YES_OPTION) {
                            canceled = true;
                            break;
                        }
                    }

                    // From here on, an exception is reported with the send error text.
                    step = 4;
                    i = bos.read(buffer);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_PROMODEL_SENDING_DATA + " (" + (sent / 1024) + "/" + (size / 1024) + " kB) " + (int) progress + "%");
                    m_ProgressMonitor.setProgress((int) progress);
                    progress += pstep;

                    sent += i;

                    // A read result of -1 at end of file ends the loop.
                    if (i > 0) {
                        RxLogWriter.LOG.debug("ProModel:send:sending " + i + " bytes");
                    } else {
                        break;
                    }
                }

                bos.close();

                if (m_ProgressMonitor != null) {
                    m_ProgressMonitor.close();
                }
                // Cleared so the check after the catch does not close the monitor a second time.
                m_ProgressMonitor = null;
                if (canceled) {
                    return;
                }

                // Elapsed milliseconds converted to seconds as a double for the rate shown below.
                double elapsed = System.currentTimeMillis() - starttime;
                elapsed /= 1000;

                DecimalFormat df = new DecimalFormat("0.0");

                // The rate divides whole kB by seconds. For example, a size of 2,048,000 bytes
                // gives 2000 kB, and over 4.0 s that reads as 500.0 kB/s.
                JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_DATA_SENT_1 + " " + (size / 1024) + " " + ResImg3D.MSG_DATA_SENT_2 + " " + df.format(elapsed) + " " + ResImg3D.MSG_DATA_SENT_3 + " (" + df.format(size / 1024 / elapsed) + " kB/s).", ResImg3D.MSG_PROMODEL_DATA_SENT_SUCCESS, JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            String msg = "";
            // Only steps 0 and 4 are assigned in send, so errors before the transfer loop show the
            // init text and errors inside it show the send text.
            switch (step) {
                case 0:
                    msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_INIT;
                    break;
                case 1:
                    msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_OPEN;
                    break;
                case 2:
                    msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_LOGIN;
                    break;
                case 3:
                    msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_INPUT;
                    break;
                case 4:
                    msg = ResImg3D.MSG_PROMODEL_SEND_ERROR_SEND;
                    break;
            }
            JOptionPane.showMessageDialog(m_Module, msg + ":" + e, ResImg3D.MSG_ERROR_SENDING_DATA, JOptionPane.ERROR_MESSAGE);
        }

        // Closes the monitor if an exception or the earlier branches left it open.
        if (m_ProgressMonitor != null) {
            m_ProgressMonitor.close();
        }

        //delete all temp files
        try {
            if (filepath != null) {
                RxLogWriter.LOG.debug("ProModel:deleting temp file:" + filepath);
                File temp = new File(filepath);
                temp.delete();
            }
            if (zipfilepath != null) {
                RxLogWriter.LOG.debug("ProModel:deleting temp file:" + zipfilepath);
                File temp = new File(zipfilepath);
                temp.delete();
            }
            if (filename != null) {
                RxLogWriter.LOG.debug("ProModel:deleting temp file:" + filename);
                File temp = new File(filename);
                temp.delete();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }

    }

    /**
     * Writes each input file as one zip entry named by its base name, copying through a 1 KiB
     * buffer. It returns true or throws. Two inputs with the same base name would produce
     * duplicate entry names, which ZipOutputStream rejects.
     */
    private boolean createZIP(String[] filenames, String outFilename) throws Exception {
        byte[] buf = new byte[1024];

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

        for (int i = 0; i < filenames.length; i++) {
            FileInputStream in = new FileInputStream(filenames[i]);

            String entry = new File(filenames[i]).getName();
            RxLogWriter.LOG.debug("ProModel:createZIP:adding:" + entry);
            out.putNextEntry(new ZipEntry(entry));

            int len;
            // read returns -1 at end of file. The loop also stops on 0, which a FileInputStream
            // returns only for a zero-length request.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.closeEntry();
            in.close();
        }

        out.close();
        return true;
    }
}
