/*
 * Lets the user set a head orientation on two rendering panels of the same volume, then stores the
 * result on the root bone segment. The constructor converts the incoming and stored orientations
 * into the rendering frame, builds both panels and the controls, selects the initial views and
 * pushes the starting orientation to both panels. The view buttons, threshold slider and
 * brightness slider forward their changes to the panels. During a slider drag only the right panel
 * is updated, and the left panel catches up on release. On OK the left panel's matrix is converted
 * back and saved or deleted. Both OK and cancel clear the panel buffers and null the panel fields,
 * so the dialog cannot be shown again after it closes.
 */
package torrotor.surgery;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCube;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

import sellemex.types.CBoneSegment;

/**
 * Registers itself as an image change listener, but its callback is empty, so image changes do not
 * affect this dialog.
 */
public class HeadOrientationDialog  extends RxDialog  implements ImageChangeListener{

	private JToggleButton m_ButtonVFront;
	private JToggleButton m_ButtonVDown;
	private JToggleButton m_ButtonVUp;
	private JToggleButton m_ButtonVLeft;
	private JToggleButton m_ButtonVRight;	
	
	private ActionListener m_FrontVListener;
	private ActionListener m_DownVListener;
	private ActionListener m_UpVListener;
	private ActionListener m_RightVListener;
	private ActionListener m_LeftVListener;			
	
	/**
	 * Both controllers come from the surgery container; the image controller also supplies the
	 * contrast and gamma for the brightness lookup table.
	 */
	private ImageController m_ImageController;
	private ActionController m_ActionController;

	private SurgeryContainer m_SurgeryContainer;
	private CBoneSegment rootSegment_;

	/**
	 * The left panel shows the left or right side views and is the source of the orientation saved
	 * on OK. The right panel shows the front, top or bottom views.
	 */
	private HeadOrientationRenderingPanel m_RendPanelLeft;
	private HeadOrientationRenderingPanel m_RendPanelRight;
	
	/**
	 * Orientation shown when the dialog opens, in the rendering frame: the segment's stored matrix
	 * if it has one, otherwise a copy of the reset orientation.
	 */
	private Matrix4d initHeadOrientation_;
	/**
	 * Target of the reset button, in the rendering frame. It is the identity when no reset
	 * orientation is passed, and on OK a matching result deletes the stored orientation instead of
	 * saving it.
	 */
	private Matrix4d resetHeadOrientation_;
	
	public HeadOrientationDialog(Img3DModule img3DModule, 
			SurgeryContainer surgeryContainer, final Matrix4d resetOrientation, final Frame owner, 
			final String title, final boolean modal, ProgressMonitor progressMonitor) {
		// The owner frame must be non-null, because its size is read below to size the rendering
		// panels.
		super(owner, title, modal, true);		
		setHelpText(ResImg3D.L_DEFINE_NATURAL_HEAD_ORIENTATION_HELP);		
		
		m_SurgeryContainer = surgeryContainer;
		m_ImageController = surgeryContainer.getImageController();
		m_ActionController = surgeryContainer.getActionController();
		m_ImageController.addImageChangeListener(this);
		this.rootSegment_ = m_SurgeryContainer.getRootSegment();

		resetHeadOrientation_ = new Matrix4d();
		resetHeadOrientation_.setIdentity();
		if (resetOrientation != null) {
			// Converted here because the panels work in the rendering frame, not in the frame in
			// which the segment stores the matrix.
			resetHeadOrientation_ = orientationInRayTracingWorld(resetOrientation);
		}
		
		initHeadOrientation_ = new Matrix4d(resetHeadOrientation_);
		if (rootSegment_.getHeadOrientationMatrix() != null) {
			initHeadOrientation_ = orientationInRayTracingWorld(rootSegment_.getHeadOrientationMatrix());	
		}
		
		// Each panel takes a fixed share of the owner window. For a 1300 by 700 owner, 1300/2.6 =
		// 500 and 700/1.4 = 500, giving a 500 by 500 panel.
		Dimension rendDimension = new Dimension((int)(owner.getWidth()/2.6), 
				(int)(owner.getHeight()/1.4));
		
		m_RendPanelLeft = new HeadOrientationRenderingPanel(img3DModule,
				m_ImageController, m_ActionController, this,
				rendDimension, progressMonitor, 1);
		
		m_RendPanelRight = new HeadOrientationRenderingPanel(img3DModule,
				m_ImageController, m_ActionController, this,
				rendDimension, progressMonitor, 45);

		m_RendPanelLeft.setMinimumSize(rendDimension);
		m_RendPanelLeft.setPreferredSize(rendDimension);
		
		m_RendPanelRight.setMinimumSize(rendDimension);
		m_RendPanelRight.setPreferredSize(rendDimension);

		// Must run after both panels exist, since it adds them to the layout and the slider
		// listeners refer to them.
		createGUI();

		if(progressMonitor != null){
			progressMonitor.setProgress(90);
		}
		
		// initial views: front on the right panel, left side on the left panel
		changeView(0);
		// Matches the initially selected buttons, front in the first group and left in the second,
		// so each panel shows the view its selected button names.
		changeView(3);
		
		// Pushed after the views are set, so both panels start from the same matrix.
		updateHeadOrientation(initHeadOrientation_);
			
		if(progressMonitor != null){
			progressMonitor.setProgress(100);
			progressMonitor.close();	
		}
	}

