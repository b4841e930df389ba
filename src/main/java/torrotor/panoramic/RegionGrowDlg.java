/*
 * Dialog for setting up region growing on a 3D ROI: a preset combo, global and local threshold
 * sliders, filter check boxes, and a choice between a solid colour and a gradient coloured by
 * area. The check boxes, colour radio buttons and gradient set all feed one bit mask,
 * m_FilterOptions, which is kept in step with the widgets. Annotation events for module key "E" go
 * to setCurrentROI. For an already grown ROI (types 11 or 12) it loads the ROI's values into the
 * widgets. For any other valid ROI it copies the widget values into the ROI instead. The Redo
 * button runs onOK, which writes changed values back and asks the controller to regrow. A
 * background thread then polls the renderer's regions and refreshes the area labels on the event
 * thread. createPanel must run before anything that reads or sets a widget.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.GradientPanel;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IGradientUpdate;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.renderer.RegionShape;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.borders.RomexisBorderUtilities;

import ralradex.tools.RxLogWriter;

import sellemex.tools.PseudoColors;
import sellemex.types_3d.Model2D;

public final class RegionGrowDlg extends RxDialog implements IColorReceiver, IGradientUpdate, AnnotationChangeListener {

    /**
     * Owner frame. It is used to place the dialog and is passed as parent to the colour chooser
     * and the gradient panel.
     */
    Frame m_DialogOwner;
    /**
     * Index 0 is the blank custom entry; indices 1 to 4 follow the order of m_Presets.
     */
    private JComboBox m_PresetCombo;
    private JTextField m_ColorField;    // shows the solid color
    private JSlider m_ThresholdSlider;
    private JSlider m_LocalThresholdSlider;

    private JToggleButton m_ColorButton;

    private JLabel m_MinArea;
    private JLabel m_MaxArea;
    private JLabel m_ThresholdValueLb;
    private JLabel m_LocalThresholdValueLb;

    private JCheckBox m_CheckPreSmoothData;
    private JCheckBox m_CheckLower;
    private JCheckBox m_CheckHigher;

    private JCheckBox m_CheckPreSmoothResult;
    private JCheckBox m_CheckUseLocal;

    /**
     * Kept as fields so the updater methods can detach these label listeners while they set a
     * slider from code.
     */
    private ChangeListener m_SliderListener;
    private ChangeListener m_LSliderListener;

    private ActionController m_Controller;
    private double m_PixelSize = 0.16;

    JRadioButton m_SolidColor;
    JRadioButton m_AreaColor;

    // gradient colors
    public static Color[] m_Colors = PseudoColors.getDefaultPseudoColors(3);
    /**
     * Gradient colours and control points are static, so every instance shares them. updateColors
     * and setCurrentROI both replace them.
     */
    public static Point2D[] m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

    /**
     * Built on the first click of the colour button and reused after that.
     */
    private ColorChooserDlg m_ColorDlg;
    /**
     * The gradient panel's colour area, kept so createPanel can make it opaque again after the
     * docked look is applied.
     */
    private JPanel m_ColorPanel;
    private GradientPanel m_GradientPanel;

    /**
     * setCurrentROI, onDelete and onCancel use this without a null check, so those paths need a
     * non-null source toggle.
     */
    private JToggleButton m_Source;
    private JButton m_DeleteButton;
    private JButton m_RedoButton;

    /**
     * The empty first entry stands for custom values; adjustPreset selects it when the settings
     * match no preset.
     */
    private String[] m_Presets = { "", ResImg3D.L_BONE, ResImg3D.L_SOFT_TISSUE, ResImg3D.L_AIR_CAVITY, ResImg3D.L_ROOT_CAVITY };
    /**
     * Stays null until an annotation event or a direct setCurrentROI call supplies a ROI.
     */
    private ROI3D m_CurrentROI = null;
    /**
     * Bit mask: 0x01 pre-smooth data, 0x02 include lower, 0x04 include higher, 0x08 smooth result,
     * 0x10 use local threshold, 0x20 colour by area. Bits 16 to 23 hold the gradient set plus one,
     * and 0 there means no set. setDefaultValues replaces the initial 1 with 3.
     */
    private int m_FilterOptions = 1;
    /**
     * True while the current ROI is of type 11 or 12. Only then does onOK write the widget values
     * back and regrow.
     */
    private boolean m_RedoMode = false;
    private Color m_DefaultColor = Color.CYAN.darker().darker();
    private AbstractUI m_UI;


    /**
     * createPanel must come before setDefaultValues, because the latter sets sliders, boxes and
     * the combo that createPanel builds. Without an owner, getLocationOnScreen needs the source to
     * be showing on screen.
     */
    public RegionGrowDlg (Frame dialogOwner, Component source, ActionController controller, AbstractUI ui) {
        super (dialogOwner, ResImg3D.L_REGION_GROWING, false, true, true);
        setHelpText (ResImg3D.TIP_REGION_GROWING);

        m_DialogOwner = dialogOwner;
        m_Source = (JToggleButton) source;
        m_Controller = controller;
        m_UI = ui;

        createPanel();
        if (m_DialogOwner != null) {
            setLocationRelativeTo(m_DialogOwner);
        } else if (m_Source != null) {
            Point pt = new Point(m_Source.getLocationOnScreen());
            // Moves the dialog down by half its current height from the source button's screen
            // position.
            pt.y += getHeight() / 2;
            setLocation(pt);
        }
        setDefaultValues();
        // Registers under the same key that getModuleKey returns, which annotationChangePerformed
        // checks again.
        m_Controller.addAnnotationChangeListener("E", this);
    }


    @Override
    public String getModuleKey() {
        return "E";
    }


    @Override
    public void annotationChangePerformed(AnnotationChangeEvent event) {
        AnnotationModel ac = (AnnotationModel) event.getSource();
        String moduleKey = event.getModuleKey();
        int id = event.getID();
        if ((id == 8 || id == 5) && moduleKey.equals(getModuleKey())) {
            Model2D currentROI = ac.getActivatedAnnotation();
            if (currentROI != null && currentROI.isROI3D())
                setCurrentROI((ROI3D) currentROI);
            else
                setCurrentROI(null);
        } 
    }


    /**
     * Three outcomes. A null ROI, or type 16 or 17, leaves region-grow mode, disables the source
     * toggle and disposes the dialog. Types 11 and 12 enable Delete and Redo and load the ROI's
     * stored settings into the widgets. Any other type disables those buttons and stamps the
     * dialog's current settings onto the ROI. The area labels are refreshed last in both kept
     * cases.
     */
    public void setCurrentROI(ROI3D roi) {

        m_CurrentROI = roi;

        // currentRoi is null, or invalid, hide dialog
        if ((roi == null) || (roi.getType() == 16) || (roi.getType() == 17)) {
            // Region-grow mode is switched off only if the dialog is showing; the source toggle is
            // reset either way.
            if (isVisible())
                m_Controller.setRegionGrowMode(false);
            setRedoMode(false);
            adjustSourceButtonState(false);
            dispose ();
            return;
        }
        adjustSourceButtonState(true);

        m_RedoMode = (roi.getType() == 11) || (roi.getType() == 12);

        if (m_RedoMode) {
            m_DeleteButton.setEnabled(true);
            m_RedoButton.setEnabled(true);

            int filterOpt = roi.getFilterOptions();
            // setSelected below does not fire the check boxes' ActionListeners, so the mask must
            // be copied directly or it would keep the previous ROI's bits.
            m_FilterOptions = filterOpt;
            int global = roi.getGlobalThreshold();
            int local = roi.getLocalThreshold();

            // take the respective values in interface
            setColor(roi.getRegionColor());
            updaterThresholdSlider(global);
            updaterLocalThresholdSlider(local);

            // Each box mirrors one bit of the stored mask. For example, 26 (0x1A) checks lower,
            // smooth result and use-local, and leaves the other boxes clear.
            m_CheckPreSmoothData.setSelected((filterOpt & 0x0001) == 0x0001);
            m_CheckLower.setSelected((filterOpt & 0x0002) == 0x0002);
            m_CheckHigher.setSelected((filterOpt & 0x0004) == 0x0004);
            m_CheckPreSmoothResult.setSelected((filterOpt & 0x0008) == 0x0008);
            m_CheckUseLocal.setSelected((filterOpt & 0x0010) == 0x0010);
            m_AreaColor.setSelected((filterOpt & 0x0020) == 0x0020);
            // Takes bits 16 to 23 and undoes the +1 that updateColors adds. For example, a mask of
            // 0x00030003 gives 3, so gradient set 2 is loaded; 0 there keeps the current gradient.
            int set = (filterOpt & 0x00ff0000) >> 16;
            if (set > 0) {
                set -= 1;
                RxLogWriter.LOG.debug("RegionGrowDlg:setCurrentROI:m_RedoMode:using set:"+set);
                m_Colors = PseudoColors.getDefaultPseudoColors(set);
                m_Points = PseudoColors.getDefaultPseudoPointsFor2D ();
                m_GradientPanel.setColors(m_Colors);
            }
            // Setting the combo index fires its action listener, which runs adjustPresetOptions
            // for indices 1 to 4. Example: a ROI with mask 3, global 300 and local 55 matches
            // index 3, the preset resets local to 70 and the colour to dark cyan, and the next two
            // lines put 55 and the ROI colour back.
            adjustPreset();
            // the combo selection may apply preset defaults, so keep the ROI's own values
            setColor(roi.getRegionColor());
            updaterLocalThresholdSlider(local);
        } else {
            m_DeleteButton.setEnabled(false);
            m_RedoButton.setEnabled(false);

            // save the values from interface to the roi
            if ((m_CurrentROI.getType() != 16) && (m_CurrentROI.getType() != 17)) {
                // Copying the settings now gives the new region the dialog's settings even before
                // the user presses Redo.
                m_CurrentROI.setGlobalThreshold(m_ThresholdSlider.getValue());
                m_CurrentROI.setLocalThreshold(m_LocalThresholdSlider.getValue());
                m_CurrentROI.setFilterOptions(m_FilterOptions);
                m_CurrentROI.setRegionColor(m_ColorField.getBackground());
            }
        }

        updateAreaValues();
    }


    /**
     * When deactivated, the toggle is also unselected and gets the hint tooltip instead of the
     * dialog title.
     */
    private void adjustSourceButtonState(boolean activated) {
        if (activated) {
            m_Source.setEnabled(true);
            m_Source.setToolTipText(ResImg3D.L_REGION_GROWING);
        } else {
            m_Source.setEnabled(false);
            m_Source.setToolTipText(ResImg3D.TIP_REGION_GROW_BUTTON);
            m_Source.setSelected(false);
        }
    }


    /**
     * Without a ROI the labels show the fixed range 0 to 1000 mm². Otherwise the renderer's
     * RegionShape for the ROI's annotation number supplies the range, rounded to whole numbers
     * (12.6 shows as 13). If no shape exists yet, the labels keep their old text and the known
     * region keys are logged.
     */
    private void updateAreaValues() {

        // set default values if currentRoi is null
        if (m_CurrentROI == null) {
            m_MinArea.setText(String.format("min %.0f mm\u00b2", 0f));
            m_MaxArea.setText(String.format("max %.0f mm\u00b2", 1000f));
        } else {
            RendererPanelRT rp = m_UI.getRenderingPanel();
            if (rp != null) {
                // get min and max area from cube renderer
                RegionShape shape = rp.getCubeRenderer().getRegions().get(m_CurrentROI.getAnnotationNumber());
                if (shape != null) {
                    m_MinArea.setText(String.format("min %.0f mm\u00b2", shape.getMinArea()));
                    m_MaxArea.setText(String.format("max %.0f mm\u00b2", shape.getMaxArea()));
                } else {
                    for (Integer s : m_UI.getRenderingPanel().getCubeRenderer().getRegions().keySet())
                        RxLogWriter.LOG.debug("ID:"+s+":"+m_CurrentROI.getId()+":"+m_CurrentROI.getAnnotationNumber());

                }
            }
        }
        repaint();
    }


    // defaults for first time region grow dlg is displayed
    private void setDefaultValues() {
        m_FilterOptions = 3;
        updaterThresholdSlider(300);
        updaterLocalThresholdSlider(70);

        m_CheckPreSmoothData.setSelected(true);
        m_CheckLower.setSelected(true);
        m_CheckHigher.setSelected(false);
        m_CheckPreSmoothResult.setSelected(false);

        m_CheckUseLocal.setSelected(false);

        m_PresetCombo.setSelectedIndex(3);     // air cavity - cyan
        m_ColorField.setBackground (Color.CYAN.darker().darker());
    }


    // adjust filter options and color from presets
    private void adjustPresetOptions() {
        int index = m_PresetCombo.getSelectedIndex();

        if (index == 1) {
            // bone
            m_FilterOptions = 4;
            // Mask 4 is 0x04 alone, matching only the include-higher box below.
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(90);
            m_CheckPreSmoothData.setSelected(false);
            m_CheckLower.setSelected(false);
            m_CheckHigher.setSelected(true);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);

            // set the orange color
            m_ColorField.setBackground(new Color (255, 153, 0));
            m_SolidColor.setSelected(true);

        } else
            if (index == 2) {
            // soft tissue
            m_FilterOptions = 1;
            // Mask 1 is 0x01 alone, matching only the pre-smooth box below.
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(80);
            m_CheckPreSmoothData.setSelected(true);
            m_CheckLower.setSelected(false);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);

            // set the red color
            m_ColorField.setBackground(new Color (204, 0, 51));
            m_SolidColor.setSelected(true);
            
        } else
            if (index == 3) {
            // air cavity
            m_FilterOptions = 3;
            // Mask 3 is 0x01 | 0x02, matching the pre-smooth and include-lower boxes below.
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(70);
            m_CheckPreSmoothData.setSelected(true);
            m_CheckLower.setSelected(true);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);

            // set the cyan color
            m_ColorField.setBackground(Color.CYAN.darker().darker());
            m_SolidColor.setSelected(true);

        } else
            if (index == 4) {
            // root cavity
            m_FilterOptions = 26;
            // Mask 26 is 0x02 | 0x08 | 0x10, matching include lower, smooth result and use-local
            // below. This is the only preset that adjustPreset also checks against its local
            // threshold of 60.
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(60);
            m_CheckPreSmoothData.setSelected(false);
            m_CheckLower.setSelected(true);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(true);
            m_CheckUseLocal.setSelected(true);

            // set the pink color
            m_ColorField.setBackground(new Color (255, 51, 255));
            m_SolidColor.setSelected(true);
        }
    }


    // change preset label depending on the values inside filter options (except for rubber band color)
    private void adjustPreset() {
        int index = m_PresetCombo.getSelectedIndex();

        if (m_FilterOptions == 4) {
            // bone
            if (m_ThresholdSlider.getValue() == 300)
                m_PresetCombo.setSelectedIndex(1);
            else
                m_PresetCombo.setSelectedIndex(0); // custom
        } else
            if (m_FilterOptions == 1) {
            // soft tissue
            if (m_ThresholdSlider.getValue() == 300)
                m_PresetCombo.setSelectedIndex(2);
            else
                m_PresetCombo.setSelectedIndex(0); // custom
        } else
            if (m_FilterOptions == 3) {
            // air cavity
            if (m_ThresholdSlider.getValue() == 300)
                m_PresetCombo.setSelectedIndex(3);
            else
                m_PresetCombo.setSelectedIndex(0); // custom
        } else
            if (m_FilterOptions == 26) {
            // root cavity
            if (m_ThresholdSlider.getValue() == 300 && m_LocalThresholdSlider.getValue() == 60)
                m_PresetCombo.setSelectedIndex(4);
            else
                m_PresetCombo.setSelectedIndex(0); // custom
        } else {
            m_PresetCombo.setSelectedIndex(0); // custom
        }
    }


    @Override
    protected int getHelpCode() {
        return 0;
    }


    @Override
    protected void onOK() {

        if (m_ColorButton.isSelected()) {
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }

        Color color = m_ColorField.getBackground();
        // Each changed field is written to the ROI before the single redo call, so the controller
        // sees all new values at once.
        if (m_RedoMode) {
            boolean changed = false;
            if (!m_CurrentROI.getRegionColor().equals(color)) {
                m_CurrentROI.setRegionColor(color);
                changed = true;
            }

            int global = m_ThresholdSlider.getValue();
            if (m_CurrentROI.getGlobalThreshold() != global) {
                m_CurrentROI.setGlobalThreshold(global);
                changed = true;
            }

            int local = m_LocalThresholdSlider.getValue();

            if (m_CurrentROI.getLocalThreshold() != local) {
                m_CurrentROI.setLocalThreshold(local);
                changed = true;
            }

            if (m_CurrentROI.getFilterOptions() != m_FilterOptions) {
                m_CurrentROI.setFilterOptions(m_FilterOptions);
                changed = true;
            }

            if (changed) {
                // The wait cursor is set around a synchronous call on the event thread, so it
                // shows only while redo3DROI runs.
                setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                m_Controller.redo3DROI (m_UI.getUIKey(), m_CurrentROI);
                setCursor (Cursor.getDefaultCursor ());
            }
        }
        updateAreaValues();

        // Wait for new region to be generated
        final Object[] oldRegions = m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();

        // Some debugging code
        RxLogWriter.LOG.debug("COLLECTION SIZE:"+oldRegions.length);
        if (oldRegions.length > 0)
            RxLogWriter.LOG.debug("COLLE[0]:"+oldRegions[0]);

        // Use worker thread to handle waiting
        Thread t = new Thread (new Runnable () {

               @Override
               public void run () {

                   // Now wait here until something changed
                   int count = 0;
                   int delay_in_ms = 100;
                   int max_count = 20;
                   // count is raised after each comparison, so at most 20 comparisons are made,
                   // and the first round's snapshot is also logged.
                   do {
                       try {
                           Thread.sleep(delay_in_ms);
                       } catch (InterruptedException e) {
                           // Nothing to do
                       }

                       final Object[] curRegions = m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();
                       // Some debugging code
                       if (count == 0) {
                           RxLogWriter.LOG.debug("COLLECTION SIZE:"+curRegions.length);
                           if (curRegions.length > 0)
                               RxLogWriter.LOG.debug("COLLE[0]:"+curRegions[0]);
                       }
                       if (!Arrays.equals(oldRegions, curRegions)) {
                           RxLogWriter.LOG.debug("DIFFERENT");
                           break;
                       }

                   } while (++count < max_count);

                   // Update UI on EDT
                   SwingUtilities.invokeLater (new Runnable () {

                          // Swing widgets and the controller update are handled on the event
                          // thread. m_CurrentROI is read at that time, so a ROI cleared during the
                          // wait skips the update.
                          @Override
                          public void run () {
                              updateAreaValues ();
                              if (m_CurrentROI != null)
                                  m_Controller.update3DROI (m_UI.getUIKey (), m_CurrentROI);
                          }

                      });
               }

           });
        t.start();
    }


    /**
     * Needs a current ROI, which holds while the Delete button is enabled, since only redo mode
     * enables it. The annotation is removed by its number, region-grow mode ends and the dialog is
     * disposed.
     */
    private void onDelete() {

        if (m_ColorButton.isSelected()) {
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }

        m_Controller.deleteAnnotation (m_UI.getUIKey(), m_CurrentROI.getAnnotationNumber());

        // reset the dialog
        m_Source.setSelected(false);
        m_Controller.setRegionGrowMode(false);
        dispose();
    }


    @Override
    protected void onCancel() {
        if (m_ColorButton.isSelected()) {
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }

        m_Source.setSelected(false);
        m_DeleteButton.setEnabled(false);
        m_RedoButton.setEnabled(false);

        // clear the current region roi
        m_Controller.setCurrentRegionROI (m_UI.getUIKey(), -1);
        m_Controller.setRegionGrowMode(false);
        m_Controller.deActivateAnnotation(getModuleKey());
        dispose();
    }


    @Override
    public void setColor (Color color) {
        m_ColorField.setBackground(color);
    }


    /**
     * Sets the flag and Delete/Redo together without touching the current ROI. setCurrentROI uses
     * it to leave redo mode before disposing.
     */
    public void setRedoMode (boolean redo) {
        m_RedoMode = redo;

        if (redo) {
            m_DeleteButton.setEnabled(true);
            m_RedoButton.setEnabled(true);
        } else {
            m_DeleteButton.setEnabled(false);
            m_RedoButton.setEnabled(false);
        }
    }


    public boolean redoMode() {
        return m_RedoMode;
    }


    /**
     * Builds the whole layout. The base section holds presets, global threshold, colour choice and
     * the advanced-options row. The hidden advanced section holds the check boxes and local
     * threshold. The bottom row holds Redo, Delete and Close. It also fills the widget fields that
     * every later method relies on.
     */
    private void createPanel() {
        Dimension separator = new Dimension(8, 20);

        JPanel contentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        contentPanel.setOpaque(false);

        // Closing the window does nothing by itself, so the Close button's onCancel is the path
        // that resets controller state.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        final JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.setOpaque(false);

        final JPanel advancedPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        advancedPanel.setOpaque(false);

        /**************************************************************
         *  create row for presets and add to adjustment panel        *
         **************************************************************/
        JLabel presetLabel = new JLabel (ResImg.L_PRESETS + ": ");
        presetLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        basePanel.add(PanelFactory.createSeparatorY());

        JPanel presetPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_PresetCombo = new JComboBox<> (m_Presets);
        // JComboBox fires this both for user choices and for setSelectedIndex from code, so
        // setDefaultValues and adjustPreset also trigger a preset's values.
        m_PresetCombo.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    adjustPresetOptions();
                }

            });

        // add label and presets to panel
        presetPanel.add(presetLabel);
        presetPanel.add(PanelFactory.createFillerX());
        presetPanel.add(m_PresetCombo);
        basePanel.add(presetPanel);

        // add empty space between presets and threshold
        basePanel.add(Box.createRigidArea(separator));

        // create threshold panel and add to adjustment panel
        JPanel thresholdPanel = createGlobalThresholdPanel();
        basePanel.add(thresholdPanel);

        // add check boxes
        JPanel checkPanel = createCheckBoxPanel();
        advancedPanel.add(checkPanel);
        advancedPanel.add(PanelFactory.createSeparatorY());
        
        // add local threshold
        JPanel localThresholdPanel = createLocalThresholdPanel();
        advancedPanel.add(localThresholdPanel);
        advancedPanel.add(Box.createRigidArea(separator));

        // add panel to overall panel
        contentPanel.add(basePanel);

        // create the color panel and add to main panel
        JPanel colorPanel = createColorPanel();

        basePanel.add(Box.createRigidArea(separator));
        basePanel.add(colorPanel);
        basePanel.add(Box.createRigidArea(separator));

        contentPanel.add(advancedPanel);
        m_OutermostPanel.add(contentPanel);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));

        // add delete button
        Action action = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    onDelete();
                }

            };


        // add show advanced panel button
        Icon icon = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
        final JButton expand = new JButton(icon);
        expand.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        expand.setOpaque(false);

        JLabel expand_label = new JLabel(ResImg3D.L_ADVANCED_OPTIONS);
        expand_label.setOpaque(false);
        
        JPanel expPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        expPanel.setOpaque(false);
        expPanel.add(Box.createHorizontalGlue());
        expPanel.add(expand_label);
        expPanel.add(expand);

        basePanel.add(expPanel);
        
        
        // Swaps the arrow icon, flips visibility and repacks so the dialog grows or shrinks around
        // the advanced section.
        expand.addActionListener(new ActionListener () {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if(advancedPanel.isVisible()){
                        expand.setIcon(ResUI.loadImageIcon("i_arrow_down_primary.png", true));
                        advancedPanel.setVisible(false);
                        RegionGrowDlg.this.pack();
                    } else {
                        expand.setIcon(ResUI.loadImageIcon("i_arrow_up_primary.png", true));
                        advancedPanel.setVisible(true);
                        RegionGrowDlg.this.pack();
                    }
                }

            });
        // Hidden from the start, so the first pack sizes the dialog without the advanced options.
        advancedPanel.setVisible(false);
        
        // add redo, delete and close buttons at bottom
        JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        addPanel.setOpaque(false);
        
        JButton redoButton = new JButton(ResImg3D.L_REDO);
        redoButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(redoButton);
        UsageTrackingTools.register(redoButton, "ResImg3D.L_REDO", RegionGrowDlg.class.getSimpleName());
        
        JButton delButton = new JButton(action);
        delButton.setText(ResImg.L_DELETE);
        delButton.setEnabled(false);
        delButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(delButton);
        UsageTrackingTools.register(delButton, "ResImg.L_DELETE", RegionGrowDlg.class.getSimpleName());        

        JButton closeButton = new JButton(ResImg.L_CLOSE);
        closeButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(closeButton);
        UsageTrackingTools.register(closeButton, "ResImg.L_CLOSE", RegionGrowDlg.class.getSimpleName());
        
        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(redoButton);
        addPanel.add(Box.createHorizontalStrut(4));
        addPanel.add(delButton);
        addPanel.add(Box.createHorizontalStrut(4));
        addPanel.add(closeButton);
        addPanel.add(Box.createHorizontalStrut(8));
        
        // setCurrentROI and setRedoMode reach these buttons through the fields; Delete starts
        // disabled above and Redo here.
        m_DeleteButton = delButton;
        m_RedoButton = redoButton;
        m_RedoButton.setEnabled(false);
        
        m_RedoButton.addActionListener (new ActionListener () {

                @Override
                public void actionPerformed (ActionEvent event) {
                    onOK();
                }

            });
        
        closeButton.addActionListener (new ActionListener () {

                @Override
                public void actionPerformed (ActionEvent event) {
                    onCancel();
                }

            });

        // configure buttons
        JComponent[] components = new JComponent[]{ redoButton, delButton, closeButton };
        LayoutTools.makeSameSize(components, (short) 1);
        m_OutermostPanel.add(Box.createVerticalStrut(4));
        m_OutermostPanel.add(addPanel);
        m_OutermostPanel.add(Box.createVerticalStrut(8));
        PanelFactory.setDockedLookAndFeel((JComponent) m_OutermostPanel);
        PanelFactory.setDockedLookAndFeel(m_OutermostPanel);
        
        // the color panel may not be set in setDockedLookAndFeel(..)
        m_ColorPanel.setOpaque(true); 
        // Opaque field so its background actually shows the chosen solid colour.
        m_ColorField.setOpaque(true);
        m_ColorPanel.setBackground(LAFConstants.COMPONENT_BACKGROUND);
    }


    @Override
    public void setVisible(boolean flag) {
        pack();
        super.setVisible(flag);
    }

    /**
     * Global threshold runs 1 to 1000 and starts at 100. The listener only mirrors user changes
     * into the value label; code paths use updaterThresholdSlider.
     */
    private JPanel createGlobalThresholdPanel() {
        JLabel thresholdLabel = new JLabel(ResImg3D.L_THRESHOLD + ": ");
        thresholdLabel.setAlignmentX(LEFT_ALIGNMENT);

        m_ThresholdValueLb = new JLabel("100");
        m_ThresholdValueLb.setAlignmentX(LEFT_ALIGNMENT);

        m_ThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 1000, 100);
        m_ThresholdSlider.setAlignmentX(LEFT_ALIGNMENT);

        // listener for updating threshold label
        m_SliderListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                m_ThresholdValueLb.setText("" + m_ThresholdSlider.getValue());
            }

        };

        m_ThresholdSlider.addChangeListener(m_SliderListener);
        
        JPanel thresholdPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        valuePanel.add(thresholdLabel);
        valuePanel.add(PanelFactory.createFillerX());
        valuePanel.add(m_ThresholdValueLb);
        thresholdPanel.add(valuePanel);
        thresholdPanel.add(m_ThresholdSlider);
        return thresholdPanel;
    }


    /**
     * Each box's listener sets or clears its own bit and leaves the rest, including the gradient
     * set bits. For example, 3 with include-lower unchecked gives 3 & ~0x02 = 1. The listeners
     * fire only on user clicks, not on setSelected.
     */
    private JPanel createCheckBoxPanel() {
        m_CheckPreSmoothData = new JCheckBox(ResImg3D.L_PRESMOOTH_DATA);
        m_CheckPreSmoothData.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_CheckPreSmoothData.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x01;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x01;
                }

            });

        m_CheckLower = new JCheckBox(ResImg3D.L_INCLUDE_LOWER_THAN_SEED);
        m_CheckLower.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_CheckLower.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x02;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x02;
                }

            });

        m_CheckHigher = new JCheckBox(ResImg3D.L_INCLUDE_HIGHER_THAN_SEED);
        m_CheckHigher.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_CheckHigher.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x04;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x04;
                }

            });

        // Despite the field name, this box carries the smooth-result label and bit 0x08.
        m_CheckPreSmoothResult = new JCheckBox(ResImg3D.L_POSTSMOOTH_REGION_GROW_RESULT);
        m_CheckPreSmoothResult.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_CheckPreSmoothResult.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x08;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x08;
                }

            });

        m_CheckUseLocal = new JCheckBox(ResImg3D.L_USE_LOCAL_THRESHOLD);
        m_CheckUseLocal.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (m_CheckUseLocal.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x10;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x10;
                }

            });

        JPanel checkPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        checkPanel.add(m_CheckPreSmoothData);
        checkPanel.add(m_CheckLower);
        checkPanel.add(m_CheckHigher);
        checkPanel.add(m_CheckPreSmoothResult);
        checkPanel.add(Box.createRigidArea(new Dimension(8, 14)));
        checkPanel.add(m_CheckUseLocal);
        return checkPanel;
    }


    /**
     * Local threshold runs 1 to 100 and starts at 50; code paths set it through
     * updaterLocalThresholdSlider.
     */
    private JPanel createLocalThresholdPanel() {
        //-----------------------  slider for local threshold  -----------------------//
        JLabel thresholdLabel = new JLabel(ResImg3D.L_LOCAL_THRESHOLD + ": ");
        thresholdLabel.setAlignmentX(LEFT_ALIGNMENT);

        m_LocalThresholdValueLb = new JLabel("50");
        m_LocalThresholdValueLb.setAlignmentX(LEFT_ALIGNMENT);

        m_LocalThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 100, 50);
        m_LocalThresholdSlider.setAlignmentX(LEFT_ALIGNMENT);

        // listener for updating threshold label
        m_LSliderListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                m_LocalThresholdValueLb.setText("" + m_LocalThresholdSlider.getValue());
            }
            
        };

        m_LocalThresholdSlider.addChangeListener(m_LSliderListener);

        JPanel thresholdPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        valuePanel.add(thresholdLabel);
        valuePanel.add(PanelFactory.createFillerX());
        valuePanel.add(m_LocalThresholdValueLb);
        thresholdPanel.add(valuePanel);
        thresholdPanel.add(m_LocalThresholdSlider);
        return thresholdPanel;
    }


    @Override
    public void updateColors (Color[] colors, Point2D[] points, int set) {
        RxLogWriter.LOG.debug("RegionGrowDlg:updateColors:"+colors[0]+":"+colors[1]+":"+set);
        m_Colors = colors;
        m_Points = points;
        if (set >= 0) {
            m_FilterOptions = m_FilterOptions & 0xffff;
            m_FilterOptions |= ((set+1) << 16);
        } else {
            m_FilterOptions = m_FilterOptions & 0xffff;
        }
    }


    private JPanel createColorPanel() {
        /****************************************
         * colorPanel1  -   solid color         *
         ****************************************/
        JLabel colorLabel = new JLabel("Solid Color: ");

        // Read-only field whose background shows the solid colour. onOK and setCurrentROI read the
        // colour from here.
        m_ColorField = new JTextField();
        m_ColorField.setBackground(Color.CYAN.darker().darker());
        m_ColorField.setEditable(false);

        // load icons from resource file
        ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");

        m_ColorButton = new JToggleButton ();
        m_ColorButton.setIcon (icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);

        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon);

        // adjust size to icon
        Image image = icon.getImage();
        // Pins the toggle to the icon's own size so the border area does not grow it.
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w, h));
        m_ColorButton.setPreferredSize(new Dimension(w, h));
        m_ColorButton.setMaximumSize(new Dimension(w, h));

        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(RIGHT_ALIGNMENT);

        m_ColorButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser is created once, with this dialog as colour receiver and the
                    // toggle as its anchor.
                    if (m_ColorDlg == null)
                        m_ColorDlg = new ColorChooserDlg(m_DialogOwner, RegionGrowDlg.this, m_ColorButton, true);
                    m_ColorDlg.setVisible(true);
                }

            });

        UsageTrackingTools.register(m_ColorButton, "ResImg.L_CHOOSE_COLOR", RegionGrowDlg.class.getSimpleName());

        JPanel colorPanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        m_SolidColor = new JRadioButton (ResImg3D.L_SOLID_COLOR+":");
        m_AreaColor = new JRadioButton (ResImg3D.L_COLORED_BY_AREA+":");
        // Shared by both radio buttons: the area-colour bit 0x20 follows whichever one is selected
        // after a user click.
        AbstractAction act = new AbstractAction () {

                @Override
                public void actionPerformed (ActionEvent e) {
                    if (m_AreaColor.isSelected())
                        m_FilterOptions = m_FilterOptions | 0x20;
                    else
                        m_FilterOptions = m_FilterOptions & ~0x20;

                }

            };
        m_SolidColor.addActionListener(act);
        m_AreaColor.addActionListener(act);

        // The group keeps solid and area colour exclusive; solid is the starting choice.
        ButtonGroup bg = new ButtonGroup ();
        bg.add(m_SolidColor);
        bg.add(m_AreaColor);
        m_SolidColor.setSelected (true);

        // add components to colorPanel and add it to mainpanel
        colorPanel1.add(m_SolidColor);
        colorPanel1.add(PanelFactory.createFillerX());
        colorPanel1.add(m_ColorField);
        colorPanel1.add(PanelFactory.createFillerX());
        colorPanel1.add(m_ColorButton);
        colorPanel1.setOpaque(false);
        m_ColorButton.setOpaque(false);

        /*************************************
         * colorPanel2  -   gradient colors * 
         ************************************/

        JPanel colorPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel colorPanel3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        colorPanel2.add(m_AreaColor);
        colorPanel2.add(PanelFactory.createFillerX());
        colorPanel2.add(colorPanel3);

        /* create the gradient panel and add a listener for updating colors/points */
        m_Colors = PseudoColors.getDefaultPseudoColors(3);
        m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
        m_GradientPanel = new GradientPanel (m_DialogOwner, this, m_Colors, m_Points, (1 << 12)-1, null, null);
        m_GradientPanel.addUpdateListener(this);

        JPanel tp = m_GradientPanel.getColorPanel();
        tp.setAlignmentY(0.5f);
        colorPanel3.setAlignmentY(0.5f);
        m_AreaColor.setAlignmentY(0.5f);

        /* create the info panel and the two labels for the min and max area */
        JPanel colorPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        colorPanel4.setOpaque(false);
        m_MinArea = new JLabel ("min 0 mm\u00b2");
        int ns = RomexisLookAndFeel.getFont().getSize();
        m_MinArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, ns-1));
        m_MaxArea = new JLabel("max 1000 mm\u00b2");
        m_MaxArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, ns-1));

        colorPanel4.add(m_MinArea);
        colorPanel4.add(Box.createHorizontalGlue());
        colorPanel4.add(m_MaxArea);
        // Leaves space equal to the colour button's width after the max-area label.
        colorPanel4.add(Box.createHorizontalStrut(m_ColorButton.getPreferredSize().width));

        colorPanel3.add(colorPanel4);
        colorPanel3.add(tp);
        tp.setBorder(RomexisBorderUtilities.getTextFieldBorder());
        m_ColorPanel = tp;

        JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        colorPanel.add(colorPanel1);
        colorPanel.add(colorPanel2);
        colorPanel.setOpaque(false);
        return colorPanel;
    }


    /**
     * The change listener is detached while the value is set from code, and the label is written
     * directly from the given value. The listener is attached again afterwards, so later user
     * drags update the label.
     */
    private void updaterThresholdSlider(int value) {
        m_ThresholdSlider.removeChangeListener(m_SliderListener);
        m_ThresholdSlider.setValue(value);
        m_ThresholdValueLb.setText("" + value);
        m_ThresholdSlider.addChangeListener(m_SliderListener);
    }


    /**
     * Same pattern as updaterThresholdSlider, for the local slider and its label.
     */
    private void updaterLocalThresholdSlider(int value) {
        m_LocalThresholdSlider.removeChangeListener(m_LSliderListener);
        m_LocalThresholdSlider.setValue(value);
        m_LocalThresholdValueLb.setText("" + value);
        m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
    }

}
