/*
 * Modal dialog that asks the user to pick one access reason from a fixed set of coded choices and
 * hands the chosen code back through getReason. The constructor builds one radio button per entry
 * of ACCESS_CODES, preselects the button whose code equals the default, and then positions the
 * window. m_Reason is the shared state: the button actions and the double-click handler write it,
 * and onOK reads it and keeps the dialog open while it is below 1. A double click on a button sets
 * that button's code and runs the same OK check.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.types.KeyValuePairIS;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

public final class AccessReasonDlg extends RxDialog implements MouseListener {

	/**
	 * Each pair maps a numeric reason code to its display label. The codes are not contiguous (1
	 * to 5, then 20 and 30), so look a reason up by its key, not by its array index.
	 */
	public static final KeyValuePairIS[] ACCESS_CODES = new KeyValuePairIS[] {
			new KeyValuePairIS(1, ResResource.L_ACCESS_NEW_PATIENT_EXAM),
			new KeyValuePairIS(2, ResResource.L_ACCESS_URGENT_CONDITION),
			new KeyValuePairIS(3, ResResource.L_ACCESS_RECALL_EXAM),
			new KeyValuePairIS(4, ResResource.L_ACCESS_TREATMENT_RE_EVALUATION),
			new KeyValuePairIS(5, ResResource.L_ACCESS_TREATMENT_IN_PROGRESS),
			new KeyValuePairIS(20, ResResource.L_ACCESS_NO_VISIT),
			new KeyValuePairIS(30, ResResource.L_ACCESS_OFFICE_WORK) };

	/**
	 * One button per ACCESS_CODES entry, in the same order, so index n in both arrays refers to
	 * the same reason.
	 */
	private final JRadioButton[] m_AccessReasonButtons = new JRadioButton[ACCESS_CODES.length];
	/**
	 * -1 means no reason has been chosen. It stays -1 unless defaultReason matches a key or the
	 * user picks a button.
	 */
	private int m_Reason = -1;
	/**
	 * Same object as this; createRadioButton registers it as the mouse listener on every button.
	 */
	private final AccessReasonDlg m_Dlg = this;

	public AccessReasonDlg(Frame frameParent, Component source, int defaultReason) {
		super(frameParent, ResResource.L_ACCESS_REASON_TITLE, true, true);
		create_GUI(defaultReason);

		// set the location
		if (frameParent != null) {
			setLocationRelativeTo(frameParent);
		} else if (source != null) {
			// With no parent frame, the dialog is placed at the source's screen position and moved
			// down by half the dialog's height. getLocationOnScreen needs the source to be
			// showing.
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += getHeight() / 2;
			setLocation(pt);
		}

	}

	public int getReason() {
		return m_Reason;
	}

	/**
	 * The dialog closes only once a code of 1 or more is set. onCancel skips this check, so after
	 * a cancel getReason can still return -1.
	 */
	protected void onOK() {
		if (m_Reason < 1) {
			JOptionPane.showMessageDialog(this, "Give me the reason", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		dispose();
	}

	protected int getHelpCode() {
		return 111;
	}

	protected void onCancel() {
		dispose();
	}

	private void create_GUI(int defaultReason) {
		for (int n = 0; n < m_AccessReasonButtons.length; n++) {
			// The label comes from m_Value. The code in m_Key becomes the button's action command.
			m_AccessReasonButtons[n] = createRadioButton(ACCESS_CODES[n].m_Value, ACCESS_CODES[n].m_Key);
			if (defaultReason == ACCESS_CODES[n].m_Key) {
				m_AccessReasonButtons[n].setSelected(true);
				m_Reason = defaultReason;
			}
		}

		// create the content pane
		Container contentPane = getContentPane();

		setHelpText(ResResource.L_ACCESS_REASON_HELP);

		JPanel rbPanel = PanelFactory.createRadioButtonPanel(null, m_AccessReasonButtons);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(rbPanel);

		// add the panel into container
		contentPane.add(panel);

		contentPane.add(PanelFactory.createFillerY());

		// add the OK CANCEL panel
		addOkCancelPanel();
		pack();

		// force preset width to fit title string
		String title = getTitle();
		// getGraphics returns null until the dialog is displayable, so this measuring step must
		// follow the first pack.
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// Adds 28 pixels to the measured title width. For example, a title 300 pixels wide gives
		// 328, and the content pane is widened only if 328 is larger than its packed width.
		int w = (int) r2d.getWidth() + 28;
		int width = contentPane.getWidth();
		if (w > width) {
			// set the new size of the container
			this.setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			this.setResizable(false);
		}
		// Pressing Enter triggers OK, so it goes through the same reason check.
		getRootPane().setDefaultButton(m_ButtonOK);
		// The second pack lays the dialog out again using the forced preferred width.
		pack();

	}

	/**
	 * Selecting the button parses its action command back into m_Reason and marks the dialog
	 * dirty. For example, code 20 is stored as "20" and parsed back to 20.
	 */
	protected JRadioButton createRadioButton(String label, int command) {
		AbstractAction action = new AbstractAction(label) {
			public void actionPerformed(ActionEvent e) {
				m_bIsDirty = true;
				String cmd = e.getActionCommand();
				m_Reason = Integer.parseInt(cmd);
			}
		};
		JRadioButton button = new JRadioButton(action);
		button.setActionCommand(Integer.toString(command));
		button.addMouseListener(m_Dlg);
		return button;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
		Component c = e.getComponent();
		// Only double clicks on a radio button act here. Single clicks are handled by the button's
		// own action.
		if (e.getClickCount() > 1 && c instanceof JRadioButton) {
			JRadioButton button = (JRadioButton) c;
			m_Reason = Integer.parseInt(button.getActionCommand());
			onOK();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
	}

}
