/*
 * Builds and runs a three-pane section view. A CA scroll panel and a CP panoramic scroll panel
 * share the upper split pane, and a CC scroll panel sits below, split with a 3D renderer panel
 * when one is supplied. Beside them is a column of collapsible control sections driven by a
 * PanelFiFo. getViewAttributes writes the layout as numbered ViewAttrib entries per module key,
 * and setView reads them back. Controller events maximize or restore single panes by moving split
 * dividers, and divider listeners keep maximize buttons, scroll bars and renderer visibility in
 * step.
 */
package torrotor.implant;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.GuideCreation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Receives action-mode, slice and module changes. createGUI registers this UI with m_Controller
 * for mode and slice changes under key "C". The split panes and their minimum, maximum and
 * previous divider locations come from the base class, and most methods here read and write them.
 */
public class SectionUI extends AbstractUI
        implements ActionModeChangeListener, ModuleChangeListener, SliceChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Scroll panel for module key CC, the lower pane. getViewAttributes saves its grid, slice,
     * mirror, tangent and centric flags under "CC".
     */
    private ScrollPanel m_PanelSS;
    /**
     * Scroll panel for module key CA, the left half of the upper split pane.
     */
    private ScrollPanel m_PanelAS;
    /**
     * Panoramic scroll panel for module key CP, the right half of the upper split pane. Its
     * visible panels supply the titles in the rendering settings combo.
     */
    private PanoramicScrollPanel m_PanelPS;

    /**
     * Container on the right of the lower split pane. The shared renderer panel is added to it
     * when this UI becomes the active module and removed when another module is chosen, so it can
     * be empty.
     */
    private JPanel m_PanelR;

    private NerveEditor m_NerveEditor;

    /**
     * These divider listeners are built in createGUI only when a renderer panel exists, and
     * setSizes attaches them to their split panes.
     */
    private PropertyChangeListener m_UpperPanelListener;
    private PropertyChangeListener m_LowerPanelListener;
    private PropertyChangeListener m_CenterPanelListener;

    private JPanel m_PanPanel;
    private JPanel m_PanLabelPanel;

    private JPanel m_ImplantToolsPanel;
    private JPanel m_ImplantToolsLabelPanel;

    /**
     * Decides whether the implant tools section exists. With it, later PanelFiFo indices shift by
     * one: renderer settings go to 4 instead of 3 and the object browser slot to 5 instead of 4.
     * It also picks which local-setting keys hold the saved divider locations.
     */
    private boolean m_ImplantEnabled = true;
    /**
     * Holds the implant editor only when implant tools are enabled. Callers use ifPresent, so the
     * disabled case does nothing.
     */
    private Optional<ImplantEditor> m_ImplantEditor = Optional.empty();

    /**
     * Non-null only while guide creation is active through archMode. canChangeModule refuses
     * module changes while it is set.
     */
    GuideCreation m_Guide;

    public SectionUI(Frame owner,
                     boolean enableRenderer,
                     RendererPanelRT rendererPanel,
                     Img3DModule img3DModule,
                     ImageController imageController,
                     ActionController actionController,
                     boolean implantEnabled) {

        super(owner, imageController.getPanoramicOrientations(),
                enableRenderer, rendererPanel, img3DModule, imageController, actionController);

        // createGUI calls m_PanelFiFo.addElement and reads m_ImplantEnabled to choose section
        // indices, so both must be set before it runs.
        m_PanelFiFo = new PanelFiFo(true);
        m_ImplantEnabled = implantEnabled;

        createGUI();
        m_Controller.resetImplantLibrary();
        img3DModule.loadSecondaryModuleLocalSettings();
        // Runs last because the registered commands use m_PanelSS and the implant editor, and both
        // are created in createGUI.
        registerCommands();
    }

    @Override
    public String getUIKey() {
        // This key is used throughout for this UI. Listeners, generation state and the UI-level
        // view attributes are registered under it, and imageChangePerformed names its saved view
        // ":C".
        return "C";
    }

    /**
     * Create and return an image view attributes object which defines the
     * current state of the view. It checks for each single parameter which has
     * been set in the UI and stores it into the view attributes object
     *
     * @return the view attributes object
     */
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId,
                                                    boolean includeRenderer) {
        // Attributes are created per module key: "C" holds the data range and UI-wide values, and
        // "CA", "CP" and "CC" hold each pane's values. setView reads the same ids back. For each
        // pane, thickness is id 4, distance id 5, and the grid's panel and row counts are ids 6
        // and 7.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr = createViewAttrib(viewId,
                2, getUIKey(),
                m_Controller.getDataRangeMin(getUIKey()));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 3,
                getUIKey(), m_Controller.getDataRangeMax(getUIKey()));
        attributes.add(viewAttr);

        // Thickness and distance are formatted with m_DecimalFormat and parsed back, so the stored
        // value keeps only the precision of that format, not the full double.
        viewAttr = createViewAttrib(viewId, 4, "CA",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CA"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CA",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CA"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CA",
                m_PanelAS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CA",
                m_PanelAS.getRowCnt());
        attributes.add(viewAttr);

        // Id 1 under "CP" stores the current panoramic id. setView reads getViewAttribute(1) and
        // passes its string value to setCurrentPanoramicCurve.
        viewAttr = createViewAttrib(viewId, 1, "CP",
                m_Controller.getCurrentPanoramicId(getUIKey()));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "CP",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CP"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CP",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CP"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CP",
                m_PanelPS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CP",
                m_PanelPS.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 4, "CC",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CC"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CC",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CC"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 9, "CC",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CC"))).doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CC",
                m_PanelSS.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CC",
                m_PanelSS.getRowCnt());
        attributes.add(viewAttr);
        // The CC slice is stored under id 24. When restoring, setView prefers it over the view's
        // own X slice.
        viewAttr = createViewAttrib(viewId, 24, "CC",
                m_PanelSS.getDSlice());
        attributes.add(viewAttr);
        // Boolean modes are stored as 1 or 0. setView treats a missing id 25, 29 or 60 as off, but
        // leaves the mirror mode unchanged when id 54 is missing.
        viewAttr = createViewAttrib(viewId, 25,
                "CC", m_PanelSS.getFullArcMode() ? 1 : 0);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 29, "CC",
                m_PanelSS.getArchMirrorMode() ? 1 : 0);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 54, "CC",
                m_PanelSS.getMirrorMode() ? 1 : 0);
        attributes.add(viewAttr);

        // panoramic auto-adjust
        viewAttr = createViewAttrib(viewId,
                30, "CP", m_Controller.getPanoramicAutoAdjust(getUIKey()) ? 1 : 0);
        attributes.add(viewAttr);

        // panoramic autofocus
        viewAttr = createViewAttrib(viewId, 31, "CP", m_Controller.getPanoramicAutofocus(getUIKey()) ? 1 : 0);
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId, 60,
                "CC", m_PanelSS.getTangentMode() ? 1 : 0);
        attributes.add(viewAttr);

        // Centric ids 56 to 59 are written only when centric mode is on. A view saved without it
        // therefore restores through setView's null defaults: mode off, angle 0, and no window
        // size. Width and height (58, 59) are added only when the controller returns parameters.
        boolean centricMode = m_PanelSS.getImplantCentricMode();
        if (centricMode) {
            viewAttr = createViewAttrib(viewId, 56, "CC", centricMode ? 1 : 0);
            attributes.add(viewAttr);
            viewAttr = createViewAttrib(viewId, 57, "CC", m_Controller.getCentricViewAngle());
            attributes.add(viewAttr);
            double[] centricParameters = m_Controller.getCentricViewParameters();
            if (centricParameters != null) {
                viewAttr = createViewAttrib(viewId, 58, "CC", centricParameters[0]);
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId, 59, "CC", centricParameters[1]);
                attributes.add(viewAttr);
            }
        }

        // The base class adds sub attributes for each pane, in the order CP, CC, CA.
        String[] moduleKeys = new String[]{"CP", "CC", "CA"};
        attributes.addAll(getViewSubAttributes(viewId, moduleKeys));

        // Sharpen is stored only when non-zero. setView falls back to 0 when id 22 is absent, so a
        // missing entry and a zero value restore the same way.
        if (m_ImageController.getSharpen() != 0) {
            viewAttr = createViewAttrib(viewId, 22,
                    getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }

        // Renderer state is added only on request and only when a renderer panel exists. setView
        // treats the presence of id 13 as its signal to restore the other renderer values.
        if (includeRenderer) {
            if (m_RendererPanel != null) {
                viewAttr = createViewAttrib(viewId,
                        13, getUIKey(),
                        m_ImageController.getRendBrightness());
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        14, getUIKey(),
                        m_ImageController.getRendContrast());
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        12, getUIKey(),
                        m_ImageController.getRendThreshold(0));
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        11, getUIKey(),
                        m_ImageController.getRendTransparency(0));
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        27, getUIKey(),
                        m_ImageController.getRendMode());
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        15, getUIKey(),
                        m_ImageController.getRendRotation());
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId, 16,
                        getUIKey(), m_ImageController.getRendTilt());
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        17, getUIKey(),
                        m_ImageController.getRendScale());
                attributes.add(viewAttr);
                double rendCut = m_ImageController.getRendCut();
                viewAttr = createViewAttrib(viewId, 18,
                        getUIKey(), rendCut);
                attributes.add(viewAttr);
                // The translation vector is split into three scalar attributes, ids 19 to 21.
                // setView reassembles them into a new Vector3d.
                Vector3d translation = m_ImageController.getRendTranslation();
                viewAttr = createViewAttrib(viewId,
                        19, getUIKey(),
                        translation.x);
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        20, getUIKey(),
                        translation.y);
                attributes.add(viewAttr);
                viewAttr = createViewAttrib(viewId,
                        21, getUIKey(),
                        translation.z);
                attributes.add(viewAttr);
            }
        }
        return attributes;
    }

    /**
     * Restores per-panel sub view values for each id in SliceViewOptions.SLICEVIEWOPTS. A sub
     * attribute's view position is offset by 1000, so position 1003 gives panel position 3. Each
     * matching attribute goes to the controller with its own module key.
     */
    private void setViewSubAttributes(CView3d cview) {
        int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
        for (int attrId : ViewAttrList) {
            ArrayList<ViewAttrib> viewAttrList = cview
                    .getViewAttributeList(attrId);
            for (ViewAttrib att : viewAttrList) {
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                int subPos = att.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(subPos, attrId, subVal,
                        moduleKey);
            }
        }
    }

    /**
     * Any key other than CP, CA or CC gets an empty list.
     */
    @Override
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
        ArrayList<Integer> panelIds = new ArrayList<Integer>();
        if (moduleKey.equals("CP")) {
            panelIds = m_PanelPS.getVisiblePanelPositions();
        } else if (moduleKey.equals("CA")) {
            panelIds = m_PanelAS.getVisiblePanelPositions();
        } else if (moduleKey.equals("CC")) {
            panelIds = m_PanelSS.getVisiblePanelPositions();
        }
        return panelIds;
    }

    @Override
    public Model2D getCurrentModel2D() {
        return m_CurrentModel2D;
    }

    /**
     * The base class deletion runs first. The dialogs below apply only when implant tools are
     * enabled and a model is selected. Types 1, 13 and 15 each get a confirmation, and other types
     * get nothing further here.
     */
    @Override
    public void deleteCurrent() {
        super.deleteCurrent();
        if (m_ImplantEnabled) {
            if (m_CurrentModel2D != null) {
                int opt = JOptionPane.NO_OPTION;
                int type = m_CurrentModel2D.getType();

                if (type == 1) {

                    // Type 1 models are cast to Implant2D. showOptionDialog returns the index of
                    // the pressed button, so options 0, 1 and 2 line up with YES_OPTION, NO_OPTION
                    // and CANCEL_OPTION: abutment only, implant and abutment, or nothing. Closing
                    // the dialog returns CLOSED_OPTION, which matches no branch.
                    if (((Implant2D) m_CurrentModel2D).hasAbutment()) {
                        // Cancel is passed as the dialog's initial value, so the preselected
                        // choice deletes nothing.
                        Object[] options = {ResImg.L_DELETE_ABUTMENT, ResImg.L_DELETE_BOTH, ResImg.L_CANCEL};
                        int res = JOptionPane.showOptionDialog(null,
                                ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
                                RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, options, options[2]);
                        if (res == JOptionPane.YES_OPTION) {
                            RxLogWriter.LOG.debug("res " + res + " abutment");
                            // Only the abutment is removed, so the implant stays selected and
                            // m_CurrentModel2D is not cleared.
                            m_Controller.deleteAbutmentOfCurrentImplant();
                        } else if (res == JOptionPane.NO_OPTION) {
                            RxLogWriter.LOG.debug("res " + res + " both implant and abutment");
                            m_Controller.deleteCurrentImplant();
                            setCurrentModel2D(null);
                        } else if (res == JOptionPane.CANCEL_OPTION) {
                            RxLogWriter.LOG.debug("res " + res + " cancel");
                        }
                    } else {
                        opt = JOptionPane
                                .showConfirmDialog(this,
                                        ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
                                        RxText.T_CONFIRM_DELETE,
                                        JOptionPane.YES_NO_OPTION);
                        if (opt == JOptionPane.YES_OPTION) {
                            m_Controller.deleteCurrentImplant();
                            setCurrentModel2D(null);
                        }
                    }
                } else if (type == 13) {
                    // Types 13 and 15 both call deleteCurrentSurfaceOverlay. They differ only in
                    // the label shown in the prompt.
                    opt = JOptionPane.showConfirmDialog(this,
                            ResImg.L_DELETE + " " + ResImg.L_DENTAL_MODEL + "?",
                            RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                    if (opt == JOptionPane.YES_OPTION) {
                        m_Controller.deleteCurrentSurfaceOverlay();
                        setCurrentModel2D(null);
                    }
                } else if (type == 15) {
                    opt = JOptionPane.showConfirmDialog(this,
                            ResImg.L_DELETE + " " + ResImg3D.L_SEGMENTED_TOOTH + "?",
                            RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
                    if (opt == JOptionPane.YES_OPTION) {
                        m_Controller.deleteCurrentSurfaceOverlay();
                        setCurrentModel2D(null);
                    }
                }
            }
        }
    }

    /**
     * For view-type models, the stored view is looked up by annotation number under this UI's key
     * and deleted. Other models are deleted here only when their type is 2, through the
     * controller's nerve deletion.
     */
    @Override
    public void deleteCurrentModel2D() {
        if (m_CurrentModel2D != null) {
            int type = m_CurrentModel2D.getType();
            if (m_CurrentModel2D.viewType()) {
                CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
                deleteView(view);
            } else {
                if (type == 2) {
                    m_Controller.deleteCurrentNerve();
                }
            }
        }
    }

    /**
     * Restores the first type 5 view found in getViews(true), or resets to defaults if there is
     * none. Both paths are queued with invokeLater. When called on the event thread from
     * setImageVisible, that method therefore finishes, including restoring generation state,
     * before the view is applied.
     */
    public void setStoredValues() {
        if (m_Img3DModule != null) {
            boolean useDefaults = true;
            LinkedList<CView3d> views = m_ImageController.getViews(true);
            for (final CView3d view : views) {
                if (view.getViewType() == 5) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setView(0, view, false, false);
                        }
                    });
                    useDefaults = false;
                    break;
                }
            }
            if (useDefaults) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        resetView();
                    }
                });
            }
        }
    }

    /**
     * Generation is switched off while the defaults below are applied and set back to m_Selected
     * at the end, so the whole batch of controller setters runs with generation off. Thickness is
     * set to 3 voxels both on the image controller and for this UI key.
     */
    @Override
    public void resetView() {
        m_Controller.setGenerationState(getUIKey(), false);

        m_Controller.setCentricViewMode(getUIKey(), false, false);

        // Only orientation 0 is reset and marked turned. Renderer crop, defaults and slider
        // refresh happen only when a renderer panel exists.
        m_Orientations[0].resetView(true);
        m_Orientations[0].cubeTurned(true);
        if (m_RendererPanel != null) {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();

        m_ImageController.setThicknessInVoxels(3);

        m_Controller.setThicknessInVoxels(getUIKey(), 3);

        m_Controller.setDefaultView(getUIKey());
        setDefaultThicknessValues("CA");

        setDefaultThicknessValues("CP");
        setDefaultThicknessValues("CC");
        setDefaultDistanceValues("CA");
        setDefaultDistanceValues("CP");
        setDefaultDistanceValues("CC");
        setDefaultCrossSecWidthValues("CC");
        setDefaultGridSize("CA");
        setDefaultGridSize("CP");
        setDefaultGridSize("CC");
        // Zoom and overlay are switched on in the controller, and the matching toggle buttons are
        // selected so the UI shows the same state.
        m_Controller.setZoomMode(getUIKey(), true);
        m_Controller.showOverlay(getUIKey(), true);
        m_ButtonShowOLns.setSelected(true);
        m_ButtonZoom.setSelected(true);
        m_Controller.setGenerationState(getUIKey(), m_Selected);

        // Cube edit mode is left off in both the button and the controller.
        m_EditCubeButton.setSelected(false);
        m_Controller.setCubeEditMode(getUIKey(), false, 0);
    }

    /**
     * Applies a saved CView3d in a fixed order: centric mode, orientation, level and window,
     * per-type attributes, slices, and finally generation state if requested. A view with no
     * attributes is ignored. Generation is switched off at the start and switched back on only
     * when adjustGenerationState is true, so with false it stays off afterwards.
     */
    @Override
    public void setView(int cubeId, CView3d cview, boolean adjustGenerationState,
                        boolean setsliders) {
        if (cview.getViewAttributes().size() == 0) {
            return;
        }
        m_Controller.setGenerationState(getUIKey(), false);

        // [Centric mode (CC, only for this cube)
        ViewAttrib viewAttrib = cview.getViewAttribute(56, "CC");
        // A missing id 56 means centric mode off, which matches getViewAttributes writing it only
        // while the mode is on.
        boolean centricMode = (viewAttrib == null) ? false : (viewAttrib.getIntValue() == 1);
        m_Controller.setCentricViewMode(getUIKey(), centricMode, false);

        // Centric mode angle
        viewAttrib = cview.getViewAttribute(57, "CC");
        double centricAngle = (viewAttrib == null) ? 0 : viewAttrib.getDoubleValue();
        m_Controller.setCentricViewAngle(centricAngle);

        // Centric mode window size (if saved)
        viewAttrib = cview.getViewAttribute(58, "CC");
        double centricWidth = (viewAttrib == null) ? 0 : viewAttrib.getDoubleValue();
        viewAttrib = cview.getViewAttribute(59, "CC");
        double centricHeight = (viewAttrib == null) ? 0 : viewAttrib.getDoubleValue();
        // A saved window size is applied only when both dimensions are positive. Views without ids
        // 58 and 59 keep the controller's current parameters.
        if (centricWidth > 0 && centricHeight > 0) {
            m_Controller.setCentricViewParameters(centricWidth, centricHeight);
        }
        // ]

        m_Orientations[0].setView(cview, true);

        // set Data Range (level/window), sharpening
        View3d view = cview.getView3d();
        // Level, window, gamma and sharpen are skipped for type 4 views.
        int type = Integer.valueOf(view.getViewType());
        if (type != 4) {
            double gamma = view.getViewGamma();
            // Gamma is set on the controller only when positive. A non-positive value is still
            // passed to updateLookupTable below.
            if (gamma > 0) {
                m_ImageController.setGammaValue(view.getViewGamma());
            }
            int level = view.getViewLevel();
            int window = view.getViewWindow();
            ViewAttrib viewAttr = cview.getViewAttribute(
                    22, getUIKey());
            int sharpen = 0;
            if (viewAttr != null) {
                sharpen = viewAttr.getIntValue();
            }
            // The lookup range is level ± window/2 in integer arithmetic: level 1200 and window
            // 801 give 800 to 1600. A negative level or window is only logged. Nothing changes
            // unless setsliders is true.
            if (setsliders && level >= 0 && window >= 0) {
                m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            } else if (setsliders) {
                RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
            }
        }
        m_Orientations[0].cubeTurned(true);
        try {
            // Types 5, 1 and 7 get the full restore in the else branch. Type 4 restores only the
            // pane named in its view name. Any other type restores only the slices after this
            // block.
            if (type != 5 && type != 1 && type != 7) {
                if (type == 4) {
                    // The view name is split on ":" and its second field picks the pane. A name
                    // without a colon throws here, and the catch below handles it.
                    String[] sp = view.getViewName().split(":");
                    String key = sp[1];
                    if (Constant3D.panoramicModule(key)) {
                        viewAttrib = cview.getViewAttribute(1);
                        m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
                        viewAttrib = cview.getViewAttribute(4, "CP");
                        m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "CP");
                        viewAttrib = cview.getViewAttribute(2);
                        int min = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(3);
                        int max = viewAttrib.getIntValue();
                        m_Controller.setDataRange(getUIKey(), min, max);
                        viewAttrib = cview.getViewAttribute(5, "CP");
                        m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CP");
                        viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
                        int rowCnt = viewAttrib.getIntValue();
                        // The grid is set as panel count divided by row count, then row count: 6
                        // panels in 2 rows give setGridSize(3, 2, ...).
                        m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt, true);
                    } else if (Constant3D.crossSecModule(key)) {
                        viewAttrib = cview.getViewAttribute(1);
                        m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
                        viewAttrib = cview.getViewAttribute(5, "CC");
                        double distance = viewAttrib.getDoubleValue();
                        m_Controller.adjustDistance(distance, false, "CC");
                        viewAttrib = cview.getViewAttribute(9, "CC");
                        double width = viewAttrib.getDoubleValue();
                        m_Controller.adjustSectionWidth("CC", width, false);
                        viewAttrib = cview.getViewAttribute(2);
                        int min = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(3);
                        int max = viewAttrib.getIntValue();
                        m_Controller.setDataRange(getUIKey(), min, max);
                        viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
                        int rowCnt = viewAttrib.getIntValue();
                        // Unlike the CP pane, the CC grid is set through the controller rather
                        // than on the panel.
                        m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelSS.getModuleKey());
                        viewAttrib = cview.getViewAttribute(4, "CC");
                        m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CC");
                        // Full crosssection mode
                        viewAttrib = cview.getViewAttribute(25);
                        // Missing full-mode and tangent attributes restore as off.
                        m_Controller.setFullCrossSectionMode(getUIKey(), (viewAttrib == null) ? false : (viewAttrib.getIntValue() != 0));
                        // tangent cross section
                        viewAttrib = cview.getViewAttribute(60, "CC");
                        m_Controller.showTangentCrossSection(getUIKey(), (viewAttrib == null) ? false : (viewAttrib.getIntValue() != 0));
                    } else if (Constant3D.axialModule(key)) {
                        viewAttrib = cview.getViewAttribute(5, "CA");
                        m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CA");
                        viewAttrib = cview.getViewAttribute(4, "CA");
                        m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CA");
                        viewAttrib = cview.getViewAttribute(6, "CA");
                        int panelCnt = viewAttrib.getIntValue();
                        viewAttrib = cview.getViewAttribute(7, "CA");
                        int rowCnt = viewAttrib.getIntValue();
                        m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt, true);
                    }
                }
            } else {
                // Full restore covers the panoramic curve and thickness, CC distance and section
                // width, the data range, and then grids, distances and thicknesses for each pane.
                // These attributes are read directly. The optional ones further down (30, 60, 25,
                // 29, 54, 13, 27, 31) are checked for null first.
                viewAttrib = cview.getViewAttribute(1);
                m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
                viewAttrib = cview.getViewAttribute(4, "CP");
                m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "CP");
                viewAttrib = cview.getViewAttribute(5, "CC");
                double distance = viewAttrib.getDoubleValue();
                m_Controller.adjustDistance(distance, false, "CC");
                viewAttrib = cview.getViewAttribute(9, "CC");
                double width = viewAttrib.getDoubleValue();
                m_Controller.adjustSectionWidth("CC", width, false);
                viewAttrib = cview.getViewAttribute(2);
                int min = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(3);
                int max = viewAttrib.getIntValue();
                m_Controller.setDataRange(getUIKey(), min, max);
                viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
                int panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
                int rowCnt = viewAttrib.getIntValue();
                m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelSS.getModuleKey());
                viewAttrib = cview.getViewAttribute(5, "CA");
                m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CA");
                viewAttrib = cview.getViewAttribute(5, "CP");
                m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CP");
                viewAttrib = cview.getViewAttribute(4, "CA");
                m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CA");
                viewAttrib = cview.getViewAttribute(4, "CC");
                m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CC");

                viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
                panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
                rowCnt = viewAttrib.getIntValue();
                m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt, true);
                viewAttrib = cview.getViewAttribute(6, m_PanelAS.getModuleKey());
                panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute(7, m_PanelAS.getModuleKey());
                rowCnt = viewAttrib.getIntValue();
                // The CA grid goes through the controller, while the CP grid just above is set on
                // the panel itself.
                m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelAS.getModuleKey());
                // panoramic auto-adjust
                viewAttrib = cview.getViewAttribute(30, "CP");
                m_Controller.setPanoramicAutoAdjust(getUIKey(),
                        (viewAttrib == null) ? false : (viewAttrib.getIntValue() != 0));

                // tangent cross section
                viewAttrib = cview.getViewAttribute(60, "CC");
                m_Controller.showTangentCrossSection(getUIKey(), (viewAttrib == null) ? false : (viewAttrib.getIntValue() != 0));

                // Full crosssection mode
                viewAttrib = cview.getViewAttribute(25);
                if (viewAttrib != null) {
                    m_Controller.setFullCrossSectionMode(getUIKey(), (viewAttrib.getIntValue() == 1));
                } else {
                    m_Controller.setFullCrossSectionMode(getUIKey(), false);
                }

                viewAttrib = cview.getViewAttribute(29);
                if (viewAttrib != null) {
                    m_Controller
                            .archMirrorCrossSections(getUIKey(), (viewAttrib.getIntValue() == 1));
                } else {
                    m_Controller.archMirrorCrossSections(getUIKey(), false);
                }

                // Mirror mode changes only when id 54 is present. Unlike the modes above, it is
                // not reset to off when missing.
                viewAttrib = cview.getViewAttribute(54, "CC");
                if (viewAttrib != null) {
                    m_Controller.mirrorView("CC", (viewAttrib.getIntValue() == 1));
                }

                // Renderer values are restored only for type 1 views that have a renderer panel
                // and a stored id 13. Ids 14 to 21 are then read alongside it, and a missing
                // render mode (27) falls back to 2.
                ViewAttrib viewAttr = cview.getViewAttribute(13);
                if (type == 1 && m_RendererPanel != null
                        && viewAttr != null) {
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
                }
                // Sliders and view operations are refreshed whenever a renderer exists, even if no
                // renderer values were restored.
                if (m_RendererPanel != null) {
                    updateRendSliderValues();
                    updateRendValues();
                    m_RendererPanel.updateViewOperations();
                }
                // Sub view values are restored only in this full-restore branch.
                setViewSubAttributes(cview);
                viewAttrib = cview.getViewAttribute(31, "CP");
                if (viewAttrib != null) {
                    m_Controller.setPanoramicAutofocusMode(getUIKey(), (viewAttrib.getIntValue() == 1));
                }
            }

            // Slices are restored for every view type that reaches this point. CC uses id 24 if
            // stored, otherwise the view's X slice when non-negative. CP uses the Y slice. CA uses
            // id 23 if stored, otherwise the Z slice.
            viewAttrib = cview.getViewAttribute(24, "CC");
            if (viewAttrib != null) {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("CC", slice, false);
            } else {
                if (view.getSliceX() >= 0) {
                    double slice = view.getSliceX();
                    m_Controller.sliceChange("CC", slice, false);
                }
            }
            if (view.getSliceY() >= 0) {
                m_Controller.sliceChange("CP", view.getSliceY(), false);
            }
            viewAttrib = cview.getViewAttribute(23, "CA");
            if (viewAttrib != null) {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("CA", slice, false);
            } else {
                if (view.getSliceZ() >= 0) {
                    m_Controller.sliceChange("CA", view.getSliceZ(), false);
                }
            }
        } catch (Exception e) {
            // An exception while applying attributes is logged, and the method continues to the
            // generation step. Only type 4 views also show a deprecated-view error to the user.
            RxLogWriter.LOG.catching(e);
            if (type == 4) {
                JOptionPane.showMessageDialog(m_DialogOwner,
                        ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        if (adjustGenerationState) {
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    /**
     * Builds the split panes, the control column and the slider listeners. CA and CP sit side by
     * side on top, and CC sits below, paired with m_PanelR only when a renderer panel exists.
     * Sections go into m_PanelFiFo at fixed indices: adjust 0, annotations 1, panoramic 2, implant
     * tools 3 when enabled, then renderer settings, then the object browser group.
     */
    private void createGUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // panels //////////////////////////////////////////////////
        m_Controller.addModeChangeListener(getUIKey(), this);
        // This UI and the CA and CP panels receive slice changes for key "C". The CC panel is not
        // registered here.
        m_Controller.addSliceChangeListener(getUIKey(), this);

        m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "CA");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);
        m_PanelPS = new PanoramicScrollPanel(m_ImageController, this, m_Controller, "CP");
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelPS);

        m_PanelSS = new ScrollPanel(this, m_ImageController, m_Controller, "CC");
        m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelAS,
                m_PanelPS);
        m_UpperPanel.setOneTouchExpandable(true);
        m_UpperPanel.setDividerLocation(500);
        m_UpperPanel.setDividerSize(m_DividerSize);
        m_UpperPanel.setBorder(null);

        if (m_RendereringEnabled) {
            // Class.forName probes for Java 3D's Canvas3D. If the class cannot be loaded, the
            // Throwable is logged and the renderer's listeners are not registered. The rest of the
            // layout is still built, because it depends only on m_RendererPanel being non-null.
            try {
                Class.forName("javax.media.j3d.Canvas3D");

                m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModelChangeListener(m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);

            } catch (Throwable t) {
                RxLogWriter.LOG.debug("Java3D Init Error");
                RxLogWriter.LOG.error(t);
            }
        }

        if (m_RendererPanel != null) {
            // Restore action: restoreRenderer resets the dividers, then generation for "C" is
            // turned on through invokeLater, so it runs after this action completes.
            m_ActionRestore = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    restoreRenderer();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_Controller.setGenerationState("C", true);
                        }
                    });
                }
            };
            // Maximize action: saves the current center and lower divider locations for later
            // restoring and moves both to their minimum, the layout rendIsMaximized checks for.
            // The canvas becomes a square of the center height minus 8, so height 808 gives 800 by
            // 800. Does nothing when already maximized.
            m_ActionMaxR = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!m_IsMaximized) {
                        m_IsMaximized = true;
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();

                        m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                        m_LowerPanel.setDividerLocation(m_MinLowerLocation);

                        m_RendererPanel.setIsMaximized(true);
                        int max = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(max, max));
                        m_RendererPanel.setIsMaximized(true);

                        m_ShowRendButton.setSelected(true);
                    }
                }
            };
            m_PanelR = createRendPanel(false);

            m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelR);
            m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));

            m_LowerPanel.setOneTouchExpandable(true);
            m_LowerPanel.setDividerLocation(0.5);

            m_LowerPanel.setDividerSize(m_DividerSize);

            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);

            // Upper divider listener: clears both upper maximize buttons. It snaps the divider to
            // the maximum when it comes within 50 pixels of it: with a maximum of 1000, location
            // 960 snaps to 1000. It then sets a maximize button again only if the layout still
            // matches a maximized CA or CP state.
            m_UpperPanelListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    m_PanelPS.setMaximizeButtonState(false);
                    m_PanelAS.setMaximizeButtonState(false);
                    if (m_UpperPanel.getDividerLocation() > (m_MaxUpperLocation - 50)) {
                        if (m_UpperPanel.getDividerLocation() != m_MaxUpperLocation)
                            m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
                        if (SectionUI.this.axialIsMaximized()) {
                            m_PanelAS.setMaximizeButtonState(true);
                        }
                    } else {
                        if (SectionUI.this.panoramicIsMaximized()) {
                            m_PanelPS.setMaximizeButtonState(true);
                        }
                    }
                    setScrollBarVisibleState();
                }
            };

            // Lower divider listener. Within 50 pixels of the maximum it snaps there, deselects
            // the show-renderer button, closes FIFO slot 5 (4 without implant tools) and flags CC
            // maximized if the center divider is at its minimum. Otherwise it shows the renderer
            // unless the center divider is at its maximum, and flags renderer-maximized when both
            // dividers sit at their minimum.
            m_LowerPanelListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    m_PanelSS.setMaximizeButtonState(false);
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                    if (m_LowerPanel.getDividerLocation() > (m_MaxLowerLocation - 50)) {
                        if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation)
                            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);

                        m_ShowRendButton.setSelected(false);

                        if (m_ImplantEnabled) {
                            m_PanelFiFo.close(5);
                        } else {
                            m_PanelFiFo.close(4);
                        }

                        if (SectionUI.this.crossSecIsMaximized()) {
                            m_PanelSS.setMaximizeButtonState(true);
                        }
                    } else {
                        if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
                            m_ShowRendButton.setSelected(true);
                            m_RendererPanel.setVisible(true);
                        }
                        if (SectionUI.this.rendIsMaximized()) {
                            m_RendererPanel.setIsMaximized(true);
                            m_IsMaximized = true;
                        }
                    }

                    setScrollBarVisibleState();
                }
            };

            // Center divider listener: resets every maximize flag. At the maximum it hides the
            // renderer side (button off, FIFO slot 5 or 4 closed) and re-flags CA or CP if the
            // upper divider matches. Elsewhere it reselects the show-renderer button unless the
            // lower divider is at its maximum, and re-flags CC or the renderer when the lower
            // divider matches.
            m_CenterPanelListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    m_PanelSS.setMaximizeButtonState(false);
                    m_PanelPS.setMaximizeButtonState(false);
                    m_PanelAS.setMaximizeButtonState(false);

                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;

                    if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
                        m_ShowRendButton.setSelected(false);

                        if (m_ImplantEnabled) {
                            m_PanelFiFo.close(5);
                        } else {
                            m_PanelFiFo.close(4);
                        }

                        if (SectionUI.this.axialIsMaximized()) {
                            m_PanelAS.setMaximizeButtonState(true);
                        } else {
                            if (SectionUI.this.panoramicIsMaximized()) {
                                m_PanelPS.setMaximizeButtonState(true);
                            }
                        }
                    } else {
                        if (m_LowerPanel.getDividerLocation() != m_MaxLowerLocation) {
                            m_ShowRendButton.setSelected(true);
                        }
                        if (SectionUI.this.crossSecIsMaximized()) {
                            m_PanelSS.setMaximizeButtonState(true);
                        } else {
                            if (SectionUI.this.rendIsMaximized()) {
                                m_RendererPanel.setIsMaximized(true);
                                m_IsMaximized = true;
                            }
                        }
                    }

                    setScrollBarVisibleState();
                }
            };
        } else {
            // Without a renderer, the CC panel fills the whole lower half and the divider
            // listeners are never created.
            m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelSS);
            m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        }

        m_CenterPanel.setOneTouchExpandable(true);
        // 460 is the starting center divider position. setSizes replaces it with the stored or
        // computed location once the maximum size is known.
        m_CenterPanel.setDividerLocation(460);
        m_CenterPanel.setDividerSize(m_DividerSize);
        add(m_CenterPanel);

        // control panels ////////////////////////////////////////////////////
        m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ControlPanel.setBackground(LAFConstants.grey7);
        Border inner = new RoundedBorder(10, 1.5F, LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);

        RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT, "3D Implant");

        // adjust panel /////////////////////////////////////////////////////
        m_AdjustPanel = createAdjustPanel();
        m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
        // Clicking a section label toggles its FIFO entry. Opening is refused while no image is
        // available, but closing always works. Every section below uses the same pattern.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(0);
                    }
                }
            }
        });

        // Registered as FIFO entry 0 and hidden until opened. The same register, hide, add and
        // strut sequence repeats for each later section.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
        m_AdjustPanel.setVisible(false);
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // tools panel
        m_AnnotationsPanel = createAnnotationToolPanel();
        m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);
        m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
        m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_AnnotationsPanel.isVisible()) {
                    m_PanelFiFo.close(1);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(1);
                    }
                }
            }
        });

        m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
        m_AnnotationsPanel.setVisible(false);
        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // panoramic panel
        m_PanLabelPanel = getExpandLabelPanel(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC,
                false);
        m_PanPanel = createPanoramicPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S2);
        m_PanPanel = UITools.wrapInStrutPanel(m_PanPanel);
        m_PanLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (m_PanPanel.isVisible()) {
                    m_PanelFiFo.close(2);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(2);
                    }
                }
            }
        });

        m_PanelFiFo.addElement(2, m_PanPanel, m_PanLabelPanel, 18, false);
        m_PanPanel.setVisible(false);
        m_ControlPanel.add(m_PanLabelPanel);
        m_ControlPanel.add(m_PanPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // ImplantTools tools panel
        if (m_ImplantEnabled) {
            // The implant editor is created only when enabled, and its panel becomes FIFO entry 3.
            // Without it, the renderer settings take index 3 instead of 4.
            m_ImplantEditor = Optional.of(new ImplantEditor(this, m_DialogOwner, m_Img3DModule, m_ImageController,
                    m_Controller, getUIKey(), true));
            m_ImplantToolsLabelPanel = getExpandLabelPanel(ResImg.L_IMPLANT, false);
            m_ImplantToolsPanel = m_ImplantEditor.get().getPanel();
            m_ImplantToolsPanel = UITools.wrapInStrutPanel(m_ImplantToolsPanel);
            m_ImplantToolsLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (m_ImplantToolsPanel.isVisible()) {
                        m_PanelFiFo.close(3);
                    } else {
                        if (m_ImageController.imageAvailable()) {
                            m_PanelFiFo.open(3);
                        }
                    }
                }
            });

            m_PanelFiFo.addElement(3, m_ImplantToolsPanel, m_ImplantToolsLabelPanel, 18, false);
            m_ControlPanel.add(m_ImplantToolsLabelPanel);
            m_ControlPanel.add(m_ImplantToolsPanel);
            m_ControlPanel.add(Box.createVerticalStrut(2));
            m_ImplantToolsPanel.setVisible(false);
        }

        // rend panel
        if (m_RendererPanel != null) {
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);

            m_RendPanel = createRendCntlPanel(false);
            // The settings selection combo is inserted at the top of the renderer controls,
            // followed by a 2-pixel strut, before the panel is wrapped.
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
            m_RendPanel.add(Box.createVerticalStrut(2), 1);

            m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {
                    if (m_RendPanel.isVisible()) {
                        m_PanelFiFo.close(m_ImplantEnabled ? 4 : 3);
                    } else {
                        if (m_ImageController.imageAvailable()) {
                            m_PanelFiFo.open(m_ImplantEnabled ? 4 : 3);
                        }
                    }
                }
            });

            m_PanelFiFo.addElement(m_ImplantEnabled ? 4 : 3, m_RendPanel, m_RendLabelPanel,
                    18, false);
            m_RendPanel.setVisible(false);
            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add(Box.createVerticalStrut(2));
        }

        // The object browser group gets index 5 with implant tools and 4 without, whether or not a
        // renderer section was added.
        addObjectBrowserGroup(m_ImplantEnabled ? 5 : 4);
        m_ControlPanel.add(Box.createVerticalGlue());

        // The window and level listeners take the changed value from the label update and the
        // other value from the image controller. They then rebuild the lookup table and report the
        // change.
        m_WindowSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int window = updateWindowLabel();
                int level = m_ImageController.getLevelValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int level = updateLevelLabel();
                int window = m_ImageController.getWindowValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        m_SharpenSliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // initial window, level and sharpen
        setWindow(m_ImageController.getDefaultWindow() / 16);
        // Slider positions are the controller's values divided by 16 in integer arithmetic, so a
        // default of 4000 becomes 250. imageChangePerformed uses the same scale when it resyncs
        // the sliders.
        setLevel(m_ImageController.getDefaultLevel() / 16);
        setSharpen(m_ImageController.getDefaultSharpen());
        m_Controller.setZoomMode(getUIKey(), true);
    }

    /**
     * Opens FIFO entries from the highest index down to 0. Entry 5 is opened only when implant
     * tools are enabled.
     */
    @Override
    public void openDefaultPanels() {
        if (m_ImplantEnabled) {
            m_PanelFiFo.open(5);
        }
        m_PanelFiFo.open(4);
        m_PanelFiFo.open(3);
        m_PanelFiFo.open(2);
        m_PanelFiFo.open(1);
        m_PanelFiFo.open(0);
    }

    public void addAnnotationListener(AnnotationChangeListener listener) {
        m_Controller.addAnnotationChangeListener(getUIKey(), listener);
    }

    /**
     * After the base class handles the event, ids 32 and 93 clear cube edit mode. Id 37 saves the
     * divider locations and maximizes the pane named by the event's module key. Id 46 restores the
     * saved locations, but only for events whose key maps to this UI.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();
        if (id == 32 || id == 93) {
            m_PrevCubeEditMode = false;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        } else if (id == 37) {
            // maximize a view
            String moduleKey = event.getModuleKey();
            // Each maximize layout matches one predicate below. CP means center at max and upper
            // at min. CA means center at max and upper at max. CC means center at min and lower at
            // max. When present, the renderer is hidden in each case.
            if (moduleKey.equals("CP")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_UpperPanel.setDividerLocation(m_MinUpperLocation);
            }
            if (moduleKey.equals("CA")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_UpperPanel.setDividerLocation(m_MaxUpperLocation);
            }
            if (moduleKey.equals("CC")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                if (m_RendererPanel != null) {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_RendererPanel.setVisible(false);
                }

                m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                if (m_RendererPanel != null) {
                    m_LowerPanel.setDividerLocation(m_MaxLowerLocation);
                }
            }
        } else if (id == 46) {
            // restore the views
            String moduleKey = event.getModuleKey();
            if (Constant3D.getUIKey(moduleKey).equals(getUIKey())) {
                m_IsMaximized = false;
                m_PanelSS.setMaximizeButtonState(false);
                m_PanelPS.setMaximizeButtonState(false);
                m_PanelAS.setMaximizeButtonState(false);
                // A saved location sitting at a limit would restore into a maximized layout again,
                // so it is replaced by half the pane. With a center height of 900, the center
                // divider goes to 450.
                if (m_PrevCenterLocation == m_MaxCenterLocation
                        || m_PrevCenterLocation == m_MinCenterLocation) {
                    m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                }
                if (m_PrevUpperLocation == m_MaxUpperLocation
                        || m_PrevUpperLocation == m_MinUpperLocation) {
                    m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                }
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
                if (m_RendererPanel != null) {
                    m_RendererPanel.setVisible(true);
                    if (m_ImplantEnabled) {
                        m_PanelFiFo.open(5);
                    }
                    if (m_PrevLowerLocation == m_MaxLowerLocation
                            || m_PrevLowerLocation == m_MinLowerLocation) {
                        // The lower default is width / 1.4, truncated: a 1400-pixel-wide center
                        // gives 1000.
                        m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
                    }
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
                }
            }
        }
    }

    /**
     * Only CP events refresh the renderer controls, because the settings combo lists CP panels. Id
     * 20 is acted on only for cube 0, and only ids 40 and 38 also refresh the slider values.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        int id = event.getID();
        if ("CP".equals(event.getKey())) {
            if ((id == 40) || (id == 38)) {
                updateRenderModePopup();
                updateRendSelectionCombo();
                updateRendSliderValues();
            } else if (id == 20) {
                if (event.getCubeId() == 0) {
                    updateRenderModePopup();
                    updateRendSelectionCombo();
                }
            } else if (id == 29) {
                updateRenderModePopup();
                updateRendSelectionCombo();
            }
        }
    }

    /**
     * Id 3 concludes the nerve, implant and panorama editors and clears the current model. When
     * this UI's key matches the module, it takes the renderer panel into m_PanelR and turns
     * generation on only if an image is available. Otherwise it turns generation off and gives the
     * renderer panel back.
     */
    @Override
    public void moduleChangePerformed(ModuleChangeEvent event) {
        int id = event.getID();
        event.on();
        if (id == 3) {
            m_NerveEditor.conclude();
            m_ImplantEditor.ifPresent(ie -> ie.conclude());
            m_PanoramaEditor.conclude();

            m_Controller.setDefaultEditState(getUIKey());
            m_CurrentModel2D = null;
            String moduleKey = event.getModuleKey();
            if (m_RendereringEnabled) {
                if (getUIKey().equals(moduleKey)) {
                    m_PanelR.add(m_RendererPanel);
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(),
                            m_ImageController.imageAvailable());
                    m_Controller.moduleVisible(getUIKey());
                    // resetRendererSize runs both before and after setSizes. On the first visit
                    // setSizes fills in the previous divider locations, and the second call uses
                    // them for the canvas size.
                    resetRendererSize();
                    if (m_FirstVisit) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    resetRendererSize();
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    setFocusThresholdSlider();
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel);
                }
            } else {
                if (getUIKey().equals(moduleKey)) {
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(),
                            m_ImageController.imageAvailable());
                    if (m_FirstVisit) {
                        // Without a renderer, defaults are seeded from the current center size if
                        // nothing was saved, before setSizes applies the stored locations.
                        if (m_PrevCenterLocation < 0) {
                            m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
                            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
                        }
                        setSizes();
                        m_FirstVisit = false;
                    }
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                }
            }
        }
    }

    /**
     * Id 1 drops the selection and rebuilds the object browser lists. Id 4 saves the current
     * layout as a type 5 view named ":C" plus divider locations in local settings. Id 3 clears
     * cube 0's data and closes the panels, id 5 resets cursors, and ids 6, 2 and 8 resync the
     * sliders.
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent event) {
        int id = event.getID();
        if (id == 1) {
            setCurrentModel2D(null);
            updateViews();
        } else if (id == 4) {
            CView3d view = m_Orientations[0].getView(this);
            view.setViewName(":" + getUIKey());
            view.setViewType(5);
            // Renderer values are left out of this UI's attributes (false). The orientation view's
            // own attributes are appended after them.
            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if (crossAttribs != null) {
                attributes.addAll(crossAttribs);
            }
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(0, view, 5);

            // A negative divider location is not stored. Keys 26, 27 and 28 hold the center, upper
            // and lower locations with implant tools, and 23, 24 and 25 without. setSizes reads
            // the same keys, defaulting to height/2, width/2 and width/1.4.
            int location = m_CenterPanel.getDividerLocation();
            if (location > -1) {
                if (m_ImplantEnabled) {
                    m_ImageController.setLocalSettingValue(26, location);
                } else {
                    m_ImageController.setLocalSettingValue(23, location);
                }
            }
            location = m_UpperPanel.getDividerLocation();
            if (location > -1) {
                if (m_ImplantEnabled) {
                    m_ImageController.setLocalSettingValue(27, location);
                } else {
                    m_ImageController.setLocalSettingValue(24, location);
                }
            }
            if (m_LowerPanel != null) {
                location = m_LowerPanel.getDividerLocation();
                if (location > -1) {
                    if (m_ImplantEnabled) {
                        m_ImageController.setLocalSettingValue(28, location);
                    } else {
                        m_ImageController.setLocalSettingValue(25, location);
                    }
                }
            }
        } else if (id == 3) {
            int cubeId = event.getCubeId();
            if (cubeId == 0) {
                m_Controller.clearData(getUIKey(), cubeId);
                closeAllPanels();
            }
        } else if (id == 5) {
            resetCursor();
        } else if (id == 6) {
            // Window and level are divided by 16 for the slider scale. After the sliders move, the
            // controller is told the lookup table changed for this key.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged(getUIKey());
        } else if (id == 2 || id == 8) {
            // Ids 2 and 8 resync the sliders and then run the full image setup in setImageVisible,
            // which does nothing without an image.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            setImageVisible();
            if (m_RendererPanel != null) {
                updateRendButtonStates();
            }
        }
    }

    /**
     * When maximized, the canvas is a square of the center height minus 8. Otherwise it fills the
     * space right of and below the saved dividers, minus 30 pixels each way. Width 1400 with a
     * lower divider at 1000 and height 900 with a center divider at 450 give 370 by 420.
     */
    private void resetRendererSize() {
        if (m_IsMaximized) {
            int max = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(max, max));
            m_RendererPanel.setIsMaximized(true);
        } else {
            int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize(new Dimension(w, h));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);
        }
    }

    /**
     * A negative previous location means none was saved, so those locations are seeded from the
     * center size. The canvas is then sized with the same formula as resetRendererSize, and all
     * three dividers move back.
     */
    private void restoreRenderer() {
        if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }
        m_IsMaximized = false;
        int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        m_RendererPanel.setCanvasSize(new Dimension(w, h));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized(false);
    }

    /**
     * Applies the module's maximum size, then the stored divider locations, defaulting to width/2,
     * height/2 and width/1.4. A stored center at its maximum deselects the renderer button and
     * closes its FIFO slot. Nothing beyond setting the size and the FIFO limit happens while the
     * height is 0 or less.
     */
    @Override
    public void setSizes() {
        Dimension dim = m_Img3DModule.getMaxSize();
        int height = dim.height;
        int width = dim.width;
        Dimension d = new Dimension(width, height);
        m_CenterPanel.setPreferredSize(d);
        m_CenterPanel.setMaximumSize(d);
        m_PanelFiFo.setMaxSize(height);
        if (height > 0) {
            if (m_PrevCenterLocation < 0) {
                m_PrevCenterLocation = height / 2;
                m_PrevUpperLocation = width / 2;
                m_PrevLowerLocation = (int) (width / 1.4);
            }
            setDividerLocations();

            int upper;
            int center;
            if (m_ImplantEnabled) {
                upper = CLocalSettings.getIntVal(27, (width / 2));
                center = CLocalSettings.getIntVal(26, (height / 2));

                if (center == m_MaxCenterLocation) {
                    m_ShowRendButton.setSelected(false);
                    m_PanelFiFo.close(5);
                }
            } else {
                upper = CLocalSettings.getIntVal(24, (width / 2));
                center = CLocalSettings.getIntVal(23, (height / 2));

                if (center == m_MaxCenterLocation) {
                    m_ShowRendButton.setSelected(false);
                    m_PanelFiFo.close(4);
                }
            }

            m_UpperPanel.setDividerLocation(upper);
            m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);

            m_CenterPanel.setDividerLocation(center);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
            if (panoramicIsMaximized()) {
                m_PanelPS.setMaximizeButtonState(true);
            } else {
                if (axialIsMaximized()) {
                    m_PanelAS.setMaximizeButtonState(true);
                }
            }
            // Divider listeners are attached only here, only with a renderer, and only after the
            // stored locations have been applied.
            if (m_RendererPanel != null) {
                int lower = CLocalSettings.getIntVal((m_ImplantEnabled ? 28 : 25),
                        (int) (width / 1.4));
                m_LowerPanel.setDividerLocation(lower);
                if (lower == m_MaxLowerLocation) {
                    m_ShowRendButton.setSelected(false);
                    if (m_RendereringEnabled) {
                        m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
                    }
                }
                m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);

                m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
                if (crossSecIsMaximized()) {
                    m_PanelSS.setMaximizeButtonState(true);
                } else {
                    if (rendIsMaximized()) {
                        m_IsMaximized = true;
                        m_RendererPanel.setIsMaximized(true);
                        m_ShowRendButton.setSelected(true);
                    }
                }
                m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
                m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
            } else {
                // Without a renderer, a center divider at its minimum means CC fills the view, so
                // its maximize button is set.
                if (center == m_MinCenterLocation) {
                    m_PanelSS.setMaximizeButtonState(true);
                }
            }
            validate();
        }
    }

    /**
     * A null cursor makes each component use its parent's cursor again, which clears any cursor
     * set on them directly.
     */
    private void resetCursor() {
        setCursor(null);
        m_PanelSS.setCursor(null);
        m_PanelPS.setCursor(null);
        m_PanelAS.setCursor(null);
    }

    @Override
    public CImage getCurrentImage() {
        return m_ImageController.getCImage();
    }

    /**
     * Sets the image visible.
     */
    @Override
    protected void setImageVisible() {
        // Runs only when an image is available. Generation is turned off. The pixel size is
        // updated when positive and changed, the layout sized, controller data reset and the
        // stored view queued. The object browser lists are then rebuilt and the default sections
        // opened before generation returns to m_Selected.
        if (m_ImageController.imageAvailable()) {
            m_Controller.setGenerationState(getUIKey(), false);
            double pixelSize = m_ImageController.getPixelSizeMM();
            if (pixelSize > 0 && pixelSize != m_PixelSize) {
                m_PixelSize = pixelSize;
            }
            setSizes();
            m_Controller.resetData(getUIKey());
            setStoredValues();
            updateViews();
            openDefaultPanels();
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    @Override
    public void setDefaultEditState() {
        m_Controller.setDefaultEditState(getUIKey());
    }

    /*
     * Gets the current annotations and the user views from the model and
     * distributes them to the object browser.
     */
    @Override
    public void updateViews() {
        CImage image = m_ImageController.getCImage();

        if (image == null) {
            return;
        }

        // Every active view goes to the controller first. Only type 4 views with at least three
        // name fields and type 1 views with at least two are then kept. Both kinds also need a
        // module key accepted by Constant3D.keyOfCrossSec.
        LinkedList<CAnnotation> annos = image.getActiveCAnnotations();
        Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
        Vector<CView3d> userViews = new Vector<CView3d>();
        LinkedList<CView3d> views = image.getActive3DViews();

        m_Controller.setViews(getUIKey(), views);
        int viewId = 0;
        for (CView3d view : views) {
            if (view.getViewType() == 4) {
                if (annos != null) {
                    viewId = view.getViewID();
                    // viewName is expected as *annotationNumber:module:...*
                    String[] sp = view.getViewName().split(":");
                    if (sp.length > 2) {
                        String moduleKey = sp[1];
                        if (Constant3D.keyOfCrossSec(moduleKey)) {
                            int annoNum = Integer.parseInt(sp[0]);

                            // An annotation is matched first by the view's id. Failing that, it is
                            // matched by annotation number among annotations whose status is not
                            // 3, and only if its updated date equals the view's. The first number
                            // match ends the search, and a date mismatch marks the view with
                            // status 3 instead.
                            CAnnotation numbered = null;
                            if (viewId != 0) {
                                int viewIdAnno = 0;
                                for (CAnnotation anno : annos) {
                                    if ((viewIdAnno = anno.getAnnotation()
                                            .getViewID()) != 0) {
                                        if (viewId == viewIdAnno) {
                                            numbered = anno;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (numbered == null) {
                                for (CAnnotation anno : annos) {

                                    if (anno.getAnnotationNumber() == annoNum
                                            && anno.getStatus() != 3) {
                                        if (anno.getAnnotation().getUpdatedDate() == view
                                                .getView3d().getUpdatedDate()) {
                                            numbered = anno;
                                            break;
                                        }
                                        view.setStatus(3);
                                        break;
                                    }
                                }
                            }

                            // Two views that resolve to the same annotation number conflict. The
                            // earlier view is removed from the table, both views get status 3 and
                            // the annotation is marked deleted. So two type 4 views that both
                            // match annotation 7 leave no entry for number 7.
                            if (numbered != null) {
                                int num = numbered.getAnnotationNumber();
                                boolean add = true;
                                CView3d brokenView = null;

                                for (CView3d cv : annotations.keySet()) {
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
                                if (brokenView != null) {
                                    annotations.remove(brokenView);
                                    brokenView.setStatus(3);
                                    numbered.setDeleted();
                                    view.setStatus(3);
                                }
                            }
                        }
                    } else {
                        System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:"
                                + view.getViewName());
                    }
                }
            } else {
                if (view.getViewType() == 1) {
                    // viewName is supposed to be *Name:module*
                    String[] sp = view.getViewName().split(":");
                    if (sp.length > 1) {
                        String moduleKey = sp[1];
                        if (Constant3D.keyOfCrossSec(moduleKey)) {
                            userViews.add(view);
                        }
                    }
                }
            }
        }
        // The same annotation table goes to the controller and to the annotation group, and the
        // user views go to the view group.
        m_Controller.setAnnotations(getUIKey(), annotations);
        m_AnnotationObjBGrp.updateAnnotations(annotations);
        m_ViewObjBGrp.updateViews(userViews);
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
    }

    @Override
    public SlicePanel getPanel(Object dir) {
        return null;
    }

    /**
     * The CC slice is a double, and for non-negative slices adding 0.5 before truncating rounds to
     * the nearest: 12.5 gives 13 and 12.4 gives 12. Directions are compared by identity, and any
     * other object throws IllegalArgumentException.
     */
    @Override
    public int getSlice(Object dir) {

        if (dir == CubeOrientation.DIR_X) {
            return (int) (m_PanelSS.getSlice() + 0.5d);
        }
        if (dir == CubeOrientation.DIR_Y) {
            return m_PanelPS.getSlice();
        }
        if (dir == CubeOrientation.DIR_Z) {
            return m_PanelAS.getSlice();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getHelpCode() {
        return m_ImplantEnabled ? 570 : 560;
    }

    /**
     * Creates the adjust panel.
     *
     * @return the j panel
     */
    @Override
    protected JPanel createAdjustPanel() {

        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        adjustPanel.setOpaque(false);
        adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel panel = createAdjustPanelSliders();
        adjustPanel.add(panel);

        JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S1);

        // A 14-pixel rigid gap separates the sliders from the button row.
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
        adjustPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        return adjustPanel;
    }

    /**
     * Creates the annotation tool panel.
     *
     * @return the j panel
     */
    protected JPanel createAnnotationToolPanel() {

        // The annotation buttons, including the two nerve buttons from createAnnotationButtons,
        // are placed in one toolbar group under the implant toolbar ids.
        JPanel toolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolPanel.setBackground(LAFConstants.grey7);
        toolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        LinkedList<AbstractButton> buttonList = createAnnotationButtons();

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        basePanel.setOpaque(false);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(
                ResImg3D.L_IMPLANTS,
                buttonList, -6,
                RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S3, true, false);
        buttonPanel.add(tbg0);

        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        basePanel.add(buttonPanel);
        buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        buttonPanel.setOpaque(false);

        toolPanel.add(basePanel);
        return toolPanel;
    }

    @Override
    protected LinkedList<AbstractButton> createAnnotationButtons() {
        LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();

        // The nerve editor is created here while the annotation buttons are built, so
        // m_NerveEditor exists only after createGUI has built the annotation panel. Its two draw
        // buttons go into both the panel list and the popup list.
        m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller, getUIKey(), true);
        JToggleButton drawNerveButton = m_NerveEditor.getDrawButton();
        buttonList.add(drawNerveButton);
        m_PopupAnnotationButtonList.add(drawNerveButton);
        JToggleButton drawEndoNerveButton = m_NerveEditor.getDrawEndoButton();
        buttonList.add(drawEndoNerveButton);
        m_PopupAnnotationButtonList.add(drawEndoNerveButton);
        return buttonList;
    }

    /**
     * Showing reopens a collapsed center or lower divider at its saved location. If the saved
     * value is itself the maximum, height/2 or width/1.4 is used instead. It then opens FIFO slot
     * 5 (4 without implant tools). Hiding saves the lower divider, pushes it to its maximum and
     * closes the same slot.
     */
    @Override
    protected void onShowRenderer(boolean show) {
        m_RendererPanel.setIsMaximized(false);
        m_IsMaximized = false;

        m_PanelSS.setMaximizeButtonState(false);
        m_PanelPS.setMaximizeButtonState(false);
        m_PanelAS.setMaximizeButtonState(false);

        if (show) {
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
                if (m_PrevCenterLocation == m_MaxCenterLocation) {
                    m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
                }
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            }
            if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
                if (m_PrevLowerLocation == m_MaxLowerLocation) {
                    m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
                }
                m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
            }
            m_RendPanel.setVisible(true);
            m_RendererPanel.setVisible(true);
            m_PanelFiFo.open(m_ImplantEnabled ? 5 : 4);
        } else {
            m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
            m_LowerPanel.setDividerLocation(m_MaxLowerLocation);

            m_RendPanel.setVisible(false);
            m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
        }
    }

    /**
     * @return true, if change module is allowed
     */
    @Override
    public boolean canChangeModule() {
        // While a guide is active the answer is false, on top of whatever the base class refuses.
        boolean res = super.canChangeModule();
        if (!res) {
            return res;
        }
        if (m_Guide != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires a renderer panel. Turning on creates the guide once, registers it for model changes
     * and shows a wait cursor during setup. If the guide refuses, it is unregistered and dropped,
     * so the next attempt starts fresh. Turning off tears it down and deselects the editor's guide
     * button. Only a successful switch-on returns true.
     */
    @Override
    public boolean archMode(boolean on, boolean isCancel) {
        if (m_RendererPanel == null) {
            return false;
        }
        if (on) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (m_Guide == null) {
                m_Guide = new GuideCreation(this, m_ImageController, m_Controller,
                        m_RendererPanel, m_Img3DModule.getCUser(), m_Img3DModule.m_BaseProxy);
                m_Controller.addModelChangeListener(m_Guide);
            }
            boolean ret = m_Guide.archMode(true, isCancel);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if (!ret) {
                m_Controller.removeModelChangeListener(m_Guide);
                m_Guide = null;
            }
            return ret;
        } else {
            if (m_Guide != null) {
                m_Guide.archMode(false, isCancel);
                m_Controller.removeModelChangeListener(m_Guide);
                m_Guide = null;
                m_ImplantEditor.ifPresent(ie -> ie.m_GuideModeButton.setSelected(false));
            }
        }
        return false;
    }

    /**
     * Both report-button helpers do nothing when implant tools are disabled.
     */
    public void pressGuideReportButton() {
        m_ImplantEditor.ifPresent(ie -> ie.m_ImplantReportButton.doClick());
    }

    public void selectGuideReportButton(boolean sel) {
        m_ImplantEditor.ifPresent(ie -> ie.m_ImplantReportButton.setSelected(sel));
    }

    /**
     * The four predicates require exact equality with the stored limits, so a divider one pixel
     * off does not count as maximized. The renderer counts as maximized when both the center and
     * lower dividers are at their minimum.
     */
    private boolean axialIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation() == m_MaxUpperLocation) {
            return true;
        }
        return false;
    }

    private boolean panoramicIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation
                && m_UpperPanel.getDividerLocation() == m_MinUpperLocation) {
            return true;
        }
        return false;
    }

    private boolean crossSecIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
            return true;
        }
        return false;
    }

    private boolean rendIsMaximized() {
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation
                && m_LowerPanel.getDividerLocation() == m_MinLowerLocation) {
            return true;
        }
        return false;
    }

    /**
     * Makes every scroll bar and the renderer visible, then hides those in panes a divider has
     * collapsed. The center at its minimum hides the CA and CP bars, and at its maximum hides the
     * CC bar and the renderer. The upper and lower dividers hide whatever sits on the side they
     * have closed.
     */
    private void setScrollBarVisibleState() {

        // show all
        m_PanelAS.setScrollBarVisible(true);
        m_PanelPS.setScrollBarVisible(true);
        m_PanelSS.setScrollBarVisible(true);
        if (m_RendererPanel != null) {
            m_RendererPanel.setVisible(true);
        }

        // check for super small
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation) {
            m_PanelPS.setScrollBarVisible(false);
            m_PanelAS.setScrollBarVisible(false);
        }

        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
            m_PanelSS.setScrollBarVisible(false);
            m_RendererPanel.setVisible(false);
        }

        if (m_UpperPanel.getDividerLocation() == m_MinUpperLocation) {
            m_PanelAS.setScrollBarVisible(false);
        }

        if (m_UpperPanel.getDividerLocation() == m_MaxUpperLocation) {
            m_PanelPS.setScrollBarVisible(false);
        }

        if (m_LowerPanel.getDividerLocation() == m_MinLowerLocation) {
            m_PanelSS.setScrollBarVisible(false);
        }

        if (m_LowerPanel.getDividerLocation() == m_MaxLowerLocation) {
            m_RendererPanel.setVisible(false);
        }
    }

    @Override
    protected void updateRenderingPlaneVisibility() {
        m_RendererPanel.onShowCrossSectionPlanes(m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(), m_ButtonZPlane.isSelected());
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    /**
     * Points m_ViewSaveDlg at the given dialog so setPrintablePanels fills it, then puts the
     * previous dialog back.
     */
    public void gatherPrintablePanelsToSaveDialog(ViewSaveDlg saveDlg) {
        ViewSaveDlg stash = m_ViewSaveDlg;
        m_ViewSaveDlg = saveDlg;
        setPrintablePanels();
        m_ViewSaveDlg = stash;
    }

    /**
     * Values within one pixel count as equal: 300 and 301 match, 300 and 302 do not.
     */
    private boolean valuesAlmostTheSame(int v1, int v2) {
        return Math.abs(v1 - v2) <= 1;
    }

    /**
     * Adds a panel group for each pane that a divider has not collapsed, using the one-pixel
     * tolerance. With a renderer, the lower limits are 0 and the pane width minus the divider
     * size. A 1000-pixel pane with an 8-pixel divider gives 992, so a divider at 991 leaves the
     * renderer out. setupDialog runs last, after the groups are added.
     */
    @Override
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController(m_Controller);

        if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), m_MinCenterLocation) && !valuesAlmostTheSame(m_UpperPanel.getDividerLocation(), m_MinUpperLocation)) {
            m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
        }
        if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), m_MinCenterLocation) && !valuesAlmostTheSame(m_UpperPanel.getDividerLocation(), m_MaxUpperLocation)) {
            m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), true, true, false, false);
        }
        if (m_RendererPanel == null) {
            if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), m_MaxCenterLocation)) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
            }
        } else {
            int minLower = 0;
            int maxLower = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
            if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), m_MaxCenterLocation) && !valuesAlmostTheSame(m_LowerPanel.getDividerLocation(), minLower)) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false, false);
            }
            if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), m_MaxCenterLocation) && !valuesAlmostTheSame(m_LowerPanel.getDividerLocation(), maxLower)) {
                IPrintablePanel[] panels = {m_RendererPanel};
                m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, false);
            }
        }
        m_ViewSaveDlg.setupDialog();
    }

    boolean cycle = false;

    /**
     * The implant, nerve and panorama editors are concluded before the base class switches measure
     * mode.
     */
    @Override
    public void onMeasureMode(boolean selected, int mode) {
        m_ImplantEditor.ifPresent(ie -> ie.conclude());
        m_NerveEditor.conclude();
        m_PanoramaEditor.conclude();
        super.onMeasureMode(selected, mode);
    }

    @Override
    protected void onCubeDividerDialog(ActionEvent e) {
        // Runs in a background thread that polls every 50 ms until the CP panel has finished
        // regenerating, then shows the dialog with its full-size image on the event thread.
        // Either result deselects the dialog button. An exception is logged and the button
        // deselected.
        Thread regenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (m_PanelPS.regenInProgress()) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    RxLogWriter.LOG.catching(e);
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeFastImage(), null, m_ImageController.getSizeZ(),
                                    m_Controller.getDataRangeMin(getUIKey()), m_Controller.getDataRangeMax(getUIKey()));
                            LoginDialog.centerOnComponent(SectionUI.this, m_CubeDividerDlg);
                            m_CubeDividerDlg.setVisible(true);

                            if (m_CubeDividerDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                                m_CubeRangeDlgButton.setSelected(false);
                                return;
                            }
                            m_CubeRangeDlgButton.setSelected(false);
                            return;
                        } catch (Exception e) {
                            RxLogWriter.LOG.catching(e);
                        }
                        m_CubeRangeDlgButton.setSelected(false);
                    }
                });
            }
        });

        // The polling thread runs one priority below the caller, but never below
        // Thread.MIN_PRIORITY: priority 5 gives 4, and 2 or 1 give 1.
        int p = Thread.currentThread().getPriority() - 1;
        regenThread.setPriority((p > Thread.MIN_PRIORITY) ? p : Thread.MIN_PRIORITY);
        regenThread.start();
    }

    /**
     * Positions of the CP panels addressed by the current settings-combo choice. Every combo
     * action clears and rebuilds it.
     */
    private ArrayList<Integer> m_SelectedPanels = new ArrayList<Integer>();

    /**
     * Clears m_SelectedPanels and refills it only while the combo is visible and has a selection.
     * The two fixed tissue entries from updateRendSelectionCombo pick a tissue setting, and the
     * soft-tissue one disables brightness and contrast. A panel title selects the first visible CP
     * panel with that title. The all-panoramics entry selects each visible CP panel whose render
     * mode is not REND_NOREND.
     */
    @Override
    public void onRendSettingsComboAction() {
        String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        m_SelectedPanels.clear();
        if (m_RendSettingsSelectionCombo.isVisible() && (item != null)) {
            if (item == "Hard Tissue") {   // 3D REND PANEL SELECTED
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
            } else if (item == "Soft Tissue") {   // 3D REND PANEL SOFTTISSUE SELECTED
                m_RendBrightnessSlider.setEnabled(false);
                m_RendBrightnessLabel.setEnabled(false);
                m_RendContrastSlider.setEnabled(false);
                m_RendContrastLabel.setEnabled(false);
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
            } else if (item != "All Panoramics") { //PANORAMIC PANEL SELECTED...
                RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + item);
                // we have a proper panoramic title.. iterate panels to find the corr. id..
                for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
                    if (p.getPanelTitle().compareTo(item) == 0) {
                        //we have the id of current selected panorama.
                        RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  add id: " + p.getPosition() + " title: " + p.getPanelTitle());
                        m_SelectedPanels.add(p.getPosition());
                        break;
                    }
                }
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            } else { //ALL PANORAMIC PANEL SELECTED
                RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: " + m_PanelPS.getVisiblePanelPositions().size());
                for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
                    RenderMode m = p.getRendMode();
                    RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo() ALL: check id: " + p.getPosition() + " title: " + p.getPanelTitle() + " rendMode:" + m);
                    if (m != RenderMode.REND_NOREND) {
                        RxLogWriter.LOG.debug("PanoramicScrollPanel - RendSettingsSelectionCombo()  ALL: add id: " + p.getPosition() + " title: " + p.getPanelTitle());
                        m_SelectedPanels.add(p.getPosition());
                    }
                }
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            }
            updateRendSliderValues();
        } // not visible
    }

    /**
     * Rebuilds the combo with two fixed tissue entries, then the title of each visible CP panel
     * whose stored sub view options have a render mode other than REND_NOREND. The all-panoramics
     * entry is added only when at least two titles were listed, that is, more than three items.
     * The combo stays disabled during the rebuild.
     */
    public void updateRendSelectionCombo() {
        if (m_RendSettingsSelectionCombo != null) {
            m_RendSettingsSelectionCombo.setEnabled(false);
            String prevSelect = (String) m_RendSettingsSelectionCombo.getSelectedItem();
            m_RendSettingsSelectionCombo.removeAllItems();
            m_RendSettingsSelectionCombo.addItem("Hard Tissue");
            m_RendSettingsSelectionCombo.addItem("Soft Tissue");
            m_RendSettingsSelectionCombo.setSelectedIndex(0);
            for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
                SliceViewOptions opts = m_Controller.getSubSliceViewOptions(i, "CP");
                if (opts != null) {
                    RenderMode mode = opts.getRenderMode();
                    if (mode != RenderMode.REND_NOREND) {
                        m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(i).getPanelTitle());
                    }
                }
            }

            if (m_RendSettingsSelectionCombo.getItemCount() > 3) { //only add if more than one panoramic is listed
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
            }

            // The previous selection is restored if it is still listed; otherwise the first entry
            // stays selected. If a title appears twice, the last match wins.
            if (m_RendSettingsSelectionCombo.getItemCount() > 1) {
                if (prevSelect != null) {
                    for (int i = 0; i < m_RendSettingsSelectionCombo.getItemCount(); i++) {
                        String item = m_RendSettingsSelectionCombo.getItemAt(i);
                        if (item.equals(prevSelect)) {
                            m_RendSettingsSelectionCombo.setSelectedIndex(i);
                        }
                    }
                }
            }
            if (m_RendSettingsSelectionCombo.getItemCount() > 1) {
                m_RendSettingsSelectionCombo.setEnabled(true);
            }
            m_RendSettingsSelectionCombo.revalidate();
        }
    }

    /**
     * Applies the change only to the first panel with that title, passed as a one-element position
     * list. An unknown title does nothing.
     */
    @Override
    protected void adjustRendOfSelectedPanorama(String selItem, int attribId, double value) {
        PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
        if (p != null) {
            //we have the id of current selected panorama.
            ArrayList<Integer> positions = new ArrayList<Integer>();
            positions.add(p.getPosition());
            m_Controller.adjustPanoramaRend("CP", attribId, value, positions);
        }
    }

    /**
     * Returns null when no CP panel has the title, and also passes on whatever the controller
     * returns for that position, which may itself be null.
     */
    @Override
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem) {
        SliceViewOptions opts = null;
        PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
        if (p != null) {
            int position = p.getPosition();
            opts = m_Controller.getSubSliceViewOptions(position, "CP");
            return opts;
        }
        return null;
    }

    @Override
    protected int getRenderingToolbarSubID() {
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_RENDERER;
    }

    /**
     * Return the maximized view as string or empty string for restored views
     *
     * @return the module key (CA, CC, CP) or empty String
     */
    public String getMaximizedView() {
        // Checks in the order CA, CP, CC. A maximized renderer returns the empty string, the same
        // as a restored layout.
        if (axialIsMaximized()) {
            return "CA";
        }
        if (panoramicIsMaximized()) {
            return "CP";
        }
        if (crossSecIsMaximized()) {
            return "CC";
        }
        return new String();
    }

    /**
     * Valid only when implant tools are enabled; on an empty Optional, get throws
     * NoSuchElementException.
     */
    public ImplantEditor getImplantEditor() {
        return m_ImplantEditor.get();
    }

    /**
     * Implant commands are registered only when the editor exists. The centric-view command clicks
     * the CC panel's centric button only when it is enabled and not yet selected, so it switches
     * the mode on but never off.
     */
    private void registerCommands() {
        if (m_ImplantEditor.isPresent()) {
            RxCommandExecutor.register(RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY, m_ImplantEditor.get().getCommandLaunchImplantLibrary());
        }
        RxCommandExecutor.register(RxCommandKey.SectionUI.SET_IMPLANT_CENTRIC_VIEW, new RxSwingCommand(() -> {
            if (m_PanelSS.m_ImplantCentricButton.isEnabled() && !m_PanelSS.m_ImplantCentricButton.isSelected()) {
                m_PanelSS.m_ImplantCentricButton.doClick();
            }
        }));
        if (m_ImplantEditor.isPresent()) {
            RxCommandExecutor.register(RxCommandKey.SectionUI.LAUNCH_GUIDE_DESIGN, m_ImplantEditor.get().getCommandLaunchGuideDesign());
        }
    }

    @Override
    public void hideSubmodule() {
    }

    @Override
    public void showSubmodule() {
    }

    /**
     * Returns an immutable empty list, so this UI adds no extra renderer buttons.
     */
    @Override
    protected List<AbstractButton> getAdditionalRendButtons() {
        return Collections.emptyList();
    }
}
