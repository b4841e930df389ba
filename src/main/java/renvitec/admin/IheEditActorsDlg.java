/*
 * Runs a modal editing dialog for one actor record. Picking a profile fills the actor-type list,
 * and picking an actor type decides which input fields and labels are shown. When an existing
 * actor is passed in, its stored attributes fill the fields and its profile and type are
 * preselected, which drives the same listeners. On OK, the selection becomes a new IHEActor, the
 * visible fields are validated and written as numbered attributes into a new CIHEActor, and that
 * object replaces the edited one, which getEditedActor returns. If anything fails, the dialog
 * stays open.
 */
package renvitec.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.SettingsFieldValidator;
import belsatec.types.ValidationException;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.tools.RxLogWriter;
import ralradex.types.CIHEActor;
import ralradex.types.CIHEActor.ActorType;
import ralradex.typesg.IHEActor;

/**
 * Dialog zur Bearbeitung der Parameter eines
 * bestimmten Akteurs
 *
 */
public class IheEditActorsDlg extends RxDialog
{

    private LinkedList<CIHEActor> m_CActorList;

    /**
     * Holds every Profiles enum value in declaration order; ProfileListModel reads it live, and
     * initActor relies on this order when it looks up the index of the stored profile.
     */
    private ArrayList<ActorType.Profiles> m_ProfileList;

    private JList<ActorType.Profiles> m_ProfileJList;

    /**
     * Holds the actor types of the currently selected profile; the profile listener clears and
     * refills it, and ActorListModel reads it live.
     */
    private ArrayList<ActorType.Actors> m_ActorList;

    private JList<ActorType.Actors> m_ActorJList;

    /**
     * Set by the actor-list listener and reset to null on every profile change; getActor needs
     * both this and m_SelectedProfile to be non-null.
     */
    private ActorType.Actors m_SelectedActorType;

    private ActorType.Profiles m_SelectedProfile;

    /**
     * Starts as the actor passed in, or null for a new one; it is replaced by a freshly built
     * instance only when insertActor succeeds, so until then getEditedActor returns the original.
     */
    private CIHEActor m_CActor;

    /**
     * Die IP eines PACS, PPS etc.
     */
    private RxTextField m_IP_Address;

    /**
     * Der Port eines PACS, PPS etc.
     */
    private RxTextField m_Port;

    /**
     * Der URI eines PACS, PPS etc.
     */
    private RxTextField m_URI;

    /**
     * Soll TLS verwendet werden?
     */
    private JCheckBox m_EnableTlsPix;

    /**
     * Root UID für den XDS Dienst
     */
    private RxTextField m_DeviceRootID;

    /**
     * HL7 Applikations IDs
     */
    private RxTextField m_AppNamespaceId;

    /**
     * Written to attribute 12 and always shown or hidden together with the namespace field.
     */
    private RxTextField m_AppUniversalId;

    /**
     * Breite der Scrollfenster für Profile und Akteurtypen
     */
    private static final int WIDTH = 275;

    /**
     * Höhe der Scrollfenster für Profile und Akteurtypen
     */
    private static final int HEIGHT = 150;

    /**
     * Konstruktor
     */
    public IheEditActorsDlg(Frame owner, String title, Component source, CIHEActor cActor, LinkedList<CIHEActor> cActorList)
    {
        // The base dialog must exist before init builds the content pane and packs it.
        super(owner, title, true, true, false);

        // Builds the components first, because initActor writes into the fields and selects list
        // entries that create_GUI creates.
        init(source, cActor, cActorList);
    }

    /**
     * Initialisierung der Instanz
     */
    private void init(Component source, CIHEActor cActor, LinkedList<CIHEActor> cActorList)
    {
        m_CActor = cActor;
        m_CActorList = cActorList;
        create_GUI(source);

        initActor();
    }

    /**
     * Liefert den modifizierten Akteur
     */
    public CIHEActor getEditedActor()
    {
        // Returns the instance built by the last successful OK, or otherwise whatever was passed
        // to the constructor.
        return m_CActor;
    }

