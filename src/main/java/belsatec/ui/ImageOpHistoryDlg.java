/*
 * Shows a non-modal, undecorated dialog listing an "original image" row followed by the image's
 * operations with status 1 or 5. Selecting a row makes the UndoController revert, undo or redo by
 * the distance from the last active row. The dialog registers itself as the controller's listener.
 * Each completion callback restores the cursor and rebuilds the list through updateLists. While
 * rebuilding, updateLists detaches the selection listener so that its own programmatic selection
 * does not trigger undo or redo. close unregisters the listener and disposes the dialog.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * ImageOpHistoryDlg
 * 
 * Dialog listing the image operations of an image.
 */
public class ImageOpHistoryDlg extends RxDialog implements IUndoListener {

	private static final boolean IS_MODAL = false;

	private static final String TITLE = ResImg.T_IMAGE_OPERATIONS;

	private static final int WIDTH = 200;
	private static final int HEIGHT = 300;

	/**
	 * ImageOpHistoryDlg
	 * 
	 * @param owner
	 * @param cdimage
	 * @param undoController
	 */
	public ImageOpHistoryDlg(Frame owner, CDecodedImage cdimage,
			UndoController undoController) {
		super(owner, TITLE, IS_MODAL);
		// Failures while building are logged rather than thrown, so the constructor always
		// returns, even if the dialog is only partly set up.
		try {
			m_Owner = owner;
			m_CDImage = cdimage;
			m_UndoController = undoController;
			if (m_UndoController != null) {
				m_UndoController.addListener(this);
			}

			createGui();
			setLocationRelativeTo(m_Owner);
			// Add image ops to list
			updateLists(true);
		} catch (Exception ex) {
			RxLogWriter.LOG.error("ImageOpHistoryDlg: constructor: ", ex);
		}
	}

	private void createGui() {
		Container contentPane = getContentPane();

		// === Create title panel ===
		m_TitlePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel titleSubPanel = PanelFactory
				.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel title = new JLabel(TITLE);
		title.setAlignmentY(Component.TOP_ALIGNMENT);
		titleSubPanel.add(title);
		titleSubPanel.add(Box.createHorizontalGlue());

		// Close button
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};
		UITools.addButton(action,
				ResImg.loadIcon("i_image_close_16.png"), null,
				"RandomCloseButton", true, titleSubPanel);
		m_TitlePanel.add(titleSubPanel);
		m_TitlePanel.add(new JLabel(ResImg.L_CLICK_TO_EDIT_HISTORY));

