/*
 * Shows a 3D preview canvas with a transparent 2D overlay that holds a caption and three 32-pixel
 * icons on the right edge for the upper, both and lower scans. Clicking inside an icon's square
 * sets the two show flags and reports them to the dialog. The icon of the active choice is drawn
 * from its _s image. The overlay buffer is created on the first render with a non-empty size, and
 * the mouse handlers call the dialog set by initCanvas.
 */
package torrotor.surgery;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.J3DGraphics2D;
import javax.swing.SwingUtilities;

import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

public class SplintPreviewCanvas3D extends RxCanvas3D {
  private SplintCreation                          splint_;
  private SplintCreationDialog                    gui_;
  private double                                 INIT_TILT = -90.0;
  private double                                 INIT_EYE_POS = 100.0;
  private double                                 INIT_FOV = 60.0;

  boolean                                        showUpper_ = true;
  boolean                                        showLower_ = true;

  // Rendering
  Font                                           textFont_  = new Font("Arial", Font.PLAIN, 15);

  public SplintPreviewCanvas3D(GraphicsConfiguration gc) {
    super(gc);
  }

  /**
   * Takes the camera target from the dialog's center and resets the camera to it with tilt -90 and
   * eye distance 100. It then sets zoom 0.175 and parallel projection before the first view
   * update.
   */
  public void initCanvas(SplintCreation splint, SplintCreationDialog gui) {
    splint_ = splint;
    gui_ = gui;

    INIT_X = gui_.center_.x;
    INIT_Y = gui_.center_.y;
    INIT_Z = gui_.center_.z;

    setResetCameraPosition(INIT_PAN, INIT_TILT, INIT_X, INIT_Y, INIT_Z, INIT_EYE_POS);
    resetCamera();
    setZoom(0.175);
    setProjectionMode(ProjectionMode.PARALLEL);

    updateView();
  }

  /**
   * Allocate Overlay image buffers.
   */
  private void allocateOverlayImages() {
    // Skipped while the canvas has no size, so postRender retries on later frames.
    if ((getWidth() <= 0) || (getHeight() <= 0)) {
      return;
    }

    m_OverlayBufferedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

    // The old graphics are disposed before the graphics of the new buffer replace them.
    if (m_OverlayG2D != null) {
      m_OverlayG2D.dispose();
    }

    m_OverlayG2D = m_OverlayBufferedImage.createGraphics();

  }

  @Override
  public void postRender() {
    J3DGraphics2D j3dg2d = getGraphics2D();
    Graphics2D g2d = m_OverlayG2D;

    if (g2d == null) {
      try {
        allocateOverlayImages();
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
      }

      g2d = m_OverlayG2D;

      if (g2d == null) {
        return;
      }
    }

    // Clear screen
    Composite oldComposite = g2d.getComposite();
    // Clear mode writes fully transparent pixels, which wipes the last frame's overlay so the 3D
    // scene shows through. The previous composite is restored before drawing.
    g2d.setComposite(AlphaComposite.Clear);
    g2d.fillRect(0, 0, getWidth(), getHeight());
    g2d.setComposite(oldComposite);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    Font origFont = g2d.getFont();

    Font measFont = new Font("Arial", Font.PLAIN, 20);
    g2d.setFont(measFont);
    g2d.setFont(origFont);

    // Draw scan type
    int w = m_OverlayBufferedImage.getWidth();

    // Upper scan
    if (showUpper_ && !showLower_) {
      // Each position shows its _s image only while its mode is active, so exactly one icon is
      // selected unless both flags are false.
      g2d.drawImage(ResImg3D.loadImage("i_upper_32_s.png"), w - 40, 10, null);
    } else {
      g2d.drawImage(ResImg3D.loadImage("i_upper_32.png"), w - 40, 10, null);
    }

    // Both
    if (showUpper_ && showLower_) {
      g2d.drawImage(ResImg3D.loadImage("i_upper-lower_32_s.png"), w - 40, 50, null);
    } else {
      g2d.drawImage(ResImg3D.loadImage("i_upper-lower_32.png"), w - 40, 50, null);
    }

    // Lower scan
    if (showLower_ && !showUpper_) {
      g2d.drawImage(ResImg3D.loadImage("i_lower_32_s.png"), w - 40, 90, null);
    } else {
      g2d.drawImage(ResImg3D.loadImage("i_lower_32.png"), w - 40, 90, null);
    }

    g2d.setFont(textFont_);
    g2d.setColor(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
    g2d.drawString("Preview", 5, 20);

    // The overlay is drawn over the rendered frame at full size, and flush(false) submits it
    // without waiting.
    j3dg2d.drawImage(m_OverlayBufferedImage, 0, 0, m_OverlayBufferedImage.getWidth(), m_OverlayBufferedImage.getHeight(), this);

    j3dg2d.flush(false);
  }

  // MOUSE

  @Override
  public void mouseWheelMoved(MouseWheelEvent mwe) {
    super.mouseWheelMoved(mwe);

    // After zooming, the dialog is told to redraw all its canvases.
    gui_.updateAllCanvases();
  }

  @Override
  public void mouseClicked(MouseEvent me) {
    if (SwingUtilities.isLeftMouseButton(me)) {
      int w = m_OverlayBufferedImage.getWidth();

      // Upper scan
      if ((me.getX() >= w - 40) && (me.getX() <= w - 40 + 32)) {
        if ((me.getY() >= 10) && (me.getY() <= 42)) {
          showUpper_ = true;
          showLower_ = false;
          gui_.updateIOScanSwitch(showUpper_, showLower_);
        }

        // Both
        else if ((me.getY() >= 50) && (me.getY() <= 82)) {
          showUpper_ = true;
          showLower_ = true;
          gui_.updateIOScanSwitch(showUpper_, showLower_);
        }

        // Lower scan
        else if ((me.getY() >= 90) && (me.getY() <= 122)) {
          showUpper_ = false;
          showLower_ = true;
          gui_.updateIOScanSwitch(showUpper_, showLower_);
        }
      }
    }
  }

}
