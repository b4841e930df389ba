/*
 * Registers a surface mesh (an STL, PLY or OBJ file, an entry of a .3oxz zip package, or a stored
 * surface scan) onto the CT volume of the current image. The user places landmark pairs
 * alternately in the mesh view and the ray-traced volume view; m_HintStep counts them, and from
 * three pairs calcTransform builds a rigid transform that showTransform previews in the renderer's
 * IO-scan switch. onOK recomputes the transform on a worker thread, optionally scales and
 * gradient-refines it, and stores the overlay with a fitting matrix. The renderer panel is static
 * and shared, so onOK and onCancel restore its saved render settings before clear().
 */
package torrotor.ui;

import Jama.Matrix;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import belsatec.res.img.ResImg;
import belsatec.tools.ImportTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.implant.SectionUI;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.renderer.STLModelRenderer;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.tools.RxMeshTools;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.SurfaceCut3d;
import sellemex.types_3d.SurfaceModification3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfOverlayAttr;
import sellemex.typesg.SurfaceOverlay;

import romexis_lib_rendering.rendering.RxModelData;
import romexis_lib_rendering.utilities.MeshTool;

public class STLImportDialog extends RxDialog
{
  /**
   * View-direction toggles kept in one ButtonGroup; their listeners only call changeView with the
   * pan index of their direction.
   */
  private JToggleButton m_ButtonVFront;
  private JToggleButton m_ButtonVBack;
  private JToggleButton m_ButtonVLeft;
  private JToggleButton m_ButtonVRight;
  private ActionListener m_FrontVListener;
  private ActionListener m_BackVListener;
  private ActionListener m_RightVListener;
  private ActionListener m_LeftVListener;
  private RayTracingPanel m_RayTracingPanel;
  /**
   * Both tables have 4096 entries to cover 12-bit voxel values; the constructor allocates them
   * only when null and fills m_LookupTable with VoxelCube.calcLut16 before handing it to the
   * ray-tracing panel as its LUT.
   */
  protected short[] m_LookupTable;
  protected short[] m_LogLookupTable;
  private JCheckBox m_ShowRulers;
  private boolean m_LogMode = false;
  /**
   * Window bounds for the display lookup table; the constructor overwrites these with 418 and 2322
   * before they are first used.
   */
  private int m_MinVal = 200;
  private int m_MaxVal = 2200;
  private double m_Gamma = 0.5;
  private double m_Step = 1.0;
  /**
   * Image whose raw 16-bit volume is blurred for display and whose dimensions size the refinement
   * search; clear() sets it to null.
   */
  private CImage m_CImage;

  private Img3DModule m_Module;

  /**
   * Settings of the shared ray-tracing panel captured before this dialog changes them; onOK and
   * onCancel write them back because the same panel object serves later dialogs.
   */
  private int m_OldDivisor;
  private int m_OldRendQual;
  private int m_OldVoxelTraceCount;
  private boolean m_OldParallelProjection;
  private boolean m_OldDoPreview;

  private JTextField m_STLNameTF;
  /**
   * Path handed to loadSTL; after a package extraction it is the temporary file, which is why
   * deleteTempFiles deletes this path.
   */
  private String m_STLImportName;
  private byte[] m_fileBytes;
  /**
   * File name only, used as the overlay's comment text by addImportedModelToImage; it stays null
   * for scans chosen with Select, which then get a fixed comment.
   */
  private String m_ImplantComment;

  private JTextField m_HintField;
  /**
   * Counts placed landmarks: the back-arrow handler treats an odd value as ending on a mesh
   * landmark and an even value as ending on a volume landmark, so step/2 is the number of complete
   * pairs and 6 means three pairs.
   */
  private int m_HintStep = 0;
  /**
   * Left view; its m_BallBackupsCoords list holds the mesh landmarks read by calcTransform and the
   * match thread in onOK.
   */
  private STLModelRenderer m_ModelRenderer;
  private JCheckBox m_AllowScaling;
  /**
   * Checked by default; unchecking it makes onOK skip the gradient refinement and create no
   * progress monitor.
   */
  private JCheckBox m_FineTune;
  private JCheckBox m_ImportAsIs;
  private JComboBox m_ImportType;
  private JComboBox m_ImportPos; 
  private JButton m_ButtonStepBack;
  private JLabel m_PointQuality;
  /**
   * Name of the per-browse extraction folder under java.io.tmpdir, built from System.nanoTime();
   * null when the current model did not come from a package, in which case deleteTempFiles does
   * nothing.
   */
  String m_TempZipDir = null;
  private SurfaceModel m_SurfaceModel = null;
  /**
   * Working copy of the mesh vertices that showTransform and the match thread overwrite in place;
   * createOrUpdatePreviewShape copies it into the preview geometry.
   */
  Point3d[] m_vertices;
  /**
   * Surface colours as 0xRRGGBB, chosen in onOK and onUseExisting depending on whether the overlay
   * has vertex colours or a texture together with texture coordinates.
   */
  public static int DEFAULT_COLOR = 0x8080F0;
  public static int DEFAULT_COLOR_WITH_TEXTURE = 0xffffff;
  public static int DEFAULT_COLOR_USE_EXISTING = 0xF040F0;
  public static int DEFAULT_COLOR_FOR_VERTEX_COLOR_MODELS = 0XFFFFFF;
  
  /**
   * Static, so the last browsed directory is offered again by later dialogs for as long as the
   * class stays loaded.
   */
  public static String m_ImportDir = null;
  public static final String STL_MARKER = new String("STL Import");
  public static final String SURFACE_MANUFACTURER = new String("Surface scan");
  
  /**
   * Hint texts indexed by m_HintStep; only indices 0 to 6 exist, so setStep and nextStep leave the
   * hint unchanged for larger steps.
   */
  private String[] m_StepHints =
  {
    ResImg3D.L_STLIMPORT_STEP1,
    ResImg3D.L_STLIMPORT_STEP2,
    ResImg3D.L_STLIMPORT_STEP3,
    ResImg3D.L_STLIMPORT_STEP4,
    ResImg3D.L_STLIMPORT_STEP5,
    ResImg3D.L_STLIMPORT_STEP6,
    ResImg3D.L_STLIMPORT_BACK_DONE
  };

  private SectionUI m_ImplantUI;

  private RendererPanelRT m_RenderingPanel;
  /**
   * Static and shared: created once together with m_Canvas and reused by every later dialog, so
   * state set on it outlives a single dialog.
   */
  public static RendererPanelRT m_RendPanel;

  /**
   * Created on the first construction only; a later dialog reuses it and just clears the STL
   * import switch mask.
   */
  private static Canvas3D m_Canvas;
  private static SimpleUniverse m_Universe;

  /**
   * Supplies the last fitted overlay model for the reuse prompt and stores the imported overlay in
   * addImportedModelToImage.
   */
  private ActionController m_ActionController;

  /**
   * Source of the pixel size and volume sizes used to convert voxel indices to millimetres and
   * back.
   */
  private ImageController m_ImageController;

  /**
   * Untransformed vertex positions of the loaded model; each preview restarts from these so
   * repeated transforms do not accumulate, and onOK copies them back into m_vertices before
   * matching.
   */
  Point3d[] m_BackupVertices;
  /**
   * Java3D shape shown in the volume view; built lazily by createOrUpdatePreviewShape and reset to
   * null by resetData so a new model gets new geometry.
   */
  Shape3D m_PreviewShape;
  /**
   * Overlay that receives the fitting matrix, colour, type and comment and is finally passed to
   * the action controller; null after a failed load.
   */
  private CSurfaceOverlay m_overlayToImport;
  ProgressMonitor m_ProgressMonitor;
  /**
   * Progress percentage advanced by the search threads: the coarse pass adds 0.05 for each of 1000
   * positions (10 to 60) and the fine pass 0.078125 for each of 512 positions (60 to 100).
   */
  double m_Progress;
  double m_ProgressStep;
  /**
   * Match thread started by onOK; deleteTempFiles joins it before deleting the extracted file.
   */
  Thread m_STLMatch;
  /**
   * Volume dimensions in voxels, set by the match thread before createGradientVolume and rotate
   * read them.
   */
  int m_XSize;
  int m_YSize;
  int m_ZSize;
  /**
   * Sample points near three mesh landmarks, one row per landmark, in voxel units; m_CloudCount is
   * the valid length of each row.
   */
  int m_CloudCount;
  Point4d[][] m_PointCloud;
  /**
   * Per-thread scratch copies indexed [thread][landmark][point], so search threads can translate
   * and rotate points without sharing buffers.
   */
  Point3d[][][] m_TPointCloud;
  /**
   * Rotation centre for the refinement search: the centroid of all point-cloud samples in voxel
   * units.
   */
  double m_RotCenterX;
  double m_RotCenterY;
  double m_RotCenterZ;
  /**
   * Best result of each search thread, indexed by thread: x, y, z offset in voxels relative to the
   * current placement, then x, y, z angle in degrees.
   */
  double[][] m_Positions;
  /**
   * Modeless check dialog shown after refinement; the match thread polls its visibility and then
   * reads the chosen option from m_CheckOptionPane.
   */
  JDialog m_CheckDialog;
  JOptionPane m_CheckOptionPane;

  /**
   * Shows the hint for the given step; values outside 0..6 leave the text as it is and do not
   * change m_HintStep.
   */
  public void setStep(int step)
  {
    if (step >= 0 && step < m_StepHints.length)
    {
      m_HintField.setText(m_StepHints[step]);
    }
  }

  public int getStep()
  {
    return (m_HintStep);
  }

  /**
   * Advances the landmark count and updates hint, ball creation on the volume view, OK button and
   * points label in one place, so every landmark placement keeps these in step.
   */
  public void nextStep()
  {
    // next hint
    m_HintStep++;
    if (m_HintStep < m_StepHints.length)
    {
      m_HintField.setText(m_StepHints[m_HintStep]);

    }

    // Caps the count at 19; with the label below this reports at most 9 points.
    if (m_HintStep > 19)
    {
      m_HintStep = 19;
    }

    // Ball creation on the volume panel is off only at step 0, so no volume landmark is taken
    // before the first mesh landmark.
    if (m_HintStep >= 1)
    {
      m_RayTracingPanel.m_CreateBalls = true;
    }
    else
    {
      m_RayTracingPanel.m_CreateBalls = false;
    }
    // From three pairs on, OK is enabled and the preview transform is recomputed after each new
    // landmark.
    if (m_HintStep >= 6)
    {
      m_ButtonOK.setEnabled(true);
      updateTransform();

    }
    // Integer division counts complete pairs: step 5 shows Points:2 because the third pair still
    // lacks its volume landmark.
    int points = m_HintStep / 2;
    m_PointQuality.setText("Points:" + points);

  }

