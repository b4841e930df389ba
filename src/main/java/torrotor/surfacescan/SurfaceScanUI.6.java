package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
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
import torrotor.ui.SurfaceMeasurementObjectBrowserGroup;
import torrotor.ui.SurfaceModelObjectBrowserGroup;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.types.SurfaceModel;

/**
 * Sets up the layout for surface scan mode (ie UI-wise here) and handles certain
 * interactions (eg menu/button clicks).
 */
public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener,
                                                         ModelChangeListener, ShapeToolListener, IModuleLifeCycle
{
    private SurfaceController m_SurfaceController;
    protected JToggleButton m_ROIButton;
    protected JToggleButton m_ROIPaintbrush;
    protected JToggleButton m_ROIEraserPaintbrush;
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();
    SurfaceCanvas3D m_Canvas;
    /**
     * Stays null until assigned; untoggleModeButtons iterates over it directly.
     */
    JToggleButton[] m_ModeButtons = null;

    protected SurfaceMeasurementObjectBrowserGroup m_MeasurementObjBGrp;
    protected SurfaceModelObjectBrowserGroup m_SurfaceModelObjBGrp;

    /**
     * Supplies the triangles covered by the latest canvas ROI to the paint, path and eraser
     * actions.
     */
    private TriangleSelection m_TriangleAreaSelection;
    private SurfaceFitting m_SurfaceFitting;

//ROI
    protected JPanel createROIPanel(int maintoolbar, int subtoolbar)
    {
        // Builds the ROI group: whole-model selection, paint, path, erase and clear. The three
        // toggle tools are mutually exclusive.
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

        // Add model to selection
        Action action = null;
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // setSelected does not fire the buttons' actions, so no ROI action runs here; the
                // canvas keeps its current GUI mode.
                m_ROIButton.setSelected(false);
                m_ROIPaintbrush.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);

                final ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                // Only a shape whose user data is a SurfaceModel carries an ROI. Any other
                // selection, or none at all, makes this a no-op.
                if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                {
                    // A null triangle set with the last argument true adds the whole model to the
                    // selection.
                    addROIToSelection(selectedCS, null, true);
                }
            }
        };
        boolean toggleButton=false;
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_selectmodel_32.png"),
                        ResImg3D.loadIcon("i_roi_selectmodel_32_s.png"), ResImg3D.loadIcon("i_roi_selectmodel_32_h.png"),
                        ResImg3D.TIP_ADD_MODEL_TO_ROI, toggleButton, "ResImg3D.TIP_ADD_MODEL_TO_ROI");
        buttonList.add(button);

        // Paintbrush
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIButton.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);
                // Drops any outline left by the previously active ROI tool so the new tool starts
                // empty.
                m_Canvas.clearROI();

                if (m_ROIPaintbrush.isSelected())
                {
                    untoggleModeButtons(m_ROIPaintbrush);
                    // Deselect the other mode buttons before switching the canvas to ROI mode.
                    // Their actions may put the canvas back into VIEW mode, which would undo this
                    // switch if the order were reversed.
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
                    m_Canvas.setSelectionColor(Color.RED);
                    // Runs on each completed canvas ROI gesture and adds the triangles it covers
                    // on the picked shape.
                    final Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            // Returns null when no shape is under the ROI, in which case nothing
                            // is added.
                            final ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                addROIToSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles(), false);
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                }
                else
                {
                    // Toggling the button off returns the canvas to plain viewing.
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }

            }
        };
        toggleButton=true;
        m_ROIPaintbrush = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_paint_32.png"),
                ResImg3D.loadIcon("i_roi_paint_32_s.png"), null,
                ResImg3D.TIP_PAINT_ROI, toggleButton, "ResImg3D.TIP_PAINT_ROI");
        buttonList.add(m_ROIPaintbrush);

        // Draw ROI
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIEraserPaintbrush.setSelected(false);
                m_ROIPaintbrush.setSelected(false);
                m_Canvas.clearROI();

                if (m_ROIButton.isSelected())
                {
                    untoggleModeButtons(m_ROIButton);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
                    Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                addROIToSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles(), false);
                                // The path outline is cleared after every add so the next path
                                // starts fresh; the paintbrush tools do not clear after each
                                // stroke.
                                m_Canvas.clearROI();
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                    // Clears again after installing the action so no outline from before the mode
                    // change can trigger it.
                    m_Canvas.clearROI();
                }
                else
                {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton=true;
        m_ROIButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_path_32.png"),
                ResImg3D.loadIcon("i_roi_path_32_s.png"), ResImg3D.loadIcon("i_roi_path_32_h.png"),
                ResImg3D.TIP_DRAW_ROI, toggleButton, "ResImg3D.TIP_DRAW_ROI");
        buttonList.add(m_ROIButton);

        // Eraser paintbrush
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_ROIPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                m_Canvas.clearROI();

                if (m_ROIEraserPaintbrush.isSelected())
                {
                    untoggleModeButtons(m_ROIEraserPaintbrush);
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.ROI);
                    m_Canvas.setROIType(RxCanvas3D.ROIType.PAINTBRUSH);
                    // Same brush as the paint tool, told apart only by colour: dark grey erases,
                    // red adds.
                    m_Canvas.setSelectionColor(Color.DARK_GRAY);
                    Action ROIAction = new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            ControllableShape3D selectedCS = selectROI(true, false);
                            if (selectedCS != null)
                            {
                                // Removes the covered triangles from the selection instead of
                                // adding them.
                                removeROIFromSelection(selectedCS, m_TriangleAreaSelection.getSelectedTriangles());
                            }
                        }
                    };
                    m_Canvas.setROIAction(ROIAction);
                }
                else
                {
                    m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                }
            }
        };
        toggleButton=true;
        m_ROIEraserPaintbrush = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_erase_32.png"),
                ResImg3D.loadIcon("i_roi_erase_32_s.png"), null,
                ResImg3D.TIP_ERASER_PAINTBRUSH, toggleButton, "ResImg3D.TIP_ERASER_PAINTBRUSH");
        buttonList.add(m_ROIEraserPaintbrush);

        // Clear ROI
        action = new AbstractAction()
        {
            // Clears the selected model's ROI and resets the canvas to VIEW with the path ROI
            // type, so the next ROI tool starts from the default state.
            public void actionPerformed(ActionEvent e)
            {
                m_ROIPaintbrush.setSelected(false);
                m_ROIButton.setSelected(false);
                m_ROIEraserPaintbrush.setSelected(false);

                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null && selectedCS.getUserData() != null && selectedCS.getUserData() instanceof SurfaceModel)
                {
                    SurfaceModel sm = (SurfaceModel) selectedCS.getUserData();
                    sm.clearROI(selectedCS.getAppearance());
                }
                
                // Overlays derived from the ROI are refreshed after the model's ROI is cleared.
                m_Controller.updateProFaceOverlays();
                m_Canvas.clearROI();
                m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
                m_Canvas.setROIType(RxCanvas3D.ROIType.GENERAL_PATH);
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roi_deselect_32.png"),
                ResImg3D.loadIcon("i_roi_deselect_32_s.png"), ResImg3D.loadIcon("i_roi_deselect_32_h.png"),
                ResImg3D.TIP_CLEAR_ROI, toggleButton, "ResImg3D.TIP_CLEAR_ROI");
        buttonList.add(button);

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TRIM, buttonList, -6, 
                        maintoolbar, subtoolbar,true,false);
                    buttonPanel.add(tbg0);
                    
        // m_ButtonList holds a label string before each group's buttons, which is why its element
        // type is Object.
        m_ButtonList.add(new String(ResImg3D.L_ROI));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        return panel;
    }
    
    /**
     * Builds the ROI tools group: area calculation, cutting the ROI from the data, and sorting
     * ROIs into the before and after fitting groups.
     */
    protected JPanel createROIToolsPanel(int maintoolbar, int subtoolbar)
    {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setOpaque(false);

        Action action = null;
        boolean toggleButton=false;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        
        // Calc area
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                calculateROIArea();
            }
        };
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_calc_area_32.png"),
                ResImg3D.loadIcon("i_roitools_calc_area_32_s.png"), ResImg3D.loadIcon("i_roitools_calc_area_32_h.png"),
                ResImg3D.TIP_CALCULATE_AREA, toggleButton, "ResImg3D.TIP_CALCULATE_AREA");
        buttonList.add(button);

        // Cut data
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                cutROIFromData(true);
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_delete_32.png"),
                ResImg3D.loadIcon("i_roitools_delete_32_s.png"), ResImg3D.loadIcon("i_roitools_delete_32_h.png"),
                ResImg3D.TIP_REMOVE_ROI_AREA, toggleButton, "ResImg3D.TIP_REMOVE_ROI_AREA");
        buttonList.add(button);

        // Add before grouping
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null)
                {
                    // The selected shape's ROI goes to the BEFORE group and is drawn in blue;
                    // AFTER uses green. With no shape, nothing happens.
                    m_SurfaceFitting.addROIToGroup(selectedCS, Color.BLUE, SurfaceFitting.FITGroup.BEFORE);
                    // Overlays are refreshed so the new grouping colour shows.
                    m_Controller.updateProFaceOverlays();
                }
            }
        };
        toggleButton=false;
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_addto_beforegroup_32.png"),
                ResImg3D.loadIcon("i_roitools_addto_beforegroup_32_s.png"), null,
                ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP, toggleButton, "ResImg3D.TIP_ADD_ROI_TO_BEFORE_GROUP");
        buttonList.add(button);

        // Add after grouping
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                ControllableShape3D selectedCS = getSelectedOrOnlyShape();
                if (selectedCS != null)
                {
                    m_SurfaceFitting.addROIToGroup(selectedCS, Color.GREEN, SurfaceFitting.FITGroup.AFTER);
                    m_Controller.updateProFaceOverlays();
                }
            }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_addto_aftergroup_32.png"),
                ResImg3D.loadIcon("i_roitools_addto_aftergroup_32_s.png"), null,
                ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP, toggleButton, "ResImg3D.TIP_ADD_ROI_TO_AFTER_GROUP");
        buttonList.add(button);

        // Remove all groupings
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_SurfaceFitting.onRemoveAllGroupings();
            }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_roitools_delete_groupings_32.png"),
                ResImg3D.loadIcon("i_roitools_delete_groupings_32_s.png"), ResImg3D.loadIcon("i_roitools_delete_groupings_32_h.png"),
                ResImg3D.TIP_REMOVE_ALL_GROUPINGS, toggleButton, "ResImg3D.TIP_REMOVE_ALL_GROUPINGS");
        buttonList.add(button);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setOpaque(false);

        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TRIM, buttonList, -6, 
                                maintoolbar, subtoolbar,true,false);
        buttonPanel.add(tbg0);

        m_ButtonList.add(new String(ResImg3D.L_TRIM));
        m_ButtonList.addAll(buttonList);
        panel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        return panel;
    }

 /////////////////////////////////////////////////
    // object browser
    @Override
    protected void createObjectBrowserGroups()
    {
        // Create Object Browser contents
        m_SurfaceModelObjBGrp = new SurfaceModelObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth, true);
        m_MeasurementObjBGrp = new SurfaceMeasurementObjectBrowserGroup(m_Controller, this,
                        getUIKey(), m_ControlElementWidth);
    }

    /**
     * Stacks the surface model and measurement browser groups under one expandable label at
     * fifoIndex in the panel FIFO.
     */
    @Override
    protected void addObjectBrowserGroup(final int fifoIndex)
    {
        JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        groupsPanel.add(m_SurfaceModelObjBGrp.getBasePanel());
        groupsPanel.add(m_MeasurementObjBGrp.getBasePanel());

        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(groupsPanel);
        m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // always display Object Browser label
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);

        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                // A click closes the browser if it is open. It opens only when an image or a
                // surface scan is present, so an empty browser is never shown.
                if(m_ObjectBrowserPanel.isVisible())
                    m_PanelFiFo.close(fifoIndex);
                else if (m_ImageController.imageAvailable() || m_SurfaceController.getCurrentScan() != null)
                    m_PanelFiFo.open(fifoIndex);
            }
        });
        // The panel is registered with the FIFO before being hidden, so the FIFO controls its
        // visibility from then on.
        m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        m_ObjectBrowserPanel.setVisible(false);
        
        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);
    }


