package torrotor.renderer;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.BitSet;
import java.util.LinkedList;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.ui.STLImportDialog;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

/**
 * Panel showing the ray-traced image. Mouse clicks set the center of interest, place import
 * markers or add landmarks.
 */
@SuppressWarnings("serial")
public class RayTracingPanel extends JPanel implements ISegmentChangeListener {
  
  /** Reference to parent cube renderer. */
  CubeRenderer m_CubeRenderer;
  /** Reference to parent panel. */
  private RendererPanelRT m_RenderingPanel = null;
  /** Reference to ray tracer. */
  private RayTracer m_RayTracer;
  /** Reference to data. */
  private RayTracerData m_Data = null;
  /** Instance identifier of this view. */
  private String m_InstanceId;
  
  /** If set - this window displays the superimpose preview */
  public boolean m_IsSuperimpose = false;
  
  /** If set - this window is a surgery view */
  public boolean m_IsSurgery = false;

  public boolean m_FastRendering = false;
  
  public boolean m_DoPreview = true;
  
  /** light mode: 2=full rendering */
  public int m_LightMode = 0;

  public boolean m_NeedToTrace = false;
  public boolean m_NeedToUpdateJava3D = true;

  /** Center of interest. */
  public Vector4d m_COI;

  /**
   * The panel size in pixels, which can differ from the image buffer size below.
   */
  protected int trueWidth;
  protected int trueHeight;
  protected int m_BufImgWidth;
  protected int m_BufImgHeight;
  
  /** If set - the user wheeled the mouse - consider as user dragged mouse. */
  private boolean m_Wheeled = false;
  
  /** Cleared while this window must not be controlled. */
  private boolean m_AllowControlling = true;

  public STLImportDialog m_STLImportDialog;
  
  // fields for ball shaped selection
  /**
   * Contains an Import Dialog instance, for the Volume comparison functionality. Useful to
   * manage import steps of ray-traced balls
   */
  public ImportCompareVolumeDialog m_ImportVolumeDialog = null;

  public LinkedList<int[]> m_BallBackupsCoords;
  public LinkedList<short[]> m_BallBackups;
  public LinkedList<double[]> m_BallBackupsCoordsVolumeImport;
  public boolean m_CreateBalls = false;
  /**
   * Volume import uses 0 = sphere, 1 = cylinder, 2 = box and -1 = none. STL import uses the marker
   * index.
   */
  public int m_BallMode = 0;
  
  boolean m_DrawMode = false;
  
  
  /**
   * A listener class for listening to user actions with the mouse on this panel.
   */
  public class PanelMouseListener extends MouseAdapter implements MouseMotionListener, MouseWheelListener {
    /** Anchor of current drag movement. */
    private final Point m_Anchor = new Point(-1, -1);
    
    /** Set if the mouse was dragged. */
    private boolean m_Dragged = false;

    /** Set if an overlay was controlled with the mouse. */
    private boolean m_Controlled = false;


