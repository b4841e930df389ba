package renvitec.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import belsatec.ui.StudySelectionPanel;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/**
 * Modal choice of a study or template (a StudySelectionPanel with OK and Cancel). With
 * allowWithoutStudy a third button (Continue) closes it with IDOTHER (3): go on without a
 * study.
 */
public class StudySelectionDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    private StudySelectionPanel m_StudyPanel;

    /**
     * @param siteSelectionEnabled the template images (sites) can be picked, all start selected
     */
    public StudySelectionDlg(Frame owner, String title, boolean siteSelectionEnabled, boolean allowWithoutStudy)
    {
        super(owner, title, true, true, false);
        m_StudyPanel = new StudySelectionPanel(owner, siteSelectionEnabled, 0, null);
        getContentPane().add(m_StudyPanel);
        if (allowWithoutStudy)
        {
            JButton without = new JButton(new AbstractAction(RxText.L_CONTINUE)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Closes without requiring a selection, so after IDOTHER callers must not rely
                    // on getSelectedStudy.
                    m_ReturnValue = IDOTHER;
                    dispose();
                }
            });
            // In this mode the custom button panel is added instead of addOkCancelPanel.
            addCustomButtonsPanel(new JButton[] { without });
        }
        else
        {
            addOkCancelPanel();
        }
        // Packed before positioning so the dialog is centred with its final size.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Loads the templates and/or the unlocked studies of the context. False when loading failed
     * or nothing was found; the dialog is then not shown.
     */
    public boolean fill(IImagingProxy imagingProxy, ImgContext imgContext, boolean getStudies, boolean getTemplates)
    {
        boolean filled = m_StudyPanel.fill(imagingProxy, imgContext, getStudies, getTemplates);
        // Packed again because the panel's size changes with the loaded entries.
        pack();
        return filled;
    }

    public CStudy getSelectedStudy()
    {
        return m_StudyPanel.getSelectedStudy();
    }

    public ArrayList<CStudy> getStudies()
    {
        return m_StudyPanel.getStudies();
    }

    @Override
    protected void onOK()
    {
        // OK needs a selected study or template
        if (m_StudyPanel.getSelectedStudy() == null)
            return;
        // Reached only with a selection; without one OK leaves the dialog open and the return
        // value unchanged.
        m_ReturnValue = IDOK;
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
