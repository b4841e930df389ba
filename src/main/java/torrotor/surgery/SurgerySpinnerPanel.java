/*
 * Builds the "Move Segments" side panel of the surgery tool. It holds six fields with increment
 * buttons that rotate and translate the selected bone segments, one field that rotates around a
 * mandible rotation axis, a browser for choosing the rotation center, and a row with the
 * rotation-center toggle, Reset and Save Position buttons. Two radio buttons pick the move type,
 * put a default segment set into the UI tree selection, and make one group of fields editable
 * while locking the other. When a field fires its action, the value is clamped to the field's
 * range, and unless _updateSegmentTransform is false, the segment matrix is rebuilt through
 * SegmentRotationEntity from all field values and the selected rotation center. Edits have no
 * effect until setSelectedSegment has created an entity, and initMoveModePanel must run to load
 * the rotation centers and choose the starting mode.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.surgery.SegmentRotationEntity;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class SurgerySpinnerPanel extends JPanel implements ModelChangeListener{
	
	/**
	 * Owning surgery UI. It supplies the renderer, the surgery container, the tree selection
	 * calls, the main frame, the mandible rotation axis and the operation-state saving used
	 * throughout this panel.
	 */
	private SurgeryUI ui_;
	
	/**
	 * Size every sub-panel is pinned to. The width fixes all rows; the height sets the six-field
	 * row (height + 4) and the mandible row (a third of the height + 4).
	 */
	private Dimension m_Dim;
	private RendererPanelRT m_RendererPanel;
	
	private SurgeryContainer surgeryContainer_;
	private ActionController actionController_;
	
	/**
	 * Text fields holding the move values. Translations are limited to -100..100, rotations to
	 * -180..180, and the mandible angle to -10..10.
	 */
	private RxTextField m_SpinnerValueTrX;
	private RxTextField m_SpinnerValueTrY;
	private RxTextField m_SpinnerValueTrZ;
	private RxTextField m_SpinnerValueRotX;
	private RxTextField m_SpinnerValueRotY;
	private RxTextField m_SpinnerValueRotZ;
	private RxTextField m_SpinnerValueMandibleRotation;
	
	private JPanel m_SpinnerPanelTrX;
	private JPanel m_SpinnerPanelTrY;
	private JPanel m_SpinnerPanelTrZ;
	private JPanel m_SpinnerPanelRotX;
	private JPanel m_SpinnerPanelRotY;
	private JPanel m_SpinnerPanelRotZ;
	private JPanel m_SpinnerPanelMandibleRotation;
	
	/**
	 * Increment panels step their field by 0.5. These are the components whose editability
	 * enableSelectedSegmentControls and enableMandibleRotationControls switch.
	 */
	private IncrementPanel m_IncrementPanelTrX;
	private IncrementPanel m_IncrementPanelTrY;
	private IncrementPanel m_IncrementPanelTrZ;
	private IncrementPanel m_IncrementPanelRotX;
	private IncrementPanel m_IncrementPanelRotY;
	private IncrementPanel m_IncrementPanelRotZ;
	private IncrementPanel m_IncrementPanelMandibleRotation;
	
	/**
	 * Guard read by needToUpdateTransform. While it is false, field actions still clamp their
	 * values but do not recompute the segment matrix. setSelectedSegment and updateValues clear it
	 * around their own resets of the fields and set it back to true afterwards.
	 */
	boolean _updateSegmentTransform = true;
	
	/**
	 * Shared by all instances. It shows up to two decimals and drops trailing zeros, so 0.0 is
	 * written as "0" and 1.5 as "1.5".
	 */
	public static DecimalFormat spinnerFormat = new DecimalFormat("##.##");
	
	/**
	 * Entity for the segments the fields currently move. It is null while no segment is selected;
	 * Reset and calculateNewMatrix check for that.
	 */
	SegmentRotationEntity selectedSegmentsRotationEntity = null;
	
	private JToggleButton moveRotationCenterButton_;
	
	
	/**
	 * Browser listing the rotation centers. It lives inside rotationPointObjGPanel_, which is the
	 * scrollable wrapper whose size updateRotationPointPanelSize adjusts.
	 */
	private ObjectBrowserGroupGeneric rotationPointObjGrp_;
	private JPanel rotationPointObjGPanel_;
	/**
	 * Preferred size of this panel measured while the browser panel was hidden.
	 * updateRotationPointPanelSize adds the browser height on top of it.
	 */
	private Dimension controlPanelSize_;
	
	/**
	 * Default centers come from landmark group 6, and user-set centers come from
	 * getRotationCenters. Both lists are reloaded by initMoveModePanel and by model event 40, and
	 * both are null before the first load.
	 */
	ArrayList<AnatomicLandmark> defaultRotationCenters_;
	ArrayList<AnatomicLandmark> userSetRotationCenters_;
	
	
	/**
	 * Starts at -1 so that the first click on either radio button always runs its handler.
	 * Afterwards it holds one of the SegmentRotationEntity move types and is passed to
	 * calculateNewSegmentMatrix.
	 */
	private int currentMoveType_ = -1; 
		
	private JRadioButton buttonAroundCondyles_ = new JRadioButton("Rotate around condyles");
	private JRadioButton buttonSelectedSegments_ = new JRadioButton("Move selected segments");
	
	/**
	 * Controls of the two-jaw save dialog. They are recreated each time that dialog opens and are
	 * read again by the save thread after OK.
	 */
	JRadioButton maxilla_first_;
	JRadioButton mandible_first_;
	JCheckBox save_position_with_intermediate_;
	JCheckBox save_position_;
	
	/**
	 * Builds all sub-panels and registers this panel as a model change listener on the container's
	 * action controller. The ui must already provide a renderer and a container whose
	 * m_ActionController is set. The rotation-center panel stays hidden until initMoveModePanel.
	 */
	public SurgerySpinnerPanel(SurgeryUI ui, Dimension dim, ImageController imageController) {
		
		m_Dim = dim;
		ui_ = ui;
		
		m_RendererPanel = ui_.getRenderingPanel();
		surgeryContainer_ = ui_.getSurgeryContainer();
		actionController_ = surgeryContainer_.m_ActionController;
		actionController_.addModelChangeListener(this);
		
		JPanel selectedSegmentPanel = new JPanel();
		selectedSegmentPanel.setLayout(new BoxLayout(selectedSegmentPanel, BoxLayout.Y_AXIS));
		selectedSegmentPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		selectedSegmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectedSegmentPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    selectedSegmentPanel.setAlignmentX(CENTER_ALIGNMENT);
		
		JPanel spinnerPanel = new JPanel();
		spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.X_AXIS));
		spinnerPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		spinnerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		spinnerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    spinnerPanel.setAlignmentX(CENTER_ALIGNMENT);
		
	    JPanel angleInputPanel = createAngleInputPanel();
	    JPanel translationInputPanel = createTranslationInputPanel();
	    
	    spinnerPanel.add(angleInputPanel);
	    spinnerPanel.add(translationInputPanel);
		// Setting the preferred, maximum, minimum and current size to the same value stops the
		// vertical BoxLayout from stretching or squeezing the row. The extra 4 pixels are added to
		// the given height.
		Dimension fixedSpinnerPanelDim = new Dimension(m_Dim.width, m_Dim.height+4);
		spinnerPanel.setPreferredSize(fixedSpinnerPanelDim);
		spinnerPanel.setMaximumSize(fixedSpinnerPanelDim);
		spinnerPanel.setMinimumSize(fixedSpinnerPanelDim);
		spinnerPanel.setSize(fixedSpinnerPanelDim);
		
		selectedSegmentPanel.add(createRadioButtonPanel(buttonSelectedSegments_, m_Dim));
	    selectedSegmentPanel.add(spinnerPanel);
		
		//mandible rotation
		spinnerPanel = new JPanel();
		spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.X_AXIS));
		spinnerPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		spinnerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		spinnerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	    spinnerPanel.setAlignmentX(CENTER_ALIGNMENT);
	   
	    
	    JPanel mandibleRotationInputPanel = createMandibleRotationInputPanel();
	    spinnerPanel.add(mandibleRotationInputPanel);
	    
		// The mandible row is a third of the height plus 4, truncated to an int. For example, a
		// height of 90 gives 90 / 3.0 + 4 = 34 pixels.
		fixedSpinnerPanelDim = new Dimension(m_Dim.width, (int)(m_Dim.height/3.0+4));
		spinnerPanel.setPreferredSize(fixedSpinnerPanelDim);
		spinnerPanel.setMaximumSize(fixedSpinnerPanelDim);
		spinnerPanel.setMinimumSize(fixedSpinnerPanelDim);
		spinnerPanel.setSize(fixedSpinnerPanelDim);
		
	    
		JPanel mandibleRotationPanel = new JPanel();
		mandibleRotationPanel.setLayout(new BoxLayout(mandibleRotationPanel, BoxLayout.Y_AXIS));
		mandibleRotationPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		mandibleRotationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mandibleRotationPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		mandibleRotationPanel.setAlignmentX(CENTER_ALIGNMENT);
		mandibleRotationPanel.add(createRadioButtonPanel(buttonAroundCondyles_, m_Dim));
		mandibleRotationPanel.add(spinnerPanel);
		
		// The group makes the two move-type radio buttons mutually exclusive. Nothing is selected
		// until initMoveModePanel selects one of them.
		ButtonGroup group = new ButtonGroup();
		group.add(buttonSelectedSegments_);
		group.add(buttonAroundCondyles_);
		
		buttonAroundCondyles_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		buttonSelectedSegments_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		buttonAroundCondyles_.setForeground(LAFConstants.GREY0);
		buttonSelectedSegments_.setForeground(LAFConstants.GREY0);
		buttonAroundCondyles_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonSelectedSegments_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		
		buttonSelectedSegments_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Acts only on a real change of mode, so clicking the button that is already
				// selected keeps the user's current tree selection and editable fields.
				if(currentMoveType_ != SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS) {
					// The default list is empty unless both segment 8 and segment 4 exist. The
					// tree is cleared first so that only the listed segments end up selected.
					ArrayList<CBoneSegment> segmentList = getDefaultSelectedSegments();
					
					ui_.clearTreeSelection();
					
					ui_.setSegmentSelectionManually(segmentList);
					
					currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
					enableSelectedSegmentControls();
				}
			}
		});
		buttonAroundCondyles_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(currentMoveType_ != SegmentRotationEntity.MOVE_TYPE_MANDIBLE_ROTATION) {
					ArrayList<CBoneSegment> segmentList = getMandibleRotationSegments();
					
					// Unselect potentially already selected segment in the browser, when rotating
					// around the condyle is activated. After this only segments that are part
					// of the rotation are selected. 
					ui_.clearTreeSelection();
					
					ui_.setSegmentSelectionManually(segmentList);
					
					// The move type is stored before the controls are switched, so the next field
					// edit is already computed as a condyle rotation.
					currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_MANDIBLE_ROTATION;
					enableMandibleRotationControls();
				}
			}
		});
		
	    
	    // Starts hidden. initMoveModePanel and updateRotationPointObjectBrowser make it visible
	    // once centers exist.
	    rotationPointObjGPanel_ = createRotationPointObjGroupPanel();
	    rotationPointObjGPanel_.setVisible(false);
		
	    JPanel buttonPanel = createButtonPanel();
	    
	    JPanel titlePanel = createTitlePanel(dim);
	    
	    
	    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    this.setAlignmentY(Component.TOP_ALIGNMENT); 
		this.setAlignmentX(Component.CENTER_ALIGNMENT); // Align the panel in the container
	    this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	   
	    // Add all panels in the specific order
	    this.add(titlePanel);
	    this.add(selectedSegmentPanel);
	    this.add(Box.createVerticalStrut(8));
	    this.add(mandibleRotationPanel);
	    this.add(Box.createVerticalStrut(8));
	    this.add(rotationPointObjGPanel_);
	    this.add(Box.createVerticalStrut(8));
	    this.add(buttonPanel);
	    this.add(Box.createVerticalStrut(8));
	    
	    
	    // BoxLayout counts the hidden rotation-center panel as zero height, so this base size
	    // leaves the browser out. Only the width is forced to m_Dim.width.
	    controlPanelSize_ = new Dimension(this.getPreferredSize());
	    controlPanelSize_.width=m_Dim.width;
	    this.setPreferredSize(controlPanelSize_);
	    this.setMaximumSize(controlPanelSize_);
	    
	}

	/**
	 * The two modes are exclusive. Here the six move fields become editable and the mandible field
	 * is locked; enableMandibleRotationControls does the reverse.
	 */
	private void enableSelectedSegmentControls() {
		m_IncrementPanelMandibleRotation.setEditable(false);
		m_IncrementPanelTrX.setEditable(true);
		m_IncrementPanelTrY.setEditable(true);
		m_IncrementPanelTrZ.setEditable(true);
		m_IncrementPanelRotX.setEditable(true);
		m_IncrementPanelRotY.setEditable(true);
		m_IncrementPanelRotZ.setEditable(true);
	}

	private void enableMandibleRotationControls() {
		m_IncrementPanelMandibleRotation.setEditable(true);
		m_IncrementPanelTrX.setEditable(false);
		m_IncrementPanelTrY.setEditable(false);
		m_IncrementPanelTrZ.setEditable(false);
		m_IncrementPanelRotX.setEditable(false);
		m_IncrementPanelRotY.setEditable(false);
		m_IncrementPanelRotZ.setEditable(false);
	}
	
	/**
	 * Wraps one radio button in a dark strip. The strip keeps its natural height, but its width is
	 * pinned to m_Dim.width so it lines up with the spinner rows.
	 */
	private JPanel createRadioButtonPanel(JRadioButton button, Dimension dim) {
		
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		buttonPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
	    buttonPanel.setAlignmentX(CENTER_ALIGNMENT);  
		
		
		
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		buttonPanel.add(button);
		
		//set final size
		Dimension d = buttonPanel.getPreferredSize();
		d.width = m_Dim.width;
		buttonPanel.setPreferredSize(d);
		buttonPanel.setMaximumSize(d);
		buttonPanel.setMinimumSize(d);
		buttonPanel.setSize(d);
		
		return buttonPanel;
	}

	/**
	 * If segment 8 exists, the list holds segments 12 and 15 when they are present, and segment 8
	 * itself is not added. Otherwise the list holds segment 7 as returned by the container,
	 * followed by segment 4 when present. The result can therefore have zero to two entries.
	 */
	private ArrayList<CBoneSegment> getMandibleRotationSegments() {
		ArrayList<CBoneSegment> mandibleRotationSegmentList = new ArrayList<CBoneSegment>();
		CBoneSegment mandibleMiddle = surgeryContainer_.getSpecificSegment(8);
		if(mandibleMiddle != null) {
			CBoneSegment ramusLeft = surgeryContainer_.getSpecificSegment(12);
			if(ramusLeft != null) {
				mandibleRotationSegmentList.add(ramusLeft);
			}
			
			CBoneSegment ramusRight = surgeryContainer_.getSpecificSegment(15);
			if(ramusRight != null) {
				
				mandibleRotationSegmentList.add(ramusRight);
			}
		}
		else {
			CBoneSegment mandible = surgeryContainer_.getSpecificSegment(7);
			mandibleRotationSegmentList.add(mandible);
			CBoneSegment maxillaMiddle = surgeryContainer_.getSpecificSegment(4);
			if(maxillaMiddle != null) {
				
				mandibleRotationSegmentList.add(maxillaMiddle);
			}
			
		}
		
		return mandibleRotationSegmentList;
	}

	/**
	 * Returns segments 8 and 4, in that order, only when both exist. Otherwise it returns an empty
	 * list.
	 */
	private ArrayList<CBoneSegment> getDefaultSelectedSegments() {
		ArrayList<CBoneSegment> selectedSegmentList = new ArrayList<CBoneSegment>();
		
		
		CBoneSegment mandibleMiddle = surgeryContainer_.getSpecificSegment(8);
		CBoneSegment maxillaMiddle = surgeryContainer_.getSpecificSegment(4);
		if(mandibleMiddle!=null && maxillaMiddle!=null) {
			selectedSegmentList.add(mandibleMiddle);
			selectedSegmentList.add(maxillaMiddle);
		}
		
		
		return selectedSegmentList;
	}
	
	/**
	 * Loads both rotation-center lists and gives the volume center a point if it has none. It then
	 * selects the default center, chooses the starting move mode, and shows and sizes the browser.
	 * The constructor must have run first.
	 */
	public void initMoveModePanel() {
		defaultRotationCenters_ = actionController_.getAnatomicLandmarks(6);
		userSetRotationCenters_ = actionController_.getRotationCenters();
		
		// Set the additional volume center as a value if not assigned
		for(AnatomicLandmark center : defaultRotationCenters_) {
			// A volume center without a point gets the middle voxel of the root volume, converted
			// to world coordinates. For example, a root size of 512×512×400 gives the voxel (256,
			// 256, 200). setActiveLandmark is called before addAnatomicLandmark receives the
			// computed point under "SU" in group 6.
			if(center.getType() == AnatomicLandmark.Type.VOLUME_CENTER && center.getPoint() == null){
				actionController_.setActiveLandmark(center, 6);
				Point3d center_point = surgeryContainer_.getRootSegment().getVoxelPointAsWorldPoint(
						new Point3d(surgeryContainer_.getRootSegment().getRootSizeX()/2.0,
							surgeryContainer_.getRootSegment().getRootSizeY()/2.0,
							surgeryContainer_.getRootSegment().getRootSizeZ()/2.0)
				);
				
				center = actionController_.addAnatomicLandmark("SU", center_point, 6, surgeryContainer_.getRootSegment());
			}
		}
		
		// Passing null selects the located upper-incisives center if there is one, and otherwise
		// the volume center.
		setSelectedRotationCenter(null);
		
		
		//set default selected segments
		CBoneSegment mandibleMiddle = surgeryContainer_.getSpecificSegment(8);
		CBoneSegment maxillaMiddle = surgeryContainer_.getSpecificSegment(4);
		// Same test as getDefaultSelectedSegments, so the list selected in this branch always has
		// both segments.
		if(mandibleMiddle!=null && maxillaMiddle!=null) {
			ArrayList<CBoneSegment> selectedSegmentList = getDefaultSelectedSegments();
			//set selection
			ui_.clearTreeSelection();
			ui_.setSegmentSelectionManually(selectedSegmentList);
		    currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		    enableSelectedSegmentControls();
		    // setSelected does not fire an ActionEvent, so the radio handler does not run here.
		    // That is why the move type and controls are set directly just above.
		    buttonSelectedSegments_.setSelected(true);
		}
		else {
			ArrayList<CBoneSegment> segmentList = getMandibleRotationSegments();
			//set selection
			ui_.clearTreeSelection();
			ui_.setSegmentSelectionManually(segmentList);
			
			
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_MANDIBLE_ROTATION;
		    enableMandibleRotationControls();
		    buttonAroundCondyles_.setSelected(true);
		}
		
		rotationPointObjGPanel_.setVisible(true);
		
		// The browser is filled before it is sized, because updateRotationPointPanelSize reads the
		// group height that init produces.
		updateRotationPointObjectBrowser();
		updateRotationPointPanelSize();
	}

	/**
	 * Title strip with the label "Move Segments", 20 pixels high and as wide as the given
	 * dimension, with a 6-pixel left inset.
	 */
	private JPanel createTitlePanel(Dimension dim) {
		
		JLabel textLabel = new JLabel("Move Segments");
	    textLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	    textLabel.setFont(Osteotomy.boldFont_);
	    textLabel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK);
	    textLabel.setForeground(LAFConstants.GREY0);
	    Dimension d = new Dimension(dim.width, 20);
	    textLabel.setSize(d);
	    textLabel.setPreferredSize(d);
	    textLabel.setMaximumSize(d);
	    textLabel.setMinimumSize(d);
	    
	    JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    titlePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    titlePanel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK);
	    titlePanel.setSize(d);
	    titlePanel.setPreferredSize(d);
	    titlePanel.setMaximumSize(d);
	    titlePanel.setMinimumSize(d);
	    
	    titlePanel.add(Box.createHorizontalStrut(6));
	    titlePanel.add(textLabel); 
	    
	    
	    return titlePanel;
	}
	
	/**
	 * Builds three buttons in one row: rotation-center toggle, Reset and Save Position. The row is
	 * fixed to its preferred size.
	 */
	private JPanel createButtonPanel() {
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		// Button for setting the rotation center mode
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The state after the click decides the mode. Selected turns on rotation-center
				// adding and the "SU" measure mode. Unselected turns adding off and returns to the
				// move mode for this UI's key.
				AbstractButton b = (AbstractButton) e.getSource();
				if(b.isSelected())
				{
					// Set the ceph point adding mode
					surgeryContainer_.m_ActionController.setRotationCenterAddingEnabled(true);
					surgeryContainer_.m_ActionController.setCephPointMeasureMode("SU",true);
				}
				else
				{
					surgeryContainer_.m_ActionController.setRotationCenterAddingEnabled(false);
					surgeryContainer_.m_ActionController.setMoveMode(ui_.getUIKey(), true);
				}
			}
		};
		
		// The cast expects ButtonFactory to return a JToggleButton for these arguments, because
		// the action handler reads isSelected.
		moveRotationCenterButton_ = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"),
				ResImg3D.loadIcon("i_gimball_32_s.png"), ResImg3D.loadIcon("i_gimball_32_s.png"),
				"Set rotation center change mode", true, null);
		
		buttonList.add(moveRotationCenterButton_);
		
		action = new AbstractAction("Reset") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Without a rotation entity there is nothing to reset, so only a message is shown.
				if(selectedSegmentsRotationEntity == null) {
					JOptionPane.showMessageDialog(ui_.getMainFrame(),
			                "No selected bone segments.",
			                ResImg3D.MSG_WARNING,
			                JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// With a custom options array the dialog returns the index of the chosen option.
				// "Yes" is index 0, which equals YES_OPTION. "No" returns 1, and closing the
				// dialog returns -1, so both are treated as no.
				Object[] options = {"Yes", "No"};
				int choice = JOptionPane.showOptionDialog(ui_.getMainFrame(),
		                "Reseting will return all selected bone segments to original positions.\nDo you want to do this?",
		                "Select Option",
		                JOptionPane.YES_NO_CANCEL_OPTION,
		                JOptionPane.PLAIN_MESSAGE,
		                null,
		                options,
		                null);
				if(choice == JOptionPane.YES_OPTION) {
					if(selectedSegmentsRotationEntity!=null) {
					// Order of the reset: the entity restores its segment matrix, the fields are
					// zeroed and the initial matrices rebased, then the tree is cleared, the
					// landmark measurement annotations are refreshed, and the operation step
					// elements are untoggled.
					selectedSegmentsRotationEntity.resetSegmentMatrix();
					resetSpinnerValues();
					ui_.clearTreeSelection();
					ui_.m_Controller.updateAnatomicLandmarkMeasurementAnnotations();
					ui_.untoggleOperationStepElements();
					}
				}
			}
		};
		JButton resetButton = new JButton(action);
		resetButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonList.add(resetButton);
		resetButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		
		action = new AbstractAction("Save Position") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Maps the segments that exist to a dialog type. Segments 8 and 4 both present
				// gives 1, only 8 gives 3, only 4 gives 2, and neither gives 0. For type 0 the
				// dialog task shows nothing.
				boolean upperJawOperated=false;
				boolean lowerJawOperated=false;
				
				if(surgeryContainer_.getSpecificSegment(4)!=null)
					upperJawOperated=true;
				if(surgeryContainer_.getSpecificSegment(8)!=null)
					lowerJawOperated=true;
				int operationType=0;
				if(lowerJawOperated && upperJawOperated)
					operationType=1;
				else if(lowerJawOperated && !upperJawOperated)
					operationType=3;
				else if(!lowerJawOperated && upperJawOperated)
					operationType=2;
				
				
				launcOpStepNamingDialog(operationType);
			}
		};
		JButton saveAsFinalButton = new JButton(action);
		saveAsFinalButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonList.add(saveAsFinalButton);
		saveAsFinalButton.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		//button panel
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		// buttonList keeps the insertion order: the toggle, then Reset, then Save Position, with
		// 10-pixel gaps between them.
		panel.add(buttonList.get(0));
		panel.add(Box.createHorizontalStrut(10));
		panel.add(buttonList.get(1));
		panel.add(Box.createHorizontalStrut(10));
		panel.add(buttonList.get(2));
		
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonPanel.add(panel);
	
		// Fix the panel to its preferred size
		Dimension panelSize = buttonPanel.getPreferredSize();
		buttonPanel.setPreferredSize(panelSize);
		buttonPanel.setSize(panelSize);
		buttonPanel.setMinimumSize(panelSize);
		buttonPanel.setMaximumSize(panelSize);
		return buttonPanel;
	}
	/**
	 * The dialogs run later on the event dispatch thread, queued at the end, not within this call.
	 * After OK the save runs on a new thread.
	 * Each run builds its own components; type 1 replaces the four option fields.
	 */
	private void launcOpStepNamingDialog(int operationType) {
		  Runnable dialogTask = new Runnable() {
		   
			public void run() {
	                // Type 1 offers the intermediate-position choices and the order of the two
	                // jaws. Types 2 and 3 only ask for a name.
	                if(operationType==1){
	                
	                maxilla_first_ = new JRadioButton("Maxilla first");
	        		mandible_first_ = new JRadioButton("Mandible first");
	        		save_position_with_intermediate_= new JCheckBox("Save position with intermediate position");
	        		save_position_ = new JCheckBox("Save position");
	        		
	        		maxilla_first_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
	        		mandible_first_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
	        		save_position_with_intermediate_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
	        		save_position_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
	        		maxilla_first_.setForeground(LAFConstants.GREY0);
	        		mandible_first_.setForeground(LAFConstants.GREY0);
	        		save_position_with_intermediate_.setForeground(LAFConstants.GREY0);
	        		save_position_.setForeground(LAFConstants.GREY0);
	        		 // Putting the two check boxes in a ButtonGroup makes them behave like radio
	        		 // buttons, so only one save option can be active at a time.
	        		 ButtonGroup group = new ButtonGroup();
	        		 group.add(save_position_with_intermediate_);
	        		 group.add(save_position_);
	        		 
	        		 ButtonGroup group2 = new ButtonGroup();
	        		 group2.add(maxilla_first_);
	        		 group2.add(mandible_first_);
	        		 
	        		 
	        		 
	        		 // Defaults to saving with an intermediate position, with the maxilla moved
	        		 // first.
	        		 save_position_with_intermediate_.setSelected(true);
	            	 maxilla_first_.setSelected(true);
	            	
	            	
	            	 
	            	 JPanel maxillaFirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	 maxillaFirstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	 maxillaFirstPanel.add(Box.createHorizontalStrut(40));
	            	 maxillaFirstPanel.add(maxilla_first_);
	            	 
	            	 JPanel mandibleFirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	 mandibleFirstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	 mandibleFirstPanel.add(Box.createHorizontalStrut(40));
	            	 mandibleFirstPanel.add(mandible_first_);
	            	 
	            	 JPanel bimaxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	 bimaxPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	           	 	 bimaxPanel.add(save_position_with_intermediate_);
	            	 bimaxPanel.add(Box.createVerticalStrut(10));
	            	 bimaxPanel.add(maxillaFirstPanel);
	            	 bimaxPanel.add(Box.createVerticalStrut(10));
	            	 bimaxPanel.add(mandibleFirstPanel);
	            	 
	            	 
	            	 
	            	 JPanel positionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	 positionPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	           	 	 positionPanel.add(save_position_);
	           	 	 positionPanel.add(Box.createVerticalStrut(5));
	           	 	 
	                JPanel nameP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	 nameP.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	 nameP.add(new JLabel("Name"));
	            	 
	            	 
	            	 JPanel text = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	 text.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	 JTextField text1 = new JTextField("Final position");
	            	 text.add(text1);
	            	 JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	 namePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	            	 namePanel.add(nameP);
	            	 namePanel.add(Box.createVerticalStrut(5));
	            	 namePanel.add(text);
	            	 
	            	 JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	 panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	 panel.add(bimaxPanel);
	            	 panel.add(Box.createVerticalStrut(15));
	            	 panel.add(positionPanel); 
	            	 panel.add(Box.createVerticalStrut(5));
	            	 panel.add(namePanel); 
	            	 
	           
	            	// Modal dialog. Cancel or closing the window returns before any thread starts,
	            	// so nothing is saved.
	            	int result = JOptionPane.showConfirmDialog(ui_, panel,"Save position:",JOptionPane.OK_CANCEL_OPTION);
	            	
	            	if (result != JOptionPane.OK_OPTION)
					return;
	            
	            	// The save runs on its own thread, so the progress monitor can paint meanwhile.
	            	new Thread(() -> {
	            	// Both popup delays are 0, so the monitor appears at once. Progress goes to 1
	            	// and then to 20 before the save, and to 100 before the monitor is closed.
	            	ProgressMonitor positionProgressMonitor = new ProgressMonitor(ui_, ResImg.L_PLEASE_WAIT, "Saving the selected position", 0, 100);

	              	
	            	positionProgressMonitor.setMillisToPopup(0);
					positionProgressMonitor.setMillisToDecideToPopup(0);
		  
					positionProgressMonitor.setProgress(1);
	             	
	              	// Chooses the state code passed to generateOperationState. Plain save gives 4;
	              	// the intermediate save gives 3 when the mandible goes first and 2 when the
	              	// maxilla goes first. The name is read from the field after the dialog has
	              	// closed.
	              	if(save_position_.isSelected()){
	              		positionProgressMonitor.setProgress(20);
	              		ui_.generateOperationState(text1.getText(),4,positionProgressMonitor);
	              	}
	              	else if(save_position_with_intermediate_.isSelected()){
	              		if(mandible_first_.isSelected()) {
	              			positionProgressMonitor.setProgress(20);
	              			ui_.generateOperationState(text1.getText(),3,positionProgressMonitor);
	              		}	
	              		else if(maxilla_first_.isSelected()){
	              			positionProgressMonitor.setProgress(20);
	              			ui_.generateOperationState(text1.getText(),2,positionProgressMonitor);
	              		}
	              		else
	              			return;
	              	}
	              	
	              	positionProgressMonitor.setProgress(100);
	                positionProgressMonitor.close();
	            	}).start();
	              }
	              else if(operationType==3 || operationType==2){
	            	
	            	JPanel nameP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	nameP.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	nameP.add(new JLabel("Name"));
	            	
	            	JPanel text = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            	text.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	JTextField text1 = new JTextField("Final position");
	            	text.add(text1);
	            	JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	namePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	            	namePanel.add(nameP);
	            	namePanel.add(Box.createVerticalStrut(5));
	            	namePanel.add(text);
	            	
	            	JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	            	panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	            	panel.add(namePanel);
	            	
	            	int result = JOptionPane.showConfirmDialog(ui_, panel,"Save position:",JOptionPane.OK_CANCEL_OPTION);
	            	
	            	if (result != JOptionPane.OK_OPTION)
					return;
			
	            	new Thread(() -> {
	            	ProgressMonitor positionProgressMonitor = new ProgressMonitor(ui_, ResImg.L_PLEASE_WAIT, "Saving the selected position", 0, 100);

              	
	            	positionProgressMonitor.setMillisToPopup(0);
					positionProgressMonitor.setMillisToDecideToPopup(0);
		  
					positionProgressMonitor.setProgress(1);
	              	
	              	// Saves under the entered name, "Final position" unless the user changed it,
	              	// with code 1 and the same progress monitor.
	              	ui_.generateOperationState(text1.getText(),1,positionProgressMonitor);
	              
	              	positionProgressMonitor.setProgress(100);
	                positionProgressMonitor.close();
	            	}).start();
	              }
			}
		};
		  
		  
		// Queued on the event dispatch thread; the method returns before the user answers the dialog.
		SwingUtilities.invokeLater(dialogTask);
			
	
	}
	
	/**
	 * Stacks the Pitch, Roll and Yaw rows in a three-row grid. Their fields are limited to
	 * -180..180 and step by 0.5.
	 */
	private JPanel createAngleInputPanel() {
		// Create components for the panel
		JPanel angleInputPanel = new JPanel();
		angleInputPanel.setAlignmentX(CENTER_ALIGNMENT );
		angleInputPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		angleInputPanel.setLayout(new GridLayout(3, 1, 0, 0));
		angleInputPanel.setOpaque(false);

		// The text is limited to 8 characters and starts at "0". The min and max values are the
		// limits the addSpinner listener clamps to.
		m_SpinnerValueRotX = new RxTextField(3, 5);
		m_SpinnerValueRotX.setMaxLength(8);
		m_SpinnerValueRotX.setText(spinnerFormat.format(0.0));
		m_SpinnerValueRotX.setMaxValue(180.0);
		m_SpinnerValueRotX.setMinValue(-180.0);
		m_IncrementPanelRotX = new IncrementPanel(m_SpinnerValueRotX, 0.5);
		
		m_SpinnerValueRotY = new RxTextField(3,5);
		m_SpinnerValueRotY.setMaxLength(8);
		m_SpinnerValueRotY.setText(spinnerFormat.format(0.0));
		m_SpinnerValueRotY.setMaxValue(180.0);
		m_SpinnerValueRotY.setMinValue(-180.0);
		m_IncrementPanelRotY = new IncrementPanel(m_SpinnerValueRotY, 0.5);
		
		m_SpinnerValueRotZ = new RxTextField(3,5);
		m_SpinnerValueRotZ.setMaxLength(8);
		m_SpinnerValueRotZ.setText(spinnerFormat.format(0.0));
		m_SpinnerValueRotZ.setMaxValue(180.0);
		m_SpinnerValueRotZ.setMinValue(-180.0);
		m_IncrementPanelRotZ = new IncrementPanel(m_SpinnerValueRotZ, 0.5);

		
		// Create the labelled spinner rows
		m_SpinnerPanelRotX = this.addSpinner("Pitch: ", m_SpinnerValueRotX, m_IncrementPanelRotX); 
		
		m_SpinnerPanelRotY = this.addSpinner("Roll: ", m_SpinnerValueRotY, m_IncrementPanelRotY);
		
		m_SpinnerPanelRotZ = this.addSpinner("Yaw: ", m_SpinnerValueRotZ, m_IncrementPanelRotZ);
	
		
	    // Add components to the panel
	    angleInputPanel.add(m_SpinnerPanelRotX);
	    angleInputPanel.add(m_SpinnerPanelRotY);
	    angleInputPanel.add(m_SpinnerPanelRotZ);

		PanelFactory.setDockedLookAndFeel(angleInputPanel);
		
		
	    return angleInputPanel;
	}
	
	
	
	/**
	 * Stacks the Left/Right, Back/Forw. and Up/Down rows in a three-row grid. Their fields are
	 * limited to -100..100 and step by 0.5.
	 */
	private JPanel createTranslationInputPanel() {
		

		// Create components for the panel
		JPanel translationInputPanel = new JPanel();
		translationInputPanel.setAlignmentX(CENTER_ALIGNMENT );
		translationInputPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		translationInputPanel.setLayout(new GridLayout(3, 1, 0, 0));
		translationInputPanel.setOpaque(false);
		
		m_SpinnerValueTrX = new RxTextField(3, 5);
		m_SpinnerValueTrX.setMaxLength(8);
		m_SpinnerValueTrX.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrX.setMaxValue(100.0);
		m_SpinnerValueTrX.setMinValue(-100.0);
		m_IncrementPanelTrX = new IncrementPanel(m_SpinnerValueTrX, 0.5);
		
		m_SpinnerValueTrY = new RxTextField(3, 5);
		m_SpinnerValueTrY.setMaxLength(8);
		m_SpinnerValueTrY.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrY.setMaxValue(100.0);
		m_SpinnerValueTrY.setMinValue(-100.0);
		m_IncrementPanelTrY = new IncrementPanel(m_SpinnerValueTrY, 0.5);
		
		m_SpinnerValueTrZ = new RxTextField(3, 5);
		m_SpinnerValueTrZ.setMaxLength(8);
		m_SpinnerValueTrZ.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrZ.setMaxValue(100.0);
		m_SpinnerValueTrZ.setMinValue(-100.0);
		m_IncrementPanelTrZ = new IncrementPanel(m_SpinnerValueTrZ, 0.5);
		
		

		// Create the labelled spinner rows
		m_SpinnerPanelTrX = this.addSpinner("Left/Right: ", m_SpinnerValueTrX, m_IncrementPanelTrX);
		
		m_SpinnerPanelTrY = this.addSpinner("Back/Forw.: ", m_SpinnerValueTrY, m_IncrementPanelTrY);
		
		m_SpinnerPanelTrZ = this.addSpinner("Up/Down: ", m_SpinnerValueTrZ, m_IncrementPanelTrZ);
		
		
	    // Add components to the panel
	    translationInputPanel.add(m_SpinnerPanelTrX);
	    translationInputPanel.add(m_SpinnerPanelTrY);
	    translationInputPanel.add(m_SpinnerPanelTrZ);


		PanelFactory.setDockedLookAndFeel(translationInputPanel);
		

	    return translationInputPanel;
	}
	
	/**
	 * Single row for the rotation around the condyles. Its range of -10..10 is the narrowest of
	 * all the fields.
	 */
	private JPanel createMandibleRotationInputPanel() {
		JPanel inputPanel = new JPanel();
		inputPanel.setAlignmentX(CENTER_ALIGNMENT );
		inputPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		inputPanel.setLayout(new GridLayout(1, 1, 0, 0));
		inputPanel.setOpaque(false);

		m_SpinnerValueMandibleRotation = new RxTextField(3, 5);
		m_SpinnerValueMandibleRotation.setMaxLength(8);
		m_SpinnerValueMandibleRotation.setText(spinnerFormat.format(0.0));
		m_SpinnerValueMandibleRotation.setMaxValue(10.0);
		m_SpinnerValueMandibleRotation.setMinValue(-10.0);
		m_IncrementPanelMandibleRotation = new IncrementPanel(m_SpinnerValueMandibleRotation, 0.5);
		
		
		// Create the labelled spinner row
		m_SpinnerPanelMandibleRotation = this.addSpinner("Rotate around condyles: ", m_SpinnerValueMandibleRotation, m_IncrementPanelMandibleRotation); 
		
		
	    // Add components to the panel
	    inputPanel.add(m_SpinnerPanelMandibleRotation);
	  
		PanelFactory.setDockedLookAndFeel(inputPanel);
		
		
	    return inputPanel;
	}
	
	/**
	 * Builds one right-aligned row: glue, label, text field and increment panel. It also attaches
	 * the listener that clamps a committed value and then asks for a transform update.
	 */
	private JPanel addSpinner(String label, final RxTextField textField, final IncrementPanel incrementPanel)
	{
		JPanel spinner = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		spinner.setAlignmentX(Component.RIGHT_ALIGNMENT);
		spinner.setOpaque(false);
		spinner.add(Box.createHorizontalGlue());
		JLabel textLabel = new JLabel(label);
		textLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		spinner.add(textLabel);
		spinner.add(textField);
		spinner.add(incrementPanel);
		
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clamps into the field's range. For example, 250 typed into a rotation field
				// becomes 180, and -12 in the mandible field becomes -10. When getDoubleValue
				// returns null the text is left as typed.
				Double d = textField.getDoubleValue();
				if(d != null){
					if(d < textField.getMinValueD())
						d = textField.getMinValueD();
					if(d > textField.getMaxValueD())
						d = textField.getMaxValueD();
					textField.setDoubleValue(d);
				}
				// Every committed value passes through the _updateSegmentTransform guard before
				// any matrix is recomputed.
				needToUpdateTransform();
			}
		});
		
		return spinner;
	}
	
	// Set the CBoneSegment that is controlled by the spinners
	public SegmentRotationEntity setSelectedSegment(ArrayList<CBoneSegment> selectedSegments)
	{
		// Builds a new entity for a non-empty list and sets it up with the current rotation
		// center. All seven fields are then zeroed with the guard off. A null or empty list clears
		// the entity. The guard is true again whatever branch runs, and the method returns the new
		// entity or null.
		if(selectedSegments != null && !selectedSegments.isEmpty()) {
			selectedSegmentsRotationEntity = new SegmentRotationEntity(selectedSegments); // Creates a new class instance with initial matrices
		
			AnatomicLandmark currentRotationCenter = getSelectedRotationCenter();
			
			
			// The landmark position becomes the translation of the rotation-center matrix. When no
			// point is found the translation stays zero, so the center is the origin.
			Point3d p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter, 
					surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(currentRotationCenter), true, false); 
			Matrix4d rotationCenter = new Matrix4d();
			rotationCenter.setIdentity();
			if(p != null)
				rotationCenter.setTranslation(new Vector3d(p));
			
			selectedSegmentsRotationEntity.updateValues(rotationCenter);
			
			// Do not change the actual bone transform when the spinner values are updated
			// If the entity was just constructed, the shown spinner values rightfully match 
			// the transform
			_updateSegmentTransform = false;
			
			m_SpinnerValueRotX.setText(spinnerFormat.format(0.0));
			m_SpinnerValueRotY.setText(spinnerFormat.format(0.0));
			m_SpinnerValueRotZ.setText(spinnerFormat.format(0.0));
			m_SpinnerValueTrX.setText(spinnerFormat.format(0.0));
			m_SpinnerValueTrY.setText(spinnerFormat.format(0.0));
			m_SpinnerValueTrZ.setText(spinnerFormat.format(0.0));
			m_SpinnerValueMandibleRotation.setText(spinnerFormat.format(0.0));
		}
		else
			selectedSegmentsRotationEntity = null;
		
		_updateSegmentTransform = true;
		
		return selectedSegmentsRotationEntity;
	}
	
	public SegmentRotationEntity getSelectedSegmentRotationEntity()
	{
		return selectedSegmentsRotationEntity;
	}
	
	
	/**
	 * Resets the existing entity to the current rotation center and zeroes the fields. The zeroing
	 * also asks the entity to update its initial matrices, so later field values start from the
	 * current pose. It does nothing without an entity.
	 */
	public void updateValues() {
	    // Nothing to update without a selected segment entity
		if(selectedSegmentsRotationEntity == null) {
			return;
		}
	    
		_updateSegmentTransform = false;
		
		AnatomicLandmark currentRotationCenter = getSelectedRotationCenter();
		Point3d p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter, 
				surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(currentRotationCenter), true, false); 
		Matrix4d rotationCenter = new Matrix4d();
		rotationCenter.setIdentity();
		if(p != null)
			rotationCenter.setTranslation(new Vector3d(p));
		
		selectedSegmentsRotationEntity.updateValues(rotationCenter);
		resetSpinnerValues();
			
		_updateSegmentTransform = true;
    
	}
	
	
	
	/**
	 * Recomputes only while the guard is on. This keeps the resets in setSelectedSegment and
	 * updateValues from moving any bone.
	 */
	private void needToUpdateTransform()
	{
		if(_updateSegmentTransform == true)
		{
			calculateNewMatrix();
		}
	}
	
	//Method to calculate the new matrix of the controlled segment 
	//when translation or rotation values are updated
	private void calculateNewMatrix() {
		
		double rotX = Double.parseDouble(m_SpinnerValueRotX.getText());
		double rotY = Double.parseDouble(m_SpinnerValueRotY.getText());
		double rotZ = Double.parseDouble(m_SpinnerValueRotZ.getText());
		double trX = Double.parseDouble(m_SpinnerValueTrX.getText());
		double trY = Double.parseDouble(m_SpinnerValueTrY.getText());
		double trZ = Double.parseDouble(m_SpinnerValueTrZ.getText());
		
		if(selectedSegmentsRotationEntity != null)
		{
			
			RotationAxis mandibleRotationAxis = ui_.getMandibleRotationAxis();
			
			Matrix4d rotation = new Matrix4d();
			rotation.setIdentity();
			
			// The mandible rotation is used only when the axis exists and is enabled; otherwise an
			// identity matrix is passed. The field is in degrees, so 5 becomes about 0.0873
			// radians.
			if(mandibleRotationAxis!= null&& mandibleRotationAxis.isEnabled()) {
				
				double angle = Double.parseDouble(m_SpinnerValueMandibleRotation.getText());
				rotation = mandibleRotationAxis.getRotationAroundRotationAxis(Math.toRadians(angle));
				
			}
				
			AnatomicLandmark currentRotationCenter = getSelectedRotationCenter();
			// The rotation center is looked up with the flag pair false, true here, while
			// setSelectedSegment and updateValues use true, false.
			Point3d p = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter, 
					surgeryContainer_.getOwnerSegmentOfAnatomicLandmark(currentRotationCenter), false, true); 
			Matrix4d rotationCenter = new Matrix4d();
			rotationCenter.setIdentity();
			if(p != null)
				rotationCenter.setTranslation(new Vector3d(p));
			
			
			selectedSegmentsRotationEntity.calculateNewSegmentMatrix(rotationCenter, rotX, rotY, rotZ, trX, trY, trZ, rotation, currentMoveType_);
			// After every recompute the operation step elements in the UI are untoggled.
			ui_.untoggleOperationStepElements();
		}
		
	}
	
	/**
	 * Writes "0" into all seven fields and then rebases the entity's initial matrices, so the
	 * zeroed fields match the segments' current pose. Callers that must not move bones turn the
	 * guard off first.
	 */
	private void resetSpinnerValues() {
		m_SpinnerValueRotX.setText(spinnerFormat.format(0.0));
		m_SpinnerValueRotY.setText(spinnerFormat.format(0.0));
		m_SpinnerValueRotZ.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrX.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrY.setText(spinnerFormat.format(0.0));
		m_SpinnerValueTrZ.setText(spinnerFormat.format(0.0));
		m_SpinnerValueMandibleRotation.setText(spinnerFormat.format(0.0));
		
		if(selectedSegmentsRotationEntity != null)
			selectedSegmentsRotationEntity.updateInitSegmentMatrices();
	}

	
	//Method to create the rotation point object group panel
	private JPanel createRotationPointObjGroupPanel() {
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;

		
		rotationPointObjGrp_ = new ObjectBrowserGroupGeneric(null,
				"Rotation Centers", 277, LAFConstants.PANEL_BACKGROUND_DARK,
				true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton,
				showToolElementMeasurementButton);
			
		rotationPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter(){
			@Override
			public void onObjectUntoggled(Object obj) {
				// Untoggling falls back to the default center, zeroes the fields, and rebuilds the
				// list so the selection marks are redrawn.
				setSelectedRotationCenter(null);
				resetSpinnerValues();
				updateRotationPointObjectBrowser();
			}
			@Override
			public void onObjectToggled(Object obj) {
				// Items are built from AnatomicLandmark objects in
				// updateRotationPointObjectBrowser, so the cast holds for every item this panel
				// adds.
				AnatomicLandmark rotationCenter = (AnatomicLandmark) obj;
				
				setSelectedRotationCenter(rotationCenter);
				resetSpinnerValues();
				updateRotationPointObjectBrowser();
				
			}
			@Override
			public void onToolBarDoubleClicked() {
			}
			@Override
			public void onObjectPropertiesEdited(Object obj) {
				String oldName = (((AnatomicLandmark)obj).getName());
				// Cancelling returns null and an unchanged name is ignored, so the list is only
				// rebuilt after a real rename.
				String newName = JOptionPane.showInputDialog("Specify name", oldName);
				if(newName != null && !oldName.equals(newName)){
					((AnatomicLandmark)obj).setName(newName);
					updateRotationPointObjectBrowser();
				}
				
			}
			@Override
			public void onObjectsDeleted(ArrayList<Object> objs) {
				// Deleted centers are removed through the action controller. Selection then falls
				// back to the default center, and the list and panel height are refreshed because
				// the item count changed.
				if(objs != null && !objs.isEmpty()) {
					ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
					for(Object obj : objs) {
						landmarksToBeDeleted.add((AnatomicLandmark)obj);
					}
					actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
					setSelectedRotationCenter(null);
					updateRotationPointObjectBrowser();
					updateRotationPointPanelSize();
				}
				
			}
			@Override
			public void onObjectChecked(Object obj) {
				updateRotationPointObjectBrowser();
			}
			@Override
			public void onObjectUnChecked(Object obj) {
				updateRotationPointObjectBrowser();
			}
			@Override
			public void onAllObjectsSetInvisible() {
			}
			@Override
			public void onAllObjectsSetVisible() {
			}
			@Override
			public void onCreateDistanceMeasurement(ArrayList<Object> objs) {
			}
			
		});
		
		// Create separated scroll pane for object browser group
		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentY(TOP_ALIGNMENT);
		groupsPanel.add(rotationPointObjGrp_.getBasePanel());
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		JScrollPane scrollPane = new JScrollPane(groupsPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		groupsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A zero preferred size gives the vertical scroll bar no width, so the list takes the full
		// 277 pixels.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBorder(null);
		scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		// Create panel from groups panel and scroll pane
		JPanel rotationPointPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rotationPointPanel.add(scrollPane);
		rotationPointPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		rotationPointPanel.setAlignmentX(CENTER_ALIGNMENT);

		rotationPointPanel.setVisible(true);
		
		return rotationPointPanel;
	}
	
	/**
	 * Caps the visible browser height at 300 pixels. For example, a group height of 420 shows 300,
	 * while 180 shows 180. It then sets this panel's preferred and maximum height to the base size
	 * plus that height and revalidates the surgery tools panel.
	 */
	public void updateRotationPointPanelSize()
	{
		int height = rotationPointObjGrp_.getHeight();
		int max = 300;
		if(height > max)
		{
			LayoutTools.setComponentSize(rotationPointObjGPanel_, 277, max);
		}
		else
		{
			LayoutTools.setComponentSize(rotationPointObjGPanel_, 277, height);
		}
		rotationPointObjGPanel_.revalidate();
		
		Dimension panelSize = new Dimension(controlPanelSize_);
		panelSize.height += rotationPointObjGPanel_.getSize().getHeight();
		this.setPreferredSize(panelSize);
		this.setMaximumSize(panelSize);
		
		ui_.getSurgeryToolsPanel().revalidate();
	}
	
	/**
	 * Rebuilds the browser from both center lists, defaults first. Default centers get no delete
	 * or properties button. User-set centers get both, so they can be deleted and renamed. With no
	 * items the whole panel is hidden.
	 */
	private void updateRotationPointObjectBrowser()
	{
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		
		// Add the default anatomic landmarks to the list
		if(defaultRotationCenters_ != null && defaultRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : defaultRotationCenters_) {
				// ObjectBrowserItem is an inner class, so each item is created through the group
				// instance it belongs to.
				ObjectBrowserGroupGeneric.ObjectBrowserItem i = rotationPointObjGrp_.new ObjectBrowserItem(center, center.getName());
				i.parameters.isUndefined = false;
				i.parameters.isSelected = center.getCAnnotation().isSelected();
				// Unable to specify which point is used for measuring
				i.parameters.showCheckBox = false;
				i.parameters.isCheckBoxChecked = center.isChecked();
				// Unable to specify if displayed or not
				i.parameters.showEyeIcon = false;
				// Default points cant be deleted
				i.parameters.showDeleteButton = false;
				// Cant be edited
				i.parameters.showPropertiesButton = false;
				
				items.add(i);
			}
		}
		// Add the user set rotation centers, which can be deleted and renamed
		if(userSetRotationCenters_ != null && userSetRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : userSetRotationCenters_) {
				ObjectBrowserGroupGeneric.ObjectBrowserItem i = rotationPointObjGrp_.new ObjectBrowserItem(center, center.getName());
				i.parameters.isUndefined = false;
				i.parameters.isSelected = center.getCAnnotation().isSelected();
				// Unable to specify which point is used for measuring
				i.parameters.showCheckBox = false;
				i.parameters.isCheckBoxChecked = center.isChecked();
				// Unable to specify if displayed or not
				i.parameters.showEyeIcon = false;
				i.parameters.showDeleteButton = false;
				i.parameters.showPropertiesButton = false;
				
				// These assignments replace the false values set just above, enabling delete and
				// rename for user-set centers only.
				i.parameters.showDeleteButton = true;
				i.parameters.showPropertiesButton = true;
				
				items.add(i);
			}
		}
		if(items.size() == 0) {
			rotationPointObjGPanel_.setVisible(false);
		}
		else {
			rotationPointObjGPanel_.setVisible(true);
			rotationPointObjGrp_.init(items, true);
		}
	}

	/**
	 * Clears the selected mark on every center in both lists, then marks a single one. That is the
	 * given center, or with null the located upper-incisives center, or failing that the volume
	 * center. The marked center is also passed to the renderer.
	 */
	private void setSelectedRotationCenter(AnatomicLandmark selectedCenter) {
		
		if(defaultRotationCenters_ != null && defaultRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : defaultRotationCenters_) {
				center.getCAnnotation().setSelected(false);
			}
		}
		if(userSetRotationCenters_ != null && userSetRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : userSetRotationCenters_) {
				center.getCAnnotation().setSelected(false);
			}
		}
		
		AnatomicLandmark rotationCenter = null;
		if(selectedCenter == null) {
			// Select the  center of the upper incisives if it has been defined (and is located) 
			for(AnatomicLandmark center : defaultRotationCenters_) {
				if(center.getPoint() != null && center.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) {
					rotationCenter = center;
				}
			}
			if(rotationCenter == null) {
				// Select the volume center as a selected AnatomicLandmark object
				for(AnatomicLandmark center : defaultRotationCenters_) {
					// Unlike the lookup in getSelectedRotationCenter, this fallback does not
					// require the volume center to have a point.
					if(center.getType() == AnatomicLandmark.Type.VOLUME_CENTER) {
						rotationCenter = center;
					}
				}
			}
		}
		else {
			rotationCenter = selectedCenter;
		}
		
		if(rotationCenter != null && rotationCenter.getCAnnotation() != null) {
			rotationCenter.getCAnnotation().setSelected(true);
			//Set the current selected rotation center to be the transformation point
			//for example when displaying the segment axes
			m_RendererPanel.setCurrentRotationCenter(rotationCenter, true);
			
		}
				
	}
	
	

	/**
	 * Finds the center to use, in this priority order. First a selected default center with a
	 * point, then a selected user-set center, then the located upper-incisives center, then the
	 * located volume center. Within each step the last match wins. It returns null when none
	 * applies, and callers then use an identity center.
	 */
	private AnatomicLandmark getSelectedRotationCenter() {
		AnatomicLandmark selectedRotationCenter = null;
		// Find rotation center marked as selected
		if( defaultRotationCenters_ != null &&  defaultRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : defaultRotationCenters_) {
				if(center.getCAnnotation().isSelected() && center.getPoint() != null) {
					selectedRotationCenter = center;
				}
			}
		}
		// Find rotation center marked as selected
		if(selectedRotationCenter == null &&  userSetRotationCenters_ != null &&  userSetRotationCenters_.size() > 0) {
			for(AnatomicLandmark center : userSetRotationCenters_) {
				if(center.getCAnnotation().isSelected()) {
					selectedRotationCenter = center;
				}
			}
		}
		

		if(selectedRotationCenter == null && defaultRotationCenters_ != null &&  defaultRotationCenters_.size() > 0) {
			// Select the  center of the upper incisives if it has been defined (and is located) 
			for(AnatomicLandmark center : defaultRotationCenters_) {
				if(center.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES  && center.getPoint() != null) {
					selectedRotationCenter = center;
				}
			}
		}
		
		if(selectedRotationCenter == null && defaultRotationCenters_ != null &&  defaultRotationCenters_.size() > 0) {
			// Select the volume center as a selected AnatomicLandmark object
			for(AnatomicLandmark center : defaultRotationCenters_) {
				if(center.getType() == AnatomicLandmark.Type.VOLUME_CENTER && center.getPoint() != null) {
					selectedRotationCenter = center;
				}
			}
		}
		
		
		return selectedRotationCenter;
	}

	
	/**
	 * Reacts only to event ID 40. The lists are reloaded even while the panel is hidden, but
	 * reselection and browser refresh run only when it is visible.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		
		if(event.getID() == 40) {
			defaultRotationCenters_ = actionController_.getAnatomicLandmarks(6);
			userSetRotationCenters_ = actionController_.getRotationCenters();
			
			
			// Refresh the selection and the object browser with the current rotation centers
			if(!this.isVisible())
				return;
			
			// The current center is looked up before setSelectedRotationCenter clears all marks.
			// Passing it back keeps the same center selected against the reloaded lists.
			AnatomicLandmark selectedRotationCenter = getSelectedRotationCenter();
			setSelectedRotationCenter(selectedRotationCenter);
			updateRotationPointObjectBrowser();
			updateRotationPointPanelSize();
			
		}
		
		
	}
	
	
}
