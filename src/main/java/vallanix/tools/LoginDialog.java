/*
 * A Swing dialog that collects a user name and, when required, a password. Input can be typed or
 * come from a card reader that sends text starting with "%" or ";". The constructors read settings
 * and call createUI, which builds the panels and attaches the listeners. getApproval resets the
 * fields, shows the dialog and, once onOK, onCancel or onChangePassword has hidden it, passes the
 * stored name and password to LoginModule.login. For card input, each Enter records where a track
 * starts in m_RowPos. A 500 ms timer after the last Enter then cuts the configured user id and
 * password columns out of the text.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.module.LoginModule;
import vallanix.res.ResResource;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.User;

/**
 * Collects credentials for login and approval. In approval mode it can also collect a grade and a
 * free-text evaluation.
 */
public class LoginDialog extends RxDialog {
    private static final long    serialVersionUID    = -6659254639562895448L;

    /**
     * The active user-name field. It refers to m_UserNameFieldNP when a password is required,
     * otherwise to the masked m_UserNameFieldNPP, so listeners and getters work the same for both.
     */
    private JTextField           m_UserNameField;
    private JTextFieldNP         m_UserNameFieldNP;
    private JPasswordFieldNP     m_UserNameFieldNPP;
    private JPasswordFieldNP     m_PasswordField;

    private JComboBox<String>    m_DomainsCombo;
    private JLabel               m_domainLabel;
    /**
     * Combo items in display order. Index 0 is always the no-domain entry, which getUsername
     * relies on when it skips index 0.
     */
    private Vector<String>       m_comboBoxItems     = new Vector<>();

    private String               m_UserName;
    private String               m_Password;
    private IResourceProxy       m_ResourceProxy;

    private String               m_Title;
    private String               m_Error;
    private JPanel               m_Container;
    private JPanel               m_OuterContainer;
    /**
     * Set by onCancel and cleared by onOK, onChangePassword and getSwipeAndPassword. getApproval
     * reads it to stay silent about login errors after a cancel.
     */
    private boolean              m_WasCancelled;
    /**
     * True while a swipe timer is pending, so a later Enter from the reader restarts the timer
     * instead of starting a second one.
     */
    private boolean              m_TimerOn           = false;
    private Timer                m_Timer;

    private boolean              m_PasswordRequired;
    private boolean              m_SwipeRequired;
    private boolean              m_bADLogonRequired  = false;
    private boolean              m_bADSLLRequired    = false;
    private boolean              m_bADUseNestedGroups = false;

    /**
     * Character columns within a track. After createUI adds one to each end value, the pairs are
     * begin-inclusive and end-exclusive bounds for String.substring.
     */
    private int                  m_UIDBeg;
    private int                  m_UIDEnd;
    private int                  m_TrackNo;
    private int                  m_PassBeg;
    private int                  m_PassEnd;
    private int                  m_PassTrackNo;

    private JLabel               m_SwipeError;
    /**
     * Start offsets in the field text of each track that the reader ended with Enter. Entry 0 is
     * always 0, so m_RowPos[k] is where track k starts and a track number indexes it directly.
     */
    private int[]                m_RowPos            = new int[] { 0 };
    /**
     * True once the current field text is known to be card input; it changes how onOK and the
     * document listener treat the text.
     */
    private boolean              m_IsSwipe;

    private boolean              m_Approval          = false;
    private boolean              m_GradeEvaluate     = true;
    private boolean              m_FreeEvaluate      = true;
    private boolean              m_EnforceEvaluate   = true;
    private boolean              m_MustEvaluate      = true;
    private String               m_FreeEvaluation;
    /**
     * Selected grade index minus one, so -1 means the "Choose" placeholder or no selection.
     */
    private int                  m_GradeEvaluation   = -1;
    private JTextField           m_FreeEvalTextField;
    private JComboBox<String>    m_GradeComboBox;
    private JPanel               m_EvaluationPanel;

    /**
     * paste() does nothing here, so the field's paste action inserts no clipboard text; input must
     * be typed or come from the reader.
     */
    public class JPasswordFieldNP extends JPasswordField {
        private static final long serialVersionUID = 1L;

        public JPasswordFieldNP(short charcount) {
            super(charcount);
        }

        @Override
        public void paste() {

        }

    }

    /**
     * Same as JPasswordFieldNP but unmasked; used for the user name when a password is also
     * required.
     */
    public class JTextFieldNP extends JTextField {
        private static final long serialVersionUID = 1L;

        public JTextFieldNP(short charcount) {
            super(charcount);
        }

        @Override
        public void paste() {

        }

    }


