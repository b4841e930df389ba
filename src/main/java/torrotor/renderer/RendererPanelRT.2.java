package torrotor.renderer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.Overlay;

public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener {
   protected boolean m_IsMaximized;
   private String m_SelectedModule = "E";

   private boolean m_ShowAnnotationOverlaySelected = true;
   private CubeRenderer m_CubeRenderer;

   public RayTracingPanel m_RayTracingPanel;
   private JPanel m_BarPanel;
   public JProgressBar m_Progress;

   protected ImageController m_ImageController;
   private boolean m_hideProfaces;
   JButton m_ButtonMaximize;
   JButton m_ButtonRestore;
   JButton m_ButtonQuickshot;

   public RayTracingPanel getRayTracingPanel() {
      return m_RayTracingPanel;
   }

   public boolean getIsMaximized() {
      return m_IsMaximized;
   }

   /**
    * Java3D must be flagged for update, otherwise the next repaint keeps the old annotation layer.
    */
   public void showAnnotationOverlay(boolean value) {
      m_ShowAnnotationOverlaySelected = value;
      m_RayTracingPanel.setShowJava3D(value);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      m_RayTracingPanel.repaint();
   }

   public void paintScale(Graphics2D g, double factor, int zoomedWidth, boolean allPanels) {
   }

   @Override
   public void paintCursors(Graphics2D g2, double scale, int magnWidth, int magnHeight, boolean hires, boolean alpha, boolean[] disabledViews) {
   }

   @Override
   public void paintScaleX(Graphics g2, int width, int height, int zoomedWidth, int zoomedHeight, double factor, boolean fr, double mmUnit, boolean allPanels) {
   }

   @Override
   public void paintScaleY(Graphics g2, int width, int height, int zoomedWidth, int zoomedHeight, double factor, boolean fr, double mmUnit, boolean allTypes) {
   }

   @Override
   public void paintAccessories(Graphics2D g, int magnWidth, int magnHeight, boolean hires, boolean alphaOn) {
   }

   @Override
   public void paintOrientationLabels(Graphics2D g2, int currentWidth, int currentHeight) {
   }

   @Override
   public void paintOrientationLabels(Graphics2D g2, int x, int y, int currentWidth, int currentHeight, boolean stackXAxis, boolean oddStripe) {
   }

   private void createProgressBar() {
      // When rebuilding, the component at index 1 is removed before the strut and bar are added
      // again.
      if (m_Progress != null && m_BarPanel.getComponentCount() > 1) {
         m_BarPanel.remove(1);
      }
      JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

      m_Progress = new JProgressBar(SwingConstants.VERTICAL, 0, 100);
      m_Progress.setBackground(Color.DARK_GRAY);
      m_Progress.setForeground(Color.GRAY);
      m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
      m_Progress.setBorderPainted(false);
      // The 9999 height lets the vertical bar claim as much height as the layout gives it.
      m_Progress.setPreferredSize(new Dimension(15, 9999));

      t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      t.add(Box.createHorizontalStrut(1));
      t.add(m_Progress);
      t.setOpaque(false);

      m_BarPanel.add(Box.createVerticalStrut(4));
      m_BarPanel.add(t);
   }

   @Override
   public BufferedImage getImage(boolean wysiwyg) {
      if (wysiwyg)
         return m_RayTracingPanel.m_BufImgDbl;
      else
         return trimEdgesOfColor(m_RayTracingPanel.m_BufImgDbl, null, 0x00000000, 0xff000000);
   }

   public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2) {
      int w = ims.getWidth();
      int h = ims.getHeight();

      int data[] = null;
      if (ims.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
         byte dataB[] = ((DataBufferByte) (ims.getRaster().getDataBuffer())).getData();
         data = new int[dataB.length / 4];
         int dataBVal1;
         int dataBVal2;
         int dataBVal3;
         int dataBVal4;
         for (int i = 0; i < data.length; i++) {
            dataBVal1 = dataB[i * 4];
            dataBVal2 = dataB[i * 4 + 1];
            dataBVal3 = dataB[i * 4 + 2];
            dataBVal4 = dataB[i * 4 + 3];

            // Java bytes are signed, so adding 256 maps -128..-1 back to 128..255 before shifting.
            if (dataBVal1 < 0)
               dataBVal1 += 256;
            if (dataBVal2 < 0)
               dataBVal2 += 256;
            if (dataBVal3 < 0)
               dataBVal3 += 256;
            if (dataBVal4 < 0)
               dataBVal4 += 256;

            // TYPE_4BYTE_ABGR stores each pixel as the bytes A, B, G, R, so data[i] is packed as
            // A<<24 | B<<16 | G<<8 | R. The trim colors 0x00000000 and 0xff000000 have all three
            // color channels at zero, so they match either way. Any pixel whose three color bytes
            // are all 255 becomes opaque 0xffffffff whatever its alpha.
            if (dataBVal2 == 255 && dataBVal3 == 255 && dataBVal4 == 255) // problem with conversion of background transparent encoded imgs
               data[i] = 0xffffffff;
            else
               data[i] = ((dataBVal1 << 24) + (dataBVal2 << 16) + (dataBVal3 << 8) + dataBVal4);
         }
      }
      else {
         // Any type other than TYPE_4BYTE_ABGR must be backed by a DataBufferInt, or this cast
         // throws ClassCastException.
         data = ((DataBufferInt) (ims.getRaster().getDataBuffer())).getData();
      }

      int minx = w - 1;
      int miny = 0;
      int maxy = h - 1;
      int maxx = 0;
      boolean yminf = false;
      boolean ymaxf = false;
      // Per row, rminx ends as the last leading background column: 0 when the first pixel is
      // content, w-1 when the whole row is background. rmaxx is the mirror from the right. miny
      // ends as the last all-background row above the first content row. maxy ends as the first
      // all-background row after the last content row, or h-1 if there is none.
      for (int y = 0; y < h; y++) {
         int rminx = 0;
         int x;
         for (x = 0; x < w && (data[y * w + x] == colorValue1 || data[y * w + x] == colorValue2); x++) {
            if (x > rminx)
               rminx = x;
         }

         if (x == w && !yminf) {
            if (y > miny)
               miny = y;
         }
         else
            yminf = true;

         if (yminf) {
            if (!ymaxf) {
               if (x == w) {
                  maxy = y;
                  ymaxf = true;
               }
            }
            else
            // only assure that last line is included, no more upper line below
            {
               // Content below an empty row re-opens the search, so maxy moves past every content
               // row.
               if (x != w)
                  ymaxf = false;
            }
         }
         if (rminx < minx)
            minx = rminx;

         int rmaxx = w - 1;
         for (x = w - 1; x >= 0 && (data[y * w + x] == colorValue1 || data[y * w + x] == colorValue2); x--) {
            if (x < rmaxx)
               rmaxx = x;
         }

         if (rmaxx > maxx)
            maxx = rmaxx;
      }
      int neww = maxx - minx + 1;
      int newh = maxy - miny + 1;

      // asure, that some overlapping is there to avoid black boundary edges
      if (minx + neww > w - 1)
         neww = w - 1 - minx;
      if (miny + newh > h - 1)
         newh = h - 1 - miny;

      if (neww > 0 && newh > 0) {
         BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType());
         Graphics2D g2 = sub2.createGraphics();
         // drawImage treats the second corner as exclusive, so neww-1 by newh-1 pixels are copied
         // and the last row and column of sub2 keep the new image's initial zero value.
         g2.drawImage(ims, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
         // for some images we have different annotation overlay, but drawn in AWT
         if (overlay != null) {
            g2.drawImage(overlay, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
         }
         g2.dispose();
         return sub2;

      }
      else {
         // With no non-background area, the input object itself is returned, not a copy.
         return ims;
      }
   }

   @Override
   public Object[] getOrientationInfo() {
      return null;
   }

   @Override
   public BufferedImage getImage16(boolean wysiwyg) {
      // Returns null when getImage yields null.
      BufferedImage b = null;
      try {
         BufferedImage bi = getImage(wysiwyg);
         if (bi == null)
            return bi;
         int w = bi.getWidth();
         b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);
         short[] des = ImageTools.getArray16(b.getRaster().getDataBuffer());
         int[] src = ImageTools.getArray24(bi);
         short[] lut = createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());
         int r, g, bl;
         int xys, x, y, s, d;
         for (y = bi.getHeight(); --y >= 0;) {
            xys = y * w;
            for (x = w; --x >= 0;) {
               // getArray24 holds one channel per byte in the low 24 bits, so d lies in 0..255.
               s = src[xys + x];
               // rebuild average gray value, as the saved three-channels are
               // equal for gray images
               r = ((s & 0xff));
               g = ((s & 0xff00) >> 8);
               bl = ((s & 0xff0000) >> 16);
               d = (r + g + bl) / 3;
               // undo gamma (and possible window/level setting) and save as
               // gray value
               des[xys + x] = lut[d * 16];
            }
         }
      }
      catch (Exception e) {
         // On failure the image is still returned, either null or only partly filled.
         RxLogWriter.LOG.catching(e);
      }
      return b;
   }

   /**
    * Inverts the forward 12-bit gamma/window/level LUT. Example: ol=2000, ow=1000 gives the input
    * range 1500..2500, clamped to 1..4095. The loop costs 4096*4096 comparisons per call.
    */
   public static short[] createReverseLUT(double gamma, int ow, int ol) {
      int olow = ol - ow / 2;
      int ohigh = ol + ow / 2;
      if (olow < 1)
         olow = 1;
      if (ohigh > 4095)
         ohigh = 4095;
      //not very performance optimised
      int i, j;
      short[] oldlut = new short[4096];
      short[] lut = new short[4096];
      Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);
      // For each output value i, pick the first input j whose forward value equals i. Otherwise
      // pick the nearest one, the first on ties. 99999 exceeds any possible distance, so some j is
      // always chosen.
      for (i = 0; i < 4096; i++) {
         int dist = 99999;
         int oldlutpos = 0;
         for (j = 0; j < 4096; j++) {
            int cdist = (int) oldlut[j] - i;
            if (cdist < 0)
               cdist = -cdist;
            if (cdist == 0) {
               oldlutpos = j;
               break;
            }
            else if (cdist < dist) {
               oldlutpos = j;
               dist = cdist;
            }
         }
         lut[i] = (short) oldlutpos;
      }
      return lut;
   }

   public JButton getMaximizeButton() {
      return m_ButtonMaximize;
   }

   public JButton getRestoreButton() {
      return m_ButtonRestore;
   }

   /**
    * Identity check on the maximize listeners only. The restore action is added in the same step,
    * so both stay paired when added only here. Both buttons must be non-null.
    */
   public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
      for (ActionListener al : m_ButtonMaximize.getActionListeners()) {
         if (al == actionMaximize) {
            return;
         }
      }
      m_ButtonMaximize.addActionListener(actionMaximize);
      m_ButtonRestore.addActionListener(actionRestore);
   }

   public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
      if (m_ButtonRestore != null && m_ButtonMaximize != null) {
         m_ButtonMaximize.removeActionListener(actionMaximize);
         m_ButtonRestore.removeActionListener(actionRestore);
      }
   }

   public void addQuickshotButton(Action actionQuickshot) {
      if (m_ButtonQuickshot != null) {
         m_ButtonQuickshot.addActionListener(actionQuickshot);
      }
   }

   public void onShowVBox(boolean selected) {
      m_CubeRenderer.voiBoxAttr.set(selected);
      m_RayTracingPanel.setShowVBox(selected);
      m_CubeRenderer.updateSwitches();
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   public void onShowProfile(boolean selected) {
      m_RayTracingPanel.setShowProfile(selected);
      m_CubeRenderer.updateSwitches();
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   /**
    * A projection change needs a full retrace, not just a Java3D overlay refresh.
    */
   public void onShowPerspective(boolean selected) {
      m_CubeRenderer.perspectiveAttr.set(selected);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.showPerspective(selected);
      update();
   }

   //  SHOW SURFACE MEASURE
   public void onShowMeasurements(boolean selected) {
      m_CubeRenderer.onShowMeasurements(selected, m_SelectedModule);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   /**
    * user specific visibility: the nerves
    */
   public void onShowNerves(boolean selected) {
      m_CubeRenderer.onShowNerves(selected);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   /**
    * User specific visibility: the implants
    */
   public void onShowImplants(boolean selected) {
      m_CubeRenderer.onShowImplants(selected);
      m_RayTracingPanel.setAllowControlling(selected);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   /**
    * User specific visibility: the opposite scan
    */
   public void changeOScanVisibility(int opposingStudy_ID, boolean selected) {
      m_CubeRenderer.changeOScanVisibility(opposingStudy_ID, selected);
   }

   /**
    * User specific visibility: the visibility of selected Teeth
    */
   public void changeToothVisibility(int[] toothMapping, boolean selected) {
      m_CubeRenderer.changeToothVisibility(toothMapping, selected);
   }

   /**
    * turns on or of the quickshot mode
    *
    * @param activate, wether to activate (true) or deactivate (false) it
    */
   public void onQuickshot(boolean activate) {
      m_RayTracingPanel.onQuickshot(activate);
      m_RayTracingPanel.m_NeedToUpdateJava3D = true;
      update();
   }

   /**
    * if hide, the profile areal will be ommitted when showing other overlays (e.g. nerves)
    */
   public void hideProfaces(boolean hide) {
      m_hideProfaces = hide;
      update();
   }

   /**
    * Pass one drops overlays no longer matched. The inner break means an overlay is kept only when
    * its model appears before the first model flagged for a ray-tracer update. Type 8 (profaces)
    * overlays are dropped while m_hideProfaces is set.
    */
   public void updateOverlays(ArrayList<SurfaceModel> surfaceModels) {
      if (surfaceModels != null && m_CubeRenderer != null) {
         ArrayList<Overlay> existingOverlays = m_CubeRenderer.getOverlays();
         for (Overlay overlay : existingOverlays) {
            boolean needToRemove = true;
            for (SurfaceModel vi : surfaceModels) {
               if (vi.getNeedsToBeUpdatedOnRT()) {
                  break;
               }
               if (vi.getOverlay() != null) {
                  // Checks if the profaces can be shown or not(on 3D when nerves are shown)
                  if (overlay.equals(vi.getOverlay()) && !(m_hideProfaces && (vi.getCSurfaceOverlay().getOverlayType() == 8))) {
                     needToRemove = false;
                     break;
                  }
               }
            }
            if (needToRemove) {
               m_CubeRenderer.deleteOverlay(overlay);
            }
         }

         // Fetched again because pass one may have deleted entries.
         existingOverlays = m_CubeRenderer.getOverlays();
         for (SurfaceModel vi : surfaceModels) {
            boolean needToAdd = true;

            //hide profaces if the variable is set
            if (m_hideProfaces && vi.getCSurfaceOverlay().getOverlayType() == 8) {
               needToAdd = false;
               continue;
            }
            Overlay overlay = vi.getOverlay();
            if (overlay != null) {
               if (!vi.getNeedsToBeUpdatedOnRT()) {
                  for (Overlay o : existingOverlays) {
                     if (overlay.equals(o)) {
                        needToAdd = false;
                        break;
                     }
                  }
               }
               else {
                  vi.needsToBeUpdatedOnRT(false);
               }

               if (needToAdd) {
                  m_CubeRenderer.addOverlay(vi);
               }
               else {
                  m_CubeRenderer.updateOverlay(vi);
               }
            }
         }
         updateJava3D();
      }
   }

   /**
    * updates a soft-tissue overlay and automatically transfers the new one for
    * bone and soft-tissue, which needs have inverse threshold values
    * 
    * @param overlay
    * @return
    */
   public boolean updateSoftTissueOverlay(Overlay overlay, boolean repaint) {
      // Only types 0 and 3 drive the ray-traced threshold surface; type 3 selects faint mode.
      // Other types only refresh Java3D when repaint is set. Every path returns true.
      if (overlay.getType() == 0 || overlay.getType() == 3) {
         boolean needtotrace = false;
         if (overlay.getType() == 3) {
            if (!m_RayTracingPanel.getThresholdFaint()) {
               needtotrace = true;
            }
            m_RayTracingPanel.setThresholdFaint(true);
         }
         else {
            // Switching faint mode forces a retrace even if the threshold value is unchanged.
            if (m_RayTracingPanel.getThresholdFaint()) {
               needtotrace = true;
            }
            m_RayTracingPanel.setThresholdFaint(false);
         }
         m_RayTracingPanel.setThresholdColor(overlay.getColor());
         m_RayTracingPanel.setThresholdTransparency(overlay.getTransparency());
         int threshold = overlay.getThreshold();
         //signal that hiding was selected
         if (overlay.getEnabled() == 0) {
            // Threshold 0 is the signal for a hidden overlay.
            threshold = 0;
         }

         if (m_RayTracingPanel.getThreshold2() != threshold) {
            m_RayTracingPanel.setThreshold2(threshold);
            m_RayTracingPanel.m_NeedToTrace = true;
            m_RayTracingPanel.m_FastRendering = true;
         }
         else //no new tracing needed (only changing components of image, e.g. color)
         {
            m_RayTracingPanel.m_NeedToTrace = needtotrace;
            m_RayTracingPanel.m_NeedToDrawSurface = true;
         }
      }
      else {
         if (repaint) {
            m_RayTracingPanel.m_NeedToUpdateGeometry = false;
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            update();
         }
         return true;
      }

      update();
      return true;
   }

   /**
    * Pan is ±90° (front/back) shifted by ±30° toward the chosen side, and tilt is ±30°. Example:
    * front, left, up gives pan -60°, tilt 30°, roll 0.
    */
   public void changeView(boolean left, boolean front, boolean up) {
      double r = 0;
      double t = 0;
      if (front) {
         r += -90;
         if (left) {
            r += 30;
         }
         else {
            r += -30;
         }
      }
      else {
         r += 90;
         if (left) {
            r += -30;
         }
         else {
            r += 30;
         }
      }
      if (up) {
         t += 30;
      }
      else {
         t += -30;
      }

      double pan = r * Math.PI / 180.0;
      double tilt = t * Math.PI / 180.0;
      double roll = 0;

      if (m_RayTracingPanel != null) {
         m_RayTracingPanel.setPan(pan);
         m_RayTracingPanel.setTilt(tilt);
         m_RayTracingPanel.setRoll(roll);

         m_RayTracingPanel.m_NeedToTrace = true;
         update();
      }
   }

   public void panTiltZoom(double pan, double tilt, double zoom) {
      if (m_RayTracingPanel != null) {
         m_RayTracingPanel.setPan(pan);
         m_RayTracingPanel.setTilt(tilt);
         m_RayTracingPanel.setZoom(zoom);

         m_RayTracingPanel.m_NeedToTrace = true;
         update();
      }
   }

   /**
    * generic method to update the general viewing circumstances
    */
   public void updateViewOperations() {

      Vector3d coi = m_ImageController.getRendTranslation();
      double tilt = m_ImageController.getRendTilt();
      double roll = m_ImageController.getRendRoll();
      double rotation = m_ImageController.getRendRotation();
      double scale = m_ImageController.getRendScale();
      double cut = m_ImageController.getRendCut();
      // restrict cut distance relative to the volume diagonal
      double diac = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
      diac = Math.sqrt(3 * diac * diac) / 2;
      if (cut > diac - 600 || cut < -diac - 600) {
         cut = diac - 600.0;
      }

      m_RayTracingPanel.setCOI(coi);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setRoll(roll);
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setCutterPlaneDist(cut);
      m_RayTracingPanel.setZoom(scale);

      // Only marks a retrace; the caller must trigger update() or repaint.
      m_RayTracingPanel.m_NeedToTrace = true;
   }

   /**
    * sets the view of the raytraced perspective image
    */
   public void setView(double pan, double tilt, double zoom) {
      m_RayTracingPanel.setView(pan, tilt, zoom);

   }

   public void setImage(RawImage rawImage, int rendererFactor, int textureQuality, boolean resetCrop) {

      if (rawImage != null) {
         // Identity check on the data array: the same volume is not re-initialised unless
         // resetCrop asks for it.
         if (m_RayTracingPanel.getData() != null && m_RayTracingPanel.getData() == rawImage.getData16() && !resetCrop) {
            RxLogWriter.LOG.debug("RendererPanelRT:setImage:same data set already"); // don't redo already existing ray traced volume
            return;
         }
         m_RayTracingPanel.m_NeedToTrace = true;

         Point2D[] pseudoPoints;
         Color[] pseudoColors;

         pseudoPoints = m_ImageController.getCImage().getPseudoPoints();
         if (pseudoPoints == null) {
            pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
         }
         pseudoColors = m_ImageController.getCImage().getPseudoColors();
         if (pseudoColors == null) {
            pseudoColors = PseudoColors.getDefaultPseudoColors(0);
         }
         m_RayTracingPanel.init(m_ImageController.getImageID(0), rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), rawImage.getWidth() * m_ImageController.getPixelSizeMM(), rawImage.getHeight() * m_ImageController.getPixelSizeMM(), rawImage.getNumFrames()
                 * m_ImageController.getPixelSizeMM(), pseudoPoints, pseudoColors, resetCrop, true);

         // The controllable volume reaches half the volume size past each side. Example: 80 mm
         // width gives -40..120 mm.
         final double ctrlVolScale = 1.5;

         final Point3d controlVolMin = new Point3d(-(ctrlVolScale-1)*(rawImage.getWidth() * m_ImageController.getPixelSizeMM()), -(ctrlVolScale-1)*(rawImage.getHeight()* m_ImageController.getPixelSizeMM()), -(ctrlVolScale-1)*(rawImage.getNumFrames()* m_ImageController.getPixelSizeMM()));
         final Point3d controlVolMax = new Point3d(ctrlVolScale*(rawImage.getWidth() * m_ImageController.getPixelSizeMM()), ctrlVolScale*(rawImage.getHeight()* m_ImageController.getPixelSizeMM()), ctrlVolScale*(rawImage.getNumFrames()* m_ImageController.getPixelSizeMM()));
         
         ControlledShape3D.setControllableVolume(controlVolMin, controlVolMax);
      }
      else {
         // A null image empties the ray-tracer buffers.
         m_RayTracingPanel.clearBuffers();
      }

   }

   /**
    * A second volume uses the compare palette (default set 1) and its own pixel size and
    * transform. Returns null for a null image.
    */
   public RayTracerData addImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize_mm, Matrix4d tfx, int id) {
      if (rawImage != null) {
         m_RayTracingPanel.m_NeedToTrace = true;
         Point2D[] pseudoPoints;
         Color[] pseudoColors;

         pseudoPoints = m_ImageController.getComparePseudoPoints();
         if (pseudoPoints == null) {
            pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
         }
         pseudoColors = m_ImageController.getComparePseudoColors();
         if (pseudoColors == null) {
            pseudoColors = PseudoColors.getDefaultPseudoColors(1);
         }
         return m_RayTracingPanel.addVolume(rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(), rawImage.getNumFrames(), rawImage.getWidth() * pixelSize_mm, rawImage.getHeight() * pixelSize_mm, rawImage.getNumFrames() * pixelSize_mm, pseudoPoints, pseudoColors, tfx, id);
      }
      return null;
   }

   public RayTracerData getRayTracerData(int volNum) {
      return m_RayTracingPanel.getData(volNum);
   }

   public void reinitSegmentList() {
      m_RayTracingPanel.reinitSegmentList();
   }

}
