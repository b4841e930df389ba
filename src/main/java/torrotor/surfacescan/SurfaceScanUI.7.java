package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.imodule.IModuleLifeCycle;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import sellemex.types.CAnnotation;
import sellemex.types.SurfaceModel;

/**
 * UI for viewing, measuring and fitting surface scans.
 */
public class SurfaceScanUI
        extends AbstractUI
        implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, ShapeToolListener, IModuleLifeCycle {

    /**
     * Panel holding the surface view; its topmost frame parents the message dialogs.
     */
    private SurfaceAndRendererPanel m_SurfaceAndRendererPanel;

    /**
     * The main GUI handler
     */
    private SurfaceController m_SurfaceController;

    /**
     * Panel that controls the deviation map
     */
    private DeviationMapAdjustmentPanel m_DeviationMapPanel;

    // Measurement buttons
    protected JToggleButton m_POIMeasureButton; //< Point of interest measurement mode button
    protected JToggleButton m_PolylineMeasureButton; //< Polyline measurement mode button
    protected JToggleButton m_AngleMeasureButton; //< Angle measurement mode button
    protected JToggleButton m_2SurfaceMeasureButton; //< Two surface measurement mode button

    protected JToggleButton m_DeviationButton; //< The button that toggles the deviation map

    /**
     * Holds a group label String followed by that group's buttons, which is why the element type
     * is Object.
     */
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    // 3D visualization members
    SurfaceCanvas3D m_Canvas;

    /**
     * Measurement variables
     */
    DecimalFormat m_AreaDecFormat = new DecimalFormat("0.0");
    /**
     * The mode actions set this when a measurement button is selected and clear it when one is
     * deselected.
     */
    private CAnnotation m_CurrentMeasurement;
    private TriangleSelection m_TriangleAreaSelection;

    private SurfaceFitting m_SurfaceFitting;

    /**
     * Cuts the ROI (Region Of Interest) triangles (marked for cutting) from the surface model's mesh triangles
     *
     * @see SurfaceModel#cutSelection(javax.media.j3d.Appearance, boolean)
     */
    public void cutROIFromData(boolean isUserAction) {
        // Find where the data is
        SurfaceModel sm = null;
        // With no selection object, or one without a surface model, the first shape whose
        // SurfaceModel has an ROI selected is cut. If several models have a selection, the order
        // of getAllShapes decides which one.
        if (m_TriangleAreaSelection == null || (m_TriangleAreaSelection != null && m_TriangleAreaSelection.getSurfaceModel() == null)) {
            ArrayList<ControllableShape3D> allShapes = getAllShapes();
            for (ControllableShape3D cs : allShapes) {
                if (cs != null && (cs.getUserData() instanceof SurfaceModel)) {
                    SurfaceModel surfaceModel = (SurfaceModel) cs.getUserData();
                    if (surfaceModel.isROISelected()) {
                        sm = surfaceModel;
                        break;
                    }
                }
            }
        } else {
            sm = m_TriangleAreaSelection.getSurfaceModel();
        }
        // Proceed with the cut of already selected ROI
        if (sm != null && sm.isROISelected()) {
            ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
            Appearance appearance = null;
            // The cut needs the appearance of the shape that shows this model, matched by image
            // id. If no shape matches, nothing is cut and no message is shown.
            for (ControllableShape3D cs : controlledShapes) {
                // Every controlled shape is expected to hold a SurfaceModel here, because this
                // cast is unchecked, unlike the instanceof test in the search above.
                SurfaceModel surfaceModel = (SurfaceModel) cs.getUserData();
                if (surfaceModel.getImageId() == sm.getImageId()) {
                    appearance = cs.getAppearance();
                    break;
                }
            }
            if (appearance != null) {
                sm.cutSelection(appearance, isUserAction);
                // Refreshes the rendering after the mesh changed.
                updateVolumeRendering(false);
            }
        } else {
            // One warning covers two cases: no model was found, or the found model has no ROI
            // selected.
            JOptionPane.showMessageDialog(
                    m_SurfaceAndRendererPanel.getTopmostFrame(),
                    ResImg3D.MSG_NO_TRIANGLES_SELECTED,
                    ResImg3D.MSG_WARNING,
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Resets the list of removed data.
     */
    private void resetCut() {
        // Acts on the selected shape, or on the only shape. Nothing happens if there is none or it
        // does not hold a SurfaceModel.
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();// the selected shape, or the only one
        if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
            SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
            // The recorded cut operations are cleared first, then the mesh is restored with the
            // shape's own appearance.
            sm.removeAllCutOperations();//Reset the list of removed data
            sm.resetCut(selectedCS.getAppearance());
            updateVolumeRendering(false);
        }
    }

    /**
     * Calculates the area of the region of interest
     */
    private void calculateROIArea() {
        //First get the surface model for which it will function
        ControllableShape3D selectedCS = getSelectedOrOnlyShape();// the selected shape, or the only one
        if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel) {
            SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();

            // Warn and stop before any area is computed when nothing is selected.
            if (!sm.isROISelected()) {
                JOptionPane.showMessageDialog(
                        m_SurfaceAndRendererPanel.getTopmostFrame(),
                        ResImg3D.MSG_NO_TRIANGLES_SELECTED,
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (sm != null) {

                int selectedIndices[] = sm.getIndicesInROI();
                boolean copyData = false;

                // A null or empty index list shows no dialog at all, even though an ROI was
                // reported as selected.
                if (selectedIndices != null && selectedIndices.length > 0) {
                    TriangleAreaCalculator tac = new TriangleAreaCalculator(sm.getMesh(), selectedIndices, copyData);
                    double area = tac.calculateArea();

                    // The area is formatted with one decimal, e.g. 12.34 gives "12.3 mm²" and 0.04
                    // gives "0.0 mm²".
                    JOptionPane.showMessageDialog(
                            m_SurfaceAndRendererPanel.getTopmostFrame(),
                            "Area within ROI: " + m_AreaDecFormat.format(area) + " mm\u00b2", // this is a space, and then UNICODE superscript 2 character
                            "Area Measurement",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds the measurement mode toggles. Selecting one untoggles the others, switches the canvas
     * to MEASURE and starts a fresh annotation for the current scan. Deselecting returns to VIEW
     * and drops the pending annotation.
     */
    protected JPanel createMeasurementControlsPanel(int maintoolbar, int subtoolbar) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(0.5f);
        panel.setOpaque(false);

        Action action = null;
        boolean toggleButton = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        /**
         * Point of Interest Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_POIMeasureButton.isSelected()) {
                    // Without a current scan there is nothing to annotate, so the selection is
                    // undone at once and the mode never changes.
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_POIMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_POIMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    
                    // Measurements are switched visible so the new one can be seen while it is
                    // placed.
                    setShowMeasurements(true);
                    
                    // Point of Interest measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 61);
                    // Colours by mode: red for point and angle, green for polyline, blue for
                    // two-surface.
                    m_CurrentMeasurement.setColor(Color.RED);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(61));
                } else {
                    // Back to plain viewing. The unfinished annotation object is discarded.
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_POIMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_measurements_point.png"),
                ResImg3D.loadIcon("i_measurements_point_s.png"),
                ResImg3D.loadIcon("i_measurements_point_h.png"),
                ResImg3D.TIP_POINT_OF_INTEREST,
                toggleButton, "ResImg3D.TIP_POINT_OF_INTEREST");
        buttonList.add(m_POIMeasureButton);

        /**
         * Angle Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_AngleMeasureButton.isSelected()) {
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_AngleMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_AngleMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    
                    setShowMeasurements(true);

                    // Angle measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 63);
                    m_CurrentMeasurement.setColor(Color.RED);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(63));
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_AngleMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg.loadIcon("i_angle_32.png"),
                ResImg.loadIcon("i_angle_32_s.png"),
                null,
                ResImg3D.TIP_ANGLE_MEASUREMENT,
                toggleButton, "ResImg3D.TIP_ANGLE_MEASUREMENT");
        buttonList.add(m_AngleMeasureButton);

        /**
         * Polyline Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_PolylineMeasureButton.isSelected()) {
                    if (m_SurfaceController.getCurrentScan() == null) {
                        m_PolylineMeasureButton.setSelected(false);
                        return;
                    }

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_PolylineMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    setShowMeasurements(true);
                    
                    // Polyline measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 62);
                    m_CurrentMeasurement.setColor(Color.GREEN);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(62));

                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        m_PolylineMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_measurements_line.png"),
                ResImg3D.loadIcon("i_measurements_line_s.png"),
                ResImg3D.loadIcon("i_measurements_line_h.png"),
                ResImg3D.TIP_POLYLINE_MEASUREMENT,
                toggleButton, "ResImg3D.TIP_POLYLINE_MEASUREMENT");
        buttonList.add(m_PolylineMeasureButton);

        /**
         * Two Surface Measurement
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // The visible-model count runs before the selection state is checked, so even
                // switching the mode off needs two visible models. With fewer, the warning is
                // shown and the button is forced back off.
                ArrayList<ControllableShape3D> controlledShapes = getAllShapes();
                int visibleCount = 0;
                for (ControllableShape3D cs : controlledShapes) {
                    // The cast is unchecked, so every controlled shape must carry a SurfaceModel
                    // when this button is pressed.
                    SurfaceModel sm = (SurfaceModel) cs.getUserData();
                    if (sm.isVisible()) {
                        visibleCount++;
                    }
                }
                if (visibleCount < 2) {
                    JOptionPane.showMessageDialog(
                            m_SurfaceAndRendererPanel.getTopmostFrame(),
                            ResImg3D.MSG_MUST_HAVE_2_VISIBLE_IMAGES,
                            ResImg3D.MSG_WARNING,
                            JOptionPane.INFORMATION_MESSAGE);
                    m_2SurfaceMeasureButton.setSelected(false);
                    return;
                }

                if (m_2SurfaceMeasureButton.isSelected()) {

                    // Untoggle the other mode buttons.
                    untoggleModeButtons(m_2SurfaceMeasureButton);

                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);
                    setShowMeasurements(true);
                    
                    // Two Surface measurement
                    m_CurrentMeasurement = new CAnnotation(m_SurfaceController.getCurrentScan().getImageID(), 66);
                    m_CurrentMeasurement.setColor(Color.BLUE);
                    m_CurrentMeasurement.setVisible(true);
                    m_CurrentMeasurement.setText(m_SurfaceController.generateMeasurementName(66));
                } else {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        };
        // In viewer mode the two-surface button is never created. m_2SurfaceMeasureButton stays
        // null and is left out of the toolbar.
        if (!m_IsViewer) {
            m_2SurfaceMeasureButton = (JToggleButton) ButtonFactory.createButton(action,
                    ResImg3D.loadIcon("i_prof_measure2face.png"),
                    ResImg3D.loadIcon("i_prof_measure2face_s.png"),
                    ResImg3D.loadIcon("i_prof_measure2face_h.png"),
                    ResImg3D.TIP_TWO_SURFACE_MEASUREMENT,
                    toggleButton, "ResImg3D.TIP_TWO_SURFACE_MEASUREMENT");
            buttonList.add(m_2SurfaceMeasureButton);
        }


        //###################################################################
        //      MEASUREMENT PANEL
        //###################################################################

        toggleButton = false;
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_MEAS, buttonList, -6,
                maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);

        // The group label goes in before its buttons, so the list reads as label, buttons, label,
        // buttons.
        m_ButtonList.add(new String(ResImg3D.L_MEAS));
        m_ButtonList.addAll(buttonList);

        panel.add(buttonPanel);

        // Center buttons in panel
        buttonPanel.setAlignmentX(0.5f);

        return panel;
    }

    /**
     * Shows or hides the measurements in the 3D view
     * @param value true to show the measurements
     */
    public void setShowMeasurements(boolean value) {
        // The canvas is redrawn right away so the change shows without waiting for another event.
        m_Canvas.setShowMeasurements(value);
        m_Canvas.updateView();
    }

    // ========================================================================
    //      Fitting
    // ========================================================================
    protected JPanel createFittingControlsPanel(int maintoolbar, int subtoolbar) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(0.5f);
        panel.setOpaque(false);

        Action action = null;
        AbstractButton button;
        boolean toggleButton = false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        /**
         * Launch the fitting wizard
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Surface colours are reset before the wizard opens, so it starts from the default
                // look.
                resetSurfaceColors();
                FittingDialog fittingDialog = new FittingDialog(m_Img3DModule, m_SurfaceController, m_DialogOwner, m_SurfaceFitting, ResImg3D.L_FITTING_DIALOG, true);
                // Preferred and minimum size are both 700 x 700, so the dialog cannot be shrunk
                // below that.
                fittingDialog.setPreferredSize(new Dimension(700, 700));
                fittingDialog.setMinimumSize(new Dimension(700, 700));
                fittingDialog.setLocationRelativeTo(SurfaceScanUI.this);
                fittingDialog.setVisible(true);
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fitting_wizard.png"),
                ResImg3D.loadIcon("i_prof_fitting_wizard_s.png"),
                ResImg3D.loadIcon("i_prof_fitting_wizard_h.png"),
                ResImg3D.TIP_LAUNCH_FITTING_WIZARD,
                toggleButton, "ResImg3D.TIP_LAUNCH_FITTING_WIZARD");
        buttonList.add(button);

        /**
         * Fit after scan to before scan
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_SurfaceFitting.onFitAfterToBefore(true);
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fitgreento.png"),
                ResImg3D.loadIcon("i_prof_fitgreento_s.png"),
                ResImg3D.loadIcon("i_prof_fitgreento_h.png"),
                ResImg3D.TIP_FIT_AFTER_TO_BEFORE,
                toggleButton, "ResImg3D.TIP_FIT_AFTER_TO_BEFORE");
        buttonList.add(button);

        // The wizard, fit and settings buttons are plain buttons. Only the deviation button below
        // is a toggle.
        toggleButton = false;
        /**
         * Show Fitting Settings Dialog
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_SurfaceFitting.showFittingSettingsDlg();
            }
        };

        button = ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_fittingset.png"),
                ResImg3D.loadIcon("i_prof_fittingset_s.png"),
                ResImg3D.loadIcon("i_prof_fittingset_h.png"),
                ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG,
                toggleButton, "ResImg3D.TIP_SHOW_FITTING_SETTINGS_DIALOG");
        buttonList.add(button);

        //******************************************
        //      DEVIATION
        //******************************************
        toggleButton = true;
        /**
         * Show or hide the deviation map
         */
        action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The action reads m_DeviationMapPanel when clicked, not when built. The panel is
                // assigned later in this method, before the button can be pressed.
                if (m_DeviationButton.isSelected()) {
                    m_DeviationMapPanel.setVisible(true);
                    m_SurfaceFitting.showDeviationMap(true);

                    // The distance view is fed the fitted "after" group and both deviation
                    // calculators. Turning it off passes nulls for all three.
                    m_Canvas.setShowDistance(true,
                            m_SurfaceFitting.getGroupAfter(), // Fitted after
                            m_DeviationMapPanel.getSurfaceDeviationCalculatorF(),
                            m_DeviationMapPanel.getSurfaceDeviationCalculator());
                } else {
                    m_DeviationMapPanel.setVisible(false);
                    // Hiding also drops all fitting groupings before the map is turned off.
                    // Showing the map again starts without them.
                    m_SurfaceFitting.onRemoveAllGroupings();

                    m_SurfaceFitting.showDeviationMap(false);
                    m_Canvas.setShowDistance(false, null, null, null);
                }
            }
        };
        m_DeviationButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_prof_deviation.png"),
                ResImg3D.loadIcon("i_prof_deviation_s.png"),
                ResImg3D.loadIcon("i_prof_deviation_h.png"),
                ResImg3D.TIP_SHOW_DEVIATION_MAP,
                toggleButton, "ResImg3D.TIP_SHOW_DEVIATION_MAP");
        buttonList.add(m_DeviationButton);

        //###################################################################
        //      GENERAL PANEL
        //###################################################################

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_GENERAL, buttonList, -6,
                maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);

        m_ButtonList.add(new String(ResImg3D.L_FITTING));
        m_ButtonList.addAll(buttonList);

        panel.add(buttonPanel);

        //********************************************************
        //     ADD DEVIATION ADJUST CONTROL
        //********************************************************
        m_DeviationMapPanel = new DeviationMapAdjustmentPanel(new Dimension(m_ControlPanelWidth, 9999), m_SurfaceFitting);
        // The deviation adjust panel starts hidden. Only the deviation toggle shows it.
        panel.add(m_DeviationMapPanel);
        m_DeviationMapPanel.setVisible(false);

        // Center buttons in panel
        buttonPanel.setAlignmentX(0.5f);
        // The docked look is applied to the whole panel once all children are added.
        PanelFactory.setDockedLookAndFeel(panel);
        return panel;
    }
}
