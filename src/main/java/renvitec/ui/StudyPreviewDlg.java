/*
 * Builds a dialog around the main panel of an anonymous MultiImageFrame, which is fixed at 800×600
 * pixels and laid out with the study's template when it has one, then adds an OK panel. OK stores
 * IDOK and disposes the dialog.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxDialog;

import sellemex.types.CStudy;

/**
 * Shows a study in its template layout (read only), closed with OK.
 */
public class StudyPreviewDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    public StudyPreviewDlg(Frame owner, Component source, String title, CStudy cstudy)
    {
        super(owner, title, true, true, false);
        MultiImageFrame preview = new MultiImageFrame(owner, null)
        {
        };
        JComponent panel = preview.getMainPanel();
        panel.setPreferredSize(new Dimension(800, 600));
        panel.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(panel);
        // A study without a template is still shown; the frame just gets no template layout.
        if (cstudy.getCTemplate() != null)
        {
            preview.setTemplateLayout(cstudy.getCTemplate());
        }
        preview.repaintFrame();
        addOkPanel(getContentPane());
        pack();
        // Centres the dialog over the source component, or over the owner when source is null.
        setLocationRelativeTo(source != null ? source : owner);
    }

    @Override
    protected void onOK()
    {
        m_ReturnValue = IDOK;
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
