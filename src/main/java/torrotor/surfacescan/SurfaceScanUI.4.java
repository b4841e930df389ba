package torrotor.surfacescan;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.tools.RotationTool3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

/**
 * Toolbar and handlers for the surface scan view: a move gizmo, reset, center all, add surface
 * model, orientation and renderer buttons.
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
        ModelChangeListener, ShapeToolListener, IModuleLifeCycle {
    private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;
    private SurfaceController m_SurfaceController;

    protected JToggleButton m_MoveButton;
    protected JToggleButton m_OrientationButton;
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    SurfaceCanvas3D m_Canvas;
    private Switch m_RotationToolSwitch;
    private SurfaceModel m_SelectedSurfaceModel = null;

    private RotationTool3D m_RotationTool = null;
    private TransformGroup m_RotationToolTransformGroup;

    private JPanel createSurfaceButtonPanel(int maintoolbar, int subtoolbar) {
        Action action = null;
        boolean toggleButton = true;

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // edit 3D-models via 3D gimball
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // toggle button was clicked
                if (m_MoveButton.isSelected()) {
                    // Clears any previous shape's rotation tool so only one gizmo is attached. If
                    // no shape is found, the group stays empty.
                    m_RotationToolTransformGroup.removeAllChildren();
                    // get selected shape or the only one in shapes list
                    ControllableShape3D cs = getSelectedOrOnlyShape();
                    if (cs == null) {
                        JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
                                "No selected object.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        // Deselecting keeps the toggle in step with the mode, which stays
                        // unchanged when there is nothing to move.
                        m_MoveButton.setSelected(false);
                        return;
                    }

                    m_RotationTool = cs.getRotationTool3D();
                    m_RotationToolTransformGroup.addChild(cs.getRotationToolBranchGroup());
                    // position rotation tool center
                    Transform3D center = new Transform3D();
                    // set position of rotation tool to shape center
                    center.setTranslation(cs.getShapeCenter());

                    // mul applies the center translation first in shape-local space, then the
                    // shape transform. For example, center (10,0,0) and a shape translated by
                    // (0,5,0) put the gizmo at (10,5,0).
                    Transform3D shapeTfx = cs.getTransform();
                    // apply shape transform
                    shapeTfx.mul(center);

                    m_RotationToolTransformGroup.setTransform(shapeTfx);
                    // The mask is written back with setChildMask so the Switch applies it.
                    // indexOfChild returns -1 when the group is not a child of the Switch, and
                    // BitSet.set(-1) then throws, so the group must already be attached.
                    BitSet mask = m_RotationToolSwitch.getChildMask();
                    mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), true);
                    m_RotationToolSwitch.setChildMask(mask);
                    // Other mode buttons are released only after the gizmo is visible, so only one
                    // mode button stays selected.
                    untoggleModeButtons(m_MoveButton);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MOVE);
                } else {
                    // untoggle button was clicked
                    BitSet mask = m_RotationToolSwitch.getChildMask();
                    // Hides the gizmo but leaves it attached; the next selection replaces it.
                    mask.set(m_RotationToolSwitch.indexOfChild(m_RotationToolTransformGroup), false);
                    m_RotationToolSwitch.setChildMask(mask);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }

        };

        m_MoveButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"),
                ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.TIP_SET_MOVE_MODE, toggleButton,
                "ResImg3D.TIP_SET_MOVE_MODE");

        buttonList.add(m_MoveButton);
        // Reset, center all and add model are plain push buttons; only move, orientation and
        // renderer toggle.
        toggleButton = false;

        // reset
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetImageOffset();
            }
        };

        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_trim_reset.png"),
                ResImg3D.loadIcon("i_trim_reset_s.png"), null, ResImg3D.TIP_RESET_OFFSET, toggleButton,
                "ResImg3D.TIP_RESET_OFFSET");
        buttonList.add(button);

        // center all
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCenterAll();
            }
        };

        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_centerall90A_32-12.png"),
                ResImg3D.loadIcon("i_centerall90A_32-12_s.png"), ResImg3D.loadIcon("i_centerall90A_32-12_h.png"),
                ResImg3D.TIP_CENTER_ALL, toggleButton, "ResImg3D.TIP_CENTER_ALL");
        buttonList.add(button);

        // add surface model button
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_SurfaceController,
                        m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient);
                sssd.setPreferredSize(new Dimension(400, 400));
                sssd.setMinimumSize(new Dimension(400, 400));
                sssd.setLocationRelativeTo(SurfaceScanUI.this);
                sssd.setVisible(true);

                // ok pressed - get selected image id
                if (sssd.getReturnValue() == 0) {
                    CImage cimage = sssd.getSelectedImage();

                    boolean imageAlreadyExists = false;

                    // go through all scans
                    for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
                        // if images id match then break
                        if (sm.getImageId() == cimage.getImageID()) {
                            imageAlreadyExists = true;
                            break;
                        }
                    }
                    // if surface model for this image already exists then return
                    if (imageAlreadyExists) {
                        JOptionPane.showMessageDialog(m_SurfaceAndRendererPanel.getTopmostFrame(),
                                ResImg3D.MSG_THIS_IMAGE_ALREADY_EXISTS, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }

                    // get CImage and add it to shape list
                    try {
                        boolean getPixels = true;
                        boolean getThumbnail = false;
                        // Reloads the chosen image with pixels and without a thumbnail; a null
                        // result adds nothing.
                        cimage = m_Img3DModule.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
                    } catch (Exception ex) {
                        RxLogWriter.LOG.info("SurfaceScanUI:addCImage() - Failed to add image (id = " + cimage.getImageID() + ") - "
                                + ex.getMessage(), true);
                    }
                    if (cimage != null) {
                        addCImage(cimage); // add shape to shape list
                    }

                }
            }

        };

        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_prof_addface.png"),
                ResImg3D.loadIcon("i_prof_addface_s.png"), ResImg3D.loadIcon("i_prof_addface_h.png"),
                ResImg3D.TIP_ADD_SURFACE_MODEL, toggleButton, "ResImg3D.TIP_ADD_SURFACE_MODEL");
        buttonList.add(button);

        // show OrientationDialog()
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (m_SelectedSurfaceModel != null) {
                    setSurfaceModelOrientation(m_SelectedSurfaceModel);
                }
            }
        };
        toggleButton = true;

        m_OrientationButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_orientation_dialog_32.png"), ResImg3D.loadIcon("i_orientation_dialog_32_s.png"),
                ResImg3D.loadIcon("i_orientation_dialog_32_h.png"), ResImg3D.L_DEFINE_ORIENTATION, toggleButton,
                "ResImg3D.L_DEFINE_ORIENTATION");
        buttonList.add(m_OrientationButton);
        // Starts disabled; the handler also does nothing while no surface model is selected.
        m_OrientationButton.setEnabled(false);

        // hide renderer
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                changeModulePanel();
            }
        };
        toggleButton = true;
        // The button is always created so m_ShowRendButton is never null, but it goes on the
        // toolbar only when rendering is enabled.
        m_ShowRendButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view.png"),
                ResImg3D.loadIcon("i_3D_view_s.png"), null, ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton,
                "ResImg3D.L_SHOW_HIDE_RENDERER");

        if (m_RendereringEnabled) {
            buttonList.add(m_ShowRendButton);
        }
        m_ShowRendButton.setSelected(false);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel toolBarPanel = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6, maintoolbar,
                subtoolbar, true, false);

        buttonPanel.add(toolBarPanel);
        // m_ButtonList mixes a section title String with the buttons that follow it, hence the
        // Object element type.
        m_ButtonList.add(new String(ResImg3D.L_GENERAL));
        m_ButtonList.addAll(buttonList);

        return buttonPanel;
    }

    private void setSurfaceModelOrientation(SurfaceModel sm) {
        Frame owner = m_DialogOwner;
        SurfaceModelOrientationDialog orientationDialog = new SurfaceModelOrientationDialog(this, m_SurfaceController,
                sm, owner, ResImg3D.L_DEFINE_ORIENTATION, true);
        orientationDialog.setPreferredSize(new Dimension(700, 700));
        orientationDialog.setMinimumSize(new Dimension(700, 700));
        orientationDialog.setLocationRelativeTo(this);
        orientationDialog.setVisible(true);
        // toggle orientation button off
        m_OrientationButton.setSelected(false);
    }

    /**
     * Refreshes the reset offset of every shape but applies the new orientation only to shapes
     * with the same image id as sm. Every shape must carry a SurfaceModel as user data, or the
     * cast throws.
     */
    public void updateShapeOrientation(SurfaceModel sm) {
        ArrayList<ControllableShape3D> shapes = getAllShapes();
        for (ControllableShape3D shape : shapes) {
            SurfaceModel surfaceModel = (SurfaceModel) shape.getUserData();
            surfaceModel.setResetOffset(getResetOffset(surfaceModel));
            if (surfaceModel.getImageId() == sm.getImageId()) {
                shape.updateOrientation(sm.getOrientation());
            }
        }

        // Surface parameters are updated for all shapes after every orientation and offset has
        // been set.
        ArrayList<ControllableShape3D> allShapes = getAllShapes();
        if (allShapes != null && allShapes.size() > 0) {
            for (ControllableShape3D cs : allShapes) {
                updateSurfaceParams(cs);
            }
        }
    }

    /**
     * Resets every surface model shape to its reset offset.
     */
    public void onResetImageOffset() {
        // Null entries and shapes without a SurfaceModel are skipped.
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();

        for (ControllableShape3D cs : controlledShapes) {
            if (cs != null) {
                if (cs.getUserData() instanceof SurfaceModel) {
                    SurfaceModel sm = (SurfaceModel) cs.getUserData();

                    // Each shape gets its own Transform3D built from its stored reset offset.
                    Transform3D resetTfx = new Transform3D(sm.getResetOffset());
                    cs.setTransform(resetTfx);
                }
            }
        }
        // Measurements depend on the shape transforms, so they are updated after every shape is
        // reset.
        resetView();
        m_Controller.updateSurfaceMeasurements();
    }

    /**
     * On Center all -button.
     */
    private void onCenterAll() {
        ArrayList<ControllableShape3D> controlledShapes = getAllShapes();

        Vector3d mainCenter = null;
        for (ControllableShape3D cs : controlledShapes) {
            if (cs == null || !(cs.getUserData() instanceof SurfaceModel)) {
                continue;
            }
            SurfaceModel sm = (SurfaceModel) cs.getUserData();
            // getCurrentScan() is dereferenced for each surface model shape, so a current scan
            // must be set whenever such shapes exist.
            if (sm.getImageId() == m_SurfaceController.getCurrentScan().getImageID()) {
                mainCenter = sm.getCenter();
                break;
            }
        }
        if (mainCenter != null) {
            for (ControllableShape3D cs : controlledShapes) {
                if (cs == null || !(cs.getUserData() instanceof SurfaceModel)) {
                    continue;
                }
                SurfaceModel sm = (SurfaceModel) cs.getUserData();
                Vector3d center = sm.getCenter();
                // if shape is rendering screenshot
                if (sm.getType().equals(SurfaceModel.SurfaceType.RENDERING_SNAPSHOT)
                        && sm.getOrientation() != null) {
                    Matrix4d orientation = new Matrix4d(sm.getOrientation());
                    orientation.transform(center);
                }
                Vector3d diff = new Vector3d();
                // diff = mainCenter - center; for example, main (10,0,0) and center (4,2,0) give
                // (6,-2,0).
                diff.sub(mainCenter, center);
                Matrix4d translation = new Matrix4d();
                translation.setIdentity();
                translation.setTranslation(diff);
                // The new transform holds only this translation and replaces any earlier rotation
                // of the shape.
                Transform3D tfx = new Transform3D(translation);
                cs.setTransform(tfx);
            }

        }

        resetView();
        // update measurements
        m_Controller.updateSurfaceMeasurements();
    }

    protected JPanel createTissueSimulationControlsPanel() {
        JPanel simulationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        simulationPanel.setBackground(LAFConstants.grey7);
        simulationPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        JPanel buttonPanel = createSimulationButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S6);
        buttonPanel.setBackground(LAFConstants.grey7);
        simulationPanel.add(buttonPanel);

        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        buttonPanel.setOpaque(false);
        return simulationPanel;
    }

    /**
     * Create adjust/surface tools control panel.
     */
    @Override
    protected JPanel createAdjustPanel() {
        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setOpaque(false);
        adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        JPanel panel = createAdjustPanelSliders();
        adjustPanel.add(panel);
        // A fixed 14-pixel gap separates the sliders from the toolbar buttons.
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

        JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURFACE,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURFACE_S1);

        adjustPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        buttonPanel.setOpaque(false);

        return adjustPanel;
    }
}