/////////////////////////////////////////////////
    // panel management
    @Override
    public void closeAllPanels()
    {
        // Panel indices 0 to 9 share one try block. An exception on any close is logged, and the
        // remaining indices stay open.
        try
        {
            m_PanelFiFo.close(0);
            m_PanelFiFo.close(1);
            m_PanelFiFo.close(2);
            m_PanelFiFo.close(3);
            m_PanelFiFo.close(4);
            m_PanelFiFo.close(5);
            m_PanelFiFo.close(6);
            m_PanelFiFo.close(7);
            m_PanelFiFo.close(8);
            m_PanelFiFo.close(9);
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }

    @Override
    public void openDefaultPanels()
    {
        // open default panels
        try
        {
            // Opens from index 9 down to 0. An exception stops the sequence and leaves the lower
            // indices in their previous state.
            m_PanelFiFo.open(9);
            // Panel 8 is opened only when an image exists at index 0; otherwise it is closed.
            if (m_ImageController.imageAvailable(0))
                m_PanelFiFo.open(8);
            else
                m_PanelFiFo.close(8);
           
            m_PanelFiFo.open(7);
            m_PanelFiFo.open(6);
            m_PanelFiFo.open(5);
            m_PanelFiFo.open(4);
            m_PanelFiFo.open(3);
            m_PanelFiFo.open(2);
            m_PanelFiFo.open(1);
            m_PanelFiFo.open(0);
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }

    ///helper


    protected void untoggleModeButtons(JToggleButton activeButton)
    {
        // Uses doClick rather than setSelected so each deselected button runs its own action and
        // leaves its mode. m_ModeButtons must be assigned before any ROI tool is toggled on; null
        // entries are skipped.
        for (JToggleButton button : m_ModeButtons)
            if (button != null && !button.equals(activeButton) && button.isSelected())
                button.doClick();
    }
}
