/*
 * Builds a Swing panel holding a JSlider, a value label, an optional unit label and an optional
 * icon, stacked vertically or laid out in a row. The setters only take effect if called before
 * createVerticalPanel or createHorizontalPanel, which read them to build the components. After
 * that, each slider change updates the label (when linking is on) and passes the raw slider value,
 * the adjusting flag, the slider id and the module key to the receiver. Methods that touch the
 * slider or label need one of the create methods to have run first.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

public class IconSlider {

	private JSlider m_Slider;
	private JLabel m_ValueLb;
	private ChangeListener m_SliderListener;
	private String m_ModuleKey;
	private int m_MinSliderValue;
	private int m_MaxSliderValue;
	private int m_CurrentSliderValue;

	/**
	 * Format for the label text; its pattern may also carry a unit after a space, which
	 * createVerticalPanel splits off.
	 */
	private DecimalFormat m_ValueFormat = new DecimalFormat("0");
	private JPanel m_BasePanel;
	private ImageIcon m_Icon;
	private Color m_BackgroudColor = UIManager.getColor("Panel.background");
	private IComponentValueReceiver m_Receiver;
	private int m_SliderId;

	/**
	 * Extent along the slider's own axis: passed second for the vertical slider and first for the
	 * horizontal one; both panel sizes add 60 to it.
	 */
	private int m_SliderWidth = 60;

	// Scale factor between slider numeric values and value displayed on label
	private double m_LabelValueScale = 1.0;
	/**
	 * When false, slider moves still reach the receiver but the label and m_CurrentSliderValue
	 * stay unchanged.
	 */
	private boolean m_ConnectLabelToSlider = true;

	public IconSlider(int sliderId, String moduleKey, IComponentValueReceiver receiver, ImageIcon icon, int min, int max,
			int value) {
		m_Icon = icon;
		m_MinSliderValue = min;
		m_MaxSliderValue = max;
		m_CurrentSliderValue = value;
		m_SliderId = sliderId;
		m_ModuleKey = moduleKey;
		m_Receiver = receiver;
	}

	public void setBackgroud(Color color) {
		m_BackgroudColor = color;
	}

	public void setSliderWidth(int width) {
		m_SliderWidth = width;

	}

	public void setValueFormat(DecimalFormat valueFormat) {
		m_ValueFormat = valueFormat;

	}

	public void setLabelValueScale(double scale) {
		m_LabelValueScale = scale;
	}

	public void connectLabelToSlider(boolean connect) {
		m_ConnectLabelToSlider = connect;
	}

	public void createVerticalPanel() {

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Take number format and unit label from the value format pattern,
		// separated by spaces
		String format = m_ValueFormat.toPattern();
		// A pattern such as "0.0 mm" splits into number pattern "0.0" and unit "mm"; a pattern
		// with no space stays whole and no unit label is added.
		String[] splits = format.split("[ ]+");

		String labelText = null;

		if (splits.length > 1) {
			// Replaces the stored format, so a later call to either create method finds no unit in
			// the pattern.
			m_ValueFormat = new DecimalFormat(splits[0]);
			labelText = splits[1];

		}

		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);

		// Shows the scaled value, e.g. value 25 with scale 0.1 and format "0.0" gives "2.5".
		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
		m_Slider = new JSlider(JSlider.VERTICAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);

		// In small-Y mode a fixed 45 replaces m_SliderWidth for the slider, but the panel size
		// below still uses m_SliderWidth.
		if (UITools.isInSmallYMode())
			LayoutTools.setComponentSize(m_Slider, 20, 45);
		else
			LayoutTools.setComponentSize(m_Slider, 20, m_SliderWidth);

		m_Slider.setAlignmentX(0.5f);
		m_Slider.setBackground(m_BackgroudColor);

		m_ValueLb.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		m_ValueLb.setHorizontalAlignment(JLabel.CENTER);

		m_BasePanel.add(m_ValueLb);

		// Add measurement unit label if it has been defined in the value format
		if (labelText != null) {
			JLabel mmLabel = new JLabel(labelText);
			mmLabel.setFont(PanelFactory.m_SmallFont);
			mmLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			m_BasePanel.add(mmLabel);
		}

		m_BasePanel.add(m_Slider);

		if (m_Icon != null) {
			JLabel iconlabel = new JLabel(m_Icon);
			iconlabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

			m_BasePanel.add(iconlabel);
		}

		m_SliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}

				// The receiver gets the unscaled slider value, and is called even when linking is
				// off; the adjusting flag lets it tell a drag in progress from the final value.
				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(),
						m_ModuleKey);
			}
		};

		m_Slider.addChangeListener(m_SliderListener);

		m_BasePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		LayoutTools.setComponentSize(m_BasePanel, 50, m_SliderWidth + 60);
	}

	public void createHorizontalPanel() {

		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);

		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
		m_Slider = new JSlider(JSlider.HORIZONTAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);
		LayoutTools.setComponentSize(m_Slider, m_SliderWidth, 20);

		m_Slider.setAlignmentY(0.5f);
		m_Slider.setAlignmentX(0.5f);
		m_Slider.setBackground(m_BackgroudColor);
		m_ValueLb.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		m_ValueLb.setVerticalAlignment(JLabel.CENTER);

		if (m_Icon != null) {

			JLabel iconlabel = new JLabel(m_Icon);
			iconlabel.setAlignmentY(0.5f);

			m_BasePanel.add(iconlabel);
			m_BasePanel.add(Box.createHorizontalStrut(4));
		}

		m_BasePanel.add(m_Slider);
		m_BasePanel.add(Box.createHorizontalStrut(4));
		m_BasePanel.add(m_ValueLb);

		m_SliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}

				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(),
						m_ModuleKey);
			}
		};

		m_Slider.addChangeListener(m_SliderListener);

		m_BasePanel.setAlignmentY(0.5f);
		LayoutTools.setComponentSize(m_BasePanel, m_SliderWidth + 60, 25);
	}

	/**
	 * Formats val as given, without m_LabelValueScale, and leaves m_CurrentSliderValue unchanged.
	 */
	public void setLabelValue(int val) {
		m_ValueLb.setText(m_ValueFormat.format(val));

	}

	public int getSliderValue() {
		return m_Slider.getValue();

	}

	/**
	 * Extra listeners are added next to the internal one, which keeps feeding the label and the
	 * receiver.
	 */
	public void addSliderChangeListener(ChangeListener l) {
		m_Slider.addChangeListener(l);

	}

	public void removeSliderChangeListener(ChangeListener l) {
		m_Slider.removeChangeListener(l);
	}

	public JPanel getPanel() {
		return m_BasePanel;

	}

	public void setInverted(boolean inverted) {
		m_Slider.setInverted(inverted);

	}

}