  /**
   * Defers calcTransform to the event thread so the preview is recomputed after the current event
   * finishes; below three pairs nothing happens.
   */
  public void updateTransform()
  {
    if (m_HintStep >= 6)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          calcTransform();
        }
      });
    }
  }

  /**
   * Computes a rigid mesh-to-volume transform from the landmark lists, grades how well it maps the
   * first three pairs with a coloured label, and previews it via showTransform. The three-point
   * frame alignment is always computed; when the volume view has more than three landmarks and
   * NPointRegistration succeeded, its result replaces it.
   */
  private void calcTransform()
  {
    LinkedList<int[]> coord_list_r = m_RayTracingPanel.m_BallBackupsCoords;
    LinkedList<double[]> coord_list_l = m_ModelRenderer.m_BallBackupsCoords;

    // Both views need at least three landmarks; otherwise only a debug message is logged and the
    // preview is left as it was.
    if (coord_list_r.size() >= 3 && coord_list_l.size() >= 3)
    {
      Vector3d transRtoL22 = null;
      Matrix3d rotRtoL22 = new Matrix3d();
      double pixelsize = m_ImageController.getPixelSizeMM();

      int coord_list_size = Math.min(coord_list_r.size(), coord_list_l.size());
      // convert the landmark coordinates to lists for the n-point registration
      ArrayList<Vector3f> source_list = new ArrayList<>();
      ArrayList<Vector3f> dest_list = new ArrayList<>();
      // Pairs are taken in placement order up to the shorter list. Volume landmarks are voxel
      // indices in [z, y, x] order scaled to millimetres; mesh landmarks are reordered as x = [2],
      // y = [0], z = [1].
      for (int i = 0; i < coord_list_size; i++)
      {
        Vector3f so = new Vector3f((float) (coord_list_r.get(i)[2] * pixelsize), (float) (coord_list_r.get(i)[1] * pixelsize), (float) (coord_list_r.get(i)[0] * pixelsize));
        dest_list.add((so));
        Vector3f de = new Vector3f((float) coord_list_l.get(i)[2], (float) coord_list_l.get(i)[0], (float) coord_list_l.get(i)[1]);
        source_list.add(de);
      }

      // The result is read as a 4x4 matrix whose upper-left 3x3 block is the rotation and whose
      // last column holds the translation; on an exception transRtoL22 stays null, so the n-point
      // result is not used below.
      Matrix tram = null;
      try
      {

        tram = NPointRegistration.findOptimalTransformation(source_list, dest_list);
        transRtoL22 = new Vector3d();
        transRtoL22.x = tram.get(0, 3);
        transRtoL22.y = tram.get(1, 3);
        transRtoL22.z = tram.get(2, 3);
        rotRtoL22.setElement(0, 0, tram.get(0, 0));
        rotRtoL22.setElement(0, 1, tram.get(0, 1));
        rotRtoL22.setElement(0, 2, tram.get(0, 2));
        rotRtoL22.setElement(1, 0, tram.get(1, 0));
        rotRtoL22.setElement(1, 1, tram.get(1, 1));
        rotRtoL22.setElement(1, 2, tram.get(1, 2));
        rotRtoL22.setElement(2, 0, tram.get(2, 0));
        rotRtoL22.setElement(2, 1, tram.get(2, 1));
        rotRtoL22.setElement(2, 2, tram.get(2, 2));
      }
      catch (Exception ex2)
      {
        RxLogWriter.LOG.error(ex2);
      }

      // The first three pairs define the frame alignment, with the same axis reordering as the
      // lists built above.
      Point3d p1r = new Point3d();
      p1r.z = (double) coord_list_r.get(0)[0] * pixelsize;
      p1r.y = (double) coord_list_r.get(0)[1] * pixelsize;
      p1r.x = (double) coord_list_r.get(0)[2] * pixelsize;

      Point3d p2r = new Point3d();
      p2r.z = (double) coord_list_r.get(1)[0] * pixelsize;
      p2r.y = (double) coord_list_r.get(1)[1] * pixelsize;
      p2r.x = (double) coord_list_r.get(1)[2] * pixelsize;

      Point3d p3r = new Point3d();
      p3r.z = (double) coord_list_r.get(2)[0] * pixelsize;
      p3r.y = (double) coord_list_r.get(2)[1] * pixelsize;
      p3r.x = (double) coord_list_r.get(2)[2] * pixelsize;

      Point3d p1l = new Point3d();
      p1l.z = coord_list_l.get(0)[1];
      p1l.y = coord_list_l.get(0)[0];
      p1l.x = coord_list_l.get(0)[2];

      Point3d p2l = new Point3d();
      p2l.z = coord_list_l.get(1)[1];
      p2l.y = coord_list_l.get(1)[0];
      p2l.x = coord_list_l.get(1)[2];

      Point3d p3l = new Point3d();
      p3l.z = coord_list_l.get(2)[1];
      p3l.y = coord_list_l.get(2)[0];
      p3l.x = coord_list_l.get(2)[2];

      // Orthonormal frame of the mesh landmarks: x along p1→p2, y is p1→p3 with its x component
      // removed (Gram-Schmidt), z = x × y. Collinear or coincident landmarks leave a zero vector
      // here, whose normalisation gives NaN components.
      Vector3d xl = new Vector3d();
      xl.sub(p2l, p1l);
      xl.normalize();

      Vector3d yl = new Vector3d();
      yl.sub(p3l, p1l);
      double dotl = yl.dot(xl);

      // yrs keeps the raw p1→p3 vector because yl is overwritten with its projection onto xl
      // before the subtraction.
      Vector3d yrs = new Vector3d();
      yrs.sub(p3l, p1l);
      yl.scale(dotl, xl);
      yl.sub(yrs, yl);
      yl.normalize();

      Vector3d zl = new Vector3d();
      zl.cross(xl, yl);

      Matrix3d Rl = new Matrix3d();
      Rl.setColumn(0, xl);
      Rl.setColumn(1, yl);
      Rl.setColumn(2, zl);

      // The same frame built from the volume landmarks, so both frames are defined by
      // corresponding points.
      Vector3d xr = new Vector3d();
      xr.sub(p2r, p1r);
      xr.normalize();
      Vector3d yr = new Vector3d();
      yr.sub(p3r, p1r);
      double dotr = yr.dot(xr);

      Vector3d yls = new Vector3d();
      yls.sub(p3r, p1r);
      yr.scale(dotr, xr);
      yr.sub(yls, yr);
      yr.normalize();

      Vector3d zr = new Vector3d();
      zr.cross(xr, yr);

      Matrix3d Rr = new Matrix3d();
      Rr.setColumn(0, xr);
      Rr.setColumn(1, yr);
      Rr.setColumn(2, zr);

      // Both frames are orthonormal, so Rr·Rlᵀ maps mesh-frame directions onto volume-frame
      // directions: rot·xl = xr, rot·yl = yr and rot·zl = zr.
      Matrix3d RlT = new Matrix3d(Rl);
      RlT.transpose();

      Matrix3d rot = new Matrix3d();
      rot.mul(Rr, RlT);

      // The translation is the mean of the three residuals p_r − rot·p_l, spreading landmark
      // placement error; with exactly corresponding landmarks all three are equal.
      Vector3d transRtoL = new Vector3d();

      Point3d p1l_trans = new Point3d(p1l);
      rot.transform(p1l_trans);
      transRtoL.sub(p1r, p1l_trans);

      Vector3d transRtoL2 = new Vector3d();

      Point3d p2l_trans = new Point3d(p2l);
      rot.transform(p2l_trans);
      transRtoL2.sub(p2r, p2l_trans);

      Vector3d transRtoL3 = new Vector3d();

      Point3d p3l_trans = new Point3d(p3l);
      rot.transform(p3l_trans);
      transRtoL3.sub(p3r, p3l_trans);

      transRtoL.x = (transRtoL.x + transRtoL2.x + transRtoL3.x) / 3.0;
      transRtoL.y = (transRtoL.y + transRtoL2.y + transRtoL3.y) / 3.0;
      transRtoL.z = (transRtoL.z + transRtoL2.z + transRtoL3.z) / 3.0;
      
      // Only the volume list size is tested here; the n-point result was built from the first
      // min(sizes) pairs.
      if(coord_list_r.size()>3 && transRtoL22!=null) {
        RxLogWriter.LOG.debug("STLImportDialog:switching to n-point registration");
        rot=rotRtoL22;
        transRtoL=transRtoL22;
      }
      
      // Sum of the distances between each of the first three volume landmarks and its transformed
      // mesh landmark, graded by the label colour below: residuals 0.8, 1.1 and 0.9 sum to 2.8
      // (green), while 2, 2 and 3 sum to 7 (orange).
      Point3d test = new Point3d(p1l);
      rot.transform(test);
      test.add(transRtoL);
      RxLogWriter.LOG.error("test transform by transforming p1l to p1r = p1l:" + p1l + ":p1r:" + p1r + ":Tp1r:" + test);
      double dist = p1r.distance(test);
      Point3d test2 = new Point3d(p2l);
      rot.transform(test2);
      test2.add(transRtoL);
      RxLogWriter.LOG.error("test transform by transforming p2l to p2r = p2l:" + p2l + ":p2r:" + p2r + ":Tp2r:" + test2);
      dist = dist + p2r.distance(test2);
      Point3d test3 = new Point3d(p3l);
      rot.transform(test3);
      test3.add(transRtoL);
      RxLogWriter.LOG.error("test transform by transforming p3l to p3r = p3l:" + p3l + ":p3r:" + p3r + ":Tp3r:" + test3);
      dist = dist + p3r.distance(test3);
      RxLogWriter.LOG.debug("DISTANCE:" + dist);

      if (dist < 3.0)
      {
        m_PointQuality.setBackground(Color.GREEN);
      }
      else if (dist < 6.0)
      {
        m_PointQuality.setBackground(Color.YELLOW);
      }
      else if (dist < 9.0)
      {
        m_PointQuality.setBackground(Color.ORANGE);
      }
      else
      {
        m_PointQuality.setBackground(Color.RED);
      }
      m_PointQuality.setForeground(Color.BLACK);

      // Zero offsets and angles preview only the landmark transform; refresh true schedules a
      // redraw on the event thread.
      showTransform(rot, transRtoL, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, true);

      return;
    }
    RxLogWriter.LOG.debug("No coordinates to init match!");
  }

  /**
   * Rebuilds m_vertices from m_BackupVertices with the landmark transform, an extra offset
   * (voxels) and an extra rotation (degrees about x, then y, then z) around m_RotCenter, mirrors z
   * into the volume's slice direction, and shows the result as a pink preview shape in the IO-scan
   * branch group.
   */
  private void showTransform(Matrix3d rot, Vector3d transRtoL, double maxxoff, double maxyoff, double maxzoff, double maxanglex, double maxangley, double maxanglez, boolean refresh)
  {
    double pixelsize = m_ImageController.getPixelSizeMM();
    int zdim = m_ImageController.getSizeZ() - 1;
    int i = 0;

    double pp180 = (Math.PI / 180.0);
    double radz, cz, sz, rady, cy, sy, radx, cx, sx;

    radz = maxanglez * pp180;
    rady = maxangley * pp180;
    radx = maxanglex * pp180;
    cx = Math.cos(radx);
    sx = Math.sin(radx);
    cy = Math.cos(rady);
    sy = Math.sin(rady);
    cz = Math.cos(radz);
    sz = Math.sin(radz);

    // Dividing by 1/pixelsize converts voxel units to millimetres: with 0.2 mm voxels an offset of
    // 3 becomes 0.6, and the rotation centre is converted the same way.
    maxxoff /= (1.0 / pixelsize);
    maxyoff /= (1.0 / pixelsize);
    maxzoff /= (1.0 / pixelsize);
    double dhxs = m_RotCenterX / (1.0 / pixelsize);
    double dhys = m_RotCenterY / (1.0 / pixelsize);
    double dhzs = m_RotCenterZ / (1.0 / pixelsize);

    // Each vertex restarts from its backup, so repeated calls do not accumulate transforms; y and
    // z are swapped before rot is applied.
    for (Point3d p : m_vertices)
    {
      Point3d np = new Point3d(m_BackupVertices[i]);
      double t = np.y;
      np.y = np.z;
      np.z = t;

      rot.transform(np);
      np.add(transRtoL);

      p.x = np.x;
      p.y = np.y;
      p.z = np.z;

      double offtox = p.x + maxxoff;
      double offtoy = p.y + maxyoff;
      double offtoz = p.z + maxzoff;
      double nox = (offtox - dhxs);
      double noy = (offtoy - dhys);
      double noz = (offtoz - dhzs);

      // Rotation about the centre in x, then y, then z order, with the same axis order and sign
      // convention as rotate() uses while scoring poses.
      double nofftoy = noy * cx - noz * sx;
      double nofftoz = noy * sx + noz * cx;
      noy = nofftoy;
      noz = nofftoz;
      nofftoz = noz * cy - nox * sy;
      double nofftox = noz * sy + nox * cy;
      noz = nofftoz;
      nox = nofftox;
      nofftox = nox * cz - noy * sz;
      nofftoy = nox * sz + noy * cz;
      noy = nofftoy;
      nox = nofftox;

      nox += dhxs;
      noy += dhys;
      noz += dhzs;

      p.x = nox;
      p.y = noy;
      // Mirrors z: with 400 slices of 0.2 mm, zdim is 399 and a vertex at z = 10 mm ends at 79.8 −
      // 10 = 69.8 mm.
      p.z = zdim * pixelsize - noz;

      i++;
    }

    RxBranchGroup rbg = null;
    createOrUpdatePreviewShape();

    // Child 0 of the IO-scan switch is reused when it is an RxBranchGroup, and its children are
    // removed so only the current preview is shown; exceptions are ignored and leave rbg null,
    // which creates a new group below.
    try
    {
      Node n = m_RendPanel.getCubeRenderer().getIOScanSwitch().getChild(0);
      // check if the node is an RxBranchGroup
      if (n != null && (n instanceof RxBranchGroup))
      {

        rbg = (RxBranchGroup) n;
        rbg.removeAllChildren();
      }
    }
    catch (Exception e2)
    {}

    // Detach and child read/write/extend capabilities let the group be changed while the scene
    // graph is live.
    if (rbg == null)
    {
      rbg = new RxBranchGroup();
      rbg.setCapability(BranchGroup.ALLOW_DETACH);
      rbg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      rbg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      rbg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      rbg.attachToParent(m_RendPanel.getCubeRenderer().getIOScanSwitch());
    }

    // A Java3D node can have only one parent: on first use the shape is wrapped in a detachable
    // BranchGroup, and later the same wrapper, detached by removeAllChildren above, is added back.
    if (m_PreviewShape.getParent() == null)
    {
      BranchGroup dummy = new BranchGroup();
      dummy.setCapability(BranchGroup.ALLOW_DETACH);
      dummy.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      dummy.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      dummy.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      dummy.addChild(m_PreviewShape);
      rbg.addChild(dummy);
    }
    else
    {
      rbg.addChild(m_PreviewShape.getParent());
    }

    Geometry geom = m_PreviewShape.getGeometry();
    Color orig = Color.PINK;
    float or = (float) orig.getRed() / 255.0f;
    float og = (float) orig.getGreen() / 255.0f;
    float ob = (float) orig.getBlue() / 255.0f;

    // Every vertex gets the same pink through the by-reference colour array, and the material
    // colours are set to a darker pink, replacing any gradient colouring left from an earlier
    // refinement.
    if (geom instanceof GeometryArray)
    {
      final GeometryArray ta = (GeometryArray) geom;
      int vc = ta.getVertexCount();
      float[] colors = new float[3 * vc];
      for (int ii = 0; ii < vc; ii++)
      {
        colors[ii * 3 + 0] = or;
        colors[ii * 3 + 1] = og;
        colors[ii * 3 + 2] = ob;
      }
      Color3f ambientColor = new Color3f((float) orig.darker().getRed() / 255.0f, (float) orig.darker().getGreen() / 255.0f, (float) orig.darker().getBlue() / 255.0f);
      Color3f diffuseColor = new Color3f((float) orig.darker().getRed() / 255.0f, (float) orig.darker().getGreen() / 255.0f, (float) orig.darker().getBlue() / 255.0f);
      Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
      m_PreviewShape.getAppearance().getMaterial().setAmbientColor(ambientColor);
      m_PreviewShape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
      m_PreviewShape.getAppearance().getMaterial().setSpecularColor(specularColor);
      ta.setColorRefFloat(colors);

    }


    // Makes children 0 to 7 of the IO-scan switch visible, which includes the preview group at
    // index 0.
    BitSet mask = m_RendPanel.getCubeRenderer().getIOScanSwitch().getChildMask();

    mask.set(0, true);
    mask.set(1, true);
    mask.set(2, true);
    mask.set(3, true);
    mask.set(4, true);
    mask.set(5, true);
    mask.set(6, true);
    mask.set(7, true);
    m_RendPanel.getCubeRenderer().getIOScanSwitch().setChildMask(mask);

    // onOK passes false because it recolours the shape by gradient first and triggers its own
    // redraw afterwards.
    if (refresh)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          m_RendPanel.updateRaytracing();
          m_RendPanel.updateJava3D();
          m_RendPanel.getRayTracingPanel().repaint();
        }
      });
    }
  }

  /**
   * Refuses to open when five models are already imported, then builds the two views, direction,
   * crop and threshold controls, file and scan selection, hint row and the option row beside
   * OK/Cancel. The shared renderer panel is created on first use and configured for landmark
   * picking after its previous settings are saved.
   */
  public STLImportDialog(Img3DModule img3DModule, ActionController actionController, RendererPanelRT renderingPanel, ImageController imageController, CImage cimage, Frame owner, String title, boolean modal)
  {
    super(owner, title, modal, true);

    /*
     * Init members
     */
    m_Module = img3DModule;

    m_ActionController = actionController;

    m_CImage = cimage;
    m_ImageController = imageController;

    // check the number of imported models
    int stl_count = 0;
    // Attribute types 1402, 1422, 1442, 1462 and 1482; each occurrence with status 1 counts as one
    // imported model, e.g. two active 1402 and three active 1442 give 5 and the dialog closes.
    int[] attrtypes =
    {
      1402,
      1422,
      1442,
      1462,
      1482
    };
    LinkedList<ImageAttrib> attributes = m_ImageController.getCImage().getAttributes();
    for (int j = 0; j < attrtypes.length; j++)
    {
      for (ImageAttrib att : attributes)
      {
        // Logs every attribute in 1400..1499 once, during the first pass of the outer loop only.
        if (j == 0 && (att.getAttribType() >= 1400 && att.getAttribType() < 1500))
        {
          RxLogWriter.LOG.debug("A:" + att.getAttribType() + ":I:" + att.getIntValue() + ":D:" + att.getDoubleValue() + ":S:" + att.getStringValue() + ":ST:" + att.getStatus());
        }

        if (att.getAttribType() == attrtypes[j])
        {
          if (att.getStatus() == 1)
          {
            stl_count++;
          }
        }
      }
    }

    // dispose() and return leave all later fields unset, so no other method of this instance may
    // be used after this path.
    if (stl_count >= 5)
    {
      // show message
      JOptionPane.showMessageDialog(m_Module, ResImg3D.MSG_MAX_IOS_IMPORT_M,
        ResImg3D.MSG_MAX_IOS_IMPORTS_T, JOptionPane.INFORMATION_MESSAGE);

      dispose();
      return;
    }

    /*
     * Init layout
     */
    JPanel gui = PanelFactory.createEmptyPanel(0);

    // add JPanel for rendering
    JPanel rend = new JPanel();
    rend.setLayout(new BorderLayout());
    rend.setAlignmentY(Component.TOP_ALIGNMENT);
    rend.setBackground(Color.BLACK);

    STLModelRenderer model = new STLModelRenderer(this);
    m_ModelRenderer = model;
    model.init();

    gui.add(model);

    // add horizontal strut between left and right panel
    gui.add(Box.createHorizontalStrut(16));

    //right panel
    gui.add(rend);

    m_RenderingPanel = renderingPanel;
    m_HintStep = 0;

    // Canvas, universe and renderer panel are static: only the first dialog creates them, while
    // later ones hide all STL import markers by setting an empty child mask.
    if (m_Canvas == null)
    {
      GraphicsConfigTemplate3D gct3d = new GraphicsConfigTemplate3D();
      GraphicsConfiguration config = gct3d.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
      m_Canvas = new Canvas3D(config);
      m_Universe = new SimpleUniverse(m_Canvas);
      CubeRenderer cubeRenderer = new CubeRenderer(m_ImageController, 1, m_Canvas, m_Universe, false);
      m_RendPanel = new RendererPanelRT(img3DModule, m_ImageController, null, cubeRenderer, false);
    }
    else
    {
      BitSet children = new BitSet(3);
      m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);

    }
    m_RayTracingPanel = m_RendPanel.getRayTracingPanel();
    m_RayTracingPanel.setLayout(new BorderLayout());

    // Saved before the overrides below so onOK and onCancel can restore them on the shared panel.
    m_OldDivisor = m_RayTracingPanel.m_Divisor;
    m_OldRendQual = m_RayTracingPanel.m_RendQual;
    m_OldVoxelTraceCount = m_RayTracingPanel.getVoxelTraceCount();
    m_OldParallelProjection = m_RayTracingPanel.m_ParallelProjection;
    m_OldDoPreview = m_RayTracingPanel.m_DoPreview;

    m_RayTracingPanel.m_Divisor = 2;
    m_RayTracingPanel.m_RendQual = 2;
    
    m_RayTracingPanel.m_UseJ3DRendering = true;
      
    m_RayTracingPanel.m_NeedToTrace = true;

    rend.add(m_RayTracingPanel, BorderLayout.CENTER);

    Point2D[] pseudoPoints =
    {
      new Point2D.Double(0.0, 10.0), // interpolation
      new Point2D.Double(0.2, 10.0), // interpolation
      new Point2D.Double(0.5, 10.0), // interpolation
      new Point2D.Double(0.9, 10.0)
    };

    Color[] pseudoColors =
    {
      new Color(255, 255, 255), // interpolation
      new Color(255, 255, 255), // interpolation
      new Color(255, 255, 255), // interpolation
      new Color(180, 180, 255)
    };

    m_RayTracingPanel.setRendMode(5);
    m_RayTracingPanel.setVoxelTraceCount(28);
    m_RayTracingPanel.m_DoPreview = true;
    m_RayTracingPanel.m_Smoothing = 1;
    m_RayTracingPanel.m_BallMode=1;
    m_RayTracingPanel.m_CreateBalls=false;
    
    // Links the panel back to this dialog and clears landmark lists that a previous dialog may
    // have left on the shared panel.
    m_RayTracingPanel.m_STLImportDialog = this;
    m_RayTracingPanel.m_BallBackups = null;
    m_RayTracingPanel.m_BallBackupsCoords = null;
    m_RayTracingPanel.m_IsCephDialog = false;
    m_RayTracingPanel.repaint();
    // lookup tables
    if (m_LookupTable == null)
    {
      m_LookupTable = new short[4096];
    }
    if (m_LogLookupTable == null)
    {
      m_LogLookupTable = new short[4096];
    }

    // get image data for image display panel
    m_CImage.getRawImage().getData16();
    // The volume view shows a 3x3x3 average of the raw data; blurData writes only interior voxels,
    // so the outer rows, columns and first and last slices of aves stay zero.
    int xs = m_CImage.getRawImage().getWidth();
    int ys = m_CImage.getRawImage().getHeight();
    int zs = m_CImage.getRawImage().getNumFrames();

    short[][] aves = new short[zs][xs * ys];
    RxLogWriter.LOG.debug("STLImportDialog:onOK:alloc1 done");
    blurData(aves);

    RxLogWriter.LOG.debug("STLImportDialog:onOK:ave filter done");

    // Initial surface threshold; it equals the threshold slider's start value of 1500.
    int initThreshold = 1500;

    m_RayTracingPanel.init(
      -1,
      aves,
      cimage.getRawImage().getWidth(),
      cimage.getRawImage().getHeight(),
      cimage.getRawImage().getNumFrames(),
      cimage.getRawImage().getWidth() * m_ImageController.getPixelSizeMM(),
      cimage.getRawImage().getHeight() * m_ImageController.getPixelSizeMM(),
      cimage.getRawImage().getNumFrames() * m_ImageController.getPixelSizeMM(),
      pseudoPoints,
      pseudoColors,
      initThreshold,
      false,
      true);

    // Window 418..2322 with gamma 0.5, stretched over the 0..4095 output range.
    m_MinVal = 418;
    m_MaxVal = 2322;
    VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);

    m_RayTracingPanel.m_LUT = m_LookupTable;

    // Index 2 is the 180° pan, matching the right-view button that is selected below.
    changeView(2);

    // Pan angles per button through changeView: front −90°, back 90°, left 0°, right 180°.
    m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_front_32.png"), ResImg3D.loadIcon("i_skull_front_32_s.png"), ResImg3D.loadIcon("i_skull_front_32_h.png"), null, "ResOrtho.TIP_VIEW_FRONT", true);
    m_FrontVListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        changeView(3);
      }
    };
    m_ButtonVFront.addActionListener(m_FrontVListener);
    m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_back_32.png"), ResImg3D.loadIcon("i_skull_back_32_s.png"), ResImg3D.loadIcon("i_skull_back_32_h.png"), null, "ResOrtho.TIP_VIEW_BACK", true);
    m_BackVListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        changeView(1);
      }
    };
    m_ButtonVBack.addActionListener(m_BackVListener);

    m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_left_32.png"), ResImg3D.loadIcon("i_skull_left_32_s.png"), ResImg3D.loadIcon("i_skull_left_32_h.png"), null, "ResOrtho.TIP_VIEW_TOP", true);
    m_ButtonVLeft.setAlignmentY(Component.TOP_ALIGNMENT);
    m_LeftVListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        changeView(0);
      }
    };
    m_ButtonVLeft.addActionListener(m_LeftVListener);

    m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), ResImg3D.loadIcon("i_skull_right_32_h.png"), null, "ResOrtho.TIP_VIEW_RIGHT", true);
    m_ButtonVRight.setAlignmentY(Component.TOP_ALIGNMENT);
    m_RightVListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        changeView(2);
      }
    };
    m_ButtonVRight.addActionListener(m_RightVListener);

    // add buttons

    m_ButtonVFront.setAlignmentX(Component.CENTER_ALIGNMENT);
    m_ButtonVBack.setAlignmentX(Component.CENTER_ALIGNMENT);
    m_ButtonVLeft.setAlignmentX(Component.CENTER_ALIGNMENT);
    m_ButtonVRight.setAlignmentX(Component.CENTER_ALIGNMENT);


    JPanel buttons = new JPanel();
    buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
    buttons.setAlignmentY(Component.TOP_ALIGNMENT);

    JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
    dirlab.setAlignmentX(Component.CENTER_ALIGNMENT);
    buttons.add(dirlab);
    buttons.add(Box.createVerticalStrut(4));
    buttons.add(m_ButtonVFront);
    buttons.add(m_ButtonVBack);
    buttons.add(m_ButtonVLeft);
    buttons.add(m_ButtonVRight);

    ButtonGroup bg = new ButtonGroup();
    bg.add(m_ButtonVFront);
    bg.add(m_ButtonVBack);
    bg.add(m_ButtonVLeft);
    bg.add(m_ButtonVRight);

    m_ButtonVRight.setSelected(true);

    gui.add(Box.createHorizontalStrut(4));
    gui.add(buttons);

    JPanel croppanel = new JPanel();
    croppanel.setLayout(new BoxLayout(croppanel, BoxLayout.Y_AXIS));
    JPanel croppanel1 = new JPanel();
    croppanel1.setLayout(new BoxLayout(croppanel1, BoxLayout.X_AXIS));
    JLabel croplabel = new JLabel(" " + ResImg3D.L_CEPH_SET_CROP);
    croplabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    croppanel.add(croplabel);
    croppanel1.setAlignmentX(Component.CENTER_ALIGNMENT);

    // Both crop sliders run from 0 to the slice count and start at 0, so initially no slices are
    // cut.
    final JSlider m_Crop1Slider = new JSlider(SwingConstants.VERTICAL, 0, m_ImageController.getSizeZ(), 0);
    final JSlider m_Crop2Slider = new JSlider(SwingConstants.VERTICAL, 0, m_ImageController.getSizeZ(), 0);

    final JLabel m_Crop1Label = new JLabel("9999");
    m_Crop1Label.setFont(PanelFactory.m_SmallFont);

    ChangeListener m_Crop1SliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int cropd1 = m_Crop1Slider.getValue();
        int cropd2 = m_Crop2Slider.getValue();

        m_Crop1Label.setText(Integer.toString(cropd1));
        // Slider 1 trims the upper end of the z range and slider 2 the lower end: with 400 slices,
        // values 50 and 30 keep slices 30 to 350.
        m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 0, m_ImageController.getSizeY(), cropd2, m_ImageController.getSizeZ() - cropd1);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
      }
    };
    m_Crop1Slider.addChangeListener(m_Crop1SliderChangeListener);
    ImageIcon icon = ResImg.loadIcon("d_threshold_up.png");
    JPanel wpanel1 = PanelFactory.createSliderPanel(icon, m_Crop1Slider, m_Crop1Label, false, 130, 130, true);
    wpanel1.setOpaque(false);

    // The label was created with the text 9999, so fixing its size to that minimum keeps room for
    // four digits.
    m_Crop1Label.setPreferredSize(new Dimension(m_Crop1Label.getMinimumSize()));
    m_Crop1Label.setMaximumSize(new Dimension(m_Crop1Label.getMinimumSize()));

    croppanel1.add(wpanel1);

    final JLabel m_Crop2Label = new JLabel("9999");
    m_Crop2Label.setFont(PanelFactory.m_SmallFont);
    ChangeListener m_Crop2SliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int cropd1 = m_Crop1Slider.getValue();
        int cropd2 = m_Crop2Slider.getValue();
        m_Crop2Label.setText(Integer.toString(cropd2));
        m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 0, m_ImageController.getSizeY(), cropd2, m_ImageController.getSizeZ() - cropd1);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
      }
    };
    m_Crop2Slider.addChangeListener(m_Crop2SliderChangeListener);
    ImageIcon icon2 = ResImg.loadIcon("d_threshold_down.png");
    JPanel wpanel2 = PanelFactory.createSliderPanel(icon2, m_Crop2Slider, m_Crop2Label, false, 130, 130, true);
    wpanel2.setOpaque(false);

    m_Crop2Label.setPreferredSize(new Dimension(m_Crop2Label.getMinimumSize()));
    m_Crop2Label.setMaximumSize(new Dimension(m_Crop2Label.getMinimumSize()));

    m_Crop1Label.setText("0");
    m_Crop2Label.setText("0");

    croppanel1.add(wpanel2);

    croppanel.add(croppanel1);
    croppanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    buttons.add(Box.createVerticalStrut(16));
    buttons.add(croppanel);

    JPanel threspanel = new JPanel();
    threspanel.setLayout(new BoxLayout(threspanel, BoxLayout.Y_AXIS));

    threspanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Thresholds span 1..4095, the 12-bit range, starting at the initThreshold passed to init.
    final JSlider m_Threshold1Slider = new JSlider(SwingConstants.VERTICAL, 1, 4095, 1500);
    final JLabel m_Threshold1Label = new JLabel("1500");
    ChangeListener m_Threshold1SliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        int thress = m_Threshold1Slider.getValue();
        m_Threshold1Label.setText(Integer.toString(thress));

        m_RayTracingPanel.setThreshold(thress);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
      }
    };
    m_Threshold1Slider.addChangeListener(m_Threshold1SliderChangeListener);
    JPanel wpanel = PanelFactory.createSliderPanel(icon, m_Threshold1Slider, m_Threshold1Label, false, 130, 130, true);
    wpanel.setOpaque(false);

    m_Threshold1Label.setPreferredSize(new Dimension(m_Threshold1Label.getMinimumSize()));
    m_Threshold1Label.setMaximumSize(new Dimension(m_Threshold1Label.getMinimumSize()));
    m_Threshold1Label.setFont(PanelFactory.m_SmallFont);

    JLabel th2 = new JLabel(" " + ResImg3D.L_THRESHOLD);
    th2.setAlignmentX(Component.CENTER_ALIGNMENT);
    wpanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    threspanel.add(th2);
    threspanel.add(wpanel);
    buttons.add(Box.createVerticalStrut(16));
    buttons.add(threspanel);

    // Shows complete landmark pairs; calcTransform later sets its background to reflect the
    // landmark residual.
    m_PointQuality = new JLabel("Points:0");

    m_PointQuality.setBackground(Color.LIGHT_GRAY);
    m_PointQuality.setForeground(Color.DARK_GRAY);
    m_PointQuality.setAlignmentX(Component.CENTER_ALIGNMENT);
    m_PointQuality.setOpaque(true);

    buttons.add(Box.createVerticalStrut(6));
    
    buttons.add(m_PointQuality);
    
    buttons.add(Box.createVerticalGlue());

    Dimension d = new Dimension(550, 550);
    rend.setPreferredSize(d);
    // Both views get the same 550 x 550 size so the landmark views match.
    LayoutTools.makeSameSize(new JComponent[]
    {
      rend, model
    }, (short) 4, 550, 550);

    JPanel ogui = PanelFactory.createEmptyPanel(1);

    ogui.add(Box.createVerticalStrut(8));

    JPanel browse = PanelFactory.createEmptyPanel(0);
    browse.setPreferredSize(new Dimension(550, 32));

    final JTextField name = new JTextField(ResImg3D.MSG_STLIMPORT_FILENAME);

    // Enter in the name field, or the browse handler simulating it, loads the file on a background
    // thread with a progress monitor, and the field is shortened to the file name.
    name.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        // progress bar
        final ProgressMonitor m_ProgressMonitor = new ProgressMonitor(STLImportDialog.this, ResImg3D.MSG_STLIMPORT_LOADING, ResImg.L_PLEASE_WAIT + "...", 0, 100);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setProgress(1);

        m_STLImportName = new String(name.getText());

        int pos = 0;
        // Searches backwards for the last '/' or '\' down to index 2; e.g. "C:\scans\jaw.stl"
        // gives pos 8 and displays "jaw.stl".
        for (int i = m_STLImportName.length() - 1; i > 1; i--)
        {
          if (m_STLImportName.charAt(i) == '\\' || m_STLImportName.charAt(i) == '/')
          {
            pos = i;
            break;
          }

        }
        name.setText(m_STLImportName.substring(pos + 1, m_STLImportName.length()));
        // Loading runs off the event thread; loadSTL shows its own messages and starts rendering
        // when done.
        Thread loader = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            loadSTL(m_ProgressMonitor);
          }
        });
        loader.start();
      }
    });

    JButton bro = new JButton(RxText.L_BROWSE + "...");
    // Browse: lets the user pick one file; .3oxz packages are opened as zip archives and one model
    // entry is extracted to a fresh temp folder before the path is loaded like a plain file.
    bro.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        UsageTrackingTools.register("Fit model browse");
        RxFileFilter ff = new RxFileFilter(new String[]
        {
          "stl","ply","obj", "3oxz"
        });
        
        File importDir = null;
        if (m_ImportDir != null)
        {
          importDir = new File(m_ImportDir);
        }
      
        File[] files = UITools.openFileChooser(STLImportDialog.this, ff, importDir, ResImg3D.L_STLIMPORT, RxText.L_OPEN, false, true, false, false, true);

        if (files != null && files.length > 0)
        {
          UsageTrackingTools.registerEventWithDetails("Fit model browse result", "OK");
          m_ImportDir = files[0].getParent();

          // we don't expect to have more than one importable file
          String names = files[0].getAbsolutePath();

          LinkedList<String> stl_fnames = new LinkedList<>();
          LinkedList<String> stl_names = new LinkedList<>();
          ZipFile zipFile = null;
          List fileHeaderList = null;
          int list_sel = 0;

          // Removes the previous extraction synchronously, so the earlier extracted file is
          // deleted before a new folder name is created.
          if (m_TempZipDir != null)
          {
            // maybe the old one is not deleted
            deleteTempFiles(true);
          }

          // create new temp zip dir for each browse
          m_TempZipDir = null; 

          if (names.toLowerCase().endsWith("3oxz"))
          {
            // A nanoTime-based folder name gives each package browse its own extraction folder.
            m_TempZipDir = Long.toString(System.nanoTime());

            try
            {
              // initialize
              zipFile = new ZipFile(names);
              names = null;

              // configure the password
              if (zipFile.isEncrypted())
              {
                zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
              }

              // get the list of files in the zip file
              fileHeaderList = zipFile.getFileHeaders();

              for (int i = 0; i < fileHeaderList.size(); i++)
              {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                // Only .stl, .ply and .obj entries are offered, compared case-insensitively.
                if (fileHeader.getFileName().toLowerCase().endsWith(".stl")
                  || fileHeader.getFileName().toLowerCase().endsWith(".ply")
                   || fileHeader.getFileName().toLowerCase().endsWith(".obj"))
                {
                  // store the temp dir name to delete later
                  String temp_name = System.getProperty("java.io.tmpdir")
                      + m_TempZipDir + FileTools.getFileSeparator() + fileHeader.getFileName();
                  // Entries whose canonical target would resolve outside the extraction folder,
                  // such as names containing "../", are skipped and logged.
                  if (!isInsideFolder(System.getProperty("java.io.tmpdir") + m_TempZipDir, temp_name))
                  {
                    RxLogWriter.LOG.error("STLImportDialog:skipping package entry outside extraction folder:" + fileHeader.getFileName());
                    continue;
                  }
                  // stl_fnames and stl_names stay index-aligned: the temp path and entry name of
                  // the same entry share one index.
                  stl_fnames.add(temp_name); 
                  // but the choice list stores only the name of the file in zip as the
                  // user don't have the TEMP directory path in front of each file
                  stl_names.add(fileHeader.getFileName());
                }
              }
            }
            catch (ZipException e)
            {
              RxLogWriter.LOG.catching(e);
              JOptionPane.showMessageDialog(STLImportDialog.this, e.getMessage(),
                  ResImg3D.MSG_STLIMPORT_ERROR_READING_PACKAGE, JOptionPane.ERROR_MESSAGE);
              
              return;
            }

            // check if we have a list to choose from
            if (stl_names.size() > 1)
            {
              // more than one importable file in the package, ask to select one
              Object[] name_array = stl_names.toArray();
              // With more than one model entry the user picks by entry name; cancelling aborts the
              // browse, otherwise the chosen index selects the matching temp path.
              Object sel = JOptionPane.showInputDialog(STLImportDialog.this,
                ResImg3D.MSG_STLIMPORT_FROM_PACKAGE, ResImg3D.L_STLIMPORT_FROM_PACKAGE,
                JOptionPane.QUESTION_MESSAGE, null, name_array, name_array[0]); 

              if (sel == null)
              {
                // cancel
                return;
              }
              else
              {
                // check which index
                int c = 0;
                for (Object name1 : name_array)
                {
                  if (name1.equals(sel))
                  {
                    break;
                  }
                  c++;
                }

                list_sel = c;
                names = stl_fnames.get(c);
              }
            }
            // first and only file, set it
            else if (stl_names.size() > 0)
            {
              names = stl_fnames.getFirst();
            }
            else
            {
              // no files in package, display a message
              JOptionPane.showMessageDialog(STLImportDialog.this, null,
                  ResImg3D.MSG_STLIMPORT_NO_FILES_IN_PACKAGE, JOptionPane.ERROR_MESSAGE);

              return;
            }
   
            // The header whose name equals the chosen entry is extracted into the temp folder,
            // producing the file at the path held in names.
            if (zipFile != null && names != null)
            {
              FileHeader fileHeader = null;

              for (int i = 0; i < fileHeaderList.size(); i++)
              {
                fileHeader = (FileHeader) fileHeaderList.get(i);

                // check if we have the same file with the choice list
                if (fileHeader.getFileName().equals(stl_names.get(list_sel)))
                {
                  break;
                }
              }

              try
              {
                // extract the file
                zipFile.extractFile(fileHeader, System.getProperty("java.io.tmpdir") + m_TempZipDir);
              }
              catch (ZipException ex)
              {
                RxLogWriter.LOG.error(ex);
                JOptionPane.showMessageDialog(STLImportDialog.this, ex.getMessage(),
                  ResImg3D.MSG_STLIMPORT_ERROR_EXTRACTING_PACKAGE, JOptionPane.ERROR_MESSAGE);

                return;
              }
            }
          }

          // extracted file or just a browsed geometry has the path in names variable
          File file = new File(names);
          // save this name to add as comment to the imported model
          m_ImplantComment = file.getName();

          // Putting the path in the field and calling its first listener runs the same load as
          // pressing Enter; the three import options are enabled only after a file was chosen.
          name.setText(names);
          // simulate the enter press
          name.getActionListeners()[0].actionPerformed(ae);
          m_ImportAsIs.setEnabled(true);
          m_ImportType.setEnabled(true);
          m_ImportPos.setEnabled(true);
        }
        else
        {
          UsageTrackingTools.registerEventWithDetails("Fit model browse result", "Cancel");
        }
      }
    });

    JButton sel = new JButton(RxText.L_SELECT + "...");
    // Select: imports a surface scan already stored for the patient instead of a file. The image
    // is fetched again with pixels when it came without vertices, and the new empty overlay takes
    // its mesh from the active overlay's data holder.
    sel.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        UsageTrackingTools.register("Fit model select");
        SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(STLImportDialog.this, m_Module.m_ImagingProxy, m_Module.m_CPatient, true, false, true);
        sssd.setPreferredSize(new Dimension(400, 400));
        sssd.setMinimumSize(new Dimension(400, 400));
        sssd.setLocationRelativeTo(STLImportDialog.this);

        sssd.setVisible(true);

        if (sssd.getReturnValue() == JOptionPane.OK_OPTION)
        {
          // if the user clicks ok we may have cropped or edited the surface
          CImage cimage = sssd.getSelectedImage();
          if (cimage != null)
          {
            try
            {
              // get first surface
              CSurfaceOverlay dataSource = cimage.getCSurfaceOverlays().getFirst();
              if(dataSource.getVerticesF() == null || dataSource.getVerticesF().length <= 0)
              {
                // Get the image from server
                boolean getPixels = true;
                boolean getThumbnail = false;
                cimage = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
              }
       
              // get the active CSurfaceOverlays
              dataSource = cimage.getActiveCSurfaceOverlays().getFirst();

              // create our data to import
              m_overlayToImport = new CSurfaceOverlay(new SurfaceOverlay());
              CSurfaceOverlay.SurfaceOverlayDataHolder sodh = dataSource.detachBinaryData();
              m_overlayToImport.attachBinaryData(sodh);

              // check if surface cropped or edited
              LinkedList<CAnnotation> annos = cimage.getCAnnotations();
              if (annos != null)
              {
                SurfaceModel surfaceModel = new SurfaceModel(m_overlayToImport);

                // Annotations of type 81 are read as cuts; when any exist they are applied to the
                // model, and vertices, normals, colours and texture coordinates are rebuilt from
                // the remaining indices, so the excluded-triangle list is cleared.
                boolean hadCuts = false;
                LinkedList<SurfaceModification3d> mods = new LinkedList<>();
                for (CAnnotation anno : annos)
                {
                  if (anno.getType() == 81)
                  {
                    SurfaceCut3d mod = new SurfaceCut3d(anno);
                    mods.add(mod);
                    hadCuts = true;
                  }
                }

                if (hadCuts)
                {
                  surfaceModel.applyPrecisionCutOperations(mods);

                  // update indices, vertices, normals ...
                  RxModelData data = new RxModelData(m_overlayToImport.getVerticesF(), m_overlayToImport.getAllIndices(), 3);
                  data.setNormals(m_overlayToImport.getNormalsF());
                  data.setColors(m_overlayToImport.getSurfaceColorsF());
                  data.setTextureCoordinates(m_overlayToImport.getTexCoordsF());
                  MeshTool.reconstructVertices(surfaceModel.getIndices(), data, true);

                  m_overlayToImport.setAllIndices(data.getIndices());
                  m_overlayToImport.setVerticesF(data.getVertices());
                  m_overlayToImport.setNormalsF(data.getNormals());
                  m_overlayToImport.setSurfaceColorsF(data.getColors());
                  m_overlayToImport.setTexCoordsF(data.getTextureCoordinates());
                  m_overlayToImport.setExcludedTriangles(null);
                }
              }

              // update the attribute id
              SurfOverlayAttr idattr = new SurfOverlayAttr();
              // Attribute type 10 records the source image ID on the overlay, as loadSTL does for
              // file imports.
              idattr.setAttribType(10);
              idattr.setIntValue(cimage.getImageID());
              m_overlayToImport.setSurfaceOverlayAttrib(idattr);

              // reset the stl part to show the surface available
              resetData();
  
              // The previous model, preview and vertex arrays are dropped before the new
              // SurfaceModel and vertex buffers are built and rendered in the mesh view.
              m_SurfaceModel = new SurfaceModel(m_overlayToImport);
              createVertexBuffers();
              m_ModelRenderer.startRendering(m_SurfaceModel, new Color(DEFAULT_COLOR));
              
              // check if a fitted model already exists and ask
              SurfaceOverlayModel lastSurfaceOverlayModel = m_ActionController.getLastSurfaceOverlayModel();
              // If the last overlay model was already fitted, option 0 reuses its fitting matrix
              // for this overlay and closes the dialog; any other answer continues with the
              // landmark workflow.
              if (lastSurfaceOverlayModel != null && lastSurfaceOverlayModel.isFitted())
              {
                // found fitted one ask what to do
                String[] ops =
                {
                  ResImg3D.L_STLIMPORT_USE_EXISTING,
                  ResImg3D.L_STLIMPORT_DO_NEW
                };

                int i = JOptionPane.showOptionDialog(
                  STLImportDialog.this, ResImg3D.MSG_STLIMPORT_EXISTING_FOUND,
                  ResImg3D.L_STLIMPORT_EXISTING_FOUND,
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, ops, ops[0]);

                RxLogWriter.LOG.debug("SELECTION:" + i);

                if (i == 0)
                {
                  onUseExisting(lastSurfaceOverlayModel);
                  onCancel();
                }
              }
            }
            catch (Exception ex)
            {
              // Any failure, such as a selected image without surface overlays, shows an error and
              // returns before the import options are enabled.
              RxLogWriter.LOG.error(ex);
              JOptionPane.showMessageDialog(STLImportDialog.this, ex.getMessage(),
                ResImg3D.MSG_STLIMPORT_ERROR_EXTRACTING_PACKAGE, JOptionPane.ERROR_MESSAGE);

              return;
            }
            
            // enable options for matching
            m_ImportAsIs.setEnabled(true);
            m_ImportType.setEnabled(true);
            m_ImportPos.setEnabled(true);
          }
        }
      }
    });

    browse.add(name);
    browse.add(Box.createHorizontalStrut(8));
    browse.add(bro);
    browse.add(Box.createHorizontalStrut(8));
    browse.add(sel);
    
    m_STLNameTF = name;

    JPanel hintPanel = PanelFactory.createEmptyPanel(0);

    // Read-only hint starting at m_StepHints[0]; setStep and nextStep replace its text.
    final JTextField hint = new JTextField(m_StepHints[0]);
    m_HintField = hint;
    hint.setEditable(false);
    hintPanel.add(hint);

    hintPanel.add(Box.createHorizontalStrut(8));

    JButton backarrow = new JButton("\u2190");
    Font font = new Font("SansSerif", Font.BOLD, 18);

    backarrow.setFont(font);
    backarrow.setToolTipText(ResImg3D.TIP_STLIMPORT_GO_BACK);
    // Undoes the last landmark: odd steps remove the newest mesh landmark, even steps the newest
    // volume landmark, which also needs a Java3D update and retrace. The preview stays hidden
    // until a later step recomputes it.
    backarrow.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        if (m_HintStep > 0)
        {
          if (m_HintStep % 2 == 1)
          {
            m_ModelRenderer.revertBall();
          }
          else
          {
            m_RayTracingPanel.revertBall();
            m_RayTracingPanel.m_NeedToUpdateJava3D = true;
            m_RayTracingPanel.m_NeedToTrace = true;
            m_RayTracingPanel.repaint();
          }

          m_HintStep--;
          setStep(m_HintStep);
          int points = m_HintStep / 2;
          m_PointQuality.setText("Points:" + points);
          hidePreviewShape();

        }
      }
    });
    m_ButtonStepBack = backarrow;
    hintPanel.add(backarrow);

    LayoutTools.makeSameSize(new JComponent[]
    {
      browse, hintPanel
    }, (short) 4, 550, 32);

    JPanel browseAndHintPanel = PanelFactory.createEmptyPanel(0);
    browseAndHintPanel.add(browse);
    browseAndHintPanel.add(Box.createHorizontalStrut(16));
    browseAndHintPanel.add(hintPanel);

    ogui.add(browseAndHintPanel);
    ogui.add(Box.createVerticalStrut(8));
    ogui.add(gui);

    add(ogui);

    setHelpText(ResImg3D.TIP_STLIMPORT);

    // addOkCancelPanel returns the button row; the options are inserted at indices 0..11, placing
    // them before the existing buttons.
    JPanel p = addOkCancelPanel();
    m_ButtonOK.setText(RxText.L_DONE);
    m_ButtonOK.setEnabled(false);

    m_AllowScaling = new JCheckBox(ResImg3D.L_STLIMPORT_ALLOW_SCALING);
    m_AllowScaling.setOpaque(false);
    p.add(m_AllowScaling, 0);
    p.add(Box.createHorizontalStrut(8), 1);

    m_FineTune = new JCheckBox(ResImg3D.L_STLIMPORT_FINE_TUNE);
    m_FineTune.setOpaque(false);
    m_FineTune.setSelected(true);
    p.add(m_FineTune, 2);
    p.add(Box.createHorizontalStrut(16), 3);

    // Disabled until a model is loaded; selecting it allows OK without any landmarks.
    m_ImportAsIs = new JCheckBox("Import Without Matching");
    m_ImportAsIs.setOpaque(false);
    m_ImportAsIs.setSelected(false);
    m_ImportAsIs.setEnabled(false);
    p.add(m_ImportAsIs, 4);
    p.add(Box.createHorizontalStrut(16), 5);
    
    JLabel tl = new JLabel(ResImg3D.L_TYPE);
    tl.setOpaque(false);
    p.add(tl, 6);
    p.add(Box.createHorizontalStrut(4), 7);
    
    String[] import_types =
    {
      ResImg.L_DENTAL_MODEL,
      ResImg.L_CROWN
    };
    m_ImportType = new JComboBox(import_types);
    m_ImportType.setOpaque(false);
    m_ImportType.setSelectedIndex(0);
    m_ImportType.setEnabled(false);
    p.add(m_ImportType, 8);
    p.add(Box.createHorizontalStrut(16), 9);
    
    // Index 0 (blank) leaves the data position unset; indices 1 and 2 become positions 1 and 2 in
    // addImportedModelToImage.
    String[] import_pos =
    {
      "",
      ResImg3D.L_UPPER,
      ResImg3D.L_LOWER
    };
    m_ImportPos = new JComboBox(import_pos);
    m_ImportPos.setOpaque(false);
    m_ImportPos.setEnabled(false);
    m_ImportPos.setToolTipText(ResImg3D.L_ATTACHED_TO_UPPER_LOWER_JAW);
    p.add(m_ImportPos, 10);
    p.add(Box.createHorizontalStrut(16), 11);

    PanelFactory.setDockedLookAndFeel(p);

    m_PointQuality.setOpaque(true);
    // Import-as-is clears and disables the matching options; unchecking re-enables them, and OK
    // again requires three landmark pairs.
    m_ImportAsIs.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        if (m_ImportAsIs.isSelected())
        {
          m_FineTune.setSelected(false);
          m_AllowScaling.setSelected(false);
          
          // can import
          m_ButtonOK.setEnabled(true);
          // no longer usable as we don't want to allow the match
          m_FineTune.setEnabled(false);
          m_AllowScaling.setEnabled(false);
        }
        else
        {
          m_FineTune.setEnabled(true);
          m_AllowScaling.setEnabled(true);
        
          if (m_HintStep >= 6)
          {
            m_ButtonOK.setEnabled(true);
          }
          else
          {
            m_ButtonOK.setEnabled(false);
          }
        }
      }
    });

    // Perspective and the first trace are queued on the event thread instead of running inside the
    // constructor.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        m_RayTracingPanel.showPerspective(true);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
      }
    });

    pack();
  }

  /**
   * True when path resolves, after canonicalisation, to a location under baseDir. The appended
   * separator blocks prefix matches on sibling folders: base /tmp/123 accepts /tmp/123/a.stl but
   * not /tmp/1234/a.stl or /tmp/123/../a.stl. An IOException counts as outside.
   */
  private static boolean isInsideFolder(String baseDir, String path)
  {
    try
    {
      String base = new File(baseDir).getCanonicalPath() + File.separator;
      return new File(path).getCanonicalPath().startsWith(base);
    }
    catch (IOException ex)
    {
      RxLogWriter.LOG.error(ex);
      return false;
    }
  }

  /**
   * Fills aves with a 3x3x3 box average of the raw 16-bit volume, split by slices across up to one
   * thread per CPU, and returns after all threads finish. Only interior voxels are written; the
   * outer rows, columns and the first and last slices keep whatever aves held.
   */
  private void blurData(short[][] aves)
  {
    short[][] data = m_CImage.getRawImage().getData16();
    int xs = m_CImage.getRawImage().getWidth();
    int ys = m_CImage.getRawImage().getHeight();
    int zs = m_CImage.getRawImage().getNumFrames();
    int CPUcount = Math.min(zs, Runtime.getRuntime().availableProcessors());
    Thread threads[] = new Thread[CPUcount];

    for (int t = 0; t < CPUcount; t++)
    {
      final int divstart, divstop;
      // Slice ranges are contiguous and half-open; the first starts at 1 and the last stops at
      // zs−1 so z±1 stays in range. With 400 slices and 8 CPUs: 1–50, 50–100, …, 350–399.
      divstart = (t == 0) ? 1 : (zs / CPUcount) * (t);
      divstop = (t == CPUcount - 1) ? zs - 1 : (zs / CPUcount) * (t + 1);

      threads[t] = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // 3x3x3 box filter
          int yxs, yxspx, yxsx, yxsmx;
          for (int z = divstart; z < divstop; z++)
          {
            for (int y = 1; y < ys - 1; y++)
            {
              yxs = y * xs;
              yxspx = yxs + xs;
              yxsmx = yxs - xs;
              for (int x = 1; x < xs - 1; x++)
              {
                yxsx = yxs + x;
                // The 27 values are summed as int before dividing, so the sum does not wrap as a
                // short; the result is truncated, e.g. a sum of 40500 gives 1500.
                aves[z][yxsx] = (short) ((data[z][yxsx] + data[z][yxsx + 1] + data[z][yxspx + x] + data[z][yxsx - 1] + data[z][yxsmx + x] + data[z][yxsmx + x + 1] + data[z][yxspx + x - 1] + data[z][yxspx + x + 1] + data[z][yxsmx + x - 1]
                  + data[z - 1][yxsx] + data[z - 1][yxsx + 1] + data[z - 1][yxspx + x] + data[z - 1][yxsx - 1] + data[z - 1][yxsmx + x] + data[z - 1][yxsmx + x + 1] + data[z - 1][yxspx + x - 1] + data[z - 1][yxspx + x + 1]
                  + data[z - 1][yxsmx + x - 1] + data[z + 1][yxsx] + data[z + 1][yxsx + 1] + data[z + 1][yxspx + x] + data[z + 1][yxsx - 1] + data[z + 1][yxsmx + x] + data[z + 1][yxsmx + x + 1] + data[z + 1][yxspx + x - 1]
                  + data[z + 1][yxspx + x + 1] + data[z + 1][yxsmx + x - 1]) / 27);
              }
            }
          }
        }
      });
      threads[t].start();
    }

    // Joining makes aves complete before return unless a join is interrupted, which is ignored.
    for (int t = 0; t < CPUcount; t++)
    {
      try
      {
        threads[t].join();
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  /**
   * Runs on the loader thread: reads the file bytes, parses them into m_overlayToImport with
   * RxVersionConverter, stores the model as a new surface-scan image via ImportTools, then builds
   * vertex buffers and starts the mesh view. A read or parse failure nulls the overlay and shows
   * one error message.
   */
  private void loadSTL(ProgressMonitor m_ProgressMonitor)
  {
    // reset backup vertices
    m_BackupVertices = null;
    
    if(m_ProgressMonitor != null)
    {
      m_ProgressMonitor.setProgress(30);
    }

    SurfaceOverlay overlay = new SurfaceOverlay();
    m_overlayToImport = new CSurfaceOverlay(overlay);
    // .STLO files are read through a separate helper; other extensions are read as plain bytes,
    // and any exception leaves m_fileBytes null.
    if (m_STLImportName.trim().toUpperCase().endsWith(".STLO"))
    {
      m_fileBytes = Obfuscator.getCryptedFileAsByteArray(m_STLImportName);
    }
    else
    {
      try
      {
        m_fileBytes = FileTools.readAsBytes(m_STLImportName);
      }
      catch (Exception ex)
      {
        m_fileBytes = null;
        RxLogWriter.LOG.error(ex);
      }
    }

    if(m_ProgressMonitor != null)
    {
      m_ProgressMonitor.setProgress(75);
    }
    
    if (m_fileBytes != null)
    {
      boolean loadedSuccessfully = false;
      loadedSuccessfully = RxVersionConverter.loadCSurfaceOverlayFromOrigFile(m_overlayToImport, m_STLImportName, m_fileBytes);
      if(!loadedSuccessfully)
      {
        m_overlayToImport = null;
      }
      else
      {
        // load the model attaching it to an image 
        ImageInfo info = new ImageInfo();
        // The overlay is wrapped in a generic surface-scan CImage so it can be stored; if that
        // store throws, the exception is logged and the local image supplies the ID below.
        info.setImageType(CImage.TYPE_SURFACE_SCAN);
        info.setImageSubType(CImage.IST_SURFACE_SCAN_GENERIC);
        CImage cimage = new CImage(info, null, null);
        cimage.addSurfaceOverlay(m_overlayToImport);
        
        try
        {
          cimage = ImportTools.import3dModel(m_Module.m_App, m_Module.getPatient(), cimage, 8, null, null);
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.catching(e);
        }
 
        // update the attribute id
        SurfOverlayAttr idattr = new SurfOverlayAttr();
        idattr.setAttribType(10);
        idattr.setIntValue(cimage.getImageID());
        m_overlayToImport.setSurfaceOverlayAttrib(idattr);

        m_overlayToImport.setSurfaceOverlayAttrib(idattr);
      }
    }
    else
    {
      String errMsg = "STLImportDialog.loadSTL() - Failed to load geometry " + m_STLImportName;
      RxLogWriter.LOG.error(errMsg);
      m_overlayToImport = null;
    }
    
    if (m_overlayToImport == null)
    {
      JOptionPane.showMessageDialog(this, "Failed loading model data", ResImg3D.L_FIT_MODEL, JOptionPane.ERROR_MESSAGE);

      return;
    }
    
    // The previous model, preview and vertex arrays are dropped so the preview shape is
    // regenerated for the new geometry.
    resetData();
    
    m_SurfaceModel = new SurfaceModel(m_overlayToImport);
    createVertexBuffers();
    m_ModelRenderer.startRendering(m_SurfaceModel, new Color(DEFAULT_COLOR));
    if (m_ProgressMonitor != null)
    {
      m_ProgressMonitor.setProgress(100);
    }

    // check if a fitted model already exists and ask
    SurfaceOverlayModel lastSurfaceOverlayModel = m_ActionController.getLastSurfaceOverlayModel();
    // Same reuse prompt as the Select path: option 0 copies the last fitted model's matrix and
    // closes via onCancel.
    if (lastSurfaceOverlayModel != null && lastSurfaceOverlayModel.isFitted())
    {
      // found fitted one ask what to do
      String[] ops =
      {
        ResImg3D.L_STLIMPORT_USE_EXISTING,
        ResImg3D.L_STLIMPORT_DO_NEW
      };

      int i = JOptionPane.showOptionDialog(
        this,
        ResImg3D.MSG_STLIMPORT_EXISTING_FOUND,
        ResImg3D.L_STLIMPORT_EXISTING_FOUND,
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        ops,
        ops[0]);

      RxLogWriter.LOG.debug("SELECTION:" + i);

      if (i == 0)
      {
        onUseExisting(lastSurfaceOverlayModel);
        onCancel();
      }
    }
  }

  /**
   * Splits the flat x, y, z float array from getMeshF into two separate Point3d arrays: m_vertices
   * for in-place transforms and m_BackupVertices as the untouched copy. Triple i/3 of the array
   * becomes point i/3 in both.
   */
  private void createVertexBuffers()
  {
    float originalVertices[] = m_SurfaceModel.getMeshF();

    m_vertices = new Point3d[originalVertices.length / 3];
    m_BackupVertices = new Point3d[originalVertices.length / 3];

    int i = 0, j = 0;
    while (i < originalVertices.length)
    {
      double x = (originalVertices[i + 0]);
      double y = (originalVertices[i + 1]);
      double z = (originalVertices[i + 2]);
      m_vertices[j] = new Point3d(x, y, z);
      m_BackupVertices[j] = new Point3d(x, y, z);

      i += 3;
      j++;
    }
  }


  /**
   * Shows the STL import markers selected by children and moves marker group marker to tf; the
   * sphere, cylinder and box variants below do the same for groups 0, 1 and 2.
   */
  public void setMarkerTransform(int marker, Transform3D tf, BitSet children)
  {
    m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
    m_RendPanel.getCubeRenderer().m_MarkerGroups[marker].setTransform(tf);
  }

  public void setSphereTransform(Transform3D tf, BitSet children)
  {
    m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
    m_RendPanel.getCubeRenderer().m_MarkerGroups[0].setTransform(tf);
  }

  public void setCylinderTransform(Transform3D tf, BitSet children)
  {
    m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
    m_RendPanel.getCubeRenderer().m_MarkerGroups[1].setTransform(tf);
  }

  public void setBoxTransform(Transform3D tf, BitSet children)
  {
    m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
    m_RendPanel.getCubeRenderer().m_MarkerGroups[2].setTransform(tf);
  }

  /**
   * Shows one marker per completed pair after the first: bits 0..(step/2 − 2) are set, so step 6
   * shows markers 0 and 1 and steps below 4 show none.
   */
  public void setChildMask()
  {
    int step = getStep();
    BitSet children = new BitSet(10);
    int bits_to_set = (step / 2) - 1;

    for (int i = 0; i < bits_to_set; i++)
    {
      children.set(i, true);
    }

    m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(children);
  }

  /**
   * Deletes the extracted model file and its temp folder on a separate thread that first waits for
   * a running match thread, so the file is not removed while onOK still works on it. wait=true
   * blocks the caller until cleanup ends; File.delete removes a folder only when it is empty.
   */
  private void deleteTempFiles(final boolean wait)
  {
    if (m_TempZipDir == null)
    {
      RxLogWriter.LOG.debug("STLImportDialog:clear:no temp zip to delete");
      
      return;
    }
    
    Thread cleanup = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        if (m_STLMatch != null)
        {
          try
          {
            m_STLMatch.join();
          }
          catch (InterruptedException e)
          {
          }
        }

        try
        {
          File f = new File(m_STLImportName);
          f.delete();
          
          f = new File(System.getProperty("java.io.tmpdir") + m_TempZipDir);
          if (f.exists())
          {
            RxLogWriter.LOG.debug("STLImportDialog:clear:deleting temp zip:" + f.getAbsolutePath());
          }

          f.delete();
        }
        catch (Exception ex)
        {
          RxLogWriter.LOG.error(ex);
        }
      }
    });
    cleanup.start();

    if (wait)
    {
      try
      {
        cleanup.join();
      }
      catch (InterruptedException ex)
      {
      }
    }
  }
  
  /**
   * Clears model references so createOrUpdatePreviewShape builds fresh geometry and no transform
   * works on vertices of a previous model.
   */
  private void resetData()
  {
    // unlink references
    m_SurfaceModel = null;
    m_PreviewShape = null;
    m_vertices = null;
    m_BackupVertices = null;
  }
    
  /**
   * Releases this dialog's hold on the shared renderer: starts temp-file cleanup, stops
   * still-running ray-tracing workers, empties the IO-scan group, clears the panel's buffers and
   * its link to this dialog, and destroys the mesh view. Afterwards m_RayTracingPanel,
   * m_ModelRenderer, m_Module and m_CImage are null, so render settings must be restored before
   * the call, as onOK and onCancel do.
   */
  public void clear()
  {
    resetData();
    
    deleteTempFiles(false);
    
    //clear other references
    try
    {
      // Exceptions while reading or stopping the worker threads are ignored.
      Thread[] workerThreads = m_RayTracingPanel.getWorkerThreads();
      int ts = workerThreads.length;
      for (int i = 0; i < ts; i++)
      {
        Thread t = workerThreads[i];
        if (t.isAlive())
        {
          RxLogWriter.LOG.debug("STLImportDialog:clear:stopping worker threads");

          if (t != null)
          {
            t.stop();
          }
        }
      }
    }
    catch (Exception x)
    {
    }

    {
      RxBranchGroup rbg = null;
      try
      {
        Node n = m_RendPanel.getCubeRenderer().getIOScanSwitch().getChild(0);
        // check if the node is an RxBranchGroup
        if (n != null && (n instanceof RxBranchGroup))
        {

          rbg = (RxBranchGroup) n;
          rbg.removeAllChildren();
        }
      }
      catch (Exception e)
      {
      }
    }

    m_RayTracingPanel.clearBuffers();
    m_RayTracingPanel.m_STLImportDialog = null;
    m_RayTracingPanel = null;
    m_LookupTable = null;
    m_LogLookupTable = null;
    m_CImage = null;
    m_Module = null;

    m_ModelRenderer.destroy();
    m_ModelRenderer = null;
  }

  /**
   * @param templut IN unsigned short lookup-table
   * @param lut OUT lookup-table
   * @param nMaxGray max-value for input and output lookup tables
   * @param bStretch map input values to 0.. stretched to full 0..nMaxGray range
   * @param nMinVal minimum input lut value
   * @param nMaxVal maximum input lut value
   * @param dGammaFactor 1.0 .. linear; > 1.0 .. brighter; < 1.0 .. darker
   */
  protected void calcLutLut16(short[] templut,short[] lut, int nMaxGray, boolean bStretch, int nMinVal,
                              int nMaxVal, double dGammaFactor)
  {
    
    int n= 0;
    
    // Inputs are clamped first: nMaxVal to nMaxGray, nMinVal to below nMaxVal, and a gamma under
    // 0.0001 to 1.
    if (nMaxVal > nMaxGray)
    {
      nMaxVal = nMaxGray;
    }

    if (nMinVal >= nMaxVal)
    {
      nMinVal = nMaxVal - 1;
    }

    if (dGammaFactor < 0.0001)
    {
      dGammaFactor = 1d;
    }

    // The exponent is the inverse gamma, so gamma 0.5 squares the normalised input and gamma 2
    // takes its square root.
    dGammaFactor = 1d / dGammaFactor;

    double dTempMax = nMaxVal - nMinVal;
    double dMin = nMinVal;
    double dMax = dTempMax;

    // Stretched output spans 0..nMaxGray; otherwise it starts at nMinVal and spans the input
    // window width.
    if (bStretch)
    {
      dMin = 0;
      dMax = nMaxGray;
    }

    // Scales so the window end maps to dMax: with min 418, max 2322, gamma 0.5 and stretch to
    // 4095, n = 1370 gives (952/1904)² · 4095 + 0.5 ≈ 1024.
    double dCoeff = dMax / Math.pow(dTempMax, dGammaFactor);

    // fill gaps between the incoming lut entries
    int lastpos=0;
    // templut supplies the input indices in order; when an index jumps by more than one, the
    // skipped entries copy the last written value. Its entries must lie in 0..nMaxGray because
    // they index lut.
    for (int cn = 0; cn <= nMaxGray; cn++)
    {
      n=templut[cn];
      if ((n-lastpos)>1) {
        for(int i=lastpos+1;i<n;i++) {
          lut[i]=lut[lastpos];
        }
      }
      lastpos=n;
      if (n < nMinVal)
      {
        lut[n] = (short) 0;
      }
      else if (n > nMaxVal)
      {
        lut[n] = (short) nMaxGray;
      }
      else
      {
        double val = n - nMinVal;
        val = (Math.pow(val, dGammaFactor) * dCoeff + 0.5d);
        val = val + dMin;

        if (val < 0.0)
        {
          val=0.0;
        }
        else if (val > nMaxGray)
        {
          val=nMaxGray;
        }
        lut[n]=(short)((int)(val));
      }
    }
  }

  /**
   * Sets the volume view's pan for the chosen direction (1: 90°, 2: 180°, 3: −90°, anything else
   * 0°) with tilt and roll at zero, and retraces; does nothing before the panel exists or after
   * clear().
   */
  public void changeView(int pos)
  {
    double r = 0, t = 0;
    
    switch (pos)
    {
      case 1:
      {
        r = 90;
        break;
      }
      case 2:
      {
        r = 180;
        break;
      }
      case 3:
      {
        r = -90;
        break;
      }
      default:
      {
        r = 0;
        break;
      }
    }
    
    double pan = r * Math.PI / 180.0;
    double tilt = t * Math.PI / 180.0;

    if (m_RayTracingPanel != null)
    {
      m_RayTracingPanel.setPan(pan);
      m_RayTracingPanel.setTilt(0);
      m_RayTracingPanel.setRoll(0);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.repaint();
    }
  }

  /**
   * Swaps in a new LUT and requests a surface redraw without a new trace.
   */
  public void setLookupTable(short[] lookupTable)
  {
    m_RayTracingPanel.m_LUT = lookupTable;
    m_RayTracingPanel.m_NeedToTrace = false;
    m_RayTracingPanel.m_NeedToDrawSurface = true;
    m_RayTracingPanel.repaint();
  }

  @Override
  protected int getHelpCode()
  {
    // no help included yet
    return (0);
  }

  /**
   * Finishes the import. With import-as-is the overlay is stored unchanged; otherwise a worker
   * thread computes the landmark transform, optional scaling and optional gradient refinement,
   * asks the user to confirm, and stores the overlay with the fitting matrix. OK, Cancel and back
   * are disabled meanwhile, and each failure or retry path re-enables them on the event thread.
   */
  @Override
  protected void onOK()
  {
    m_ButtonOK.setEnabled(false);
    m_ButtonCancel.setEnabled(false);
    m_ButtonStepBack.setEnabled(false);

    // A progress monitor exists only with fine tuning; the monitor calls in the fine-tune branch
    // below rely on that and do not test for null.
    m_ProgressMonitor = (m_FineTune.isSelected()) ? new ProgressMonitor(this, ResImg3D.MSG_STLIMPORT_FINE_TUNE, ResImg.L_PLEASE_WAIT + "...", 0, 100) : null;

    if (m_FineTune.isSelected())
    {
      RxLogWriter.LOG.debug("STLImportDialog:onOK:fine tuning match...                                  ");
      m_ProgressMonitor.setMillisToDecideToPopup(0);
      m_ProgressMonitor.setMillisToPopup(0);
      m_ProgressMonitor.setProgress(1);
    }

    // Undoes the preview transform in m_vertices and removes any preview from the IO-scan group,
    // so matching starts from the loaded coordinates.
    if (m_BackupVertices != null)
    {
      for (int i = 0; i < m_BackupVertices.length; i++)
      {
        m_vertices[i].x = m_BackupVertices[i].x;
        m_vertices[i].y = m_BackupVertices[i].y;
        m_vertices[i].z = m_BackupVertices[i].z;
      }

    
      {
        // reset all previous transforms if not successfully imported last time
        RxBranchGroup rbg = null;
        try
        {
          if (m_RendPanel.getCubeRenderer().getIOScanSwitch().getAllChildren().hasMoreElements())
          {
            Node n = m_RendPanel.getCubeRenderer().getIOScanSwitch().getChild(0);
            // check if the node is an RxBranchGroup
            if (n != null && (n instanceof RxBranchGroup))
            {

              rbg = (RxBranchGroup) n;
              rbg.removeAllChildren();
            }
          }

        }
        catch (Exception e)
        {
          RxLogWriter.LOG.catching(e);
        }
      }
    }

    if (m_ImportAsIs.isSelected())
    {
      // A failed or missing load cannot be stored; Cancel and back are re-enabled while OK stays
      // disabled.
      if (m_overlayToImport == null)
      {
        m_ButtonCancel.setEnabled(true);
        m_ButtonStepBack.setEnabled(true);
        JOptionPane.showMessageDialog(this, "Failed loading model data", ResImg3D.L_FIT_MODEL, JOptionPane.ERROR_MESSAGE);
        return;
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // handle color problems with textures /vertex colors
      int color = (m_overlayToImport.getSurfaceColorsF() == null) ? DEFAULT_COLOR : DEFAULT_COLOR_FOR_VERTEX_COLOR_MODELS;
      // White is used when the overlay has vertex colours or a texture with coordinates,
      // DEFAULT_COLOR otherwise; e.g. a plain STL without colours gets 0x8080F0.
      if (m_overlayToImport.getTextureImage() != null && m_overlayToImport.getTexCoordsF() != null)
      {
        color = DEFAULT_COLOR_WITH_TEXTURE;
      }

      m_overlayToImport.getSurfaceOverlay().setColor(color);
      
      // add the export model to image
      addImportedModelToImage();

      CrossCubeOrientation[] explorerOrientations = m_ImageController.getExplorerOrientations().clone();
      explorerOrientations[0].cubeTurned(true);
      
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      // Restores the shared panel's settings before clear() sets m_RayTracingPanel to null.
      m_RayTracingPanel.m_Divisor = m_OldDivisor;

      m_RayTracingPanel.m_RendQual = m_OldRendQual;
      m_RayTracingPanel.m_VoxelTraceCount = m_OldVoxelTraceCount;
      
      clear();
      dispose();
          
      return;
    }

    // Matching runs on its own thread so the dialog stays responsive; the end states re-enable
    // buttons through invokeLater.
    m_STLMatch = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // One search thread and one scratch cloud per available processor.
        int CPUcount = Runtime.getRuntime().availableProcessors();
        LinkedList<int[]> coord_list_r = m_RayTracingPanel.m_BallBackupsCoords;
        LinkedList<double[]> coord_list_l = m_ModelRenderer.m_BallBackupsCoords;
        
        // The same landmark transform as calcTransform, recomputed here from the current lists;
        // with fewer than three pairs the thread only restores the buttons.
        if (coord_list_r.size() >= 3 && coord_list_l.size() >= 3)
        {
          Vector3d transRtoL22 = null;
          Matrix3d rotRtoL22 = new Matrix3d();
          double pixelsize = m_ImageController.getPixelSizeMM();
          // Last slice index, used to mirror z between mesh and volume orientation.
          int zdim = m_ImageController.getSizeZ() - 1;

          int coord_list_size = Math.min(coord_list_r.size(), coord_list_l.size());
          // convert the landmark coordinates to lists for the n-point registration
          ArrayList<Vector3f> source_list = new ArrayList<>();
          ArrayList<Vector3f> dest_list = new ArrayList<>();
          for (int i = 0; i < coord_list_size; i++)
          {
            Vector3f so = new Vector3f((float) (coord_list_r.get(i)[2] * pixelsize), (float) (coord_list_r.get(i)[1] * pixelsize), (float) (coord_list_r.get(i)[0] * pixelsize));
            dest_list.add((so));
            Vector3f de = new Vector3f((float) coord_list_l.get(i)[2], (float) coord_list_l.get(i)[0], (float) coord_list_l.get(i)[1]);
            source_list.add(de);
            RxLogWriter.LOG.debug("SO:" + so + ":DE:" + de);
          }

          Matrix tram = null;
          try
          {

            tram = NPointRegistration.findOptimalTransformation(source_list, dest_list);
            transRtoL22 = new Vector3d();
            transRtoL22.x = tram.get(0, 3);
            transRtoL22.y = tram.get(1, 3);
            transRtoL22.z = tram.get(2, 3);
            rotRtoL22.setElement(0, 0, tram.get(0, 0));
            rotRtoL22.setElement(0, 1, tram.get(0, 1));
            rotRtoL22.setElement(0, 2, tram.get(0, 2));
            rotRtoL22.setElement(1, 0, tram.get(1, 0));
            rotRtoL22.setElement(1, 1, tram.get(1, 1));
            rotRtoL22.setElement(1, 2, tram.get(1, 2));
            rotRtoL22.setElement(2, 0, tram.get(2, 0));
            rotRtoL22.setElement(2, 1, tram.get(2, 1));
            rotRtoL22.setElement(2, 2, tram.get(2, 2));
            RxLogWriter.LOG.debug("ROT MAT:"+rotRtoL22);
            RxLogWriter.LOG.debug("TRA VEC:"+transRtoL22);
          }
          catch (Exception ex2)
          {
            RxLogWriter.LOG.error(ex2);
          }

          Point3d p1r = new Point3d();
          p1r.z = (double) coord_list_r.get(0)[0] * pixelsize;
          p1r.y = (double) coord_list_r.get(0)[1] * pixelsize;
          p1r.x = (double) coord_list_r.get(0)[2] * pixelsize;

          Point3d p2r = new Point3d();
          p2r.z = (double) coord_list_r.get(1)[0] * pixelsize;
          p2r.y = (double) coord_list_r.get(1)[1] * pixelsize;
          p2r.x = (double) coord_list_r.get(1)[2] * pixelsize;

          Point3d p3r = new Point3d();
          p3r.z = (double) coord_list_r.get(2)[0] * pixelsize;
          p3r.y = (double) coord_list_r.get(2)[1] * pixelsize;
          p3r.x = (double) coord_list_r.get(2)[2] * pixelsize;

          Point3d p1l = new Point3d();
          p1l.z = coord_list_l.get(0)[1];
          p1l.y = coord_list_l.get(0)[0];
          p1l.x = coord_list_l.get(0)[2];

          Point3d p2l = new Point3d();
          p2l.z = coord_list_l.get(1)[1];
          p2l.y = coord_list_l.get(1)[0];
          p2l.x = coord_list_l.get(1)[2];

          Point3d p3l = new Point3d();
          p3l.z = coord_list_l.get(2)[1];
          p3l.y = coord_list_l.get(2)[0];
          p3l.x = coord_list_l.get(2)[2];

          Vector3d xl = new Vector3d();
          xl.sub(p2l, p1l);
          xl.normalize();

          Vector3d yl = new Vector3d();
          yl.sub(p3l, p1l);
          double dotl = yl.dot(xl);

          Vector3d yrs = new Vector3d();
          yrs.sub(p3l, p1l);
          yl.scale(dotl, xl);
          yl.sub(yrs, yl);
          yl.normalize();

          Vector3d zl = new Vector3d();
          zl.cross(xl, yl);

          Matrix3d Rl = new Matrix3d();
          Rl.setColumn(0, xl);
          Rl.setColumn(1, yl);
          Rl.setColumn(2, zl);

          Vector3d xr = new Vector3d();
          xr.sub(p2r, p1r);
          xr.normalize();
          Vector3d yr = new Vector3d();
          yr.sub(p3r, p1r);
          double dotr = yr.dot(xr);

          Vector3d yls = new Vector3d();
          yls.sub(p3r, p1r);
          yr.scale(dotr, xr);
          yr.sub(yls, yr);
          yr.normalize();

          Vector3d zr = new Vector3d();
          zr.cross(xr, yr);

          Matrix3d Rr = new Matrix3d();
          Rr.setColumn(0, xr);
          Rr.setColumn(1, yr);
          Rr.setColumn(2, zr);

          Matrix3d RlT = new Matrix3d(Rl);
          RlT.transpose();

          Matrix3d rot = new Matrix3d();
          rot.mul(Rr, RlT);     
          
          Vector3d transRtoL = new Vector3d();

          Point3d p1l_trans = new Point3d(p1l);
          rot.transform(p1l_trans);
          transRtoL.sub(p1r, p1l_trans);

          Vector3d transRtoL2 = new Vector3d();

          Point3d p2l_trans = new Point3d(p2l);
          rot.transform(p2l_trans);
          transRtoL2.sub(p2r, p2l_trans);

          Vector3d transRtoL3 = new Vector3d();

          Point3d p3l_trans = new Point3d(p3l);
          rot.transform(p3l_trans);
          transRtoL3.sub(p3r, p3l_trans);

          RxLogWriter.LOG.debug("Matrix Rl:");

          RxLogWriter.LOG.debug(Rl);
          RxLogWriter.LOG.debug("Matrix Rr:");

          RxLogWriter.LOG.debug(Rr);
          RxLogWriter.LOG.debug("Matrix rot:");
          RxLogWriter.LOG.debug(rot);
          RxLogWriter.LOG.debug("Translation:");
          RxLogWriter.LOG.debug(transRtoL);
          RxLogWriter.LOG.debug("Translation:");
          RxLogWriter.LOG.debug(transRtoL2);
          RxLogWriter.LOG.debug("Translation:");
          RxLogWriter.LOG.debug(transRtoL3);

          transRtoL.x = (transRtoL.x + transRtoL2.x + transRtoL3.x) / 3.0;
          transRtoL.y = (transRtoL.y + transRtoL2.y + transRtoL3.y) / 3.0;
          transRtoL.z = (transRtoL.z + transRtoL2.z + transRtoL3.z) / 3.0;
          
          if(coord_list_r.size()>3 && transRtoL22!=null) {
            RxLogWriter.LOG.debug("STLImportDialog:switching to n-point registration");
            rot=rotRtoL22;
            transRtoL=transRtoL22;
          }
          
          Point3d test = new Point3d(p1l);
          rot.transform(test);
          test.add(transRtoL);
          RxLogWriter.LOG.error("test transform by transforming p1l to p1r = p1l:" + p1l + ":p1r:" + p1r + ":Tp1r:" + test);
          double dist = p1r.distance(test);
          Point3d test2 = new Point3d(p2l);
          rot.transform(test2);
          test2.add(transRtoL);
          RxLogWriter.LOG.error("test transform by transforming p2l to p2r = p2l:" + p2l + ":p2r:" + p2r + ":Tp2r:" + test2);
          dist = dist + p2r.distance(test2);
          Point3d test3 = new Point3d(p3l);
          rot.transform(test3);
          test3.add(transRtoL);
          RxLogWriter.LOG.error("test transform by transforming p3l to p3r = p3l:" + p3l + ":p3r:" + p3r + ":Tp3r:" + test3);
          dist = dist + p3r.distance(test3);
          RxLogWriter.LOG.debug("DISTANCE:" + dist);

          // A summed residual above 10 asks whether to continue: option 1 (retry) restores the UI
          // and ends the thread; any other result, including closing the dialog (−1), continues
          // with a new progress monitor.
          if (dist > 10.0)
          {
            if(m_ProgressMonitor != null)
            {
              m_ProgressMonitor.close();
            }

            String[] ops =
            {
              ResImg3D.L_STLIMPORT_INVALID_USE_ANYWAY,
              ResImg3D.L_STLIMPORT_INVALID_RETRY
            };

            int i = JOptionPane.showOptionDialog(
              STLImportDialog.this,
              ResImg3D.MSG_STLIMPORT_INVALID_LANDMARKS,
              ResImg3D.L_STLIMPORT_INVALID_LANDMARKS,
              JOptionPane.YES_NO_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,
              ops,
              ops[0]);

            RxLogWriter.LOG.debug("SELECTION:" + i);

            if (i == 1)
            {
              SwingUtilities.invokeLater(new Runnable()
              {
                @Override
                public void run()
                {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                  if(m_ProgressMonitor != null)
                  {
                    m_ProgressMonitor.close();
                  }
                  
                  if (m_HintStep >= 6)
                  {
                    m_ButtonOK.setEnabled(true);
                  }

                  m_ButtonCancel.setEnabled(true);
                  m_ButtonStepBack.setEnabled(true);
                }
              });
              
              return;
            }
            
            m_ProgressMonitor = (m_FineTune.isSelected()) ? new ProgressMonitor(STLImportDialog.this, ResImg3D.MSG_STLIMPORT_FINE_TUNE, ResImg.L_PLEASE_WAIT + "...", 0, 100) : null;
            if (m_FineTune.isSelected())
            {
              RxLogWriter.LOG.debug("STLImportDialog:onOK:fine tuning match...                                  ");
              m_ProgressMonitor.setMillisToDecideToPopup(0);
              m_ProgressMonitor.setMillisToPopup(0);
              m_ProgressMonitor.setProgress(1);
            }
          }
          
          // Smallest distance from the first mesh landmark to any vertex; the value is only
          // logged.
          Vector3d v = new Vector3d();
          double mind = 99999.0;
          for (Point3d p : m_vertices)
          {
            v.sub(p, p1l);
            double l = v.length();

            if (l < mind)
            {
              mind = l;
            }
          }
          RxLogWriter.LOG.debug("MIND:" + mind);

          // Scale factor is the mean of the volume/mesh distance ratios for p1–p2 and p1–p3:
          // volume distances 30 and 40 against mesh distances 29 and 41 give (1.0345 + 0.9756)/2 ≈
          // 1.005. It scales the vertices below and is folded into rot and transRtoL later.
          double ratio=1.0;
          if (m_AllowScaling.isSelected())
          {
            Vector3d lenl1 = new Vector3d();
            lenl1.sub(p1r, p2r);
            Vector3d lenl2 = new Vector3d();
            lenl2.sub(p1r, p3r);
            Vector3d lenr1 = new Vector3d();
            lenr1.sub(p1l, p2l);
            Vector3d lenr2 = new Vector3d();
            lenr2.sub(p1l, p3l);
            double ratio1 = lenl1.length() / lenr1.length();
            double ratio2 = lenl2.length() / lenr2.length();
            RxLogWriter.LOG.debug("len1:" + lenl1.length() + ":len2:" + lenl2.length() + ":len3:" + lenr1.length() + ":len4:" + lenr2.length() + ":ratio1:" + ratio1 + ":ratio2:" + ratio2);
            ratio = (ratio1 + ratio2) / 2.0;
          }
          
          double minz = 99999.0;
          double maxz = -99999.0;
          double miny = 99999.0;
          double maxy = -99999.0;
          double minx = 99999.0;
          double maxx = -99999.0;

          RxLogWriter.LOG.debug("STLImportDialog:allocating point cloud");
          // Each cloud holds at most 15000 points and at most a third of the vertex count, so the
          // ranks 0, 3, …, 3·(m_CloudCount−1) sampled below all exist.
          m_CloudCount = 15000;
          if (m_CloudCount > m_vertices.length / 3)
          {
            m_CloudCount = m_vertices.length / 3;
          }

          m_PointCloud = new Point4d[3][m_CloudCount];
          for (int j = 0; j < 3; j++)
          {
            for (int i = 0; i < m_CloudCount; i++)
            {
              m_PointCloud[j][i] = new Point4d();
              m_PointCloud[j][i].w = 999999.0;
            }
          }

          {
            // Reference points are the first, middle and last mesh landmarks, e.g. indices 0, 2
            // and 4 for five landmarks, each built in ([2], [1], [0]) order.
            Point3d[] refs = new Point3d[3];
            int cll = coord_list_l.size();
            int indexp0 = 0;
            int indexp1 = cll / 2;
            int indexp2 = cll - 1;
            refs[0] = new Point3d(coord_list_l.get(indexp0)[2], coord_list_l.get(indexp0)[1], coord_list_l.get(indexp0)[0]);
            refs[1] = new Point3d(coord_list_l.get(indexp1)[2], coord_list_l.get(indexp1)[1], coord_list_l.get(indexp1)[0]);
            refs[2] = new Point3d(coord_list_l.get(indexp2)[2], coord_list_l.get(indexp2)[1], coord_list_l.get(indexp2)[0]);
            RxLogWriter.LOG.debug("USING NEIGHBORHOOD POINTS:" + indexp0 + ":" + indexp1 + ":" + indexp2);

            int pindex = 0;

            RxLogWriter.LOG.debug("STLImportDialog:find closest points");

            // vertex index with its squared distances to the three reference points
            class obo
            {
              int index;
              int[] distances = new int[3];

              public obo()
              {
              }
            }

            // For each vertex the squared distances to the three references are stored as
            // truncated ints before the same iteration overwrites the vertex with its transformed
            // position, so distances refer to untransformed mesh coordinates.
            obo obos[] = new obo[m_vertices.length];
            for (Point3d p : m_vertices)
            {
              if (m_FineTune.isSelected())
              {
                obos[pindex] = new obo();
                obos[pindex].index = pindex;
                for (int j = 0; j < 3; j++)
                {
                  Vector3d tv = new Vector3d();
                  tv.sub(p, refs[j]);
                  double l = tv.lengthSquared();
                  obos[pindex].distances[j] = (int) l;
                }
              }

              pindex++;
              // The same y/z swap, rotation and translation as showTransform, followed by the
              // optional scaling.
              Point3d np = new Point3d(p);
              double t = np.y;
              np.y = np.z;
              np.z = t;
              rot.transform(np);
              np.add(transRtoL);

              p.x = np.x;
              p.y = np.y;
              p.z = np.z;

              if (ratio != 1.0)
              {
                p.x *= ratio;
                p.y *= ratio;
                p.z *= ratio;
              }

              if (p.x < minx)
              {
                minx = p.x;
              }

              if (p.x > maxx)
              {
                maxx = p.x;
              }

              if (p.y < miny)
              {
                miny = p.y;
              }

              if (p.y > maxy)
              {
                maxy = p.y;
              }

              if (p.z < minz)
              {
                minz = p.z;
              }

              if (p.z > maxz)
              {
                maxz = p.z;
              }
            }

            RxLogWriter.LOG.debug("STLImportDialog:transform closest points");
            if (m_FineTune.isSelected())
            {
              // For each reference the vertices are sorted by distance and every third of the
              // nearest is taken, point i coming from rank 3i. Positions are already transformed
              // and are converted to voxel units by dividing by the pixel size.
              for (int j = 0; j < 3; j++)
              {
                RxLogWriter.LOG.debug("STLImportDialog:sorting points:" + j);
                final int pojo = j;
                Arrays.sort(obos, new Comparator<obo>()
                {
                  @Override
                  public int compare(obo o1, obo o2)
                  {
                    obo obo1 = o1;
                    obo obo2 = o2;
                    return obo1.distances[pojo] - obo2.distances[pojo];
                  }

                });

                for (int i = 0; i < m_CloudCount; i++)
                {
                  int index = obos[i * 3].index;
                  
                  m_PointCloud[j][i].x = m_vertices[index].x * (1.0 / pixelsize);
                  m_PointCloud[j][i].y = m_vertices[index].y * (1.0 / pixelsize);
                  m_PointCloud[j][i].z = m_vertices[index].z * (1.0 / pixelsize);
                }
              }

              RxLogWriter.LOG.debug("STLImportDialog:remove duplicates");

              // One thread per cloud marks exact duplicates of earlier points and compacts the
              // cloud by shifting later points left over each removed one; the counts land in
              // dubbesc.
              Thread threadsd[] = new Thread[3];
              final int dubbesc[] = new int[3];
              for (int t = 0; t < 3; t++)
              {
                final int j = t;
                threadsd[t] = new Thread()
                {
                  @Override
                  public void run()
                  {
                    int dubbe = 0;
                    boolean[] remove = new boolean[m_CloudCount];

                    for (int i = 0; i < m_CloudCount; i++)
                    {
                      if (!remove[i])
                      {
                        Point4d cp = m_PointCloud[j][i];
                        for (int k = i + 1; k < m_CloudCount; k++)
                        {

                          if (k == i) continue;
                          if (m_PointCloud[j][k].x == cp.x)
                          {
                            if (m_PointCloud[j][k].y == cp.y)
                            {
                              if (m_PointCloud[j][k].z == cp.z)
                              {
                                dubbe++;
                                remove[k] = true;
                              }
                            }
                          }
                        }
                      }
                    }

                    // l tracks the compacting position: after a shift it is decremented so the
                    // same slot, now holding the next point, is checked again.
                    for (int i = 0, l = 0; i < m_CloudCount; i++, l++)
                    {
                      if (remove[l])
                      {
                        for (int k = l; k < m_CloudCount - 1; k++)
                        {
                          m_PointCloud[j][k].x = m_PointCloud[j][k + 1].x;
                          m_PointCloud[j][k].y = m_PointCloud[j][k + 1].y;
                          m_PointCloud[j][k].z = m_PointCloud[j][k + 1].z;
                          remove[k] = remove[k + 1];
                        }

                        l--;
                      }
                    }

                    dubbesc[j] = dubbe;
                    RxLogWriter.LOG.debug("removed dubbes:" + dubbe);
                  }

                };
                threadsd[t].start();
              }

              int maxdubbe=0;
              for (int t = 0; t < 3; t++)
              {
                try
                {
                  threadsd[t].join();
                  if (dubbesc[t] > maxdubbe)
                  {
                    maxdubbe = dubbesc[t];
                  }
                }
                catch (InterruptedException ex)
                {
                }
              }
              
              // All three clouds are shortened by the largest duplicate count, so clouds with
              // fewer duplicates drop entries from their tail.
              m_CloudCount = m_CloudCount - maxdubbe;

              // keep every third point of the cloud
              int factor=3;
              // Keeps indices 0, 3, 6, …: e.g. 14998 points become 4999, and the guard drops index
              // 14997, which would land past the end.
              int decimate = m_CloudCount / factor;
              Point4d[][] tPointCloud = new Point4d[3][decimate];
              for (int j = 0; j < 3; j++)
              {
                for (int i = 0; i < m_CloudCount; i += factor)
                {
                  if (i / factor < tPointCloud[j].length)
                  {
                    tPointCloud[j][i / factor] = m_PointCloud[j][i];
                  }
                }
              }
              m_CloudCount = decimate;
              m_PointCloud = tPointCloud;
              RxLogWriter.LOG.debug("Decimated cloud count:" + m_CloudCount);
              
              // Scratch clouds are allocated per CPU because each search thread translates and
              // rotates points in its own buffers.
              m_TPointCloud = new Point3d[CPUcount][3][m_CloudCount];
              
              for (int c2 = 0; c2 < CPUcount; c2++)
              {
                for (int j = 0; j < 3; j++)
                {
                  for (int i = 0; i < m_CloudCount; i++)
                  {
                    m_TPointCloud[c2][j][i] = new Point3d();
                  }
                }
              }
            }
          }

          // The scale is folded into rot and transRtoL so the fitting matrix built from them
          // includes it.
          if (ratio != 1.0)
          {
            rot.mul(ratio);
            transRtoL.scale(ratio);
          }

          boolean retry = false;
          double maxxoff = 0;
          double maxyoff = 0;
          double maxzoff = 0;
          double maxanglex = 0;
          double maxangley = 0;
          double maxanglez = 0;
          double dhxs = 0;
          double dhys = 0;
          double dhzs = 0;

          // Refinement: the volume becomes a gradient magnitude map and the sampled clouds are
          // moved over a coarse, then a fine grid of offsets and angles; the pose with the largest
          // summed gradient wins.
          if (m_FineTune.isSelected())
          {
            RxLogWriter.LOG.debug("STLImportDialog:onOK:fine tuning match...");
            m_ProgressMonitor.setNote(ResImg3D.MSG_STLIMPORT_FINE_TUNE_1 + (float)dist);

            // These sizes are read by createGradientVolume and rotate, so they must be set before
            // either runs.
            m_XSize = m_CImage.getRawImage().getWidth();
            m_YSize = m_CImage.getRawImage().getHeight();
            m_ZSize = m_CImage.getRawImage().getNumFrames();

            int divs, adivs;
            double divsd, adivsd, range, arange, step, astep;

            double sumx = 0;
            double sumy = 0;
            double sumz = 0;
            double sumc = 0;

            double pc_maxx = 0;
            double pc_minx = 99999.0;
            double pc_maxy = 0;
            double pc_miny = 99999.0;
            double pc_maxz = 0;
            double pc_minz = 99999.0;

            // The centroid of all cloud points becomes the rotation centre; the min/max values are
            // only logged.
            for (int j = 0; j < 3; j++)
            {
              for (int i = 0; i < m_CloudCount; i++)
              {
                sumz += m_PointCloud[j][i].z;
                sumy += m_PointCloud[j][i].y;
                sumx += m_PointCloud[j][i].x;
                sumc++;

                if (m_PointCloud[j][i].z > pc_maxz)
                {
                  pc_maxz = m_PointCloud[j][i].z;
                }
                if (m_PointCloud[j][i].z < pc_minz)
                {
                  pc_minz = m_PointCloud[j][i].z;
                }
                if (m_PointCloud[j][i].y > pc_maxy)
                {
                  pc_maxy = m_PointCloud[j][i].y;
                }
                if (m_PointCloud[j][i].y < pc_miny)
                {
                  pc_miny = m_PointCloud[j][i].y;
                }
                if (m_PointCloud[j][i].x > pc_maxx)
                {
                  pc_maxx = m_PointCloud[j][i].x;
                }
                if (m_PointCloud[j][i].x < pc_minx)
                {
                  pc_minx = m_PointCloud[j][i].x;
                }
              }
            }

            sumx /= sumc;
            sumy /= sumc;
            sumz /= sumc;

            m_RotCenterX = sumx;
            m_RotCenterY = sumy;
            m_RotCenterZ = sumz;

            RxLogWriter.LOG.debug("HXS:" + m_RotCenterX + ":HYS:" + m_RotCenterY + ":HZS:" + m_RotCenterZ);
            RxLogWriter.LOG.debug("PC_MINX:" + pc_minx + ":PC_MAXX:" + pc_maxx + ":PC_MINY:" + pc_miny + ":PC_MAXY:" + pc_maxy + ":PC_MINZ:" + pc_minz + ":PC_MAXZ:" + pc_maxz);
            // createGradientVolume overwrites this array in place; blurData rebuilds its interior
            // from the raw image after the search, before the view is refreshed.
            short[][] aves = m_RayTracingPanel.getData();

            createGradientVolume(aves); 

            short[][] diff = aves;

            RxLogWriter.LOG.debug("STLImportDialog:onOK:gradient done1");
            m_ProgressMonitor.setProgress(10);
            m_ProgressMonitor.setNote(ResImg3D.MSG_STLIMPORT_FINE_TUNE_2);

            divs = 10;
            divsd = 10.0;
            range = 10.0;
            step = 1.0;
            adivs = 4;
            adivsd = 4.0;
            arange = 8.0;
            astep = 2.0;

            double energies[] = new double[CPUcount];
            m_Positions = new double[CPUcount][6];

            double pp180 = Math.PI / 180.0;
            m_Progress=10.0;
            m_ProgressStep=0.05;
            
            // coarse search over a 10x10x10 grid of offsets
            int xyz_positions=10*10*10;
            int xy_positions=10*10;
            // Positions are split evenly across threads, the last taking the remainder: 1000
            // positions on 12 CPUs give 83 each and 87 for the last.
            int positions_per_cpu=xyz_positions/CPUcount;

            // Offsets are relative to the rotation centre: index 0..9 maps to −5..+4 voxels around
            // the current placement, because rotate adds the centre back after rotating.
            double z_off=-5.0-m_RotCenterZ;
            double y_off=-5.0-m_RotCenterY;
            double x_off=-5.0-m_RotCenterX;
            
            Thread threads[] = new Thread[CPUcount];
            for (int t = 0; t < CPUcount; t++)
            {
              final int ft = t;
              final int startpos = t * positions_per_cpu;
              final int stoppos = (t == CPUcount - 1) ? xyz_positions : (t + 1) * positions_per_cpu;
              double arangestart=-4.0;

              threads[t] = new Thread()
              {
                @Override
                public void run()
                {
                  double maxv = 0;
                  for (int xyz_pos = startpos; xyz_pos < stoppos; xyz_pos++)
                  {
                    // Decodes xyz_pos = z·100 + y·10 + x; e.g. 347 gives z 3, y 4, x 7, i.e.
                    // offsets −2, −1 and +2 voxels.
                    int z = xyz_pos/xy_positions;
                    int y = (xyz_pos-z*xy_positions)/10;
                    int x = (xyz_pos-z*xy_positions-y*10);
                    
                    double zoff = z*1.0+z_off;
                    double yoff = y*1.0+y_off;
                    double xoff = x*1.0+x_off;
                    // Angles −4°, −2°, 0° and 2° per axis (4 steps of 2° from −4°) with
                    // truncated-index sampling; maxv carries the thread's best score across
                    // positions.
                    maxv = rotate(
                      arangestart,
                      arangestart,
                      arangestart,
                      4,
                      2.0,
                      xoff,
                      yoff,
                      zoff,
                      diff,
                      ft,
                      maxv,
                      false);
                    // The monitor is only updated when the integer progress is a multiple of 4.
                    m_Progress += m_ProgressStep;
                    int p = (int) m_Progress;
                    if ((p % 4) == 0)
                    {
                      m_ProgressMonitor.setProgress((int) m_Progress);
                    }
                  }

                  energies[ft] = maxv;
                }

              };
              threads[t].start();
            }

            for (int t = 0; t < CPUcount; t++)
            {
              try
              {
                threads[t].join();
              }
              catch (InterruptedException ex)
              {
              }
            }
            // Picks the thread with the highest score, ties keeping the earlier thread; a thread
            // that never beat 0 leaves its m_Positions row at zero.
            double maxene = energies[0];
            
            maxxoff = m_Positions[0][0];
            maxyoff = m_Positions[0][1];
            maxzoff = m_Positions[0][2];
            maxanglex = m_Positions[0][3];
            maxangley = m_Positions[0][4];
            maxanglez = m_Positions[0][5];
            
            for (int t = 0; t < CPUcount; t++)
            {
              RxLogWriter.LOG.debug(t + ":" + energies[t] + ":MAXX:" + m_Positions[t][0] + ":MAXY:" + m_Positions[t][1] + ":MAXZ:" + m_Positions[t][2]);
              RxLogWriter.LOG.debug(t + ":AMAXX:" + m_Positions[t][3] + ":AMAXY:" + m_Positions[t][4] + ":AMAXZ:" + m_Positions[t][5]);

              if (energies[t] > maxene)
              {
                maxene = energies[t];
                maxxoff = m_Positions[t][0];
                maxyoff = m_Positions[t][1];
                maxzoff = m_Positions[t][2];
                maxanglex = m_Positions[t][3];
                maxangley = m_Positions[t][4];
                maxanglez = m_Positions[t][5];
              }
            }

            // fine search around the best coarse position
            {
              // Fine pass: 8 offsets per axis in 0.5-voxel steps from best−2 to best+1.5, and 8
              // angles per axis in 0.375° steps from best−1.5° to best+1.125°, sampled with
              // StitchDialog.interpBIL.
              int divs2 = 8;
              double divsd2 = 8.0;
              double range2 = 4.0;
              double step2 = 0.5;
              int adivs2 = 8;
              double adivsd2 = 8.0;
              double arange2 = 3.0;
              double astep2 = 0.375;
              int xyz_positions2=8*8*8;
              int xy_positions2=8*8;
              int positions_per_cpu2=xyz_positions2/CPUcount;
              double z_off2=-2.0+maxzoff-m_RotCenterZ;
              double y_off2=-2.0+maxyoff-m_RotCenterY;
              double x_off2=-2.0+maxxoff-m_RotCenterX;
              // 512 positions × 0.078125 advance the progress by 40, from about 60 to 100.
              m_ProgressStep = 0.078125;
              m_ProgressMonitor.setNote(ResImg3D.MSG_STLIMPORT_FINE_TUNE_3);
              for (int t = 0; t < CPUcount; t++)
              {
                final int ft = t;
                final int startpos = t * positions_per_cpu2;
                final int stoppos = (t == CPUcount - 1) ? xyz_positions2 : (t + 1) * positions_per_cpu2;
                double arangestartz=-1.5+maxanglez; 
                double arangestarty=-1.5+maxangley;
                double arangestartx=-1.5+maxanglex;
                threads[t] = new Thread()
                {
                  @Override
                  public void run()
                  {
                    double maxv = 0;
                    for (int xyz_pos = startpos; xyz_pos < stoppos; xyz_pos++)
                    {
                      int z = xyz_pos/xy_positions2;
                      int y = (xyz_pos-z*xy_positions2)/8;
                      int x = (xyz_pos-z*xy_positions2-y*8);
                      
                      double zoff = 0.5*z+z_off2;
                      double yoff = 0.5*y+y_off2;
                      double xoff = 0.5*x+x_off2;
                      maxv = rotate(
                        arangestartz,
                        arangestarty,
                        arangestartx,
                        8,
                        0.375,
                        xoff,
                        yoff,
                        zoff,
                        diff,
                        ft,
                        maxv,
                        true);
                      m_Progress += m_ProgressStep;
                      int p = (int)(m_Progress);
                      if ((p % 4) == 0)
                      {
                        m_ProgressMonitor.setProgress((int) m_Progress);
                      }
                    }

                    energies[ft] = maxv;
                  }

                };

                threads[t].start();
              }

              for (int t = 0; t < CPUcount; t++)
              {
                try
                {
                  threads[t].join();
                }
                catch (InterruptedException ex)
                {
                }
              }

              // Scores are reset for this pass, so the fine result replaces the coarse one
              // whatever the coarse score was.
              maxene = energies[0];
              maxxoff = m_Positions[0][0];
              maxyoff = m_Positions[0][1];
              maxzoff = m_Positions[0][2];
              maxanglex = m_Positions[0][3];
              maxangley = m_Positions[0][4];
              maxanglez = m_Positions[0][5];
             
              for (int t = 0; t < CPUcount; t++)
              {
                RxLogWriter.LOG.debug(t + ":" + energies[t] + ":MAXX:" + m_Positions[t][0] + ":MAXY:" + m_Positions[t][1] + ":MAXZ:" + m_Positions[t][2]);
                RxLogWriter.LOG.debug(t + ":AMAXX:" + m_Positions[t][3] + ":AMAXY:" + m_Positions[t][4] + ":AMAXZ:" + m_Positions[t][5]);

                if (energies[t] > maxene)
                {
                  maxene = energies[t];
                  maxxoff = m_Positions[t][0];
                  maxyoff = m_Positions[t][1];
                  maxzoff = m_Positions[t][2];
                  maxanglex = m_Positions[t][3];
                  maxangley = m_Positions[t][4];
                  maxanglez = m_Positions[t][5];
                }
              }
            }

            m_ProgressMonitor.close();

            // Preview with the refined pose but no redraw yet, since the shape is recoloured by
            // gradient first.
            showTransform(rot,transRtoL , maxxoff, maxyoff, maxzoff, maxanglex, maxangley, maxanglez, false);

            Geometry geom = m_PreviewShape.getGeometry();

            if (geom instanceof GeometryArray)
            {
              final GeometryArray ta = (GeometryArray) geom;

              // color code the shape by the gradient at each vertex
              int vc = ta.getVertexCount();
              float[] colors = new float[3 * vc];
              double aveg = 0;
              double ming=9999999.0;
              double maxg=0;
              double avegc = 0;
              double ps = 1.0 / pixelsize;
              // Each vertex is mapped back to voxel indices, undoing the z mirror, and scored by a
              // 7-point weighted gradient: centre weight 8, six neighbours 4 each, divided by 32.
              for (int ii = 0; ii < vc; ii++)
              {
                double x = m_vertices[ii].x * ps;
                double y = m_vertices[ii].y * ps;

                double z = zdim - m_vertices[ii].z * ps;

                double grads=(8.0*StitchDialog.interpBIL(x,y,z,m_XSize,m_YSize,diff)+4.0*StitchDialog.interpBIL(x+1.0,y,z,m_XSize,m_YSize,diff)+
                  4.0*StitchDialog.interpBIL(x-1.0,y,z,m_XSize,m_YSize,diff)+4.0*StitchDialog.interpBIL(x,y+1.0,z,m_XSize,m_YSize,diff)+
                  4.0*StitchDialog.interpBIL(x,y-1.0,z,m_XSize,m_YSize,diff)+4.0*StitchDialog.interpBIL(x,y,z+1.0,m_XSize,m_YSize,diff)+
                  4.0*StitchDialog.interpBIL(x,y,z-1.0,m_XSize,m_YSize,diff))/32.0;
                aveg += grads;
                avegc++;

                if (grads < ming) {
                  ming=grads;
                }

                if (grads > maxg) {
                  maxg=grads;
                }

                // Score/1000 clamped to 0..1 runs red → yellow → green: a score of 250 gives 0.25,
                // halfway to yellow (r 1, g 0.5, b 0).
                grads = grads / 1000.0;
                if (grads > 1.0) grads = 1.0;

                if (grads < 0.0) grads = 0.0;

                double r1 = 1.0;
                double g1 = 0.0;
                double b1 = 0.0;

                double r2 = 1.0;
                double g2 = 1.0;
                double b2 = 0.0;

                double r3 = 0.0;
                double g3 = 1.0;
                double b3 = 0.0;

                double r = 0.0;
                double g = 0.0;
                double b = 0.0;
                 
                if (grads < 0.5)
                {
                  grads = grads / 0.5;
                  r = r1 * (1 - grads) + r2 * grads;
                  g = g1 * (1 - grads) + g2 * grads;
                  b = b1 * (1 - grads) + b2 * grads;
                }
                else
                {
                  grads = (grads - 0.5) / 0.5;
                  r = r2 * (1 - grads) + r3 * grads;
                  g = g2 * (1 - grads) + g3 * grads;
                  b = b2 * (1 - grads) + b3 * grads;
                }

                colors[ii * 3 + 0] = (float) r;
                colors[ii * 3 + 1] = (float) g;
                colors[ii * 3 + 2] = (float) b;
              }

              RxLogWriter.LOG.debug("AVEG:" + (float) (aveg / avegc) + ":MIN:" + (float) ming + ":MAX:" + (float) maxg);
              Color3f ambientColor = new Color3f(0.25f, 0.25f, 0.25f);
              Color3f diffuseColor = new Color3f(0.5f, 0.5f, 0.5f);
              Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
              m_PreviewShape.getAppearance().getMaterial().setAmbientColor(ambientColor);
              m_PreviewShape.getAppearance().getMaterial().setDiffuseColor(diffuseColor);
              m_PreviewShape.getAppearance().getMaterial().setSpecularColor(specularColor);
              ta.setColorRefFloat(colors);

            }
            
            // Restores the displayed volume from the raw image after it held gradients during the
            // search.
            blurData(aves);
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                m_RendPanel.updateRaytracing();
                m_RendPanel.updateJava3D();
                m_RendPanel.getRayTracingPanel().repaint();
              }
            });
            
            boolean useauto = true;
            String[] ops =
            {
              ResImg3D.L_STLIMPORT_FINE_TUNE_USE_AUTO,
              ResImg3D.L_STLIMPORT_INVALID_RETRY
            };

            // The check dialog is modeless so the user can still rotate and zoom the volume view;
            // the match thread waits by joining a helper that polls its visibility every 100 ms.
            try
            {
              SwingUtilities.invokeAndWait(new Runnable()
              {
                @Override
                public void run()
                {
                  RxLogWriter.LOG.debug("INVOKE AND WAIT STARTED!");
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                  m_CheckOptionPane
                    = new JOptionPane(
                      "Rotate and Zoom the Rendered view on the right to check the alignment result.\nChoose Retry to select a different set of landmark points.",
                      JOptionPane.QUESTION_MESSAGE,
                      JOptionPane.YES_NO_CANCEL_OPTION,
                      null,
                      ops,
                      ops[0]);

                  // Created from the option pane so the chosen value can be read from
                  // m_CheckOptionPane after the dialog is hidden.
                  m_CheckDialog = m_CheckOptionPane.createDialog(STLImportDialog.this, "Check Automatic Match Result");

                  m_CheckDialog.setModalityType(Dialog.ModalityType.MODELESS);
                  m_CheckDialog.setLocationRelativeTo(m_ModelRenderer);

                  m_CheckDialog.setVisible(true);
                }
              });
            }
            catch(Exception e)
            {
              RxLogWriter.LOG.error(e);
            }
            
            Thread waiter = new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                RxLogWriter.LOG.debug("WAITER STARTED!");
                try
                {
                  Thread.sleep(100);
                  while (m_CheckDialog.isVisible())
                  {
                    Thread.sleep(100);
                  }
                  RxLogWriter.LOG.debug("NOT SHOWING!");
                }
                catch (InterruptedException ex1)
                {
                  RxLogWriter.LOG.catching(ex1);
                }
              }

            });
            waiter.start();
            RxLogWriter.LOG.debug("WAITER JOIN STARTED!");
            
            try
            {
              waiter.join();
            }
            catch (InterruptedException ex)
            {
              RxLogWriter.LOG.catching(ex);
            }
            
            RxLogWriter.LOG.debug("WAITER JOIN ENDED!");
            
            Object i2 = m_CheckOptionPane.getValue();
            RxLogWriter.LOG.debug("SELECTION:" + i2);

            // Identity compare with the retry option; closing the dialog without a choice counts
            // as using the automatic match.
            if (i2 == ops[1])
            {
              useauto = false;
              retry = true;
              UsageTrackingTools.registerEventWithDetails("Fit model result selection", "Retry");
            }
            else
            {
              UsageTrackingTools.registerEventWithDetails("Fit model result selection", "Use automatic match");
            }

            // Applies the found offset and rotation to m_vertices in millimetres and keeps the
            // centre in dhxs..dhzs for the fitting matrix; the matrix below is built from these
            // parameters, not from m_vertices.
            if (useauto)
            {
              RxLogWriter.LOG.debug("MAXXOFF:" + maxxoff + ":MAXYOFF:" + maxyoff + ":MAXZOFF:" + maxzoff);
              RxLogWriter.LOG.debug("MAXANGLEX:" + maxanglex + ":MAXANGLEY:" + maxangley + ":MAXANGLEZ:" + maxanglez);

              double radz, cz, sz, rady, cy, sy, radx, cx, sx;

              radz = maxanglez * pp180;
              rady = maxangley * pp180;
              radx = maxanglex * pp180;
              cx = Math.cos(radx);
              sx = Math.sin(radx);
              cy = Math.cos(rady);
              sy = Math.sin(rady);
              cz = Math.cos(radz);
              sz = Math.sin(radz);

              maxxoff /= (1.0 / pixelsize);
              maxyoff /= (1.0 / pixelsize);
              maxzoff /= (1.0 / pixelsize);

              dhxs = m_RotCenterX/(1.0/pixelsize);
              dhys = m_RotCenterY/(1.0/pixelsize);
              dhzs = m_RotCenterZ/(1.0/pixelsize);

              for (Point3d p : m_vertices)
              {
                double offtox = p.x + maxxoff;
                double offtoy = p.y + maxyoff;
                double offtoz = p.z + maxzoff;

                double nox, noy, noz;

                double nofftoy, nofftoz, nofftox;
                nox = (offtox - dhxs);
                noy = (offtoy - dhys);
                noz = (offtoz - dhzs);

                nofftoy = noy * cx - noz * sx;
                nofftoz = noy * sx + noz * cx;
                noy = nofftoy;
                noz = nofftoz;

                nofftoz = noz * cy - nox * sy;
                nofftox = noz * sy + nox * cy;
                noz = nofftoz;
                nox = nofftox;

                nofftox = nox * cz - noy * sz;
                nofftoy = nox * sz + noy * cz;
                noy = nofftoy;
                nox = nofftox;

                nox += dhxs;
                noy += dhys;
                noz += dhzs;

                p.x = nox;
                p.y = noy;
                p.z = zdim * pixelsize - noz;
              }
            }
            else
            {
              // auto fit not used: flip the z axis to match the rendered image
              for (Point3d p : m_vertices)
              {
                p.z = zdim * pixelsize - p.z;
              }

              // no auto fit done, no movements
              maxxoff = 0;
              maxyoff = 0;
              maxzoff = 0;
              maxanglex = 0;
              maxangley = 0;
              maxanglez = 0;
            }

            m_ProgressMonitor.close();
          }
          else
          {
            // Without refinement only the z mirror is applied; offsets, angles and centre stay
            // zero.
            for (Point3d p : m_vertices)
            {
              p.z = zdim * pixelsize - p.z;
            }
          }

          // Retry keeps the landmarks, returns to the landmark step and re-enables the buttons on
          // the event thread.
          if (retry)
          {
            RxLogWriter.LOG.debug("RETRY!!!!!!!!!!!");

            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                RxLogWriter.LOG.debug("RETRY2222222222222");

                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if(m_ProgressMonitor != null)
                {
                  m_ProgressMonitor.close();
                }
                  
                if (m_HintStep >= 6)
                {
                  m_ButtonOK.setEnabled(true);
                }

                m_ButtonCancel.setEnabled(true);
                m_ButtonStepBack.setEnabled(true);
              }
            });
            
            return;
          }

          double radz = maxanglez * Math.PI / 180.0;
          double rady = maxangley * Math.PI / 180.0;
          double radx = maxanglex * Math.PI / 180.0;
          // The converter combines landmark rotation and translation with the refinement offset
          // and centre (millimetres) and angles (radians) into one 4x4 matrix, set on the overlay
          // with index 1.
          double autoTrans[] = {maxxoff, maxyoff, maxzoff};
          double autoRot[] = {radx, rady, radz};
          double autoRotCenter[] = {dhxs, dhys, dhzs};
          
          // create the matrix to fit the model
          Matrix4d fittingMatrix = RxVersionConverter.convertIOImportParametersToMatrix(rot, transRtoL, autoTrans, autoRot, autoRotCenter);
          // set the fitting matrix for the overlay
          m_overlayToImport.setMatrix(fittingMatrix, 1);

          // handle color problems with textures /vertex colors
          int color = (m_overlayToImport.getSurfaceColorsF() == null) ? DEFAULT_COLOR : DEFAULT_COLOR_FOR_VERTEX_COLOR_MODELS;
          if (m_overlayToImport.getTextureImage() != null && m_overlayToImport.getTexCoordsF() != null)
          {
            color = DEFAULT_COLOR_WITH_TEXTURE;
          }

          m_overlayToImport.getSurfaceOverlay().setColor(color);

          // add the export model to image
          addImportedModelToImage();

          // The orientation refresh is skipped when the module, its cube UI or its orientation is
          // missing.
          if (m_Module != null && m_Module.m_VoxelCubeUI != null && m_Module.m_VoxelCubeUI.getOrientation() != null)
          {
            m_Module.m_VoxelCubeUI.getOrientation().cubeTurned(true);
          }

          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

          // Restores the shared panel before clear() drops this dialog's references.
          m_RayTracingPanel.m_Divisor = m_OldDivisor;
          m_RayTracingPanel.m_RendQual = m_OldRendQual;
          m_RayTracingPanel.setVoxelTraceCount(m_OldVoxelTraceCount);

          clear();
          dispose();
          
          return;
        }

        // Fewer than three landmark pairs: nothing is stored and the buttons come back.
        RxLogWriter.LOG.debug("No coordinates to init match!");
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if(m_ProgressMonitor != null)
            {
              m_ProgressMonitor.close();
            }

            if (m_HintStep >= 6)
            {
              m_ButtonOK.setEnabled(true);
            }

            m_ButtonCancel.setEnabled(true);
            m_ButtonStepBack.setEnabled(true);
          }
        });
      }
    });
    m_STLMatch.start();
  }

