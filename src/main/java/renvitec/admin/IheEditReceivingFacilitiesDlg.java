/*
 * Edits a receiving facility's namespace id and universal id together with the IHE actors assigned
 * to it. It creates a new facility when constructed with null and updates the given one otherwise.
 * The dialog keeps its own working list m_CActorList, filled from the facility by initRF. Add,
 * Edit and Delete change that list through child IheEditActorsDlg dialogs, and the JList shows it
 * through ActorListModel. On OK, getRF validates the fields, then insertRF or updateRF send the
 * facility with the working list through the IBaseProxy, and the returned object replaces
 * m_CReceivingFacility for getEditedCRF. Deleting an actor differs because it calls the proxy at
 * once instead of waiting for OK.
 */
package renvitec.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import belsatec.res.AdmText;
import belsatec.tools.SettingsFieldValidator;
import belsatec.types.ValidationException;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CIHEActor;
import ralradex.types.CReceivingFacility;
import ralradex.typesg.IHEActor;
import ralradex.typesg.ReceivingFacility;

/**
 * Dialog for editing receiving facilities and assigned actors.
 *
 */
public class IheEditReceivingFacilitiesDlg extends RxDialog
{
    /**
     * Working copy of the facility's actors; its order is the order the JList shows, so JList
     * indexes map directly onto positions in this list.
     */
    private LinkedList<CIHEActor> m_CActorList;
    private IBaseProxy m_BaseProxy;
    private JList<String> m_ActorList;
    /**
     * Null while adding a new facility; only a successful OK replaces it with the object the proxy
     * returned.
     */
    private CReceivingFacility m_CReceivingFacility;
    private JButton m_ButtonAdd;
    private JButton m_ButtonEdit;
    private JButton m_ButtonDelete;
    private RxTextField m_Namespace;
    private RxTextField m_UniversalID;
    private Frame m_Owner;

    private final static int WIDTH = 500;
    private final static int HEIGHT = 150;

    public IheEditReceivingFacilitiesDlg(Frame owner, String title, Component source, CReceivingFacility cRF,
            IBaseProxy baseProxy)
    {
        super(owner, title, true, true, false);

        // create_GUI must run first, because initRF writes into the text fields and the JList
        // built there.
        init(source, cRF, baseProxy);
    }

    private void init(Component source, CReceivingFacility cRF, IBaseProxy baseProxy)
    {
        m_CReceivingFacility = cRF;
        m_BaseProxy = baseProxy;
        create_GUI(source);
        initRF();
    }

    /**
     * Returns the facility from the proxy after a successful OK, otherwise whatever was passed in,
     * which is null for a new facility.
     */
    public CReceivingFacility getEditedCRF()
    {
        return m_CReceivingFacility;
    }

