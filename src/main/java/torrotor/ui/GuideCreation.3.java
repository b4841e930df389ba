package torrotor.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.IRxTextFieldListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import torrotor.implant.SectionUI;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CUser;

public class GuideCreation implements IDrawListener, ModelChangeListener
{
    IRxApplication m_App;
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    ImageController m_ImageController;
    OptionsDialog m_OptionsDialog;
    Vector3d m_InsertionDirection;
    float guide_thickness = 2;
    float guide_gap = 0.13f; //in mm
    float guide_sleeve_gap = 0.07f;
    float strut_diameter = 2;
    float holder_wall_thickness = 2;
    /**
     * These hold per-index sleeve holder values, 32 slots each. The text fields edit them through
     * parseTextFields, and height and offset each carry a separate _extra share that is hidden
     * from the user.
     */
    float[] collar_diam_inner = new float[32];
    float[] collar_diam_outer = new float[32];
    float[] collar_height = new float[32];
    float[] collar_height_extra = new float[32];
    float[] collar_offset = new float[32];
    float[] collar_offset_extra = new float[32];
    short[][] m_VoxelBuf;
    LinkedList<String> implant_list = new LinkedList<String>();
    IncrementPanel diameterIncPanel;
    IncrementPanel heightIncPanel;
    IncrementPanel offsetIncPanel;
    JToggleButton lockValues;
    boolean m_centricWasOn = false;
    int m_preSelectedImplantId = 0;
    JProgressBar m_Progress;
    JRadioButton maxilla;
    JRadioButton mandible;
    JRadioButton normal_quality;
    JRadioButton high_quality;
    JCheckBox removeThin;
    JCheckBox autoTrim;
    JCheckBox exportModel;
    JCheckBox generateReport;
    JCheckBox exportTo3DPrint;
    JCheckBox keepMax;
    JCheckBox removeArea;
    JCheckBox toothExtraction;
    JCheckBox m_useInnerSurface;
    JToggleButton showButton;
    JToggleButton hideButton;
    JToggleButton m_SetMaterialMode;
    JToggleButton m_SetStrutMode;
    JButton m_UndoGuide;
    JButton m_RedoGuide;
    JButton m_ResetGuide;
    JButton m_EditText;
    RxDialog text_dialog;
    JButton previewButton;
    JButton createButton;
    boolean m_ExtractionInUse = false;
    
    float pixelsize;
    double gen_scale = 1.0;
    Point3f[] transformed_coords;
    float[] m_ColorBackup;
    byte[] m_SelectedTriangles;
    boolean m_FillMode;
    boolean m_FinalFlag = false;
    File m_OutputFile = null;
    
    RxTextField diam_inner;
    RxTextField wall_thickness;
    RxTextField height;
    RxTextField offset;
    RxTextField gap;
    RxTextField sleeve_gap;
    RxTextField thickness;
    RxTextField strut_diam;
    JComboBox printer_selection;
    JComboBox implant_selection;
    Color old_rend_color;
    boolean index_selection = false;
    boolean allow_controlling_restore_value = true;
    IBaseProxy m_baseProxy;
    private CUser m_currentUser;
    
    IndexedTriangleArray m_TriangleArray;
    Transform3D m_Transform;
    
    double error = 0.0;