/**
 * Replaces each voxel of diff with a gradient magnitude: absolute central differences along x, y
 * and z (edges reuse the centre value) are summed and divided by 10, then squared, divided by 10
 * and capped at 2000. Differences of 300, 100 and 0 give 40, then 160.
 */
private void createGradientVolume(short[][] diff)
{
  short[][] diffbuff = new short[2][m_XSize * m_YSize];
  int yxs, yxsx, cv, v1, v2, v3, v4, v5, v6, gx, gy, gz, gsum, dd, currbuff;

  currbuff = 0;

  for (int z = 0; z < m_ZSize; z++)
  {
    for (int y = 0; y < m_YSize; y++)
    {
      yxs = y * m_XSize;
      for (int x = 0; x < m_XSize; x++)
      {
        yxsx = yxs + x;
        cv = diff[z][yxs + x];
        v1 = (x > 0) ? diff[z][yxsx - 1] : cv;
        v2 = (x < m_XSize - 1) ? diff[z][yxsx + 1] : cv;
        gx = v1 - v2;

        if (gx < 0) gx = -gx;

        v3 = (y > 0) ? diff[z][yxsx - m_XSize] : cv;
        v4 = (y < m_YSize - 1) ? diff[z][yxsx + m_XSize] : cv;
        gy = v3 - v4;

        if (gy < 0) gy = -gy;

        v5 = (z > 0) ? diff[z - 1][yxsx] : cv;
        v6 = (z < m_ZSize - 1) ? diff[z + 1][yxsx] : cv;
        gz = v5 - v6;

        if (gz < 0) gz = -gz;

        gsum = (gx + gy + gz) / 10;

        dd = (gsum * gsum) / 10;

        if (dd > 2000) dd = 2000;

        diffbuff[currbuff][yxsx] = (short) dd;
      }
    }

    // a slice's gradient is written back once the next slice no longer needs its original values
    {
      if (currbuff == 0) currbuff = 1;
      else currbuff = 0;

      // Two slice buffers alternate: after slice z is computed, slice z−1 is copied back because
      // no later slice reads its input values. The last slice's result is never copied, so that
      // slice keeps its input values.
      if (z > 0)System.arraycopy(diffbuff[currbuff], 0, diff[z - 1], 0, diffbuff[0].length);
    }
  }
}

