/*
 * Lets the user pick a deviation map and scale its color range, then passes the resulting
 * per-point colors to the SurfaceFitting. The constructor builds four stacked rows (radio buttons,
 * min/max labels, a color bar and a slider), each from its own create method. Every control change
 * funnels into updateColorMap, which reads the selected button and the slider value. That method
 * asks whichever deviation calculator was installed by initSurfaceDeviationCalculator for a color
 * array and refreshes the bar image and labels. Until that init call, no calculator is set and
 * updateColorMap produces no colors.
 */
package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

/**
 * Panel for choosing the deviation map (before / after or occlusion) and
 * adjusting the range of its color scale. The resulting colors are passed
 * on to the {@link SurfaceFitting}.
 */
public class DeviationMapAdjustmentPanel extends JPanel {
	
	/**
	 * The palette image for the active map type and its copy scaled to the panel width, which is
	 * what the color bar paints.
	 */
	protected BufferedImage m_DeviationPalette;
	protected BufferedImage m_DeviationScaleImage;

	private JSlider m_Slider; 
	private JPanel m_SliderPanel;
	private JPanel m_ColorMap;
	private JLabel m_ValueLabelMax;
	private JLabel m_ValueLabelMin;
	private JRadioButton m_OcclusionButton;
	private JRadioButton m_BeforeAfterButton;
	private ChangeListener m_SliderListener;
	/**
	 * m_Min is both the millimetre size of one slider step and the fixed lower bound of the
	 * before/after scale; m_Default is the starting range in millimetres.
	 */
	private double m_Default = 5;
	private double m_Max = 20;
	private double m_Min = 0.2;
	/**
	 * The two calculators are alternatives; updateColorMap uses m_SdcF when it is set and falls
	 * back to m_Sdc otherwise.
	 */
	private SurfaceDeviationCalculator m_Sdc;
	private SurfaceDeviationCalculatorF m_SdcF;
	// Before/After Coloring in Scene
	private SurfaceFitting m_SurfaceFitting;
	private long m_Timer;
	private int m_Width, m_Height;
	
	
	public DeviationMapAdjustmentPanel(Dimension dim, SurfaceFitting surfaceFitting)
	{
		// The width sizes the value row and the scaled color bar image.
		m_Width = (int)dim.getWidth();
		m_Height = (int)dim.getHeight();
		m_SurfaceFitting = surfaceFitting;
		// Layout
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setAlignmentX(JPanel.LEFT_ALIGNMENT);
		setAlignmentY(JPanel.TOP_ALIGNMENT);
		setOpaque(false);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel buttonPanel = createButtonPanel();
		JPanel valuePanel = createValuePanel();
		JPanel colorPanel = createColorPanel();
		JPanel sliderPanel = createSliderPanel();
		// add size
		add(Box.createVerticalStrut(8));
		// add components
		add(buttonPanel);
		add(valuePanel);
		add(colorPanel);
		// add size
		add(Box.createVerticalStrut(4));
		add(sliderPanel);
		// bottom spacing
		add(Box.createRigidArea(new Dimension(0,5)));
	
	
	}
	
	public SurfaceDeviationCalculator getSurfaceDeviationCalculator()
	{
		return m_Sdc;
	}

	public SurfaceDeviationCalculatorF getSurfaceDeviationCalculatorF()
	{
		return m_SdcF;
	}
	
	/**
	 * With m_Sdc set the occlusion button is disabled; with only m_SdcF set it is enabled; with
	 * both null its state is left unchanged. The slider is then reset to the default range and the
	 * before/after map selected before the colors are recomputed.
	 */
	public void initSurfaceDeviationCalculator(SurfaceDeviationCalculatorF sdcF, SurfaceDeviationCalculator sdc)
	{
		m_SdcF = sdcF;
		m_Sdc = sdc;
		if (m_Sdc != null)
		{
			m_OcclusionButton.setEnabled(false);
		}
		else if(m_SdcF != null)
		{
			m_OcclusionButton.setEnabled(true);
		}
		// Converts millimetres to slider steps: 5 / 0.2 gives 25.
		int defaultSliderValue = (int)(m_Default / m_Min);
		m_Slider.setValue(defaultSliderValue);
		m_BeforeAfterButton.setSelected(true);
		updateColorMap();
	}

