/*
 * A dialog with undo, redo and revert buttons that act on the remove mode of the owning UI's
 * ray-tracing panel through three listener classes. Closing it with OK or Cancel clicks the UI's
 * clean-mode button, deselects that button and disposes the dialog.
 */
package torrotor.ui;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

final class CleanOptions extends RxDialog
{
    JButton m_UndoGuide;
    JButton m_RedoGuide;
    JButton m_ResetGuide;
    /**
     * The listeners read this field to reach the renderer panel, and onCancel uses it to switch
     * off clean mode.
     */
    final AbstractUI ui;

    public CleanOptions(final AbstractUI ui, final Window frameOwner, final String title, final boolean modal, final boolean largetitle,
            final boolean isBlack)
    {
        super(frameOwner, title, modal, largetitle, isBlack);

        this.ui = ui;

        // createGUI adds to m_OutermostPanel, so the superclass constructor must already have
        // created that panel.
        createGUI();
    }

    public void createGUI()
    {
        m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
        m_UndoGuide.setOpaque(false);
        // Tags the button with the name of its icon constant as a string property.
        m_UndoGuide.putClientProperty("trackName", "ResImg.L_EDIT_UNDO");
        m_UndoGuide.addActionListener(new UndoActionListener(this));
        PanelFactory.createRoundShadedBorder(m_UndoGuide, false);

        m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
        m_RedoGuide.setOpaque(false);
        m_RedoGuide.putClientProperty("trackName", "ResImg.L_EDIT_REDO");
        m_RedoGuide.addActionListener(new RedoActionListener(this));
        PanelFactory.createRoundShadedBorder(m_RedoGuide, false);

        m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
        m_ResetGuide.setOpaque(false);
        m_ResetGuide.putClientProperty("trackName", "ResImg.L_EDIT_REVERT");
        m_ResetGuide.addActionListener(new RevertActionListener(this));
        PanelFactory.createRoundShadedBorder(m_ResetGuide, false);

        final JPanel layout = new JPanel();
        layout.setOpaque(false);
        layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        layout.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        layout.setAlignmentY(JPanel.TOP_ALIGNMENT);

        // The three buttons sit in one row with 8-pixel gaps, inside a vertical box that has an
        // 8-pixel empty border.
        final JPanel createPanelUndo = PanelFactory.createEmptyPanel(0);
        createPanelUndo.setOpaque(false);
        createPanelUndo.add(m_UndoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_RedoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_ResetGuide);
        layout.add(createPanelUndo);

        m_OutermostPanel.add(layout);
    }

    @Override
    protected void onOK()
    {
        // OK does the same as Cancel: the dialog only closes and has no values to accept.
        onCancel();
    }

    @Override
    protected void onCancel()
    {
        // doClick fires the button's listeners as if the user had pressed it, and
        // setSelected(false) then leaves it unselected whatever the click did.
        this.ui.m_CleanModeButton.doClick();
        this.ui.m_CleanModeButton.setSelected(false);

        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        // Help code 0 is returned for this dialog.
        return 0;
    }
}