    /**
     * On release, finishes any overlay control, updates the trace flags, and handles clicks that
     * had no drag.
     */
    @Override
    public void mouseReleased(MouseEvent me) {
      // A plain release in draw mode is handled by the draw mode first, and then processing
      // continues below.
      if (m_DrawMode && !me.isAltDown()) {
        handleDrawModeMouseReleased(me);
      }
      if (m_DrawMode && me.isAltDown()) {
        // 16 is the left-button mask. The rebuilt event carries no Alt, Shift or Ctrl flags, so
        // Alt-release in draw mode is treated as a plain left click.
        int modifier = 16; // left button
        MouseEvent me2 = new MouseEvent( (Component)me.getSource(), me.getID(), me.getWhen(), modifier, me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger());
        me = me2;
      }
        
      if (m_AllowControlling && m_CubeRenderer != null && m_Controlled) {
        m_CubeRenderer.overlayMoved();
        m_Controlled = false;
      }
      // This is signalled on every release, including the Shift+Ctrl release that returns next.
      ControlledShape3D.setAdjustmentDone(true);
      // Shift+Ctrl release skips the thread wait, the trace flags and the repaint.
      if (me.isShiftDown() && me.isControlDown()) {
        return;
      }
      // Render threads must finish before the trace flags below are changed.
      waitThreadsToFinish();
      // In preview mode a retrace is needed only after a drag or a wheel. Light mode 2 returns
      // here, so clicks do nothing and no repaint happens.
      if (m_LightMode != 2 && m_DoPreview) { 
        if (!m_Dragged && !m_Wheeled){
          m_NeedToTrace = false;
        }
        else{
          m_NeedToTrace = true; // trigger an update after mouse button is released!
          m_Wheeled = false;
        }
        m_NeedToUpdateJava3D = true;
        m_FastRendering = false;
      } else if (m_LightMode == 2) {
        m_NeedToTrace = false;
        return;
      }
      // Nothing was dragged, it was just a mouse click.
      // Set the center of interest (right button)
      // or define a ball or marker for the import (left button).
      if (!m_Dragged
           && (SwingUtilities.isLeftMouseButton(me) || SwingUtilities.isRightMouseButton(me))
           && m_RenderingPanel.getGUIMode() != MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE) {
        /* The width/height of the image buffer is not necessarily the same as the
         * true width/height of this panel, so the position is scaled to buffer
         * coordinates. This is only an approximation of the exact position.
         */
        if (trueWidth == 0 || trueHeight == 0) return;
        
        // Buffer and panel sizes can differ. With a 200-wide buffer in a 400-wide panel, scaleX is
        // 0.5, and panel x = 101 maps to (int)(50.5 + 0.5) = 51.
        double scaleX = (double) m_BufImgWidth / trueWidth;
        double scaleY = (double) m_BufImgHeight / trueHeight;
        // The drag anchor is used rather than the release position, so the click maps to where the
        // button went down.
        int x = (int) (scaleX * m_Anchor.x + 0.5);
        int y = (int) (scaleY * m_Anchor.y + 0.5);
        if (x < 0 || x >= m_BufImgWidth) return;
        if (y < 0 || y >= m_BufImgHeight) return;
        
        // The hit buffer holds three doubles per pixel; slot 1 is NaN where the ray hit nothing.
        // With a buffer 400 wide, pixel (10, 2) gives 3 * 810 + 1 = 2431.
        int offs = 3 * (y * m_BufImgWidth + x) + 1;
        // Guards against a hit buffer shorter than the current buffer size implies.
        if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
          double z = m_RayTracer.m_HitBuffer[offs];

          if (!m_CreateBalls && SwingUtilities.isRightMouseButton(me)) { /* right-click positions the center of interest */
            // Returning here also skips the repaint.
            if (m_IsSuperimpose || m_IsSurgery) return; // disable right-click on superimpose and surgery views
            // Clicking into empty space with shift pressed resets the center of interest,
            // clicking onto the object sets it to the hit point.
            if (Double.isNaN(z)) {
              // A miss without Shift leaves the center of interest unchanged.
              if (me.isShiftDown()) {
                m_COI.x = 0;
                m_COI.y = 0;
                m_COI.z = 0;
              }
            } else {
              // Slot 2 feeds x, slot 0 feeds y and slot 1 feeds z, each offset by the data limits.
              m_COI.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              m_COI.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              m_COI.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
            }
          } else if (m_CreateBalls && m_ImportVolumeDialog != null && SwingUtilities.isLeftMouseButton(me)) {
            // Do these stuff iff left mouse button is pushed!
            if (m_IsSuperimpose) return;
            
            // The limit-relative values give voxel indices, and the absolute values give the scene
            // translation.
            double coix = 0, coiy = 0, coiz = 0, coix2 = 0, coiy2 = 0, coiz2 = 0;
            
            if (Double.isNaN(z)) {
              return;
            } else {
              coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
              coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
              coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
              coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            }
            
            // The radius is 2.0 divided by the voxel size, truncated: voxel 0.2 gives 10. Only
            // radiz is raised to 5, so voxel 0.5 gives radi 4 and radiz 5.
            int radi = (int)(2.0 / m_Data.m_VoxelSize);
            int radiz = radi;
            if (radi < 5) radiz = 5;
            boolean step=true;

            // -1 means no shape. Step 1 in the other view, or a step outside 1..6, leaves it at
            // -1, and no transform is set.
            m_BallMode = -1;
            if (m_ImportVolumeDialog.getStep() == 1) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 0;
              }
            }else if (m_ImportVolumeDialog.getStep() == 2) {
              if (m_InstanceId.equals("Volume Import Left")){
               step=false; // prevent from stepping
                m_BallMode = 0; // sphere
              }else {
                m_BallMode = 0; // sphere
              }
            }else if (m_ImportVolumeDialog.getStep() == 3) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 1; // cylinder
                // With voxel 0.2, radiz falls from 10 to 7 for the cylinder.
                radiz = radiz - 3;
              }else {
                // prevent from stepping
                step=false;
                m_BallMode = 0; // sphere
              }
            }else if (m_ImportVolumeDialog.getStep() == 4) {
              radiz = radiz - 3;
              if (m_InstanceId.equals("Volume Import Left")){
                // prevent from stepping
                step=false;
                m_BallMode = 1; // cylinder
              }else {
                m_BallMode = 1; // cylinder
              }
            }else if (m_ImportVolumeDialog.getStep() == 5) {
              if (m_InstanceId.equals("Volume Import Left")){
                m_BallMode = 2; // box
                radi = radi - 2;
                radiz = radiz - 2;
              }else {
                // prevent from stepping
                step=false;
                m_BallMode = 1; // cylinder
                radiz = radiz - 3;
              }
            }else if (m_ImportVolumeDialog.getStep() == 6) {
              radi = radi - 2;
              radiz = radiz - 2;
              if (m_InstanceId.equals("Volume Import Left")){
                // prevent from stepping
                step=false;
              }else{
                m_BallMode = 2; // box
              }
            }
            
