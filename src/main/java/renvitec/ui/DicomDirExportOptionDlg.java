package renvitec.ui;

import java.awt.Dialog;

import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

/**
 * The export's additional options (viewer, ISO image, burning) in a modal dialog of their own.
 * The fields stay in the given panel, so the export dialog reads the choices from there; OK only
 * closes the dialog, which can be shown again.
 */
class DicomDirExportOptionDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    public DicomDirExportOptionDlg(Dialog owner, String title, JPanel optionsPanel)
    {
        super(owner, title, true, true, false);
        // Adding the panel takes it out of any container it was in before.
        getContentPane().add(optionsPanel);
        addOkPanel(getContentPane());
        pack();
        setLocationRelativeTo(owner);
    }

    @Override
    protected void onOK()
    {
        m_ReturnValue = IDOK;
        // Hidden, not disposed, so the dialog can be shown again and the panel keeps the chosen
        // values.
        setVisible(false);
    }

    @Override
    protected void onCancel()
    {
        // Cancel also only hides. Values changed in the panel are not put back.
        m_ReturnValue = IDCANCEL;
        setVisible(false);
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
