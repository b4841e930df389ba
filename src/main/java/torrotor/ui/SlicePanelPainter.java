package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import torrotor.panoramic.tools.UserActionAdapter;

/**
 * The Swing component that shows one or more slice panels. Slice panels are not components of
 * their own: each one paints into the painter it is attached to, and the painter hands mouse
 * input on to them. Several panels share one painter when two cubes are shown on top of each
 * other (superimposition); panel i then belongs to cube i.
 */
@SuppressWarnings("serial")
public class SlicePanelPainter extends JPanel
{
  /** The panels painted by this painter, bottom first. */
  protected AbstractSlicePanel[] m_Panels;
  /** Per cube: whether its panel is painted. */
  protected boolean[] m_Visible;
  /** Per cube: whether its panel receives the mouse. */
  protected boolean[] m_MouseActive;
  /** True while a press started a drag that has not been released yet. */
  private boolean m_Dragging = false;

  /**
   * Attaches each panel to this painter and starts passing mouse input to them.
   */
  public SlicePanelPainter(AbstractSlicePanel[] panels)
  {
    m_Panels = panels;
    m_Visible = new boolean[panels.length];
    m_MouseActive = new boolean[panels.length];
    // Every panel starts painted and receiving the mouse.
    for (int i = 0; i < panels.length; i++)
    {
      m_Visible[i] = true;
      m_MouseActive[i] = true;
      panels[i].setSlicePanelPainter(this);
    }
    setBackground(Color.BLACK);
    setOpaque(true);
    setPreferredSize(new Dimension(100, 100));
    MouseAdapter ma = new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        // A drag left over from an earlier gesture must not suppress this press's popup.
        m_Dragging = false;
        for (AbstractSlicePanel p : activePanels())
        {
          // the tool of the current mode first; a press it leaves unused selects objects
          UserActionAdapter a = new UserActionAdapter(e);
          if (!p.handleMousePress(a))
            p.handleModelessPress(new UserActionAdapter(e));
        }
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        for (AbstractSlicePanel p : activePanels())
        {
          p.handleMouseRelease(new UserActionAdapter(e));
          // The popup opens only on a right release with no drag since the press. m_Dragging is
          // cleared after the loop, so every panel sees the same value.
          if (SwingUtilities.isRightMouseButton(e) && !m_Dragging)
            p.handlePopUp(e);
        }
        m_Dragging = false;
      }

      @Override
      public void mouseDragged(MouseEvent e)
      {
        // Any drag event, even a single pixel, cancels the popup of this gesture.
        m_Dragging = true;
        for (AbstractSlicePanel p : activePanels())
          p.handleMouseDrag(new UserActionAdapter(e));
      }

      @Override
      public void mouseMoved(MouseEvent e)
      {
        for (AbstractSlicePanel p : activePanels())
          p.handleMouseMove(new UserActionAdapter(e));
      }

      @Override
      public void mouseEntered(MouseEvent e)
      {
        for (AbstractSlicePanel p : activePanels())
          p.handleMouseEntering();
      }

      @Override
      public void mouseExited(MouseEvent e)
      {
        for (AbstractSlicePanel p : activePanels())
          p.handleMouseExiting();
      }
    };
    addMouseListener(ma);
    addMouseMotionListener(ma);
  }

  /**
   * A panel needs to be both visible and mouse-active. A hidden panel never receives input,
   * whatever setMouseActivity says. The list is rebuilt on each event.
   */
  private java.util.List<AbstractSlicePanel> activePanels()
  {
    java.util.List<AbstractSlicePanel> l = new java.util.ArrayList<AbstractSlicePanel>();
    for (int i = 0; i < m_Panels.length; i++)
      if (m_MouseActive[i] && m_Visible[i])
        l.add(m_Panels[i]);
    return l;
  }

  /**
   * Shows or hides the panel of the given cube. An index with no panel is ignored.
   */
  public void setVisibility(int cubeId, boolean on)
  {
    if (cubeId >= 0 && cubeId < m_Visible.length)
    {
      m_Visible[cubeId] = on;
      repaint();
    }
  }

  /**
   * Lets the panel of the given cube receive mouse input or not.
   */
  public void setMouseActivity(int cubeId, boolean on)
  {
    // There is no repaint, because painting ignores mouse activity.
    if (cubeId >= 0 && cubeId < m_MouseActive.length)
      m_MouseActive[cubeId] = on;
  }

  /**
   * Every panel receives the mouse again.
   */
  public void setDefaultMouseState()
  {
    // Visibility is left as it is, so hidden panels still get no input.
    for (int i = 0; i < m_MouseActive.length; i++)
      m_MouseActive[i] = true;
  }

  /**
   * True when a second cube is painted over the first, so it has to be drawn see-through.
   */
  public boolean isCubeTransparent()
  {
    // Only cubes 0 and 1 are checked; further panels do not affect transparency.
    return m_Panels.length > 1 && m_Visible.length > 1 && m_Visible[0] && m_Visible[1];
  }

  /**
   * Selects every panel of this painter.
   */
  public void setSelected(boolean selected, boolean generationState)
  {
    // Hidden panels are selected as well.
    for (AbstractSlicePanel p : m_Panels)
      p.setSelected(selected, generationState);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, getWidth(), getHeight());
    // All panel bodies are painted before any overlay, so a later cube's body never covers an
    // earlier cube's overlay.
    for (int i = 0; i < m_Panels.length; i++)
      if (m_Visible[i])
        m_Panels[i].paintPanel(g);
    for (int i = 0; i < m_Panels.length; i++)
      if (m_Visible[i])
        m_Panels[i].paintOverlay(g);
  }
}