            // An accepted click advances the dialog. Otherwise, if a backup already exists at this
            // mode's index, the previous ball is reverted first.
            if(step){
              m_ImportVolumeDialog.nextStep();
            }else{
              if (m_BallBackups != null && m_BallBackups.size() > m_BallMode){
                revertBall();
              }
            }
          
            // z is flipped, so index 0 lies at the opposite end from the scene z.
            int hitx = (int) (coix * m_Data.m_ScaleX + m_Data.m_CenterX);
            int hity = (int) (coiy * m_Data.m_ScaleY + m_Data.m_CenterY);
            int hitz = m_Data.m_VoxelsZm1 - (int) (coiz * m_Data.m_ScaleZ + m_Data.m_CenterZ);
            // use mouse coordinate in scene as translation for the ball 
            Transform3D tf = new Transform3D();
            tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                    
            if (m_BallMode == 0){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, false);
              children.set(2, false);
              m_ImportVolumeDialog.setSphereTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallMode  == 1){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, true);
              children.set(3, false);
              m_ImportVolumeDialog.setCylinderTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallMode  == 2){
              BitSet children = new BitSet(3);
              children.set(0, true);
              children.set(1, true);
              children.set(2, true);
              m_ImportVolumeDialog.setBoxTransform(tf, children, m_InstanceId);
            }
            
            if (m_BallBackups == null) {
              m_BallBackups = new LinkedList<short[]>();
              m_BallBackupsCoordsVolumeImport = new LinkedList<double[]>();
            }
                      
            // The backup covers the whole cube, even outside the volume. radi = radiz = 10 gives
            // 21 * 21 * 21 = 9261 entries.
            short[] backup = new short[(2 * radiz + 1) * (2 * radi + 1) * (2 * radi + 1)];
            m_BallBackups.add(backup);
            double[] coords = new double[5];
            coords[0]=coix; 
            coords[1]=coiy;
            coords[2]=coiz;
            coords[3]=radiz;
            coords[4]=radi;
            m_BallBackupsCoordsVolumeImport.add(coords);
            
            // back up the voxels around the hit point
            int backupc = 0;
            // The loop runs z, then y, then x, matching the backup layout. backupc advances for
            // every position, so entries outside the volume stay 0 and the indices stay aligned.
            for (int zz = hitz - radiz; zz <= hitz + radiz; zz++) {
              for (int yy = hity - radi; yy <= hity + radi; yy++) {
                for (int xx = hitx - radi; xx <= hitx + radi; xx++) {
                  if (zz >= 0 && zz < m_Data.m_VoxelsZ && yy >= 0 && yy < m_Data.m_VoxelsY && xx >= 0 && xx < m_Data.m_VoxelsX) {
                    short old = m_Data.m_Data[zz][yy * m_Data.m_VoxelsX + xx];
                    backup[backupc] = old;
                    double dist=0;
                    if (m_BallMode == 0){ // sphere
                      dist = Math.sqrt((zz - hitz) * (zz - hitz) + (yy - hity) * (yy - hity) + (xx - hitx) * (xx - hitx));
                    }
                    // The cylinder ignores z, so it spans the full ±radiz height.
                    if (m_BallMode == 1){ // cylinder
                      dist = Math.sqrt((yy - hity) * (yy - hity) + (xx - hitx) * (xx - hitx));
                    }
                    // The box uses the largest axis offset, which gives a cube of half-width radi.
                    if (m_BallMode == 2){ // box
                      int zdist = zz - hitz;
                      if(zdist < 0) zdist = -zdist;
                      int ydist = yy - hity;
                      if(ydist < 0) ydist = -ydist;
                      int xdist = xx - hitx;
                      if(xdist < 0) xdist = -xdist;
                      dist = Math.max(zdist, ydist);
                      dist = Math.max(xdist, dist);
                    }
                    double dv = (radi - dist);
                    if (dv > 0) {
                      int mv = (int) ((dv * dv) * 128 + 1024);
                      int newv = mv;
                      if (newv > 16384) newv = 16384;
                    }
                  }
                  backupc++;
                }
              }
            }
          }else if (m_CreateBalls && m_STLImportDialog != null && SwingUtilities.isLeftMouseButton(me) && !me.isAltDown() ) {
            // Do these stuff iff left mouse button is pushed!
            if (m_IsSuperimpose) return;
            
            double coix = 0, coiy = 0, coiz = 0, coix2 = 0, coiy2 = 0, coiz2 = 0;
            
            if (Double.isNaN(z)) {
              return;
            } else {
              coix = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] - m_Data.m_XLimit;
              coiy = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] - m_Data.m_YLimit;
              coiz = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] - m_Data.m_ZLimit;
              coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
              coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
              coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            }
            
            int radi = (int)(2.0 / m_Data.m_VoxelSize);
            int radiz = radi;
            // Here both radii are raised to at least 5.
            if (radi < 5) radi = radiz = 5;
            boolean step=true;
            
            // calculate next step on list
            int current_step = m_STLImportDialog.getStep();
            // update ball mode
            m_BallMode = (current_step-1)/2; // two steps per marker
            if(m_BallMode<0)m_BallMode=0; // just in case
            
            // automatic replacement if already set
            if (m_BallBackupsCoords != null && m_BallBackupsCoords.size() > m_BallMode){
              revertBall();
              step=false; // no step to next icon/step when replacing
            }
            // next step if flag is set
            if(step){
              m_STLImportDialog.nextStep();
            }else{ // recalculate transform matrix 
              m_STLImportDialog.updateTransform();
            }
          
            int hitx = (int) (coix * m_Data.m_ScaleX + m_Data.m_CenterX);
            int hity = (int) (coiy * m_Data.m_ScaleY + m_Data.m_CenterY);
            int hitz = m_Data.m_VoxelsZm1 - (int) (coiz * m_Data.m_ScaleZ + m_Data.m_CenterZ);
            // use mouse coordinate in scene as translation for the ball 
            Transform3D tf = new Transform3D();
            tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));
                    
            RxLogWriter.LOG.debug("RayTracingPanel:Transform:"+m_BallMode+":"+new Vector3d(coix, coiy, coiz));
            
            // call to STL dialog to display the markers
            // [0..m_BallMode] = 1 , rest = 0
            BitSet children = new BitSet(10); // enable nodes of all markers up to the current one
            for(int i=0; i<=m_BallMode; i++) {
              children.set(i, true);
            }
            m_STLImportDialog.setMarkerTransform(m_BallMode, tf, children);
            
            // Only this list pair is created here; m_BallBackupsCoordsVolumeImport is not.
            if (m_BallBackups == null) {
              m_BallBackups = new LinkedList<short[]>();
              m_BallBackupsCoords = new LinkedList<int[]>();
            }
            
            // Stored as voxel indices in z, y, x order, unlike the volume-import coordinates,
            // which are limit-relative x, y, z doubles.
            int[] coords = new int[5];
            coords[0]=hitz; 
            coords[1]=hity;
            coords[2]=hitx;
            coords[3]=radiz;
            coords[4]=radi;
            m_BallBackupsCoords.add(coords);
          }
          m_NeedToTrace = true;
        }
      // in measure mode a left click adds an anatomical landmark
      } else if (!m_Dragged && m_RenderingPanel.getGUIMode() == MouseListenerRenderingSurgery.SurgeryGUIMode.MEASURE &&
        SwingUtilities.isLeftMouseButton(me)) {
        /* The width/height of the image buffer is not necessarily the same as the
         * true width/height of this panel, so the position is scaled to buffer
         * coordinates. This is only an approximation of the exact position.
         */
        double scaleX = (double) m_BufImgWidth / trueWidth;
        double scaleY = (double) m_BufImgHeight / trueHeight;
        // Measure mode uses the release position, not the drag anchor.
        int x = (int) (scaleX * me.getX() + 0.5);
        int y = (int) (scaleY * me.getY() + 0.5);
        if (x < 0 || x >= m_BufImgWidth) return;
        if (y < 0 || y >= m_BufImgHeight) return;
        
        int offs = 3 * (y * m_BufImgWidth + x) + 1;
        if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {
          double z = m_RayTracer.m_HitBuffer[offs];

          Point3d hitPoint = new Point3d();
          // A miss adds no landmark.
          if (!Double.isNaN(z)) {
            hitPoint.x = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2];
            hitPoint.y = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0];
            hitPoint.z = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1];
            m_RenderingPanel.addAnatomicalLandmark("E", hitPoint);
          }
        }
      }

      // Reached only when no early return was taken.
      repaint();
    }
    
    /**
     * Get a reference to ball coordinates.
     *  
     * @return LinkedList<int[]>
     */
    public LinkedList<int[]> getHitCoords(){
      // Returns the list itself, not a copy. It is null until a list is assigned.
      return (m_BallBackupsCoords);
    }

  } 
}
