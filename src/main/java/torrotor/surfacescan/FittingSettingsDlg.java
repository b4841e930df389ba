/*
 * Builds a settings dialog for fitting, with a required-overlap percentage (50–100, default 95), a
 * maximum iteration count (50–999, default 500) and a faster-matching checkbox. The constructor
 * runs createGUI, which builds each slider row through createSliderPanel and wires one shared
 * ChangeListener that copies each slider's value into its label. createGUI then widens the dialog
 * if needed so the title fits. Callers read the choices through the getters. OK only hides the
 * dialog, so the components and their values survive for the next showing.
 */
package torrotor.surfacescan;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

// FittingSettings dialog box
public class FittingSettingsDlg extends RxDialog {
	
    /**
     * Overlap is held in whole percent; getOverlap turns it into a fraction.
     */
    JSlider m_OverlapSlider;
    JLabel m_OverlapValueLb;
    JSlider m_IterationsSlider;
    JLabel m_IterationsValueLb;
    JCheckBox m_UseEverySecondPntChxBox;
    
    /**
     * One listener is shared by both sliders and tells them apart by event source.
     */
    ChangeListener m_SliderListener;
    
    public FittingSettingsDlg(Frame frameParent) {
    	super(frameParent, ResImg3D.L_FIT_SETTINGS, true, true);
        createGUI();
    }
    
	protected void createGUI() {
        Container contentPane = getContentPane();
        // GUI definition
        JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The bounds are in percent, so the default 95 reaches callers as 0.95 through getOverlap.
        int minOverlap = 50;
        int maxOverlap = 100;
        int defaultOverlap = 95;
        m_OverlapSlider = new JSlider(JSlider.HORIZONTAL, minOverlap, maxOverlap, defaultOverlap);
        m_OverlapValueLb = new JLabel(String.valueOf(defaultOverlap));
        optionPanel.add(createSliderPanel(ResImg3D.L_REQUIRED_OVERLAP_BETWEEN_OBJECTS, "%", m_OverlapSlider, m_OverlapValueLb));
        optionPanel.add(PanelFactory.createFillerY());
        int minIterations = 50, maxIterations = 999, defaultIterations = 500;
        m_IterationsSlider = new JSlider(JSlider.HORIZONTAL, minIterations, maxIterations, defaultIterations);
        m_IterationsValueLb = new JLabel(String.valueOf(defaultIterations));
        optionPanel.add(createSliderPanel(ResImg3D.L_MAXIMUM_ITERATIONS, "", m_IterationsSlider, m_IterationsValueLb));
        optionPanel.add(PanelFactory.createFillerY());
        // The source is compared by identity, so events from any other component are ignored.
        m_SliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() != null && e.getSource() == m_OverlapSlider) {
					// The value is widened to double before it becomes text, so moving the slider
					// to 87 shows "87.0".
					double overlap = m_OverlapSlider.getValue();
					m_OverlapValueLb.setText(String.valueOf(overlap));
				}
				else if (e.getSource() != null && e.getSource() == m_IterationsSlider) {
					int iterations = m_IterationsSlider.getValue();
					m_IterationsValueLb.setText(String.valueOf(iterations));
				}
			}
		};
        m_OverlapSlider.addChangeListener(m_SliderListener);
        m_IterationsSlider.addChangeListener(m_SliderListener);
        m_UseEverySecondPntChxBox = new JCheckBox(ResImg3D.L_USE_FASTER_MATCHING);
        // Starts cleared; getUseEverySecondPnt reads this box directly with no cached copy.
        m_UseEverySecondPntChxBox.setSelected(false);
        optionPanel.add(PanelFactory.createFillerY());
        optionPanel.add(m_UseEverySecondPntChxBox);
        contentPane.add(optionPanel);
        addOkCancelPanel();
        // Set size of this dialog box 
        pack();
        // The pack above has given the content pane its laid-out width. The title's pixel width
        // plus a 90 px margin is compared against it. For example, a 250 px title needs 340 px, so
        // a 300 px pane is widened to 340 px and keeps its minimum height.
        String title = this.getTitle();
        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D r2d = fm.getStringBounds(title, g);
        int w = (int)r2d.getWidth() + 90;
        int width = contentPane.getWidth();
        if (w > width) {
            // Resizing is switched on only while the new sizes are set and is switched off again
            // afterwards.
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            contentPane.setMinimumSize(new Dimension(w, d.height));
            contentPane.setMaximumSize(new Dimension(w, d.height));
            contentPane.setPreferredSize(new Dimension(w, d.height));
            contentPane.setSize(new Dimension(w, d.height));
            setResizable(false);
        }
        // Only one button is left, relabelled as close. The second pack applies the widened size,
        // and a null argument centres the dialog on the screen.
        m_ButtonCancel.setVisible(false);
        m_ButtonOK.setText(ResImg.L_CLOSE);
        pack();
        setLocationRelativeTo(null);
	}
    
    /**
     * Stacks a row holding the name, glue, the value label and an optional unit label above the
     * slider, all left aligned. A null or empty unit adds no unit label, as for the iteration
     * count.
     */
    private JPanel createSliderPanel(String sliderName, String unit, JSlider slider, JLabel label) {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		label.setAlignmentX(LEFT_ALIGNMENT);
		slider.setAlignmentX(LEFT_ALIGNMENT);
		JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.setAlignmentX(LEFT_ALIGNMENT);
		valuePanel.add(new JLabel(sliderName));
		valuePanel.add(Box.createHorizontalGlue());
		valuePanel.add(label);
		if (unit != null && ! unit.equals("")) {
			valuePanel.add(new JLabel(" " + unit));
		}
		panel.add(valuePanel);
		panel.add(slider);
		return panel;
	}

    /**
     * Converts the slider's percent to a fraction, for example 95 becomes 0.95.
     */
    public double getOverlap() {
        return m_OverlapSlider.getValue() / 100.0;
    }
    
    /**
     * Takes percent, not a fraction. JSlider keeps the value within 50–100, and the change event
     * it fires updates the value label.
     */
    public void setOverlap(int value) {
        m_OverlapSlider.setValue(value);
    }
    
    public int getMaxIterations() {
        return m_IterationsSlider.getValue();
    }
    
    public void setMaxIterations(int value) {
        m_IterationsSlider.setValue(value);
    }
    
    public boolean getUseEverySecondPnt() {
        return m_UseEverySecondPntChxBox.isSelected();
    }
    
    /**
     * Only hides the dialog; the slider and checkbox values stay readable afterwards.
     */
    @Override
	public void onOK() {
        // Hide the dialog box
        this.setVisible(false);
    }
    
	@Override
	protected int getHelpCode() {
		return 0;
	}

}
