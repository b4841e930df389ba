/*
 * Builds a Swing panel of three vertical sliders for section distance, section width and layer
 * thickness, and keeps them in step with an ActionController for one module key. User input goes
 * from each slider's change or mouse-wheel listener into the m_Current* fields, the value label
 * and a controller adjust call. Slice model changes come back through sliceChangePerformed into
 * the update*Slider methods. Slider integers are tenths of the value shown in the labels, which
 * read mm. The update methods detach each slider's change listener while writing to it, so
 * model-driven updates are not sent back to the controller.
 */
package torrotor.tmj;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceModel;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import sellemex.types_3d.Constant3D;

/**
 * Receives slice events from the controller and turns them into slider positions; createPanel
 * builds the widgets that those updates write to.
 */
public class TMJSliceEditor implements SliceChangeListener
{
    /**
     * MODE_SMALL makes the sliders 45 pixels tall instead of 90; small Y mode forces 45 whatever
     * the mode.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SMALL = 1;
    
    /**
     * Read only in createPanel, so changing it after construction has no visible effect.
     */
    private int m_Mode = MODE_NORMAL;
    private JSlider m_SecDistanceSlider;
    private JSlider m_ThicknessSlider;
    private JSlider m_SecWidthSlider;
    private JLabel m_ThicknessValueLb;
    private JLabel m_SecDistanceValueLb;
    private JLabel m_SecWidthValueLb;
    private ChangeListener m_SecDistanceSliderListener;
    private ChangeListener m_ThicknessSliderListener;
    private ChangeListener m_WidthSliderListener;
    private ActionController m_Controller;
    @SuppressWarnings("unused")
    private boolean m_InitialSectionState = true;
    /**
     * Default used for labels and limits until an id 18 event supplies the model's value; also the
     * divisor that turns a shown width into the controller's width, for example 16.0 / 0.16 = 100.
     */
    private double m_PixelSize = 0.16;
    /**
     * Always shows at least two integer digits and one decimal, so 6.4 shows as "06.4".
     */
    private DecimalFormat m_ValueFormat = new DecimalFormat("00.0");
    private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(1);
    private String m_ModuleKey;
    /**
     * Last value shown on each slider, in label units; the update methods compare against these to
     * skip writes when the model reports an unchanged value.
     */
    private double m_CurrentWidth;
    private double m_CurrentThickness;
    private double m_CurrentDistance;
    
    /**
     * Limits in slider units, tenths of the label value; the minima stay 0 until an id 18 event,
     * and the maxima equal the ranges the sliders are built with.
     */
    private int m_MinWidth;
    private int m_MaxWidth = 701;
    private int m_MinThickness;
    private int m_MaxThickness = 50;
    private int m_MinDistance;
    private int m_MaxDistance = 121;

    /**
     * Registers with the controller under the UI key of moduleKey and then builds the panel; any
     * event must arrive after createPanel has run, because the update methods write to the
     * sliders. With a null controller the sliders only update their own labels.
     */
    public TMJSliceEditor(ActionController controller, String moduleKey)
    {
        super();
        
        m_Controller = controller;
        
        if(m_Controller != null)
        {
            m_Controller.addSliceChangeListener(Constant3D.getUIKey(moduleKey), this);
        }
        
        m_ModuleKey = moduleKey;
        
        createPanel();
    }
    
    /**
     * Unlike the two-argument constructor this one does not register with the controller, so
     * sliceChangePerformed runs only if the caller adds this editor as a listener itself.
     */
    public TMJSliceEditor(ActionController controller, String moduleKey, int mode)
    {
        super();
        
        m_Mode = mode;
        m_Controller = controller;
        m_ModuleKey = moduleKey;
        
        createPanel();
    }
    
    @Override
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        // Dispatches on the event id; apart from id 18, the branches update sliders only when the
        // event's change state is false.
        int id = event.getID();
        boolean changeOn = event.getChangeState();
        double value;
        
