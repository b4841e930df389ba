/*
 * A button listener for the clean options dialog that reverts the ray-tracing panel's remove mode,
 * with a wait cursor set on the dialog before the call and reset afterwards.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RevertActionListener implements ActionListener
{
    final CleanOptions dialog;

    RevertActionListener(final CleanOptions dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent ae)
    {
        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.dialog.ui.m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
        dialog.setCursor(Cursor.getDefaultCursor());
    }
}
