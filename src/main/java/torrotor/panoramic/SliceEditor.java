/*
 * Shows two vertical sliders for one module key, one for slice distance and one for slice
 * thickness, and keeps them in step with a slice model in both directions. Slider positions are
 * tenths of a millimetre, so a position of 25 means 2.5 mm. When the user drags a slider or turns
 * the mouse wheel over it, the new value goes to the ActionController. Slice change events coming
 * back from the controller move the sliders, with the slider's own listener removed while it is
 * moved. The pixel size taken from the model sets the lowest position each slider allows.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import sellemex.types_3d.Constant3D;

/**
 * Receives slice change events for its module's UI key and turns them into slider positions and
 * value labels.
 */
public class SliceEditor implements SliceChangeListener {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SMALL = 1;
    private int m_Mode = MODE_NORMAL;
    private JSlider m_DistanceSlider;
    private JSlider m_ThicknessSlider;
    private JLabel m_DistanceValueLb;
    private JLabel m_ThicknessValueLb;
    private ChangeListener m_DistanceSliderListener;
    private ChangeListener m_ThicknessSliderListener;
    private ActionController m_Controller;
    private String m_ModuleKey;
    private boolean m_InitialVisibleState = true;
    /**
     * Used as the default until a slice model reports its own pixel size, and as the floor value
     * when a requested distance or thickness is clamped.
     */
    private double m_PixelSize = 0.16d;
    private double m_CurrentThickness;
    private double m_CurrentDistance;
    /**
     * Both minimums are in slider units (tenths of a mm) and stay 0 until the first model event
     * sets them from the pixel size.
     */
    private int m_MinThickness;
    private int m_MinDistance;
    private DecimalFormat m_ValueFormat;
    private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    /**
     * These field defaults stay in use when the module key matches none of the three colour checks
     * in createGUI.
     */
    private ImageIcon m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
    private ImageIcon m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
    private javax.swing.Timer m_ThicknessSliderListenerTimer;

    public SliceEditor(ActionController controller, String moduleKey) {
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        createGUI();
    }

    public SliceEditor(ActionController controller, String moduleKey, int mode) {
        m_Mode = mode;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        createGUI();
    }

    /**
     * Runs from both constructors, after the mode and module key are set. The format must exist
     * before createPanel, which uses it to write the first label texts.
     */
    public void createGUI() {
        if (m_Controller != null) {
            m_Controller.addSliceChangeListener(Constant3D.getUIKey(m_ModuleKey), this);
        }
        if (Constant3D.blueModule(m_ModuleKey)) {
            m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
            m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
        } else if (Constant3D.greenModule(m_ModuleKey)) {
            m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_green.png");
            m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
        } else if (Constant3D.redModule(m_ModuleKey)) {
            m_ThicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
            m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
        }
        m_ValueFormat = new DecimalFormat("00.0");
        createPanel();
    }

    @Override
    public void sliceChangePerformed(SliceChangeEvent event) {
        // Only three event IDs are handled and any other is ignored. The two single-value branches
        // act only when the change state is false and the event key equals this editor's module
        // key.
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        if (id == 18) {
            SliceModel sc = (SliceModel) event.getSource();
            // Both minimums round the pixel size to whole tenths, so a pixel size of 0.16 gives
            // (int)(1.6 + 0.5) = 2. The sliders are updated after this step so the new minimum
            // already applies to them.
            m_PixelSize = sc.getPixelSize();
            m_MinThickness = (int) (m_PixelSize * 10.d + 0.5d);
            m_MinDistance = (int) (m_PixelSize * 10.d + 0.5d);
            updateDistanceSlider(sc.getDistance(m_ModuleKey));
            updateThicknessSlider(sc.getThickness(m_ModuleKey));

        } else if (id == 12) {
            if (!changeOn) {
                String moduleKey = event.getKey();
                if (moduleKey.equals(m_ModuleKey)) {
                    SliceModel sc = (SliceModel) event.getSource();
                    double thickness = sc.getThickness(m_ModuleKey);
                    updateThicknessSlider(thickness);
                }
            }
        } else if (id == 11) {
            if (!changeOn) {
                String moduleKey = event.getKey();
                if (moduleKey.equals(m_ModuleKey)) {
                    SliceModel sc = (SliceModel) event.getSource();
                    double distance = sc.getDistance(m_ModuleKey);
                    updateDistanceSlider(distance);
                }
            }
        }
    }

