/*
 * Shows an undo history as a drop-down list and moves the undo manager to the entry that the user
 * picks. The JList uses the manager's list model and sits in a scroll pane inside an undecorated,
 * non-modal RxDialog, which is placed under the right edge of the parent component. A selection
 * change, a mouse click or a global Ctrl+Z or Ctrl+Y key press ends in UndoLast or RedoLast calls
 * on the manager. After those calls, m_lastActiveIndex and the list selection are set from the
 * manager's current command index. The selection listener is detached around each programmatic
 * selection change, so that keeping the view in step never starts another undo or redo.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

public class UndoManagerDropDownListUI implements IUndoManagerUI {

  private JPanel m_Panel;
  private Component m_Component;
  private Frame m_Frame;
  private RxDialog m_OptionsDialog;

  /**
   * Built eagerly and set up by createModel in the constructor, so the list and its listeners
   * outlive each rebuilt dialog.
   */
  private JList m_List = new JList();
  private JScrollPane m_ListScroll;
  /**
   * Placeholder until setUndoManager swaps in the manager's own model.
   */
  private DefaultListModel m_Model = new DefaultListModel();
  private UndoManager m_UndoManager = null;
  /**
   * Mirrors the manager's current command index after each step; changeCurrentUndoStep compares a
   * target row against it to choose between undo and redo.
   */
  protected int m_lastActiveIndex = 0;

  /**
   * The intended visibility, which the parent's componentShown handler uses to bring the dialog
   * back.
   */
  private boolean m_Visible = false;
  /**
   * True while the dialog's screen position still has to be computed because the parent was not
   * showing.
   */
  private boolean m_setLocation = true;

  static final Color m_HeaderTextColor = LAFConstants.DARK87;
  static final Color m_ColumnBgColor = LAFConstants.GREY2;
  static final Color m_ElementBgColor = Color.WHITE;
  static final Color m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_LIGHT;
  static final Color m_HeaderBgColor = LAFConstants.GREY0;

  private KeyEventDispatcher m_KED;
  /**
   * Preferred size shared by the dialog and the scroll pane.
   */
  private Dimension m_Dim = new Dimension(250, 100);
  private Component m_ScrollPanle;
  private ListSelectionListener m_ListSelectionListener;
  private static final boolean DEBUG = false;

  public UndoManagerDropDownListUI() {
    super();

    createModel();
  }

  @SuppressWarnings("serial")
  public void createDialog() {
    // Builds the dialog owned by the parent's window and fills it with the cached scroll pane. The
    // key dispatcher is installed once. A parent listener is added on each call.
    Window anc = null;
    anc = SwingUtilities.getWindowAncestor(m_Component);

    m_OptionsDialog = new RxDialog(anc, ResBase.L_UNDO_HISTORY, false, false, false) {
      @Override
      protected void onOK() {
        this.dispose();
        RxLogWriter.LOG.debug("OK:");
      }

      @Override
      protected void onCancel() {
        super.onCancel();

        RxLogWriter.LOG.debug("CANCEL:");
      }

      @Override
      protected int getHelpCode() {
        return -1;
      }
    };
    m_OptionsDialog.setBackground(m_ElementBgColor);
    m_OptionsDialog.setVisible(false);
    m_OptionsDialog.setUndecorated(true);
    m_OptionsDialog.getWidth();

    JPanel layout = new JPanel();
    layout.setOpaque(true);
    layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
    m_ScrollPanle = createScrollPane();
    layout.add(m_ScrollPanle);
    layout.setAlignmentX(Component.LEFT_ALIGNMENT);
    layout.setAlignmentY(Component.TOP_ALIGNMENT);
    layout.setBackground(m_ElementBgColor);

    m_OptionsDialog.getContentPane().add(layout);
    // pack sizes the dialog from the scroll pane's preferred size; the preferred size set next
    // applies to later layouts.
    m_OptionsDialog.pack();

    m_OptionsDialog.setPreferredSize(m_Dim);

    if (m_Component != null && m_Component.isShowing()) {
      Point p = m_Component.getLocationOnScreen();
      Dimension ss = m_Component.getSize();
      Dimension cs = m_OptionsDialog.getSize();
      // Puts the dialog's right edge on the parent's right edge, 24 px below its top. For example,
      // a parent at (100,50) that is 400 wide and a dialog 250 wide give (250,74).
      m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
    } else {
      // The parent is not on screen yet, so setVisible does the positioning later.
      m_setLocation = true;
    }

    m_Visible = false;

    // m_KED is kept, so the dispatcher is registered once per instance and stays active after the
    // dialog is disposed.
    if (m_KED == null) {
      // global shortcuts: Ctrl+Z undoes, Ctrl+Y redoes
      m_KED = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent ke) {
          boolean bEnabled = m_UndoManager != null;
          if (!bEnabled) {
            return false;
          }

          // Only a KEY_PRESSED with Ctrl held acts, and returning true consumes it so focused
          // components never see it. Without a manager every key passes through.
          if (ke.getKeyCode() == KeyEvent.VK_Z && (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 && ke.getID() == KeyEvent.KEY_PRESSED) {
            undoAction();

            return true;
          } else if (ke.getKeyCode() == KeyEvent.VK_Y && (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 && ke.getID() == KeyEvent.KEY_PRESSED) {
            redoAction();

            return true;
          }

          return false;
        }
      };

      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
    }

    if (m_OptionsDialog != null && m_Component != null) {
      if (m_Component != null) {
        // Hides the dialog when the parent hides, and shows it again when the parent reappears if
        // m_Visible still asks for it.
        m_Component.addComponentListener(new ComponentListener() {

          @Override
          public void componentResized(ComponentEvent e) {}

          @Override
          public void componentMoved(ComponentEvent e) {}

          @Override
          public void componentShown(ComponentEvent e) {
            if (m_OptionsDialog != null && m_Visible && !m_OptionsDialog.isShowing()) {
              m_OptionsDialog.setVisible(true);
            }
          }

          @Override
          public void componentHidden(ComponentEvent e) {
            if (m_OptionsDialog != null && m_OptionsDialog.isShowing()) {
              m_OptionsDialog.setVisible(false);
            }
          }
        });
      }
    }
  }

  /**
   * Needs a valid selection, then undoes exactly one step and selects whatever index the manager
   * reports afterwards.
   */
  private void undoAction() {
    if (m_List == null) {
      return;
    }

    int idx = m_List.getSelectedIndex();
    if (idx < 0 || idx >= m_List.getModel().getSize()) {
      return;
    }

    setBusyCursor();

    UndoCommand cmd = (UndoCommand)m_List.getModel().getElementAt(idx);
    if (idx >= 0) {
      // Detached so that setSelectedIndex below does not run changeCurrentUndoStep a second time.
      m_List.removeListSelectionListener(m_ListSelectionListener);

      idx--;

      if (m_UndoManager != null) {
        m_UndoManager.onUndoStarted(1);
        m_UndoManager.UndoLast();
        m_UndoManager.onUndoFinished(0);
        m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
      }

      // The selection follows the manager's index rather than the row that was clicked, so list
      // and manager cannot drift apart.
      m_List.setSelectedIndex(m_lastActiveIndex);
      m_List.invalidate();
      m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
      onScrollToLast();
      m_List.repaint();
      updateLabel();

      m_List.addListSelectionListener(m_ListSelectionListener);
    }

    setDefaultCursor();
  }

  private void updateLabel() {
    if (m_Panel != null) {
      m_Panel.repaint();
    }
  }

  /**
   * Redoes one step unless the selected row is the last. With a model of size 5, row 4 does
   * nothing, while row 2 passes 3 to the redo notifications and selects the manager's new index.
   */
  private void redoAction() {
    if (m_List == null) {
      return;
    }

    int idx = m_List.getSelectedIndex();
    if (idx < 0 || idx >= m_List.getModel().getSize()) {
      return;
    }

    UndoCommand cmd = (UndoCommand)m_List.getModel().getElementAt(idx);

    setBusyCursor();

    if (idx < m_Model.getSize() - 1) {
      idx++;

      m_List.removeListSelectionListener(m_ListSelectionListener);

      if (m_UndoManager != null) {
        m_UndoManager.onRedoStarted(idx);
        m_UndoManager.RedoLast();
        m_UndoManager.onRedoFinished(idx);
        m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
      }

      idx = m_lastActiveIndex;

      m_List.setSelectedIndex(idx);
      m_List.ensureIndexIsVisible(m_List.getSelectedIndex());

      updateLabel();

      onScrollToLast();
      m_List.repaint();
      m_List.addListSelectionListener(m_ListSelectionListener);
    }

    setDefaultCursor();
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.ui.IUndoManagerUI#setVisible(boolean)
   */
  @Override
  public void setVisible(final boolean b) {
    // Runs on the event thread. Because of the guard, a show request always runs again
    // (reposition, bring to front), while a hide request acts only when the dialog is shown.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (m_Visible != b || b) {
          // Only an existing dialog is repositioned here; a newly created one positions itself in
          // createDialog.
          if (m_setLocation) {
            if (m_OptionsDialog != null) {
              setLocation(m_Component);
            }
          }
          if (b) {
            if (m_OptionsDialog == null) {
              createDialog();
            }
          }

          if (m_OptionsDialog != null) {
            m_OptionsDialog.setVisible(b);
          }

          m_Visible = b;

          if (m_Visible) {
            onScrollToLast();

            // Deferred so toFront and repaint run after the dialog has actually become visible.
            EventQueue.invokeLater(new Runnable() {
              @Override
              public void run() {
                if (m_OptionsDialog != null) {
                  m_OptionsDialog.toFront();
                  m_OptionsDialog.repaint();
                }
              }
            });
          }

          if (!m_Visible) {
            if (m_OptionsDialog != null) {
              // The dialog is disposed and dropped on hide, and the next show rebuilds it around
              // the same list and scroll pane.
              m_OptionsDialog.dispose();
              m_OptionsDialog = null;
            }
          }
        }
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.ui.IUndoManagerUI#setFrame(java.awt.Frame)
   */
  @Override
  public void setFrame(Frame frame) {
    m_Frame = frame;
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.ui.IUndoManagerUI#setParent(java.awt.Component)
   */
  @Override
  public void setParent(Component c) {
    m_Component = c;
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.ui.IUndoManagerUI#createUI()
   */
  @Override
  public void createUI() {
  }

  @SuppressWarnings("serial")
  private void setLocation(Component c) {
    if (m_Component != null && m_OptionsDialog != null) {
      if (m_Component.isShowing()) {
        Point p = m_Component.getLocationOnScreen();
        Dimension ss = m_Component.getSize();
        Dimension cs = m_OptionsDialog.getSize();
        m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
        m_OptionsDialog.setVisible(true);

        m_setLocation = false;
      } else {
        m_setLocation = true;
      }
    }
  }

  private void createModel() {
    // Ignores adjusting events, so a drag applies only the final row. It also acts only once the
    // scroll pane exists, which changeCurrentUndoStep needs.
    m_ListSelectionListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        boolean isAdjusting = e.getValueIsAdjusting();
        if (isAdjusting) {
          return;
        }
        if (m_List != null && m_Model != null && m_ListScroll != null) {
          int index = m_List.getSelectedIndex();

          if (index >= 0) {
            UndoCommand cmd = (UndoCommand)m_List.getModel().getElementAt(index);
            setBusyCursor();

            changeCurrentUndoStep(index);
            setDefaultCursor();
          }
        }
      }
    };

    m_List.setModel(m_Model);
    m_List.setCellRenderer(new UndoListRenderer());
    m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_List.setOpaque(false);
    // Single selection, because one row stands for one position in the history.
    m_List.setVisibleRowCount(4);

    // Applies the row under the pointer even when that row was already selected and no selection
    // event fires. Repeating a target that is already reached makes changeCurrentUndoStep do
    // nothing.
    MouseListener mouseListener = new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent mouseEvent) {
        @SuppressWarnings("unchecked")
        JList<UndoCommand> theList = (JList<UndoCommand>)mouseEvent.getSource();

        int index = theList.locationToIndex(mouseEvent.getPoint());
        if (index >= 0) {
          m_List.removeListSelectionListener(m_ListSelectionListener);
          setBusyCursor();
          UndoCommand cmd = theList.getModel().getElementAt(index);

          changeCurrentUndoStep(index);
          setDefaultCursor();

          m_List.addListSelectionListener(m_ListSelectionListener);
        }
      }
    };

    m_List.addMouseListener(mouseListener);
    m_List.addListSelectionListener(m_ListSelectionListener);
  }

  /**
   * Cached, so each rebuilt dialog receives the same scroll pane holding the same list.
   */
  private JScrollPane createScrollPane() {
    if (m_ListScroll != null) {
      return m_ListScroll;
    }

    m_ListScroll = new JScrollPane();
    m_ListScroll.getViewport().add(m_List);
    m_ListScroll.getViewport().setOpaque(false);
    m_ListScroll.setOpaque(false);

    m_ListScroll.setAlignmentY(Component.TOP_ALIGNMENT);
    m_ListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
    m_ListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    m_ListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);
    m_ListScroll.setPreferredSize(m_Dim);

    return m_ListScroll;
  }

  /**
   * Walks the manager step by step to newIndex. The count of steps is read again after the started
   * notification, so the loop uses the manager's index at that moment. m_ListScroll must already
   * exist.
   */
  protected void changeCurrentUndoStep(int newIndex) {
    if (m_UndoManager != null) {
      m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
    }

    if (newIndex > m_lastActiveIndex) {
      if (m_UndoManager != null) {
        // For example, current index 2 and target 5 give three RedoLast calls. times is 0 when
        // onRedoFinished is called.
        int times = newIndex - m_lastActiveIndex;
        m_UndoManager.onRedoStarted(times);

        m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
        times = newIndex - m_lastActiveIndex;

        while (times > 0) {
          m_UndoManager.RedoLast();
          times--;
        }
        m_UndoManager.onRedoFinished(times);
        newIndex = m_UndoManager.getCurrentCommandIndex();
      }
    } else if (newIndex < m_lastActiveIndex) {
      if (m_UndoManager != null) {
        // For example, current index 5 and target 1 give four UndoLast calls.
        int times = m_lastActiveIndex - newIndex;
        m_UndoManager.onUndoStarted(times);

        m_lastActiveIndex = m_UndoManager.getCurrentCommandIndex();
        times = m_lastActiveIndex - newIndex;
        while (times > 0) {
          m_UndoManager.UndoLast();
          times--;
        }

        m_UndoManager.onUndoFinished(times);
        newIndex = m_UndoManager.getCurrentCommandIndex();
      }
    }
    // Without a manager, or when the target equals the current index, this simply records
    // newIndex.
    m_lastActiveIndex = newIndex;

    m_ListScroll.revalidate();
    m_ListScroll.repaint();
    onScrollToLast();
  }

  /**
   * Scrolls to the selected row, not the last one, and does so later so pending layout changes are
   * applied first.
   */
  public void onScrollToLast() {
    if (m_List == null) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (m_List == null) {
          return;
        }

        int idx = m_List.getSelectedIndex();
        m_List.ensureIndexIsVisible(idx);
      }
    });
  }

  @Override
  public void setCurrentCmd(int currentCmd) {
    if (currentCmd > -1 && currentCmd < m_List.getModel().getSize()) {
      m_List.removeListSelectionListener(m_ListSelectionListener);
      m_List.setSelectedIndex(currentCmd);
      m_List.getSelectedValue();
      onScrollToLast();
      m_List.addListSelectionListener(m_ListSelectionListener);
      updateLabel();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see belsatec.ui.IUndoManagerUI#setUndoManager(belsatec.ui.UndoManager)
   */
  @Override
  public void setUndoManager(UndoManager mgr) {
    m_List.removeListSelectionListener(m_ListSelectionListener);

    m_UndoManager = mgr;

    m_Model = mgr.getModel();
    m_List.setModel(m_Model);
    m_lastActiveIndex = mgr.getCurrentCommandIndex();

    m_List.setSelectedIndex(m_lastActiveIndex);

    m_List.addListSelectionListener(m_ListSelectionListener);
  }

  /**
   * Logs the manager id and every model entry prefixed with its index.
   */
  public void dumpModelContent() {
    RxLogWriter.LOG.debug("UndoMnagerUI: undo manager: " + (m_UndoManager != null ? m_UndoManager.getId() : "null"));

    if (m_Model != null) {
      for (int i = 0; i < m_Model.getSize(); i++) {
        Object o = m_Model.get(i);
        RxLogWriter.LOG.debug("[" + i + "]:" + o);
      }
    }
  }

  @Override
  public JComponent getPanel() {
    if (m_OptionsDialog == null)
    {
      createDialog();
    }
    if (m_OptionsDialog != null)
    {
      return m_OptionsDialog.m_OutermostPanel;
    }

    return new JLabel();
  }

  /**
   * Sets the wait cursor on each of panel, frame, list and scroll pane that exists;
   * setDefaultCursor undoes this after each step.
   */
  private void setBusyCursor(){

    if (m_Panel != null) {
      m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_Panel.repaint();
    }

    if (m_Frame != null) {
      m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_Frame.repaint();
    }

    if (m_List != null) {
      m_List.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_List.repaint();
    }

    if (m_ScrollPanle != null) {
      m_ScrollPanle.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_ScrollPanle.repaint();
    }
  }


  private void setDefaultCursor(){

    if (m_Panel != null) {
      m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      m_Panel.repaint();
    }

    if (m_Frame != null) {
      m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      m_Frame.repaint();
    }

    if (m_List != null) {
      m_List.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      m_List.repaint();
    }

    if (m_ScrollPanle != null) {
      m_ScrollPanle.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      m_ScrollPanle.repaint();
    }

  }

}
