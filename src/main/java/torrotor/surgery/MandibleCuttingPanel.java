/*
 * Offers two mandible osteotomies, BSSO and chin, as check boxes above the inherited root-point
 * group and button panel. checkIfEnabled must run first: it reads the landmark list and sets the
 * enable flags. init then sets up only the osteotomies those flags allow. Check-box toggles update
 * each osteotomy's selection and the mandible plane visibility, which works by setting bits in the
 * inherited surgical-plane Switch mask. updateDistance labels a root landmark with its nearest
 * distance to the planes of the ticked osteotomies.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

import javax.media.j3d.BranchGroup;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmark.Type;
import sellemex.types.CBoneSegment;

public class MandibleCuttingPanel extends CuttingPanel {

	private JCheckBox BSSO_cb;
	private JCheckBox Chin_cb;

	// Booleans to determine if an osteotomy is indeed possible to be carried out (check if enough root points are available)
	private boolean enableBSSO_ = false; 
	private boolean enableChin_ = false;
	
	// The actual osteotomies
	private OsteotomyBSSO BSSO_ = new OsteotomyBSSO();
	private OsteotomyChin Chin_ = new OsteotomyChin();

	public MandibleCuttingPanel( ActionController actionController, AutoCutPanel autoCutPanel) {
		super(actionController, autoCutPanel);
		
		createOsteotomyPanel();
	}
	
	public OsteotomyBSSO getBSSO() { return BSSO_; }
	public OsteotomyChin getGenioplasty() { return Chin_; }

	
	@Override
	public void init(SurgeryContainer surgeryContainer)
	{
		// The osteotomy setup below uses the inherited container, controller, renderer and switch
		// fields.
		super.init(surgeryContainer);
		
		if (enableBSSO_) {
			// The isEnabled guard stops a repeated init from running the init, enable and
			// initOsteotomy steps again; on the first pass those three run in that order.
			if (!BSSO_.isEnabled()) {
				BSSO_.init(surgeryContainer_, actionController_, rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_);
				BSSO_.enableOsteotomy();
				BSSO_.initOsteotomy();
			}
		}
		
		if (enableChin_) {
			if (!Chin_.isEnabled()) {
				Chin_.init(surgeryContainer_, actionController_, rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_);
				Chin_.enableOsteotomy();
				Chin_.initOsteotomy();
			}
		}
		
		// Set even when neither osteotomy is enabled; resetOsteotomies does nothing until this is
		// true.
		initDone_ = true;

	}
	
	
	public void createOsteotomyPanel() {
		
		// The osteotomy objects create the check boxes, and only their look is set here.
		BSSO_cb = BSSO_.createCheckBox();
		Chin_cb = Chin_.createCheckBox();
		
		BSSO_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		BSSO_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		BSSO_cb.setForeground(LAFConstants.GREY0);
		BSSO_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

		
		Chin_cb.setForeground(LAFConstants.GREY0);
		Chin_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		Chin_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		Chin_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

		
		addActionListeners();
		
		// All four sizes are set to width by 23, so BoxLayout can neither stretch nor shrink these
		// rows.
		Dimension d = new Dimension(dim_.width, 23);

		// Panels for two-column design consisting of empty panels
		JPanel panel_BSSO = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel_BSSO.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel_BSSO.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel_BSSO.add(Box.createHorizontalStrut(5));
		panel_BSSO.add(BSSO_cb);
		panel_BSSO.setSize(d); panel_BSSO.setPreferredSize(d); panel_BSSO.setMaximumSize(d); panel_BSSO.setMinimumSize(d);
		
		JPanel panel_chin = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel_chin.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel_chin.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel_chin.add(Box.createHorizontalStrut(5));
		panel_chin.add(Chin_cb);
		panel_chin.setSize(d); panel_chin.setPreferredSize(d); panel_chin.setMaximumSize(d); panel_chin.setMinimumSize(d);

		// Master panel for the buttons
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setOpaque(false);
		
		// Stacked top to bottom: BSSO row, chin row, gap, root-point group, gap, buttons, gap.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setAlignmentX(Component.CENTER_ALIGNMENT);

		add(panel_BSSO );
		add(panel_chin);
		add(Box.createVerticalStrut(8));
		add(rootPointObjGroupContainer_);
		add(Box.createVerticalStrut(4));
		add(buttonPanel);
		add(Box.createVerticalStrut(4));
		
	}
	
	private void addActionListeners() {
		
		BSSO_cb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JCheckBox cb = ((JCheckBox)ae.getSource());	
				BSSO_.setSelected(cb.isSelected());

				updateTemplateVisibility(true);
				
				// The nothing-selected state is true only when both osteotomies are unticked.
				if (!BSSO_.isSelected() && !Chin_.isSelected()) setNothingSelected(true);
				else  setNothingSelected(false);
			}
		});	
		
		Chin_cb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JCheckBox cb = ((JCheckBox)ae.getSource());					
				Chin_.setSelected( cb.isSelected());
				
				updateTemplateVisibility(true);

				if (!BSSO_.isSelected() && !Chin_.isSelected()) setNothingSelected(true);
				else  setNothingSelected(false);
			}
		});	
		
	}
	
	
	/**
	 * Returns -1 if neither osteotomy can be enabled, 1 if both can and 0 if exactly one can. The
	 * flags are only ever set to true here, and only resetOsteotomies clears them, so results
	 * build up across calls.
	 */
	public int checkIfEnabled(ArrayList<AnatomicLandmark> anatomicLandmarks) {		
				
		// For mandible, check for roots: molar1_left, molar1_right, molar2_left, molar2_right, occlusion_left, occlusion_front, occlusion_right, pogonion
		
		Point3d molar1_left = null;
		Point3d molar2_left = null;
		Point3d molar1_right = null;
		Point3d molar2_right = null;
		Point3d pogonion = null;
		Point3d occL = null;
		Point3d occR = null;
		Point3d occF = null;
		
		// If a landmark type appears more than once, the last one in the list wins; a null point
		// counts as missing.
		for (Iterator<AnatomicLandmark> it = anatomicLandmarks.iterator(); it.hasNext();) {    
			AnatomicLandmark sp = it.next();
			if (sp.getType() == Type.MOLAR1_LOWER_LEFT) molar1_left = sp.getPoint();
			if (sp.getType() == Type.MOLAR2_LOWER_LEFT) molar2_left = sp.getPoint();
			if (sp.getType() == Type.MOLAR1_LOWER_RIGHT) molar1_right = sp.getPoint();
			if (sp.getType() == Type.MOLAR2_LOWER_RIGHT) molar2_right = sp.getPoint();
			if (sp.getType() == Type.POGONION) pogonion = sp.getPoint();
			if (sp.getType() == Type.OCCLUSION_POINT_FRONT) occF = sp.getPoint();
			if (sp.getType() == Type.OCCLUSION_POINT_LEFT) occL = sp.getPoint();
			if (sp.getType() == Type.OCCLUSION_POINT_RIGHT) occR = sp.getPoint();
		}
		
		// BSSO needs all seven of these points (both first and second lower molars plus the three
		// occlusion points); pogonion is not required for it.
		if (molar1_left != null && molar2_left != null && molar1_right != null && molar2_right != null && occL != null && occF != null && occR != null) {
			enableBSSO_ = true;
		}
		
		// The chin osteotomy depends on pogonion alone.
		if (pogonion != null) {
			enableChin_ = true;
		}
		
		if (enableBSSO_ == false && enableChin_ == false) {
			return -1;
		} else if (enableBSSO_ == true && enableChin_ == true) {
			return 1;
		} else {
			return 0;
		}
		
		
	}
	
	
	public void updateTemplateVisibility(boolean repaint) {

		boolean visible = true;

		// The segment looked up by index 7 counts as visible if it, or any of the child segments
		// returned for true, is visible.
		CBoneSegment mandible = surgeryContainer_.getSpecificSegment(7);
		ArrayList<CBoneSegment> childs = mandible.getChildSegments(true);
		if (!mandible.isVisible()) visible = false;

		// if mandible itself is not visible, the templates stay visible as long as one of its child segments is visible
		if (!visible)
		{
			boolean childVisible = false;
			for(CBoneSegment segment :childs)
			{
				if(segment.isVisible())
				{
					childVisible = true;
					break;
				}
			}
			visible = childVisible;
		}

		updateMandiblePlanesVisibility(visible, repaint);
	}
	
	
	public void resetOsteotomies() {
				
		// Both flags are cleared, so checkIfEnabled must run again before the next init can set
		// the osteotomies up.
		if (initDone_ == true) {
			enableBSSO_ = false;
			enableChin_ = false;
			
			BSSO_.resetOsteotomy();
			Chin_.resetOsteotomy();
			
		}
		
	}
	
	
	public void setDefaultOsteotomies() {
		
		// Each enabled osteotomy gets a default selection: BSSO on, chin off.
		if (BSSO_.isEnabled()) {
			BSSO_.setSelected(true);
		}
		if (Chin_.isEnabled()) {
			Chin_.setSelected(false);
		}
		
	}
	
	
	public void updateMandiblePlanesVisibility(boolean value, boolean repaint)
	{
		// Each enabled osteotomy's plane bit becomes value AND its selection; a branch group that
		// is not a child of the switch is skipped. The mask is written back with setChildMask so
		// the switch applies it.
		if (BSSO_.isEnabled()) {
			BranchGroup bg = BSSO_.getBranchGroup();
			boolean visible = value;
			if (!BSSO_.isSelected()) visible = false;
			if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0)
			{
				BitSet mask = surgicalPlaneSwitch_.getChildMask();
				mask.set( surgicalPlaneSwitch_.indexOfChild(bg), visible );
				surgicalPlaneSwitch_.setChildMask( mask );
			}
		}
		
		if (Chin_.isEnabled()) {
			BranchGroup bg = Chin_.getBranchGroup();
			boolean visible = value;
			if (!Chin_.isSelected()) visible = false;
			if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0)
			{
				BitSet mask = surgicalPlaneSwitch_.getChildMask();
				mask.set( surgicalPlaneSwitch_.indexOfChild(bg), visible );
				surgicalPlaneSwitch_.setChildMask( mask );
			}
		}
		
		// The renderer is flagged to refresh its Java3D scene every time; an immediate repaint
		// happens only when requested.
		rendererPanelRT_.getRayTracingPanel().m_NeedToUpdateJava3D = true;
		
		if(repaint) rendererPanelRT_.getRayTracingPanel().repaint();
		
	}
	
	
	public void updateDistance( AnatomicLandmark root )
	{
		
		// 10000 is a sentinel meaning no distance found yet.
		double minDist = 10000;
		
		// Uses the check box state, not the osteotomy's own selection flag.
		if (BSSO_cb.isSelected()) {
			
			double d = BSSO_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			// -1 from an osteotomy means it produced no distance and is ignored. For example, with
			// BSSO at 3.2 and chin at 7.5, minDist becomes 3.2.
			if (d != -1 && d < minDist) minDist = d;

		}
		
		if (Chin_cb.isSelected()) {
			
			double d = Chin_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			if (d != -1 && d < minDist) minDist = d;

		}
		
		// If no osteotomy is ticked, or both return -1, the annotation reads "NaN"; a distance of
		// 10000 or more gives "NaN" too.
		if (minDist < 10000) {
			
			String result = DistanceFormat.format(minDist) + " mm";
			root.getCAnnotation().setMeasurementResult( result );
			
		} else
		{
			root.getCAnnotation().setMeasurementResult( "NaN" );
		
		}
		
	}
	
	
	public void attachPlanes() {
		
		// Only enabled osteotomies attach their plane groups.
		if (BSSO_.isEnabled()) BSSO_.attachPlaneBranchGroup();
		if (Chin_.isEnabled()) Chin_.attachPlaneBranchGroup();
		
	}
	
	public void resetPlaneColors() {
		
		// Unlike attachPlanes, this resets both osteotomies whether they are enabled or not.
		BSSO_.resetPlaneColors();
		Chin_.resetPlaneColors();
		
	}
	
	
	
}