/**
 * Scores one translation for adivs³ rotations: every cloud point is shifted by the offset into
 * this thread's scratch buffer, rotated about x, y, then z, moved back by the rotation centre and
 * summed from the gradient volume. A new best above maxvi stores the offset relative to the centre
 * and the three angles in m_Positions[ft]; the running best is returned.
 */
private double rotate(
  double arangestartz,
  double arangestarty,
  double arangestartx,
  int adivs,
  double astep,
  double xoff,
  double yoff,
  double zoff,
  short[][] diff,
  int ft,
  double maxvi,
  boolean interp)
{
  Point3d[][] tpoints = m_TPointCloud[ft];

  for (int ll = 0; ll < 3; ll++)
  {
    Point4d[] opoints = m_PointCloud[ll];
    Point3d[] tp = tpoints[ll];

    // Shifting once per call keeps the innermost loop to rotation and sampling only.
    for (int m = 0; m < m_CloudCount; m++)
    {
      tp[m].x = opoints[m].x + xoff;
      tp[m].y = opoints[m].y + yoff;
      tp[m].z = opoints[m].z + zoff;
    }
  }

  double pp180 = Math.PI / 180.0;
  double radz, anglez = 0.0;
  double rady, angley = 0.0;
  double radx, anglex = 0.0;
  double cx, sx, cy, sy, cz, sz;
  double nox, noy, noz, nofftox, nofftoy, nofftoz;
  double maxv = maxvi;
  double grads = 0.0;

  anglez = arangestartz;

  // Angles start at the given values and step by astep: adivs 4, astep 2 and start −4 give −4, −2,
  // 0 and 2.
  for (int ii = 0; ii < adivs; ii++)
  {
    radz = anglez * pp180;
    cz = Math.cos(radz);
    sz = Math.sin(radz);
    angley = arangestarty;

    for (int jj = 0; jj < adivs; jj++)
    {
      rady = angley * pp180;
      cy = Math.cos(rady);
      sy = Math.sin(rady);
      anglex = arangestartx;

      for (int kk = 0; kk < adivs; kk++)
      {

        radx = anglex * pp180;
        cx = Math.cos(radx);
        sx = Math.sin(radx);

        grads = 0;
        for (int ll = 0; ll < 3; ll++)
        {
          Point3d[] tp = tpoints[ll];

          for (int m = 0; m < m_CloudCount; m++)
          {
            nox = tp[m].x;
            noy = tp[m].y;
            noz = tp[m].z;

            nofftoy = noy * cx - noz * sx;
            nofftoz = noy * sx + noz * cx;
            noy = nofftoy;
            noz = nofftoz;

            nofftoz = noz * cy - nox * sy;
            nofftox = noz * sy + nox * cy;
            noz = nofftoz;
            nox = nofftox;

            nofftox = nox * cz - noy * sz;
            nofftoy = nox * sz + noy * cz;
            noy = nofftoy;
            nox = nofftox;

            nox += m_RotCenterX;
            noy += m_RotCenterY;
            noz += m_RotCenterZ;
            // The interpolated path samples without a bounds check here; the other path lets
            // points outside the volume add nothing and truncates coordinates to voxel indices.
            if (interp)
            {
              grads+=StitchDialog.interpBIL(nox,noy,noz,m_XSize,m_YSize,diff);
              continue;
            }         

            try
            {
              if (noz >= 0 && noz < m_ZSize
                && noy >= 0 && noy < m_YSize
                && nox >= 0 && nox < m_XSize)
              {
                grads += (double) (diff[(int) noz][m_XSize * (int) noy + (int) nox]);
              }

            }
            catch (Exception ex)
            {
              RxLogWriter.LOG.error(ex);
            }
          }
        }

        if (grads > maxv)
        {
          maxv = grads;

          // Stored as the translation relative to the current placement: x index 7 in the coarse
          // pass gives xoff = 2 − centre and records 2.
          m_Positions[ft][0] = xoff + m_RotCenterX;
          m_Positions[ft][1] = yoff + m_RotCenterY;
          m_Positions[ft][2] = zoff + m_RotCenterZ;
          m_Positions[ft][3] = anglex;
          m_Positions[ft][4] = angley;
          m_Positions[ft][5] = anglez;
        }

        anglex += astep;
      }

      angley += astep;
    }

    anglez += astep;
  }

  return maxv;
}


