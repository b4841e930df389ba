/*
 * Shows one measurement row: a short landmark label followed by pre-op, simulated and difference
 * fields, all taken from an annotation model. updateValues asks the model for angles or distances
 * according to the annotation type, rounds them to one decimal and writes them into the three
 * fields. Any value that cannot be computed shows as "NaN". setSelected switches the fields
 * between a white and a black look.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.math3.util.Precision;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.ceph.AnatomicLandmarkAnnotation;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;

public class LandmarkAnnotationPanel extends JPanel {

	private AnatomicLandmarkAnnotationModel annotation_;
	
	public static DecimalFormat AngleFormat = new DecimalFormat("##.# \u00B0"); 
	
	public static DecimalFormat DistanceFormat = new DecimalFormat("##.#");
	
	private Dimension dim_;
	
	private RxTextField m_PreOp;
	
	private RxTextField m_Simulated;
	
	private RxTextField m_Delta;

	private JPanel m_PreOpPanel;

	private JPanel m_SimulatedPanel;

	private JPanel m_DeltaPanel;

	private boolean isSelected_= false;
	
	private boolean isEditable_ = true;

	
	/**
	 * The row is fixed at 30 pixels high and the given width. The second setAlignmentX call,
	 * CENTER, replaces the earlier LEFT.
	 */
	public LandmarkAnnotationPanel(AnatomicLandmarkAnnotationModel annotation, int width, boolean editable){
		annotation_ = annotation;
		dim_ = new Dimension();
		dim_.width = width;
		dim_.height = 30;
		isEditable_ = editable;
		
		// LAYOUT
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setPreferredSize(dim_);
		setMaximumSize(dim_);
		
		setAlignmentX(Component.CENTER_ALIGNMENT);
		setOpaque(false);
	
		JPanel panel = createPanel();
		
		add(panel);
	}
	
	public AnatomicLandmarkAnnotation getAnnotation(){
		return annotation_.getAnnotation();
	}
	

	/**
	 * Creates a new panel containing the label of the annotation and its pre-op, simulated and delta values.
	 * @return new panel for data input
	 */
	private JPanel createPanel() {
		JPanel panelInput = new JPanel();
		panelInput.setAlignmentX(CENTER_ALIGNMENT);
		panelInput.setAlignmentY(TOP_ALIGNMENT);

		panelInput.setLayout(new GridLayout(1, 4, 0, 0));
		panelInput.setOpaque(false);

		AnatomicLandmarkAnnotation data = annotation_.getAnnotation(); 

		m_PreOp = new RxTextField(4, 5);
		m_PreOp.setMaxLength(8);
		m_PreOp.setEditable(isEditable_);
		m_PreOp.setText("NaN");

		m_Simulated = new RxTextField(4, 5);
		m_Simulated.setMaxLength(8);
		m_Simulated.setEditable(isEditable_);
		m_Simulated.setText("NaN");

		m_Delta = new RxTextField(4, 5);
		m_Delta.setMaxLength(8);
		m_Delta.setEditable(isEditable_);
		m_Delta.setText("NaN");

		m_PreOpPanel = createOutputPanel(m_PreOp);
		m_SimulatedPanel = createOutputPanel(m_Simulated);
		m_DeltaPanel = createOutputPanel(m_Delta);

		// Keeps only the text inside the parentheses, if both are present. Names longer than five
		// characters are then cut to their first four. For example, "Sella Nasion Angle (SNA)"
		// becomes "SNA", and "ANB-WITS" becomes "ANB-", while a five-character name stays whole.
		String text = data.getName();
		
		if(text.contains("(") && text.contains(")")){
			text = text.substring(text.indexOf("(")+1, text.indexOf(")"));
		}
		
		if(text.length()>5){
			text = text.substring(0,4);
		}
		
		JLabel label = new JLabel(text);
		Dimension labelDim = label.getPreferredSize();
		// The label's width is a quarter of the row, matching one cell of the four-column grid.
		labelDim.width = (int) (dim_.width/4.);
		label.setSize(labelDim);

		JPanel labelPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		labelPanel.setOpaque(true);
		labelPanel.setBackground(new Color(25,25,40));
		labelPanel.setForeground(Color.WHITE);
		labelPanel.setPreferredSize(labelDim);
		labelPanel.setMaximumSize(labelDim);
		labelPanel.add(label);
		PanelFactory.setDockedLookAndFeel(labelPanel);

		panelInput.add(labelPanel);
		panelInput.add(m_PreOpPanel);
		panelInput.add(m_SimulatedPanel);
		panelInput.add(m_DeltaPanel);
		
		return panelInput;
	}
	
	private JPanel createOutputPanel(RxTextField textField){
		// On Enter, the text is read back as a Double and written again through setDoubleValue, so
		// the field shows RxTextField's own rendering of the parsed value.
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Double d = textField.getDoubleValue();
				textField.setDoubleValue(d);
			}
		});

		JPanel panel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		panel.setOpaque(true);
		panel.setBackground(Color.BLACK);
		panel.setForeground(Color.WHITE);
		panel.add(textField);

		PanelFactory.setDockedLookAndFeel(panel);

		return panel;

	}
	
	public void updateValues(SurgeryContainer surgeryContainer){
		
		AnatomicLandmarkAnnotation data = annotation_.getAnnotation();
		
		String preOp = "NaN";
		String simulated = "NaN";
		String difference = "NaN";
		
		DecimalFormat distFormat = new DecimalFormat("##.#");
		
		// Every field stays "NaN" when the annotation is invalid, when its type is neither 1 nor
		// 2, or when either value is NaN.
		if(data.isValid()){
			// type 1: angle, type 2: distance
			if(data.getType() == 1){
				double preOpValue = annotation_.getPreOpAngle(surgeryContainer);
				double simulatedValue = annotation_.getSimulatedAngle(surgeryContainer);


				if(!Double.isNaN(preOpValue) && !Double.isNaN(simulatedValue)){
					preOp = distFormat.format(Precision.round(preOpValue, 1));
					simulated = distFormat.format(Precision.round(simulatedValue, 1));
					// The difference is taken between the rounded values, so it always matches the
					// two numbers shown. For example, 12.34 and 15.26 display as 12.3 and 15.3,
					// with a delta of 3.0, which the "##.#" pattern prints as "3".
					difference = distFormat.format(Precision.round(simulatedValue, 1)-Precision.round(preOpValue, 1));	
				}
				
				
			}else if(data.getType() == 2){
				double preOpValue = annotation_.getPreOpDistance(surgeryContainer);
				double simulatedValue = annotation_.getSimulatedDistance(surgeryContainer);
				
				if(!Double.isNaN(preOpValue) && !Double.isNaN(simulatedValue)){
					preOp = distFormat.format(Precision.round(preOpValue, 1));
					simulated = distFormat.format(Precision.round(simulatedValue, 1));
					difference = distFormat.format(Precision.round(simulatedValue, 1)-Precision.round(preOpValue, 1));
				}
				
				
			}
		}
		m_PreOp.setText(preOp);
		m_Simulated.setText(simulated);
		m_Delta.setText(difference);
		
		
		
	}
	
	public boolean isSelected(){
		return isSelected_;
	}
	
	public void setSelected(boolean value){
		isSelected_ = value;
		updateBackgroundColor(isSelected_);
	}
	
	/**
	 * Selecting makes the fields opaque; deselecting only swaps the colours back and leaves them
	 * opaque.
	 */
	private void updateBackgroundColor(boolean isSelected){
		if(isSelected){
			m_PreOp.setBackground(Color.WHITE);
			m_PreOp.setForeground(Color.BLACK);
			m_PreOp.setOpaque(true);
			
			m_Simulated.setBackground(Color.WHITE);
			m_Simulated.setForeground(Color.BLACK);
			m_Simulated.setOpaque(true);
			
			m_Delta.setBackground(Color.WHITE);
			m_Delta.setForeground(Color.BLACK);
			m_Delta.setOpaque(true);

		}else{
			m_PreOp.setBackground(Color.BLACK);
			m_PreOp.setForeground(Color.WHITE);
			
			m_Simulated.setBackground(Color.BLACK);
			m_Simulated.setForeground(Color.WHITE);
			
			m_Delta.setBackground(Color.BLACK);
			m_Delta.setForeground(Color.WHITE);

		}
		
	}
}
