/*
 * A button listener for the clean options dialog that asks the ray-tracing panel to undo a
 * remove-mode step, with a wait cursor shown on the dialog during the call.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UndoActionListener implements ActionListener
{
    final CleanOptions dialog;

    UndoActionListener(final CleanOptions dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent ae)
    {
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.dialog.ui.m_RendererPanel.m_RayTracingPanel.undoRemoveMode(false);
        dialog.setCursor(Cursor.getDefaultCursor());
    }
}