/**
 * Stores the current overlay with a copy of an earlier model's fitting matrix, so both get the
 * same placement without sharing one Matrix4d object. Requires a loaded m_overlayToImport;
 * DEFAULT_COLOR_USE_EXISTING is used unless the overlay is textured.
 */
public void onUseExisting(SurfaceOverlayModel model)
{
  // handle color problems with textures /vertex colors
  int color = DEFAULT_COLOR_USE_EXISTING;
  if (m_overlayToImport.getTextureImage() != null && m_overlayToImport.getTexCoordsF() != null)
  {
    color = DEFAULT_COLOR_WITH_TEXTURE;
  }

  m_overlayToImport.getSurfaceOverlay().setColor(color);

  // add the export model to image
  Matrix4d matrix = model.getFittingMatrix();
  // clone the matrix as we pass it further
  m_overlayToImport.setMatrix(new Matrix4d(matrix), 1);

  addImportedModelToImage();
}

/**
 * Restores the shared panel's render settings and releases resources before the base class closes
 * the dialog; it is also used to close after a reused fit.
 */
@Override
public void onCancel()
{
  m_RayTracingPanel.revertBall();
  m_RayTracingPanel.revertBall();
  m_RayTracingPanel.revertBall();

  m_RayTracingPanel.m_Divisor = m_OldDivisor;
  m_RayTracingPanel.m_RendQual = m_OldRendQual;

  m_RayTracingPanel.setVoxelTraceCount(m_OldVoxelTraceCount);

  clear();

  super.onCancel();
}

