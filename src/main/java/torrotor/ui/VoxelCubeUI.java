/*
 * Builds and runs a three-plane slice explorer for a voxel volume: three ScrollPanel slice views
 * keyed "X", "Y" and "Z", plus an optional shared renderer panel, laid out in two columns beside a
 * control column of collapsible sections managed by a PanelFiFo. Image, module, slice and
 * action-mode events arrive through the listener methods and update the layout, the resampling
 * combo, the lookup table and the selection state. View state is written as ViewAttrib lists keyed
 * by attribute type and axis in getViewAttributes and read back in setView, so the two must change
 * together. Layout goes through maximizeComponent's two-step enlarge-then-solo cycle and
 * restorePanels, which share m_TwoStepOn, m_RestoringNeeded and the size stored by
 * componentResized. AI segmentation, airways extraction, quickshot and jaw segmentation startup
 * run on their own threads, and the MPR methods paint panels into JPG or PNG bytes and replay
 * mouse input on them.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.orca_ai.OrcaAI;
import torrotor.orca_ai.OrcaAIImage;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryTestVolumeGenerator;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * The constructor runs create_GUI, which registers the instance with m_Controller for slice and
 * mode changes under the "E" key, so the events it handles there are those routed to the explorer
 * or to every key.
 */
public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener {

  private static final long serialVersionUID = 1L;
  /**
   * Id of the image whose stored values were last applied. setImageVisible re-applies views,
   * resampling and default panels only when the current image id differs. It is reset to 0 when
   * cube 0 is cleared, so loading the same image again applies its settings again.
   */
  private int m_CurrentImageId;
  private ScrollPanel m_PanelX;
  private ScrollPanel m_PanelY;
  private ScrollPanel m_PanelZ;
  private JPanel m_ContainerX;
  private JPanel m_ContainerY;
  private JPanel m_ContainerZ;
  private JPanel m_ContainerR;
  /**
   * Gate for restorePanels: when false, restorePanels returns at once. Every layout change sets it
   * to true, and only a restorePanels call with stillNeeded false sets it back to false.
   */
  private boolean m_RestoringNeeded = true;

  private JPanel m_CenterPanel;
  JPanel m_CenterPanelLeft;
  JPanel m_CenterPanelRight;
  private JToggleButton m_ButtonVFront;
  private JToggleButton m_ButtonVBack;
  private JToggleButton m_ButtonVLeft;
  private JToggleButton m_ButtonVRight;
  private JToggleButton m_ButtonVUp;
  private JToggleButton m_ButtonVDown;
  /**
   * The six mirror listeners are kept in fields so resetViewSwitchButtons can detach them, set the
   * default selection, and attach each one exactly once.
   */
  private ActionListener m_FrontVListener;
  private ActionListener m_BackVListener;
  private ActionListener m_RightVListener;
  private ActionListener m_LeftVListener;
  private ActionListener m_UpVListener;
  private ActionListener m_DownVListener;
  private JToggleButton m_CropButton;
  private JToggleButton m_RegionGrowButton;
  private JToggleButton m_FreeRegionGrowButton;
  private JToggleButton m_JawTrackingDlgButton;
  private JToggleButton m_JawSegmentationDlgButton;
  protected JToggleButton m_GuideModeButton;
  private JToggleButton m_ButtonIOScanImport;
  private JButton m_AirwaysButton;

  private AbstractButton m_SoftResetButton;
  private AbstractButton m_3DFilterButton;

  private JButton m_orcaAIAlgoCTLaunchButton;
  private OrcaAI m_orcaAI;
  /**
   * Volatile because the AI worker thread clears it in its finally block, while launchOrcaAI reads
   * and sets it on the event thread.
   */
  private volatile boolean m_orcaAIRunning;

  private AirwaysToolDialog m_AirwaysToolDialog;

  private JToggleButton m_ResliceDlgButton;
  private Action m_ActionQuickshot;

  private RegionGrowDlg m_RegionGrowDlg;
  private FreeRegionGrowDlg m_FreeRegionGrowDlg;
  private JawTrackingDlg m_JawSegmentationDlg;
  private JPanel m_JawSegmentationFiFoLabel;
  private JPanel m_JawTrackingFiFoLabel;
  private JPanel m_ToothSegmentationFiFoLabel;
  private ToothSegmentationControlPanel m_ToothSegmentationControl;
  private JPanel m_ToothSegmentationBasePanel;
  protected JawObjectBrowserGroup m_JawObjGrp;

  /**
   * Public flags returned by reReconstruct and useHUCorrection. No method here writes them, so
   * they hold whatever outside code assigns.
   */
  public boolean m_ReReconstruct;
  public boolean m_HUCorrection;

  private ReslicerDlg m_ReSlicerDlg;
  private JPanel m_JawSegmentationPanel;
  private JPanel m_ToothSegmentationPanel;
  /**
   * FiFo indices of the jaw and tooth segmentation sections. They stay 0 when their feature is
   * off, and in that case openDefaultPanels still opens index 0 because it tests i == 0 first.
   */
  private int m_JawSegmentationFifoIndex;
  private int m_ToothSegFifoIndex;

  protected AirwaysTool m_AirwaysTool;

  /**
   * The AI section exists only when its installation directory is found in create_GUI, so
   * m_AIPanel and m_AILabelPanel stay null otherwise.
   */
  private Component m_AIPanel;
  private int m_AIFifoIndex;

  private JPanel m_AILabelPanel;

  private JButton m_orcaAIAlgo3DTeethLaunchButton;

  private JButton m_orcaAIAlgo3DBonesLaunchButton;
  /**
   * Read once in the constructor from the accuracy-test property. When set, it adds the
   * test-volume button and lets jaw segmentation start the surgery path without the dental model
   * count check.
   */
  boolean isAccuracyMode_ = false;
  static Logger logger = Logger.getLogger(VoxelCubeUI.class);

  /**
   * Construction order matters: m_PanelFiFo must exist before create_GUI, because every control
   * section registers with it there. Local settings load after the widgets exist. registerCommands
   * comes last, and its command looks up m_ButtonIOScanImport each time it runs.
   */
  public VoxelCubeUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController) {
    super(owner, imageController.getExplorerOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
    m_JawSegmentationFifoIndex = 0;
    m_ToothSegFifoIndex = 0;
    isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
    m_PanelFiFo = new PanelFiFo(true);
    create_GUI();
    module.loadLocalSettings();
    m_Selected = true;
    registerCommands();
  }

  /**
   * Sub-toolbar id that the base class uses to place the rendering controls of this UI.
   */
  protected int getRenderingToolbarSubID(){
    return belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_RENDERER;
  }

  /**
   * "E" is the module key this UI passes to every controller call, writes into view attributes,
   * and compares against in module-change events and view names.
   */
  public String getUIKey() {
    return "E";
  }

  @Override
public CView3d createRadiologyView(String name){
  CView3d view = null;
  try {
    view = m_Orientations[0].getView(this);
    view.setViewName(name);
    view.setViewType(7);
    LinkedList<ViewAttrib> viewAttributes = this.getViewAttributes(view.getViewID(), true);
    LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();

    if (crossAttribs != null) {
      viewAttributes.addAll(crossAttribs);
    }

    ViewAttrib viewAttr = new ViewAttrib();
    viewAttr.setViewID(view.getViewID());
    viewAttr.setAttribType(28);
    viewAttr.setStringValue(this.getUIKey());
    viewAttributes.add(viewAttr);

    view.setViewAttributes(viewAttributes);

  } catch (Exception e) {
    RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ", e);
    RxLogWriter.LOG.catching(e);
  }

  return view;
}

  @Override
  public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
    LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
    ViewAttrib viewAttr = createViewAttrib(viewId, 4,
                                           "Z", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Z"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 5,
                                "Z", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Z"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 4,
                                "X", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("X"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 5,
                                "X", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("X"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 4,
                                "Y", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Y"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 5,
                                "Y", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Y"))).doubleValue());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 54,
                                "X", m_PanelX.getMirrorMode() ? 1 : 0);
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 54,
                                "Y", m_PanelY.getMirrorMode() ? 1 : 0);
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 54,
                                "Z", m_PanelZ.getMirrorMode() ? 1 : 0);
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6,
                                "Z", m_PanelZ.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7,
                                "Z", m_PanelZ.getRowCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6,
                                "Y", m_PanelY.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7,
                                "Y", m_PanelY.getRowCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 6,
                                "X", m_PanelX.getPanelCnt());
    attributes.add(viewAttr);
    viewAttr = createViewAttrib(viewId, 7,
                                "X", m_PanelX.getRowCnt());
    attributes.add(viewAttr);

    // A sharpen value of 0 is left out. setView falls back to sharpen 0 when attribute 22 is
    // missing, so leaving it out restores the same result.
    if (m_ImageController.getSharpen() != 0) {
      viewAttr = createViewAttrib(viewId, 22,
                                  getUIKey(), m_ImageController.getSharpen());
      attributes.add(viewAttr);
    }

    // Renderer values are keyed by the UI key rather than by an axis. setView reads them with
    // getViewAttribute(type) without a key, and it treats a missing attribute 13 as having no
    // renderer state at all.
    if (includeRenderer && m_RendererPanel != null) {
      viewAttr = createViewAttrib(viewId, 13,
                                  getUIKey(), m_ImageController.getRendBrightness());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 14,
                                  getUIKey(), m_ImageController.getRendContrast());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 12,
                                  getUIKey(), m_ImageController.getRendThreshold(0));
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 11,
                                  getUIKey(), m_ImageController.getRendTransparency(0));
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 27,
                                  getUIKey(), m_ImageController.getRendMode());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 15,
                                  getUIKey(), m_ImageController.getRendRotation());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 16,
                                  getUIKey(), m_ImageController.getRendTilt());
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 17,
                                  getUIKey(), m_ImageController.getRendScale());
      attributes.add(viewAttr);
      double rendCut = m_ImageController.getRendCut();
      viewAttr = createViewAttrib(viewId, 18,
                                  getUIKey(), rendCut);
      attributes.add(viewAttr);
      // The renderer translation is split into attributes 19, 20 and 21 for x, y and z. setView
      // rebuilds the Vector3d from those three in the same order.
      Vector3d translation = m_ImageController.getRendTranslation();
      viewAttr = createViewAttrib(viewId, 19,
                                  getUIKey(), translation.x);
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 20,
                                  getUIKey(), translation.y);
      attributes.add(viewAttr);
      viewAttr = createViewAttrib(viewId, 21,
                                  getUIKey(), translation.z);
      attributes.add(viewAttr);

    }

    // The sub-view attributes of all three axes are appended last. setViewSubAttributes reads them
    // back by option id.
    String[] moduleKeys = new String[]{"X", "Y", "Z"};
    attributes.addAll(this.getViewSubAttributes(viewId, moduleKeys));

    return attributes;
  }

  /**
   * Only event id 3 is handled. With rendering enabled, the shared renderer panel is moved into
   * m_ContainerR when this UI's key is the target and taken out again otherwise. Every branch
   * updates m_Selected and the controller's generation state, so slice images are produced only
   * for the selected UI.
   */
  public void moduleChangePerformed(ModuleChangeEvent event) {
    int id = event.getID();
    event.on();
    if (id == 3) {
      m_Controller.setDefaultEditState(getUIKey());
      m_CurrentModel2D = null;
      if (m_RendereringEnabled && m_RendererPanel != null) {
        m_CropButton.setSelected(false);
        if (event.getModuleKey() == this.getUIKey()) {
          boolean found = false;
          // The shared renderer panel may still sit in the container from an earlier visit. The
          // scan keeps addMaximizeButton from registering the actions a second time.
          for (Component c : m_ContainerR.getComponents()) {
            if (c == m_RendererPanel) {
              found = true;
            }
          }
          if (!found) {
            m_ContainerR.add(m_RendererPanel);
            m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
          } else {
            RxLogWriter.LOG.debug("VoxelCubeUI:moduleChangePerformed:rendering panel already added to current UI");
          }
          m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
          m_Selected = true;
          m_Controller.setGenerationState(this.getUIKey(), m_ImageController.imageAvailable());
          m_Controller.moduleVisible(this.getUIKey());

          // Sizes are recomputed only on the first visit or when the renderer was just put back,
          // because those are the cases where the layout has changed.
          if (m_FirstVisit || !found) {  // first activation of the module, or the renderer was added now
            this.setSizes();
            m_FirstVisit = false;
          }
          this.updateRendButtonStates();
          this.updateRendSliderValues();
          updateRenderingPlaneVisibility();
          // Set so that the next restorePanels call rebuilds the layout with the renderer in its
          // new state.
          m_RestoringNeeded = true;
          return;
        } else {
          m_Selected = false;
          m_Controller.setGenerationState(this.getUIKey(), false, 0);
          m_RestoringNeeded = true;
          // When another UI takes over, the maximize actions are removed before the panel is
          // detached, so the other UI can add its own when it adds the panel.
          m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
          m_ContainerR.remove(m_RendererPanel);
          return;
        }
      } else if (event.getModuleKey() == this.getUIKey()) {
        m_Selected = true;
        m_Controller.setGenerationState(this.getUIKey(), m_ImageController.imageAvailable(), 0);
        return;
      }
      m_Selected = false;
      m_Controller.setGenerationState(this.getUIKey(), false, 0);
    }
  }

  /**
   * Dispatches on the image event id. Id 4 stores the current state as a type 2 view of cube 0
   * through addVoxelCubeView. setStoredValues later picks the first type 2 view, so this is the
   * state that comes back when the image is shown again.
   */
  public void imageChangePerformed(ImageChangeEvent event) {
    int id = event.getID();
    if (id == 1) {
      this.updateViews();
    } else if (id == 4) {
      CView3d view = m_Orientations[0].getView(this);
      view.setViewName("");
      view.setViewType(2);
      LinkedList<ViewAttrib> attributes = this.getViewAttributes(view.getViewID(), true);
      LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
      if (crossAttribs != null) {
        attributes.addAll(crossAttribs);
      }
      view.setViewAttributes(attributes);
      m_ImageController.addVoxelCubeView(0, view, 2);
    } else if (id == 3) {
      int cubeId = event.getCubeId();
      // Clearing cube 0 also forgets the current image id and closes all panels, so the next
      // setImageVisible treats any image as new.
      if (cubeId == 0) {
        m_CurrentImageId = 0;
        this.closeAllPanels();
      }
      m_Controller.clearData(getUIKey(), cubeId);
    } else if (id == 2) {
      this.setImageVisible();
      if (m_RendererPanel != null) {
        this.updateRendButtonStates();
      }
      // Local setting 506 is read with default 0, and only the value 1 turns on rotation around
      // the cross.
      int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
      m_Controller.rotateAroundCross(rotateAroundCross == 1);
    } else if (id == 5) {
      this.resetCursor();
    } else if (id == 6) {
      // The sliders work in units of 16 controller values: a controller window of 4096 becomes 256
      // on the window slider. The constructor divides the default window and level the same way.
      int window = m_ImageController.getWindowValue() / 16;
      int level = m_ImageController.getLevelValue() / 16;
      int sharpen = m_ImageController.getSharpen();
      this.setWindow(window);
      this.setLevel(level);
      this.setSharpen(sharpen);
      m_Controller.lookupTableChanged(this.getUIKey());
    } else if (id == 7) {
      // The combo index is the thickness in voxels minus one, so a thickness of 3 selects index 2.
      // The last combo entry is never chosen here, since sliceChangePerformed uses it for unequal
      // axes. The resampling listener is detached during the programmatic change, and the
      // controller is updated directly instead.
      ImageController ic = (ImageController) event.getSource();
      int index = ic.getThickness() - 1;
      int comboIndex = m_ComboResample.getSelectedIndex();
      if (index != comboIndex && index != m_ComboResample.getItemCount() - 1) {
        m_ComboResample.removeActionListener(m_ResamplingAction);
        m_ComboResample.setSelectedIndex(index);
        m_ComboResample.addActionListener(m_ResamplingAction);
        m_Controller.setThicknessInVoxels(this.getUIKey(), index + 1);
      }
    }
  }

  /**
   * The base class handles the event first. Ids 37 and 46 both maximize the axis named by the
   * event's module key, and keys other than X, Y and Z are ignored.
   */
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
    super.actionModeChangePerformed(event);
    int id = event.getID();
    boolean on = event.on();
    if (id == 32) {
      m_PrevCubeEditMode = true;
      m_EditCubeButton.setSelected(m_PrevCubeEditMode);
    } else if (id == 69) {
      if (on) {
        openRegionGrowDialog();
      } else {
        m_CurrentModel2D = null;
      }
    } else if (id == 78) {
      if (!on) {
        // Turning the free region grow mode off from outside disposes its dialog and clears the
        // button, which keeps the button state in step with the mode.
        m_FreeRegionGrowDlg.dispose();
        m_FreeRegionGrowButton.setSelected(false);
      }
    } else if (id == 37) {
      String moduleKey = event.getModuleKey();
      if (moduleKey.equals("X")) {
        maximizeX();
      } else if (moduleKey.equals("Y")) {
        maximizeY();
      } else if (moduleKey.equals("Z")) {
        maximizeZ();
      }
    } else if (id == 46) {
      String moduleKey = event.getModuleKey();
      if (moduleKey.equals("X")) {
        maximizeX();
      } else if (moduleKey.equals("Y")) {
        maximizeY();
      } else if (moduleKey.equals("Z")) {
        maximizeZ();
      }
    } else if (id == 77) {
      m_Orientations[0].setRotationAroundCross(on);
    }
  }

  /**
   * For id 12 from an explorer key, when the event's change state is false, the resampling combo
   * is brought in line with the slice model. Each axis gives thickness divided by pixel size minus
   * one, rounded to two digits: with a pixel size of 0.2 and a thickness of 0.6 the value is 2.
   * Equal values on all three axes select that index, clamped to the last entry. Unequal values
   * select the last entry.
   */
  public void sliceChangePerformed(SliceChangeEvent event) {
    int id = event.getID();
    if (id == 12) {
      String moduleKey = event.getKey();
      if (!Constant3D.keyOfExplorer(moduleKey)) {
        return;
      }
      if (!event.getChangeState()) {
        // Panoramic slice models also send this event, but they are not SliceModel sources for the
        // explorer combo, so they are ignored before the cast.
        if(event.getSource() instanceof SliceModelPanoramic){
          return;
        }
        SliceModel sc = (SliceModel) event.getSource();
        int current = m_ComboResample.getSelectedIndex();
        double axial = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Z") / sc.getPixelSize() - 1));
        double sagittal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("X") / sc.getPixelSize() - 1));
        double coronal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Y") / sc.getPixelSize() - 1));

        if (axial == sagittal && axial == coronal) {
          // The current index is compared with a double, so a fractional value such as 1.5 never
          // matches. It is then truncated by the cast below and selects index 1.
          if (current == axial) {
            return;
          }
          // The resampling listener is detached so that the programmatic selection does not feed
          // back into a new thickness change.
          m_ComboResample.removeActionListener(m_ResamplingAction);

          if (m_ComboResample.getItemCount() - 1 < axial) {
            m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
          } else {
            m_ComboResample.setSelectedIndex((int) axial);
          }
          m_ComboResample.addActionListener(m_ResamplingAction);
        } else {
          m_ComboResample.removeActionListener(m_ResamplingAction);
          m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
          m_ComboResample.addActionListener(m_ResamplingAction);
        }
      }
    }
  }

  /**
   * Builds the widgets in dependency order. The three slice panels and their listener
   * registrations come first. The renderer is hooked up only if the Java 3D canvas class loads.
   * The center layout puts Y above Z on the left and X above the renderer on the right. The
   * control sections get consecutive FiFo indices in the order adjust, tools, optional jaw,
   * optional tooth, annotation, optional AI, optional renderer, and then the object browser last.
   */
  private void create_GUI() {

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    m_ActionRestore = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        restorePanels(false, true);
      }
    };

    m_ActionMaxR = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        maximizeR();
      }
    };

    // ---------- rendering
    m_ActionQuickshot = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        Thread invertThread = new Thread(new Runnable() {
          public void run() {
            try {
              m_RendererPanel.onQuickshot(true);
              Thread.sleep(200);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  m_RendererPanel.onQuickshot(false);
                  SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                      IPrintablePanel[] panels = {m_RendererPanel};
                      boolean colorImg = CLocalSettings.getIntVal(530, 1) == 1;
                      boolean highRes = CLocalSettings.getIntVal(531, 0) == 1;
                      boolean largeFonts = CLocalSettings.getIntVal(533, 0) == 1;
                      boolean printAsShown = CLocalSettings.getIntVal(534, 0) == 1;
                      PrintOptions options = new PrintOptions(colorImg, highRes, largeFonts, printAsShown);

                      onQuickshot(panels, 1, false, true, false, false, options);
                    }
                  });
                }
              });
            } catch (Exception e) {
              RxLogWriter.LOG.catching(e);
            }
          }
        });
        invertThread.start();
      }
    };

    // ------------------------------------ CENTER PANELS

    m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "X");
    m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "Y");
    m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "Z");
    // Each ScrollPanel and this UI listen for slice changes under the "E" key, so changes made
    // through m_Controller reach all three views.
    m_Controller.addSliceChangeListener(this.getUIKey(), m_PanelX);
    m_Controller.addSliceChangeListener(this.getUIKey(), m_PanelY);
    m_Controller.addSliceChangeListener(this.getUIKey(), m_PanelZ);
    m_Controller.addSliceChangeListener(this.getUIKey(), this);
    m_Controller.addModeChangeListener(this.getUIKey(), this);

    if (m_RendereringEnabled) {
      try {
        // Loading the Java 3D canvas class by name checks that the library is present. If it is
        // missing, the Throwable catch also takes NoClassDefFoundError or similar errors from the
        // renderer calls, and the renderer stays without its buttons and listeners.
        Class.forName("javax.media.j3d.Canvas3D");
        m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
        m_RendererPanel.addQuickshotButton(m_ActionQuickshot);
        m_Controller.addSliceChangeListener(this.getUIKey(), m_RendererPanel);
        m_Controller.addModeChangeListener(this.getUIKey(), m_RendererPanel);
        m_Controller.addAnnotationChangeListener(this.getUIKey(), m_RendererPanel);
        m_ImageController.addImageChangeListener(m_RendererPanel);
        m_Controller.addJawTrackingModelChangeListener(m_RendererPanel);
      } catch (Throwable t) {
        RxLogWriter.LOG.debug("Java3D Init Error");
        RxLogWriter.LOG.error(t);
      }
    }

    m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ContainerX.add(m_PanelX);
    m_ContainerX.setOpaque(false);

    m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ContainerY.add(m_PanelY);
    m_ContainerY.setOpaque(false);

    m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ContainerZ.add(m_PanelZ);
    m_ContainerZ.setOpaque(false);

    m_CenterPanel = new JPanel();
    m_CenterPanel.setLayout(new BoxLayout(m_CenterPanel, BoxLayout.X_AXIS));
    m_CenterPanel.setAlignmentX(0.0f);
    m_CenterPanel.setAlignmentY(0.0f);

    m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanelLeft.setOpaque(false);
    m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanelRight.setOpaque(false);
    m_CenterPanel.add(m_CenterPanelLeft);
    m_CenterPanel.add(m_CenterPanelRight);
    m_CenterPanelLeft.add(m_ContainerY);
    m_CenterPanelRight.add(m_ContainerX);
    m_CenterPanelLeft.add(m_ContainerZ);
    m_ContainerX.setOpaque(false);
    m_ContainerY.setOpaque(false);
    m_ContainerZ.setOpaque(false);
    // When rendering is enabled but no renderer panel was passed, a message label takes the
    // renderer's slot and m_ContainerR stays null. Later layout code checks m_ContainerR for null
    // for this reason.
    if (m_RendererPanel == null) {
      if (m_RendereringEnabled) {
        JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
        m_CenterPanelRight.add(label);
      }
    } else {
      m_ContainerR = createRendPanel(true);
      m_ContainerR.setBackground(Color.BLACK);
      m_CenterPanelRight.add(m_ContainerR);
      m_ContainerR.setOpaque(false);
    }
    add(m_CenterPanel);
    setBackground(Color.BLACK);

    // ---------- CONTROL PANEL

    m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ControlPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    Border inner = new RoundedBorder(10, 1.5f, cyrerex.LAFConstants.TOOLBAR_BORDER_DARK);
    Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);

    m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
    m_Img3DModule.setControlPanel(this.getUIKey(), m_ControlPanel);
    m_ControlPanel.setOpaque(false);

    belsatec.ui.RomexisToolBar.registerMainToolBar(m_ControlPanel, belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, "3D Explorer");

    {   //------------- ADJUST PANEL

      // Each section gets the next FiFo index, and each label's mouse listener captures its own
      // final copy. Opening is refused without an image for the adjust, tools, renderer and object
      // browser sections. The annotation and AI sections open without an image.
      int fifoIndex = 0;
      m_AdjustPanel = createAdjustPanel();
      m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
      m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
      m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent me) {
          if (m_AdjustPanel.isVisible()) {
            m_PanelFiFo.close(0);
          } else if (m_ImageController.imageAvailable()) {
            m_PanelFiFo.open(0);
          }
        }
      });
      m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 0, false);
      m_AdjustPanel.setVisible(false);
      m_ControlPanel.add(m_AdjustLabelPanel);
      m_ControlPanel.add(m_AdjustPanel);
      m_ControlPanel.add(Box.createVerticalStrut(2));

      fifoIndex++;
      final int toolsFifoIndex = fifoIndex;

      m_EToolsPanel = createToolsPanel();
      m_EToolsLabelPanel = getExpandLabelPanel("Tools", true);
      m_EToolsPanel = UITools.wrapInStrutPanel(m_EToolsPanel);
      m_EToolsLabelPanel.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent me) {
          if (m_EToolsPanel.isVisible()) {
            m_PanelFiFo.close(toolsFifoIndex);
          } else if (m_ImageController.imageAvailable()) {
            m_PanelFiFo.open(toolsFifoIndex);
          }
        }
      });
      m_PanelFiFo.addElement(fifoIndex, m_EToolsPanel, m_EToolsLabelPanel, 0, false);
      m_EToolsPanel.setVisible(false);
      m_ControlPanel.add(m_EToolsLabelPanel);
      m_ControlPanel.add(m_EToolsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(2));
      fifoIndex++;

      // The jaw section is built only when jaw tracking or segmentation is enabled together with
      // rendering. Its labels sit inside the panel itself, so no clickable label is added to the
      // control column, and onJawSegmentationDialog opens it.
      if ((m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled() || this.m_Img3DModule.isSegmentationEnabled()) && m_Img3DModule.isRenderingEnabled()) {
        m_JawSegmentationFifoIndex = fifoIndex;
        m_JawSegmentationPanel = createJawSegmentationPanel();
        m_JawSegmentationPanel.setVisible(false);
        m_ControlPanel.add(m_JawSegmentationPanel);
        m_PanelFiFo.addElement(m_JawSegmentationFifoIndex, m_JawSegmentationPanel, m_JawSegmentationFiFoLabel, 0, false);
        fifoIndex++;
      }

      // The tooth segmentation section has no clickable label either. onToothSegmentation opens
      // it, and closeToothSegmentationPanel closes it.
      if (this.m_Img3DModule.isSegmentationEnabled()) {
        m_ToothSegFifoIndex = fifoIndex;
        m_ToothSegmentationPanel = createToothSegmentationPanel();
        m_ToothSegmentationPanel.setVisible(false);
        m_ControlPanel.add(m_ToothSegmentationPanel);
        m_PanelFiFo.addElement(m_ToothSegFifoIndex, m_ToothSegmentationPanel, m_ToothSegmentationFiFoLabel, 0, false);
        fifoIndex++;
      }


      /*annotation panel begin*/
      final int annoFifoIndex = fifoIndex;

      m_AnnotationsPanel = createAnnotationToolPanel();
      m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
      m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);
      m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent me) {
          if (m_AnnotationsPanel.isVisible()) {
            m_PanelFiFo.close(annoFifoIndex);
          } else {
            m_PanelFiFo.open(annoFifoIndex);
          }
        }
      });
      m_PanelFiFo.addElement(annoFifoIndex, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
      m_AnnotationsPanel.setVisible(false);
      m_AnnotationsPanel.setOpaque(false);
      m_ControlPanel.add(m_ToolsLabelPanel);
      m_ControlPanel.add(m_AnnotationsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(2));
      /*annotation panel end*/

      fifoIndex++;

      // the AI tools are shown only when their installation directory exists
      Path path = Paths.get("c:\\programdata\\acmedental\\orca");
      boolean aiEnabled = Files.exists(path);

      // m_AIFifoIndex is assigned even when the AI tools are absent. It then equals the index of
      // the next section, because fifoIndex does not advance.
      m_AIFifoIndex = fifoIndex;
      if (aiEnabled) {
        m_AIPanel = createAIPanel();
        m_AIPanel = UITools.wrapInStrutPanel(m_AIPanel);
        m_AIPanel.setVisible(false);
        m_AILabelPanel = getExpandLabelPanel("AI Tools", true);
        m_AILabelPanel.addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent me) {
            if (m_AIPanel.isVisible()) {
              m_PanelFiFo.close(m_AIFifoIndex);
            } else {
              m_PanelFiFo.open(m_AIFifoIndex);
            }
          }
        });
        m_PanelFiFo.addElement(m_AIFifoIndex, m_AIPanel, m_AILabelPanel, 0, false);
        m_ControlPanel.add(m_AILabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AIPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        fifoIndex++;
      }

      if (m_RendererPanel != null) {
        final int rendFifoIndex = fifoIndex;
        m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
        m_RendPanel = createRendCntlPanel(true);
        m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
        // The renderer settings combo is inserted at position 0 of the renderer control panel, and
        // a 2-pixel strut goes at position 1 below it, before the panel is wrapped.
        m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
        m_RendPanel.add(Box.createVerticalStrut(2), 1);

        m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

        m_RendLabelPanel.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent me) {
            if (m_RendPanel.isVisible()) {
              m_PanelFiFo.close(rendFifoIndex);
            } else if (m_ImageController.imageAvailable()) {
              m_PanelFiFo.open(rendFifoIndex);
            }
          }
        });
        m_PanelFiFo.addElement(rendFifoIndex, m_RendPanel, m_RendLabelPanel, 18, false);
        m_RendPanel.setVisible(false);
        m_ControlPanel.add(m_RendLabelPanel);
        m_ControlPanel.add(m_RendPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));
        fifoIndex++;
      }
      // The object browser is registered with the final fifoIndex, after every optional section,
      // so it is always the last FiFo element.
      addObjectBrowserGroup(fifoIndex);
    }
    // Each slider listener takes the other value from the image controller rather than from its
    // slider, rebuilds the lookup table, and then announces the change.
    m_WindowSliderChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int window = updateWindowLabel();
        int level = m_ImageController.getLevelValue();
        m_ImageController.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
    m_LevelSliderChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int level = updateLevelLabel();
        int window = m_ImageController.getWindowValue();
        m_ImageController.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

    m_SharpenSliderChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int sharpen = updateSharpenLabel();

        m_ImageController.setSharpen(sharpen);
        m_ImageController.lookupTableChanged();
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    // Defaults go through the same division by 16 as image event 6, so slider positions match
    // controller values.
    this.setWindow(m_ImageController.getDefaultWindow() / 16);
    this.setLevel(m_ImageController.getDefaultLevel() / 16);
    this.setSharpen(m_ImageController.getDefaultSharpen());
    // Zoom mode starts on, matching m_ButtonZoom, which createAdjustButtonPanel creates already
    // selected.
    m_Controller.setZoomMode(this.getUIKey(), true);
  }

  /**
   * Three buttons in one row, each of which calls launchOrcaAI with one OrcaAI.Type. The type
   * decides which algorithm runs and which results are added to the controller.
   */
  private Component createAIPanel() {
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    AbstractAction action = null;
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        launchOrcaAI(OrcaAI.Type.TEETH);
      }
    };

    m_orcaAIAlgo3DTeethLaunchButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_ai_segmentation.png"), ResImg3D.loadIcon("i_ai_segmentation_s.png"), ResImg3D.loadIcon("i_ai_segmentation.png"), "AI Tooth Segmentation", false, "OrcaAI Launch");
    UsageTrackingTools.register(m_orcaAIAlgo3DTeethLaunchButton, "AI Tooth Segmentation");

    basePanel.add(m_orcaAIAlgo3DTeethLaunchButton);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        launchOrcaAI(OrcaAI.Type.BONES);
      }
    };

    m_orcaAIAlgo3DBonesLaunchButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_ai_jaw.png"), ResImg3D.loadIcon("i_ai_jaw_s.png"), ResImg3D.loadIcon("i_ai_jaw.png"), "AI Jaw Segmentation", false, "OrcaAI Launch");
    UsageTrackingTools.register(m_orcaAIAlgo3DBonesLaunchButton, "AI Jaw Segmentation");

    basePanel.add(m_orcaAIAlgo3DBonesLaunchButton);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        launchOrcaAI(OrcaAI.Type.NERVES);
      }
    };
    m_orcaAIAlgoCTLaunchButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_ai_nerve.png"), ResImg3D.loadIcon("i_ai_nerve_s.png"), ResImg3D.loadIcon("i_ai_nerve.png"), "AI Nerve Segmentation", false, "OrcaAI Launch");

    UsageTrackingTools.register(m_orcaAIAlgoCTLaunchButton, "AI Nerve Segmentation");
    basePanel.add(m_orcaAIAlgoCTLaunchButton);

    basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    basePanel.setAlignmentX(0.5f);
    basePanel.setOpaque(false);
    return basePanel;
  }

  /**
   * Uses the module's maximum size as the center area, which also resets the layout through
   * componentResized.
   */
  public void setSizes() {
    Dimension dim = m_Img3DModule.getMaxSize();
    this.componentResized(dim);
  }

  /**
   * Stores the new center size that maximizeComponent and restorePanels divide up, and caps the
   * FiFo at that height. It then forces one restore with stillNeeded false, so m_RestoringNeeded
   * is false afterwards.
   */
  public void componentResized(java.awt.Dimension size) {
    m_CenterPanelWidth = size.width;
    m_CenterPanelHeight = size.height;
    if (m_PanelFiFo != null) {
      m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
    }
    m_RestoringNeeded = true;
    this.restorePanels(false, false);
  }
  int times = 0;

  /**
   * Opens sections from the last index down to 0 and skips the two segmentation indices. With jaw
   * at 2 and tooth at 3, every section except 2 and 3 opens. Index 0 is always opened, even when a
   * disabled segmentation feature left its index at 0.
   */
  public void openDefaultPanels() {
    int max = m_PanelFiFo.getPanelCount() - 1;
    // the segmentation panels are not opened by default
    for (int i = max; i >= 0; i--) {
      if (i == 0) {
        m_PanelFiFo.open(i);
      } else if (i != m_ToothSegFifoIndex && i != m_JawSegmentationFifoIndex) {
        m_PanelFiFo.open(i);
      }
    }
  }

  /**
   * Container for the renderer. With addRenderer false, it is an empty horizontal panel into which
   * moduleChangePerformed can later add the shared renderer.
   */
  protected JPanel createRendPanel(boolean addRenderer) {
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    if (addRenderer) {
      basePanel.add(m_RendererPanel);
    }
    return basePanel;
  }

  /**
   * Sends the three plane toggles to the renderer. The combined XYZ toggle is shown selected only
   * when all three single planes are selected.
   */
  protected void updateRenderingPlaneVisibility() {
    m_RendererPanel.onShowExplorerPlanes(
            m_ButtonXPlane.isSelected(),
            m_ButtonYPlane.isSelected(),
            m_ButtonZPlane.isSelected());
    m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
  }

  // -------------------------- rendering section ----------------------------------------------

  private void createViewSwitchButtons() {
    // Builds three mutually exclusive pairs: selecting one button clears its partner and sets the
    // mirror flag of an axis, where front, left and up pass true. Left also mirrors Y. The
    // listeners are only stored here, and resetViewSwitchButtons attaches them.
    m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_front_32.png"), ResImg3D.loadIcon("i_skull_front_32_s.png"),
            ResImg3D.loadIcon("i_skull_front_32_h.png"), null, "ResOrtho.TIP_VIEW_FRONT", true);
    m_FrontVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVBack.setSelected(false);
        m_Controller.mirrorView("Y", true);
      }
    };

    m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_back_32.png"), ResImg3D.loadIcon("i_skull_back_32_s.png"),
            ResImg3D.loadIcon("i_skull_back_32_h.png"), null, "ResOrtho.TIP_VIEW_BACK", true);
    m_BackVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVFront.setSelected(false);
        m_Controller.mirrorView("Y", false);
      }
    };

    m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_left_32.png"), ResImg3D.loadIcon("i_skull_left_32_s.png"),
            ResImg3D.loadIcon("i_skull_left_32_h.png"), null, "ResOrtho.TIP_VIEW_LEFT", true);
    m_ButtonVLeft.setAlignmentY(0.0f);
    m_LeftVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVRight.setSelected(false);
        m_Controller.mirrorView("Y", true);
        m_Controller.mirrorView("X", true);
      }
    };

    m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"),
            ResImg3D.loadIcon("i_skull_right_32_h.png"), null, "ResOrtho.TIP_VIEW_RIGHT", true);
    m_ButtonVRight.setAlignmentY(0.0f);
    m_RightVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVLeft.setSelected(false);
        m_Controller.mirrorView("X", false);
      }
    };


    m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_top_32.png"), ResImg3D.loadIcon("i_skull_top_32_s.png"),
            ResImg3D.loadIcon("i_skull_top_32_h.png"), null, "ResOrtho.TIP_VIEW_TOP", true);
    m_ButtonVUp.setAlignmentY(0.0f);
    m_UpVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVDown.setSelected(false);
        m_Controller.mirrorView("Z", true);
      }
    };

    m_ButtonVDown = (JToggleButton) ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_bottom_32.png"), ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
            ResImg3D.loadIcon("i_skull_bottom_32_h.png"), null, "ResOrtho.TIP_VIEW_BOTTOM", true);
    m_ButtonVDown.setAlignmentY(0.0f);
    m_DownVListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        m_ButtonVUp.setSelected(false);
        m_Controller.mirrorView("Z", false);
      }
    };

  }

  /**
   * Sets the default selection of left, up and front. The listeners are removed first and added
   * after, so each is attached exactly once, even on the first call when none were attached yet.
   */
  private void resetViewSwitchButtons() {
    m_ButtonVLeft.removeActionListener(m_LeftVListener);
    m_ButtonVRight.removeActionListener(m_RightVListener);
    m_ButtonVUp.removeActionListener(m_UpVListener);
    m_ButtonVDown.removeActionListener(m_DownVListener);
    m_ButtonVFront.removeActionListener(m_FrontVListener);
    m_ButtonVBack.removeActionListener(m_BackVListener);

    m_ButtonVLeft.setSelected(true);
    m_ButtonVRight.setSelected(false);
    m_ButtonVUp.setSelected(true);
    m_ButtonVDown.setSelected(false);
    m_ButtonVFront.setSelected(true);
    m_ButtonVBack.setSelected(false);

    m_ButtonVLeft.addActionListener(m_LeftVListener);
    m_ButtonVRight.addActionListener(m_RightVListener);
    m_ButtonVUp.addActionListener(m_UpVListener);
    m_ButtonVDown.addActionListener(m_DownVListener);
    m_ButtonVFront.addActionListener(m_FrontVListener);
    m_ButtonVBack.addActionListener(m_BackVListener);
  }

  // ---------------------------- end rendering section ----------------------------------------------
  public Model2D getCurrentModel2D() {
    return m_CurrentModel2D;
  }

  /**
   * Only a model that reports viewType() is deleted, by looking up the stored view with the
   * model's annotation number. Other models and a null model are left alone.
   */
  public void deleteCurrentModel2D() {
    if (m_CurrentModel2D != null) {
      if (m_CurrentModel2D.viewType()) {
        // delete
        CView3d view = m_Controller.getView(this.getUIKey(), m_CurrentModel2D.getAnnotationNumber());
        this.deleteView(view);
      }
    }
  }

  /**
   * Image generation is switched off while the view is applied, and switched back on only if
   * adjustGenerationState is set. Type 4 views skip the gamma, window and level part. Types 1, 2
   * and 7 restore the full per-axis state and the renderer. Type 4 restores only the axes named in
   * its key. All types then restore the slice positions.
   */
  public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
    View3d view = cview.getView3d();
    m_Controller.setGenerationState(this.getUIKey(), false);
    m_Orientations[0].setView(cview);
    m_Orientations[0].cubeTurned(true);
    int type = Integer.valueOf(view.getViewType());
    int sharpen = 0;
    if (type != 4) {
      double gamma = view.getViewGamma();

      // A gamma of 0 or less is not applied, but it is still passed to updateLookupTable below.
      if (gamma > 0) {
        m_ImageController.setGammaValue(view.getViewGamma());
      }
      int level = view.getViewLevel();
      int window = view.getViewWindow();

      ViewAttrib viewAttr = cview.getViewAttribute(22, this.getUIKey());
      if (viewAttr != null) {
        sharpen = viewAttr.getIntValue();
      }

      // Level and window become lower and upper bounds: a level of 1000 with a window of 400 gives
      // 800 and 1200. A negative level or window leaves the lookup table untouched, and only
      // setsliders decides whether that is logged.
      if (setsliders && level >= 0 && window >= 0) {
        m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
        m_ImageController.setSharpen(sharpen);
        m_ImageController.lookupTableChanged();
      } else if (setsliders) {
        RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
      }
    }
    try {

      // The name is split on ":" once. Only the type 4 branch uses the second part, which is the
      // module key.
      String[] sp = view.getViewName().split(":");
      if (type == 2 || type == 1 || type == 7) {
        try {
          // Distance, thickness and mirror flags of Z are optional, and a missing mirror flag
          // means not mirrored. The grid and the X and Y values that follow are required, and a
          // missing one is caught as a NullPointerException below.
          ViewAttrib viewAttr = cview.getViewAttribute(5, "Z");

          if (viewAttr != null) {
            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Z");
          }
          viewAttr = cview.getViewAttribute(4, "Z");
          if (viewAttr != null) {
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Z");
          }
          viewAttr = cview.getViewAttribute(54, "X");
          if (viewAttr != null) {
            m_Controller.mirrorView("X", viewAttr.getIntValue() == 1);
          } else {
            m_Controller.mirrorView("X", false);
          }
          viewAttr = cview.getViewAttribute(54, "Y");
          if (viewAttr != null) {
            m_Controller.mirrorView("Y", viewAttr.getIntValue() == 1);
          } else {
            m_Controller.mirrorView("Y", false);
          }
          viewAttr = cview.getViewAttribute(54, "Z");
          if (viewAttr != null) {
            m_Controller.mirrorView("Z", viewAttr.getIntValue() == 1);
          } else {
            m_Controller.mirrorView("Z", false);
          }

          viewAttr = cview.getViewAttribute(6, "Z");
          int panelCnt = viewAttr.getIntValue();
          viewAttr = cview.getViewAttribute(7, "Z");
          int rowCnt = viewAttr.getIntValue();
          // The grid is given as columns and rows: 6 panels in 2 rows gives 3 columns. A stored
          // row count of 0 throws ArithmeticException, which the NullPointerException catch does
          // not take. The outer catch logs it, and the slice positions are then not restored.
          m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);
          viewAttr = cview.getViewAttribute(5, "Y");
          m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Y");
          viewAttr = cview.getViewAttribute(4, "Y");
          m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Y");
          viewAttr = cview.getViewAttribute(6, "Y");
          panelCnt = viewAttr.getIntValue();
          viewAttr = cview.getViewAttribute(7, "Y");
          rowCnt = viewAttr.getIntValue();
          m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);
          viewAttr = cview.getViewAttribute(5, "X");
          m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "X");
          viewAttr = cview.getViewAttribute(4, "X");
          m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "X");
          viewAttr = cview.getViewAttribute(6, "X");
          panelCnt = viewAttr.getIntValue();
          viewAttr = cview.getViewAttribute(7, "X");
          rowCnt = viewAttr.getIntValue();
          m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);
        } catch (NullPointerException n) {
          RxLogWriter.LOG.error(n);
          m_Controller.adjustDistance(2, false, "X");
          m_PanelX.setGridSize(1, 1, true);
          m_Controller.adjustDistance(2, false, "Y");
          m_PanelY.setGridSize(1, 1, true);
          m_Controller.adjustDistance(2, false, "Z");
          m_PanelZ.setGridSize(1, 1, true);
        }

        // Renderer state is restored only when attribute 13 exists. After that, attributes 14, 12,
        // 11 and 15 to 21 are required. Only the render mode (27) falls back, to 2.
        ViewAttrib viewAttr = cview.getViewAttribute(13);
        if (m_RendererPanel != null && viewAttr != null) {
          int val = viewAttr.getIntValue();
          m_ImageController.setRendBrightness(val);
          viewAttr = cview.getViewAttribute(14);
          val = viewAttr.getIntValue();
          m_ImageController.setRendContrast(val);

          viewAttr = cview.getViewAttribute(12);
          val = viewAttr.getIntValue();
          m_ImageController.setRendThreshold(0, val);

          viewAttr = cview.getViewAttribute(11);
          val = viewAttr.getIntValue();
          m_ImageController.setRendTransparency(0, val);

          viewAttr = cview.getViewAttribute(27);
          if (viewAttr != null) {
            val = viewAttr.getIntValue();
          } else {
            val = 2;
          }
          m_ImageController.setRendMode(val);

          viewAttr = cview.getViewAttribute(15);
          double dval = viewAttr.getDoubleValue();
          m_ImageController.setRendRotation(dval);
          viewAttr = cview.getViewAttribute(16);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendTilt(dval);
          viewAttr = cview.getViewAttribute(17);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendScale(dval);
          viewAttr = cview.getViewAttribute(18);
          dval = viewAttr.getDoubleValue();
          m_ImageController.setRendCut(dval);
          Vector3d translation = new Vector3d();
          viewAttr = cview.getViewAttribute(19);
          translation.x = viewAttr.getDoubleValue();
          viewAttr = cview.getViewAttribute(20);
          translation.y = viewAttr.getDoubleValue();
          viewAttr = cview.getViewAttribute(21);
          translation.z = viewAttr.getDoubleValue();
          m_ImageController.setRendTranslation(translation);

          if (m_RendererPanel != null) {
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
          }
        }

        // Sub-view options are restored only for types 1, 2 and 7, which are the types that
        // getViewAttributes output is stored under.
        setViewSubAttributes(cview);
      } else if (type == 4) {
        try {
          // only the orientations named in the view key are restored
          if (sp[1].endsWith("Z") || sp[1].equals(this.getUIKey())) {
            ViewAttrib viewAttr = cview.getViewAttribute(5, "Z");
            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Z");
            viewAttr = cview.getViewAttribute(4, "Z");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Z");
            viewAttr = cview.getViewAttribute(6, "Z");
            int panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(7, "Z");
            int rowCnt = viewAttr.getIntValue();
            m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);
          }

          if (sp[1].endsWith("Y") || sp[1].equals(this.getUIKey())) {
            ViewAttrib viewAttr = cview.getViewAttribute(5, "Y");
            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "Y");
            viewAttr = cview.getViewAttribute(4, "Y");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "Y");
            viewAttr = cview.getViewAttribute(6, "Y");
            int panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(7, "Y");
            int rowCnt = viewAttr.getIntValue();
            m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);
          }

          if (sp[1].endsWith("X") || sp[1].equals(this.getUIKey())) {
            ViewAttrib viewAttr = cview.getViewAttribute(5, "X");
            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "X");
            viewAttr = cview.getViewAttribute(4, "X");
            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "X");
            viewAttr = cview.getViewAttribute(6, "X");
            int panelCnt = viewAttr.getIntValue();
            viewAttr = cview.getViewAttribute(7, "X");
            int rowCnt = viewAttr.getIntValue();
            m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);
          }
        } catch (NullPointerException n) {
          RxLogWriter.LOG.error(n);
          m_Controller.adjustDistance(2, false, "X");
          m_Controller.adjustThickness(.3, false, "X");
          m_PanelX.setGridSize(1, 1, true);
          m_Controller.adjustDistance(2, false, "Y");
          m_Controller.adjustThickness(.3, false, "Y");
          m_PanelY.setGridSize(1, 1, true);
          m_Controller.adjustDistance(2, false, "Z");
          m_Controller.adjustThickness(.3, false, "Z");
          m_PanelZ.setGridSize(1, 1, true);
        }
      }

      // For each axis, attribute 23 is preferred. Otherwise the View3d's own slice index is used
      // if it is not negative. If neither is present, the slice stays where it was.
      ViewAttrib viewAttrib = cview.getViewAttribute(23, "X");

      if (viewAttrib != null) {
        double slice = viewAttrib.getDoubleValue();
        m_Controller.sliceChange("X", slice, false);
      } else if (view.getSliceX() >= 0) {
        m_Controller.sliceChange("X", view.getSliceX(), false);
      }
      viewAttrib = cview.getViewAttribute(23, "Y");
      if (viewAttrib != null) {
        double slice = viewAttrib.getDoubleValue();
        m_Controller.sliceChange("Y", slice, false);
      } else if (view.getSliceY() >= 0) {
        m_Controller.sliceChange("Y", view.getSliceY(), false);
      }

      viewAttrib = cview.getViewAttribute(23, "Z");
      if (viewAttrib != null) {
        double slice = viewAttrib.getDoubleValue();
        m_Controller.sliceChange("Z", slice, false);
      } else if (view.getSliceZ() >= 0) {
        m_Controller.sliceChange("Z", view.getSliceZ(), false);
      }
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    if (adjustGenerationState) {
      m_Controller.setGenerationState(this.getUIKey(), m_Selected && m_ImageController.imageAvailable());
    }
  }

  /**
   * For each sub-view option id, every stored attribute is sent to the controller with its own
   * module key. View positions are stored offset by 1000, so position 1002 restores sub-view 2.
   */
  private void setViewSubAttributes(CView3d cview) {
    int[] attrIds = SliceViewOptions.SLICEVIEWOPTS;
    for (int attrId : attrIds) {
      ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
      for (ViewAttrib att : viewAttrList) {
        String moduleKey = att.getModuleKey();
        double subVal = att.getDoubleValue();
        int subPos = att.getViewPosition() - 1000;
        m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
      }
    }
  }

  /**
   * An unknown key returns the empty list created first, not null.
   */
  protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
    ArrayList<Integer> panelIds = new ArrayList<Integer>();
    if (moduleKey.equals("X")) {
      panelIds = m_PanelX.getVisiblePanelPositions();
    } else if (moduleKey.equals("Y")) {
      panelIds = m_PanelY.getVisiblePanelPositions();
    } else if (moduleKey.equals("Z")) {
      panelIds = m_PanelZ.getVisiblePanelPositions();
    }
    return panelIds;
  }


  /**
   * The image caches of all three panels are dropped before the UI is shown, so the first paint
   * renders fresh images instead of ones cached while hidden.
   */
  public void setVisible(boolean aFlag) {
    if (aFlag) {
      this.m_PanelX.resetImageCaches();
      this.m_PanelY.resetImageCaches();
      this.m_PanelZ.resetImageCaches();
    }
    super.setVisible(aFlag);
  }

  /**
   * A null cursor makes each component use its parent's cursor again.
   */
  private void resetCursor() {
    this.setCursor(null);
    m_PanelX.setCursor(null);
    m_PanelY.setCursor(null);
    m_PanelZ.setCursor(null);
  }

  /**
   * Returns every explorer setting to its default while generation is off: orientation, jaw
   * tracking, renderer crop and values, levels, resampling index 2, thickness, distance, grid,
   * zoom and overlay. The resampling listener is not detached here, so the combo's action
   * listeners run for index 2. Cube edit mode is turned back on only when no jaw or tooth
   * segmentation session is running.
   */
  public void resetView() {
    m_Controller.setGenerationState(this.getUIKey(), false);
    m_Orientations[0].resetView(true);
    m_Orientations[0].cubeTurned(true);
    m_Controller.resetJawTracking();
    if (m_RendererPanel != null) {
      m_RendererPanel.resetCropRawImage();
      m_ImageController.setDefaultRendValues(0);
      updateRendSliderValues();
      updateRendValues();
      m_RendererPanel.updateViewOperations();
    }
    m_ImageController.setDefaultLevels();
    m_ComboResample.setSelectedIndex(2);
    m_Controller.setDefaultView(this.getUIKey());
    setDefaultThicknessValues("X");
    setDefaultThicknessValues("Y");
    setDefaultThicknessValues("Z");
    setDefaultDistanceValues("X");
    setDefaultDistanceValues("Y");
    setDefaultDistanceValues("Z");
    setDefaultGridSize("X");
    setDefaultGridSize("Y");
    setDefaultGridSize("Z");
    m_Controller.setZoomMode(getUIKey(), true);
    m_Controller.showOverlay(getUIKey(), true);
    m_ButtonShowOLns.setSelected(true);
    m_ButtonZoom.setSelected(true);

    this.m_Controller.setGenerationState(this.getUIKey(), m_Selected && m_ImageController.imageAvailable());
    if (!this.jawSegmentationIsOn()) {
      if (!this.toothSegmentationIsOn()) {
        m_EditCubeButton.setSelected(true);
        m_Controller.setCubeEditMode(this.getUIKey(), true, 0);
      }
    }
    // The no-argument restorePanels passes stillNeeded true, so the layout is rebuilt whenever
    // m_RestoringNeeded is already set, and the flag stays set.
    restorePanels();
  }

  public CImage getCurrentImage() {
    return m_ImageController.getCImage();
  }

  /**
   * Does nothing without an image, not even turning generation back on. For a new image id it
   * applies resampling, pushes a pending cropped raw image back to the renderer, resets data,
   * restores stored values, updates the soft tissue overlay, annotations and views, and opens the
   * default sections. Generation is enabled only for the selected UI.
   */
  protected void setImageVisible() {
    m_Controller.setGenerationState(this.getUIKey(), false);
    if (m_ImageController.imageAvailable()) {
      if (m_RendererPanel != null) {
        m_RendererPanel.updateImageParameters();
      }
      double pixelSize = m_ImageController.getPixelSizeMM();

      int id = m_ImageController.getCImage().getImageID();
      if (m_CurrentImageId != id) {      // set image values only when a different image is set
        m_CurrentImageId = id;

        // A pixel size of 0 or less leaves the resampling combo as it is. A changed pixel size is
        // stored and passed as true, so the resampling values are rebuilt for it.
        if (pixelSize > 0) {
          // -1 because selIndex starts with 0
          int index = m_ImageController.getThickness() - 1;

          if (pixelSize != m_PixelSize) {
            m_PixelSize = pixelSize;
            setResamplingValues(index, true);
          } else {
            setResamplingValues(index, false);
          }
        }
        if (m_RendererPanel != null) {
          if (m_RendererPanel.getCropRawImage() != null) {
            m_RendererPanel.setImageToRenderer(m_RendererPanel.getCropRawImage());
            m_RendererPanel.resetCropRawImage();
          }
        }
        m_Controller.resetData(this.getUIKey());

        setStoredValues();
        if (m_ImageController.getSoftTissueOverlay(0) != null && m_RendererPanel != null) {
          m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), false);
        }
        this.updateViews();
        this.openDefaultPanels();
      }
      m_Controller.setGenerationState(this.getUIKey(), m_Selected && m_ImageController.imageAvailable());
    }
  }

  public void setDefaultEditState() {
    m_Controller.setDefaultEditState(this.getUIKey());
  }

  /**
   * Matches each type 4 view to its annotation and collects type 1 user views, both only for
   * explorer keys. Type 4 names have at least three ":" parts, and the first part must parse as an
   * integer annotation number. The result replaces the controller's annotation map and the
   * annotation and view browsers.
   */
  public void updateViews() {
    CImage image = m_ImageController.getCImage();
    if (image == null) {
      return;
    }
    LinkedList<CAnnotation> cannos = image.getActiveCAnnotations();
    Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
    LinkedList<CView3d> views = image.getActive3DViews();
    Vector<CView3d> userViews = new Vector<CView3d>();
    int viewId = 0;
    for (CView3d view : views) {
      if (view.getViewType() == 4) {
        if (cannos != null) {
          // An annotation is matched to its view by the linked view id first.
          // Views stored without a linked id are matched by the annotation number
          // taken from the view name.
          viewId = view.getViewID();
          String[] sp = view.getViewName().split(":");
          if (sp.length > 2) {
            String moduleKey = sp[1];
            if (Constant3D.keyOfExplorer(moduleKey) && cannos != null) {
              int annoNum = Integer.parseInt(sp[0]);
              CAnnotation numbered = null;
              // A view id of 0 means no link is stored. Annotations with view id 0 are also
              // skipped, so two unlinked entries never match each other.
              if (viewId != 0) {
                int viewIdAnno = 0;

                for (CAnnotation anno : cannos) {
                  viewIdAnno = anno.getAnnotation().getViewID();
                  if (viewIdAnno != 0) {
                    if (viewId == viewIdAnno) {
                      numbered = anno;
                      break;
                    }
                  }
                }
              }
              // Find by number
              if (numbered == null) {
                for (CAnnotation anno : cannos) {
                  if (anno.getAnnotationNumber() == annoNum) {
                    // ignore a deleted annotation (status == 3)
                    if (anno.getStatus() == 3) {
                      continue;
                    }
                    // A number match counts only when the annotation and the view share the same
                    // updated date. When the dates differ, the view is marked with status 3 and
                    // the search stops at that annotation.
                    if (anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
                      numbered = anno;
                    } else {
                      view.setStatus(3);
                    }
                    break;
                  }
                }
              }
              // If a second view maps to an annotation number already in the map, the earlier view
              // is removed. Both views get status 3 and the annotation is set deleted, so neither
              // view stays linked.
              if (numbered != null) {
                int num = numbered.getAnnotationNumber();
                boolean add = true;
                CView3d brokenView = null;
                for (CView3d cv
                        : annotations.keySet()) {
                  CAnnotation cann = annotations.get(cv);
                  if (cann.getAnnotationNumber() == num) {
                    add = false;
                    brokenView = cv;
                    break;
                  }
                }

                if (add) {
                  annotations.put(view, numbered);
                }
                // broken annotation links
                if (brokenView != null) {
                  annotations.remove(brokenView);
                  brokenView.setStatus(3); // mark as deleted
                  numbered.setDeleted();
                  view.setStatus(3);
                }
              }
            }
          }
        }
      } else if (view.getViewType() == 1) {
        // User views need a ":" part with an explorer key. Names without a key are not listed
        // here, although setViews shows them in the menu.
        String[] sp = view.getViewName().split(":");
        if (sp.length > 1) {
          String moduleKey = sp[1];
          if (Constant3D.keyOfExplorer(moduleKey)) {
            userViews.add(view);
          }
        }
      }
    }
    m_Controller.setAnnotations(this.getUIKey(), annotations);
    m_AnnotationObjBGrp.updateAnnotations(annotations);
    m_ViewObjBGrp.updateViews(userViews);
    image = null;
  }

  /**
   * Applies the first type 2 view, which is what image event 4 stores, with sliders set but
   * without touching the generation state. When there are no views or no type 2 view, resetView
   * sets the defaults instead.
   */
  public void setStoredValues() {
    boolean useDefaults = true;
    LinkedList<CView3d> views = m_ImageController.getViews(true);
    if (views != null) {
      find:
      for (CView3d view : views) {
        if (view.getViewType() == 2) {
          setView(0, view, false, true);
          useDefaults = false;
          break find;
        }
      }
    }
    if (useDefaults) {
      resetView();
    }
  }

  public int[] getLookupTable() {
    return m_ImageController.getRGBLookupTable();
  }

  /**
   * Rebuilds the table from the controller's own window and level and notifies only the explorer
   * key, without touching the sliders.
   */
  public void refreshLookupTable() {
    int window = m_ImageController.getWindowValue();
    int level = m_ImageController.getLevelValue();
    m_ImageController.updateLookupTable(window, level);
    m_Controller.lookupTableChanged(this.getUIKey());
  }

  public boolean reReconstruct() {
    return m_ReReconstruct;
  }

  public boolean useHUCorrection() {
    return m_HUCorrection;
  }

  public ActionController getController() {
    return m_Controller;
  }

  public void lookupTableChanged() {
    m_Controller.lookupTableChanged(this.getUIKey());
  }

  /**
   * Checks the key with contains in the order X, Y, Z, R, so a key holding several letters returns
   * the first match: "EOY" returns the Y panel. "R" returns the Z panel. Any other key throws
   * IllegalArgumentException.
   */
  public SlicePanel getPanel(String key) {
    if (key.contains("X")) {
      return (SlicePanel) m_PanelX.getPanel();
    }
    if (key.contains("Y")) {
      return (SlicePanel) m_PanelY.getPanel();
    }
    if (key.contains("Z")) {
      return (SlicePanel) m_PanelZ.getPanel();
    }
    if (key.contains("R")) {
      return (SlicePanel) m_PanelZ.getPanel();
    }
    throw new java.lang.IllegalArgumentException();
  }

  /**
   * Compares by identity with the CubeOrientation direction constants. An equal but different
   * object does not match and throws.
   */
  public SlicePanel getPanel(Object dir) {
    if (dir == CubeOrientation.DIR_X) {
      return (SlicePanel) m_PanelX.getPanel();
    }
    if (dir == CubeOrientation.DIR_Y) {
      return (SlicePanel) m_PanelY.getPanel();
    }
    if (dir == CubeOrientation.DIR_Z) {
      return (SlicePanel) m_PanelZ.getPanel();
    }
    throw new java.lang.IllegalArgumentException();
  }

  public int getSlice(Object dir) {
    if (dir == CubeOrientation.DIR_X) {
      return m_PanelX.getSlice();
    }
    if (dir == CubeOrientation.DIR_Y) {
      return m_PanelY.getSlice();
    }
    if (dir == CubeOrientation.DIR_Z) {
      return m_PanelZ.getSlice();
    }
    throw new java.lang.IllegalArgumentException();
  }

  public int getHelpCode() {
    return 540;
  }

  private void maximizeX() {
    maximizeComponent(m_ContainerX);
  }
  /**
   * m_TwoStepOn counts the maximize steps for m_TwoStepPanel: 0 is the normal grid, 1 is the
   * enlarged container with the others as thumbnails, and 2 is the container alone. restorePanels
   * resets it to 0.
   */
  int m_TwoStepOn = 0;
  JPanel m_TwoStepPanel = null;

  /**
   * Does nothing without an image. From state 0 it enlarges the container, from 1 it hides the
   * rest, and from 2 it restores the grid. With a center of 1200 by 900, the thumbnails get 300 by
   * 300 with a minimum of 10 by 300, and the enlarged container gets 900 by 900.
   */
  private void maximizeComponent(final JPanel container) {
    if (!m_ImageController.imageAvailable()) {
      return;
    }
    // A third request restores the grid with stillNeeded false, so m_RestoringNeeded ends false.
    if (m_TwoStepOn == 2) {
      m_RestoringNeeded = true;
      this.restorePanels(true, false);
      return;
    }
    // Asking for a different container while in step 1 starts over with step 1 for the new
    // container, instead of going solo.
    if (m_TwoStepOn == 1
            && m_TwoStepPanel != container) {
      m_TwoStepOn = 0;
    }

    int w = m_CenterPanelWidth;
    int h = m_CenterPanelHeight;
    int width = w / 2;
    int height = h / 3;
    final Dimension d = new Dimension(height, height);
    final Dimension d3 = new Dimension(10, height);
    final Dimension d2 = new Dimension(w - height, h);
    m_RestoringNeeded = true;

    if (m_TwoStepOn == 0) {
      // first step: the container is enlarged, the other panels are shown small on the right
      m_TwoStepOn++;
      m_TwoStepPanel = container;
      m_CenterPanelLeft.removeAll();
      m_CenterPanelLeft.add(container);

      m_CenterPanelRight.removeAll();
      if (container != m_ContainerY) {
        m_CenterPanelRight.add(m_ContainerY);
        m_ContainerY.setMinimumSize(d3);
        m_ContainerY.setPreferredSize(d);
        m_ContainerY.setMaximumSize(d);
      }
      if (container != m_ContainerX) {
        m_CenterPanelRight.add(m_ContainerX);
        m_ContainerX.setMinimumSize(d3);
        m_ContainerX.setPreferredSize(d);
        m_ContainerX.setMaximumSize(d);
      }
      if (container != m_ContainerZ) {
        m_CenterPanelRight.add(m_ContainerZ);
        m_ContainerZ.setMinimumSize(d3);
        m_ContainerZ.setPreferredSize(d);
        m_ContainerZ.setMaximumSize(d);
      }
      if (m_ContainerR != null) {
        if (container != m_ContainerR) {
          m_CenterPanelRight.add(m_ContainerR);
          m_ContainerR.setMinimumSize(d3);
          m_ContainerR.setPreferredSize(d);
          m_ContainerR.setMaximumSize(d);
        }
      }
      container.setPreferredSize(d2);
      container.setMaximumSize(d2);
      this.revalidate();
      // The maximize button states are updated on the next event turn. panelResized and the ray
      // tracing update are posted one turn later, so they run after the events already queued,
      // including the layout that revalidate schedules.
      SwingUtilities.invokeLater(() -> {
        if (container == m_ContainerY) {
          m_PanelY.setMaximizeButtonState(false);
        }
        if (container == m_ContainerX) {
          m_PanelX.setMaximizeButtonState(false);
        }
        if (container == m_ContainerZ) {
          m_PanelZ.setMaximizeButtonState(false);
        }
        if (m_ContainerR != null) {
          if (container == m_ContainerR) {
            m_RendererPanel.setIsMaximized(false);
          }
        }
        SwingUtilities.invokeLater(() -> {
          m_Controller.panelResized(getUIKey());
          if (m_ContainerR != null) {
             m_RendererPanel.updateRaytracing();
          }
        });
      });
    } else if (m_TwoStepOn == 1) {
      // second step: only the container is shown
      if (container != m_ContainerX) {
        // Step 2 only hides the other containers. They remain in the right column, so
        // restorePanels can show them again without re-creating them.
        m_ContainerX.setVisible(false);
      }
      if (container != m_ContainerY) {
        m_ContainerY.setVisible(false);
      }
      if (container != m_ContainerZ) {
        m_ContainerZ.setVisible(false);
      }
      if (m_ContainerR != null) {
        if (container != m_ContainerR) {
          m_ContainerR.setVisible(false);
        }
      }
      container.setVisible(true);
      this.revalidate();
      // The solo container gets the whole stored center size, which is set after revalidate, and
      // the panels learn their new size only from the panelResized call two event turns later.
      container.setPreferredSize(new Dimension(w, h));
      container.setMaximumSize(new Dimension(w, h));
      m_TwoStepOn++;
      SwingUtilities.invokeLater(() -> {
        SwingUtilities.invokeLater(() -> {
          m_Controller.panelResized(getUIKey());
          if (m_ContainerR != null) {
            m_RendererPanel.updateRaytracing();
          }
        });
      });
    }
  }

  private void maximizeY() {
    maximizeComponent(m_ContainerY);
  }

  private void maximizeZ() {
    maximizeComponent(m_ContainerZ);
  }

  protected void maximizeR() {
    maximizeComponent(m_ContainerR);
  }
  /**
   * The center size set by componentResized. Until that first call both are 0, and every layout
   * size computed from them is 0.
   */
  int m_CenterPanelWidth = 0;
  int m_CenterPanelHeight = 0;

  protected void restorePanels() {
    restorePanels(false, true);
  }

  /**
   * Returns at once unless m_RestoringNeeded is set. stillNeeded false clears the flag, and true
   * leaves it set for later calls. The grid is rebuilt with Y and Z on the left and X and the
   * renderer on the right, each at half the center size with a 6 by 6 minimum: a 1200 by 900
   * center gives 600 by 450 panels.
   */
  protected void restorePanels(boolean regenerate, boolean stillNeeded) {
    if (!m_RestoringNeeded) {
      return;
    }
    if (!stillNeeded) {
      m_RestoringNeeded = false;
    }
    m_TwoStepOn = 0;
    int w = m_CenterPanelWidth;
    int h = m_CenterPanelHeight;
    final Dimension d = new Dimension(w / 2, h / 2);
    final Dimension d2 = new Dimension(6, 6);

    m_CenterPanelLeft.removeAll();
    m_CenterPanelLeft.add(m_ContainerY);
    m_CenterPanelLeft.add(m_ContainerZ);
    m_CenterPanelRight.removeAll();
    m_CenterPanelRight.add(m_ContainerX);
    if (m_ContainerR != null) {
      m_CenterPanelRight.add(m_ContainerR);
    }
    m_ContainerX.setVisible(true);
    m_ContainerY.setVisible(true);
    m_ContainerZ.setVisible(true);
    if (m_ContainerR != null) {
      m_ContainerR.setVisible(true);
    }
    m_ContainerX.setMinimumSize(d2);
    m_ContainerX.setPreferredSize(d);
    m_ContainerX.setMaximumSize(d);
    m_PanelX.restore();
    m_ContainerY.setMinimumSize(d2);
    m_ContainerY.setPreferredSize(d);
    m_ContainerY.setMaximumSize(d);
    m_PanelY.restore();
    m_ContainerZ.setMinimumSize(d2);
    m_ContainerZ.setPreferredSize(d);
    m_ContainerZ.setMaximumSize(d);
    m_PanelZ.restore();
    if (m_ContainerR != null) {
      m_ContainerR.setMinimumSize(d2);
      m_ContainerR.setPreferredSize(d);
      m_ContainerR.setMaximumSize(d);
    }
    // panelResized and two layout passes run on later event turns. The painter size of the X panel
    // is logged before and after, which helps trace resize timing.
    SwingUtilities.invokeLater(() -> {
      this.m_Controller.panelResized(this.getUIKey());
      RxLogWriter.LOG.debug("SIZE:" + m_PanelX.getPanel().getSlicePanelPainter().getSize());
      invalidate();
      validate();
      revalidate();
      SwingUtilities.invokeLater(() -> {
        RxLogWriter.LOG.debug("SIZE:" + m_PanelX.getPanel().getSlicePanelPainter().getSize());

        invalidate();
        validate();
        revalidate();
      });
    });
    invalidate();
    validate();
    revalidate();

    // With a renderer present, the renderer container is added to the right column if it is
    // missing. The renderer is then marked not maximized, its canvas is set to its current size,
    // and it is given the half-size preferred dimension.
    if (m_RendererPanel != null) {
      boolean found = false;
      int c = m_CenterPanelRight.getComponentCount();
      for (int i = 0; i < c; i++) {
        java.awt.Component co = m_CenterPanelRight.getComponent(i);
        if (co == m_ContainerR) {
          found = true;
        }
      }
      if (!found) {
        try {
          m_CenterPanelRight.add(m_ContainerR);
        } catch (Exception eee) {
          RxLogWriter.LOG.catching(eee);
        }
      }

      m_RendererPanel.setIsMaximized(false);
      m_RendererPanel.setCanvasSize(m_RendererPanel.getSize());
      m_RendererPanel.setVisible(true);
      m_RendererPanel.setPreferredSize(d);
    }
    revalidate();
  }

  /**
   * Builds the adjust toolbar: zoom, cube edit, soft reset, overlay, histogram, and then crop
   * (only with a renderer), noise filter (not in viewer mode), export to panoramic (only with a
   * module) and user settings. Cube edit and crop join m_ExclusiveButtons. The popup list receives
   * the section title followed by the buttons.
   */
  protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
    Action action = null;
    AbstractButton button;
    boolean togglebutton = true;
    java.util.LinkedList<AbstractButton> buttonList = new java.util.LinkedList<AbstractButton>();
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
      }
    };
    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"),
            ResImg3D.loadIcon("i_zoom_s.png"), null, ResImg3D.TIP_ZOOM_MODE, togglebutton, "ResImg3D.TIP_ZOOM_MODE");
    m_ButtonZoom = (JToggleButton) button;
    m_ButtonZoom.setSelected(true);
    buttonList.add(button);
    if (m_Img3DModule != null) {
      action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          int cubeId = 0;
          AbstractButton button = (AbstractButton) e.getSource();
          // Cube edit mode is changed only when no jaw segmentation session is running or the user
          // agrees to cancel it.
          if (!canChangeEditState()) {
            return;
          }
          m_Controller.setCubeEditMode(getUIKey(), button.isSelected(), cubeId);
          unselectOtherExclusiveButtons(m_EditCubeButton);
        }
      };
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
              ResImg3D.loadIcon("i_edit_cube_pos_s.png"), null, ResImg3D.TIP_MOVE_ROTATE_VOLUME, togglebutton, "ResImg3D.TIP_MOVE_ROTATE_VOLUME");
      button.setSelected(true);
      buttonList.add(button);
      m_EditCubeButton = (JToggleButton) button;
      m_ExclusiveButtons.add(m_EditCubeButton);
    }


    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onResetOrientation();
      }
    };
    m_SoftResetButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_soft_reset.png"), ResImg3D.loadIcon("i_soft_reset_s.png"),
            null, ResImg3D.L_RESET_ORIENTATION, false, "ResImg3D.L_RESET_ORIENTATION");
    
    m_SoftResetButton.setSelected(false);
    buttonList.add(m_SoftResetButton);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        boolean show = ((AbstractButton) e.getSource()).isSelected();
        onToggleOverlay(show);
      }
    };
    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_s.png"),
            null, ResImg3D.TIP_SHOW_ANNOS, togglebutton, "ResImg3D.TIP_SHOW_ANNOS");
    m_ButtonShowOLns = (JToggleButton) button;
    m_ButtonShowOLns.setSelected(true);
    buttonList.add(button);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {onHistogramDialog();}
    };
    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"),
            null, ResImg.L_TB_3DH_ADJUST_LEVELS, togglebutton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
    button.setSelected(false);
    m_HistogramDlgButton = (JToggleButton) button;
    buttonList.add(button);

    if (m_RendererPanel != null) {

      action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          onCropMode(((AbstractButton) e.getSource()).isSelected());
        }
      };
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("icon_crop.png"),
              ResImg3D.loadIcon("icon_crop_s.png"), null, ResImg3D.L_CROP, togglebutton, "ResImg3D.L_CROP");
      button.setSelected(false);
      button.setName("Crop");
      buttonList.add(button);
      m_CropButton = (JToggleButton) button;
      m_ExclusiveButtons.add(m_CropButton);
    }

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onFilter();
      }
    };
    if (!m_IsViewer) {
      m_3DFilterButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_noise_filter.png"),
              ResImg3D.loadIcon("i_3D_noise_filter_s.png"), null, ResImg3D.L_3D_NOISE_FILTER, false, "ResImg3D.L_3D_NOISE_FILTER");
      m_3DFilterButton.setSelected(false);
      buttonList.add(m_3DFilterButton);
    }

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The explorer view is exported only when the module has a panoramic UI, and orientation 0
        // is cast to CrossCubeOrientation for it.
        if (m_Img3DModule != null && m_Img3DModule.m_PanoramicUI != null) {
          m_Img3DModule.m_PanoramicUI.setViewFromExplorer((CrossCubeOrientation) m_Orientations[0]);
        }
      }
    };
    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_xplor_to_pan.png"), ResImg3D.loadIcon("i_xplor_to_pan_s.png"),
            null, ResImg3D.TIP_EXPORT_VIEW, false, "ResImg3D.TIP_EXPORT_VIEW");
    // The export button is built in every case but added to the toolbar only when there is a
    // module.
    if (m_Img3DModule != null) {
      buttonList.add(button);
    }


    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onUserSettingsDialog(e);
      }
    };
    togglebutton = true;
    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_user_settings.png"), ResImg.loadIcon("i_user_settings_s.png"),
            null, ResImg.L_DEFAULT_SETTINGS, togglebutton, "ResImg.L_DEFAULT_SETTINGS");
    buttonList.add(button);
    m_UserSettingsDlgButton = (JToggleButton) button;

    int buttonsPerRow = 6;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -buttonsPerRow, maintoolbar, subtoolbar, true, false);
    buttonPanel.add(tbg0);
    buttonPanel.setOpaque(false);
    buttonPanel.setAlignmentX(0.5f);


    m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
    m_PopupButtonList.addAll(buttonList);


    return buttonPanel;
  }

