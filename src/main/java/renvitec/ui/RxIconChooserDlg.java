package renvitec.ui;

import java.awt.Dialog;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import pelvanex.TwainSource;

/**
 * Modal choice of the toolbar icon for a TWAIN quick launch button. It is shown when it is made;
 * getValue then gives the chosen icon's three images (normal, selected, rollover) or null when
 * the choice was cancelled.
 */
class RxIconChooserDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    /** the capture and import toolbar icons (icon_NAME.png, icon_NAME_s.png, icon_NAME_h.png) */
    private static final String[] ICON_NAMES = { "twain", "twain_source", "twain_psp_scanner", "twain_psp_scanner_study",
            "xpan", "xceph", "xintra", "xintra_study", "xintra_psp", "cam", "import" };

    private final ButtonGroup m_Group = new ButtonGroup();
    private final JToggleButton[] m_Buttons = new JToggleButton[ICON_NAMES.length];
    private String[] m_Value;

    public RxIconChooserDlg(Dialog owner, String title, TwainSource source)
    {
        this(owner, title);
    }

    public RxIconChooserDlg(Dialog owner, String title)
    {
        super(owner, title, true, true, false);
        // Four columns with as many rows as needed: the 11 icons fill 3 rows.
        JPanel grid = new JPanel(new GridLayout(0, 4, 4, 4));
        grid.setOpaque(false);
        for (int i = 0; i < ICON_NAMES.length; i++)
        {
            String name = ICON_NAMES[i];
            JToggleButton b = new JToggleButton(ResImg.loadIcon("icon_" + name + ".png"));
            b.setSelectedIcon(ResImg.loadIcon("icon_" + name + "_s.png"));
            b.setToolTipText(name);
            m_Group.add(b);
            m_Buttons[i] = b;
            grid.add(b);
        }
        getContentPane().add(grid);
        addOkCancelPanel();
        pack();
        setLocationRelativeTo(owner);
        // The dialog is modal, so setVisible blocks until it is closed. getValue is therefore
        // ready as soon as the constructor returns.
        setVisible(true);
    }

    /**
     * The three icon file names of the chosen icon, or null.
     */
    public String[] getValue()
    {
        return m_Value;
    }

    @Override
    protected void onOK()
    {
        // The ButtonGroup lets at most one button be selected, so at most one name is taken.
        for (int i = 0; i < m_Buttons.length; i++)
        {
            if (m_Buttons[i].isSelected())
            {
                String name = ICON_NAMES[i];
                // The rollover (_h) file name is returned but not loaded here; the caller must
                // find that file.
                m_Value = new String[] { "icon_" + name + ".png", "icon_" + name + "_s.png", "icon_" + name + "_h.png" };
            }
        }
        // nothing chosen: the dialog stays open
        if (m_Value == null)
            return;
        m_ReturnValue = IDOK;
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