/**
 * Empties the IO-scan branch group to remove the preview; does nothing before a preview exists.
 */
private void hidePreviewShape()
{
  if (m_PreviewShape != null)
  {
    RxBranchGroup rbg = null;
    try
    {
      // get the scan branch group
      Node n = m_RendPanel.getCubeRenderer().getIOScanSwitch().getChild(0);
      // check if the node is an RxBranchGroup
      if (n != null && (n instanceof RxBranchGroup))
      {
        rbg = (RxBranchGroup) n;
        rbg.removeAllChildren();
      }
    }
    catch (Exception x) {}
  }
}

/**
 * Creates the preview shape from the surface model on first use, otherwise reuses its geometry,
 * and copies the current m_vertices into it as a new coordinate array.
 */
private Shape3D createOrUpdatePreviewShape()
{
  GeometryArray geom = null;
  
  if (m_PreviewShape == null)
  {
    geom = m_SurfaceModel.generateGeometry();
    Appearance appearance = RxMeshTools.createIOScanAppearance(new Color(DEFAULT_COLOR));
    m_PreviewShape = new Shape3D(geom, appearance);
  
  }
  else
  {
    geom = (GeometryArray) m_PreviewShape.getGeometry();
  }

  // vertices to float
  float[] verticesF = new float[m_vertices.length * 3];
    
  int i = 0;
  // The float copy is installed by reference with setCoordRefFloat, which Java3D accepts only for
  // BY_REFERENCE geometry.
  for (Point3d vertex : m_vertices)
  {
    verticesF[i++] = (float) vertex.x;
    verticesF[i++] = (float) vertex.y;
    verticesF[i++] = (float) vertex.z;
  }

  // update vertices
  geom.setCoordRefFloat(verticesF);

  return m_PreviewShape;
}

