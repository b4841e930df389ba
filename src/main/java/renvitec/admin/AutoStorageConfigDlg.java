package renvitec.admin;

import belsatec.uikit.PanelFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

public class AutoStorageConfigDlg extends RxDialog
{
    private static final long serialVersionUID = -4092286420557136546L;
    /**
     * Used both as the constructor title and in setDialogTitle.
     */
    private static final String DIALOG_TITLE = AdmText.L_ASDLG_TITLE;
    private static final int ROW_HEIGHT = 50;
    private static final int MIN_WIDTH = 0;
    private static final int MAX_WIDTH = 999;

    IImagingProxy m_ImagingProxy;
    IBaseProxy m_BaseProxy;
    ArrayList<CDicomAe> m_CAeList;
    ArrayList<AeDisplay> m_AeDisplayList; // List of all available AEs that the user can choose from
    ArrayList<AeDisplay> m_AutoStorageDisplayList; // List of AEs that have been moved to the auto storage box
    ArrayList<CDicomAe> m_selectedAeList;   // The AEs selected for auto storage when OK was pressed
                                            // (will be null, if operation was canceled)

    JPanel m_AutoStorageListPanel;
    JComboBox<AeDisplay> m_CAeSelectionCB;
    JButton m_AddAeButton;

    JCheckBox m_AutoStorageCB;
    private JCheckBox m_SCRetryStorageCB;
    private RxTextField m_SCRetryLimitTextField;
    private JCheckBox m_SCDeleteAfterCommitmentCB;
    private RxTextField m_SCDeletionDelayTextField;

    ArrayList<JPanel> m_RemovablePanels; // List of all panels with associated close button

    public AutoStorageConfigDlg(Frame owner, ArrayList<CDicomAe> caelist, IImagingProxy imagingProxy, IBaseProxy baseProxy)
    {
        super(owner, DIALOG_TITLE, true, true, false);

        m_ImagingProxy = imagingProxy;
        m_BaseProxy = baseProxy;
        m_CAeList = caelist;
        m_AeDisplayList = new ArrayList<AeDisplay>();
        // create the AeDisplay list here in order to visually show changes in the combo box
        // attribute types 30..36: auto storage of pan, ceph, intra, photo, CBCT, 3D and surface images
        for (CDicomAe cae : m_CAeList)
        {
            // Each AE is cloned, so checkbox edits and attribute resets touch only the copy until
            // onOK passes original and copy to updateDicomAe. An attribute value above 0 counts as
            // active; a missing attribute is read as inactive only if getIntAttrib returns 0 or
            // less for it.
            AeDisplay disp = new AeDisplay(CDicomAe.cloneAe(cae));
            disp.set2DPanStorage(disp.getCAE().getIntAttrib(30) > 0);
            disp.set2DCephStorage(disp.getCAE().getIntAttrib(31) > 0);
            disp.set2DIntraStorage(disp.getCAE().getIntAttrib(32) > 0);
            disp.set2DPhotoStorage(disp.getCAE().getIntAttrib(33) > 0);
            disp.set2DCbctStorage(disp.getCAE().getIntAttrib(34) > 0);
            disp.set3DStorage(disp.getCAE().getIntAttrib(35) > 0);
            disp.setSurfaceStorage(disp.getCAE().getIntAttrib(36) > 0);
            m_AeDisplayList.add(disp);
        }

        m_AutoStorageDisplayList = new ArrayList<AeDisplay>();
        // Order matters. initDlg creates the checkboxes and text fields that
        // loadAutoStorageSettings fills, and m_AutoStorageListPanel, which
        // loadAutoStorageDisplayList fills.
        initDlg();
        loadAutoStorageSettings();
        loadAutoStorageDisplayList();
    }