	private JPanel createColorPanel()
	{
		// The bar starts with the before/after palette, which matches the radio button selected by
		// default.
		m_DeviationPalette = SurfaceDeviationCalculatorF.getDeviationColorMapBeforeAfter();
		m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPalette);
		// Color Map
		m_ColorMap = new JPanel() 
		{
			// Paints whatever image m_DeviationScaleImage holds at paint time, so updateColorMap
			// only has to replace the field and call repaint.
			public void paint(Graphics g) 
			{
				Graphics2D g2d = (Graphics2D)g;
				g2d.drawImage(m_DeviationScaleImage,0,0,m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight(),null);
			}
		};
		// All four sizes are pinned to the image so the layout neither stretches nor crops the
		// bar.
		m_ColorMap.setMinimumSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
		m_ColorMap.setMaximumSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
		m_ColorMap.setSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
		m_ColorMap.setPreferredSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
		// layout panel for colorBar
		JPanel colorBarPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		colorBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		colorBarPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		colorBarPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		colorBarPanel.add(m_ColorMap);
		
		return colorBarPanel;
	}
	
	private JPanel createSliderPanel()
	{
		int defaultSliderValue = (int)(m_Default / m_Min);
		// Steps 2 to 100 times m_Min give a range of 0.4 to 20 mm.
		m_Slider = new JSlider(JSlider.HORIZONTAL, 2, 100, defaultSliderValue);
		m_Slider.setOpaque(false);
		
		m_Slider.setToolTipText(ResImg3D.TIP_ADJUST_RANGE_OF_COLOR_MAP);
		
		m_SliderListener = new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				// Fires on every value change while dragging, so the colors are recomputed
				// continuously.
				if(e.getSource() != null && e.getSource() == m_Slider)
				{
					updateColorMap();
				}
			}
		};
		m_Slider.addChangeListener(m_SliderListener);
		// Layout of panel
		JPanel sliderPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		sliderPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		sliderPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		sliderPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		sliderPanel.add(m_Slider);
		
		return sliderPanel;
	}
	
	private JPanel createValuePanel()
	{
		JPanel valuePanel = new JPanel();
		valuePanel.setLayout(new BorderLayout());
		valuePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		valuePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		valuePanel.setMaximumSize(new Dimension(m_Width,20));
		valuePanel.setSize(new Dimension(m_Width,20));
		valuePanel.setPreferredSize(new Dimension(m_Width,20));
		m_ValueLabelMax = new JLabel();
		m_ValueLabelMax.setForeground(Color.WHITE);
		m_ValueLabelMin = new JLabel();
		m_ValueLabelMin.setForeground(Color.WHITE);
		valuePanel.add(m_ValueLabelMin, BorderLayout.WEST);
		valuePanel.add(m_ValueLabelMax, BorderLayout.EAST);
		
		return valuePanel;
	}
	
	private JPanel createButtonPanel()
	{
		m_BeforeAfterButton = new JRadioButton(ResImg3D.L_BEFORE_AFTER_MAP);
		m_BeforeAfterButton.setSelected(true);
		m_BeforeAfterButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BeforeAfterButton.setForeground(Color.WHITE);
	
		
		m_OcclusionButton = new JRadioButton(ResImg3D.L_OCCLUSION_MAP);
		m_OcclusionButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_OcclusionButton.setForeground(Color.WHITE);
		
		ActionListener occlusionButtonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Each button reacts only when it is the selected one after the click.
				if(m_OcclusionButton.isSelected())
				{
					updateColorMap();
				}
			}
		};
		m_OcclusionButton.addActionListener(occlusionButtonListener);
		
		ActionListener beforeAfterButtonListener = new ActionListener()
        {
                public void actionPerformed(ActionEvent actionEvent)
                {
                      if(m_BeforeAfterButton.isSelected())
                        {
                                updateColorMap();
                        }
                }
        };
        m_BeforeAfterButton.addActionListener(beforeAfterButtonListener);

		
		// Grouping the buttons makes them mutually exclusive, so updateColorMap can decide the map
		// from the occlusion button alone.
		ButtonGroup btnGroup = new ButtonGroup();
		btnGroup.add(m_BeforeAfterButton);
		btnGroup.add(m_OcclusionButton);
		// Layout Panel
		JPanel buttonPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		buttonPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		buttonPanel.add(m_BeforeAfterButton);
		buttonPanel.add(m_OcclusionButton);
		return buttonPanel;
	}
	
	/**
	 * Chooses the palette, updates the bar and labels, and builds the color array from the slider
	 * range; only a non-null array is handed to the SurfaceFitting.
	 */
	private void updateColorMap()
	{
		Color3f[] colors = null;
		DecimalFormat decFormat = new DecimalFormat("0.0");
		if(m_SdcF != null)
		{
			if(m_OcclusionButton.isSelected()) // occlusionMap
			{
				m_DeviationPalette = SurfaceDeviationCalculatorF.getDeviationColorMapOcclusion();
				m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPalette);
				m_ColorMap.repaint();
				// Slider value 25 gives a maximum of 5.0 mm, shown as "5.0 mm" on a scale starting
				// at "0 mm".
				double max = m_Slider.getValue() * m_Min;
				m_ValueLabelMin.setText("0 mm");
				m_ValueLabelMax.setText(decFormat.format(max) + " mm");
				colors = m_SdcF.getOcclusionColorArray(max, null);
			}
			else //beforeAfterMap
			{
				m_DeviationPalette = SurfaceDeviationCalculatorF.getDeviationColorMapBeforeAfter();
				m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPalette);
				m_ColorMap.repaint();
				double max = m_Slider.getValue() * m_Min;
				// The lower bound stays at m_Min, so the label reads "0.2 mm" and the maximum is
				// prefixed with ">".
				m_ValueLabelMin.setText(m_Min + " mm");
				m_ValueLabelMax.setText(">" + decFormat.format(max) + " mm");
				colors = m_SdcF.getBeforeAfterColorArray(m_Min, max, null);
			}
		}
		else if(m_Sdc != null)
		{
			m_DeviationPalette = SurfaceDeviationCalculator.getDeviationColorMap();
			m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPalette);
			m_ColorMap.repaint();
			// This scale is symmetric around zero: slider value 25 yields -5.0 to 5.0 mm.
			double min = -(m_Slider.getValue() * m_Min);
			double max = (m_Slider.getValue() * m_Min);
			m_ValueLabelMin.setText(decFormat.format(min) + " mm");
			m_ValueLabelMax.setText(decFormat.format(max) + " mm");
			colors = m_Sdc.getDeviationColorArray(min, max, null);
		}
		
		// Colors remain null when neither calculator is set.
		if(colors != null)
		{
			m_SurfaceFitting.updateDeviationColors(colors);
		}
	}
	
	private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette)
	{
		// The palette is stretched to 5 pixels wider than the panel width and 30 pixels high, e.g.
		// 205 by 30 for a width of 200.
		int w = m_Width+5;
		int h = 30;
		BufferedImage resImage = new BufferedImage(w,h, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2d = (Graphics2D)resImage.getGraphics();
		g2d.drawImage(deviationPalette,0,0,w,h,null);
		g2d.setColor(Color.BLACK);
		g2d.dispose();
		
		return resImage;
	}

	@SuppressWarnings("serial")
	public static void main(String[] args) 
	{
		JFrame frame = new JFrame("DeviationMapAdjustmentPanel");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// Standalone preview with no SurfaceFitting; no calculator is set, so no colors are ever
		// passed on.
		frame.add(new DeviationMapAdjustmentPanel(new Dimension(200, 9999), null));
		frame.pack();
		frame.setVisible(true);
	}
		
	

}
