/*
 * Runs a demo in which presses on an 800 by 800 grey panel add red circles, and each press also
 * records an UndoCommand in a named UndoManager. The command's executor removes a point on undo
 * and appends it again on redo. The manager's UI panel is embedded in a dark title bar placed
 * above the drawing area. m_Points is shared by the painter, the mouse listener and the executor.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

public class UndoManagerUITest {

  public static void main(String[] args) {
    RxLogWriter.LOG.debug("UndoManagerUITest started");
    UndoManagerUITest test = new UndoManagerUITest();

    test.run();
  }

  ArrayList<Point> m_Points = new ArrayList<Point>();
  private IUndoCommandExecute m_Executor;
  private JPanel m_DrawPanel;
  private JPanel m_MainPanel;
  private JPanel m_TitleBarPanel;

  private void run() {
    JFrame frame = new JFrame("UndoManager test");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    m_DrawPanel = new JPanel() {
      @Override
      public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Each point is drawn as a circle of radius 5 centred on it.
        for (Point p : m_Points) {
          g.setColor(Color.red);
          g.drawOval(p.x - 5, p.y - 5, 10, 10);
        }
      }

    };

    m_DrawPanel.setBackground(Color.gray);
    m_DrawPanel.setMinimumSize(new Dimension(800, 800));
    m_DrawPanel.setPreferredSize(new Dimension(800, 800));
    m_DrawPanel.setSize(new Dimension(800, 800));
    m_DrawPanel.setAlignmentY(0.5f);
    
    m_TitleBarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_TitleBarPanel.setBackground(Color.DARK_GRAY);
    m_TitleBarPanel.setMinimumSize(new Dimension(300, 30));
    m_TitleBarPanel.setPreferredSize(new Dimension(300, 30));
    
    createUndoExecutor();

    // The same key string is passed again in createUndoCommand.
    UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
    mgr.hideUI();

    // The drop-down's panel is embedded in the title bar; building it looks up the parent's window.
    mgr.setParent(m_TitleBarPanel);
    m_TitleBarPanel.add(mgr.getUI().getPanel());
    
    
    m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    m_MainPanel.add(m_TitleBarPanel);
    m_MainPanel.add(m_DrawPanel);
    
    m_MainPanel.add(Box.createVerticalGlue());


    createMouseListener(m_DrawPanel);

    frame.getContentPane().add(m_MainPanel, BorderLayout.NORTH);

    frame.pack();
    frame.setVisible(true);
    mgr.setParent(m_TitleBarPanel);

    frame.addComponentListener(new ComponentListener() {

      @Override
      public void componentResized(ComponentEvent e) {}

      @Override
      public void componentMoved(ComponentEvent e) {}

      @Override
      public void componentShown(ComponentEvent e) {
        RxLogWriter.LOG.debug("m_Panel shown");

      }

      @Override
      public void componentHidden(ComponentEvent e) {
        RxLogWriter.LOG.debug("m_Panel hidden");
      }
      
    });

  }


  private void createUndoExecutor() {

    // Undo deletes the first point within 2 px of the stored UndoValue; redo appends the stored
    // Value.
    m_Executor = new IUndoCommandExecute() {

      @Override
      public void Undo(UndoCommand cmd) {
        // undo add: doing remove!
        Point p = (Point)cmd.getValue("UndoValue");
        RxLogWriter.LOG.debug("doing Undo: " + p);
        for (Point pp : m_Points) {
          // For example, a stored (10,10) matches (11,11), which is about 1.41 px away.
          if (p.distance(pp) < 2) {
            m_Points.remove(pp);
            m_DrawPanel.repaint();

            // Returning right after the removal ends the iteration, so the for-each loop never
            // continues over the modified list.
            return;
          }
        }
      }

      @Override
      public void Redo(UndoCommand cmd) {
        Point p = (Point)cmd.getValue("Value");
        RxLogWriter.LOG.debug("doing Redo: " + p);
        m_Points.add(p);
        m_DrawPanel.repaint();
      }

      @Override
      public void Dispose(UndoCommand cmd) {
      }
    };
  }

  private void createMouseListener(JPanel panel) {
    panel.addMouseListener(new MouseListener() {

      @Override
      public void mouseClicked(MouseEvent e) {}

      // The point is added here directly; the command only records it for later undo and redo.
      @Override
      public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        m_Points.add(p);

        createUndoCommand(p);

        m_DrawPanel.repaint();
      }

      @Override
      public void mouseReleased(MouseEvent e) {}

      @Override
      public void mouseEntered(MouseEvent e) {}

      @Override
      public void mouseExited(MouseEvent e) {}

      protected void createUndoCommand(Point p) {

        UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");

        // p is passed twice, and the executor reads a point back under both UndoValue and Value.
        UndoCommand cmd = UndoCommand.createCmd(this, "ADD DOT", p, p);

        cmd.setExecutor(m_Executor);

        mgr.addCommand(cmd);
      }
      
    });
  }



}
