/*
 * Builds a non-modal, always-on-top Swing dialog that shows an undo history list and drives an
 * UndoManager through undo, redo and revert-all buttons, ctrl-Z and ctrl-Y, and double-clicks on
 * list entries. The list's selected index mirrors the manager's current step. Buttons and keys
 * move the selection by one and call UndoLast or RedoLast once. A double-click counts the distance
 * from the manager's current command index and repeats those calls. setUndoManager swaps the
 * manager's model into the list, and setCurrentCmd and ensureVisibleLast update the selection
 * later on the event dispatch thread.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

public class UndoManagerDialogUI implements IUndoManagerUI {
	private Component m_Component; // Refer. Component (innen)
	private Frame m_Frame;
	private RxDialog m_OptionsDialog;

	private JButton m_UndoButton;

	private UndoManager m_UndoManager = null;
	private JList m_List = new JList();
	private JScrollPane m_ListScroll;
	private DefaultListModel m_Model;

	/**
	 * List index treated as the manager's current step; it is set by the buttons, setCurrentCmd,
	 * ensureVisibleLast and double-clicks, and starts at 1 after setUndoManager.
	 */
	protected int m_lastActiveIndex;

	/**
	 * Requested visibility: while it is true, the hidden-listener below shows the dialog again, so
	 * only setVisible(false) keeps it hidden.
	 */
	private boolean m_Visible = false;

	/**
	 * Created and registered with the global focus manager only on the first create() call, so
	 * calling create() again adds no second shortcut handler.
	 */
	private KeyEventDispatcher m_KED;

	private static final boolean DEBUG = false;


	public UndoManagerDialogUI() {
		create();
	}

	/*
	 * Start Dialog
	 */
	public void create() {

		// When create() runs from the constructor, m_Component is still null, so the dialog gets
		// no owner window and the positioning block further down is skipped.
		Window anc = null;
		if (m_Component != null) {
			anc = SwingUtilities.getWindowAncestor(m_Component);
			if (anc == null) {
				if (m_Component instanceof Window)
					anc = (Window) m_Component;
			}
		}

		m_OptionsDialog = new RxDialog(anc, "Undo", false, false, true) {
			protected void onOK() {
				dispose();
				RxLogWriter.LOG.debug("OK:");
			}

			protected void onCancel() {
				super.onCancel();
				RxLogWriter.LOG.debug("CANCEL:");
			}

			protected int getHelpCode() {
				return -1;
			}
		};
		m_OptionsDialog.addComponentListener(new ComponentListener() {

			@Override
			public void componentResized(ComponentEvent e) {
			}
			@Override
			public void componentMoved(ComponentEvent e) {
			}
			@Override
			public void componentShown(ComponentEvent e) {
			}
			// Any hide that leaves m_Visible true, not just an explicit setVisible(false), makes
			// the dialog visible again straight away.
			@Override
			public void componentHidden(ComponentEvent e) {
				// ggf. wieder auf-visible zu setzen
				if (m_Visible && !m_OptionsDialog.isVisible()) {
					RxLogWriter.LOG.debug("m_OptionsDialog componentHidden");
					m_OptionsDialog.setVisible(true);
				}
			}
		});
		m_OptionsDialog.setResizable(true);

		JPanel layout = new JPanel();
		layout.setOpaque(false);
		layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
		layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		layout.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		layout.setAlignmentY(JLabel.TOP_ALIGNMENT);

		JPanel addPanel = PanelFactory.createEmptyPanel(0);
		addPanel.setOpaque(false);

		// Undo2Org
		JButton revertButton = new JButton(ResImg.L_EDIT_REVERT, ResImg.loadIcon("i_revert_to_original_20_w.png"));
		revertButton.setOpaque(false);

		PanelFactory.createRoundShadedBorder(revertButton, false);
		revertButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		revertButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				undoAllAction();
			}
		});
		// All three buttons share this 83 x 30 size as both maximum and preferred size, so the box
		// layout keeps them equal.
		Dimension but_dim = new Dimension(83, 30);
		revertButton.setMaximumSize(but_dim);
		revertButton.setPreferredSize(but_dim);

		// Undo
		m_UndoButton = new JButton  (ResImg.L_EDIT_UNDO, ResImg.loadIcon("i_edit_undo_20_w.png"));
		m_UndoButton.setOpaque(false);
		m_UndoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The wait cursor is shown only for the duration of the synchronous undo call and
				// reset right after it.
				m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				undoAction();
				m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
			}
		});

		PanelFactory.createRoundShadedBorder(m_UndoButton, false);
		m_UndoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_UndoButton.setMaximumSize(but_dim);
		m_UndoButton.setPreferredSize(but_dim);

		// Redo
		JButton redoButton = new JButton(ResImg.L_EDIT_REDO,ResImg.loadIcon("i_edit_redo_20_w.png"));
		redoButton.setOpaque(false);
		redoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				redoAction();
				m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
			}
		});
		PanelFactory.createRoundShadedBorder(redoButton, false);
		redoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		redoButton.setMaximumSize(but_dim);
		redoButton.setPreferredSize(but_dim);

		// add menu content panel :
		JPanel historyPanel = new JPanel();
		historyPanel.setOpaque(false);
		historyPanel.setLayout(new BoxLayout(historyPanel, BoxLayout.Y_AXIS));
		historyPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		historyPanel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		historyPanel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		createHistoryPanel(historyPanel);

		// add to options panel
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(m_UndoButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(redoButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(revertButton);
		addPanel.add(Box.createHorizontalStrut(4));

		layout.add(Box.createVerticalStrut(8));
		layout.add(Box.createVerticalGlue());
		layout.add(addPanel);
		layout.add(Box.createVerticalStrut(8));
		layout.add(historyPanel);
		layout.add(Box.createVerticalGlue());

		m_OptionsDialog.m_OutermostPanel.add(layout);

		m_OptionsDialog.pack();

		if (m_Component != null) {
			Point p = m_Component.getLocationOnScreen();
			Dimension ss = m_Component.getSize();
			Dimension cs = m_OptionsDialog.getSize();

			// Right-aligns the dialog with the component and puts it 24 px below its top; e.g.
			// component at x=100 with width 600 and dialog width 200 gives x=500.
			m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
		}

		// Centres the dialog over m_Component, or on the screen when it is null.
		m_OptionsDialog.setLocationRelativeTo(m_Component);
		m_OptionsDialog.setAlwaysOnTop(true);

		/*
		 * Visible Frame:
		 */
		m_OptionsDialog.setVisible(true);
		m_Visible = true;

	    // ctrl-Z / ctrl-Y shortcuts while the dialog is showing
	    if (m_KED == null) {
			m_KED = new KeyEventDispatcher () {
				public boolean dispatchKeyEvent ( KeyEvent ke ) {
					// The dispatcher sees key events for the whole application, so it acts only
					// while this dialog is showing; returning true consumes the press so no other
					// component gets it.
					if ( m_OptionsDialog.isShowing() ) {
						if ( ke.getKeyCode() == KeyEvent.VK_Z
						    && (ke.getModifiersEx()&InputEvent.CTRL_DOWN_MASK ) != 0
						    && ke.getID() == KeyEvent.KEY_PRESSED ) {
							// ctrl-Z
							undoAction();
							return true;
						}
						else if ( ke.getKeyCode() == KeyEvent.VK_Y
						  && (ke.getModifiersEx() & InputEvent.CTRL_DOWN_MASK ) != 0
						  && ke.getID() == KeyEvent.KEY_PRESSED ) {
							// ctrl-Y
							redoAction();
							return true;
						}
					}
					// not handled here, pass on to others
					return false;
				}
			};

			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
		}


	}
	protected void undoAllAction() {
		RxLogWriter.LOG.debug("undoAllAction()");
		// Index 1 is the first entry after the root entry at index 0, so revert selects the oldest
		// real step before the manager undoes everything.
		int idx=1;
		m_List.setSelectedIndex(idx);
		m_List.invalidate();
		m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
		if (m_UndoManager != null ) {
			m_UndoManager.UndoAll();
		}
	}
	/**
	 * Records the current selection as last active, moves the selection up one unless it is
	 * already 0 (or -1 with nothing selected), then always calls UndoLast once; e.g. selection 3
	 * becomes 2.
	 */
	private void undoAction() {
		RxLogWriter.LOG.debug("undoAction()");

		int idx = m_List.getSelectedIndex();  m_lastActiveIndex = idx;

		if ( idx > 0 ) {
			idx--;
			m_List.setSelectedIndex( idx );
			m_List.invalidate();
			m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
		}
		if ( m_UndoManager != null ) {
			m_UndoManager.UndoLast();
		}

	}
	/**
	 * Redo only happens below the last entry: with 5 entries, selection 2 moves to 3 and calls
	 * RedoLast, while selection 4 changes nothing; with no selection (-1) it moves to 0.
	 */
	private void redoAction() {
		RxLogWriter.LOG.debug("redoAction()");
		int idx = m_List.getSelectedIndex();  m_lastActiveIndex = idx;
		if ( idx < (m_Model.getSize()-1) ) {
			idx++;
			m_List.setSelectedIndex( idx );
			m_List.invalidate();
			m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
			// Redo last if there are redoable steps...
			if ( m_UndoManager != null ) {
				m_UndoManager.RedoLast();
			}
		}
	}

	/**
	 * Does nothing before create() has built the dialog; focus is requested even when hiding, and
	 * m_Visible keeps the requested state for the hidden-listener.
	 */
	public void setVisible(boolean b) {
		if (m_OptionsDialog == null) return;

		m_OptionsDialog.setVisible(b);
		m_OptionsDialog.requestFocus();
		m_Visible = b;
		RxLogWriter.LOG.debug("UndoManagerUI::setVisible :"+b);
	}

	/**
	 * Replaces m_List and m_Model with a fresh empty list and model; a later setUndoManager swaps
	 * the manager's model into this same list.
	 */
	private void createHistoryPanel(JPanel panel) {
		m_Model = new DefaultListModel();
		m_List = new JList(m_Model);
		m_List.setCellRenderer(new UndoListRenderer());
		// List Selection Mode:=Single selections
		m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_List.setOpaque(false);

		MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvent) {
			    JList theList = (JList) mouseEvent.getSource();
			    if (mouseEvent.getClickCount() == 2) {
			      // locationToIndex gives the nearest cell, so a double-click below the last entry
			      // selects the last one, and -1 comes only from an empty list.
			      int index = theList.locationToIndex(mouseEvent.getPoint());
			      if (index >= 0) {
			        theList.getModel().getElementAt(index);
			        changeCurrentUndoStep(index);
			      }
			    }
			}
		};
		m_List.addMouseListener(mouseListener);

		m_ListScroll = new JScrollPane();

		m_ListScroll.getViewport().add(m_List);
		m_ListScroll.getViewport().setOpaque(false);
		m_ListScroll.setOpaque(false);
		// top / left alignment
		m_ListScroll.setAlignmentY(JLabel.TOP_ALIGNMENT);
		m_ListScroll.setAlignmentX(JLabel.LEFT_ALIGNMENT);

		// The viewport takes the background of the panel it is placed in, since list, viewport and
		// scroll pane are all non-opaque.
		m_ListScroll.getViewport().setBackground(panel.getBackground());

		m_ListScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Without a horizontal scrollbar, entries wider than the list are clipped.
		m_ListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);
		JPanel panel1 = new JPanel();
		panel1.setOpaque(false);
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
		panel1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		panel1.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		panel1.setAlignmentY(JLabel.TOP_ALIGNMENT);
		panel1.add(Box.createVerticalGlue());
		panel1.add(m_ListScroll);
		panel1.add(Box.createVerticalGlue());

		// Keeps the history area at least 180 x 30 however small the dialog gets.
		Dimension d = new Dimension(180, 30);
		panel1.setMinimumSize(d);
		panel.add(panel1);
	}
	protected void changeCurrentUndoStep(int newIndex) {
		// Undo, redo and revert move the manager without this index following reliably, so the
		// steps are counted from the manager's own position.
		if ( m_UndoManager != null ) {
			m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
		}
		RxLogWriter.LOG.debug("UndoList:: selected: "+newIndex +" lastActive: "+ m_lastActiveIndex);

		// E.g. manager at step 2: a click on 5 calls RedoLast 3 times, a click on 0 calls UndoLast
		// twice, and a click on 2 calls nothing. Without a manager only the index is updated.
		if (newIndex > m_lastActiveIndex) {
       if ( m_UndoManager != null ) {
			// REDO
			int times = newIndex - m_lastActiveIndex;
			RxLogWriter.LOG.debug("UndoList:: Index 0" + " -> Redo " + times
					+ " times");

			for (; times > 0; times--) {
				RxLogWriter.LOG.debug("UndoList:: RedoLast ");
				m_UndoManager.RedoLast();
			}
       }
		} else if (newIndex < m_lastActiveIndex) {
		    // UNDO
	       if ( m_UndoManager != null ) {
				int times = m_lastActiveIndex - newIndex;
				RxLogWriter.LOG.debug("UndoList:: Index 0" + " -> Undo " + times
						+ " times");

				for (; times > 0; times--) {
					RxLogWriter.LOG.debug("UndoList:: UndoLast ");
					m_UndoManager.UndoLast();
				}
	       }
		}
		m_lastActiveIndex = newIndex;
	}
	/**
	 * Moves the view by amount pixels, clamped to 0..maxy; e.g. view height 500 and extent 200
	 * give maxy 300, so y=280 plus 50 stops at 300, and y=40 minus 60 stops at 0.
	 */
	public void onScroll(int amount) {
		// scroll the list, clamped to the view bounds
		Point curp = m_ListScroll.getViewport().getViewPosition();
		curp.y = curp.y + amount;

		if (curp.y < 0)
			curp.y = 0;
		int maxy = (int) (m_ListScroll.getViewport().getViewSize().getHeight() - m_ListScroll
				.getViewport().getExtentSize().getHeight());

		if (curp.y > maxy)
			curp.y = maxy;
		RxLogWriter.LOG.debug("List::onScroll(): " + amount + " curp: "
				+ m_ListScroll.getViewport().getViewPosition() + " setTo "
				+ curp);
		m_ListScroll.getViewport().setViewPosition(curp);
	}
	public void onScrollToCurrentElement() {
		m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
	}
	/**
	 * Jumps straight to the bottom by setting the view position to the view height minus the
	 * visible extent height.
	 */
	public void onScrollToLast() {
		// scroll the list to its end
		Point curp = m_ListScroll.getViewport().getViewPosition();

		int maxy = (int) (m_ListScroll.getViewport().getViewSize().getHeight() - m_ListScroll
				.getViewport().getExtentSize().getHeight());
		curp.y = maxy;

		RxLogWriter.LOG.debug("List::onScrollToLast():  curp: "
				+ m_ListScroll.getViewport().getViewPosition() + " setTo "
				+ curp);
		m_ListScroll.getViewport().setViewPosition(curp);
	}

	/**
	 * Empty: all UI is built by create() in the constructor.
	 */
	@Override
	public void createUI() {
	}
	@Override
	public void setCurrentCmd(final int currentCmd) {
		// Runs on the event dispatch thread. The manager's current step is selected, taken as the
		// last active index and scrolled into view.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A change of the manager's current step brings the dialog back if it was hidden,
				// through setVisible so m_Visible follows.
				if(!m_OptionsDialog.isVisible()){
					setVisible(true);
			}
			m_List.setSelectedIndex(currentCmd);
			// Keeps the next double-click's fallback index and the button actions in step with the
			// manager's position.
			m_lastActiveIndex = currentCmd;
			onScrollToCurrentElement();
			RxLogWriter.LOG.debug("List::setSelectedIndex: " +currentCmd);
			}
		});

	}

	/**
	 * mgr must not be null, since its model is read straight away; the list then shows whatever
	 * model the manager returns.
	 */
	@Override
	public void setUndoManager(UndoManager mgr) {
		m_UndoManager = mgr;
		m_Model = mgr.getModel();
		m_List.setModel(m_Model);
		m_lastActiveIndex = 1; // scip: <root>
	}
	/*
	 * make the last entry in list visible
	 */
	public void ensureVisibleLast() {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// With only the root entry (size 1) or an empty model, lastIndex is at most 0 and
				// nothing is selected or scrolled.
				int lastIndex = m_Model.getSize() - 1;
				// scip: "<root>"
				if (lastIndex > 0) {

					m_lastActiveIndex = lastIndex;
					// Set last active cmd
					m_List.setSelectedIndex(lastIndex);
					// The scrollbar is pushed to its maximum after validating it, and the selected
					// cell is then also scrolled into view through the list.
					JScrollBar vertical = m_ListScroll.getVerticalScrollBar();
					vertical.validate();
					vertical.setValue(vertical.getMaximum());
					m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
				}
			}
		});
	}
	/**
	 * Logs the manager's id, or "null", and then each model entry as "[index]:value"; a missing
	 * model logs only the first line.
	 */
	public void dumpModelContent() {
		RxLogWriter.LOG.debug("UndoMnagerUI: undo manager: "  + (m_UndoManager!=null ? m_UndoManager.getId() : "null") );
		if ( m_Model != null ) {
			for ( int i=0; i<m_Model.getSize(); i++ ) {
				Object o = m_Model.get(i);
				RxLogWriter.LOG.debug("["+i+"]:"+o);
			}
		}
	}
	@Override
	public void setParent(Component c) {
		m_Component = c;
		if (m_Component != null && m_OptionsDialog != null ) {
			Point p = m_Component.getLocationOnScreen();
			Dimension ss = m_Component.getSize();
			Dimension cs = m_OptionsDialog.getSize();

			m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
		}

	}
	@Override
	public void setFrame(Frame frame) {
		m_Frame = frame;
	}
	/**
	 * Returns the dialog's root pane, so callers get its whole content rather than a separate
	 * panel.
	 */
	@Override
	public JComponent getPanel() {
		return m_OptionsDialog.getRootPane();
	}

}