    private void create_GUI(Component source)
    {
        Container contentPane = getContentPane();

        m_Namespace = new RxTextField(32);
        m_UniversalID = new RxTextField(32);
        m_Namespace.setMaxLength(250);
        m_UniversalID.setMaxLength(250);

        // create grid-based panel with input fields for receiving facility
        String[] labels = { AdmText.L_NAMESPACE_ID, AdmText.L_UNIVERSAL_ID };
        RxTextField[] fields = { m_Namespace, m_UniversalID };

        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        contentPane.add(panel);

        /******************************* create panel for assigned actors *******************************/
        m_ActorList = new JList<>(new ActorListModel());
        JPanel scrollPanel = PanelFactory.createEmptyPanel(0);
        // Glue on both sides centers the fixed-size scroll pane horizontally.
        scrollPanel.add(Box.createHorizontalGlue());
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(m_ActorList);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        LayoutTools.setComponentSize(sp, WIDTH, HEIGHT);
        sp.setBorder(BorderFactory.createTitledBorder(AdmText.L_SUPPORTED_IHE_ACTORS));
        ((TitledBorder) sp.getBorder()).setTitleColor(Color.BLACK);

        scrollPanel.add(sp);
        scrollPanel.add(Box.createHorizontalGlue());
        contentPane.add(scrollPanel);

        // The OK and Cancel buttons are created here, but their panel is added only after the
        // actor buttons and the filler.
        createOkCancelButtons();

        AbstractAction action = new AbstractAction(RxText.L_ADD)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onAdd();
            }
        };

        m_ButtonAdd = new JButton(action);

        action = new AbstractAction(RxText.L_EDIT)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onEdit();
            }
        };

        m_ButtonEdit = new JButton(action);

        action = new AbstractAction(RxText.L_DELETE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onDelete();
            }
        };

        m_ButtonDelete = new JButton(action);

        JComponent[] buttons = {
                m_ButtonAdd,
                m_ButtonEdit,
                m_ButtonDelete };

        JPanel buttonPanel = PanelFactory.createButtonPanel(buttons);
        contentPane.add(buttonPanel);
        contentPane.add(PanelFactory.createFillerY());

        addOkCancelPanel();

        pack();
        setLocationRelativeTo(source);
    }

    private void onAdd()
    {
        IheEditActorsDlg editActors = new IheEditActorsDlg(
                m_Owner, AdmText.L_TITLE_IHE_ACTOR, m_ButtonAdd, null, m_CActorList);
        editActors.setVisible(true);

        // Only a return value of 0 together with a non-null actor counts as an addition; anything
        // else leaves the list untouched.
        if (editActors.getReturnValue() == 0)
        {
            CIHEActor cActor = editActors.getEditedActor();

            if (cActor != null)
            {
                m_CActorList.add(cActor);
                // ActorListModel fires no change events, so a fresh model is installed to make the
                // JList reread m_CActorList.
                m_ActorList.setModel(new ActorListModel());
                int size = m_CActorList.size();
                // Selects the actor just appended: with two actors before, the size becomes 3 and
                // index 2 is selected.
                m_ActorList.setSelectedIndex(size - 1);
            }
        }
    }

    private void onEdit()
    {
        CIHEActor actor = getSelectedFromList();

        if (actor != null)
        {
            IheEditActorsDlg editActorsDlg = new IheEditActorsDlg(
                    m_Owner, AdmText.L_TITLE_IHE_ACTOR, m_ButtonEdit, actor, m_CActorList);
            editActorsDlg.setVisible(true);

            if (editActorsDlg.getReturnValue() == 0)
            {
                CIHEActor editedCActor = editActorsDlg.getEditedActor();

                if (editedCActor != null)
                {
                    // The selection still points at the edited actor, so set replaces it in the
                    // same position and that row is selected again.
                    int index = m_ActorList.getSelectedIndex();
                    m_CActorList.set(index, editedCActor);
                    m_ActorList.setModel(new ActorListModel());
                    m_ActorList.setSelectedIndex(index);
                }
            }
        }
    }

    @Override
    protected void onOK()
    {
        // A non-null facility means the dialog was opened for editing. Either branch has already
        // shown its own message when it fails, and then the dialog stays open.
        if (m_CReceivingFacility != null) // this is edit
        {
            if (!updateRF())
                return;
        }
        else // add new
        {
            if (!insertRF())
                return;
        }

        dispose();
    }

    private void onDelete()
    {
        CIHEActor cActor = getSelectedFromList();

        if (cActor != null)
        {
            // The actor's type text serves as the title of both the confirmation and any error
            // message.
            String title = cActor.getStringAttrib(cActor.getActorType());
            int opt = JOptionPane.showConfirmDialog(
                    this, AdmText.L_DELETE_IHE_ACTOR, title, JOptionPane.YES_NO_OPTION);

            if (opt == JOptionPane.YES_OPTION)
            {
                try
                {
                    // The proxy removal runs before the local one, so if it throws, the actor
                    // stays in the list; this request is sent at once, not at OK.
                    m_BaseProxy.removeActor(cActor);
                    // LinkedList.remove(Object) drops the first element equal to cActor.
                    m_CActorList.remove(cActor);
                    m_ActorList.setModel(new ActorListModel());
                }
                catch (Throwable e)
                {
                    JOptionPane.showMessageDialog(this, AdmText.L_DELETE_IHE_ACTOR_ERROR
                            + "\n" + e, title, JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    private boolean updateRF()
    {
        // Invalid input has already been reported by getRF, so nothing more is shown here.
        ReceivingFacility rf = getRF();
        if (rf == null)
            return false;

        try
        {
            // Changes go into a clone, so if the proxy call throws, m_CReceivingFacility still
            // holds the unmodified facility; the proxy receives both the old and the new state.
            CReceivingFacility crf = CReceivingFacility.cloneRF(m_CReceivingFacility);
            crf.setReceivingFacility(rf);

            crf.setActors(m_CActorList);
            crf = m_BaseProxy.updateReceivingFacility(m_CReceivingFacility, crf);

            m_CReceivingFacility = crf;

            return true;
        }
        catch (Throwable e)
        {
            JOptionPane.showMessageDialog(
                    this,
                    AdmText.L_OTHER_FACILITY_UPDATE_FAIL + e,
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean insertRF()
    {
        ReceivingFacility rf = getRF();

        if (rf == null)
            return false;

        CReceivingFacility crf = null;

        try
        {
            LinkedList<CIHEActor> cactors = m_CActorList;
            crf = new CReceivingFacility(rf, cactors);
            // The facility the proxy returns, not the one built here, becomes the edited one that
            // getEditedCRF hands back.
            crf = m_BaseProxy.insertReceivingFacility(crf);
            m_CReceivingFacility = crf;

            return true;
        }
        catch (Throwable e)
        {
            JOptionPane.showMessageDialog(
                    this,
                    AdmText.L_OTHER_FACILITY_INSERT_FAIL + e,
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Returns receiving facility created from input values, <code>null</code> on invalid input.
     */
    private ReceivingFacility getRF()
    {
        String namespace = m_Namespace.getText();
        String universalID = m_UniversalID.getText();

        try
        {
            // The namespace is checked first and only the first ValidationException is reported,
            // so a bad universal id is shown only once the namespace passes.
            SettingsFieldValidator.validateNamespaceID(namespace, AdmText.L_NAMESPACE_ID);
            SettingsFieldValidator.validateUID(universalID, AdmText.L_UNIVERSAL_ID);
        }
        catch (ValidationException ex)
        {
            RxLogWriter.LOG.debug(ex.toString());
            JOptionPane.showMessageDialog(null, ex.getMessage());
            return null;
        }

        ReceivingFacility rf = new ReceivingFacility();
        rf.setNamespaceID(namespace);
        rf.setUniversalID(universalID);

        return rf;
    }

    private void initRF()
    {
        m_CActorList = new LinkedList<>();

        // For a new facility, the working list stays empty and the fields stay blank.
        if (m_CReceivingFacility != null) // this is edit
        {
            m_ActorList.setModel(new ActorListModel());
            ReceivingFacility rf = m_CReceivingFacility.getReceivingFacility();

            m_Namespace.setText(rf.getNamespaceID());
            m_UniversalID.setText(rf.getUniversalID());

            m_CActorList = new LinkedList<>();

            // Copies the actor references into the working list, so Add, Edit and Delete change
            // that list and leave the facility's own list as it was.
            LinkedList<CIHEActor> actors = m_CReceivingFacility.getActors();
            if (actors != null && actors.size() > 0)
            {
                for (CIHEActor cactor : actors)
                {
                    m_CActorList.add(cactor);
                }
            }
        }
    }

    private CIHEActor getSelectedFromList()
    {
        CIHEActor cActor = null;
        int index = m_ActorList.getSelectedIndex();

        // getSelectedIndex returns -1 when nothing is selected, which yields null and makes Edit
        // and Delete do nothing.
        if (index >= 0)
            cActor = m_CActorList.get(index);

        return cActor;
    }

    /**
     * List model for assigned actors.
     * 
     */
    private class ActorListModel extends AbstractListModel<String>
    {
        @Override
        public String getElementAt(int index)
        {
            // Reads the outer m_CActorList on every call instead of a snapshot, so each new model
            // mirrors the current working list.
            if (m_CActorList == null)
                return null;

            CIHEActor cActor = m_CActorList.get(index);
            IHEActor actor = cActor.getActor();

            // Each row shows the actor's type text, one row per actor in list order.
            return cActor.getActorTypeStr(actor);
        }

        @Override
        public int getSize()
        {
            if (m_CActorList == null)
                return 0;

            return m_CActorList.size();
        }
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
