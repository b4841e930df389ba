/*
 * Dialog that lists the slices holding free-region outlines as buttons and lets the user step
 * between them, delete one, then grow the region or abort. An AnnotationModel change event with ID
 * 5 or 8 carries the plane map. annotationChangePerformed sorts its keys, and updatePlanePanel
 * rebuilds the button rows, recording them in m_Slices and the highlighted row in
 * m_ArrayPositionOfSlice. Slice buttons, the mouse wheel and the delete button read that shared
 * state and call back into the ActionController. The widgets are built later on the event thread,
 * so these handlers depend on createGUI having run.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types_3d.Constant3D;

public class FreeRegionGrowDlg extends RxDialog implements AnnotationChangeListener {
	protected ActionController m_Controller;
	JPanel m_PlanePanel;

	private String m_TargetModule = null;
	JButton m_DeleteButton;
	/**
	 * Index into m_Slices of the slice that matched the controller's current slice at the last
	 * rebuild, or -1 when none did; the delete button and the wheel use it.
	 */
	int m_ArrayPositionOfSlice = -1;
	/**
	 * Sorted slice numbers of the outlined planes, in the same order as the rows of m_PlanePanel;
	 * null until the first non-empty update.
	 */
	int[] m_Slices = null;
	/**
	 * Highlight for the current slice's row, replaced by the target module's color on each
	 * non-empty update.
	 */
	private Color m_BackgroudColor = Color.RED;

	public FreeRegionGrowDlg(Frame frameParent, ActionController controller) {
		super(frameParent, "Manual Segmentation", false, true, true);
		setHelpText(ResImg3D.TIP_MANUAL_SEGMENTATION);
		m_Controller = controller;
		// The GUI is built in a later event-thread task, so m_PlanePanel, m_DeleteButton and the
		// OK button are null until it runs.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				createGUI();
			}
		});
		
	}

	private void createGUI() {
		JPanel basePanel = PanelFactory.createEmptyPanel(1);
		m_PlanePanel = PanelFactory.createEmptyPanel(1);
		JScrollPane scroll = new JScrollPane(m_PlanePanel);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		basePanel.add(scroll);
		PanelFactory.setTitleBorder(basePanel, "Outlines");
		PanelFactory.setDockedLookAndFeel(basePanel);
		basePanel.setOpaque(false);
		m_PlanePanel.setOpaque(false);
		
		scroll.setPreferredSize(new Dimension(280, 260));
		
		

		m_DeleteButton = new JButton(ResImg.L_DELETE);
		m_DeleteButton.addActionListener(new ActionListener() {


			public void actionPerformed(ActionEvent e) {
				// Deletes only when the current slice is one of the outlined ones; otherwise the
				// click does nothing.
				if (m_ArrayPositionOfSlice >= 0) {

					m_Controller.deleteFreeRegionPlane(m_Slices[m_ArrayPositionOfSlice]);
				}
			}
		});
		m_DeleteButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		PanelFactory.createRoundShadedBorder(m_DeleteButton);
		UsageTrackingTools.register(m_DeleteButton, "ResImg.L_DELETE", "FreeRegionGrowDlg");

		// Mouse wheel steps to the next or previous outlined slice
		MouseWheelListener m_MouseWheelListener = new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if (m_Slices == null) {
					return;
				}
				// Positive rotation moves to the next higher outlined slice, or to the first one
				// when the current slice isn't outlined; at the last entry nothing happens.
				// Example: m_Slices {10, 20, 35} at position 1 goes to 35. The position itself is
				// only recomputed by updatePlanePanel.
				if (mwe.getWheelRotation() > 0) {
					if (m_ArrayPositionOfSlice < 0) {
						int slice = m_Slices[0];
						m_Controller.sliceChange(m_TargetModule, slice, false);
					} else if (m_ArrayPositionOfSlice < (m_Slices.length - 1)) {
						int slice = m_Slices[m_ArrayPositionOfSlice + 1];
						m_Controller.sliceChange(m_TargetModule, slice, false);
					}
				} else {
					// Negative or zero rotation mirrors this: it moves to the previous entry, or
					// to the last one when no entry is current, and does nothing at position 0.
					if (m_ArrayPositionOfSlice < 0) {
						int slice = m_Slices[m_Slices.length - 1];
						m_Controller.sliceChange(m_TargetModule, slice, false);
					} else if (m_ArrayPositionOfSlice > 0) {
						int slice = m_Slices[m_ArrayPositionOfSlice - 1];
						m_Controller.sliceChange(m_TargetModule, slice, false);
					}
				}
			}
		};
		addMouseWheelListener(m_MouseWheelListener);

		createOkCancelPanel();

		JPanel addPanel = PanelFactory.createEmptyPanel(0);
		addPanel.setOpaque(false);
		// The OK button is relabelled and, further down, forced to 100 pixels wide while keeping
		// its preferred height.
		m_ButtonOK.setText("Create Region");
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(m_DeleteButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ButtonOK);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_ButtonCancel);
		addPanel.add(Box.createHorizontalStrut(8));
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		m_OutermostPanel.add(basePanel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(addPanel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		Dimension d = m_ButtonOK.getPreferredSize();
		RxLogWriter.LOG.debug("OK:" + d);
		d.width = 100;
		m_ButtonOK.setPreferredSize(d);
		setSize(300, 450);
	}

	private void updatePlanePanel(Object[] arr) {
		m_PlanePanel.removeAll();
		m_Slices = new int[arr.length];
		m_ArrayPositionOfSlice = -1;
		// The controller's slice is fractional; adding 0.5 before the cast rounds it, e.g. 14.6
		// gives 15, so it can be compared with the integer keys.
		int currentSlice = (int) (m_Controller.getCurrentSlice(m_TargetModule) + 0.5);
		int ind = 0;
		for (Object i : arr) {
			Action action = new AbstractAction() {


				public void actionPerformed(ActionEvent e) {
					// Each button carries its slice number as its action command, which is parsed
					// back here so that one action class serves every row.
					int slice = Integer.valueOf(e.getActionCommand());
					m_Controller.sliceChange(m_TargetModule, slice, false);
				}
			};
			JPanel p = PanelFactory.createEmptyPanel(0);
			p.add(Box.createHorizontalGlue());
			JButton b = new JButton(action);
			b.setText(i.toString());
			b.setActionCommand(i.toString());
			b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			PanelFactory.createRoundShadedBorder(b);
			p.add(b);
			p.add(Box.createHorizontalGlue());
			int slice = Integer.valueOf(i.toString());
			// The row matching the current slice is painted opaque in the module color, and its
			// index is remembered.
			if(slice == currentSlice){
				m_ArrayPositionOfSlice = ind;
				p.setBackground(m_BackgroudColor);
				p.setOpaque(true);
			} else {
				p.setOpaque(false);
			}
			m_Slices[ind] = slice;
			m_PlanePanel.add(p);
			ind++;
		}
		// Rows were removed and added on a live container, so layout and painting must be
		// refreshed.
		validate();
		repaint();
	}

	
	public void annotationChangePerformed(AnnotationChangeEvent event) {
		event.getModuleKey();
		int id = event.getID();
		// Only events with ID 8 or 5 are handled; all others are ignored.
		if (id == 8 || id == 5) {
			AnnotationModel ac = (AnnotationModel) event.getSource();
			HashMap<Integer, FreeROI2D> planes = ac.getFreeRegionPlanes();
			if (!planes.isEmpty()) {
				m_TargetModule = ac.getCurrentFreeRegionModule();
				m_BackgroudColor = Constant3D.getModuleColor(m_TargetModule);
				Set<Integer> keys = planes.keySet();
				Object[] arr = keys.toArray();
				// The keys are Integer objects, so the sort is in ascending numeric order, which
				// the wheel navigation relies on.
				Arrays.sort(arr);
				updatePlanePanel(arr);
				// Growing needs at least two outlined planes, so OK stays disabled while there is
				// only one.
				if (planes.size() < 2) {
					m_ButtonOK.setEnabled(false);
				} else {
					m_ButtonOK.setEnabled(true);
				}
			} else {
				// With no planes left, the list is emptied, no row is current and OK is disabled.
				m_PlanePanel.removeAll();
				m_ArrayPositionOfSlice= -1;
				m_ButtonOK.setEnabled(false);
				validate();
				repaint();
			}
		}
	}


	/**
	 * Grows the region from the outlined planes through the controller, clears the list and closes
	 * the dialog; OK is left enabled afterwards.
	 */
	protected void onOK() {
		m_PlanePanel.removeAll();
		m_ArrayPositionOfSlice= -1;
		m_Controller.growCurrentFreeRegion();
		m_ButtonOK.setEnabled(true);
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}

	
	/**
	 * Aborts the grow through the controller, then clears and closes the dialog the same way as
	 * onOK.
	 */
	public void onCancel() {
		m_PlanePanel.removeAll();
		m_ArrayPositionOfSlice= -1;
		m_Controller.abortFreeRegionGrow();
		m_ButtonOK.setEnabled(true);
		dispose();
	}

	
	public String getModuleKey() {
		return null;
	}


	/**
	 * Standalone preview: creates the dialog with a null controller and moves its content pane
	 * into a JFrame that exits the JVM when closed.
	 */
	private static void createAndShowGUI() {
		// Create and set up the window.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		FreeRegionGrowDlg implantLib = new FreeRegionGrowDlg(frame, null);
		frame.getContentPane().add(implantLib.getContentPane());

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				createAndShowGUI();
			}
		});
	}

}
