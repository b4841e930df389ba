/*
 * Modal Swing dialog that lists DICOM application entities as title, host and port, and lets the
 * user pick one, and in maintenance mode add, edit or delete them. Every constructor calls init,
 * which either keeps the given list or loads one through the imaging proxy, builds the GUI, and
 * preselects the default entry by AE ID. The list m_CAEs is shared state: AeListModel reads it
 * live, and each add, edit or delete changes it and then installs a fresh model so the JList
 * redraws. OK stores the chosen row for getSelectedAe and Cancel clears it.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

@SuppressWarnings("serial")
public class DicomAeSelectionDlg extends RxDialog
{
  private static final long serialVersionUID = 3133810218625531896L;

  /**
   * Constructor used in AE selection
   */
  @SuppressWarnings("javadoc")
  public DicomAeSelectionDlg(Frame owner, Component source, String title, IBaseProxy baseProxy, IImagingProxy imagingProxy, ArrayList<CDicomAe> caeList,
      CDicomAe currentDefault)
  {
    super(owner, title, true, true, false); // true = modal

    boolean selectionOnly = true;
    // Selection mode passes no DICOM proxy or workstation, since the Add, Edit and Delete buttons
    // that use them are not built.
    init(source, baseProxy, imagingProxy, null, caeList, currentDefault, selectionOnly, null);
  }

  /**
   * Constructor used in AE selection
   */
  @SuppressWarnings("javadoc")
  public DicomAeSelectionDlg(Dialog owner, String title, IBaseProxy baseProxy, IImagingProxy imagingProxy, ArrayList<CDicomAe> caeList, CDicomAe currentDefault,
      boolean black)
  {
    super(owner, title, true, true, black); // true = modal

    boolean selectionOnly = true;
    // The owner dialog also serves as the component the dialog is placed relative to.
    init(owner, baseProxy, imagingProxy, null, caeList, currentDefault, selectionOnly, null);
  }

  /**
   * Constructor used in AE maintenance
   */
  @SuppressWarnings("javadoc")
  public DicomAeSelectionDlg(Frame owner, Component source, String title, IBaseProxy baseProxy, IImagingProxy imagingProxy, IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList,
      CDicomAe currentDefault, Device clientWorkstation)
  {
    super(owner, title, true, true, false); // true = modal

    boolean selectionOnly = false;
    // Maintenance mode keeps dicomProxy and clientWorkstation, which onAdd and onEdit forward to
    // DicomEditAeDlg.
    init(source, baseProxy, imagingProxy, dicomProxy, caeList, currentDefault, selectionOnly, clientWorkstation);
  }

  /* ----------------------------------------------------------------------------------
   * Other members
   */

  private IBaseProxy m_BaseProxy;

  private IImagingProxy m_ImagingProxy;

  private IDicomProxy m_DicomProxy;

  /**
   * Result of the dialog: set by onOK and cleared by onCancel, so it stays null unless OK was
   * pressed with a row selected.
   */
  private CDicomAe m_SelectedAe;

  /**
   * Row n of m_AeList shows element n of this list, so every change to it must be followed by
   * installing a new AeListModel.
   */
  private ArrayList<CDicomAe> m_CAEs;

  private JList<String> m_AeList;

  private JButton m_ButtonAdd;

  private JButton m_ButtonEdit;

  private JButton m_ButtonDelete;

  private Device m_ClientWorkstation;

  protected void init(Component source, IBaseProxy baseProxy, IImagingProxy imagingProxy, IDicomProxy dicomProxy, ArrayList<CDicomAe> caeList, CDicomAe currentDefault,
      boolean selectionOnly, Device clientWorkstation)
  {
    // The caller's list object itself is kept, so add, edit and delete change that same list. A
    // null argument leaves the field null, so the entries are loaded below.
    if (caeList != null)
      this.m_CAEs = caeList;
    this.m_BaseProxy = baseProxy;
    this.m_ImagingProxy = imagingProxy;
    this.m_DicomProxy = dicomProxy;
    // The proxies are assigned first because getAeList uses m_ImagingProxy. If loading fails, the
    // field stays null and the list shows no rows.
    if (m_CAEs == null)
      getAeList();

    this.m_ClientWorkstation = clientWorkstation;

    // Runs before the selection step because m_AeList is created inside create_GUI.
    create_GUI(source, selectionOnly);

    // Set selection

    if (currentDefault != null && m_CAEs != null && m_CAEs.size() > 0)
    {
      // Matched by AE ID, not by object identity, so a default fetched separately still selects
      // its row. If there is no match, nothing is selected.
      int index = getAeIndex(currentDefault);
      if (index >= 0)
      {
        m_AeList.setSelectedIndex(index);
      }
    }
  }

  /**
   * Get selected DICOM Application Entity (AE).
   *
   */
  public CDicomAe getSelectedAe()
  {
    return m_SelectedAe;
  }

  /*
   * (non-Javadoc)
   *
   * @see belsatec.uikit.RxDialog#onCancel()
   */
  @Override
  protected void onCancel()
  {
    m_SelectedAe = null;
    dispose();
  }

  /*
   * (non-Javadoc)
   *
   * @see belsatec.uikit.RxDialog#onOK()
   */
  @Override
  protected void onOK()
  {
    // With no row selected, the result stays null and the dialog remains open.
    m_SelectedAe = getSelectedFromList();
    if (m_SelectedAe != null)
    {
      dispose();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see belsatec.uikit.RxDialog#getHelpCode()
   */
  @Override
  protected int getHelpCode()
  {
    return 10;
  }

  /**
   * Opens the editor with a null AE to create a new one. getReturnValue is read right after
   * setVisible, and only a 0 result with a non-null AE is kept.
   */
  protected void onAdd()
  {
    DicomEditAeDlg editAeDlg = new DicomEditAeDlg(this, m_ButtonAdd, new String("New DICOM Application Entity (AE)"), m_BaseProxy, m_ImagingProxy, m_DicomProxy, m_CAEs, null,
        m_ClientWorkstation);
    editAeDlg.setVisible(true);
    int nReturn = editAeDlg.getReturnValue();
    if (nReturn == 0)
    {
      CDicomAe cae = editAeDlg.getEditedAe();
      if (cae != null)
      {
        m_CAEs.add(cae);
        // setModel clears the JList selection, so the new last row, which is the added AE, is
        // selected explicitly.
        m_AeList.setModel(new AeListModel());
        int size = m_CAEs.size();
        m_AeList.setSelectedIndex(size - 1);
      }
    }
  }

  protected void onEdit()
  {
    CDicomAe cae = getSelectedFromList();
    if (cae == null)
      return;

    // Passes the selected AE to the editor. On success, the edited AE replaces the one at the same
    // index.
    DicomEditAeDlg editAeDlg = new DicomEditAeDlg(this, m_ButtonAdd, new String("Edit DICOM Application Entity (AE)"), m_BaseProxy, m_ImagingProxy, m_DicomProxy, m_CAEs, cae,
        m_ClientWorkstation);
    editAeDlg.setVisible(true);
    int nReturn = editAeDlg.getReturnValue();
    if (nReturn == 0)
    {
      CDicomAe editedCAe = editAeDlg.getEditedAe();
      if (editedCAe != null)
      {
        // The same selected index that getSelectedFromList used, so the replacement lands on the
        // row being edited.
        int index = m_AeList.getSelectedIndex();
        m_CAEs.set(index, editedCAe);
        m_AeList.setModel(new AeListModel());
        m_AeList.setSelectedIndex(index);
      }
    }
  }

  protected void onDelete()
  {
    int opt;
    CDicomAe cae = getSelectedFromList();
    if (cae == null)
      return;

    int aeID = cae.getAeID();
    // Each default AE ID is read from settings, with -1 when unset. An AE used as any of the four
    // defaults is refused.
    int storageAeID = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_STORAGE_AE, -1);
    int worklistAeID = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_WORKLIST_AE, -1);
    int qrAeID = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_QR_AE, -1);
    int printerAeID = RxSettings.getGN(RxSettings.KEY_GN_DICOM_DEFAULT_PRINTER_AE, -1);

    if (aeID == storageAeID || aeID == worklistAeID || aeID == qrAeID || aeID == printerAeID)
    {
      // Default Job AE can't be deleted
      JOptionPane.showMessageDialog(this, "Default Application Entity (AE) can't be deleted", getTitle(), JOptionPane.WARNING_MESSAGE);
    }
    else
    // Ask for confirmation
    {
      String title = cae.getAe().getAeTitle();
      opt = JOptionPane.showConfirmDialog(this, "Delete Application Entity (AE)?", title, JOptionPane.YES_NO_OPTION);
      if (opt == JOptionPane.YES_OPTION)
      {
        // Delete
        CDicomAe delAe = CDicomAe.cloneAe(cae);
        // The delete is sent as an update from the original entry to a clone marked deleted.
        delAe.markDeleted();
        try
        {
          m_ImagingProxy.updateDicomAe(cae, delAe);
          // The local list and view change only after the proxy call returns without throwing, so
          // a failure leaves the row in place. After the rebuild, no row is selected.
          m_CAEs.remove(cae);
          m_AeList.setModel(new AeListModel());
        }
        catch (Throwable e)
        {
          JOptionPane.showMessageDialog(this, "Failed to delete DICOM Application Entity (AE)\n" + e, title, JOptionPane.WARNING_MESSAGE);
        }
      }
    }
  }

  /**
   * Returns null when no row is selected; otherwise the selected index maps directly into m_CAEs.
   */
  private CDicomAe getSelectedFromList()
  {
    CDicomAe cae = null;
    int index = m_AeList.getSelectedIndex();
    if (index >= 0)
    {
      cae = m_CAEs.get(index);
    }
    return cae;
  }

  private static final int WIDTH = 500;

  private static final int HEIGHT = 300;

  private void create_GUI(Component source, boolean selectionOnly)
  {
    m_AeList = new JList<String>(new AeListModel());
    JScrollPane sp = new JScrollPane();
    sp.getViewport().add(m_AeList);
    sp.setAlignmentY(Component.TOP_ALIGNMENT);
    sp.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The list area is fixed at WIDTH by HEIGHT (500 by 300), and the button panel is added below
    // it.
    LayoutTools.setComponentSize(sp, WIDTH, HEIGHT);
    Container contentPane = getContentPane();
    contentPane.add(sp);

    if (m_ImagingProxy != null && !selectionOnly)
    {
      // There is imaging service -> show Ok and Cancel
      createOkCancelButtons();

      // Add button 'Add'
      AbstractAction action = new AbstractAction(RxText.L_ADD)
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          onAdd();
        }
      };
      m_ButtonAdd = new JButton(action);

      // Add button 'Edit'
      action = new AbstractAction(RxText.L_EDIT)
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          onEdit();
        }
      };
      m_ButtonEdit = new JButton(action);

      // Add button 'Delete'
      action = new AbstractAction(RxText.L_DELETE)
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          onDelete();
        }
      };
      m_ButtonDelete = new JButton(action);

      // Insert the buttons
      JComponent[] buttons = { m_ButtonAdd, m_ButtonEdit, m_ButtonDelete, null, null, null, m_ButtonOK, m_ButtonCancel };
      JPanel panel = PanelFactory.createButtonPanel(buttons);
      contentPane.add(panel);
    }
    else
    // Selection only or no imaging service -> show Ok and Cancel
    {
      addOkCancelPanel();
    }

    // pack sizes the dialog first, so setLocationRelativeTo can position it using its final size.
    pack();
    setLocationRelativeTo(source);
  }

  /**
   * Get AE's from database.
   *
   */
  private void getAeList()
  {
    try
    {
      // On any Throwable, m_CAEs keeps its previous value, which is null when called from init.
      // The error is logged and shown to the user.
      m_CAEs = m_ImagingProxy.selectDicomAes();
    }
    catch (Throwable e)
    {
      String msg = "Failed to get AE's from database\n";
      RxLogWriter.LOG.info(msg, true);
      RxLogWriter.LOG.info(e.toString(), false);
      msg += e.getMessage();
      JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Get list index corresponding to given AE.
   *
   */
  private int getAeIndex(CDicomAe cae)
  {
    // Linear search by AE ID: the first match wins, and -1 means the ID is not in the list.
    int id = cae.getAeID();
    for (int n = 0; n < m_CAEs.size(); n++)
    {
      CDicomAe c;
      c = m_CAEs.get(n);
      if (c.getAeID() == id)
      {
        return n;
      }
    }

    return -1;
  }

  /**
   * Reads m_CAEs live on every call and reports 0 rows while it is null. For example, title STORE,
   * host server1 and port 104 display as "STORE,  server1,  104".
   */
  private class AeListModel extends AbstractListModel<String>
  {

    private static final long serialVersionUID = -7247421732552538722L;

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#getElementAt(int)
     */
    @Override
    public String getElementAt(int index)
    {
      if (m_CAEs == null)
        return null;

      CDicomAe cae = m_CAEs.get(index);
      DicomAe ae = cae.getAe();
      String text = ae.getAeTitle() + ",  " + ae.getHostName() + ",  " + ae.getPortNumber();
      return text;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.ListModel#getSize()
     */
    @Override
    public int getSize()
    {
      if (m_CAEs == null)
      {
        return 0;
      }
      return m_CAEs.size();
    }

    /**
     * Notifies listeners that the single row nIndex was inserted; elementChanged does the same for
     * a changed row.
     */
    public void elementAdded(int nIndex)
    {
      fireIntervalAdded(this, nIndex, nIndex);
    }

    public void elementChanged(int nIndex)
    {
      fireContentsChanged(this, nIndex, nIndex);
    }
  }
}