    private void initDlg()
    {
        this.setDialogTitle(DIALOG_TITLE);

        // the line containing AE selection combo box and "Add AE" button
        JPanel addAePanel = PanelFactory.createEmptyPanel(0);
        m_CAeSelectionCB = new JComboBox<>(m_AeDisplayList.toArray(new AeDisplay[0]));

        AbstractAction action = new AbstractAction(AdmText.L_ASDLG_ADD_AE)
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // The combo box was built from m_AeDisplayList in the same order, so its index is
                // valid for that list. It is -1 when nothing is selected, for example when there
                // are no AEs.
                int selectedIndex = m_CAeSelectionCB.getSelectedIndex();
                if (selectedIndex < 0)
                {
                    return;
                }
                AeDisplay disp = m_AeDisplayList.get(selectedIndex);

                // we active by default all options if we add a new auto storage AE
                disp.set2DPanStorage(true);
                disp.set2DCephStorage(true);
                disp.set2DIntraStorage(true);
                disp.set2DPhotoStorage(true);
                disp.set2DCbctStorage(true);
                disp.set3DStorage(true);
                disp.setSurfaceStorage(true);
                // All flags are now set, so the rebuild lists this AE unless it is the default AE,
                // which has its own panel above the list. Adding an AE that is already listed only
                // recreates its element.
                loadAutoStorageDisplayList();
            }
        };
        m_AddAeButton = new JButton(action);
        addAePanel.add(m_CAeSelectionCB);
        addAePanel.add(m_AddAeButton);

        // the panel containing the auto storage AEs
        m_AutoStorageListPanel = PanelFactory.createEmptyPanel(1);
        JLabel autoStorageListTitle = new JLabel(AdmText.L_ASDLG_AUTO_STORAGE_AES);

        // create "default" panel that is shown first and cannot be removed
        int autoStorageDefaultId = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_AUTO_STORAGE, -1);
        JPanel defaultStoragePanel = PanelFactory.createEmptyPanel(1);
        AeDisplay defDisplay = null;
        // search for the appropriate AE display
        for (AeDisplay disp : m_AeDisplayList)
        {
            if (disp.getCAE().getAeID() == autoStorageDefaultId)
            {
                defDisplay = disp;
                break;
            }
        }
        if(defDisplay != null)
        {
            // m_AutoStorageDisplayList is still empty here, so the duplicate check cannot return
            // null. The rebuild in the constructor then replaces the list without this entry.
            defaultStoragePanel.add(createASListElement(defDisplay));
        }
        m_AutoStorageListPanel.add(autoStorageListTitle);

        this.add(createAutoStoragePanel());
        this.add(PanelFactory.createFillerX());
        this.add(addAePanel);
        this.add(PanelFactory.createFillerY());
        if(defDisplay != null)
        {
            this.add(defaultStoragePanel);
        }
        this.add(m_AutoStorageListPanel);
        this.addOkPanel(this.getContentPane());

        this.pack();
    }


    /**
     * Creates an auto storage list element (panel). It contains information about Application Entity and some check boxes to choose which
     * image categories should be stored with the given AE.
     */
    private JPanel createASListElement(AeDisplay aedisp)
    {
        // first check if AE does already exist -> if yes then don't add new element!
        for (AeDisplay ae : m_AutoStorageDisplayList)
        {
            // AeDisplay does not override equals, so this is an identity check. It works because
            // the same AeDisplay instances from m_AeDisplayList are passed in everywhere. Returns
            // null for an element that is already listed, so callers must check.
            if (ae.equals(aedisp))
                return null;
        }

        // Leaves a 5 px gap above each element, separating the bordered boxes.
        Border outsideBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0);
        JPanel outsidePanel = PanelFactory.createEmptyPanel(0);
        outsidePanel.setBorder(outsideBorder);

        JPanel fullPanel = PanelFactory.createEmptyPanel(0);
        fullPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        JPanel titlePanel = PanelFactory.createEmptyPanel(0);
        JPanel buttonPanel = PanelFactory.createEmptyPanel(0);

        JLabel title = new JLabel(aedisp.toString());

        JCheckBox select2DPanStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_2D_PAN_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Writes straight into the shared display object. Nothing reaches the server
                // before onOK, and a cancelled dialog leaves the cloned AEs unused.
                aedisp.set2DPanStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive2DPan())
        {
            select2DPanStoreCb.setSelected(true);
        }

        JCheckBox select2DCephStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_2D_CEPH_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.set2DCephStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive2DCephStorage())
        {
            select2DCephStoreCb.setSelected(true);
        }

        JCheckBox select2DIntraStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_2D_INTRA_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.set2DIntraStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive2DIntraStorage())
        {
            select2DIntraStoreCb.setSelected(true);
        }

        JCheckBox select2DPhotoStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_2D_PHOTO_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.set2DPhotoStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive2DPhotoStorage())
        {
            select2DPhotoStoreCb.setSelected(true);
        }

        JCheckBox select2DCbctStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_2D_CBCT_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.set2DCbctStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive2DCbctStorage())
        {
            select2DCbctStoreCb.setSelected(true);
        }

        JCheckBox select3DStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_3D_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.set3DStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActive3D())
        {
            select3DStoreCb.setSelected(true);
        }

        JCheckBox selectSurfaceStoreCb = new JCheckBox(new AbstractAction(AdmText.L_ASDLF_SURFACE_STORAGE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                aedisp.setSurfaceStorage(((JToggleButton)e.getSource()).isSelected());
            }
        });
        if (aedisp.isActiveSurface())
        {
            selectSurfaceStoreCb.setSelected(true);
        }

        JButton removeButton = new JButton(new AbstractAction(AdmText.L_ASDLF_REMOVE)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_RemovablePanels == null)
                {
                    m_RemovablePanels = new ArrayList<JPanel>();
                }
                // remember which panels need to be removed
                m_RemovablePanels.add(outsidePanel);

                // remove the AE from the auto storage display list
                m_AutoStorageDisplayList.remove(aedisp);

                // first reset auto storage attributes
                LinkedList<DicomAeAttrib> attrs = aedisp.getCAE().getAttributes();
                // Types 30..36 are set to 0 on the clone, and missing ones are added, so onOK
                // writes explicit zeros for this AE.
                attrs = updateAttributes(attrs, 0, 0, 0, 0, 0, 0, 0);
                // then reset the storage options of the matching AE in the combo box list
                for (AeDisplay disp : m_AeDisplayList)
                {
                    // aedisp is the same instance held in m_AeDisplayList, so clearing its flags
                    // also resets what onOK writes and what the Add button starts from.
                    if (disp.equals(aedisp))
                    {
                        aedisp.getCAE().setAttributes(attrs);
                        aedisp.set2DPanStorage(false);
                        aedisp.set2DCephStorage(false);
                        aedisp.set2DIntraStorage(false);
                        aedisp.set2DPhotoStorage(false);
                        aedisp.set2DCbctStorage(false);
                        aedisp.set3DStorage(false);
                        aedisp.setSurfaceStorage(false);
                    }
                }
                clearRemovablePanels();
            }
        });
        // The default AE's element keeps a visible but disabled remove button, so it cannot be
        // taken out of auto storage here.
        int id = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_AUTO_STORAGE, -1);
        if (id > 0 && id == aedisp.getCAE().getAeID())
        {
            removeButton.setEnabled(false);
            removeButton.setVisible(true);
        }
        else
        {
            removeButton.setVisible(true);
        }

        titlePanel.add(PanelFactory.createFillerX());
        titlePanel.add(title);
        // Keeps each row 50 px high while its width may vary from 0 to 999.
        titlePanel.setMaximumSize(new Dimension(MAX_WIDTH, ROW_HEIGHT));
        titlePanel.setMinimumSize(new Dimension(MIN_WIDTH, ROW_HEIGHT));

        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select2DPanStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select2DCephStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select2DIntraStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select2DPhotoStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select2DCbctStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(select3DStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(selectSurfaceStoreCb);
        buttonPanel.add(PanelFactory.createFillerX());
        buttonPanel.add(removeButton);
        buttonPanel.setMaximumSize(new Dimension(MAX_WIDTH, ROW_HEIGHT));
        buttonPanel.setMinimumSize(new Dimension(MIN_WIDTH, ROW_HEIGHT));

        fullPanel.add(titlePanel);
        fullPanel.add(buttonPanel);

        outsidePanel.add(fullPanel);

        m_AutoStorageDisplayList.add(aedisp);

        return outsidePanel;
    }

    /**
     * Removes the panels remembered for removal from the m_AutoStorageListPanel and re-packs the dialog.
     */
    private void clearRemovablePanels()
    {
        if (m_RemovablePanels != null && !m_RemovablePanels.isEmpty())
        {
            for (JPanel rpanel : m_RemovablePanels)
            {
                m_AutoStorageListPanel.remove(rpanel);
            }
            // Packs only when something was removed.
            this.pack();
        }
    }

    /**
     * Saves the auto storage settings to the database.
     *
     * @throws Exception if settings couldn't be saved
     */
    private void saveAutoStorageSettings() throws Exception
    {
        // Boolean settings are stored as 1 or 0. The retry limit defaults to 5 and the deletion
        // delay to 14 when unset or unparseable.
        save(m_AutoStorageCB, 175);
        save(m_SCRetryStorageCB, 1200);
        save(m_SCDeleteAfterCommitmentCB, 1201);
        saveParsedNumber(m_SCRetryLimitTextField, 1203, 5);
        saveParsedNumber(m_SCDeletionDelayTextField, 1202, 14);
    }

    /**
     * Loads the auto storage settings from the database. The values will be used to initialize the components.
     */
    private void loadAutoStorageSettings()
    {
        // The dependent controls follow the auto store checkbox, as in toggleAutoStorage. Their
        // values are loaded even while they are disabled.
        boolean autoStore = load(m_AutoStorageCB, 175);
        m_SCRetryStorageCB.setEnabled(autoStore);
        m_SCRetryLimitTextField.setEnabled(autoStore);
        m_SCDeleteAfterCommitmentCB.setEnabled(autoStore);
        m_SCDeletionDelayTextField.setEnabled(autoStore);
        load(m_SCRetryStorageCB, 1200);
        load(m_SCDeleteAfterCommitmentCB, 1201);
        loadN(m_SCRetryLimitTextField, 1203, 5);
        loadN(m_SCDeletionDelayTextField, 1202, 14);
    }

    /**
     * Rebuilds the list of visible auto storage AEs (m_AutoStorageListPanel) from the AEs with active storage options.
     */
    private void loadAutoStorageDisplayList()
    {
        // A non-empty list is replaced so the duplicate check in createASListElement starts from
        // an empty list. Every element is then created again after removeAll.
        if (m_AutoStorageDisplayList == null || !m_AutoStorageDisplayList.isEmpty())
        {
            m_AutoStorageDisplayList = new ArrayList<AeDisplay>();
        }
        m_AutoStorageListPanel.removeAll();
        boolean useImageStorage = true;
        AeDisplay imageStorage = null;
        int autoStorageDefaultId = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_AUTO_STORAGE, -1);
        for (AeDisplay disp : m_AeDisplayList)
        {
            // Add active auto storage AE displays, but ignore the default AE since this is displayed on the top of
            // this dialog and hence can't be removed.
            if ((autoStorageDefaultId != disp.getCAE().getAeID()) && disp.hasActiveStorage())
            {
                useImageStorage = false; // don't use image storage -> at least one "real" storage is active
                JPanel listElement = createASListElement(disp);
                if (listElement != null)
                {
                    m_AutoStorageListPanel.add(listElement);
                    // Packs after each added element, so the dialog grows with the list.
                    this.pack();
                }
            }
            // The image storage AE (setting 170) is a fallback only when no default AE (setting
            // 10174) is set.
            if (imageStorage == null && autoStorageDefaultId <= 0)
            {
                int id = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_STORAGE_AE, -1);
                if (id > 0 && id == disp.getCAE().getAeID())
                {
                    imageStorage = disp;
                }
            }
        }

        // If there's no active "real" storage, add image storage element to the storage list.
        // Its flags are set on the shared display object, so it counts as active storage in
        // later rebuilds and in onOK.
        if (useImageStorage && imageStorage != null)
        {
            // ACHTUNG!!!
            // set all storage options active for Image Storage AE!
            imageStorage.set2DPanStorage(true);
            imageStorage.set2DCephStorage(true);
            imageStorage.set2DIntraStorage(true);
            imageStorage.set2DPhotoStorage(true);
            imageStorage.set2DCbctStorage(true);
            imageStorage.set3DStorage(true);
            imageStorage.setSurfaceStorage(true);
            JPanel listElement = createASListElement(imageStorage);
            if (listElement != null)
            {
                m_AutoStorageListPanel.add(listElement);
                this.pack();
            }
        }
    }

    /**
     * Saves the value of the given toggle button.
     *
     * @param cb          the toggle button whose state will be saved
     * @param gnKey      key of the setting to which the value will be saved
     * @throws Exception  if a change has been made but DbTools.replaceGlobalSettingN() reported a failure
     */
    private void save(JToggleButton cb, int gnKey) throws Exception
    {
        int newValue = cb.isSelected() ? 1 : 0;
        int savedValue = RxSettings.getGN(gnKey, 0);

        // Writes only when the state differs from the stored value; an unset key is read as 0.
        if (newValue != savedValue)
        {
            if (DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, null) == false)
            {
                throw new Exception("Failed to save settings.");
            }
        }
    }

    /**
     * Parses the number and saves it to the database. If the saved value differs from the one in the text field, the new value is stored.
     *
     * @param field       the text field that holds the value to save
     * @param gnKey      key of the setting to which the value is saved
     * @throws Exception  if a change has been made but DbTools.replaceGlobalSettingN() reported a failure
     */
    private void saveParsedNumber(RxTextField field, int gnKey, int defaultValue) throws Exception
    {
        // Empty or non-integer text, such as "abc" or "2.5", falls back to the default. For
        // example, with default 14 and a stored 7, "abc" stores 14.
        int newValue = defaultValue; //default value in case no number exists in text field
        try
        {
            newValue = Integer.valueOf(field.getText().trim());
        }
        catch (NumberFormatException e)
        {
        }

        int savedValue = RxSettings.getGN(gnKey, defaultValue);

        // Negative values, including the -1 the retry field accepts, are never written, so the
        // stored value stays. An unchanged value causes no database call.
        if (newValue >= 0 && newValue != savedValue)
        {
            if (DbTools.replaceGlobalSettingN(m_BaseProxy, gnKey, newValue, null) == false)
            {
                throw new Exception("Failed to save settings.");
            }
        }
    }

    /**
     * Loads the stored value to the given text field.
     *
     * @param field         text field that displays the loaded value
     * @param gnKey        key of the setting to which the value is loaded
     */
    private void loadN(RxTextField field, int gnKey, int defaultValue)
    {
        int n = RxSettings.getGN(gnKey, defaultValue);
        field.setText(String.valueOf(n));
    }

    /**
     * Loads the boolean stored value of the given setting, sets the saved value to the toggle button and returns the value for further
     * processing.
     *
     * @param toggle        the toggle button that loads the value
     * @param gnKey        key of the setting to which the value is loaded
     * @return              saved/set boolean value
     */
    private boolean load(JToggleButton toggle, int gnKey)
    {
        // Any stored value above 0 counts as selected.
        boolean value = RxSettings.getGN(gnKey, 0) > 0;
        toggle.setSelected(value);
        return value;
    }

    /**
     * Sets the auto storage attributes (types 30..36) to the given values, adding the attributes that are missing.
     */
    private LinkedList<DicomAeAttrib> updateAttributes(LinkedList<DicomAeAttrib> attrs, int as2dpan, int as2dceph, int as2dintra,
                                                        int as2dphoto, int as2dcbct, int as3d, int asSurface)
    {
        boolean add2dpan = true;
        boolean add2dceph = true;
        boolean add2dintra = true;
        boolean add2dphoto = true;
        boolean add2dcbct = true;
        boolean add3d = true;
        boolean addSurface = true;

        // first modify existing attributes and remember what we've done
        for (DicomAeAttrib attr : attrs)
        {
            // Types 30..36 are pan, ceph, intra, photo, CBCT, 3D and surface, matching the
            // constructor. Other attribute types are left unchanged. If a type occurs more than
            // once, every occurrence is set.
            if (attr.getAttribType() == 30)
            {
                attr.setIntValue(as2dpan);
                add2dpan = false;
            }
            else if (attr.getAttribType() == 31)
            {
                attr.setIntValue(as2dceph);
                add2dceph = false;
            }
            else if (attr.getAttribType() == 32)
            {
                attr.setIntValue(as2dintra);
                add2dintra = false;
            }
            else if (attr.getAttribType() == 33)
            {
                attr.setIntValue(as2dphoto);
                add2dphoto = false;
            }
            else if (attr.getAttribType() == 34)
            {
                attr.setIntValue(as2dcbct);
                add2dcbct = false;
            }
            else if (attr.getAttribType() == 35)
            {
                attr.setIntValue(as3d);
                add3d = false;
            }
            else if (attr.getAttribType() == 36)
            {
                attr.setIntValue(asSurface);
                addSurface = false;
            }
        }

        // then add missing store categories
        DicomAeAttrib attr;
        // Missing types are appended at the end of the list, in type order. The same list object
        // is modified and returned.
        if (add2dpan)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(30);
            attr.setIntValue(as2dpan);
            attrs.add(attr);
        }
        if (add2dceph)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(31);
            attr.setIntValue(as2dceph);
            attrs.add(attr);
        }
        if (add2dintra)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(32);
            attr.setIntValue(as2dintra);
            attrs.add(attr);
        }
        if (add2dphoto)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(33);
            attr.setIntValue(as2dphoto);
            attrs.add(attr);
        }
        if (add2dcbct)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(34);
            attr.setIntValue(as2dcbct);
            attrs.add(attr);
        }
        if (add3d)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(35);
            attr.setIntValue(as3d);
            attrs.add(attr);
        }
        if (addSurface)
        {
            attr = new DicomAeAttrib();
            attr.setAttribType(36);
            attr.setIntValue(asSurface);
            attrs.add(attr);
        }

        return attrs;
    }

    /**
     * Creates the panel to customize image autostorage settings and returns it.
     */
    private JPanel createAutoStoragePanel()
    {
        m_AutoStorageCB = new JCheckBox(AdmText.L_STORE_AUTOMATICALLY);
        JPanel storagePanel = PanelFactory.createEmptyPanel(1);
        storagePanel.add(m_AutoStorageCB);
        m_AutoStorageCB.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                toggleAutoStorage(m_AutoStorageCB.isSelected());
            }
        });

        JPanel autoStorageSubPanelX = PanelFactory.createEmptyPanel(0);
        JPanel autoStorageSubPanelY = PanelFactory.createEmptyPanel(1);

        JPanel scRetryPanelX = PanelFactory.createEmptyPanel(0);
        m_SCRetryStorageCB = new JCheckBox(AdmText.L_SC_RETRY_STORAGE_FOR_FAILED);
        scRetryPanelX.add(m_SCRetryStorageCB);
        scRetryPanelX.add(Box.createHorizontalGlue());
        m_SCRetryLimitTextField = new RxTextField(3, 4);
        // The retry limit field allows integers from -1 to 999. The deletion delay field below
        // allows 0 to 999.
        m_SCRetryLimitTextField.setMinValue(-1.0);
        m_SCRetryLimitTextField.setMaxValue(999.0);
        m_SCRetryLimitTextField.setNumberOfDecimals(0);
        m_SCRetryLimitTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        scRetryPanelX.add(m_SCRetryLimitTextField);
        JLabel timesLabel = new JLabel(AdmText.L_SC_TIMES);
        // The fixed 40 px width aligns the unit labels of both rows.
        timesLabel.setMinimumSize(new Dimension(40, 0));
        timesLabel.setPreferredSize(new Dimension(40, 0));
        scRetryPanelX.add(timesLabel);
        scRetryPanelX.add(PanelFactory.createFillerX());
        autoStorageSubPanelY.add(scRetryPanelX);

        JPanel imageDeletionPanelX = PanelFactory.createEmptyPanel(0);
        m_SCDeleteAfterCommitmentCB = new JCheckBox(AdmText.L_SC_DELETE_SUCCESSFUL_AFTER);
        m_SCDeletionDelayTextField = new RxTextField(3, 4);
        m_SCDeletionDelayTextField.setMinValue(0.0);
        m_SCDeletionDelayTextField.setMaxValue(999.0);
        m_SCDeletionDelayTextField.setNumberOfDecimals(0);
        m_SCDeletionDelayTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        imageDeletionPanelX.add(m_SCDeleteAfterCommitmentCB);
        imageDeletionPanelX.add(Box.createHorizontalGlue());
        imageDeletionPanelX.add(m_SCDeletionDelayTextField);
        JLabel daysLabel = new JLabel(AdmText.L_SC_DAYS);
        daysLabel.setMinimumSize(new Dimension(40, 0));
        daysLabel.setPreferredSize(new Dimension(40, 0));
        imageDeletionPanelX.add(daysLabel);
        imageDeletionPanelX.add(PanelFactory.createFillerX());
        autoStorageSubPanelY.add(imageDeletionPanelX);

        // Indents the dependent settings by 8 px under the auto store checkbox.
        autoStorageSubPanelX.add(Box.createRigidArea(new Dimension(8, 1)));
        autoStorageSubPanelX.add(autoStorageSubPanelY);
        storagePanel.add(autoStorageSubPanelX);

        storagePanel.setBorder(BorderFactory.createTitledBorder(AdmText.L_SERVER_AUTO_STORAGE));

        return storagePanel;
    }

    /**
     * Toggles fields in the auto storage settings panel.
     * @param enabled   If the settings shall be enabled or not.
     */
    private void toggleAutoStorage(boolean enabled)
    {
        m_SCRetryStorageCB.setEnabled(enabled);
        m_SCRetryLimitTextField.setEnabled(enabled);
        m_SCDeleteAfterCommitmentCB.setEnabled(enabled);
        m_SCDeletionDelayTextField.setEnabled(enabled);
    }

    /**
     * This methods add/updates new values to AEs - hence creating the array of "adapted" AE objects to be returned to
     * the caller.
     */
    @Override
    protected void onOK()
    {
        // first we take the updates from the AeDisplay list and write them to our CAE list
        for (int i = 0; i < m_CAeList.size() && i < m_AeDisplayList.size(); i++)
        {
            // Attributes come from the clone, whose zeros from a removal are overwritten here by
            // the current flags.
            LinkedList<DicomAeAttrib> attrs = m_AeDisplayList.get(i).getCAE().getAttributes();

            int as2dpan = m_AeDisplayList.get(i).isActive2DPan() ? 1 : 0;
            int as2dceph = m_AeDisplayList.get(i).isActive2DCephStorage() ? 1 : 0;
            int as2dintra = m_AeDisplayList.get(i).isActive2DIntraStorage() ? 1 : 0;
            int as2dphoto = m_AeDisplayList.get(i).isActive2DPhotoStorage() ? 1 : 0;
            int as2dcbct = m_AeDisplayList.get(i).isActive2DCbctStorage() ? 1 : 0;
            int as3d = m_AeDisplayList.get(i).isActive3D() ? 1 : 0;
            int asSurface = m_AeDisplayList.get(i).isActiveSurface() ? 1 : 0;
            attrs = updateAttributes(attrs, as2dpan, as2dceph, as2dintra, as2dphoto, as2dcbct, as3d, asSurface);
            m_AeDisplayList.get(i).getCAE().setAttributes(attrs);

            try
            {
                CDicomAe orig = m_CAeList.get(i);
                CDicomAe cdae_new = m_AeDisplayList.get(i).getCAE();
                // If the update fails, only a log entry is written and the original stays at index
                // i. The display flags keep their edited values, so the selection built below
                // still reflects them.
                m_CAeList.set(i, m_ImagingProxy.updateDicomAe(orig, cdae_new));
            }
            catch (RemoteException e)
            {
                RxLogWriter.LOG.catching(e);
            }
            catch (Exception e)
            {
                RxLogWriter.LOG.catching(e);
            }
        }

        // second, collect the default AE and all AEs with an active storage option
        for (AeDisplay disp : m_AeDisplayList)
        {
            // The list is created as soon as OK runs, even if no AE qualifies. An empty list
            // therefore means OK with no selection, while null means OK never ran.
            if (m_selectedAeList == null)
            {
                m_selectedAeList = new ArrayList<CDicomAe>();
            }
            // The default AE is always selected, even with no active option. Others qualify only
            // with at least one active option.
            int defaultAeID = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_AUTO_STORAGE, -1);
            if (defaultAeID > 0 && disp.getCAE().getAeID() == defaultAeID)
            {
                m_selectedAeList.add(disp.getCAE());
            }
            else if (disp.hasActiveStorage())
            {
                m_selectedAeList.add(disp.getCAE());
            }
        }

        // At the end, save auto storage settings
        try
        {
            // Settings are saved last. A failure is only logged and the dialog still closes.
            saveAutoStorageSettings();
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }

        this.dispose();
    }

    @Override
    protected int getHelpCode()
    {
        // 0 is returned as the help code for this dialog.
        return 0;
    }

    /**
     * Returns null unless OK was pressed.
     */
    public ArrayList<CDicomAe> getSelectedAEs()
    {
        return m_selectedAeList;
    }

    /**
     * A private helper class to show only "AE title,  host,  port" in the combobox. It also stores the real CDicomAe object for
     * later use.
     */
    private class AeDisplay
    {
        /**
         * m_CAE is the clone made in the dialog constructor. The seven flags are the working state
         * that onOK turns into attributes 30..36 as 1 or 0.
         */
        CDicomAe m_CAE;
        boolean m_IsActive2DPanStorage;
        boolean m_IsActive2DCephStorage;
        boolean m_IsActive2DIntraStorage;
        boolean m_IsActive2DPhotoStorage;
        boolean m_IsActive2DCbctStorage;
        boolean m_IsActive3DStorage;
        boolean m_IsActiveSurfaceStorage;

        public AeDisplay(CDicomAe cae)
        {
            m_CAE = cae;
        }

        public CDicomAe getCAE()
        {
            return m_CAE;
        }

        public void set2DPanStorage(boolean active)
        {
            m_IsActive2DPanStorage = active;
        }

        public void set2DCephStorage(boolean active)
        {
            m_IsActive2DCephStorage = active;
        }

        public void set2DIntraStorage(boolean active)
        {
            m_IsActive2DIntraStorage = active;
        }

        public void set2DPhotoStorage(boolean active)
        {
            m_IsActive2DPhotoStorage = active;
        }

        public void set2DCbctStorage(boolean active)
        {
            m_IsActive2DCbctStorage = active;
        }

        public void set3DStorage(boolean active)
        {
            m_IsActive3DStorage = active;
        }

        public void setSurfaceStorage(boolean active)
        {
            m_IsActiveSurfaceStorage = active;
        }

        public boolean isActive2DPan()
        {
            return m_IsActive2DPanStorage;
        }

        public boolean isActive2DCephStorage()
        {
            return m_IsActive2DCephStorage;
        }

        public boolean isActive2DIntraStorage()
        {
            return m_IsActive2DIntraStorage;
        }

        public boolean isActive2DPhotoStorage()
        {
            return m_IsActive2DPhotoStorage;
        }

        public boolean isActive2DCbctStorage()
        {
            return m_IsActive2DCbctStorage;
        }

        public boolean isActive3D()
        {
            return m_IsActive3DStorage;
        }

        public boolean isActiveSurface()
        {
            return m_IsActiveSurfaceStorage;
        }

        /**
         * Convenience method to find out if any storage option is set to true.
         */
        public boolean hasActiveStorage()
        {
            return isActive2DPan() || isActive2DCephStorage() || isActive2DIntraStorage() || isActive2DPhotoStorage()
                    || isActive2DCbctStorage() || isActive3D() || isActiveSurface();
        }

        /**
         * Construct string to identify Dicom AE.
         */
        @Override
        public String toString()
        {
            // Used both as the combo box label and as the element title, for example "AE1,  host,
            // 104" with two spaces after each comma.
            DicomAe ae = m_CAE.getAe();
            return new StringBuilder().append(ae.getAeTitle()).append(",  ").append(ae.getHostName()).append(",  ").
                    append(ae.getPortNumber()).toString();
        }

    }
}