	/**
	 * Returns the inverse of the given rotation, applied about the volume centre rather than the
	 * origin: C * R^-1 * C^-1, where C translates to the centre. Each centre coordinate is half
	 * the voxel count times the voxel size, so 400 voxels of 0.25 give 50. onOK applies the
	 * reverse of this transform.
	 */
	private Matrix4d orientationInRayTracingWorld(Matrix4d rotation) {
		Matrix4d orientation = new Matrix4d(rotation);
		
		Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(new Vector3d(
				(rootSegment_.getRootSizeX()*rootSegment_.getXRes()/2.0),
				(rootSegment_.getRootSizeY()*rootSegment_.getYRes()/2.0),
				(rootSegment_.getRootSizeZ()*rootSegment_.getZRes()/2.0)));
		
		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		
		orientation.invert();
		orientation.mul(centerInv);
		// The two-argument mul puts the centre translation on the left, completing the conjugation
		// begun by the right-hand multiplication above.
		orientation.mul(center, orientation);
		
		return orientation;
	}	

	
	private void createGUI()
	{		
		// create view buttons
		m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_front_32.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				null,
				"ResOrtho.TIP_VIEW_FRONT",
				true);
		m_FrontVListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeView(0);
			}			
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVDown = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_top_32.png"),
				ResImg3D.loadIcon("i_skull_top_32_s.png"),
				ResImg3D.loadIcon("i_skull_top_32_s.png"),
				null,
				"ResOrtho.TIP_VIEW_TOP",
				true);		
		m_ButtonVDown.setAlignmentY(0);
		m_DownVListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeView(1);
			}			
		};
		m_ButtonVDown.addActionListener(m_DownVListener);
		
		m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_bottom_32.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
				null,
				"ResOrtho.TIP_VIEW_BOTTOM",
				true);
		m_ButtonVUp.setAlignmentY(0);
		m_UpVListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeView(2);
			}			
		};
		m_ButtonVUp.addActionListener(m_UpVListener);	
		
		m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_left_32.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				null,
				"ResOrtho.TIP_VIEW_LEFT",
				true);
		m_ButtonVLeft.setAlignmentY(0);
		m_LeftVListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeView(3);
			}			
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);		
		
		m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_right_32.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				null,
				"ResOrtho.TIP_VIEW_RIGHT",
				true);
		m_ButtonVRight.setAlignmentY(0);
		m_RightVListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeView(4);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);
		
		
		// Resets both panels to the reset orientation; nothing is written to the segment until OK.
		AbstractAction action = new AbstractAction() {  
			public void actionPerformed(ActionEvent e) {
				updateHeadOrientation(resetHeadOrientation_);
			}
		};

		final JButton resetViewButton = (JButton)ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_trim_reset.png"),
				ResImg3D.loadIcon("i_trim_reset_s.png"),
				ResImg3D.loadIcon("i_trim_reset_s.png"),
				ResImg3D.TIP_RESET_OFFSET,
				false,
				"ResImg3D.TIP_RESET_OFFSET");
		
		m_ButtonVFront.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		m_ButtonVLeft.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		m_ButtonVRight.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		m_ButtonVDown.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		m_ButtonVUp.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		
		resetViewButton.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(0);
		
		final JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setForeground(LAFConstants.GREY0);
		dirlab.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);		
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(10));
			
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVDown);
		buttons.add(m_ButtonVUp);
		buttons.add(Box.createVerticalStrut(15));		
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(resetViewButton);
		buttons.add(Box.createVerticalStrut(15));
		
		// Front, top and bottom drive the right panel, and left and right drive the left panel.
		// Each set is grouped separately, so one button per panel stays selected.
		ButtonGroup bg_1 = new ButtonGroup();
		bg_1.add(m_ButtonVFront);
		bg_1.add(m_ButtonVDown);
		bg_1.add(m_ButtonVUp);
		
		m_ButtonVFront.setSelected(true);
		
		ButtonGroup bg_2 = new ButtonGroup();
		bg_2.add(m_ButtonVLeft);
		bg_2.add(m_ButtonVRight);
		
		m_ButtonVLeft.setSelected(true);			
		
		final JPanel gui = new JPanel();
		gui.setLayout(new BoxLayout(gui, BoxLayout.X_AXIS));
		gui.setAlignmentY(0);
		gui.setAlignmentX(0);
		gui.add(m_RendPanelLeft);
		gui.add(Box.createHorizontalStrut(4));
		gui.add(buttons);
		gui.add(Box.createHorizontalStrut(4));
		gui.add(m_RendPanelRight);
		
		// threshold slider
		final JSlider thresholdSlider = new JSlider(
				javax.swing.SwingConstants.VERTICAL, 
				1, 4095, HeadOrientationRenderingPanel.DEFAULT_THRESHOLD);

		/** The label showing the actual threshold value */	
		final  JLabel thresholdLabel = new JLabel(
				Integer.toString(HeadOrientationRenderingPanel.DEFAULT_THRESHOLD));
		thresholdLabel.setPreferredSize(new Dimension(thresholdLabel.getMinimumSize()));
		thresholdLabel.setMaximumSize(new Dimension(thresholdLabel.getMinimumSize()));
		thresholdLabel.setFont(PanelFactory.m_SmallFont);
		thresholdLabel.setForeground(LAFConstants.GREY0);
		
		ChangeListener thresholdSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The label and the right panel follow every slider step.
				int thress = thresholdSlider.getValue();
				thresholdLabel.setText(Integer.toString(thress));
				m_RendPanelRight.setThreshold(thress, false);
				JSlider source = (JSlider) e.getSource();
				// The left panel is only updated once the drag ends, so only one panel re-renders
				// while the slider moves.
				if (!source.getValueIsAdjusting()) {
					m_RendPanelLeft.setThreshold(thress, false);
				}
			}
		};
		thresholdSlider.addChangeListener(thresholdSliderChangeListener);
		
		ImageIcon icon = ResImg.loadIcon("d_threshold_up.png");
		JPanel wpanel = PanelFactory.createSliderPanel(icon, 
				thresholdSlider, thresholdLabel, 
				false, 120, 120, true);
		wpanel.setOpaque(false);
		wpanel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		
		JLabel thLabel = new JLabel("Threshold");
		thLabel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
				
		JPanel threspanel = new JPanel();
		threspanel.setLayout(new BoxLayout(threspanel, BoxLayout.Y_AXIS));
		threspanel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		threspanel.add(thLabel);
		threspanel.add(wpanel);
				
		// brightness slider
		final JSlider brightnessSlider = new JSlider(
				javax.swing.SwingConstants.VERTICAL, 0, 255, HeadOrientationRenderingPanel.DEFAULT_BRIGHTNESS /16);
		// Inverted, so moving the slider up lowers the render level and the displayed value rises.
		brightnessSlider.setInverted(true);

		/** The label showing the actual brightness value */	
		final  JLabel brightnessValLabel = new JLabel(
				Integer.toString(9999));
		brightnessValLabel.setPreferredSize(new Dimension(brightnessValLabel.getMinimumSize()));
		brightnessValLabel.setMaximumSize(new Dimension(brightnessValLabel.getMinimumSize()));
		brightnessValLabel.setFont(PanelFactory.m_SmallFont);
		brightnessValLabel.setForeground(LAFConstants.GREY0);
		brightnessValLabel.setText(Integer.toString(HeadOrientationRenderingPanel.DEFAULT_BRIGHTNESS));
		
		ChangeListener brightnessSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int sliderVal = brightnessSlider.getValue();
				// The slider covers 0 to 255 and the render level is 16 times that value. Slider
				// value 100 gives level 1600, and the label shows 16*255 - 1600 = 2480.
				int rendLevel = 16 * sliderVal;
				brightnessValLabel.setText(Integer.toString(16 * brightnessSlider.getMaximum() - rendLevel));
				// The right panel follows during the drag; the left panel is updated only when the
				// drag ends, as with the threshold.
				setRendBrightness(rendLevel, true);
				JSlider source = (JSlider) e.getSource();
				if (!source.getValueIsAdjusting()) {
					setRendBrightness(rendLevel, false);	
				}
			}
		};
		brightnessSlider.addChangeListener(brightnessSliderChangeListener);

		ImageIcon icon_brightness = ResImg.loadIcon("d_brightness.png");

		JPanel wpanel_brightness = PanelFactory.createSliderPanel(icon_brightness, 
				brightnessSlider, brightnessValLabel, 
				false, 120, 120, true);
		wpanel_brightness.setOpaque(false);
		wpanel_brightness.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		
		JLabel brightnessLabel = new JLabel("Brightness");
		brightnessLabel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
				
		JPanel brightnessPanel = new JPanel();
		brightnessPanel.setLayout(new BoxLayout(brightnessPanel, BoxLayout.Y_AXIS));
		brightnessPanel.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
		brightnessPanel.add(brightnessLabel);
		brightnessPanel.add(wpanel_brightness);
				
		gui.add(Box.createVerticalStrut(4));
		buttons.add(threspanel);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(brightnessPanel);
		buttons.add(Box.createVerticalGlue());
		
		
		final JPanel ogui = new JPanel();
		ogui.setLayout(new BoxLayout(ogui, BoxLayout.Y_AXIS));
		ogui.add(Box.createVerticalStrut(8));
		ogui.add(Box.createVerticalStrut(4));
		ogui.add(gui);

		add(ogui);
		
		// The OK button only exists after this call, so the relabelling below must come after it.
		addOkCancelPanel();
		
		m_ButtonOK.setText(RxText.L_DONE);
		m_ButtonOK.setEnabled(true);	

		// Packing after every component is added lets the panels' preferred sizes decide the
		// dialog size.
		pack();

	}
	
	/**
	 * Builds a fresh lookup table for the level and hands it to one panel only. The null checks
	 * cover calls that arrive after onOK or onCancel have nulled the panel fields.
	 */
	protected void setRendBrightness(final int val, boolean isRightPanel) {
		short[] rendLUT = getUpdatedRendLookupTable(val);
		if (m_RendPanelRight != null && isRightPanel) {
			m_RendPanelRight.setRendBrigthess(val, rendLUT);
		}
		if (m_RendPanelLeft != null && !isRightPanel) {
			m_RendPanelLeft.setRendBrigthess(val, rendLUT);
		}
	}
	
	/**
	 * Returns a 4096-entry table filled by VoxelCube.calcLut16 for a window centred on the
	 * brightness, using the controller's contrast as the window width and its gamma. With
	 * brightness 1600 and contrast 800 the window is 1200 to 2000, and an odd contrast loses one
	 * unit to integer division.
	 */
	protected short[] getUpdatedRendLookupTable(int rendBrightness){

		final int max = 4096;
		final double scale = 255.0 / 4095;

		final short[] rendLookUpTable = new short[max];
		int rendContrast = m_ImageController.getRendContrast();


		final int minval = rendBrightness - rendContrast / 2;
		final int maxval = rendBrightness + rendContrast / 2;

		final double rendGamma = m_ImageController.getRendGamma();
		VoxelCube.calcLut16(rendLookUpTable, 4095, 
				true,  minval, maxval, rendGamma);

		return rendLookUpTable;
	}	

	
	/**
	 * Each position changes only one panel. Positions 3 and 4 set the left panel with just the
	 * horizontal plane, and 1 and 2 set the right panel with just the vertical plane. Position 0,
	 * and any other value, sets the right panel with both planes.
	 */
	private void changeView(int pos) {			
		
		// 0 front, 1 top, 2 bottom, 3 left, 4 right
		switch(pos) {
		case 3:
		case 4: 
			m_RendPanelLeft.getRenderererPanelRT().setShowHorizontalOrientationPlane(true);
			m_RendPanelLeft.getRenderererPanelRT().setShowVerticalOrientationPlane(false);
			m_RendPanelLeft.changeView(pos);
			break;
		case 1:
		case 2: 
			m_RendPanelRight.getRenderererPanelRT().setShowHorizontalOrientationPlane(false);
			m_RendPanelRight.getRenderererPanelRT().setShowVerticalOrientationPlane(true);
			m_RendPanelRight.changeView(pos);
			break;
		default:
			m_RendPanelRight.getRenderererPanelRT().setShowHorizontalOrientationPlane(true);
			m_RendPanelRight.getRenderererPanelRT().setShowVerticalOrientationPlane(true);
			m_RendPanelRight.changeView(pos);
			break;
		}		
	}
	
	/**
	 * Both panels get the same matrix, keeping the side and front views in step.
	 */
	public void updateHeadOrientation(Matrix4d orientation) {
		m_RendPanelLeft.setHeadOrientationMatrices(orientation);
		m_RendPanelRight.setHeadOrientationMatrices(orientation);
	}
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
	

	@Override
	protected void onOK() {
		// The left panel's matrix is saved; the right panel's is not read.
		Matrix4d rotation = m_RendPanelLeft.getOrientationMatrix();
		
		Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(new Vector3d(
				(rootSegment_.getRootSizeX()*rootSegment_.getXRes()/2.0),
				(rootSegment_.getRootSizeY()*rootSegment_.getYRes()/2.0),
				(rootSegment_.getRootSizeZ()*rootSegment_.getZRes()/2.0)));
		
		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		
		// Together with the next two lines this computes (C^-1 * M * C)^-1, which reverses the
		// conversion used at construction and returns the matrix to the segment's frame.
		rotation.mul(center);
		rotation.mul(centerInv, rotation);
		rotation.invert();
		
		// Matrix4d.equals compares every element exactly, so any difference, however small, counts
		// as a changed orientation and is saved.
		if (rotation.equals(resetHeadOrientation_)) {
			rootSegment_.deleteHeadOrientation(rotation, true);
		} else {
			rootSegment_.setHeadOrientation(rotation, true);
		}
		
		// Refreshes the landmark annotations so they reflect the new or removed orientation.
		m_ActionController.updateAnatomicLandmarkAnnotations();
		
		// The panel buffers are released and the references dropped before disposal, so nothing
		// may use the panels after this point.
		m_RendPanelLeft.clearBuffers();
		m_RendPanelLeft = null;
		m_RendPanelRight.clearBuffers();
		m_RendPanelRight = null;
		dispose();
	}
	
	@Override
	public void onCancel() {
		// Releases the same buffers as onOK but leaves the segment unchanged.
		m_RendPanelLeft.clearBuffers();
		m_RendPanelLeft = null;
		m_RendPanelRight.clearBuffers();
		m_RendPanelRight = null;
		super.onCancel();
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		
	}

}