    /**
     * Does nothing if the value equals the one already shown. Otherwise it rounds to the nearest
     * tenth: 0.34 gives (int)(3.4 + 0.5) = 3. Below the minimum, the position is raised to the
     * minimum and the stored value becomes the pixel size. With a pixel size of 0.16, a distance
     * of 0.12 gives position 1, so the slider is set to 2 and the label shows 0.16 formatted.
     */
    private void updateDistanceSlider(double distance) {
        if (m_CurrentDistance != distance) {
            int sliderVal = (int) (distance * 10.d + 0.5d);
            if (sliderVal < m_MinDistance) {
                sliderVal = m_MinDistance;
                distance = m_PixelSize;
            }
            m_CurrentDistance = distance;
            // Removing the listener keeps setValue from firing stateChanged, which would pass the
            // value back to the controller as a new user adjustment. It is added again once the
            // slider and label are set.
            m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);
            m_DistanceSlider.setMinimum(m_MinDistance);
            m_DistanceSlider.setExtent(1);
            m_DistanceSlider.setValue(sliderVal);
            m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
            m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
        }
    }

    /**
     * Uses the same rounding, clamping and listener handling as updateDistanceSlider, applied to
     * the thickness slider.
     */
    private void updateThicknessSlider(double thickness) {
        if (m_CurrentThickness != thickness) {
            int sliderVal = (int) (thickness * 10.d + 0.5d);
            if (sliderVal < m_MinThickness) {
                sliderVal = m_MinThickness;
                thickness = m_PixelSize;
            }
            m_CurrentThickness = thickness;
            m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
            m_ThicknessSlider.setMinimum(m_MinThickness);
            m_ThicknessSlider.setExtent(1);
            m_ThicknessSlider.setValue(sliderVal);
            m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
            m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
        }
    }

    public void setInitialVisibleState(boolean selected) {
        m_InitialVisibleState = selected;
    }

    /**
     * Field initializers run before the constructor body, so this colour is already set when
     * createGUI calls createPanel.
     */
    Color bg = LAFConstants.GREY5;


    private void createPanel() {
        // Distance slider
        JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        distPanel.setBackground(bg);
        distPanel.setOpaque(false);

        // The starting label texts come from the default pixel size, not from the slider
        // positions, until the first model event arrives.
        m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));
        m_DistanceSlider = new JSlider(JSlider.VERTICAL, 1, 121, 50);
        JLabel distIconlabel = new JLabel(m_DistIcon);
        distIconlabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        // A small Y mode or MODE_SMALL halves the slider height from 90 to 45.
        if (UITools.isInSmallYMode()) {
            LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
        } else if (m_Mode == MODE_SMALL) {
            LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
        } else {
            LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
        }

        m_DistanceSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        m_DistanceSlider.setBackground(bg);

        m_DistanceValueLb.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        m_DistanceValueLb.setForeground(Color.WHITE);
        distPanel.add(m_DistanceValueLb);
        //mm label
        JLabel mmLabel = new JLabel("mm");
        mmLabel.setFont(mmLabel.getFont().deriveFont(8f));
        mmLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        mmLabel.setForeground(Color.WHITE);
        distPanel.add(mmLabel);
        distPanel.add(m_DistanceSlider);

        distPanel.add(distIconlabel);

        m_DistanceSliderListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Converts the slider position to millimetres and passes the adjusting flag
                // through, so the controller is told about every intermediate value during a drag.
                m_CurrentDistance = 0.1d * m_DistanceSlider.getValue();
                m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
                m_Controller.adjustDistance(m_CurrentDistance,
                        m_DistanceSlider.getValueIsAdjusting(),
                        m_ModuleKey);
            }
        };
        m_DistanceSlider.addChangeListener(m_DistanceSliderListener);

        m_DistanceSlider.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                // A positive wheel rotation lowers the value by one tenth and a negative one
                // raises it. Values below the current minimum or at 121 and above are ignored.
                int value = m_DistanceSlider.getValue();
                if (mwe.getWheelRotation() > 0) {
                    value--;
                } else if (mwe.getWheelRotation() < 0) {
                    value++;
                }
                if (value >= m_DistanceSlider.getMinimum() && value < 121) {
                    m_CurrentDistance = 0.1d * value;
                    // The change listener is still attached here, so setValue also fires
                    // stateChanged before the direct adjustDistance call below.
                    m_DistanceSlider.setValue(value);
                    m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
                    m_Controller.adjustDistance(m_CurrentDistance, false, m_ModuleKey);
                }
            }
        });

        //THICKNESS SLIDER
        JPanel thickPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        thickPanel.setBackground(bg);

        // The thickness label starts at 40 times the default pixel size (0.16 × 40 = 6.4), while
        // the slider itself starts at position 16.
        m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize * 40d)));
        m_ThicknessSlider = new JSlider(JSlider.VERTICAL, 1, 200, 16);

        JLabel thickIconlabel
                = new JLabel(m_ThicknessIcon);
        thickIconlabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        if (UITools.isInSmallYMode()) {
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
        } else if (m_Mode == MODE_SMALL) {
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
        } else {
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
        }

        m_ThicknessSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        m_ThicknessSlider.setBackground(bg);

        m_ThicknessValueLb.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        m_ThicknessValueLb.setForeground(Color.WHITE);
        thickPanel.add(m_ThicknessValueLb);
        //mm label
        JLabel mmLabel2 = new JLabel("mm");
        mmLabel2.setFont(mmLabel.getFont().deriveFont(8f));
        mmLabel2.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        mmLabel2.setForeground(Color.WHITE);
        thickPanel.add(mmLabel2);
        thickPanel.add(m_ThicknessSlider);

        thickPanel.add(thickIconlabel);

        m_ThicknessSliderListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                // Unlike the distance listener, this one updates only the label while the thumb is
                // being dragged. The controller receives the thickness once the adjustment ends.
                m_CurrentThickness = 0.1d * m_ThicknessSlider.getValue();
                m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
                if (!m_ThicknessSlider.getValueIsAdjusting()) {
                    m_Controller.adjustThickness(m_CurrentThickness, false, m_ModuleKey);
                }
            }
        };
        m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);

        m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent mwe) {
                int value = m_ThicknessSlider.getValue();
                if (mwe.getWheelRotation() > 0) {
                    value--;
                } else if (mwe.getWheelRotation() < 0) {
                    value++;
                }
                // The wheel step is bounded by the slider's own minimum and maximum. The minimum
                // can rise after a model event.
                if (value >= m_ThicknessSlider.getMinimum() && value <= m_ThicknessSlider.getMaximum()) {
                    m_CurrentThickness = 0.1d * value;
                    m_ThicknessSlider.setValue(value);
                    m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
                    m_Controller.adjustThickness(m_CurrentThickness, false, m_ModuleKey);
                }
            }
        });

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setBackground(bg);
        panel.add(distPanel);
        panel.add(thickPanel);

        m_BasePanel.add(panel);
        m_BasePanel.setBackground(bg);
        m_BasePanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        // The combined panel is 90 wide and 105 or 150 high, depending on the small Y mode.
        if (UITools.isInSmallYMode()) {
            LayoutTools.setComponentSize(m_BasePanel, 90, 105);
        } else {
            LayoutTools.setComponentSize(m_BasePanel, 90, 150);
        }
    }

    /**
     * Returns the one base panel built in the constructor, ready to be placed in a container.
     */
    public JPanel getPanel() {
        return m_BasePanel;
    }

} // SliceEditor