    /**
     * Builds an X-axis BoxLayout panel aligned at 0,0. The 10000 maximum lets the enclosing Y-axis
     * box stretch the row across the full width.
     */
    public static JPanel createHorizontalBox() {
        JPanel panel = new JPanel();
        panel.setAlignmentX(0f);
        panel.setAlignmentY(0f);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        Dimension max = new Dimension(10000, 10000);
        panel.setMaximumSize(max);
        return panel;
    }

    /**
     * Builds the full login UI. It reads only the two AD flags, so the evaluation flags keep their
     * default of true; those only matter in approval mode, which this constructor leaves off.
     */
    public LoginDialog(Frame frame,
                            IResourceProxy resourceProxy,
                            boolean modal,
                            boolean passreq,
                            String title,
                            String error,
                            boolean cancancel,
                            boolean mustswipe) {
        super(frame, title, modal, true, false);

        // A setting value above 0 turns the flag on; an absent setting defaults to 0 and leaves it
        // off.
        m_bADLogonRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0) > 0;
        m_bADSLLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
        createUI(this.getContentPane(), resourceProxy, modal, passreq, title, error, cancancel, mustswipe, false, false);
        this.pack();
        setResizable(false);
    }

    /**
     * Like the first constructor, but it also sets approval mode and reads the evaluation and
     * nested-group flags before createUI. createUI reads them while it decides which evaluation
     * rows to build.
     */
    public LoginDialog(Frame frame,
                        IResourceProxy resourceProxy,
                        boolean modal,
                        boolean passreq,
                        String title,
                        String error,
                        boolean cancancel,
                        boolean mustswipe,
                        boolean approval) {
        super(frame, title, modal, true, false);

        m_Approval = approval;
        m_FreeEvaluate = RxSettings.getGN(RxSettings.KEY_GN_DR_APPROVAL_SHOW_FREE_EVALUATION, 0) > 0;
        m_GradeEvaluate = RxSettings.getGN(RxSettings.KEY_GN_DR_APPROVAL_SHOW_EVALUATION, 0) > 0;
        m_EnforceEvaluate = RxSettings.getGN(RxSettings.KEY_GN_DR_APPROVAL_ENFORCE_EVALUATION, 0) > 0;
        m_bADLogonRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0) > 0;
        m_bADSLLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
        m_bADUseNestedGroups = RxSettings.getGN(RxSettings.KEY_GN_AD_USE_NESTEDGROUPS, 0) > 0;
        createUI(this.getContentPane(), resourceProxy, modal, passreq, title, error, cancancel, mustswipe, false, false);
        this.pack();
        setResizable(false);
    }

    /**
     * Creates no UI. A caller using this constructor must call createUI itself before any method
     * that touches the fields, because they stay null until then.
     */
    public LoginDialog(Frame frame) {
        super(frame, "Romexis", false, true, false);
        m_bADLogonRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_AUTH_ENABLED, 0) > 0;
        m_bADSLLRequired = RxSettings.getGN(RxSettings.KEY_GN_AD_SLL_ENABLED, 0) > 0;
    }

    public String getEvaluationString() {
        return m_FreeEvaluation;
    }

    /**
     * Turns AD domain handling off after the UI is built. It hides the domain row if one was
     * created, and getUsername then returns the bare name.
     */
    public void disableADLogonRequired() {
        m_bADLogonRequired = false;
        if (m_DomainsCombo != null && m_domainLabel != null) {
            m_DomainsCombo.setVisible(false);
            m_domainLabel.setVisible(false);
        }

    }

    public int getEvaluationInt() {
        return m_GradeEvaluation;
    }

    public String getUsername() {
        String user = m_UserName;
        if (m_bADLogonRequired && m_DomainsCombo != null) {
            int nSel = m_DomainsCombo.getSelectedIndex();
            if (nSel > 0) {
                user = user + "@" + m_DomainsCombo.getSelectedItem();
            }
        }
        RxLogWriter.LOG.debug("Username : " + user);

        return user;
    }

    public String getPassword() {
        return m_Password;
    }

    /**
     * Also clears the stored value, so a later getApproval rereads the password from the field.
     */
    public void clearPassword() {
        m_PasswordField.setText("");
        m_Password = null;
    }

    public void clearUsername() {
        // Resets track offsets so the next card swipe is measured from offset 0 again.
        m_RowPos = new int[] { 0 };
        m_UserNameField.setText("");
        m_UserNameField.setForeground(Color.BLACK);
        m_IsSwipe = false;
        m_UserName = null;
    }

    public void setUsernameFocus() {
        m_UserNameField.requestFocusInWindow();
    }

    /**
     * Stores the settings, builds the rows for user name, password and domain, and wraps them in
     * an approval layout or a login layout. It then attaches the listeners that tell typed from
     * swiped input. maketransparent and showChangePwd only affect the non-approval layout.
     */
    public void createUI(Container container,
                            final IResourceProxy resourceProxy,
                            boolean modal,
                            boolean passreq,
                            String title,
                            String error,
                            boolean cancancel,
                            boolean mustswipe,
                            boolean maketransparent,
                            boolean showChangePwd) {
        // In approval mode the help text is first set to "-". It is then replaced by one of the
        // login help strings further down.
        if (m_Approval) {
            setHelpText("-");
        }
        m_ResourceProxy = resourceProxy;
        m_Title = title;
        m_Error = error;
        m_PasswordRequired = passreq;
        m_SwipeRequired = mustswipe;
        // The settings give inclusive 1-based style columns, with defaults 1 and 9.
        m_UIDBeg = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_UID_BEG_COL, 1);
        m_UIDEnd = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_UID_END_COL, 9);
        // Turns the inclusive end into the exclusive bound substring expects. With defaults 1 and
        // 9 this gives 1..10, a 9-character slice.
        m_UIDEnd++;
        // An empty or negative range falls back to 1 and 9. For example, begin 5 and end 3 becomes
        // 5 and 4 after the increment, which fails the check.
        if ((m_UIDBeg >= m_UIDEnd) || (m_UIDBeg < 0 || m_UIDEnd < 0)) {
            m_UIDBeg = 1;
            m_UIDEnd = 9;
        }

        m_TrackNo = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_UID_TRACK_NO, 0);
        m_PassBeg = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_PASSWORD_BEG_COL, 1);
        m_PassEnd = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_PASSWORD_END_COL, 9);
        m_PassEnd++;
        if ((m_PassBeg >= m_PassEnd) || (m_PassBeg < 0 || m_PassEnd < 0)) {
            m_PassBeg = 1;
            m_PassEnd = 9;
        }
        m_PassTrackNo = RxSettings.getGN(RxSettings.KEY_GN_SEC_SWIPE_CARD_PASSWORD_TRACK_NO, 0);
        m_IsSwipe = false;
        short nDispUNChars = 25;
        // With a password the name is shown in clear and AD domains may be offered. Without one,
        // the name field masks its input.
        if (m_PasswordRequired) {

            m_UserNameFieldNP = new JTextFieldNP(nDispUNChars);
            m_UserNameField = m_UserNameFieldNP;

            if (m_bADLogonRequired) {
                m_DomainsCombo = createDomainComboBox();
            }

        }

        else {
            m_UserNameFieldNPP = new JPasswordFieldNP(nDispUNChars);
            m_UserNameField = m_UserNameFieldNPP;

        }

        // Created in every mode because clearPassword, onOK and getApproval always read it, even
        // when the password row is never added.
        m_PasswordField = new JPasswordFieldNP((short) 25);

        m_Container = new JPanel();
        m_Container.setLayout(new BoxLayout(m_Container, BoxLayout.Y_AXIS));

        JPanel swipepanel1 = createHorizontalBox();
        JLabel swipe1Label = new JLabel(ResResource.L_USERNAME);
        swipepanel1.setOpaque(false);
        swipe1Label.setOpaque(false);
        swipe1Label.setHorizontalAlignment(SwingConstants.RIGHT);
        swipepanel1.add(swipe1Label);
        swipepanel1.add(PanelFactory.createFillerX());
        swipepanel1.add(m_UserNameField);

        m_Container.add(swipepanel1);

        swipe1Label.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));
        swipe1Label.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 8));
        m_UserNameField.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));

        JPanel pswpanel = createHorizontalBox();
        JLabel pswlabel = new JLabel(ResResource.L_PASSWORD);
        pswlabel.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));
        pswlabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 8));
        m_PasswordField.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));

        JPanel domainPanel = createHorizontalBox();

        // The password and domain rows are only added when a password is required; the user-name
        // row is always present.
        if (m_PasswordRequired) {
            m_Container.add(Box.createVerticalStrut(8));
            pswpanel.setOpaque(false);
            pswlabel.setOpaque(false);
            pswlabel.setHorizontalAlignment(SwingConstants.RIGHT);
            pswpanel.add(pswlabel);
            pswpanel.add(PanelFactory.createFillerX());
            pswpanel.add(m_PasswordField);
            m_Container.add(pswpanel);

            Dimension pl1 = null;

            // The combo was created in the constructor path only under the same AD flag, so it is
            // non-null here.
            if (m_bADLogonRequired) {
                m_domainLabel = new JLabel("Domain");
                m_domainLabel.setOpaque(false);
                m_domainLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                domainPanel.add(m_domainLabel);

                ((JLabel) m_DomainsCombo.getRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
                domainPanel.add(m_DomainsCombo);
                setDefaultADDomain();

                m_Container.add(Box.createVerticalStrut(8));
                m_Container.add(domainPanel);

                m_domainLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));
                m_domainLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 8));
                m_DomainsCombo.setFont(RomexisLookAndFeel.getFont().deriveFont(14f));

                pl1 = m_domainLabel.getPreferredSize();
            }

            Dimension pl = pswlabel.getPreferredSize();
            Dimension sl1 = swipe1Label.getPreferredSize();

            // Gives every label the widest label's width so the fields start at the same x. For
            // example, labels 70 px and 64 px wide both become 70 px.
            int w = Math.max((int) pl.getWidth(), (int) sl1.getWidth());
            if (m_bADLogonRequired) {
                w = Math.max(w, (int) pl1.getWidth());
            }

            // Fixing preferred, minimum and maximum size to the same value stops BoxLayout from
            // resizing the labels.
            pl = new Dimension(w, (int) pl.getHeight());
            sl1 = new Dimension(w, (int) sl1.getHeight());

            pswlabel.setPreferredSize(pl);
            pswlabel.setMinimumSize(pl);
            pswlabel.setMaximumSize(pl);
            swipe1Label.setPreferredSize(sl1);
            swipe1Label.setMinimumSize(sl1);
            swipe1Label.setMaximumSize(sl1);
            if (m_bADLogonRequired) {

                pl1 = new Dimension(w, (int) pl1.getHeight());
                m_domainLabel.setPreferredSize(pl);
                m_domainLabel.setMinimumSize(pl);
                m_domainLabel.setMaximumSize(pl);

            }
        }

        // Outer Y-axis panel holding the optional evaluation panel above the error label and the
        // credential rows.
        m_OuterContainer = new JPanel();
        m_OuterContainer.setAlignmentX(0.5f);
        m_OuterContainer.setAlignmentY(0.5f);
        m_OuterContainer.setLayout(new BoxLayout(m_OuterContainer, BoxLayout.Y_AXIS));
        TitledBorder bt;
        // The swipe help takes priority over the password help, and the no-password help is used
        // only when neither applies.
        if (m_SwipeRequired) {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_SWIPE);
            setHelpText(ResResource.L_LOGIN_HELP_SWIPE);
        }

        else if (m_PasswordRequired) {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP);
            setHelpText(ResResource.L_LOGIN_HELP);
        }

        else {
            bt = BorderFactory.createTitledBorder(ResResource.L_LOGIN_HELP_NOPW);
            setHelpText(ResResource.L_LOGIN_HELP_NOPW);
        }

        // Only approval mode shows the help as a titled border; the login layout uses only
        // setHelpText.
        if (m_Approval) {
            m_Container.setBorder(bt);
        }

        JTabbedPane tabbedPane = new JTabbedPane();

        JPanel tpane = new JPanel();
        tpane.setLayout(new BoxLayout(tpane, BoxLayout.Y_AXIS));
        // Holds a blank of two spaces so the label keeps its height. The swipe handling later sets
        // it to the error text or a single space.
        m_SwipeError = new JLabel("  ", SwingConstants.CENTER);
        tpane.add(m_SwipeError);
        tpane.add(m_Container);

        // Approval layout: optional evaluation rows, then the credentials, then the inherited OK
        // and Cancel buttons.
        if (m_Approval) {
            m_EvaluationPanel = new JPanel();
            m_EvaluationPanel.setLayout(new BoxLayout(m_EvaluationPanel, BoxLayout.Y_AXIS));
            m_EvaluationPanel.setBorder(BorderFactory.createTitledBorder("Evaluation"));

            boolean addeval = false;

            if (m_GradeEvaluate) {
                JPanel grade = createHorizontalBox();
                m_GradeComboBox = new JComboBox<>();
                // Listener is attached before items are added. Adding the first item to an empty
                // combo selects it, and this listener stores -1 for "Choose".
                m_GradeComboBox.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        m_GradeEvaluation = m_GradeComboBox.getSelectedIndex() - 1;
                    }
                });
                m_GradeComboBox.addItem("Choose");
                // Ten string settings may each name a grade. Blank or missing ones are skipped, so
                // the list holds only the configured grades in key order.
                int gkeys[] = new int[] { 311, 312, 313, 314, 315, 316, 317, 318, 319, 320 };

                for (int key : gkeys) {
                    String g = RxSettings.getGS(key, "");
                    if (g != null && g.trim().length() > 0) {
                        m_GradeComboBox.addItem(new String(g));
                    }
                }

                // More than one item means at least one grade besides "Choose"; otherwise the
                // grade row is left out.
                if (m_GradeComboBox.getItemCount() > 1) {
                    grade.add(new JLabel("Grade:"));
                    grade.add(Box.createHorizontalStrut(2));
                    grade.add(m_GradeComboBox);
                    m_EvaluationPanel.add(grade);
                    addeval = true;
                }
            }

            // Tracks the text on every insert, remove and attribute change, so m_FreeEvaluation
            // always matches the field.
            if (m_FreeEvaluate) {
                JPanel fgrade = createHorizontalBox();
                fgrade.add(new JLabel("Free Evaluation:"));
                fgrade.add(Box.createHorizontalStrut(2));
                m_FreeEvalTextField = new JTextField(20);
                m_FreeEvalTextField.getDocument().addDocumentListener(new DocumentListener() {

                    @Override
                    public void changedUpdate(DocumentEvent de) {
                        m_FreeEvaluation = m_FreeEvalTextField.getText();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent de) {
                        m_FreeEvaluation = m_FreeEvalTextField.getText();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent de) {
                        m_FreeEvaluation = m_FreeEvalTextField.getText();
                    }
                });
                fgrade.add(m_FreeEvalTextField);
                m_EvaluationPanel.add(fgrade);
                addeval = true;
            }

            // The evaluation panel is added only if it has a row. getSwipeAndPassword may still
            // toggle its visibility, which has no effect when it was never added.
            if (addeval) {
                m_OuterContainer.add(m_EvaluationPanel);
            }

            m_OuterContainer.add(tpane);
            container.add(m_OuterContainer);
            addOkCancelPanel();

            // Hides the inherited Cancel button when cancelling is not allowed.
            if (!cancancel) {
                m_ButtonCancel.setVisible(false);
            }
        }

        else {

            // Login layout: the panels are made non-opaque so the dialog background shows through,
            // and the button row depends on whether a password is required.
            m_OuterContainer.add(tpane);
            container.add(m_OuterContainer);
            m_Container.setOpaque(false);
            m_OuterContainer.setOpaque(false);
            tabbedPane.setOpaque(false);
            tpane.setOpaque(false);
            super.setTitle(m_Title);

            JPanel loginPane = new JPanel();
            if (m_PasswordRequired) {

                // Pads the login button row to at least 212 px wide through its minimum size when
                // its preferred width is smaller.
                int minWidth = 212;
                loginPane = createLoginButtonPanel(showChangePwd);

                if (loginPane.getPreferredSize().width < minWidth) {
                    loginPane.setMinimumSize(new Dimension(minWidth, loginPane.getPreferredSize().height));
                }

                addPanel(loginPane, container);
            }

            else {
                loginPane = createOkCancelPanel();
                addPanel(loginPane, container);
            }

            // Only a JPanel content pane is made non-opaque; other containers are left as they
            // are.
            if (container instanceof JPanel) {
                ((JPanel) container).setOpaque(false);
            }
            // Recolors the whole tree except components whose background matches the given RGB.
            if (maketransparent) {
                makeTransparent(container, new Color(195, 207, 230));
            }

            if (!cancancel) {
                if (m_ButtonCancel != null) {
                    m_ButtonCancel.setVisible(false);
                }
            }
        }
        // Adds bottom spacing in both layouts after all rows are in place.
        m_Container.add(Box.createVerticalStrut(16));

        // Moves focus to the name field every time the dialog is shown, so the reader's keystrokes
        // land there.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent ce) {
                m_UserNameField.requestFocus();
            }
        });

        // All three document events go through changedUpdate, so the swipe check runs on every
        // edit.
        m_UserNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Once input is marked as swipe it stays marked until clearUsername. The text is
                // drawn in white from the first "%" or ";".
                if (!m_IsSwipe) {

                    // card swipe input starts with "%" or ";"
                    if ((m_UserNameField.getText().startsWith("%")) || (m_UserNameField.getText().startsWith(";"))) {
                        m_IsSwipe = true;
                        // Changing the field's colour is deferred to the event queue rather than
                        // done inside the document notification.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m_UserNameField.setForeground(Color.WHITE);
                            }
                        });
                    }

                }
                // When swipe is required, the first typed character that does not start card input
                // shows an error.
                if (m_UserNameField.getText().length() > 0 && m_SwipeRequired && !m_IsSwipe) {
                    JOptionPane.showMessageDialog(container, "To authorize you must use a valid swipe card.",
                                    "Swipe Card Input Required", JOptionPane.ERROR_MESSAGE);

                    // Deferred because a Swing document cannot be changed while it is notifying
                    // listeners. Clearing the text fires removeUpdate with empty text, which does
                    // not trigger the error again.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (cancancel) {
                                onCancel();
                            }

                            else {
                                m_UserNameField.setText("");
                            }
                        }
                    });
                }
            }
        });

        // Fires on each Enter, which the reader sends at the end of each track as well as the user
        // on manual entry.
        m_UserNameField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Appends the current text length, which is where the next track starts. For
                // example, "%ABCDEFGHIJ?" then Enter turns {0} into {0, 12}.
                int i = m_RowPos.length;
                int temppos[] = new int[i + 1];
                int j;
                for (j = 0; j < i; j++) {
                    temppos[j] = m_RowPos[j];
                }
                temppos[j] = m_UserNameField.getText().length();
                m_RowPos = temppos;

                // Tests the whole text, not the last track, so once card input begins every Enter
                // takes this branch.
                if ((m_UserNameField.getText().startsWith("%")) || (m_UserNameField.getText().startsWith(";"))) {
                    m_IsSwipe = true;
                    // Each Enter restarts the 500 ms wait, so the timer only fires half a second
                    // after the last track.
                    if (m_TimerOn) {
                        m_Timer.stop();
                        m_TimerOn = false;
                    }

                    if (!m_TimerOn) {
                        m_TimerOn = true;
                        Action switchFocus = new AbstractAction() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The timer repeats by default, so it is stopped first to make
                                // this run once.
                                m_Timer.stop();
                                String tName = checkUsername(m_UserNameField.getText());

                                // A slice shorter than the configured width means the swipe was
                                // incomplete. For example, defaults need 9 characters; with fewer,
                                // the field is cleared and the error is shown.
                                if (tName.length() < (m_UIDEnd - m_UIDBeg)) {
                                    clearUsername();
                                    m_TimerOn = false;
                                    m_SwipeError.setText(ResResource.T_ERR_SWIPE);
                                }

                                else {
                                    m_SwipeError.setText(" ");

                                    // When the card also holds a full password, the dialog
                                    // completes without any typing. Otherwise the user is sent to
                                    // the password field to type it.
                                    if (m_PasswordRequired) {

                                        String tPassword = checkPassword(m_UserNameField.getText());
                                        if (tPassword.length() < (m_PassEnd - m_PassBeg)) {
                                            m_PasswordField.requestFocus();
                                        }

                                        else {
                                            m_PasswordField.setText(tPassword);
                                            onOK();
                                        }
                                    }

                                    else {
                                        onOK();
                                    }

                                }
                            }
                        };
                        // Swing Timer, so the check runs on the event thread 500 ms after the last
                        // Enter.
                        m_Timer = new Timer(500, switchFocus);
                        m_Timer.start();
                    }

                }

                else {
                    // Typed input: Enter moves on to the password, or confirms right away when no
                    // password is needed.
                    m_IsSwipe = false;
                    m_SwipeError.setText(" ");

                    if (m_PasswordRequired) {
                        m_PasswordField.requestFocus();
                    }

                    else {
                        onOK();
                    }
                }
            }
        });

        // Enter in the password field confirms the dialog.
        m_PasswordField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

    }

    /**
     * Builds the domain list from the no-domain placeholder plus the semicolon-separated,
     * lowercased and trimmed entries of a string setting. For example, "A.com; b.com;a.com" gives
     * [placeholder, a.com, b.com].
     */
    protected JComboBox<String> createDomainComboBox() {

        m_comboBoxItems.add(ResResource.L_AD_NO_DOMAIN);
        String domains = RxSettings.getGS(23, "");

        if (domains.isEmpty()) {
            RxLogWriter.LOG.debug("No domains given for AD Domains field");
        } else {
            domains = domains.toLowerCase();
            StringTokenizer tokenizerD = new StringTokenizer(domains, ";");
            // The first token is added without a duplicate check. The loop below checks later
            // tokens against what is already in the list.
            String strKey = tokenizerD.nextToken();

            String strKeyTrimmed = strKey.trim();
            m_comboBoxItems.add(strKeyTrimmed);

            while (tokenizerD.hasMoreElements()) {
                strKey = tokenizerD.nextToken();
                strKeyTrimmed = strKey.trim();
                if (m_comboBoxItems.contains(strKeyTrimmed) == false) {
                    m_comboBoxItems.add(strKeyTrimmed);
                }
            }
        }

        JComboBox<String> combo = new JComboBox<>(m_comboBoxItems);

        return combo;

    }

    protected void setDefaultADDomain() {
        // Only on Windows, and only if there are real domains: selects the entry equal to the
        // lowercased USERDNSDOMAIN environment variable. Otherwise the placeholder stays selected.
        if (RxTools.isWindowsOS()) {
            if (m_comboBoxItems.size() > 1) {
                String userDomain = System.getenv("USERDNSDOMAIN");
                if (userDomain != null) {
                    userDomain = userDomain.toLowerCase();
                    // Starts at -1 and is increased before each comparison, so it equals the index
                    // of the current item.
                    int nSel = -1;
                    for (String cbdomain : m_comboBoxItems) {
                        nSel++;
                        if (cbdomain.equals(userDomain)) {
                            m_DomainsCombo.setSelectedIndex(nSel);
                            break;
                        }
                    }
                }
            }

        }
        // Runs on every platform after the selection step, so the layout reflects the new
        // selection.
        validate();
    }

    /**
     * Row with an optional change-password button on the left and, pushed right by glue, the first
     * component from the inherited createOkButton.
     */
    protected JPanel createLoginButtonPanel(boolean showChangePwd) {
        JComponent[] buttons = createOkButton();

        LayoutTools.checkMinWidth(buttons);

        Action actionChangePassword = new AbstractAction(RxText.L_CHANGE_PWD) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                onChangePassword();
            }
        };
        JButton buttonChangePwd = new JButton(actionChangePassword);

        buttonChangePwd.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The change-password button is left out when AD logon is on, even if the caller asks for
        // it.
        if (showChangePwd && !m_bADLogonRequired) {
            panel.add(buttonChangePwd);
            panel.add(Box.createHorizontalStrut(14));
        }
        panel.add(Box.createHorizontalGlue());

        panel.add(PanelFactory.createFillerX());

        panel.add(buttons[0]);
        return panel;
    }

    /**
     * Walks the component tree recursively. Any JComponent whose background RGB differs from the
     * given colour (alpha ignored) and is not the fade-box text colour becomes non-opaque, and
     * labels among them take that text colour.
     */
    private void makeTransparent(Container container,
                                    Color not) {
        int cc = container.getComponentCount();

        for (int i = 0; i < cc; i++) {
            Component c = container.getComponent(i);
            if (c instanceof JComponent) {
                Color bg = ((JComponent) c).getBackground();
                if (((bg.getRed() != not.getRed()) || (bg.getGreen() != not.getGreen()) || (bg.getBlue() != not.getBlue()))
                                && !bg.equals(FadeBoxPanel.m_TextColor)) {
                    ((JComponent) c).setOpaque(false);
                    if (c instanceof JLabel) {
                        ((JLabel) c).setForeground(FadeBoxPanel.m_TextColor);
                    }
                }
            }

            // Recursion runs for every container whether or not it was recolored, so children of
            // excluded panels are still processed.
            if (c instanceof Container) {
                makeTransparent((Container) c, not);
            }
        }
    }

    /**
     * Climbs parent links to the top-level component and casts it to Frame.
     */
    private static final Frame getFrame(Component p) {
        Component t;
        for (t = p; t.getParent() != null; t = (Component) t.getParent())
            ;
        return (Frame) t;
    }

    /**
     * RxDialog windows use setLocationRelativeTo. Other windows are centred by hand: for example,
     * a component 800 px wide at screen x 100 and a window 300 px wide give x = (800-300)/2 + 100
     * = 350.
     */
    public static void centerOnComponent(Component c,
                                            Window window) {
        if (window instanceof RxDialog) {
            ((RxDialog) window).setLocationRelativeTo(c);

        }

        else {
            Dimension wnddim = window.getSize();

            int x = (c.getWidth() - wnddim.width) / 2 + c.getLocationOnScreen().x;
            int y = (c.getHeight() - wnddim.height) / 2 + c.getLocationOnScreen().y;
            window.setLocation(x, y);
        }
    }

    /**
     * Resets all input, evaluation and swipe state from the previous use, then centres the dialog
     * on the caller's frame, packs it and shows it.
     */
    private void getSwipeAndPassword(final Component c,
                                    final String title) {
        if (!m_Approval) {
            setTitle(title);
        }
        clearUsername();
        clearPassword();
        if (m_GradeComboBox != null) {
            m_GradeComboBox.setSelectedIndex(0);
        }
        if (m_FreeEvalTextField != null) {
            m_FreeEvalTextField.setText("");
        }

        // The evaluation panel is hidden only when neither this call nor the enforce setting asks
        // for evaluation. m_EvaluationPanel exists only in approval mode, hence this guard.
        if (m_Approval) {

            if (!m_MustEvaluate && !m_EnforceEvaluate) {
                m_EvaluationPanel.setVisible(false);
            }

            else {

                m_EvaluationPanel.setVisible(true);
            }
        }

        m_FreeEvaluation = null;
        m_GradeEvaluation = -1;
        m_SwipeError.setText(" ");
        m_TimerOn = false;
        m_WasCancelled = false;
        // Centring happens before pack, so the position is computed from the size the dialog had
        // beforehand.
        centerOnComponent(getFrame(c), this);
        this.pack();
        setVisible(true);
    }

    /**
     * The mustevaluate flag stays set for later calls to getApproval(Component) until it is
     * changed again.
     */
    public CUser getApproval(Component c,
                                    boolean mustevaluate) {
        m_MustEvaluate = mustevaluate;
        return getApproval(c);
    }

    /**
     * Shows the dialog and, after it returns, builds a User from the stored name and password for
     * LoginModule.login. The stored values come from onOK or onCancel, or else from the fields. It
     * returns null on any exception, and shows IncorrectUserException messages only when the
     * dialog was not cancelled.
     */
    public CUser getApproval(Component c) {
        getSwipeAndPassword(c, m_Title);

        // Fallbacks for when the dialog closed without onOK, for example through onChangePassword,
        // which stores only the name.
        if (m_UserName == null) {
            m_UserName = m_UserNameField.getText();
        }
        if (m_Password == null) {
            m_Password = new String(m_PasswordField.getPassword());
        }

        if (m_UserName == null) {
            return null;
        }

        // The AD flags go to login as they stand now, so a prior disableADLogonRequired call also
        // turns AD off here.
        try {
            User user = new User();
            user.setUsername(m_UserName);
            user.setPassword(m_Password);

            return LoginModule.login(m_ResourceProxy, null, m_PasswordRequired, user, m_bADLogonRequired, true, m_bADSLLRequired,m_bADUseNestedGroups);
        } catch (IncorrectUserException e) {
            // After a cancel the name is empty, so a login failure is expected and not reported.
            if (!m_WasCancelled) {
                JOptionPane.showMessageDialog(getFrame(c), m_Error + ": " + e.getMessage(), m_Title,
                                JOptionPane.ERROR_MESSAGE);
            }
            return null;
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
            return null;
        }
    }

    /**
     * Returns the user-id slice of track m_TrackNo, or "" if that track was never recorded or is
     * too short. Callers compare its length with the configured width.
     */
    private String checkUsername(String uname) {
        String s = "";
        try {
            // Moves the start to the track's offset before taking the column range. For example,
            // offset 0 and default columns 1..10 on "%ABCDEFGHIJ?" gives "ABCDEFGHI".
            uname = uname.substring(m_RowPos[m_TrackNo]);
            uname = uname.substring(m_UIDBeg, m_UIDEnd);
            s = uname;
        } catch (IndexOutOfBoundsException e) {
            RxLogWriter.LOG.debug("Username too short.");
        }
        return s;
    }

    /**
     * Same extraction as checkUsername, using the password track and columns.
     */
    private String checkPassword(String uname) {
        String s = "";
        try {
            uname = uname.substring(m_RowPos[m_PassTrackNo]);
            uname = uname.substring(m_PassBeg, m_PassEnd);
            s = uname;
        } catch (IndexOutOfBoundsException e) {
            RxLogWriter.LOG.debug("Password too short.");
        }
        return s;
    }

    public boolean isSwipe() {
        return m_IsSwipe;
    }

    /**
     * Hides the dialog and stores the typed or swiped credentials for getApproval.
     */
    @Override
    public void onOK() {
        m_WasCancelled = false;
        this.setVisible(false);

        m_UserName = m_UserNameField.getText();

        // check domain
        StringTokenizer  token = new StringTokenizer(m_UserName,"@");
        if(token.countTokens()>1) {  // domain as input in username
            String ADusername = token.nextToken();
            m_UserName = ADusername + "@" + token.nextToken().toLowerCase();
        }

        m_Password = new String(m_PasswordField.getPassword());

        // Swiped text is replaced with just the user-id columns; the password was already put into
        // the password field by the swipe timer.
        if ((m_UserName.startsWith("%") || m_UserName.startsWith(";"))) {
            m_UserName = checkUsername(m_UserName);
        }
    }

    /**
     * Hides the dialog with only the name stored, so getApproval reads the password from the
     * field.
     */
    public void onChangePassword() {
        m_WasCancelled = false;
        this.setVisible(false);

        m_UserName = m_UserNameField.getText();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Sets the name to "" rather than null, so getApproval still calls login, and m_WasCancelled
     * suppresses the error dialog.
     */
    @Override
    public void onCancel() {
        // Clearing the field fires the document listener with empty text, which skips the
        // swipe-required check.
        m_UserNameField.setText("");
        m_UserName = "";
        m_WasCancelled = true;
        this.setVisible(false);
    }

}