/**
 * Sets overlay type and model label from the type combo (0 dental model → 4, 1 crown → 7), the jaw
 * position from the position combo, a comment from the file name, and visible and locked flags,
 * then stores it through the action controller. Returns false after showing an error when storing
 * yields no model; the callers here ignore the result.
 */
private boolean addImportedModelToImage()
{
  switch(m_ImportType.getSelectedIndex())
  {
    case 0:
    default:
    {
      m_overlayToImport.getSurfaceOverlay().setOverlayType(4);
      m_overlayToImport.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);
    }
    break;
    case 1:
    {
      m_overlayToImport.getSurfaceOverlay().setOverlayType(7);
      m_overlayToImport.getSurfaceOverlay().setModel(ResImg.L_CROWN);
    }
    break;
      
  }
  
  int pos = m_ImportPos.getSelectedIndex();
  if (pos >= 1)
  {
    if (pos == 1)
    {
      m_overlayToImport.getSurfaceOverlay().setDataPosition(1);
    }
    else
    {
      m_overlayToImport.getSurfaceOverlay().setDataPosition(2);
    }
  }
  
  // set the comments to the model
  if (m_ImplantComment != null)
  {
    // m_ImplantComment already holds a file name; getName keeps only the last path part in any
    // case.
    File file = new File(m_ImplantComment);
    String comment = file.getName();
    m_overlayToImport.getSurfaceOverlay().setCommentText(comment);
  }
  else
  {
    m_overlayToImport.getSurfaceOverlay().setCommentText("Imported Model");
  }

  m_overlayToImport.setVisible(true);
  m_overlayToImport.setLocked(true);
  
  SurfaceOverlayModel som = m_ActionController.addSurfaceOverlay(m_overlayToImport);
  
  if (som == null)
  {
    JOptionPane.showMessageDialog(this, "Failed to store imported model to database",
                                      "Error Importing 3D model File", JOptionPane.ERROR_MESSAGE);
            
    RxLogWriter.LOG.debug("Failed to store imported model to database");

    return false;
  }
  
  return true;
}
}
