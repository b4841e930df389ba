/*
 * Non-modal, resizable window titled "Bone Segments" that wraps the given segment tree panel in a
 * transparent, scrollable vertical layout. The dialog starts hidden. Its close button asks
 * SurgeryUI to hide the panel, so visibility stays controlled by the UI. OK, cancel and help do
 * nothing.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

public class SegmentTreeDialog extends RxDialog {

	private SegmentTreePanel segmentTreePanel_;
	private SurgeryUI ui_;

	public SegmentTreeDialog(final JFrame frame, SurgeryUI ui,
			final SegmentTreePanel segmentTreePanel) {
		// The trailing boolean flags are passed through to RxDialog as they stand.
		super(frame, "Bone Segments", false, false, true);
		this.segmentTreePanel_ = segmentTreePanel;
		this.ui_ = ui;
		
		this.setResizable(true);
		this.setVisible(false);
		this.setModalityType(Dialog.ModalityType.MODELESS);

		this.setFocusable(false);
		// Routes closing through the UI so the UI's own shown/hidden state is updated as well.
		m_CloseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				SegmentTreeDialog.this.ui_.setShowSegmentTreePanel(false);
			}
		});

		final JPanel layout = new JPanel();
		layout.setOpaque(false);
		layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
		layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		layout.setAlignmentX(Component.LEFT_ALIGNMENT);
		layout.setAlignmentY(Component.TOP_ALIGNMENT);

		layout.add(this.segmentTreePanel_);

		final JScrollPane sp = new JScrollPane(layout);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		this.add(sp);
		this.pack();
	}

	/**
	 * Calls setVisible only when the state changes, so repeated requests do not re-show or re-hide
	 * the window.
	 */
	public void setDialogVisible(boolean value) {
		if (value != this.isVisible())
			this.setVisible(value);
	}

	@Override
	protected void onOK() {
	}

	@Override
	protected void onCancel() {
	}

	/**
	 * Help code 0; onOK and onCancel above are left empty.
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}

}
