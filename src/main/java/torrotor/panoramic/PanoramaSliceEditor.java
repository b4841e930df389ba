/*
 * Builds and drives a Swing panel with two vertical sliders, one for panoramic slice distance and
 * one for thickness, plus autofocus and autoadjust toggle buttons. User edits go out through the
 * ActionController. Slider positions are held in tenths of a millimetre and multiplied by 0.1
 * before they are sent. Model changes come back through sliceChangePerformed, which the
 * constructor registers for under the module's UI key. It repositions the sliders and buttons from
 * the event's SliceModelPanoramic source. The controller must be usable during construction,
 * because building the panel reads the pixel size and button states from it.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.GradientJPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.SmoothSlider;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.StrTools;

import sellemex.types_3d.Constant3D;

/**
 * 
 * Panel for editing the panoramic slice.
 * 
 * Panorama Width (Panoramic Thickness, mm)
 * Slider in 0.1 mm steps, from the pixel size up to 25 mm.
 * 
 * Panorama Distance (Panoramic Distance, mm)
 * Slider in 0.1 mm steps, from 0 to 12 mm.
 * 
 * Also holds the panoramic autofocus and autoadjust toggle buttons.
 * 
 */
public class PanoramaSliceEditor implements SliceChangeListener
{

												
	/**
	 * Distance in tenths of a millimetre, 0 to 120, so the starting value 50 stands for 5.0 mm.
	 */
	private SmoothSlider							m_DistanceSlider;
												
	/**
	 * Thickness in tenths of a millimetre, from ten times the pixel size (truncated) up to 250.
	 * The minimum is raised or lowered by event 18.
	 */
	private SmoothSlider							m_ThicknessSlider;

												
	/**
	 * Text above the distance slider; the slider writes into it through setLabel with a label
	 * scale of 0.1.
	 */
	private JLabel									m_DistanceValueLb;

												
	private JLabel									m_ThicknessValueLb;

												
	/**
	 * Its selection comes from getPanoramicAutoLevels at creation and on event 6, and from
	 * getPanoramicAutoAdjust in updateButtons. The autofocus action also switches it.
	 */
	private JToggleButton							m_btnAutoAdjust;

												
	private JToggleButton							m_btnAutofocus;

												
	private ChangeListener							m_DistanceSliderListener;

												
	private ChangeListener							m_ThicknessSliderListener;
												
	/**
	 * Receives every edit made in this panel and supplies the pixel size and the button states.
	 */
	private ActionController						m_Controller;
												
	/**
	 * Passed to most controller calls. The listener registration and setPanoramicAutofocusMode use
	 * Constant3D.getUIKey of it instead.
	 */
	private String									m_ModuleKey;

	
	/**
	 * Slice visibility restored once a thickness drag ends; set through setInitialSectionState.
	 */
	private boolean									m_InitialVisibleState	= true;

	
	/**
	 * Pixel size in mm. createPanel replaces this default with the controller's value before the
	 * thickness slider is built.
	 */
	private double									m_PixelSize				= 0.16;

	
	/**
	 * The pattern 00.0 prints at least two integer digits and one decimal, so 5 becomes 05.0.
	 */
	private DecimalFormat							m_ValueFormat;

	private final JPanel							m_BasePanel				= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	public PanoramaSliceEditor(ActionController controller, String moduleKey)
	{
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		if (m_Controller != null)
			m_Controller.addSliceChangeListener(Constant3D.getUIKey(moduleKey), this);

		// Must exist before createPanel, which formats both starting labels with it.
		m_ValueFormat = new DecimalFormat("00.0");

		createPanel();
	}

	/**
	 * Dispatches on the numeric event ID; any ID not listed here is ignored.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		switch (event.getID())
		{
		case 5:

			boolean changeOn = event.getChangeState();
			// Sliders and buttons are refreshed only once the change state is false.
			if (!changeOn)
			{
				SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
				updateDistanceSlider(sc.getPanoramicDistance());
				updateThicknessSlider(sc.getPanoramicThickness());
				updateButtons();
			}
			break;

		case 18:

			SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
			m_PixelSize = sc.getPixelSize();

			if (m_ThicknessSlider != null)
			{
				// Slider units are tenths of a mm, so a 0.16 mm pixel gives (int) 1.6 = 1 as the
				// lowest thickness step.
				m_ThicknessSlider.setMinimum((int) (m_PixelSize * 10.0));
			}

			break;

		// Unlike ID 5, this refreshes whatever the change state is.
		case 40:

			sc = (SliceModelPanoramic) event.getSource();
			updateDistanceSlider(sc.getPanoramicDistance());
			updateThicknessSlider(sc.getPanoramicThickness());
			updateButtons();

			break;

		case 6:

			m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoLevels(m_ModuleKey));
			break;

		}
	}

	/**
	 * Converts mm to slider tenths by truncation: 4.37 mm becomes 43.
	 */
	void updateDistanceSlider(double value)
	{
		m_DistanceSlider.setValueOnly((int) (value * 10.0));
	}