    /**
     * Erzeugt die GUI
     */
    private void create_GUI(Component source)
    {
        Container contentPane = getContentPane();

        // Restricts the port field to whole numbers from 0 to 65535.
        m_Port = new RxTextField(5, 4);
        m_Port.setMinValue(0);
        m_Port.setMaxValue(65535);
        m_Port.setNumberOfDecimals(0);
        m_Port.setHorizontalAlignment(JTextField.RIGHT);

        m_DeviceRootID = new RxTextField(32);
        m_URI = new RxTextField(32);
        m_IP_Address = new RxTextField(32);
        m_AppNamespaceId = new RxTextField(32);
        m_AppUniversalId = new RxTextField(32);
        // Caps every text field at 250 characters.
        m_DeviceRootID.setMaxLength(250);
        m_URI.setMaxLength(250);
        m_AppNamespaceId.setMaxLength(250);
        m_AppUniversalId.setMaxLength(250);
        m_IP_Address.setMaxLength(250);

        m_EnableTlsPix = new JCheckBox();

        String[] labels = {AdmText.L_URI + " ", 
        				   AdmText.L_IP_ADDRESS, 
        				   AdmText.L_PORT, 
        				   AdmText.L_APPLICATION_NAMESPACE + " ", 
        				   AdmText.L_APPLICATION_UID + " ", 
        				   AdmText.L_SENDER_ROOT_ID + " ", 
        				   AdmText.L_ENABLE_TLS};
        
        // Must stay in the same order as labels, because the label lookups below assume that the
        // k-th label sits at position 2k of the input panel.
        JComponent[] fields = {m_URI, m_IP_Address, m_Port, m_AppNamespaceId, m_AppUniversalId, m_DeviceRootID, m_EnableTlsPix};
        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);

        // Panel mit den IDs speichern um diese verstecken zu können
        Component[] components = panel.getComponents();
        // Relies on the first child of the input panel holding labels and fields in alternating
        // order, label first; the labels are kept so they can be hidden along with their fields.
        JPanel helper = (JPanel) components[0];

        // For example, the port is the third label and field pair (k = 2), so its label is at
        // index 4, and the TLS label (k = 6) is at index 12.
        final JLabel uriId = (JLabel) helper.getComponents()[0];
        final JLabel ipId = (JLabel) helper.getComponents()[2];
        final JLabel portId = (JLabel) helper.getComponents()[4];
        final JLabel namespaceId = (JLabel) helper.getComponents()[6];
        final JLabel universalId = (JLabel) helper.getComponents()[8];
        final JLabel senderRootId = (JLabel) helper.getComponents()[10];
        final JLabel tlsId = (JLabel) helper.getComponents()[12];

        // Lists the profiles in enum declaration order, which is the order the profile list
        // displays.
        m_ProfileList = new ArrayList<ActorType.Profiles>();
        for (ActorType.Profiles profile : ActorType.Profiles.values())
        {
            m_ProfileList.add(profile);
        }

        m_ProfileJList = new JList<ActorType.Profiles>(new ProfileListModel());