    /**
     * This enters or leaves guide design. Entering validates the scene, builds the options dialog
     * and returns true only when the dialog was set up. Leaving restores the renderer, may import
     * the output STL and the report, and always returns false. isCancel suppresses the report.
     */
    public boolean archMode(boolean on, boolean isCancel)
    {
        // Without a renderer, neither entry nor exit does anything.
        if (m_RendererPanel == null)
            return false;
        
        if (on)
        {
            // The panel's allow-controlling state is kept before it is switched off for the
            // session.
            allow_controlling_restore_value = m_RendererPanel.getRayTracingPanel().getAllowControlling();
            m_RendererPanel.getRayTracingPanel().setAllowControlling(false);
            if (((SectionUI)m_UI).m_Controller.getImplantPlanModel() != null)
            {
                m_centricWasOn = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();

                // Centric view is turned off during guide design. With no current implant, the
                // flag is cleared so exit does not try to reactivate one.
                if (m_centricWasOn)
                {
                    if (((SectionUI)m_UI).m_Controller.getImplantPlanModel().getCurrentImplant() != null)
                        m_preSelectedImplantId = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().getCurrentImplant().getImplantId();
                    else
                        m_centricWasOn = false;
                    ((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), false, false);
                }
                int[] ids = {0};
                ((SectionUI)m_UI).m_Controller.getImplantPlanModel().setImplantGuideVisibility(ids, false);
            }
            else
                m_centricWasOn = false;
        }

        if (!on)
        {
            // The licensed feature is released on every exit, cancelled or not.
            m_App.releaseLicensedFeature(159);
        }
        if (!on)
        {
            m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
            
            if (m_OptionsDialog != null)
            {
                // Reverted before dispose so the dialog's own changes are undone first.
                m_OptionsDialog.revert();
                m_OptionsDialog.dispose();
            }
            m_RendererPanel.m_RayTracingPanel.m_BGColor = old_rend_color;
            m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false, false, this, false);
            m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
            m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
            m_RendererPanel.getCubeRenderer().removeSleeves();
            // Model colours are restored after sleeves and smoothed data are cleared.
            setOriginalColors();
            // Queued to run on the event thread after the current event. Panel 0's saved rendering
            // values are restored only after the crop reset and the 100 ms pause, and before the
            // sliders and views are refreshed from them.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    //Restore rendering parameters
                    m_RendererPanel.showAnnotationOverlay(true);
                    m_RendererPanel.resetCropRawImage();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }
                    m_ImageController.restoreSavedRendValuesForPanel(0, m_RendererPanel);
                    m_UI.updateRendSliderValues();
                    m_UI.updateRendValues();
                    m_RendererPanel.updateViewOperations();
                    m_RendererPanel.updateJava3D();
                }
            });
            // A helper thread waits 100 ms and then queues this work. It lands on the event queue
            // behind the restore runnable above, so centric mode, the remembered implant and the
            // orientation are re-applied after rendering values are back.
            if (m_centricWasOn)
            {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(100);
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), true, false);
                                    ((SectionUI)m_UI).m_Controller.activateImplant(m_preSelectedImplantId);
                                    ((SectionUI)m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI)m_UI).getUIKey(), true);
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            RxLogWriter.LOG.catching(e);
                        }
                    }
                });
                t.start();
            }
            m_UI.enableRestoreR(true);
            m_UI.restorePanels();
            // A generated file is read and added to the view straight away. Read or insert
            // failures are only logged and do not stop the exit.
            if (m_OutputFile != null)
            {
                try
                {
                    byte[] data = FileTools.readAsBytes(m_OutputFile);
                    
                    //Add to view immediately
                    insertSTL(data, new Color(20,160,250).getRGB(), 10, 10);
                    m_RendererPanel.updateJava3D();
                }
                catch (Exception ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
            }
            // The report is produced only on a non-cancel exit with the report box checked and a
            // SectionUI host.
            if ( (!isCancel) && generateReport.isSelected() && (m_UI instanceof SectionUI) )
                ((SectionUI)m_UI).pressGuideReportButton();
            
            return false;
        }

        // Saved before validation, so even a refused entry overwrites the slot.
        // restoreSavedRendValuesForPanel(0, ...) on exit reads back this snapshot.
        m_ImageController.saveCurrentRendValues(0);
        int shapes = 0;
        // Exactly one visible dental model is required. With zero or with two or more, an error is
        // shown and archMode returns false before any dialog is built.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes())
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            shapes++;
            RxLogWriter.LOG.debug("GuideCreation:" + c.getName() + ":" + shapes);
        }
        if (shapes < 1)
        {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_ONE_SCAN_NEEDED, ResImg3D.ERR_GUIDE_ONE_SCAN_NEEDED, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (shapes > 1)
        {
            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_GUIDE_MORE_THAN_ONE_SCAN, ResImg3D.ERR_GUIDE_MORE_THAN_ONE_SCAN, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A new dialog is built on every entry. The old one was disposed on exit.
        m_OptionsDialog = new OptionsDialog(m_App.getMainFrame(), ResImg3D.L_CREATE_GUIDE + " ", false, false, true);
        m_OptionsDialog.setResizable(false);
        
        //Add options and checkmarks here
        JPanel layout = new JPanel();
        layout.setOpaque(false);
        layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        layout.setAlignmentX(Box.LEFT_ALIGNMENT);
        layout.setAlignmentY(Box.TOP_ALIGNMENT);

        JPanel drawingPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanel.setOpaque(false);
        JToggleButton setAreaDrawMode = new JToggleButton(ResImg3D.L_DRAW_GUIDE_AREA);
        setAreaDrawMode.setOpaque(false);
        PanelFactory.createRoundShadedBorder(setAreaDrawMode, false);
        drawingPanel.add(Box.createVerticalStrut(8));
        JPanel drawingPanelInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanelInner.setOpaque(false);
        JPanel drawingPanelInnerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX.setOpaque(false);
        drawingPanelInner.add(drawingPanelInnerX);
        drawingPanelInnerX.add(setAreaDrawMode);
        UsageTrackingTools.register(setAreaDrawMode, "ResImg3D.L_DRAW_GUIDE_AREA", "GuideCreation");

        JPanel drawingPanelInnerX2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX2.setOpaque(false);
        drawingPanelInner.add(Box.createVerticalStrut(8));
        drawingPanelInner.add(drawingPanelInnerX2);

        removeArea = new JCheckBox(ResImg3D.L_GUIDE_REMOVE);
        removeArea.setSelected(false);
        PanelFactory.createRoundShadedBorder(removeArea, false);
        drawingPanelInnerX2.add(removeArea);
        
        toothExtraction = new JCheckBox(ResImg3D.L_GUIDE_TOOTH_EXTRACTION);
        toothExtraction.setSelected(false);
        PanelFactory.createRoundShadedBorder(toothExtraction, false);
        drawingPanelInnerX2.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX2.add(toothExtraction);
        // Checkbox changes go straight to the ray tracing panel, so toggling them mid-drawing
        // takes effect without re-entering draw mode.
        toothExtraction.addChangeListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent) 
            {
                AbstractButton abstractButton = (AbstractButton)changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaExtractionMode(buttonModel.isSelected());
            }
        });
        removeArea.addChangeListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent changeEvent) 
            {
                AbstractButton abstractButton = (AbstractButton)changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaRemoveMode(buttonModel.isSelected());
            }
        });
        UsageTrackingTools.register(removeArea, "ResImg3D.L_GUIDE_REMOVE", "GuideCreation");

        // Area drawing takes the remove and extraction settings as they are at click time.
        // m_FillMode is true for area drawing and false for midline drawing.
        setAreaDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setAreaDrawMode.isSelected(), true, removeArea.isSelected(), false, false, toothExtraction.isSelected(), GuideCreation.this, true);
                m_FillMode = true;
            }
        });
        drawingPanel.add(drawingPanelInner);

        JToggleButton setDrawMode = new JToggleButton("Draw Guide Midline");
        setDrawMode.setOpaque(false);
        setDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, true);
                m_FillMode = false;
            }
        });
        UsageTrackingTools.register(setDrawMode, "Draw Guide Midline", "GuideCreation");
        PanelFactory.createRoundShadedBorder(setDrawMode, false);

        JButton resetDrawMode = new JButton(ResImg3D.L_RESET_GUIDE_AREA);
        resetDrawMode.setOpaque(false);
        resetDrawMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Reset clears both draw toggles, the selection, the extraction flag, the voxel
                // buffer, the guide text and the transformed coordinates. It recolours for the
                // current insertion direction, and modify tools stay off until the next preview.
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, true);
                m_SelectedTriangles = null;
                m_ExtractionInUse = false;
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_VoxelBuf = null;
                enableModifyTools(false);
                m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
                transformed_coords = null;
            }
        });
        UsageTrackingTools.register(resetDrawMode, "ResImg3D.L_RESET_GUIDE_AREA", "GuideCreation");
        PanelFactory.createRoundShadedBorder(resetDrawMode, false);
        drawingPanelInnerX.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX.add(resetDrawMode);
        
        JPanel insertionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        insertionPanel.setOpaque(false);
        JPanel insertionPanelInner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        insertionPanelInner.setOpaque(false);
        JButton setInsertion = new JButton(ResImg3D.L_SET_INSERTION_MANUALLY);
        setInsertion.setOpaque(false);
        setInsertion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The arch follows the sign of the insertion direction's z. Positive z selects
                // Maxilla, while zero or negative selects Mandible.
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                calcInsertion(true);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                if (m_InsertionDirection.z > 0)
                    maxilla.setSelected(true);
                else
                    mandible.setSelected(true);
            }
        });
        UsageTrackingTools.register(setInsertion, "ResImg3D.L_SET_INSERTION_MANUALLY", "GuideCreation");
        PanelFactory.createRoundShadedBorder(setInsertion, false);
        insertionPanel.add(Box.createVerticalStrut(8));
        insertionPanel.add(insertionPanelInner);
        insertionPanelInner.add(setInsertion);
        
        JButton autoInsertion = new JButton(ResImg3D.L_SET_INSERTION_AUTOMATICALLY);
        autoInsertion.setOpaque(false);
        autoInsertion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Automatic mode replaces any manual direction with the average implant
                // orientation before recolouring.
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                if (m_InsertionDirection.z > 0)
                    maxilla.setSelected(true);
                else
                    mandible.setSelected(true);
            }
        });
        UsageTrackingTools.register(autoInsertion, "ResImg3D.L_SET_INSERTION_AUTOMATICALLY", "GuideCreation");
        PanelFactory.createRoundShadedBorder(autoInsertion, false);
        insertionPanelInner.add(Box.createHorizontalStrut(8));
        insertionPanelInner.add(autoInsertion);
        m_useInnerSurface = new JCheckBox(ResImg3D.L_GUIDE_USE_DENTURE);
        PanelFactory.setDockedLookAndFeel(m_useInnerSurface);
        m_useInnerSurface.setSelected(false);
        m_useInnerSurface.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // Checking the box inverts the model and unchecking restores the original.
                // Triangle colouring by insertion direction is recomputed either way.
                if (m_useInnerSurface.isSelected())
                {
                    m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    invertModel();
                    m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                }
                else
                    invertRestoreOriginal();
                calcInsertionDirectionTriangleColoring();
            }            
        });
        insertionPanel.add(m_useInnerSurface);
        UsageTrackingTools.register(m_useInnerSurface, "Use denture model", "GuideCreation");
        
        JPanel guideOptionsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        guideOptionsPanel.setOpaque(false);

        maxilla = new JRadioButton("Maxilla");
        mandible = new JRadioButton("Mandible");
        ButtonGroup bg = new ButtonGroup();
        bg.add(maxilla);
        bg.add(mandible);
        // Mandible is the default until an insertion direction is computed.
        mandible.setSelected(true);
        PanelFactory.createRoundShadedBorder(maxilla, false);
        PanelFactory.createRoundShadedBorder(mandible, false);
        guideOptionsPanel.add(Box.createVerticalStrut(8));
        JPanel radios = new JPanel();
        radios.setOpaque(false);
        radios.setLayout(new BoxLayout(radios, BoxLayout.X_AXIS));
        radios.add(maxilla);
        radios.add(mandible);
        radios.setAlignmentX(Box.LEFT_ALIGNMENT);
        radios.setAlignmentY(Box.TOP_ALIGNMENT);
        
        JCheckBox removeUnderCuts = new JCheckBox("Remove undercuts");
        removeUnderCuts.setSelected(true);
        PanelFactory.createRoundShadedBorder(removeUnderCuts, false);
        UsageTrackingTools.register(removeUnderCuts, "Remove undercuts", "GuideCreation");

        JPanel sleevePanel;

        float wt;

        // The voxel cube is initialised from the first visible dental model only. The check above
        // guarantees there is exactly one.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes())
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            getVoxelCube().initFromHostData(c, null, 0, false);
            break;
        }

        // pixelsize is millimetres per voxel. The limit sits just above 0.2, so a 0.2 mm volume
        // passes while 0.25 mm warns. The warning does not stop the dialog.
        pixelsize = getVoxelCube().getPixelSizeMM();
        //Show text saying if resolution is too coarse to generate a stl sensibly
        if(pixelsize > 0.2001f)
        {
            JOptionPane.showMessageDialog(m_OptionsDialog, ResImg3D.L_GUIDE_TOO_COARSE_VOLUME_REMINDER, ResImg3D.MSG_CAUTION, JOptionPane.WARNING_MESSAGE);
        }
        //Load the user's last used guide parameters
        try
        {
            // Per-user values are read under keys 2100 to 2104, with the current field as the
            // default. Any failure, including a stored value that is not a Double, lands in the
            // empty catch. Fields read before the failure keep their loaded values, and the rest
            // keep their defaults.
            guide_thickness = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2100, guide_thickness, m_currentUser.getPersonID())).floatValue();
            guide_gap = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2101, guide_gap, m_currentUser.getPersonID())).floatValue();
            guide_sleeve_gap = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2102, guide_sleeve_gap, m_currentUser.getPersonID())).floatValue();
            strut_diameter = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2104, strut_diameter, m_currentUser.getPersonID())).floatValue();
            holder_wall_thickness = ((Double)RxSettings.getUserSpecificSettingFromGlobalSettings(2103, holder_wall_thickness, m_currentUser.getPersonID())).floatValue();
        }
        catch (Exception e)
        {
        }
        // The combo starts empty and is filled by populate3DPrinterCombo.
        String string2[] = new String[0];
        printer_selection = new JComboBox(string2);
        PanelFactory.setDockedLookAndFeel(printer_selection);
        Dimension cosp = printer_selection.getPreferredSize();
        cosp.width = 200;
        printer_selection.setMinimumSize(cosp);
        printer_selection.setSize(cosp);
        printer_selection.setPreferredSize(cosp);
        printer_selection.setMaximumSize(cosp);
        printer_selection.setAlignmentX(Box.LEFT_ALIGNMENT);
        printer_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        Frame thisFrame = m_UI.getMainFrame();
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The combo is repopulated after setVisible returns, so edited presets appear.
                Printer3DSettingsDlg pd = new Printer3DSettingsDlg(m_ImageController, thisFrame, (String)printer_selection.getSelectedItem(), false);
                pd.setVisible(true);
                populate3DPrinterCombo();
            }
        };
        JButton buttonEditPrinterPresets = UITools.createButton(action,
                ResUI.loadIcon("i_browser_settings_primary.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResUI.loadIcon("i_browser_settings_selected.png"),
                ResImg.TIP_SHOW_3D_PRINTERS_LIST,
                "ResImg.TIP_SHOW_3D_PRINTERS_LIST",
                new Dimension(24, 24));
        buttonEditPrinterPresets.setOpaque(false);
        PanelFactory.createRoundShadedBorder(buttonEditPrinterPresets, false);

        ItemListener printer_selection_listener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent ie)
            {
                try
                {
                    // Only SELECTED events are acted on, because a combo also fires DESELECTED for
                    // the previous item. Errors are logged, not rethrown.
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        String item = (String) ie.getItem();
                        selectPrinter(item);
                    }
                }
                catch (Exception ex)
                {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        printer_selection.addItemListener(printer_selection_listener);
        JPanel printerPresets = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        printerPresets.setOpaque(false);
        printerPresets.add(printer_selection);
        printerPresets.add(Box.createHorizontalStrut(3));
        printerPresets.add(buttonEditPrinterPresets);
        printerPresets.add(Box.createHorizontalGlue());
        printer_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        buttonEditPrinterPresets.setAlignmentY(Box.TOP_ALIGNMENT);
        PanelFactory.setDockedLookAndFeel(printerPresets);
        guideOptionsPanel.add(printerPresets);

        guideOptionsPanel.add(Box.createVerticalStrut(8));
        thickness = new RxTextField(8, 5, 4);
        thickness.setText(Float.toString(guide_thickness));
        gap = new RxTextField(8, 5, 4);
        gap.setText(Float.toString(guide_gap));
        JPanel oi11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi11.setOpaque(false);
        oi11.add(Box.createHorizontalGlue());
        oi11.add(new JLabel(ResImg3D.L_GUIDE_THICKNESS + " "));
        oi11.add(thickness);
        oi11.add(new IncrementPanel(thickness, 0.1));
        oi11.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi11);
        guideOptionsPanel.add(oi11);
        JPanel oi12 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi12.setOpaque(false);
        oi12.add(Box.createHorizontalGlue());
        oi12.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH + " "));
        oi12.add(gap);
        oi12.add(new IncrementPanel(gap, 0.01));
        oi12.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi12);
        guideOptionsPanel.add(oi12);
        sleeve_gap = new RxTextField(8, 5, 4);
        sleeve_gap.setText(Float.toString(guide_sleeve_gap));
        JPanel oi13 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi13.setOpaque(false);
        oi13.add(Box.createHorizontalGlue());
        oi13.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE + " "));
        oi13.add(sleeve_gap);
        oi13.add(new IncrementPanel(sleeve_gap, 0.01));
        oi13.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi13);
        guideOptionsPanel.add(oi13);
        sleevePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel.setOpaque(false);
        implant_selection = new JComboBox();
        PanelFactory.setDockedLookAndFeel(implant_selection);
        sleevePanel.add(Box.createVerticalStrut(8));
        JPanel sleevePanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        sleevePanel1.setOpaque(false);
        sleevePanel1.add(implant_selection);
        sleevePanel1.add(Box.createHorizontalStrut(8));
        lockValues = (JToggleButton) ButtonFactory.createButton(null, ResUI.loadIcon("i_locked_primary.png"),
                ResUI.loadIcon("i_locked_selected.png"), ResUI.loadIcon("i_locked_selected.png"), ResImg.l_LOCK, true, "");
        lockValues.setOpaque(false);
        lockValues.setAlignmentX(Box.LEFT_ALIGNMENT);
        lockValues.setAlignmentY(Box.TOP_ALIGNMENT);
        JPanel sleevePanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel2.setBackground(Color.GRAY);
        sleevePanel2.setOpaque(false);
        sleevePanel2.add(lockValues);
        sleevePanel1.add(sleevePanel2);
        sleevePanel.add(sleevePanel1);
        sleevePanel.add(Box.createVerticalStrut(8));
        Dimension cos = implant_selection.getPreferredSize();
        cos.width = 200;
        implant_selection.setMinimumSize(cos);
        implant_selection.setSize(cos);
        implant_selection.setPreferredSize(cos);
        implant_selection.setMaximumSize(cos);
        implant_selection.setAlignmentX(Box.LEFT_ALIGNMENT);
        implant_selection.setAlignmentY(Box.TOP_ALIGNMENT);
        diam_inner = new RxTextField(8, 5, 4);
        diam_inner.setText(Float.toString(collar_diam_inner[0]));
        wall_thickness = new RxTextField(8, 5, 4);
        // Wall thickness is shown as half the difference of the diameters. For example, outer 6.0
        // and inner 4.0 give 1.00, printed with two decimals.
        wt = (float) ((collar_diam_outer[0] - collar_diam_inner[0]) / 2.0);
        RxLogWriter.LOG.debug("WT:" + wt);
        wall_thickness.setText(String.format("%2.2f", wt));
        height = new RxTextField(8, 5, 4);
        // The height and offset fields show the stored value minus its _extra part. Index 0 seeds
        // all four fields.
        height.setText(Float.toString(collar_height[0] - collar_height_extra[0]));
        offset = new RxTextField(8, 5, 4);
        offset.setText(Float.toString(collar_offset[0] - collar_offset_extra[0]));

        // Edits are ignored while index_selection is set. Otherwise every field is reparsed with
        // index -1, and the sleeves and 3D view are rebuilt on each change.
        class Listener implements IRxTextFieldListener
        {
            public Listener()
            {
            }

            @Override
            public void valueChanged(Component comp)
            {
                if (!index_selection)
                {
                    parseTextFields(-1, true);
                    updateSleeves();
                    m_RendererPanel.updateJava3D();
                }
            }
        }
        diam_inner.addTextFieldListener(new Listener());
        wall_thickness.addTextFieldListener(new Listener());
        height.addTextFieldListener(new Listener());
        offset.addTextFieldListener(new Listener());
        JPanel oi22 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi22.setOpaque(false);

        oi22.add(Box.createHorizontalGlue());
        oi22.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_WALL_THICKNESS + " "));
        oi22.add(wall_thickness);
        IncrementPanel ip22 = new IncrementPanel(wall_thickness, 0.1);
        oi22.add(ip22);
        oi22.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi22);

        sleevePanel.add(oi22);

        JPanel oi21 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi21.setOpaque(false);
        oi21.add(Box.createHorizontalGlue());
        oi21.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_INNER_DIAMETER + " "));
        oi21.add(diam_inner);
        diameterIncPanel = new IncrementPanel(diam_inner, 0.1);
        oi21.add(diameterIncPanel);
        oi21.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi21);

        sleevePanel.add(oi21);
        JPanel oi23 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi23.setOpaque(false);
        oi23.add(Box.createHorizontalGlue());
        oi23.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_HEIGHT + " "));
        oi23.add(height);
        heightIncPanel = new IncrementPanel(height, 0.1);
        oi23.add(heightIncPanel);
        oi23.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi23);

        sleevePanel.add(oi23);
        JPanel oi24 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi24.setOpaque(false);
        oi24.add(Box.createHorizontalGlue());
        oi24.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_DISTANCE + " "));
        oi24.add(offset);
        offsetIncPanel = new IncrementPanel(offset, 0.1);
        oi24.add(offsetIncPanel);
        oi24.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(oi24);

        sleevePanel.add(oi24);
        // The implant list and arrays are refreshed before the lock listener is attached.
        refreshImplantsUIAndArrays(false);
        lockValues.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Locking disables only the diameter, height and offset increment buttons. The
                // wall thickness buttons and the text fields stay editable.
                diameterIncPanel.setEnabled(!lockValues.isSelected());
                heightIncPanel.setEnabled(!lockValues.isSelected());
                offsetIncPanel.setEnabled(!lockValues.isSelected());
            }
        });

        JPanel previewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        previewPanel.setOpaque(false);
        JPanel editPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        editPanel.setOpaque(false);
        JPanel createPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        createPanel.setOpaque(false);

        normal_quality = new JRadioButton("Normal");
        high_quality = new JRadioButton("High");
        ButtonGroup bgq = new ButtonGroup();
        bgq.add(normal_quality);
        bgq.add(high_quality);
        normal_quality.setSelected(true);
        PanelFactory.createRoundShadedBorder(normal_quality, false);
        PanelFactory.createRoundShadedBorder(high_quality, false);
        previewPanel.add(Box.createVerticalStrut(8));
        JPanel radiosq = new JPanel();
        radiosq.setOpaque(false);
        radiosq.setLayout(new BoxLayout(radiosq, BoxLayout.X_AXIS));
        JLabel ql = new JLabel("Quality ");
        PanelFactory.setDockedLookAndFeel(ql);
        radiosq.add(ql);
        radiosq.add(normal_quality);
        radiosq.add(high_quality);
        radiosq.setAlignmentX(Box.LEFT_ALIGNMENT);
        radiosq.setAlignmentY(Box.TOP_ALIGNMENT);

        removeThin = new JCheckBox(ResImg3D.L_GUIDE_REMOVE_SHARP_EDGES);
        removeThin.setSelected(false);
        PanelFactory.setDockedLookAndFeel(removeThin);
        previewPanel.add(removeThin);
        UsageTrackingTools.register(removeThin, "ResImg3D.L_GUIDE_REMOVE_SHARP_EDGES", "GuideCreation");
        autoTrim = new JCheckBox("Automatically Trim Edges");
        autoTrim.setSelected(false);
        PanelFactory.setDockedLookAndFeel(autoTrim);
        UsageTrackingTools.register(autoTrim, "Automatically trim edges", "GuideCreation");

        keepMax = new JCheckBox("Keep Largest Connected");
        keepMax.setSelected(true);
        PanelFactory.setDockedLookAndFeel(keepMax);
        UsageTrackingTools.register(keepMax, "Keep Largest Connected", "GuideCreation");

        previewPanel.add(Box.createVerticalStrut(8));
        m_SetMaterialMode = new JToggleButton(ResImg3D.L_GUIDE_REMOVE_MATERIAL);
        m_SetMaterialMode.setOpaque(false);
        m_SetMaterialMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Material removal and support bar modes exclude each other, and an open text
                // dialog is closed.
                m_SetStrutMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetMaterialMode.isSelected(), false, false, true, false, false, GuideCreation.this, true);
                if (text_dialog != null)
                    text_dialog.dispose();
                m_FillMode = true;
            }
        });
        PanelFactory.createRoundShadedBorder(m_SetMaterialMode, false);

        UsageTrackingTools.register(m_SetMaterialMode, "ResImg3D.L_GUIDE_REMOVE_MATERIAL", "GuideCreation");

        m_SetStrutMode = new JToggleButton(ResImg3D.L_GUIDE_ADD_SUPPORT_BAR);
        m_SetStrutMode.setOpaque(false);
        m_SetStrutMode.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_SetMaterialMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetStrutMode.isSelected(), false, false, false, true, false, GuideCreation.this, true);
                if (text_dialog != null)
                    text_dialog.dispose();
                m_FillMode = true;
            }
        });
        PanelFactory.createRoundShadedBorder(m_SetStrutMode, false);

        UsageTrackingTools.register(m_SetStrutMode, "ResImg3D.L_GUIDE_ADD_SUPPORT_BAR", "GuideCreation");

        m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
        m_UndoGuide.setOpaque(false);
        m_UndoGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.undoRemoveMode(true);
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_UndoGuide, false);

        UsageTrackingTools.register(m_UndoGuide, "ResImg.L_EDIT_UNDO", "GuideCreation");

        m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
        m_RedoGuide.setOpaque(false);
        m_RedoGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.redoRemoveMode(true);
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_RedoGuide, false);

        UsageTrackingTools.register(m_RedoGuide, "ResImg.L_EDIT_REDO", "GuideCreation");

        m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
        m_ResetGuide.setOpaque(false);
        m_ResetGuide.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_ResetGuide, false);

        UsageTrackingTools.register(m_ResetGuide, "ResImg.L_EDIT_REVERT", "GuideCreation");
        
        previewButton = new JButton(ResImg3D.L_GUIDE_PREVIEW);
        previewButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(previewButton, false);
        previewPanel.add(previewButton);
        JPanel createPanelShowHide = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelShowHide.setOpaque(false);

        showButton = new JToggleButton(ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE);
        showButton.setOpaque(false);
        showButton.setEnabled(false);
        PanelFactory.createRoundShadedBorder(showButton, false);

        hideButton = new JToggleButton(ResImg3D.L_GUIDE_HIDE);
        hideButton.setOpaque(false);
        hideButton.setEnabled(false);

        ActionListener showAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                hideButton.setSelected(false);
                // Show-only-guide and hide deselect each other. Show-only hides the annotation
                // overlay while it is selected.
                m_RendererPanel.setThreshold(1010, false);
                m_RendererPanel.showAnnotationOverlay(!showButton.isSelected());
            }
        };
        showButton.addActionListener(showAction);
        UsageTrackingTools.register(showButton, "ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE", "GuideCreation");

        ActionListener hideAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                int n_threshold;
                // Hide switches the threshold between 4095 when selected and 1010 when not, and
                // always keeps annotations visible.
                if (hideButton.isSelected())
                {
                    n_threshold = 4095;
                }
                else
                {
                    n_threshold = 1010;
                }
                m_RendererPanel.setThreshold(n_threshold, false);
                m_RendererPanel.showAnnotationOverlay(true);
                showButton.setSelected(false);
            }
        };
        hideButton.addActionListener(hideAction);
        UsageTrackingTools.register(hideButton, "ResImg3D.L_GUIDE_HIDE", "GuideCreation");

        ActionListener previewAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The draw toggles are cleared before setDrawMode so it receives false. Fields are
                // parsed here on the event thread before the worker starts, so the calculation
                // sees the current parameters.
                showButton.setSelected(false);
                hideButton.setSelected(false);
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false, false, GuideCreation.this, false);
                m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                parseTextFields(-1, false);
                // Guide calculation runs off the event thread
                Thread calc = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A final run keeps the voxel buffer, guide text and removal edits from
                        // the previous preview, so the created guide includes the manual changes.
                        // A plain preview discards all three and starts from scratch.
                        if (!m_FinalFlag)
                        {
                            m_VoxelBuf = null;
                            m_RendererPanel.m_RayTracingPanel.clearGuideTextBuffer();
                            m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                        }
                        // Preview and Create stay disabled while calcGuide runs, so a second
                        // calculation cannot be started on top of the first.
                        previewButton.setEnabled(false);
                        createButton.setEnabled(false);
                        calcGuide();
                        showButton.setEnabled(true);
                        hideButton.setEnabled(true);
                        previewButton.setEnabled(true);
                        createButton.setEnabled(true);
                        enableModifyTools(true);
                        // Only after a final run are the used parameters saved, and only then is
                        // guide mode left with isCancel false. The preview preset below is never
                        // applied in that case, and the report may follow on exit.
                        if (m_FinalFlag)
                        {
                            saveUsedParametersToSettings();
                            m_UI.archMode(false, false);
                            return;
                        }
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This preset is used for viewing a previewed guide. The render
                                // quality is set afterwards, because the preset is applied first.
                                RendPreset rp2 = new RendPreset();
                                rp2.setThreshold(1010);
                                rp2.setMode(3);
                                rp2.setTransparency(1);
                                rp2.setBrightness(2000);
                                rp2.setContrast(3000);
                                rp2.setGamma(2.5);
                                rp2.setPointArray(new Point2D.Double[]{new Point2D.Double(0.0, 10.0), new Point2D.Double(0.1, 10.0), new Point2D.Double(0.5, 10.0), new Point2D.Double(1.0, 10.0)});
                                rp2.setColorArray(new Color[]{new Color(0f, 0f, 0f), new Color(0f, 0f, 1f), new Color(0f, 0.5f, 1f), new Color(1f, 1f, 1f)});
                                rp2.setSmoothing(true);
                                RendOptions.setPreset(m_UI, m_ImageController, m_RendererPanel, rp2);
                                m_RendererPanel.updateJava3D();
                                m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
                                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
                                m_SetMaterialMode.setEnabled(true);
                                // The selection is detached while the coordinates are recomputed
                                // at gen_scale 1.0, then put back. calcTransformedCoords therefore
                                // runs with no selection, and the user's painted triangles survive
                                // the preview.
                                byte[] old_tris = m_SelectedTriangles;
                                transformed_coords = null;
                                m_SelectedTriangles = null;
                                gen_scale = 1.0;                                
                                calcTransformedCoords(m_TriangleArray, m_Transform, true);
                                m_SelectedTriangles = old_tris;
                            }
                        });
                    }
                });
                calc.start();
                
            }
        };
        previewButton.addActionListener(previewAction);
        UsageTrackingTools.register(previewButton, "ResImg3D.L_GUIDE_PREVIEW", "GuideCreation");
        PanelFactory.createRoundShadedBorder(hideButton, false);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(createPanelShowHide);
        createPanelShowHide.add(showButton);
        createPanelShowHide.add(Box.createHorizontalStrut(4));
        createPanelShowHide.add(hideButton);

        JPanel createPanelUndo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelUndo.setOpaque(false);
        createPanelUndo.add(m_UndoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_RedoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_ResetGuide);

        JPanel createText = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createText.setOpaque(false);
        m_EditText = new JButton(ResImg3D.L_GUIDE_ADD_TEXT);
        m_EditText.setOpaque(false);
        m_EditText.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_SetStrutMode.setSelected(false);
                m_SetMaterialMode.setSelected(false);
                // The second call leaves the panel in the material-removal draw mode before the
                // text dialog opens.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, true, false, GuideCreation.this, true);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, true, false, false, GuideCreation.this, true);
                addText();
            }
        });
        PanelFactory.createRoundShadedBorder(m_EditText, false);
        createText.add(m_EditText);
        UsageTrackingTools.register(m_EditText, "ResImg3D.L_GUIDE_ADD_TEXT", "GuideCreation");

        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(m_SetMaterialMode);
        JPanel strut_options = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        strut_options.setOpaque(false);
        strut_diam = new RxTextField(8, 5, 4);
        strut_diam.setText(Float.toString(strut_diameter));
        strut_diam.setMaxValue(10.0);
        strut_diam.setMinValue(0.4);
        JPanel ois11 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois11.setOpaque(false);
        ois11.add(Box.createHorizontalGlue());
        ois11.add(new JLabel(ResImg3D.L_GUIDE_SUPPORT_DIAMETER + " "));
        ois11.add(strut_diam);
        ois11.add(new IncrementPanel(strut_diam, 0.1, false, true));
        ois11.add(new JLabel(" " + ResImg3D.L_MILLIMETERS));
        PanelFactory.setDockedLookAndFeel(ois11);
        m_SetStrutMode.setAlignmentY(Box.TOP_ALIGNMENT);
        ois11.setAlignmentY(Box.TOP_ALIGNMENT);
        strut_options.add(m_SetStrutMode);
        strut_options.add(Box.createHorizontalStrut(8));
        strut_options.add(ois11);
        editPanel.add(strut_options);

        editPanel.add(createPanelUndo);
        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(createText);
        createButton = new JButton(ResImg3D.L_GUIDE_CREATE);
        createButton.setOpaque(false);
        createButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Creation proceeds only if the disclaimer is accepted. It then sets m_FinalFlag
                // and reuses the preview action, so the same calculation path produces the final
                // guide.
                if (!showDisclaimer())
                    return;
                m_FinalFlag = true;
                previewAction.actionPerformed(ae);

            }
        });
        UsageTrackingTools.register(createButton, "ResImg3D.L_GUIDE_CREATE", "GuideCreation");
        PanelFactory.createRoundShadedBorder(createButton, false);

        JPanel createInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createInnerPanel.setOpaque(false);
        createInnerPanel.add(createButton);
        JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // If nothing has been computed or recoloured yet (no colour backup and no voxel
                // buffer), cancelling needs no confirmation.
                if ((m_ColorBackup == null) && (m_VoxelBuf == null))
                {
                    m_UI.archMode(false, true);
                    return;
                }
                int v = JOptionPane.showConfirmDialog(m_UI, ResImg3D.MSG_CANCEL_GUIDE_DESIGN, ResImg3D.L_CANCEL_GUIDE_DESIGN, JOptionPane.YES_NO_OPTION);
                if (v == JOptionPane.YES_OPTION)
                    m_UI.archMode(false, true);
            }
        });
        UsageTrackingTools.register(cancelButton, "ResBase.L_CANCEL", "GuideCreation");
        PanelFactory.createRoundShadedBorder(cancelButton, false);
        createInnerPanel.add(Box.createHorizontalGlue());
        createInnerPanel.add(cancelButton);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(createInnerPanel);
        JPanel panelChecks = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelChecks.setOpaque(false);
        exportModel = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_STL);
        exportModel.setSelected(true);
        PanelFactory.setDockedLookAndFeel(exportModel);
        createPanel.add(Box.createVerticalStrut(8));
        panelChecks.add(exportModel);
        UsageTrackingTools.register(exportModel, "ResImg3D.L_GUIDE_EXPORT_STL", "GuideCreation");

        generateReport = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_PDF);
        generateReport.setSelected(true);
        PanelFactory.setDockedLookAndFeel(generateReport);
        panelChecks.add(generateReport);
        createPanel.add(panelChecks);
        
        UsageTrackingTools.register(generateReport, "ResImg3D.L_GUIDE_EXPORT_PDF", "GuideCreation");
        
        exportTo3DPrint = new JCheckBox(ResImg3D.L_GUIDE_PRINT_CREO);
        exportTo3DPrint.setSelected(false);
        PanelFactory.setDockedLookAndFeel(exportTo3DPrint);
        UsageTrackingTools.register(exportTo3DPrint, "ResImg3D.L_GUIDE_PRINT_CREO", "GuideCreation");

        JButton createwButton = new JButton("WYSIWYG");
        createwButton.setOpaque(false);
        createwButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                createModel();
                m_UI.archMode(false, false);
            }
        });
        PanelFactory.createRoundShadedBorder(createwButton, false);
        UsageTrackingTools.register(createwButton, "WYSIWYG", "GuideCreation");
        m_Progress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        m_Progress.setOpaque(false);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(m_Progress);
        Dimension di = m_Progress.getPreferredSize();
        di.width = 251;
        m_Progress.setMinimumSize(di);
        m_Progress.setSize(di);
        m_Progress.setPreferredSize(di);
        m_Progress.setMaximumSize(di);
        m_Progress.setAlignmentX(Box.LEFT_ALIGNMENT);
        m_Progress.setAlignmentY(Box.TOP_ALIGNMENT);
        PanelFactory.setTitleBorder(insertionPanel, ResImg3D.L_GUIDE_STEP1_INSERTION_DIRECTION);
        layout.add(insertionPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(drawingPanel, ResImg3D.L_GUIDE_STEP2_ACTIVE_AREA);
        layout.add( drawingPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(guideOptionsPanel, ResImg3D.L_GUIDE_STEP3_GUIDE_OPTIONS);
        layout.add(guideOptionsPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(sleevePanel, ResImg3D.L_GUIDE_STEP4_HOLDER_PARAMETERS);
        layout.add(sleevePanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(previewPanel, ResImg3D.L_GUIDE_STEP5_PREVIEW);
        layout.add(previewPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(editPanel, ResImg3D.L_GUIDE_STEP6_MODIFY);
        layout.add(editPanel);
        layout.add(Box.createVerticalStrut(8));
        PanelFactory.setTitleBorder(createPanel, ResImg3D.L_GUIDE_STEP7_FINALIZE);
        layout.add(createPanel);
        
        LayoutTools.makeSameSize(new JComponent[]
        {
            insertionPanel,guideOptionsPanel,sleevePanel,previewPanel,editPanel,createPanel}, (short) 1);
        m_OptionsDialog.m_OutermostPanel.add(layout);

        m_OptionsDialog.pack();
        Point p = m_UI.getLocationOnScreen();
        Dimension ss = m_UI.getSize();
        Dimension cs = m_OptionsDialog.getSize();
        // The dialog is placed at the right edge of the UI with a 10 px inset, 125 px above its
        // top. For example, with the UI at x 100 and width 1200 and a dialog width 300, x is 990.
        m_OptionsDialog.setLocation(p.x + ss.width - cs.width - 10, p.y - 125);
        // Bounding box of the dental model in voxel coordinates
        float lminz = 999999, lmaxz = -999999;
        float lminy = 999999, lmaxy = -999999;
        float lminx = 999999, lmaxx = -999999;
        Vector<ControlledOverlay3D> css = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for (ControlledOverlay3D c : css)
        {
            if (!(c instanceof ControlledOverlay3D) || (!c.isDentalModel()) || (!c.isVisible()))
                continue;
            Shape3D shape = c.getShape();
            Geometry geom = shape.getGeometry();
            if (geom instanceof IndexedTriangleArray)
            {

                IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                Transform3D tf = new Transform3D();
                c.getTransform(tf);
                int i = ta.getVertexCount();
                Point3f coords3f[] = getCoordinates(ta);
                float zm1 = (getVoxelCube().getSizeZ() - 1);
                for (int j = 0; j < i; j++)
                {
                    // Transforms and rescales the returned points in place. The values feed only
                    // the min/max search and the debug log.
                    tf.transform(coords3f[j]);
                    coords3f[j].z /= pixelsize;
                    coords3f[j].y /= pixelsize;                    
                    coords3f[j].x /= pixelsize;
                    coords3f[j].z = zm1 - coords3f[j].z;
                    if (coords3f[j].z < lminz)
                        lminz = coords3f[j].z;
                    if (coords3f[j].z > lmaxz)
                        lmaxz = coords3f[j].z;

                    if (coords3f[j].y < lminy)
                        lminy = coords3f[j].y;
                    if (coords3f[j].y > lmaxy)
                        lmaxy = coords3f[j].y;

                    if (coords3f[j].x < lminx)
                        lminx = coords3f[j].x;
                    if (coords3f[j].x > lmaxx)
                        lmaxx = coords3f[j].x;
                }
            }
        }
        RxLogWriter.LOG.debug("BOUNDING BOX1:" + "X:" + lminx + "-" + lmaxx + " " + "Y:" + lminy + "-" + lmaxy + " Z:" + lminz + "-" + lmaxz);
        // The second entry is preselected whenever the implant list has more than one entry.
        if (implant_list.size() > 1)
            implant_selection.setSelectedIndex(1);

        // Create the printer presets once
        String created = RxSettings.getGS(2105, "0");
        if (!created.equals("1"))
        {            
            addCustomPrinterWithCurrentParameters();            
            RxSettings.insertOrUpdateSettingToGlobalSettings(2105, "1", m_baseProxy);
        }
        populate3DPrinterCombo();
        if (printer_selection.getItemCount() > 0)
        {
            // This is the user's last printer name from key 2106. An empty value selects the first
            // entry. A name missing from this non-editable combo leaves the current selection
            // unchanged.
            String n = (String) RxSettings.getUserSpecificSettingFromGlobalSettings(2106, "", m_currentUser.getPersonID());
            if (n.length() > 0)
                printer_selection.setSelectedItem(n);
            else
                printer_selection.setSelectedIndex(0);

        }
        // Deferred so the dialog is fully laid out before it is shown. The initial insertion
        // direction comes from the average implant orientation, and the sleeves are built from the
        // parsed fields.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                m_UI.maximizeR();
                m_UI.enableRestoreR(false);
                m_OptionsDialog.setVisible(true);
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                parseTextFields(-1, false);
                updateSleeves();
                m_UI.m_NerveObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.allEyesSelected(false);
                m_UI.m_AnnotationObjBGrp.eyeSelected(false);
                m_UI.m_SegmentedToothObjGrp.eyeSelected(false);
                m_RendererPanel.updateJava3D();
            }
        });
        // Threshold 4095 and the dark background are set for the session. The previous background
        // is kept in old_rend_color and put back on exit.
        m_UI.m_RendThresholdSlider.setValue(4095);
        old_rend_color = m_RendererPanel.m_RayTracingPanel.m_BGColor;
        m_RendererPanel.m_RayTracingPanel.m_BGColor = QuickColorChooser.DARK_MODE;
        // Modify tools stay disabled until a preview has produced a guide.
        enableModifyTools(false);

        return true;
    }
}