	void updateThicknessSlider(double value)
	{
		m_ThicknessSlider.setValueOnly((int) (value * 10.0));
	}

	/**
	 * Re-reads both toggle states from the controller, so the buttons mirror the model rather than
	 * the last click.
	 */
	public void updateButtons()
	{
		m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
		m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoAdjust(m_ModuleKey));

	}

	public void setInitialSectionState(boolean selected)
	{
		m_InitialVisibleState = selected;
	}

	/**
	 * Returns a dark blue gradient header holding the given text as a bold, white, 11-point label.
	 */
	public static JPanel getLabelPanel(String label)
	{
		JPanel p = new GradientJPanel(null, false, false);
		p.setAlignmentX(0);

		final Color dbc = LAFConstants.DARK_BLUE;
		JLabel textLabel = new JLabel(label);
		textLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		textLabel.setBackground(dbc);
		p.setBackground(dbc);

		textLabel.setForeground(Color.WHITE);

		textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));

		p.add(textLabel);
		return p;
	}

	/**
	 * Background shared by the slider columns, the slider row and the base panel.
	 */
	Color bg = LAFConstants.GREY5;

	/**
	 * Stacks a row of two toggle buttons above a row with the distance column and the thickness
	 * column. m_Controller must already be set, because pixel size and button states are read
	 * here.
	 */
	private void createPanel()
	{

		JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distPanel.setBackground(bg);
		distPanel.setOpaque(false);

		
		// The starting text 05.0 matches the slider's initial value of 50 tenths.
		m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format((long) (5))));
		m_DistanceSlider = new SmoothSlider(SwingConstants.VERTICAL, 0, 120, 50);
		m_DistanceSlider.setLabel(m_DistanceValueLb);
		m_DistanceSlider.setLabelScale(0.1);

		ImageIcon distIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		JLabel distIconlabel = new JLabel(distIcon);
		distIconlabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Small Y mode halves the slider height from 90 to 45.
		if (UITools.isInSmallYMode())
		{
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
		}
		else
		{
			LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
		}

		m_DistanceSlider.setAlignmentX(Component.CENTER_ALIGNMENT);

		
		m_DistanceSlider.setBackground(bg);

		m_DistanceValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);

		m_DistanceValueLb.setForeground(Color.WHITE);
		distPanel.add(m_DistanceValueLb);

		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		distPanel.add(mmLabel);

		distPanel.add(m_DistanceSlider);
		distPanel.add(distIconlabel);

		m_DistanceSliderListener = new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Every change, including each step of a drag, is sent in mm together with the
				// slider's adjusting flag.
				double distance = 0.1 * m_DistanceSlider.getValue();
				m_Controller.adjustDistance(distance, m_DistanceSlider.getValueIsAdjusting(), m_ModuleKey);
			}
		};
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		m_DistanceSlider.setLabel(m_DistanceValueLb);
		m_DistanceSlider.setLabelScale(0.1);

		JPanel widthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		widthPanel.setBackground(bg);

		// Read before the thickness slider is created, because its minimum depends on it.
		m_PixelSize = m_Controller.getPixelSize(m_ModuleKey);

		
		// The starting text 10.0 matches the slider's initial value of 100 tenths.
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format((long) (10))));
		m_ThicknessSlider = new SmoothSlider(SwingConstants.VERTICAL, (int) (m_PixelSize * 10.0), 250, 100);
		m_ThicknessSlider.setLabel(m_ThicknessValueLb);
		m_ThicknessSlider.setLabelScale(0.1);

		ImageIcon thicknessIcon = ResImg3D.loadIcon("i_edit_pan_thickness.png");
		JLabel thickIconlabel = new JLabel(thicknessIcon);
		thickIconlabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		if (UITools.isInSmallYMode())
		{
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		}
		else
		{
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
		}

		m_ThicknessSlider.setAlignmentX(Component.CENTER_ALIGNMENT);

		
		m_ThicknessSlider.setBackground(bg);

		m_ThicknessValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);

		m_ThicknessValueLb.setForeground(Color.WHITE);
		widthPanel.add(m_ThicknessValueLb);

		JLabel mmLabel2 = new JLabel("mm");
		mmLabel2.setFont(mmLabel.getFont().deriveFont(8f));
		mmLabel2.setAlignmentX(Component.CENTER_ALIGNMENT);
		widthPanel.add(mmLabel2);

		widthPanel.add(m_ThicknessSlider);
		widthPanel.add(thickIconlabel);

		m_ThicknessSliderListener = new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				double thickness = 0.1 * m_ThicknessSlider.getValue();
				// All slices are shown at every change, including the final one. Only after the
				// adjustment is sent does the non-adjusting case restore the chosen visibility.
				m_Controller.showAllSlices(m_ModuleKey, true);
				m_Controller.adjustPanoramaThickness(thickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey);

				if (!m_ThicknessSlider.getValueIsAdjusting())
				{
					m_Controller.showAllSlices(m_ModuleKey, m_InitialVisibleState);
				}
			}
		};
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(bg);
		panel.add(distPanel);
		panel.add(widthPanel);

		JPanel panelcb = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		panelcb.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		panelcb.setOpaque(false);

		// The action reads m_btnAutoAdjust, which is assigned further down. It runs only on a
		// click, after creation has finished.
		m_btnAutofocus = (JToggleButton) createButton(new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton) e.getSource();
				boolean on = button.isSelected();

				if (on)
				{
					
					m_btnAutoAdjust.setSelected(true);
					m_Controller.setPanoramicAutoAdjust(m_ModuleKey, true);

					// switch autofocus mode on shortly after autoadjust
					Timer timer = new Timer(100, new ActionListener()
					{

						@Override
						public void actionPerformed(ActionEvent e)
						{
							m_Controller.setPanoramicAutofocusMode(Constant3D.getUIKey(m_ModuleKey), true);
						}
					});
					// The timer fires once, on the Swing event thread, 100 ms after start.
					timer.setRepeats(false);
					timer.start();
				}
				else
				{
					
					// Switching off happens at once, with no delay between autoadjust and
					// autofocus mode.
					m_btnAutoAdjust.setSelected(false);
					m_Controller.setPanoramicAutoAdjust(m_ModuleKey, false);
					m_Controller.setPanoramicAutofocusMode(Constant3D.getUIKey(m_ModuleKey), false);
				}
			}
		}, ResImg3D.loadIcon("i_autofocus_pan_curve.png"), ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"), null, "Panoramic Autofocus", false, true);

		// Initial selection reflects the controller's current autofocus state.
		m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
		panelcb.add(m_btnAutofocus);
		panelcb.add(PanelFactory.createFillerX(12));

		m_btnAutoAdjust = (JToggleButton) createButton(new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton) e.getSource();
				// Forwards the new selection; the controller state changes only through this call.
				m_Controller.adjustPanoramicAutoAdjust(m_ModuleKey, button.isSelected());
			}
		}, ResImg3D.loadIcon("i_autoadjust_pan_curve.png"), ResImg3D.loadIcon("i_autoadjust_pan_curve_s.png"), null, "Panoramic Autoadjust", false, true);

		m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoLevels(m_ModuleKey));
		panelcb.add(m_btnAutoAdjust);

		JPanel panelLabel = getLabelPanel(ResImg3D.L_PANORAMIC);
		panelLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		panelcb.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// The small filler above the button row and the larger one between the two rows set the
		// vertical spacing.
		m_BasePanel.add(PanelFactory.createFillerY(2));
		m_BasePanel.add(panelcb);
		m_BasePanel.add(PanelFactory.createFillerY(8));
		m_BasePanel.add(panel);
		
		m_BasePanel.setBackground(bg);

		// The overall height shrinks in small Y mode, matching the shorter sliders.
		if (UITools.isInSmallYMode())
		{
			LayoutTools.setComponentSize(m_BasePanel, 100, 175);
		}
		else
		{
			LayoutTools.setComponentSize(m_BasePanel, 100, 220);
		}

	}

	public JPanel getPanel()
	{
		return m_BasePanel;
	}

	
	/**
	 * Wraps the action in a toggle or plain button that shows only icons and is fixed to the
	 * icon's pixel size.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean isModeButton, boolean toggleButton)
	{
		
		// The tooltip comes from the action's short description, so the button picks it up on
		// creation.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		AbstractButton button = null;
		if (toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}

		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		// The selected icon doubles as the pressed icon, and the rollover icon is used for both
		// rollover states.
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);

		
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		// Minimum, preferred and maximum sizes all equal the icon's width and height, so layouts
		// cannot stretch the button.
		Image image = icon.getImage();
		final int w = image.getWidth(null);
		final int h = image.getHeight(null);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));

		button.setOpaque(false);
		return button;
	}

}