		// === Create list panel ===
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());

		// Create an instance of the custom model
		DefaultListModel model = new DefaultListModel();

		// Create a JList that uses the custom model and renderer
		m_List = new JList(model);
		m_List.setCellRenderer(new OpListRenderer(true));
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The listener compares the lead selection with m_lastActiveIndex. For example, with last
		// active row 3, clicking row 1 calls undo(2) and clicking row 5 calls redo(2). Row 0
		// always reverts to the original. The index itself is not updated here; the controller's
		// done callback rebuilds the list, and that recomputes it.
		m_listSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent ev) {
				// Only the final event of a selection gesture is acted on, so a drag does not
				// issue several undo or redo calls.
				if (ev.getValueIsAdjusting()) {
					return;
				}

				ListSelectionModel listModel = m_List.getSelectionModel();
				int oldIndex = m_lastActiveIndex;
				int newIndex = listModel.getLeadSelectionIndex();

				if (newIndex < 0) {
					return;
				}

				if (newIndex == 0) {
					if (ImageOpHistoryDlg.this.m_UndoController != null) {
						m_UndoController.revertToOriginal();
					}
				} else if (newIndex > oldIndex) {
					if (ImageOpHistoryDlg.this.m_UndoController != null) {
						int times = newIndex - oldIndex;
						if (times > 0) {
							// The wait cursor stays until undoDone or redoDone calls
							// setDefaultCursor. revertToOriginal sets no wait cursor.
							setWaitCursor();
							m_UndoController.redo(times);
						}
					}
				} else if (newIndex < oldIndex) {
					if (ImageOpHistoryDlg.this.m_UndoController != null) {
						int times = oldIndex - newIndex;
						if (times > 0) {
							setWaitCursor();
							m_UndoController.undo(times);
						}
					}
				}
			}
		};

		ListSelectionModel listModel = m_List.getSelectionModel();
		listModel.addListSelectionListener(m_listSelectionListener);
		m_List.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// Clicking row 0 while it is already selected produces no selection event, so this
				// handler reverts to the original when the image is pseudo-coloured or has
				// contrast optimization on.
				if (ImageOpHistoryDlg.this.m_UndoController != null
						&& ImageOpHistoryDlg.this.m_CDImage != null
						&& ImageOpHistoryDlg.this.m_List.getSelectedIndex() == 0) {
					if (ImageOpHistoryDlg.this.m_CDImage.isPseudoColored()
							|| ImageOpHistoryDlg.this.m_CDImage
									.isOptimizeContrast()) {
						ImageOpHistoryDlg.this.m_UndoController
								.revertToOriginal();
					}
				}
			}
		});

		// The list sits in the CENTER of a BorderLayout panel inside the viewport, so it is
		// stretched to the viewport width. Horizontal scrolling is disabled below.
		listPanel.add(m_List, BorderLayout.CENTER);

		// === Create scroll panel ===

		m_ListScroll = new JScrollPane();
		m_ListScroll.getViewport().add(listPanel);
		listPanel.setOpaque(false);
		m_ListScroll.getViewport().setOpaque(false);
		m_ListScroll.setOpaque(false); // Panel behind list is transparent...
		m_ListScroll.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ListScroll.getViewport().setBackground(listPanel.getBackground());

		m_ListScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		m_ListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);

		// === Create base panel ===
		m_BasePanel = new JPanel();
		m_BasePanel.setLayout(new BorderLayout());
		m_BasePanel.add(m_TitlePanel, BorderLayout.NORTH);
		m_BasePanel.add(m_ListScroll, BorderLayout.CENTER);
		contentPane.add(m_BasePanel);

		// An undecorated state can only be set before the window becomes displayable, so this has
		// to come before pack().
		setUndecorated(true);
		m_ListScroll.setBorder(null);
		m_ListScroll.getViewport().setBorder(null);

		// Pass wheel events to the parent scroll pane
		m_ListScroll.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {

				Dimension vd = listPanel.getVisibleRect().getSize();
				Dimension pd = listPanel.getSize();
				if (vd.height <= pd.height) {
					if (m_ParentScrollPane != null) {
						m_ParentScrollPane.dispatchEvent(e);
					}
				}
			}
		});

		pack();
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	public void hideLowerButtons() {
		// This hides the whole title panel, including the title, the close button and the hint
		// label.
		m_TitlePanel.setVisible(false);
	}

	/**
	 * Add wait cursor to dialog container
	 */
	private void setWaitCursor() {
		// The cursor is set on both the owner frame and the dialog content.
		m_Owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_BasePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Set cursor back to default
	 */
	private void setDefaultCursor() {
		m_Owner.setCursor(Cursor.getDefaultCursor());
		m_BasePanel.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Sets cdimage
	 * 
	 * @param cdimage
	 */
	public void setCDecodedImage(CDecodedImage cdimage) {
		m_CDImage = cdimage;
		updateLists();
	}

	/**
	 * Update lists to dialog
	 */
	public void updateLists() {
		updateLists(false);
	}

	/**
	 * Update lists to dialog
	 * @param firstCall true when called from the constructor
	 */
	private void updateLists(boolean firstCall) {
		// firstCall is not read. Null images and null operation lists both fall back to an empty
		// list, leaving only the "original image" row.
		try {
			LinkedList<CImageOp> opList = null;
			if (m_CDImage!= null && m_CDImage.getCImage() != null) {
				opList = m_CDImage.getCImage().getImageOps();
			}
			if (opList == null) {
				opList = new LinkedList<CImageOp>();
			}

			ListSelectionModel listModel = m_List.getSelectionModel();
			// The listener is removed while the model is cleared and the selection is set, so
			// neither action reaches the UndoController.
			listModel.removeListSelectionListener(m_listSelectionListener);

			DefaultListModel model = (DefaultListModel) m_List.getModel();
			
			model.clear();
			
			model.addElement(ResBase.L_ORIGINAL_IMAGE);

			int lastActiveIndex = 0;
			int index = 0;
			// list operations with status 1 or 5; the last one with status 1 is selected
			for (CImageOp op : opList) {
				int status = op.getStatus();
				if (status == 1 || status == 5) {
					model.addElement(op);
					++index;
					if (status == 1) {
						lastActiveIndex = index;
					}
				}
			}
			m_lastActiveIndex = lastActiveIndex;
			listModel.setSelectionInterval(lastActiveIndex, lastActiveIndex);
			listModel.addListSelectionListener(m_listSelectionListener);
			// This is deferred until after the list has laid out the new rows, so that the cell
			// bounds are valid. It scrolls so the selected row's top is visible, or to the bottom
			// when there is no selection.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					int i0 = listModel.getAnchorSelectionIndex();
					int i1 = listModel.getLeadSelectionIndex();
					
					if (i1 < 0) {
						JScrollBar vertical = m_ListScroll.getVerticalScrollBar();
						if (vertical != null) {
							vertical.setValue(vertical.getMaximum());
						}
					} else {
						Rectangle r = m_List.getCellBounds(i0, i1);
						Point cp = m_ListScroll.getViewport().getViewPosition();
						Rectangle visible = new Rectangle(cp,m_ListScroll.getViewport().getSize());
						// Only the vertical position is changed; x stays 0 because horizontal
						// scrolling is disabled.
						Point np = new Point(0,r.y);
						if (!visible.contains(np)) {
							m_ListScroll.getViewport().setViewPosition(np);
						}
					}
					m_BasePanel.revalidate();

				}
			});
		} catch (Exception ex) {
			RxLogWriter.LOG.error("ImageOpHistoryDlg: updateList(): ", ex);
		}
	}

	@Override
	public void onOK() {
		// nothing on ok
	}

	@Override
	public int getHelpCode() {
		return 0;
	}

	/**
	 * Close dialog
	 */
	public void close() {
		if (m_UndoController != null) {
			// Unregistering stops the controller from calling back into a disposed dialog.
			m_UndoController.removeListener(this);
		}
		dispose();
	}

	/**
	 * revertToOriginalDone
	 */
	@Override
	public void revertToOriginalDone() {
		setDefaultCursor();
		updateLists();
	}

	/**
	 * undoDone
	 */
	@Override
	public void undoDone() {
		setDefaultCursor();
		updateLists();
	}

	/**
	 * redoDone
	 */
	@Override
	public void redoDone() {
		setDefaultCursor();
		updateLists();
	}

	/**
	 * Refreshes the operation list
	 */
	public void update() {
		updateLists();
	}

	public void setParentScrollPanel(JScrollPane sp) {
		m_ParentScrollPane = sp;
	}

	private Component m_Owner;

	private UndoController m_UndoController;

	/**
	 * The value is -1 until the first updateLists sets it to the row of the last active operation.
	 */
	private int m_lastActiveIndex = -1;

	private JList m_List;
	private ListSelectionListener m_listSelectionListener;

	private JScrollPane m_ListScroll;

	private CDecodedImage m_CDImage;

	private JScrollPane m_ParentScrollPane;

	JPanel m_TitlePanel;
	JPanel m_BasePanel;
}