        if(id == 18)
        {
            // image loaded: derive the slider limits from the pixel size
            SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
            m_PixelSize = sc.getPixelSize();
            
            // With pixel size 0.16 the minimum width is (int)(64 + 0.5) = 64, shown as 6.4, and
            // the minimum thickness and distance are (int)(1.6 + 0.5) = 2, shown as 0.2; with a
            // data range maximum of 500 the maximum width is (int)(0.16 * 500 * 1.41421 * 10 +
            // 0.5) = 1131. These limits reach the sliders at the next update*Slider call.
            m_MinWidth = (int)(m_PixelSize * 400 + 0.5);
            m_MaxWidth = (int)(m_PixelSize * sc.getDataRangeMax() * Math.sqrt(2) * 10 + 0.5);
            m_MinThickness = (int)(10 * m_PixelSize + 0.5);
            m_MinDistance = (int)(10 * m_PixelSize + 0.5);
        }
        else if(id == 33 || id == 35 || (id == 12 && m_ModuleKey.equals(event.getKey())))
        {
            if(!changeOn)
            {
                SliceModelTMJ sc = (SliceModelTMJ)event.getSource();
                              
                value = sc.getDistance(m_ModuleKey);
                updateDistanceSlider(value);
                
                // Multiplying by the pixel size turns the model's section width into label units;
                // this is the inverse of the division in the width listener.
                value = sc.getExactSectionWidth(m_ModuleKey) * m_PixelSize;
                updateWidthSlider(value);
                
                value = sc.getThickness(m_ModuleKey);
                updateThicknessSlider(value);
            }
        }
        else if(id == 12)
        {
            if(!changeOn)
            {
                String moduleKey = event.getKey();                
                if(moduleKey.equals(m_ModuleKey))
                {
                    SliceModel sc = (SliceModel)event.getSource();
                    value = sc.getThickness(m_ModuleKey);                    
                    updateThicknessSlider(value);
                }
            }
        }
        else if(id == 11)
        {
            if(!changeOn)
            {
                String moduleKey = event.getKey();
                if(moduleKey.equals(m_ModuleKey))
                {
                    SliceModel sc = (SliceModel)event.getSource();
                    value = sc.getDistance(m_ModuleKey);
                    
                    updateDistanceSlider(value);
                }
            }
        }
    }
    
    /**
     * Rounds to slider units, so 2.34 becomes (int)(23.4 + 0.5) = 23. A value below the minimum
     * pins the slider to the minimum and stores the pixel size as the current distance.
     */
    private void updateDistanceSlider(double distance)
    {
        if(m_CurrentDistance != distance)
        {
            int sliderVal = (int)(10 * distance + 0.5);
            
            if(sliderVal < m_MinDistance)
            {
                sliderVal = m_MinDistance;
                distance = m_PixelSize;
            }
            m_CurrentDistance = distance;
            // Detaching first matters because setMinimum and setValue both fire change events,
            // which would otherwise call adjustDistance and send the model's own value back to the
            // controller; the listener is re-attached at the end.
            m_SecDistanceSlider.removeChangeListener(m_SecDistanceSliderListener);
            m_SecDistanceSlider.setMinimum(m_MinDistance);
            m_SecDistanceSlider.setValue(sliderVal);
            m_SecDistanceSlider.setExtent(1);
            m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
            m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
        }
        
        
    }
    
    /**
     * Follows the same steps as updateDistanceSlider but sets no maximum, so the thickness slider
     * keeps its built-in maximum of 50.
     */
    private void updateThicknessSlider(double thickness)
    {
        if(m_CurrentThickness != thickness)
        {
            int sliderVal = (int)(10 * thickness + 0.5);
            
            if(sliderVal < m_MinThickness)
            {
                sliderVal = m_MinThickness;
                thickness = m_PixelSize;
            }
            
            m_CurrentThickness = thickness;
            m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
            m_ThicknessSlider.setMinimum(m_MinThickness);
            m_ThicknessSlider.setValue(sliderVal);
            m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
            m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
            
        }
    }
    
    /**
     * A width below the minimum stores 0.1 * m_MinWidth, for example 6.4 for a minimum of 64. This
     * is the only update method that also writes a maximum, m_MaxWidth, to its slider.
     */
    private void updateWidthSlider(double width)
    {       
        if(m_CurrentWidth != width)
        {
            int sliderVal = (int)(10 * width + 0.5);
            
            if(sliderVal < m_MinWidth)
            {
                sliderVal = m_MinWidth;
                width = 0.1 * m_MinWidth;
            }
           
            
            m_CurrentWidth = width;
            m_SecWidthSlider.removeChangeListener(m_WidthSliderListener);
            m_SecWidthSlider.setMinimum(m_MinWidth);
            m_SecWidthSlider.setMaximum(m_MaxWidth);
            m_SecWidthSlider.setValue(sliderVal);
            m_SecWidthSlider.setExtent(1);
            m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
            m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
            
        }
    }
    
    public void setInitialSectionState(boolean selected)
    {
        m_InitialSectionState = selected;
    }
    
    /**
     * Instance initialisers run before the constructor body, so this colour is already set when
     * createPanel uses it.
     */
    Color bg = LAFConstants.GREY5;
    
    private void createPanel()
    {      
        JPanel distPanel = PanelFactory.createEmptyPanel(1);
        distPanel.setBackground(bg);
        distPanel.setOpaque(false);
        // The label starts out showing the pixel size ("00.2" for 0.16), while the slider spans 1
        // to 121 and starts at 50, which is 5.0; both are replaced at the first model update.
        m_SecDistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));
        m_SecDistanceSlider = new JSlider(JSlider.VERTICAL, 1 ,121, 50);
       
        ImageIcon distIcon = null;
        
        // Constant3D.greenModule chooses between the green and red icon sets for this module key;
        // the same choice is made for all three sliders.
        if(Constant3D.greenModule(m_ModuleKey))
        {
            distIcon = ResImg3D.loadIcon("i_edit_sec_dist_green.png");
        }
        else
        {
            distIcon = ResImg3D.loadIcon("i_edit_sec_dist_red.png");
        }
        
        JLabel distIconlabel = new JLabel(distIcon);
        distIconlabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Small Y mode takes priority over m_Mode, and the same size rule is repeated for the
        // other two sliders.
        if(UITools.isInSmallYMode())
        {
            LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 45);
        }
        else
        {
            if(m_Mode == MODE_SMALL)
            {
                LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 45);
            }
            else
            {
                LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 90);
            }
        }

        
        m_SecDistanceSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_SecDistanceSlider.setBackground(bg);
        m_SecDistanceValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_SecDistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        m_SecDistanceValueLb.setForeground(Color.WHITE);
        distPanel.add(m_SecDistanceValueLb);
        
        JLabel mmLabel = new JLabel("mm");
        mmLabel.setFont(mmLabel.getFont().deriveFont(8.f));
        mmLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        distPanel.add(mmLabel);
        distPanel.add(m_SecDistanceSlider);
        distPanel.add(distIconlabel);
        
        // Handles drags and keyboard moves by turning slider units into label units, so a value of
        // 50 becomes 5.0.
        m_SecDistanceSliderListener = new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {                
                m_CurrentDistance = 0.1 * m_SecDistanceSlider.getValue();
                m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));

                if(m_Controller != null)
                {
                    // The first call passes the drag state; when it is false the second call
                    // repeats the value, so the controller receives the final distance twice when
                    // a drag ends.
                    m_Controller.adjustDistance(m_CurrentDistance, m_SecDistanceSlider.getValueIsAdjusting(), m_ModuleKey);
                    
                    if(!m_SecDistanceSlider.getValueIsAdjusting())
                    {
                        m_Controller.adjustDistance(m_CurrentDistance, false, m_ModuleKey);
                    }
                }
            }           
        };

        m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
        m_SecDistanceSlider.addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
                // Each wheel event moves one slider unit: positive rotation lowers the value,
                // negative raises it, and zero leaves it unchanged.
                int value = m_SecDistanceSlider.getValue();
                if (mwe.getWheelRotation() > 0)
                {
                    value--;
                }
                else
                {
                    if (mwe.getWheelRotation() < 0)
                    {
                        value++;
                    }
                }

                // A step is applied only inside 1 to 120 and inside the current minimum and
                // maximum; for example, stepping to 1 while the minimum is 2 is ignored.
                if (value > 0 && value < 121)
                {
                    int distance = value;

                    if (distance >= m_MinDistance && distance <= m_MaxDistance)
                    {
                        m_CurrentDistance = 0.1 * distance;
                        m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
                        // setValue also fires the attached change listener, which reports the same
                        // distance to the controller again.
                        m_SecDistanceSlider.setValue(distance);

                        if (m_Controller != null)
                        {
                            m_Controller.adjustDistance(m_CurrentDistance, false,  m_ModuleKey);
                        }
                    }
                }
            }
        });
        
        
        JPanel thickPanel = PanelFactory.createEmptyPanel(1);
        thickPanel.setBackground(bg);
        
        // Starts at 40 pixel sizes, "06.4" for 0.16, while the slider itself starts at 9, shown as
        // 0.9, until the model supplies a thickness.
        m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(40 * m_PixelSize)));
        m_ThicknessSlider = new JSlider(JSlider.VERTICAL, 1 , 50, 9);
        
        
        
        ImageIcon thicknessIcon = null;
        
        if(Constant3D.greenModule(m_ModuleKey))
        {
            thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_green.png");
        }
        else
        {
            thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
        }
        
        JLabel thickIconlabel = new JLabel(thicknessIcon);
        thickIconlabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        
        if(UITools.isInSmallYMode())
        {
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
        }
        else
        {
            if(m_Mode == MODE_SMALL)
            {
                LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
            }
            else
            {
                LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
            }
        }
        m_ThicknessSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ThicknessSlider.setBackground(bg);
     
        m_ThicknessValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        m_ThicknessValueLb.setForeground(Color.WHITE);
        thickPanel.add(m_ThicknessValueLb);
        
        JLabel thickMmLabel = new JLabel("mm");
        thickMmLabel.setFont(mmLabel.getFont().deriveFont(8.f));
        thickMmLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        thickPanel.add(thickMmLabel);
        thickPanel.add(m_ThicknessSlider);
        thickPanel.add(thickIconlabel);
        
        // Unlike the distance listener, this one makes a single controller call per event, passing
        // the drag state.
        m_ThicknessSliderListener = new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {             
                m_CurrentThickness = 0.1 * m_ThicknessSlider.getValue();
                m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
                if(m_Controller != null)
                {
                    m_Controller.adjustThickness(m_CurrentThickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey);
                }
            }
        };
        
        m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
        m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
                int value = m_ThicknessSlider.getValue();
                if (mwe.getWheelRotation() > 0)
                {
                    value--;
                }
                else
                {
                    if (mwe.getWheelRotation() < 0)
                    {
                        value++;
                    }
                }

                // The same bounds logic as the distance wheel, here for 1 to 50 and the current
                // thickness limits.
                if (value > 0 && value < 51)
                {
                    int thickness = value;

                    // This listener keeps the thickness within the limits derived from the pixel
                    // size.
                    if (thickness >= m_MinThickness && thickness <= m_MaxThickness)
                    {
                        m_CurrentThickness = 0.1 * thickness;
                        m_ThicknessSlider.setValue(thickness);
                        m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));

                        if (m_Controller != null)
                        {
                            m_Controller.adjustThickness(m_CurrentThickness, false, m_ModuleKey);
                        }
                    }
                }
            }
        });
        
        
        JPanel widthPanel = PanelFactory.createEmptyPanel(1);
        widthPanel.setBackground(bg);
        // Starts at "16.0", which matches the slider's starting value of 160.
        m_SecWidthValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(16L)));
        m_SecWidthSlider = new JSlider(JSlider.VERTICAL, 1 ,701, 160);
        ImageIcon widthIcon = null;
        
        if(Constant3D.greenModule(m_ModuleKey))
        {
            widthIcon = ResImg3D.loadIcon("i_edit_sec_width_green.png");
        }
        else
        {
            widthIcon = ResImg3D.loadIcon("i_edit_sec_width_red.png");
        }
        
        JLabel widthIconlabel = new JLabel(widthIcon);
        widthIconlabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
       
        if(UITools.isInSmallYMode())
        {
            LayoutTools.setComponentSize(m_SecWidthSlider, 20, 45);
        }
        else
        {
            if(m_Mode == MODE_SMALL)
            {
                LayoutTools.setComponentSize(m_SecWidthSlider, 20, 45);
            }
            else
            {
                LayoutTools.setComponentSize(m_SecWidthSlider, 20, 90);
            }
        }
        m_SecWidthSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_SecWidthSlider.setBackground(bg);
        
        m_SecWidthValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_SecWidthValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        m_SecWidthValueLb.setForeground(Color.WHITE);
        widthPanel.add(m_SecWidthValueLb);
        
        JLabel widthMmLabel = new JLabel("mm");
        widthMmLabel.setFont(mmLabel.getFont().deriveFont(8.f));
        widthMmLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        widthPanel.add(widthMmLabel);
        widthPanel.add(m_SecWidthSlider);
        widthPanel.add(widthIconlabel);
        
        // Divides by the pixel size before calling the controller, so 16.0 mm at 0.16 becomes a
        // section width of 100.
        m_WidthSliderListener = new ChangeListener()
        {

            @Override
            public void stateChanged(ChangeEvent e)
            {     
                 m_CurrentWidth = 0.1 * m_SecWidthSlider.getValue();
                 m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
                 
                 if(m_Controller != null)
                 {
                     m_Controller.adjustSectionWidth(m_ModuleKey, m_CurrentWidth / m_PixelSize,
                             m_SecWidthSlider.getValueIsAdjusting());  
                 }                
            }
        };
        
        
        m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
        
        m_SecWidthSlider.addMouseWheelListener(new MouseWheelListener()
        {
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
                int value = m_SecWidthSlider.getValue();
                if (mwe.getWheelRotation() > 0)
                {
                    value--;
                }
                else
                {
                    if (mwe.getWheelRotation() < 0)
                    {
                        value++;
                    }
                }

                if (value > 0 && value < 701)
                {
                    int width = value;

                    if (width >= m_MinWidth && width <= m_MaxWidth)
                    {
                        m_CurrentWidth = 0.1 * width;
                        m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
                        m_SecWidthSlider.setValue(width);   
                        
                        if(m_Controller != null)
                        {
                            // Only the wheel path asks the controller to show all slices for this
                            // module before applying the width; the drag path does not.
                            m_Controller.showAllSlices(m_ModuleKey, true);
                            m_Controller.adjustSectionWidth(m_ModuleKey, m_CurrentWidth / m_PixelSize, false);                          
                        }
                    }
                }
            }
        }); 
         
        // The sliders are added in the order distance, width, thickness.
        JPanel panel = PanelFactory.createEmptyPanel(0);
        panel.setBackground(bg);
       
        panel.add(distPanel);
        panel.add(widthPanel);
        panel.add(thickPanel);
 
        m_BasePanel.add(panel);        
        m_BasePanel.setBackground(bg);
        m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // The base panel is 150 by 105 in small Y mode and 150 by 150 otherwise.
        if(UITools.isInSmallYMode())
        {
            LayoutTools.setComponentSize(m_BasePanel, 150, 105);
        }
        else
        {
            LayoutTools.setComponentSize(m_BasePanel, 150, 150);
        }
    }
    
    /**
     * Returns the one panel built in the constructor; every call gets the same instance.
     */
    public JPanel getPanel()
    {
        return m_BasePanel;
    }

}
