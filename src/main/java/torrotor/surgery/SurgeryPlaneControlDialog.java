/*
 * Shows a dialog with three horizontal sliders that move and tilt whichever SurgeryPlane was last
 * passed to setSelectedPlane. Each slider moves in integer steps from -100 to 100, and the getters
 * scale those steps into plane units: an offset and two angles in degrees. setSelectedPlane saves
 * the previous plane's raw slider positions, loads the new plane's positions, and installs a fresh
 * listener. That listener pushes every slider change into the plane as an offset plus two radians,
 * then asks the ray tracing panel to redraw. Until a plane has been selected, moving a slider
 * changes nothing.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

public class SurgeryPlaneControlDialog extends RxDialog
{
	/**
	 * Supplies the screen position used by setLocation and the rendering panel that is redrawn
	 * after each slider change.
	 */
	AbstractUI ui_;
	
	private static String title = "Plane Controls";
	protected ChangeListener offsetSliderChangeListener_;
	protected ChangeListener rotateXSliderChangeListener_;
	protected ChangeListener rotateYSliderChangeListener_;
	
	protected final JSlider offsetSlider_ = new JSlider(SwingConstants.HORIZONTAL, -100, 100, 0);
	protected final JSlider rotateXSlider_ = new JSlider(SwingConstants.HORIZONTAL, -100, 100, 0);
	protected final JSlider rotateYSlider_ = new JSlider(SwingConstants.HORIZONTAL, -100, 100, 0);
	
	protected final JLabel plusLabelOffset_ = new JLabel("+");
	protected final JLabel minusLabelOffset_ = new JLabel("-");

	protected final JLabel plusLabelRotateX_ = new JLabel("+");
	protected final JLabel minusLabelRotateX = new JLabel("-");
	protected final JLabel plusLabelRotateY_ = new JLabel("+");
	protected final JLabel minusLabelRotateY = new JLabel("-");

	private SurgeryPlane currentPlane_ = null;
	/**
	 * Each limits pair is {min, max} of the real value; only the constructor reads them, to derive
	 * the scale factors.
	 */
	private double offsetLimits_[] = new double[] { -15, 15 };
	private double rotXLimits_[] = new double[] { -15, 15 };
	private double rotYLimits_[] = new double[] { -15, 15 };

	/**
	 * Real units per slider step; each stays 1 until the end of the constructor.
	 */
	private double offsetScale_ = 1;
	private double rotateXScale_ = 1;
	private double rotateYScale_ = 1;
	
	/**
	 * The plane the sliders currently drive; changeListener_ is the one listener registered on all
	 * three sliders for it, kept so it can be removed when the selection changes.
	 */
	private SurgeryPlane selectedPlane_ = null;
	private ChangeListener changeListener_ = null;
	
	public SurgeryPlaneControlDialog(Window anc, AbstractUI ui, boolean modal,
			boolean largetitle, boolean isBlack)
	{
		super(anc, title, modal, largetitle, isBlack);
		ui_ = ui;

		JPanel layout = new JPanel();
		layout.setOpaque(false);
		layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		layout.setAlignmentX(Component.LEFT_ALIGNMENT);
		layout.setAlignmentY(Component.LEFT_ALIGNMENT);

		layout.add(Box.createVerticalStrut(8));
		layout.add(createSliderPanel());
		layout.add(Box.createVerticalStrut(8));
		
		m_OutermostPanel.add(layout);
		pack();
		
		// map the slider range of 200 steps onto the full limit span
		offsetScale_ = (Math.abs(offsetLimits_[0]) + Math.abs(offsetLimits_[1]))/200;
		// With limits {-15, 15} each scale is (15 + 15) / 200 = 0.15, so step 100 maps to 15 and
		// step -40 maps to -6.
		rotateXScale_ = (Math.abs(rotXLimits_[0]) + Math.abs(rotXLimits_[1]))/200;
		rotateYScale_ = (Math.abs(rotYLimits_[0]) + Math.abs(rotYLimits_[1]))/200;
	}

	/**
	 * Builds one panel per slider from an icon, the slider and its minus and plus labels, then
	 * lays the three panels side by side with 6 px gaps between them.
	 */
	protected JPanel createSliderPanel()
	{
		plusLabelOffset_.setFont(PanelFactory.m_SmallFont);
		plusLabelRotateX_.setFont(PanelFactory.m_SmallFont);
		plusLabelRotateY_.setFont(PanelFactory.m_SmallFont);
		minusLabelOffset_.setFont(PanelFactory.m_SmallFont);
		minusLabelRotateX.setFont(PanelFactory.m_SmallFont);
		minusLabelRotateY.setFont(PanelFactory.m_SmallFont);
		ImageIcon icon_move = ResImg3D.loadIcon("i_move_z2.png");
		ImageIcon icon_rotate_x = ResImg3D.loadIcon("i_rotate_x2.png");
		ImageIcon icon_rotate_y = ResImg3D.loadIcon("i_rotate_y2.png");

		JPanel offsetpanel = PanelFactory.createSliderPanel(icon_move,
				offsetSlider_,
				minusLabelOffset_,
				plusLabelOffset_);
		JPanel rotateXpanel = PanelFactory.createSliderPanel(icon_rotate_x,
				rotateXSlider_,
				minusLabelRotateX,
				plusLabelRotateX_);
		JPanel rotateYpanel = PanelFactory.createSliderPanel(icon_rotate_y,
				rotateYSlider_,
				minusLabelRotateY,
				plusLabelRotateY_);
		
		PanelFactory.setDockedLookAndFeel(offsetpanel);
		PanelFactory.setDockedLookAndFeel(rotateXpanel);
		PanelFactory.setDockedLookAndFeel(rotateYpanel);
		
		offsetSlider_.setToolTipText("Set plane offset");
		rotateXSlider_.setToolTipText("Rotate around X");
		rotateYSlider_.setToolTipText("Rotate around Y");
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setOpaque(false);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(offsetpanel);
		panel.add(Box.createRigidArea(new Dimension(6, 0)));
		panel.add(rotateXpanel);
		panel.add(Box.createRigidArea(new Dimension(6, 0)));
		panel.add(rotateYpanel);
		return panel;
	}

	/**
	 * Slider position times its scale, e.g. 20 * 0.15 = 3.0 with the default limits.
	 */
	public double getOffsetSliderValue()
	{
		return offsetSlider_.getValue() * offsetScale_;
	}
	
	/**
	 * The rotate getters return degrees; the plane listener converts them to radians before use.
	 */
	public double getRotateYSliderValue()
	{
		return rotateYSlider_.getValue() * rotateXScale_;
	}
	
	public double getRotateXSliderValue()
	{
		return rotateXSlider_.getValue() * rotateYScale_;
	}

	
	/**
	 * The same listener goes on all three sliders, so it fires for a change on any one of them and
	 * must read every value itself.
	 */
	public void addSliderChangeListener(ChangeListener listener)
    {
    	offsetSlider_.addChangeListener(listener);
    	rotateXSlider_.addChangeListener(listener);
    	rotateYSlider_.addChangeListener(listener);
    }

    public void removeSliderChangeListener(ChangeListener listener)
    {
    	offsetSlider_.removeChangeListener(listener);
    	rotateXSlider_.removeChangeListener(listener);
    	rotateYSlider_.removeChangeListener(listener);
    }
	
	@Override
	public void setLocation(Point p)
	{
		// Only p.y is used; x comes from the UI width instead, e.g. width 1200 and a 400 px wide
		// dialog give x = 1200 - 400 - 300 = 500, and the dialog's bottom edge lands at p.y.
		if (p == null)
			p = ui_.getLocationOnScreen();
		Dimension ss = ui_.getSize();
		Dimension cs = getSize();
		setLocation(ss.width - cs.width - 300, p.y - cs.height);
	}

	
	/**
	 * Nothing to apply on OK, because the listener already applies slider changes as they happen.
	 */
	@Override
	protected void onOK()
	{
	}

	@Override
	public void onCancel() {		
		
		super.onCancel();
		
	}


	@Override
	protected int getHelpCode()
	{
		// Returns -1 on every call.
		return -1;
	}
	
	public void setSelectedPlane(SurgeryPlane selectedPlane)
	{
		// Saves the outgoing plane's raw integer steps rather than scaled values, so switching
		// back restores the exact slider positions.
		if (selectedPlane_ != null)
			selectedPlane_.storeCurrentSliderValues(offsetSlider_.getValue(), rotateXSlider_.getValue(), rotateYSlider_.getValue());
		
		// The old listener reads selectedPlane_, so leaving it attached would push the positions
		// loaded below into the new plane and trigger redraws.
		if (changeListener_ != null)
			removeSliderChangeListener(changeListener_);
		
		selectedPlane_ = selectedPlane;
		// The argument must be non-null, since its stored positions are read directly here.
		offsetSlider_.setValue(selectedPlane_.getCurrentOffset());
		rotateXSlider_.setValue(selectedPlane_.getCurrentAngle1());
		rotateYSlider_.setValue(selectedPlane_.getCurrentAngle2());
		
		// On every change, reads all three sliders and converts both angles from degrees to
		// radians, then sets the ray tracing panel's update flag before repainting it.
		changeListener_ = new ChangeListener()
		{
		@Override
		public void stateChanged(ChangeEvent e) 
		{
			if (selectedPlane_ != null)
			{
				selectedPlane_.updateCoordinates(getOffsetSliderValue(), 
												 Math.toRadians(getRotateXSliderValue()), 
												 Math.toRadians(getRotateYSliderValue()));
				
				ui_.getRenderingPanel().m_RayTracingPanel.m_NeedToUpdateJava3D = true;
				ui_.getRenderingPanel().m_RayTracingPanel.repaint();
			}
		}};
		
		addSliderChangeListener(changeListener_);
	}
}