/**
 * Refuses when the AI is not installed or a run is active. The flag is set on the event thread
 * before the worker starts, so a second click cannot start another run. The worker hands the
 * volume to m_orcaAI with the same voxel size on all three axes, polls progress once a second,
 * adds the results unless cancelled, and always clears the state and closes the monitor.
 */
protected void launchOrcaAI(final OrcaAI.Type type){
  if(!OrcaAI.orcaAIInstalled()){
    JOptionPane.showMessageDialog(m_DialogOwner, "Please complete the installation process to continue", "No AI Installation Found", JOptionPane.INFORMATION_MESSAGE);
    return;
  }
  if (m_orcaAI != null || m_orcaAIRunning) return;
  m_orcaAIRunning = true;
  ProgressMonitor progressMonitor = new ProgressMonitor(this, "AI In progress", "Please Wait", 0, 100);
  progressMonitor.setNote("");
  progressMonitor.setMillisToDecideToPopup(0);
  progressMonitor.setProgress(0);
  Thread t = new Thread(()-> {
    try {
      m_orcaAI = new OrcaAI();

      short[][] imageData = m_ImageController.getData();
      int xs = m_ImageController.getSizeX();
      int ys = m_ImageController.getSizeY();
      int zs = m_ImageController.getSizeZ();
      float xres = (float) m_ImageController.getPixelSizeMM();
      float yres = (float) m_ImageController.getPixelSizeMM();
      float zres = (float) m_ImageController.getPixelSizeMM();

      OrcaAIImage orcaImage = new OrcaAIImage(imageData, xs, ys, zs, xres, yres, zres);
      RxLogWriter.LOG.debug(orcaImage);

      m_orcaAI.setImage(orcaImage);

      int progress = 0;

      if (type == OrcaAI.Type.BONES || type == OrcaAI.Type.TEETH) {
        if (type == OrcaAI.Type.BONES) {
          m_orcaAI.startAlgo3DBones();
        } else {
          m_orcaAI.startAlgo3DTeeth();
        }
        // The loop ends only on cancel, on a negative progress value (thrown as an error), or on
        // progress above 100. A value of exactly 100 polls once more.
        do  {
          if (progressMonitor.isCanceled()) {
            m_orcaAI.cancelAlgo3D();
            break;
          }
          progress = m_orcaAI.getAlgo3DProgress();
          progressMonitor.setProgress(progress);
          RxLogWriter.LOG.debug("Algo3D Progress: " + progress);
          if (progress < 0) {
            throw new Exception("Something went wrong with algo3D!");
          }
          Thread.sleep(1000);
        } while (progress <= 100);

        // A cancelled run adds nothing. Bone runs add maxilla and mandible segmentations, and
        // tooth runs add tooth segmentations.
        if(!progressMonitor.isCanceled()) {
          if (type == OrcaAI.Type.BONES) {
              m_orcaAI.addMaxillaSegmentation(m_Controller);
              m_orcaAI.addMandibleSegmentation(m_Controller);
          } else {
            m_orcaAI.addToothSegmentations(m_Controller);
          }
        }

      } else {
        m_orcaAI.startAlgoCT();
        do  {
          if (progressMonitor.isCanceled()) {
            m_orcaAI.cancelAlgoCT();
            break;
          }
          progress = m_orcaAI.getAlgoCTProgress();
          progressMonitor.setProgress(progress);
          RxLogWriter.LOG.debug("AlgoCT Progress: " + progress);
          if (progress < 0) {
            throw new Exception("Something went wrong with algoCT!");
          }
          Thread.sleep(1000);
        } while (progress <= 100);
        if(!progressMonitor.isCanceled()) {
          // Nerve results also need the image controller, and the nerve browser is refreshed so
          // the new nerves appear in its list.
          m_orcaAI.addMandibularNerves(m_Controller, m_ImageController);
          m_NerveObjGrp.updateNerves();
        }
      }
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    } finally {
      m_orcaAIRunning = false;
      m_orcaAI.release();
      m_orcaAI = null;
      progressMonitor.close();
    }
  });
  t.start();
}

  /**
   * Builds the tools toolbar: reslicer (not in viewer mode), jaw segmentation, jaw tracking,
   * airways, the accuracy test volume (accuracy mode only), tooth segmentation (segmentation
   * enabled) and intraoral scan import. Like the adjust toolbar, it adds its title and buttons to
   * the popup list.
   */
  protected JPanel createToolsButtonPanel() {
    Action action = null;
    AbstractButton button;
    boolean togglebutton = true;
    java.util.LinkedList<AbstractButton> buttonList = new java.util.LinkedList<AbstractButton>();

    if (!m_IsViewer) {
      action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          // A second click while the reslicer is showing is ignored. Otherwise a new dialog is
          // built on every click.
          if (m_ReSlicerDlg != null && m_ReSlicerDlg.isShowing()) {
            return;
          }
          m_ReSlicerDlg = new ReslicerDlg(m_DialogOwner, VoxelCubeUI.this, m_Img3DModule, m_ResliceDlgButton, m_ImageController, m_Controller);
          m_ReSlicerDlg.setVisible(true);
        }
      };
      m_ResliceDlgButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_reslicer.png"), ResImg3D.loadIcon("i_reslicer_s.png"), ResImg3D.loadIcon("i_reslicer_h.png"),
              ResImg3D.L_VOLUME_RESLICER, togglebutton, "ResImg3D.L_VOLUME_RESLICER");
      buttonList.add(m_ResliceDlgButton);
    }

    if (!m_IsViewer && m_RendereringEnabled) {
      if (m_Img3DModule.isSegmentationEnabled() || m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled()) {
        action = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
            JToggleButton button = (JToggleButton) e.getSource();
            if (button.isSelected()) {
              // With feature 190 licensed, a three-choice dialog runs. Choice 0 starts
              // segmentation for surgery and, outside accuracy mode, only when the dialog confirms
              // two dental models. Choice 1 starts plain segmentation. Choice 2 unselects the
              // button. Closing the dialog returns -1, which matches none of these branches.
              if (m_Img3DModule.m_App.isFeatureLicensed(190)) {
                Object[] moduleOptions = {"Yes", "No", "Cancel"};
                int module = JOptionPane.showOptionDialog(getMainFrame(),
                        ResImg3D.MSG_SURGERY_USE_SURGERY_AFTER_SEGMENTATION,
                        ResImg3D.MSG_SURGERY_SELECT_OPTION,
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        moduleOptions,
                        null);
                if (module == 0) {
                  if (isAccuracyMode_) {
                    // Runs off the event thread: the surgery UI is set up first if it does not
                    // exist, with a progress monitor, and then the jaw dialog opens with
                    // saveAsVoxels true.
                    final Thread t = new Thread(() -> {
                      RxProgressMonitor progressMonitor = null;
                      if (m_Img3DModule.getSurgeryUI() == null) {
                        progressMonitor = m_Img3DModule.initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
                      }
                      onJawSegmentationDialog(button, false, true);
                      if (progressMonitor != null) progressMonitor.close();
                    });
                    t.start();
                  } else {
                    boolean twoDentalModelsForSurgeryModule = m_JawSegmentationDlg.checkCountOfDentalModels();
                    if (twoDentalModelsForSurgeryModule) {
                      final Thread t = new Thread(() -> {
                        RxProgressMonitor progressMonitor = null;
                        if (m_Img3DModule.getSurgeryUI() == null) {
                          progressMonitor = m_Img3DModule.initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
                        }
                        onJawSegmentationDialog(button, false, true);
                        if (progressMonitor != null) progressMonitor.close();
                      });
                      t.start();
                    } else {
                      button.setSelected(false);
                    }

                  }

                } else if (module == 1) {

                  final Thread t = new Thread(() -> {
                    RxProgressMonitor progressMonitor = null;
                    if (m_Img3DModule.getSurgeryUI() == null) {
                      progressMonitor = m_Img3DModule.initSurgeryUI(ResImg3D.MSG_PREPARING_SEGMAENTATION);
                    }
                    onJawSegmentationDialog(button, false, false);
                    // In the plain segmentation path the monitor is set to 100 rather than closed.
                    if (progressMonitor != null) progressMonitor.setProgress(100);
                  });
                  t.start();
                } else if (module == 2) {
                  button.setSelected(false);
                }
              } else {
                onJawSegmentationDialog(button, false, false);
              }
            } else {
              // Unselecting the button does not close the section directly. The session decides
              // through confirmCancel.
              m_JawSegmentationDlg.confirmCancel();
            }
          }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_jaw_wizard.png"), ResImg3D.loadIcon("i_jaw_wizard_s.png"), ResImg3D.loadIcon("i_jaw_wizard_h.png"),
                ResImg3D.L_JAW_SEGMENTATION, true, "ResImg3D.L_JAW_SEGMENTATION");
        buttonList.add(button);
        m_JawSegmentationDlgButton = (JToggleButton) button;
      }
    }

    if (!m_IsViewer && m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled()) {
      action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          JToggleButton button = (JToggleButton) e.getSource();
          onJawSegmentationDialog(button, true, false);
        }
      };
      button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_jaw_wizard_4d.png"), ResImg3D.loadIcon("i_jaw_wizard_4d_s.png"), ResImg3D.loadIcon("i_jaw_wizard_4d_h.png"),
              ResImg3D.L_JAW_SEGMENTATION_4D, true, "ResImg3D.L_JAW_SEGMENTATION_4D");
      buttonList.add(button);
      m_JawTrackingDlgButton = (JToggleButton) button;
    }

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Airways mode needs orientation info from the X panel. With none, the click does nothing,
        // and no tool or airways mode is created.
        Object[] oInfo = m_PanelX.getPanel().getOrientationInfo();

        if (oInfo.length > 0) {
          m_AirwaysTool = new AirwaysTool((CubeOrientation) oInfo[0]);
          m_PanelX.getPanel().SetAirwaysTool(m_AirwaysTool);
          beginAirwaysMode();
          unselectOtherExclusiveButtons(m_AirwaysButton);
        }

      }
    };
    m_AirwaysButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_airways.png"), ResImg3D.loadIcon("i_airways_s.png"), ResImg3D.loadIcon("i_airways_h.png"),
            ResImg3D.L_EXTRACT_AIRWAYS, false, "ResImg3D.L_EXTRACT_AIRWAYS");

    buttonList.add(m_AirwaysButton);

    if(isAccuracyMode_){
      action = new AbstractAction(){
        @Override
        public void actionPerformed(ActionEvent e) {
          RxFileFilter ff = new RxFileFilter(new String[] {"txt"});
          File importDir = null;
          File[] files = UITools.openFileChooser(VoxelCubeUI.this, ff, importDir, "Select accuracy test input file", RxText.L_OPEN,
              false, true, false, false, true);
          if (files != null && files.length > 0) {
            new SurgeryTestVolumeGenerator(files[0], 653, 653, 653, 0.4, m_Img3DModule.m_App);
          }
        }
      };
      JButton testVolumeButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_accuracy_test_OnDark.png"),
          ResImg3D.loadIcon("i_accuracy_test_s.png"), null, "Create a volume for surgery accuracy tests", false, "testVolumeButton");
      buttonList.add(testVolumeButton);
    }

    if (m_Img3DModule.isSegmentationEnabled()) {

      action = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          JToggleButton button = (JToggleButton) e.getSource();
          onToothSegmentation(button);
        }
      };

      m_ToothSegmentationButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_tooth_segmentation_wizard.png"),
              ResImg3D.loadIcon("i_tooth_segmentation_wizard_s.png"), null, ResImg3D.L_TOOTH_SEGMENTATION, togglebutton, "ResImg3D.L_TOOTH_SEGMENTATION");

      buttonList.add(m_ToothSegmentationButton);
    }

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        m_Img3DModule.onImportIOS(e);
      }
    };

    // The registered fit-model command clicks this button, so it must be created before any such
    // command runs.
    m_ButtonIOScanImport = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), null,
            ResImg3D.TIP_FIT_MODEL, true, "ResImg3D.L_FIT_MODEL");
    buttonList.add(m_ButtonIOScanImport);


    int buttonsPerRow = 6;
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel tbg0 = RomexisToolBar.createToolBarPanel("Tools", buttonList, -buttonsPerRow,
            belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S2, true, false);
    buttonPanel.add(tbg0);
    buttonPanel.setOpaque(false);
    buttonPanel.setAlignmentX(0.5f);


    m_PopupButtonList.add(new String("Tools"));
    m_PopupButtonList.addAll(buttonList);

    return buttonPanel;
  }

  /**
   * Either button may be null when it was never built, for example when viewer mode skipped it.
   */
  public void hideButtonsFromViewer() {
    if (m_ResliceDlgButton != null) {
      m_ResliceDlgButton.setVisible(false);
    }
    if (m_3DFilterButton != null) {
      m_3DFilterButton.setVisible(false);
    }
  }

  /**
   * Stacks the thickness combo, the sliders and the adjust toolbar with fixed 10 and 14 pixel gaps
   * between them.
   */
  protected JPanel createAdjustPanel() {
    JPanel panel, adjustPanel;
    adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    adjustPanel.setOpaque(false);
    adjustPanel.setBackground(cyrerex.LAFConstants.grey7);
    adjustPanel.setAlignmentX(0.5f);

    JPanel rsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    rsPanel.setOpaque(false);
    rsPanel.setBackground(cyrerex.LAFConstants.grey7);
    rsPanel.setAlignmentX(0.5f);
    rsPanel.add(createThicknessComboPanel());

    adjustPanel.add(rsPanel);
    adjustPanel.add(Box.createRigidArea(new Dimension(0, 10)));

    panel = createAdjustPanelSliders();
    panel.setOpaque(false);
    adjustPanel.add(panel);
    adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));


    panel = this.createAdjustButtonPanel(belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S1);
    adjustPanel.add(panel);
    panel.setAlignmentX(0.5f);

    return adjustPanel;
  }

  protected JPanel createToolsPanel() {
    JPanel panel, adjustPanel;
    adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    adjustPanel.setOpaque(false);
    adjustPanel.setBackground(cyrerex.LAFConstants.grey7);
    adjustPanel.setAlignmentX(0.5f);

    panel = this.createToolsButtonPanel();

    adjustPanel.add(panel);
    panel.setAlignmentX(0.5f);

    return adjustPanel;
  }

  /**
   * Creates the jaw segmentation dialog and lets it receive jaw tracking model changes. Both
   * titles sit inside the section, and the 4D title starts hidden until onJawSegmentationDialog
   * chooses which one to show.
   */
  private JPanel createJawSegmentationPanel() {
    m_JawSegmentationDlg = new JawTrackingDlg(this, m_Controller);
    m_Controller.addJawTrackingModelChangeListener(m_JawSegmentationDlg);
    m_JawSegmentationFiFoLabel = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION);
    m_JawTrackingFiFoLabel = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION_4D);
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    basePanel.setOpaque(false);
    basePanel.setBackground(cyrerex.LAFConstants.grey7);
    basePanel.setAlignmentX(0.5f);
    basePanel.add(m_JawSegmentationFiFoLabel);
    m_JawSegmentationFiFoLabel.setAlignmentX(0.5f);
    basePanel.add(m_JawTrackingFiFoLabel);
    m_JawTrackingFiFoLabel.setAlignmentX(0.5f);

    JPanel jawPanel = m_JawSegmentationDlg.getBasePanel();
    jawPanel.setAlignmentX(0.5f);
    basePanel.add(jawPanel);

    m_JawTrackingFiFoLabel.setVisible(false);
    return basePanel;
  }

  private JPanel createToothSegmentationPanel() {
    // The control panel is added when the tooth segmentation is started
    m_ToothSegmentationFiFoLabel = getLabelPanel(ResImg3D.L_TOOTH_SEGMENTATION);
    m_ToothSegmentationFiFoLabel.setAlignmentX(0.5f);
    m_ToothSegmentationBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ToothSegmentationBasePanel.setOpaque(false);
    m_ToothSegmentationBasePanel.setBackground(cyrerex.LAFConstants.grey7);
    m_ToothSegmentationBasePanel.setAlignmentX(0.5f);
    m_ToothSegmentationBasePanel.add(m_ToothSegmentationFiFoLabel);
    m_ToothSegmentationFiFoLabel.setAlignmentX(0.5f);

    return m_ToothSegmentationBasePanel;
  }

  /**
   * Adds cube and ellipsoid drawing (measure types 8 and 9), region grow and free region grow to
   * the base annotation buttons. The region grow button is not in m_ExclusiveButtons, but
   * unselectOtherExclusiveButtons still closes its dialog.
   */
  protected JPanel createAnnotationToolPanel() {

    LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();
    JPanel basePanel, toolPanel;
    toolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    toolPanel.setOpaque(false);
    toolPanel.setBackground(cyrerex.LAFConstants.grey7);
    toolPanel.setAlignmentX(0.5f);
    Action action = null;
    AbstractButton button;
    boolean togglebutton = true;
    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), 8);
        unselectOtherExclusiveButtons(m_DrawCubeButton);
      }
    };

    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_draw_cube.png"), ResImg.loadIcon("i_draw_cube_s.png"), ResImg.loadIcon("i_draw_cube_h.png"), ResImg.TIP_DRAW_CUBE, togglebutton, "ResImg.TIP_DRAW_CUBE");

    buttonList.add(button);
    m_DrawCubeButton = (JToggleButton) button;
    m_ExclusiveButtons.add(m_DrawCubeButton);
    m_PopupAnnotationButtonList.add(button);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        AbstractButton b = (AbstractButton) e.getSource();
        onMeasureMode(b.isSelected(), 9);
        unselectOtherExclusiveButtons(m_DrawShpereButton);
      }
    };
    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_draw_ellipsoid.png"), ResImg.loadIcon("i_draw_ellipsoid_s.png"),
            ResImg.loadIcon("i_draw_ellipsoid_h.png"), ResImg.TIP_DRAW_ELLIPSOID, togglebutton, "ResImg.TIP_DRAW_ELLIPSOID");
    buttonList.add(button);
    m_DrawShpereButton = (JToggleButton) button;
    m_ExclusiveButtons.add(m_DrawShpereButton);
    m_PopupAnnotationButtonList.add(button);

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onRegionGrow(((AbstractButton) e.getSource()).isSelected());
        unselectOtherExclusiveButtons(m_RegionGrowButton);
        m_PanelFiFo.closeLast(1);
      }
    };
    button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_fill.png"), ResImg3D.loadIcon("i_fill_s.png"), ResImg3D.loadIcon("i_fill_h.png"),
            ResImg3D.L_REGION_GROWING, togglebutton, "ResImg3D.L_REGION_GROWING");
    buttonList.add(button);
    m_RegionGrowButton = (JToggleButton) button;

    action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        onFreeRegionGrow(((AbstractButton) e.getSource()).isSelected());
        unselectOtherExclusiveButtons(m_FreeRegionGrowButton);
        m_PanelFiFo.closeLast(1);
      }
    };
    button = ButtonFactory.createButton(action, ResImg.loadIcon("i_draw_free_region.png"), ResImg.loadIcon("i_draw_free_region_s.png"),
            ResImg.loadIcon("i_draw_free_region_h.png"), ResImg3D.TIP_FREE_REGION_GROW_TOOL, togglebutton, "ResImg3D.TIP_FREE_REGION_GROW_TOOL");
    buttonList.add(button);
    m_FreeRegionGrowButton = (JToggleButton) button;
    m_ExclusiveButtons.add(m_FreeRegionGrowButton);


    // The free region grow dialog is created here, at build time, so unselectOtherExclusiveButtons
    // and actionModeChangePerformed can use it without a null check.
    m_FreeRegionGrowDlg = new FreeRegionGrowDlg(m_DialogOwner, m_Controller);
    m_Controller.addAnnotationChangeListener(this.getUIKey(), m_FreeRegionGrowDlg);


    int buttonsPerRow = 6;
    basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel tbg0 = RomexisToolBar.createToolBarPanel("Annotation", buttonList, -buttonsPerRow, belsatec.ui.RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, belsatec.ui.RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S3, true, false);
    basePanel.add(tbg0);
    basePanel.setOpaque(false);
    basePanel.setBackground(cyrerex.LAFConstants.grey7);
    toolPanel.add(basePanel);
    basePanel.setAlignmentX(0.5f);

    return toolPanel;
  }

  /**
   * The jaw browser group is created after the base groups, and addObjectBrowserGroup adds it only
   * when a renderer exists.
   */
  protected void createObjectBrowserGroups() {
    super.createObjectBrowserGroups();
    m_JawObjGrp = new JawObjectBrowserGroup(m_Controller, this, this.getUIKey(), m_ControlElementWidth);
  }

  /**
   * Groups that depend on the renderer are added only with a renderer. This is the only section
   * registered with a true last FiFo argument.
   */
  protected void addObjectBrowserGroup(final int fifoIndex) {
    JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    groupsPanel.setBackground(cyrerex.LAFConstants.grey7);

    groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
    groupsPanel.add(m_NerveObjGrp.getBasePanel());
    groupsPanel.add(m_ImplantObjGrp.getBasePanel());
    groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());
    if (m_RendererPanel != null) {
      groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
      groupsPanel.add(m_GuideObjGrp.getBasePanel());
      groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
      groupsPanel.add(m_JawObjGrp.getBasePanel());
    }
    groupsPanel.add(m_ViewObjBGrp.getBasePanel());
    if (m_RendererPanel != null) {
      groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
    }


    m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    m_ObjectBrowserPanel.add(groupsPanel);
    m_ObjectBrowserPanel.setBackground(cyrerex.LAFConstants.grey7);
    m_ObjectBrowserPanel.setAlignmentX(0.5f);
    m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);


    m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
        if (m_ObjectBrowserPanel.isVisible()) {
          m_PanelFiFo.close(fifoIndex);
        } else if (m_ImageController.imageAvailable()) {
          m_PanelFiFo.open(fifoIndex);
        }
      }
    });
    m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
    m_ObjectBrowserPanel.setVisible(false);
    m_ControlPanel.add(m_ObjectBrowserLabelPanel);
    m_ControlPanel.add(m_ObjectBrowserPanel);
  }

  /**
   * Fills the menu from view names. Type 4 names "number:key:label" are grouped by axis or under
   * "E": "3:Z:Note" becomes "3 <axial label>(Z): Note". Type 1 views go under "user" when their
   * key is "E" or they have no key. Groups are added in the order user, Y, X, Z, E, with a
   * separator before every non-empty group except the first.
   */
  public void setViews(java.util.LinkedList<CView3d> views, JPopupMenu viewmenu,
          boolean deleteMenu) {
    String moduleKey = null;
    boolean show = false;
    String groupKey = null;
    Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
    for (CView3d view : views) {
      final CView3d menuview = view;
      show = false;
      groupKey = null;
      if (view.getViewType() == 4) {
        String[] sp = view.getViewName().split(":");
        // A type 4 name without a second part throws ArrayIndexOutOfBoundsException here, and that
        // stops filling the menu.
        moduleKey = sp[1];
        if (moduleKey.equals("X")) {
          groupKey = moduleKey;
          moduleKey = sp[0] + " " + ResImg3D.L_SAGITTAL + "(X): " + sp[2];
          show = true;
        } else if (moduleKey.equals("Y")) {
          groupKey = moduleKey;
          moduleKey = sp[0] + " " + ResImg3D.L_CORONAL + "(Y): " + sp[2];
          show = true;
        } else if (moduleKey.equals("Z")) {
          groupKey = moduleKey;
          moduleKey = sp[0] + " " + ResImg3D.L_AXIAL + "(Z): " + sp[2];
          show = true;
        } else if (moduleKey.equals(this.getUIKey()) || moduleKey.equals("EOX")
                || moduleKey.equals("EOY")
                || moduleKey.equals("EOZ")) {
          groupKey = this.getUIKey();
          moduleKey = sp[0] + " " + sp[2];
          show = true;
        }
      } else if (view.getViewType() == 1) {
        groupKey = "user";
        String[] sp = view.getViewName().split(":");
        if (sp.length > 1) {
          if (sp[1].equals(this.getUIKey())) {
            moduleKey = sp[0];
            show = true;
          } else {
            show = false;
          }
        } else {
          moduleKey = sp[0];
          show = true;
        }
      }
      if (show) {
        AbstractAction menuaction;
        // In delete mode every listed name also goes into m_DeleteAllCollection, and a delete-all
        // item is added only if that collection is not empty.
        if (deleteMenu) {
          // Using collection for string generation when deleting all views
          m_DeleteAllCollection.add(menuview.getViewName());
          menuaction = new AbstractAction(moduleKey) {
            public void actionPerformed(ActionEvent e) {
              deleteView(menuview);
            }
          };
        } else {
          menuaction = new AbstractAction(moduleKey) {
            public void actionPerformed(ActionEvent e) {
              setView(0, menuview, true, true);
            }
          };
        }
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
        if (groupKey != null) {
          Vector<JRadioButtonMenuItem> items;
          if (!cache.containsKey(groupKey)) {
            items = new Vector<JRadioButtonMenuItem>();
            cache.put(groupKey, items);
          } else {
            items = cache.get(groupKey);
          }
          items.add(item);
        }
      }
    }
    boolean first = true;
    String key;
    Vector<JRadioButtonMenuItem> items;
    key = "user";
    if (cache.containsKey(key)) {
      items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }

    key = "Y";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    key = "X";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    key = "Z";
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }

    key = this.getUIKey();
    if (cache.containsKey(key)) {
      if (!first) {
        viewmenu.addSeparator();
      }
      items = cache.get(key);
      for (JRadioButtonMenuItem item : items) {
        viewmenu.add(item);
      }
      first = false;
    }
    if (deleteMenu && m_DeleteAllCollection.size() > 0) {
      this.addDeleteAllMenuItem(viewmenu);
    }
  }

  /**
   * Passing null closes every tool. Otherwise each open tool other than the given button is
   * closed: region grow, airways (mode switched off), free region grow and the tooth segmentation
   * panel. The base class handles the rest.
   */
  public void unselectOtherExclusiveButtons(AbstractButton button) {

    if (button == null || !button.equals(m_RegionGrowButton)) {
      if (m_RegionGrowDlg != null && m_RegionGrowDlg.isVisible()) {
        m_RegionGrowDlg.dispose();
        m_RegionGrowButton.setSelected(false);
      }
    }
    if (button == null || !button.equals(m_AirwaysButton)) {
      if (m_AirwaysToolDialog != null && m_AirwaysToolDialog.isVisible()) {
        m_Controller.setAirwaysMode(false);
        m_AirwaysToolDialog.setVisible(false);
      }
    }

    if (button == null || !button.equals(m_FreeRegionGrowButton)) {
      if (m_FreeRegionGrowDlg.isVisible()) {
        m_FreeRegionGrowDlg.onCancel();
      }
    }
    if (button == null || !button.equals(m_ToothSegmentationButton)) {
      if (m_ToothSegmentationControl != null
              && m_ToothSegmentationControl.getBasePanel().isVisible()) {
        closeToothSegmentationPanel();
      }
    }


    super.unselectOtherExclusiveButtons(button);
  }

  /**
   * Restores the grid and leaves airways mode. With refreshRegion, the first region whose ROI type
   * is 17 is focused on its smallest cross section, with only the Z plane shown in the renderer.
   * For areas 5.1, 3.2 and 4.0 the minimum is at index 1.
   */
  public void endAirwaysMode(boolean refreshRegion) {
    this.restorePanels();
    m_PanelX.setMaximizeButtonState(false);
    m_Controller.setAirwaysMode(false);
    m_AirwaysToolDialog.setVisible(false);

    if (refreshRegion) {
      HashMap<Integer, RegionModel> rms = m_Controller.getExplorerAnnotationModel().getAllRegions();
      RegionModel regionModel = null;
      for (Integer key : rms.keySet()) {
        RegionModel candidate = rms.get(key);
        if (candidate.getROI3D().getType() == 17) {
          regionModel = candidate;
          break;
        }
      }

      if (regionModel != null) {
        ROI3D roi = regionModel.getROI3D();
        int minPos = 0;
        double area = 0;
        double minArea = 99999.9;

        // find the position of the smallest airway cross section
        if (roi != null) {
          // Areas are indexed along the high-resolution spline. If no area is below 99999.9, index
          // 0 is kept.
          for (int i = 0; i < roi.getAirwaysHiResSpline().length; i++) {
            area = roi.getAirwaysAreas()[i];
            if (area < minArea) {
              minPos = i;
              minArea = area;
            }
          }
        }


        m_ButtonXPlane.setSelected(false);
        m_ButtonYPlane.setSelected(false);
        m_ButtonZPlane.setSelected(true);
        this.updateRenderingPlaneVisibility();
        roi.setFocusPositionOnAirwaysSpline(minPos);

        m_AirwaysTool.getSliceControlPoints();
        Point3d minPnt = new Point3d(
                roi.getAirwaysHiResCSSpline()[minPos].y,
                roi.getAirwaysHiResCSSpline()[minPos].z, 0);



        // direction of the spline at the minimum, used as the y axis of the view
        if (minPos == 0) {
          minPos++;
        }
        Point3d v0 = roi.getAirwaysHiResCSSpline()[minPos - 1];
        Point3d v1 = roi.getAirwaysHiResCSSpline()[minPos];
        Vector3d vY = new Vector3d((v1.x - v0.x), (v1.y - v0.y), (v1.z - v0.z));
        vY.normalize();

        ((SlicePanel) m_PanelX.getPanel()).focusOnPointAndOrientation(minPnt, vY, roi);

      }
    }
  }

  public void airwaysPointCountChanged() {
    if (m_AirwaysTool.canCalculateAirways()) {
      this.m_AirwaysToolDialog.enableDone();
    }
  }

  public AirwaysTool getAirwaysTool() {
    return m_AirwaysTool;
  }

  /**
   * Shows the busy state, runs the calculation on a new thread and returns to the event thread,
   * where a failure warning is shown. Airways mode is ended with a refresh in both cases. Without
   * a tool, nothing happens.
   */
  public void runAirwaysExtraction(final torrotor.panoramic.ROI3D redoROI) {
    if (m_AirwaysTool != null) {
      m_AirwaysToolDialog.indicateCalculationInProgress();
      new Thread(
              new Runnable() {
                public void run() {
                  AnnotationModel am = m_Controller.getExplorerAnnotationModel();
                  final boolean calculated = m_AirwaysTool.calculateAirways(am, m_ImageController, m_Controller, redoROI);
                  SwingUtilities.invokeLater(() -> {
                    if (!calculated) {
                      JOptionPane.showMessageDialog(m_DialogOwner,
                              ResImg3D.MSG_AIRWAYS_CANNOT_BE_CALCULATED,
                              ResImg3D.MSG_WARNING,
                              JOptionPane.INFORMATION_MESSAGE);
                    }
                    endAirwaysMode(true);
                  });
                }
              }).start();
    }
  }

  /**
   * Needs the edit state to be changeable. It runs the first maximize step on X, marks the X
   * maximize button, turns on airways mode, and puts the dialog near the lower right of the center
   * panel: with x 0, width 1200 and a 300-wide dialog, it starts at 860.
   */
  private void beginAirwaysMode() {
    if (!this.canChangeEditState()) {
      return;
    }
    maximizeX();
    m_PanelX.setMaximizeButtonState(true);

    m_Controller.setAirwaysMode(true);
    ROI3D redoROI = getSelectedAirwaysROI();
    m_AirwaysToolDialog = new AirwaysToolDialog(m_Img3DModule.m_App, this, m_AirwaysTool, redoROI);
    m_AirwaysToolDialog.setVisible(true);
    m_AirwaysToolDialog.validate();
    int h = m_CenterPanel.getHeight();
    int w = m_CenterPanel.getWidth();
    int x = m_CenterPanel.getX();
    int y = m_CenterPanel.getY();
    int aw = m_AirwaysToolDialog.getWidth();
    int ah = m_AirwaysToolDialog.getHeight();
    m_AirwaysToolDialog.setBounds(x + w - aw - 40, y + h - ah + 20, aw, ah);
  }

  /**
   * Returns the ROI of the annotation selected in the browser when its type is 16 or 17, so the
   * dialog can redo it. With no selection or no match, it returns null and a new extraction is
   * made.
   */
  private ROI3D getSelectedAirwaysROI() {
    Integer annoNumber = this.m_AnnotationObjBGrp.getCurrentId();
    if (annoNumber != null) {
      Vector<ROI3D> rois = m_Controller.getExplorerAnnotationModel().get3DROIs();
      for (ROI3D roi : rois) {
        if (roi.getAnnotationNumber() == annoNumber) {
          if (roi.getType() == 16
                  || roi.getType() == 17) {
            return roi;
          }

        }
      }
    }
    return null;
  }

  /**
   * A blocked edit state leaves both the dialog and the mode unchanged. Otherwise the dialog
   * follows the flag and the controller's region grow mode is set to match.
   */
  private void onRegionGrow(boolean selected) {
    if (!this.canChangeEditState()) {
      return;
    }

    if (selected) {
      openRegionGrowDialog();
    } else {
      if (m_RegionGrowDlg != null) {
        m_RegionGrowDlg.dispose();
      }
    }
    m_Controller.setRegionGrowMode(selected);
  }

  /**
   * Unlike region grow, this does not check the edit state.
   */
  private void onFreeRegionGrow(boolean selected) {
    if (selected) {
      m_FreeRegionGrowDlg.setVisible(true);
    } else {
      m_FreeRegionGrowDlg.dispose();
      m_FreeRegionGrowButton.setSelected(false);
    }
    m_Controller.setFreeRegionGrowMode(selected);
  }

  /**
   * The base class is asked first, and a jaw segmentation session can then still veto the module
   * change.
   */
  public boolean canChangeModule() {
    boolean res = super.canChangeModule();
    if (!res) {
      return res;
    }
    return this.canChangeEditState();
  }

  public void onMeasureMode(boolean selected, int type) {
    if (!this.canChangeEditState()) {
      return;
    }
    super.onMeasureMode(selected, type);
  }

  /**
   * Only a running jaw segmentation session can refuse, and confirmCancel decides, so an
   * edit-state change may end that session.
   */
  public boolean canChangeEditState() {
    if (this.jawSegmentationIsOn()) {
      if (!m_JawSegmentationDlg.confirmCancel()) {
        return false;
      }
    }
    return true;
  }

  /**
   * When no session is on, the renderer's limiting shapes and ceph points are also removed as a
   * side effect of asking.
   */
  private boolean jawSegmentationIsOn() {
    if (m_JawSegmentationDlg != null && m_JawSegmentationDlg.sessionIsOn()) {
      return true;
    } else {
      if (this.m_RendererPanel != null) {
        m_RendererPanel.getCubeRenderer().removeJawSegmentationLimitingShapes();
        m_RendererPanel.getCubeRenderer().setShowJawSegmentationLimitingShapes(false);
        m_Controller.setShowCephPoints(false, true);
      }
    }
    return false;
  }

  public boolean isJawSegmentationInProgress() {
    if (m_JawSegmentationDlg == null) {
      return false;
    }
    return m_JawSegmentationDlg.sessionIsOn();

  }

  /**
   * Selecting the button checks the edit state, sets up the dialog for tracking or segmentation,
   * opens the section, closes other tools and shows the matching title. Unselecting it asks the
   * session to cancel.
   */
  protected void onJawSegmentationDialog(JToggleButton button, boolean jawTracking, boolean saveAsVoxels) {
    if (button.isSelected()) {
      if (!canChangeEditState()) {
        return;
      }

      m_JawSegmentationDlg.setSourceButton(button);
      m_JawSegmentationDlg.setInitialState(jawTracking, m_Controller.getSurfaceOverlayModels(), saveAsVoxels);
      m_PanelFiFo.open(m_JawSegmentationFifoIndex);
      unselectOtherExclusiveButtons(jawTracking ? m_JawTrackingDlgButton : m_JawSegmentationDlgButton);
      this.m_JawTrackingFiFoLabel.setVisible(jawTracking);
      this.m_JawSegmentationFiFoLabel.setVisible(!jawTracking);
    } else {
      m_JawSegmentationDlg.confirmCancel();
    }
  }

  public void closeJawSegmentationPanel() {
    m_PanelFiFo.close(m_JawSegmentationFifoIndex);
  }

  private boolean toothSegmentationIsOn() {
    if (this.m_ToothSegmentationControl != null
            && m_ToothSegmentationControl.sessionIsOn()) {
      return true;
    }

    return false;
  }

  /**
   * The control panel is created once, on first use, added to the section and followed by
   * fireModelChanges. Selecting starts the session and opens the section. Unselecting hands over
   * to the control's onClose.
   */
  protected void onToothSegmentation(JToggleButton button) {
    if (!this.canChangeEditState()) {
      return;
    }
    if (this.m_ToothSegmentationControl == null) {
      m_ToothSegmentationControl = new ToothSegmentationControlPanel(this, m_Controller, m_ToothSegmentationButton);
      JPanel toothPanel = m_ToothSegmentationControl.getBasePanel();
      toothPanel.setAlignmentX(0.5f);
      this.m_ToothSegmentationBasePanel.add(toothPanel);
      m_Controller.fireModelChanges();
    }

    if (button.isSelected()) {
      m_ToothSegmentationControl.setInitialState();
      m_PanelFiFo.open(m_ToothSegFifoIndex);
      unselectOtherExclusiveButtons(m_ToothSegmentationButton);
    } else {
      m_ToothSegmentationControl.onClose();

    }
  }

  /**
   * Clears the button without an action event and closes the section. It is also called by
   * unselectOtherExclusiveButtons when another tool takes over.
   */
  public void closeToothSegmentationPanel() {
    m_ToothSegmentationButton.setSelected(false);
    m_PanelFiFo.close(m_ToothSegFifoIndex);

  }

  /**
   * A rotated cross is reset first and cube edit mode is selected, before the digital cast dialog
   * opens on orientation 0.
   */
  public void onDigitalCast() {
    if (m_Orientations[0].crossRotated()) {
      m_Orientations[0].resetView(true);
      m_Orientations[0].cubeTurned(true);
      m_Controller.setCubeEditMode(this.getUIKey(), true, 0);
      m_EditCubeButton.setSelected(true);
      unselectOtherExclusiveButtons(m_EditCubeButton);
    }
    DigitalCast dc = new DigitalCast(this.m_Img3DModule.getAppFrame(), m_ImageController, m_Controller, m_Orientations[0], this);
    dc.setVisible(true);
  }

  /**
   * Resets the orientation and centres each slice at half the axis size: an axis of 501 voxels
   * goes to slice 250.
   */
  public void onResetOrientation() {
    m_Orientations[0].resetView(true);
    m_Orientations[0].cubeTurned(true);
    int sliceX = m_Orientations[0].getSize(CubeOrientation.DIR_X) / 2;
    int sliceY = m_Orientations[0].getSize(CubeOrientation.DIR_Y) / 2;
    int sliceZ = m_Orientations[0].getSize(CubeOrientation.DIR_Z) / 2;
    m_Controller.sliceChange("X", sliceX, false);
    m_Controller.sliceChange("Y", sliceY, false);
    m_Controller.sliceChange("Z", sliceZ, false);
  }

  /**
   * Hiding the overlay first needs the edit state and closes every exclusive tool. Showing it is
   * never blocked.
   */
  public void onToggleOverlay(boolean show) {
    if (!show) {
      if (!this.canChangeEditState()) {
        return;
      }
      unselectOtherExclusiveButtons(null);
    }
    m_Controller.showOverlay(this.getUIKey(), show);
  }

  private void onFilter() {
    if (!this.canChangeEditState()) {
      return;
    }
    SegDialog m_Segment = new SegDialog(this.m_Img3DModule.getAppFrame(), "3D Noise Filter", true, true, m_DialogOwner, m_ImageController, m_Controller, m_Img3DModule, this);
    m_Segment.setVisible(true);
  }

  /**
   * Also reports busy while a volume filter runs or the guide options dialog is showing.
   */
  @Override
  public boolean isBusy() {
    boolean busy = super.isBusy();
    if (this.m_FilteringVolume) {
      return true;
    }
    if (m_Guide != null && m_Guide.m_OptionsDialog != null
            && m_Guide.m_OptionsDialog.isShowing()) {
      return true;
    }
    return busy;
  }
  /**
   * Volatile, so a filter thread can change it and isBusy sees the change.
   */
  protected volatile boolean m_FilteringVolume;

  /**
   * The dialog's buttons store a selection from 0 to 4. Only those for 3 and 4 are added, and all
   * five are sized alike. The selection is read after setVisible(true) returns, with the dialog
   * created modal. Closing with Close leaves -1 and starts nothing. Otherwise the filter runs on a
   * thread named with the current time.
   */
  private void onSegment() {
    class SegDialog extends RxDialog {

      public int m_Selection = -1;

      public SegDialog(java.awt.Frame frame, String title, boolean modal, boolean resizable) {
        super(frame, title, modal, resizable);

        JButton air = new JButton("Remove Noise From Air");
        air.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            m_Selection = 0;
            setVisible(false);
          }
        });
        JButton air50 = new JButton("Remove Half of Noise From Air");
        air50.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            m_Selection = 1;
            setVisible(false);
          }
        });
        JButton soft = new JButton("Remove Noise From Soft Tissue");
        soft.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            m_Selection = 2;
            setVisible(false);
          }
        });
        JButton soft50 = new JButton("Remove Noise From Air And Soft Tissue");
        soft50.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            m_Selection = 3;
            setVisible(false);
          }
        });
        JButton bone = new JButton("Remove Air And Soft Tissue");
        bone.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            m_Selection = 4;
            setVisible(false);
          }
        });
        LayoutTools.makeSameSize(new JComponent[]{air, air50, soft, soft50, bone}, (short) 1);
        add(soft50);
        add(bone);
        addOkCancelPanel();
        this.m_ButtonCancel.setVisible(false);
        this.m_ButtonOK.setText("Close");

        pack();
      }

      protected int getHelpCode() {
        return 0;
      }

      public void onOK() {
        setVisible(false);
      }
    }
    SegDialog m_Segment = new SegDialog(this.m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
    m_Segment.setVisible(true);

    if (m_FilterVolume == null) {
      m_FilterVolume = new FilterVolume(this, m_ImageController, m_DialogOwner);
    }
    if (m_Segment.m_Selection >= 0) {
      Runnable filterRunnable = new Thread() {
        public void run() {
          m_FilterVolume.segmentThread(m_Segment.m_Selection);
        }
      };
      Thread thread = new Thread(filterRunnable, "FilterThread " + RxTimeTools.getDateTimeString());

      thread.start();
    }
  }
  FilterVolume m_FilterVolume;
  boolean loopstop = false;
  CDecodedImage m_PrintImage;

  /**
   * Edit state must allow it. Switching off only clears the button, with loopstop guarding against
   * re-entry. Switching on clears zoom and resets the view centre and cross rotation, announcing a
   * cube turn only if one changed. Generation is paused for the whole step.
   */
  public void onCropMode(boolean on) {
    if (!this.canChangeEditState()) {
      return;
    }

    m_Controller.setGenerationState(this.getUIKey(), false);
    if (loopstop) {
      return;
    }
    if (!on) {
      loopstop = true;
      if (m_CropButton != null) {
        m_CropButton.setSelected(false);
      }
      loopstop = false;
    } else {
      m_CropButton.setSelected(true);
      m_ButtonZoom.setSelected(false);
      boolean cubeTurned = false;
      if (m_Orientations[0].resetViewCenter(true)) {
        cubeTurned = true;
      }
      if (((CrossCubeOrientation) m_Orientations[0]).crossRotated()) {
        m_Orientations[0].resetView(true);
        cubeTurned = true;
      }
      if (cubeTurned) {
        m_Orientations[0].cubeTurned(true);
      }
      m_PanelX.repaint();
      m_PanelY.repaint();
      m_PanelZ.repaint();
    }
    unselectOtherExclusiveButtons(m_CropButton);
    this.m_Controller.setCropMode(on);
    m_Controller.setGenerationState(this.getUIKey(), m_Selected && m_ImageController.imageAvailable());
  }
  ROI3D m_CurrentROI3D;

  /**
   * Keeps m_CurrentROI3D as the current model when it is a ROI3D and null otherwise, and passes it
   * to an open region grow dialog.
   */
  public void setCurrentModel2D(Model2D current) {
    super.setCurrentModel2D(current);
    if (m_CurrentModel2D == null) {
      m_CurrentROI3D = null;
    } else if (m_CurrentModel2D.isROI3D()) {
      m_CurrentROI3D = (ROI3D) m_CurrentModel2D;
    } else {
      m_CurrentROI3D = null;
    }
    if (m_RegionGrowDlg != null) {
      m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
    }
  }

  /**
   * Creates the dialog once, and then only shows it and selects the button when it is hidden, so
   * repeated calls do not stack dialogs.
   */
  private void openRegionGrowDialog() {
    if (m_RegionGrowDlg == null) {
      m_RegionGrowDlg = new RegionGrowDlg(m_DialogOwner, m_RegionGrowButton, m_Controller, this);
      m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
    }

    if (!m_RegionGrowDlg.isVisible()) {
      LoginDialog.centerOnComponent(this, m_RegionGrowDlg);
      m_RegionGrowDlg.setVisible(true);
      m_RegionGrowButton.setSelected(true);
    }
  }

  /**
   * With nothing maximized, every group is printed. Otherwise only the maximized panel is printed.
   * Groups are added in the order Y, X, Z, renderer.
   */
  protected void setPrintablePanels() {
    this.m_ViewSaveDlg.setActionController(this.m_Controller);
    boolean maximized = m_PanelX.isMaximized() || m_PanelY.isMaximized() || m_PanelZ.isMaximized();
    if (m_RendererPanel != null) {
      maximized = maximized || m_RendererPanel.getIsMaximized();
    }
    if (maximized == false || (maximized && m_PanelY.isMaximized())) {
      m_ViewSaveDlg.addPanelGroup(m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(), true, false, false, false);
    }
    if (maximized == false || (maximized && m_PanelX.isMaximized())) {
      m_ViewSaveDlg.addPanelGroup(m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false);
    }
    if (maximized == false || (maximized && m_PanelZ.isMaximized())) {
      m_ViewSaveDlg.addPanelGroup(m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false, false, false);
    }

    if (m_RendererPanel != null) {
      if (maximized == false || (maximized && m_RendererPanel.getIsMaximized())) {
        IPrintablePanel[] panelR = {m_RendererPanel};
        m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
      }
    }

    m_ViewSaveDlg.setupDialog();
  }

  /**
   * Returns 0 before create_GUI has built the center panel.
   */
  public int getCenterPanelWidth(){
    if(m_CenterPanel != null){
      return m_CenterPanel.getWidth();
    }
    return 0;
  }

  /**
   * Sizes all three slice painters and the renderer for remote MPR use and switches the slice
   * panels into MPR mode. It needs a renderer panel.
   */
  public void setSlicePanelsSize(int width, int height) {
    logger.debug("Panel size "+width+" * "+height);
    this.m_PanelX.getPanel().getSlicePanelPainter().setSize(width, height);
    this.m_PanelX.getPanel().m_ClearView = false;
    this.m_PanelX.getPanel().setIsMPR(true);

    this.m_PanelY.getPanel().getSlicePanelPainter().setSize(width, height);
    this.m_PanelY.getPanel().m_ClearView = false;
    this.m_PanelY.getPanel().setIsMPR(true);

    this.m_PanelZ.getPanel().getSlicePanelPainter().setSize(width, height);
    this.m_PanelZ.getPanel().m_ClearView = false;
    this.m_PanelZ.getPanel().setIsMPR(true);

    this.m_RendererPanel.setSize(width, height);
    this.m_RendererPanel.getRayTracingPanel().setSize(width, height);

    // on Windows the MPR rendering uses the CPU instead of Java3D
    if (RxTools.isWindowsOS()) {
      this.m_RendererPanel.getRayTracingPanel().m_UseJ3DRendering = false;
    }
  }

  /**
   * An unknown direction throws from getPanel before any layer moves.
   */
  public void moveMPRLayer(String dir, int value) throws Exception {

    SlicePanel p = getPanel(dir);

    p.moveLayer(value);
  }

  /**
   * Lowers the level by the change: level 500 with a change of 20 gives 480. The three panels are
   * first marked not ready, so isSlicesBCSame returns false until they are ready again.
   */
  public void adjustBrightness(int brightnessChange){
    this.getPanel("X").setReadyForMPR(false);
    this.getPanel("Y").setReadyForMPR(false);
    this.getPanel("Z").setReadyForMPR(false);
    int level = m_ImageController.getLevelValue();
    int newLevel = level - brightnessChange;
    m_ImageController.updateLookupTable(m_ImageController.getWindowValue(), newLevel);
    m_ImageController.lookupTableChanged();
  }

  /**
   * Same scheme for the window: a window of 400 with a change of 50 gives 350.
   */
  public void adjustContrast(int contrastChange){
    this.getPanel("X").setReadyForMPR(false);
    this.getPanel("Y").setReadyForMPR(false);
    this.getPanel("Z").setReadyForMPR(false);
    int window = m_ImageController.getWindowValue();
    int newWindow = window - contrastChange;
    m_ImageController.updateLookupTable(newWindow, m_ImageController.getLevelValue());
    m_ImageController.lookupTableChanged();
  }

  /**
   * The change is subtracted, so a positive value darkens, as in adjustBrightness.
   */
  public void adjustRendBrightness(int brightnessChange){
    int newBrightness = m_ImageController.getRendBrightness() - brightnessChange;

    m_ImageController.setRendBrightness(newBrightness);
  }
  public void adjustRendContrast(int contrastChange){
    int newContrast = m_ImageController.getRendContrast() - contrastChange;
    m_ImageController.setRendContrast(newContrast);
  }

  /**
   * The first call only records the point. After that, horizontal movement changes the window and
   * vertical movement the level: from (100,100) to (110,95) the window rises by 10 and the level
   * falls by 5.
   */
  public void adjustBrightnessAndContrast(String dir, UserActionAdapter adapter){
    SlicePanel p = this.getPanel(dir);
    Point lastMousePoint = p.m_LastMousePoint;
    if(lastMousePoint == null){
      p.m_LastMousePoint = adapter.getPoint();
      return;
    }
    int window = this.m_ImageController.getWindowValue();
    int moveAmount = lastMousePoint.x - adapter.getX();
    int newWindow = window - moveAmount;
    int level = this.m_ImageController.getLevelValue();
    moveAmount = lastMousePoint.y - adapter.getY();
    int newLevel = level - moveAmount;

    this.m_ImageController.updateLookupTable(newWindow, newLevel);
    this.m_ImageController.lookupTableChanged();
    p.m_LastMousePoint = adapter.getPoint();
  }

  /**
   * "R" handles only zoom on the ray tracing panel. Other keys dispatch on the first of tap,
   * release, drag or zoom that is set. Release clears the stored point, and a right-button drag
   * seeds it, so brightness and contrast dragging starts fresh.
   */
  public void handleMPRAction(String dir, UserActionAdapter adapter) throws Exception{
    if (dir != null && dir.equals("R")) {
      if (adapter.getBooleanExtraParam("zoom")) {
        if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null) m_RendererPanel.m_RayTracingPanel.handleMPRMouseZoom(adapter.getBooleanExtraParam("zoomIn"));
      }
      return;
    }
    SlicePanel p = this.getPanel(dir);
    if(adapter.getBooleanExtraParam("tap")){
      // A press the panel does not consume itself falls through to the modeless handling.
      if (!p.handleMousePress(adapter)) {     // e.g. jaw segmentation
        p.handleModelessPress(adapter);
      }
    }
    else if(adapter.getBooleanExtraParam("release")){
      p.handleMouseRelease(adapter);
      p.m_LastMousePoint = null;
    }
    else if(adapter.getBooleanExtraParam("drag")){
      if(adapter.isRightDown() && p.m_LastMousePoint == null){
        p.m_LastMousePoint = adapter.getPoint();
      }
      p.handleMouseDrag(adapter);
    }
    else if (adapter.getBooleanExtraParam("zoom")){
      p.zoom(adapter.getBooleanExtraParam("zoomIn"), false);
    }
  }

  /**
   * Paints the ray tracing panel into an image of the renderer's size. Taps and drags are applied
   * to the panel first. A null ray tracing panel gives an empty array.
   */
  public byte[] getMPRRendImage(UserActionAdapter adapter, java.awt.Point anchor) throws Exception {
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), java.awt.image.BufferedImage.TYPE_INT_BGR);
    java.awt.Graphics2D g = img.createGraphics();
    if (m_RendererPanel.getRayTracingPanel() == null) {
      logger.error("Raytracing panel is null.");
      return new byte[0];
    }
    RayTracingPanel rayTracingPanel = m_RendererPanel.getRayTracingPanel();
    if(adapter != null){
      if(adapter.getBooleanExtraParam("tap")){
        rayTracingPanel.handleMPRMousePress(adapter, false);
      }
      else if(adapter.getBooleanExtraParam("drag")){
        anchor = rayTracingPanel.handleMPRMouseDrag(adapter, anchor);
      }
    }

    rayTracingPanel.paint(g);
    g.dispose();
    // Drags and calls without an adapter encode as JPG, and taps as PNG.
    return bufferedImageToByteArray(img, adapter!=null?adapter.getBooleanExtraParam("drag"):true);
  }

  /**
   * "R" goes to the renderer image. Any other key paints the slice panel and then its overlay into
   * an image of the painter's size.
   */
  public byte[] getMPRImage(String dir, boolean doJPG) throws Exception {
    if (dir != null && dir.equals("R")) {
      return getMPRRendImage(null, null);
    }
    SlicePanel p = this.getPanel(dir);
    SlicePanelPainter pp = p.getSlicePanelPainter();

    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(pp.getWidth(), pp.getHeight(), java.awt.image.BufferedImage.TYPE_INT_BGR);
    java.awt.Graphics2D g = img.createGraphics();
    p.paintPanel(g);
    p.paintOverlay(g);
    g.dispose();

    return bufferedImageToByteArray(img, doJPG);
  }
  /**
   * JPG uses the first registered writer at quality 1, the highest. PNG uses the default writer.
   * Timing is logged.
   */
  private byte[] bufferedImageToByteArray(BufferedImage img, boolean doJPG) throws Exception{
    long startTime = System.currentTimeMillis();
    byte[] image = new byte[0];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
    if (doJPG) {
      Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
      ImageWriter writer = iter.next();

      //Set Image Writer Params
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); //required
      iwp.setCompressionQuality(1f); //Value from 0 to 1.
      writer.setOutput(ios);

      writer.write(null, new IIOImage(img, null, null), iwp);
      writer.dispose();
    } else {
      ImageIO.write(img, "png", ios);
    }
    image = baos.toByteArray();
    ios.close();
    logger.debug("array " + (System.currentTimeMillis() - startTime) + "ms. Format is jpg " + doJPG);
    return image;
  }

  /**
   * True only when all three panels report ready. Any brightness or contrast change clears this
   * until the panels are ready again.
   */
  public boolean isSlicesBCSame() {
    if (!this.getPanel("X").isReadyForMPR()) {
      return false;
    }
    if (!this.getPanel("Y").isReadyForMPR()) {
      return false;
    }
    if (!this.getPanel("Z").isReadyForMPR()) {
      return false;
    }
    return true;
  }

    /**
     * A visible renderer gives "". Otherwise the first visible axis in the order X, Y, Z is
     * returned, or "" if none is visible. In the normal grid with a renderer the result is "", and
     * without a renderer it is "X".
     */
    public String getMaximizedView(){
      String returnStr = null;
      if(m_ContainerR != null && m_ContainerR.isVisible()){
        returnStr = new String();
      }
      if(returnStr == null && m_ContainerX.isVisible()) {
        returnStr = "X";
      }
      if(returnStr == null && m_ContainerY.isVisible()){
        returnStr = "Y";
      }
      if(returnStr == null && m_ContainerZ.isVisible()){
        returnStr = "Z";
      }
      if(returnStr == null){
        returnStr = new String();
      }
      return returnStr;
    }

  /**
   * Null selects the default view. The three occlusion points each select a fixed view. Any other
   * landmark type changes nothing.
   */
  public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
    if (landmark == null) {
      m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, 1.0);
      return;
    }
    if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT) {
      m_RendererPanel.m_RayTracingPanel.setView(-180.0, 0.0, -1.0);
    } else if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_FRONT) {
      m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
    } else if (landmark.getType() == AnatomicLandmark.Type.OCCLUSION_POINT_LEFT) {
      m_RendererPanel.m_RayTracingPanel.setView(0.0, 0.0, -1.0);
    }
  }

  private void registerCommands() {
    // The command clicks the import button only when it exists, is enabled and is not already
    // selected, so repeated commands never toggle it off.
    RxCommandExecutor.register(RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG, new RxSwingCommand(() -> {
      if (m_ButtonIOScanImport != null && m_ButtonIOScanImport.isEnabled() && !m_ButtonIOScanImport.isSelected()) {
        m_ButtonIOScanImport.doClick();
      }
    }));
  }

  /**
   * Showing or hiding submodules needs no work here.
   */
  @Override
  public void hideSubmodule() {}

  @Override
  public void showSubmodule() {}

  /**
   * The explorer adds no renderer buttons of its own.
   */
  @Override
  protected List<AbstractButton> getAdditionalRendButtons() {
    return Collections.emptyList();
  }
}
