/*
 * Builds one row of three number spinners: an offset in mm and two angles in degrees, each limited
 * to -15..15, laid out in a one-row, three-column SpringLayout grid. Hovering over the row marks
 * its SurgeryPlane as selected and darkens the background. Leaving the row clears that selection
 * unless the pointer is still inside it. Other code reads or listens to the spinners through the
 * getters; the row itself never writes their values into the plane.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.Border;

import belsatec.implant.SpringUtilities;
import belsatec.uikit.UITools;

import belsatec.uikit.RoundedBorder;

import ralradex.tools.RxLogWriter;

public class SurgeryPlaneControlPanel extends JPanel implements MouseListener
{
	Dimension dim_ = new Dimension(60, 15);

	private SpinnerNumberModel spinnerModel_offset_;
	private SpinnerNumberModel spinnerModel_angle1_;
	private SpinnerNumberModel spinnerModel_angle2_;
	private JSpinner spinner_offset_;
	private JSpinner spinner_angle1_;
	private JSpinner spinner_angle2_;

	private boolean addSpace_ = true;
	private int space_ = 3;
	
	/**
	 * Fixed row height that the constructor forces onto the given dimension.
	 */
	private int height_ = 25;
	
	private Dimension spinnerSize_ = new Dimension(55, 16);

	private SurgeryPlane plane_ = null;
	private SurgeryUI ui_ = null;

	private boolean mouseIsOverSpinner = false;
	public SurgeryPlaneControlPanel (Dimension dim)
	{
		dim_ = dim;
		// dim_ is the caller's own Dimension object, so the caller sees its height changed to 25.
		dim_.height = height_;
		
		setLayout(new SpringLayout());
		
        setPreferredSize(dim_);
        setMaximumSize(dim_);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setAlignmentX(LEFT_ALIGNMENT);
		setAlignmentY(LEFT_ALIGNMENT);
		
		// The spinners must exist before makeCompactGrid, which arranges the panel's three
		// children into one row of three cells.
		createPanel();
		
        SpringUtilities.makeCompactGrid(this, 1, 3, space_, 0, 5, 0);

        addMouseListener(this);
        
	}
	
	/**
	 * Both setSurgeryUI and setPlane must be called before hovering has any effect; see
	 * setSelected.
	 */
	public void setSurgeryUI(SurgeryUI ui)
	{
		ui_ = ui;
	}
	
	public void setPlane(SurgeryPlane plane)
	{
		plane_ = plane;
	}
	
	/**
	 * Only the constructor's grid call reads space_, so a value set afterwards does not change the
	 * layout.
	 */
	public void setSpace(int space)
	{
		space_ = space;
	}
	
	public JSpinner getOffsetSpinner(){ return spinner_offset_; }
	public JSpinner getAngleSpinner1(){ return spinner_angle1_; }
	public JSpinner getAngleSpinner2(){ return spinner_angle2_; }
	
	public SpinnerNumberModel getOffsetSpinnerModel(){ return spinnerModel_offset_; }
	public SpinnerNumberModel getAngleSpinnerModel1(){ return spinnerModel_angle1_; }
	public SpinnerNumberModel getAngleSpinnerModel2(){ return spinnerModel_angle2_; }
	
	public void createPanel()
	{
		// The model holds doubles; the float step is widened to double.
		spinnerModel_offset_ = new SpinnerNumberModel(0.00, -15, 15, 0.1f);
		spinner_offset_ = addSpinner(this, spinnerModel_offset_, "mm");
		
		spinner_offset_.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent me)
			{
				RxLogWriter.LOG.error("Mouse over spinner");
			}
		});
		
		spinnerModel_angle1_ = new SpinnerNumberModel(0.00, -15, 15, 0.5f);
		spinner_angle1_ = addSpinner(this, spinnerModel_angle1_, "\u00B0");
		spinnerModel_angle2_ = new SpinnerNumberModel(0.00, -15, 15, 0.5f);
		spinner_angle2_ = addSpinner(this, spinnerModel_angle2_, "\u00B0");
	}
	
	/**
	 * Wraps the spinner in a bordered panel followed by its unit label, adds that pair to the
	 * given panel, and returns the spinner so the caller can keep it.
	 */
	private JSpinner addSpinner(JPanel panel, SpinnerNumberModel spinner_number_model, String label)
	{
		JPanel spinnerPanel = new JPanel();
		spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.X_AXIS));
		spinnerPanel.setOpaque(false);
		
		JLabel l = new JLabel(label);
		
		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		JSpinner spinner = new JSpinner(spinner_number_model);
		spinner.setAlignmentX(LEFT_ALIGNMENT);

	    // Equal preferred, minimum and maximum sizes stop BoxLayout from stretching or shrinking
	    // the spinner.
	    spinner.setPreferredSize(spinnerSize_);
	    spinner.setMinimumSize(spinnerSize_);
	    spinner.setMaximumSize(spinnerSize_);
	    
	    wrapper.add(spinner);
		
		l.setLabelFor(spinner);
		
        // Empty padding sits outside a white rounded outline, and clearing the spinner's own
        // border below leaves only that outline visible.
        Border outer = BorderFactory.createEmptyBorder(4, 8, 4, 8);
        wrapper.setBorder(BorderFactory.createCompoundBorder(outer,
        		RoundedBorder.createRoundedBorder(8, 4.0f, Color.WHITE, null)));
        
        spinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        // The editor format shows values with one decimal place.
        JSpinner.NumberEditor numberEditor = new JSpinner.NumberEditor(spinner, "0.0");
        spinner.setEditor(numberEditor);
        
		spinnerPanel.add(wrapper);
		spinnerPanel.add(l);
		panel.add(spinnerPanel);
	    
	    return spinner;
	}
	
	
	/**
	 * Does nothing, not even change the background, until both the plane and the UI have been set.
	 */
	private void setSelected(boolean selected)
	{
		if (plane_ != null && ui_ != null)
		{
			boolean selectionChanged = plane_.setSelected(selected);
			if (selected)
			{
				setBackground(UITools.DEFAULT_BACKGROUND_COLOR.darker());
			}
			else
			{
				setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			}
			
			// Redraws only when the plane reports that its selection state changed, so repeated
			// enter events do not re-render.
			if (selectionChanged)
				ui_.getRenderingPanel().updateJava3D();
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{}

	@Override
	public void mousePressed(MouseEvent e)
	{}

	@Override
	public void mouseReleased(MouseEvent e)
	{}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		setSelected(true);
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// The row gets an exit also when the pointer moves onto one of its spinners, which
		// lies inside the row.
		mouseIsOverSpinner = contains(e.getPoint());
		// contains tests the point in this panel's own coordinates; while the pointer is still
		// inside, the row stays selected.
		if (!mouseIsOverSpinner)
			setSelected(false);
		
	}
	
}
