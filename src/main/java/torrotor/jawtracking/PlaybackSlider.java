/*
 * Provides a playback slider that draws red tick marks for markers, shows an HTML tooltip with the
 * names of markers near the cursor, and separates playback-driven moves from user moves. Playback
 * calls updateSlider(val, false). Swing's own value changes go through the overridden setValue and
 * count as user moves, which notify the single SliderListener. After a user move or pause,
 * playback updates are ignored until start; stop blocks every updateSlider call and can reset the
 * value to the minimum.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JSlider;

import cyrerex.RomexisSliderUI;

import ralradex.tools.RxLogWriter;

public class PlaybackSlider extends JSlider implements MouseMotionListener
{
  /**
   * Once true, updateSlider ignores calls not made by the user; set by a user move or pause,
   * cleared by start and stop.
   */
  private boolean m_UserChanged = false;

  private SliderListener m_Listener;
  /**
   * Keeps only one listener; a later call replaces the earlier one.
   */
  public void addSliderListener(SliderListener listener)
  {
    m_Listener = listener;
  }

  private final ArrayList<IPlaybackSliderMarker> m_CurrentlyPointedMarkers = new ArrayList<IPlaybackSliderMarker>();

  private final ArrayList<IPlaybackSliderMarker> m_Markers     = new ArrayList<IPlaybackSliderMarker>();
  private IPlaybackSliderMarker                  m_SelectedMarker;
  private boolean                                m_UpdateLabels;

  
  public static interface IPlaybackSliderMarker
  {
    String getName();
    int getIndex();
  };
  
  public static  interface SliderListener
  {
    void onSliderUpdatedByUser();
  }

  public PlaybackSlider()
  {
    this.setUI(new PlaybackSliderUI(this));
    this.addMouseMotionListener(this);
  }

  /**
   * Uses super.setValue so the starting value is neither treated as a user move nor reported to
   * the listener.
   */
  public void Init(int minVal, int maxVal, int initialVal, ArrayList<IPlaybackSliderMarker> markers, IPlaybackSliderMarker selectedMarker)
  {
    this.setMinimum(minVal);
    this.setMaximum(maxVal);
    super.setValue(initialVal);
    updateMarkers(markers, selectedMarker);
  }

  /**
   * Each marker gets 5-pixel ticks at the top and bottom edges, and the selected one gets ticks
   * three pixels wide; the slider itself is painted afterwards.
   */
  public void paint(Graphics g)
  {
    g.setColor(Color.RED);
    for (IPlaybackSliderMarker marker : m_Markers)
    {
      int pixelValue = calculatePixelCoordinateOf(marker);
      g.drawLine(pixelValue, 0, pixelValue, 5);
      g.drawLine(pixelValue, getHeight() - 5, pixelValue, getHeight());
      if (marker.equals(m_SelectedMarker))
      {
        g.drawLine(pixelValue - 1, 0, pixelValue - 1, 5);
        g.drawLine(pixelValue - 1, getHeight() - 5, pixelValue - 1, getHeight());
        g.drawLine(pixelValue + 1, 0, pixelValue + 1, 5);
        g.drawLine(pixelValue + 1, getHeight() - 5, pixelValue + 1, getHeight());
      }
    }
    super.paint(g);
  }

  /**
   * Maps the marker index onto the track between the UI's trackBuffer margins: with width 220,
   * buffer 10, range 0..100 and index 50, the track is 200, valuesPerPixel is 0.5 and the result
   * is 10 + 100 = 110.
   */
  private int calculatePixelCoordinateOf(IPlaybackSliderMarker marker)
  {
    int trackBuffer = ((PlaybackSliderUI) getUI()).getTrackLength();
    int trackLength = getWidth() - 2 * trackBuffer;

    double valuesPerPixel = ((double)(getMaximum() - getMinimum())) / trackLength;
    
    return trackBuffer + (int)((marker.getIndex() - getMinimum()) / valuesPerPixel);
  }

  
  /**
   * Copies the list so later changes to the caller's list do not affect the drawing; null leaves
   * no markers.
   */
  public void updateMarkers(ArrayList<IPlaybackSliderMarker> markers, IPlaybackSliderMarker selectedMarker)
  {
    m_Markers.clear();
    if (markers != null)
      m_Markers.addAll(markers);
    m_SelectedMarker = selectedMarker;
    repaint();
  }
  
  private boolean m_IsStopped = false;
  public synchronized void stop(boolean resetToMinVal)
  {
    m_IsStopped = true;
    m_UserChanged = false;
    if (resetToMinVal)
    {
      int val = getMinimum();
      RxLogWriter.LOG.debug("Slider stopped and reseted to " + val);
      super.setValue(val);
    }
  }

  public synchronized void start()
  {
    m_IsStopped = false;
    m_UserChanged = false;
  }

  /**
   * Sets only the user flag, so playback updates stop landing until start is called.
   */
  public synchronized void pause()
  {
    m_UserChanged = true;
  }

  /**
   * Rules, in order: while stopped nothing moves; after a user move or pause, playback updates are
   * dropped; a user call takes over, sets the value and notifies the listener.
   */
  public synchronized void updateSlider(int newVal, boolean calledByUser)
  {
    if (m_IsStopped)
      return;

    if (m_UserChanged && !calledByUser)
      return;

    if (calledByUser)
    {
      m_UserChanged = true;
      RxLogWriter.LOG.debug("User moved slider to " + newVal);
    }

    super.setValue(newVal);

    if (calledByUser && m_Listener != null)
      m_Listener.onSliderUpdatedByUser();

  }

  /**
   * Swing's UI moves the thumb through setValue, so a drag counts as a user move; while stopped
   * the value still changes and the listener is told, bypassing the stopped guard in updateSlider.
   */
  public void setValue(int val)
  {
    if (m_IsStopped)
    {
      super.setValue(val);
      if (m_Listener != null)
        m_Listener.onSliderUpdatedByUser();
    }
    else
      updateSlider(val, true);
  }

  protected class PlaybackSliderUI extends RomexisSliderUI
  {
    public PlaybackSliderUI(JSlider slider)
    {
      super(slider);
    }
    /**
     * Returns the UI's trackBuffer margin, which calculatePixelCoordinateOf uses as the inset on
     * both ends.
     */
    public int getTrackLength()
    {
      return this.trackBuffer;
    }
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    // The tooltip is cleared first so it disappears when no marker is near the cursor.
    this.setToolTipText(null);
    m_CurrentlyPointedMarkers.clear();
    if (m_Markers.size() == 0)
      return;

    for (IPlaybackSliderMarker marker : m_Markers)
    {
      int pixelValue = calculatePixelCoordinateOf(marker);

      // Collects every marker within 3 pixels of the cursor, so overlapping markers are all
      // listed.
      if (Math.abs(e.getX() - pixelValue) <= 3)
      {
        m_CurrentlyPointedMarkers.add(marker);
      }
    }

    if (m_CurrentlyPointedMarkers.size() > 0)
    {
      StringBuilder sb = new StringBuilder();
      // HTML with a line break after each name puts every matching marker on its own tooltip line.
      sb.append("<html>");
      for (IPlaybackSliderMarker marker : m_CurrentlyPointedMarkers)
      {
        sb.append(marker.getName());
        sb.append("<br>");
      }
      sb.append("</html>");
      this.setToolTipText(sb.toString());
    }

  }

}