        m_ProfileJList.addListSelectionListener(new ListSelectionListener()
        {

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Hides all input fields until an actor type of the new profile is chosen; only
                // the actor listener shows them again.
                panel.setVisible(false);

                @SuppressWarnings("unchecked")
                JList<ActorType.Profiles> source = (JList<ActorType.Profiles>) e.getSource();

                m_SelectedProfile = source.getSelectedValue();

                // Refills the shared actor list in the order that ActorType.getActors returns for
                // the selected profile.
                m_ActorList.clear();
                for (ActorType.Actors actor : ActorType.getActors(m_SelectedProfile))
                {
                    m_ActorList.add(actor);
                }
                // Installs a fresh model because the list models fire no change events when their
                // backing list changes; this also drops the old actor selection.
                m_ActorJList.setModel(new ActorListModel());

                // Zurücksetzen der aktuellen Auswahl, damit das gegebenenfalls
                // vorher ausgewählte Element scheinbar neu ausgewählt werden
                // kann
                m_SelectedActorType = null;

                // Resizes the dialog to the hidden panel and the new actor list.
                pack();
            }
        });

        JPanel scrollPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        scrollPanel.add(Box.createHorizontalGlue());

        JScrollPane spProfile = new JScrollPane();
        spProfile.getViewport().add(m_ProfileJList);
        spProfile.setAlignmentY((float) 0.0);
        spProfile.setAlignmentX((float) 0.0);
        // Both list scroll panes get the same fixed size, WIDTH by HEIGHT.
        LayoutTools.setComponentSize(spProfile, WIDTH, HEIGHT);
        spProfile.setBorder(BorderFactory.createTitledBorder(AdmText.L_PROFILES));
        ((TitledBorder) spProfile.getBorder()).setTitleColor(Color.BLACK);
        scrollPanel.add(spProfile);

        // Created before any selection can happen, because the profile listener clears and refills
        // this list.
        m_ActorList = new ArrayList<ActorType.Actors>();

        m_ActorJList = new JList<ActorType.Actors>(new ActorListModel());

        m_ActorJList.addListSelectionListener(new ListSelectionListener()
        {

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                @SuppressWarnings("unchecked")
                JList<ActorType.Actors> source = (JList<ActorType.Actors>) e.getSource();

                // The selected value is null when the selection is cleared, for example after the
                // profile listener replaces the model; the panel then stays hidden.
                if (source.getSelectedValue() != null)
                {
                    panel.setVisible(true);

                    m_SelectedActorType = source.getSelectedValue();

                    // Builds a temporary actor only to read the numeric type of the chosen profile
                    // and type pair.
                    IHEActor actor = getActor();

                    // Sichtbarkeit der Eingabefelder je nach Akteurtyp
                    switch (actor.getType())
                    {
                    // Each case sets a field and its label to the same visibility; the TLS box is
                    // shown in every listed case, and the URI field is shown only for types 9 and
                    // 10, where the IP field is hidden.
                    case 3:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(true);
                        namespaceId.setVisible(true);
                        m_AppUniversalId.setVisible(true);
                        universalId.setVisible(true);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);

                        break;
                    case 4:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(false);
                        namespaceId.setVisible(false);
                        m_AppUniversalId.setVisible(false);
                        universalId.setVisible(false);
                        m_DeviceRootID.setVisible(true);
                        senderRootId.setVisible(true);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 5:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(false);
                        namespaceId.setVisible(false);
                        m_AppUniversalId.setVisible(false);
                        universalId.setVisible(false);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 6:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(false);
                        namespaceId.setVisible(false);
                        m_AppUniversalId.setVisible(false);
                        universalId.setVisible(false);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 7:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(true);
                        portId.setVisible(true);
                        m_AppNamespaceId.setVisible(true);
                        namespaceId.setVisible(true);
                        m_AppUniversalId.setVisible(true);
                        universalId.setVisible(true);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 8:
                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(true);
                        portId.setVisible(true);
                        m_AppNamespaceId.setVisible(true);
                        namespaceId.setVisible(true);
                        m_AppUniversalId.setVisible(true);
                        universalId.setVisible(true);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;

                    case 9:
                        m_URI.setVisible(true);
                        uriId.setVisible(true);
                        m_IP_Address.setVisible(false);
                        ipId.setVisible(false);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(false);
                        namespaceId.setVisible(false);
                        m_AppUniversalId.setVisible(false);
                        universalId.setVisible(false);
                        m_DeviceRootID.setVisible(true);
                        senderRootId.setVisible(true);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 10:
                        m_URI.setVisible(true);
                        uriId.setVisible(true);
                        m_IP_Address.setVisible(false);
                        ipId.setVisible(false);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(false);
                        namespaceId.setVisible(false);
                        m_AppUniversalId.setVisible(false);
                        universalId.setVisible(false);
                        m_DeviceRootID.setVisible(true);
                        senderRootId.setVisible(true);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;
                    case 11:

                        m_URI.setVisible(false);
                        uriId.setVisible(false);
                        m_IP_Address.setVisible(true);
                        ipId.setVisible(true);
                        m_Port.setVisible(false);
                        portId.setVisible(false);
                        m_AppNamespaceId.setVisible(true);
                        namespaceId.setVisible(true);
                        m_AppUniversalId.setVisible(true);
                        universalId.setVisible(true);
                        m_DeviceRootID.setVisible(false);
                        senderRootId.setVisible(false);
                        m_EnableTlsPix.setVisible(true);
                        tlsId.setVisible(true);
                        break;

                    // For any other type, the visibility left by the previous selection stays as
                    // it is.
                    default:
                    }

                    // Resizes the panel to the preferred size of the fields that are now visible
                    // before the dialog is packed.
                    panel.setSize(panel.getPreferredSize());

                    pack();
                }
            }
        });

        JScrollPane spActor = new JScrollPane();
        spActor.getViewport().add(m_ActorJList);
        spActor.setAlignmentY((float) 0.0);
        spActor.setAlignmentX((float) 0.0);
        LayoutTools.setComponentSize(spActor, WIDTH, HEIGHT);
        spActor.setBorder(BorderFactory.createTitledBorder(AdmText.L_ACTOR_TYPES));
        ((TitledBorder) spActor.getBorder()).setTitleColor(Color.BLACK);
        scrollPanel.add(spActor);

        contentPane.add(scrollPanel);
        contentPane.add(PanelFactory.createFillerY(25));

        // The input panel starts hidden and appears only once an actor type is selected.
        panel.setVisible(false);
        contentPane.add(panel);

        JComponent[] panels = {scrollPanel, panel};
        contentPane.setBounds(10, 10, 10, 10);
        // Gives the list row and the input panel the same size so that the two line up.
        LayoutTools.makeSameSize(panels, (short) 1);

        // Creates the OK and Cancel buttons before the panel that holds them is added.
        createOkCancelButtons();

        panel.setSize(panel.getPreferredSize());
 
        addOkCancelPanel();

        // Packs before positioning, because setLocationRelativeTo centres the window using its
        // current size.
        pack();

        setLocationRelativeTo(source);
    }

    /**
     * Aktuelle Parameterwerte eintragen
     */
    private void initActor()
    {
        // For a new actor, no field is filled and nothing is selected, so the input panel stays
        // hidden.
        if (m_CActor != null)
        {
            IHEActor actor = m_CActor.getActor();
            m_DeviceRootID.setText(m_CActor.getStringAttrib(13));
            m_URI.setText(m_CActor.getStringAttrib(0));
            m_IP_Address.setText(m_CActor.getStringAttrib(1));
            // Any positive value of attribute 14 checks the TLS box.
            m_EnableTlsPix.setSelected(m_CActor.getIntAttrib(14) > 0);
            m_AppNamespaceId.setText(m_CActor.getStringAttrib(11));
            m_AppUniversalId.setText(m_CActor.getStringAttrib(12));
            int portAttrib = m_CActor.getIntAttrib(2);
            // A stored port of -1 or lower shows an empty field; for example, -1 gives "", while
            // 104 gives "104".
            if (portAttrib <= -1)
            {
                m_Port.setText("");
            }
            else
            {
                m_Port.setText(Integer.toString(m_CActor.getIntAttrib(2)));
            }

            int type = actor.getType();
            ActorType at = ActorType.instanceFromType(type);

            // Finds the profile by its position in m_ProfileList, which holds the enum values in
            // declaration order.
            int profileIndex = m_ProfileList.indexOf(at.getProfile());

            List<ActorType.Actors> selectedActors = Arrays.asList(ActorType.getActors(at.getProfile()));

            // This index is valid in m_ActorList because both lists come from ActorType.getActors
            // for the same profile, in the same order.
            int actorIndex = selectedActors.indexOf(at.getActor());

            // Selects the profile first so that its listener rebuilds the actor model; the actor
            // selection that follows then fires the actor listener, which sets field visibility
            // and m_SelectedActorType.
            m_ProfileJList.setSelectedIndex(profileIndex);
            m_ActorJList.setSelectedIndex(actorIndex);

            pack();
        }
    }

    /**
     * Actor selektiert, jetzt wird die entsprechende Actor Instanz und die
     * dazu gehörenden Attributnamen und Defaultwerte gesucht.
     */
    @Override
    protected void onOK()
    {
        // On failure, the dialog stays open so the input can be corrected; the helpers have
        // already shown the message.
        if (!insertActor())
        {
            return;
        }

        dispose();
    }

    /**
     * Parameter an die IHE-Actor Instanz übergeben
     */
    private boolean insertActor()
    {
        // getActor has already warned the user when the profile or the actor type is missing.
        IHEActor actor = getActor();
        if (actor == null)
        {
            return (false);
        }

        CIHEActor cActor = null;
        try
        {
            // benötigte Attribute für den Akteur anlegen
            if (m_CActor != null)
            {
                // Carries the ID of the actor being edited over to the new instance, so the result
                // keeps the identity of the original.
                actor.setActorID(m_CActor.getActorID());
            }
            // Builds a new CIHEActor for the chosen type; the edited instance itself is never
            // modified.
            cActor = new CIHEActor(actor, null);

            if (!updateAttributes(cActor))
            {
                return false;
            }
            // m_CActor is swapped only after validation and all attribute writes have succeeded.
            m_CActor = cActor;

            return true;
        }
        catch (Throwable e)
        {
            // Catches any Throwable from building or filling the actor and shows it after the
            // failure text.
            JOptionPane.showMessageDialog(this, AdmText.L_CREATE_ACTOR_FAIL + e, this.getTitle(), JOptionPane.ERROR_MESSAGE);
            return (false);
        }
    }

    /**
     * Checks only the fields that the current actor type shows, so hidden fields cannot block
     * saving; the first failing check throws, and the later ones do not run.
     */
    private void validateInputsBeforeSave() throws ValidationException
    {
        if (m_IP_Address.isVisible())
        {
            SettingsFieldValidator.validateStringNotNull(m_IP_Address.getText(), AdmText.L_IP_ADDRESS);
        }

        if (m_Port.isVisible())
        {
            RxLogWriter.LOG.debug("Invalid port! at preval!");
            // Checks the raw text, so an empty or out-of-range port is rejected here even though
            // updateAttributes turned it into -1.
            SettingsFieldValidator.validatePort(m_Port.getText(), AdmText.L_PORT);
        }

        if (m_URI.isVisible())
        {
            // Validates the URI text as typed, before updateAttributes adds a scheme to it.
            SettingsFieldValidator.validateURI(m_URI.getText(), AdmText.L_URI);
        }

        if (m_DeviceRootID.isVisible())
        {
            SettingsFieldValidator.validateUID(m_DeviceRootID.getText(), AdmText.L_SENDER_ROOT_ID);
        }

        if (m_AppNamespaceId.isVisible())
        {
            SettingsFieldValidator.validateNamespaceID(m_AppNamespaceId.getText(), AdmText.L_NAMESPACE_ID);
        }

        if (m_AppUniversalId.isVisible())
        {
            SettingsFieldValidator.validateUID(m_AppUniversalId.getText(), AdmText.L_UNIVERSAL_ID);
        }
    }

    /**
     * Attributnamen und Defaultwerte anpassen, an die CIHEActor Instanz
     * übergeben
     */
    private boolean updateAttributes(CIHEActor cActor)
    {
        int enableTls = 0;

        // Stored as an integer, 1 when checked and 0 otherwise, which matches the "> 0" test in
        // initActor.
        enableTls = m_EnableTlsPix.isSelected() ? 1 : 0;
        String ipAddress = m_IP_Address.getText();
        String rootId = m_DeviceRootID.getText();
        String universalId = m_AppUniversalId.getText();
        String namespaceId = m_AppNamespaceId.getText();
        Integer port = -1;
        try
        {
            // Surrounding spaces are trimmed, so " 104 " gives 104; text that is not a number,
            // such as "", leaves port at -1.
            port = Integer.valueOf(m_Port.getText().trim());
        }
        catch (NumberFormatException e)
        {
        }

        String protocol = (enableTls > 0) ? "https://" : "http://";

        String URI = m_URI.getText();

        if (!uriHasScheme(URI))
        {
            URI = protocol + URI;
        }

        try
        {
            // Validation runs before any replaceAttribute call, so a rejected input leaves cActor
            // without these values.
            validateInputsBeforeSave();
        }
        catch (ValidationException ex)
        {
            RxLogWriter.LOG.debug(ex.toString());
            JOptionPane.showMessageDialog(null, ex.getMessage());
            // Returning false keeps the dialog open, and m_CActor is left unchanged.
            return false;
        }

        // enable tls
        cActor.replaceAttribute(14, enableTls);

        // Actor URI
        cActor.replaceAttribute(0, m_URI.isVisible() ? URI : "");

        // root id
        cActor.replaceAttribute(13, m_DeviceRootID.isVisible() ? rootId : "");

        // ip adresse
        cActor.replaceAttribute(1, m_IP_Address.isVisible() ? ipAddress : "");

        // port
        cActor.replaceAttribute(2, m_Port.isVisible() ? port.intValue() : -1);

        // application namespace id
        cActor.replaceAttribute(11, m_AppNamespaceId.isVisible() ? namespaceId : "");

        // application universal id
        cActor.replaceAttribute(12, m_AppUniversalId.isVisible() ? universalId : "");

        // All seven attributes have been written by this point; fields hidden for this type are
        // stored as "" or -1, so values entered for an earlier type are not saved.
        return (true);
    }

    /**
     * Liefert entsprechende IHE-Actor Instanz
     */
    private IHEActor getActor()
    {
        // Stays 0 only on the path that returns null.
        int actorType = 0;

        if ((m_SelectedProfile != null) && (m_SelectedActorType != null))
        {
            // Maps the profile and type pair to the numeric type that the visibility switch and
            // initActor work with.
            ActorType at = new ActorType(m_SelectedProfile, m_SelectedActorType);
            actorType = at.getActorType();
            IHEActor actor = new IHEActor();
            // The returned actor carries only its type; insertActor adds the ID and CIHEActor adds
            // the attributes.
            actor.setType(actorType);

            return (actor);
        }
        else
        {
            // Warns with the dialog as parent; callers must treat the null return as a cancelled
            // step.
            JOptionPane.showMessageDialog(this, AdmText.L_ACTOR_TYPE + " " + ResBase.T_IS_REQUIRED, this.getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return (null);
        }
    }

    /**
     * Reads m_ProfileList directly and never fires change events, so changes to that list appear
     * only when a new model is installed.
     */
    private class ProfileListModel extends AbstractListModel<ActorType.Profiles>
    {

        @Override
        public ActorType.Profiles getElementAt(int index)
        {
            // An index outside the list gives null instead of throwing.
            if ((m_ProfileList != null) && (index >= 0) && (index <= m_ProfileList.size() - 1))
                return m_ProfileList.get(index);
            else
                return (null);
        }

        @Override
        public int getSize()
        {
            if (m_ProfileList == null)
            {
                return (0);
            }
            else
            {
                return (m_ProfileList.size());
            }
        }
    }

    /**
     * Reads m_ActorList directly, which is why the profile listener installs a new instance after
     * each refill.
     */
    private class ActorListModel extends AbstractListModel<ActorType.Actors>
    {

        @Override
        public ActorType.Actors getElementAt(int index)
        {
            // An index outside the list gives null, so a stale index after a refill cannot throw.
            if ((m_ActorList != null) && (index >= 0) && (index <= m_ActorList.size() - 1)) 
            	return m_ActorList.get(index);
            else
            	return (null);
        }

        @Override
        public int getSize()
        {
            // A null list counts as empty.
            if (m_ActorList == null)
            {
                return (0);
            }
            else
            {
                return (m_ActorList.size());
            }
        }
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * Validates an URI
     * 
     * @param uri The URI
     * @return True if the provided URI is valid otherwise false
     */
    public static boolean validateURI(String uri)
    {
        URI u;
        try
        {
            // Parses with java.net.URI; any parse error makes the result false.
            u = new URI(uri);
        }
        catch (Exception e)
        {
            return false;
        }
        if ((u.getHost() == null) || (u.getScheme() == null))
        {
            return false;
        }

        return true;
    }

    /**
     * Checks if a provided string starts with an identifiable network protocol
     * scheme
     * 
     * @param uri The URI to check
     * @return True if a scheme could be identified otherwise false
     */
    public static boolean uriHasScheme(String uri)
    {
        // Tests only for the literal prefix "http", which also covers "https".
        String scheme = "http";

        if (uri.startsWith(scheme))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
